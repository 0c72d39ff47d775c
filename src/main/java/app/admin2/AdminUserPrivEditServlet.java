/*
 * Serves the edit page for one pre-defined privilege group owned by the signed-in user. With
 * rpMode outside 1 to 5, it loads the `prepriv` row for the ID parameter into a form that posts
 * back with rpMode 5. With rpMode 4 or 5, it saves the submitted description and access list to
 * that row. It then copies the new Modules value into the Access column of the users mapped to the
 * group. The ID is read once at the top and shared by both branches.
 */
package app.admin2;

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
 * 
 * Page Admin_UserPriv_Edit
 * Pre-defined set of privileges  Edit
 * 
 */

@WebServlet(
    name = "Admin_UserPriv_Edit",
    urlPatterns = {
        "/Admin_UserPriv_Edit",
        "/Admin_UserPriv_Edit.jsp"
    }
)
public class AdminUserPrivEditServlet extends BaseServlet {

    @SuppressWarnings("SqlVerifierInspection")
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector cn, SessionSettings appSession) {
        AppHelper.checkSession(request, response, appSession, cn);

        //privilege check comes here
        AppHelper.checkModuleAccess2(request, appSession, cn, "20,22", true);

        // cID is read before the switch because the update, the user sync, the activity log and
        // the form load all use it.
        String cID = AppHelper.getParamValue(request, "ID");
        String openerScript = AppHelper.getScriptName(request);
        String formId = "";
        StringBuilder output = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5://process update from form submit
                try {
                    if (false) throw new SQLException();
                    // checkSubmission runs before any form value is read. recordSubmission follows
                    // once both updates have run.
                    AppHelper.checkSubmission(request, cn, appSession);


                    String fDescription = AppHelper.getFormValue(request, "Description");
                    String tAccess = AppHelper.getFormValue(request, "Access");
                    // The flag is fixed at 1, so the user sync below depends only on the update
                    // count.
                    int syncUsersWithThisGroup = 1;

                    //check essential fields

                    if (AppHelper.isBlankValue(fDescription)) {
                        // A blank or missing description stops the save before any SQL runs.
                        throw new ConnectionException("Name or Description not provided");
                    }


                    //end check of essential fields

                    tAccess = appSession.intersectAccessIds(tAccess);


                    //Output fields start

                    String fModules = "0:" + tAccess + ":";
                    // Modules is built as on create: "0:" + access IDs + ":". The WHERE clause
                    // matches both the digit-only ID and the caller's UserID, so a non-numeric ID
                    // becomes 0.
                    String query = " update `prepriv` set " +
                        "    `Description`='" + sqlText(fDescription) + "'" +
                        "  ,`Modules` ='" + sqlText(fModules) + "'" +
                        "  where `ID`=" + numericId(cID) + " and `UserID` =" + appSession.getUserId() + "";

                    //update the record
                    int updateCount = cn.executeUpdate(query);



                    //sync any users that may be associated to this group
                    if (syncUsersWithThisGroup == 1) {
                        // Users are synced only when the update reports at least one row. An ID
                        // that matches none of the caller's groups therefore leaves users
                        // untouched. UID 1 is excluded from the sync.
                        if (updateCount > 0) {
                            cn.executeUpdate("update `users` set `Access`='" + sqlText(fModules) + "' where `UID`!=1 and `AccessGroupID`=" + numericId(cID) + "");
                        }
                    }

                    // The submission record, the activity log and the header message run even when
                    // the update reports zero rows. The log and the message use the raw ID
                    // parameter.
                    AppHelper.recordSubmission(request, cn, appSession);
                    AppHelper.logActivity(request, appSession, cn, (AppHelper.translateText(appSession, "Updated") + " predefined privilege " + AppHelper.translateText(appSession, "with") + " ID:" + cID));

                    appSession.setHeaderBuffer("Pre-defined set of privileges  with ID: " + cID + " Saved");
                } catch (SQLException e) {
                    // Query errors are logged with the last query text. Any other exception, such
                    // as a blank description, puts its message in the footer buffer.
                    AppHelper.logQueryError(cn.getLastQuery(), e, appSession, this.getServletInfo());
                } catch (Exception e) {
                    appSession.setFooterBuffer(e.getMessage());
                }
                // The reply is appended whether the save succeeded or failed.
                AppHelper.appendReply(output, appSession, null);
                break;
            default://print the form

                //retrieve required data from result set for buffering to the page



                ResultSetWrapper rs1 = cn.query("SELECT * FROM `prepriv` where " +
                    "`ID`='" + numericId(cID) + "'" +
                    " and `UserID` =" + appSession.getUserId() + "");
                rs1.next();

                // The form posts back with rpMode 5, which leads to the update branch.
                AppHelper.appendFormHeader(output, appSession, openerScript, new String[]{"rpMode", "5"});

                //output fields					

                AppHelper.appendHiddenField(output, appSession, "ID", rs1.getString("ID"));
                AppHelper.appendTextFieldMaxLength(output, appSession, "Description", AppHelper.escapeHtml(rs1.getString("Description")), AppHelper.translate(appSession, "Description"), 30);

                // The hidden Access input is seeded with the stored Modules string, preceded by
                // spaces. The container id is prefixed with the script name.
                AppHelper.appendHtml(output, "<input name=\"Access\" id=\"" + openerScript + "Access\" type=\"hidden\" value=\"   " + rs1.getString("Modules") + "\" />" +
                    "       <div class=\"scrolldiv \" id=\"" + openerScript + "garntedpri\"> \n" +
                    "<h3 class=\"header left\">" + AppHelper.translate(appSession, "Select Privileges ") + "</h3>");
                ModulePrivilegePopup.appendPrivilegePopup(output, appSession, openerScript, cn);
                AppHelper.appendHtml(output, "</div>\n");
                AppHelper.appendScripts(output, appSession, openerScript);
                break;
        }

        // Every branch ends here with the translated title and rpMode.
        AppHelper.writeOutput(request, response, cn, appSession, AppHelper.translate(appSession, "Edit Pre-defined Privilege Group"), output, rpMode);
    }

    // Returns the trimmed value when it is all digits, else "0". For example, "12" stays "12" and
    // "12;" becomes "0".
    private static String numericId(String value) {
        String v = value == null ? "" : value.trim();
        return v.matches("\\d+") ? v : "0";
    }

    private static String sqlText(String value) {
        // Null becomes "". Backslashes are doubled before single quotes, so a\'b becomes a\\''b.
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page " + "Admin_UserPriv_Edit";
    }
}
