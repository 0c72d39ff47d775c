/*
 * Shows an edit form for one row of the special_discounts table, or writes a submitted form back
 * to that table. The rpMode parameter picks the path. The default path loads the row named by the
 * ID parameter, or no row for a new entry, and emits a form whose hidden rpMode field is 5, so
 * submitting it comes back here on the save path. The save path builds one insert or update from
 * the request parameters and puts the outcome in the session header or footer buffer. Every mode
 * ends in the same writeOutput call.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Mapped to both the bare path and the .jsp path; the list page links to the .jsp form.
 */
@WebServlet(name = "SpecialDiscount_Edit", urlPatterns = {"/SpecialDiscount_Edit","/SpecialDiscount_Edit.jsp"})
public class SpecialDiscountEdit extends BaseServlet {


    /**
     * Renders the special discount form, or saves the submitted special discount.
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings session) {
        String[] hiddenPair;
        AppHelper.setScriptName(request, response, session, db);
        // Runs before any parameter is read or any query is issued, so the form and the save path
        // sit behind the same module check.
        AppHelper.checkModuleAccess(request, session, db, "193", true);

        // The script name prefixes the hidden fields, the read-only ID field's element id and the
        // form end, and goes to the amount helper.
        String name = AppHelper.getScriptName(request);
        StringBuilder strBuff = new StringBuilder();
        int rpMode = AppHelper.getModeParam(request, "rpMode");
        // Modes 1 and 2 fall through to 3's break and produce an empty body. Mode 4 has no break
        // and falls into the save path of mode 5.
        switch (rpMode) {
            case 1:
               
            case 2:
         
            case 3:
           
                break;
            case 4:
           
            case 5: //save the submitted record
            {
               try {
                   if (false) throw new SQLException();
                   // The token is checked before any submitted value is read for the write.
                   AppHelper.checkCsrfToken(request, db, session);
                String location = AppHelper
                        .locationFilter(request, session, db);
                // An empty location filter is stored as LocationID 0, which the list page shows as
                // ALL and which the per-location filters always admit.
                if (location == null || location.isEmpty()) {
                    location = "0";
                }
            
                    int id = AppHelper.getIntParamValue(request, "ID");
                int status=AppHelper.getIntParamValue(request, "Status");
                // New rows (ID 0) are always created enabled. The status toggle is drawn only for
                // existing rows, so a new-entry form posts no Status and the value is forced to 1.
                if(id==0){
                	status=1;
                }
                 
                String discount = AppHelper.getTextParam(
                        request, "Discount");
                // Thrown before any query is built, so nothing is written and the catch blocks
                // below report the message.
                if(AppHelper.isEmptyText(discount)){
                    throw new ConnectionException("Discount value cannot be empty");
                }
                 
                String currency = AppHelper.getTextParam(
                        request, "Currency");
                // A missing currency is stored as -1, which the list page renders as Any and the
                // form's currency flag receives as its preset for new entries.
                if (currency == null || currency.isEmpty()) {
                    currency = "-1";
                }
                int amount=AppHelper.getIntParamValue(request, "MinimumAmount");
                String desc = AppHelper.getTextParam(
                        request, "Desc");
                String startDate = AppHelper.getTextParam(request, "startDate");
                // Each date and time value becomes either the bare SQL keyword NULL or a
                // single-quoted literal, so the query below adds no quotes of its own. For
                // example, a startTime of 10:30 becomes '10:30', and an empty one becomes NULL.
                if (AppHelper.isEmptyText(startDate)) {
                    startDate = "NULL";
                }else{
                   startDate =  "'"+startDate+"'";              
                }
                String stopDate = AppHelper.getTextParam(request, "stopDate");
                if (AppHelper.isEmptyText(stopDate)) {
                    stopDate = "NULL";
                }else{
                    stopDate =  "'"+stopDate+"'";  
                }
                String startTime = AppHelper.getTextParam(request, "startTime");
                if (AppHelper.isEmptyText(startTime)) {
                    startTime = "NULL";
                }else{
                    startTime =  "'"+startTime+"'";
                }
                String stopTime = AppHelper.getTextParam(request, "stopTime");
                if (AppHelper.isEmptyText(stopTime)) {
                    stopTime = "NULL";
                }else{
                    stopTime = "'"+stopTime+"'";
                }
                String query;
                // A positive ID means an edit. For users without access right 35, the WHERE clause
                // also requires LocationID to be their own or 0, so a row of another location
                // matches no row.
                if (id > 0) {
                     query="update `special_discounts`  set`LocationID`="+location+","
                             +"`Status`="+status+","+"`Discount`='"+discount+"',"
                             +"`Currency`='"+currency+"' ,"+"`MinimumAmount`="+amount+","
                             +"`Desc`='"+desc+"',"+"`StartDate`="+startDate+","
                             +"`StopDate`="+stopDate+","+"`StartTime`="+startTime+","
                             +"`StopTime`="+stopTime+""+" where `ID`="+id+""+(!session.isAccessAllowed(35)?" and (`LocationID`="+session.getLocationId()+" OR `LocationID`=0)":"");
                } else {
                    // A new row uses the INSERT ... SET form with the same columns as the update,
                    // and has no location condition.
                    query="insert into `special_discounts`  set`LocationID`="+location+","
                            +"`Status`="+status+","+"`Discount`='"+discount+"',"
                            +"`Currency`='"+currency+"' ,"+"`MinimumAmount`="+amount+","
                            +"`Desc`='"+desc+"',"+"`StartDate`="+startDate+","
                            +"`StopDate`="+stopDate+","+"`StartTime`="+startTime+","
                            +"`StopTime`="+stopTime+"";
                }
                db.executeUpdate(query);
                // The generated key is fetched only after an insert, so the log and header name
                // the new row. An edit keeps the submitted ID.
                if (id == 0) {
                    id = db.fetchLastInsertId();
                }
                // Reached only after executeUpdate returned, so only successful writes are
                // recorded and logged.
                AppHelper.recordSubmission(request, db, session);
                AppHelper.logActivity(request, session, db, AppHelper.translate(session, "Updated")+" Special Discount "+AppHelper.translate(session, "with") +" ID:" + id);
                session.setHeaderBuffer("Specified  Special Discount with ID:" + id
                        + " Updated");
              
            } catch (SQLException e) {
               // SQL failures are logged with the last query the connector ran, with this
               // servlet's info string as the source.
               AppHelper.logSqlError(db.getLastQuery(), e, session, getServletInfo());
            } catch (Exception e) {
                // Any other failure, such as the empty-discount check, puts its message in the
                // footer buffer instead of the success header.
                session.setFooterBuffer(e.getMessage());
            }
            
            // Runs on success and failure alike, so after a save the body shows the result message
            // rather than the form.
            AppHelper.appendResult(strBuff, session, null);
            break;
            }
            case 0:
            default:
            {
                ResultSetWrapper rs=null;
	         // An ID of 0, or no ID, means a new entry: rs stays null and every field below falls
	         // back to its blank default.
	         int tempID = AppHelper.getIntParamValue(request, "ID");
                
                //load the record if an ID was given
                if (tempID > 0) {
                    // Uses the same location restriction as the update, so a row of another
                    // location reads as not found.
                    String query="SELECT * FROM `special_discounts` where  `ID`=" + tempID+""+(!session.isAccessAllowed(35)?" and (`LocationID`="+session.getLocationId()+" OR `LocationID`=0)":"");
                    rs=db.query(query);
                    // When no row matches, the footer message is set and break leaves the switch.
                    // No form is emitted, and writeOutput shows only the message.
                    if (!rs.next()) {
                     session.setFooterBuffer(AppHelper.translateWord(session, "Record")+"  "+AppHelper.translateWord(session, "not found"));
                      rs.refreshRows();
                        break;
                    }
                }
                // The hidden rpMode of 5 sends the submitted form back to the save branch of this
                // servlet.
                hiddenPair = new String[]{"rpMode", "5"};
                AppHelper.appendHiddenFields(strBuff, session, name,hiddenPair);
               // The ID and status are drawn only for existing rows. A new-entry form posts
               // neither, so the save sees ID 0 and forces status 1.
               if(rs!=null){
	                //display status toggler only in edit mode
	               AppHelper.appendReadOnlyField(strBuff, session,"ID",rs!=null?rs.getString("ID"):"",AppHelper.translateWord(session, "Special Discount")+" ID",name+"_ID");
                      AppHelper.appendToggleField(strBuff, session,"Status","1","0",rs!=null?rs.getInt("Status")==1:true,AppHelper.translateWord(session, "Status")+"("+AppHelper.translateWord(session, "enable")+"/"+
                            AppHelper.translateWord(session, "disable")+")",null);
                }
                AppHelper.appendTextField(strBuff, session,"Discount",rs!=null?rs.getString("Discount"):"",AppHelper.translateWord(session, "Discount (direct amount or %)"));
                AppHelper.appendTextField(strBuff, session, "Desc",rs!=null?rs.getString("Desc"):"",AppHelper.translateWord(session, "Description"),100);         
               AppHelper.appendLocationSelector(strBuff, session,rs!=null?rs.getString("LocationID"):"",null,"");         
               // The currency flag is preset from the row, or -1 for a new entry, which matches
               // the default the save path stores.
               AppHelper.appendAmountFieldFlag(strBuff, session, name, rs!=null?rs.getInt("Currency"):-1,false);
               // When editing, the amount symbol comes from the row's currency; a new entry uses
               // the session's default currency symbol.
               AppHelper.appendAmountFieldWithOptions(strBuff, session,"MinimumAmount",rs!=null?rs.getRoundedDouble("MinimumAmount"):0.0d,rs!=null?session.getCurrencyHtmlEntityAt(rs.getInt("Currency")):session.getCurrencyHtmlEntity(),AppHelper.translateWord(session,"Minimum Amount"),false,name);            	
               // A date or time that is missing from the row is passed as "-1", as it is for a new
               // entry.
               AppHelper.appendDateRange(strBuff, session, AppHelper.translateWord(session, "Date Period"), "", rs!=null?AppHelper.valueOrDefault(rs.getString("StartDate"),"-1"):"-1", "", rs!=null?AppHelper.valueOrDefault(rs.getString("StopDate"),"-1"):"-1", false);
               AppHelper.addNamedTimeRange(strBuff, session, AppHelper.translateWord(session, "Time Period"), rs!=null?AppHelper.valueOrDefault(rs.getString("StartTime"),"-1"):"-1", rs!=null?AppHelper.valueOrDefault(rs.getString("StopTime"),"-1"):"-1");
                
                AppHelper.appendFormEnd(strBuff, session, name);
                // refreshRows is called on the wrapper on both exits of this branch, after the
                // fields have been read from it.
                if(rs!=null){
                	rs.refreshRows();
                }
            }

        }
        
        // The single output call for every mode, including the empty modes and the early not-found
        // exit.
        AppHelper.writeOutput(request, response, db, session,  AppHelper.translateWord(session, "Edit")+" "+AppHelper.translateWord(session, "Special Discount"), strBuff,rpMode);
        
    }

    @Override
    public String getServletInfo() {
        return "SpecialDiscount_Edit";
    }

}
