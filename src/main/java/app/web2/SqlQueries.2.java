package app.web2;

import app.session.SessionSettings;
import java.util.Map;

/**
 * SQL query builders for various database tables.
 * Builds select fields and joins for queries based on session settings.
 */
public class SqlQueries {
    /**
     * Flag, set by default.
     */
    public static boolean enabled = true;

    /**
     * Composes a full expense query with optional parameters.
     */
    public static String buildExpenseQuery(boolean withSelect, String editableLimitDays, Map<String, String> params) {
        String selectClause = withSelect
                ? " `expensies`.*, DATE_ADD(`expensies`.`DateTimeRegistered`,INTERVAL " + editableLimitDays + " DAY)>=UTC_TIMESTAMP() as `Editable`"
                + expenseSubCategoryColumns() + " ,`off_locations`.`Name` as `OfficeLocation`"
                : "";
        StringBuilder query = new StringBuilder();
        query.append(" ").append(selectClause).append(" FROM `expensies`, ").append(expenseTables()).append(" ,`off_locations`");
        query.append(" WHERE  `expense_subcategory`.`ID`=`expensies`.`SubCategoryID`");
        query.append(" and `expensies`.`LocationID`=`off_locations`.`ID`");
        query.append(expenseJoinClause());
        query.append((params != null && params.containsKey("ID")) ? " and `expensies`.`ID`='" + params.get("ID") + "'" : "");
        query.append((params != null && params.containsKey("IDs")) ? " and `expensies`.`ID` in (" + params.get("IDs") + ")" : "");
        query.append((params != null && params.containsKey("CategoryID")) ? " and `expensies`.`CategoryID`='" + params.get("CategoryID") + "'" : "");
        query.append((params != null && params.containsKey("SubCategoryID")) ? " and `expensies`.`SubCategoryID`='" + params.get("SubCategoryID") + "'" : "");
        query.append((params != null && params.containsKey("Approved")) ? " and `expensies`.`Approved`='" + params.get("Approved") + "'" : "");
        query.append((params != null && params.containsKey("UserID")) ? " and `expensies`.`UserID`='" + params.get("UserID") + "'" : "");
        query.append((params != null && params.containsKey("LocationID")) ? " and `expensies`.`LocationID`='" + params.get("LocationID") + "'" : "");
        query.append((params != null && params.containsKey("LocationID")) ? " and `off_locations`.`ID` ='" + params.get("LocationID") + "'" : "");
        query.append((params != null && params.containsKey("LocationIDs")) ? " and `off_locations`.`ID` in ( " + params.get("LocationIDs") + " )" : "");
        query.append((params != null && params.containsKey("Currency")) ? " and `expensies`.`Currency`='" + params.get("Currency") + "'" : "");
        query.append((params != null && params.containsKey("FundFrom")) ? " and `expensies`.`FundFrom`='" + params.get("FundFrom") + "'" : "");
        query.append((params != null && params.containsKey("Beneficiary")) ? " and `expensies`.`Beneficiary`  LIKE '%" + params.get("Beneficiary") + "%'" : "");
        query.append((params != null && params.containsKey("LastUpdate")) ? " and `expensies`.`DateTimeRegistered`>=DATE(FROM_UNIXTIME(" + params.get("LastUpdate") + ")) and `expensies`.`DateTimeRegistered_`>=TIME(FROM_UNIXTIME(" + params.get("LastUpdate") + "))" : "");
        query.append((params != null && params.containsKey("startDate")) ? " and `expensies`.`" + params.get("DateObject") + "` BETWEEN '" + params.get("startDate") + "' AND '" + params.get("stopDate") + "'" : "");
        query.append((params != null && params.containsKey("Purpose")) ? " and `expensies`.`Purpose`  LIKE '%" + params.get("Purpose") + "%'" : "");
        query.append((params != null && params.containsKey("Editable")) ? " and DATE_ADD(`expensies`.`DateTimeRegistered`,INTERVAL " + editableLimitDays + " DAY)>=UTC_TIMESTAMP()" : "");
        query.append((params != null && params.containsKey("orderby")) ? " order by `expensies`.`ID` asc" : "");
        return query.toString();
    }

