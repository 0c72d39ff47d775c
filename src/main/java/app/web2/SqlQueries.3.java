package app.web2;

import java.util.Map;

// Other members of this class are declared in its other parts, among them
// customerColumns(boolean, Session.SessionSettings) and
// customerServiceItemsQuery(boolean, boolean, boolean, Map<String, String>, Session.SessionSettings),
// which the query builders below call.
public class SqlQueries {
    public static boolean enabled = true;

    public static String customerNameColumns(Session.SessionSettings settings) {
        switch(settings.customerType) {
            case 2:
                return " ,`students`.`FirstName` as `CustomerNameShort`"
                + ",`students`.`AdmissionNumber` as `CompanyName`"
                + ",concat(`students`.`FirstName`,IFNULL(concat(' ',`students`.`MiddleName`),''),' ',`students`.`LastName`) as `CustomerName` "
                + ", trim(concat(`students`.`AdmissionNumber`,' /',`students`.`FirstName`,IFNULL(concat(' ',`students`.`MiddleName`),''),' ',`students`.`LastName`)) as `CustomerNameMerged`"
                + ",`students`.`CurrentBal` as `CustomerCurrentBal`";
            default:
                return " ,LEFT(IF(LENGTH(`"+settings.getPickerTable()+"`.`CompanyName`)>0,`"+settings.getPickerTable()+"`.`CompanyName`,trim(concat(`"+settings.getPickerTable()+"`.`Title`,IFNULL(concat(' ',`"+settings.getPickerTable()+"`.`FirstName`),''),' ',`"+settings.getPickerTable()+"`.`LastName`))),20) as `CustomerNameShort`"
                + ",`"+settings.getPickerTable()+"`.`CompanyName`"
                + ",concat(`"+settings.getPickerTable()+"`.`Title`,IFNULL(concat(' ',`"+settings.getPickerTable()+"`.`FirstName`),''),' ',`"+settings.getPickerTable()+"`.`LastName`) as `CustomerName`"
                + " ,IF(trim(`"+settings.getPickerTable()+"`.`CompanyName`)=trim(concat(`"+settings.getPickerTable()+"`.`Title`,IFNULL(concat(' ',`"+settings.getPickerTable()+"`.`FirstName`),''),' ',`"+settings.getPickerTable()+"`.`LastName`)),`"+settings.getPickerTable()+"`.`CompanyName`,trim(concat(`"+settings.getPickerTable()+"`.`CompanyName`,' /',`"+settings.getPickerTable()+"`.`Title`,IFNULL(concat(' ',`"+settings.getPickerTable()+"`.`FirstName`),''),' ',`"+settings.getPickerTable()+"`.`LastName`))) as `CustomerNameMerged`"
                + ",`"+settings.getPickerTable()+"`.`CurrentBal` as `CustomerCurrentBal`";
        }
    }

    public static String customerNameMergedColumns(boolean anonymous, Session.SessionSettings settings) {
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

    public static String buildServiceParticipantsQuery(String editPeriod, boolean includeAlloc, Map<String, String> query, Session.SessionSettings settings) {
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

    public static String serviceItemsQuery(boolean anonymous, boolean deleted, Map<String, String> query, Session.SessionSettings settings) {
        return buildServiceItemsQuery(false, true, anonymous, deleted, query, settings);
    }
    public static String buildServiceItemsQuery(boolean joinEmp, boolean includeMergedCustomerName, boolean includeAlloc, boolean includeDeleted, Map<String, String> query, Session.SessionSettings settings) {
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

    public static String buildAnonymousServiceItemsQuery(boolean joinEmp, boolean includeDeleted, Map<String, String> query, Session.SessionSettings settings) {
        return customerServiceItemsQuery(true, joinEmp, includeDeleted, query, settings);
    }
}
