/*
 * Shows a form for a new e-mail template and, on submit, writes the body to a text file and
 * records the template's name and file name in the mailtemplate table. Any rpMode other than 1 to
 * 5 draws the form, whose hidden rpMode of 4 routes the post to the save branch; modes 4 and 5
 * both save. Saving checks the CSRF token, requires a non-blank name and body, writes the file
 * under the configured ClientResPath, inserts the row, records the submission and reports through
 * the session's header or footer buffer, which appendReply renders.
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

@WebServlet(name = "User_MailTemplate_Create", urlPatterns = {"/User_MailTemplate_Create","/User_MailTemplate_Create.jsp"})
public class MailTemplateCreateServlet extends BaseServlet {


    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector database, SessionSettings session) {
        AppHelper.checkSession(request, response, session, database);
        AppHelper.checkModuleAccess(request, session, database, "82", true);
        AppHelper.getScriptName(request);

        String accessCsv = "";
        StringBuilder finalOut = new StringBuilder();
        int pageMode = WebUtils.getIntParam(request, "rpMode");
        String scriptName = AppHelper.getScriptName(request);

        switch (pageMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:

                try {
                    if (false) throw new SQLException();
                    // The token is checked before anything else, so a failed check writes no file
                    // and inserts no row.
                    WebUtils.checkCsrfToken(request, database, session);

                    String Name = AppHelper.getStringAttr(request, "Name");

                    String body = WebUtils.getRawParam(request, "body");
                    // A blank name or body throws, and the message ends up in the footer through
                    // the generic handler below.
                    if (WebUtils.isBlank(Name) || WebUtils.isBlank(body)) {
                        throw new ConnectionException("Either  Body, or Name not provided");
                    }
                    // The same ClientResPath plus "/ClientRes/" prefix is used by the details and
                    // edit pages to find the file again.
                    String path = session.appProperties.getProperty("ClientResPath") + "/ClientRes/";

                    // the template body is stored in a file; the table only keeps its name
                    String filename = session.getUserId() + "_" + WebUtils.nowMillis() + Math.round(Math.random() * 10000) + ".txt";
                    // The file is written before the row is inserted.
                    WebUtils.writeFileText(path + filename, body);

                    // The row stores only the bare file name in Path, not the directory, and
                    // stamps DateTime with the database's UTC time.
                    database.executeUpdate("INSERT INTO "
                            + "`mailtemplate` (`DateTime`,`SenderID`,  `Name`, `Path`) VALUES ("
                            + "UTC_TIMESTAMP(),'"
                            + session.getUserId() + "', '"
                            + escapeSql(Name) + "','" + escapeSql(filename) + "')"
                    );
                    // The submission is recorded only after both the file write and the insert
                    // completed without throwing.
                    WebUtils.recordFormSubmission(request, database, session);
                    session.setHeaderBuffer("Email Template with name:  '" + Name + "'<br/> Created");
                } catch (SQLException ae) {
                    WebUtils.logSqlErrorNamed(database.getLastQuery(), ae, session, getServletInfo());
                } catch (Exception ex) {
                    session.setFooterBuffer(ex.getMessage());
                }
                // Renders whichever header or footer message the save step left in the session.
                AppHelper.appendReply(finalOut, session, null);
                break;
            default:
                // The hidden rpMode of 4 sends the submitted form to the save branch.
                WebUtils.dataEntryFormOpen(finalOut, session, scriptName,
                        new String[]{
                                "rpMode", "4"
                        });
                // The Name field is prefilled from the request when a Name parameter is present,
                // otherwise left empty.
                AppHelper.appendRequiredTextInput(finalOut, session, "Name", WebUtils.isNotNullString(WebUtils.getRequestValue(request, "Name")) ? WebUtils.getRawParam(request, "Name") : "", AppHelper.translate(session, "Template Name"));

                // The textarea id is prefixed with the script name, and its name "body" is what
                // the save branch reads.
                WebUtils.appendString(finalOut, " \n<textarea id=\"" + scriptName + "body\" class=\"htmleditable\" name=\"body\"  ></textarea>");
                WebUtils.dataEntryFormDefaultControls(finalOut, session, scriptName);
                break;
        }
        AppHelper.writeOutput(request, response, database, session, AppHelper.translate(session, "Create E-Mail Templates"), finalOut, pageMode
        );
    }

    // Escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "IMail_compose";
    }
}
