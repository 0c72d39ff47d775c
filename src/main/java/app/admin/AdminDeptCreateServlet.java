/*
 * Shows and handles the form that registers one department row. With no rpMode, or one it does not
 * know, it renders an empty form that posts back with rpMode 4; user 1 also gets a link to the CSV
 * import. Modes 4 and 5 check the CSRF token and require both Name and Functions. They then insert
 * a `depts` row, log its new ID and set a header message, while any failure ends up in the footer
 * buffer or the SQL error log. Every mode finishes in writeOutput with whatever HTML was gathered.
 */
package app.admin;

import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.DbConnector;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Admin_DeptCreate", urlPatterns = {"/Admin_DeptCreate", "/Admin_DeptCreate.jsp"})
public class AdminDeptCreateServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {

        // Both checks run before any rpMode branch, so the form and the insert go through them
        // alike.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "27", true);
        final String strRedirectServlet = AppHelper.getScriptName(request);
        String strBuffer = "";
        StringBuilder outstring = new StringBuilder();
        final int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            // Modes 1 to 3 add no content, but writeOutput below still runs with an empty buffer.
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
                    // if none of the calls in this block declare that checked exception.
                    if (false) throw new SQLException();
                    AppHelper.checkCsrfToken(request, db, session);
                    final String strName = AppHelper.getTrimmedParam(request, "Name");
                    // The limit of 200 matches the maxlength of 200 on the Functions textarea in
                    // the form.
                    final String strFuncs = AppHelper.getLimitedParam(request, "Functions", 200);
                    // A blank field stops the branch before the insert; the thrown message is
                    // handled by the catch blocks below, so no row is written.
                    if (AppHelper.isBlank(strName) || AppHelper.isBlank(strFuncs)) {
                        throw new ConnectionException("Either Name, OR Functions  not provided");
                    }

                    // Passing NULL for `ID` lets the table assign the key, which is then read back
                    // with fetchLastInsertId.
                    int iResult = db.executeUpdate("INSERT INTO `depts` (`ID` ,`Name` ,`Functions`) VALUES ( NULL , '" + quoteText(strName) + "', '" + strFuncs + "')");
                    // An affected-row count of 0 counts as failure and is reported through the
                    // footer rather than the header.
                    if (iResult > 0) {
                        //SUCCESS
                        final int LastInsertID = db.fetchLastInsertId();
                        AppHelper.recordFormSubmission(request, db, session);
                        AppHelper.logActivity(request, session, db,
                                AppHelper.translateForLog(session, "Registered") + " " + AppHelper.translateForLog(session, session.getDepartmentLabel()) +" "+ AppHelper.translateForLog(session, "with")+" ID:" + LastInsertID);
                        session.setHeaderBuffer(session.getDepartmentLabel() + " with ID: " + LastInsertID + "  registered");
                    } else //FAILS
                    {
                        throw new ConnectionException("Database Transaction failed");
                    }
                } catch (SQLException ex) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, getServletInfo());
                } catch (Exception err) {
                    session.setFooterBuffer( err.getMessage());
                }
                // Runs whether the write succeeded or threw, so a reply is produced in either
                // case.
                AppHelper.appendReply(outstring, session, null);
                break;
            default:   
                // Only the account whose user ID is 1 sees the Import Data link.
                final boolean isAdmin = (session.getUserId() == 1);
                AppHelper.appendString(outstring, (isAdmin ? "<p class=\"left\">  <a    href=\"Admin_DeptCreate_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>       Import Data </a>        </p> " : ""));

                // The hidden rpMode of 4 sends the submitted form back into the insert branch
                // above.
                AppHelper.appendHiddenFields(outstring, session, strRedirectServlet,
                        new String[]{"rpMode", "4"});
                AppHelper.appendRequiredTextInput(outstring, session, "Name", "", AppHelper.translate(session, "Name"));
                AppHelper.appendTextArea(outstring, session, "Functions", "", AppHelper.translate(session, "Functions"), null, true, new String[]{"rows", "2", "maxlength", "200"});
                AppHelper.dataEntryFormDefaultControls(outstring, session, strRedirectServlet);
                break;

        }

        // The title is the translated "Register" followed by the department label with an "s"
        // appended; for a label of Dept this gives "Register Depts".
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Register") + " " + session.getDepartmentLabel() + "s", outstring, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Admin_DeptCreate";
    }

    // Escapes backslashes and doubles single quotes so the value fits inside a single-quoted SQL
    // literal; O'Brien\x becomes O''Brien\\x.
    private static String quoteText(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
