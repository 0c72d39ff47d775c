/*
 * Edits one row of shipping_locations_cost, picked by the SN request parameter, and branches on
 * rpMode. The default branch reads the row and renders a pre-filled form that posts back to this
 * page with rpMode 5. Modes 4 and 5 check the CSRF token, validate the submitted fields and
 * overwrite the row, putting a success message in the header buffer or an error message in the
 * footer buffer. Modes 1 to 3 add nothing to the body, and every branch ends in writeOutput.
 */
package app.admin3;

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

@WebServlet(name = "SF_SLocationEdit", urlPatterns = {"/SF_SLocationEdit", "/SF_SLocationEdit.jsp"})
public class ShippingLocationEdit extends BaseServlet{

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "253", true);
        
        // Read once and used both to load the row for the form and as the where key of the update.
        int SN =  AppHelper.getAbsIntParam(request, "SN");
        
        final String currentPage = AppHelper.getScriptName(request);
        final StringBuilder out = new StringBuilder();
        final int rpMode = AppHelper.getIntParam(request, "rpMode");
        
        switch(rpMode){
            default:
                
               final String Query = "SELECT * FROM `shipping_locations_cost` where `SN`=" + SN;
                ResultSetWrapper rs = db.query(Query);
                // Moves onto the matching row; every field getter below reads from it.
                rs.next();
		

                // The rpMode/5 pair sends the submitted form back here into the update branch.
                AppHelper.appendFormOpen(out, session, currentPage, new String[] { "rpMode", "5" });

                // This read-only field carries the id back on submit, where the SN read at the top
                // supplies the update's where clause.
                AppHelper.appendReadOnlyTextInput(out, session,"SN", "" + SN, "ID");
                // Shown checked only when the stored Status is exactly 1.
                AppHelper.appendToggleCheckbox(out, session, "Status", "1", "0", (rs.getInt("Status")==1),
                AppHelper.translate(session, "Status")+"(" + AppHelper.translate(session, "enable") + "/" +  AppHelper.translate(session, "disable") + ")", null, new String[0]);
            
                AppHelper.addLocationSelectWithHandler(out, session, rs.getString("LocationID"), null);
                
                AppHelper.appendIntField(out, session,"Cost", rs.getString("Cost"), AppHelper.translate(session, "Cost"));
                AppHelper.appendRequiredTextInputMaxLength(out, session,"Name", rs.getString("Name"), AppHelper.translate(session, "Shipping Location"), 200);
                
		AppHelper.appendFormFooter(out, session, currentPage );

		rs.refreshRows();
                    
                break;
                
            case 4:
            case 5:
                try {
		    if(false)throw new SQLException();
                    // Checked before any input is read or the row is touched.
                    AppHelper.verifyCsrfToken(request, db, session);
			   
                   final int LocationID = AppHelper.getIntValue(request, "LocationID");
                   final String Name = AppHelper.getAttrString(request, "Name");
                   final int Cost = AppHelper.getIntValue(request, "Cost");
                   // With no Status parameter the row is stored as disabled (0); otherwise the
                   // submitted integer is used.
                   final int Status = AppHelper.isNotNullString(AppHelper.getRawParam(request, "Status")) ? AppHelper.getIntValue(request, "Status") : 0;
                    // A LocationID of 0 counts as missing, so the update is skipped and the
                    // generic catch shows "<location label> not provided" in the footer.
                    if(LocationID == 0 ) throw new ConnectionException(session.getOfficeLocationLabel() + " "+ AppHelper.translate(session, "not provided")); 
                    if(AppHelper.isBlank(Name) ) throw new ConnectionException(AppHelper.translate(session, "Store Name") + " "+ AppHelper.translate(session, "not provided")); 
                    
                    // Overwrites all four editable columns of the row whose SN matches; Status
                    // goes in unquoted, the others quoted.
                    db.executeUpdate("update `shipping_locations_cost` set `Status`="+Status+"" 
                    + ",`Cost`='"+Cost+"'"        
                    + ",`Name`='"+Name+"'"
                    + ",`LocationID`='"+LocationID+"'"       
                    + " where `SN`='"+SN+"'");
                                    
                    // Reached only when the update did not throw.
                    AppHelper.recordSubmission(request, db, session);

                    AppHelper.logActivity(request, session, db, AppHelper.translateWord(session, "Updated") + " " + AppHelper.translateWord(session, "Shipping Location  Cost") + " " + AppHelper.translateWord(session, "with") + " ID:" + SN); 
                    session.setHeaderBuffer(AppHelper.translate(session, "Shipping Location  Costt") + " " + AppHelper.translate(session, "with") + " ID: " +SN+" " +AppHelper.translate(session, "updated"));
		} catch (SQLException e) {
                    // Logs the failing statement taken from the connector's last query, together
                    // with this servlet's info string.
                    AppHelper.logSqlError(db.getLastQuery(), e, session, getServletInfo());
                }catch(Exception ex){
                    // Validation errors and other failures end up here, so their message is shown
                    // in the footer.
                    session.setFooterBuffer(ex.getMessage());
                }

                // Runs whether the update succeeded or failed.
                AppHelper.appendReply(out, session, null);
                
             break;
                
            // These modes leave the body empty.
            case 1:
            case 2:
            case 3:
                // do nothing
                
                break;
        }
        
        // Every branch ends here with the same title, passing rpMode along.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Edit Shipping Location Cost"), out, rpMode);
        
        }

    // Matches the servlet name in the annotation and is also used as the source tag in SQL error
    // logs.
    @Override
    public String getServletInfo() {
        return "SF_SLocationEdit";
        
    }
    
        
}
