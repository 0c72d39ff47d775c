-- Office schema: memos (inbox and sent), mail templates, achievements and notices, service
-- requirements, per-location service prices and the services' custom-field rows, service
-- bookings and the hotel (room types, rooms, bookings, usage log). todo, mailschedules,
-- smsschedules, userannouncements and services stand in 01_core.sql. Columns come from the SQL
-- of the whole tree for each table. Where a pair DateTime/DateTime_ is written, the first holds
-- the date and the second the time. Idempotent.

-- A memo as received: one row per receiver; Path names the body's file under ClientRes.
CREATE TABLE IF NOT EXISTS `message` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`SenderID` INT DEFAULT 0,
	`Name` VARCHAR(255) DEFAULT '',
	`ReceiverID` INT DEFAULT 0,
	`Subject` VARCHAR(255) DEFAULT '',
	`Path` VARCHAR(255) DEFAULT '',
	`Status` INT DEFAULT 0,
	PRIMARY KEY (`ID`),
	KEY `ReceiverID` (`ReceiverID`)
);

-- A memo as sent: ReceiverIDS is the comma-separated list of user IDs.
CREATE TABLE IF NOT EXISTS `messagesent` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`SenderID` INT DEFAULT 0,
	`ReceiverIDS` TEXT DEFAULT NULL,
	`Subject` VARCHAR(255) DEFAULT '',
	`Path` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`ID`)
);

-- A mail template; Path names the body's file under ClientRes.
CREATE TABLE IF NOT EXISTS `mailtemplate` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`DateTime` DATETIME DEFAULT NULL,
	`SenderID` INT DEFAULT 0,
	`Name` VARCHAR(255) DEFAULT '',
	`Path` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`ID`)
);

CREATE TABLE IF NOT EXISTS `achievements` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`UserID` INT DEFAULT 0,
	`LocationID` INT DEFAULT 0,
	`Date` DATE DEFAULT NULL,
	`DateTime` DATETIME DEFAULT NULL,
	`Achievements` TEXT DEFAULT NULL,
	`Challenges` TEXT DEFAULT NULL,
	`ProposedSolutions` TEXT DEFAULT NULL,
	`Comments` TEXT DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- The raw materials (RIDs/RQtys) and products (PIDs/PQtys) a service uses, per BaseQty of it;
-- one row per service (the pages upsert on ServiceID).
CREATE TABLE IF NOT EXISTS `servicerequirements` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`ServiceID` INT DEFAULT 0,
	`BaseQty` DOUBLE DEFAULT 1,
	`RIDs` TEXT DEFAULT NULL,
	`RQtys` TEXT DEFAULT NULL,
	`UserID` INT DEFAULT 0,
	`DateTime` DATETIME DEFAULT NULL,
	PRIMARY KEY (`ID`),
	UNIQUE KEY `ServiceID` (`ServiceID`)
);
CREATE TABLE IF NOT EXISTS `servicerequirementsprod` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`ServiceID` INT DEFAULT 0,
	`BaseQty` DOUBLE DEFAULT 1,
	`PIDs` TEXT DEFAULT NULL,
	`PQtys` TEXT DEFAULT NULL,
	`UserID` INT DEFAULT 0,
	`DateTime` DATETIME DEFAULT NULL,
	PRIMARY KEY (`ID`),
	UNIQUE KEY `ServiceID` (`ServiceID`)
);

-- A service's price at one office location.
CREATE TABLE IF NOT EXISTS `services_price_loc` (
	`ServiceID` INT NOT NULL,
	`LocationID` INT NOT NULL,
	`Price` DOUBLE DEFAULT 0,
	PRIMARY KEY (`ServiceID`, `LocationID`)
);

-- The services' custom-field values, one row per service (__ID); the custom-field pages add
-- their columns.
CREATE TABLE IF NOT EXISTS `services_cust` (
	`__ID` INT NOT NULL,
	PRIMARY KEY (`__ID`)
);
INSERT IGNORE INTO `services_cust` (`__ID`) VALUES (0);

