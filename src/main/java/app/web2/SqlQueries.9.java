package app.web2;

import java.util.Map;

/**
 * SQL query builders for product and service invoice items, stock usage,
 * raw material stock intakes and raw material stocks.
 */
public class SqlQueries {

    // ─── productsitems ────────────────────────────────────────────────────────

    public static String buildProductItemsQuery(String suffix, Map<String, String> map) {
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
        return buildStockUsedQuery(true, editableDays, map);
    }

    /** withColumns adds the select list in front of the FROM clause. */
    public static String buildStockUsedQuery(boolean withColumns, String editableDays, Map<String, String> map) {
        return " "+(withColumns?" `stock_used`.*,`stock_used_b`.*,"+
            " `stock_used`.`Qty`*`stock_used`.`UnitCostPrice`  as `Amount` ,"+
            " DATE_ADD(`stock_used_b`.`DateTime`,INTERVAL "+editableDays+" DAY)>=UTC_TIMESTAMP() as `Editable` "+
            ",`products`.`Name` as `Product`"+
            ", `products`.`Measure`"+
            ", `products`.`MeasureC`"+
            ", `stocks`.`WID` as `WareHouseID`"+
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
        return buildStockIntakeBatchQuery(true, editableDays, map);
    }

    /** withColumns adds the select list in front of the FROM clause. */
    public static String buildStockIntakeBatchQuery(boolean withColumns, String editableDays, Map<String, String> map) {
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
        return buildStockIntakeRawmQuery(true, editableDays, map);
    }

    /** withColumns adds the select list in front of the FROM clause. */
    public static String buildStockIntakeRawmQuery(boolean withColumns, String editableDays, Map<String, String> map) {
        return " "+(withColumns?" `stockintakes_rawm`.*,`stockintakes_rawm_b`.*,"+
            " (abs(`Qty`)*`UnitCostPrice`) as`Amount`,"+
            " DATE_ADD(`stockintakes_rawm_b`.`DateRegistered`,INTERVAL "+editableDays+" DAY)>=UTC_TIMESTAMP() as `Editable` "+
            ",`rawmaterials`.`Name` as `RawMaterial`"+
            warehouseSelectColumns()+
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

}
