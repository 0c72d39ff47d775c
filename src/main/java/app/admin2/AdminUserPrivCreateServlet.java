/*
 * Serves the page that creates a pre-defined privilege group in the `prepriv` table, owned by the
 * signed-in user. After the session and module checks, the integer rpMode parameter picks the
 * branch. Any value other than 1 to 5 renders a form that posts back with rpMode 4. rpMode 4 or 5
 * reads the submitted Description and Access, inserts the row and reports the outcome. Every
 * branch fills one output buffer, which is written once at the end.
 */
package app.admin2;

import app.error.ConnectionException;
import app.session.SessionSettings;
import app.db.DbConnector;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * 
 * Page Admin_UserPriv_Create
 * Pre-defined set of privileges  Create
 * 
 */

@WebServlet(
    name = "Admin_UserPriv_Create",
    urlPatterns = {
        "/Admin_UserPriv_Create",
        "/Admin_UserPriv_Create.jsp"
    }
)
public class AdminUserPrivCreateServlet extends BaseServlet {

    @SuppressWarnings("SqlVerifierInspection")
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector cn, SessionSettings appSession) {
        // Session and module access checks come first, ahead of every rpMode branch, the insert
        // included.
        AppHelper.checkSession(request, response, appSession, cn);

        //privilege check comes here
        AppHelper.checkModuleAccess2(request, appSession, cn, "20,22", true);

        String openerScript = AppHelper.getScriptName(request);
        String formId = "";
        StringBuilder output = new StringBuilder();
        // rpMode decides the branch below. Modes 1 to 3 add nothing to the buffer, so only the
        // page frame is written for them.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5://process insert from form submit
                try {
                    if (false) throw new SQLException();
                    // checkSubmission runs before any form value is read. Its counterpart,
                    // recordSubmission, is only called after an insert returns a nonzero ID.
                    AppHelper.checkSubmission(request, cn, appSession);

                    String fDescription = AppHelper.getFormValue(request, "Description");
                    String tAccess = AppHelper.getFormValue(request, "Access");


                    //check essential fields

                    if (AppHelper.isBlankValue(fDescription)) {
                        // A blank or missing description stops the insert before any SQL runs.
                        throw new ConnectionException("Name or Description not provided");
                    }


                    //end check of essential fields

                    tAccess = appSession.intersectAccessIds(tAccess);


                    //Output fields start

                    String fModules = "0:" + tAccess + ":";
                    // Modules stores the access IDs after intersectAccessIds, framed as "0:" + IDs
                    // + ":". If that call returns "3:7", Modules becomes "0:3:7:". Both text
                    // values pass through sqlText before they are placed in quotes. ID is set to
                    // null and the creation time comes from the database clock in UTC.
                    String query = " INSERT INTO `prepriv` set " +
                        " `ID`=null " +
                        " ,`UserID` =" + appSession.getUserId() + "" +
                        " ,`Description`='" + sqlText(fDescription) + "'" +
                        " ,`Modules` ='" + sqlText(fModules) + "'" +
                        " ,`DateTimeCreated`=UTC_TIMESTAMP()";

                    //create the record
                    cn.executeUpdate(query);
                    // The ID of the row just inserted is read back. A result of 0 is treated as a
                    // failed save.
                    int rId = cn.fetchLastInsertId();

                    if (rId != 0) {
                        AppHelper.recordSubmission(request, cn, appSession);

                        // The confirmation goes into the session's header buffer. Failure messages
                        // go to the footer buffer in the handlers below.
                        appSession.setHeaderBuffer("Pre-defined set of privileges  with ID: " + rId + " registered");
                    } else {
                        throw new ConnectionException("Could Not Save Record");
                    }
                } catch (SQLException e) {
                    // Query errors are logged with the last query text and this page's servlet
                    // info. Any other exception puts its message in the footer buffer.
                    AppHelper.logQueryError(cn.getLastQuery(), e, appSession, this.getServletInfo());
                } catch (Exception e) {
                    appSession.setFooterBuffer(e.getMessage());
                }


                // The reply is appended whether the insert succeeded or failed.
                AppHelper.appendReply(output, appSession, null);
                break;
            default://print the form
                // The form posts back to this same script with rpMode 4, which leads to the insert
                // branch.
                AppHelper.appendFormHeader(output, appSession, openerScript, new String[]{"rpMode", "4"});

                //output fields					

                AppHelper.appendTextFieldMaxLength(output, appSession, "Description", "", AppHelper.translate(appSession, "Description"), 30);

                // The hidden Access input starts as a single space. Its id, like the id of the
                // privilege container, is prefixed with the script name.
                AppHelper.appendHtml(output, "<input name=\"Access\" id=\"" + openerScript + "Access\" type=\"hidden\" value=\" \" />" +
                    "       <div class=\"scrolldiv removeifmobile\" id=\"" + openerScript + "garntedpri\">" +
                    "<h3 class=\"header left\">" + AppHelper.translate(appSession, "Select Privileges ") + "</h3>");
                // The privilege picker is rendered inside the container opened above, which is
                // closed right after.
                ModulePrivilegePopup.appendPrivilegePopup(output, appSession, openerScript, cn);
                AppHelper.appendHtml(output, "</div>\n");
                AppHelper.appendScripts(output, appSession, openerScript);
                break;
        }


        // Every branch ends here, passing the translated title and rpMode along with the buffered
        // output.
        AppHelper.writeOutput(request, response, cn, appSession, AppHelper.translate(appSession, "Create Pre-defined Privilege Group"), output, rpMode);
    }

    // Returns "" for null. Otherwise it doubles each backslash and then each single quote, so
    // O'Neil becomes O''Neil inside the quoted literal.
    private static String sqlText(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // Used as the source label when query errors are logged.
        return "Servlet/Page " + "Admin_UserPriv_Create";
    }
}
