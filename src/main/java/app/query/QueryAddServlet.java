/*
 * Builds a single-select of shared and admin data sources the user may use, and forwards to the
 * posted ModulePath. Both queries run before the request is read, because the forward target must
 * be one of the paths just collected in offered. A blank or unknown path falls back to showing the
 * form. Shared sources map to CustomModule_Records_Query with their ID as SDID; admin data sources
 * map to their ModulePath column.
 */
package app.query;

import app.session.SessionSettings;

import app.db.DbConnector;

import app.db.ResultSetWrapper;

import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import java.util.HashSet;
import java.util.Set;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Lets the user pick a data source (shared or local) and forwards to the chosen module path.
 */
@WebServlet(name = "Query_Add", urlPatterns = {"/Query_Add", "/Query_Add.jsp"})
public class QueryAddServlet extends DataQueryServlet {

    @SuppressWarnings("unused")
    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, final DbConnector db, final SessionSettings session, int dataSourceId, String modulePath, String pageTitle, String scriptName, String sourceTable) {
        String helptopic = "";
        String fObj2 = "";
        Set<String> offered = new HashSet<>(); // the datasource paths the list offers; only these are forwarded to

        // Shared sources, and therefore their paths, are offered only with access right 44.
        if (session.isAccessAllowed(44)) {

            String xMainQuery = ("SELECT * FROM `shareddatabase` where  1 >0");//main query
            String mysql_query_filter = (" and " + "(`LocationID`=") + (session.getLocationId()) + (" OR " + "`LocationID`=0)");//branch filter
            //first query
            String share_sql = ((xMainQuery) + (mysql_query_filter)) + " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%," + (session.getUserId() + "") + ",%' )";
            ResultSetWrapper rs = db.query(share_sql);

            while (rs.next()) {

                // Shared ID 12 becomes "CustomModule_Records_Query?SDID=12", and this exact string
                // is both recorded and used as the option value.
                String path = "CustomModule_Records_Query?SDID=" + (rs.getString("ID"));
                offered.add(path);
                fObj2 += (("<option value=\"" + path + "\" >") + (rs.getString("Description"))) + ("</option>");

            }
        }

        String moduleAccess = AppHelper.joinAccessList(":", ",", session.getAccessList());
        ResultSetWrapper rs = db.query(("SELECT * FROM `" + (session.adminDbName) + "`.`cquery_datasource`") + (" " + " ")
                + " order by " + ("`") + ("ID") + ("`") + " ASC  ");

        while (rs.next()) {
            // Data sources whose MID shares no entry with the user's access list are neither
            // listed nor allowed as a forward target.
            if (!AppHelper.anyInCsv(rs.getString("MID"), moduleAccess)) {
                continue;
            }
            String str = session.stripSpanTag(rs.getString("Description"));
            offered.add(rs.getString("ModulePath"));
            fObj2 += (("<option value=\"" + (rs.getString("ModulePath")) + "\" >") + (str)) + ("</option>");
        }

        rs.refreshRows();

        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ModulePath"))) {
            String query = AppHelper.getRequestParam(request, "ModulePath");
            // The posted value must equal an offered string exactly. A path listed only for
            // another user, or one with added spaces, is not forwarded, and the form is shown
            // instead.
            if (AppHelper.isNotBlank(query) && offered.contains(query)) {
                AppHelper.forwardPage(request, response, ("/") + (query));
                // After the forward, finishResponse is called with output, and the method returns
                // before any form markup is built.
                AppHelper.finishResponse(response, output);
                return (("Create Query/Report"));
            }
        }
        AppHelper.appendString(output, "<form method=\"post\"     action=\"Query_Add.jsp\" rpMode=\"4\"  id=\"" + (pageTitle) + ("regeditform\" targetcontainer=\"1\" >"));
        AppHelper.hiddenFormFields(output, pageTitle, session);

        AppHelper.appendString(output, "<label><select name=\"ModulePath\" ><option value=\"\" >" + (AppHelper.translate(session, "Select datasource")) + ("</option>"));
        AppHelper.appendString(output, fObj2);

        AppHelper.appendString(output, ("</select></label><div class=\"\"><input type=\"submit\" class=\"btn btn-primary \"  value=\"Compose\"    /></div></form>"));

        return (("Create Query/Report"));
    }

    @Override
    public String getServletInfo() {
        return ("Query_Add");
    }
}
