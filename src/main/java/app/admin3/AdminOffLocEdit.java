/*
 * Serves the edit page for one office location. With no save mode it reads the row for the ID
 * parameter and renders a form that posts back with rpMode 5. With rpMode 4 or 5 it checks the
 * CSRF token and the submitted fields, updates that row in off_locations, reloads the session's
 * list of locations, logs the change and queues a status message. Session and module "25" access
 * checks run first. Every path ends by passing the built HTML and the mode to
 * AppHelper.writeOutput.
 */
package app.admin3;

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

/**
 * 25.Allows Updating  Office Locations details
 */

@WebServlet(name = "Admin_OffLocEdit", urlPatterns = {"/Admin_OffLocEdit","/Admin_OffLocEdit.jsp"})
public class AdminOffLocEdit extends BaseServlet {

    @Override 
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
		AppHelper.checkSession(request, response, session, db);
		AppHelper.checkModuleAccess(request,session, db, "25", true); 
		// The ID is read once and used both to load the form row and as the update target.
		String id = (AppHelper.getIdParam(request, "ID") );
		String scriptName = AppHelper.getScriptName(request);
		StringBuilder html = new StringBuilder();
		// The mode picks the branch: 4 or 5 saves, 1 to 3 add nothing to the page, and any other
		// value shows the edit form.
		int rpMode = (AppHelper.getIntParam(request, "rpMode"));
		ResultSetWrapper rs;
		switch (rpMode) {
			case 1: 
				break;
			case 2: 
				break;
			case 3: 
				break;
			case 4: //edit
			case 5: {
				try {
     if (false) throw new SQLException();
					// Any exception thrown from here onward is caught below, which skips the
					// update and the session reload.
					AppHelper.checkCsrfToken(request, db, session);
					String name = AppHelper.getStringParamValue(request, "Name");
					// Address is read with getRawParam, matching the htmleditable textarea in the
					// form, and passes through quoteLiteral before it enters the statement.
					String address = AppHelper.getRawParam(request, "Address");
					String phoneNumber = AppHelper.getStringParamValue(request, "PhoneNumber");
					String officeEmail = AppHelper.getStringParamValue(request, "OfficeEmail");
					String officeWebsite = AppHelper.getStringParamValue(request, "OfficeWebsite");
					// An absent or blank Status counts as disabled. For example, Status=1 gives
					// "1" and no Status gives "0". The value is placed unquoted in the SQL as a
					// number.
					String status=( AppHelper.isNotBlank(AppHelper.getParamText(request, "Status")) ? String.valueOf(AppHelper.getIntParam(request, "Status")) : "0");
					// Name and Address are required. The ConnectionException only carries a
					// translated message; the generic catch puts it in the footer buffer, so no
					// update runs.
					if (AppHelper.isBlankText(name)) throw new ConnectionException(AppHelper.translate(session, "Name") + " " + AppHelper.translate(session, "not provided"));
					if (AppHelper.isBlankText(address)) throw new ConnectionException(AppHelper.translate(session, "Address") + " " + AppHelper.translate(session, "not provided"));
					// Only the row whose ID matches the request parameter is updated.
					db.executeUpdate("update  `off_locations` set  `Name`='" + name + "' ," + "`Status`=" + status +","+ "`Address`='" + quoteLiteral(address) + "', " + "`PhoneNumber`='" + phoneNumber + "'," + "`OfficeEmail`='" + officeEmail + "'," + "`OfficeWebsite`='" + officeWebsite + "'" + " where `ID`='" + id + "'");
					// After the save, ID, Name and Status of every location with ID>0 are reloaded
					// into the session, so cached lists show the new name and status.
					String SQl="SELECT `ID`, `Name`,`Status` FROM `off_locations` where `ID`>0";
					session.loadOfficeLocations(db.query(SQl) );
					AppHelper.recordFormSubmission(request,db, session);
					AppHelper.logActivity(request,session,db, AppHelper.translate(session,"Updated") +" "+ AppHelper.translate(session,session.getOfficeLocationLabel()) + " "+ AppHelper.translate(session,"with") +" ID:" + id);
					// The success message reads, for ID 7, "<label> with ID: 7 updated", with the
					// label and words translated for the session.
					session.setHeaderBuffer(AppHelper.translate(session, session.getOfficeLocationLabel())+" "+AppHelper.translate(session, "with") +" ID: " + id + " " + AppHelper.translate(session, "updated"));
				} catch (SQLException ex) {
					// SQL failures are logged with the last query sent and this servlet's name.
					AppHelper.logSqlErrorNamed( db.getLastQuery(),ex, session, getServletInfo());
				} catch (Exception e) {
					session.setFooterBuffer( e.getMessage());
				}
				// The reply is appended whether the save succeeded or failed.
				AppHelper.appendReply(html, session, null);
			}
				break;

			default: {
				//edit form
				rs=db.query("SELECT * FROM `off_locations` where `ID`='" + id + "'");
					rs.next();
					// The hidden rpMode of 5 makes the submitted form land in the save branch.
					AppHelper.writeFormHeader(html,session,scriptName,new String[] {"rpMode", "5"} );
					AppHelper.appendReadOnlyTextInputWithId(html,session,"ID", rs.getString("ID"), "ID", scriptName+"_"+"ID");
					// The toggle is on only when the stored Status is 1, and it submits "1" or
					// "0".
					AppHelper.appendToggleField(html,session,"Status","1","0",(rs.getInt("Status")==1),AppHelper.translate(session,"Status") + "(" +AppHelper.translate(session,"enable") + "/" + AppHelper.translate(session,"disable") + ")" ,null,new String[] {});
					AppHelper.appendRequiredTextInput(html,session,"Name",AppHelper.escapeHtml(rs.getString("Name")),AppHelper.translate(session,"Name"));
					// The address textarea allows 500 characters and shows two rows.
					AppHelper.appendTextArea(html,session,"Address",AppHelper.escapeHtml(rs.getString("Address")),AppHelper.translate(session,"Address"),"htmleditable_light",true,new String[] {"maxlength","500","rows","2"});
					AppHelper.appendTextField(html,session,"PhoneNumber",AppHelper.escapeHtml(rs.getString("PhoneNumber")),AppHelper.translate(session,"Phone Numbers"));
					AppHelper.appendEmailField(html,session,"OfficeEmail",AppHelper.escapeHtml(rs.getString("OfficeEmail")),AppHelper.translate(session,"Contact Email"));
					AppHelper.appendTextField(html,session,"OfficeWebsite",AppHelper.escapeHtml(rs.getString("OfficeWebsite")),AppHelper.translate(session,"Website"));
					AppHelper.defaultDataEntryFormFooter(html,session,scriptName);
					
					rs.refreshRows();
			}
				break;
		}
		// The page title is "Edit" followed by the session's office location label.
		AppHelper.writeOutput(request,response, db,session, AppHelper.translate(session,"Edit") + " "+ AppHelper.translate(session,session.getOfficeLocationLabel()), html, rpMode);
	}

    @Override 
    public String getServletInfo() {
        return "Admin_OffLocEdit";
    }

    // Backslashes are doubled before single quotes, so O'Neil\ becomes O''Neil\\. Null input
    // returns null.
    private static String quoteLiteral(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
