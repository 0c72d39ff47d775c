package app.web2;

import java.util.Map;

public class SqlQueries {

    public static boolean enabled = true;

    public static String productItemsSearch(boolean pickerAjaxEnabled, boolean draft, Map<String, String> filters, Session.SessionSettings cs) {
        return productItemsSql(true, pickerAjaxEnabled, draft, filters, cs);
    }

    // The draft flag switches every invoice table to its "_d" counterpart.
    public static String productItemsSql(boolean selectColumns, boolean pickerAjaxEnabled, boolean draft, Map<String, String> filters, Session.SessionSettings cs) {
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

    public static String invoiceSearch(String editDays, boolean pickerAjaxEnabled, boolean draft, Map<String, String> filters, Session.SessionSettings cs) {
        return invoiceSql(true, editDays, pickerAjaxEnabled, draft, filters, cs);
    }

    public static String invoiceSql(boolean selectColumns, String editDays, boolean pickerAjaxEnabled, boolean draft, Map<String, String> filters, Session.SessionSettings cs) {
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

    public static String journalSql(String editDays, boolean draft, Map<String, String> filters, Session.SessionSettings cs) {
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
	
	public static String supplierJournalSql(String editDays, Map<String, String> filters) {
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

}
