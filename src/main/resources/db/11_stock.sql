-- Stock schema: stock rows per product and warehouse, intakes and their batches (returns inwards
-- share them, Isreturned=1), returns outwards, transfers, usage, adjustments, bins, stored daily
-- balances, categories, classes, product custom fields and production participants.
-- Columns come from the SQL of the whole tree for each table. Idempotent.

CREATE TABLE IF NOT EXISTS `stocks` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`PID` INT DEFAULT 0,
	`WID` INT DEFAULT 0,
	`UnitsInStock` DOUBLE DEFAULT 0,
	`UnitCostPrice` DOUBLE DEFAULT 0,
	`SellingPrice` DOUBLE DEFAULT 0,
	`Price` DOUBLE DEFAULT 0,
	`RCustomerPrice` VARCHAR(255) DEFAULT '',
	`SDiscount` TEXT DEFAULT '',
	`PriceVariations` TEXT DEFAULT '',
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`LastSID` INT DEFAULT NULL,
	`LastStockDate` DATE DEFAULT NULL,
	`LastSoldDate` DATE DEFAULT NULL,
	`DateOfChange` DATE DEFAULT NULL,
	`ExpireDate_` DATE DEFAULT NULL,
	`ReOderLevel` DOUBLE DEFAULT 0,
	`SupplierID` INT DEFAULT 0,
	`CategoryID` INT DEFAULT 0,
	`ClassID` INT DEFAULT 0,
	`CanNegative` INT DEFAULT 0,
	`LastUpdate` TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (`ID`)
);

-- Stored balances per stock and day (the stock card starts from the latest one).
CREATE TABLE IF NOT EXISTS `stocks_bal` (
	`StockID` INT NOT NULL,
	`Date` DATE NOT NULL,
	`Balance` DOUBLE DEFAULT 0,
	PRIMARY KEY (`StockID`, `Date`)
);

