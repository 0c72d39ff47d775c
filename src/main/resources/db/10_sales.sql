-- Sales schema: invoices and proforma invoices with their items, receipts, the copies kept on
-- edit/delete (_e/_d), gift vouchers and their ledger, special discounts, discount vouchers,
-- item discounts, loyalty points and service participants. Columns come from the SQL of the
-- whole tree for each table. Sales targets are the `SalesTargets` columns of users,
-- off_locations (01_core.sql) and customers. Idempotent.

-- DateTime holds the date, DateTime_ the time (every reader joins the two). IDs come from
-- seq_next_val('invoice').
CREATE TABLE IF NOT EXISTS `invoice` (
	`ID` INT NOT NULL,
	`OF_ID` VARCHAR(255) DEFAULT NULL,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`Supplied` INT DEFAULT 0,
	`CustomerID` INT DEFAULT 0,
	`CustomerIDA` VARCHAR(255) DEFAULT '',
	`Currency` INT DEFAULT 0,
	`Total` DOUBLE DEFAULT 0,
	`Vat` DOUBLE DEFAULT 0,
	`CTax` DOUBLE DEFAULT 0,
	`WHTax` DOUBLE DEFAULT 0,
	`Discount` DOUBLE DEFAULT 0,
	`Paid` DOUBLE DEFAULT 0,
	`Change` DOUBLE DEFAULT 0,
	`CurrentBal` DOUBLE DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`LocationID` INT DEFAULT 0,
	`VatInclusive` INT DEFAULT 0,
	`VatRate` DOUBLE DEFAULT 0,
	`CTaxRate` DOUBLE DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`CategoryID` INT DEFAULT 0,
	`SubCategoryID` INT DEFAULT 0,
	`Notes` TEXT DEFAULT '',
	`LTID` INT DEFAULT 0,
	`LTType` INT DEFAULT 0,
	`DateTimeWritten` DATE DEFAULT NULL,
	`DateTimeWritten_` TIME DEFAULT NULL,
	`DPaymentDue` DATE DEFAULT NULL,
	`DateLastEdited` DATETIME DEFAULT NULL,
	`ReceiptID` INT DEFAULT 0,
	`ReceiptID2` INT DEFAULT 0,
	`SRPartReg` INT DEFAULT 0,
	`CR_JournalID` INT DEFAULT 0,
	`CostOfGoodsSold` DOUBLE DEFAULT 0,
	PRIMARY KEY (`ID`)
);

-- Deleted invoices: `insert into invoice_d select * from invoice`.
CREATE TABLE IF NOT EXISTS `invoice_d` LIKE `invoice`;

-- Edited invoices: every column of invoice, then EditSN and Reason (TransactionRevertServlet2).
CREATE TABLE IF NOT EXISTS `invoice_e` AS SELECT *, 0 AS `EditSN`, CAST('' AS CHAR(255)) AS `Reason` FROM `invoice` WHERE 0;

-- Custom field values of an invoice (`__ID` = invoice ID); admin's custom-field pages add columns.
CREATE TABLE IF NOT EXISTS `invoice_cust` (
	`__ID` INT NOT NULL,
	PRIMARY KEY (`__ID`)
);

-- Proforma invoices.
CREATE TABLE IF NOT EXISTS `invoicep` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`OF_ID` VARCHAR(255) DEFAULT NULL,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`CustomerID` INT DEFAULT 0,
	`CustomerIDA` VARCHAR(255) DEFAULT '',
	`Currency` INT DEFAULT 0,
	`Total` DOUBLE DEFAULT 0,
	`Vat` DOUBLE DEFAULT 0,
	`CTax` DOUBLE DEFAULT 0,
	`WHTax` DOUBLE DEFAULT 0,
	`Discount` DOUBLE DEFAULT 0,
	`InvoiceWideDiscount` DOUBLE DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`LocationID` INT DEFAULT 0,
	`VatInclusive` INT DEFAULT 0,
	`VatRate` DOUBLE DEFAULT 0,
	`CTaxRate` DOUBLE DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`Notes` TEXT DEFAULT '',
	`QValidTo` DATE DEFAULT NULL,
	`InvoiceID` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `invoicep_cust` (
	`__ID` INT NOT NULL,
	PRIMARY KEY (`__ID`)
);

