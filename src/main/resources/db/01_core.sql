-- Core schema: the tables the core packages (app/web2 helpers used by core jobs, app/db,
-- app/session, app/web, app/scheduler, app/upgrade, app/query, app/antispam, app/balance,
-- app/servlet/misc, chat, notification) read and write. Columns come from the SQL of the whole
-- tree for each table, so other parts add their missing columns here rather than a second
-- CREATE TABLE. db/start.sh loads this file into every database (erprev_shop, erprev_test,
-- erprev_posrev, erprev_geoloc), so the cross-database tables (erprev_posrev.*, erprev_geoloc.*)
-- exist everywhere. Every statement is idempotent: CREATE TABLE IF NOT EXISTS and INSERT IGNORE
-- with fixed keys.

-- The currency list is indexed from ID 0 (SessionSettings.loadCurrencies), so the seed row keeps
-- ID 0 instead of taking the next auto-increment value. Affects this loading session only.
SET SESSION sql_mode = CONCAT_WS(',', @@SESSION.sql_mode, 'NO_AUTO_VALUE_ON_ZERO');

-- ---------------------------------------------------------------------------------------------
-- Users, staff and sessions
-- ---------------------------------------------------------------------------------------------

-- Access is a colon-separated list of module ids ("1:5:145:"); NULL means none (an empty string
-- would make SessionSettings.trimTrailing throw). AllowedLocations must not be NULL.
CREATE TABLE IF NOT EXISTS `users` (
	`UID` INT NOT NULL AUTO_INCREMENT,
	`StaffID` INT DEFAULT 0,
	`Access` TEXT DEFAULT NULL,
	`AccessGroupID` INT DEFAULT 0,
	`AccessStartTime` TIME DEFAULT NULL,
	`AccessEndTime` TIME DEFAULT NULL,
	`AccessDays` VARCHAR(255) DEFAULT NULL,
	`AccessIPs` TEXT DEFAULT NULL,
	`AccessDevices` TEXT DEFAULT NULL,
	`AllowedLocations` VARCHAR(255) DEFAULT '',
	`Enabled` INT DEFAULT 1,
	`DateUACreated` DATETIME DEFAULT NULL,
	`UACreatedBy` INT DEFAULT 0,
	`SalesTargets` TEXT DEFAULT NULL,
	PRIMARY KEY (`UID`),
	KEY `StaffID` (`StaffID`)
);

-- Password = sha2(concat(sha1(sha1(plain)), Sa), 256).
CREATE TABLE IF NOT EXISTS `users_pw` (
	`UID` INT NOT NULL,
	`Password` VARCHAR(255) DEFAULT '',
	`Sa` VARCHAR(255) DEFAULT '',
	`LastChanged` DATETIME DEFAULT NULL,
	`last_ip` VARCHAR(255) DEFAULT '',
	`last_deviceid` VARCHAR(255) DEFAULT '',
	`last_login` DATETIME DEFAULT NULL,
	`twofa` INT DEFAULT 0,
	`twofa_token` VARCHAR(255) DEFAULT NULL,
	PRIMARY KEY (`UID`)
);

-- One row per user (ID = users.UID); AppHelper.loadCompanyData needs it at login.
CREATE TABLE IF NOT EXISTS `users_cust` (
	`ID` INT NOT NULL,
	`UITheme` VARCHAR(255) DEFAULT 'skin-blue',
	`AutoLoad` VARCHAR(255) DEFAULT '',
	`DashBoardGadgets` TEXT DEFAULT '',
	`DailyReportItems` TEXT DEFAULT '',
	`NotificationItems` TEXT DEFAULT '',
	`NotificationSMSs` TEXT DEFAULT '',
	`NotificationEMAILs` TEXT DEFAULT '',
	`NotificationAllowed` INT DEFAULT 0,
	`NotificationTone` INT DEFAULT 0,
	`PCurrency` INT DEFAULT 0,
	`UMailUserName` VARCHAR(255) DEFAULT '',
	`UMailPassword` VARCHAR(255) DEFAULT '',
	`ShowSignature` INT DEFAULT 0,
	`Signature` TEXT DEFAULT '',
	`WareHouseID` INT DEFAULT 0,
	`UserPrintLayout` INT DEFAULT 0,
	`UserPrintLayout2` INT DEFAULT 0,
	`UserPrintLayout3` INT DEFAULT 0,
	`UserPrintLayout4` INT DEFAULT 0,
	`UserPrintLayout5` INT DEFAULT 0,
	`AutoPrintAfterTransactions` INT DEFAULT 0,
	`SessionIpChangePolicy` INT DEFAULT 0,
	`PartlyWorkOffline` INT DEFAULT 0,
	`LocationRoamingAllowed` INT DEFAULT 0,
	`CanChat` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `staff` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`LocationID` INT DEFAULT 0,
	`DeptID` INT DEFAULT 0,
	`Level` INT DEFAULT 0,
	`Designation` VARCHAR(255) DEFAULT '',
	`Title` VARCHAR(255) DEFAULT '',
	`FirstName` VARCHAR(255) DEFAULT '',
	`MiddleName` VARCHAR(255) DEFAULT '',
	`LastName` VARCHAR(255) DEFAULT '',
	`Sex` VARCHAR(255) DEFAULT '',
	`MobileNumber` VARCHAR(255) DEFAULT '',
	`ExMail` VARCHAR(255) DEFAULT '',
	`Photo` VARCHAR(255) DEFAULT '',
	`Address` TEXT DEFAULT '',
	`EmployeeID` VARCHAR(255) DEFAULT '',
	`EmployeeNotes` TEXT DEFAULT NULL,
	`DateEmployed` DATE DEFAULT NULL,
	`DateOfBirth` DATE DEFAULT NULL,
	`GrossAnnualSalary` DOUBLE DEFAULT 0,
	`BasicSalary` DOUBLE DEFAULT 0,
	`BankName` VARCHAR(255) DEFAULT '',
	`BankAccount` VARCHAR(255) DEFAULT '',
	`SortCode` VARCHAR(255) DEFAULT '',
	`PFA` VARCHAR(255) DEFAULT '',
	`PSA` VARCHAR(255) DEFAULT '',
	`PayrollItems` TEXT DEFAULT '',
	`PayrollValues` TEXT DEFAULT '',
	`Subjects` VARCHAR(255) DEFAULT NULL,
	`Status` INT DEFAULT 1,
	`RegisteredBy` INT DEFAULT 0,
	`DateTime` DATETIME DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- Departments. SessionSettings.loadClassNames stores them at index ID-1: IDs start at 1, no gaps.
CREATE TABLE IF NOT EXISTS `depts` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Name` VARCHAR(255) DEFAULT '',
	`Functions` TEXT DEFAULT '',
	PRIMARY KEY (`ID`)
);

-- Staff levels. loadTermNames reads the rows with ID>0 at index ID-1.
CREATE TABLE IF NOT EXISTS `level` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Description` VARCHAR(255) DEFAULT '',
	`Grade` VARCHAR(255) DEFAULT '',
	`GrossAnnualSalary` DOUBLE DEFAULT 0,
	`BasicSalary` DOUBLE DEFAULT 0,
	`PayrollItems` TEXT DEFAULT '',
	`PayrollValues` TEXT DEFAULT '',
	PRIMARY KEY (`ID`)
);

