-- Finance schema: chart of accounts, journals and ledger balances, bank accounts and their
-- transfers, withdrawals and banked cash, payment vouchers, petty cash, fixed assets and loans.
-- Columns come from the SQL of the whole tree for each table. Idempotent.

-- Sequences: seq_next_val(name) hands out the next ID of a named sequence and leaves it in
-- @last_sequence_insert_id (DbConnector.getLastSequenceInsertId); the printers read the last one
-- from sequences_id.
CREATE TABLE IF NOT EXISTS `sequences_id` (
	`Name` VARCHAR(64) NOT NULL,
	`ID` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`Name`)
);

DELIMITER //
CREATE FUNCTION IF NOT EXISTS `seq_next_val`(seq_name VARCHAR(64)) RETURNS INT
	MODIFIES SQL DATA
BEGIN
	INSERT INTO `sequences_id` (`Name`, `ID`) VALUES (seq_name, 1) ON DUPLICATE KEY UPDATE `ID` = `ID` + 1;
	SELECT `ID` INTO @last_sequence_insert_id FROM `sequences_id` WHERE `Name` = seq_name;
	RETURN @last_sequence_insert_id;
END//
DELIMITER ;

-- `DateTime`/`DateTime_` pairs below hold the UTC date and time of entry apart.

-- Chart of accounts. BaseType (1..7) sets the posting sign (AccountingReport.baseTypeSign).
CREATE TABLE IF NOT EXISTS `accounttypes` (
	`TypeID` INT NOT NULL,
	`TypeName` VARCHAR(255) DEFAULT '',
	`BaseType` INT DEFAULT 0,
	`BaseName` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`TypeID`)
);

CREATE TABLE IF NOT EXISTS `accountgroups` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`GroupName` VARCHAR(255) DEFAULT '',
	`AccountType` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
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

-- Which accounts each transaction type (JournalType) debits and credits.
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

-- ID from seq_next_val('account_journal').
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

-- Mode 0 debit, 1 credit.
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

-- Running balance of each account at the end of each day that had entries.
CREATE TABLE IF NOT EXISTS `account_bal` (
	`AccountID` INT NOT NULL,
	`Date` DATE NOT NULL,
	`Balance` DOUBLE DEFAULT 0,
	KEY `AccountID` (`AccountID`, `Date`)
);

CREATE TABLE IF NOT EXISTS `account_netincome` (
	`startDate` DATE NOT NULL,
	`Date` DATE NOT NULL,
	`Balance` DOUBLE DEFAULT 0,
	PRIMARY KEY (`startDate`, `Date`)
);

-- Bank accounts. BLTType/BLTID: kind and ID of the account's last transaction.
CREATE TABLE IF NOT EXISTS `bankacc` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`BankName` VARCHAR(255) DEFAULT '',
	`AccName` VARCHAR(255) DEFAULT '',
	`AccNumber` VARCHAR(255) DEFAULT '',
	`AccType` VARCHAR(255) DEFAULT '',
	`LocationID` INT DEFAULT 0,
	`DateTime` DATETIME DEFAULT NULL,
	`Currency` INT DEFAULT 0,
	`GLAM` INT DEFAULT 0,
	`CurrentBal` DOUBLE DEFAULT 0,
	`OpeningBal` DOUBLE DEFAULT 0,
	`BLTID` INT DEFAULT 0,
	`BLTType` INT DEFAULT 0,
	`Status` INT DEFAULT 1,
	PRIMARY KEY (`ID`)
);

-- Bank account 1, the default bank the database reset re-creates.
INSERT IGNORE INTO `bankacc` (`ID`, `BankName`, `AccName`, `AccNumber`, `AccType`, `DateTime`) VALUES (1, 'Default Bank', 'Default Bank', '00000000', '', UTC_TIMESTAMP());

