/*
 * Supplies a generic query servlet with what it needs to list scheduled payroll items: a module
 * identity and title, the core SQL, and the list of result fields. handleAction runs an access
 * check and then hands control to the parent class with this module's own constants. getCoreSql
 * and getFields override hooks declared by that parent. getCoreSql builds the query text with the
 * same shared builder the page servlet uses, and the field names in getFields match the column
 * aliases that servlet reads from the result.
 */
package payroll;

import app.db.DbConnector;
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

@WebServlet(name = "Fin_PayRollViewScheduleItems_Query", urlPatterns = {"/Fin_PayRollViewScheduleItems_Query", "/Fin_PayRollViewScheduleItems_Query.jsp"})
public class PayRollViewScheduleItemsQueryServlet extends DataQueryServlet {
   /**
     * Handles all actions for this module.
     */
    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnector db, SessionSettings settings, int dataSourceId, 
                                String modulePath, String pageTitle,String scriptName,String sourceTable) {
       // These constants replace the dataSourceId, modulePath and pageTitle arguments, which this
       // override never passes on; only scriptName and sourceTable go to the parent unchanged.
       final int MID = 27;
       final String THISPAGE = "Fin_PayRollViewScheduleItems_Query";
       final String TITLE = "View Payroll Scheduled Items";
         //Check for user access to page
         AppHelper.checkModuleAccess(request,settings,db,"506",true);
        // The parent is called only after AppHelper.checkModuleAccess has returned, and it
        // receives the constants above, not the caller's values.
        return super.handleAction(request,response,output,db,settings,MID,THISPAGE,TITLE,scriptName,sourceTable);
    }
    @Override
    public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector db, SessionSettings settings, String sourceTable) {
        String locationid= AppHelper.locationFilter(request,settings,db);
        Map<String,String> fields = new HashMap<>();
        // Only location limits go into the filter map, and each one only when it is non-empty. No
        // column hint or limit clause is added, so the result is just SELECT followed by the
        // builder's output.
        if(AppHelper.isNotEmpty(locationid)){ fields.put("LocationID",locationid);}
        if(AppHelper.isNotEmpty(settings.allowedLocations))
            {fields.put("LocationIDs",settings.allowedLocations);}
        
        return "SELECT "+DefaultReport.buildScheduledPayrollItemQuery(fields);
    }
    @Override
    public List<RowValues> getFields(DbConnector db, SessionSettings settings,String sourceTable ) {
        // Each entry pairs a result column name with a display label and a type code. Both date
        // entries read the builder's columns, and DateTime_ holds the time part.
        List<RowValues> fields = new ArrayList<>();
                fields.add(new RowValues("ID","ID","N"));
                fields.add(new RowValues("Status","Proccessed","B"));
                fields.add(new RowValues("Date","Value Date","D"));
                fields.add(new RowValues("DateTime","Date Written","D"));
                fields.add(new RowValues("DateTime_","Time Written","DT"));
                fields.add(new RowValues("Qty","Qty","N"));
                fields.add(new RowValues("Amount","Amount","N"));
                fields.add(new RowValues("ItemID","ItemID","N"));
                fields.add(new RowValues("Name","Name","T"));
                fields.add(new RowValues("Percent","Percent","N"));                    
                fields.add(new RowValues("Remark","Remark","T"));
                fields.add(new RowValues("StaffID","StaffID","N"));
                fields.add(new RowValues("FullName","FullName","T"));
                fields.add(new RowValues("PFA","PFA","T"));
                fields.add(new RowValues("PSA","PSA","T"));                                 
                fields.add(new RowValues("UserID","UserID","N"));
      
        return fields;
    }
    /**
     * Returns a short description of the servlet.
     */
    @Override
    public String getServletInfo() {
        // Returns the same name used in the WebServlet annotation.
        return "Fin_PayRollViewScheduleItems_Query";
    }

}