-- Office locations. loadSessions reads the rows with ID>0 at index ID-1; ID 1 is the head office
-- (CompanyInfoEditServlet updates it, companypref ConfigID 1 is its configuration).
CREATE TABLE IF NOT EXISTS `off_locations` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Name` VARCHAR(255) DEFAULT '',
	`Address` TEXT DEFAULT '',
	`PhoneNumber` VARCHAR(255) DEFAULT '',
	`OfficeEmail` VARCHAR(255) DEFAULT '',
	`OfficeWebsite` VARCHAR(255) DEFAULT '',
	`Status` INT DEFAULT 1,
	`SalesTargets` TEXT DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- UserIDS NULL means every user of the location.
CREATE TABLE IF NOT EXISTS `warehouses` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Name` VARCHAR(255) DEFAULT '',
	`LocationID` INT DEFAULT 0,
	`UserIDS` TEXT DEFAULT NULL,
	`Enabled` INT DEFAULT 1,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `session` (
	`SessionID` VARCHAR(255) NOT NULL,
	`LID` INT DEFAULT 0,
	`UID` INT DEFAULT 0,
	`IP` VARCHAR(255) DEFAULT '',
	`BrowserID` VARCHAR(255) DEFAULT '',
	`Browser` VARCHAR(255) DEFAULT '',
	`LastUpdated` DATETIME DEFAULT NULL,
	`Widerelogin` INT DEFAULT 0,
	PRIMARY KEY (`SessionID`),
	KEY `UID` (`UID`)
);

CREATE TABLE IF NOT EXISTS `act_log` (
	`ID` BIGINT NOT NULL AUTO_INCREMENT,
	`LocationID` INT DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`DateTime` DATE DEFAULT NULL,
	`StartTime` TIME DEFAULT NULL,
	`FinishTime` TIME DEFAULT NULL,
	`IP` VARCHAR(255) DEFAULT '',
	`SystemName` VARCHAR(255) DEFAULT '',
	`Event` TEXT DEFAULT '',
	`GeoLocID` INT DEFAULT 0,
	PRIMARY KEY (`ID`),
	KEY `UserID` (`UserID`)
);

CREATE TABLE IF NOT EXISTS `student_act_log` (
	`ID` BIGINT NOT NULL AUTO_INCREMENT,
	`StudentID` INT DEFAULT 0,
	`DateTime` DATETIME DEFAULT NULL,
	`FinishTime` DATETIME DEFAULT NULL,
	`IP` VARCHAR(255) DEFAULT '',
	`SystemName` VARCHAR(255) DEFAULT '',
	`Event` TEXT DEFAULT '',
	PRIMARY KEY (`ID`)
);

-- Submitted-form log against double submits (BaseCacheWriter: insert ignore, so the key matters).
CREATE TABLE IF NOT EXISTS `formlog` (
	`UserID` INT NOT NULL DEFAULT 0,
	`Scriptid` INT NOT NULL DEFAULT 0,
	`Code` BIGINT NOT NULL DEFAULT 0,
	`LastUpdate` DATETIME DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`UserID`, `Scriptid`, `Code`)
);

-- ---------------------------------------------------------------------------------------------
-- Organisation and configuration
-- ---------------------------------------------------------------------------------------------

-- One row (SessionSettings.loadClientProfile).
CREATE TABLE IF NOT EXISTS `companyinfo` (
	`ClientID` INT NOT NULL,
	`CompanyName` VARCHAR(255) DEFAULT '',
	`CompanySlogan` VARCHAR(255) DEFAULT '',
	`LegalRNo` VARCHAR(255) DEFAULT '',
	`Services` TEXT DEFAULT '',
	`ContactName` VARCHAR(255) DEFAULT '',
	`Address` TEXT DEFAULT '',
	`State_Region` VARCHAR(255) DEFAULT '',
	`Country` VARCHAR(255) DEFAULT '',
	`OfficePhone` VARCHAR(255) DEFAULT '',
	`MobilePhone` VARCHAR(255) DEFAULT '',
	`Fax` VARCHAR(255) DEFAULT '',
	`Email` VARCHAR(255) DEFAULT '',
	`Website` VARCHAR(255) DEFAULT '',
	`LogoPath` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`ClientID`)
);