CREATE TABLE IF NOT EXISTS `banktransfers` (
	`ID` INT NOT NULL,
	`BankAccID` INT DEFAULT 0,
	`Type` INT DEFAULT 0,
	`INOUTID` INT DEFAULT 0,
	`Amount` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`BCurrentBal` DOUBLE DEFAULT 0,
	`BLTID` INT DEFAULT 0,
	`BLTType` INT DEFAULT 0,
	`DateTransfered` DATE DEFAULT NULL,
	`RefNo` VARCHAR(255) DEFAULT '',
	`Notes` TEXT DEFAULT NULL,
	`LocationID` INT DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `bankwithdraws` (
	`ID` INT NOT NULL,
	`BankAccID` INT DEFAULT 0,
	`Amount` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`BCurrentBal` DOUBLE DEFAULT 0,
	`BLTID` INT DEFAULT 0,
	`BLTType` INT DEFAULT 0,
	`Beneficiary` VARCHAR(255) DEFAULT '',
	`DateWithDrawn` DATE DEFAULT NULL,
	`IsExpense` INT DEFAULT 0,
	`Event` INT DEFAULT 0,
	`RefNo` VARCHAR(255) DEFAULT '',
	`Notes` TEXT DEFAULT NULL,
	`LocationID` INT DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `bankedcash` (
	`ID` INT NOT NULL,
	`BankAccID` INT DEFAULT 0,
	`Amount` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`BCurrentBal` DOUBLE DEFAULT 0,
	`BLTID` INT DEFAULT 0,
	`BLTType` INT DEFAULT 0,
	`BankBranch` VARCHAR(255) DEFAULT '',
	`Depositor` VARCHAR(255) DEFAULT '',
	`FundSource` INT DEFAULT 0,
	`DateCashReceived` DATE DEFAULT NULL,
	`DateDeposited` DATE DEFAULT NULL,
	`Approved` INT DEFAULT 0,
	`ApprovedBy` INT DEFAULT 0,
	`DateApproved` DATETIME DEFAULT NULL,
	`Comment` TEXT DEFAULT NULL,
	`Event` INT DEFAULT 0,
	`RefNo` VARCHAR(255) DEFAULT '',
	`Notes` TEXT DEFAULT NULL,
	`RegBy` INT DEFAULT 0,
	`LocationID` INT DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- Payment vouchers. Mode: how it is paid; LT/SLT/BLT: the last transaction of the petty cash,
-- supplier and bank account it moved.
CREATE TABLE IF NOT EXISTS `pvoucher` (
	`ID` INT NOT NULL,
	`Date` DATE DEFAULT NULL,
	`Amount` DOUBLE DEFAULT 0,
	`PayoutAmount` DOUBLE DEFAULT 0,
	`ActualPayout` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`Mode` INT DEFAULT 0,
	`Purpose` TEXT DEFAULT NULL,
	`Receiver` VARCHAR(255) DEFAULT '',
	`CategoryID` INT DEFAULT 0,
	`SubCategoryID` INT DEFAULT 0,
	`SupplierID` INT DEFAULT 0,
	`CustomerID` INT DEFAULT 0,
	`SupplierJournalID` INT DEFAULT 0,
	`StudentID` INT DEFAULT 0,
	`BankAccID` INT DEFAULT 0,
	`BankInfo` VARCHAR(255) DEFAULT '',
	`Approved` INT DEFAULT 0,
	`ApprovedBy` INT DEFAULT 0,
	`DateApproved` DATETIME DEFAULT NULL,
	`PaymentApprovedBy` VARCHAR(255) DEFAULT '',
	`PaymentMadeBy` VARCHAR(255) DEFAULT '',
	`Comment` TEXT DEFAULT NULL,
	`Editable` INT DEFAULT 1,
	`Event` INT DEFAULT 0,
	`LTID` INT DEFAULT 0,
	`LTType` INT DEFAULT 0,
	`CurrentBal` DOUBLE DEFAULT 0,
	`SLTID` INT DEFAULT 0,
	`SLTType` INT DEFAULT 0,
	`SCurrentBal` DOUBLE DEFAULT 0,
	`BLTID` INT DEFAULT 0,
	`BLTType` INT DEFAULT 0,
	`BCurrentBal` DOUBLE DEFAULT 0,
	`LocationID` INT DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`DateRegistered` DATE DEFAULT NULL,
	`DateRegistered_` TIME DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- One petty cash fund per user; LTID: its last item.
CREATE TABLE IF NOT EXISTS `pettycash` (
	`UserID` INT NOT NULL,
	`CurrentBal` DOUBLE DEFAULT 0,
	`LTID` INT DEFAULT 0,
	`LastTransDate` DATETIME DEFAULT NULL,
	PRIMARY KEY (`UserID`)
);

-- Funds added (IsCredit) and expenses paid from a petty cash fund.
CREATE TABLE IF NOT EXISTS `pettycashitem` (
	`ID` INT NOT NULL,
	`UserID` INT DEFAULT 0,
	`Type` INT DEFAULT 0,
	`IsCredit` INT DEFAULT 0,
	`Amount` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`CurrentBal` DOUBLE DEFAULT 0,
	`LTID` INT DEFAULT 0,
	`CategoryID` INT DEFAULT 0,
	`SubCategoryID` INT DEFAULT 0,
	`BankAccID` INT DEFAULT 0,
	`BankWID` INT DEFAULT 0,
	`Purpose` TEXT DEFAULT NULL,
	`RefNo` VARCHAR(255) DEFAULT '',
	`Date` DATE DEFAULT NULL,
	`Editable` INT DEFAULT 1,
	`LocationID` INT DEFAULT 0,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `fixedassets` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`LocationID` INT DEFAULT 0,
	`DeptID` INT DEFAULT 0,
	`CatalogNo` VARCHAR(255) DEFAULT '',
	`Vendor` VARCHAR(255) DEFAULT '',
	`Amount` DOUBLE DEFAULT 0,
	`SalvageValue` DOUBLE DEFAULT 0,
	`AssetClass` VARCHAR(255) DEFAULT '',
	`MakeModel` VARCHAR(255) DEFAULT '',
	`ManufacturerSN` VARCHAR(255) DEFAULT '',
	`UsefullLIfeSpanYears` DOUBLE DEFAULT 0,
	`Frequency` INT DEFAULT 0,
	`Status` INT DEFAULT 1,
	`ApprDepr` DOUBLE DEFAULT 0,
	`Remarks` TEXT DEFAULT NULL,
	`Method` INT DEFAULT 0,
	`Photo` VARCHAR(255) DEFAULT '',
	`DatePurchased` DATE DEFAULT NULL,
	`UserID` INT DEFAULT 0,
	`DateTime` DATETIME DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `fixedassets_depre` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`AssetID` INT DEFAULT 0,
	`DepreciationDate` DATE DEFAULT NULL,
	`Amount` DOUBLE DEFAULT 0,
	`JournalID` INT DEFAULT 0,
	PRIMARY KEY (`ID`),
	KEY `AssetID` (`AssetID`)
);

CREATE TABLE IF NOT EXISTS `loans` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Source` VARCHAR(255) DEFAULT '',
	`BankAccID` VARCHAR(255) DEFAULT '',
	`Amount` DOUBLE DEFAULT 0,
	`InterestRate` DOUBLE DEFAULT 0,
	`InterestTotal` DOUBLE DEFAULT 0,
	`PeriodicPayment` DOUBLE DEFAULT 0,
	`RepaymentPeriodYears` DOUBLE DEFAULT 0,
	`Frequency` INT DEFAULT 0,
	`Status` INT DEFAULT 1,
	`Amortized` DOUBLE DEFAULT 0,
	`Remarks` TEXT DEFAULT NULL,
	`DateLoaned` DATE DEFAULT NULL,
	`LocationID` INT DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`DateTime` DATETIME DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `loans_amort` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`LoanID` INT DEFAULT 0,
	`AmortizationDate` DATE DEFAULT NULL,
	`Amount` DOUBLE DEFAULT 0,
	`JournalID` INT DEFAULT 0,
	PRIMARY KEY (`ID`),
	KEY `LoanID` (`LoanID`)
);

-- Account types. BaseType: 1 asset, 2 liability, 3 equity, 4 revenue, 5 expense, 6 contra asset,
-- 7 contra equity; the statements pick accounts by these TypeIDs.
INSERT IGNORE INTO `accounttypes` (`TypeID`, `TypeName`, `BaseType`, `BaseName`) VALUES
	(1, 'Fixed Assets', 1, 'Asset'),
	(2, 'Current Assets', 1, 'Asset'),
	(3, 'Non-current Assets', 1, 'Asset'),
	(4, 'Receivables', 1, 'Asset'),
	(5, 'Prepayments', 1, 'Asset'),
	(6, 'Bank and Cash', 1, 'Asset'),
	(7, 'Payables', 2, 'Liability'),
	(8, 'Current Liabilities', 2, 'Liability'),
	(9, 'Non-current Liabilities', 2, 'Liability'),
	(10, 'Cost of Revenue', 5, 'Expense'),
	(11, 'Operational Expenses', 5, 'Expense'),
	(12, 'Equity', 3, 'Equity'),
	(13, 'Other Income', 4, 'Revenue'),
	(14, 'Revenue', 4, 'Revenue'),
	(15, 'Accumulated Depreciation', 6, 'Contra Asset'),
	(16, 'Retained Earnings', 3, 'Equity'),
	(17, 'Other Expenses', 5, 'Expense'),
	(18, 'Tax Expenses', 5, 'Expense'),
	(19, 'Dividends', 7, 'Contra Equity'),
	(20, 'Depreciation', 5, 'Expense'),
	(21, 'Amortization', 5, 'Expense'),
	(22, 'Withdrawals', 7, 'Contra Equity'),
	(23, 'Reserves', 3, 'Equity'),
	(24, 'Accumulated Amortization', 6, 'Contra Asset'),
	(25, 'Intangible Assets', 1, 'Asset');

-- The default chart: the accounts the code posts to by fixed ID (AccountJournalInitial's opening
-- balances, FixedAssetDisposeServlet's disposal, ClosingEntryServlet's retained earnings).
INSERT IGNORE INTO `accounts` (`ID`, `Name`, `AccountType`) VALUES
	(1, 'Fixed Assets', 1),
	(2, 'Customers', 4),
	(3, 'Stock', 2),
	(4, 'Cash', 6),
	(5, 'Bank', 6),
	(6, 'Suppliers', 7),
	(7, 'Receivable from Asset Sales', 4),
	(15, 'Black Hole (Opening Balances)', 12),
	(16, 'Raw Material Stock', 2),
	(19, 'Gain on Disposal of Assets', 13),
	(20, 'Loss on Disposal of Assets', 17),
	(27, 'Accumulated Depreciation', 15),
	(28, 'Retained Earnings', 16);

-- One mapping row per transaction type the pages post (AccountingReport.postJournal); no accounts
-- until the Account - Transaction Mapping page sets them, so nothing posts before that.
INSERT IGNORE INTO `account_mapping` (`JournalType`, `TypeDescription`) VALUES
	(1, 'Expense paid in cash'),
	(2, 'Expense paid from bank'),
	(3, 'Sales invoice'),
	(4, 'Cost of goods sold'),
	(5, 'Payment received in cash'),
	(6, 'Payment received into bank'),
	(7, 'Bank lodgment of sales cash'),
	(8, 'Bank withdrawal'),
	(9, 'Customer journal debit'),
	(10, 'Customer journal credit'),
	(11, 'Supplier journal debit'),
	(12, 'Supplier journal credit'),
	(13, 'Payment voucher to supplier in cash'),
	(14, 'Payment voucher to supplier from bank'),
	(15, 'Transaction type 15'),
	(16, 'Transaction type 16'),
	(17, 'Production intake'),
	(18, 'Raw material usage'),
	(19, 'Stock return outward'),
	(20, 'Transaction type 20'),
	(21, 'Transaction type 21'),
	(22, 'Change of inventory cost price'),
	(23, 'Stock adjustment'),
	(24, 'Damaged stock to bin'),
	(25, 'Fixed asset purchase'),
	(26, 'Depreciation'),
	(27, 'Payment voucher to customer in cash'),
	(28, 'Payment voucher to customer from bank'),
	(29, 'Change of raw material cost price'),
	(30, 'Raw material return outward'),
	(31, 'Damaged raw material to bin'),
	(32, 'Petty cash fund from cash'),
	(33, 'Petty cash fund from bank'),
	(34, 'Petty cash expense'),
	(35, 'Stock usage'),
	(36, 'Raw material stock adjustment'),
	(37, 'Bank lodgment from other sources'),
	(38, 'Sales tax/VAT'),
	(39, 'Payment voucher (other) in cash'),
	(40, 'Payment voucher (other) from bank'),
	(41, 'Loan received'),
	(42, 'Loan interest amortization'),
	(43, 'Transaction type 43'),
	(44, 'Stock intake'),
	(45, 'Raw material intake'),
	(46, 'Return inwards'),
	(47, 'Transaction type 47'),
	(48, 'Transaction type 48'),
	(49, 'Transaction type 49'),
	(50, 'Bank to bank transfer'),
	(51, 'Supplier invoice'),
	(52, 'Transaction type 52'),
	(53, 'Prepayment from bank'),
	(54, 'Prepaid expense'),
	(55, 'Transaction type 55'),
	(56, 'Consumption tax');
