/*
 * Lists the signed-in user's scheduled SMS records as an HTML table and deletes one on request.
 * renderPage sets the script name and checks access first. For any rpMode other than 1 to 5 it
 * handles an optional delete, then queries the user's remaining schedules, so the table built
 * afterwards already leaves out the deleted row. Each table row carries a delete link back to this
 * page with del=1, the record ID and the session's CSRF token, which feeds the next request into
 * the same delete branch. Two private helpers escape values for single-quoted SQL literals and for
 * HTML.
 */
package app.mail;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "User_SMS_ViewSchedules", urlPatterns = {
    "/User_SMS_ViewSchedules",
    "/User_SMS_ViewSchedules.jsp"
})
public class ViewSchedulesServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sessionSettings) {
        AppHelper.setScriptName(request, response, db, sessionSettings);
        // The access check runs before any request parameter is read or any query is made.
        AppHelper.checkAccess(request, sessionSettings, db, "212", true);
        AppHelper.getScriptName(request);
        String output = "";
        StringBuilder htmlBuffer = new StringBuilder();
        // Modes 1 to 5 leave htmlBuffer empty; only other values reach the delete-and-list branch
        // below.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        int rowNumber = 0;
        switch (rpMode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            default:
                String request_del = AppHelper.getRequestValue(request, "del");

                // A delete is attempted only when a non-null del value was sent; ID alone does
                // nothing.
                if (AppHelper.isNotNullString(request_del)) {
                    try {
                        if (false) throw new SQLException();
                        // The CSRF check comes before the ID is read. If it throws anything other
                        // than SQLException, the catch below puts its message in the footer and no
                        // delete runs.
                        AppHelper.checkCsrfToken(request, db, sessionSettings);
                        String id = AppHelper.getStringParam(request, "ID");
                        // The UserID condition limits the delete to the current user's own rows.
                        // The ID is quoted as a literal, so an ID of a'b is sent as 'a''b'.
                        db.executeUpdate(" delete from `smsschedules` where `UserID`=" + sessionSettings.getUserId() + " and `ID` ='" + escapeSqlLiteral(id) + "'");
                        // The ID is HTML-escaped here because it is echoed back into the page
                        // header.
                        sessionSettings.setHeaderBuffer("Scheduled SMS with id:" + escapeHtml(id) + " deleted");
                    } catch (SQLException e) {
                        // SQL failures are logged together with the last query and this servlet's
                        // info name.
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), e, sessionSettings, getServletInfo());
                    } catch (Exception e) {
                        sessionSettings.setFooterBuffer(e.getMessage());
                    }
                }
                // The list is read after any delete and is ordered newest ID first.
                ResultSetWrapper rs = db.query("select * from `smsschedules` where `UserID`=" + sessionSettings.getUserId() + " order by `ID` desc  ");
                AppHelper.appendHtml(htmlBuffer, "<table class=\"table table-condensed table-striped\"><thead><tr><th>S/N</th><th>" + AppHelper.translate(sessionSettings, "Description") + "</th>"
                        + "<th>" + AppHelper.translate(sessionSettings, "Schedule DateTime") + "</th>"
                        + "<th>" + AppHelper.translate(sessionSettings, "Frequency") + "</th>"
                        + "<th>" + AppHelper.translate(sessionSettings, "Message") + "</th>"
                        + "<th>" + AppHelper.translate(sessionSettings, "Reciever") + "</th>"
                        + "<th>" + AppHelper.translate(sessionSettings, "Last Executed") + "</th>"
                        + "</tr>"
                        + "</thead><tbody>");
                while (rs.next()) {
                    // rowNumber is a display counter starting at 1 and is independent of the
                    // record ID.
                    rowNumber++;
                    // The Frequency cell adds a labelled line for each of Min, Hou, Day, WeD and
                    // Mon only when that column is non-blank. The receiver cell shows ToField
                    // wrapped as Field: {x} when it is set, and otherwise the To column. Text
                    // taken from the row is HTML-escaped.
                    AppHelper.appendHtml(htmlBuffer, "<tr><td>" + rowNumber + "<a title=\"Delete Schedule Record\" href=\"User_SMS_ViewSchedules.jsp?del=1&ID=" + escapeHtml(rs.getString("ID")) + "&" + sessionSettings.csrfTokenName + "=" + sessionSettings.csrfTokenValue + "\"><img alt=\"Del\" src=\"res/img/no.gif\" class=\"taskicon\"></a></td>"
                            + "<td>" + escapeHtml(rs.getString("Description")) + "</td>"
                            + "<td>" + AppHelper.formatDisplayDate(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), rs.getString("ScheduleDateTime")) + "</td>"
                            + "<td>" + (AppHelper.isNotBlank(rs.getString("Min")) ? "<br/>Minutes: " + escapeHtml(rs.getString("Min")) : "") + ""
                            + "" + (AppHelper.isNotBlank(rs.getString("Hou")) ? "<br/>Hours: " + escapeHtml(rs.getString("Hou")) : "") + ""
                            + "" + (AppHelper.isNotBlank(rs.getString("Day")) ? "<br/>Days: " + escapeHtml(rs.getString("Day")) : "") + ""
                            + "" + (AppHelper.isNotBlank(rs.getString("WeD")) ? "<br/>Week Days: " + escapeHtml(rs.getString("WeD")) : "") + ""
                            + "" + (AppHelper.isNotBlank(rs.getString("Mon")) ? "<br/>Months: " + escapeHtml(rs.getString("Mon")) : "") + "</td>"
                            + "<td>" + escapeHtml(rs.getString("Message")) + "</td>"
                            + "<td>" + (AppHelper.isNotBlank(rs.getString("ToField")) ? "Field: {" + escapeHtml(rs.getString("ToField")) + "}" : escapeHtml(rs.getString("To"))) + "</td>"
                            + "<td>" + AppHelper.formatDisplayDate(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), rs.getString("DateTimeLastExecuted")) + "</td>"
                            + "</tr>");
                }
                AppHelper.appendHtml(htmlBuffer, "</tbody></table>");
        }
        // The translated title, the built table and rpMode are handed to writeOutput, which
        // renders the page.
        AppHelper.writeOutput(request, response, db, sessionSettings, AppHelper.translate(sessionSettings, "View Scheduled SMS"), htmlBuffer, rpMode);
    }

    // Escapes a value for use inside a single-quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled and single quotes are doubled, so O\'x becomes O\\''x. A null
        // value comes back as null.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Encodes a plain-text value for display in HTML content or attributes
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // Quotes are encoded as well as angle brackets and ampersands, so the result is usable
        // inside quoted attributes too; <b>"x" becomes &lt;b&gt;&quot;x&quot;.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        // This name is also passed to the SQL error logger in the delete branch.
        return "User_SMS_ViewSchedules";
    }
}
