/*
 * Supplies the bank lodgement listing to the generic DataQueryServlet query view. handleAction
 * checks module access "9" and then replaces the incoming data source ID, path and title with this
 * listing's own values before delegating. getCoreSql builds a filter map and reuses
 * SqlQueries.bankedCashQuery, the same query the batch update uses. getFields describes the result
 * columns that the query must return.
 */
package app.finance;

import app.db.DbConnector;
import app.error.RowValues;
import app.query.DataQueryServlet;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.SqlQueries;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@WebServlet(name = "Fin_BankedCashView_Query", urlPatterns = {"/Fin_BankedCashView_Query",
        "/Fin_BankedCashView_Query.jsp"})
public class BankedCashViewQueryServlet extends DataQueryServlet {
    /**
     * Checks module access and hands the bank lodgement listing to the query view.
     *
     * @param request
     * @param response
     * @param output
     * @return
     */
    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response,
           StringBuilder output, DbConnector dbc, SessionSettings settings, int dataSourceId,String modulePath,String pageTitle,String scriptName,String sourceTable) {
        // These values override the dataSourceId, modulePath and pageTitle arguments, which are
        // otherwise ignored.
        int moduleid=23;
        String viewModulePath = "Fin_BankedCashView_Query";
        String title = AppHelper.translate(settings, "View")+" "+AppHelper.translate(settings, "Bank Lodgment")+"s";
       // Runs before delegation, so the listing is built only after the access check.
       AppHelper.checkModuleAccess(request, settings, dbc, "9", true);
        return super.handleAction(request, response, output, dbc, settings, moduleid, viewModulePath, title, scriptName, sourceTable);
    }

    /**
     * Get Sql Query
     *
     * @param request
     * @param output
     * @return
     */
    @Override
    public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector dbc, SessionSettings settings, String sourceTable) {
        // The request's location filter and the session's allowed locations are passed as separate
        // keys. Either one is left out when blank.
        String locationids =AppHelper.locationFilter(request, settings, dbc);
        Map map = new HashMap();
        if (AppHelper.isNotBlank(locationids)) {
            map.put("LocationID", locationids);
        }
        if(AppHelper.isNotBlank(settings.allowedLocations)){
            map.put("LocationIDs", settings.allowedLocations);
        }
        
        // Without access right 244, users see only lodgements recorded under their own user ID.
        if (!settings.isAccessAllowed(244)) {
            map.put("UserID", settings.getUserId() + "");
        }
        // The orderby key is passed with the value "1" to bankedCashQuery.
        map.put("orderby", "1");
        // The revertion-limit setting is passed the same way the batch update passes it.
        String sqlquery=SqlQueries.bankedCashQuery(settings.getSettingOrZero("BankTransRevertionLimit"),map);
        return "SELECT " +sqlquery ;
    }          
    
      @Override
   public List<RowValues> getFields(DbConnector dbc, SessionSettings settings, String sourceTable){
          // Each entry pairs a result column name with a heading and a type code. Each name must
          // match a column returned by the core query.
          List<RowValues>  fields=new ArrayList<RowValues>();
          fields.add(new RowValues("ID", "ID", "N"));
          fields.add(new RowValues("DateTime", AppHelper.translate(settings, "Date"), "D"));
          fields.add(new RowValues("DateTime_", AppHelper.translate(settings, "Time"), "DT"));
          fields.add(new RowValues("DateDeposited", AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "Deposited"), "D"));
          fields.add(new RowValues("DateCashReceived", AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "Cash-Received"), "D"));
          fields.add(new RowValues("Currency", AppHelper.translate(settings, "Currency"), "N"));
          fields.add(new RowValues("Amount", AppHelper.translate(settings, "Amount"), "NS"));
          fields.add(new RowValues("RefNo", AppHelper.translate(settings, "Ref No"), "T"));
          fields.add(new RowValues("Notes", AppHelper.translate(settings, "Notes"), "T"));
          fields.add(new RowValues("Depositor", AppHelper.translate(settings, "Depositor"), "T"));
          fields.add(new RowValues("BankBranch", AppHelper.translate(settings, "Bank Branch"), "T"));
          fields.add(new RowValues("BankAccID", AppHelper.translate(settings, "Bank Account") + " ID", "N"));
          fields.add(new RowValues("BankName", AppHelper.translate(settings, "Bank Name"), "T"));
          fields.add(new RowValues("AccName", AppHelper.translate(settings, "Account Name"), "T"));
          fields.add(new RowValues("AccNumber", AppHelper.translate(settings, "Account Number"), "T"));
          fields.add(new RowValues("AccType", AppHelper.translate(settings, "Account Type"), "T"));
          // The location and user headings come from labels configured on the session rather than
          // fixed text.
          fields.add(new RowValues("LocationID", AppHelper.translate(settings, settings.getOfficeLocationLabel()) + " ID",  "N"));
          fields.add(new RowValues("UserID", AppHelper.translate(settings, settings.getUserLabel()) + " - ID",  "N"));
          fields.add(new RowValues("RegBy", AppHelper.translate(settings, "Wriiten By"), "N"));   
          // The approval columns are filled either by auto-approval at registration or later by
          // the batch update. Their headings are not translated.
          fields.add(new RowValues("Approved", "Approved", "B")); 
          fields.add(new RowValues("ApprovedBy", "Approved By", "N")); 
          fields.add(new RowValues("DateApproved", "Date Approved", "DT")); 
          fields.add(new RowValues("Comment","Comment" ,"T"));
          
        // A new list is built on every call.
        return fields;
   }
    
    
    
    /**
     * get Servlet Info
     * @return
     */
    @Override
    public String getServletInfo() {
        // Matches the module path that handleAction passes to the parent.
        return "Fin_BankedCashView_Query";
    }
}