-- Preferences, one row per office location (ConfigID = location id, 1 = default). Read with
-- SELECT * by SessionSettings.loadSystemSettings/loadStudentSettings, whose getString calls
-- need every string column present.
CREATE TABLE IF NOT EXISTS `companypref` (
	`ConfigID` INT NOT NULL,
	`AccountingPeriodEnds` VARCHAR(255) DEFAULT '2004-12-31',
	`AccrualAccounting` INT DEFAULT 0,
	`AllowAccessAPI` INT DEFAULT 0,
	`AllowAddNotesToInvoiceItems` INT DEFAULT 0,
	`AllowDiscountPriceLevels` INT DEFAULT 0,
	`AllowItemDiscountsOnWrite` INT DEFAULT 0,
	`AllowPrintInvoiceItemsOnPrintPage` INT DEFAULT 0,
	`AllowRCustomerPrice` INT DEFAULT 0,
	`AllowSellingPriceVariation` INT DEFAULT 0,
	`AllowWholeSalePriceSwitching` INT DEFAULT 0,
	`ApptLabel` VARCHAR(255) DEFAULT 'Appointment',
	`ArabicOnPrintouts` INT DEFAULT 0,
	`AutoPriceDPlaces` INT DEFAULT 2,
	`BackgroundImagePrint` VARCHAR(255) DEFAULT '',
	`BackupFrequency` INT DEFAULT 120,
	`BankLodgementAutoApproved` INT DEFAULT 0,
	`BankTransRevertionLimit` INT DEFAULT 0,
	`BarcodeScanner` INT DEFAULT 0,
	`BCCAllMailToUserName` INT DEFAULT 0,
	`BuyNXqtyGetNFree` INT DEFAULT 0,
	`BuySellProducts` INT DEFAULT 0,
	`CanUseDemoDB` INT DEFAULT 0,
	`CheckPreventSellingBelowCost` INT DEFAULT 0,
	`CompanyLabel` VARCHAR(255) DEFAULT 'Company',
	`CompanyNameLabel` VARCHAR(255) DEFAULT 'Company Name',
	`ContactNameLabel` VARCHAR(255) DEFAULT 'Contact Name',
	`CR_Allowed` INT DEFAULT 0,
	`CR_Commision` VARCHAR(255) DEFAULT '0',
	`CR_MaxFrequency` INT DEFAULT 0,
	`CR_MinimumAmount` INT DEFAULT 0,
	`CreditInvoiceAuthorization` INT DEFAULT 0,
	`CTaxRate` DOUBLE DEFAULT 0,
	`Currency` INT DEFAULT 0,
	`CustomerAttachedToLocation` INT DEFAULT 0,
	`CustomerCoyNameCompulsory` INT DEFAULT 0,
	`CustomerCoyNameUse` INT DEFAULT 0,
	`CustomerEmailCompulsory` INT DEFAULT 0,
	`CustomerLabel` VARCHAR(255) DEFAULT 'Customer',
	`CustomerMobileNumberCompulsory` INT DEFAULT 0,
	`CustomersCanGetDiscountDuringInvoicing` INT DEFAULT 0,
	`CustomersCanInvoiceAmountDiscRate` INT DEFAULT 0,
	`CustomersCanProdSpecDiscRate` INT DEFAULT 0,
	`CustomersMakePaymentsDuringInvoicing` INT DEFAULT 0,
	`DateFormart` VARCHAR(255) DEFAULT 'yyyy-MM-dd',
	`DefaultPaymentMethod` INT DEFAULT 0,
	`DefaultWalkinCustomerName` VARCHAR(255) DEFAULT 'Walk-in Customer',
	`DefaultWalkinStudentName` VARCHAR(255) DEFAULT 'Walk-in Student',
	`DepartmentLabel` VARCHAR(255) DEFAULT 'Department',
	`DirectDiscountEntryAllowed` INT DEFAULT 0,
	`EmailCustomerTransaction` INT DEFAULT 0,
	`EmailCustomerTransactionPDF` INT DEFAULT 0,
	`EMailNotiBroadCastAllowed` INT DEFAULT 0,
	`EmailStudentTransaction` INT DEFAULT 0,
	`EmailSupplierTransaction` INT DEFAULT 0,
	`EnforceCreditLimitation` INT DEFAULT 0,
	`EnforceSupplierCreditLimitation` INT DEFAULT 0,
	`EvetBroadCastAllowed` INT DEFAULT 0,
	`ExpenseAutoApproved` INT DEFAULT 0,
	`ExpenseEditLimit` INT DEFAULT 0,
	`FooterMessage` TEXT DEFAULT '',
	`forcessl` INT DEFAULT 0,
	`FundNoteLabel` VARCHAR(255) DEFAULT 'Credit Note',
	`GenericFooterMessage` TEXT DEFAULT '',
	`IntakeLabel` VARCHAR(255) DEFAULT 'Stock Intake',
	`InvoicedItemsAutoSupplied` INT DEFAULT 0,
	`InvoicedItemsNeedWHMApproval` INT DEFAULT 0,
	`InvoiceLabel` VARCHAR(255) DEFAULT 'Invoice',
	`InvoicePrintWareHouse` INT DEFAULT 0,
	`InvoiceRevertionLimit` INT DEFAULT 0,
	`InvoiceToPointRate` VARCHAR(255) DEFAULT '1=1',
	`ItemCategoryLabel` VARCHAR(255) DEFAULT 'Category',
	`ItemClassLabel` VARCHAR(255) DEFAULT 'Class',
	`ItemNotesLabel` VARCHAR(255) DEFAULT 'Notes',
	`JournalRevertionLimit` INT DEFAULT 0,
	`lang` VARCHAR(255) DEFAULT 'en',
	`LinePrinterFontSize` INT DEFAULT 0,
	`LinePrinterWidth` DOUBLE DEFAULT 0,
	`LogShowReopenedPrintouts` INT DEFAULT 0,
	`MailByUsersAcctEnabled` INT DEFAULT 0,
	`MailCustomerBirthday` TEXT DEFAULT '',
	`MailCustomerBirthdaySubject` VARCHAR(255) DEFAULT '',
	`MailCustomerWelcome` TEXT DEFAULT '',
	`MailCustomerWelcomeSubject` VARCHAR(255) DEFAULT '',
	`MailDailyReportEnabled` INT DEFAULT 0,
	`MailEnabled` INT DEFAULT 0,
	`MailHost` VARCHAR(255) DEFAULT '',
	`MailPassword` VARCHAR(255) DEFAULT '',
	`MailPort` INT DEFAULT 0,
	`MailProvider` INT DEFAULT 0,
	`MailStaffBirthday` TEXT DEFAULT '',
	`MailStaffBirthdaySubject` VARCHAR(255) DEFAULT '',
	`MailUserName` VARCHAR(255) DEFAULT '',
	`MailUseSSL` INT DEFAULT 0,
	`MaterialLabel` VARCHAR(255) DEFAULT 'Raw Material',
	`MaterialUsageRenderedService` INT DEFAULT 0,
	`MinimumPointsRequired` INT DEFAULT 0,
	`MobileNumberLength` INT DEFAULT 0,
	`MultiCurrency` INT DEFAULT 0,
	`MultiOfficeLocation` INT DEFAULT 0,
	`NoPrintHeaderOffset` DOUBLE DEFAULT 0,
	`NormalPrinterHeight` DOUBLE DEFAULT 0,
	`NormalPrinterWidth` DOUBLE DEFAULT 0,
	`Office_LocationLabel` VARCHAR(255) DEFAULT 'Office Location',
	`PatronizationLabel` VARCHAR(255) DEFAULT 'Patronage',
	`PayrollMode` INT DEFAULT 0,
	`PointAccuSystem` INT DEFAULT 0,
	`PointsEarnedEMail` TEXT DEFAULT '',
	`PointsEarnedEMailSubject` VARCHAR(255) DEFAULT '',
	`PointsEarnedSMS` TEXT DEFAULT '',
	`PointsUsedEMail` TEXT DEFAULT '',
	`PointsUsedEMailSubject` VARCHAR(255) DEFAULT '',
	`PointsUsedSMS` TEXT DEFAULT '',
	`PointToDiscountRate` VARCHAR(255) DEFAULT '1=1',
	`PrintCompanyLogo` INT DEFAULT 1,
	`PrintCompanyName` INT DEFAULT 1,
	`PrintedTransactionAuthenticity` INT DEFAULT 0,
	`PrintedTransactionAuthenticityBCode` VARCHAR(255) DEFAULT '',
	`PrintHeader` INT DEFAULT 0,
	`PrintHeaderStyle` INT DEFAULT 0,
	`PrintLayout` INT DEFAULT 0,
	`PrintLayout2` INT DEFAULT 0,
	`PrintLayout3` INT DEFAULT 0,
	`PrintLayout4` INT DEFAULT 0,
	`PrintLayout5` INT DEFAULT 0,
	`PrintLocationNameAsCompanyName` INT DEFAULT 0,
	`PrintLocationSpecific` INT DEFAULT 0,
	`PrintPageFontFamily` VARCHAR(255) DEFAULT '',
	`PrintWaterMark` INT DEFAULT 0,
	`ProduceProducts` INT DEFAULT 0,
	`ProductLabel` VARCHAR(255) DEFAULT 'Product',
	`ProductUsageRenderedService` INT DEFAULT 0,
	`PVoucherAutoApproved` INT DEFAULT 0,
	`QuotationLabel` VARCHAR(255) DEFAULT 'Quotation',
	`ReceiptRevertionLimit` INT DEFAULT 0,
	`RegCustomerPaysComplete` INT DEFAULT 0,
	`RegStudentPaysComplete` INT DEFAULT 0,
	`RenderServices` INT DEFAULT 0,
	`ResultEditLimit` INT DEFAULT 0,
	`SalesLabel` VARCHAR(255) DEFAULT 'Sales',
	`SendMailCustomerBirthday` INT DEFAULT 0,
	`SendMailStaffBirthday` INT DEFAULT 0,
	`SendPointsEarnedEMail` INT DEFAULT 0,
	`SendPointsEarnedSMS` INT DEFAULT 0,
	`SendSMSCustomerBirthday` INT DEFAULT 0,
	`SendSMSStaffBirthday` INT DEFAULT 0,
	`SendWelcomeMailCustomer` INT DEFAULT 0,
	`SendWelcomeSMSCustomer` INT DEFAULT 0,
	`ServiceLabel` VARCHAR(255) DEFAULT 'Service',
	`SessionTimeOut` INT DEFAULT 30,
	`ShowCASH_CREDITonInvoice` INT DEFAULT 0,
	`ShowCustomerBalanceBFCDOnPrintout` INT DEFAULT 0,
	`ShowCustomerBalanceOnPrintout` INT DEFAULT 0,
	`ShowCustomerInfoOnPrintout` INT DEFAULT 0,
	`ShowInvoiceExtraMessage` INT DEFAULT 0,
	`ShowItemDiscountsOnPrintout` INT DEFAULT 0,
	`ShowOnlyStockAvailableInInvoicing` INT DEFAULT 0,
	`ShowProductsDescInInv` INT DEFAULT 0,
	`ShowProductsImageInInv` INT DEFAULT 0,
	`ShowStudentBalanceOnPrintout` INT DEFAULT 0,
	`SMSAPIURL` VARCHAR(255) DEFAULT '',
	`SMSCustomerBirthday` TEXT DEFAULT '',
	`SMSCustomerTransaction` INT DEFAULT 0,
	`SMSCustomerWelcome` TEXT DEFAULT '',
	`SMSEnabled` INT DEFAULT 0,
	`SMSFundNote` TEXT DEFAULT '',
	`SMSInvoice` TEXT DEFAULT '',
	`SMSInvoiceW` TEXT DEFAULT '',
	`SMSMultiple` INT DEFAULT 0,
	`SMSNotiBroadCastAllowed` INT DEFAULT 0,
	`SMSReceipt` TEXT DEFAULT '',
	`SMSScheduleEnabled` INT DEFAULT 0,
	`SMSSender` VARCHAR(255) DEFAULT '',
	`SMSStaffBirthday` TEXT DEFAULT '',
	`SMSStudentTransaction` INT DEFAULT 0,
	`SpecialDiscountAllowed` INT DEFAULT 0,
	`SpecialNotesLabel` VARCHAR(255) DEFAULT 'Special Notes',
	`StaffLabel` VARCHAR(255) DEFAULT 'Staff',
	`StockCostValuationMethod` INT DEFAULT 0,
	`StockExpires` INT DEFAULT 0,
	`StockIntakeEditLimit` INT DEFAULT 0,
	`StockTransferApproval` INT DEFAULT 0,
	`StudentLabel` VARCHAR(255) DEFAULT 'Student',
	`StudentRecordLabel` VARCHAR(255) DEFAULT 'Student Record',
	`StudentsCanGetDiscountDuringInvoicing` INT DEFAULT 0,
	`StudentsMakePaymentsDuringInvoicing` INT DEFAULT 0,
	`SupplierAttachedToLocation` INT DEFAULT 0,
	`SupplierJournalAutoExpense` INT DEFAULT 0,
	`SupplierLabel` VARCHAR(255) DEFAULT 'Supplier',
	`TaxEnabled` INT DEFAULT 0,
	`ThankYouMessage` TEXT DEFAULT 'Thank you for your patronage',
	`TimeRestrictedAccess` INT DEFAULT 0,
	`TrackGeoLocation` INT DEFAULT 0,
	`TrackServiceParticipants` INT DEFAULT 0,
	`TreatOverPaymentAsChange` INT DEFAULT 0,
	`TZone` VARCHAR(255) DEFAULT '+00:00',
	`UniqueBankRefNo` INT DEFAULT 0,
	`UniqueCustomerCoyName` INT DEFAULT 0,
	`UniqueCustomerEmails` INT DEFAULT 0,
	`UniqueMobileNumbers` INT DEFAULT 0,
	`UnwantedModuleGrps` TEXT DEFAULT '',
	`UseDefaultRegisteredCustomer` INT DEFAULT 0,
	`UseDefaultRegisteredSupplier` INT DEFAULT 0,
	`UseGiftVoucher` INT DEFAULT 0,
	`UseHotelRoomsManagement` INT DEFAULT 0,
	`UseInvoiceVerificationApp` INT DEFAULT 0,
	`UseProductAsMaterial` INT DEFAULT 0,
	`UseProductsAttributes` INT DEFAULT 0,
	`UseRawMaterials` INT DEFAULT 0,
	`UserLabel` VARCHAR(255) DEFAULT 'User',
	`UsersAttachedToWareHouse` INT DEFAULT 0,
	`UseVisualInvoicing` INT DEFAULT 0,
	`UseWalkinCustomer` INT DEFAULT 0,
	`UseWalkinStudent` INT DEFAULT 0,
	`VatInclusive` INT DEFAULT 0,
	`VatRate` DOUBLE DEFAULT 0,
	`WareHouseLabel` VARCHAR(255) DEFAULT 'Warehouse',
	`WayBillLabel` VARCHAR(255) DEFAULT 'Waybill',
	`WebsiteLabel` VARCHAR(255) DEFAULT 'Website',
	`WHTaxEnabled` INT DEFAULT 0,
	`LastUpdate` DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (`ConfigID`)
);

