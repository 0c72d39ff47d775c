/*
 * Serves a form for registering a daily achievement log entry and inserts the submitted entry into
 * the achievements table. Session and module access are checked first, then rpMode picks the
 * branch: 4 or 5 saves a submission, 1 to 3 add nothing, and any other value renders the entry
 * form, which posts back with rpMode 4. The save path checks the CSRF token and the record limit,
 * requires Date and Achievements, inserts the row, reads back the new ID and logs the activity.
 * Every branch ends by handing the built buffer to writeOutput.
 */
package app.mail;

import app.error.ConnectionException;
import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Achievement_Reg", urlPatterns = {"/Achievement_Reg", "/Achievement_Reg.jsp"})
public class AchievementRegServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        // Registration needs module 176 alone, while the two viewer servlets accept 176 or 177.
        AppHelper.checkModuleAccess(request, settings, db, "176", true);

        String scriptName = AppHelper.getScriptName(request);
        String processingError = "";
        StringBuilder dynamicBuffer = new StringBuilder();
        // Any value outside 1 to 5 reaches the default branch, so a plain request shows the empty
        // form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            // These modes are the listing formats in the viewer servlet; here they leave the
            // buffer empty.
            case 1:
            case 2:
            case 3: {
                break;
            }
            case 4:
            case 5: {
                try {
                    // Keeps the SQLException catch below legal whether or not the calls in this
                    // block declare that checked exception.
                    if (false) throw new SQLException();
                    String sql;
                    // Test CSRF
                    AppHelper.checkCsrfToken(request, db, settings);
                    // Runs before any input is read, so if it throws, nothing is inserted and the
                    // message reaches the generic catch.
                    AppHelper.checkRecordLimit2(db, settings, "`achievements`", AppHelper.translate(settings, "Achievement Log"));

                    // The date is read through the session settings, which supply the user's date
                    // handling.
                    String Date = AppHelper.getDateParam(request, settings, "Date");
                    String Achievementds = AppHelper.getTextParam(request, "Achievements");

                    String Challenges = AppHelper.getTextParam(request, "Challenges");
                    String ProposedSolutions = AppHelper.getTextParam(request, "ProposedSolutions");
                    // Date and Achievements are mandatory, matching the required flags on the
                    // form; Challenges and ProposedSolutions may be blank.
                    if (AppHelper.isBlank(Date)) {
                        throw new ConnectionException("No Date Specified ");
                    }
                    if (AppHelper.isBlank(Achievementds)) {
                        throw new ConnectionException("No Achievements Specified ");
                    }
                    // ID=NULL lets the database assign the key read back below, and DateTime is
                    // stamped server-side in UTC, while Date is the user's chosen day; user and
                    // location come from the session.
                    sql = "INSERT INTO `achievements` set `ID`=NULL"
                            + ", `UserID`=" + settings.getUserId()
                            + ", `LocationID`=" + settings.getLocationId()
                            + ", `Date`='" + AppHelper.escapeForSql(Date) + "'"
                            + ", `DateTime`=UTC_TIMESTAMP()"
                            + ", `Achievements`='" + Achievementds + "'"
                            + ", `Challenges`='" + Challenges + "'"
                            + ", `ProposedSolutions`='" + ProposedSolutions + "'"
                            + "";
                    db.executeUpdate(sql);
                    int id = db.fetchLastInsertId();
                    // A zero last-insert ID is treated as a failed save and turned into a
                    // user-visible error.
                    if (id == 0) {
                        throw new ConnectionException("Could Not Save Record");
                    }
                    // Reached only after a successful insert, so failed attempts are not recorded
                    // as submissions.
                    AppHelper.recordFormSubmission(request, db, settings);
                    AppHelper.logActivity(request, settings, db, AppHelper.translateWord(settings, "Registered") + " " + AppHelper.translateWord(settings, "Achievement") + " " + AppHelper.translateWord(settings, "Log") + " " + AppHelper.translateWord(settings, "with") + " ID:" + id);
                    // The text joins with no space, e.g. ID 12 gives "Achievement Log with
                    // ID:12Registered".
                    settings.addMessage("Achievement Log with ID:" + id + "Registered");

                } catch (SQLException se) {
                    // SQL errors are logged with the last query and this servlet's name;
                    // validation and other failures become user-visible errors instead.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), se, settings, getServletInfo());
                } catch (Exception e) {
                    settings.addError(e.getMessage());
                }
                // Runs on success and failure alike, so the reply always carries the queued
                // messages or errors.
                AppHelper.appendReply(dynamicBuffer, settings, null);
                break;
            }

            default: {

                // The hidden rpMode 4 makes the submitted form land in the save branch above.
                AppHelper.appendFormHeader(dynamicBuffer, settings, scriptName, new String[]{"rpMode", "4"});
                AppHelper.writeDateInput(dynamicBuffer, settings, "Date", "-1", "", "Date", true);
                // Only Achievements is marked required here; the two following areas are optional.
                AppHelper.appendTextArea(dynamicBuffer, settings, "Achievements", "", AppHelper.translate(settings, "Achievements"), "htmleditable", true, "rows", "3");
                AppHelper.appendTextArea(dynamicBuffer, settings, "Challenges", "", AppHelper.translate(settings, "Challenges"), "htmleditable", false, "rows", "3");
                AppHelper.appendTextArea(dynamicBuffer, settings, "ProposedSolutions", "", AppHelper.translate(settings, "Proposed Solutions"), "htmleditable", false, "rows", "3");
                AppHelper.appendScriptLink(dynamicBuffer, settings, scriptName);
                break;
            }
        }

        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "Register Daily Achievements"),
                dynamicBuffer, rpMode);
    }

    @Override
    public String getServletInfo() {
        // This name also tags SQL error logs written from the catch block.
        return "Achievement_Reg";
    }
}
