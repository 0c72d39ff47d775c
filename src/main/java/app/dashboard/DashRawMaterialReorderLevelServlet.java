/*
 * Lists raw-material stocks at one location that DefaultReport.buildRawmStocksQuery returns with
 * Status and Reorder both set to 1, sorted from fewest units in stock. The location comes from the
 * request filter, or from the session's own location when the filter is blank, and a picker
 * reloads the widget for another location. Each row shows the stock id, material, warehouse,
 * formatted quantity, reorder level and a link to the supplier details. Text columns pass through
 * escapeHtml.
 */
package app.dashboard;

import app.db.DbConnector;
import java.io.IOException;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Dash_RawMStockReoderLevel", urlPatterns = {"/Dash_RawMStockReoderLevel", "/Dash_RawMStockReoderLevel.jsp"})
public class DashRawMaterialReorderLevelServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) throws IOException {

        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModulePrivilege(request, settings, db, "130,131", false, false);
        StringBuilder filtercontents = new StringBuilder();
        Map<String, String> criteria = new HashMap<String, String>();
        String querystring = "";

        AppHelper.getScriptName(request);

        // If the filter gives a blank value, the session location is used instead, so by default
        // the list is scoped to the user's own location rather than to all locations.
        String LocationID = AppHelper.locationFilterValue(request, settings, db, "130");
        if (AppHelper.isBlank(LocationID)) {
            LocationID = settings.getLocationId() + "";
        }
        // The same "130" id passed to locationFilterValue is passed to the picker, so the list of
        // choices and the filter read match.
        AppHelper.writeLocationPicker(filtercontents, settings, LocationID, "130", "pU.getData(this,'Dash_RawMStockReoderLevel.jsp?LocationID='+this.value); ");

        AppHelper.appendHtml(filtercontents, "\t\t<table    class=\"table table-condensed table-striped table-hover advtablesorter  removeifemptybody\" >  \n"
                + "<thead>   \t <tr>\t\t\t\t\n"
                + "<th>" + AppHelper.translate(settings, "Stock ID") + "</th>"
                + "<th  >" + settings.getMaterialLabel() + "</th>"
                + "<th  >" + settings.getWareHouseLabel() + "</th>"
                + "<th>" + AppHelper.translate(settings, "Units In Stock") + "</th>"
                + "<th>" + AppHelper.translate(settings, "ReOrder Level") + "</th>"
                + "<th>" + settings.getSupplierLabel() + "</th>"
                + "    \n"
                + "</tr> \n"
                + "       </thead>"
                + "       <tbody>");

        ResultSetWrapper DH_rst;
        if (AppHelper.isNotBlank(LocationID)) {
            criteria.put("LocationID", LocationID);
        }
        if (AppHelper.isNotBlank(settings.allowedLocations)) {
            criteria.put("LocationIDs", settings.allowedLocations);
        }
        // Status and Reorder are fixed at 1 on every request. Only the location keys depend on
        // input.
        criteria.put("Status", "1");
        criteria.put("Reorder", "1");

        querystring = "SELECT  " + DefaultReport.buildRawmStocksQuery(criteria);
        // The sort is appended after the built query, so rows with the lowest UnitsInStock appear
        // first.
        querystring += " order by `stocks_rawm`.`UnitsInStock` asc ";
        DH_rst = db.query(querystring);
        int rowcount = 0;
        int clrCount = 0;

        // clrCount starts at 0 and flips before each row, so the first row uses tablClasses[1],
        // "even", the second "odd", and so on alternately.
        String tablClasses[] = {"odd", "even"};
        while (DH_rst.next()) {
            clrCount = clrCount == 1 ? 0 : 1;
            rowcount++;
            // The quantity cell combines the rounded UnitsInStock with the row's Measure column.
            // The supplier cell links to Supp_Details.jsp with the row's SupplierID.
            AppHelper.appendHtml(filtercontents, "<tr class=\"" + tablClasses[clrCount] + "\">"
                            + "\t\t\t\t\t\t<td>" + DH_rst.getString("ID") + "</td>"
                            + "\t\t\t\t\t\t<td>" + escapeHtml(DH_rst.getString("RawMaterial")) + "</td>"
                            + "\t\t\t\t\t\t<td>" + escapeHtml(DH_rst.getString("WareHouse")) + "</td>"
                            + "\t\t\t\t\t\t<td>" + AppHelper.formatQuantity(DH_rst.getRoundedDouble("UnitsInStock"), DH_rst.getString("Measure")) + "</td>"
                            + "\t\t\t\t\t\t<td>" + DH_rst.getString("ReOderLevel") + "</td>"
                            + "<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + DH_rst.getString("SupplierID") + "\"  title=\"" + settings.getSupplierLabel() + " Details: ID=" + DH_rst.getString("SupplierID") + "\"> " + escapeHtml(DH_rst.getString("Supplier")) + "</a></td>"
                            + "\t\t\t\t\t\t</tr>       ");

        }
        DH_rst.refreshRows();
        AppHelper.appendHtml(filtercontents, "</tbody>   \n    "
                + " </table>  \n");

        AppHelper.setHtmlContentType(response);
        if (settings.cacheDynamic) {
            AppHelper.setCache5Minutes(response);
        }
        AppHelper.writeBuilder(response.getWriter(), filtercontents);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Reports_PeriodicFsummaryDetails";
    }

    // Each &, <, >, double quote and single quote becomes its HTML entity, and all other chars are
    // copied unchanged, so "O'Neil" becomes "O&#39;Neil". A null input returns null.
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
