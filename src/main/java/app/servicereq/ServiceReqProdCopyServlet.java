/*
 * Serves a page that copies one service's product requirement, a base quantity plus parallel lists
 * of product IDs and quantities, onto one or more other services. With no recognised mode it
 * renders a form showing the source service and its current products, and that form posts back
 * with rpMode 4. Modes 4 and 5 read the source row and upsert it onto each chosen destination.
 * They then clear the pending form, log the activity and set a header message. Both paths build
 * HTML into one buffer that is written out at the end.
 */
package app.servicereq;

import app.error.ConnectionException;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Both the plain path and the .jsp path map to this servlet, and the form below posts to the .jsp
 * path.
 */
@WebServlet(name = "ServiceReqProd_Copy", urlPatterns = {"/ServiceReqProd_Copy", "/ServiceReqProd_Copy.jsp"})
public class ServiceReqProdCopyServlet extends BaseServlet {
 
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
    	
        StringBuilder html = new StringBuilder();
   
        // The session is checked before module access, so the access check runs against an
        // established session.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "263", true);

        final String scriptName = AppHelper.getScriptName(request);
        // Modes 1 to 3 render nothing, 4 and 5 run the copy, and any other value shows the form.
        int rowCount = 0, rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();
                    AppHelper.initSettings(request, db, settings);

                    // A blank source or destination throws ConnectionException, which the generic
                    // catch below turns into a footer message, so nothing is written.
                    String  ServiceID = AppHelper.getRequestParameter(request, "ServiceID");
                    if(AppHelper.isBlank(ServiceID))
                        throw new ConnectionException(AppHelper.translate(settings, settings.getServiceLabel() + " not Selected"));
                    
                    String  ServiceIDs = AppHelper.getRequestParameter(request, "ServiceIDs");
                    if(AppHelper.isBlank(ServiceIDs))
                        throw new ConnectionException(AppHelper.translate(settings, "Destination " + settings.getServiceLabel() + "(s) not Selected"));
                    
                   // If the source has no row, these defaults are copied, so each destination gets
                   // BaseQty 1 and empty product lists.
                   String  PIDs = "", PQtys = ""; 
                   String BaseQty = "1";
                    // Only the first matching row is read.
                    ResultSetWrapper w = db.query("select * from `servicerequirementsprod` where `ServiceID`= '" + sqlEscape(ServiceID) + "' ");                
                    if(w.next()){
                    	BaseQty = w.getString("BaseQty"); PIDs = w.getString("PIDs"); PQtys = w.getString("PQtys");
                    }
                    w.refreshRows();   
                    
                    // copy the source requirement onto every selected destination service
                    for(String DestServiceID : AppHelper.splitBy(",", ServiceIDs)){
                    	// When a destination row already exists, only BaseQty, PIDs and PQtys are
                    	// overwritten; UserID and DateTime keep their earlier values. For example,
                    	// ServiceIDs "7,9" runs two such statements.
                    	db.executeUpdate("INSERT INTO `servicerequirementsprod` set `ServiceID`= '" + sqlEscape(DestServiceID) + "' "
                                + ",`BaseQty`='" + sqlEscape(BaseQty) + "' " + ",PIDs='" + sqlEscape(PIDs) + "' " + ",PQtys='" + sqlEscape(PQtys) + "' "
                                + ",`UserID`='" + settings.getUserId() + "' "
                                + ",`DateTime`=UTC_TIMESTAMP() " + " ON DUPLICATE KEY UPDATE " + "`BaseQty`='" + sqlEscape(BaseQty) + "' " 
                                + ",PIDs='" + sqlEscape(PIDs) + "' " + ",PQtys='" + sqlEscape(PQtys) + "' " );
                    }
                    
                    // These run only after every destination upsert has succeeded; any exception
                    // skips them.
                    AppHelper.clearPendingForm(request, db, settings);
                    AppHelper.logActivity(request, settings, db, AppHelper.translateForLog(settings, "Copied over") + " "
                            + AppHelper.translateForLog(settings, settings.getServiceLabel() + " " + settings.getProductLabel()) + " " 
                            + AppHelper.translateForLog(settings, "Requirement") + " " + AppHelper.translateForLog(settings, "for") 
                            + " " + AppHelper.translateForLog(settings, settings.getServiceLabel()) + " ID:" + ServiceID + " to :" + ServiceIDs);
                    