-- Intake items; ID from seq_next_val('stockintakes'), BatchID is the batch's ID_.
CREATE TABLE IF NOT EXISTS `stockintakes` (
	`ID` INT NOT NULL,
	`BatchID` INT DEFAULT 0,
	`StockID` INT DEFAULT 0,
	`ProductID` INT DEFAULT 0,
	`Qty` DOUBLE DEFAULT 0,
	`UnitCostPrice` DOUBLE DEFAULT 0,
	`SellingPrice` DOUBLE DEFAULT 0,
	`OtherCost` DOUBLE DEFAULT 0,
	`Notes` TEXT DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- Intake batches; ID_ from seq_next_val('stockintakes_b').
CREATE TABLE IF NOT EXISTS `stockintakes_b` (
	`ID_` INT NOT NULL,
	`BatchRefNo` VARCHAR(255) DEFAULT '',
	`isProduction` INT DEFAULT 0,
	`Isreturned` INT DEFAULT 0,
	`SupplierID` INT DEFAULT 0,
	`WareHouseID` INT DEFAULT 0,
	`DatePurchased` DATE DEFAULT NULL,
	`DateRegistered` DATE DEFAULT NULL,
	`DateRegistered_` TIME DEFAULT NULL,
	`DateObject` DATETIME DEFAULT NULL,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`PurchaseAmount` DOUBLE DEFAULT 0,
	`PaidAmount` DOUBLE DEFAULT 0,
	`OtherCosts` DOUBLE DEFAULT 0,
	`WHTax` DOUBLE DEFAULT 0,
	`PVoucherID` INT DEFAULT 0,
	`PVoucherID2` INT DEFAULT 0,
	`JournalID` INT DEFAULT 0,
	`BatchID_rawM` INT DEFAULT 0,
	`BatchID_stock` INT DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`ANotes` TEXT DEFAULT NULL,
	`LastUpdate2` TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (`ID_`)
);

-- Deleted intakes and batches, kept for the record.
CREATE TABLE IF NOT EXISTS `stockintakes_d` (
	`ID` INT NOT NULL,
	`BatchID` INT DEFAULT 0,
	`StockID` INT DEFAULT 0,
	`ProductID` INT DEFAULT 0,
	`Qty` DOUBLE DEFAULT 0,
	`UnitCostPrice` DOUBLE DEFAULT 0,
	`SellingPrice` DOUBLE DEFAULT 0,
	`OtherCost` DOUBLE DEFAULT 0,
	`Notes` TEXT DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `stockintakes_b_d` (
	`ID_` INT NOT NULL,
	`BatchRefNo` VARCHAR(255) DEFAULT '',
	`isProduction` INT DEFAULT 0,
	`Isreturned` INT DEFAULT 0,
	`SupplierID` INT DEFAULT 0,
	`WareHouseID` INT DEFAULT 0,
	`DatePurchased` DATE DEFAULT NULL,
	`DateRegistered` DATE DEFAULT NULL,
	`DateRegistered_` TIME DEFAULT NULL,
	`DateObject` DATETIME DEFAULT NULL,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`PurchaseAmount` DOUBLE DEFAULT 0,
	`PaidAmount` DOUBLE DEFAULT 0,
	`OtherCosts` DOUBLE DEFAULT 0,
	`WHTax` DOUBLE DEFAULT 0,
	`PVoucherID` INT DEFAULT 0,
	`PVoucherID2` INT DEFAULT 0,
	`JournalID` INT DEFAULT 0,
	`BatchID_rawM` INT DEFAULT 0,
	`BatchID_stock` INT DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`ANotes` TEXT DEFAULT NULL,
	`LastUpdate2` TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`ID_`)
);

-- Returns outwards (to the supplier); ID from seq_next_val('stocks_returned').
CREATE TABLE IF NOT EXISTS `stocks_returned` (
	`ID` INT NOT NULL,
	`StockID` INT DEFAULT 0,
	`SupplierID` INT DEFAULT 0,
	`Qty` DOUBLE DEFAULT 0,
	`UnitCostPrice` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`UserID` INT DEFAULT 0,
	`Remarks` TEXT DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- Transfers from stock SSID to stock DSID; ID from seq_next_val('stocktransfer').
CREATE TABLE IF NOT EXISTS `stocktransfer` (
	`ID` INT NOT NULL,
	`SSID` INT DEFAULT 0,
	`DSID` INT DEFAULT 0,
	`Qty` DOUBLE DEFAULT 0,
	`UnitCostPrice` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`DateObject` DATETIME DEFAULT NULL,
	`DateTransfered` DATE DEFAULT NULL,
	`DateReceived` DATETIME DEFAULT NULL,
	`Recieved` INT DEFAULT 0,
	`ReceiverID` INT DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`Remarks` TEXT DEFAULT NULL,
	`Comment` TEXT DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- Stock used; ID from seq_next_val('stock_used'), batches from seq_next_val('stock_used_b').
CREATE TABLE IF NOT EXISTS `stock_used` (
	`ID` INT NOT NULL,
	`BatchID` INT DEFAULT 0,
	`StockID` INT DEFAULT 0,
	`Qty` DOUBLE DEFAULT 0,
	`UnitCostPrice` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`Note` TEXT DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `stock_used_b` (
	`ID_` INT NOT NULL,
	`BatchRefNo` VARCHAR(255) DEFAULT '',
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`DateEntry` DATE DEFAULT NULL,
	`DateEntry_` TIME DEFAULT NULL,
	`DateObject` DATE DEFAULT NULL,
	`DateObject_` TIME DEFAULT NULL,
	`InvoiceID` INT DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`ANotes` TEXT DEFAULT NULL,
	PRIMARY KEY (`ID_`)
);

-- Adjustments; ID from seq_next_val('stocks_adj'). UnitsInStock is the count before the change.
CREATE TABLE IF NOT EXISTS `stocks_adj` (
	`ID` INT NOT NULL,
	`StockID` INT DEFAULT 0,
	`Type` INT DEFAULT 0,
	`Qty` DOUBLE DEFAULT 0,
	`UnitsInStock` DOUBLE DEFAULT 0,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`UserID` INT DEFAULT 0,
	`Remarks` TEXT DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- Stock bins (damaged or set-aside units); ID from seq_next_val('stocks_bin').
CREATE TABLE IF NOT EXISTS `stocks_bin` (
	`ID` INT NOT NULL,
	`StockID` INT DEFAULT 0,
	`Qty` DOUBLE DEFAULT 0,
	`UnitCostPrice` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`IsAsset` INT DEFAULT 0,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`DateObject` DATETIME DEFAULT NULL,
	`UserID` INT DEFAULT 0,
	`Remarks` TEXT DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `categories` (
	`CategoryID` INT NOT NULL AUTO_INCREMENT,
	`Name` VARCHAR(255) DEFAULT '',
	`LocationID` INT DEFAULT 0,
	`Status` INT DEFAULT 1,
	`CategoryThumbImage` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`CategoryID`)
);

CREATE TABLE IF NOT EXISTS `class` (
	`ClassID` INT NOT NULL AUTO_INCREMENT,
	`Name` VARCHAR(255) DEFAULT '',
	`LocationID` INT DEFAULT 0,
	`Status` INT DEFAULT 1,
	`ClassThumbImage` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`ClassID`)
);

-- Categories and classes 0 and 1, the base rows the database reset re-creates: the stock and
-- raw-material lists join them.
SET SESSION sql_mode = CONCAT_WS(',', @@SESSION.sql_mode, 'NO_AUTO_VALUE_ON_ZERO');
INSERT IGNORE INTO `categories` (`CategoryID`, `Status`, `Name`) VALUES (0, 0, 'N/A'), (1, 1, 'N/A');
INSERT IGNORE INTO `class` (`ClassID`, `Status`, `Name`) VALUES (0, 0, 'N/A'), (1, 1, 'N/A');

-- Custom field values of products, one row per product (__ID); admin adds the field columns.
CREATE TABLE IF NOT EXISTS `products_cust` (
	`__ID` INT NOT NULL,
	PRIMARY KEY (`__ID`)
);

-- Staff who took part in a production intake.
CREATE TABLE IF NOT EXISTS `prodparticipans` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`StockIntakeID` INT DEFAULT 0,
	`StaffID` INT DEFAULT 0,
	`RegisterdBy` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);