-- IDs come from seq_next_val('servicebooking').
CREATE TABLE IF NOT EXISTS `servicebooking` (
	`ID` INT NOT NULL,
	`CustomerID` INT DEFAULT 0,
	`ServiceID` INT DEFAULT 0,
	`StaffID` INT DEFAULT 0,
	`DateAppointment` DATE DEFAULT NULL,
	`DateAppointment_` TIME DEFAULT NULL,
	`DurationMinutes` INT DEFAULT 0,
	`Status` VARCHAR(20) DEFAULT '',
	`Address` VARCHAR(255) DEFAULT '',
	`ANotes` TEXT DEFAULT NULL,
	`InvoiceID` INT DEFAULT 0,
	`LocationID` INT DEFAULT 0,
	`DateRegistered` DATE DEFAULT NULL,
	`DateRegistered_` TIME DEFAULT NULL,
	`MinB4StaffNotify` INT DEFAULT 0,
	`StaffNotifySMS` VARCHAR(255) DEFAULT '',
	`StaffNotifyEmail` TEXT DEFAULT NULL,
	`MinB4CustomerNotify` INT DEFAULT 0,
	`CustomerNotifySMS` VARCHAR(255) DEFAULT '',
	`CustomerNotifyEmail` TEXT DEFAULT NULL,
	PRIMARY KEY (`ID`)
);

-- Hotel: a room type is sold as a service (ServiceID); rooms belong to a type (TypeNo).
CREATE TABLE IF NOT EXISTS `ht_room_type` (
	`TypeSN` INT NOT NULL AUTO_INCREMENT,
	`Name` VARCHAR(255) DEFAULT '',
	`ServiceID` INT DEFAULT 0,
	`Description` TEXT DEFAULT NULL,
	`LocationID` INT DEFAULT 0,
	`ThumbImage` VARCHAR(255) DEFAULT '',
	PRIMARY KEY (`TypeSN`)
);

-- UsageStatus: 1 free, 2 checked in, 3 checked out (to be cleaned).
CREATE TABLE IF NOT EXISTS `ht_rooms` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`TypeNo` INT DEFAULT 0,
	`RoomCode` VARCHAR(20) NOT NULL,
	`Condition` VARCHAR(255) DEFAULT '',
	`Status` INT DEFAULT 1,
	`UsageStatus` INT DEFAULT 1,
	`CurrentCustomerID` INT DEFAULT 0,
	`CurrentCheckinDate` DATE DEFAULT NULL,
	`Nights` INT DEFAULT 0,
	PRIMARY KEY (`ID`),
	UNIQUE KEY `RoomCode` (`RoomCode`)
);

CREATE TABLE IF NOT EXISTS `ht_boooking` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`CustomerID` INT DEFAULT 0,
	`BookingStatus` INT DEFAULT 0,
	`ArrivalDate` DATE DEFAULT NULL,
	`ArrivalTime` TIME DEFAULT NULL,
	`DepartureDate` DATE DEFAULT NULL,
	`DepartureTime` TIME DEFAULT NULL,
	`RoomCode` VARCHAR(20) DEFAULT '',
	`Notes` TEXT DEFAULT NULL,
	`DateTime` DATE DEFAULT NULL,
	`DateTime_` TIME DEFAULT NULL,
	`UserID` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);

-- Action: 0 check-in, 1 check-out.
CREATE TABLE IF NOT EXISTS `ht_room_usagelog` (
	`ID` INT NOT NULL AUTO_INCREMENT,
	`Action` INT DEFAULT 0,
	`Date_` DATE DEFAULT NULL,
	`Time_` TIME DEFAULT NULL,
	`Nights` INT DEFAULT 0,
	`RoomCode` VARCHAR(20) DEFAULT '',
	`CustomerID` INT DEFAULT 0,
	`InvoiceID` INT DEFAULT 0,
	`UserID` INT DEFAULT 0,
	PRIMARY KEY (`ID`)
);