-- School edition (customerType 2) preferences.
CREATE TABLE IF NOT EXISTS `companypref2` (
	`_ConfigID` INT NOT NULL,
	`ClassLabel` VARCHAR(255) DEFAULT 'Class',
	`CurrentTerm` INT DEFAULT 0,
	`CurrentSessionID` INT DEFAULT 0,
	PRIMARY KEY (`_ConfigID`)
);

CREATE TABLE IF NOT EXISTS `sch_term` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Name` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `sch_session` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Name` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`ID`)
);

-- Currencies. With MultiCurrency the list is indexed by ID from 0 with no gaps; the row whose ID
-- equals companypref.Currency is the base currency.
CREATE TABLE IF NOT EXISTS `currency` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Name` VARCHAR(255) DEFAULT '',
	`Word` VARCHAR(255) DEFAULT '',
	`WordFraction` VARCHAR(255) DEFAULT '',
	`HtmlEntity` VARCHAR(255) DEFAULT '',
	`Country` VARCHAR(255) DEFAULT '',
	`ToGCRate` DOUBLE DEFAULT 1,
	PRIMARY KEY (`ID`)
);

-- ---------------------------------------------------------------------------------------------
-- Menus, dashboards, translations (read through the shared schema, SessionSettings.redirectUrl)
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS `modulemenu` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Label` VARCHAR(255) DEFAULT '',
	`MenuIcon` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `modulegroup` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`MenuID` INT DEFAULT 0,
	`Description` VARCHAR(255) DEFAULT '',
	`GroupLabel` VARCHAR(255) DEFAULT '',
	`GroupIcon` VARCHAR(255) DEFAULT '',
	`GroupDisplayOrder` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

