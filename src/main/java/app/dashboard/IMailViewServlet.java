/*
 * Produces an HTML table fragment, with no page frame, of the session user's messages dated today
 * in UTC, at most 20, ordered by Status ascending and then by DateTime_ newest first. Each row
 * shows the offset-adjusted time, a shortened sender name and a linked, shortened subject, and the
 * fragment is written straight to the response.
 */
package app.dashboard;

import app.db.DbConnector;
import java.io.IOException;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_Imailview", urlPatterns = {"/Dash_Imailview", "/Dash_Imailview.jsp"})
public class IMailViewServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings s) throws IOException {
        // The session check, with the extra argument 2, and the access check for module id "46"
        // both run before any query.
        AppHelper.checkSession(request, response, s, db, 2);
        AppHelper.checkModuleAccess(request, s, db, "46", false, false);

        // ===== Variable declarations =====
        StringBuilder ot = new StringBuilder();
        String text = "";

        AppHelper.appendHtml(ot, new StringBuilder().append("<table  class=\"advtablesorter table table-condensed table-striped table-hover removeifemptybody\"  >     <thead><tr><th>")
                .append(AppHelper.translate(s, "Time")).append("</th>")
                .append("<th>").append(AppHelper.translate(s, "Sender's Name")).append("</th>")
                .append("<th>").append(AppHelper.translate(s, "Subject")).append("</th>")
                .append("</tr>").append("</thead>").append("<tbody>").toString());
        String queryString = "SELECT * FROM `message` where `ReceiverID`=" + s.getUserId() + "";
        // DateTime is compared with UTC_DATE(), so only messages whose DateTime equals today's UTC
        // date appear; DateTime_ is a separate column, used for sorting and display.
        ResultSetWrapper rs = db.query(queryString + " and   `DateTime` = UTC_DATE() order by `Status` asc, `DateTime_` desc limit 20");
        int itmCounter = 0;
        int i = 0;
        int u = 0;
        while (rs.next()) {
            if (i == 1) {
                i = 0;
            } else {
                i = 1;
            }
            itmCounter++;
            String statTxt = "";
            // Status 1 leaves the subject cell without a class; any other value gives it the
            // "munread" class.
            if (rs.getByte("Status") == 1) {
                statTxt = "";
            } else {
                statTxt = "munread";
                u++;
            }
            // The sender name is cut to 20 characters and the subject to 70 before escaping; each
            // row links to the inbox details page by message ID, with _durl=1.
            AppHelper.appendHtml(ot, new StringBuilder().append("<tr><td>").append(AppHelper.formatDateWithOffset(s.timeZoneOffset, rs.getString("DateTime_"))).append("</td>").append("<td>")
                    .append(AppHelper.escapeHtml(AppHelper.substringRange(rs.getString("Name"), 0, 20))).append("</td>").append("<td class=\"").append(statTxt).append("\"><a href=\"IMail_inboxdetails.jsp?_durl=1&ID=")
                    .append(rs.getString("ID")).append("\">").append(AppHelper.escapeHtml(AppHelper.substringRange(rs.getString("Subject"), 0, 70))).append("</a></td>").append("</tr>").toString());
        }
        rs.refreshRows();
        AppHelper.appendHtml(ot, "</tbody>    </table>");

        // ===== Closing logic =====
        AppHelper.setHtmlContentType(response);
        // The two-minute cache setting is applied only when the session's cacheDynamic flag is
        // set.
        if (s.cacheDynamic) {
            AppHelper.setCache2Minutes(response);
        }
        AppHelper.writeBuilder(response.getWriter(), ot);
    }

    @Override
    public String getServletInfo() {
        return "Dash_Imailview";
    }
}