-- Invoice lines: products (StockID = stocks.ID) and services.
CREATE TABLE IF NOT EXISTS `productsitems` (
	`ID` INT NOT NULL,
	`WHApproved` INT DEFAULT 0,
	`InvoiceID` INT DEFAULT 0,
	`StockID` INT DEFAULT 0,
	`Note` VARCHAR(255) DEFAULT '',
	`Qty` DOUBLE DEFAULT 0,
	`UnitPrice` DOUBLE DEFAULT 0,
	`UnitCostPrice` DOUBLE DEFAULT 0,
	`UnitPriceA` DOUBLE DEFAULT 0,
	`ItemDiscount` DOUBLE DEFAULT 0,
	`Taxable` INT DEFAULT 0,
	PRIMARY KEY (`ID`),
	KEY `InvoiceID` (`InvoiceID`)
);

CREATE TABLE IF NOT EXISTS `productsitems_d` AS SELECT * FROM `productsitems` WHERE 0;
CREATE TABLE IF NOT EXISTS `productsitems_e` AS SELECT *, 0 AS `EditSN` FROM `productsitems` WHERE 0;

CREATE TABLE IF NOT EXISTS `servicesitems` (
	`ID` INT NOT NULL,
	`InvoiceID` INT DEFAULT 0,
	`ServiceID` INT DEFAULT 0,
	`Note` VARCHAR(255) DEFAULT '',
	`Qty` DOUBLE DEFAULT 0,
	`UnitPrice` DOUBLE DEFAULT 0,
	`UnitPriceA` DOUBLE DEFAULT 0,
	`ItemDiscount` DOUBLE DEFAULT 0,
	`Taxable` INT DEFAULT 0,
	PRIMARY KEY (`ID`),
	KEY `InvoiceID` (`InvoiceID`)
);

CREATE TABLE IF NOT EXISTS `servicesitems_d` AS SELECT * FROM `servicesitems` WHERE 0;
CREATE TABLE IF NOT EXISTS `servicesitems_e` AS SELECT *, 0 AS `EditSN` FROM `servicesitems` WHERE 0;

CREATE TABLE IF NOT EXISTS `productsitemsp` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`PInvoiceID` INT DEFAULT 0,
	`StockID` INT DEFAULT 0,
	`Note` VARCHAR(255) DEFAULT '',
	`Qty` DOUBLE DEFAULT 0,
	`UnitPrice` DOUBLE DEFAULT 0,
	`UnitPriceA` DOUBLE DEFAULT 0,
	`ItemDiscount` DOUBLE DEFAULT 0,
	`Taxable` INT DEFAULT 0,
	-- the proforma item listings read the row's ID under this name
	`PIID` INT AS (`ID`) VIRTUAL,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `servicesitemsp` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`PInvoiceID` INT DEFAULT 0,
	`ServiceID` INT DEFAULT 0,
	`Note` VARCHAR(255) DEFAULT '',
	`Qty` DOUBLE DEFAULT 0,
	`UnitPrice` DOUBLE DEFAULT 0,
	`UnitPriceA` DOUBLE DEFAULT 0,
	`ItemDiscount` DOUBLE DEFAULT 0,
	`Taxable` INT DEFAULT 0,
	`SIID` INT AS (`ID`) VIRTUAL,
	PRIMARY KEY (`ID`)
);