-- A module is a privilege id (users.Access lists them). The menu queries join modules_sub,
-- modules, modulegroup and modulemenu and order by unqualified `Label`, `URL`, `DisplayOrder`,
-- `Name`, `GID`, so those names must stay unique to their tables.
CREATE TABLE IF NOT EXISTS `modules` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`GID` INT DEFAULT 0,
	`Name` VARCHAR(255) DEFAULT '',
	`Position` INT DEFAULT 0,
	`AppKeyLevel` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `modules_sub` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`MID` INT DEFAULT 0,
	`Label` VARCHAR(255) DEFAULT '',
	`URL` VARCHAR(255) DEFAULT '',
	`Target` VARCHAR(255) DEFAULT '',
	`Title` VARCHAR(255) DEFAULT '',
	`Icon` VARCHAR(255) DEFAULT '',
	`AllowMultiple` INT DEFAULT 0,
	`DisplayOrder` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `modules_usage` (
	`ID` BIGINT NOT NULL AUTO_INCREMENT,
	`Version` VARCHAR(255) DEFAULT '',
	`DateTime` DATETIME DEFAULT NULL,
	`StartTime` DATETIME DEFAULT NULL,
	`MID` INT DEFAULT 0,
	`ClientID` INT DEFAULT 0,
	`UID` INT DEFAULT 0,
	`LID` INT DEFAULT 0,
	`IP` VARCHAR(255) DEFAULT '',
	`Device` VARCHAR(255) DEFAULT '',
	`GeoLocID` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

-- Translations: one text column per language code (HtmlPageBase.languageCodes en, fr, ar),
-- keyed by the Java hash of the English text; duplicates are allowed (the last row wins).
CREATE TABLE IF NOT EXISTS `lang` (
	`hashcode` INT NOT NULL DEFAULT 0,
	`en` TEXT DEFAULT '',
	`fr` TEXT DEFAULT '',
	`ar` TEXT DEFAULT '',
	`for_js` INT DEFAULT 0,
	KEY `hashcode` (`hashcode`)
);

-- Dashboard gadgets a user may pick (users_cust.DashBoardGadgets); MID is the module needed.
CREATE TABLE IF NOT EXISTS `dashboards` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`MID` VARCHAR(255) DEFAULT '',
	`Title` VARCHAR(255) DEFAULT '',
	`Icon` VARCHAR(255) DEFAULT '',
	`Url` VARCHAR(255) DEFAULT NULL,
	`Widness` INT DEFAULT 1,
	PRIMARY KEY (`ID`)
);

