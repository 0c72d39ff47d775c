/*
 * Shows an admin view of the API token usage log, gated by a check on the user's id. With rpMode 1
 * or 2 it reads optional filter parameters, keeps the non-empty ones in a map, and has
 * QueryBuilder build the filtered query, to which a paging hint and limit clause are added. Each
 * result row is then written either as an HTML table row or as an XML Result element into one
 * shared StringBuilder. Any other rpMode writes a search form whose field names are the same
 * parameters read in the report branch. In every branch the buffer ends in writeOutput together
 * with a translated title and the mode.
 */
package accessapi;

import app.session.SessionSettings;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryBuilder;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps both the plain path and the .jsp-suffixed path to this servlet, so either URL reaches the
 * same renderPage.
 */
@WebServlet(name = "AccessAPIUsageLogView", urlPatterns = {"/AccessAPIUsageLogView","/AccessAPIUsageLogView.jsp"})
public class AccessApiUsageLogServlet extends BaseServlet{
    
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings user) {
        // Runs the session check first, because the privilege test below reads the user's id from
        // the session settings.
        AppHelper.checkSession(request,response,user,db);
        //Verify Privileges
        if(user.getUserId()!=1){
            AppHelper.denyAccess();
        }
        String pageUrl = AppHelper.getScriptName(request);
        StringBuilder ob = new StringBuilder();
        // Selects the output: 1 and 2 fall through to the shared report code, and any other value
        // goes to the default branch.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        String sql;
        switch(rpMode){
            case 1:/* HTML table */
            case 2:/* XML data */
                String startDate      = AppHelper.startDate(request,user);
                String stopDate       = AppHelper.stopDate(request,user);
                // Each filter is read only when the raw parameter has a value; otherwise it stays
                // an empty string, and the hasText tests below then leave it out of the map.
                String apiaccess_id = "";
                if(AppHelper.hasValue(AppHelper.getParam(request, "apiaccess_id"))){
                    apiaccess_id = AppHelper.getStringParam(request, "apiaccess_id");
                }
                String uid = "";
                if(AppHelper.hasValue(AppHelper.getParam(request, "uid"))){
                    uid = AppHelper.getStringParam(request, "uid");
                }
                String payload = "";
                if(AppHelper.hasValue(AppHelper.getParam(request, "payload"))){
                    payload = AppHelper.getStringParam(request, "payload");
                }
                String service = "";
                if(AppHelper.hasValue(AppHelper.getParam(request, "service"))){
                    service = AppHelper.getStringParam(request, "service");
                }
                String agent = "";
                if(AppHelper.hasValue(AppHelper.getParam(request, "agent"))){
                    agent = AppHelper.getStringParam(request, "agent");
                }
                String IP = "";
                if(AppHelper.hasValue(AppHelper.getParam(request, "IP"))){
                    IP = AppHelper.getStringParam(request, "IP");
                }
                String response1 = "";
                if(AppHelper.hasValue(AppHelper.getParam(request, "response"))){
                    response1 = AppHelper.getStringParam(request, "response");
                }
                
                // Only filters with text become keys, so a request with just uid=7 and no dates
                // yields a map of uid and orderby alone.
                Map<String,String> params = new HashMap<>();
                if(AppHelper.hasText(startDate))       params.put("startDate", startDate);
                if(AppHelper.hasText(stopDate))        params.put("stopDate",stopDate);
                if(AppHelper.hasText(apiaccess_id))  params.put("apiaccess_id",apiaccess_id);
                if(AppHelper.hasText(uid))           params.put("uid", uid);
                if(AppHelper.hasText(payload))         params.put("payload", payload);
                if(AppHelper.hasText(service))         params.put("service", service);
                if(AppHelper.hasText(agent))           params.put("agent", agent);
                if(AppHelper.hasText(IP))              params.put("IP",IP);
                if(AppHelper.hasText(response1))       params.put("response",response1);
                // Sort order is always fixed to "1", whatever filters are given.
                params.put("orderby", "1");

                QueryInfo pageObj = AppHelper.createPager(request, user);
                // The select hint comes from the pager and the limit clause is added after the
                // built query, so paging applies to the already filtered rows; the same sql string
                // is later passed to the page navigation helpers.
                sql = "SELECT " + pageObj.selectHint() + QueryBuilder.buildApiHitsQuery(params);            
                sql = sql + " " + pageObj.limitClause;

                ResultSetWrapper rs =  db.query(sql);
                // Counts the rows read on this page; it is the serial number of each XML Result
                // and the figure shown as the total. For a page of 25 rows it ends at 25.
                int SN =0;
                if(rpMode==1){                    
                    AppHelper.appendHtml(ob,
                    "<div  class=\"scrolldiv table-responsive\">" +
                    "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th  class=\"aggdate\" st=\"4\">" + AppHelper.translate(user, "Date/Time") + "</th>"
                            + "<th  st=\"0\">" + AppHelper.translate(user, "API token ID") + "</th>"
                            + "<th  st=\"5\">" + AppHelper.translate(user, user.getUserLabel()) + "</th>"
                            + "<th  st=\"0\">" + AppHelper.translate(user, "Service") + "</th>"
                            + "<th  st=\"0\">" + AppHelper.translate(user, "Mode") + "</th>"
                            + "<th  st=\"0\">" + AppHelper.translate(user, "Agent") + "</th>"
                            + "<th  st=\"0\">" + AppHelper.translate(user, "IP") + "</th>"
                            + "<th  st=\"0\">" + AppHelper.translate(user, "Payload") + "</th>"
                            + "<th  st=\"0\">" + AppHelper.translate(user, "Response") + "</th>"
                            + "</tr></thead>"
                            + "<tbody>");
                }
                if(rpMode==2){
                    // Opens the data element and its page navigation here; it is closed only after
                    // the Totals element at the end of the report.
                    AppHelper.appendHtml(ob, 
                        "<data>"+AppHelper.buildPageNavXml(user, db, pageObj, sql));
                }
                // The HTML and XML outputs share this single pass over the result set.
                while(rs.next()){
                    SN ++;
                    if(rpMode==1){
                        // The hit time is formatted with the user's time zone offset and date
                        // format, and the uid cell links to the user details page with the uid and
                        // its first name; the other text columns go through escapeHtml.
                        AppHelper.appendHtml(ob,
                        "<tr><td>" + AppHelper.formatDateTime(user.timeZoneOffset,user.getDateFormat(),rs.getString("hittime")) + "</td>"
                            + "<td>" + rs.getString("apiaccess_id") + "</td>"
                          + "<td>" 
                          + "<a href='Admin_UserDetails.jsp?_durl=1&ID=" + rs.getString("uid") + "' title='Details of " + user.getUserLabel() + " with ID=" + rs.getString("uid") + "'>" + rs.getString("uid") + ":" + user.getUserFirstName(rs.getInt("uid")) + "</a>"
                          + "</td>"
                          + "<td>" + AppHelper.escapeHtml(rs.getString("service")) + "</td>"
                          + "<td>" + AppHelper.escapeHtml(rs.getString("rpmode")) + "</td>"
                          + "<td>" + AppHelper.escapeHtml(rs.getString("agent")) + "</td>    "
                          + "<td>" + AppHelper.escapeHtml(rs.getString("IP")) + "</td>"
                          + "<td>" + AppHelper.escapeHtml(rs.getString("payload")) + "</td>    "
                          + "<td>" + AppHelper.escapeHtml(rs.getString("response")) + "</td>    "
                          + "</tr>");
                    }
                    if(rpMode==2){
                        // Every attribute value, including the unformatted hit time, goes through
                        // escapeXml so quotes and angle brackets in log text cannot break the
                        // element.
                        AppHelper.appendHtml(ob,
                        "<Result SN=\"" + SN + "\" " 
                            + "datetime=\"" + AppHelper.escapeXml(rs.getString("hittime")) + "\" " 
                            + "uid=\"" + AppHelper.escapeXml(rs.getString("uid")) + "\" " 
                            + "service=\"" + AppHelper.escapeXml(rs.getString("service")) + "\" " 
                            + "rpmode=\"" + AppHelper.escapeXml(rs.getString("rpmode")) + "\" " 
                            + "agent=\"" + AppHelper.escapeXml(rs.getString("agent")) + "\" " 
                            + "IP=\"" + AppHelper.escapeXml(rs.getString("IP")) + "\" " 
                            + "payload=\"" + AppHelper.escapeXml(rs.getString("payload")) + "\" " 
                            + "response=\"" + AppHelper.escapeXml(rs.getString("response")) + "\" " 
                          + "/>\t");  
                    }
                }
                // Closes the table and then adds the page selector and the totals line built from
                // SN.
                if(rpMode==1){   
                    AppHelper.appendHtml(ob, "</tbody></table></div>");
                    AppHelper.appendHtml(ob, AppHelper.pageSelectDefault(user, db, pageObj, sql));
                    AppHelper.appendHtml(ob, AppHelper.pagerTotalsHtml(user,pageObj,
                                                                AppHelper.translate(user,"Total Records"),
                                                                AppHelper.formatCount(SN)
                                    ));
                }
                // Writes the row count as an attribute and closes the data element opened before
                // the loop.
                if(rpMode==2){   
                    AppHelper.appendHtml(ob,
                    "<Totals Totalpayloads=\"" + AppHelper.formatCount(SN) + "\"/>"+
                    "</data>");   
                }
                // Called after the loop, once every row of the page has been read.
                rs.refreshRows();
            break;
            default:
                /* Default Filter Panel*/
                AppHelper.writeSearchForm(ob,user,pageUrl);
                AppHelper.appendDateFilter(ob, user);
                AppHelper.appendTextFilter(ob, user, "apiaccess_id", "API Token ID"); 
                // The user picker fills the uid parameter and is labelled with the translated user
                // label plus "-ID".
                AppHelper.appendUserPicker(ob, user, "userpicker", "uid", AppHelper.translate(user, user.getUserLabel())+"-ID");
                AppHelper.appendTextFilter(ob, user, "service", "Service"); 
                AppHelper.appendTextFilter(ob, user, "agent", AppHelper.translate(user, "Agent")); 
                AppHelper.appendTextFilter(ob, user, "IP", "IP"); 
                AppHelper.appendTextFilter(ob, user, "payload", AppHelper.translate(user, "Payload")); 
                AppHelper.appendTextFilter(ob, user, "response", AppHelper.translate(user, "Response")); 
                AppHelper.appendFilterFooter(ob, user, pageUrl);
            break;
        }
        // Every branch ends here, which hands the shared buffer and rpMode to writeOutput with a
        // title made of two translated strings.
        AppHelper.writeOutput(request, response, db, user,AppHelper.translate(user, "View")+" "+AppHelper.translate(user, "API Token Usage Log"), ob,rpMode);
    }
            
    // Returns the same name as the one given in the WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "AccessAPIUsageLogView";
    }
}
