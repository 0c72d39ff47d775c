package app.web2;

import java.util.Map;

// Builds the SQL text for stock bins, returned stock, stock transfers, raw material usage,
// suppliers and customers.
public class SqlQueries {

    public static String buildStockBinQuery(Map<String, String> query) {
        String _query = "";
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

    public static String buildStockReturnedQuery(Map<String, String> query) {
        String _query = "";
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

    public static String buildStockTransferQuery(String DfE, Map<String, String> query) {
        String _query = "";
        _query += " `stocktransfer_rawm`.*," + " DATE_ADD(`stocktransfer_rawm`.`DateTime`,INTERVAL " + DfE + " DAY)>=UTC_TIMESTAMP()"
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
                + ((query != null && query.containsKey("Editable")) ? " and DATE_ADD(`stocktransfer_rawm`.`DateTime`,INTERVAL " + DfE + " DAY)>=UTC_TIMESTAMP()" : "")
                + ((query != null && query.containsKey("startDate")) ? " and `stocktransfer_rawm`.`" + query.get("DateObject") + "` BETWEEN '" + query.get("startDate") + "' AND '" + query.get("stopDate") + "'" : "")
                + ((query != null && query.containsKey("LastUpdate")) ? " and `stocktransfer_rawm`.`DateTime`>=DATE(FROM_UNIXTIME(" + query.get("LastUpdate") + ")) and `stocktransfer_rawm`.`DateTime_`>=TIME(FROM_UNIXTIME(" + query.get("LastUpdate") + "))" : "")
                + ((query != null && query.containsKey("orderby")) ? " order by `ID` asc" : "");
        return _query;
    }

    public static String buildRawMaterialUsedSelectQuery(String DfE, Map<String, String> query) {
        return SqlQueries.buildRawMaterialUsedQuery(true, DfE, query);
    }

    public static String buildRawMaterialUsedQuery(boolean selectFullData, String DfE, Map<String, String> query) {
        String _query = "";
        _query += " ";
        _query += (selectFullData) ? " `rawmaterialsused`.*,"
                + "`rawmaterialsused_b`.*,"
                + " `rawmaterialsused`.`Qty`*`rawmaterialsused`.`UnitCostPrice`  as `Amount` ,"
                + " DATE_ADD(`rawmaterialsused_b`.`DateTime`,INTERVAL " + DfE + " DAY)>=UTC_TIMESTAMP() as `Editable` "
                + ",`rawmaterials`.`Name` as `RawMaterial`"
                + ", `rawmaterials`.`Measure`"
                + ", `rawmaterials`.`MeasureC`"
                + ", `stocks_rawm`.`WID` as `WareHouseID`"
                + ", `stocks_rawm`.`RID` as `RawMaterialID`"
                + SqlQueries.warehouseSelectColumns() : "";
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
                + ((query != null && query.containsKey("Editable")) ? " and DATE_ADD(`rawmaterialsused_b`.`DateTime`,INTERVAL " + DfE + " DAY)>=UTC_TIMESTAMP()" : "")
                + ((query != null && query.containsKey("LastUpdate")) ? " and `rawmaterialsused_b`.`DateTime`>=DATE(FROM_UNIXTIME(" + query.get("LastUpdate") + ")) and `rawmaterialsused_b`.`DateTime_`>=TIME(FROM_UNIXTIME(" + query.get("LastUpdate") + "))" : "")
                + ((query != null && query.containsKey("startTime"))
                ? " and  TIMESTAMP(`rawmaterialsused_b`.`" + query.get("DateObject") + "`,`rawmaterialsused_b`.`" + query.get("DateObject") + "_`)"
                + " BETWEEN '" + query.get("startDate") + " " + query.get("startTime") + "' "
                + "AND '" + query.get("stopDate") + " " + query.get("stopTime") + "'"
                : "")
                + ((query != null && query.containsKey("orderby")) ? " order by `ID` asc" : "");
        return _query;
    }

    public static String buildSupplierQuery(Map<String, String> query) {
        String _query = "";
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

    public static String buildCustomerQuery(Map<String, String> query) {
        String _query = "";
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

}
