/*
 * Lists every storefront page in one sortable table. Each row's serial number links to the edit
 * and preview servlets for that row. Stored type and displayat ints are turned into the same
 * labels the forms use, and a count of the rows printed follows the table. The listing is built
 * for every rpMode; the value is only passed on to writeOutput.
 */
package storefront;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "SF_Page_View", urlPatterns =
{
    "/SF_Page_View", "/SF_Page_View.jsp"
})
public class PageViewServlet extends BaseServlet
{
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector conn, SessionSettings session)
    {
        AppHelper.checkSession(request, response, session, conn);
        AppHelper.checkModuleAccess(request, session, conn, "268", true);
        AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int viewMode = AppHelper.getIntParam(request, "rpMode");

        // There is no filter or order clause, so rows appear in whatever order the database
        // returns them.
        ResultSetWrapper rs = conn.query("select * from `storefront_pages`");

        int numRows = 0;

        AppHelper.appendString(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"1\">SN</th><th st=\"0\">Type</th><th st=\"0\">Name</th><th st=\"0\">Link Name</th><th st=\"0\">Title</th><th st=\"0\">Display At</th><th st=\"0\">Last Edited</th></tr></thead><tbody>");
        // numRows counts rows as they are written, so the total below matches the table without a
        // second query.
        while (rs.next())
        {
            numRows++;
            String type="";
            // Values outside 0 to 3 for type, or 0 to 5 for displayat, match no case in either
            // switch and leave an empty cell.
            switch(rs.getInt("type")){
                case 0: type="Fragment";break;
                case 1: type="With Sidebar";break;
                case 2: type="FullWidth";break;
                case 3: type="Blog Post";break;
            }
            String displayat="";
             switch(rs.getInt("displayat")){
                case 0: displayat="Every Where";break;
                case 1: displayat="Top Menu";break;
                case 2: displayat="Footer Menu";break;
                case 3: displayat="Top and Footer Menu";break;
                case 4: displayat="Sidebar Menu";break;
                case 5: displayat="Top and Sidebar Menu";break;
            }
           
            // The ID parameter in both links is the row's sn, which the edit and preview servlets
            // use in their where clauses.
            AppHelper.appendString(sb, "<tr><td>" + rs.getString("sn") + "<a href=\"SF_Page_Edit.jsp?_durl=1&ID=" + rs.getString("sn") + "\" title=\"" + AppHelper.translate(session, "Edit") + " Page with ID:" + rs.getString("sn") + "\"><i class=\"taskicon fa fa-pencil\"/></a><a href=\"SF_Page_Preview.jsp?_durl=1&ID=" + rs.getString("sn") + "\" title=\"" + AppHelper.translate(session, "Preview") + "  Page ID:" + rs.getString("sn") + "\"><i class=\"taskicon  fa fa-eye\"/></a></td>" +

            "<td>" + type + "</td>" +
            "<td>" + rs.getString("name") + "</td>" +
            "<td>" + rs.getString("urlname") + "</td>" +
            "<td>" + rs.getString("title") + "</td>" +

              "<td>" + displayat + "</td>" +

            "<td>" + rs.getString("lastmodified") + "</td>" + "</tr>");

        }
        AppHelper.appendString(sb, "</tbody></table></div>");

        // formatCount takes a double, so the int count is widened: 12 rows are passed as 12.0 for
        // that helper to format.
        AppHelper.appendString(sb, AppHelper.totalsHtml(session, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), AppHelper.formatCount((double) numRows)));
      

        // Called once the loop has read every row.
        rs.refreshRows();
        AppHelper.writeOutput(request, response, conn, session, AppHelper.translate(session, "View") + " " + AppHelper.translate(session, "Pages"), sb, viewMode, false);



    }

    @Override
    public String getServletInfo()
    {
        return "SF_Page_View";
    }
}
