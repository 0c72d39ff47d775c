package app.web2;

import java.util.Map;

// Builds SELECT statements for modules, users, staff, expense categories and prepayments,
// with optional WHERE filters taken from a map.
public class SqlQueries {

    public static boolean enabled = true;

    public static String selectModulesWithGroups(String SchemaName) {
        return "  `modules`.*  , `modulegroup`.`Description` AS `GroupDescription` ,  `modulemenu`.`Label` AS `GroupMenuLabel` , `modulemenu`.`ID` AS `GroupMenuID`, `modulegroup`.`GroupLabel`,`modulegroup`.`GroupDisplayOrder` FROM\t`" + SchemaName + "`.`modules`,`" + SchemaName + "`.`modulegroup`,`" + SchemaName + "`.`modulemenu` where `modules`.`GID`=`modulegroup`.`ID` and `modulegroup`.`MenuID` = `modulemenu`.`ID`";
    }

    public static String selectSubModulesWithGroups(String SchemaName) {
        return " `modules_sub`.`ID`  ,`modules_sub`.`ID` AS `SMID` ,`modules_sub`.`MID` , `modules_sub`.`Label` ,`modules_sub`.`URL` , `modules_sub`.`Target` , `modules_sub`.`Title`,`modules_sub`.`Icon`,`modules_sub`.`AllowMultiple`,`modules_sub`.`DisplayOrder`,`modules`.`GID` ,`modules`.`Name` ,`modules`.`Position` ,`modulegroup`.`Description` AS `GroupDescription` ,`modulemenu`.`Label` AS `GroupMenuLabel` ,`modulemenu`.`ID` AS `GroupMenuID`,`modulemenu`.`MenuIcon`,`modulegroup`.`GroupLabel`,`modulegroup`.`GroupIcon`,`modulegroup`.`GroupDisplayOrder` FROM  `" + SchemaName + "`.`modules_sub`,`" + SchemaName + "`.`modules`,`" + SchemaName + "`.`modulegroup`,`" + SchemaName + "`.`modulemenu` WHERE `modules`.`ID` = `modules_sub`.`MID` and `modules`.`GID`=`modulegroup`.`ID` and `modulegroup`.`MenuID` = `modulemenu`.`ID`";
    }

    // USER ARRAY

    public static String selectUsers(Map<String, String> params) {
        return "  `users`.`UID`   ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`,`staff`.`LocationID` FROM `users`,`staff` where `users`.`StaffID`=`staff`.`ID` "
                + ((params != null && params.containsKey("Enabled")) ? (" and `users`.`Enabled`='" + params.get("Enabled") + "'") : "")
                + ((params != null && params.containsKey("UID")) ? (" and `users`.`UID`='" + params.get("UID") + "'") : "")
                + ((params != null && params.containsKey("UserID")) ? (" and `users`.`UID`='" + params.get("UserID") + "'") : "")
                + ((params != null && params.containsKey("UIDs")) ? (" and `users`.`UID` in (" + params.get("UIDs") + ")") : "")
                + ((params != null && params.containsKey("StaffID")) ? (" and `users`.`StaffID` ='" + params.get("StaffID") + "'") : "")
                + ((params != null && params.containsKey("LocationID")) ? (" and `staff`.`LocationID`='" + params.get("LocationID") + "'") : "")
                + ((params != null && params.containsKey("MobileNumber")) ? (" and `staff`.`MobileNumber`  LIKE '%" + (params.get("MobileNumber")) + "%'") : "")
                + ((params != null && params.containsKey("FirstName")) ? (" and `staff`.`FirstName`  LIKE '%" + (params.get("FirstName")) + "%'") : "")
                + ((params != null && params.containsKey("LastName")) ? (" and `staff`.`LastName`  LIKE '%" + (params.get("LastName")) + "%'") : "")
                + ((params != null && params.containsKey("orderby")) ? (" order by `UID` asc") : "");
    }

