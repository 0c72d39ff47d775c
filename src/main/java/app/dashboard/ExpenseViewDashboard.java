/*
 * Renders the ten latest expense records as a dashboard table, with a location picker above it.
 * The location picked in the request and the session's allowed locations go into a filter map for
 * DefaultReport.buildExpenseQuery. That text is completed with a descending ID sort and a 10-row
 * limit. The table header is written before the query runs, so the table is emitted even when no
 * rows come back. Output collects in one StringBuilder that is written after the headers are set.
 */
package app.dashboard;

import jakarta.servlet.annotation.WebServlet;
import java.io.IOException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Dash_ExpenseView", urlPatterns = {"/Dash_ExpenseView", "/Dash_ExpenseView.jsp"})
public class ExpenseViewDashboard extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbObj, SessionSettings settings) throws IOException {

        AppHelper.checkSession(request, response, settings, dbObj, 2);

        AppHelper.checkModuleAccess(request, settings, dbObj, "11", false, false);

        StringBuilder sBuilder = new StringBuilder();
        String startDate = "";
        AppHelper.getScriptName(request);

        // Here the location filter and picker are always used; no setting gates them.
        String locationID = AppHelper.locationFilter(request, settings, dbObj);

        AppHelper.writeLocationPicker(sBuilder, settings, locationID, null, "pU.getData(this,'Dash_ExpenseView.jsp?LocationID='+this.value); ");
        AppHelper.appendHtml(sBuilder, "<div class='clear mb10'></div>");

        AppHelper.appendHtml(sBuilder, "<div class=\"table-responsive\"><table   class=\"table table-condensed table-striped table-hover removeifemptybody\" >"
                + "<thead>" + "       <tr>"
                + "<th>" + AppHelper.translate(settings,"Purpose") + "</th>"
                + "<th>" + AppHelper.translate(settings,"Amount") + "</th>"
                + "<th>" + AppHelper.translate(settings,"Status") + "</th>"
                + "<th>" + AppHelper.translate(settings,"Date") + "</th>"
                + "<th>" + AppHelper.translate(settings,"Beneficiary") + "</th>"
                + "<th>UID</th>"
                + "       </tr></thead>"
                + "       <tbody>");

        Map paramMap = new HashMap();

        // LocationID holds the single picked location and LocationIDs holds the session's allowed
        // set. Each key is added only when AppHelper.hasValue accepts its value.
        if (AppHelper.hasValue(locationID)) {
            paramMap.put("LocationID", locationID);
        }
        if (AppHelper.hasValue(settings.allowedLocations)) {
            paramMap.put("LocationIDs", settings.allowedLocations);
        }

        // The ExpenseEditLimit setting value and true are passed to the builder. Sorting by ID
        // descending with limit 10 returns the ten highest IDs; with IDs 1 to 25, for example,
        // that is 25 down to 16.
        ResultSetWrapper rec = dbObj.query("SELECT " + DefaultReport.buildExpenseQuery(true, settings.getSettingOrZero("ExpenseEditLimit"), paramMap) + " order by `ID` desc limit 10 ");

        int recNo = 0;
        int i = 0;
        while (rec.next()) {
            if (i == 1) {
                i = 0;
            } else {
                i = 1;
            }
            recNo++;
            // ID, Purpose, Beneficiary and UserID are escaped. The currency symbol is looked up
            // per row from the Currency column, so rows in different currencies show their own
            // symbol, and the amount is formatted to 2 decimals.
            AppHelper.appendHtml(sBuilder, "<tr><td><a title=\"Details\" href=\"Fin_ExpenseViewDetails.jsp?_durl=1&ID=" + escapeHtml(rec.getString("ID")) + "\">" + escapeHtml(rec.getString("Purpose")) + "</a></td>"
                    + "<td>" + settings.getCurrencyHtmlEntityAt(rec.getInt("Currency")) + " " + AppHelper.formatAmount(rec.getRoundedDouble("Amount"), 2) + "</td>"
                    + "<td>");

            // Approved 1 shows a check and -1 a canceled mark. Any other value, including 0, shows
            // the pending icon.
            if (rec.getInt("Approved") == 1) {
                AppHelper.appendHtml(sBuilder, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
            } else if (rec.getInt("Approved") == -1) {
                AppHelper.appendHtml(sBuilder, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
            } else {
                AppHelper.appendHtml(sBuilder, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
            }
            // The date cell is built by formatDateTime from the session's time-zone offset and
            // date format, using both the DateTime and DateTimeRegistered_ columns.
            AppHelper.appendHtml(sBuilder, "</td>"
                    + "<td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rec.getString("DateTime"), rec.getString("DateTimeRegistered_")) + "</td>"
                    + "<td>" + escapeHtml(rec.getString("Beneficiary")) + "</td>"
                    + "<td>" + escapeHtml(rec.getString("UserID")) + "</td>"
                    + "" + "       </tr>");

        }
        rec.refreshRows();

        // The closing tags are written whether or not any row was added, matching the header that
        // was written before the query.
        AppHelper.appendHtml(sBuilder, "</tbody>     </table></div>");
        AppHelper.setHtmlContentType(response);

        if (settings.cacheDynamic == true) {
            AppHelper.setCache5Minutes(response);

        }

        PrintWriter out = response.getWriter();
        AppHelper.writeBuilder(out, sBuilder);
    }

    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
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

    @Override
    public String getServletInfo() {
        return "Dash_ExpenseView";
    }

}