-- Daily report (email) gadgets (users_cust.DailyReportItems).
CREATE TABLE IF NOT EXISTS `dailyreport_gadg` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`MID` VARCHAR(255) DEFAULT '',
	`Title` VARCHAR(255) DEFAULT '',
	`XSLT` TEXT DEFAULT '',
	`Contentloader` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`ID`)
);

-- ---------------------------------------------------------------------------------------------
-- Notifications
-- ---------------------------------------------------------------------------------------------

-- Events a user can subscribe to (notification, SMS, email); MID is the module needed.
CREATE TABLE IF NOT EXISTS `notifiableevents` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`MID` VARCHAR(255) DEFAULT '',
	`Group` VARCHAR(255) DEFAULT '',
	`Event` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `notifiableevents_subscription` (
	`UserID` INT NOT NULL DEFAULT 0,
	`EventID` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`UserID`, `EventID`)
);

CREATE TABLE IF NOT EXISTS `notifiableevents_sms` (
	`UserID` INT NOT NULL DEFAULT 0,
	`EventID` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`UserID`, `EventID`)
);

CREATE TABLE IF NOT EXISTS `notifiableevents_email` (
	`UserID` INT NOT NULL DEFAULT 0,
	`EventID` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`UserID`, `EventID`)
);

-- Read and emptied by the notification daemon; rows older than 12 hours are not shown.
CREATE TABLE IF NOT EXISTS `notificationqueue` (
	`ID` BIGINT NOT NULL AUTO_INCREMENT,
	`UserID` INT DEFAULT 0,
	`Message` TEXT DEFAULT '',
	`DetailsLink` VARCHAR(255) DEFAULT '',
	`CreatedTime` DATETIME DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`ID`),
	KEY `UserID` (`UserID`)
);

-- To-dos (app/todo); the notification daemon lists the due ones not done (DateDone NULL).
CREATE TABLE IF NOT EXISTS `todo` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`UserID` INT DEFAULT 0,
	`Date` DATETIME DEFAULT NULL,
	`EndDate` DATETIME DEFAULT NULL,
	`Todo` TEXT DEFAULT '',
	`DateDone` DATETIME DEFAULT NULL,
	`Comment` TEXT DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- Announcements; the notification daemon shows those whose ShowFrom has just passed.
CREATE TABLE IF NOT EXISTS `userannouncements` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`LocationID` INT DEFAULT 0,
	`ShowFrom` DATETIME DEFAULT NULL,
	`ShowTo` DATETIME DEFAULT NULL,
	`Subject` VARCHAR(255) DEFAULT '',
	`Body` TEXT DEFAULT '',
	`LastUpdate` DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (`ID`)
);

-- Scheduled mail and SMS jobs (written by app/mail, run by ScheduleDaemon). Min/Hou/Day/WeD/Mon
-- hold cron-like lists ('*' = any); ScheduleDateTime NULL = recurring.
CREATE TABLE IF NOT EXISTS `mailschedules` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`UserID` INT DEFAULT 0,
	`Description` VARCHAR(255) DEFAULT '',
	`ScheduleDateTime` DATETIME DEFAULT NULL,
	`Min` VARCHAR(255) DEFAULT '*',
	`Hou` VARCHAR(255) DEFAULT '*',
	`Day` VARCHAR(255) DEFAULT '*',
	`WeD` VARCHAR(255) DEFAULT '*',
	`Mon` VARCHAR(255) DEFAULT '*',
	`SendUsing` INT DEFAULT 0,
	`Subject` VARCHAR(255) DEFAULT '',
	`Message` TEXT DEFAULT '',
	`ToField` VARCHAR(255) DEFAULT '',
	`CustomQuery` TEXT DEFAULT '',
	`DateTimeLastExecuted` DATETIME DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `smsschedules` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`UserID` INT DEFAULT 0,
	`Description` VARCHAR(255) DEFAULT '',
	`ScheduleDateTime` DATETIME DEFAULT NULL,
	`Min` VARCHAR(255) DEFAULT '*',
	`Hou` VARCHAR(255) DEFAULT '*',
	`Day` VARCHAR(255) DEFAULT '*',
	`WeD` VARCHAR(255) DEFAULT '*',
	`Mon` VARCHAR(255) DEFAULT '*',
	`To` TEXT DEFAULT '',
	`Message` TEXT DEFAULT '',
	`ToField` VARCHAR(255) DEFAULT '',
	`CustomQuery` TEXT DEFAULT '',
	`DateTimeLastExecuted` DATETIME DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- ---------------------------------------------------------------------------------------------
-- Saved queries and custom modules
-- ---------------------------------------------------------------------------------------------

-- Single-source saved queries (DataQueryServlet); DS 0 = built-in data source at ModulePath.
CREATE TABLE IF NOT EXISTS `customquery` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`UID` INT DEFAULT 0,
	`DS` INT DEFAULT 0,
	`ModulePath` VARCHAR(255) DEFAULT '',
	`Type` INT DEFAULT 0,
	`Description` VARCHAR(255) DEFAULT '',
	`Query` TEXT DEFAULT '',
	PRIMARY KEY (`ID`)
);