    public static String selectUsersWithCustom(Map<String, String> params) {
        return "  `users`.`UID` ,`users`.`Access` ,`users_cust`.`DailyReportItems` ,`staff`.`MobileNumber`   ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`,`staff`.`Title` ,`staff`.`FirstName` ,`staff`.`LastName` ,`staff`.`ExMail`  FROM `users`,`users_cust`,`staff` where `users`.`UID`=`users_cust`.`ID` and `users`.`StaffID`=`staff`.`ID` "
                + ((params != null && params.containsKey("Enabled")) ? (" and `users`.`Enabled`='" + params.get("Enabled") + "'") : "")
                + ((params != null && params.containsKey("UID")) ? (" and `users`.`UID`='" + params.get("UID") + "'") : "")
                + ((params != null && params.containsKey("UserID")) ? (" and `users`.`UID`='" + params.get("UserID") + "'") : "")
                + ((params != null && params.containsKey("UIDs")) ? (" and `users`.`UID` in (" + params.get("UIDs") + ")") : "")
                + ((params != null && params.containsKey("StaffID")) ? (" and `users`.`StaffID` ='" + params.get("StaffID") + "'") : "")
                + ((params != null && params.containsKey("LocationID")) ? (" and `staff`.`LocationID`='" + params.get("LocationID") + "'") : "")
                + ((params != null && params.containsKey("LocationIDs")) ? (" and `staff`.`LocationID` in ( " + params.get("LocationIDs") + " )") : "")
                + ((params != null && params.containsKey("MobileNumber")) ? (" and `staff`.`MobileNumber`  LIKE '%" + (params.get("MobileNumber")) + "%'") : "")
                + ((params != null && params.containsKey("FirstName")) ? (" and `staff`.`FirstName`  LIKE '%" + (params.get("FirstName")) + "%'") : "")
                + ((params != null && params.containsKey("LastName")) ? (" and `staff`.`LastName`  LIKE '%" + (params.get("LastName")) + "%'") : "")
                + ((params != null && params.containsKey("orderby")) ? (" order by `UID` asc") : "");
    }

    public static String selectUsersWithPasswords(Map<String, String> params) {

        return "  `users`.*,`staff`.*,`off_locations`.`Name` as `OfficeLocation`, `depts`.`Name` as `Depts` ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`,(CURRENT_TIME>=`AccessStartTime` and CURRENT_TIME <=`AccessEndTime`) as `AccessTimeValid`,concat(',',`AccessDays`,',') like concat('%,',WEEKDAY(UTC_DATE()),',%') as `AccessDayValid`,`users_pw`.`last_ip`,`users_pw`.`last_deviceid`,`users_pw`.`last_login` FROM `users`,`staff`, `off_locations` ,`depts`,`users_pw` where `users`.`StaffID`=`staff`.`ID` and `staff`.`LocationID` = `off_locations`.`ID` and `staff`.`DeptID`=`depts`.`ID` and  `users`.`UID`=`users_pw`.`UID`"
                + ((params != null && params.containsKey("AccessGroupID")) ? (" and `users`.`AccessGroupID`='" + params.get("AccessGroupID") + "'") : "")
                + ((params != null && params.containsKey("Enabled")) ? (" and `users`.`Enabled`='" + params.get("Enabled") + "'") : "")
                + ((params != null && params.containsKey("UID")) ? (" and `users`.`UID`='" + params.get("UID") + "'") : "")
                + ((params != null && params.containsKey("UIDs")) ? (" and `users`.`UID` in (" + params.get("UIDs") + ")") : "")
                + ((params != null && params.containsKey("StaffID")) ? (" and `users`.`StaffID` ='" + params.get("StaffID") + "'") : "")
                + ((params != null && params.containsKey("DeptID")) ? (" and `staff`.`DeptID`='" + params.get("DeptID") + "'") : "")
                + ((params != null && params.containsKey("LocationID")) ? (" and `staff`.`LocationID`='" + params.get("LocationID") + "'") : "")
                + ((params != null && params.containsKey("LocationID")) ? (" and `off_locations`.`ID` ='" + params.get("LocationID") + "'") : "")
                + ((params != null && params.containsKey("LocationIDs")) ? (" and `off_locations`.`ID` in ( " + params.get("LocationIDs") + " )") : "")
                + ((params != null && params.containsKey("MobileNumber")) ? (" and `staff`.`MobileNumber`  LIKE '%" + (params.get("MobileNumber")) + "%'") : "")
                + ((params != null && params.containsKey("FirstName")) ? (" and `staff`.`FirstName`  LIKE '%" + (params.get("FirstName")) + "%'") : "")
                + ((params != null && params.containsKey("LastName")) ? (" and `staff`.`LastName`  LIKE '%" + (params.get("LastName")) + "%'") : "")
                + ((params != null && params.containsKey("ExMail")) ? (" and `staff`.`ExMail`  LIKE '%" + (params.get("ExMail")) + "%'") : "")
                + ((params != null && params.containsKey("orderby")) ? (" order by `UID` asc") : "");

    }

