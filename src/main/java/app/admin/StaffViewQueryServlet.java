/*
 * Serves staff records to the shared query servlet machinery it extends. handleAction pins the
 * data source, module path and page title, checks module access and then hands off to the
 * inherited handler. getCoreSql builds the staff SELECT text, restricted by the request's office
 * location and the session's allowed locations. getFields lists the columns that can be queried:
 * fixed core columns, then custom fields marked visible, then a sensitive block that is added only
 * when permission 175 is granted.
 */
package app.admin;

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
 * Admin module servlet: StaffViewQueryServlet — handles admin staff view query records.
 */
@WebServlet(name = "Admin_StaffView_Query", urlPatterns = {"/Admin_StaffView_Query", "/Admin_StaffView_Query.jsp"})
public class StaffViewQueryServlet extends DataQueryServlet {

	// This always runs as data source 2 with a fixed module path. Whatever values the caller passed are
	// replaced before the shared handler runs.
	@Override
	public String handleAction(
			HttpServletRequest request,
			HttpServletResponse response,
			StringBuilder output,
			DbConnector db,
			SessionSettings settings,
			int dataSourceId,
			String modulePath,
			String pageTitle,
			String scriptName,
			String sourceTable)
	{
		dataSourceId=2;
		modulePath="Admin_StaffView_Query";
		// The title follows the configurable staff label, so a label of "Employee" gives "View
		// Employee".
		pageTitle="View "+settings.getStaffLabel(); 
		//confirm access first            
		AppHelper.checkModuleAccess2(request, settings, db, "153,173,175", true);
		// Only the three overwritten values differ from what the caller passed; scriptName and
		// sourceTable go through unchanged.
		return super.handleAction(request, response, output, db, settings, dataSourceId, modulePath, pageTitle, scriptName, sourceTable);
	}





	@Override
	public String getCoreSql(
			HttpServletRequest request,
			StringBuilder output,
			DbConnector db,
			SessionSettings settings,
			String sourceTable) 
	{
		// Reads the office-location filter for this request under permission code "173"; a blank
		// result adds no location condition.
		String officeLcationId = AppHelper.locationFilterValue(request,  settings, db, "173");

		// Holds only non-blank filters, so an absent value never narrows the query. LocationID and
		// LocationIDs can both be present, combining the chosen location with the session's
		// allowed set.
		Map conditionMap= new HashMap();
		if(AppHelper.isNotBlank(officeLcationId)) {
			conditionMap.put("LocationID", officeLcationId);
		}
		if(AppHelper.isNotBlank(settings.allowedLocations)) {
			conditionMap.put("LocationIDs", settings.allowedLocations);
		}


		// The text is "SELECT " plus the staff column list and conditions, followed by the
		// custom-field clause; it carries no ORDER BY or limit.
		String rec="SELECT "+DefaultReport.selectStaffWithCustom(conditionMap);
		rec+=AppHelper.buildCustomFieldClause("staff", 4, null, request, output, settings, db);
		return rec ;
	}


