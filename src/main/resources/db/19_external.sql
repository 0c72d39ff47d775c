-- External schema: the storefront (its configuration per office location, pages, payment gateways
-- and the payments made through them) and the access API (keys and the log of calls). Columns
-- come from the SQL of the whole tree for each table. Idempotent.

-- One storefront per office location (s_configid = off_locations.ID).
CREATE TABLE IF NOT EXISTS `storefront_config` (
	`s_configid` INT NOT NULL,
	`s_UserID` INT DEFAULT 0,
	`s_Template` INT DEFAULT 0,
	`s_ItemDisplayType` INT DEFAULT 0,
	`s_ShowItemWithUnits` INT DEFAULT 0,
	`s_ShowItemQty` INT DEFAULT 0,
	`s_ShowItemPrice` INT DEFAULT 0,
	`s_AllowItemOrderPlacement` INT DEFAULT 0,
	`s_AllowCustomerRegLogin` INT DEFAULT 0,
	`s_ForceCustomerReg` INT DEFAULT 0,
	`s_ItemsPerPage` INT DEFAULT 50,
	`s_WareHouseIDs` VARCHAR(255) DEFAULT '',
	`s_Logo` VARCHAR(255) DEFAULT '',
	`s_HomeBanner` VARCHAR(255) DEFAULT '',
	`s_StoreName` VARCHAR(255) DEFAULT '',
	`s_StoreSlogan` VARCHAR(255) DEFAULT '',
	`s_Address` TEXT DEFAULT NULL,
	`s_ContactPhoneNumber` VARCHAR(255) DEFAULT '',
	`s_ContactEmail` VARCHAR(255) DEFAULT '',
	`s_facebook` VARCHAR(255) DEFAULT '',
	`s_instagram` VARCHAR(255) DEFAULT '',
	`s_twitter` VARCHAR(255) DEFAULT '',
	`s_whatsapp` VARCHAR(255) DEFAULT '',
	`s_youtube` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`s_configid`)
);

-- A page's content is the HTML file at contentpath under the client resource folder.
CREATE TABLE IF NOT EXISTS `storefront_pages` (
	`sn` INT NOT NULL AUTO_INCREMENT,
	`urlname` VARCHAR(255) DEFAULT '',
	`name` VARCHAR(255) DEFAULT '',
	`title` VARCHAR(255) DEFAULT '',
	`type` INT DEFAULT 0,
	`displayat` INT DEFAULT 0,
	`contentpath` VARCHAR(255) DEFAULT '',
	`lastmodified` TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	PRIMARY KEY (`sn`)
);

-- The gateways are fixed (the pages only edit them): 1 pay on delivery, 2 bank transfer, 3 and 4
-- the card gateways. Every one starts disabled and without keys.
CREATE TABLE IF NOT EXISTS `payment_gateways` (
	`Gw_No` INT NOT NULL,
	`Status` INT DEFAULT 0,
	`Name` VARCHAR(255) DEFAULT '',
	`SKey` VARCHAR(255) DEFAULT '',
	`PKey` VARCHAR(255) DEFAULT '',
	`Desc` VARCHAR(255) DEFAULT '',
	`Instruction` TEXT DEFAULT NULL,
	PRIMARY KEY (`Gw_No`)
);
INSERT IGNORE INTO `payment_gateways` (`Gw_No`, `Status`, `Name`) VALUES
	(1, 0, 'PayOnDelivery'), (2, 0, 'Bank Transfer'), (3, 0, 'PAYSTACK'), (4, 0, 'RAVE-FLUTTERWAVE');

-- An order's payment: Status 0 pending, 1 paid; gw_no is the gateway, gw_txid its reference.
CREATE TABLE IF NOT EXISTS `online_payments` (
	`SN` INT NOT NULL AUTO_INCREMENT,
	`LocationID` INT DEFAULT 0,
	`CustomerID` INT DEFAULT 0,
	`QuotationID` INT DEFAULT 0,
	`InvoiceID` INT DEFAULT 0,
	`Desc` VARCHAR(255) DEFAULT '',
	`datetime` DATE DEFAULT NULL,
	`datetime_` TIME DEFAULT NULL,
	`ip` VARCHAR(255) DEFAULT '',
	`Amount` DOUBLE DEFAULT 0,
	`Currency` VARCHAR(255) DEFAULT '',
	`Status` INT DEFAULT 0,
	`gw_no` INT DEFAULT 0,
	`gw_txid` VARCHAR(255) DEFAULT '',
	`gw_status` VARCHAR(255) DEFAULT '',
	`gw_message` TEXT DEFAULT NULL,
	PRIMARY KEY (`SN`)
);

-- Access-API keys: api_secret holds sha1 of the secret; uid is the user the calls act as.
CREATE TABLE IF NOT EXISTS `api_access` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`uid` INT DEFAULT 0,
	`status` INT DEFAULT 0,
	`desc` VARCHAR(255) DEFAULT '',
	`api_key` VARCHAR(255) DEFAULT '',
	`api_secret` VARCHAR(255) DEFAULT '',
	`month_hitcount` INT DEFAULT 0,
	`lasthit` DATETIME DEFAULT NULL,
	PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `api_hits` (
	`sn` INT NOT NULL AUTO_INCREMENT,
	`apiaccess_id` INT DEFAULT 0,
	`hittime` DATETIME DEFAULT NULL,
	`service` VARCHAR(255) DEFAULT '',
	`rpmode` VARCHAR(255) DEFAULT '',
	`agent` VARCHAR(255) DEFAULT '',
	`IP` VARCHAR(255) DEFAULT '',
	`payload` TEXT DEFAULT NULL,
	`response` TEXT DEFAULT NULL,
	PRIMARY KEY (`sn`)
);