    //STAFF ARRAY
    public static String selectStaffWithCustom(Map<String, String> params) {
        return "  `staff`.*, `staff_cust`.*  ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`,(`DateOfBirth` is NOT NULL and DAYOFMONTH(`DateOfBirth`)=DAYOFMONTH(UTC_TIMESTAMP())  and MONTH(`DateOfBirth`)=MONTH(UTC_TIMESTAMP())) as `TodayIsBirthDay`,`off_locations`.`Name` as `OfficeLocation`, `depts`.`Name` as `Depts`,  `level`.`Description` as `LevelDescription` FROM `staff`,`staff_cust`, `off_locations` ,`depts`,`level` where `staff`.`ID` = `staff_cust`.`__ID` and  `staff`.`LocationID` = `off_locations`.`ID` and `staff`.`DeptID`=`depts`.`ID`  and `staff`.`Level`=`level`.`ID`"
                + ((params != null && params.containsKey("ID")) ? (" and `staff`.`ID`='" + params.get("ID") + "'") : "")
                + ((params != null && params.containsKey("IDs")) ? (" and `staff`.`ID` in (" + params.get("IDs") + ")") : "")
                + ((params != null && params.containsKey("Status")) ? (" and `staff`.`Status`='" + params.get("Status") + "'") : "")
                + ((params != null && params.containsKey("DeptID")) ? (" and `staff`.`DeptID`='" + params.get("DeptID") + "'") : "")
                + ((params != null && params.containsKey("Level")) ? (" and `staff`.`Level`='" + params.get("Level") + "'") : "")
                + ((params != null && params.containsKey("LocationID")) ? (" and `staff`.`LocationID`='" + params.get("LocationID") + "'") : "")
                + ((params != null && params.containsKey("LocationID")) ? (" and `off_locations`.`ID` ='" + params.get("LocationID") + "'") : "")
                + ((params != null && params.containsKey("LocationIDs")) ? (" and `off_locations`.`ID` in ( " + params.get("LocationIDs") + " )") : "")
                + ((params != null && params.containsKey("MobileNumber")) ? (" and `staff`.`MobileNumber`  LIKE '%" + (params.get("MobileNumber")) + "%'") : "")
                + ((params != null && params.containsKey("FirstName")) ? (" and `staff`.`FirstName`  LIKE '%" + (params.get("FirstName")) + "%'") : "")
                + ((params != null && params.containsKey("LastName")) ? (" and `staff`.`LastName`  LIKE '%" + (params.get("LastName")) + "%'") : "")
                + ((params != null && params.containsKey("ExMail")) ? (" and `staff`.`ExMail`  LIKE '%" + (params.get("ExMail")) + "%'") : "")
                + ((params != null && params.containsKey("orderby")) ? (" order by `staff`.`ID` asc") : "");

    }

    public static String selectStaffBankDetails(Map<String, String> params) {
        return " `staff`.`ID`  ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`,`staff`.`PFA`,`staff`.`PSA`,`staff`.`BankName`,`staff`.`BankAccount`,`staff`.`SortCode`,`staff`.`LocationID` FROM `staff`  where 1 "
                + ((params != null && params.containsKey("ID")) ? (" and `staff`.`ID`='" + params.get("ID") + "'") : "")
                + ((params != null && params.containsKey("IDs")) ? (" and `staff`.`ID` in (" + params.get("IDs") + ")") : "")
                + ((params != null && params.containsKey("Status")) ? (" and `staff`.`Status`='" + params.get("Status") + "'") : "")
                + ((params != null && params.containsKey("DeptID")) ? (" and `staff`.`DeptID`='" + params.get("DeptID") + "'") : "")
                + ((params != null && params.containsKey("Level")) ? (" and `staff`.`Level`='" + params.get("Level") + "'") : "")
                + ((params != null && params.containsKey("LocationID")) ? (" and `staff`.`LocationID`='" + params.get("LocationID") + "'") : "")
                + ((params != null && params.containsKey("LocationIDs")) ? (" and `staff`.`LocationID` in ( " + params.get("LocationIDs") + " )") : "")
                + ((params != null && params.containsKey("MobileNumber")) ? (" and `staff`.`MobileNumber`  LIKE '%" + (params.get("MobileNumber")) + "%'") : "")
                + ((params != null && params.containsKey("FirstName")) ? (" and `staff`.`FirstName`  LIKE '%" + (params.get("FirstName")) + "%'") : "")
                + ((params != null && params.containsKey("LastName")) ? (" and `staff`.`LastName`  LIKE '%" + (params.get("LastName")) + "%'") : "")
                + ((params != null && params.containsKey("ExMail")) ? (" and `staff`.`ExMail`  LIKE '%" + (params.get("ExMail")) + "%'") : "")
                + ((params != null && params.containsKey("orderby")) ? (" order by `ID` asc") : "");

    }