	@Override
	public List<RowValues> getFields(DbConnector db, SessionSettings settings, String sourceTable) {
		// Builds the list in a fixed order: core columns, visible custom fields, then the
		// permission-gated block. Type codes used are N, B, T, C, D and DT.
		List<RowValues>  list=new ArrayList<RowValues> ();
		//add default fields
		list.add(new  RowValues("ID",settings.getStaffLabel()+" ID","N"));
		list.add(new  RowValues("LocationID",settings.getOfficeLocationLabel()+" ID","N"));
		list.add(new  RowValues("DeptID",settings.getDepartmentLabel()+" ID","N"));
		list.add(new  RowValues("Level","Level ID","N"));

		list.add(new  RowValues("Status","Status","B"));
		list.add(new  RowValues("OfficeLocation",settings.getOfficeLocationLabel(),"T")); //use the location name as the field
		list.add(new  RowValues("Depts",settings.getDepartmentLabel(),"T"));
		list.add(new  RowValues("LevelDescription","Level","T"));
		list.add(new  RowValues("Designation","Designation","T"));
		list.add(new  RowValues("Title","Title","T"));
		list.add(new  RowValues("FirstName","First Name","T"));
		list.add(new  RowValues("MiddleName","Middle Name","T"));
		list.add(new  RowValues("LastName","Last Name","T"));
		list.add(new  RowValues("MobileNumber","Mobile Number","T"));
		list.add(new  RowValues("ExMail","Email Address","T"));
		list.add(new  RowValues("Sex","Sex/Gender","C"));


		/*
        	            add staff custom fields
		 */
		ResultSetWrapper rs=db.query("SELECT `FieldName`,`DataType` FROM `staff_cust_fields` where `ShowView`=1 " 
				+ "  order by `DataType` asc");
		while(rs.next())
		{
			// Each test runs in turn, but once a type is converted the short code matches no later
			// test. For example, "datetime" becomes "DT", and a type not listed is kept exactly as
			// stored.
			String type=rs.getString("DataType");

			if(type.equalsIgnoreCase("VARCHAR")){
				type="T";
			}
			if(type.equalsIgnoreCase("TEXT")){
				type="T";
			}
			if(type.equalsIgnoreCase("NUMBER")){
				type="N";
			}
			if(type.equalsIgnoreCase("DATE")){
				type="D";
			}
			if(type.equalsIgnoreCase("DATETIME")){
				type="DT";
			}
			// A custom field's name serves as both its key and its label.
			list.add(new  RowValues(rs.getString("FieldName"),rs.getString("FieldName"),type));
		}


		// Without permission 175, personal, salary and bank columns and the non-visible custom
		// fields stay out of the list.
		if(settings.isAccessAllowed( 175)){
			list.add(new  RowValues("DateOfBirth","Date Of Birth","D"));
			list.add(new  RowValues("TodayIsBirthDay","Today Is Birth Day","B"));

			list.add(new  RowValues("Address","Address","T"));
			list.add(new  RowValues("DateTime","Date Registered","DT"));
			list.add(new  RowValues("RegisteredBy","Registered By","N"));
			list.add(new  RowValues("EmployeeID","Employee ID","T"));
			list.add(new  RowValues("DateEmployed","Date Employed","D"));

			list.add(new  RowValues("GrossAnnualSalary","Gross Annual Salary","N"));
			list.add(new  RowValues("BasicSalary","Basic Salary","N"));
			list.add(new  RowValues("BankName","Bank Name","T"));
			list.add(new  RowValues("BankAccount","Bank Account","T"));
			list.add(new  RowValues("SortCode","Sort Code","T"));
			list.add(new  RowValues("PFA","PFA","T"));
			list.add(new  RowValues("PSA","PSA","T"));


			// Selects the fields with ShowView=0; together with the first query, this covers
			// custom fields flagged either 1 or 0.
			ResultSetWrapper rs2=db.query("SELECT `FieldName`,`DataType` FROM `staff_cust_fields` where `ShowView`=0 " 
					+ "  order by `DataType` asc");
			while(rs2.next())
			{
				String type=rs2.getString("DataType");

				if(type.equalsIgnoreCase("VARCHAR")){
					type="T";
				}
				if(type.equalsIgnoreCase("TEXT")){
					type="T";
				}
				if(type.equalsIgnoreCase("NUMBER")){
					type="N";
				}
				if(type.equalsIgnoreCase("DATE")){
					type="D";
				}
				if(type.equalsIgnoreCase("DATETIME")){
					type="DT";
				}
				list.add(new  RowValues(rs2.getString("FieldName"),rs2.getString("FieldName"),type));
			}
			rs2.refreshRows();
		}

		return list;
	}



	@Override
	public String getServletInfo() {
		// Returns the same name used as modulePath in handleAction.
		return "Admin_StaffView_Query";
	}
}
