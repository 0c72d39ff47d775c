-- Admin schema: privilege sets, custom modules (shared databases), shipping location costs, the
-- staff custom-values table and the custom-field definition tables (one per entity: the admin
-- custom-field pages add a column to `<entity>_cust` and describe it in `<entity>_cust_fields`).
-- users, staff, depts, level, off_locations, companyinfo, companypref, currency, shareddatabase
-- stand in 01_core.sql.

-- Pre-defined privilege sets: Modules is "0:<module ids>:" like users.Access.
CREATE TABLE IF NOT EXISTS `prepriv` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`UserID` INT DEFAULT 0,
	`Description` VARCHAR(255) DEFAULT '',
	`Modules` TEXT DEFAULT NULL,
	`DateTimeCreated` DATETIME DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- Fields of a custom module's table (TableID = shareddatabase.ID).
CREATE TABLE IF NOT EXISTS `shareddatabase_fields` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`TableID` INT DEFAULT 0,
	`FieldName` VARCHAR(255) DEFAULT '',
	`FieldLabel` VARCHAR(255) DEFAULT '',
	`DataType` INT DEFAULT 1,
	`FieldHint` VARCHAR(255) DEFAULT '',
	`FieldGroup` VARCHAR(255) DEFAULT '',
	`ListValues` TEXT DEFAULT NULL,
	`Required` INT DEFAULT 0,
	`Editable` INT DEFAULT 1,
	`Searchable` INT DEFAULT 1,
	`ShowinView` INT DEFAULT 1,
	`DisplayOrder` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

-- Users' rights on a custom module: A(dd), E(dit), D(elete), V(iew).
CREATE TABLE IF NOT EXISTS `shareddatabase_users` (
	`TableID` INT NOT NULL,
	`UID` INT NOT NULL,
	`A` INT DEFAULT 0,
	`E` INT DEFAULT 0,
	`D` INT DEFAULT 0,
	`V` INT DEFAULT 0,
	PRIMARY KEY (`TableID`, `UID`)
);

CREATE TABLE IF NOT EXISTS `shipping_locations_cost` (
	`SN` INT NOT NULL AUTO_INCREMENT,
	`LocationID` INT DEFAULT 0,
	`Name` VARCHAR(255) DEFAULT '',
	`Cost` DOUBLE DEFAULT 0,
	`Status` INT DEFAULT 1,
	PRIMARY KEY (`SN`)
);

-- Custom field values of staff (__ID = staff.ID); the custom-field page adds its columns.
CREATE TABLE IF NOT EXISTS `staff_cust` (
	`__ID` INT NOT NULL,
	PRIMARY KEY (`__ID`)
);

CREATE TABLE IF NOT EXISTS `customers_cust_fields` (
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

CREATE TABLE IF NOT EXISTS `suppliers_cust_fields` (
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

CREATE TABLE IF NOT EXISTS `staff_cust_fields` (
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

CREATE TABLE IF NOT EXISTS `products_cust_fields` (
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

CREATE TABLE IF NOT EXISTS `services_cust_fields` (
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

CREATE TABLE IF NOT EXISTS `invoice_cust_fields` (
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

CREATE TABLE IF NOT EXISTS `invoicep_cust_fields` (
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

CREATE TABLE IF NOT EXISTS `porder_b_cust_fields` (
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

CREATE TABLE IF NOT EXISTS `users_cust_fields` (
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

-- The installation's registration key (one row), stamped into a database download; the database
-- admin pages check the account key against it in local mode.
CREATE TABLE IF NOT EXISTS `key` (
	`Key` VARCHAR(255) DEFAULT '',
	`DateTime` VARCHAR(255) DEFAULT NULL,
	`DateTimeLong` VARCHAR(255) DEFAULT NULL,
	`Version` VARCHAR(255) DEFAULT '',
	`Build` VARCHAR(255) DEFAULT ''
);
