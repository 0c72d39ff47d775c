package app.web2;

import java.util.Map;

// Builds SQL query fragments for purchase orders, payment vouchers, stock intakes and stocks.
public class SqlQueries {

	public static boolean leanBackMode = true;

	public static String purchaseOrderQuery(Map<String,String> param) {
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

	public static String pvoucherQuery(String pvoucherLockTime, Map<String,String> param) {
		return pvoucherSqlUnordered(true, pvoucherLockTime, param);
	}

	public static String pvoucherSqlUnordered(boolean detailColumns, String pvoucherLockTime, Map<String,String> param) {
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

	public static String defaultStockIntakeBatchQuery(String days, Map<String,String> param) {
		return buildStockIntakeBatchSql(true, days, false, param);
	}

	public static String stockIntakeBatchQuery(String days, boolean detailed, Map<String,String> param) {
		return buildStockIntakeBatchSql(true, days, detailed, param);
	}

	// "detailed" selects the "_d" variants of the stock intake tables
	public static String buildStockIntakeBatchSql(boolean detailColumns, String days, boolean detailed, Map<String,String> param) {
		String suffix = detailed ? "_d" : "";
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

	public static String defaultStockIntakeItemQuery(String days, Map<String,String> param) {
		return buildStockIntakeItemSql(true, days, false, param);
	}

	public static String stockIntakeItemQuery(String days, boolean detailed, Map<String,String> param) {
		return buildStockIntakeItemSql(true, days, detailed, param);
	}

	// "detailed" selects the "_d" variants of the stock intake tables
	public static String buildStockIntakeItemSql(boolean detailColumns, String days, boolean detailed, Map<String,String> param) {
		String suffix = detailed ? "_d" : "";
		return
			" "
			+ ( detailColumns ? " `stockintakes"+suffix+"`.*,`stockintakes_b"+suffix+"`.*"
				+ ",`Qty`*`UnitCostPrice` as`Amount`"
				+ ", DATE_ADD(`stockintakes_b"+suffix+"`.`DateRegistered`,INTERVAL "+days+" DAY)>=UTC_TIMESTAMP() as `Editable`"
				+ " ,`products`.`Name` as `Product`"
				+ ",`products`.`Measure`"
				+ ",`products`.`MeasureC`"
				+ ",`products`.`Barcode`"
				+ warehouseSelectColumns()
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

	public static String stockQuery(Map<String,String> param) {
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


}
