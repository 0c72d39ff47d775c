/*
 * Supplier listing page built on the shared DataQueryServlet query framework. handleAction checks
 * module access and then hands the generic query page this page's privilege id, name and title.
 * The framework obtains the base supplier SELECT from getCoreSql, optionally limited by location
 * and extended with custom-field columns. It obtains the filterable columns from getFields, which
 * combines fixed supplier columns, balance columns shown only with privilege 246, and the rows of
 * suppliers_cust_fields.
 */
package app.supplier;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.error.RowValues;

import app.query.DataQueryServlet;

import app.session.SessionSettings;

import app.web2.AppHelper;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 ***
 * <h1> Servlet/Page Supp_View_Query</h1>
 * <p>
 * Query page for suppliers.
 ***/
@WebServlet(name = "Supp_View_Query", urlPatterns = { "/Supp_View_Query", "/Supp_View_Query.jsp" })
public class SupplierViewQuery extends DataQueryServlet {
	/**
	 *** Checks module access and delegates to the query page with the supplier
	 * page specifics.
	 ***/
	@Override
	public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output,
			DbConnector dbConn, SessionSettings settings, int dataSourceId,String modulePath, String pageTitle, String scriptName,
			String sourceTable) {
		/*** Declare Page Specifics */

		int menuPrivilegeId = 24; // This is the Principal Menu/Page Id that specifies the class of the page.
		// PageName and title2 are passed in the modulePath and pageTitle positions of the parent
		// call, replacing the values this method received; menuPrivilegeId fills the dataSourceId
		// slot.
		String PageName = "Supp_View_Query";
		String title2 = "View "+settings.getSupplierLabel();

		/**** check module access ******************/
		AppHelper.checkModuleAccess(request, settings,dbConn , "108", true);
		 
		// The module check with id 108 runs first, so the parent query page is reached only after
		// it.
		return  super.handleAction(request,  response,  output,
			dbConn,  settings,  menuPrivilegeId,
			PageName,   title2,  scriptName,
			 sourceTable);
	}

	
	/** The method that generates the core sql in the query script */

	@Override
	public String getCoreSql(HttpServletRequest request, StringBuilder output,
			DbConnector dbConn, SessionSettings settings,String sourceTable) {
		 
		// The location filter is applied only when the SupplierAttachedToLocation setting is 1 and
		// the computed filter is not blank; otherwise the map stays empty and the query covers
		// every location.
		String locationFilter[] = { "" };
		if (settings.getSettingInt("SupplierAttachedToLocation") == 1) {
			locationFilter[0] = AppHelper.locationFilter(request,  settings, dbConn);
		}

		Map<String, String> hashmap = new HashMap<String, String>();
		if (AppHelper.isNotBlank(locationFilter[0]))
			hashmap.put("LocationID", locationFilter[0]);

		String query = "SELECT " + DefaultReport.buildSupplierQuery(hashmap);
		// Custom-field columns from the suppliers custom-field set are appended after the base
		// select built from the filter map.
		query += AppHelper.buildCustomFieldClause("suppliers", 4, null, request, output, settings, dbConn);
		return query;
	}

	@Override
	public List<RowValues> getFields(DbConnector dbConn,SessionSettings settings,String sourceTable) {
		List<RowValues> fieldToFilterList = new ArrayList<RowValues>();

		/*
		 * How The Field List Item is Constructed logFieldId, logFieldLabel,
		 * logFieldDataType
		 */
		/// % Just as a guide for the types of Data types
		/// integer logFieldDataType='N'
		/// $ string logFieldDataType='T'
		/// date logFieldDataType='D'
		/// datetime logFieldDataType='DT'
		/// boolean logFieldDataType='B'

		fieldToFilterList.add(new RowValues("ID", "ID", "N"));
		fieldToFilterList.add(new RowValues("LocationID", settings.getOfficeLocationLabel() + " ID", "N"));
		fieldToFilterList.add(new RowValues("DateReg", "Date/Time", "DT"));
		fieldToFilterList.add(new RowValues("Status", "Status", "B"));
		fieldToFilterList.add(new RowValues("ContactName", "Contact Name", "T"));
		fieldToFilterList.add(new RowValues("CompanyName", "Company Name", "T"));
		fieldToFilterList.add(new RowValues("MobileNumber", "Mobile Number", "T"));
		fieldToFilterList.add(new RowValues("Email", "Email", "T"));
		fieldToFilterList.add(new RowValues("Address", "Address", "T"));
		fieldToFilterList.add(new RowValues("State_Region", "State/Region", "T"));
		fieldToFilterList.add(new RowValues("Country", "Country", "T"));
		// Last transaction date, current balance and credit limit are offered as filters only to
		// users allowed privilege 246.
		if (settings.isAccessAllowed(246)) {
			fieldToFilterList.add(new RowValues("LastTransDate", "Last Transaction Date", "D"));
			fieldToFilterList.add(new RowValues("SCurrentBal", "Current Balance", "N"));
			fieldToFilterList.add(new RowValues("CreditLimit", "Credit Limit", "N"));
		}
		ResultSetWrapper results1 = dbConn
				.query("SELECT `FieldName`,`DataType` FROM `suppliers_cust_fields`  order by `DataType` asc");// Add
																										// custom
																										// fields

		String dataType = "";
		while (results1.next()) {

			// Custom field types are mapped to the filter codes listed above, with VARCHAR and
			// TEXT becoming T and DATETIME becoming DT; any other type string is passed through
			// unchanged. Each custom field uses its column name as both id and label.
			dataType = results1.getString("DataType");
			if (dataType.equalsIgnoreCase("VARCHAR"))
				dataType = "T";
			if (dataType.equalsIgnoreCase("TEXT"))
				dataType = "T";
			if (dataType.equalsIgnoreCase("NUMBER"))
				dataType = "N";
			if (dataType.equalsIgnoreCase("DATE"))
				dataType = "D";
			if (dataType.equalsIgnoreCase("DATETIME"))
				dataType = "DT";
			fieldToFilterList
					.add(new RowValues(results1.getString("FieldName"), results1.getString("FieldName"), dataType));
		}
		results1.refreshRows();

		return fieldToFilterList;
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Supp_View_Query";
	}

}
