/*
 * Turns filter maps into MySQL SELECT text for users, staff, expenses, receipts, invoices and
 * their item lines, stock, raw materials, banking, payroll and activity logs. Each builder returns
 * what follows the SELECT keyword: a column list, a comma-separated FROM, WHERE equalities that
 * act as inner joins, then one " and ..." condition for each recognised key present in the map,
 * and an ORDER BY when "orderby" is present. A null map yields only the fixed joins. Shared
 * helpers supply expense, warehouse and customer-name fragments, so every table those fragments
 * name must also be in the caller's FROM. SessionSettings supplies the customer table and
 * id-column names.
 */
package app.web2;

import java.util.Map;
import app.session.SessionSettings;


// Builds SELECT statements for modules, users, staff, expense categories and prepayments,
// with optional WHERE filters taken from a map.
public class SqlQueries {

    public static boolean enabled = true;

    /**
     * Returns the column list and FROM for modules joined to their group and that group's menu.
     * SchemaName is placed in backticks in front of each table in the FROM, so schema s gives
     * `s`.`modules`, `s`.`modulegroup` and `s`.`modulemenu`; the select list and WHERE use the
     * bare table names, which MySQL resolves to those qualified tables. The text begins with
     * spaces and no SELECT, so the caller puts SELECT in front.
     */
    public static String selectModulesWithGroups(String SchemaName) {
        // The comma-separated FROM with equality tests acts as an inner join: a module whose GID
        // has no modulegroup row, or whose group has no modulemenu row, is left out. The group
        // description and menu label are renamed GroupDescription and GroupMenuLabel so they do
        // not clash with columns of modules.*, and no ORDER BY is added even though
        // GroupDisplayOrder is returned.
        return "  `modules`.*  , `modulegroup`.`Description` AS `GroupDescription` ,  `modulemenu`.`Label` AS `GroupMenuLabel` , `modulemenu`.`ID` AS `GroupMenuID`, `modulegroup`.`GroupLabel`,`modulegroup`.`GroupDisplayOrder` FROM\t`" + SchemaName + "`.`modules`,`" + SchemaName + "`.`modulegroup`,`" + SchemaName + "`.`modulemenu` where `modules`.`GID`=`modulegroup`.`ID` and `modulegroup`.`MenuID` = `modulemenu`.`ID`";
    }

    /**
     * Same schema-qualified pattern one level deeper: each modules_sub row is tied through MID to
     * its module, then through GID to modulegroup and MenuID to modulemenu, giving a row that
     * carries everything needed to place a sub-module under its menu and group.
     */
    public static String selectSubModulesWithGroups(String SchemaName) {
        // The sub-module ID is returned twice, as ID and as SMID, so a caller can keep one copy
        // after another ID column has been merged in. The parent module contributes GID, Name and
        // Position; menu and group supply MenuIcon, GroupIcon, GroupLabel and GroupDisplayOrder.
        // DisplayOrder is returned but no ORDER BY is written, so ordering is left to the caller.
        return " `modules_sub`.`ID`  ,`modules_sub`.`ID` AS `SMID` ,`modules_sub`.`MID` , `modules_sub`.`Label` ,`modules_sub`.`URL` , `modules_sub`.`Target` , `modules_sub`.`Title`,`modules_sub`.`Icon`,`modules_sub`.`AllowMultiple`,`modules_sub`.`DisplayOrder`,`modules`.`GID` ,`modules`.`Name` ,`modules`.`Position` ,`modulegroup`.`Description` AS `GroupDescription` ,`modulemenu`.`Label` AS `GroupMenuLabel` ,`modulemenu`.`ID` AS `GroupMenuID`,`modulemenu`.`MenuIcon`,`modulegroup`.`GroupLabel`,`modulegroup`.`GroupIcon`,`modulegroup`.`GroupDisplayOrder` FROM  `" + SchemaName + "`.`modules_sub`,`" + SchemaName + "`.`modules`,`" + SchemaName + "`.`modulegroup`,`" + SchemaName + "`.`modulemenu` WHERE `modules`.`ID` = `modules_sub`.`MID` and `modules`.`GID`=`modulegroup`.`ID` and `modulegroup`.`MenuID` = `modulemenu`.`ID`";
    }

    // USER ARRAY

