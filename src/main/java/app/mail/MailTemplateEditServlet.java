/*
 * Edits an existing e-mail template: the default branch loads the user's template by ID and shows
 * a form with the ID read-only, the name, and the body read from its file, while modes 4 and 5
 * save a submitted form. The form posts rpMode 5 back to this page. Saving looks the row up again
 * to find its file name, overwrites that file with the new body, then updates only the Name
 * column, so Path and the file name stay as created. Both branches restrict rows to SenderID equal
 * to the session user.
 */
package app.mail;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.AppHelper;
import app.web2.WebUtils;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "User_MailTemplate_Edit", urlPatterns = {"/User_MailTemplate_Edit","/User_MailTemplate_Edit.jsp"})
public class MailTemplateEditServlet extends BaseServlet {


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
                    // The token is checked first, so a failed check leaves both the file and the
                    // row untouched.
                    WebUtils.checkCsrfToken(request, database, session);
                    String ID = WebUtils.getAttrString(request, "ID");
                    String Name = AppHelper.getStringAttr(request, "Name");

                    String body = WebUtils.getRawParam(request, "body");

                    // All three values are required; any blank one throws before the file is
                    // touched.
                    if (WebUtils.isBlank(ID) || WebUtils.isBlank(Name) || WebUtils.isBlank(body)) {
                        throw new ConnectionException("Either  ID or Body or Name not provided");
                    }
                    String path = session.appProperties.getProperty("ClientResPath") + "/ClientRes/";
                    // The row is read only to learn its stored Path; the SenderID condition keeps
                    // another user's ID from matching.
                    ResultSetWrapper tmp = database.query("SELECT * FROM "
                            + "`mailtemplate`"
                            + " where `SenderID`=" + session.getUserId() + " and `ID`='" + escapeSql(ID) + "'");
                    tmp.next();
                    // The body overwrites the existing file in place, so the file name kept in
                    // Path stays valid.
                    WebUtils.writeFileText(path + tmp.getString("Path"), body);

                    // Only Name changes in the table; DateTime and Path keep their values from
                    // creation.
                    database.executeUpdate("update  "
                            + "`mailtemplate` set  "
                            + "`Name`= '" + escapeSql(Name) + "' where `SenderID`=" + session.getUserId() + " and `ID`='" + escapeSql(ID) + "'"
                    );
                    // The submission is recorded only when the file write and the update both
                    // completed.
                    WebUtils.recordFormSubmission(request, database, session);
                    session.setHeaderBuffer("Email Template with name:  '" + Name + "'<br/> Saved");
                } catch (SQLException ae) {
                    WebUtils.logSqlErrorNamed(database.getLastQuery(), ae, session, getServletInfo());
                } catch (Exception ex) {
                    session.setFooterBuffer(ex.getMessage());
                }

                // Renders the header or footer message set by the save step.
                AppHelper.appendReply(finalOut, session, null);
                break;
            default:
                // The default branch loads the template to prefill the form.
                String ID = WebUtils.getAttrString(request, "ID");
                ResultSetWrapper tmp = database.query("SELECT * FROM "
                        + "`mailtemplate`"
                        + " where `SenderID`=" + session.getUserId() + " and `ID`='" + escapeSql(ID) + "'");
                tmp.next();
                // The hidden rpMode of 5 sends the form to the save branch.
                WebUtils.dataEntryFormOpen(finalOut, session, scriptName,
                        new String[]{
                                "rpMode", "5"
                        });
                // The ID is shown read-only and sent back with the form, where the save branch
                // reads it to find the row again.
                AppHelper.appendReadOnlyTextInput(finalOut, session, "ID", tmp.getString("ID"), "ID");
                AppHelper.appendRequiredTextInput(finalOut, session, "Name", tmp.getString("Name"), AppHelper.translate(session, "Template Name"));
                WebUtils.appendString(finalOut, "<textarea id=\"" + scriptName + "body\" class=\"htmleditable\" name=\"body\"  >");
                String path = session.appProperties.getProperty("ClientResPath") + "/ClientRes/" + tmp.getString("Path");
                // The file content is passed through escapeHtml before going between the textarea
                // tags.
                WebUtils.appendString(finalOut, AppHelper.escapeHtml(AppHelper.identity(WebUtils.readFileOrEmpty(path))));
                WebUtils.appendString(finalOut, "</textarea>");

                WebUtils.dataEntryFormDefaultControls(finalOut, session, scriptName);

                break;
        }
        AppHelper.writeOutput(request, response, database, session, AppHelper.translate(session, "Edit E-Mail Template"), finalOut, pageMode
        );
    }

    // Escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        // Doubles backslashes and single quotes for the quoted ID and Name literals; O'Neil
        // becomes O''Neil.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // This name labels SQL errors logged by the save step.
        return "IMail_compose";
    }
}
