/*
 * Shows a multi-select of data sources the user may combine. Once two or more are posted as
 * ModuleIDs[], it forwards to /DataQueryBaseM with them joined as the DSIDS parameter. The options
 * come from two queries: shared data sources (only with access right 44), whose values get a
 * leading "0", and admin-database data sources filtered by the user's module access. handleAction
 * returns the same page title whether it forwards or shows the form.
 */
package app.query;

import app.session.SessionSettings;

import app.db.DbConnector;

import app.db.ResultSetWrapper;

import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Lets the user pick two or more data sources and forwards them to DataQueryBaseM.
 */
@WebServlet(name = "Query_AddM", urlPatterns = {"/Query_AddM", "/Query_AddM.jsp"})
public class QueryAddMServlet extends DataQueryServlet {

    @SuppressWarnings("unused")
    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, final DbConnector db, final SessionSettings session, int dataSourceId, String modulePath, String pageTitle, String scriptName, String sourceTable) {
        String helptopic = "";
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, ("ModuleIDs[]")))) {
            Object id = null;
            String[] query = AppHelper.getParamValues(request, "ModuleIDs[]");

            if (query != null) {

                // Forwarding needs more than one selection; a single choice falls through and the
                // form is shown again.
                if (query.length > 1) {
                    // For example, a post of "5" and "012" gives "/DataQueryBaseM?DSIDS=5,012".
                    String _sdparams = AppHelper.joinArray(",", query);
                    AppHelper.forwardPage(request, response, ("/DataQueryBaseM") + ("?DSIDS=") + (_sdparams));

                    return (("Create Joined Query/Report"));
                }

            }
        }

        AppHelper.appendString(output, "<form method=\"post\"     action=\"Query_AddM.jsp\" rpMode=\"4\"  id=\"" + (pageTitle) + ("regeditform\" targetcontainer=\"1\" >"));
        AppHelper.hiddenFormFields(output, pageTitle, session);

        AppHelper.appendString(output, ("<h3>") + (AppHelper.translate(session, "Select 2 or more datasources")) + ("</h3>") + ("<label>") + ("<select class=\"select2\" name=\"ModuleIDs[]\" multiple >") + ("<option value=\"\" >") + (AppHelper.translate(session, "Select ")) + ("</option>"));
        String fObj2 = "";

        if (session.isAccessAllowed(44)) {

            String xMainQuery = ("SELECT * FROM `shareddatabase` where  1 >0");//main query
            // Only shared sources for the session's location, or for location 0, are listed.
            String mysql_query_filter = (" and " + "(`LocationID`=") + (session.getLocationId()) + (" OR " + "`LocationID`=0)");//branch filter
            //first query
            String share_sql = ((xMainQuery) + (mysql_query_filter)) + " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%," + (session.getUserId() + "") + ",%' )";
            ResultSetWrapper rs = db.query(share_sql);

            while (rs.next()) {

                // The leading "0" is added to the shared source ID, so ID 12 is posted as "012".
                fObj2 += (("<option value=\"0" + (rs.getString("ID")) + "\" >") + (rs.getString("Description"))) + ("</option>");

            }
        }

        // The user's access list is flattened into one string, which anyInCsv checks against each
        // data source's MID.
        String moduleAccess = AppHelper.joinAccessList(":", ",", session.getAccessList());
        ResultSetWrapper rs = db.query(("SELECT * FROM `" + (session.adminDbName) + "`.`cquery_datasource`") + (" " + " ")
                + " order by " + ("`") + ("ID") + ("`") + " ASC  ");

        while (rs.next()) {
            // Data sources whose MID shares no entry with the user's access list are not offered.
            if (!AppHelper.anyInCsv(rs.getString("MID"), moduleAccess)) {
                continue;
            }
            String str = session.stripSpanTag(rs.getString("Description"));
            fObj2 += (("<option value=\"" + (rs.getString("ID")) + "\" >") + (str)) + ("</option>");
        }

        AppHelper.appendString(output, fObj2);
        rs.refreshRows();

        AppHelper.appendString(output, ("</select></label><div class=\"\"><input type=\"submit\" class=\"btn btn-primary\"  value=\"Compose\"    /></div></form>"));

        return (("Create Joined Query/Report"));
    }

    @Override
    public String getServletInfo() {
        return ("Query_AddM");
    }
}