    public static String selectBirthdaysInMonth(Map<String, String> params) {
        return " `staff`.`ID`   ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`,`depts`.`Name` as `Depts`,DATE_FORMAT(`DateOfBirth`,'%D %b') as `DayOfBirth`,DAYOFMONTH(`DateOfBirth`) as `Day` FROM `staff`, `depts` where  `staff`.`DeptID`=`depts`.`ID`  and `DateOfBirth` is NOT NULL and `DateOfBirth` like  '%-" + params.get("Month") + "-%'" + " and `DateOfBirth` not like  '%-" + params.get("MonthDay") + "%'" + ((params != null && params.containsKey("ID")) ? (" and `staff`.`ID`='" + params.get("ID") + "'") : "")
                + ((params != null && params.containsKey("IDs")) ? (" and `staff`.`ID` in (" + params.get("IDs") + ")") : "")
                + ((params != null && params.containsKey("Status")) ? (" and `staff`.`Status`='" + params.get("Status") + "'") : "")
                + ((params != null && params.containsKey("DeptID")) ? (" and `staff`.`DeptID`='" + params.get("DeptID") + "'") : "")
                + ((params != null && params.containsKey("Level")) ? (" and `staff`.`Level`='" + params.get("Level") + "'") : "")
                + ((params != null && params.containsKey("LocationID")) ? (" and `staff`.`LocationID`='" + params.get("LocationID") + "'") : "")
                + ((params != null && params.containsKey("LocationIDs")) ? (" and `staff`.`LocationID` in ( " + params.get("LocationIDs") + " )") : "")
                + ((params != null && params.containsKey("MobileNumber")) ? (" and `staff`.`MobileNumber`  LIKE '%" + (params.get("MobileNumber")) + "%'") : "")
                + ((params != null && params.containsKey("FirstName")) ? (" and `staff`.`FirstName`  LIKE '%" + (params.get("FirstName")) + "%'") : "")
                + ((params != null && params.containsKey("LastName")) ? (" and `staff`.`LastName`  LIKE '%" + (params.get("LastName")) + "%'") : "")
                + ((params != null && params.containsKey("ExMail")) ? (" and `staff`.`ExMail`  LIKE '%" + (params.get("ExMail")) + "%'") : "") + "order by `Day` asc";

    }

    public static String selectBirthdaysOnDay(Map<String, String> params) {
        return " `staff`.`ID`  ,`staff`.`Title` ,`staff`.`FirstName` ,`staff`.`MiddleName` ,`staff`.`LastName` ,`staff`.`Designation` ,`staff`.`MobileNumber` ,`staff`.`ExMail` as `Email`  ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`,`depts`.`Name` as `Depts`,DATE_FORMAT(`DateOfBirth`,'%D %b') as `DayOfBirth`,DAYOFMONTH(`DateOfBirth`) as `Day` FROM `staff`, `depts` where  `staff`.`DeptID`=`depts`.`ID`  and `DateOfBirth` is NOT NULL  and `DateOfBirth` like  '%-" + params.get("MonthDay") + "'" + ((params != null && params.containsKey("ID")) ? (" and `staff`.`ID`='" + params.get("ID") + "'") : "")
                + ((params != null && params.containsKey("IDs")) ? (" and `staff`.`ID` in (" + params.get("IDs") + ")") : "")
                + ((params != null && params.containsKey("Status")) ? (" and `staff`.`Status`='" + params.get("Status") + "'") : "")
                + ((params != null && params.containsKey("DeptID")) ? (" and `staff`.`DeptID`='" + params.get("DeptID") + "'") : "")
                + ((params != null && params.containsKey("Level")) ? (" and `staff`.`Level`='" + params.get("Level") + "'") : "")
                + ((params != null && params.containsKey("LocationID")) ? (" and `staff`.`LocationID`='" + params.get("LocationID") + "'") : "")
                + ((params != null && params.containsKey("LocationIDs")) ? (" and `staff`.`LocationID` in ( " + params.get("LocationIDs") + " )") : "")
                + ((params != null && params.containsKey("MobileNumber")) ? (" and `staff`.`MobileNumber`  LIKE '%" + (params.get("MobileNumber")) + "%'") : "")
                + ((params != null && params.containsKey("FirstName")) ? (" and `staff`.`FirstName`  LIKE '%" + (params.get("FirstName")) + "%'") : "")
                + ((params != null && params.containsKey("LastName")) ? (" and `staff`.`LastName`  LIKE '%" + (params.get("LastName")) + "%'") : "")
                + ((params != null && params.containsKey("ExMail")) ? (" and `staff`.`ExMail`  LIKE '%" + (params.get("ExMail")) + "%'") : "") + "order by `Day` asc";

    }