    /**
     * Wraps the full receipt table query with default select.
     */
    public static String buildReceiptQuery(String editableLimitDays, boolean anonymous, boolean archived, Map<String, String> params, SessionSettings settings) {
        return buildReceiptTableQuery(true, editableLimitDays, anonymous, archived, params, settings);
    }

    /**
     * Builds receipt queries (active or archive) with joins and filters.
     */
    public static String buildReceiptTableQuery(boolean withSelect, String key, boolean anonymous, boolean archived, Map<String, String> params, SessionSettings settings) {
        StringBuilder query = new StringBuilder();
        query.append(" ");
        if (withSelect) {
            query.append(" `receipts").append(archived ? "_d" : "").append("`.*")
                    .append(customerNameColumns(anonymous, settings));
            query.append(",`receipts").append(archived ? "_d" : "").append("`.`Purpose` as `Notes`");
            query.append(", DATE_ADD(`receipts").append(archived ? "_d" : "")
                    .append("`.`DateTimeWritten`,INTERVAL ").append(key).append(" DAY)>=UTC_TIMESTAMP() as `Editable`")
                    .append(expenseSubCategoryColumns())
                    .append(" ,`off_locations`.`Name` as `OfficeLocation`");
        }
        query.append(" FROM ").append("`receipts").append(archived ? "_d" : "").append("`")
                .append(",`").append(settings.getPickerTable()).append("1`,`").append(settings.getPickerTable()).append("`")
                .append(",").append(expenseTables())
                .append(",`off_locations`");
        query.append(" WHERE ").append("`expense_subcategory`.`ID`=`receipts").append((archived ? "_d" : "")).append("`.`SubCategoryID`");
        query.append(" and `receipts").append(archived ? "_d" : "").append("`.`LocationID`=`off_locations`.`ID`");
        query.append(expenseJoinClause());
        query.append(" and `receipts").append(archived ? "_d" : "").append("`.`").append(settings.getPickerIdColumn()).append("A`=`").append(settings.getPickerTable()).append("1`.`ID`");
        query.append(" and `receipts").append(archived ? "_d" : "").append("`.`").append(settings.getPickerIdColumn()).append("`=`").append(settings.getPickerTable()).append("`.`ID`");
        query.append((params != null && params.containsKey("ID")) ? " and `receipts" + (archived ? "_d" : "") + "`.`ID`='" + params.get("ID") + "'" : "");
        query.append((params != null && params.containsKey("OF_ID")) ? " and `receipts" + (archived ? "_d" : "") + "`.`OF_ID`='" + params.get("OF_ID") + "'" : "");
        query.append((params != null && params.containsKey("CategoryID")) ? " and `receipts" + (archived ? "_d" : "") + "`.`CategoryID`='" + params.get("CategoryID") + "'" : "");
        query.append((params != null && params.containsKey("SubCategoryID")) ? " and `receipts" + (archived ? "_d" : "") + "`.`SubCategoryID`='" + params.get("SubCategoryID") + "'" : "");
        query.append((params != null && params.containsKey("CustomerID")) ? " and `receipts" + (archived ? "_d" : "") + "`.`" + settings.getPickerIdColumn() + "`='" + params.get("CustomerID") + "'" : "");
        query.append((params != null && params.containsKey("LocationID")) ? " and `receipts" + (archived ? "_d" : "") + "`.`LocationID`='" + params.get("LocationID") + "'" : "");
        query.append((params != null && params.containsKey("LocationID")) ? " and `off_locations`.`ID` ='" + params.get("LocationID") + "'" : "");
        query.append((params != null && params.containsKey("LocationIDs")) ? " and `off_locations`.`ID` in ( " + params.get("LocationIDs") + " )" : "");
        query.append((params != null && params.containsKey("LastUpdate")) ? " and `receipts" + (archived ? "_d" : "") + "`.`DateLastEdited`>=FROM_UNIXTIME(" + params.get("LastUpdate") + ")" : "");
        query.append((params != null && params.containsKey("UserID")) ? " and `receipts" + (archived ? "_d" : "") + "`.`UserID`='" + params.get("UserID") + "'" : "");
        query.append((params != null && params.containsKey("Currency")) ? " and `receipts" + (archived ? "_d" : "") + "`.`Currency`='" + params.get("Currency") + "'" : "");
        query.append((params != null && params.containsKey("Amount")) ? " and `receipts" + (archived ? "_d" : "") + "`.`Amount` LIKE '%" + params.get("Amount") + "%'" : "");
        query.append((params != null && params.containsKey("Purpose")) ? " and `receipts" + (archived ? "_d" : "") + "`.`Purpose` LIKE '%" + params.get("Purpose") + "%'" : "");
        query.append((params != null && params.containsKey("PaymentMode")) ? " and `receipts" + (archived ? "_d" : "") + "`.`PaymentMode` ='" + params.get("PaymentMode") + "'" : "");
        query.append((params != null && params.containsKey("BankPType")) ? " and `receipts" + (archived ? "_d" : "") + "`.`BankPType` ='" + params.get("BankPType") + "'" : "");
        query.append((params != null && params.containsKey("BankAccID")) ? " and `receipts" + (archived ? "_d" : "") + "`.`BankAccID`='" + params.get("BankAccID") + "'" : "");
        query.append((params != null && params.containsKey("BankBranch")) ? " and `receipts" + (archived ? "_d" : "") + "`.`BankBranch` LIKE '%" + params.get("BankBranch") + "%'" : "");
        query.append((params != null && params.containsKey("RefNo")) ? " and `receipts" + (archived ? "_d" : "") + "`.`RefNo` LIKE '%" + params.get("RefNo") + "%'" : "");
        query.append((params != null && params.containsKey("BankDepositor")) ? " and `receipts" + (archived ? "_d" : "") + "`.`BankDepositor` LIKE '%" + params.get("BankDepositor") + "%'" : "");
        query.append((anonymous && params != null && params.containsKey("AnonymousName")) ? " and `" + settings.getPickerTable() + "1`.`Name` LIKE '%" + params.get("AnonymousName") + "%'" : "");
        query.append((params != null && params.containsKey("startDate")) ? " and `receipts" + (archived ? "_d" : "") + "`.`" + params.get("DateObject") + "` BETWEEN '" + params.get("startDate") + "' AND '" + params.get("stopDate") + "'" : "");
        query.append((params != null && params.containsKey("startTime")) ? " and  TIMESTAMP(`receipts" + (archived ? "_d" : "") + "`.`" + params.get("DateObject") + "`,`receipts" + (archived ? "_d" : "") + "`.`" + params.get("DateObject") + "_`)" + " BETWEEN '" + params.get("startDate") + " " + params.get("startTime") + "' AND '" + params.get("stopDate") + " " + params.get("stopTime") + "'" : "");
        query.append((params != null && params.containsKey("Editable")) ? " and DATE_ADD(`receipts" + (archived ? "_d" : "") + "`.`DateTimeWritten`,INTERVAL " + key + " DAY)>=UTC_TIMESTAMP()" : "");
        query.append((params != null && params.containsKey("orderby")) ? " order by `receipts" + (archived ? "_d" : "") + "`.`ID` asc" : "");
        return query.toString();
    }

