-- Raw-material schema: the materials' custom values, their stock rows (one per material and
-- warehouse) and the movements on them: intakes (batch and items), usage (batch and items),
-- transfers, adjustments, the bin, returns outward, historical balances, and the production
-- requirements (the materials and products one product needs). The `rawmaterials` table itself
-- stands in 01_core.sql. Columns come from the SQL of the whole tree for each table. A pair like
-- `DateTime`/`DateTime_` holds the date and the time of one moment. IDs written as
-- seq_next_val('name') come from finance's sequence function. Idempotent.

CREATE TABLE IF NOT EXISTS `rawmaterials_cust` (
	`__ID` INT NOT NULL,
	PRIMARY KEY (`__ID`)
);

-- One row per material (RID) and warehouse (WID); LastSID: the last intake item.
CREATE TABLE IF NOT EXISTS `stocks_rawm` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`RID` INT DEFAULT 0,
	`WID` INT DEFAULT 0,
	`UnitsInStock` DOUBLE DEFAULT 0,
	`UnitCostPrice` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`LastSID` INT DEFAULT NULL,
	`LastStockDate` DATE DEFAULT NULL,
	`SupplierID` INT DEFAULT 0,
	`DateOfChange` DATE DEFAULT NULL,
	`LastUpdate` TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (`ID`),
	KEY `RID` (`RID`, `WID`)
);

CREATE TABLE IF NOT EXISTS `stockintakes_rawm_b` (
	`ID_` INT NOT NULL,
	`BatchRefNo` VARCHAR(255) DEFAULT '',
	`SupplierID` INT DEFAULT 0,
	`WareHouseID` INT DEFAULT 0,
	`DatePurchased` DATE DEFAULT NULL,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`UserID` INT DEFAULT 0,
	`ANotes` TEXT DEFAULT NULL,
	`DateRegistered` DATE DEFAULT NULL,
	`DateRegistered_` TIME DEFAULT NULL,
	`PurchaseAmount` DOUBLE DEFAULT 0,
	`OtherCosts` DOUBLE DEFAULT 0,
	`WHTax` DOUBLE DEFAULT 0,
	`PaidAmount` DOUBLE DEFAULT 0,
	`JournalID` INT DEFAULT 0,
	`PVoucherID` INT DEFAULT 0,
	`PVoucherID2` INT DEFAULT 0,
	PRIMARY KEY (`ID_`)
);

CREATE TABLE IF NOT EXISTS `stockintakes_rawm` (
	`ID` INT NOT NULL,
	`BatchID` INT DEFAULT 0,
	`RawMaterialID` INT DEFAULT 0,
	`StockID` INT DEFAULT 0,
	`Notes` TEXT DEFAULT NULL,
	`Qty` DOUBLE DEFAULT 0,
	`UnitCostPrice` DOUBLE DEFAULT 0,
	`OtherCost` DOUBLE DEFAULT 0,
	PRIMARY KEY (`ID`),
	KEY `BatchID` (`BatchID`)
);

CREATE TABLE IF NOT EXISTS `rawmaterialsused_b` (
	`ID_` INT NOT NULL,
	`BatchRefNo` VARCHAR(255) DEFAULT '',
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`DateEntry` DATE DEFAULT NULL,
	`DateEntry_` TIME DEFAULT NULL,
	`ANotes` TEXT DEFAULT NULL,
	`UserID` INT DEFAULT 0,
	`InvoiceID` INT DEFAULT 0,
	PRIMARY KEY (`ID_`)
);

CREATE TABLE IF NOT EXISTS `rawmaterialsused` (
	`ID` INT NOT NULL,
	`BatchID` INT DEFAULT 0,
	`StockID` INT DEFAULT 0,
	`Note` TEXT DEFAULT NULL,
	`Qty` DOUBLE DEFAULT 0,
	`UnitCostPrice` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	PRIMARY KEY (`ID`),
	KEY `BatchID` (`BatchID`)
);

