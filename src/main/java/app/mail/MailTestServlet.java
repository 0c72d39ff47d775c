/*
 * Sends a test e-mail to the address in the To parameter and reports the outcome as plain text.
 * When the session's mail setting is 0 it writes a footer message straight to the response and
 * returns without calling writeOutput. Otherwise the subject and an HTML body both carry the
 * current time formatted for the user's time zone, and the webapp's 404.html is attached. A false
 * return from sendMailLogged becomes a ConnectionException whose message is written to the output
 * in place of the success text.
 */
package app.mail;

import app.db.DbConnector;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.AppHelper;
import app.web2.WebUtils;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "User_Mailtest", urlPatterns = {"/User_Mailtest", "/User_Mailtest.jsp"})
public class MailTestServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector database, SessionSettings session) {
        AppHelper.checkSession(request, response, session, database);
        // The privilege check is given a comma-separated list of four module IDs.
        AppHelper.checkModulePrivilege(request, session, database, "82,213,216,218", true);
        AppHelper.getScriptName(request);

        String accessCsv = "";
        StringBuilder finalOut = new StringBuilder();
        int pageMode = WebUtils.getIntParam(request, "rpMode");

        switch (pageMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:

                // With mail disabled the page ends here: the message is written and the response
                // finished directly, skipping writeOutput.
                if (session.getMailEnabled() == 0) {
                    session.setFooterBuffer("Email sending not enabled");
                    AppHelper.appendMessages(finalOut, session);
                    WebUtils.finishResponse(response, finalOut);
                    return;
                }

                try {
                    if (false) throw new SQLException();
                    String To = WebUtils.getAttrString(request, "To");

                    String Message = To;

                    // The subject uses the current time formatted with the session's offset and
                    // date format.
                    String Subject = ("TEST MAIL ON: " + (AppHelper.formatTimeWithSuffix(session.timeZoneOffset, session.getDateFormat())));

                    Message = "TEST MAIL ON: <b>" + (AppHelper.formatTimeWithSuffix(session.timeZoneOffset, session.getDateFormat())) + "</b>";
                    // The attachment path is the webapp root joined with "/" and then "/404.html".
                    String PathHTML = WebUtils.joinPath(session.webappPath, "/") + ("/404.html");

                    // a static page is sent along as a test attachment
                    if (!WebUtils.sendMailLogged(database, session, 0, To, Subject, Message, new String[]{"HTML File Attachment", PathHTML},
                            true, true, finalOut
                    )) {
                        // A false return from the send call is turned into an exception so it
                        // reaches the same handler as other failures.
                        throw new ConnectionException("Error Sending Mail! Please ensure your Internet Connection or Mail Server is reachable and  Mail Login Credentials valid");
                    }
                    // Reached only when sendMailLogged returned true.
                    WebUtils.appendString(finalOut, "MAIL SENT SUCCESSFULLY");
                } catch (SQLException ae) {
                    WebUtils.logSqlErrorNamed(database.getLastQuery(), ae, session, getServletInfo());
                } catch (Exception ex) {
                    // Error text goes into the page body here, not into the session footer.
                    WebUtils.appendString(finalOut, ex.getMessage());
                }

                WebUtils.appendString(finalOut, "");
                break;
        }
        // writeOutput is called with a fixed mode of 6 and an empty translated title, whatever
        // rpMode was.
        AppHelper.writeOutput(request, response, database, session, AppHelper.translate(session, ""), finalOut, 6
        );
    }

    @Override
    public String getServletInfo() {
        return "IMail_composeexec";
    }
}
