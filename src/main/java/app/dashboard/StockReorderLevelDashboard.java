/*
 * Renders an HTML fragment listing active stock rows selected by the "Reorder" key of
 * DefaultReport.stockQuery, with the fewest units in stock first. The flow mirrors the expiry
 * dashboard: session and privilege checks, location resolution, a location selector that reloads
 * the page, the table header, one row per result, and then a single write of the collected output
 * with optional caching.
 */
package app.dashboard;

import app.session.SessionSettings;
import java.io.IOException;

import app.db.DbConnector;

import app.db.ResultSetWrapper;

import app.web2.AppHelper;

import app.web2.BaseServlet;

import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Dash_StockReoderLevel", urlPatterns = {"/Dash_StockReoderLevel", "/Dash_StockReoderLevel.jsp"})
public class StockReorderLevelDashboard extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, final DbConnector db, final SessionSettings session) throws IOException {

        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModulePrivilege(request, session, db, ("102,103"), false, false);
        StringBuilder out = new StringBuilder();

        String data = "";
        AppHelper.getScriptName(request);
        String xLocationID = AppHelper.locationFilterValue(request, session, db, ("102"));

        // A blank location filter falls back to the session's location, so LocationID is always
        // put into the filter below.
        if (AppHelper.isBlank(xLocationID)) {
            xLocationID = session.getLocationId() + ("");
        }

        // Changing the selector reloads this page with the chosen LocationID. The URL uses the
        // "Dash_StockReoderLevel" spelling, which matches this servlet's own URL patterns.
        AppHelper.addLocationSelectFull(out, session, xLocationID, ("102"), "pU.getData(this,'Dash_StockReoderLevel.jsp?LocationID='+this.value); ");
        // The header order must match the cells each row writes: ID, product, warehouse, units,
        // reorder level, supplier.
        AppHelper.appendString(out, "\t\t<table  class=\"table table-condensed table-striped table-hover advtablesorter  removeifemptybody\"   >  \n"
                + "<thead>   \t <tr>\t\t\t\t\n"
                + "<th>" + (AppHelper.translate(session, "Stock ID")) + ("</th>") + ("<th  >") + (session.getProductLabel()) + ("</th>") + ("<th  >") + (session.getWareHouseLabel()) + ("</th>") + ("<th>") + (AppHelper.translate(session, "Units In Stock")) + ("</th>") + ("<th>") + (AppHelper.translate(session, "Re-Order Level")) + ("</th>") + ("<th>") + (session.getSupplierLabel()) + ("</th>") + "    \n" + "</tr> \n" + "       </thead>" + "       <tbody>");

        int i = 0;
        int c = 0;
        String[] stripes = {"odd", "even"};
        Map dfilt = new HashMap<>();

        if (AppHelper.isNotBlank(xLocationID)) {
            dfilt.put(("LocationID"), xLocationID);
        }

        if (AppHelper.isNotBlank(session.allowedLocations)) {
            dfilt.put(("LocationIDs"), session.allowedLocations);
        }

        // "Reorder" is the only filter key that differs from the expiry dashboard's location and
        // status keys.
        dfilt.put(("Reorder"), "1");
        dfilt.put(("Status"), "1");

        // Sorting ascending on stocks.UnitsInStock puts the scarcest items at the top of the
        // table.
        ResultSetWrapper rs = db.query("SELECT  " + (DefaultReport.stockQuery(dfilt)) + (("") + (" order by " + ("`stocks`.`UnitsInStock`") + (" asc "))));

        while (rs.next()) {
            // alternate the row stripe, starting with "even"
            if (c == 1) {
                c = 0;
            } else {
                c = 1;
            }
            i++;
            AppHelper.appendString(out, "<tr class=\"" + (stripes[c]) + ("\">")
                    + ("\t\t\t\t\t\t<td>") + (rs.getString("ID")) + ("</td>")
                    + ("\t\t\t\t\t\t<td>") + (rs.getString("Product")) + ("</td>")
                    + ("\t\t\t\t\t\t<td>") + (rs.getString("WareHouse")) + ("</td>")
                    + ("\t\t\t\t\t\t<td>") + (AppHelper.formatAmountSuffix(rs.getRoundedDouble("UnitsInStock"), rs.getString("Measure"))) + ("</td>")
                    + ("\t\t\t\t\t\t<td>") + (rs.getString("ReOderLevel")) + ("</td>")
                    + ("<td><a href=\"Supp_Details.jsp?_durl=1&ID=") + (rs.getString("SupplierID")) + ("\"  title=\"")
                    + (session.getSupplierLabel()) + (" Details: ID=") + (rs.getString("SupplierID")) + ("\"> ") + (rs.getString("Supplier")) + ("</a></td>")
                    + ("\t\t\t\t\t\t</tr>       "));

        }

        rs.refreshRows();
        AppHelper.appendString(out, ("</tbody>   \n     </table>  \n"));

        AppHelper.setHtmlContentType(response);

        // Cache headers are sent only when the session enables caching of dynamic content.
        if (session.cacheDynamic) {
            AppHelper.setCache5Minutes(response);
        }
        AppHelper.writeBuilder(response.getWriter(), out);
    }

    @Override
    public String getServletInfo() {
        return (("Reports_PeriodicFsummaryDetails"));
    }
}
