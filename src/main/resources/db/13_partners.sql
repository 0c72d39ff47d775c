-- Partners schema: customers (and walk-in customers, price levels, points), suppliers, supplier
-- journals and service invoices, purchase orders. Columns come from the SQL of the whole tree for
-- each table. A `<entity>_cust` table holds one row per record (`__ID`) and one column per custom
-- field, described in `<entity>_cust_fields` (admin). A pair like `DateTime`/`DateTime_` holds the
-- date and the time of one moment (the code joins them with TIMESTAMP(concat(...))). Idempotent.

-- CurrentBal: the customer's account (negative: owes); LTID/LTType: its last transaction.
CREATE TABLE IF NOT EXISTS `customers` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`OF_ID` VARCHAR(255) DEFAULT NULL,
	`Title` VARCHAR(255) DEFAULT '',
	`FirstName` VARCHAR(255) DEFAULT '',
	`MiddleName` VARCHAR(255) DEFAULT '',
	`LastName` VARCHAR(255) DEFAULT '',
	`Sex` VARCHAR(255) DEFAULT '',
	`Address` VARCHAR(255) DEFAULT '',
	`State_Region` VARCHAR(255) DEFAULT '',
	`Country` VARCHAR(255) DEFAULT '',
	`CompanyName` VARCHAR(255) DEFAULT '',
	`PhoneNumber` VARCHAR(255) DEFAULT '',
	`MobileNumber` VARCHAR(255) DEFAULT '',
	`Email` VARCHAR(255) DEFAULT '',
	`Website` VARCHAR(255) DEFAULT '',
	`Status` INT DEFAULT 1,
	`Photo` VARCHAR(255) DEFAULT '',
	`DateReg` DATE DEFAULT NULL,
	`DateOfBirth` DATE DEFAULT NULL,
	`CreditLimit` DOUBLE DEFAULT 0,
	`CurrentBal` DOUBLE DEFAULT 0,
	`PointBal` DOUBLE DEFAULT 0,
	`LTID` INT DEFAULT 0,
	`LTType` INT DEFAULT 0,
	`LastTransDate` DATE DEFAULT NULL,
	`Notes` TEXT DEFAULT NULL,
	`PriceDiscountLevel` INT DEFAULT 0,
	`PriceDiscountPercent` DOUBLE DEFAULT 0,
	`SDiscount` TEXT DEFAULT NULL,
	`IADiscount` TEXT DEFAULT NULL,
	`SalesTargets` TEXT DEFAULT NULL,
	`UserID` INT DEFAULT 0,
	`LocationID` INT DEFAULT 0,
	`ReferredBy` INT DEFAULT 0,
	`CommisionCount` INT DEFAULT 0,
	`Password` VARCHAR(255) DEFAULT '',
	`CGLAM` INT DEFAULT 0,
	`CanReceiveEmail` INT DEFAULT 1,
	`CanReceiveSMS` INT DEFAULT 1,
	`LastUpdate` TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `customers_cust` (
	`__ID` INT NOT NULL,
	PRIMARY KEY (`__ID`)
);

-- Customers 0 and 1, the walk-in customers the database reset re-creates.
SET SESSION sql_mode = CONCAT_WS(',', @@SESSION.sql_mode, 'NO_AUTO_VALUE_ON_ZERO');
INSERT IGNORE INTO `customers` (`ID`, `FirstName`, `Sex`, `Address`, `State_Region`, `CompanyName`, `DateReg`, `Status`, `UserID`)
	VALUES (0, 'Walk In', 'M', 'Walk In', 'Walk In', 'Walk In', UTC_DATE(), 1, 1), (1, 'Walk In', 'M', 'Walk In', 'Walk In', 'Walk In', UTC_DATE(), 1, 1);
INSERT IGNORE INTO `customers_cust` (`__ID`) VALUES (0), (1);

-- Walk-in customers (AppHelper's walk-in customer helpers); the view compares DateTime with dates.
CREATE TABLE IF NOT EXISTS `customers1` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`LocationID` INT DEFAULT 0,
	`Name` VARCHAR(255) DEFAULT '',
	`Address` VARCHAR(255) DEFAULT '',
	`Mobile` VARCHAR(255) DEFAULT '',
	`Email` VARCHAR(255) DEFAULT '',
	`DateTime` DATE DEFAULT NULL,
	PRIMARY KEY (`ID`)
);
INSERT IGNORE INTO `customers1` (`ID`, `Name`) VALUES (0, '');

