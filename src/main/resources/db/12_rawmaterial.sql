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
