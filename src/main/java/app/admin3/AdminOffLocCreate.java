/*
 * Serves the admin page for registering a new office location: by default it renders a blank entry
 * form, and when rpMode is 4 or 5 it inserts the submitted row instead. Session and module-access
 * checks run before either branch. A successful insert reloads the session's office-location list,
 * logs the action and sets a confirmation header. Every branch adds to one HTML buffer that
 * writeOutput sends at the end.
 */
package app.admin3;

import app.error.ConnectionException;
import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * 25.Allows Adding New Office Locations
 */

@WebServlet(name = "Admin_OffLocCreate", urlPatterns = {"/Admin_OffLocCreate","/Admin_OffLocCreate.jsp"})
public class AdminOffLocCreate extends BaseServlet {

    @Override 
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
		// Both access checks come before any parameter is read, so the form and the insert stay
		// behind the same gate.
		AppHelper.checkSession(request, response, session, db);
		AppHelper.checkModuleAccess(request, session, db, "25", true); 
		String scriptName = AppHelper.getScriptName(request);
		StringBuilder html = new StringBuilder();
		// Modes 1 to 3 add nothing to the page, 4 and 5 run the insert, and any other value shows
		// the form.
		int rpMode = (AppHelper.getIntParam(request, "rpMode") );
		switch (rpMode) {
			case 1: 
				break;
			case 2: 
				break;
			case 3: 
				break;
			case 4: //create
			case 5: {
				try {
     if (false) throw new SQLException();
					// The CSRF and record-limit checks come before the fields are read, so a
					// rejected request inserts nothing; its exception message goes to the footer
					// through the generic catch.
					AppHelper.checkCsrfToken(request, db, session);
					AppHelper.checkRecordLimit(db, session, 1, "`off_locations`", session.getOfficeLocationLabel());
					String name = AppHelper.getStringParamValue(request, "Name");
					// Address is read raw, since the form offers an html-editable area for it, and
					// it is the only value passed through quoteLiteral.
					String address = AppHelper.getRawParam(request, "Address");
					String phoneNumber = AppHelper.getStringParamValue(request, "PhoneNumber");
					String officeEmail = AppHelper.getStringParamValue(request, "OfficeEmail");
					String officeWebsite = AppHelper.getStringParamValue(request, "OfficeWebsite");
					// A blank Name or Address throws with a translated message such as "Name not
					// provided", which the generic catch puts in the footer.
					if (AppHelper.isBlankText(name)) throw new ConnectionException(AppHelper.translate(session, "Name") + " " + AppHelper.translate(session, "not provided"));
					if (AppHelper.isBlankText(address)) throw new ConnectionException(AppHelper.translate(session, "Address") + " " + AppHelper.translate(session, "not provided"));
					// ID is sent as NULL so the database assigns it, and fetchLastInsertId then
					// reads that value back.
					db.executeUpdate("INSERT INTO `off_locations` " + "(`ID` ," + "`Name` ," + "`Address` ," + "`PhoneNumber`," + "`OfficeEmail`," + "`OfficeWebsite`) VALUES ( " + "NULL , " + "'" + name + "', " + "'" + quoteLiteral(address) + "', " + "'" + phoneNumber + "', " + "'" + officeEmail + "', " + "'" + officeWebsite + "')");
					int newID = db.fetchLastInsertId();
					// Reloading every row with ID above zero keeps the session's location list
					// current, including the new row.
					String SQl="SELECT `ID`, `Name`,`Status` FROM `off_locations` where `ID`>0";
					session.loadOfficeLocations(db.query(SQl) );
					AppHelper.recordFormSubmission(request,db, session);
					AppHelper.logActivity(request,session, db, AppHelper.translate(session,"Registered") + " "+AppHelper.translate(session,session.getOfficeLocationLabel()) + " "+AppHelper.translate(session,"with") +" ID:" + newID);
					session.setHeaderBuffer(AppHelper.translate(session, session.getOfficeLocationLabel())+" "+AppHelper.translate(session, "with") +" ID: " + newID + "  " + AppHelper.translate(session, "registered"));
				} catch (SQLException ex) {
					// The failing statement is taken from the connector's last query and is logged
					// under this servlet's info name.
					AppHelper.logSqlErrorNamed( db.getLastQuery(),ex, session, getServletInfo());
				} catch (Exception e) {
					session.setFooterBuffer(e.getMessage());
				}
				// This runs after both success and failure, so the header or footer message set
				// above reaches the reply.
				AppHelper.appendReply(html,session,null);
			}
				break;

			default: {
				//create form
				AppHelper.writeFormHeader(html,session,scriptName,new String[] {"rpMode", "4"} );
					AppHelper.appendRequiredTextInput(html,session,"Name","",AppHelper.translate(session,"Name"));
					AppHelper.appendTextArea(html,session,"Address","",AppHelper.translate(session,"Address"),"htmleditable_light",true,new String[] {"maxlength","500","rows","2"});
					AppHelper.appendTextField(html,session,"PhoneNumber","",AppHelper.translate(session,"Phone Numbers"));
					AppHelper.appendEmailField(html,session,"OfficeEmail","",AppHelper.translate(session,"Contact Email"));
					AppHelper.appendTextField(html,session,"OfficeWebsite","",AppHelper.translate(session,"Website"));
				AppHelper.defaultDataEntryFormFooter(html,session,scriptName);
			}
				break;
		}
		AppHelper.writeOutput(request,response, db,session, AppHelper.translate(session,"Register") +" "+ AppHelper.translate(session,session.getOfficeLocationLabel() ), html, rpMode);
	}

    @Override 
    public String getServletInfo() {
        return "Admin_OffLocCreate";
    }

    // Doubles each backslash and each single quote, so O'Neil\ becomes O''Neil\\; null is returned
    // unchanged.
    private static String quoteLiteral(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