-- Price level reductions (customers.PriceDiscountLevel).
CREATE TABLE IF NOT EXISTS `customer_dlevel` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Name` VARCHAR(255) DEFAULT '',
	`PercentDiscount` DOUBLE DEFAULT 0,
	PRIMARY KEY (`ID`)
);

-- SCurrentBal: what the shop owes the supplier; SLTID/SLTType: its last transaction.
CREATE TABLE IF NOT EXISTS `suppliers` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`ContactName` VARCHAR(255) DEFAULT '',
	`Address` VARCHAR(255) DEFAULT '',
	`State_Region` VARCHAR(255) DEFAULT '',
	`Country` VARCHAR(255) DEFAULT '',
	`CompanyName` VARCHAR(255) DEFAULT '',
	`PhoneNumber` VARCHAR(255) DEFAULT '',
	`MobileNumber` VARCHAR(255) DEFAULT '',
	`Email` VARCHAR(255) DEFAULT '',
	`Website` VARCHAR(255) DEFAULT '',
	`DateReg` DATETIME DEFAULT NULL,
	`Status` INT DEFAULT 1,
	`LocationID` INT DEFAULT 0,
	`SGLAM` INT DEFAULT 0,
	`CreditLimit` DOUBLE DEFAULT 0,
	`SCurrentBal` DOUBLE DEFAULT 0,
	`SLTID` INT DEFAULT 0,
	`SLTType` INT DEFAULT 0,
	`LastTransDate` DATE DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `suppliers_cust` (
	`__ID` INT NOT NULL,
	PRIMARY KEY (`__ID`)
);

-- Supplier 1, the anonymous supplier the database reset re-creates (new stock rows take SupplierID 1).
INSERT IGNORE INTO `suppliers` (`ID`, `ContactName`, `CompanyName`, `DateReg`, `Status`) VALUES (1, 'Anonymous', 'Anonymous', UTC_TIMESTAMP(), 1);
INSERT IGNORE INTO `suppliers_cust` (`__ID`) VALUES (1);

-- Type 0 debit (lowers SCurrentBal), 1 credit. ID from seq_next_val('supp_journals').
CREATE TABLE IF NOT EXISTS `supp_journals` (
	`ID` INT NOT NULL,
	`Date` DATE DEFAULT NULL,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`SupplierID` INT DEFAULT 0,
	`Type` INT DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`Amount` DOUBLE DEFAULT 0,
	`Issuedby` INT DEFAULT 0,
	`Remarks` TEXT DEFAULT NULL,
	`SCurrentBal` DOUBLE DEFAULT 0,
	`LocationID` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`SLTID` INT DEFAULT 0,
	`SLTType` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

-- Supplier service invoices: PaymentStatus 1 paid (through PVoucherID); JournalID its supp_journals row.
CREATE TABLE IF NOT EXISTS `supplier_invoice` (
	`ID` INT NOT NULL,
	`Date` DATE DEFAULT NULL,
	`SupplierID` INT DEFAULT 0,
	`PaymentDueDate` DATE DEFAULT NULL,
	`PaymentStatus` INT DEFAULT 0,
	`BatchRefNo` VARCHAR(255) DEFAULT '',
	`Description` TEXT DEFAULT NULL,
	`Currency` INT DEFAULT 0,
	`Amount` DOUBLE DEFAULT 0,
	`WHTax` DOUBLE DEFAULT 0,
	`PaidAmount` DOUBLE DEFAULT 0,
	`PVoucherID` INT DEFAULT 0,
	`JournalID` INT DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`LocationID` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- Purchase orders. ID from seq_next_val('porder_b').
CREATE TABLE IF NOT EXISTS `porder_b` (
	`ID` INT NOT NULL,
	`SupplierID` INT DEFAULT 0,
	`DateofOrder` DATE DEFAULT NULL,
	`Currency` INT DEFAULT 0,
	`Amount` DOUBLE DEFAULT 0,
	`Vat` DOUBLE DEFAULT 0,
	`VatInclusive` INT DEFAULT 0,
	`VatRate` DOUBLE DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`LocationID` INT DEFAULT 0,
	`ANotes` TEXT DEFAULT NULL,
	`DateRegistered` DATE DEFAULT NULL,
	`DateRegistered_` TIME DEFAULT NULL,
	`ToGCRate` DOUBLE DEFAULT 1,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `porder_b_cust` (
	`__ID` INT NOT NULL,
	PRIMARY KEY (`__ID`)
);

-- ItemType 2 raw material, else product (its Name/Measure replace Item/UOM when ItemID > 0); ID_ from seq_next_val('porder_items').
CREATE TABLE IF NOT EXISTS `porder_items` (
	`ID_` INT NOT NULL,
	`POrderID` INT DEFAULT 0,
	`ItemType` INT DEFAULT 0,
	`ItemID` INT DEFAULT 0,
	`Item` VARCHAR(255) DEFAULT '',
	`UOM` VARCHAR(255) DEFAULT '',
	`Qty` DOUBLE DEFAULT 0,
	`UnitCostPrice` DOUBLE DEFAULT 0,
	PRIMARY KEY (`ID_`),
	KEY `POrderID` (`POrderID`)
);

-- provisional: owned by sales (the customer ledger reads it; sales writes it)
-- Customer debit/credit notes: Type 0 debit, 1 credit. ID from seq_next_val('journals').
CREATE TABLE IF NOT EXISTS `journals` (
	`ID` INT NOT NULL,
	`Date` DATE DEFAULT NULL,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`CustomerID` INT DEFAULT 0,
	`Type` INT DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`Amount` DOUBLE DEFAULT 0,
	`Issuedby` INT DEFAULT 0,
	`Remarks` TEXT DEFAULT NULL,
	`CurrentBal` DOUBLE DEFAULT 0,
	`LocationID` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`LTID` INT DEFAULT 0,
	`LTType` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);