    public static String selectAllStaffCustom(Map<String, String> params) {
        return " `staff`.*, `staff_cust`.* FROM `staff`,`staff_cust` where `staff`.`ID` = `staff_cust`.`__ID` ";

    }

    public static String selectExpenseSubCategories() {

        return " `expense_subcategory`.*,`expense_category`.`Name` as `Category` FROM `expense_subcategory`, `expense_category` where `expense_category`.`ID`=`expense_subcategory`.`CategoryID`";

    }

    public static String expenseSubCategoryColumns() {
        return " ,`expense_subcategory`.`Name` as `SubCategory`,`expense_category`.`Name` as `Category`";
    }

    public static String expenseTables() {
        return "  `expense_subcategory`,`expense_category`";
    }

    public static String expenseJoinClause() {
        return "  and `expense_category`.`ID`=`expense_subcategory`.`CategoryID`";
    }

    public static String selectPrepayments(String EditableID, Map<String, String> params) {
        return buildPrepaymentQuery(true, EditableID, params);
    }

    public static String buildPrepaymentQuery(boolean includeEditableCalculation, String EditableID, Map<String, String> params) {
        return " "
                + ((includeEditableCalculation) ? (" `prepayments`.*, DATE_ADD(`prepayments`.`DateTimeRegistered`,INTERVAL " + EditableID + " DAY)>=UTC_TIMESTAMP() as `Editable`") : "")
                + ((includeEditableCalculation) ? (" ,`off_locations`.`Name` as `OfficeLocation`") : "")
                + " FROM `prepayments` "
                + " ,`off_locations`"
                + " WHERE "
                + " `prepayments`.`LocationID`=`off_locations`.`ID`"
                + ((params != null && params.containsKey("ID")) ? (" and `prepayments`.`ID`='" + params.get("ID") + "'") : "")
                + ((params != null && params.containsKey("IDs")) ? (" and `prepayments`.`ID` in (" + params.get("IDs") + ")") : "")
                + ((params != null && params.containsKey("UserID")) ? (" and `prepayments`.`UserID`='" + params.get("UserID") + "'") : "")
                + ((params != null && params.containsKey("LocationID")) ? (" and `prepayments`.`LocationID`='" + params.get("LocationID") + "'") : "")
                + ((params != null && params.containsKey("LocationID")) ? (" and `off_locations`.`ID` ='" + params.get("LocationID") + "'") : "")
                + ((params != null && params.containsKey("LocationIDs")) ? (" and `off_locations`.`ID` in ( " + params.get("LocationIDs") + " )") : "")
                + ((params != null && params.containsKey("Currency")) ? (" and `prepayments`.`Currency`='" + params.get("Currency") + "'") : "")
                + ((params != null && params.containsKey("FundFrom")) ? (" and `prepayments`.`FundFrom`='" + params.get("FundFrom") + "'") : "")
                + ((params != null && params.containsKey("Beneficiary")) ? (" and `prepayments`.`Beneficiary`  LIKE '%" + (params.get("Beneficiary")) + "%'") : "")
                + ((params != null && params.containsKey("LastUpdate")) ? (" and `prepayments`.`DateTimeRegistered`>=DATE(FROM_UNIXTIME(" + (params.get("LastUpdate")) + "))" + " and `prepayments`.`DateTimeRegistered_`>=TIME(FROM_UNIXTIME(" + (params.get("LastUpdate")) + "))") : "")
                + ((params != null && params.containsKey("startDate")) ? (" and `prepayments`.`" + (params.get("DateObject")) + "` BETWEEN '" + (params.get("startDate")) + "' AND '" + (params.get("stopDate")) + "'") : "")
                + ((params != null && params.containsKey("Purpose")) ? (" and `prepayments`.`Purpose`  LIKE '%" + (params.get("Purpose")) + "%'") : "")
                + ((params != null && params.containsKey("Editable")) ? (" and DATE_ADD(`prepayments`.`DateTimeRegistered`,INTERVAL " + EditableID + " DAY)>=UTC_TIMESTAMP()") : "")
                + ((params != null && params.containsKey("orderby")) ? " order by `prepayments`.`ID` asc" : "");

    }

    public static String selectEditablePrepayments(final String EditableID, final Map<String, String> params) {
        return buildExpenseQuery(true, EditableID, params);
    }

}
