package app.web2;

import java.util.Map;

// Builds SQL fragments for service and product item queries. The customer-name column helper
// customerNameColumns(boolean, Session.SessionSettings) is declared elsewhere in this class.
public class SqlQueries {

    public static boolean enabled = true;

    public static String buildServiceItemsQuery(boolean selectColumns, boolean viewUserName, boolean detailedTables, Map<String, String> predicates, Session.SessionSettings settings) {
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

    public static String buildProductItemsQuery(boolean viewUserName, boolean detailedTables, Map<String, String> predicates, Session.SessionSettings settings) {
        return buildProductItemsDetailQuery(false, true, viewUserName, detailedTables, predicates, settings);
    }
    public static String buildProductItemsDetailQuery(boolean includeCostColumns, boolean selectColumns, boolean viewUserName, boolean detailedTables, Map<String, String> predicates, Session.SessionSettings settings) {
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

    public static String buildInvoiceItemsUnionQuery(Map<String, String> predicates, Session.SessionSettings settings) {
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

}
