/*
 * Edits one existing `depts` row. With no rpMode, or one it does not know, it loads the row named
 * by the ID parameter. It then renders a form prefilled with that row and a read-only DID field,
 * which posts back with rpMode 5. Modes 4 and 5 check the CSRF token, read DID, Name and
 * Functions, and update the row's Name and Functions. They then log the change and put a
 * confirmation in the header buffer. Errors go to the footer buffer or the SQL error log, and
 * writeOutput renders the page for every mode.
 */
package app.admin;

import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Admin_DeptEdit", urlPatterns = {"/Admin_DeptEdit", "/Admin_DeptEdit.jsp"})
public class AdminDeptEditServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "27", true);
        final String sTargetServlet = AppHelper.getScriptName(request);
        String strBuffer = "";
        StringBuilder outstring = new StringBuilder();
        final int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            // Modes 1 to 3 add nothing; only the final writeOutput runs.
            case 1:
            case 2:
            case 3:
                //do nothing
                break;
            case 4:
            case 5:
                //write database;
                try {
                    // Never throws at run time; it keeps the SQLException catch below legal even
                    // if no call here declares that checked exception.
                    if (false) throw new SQLException();
                    AppHelper.checkCsrfToken(request, db, session);
                    // Parsing DID as a long and turning it back into a string lets only a plain
                    // integer reach the WHERE clause. " 42 " becomes 42, while text such as "4a"
                    // throws NumberFormatException, which ends as a footer message.
                    final String strID = String.valueOf(Long.parseLong(AppHelper.getAttrString(request, "DID").trim()));
                    final String strName = AppHelper.getAttrString(request, "Name");

                    // Capped at 200 characters, the same as the textarea's maxlength in the form
                    // below.
                    final String strFuncs = AppHelper.getLimitedAttr(request, "Functions", 200);

                    // A blank field stops the branch before any write.
                    if (AppHelper.isBlank(strName) || AppHelper.isBlank(strFuncs)) {
                        throw new ConnectionException("Either Name, OR Functions  not provided");
                    }
                    // The affected-row count is not read, so logging and the header message follow
                    // whenever executeUpdate returns without throwing.
                    db.executeUpdate("update  `depts` set  `Name`='" + strName + "' ,"
                            + "`Functions`='" + strFuncs + "'" + " where `ID`=" + strID);
                    AppHelper.recordFormSubmission(request, db, session);
                    AppHelper.logActivity(request, session, db,
                            AppHelper.translateForLog(session, "Updated") + " " + AppHelper.translateForLog(session, session.getDepartmentLabel()) + " " + AppHelper.translateForLog(session, "with") + " ID:" + strID);
                    session.setHeaderBuffer(session.getDepartmentLabel() + " with ID: '" + strID + "'  Updated");

                } catch (SQLException ex) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, getServletInfo());
                } catch (Exception err) {
                    session.setFooterBuffer( err.getMessage());
                }
                AppHelper.appendReply(outstring, session, null);

                break;
            default:
                // do default action for NULL or unknown value for rpMode
                final String strID = AppHelper.getIdParam(request, "ID");
                ResultSetWrapper rs = db.query("SELECT * FROM `depts` where `ID`='" + strID + "'");
                rs.next();
                //put existing values in the appropriate boxes

                AppHelper.appendHiddenFields(outstring, session, sTargetServlet,
                        new String[]{"rpMode", "5"});
                // The key is shown read-only and submitted as DID. The hidden rpMode 5 routes that
                // submission to the update branch.
                AppHelper.appendReadOnlyTextInput(outstring, session, "DID", rs.getString("ID"), "ID");
                AppHelper.appendRequiredTextInput(outstring, session, "Name", rs.getString("Name"), AppHelper.translate(session, "Name"));
                AppHelper.appendTextArea(outstring, session, "Functions", rs.getString("Functions"), AppHelper.translate(session, "Functions"), null, true, new String[]{"rows", "2", "maxlength", "200"});
                AppHelper.dataEntryFormDefaultControls(outstring, session, sTargetServlet);
                // Called once the row's values have been copied into the form.
                rs.refreshRows();
                break;
        }
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Edit") + " " + session.getDepartmentLabel() + "s", outstring, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Admin_DeptEdit";
    }

}
