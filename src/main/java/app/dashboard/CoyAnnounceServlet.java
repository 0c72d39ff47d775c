/*
 * Shows the announcements whose display window contains the current UTC time and that target the
 * session's location or all locations, most recently updated first. The table, header included, is
 * emitted only when at least one row matches, so an empty result yields an empty body. The headers
 * are still set either way.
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

@WebServlet(name = "Dash_CoyAnnounce", urlPatterns = {"/Dash_CoyAnnounce", "/Dash_CoyAnnounce.jsp"})
public class CoyAnnounceServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings settings) throws IOException {
        

        HttpServletRequest request;
        HttpServletResponse response;
        request=req;
        response=resp;

         // Only the session is checked here; there is no module-access call as in the other
         // dashboard panels.
         AppHelper.checkSession(request, response, settings,db, 2);

        StringBuilder sout = new StringBuilder();

        String qry = "";
        String SN = AppHelper.getScriptName(request);
        // LocationID 0 matches every session location, so such an announcement shows everywhere.
        // The ShowFrom–ShowTo window is inclusive at both ends and compared against
        // UTC_TIMESTAMP().
        String sql = "SELECT `Subject`, `Body` FROM `userannouncements` "
                + "where (`LocationID`=0 OR `LocationID`=" + settings.getLocationId() + ") "
                + "and `ShowFrom`<=UTC_TIMESTAMP() and UTC_TIMESTAMP()<=`ShowTo` ";
        ResultSetWrapper rs = db.query(sql + " order by   `LastUpdate` DESC");
        int i = 0;
        int toggle = 0;

        String[] rowclass = {"odd", "even"};
        // getRowCount is read before iterating, so nothing at all, not even the header, is written
        // when no rows match.
        if (rs.getRowCount() > 0) {
            AppHelper.appendHtml(sout, ""
                    + "<table   class=\"table table-condensed table-striped table-hover\" >"
                    + "     <thead><tr><th>" +  AppHelper.translate(settings, "Subject") + "</th>"
                    + "<th>" +  AppHelper.translate(settings, "Message") + "</th>"
                    + "</tr>"
                    + "</thead>"
                    + "<tbody>");
            while (rs.next()) {

                // The first row gets rowclass[1] ("even"), then the class alternates.
                if (toggle == 1) {
                    toggle = 0;
                } else {
                    toggle = 1;
                }
                i++;

                AppHelper.appendHtml(sout, ""
                        + "<tr class=\"" + rowclass[toggle] + "\">"
                        + "     <td>" + rs.getString("Subject") + "</td>"
                        + "<td>" + rs.getString("Body") + "</td>"
                        + "\t   </tr>");
            }
            AppHelper.appendHtml(sout, ""
                    + "</tbody>   "
                    + " </table>");
        }
        rs.refreshRows();
        // Content type and cache headers are set even when sout is empty.
        AppHelper.setHtmlContentType(response);

        if (settings.cacheDynamic) {
            AppHelper.setCache5Minutes(response);
        }
        AppHelper.writeBuilder(response.getWriter(), sout);
    }

    @Override
    public String getServletInfo() {
        return "Dash_SchoolAnnounce";
    }
}