-- Sales receipts. PaymentMode 1 cash, else bank (BankAccID, BLTID/BLTType link the bank entry).
CREATE TABLE IF NOT EXISTS `receipts` (
	`ID` INT NOT NULL,
	`OF_ID` VARCHAR(255) DEFAULT NULL,
	`CustomerID` INT DEFAULT 0,
	`CustomerIDA` VARCHAR(255) DEFAULT '',
	`Amount` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`Purpose` TEXT DEFAULT '',
	`PaymentMode` INT DEFAULT 0,
	`BankAccID` INT DEFAULT 0,
	`BankPType` VARCHAR(255) DEFAULT NULL,
	`BankBranch` VARCHAR(255) DEFAULT NULL,
	`RefNo` VARCHAR(255) DEFAULT NULL,
	`BankDepositor` VARCHAR(255) DEFAULT NULL,
	`BankDate` DATE DEFAULT NULL,
	`CurrentBal` DOUBLE DEFAULT 0,
	`BCurrentBal` DOUBLE DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`LocationID` INT DEFAULT 0,
	`CategoryID` INT DEFAULT 0,
	`SubCategoryID` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`LTID` INT DEFAULT 0,
	`LTType` INT DEFAULT 0,
	`BLTID` INT DEFAULT 0,
	`BLTType` INT DEFAULT 0,
	`Notes` TEXT DEFAULT '',
	`DateTimeWritten` DATE DEFAULT NULL,
	`DateTimeWritten_` TIME DEFAULT NULL,
	`DateLastEdited` DATETIME DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `receipts_d` LIKE `receipts`;

-- Gift vouchers; the ledger's Type 1 adds funds (RefID: the banked cash entry).
CREATE TABLE IF NOT EXISTS `gift_voucher` (
	`SN` INT NOT NULL AUTO_INCREMENT,
	`Code` VARCHAR(255) DEFAULT '',
	`Balance` DOUBLE DEFAULT 0,
	`DateTimeCreated` DATETIME DEFAULT NULL,
	PRIMARY KEY (`SN`)
);

CREATE TABLE IF NOT EXISTS `gift_voucher_ledger` (
	`STN` INT NOT NULL AUTO_INCREMENT,
	`GV_SN` INT DEFAULT 0,
	`Amount` DOUBLE DEFAULT 0,
	`CBalance` DOUBLE DEFAULT 0,
	`Type` INT DEFAULT 0,
	`RefID` INT DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`LastUpdate` TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (`STN`)
);

-- Special discounts on the invoice total, per location (0: all), between dates and times.
CREATE TABLE IF NOT EXISTS `special_discounts` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`LocationID` INT DEFAULT 0,
	`Status` INT DEFAULT 0,
	`Discount` VARCHAR(255) DEFAULT '',
	`Currency` INT DEFAULT 0,
	`MinimumAmount` DOUBLE DEFAULT 0,
	`Desc` TEXT DEFAULT '',
	`StartDate` DATE DEFAULT NULL,
	`StopDate` DATE DEFAULT NULL,
	`StartTime` TIME DEFAULT NULL,
	`StopTime` TIME DEFAULT NULL,
	`LastUpdate` TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `special_items_discounts` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`LocationID` INT DEFAULT 0,
	`Status` INT DEFAULT 0,
	`Discount` VARCHAR(255) DEFAULT '',
	`Currency` INT DEFAULT 0,
	`MinimumQty` DOUBLE DEFAULT 0,
	`ItemType` VARCHAR(255) DEFAULT '',
	`ItemIDS` TEXT DEFAULT '',
	`Desc` TEXT DEFAULT '',
	`StartDate` DATE DEFAULT NULL,
	`StopDate` DATE DEFAULT NULL,
	`StartTime` TIME DEFAULT NULL,
	`StopTime` TIME DEFAULT NULL,
	`LastUpdate` TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (`ID`)
);

-- Discount vouchers.
CREATE TABLE IF NOT EXISTS `dvoucher` (
	`SN` INT NOT NULL AUTO_INCREMENT,
	`LocationID` INT DEFAULT 0,
	`Status` INT DEFAULT 0,
	`Discount` VARCHAR(255) DEFAULT '',
	`MinimumAmount` DOUBLE DEFAULT 0,
	`Desc` TEXT DEFAULT '',
	`Code` VARCHAR(255) DEFAULT '',
	`ValidTill` DATE DEFAULT NULL,
	PRIMARY KEY (`SN`)
);

-- Loyalty points: PType 1 earned, -1 spent; Balance is the customer's balance after the entry.
CREATE TABLE IF NOT EXISTS `pointslog` (
	`ID` INT NOT NULL,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`CustomerID` INT DEFAULT 0,
	`InvoiceID` INT DEFAULT 0,
	`PType` INT DEFAULT 0,
	`Points` DOUBLE DEFAULT 0,
	`Balance` DOUBLE DEFAULT 0,
	`Rate1` INT DEFAULT 0,
	`Rate2` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

-- Staff taking part in a service line (SID = servicesitems.ID).
CREATE TABLE IF NOT EXISTS `serviceparticipants` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`InvoiceID` INT DEFAULT 0,
	`SID` INT DEFAULT 0,
	`StaffID` INT DEFAULT 0,
	`Participants` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);


-- Cancelled customer journals, copied whole from `journals` (13_partners.sql holds it for now);
-- same columns in the same order.
CREATE TABLE IF NOT EXISTS `journals_d` (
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