-- Multi-source saved queries (DataQueryServlet2); DSIDS lists the data sources.
CREATE TABLE IF NOT EXISTS `customquery_m` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`UID` INT DEFAULT 0,
	`DSIDS` VARCHAR(255) DEFAULT '',
	`Type` INT DEFAULT 0,
	`Description` VARCHAR(255) DEFAULT '',
	`Query` TEXT DEFAULT '',
	PRIMARY KEY (`ID`)
);

-- Built-in data sources a saved query can draw from; MID is the module needed.
CREATE TABLE IF NOT EXISTS `cquery_datasource` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`MID` VARCHAR(255) DEFAULT '',
	`Description` VARCHAR(255) DEFAULT '',
	`ModulePath` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`ID`)
);

-- Custom modules (app/customModule); also data sources for multi-source queries.
CREATE TABLE IF NOT EXISTS `shareddatabase` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Description` VARCHAR(255) DEFAULT '',
	`TableName` VARCHAR(255) DEFAULT '',
	`LocationID` INT DEFAULT 0,
	`UserIDS` TEXT DEFAULT NULL,
	`UseTemplate` INT DEFAULT 0,
	`DateCreated` DATETIME DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- ---------------------------------------------------------------------------------------------
-- Vendor-side tables (referenced as `erprev_posrev`.`...`)
-- ---------------------------------------------------------------------------------------------

-- Client accounts (web mode). No rows are shipped: nothing marks a client enabled or licensed.
CREATE TABLE IF NOT EXISTS `clients2` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`CompanyName` VARCHAR(255) DEFAULT '',
	`ContactName` VARCHAR(255) DEFAULT '',
	`MobileNumber` VARCHAR(255) DEFAULT '',
	`Email` VARCHAR(255) DEFAULT '',
	`Address` TEXT DEFAULT '',
	`Type` INT DEFAULT 0,
	`Enabled` INT DEFAULT 0,
	`IsFree` INT DEFAULT 0,
	`DB_NAME` VARCHAR(255) DEFAULT '',
	`ClientResPath` VARCHAR(255) DEFAULT '',
	`ServerGID` VARCHAR(255) DEFAULT '',
	`Users` INT DEFAULT 0,
	`AppKeyLevel` INT DEFAULT 0,
	`Billingcycle` INT DEFAULT 0,
	`ExpID` INT DEFAULT 0,
	`Key` VARCHAR(255) DEFAULT '',
	`DateReg` DATETIME DEFAULT NULL,
	`DateRegLong` BIGINT DEFAULT 0,
	`LicenseExpires` DATE DEFAULT NULL,
	`LastHitDate` DATETIME DEFAULT NULL,
	`LastHitIP` VARCHAR(255) DEFAULT '',
	`LastHitPurpose` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`ID`)
);

-- Which client a host name serves, per application type.
CREATE TABLE IF NOT EXISTS `accessurl` (
	`URL` VARCHAR(255) NOT NULL,
	`AppID` INT NOT NULL DEFAULT 0,
	`ClientID` INT DEFAULT 0,
	PRIMARY KEY (`URL`, `AppID`)
);

CREATE TABLE IF NOT EXISTS `servers` (
	`ServerID` VARCHAR(255) NOT NULL,
	`ServerGID` VARCHAR(255) DEFAULT '',
	`Status` INT DEFAULT 0,
	PRIMARY KEY (`ServerID`)
);

-- Logged-in users across clients (replace into: keyed by client and user).
CREATE TABLE IF NOT EXISTS `global_session` (
	`CID` INT NOT NULL DEFAULT 0,
	`UID` INT NOT NULL DEFAULT 0,
	`IP` VARCHAR(255) DEFAULT '',
	`Device` VARCHAR(255) DEFAULT '',
	`GeoLocID` INT DEFAULT 0,
	`LastUpdate` DATETIME DEFAULT NULL,
	PRIMARY KEY (`CID`, `UID`)
);

CREATE TABLE IF NOT EXISTS `experts` (
	`sn` INT NOT NULL AUTO_INCREMENT,
	`coyname` VARCHAR(255) DEFAULT '',
	`mobile` VARCHAR(255) DEFAULT '',
	`email` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`sn`)
);

CREATE TABLE IF NOT EXISTS `support_tickets` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`ClientID` INT DEFAULT 0,
	`UserID` INT DEFAULT 0,
	`ExpID` INT DEFAULT 0,
	`Email` VARCHAR(255) DEFAULT '',
	`Mobile` VARCHAR(255) DEFAULT '',
	`Subject` VARCHAR(255) DEFAULT '',
	`Message` TEXT DEFAULT '',
	`Info` TEXT DEFAULT '',
	`DateCreated` DATETIME DEFAULT NULL,
	`TimeCreated` DATETIME DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- TestTransactionServlet (app/servlet/misc) bumps `type` of orders 17, 18 and 20.
CREATE TABLE IF NOT EXISTS `test_table` (
	`oderno` INT NOT NULL,
	`type` INT DEFAULT 0,
	PRIMARY KEY (`oderno`)
);

-- ---------------------------------------------------------------------------------------------
-- IP geolocation cache (referenced as `erprev_geoloc`.`...`); lat/lon are degrees * 10000
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS `ipby24` (
	`ip24` BIGINT NOT NULL,
	`ipdata` VARCHAR(255) DEFAULT '',
	`lat` INT DEFAULT 0,
	`lon` INT DEFAULT 0,
	`ispno` INT DEFAULT 0,
	PRIMARY KEY (`ip24`)
);

CREATE TABLE IF NOT EXISTS `isp` (
	`sn` INT NOT NULL AUTO_INCREMENT,
	`code` VARCHAR(255) DEFAULT '',
	`description` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`sn`)
);

CREATE TABLE IF NOT EXISTS `location` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`lat` INT DEFAULT 0,
	`lon` INT DEFAULT 0,
	`streetno` VARCHAR(255) DEFAULT '',
	`area` VARCHAR(255) DEFAULT '',
	`region` VARCHAR(255) DEFAULT '',
	`country` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`id`)
);

-- Items looked up by the name-exists check; the stock, office and rawmaterial parts add their
-- columns to these same CREATE TABLEs.
CREATE TABLE IF NOT EXISTS `products` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Name` VARCHAR(255) DEFAULT '',
	`Barcode` VARCHAR(255) DEFAULT '',
	`BarcodeVaried` VARCHAR(255) DEFAULT '',
	`Description` TEXT DEFAULT NULL,
	`Measure` VARCHAR(255) DEFAULT '',
	`MeasureC` VARCHAR(255) DEFAULT '',
	`Price` DOUBLE DEFAULT 0,
	`CPrice` DOUBLE DEFAULT 0,
	`PMarkup` DOUBLE DEFAULT 0,
	`ReOderLevel` DOUBLE DEFAULT 0,
	`NXgetNFree` VARCHAR(255) DEFAULT NULL,
	`PriceLevelReduceable` INT DEFAULT 0,
	`Taxable` INT DEFAULT 1,
	`Status` INT DEFAULT 1,
	`LocationID` INT DEFAULT 0,
	`ClassID` INT DEFAULT 0,
	`CategoryID` INT DEFAULT 0,
	`ThumbImage` VARCHAR(255) DEFAULT '',
	`Image1` VARCHAR(255) DEFAULT '',
	`Image2` VARCHAR(255) DEFAULT '',
	`Image3` VARCHAR(255) DEFAULT '',
	`Image4` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`ID`)
);
CREATE TABLE IF NOT EXISTS `services` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Name` VARCHAR(255) DEFAULT '',
	`Barcode` VARCHAR(255) DEFAULT '',
	`Description` TEXT DEFAULT NULL,
	`Price` DOUBLE DEFAULT 0,
	`Taxable` INT DEFAULT 1,
	`Status` INT DEFAULT 1,
	`LocationID` INT DEFAULT 0,
	`CategoryID` INT DEFAULT 1,
	`ThumbImage` VARCHAR(255) DEFAULT '',
	`Image1` VARCHAR(255) DEFAULT '',
	`Image2` VARCHAR(255) DEFAULT '',
	`Image3` VARCHAR(255) DEFAULT '',
	`Image4` VARCHAR(255) DEFAULT '',
	`SDiscount` VARCHAR(255) DEFAULT '',
	`RCustomerPrice` TEXT DEFAULT '',
	`PriceVariations` TEXT DEFAULT '',
	`PriceLevelReduceable` INT DEFAULT 1,
	`LastUpdate` DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (`ID`)
);
CREATE TABLE IF NOT EXISTS `rawmaterials` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Name` VARCHAR(255) DEFAULT '',
	`Barcode` VARCHAR(255) DEFAULT '',
	`Description` TEXT DEFAULT NULL,
	`Measure` VARCHAR(255) DEFAULT '',
	`MeasureC` VARCHAR(255) DEFAULT '',
	`Price` DOUBLE DEFAULT 0,
	`ReOderLevel` DOUBLE DEFAULT 0,
	`Status` INT DEFAULT 1,
	`Taxable` INT DEFAULT 0,
	`LocationID` INT DEFAULT 0,
	`CategoryID` INT DEFAULT 1,
	`ThumbImage` VARCHAR(255) DEFAULT '',
	`Image1` VARCHAR(255) DEFAULT '',
	`Image2` VARCHAR(255) DEFAULT '',
	`Image3` VARCHAR(255) DEFAULT '',
	`Image4` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`ID`)
);

