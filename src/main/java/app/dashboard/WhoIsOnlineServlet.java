/*
 * Lists other users whose session row was updated within the session timeout, each with a memo
 * link and their staff name, designation and department. The query joins session to users by UID,
 * users to staff by StaffID, and staff to depts by DeptID, excluding the current user. A user
 * whose staff record or department is absent therefore drops out of the list. DISTINCT collapses a
 * user's several sessions into one row, and the text cells go through escapeHtml.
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

@WebServlet(name = "Dash_WhoIsOnline", urlPatterns = {"/Dash_WhoIsOnline", "/Dash_WhoIsOnline.jsp"})
public class WhoIsOnlineServlet extends BaseServlet {
    @Override

    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings settings) throws IOException {
        

        HttpServletRequest request;
        HttpServletResponse response;
        request=req;
        response=resp;

         AppHelper.checkSession(request, response, settings,db, 2);
        AppHelper.checkModuleAccess(request, settings, db, "21", false, false);
        StringBuilder sout = new StringBuilder();

        String qry = "";
        String SN = AppHelper.getScriptName(request);
        
        
  AppHelper.appendHtml(sout, ""
                + "<table class=\"table table-condensed table-striped table-hover advtablesorter  removeifemptybody\" >"
                + "   \t<thead>       <tr><th></th> "
                + "    <th>" + settings.getUserLabel() + "-ID</th>"
                + "     <th>" + AppHelper.translate(settings, "Name") + "</th>"
                + "    <th>" + AppHelper.translate(settings, "Designation") + "</th>"
                + "    <th>" + AppHelper.translate(settings, "Dept") + "</th>"
                + "       </tr>"
                + "       </thead>"
                + "       <tbody>");
        // getSessionTimeout fills the minutes field of an '00:MM:00' time. For example, a timeout
        // of 20 keeps sessions updated after the current UTC time minus twenty minutes.
        String sql = "SELECT DISTINCT `session`.`UID`,`staff`.`Title`,`staff`.`FirstName`,`staff`.`LastName`,`staff`.`Designation`,`depts`.`Name` as `Depts`"
                + "FROM `session`,`users`,`staff`,`depts`"
                + " where `session`.`UID`!='" + settings.getUserId() + "' "
                + " and `users`.`StaffID`=`staff`.`ID` "
                + " and `users`.`UID`=`session`.`UID` "
                + " and `staff`.`DeptID`=`depts`.`ID` "
                + " and `session`.`LastUpdated` > SUBTIME(UTC_TIMESTAMP(),'00:" + settings.getSessionTimeout() + ":00')";
        ResultSetWrapper rs = db.query(sql);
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
                    + "<td>");
// The memo icon opens IMail_compose.jsp with the row's UID as RID.
AppHelper.appendHtml(sout, ""                                
  + "<a href=\"IMail_compose.jsp?RID=" + rs.getString("UID") + "\" title=\"Send Memo\"><img class=\"taskicon\" src=\"res/img/imail.gif\" alt=\"Memo\"></a>"
                    + "</td>"
                    + "<td>" + AppHelper.escapeHtml(rs.getString("UID")) + "</td>"
                    + "<td>" + AppHelper.escapeHtml(rs.getString("Title")) + " " +  AppHelper.escapeHtml(rs.getString("FirstName")) + " " + AppHelper.escapeHtml(rs.getString("LastName")) + "</td>"
                    + "<td>" + AppHelper.escapeHtml(rs.getString("Designation")) + "</td>"
                    + "<td>" + AppHelper.escapeHtml(rs.getString("Depts")) + "</td>"
                    + "");

            AppHelper.appendHtml(sout, "</tr>");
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
        return "Dash_BankAccView";
    }
}
