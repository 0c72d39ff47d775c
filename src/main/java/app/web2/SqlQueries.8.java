package app.web2;

import java.util.Map;

// SQL builders for product stock, services, stock bins, returned stock, stock adjustments
// and stock transfers. The warehouse helpers used below are defined elsewhere in this class.
public class SqlQueries {



    public static String productStockQuery(Map<String, String> filters) {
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

    public static String serviceQuery(Map<String, String> filters) {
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


    public static String stockBinQuery(Map<String, String> filters) {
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

    public static String stockReturnedQuery(Map<String, String> filters) {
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

    public static String stockAdjustmentQuery(String adjustmentWindowDays, Map<String, String> filters) {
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

    public static String rawMaterialAdjustmentQuery(String adjustmentWindowDays, Map<String, String> filters) {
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

    public static String stockTransferQuery(String adjustmentWindowDays, Map<String, String> filters) {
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


}