-- ---------------------------------------------------------------------------------------------
-- Seed rows: only what the login/session loader and the home page cannot run without.
-- ---------------------------------------------------------------------------------------------

-- The organisation row loadClientProfile reads (a non-zero ClientID: chat refuses client 0).
INSERT IGNORE INTO `companyinfo` (`ClientID`, `CompanyName`) VALUES (1, 'My Company');

-- The default preferences row (ConfigID 1) every login and page load reads; the column defaults
-- carry the values (labels, UTC, English, yyyy-MM-dd, 30-minute sessions, base currency 0).
INSERT IGNORE INTO `companypref` (`ConfigID`) VALUES (1);

-- The base currency (ID 0, companypref.Currency 0).
INSERT IGNORE INTO `currency` (`ID`, `Name`, `Word`, `WordFraction`, `HtmlEntity`, `Country`, `ToGCRate`)
	VALUES (0, 'USD', 'Dollars', 'Cents', '&#36;', 'United States', 1);

-- The head office and a first department: the login query joins staff to both.
INSERT IGNORE INTO `off_locations` (`ID`, `Name`, `Status`) VALUES (1, 'Head Office', 1);
INSERT IGNORE INTO `depts` (`ID`, `Name`) VALUES (1, 'Administration');

-- A minimal menu for the home page (AppHelper.buildMenuJson lists the modules_sub rows of the
-- modules in the user's Access): the saved queries, under module 507, the data-query privilege
-- DataQueryServlet checks.
INSERT IGNORE INTO `modulemenu` (`ID`, `Label`, `MenuIcon`) VALUES (1, 'My Account', 'fa fa-user');
INSERT IGNORE INTO `modulegroup` (`ID`, `MenuID`, `Description`, `GroupLabel`, `GroupIcon`, `GroupDisplayOrder`)
	VALUES (1, 1, 'My Account', 'My Account', 'fa fa-user', 1);
INSERT IGNORE INTO `modules` (`ID`, `GID`, `Name`, `Position`) VALUES (507, 1, 'Data Queries', 1);
INSERT IGNORE INTO `modules_sub` (`ID`, `MID`, `Label`, `URL`, `Title`, `Icon`, `DisplayOrder`) VALUES
	(1, 507, 'Saved Queries', 'Query_View', 'Saved data queries', 'fa fa-table', 1),
	(2, 507, 'New Query', 'Query_Add', 'Write a data query', 'fa fa-plus', 2);

-- Service 0, the base row the database reset re-creates (OnlineDatabaseResetServlet).
INSERT IGNORE INTO `services` (`ID`, `Name`, `Price`, `Status`) VALUES (0, '', 0, 0);