-- SSID/DSID: source and destination stock rows; Recieved: 0 awaiting, 1 received, 2 rejected.
CREATE TABLE IF NOT EXISTS `stocktransfer_rawm` (
	`ID` INT NOT NULL,
	`SSID` INT DEFAULT 0,
	`DSID` INT DEFAULT 0,
	`Qty` DOUBLE DEFAULT 0,
	`DateTransfered` DATE DEFAULT NULL,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`UserID` INT DEFAULT 0,
	`ReceiverID` INT DEFAULT 0,
	`Recieved` INT DEFAULT 0,
	`DateReceived` DATE DEFAULT NULL,
	`Comment` TEXT DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `stocks_adj_rawm` (
	`ID` INT NOT NULL,
	`StockID` INT DEFAULT 0,
	`Type` INT DEFAULT 0,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`Qty` DOUBLE DEFAULT 0,
	`UnitsInStock` DOUBLE DEFAULT 0,
	`Remarks` TEXT DEFAULT NULL,
	`UserID` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `stocks_rawm_bin` (
	`ID` INT NOT NULL,
	`StockID` INT DEFAULT 0,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`Qty` DOUBLE DEFAULT 0,
	`UnitCostPrice` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`IsAsset` INT DEFAULT 0,
	`Remarks` TEXT DEFAULT NULL,
	`UserID` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `stocks_rawm_returned` (
	`ID` INT NOT NULL,
	`SupplierID` INT DEFAULT 0,
	`StockID` INT DEFAULT 0,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`Qty` DOUBLE DEFAULT 0,
	`UnitCostPrice` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`UserID` INT DEFAULT 0,
	`Remarks` TEXT DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- A stock row's balance at the end of a day (StockBalanceReport's opening balances).
CREATE TABLE IF NOT EXISTS `stocks_rawm_bal` (
	`StockID` INT NOT NULL,
	`Date` DATE NOT NULL,
	`Balance` DOUBLE DEFAULT 0,
	PRIMARY KEY (`StockID`, `Date`)
);

-- One per product: RIDs/RQtys the materials and quantities, PIDs/PQtys the products and
-- quantities (comma lists) that BaseQty units of the product need.
CREATE TABLE IF NOT EXISTS `prodrequirements` (
	`ProductID` INT NOT NULL,
	`BaseQty` DOUBLE DEFAULT 1,
	`RIDs` TEXT DEFAULT NULL,
	`RQtys` TEXT DEFAULT NULL,
	`PIDs` TEXT DEFAULT NULL,
	`PQtys` TEXT DEFAULT NULL,
	`UserID` INT DEFAULT 0,
	`DateTime` DATETIME DEFAULT NULL,
	PRIMARY KEY (`ProductID`)
);

-- provisional: owned by stock (11_stock.sql), until it is in main
CREATE TABLE IF NOT EXISTS `categories` (
	`CategoryID` INT NOT NULL AUTO_INCREMENT,
	`Name` VARCHAR(255) DEFAULT '',
	`LocationID` INT DEFAULT 0,
	`Status` INT DEFAULT 1,
	`CategoryThumbImage` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`CategoryID`)
);

-- provisional: owned by partners (13_partners.sql), until it is in main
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

-- provisional: owned by finance (14_finance.sql), until it is in main
DELIMITER //
CREATE FUNCTION IF NOT EXISTS `seq_next_val`(seq_name VARCHAR(64)) RETURNS INT
	MODIFIES SQL DATA
BEGIN
	INSERT INTO `sequences_id` (`Name`, `ID`) VALUES (seq_name, 1) ON DUPLICATE KEY UPDATE `ID` = `ID` + 1;
	SELECT `ID` INTO @last_sequence_insert_id FROM `sequences_id` WHERE `Name` = seq_name;
	RETURN @last_sequence_insert_id;
END//
DELIMITER ;

CREATE TABLE IF NOT EXISTS `sequences_id` (
	`Name` VARCHAR(64) NOT NULL,
	`ID` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`Name`)
);

CREATE TABLE IF NOT EXISTS `accounttypes` (
	`TypeID` INT NOT NULL,
	`TypeName` VARCHAR(255) DEFAULT '',
	`BaseType` INT DEFAULT 0,
	PRIMARY KEY (`TypeID`)
);

CREATE TABLE IF NOT EXISTS `accounts` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Code` VARCHAR(255) DEFAULT '',
	`Name` VARCHAR(255) DEFAULT '',
	`AccountType` INT DEFAULT 0,
	`AccountGroup` INT DEFAULT 0,
	`Status` INT DEFAULT 1,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `account_mapping` (
	`JournalType` INT NOT NULL,
	`TypeDescription` VARCHAR(255) DEFAULT '',
	`Debit` INT DEFAULT 0,
	`Debit2` INT DEFAULT -1,
	`DebitMode` INT DEFAULT -1,
	`Credit` INT DEFAULT 0,
	`Credit2` INT DEFAULT -1,
	`CreditMode` INT DEFAULT -1,
	PRIMARY KEY (`JournalType`)
);

CREATE TABLE IF NOT EXISTS `account_journal` (
	`ID` INT NOT NULL,
	`TransactionAmount` DOUBLE DEFAULT 0,
	`Description` VARCHAR(255) DEFAULT '',
	`ValueDate` DATE DEFAULT NULL,
	`JournalType` INT DEFAULT 0,
	`SourceID` INT DEFAULT 0,
	`ClosingEntry` INT DEFAULT 0,
	`DateTimeEntry` DATETIME DEFAULT NULL,
	PRIMARY KEY (`ID`),
	KEY `ValueDate` (`ValueDate`)
);

CREATE TABLE IF NOT EXISTS `account_entries` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`JournalID` INT DEFAULT 0,
	`AccountID` INT DEFAULT 0,
	`Mode` INT DEFAULT 0,
	`CType` INT DEFAULT 0,
	`Amount` DOUBLE DEFAULT 0,
	PRIMARY KEY (`ID`),
	KEY `JournalID` (`JournalID`)
);

CREATE TABLE IF NOT EXISTS `account_bal` (
	`AccountID` INT NOT NULL,
	`Date` DATE NOT NULL,
	`Balance` DOUBLE DEFAULT 0,
	KEY `AccountID` (`AccountID`, `Date`)
);

-- provisional: owned by admin (16_admin.sql), until it is in main
CREATE TABLE IF NOT EXISTS `rawmaterials_cust_fields` (
	`FieldName` VARCHAR(255) NOT NULL,
	`FieldLabel` VARCHAR(255) DEFAULT '',
	`DataType` VARCHAR(255) DEFAULT '',
	`Length` INT DEFAULT 0,
	`ListValues` TEXT DEFAULT NULL,
	`ShowSearch` INT DEFAULT 0,
	`ShowView` INT DEFAULT 0,
	`ShowWrite` INT DEFAULT 0,
	`ShowQuickForm` INT DEFAULT 0,
	`ShowOnPrintOut` INT DEFAULT 0,
	`EditOnPrintPage` INT DEFAULT 0,
	`PrintableOnPrintPage` INT DEFAULT 0,
	`DisplayPosition` INT DEFAULT 0,
	`DisplayOrder` INT DEFAULT 0,
	PRIMARY KEY (`FieldName`)
);