    public static String selectUsers(Map<String, String> params) {
        // Joins each users row to its staff row through StaffID and builds FullName from Title,
        // optional FirstName and LastName: Title "Mr", FirstName NULL and LastName "Doe" give "Mr
        // Doe" because IFNULL turns the missing part into an empty string, and FirstName "Jo"
        // gives "Mr Jo Doe". MySQL concat returns NULL if Title or LastName is NULL. UID and
        // UserID both test users.UID, so two different values return no rows. UIDs goes inside IN
        // (...) unquoted and must already be a list such as 3,7,9.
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

    /**
     * Extends the selectUsers join with users_cust, linked by users_cust.ID = users.UID, and adds
     * Access, DailyReportItems, MobileNumber, ExMail and the separate name parts beside FullName.
     * Because the link is an inner join, a user without a users_cust row is dropped even when no
     * filter is given.
     */
    public static String selectUsersWithCustom(Map<String, String> params) {
        // The keys match selectUsers plus LocationIDs, an unquoted IN list on staff.LocationID.
        // MobileNumber, FirstName and LastName wrap the value in % on both sides, so "55" matches
        // any mobile number containing 55 anywhere. orderby is tested only for presence: its value
        // is never read and the order is always UID ascending.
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

    /**
     * Gathers everything about a user in one row: users.* and staff.*, office and department
     * names, the last_ip, last_deviceid and last_login stored in users_pw, and two access flags.
     * The five-table inner join drops any user whose staff, off_locations, depts or users_pw row
     * is missing. LocationID adds the same value twice, on staff.LocationID and on
     * off_locations.ID, which the join already ties together.
     */
    public static String selectUsersWithPasswords(Map<String, String> params) {

        // AccessTimeValid is 1 when CURRENT_TIME lies within AccessStartTime..AccessEndTime, both
        // ends included, so a window whose start is after its end never yields 1. AccessDayValid
        // wraps AccessDays in commas and looks for the WEEKDAY number, 0 for Monday to 6 for
        // Sunday: AccessDays "0,1,2,3,4" becomes ",0,1,2,3,4,", which matches "%,3,%" on a
        // Thursday but not "%,5,%" on a Saturday. The day comes from UTC_DATE while the time comes
        // from CURRENT_TIME, the session clock.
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
        // Joins staff to staff_cust on staff_cust.__ID and to office location, department and
        // level, so staff missing any of these rows are omitted. TodayIsBirthDay is 1 only when
        // DateOfBirth is set and its day and month both equal those of UTC_TIMESTAMP; the year is
        // ignored. IDs and LocationIDs go into unquoted IN lists, LocationID is tested on both
        // staff and off_locations, and orderby sorts by staff.ID ascending.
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

    /**
     * Reads the staff table alone, with no join, returning the ID, FullName, PFA, PSA, bank name,
     * account, sort code and LocationID. The WHERE starts with the constant 1, which is always
     * true, so each filter can be appended as " and ..." whether or not any came before; with a
     * null map the text ends at "where 1 " and every staff row is returned.
     */
    public static String selectStaffBankDetails(Map<String, String> params) {
        // The keys mirror selectStaffWithCustom except that LocationID and LocationIDs test
        // staff.LocationID directly, since off_locations is not joined here. Name, mobile and
        // ExMail filters are substring matches, and orderby sorts by the unqualified ID, which is
        // unambiguous because only staff is in the FROM.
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

    /**
     * Lists staff whose birthday falls in a given month but not on a given day, ordered by day of
     * month. Month and MonthDay are read with params.get before any null check, so a null map
     * throws NullPointerException, and a missing key puts the text null into the pattern so
     * nothing matches.
     */
    public static String selectBirthdaysInMonth(Map<String, String> params) {
        // MySQL shows a DATE as YYYY-MM-DD, so with Month "03" the pattern '%-03-%' picks dates in
        // March, because only the month is followed by a dash; with MonthDay "03-15" the second
        // pattern '%-03-15%' removes those born on the 15th of that month. DATE_FORMAT with '%D
        // %b' yields text such as "15th Mar", and Day, the day number, drives the final order by,
        // which is appended in every case.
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

    /**
     * Returns staff born on one month and day, with title, name parts, designation, mobile number
     * and ExMail renamed Email. As in selectBirthdaysInMonth, MonthDay is read before the null
     * check, so the map must be present.
     */
    public static String selectBirthdaysOnDay(Map<String, String> params) {
        // The pattern '%-' + MonthDay has no trailing %, so it anchors at the end of the date
        // text: MonthDay "03-15" matches "1990-03-15" and any other year with that month and day,
        // but not a date whose text continues past the day. The optional filters match those of
        // selectBirthdaysInMonth and results are sorted by Day.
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

    /**
     * Returns every staff row that has a matching staff_cust row, joined on __ID, with both
     * tables' columns. No WHERE term depends on params, so the same text comes back whatever map
     * is passed.
     */
    public static String selectAllStaffCustom(Map<String, String> params) {
        return " `staff`.*, `staff_cust`.* FROM `staff`,`staff_cust` where `staff`.`ID` = `staff_cust`.`__ID` ";

    }

    /**
     * Lists every expense subcategory with its parent category's name as Category. The category
     * link is written inline here rather than through expenseJoinClause, because that helper
     * begins with " and" and needs an earlier WHERE term.
     */
    public static String selectExpenseSubCategories() {

        return " `expense_subcategory`.*,`expense_category`.`Name` as `Category` FROM `expense_subcategory`, `expense_category` where `expense_category`.`ID`=`expense_subcategory`.`CategoryID`";

    }

    /**
     * Column fragment shared by the expense-style builders. It starts with a comma, so it must
     * follow at least one other column, and it names expense_subcategory and expense_category, so
     * both tables must be in the FROM, which expenseTables supplies.
     */
    public static String expenseSubCategoryColumns() {
        return " ,`expense_subcategory`.`Name` as `SubCategory`,`expense_category`.`Name` as `Category`";
    }

    /**
     * FROM fragment listing the two expense category tables, without a leading comma, so callers
     * write the comma themselves, as in " FROM `expensies`, " + expenseTables().
     */
    public static String expenseTables() {
        return "  `expense_subcategory`,`expense_category`";
    }

    /**
     * WHERE fragment linking each subcategory to its category. It starts with " and", so it must
     * follow an earlier WHERE condition; callers first link their own row to expense_subcategory,
     * for example `pvoucher`.`SubCategoryID`, and then append this.
     */
    public static String expenseJoinClause() {
        return "  and `expense_category`.`ID`=`expense_subcategory`.`CategoryID`";
    }

    /**
     * Shortcut for the full prepayment query with the column list and Editable flag included;
     * editableDays is the window length used both for the Editable column and for the Editable
     * filter.
     */
    public static String selectPrepayments(String editableDays, Map<String, String> params) {
        return buildPrepaymentQuery(true, editableDays, params);
    }

    /**
     * When includeEditableCalculation is false no column list is written and the text begins with
     * " FROM", so the caller supplies its own select list. Prepayments are always joined to
     * off_locations by LocationID, so a prepayment whose location row is missing never appears,
     * whatever the flag or filters.
     */
    public static String buildPrepaymentQuery(boolean includeEditableCalculation, String editableDays, Map<String, String> params) {
        // Editable is 1 while DateTimeRegistered plus editableDays days is at or after
        // UTC_TIMESTAMP: with editableDays "3", a row registered two days ago gives 1 and one
        // registered four days ago gives 0. editableDays is inserted unquoted and must be a
        // number. LastUpdate compares DateTimeRegistered with DATE(FROM_UNIXTIME(ts)) and
        // DateTimeRegistered_ with TIME(FROM_UNIXTIME(ts)); startDate also needs DateObject,
        // naming the column, and stopDate.
        return " "
                + ((includeEditableCalculation) ? (" `prepayments`.*, DATE_ADD(`prepayments`.`DateTimeRegistered`,INTERVAL " + editableDays + " DAY)>=UTC_TIMESTAMP() as `Editable`") : "")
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
                + ((params != null && params.containsKey("Editable")) ? (" and DATE_ADD(`prepayments`.`DateTimeRegistered`,INTERVAL " + editableDays + " DAY)>=UTC_TIMESTAMP()") : "")
                + ((params != null && params.containsKey("orderby")) ? " order by `prepayments`.`ID` asc" : "");

    }

    /**
     * Delegates to buildExpenseQuery with withSelect true, so the text returned reads the
     * expensies table with its Editable column, joined to the expense category tables and
     * off_locations; editableDays and params pass through unchanged.
     */
    public static String selectEditablePrepayments(final String editableDays, final Map<String, String> params) {
        return buildExpenseQuery(true, editableDays, params);
    }


	/**
	 * SQL query builders for various database tables.
	 * Builds select fields and joins for queries based on session settings.
	 */

    /**
     * Flag, set by default.
     */

    /**
     * Composes a full expense query with optional parameters.
     */
    public static String buildExpenseQuery(boolean withSelect, String editableLimitDays, Map<String, String> params) {
        // With withSelect true the select list is expensies.*, the Editable flag and the
        // subcategory, category and office names; with false it is empty and the text starts at
        // FROM, leaving the column list to the caller. Editable example: editableLimitDays "7" and
        // a row registered five days ago put DATE_ADD two days in the future, so Editable is 1.
        String selectClause = withSelect
                ? " `expensies`.*, DATE_ADD(`expensies`.`DateTimeRegistered`,INTERVAL " + editableLimitDays + " DAY)>=UTC_TIMESTAMP() as `Editable`"
                + expenseSubCategoryColumns() + " ,`off_locations`.`Name` as `OfficeLocation`"
                : "";
        // The text is assembled piece by piece in a StringBuilder; it begins with a space so it
        // can follow SELECT directly, and each appended piece starts with its own space or comma.
        StringBuilder query = new StringBuilder();
        // The comma before expenseTables is written here because that helper has none;
        // off_locations is added last so OfficeLocation can be read.
        query.append(" ").append(selectClause).append(" FROM `expensies`, ").append(expenseTables()).append(" ,`off_locations`");
        // The subcategory link must be the first WHERE term, because every later term, including
        // expenseJoinClause, starts with " and".
        query.append(" WHERE  `expense_subcategory`.`ID`=`expensies`.`SubCategoryID`");
        // An expense whose LocationID has no off_locations row is excluded by this inner join,
        // even when no location filter is given.
        query.append(" and `expensies`.`LocationID`=`off_locations`.`ID`");
        // Links the subcategory to its category, completing the chain expensies →
        // expense_subcategory → expense_category that feeds the SubCategory and Category columns.
        query.append(expenseJoinClause());
        // Each filter below is added only when its key is in the map; a null map adds nothing.
        // Single values are wrapped in single quotes, so ID "15" becomes `expensies`.`ID`='15'.
        query.append((params != null && params.containsKey("ID")) ? " and `expensies`.`ID`='" + params.get("ID") + "'" : "");
        // IDs goes into IN ( ... ) unquoted, so the caller passes a ready list such as 4,9,12; an
        // empty value gives IN (), which MySQL does not accept.
        query.append((params != null && params.containsKey("IDs")) ? " and `expensies`.`ID` in (" + params.get("IDs") + ")" : "");
        // CategoryID tests the expense's own CategoryID column, not expense_category.ID, and
        // SubCategoryID likewise tests expensies.SubCategoryID.
        query.append((params != null && params.containsKey("CategoryID")) ? " and `expensies`.`CategoryID`='" + params.get("CategoryID") + "'" : "");
        query.append((params != null && params.containsKey("SubCategoryID")) ? " and `expensies`.`SubCategoryID`='" + params.get("SubCategoryID") + "'" : "");
        // Approved is an exact match in quotes, so the caller passes the stored value as text, for
        // example "1".
        query.append((params != null && params.containsKey("Approved")) ? " and `expensies`.`Approved`='" + params.get("Approved") + "'" : "");
        query.append((params != null && params.containsKey("UserID")) ? " and `expensies`.`UserID`='" + params.get("UserID") + "'" : "");
        // LocationID adds two equal tests, on expensies.LocationID and on off_locations.ID; given
        // the join above they keep the same rows.
        query.append((params != null && params.containsKey("LocationID")) ? " and `expensies`.`LocationID`='" + params.get("LocationID") + "'" : "");
        query.append((params != null && params.containsKey("LocationID")) ? " and `off_locations`.`ID` ='" + params.get("LocationID") + "'" : "");
        // LocationIDs restricts off_locations.ID with an unquoted list, for example 1,2.
        query.append((params != null && params.containsKey("LocationIDs")) ? " and `off_locations`.`ID` in ( " + params.get("LocationIDs") + " )" : "");
        query.append((params != null && params.containsKey("Currency")) ? " and `expensies`.`Currency`='" + params.get("Currency") + "'" : "");
        query.append((params != null && params.containsKey("FundFrom")) ? " and `expensies`.`FundFrom`='" + params.get("FundFrom") + "'" : "");
        // Beneficiary is a substring search: the value is wrapped in %, so "bank" matches any
        // beneficiary containing bank, with case handling decided by the column's collation.
        query.append((params != null && params.containsKey("Beneficiary")) ? " and `expensies`.`Beneficiary`  LIKE '%" + params.get("Beneficiary") + "%'" : "");
        // LastUpdate is a Unix timestamp in seconds: DateTimeRegistered is compared with
        // DATE(FROM_UNIXTIME(ts)) and the separate time column DateTimeRegistered_ with
        // TIME(FROM_UNIXTIME(ts)), both converted in the session time zone.
        query.append((params != null && params.containsKey("LastUpdate")) ? " and `expensies`.`DateTimeRegistered`>=DATE(FROM_UNIXTIME(" + params.get("LastUpdate") + ")) and `expensies`.`DateTimeRegistered_`>=TIME(FROM_UNIXTIME(" + params.get("LastUpdate") + "))" : "");
        // startDate also needs DateObject, the name of the expensies column to compare, and
        // stopDate. BETWEEN includes both ends; a DATETIME column compared with a bare date
        // stopDate stops at midnight at the start of that day.
        query.append((params != null && params.containsKey("startDate")) ? " and `expensies`.`" + params.get("DateObject") + "` BETWEEN '" + params.get("startDate") + "' AND '" + params.get("stopDate") + "'" : "");
        query.append((params != null && params.containsKey("Purpose")) ? " and `expensies`.`Purpose`  LIKE '%" + params.get("Purpose") + "%'" : "");
        // The Editable key reuses editableLimitDays, so the filter keeps exactly the rows whose
        // Editable column is 1.
        query.append((params != null && params.containsKey("Editable")) ? " and DATE_ADD(`expensies`.`DateTimeRegistered`,INTERVAL " + editableLimitDays + " DAY)>=UTC_TIMESTAMP()" : "");
        // orderby is tested only for presence; its value is ignored and the order is always
        // ascending expensies.ID.
        query.append((params != null && params.containsKey("orderby")) ? " order by `expensies`.`ID` asc" : "");
        return query.toString();
    }

    /**
     * Wraps the full receipt table query with default select.
     */
    public static String buildReceiptQuery(String editableLimitDays, boolean anonymous, boolean archived, Map<String, String> params, SessionSettings settings) {
        // Passes withSelect true, so the result always carries the column list; editableLimitDays
        // becomes the key argument of buildReceiptTableQuery, which is the day count for Editable,
        // not a lookup key.
        return buildReceiptTableQuery(true, editableLimitDays, anonymous, archived, params, settings);
    }

    /**
     * Builds receipt queries (active or archive) with joins and filters.
     */
    public static String buildReceiptTableQuery(boolean withSelect, String key, boolean anonymous, boolean archived, Map<String, String> params, SessionSettings settings) {
        // archived picks the table: false reads receipts and true reads receipts_d, and the same
        // suffix is repeated in every column and condition below so all references stay on one
        // table. settings must not be null, since getPickerTable and getPickerIdColumn are called
        // on it even when withSelect is false.
        StringBuilder query = new StringBuilder();
        // The leading space lets the text follow SELECT directly; when withSelect is false the
        // next token is FROM and the caller supplies the columns.
        query.append(" ");
        // Only the select list depends on withSelect; FROM, WHERE and filters are written in every
        // case.
        if (withSelect) {
            // customerNameColumns adds the customer name expressions for the anonymous flag; its
            // fragment starts with a comma and refers to the picker table and its counterpart with
            // "1" appended, both listed in the FROM below.
            query.append(" `receipts").append(archived ? "_d" : "").append("`.*")
                    .append(customerNameColumns(anonymous, settings));
            // Purpose is returned a second time under the name Notes, next to the copy inside
            // receipts.*.
            query.append(",`receipts").append(archived ? "_d" : "").append("`.`Purpose` as `Notes`");
            // Editable counts from DateTimeWritten: with key "2" a receipt written yesterday is
            // editable and one written three days ago is not. expenseSubCategoryColumns then adds
            // SubCategory and Category.
            query.append(", DATE_ADD(`receipts").append(archived ? "_d" : "")
                    .append("`.`DateTimeWritten`,INTERVAL ").append(key).append(" DAY)>=UTC_TIMESTAMP() as `Editable`")
                    .append(expenseSubCategoryColumns())
                    .append(" ,`off_locations`.`Name` as `OfficeLocation`");
        }
        // The customer table named by settings appears twice, once with "1" appended and once as
        // is, so for a picker table named T the FROM holds T1 and T, followed by the two expense
        // tables and off_locations.
        query.append(" FROM ").append("`receipts").append(archived ? "_d" : "").append("`")
                .append(",`").append(settings.getPickerTable()).append("1`,`").append(settings.getPickerTable()).append("`")
                .append(",").append(expenseTables())
                .append(",`off_locations`");
        // Subcategory link first, then location, then expenseJoinClause, whose leading " and"
        // needs the earlier terms.
        query.append(" WHERE ").append("`expense_subcategory`.`ID`=`receipts").append((archived ? "_d" : "")).append("`.`SubCategoryID`");
        query.append(" and `receipts").append(archived ? "_d" : "").append("`.`LocationID`=`off_locations`.`ID`");
        query.append(expenseJoinClause());
        // The picker id column with "A" appended links to the "1" table and the plain column links
        // to the main table; for id column CustomerID these are CustomerIDA and CustomerID, the
        // names buildInvoiceQuery writes literally.
        query.append(" and `receipts").append(archived ? "_d" : "").append("`.`").append(settings.getPickerIdColumn()).append("A`=`").append(settings.getPickerTable()).append("1`.`ID`");
        // Both customer links are inner joins, so a receipt needs a matching row in both customer
        // tables to appear.
        query.append(" and `receipts").append(archived ? "_d" : "").append("`.`").append(settings.getPickerIdColumn()).append("`=`").append(settings.getPickerTable()).append("`.`ID`");
        // From here each key adds one condition on the chosen receipts table when it is present in
        // the map; values are placed in quotes as given.
        query.append((params != null && params.containsKey("ID")) ? " and `receipts" + (archived ? "_d" : "") + "`.`ID`='" + params.get("ID") + "'" : "");
        // OF_ID is an exact match on the receipt's OF_ID column.
        query.append((params != null && params.containsKey("OF_ID")) ? " and `receipts" + (archived ? "_d" : "") + "`.`OF_ID`='" + params.get("OF_ID") + "'" : "");
        query.append((params != null && params.containsKey("CategoryID")) ? " and `receipts" + (archived ? "_d" : "") + "`.`CategoryID`='" + params.get("CategoryID") + "'" : "");
        query.append((params != null && params.containsKey("SubCategoryID")) ? " and `receipts" + (archived ? "_d" : "") + "`.`SubCategoryID`='" + params.get("SubCategoryID") + "'" : "");
        // CustomerID is matched against the configured picker id column, not a fixed column name,
        // so it follows whatever getPickerIdColumn returns.
        query.append((params != null && params.containsKey("CustomerID")) ? " and `receipts" + (archived ? "_d" : "") + "`.`" + settings.getPickerIdColumn() + "`='" + params.get("CustomerID") + "'" : "");
        // LocationID is tested on the receipt and again on off_locations; the join keeps the two
        // equal.
        query.append((params != null && params.containsKey("LocationID")) ? " and `receipts" + (archived ? "_d" : "") + "`.`LocationID`='" + params.get("LocationID") + "'" : "");
        query.append((params != null && params.containsKey("LocationID")) ? " and `off_locations`.`ID` ='" + params.get("LocationID") + "'" : "");
        query.append((params != null && params.containsKey("LocationIDs")) ? " and `off_locations`.`ID` in ( " + params.get("LocationIDs") + " )" : "");
        // LastUpdate here compares DateLastEdited with the whole FROM_UNIXTIME(ts) value, rather
        // than splitting it into date and time parts.
        query.append((params != null && params.containsKey("LastUpdate")) ? " and `receipts" + (archived ? "_d" : "") + "`.`DateLastEdited`>=FROM_UNIXTIME(" + params.get("LastUpdate") + ")" : "");
        query.append((params != null && params.containsKey("UserID")) ? " and `receipts" + (archived ? "_d" : "") + "`.`UserID`='" + params.get("UserID") + "'" : "");
        query.append((params != null && params.containsKey("Currency")) ? " and `receipts" + (archived ? "_d" : "") + "`.`Currency`='" + params.get("Currency") + "'" : "");
        // Amount is a substring match on the number's text: "50" also matches 150 and 50.25.
        query.append((params != null && params.containsKey("Amount")) ? " and `receipts" + (archived ? "_d" : "") + "`.`Amount` LIKE '%" + params.get("Amount") + "%'" : "");
        query.append((params != null && params.containsKey("Purpose")) ? " and `receipts" + (archived ? "_d" : "") + "`.`Purpose` LIKE '%" + params.get("Purpose") + "%'" : "");
        // PaymentMode and BankPType are exact matches; BankBranch, RefNo and BankDepositor below
        // are substring matches.
        query.append((params != null && params.containsKey("PaymentMode")) ? " and `receipts" + (archived ? "_d" : "") + "`.`PaymentMode` ='" + params.get("PaymentMode") + "'" : "");
        query.append((params != null && params.containsKey("BankPType")) ? " and `receipts" + (archived ? "_d" : "") + "`.`BankPType` ='" + params.get("BankPType") + "'" : "");
        query.append((params != null && params.containsKey("BankAccID")) ? " and `receipts" + (archived ? "_d" : "") + "`.`BankAccID`='" + params.get("BankAccID") + "'" : "");
        query.append((params != null && params.containsKey("BankBranch")) ? " and `receipts" + (archived ? "_d" : "") + "`.`BankBranch` LIKE '%" + params.get("BankBranch") + "%'" : "");
        query.append((params != null && params.containsKey("RefNo")) ? " and `receipts" + (archived ? "_d" : "") + "`.`RefNo` LIKE '%" + params.get("RefNo") + "%'" : "");
        query.append((params != null && params.containsKey("BankDepositor")) ? " and `receipts" + (archived ? "_d" : "") + "`.`BankDepositor` LIKE '%" + params.get("BankDepositor") + "%'" : "");
        // AnonymousName filters Name in the "1" customer table and is applied only when anonymous
        // is true; with anonymous false the key is ignored.
        query.append((anonymous && params != null && params.containsKey("AnonymousName")) ? " and `" + settings.getPickerTable() + "1`.`Name` LIKE '%" + params.get("AnonymousName") + "%'" : "");
        // startDate filter: DateObject names the receipt column, and startDate and stopDate bound
        // it inclusively.
        query.append((params != null && params.containsKey("startDate")) ? " and `receipts" + (archived ? "_d" : "") + "`.`" + params.get("DateObject") + "` BETWEEN '" + params.get("startDate") + "' AND '" + params.get("stopDate") + "'" : "");
        // startTime adds a finer range: TIMESTAMP combines the DateObject column with its
        // underscore-suffixed time column, and each bound is date, space, time, so startTime
        // "08:00:00" after startDate D gives 'D 08:00:00'. It also reads startDate, stopDate,
        // stopTime and DateObject, and the plain date range above is applied too when startDate is
        // present.
        query.append((params != null && params.containsKey("startTime")) ? " and  TIMESTAMP(`receipts" + (archived ? "_d" : "") + "`.`" + params.get("DateObject") + "`,`receipts" + (archived ? "_d" : "") + "`.`" + params.get("DateObject") + "_`)" + " BETWEEN '" + params.get("startDate") + " " + params.get("startTime") + "' AND '" + params.get("stopDate") + " " + params.get("stopTime") + "'" : "");
        // Editable uses key as the day count, matching the Editable column.
        query.append((params != null && params.containsKey("Editable")) ? " and DATE_ADD(`receipts" + (archived ? "_d" : "") + "`.`DateTimeWritten`,INTERVAL " + key + " DAY)>=UTC_TIMESTAMP()" : "");
        // Rows are sorted by the chosen table's ID ascending only when orderby is present.
        query.append((params != null && params.containsKey("orderby")) ? " order by `receipts" + (archived ? "_d" : "") + "`.`ID` asc" : "");
        return query.toString();
    }

    /**
     * Builds invoice query joins and filters.
     */
    public static String buildInvoiceQuery(String key, boolean anonymous, Map<String, String> params, SessionSettings settings) {
        // Builds the invoicep query; it writes the column list in every case, has no archived
        // variant, and uses key as the editable day count.
        StringBuilder query = new StringBuilder();
        query.append("  `invoicep`.*");
        // Total_Vat = Total + Vat + CTax: Total 90, Vat 10 and CTax 5 give 105.
        query.append(",`Total`+`Vat`+`CTax` as `Total_Vat`");
        // DPercent is the discount as a share of the amount before discount. With Total 90, Vat
        // 10, CTax 0, Discount 10 and VatInclusive 0 it is 10 / (90 + 0 + 0 + 10) × 100 = 10; with
        // VatInclusive 1 the taxes join the divisor, 10 / 110 × 100 ≈ 9.09. A zero divisor yields
        // NULL.
        query.append(",(`Discount` /(`Total`+(`VatInclusive`*`Vat`)+(`VatInclusive`*`CTax`)+`Discount`))*100 as `DPercent`");
        // Customer name expressions for the anonymous flag; they read the picker table and its "1"
        // table, both joined below.
        query.append(customerNameColumns(anonymous, settings));
        // Editable counts key days from DateTime here, and invoicep_cust.* appends that table's
        // columns after OfficeLocation.
        query.append(" , DATE_ADD(`invoicep`.`DateTime`,INTERVAL ").append(key).append(" DAY)>=UTC_TIMESTAMP() as `Editable`")
                .append(" ,`off_locations`.`Name` as `OfficeLocation`")
                .append(", `invoicep_cust`.*");
        // invoicep_cust is joined on __ID, so an invoice without its companion row is omitted.
        query.append(" FROM ").append("`invoicep`,`invoicep_cust` ").append(",`").append(settings.getPickerTable()).append("1`,`").append(settings.getPickerTable()).append("`")
                .append(",`off_locations`");
        // The first WHERE term is the invoicep_cust link; all later terms begin with " and".
        query.append(" WHERE ").append("`invoicep`.`ID` = `invoicep_cust`.`__ID`");
        query.append(" and `invoicep`.`LocationID`=`off_locations`.`ID`");
        // The customer columns are written literally as CustomerIDA and CustomerID here, not taken
        // from getPickerIdColumn, while the table names still come from settings.
        query.append(" and `invoicep`.`CustomerIDA`=`").append(settings.getPickerTable()).append("1`.`ID`")
                .append(" and `invoicep`.`CustomerID`=`").append(settings.getPickerTable()).append("`.`ID`");
        query.append((params != null && params.containsKey("ID")) ? " and `invoicep`.`ID`='" + params.get("ID") + "'" : "");
        query.append((params != null && params.containsKey("OF_ID")) ? " and `invoicep`.`OF_ID`='" + params.get("OF_ID") + "'" : "");
        // CustomerID filters invoicep.CustomerID directly.
        query.append((params != null && params.containsKey("CustomerID")) ? " and `invoicep`.`CustomerID`='" + params.get("CustomerID") + "'" : "");
        query.append((params != null && params.containsKey("LocationID")) ? " and `invoicep`.`LocationID`='" + params.get("LocationID") + "'" : "");
        // LocationID is tested on both invoicep and off_locations; LocationIDs below only on
        // off_locations.
        query.append((params != null && params.containsKey("LocationID")) ? " and `off_locations`.`ID` ='" + params.get("LocationID") + "'" : "");
        query.append((params != null && params.containsKey("LocationIDs")) ? " and `off_locations`.`ID` in ( " + params.get("LocationIDs") + " )" : "");
        query.append((params != null && params.containsKey("UserID")) ? " and `invoicep`.`UserID`='" + params.get("UserID") + "'" : "");
        query.append((params != null && params.containsKey("Currency")) ? " and `invoicep`.`Currency`='" + params.get("Currency") + "'" : "");
        // Notes is a substring match on invoicep.Notes.
        query.append((params != null && params.containsKey("Notes")) ? " and `invoicep`.`Notes` LIKE '%" + params.get("Notes") + "%'" : "");
        // Total and Vat are substring matches on the number's text, so "10" also matches 110.
        query.append((params != null && params.containsKey("Total")) ? " and `invoicep`.`Total` LIKE '%" + params.get("Total") + "%'" : "");
        query.append((params != null && params.containsKey("Vat")) ? " and `invoicep`.`Vat` LIKE '%" + params.get("Vat") + "%'" : "");
        // The Editable filter uses the same key days from DateTime as the Editable column.
        query.append((params != null && params.containsKey("Editable")) ? " and DATE_ADD(`invoicep`.`DateTime`,INTERVAL " + key + " DAY)>=UTC_TIMESTAMP()" : "");
        // LastUpdate splits the Unix timestamp into a date test on DateTime and a time test on
        // DateTime_.
        query.append((params != null && params.containsKey("LastUpdate")) ? " and `invoicep`.`DateTime`>=DATE(FROM_UNIXTIME(" + params.get("LastUpdate") + ")) and `invoicep`.`DateTime_`>=TIME(FROM_UNIXTIME(" + params.get("LastUpdate") + "))" : "");
        // AnonymousName is honoured only when anonymous is true.
        query.append((anonymous && params != null && params.containsKey("AnonymousName")) ? " and `" + settings.getPickerTable() + "1`.`Name` LIKE '%" + params.get("AnonymousName") + "%'" : "");
        // startDate always compares invoicep.DateTime; this clause does not read DateObject.
        query.append((params != null && params.containsKey("startDate")) ? " and `invoicep`.`DateTime` BETWEEN '" + params.get("startDate") + "' AND '" + params.get("stopDate") + "'" : "");
        // The startTime clause does read DateObject, combining that column with the column of the
        // same name plus an underscore.
        query.append((params != null && params.containsKey("startTime")) ? " and  TIMESTAMP(`invoicep`.`" + params.get("DateObject") + "`,`invoicep`.`" + params.get("DateObject") + "_`)" + " BETWEEN '" + params.get("startDate") + " " + params.get("startTime") + "' AND '" + params.get("stopDate") + " " + params.get("stopTime") + "'" : "");
        query.append((params != null && params.containsKey("orderby")) ? " order by `invoicep`.`ID` asc" : "");
        return query.toString();
    }

    /**
     * Builds service booking query including customer and staff info.
     */
    public static String buildServiceBookingQuery(Map<String, String> params, SessionSettings settings) {
        // Lists service bookings with customer names, appointment end, staff name and service
        // name. Only the main picker table is joined, not its "1" counterpart, which is why the
        // single-argument customer helper is used.
        StringBuilder query = new StringBuilder();
        query.append("  `servicebooking`.*");
        // customerColumns(settings) resolves to customerNameColumns(settings), whose expressions
        // refer only to the main picker table.
        query.append(customerColumns(settings));
        // DateAppointmentEnd adds DurationMinutes to the appointment's date and time: 09:30 with
        // 45 minutes gives 10:15 on the same day. Editable is the constant 1, so every booking is
        // reported as editable regardless of age.
        query.append(" , DATE_ADD(TIMESTAMP(`DateAppointment`,`DateAppointment_`),INTERVAL `DurationMinutes` MINUTE) as `DateAppointmentEnd`")
                .append(" ,1 as  `Editable`")
                .append(" ,concat(`staff`.`FirstName`,' ',`staff`.`LastName`) as `StaffName`")
                .append(" ,`services`.`Name` as `Service`");

        // The FROM lists the booking, picker, services and staff tables; each booking must match
        // all three through the joins below.
        query.append(" FROM `servicebooking` ").append(",`").append(settings.getPickerTable()).append("`").append(",`services`").append(",`staff` ");
        // Inner joins on CustomerID, StaffID and ServiceID drop bookings that point at a missing
        // customer, staff member or service.
        query.append(" WHERE `servicebooking`.`CustomerID`=`").append(settings.getPickerTable()).append("`.`ID`");
        query.append(" and `servicebooking`.`StaffID`=`staff`.`ID`");
        query.append(" and `servicebooking`.`ServiceID`=`services`.`ID`");
        query.append((params != null && params.containsKey("ID")) ? " and `servicebooking`.`ID`='" + params.get("ID") + "'" : "");
        query.append((params != null && params.containsKey("CustomerID")) ? " and `servicebooking`.`CustomerID`='" + params.get("CustomerID") + "'" : "");
        // CustomerID is applied to both the booking and the joined customer row; the join makes
        // the two tests equal.
        query.append((params != null && params.containsKey("CustomerID")) ? " and `" + settings.getPickerTable() + "`.`ID`='" + params.get("CustomerID") + "'" : "");
        query.append((params != null && params.containsKey("LocationID")) ? " and `servicebooking`.`LocationID`='" + params.get("LocationID") + "'" : "");
        // LocationIDs tests servicebooking.LocationID here, since off_locations is not joined.
        query.append((params != null && params.containsKey("LocationIDs")) ? " and `servicebooking`.`LocationID` in ( " + params.get("LocationIDs") + " )" : "");
        query.append((params != null && params.containsKey("StaffID")) ? " and `servicebooking`.`StaffID`='" + params.get("StaffID") + "'" : "");
        query.append((params != null && params.containsKey("ServiceID")) ? " and `servicebooking`.`ServiceID`='" + params.get("ServiceID") + "'" : "");
        // ServiceID likewise adds a second, equal test on services.ID.
        query.append((params != null && params.containsKey("ServiceID")) ? " and `services`.`ID`='" + params.get("ServiceID") + "'" : "");
        // Status is a substring match, so "1" also matches "10".
        query.append((params != null && params.containsKey("Status")) ? " and `servicebooking`.`Status` LIKE '%" + params.get("Status") + "%'" : "");
        query.append((params != null && params.containsKey("Address")) ? " and `servicebooking`.`Address` LIKE '%" + params.get("Address") + "%'" : "");
        // startDate uses DateObject to name the booking column compared between startDate and
        // stopDate.
        query.append((params != null && params.containsKey("startDate")) ? " and `servicebooking`.`" + params.get("DateObject") + "` BETWEEN '" + params.get("startDate") + "' AND '" + params.get("stopDate") + "'" : "");
        // orderby sorts by DateAppointment ascending, not by ID.
        query.append((params != null && params.containsKey("orderby")) ? " order by `DateAppointment` asc" : "");
        return query.toString();
    }

    /**
     * Returns SQL field list and label expressions for customer name columns based on type.
     */
    public static String customerNameColumns(boolean anonymous, SessionSettings settings) {
        // Chooses customer name expressions by settings.customerType: value 2 takes the branch
        // that reads the students and students1 tables by fixed name, and every other value uses
        // the table named by getPickerTable and its "1" counterpart. anonymous selects expressions
        // taken only from the "1" table, where the balance is the constant 0.
        switch (settings.customerType) {
            // students
            case 2: {
                // Anonymous rows take Name from students1, cut to 20 characters for
                // CustomerNameShort, with ParentName as CompanyName. Named rows build
                // CustomerNameMerged as AdmissionNumber, " /", then the full name, unless
                // students.ID is 0, when students1.Name is used: admission "A12", FirstName "Jo",
                // no MiddleName and LastName "Doe" give "A12 /Jo Doe". CustomerCurrentBal is 0
                // when ID is 0, otherwise CurrentBal.
                return anonymous
                        ? " , LEFT(`students1`.`Name`,20) as `CustomerNameShort` ,`students1`.`ParentName` as `CompanyName` ,`students1`.`Name` as `CustomerName` ,`students1`.`Name` as `CustomerNameMerged`,0 as `CustomerCurrentBal`"
                        : " ,`students`.`FirstName` as `CustomerNameShort`,`students`.`AdmissionNumber` as `CompanyName`,concat(`students`.`FirstName`,IFNULL(concat(' ',`students`.`MiddleName`),''),' ',`students`.`LastName`) as `CustomerName` ,IF(`students`.`ID`=0,`students1`.`Name`, trim(concat(`students`.`AdmissionNumber`,' /',`students`.`FirstName`,IFNULL(concat(' ',`students`.`MiddleName`),''),' ',`students`.`LastName`))) as `CustomerNameMerged`,IF(`students`.`ID`=0,0,`students`.`CurrentBal`) as `CustomerCurrentBal`";
            }
            // Non-student branch; every expression uses the picker table name from settings, read
            // again at each use.
            default: {
                // Named rows: CustomerNameShort is CompanyName when it has any length, else the
                // trimmed Title FirstName LastName, cut to 20 characters. CustomerNameMerged falls
                // back to the "1" table's Name when the customer ID is 0; otherwise it is
                // CompanyName alone when it equals the trimmed full name, else "CompanyName /full
                // name": CompanyName "ABC" with "Mr", "Jo", "Doe" gives "ABC /Mr Jo Doe".
                // CustomerCurrentBal is 0 for ID 0.
                return (anonymous
                        ? " , LEFT(`" + settings.getPickerTable() + "1`.`Name`,20) as `CustomerNameShort`"
                        + " ,`" + settings.getPickerTable() + "1`.`Name` as `CompanyName`"
                        + " ,`" + settings.getPickerTable() + "1`.`Name` as `CustomerName`"
                        + " ,`" + settings.getPickerTable() + "1`.`Name` as `CustomerNameMerged`"
                        + ",0 as `CustomerCurrentBal`"
                        : " ,LEFT(IF(LENGTH(`" + settings.getPickerTable() + "`.`CompanyName`)>0,`" + settings.getPickerTable() + "`.`CompanyName`,trim(concat(`" + settings.getPickerTable() + "`.`Title`,IFNULL(concat(' ',`" + settings.getPickerTable() + "`.`FirstName`),''),' ',`" + settings.getPickerTable() + "`.`LastName`))),20) as `CustomerNameShort`"
                        + ",`" + settings.getPickerTable() + "`.`CompanyName`"
                        + ",concat(`" + settings.getPickerTable() + "`.`Title`,IFNULL(concat(' ',`" + settings.getPickerTable() + "`.`FirstName`),''),' ',`" + settings.getPickerTable() + "`.`LastName`) as `CustomerName`"
                        + " ,IF(`" + settings.getPickerTable() + "`.`ID`=0,`" + settings.getPickerTable() + "1`.`Name`"
                        + ",IF(trim(`" + settings.getPickerTable() + "`.`CompanyName`)=trim(concat(`" + settings.getPickerTable() + "`.`Title`,IFNULL(concat(' ',`" + settings.getPickerTable() + "`.`FirstName`),''),' ',`" + settings.getPickerTable() + "`.`LastName`))"
                        + ",`" + settings.getPickerTable() + "`.`CompanyName`"
                        + ",trim(concat(`" + settings.getPickerTable() + "`.`CompanyName`,' /',`" + settings.getPickerTable() + "`.`Title`,IFNULL(concat(' ',`" + settings.getPickerTable() + "`.`FirstName`),''),' ',`" + settings.getPickerTable() + "`.`LastName`)))"
                        + ")"
                        + " as `CustomerNameMerged`"
                        + ",IF(`" + settings.getPickerTable() + "`.`ID`=0,0,`" + settings.getPickerTable() + "`.`CurrentBal`) as `CustomerCurrentBal`");
            }
        }
    }


    /**
     * Returns exactly customerNameColumns(settings), the form that refers only to the main picker
     * table; buildServiceBookingQuery uses it.
     */
    public static String customerColumns(SessionSettings settings) {
        return customerNameColumns(settings);
    }

    /**
     * Returns customerNameColumns(anonymous, settings) unchanged; buildServiceParticipantsQuery
     * and the six-parameter service items builder call it with their own flag as anonymous.
     */
    public static String customerColumns(boolean anonymous, SessionSettings settings) {
        return customerNameColumns(anonymous, settings);
    }

    /**
     * Service items with the customer columns, anonymous (walk-in) names included when asked.
     */
    public static String customerServiceItemsQuery(boolean anonymous, boolean joinEmp, boolean includeDeleted, Map<String, String> query, SessionSettings settings) {
        // Reorders its arguments into buildServiceItemsQuery's six-parameter form: the column list
        // is always on, joinEmp and includeDeleted pass through, and anonymous becomes
        // includeAlloc, which that builder uses as the anonymous flag for the customer columns and
        // the AnonymousName filter.
        return buildServiceItemsQuery(joinEmp, true, anonymous, includeDeleted, query, settings);
    }


    /**
     * Named-customer expressions only, with no anonymous variant and no reference to the "1"
     * table, so it fits queries that join just the main picker table, such as journalSql,
     * stockIntakeSelect and the service booking query.
     */
    public static String customerNameColumns(app.session.SessionSettings settings) {
        switch(settings.customerType) {
            case 2:
                // Student branch: the same fields as the named students case of the two-argument
                // form, except CustomerNameMerged has no ID-0 fallback and CustomerCurrentBal is
                // CurrentBal without the ID-0 override.
                return " ,`students`.`FirstName` as `CustomerNameShort`"
                + ",`students`.`AdmissionNumber` as `CompanyName`"
                + ",concat(`students`.`FirstName`,IFNULL(concat(' ',`students`.`MiddleName`),''),' ',`students`.`LastName`) as `CustomerName` "
                + ", trim(concat(`students`.`AdmissionNumber`,' /',`students`.`FirstName`,IFNULL(concat(' ',`students`.`MiddleName`),''),' ',`students`.`LastName`)) as `CustomerNameMerged`"
                + ",`students`.`CurrentBal` as `CustomerCurrentBal`";
            default:
                // Default branch: CustomerNameShort, CompanyName and CustomerName as in the
                // two-argument form; CustomerNameMerged is CompanyName when it equals the trimmed
                // full name and "CompanyName /full name" otherwise, with no ID-0 branch, and the
                // balance is CurrentBal as stored.
                return " ,LEFT(IF(LENGTH(`"+settings.getPickerTable()+"`.`CompanyName`)>0,`"+settings.getPickerTable()+"`.`CompanyName`,trim(concat(`"+settings.getPickerTable()+"`.`Title`,IFNULL(concat(' ',`"+settings.getPickerTable()+"`.`FirstName`),''),' ',`"+settings.getPickerTable()+"`.`LastName`))),20) as `CustomerNameShort`"
                + ",`"+settings.getPickerTable()+"`.`CompanyName`"
                + ",concat(`"+settings.getPickerTable()+"`.`Title`,IFNULL(concat(' ',`"+settings.getPickerTable()+"`.`FirstName`),''),' ',`"+settings.getPickerTable()+"`.`LastName`) as `CustomerName`"
                + " ,IF(trim(`"+settings.getPickerTable()+"`.`CompanyName`)=trim(concat(`"+settings.getPickerTable()+"`.`Title`,IFNULL(concat(' ',`"+settings.getPickerTable()+"`.`FirstName`),''),' ',`"+settings.getPickerTable()+"`.`LastName`)),`"+settings.getPickerTable()+"`.`CompanyName`,trim(concat(`"+settings.getPickerTable()+"`.`CompanyName`,' /',`"+settings.getPickerTable()+"`.`Title`,IFNULL(concat(' ',`"+settings.getPickerTable()+"`.`FirstName`),''),' ',`"+settings.getPickerTable()+"`.`LastName`))) as `CustomerNameMerged`"
                + ",`"+settings.getPickerTable()+"`.`CurrentBal` as `CustomerCurrentBal`";
        }
    }

    /**
     * Returns only CustomerNameMerged and CustomerCurrentBal. With anonymous true the merged name
     * is the "1" table's Name and the balance 0; otherwise the merged name follows the rule of
     * customerNameColumns(settings), and the customerType 2 branch uses AdmissionNumber, " /",
     * then the full name from students.
     */
    public static String customerNameMergedColumns(boolean anonymous, app.session.SessionSettings settings) {
        switch(settings.customerType) {
            case 2:
                return (anonymous ? " ,`students1`.`Name` as `CustomerNameMerged`"
                    + ",0 as `CustomerCurrentBal`" 
                : " ,trim(concat(`students`.`AdmissionNumber`,' /',`students`.`FirstName`,IFNULL(concat(' ',`students`.`MiddleName`),''),' ',`students`.`LastName`)) as `CustomerNameMerged`"
                + ",`students`.`CurrentBal` as `CustomerCurrentBal`");
            default:
                return (anonymous 
                    ? " ,`"+settings.getPickerTable()+"1`.`Name` as `CustomerNameMerged`"
                    + ",0 as `CustomerCurrentBal`" 
                    : " ,IF(trim(`"+settings.getPickerTable()+"`.`CompanyName`)=trim(concat(`"+settings.getPickerTable()+"`.`Title`,IFNULL(concat(' ',`"+settings.getPickerTable()+"`.`FirstName`),''),' ',`"+settings.getPickerTable()+"`.`LastName`)),`"+settings.getPickerTable()+"`.`CompanyName`,trim(concat(`"+settings.getPickerTable()+"`.`CompanyName`,' /',`"+settings.getPickerTable()+"`.`Title`,IFNULL(concat(' ',`"+settings.getPickerTable()+"`.`FirstName`),''),' ',`"+settings.getPickerTable()+"`.`LastName`))) as `CustomerNameMerged`"
                    + ",`"+settings.getPickerTable()+"`.`CurrentBal` as `CustomerCurrentBal`");
        }
    }

    /**
     * One row per staff participant on each service item of an invoice: invoice → servicesitems →
     * serviceparticipants → staff, plus the service, both customer tables and the office.
     * includeAlloc is passed to customerColumns as the anonymous flag and also gates
     * AnonymousName. The Note key searches services.Name, and ServiceIDs and StaffIDs are unquoted
     * lists.
     */
    public static String buildServiceParticipantsQuery(String editPeriod, boolean includeAlloc, Map<String, String> query, app.session.SessionSettings settings) {
        // UnitPriceE is UnitPriceA − ItemDiscount, Amount is Qty × UnitPriceE, and Allocation
        // divides Amount by Participants: Qty 2, UnitPriceA 60, ItemDiscount 0 and Participants 3
        // give Amount 120 and Allocation 40; Participants 0 makes Allocation NULL. NickName takes
        // initials: "Jo", "Ann", "Doe" give "J.A Doe". Paid is reported as invoice.Paid > 0, while
        // the Paid filter compares (ReceiptID > 0) with the raw value, so pass 1 or 0.
        return "  `servicesitems`.*, (`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` ,(`Qty`*(`UnitPriceA`-`ItemDiscount`))/`Participants` as `Allocation`,`Qty`*(`UnitPriceA`-`ItemDiscount`)  as `Amount` , DATE_ADD(`invoice`.`DateTimeWritten`,INTERVAL " + editPeriod + " DAY)>=UTC_TIMESTAMP() as `Editable`"
        + ",`invoice`.`Supplied` "
        + ",`invoice`.`Paid`>0 as `Paid` "
        + ",`invoice`.`CustomerID` "
        + ",`invoice`.`LocationID` "
        + ",`invoice`.`DateTime` "
        + ",`invoice`.`DateTimeWritten` "
        + ",`invoice`.`DateTimeWritten_` "
        + ",`invoice`.`Currency` "
        + ",`invoice`.`ToGCRate` "
        + ",`services`.`Name` as `Service`"
        + customerColumns(includeAlloc, settings)
        + ",`serviceparticipants`.`ID` as `ParticipationID`"
        + ",`serviceparticipants`.`StaffID` as `ParticipantID`"
        + ",`serviceparticipants`.`Participants` "
        + ",concat(`staff`.`FirstName`,' ', `staff`.`LastName`) as `StaffName`"
        + "  ,concat(LEFT(`staff`.`FirstName`,1),IFNULL(concat('.',LEFT(`staff`.`MiddleName`,1)),''),' ',`staff`.`LastName`  ) as `NickName`"
        
        +""
        + " FROM "
            + "`invoice`"
            + ",`serviceparticipants` "
            + ",`"+settings.getPickerTable()+"1`,`"+settings.getPickerTable()+"`"
            + ",`servicesitems` "
            + ",`services` "
            + ",`staff` "
            +" ,`off_locations`"
            + " WHERE "
            + "`invoice`.`LocationID`=`off_locations`.`ID`"
            + " and `servicesitems`.`InvoiceID` = `invoice`.`ID`"
            + " and `servicesitems`.`ServiceID` = `services`.`ID`"
            + " and `servicesitems`.`ID` = `serviceparticipants`.`SID`"
            + " and `serviceparticipants`.`StaffID` = `staff`.`ID`"
            + " and `invoice`.`CustomerIDA`=`"+settings.getPickerTable()+"1`.`ID`"
            + " and `invoice`.`CustomerID`=`"+settings.getPickerTable()+"`.`ID`"
            + (query != null && query.containsKey("LocationID") ?
                " and `invoice`.`LocationID` ='" + query.get("LocationID") + "'" :
                "")+
            (query != null && query.containsKey("LocationID") ?
                " and `off_locations`.`ID` ='" + query.get("LocationID") + "'" :
                "")+
             (query != null && query.containsKey("LocationIDs") ?
                " and `off_locations`.`ID` in ( "+query.get("LocationIDs")+" )" :
                "")+
            (query != null && query.containsKey("ServiceID") ? 
                " and `servicesitems`.`ServiceID` ='"
            + query.get("ServiceID") + "'"
            : "")+
            (query != null && query.containsKey("ServiceIDs") ? 
                " and `servicesitems`.`ServiceID` in("
            + query.get("ServiceIDs") + ")"
            : "")+
            (query != null && query.containsKey("StaffID") ? " and `serviceparticipants`.`StaffID`='"
            + query.get("StaffID") + "'"
            : "")+
            (query != null && query.containsKey("StaffIDs") ? " and `serviceparticipants`.`StaffID` in ("
            + query.get("StaffIDs") + ")"
            : "")+
            (query != null && query.containsKey("LastUpdate") ? " and `invoice`.`DateLastEdited`>=FROM_UNIXTIME("
            + query.get("LastUpdate") + ")"
            : "")+
            (query != null && query.containsKey("InvoiceID") ? " and `invoice`.`ID` ='"
            + query.get("InvoiceID") + "'"
            : "")+
            (query != null && query.containsKey("CustomerID") ? " and `invoice`.`CustomerID` ='"
            + query.get("CustomerID") + "'"
            : "")+
            (query != null && query.containsKey("Supplied") ? " and `invoice`.`Supplied` ='"
            + query.get("Supplied") + "'"
            : "")+
            (query != null && query.containsKey("Paid") ? " and (`invoice`.`ReceiptID`>0)=" + query.get("Paid") + ""
            : "")+
            (query != null && query.containsKey("Currency") ? " and `invoice`.`Currency` ='"
            + query.get("Currency") + "'"
            : "")+
            (query != null && query.containsKey("Note") ? " and `services`.`Name` LIKE '%"
            + query.get("Note") + "%'"
            : "")+
             ((includeAlloc && query != null && query.containsKey("AnonymousName")) ? " and `"+settings.getPickerTable()+"1`.`Name` LIKE '%"
            + query.get("AnonymousName") + "%'"
             : "") +
            (query != null && query.containsKey("startDate") ?
                " and `invoice`.`" + query.get("DateObject") + "` BETWEEN '" + query.get("startDate") + "' AND '" + query.get("stopDate") + "'"
                : "")
            + (query != null && query.containsKey("Editable") ? " and DATE_ADD(`invoice`.`DateTimeWritten`,INTERVAL " + editPeriod + " DAY)>=UTC_TIMESTAMP()"
                : "")
            + (query != null && query.containsKey("orderby") ? " order by `invoice`.`ID` asc"
                : "");
    }

    /**
     * Calls the six-parameter buildServiceItemsQuery with joinEmp false and the column list on, so
     * invoice_cust is neither selected nor joined; anonymous feeds the customer columns and
     * deleted picks the "_d" tables.
     */
    public static String serviceItemsQuery(boolean anonymous, boolean deleted, Map<String, String> query, app.session.SessionSettings settings) {
        return buildServiceItemsQuery(false, true, anonymous, deleted, query, settings);
    }
    /**
     * Service line items with their invoice fields. includeDeleted adds "_d" to both servicesitems
     * and invoice everywhere; includeMergedCustomerName only decides whether the column list is
     * written; includeAlloc is the anonymous flag for the customer columns and for AnonymousName;
     * joinEmp adds invoice_cust to the columns, FROM and WHERE together, so those three places
     * stay in step.
     */
    public static String buildServiceItemsQuery(boolean joinEmp, boolean includeMergedCustomerName, boolean includeAlloc, boolean includeDeleted, Map<String, String> query, app.session.SessionSettings settings) {
        // Amount = Qty × (UnitPriceA − ItemDiscount) and DPercent = ItemDiscount / UnitPriceA ×
        // 100: UnitPriceA 50, ItemDiscount 5 and Qty 3 give UnitPriceE 45, Amount 135 and DPercent
        // 10; UnitPriceA 0 makes DPercent NULL. Services join categories on CategoryID, so an item
        // whose service has no category row is left out. ServiceID and InvoiceID each add two
        // tests the joins keep equal, and CustomerID tests the configured picker id column.
        return " "
                + (includeMergedCustomerName ? " `servicesitems" + (includeDeleted ? "_d" : "") + "`.*"+
                customerColumns(includeAlloc, settings)
                + ", (`Qty`*(`UnitPriceA`-`ItemDiscount`) ) as `Amount` "
                + ", (`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` "
                + (",(`ItemDiscount`/`UnitPriceA`)*100 as `DPercent`")
                + (",`services`.`Name` as `Service`")
                + ",`invoice" + (includeDeleted ? "_d" : "") + "`.`DateTime`" 
                + ",`invoice" + (includeDeleted ? "_d" : "") + "`.`DateTimeWritten`"
                + ",`invoice" + (includeDeleted ? "_d" : "") + "`.`DateTime_`"
                + ",`invoice" + (includeDeleted ? "_d" : "") + "`.`DateTimeWritten_`"
                + ",`invoice" + (includeDeleted ? "_d" : "") + "`.`"+settings.getPickerIdColumn()+"`"
                + ",`invoice" + (includeDeleted ? "_d" : "") + "`.`"+settings.getPickerIdColumn()+"A`"
                + ",`invoice" + (includeDeleted ? "_d" : "") + "`.`Supplied`"
                + ",`invoice" + (includeDeleted ? "_d" : "") + "`.`Paid`>0 as `Paid`"
                + ",`invoice" + (includeDeleted ? "_d" : "") + "`.`Currency`"
                + ",`invoice" + (includeDeleted ? "_d" : "") + "`.`ToGCRate`"
                + ",`invoice" + (includeDeleted ? "_d" : "") + "`.`LocationID`"
                + ",`invoice" + (includeDeleted ? "_d" : "") + "`.`UserID`"
                + ",`services`.`CategoryID`"
                + ",`categories`.`Name` as `Category`"
                + " ,`off_locations`.`Name` as `OfficeLocation`"
                + (joinEmp ? ", `invoice_cust`.*" : "") : "")
                + " FROM "
                + "`invoice"+ (includeDeleted ? "_d" : "") + "`" +(joinEmp ? " ,`invoice_cust`" : "")+",`servicesitems"
                + (includeDeleted ? "_d" : "") + "` "
                + ",`"+settings.getPickerTable()+"1`,`"+settings.getPickerTable()+"`"
                + ",`services` "
                + ",`categories`"
                +",`off_locations`"
                + " WHERE "
                + "`invoice" + (includeDeleted ? "_d" : "") + "`.`LocationID`=`off_locations`.`ID`"
                + (joinEmp ? " and `invoice" + (includeDeleted ? "_d" : "") + "`.`ID` = `invoice_cust`.`__ID`" : "")
                + " and `servicesitems" + (includeDeleted ? "_d" : "") + "`.`InvoiceID` = `invoice" + (includeDeleted ? "_d" : "") + "`.`ID`"
                + " and `servicesitems" + (includeDeleted ? "_d" : "") + "`.`ServiceID` = `services`.`ID`"
                + " and  `services`.`CategoryID` = `categories`.`CategoryID`"
                + " and `invoice" + (includeDeleted ? "_d" : "") + "`.`"+settings.getPickerIdColumn()+"A`=`"+settings.getPickerTable()+"1`.`ID`"
                + " and `invoice" + (includeDeleted ? "_d" : "") + "`.`"+settings.getPickerIdColumn()+"`=`"+settings.getPickerTable()+"`.`ID`"
                + (query != null && query.containsKey("LocationID") ? " and `invoice" + (includeDeleted ? "_d" : "") + "`.`LocationID` ='" + query.get("LocationID") + "'" : "")
                + (query != null && query.containsKey("LocationID") ? " and `off_locations`.`ID` ='" + query.get("LocationID") + "'" : "")
                + (query != null && query.containsKey("LocationIDs") ? " and `off_locations`.`ID` in ( "+query.get("LocationIDs")+" )" : "")
                + (query != null && query.containsKey("ServiceID") ? " and `servicesitems" + (includeDeleted ? "_d" : "") + "`.`ServiceID` ='" + query.get("ServiceID") + "'" : "")
                + (query != null && query.containsKey("ServiceID") ? " and `services`.`ID` ='" + query.get("ServiceID") + "'" : "")
                + (query != null && query.containsKey("ServiceIDs") ? " and `servicesitems" + (includeDeleted ? "_d" : "") + "`.`ServiceID` in(" + query.get("ServiceIDs") + ")" : "")
                + (query != null && query.containsKey("CategoryID") ? " and `services`.`CategoryID`='" + query.get("CategoryID") + "'" : "")
                + (query != null && query.containsKey("UserID") ? " and `invoice" + (includeDeleted ? "_d" : "") + "`.`UserID`='" + query.get("UserID") + "'" : "")
                + (query != null && query.containsKey("InvoiceID") ? " and `servicesitems" + (includeDeleted ? "_d" : "") + "`.`InvoiceID` ='" + query.get("InvoiceID") + "'" : "")
                + (query != null && query.containsKey("InvoiceID") ? " and `invoice" + (includeDeleted ? "_d" : "") + "`.`ID` ='" + query.get("InvoiceID") + "'" : "")
                + (query != null && query.containsKey("LastUpdate") ? " and `invoice" + (includeDeleted ? "_d" : "") + "`.`DateLastEdited`>=FROM_UNIXTIME(" + query.get("LastUpdate") + ")" : "")
                + (query != null && query.containsKey("CustomerID") ? " and `invoice" + (includeDeleted ? "_d" : "") + "`.`"+settings.getPickerIdColumn()+"` ='" + query.get("CustomerID") + "'" : "")
                + (query != null && query.containsKey("Supplied") ? " and `invoice" + (includeDeleted ? "_d" : "") + "`.`Supplied` ='" + query.get("Supplied") + "'" : "")
                + (query != null && query.containsKey("Paid") ? " and (`invoice" + (includeDeleted ? "_d" : "") + "`.`ReceiptID`>0)=" + query.get("Paid") + "" : "")
                + (query != null && query.containsKey("Currency") ? " and `invoice" + (includeDeleted ? "_d" : "") + "`.`Currency` ='" + query.get("Currency") + "'" : "")
                + (query != null && query.containsKey("Note") ? " and `servicesitems" + (includeDeleted ? "_d" : "") + "`.`Note` LIKE '%" + query.get("Note") + "%'" : "")
                + (query != null && query.containsKey("ItemName") ? " and `services`.`Name` LIKE '%" + query.get("ItemName") + "%'" : "")
                + (query != null && query.containsKey("Qty") ? " and `servicesitems" + (includeDeleted ? "_d" : "") + "`.`Qty` = '" + query.get("Qty") + "'" : "")
                + (query != null && query.containsKey("UnitPrice") ? " and `servicesitems" + (includeDeleted ? "_d" : "") + "`.`UnitPrice` = '" + query.get("UnitPrice") + "'" : "")
                + ((includeAlloc && query != null && query.containsKey("AnonymousName")) ? " and `"+settings.getPickerTable()+"1`.`Name` LIKE '%" + query.get("AnonymousName") + "%'" : "")
                + (query != null && query.containsKey("startDate") ? " and `invoice" + (includeDeleted ? "_d" : "") + "`.`" + query.get("DateObject") + "` BETWEEN '" + query.get("startDate") + "' AND '" + query.get("stopDate") + "'" : "")
                + (query != null && query.containsKey("startTime") ? " and  TIMESTAMP(`invoice" + (includeDeleted ? "_d" : "") + "`.`" + query.get("DateObject") + "`,`invoice" + (includeDeleted ? "_d" : "") + "`.`" + query.get("DateObject") + "_`)"
                        + " BETWEEN '" + query.get("startDate") + " " + query.get("startTime") + "' AND '" + query.get("stopDate") + " " + query.get("stopTime") + "'"
                        : "")
                + (query != null && query.containsKey("orderby") ? " order by `servicesitems" + (includeDeleted ? "_d" : "") + "`.`ID` asc" : "");

    }

    /**
     * Fixes anonymous to true and forwards to customerServiceItemsQuery, which calls the
     * six-parameter builder with the column list on, so the customer columns come from the "1"
     * table and AnonymousName is honoured.
     */
    public static String buildAnonymousServiceItemsQuery(boolean joinEmp, boolean includeDeleted, Map<String, String> query, app.session.SessionSettings settings) {
        return customerServiceItemsQuery(true, joinEmp, includeDeleted, query, settings);
    }

	// Builds SQL fragments for service and product item queries. The customer-name column helper
	// customerNameColumns(boolean, app.session.SessionSettings) is declared elsewhere in this class.



    public static String buildServiceItemsQuery(boolean selectColumns, boolean viewUserName, boolean detailedTables, Map<String, String> predicates, app.session.SessionSettings settings) {
        // Five-parameter overload reading servicesitemsp and invoicep, switched to their "_d"
        // tables by detailedTables. selectColumns decides whether the column list is written, and
        // viewUserName is the anonymous flag for the customer columns and AnonymousName. Items
        // link to invoicep by PInvoiceID, which the PInvoiceID key filters on both sides. DPercent
        // is 5 / 50 × 100 = 10 for a 5 discount on 50. LastUpdate compares DateTime with
        // FROM_UNIXTIME(ts), and orderby sorts by SIID.
        return " " +
                (selectColumns ? " `servicesitemsp" + (detailedTables ? "_d" : "") + "`.*" + customerNameColumns(viewUserName, settings) +
                        ", ("+"`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` "+
                        ",(`ItemDiscount`/`UnitPriceA`)*100 as `DPercent`"+
                        ",`services`.`Name` as `Service`" +
                        ",`invoicep"+ (detailedTables ? "_d" : "")+"`.`DateTime`," +
                        "`invoicep"+ (detailedTables ? "_d" : "")+"`.`DateTime_`," +
                        "`invoicep"+ (detailedTables ? "_d" : "")+"`.`CustomerID`," +
                        "`invoicep"+ (detailedTables ? "_d" : "")+"`.`CustomerIDA`," +
                        "`invoicep"+ (detailedTables ? "_d" : "")+"`.`Currency`," +
                        "`invoicep"+ (detailedTables ? "_d" : "")+"`.`ToGCRate`," +
                        "`invoicep"+ (detailedTables ? "_d" : "")+"`.`LocationID`," +
                        "`invoicep"+ (detailedTables ? "_d" : "")+"`.`UserID`" +
                        ",`services`.`CategoryID`"+
                        ",`categories`.`Name` as `Category`"+
                        " ,`off_locations`.`Name` as `OfficeLocation`":"")+
                        " FROM "+"`invoicep"+ (detailedTables ? "_d" : "")+"`,"+
                        "`servicesitemsp"+ (detailedTables ? "_d" : "")+"` "+
                        ",`"+settings.getPickerTable()+"1`,`"+settings.getPickerTable()+"`" +
                         ",`services` ,`categories`"+
                        ",`off_locations`"+" WHERE "+
                "`invoicep"+ (detailedTables ? "_d" : "")+"`.`LocationID`=`off_locations`.`ID`" +
                " and " +
                "`servicesitemsp"+ (detailedTables ? "_d" : "")+"`.`PInvoiceID` = `invoicep"+ (detailedTables ? "_d" : "")+"`.`ID`"+
                " and " +
                "`servicesitemsp"+ (detailedTables ? "_d" : "")+"`.`ServiceID` = `services`.`ID`"+
                " and "+
                " `services`.`CategoryID` = `categories`.`CategoryID`"+
                " and "+
                "`invoicep"+ (detailedTables ? "_d" : "")+"`.`CustomerIDA`=`"+settings.getPickerTable()+"1`.`ID`"+
                " and "+
                "`invoicep"+ (detailedTables ? "_d" : "")+"`.`CustomerID`=`"+settings.getPickerTable()+"`.`ID`"+
                (predicates!=null&&predicates.containsKey("LocationID")?" and `invoicep"+ (detailedTables ? "_d" : "")+"`.`LocationID` ='" + predicates.get("LocationID") + "'":"")+
                (predicates!=null&&predicates.containsKey("LocationID")?" and `off_locations`.`ID` ='" + predicates.get("LocationID") + "'":"")+
                (predicates!=null&&predicates.containsKey("LocationIDs")?" and `off_locations`.`ID` in ( "+predicates.get("LocationIDs")+" )":"")+
                (predicates!=null&&predicates.containsKey("ServiceID")?" and `servicesitemsp"+ (detailedTables ? "_d" : "")+"`.`ServiceID` ='" + predicates.get("ServiceID") + "'":"")+
                (predicates!=null&&predicates.containsKey("ServiceID")?" and `services`.`ID` ='" + predicates.get("ServiceID") + "'":"")+
                (predicates!=null&&predicates.containsKey("ServiceIDs")?" and `servicesitemsp"+ (detailedTables ? "_d" : "")+"`.`ServiceID` in(" + predicates.get("ServiceIDs") + ")":"")+
                (predicates!=null&&predicates.containsKey("CategoryID")?" and `services`.`CategoryID`='" + predicates.get("CategoryID") + "'":"")+
                (predicates!=null&&predicates.containsKey("UserID")?" and `invoicep"+ (detailedTables ? "_d" : "")+"`.`UserID`='" + predicates.get("UserID") + "'":"")+
                (predicates!=null&&predicates.containsKey("PInvoiceID")?" and `servicesitemsp"+ (detailedTables ? "_d" : "")+"`.`PInvoiceID` ='" + predicates.get("PInvoiceID") + "'":"")+
                (predicates!=null&&predicates.containsKey("PInvoiceID")?" and `invoicep"+ (detailedTables ? "_d" : "")+"`.`ID` ='" + predicates.get("PInvoiceID") + "'":"")+
                (predicates!=null&&predicates.containsKey("CustomerID")?" and `invoicep"+ (detailedTables ? "_d" : "")+"`.`CustomerID` ='" + predicates.get("CustomerID") + "'":"")+
                (predicates!=null&&predicates.containsKey("Currency")?" and `invoicep"+ (detailedTables ? "_d" : "")+"`.`Currency` ='" + predicates.get("Currency") + "'":"")+
                (predicates!=null&&predicates.containsKey("LastUpdate")?" and `invoicep"+ (detailedTables ? "_d" : "")+"`.`DateTime`>=FROM_UNIXTIME(" + predicates.get("LastUpdate") + ")":"") +
                (predicates!=null&&predicates.containsKey("Note")?" and `servicesitemsp"+ (detailedTables ? "_d" : "")+"`.`Note` LIKE '%" + predicates.get("Note") + "%'":"")+
                (predicates!=null&&predicates.containsKey("ItemName")?" and `services`.`Name` LIKE '%" + predicates.get("ItemName") + "%'":"") +
                (predicates!=null&&predicates.containsKey("Qty")?" and `servicesitemsp"+ (detailedTables ? "_d" : "")+"`.`Qty` = '" + predicates.get("Qty") + "'":"") +
                (predicates!=null&&predicates.containsKey("UnitPrice")?" and `servicesitemsp"+ (detailedTables ? "_d" : "")+"`.`UnitPrice` = '" + predicates.get("UnitPrice") + "'":"") +
                ((viewUserName&&predicates!=null&&predicates.containsKey("AnonymousName"))?" and `"+settings.getPickerTable()+"1`.`Name` LIKE '%" + predicates.get("AnonymousName") + "%'":"") +
                (predicates!=null&&predicates.containsKey("startDate")?" and `invoicep"+ (detailedTables ? "_d" : "")+"`.`"+predicates.get("DateObject")+"` BETWEEN '"+predicates.get("startDate")+"' AND '"+predicates.get("stopDate")+"'":"") +
                ((predicates!=null&&predicates.containsKey("startTime"))?" and " +
                        " TIMESTAMP(`invoicep"+ (detailedTables ? "_d" : "")+"`.`"+predicates.get("DateObject")+"`,`invoicep"+ (detailedTables ? "_d" : "")+"`.`"+predicates.get("DateObject")+"_`)" +
                        " BETWEEN '"+predicates.get("startDate")+" "+predicates.get("startTime")+"' AND '"+predicates.get("stopDate")+" "+predicates.get("stopTime")+"'":"") +
                (predicates!=null&&predicates.containsKey("orderby")?" order by `servicesitemsp"+ (detailedTables ? "_d" : "")+"`.`SIID` asc":"")
                ;
    }

    /**
     * Forwards with includeCostColumns false and selectColumns true, so invoice_cust is left out
     * of the columns, FROM and WHERE.
     */
    public static String buildProductItemsQuery(boolean viewUserName, boolean detailedTables, Map<String, String> predicates, app.session.SessionSettings settings) {
        return buildProductItemsDetailQuery(false, true, viewUserName, detailedTables, predicates, settings);
    }
    /**
     * Product line items: each productsitems row joins its invoice, its stock row, which gives the
     * warehouse and product, the product's category and class, both customer tables and the
     * office. includeCostColumns adds invoice_cust to the columns, FROM and WHERE at once;
     * detailedTables adds "_d" to productsitems and invoice; viewUserName is the anonymous flag.
     */
    public static String buildProductItemsDetailQuery(boolean includeCostColumns, boolean selectColumns, boolean viewUserName, boolean detailedTables, Map<String, String> predicates, app.session.SessionSettings settings) {
        // UnitProfit = (UnitPriceA − ItemDiscount) − UnitCostPrice and TotalProfit = UnitProfit ×
        // Qty: UnitPriceA 50, ItemDiscount 5, UnitCostPrice 30 and Qty 3 give UnitPriceE 45,
        // Amount 135, UnitProfit 15, TotalProfit 45 and DPercent 10. The customer filter key is
        // the picker id column name itself, so for column CustomerID the map key is CustomerID.
        // ProductID and StockID each add two tests the joins keep equal, and LocationID tests
        // invoice.LocationID alone.
        return " " +
                (selectColumns ? " `productsitems"+ (detailedTables ? "_d" : "")+"`.*" +
                        ",`warehouses`.`Name` as `WareHouse`" +
                        customerNameColumns(viewUserName, settings) +
                        ", (`Qty`*(`UnitPriceA`-`ItemDiscount`) ) as`Amount`"+
                        ", ("+"`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` "+
                        ", ((`UnitPriceA`-`ItemDiscount`)-`productsitems"+ (detailedTables ? "_d" : "")+"`.`UnitCostPrice`) as `UnitProfit`"+
                        ", ((`UnitPriceA`-`ItemDiscount`)-`productsitems"+ (detailedTables ? "_d" : "")+"`.`UnitCostPrice`)*`Qty` as `TotalProfit`"+
                        ",(`ItemDiscount`/`UnitPriceA`)*100 as `DPercent`"+
                        ",`invoice"+ (detailedTables ? "_d" : "")+"`.`DateTime`," +
                        "`invoice"+ (detailedTables ? "_d" : "")+"`.`DateTimeWritten`," +
                        "`invoice"+ (detailedTables ? "_d" : "")+"`.`DateTime_`," +
                        "`invoice"+ (detailedTables ? "_d" : "")+"`.`DateTimeWritten_`," +
                        "`invoice"+ (detailedTables ? "_d" : "")+"`.`"+settings.getPickerIdColumn()+"`," +
                        "`invoice"+ (detailedTables ? "_d" : "")+"`.`"+settings.getPickerIdColumn()+"A`," +
                        "`invoice"+ (detailedTables ? "_d" : "")+"`.`Supplied`,"+
                        "`invoice"+ (detailedTables ? "_d" : "")+"`.`Paid`>0 as `Paid`,"+
                        "`invoice"+ (detailedTables ? "_d" : "")+"`.`Currency`," +
                        "`invoice"+ (detailedTables ? "_d" : "")+"`.`ToGCRate`," +
                        "`invoice"+ (detailedTables ? "_d" : "")+"`.`LocationID`," +
                        "`invoice"+ (detailedTables ? "_d" : "")+"`.`UserID`" +
                        ",`products`.`Name` as `Product`"+
                        ",`products`.`Measure`"+
                        ",`products`.`MeasureC`"+
                        ",`products`.`CategoryID`"+
                        ",`products`.`ClassID`"+
                        ",`categories`.`Name` as `Category`"+
                        ",`class`.`Name` as `Class`"+
                        ",`stocks`.`SupplierID`"+
                        ",`stocks`.`PID` as `ProductID`"+
                        ",`off_locations`.`Name` as `OfficeLocation`"+(includeCostColumns?", `invoice_cust`.*":"")


                        :"")+
                " FROM "+"`invoice"+ (detailedTables ? "_d" : "")+"`" +
                (includeCostColumns?" ,`invoice_cust`":"")+
                ","+"`productsitems"+ (detailedTables ? "_d" : "")+"`" +
                ",`"+settings.getPickerTable()+"1`,`"+settings.getPickerTable()+"`"+
                ",`stocks` ,`warehouses`,`products`,`categories`,`class`" +
                " ,`off_locations`"+" WHERE "+
                "`productsitems"+ (detailedTables ? "_d" : "")+"`.`InvoiceID` = `invoice"+ (detailedTables ? "_d" : "")+"`.`ID`" +
                " and " +
                " `invoice"+ (detailedTables ? "_d" : "")+"`.`LocationID`=`off_locations`.`ID`" +
                (includeCostColumns? (" and `invoice"+ (detailedTables ? "_d" : "")+"`.`ID` = `invoice_cust`.`__ID`"):"")+
                " and " +
                "`productsitems"+ (detailedTables ? "_d" : "")+"`.`StockID` = `stocks`.`ID`"+
                " and "+
                "`stocks`.`WID` = `warehouses`.`ID`"+
                " and "+
                "`stocks`.`PID` = `products`.`ID`"+
                " and "+
                "`invoice"+ (detailedTables ? "_d" : "")+"`.`"+settings.getPickerIdColumn()+"A`=`"+settings.getPickerTable()+"1`.`ID`"+
                " and "+
                "`invoice"+ (detailedTables ? "_d" : "")+"`.`"+settings.getPickerIdColumn()+"`=`"+settings.getPickerTable()+"`.`ID`"+
                " and "+
                " `products`.`CategoryID` = `categories`.`CategoryID`"+
                " and "+
                "`products`.`ClassID` = `class`.`ClassID`"+

                (predicates!=null&&predicates.containsKey("LocationID")?" and `invoice"+ (detailedTables ? "_d" : "")+"`.`LocationID` ='" + predicates.get("LocationID") + "'":"")+
                (predicates!=null&&predicates.containsKey("LocationIDs")?" and `off_locations`.`ID` in ( "+predicates.get("LocationIDs")+" )":"")+
                (predicates!=null&&predicates.containsKey("ProductID")?" and `stocks`.`PID` ='" + predicates.get("ProductID") + "'":"")+
                (predicates!=null&&predicates.containsKey("ProductID")?" and `products`.`ID`='" + predicates.get("ProductID") + "'":"")+
                (predicates!=null&&predicates.containsKey("ProductIDs")?" and `stocks`.`PID` in(" + predicates.get("ProductIDs") + ")":"")+
                (predicates!=null&&predicates.containsKey("UserID")?" and `invoice"+ (detailedTables ? "_d" : "")+"`.`UserID`='" + predicates.get("UserID") + "'":"")+
                (predicates!=null&&predicates.containsKey("InvoiceID")?" and `productsitems"+ (detailedTables ? "_d" : "")+"`.`InvoiceID` ='" + predicates.get("InvoiceID") + "'":"")+
                (predicates!=null&&predicates.containsKey("InvoiceID")?" and `invoice"+ (detailedTables ? "_d" : "")+"`.`ID` ='" + predicates.get("InvoiceID") + "'":"")+
                (predicates!=null&&predicates.containsKey(settings.getPickerIdColumn())?" and `invoice"+ (detailedTables ? "_d" : "")+"`.`"+settings.getPickerIdColumn()+"` ='" + predicates.get(settings.getPickerIdColumn()) + "'":"")+
                (predicates!=null&&predicates.containsKey("Supplied")?" and `invoice"+ (detailedTables ? "_d" : "")+"`.`Supplied` ='" + predicates.get("Supplied") + "'":"") +
                (predicates!=null&&predicates.containsKey("Paid")?" and (`invoice"+ (detailedTables ? "_d" : "")+"`.`ReceiptID`>0)=" + predicates.get("Paid") + "":"") +
                (predicates!=null&&predicates.containsKey("LastUpdate")?" and `invoice"+ (detailedTables ? "_d" : "")+"`.`DateLastEdited`>=FROM_UNIXTIME(" + predicates.get("LastUpdate") + ")":"") +
                (predicates!=null&&predicates.containsKey("StockID")?" and `productsitems"+ (detailedTables ? "_d" : "")+"`.`StockID` ='" + predicates.get("StockID") + "'":"")+
                (predicates!=null&&predicates.containsKey("StockID")?" and `stocks`.`ID` ='" + predicates.get("StockID") + "'":"")+
                (predicates!=null&&predicates.containsKey("Currency")?" and `invoice"+ (detailedTables ? "_d" : "")+"`.`Currency` ='" + predicates.get("Currency") + "'":"")+
                (predicates!=null&&predicates.containsKey("Note")?" and `productsitems"+ (detailedTables ? "_d" : "")+"`.`Note` LIKE '%" + predicates.get("Note") + "%'":"")+
                (predicates!=null&&predicates.containsKey("ItemName")?" and `products`.`Name` LIKE '%" + predicates.get("ItemName") + "%'":"") +
                (predicates!=null&&predicates.containsKey("Qty")?" and `productsitems"+ (detailedTables ? "_d" : "")+"`.`Qty` = '" + predicates.get("Qty") + "'":"") +
                (predicates!=null&&predicates.containsKey("UnitPrice")?" and `productsitems"+ (detailedTables ? "_d" : "")+"`.`UnitPrice` = '" + predicates.get("UnitPrice") + "'":"") +
                (predicates!=null&&predicates.containsKey("WareHouse")?" and `warehouses`.`Name` LIKE '%" + predicates.get("WareHouse") + "%'":"") +
                (predicates!=null&&predicates.containsKey("WareHouseID")?" and `warehouses`.`ID` = '" + predicates.get("WareHouseID") + "'":"") +
                (predicates!=null&&predicates.containsKey("CategoryID")?" and `products`.`CategoryID`='" + predicates.get("CategoryID") + "'":"")+
                (predicates!=null&&predicates.containsKey("ClassID")?" and `products`.`ClassID`='" + predicates.get("ClassID") + "'":"")+
                (predicates!=null&&predicates.containsKey("SupplierID")?" and `stocks`.`SupplierID`='" + predicates.get("SupplierID") + "'":"")+
                ((viewUserName&&predicates!=null&&predicates.containsKey("AnonymousName"))?" and `"+settings.getPickerTable()+"1`.`Name` LIKE '%" + predicates.get("AnonymousName") + "%'":"") +
                (predicates!=null&&predicates.containsKey("startDate")?" and `invoice"+ (detailedTables ? "_d" : "")+"`.`"+predicates.get("DateObject")+"` BETWEEN '"+predicates.get("startDate")+"' AND '"+predicates.get("stopDate")+"'":"")
                +
                ((predicates!=null&&predicates.containsKey("startTime"))?" and " +

                        " TIMESTAMP(`invoice"+ (detailedTables ? "_d" : "")+"`.`"+predicates.get("DateObject")+"`,`invoice"+ (detailedTables ? "_d" : "")+"`.`"+predicates.get("DateObject")+"_`)" +
                        " BETWEEN '"+predicates.get("startDate")+" "+predicates.get("startTime")+"' AND '"+predicates.get("stopDate")+" "+predicates.get("stopTime")+"'":"") +
                (predicates!=null&&predicates.containsKey("orderby")?" order by `productsitems"+ (detailedTables ? "_d" : "")+"`.`ID` asc":"")
                ;
    }

    /**
     * Returns a parenthesised derived table aliased invoiceitems_view that stacks product lines
     * and service lines from invoice under one column set, so it can stand where a table name
     * goes. It reads the tables without "_d", and settings supplies only the customer id column;
     * no customer tables are joined.
     */
    public static String buildInvoiceItemsUnionQuery(Map<String, String> predicates, app.session.SessionSettings settings) {
        // TypeID tags each row's source: product 42 gives "1-42" and service 7 gives "0-7",
        // keeping IDs from the two item tables apart. AmountGlobal = Qty × (UnitPriceA −
        // ItemDiscount) × ToGCRate: Qty 2, price 10, discount 0 and rate 1.5 give 30. Both halves
        // list columns in the same order, as UNION needs, and names come from the product half, so
        // the service name appears as Name. UNION without ALL drops rows identical in every
        // column. ClassID filters only the product half.
        return "(" +
                " SELECT " +
                " `productsitems`.`ID`"+
                ", concat(1,'-',`products`.`ID`) as `TypeID`"+
                ", `Qty`" +
                ", `UnitPriceA`" +
                ", `ItemDiscount`" +
                ", ("+"`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` "+
                ", (`Qty`*(`UnitPriceA`-`ItemDiscount`) ) as`Amount`"+
                ", (`Qty`*(`UnitPriceA`-`ItemDiscount`)*`invoice`.`ToGCRate`) as `AmountGlobal` "+
                ",`Note`"+
                ",`invoice`.`DateTime`," +
                "`invoice`.`DateTimeWritten`," +
                "`invoice`.`DateTime_`," +
                "`invoice`.`DateTimeWritten_`," +
                "`invoice`.`"+settings.getPickerIdColumn()+"`," +
                "`invoice`.`Currency`," +
                "`invoice`.`ToGCRate`," +
                "`invoice`.`LocationID`," +
                "`invoice`.`UserID`" +
                ",`products`.`Name` "+
                ",`products`.`CategoryID` "+
                " FROM "+"`invoice`"+","+"`productsitems`" +
                ",`stocks`,`products`" +
                " WHERE " +
                "`productsitems`.`InvoiceID` = `invoice`.`ID`" +
                " and " +
                "`productsitems`.`StockID` = `stocks`.`ID`"+
                " and "+
                "`stocks`.`PID` = `products`.`ID`"+
                (predicates!=null&&predicates.containsKey("LocationID")?" and `invoice`.`LocationID` ='" + predicates.get("LocationID") + "'":"")+
                (predicates!=null&&predicates.containsKey("LocationIDs")?" and `invoice`.`LocationID` in ( "+predicates.get("LocationIDs")+" )":"")+
                (predicates!=null&&predicates.containsKey("UserID")?" and `invoice`.`UserID`='" + predicates.get("UserID") + "'":"")+
                (predicates!=null&&predicates.containsKey("InvoiceID")?" and `productsitems`.`InvoiceID` ='" + predicates.get("InvoiceID") + "'":"")+
                (predicates!=null&&predicates.containsKey("InvoiceID")?" and `invoice`.`ID` ='" + predicates.get("InvoiceID") + "'":"")+
                (predicates!=null&&predicates.containsKey(settings.getPickerIdColumn())?" and `invoice`.`"+settings.getPickerIdColumn()+"` ='" + predicates.get(settings.getPickerIdColumn()) + "'":"")+
                (predicates!=null&&predicates.containsKey("Supplied")?" and `invoice`.`Supplied` ='" + predicates.get("Supplied") + "'":"")+
                (predicates!=null&&predicates.containsKey("Currency")?" and `invoice`.`Currency` ='" + predicates.get("Currency") + "'":"")+
                (predicates!=null&&predicates.containsKey("CategoryID")?" and `products`.`CategoryID`='" + predicates.get("CategoryID") + "'":"")+
                (predicates!=null&&predicates.containsKey("ClassID")?" and `products`.`ClassID`='" + predicates.get("ClassID") + "'":"")+
                (predicates!=null&&predicates.containsKey("startDate")?" and `invoice`.`"+predicates.get("DateObject")+"` BETWEEN '"+predicates.get("startDate")+"' AND '"+predicates.get("stopDate")+"'":"")
                +
        " union" +
                " SELECT " +
                " `servicesitems`.`ID`"+
                ", concat(0,'-',`services`.`ID`) as `TypeID`"+
                " ,`Qty`" +
                ", `UnitPriceA`" +
                ", `ItemDiscount`" +

                ", ("+"`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` "+
                ", (`Qty`*(`UnitPriceA`-`ItemDiscount`) ) as`Amount`"+
                ", (`Qty`*(`UnitPriceA`-`ItemDiscount`)*`invoice`.`ToGCRate`) as `AmountGlobal` "+
                ",`Note`"+
                ",`invoice`.`DateTime`," +
                "`invoice`.`DateTimeWritten`," +
                "`invoice`.`DateTime_`," +
                "`invoice`.`DateTimeWritten_`," +
                "`invoice`.`"+settings.getPickerIdColumn()+"`," +
                "`invoice`.`Currency`," +
                "`invoice`.`ToGCRate`," +
                "`invoice`.`LocationID`," +
                "`invoice`.`UserID`" +
                ",`services`.`Name` " +
                ",`services`.`CategoryID` "+

                " FROM "+"`invoice`"+","+"`servicesitems`" +
                ",`services`" +
                " WHERE " +
                "`servicesitems`.`InvoiceID` = `invoice`.`ID`" +
                " and " +
                "`servicesitems`.`ServiceID` = `services`.`ID`" +

                (predicates!=null&&predicates.containsKey("LocationID")?" and `invoice`.`LocationID` ='" + predicates.get("LocationID") + "'":"")+
                (predicates!=null&&predicates.containsKey("LocationIDs")?" and `invoice`.`LocationID` in ( "+predicates.get("LocationIDs")+" )":"")+
                (predicates!=null&&predicates.containsKey("UserID")?" and `invoice`.`UserID`='" + predicates.get("UserID") + "'":"")+
                (predicates!=null&&predicates.containsKey("InvoiceID")?" and `servicesitems`.`InvoiceID` ='" + predicates.get("InvoiceID") + "'":"")+
                (predicates!=null&&predicates.containsKey("InvoiceID")?" and `invoice`.`ID` ='" + predicates.get("InvoiceID") + "'":"")+
                (predicates!=null&&predicates.containsKey(settings.getPickerIdColumn())?" and `invoice`.`"+settings.getPickerIdColumn()+"` ='" + predicates.get(settings.getPickerIdColumn()) + "'":"")+
                (predicates!=null&&predicates.containsKey("Supplied")?" and `invoice`.`Supplied` ='" + predicates.get("Supplied") + "'":"")+
                (predicates!=null&&predicates.containsKey("Currency")?" and `invoice`.`Currency` ='" + predicates.get("Currency") + "'":"")+
                (predicates!=null&&predicates.containsKey("CategoryID")?" and `services`.`CategoryID`='" + predicates.get("CategoryID") + "'":"")+
                (predicates!=null&&predicates.containsKey("startDate")?" and `invoice`.`"+predicates.get("DateObject")+"` BETWEEN '"+predicates.get("startDate")+"' AND '"+predicates.get("stopDate")+"'":"")
                + ") as `invoiceitems_view`";
    }




    /**
     * Forwards with selectColumns true, so the column list is always written; pickerAjaxEnabled is
     * passed on as the anonymous flag for the customer names and the AnonymousName filter.
     */
    public static String productItemsSearch(boolean pickerAjaxEnabled, boolean draft, Map<String, String> filters, app.session.SessionSettings cs) {
        return productItemsSql(true, pickerAjaxEnabled, draft, filters, cs);
    }

    // The draft flag switches every invoice table to its "_d" counterpart.
    public static String productItemsSql(boolean selectColumns, boolean pickerAjaxEnabled, boolean draft, Map<String, String> filters, app.session.SessionSettings cs) {
        // Product lines on the productsitemsp tables, linked to invoicep by PInvoiceID, with draft
        // adding "_d" to both. pickerAjaxEnabled is the anonymous flag for customerNameColumns and
        // gates AnonymousName. The customer filter is keyed by the picker id column name. No
        // Amount or profit columns are produced, LastUpdate compares invoicep.DateTime with
        // FROM_UNIXTIME(ts), and orderby sorts by PIID.
        return " "
                + (selectColumns ? " `productsitemsp" + (draft ? "_d" : "") + "`.*"
                + ",`warehouses`.`Name` as `WareHouse`" + customerNameColumns(pickerAjaxEnabled, cs) + ""
                + ", (`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` "
                + ",(`ItemDiscount`/`UnitPriceA`)*100 as `DPercent`" + ",`invoicep" + (draft ? "_d" : "") + "`.`DateTime`"
                + ",`invoicep" + (draft ? "_d" : "") + "`.`DateTime_`"
                + ",`invoicep" + (draft ? "_d" : "") + "`.`" + cs.getPickerIdColumn() + "`"
                + ",`invoicep" + (draft ? "_d" : "") + "`.`" + cs.getPickerIdColumn() + "A`"
                + ",`invoicep" + (draft ? "_d" : "") + "`.`Currency`"
                + ",`invoicep" + (draft ? "_d" : "") + "`.`ToGCRate`"
                + ",`invoicep" + (draft ? "_d" : "") + "`.`LocationID`"
                + ",`invoicep" + (draft ? "_d" : "") + "`.`UserID`" + ",`products`.`Name` as `Product`,`products`.`Measure`"
                + ",`products`.`MeasureC`,`products`.`CategoryID`"
                + ",`products`.`ClassID`,`categories`.`Name` as `Category`"
                + ",`class`.`Name` as `Class`,`stocks`.`SupplierID`,`stocks`.`PID` as `ProductID`" + ",`off_locations`.`Name` as `OfficeLocation`"
                : "")
                + " FROM "
                + "`invoicep" + (draft ? "_d" : "") + "`"
                + ",`productsitemsp" + (draft ? "_d" : "") + "`"
                + ",`" + cs.getPickerTable() + "1`," + "`" + cs.getPickerTable() + "`"
                + ",`stocks` ," + "`warehouses`,`products`,`categories`,`class`"
                + " ,`off_locations`"
                + " WHERE "
                + "`productsitemsp" + (draft ? "_d" : "") + "`.`PInvoiceID` = `invoicep" + (draft ? "_d" : "") + "`.`ID`"
                + " and  `invoicep" + (draft ? "_d" : "") + "`.`LocationID`=`off_locations`.`ID`"
                + " and `productsitemsp" + (draft ? "_d" : "") + "`.`StockID` = `stocks`.`ID`"
                + " and `stocks`.`WID` = `warehouses`.`ID`"
                + " and `stocks`.`PID` = `products`.`ID`"
                + " and `invoicep" + (draft ? "_d" : "") + "`.`" + cs.getPickerIdColumn() + "A`=`" + cs.getPickerTable() + "1`.`ID`"
                + " and `invoicep" + (draft ? "_d" : "") + "`.`" + cs.getPickerIdColumn() + "`=`" + cs.getPickerTable() + "`.`ID`"
                + " and  `products`.`CategoryID` = `categories`.`CategoryID`"
                + " and `products`.`ClassID` = `class`.`ClassID`"
                + (filters != null && filters.containsKey("LocationID") ? (" and `invoicep" + (draft ? "_d" : "") + "`.`LocationID` ='" + filters.get("LocationID") + "'") : "")
                + (filters != null && filters.containsKey("LocationIDs") ? (" and `off_locations`.`ID` in ( " + filters.get("LocationIDs") + " )") : "")
                + (filters != null && filters.containsKey("ProductID") ? (" and `stocks`.`PID` ='" + filters.get("ProductID") + "'") : "")
                + (filters != null && filters.containsKey("ProductID") ? (" and `products`.`ID`='" + filters.get("ProductID") + "'") : "")
                + (filters != null && filters.containsKey("ProductIDs") ? (" and `stocks`.`PID` in(" + filters.get("ProductIDs") + ")") : "")
                + (filters != null && filters.containsKey("UserID") ? (" and `invoicep" + (draft ? "_d" : "") + "`.`UserID`='" + filters.get("UserID") + "'") : "")
                + (filters != null && filters.containsKey("PInvoiceID") ? (" and `productsitemsp" + (draft ? "_d" : "") + "`.`PInvoiceID` ='" + filters.get("PInvoiceID") + "'") : "")
                + (filters != null && filters.containsKey("PInvoiceID") ? (" and `invoicep" + (draft ? "_d" : "") + "`.`ID` ='" + filters.get("PInvoiceID") + "'") : "")
                + (filters != null && filters.containsKey(cs.getPickerIdColumn()) ? (" and `invoicep" + (draft ? "_d" : "") + "`.`" + cs.getPickerIdColumn() + "` ='" + filters.get(cs.getPickerIdColumn()) + "'") : "")
                + (filters != null && filters.containsKey("StockID") ? (" and `productsitemsp" + (draft ? "_d" : "") + "`.`StockID` ='" + filters.get("StockID") + "'") : "")
                + (filters != null && filters.containsKey("StockID") ? (" and `stocks`.`ID` ='" + filters.get("StockID") + "'") : "")
                + (filters != null && filters.containsKey("Currency") ? (" and `invoicep" + (draft ? "_d" : "") + "`.`Currency` ='" + filters.get("Currency") + "'") : "")
                + (filters != null && filters.containsKey("LastUpdate") ? (" and `invoicep" + (draft ? "_d" : "") + "`.`DateTime`>=FROM_UNIXTIME(" + filters.get("LastUpdate") + ")") : "")
                + (filters != null && filters.containsKey("Note") ? (" and `productsitemsp" + (draft ? "_d" : "") + "`.`Note` LIKE '%" + filters.get("Note") + "%'") : "")
                + (filters != null && filters.containsKey("ItemName") ? (" and `products`.`Name` LIKE '%" + filters.get("ItemName") + "%'") : "")
                + (filters != null && filters.containsKey("Qty") ? (" and `productsitemsp" + (draft ? "_d" : "") + "`.`Qty` = '" + filters.get("Qty") + "'") : "")
                + (filters != null && filters.containsKey("UnitPrice") ? (" and `productsitemsp" + (draft ? "_d" : "") + "`.`UnitPrice` = '" + filters.get("UnitPrice") + "'") : "")
                + (filters != null && filters.containsKey("WareHouse") ? (" and `warehouses`.`Name` LIKE '%" + filters.get("WareHouse") + "%'") : "")
                + (filters != null && filters.containsKey("WareHouseID") ? (" and `warehouses`.`ID` = '" + filters.get("WareHouseID") + "'") : "")
                + (filters != null && filters.containsKey("CategoryID") ? (" and `products`.`CategoryID`='" + filters.get("CategoryID") + "'") : "")
                + (filters != null && filters.containsKey("ClassID") ? (" and `products`.`ClassID`='" + filters.get("ClassID") + "'") : "")
                + (filters != null && filters.containsKey("SupplierID") ? " and `stocks`.`SupplierID`='" + filters.get("SupplierID") + "'" : "")
                + (pickerAjaxEnabled && filters != null && filters.containsKey("AnonymousName") ? " and `" + cs.getPickerTable() + "1`.`Name` LIKE '%" + filters.get("AnonymousName") + "%'" : "")
                + (filters != null && filters.containsKey("startDate") ? " and `invoicep" + (draft ? "_d" : "") + "`.`" + filters.get("DateObject") + "` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'" : "")
                + (filters != null && filters.containsKey("startTime") ? (" and  TIMESTAMP(`invoicep" + (draft ? "_d" : "") + "`.`" + filters.get("DateObject") + "`,`invoicep" + (draft ? "_d" : "") + "`.`" + filters.get("DateObject") + "_`)"
                + " BETWEEN '" + filters.get("startDate") + " " + filters.get("startTime") + "' AND '" + filters.get("stopDate") + " " + filters.get("stopTime") + "'") : "")
                + (filters != null && filters.containsKey("orderby") ? (" order by `productsitemsp" + (draft ? "_d" : "") + "`.`PIID` asc") : "");


    }

    /**
     * Forwards to invoiceSql with selectColumns true.
     */
    public static String invoiceSearch(String editDays, boolean pickerAjaxEnabled, boolean draft, Map<String, String> filters, app.session.SessionSettings cs) {
        return invoiceSql(true, editDays, pickerAjaxEnabled, draft, filters, cs);
    }

    /**
     * Invoice headers from invoice or, with draft, invoice_d, joined to invoice_cust (which has no
     * "_d" variant here), both customer tables and off_locations. Only the column list depends on
     * selectColumns; editDays feeds both the Editable column and the Editable filter. The
     * PRegistered key filters column SRPartReg, and CustomerID tests the configured picker id
     * column.
     */
    public static String invoiceSql(boolean selectColumns, String editDays, boolean pickerAjaxEnabled, boolean draft, Map<String, String> filters, app.session.SessionSettings cs) {
        // The Paid key picks one of three conditions: "1" requires Paid ≥ Total + Vat + CTax, "-1"
        // requires Paid = 0, and any other value means partly paid, 0 < Paid < that total. With
        // Total 100, Vat 10 and CTax 0: Paid 110 passes "1", Paid 0 passes "-1", and Paid 50
        // passes any other value such as "0". Total_Vat and DPercent follow the formulas of
        // buildInvoiceQuery.
        return " "
                + (selectColumns ? " `invoice" + (draft ? "_d" : "") + "`.* "
                + ",`Total`+`Vat`+`CTax` as `Total_Vat`"
                + ",(`Discount` /(`Total`+(`VatInclusive`*`Vat`)+(`VatInclusive`*`CTax`)+`Discount`))*100 as `DPercent`"
                + customerNameColumns(pickerAjaxEnabled, cs) + " , DATE_ADD(`invoice" + (draft ? "_d" : "") + "`.`DateTimeWritten`,INTERVAL " + editDays + " DAY)>=UTC_TIMESTAMP() as `Editable`"
                + ", `invoice_cust`.*" + "  " + " ,`off_locations`.`Name` as `OfficeLocation`"
                : "")
                + " FROM "
                + "`invoice" + (draft ? "_d" : "") + "`" + ",`invoice_cust` "
                + ",`" + cs.getPickerTable() + "1`,"
                + "`" + cs.getPickerTable() + "`"
                + ",`off_locations`"
                + " WHERE "
                + "`invoice" + (draft ? "_d" : "") + "`.`ID` = `invoice_cust`.`__ID`"
                + " and `invoice" + (draft ? "_d" : "") + "`.`LocationID`=`off_locations`.`ID`"
                + "and `invoice" + (draft ? "_d" : "") + "`.`" + cs.getPickerIdColumn() + "A`=`" + cs.getPickerTable() + "1`.`ID`"
                + " and `invoice" + (draft ? "_d" : "") + "`.`" + cs.getPickerIdColumn() + "`=`" + cs.getPickerTable() + "`.`ID`"
                + (filters != null && filters.containsKey("ID") ? (" and `invoice" + (draft ? "_d" : "") + "`.`ID`='" + filters.get("ID") + "'") : "")
                + (filters != null && filters.containsKey("OF_ID") ? (" and `invoice" + (draft ? "_d" : "") + "`.`OF_ID`='" + filters.get("OF_ID") + "'") : "")
                + (filters != null && filters.containsKey("Supplied") ? (" and `invoice" + (draft ? "_d" : "") + "`.`Supplied`='" + filters.get("Supplied") + "'") : "")
                + (filters != null && filters.containsKey("PRegistered") ? (" and `invoice" + (draft ? "_d" : "") + "`.`SRPartReg`='" + filters.get("PRegistered") + "'") : "")
                + (filters != null && filters.containsKey("CustomerID") ? (" and `invoice" + (draft ? "_d" : "") + "`.`" + cs.getPickerIdColumn() + "`='" + filters.get("CustomerID") + "'") : "")
                + (filters != null && filters.containsKey("LocationID") ? (" and `invoice" + (draft ? "_d" : "") + "`.`LocationID`='" + filters.get("LocationID") + "'") : "")
                + (filters != null && filters.containsKey("LocationID") ? (" and `off_locations`.`ID` ='" + filters.get("LocationID") + "'") : "")
                + (filters != null && filters.containsKey("LocationIDs") ? (" and `off_locations`.`ID` in ( " + filters.get("LocationIDs") + " )") : "")
                + (filters != null && filters.containsKey("UserID") ? (" and `invoice" + (draft ? "_d" : "") + "`.`UserID`='" + filters.get("UserID") + "'") : "")
                + (filters != null && filters.containsKey("Currency") ? (" and `invoice" + (draft ? "_d" : "") + "`.`Currency`='" + filters.get("Currency") + "'") : "")
                + (filters != null && filters.containsKey("Total") ? (" and `invoice" + (draft ? "_d" : "") + "`.`Total` LIKE '%" + filters.get("Total") + "%'") : "")
                + (filters != null && filters.containsKey("Vat") ? (" and `invoice" + (draft ? "_d" : "") + "`.`Vat` LIKE '%" + filters.get("Vat") + "%'") : "")
                + (filters != null && filters.containsKey("Notes") ? (" and `invoice" + (draft ? "_d" : "") + "`.`Notes` LIKE '%" + filters.get("Notes") + "%'") : "")
                + (filters != null && filters.containsKey("LastUpdate") ? (" and `invoice" + (draft ? "_d" : "") + "`.`DateLastEdited`>=FROM_UNIXTIME(" + filters.get("LastUpdate") + ")") : "")
                + (filters != null && filters.containsKey("Paid") ? (filters.get("Paid").equals("1") ? " and `Paid` >=(`Total`+`Vat`+`CTax`)"
                        : (filters.get("Paid").equals("-1") ? " and `Paid` = 0" : " and `Paid` > 0 and `Paid` < (`Total`+`Vat`+`CTax`) ")) : "")
                + (pickerAjaxEnabled && filters != null && filters.containsKey("AnonymousName") ? " and `" + cs.getPickerTable() + "1`.`Name` LIKE '%" + filters.get("AnonymousName") + "%'" : "")
                + (filters != null && filters.containsKey("startDate") ? " and `invoice" + (draft ? "_d" : "") + "`.`" + filters.get("DateObject") + "` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'" : "")
                + (filters != null && filters.containsKey("startTime") ? (" and  TIMESTAMP(`invoice" + (draft ? "_d" : "") + "`.`" + filters.get("DateObject") + "`,`invoice" + (draft ? "_d" : "") + "`.`" + filters.get("DateObject") + "_`)"
                + " BETWEEN '" + filters.get("startDate") + " " + filters.get("startTime") + "' AND '" + filters.get("stopDate") + " " + filters.get("stopTime") + "'") : "")
                + (filters != null && filters.containsKey("Editable") ? (" and DATE_ADD(`invoice" + (draft ? "_d" : "") + "`.`DateTimeWritten`,INTERVAL " + editDays + " DAY)>=UTC_TIMESTAMP()") : "")
                + (filters != null && filters.containsKey("orderby") ? (" order by `invoice" + (draft ? "_d" : "") + "`.`ID` asc") : "");

    }

    /**
     * Customer journal entries from journals or, with draft, journals_d, joined to the main picker
     * table and off_locations; customerNameColumns(cs) is used because it needs no "1" table. The
     * customer link is the literal CustomerID column. Editable counts editDays from DateTime.
     */
    public static String journalSql(String editDays, boolean draft, Map<String, String> filters, app.session.SessionSettings cs) {
        // Each key adds one condition; with a null map only the two joins remain. Issuedby and
        // Type are exact matches, Amount and Remarks substring matches, startDate always compares
        // DateTime, and LastUpdate splits the timestamp into DateTime and DateTime_ tests.
        return
                "  `journals" + (draft ? "_d" : "") + "`.*"
                + customerNameColumns(cs) + ""
                + " , DATE_ADD(`journals" + (draft ? "_d" : "") + "`.`DateTime`,INTERVAL " + editDays + " DAY)>=UTC_TIMESTAMP() as `Editable`"
                + " "
                + " ,`off_locations`.`Name` as `OfficeLocation`"
                + " FROM "
                + "`journals" + (draft ? "_d" : "") + "`"
                + " ,`" + cs.getPickerTable() + "`"
                + " ,`off_locations`"
                + " WHERE "
                + "`journals" + (draft ? "_d" : "") + "`.`LocationID`=`off_locations`.`ID`"
                + " and `journals" + (draft ? "_d" : "") + "`.`CustomerID`=`" + cs.getPickerTable() + "`.`ID`"
                + (filters != null && filters.containsKey("ID") ? (" and `journals" + (draft ? "_d" : "") + "`.`ID`='" + filters.get("ID") + "'") : "")
                + (filters != null && filters.containsKey("CustomerID") ? (" and `journals" + (draft ? "_d" : "") + "`.`CustomerID`='" + filters.get("CustomerID") + "'") : "")
                + (filters != null && filters.containsKey("LocationID") ? (" and `journals" + (draft ? "_d" : "") + "`.`LocationID`='" + filters.get("LocationID") + "'") : "")
                + (filters != null && filters.containsKey("LocationID") ? (" and `off_locations`.`ID` ='" + filters.get("LocationID") + "'") : "")
                + (filters != null && filters.containsKey("LocationIDs") ? (" and `off_locations`.`ID` in ( " + filters.get("LocationIDs") + " )") : "")
                + (filters != null && filters.containsKey("Issuedby") ? (" and `journals" + (draft ? "_d" : "") + "`.`Issuedby`='" + filters.get("Issuedby") + "'") : "")
                + (filters != null && filters.containsKey("Currency") ? (" and `journals" + (draft ? "_d" : "") + "`.`Currency`='" + filters.get("Currency") + "'") : "")
                + (filters != null && filters.containsKey("Amount") ? (" and `journals" + (draft ? "_d" : "") + "`.`Amount` LIKE '%" + filters.get("Amount") + "%'") : "")
                + (filters != null && filters.containsKey("LastUpdate") ? (" and `journals" + (draft ? "_d" : "") + "`.`DateTime`>=DATE(FROM_UNIXTIME(" + filters.get("LastUpdate") + ")) and `journals"+ (draft ? "_d" : "") + "`.`DateTime_`>=TIME(FROM_UNIXTIME(" + filters.get("LastUpdate") + "))") : "")
                + (filters != null && filters.containsKey("Type") ? (" and `journals" + (draft ? "_d" : "") + "`.`Type` ='" + filters.get("Type") + "'") : "")

                + (filters != null && filters.containsKey("Remarks") ? (" and `journals" + (draft ? "_d" : "") + "`.`Remarks` LIKE '%" + filters.get("Remarks") + "%'") : "")
                + (filters != null && filters.containsKey("startDate") ? (" and `journals" + (draft ? "_d" : "") + "`.`DateTime` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'") : "")
                + (filters != null && filters.containsKey("Editable") ? (" and DATE_ADD(`journals" + (draft ? "_d" : "") + "`.`DateTime`,INTERVAL " + editDays + " DAY)>=UTC_TIMESTAMP()") : "")
                + (filters != null && filters.containsKey("orderby") ? (" order by `journals" + (draft ? "_d" : "") + "`.`ID` asc") : "");

    }
	
	/**
	 * Supplier journal entries joined to suppliers and off_locations; no customer settings are
	 * involved. SupplierName is the first 20 characters of CompanyName, so a 25-character name is
	 * cut to 20. The filters follow journalSql, with SupplierID in place of CustomerID.
	 */
	public static String supplierJournalSql(String editDays, Map<String, String> filters) {
        // Editable: with editDays "5", an entry dated three days ago puts DateTime plus five days
        // in the future and gives 1; one dated six days ago gives 0.
        return    "  `supp_journals`.*,LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`"
				+ " , DATE_ADD(`supp_journals`.`DateTime`,INTERVAL " + editDays + " DAY)>=UTC_TIMESTAMP() as `Editable`"
                + "  "
                + " ,`off_locations`.`Name` as `OfficeLocation`"
                + " FROM `supp_journals`,`suppliers`"
                + " ,`off_locations`"
                + " WHERE "
                + "`supp_journals`.`LocationID`=`off_locations`.`ID`"
                + " and `supp_journals`.`SupplierID`=`suppliers`.`ID`"
                + (filters != null && filters.containsKey("ID") ? (" and `supp_journals`.`ID`='" + filters.get("ID") + "'") : "")
                + (filters != null && filters.containsKey("SupplierID") ? (" and `supp_journals`.`SupplierID`='" + filters.get("SupplierID") + "'") : "")
                + (filters != null && filters.containsKey("LocationID") ? (" and `supp_journals`.`LocationID`='" + filters.get("LocationID") + "'") : "")
                + (filters != null && filters.containsKey("LocationID") ? (" and `off_locations`.`ID` ='" + filters.get("LocationID") + "'") : "")
                + (filters != null && filters.containsKey("LocationIDs") ? (" and `off_locations`.`ID` in ( " + filters.get("LocationIDs") + " )") : "")
                + (filters != null && filters.containsKey("Issuedby") ? (" and `supp_journals`.`Issuedby`='" + filters.get("Issuedby") + "'") : "")
                + (filters != null && filters.containsKey("Currency") ? (" and `supp_journals`.`Currency`='" + filters.get("Currency") + "'") : "")
                + (filters != null && filters.containsKey("Amount") ? (" and `supp_journals`.`Amount` LIKE '%" + filters.get("Amount") + "%'") : "")
				+ (filters != null && filters.containsKey("Type") ? (" and `supp_journals`.`Type` ='" + filters.get("Type") + "'") : "")

                + (filters != null && filters.containsKey("Remarks") ? (" and `supp_journals`.`Remarks` LIKE '%" + filters.get("Remarks") + "%'") : "")
                + (filters != null && filters.containsKey("LastUpdate") ? (" and `supp_journals`.`DateTime`>=DATE(FROM_UNIXTIME(" + filters.get("LastUpdate") + ")) and `supp_journals`.`DateTime_`>=TIME(FROM_UNIXTIME(" + filters.get("LastUpdate") + "))") : "")
                + (filters != null && filters.containsKey("startDate") ? (" and `supp_journals`.`DateTime` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'") : "")
                + (filters != null && filters.containsKey("Editable") ? (" and DATE_ADD(`supp_journals`.`DateTime`,INTERVAL " + editDays + " DAY)>=UTC_TIMESTAMP()") : "")
                + (filters != null && filters.containsKey("orderby") ? (" order by `supp_journals`.`ID` asc") : "");

    }



	
	/**
	 * Requisitions joined to office location and department, so a requisition whose LocationID or
	 * DeptID has no row is dropped. Status and Priority are exact matches, Requester and
	 * Description substring matches, startDate uses DateObject for the column, and LastUpdate
	 * splits the timestamp into a DateTime date test and a DateTime_ time test.
	 */
	public static String requisitionSelect(Map<String, String> params) {
		return "  `requisition`.*  "
		+",`off_locations`.`Name` as `OfficeLocation`, `depts`.`Name` as `Depts`" 
		+" FROM `requisition` ,`off_locations`,`depts`" 
		+" WHERE `requisition`.`LocationID`=`off_locations`.`ID`"
							+" and `requisition`.`DeptID`=`depts`.`ID`"
							+(params != null && params.containsKey("ID") ? " and `requisition`.`ID`='" + params.get("ID") + "'" : "")
							+(params != null && params.containsKey("IDs") ? " and `requisition`.`ID` in (" + params.get("IDs") + ")" : "")
							+(params != null && params.containsKey("Status") ? " and `requisition`.`Status`='" + params.get("Status") + "'"
									: "")
							+(params != null && params.containsKey("Priority") ? " and `requisition`.`Priority`='" + params.get("Priority") + "'"
									: "")
							+(params != null && params.containsKey("UserID") ? " and `requisition`.`UserID`='" + params.get("UserID") + "'" : "")
							+(params != null && params.containsKey("LocationID") ? " and `requisition`.`LocationID`='" + params.get("LocationID") + "'"
									: "")
							+(params != null && params.containsKey("LocationID") ? " and `off_locations`.`ID` ='" + params.get("LocationID") + "'"
									: "")
							+(params != null && params.containsKey("LocationIDs") ? " and `off_locations`.`ID` in ( "
									+ params.get("LocationIDs") + " )" : "")
							+(params != null && params.containsKey("DeptID") ? " and `requisition`.`DeptID`='" + params.get("DeptID") + "'" : "")
							+(params != null && params.containsKey("Requester") ? " and `requisition`.`Requester`  LIKE '%" + params.get("Requester")
									+ "%'" : "")
							+(params != null && params.containsKey("Description") ? " and `requisition`.`Description`  LIKE '%"
									+ params.get("Description") + "%'" : "")
							+(params != null && params.containsKey("startDate") ? " and `requisition`.`" + params.get("DateObject") + "` BETWEEN '"
									+ params.get("startDate") + "' AND '" + params.get("stopDate") + "'" : "")
							+(params != null && params.containsKey("LastUpdate")
									? " and `requisition`.`DateTime`>=DATE(FROM_UNIXTIME(" + params.get("LastUpdate")
											+ ")) and `requisition`.`DateTime_`>=TIME(FROM_UNIXTIME(" + params.get("LastUpdate") + "))"
									: "")
							+(params != null && params.containsKey("orderby") ? " order by `requisition`.`ID` asc" : "");
	}

	/**
	 * Supplier invoices with supplier and office. AmountNoTax = Amount − WHTax, so Amount 1000 and
	 * WHTax 50 give 950. Supplier is the full CompanyName and SupplierName its first 20
	 * characters.
	 */
	public static String supplierInvoiceSelect(Map<String, String> params) {
		// PaymentStatus and SupplierID are exact matches; BatchRefNo and Description are substring
		// matches; startDate compares the column named by DateObject; LocationID is tested on both
		// the invoice and off_locations.
		return "  `supplier_invoice`.*"
		+",(`Amount`-`WHTax`) as `AmountNoTax`"
		+",`suppliers`.`CompanyName` as `Supplier`,LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`"
		+" ,`off_locations`.`Name` as `OfficeLocation`" +" FROM `supplier_invoice` ,`off_locations`,`suppliers`"
				+" WHERE `supplier_invoice`.`LocationID`=`off_locations`.`ID`"
							+" and `supplier_invoice`.`SupplierID`=`suppliers`.`ID`"
							+(params != null && params.containsKey("ID") ? " and `supplier_invoice`.`ID`='" + params.get("ID") + "'" : "")
							+(params != null && params.containsKey("IDs") ? " and `supplier_invoice`.`ID` in (" + params.get("IDs") + ")" : "")
							+(params != null && params.containsKey("PaymentStatus")
									? " and `supplier_invoice`.`PaymentStatus`='" + params.get("PaymentStatus") + "'" : "")
							+(params != null && params.containsKey("SupplierID")
									? " and `supplier_invoice`.`SupplierID`='" + params.get("SupplierID") + "'" : "")
							+(params != null && params.containsKey("UserID") ? " and `supplier_invoice`.`UserID`='" + params.get("UserID") + "'"
									: "")
							+(params != null && params.containsKey("LocationID")
									? " and `supplier_invoice`.`LocationID`='" + params.get("LocationID") + "'" : "")
							+(params != null && params.containsKey("LocationID") ? " and `off_locations`.`ID` ='" + params.get("LocationID") + "'"
									: "")
							+(params != null && params.containsKey("LocationIDs") ? " and `off_locations`.`ID` in ( "
									+ params.get("LocationIDs") + " )" : "")
							+(params != null && params.containsKey("BatchRefNo")
									? " and `supplier_invoice`.`BatchRefNo`  LIKE '%" + params.get("BatchRefNo") + "%'" : "")
							+(params != null && params.containsKey("Description")
									? " and `supplier_invoice`.`Description`  LIKE '%" + params.get("Description") + "%'" : "")
							+(params != null && params.containsKey("startDate")
									? " and `supplier_invoice`.`" + params.get("DateObject") + "` BETWEEN '" + params.get("startDate")
											+ "' AND '" + params.get("stopDate") + "'"
									: "")
							+(params != null && params.containsKey("orderby") ? " order by `supplier_invoice`.`ID` asc" : "");
	}

	/**
	 * Leave requests with the staff member's EmployeeID, Designation, LocationID and department.
	 * StaffName uses plain concat of Title, FirstName, MiddleName and LastName, so a NULL in any
	 * part, MiddleName included, makes StaffName NULL.
	 */
	public static String staffLeaveSelect(Map<String, String> params) {
		// DeptID filters staff.DeptID rather than a leave column; ApprovalStatus and LeaveType are
		// exact; ReasonForLeave and HOD_Supervisor_Remarks are substring matches; startDate uses
		// DateObject.
		return "  `staffleave`.* "
		+",concat(`staff`.`Title`,' ',`staff`.`FirstName`,' ',`staff`.`MiddleName`,' ',`staff`.`LastName`) as `StaffName` "
		+",`staff`.`EmployeeID` "
		+",`staff`.`Designation` "
		+",`staff`.`LocationID` " 
		+", `depts`.`Name` as `Depts`" 
		+" FROM `staffleave` ,`staff`,`depts`"
				+" WHERE `staffleave`.`StaffID`=`staff`.`ID` and `staff`.`DeptID`=`depts`.`ID`"
							+(params != null && params.containsKey("ID") ? " and `staffleave`.`ID`='" + params.get("ID") + "'" : "")
							+(params != null && params.containsKey("IDs") ? " and `staffleave`.`ID` in (" + params.get("IDs") + ")" : "")
							+(params != null && params.containsKey("ApprovalStatus")
									? " and `staffleave`.`ApprovalStatus`='" + params.get("ApprovalStatus") + "'" : "")
							+(params != null && params.containsKey("LeaveType")
									? " and `staffleave`.`LeaveType`='" + params.get("LeaveType") + "'" : "")
							+(params != null && params.containsKey("StaffID") ? " and `staffleave`.`StaffID`='" + params.get("StaffID") + "'"
									: "")
							+(params != null && params.containsKey("DeptID") ? " and `staff`.`DeptID`='" + params.get("DeptID") + "'" : "")
							+(params != null && params.containsKey("ReasonForLeave")
									? " and `staffleave`.`ReasonForLeave`  LIKE '%" + params.get("ReasonForLeave") + "%'" : "")
							+(params != null && params.containsKey("HOD_Supervisor_Remarks")
									? " and `staffleave`.`HOD_Supervisor_Remarks`  LIKE '%" + params.get("HOD_Supervisor_Remarks") + "%'"
									: "")
							+(params != null && params.containsKey("startDate")
									? " and `staffleave`.`" + params.get("DateObject") + "` BETWEEN '" + params.get("startDate") + "' AND '"
											+ params.get("stopDate") + "'"
									: "")
							+(params != null && params.containsKey("orderby") ? " order by `staffleave`.`ID` asc" : "");
	}

	/**
	 * Reads achievements alone; "WHERE 1" lets every filter start with " and". Text fields are
	 * substring matches, and startDate compares the Date column between startDate and stopDate.
	 */
	public static String achievementsSelect(Map<String, String> params) {
		return " `achievements`.* "
						+" FROM `achievements` WHERE 1 "
					+(params != null && params.containsKey("ID") ? " and `achievements`.`ID` ='" + params.get("ID") + "'" : "")
					+(params != null && params.containsKey("LocationID") ? " and `achievements`.`LocationID` ='"+params.get("LocationID")+"'" : "")
					+(params != null && params.containsKey("LocationIDs") ? " and `achievements`.`LocationID` in ( " + params.get("LocationIDs") + " )" : "")
					+(params != null && params.containsKey("UserID") ? " and `achievements`.`UserID` ='" + params.get("UserID") + "'" : "")
					+(params != null && params.containsKey("Achievements") ? " and `achievements`.`Achievements` LIKE '%" + params.get("Achievements") + "%'" : "")
					+(params != null && params.containsKey("Challenges") ? " and `achievements`.`Challenges` LIKE '%" + params.get("Challenges") + "%'" : "")
					+(params != null && params.containsKey("Comments") ? " and `achievements`.`Comments` LIKE '%" + params.get("Comments") + "%'" : "")
					+(params != null && params.containsKey("ProposedSolutions") ? " and `achievements`.`ProposedSolutions` LIKE '%" + params.get("ProposedSolutions") + "%'" : "")
					+(params != null && params.containsKey("startDate") ? " and `achievements`.`Date` BETWEEN '" + params.get("startDate") + "' AND '" + params.get("stopDate") + "'" : "")
					+(params != null && params.containsKey("orderby") ? " order by `achievements`.`ID` asc" : "");
	}

	/**
	 * Budget items with their subcategory and category names. ActualSales, ActualIncome and
	 * ActualExpense are constant 0 columns; nothing in this text computes them, and there are no
	 * filters.
	 */
	public static String companyBudgetItemSelect() {
		return "  `company_budgetitem`.*"+expenseSubCategoryColumns()
				+",0 as `ActualSales`" 
				+",0 as `ActualIncome`"  
				+", 0 as `ActualExpense`"
				+" FROM `company_budgetitem`," + expenseTables()+" WHERE `expense_subcategory`.`ID`=`company_budgetitem`.`SubCategoryID`"+expenseJoinClause();	
	}

	/**
	 * Every budget with its office location name, here returned as Location; ActualIncome and
	 * ActualExpense are constant 0, and there are no filters or ordering.
	 */
	public static String companyBudgetSelect() {
		return "   `company_budget`.*"
			   +" , `off_locations`.`Name` as `Location`"
			   +" ,0 as `ActualIncome`" 
			   +", 0 as `ActualExpense`"
			   +" FROM `company_budget`, `off_locations` where `company_budget`.`LocationID`=`off_locations`.`ID`";
	}

	// ############### (new object) ##################
	public static String warehousesSelect(Map<String, String> params) {
		// Warehouses with their office name. The text is "where 1" followed by warehouseFilter,
		// whose first term links warehouses to off_locations, so that link is present even with a
		// null map.
		return  "  `warehouses`.*"
				+", `off_locations`.`Name` as `OfficeLocation`"
				+" FROM "+warehouseFromClause()+" where 1"+warehouseFilter(params)
					+(params != null && params.containsKey("orderby") ? " order by `warehouses`.`ID` asc" : "");
	}
	
	/**
	 * Column fragment starting with a comma: WareHouseID, WareHouse, LocationID and
	 * OfficeLocation. It reads off_locations as well as warehouses, so callers also use
	 * warehouseFromClause and warehouseFilter, which supply both tables and their link.
	 */
	public static String warehouseSelectColumns() {
		return " ,`warehouses`.`ID` as `WareHouseID`"
				+",`warehouses`.`Name` as `WareHouse`"
				+",`warehouses`.`LocationID`"
				+", `off_locations`.`Name` as `OfficeLocation` ";
	}
	
	/**
	 * FROM fragment for the two warehouse tables with spaces on both sides and no leading comma;
	 * callers write the comma before it.
	 */
	public static String warehouseFromClause() {
		return " `warehouses`, `off_locations` ";
	}
	
	// Joins warehouses to their office location and applies the warehouse filters; a warehouse
	// without a user list is open to everyone
	public static String warehouseFilter(Map<String, String> params) {
		// Always starts with the warehouses-to-off_locations link, so it must follow an earlier
		// WHERE term; callers put "where 1" or their own joins first. AllowedUserID wraps UserIDS
		// in commas and looks for ,id,: "3,5,12" becomes ",3,5,12,", which matches "%,5,%" but not
		// "%,1,%", so id 1 does not match 12. LocationID and LocationIDs each add the same test on
		// both tables.
		return " and `warehouses`.`LocationID` = `off_locations`.`ID` "
		+(params != null && params.containsKey("WareHouseID") ? " and `warehouses`.`ID`='" + params.get("WareHouseID") + "'" : "")
		+(params != null && params.containsKey("WareHouseIDs") ? " and `warehouses`.`ID` in ("+params.get("WareHouseIDs")+")" : "")
		+(params != null && params.containsKey("WareHouseEnabled") ? " and `warehouses`.`Enabled`='" + params.get("WareHouseEnabled") + "'" : "")
		+(params != null && params.containsKey("WareHouse") ? " and `warehouses`.`Name` LIKE '%" + params.get("WareHouse") + "%'" : "")
		+(params != null && params.containsKey("LocationID") ? " and `warehouses`.`LocationID`='" + params.get("LocationID") + "'" : "")
		+(params != null && params.containsKey("LocationID") ? " and `off_locations`.`ID` ='" + params.get("LocationID") + "'" : "")
		+(params != null && params.containsKey("LocationIDs") ? " and `off_locations`.`ID` in ( " + params.get("LocationIDs") + " )" : "")
		
		+(params != null && params.containsKey("LocationIDs") ? " and `warehouses`.`LocationID` in ( " + params.get("LocationIDs") + " )" : "")
		+(params != null && params.containsKey("AllowedUserID") ? " and ( `warehouses`.`UserIDS` IS NULL OR concat(',',`warehouses`.`UserIDS`,',') like '%,"+params.get("AllowedUserID")+",%' "+")"
				: "");
	}

	// ############### (DI) ##################
	// Returned stock intakes; when detailed is set the "_d" tables are used
	public static String stockIntakeSelect(String days, boolean detailed, Map<String, String> params,app.session.SessionSettings session) {
		// Lists only batches with Isreturned = 1, each joined to its lines (stockintakes.BatchID =
		// stockintakes_b.ID_), product, warehouse and office, and to the picker table through the
		// batch's SupplierID. The picker row's ID is returned as CustomerID and the names come
		// from customerNameColumns(session), which needs no "1" table. The CustomerID key filters
		// the batch's SupplierID; Editable and LastUpdate read batch columns.
		return "  `stockintakes" + (detailed ? "_d" : "") + "`.*"
		+",`stockintakes_b" + (detailed ? "_d" : "")+ "`.*"
		+", DATE_ADD(`stockintakes_b" + (detailed ? "_d" : "")+ "`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP() as `Editable` "
		+",`products`.`Name` as `Product`"
		+",`products`.`Measure`"
		+warehouseSelectColumns()
		+",`"+session.getPickerTable()+"`.`ID` as `CustomerID`  "
		+customerNameColumns(session)
		+" FROM"
		+" `stockintakes_b" + (detailed ? "_d" : "")+ "`"
		+",`stockintakes" + (detailed ? "_d" : "") + "`"
		+",`"+session.getPickerTable()+"`"
		+",`products`"
		+", "+warehouseFromClause()+""
		+" where `stockintakes_b" + (detailed ? "_d" : "") + "`.`Isreturned`=1 "
		+" and `stockintakes" + (detailed ? "_d" : "") + "`.`BatchID`=`stockintakes_b" + (detailed ? "_d" : "") + "`.`ID_`"
		+" and `stockintakes" + (detailed ? "_d" : "") + "`.`ProductID` = `products`.`ID`"
		+" and `stockintakes_b" + (detailed ? "_d" : "") + "`.`WareHouseID` = `warehouses`.`ID`"
		+" and `stockintakes_b" + (detailed ? "_d" : "") + "`.`SupplierID` = `"+session.getPickerTable()+"`.`ID` "
		+warehouseFilter(params)
		+(params != null && params.containsKey("ID") ? " and `stockintakes" + (detailed ? "_d" : "") + "`.`ID`='" + params.get("ID") + "'" : "")
		+(params != null && params.containsKey("StockID") ? " and `stockintakes" + (detailed ? "_d" : "") + "`.`StockID`='" + params.get("StockID") + "'" : "")
		+(params != null && params.containsKey("CustomerID") ? " and `stockintakes_b" + (detailed ? "_d" : "") + "`.`SupplierID`='"
				+ params.get("CustomerID") + "'" : "")
		+(params != null && params.containsKey("ProductID") ? " and `stockintakes" + (detailed ? "_d" : "") + "`.`ProductID`='"
				+ params.get("ProductID") + "'" : "")
		+(params != null && params.containsKey("ProductIDs") ? " and `stockintakes" + (detailed ? "_d" : "") + "`.`ProductID` in ("
				+ params.get("ProductIDs") + ")" : "")
		+(params != null && params.containsKey("Notes") ? " and `stockintakes" + (detailed ? "_d" : "") + "`.`Notes` LIKE '%"
				+ params.get("Notes") + "%'" : "")
		+(params != null && params.containsKey("Product") ? " and `products`.`Name` LIKE '%" + params.get("Product") + "%'" : "")
		+(params != null && params.containsKey("Currency") ? " and `stockintakes_b" + (detailed ? "_d" : "") + "`.`Currency`='"
				+ params.get("Currency") + "'" : "")
		+(params != null && params.containsKey("BatchRefNo") ? " and `stockintakes_b" + (detailed ? "_d" : "") + "`.`BatchRefNo` LIKE '%"
				+ params.get("BatchRefNo") + "%'" : "")
		+(params != null && params.containsKey("BatchID") ? " and `stockintakes_b" + (detailed ? "_d" : "") + "`.`ID_` = '"
				+ params.get("BatchID") + "'" : "")
		+(params != null && params.containsKey("startDate") ? " and `stockintakes_b" + (detailed ? "_d" : "") + "`.`"
				+ params.get("DateObject") + "` BETWEEN '" + params.get("startDate") + "' AND '" + params.get("stopDate") + "'" : "")
		+(params != null && params.containsKey("Editable")
				? " and DATE_ADD(`stockintakes_b" + (detailed ? "_d" : "") + "`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP()"
				: "")
		+(params != null && params.containsKey("LastUpdate") ? " and `stockintakes_b" + (detailed ? "_d" : "") + "`.`LastUpdate2`>=FROM_UNIXTIME("
				+ params.get("LastUpdate") + ")" : "")
		+(params != null && params.containsKey("orderby") ? " order by `stockintakes" + (detailed ? "_d" : "") + "`.`ID` asc" : "");
	}

	/**
	 * Staff participation records for stock intakes: each prodparticipans row joins its intake
	 * line by StockIntakeID, the line's batch by BatchID = ID_, the staff member, the product and
	 * the batch's warehouse. Editable counts days from the batch's DateRegistered, so all
	 * participants of one batch lose editability together. No Isreturned condition is applied, and
	 * the tables without "_d" are read.
	 */
	public static String prodParticipansSelect(String days, Map<String, String> params) {
		// StaffName uses IFNULL for FirstName, so a missing first name gives "Mr Doe" instead of
		// NULL. StaffIDs and ProductIDs are unquoted lists; Notes and Product are substring
		// matches.
		return "  `prodparticipans`.*"
		+", DATE_ADD(`stockintakes_b`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP() as `Editable` "
		+",`products`.`Name` as `Product`,`products`.`Measure`"
		+warehouseSelectColumns()
		+",`stockintakes_b`.`DatePurchased`" 
		+",`stockintakes_b`.`DateRegistered`" 
		+",`stockintakes_b`.`DateRegistered_`"
		+",`stockintakes_b`.`Currency`" 
		+",`stockintakes_b`.`ToGCRate`" 
		+",`stockintakes`.`ProductID`"
		+",`stockintakes`.`Qty`" 
		+",`stockintakes`.`UnitCostPrice`" 
		+",`stockintakes`.`SellingPrice`" 
		+",`stockintakes`.`Notes`"
		+",concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `StaffName`"
		+" FROM" 
		+" `prodparticipans`,`stockintakes_b`,`stockintakes`,`products`,`staff`, "+warehouseFromClause()+"" 
		+" where `stockintakes`.`ID`= `prodparticipans`.`StockIntakeID`" 
		+" and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_`" 
		+" and `staff`.`ID`= `prodparticipans`.`StaffID` "
		+" and `stockintakes`.`ProductID` = `products`.`ID`" 
		+" and `stockintakes_b`.`WareHouseID` = `warehouses`.`ID`  "
		+warehouseFilter(params)
		+(params != null && params.containsKey("ID") ? " and `prodparticipans`.`ID`='" + params.get("ID") + "'" : "")
		+(params != null && params.containsKey("StockIntakeID") ? " and `prodparticipans`.`StockIntakeID`='"
				+ params.get("StockIntakeID") + "'" : "")
		+(params != null && params.containsKey("StaffID") ? " and `prodparticipans`.`StaffID`='" + params.get("StaffID") + "'" : "")
		+(params != null && params.containsKey("StaffIDs") ? " and `prodparticipans`.`StaffID` in (" + params.get("StaffIDs") + ")" : "")
		+(params != null && params.containsKey("ProductID") ? " and `stockintakes`.`ProductID`='" + params.get("ProductID") + "'" : "")
		+(params != null && params.containsKey("ProductIDs") ? " and `stockintakes`.`ProductID` in (" + params.get("ProductIDs") + ")" : "")
		+(params != null && params.containsKey("Notes") ? " and `stockintakes`.`Notes` LIKE '%" + params.get("Notes") + "%'" : "")
		+(params != null && params.containsKey("Product") ? " and `products`.`Name` LIKE '%" + params.get("Product") + "%'" : "")
		+(params != null && params.containsKey("startDate") ? " and `stockintakes_b`.`" + params.get("DateObject") + "` BETWEEN '"
				+ params.get("startDate") + "' AND '" + params.get("stopDate") + "'" : "")
		+(params != null && params.containsKey("Editable") ? " and DATE_ADD(`stockintakes_b`.`DateRegistered`,INTERVAL " + days
				+ " DAY)>=UTC_TIMESTAMP()" : "")
		+(params != null && params.containsKey("orderby") ? " order by `prodparticipans`.`ID` asc" : "");
	}

	/**
	 * Purchase order headers with supplier contact details and porder_b_cust columns, joined on
	 * __ID. Address joins Address, State_Region and Country with spaces, and a NULL in any of them
	 * makes Address NULL.
	 */
	public static String porderSelect(String days, Map<String, String> params) {
		// LocationID filters off_locations.ID only; Notes searches the ANotes column; Editable
		// counts days from DateRegistered; LastUpdate splits the timestamp into DateRegistered and
		// DateRegistered_ tests.
		return  "  `porder_b`.*" 
		+", DATE_ADD(`porder_b`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP() as `Editable`"
		+",`suppliers`.`ContactName` "
		+",concat(`suppliers`.`Address`,' ',`suppliers`.`State_Region`,' ',`suppliers`.`Country`)  as `Address`"
		+",`suppliers`.`PhoneNumber` "
		+", `suppliers`.`CompanyName` as `Supplier`"
		+", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`"
		+", `off_locations`.`Name` as `OfficeLocation` "
		+" ,`porder_b_cust`.*"
		+" FROM `porder_b`,`porder_b_cust`,`suppliers`, `off_locations`"
		+" where "
		+" `porder_b`.`ID` = `porder_b_cust`.`__ID`"
		+" and `porder_b`.`SupplierID` = `suppliers`.`ID` "
		+" and  `porder_b`.`LocationID` = `off_locations`.`ID` "
		+(params != null && params.containsKey("ID") ? " and `porder_b`.`ID`='" + params.get("ID") + "'" : "")
		+(params != null && params.containsKey("LocationID") ? " and `off_locations`.`ID` ='" + params.get("LocationID") + "'" : "")
		+(params != null && params.containsKey("LocationIDs") ? " and `off_locations`.`ID` in ( " + params.get("LocationIDs") + " )" : "")
		+(params != null && params.containsKey("SupplierID") ? " and `porder_b`.`SupplierID`='" + params.get("SupplierID") + "'" : "")
		+(params != null && params.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%" + params.get("Supplier") + "%'" : "")
		+(params != null && params.containsKey("Notes") ? " and `porder_b`.`ANotes` LIKE '%" + params.get("Notes") + "%'" : "")
		+(params != null && params.containsKey("Currency") ? " and `porder_b`.`Currency`='" + params.get("Currency") + "'" : "")
		+(params != null && params.containsKey("startDate") ? " and `porder_b`.`" + params.get("DateObject") + "` BETWEEN '"
				+ params.get("startDate") + "' AND '" + params.get("stopDate") + "'" : "")
		+(params != null && params.containsKey("Editable") ? " and DATE_ADD(`porder_b`.`DateRegistered`,INTERVAL " + days
				+ " DAY)>=UTC_TIMESTAMP()" : "")
		+(params != null && params.containsKey("LastUpdate")
				? " and `porder_b`.`DateRegistered`>=DATE(FROM_UNIXTIME(" + params.get("LastUpdate")
						+ ")) and `porder_b`.`DateRegistered_`>=TIME(FROM_UNIXTIME(" + params.get("LastUpdate") + "))"
				: "")
		+(params != null && params.containsKey("orderby") ? " order by `porder_b`.`ID` asc" : "");
	}
	
	

	// Builds SQL query fragments for purchase orders, payment vouchers, stock intakes and stocks.


	public static boolean leanBackMode = true;

	/**
	 * One row per order line: porder_b joined to porder_items by POrderID, so an order with no
	 * items returns no rows. Both tables are selected with *, and the supplier and office columns
	 * are the same as in porderSelect.
	 */
	public static String purchaseOrderQuery(Map<String,String> param) {
		// Item is a substring match on porder_items.Item; the other filters follow porderSelect,
		// without Editable or Notes.
		return
			"  `porder_b`.*,`porder_items`.*,`suppliers`.`ContactName` ,concat(`suppliers`.`Address`,' ',`suppliers`.`State_Region`,' ',`suppliers`.`Country`)  as `Address`,`suppliers`.`PhoneNumber` , `suppliers`.`CompanyName` as `Supplier`, LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`, `off_locations`.`Name` as `OfficeLocation` "
			+ " FROM `porder_b`,`porder_items`,`suppliers`, `off_locations` where  `porder_items`.`POrderID` = `porder_b`.`ID` "
			+ " and `porder_b`.`SupplierID` = `suppliers`.`ID` "
			+ " and  `porder_b`.`LocationID` = `off_locations`.`ID` "
			+ ( param != null && param.containsKey("ID") ? " and `porder_b`.`ID`='"+param.get("ID")+"'" : "" )
			+ ( param != null && param.containsKey("LocationID") ? " and `off_locations`.`ID` ='"+param.get("LocationID")+"'" : "" )
			+ ( param != null && param.containsKey("LocationIDs") ? " and `off_locations`.`ID` in ( "+param.get("LocationIDs")+" )" : "" )
			+ ( param != null && param.containsKey("SupplierID") ? " and `porder_b`.`SupplierID`='"+param.get("SupplierID")+"'" : "" )
			+ ( param != null && param.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%"+param.get("Supplier")+"%'" : "" )
			+ ( param != null && param.containsKey("Item") ? " and `porder_items`.`Item` LIKE '%"+param.get("Item")+"%'" : "" )
			+ ( param != null && param.containsKey("Currency") ? " and `porder_b`.`Currency`='"+param.get("Currency")+"'" : "" )
			+ ( param != null && param.containsKey("startDate") ? " and `porder_b`.`"+param.get("DateObject")+"` BETWEEN '"+param.get("startDate")+"' AND '"+param.get("stopDate")+"'" : "" )
			+ ( param != null && param.containsKey("LastUpdate") ? " and `porder_b`.`DateRegistered`>=DATE(FROM_UNIXTIME("+param.get("LastUpdate")+")) and `porder_b`.`DateRegistered_`>=TIME(FROM_UNIXTIME("+param.get("LastUpdate")+"))" : "" )

			+ ( param != null && param.containsKey("orderby") ? " order by `porder_b`.`ID` asc" : "" )
		;
	}

	/**
	 * Forwards with the column list on; pvoucherLockTime is the Editable day count.
	 */
	public static String pvoucherQuery(String pvoucherLockTime, Map<String,String> param) {
		return pvoucherSqlUnordered(true, pvoucherLockTime, param);
	}

	/**
	 * Payment vouchers with expense category names and office. detailColumns false leaves out the
	 * column list, so the text starts at FROM. The vouchers follow the expense pattern:
	 * subcategory link, location link, then expenseJoinClause.
	 */
	public static String pvoucherSqlUnordered(boolean detailColumns, String pvoucherLockTime, Map<String,String> param) {
		// PMode is appended straight after `pvoucher`.`Mode` with no operator, so its value must
		// carry one, such as ">1" or " in (2,3)". CustomerID uses CustomerID_Field to name the
		// voucher column to compare. An ORDER BY by ID is added when orderby is present.
		return 
			" " 
			+ ( detailColumns ? " `pvoucher`.*, DATE_ADD(`pvoucher`.`DateRegistered`,INTERVAL "+ pvoucherLockTime + " DAY)>=UTC_TIMESTAMP() as `Editable`"
				+ expenseSubCategoryColumns()+ ", `off_locations`.`Name` as `OfficeLocation` " : "" )
			+ " FROM `pvoucher`, "+expenseTables()+", `off_locations` "
			+ "where `expense_subcategory`.`ID`=`pvoucher`.`SubCategoryID` and `pvoucher`.`LocationID` = `off_locations`.`ID` "
			+ expenseJoinClause()
			+ ( param != null && param.containsKey("ID") ? " and `pvoucher`.`ID`='"+param.get("ID")+"'" : "" )
			+ ( param != null && param.containsKey("IDs") ? " and `pvoucher`.`ID` in ("+param.get("IDs")+")" : "" )
			+ ( param != null && param.containsKey("LocationID") ? " and `off_locations`.`ID` ='"+param.get("LocationID")+"'" : "" )
			+ ( param != null && param.containsKey("LocationIDs") ? " and `off_locations`.`ID` in ( "+param.get("LocationIDs")+" )" : "" )
			+ ( param != null && param.containsKey("Mode") ? " and `pvoucher`.`Mode`='"+param.get("Mode")+"'" : "" )
			+ ( param != null && param.containsKey("PMode") ? " and `pvoucher`.`Mode`"+param.get("PMode")+"" : "" )
			+ ( param != null && param.containsKey("CategoryID") ? " and `pvoucher`.`CategoryID`='"+param.get("CategoryID")+"'" : "" )
			+ ( param != null && param.containsKey("SubCategoryID") ? " and `pvoucher`.`SubCategoryID`='"+param.get("SubCategoryID")+"'" : "" )
			+ ( param != null && param.containsKey("Approved") ? " and `pvoucher`.`Approved`='"+param.get("Approved")+"'" : "" )
			+ ( param != null && param.containsKey("SupplierID") ? " and `pvoucher`.`SupplierID`='"+param.get("SupplierID")+"'" : "" )
		+ ( param != null && param.containsKey("CustomerID") ? " and `pvoucher`.`"+param.get("CustomerID_Field")+"`='"+param.get("CustomerID")+"'" : "" )
		+ ( param != null && param.containsKey("UserID") ? " and `pvoucher`.`UserID`='"+param.get("UserID")+"'" : "" )
		+ (param != null && param.containsKey("LastUpdate") ? " and `pvoucher`.`DateRegistered`>=DATE(FROM_UNIXTIME("+param.get("LastUpdate")+")) and `pvoucher`.`DateRegistered_`>=TIME(FROM_UNIXTIME("+param.get("LastUpdate")+"))" : "" ) 
		+ ( param != null && param.containsKey("Purpose") ? " and `pvoucher`.`Purpose` LIKE '%"+param.get("Purpose")+"%'" : "" )
		+ ( param != null && param.containsKey("Receiver") ? " and `pvoucher`.`Receiver` LIKE '%"+param.get("Receiver")+"%'" : "" )
		+ ( param != null && param.containsKey("PaymentMadeBy") ? " and `pvoucher`.`PaymentMadeBy` LIKE '%"+param.get("PaymentMadeBy")+"%'" : "" )
		+ ( param != null && param.containsKey("PaymentApprovedBy") ? " and `pvoucher`.`PaymentApprovedBy` LIKE '%"+param.get("PaymentApprovedBy")+"%'" : "" )
		+ ( param != null && param.containsKey("Currency") ? " and `pvoucher`.`Currency`='"+param.get("Currency")+"'" : "" )
		+ (param != null && param.containsKey("startDate") ? " and `pvoucher`.`"+param.get("DateObject")+"` BETWEEN '"+param.get("startDate")+"' AND '"+param.get("stopDate")+"'" : "" )
		+ ( param != null && param.containsKey("Editable") ? " and DATE_ADD(`pvoucher`.`DateRegistered`,INTERVAL "+ pvoucherLockTime + " DAY)>=UTC_TIMESTAMP()" : "" )
		
		+ ( param != null && param.containsKey("orderby") ? " order by `pvoucher`.`ID` asc" : "" )
	;
	}

	/**
	 * Forwards with the column list on and detailed false, so the stockintakes_b table without
	 * "_d" is read.
	 */
	public static String defaultStockIntakeBatchQuery(String days, Map<String,String> param) {
		// The same as stockIntakeBatchQuery(days, false, param).
		return buildStockIntakeBatchSql(true, days, false, param);
	}

	/**
	 * Forwards with the column list on and the caller's detailed flag.
	 */
	public static String stockIntakeBatchQuery(String days, boolean detailed, Map<String,String> param) {
		return buildStockIntakeBatchSql(true, days, detailed, param);
	}

	// "detailed" selects the "_d" variants of the stock intake tables
	public static String buildStockIntakeBatchSql(boolean detailColumns, String days, boolean detailed, Map<String,String> param) {
		// suffix is computed once and reused, so every reference to the batch table uses the same
		// variant.
		String suffix = detailed ? "_d" : "";
		// Only batches with Isreturned = 0 are listed, the counterpart of stockIntakeSelect's
		// Isreturned = 1. Each batch must match a warehouse, its office and a supplier row. ID and
		// BatchID both filter ID_, Supplier is a substring match on CompanyName, and LastUpdate
		// splits the timestamp into DateRegistered and DateRegistered_ tests.
		return
			" "
			+ ( detailColumns ? " `stockintakes_b"+suffix+"`.*"
				+ ", DATE_ADD(`stockintakes_b"+suffix+"`.`DateRegistered`,INTERVAL "+days+" DAY)>=UTC_TIMESTAMP() as `Editable`"
				+ warehouseSelectColumns()
				+ ",`suppliers`.`CompanyName` as `Supplier`  "
				+ ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`" : "" )
			+ " FROM `stockintakes_b"+suffix+"`,`suppliers`, "+warehouseFromClause()
			+ " where `stockintakes_b"+suffix+"`.`Isreturned`=0 "
			+ " and `stockintakes_b"+suffix+"`.`WareHouseID` = `warehouses`.`ID` "
			+ " and `stockintakes_b"+suffix+"`.`SupplierID` = `suppliers`.`ID` "
			+ warehouseFilter(param)
			+ ( param != null && param.containsKey("ID") ? " and `stockintakes_b"+suffix+"`.`ID_`='"+param.get("ID")+"'" : "" )
			+ ( param != null && param.containsKey("BatchID") ? " and `stockintakes_b"+suffix+"`.`ID_` = '"+param.get("BatchID")+"'" : "" )
			+ ( param != null && param.containsKey("SupplierID") ? " and `stockintakes_b"+suffix+"`.`SupplierID`='"+param.get("SupplierID")+"'" : "" )
			+ ( param != null && param.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%"+param.get("Supplier")+"%'" : "" )
			+ ( param != null && param.containsKey("Currency") ? " and `stockintakes_b"+suffix+"`.`Currency`='"+param.get("Currency")+"'" : "" )
			+ ( param != null && param.containsKey("BatchRefNo") ? " and `stockintakes_b"+suffix+"`.`BatchRefNo` LIKE '%"+param.get("BatchRefNo")+"%'" : "" )
			+ ( param != null && param.containsKey("UserID") ? " and `stockintakes_b"+suffix+"`.`UserID`='"+param.get("UserID")+"'" : "" )
			+ ( param != null && param.containsKey("startDate") ? " and `stockintakes_b"+suffix+"`.`"+param.get("DateObject")+"` BETWEEN '"+param.get("startDate")+"' AND '"+param.get("stopDate")+"'" : "" )
			+ ( param != null && param.containsKey("Editable") ? " and DATE_ADD(`stockintakes_b"+suffix+"`.`DateRegistered`,INTERVAL "+days+" DAY)>=UTC_TIMESTAMP()" : "" )
			+ ( param != null && param.containsKey("LastUpdate") ? " and `stockintakes_b"+suffix+"`.`DateRegistered`>=DATE(FROM_UNIXTIME("+param.get("LastUpdate")+")) and `stockintakes_b"+suffix+"`.`DateRegistered_`>=TIME(FROM_UNIXTIME("+param.get("LastUpdate")+"))" : "" )

			+ ( param != null && param.containsKey("orderby") ? " order by `stockintakes_b"+suffix+"`.`ID_` asc" : "" )
		;
	}

	/**
	 * Forwards with the column list on and detailed false.
	 */
	public static String defaultStockIntakeItemQuery(String days, Map<String,String> param) {
		return buildStockIntakeItemSql(true, days, false, param);
	}

	/**
	 * Forwards with the column list on and the caller's detailed flag.
	 */
	public static String stockIntakeItemQuery(String days, boolean detailed, Map<String,String> param) {
		return buildStockIntakeItemSql(true, days, detailed, param);
	}

	// "detailed" selects the "_d" variants of the stock intake tables
	public static String buildStockIntakeItemSql(boolean detailColumns, String days, boolean detailed, Map<String,String> param) {
		// Same suffix rule as the batch builder, applied to both the line table and the batch
		// table.
		String suffix = detailed ? "_d" : "";
		// One row per intake line with its batch's columns; Amount = Qty × UnitCostPrice, so 4 ×
		// 2.5 = 10. Only batches with Isreturned = 0 appear. Editable and LastUpdate read the
		// batch's dates, so all lines of a batch share them. StockID, ProductID and Notes test the
		// line; SupplierID, Currency, BatchRefNo, BatchID and UserID test the batch.
		return
			" "
			+ ( detailColumns ? " `stockintakes"+suffix+"`.*,`stockintakes_b"+suffix+"`.*"
				+ ",`Qty`*`UnitCostPrice` as`Amount`"
				+ ", DATE_ADD(`stockintakes_b"+suffix+"`.`DateRegistered`,INTERVAL "+days+" DAY)>=UTC_TIMESTAMP() as `Editable`"
				+ " ,`products`.`Name` as `Product`"
				+ ",`products`.`Measure`"
				+ ",`products`.`MeasureC`"
				+ ",`products`.`Barcode`"
				+ ",`warehouses`.`Name` as `WareHouse`,`warehouses`.`LocationID`,`off_locations`.`Name` as `OfficeLocation`"
				+ ",`suppliers`.`CompanyName` as `Supplier`  "
				+ ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`" : "" )
			+ " FROM `stockintakes_b"+suffix+"`,`stockintakes"+suffix+"`,`suppliers`,`products`, "+warehouseFromClause()
			+ " where `stockintakes_b"+suffix+"`.`Isreturned`=0 "
			+ " and `stockintakes"+suffix+"`.`BatchID`=`stockintakes_b"+suffix+"`.`ID_`"
			+ " and `stockintakes"+suffix+"`.`ProductID` = `products`.`ID`"
			+ " and `stockintakes_b"+suffix+"`.`WareHouseID` = `warehouses`.`ID` "
			+ " and `stockintakes_b"+suffix+"`.`SupplierID` = `suppliers`.`ID` "
			+ warehouseFilter(param)
			+ ( param != null && param.containsKey("ID") ? " and `stockintakes"+suffix+"`.`ID`='"+param.get("ID")+"'" : "" )
			+ ( param != null && param.containsKey("StockID") ? " and `stockintakes"+suffix+"`.`StockID`='"+param.get("StockID")+"'" : "" )
			+ ( param != null && param.containsKey("SupplierID") ? " and `stockintakes_b"+suffix+"`.`SupplierID`='"+param.get("SupplierID")+"'" : "" )
			+ ( param != null && param.containsKey("ProductID") ? " and `stockintakes"+suffix+"`.`ProductID`='"+param.get("ProductID")+"'" : "" )
			+ ( param != null && param.containsKey("ProductIDs") ? " and `stockintakes"+suffix+"`.`ProductID` in ("+param.get("ProductIDs")+")" : "" )
			+ ( param != null && param.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%"+param.get("Supplier")+"%'" : "" )
			+ ( param != null && param.containsKey("Notes") ? " and `stockintakes"+suffix+"`.`Notes` LIKE '%"+param.get("Notes")+"%'" : "" )
			+ ( param != null && param.containsKey("Product") ? " and `products`.`Name` LIKE '%"+param.get("Product")+"%'" : "" )
			+ ( param != null && param.containsKey("Currency") ? " and `stockintakes_b"+suffix+"`.`Currency`='"+param.get("Currency")+"'" : "" )
			+ ( param != null && param.containsKey("BatchRefNo") ? " and `stockintakes_b"+suffix+"`.`BatchRefNo` LIKE '%"+param.get("BatchRefNo")+"%'" : "" )
			+ ( param != null && param.containsKey("BatchID") ? " and `stockintakes_b"+suffix+"`.`ID_` = '"+param.get("BatchID")+"'" : "" )
			+ ( param != null && param.containsKey("UserID") ? " and `stockintakes_b"+suffix+"`.`UserID`='"+param.get("UserID")+"'" : "" )
			+ ( param != null && param.containsKey("startDate") ? " and `stockintakes_b"+suffix+"`.`"+param.get("DateObject")+"` BETWEEN '"+param.get("startDate")+"' AND '"+param.get("stopDate")+"'" : "" )
			+ ( param != null && param.containsKey("Editable") ? " and DATE_ADD(`stockintakes_b"+suffix+"`.`DateRegistered`,INTERVAL "+days+" DAY)>=UTC_TIMESTAMP()" : "" )
			+ ( param != null && param.containsKey("LastUpdate") ? " and `stockintakes_b"+suffix+"`.`DateRegistered`>=DATE(FROM_UNIXTIME("+param.get("LastUpdate")+")) and `stockintakes_b"+suffix+"`.`DateRegistered_`>=TIME(FROM_UNIXTIME("+param.get("LastUpdate")+"))" : "" )

			+ ( param != null && param.containsKey("orderby") ? " order by `stockintakes"+suffix+"`.`ID` asc" : "" )
		;
	}

	/**
	 * Stock rows with product, category, class, warehouse, office and supplier data; every join is
	 * inner, so a stock row missing any of them is omitted. CostPriceGlobal = UnitCostPrice ×
	 * ToGCRate, so 20 × 0.5 = 10. StockAvailable "1" keeps stock above 0, "2" exactly 0 and "3"
	 * below ReOderLevel; other values add nothing, while UnitsInStock and Reorder act on presence
	 * alone. Barcode matches the barcode, the generated P code when Barcode is empty, or a
	 * substring of BarcodeVaried.
	 */
	public static String stockQuery(Map<String,String> param) {
        // BarcodeG falls back to "P" plus the product ID padded to six digits when Barcode is NULL
        // or empty: ID 42 gives "P000042", and LPAD cuts longer values, so ID 1234567 gives
        // "P123456". DaysToExpire counts days from UTC_DATE to ExpireDate_, 10 when it expires in
        // ten days and −3 three days after, and is −1 with no expiry, when ExpireDate shows 'N/A'.
        // LastSoldDays counts days since LastSoldDate or is empty.
        return 
			  "  `stocks`.*, (`UnitCostPrice`*`ToGCRate`) as `CostPriceGlobal`"+","
            + "`products`.`Name` as `Product`,"
            + "IF(`products`.`Barcode` IS NULL or `products`.`Barcode` = '', concat('P',LPAD(`products`.`ID`,6,'0')), `products`.`Barcode`) "
            + " as `BarcodeG`,"
            
            + "`products`.`Measure`,`products`.`MeasureC`,`products`.`NXgetNFree`,`products`.`Taxable`,`products`.`PriceLevelReduceable`,`products`.`Status`,`products`.`CategoryID`,`products`.`ClassID`,`products`.`ThumbImage`,"
            + "`categories`.`Name` as `Category`,"
            + "`class`.`Name` as `Class`"
            
			+ warehouseSelectColumns()

                        + ",`suppliers`.`CompanyName` as `Supplier` "
                        + ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`"
                        + ",ifnull(`stocks`.`ExpireDate_`,'N/A') as `ExpireDate`"
                        + ",if(`stocks`.`ExpireDate_`,DATEDIFF(`stocks`.`ExpireDate_`,UTC_DATE()),-1) as `DaysToExpire`"
                        + ",if(`stocks`.`LastSoldDate`,DATEDIFF(UTC_DATE(),`stocks`.`LastSoldDate`),'') as `LastSoldDays`"
                        + " FROM `stocks`, "+warehouseFromClause()+", `suppliers`"
                        + ",`products`"
                        + ",`categories`"
                        + ",`class`"
                        + " where"
                        + " `stocks`.`PID` = `products`.`ID`"
                        + " and `stocks`.`WID` = `warehouses`.`ID`"
                        + " and `stocks`.`SupplierID` = `suppliers`.`ID` "
                        + " and  `products`.`CategoryID` = `categories`.`CategoryID`"
                        + " and `products`.`ClassID` = `class`.`ClassID`"
			+ warehouseFilter(param)
                        
                        + (param != null && param.containsKey("StockID") ? " and `stocks`.`ID`='"+param.get("StockID")+"'" : "")
                        + (param != null && param.containsKey("StockIDs") ? " and `stocks`.`ID` in ("+param.get("StockIDs")+")" : "")
                        + (param != null && param.containsKey("LastUpdate") ? " and `stocks`.`LastUpdate`>=FROM_UNIXTIME("+param.get("LastUpdate")+")" : "")
                        
                        + ( param != null && param.containsKey("UnitsInStock") ? " and `stocks`.`UnitsInStock`>0" : "" )
                        + ( param != null && param.containsKey("StockAvailable") && param.get("StockAvailable").equals("1") ? " and `stocks`.`UnitsInStock`>0" : "" )
                        + ( param != null && param.containsKey("StockAvailable") && param.get("StockAvailable").equals("2") ? " and `stocks`.`UnitsInStock`=0" : "" )

                        + ( param != null && param.containsKey("StockAvailable") && param.get("StockAvailable").equals("3") ? " and `stocks`.`UnitsInStock`<`stocks`.`ReOderLevel`" : "" )
                        + ( param != null && param.containsKey("Reorder") ? " and `stocks`.`UnitsInStock`<`stocks`.`ReOderLevel`":"" )


                        + ( param != null && param.containsKey("LastSID") ? " and `stocks`.`LastSID`='"+param.get("LastSID")+"'" : "" )

                        + (param != null && param.containsKey("DaysToExpire") ? " and (if(`stocks`.`ExpireDate_`,DATEDIFF(`stocks`.`ExpireDate_`,UTC_DATE()),-1))='"+param.get("DaysToExpire")+"'" : "")
                                                
                        + (param != null && param.containsKey("SupplierID") ? " and `stocks`.`SupplierID`='"+param.get("SupplierID")+"'" : "")
                        + (param != null && param.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%"+param.get("Supplier")+"%'" : "")

                                                
                        + (param != null && param.containsKey("PID") ? " and `stocks`.`PID`='"+param.get("PID")+"'" : "")
                        + (param != null && param.containsKey("ProductID") ? " and `stocks`.`PID`='"+param.get("ProductID")+"'" : "")
                        + (param != null && param.containsKey("ProductIDs") ? " and `stocks`.`PID` in ("+param.get("ProductIDs")+")" : "")
                        + (param != null && param.containsKey("Product") ? " and `products`.`Name` LIKE '%"+param.get("Product")+"%'" : "")


                        + (param != null && param.containsKey("Status") ? " and `products`.`Status`='"+param.get("Status")+"'" : "")
                        
                        + (param != null && param.containsKey("CategoryID") ? " and `products`.`CategoryID`='"+param.get("CategoryID")+"'" : "")
                        + (param != null && param.containsKey("ClassID") ? " and `products`.`ClassID`='"+param.get("ClassID")+"'" : "")
                        + (param != null && param.containsKey("Currency") ? " and `stocks`.`Currency`='"+param.get("Currency")+"'" : "")

                        + (param != null && param.containsKey("Barcode") ? " and "
                                + " (`products`.`Barcode` = '"+param.get("Barcode")+"'"
                                + " OR ( `products`.`Barcode` = '' AND concat('P',LPAD(`products`.`ID`,6,'0')) = '"+param.get("Barcode")+"' )"
                                + " OR `products`.`BarcodeVaried` like '%"+param.get("Barcode")+"%' "
                                + " )"
                        : "" )

                        + (param != null && param.containsKey("BarcodeStockID") ? " and "
                                + " (`stocks`.`ID`='"+param.get("BarcodeStockID")+"'"
                                + " OR `products`.`Barcode` = '"+param.get("BarcodeStockID")+"'"
                                + " )"
                        : "" )


                        + ( param != null && param.containsKey("orderby") ? " order by `stocks`.`ID` asc" : "" )
                        + ( param != null && param.containsKey("orderbypid") ? " order by `stocks`.`PID` asc" : "" )

				;
	}



	// SQL builders for product stock, services, stock bins, returned stock, stock adjustments
	// and stock transfers. The warehouse helpers used below are defined elsewhere in this class.




    public static String productStockQuery(Map<String, String> filters) {
        // Sellable stock lines in the same column layout as serviceQuery, column for column: Type
        // 1 and PSID "p" plus product ID, so "p42", against Type 0 and "s7" for services. Barcode
        // gets the same "P" fallback as stockQuery, and SellingPriceGlobal = SellingPrice ×
        // ToGCRate. BarcodeStockID matches the stock ID, the barcode, the generated code or a
        // substring of BarcodeVaried, so one scanned value can find a line by any of these.
        // Product and Name both search products.Name.
        return " `stocks`.`ID`,1 as `Type`,concat('p',`stocks`.`PID`) as `PSID`,`products`.`Name`,`products`.`Measure`,`products`.`MeasureC`,`UnitsInStock`,`products`.`Description`,"
                + "`stocks`.`RCustomerPrice`,`stocks`.`SDiscount`,`stocks`.`PriceVariations`,`stocks`.`WID`,`warehouses`.`Name` as `WareHouse`, `off_locations`.`Name` as `OfficeLocation` ,"
                + "IF(`products`.`Barcode` IS NULL or `products`.`Barcode` = '', concat('P',LPAD(`products`.`ID`,6,'0')), `products`.`Barcode`)  as `Barcode`,"
                + "`products`.`BarcodeVaried`,`products`.`PriceLevelReduceable`,`products`.`Taxable`,"
                + "`products`.`ThumbImage`,`Image1`,`Image2`,`Image3`,`Image4`,`categories`.`Name` as `Category`,"
                + "`products`.`CategoryID`,`stocks`.`SellingPrice`*`stocks`.`ToGCRate` as `SellingPriceGlobal`,`stocks`.`SellingPrice`,`stocks`.`Currency`,`stocks`.`SupplierID`"
                + " FROM `stocks`, " + warehouseFromClause() + ", `products`,`categories`" + " where `stocks`.`PID` = `products`.`ID` and `stocks`.`WID` = `warehouses`.`ID`"
                + " and  `products`.`CategoryID` = `categories`.`CategoryID`" + warehouseFilter(filters)
                + (filters != null && filters.containsKey("StockID") ? " and `stocks`.`ID`='" + filters.get("StockID") + "'" : "")
                + (filters != null && filters.containsKey("StockIDs") ? " and `stocks`.`ID` in (" + filters.get("StockIDs") + ")" : "")
                + (filters != null && filters.containsKey("LastUpdate") ? " and `stocks`.`LastUpdate`>=FROM_UNIXTIME(" + filters.get("LastUpdate") + ")" : "")
                + (filters != null && filters.containsKey("UnitsInStock") ? " and `stocks`.`UnitsInStock`>0" : "")
                + (filters != null && filters.containsKey("PID") ? " and `stocks`.`PID`='" + filters.get("PID") + "'" : "")
                + (filters != null && filters.containsKey("ProductID") ? " and `stocks`.`PID`='" + filters.get("ProductID") + "'" : "")
                + (filters != null && filters.containsKey("ProductIDs") ? " and `stocks`.`PID` in (" + filters.get("ProductIDs") + ")" : "")
                + (filters != null && filters.containsKey("Product") ? " and `products`.`Name` LIKE '%" + filters.get("Product") + "%'" : "")
                + (filters != null && filters.containsKey("Name") ? " and `products`.`Name` LIKE '%" + filters.get("Name") + "%'" : "")
                + (filters != null && filters.containsKey("Status") ? " and `products`.`Status`='" + filters.get("Status") + "'" : "")
                + (filters != null && filters.containsKey("CategoryID") ? " and `products`.`CategoryID`='" + filters.get("CategoryID") + "'" : "")
                + (filters != null && filters.containsKey("ClassID") ? " and `products`.`ClassID`='" + filters.get("ClassID") + "'" : "")
                + (filters != null && filters.containsKey("BarcodeStockID")
                        ? " and (`stocks`.`ID`='" + filters.get("BarcodeStockID") + "'" + " OR `products`.`Barcode` = '"
                                + filters.get("BarcodeStockID") + "'" + " OR concat('P',LPAD(`products`.`ID`,6,'0')) = '"
                                + filters.get("BarcodeStockID") + "'" + " OR `products`.`BarcodeVaried` like '%"
                                + filters.get("BarcodeStockID") + "%' )"
                        : "")
                + (filters != null && filters.containsKey("orderby") ? " order by `stocks`.`ID` asc" : "");
    }

    /**
     * Services in the productStockQuery layout, with blanks or zeros where services have no
     * measure, stock, warehouse, currency or supplier. Only rows with Status = 1 and ID > 0 are
     * listed, and Price fills both price columns.
     */
    public static String serviceQuery(Map<String, String> filters) {
        // Barcode falls back to "S" plus the six-digit padded ID, so service 7 gives "S000007".
        // LocationID keeps services of that location and those with LocationID 0. orderby sorts by
        // name rather than ID.
        return " `ID`,0 as `Type`,concat('s',`ID`) as `PSID`,`services`.`Name`,'' as `Measure`,'' as `MeasureC`,0 as `UnitsInStock`,`Description`,"
                + "`RCustomerPrice`,`SDiscount`,`PriceVariations`,'' as `WID`,'' as `WareHouse`,'' as `OfficeLocation`,IF(`services`.`Barcode` IS NULL or `services`.`Barcode` = '', concat('S',LPAD(`services`.`ID`,6,'0')), `services`.`Barcode`)  as `Barcode`,'' as `BarcodeVaried`,"
                + "`PriceLevelReduceable`,`Taxable`,`ThumbImage`,`Image1`,`Image2`,`Image3`,`Image4`,`categories`.`Name` as `Category`,"
                + "`services`.`CategoryID`,`Price` as `SellingPriceGlobal`,`Price` as `SellingPrice`,0 as `Currency`,0 as `SupplierID`"
                + " FROM `services`,`categories` where `services`.`Status`=1 and  `services`.`CategoryID` = `categories`.`CategoryID`"
                + " and `services`.`ID`>0"
                + (filters != null && filters.containsKey("ID") ? " and `ID`='" + filters.get("ID") + "'" : "")
                + (filters != null && filters.containsKey("LastUpdate") ? " and `services`.`LastUpdate`>=FROM_UNIXTIME("
                        + filters.get("LastUpdate") + ")" : "")
                + (filters != null && filters.containsKey("LocationID")
                        ? " and (`services`.`LocationID`='" + filters.get("LocationID") + "' or `services`.`LocationID`=0)"
                        : "")
                + (filters != null && filters.containsKey("Name") ? " and `services`.`Name` LIKE '%" + filters.get("Name") + "%'" : "")
                + (filters != null && filters.containsKey("CategoryID") ? " and `services`.`CategoryID`='" + filters.get("CategoryID") + "'" : "")
                + (filters != null && filters.containsKey("BarcodeStockID")
                        ? " and (`services`.`ID`='" + filters.get("BarcodeStockID") + "'" + " OR `services`.`Barcode` = '"
                                + filters.get("BarcodeStockID") + "'" + " OR concat('S',LPAD(`services`.`ID`,6,'0')) = '"
                                + filters.get("BarcodeStockID") + "'" + ")"
                        : "")
                + (filters != null && filters.containsKey("orderby") ? " order by `services`.`Name` asc" : "");
    }


    /**
     * stocks_bin entries joined to their stock, product, supplier and warehouse, with no category
     * or class join.
     */
    public static String stockBinQuery(Map<String, String> filters) {
        // Remarks is a substring match; startDate uses DateObject to name the stocks_bin column;
        // LastUpdate splits the timestamp into DateTime and DateTime_ tests; PID and ProductID
        // both test stocks.PID.
        return "  `stocks_bin`.* " + ",`products`.`Name` as `Product` " + ",`products`.`Measure`  "

                + ",`stocks`.`PID`"

                + warehouseSelectColumns()

                + ",`suppliers`.`CompanyName` as `Supplier` " + "  ,`stocks`.`SupplierID` "

                + " FROM `stocks_bin`,`stocks`,`products`,`suppliers`, "

                + warehouseFromClause()

                + " where `stocks_bin`.`StockID` = `stocks`.`ID` " + " and `stocks`.`PID` = `products`.`ID` and `stocks`.`WID` = `warehouses`.`ID` and `stocks`.`SupplierID` = `suppliers`.`ID` "
                + warehouseFilter(filters) + (filters != null && filters.containsKey("ID") ? " and `stocks_bin`.`ID`='" + filters.get("ID") + "'" : "")
                + (filters != null && filters.containsKey("StockID") ? " and `stocks_bin`.`StockID`='" + filters.get("StockID") + "'" : "")
                + (filters != null && filters.containsKey("Remarks") ? " and `stocks_bin`.`Remarks` LIKE '%" + filters.get("Remarks") + "%'" : "")
                + (filters != null && filters.containsKey("SupplierID") ? " and `stocks`.`SupplierID`='" + filters.get("SupplierID") + "'" : "")
                + (filters != null && filters.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%" + filters.get("Supplier") + "%'" : "")
                + (filters != null && filters.containsKey("PID") ? " and `stocks`.`PID`='" + filters.get("PID") + "'" : "")
                + (filters != null && filters.containsKey("ProductID") ? " and `stocks`.`PID`='" + filters.get("ProductID") + "'" : "")
                + (filters != null && filters.containsKey("ProductIDs") ? " and `stocks`.`PID` in ("
                        + filters.get("ProductIDs") + ")" : "")
                + (filters != null && filters.containsKey("Product") ? " and `products`.`Name` LIKE '%" + filters.get("Product") + "%'" : "")
                + (filters != null && filters.containsKey("Status") ? " and `products`.`Status`='" + filters.get("Status") + "'" : "")
                + (filters != null && filters.containsKey("Currency") ? " and `stocks`.`Currency`='" + filters.get("Currency") + "'" : "")
                + (filters != null && filters.containsKey("startDate")
                        ? " and `stocks_bin`.`" + filters.get("DateObject") + "` BETWEEN '" + filters.get("startDate") + "' AND '"
                                + filters.get("stopDate") + "'"
                        : "")
                + (filters != null && filters.containsKey("LastUpdate") ? " and `stocks_bin`.`DateTime`>=DATE(FROM_UNIXTIME("
                        + filters.get("LastUpdate") + ")) and `stocks_bin`.`DateTime_`>=TIME(FROM_UNIXTIME("
                        + filters.get("LastUpdate") + "))" : "")
                + (filters != null && filters.containsKey("orderby") ? " order by `stocks_bin`.`ID` asc" : "");
    }

    /**
     * Returned stock with product, warehouse and supplier; the supplier comes from
     * stocks_returned.SupplierID, not from the stock row.
     */
    public static String stockReturnedQuery(Map<String, String> filters) {
        // PID and ProductIDs test products.ID; startDate always compares DateTime; LastUpdate
        // splits the timestamp into DateTime and DateTime_ tests.
        return "   `stocks_returned`.*,`stocks`.`PID`,`stocks`.`PID` as `ProductID`" + ",`products`.`Name` as `Product`"
                + ",`products`.`Measure`" + warehouseSelectColumns() + ""
                + ",`suppliers`.`CompanyName` as `Supplier` "

                + ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`" + " FROM `stocks_returned`,`stocks`, " + warehouseFromClause()
                + ",`suppliers`,`products`"

                + " where `stocks_returned`.`StockID` = `stocks`.`ID`" + " and `stocks`.`PID` = `products`.`ID` and `stocks`.`WID` = `warehouses`.`ID` "
                + " and `stocks_returned`.`SupplierID` = `suppliers`.`ID` " + warehouseFilter(filters)
                + (filters != null && filters.containsKey("ID") ? " and `stocks_returned`.`ID`='" + filters.get("ID") + "'" : "")
                + (filters != null && filters.containsKey("StockID") ? " and `stocks_returned`.`StockID`='" + filters.get("StockID") + "'" : "")
                + (filters != null && filters.containsKey("SupplierID") ? " and `stocks_returned`.`SupplierID`='" + filters.get("SupplierID") + "'" : "")
                + (filters != null && filters.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%" + filters.get("Supplier") + "%'" : "")
                + (filters != null && filters.containsKey("PID") ? " and `products`.`ID`='" + filters.get("PID") + "'" : "")
                + (filters != null && filters.containsKey("ProductIDs") ? " and `products`.`ID` in ("
                        + filters.get("ProductIDs") + ")" : "")
                + (filters != null && filters.containsKey("Product") ? " and `products`.`Name` LIKE '%" + filters.get("Product") + "%'" : "")
                + (filters != null && filters.containsKey("Currency") ? " and `stocks_returned`.`Currency`='" + filters.get("Currency") + "'" : "")
                + (filters != null && filters.containsKey("LastUpdate")
                        ? " and `stocks_returned`.`DateTime`>=DATE(FROM_UNIXTIME("
                                + filters.get("LastUpdate") + ")) and `stocks_returned`.`DateTime_`>=TIME(FROM_UNIXTIME("
                                + filters.get("LastUpdate") + "))"
                        : "")
                + (filters != null && filters.containsKey("startDate")
                        ? " and `stocks_returned`.`DateTime` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'"
                        : "")
                + (filters != null && filters.containsKey("orderby") ? " order by `stocks_returned`.`ID` asc" : "");
    }

    /**
     * Stock adjustments with product and warehouse columns.
     */
    public static String stockAdjustmentQuery(String adjustmentWindowDays, Map<String, String> filters) {
        // Editable counts adjustmentWindowDays from the adjustment's DateTime, and the Editable
        // key filters on the same test. PID and ProductID both compare stocks.PID, and startDate
        // always uses DateTime.
        return "  `stocks_adj`.*, DATE_ADD(`stocks_adj`.`DateTime`,INTERVAL " + adjustmentWindowDays
                + " DAY)>=UTC_TIMESTAMP() as `Editable`" + ",`products`.`Name` as `Product`" + ",`stocks`.`PID`" + warehouseSelectColumns()
                + " FROM `stocks_adj`,`stocks`,`products`,"

                + warehouseFromClause() + " where `stocks_adj`.`StockID` = `stocks`.`ID` "
                + " and `stocks`.`PID` = `products`.`ID` and `stocks`.`WID` = `warehouses`.`ID`" + warehouseFilter(filters)
                + (filters != null && filters.containsKey("ID") ? " and `stocks_adj`.`ID`='" + filters.get("ID") + "'" : "")
                + (filters != null && filters.containsKey("StockID") ? " and `stocks_adj`.`StockID`='" + filters.get("StockID") + "'" : "")
                + (filters != null && filters.containsKey("UserID") ? " and `stocks_adj`.`UserID`='" + filters.get("UserID") + "'" : "")
                + (filters != null && filters.containsKey("PID") ? " and `stocks`.`PID`='" + filters.get("PID") + "'" : "")
                + (filters != null && filters.containsKey("ProductID") ? " and `stocks`.`PID`='" + filters.get("ProductID") + "'" : "")
                + (filters != null && filters.containsKey("ProductIDs") ? " and `stocks`.`PID` in (" + filters.get("ProductIDs") + ")" : "")
                + (filters != null && filters.containsKey("Product") ? " and `products`.`Name` LIKE '%" + filters.get("Product") + "%'" : "")
                + (filters != null && filters.containsKey("Status") ? " and `products`.`Status`='" + filters.get("Status") + "'" : "")
                + (filters != null && filters.containsKey("LastUpdate") ? " and `stocks_adj`.`DateTime`>=DATE(FROM_UNIXTIME("
                        + filters.get("LastUpdate") + ")) and `stocks_adj`.`DateTime_`>=TIME(FROM_UNIXTIME("
                        + filters.get("LastUpdate") + "))" : "")
                + (filters != null && filters.containsKey("Editable")
                        ? " and DATE_ADD(`stocks_adj`.`DateTime`,INTERVAL " + adjustmentWindowDays + " DAY)>=UTC_TIMESTAMP()"
                        : "")
                + (filters != null && filters.containsKey("startDate")
                        ? " and `stocks_adj`.`DateTime` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'"
                        : "")
                + (filters != null && filters.containsKey("orderby") ? " order by `stocks_adj`.`ID` asc" : "");
    }

    /**
     * Raw material counterpart of stockAdjustmentQuery: stocks_adj_rawm joins stocks_rawm by
     * StockID and rawmaterials by RID.
     */
    public static String rawMaterialAdjustmentQuery(String adjustmentWindowDays, Map<String, String> filters) {
        // RID and MaterialID both filter stocks_rawm.RID, MaterialIDs is an unquoted list,
        // Material a name substring; Editable and startDate use the adjustment's DateTime.
        return "  `stocks_adj_rawm`.*, DATE_ADD(`stocks_adj_rawm`.`DateTime`,INTERVAL " + adjustmentWindowDays
                + " DAY)>=UTC_TIMESTAMP() as `Editable`" + ",`rawmaterials`.`Name` as `Material`" + ",`stocks_rawm`.`RID`"
                + warehouseSelectColumns() + " FROM `stocks_adj_rawm`,`stocks_rawm`,`rawmaterials`,"

                + warehouseFromClause()

                + " where `stocks_adj_rawm`.`StockID` = `stocks_rawm`.`ID` " + " and `stocks_rawm`.`RID` = `rawmaterials`.`ID` and `stocks_rawm`.`WID` = `warehouses`.`ID`"
                + warehouseFilter(filters) + (filters != null && filters.containsKey("ID") ? " and `stocks_adj_rawm`.`ID`='" + filters.get("ID") + "'" : "")
                + (filters != null && filters.containsKey("StockID") ? " and `stocks_adj_rawm`.`StockID`='" + filters.get("StockID") + "'" : "")
                + (filters != null && filters.containsKey("UserID") ? " and `stocks_adj_rawm`.`UserID`='" + filters.get("UserID") + "'" : "")
                + (filters != null && filters.containsKey("RID") ? " and `stocks_rawm`.`RID`='" + filters.get("RID") + "'" : "")
                + (filters != null && filters.containsKey("MaterialID") ? " and `stocks_rawm`.`RID`='" + filters.get("MaterialID") + "'" : "")
                + (filters != null && filters.containsKey("MaterialIDs") ? " and `stocks_rawm`.`RID` in (" + filters.get("MaterialIDs") + ")" : "")
                + (filters != null && filters.containsKey("Material") ? " and `rawmaterials`.`Name` LIKE '%" + filters.get("Material") + "%'" : "")
                + (filters != null && filters.containsKey("Status") ? " and `rawmaterials`.`Status`='" + filters.get("Status") + "'" : "")
                + (filters != null && filters.containsKey("Editable")
                        ? " and DATE_ADD(`stocks_adj_rawm`.`DateTime`,INTERVAL " + adjustmentWindowDays + " DAY)>=UTC_TIMESTAMP()"
                        : "")
                + (filters != null && filters.containsKey("startDate")
                        ? " and `stocks_adj_rawm`.`DateTime` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'"
                        : "")
                + (filters != null && filters.containsKey("LastUpdate") ? " and `stocks_adj_rawm`.`DateTime`>=DATE(FROM_UNIXTIME("
                        + filters.get("LastUpdate") + ")) and `stocks_adj_rawm`.`DateTime_`>=TIME(FROM_UNIXTIME("
                        + filters.get("LastUpdate") + "))" : "")
                + (filters != null && filters.containsKey("orderby") ? " order by `stocks_adj_rawm`.`ID` asc" : "");
    }

    /**
     * Each transfer links two rows of the stocks table under aliases: s for the source (SSID) and
     * d for the destination (DSID).
     */
    public static String stockTransferQuery(String adjustmentWindowDays, Map<String, String> filters) {
        // Each side gets its own warehouse alias (sw, dw) and office alias (so, do), so the same
        // tables appear twice in different roles; the product comes from the source stock.
        // SourceWareHouseID and DestWareHouseID test s.WID and d.WID, the location keys test sw
        // and dw, and Recieved is matched as spelled.
        return " `stocktransfer`.*, DATE_ADD(`stocktransfer`.`DateTime`,INTERVAL " + adjustmentWindowDays
                + " DAY)>=UTC_TIMESTAMP() as `Editable`" + ",`products`.`Name` as `Product`" + ",`products`.`Measure`"
                + ",`products`.`MeasureC`" + ",`s`.`PID`" + ",`s`.`WID` as `SourceWareHouseID`"
                + ",`sw`.`Name` as `SourceWareHouse`" + ",`sw`.`LocationID` as `SourceLocationID`"
                + ",`so`.`Name` as `SourceOfficeLocation`" + ",`d`.`WID` as `DestWareHouseID`"
                + ",`dw`.`Name` as `DestWareHouse`" + ",`dw`.`LocationID` as `DestLocationID`"
                + ",`do`.`Name` as `DestOfficeLocation`" + " FROM `stocktransfer`" + ",`stocks` as `s`" + ",`stocks` as `d`"
                + ",`warehouses` as `sw`" + ", `off_locations` as `so`" + ",`warehouses` as `dw`"
                + ", `off_locations` as `do`" + ",`products`"

                + " where  `stocktransfer`.`SSID` = `s`.`ID` " + " and  `stocktransfer`.`DSID` = `d`.`ID`" + " and `s`.`WID` = `sw`.`ID`" + " and `d`.`WID` = `dw`.`ID`" + " and `sw`.`LocationID` = `so`.`ID`" + " and `dw`.`LocationID` = `do`.`ID`" + " and `s`.`PID` = `products`.`ID`"
                + (filters != null && filters.containsKey("TransferID") ? " and `stocktransfer`.`ID`='" + filters.get("TransferID") + "'" : "")
                + (filters != null && filters.containsKey("TransferIDS") ? " and `stocktransfer`.`ID` in ("
                        + filters.get("TransferIDS") + ")" : "")
                + (filters != null && filters.containsKey("SSID") ? " and `stocktransfer`.`SSID`='" + filters.get("SSID") + "'" : "")
                + (filters != null && filters.containsKey("DSID") ? " and `stocktransfer`.`DSID`='" + filters.get("DSID") + "'" : "")
                + (filters != null && filters.containsKey("SourceWareHouseID") ? " and `s`.`WID`='" + filters.get("SourceWareHouseID") + "'" : "")
                + (filters != null && filters.containsKey("SourceLocationID") ? " and `sw`.`LocationID`='" + filters.get("SourceLocationID") + "'" : "")
                + (filters != null && filters.containsKey("DestWareHouseID") ? " and `d`.`WID`='" + filters.get("DestWareHouseID") + "'" : "")
                + (filters != null && filters.containsKey("DestLocationID") ? " and `dw`.`LocationID`='" + filters.get("DestLocationID") + "'" : "")
                + (filters != null && filters.containsKey("Recieved") ? " and `stocktransfer`.`Recieved`='" + filters.get("Recieved") + "'" : "")
                + (filters != null && filters.containsKey("UserID") ? " and `stocktransfer`.`UserID`='" + filters.get("UserID") + "'" : "")
                + (filters != null && filters.containsKey("ReceiverID") ? " and `stocktransfer`.`ReceiverID`='" + filters.get("ReceiverID") + "'" : "")
                + (filters != null && filters.containsKey("PID") ? " and `s`.`PID`='" + filters.get("PID") + "'" : "")
                + (filters != null && filters.containsKey("ProductID") ? " and `s`.`PID`='" + filters.get("ProductID") + "'" : "")
                + (filters != null && filters.containsKey("ProductIDs") ? " and `s`.`PID` in (" + filters.get("ProductIDs") + ")" : "")
                + (filters != null && filters.containsKey("Product") ? " and `products`.`Name` LIKE '%" + filters.get("Product") + "%'" : "")
                + (filters != null && filters.containsKey("CategoryID") ? " and `products`.`CategoryID`='" + filters.get("CategoryID") + "'" : "")
                + (filters != null && filters.containsKey("ClassID") ? " and `products`.`ClassID`='" + filters.get("ClassID") + "'" : "")
                + (filters != null && filters.containsKey("Status") ? " and `products`.`Status`='" + filters.get("Status") + "'" : "")
                + (filters != null && filters.containsKey("Editable")
                        ? " and DATE_ADD(`stocktransfer`.`DateTime`,INTERVAL " + adjustmentWindowDays + " DAY)>=UTC_TIMESTAMP()"
                        : "")
                + (filters != null && filters.containsKey("startDate")
                        ? " and `stocktransfer`.`" + filters.get("DateObject") + "` BETWEEN '" + filters.get("startDate")
                                + "' AND '" + filters.get("stopDate") + "'"
                        : "")
                + (filters != null && filters.containsKey("LastUpdate") ? " and `stocktransfer`.`DateTime`>=DATE(FROM_UNIXTIME("
                        + filters.get("LastUpdate") + ")) and `stocktransfer`.`DateTime_`>=TIME(FROM_UNIXTIME("
                        + filters.get("LastUpdate") + "))" : "")
                + (filters != null && filters.containsKey("orderby") ? " order by `stocktransfer`.`ID` asc" : "");
    }



	/**
	 * SQL query builders for product and service invoice items, stock usage,
	 * raw material stock intakes and raw material stocks.
	 */


    // ─── productsitems ────────────────────────────────────────────────────────

    public static String buildProductItemsQuery(String suffix, Map<String, String> map) {
        // suffix is appended to productsitems as given, for example "" or "_d". Each line joins
        // its stock, warehouse, product and products_cust, giving the stock's current
        // UnitsInStock, SellingPrice and SDiscount beside the stored line. ID, InvoiceID and
        // EditSN are exact matches.
        return "  `productsitems"+suffix+"`.*"+
            ",`warehouses`.`Name` as `WareHouse` "+
            ",`stocks`.`PID` as `ProductID`"+
            ",`stocks`.`UnitsInStock`"+
            ",`stocks`.`SellingPrice`"+
            ",`products`.`Barcode`"+
            ",`products`.`Name` as `Product`"+
            ",`stocks`.`SDiscount`"+
            ",`products`.`Measure`"+
            ",`products`.`MeasureC`"+
            ",`products`.`Description`"+
            ",`products`.`ThumbImage`"+
            ",`products_cust`.*"+
            " FROM `productsitems"+suffix+"`,`stocks`,`warehouses`,`products`,`products_cust`"+
            " where  `productsitems"+suffix+"`.`StockID` = `stocks`.`ID`"+
            " and `stocks`.`WID` = `warehouses`.`ID`"+
            " and `stocks`.`PID` = `products`.`ID` "+
            " and `products`.`ID` = `products_cust`.`__ID` "+
            (map!=null&&map.containsKey("ID")?" and `productsitems"+suffix+"`.`ID`='"+map.get("ID")+"'":"")+
            (map!=null&&map.containsKey("InvoiceID")?" and `productsitems"+suffix+"`.`InvoiceID`='"+map.get("InvoiceID")+"'":"")+
            (map!=null&&map.containsKey("EditSN")?" and `productsitems"+suffix+"`.`EditSN`='"+map.get("EditSN")+"'":"")+
            (map!=null&&map.containsKey("orderby")?" order by `ID` asc":"");
    }

    // ─── servicesitems ────────────────────────────────────────────────────────

    public static String buildServiceItemsQuery(String suffix, Map<String, String> map) {
        // Service lines of the servicesitems table named by suffix, with the service's name,
        // description, thumbnail and services_cust columns. There is no invoice join; InvoiceID
        // filters the line's own InvoiceID.
        return "  `servicesitems"+suffix+"`.*"+
            ",`services`.`Name` as `Service`"+
            ",`services`.`Description`"+
            ",`services`.`ThumbImage`"+
            ",`services_cust`.*"+
            " FROM `servicesitems"+suffix+"`,`services`,`services_cust`"+
            " where `servicesitems"+suffix+"`.`ServiceID` = `services`.`ID`"+
            " and `services`.`ID`=`services_cust`.`__ID`"+
            (map!=null&&map.containsKey("ID")?" and `servicesitems"+suffix+"`.`ID`='"+map.get("ID")+"'":"")+
            (map!=null&&map.containsKey("InvoiceID")?" and `servicesitems"+suffix+"`.`InvoiceID`='"+map.get("InvoiceID")+"'":"")+
            (map!=null&&map.containsKey("EditSN")?" and `servicesitems"+suffix+"`.`EditSN`='"+map.get("EditSN")+"'":"")+
            (map!=null&&map.containsKey("orderby")?" order by `ID` asc":"");
    }

    // ─── servicesitemsp ───────────────────────────────────────────────────────

    public static String buildServicePItemsQuery(String suffix, Map<String, String> map) {
        // As the two-argument buildServiceItemsQuery, but over servicesitemsp; PInvoiceID and
        // InvoiceID both filter PInvoiceID, so either key can name the invoice and two different
        // values return nothing.
        return "  `servicesitemsp"+suffix+"`.*"+
            ",`services`.`Name` as `Service`"+
            ",`services`.`Description`"+
            ",`services`.`ThumbImage`"+
            ",`services_cust`.*"+
            " FROM `servicesitemsp"+suffix+"`,`services`,`services_cust`"+
            " where `servicesitemsp"+suffix+"`.`ServiceID` = `services`.`ID`"+
            " and `services`.`ID`=`services_cust`.`__ID`"+
            (map!=null&&map.containsKey("ID")?" and `servicesitemsp"+suffix+"`.`ID`='"+map.get("ID")+"'":"")+
            (map!=null&&map.containsKey("PInvoiceID")?" and `servicesitemsp"+suffix+"`.`PInvoiceID`='"+map.get("PInvoiceID")+"'":"")+
            (map!=null&&map.containsKey("InvoiceID")?" and `servicesitemsp"+suffix+"`.`PInvoiceID`='"+map.get("InvoiceID")+"'":"")+
            (map!=null&&map.containsKey("EditSN")?" and `servicesitemsp"+suffix+"`.`EditSN`='"+map.get("EditSN")+"'":"")+
            (map!=null&&map.containsKey("orderby")?" order by `ID` asc":"");
    }

    // ─── productsitemsp ───────────────────────────────────────────────────────

    public static String buildProductPItemsQuery(String suffix, Map<String, String> map) {
        // productsitemsp lines with stock, warehouse and product data and a constant Supplied of
        // 0. PInvoiceID or InvoiceID select the invoice and EditSN is exact; there is no ID filter
        // and no ORDER BY.
        return "  `productsitemsp"+suffix+"`.*"+
            ",`warehouses`.`Name` as `WareHouse` "+
            ",`stocks`.`PID` as `ProductID`"+
            ",`stocks`.`SellingPrice`"+
            ",`products`.`PriceLevelReduceable`"+
            ",`products`.`Barcode`"+
            ",`products`.`Name` as `Product`"+
            ",`stocks`.`SDiscount`"+
            ",`products`.`Measure`"+
            ",`products`.`MeasureC`"+
            ",`products`.`Description`"+
            ",`products`.`ThumbImage`"+
            ",0 as `Supplied`"+
            ",`products_cust`.*"+
            " FROM `productsitemsp"+suffix+"`,`stocks`,`warehouses`,`products`,`products_cust`"+
            " where "+
            "`stocks`.`PID` = `products`.`ID`"+
            " and `productsitemsp"+suffix+"`.`StockID` = `stocks`.`ID`"+
            " and `stocks`.`WID` = `warehouses`.`ID`"+
            " and `products`.`ID` = `products_cust`.`__ID`"+
            (map!=null&&map.containsKey("PInvoiceID")?" and `productsitemsp"+suffix+"`.`PInvoiceID`='"+map.get("PInvoiceID")+"'":"")+
            (map!=null&&map.containsKey("InvoiceID")?" and `productsitemsp"+suffix+"`.`PInvoiceID`='"+map.get("InvoiceID")+"'":"")+
            (map!=null&&map.containsKey("EditSN")?" and `productsitemsp"+suffix+"`.`EditSN`='"+map.get("EditSN")+"'":"");
    }

    // ─── stock_used ───────────────────────────────────────────────────────────

    public static String buildDetailedStockUsedQuery(String editableDays, Map<String, String> map) {
        // Forwards with the column list on.
        return buildStockUsedQuery(true, editableDays, map);
    }

    /** withColumns adds the select list in front of the FROM clause. */
    public static String buildStockUsedQuery(boolean withColumns, String editableDays, Map<String, String> map) {
        // Stock usage lines joined to their batch (stock_used.BatchID = stock_used_b.ID_), stock,
        // product and warehouse. Amount = Qty × UnitCostPrice, so 3 × 4 = 12; Editable counts
        // editableDays from the batch DateTime. Qty and UnitCostPrice are substring matches on the
        // number's text, so "2" matches 12. startTime combines DateObject with its underscore
        // column.
        return " "+(withColumns?" `stock_used`.*,`stock_used_b`.*,"+
            " `stock_used`.`Qty`*`stock_used`.`UnitCostPrice`  as `Amount` ,"+
            " DATE_ADD(`stock_used_b`.`DateTime`,INTERVAL "+editableDays+" DAY)>=UTC_TIMESTAMP() as `Editable` "+
            ",`products`.`Name` as `Product`"+
            ", `products`.`Measure`"+
            ", `products`.`MeasureC`"+
            ", `stocks`.`PID` as `ProductID`"+
            warehouseSelectColumns():"")+
            " FROM `stock_used_b`,`stock_used`,`stocks`,`products`, "+warehouseFromClause()+
            " WHERE  "+
            " `stock_used`.`BatchID`=`stock_used_b`.`ID_`"+
            " and `stock_used`.`StockID` = `stocks`.`ID`"+
            " and `stocks`.`PID` = `products`.`ID`"+
            " and `stocks`.`WID` = `warehouses`.`ID` "+
            warehouseFilter(map)+
            (map!=null&&map.containsKey("StockUsageID")?" and `stock_used`.`ID`='"+map.get("StockUsageID")+"'":"")+
            (map!=null&&map.containsKey("StockID")?" and `stock_used`.`StockID`='"+map.get("StockID")+"'":"")+
            (map!=null&&map.containsKey("PID")?" and `stocks`.`PID`='"+map.get("PID")+"'":"")+
            (map!=null&&map.containsKey("ProductID")?" and `stocks`.`PID`='"+map.get("ProductID")+"'":"")+
            (map!=null&&map.containsKey("ProductIDs")?" and `stocks`.`PID` in ("+map.get("ProductIDs")+")":"")+
            (map!=null&&map.containsKey("Product")?" and `products`.`Name` LIKE '%"+map.get("Product")+"%'":"")+
            (map!=null&&map.containsKey("Currency")?" and `stock_used`.`Currency`='"+map.get("Currency")+"'":"")+
            (map!=null&&map.containsKey("Note")?" and `stock_used`.`Note` LIKE '%"+map.get("Note")+"%'":"")+
            (map!=null&&map.containsKey("Qty")?" and `stock_used`.`Qty` LIKE '%"+map.get("Qty")+"%'":"")+
            (map!=null&&map.containsKey("UnitCostPrice")?" and `stock_used`.`UnitCostPrice` LIKE '%"+map.get("UnitCostPrice")+"%'":"")+
            (map!=null&&map.containsKey("BatchRefNo")?" and `stock_used_b`.`BatchRefNo` LIKE '%"+map.get("BatchRefNo")+"%'":"")+
            (map!=null&&map.containsKey("BatchID")?" and `stock_used_b`.`ID_` = '"+map.get("BatchID")+"'":"")+
            (map!=null&&map.containsKey("startDate")?" and `stock_used_b`.`DateTime` BETWEEN '"+map.get("startDate")+"' AND '"+map.get("stopDate")+"'":"")+
            (map!=null&&map.containsKey("Editable")?" and DATE_ADD(`stock_used_b`.`DateTime`,INTERVAL "+editableDays+" DAY)>=UTC_TIMESTAMP()":"")+
            (map!=null&&map.containsKey("LastUpdate")?" and `stock_used_b`.`DateTime`>=DATE(FROM_UNIXTIME("+map.get("LastUpdate")+")) and "+
                "`stock_used_b`.`DateTime_`>=TIME(FROM_UNIXTIME("+map.get("LastUpdate")+"))":"")+
            (map!=null&&map.containsKey("startTime")?" and "+
                " TIMESTAMP(`stock_used_b`.`"+map.get("DateObject")+"`,`stock_used_b`.`"+map.get("DateObject")+"_`)"+
                " BETWEEN '"+map.get("startDate")+" "+map.get("startTime")+"' AND '"+map.get("stopDate")+" "+map.get("stopTime")+"'":"")+
        (map!=null&&map.containsKey("orderby")?" order by `ID` asc":"");
    }

    // ─── stockintakes_rawm_b ──────────────────────────────────────────────────

    public static String buildDetailedStockIntakeBatchQuery(String editableDays, Map<String, String> map) {
        // Forwards with the column list on.
        return buildStockIntakeBatchQuery(true, editableDays, map);
    }

    /** withColumns adds the select list in front of the FROM clause. */
    public static String buildStockIntakeBatchQuery(boolean withColumns, String editableDays, Map<String, String> map) {
        // Raw material intake batches from stockintakes_rawm_b joined to warehouse, office and
        // supplier; there is no Isreturned condition and no "_d" variant. ID and BatchID both
        // filter ID_, and orderby sorts by ID_.
        return " "+(withColumns?" `stockintakes_rawm_b`.*,"+
            " DATE_ADD(`stockintakes_rawm_b`.`DateRegistered`,INTERVAL "+editableDays+" DAY)>=UTC_TIMESTAMP() as `Editable` "+
            warehouseSelectColumns()+
            ",`suppliers`.`CompanyName` as `Supplier`  "+
            ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`":"")+
            " FROM `stockintakes_rawm_b`, "+warehouseFromClause()+",`suppliers` "+
            " where "+
            "  `stockintakes_rawm_b`.`WareHouseID` = `warehouses`.`ID`"+
            " and `stockintakes_rawm_b`.`SupplierID` = `suppliers`.`ID` "+
            warehouseFilter(map)+
            (map!=null&&map.containsKey("ID")?" and `stockintakes_rawm_b`.`ID_`='"+map.get("ID")+"'":"")+
            (map!=null&&map.containsKey("SupplierID")?" and `stockintakes_rawm_b`.`SupplierID`='"+map.get("SupplierID")+"'":"")+
            (map!=null&&map.containsKey("Supplier")?" and `suppliers`.`CompanyName` LIKE '%"+map.get("Supplier")+"%'":"")+
            (map!=null&&map.containsKey("Currency")?" and `stockintakes_rawm_b`.`Currency`='"+map.get("Currency")+"'":"")+
            (map!=null&&map.containsKey("BatchRefNo")?" and `stockintakes_rawm_b`.`BatchRefNo` LIKE '%"+map.get("BatchRefNo")+"%'":"")+
            (map!=null&&map.containsKey("BatchID")?" and `stockintakes_rawm_b`.`ID_` = '"+map.get("BatchID")+"'":"")+
            (map!=null&&map.containsKey("startDate")?" and `stockintakes_rawm_b`.`"+map.get("DateObject")+"` BETWEEN '"+map.get("startDate")+"' AND '"+map.get("stopDate")+"'":"")+
            (map!=null&&map.containsKey("Editable")?" and DATE_ADD(`stockintakes_rawm_b`.`DateRegistered`,INTERVAL "+editableDays+" DAY)>=UTC_TIMESTAMP()":"")+
            (map!=null&&map.containsKey("LastUpdate")?" and `stockintakes_rawm_b`.`DateRegistered`>=DATE(FROM_UNIXTIME("+map.get("LastUpdate")+")) and "+
                "`stockintakes_rawm_b`.`DateRegistered_`>=TIME(FROM_UNIXTIME("+map.get("LastUpdate")+"))":"")+
        (map!=null&&map.containsKey("orderby")?" order by `ID_` asc":"");
    }

    // ─── stockintakes_rawm ────────────────────────────────────────────────────

    public static String buildDetailedStockIntakeRawmQuery(String editableDays, Map<String, String> map) {
        // Forwards with the column list on.
        return buildStockIntakeRawmQuery(true, editableDays, map);
    }

    /** withColumns adds the select list in front of the FROM clause. */
    public static String buildStockIntakeRawmQuery(boolean withColumns, String editableDays, Map<String, String> map) {
        // Raw material intake lines with their batch columns. Amount uses abs(Qty) ×
        // UnitCostPrice, so a line with Qty −4 at 2.5 still reports 10. SupplierID, Currency,
        // BatchRefNo, BatchID, startDate, Editable and LastUpdate test the batch; ID, StockID,
        // RawMaterialID and Notes test the line.
        return " "+(withColumns?" `stockintakes_rawm`.*,`stockintakes_rawm_b`.*,"+
            " (abs(`Qty`)*`UnitCostPrice`) as`Amount`,"+
            " DATE_ADD(`stockintakes_rawm_b`.`DateRegistered`,INTERVAL "+editableDays+" DAY)>=UTC_TIMESTAMP() as `Editable` "+
            ",`rawmaterials`.`Name` as `RawMaterial`"+
            ",`warehouses`.`Name` as `WareHouse`,`warehouses`.`LocationID`,`off_locations`.`Name` as `OfficeLocation`"+
            ",`suppliers`.`CompanyName` as `Supplier`  "+
            ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`"+
            ",`rawmaterials`.`Measure`"+
            ",`rawmaterials`.`MeasureC`":"")+
            " FROM `stockintakes_rawm_b`,`stockintakes_rawm`, "+warehouseFromClause()+",`rawmaterials`,`suppliers` "+
            " where "+
            "`stockintakes_rawm`.`RawMaterialID` = `rawmaterials`.`ID`"+
            " and `stockintakes_rawm`.`BatchID`=`stockintakes_rawm_b`.`ID_`"+
            " and `stockintakes_rawm_b`.`WareHouseID` = `warehouses`.`ID`"+
            " and `stockintakes_rawm_b`.`SupplierID` = `suppliers`.`ID` "+
            warehouseFilter(map)+
            (map!=null&&map.containsKey("ID")?" and `stockintakes_rawm`.`ID`='"+map.get("ID")+"'":"")+
            (map!=null&&map.containsKey("StockID")?" and `stockintakes_rawm`.`StockID`='"+map.get("StockID")+"'":"")+
            (map!=null&&map.containsKey("SupplierID")?" and `stockintakes_rawm_b`.`SupplierID`='"+map.get("SupplierID")+"'":"")+
            (map!=null&&map.containsKey("RawMaterialID")?" and `stockintakes_rawm`.`RawMaterialID`='"+map.get("RawMaterialID")+"'":"")+
            (map!=null&&map.containsKey("RawMaterialIDs")?" and `stockintakes_rawm`.`RawMaterialID` in ("+map.get("RawMaterialIDs")+")":"")+
            (map!=null&&map.containsKey("Supplier")?" and `suppliers`.`CompanyName` LIKE '%"+map.get("Supplier")+"%'":"")+
            (map!=null&&map.containsKey("Notes")?" and `stockintakes_rawm`.`Notes` LIKE '%"+map.get("Notes")+"%'":"")+
            (map!=null&&map.containsKey("RawMaterial")?" and `rawmaterials`.`Name` LIKE '%"+map.get("RawMaterial")+"%'":"")+
            (map!=null&&map.containsKey("Currency")?" and `stockintakes_rawm_b`.`Currency`='"+map.get("Currency")+"'":"")+
            (map!=null&&map.containsKey("BatchRefNo")?" and `stockintakes_rawm_b`.`BatchRefNo` LIKE '%"+map.get("BatchRefNo")+"%'":"")+
            (map!=null&&map.containsKey("BatchID")?" and `stockintakes_rawm_b`.`ID_` = '"+map.get("BatchID")+"'":"")+
            (map!=null&&map.containsKey("startDate")?" and `stockintakes_rawm_b`.`"+map.get("DateObject")+"` BETWEEN '"+map.get("startDate")+"' AND '"+map.get("stopDate")+"'":"")+
            (map!=null&&map.containsKey("Editable")?" and DATE_ADD(`stockintakes_rawm_b`.`DateRegistered`,INTERVAL "+editableDays+" DAY)>=UTC_TIMESTAMP()":"")+
            (map!=null&&map.containsKey("LastUpdate")?" and `stockintakes_rawm_b`.`DateRegistered`>=DATE(FROM_UNIXTIME("+map.get("LastUpdate")+")) and "+
                "`stockintakes_rawm_b`.`DateRegistered_`>=TIME(FROM_UNIXTIME("+map.get("LastUpdate")+"))":"")+
        (map!=null&&map.containsKey("orderby")?" order by `ID` asc":"");
    }

    // ─── stocks_rawm ──────────────────────────────────────────────────────────

    public static String buildRawmStocksQuery(Map<String, String> map) {
        // Raw material stock rows. StockValue = UnitCostPrice × UnitsInStock, so 2.5 × 8 = 20, and
        // CostPriceGlobal = UnitCostPrice × ToGCRate. BarcodeG falls back to "R" plus the
        // six-digit ID, "R000042" for 42. The reorder level comes from rawmaterials.ReOderLevel,
        // and StockAvailable "1", "2" and "3" keep stock above 0, at 0 and below that level.
        return "  `stocks_rawm`.*, (`UnitCostPrice`*`UnitsInStock`) as `StockValue`,"+
            " (`UnitCostPrice`*`ToGCRate`) as `CostPriceGlobal`,"+
            "`rawmaterials`.`Name` as `RawMaterial`,"+
            "IF(`rawmaterials`.`Barcode` IS NULL or `rawmaterials`.`Barcode` = '', "+
            "concat('R',LPAD(`rawmaterials`.`ID`,6,'0')), `rawmaterials`.`Barcode`)  as `BarcodeG`,"+
            "`rawmaterials`.`ReOderLevel`, `rawmaterials`.`Measure`, `rawmaterials`.`MeasureC`, `rawmaterials`.`Status`,"+
            "`rawmaterials`.`CategoryID`,`categories`.`Name` as `Category`"+
            warehouseSelectColumns()+
            ",`suppliers`.`CompanyName` as `Supplier` "+
            ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`"+
            " FROM `stocks_rawm`, "+warehouseFromClause()+",`rawmaterials`,`suppliers`,`categories`"+
            " where `stocks_rawm`.`RID` = `rawmaterials`.`ID`"+
            " and `stocks_rawm`.`WID` = `warehouses`.`ID`"+
            " and `stocks_rawm`.`SupplierID` = `suppliers`.`ID` "+
            " and  `rawmaterials`.`CategoryID` = `categories`.`CategoryID`"+
            warehouseFilter(map)+
            (map!=null&&map.containsKey("StockAvailable")&&map.get("StockAvailable").equals("1")?" and `stocks_rawm`.`UnitsInStock`>0":"")+
            (map!=null&&map.containsKey("StockAvailable")&&map.get("StockAvailable").equals("2")?" and `stocks_rawm`.`UnitsInStock`=0":"")+
            (map!=null&&map.containsKey("StockAvailable")&&map.get("StockAvailable").equals("3")?" and `stocks_rawm`.`UnitsInStock`<`rawmaterials`.`ReOderLevel`":"")+
            (map!=null&&map.containsKey("UnitsInStock")?" and `stocks_rawm`.`UnitsInStock`>0":"")+
            (map!=null&&map.containsKey("Reorder")?" and `stocks_rawm`.`UnitsInStock`<`rawmaterials`.`ReOderLevel`":"")+
            (map!=null&&map.containsKey("StockID")?" and `stocks_rawm`.`ID`='"+map.get("StockID")+"'":"")+
            (map!=null&&map.containsKey("LastUpdate")?" and `stocks_rawm`.`LastUpdate`>=FROM_UNIXTIME("+map.get("LastUpdate")+")":"")+
            (map!=null&&map.containsKey("LastSID")?" and `stocks_rawm`.`LastSID`='"+map.get("LastSID")+"'":"")+
            (map!=null&&map.containsKey("SupplierID")?" and `stocks_rawm`.`SupplierID`='"+map.get("SupplierID")+"'":"")+
            (map!=null&&map.containsKey("Supplier")?" and `suppliers`.`CompanyName` LIKE '%"+map.get("Supplier")+"%'":"")+
            (map!=null&&map.containsKey("RID")?" and `stocks_rawm`.`RID`='"+map.get("RID")+"'":"")+
            (map!=null&&map.containsKey("RawMaterialID")?" and `stocks_rawm`.`RID`='"+map.get("RawMaterialID")+"'":"")+
            (map!=null&&map.containsKey("RawMaterialIDs")?" and `stocks_rawm`.`RID` in ("+map.get("RawMaterialIDs")+")":"")+
            (map!=null&&map.containsKey("RawMaterial")?" and `rawmaterials`.`Name` LIKE '%"+map.get("RawMaterial")+"%'":"")+
            (map!=null&&map.containsKey("Material")?" and `rawmaterials`.`Name` LIKE '%"+map.get("Material")+"%'":"")+
            (map!=null&&map.containsKey("Status")?" and `rawmaterials`.`Status`='"+map.get("Status")+"'":"")+
            (map!=null&&map.containsKey("CategoryID")?" and `rawmaterials`.`CategoryID`='"+map.get("CategoryID")+"'":"")+
            (map!=null&&map.containsKey("Currency")?" and `stocks_rawm`.`Currency`='"+map.get("Currency")+"'":"")+
            (map!=null&&map.containsKey("Barcode")?" and  (`rawmaterials`.`Barcode` = '"+map.get("Barcode")+"'"+
                " OR ( `rawmaterials`.`Barcode` = '' AND concat('R',LPAD(`rawmaterials`.`ID`,6,'0')) = '"+map.get("Barcode")+"' )"+
                " )":"")+
            (map!=null&&map.containsKey("BarcodeStockID")?" and (`stocks_rawm`.`ID`='"+map.get("BarcodeStockID")+"'"+
                " OR `rawmaterials`.`Barcode` = '"+map.get("BarcodeStockID")+"'"+
                " OR concat('R',LPAD(`rawmaterials`.`ID`,6,'0')) = '"+map.get("BarcodeStockID")+"'"+
                ")":"")+
            (map!=null&&map.containsKey("orderby")?" order by `ID` asc":"")+
            (map!=null&&map.containsKey("orderbypid")?" order by `stocks_rawm`.`RID` asc":"");
    }


	// Builds the SQL text for stock bins, returned stock, stock transfers, raw material usage,
	// suppliers and customers.


    public static String buildStockBinQuery(Map<String, String> query) {
        // Builds the raw material bin query in a local string: stocks_rawm_bin joined to stock,
        // raw material, supplier and warehouse, then warehouseFilter and the key filters. The
        // SqlQueries. prefix on the helper calls names the same static methods used unprefixed
        // elsewhere.
        String _query = "";
        // RID and MaterialID both filter stocks_rawm.RID; startDate uses DateObject on the bin
        // table; LastUpdate splits the timestamp into DateTime and DateTime_ tests.
        _query += "  `stocks_rawm_bin`.*,"
                + "`rawmaterials`.`Name` as `Material` ,"
                + "`rawmaterials`.`Measure`  ,"
                + "`stocks_rawm`.`RID`" + SqlQueries.warehouseSelectColumns()
                + ",`suppliers`.`CompanyName` as `Supplier` "
                + "  ,`stocks_rawm`.`SupplierID` "
                + " FROM `stocks_rawm_bin`,`stocks_rawm`,`rawmaterials`,"
                + "`suppliers`, " + SqlQueries.warehouseFromClause()
                + " where `stocks_rawm_bin`.`StockID` = `stocks_rawm`.`ID` "
                + " and `stocks_rawm`.`RID` = `rawmaterials`.`ID` "
                + "and `stocks_rawm`.`WID` = `warehouses`.`ID` "
                + "and `stocks_rawm`.`SupplierID` = `suppliers`.`ID` "
                + SqlQueries.warehouseFilter(query)
                + ((query != null && query.containsKey("ID")) ? " and `stocks_rawm_bin`.`ID`='" + query.get("ID") + "'" : "")
                + ((query != null && query.containsKey("StockID")) ? " and `stocks_rawm_bin`.`StockID`='" + query.get("StockID") + "'" : "")
                + ((query != null && query.containsKey("Remarks")) ? " and `stocks_rawm_bin`.`Remarks` LIKE '%" + query.get("Remarks") + "%'" : "")
                + ((query != null && query.containsKey("SupplierID")) ? " and `stocks_rawm`.`SupplierID`='" + query.get("SupplierID") + "'" : "")
                + ((query != null && query.containsKey("Supplier")) ? " and `suppliers`.`CompanyName` LIKE '%" + query.get("Supplier") + "%'" : "")
                + ((query != null && query.containsKey("RID")) ? " and `stocks_rawm`.`RID`='" + query.get("RID") + "'" : "")
                + ((query != null && query.containsKey("MaterialID")) ? " and `stocks_rawm`.`RID`='" + query.get("MaterialID") + "'" : "")
                + ((query != null && query.containsKey("MaterialIDs")) ? " and `stocks_rawm`.`RID` in (" + query.get("MaterialIDs") + ")" : "")
                + ((query != null && query.containsKey("Material")) ? " and `rawmaterials`.`Name` LIKE '%" + query.get("Material") + "%'" : "")
                + ((query != null && query.containsKey("Status")) ? " and `rawmaterials`.`Status`='" + query.get("Status") + "'" : "")
                + ((query != null && query.containsKey("Currency")) ? " and `stocks_rawm`.`Currency`='" + query.get("Currency") + "'" : "")
                + ((query != null && query.containsKey("startDate")) ? " and `stocks_rawm_bin`.`" + query.get("DateObject") + "` BETWEEN '" + query.get("startDate") + "' AND '" + query.get("stopDate") + "'" : "")
                + ((query != null && query.containsKey("LastUpdate")) ? " and `stocks_rawm_bin`.`DateTime`>=DATE(FROM_UNIXTIME(" + query.get("LastUpdate") + ")) and `stocks_rawm_bin`.`DateTime_`>=TIME(FROM_UNIXTIME(" + query.get("LastUpdate") + "))" : "")
                + ((query != null && query.containsKey("orderby")) ? " order by `stocks_rawm_bin`.`ID` asc" : "");
        return _query;
    }

    /**
     * Raw material returns with warehouse and supplier; the supplier comes from
     * stocks_rawm_returned.SupplierID.
     */
    public static String buildStockReturnedQuery(Map<String, String> query) {
        String _query = "";
        // RID and MaterialIDs test rawmaterials.ID; startDate always compares DateTime, ignoring
        // DateObject.
        _query += "   `stocks_rawm_returned`.*,"
                + "`stocks_rawm`.`RID`,"
                + "`stocks_rawm`.`RID` as `MaterialID`,"
                + "`rawmaterials`.`Name` as `Material`,"
                + "`rawmaterials`.`Measure`" + SqlQueries.warehouseSelectColumns() + ""
                + ",`suppliers`.`CompanyName` as `Supplier` "
                + ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`"
                + " FROM `stocks_rawm_returned`,`stocks_rawm`, "
                + SqlQueries.warehouseFromClause() + ",`suppliers`,`rawmaterials`"
                + " where `stocks_rawm_returned`.`StockID` = `stocks_rawm`.`ID`"
                + " and `stocks_rawm`.`RID` = `rawmaterials`.`ID` "
                + "and `stocks_rawm`.`WID` = `warehouses`.`ID` "
                + " and `stocks_rawm_returned`.`SupplierID` = `suppliers`.`ID` "
                + SqlQueries.warehouseFilter(query)
                + ((query != null && query.containsKey("ID")) ? " and `stocks_rawm_returned`.`ID`='" + query.get("ID") + "'" : "")
                + ((query != null && query.containsKey("StockID")) ? " and `stocks_rawm_returned`.`StockID`='" + query.get("StockID") + "'" : "")
                + ((query != null && query.containsKey("SupplierID")) ? " and `stocks_rawm_returned`.`SupplierID`='" + query.get("SupplierID") + "'" : "")
                + ((query != null && query.containsKey("Supplier")) ? " and `suppliers`.`CompanyName` LIKE '%" + query.get("Supplier") + "%'" : "")
                + ((query != null && query.containsKey("RID")) ? " and `rawmaterials`.`ID`='" + query.get("RID") + "'" : "")
                + ((query != null && query.containsKey("MaterialIDs")) ? " and `rawmaterials`.`ID` in (" + query.get("MaterialIDs") + ")" : "")
                + ((query != null && query.containsKey("Material")) ? " and `rawmaterials`.`Name` LIKE '%" + query.get("Material") + "%'" : "")
                + ((query != null && query.containsKey("Currency")) ? " and `stocks_rawm_returned`.`Currency`='" + query.get("Currency") + "'" : "")
                + ((query != null && query.containsKey("LastUpdate")) ? " and `stocks_rawm_returned`.`DateTime`>=DATE(FROM_UNIXTIME(" + query.get("LastUpdate") + ")) and `stocks_rawm_returned`.`DateTime_`>=TIME(FROM_UNIXTIME(" + query.get("LastUpdate") + "))" : "")
                + ((query != null && query.containsKey("startDate")) ? " and `stocks_rawm_returned`.`DateTime` BETWEEN '" + query.get("startDate") + "' AND '" + query.get("stopDate") + "'" : "")
                + ((query != null && query.containsKey("orderby")) ? " order by `stocks_rawm_returned`.`ID` asc" : "");
        return _query;
    }

    /**
     * Raw material version of stockTransferQuery, with stocks_rawm aliased as s and d and the raw
     * material taken from the source stock. Editable counts editDays from the transfer's DateTime.
     */
    public static String buildStockTransferQuery(String editDays, Map<String, String> query) {
        String _query = "";
        // The Editable column and the Editable filter share editDays, so the filter keeps exactly
        // the rows whose Editable is 1; orderby sorts by the unqualified ID.
        _query += " `stocktransfer_rawm`.*," + " DATE_ADD(`stocktransfer_rawm`.`DateTime`,INTERVAL " + editDays + " DAY)>=UTC_TIMESTAMP()"
                + " as `Editable`"
                + ",`rawmaterials`.`Name` as `RawMaterial`"
                + ",`rawmaterials`.`Measure`"
                + ",`rawmaterials`.`MeasureC`"
                + ",`s`.`RID`"
                + ",`s`.`WID` as `SourceWareHouseID`"
                + ",`sw`.`Name` as `SourceWareHouse`"
                + ",`sw`.`LocationID` as `SourceLocationID`"
                + ",`so`.`Name` as `SourceOfficeLocation`"
                + ",`d`.`WID` as `DestWareHouseID`"
                + ",`dw`.`Name` as `DestWareHouse`"
                + ",`dw`.`LocationID` as `DestLocationID`"
                + ",`do`.`Name` as `DestOfficeLocation`"
                + " FROM `stocktransfer_rawm`"
                + ",`stocks_rawm` as `s`"
                + ",`stocks_rawm` as `d`"
                + ",`warehouses` as `sw`"
                + ", `off_locations` as `so`"
                + ",`warehouses` as `dw`"
                + ", `off_locations` as `do`"
                + ",`rawmaterials`"
        //Connect the transfer to its source stock
        + " where        `stocktransfer_rawm`.`SSID` = `s`.`ID` "//Source Stock ID
        //Connect the transfer to its destination stock
        + " and  `stocktransfer_rawm`.`DSID` = `d`.`ID`"//Destination Stock ID
        //Connect source warehouse ID to the source warehouse
        + " and `s`.`WID` = `sw`.`ID`"
        //Connect Destination warehouse ID to the Destination warehouse
        + " and `d`.`WID` = `dw`.`ID`"
        //Connect source warehouse location to the source location
        + " and `sw`.`LocationID` = `so`.`ID`"
        //Connect Destination warehouse location to the destination location
        + " and `dw`.`LocationID` = `do`.`ID`"
        //Connect stocked raw material to the raw material
        + " and `s`.`RID` = `rawmaterials`.`ID`"
        //Queries
        + ((query != null && query.containsKey("TransferID")) ? " and `stocktransfer_rawm`.`ID`='" + query.get("TransferID") + "'" : "")
                + ((query != null && query.containsKey("TransferIDS")) ? " and `stocktransfer_rawm`.`ID` in (" + query.get("TransferIDS") + ")" : "")
                + ((query != null && query.containsKey("SSID")) ? " and `stocktransfer_rawm`.`SSID`='" + query.get("SSID") + "'" : "")
                + ((query != null && query.containsKey("DSID")) ? " and `stocktransfer_rawm`.`DSID`='" + query.get("DSID") + "'" : "")
                + ((query != null && query.containsKey("SourceWareHouseID")) ? " and `s`.`WID`='" + query.get("SourceWareHouseID") + "'" : "")
                + ((query != null && query.containsKey("DestWareHouseID")) ? " and `d`.`WID`='" + query.get("DestWareHouseID") + "'" : "")
                + ((query != null && query.containsKey("SourceLocationID")) ? " and `sw`.`LocationID`='" + query.get("SourceLocationID") + "'" : "")
                + ((query != null && query.containsKey("DestLocationID")) ? " and `dw`.`LocationID`='" + query.get("DestLocationID") + "'" : "")
                + ((query != null && query.containsKey("Recieved")) ? " and `stocktransfer_rawm`.`Recieved`='" + query.get("Recieved") + "'" : "")
                + ((query != null && query.containsKey("UserID")) ? " and `stocktransfer_rawm`.`UserID`='" + query.get("UserID") + "'" : "")
                + ((query != null && query.containsKey("ReceiverID")) ? " and `stocktransfer_rawm`.`ReceiverID`='" + query.get("ReceiverID") + "'" : "")
                + ((query != null && query.containsKey("RID")) ? " and `s`.`RID`='" + query.get("RID") + "'" : "")
                + ((query != null && query.containsKey("RawMaterialID")) ? " and `s`.`RID`='" + query.get("RawMaterialID") + "'" : "")
                + ((query != null && query.containsKey("RawMaterialIDs")) ? " and `s`.`RID` in (" + query.get("RawMaterialIDs") + ")" : "")
                + ((query != null && query.containsKey("RawMaterial")) ? " and `rawmaterials`.`Name` LIKE '%" + query.get("RawMaterial") + "%'" : "")
                + ((query != null && query.containsKey("Status")) ? " and `rawmaterials`.`Status`='" + query.get("Status") + "'" : "")
                + ((query != null && query.containsKey("Editable")) ? " and DATE_ADD(`stocktransfer_rawm`.`DateTime`,INTERVAL " + editDays + " DAY)>=UTC_TIMESTAMP()" : "")
                + ((query != null && query.containsKey("startDate")) ? " and `stocktransfer_rawm`.`" + query.get("DateObject") + "` BETWEEN '" + query.get("startDate") + "' AND '" + query.get("stopDate") + "'" : "")
                + ((query != null && query.containsKey("LastUpdate")) ? " and `stocktransfer_rawm`.`DateTime`>=DATE(FROM_UNIXTIME(" + query.get("LastUpdate") + ")) and `stocktransfer_rawm`.`DateTime_`>=TIME(FROM_UNIXTIME(" + query.get("LastUpdate") + "))" : "")
                + ((query != null && query.containsKey("orderby")) ? " order by `ID` asc" : "");
        return _query;
    }

    /**
     * Forwards with the full column list.
     */
    public static String buildRawMaterialUsedSelectQuery(String editDays, Map<String, String> query) {
        return SqlQueries.buildRawMaterialUsedQuery(true, editDays, query);
    }

    /**
     * Built step by step into _query: the column list when selectFullData is set, then the FROM,
     * the joins and the filters, each piece starting where the previous one ended.
     */
    public static String buildRawMaterialUsedQuery(boolean selectFullData, String editDays, Map<String, String> query) {
        String _query = "";
        _query += " ";
        // Amount = Qty × UnitCostPrice from the usage line, so 5 × 3 = 15; Editable counts
        // editDays from the batch DateTime.
        _query += (selectFullData) ? " `rawmaterialsused`.*,"
                + "`rawmaterialsused_b`.*,"
                + " `rawmaterialsused`.`Qty`*`rawmaterialsused`.`UnitCostPrice`  as `Amount` ,"
                + " DATE_ADD(`rawmaterialsused_b`.`DateTime`,INTERVAL " + editDays + " DAY)>=UTC_TIMESTAMP() as `Editable` "
                + ",`rawmaterials`.`Name` as `RawMaterial`"
                + ", `rawmaterials`.`Measure`"
                + ", `rawmaterials`.`MeasureC`"
                + ", `stocks_rawm`.`RID` as `RawMaterialID`"
                + SqlQueries.warehouseSelectColumns() : "";
        // warehouseFromClause supplies warehouses and off_locations; the joins below use
        // warehouses only, and warehouseFilter then adds the off_locations link.
        _query += " FROM `rawmaterialsused_b`,`rawmaterialsused`,`stocks_rawm`,`rawmaterials`, "
                + SqlQueries.warehouseFromClause();
        ///Join Tables
        _query += " WHERE "
                + "  `rawmaterialsused`.`BatchID`=`rawmaterialsused_b`.`ID_`";
        //Connect the usage to its stock
        _query += " and `rawmaterialsused`.`StockID` = `stocks_rawm`.`ID`";
        //Connect the stock to its raw material
        _query += " and `stocks_rawm`.`RID` = `rawmaterials`.`ID`";
        //Connect the stock to its warehouse
        _query += " and `stocks_rawm`.`WID` = `warehouses`.`ID` ";

        ///Queries
        _query += SqlQueries.warehouseFilter(query)
                + ((query != null && query.containsKey("StockUsageID")) ? " and `rawmaterialsused`.`ID`='" + query.get("StockUsageID") + "'" : "")
                + ((query != null && query.containsKey("StockID")) ? " and `rawmaterialsused`.`StockID`='" + query.get("StockID") + "'" : "")
                + ((query != null && query.containsKey("RID")) ? " and `stocks_rawm`.`RID`='" + query.get("RID") + "'" : "")
                + ((query != null && query.containsKey("RawMaterialID")) ? " and `stocks_rawm`.`RID`='" + query.get("RawMaterialID") + "'" : "")
                + ((query != null && query.containsKey("RawMaterialIDs")) ? " and `stocks_rawm`.`RID` in (" + query.get("RawMaterialIDs") + ")" : "")
                + ((query != null && query.containsKey("RawMaterial")) ? " and `rawmaterials`.`Name` LIKE '%" + query.get("RawMaterial") + "%'" : "")
                + ((query != null && query.containsKey("Currency")) ? " and `rawmaterialsused`.`Currency`='" + query.get("Currency") + "'" : "")
                + ((query != null && query.containsKey("Note")) ? " and `rawmaterialsused`.`Note` LIKE '%" + query.get("Note") + "%'" : "")
                + ((query != null && query.containsKey("Qty")) ? " and `rawmaterialsused`.`Qty` LIKE '%" + query.get("Qty") + "%'" : "")
                + ((query != null && query.containsKey("UnitCostPrice")) ? " and `rawmaterialsused`.`UnitCostPrice` LIKE '%" + query.get("UnitCostPrice") + "%'" : "")
                + ((query != null && query.containsKey("BatchRefNo")) ? " and `rawmaterialsused_b`.`BatchRefNo` LIKE '%" + query.get("BatchRefNo") + "%'" : "")
                + ((query != null && query.containsKey("BatchID")) ? " and `rawmaterialsused_b`.`ID_` = '" + query.get("BatchID") + "'" : "")
                + ((query != null && query.containsKey("startDate")) ? " and `rawmaterialsused_b`.`DateTime` BETWEEN '" + query.get("startDate") + "' AND '" + query.get("stopDate") + "'" : "")
                + ((query != null && query.containsKey("Editable")) ? " and DATE_ADD(`rawmaterialsused_b`.`DateTime`,INTERVAL " + editDays + " DAY)>=UTC_TIMESTAMP()" : "")
                + ((query != null && query.containsKey("LastUpdate")) ? " and `rawmaterialsused_b`.`DateTime`>=DATE(FROM_UNIXTIME(" + query.get("LastUpdate") + ")) and `rawmaterialsused_b`.`DateTime_`>=TIME(FROM_UNIXTIME(" + query.get("LastUpdate") + "))" : "")
                + ((query != null && query.containsKey("startTime"))
                ? " and  TIMESTAMP(`rawmaterialsused_b`.`" + query.get("DateObject") + "`,`rawmaterialsused_b`.`" + query.get("DateObject") + "_`)"
                + " BETWEEN '" + query.get("startDate") + " " + query.get("startTime") + "' "
                + "AND '" + query.get("stopDate") + " " + query.get("stopTime") + "'"
                : "")
                + ((query != null && query.containsKey("orderby")) ? " order by `ID` asc" : "");
        return _query;
    }

    /**
     * Suppliers with suppliers_cust columns, keeping only ID > 0.
     */
    public static String buildSupplierQuery(Map<String, String> query) {
        String _query = "";
        // CurrentBal is appended after SCurrentBal with no operator, so the value must include
        // one, such as ">0" or "<0". IDS is an unquoted list; the contact fields are substring
        // matches.
        _query += " `suppliers` . * , `suppliers_cust`.* "
                + "FROM `suppliers` , `suppliers_cust`"
                + " WHERE `suppliers`.`ID` = `suppliers_cust`.`__ID` and `ID`>0 "
                + ((query != null && query.containsKey("CurrentBal")) ? " and `suppliers`.`SCurrentBal`" + query.get("CurrentBal") + "" : "")
                + ((query != null && query.containsKey("ID")) ? " and `suppliers`.`ID`='" + query.get("ID") + "'" : "")
                + ((query != null && query.containsKey("IDS")) ? " and `suppliers`.`ID` in (" + query.get("IDS") + ")" : "")
                + ((query != null && query.containsKey("LocationID")) ? " and `suppliers`.`LocationID`='" + query.get("LocationID") + "'" : "")
                + ((query != null && query.containsKey("Status")) ? " and `suppliers`.`Status`='" + query.get("Status") + "'" : "")
                + ((query != null && query.containsKey("ContactName")) ? " and `suppliers`.`ContactName` LIKE '%" + query.get("ContactName") + "%'" : "")
                + ((query != null && query.containsKey("CompanyName")) ? " and `suppliers`.`CompanyName` LIKE '%" + query.get("CompanyName") + "%'" : "")
                + ((query != null && query.containsKey("Address")) ? " and `suppliers`.`Address` LIKE '%" + query.get("Address") + "%'" : "")
                + ((query != null && query.containsKey("State_Region")) ? " and `suppliers`.`State_Region` LIKE '%" + query.get("State_Region") + "%'" : "")
                + ((query != null && query.containsKey("Country")) ? " and `suppliers`.`Country` LIKE '%" + query.get("Country") + "%'" : "")
                + ((query != null && query.containsKey("Email")) ? " and `suppliers`.`Email` LIKE '%" + query.get("Email") + "%'" : "")
                + ((query != null && query.containsKey("Website")) ? " and `suppliers`.`Website` LIKE '%" + query.get("Website") + "%'" : "")
                + ((query != null && query.containsKey("MobileNumber")) ? " and `suppliers`.`MobileNumber` LIKE '%" + query.get("MobileNumber") + "%'" : "")
                + ((query != null && query.containsKey("startDate")) ? " and `suppliers`.`" + query.get("DateObject") + "` BETWEEN '" + query.get("startDate") + "' AND '" + query.get("stopDate") + "'" : "")
                + ((query != null && query.containsKey("orderby")) ? " order by `ID` asc" : "");
        return _query;
    }

    /**
     * Customers with customers_cust columns, keeping only ID > 0.
     */
    public static String buildCustomerQuery(Map<String, String> query) {
        String _query = "";
        // CustName is TRIM of Title, FirstName, MiddleName and LastName joined with spaces; a NULL
        // part makes it NULL. The CustName filter ORs substring tests on each name field and
        // CompanyName with one on the run-together name, spaces removed from the search: "Jo Doe"
        // becomes "%JoDoe%", which matches "Mr", "Jo", empty MiddleName, "Doe" joined as
        // "MrJoDoe". CurrentBal takes its operator from the value.
        _query += " `customers` . "
                + "* "
                + ",TRIM(concat("
                + "`customers`.`Title`,' ',"
                + "`customers`.`FirstName`,' ',"
                + "`customers`.`MiddleName`,' ',"
                + "`customers`.`LastName`"
                + ")) as `CustName`,"
                + "(`DateOfBirth` is NOT NULL and DAYOFMONTH(`DateOfBirth`)=DAYOFMONTH(UTC_TIMESTAMP()) "
                + " and MONTH(`DateOfBirth`)=MONTH(UTC_TIMESTAMP())) "
                + "as `TodayIsBirthDay`, "
                + "`customers_cust`.* "
                + "FROM `customers` , `customers_cust`"
                + " WHERE `customers`.`ID` = `customers_cust`.`__ID` and `ID`>0 "
                + ((query != null && query.containsKey("CurrentBal")) ? " and `customers`.`CurrentBal`" + query.get("CurrentBal") + "" : "")
                + ((query != null && query.containsKey("ID")) ? " and `customers`.`ID`='" + query.get("ID") + "'" : "")
                + ((query != null && query.containsKey("IDS")) ? " and `customers`.`ID` in (" + query.get("IDS") + ")" : "")
                + ((query != null && query.containsKey("PriceDiscountLevel")) ? " and `customers`.`PriceDiscountLevel`='" + query.get("PriceDiscountLevel") + "'" : "")
                + ((query != null && query.containsKey("UserID")) ? " and `customers`.`UserID`='" + query.get("UserID") + "'" : "")
                + ((query != null && query.containsKey("LocationID")) ? " and `customers`.`LocationID`='" + query.get("LocationID") + "'" : "")
                + ((query != null && query.containsKey("Status")) ? " and `customers`.`Status`='" + query.get("Status") + "'" : "")
                + ((query != null && query.containsKey("LastUpdate")) ? " and `customers`.`LastUpdate`>=FROM_UNIXTIME(" + query.get("LastUpdate") + ")" : "")
                + ((query != null && query.containsKey("CustName"))
                ? " and ( `customers`.`Title` LIKE '%" + query.get("CustName") + "%'"
                + " OR  `customers`.`FirstName` LIKE '%" + query.get("CustName") + "%'"
                + " OR  `customers`.`MiddleName` LIKE '%" + query.get("CustName") + "%'"
                + " OR  `customers`.`LastName` LIKE '%" + query.get("CustName") + "%'"
                + " OR  `customers`.`CompanyName` LIKE '%" + query.get("CustName") + "%'"
                + " OR  "
                + " TRIM(concat(`customers`.`Title`,`customers`.`FirstName`,`customers`.`MiddleName`,`customers`.`LastName`)) LIKE '%" + query.get("CustName").replace(" ","") + "%'"
                + ")" : "")
                + ((query != null && query.containsKey("CompanyName")) ? " and `customers`.`CompanyName` LIKE '%" + query.get("CompanyName") + "%'" : "")
                + ((query != null && query.containsKey("Address")) ? " and `customers`.`Address` LIKE '%" + query.get("Address") + "%'" : "")
                + ((query != null && query.containsKey("State_Region")) ? " and `customers`.`State_Region` LIKE '%" + query.get("State_Region") + "%'" : "")
                + ((query != null && query.containsKey("Country")) ? " and `customers`.`Country` LIKE '%" + query.get("Country") + "%'" : "")
                + ((query != null && query.containsKey("Sex")) ? " and `customers`.`Sex` = '" + query.get("Sex") + "'" : "")
                + ((query != null && query.containsKey("Email")) ? " and `customers`.`Email` LIKE '%" + query.get("Email") + "%'" : "")
                + ((query != null && query.containsKey("Website")) ? " and `customers`.`Website` LIKE '%" + query.get("Website") + "%'" : "")
                + ((query != null && query.containsKey("MobileNumber")) ? " and `customers`.`MobileNumber` LIKE '%" + query.get("MobileNumber") + "%'" : "")
                + ((query != null && query.containsKey("startDate")) ? " and `customers`.`" + query.get("DateObject") + "` BETWEEN '" + query.get("startDate") + "' AND '" + query.get("stopDate") + "'" : "")
                + ((query != null && query.containsKey("orderby")) ? " order by `ID` asc" : "");
        return _query;
    }


	// SQL query builders for birthdays, customer lists, bank transfers, withdrawals and banked cash,
	// raw materials, products and fixed assets. Each builder returns the part of a SELECT statement
	// that follows the SELECT keyword.

    public static String birthdayQuery(Map<String, String> data) {
        // Customers with a birthday in Month but not on MonthDay, using the date patterns of
        // selectBirthdaysInMonth. data is read before the null check, so it must not be null.
        // CompanyName is returned as ClassName, and the ORDER BY on Day is appended in every case.
        return " `ID` " +
                ",TRIM(concat(`customers`.`Title`,' ',`customers`.`FirstName`,' ',`customers`.`MiddleName`,' ',`customers`.`LastName`)) as `FullName`" +
                ",`CompanyName` as `ClassName`" +
                ",DATE_FORMAT(`DateOfBirth`,'%D %b') as `DayOfBirth`" +
                ",DAYOFMONTH(`DateOfBirth`) as `Day` " +
                "from `customers`" +
                " where `DateOfBirth` is NOT NULL and `DateOfBirth` like  '%-" + data.get("Month") + "-%'" +
                " and `DateOfBirth` not like  '%-" + data.get("MonthDay") + "%'" +
                (data != null && data.containsKey("ID") ? " and `customers`.`ID`='" + data.get("ID") + "'" : "") +
                (data != null && data.containsKey("UserID") ? " and `customers`.`UserID`='" + data.get("UserID") + "'" : "") +
                (data != null && data.containsKey("Status") ? " and `customers`.`Status`='" + data.get("Status") + "'" : "") +
                " order by `Day` asc";
    }

    /**
     * Lists customers born on MonthDay (pattern '%-' + MonthDay) with contact fields and FullName,
     * ordered by Day; as in birthdayQuery the map must not be null.
     */
    public static String customerListQuery(Map<String, String> data) {
        return " `ID` " +
                " ,`customers`.`Title`" +
                " ,`customers`.`FirstName`" +
                " ,`customers`.`MiddleName`" +
                " ,`customers`.`LastName`" +
                " ,`customers`.`CompanyName`" +
                " ,`customers`.`MobileNumber`" +
                " ,`customers`.`Email`" +
                " ,TRIM(concat(`customers`.`Title`,' ',`customers`.`FirstName`,' ',`customers`.`MiddleName`,' ',`customers`.`LastName`)) as `FullName`" +
                " ,`CompanyName` as `ClassName`" +
                ",DATE_FORMAT(`DateOfBirth`,'%D %b') as `DayOfBirth`" +
                ",DAYOFMONTH(`DateOfBirth`) as `Day` " +
                "from `customers`" +
                " where `DateOfBirth` is NOT NULL and `DateOfBirth` like  '%-" + data.get("MonthDay") + "'" +
                (data != null && data.containsKey("ID") ? " and `customers`.`ID`='" + data.get("ID") + "'" : "") +
                (data != null && data.containsKey("UserID") ? " and `customers`.`UserID`='" + data.get("UserID") + "'" : "") +
                (data != null && data.containsKey("Status") ? " and `customers`.`Status`='" + data.get("Status") + "'" : "") +
                " order by `Day` asc";
    }

    /**
     * Bank transfers joined to their bank account; Editable counts EditInterval days from
     * DateTime.
     */
    public static String bankTransfersQuery(String EditInterval, Map<String, String> data) {
        // Amount, Notes and RefNo are substring matches; startDate uses DateObject; LastUpdate
        // splits the timestamp into DateTime and DateTime_ tests.
        return " `banktransfers` . * " +
                ",DATE_ADD(`banktransfers`.`DateTime`,INTERVAL " + EditInterval + " DAY)>=UTC_TIMESTAMP() as `Editable`" +
                ", `bankacc`.`BankName`, `bankacc`.`AccName`, `bankacc`.`AccNumber`,`bankacc`.`AccType` FROM `banktransfers` , `bankacc` WHERE `banktransfers`.`BankAccID` = `bankacc`.`ID`" +
                ( data!=null && data.containsKey("ID") ? " and `banktransfers`.`ID`='"+data.get("ID")+"'":"" ) +
                ( data!=null && data.containsKey("BankAccID") ? " and `banktransfers`.`BankAccID`='"+data.get("BankAccID")+"'":"" ) +
                ( data!=null && data.containsKey("UserID")? " and `banktransfers`.`UserID`='"+data.get("UserID")+"'":"" ) +
                ( data!=null && data.containsKey("LocationID")? " and `banktransfers`.`LocationID`='"+data.get("LocationID")+"'":"" ) +
                ( data!=null && data.containsKey("LocationIDs")? " and `banktransfers`.`LocationID` in ( "+data.get("LocationIDs")+" )":"" ) +
                ( data!=null && data.containsKey("Currency")? " and `banktransfers`.`Currency`='"+data.get("Currency")+"'":"" ) +
                ( data!=null && data.containsKey("LastUpdate") ? " and `banktransfers`.`DateTime`>=DATE(FROM_UNIXTIME("+data.get("LastUpdate")+")) and `banktransfers`.`DateTime_`>=TIME(FROM_UNIXTIME("+data.get("LastUpdate")+"))":"" ) +
                ( data!=null && data.containsKey("startDate") ?" and `banktransfers`.`"+data.get("DateObject")+"` BETWEEN '"+data.get("startDate")+"' AND '"+data.get("stopDate")+"'":"")+
                ( data!=null && data.containsKey("Amount") ? " and `banktransfers`.`Amount`  LIKE '%"+data.get("Amount")+"%'":"")+
                ( data!=null && data.containsKey("Notes") ? " and `banktransfers`.`Notes`  LIKE '%"+data.get("Notes")+"%'":"")+
                ( data!=null && data.containsKey("RefNo")?" and `banktransfers`.`RefNo`  LIKE '%"+data.get("RefNo")+"%'":"" )+
                ( data!=null && data.containsKey("Editable")?" and DATE_ADD(`banktransfers`.`DateTime`,INTERVAL " + EditInterval + " DAY)>=UTC_TIMESTAMP()":"" )+
                ( data!=null && data.containsKey("orderby") ? " order by `ID` asc" :"");
    }
    /**
     * Bank withdrawals in the same shape as bankTransfersQuery, with an extra Beneficiary
     * substring filter.
     */
    public static String bankWithdrawsQuery(String EditInterval, Map<String, String> data) {
        return " `bankwithdraws` . * " +
                ",DATE_ADD(`bankwithdraws`.`DateTime`,INTERVAL " + EditInterval + " DAY)>=UTC_TIMESTAMP() as `Editable`" +
                ", `bankacc`.`BankName`, `bankacc`.`AccName`, `bankacc`.`AccNumber`,`bankacc`.`AccType` FROM `bankwithdraws` , `bankacc` " +
                "WHERE `bankwithdraws`.`BankAccID` = `bankacc`.`ID`" +
                ( data!=null && data.containsKey("ID") ? " and `bankwithdraws`.`ID`='"+data.get("ID")+"'":"" ) +
                ( data!=null && data.containsKey("BankAccID") ? " and `bankwithdraws`.`BankAccID`='"+data.get("BankAccID")+"'":"" ) +
                ( data!=null && data.containsKey("UserID")? " and `bankwithdraws`.`UserID`='"+data.get("UserID")+"'":"" ) +
                ( data!=null && data.containsKey("LocationID")? " and `bankwithdraws`.`LocationID`='"+data.get("LocationID")+"'":"" ) +
                ( data!=null && data.containsKey("LocationIDs")? " and `bankwithdraws`.`LocationID` in ( "+data.get("LocationIDs")+" )":"" ) +
                ( data!=null && data.containsKey("Currency")? " and `bankwithdraws`.`Currency`='"+data.get("Currency")+"'":"" ) +
                ( data!=null && data.containsKey("LastUpdate") ? " and `bankwithdraws`.`DateTime`>=DATE(FROM_UNIXTIME("+data.get("LastUpdate")+")) and `bankwithdraws`.`DateTime_`>=TIME(FROM_UNIXTIME("+data.get("LastUpdate")+"))":"" )+
                ( data!=null && data.containsKey("startDate") ?" and `bankwithdraws`.`"+data.get("DateObject")+"` BETWEEN '"+data.get("startDate")+"' AND '"+data.get("stopDate")+"'":"")+
                ( data!=null && data.containsKey("Amount") ? " and `bankwithdraws`.`Amount`  LIKE '%"+data.get("Amount")+"%'":"")+
                ( data!=null && data.containsKey("Notes") ? " and `bankwithdraws`.`Notes`  LIKE '%"+data.get("Notes")+"%'":"")+
                ( data!=null && data.containsKey("Beneficiary") ? " and `bankwithdraws`.`Beneficiary`  LIKE '%"+data.get("Beneficiary")+"%'":"")+
                ( data!=null && data.containsKey("RefNo") ? " and `bankwithdraws`.`RefNo`  LIKE '%"+data.get("RefNo")+"%'":"" )+
                ( data!=null && data.containsKey("Editable") ? " and DATE_ADD(`bankwithdraws`.`DateTime`,INTERVAL " + EditInterval + " DAY)>=UTC_TIMESTAMP()" :"" )+
                ( data!=null && data.containsKey("Editable") ? " and DATE_ADD(`bankwithdraws`.`DateTime`,INTERVAL " + EditInterval + " DAY)>=UTC_TIMESTAMP()" :"" )+
                ( data!=null && data.containsKey("orderby") ? " order by `ID` asc" :"");
    }

    /**
     * Banked cash with account details.
     */
    public static String bankedCashQuery(String EditInterval, Map<String, String> data) {
        // Here orderby's value is used: it is placed in backticks as the sort column, so orderby
        // "Amount" gives order by `Amount` asc. Approved is exact; BankBranch and Depositor are
        // substring matches; RegBy filters the registering user.
        return " `bankedcash` . * " +
                ", DATE_ADD(`bankedcash`.`DateTime`,INTERVAL " + EditInterval + " DAY)>=UTC_TIMESTAMP() as `Editable`" +
                ", `bankacc`.`BankName`, `bankacc`.`AccName`, `bankacc`.`AccNumber`,`bankacc`.`AccType` " +
                "FROM `bankedcash` , `bankacc` " +
                "WHERE `bankedcash`.`BankAccID` = `bankacc`.`ID`" +
                ( data!=null && data.containsKey("ID") ? " and `bankedcash`.`ID`='"+data.get("ID")+"'":"" ) +
                ( data!=null && data.containsKey("IDs") ? " and `bankedcash`.`ID` in ("+data.get("IDs")+")":"" )+
                ( data!=null && data.containsKey("BankAccID") ? " and `bankedcash`.`BankAccID`='"+data.get("BankAccID")+"'":"" ) +
                ( data!=null && data.containsKey("UserID")? " and `bankedcash`.`UserID`='"+data.get("UserID")+"'":"" ) +
                ( data!=null && data.containsKey("RegBy") ? " and `bankedcash`.`RegBy`='"+data.get("RegBy")+"'":"" ) +
                ( data!=null && data.containsKey("LocationID")? " and `bankedcash`.`LocationID`='"+data.get("LocationID")+"'":"" ) +
                ( data!=null && data.containsKey("LocationIDs")? " and `bankedcash`.`LocationID` in ( "+data.get("LocationIDs")+" )":"" ) +
                ( data!=null && data.containsKey("Currency")? " and `bankedcash`.`Currency`='"+data.get("Currency")+"'":"" ) +
                ( data!=null && data.containsKey("LastUpdate") ? " and `bankedcash`.`DateTime`>=DATE(FROM_UNIXTIME("+data.get("LastUpdate")+")) and `bankedcash`.`DateTime_`>=TIME(FROM_UNIXTIME("+data.get("LastUpdate")+"))":"" ) +
                ( data!=null && data.containsKey("startDate") ?" and `bankedcash`.`"+data.get("DateObject")+"` BETWEEN '"+data.get("startDate")+"' AND '"+data.get("stopDate")+"'":"")+
                ( data!=null && data.containsKey("Amount") ? " and `bankedcash`.`Amount`  LIKE '%"+data.get("Amount")+"%'":"")+
                ( data!=null && data.containsKey("Notes") ? " and `bankedcash`.`Notes`  LIKE '%"+data.get("Notes")+"%'":"")+
                ( data!=null && data.containsKey("RefNo") ? " and `bankedcash`.`RefNo`  LIKE '%"+data.get("RefNo")+"%'":"" )+
                ( data!=null && data.containsKey("Approved") ? " and `bankedcash`.`Approved`='"+data.get("Approved")+"'":"" )+
                ( data!=null && data.containsKey("BankBranch") ? " and `bankedcash`.`BankBranch`  LIKE '%"+data.get("BankBranch")+"%'":"" )+
                ( data!=null && data.containsKey("Depositor") ? " and `bankedcash`.`Depositor`  LIKE '%"+data.get("Depositor")+"%'":"" )+
                ( data!=null && data.containsKey("Editable") ? " and DATE_ADD(`bankedcash`.`DateTime`,INTERVAL " + EditInterval + " DAY)>=UTC_TIMESTAMP()" :"" )+
                ( data!=null && data.containsKey("orderby") ? " order by `"+data.get("orderby")+"` asc" :"");
    }

    /**
     * Raw materials with rawmaterials_cust and category.
     */
    public static String rawMaterialsQuery(Map<String, String> data) {
        // Barcode matches the stored code or, when Barcode is empty, the generated "R" code;
        // BarcodeMID also accepts the raw material ID. LocationIDOpt keeps that location and
        // LocationID 0, and Price is a substring match.
        return " `rawmaterials` . * , `rawmaterials_cust`.*," +
                "`categories`.`Name` as `Category`," +
                "IF(`rawmaterials`.`Barcode` IS NULL or `rawmaterials`.`Barcode` = '', concat('R',LPAD(`rawmaterials`.`ID`,6,'0')), `rawmaterials`.`Barcode`)  as `BarcodeG` " +
                "FROM `rawmaterials`,`rawmaterials_cust`, `categories` " +
                "WHERE `rawmaterials`.`ID` = `rawmaterials_cust`.`__ID` and `rawmaterials`.`CategoryID` = `categories`.`CategoryID`" +
                (data != null && data.containsKey("ID") ? " and `rawmaterials`.`ID`='" + data.get("ID") + "'" : "") +
                (data != null && data.containsKey("LocationID") ? " and `rawmaterials`.`LocationID`='" + data.get("LocationID") + "'" : "") +
                (data != null && data.containsKey("CategoryID") ? " and `rawmaterials`.`CategoryID`='" + data.get("CategoryID") + "'" : "") +
                (data != null && data.containsKey("MaterialIDs") ? " and `rawmaterials`.`ID` in(" + data.get("MaterialIDs") + ")" : "") +
                (data != null && data.containsKey("Status") ? " and `rawmaterials`.`Status`='" + data.get("Status") + "'" : "") +
                (data != null && data.containsKey("Taxable") ? " and `rawmaterials`.`Taxable`='" + data.get("Taxable") + "'" : "") +
                (data != null && data.containsKey("Price") ? " and `rawmaterials`.`Price` LIKE '%" + data.get("Price")+"%'"  : "") +
                (data != null && data.containsKey("Name") ? " and `rawmaterials`.`Name` LIKE '%" + data.get("Name")+"%'"  : "") +
                (data != null && data.containsKey("Barcode") ? " and  (`rawmaterials`.`Barcode` = '"+data.get("Barcode")+"'"+
                        " OR ( `rawmaterials`.`Barcode` = '' AND concat('R',LPAD(`rawmaterials`.`ID`,6,'0')) = '" + data.get("Barcode")+ "' )"+
                        " )" : "") +
                (data != null && data.containsKey("BarcodeMID") ? " and  ( `rawmaterials`.`ID`='"+data.get("BarcodeMID")+"'"  +
                        " OR  `rawmaterials`.`Barcode` = '"+data.get("BarcodeMID")+"'"  +
                        " OR ( `rawmaterials`.`Barcode` = '' AND concat('R',LPAD(`rawmaterials`.`ID`,6,'0')) = '" + data.get("BarcodeMID")+ "' )"+
                        " )" : "") +
                (data != null && data.containsKey("LocationIDOpt") ? " and (`rawmaterials`.`LocationID`='" + data.get("LocationIDOpt") + "' OR `rawmaterials`.`LocationID`=0 )" : "") +
                (data != null && data.containsKey("Description") ? " and `rawmaterials`.`Description` LIKE '%" + data.get("Description")+"%'"  : "") +
                (data != null && data.containsKey("orderby") ? " order by `ID` asc" : "");
    }

    /**
     * Products with products_cust, category and class.
     */
    public static String productsQuery(Map<String, String> data) {
        // BarcodePID accepts the product ID, the barcode, the generated "P" code when Barcode is
        // empty, or a substring of BarcodeVaried; Barcode accepts all but the ID. LocationIDOpt
        // keeps that location and LocationID 0.
        return " `products` . * , `products_cust`.*," +
                "`categories`.`Name` as `Category`," +
                "`class`.`Name` as `Class`," +
                "IF(`products`.`Barcode` IS NULL or `products`.`Barcode` = '', concat('P',LPAD(`products`.`ID`,6,'0')), `products`.`Barcode`)  as `BarcodeG` " +
                "FROM `products`,`products_cust`, `categories`,`class` " +
                "WHERE `products`.`ID` = `products_cust`.`__ID` and `products`.`CategoryID` = `categories`.`CategoryID` and `products`.`ClassID` = `class`.`ClassID`" +
                (data != null && data.containsKey("ID") ? " and `products`.`ID`='" + data.get("ID") + "'" : "") +
                (data != null && data.containsKey("LocationID") ? " and `products`.`LocationID`='" + data.get("LocationID") + "'" : "") +
                (data != null && data.containsKey("CategoryID") ? " and `products`.`CategoryID`='" + data.get("CategoryID") + "'" : "") +
                (data != null && data.containsKey("ClassID") ? " and `products`.`ClassID`='" + data.get("ClassID") + "'" : "") +
                (data != null && data.containsKey("ProductIDs") ? " and `products`.`ID` in(" + data.get("ProductIDs") + ")" : "") +
                (data != null && data.containsKey("Status") ? " and `products`.`Status`='" + data.get("Status") + "'" : "") +
                (data != null && data.containsKey("Taxable") ? " and `products`.`Taxable`='" + data.get("Taxable") + "'" : "") +
                (data != null && data.containsKey("Price") ?  " and `products`.`Price` LIKE '%" + data.get("Price")+"%'" : "") +
                (data != null && data.containsKey("Name") ? " and `products`.`Name` LIKE '%" + data.get("Name")+"%'" : "") +
                (data != null && data.containsKey("Barcode") ? " and  (`products`.`Barcode` = '"+data.get("Barcode")+"'"  +
                        " OR ( `products`.`Barcode` = '' AND concat('P',LPAD(`products`.`ID`,6,'0')) = '" + data.get("Barcode")+ "' )"+
                        " OR `products`.`BarcodeVaried` like '%" + data.get("Barcode")+ "%' "+
                        " )" : "") +
                (data != null && data.containsKey("BarcodePID") ? " and  ( `products`.`ID`='"+data.get("BarcodePID")+"'"  +
                        " OR  `products`.`Barcode` = '"+data.get("BarcodePID")+"'"  +
                        " OR ( `products`.`Barcode` = '' AND concat('P',LPAD(`products`.`ID`,6,'0')) = '" + data.get("BarcodePID")+ "' )"+
                        " OR `products`.`BarcodeVaried` like '%" + data.get("BarcodePID")+ "%' "+
                        " )" : "") +
                (data != null && data.containsKey("LocationIDOpt") ? " and (`products`.`LocationID`='" + data.get("LocationIDOpt") + "' OR `products`.`LocationID`=0 )" : "") +
                (data != null && data.containsKey("Description") ? " and `products`.`Description` LIKE '%" + data.get("Description")+"%'" : "")+
                (data != null && data.containsKey("orderby") ? " order by `ID` asc":"");
    }

    /**
     * Fixed assets with office, department and age columns.
     */
    public static String fixedAssetsQuery(Map<String, String> data) {
        // YearsSpent subtracts calendar years only, so an asset bought near the end of last year
        // shows 1 a few weeks later; DaysSpent is the day count; MonthsSpent uses PERIOD_DIFF on
        // year-month numbers, so a purchase in month 11 and today in month 3 of the next year give
        // 4.
        return "  `fixedassets`.*" +
                ",(YEAR(UTC_DATE())-YEAR(`DatePurchased`)) as `YearsSpent`" +
                ",DATEDIFF(UTC_DATE(),`DatePurchased`) as `DaysSpent`" +
                ",PERIOD_DIFF(DATE_FORMAT(UTC_DATE(),'%Y%m'),DATE_FORMAT(`DatePurchased`,'%Y%m')) as `MonthsSpent`" +
                ",`off_locations`.`Name` as `OfficeLocation`" +
                ", `depts`.`Name` as `Depts`  " +
                "FROM `fixedassets`, `off_locations` ,`depts` where `fixedassets`.`LocationID` = " +
                "`off_locations`.`ID` and `fixedassets`.`DeptID`=`depts`.`ID` " +
                (data != null && data.containsKey("ID") ? " and `fixedassets`.`ID`='" + data.get("ID") + "'" : "") +
                (data != null && data.containsKey("IDs") ? " and `fixedassets`.`ID` in (" + data.get("IDs") + ")" : "") +
                (data != null && data.containsKey("Status") ? " and `fixedassets`.`Status`='" + data.get("Status") + "'" : "") +
                (data != null && data.containsKey("DeptID") ? " and `fixedassets`.`DeptID`='" + data.get("DeptID") + "'" : "") +
                (data != null && data.containsKey("LocationID") ? " and `fixedassets`.`LocationID`='" + data.get("LocationID") + "'" : "") +
                (data != null && data.containsKey("LocationID") ? " and `off_locations`.`ID` ='" + data.get("LocationID") + "'" : "") +
                (data != null && data.containsKey("LocationIDs") ? " and `off_locations`.`ID` in ( " + data.get("LocationIDs") + " )" : "")+

                (data != null && data.containsKey("MakeModel") ? " and `fixedassets`.`MakeModel`  LIKE '%" + data.get("MakeModel") + "%'" : "") +
                (data != null && data.containsKey("DatePurchased") ? " and `fixedassets`.`DatePurchased`  LIKE '%" + data.get("DatePurchased") + "%'" : "") +
                (data != null && data.containsKey("UsefullLIfeSpanYears") ? " and `fixedassets`.`UsefullLIfeSpanYears`  LIKE '%" + data.get("UsefullLIfeSpanYears") + "%'" : "") +
                (data != null && data.containsKey("CatalogNo") ? " and `fixedassets`.`CatalogNo`  LIKE '%" + data.get("CatalogNo") + "%'" : "") +
                (data != null && data.containsKey("orderby") ? " order by `ID` asc" : "");
    }

  /**
   * Services with services_cust and category, keeping only ID > 0.
   */
  public static String buildServiceQuery(Map<String,String> params){
    // BarcodeG falls back to "S" plus the six-digit ID. The Barcode and BarcodeSID clauses are
    // built with StringBuilder but yield the same kind of text as the other filters, and
    // BarcodeSID also accepts the service ID.
    String query="  `services`.*, `services_cust`.*,`categories`.`Name` as `Category`,IF(`services`.`Barcode` IS NULL or `services`.`Barcode` = '', concat('S',LPAD(`services`.`ID`,6,'0')), `services`.`Barcode`)  as `BarcodeG` FROM `services`,`services_cust`, `categories` WHERE `services`.`ID` = `services_cust`.`__ID` and `services`.`CategoryID` = `categories`.`CategoryID` and `services`.`ID` >0"+
    (( params!=null && params.containsKey("ID") )?" and `services`.`ID`='"+params.get("ID")+"'":"")+
    (( params!=null && params.containsKey("LocationID") )?" and `services`.`LocationID`='"+params.get("LocationID")+"'":"")+
    ( params!=null &&  params.containsKey("CategoryID") ?" and `services`.`CategoryID`='"+params.get("CategoryID")+"'" : "")+
    ( params!=null &&  params.containsKey("Status") ?" and `services`.`Status`='"+params.get("Status")+"'" : "")+
    (( params!=null &&  params.containsKey("Price") )?" and `services`.`Price` LIKE '%"+params.get("Price")+"%'":"")+
    (( params!=null &&  params.containsKey("Name") )?" and `services`.`Name` LIKE '%"+params.get("Name")+"%'":"")+
    (( params!=null &&  params.containsKey("Description") )?" and `services`.`Description` LIKE '%"+params.get("Description")+"%'":"")+
    ( params!=null && 
            params.containsKey("LocationIDOpt") ?" and (`services`.`LocationID`='"+params.get("LocationIDOpt")+"' OR `services`.`LocationID`=0 )" : "")+
    (( params!=null &&  params.containsKey("Barcode") )?new StringBuilder().append(" and  (`services`.`Barcode` = '").append(params.get("Barcode")).append("'").append( " OR ( `services`.`Barcode` = '' AND concat('S',LPAD(`services`.`ID`,6,'0')) = '").append(params.get("Barcode")).append("' )" ).append(" )").toString():"")+
    (( params!=null &&  params.containsKey("BarcodeSID") )?new StringBuilder().append(" and  ( `services`.`ID`='").append(params.get("BarcodeSID")).append("'").append(" OR  `services`.`Barcode` = '").append(params.get("BarcodeSID")).append("'").append( " OR ( `services`.`Barcode` = '' AND concat('S',LPAD(`services`.`ID`,6,'0')) = '").append(params.get("BarcodeSID")).append("' )" ).append(" )").toString():"")+
    ((params!=null && params.containsKey("orderby"))?" order by `ID` asc":"");
      return query;   
  }
  
  /**
   * Petty cash records joined through the user to the staff member, office and department:
   * pettycash.UserID = users.UID and users.StaffID = staff.ID.
   */
  public static String buildPettyCashQuery(Map<String,String> params){
    // Location filters use the staff member's location, not a pettycash column; orderby sorts by
    // pettycash.UserID.
    String query=" `pettycash`.*, `off_locations`.`Name` as `OfficeLocation`, `depts`.`Name` as `Depts`  ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName` FROM `pettycash`,`users`,`staff`, `off_locations` ,`depts` WHERe `pettycash`.`UserID`=`users`.`UID` and `users`.`StaffID`=`staff`.`ID` and `staff`.`LocationID` = `off_locations`.`ID` and `staff`.`DeptID`=`depts`.`ID` "+
    ((params!=null && params.containsKey("Enabled"))? " and `users`.`Enabled`='"+params.get("Enabled")+"'":"")+
    (( params!=null && params.containsKey("UID") )?" and `users`.`UID`='"+params.get("UID")+"'":"")+
    (( params!=null && params.containsKey("UIDs") )?" and `users`.`UID` in ("+params.get("UIDs")+")":"")+    
    (( params!=null && params.containsKey("StaffID") )?" and `users`.`StaffID` ='"+params.get("StaffID")+"'":"")+    
    (( params!=null && params.containsKey("DeptID") )?" and `staff`.`DeptID`='"+params.get("DeptID")+"'":"")+  
    (( params!=null && params.containsKey("Level") )?" and `staff`.`Level`='"+params.get("Level")+"'":"")+
    (( params!=null && params.containsKey("LocationID") )?" and `staff`.`LocationID`='"+params.get("LocationID")+"'":"")+
    ( ( params!=null && params.containsKey("LocationID"))?" and `off_locations`.`ID` ='"+params.get("LocationID")+"'":"")+
    ( ( params!=null && params.containsKey("LocationIDs"))?" and `off_locations`.`ID` in ( "+params.get("LocationIDs")+" )":"")+
    (( params!=null && params.containsKey("MobileNumber") )?" and `staff`.`MobileNumber`  LIKE '%"+params.get("MobileNumber")+"%'":"")+ 
    (( params!=null && params.containsKey("FirstName") )?" and `staff`.`FirstName`  LIKE '%"+params.get("FirstName")+"%'":"")+
    (( params!=null && params.containsKey("LastName") )?" and `staff`.`LastName`  LIKE '%"+params.get("LastName")+"%'":"")+
    (( params!=null && params.containsKey("ExMail") )?" and `staff`.`ExMail`  LIKE '%"+params.get("ExMail")+"%'":"")+      
    ((params!=null && params.containsKey("orderby"))?" order by `pettycash`.`UserID` asc":"");
      return query;   
  }
  
  /**
   * Forwards with the Editable column on.
   */
  public static String buildEditablePettyCashItemQuery(String expenseEditDays, Map<String, String> params) {
      return buildPettyCashItemQuery(true, expenseEditDays, params);
  }

  /**
   * Petty cash items with expense categories and office, following the expense pattern:
   * subcategory link, location link, then expenseJoinClause.
   */
  public static String buildPettyCashItemQuery(boolean includeEditable, String expenseEditDays, Map<String, String> params) {
      // startDate compares the Date column; Editable and LastUpdate use DateTime and DateTime_,
      // and Type is an exact match.
      String query = " " + 
              ( includeEditable ?
              " `pettycashitem`.*, DATE_ADD(`pettycashitem`.`DateTime`,INTERVAL "+expenseEditDays+" DAY)>=UTC_TIMESTAMP() as `Editable`"+expenseSubCategoryColumns()+" ,`off_locations`.`Name` as `OfficeLocation`" : "") + " FROM `pettycashitem`, "+expenseTables()+" ,`off_locations` WHERE  `expense_subcategory`.`ID`=`pettycashitem`.`SubCategoryID` and `pettycashitem`.`LocationID`=`off_locations`.`ID`"+expenseJoinClause()+ (( params!=null && params.containsKey("ID") ) ? " and `pettycashitem`.`ID`='"+params.get("ID")+"'" : "") +
      (( params!=null && params.containsKey("CategoryID") )? " and `pettycashitem`.`CategoryID`='"+params.get("CategoryID")+"'": "")+
      (( params!=null && params.containsKey("SubCategoryID")) ?" and `pettycashitem`.`SubCategoryID`='"+params.get("SubCategoryID")+"'":"")+
      ( ( params!=null && params.containsKey("Type") )? " and `pettycashitem`.`Type`='"+params.get("Type")+"'" :"")+      
      ( ( params!=null && params.containsKey("UserID"))? " and `pettycashitem`.`UserID`='"+params.get("UserID")+"'" :"")+      
      ( ( params!=null && params.containsKey("LocationID"))? " and `pettycashitem`.`LocationID`='"+params.get("LocationID")+"'":"")+
      ( ( params!=null && params.containsKey("LocationID"))?" and `off_locations`.`ID` ='"+params.get("LocationID")+"'":"")+
      ( ( params!=null && params.containsKey("LocationIDs"))?" and `off_locations`.`ID` in ( "+params.get("LocationIDs")+" )":"")+
      ( ( params!=null && params.containsKey("Currency"))? " and `pettycashitem`.`Currency`='"+params.get("Currency")+"'" :"")+      
      (( params!=null && params.containsKey("LastUpdate") )? " and `pettycashitem`.`DateTime`>=DATE(FROM_UNIXTIME("+params.get("LastUpdate")+")) and `pettycashitem`.`DateTime_`>=TIME(FROM_UNIXTIME("+params.get("LastUpdate")+"))":"")+ 
      (( params!=null && params.containsKey("startDate"))? " and `pettycashitem`.`Date` BETWEEN '"+params.get("startDate")+"' AND '"+params.get("stopDate")+"'":"")+ 
      (( params!=null && params.containsKey("Purpose") )?" and `pettycashitem`.`Purpose`  LIKE '%"+params.get("Purpose")+"%'":"")+          
      (( params!=null && params.containsKey("Editable") )?" and DATE_ADD(`pettycashitem`.`DateTime`,INTERVAL "+expenseEditDays+" DAY)>=UTC_TIMESTAMP()":"")+      
      ((params!=null && params.containsKey("orderby"))?" order by `ID` asc":"");
      return query;
  }
  /**
   * Scheduled payroll items with the item name and the staff member's bank fields.
   */
  public static String buildScheduledPayrollItemQuery(Map<String, String> params) {
      // Staff filters (Level, LocationID, name parts, ExMail) apply to the joined staff row;
      // startDate uses DateObject; Remark is a substring match.
      String query = "  `payrollscheduleditems`.*,`payrollitems`.`Name`  ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`,`staff`.`PFA`,`staff`.`PSA`,`staff`.`BankName`,`staff`.`BankAccount`,`staff`.`SortCode` FROM `payrollscheduleditems`,`payrollitems`,`staff`  WHERE   `payrollscheduleditems`.`StaffID`=`staff`.`ID` and `payrollscheduleditems`.`ItemID`=`payrollitems`.`ID`"+
      (( params!=null && params.containsKey("Status") )?" and `payrollscheduleditems`.`Status`='"+params.get("Status")+"'":"")+
      (( params!=null && params.containsKey("ItemID") )?" and `payrollscheduleditems`.`ItemID`='"+params.get("ItemID")+"'":"")+
      (( params!=null && params.containsKey("StaffID") )?" and `payrollscheduleditems`.`StaffID`='"+params.get("StaffID")+"'":"")+
      (( params!=null && params.containsKey("UserID") )?" and `payrollscheduleditems`.`UserID`='"+params.get("UserID")+"'":"")+
      (( params!=null && params.containsKey("startDate"))? " and `payrollscheduleditems`.`"+params.get("DateObject")+"` BETWEEN '"+params.get("startDate")+"' AND '"+params.get("stopDate")+"'":"")+
      (( params!=null && params.containsKey("LastUpdate") )? " and `payrollscheduleditems`.`DateTime`>=DATE(FROM_UNIXTIME("+params.get("LastUpdate")+")) and `payrollscheduleditems`.`DateTime_`>=TIME(FROM_UNIXTIME("+params.get("LastUpdate")+"))":"")+
      ((params!=null && params.containsKey("Remark"))?" and `payrollscheduleditems`.`Remark`  LIKE '%"+params.get("Remark")+"%'":"")+      
      (( params!=null && params.containsKey("Level") )?" and `staff`.`Level`='"+params.get("Level")+"'":"")+
      (( params!=null && params.containsKey("LocationID") )?" and `staff`.`LocationID`='"+params.get("LocationID")+"'":"")+
      ( ( params!=null && params.containsKey("LocationIDs") )?" and `staff`.`LocationID` in ( "+params.get("LocationIDs")+" )":"")+
      ( ( params!=null && params.containsKey("MobileNumber") )?" and `staff`.`MobileNumber`  LIKE '%"+params.get("MobileNumber")+"%'":"")+
      ( ( params!=null && params.containsKey("FirstName") )?" and `staff`.`FirstName`  LIKE '%"+params.get("FirstName")+"%'":"")+
      ( ( params!=null && params.containsKey("LastName") )?" and `staff`.`LastName`  LIKE '%"+params.get("LastName")+"%'":"")+
      ( ( params!=null && params.containsKey("ExMail") )?" and `staff`.`ExMail`  LIKE '%"+params.get("ExMail")+"%'":"")+  
      ((params!=null && params.containsKey("orderby"))?" order by `ID` asc":"");
      
      return query;
  }
  
  /**
   * Payroll schedules with staff bank fields; startDate compares DateTime.
   */
  public static String buildPayrollScheduleQuery(Map<String, String> params) {
      String query = "  `payrollschedules`.*  ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`,`staff`.`PFA`,`staff`.`PSA`,`staff`.`BankName`,`staff`.`BankAccount`,`staff`.`SortCode` FROM `payrollschedules`,`staff`  WHERE   `payrollschedules`.`StaffID`=`staff`.`ID`"+
      (( params!=null && params.containsKey("UserID") )?" and `payrollschedules`.`UserID`='"+params.get("UserID")+"'":"")+
      (( params!=null && params.containsKey("StaffID") )?" and `payrollschedules`.`StaffID`='"+params.get("StaffID")+"'":"")+
      (( params!=null && params.containsKey("startDate"))? " and `payrollschedules`.`DateTime` BETWEEN '"+params.get("startDate")+"' AND '"+params.get("stopDate")+"'":"")+
      (( params!=null &&  params.containsKey("LastUpdate") )? " and `payrollschedules`.`DateTime`>=DATE(FROM_UNIXTIME("+params.get("LastUpdate")+")) and `payrollschedules`.`DateTime_`>=TIME(FROM_UNIXTIME("+params.get("LastUpdate")+"))":"")+    
      ((params!=null && params.containsKey("orderby"))?" order by `ID` asc":"");
      
      return query;
  }
  
  /**
   * Activity log entries with StaffName and Duration in seconds from StartTime to FinishTime, so
   * 10:00:00 to 10:02:30 gives 150.
   */
  public static String buildActivityLogQuery(Map<String, String> params){
    // The getgeo key adds a location table from another schema in three places at once, the
    // AreaCity column, the FROM and the GeoLocID join, so all appear or none; lat and lon are
    // shown divided by 10000. nolg drops events containing "Logged In" or "Logged Out". stopDate
    // gets " 23:59:59" appended, so the whole last day is included.
    String query=" `act_log`.*, TIME_TO_SEC(TIMEDIFF(`act_log`.`FinishTime`,`act_log`.`StartTime`)) as `Duration`  ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `StaffName`"+
    (params!=null && params.containsKey("getgeo")?",concat(`l`.`streetno`,', ',`l`.`area`,', ',`l`.`region`,' (',`l`.`lat`/10000 , ',' ,`l`.`lon`/10000,')') as `AreaCity`":"")+      
    " FROM `act_log`,`users`,`staff` "+
    (params!=null && params.containsKey("getgeo")?",`erprev_geoloc`.`location` as `l`":"")+
    " where `act_log`.`UserID`=`users`.`UID` and  `users`.`StaffID`=`staff`.`ID`"+  
    (params!=null && params.containsKey("getgeo")?" and `act_log`.`GeoLocID`=`l`.`id`":"")+
    (( params!=null && params.containsKey("LocationID") )?" and `act_log`.`LocationID`='"+params.get("LocationID")+"'":"")+
    ( ( params!=null && params.containsKey("LocationIDs") )?" and `act_log`.`LocationID` in ( "+params.get("LocationIDs")+" )":"")+
    (( params!=null && params.containsKey("UserID") )?" and `act_log`.`UserID`='"+params.get("UserID")+"'":"")+
    ((params!=null && params.containsKey("Event") )?" and `act_log`.`Event`  LIKE '%"+params.get("Event")+"%'":"")+ 
    ((params!=null && params.containsKey("IP") )?" and `act_log`.`IP`  LIKE '%"+params.get("IP")+"%'":"")+    
    ((params!=null && params.containsKey("SystemName") )?" and `act_log`.`SystemName`  LIKE '%"+params.get("SystemName")+"%'":"")+   
    ((params!=null && params.containsKey("nolg"))?" and   `act_log`.`Event` NOT LIKE '%Logged In%' and   `act_log`.`Event` NOT LIKE '%Logged Out%'":"")+  
    (( params!=null && params.containsKey("startDate"))? " and `act_log`.`DateTime` BETWEEN '"+params.get("startDate")+"' AND '"+params.get("stopDate")+" 23:59:59'":"")+    
    ((params!=null && params.containsKey("orderby"))?" order by `ID` asc":"");
      return query;   
  }
  /** The storefront customers' activity log (student_act_log) with each customer's name and each entry's duration in seconds. */
  public static String buildFilterClause(Map<String, String> params){
    // The left join keeps log entries whose StudentID has no customers row, with CustomerName then
    // NULL. Each value passes through WebUtils.escapeSql before being placed in the text. Duration
    // runs from DateTime to FinishTime, so an entry lasting 2 minutes 30 seconds gives 150, and
    // stopDate is extended to 23:59:59.
    return " `student_act_log`.*, `student_act_log`.`StudentID` as `CustomerID`"
      + ", TRIM(concat(`customers`.`FirstName`,' ',`customers`.`LastName`)) as `CustomerName`"
      + ", TIME_TO_SEC(TIMEDIFF(`student_act_log`.`FinishTime`,`student_act_log`.`DateTime`)) as `Duration`"
      + " FROM `student_act_log` left join `customers` on `customers`.`ID`=`student_act_log`.`StudentID` where 1"
      + (params != null && params.containsKey("CustomerID") ? " and `student_act_log`.`StudentID`='" + WebUtils.escapeSql(params.get("CustomerID")) + "'" : "")
      + (params != null && params.containsKey("Event") ? " and `student_act_log`.`Event` LIKE '%" + WebUtils.escapeSql(params.get("Event")) + "%'" : "")
      + (params != null && params.containsKey("IP") ? " and `student_act_log`.`IP` LIKE '%" + WebUtils.escapeSql(params.get("IP")) + "%'" : "")
      + (params != null && params.containsKey("SystemName") ? " and `student_act_log`.`SystemName` LIKE '%" + WebUtils.escapeSql(params.get("SystemName")) + "%'" : "")
      + (params != null && params.containsKey("startDate") ? " and `student_act_log`.`DateTime` BETWEEN '" + WebUtils.escapeSql(params.get("startDate")) + "' AND '" + WebUtils.escapeSql(params.get("stopDate")) + " 23:59:59'" : "")
      + (params != null && params.containsKey("orderby") ? " order by `ID` asc" : "");
  }
  public static String buildProductRequirementQuery(Map<String, String> params) {
      // Product requirements with the product's name and measure; Name is a substring match,
      // CategoryID and ClassID test the product, and orderby sorts by ProductID.
      String query = " `prodrequirements`.*,`products`.`Name`,`products`.`Measure`  FROM `prodrequirements`,`products` where   `products`.`ID`=`prodrequirements`.`ProductID`"+
      ( ( params!=null && params.containsKey("ProductID") ) ? " and `prodrequirements`.`ProductID`='"+params.get("ProductID")+"'" :"")+         
          (( params!=null && params.containsKey("Name") )?" and `products`.`Name`  LIKE '%"+params.get("Name")+"%'":"")+
          (( params!=null && params.containsKey("CategoryID") )?" and `products`.`CategoryID`='"+params.get("CategoryID")+"'":"")+
          (( params!=null && params.containsKey("ClassID") )?" and `products`.`ClassID`='"+params.get("ClassID")+"'":"")+               ((params!=null && params.containsKey("orderby"))?" order by `ProductID` asc":"");
      
      return query;
  }
  public static String buildServiceRequirementQuery(Map<String, String> params) {
      // Service requirements with the service name; orderby sorts by ServiceID.
      String query = " `servicerequirements`.*,`services`.`Name` FROM `servicerequirements`,`services` where   `services`.`ID`=`servicerequirements`.`ServiceID`"+
      ( ( params!=null && params.containsKey("ServiceID") ) ? " and `servicerequirements`.`ServiceID`='"+params.get("ServiceID")+"'" :"")+         
          (( params!=null && params.containsKey("Name") )? " and `services`.`Name`  LIKE '%"+params.get("Name")+"%'":"")+
          ((params!=null && params.containsKey("orderby"))?" order by `ServiceID` asc":"");
          
      return query;
  }
  public static String buildServiceRequirementProdQuery(Map<String, String> params) {
      // Same as buildServiceRequirementQuery but over servicerequirementsprod.
      String query = " `servicerequirementsprod`.*,`services`.`Name` FROM `servicerequirementsprod`,`services` where   `services`.`ID`=`servicerequirementsprod`.`ServiceID`"+
      ( ( params!=null && params.containsKey("ServiceID") ) ? " and `servicerequirementsprod`.`ServiceID`='"+params.get("ServiceID")+"'" :"")+         
          (( params!=null && params.containsKey("Name") )? " and `services`.`Name`  LIKE '%"+params.get("Name")+"%'":"")+
          ((params!=null && params.containsKey("orderby"))?" order by `ServiceID` asc":"");
          
      return query;
  }  
  public static String buildAccountJournalQuery(Map<String, String> params) {
      // Account journal entries; startDate uses DateObject and extends stopDate to 23:59:59;
      // orderby sorts by ValueDate then ID.
      String query = "  `account_journal`.* FROM `account_journal` WHERE 1"+
          ( ( params !=null && params.containsKey("ID") ) ? " and `account_journal`.`ID`='"+params.get("ID")+"'" :"")+  
          (( params !=null && params.containsKey("JournalType") )? " and `account_journal`.`JournalType`='"+params.get("JournalType")+"'" :"")+
          (( params !=null && params.containsKey("Description") )? " and `account_journal`.`Description` LIKE '%"+params.get("Description")+"%'" :"")+
          (( params !=null && params.containsKey("startDate"))? " and `account_journal`.`"+params.get("DateObject")+"` BETWEEN '"+params.get("startDate")+"' AND '"+params.get("stopDate")+" 23:59:59'":"")+
          ((params!=null && params.containsKey("orderby"))?" order by `ValueDate` asc,`ID` asc ":"");
          
      return query;
  }
  
  public static String buildLoanQuery(Map<String, String> params) {
       // Loans with age columns computed as in fixedAssetsQuery from DateLoaned. The office is a
       // left join, so loans without a matching location still appear with OfficeLocation NULL.
       String query="  `loans`.*,(YEAR(UTC_DATE())-YEAR(`DateLoaned`)) as `YearsSpent`,DATEDIFF(UTC_DATE(),`DateLoaned`) as `DaysSpent`,PERIOD_DIFF(DATE_FORMAT(UTC_DATE(),'%Y%m'),DATE_FORMAT(`DateLoaned`,'%Y%m')) as `MonthsSpent`,`off_locations`.`Name` as `OfficeLocation` FROM `loans` left join `off_locations` on `off_locations`.`ID`=`loans`.`LocationID` where 1 "+
       ( (params!=null && params.containsKey("ID"))?" and `loans`.`ID`='"+params.get("ID")+"'":"")+
       ( (params!=null && params.containsKey("IDs"))?" and `loans`.`ID` in ("+params.get("IDs")+")":"")+
       ( (params!=null && params.containsKey("Status"))?" and `loans`.`Status`='"+params.get("Status")+"'":"")+
       (( params!=null && params.containsKey("Source") )?" and `loans`.`Source`  LIKE '%"+params.get("Source")+"%'":"")+
       (( params!=null && params.containsKey("DateLoaned") )?" and `loans`.`DateLoaned`  LIKE '%"+params.get("DateLoaned")+"%'":"")+
       (( params!=null && params.containsKey("RepaymentPeriodYears") )?" and `loans`.`RepaymentPeriodYears`  LIKE '%"+params.get("RepaymentPeriodYears")+"%'":"")+
       ((params!=null && params.containsKey("orderby"))?" order by `ID` asc":"");       
      
       return query;
  }
  public static String buildStaffAttendanceQuery(Map<String, String> params) {
      // StaffName is LastName, FirstName and an optional MiddleName; IsToday is 1 when Date_
      // equals CURDATE, the server's current date. stopDate alone sets an upper bound, and with
      // startDate a BETWEEN also applies. orderbymode's value is inserted as the sort direction,
      // so "desc" gives order by Date_ desc, StaffID desc.
      String query = "  `staffattendance` . * , (`staffattendance`.`Date_`=CURDATE()) as `IsToday`  ,concat(`staff`.`LastName`,' ',`staff`.`FirstName`,IFNULL(concat(' ',`staff`.`MiddleName`),'')  ) as `StaffName` FROM `staffattendance` ,`staff` WHERE  `staffattendance`.`StaffID` = `staff`.`ID`"+
           (( params!=null && params.containsKey("stopDate") )? " and `staffattendance`.`Date_` <='"+params.get("stopDate")+"'":"")+
           (( params!=null && params.containsKey("Date") )?" and `staffattendance`.`Date_`='"+params.get("Date")+"'":"")+
           (( params!=null && params.containsKey("StaffID") )?" and `staffattendance`.`StaffID`='"+params.get("StaffID")+"'":"")+
           (( params!=null && params.containsKey("LocationID") )?" and `staff`.`LocationID` = '"+params.get("LocationID")+"'":"")+
           (( params!=null && params.containsKey("UserID") )?" and `staffattendance`.`UserID` = '"+params.get("UserID")+"'":"")+
           (( params!=null && params.containsKey("Type") )?" and `staffattendance`.`Type`='"+params.get("Type")+"'":"")+
           ( (params!=null && params.containsKey("StaffName") )?" and (`staff`.`FirstName` LIKE '%"+params.get("StaffName")+"%' OR `staff`.`MiddleName` LIKE '%"+params.get("StaffName")+"%' OR `staff`.`LastName` LIKE '%"+params.get("StaffName")+"%' )":"")+
           (( params!=null && params.containsKey("startDate"))? " and `staffattendance`.`Date_` BETWEEN '"+params.get("startDate")+"' AND '"+params.get("stopDate")+"'":"")+
           (( params!=null && params.containsKey("startTime"))? " and  TIMESTAMP(`staffattendance`.`Date_`,`staffattendance`.`Time_`)  BETWEEN '"+params.get("startDate")+" "+params.get("startTime")+"' AND '"+params.get("stopDate")+" "+params.get("stopTime")+"'":"")+
           (( params!=null && params.containsKey("orderby") ) ? " order by `Date_` asc,`StaffID` asc":"")+ 
           (( params!=null && params.containsKey("orderbymode") ) ? " order by `Date_` "+params.get("orderbymode")+",`StaffID` "+params.get("orderbymode")+"":"");
           
       return query;
  }
}
