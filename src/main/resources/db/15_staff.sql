-- Staff schema: expenses and their categories, prepayments, budgets, payroll, appraisals, staff
-- leave and attendance, requisitions and authorization requests. Columns come from the SQL of the
-- whole tree for each table. Idempotent. IDs written through seq_next_val (finance's file) are
-- plain keys; the others are AUTO_INCREMENT, as the code inserts NULL.

CREATE TABLE IF NOT EXISTS `expensies` (
	`ID` INT NOT NULL,
	`DateTime` DATE DEFAULT NULL,
	`DateTimeRegistered` DATE DEFAULT NULL,
	`DateTimeRegistered_` TIME DEFAULT NULL,
	`LocationID` INT DEFAULT 0,
	`Amount` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`Purpose` TEXT DEFAULT NULL,
	`Beneficiary` VARCHAR(255) DEFAULT '',
	`UserID` INT DEFAULT 0,
	`CategoryID` INT DEFAULT 0,
	`SubCategoryID` INT DEFAULT 0,
	`Approved` INT DEFAULT 0,
	`ApprovedBy` INT DEFAULT NULL,
	`DateApproved` DATETIME DEFAULT NULL,
	`Comment` TEXT DEFAULT NULL,
	`FundFrom` INT DEFAULT 0,
	`BankAccID` INT DEFAULT 0,
	`BankWID` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `prepayments` (
	`ID` INT NOT NULL,
	`DateTime` DATE DEFAULT NULL,
	`DateTimeRegistered` DATE DEFAULT NULL,
	`DateTimeRegistered_` TIME DEFAULT NULL,
	`LocationID` INT DEFAULT 0,
	`Amount` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`Purpose` TEXT DEFAULT NULL,
	`Beneficiary` VARCHAR(255) DEFAULT '',
	`UserID` INT DEFAULT 0,
	`FundFrom` INT DEFAULT 0,
	`BankAccID` INT DEFAULT 0,
	`BankWID` INT DEFAULT 0,
	`ExpenseIDs` TEXT DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `expense_category` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Name` VARCHAR(255) DEFAULT '',
	`Status` INT DEFAULT 1,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `expense_subcategory` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`CategoryID` INT DEFAULT 0,
	`Name` VARCHAR(255) DEFAULT '',
	`Status` INT DEFAULT 1,
	PRIMARY KEY (`ID`)
);

-- Expenses registered without a category carry category and subcategory 0, and the expense
-- queries join the subcategory and category: row 0 of each stands for "none".
SET SESSION sql_mode = CONCAT_WS(',', @@SESSION.sql_mode, 'NO_AUTO_VALUE_ON_ZERO');
INSERT IGNORE INTO `expense_category` (`ID`, `Name`) VALUES (0, 'Uncategorized');
INSERT IGNORE INTO `expense_subcategory` (`ID`, `CategoryID`, `Name`) VALUES (0, 0, 'Uncategorized');
-- Receipts written with an invoice carry category 23 and subcategory 39 when the form sends none
-- (InvoiceWriteBase), and the receipt views join both.
INSERT IGNORE INTO `expense_category` (`ID`, `Name`) VALUES (23, 'Sales');
INSERT IGNORE INTO `expense_subcategory` (`ID`, `CategoryID`, `Name`) VALUES (39, 23, 'Sales');

CREATE TABLE IF NOT EXISTS `company_budget` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Type` INT DEFAULT 0,
	`ShowDashBaord` INT DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`Description` TEXT DEFAULT NULL,
	`StartDate` DATE DEFAULT NULL,
	`StopDate` DATE DEFAULT NULL,
	`TargetSales` DOUBLE DEFAULT 0,
	`TargetIncome` DOUBLE DEFAULT 0,
	`TargetExpense` DOUBLE DEFAULT 0,
	`TargetPVoucher` DOUBLE DEFAULT 0,
	`LocationID` INT DEFAULT 0,
	`UserID` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `company_budgetitem` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`BID` INT DEFAULT 0,
	`Type` VARCHAR(255) DEFAULT '',
	`Amount` DOUBLE DEFAULT 0,
	`CategoryID` INT DEFAULT 0,
	`SubCategoryID` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `payrollitems` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Name` VARCHAR(255) DEFAULT '',
	`Description` TEXT DEFAULT NULL,
	`Type` INT DEFAULT 0,
	`Mode` INT DEFAULT 0,
	`Amount` DOUBLE DEFAULT 0,
	`Percent` DOUBLE DEFAULT 0,
	`Qty` DOUBLE DEFAULT 1,
	PRIMARY KEY (`ID`)
);

-- Item 1 is the staff member's basic salary (PayrollExecuteServlet); Type 1 earns, -1 deducts.
INSERT IGNORE INTO `payrollitems` (`ID`, `Name`, `Type`, `Mode`, `Qty`) VALUES (1, 'Basic Salary', 1, 0, 1);

CREATE TABLE IF NOT EXISTS `payrollscheduleditems` (
	`ID` INT NOT NULL,
	`Date` DATE DEFAULT NULL,
	`Date_` TIME DEFAULT NULL,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`Status` INT DEFAULT 0,
	`ScheduleID` INT DEFAULT 0,
	`StaffID` INT DEFAULT 0,
	`ItemID` INT DEFAULT 0,
	`Type` INT DEFAULT 0,
	`Mode` INT DEFAULT 0,
	`Amount` DOUBLE DEFAULT 0,
	`Percent` DOUBLE DEFAULT 0,
	`Qty` DOUBLE DEFAULT 0,
	`Remark` TEXT DEFAULT NULL,
	`UserID` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `payrollschedules` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`StaffID` INT DEFAULT 0,
	`GrossPay` DOUBLE DEFAULT 0,
	`TotalDeductions` DOUBLE DEFAULT 0,
	`UserID` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `appraisals` (
	`AID` INT NOT NULL AUTO_INCREMENT,
	`DeptID` INT DEFAULT 0,
	`Scale` INT DEFAULT 0,
	`Title` VARCHAR(255) DEFAULT '',
	`Preamble` TEXT DEFAULT NULL,
	`Section1Title` VARCHAR(255) DEFAULT '',
	`Section1Preamble` TEXT DEFAULT NULL,
	`Section2Title` VARCHAR(255) DEFAULT '',
	`Section2Preamble` TEXT DEFAULT NULL,
	`Section3Title` VARCHAR(255) DEFAULT '',
	`Section3Preamble` TEXT DEFAULT NULL,
	`HasResult` INT DEFAULT 0,
	PRIMARY KEY (`AID`)
);

CREATE TABLE IF NOT EXISTS `appraisal_q` (
	`QID` INT NOT NULL AUTO_INCREMENT,
	`AID` INT DEFAULT 0,
	`Section` INT DEFAULT 0,
	`HeadingTitle` VARCHAR(255) DEFAULT '',
	`Question` TEXT DEFAULT NULL,
	PRIMARY KEY (`QID`)
);

CREATE TABLE IF NOT EXISTS `appraisal_r` (
	`RID` INT NOT NULL AUTO_INCREMENT,
	`AID` INT DEFAULT 0,
	`StaffID` INT DEFAULT 0,
	`SStaffID` INT DEFAULT 0,
	`From` DATE DEFAULT NULL,
	`To` DATE DEFAULT NULL,
	PRIMARY KEY (`RID`)
);

CREATE TABLE IF NOT EXISTS `appraisal_r_a` (
	`SN` INT NOT NULL AUTO_INCREMENT,
	`RID` INT DEFAULT 0,
	`QID` INT DEFAULT 0,
	`A` INT DEFAULT 0,
	`SA` INT DEFAULT 0,
	PRIMARY KEY (`SN`)
);

CREATE TABLE IF NOT EXISTS `appraisal_r_dg` (
	`SN` INT NOT NULL AUTO_INCREMENT,
	`RID` INT DEFAULT 0,
	`Goal` TEXT DEFAULT NULL,
	`Priority` VARCHAR(255) DEFAULT '',
	`TargetDates` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`SN`)
);

CREATE TABLE IF NOT EXISTS `staffleave` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`StaffID` INT DEFAULT 0,
	`DateOfRequest` DATE DEFAULT NULL,
	`StartDate` DATE DEFAULT NULL,
	`EndDate` DATE DEFAULT NULL,
	`LeaveType` VARCHAR(255) DEFAULT '',
	`DaysAlreadyObserved` INT DEFAULT 0,
	`DaysRequested` INT DEFAULT 0,
	`ReasonForLeave` TEXT DEFAULT NULL,
	`HOD_Supervisor_Remarks` TEXT DEFAULT NULL,
	`HR_Office_Comment` TEXT DEFAULT NULL,
	`ApprovalStatus` INT DEFAULT 0,
	`ApprovedBy` INT DEFAULT 0,
	`DateApproved` DATETIME DEFAULT NULL,
	`Approval_Denial_Comment` TEXT DEFAULT NULL,
	`WrittenBy` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

-- One check-in (Type 1) and one check-out (Type 2) a staff member a day: INSERT IGNORE relies on it.
CREATE TABLE IF NOT EXISTS `staffattendance` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Date_` DATE DEFAULT NULL,
	`Time_` TIME DEFAULT NULL,
	`Type` INT DEFAULT 0,
	`StaffID` INT DEFAULT 0,
	`UserID` INT DEFAULT 0,
	PRIMARY KEY (`ID`),
	UNIQUE KEY `StaffDayType` (`StaffID`, `Date_`, `Type`)
);

CREATE TABLE IF NOT EXISTS `requisition` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`UserID` INT DEFAULT 0,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`DeadLine` DATE DEFAULT NULL,
	`Priority` INT DEFAULT 0,
	`Description` TEXT DEFAULT NULL,
	`Currency` INT DEFAULT 0,
	`Qty` DOUBLE DEFAULT 0,
	`UnitPrice` DOUBLE DEFAULT 0,
	`LocationID` INT DEFAULT 0,
	`ToGCRate` DOUBLE DEFAULT 1,
	`Requester` VARCHAR(255) DEFAULT '',
	`DeptID` INT DEFAULT 0,
	`Status` INT DEFAULT 0,
	`DateApproved` DATETIME DEFAULT NULL,
	`ApprovedBy` INT DEFAULT 0,
	`Comment` TEXT DEFAULT NULL,
	`CommentFurther` TEXT DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `action_authorize` (
	`ID` INT NOT NULL,
	`DateTimeRequest` DATE DEFAULT NULL,
	`DateTimeRequest_` TIME DEFAULT NULL,
	`ActionType` VARCHAR(255) DEFAULT '',
	`ActionUUID` VARCHAR(255) DEFAULT '',
	`RequesterID` INT DEFAULT 0,
	`DataJSONb64` TEXT DEFAULT NULL,
	`Status` INT DEFAULT 0,
	`DateApproved` DATETIME DEFAULT NULL,
	`ApprovedBy` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);