    /**
     * Builds invoice query joins and filters.
     */
    public static String buildInvoiceQuery(String key, boolean anonymous, Map<String, String> params, SessionSettings settings) {
        StringBuilder query = new StringBuilder();
        query.append("  `invoicep`.*");
        query.append(",`Total`+`Vat`+`CTax` as `Total_Vat`");
        query.append(",(`Discount` /(`Total`+(`VatInclusive`*`Vat`)+(`VatInclusive`*`CTax`)+`Discount`))*100 as `DPercent`");
        query.append(customerNameColumns(anonymous, settings));
        query.append(" , DATE_ADD(`invoicep`.`DateTime`,INTERVAL ").append(key).append(" DAY)>=UTC_TIMESTAMP() as `Editable`")
                .append(" ,`off_locations`.`Name` as `OfficeLocation`")
                .append(", `invoicep_cust`.*");
        query.append(" FROM ").append("`invoicep`,`invoicep_cust` ").append(",`").append(settings.getPickerTable()).append("1`,`").append(settings.getPickerTable()).append("`")
                .append(",`off_locations`");
        query.append(" WHERE ").append("`invoicep`.`ID` = `invoicep_cust`.`__ID`");
        query.append(" and `invoicep`.`LocationID`=`off_locations`.`ID`");
        query.append(" and `invoicep`.`CustomerIDA`=`").append(settings.getPickerTable()).append("1`.`ID`")
                .append(" and `invoicep`.`CustomerID`=`").append(settings.getPickerTable()).append("`.`ID`");
        query.append((params != null && params.containsKey("ID")) ? " and `invoicep`.`ID`='" + params.get("ID") + "'" : "");
        query.append((params != null && params.containsKey("OF_ID")) ? " and `invoicep`.`OF_ID`='" + params.get("OF_ID") + "'" : "");
        query.append((params != null && params.containsKey("CustomerID")) ? " and `invoicep`.`CustomerID`='" + params.get("CustomerID") + "'" : "");
        query.append((params != null && params.containsKey("LocationID")) ? " and `invoicep`.`LocationID`='" + params.get("LocationID") + "'" : "");
        query.append((params != null && params.containsKey("LocationID")) ? " and `off_locations`.`ID` ='" + params.get("LocationID") + "'" : "");
        query.append((params != null && params.containsKey("LocationIDs")) ? " and `off_locations`.`ID` in ( " + params.get("LocationIDs") + " )" : "");
        query.append((params != null && params.containsKey("UserID")) ? " and `invoicep`.`UserID`='" + params.get("UserID") + "'" : "");
        query.append((params != null && params.containsKey("Currency")) ? " and `invoicep`.`Currency`='" + params.get("Currency") + "'" : "");
        query.append((params != null && params.containsKey("Notes")) ? " and `invoicep`.`Notes` LIKE '%" + params.get("Notes") + "%'" : "");
        query.append((params != null && params.containsKey("Total")) ? " and `invoicep`.`Total` LIKE '%" + params.get("Total") + "%'" : "");
        query.append((params != null && params.containsKey("Vat")) ? " and `invoicep`.`Vat` LIKE '%" + params.get("Vat") + "%'" : "");
        query.append((params != null && params.containsKey("Editable")) ? " and DATE_ADD(`invoicep`.`DateTime`,INTERVAL " + key + " DAY)>=UTC_TIMESTAMP()" : "");
        query.append((params != null && params.containsKey("LastUpdate")) ? " and `invoicep`.`DateTime`>=DATE(FROM_UNIXTIME(" + params.get("LastUpdate") + ")) and `invoicep`.`DateTime_`>=TIME(FROM_UNIXTIME(" + params.get("LastUpdate") + "))" : "");
        query.append((anonymous && params != null && params.containsKey("AnonymousName")) ? " and `" + settings.getPickerTable() + "1`.`Name` LIKE '%" + params.get("AnonymousName") + "%'" : "");
        query.append((params != null && params.containsKey("startDate")) ? " and `invoicep`.`DateTime` BETWEEN '" + params.get("startDate") + "' AND '" + params.get("stopDate") + "'" : "");
        query.append((params != null && params.containsKey("startTime")) ? " and  TIMESTAMP(`invoicep`.`" + params.get("DateObject") + "`,`invoicep`.`" + params.get("DateObject") + "_`)" + " BETWEEN '" + params.get("startDate") + " " + params.get("startTime") + "' AND '" + params.get("stopDate") + " " + params.get("stopTime") + "'" : "");
        query.append((params != null && params.containsKey("orderby")) ? " order by `invoicep`.`ID` asc" : "");
        return query.toString();
    }