                    settings.setHeaderBuffer(AppHelper.translate(settings, settings.getServiceLabel() + " " 
                            + settings.getProductLabel() + " Requirement for " +  settings.getServiceLabel() + "") + " ID:" + ServiceID + " " + AppHelper.translate(settings, "Copied over") 
                            + " to :" + ServiceIDs);
                    
                } catch (SQLException e) {
                    // The query text comes from db.getLastQuery(), so the logged statement is the
                    // one that failed.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
                } catch (Exception e) {   
                    settings.setFooterBuffer(e.getMessage());
                }
                // This reply is appended whether the copy succeeded or hit an error.
                AppHelper.appendReply(html, settings, null);
                break;
            default:
                // The hidden fields make the submitted form come back as rpMode 4.
                AppHelper.appendFormFields(html, settings, scriptName, new String[]{
                    "rpMode", "4", "action", "ServiceReqProd_Copy.jsp"});
                
                String ServiceID = AppHelper.getRawParam(request, "ServiceID");

                ResultSetWrapper rs2 = db.query("select `Name` from `services` where `ID`='" + sqlEscape(ServiceID) + "'"); 
                rs2.next();
                String ServiceName = rs2.getString("Name");
				
                // The source is shown read-only as "ID : Name" from the services table.
                AppHelper.appendReadOnlyField(html, settings, "ServiceID", ServiceID + " : " + ServiceName, "Source " + settings.getServiceLabel());              
                // The base quantity is prefilled from the request parameter, not from the stored
                // requirement row.
                AppHelper.appendNumberField(html, settings, "BaseQty", AppHelper.getRawParam(request, "BaseQty") + "", AppHelper.translate(settings, "Base  Quantity"), scriptName + "BaseQty", true);                                                         

                // The picker fills ServiceIDs, which mode 4 splits on commas.
                AppHelper.appendServicePicker(html, settings, "servicepicker", "ServiceIDs", "", AppHelper.translate(settings, "Copy to " + settings.getServiceLabel()), true,
                        new String[0]);
                
                AppHelper.appendString(html, "     \n<hr class=\"clear\" width=\"100%\" />"
                        + "<div  class=\"scrolldiv table-responsive \">"
                        + "       <table  class=\"table table-condensed table-striped\"    >"
                        + "       	<tbody>"
                        + "<tr>"              
                        + "<th>" + AppHelper.translate(settings, "S/N") + "</th>"
                        + "<th>" + AppHelper.translate(settings, settings.getProductLabel()) + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Qty") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Unit Measure") + "</th>"
                        + "</tr>");
                
                // This previews the source requirement as it is stored.
                ResultSetWrapper w = db.query("select * from `servicerequirementsprod` where `ServiceID`= '" + sqlEscape(ServiceID) + "' ");                
                if(w.next()){
                	String PIDs = "", PQtys =""; 
                	PIDs = w.getString("PIDs"); PQtys = w.getString("PQtys");
                                 
                	// PIDs and PQtys are parallel lists: the i-th product ID pairs with the i-th
                	// quantity.
                	String PIDsArr[] = AppHelper.splitBy(",", PIDs);
                	String PQtysArr[] = AppHelper.splitBy(",", PQtys);
                	int i = 0, pr_len = AppHelper.countItems(PIDsArr) ;
                    
                	// product id -> required quantity
                	Map<String,String> hm = new HashMap<String,String>();
                	// For example, PIDs "3,8" and PQtys "2,5" give the map {3→2, 8→5}.
                	for (i = 0; i < pr_len; i++){
                		hm.put(PIDsArr[i], PQtysArr[i]); 
                	}
                	
                	// Rows come back in database order, and IDs with no product row produce no
                	// table row.
                	rs2 = db.query("select * from `products` where `ID` in (" + sqlQuotedList(PIDsArr, pr_len) + ")"); 
                    while (rs2.next()) {
                    	++rowCount;
                        // Each shown product ID is registered with a "_" prefix in the page
                        // script's PIDS object, and rows are numbered from 1.
                        AppHelper.appendString(html, "<script> pU.ps." + scriptName + ".PIDS['_" + rs2.getString("ID") + "']=1;</script>"
                        		+ "<tr class=\"item\" id=\"" + scriptName + "item_" + rowCount + "\">"
                                + "<td>" + rowCount + "</td>"
                                + "<td class=\"link \"  > <span>" + AppHelper.escapeHtml(rs2.getString("Name")) + "</span></td>"
                                + "<td class=\" \" ><input class=\"inlineeditor2 numeric\" value=\"" + hm.get( rs2.getString("ID")) + "\"  readonly /></td>"
                                + "<td>" + (AppHelper.hasText(rs2.getString("Measure"))?" " + AppHelper.escapeHtml(rs2.getString("Measure")): "") + "</td>"
                                + "</tr>\t\n");
                    }
                    rs2.refreshRows();  
                }
               
                w.refreshRows(); 
                AppHelper.appendString(html, "</tbody></table></div>");

                // The footer is appended before the closing div that ends the form markup.
                AppHelper.appendPageFooter(html, settings, scriptName);
                AppHelper.appendString(html, "</div>");
                break;
        }
        // Every mode ends here with the same page title and passes rpMode on to the output writer.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Manage") + " " + settings.getServiceLabel() 
                + " " + settings.getProductLabel() + " " 
                + AppHelper.translate(settings, "Requirements"), html, rpMode);
    }

    // escapes a value for use inside a quoted SQL string literal
    private static String sqlEscape(String value) {
        // Null is returned unchanged, and string concatenation in the callers renders it as the
        // text null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that only the original ones are doubled; then each
        // quote is doubled. For example, O'Brien becomes O''Brien.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // builds a comma-separated list of quoted SQL string literals from the first count values
    private static String sqlQuotedList(String[] values, int count) {
        StringBuilder sb = new StringBuilder();
        // Only the first count entries are used; a count of 0 yields an empty string.
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            // A null entry becomes '' and others are trimmed, so ["3", " 8"] with count 2 gives
            // '3','8'.
            sb.append('\'').append(sqlEscape(values[i] == null ? "" : values[i].trim())).append('\'');
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        // This name is also passed to the SQL error logger in the copy path.
        return "ServiceReqProd_Copy";
    }

}
