/*
 * Lists every record of the `api_access` table as an HTML table for the administration screen,
 * then passes the built text to AppHelper.writeOutput with a translated title and the request's
 * rpMode. The session is checked first, and any user whose ID is not 1 is sent to
 * AppHelper.denyAccess before the query runs. Each row carries an edit link, a status icon, the
 * attached user's ID and full name, the escaped description and key, the monthly hit count and the
 * last-use time. An add link closes the page.
 */
package accessapi;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "ManAcessAPI", urlPatterns = {"/ManAcessAPI"})
public class ManageAccessApiServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        if (session.getUserId() != 1) {
            AppHelper.denyAccess();
        }
        AppHelper.getScriptName(request);
        StringBuilder output = new StringBuilder();
        // Missing or non-numeric values are read as whatever AppHelper.getIntParam returns; the
        // switch below only treats 1 to 5 specially.
        int rpMode = AppHelper.getIntParam(request, "rpMode");


        // Modes 1 to 5 add nothing, so writeOutput gets an empty body; mode 0 and any other value,
        // including negatives, build the full table.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            case 0:
            default:
                ResultSetWrapper rs = db.query("select * from `api_access` ");

                AppHelper.appendText(output, "<table class=\"advtablesorter table table-condensed table-striped  table-hover\"><thead><tr><th>ID</th><th>" + AppHelper.translate(session, "Status") + "</th>"
                        + "<th>"
                        + session.getUserLabel() + " attached to</th>"
                        + "<th>" + AppHelper.translate(session, "Desc") + "</th>"
                        + "<th>" + AppHelper.translate(session, "Key") + "</th>"
                        + "<th>" + AppHelper.translate(session, "Usage Hits this month") + "</th>"
                        + "<th>" + AppHelper.translate(session, "Last Used") + "</th>"
                        + "</tr>"
                        + "</thead><tbody>");
                // Running row number shown in the first column, counting from 1; the record's own
                // id only appears in the edit link.
                int tick = 0;
                while (rs.next()) {
                    tick++;
                    // Status 1 shows a green check, and any other value shows a red cross. The
                    // description and key are HTML-escaped, while the id and uid are written as
                    // they come.
                    AppHelper.appendText(output, "<tr><td>" + tick + "<a title=\"Edit Access API Record\" href=\"EditAccessAPI.jsp?_durl=1&ID=" + rs.getString("id") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                            + "<td>" + (rs.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                            + "<td><a href=\"Admin_UserDetails.jsp?_durl=1&ID=" + rs.getString("uid") + "\" title=\"" + AppHelper.translate(session, "Details of") + " " + AppHelper.translate(session, session.getUserLabel()) + " with ID:" + rs.getString("uid") + "\">" + rs.getString("uid") + " : " + session.getUserFullName(rs.getInt("uid")) + "</a></td>"
                            + "<td>" + AppHelper.escapeHtml(rs.getString("desc")) + "</td>"
                            + "<td>" + AppHelper.escapeHtml(rs.getString("api_key")) + "</td>"
                            + "<td>" + AppHelper.formatDecimal(rs.getString("month_hitcount")) + "</td>"
                            + "<td>" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("lasthit")) + "</td>"
                            + "</tr>");

                }
                AppHelper.appendText(output, "</tbody></table>");

                // ID=0 asks the edit page for a new record rather than an existing one.
                AppHelper.appendText(output, "<p class=\"left\"><a href=\"EditAccessAPI.jsp?_durl=1&ID=0\">" + AppHelper.translate(session, "Add Access API Token") + "</a></p>");
        }
        // The two translated words are joined with no space between them.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Manage") + AppHelper.translate(session, "Access API Token"), output, rpMode, false);
    }

    @Override
    public String getServletInfo() {
        return "ManAcessAPI";
    }
}
