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

@WebServlet(name = "Dash_TodoView", urlPatterns = {"/Dash_TodoView", "/Dash_TodoView.jsp"})
public class TodoViewServlet extends BaseServlet {
    @Override

    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings settings) throws IOException {
        

        HttpServletRequest request;
        HttpServletResponse response;
        request=req;
        response=resp;

         AppHelper.checkSession(request, response, settings,db, 2);
         AppHelper.checkModuleAccess(request, settings, db, "48", false, false);
        StringBuilder sout = new StringBuilder();

        String qry = "";
        String SN = AppHelper.getScriptName(request);

        
        AppHelper.appendHtml(sout, ""
                + "<table  class=\"table table-condensed table-striped table-hover advtablesorter  removeifemptybody\"  >"
                + "<thead>   "
                + "    <tr>"
                + "<th>" +  AppHelper.translate(settings, "Time") + "</th>"
                + "<th colspan=\"2\" >" +  AppHelper.translate(settings, "Task") + "</th>"
                + "       </tr>"
                + "</thead>"
                + "       <tbody>");
        // DATE_FORMAT with %r gives a 12-hour time with AM or PM, such as 02:30:15 PM.
        // Date(`Date`) compares only the date part, so an item dated yesterday at 23:59 is
        // excluded whatever its time.
        String sql = "SELECT `ID`, DATE_FORMAT(`Date`,'%r') as `DateTime`, `Todo` FROM `todo` " +
                "where  `UserID`='" + settings.getUserId() + "' and `DateDone` is null "
                + "and   Date(`Date`) = UTC_DATE() "
                ;
        ResultSetWrapper rs = db.query(sql + " order by   `Date` DESC");
        int i = 0;
        int toggle = 0;

        String[] rowclass = {"odd", "even"};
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
                    + "<td>" + rs.getString("DateTime") + "</td>"
                    + "<td>" + AppHelper.escapeHtml(rs.getString("Todo")) + "</td>"
                    + "<td class=\"hideonprint\"><a href=\"User_TodoDone.jsp?_durl=1&ID=" + rs.getString("ID")+ "\">"+  AppHelper.translate(settings, "Done ")+ "</a></td>"
                    + "\t   </tr>");
        }
        rs.refreshRows();
        AppHelper.appendHtml(sout, ""
                + "</tbody>     </table>");
        AppHelper.setHtmlContentType(response);
        if (settings.cacheDynamic) {
            AppHelper.setCache5Minutes(response);
        }
        AppHelper.writeBuilder(response.getWriter(), sout);
    }

    @Override
    public String getServletInfo() {
        return "Dash_TodoView";
    }
}
