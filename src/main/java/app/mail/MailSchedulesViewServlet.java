/*
 * Lists the signed-in user's scheduled e-mails as an HTML table, highest ID first, and can delete
 * one of them just before listing. Each request first passes the session and privilege checks,
 * then rpMode picks the branch: modes 1 to 5 leave the body empty, and any other value runs the
 * optional delete followed by the listing. Each row carries a delete link back to this same page
 * with del=1, the row ID and the session's CSRF token, so a click re-enters the default branch and
 * its delete step. The built markup goes to AppHelper.writeOutput together with the mode.
 */
package app.mail;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.AppHelper;
import app.web2.WebUtils;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "User_Mail_ViewSchedules", urlPatterns = {"/User_Mail_ViewSchedules", "/User_Mail_ViewSchedules.jsp"})
public class MailSchedulesViewServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector database, SessionSettings session) {
        AppHelper.checkSession(request, response, session, database);
        // Access to this page requires the privilege for module 82.
        AppHelper.checkModulePrivilege(request, session, database, "82", true);
        AppHelper.getScriptName(request);

        String accessCsv = "";
        StringBuilder finalOut = new StringBuilder();
        // Any value other than 1 to 5 falls through to the default branch, which does all the work
        // here.
        int pageMode = WebUtils.getIntParam(request, "rpMode");

        switch (pageMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                ResultSetWrapper result;

                // a "del" parameter removes the given schedule before listing
                if (WebUtils.isNotNullString(WebUtils.getRequestValue(request, "del"))) {
                    try {
                        if (false) throw new SQLException();
                        // The token is checked before the delete, so a missing or wrong token
                        // throws, its message lands in the footer and nothing is removed, while
                        // the listing below still runs.
                        WebUtils.checkCsrfToken(request, database, session);
                        String ID = WebUtils.getAttrString(request, "ID");

                        // The UserID condition limits the delete to the caller's own schedules, so
                        // an ID owned by someone else matches no row; ID is passed through
                        // escapeSql because it sits inside single quotes.
                        database.executeUpdate(" delete from `mailschedules` where `UserID`=" + session.getUserId() + " and `ID` ='" + escapeSql(ID) + "'");
                        // The header message is set whatever the number of affected rows, since
                        // the update's result is not read.
                        session.setHeaderBuffer("Scheduled E-Mail with id:" + ID + " deleted");
                    } catch (SQLException ae) {
                        WebUtils.logSqlErrorNamed(database.getLastQuery(), ae, session, getServletInfo());
                    } catch (Exception ex) {
                        session.setFooterBuffer(ex.getMessage());
                    }
                }

                // The query runs after the delete step, so a schedule removed by this request no
                // longer appears.
                result = database.query("select * from `mailschedules` where `UserID`=" + session.getUserId() + " order by `ID` desc  ");

                // Header cells are translated per session; the first column is a running serial
                // number, not the database ID.
                WebUtils.appendString(finalOut,
                        "<table class=\"table table-condensed table-striped\"><thead><tr><th>S/N</th><th>" +
                                AppHelper.translate(session, "Description") + "</th>" +
                                "<th>" + AppHelper.translate(session, "Schedule DateTime") + "</th>" +
                                "<th>" + AppHelper.translate(session, "Frequency") + "</th>" +
                                "<th>" + AppHelper.translate(session, "Subject") + "</th>" +
                                "<th>" + AppHelper.translate(session, "Message") + "</th>" +
                                "<th>" + AppHelper.translate(session, "Reciever") + "</th>" +
                                "<th>" + AppHelper.translate(session, "Last Executed") + "</th>" +
                                "</tr></thead><tbody>");
                // count starts at 0 and is raised before each row is written, so the first row
                // shows 1 whatever its ID.
                int count = 0;
                while (result.next()) {
                    count++;
                    // The frequency cell adds one line per non-blank field among Min, Hou, Day,
                    // WeD and Mon; for example Min "0" and Hou "9" with the rest blank give
                    // "<br/>Minutes: 0<br/>Hours: 9". The delete link carries the CSRF token name
                    // and value so the follow-up request passes checkCsrfToken.
                    WebUtils.appendString(finalOut, "<tr><td>" + count +
                            "<a title=\"Delete Schedule Record\" href=\"User_Mail_ViewSchedules.jsp?del=1&ID=" + result.getString("ID") + "&" + session.csrfTokenName + "=" + session.csrfTokenValue + "\">" +
                            "<img alt=\"Del\" src=\"res/img/no.gif\" class=\"taskicon\"></a></td>" +
                            "<td>" + AppHelper.escapeHtml(result.getString("Description")) + "</td>" +
                            "<td>" + AppHelper.formatDateHmPattern(session.timeZoneOffset, session.getDateFormat(), result.getString("ScheduleDateTime")) + "</td>" +
                            "<td>" +
                            (WebUtils.isNotBlank(result.getString("Min")) ? ("<br/>Minutes: " + result.getString("Min")) : "") +
                            (WebUtils.isNotBlank(result.getString("Hou")) ? ("<br/>Hours: " + result.getString("Hou")) : "") +
                            (WebUtils.isNotBlank(result.getString("Day")) ? ("<br/>Days: " + result.getString("Day")) : "") +
                            (WebUtils.isNotBlank(result.getString("WeD")) ? ("<br/>Week Days: " + result.getString("WeD")) : "") +
                            (WebUtils.isNotBlank(result.getString("Mon")) ? ("<br/>Months: " + result.getString("Mon")) : "")
                            + "</td>" +
                            "<td>" + AppHelper.escapeHtml(result.getString("Subject")) + "</td>" +
                            "<td>" + AppHelper.escapeHtml(result.getString("Message")) + "</td>" +
                            "<td>" + AppHelper.translate(session, "Field") + ": {" + result.getString("ToField") + "}" + "</td>" +
                            "<td>" + AppHelper.formatDateHmPattern(session.timeZoneOffset, session.getDateFormat(), result.getString("DateTimeLastExecuted")) + "</td></tr>");
                }

                // The table is closed even when no rows were read, leaving only the header row.
                WebUtils.appendString(finalOut, "</tbody></table>");
                break;
        }
        AppHelper.writeOutput(request, response, database, session, AppHelper.translate(session, "View Scheduled E-Mail"), finalOut, pageMode
        );
    }

    // Escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSql(String value) {
        // A null value comes back as null rather than as an empty string.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, then each single quote becomes two, so O'Neil becomes
        // O''Neil and a\b becomes a\\b; neither replacement adds the other's character, so the
        // order does not change the result.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // This name labels SQL errors logged by the delete step.
        return "User_Mail_ViewSchedules";
    }
}