    /**
     * Builds service booking query including customer and staff info.
     */
    public static String buildServiceBookingQuery(Map<String, String> params, SessionSettings settings) {
        StringBuilder query = new StringBuilder();
        query.append("  `servicebooking`.*");
        query.append(customerColumns(settings));
        query.append(" , DATE_ADD(TIMESTAMP(`DateAppointment`,`DateAppointment_`),INTERVAL `DurationMinutes` MINUTE) as `DateAppointmentEnd`")
                .append(" ,1 as  `Editable`")
                .append(" ,concat(`staff`.`FirstName`,' ',`staff`.`LastName`) as `StaffName`")
                .append(" ,`services`.`Name` as `Service`");

        query.append(" FROM `servicebooking` ").append(",`").append(settings.getPickerTable()).append("`").append(",`services`").append(",`staff` ");
        query.append(" WHERE `servicebooking`.`CustomerID`=`").append(settings.getPickerTable()).append("`.`ID`");
        query.append(" and `servicebooking`.`StaffID`=`staff`.`ID`");
        query.append(" and `servicebooking`.`ServiceID`=`services`.`ID`");
        query.append((params != null && params.containsKey("ID")) ? " and `servicebooking`.`ID`='" + params.get("ID") + "'" : "");
        query.append((params != null && params.containsKey("CustomerID")) ? " and `servicebooking`.`CustomerID`='" + params.get("CustomerID") + "'" : "");
        query.append((params != null && params.containsKey("CustomerID")) ? " and `" + settings.getPickerTable() + "`.`ID`='" + params.get("CustomerID") + "'" : "");
        query.append((params != null && params.containsKey("LocationID")) ? " and `servicebooking`.`LocationID`='" + params.get("LocationID") + "'" : "");
        query.append((params != null && params.containsKey("LocationIDs")) ? " and `servicebooking`.`LocationID` in ( " + params.get("LocationIDs") + " )" : "");
        query.append((params != null && params.containsKey("StaffID")) ? " and `servicebooking`.`StaffID`='" + params.get("StaffID") + "'" : "");
        query.append((params != null && params.containsKey("ServiceID")) ? " and `servicebooking`.`ServiceID`='" + params.get("ServiceID") + "'" : "");
        query.append((params != null && params.containsKey("ServiceID")) ? " and `services`.`ID`='" + params.get("ServiceID") + "'" : "");
        query.append((params != null && params.containsKey("Status")) ? " and `servicebooking`.`Status` LIKE '%" + params.get("Status") + "%'" : "");
        query.append((params != null && params.containsKey("Address")) ? " and `servicebooking`.`Address` LIKE '%" + params.get("Address") + "%'" : "");
        query.append((params != null && params.containsKey("startDate")) ? " and `servicebooking`.`" + params.get("DateObject") + "` BETWEEN '" + params.get("startDate") + "' AND '" + params.get("stopDate") + "'" : "");
        query.append((params != null && params.containsKey("orderby")) ? " order by `DateAppointment` asc" : "");
        return query.toString();
    }

    /**
     * Returns SQL field list and label expressions for customer name columns based on type.
     */
    public static String customerNameColumns(boolean anonymous, SessionSettings settings) {
        switch (settings.customerType) {
            // students
            case 2: {
                return anonymous
                        ? " , LEFT(`students1`.`Name`,20) as `CustomerNameShort` ,`students1`.`ParentName` as `CompanyName` ,`students1`.`Name` as `CustomerName` ,`students1`.`Name` as `CustomerNameMerged`,0 as `CustomerCurrentBal`"
                        : " ,`students`.`FirstName` as `CustomerNameShort`,`students`.`AdmissionNumber` as `CompanyName`,concat(`students`.`FirstName`,IFNULL(concat(' ',`students`.`MiddleName`),''),' ',`students`.`LastName`) as `CustomerName` ,IF(`students`.`ID`=0,`students1`.`Name`, trim(concat(`students`.`AdmissionNumber`,' /',`students`.`FirstName`,IFNULL(concat(' ',`students`.`MiddleName`),''),' ',`students`.`LastName`))) as `CustomerNameMerged`,IF(`students`.`ID`=0,0,`students`.`CurrentBal`) as `CustomerCurrentBal`";
            }
            default: {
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

}
