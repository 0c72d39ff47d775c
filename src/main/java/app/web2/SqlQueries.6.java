package app.web2;

import java.util.Map;

public class SqlQueries {

	public static boolean enabled=true;
	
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

	public static String supplierInvoiceSelect(Map<String, String> params) {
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

	public static String staffLeaveSelect(Map<String, String> params) {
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

	public static String companyBudgetItemSelect() {
		return "  `company_budgetitem`.*"+expenseSubCategoryColumns()
				+",0 as `ActualSales`" 
				+",0 as `ActualIncome`"  
				+", 0 as `ActualExpense`"
				+" FROM `company_budgetitem`," + expenseTables()+" WHERE `expense_subcategory`.`ID`=`company_budgetitem`.`SubCategoryID`"+expenseJoinClause();	
	}

	public static String companyBudgetSelect() {
		return "   `company_budget`.*"
			   +" , `off_locations`.`Name` as `Location`"
			   +" ,0 as `ActualIncome`" 
			   +", 0 as `ActualExpense`"
			   +" FROM `company_budget`, `off_locations` where `company_budget`.`LocationID`=`off_locations`.`ID`";
	}

	// ############### (new object) ##################
	public static String warehousesSelect(Map<String, String> params) {
		return  "  `warehouses`.*"
				+", `off_locations`.`Name` as `OfficeLocation`"
				+" FROM "+warehouseFromClause()+" where 1"+warehouseFilter(params)
					+(params != null && params.containsKey("orderby") ? " order by `warehouses`.`ID` asc" : "");
	}
	
	public static String warehouseSelectColumns() {
		return " ,`warehouses`.`ID` as `WareHouseID`"
				+",`warehouses`.`Name` as `WareHouse`"
				+",`warehouses`.`LocationID`"
				+", `off_locations`.`Name` as `OfficeLocation` ";
	}
	
	public static String warehouseFromClause() {
		return " `warehouses`, `off_locations` ";
	}
	
	// Joins warehouses to their office location and applies the warehouse filters; a warehouse
	// without a user list is open to everyone
	public static String warehouseFilter(Map<String, String> params) {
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
	public static String stockIntakeSelect(String days, boolean detailed, Map<String, String> params,Session.SessionSettings session) {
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

	public static String prodParticipansSelect(String days, Map<String, String> params) {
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

	public static String porderSelect(String days, Map<String, String> params) {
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
	
	
}
