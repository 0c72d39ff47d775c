/*
 * Sets up the generic data query for customer records. handleAction pins the data source, module
 * path and title, checks access and hands off to DataQueryServlet. getCoreSql builds the base
 * customer SELECT with user and location limits, and getFields lists the queryable columns with
 * type codes, including custom fields from customers_cust_fields.
 */
package app.customer;

import static app.web2.AppHelper.*;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.RowValues;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@WebServlet(
    name = "Cust_View_Query", 
    urlPatterns = {
    "/Cust_View_Query",
    "/Cust_View_Query.jsp"
  })

public class CustomerViewQueryServlet   extends app.query.DataQueryServlet {



@Override
public String handleAction(HttpServletRequest request, 
                                HttpServletResponse response, 
                                StringBuilder output , 
                                 DbConnector db, 
                                 SessionSettings session, int dataSourceId, String modulePath, String pageTitle,String scriptName,String sourceTable) {

	// The incoming data source, module path and page title are ignored and replaced with fixed
	// values before delegating.
	dataSourceId=1;
	modulePath="Cust_View_Query";
	pageTitle="View "+session.getCustomerLabel();
	
	
// Access is checked against the module list 4,80 before the parent handler runs.
checkModuleAccess2(request,session,db,"4,80",true);
	
    return  super.handleAction(request, response, output,  db,   session, dataSourceId,   modulePath,   pageTitle,scriptName,sourceTable);      
   
	}
	
	
	
	
	
	@Override
	public String getCoreSql(HttpServletRequest request, StringBuilder output, app.db.DbConnector db, SessionSettings session,String sourceTable){
   
	String q="";
// Without permission 80 only customers whose UserID is the current user are queried; with it, no
// UserID condition is added.
if(!session.isAccessAllowed(80)){ q=session.getUserId()+"";}
Map<String,String> crCond=new HashMap<String,String>();
if(isNotBlank(q))  crCond.put("UserID", q);
   
// The location condition is added only when CustomerAttachedToLocation is 1 and locationFilter
// returns a non-blank value.
if(session.getSettingInt("CustomerAttachedToLocation")==1){
String locationid="";
  locationid=locationFilter(request,session, db);
     if(isNotBlank(locationid))  crCond.put("LocationID", locationid);
 }


// The custom-field clause built for source 4 follows the base customer query.
String sql="SELECT "+ app.web2.DefaultReport.buildCustomerQuery( crCond )+
 buildCustomFieldClause(4, null ,request ,
               output ,session,  db );

return sql;
    
}	
 	
	
	

	// Fields come in this order: fixed columns, the credit fields only with permission 5, then
	// every row of customers_cust_fields, and LocationID last.
	@Override
	public List<RowValues> getFields(DbConnector db, SessionSettings session,String sourceTable){
	
	List<RowValues> rv= new  ArrayList<RowValues>();
	
			
			ResultSetWrapper rs=null;
			
		  
		  rv.add(new RowValues("ID","ID","N")); 
			rv.add(new RowValues("Title","Title","T"));
			rv.add(new RowValues("Sex","Sex/Gender","C"));
			rv.add(new RowValues("CustName","Full "+session.getContactNameLabel(),"T"));
			rv.add(new RowValues("FirstName","First Name","T"));
			rv.add(new RowValues("MiddleName","Middle Name","T"));
			rv.add(new RowValues("LastName","Last Name","T"));
			
			
		
		    rv.add(new RowValues("CompanyName",session.getCompanyNameLabel(),"T"));
			rv.add(new RowValues("Address","Address","T"));
			rv.add(new RowValues("State_Region","State/Region","T"));
			rv.add(new RowValues("Country","Country","T"));
			
			rv.add(new RowValues("MobileNumber","Mobile Number","T"));
			rv.add(new RowValues("PhoneNumber","Phone Number","T"));
			rv.add(new RowValues("Email","Email Address","T"));
			rv.add(new RowValues("Website",session.getWebsiteLabel(),"T"));
			
			rv.add(new RowValues("DateReg","Date Registered","DT"));
			rv.add(new RowValues("Status","Status","B"));
			rv.add(new RowValues("UserID","Registerd By","N"));
			
			
			rv.add(new RowValues("DateOfBirth","Date Of Birth","D"));
			rv.add(new RowValues("TodayIsBirthDay","Today Is Birth Day","B"));
			
			if(session.isAccessAllowed(5)){
			rv.add(new RowValues("CreditLimit","Credit Limit","N"));
		 	rv.add(new RowValues("CurrentBal","Current Balance","NS"));
			 
			rv.add(new RowValues("LastTransDate","Last Transaction Date","D"));
			
			}
			
			
			 rs=db.query("SELECT `FieldName`,`DataType` FROM `customers_cust_fields`"+
				" "+
				"  order by `DataType` asc");
			
			
			while(rs.next()){
				String dtype=rs.getString("DataType");
				// Database type names map case-insensitively to the codes used above; any other
				// DataType is passed through unchanged.
				if(dtype.equalsIgnoreCase("VARCHAR")) dtype="T";   
				if(dtype.equalsIgnoreCase("TEXT")) dtype="T";   
			if(dtype.equalsIgnoreCase("NUMBER")) dtype="N";   
			if(dtype.equalsIgnoreCase("DATE")) dtype="D";   
			if(dtype.equalsIgnoreCase("DATETIME")) dtype="DT";   
			
			
			
			// A custom field uses its column name as both key and label.
			rv.add(new RowValues(rs.getString("FieldName"),rs.getString("FieldName"),dtype));
				
			}
			
			
			rv.add(new RowValues("LocationID",(session.getOfficeLocationLabel())+"ID","N"));
			
			return rv;
			

		
	}
	
  
}
