/*
 * Creates a general ledger account from a form. The default branch shows the form, loading account
 * types and groups from their tables, and a hidden rpMode of 4 sends the submission back into the
 * insert branch. That branch checks the CSRF token, requires a code and a name, and writes one row
 * to accounts using escapeSqlString. It then logs and reports the new ID; on any failure, a footer
 * message is set instead.
 */
package app.ledger;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Account_Create", urlPatterns = {"/Account_Create", "/Account_Create.jsp"})
public class AccountCreateServlet extends AccountingReport {


    @Override
    public String getServletInfo() {
        return "Account_Create";
    }

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, final DbConnector db,
                           SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "509", true);
        String postReplyURL = AppHelper.getScriptName(request);

        StringBuilder request_buff = new StringBuilder();
        int formMode = AppHelper.getIntParam(request, "rpMode");
        // Modes 1 and 2 do nothing. Mode 3 is not listed, so it falls to default and shows the
        // form again.
        switch (formMode) {
            case 1:
            case 2:


                break;
            case 4://Add
            case 5:
                try {
                    if (false) throw new SQLException();
                    // The token is checked before any parameter is read. If the check throws, the
                    // generic catch below puts the message in the footer and no row is written.
                    AppHelper.checkCsrfToken(request, db, settings);
                    String accountCode = AppHelper.getStringParam(request, "Code"),
                            accountName = AppHelper.getStringParam(request, "Name"),
                            type = AppHelper.getStringParam(request, "AccountType");
                    int group = AppHelper.getIntOption(request, "AccountGroup");
                    // A blank code or name throws ConnectionException only to leave the try block;
                    // the generic catch turns its translated text into the footer message.
                    if (AppHelper.isBlank(accountCode)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Code") + " " + AppHelper.translate(settings, "not provided"));
                    }
                    if (AppHelper.isBlank(accountName)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Name") + " " + AppHelper.translate(settings, "not provided"));
                    }
                    // Text values pass through escapeSqlString and sit inside single quotes. The
                    // group is an int, so it is concatenated as digits. fetchLastInsertId then
                    // reads back the key produced by this insert.
                    String sql = "INSERT INTO `accounts` set `ID` = NULL,`Code` ='" + escapeSqlString(accountCode) + "'" +
                            ",`Name` ='" + escapeSqlString(accountName) + "'" +
                            ",`AccountType` ='" + escapeSqlString(type) + "'" +
                            ",`AccountGroup` ='" + group + "'";
                    db.executeUpdate(sql);
                    int last_id = db.fetchLastInsertId();
                    AppHelper.recordFormSubmission(request, db, settings);
                    AppHelper.logActivity(request, settings, db, AppHelper.translatePlain(settings,
                            "Registered") + " " + AppHelper.translatePlain(settings,
                            "General Account") + " " + AppHelper.translatePlain(settings,
                            "with") + " ID:" + last_id);
                    // The success message embeds a script that calls refreshPop with
                    // 'accountpicker', after the activity log entry has recorded the same ID.
                    settings.setHeaderBuffer(AppHelper.translate(settings, "General account") + " " + AppHelper.translate(settings,
                            "with") + " ID: " + last_id + " " + AppHelper.translate(settings,
                            "registered") + "<script> pU.refreshPop('accountpicker');</script>");
                } catch (SQLException ex) {
                    AppHelper.logSqlError(db.getLastQuery(), ex, settings, getServletInfo());
                } catch (Exception e) {
                    settings.setFooterBuffer(e.getMessage());
                }
                // Runs whether the insert succeeded or one of the two catches ran.
                AppHelper.appendReply(request_buff, settings, null);
                break;

            default:


                // Posting back to postReplyURL with rpMode 4 is what reaches the insert branch;
                // case 5 would take the same path.
                AppHelper.appendHiddenFields(request_buff, settings, postReplyURL, "rpMode", "4");

                AppHelper.writeLabeledFormGroupStart(request_buff, settings, AppHelper.translate(settings, "Account Type"));
                AppHelper.appendHtml(request_buff, "<select class=\"form-control\" required name=\"AccountType\" >");
                ResultSetWrapper option_set = db.query("SELECT * FROM `accounttypes` order by `BaseType` asc");
                while (option_set.next()) {
                    // Each option posts TypeID and shows TypeName. This select is marked required,
                    // while the group select below is not.
                    AppHelper.appendHtml(request_buff, "<option value=\"" + option_set.getString("TypeID") + "\">" + option_set.getString("TypeName") + "</option>");
                }
                option_set.refreshRows();
                AppHelper.appendHtml(request_buff, "</select>");
                AppHelper.writeFormGroupEnd(request_buff, settings);

                AppHelper.writeLabeledFormGroupStart(request_buff, settings, AppHelper.translate(settings, "Account Group"));
                AppHelper.appendHtml(request_buff, "<select class=\"form-control\"  name=\"AccountGroup\" >");
                ResultSetWrapper accountGroups = db.query("SELECT * FROM `accountgroups` order by `AccountType` asc");
                while (accountGroups.next()) {
                    // Group options post the ID and are labelled with the group's AccountType
                    // followed by GroupName, matching the ordering by AccountType.
                    AppHelper.appendHtml(request_buff, "<option value=\"" + accountGroups.getString("ID") + "\">" + accountGroups.getString("AccountType") + " " + accountGroups.getString("GroupName") + "</option>");
                }
                accountGroups.refreshRows();
                AppHelper.appendHtml(request_buff, "</select>");
                AppHelper.writeFormGroupEnd(request_buff, settings);

                // The form caps Code at 10 characters, and Name uses the required input.
                AppHelper.appendTextInputMaxLength(request_buff, settings, "Code", "", AppHelper.translate(settings, "Code"), 10);
                AppHelper.appendRequiredTextInput(request_buff, settings, "Name", "", AppHelper.translate(settings, "Name"));
                AppHelper.dataEntryFormDefaultControls(request_buff, settings, postReplyURL);
                break;
        }

        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "Create") + " " + AppHelper.translate(settings, "General Account"),
                request_buff, formMode);

    }

    // Escapes NUL, both quote marks, backslash, line breaks and Ctrl-Z as backslash sequences for
    // use inside a single-quoted SQL literal; for example, it's becomes it\'s. String.valueOf
    // turns null into the four-letter text null, so a missing parameter is written as that word.
    // The capacity leaves eight spare characters for added backslashes, and the StringBuilder
    // grows past that if needed.
    private static String escapeSqlString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\0': sb.append("\\0"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u001a': sb.append("\\Z"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
