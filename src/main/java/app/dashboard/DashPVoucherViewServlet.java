/*
 * Lists the ten most recent payment vouchers in an HTML table below a location picker. Filter
 * criteria are built from the chosen location and the session's allowed locations, then passed
 * with the ExpenseEditLimit setting to DefaultReport.pvoucherQuery. The result is ordered by
 * descending ID. Each row links to a print popup and shows the amount in its own currency, an
 * approval icon, a formatted date, the receiver, the payment mode and the user id. Free-text
 * columns pass through escapeHtml.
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

@WebServlet(name = "Dash_PVoucher_View", urlPatterns = {"/Dash_PVoucher_View", "/Dash_PVoucher_View.jsp"})
public class DashPVoucherViewServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) throws IOException {

        AppHelper.checkSession(request, response, settings, db, 2);
        AppHelper.checkModuleAccess(request, settings, db, "158", false, false);
        // End checking
       
        StringBuilder filtercontents = new StringBuilder();
        Map<String, String> criteria = new HashMap<String, String>();
        String querystring = "";

        AppHelper.getScriptName(request);

        String LocationID = AppHelper.locationFilter(request, settings, db);
        // Choosing a location reloads the widget with only LocationID in the URL.
        AppHelper.writeLocationPicker(filtercontents, settings, LocationID, null, "pU.getData(this,'Dash_PVoucher_View.jsp?LocationID='+this.value); ");

        AppHelper.appendHtml(filtercontents, "<div class='clear mb10'></div>");

        AppHelper.appendHtml(filtercontents, "<div class=\"table-responsive\">"
                + "<table   class=\"table table-condensed table-striped table-hover removeifemptybody\" ><thead>"
                + "       <tr><th>" + AppHelper.translate(settings, "Purpose") + "</th>"
                + "<th>" + AppHelper.translate(settings, "Amount") + "</th>"
                + "<th>" + AppHelper.translate(settings, "Status") + "</th>"
                + "<th>" + AppHelper.translate(settings, "Date") + "</th>"
                + "<th>" + AppHelper.translate(settings, "Receiver") + "</th>"
                + "<th>" + AppHelper.translate(settings, "Mode") + "</th>"
                + "<th>UID</th>"
                + "       </tr>" + "</thead>"
                + "       <tbody>");

        ResultSetWrapper rst;
        // A criteria key is added only when its value is non-blank, so a blank location or an
        // empty allowed-locations setting leaves that key out of the map.
        if (AppHelper.isNotBlank(LocationID)) {
            criteria.put("LocationID", LocationID);
        }
        if (AppHelper.isNotBlank(settings.allowedLocations)) {
            criteria.put("LocationIDs", settings.allowedLocations);
        }
        querystring = "SELECT " + DefaultReport.pvoucherQuery(settings.getSettingOrZero("ExpenseEditLimit"), criteria);
        // The ordering and limit are appended to the built query, so at most 10 rows are shown,
        // newest ID first.
        rst = db.query(querystring + " order by `ID` desc limit 10 ");
        int rowcount = 0;
        int clrCount = 0;
        while (rst.next()) {
            clrCount = clrCount == 1 ? 0 : 1;
            rowcount++;
            // The currency symbol is looked up per row from its Currency column, so vouchers in
            // different currencies each show their own entity.
            String currency = settings.getCurrencyHtmlEntityAt(rst.getInt("Currency"));
            AppHelper.appendHtml(filtercontents, "<tr><td><a  onclick=\"loadPrintPop('PVoucher_Printer.jsp?_durl=1&ID=" + rst.getString("ID") + "','Print Payment Voucher:" + rst.getString("ID") + "')\" title=\"" + AppHelper.translate(settings, "Print Payment Voucher") + " with ID:" + rst.getString("ID") + "\">" + escapeHtml(rst.getString("Purpose")) + "</a>"
                    + "</td>"
                    + "<td>" + currency + " " + AppHelper.formatAmount(rst.getRoundedDouble("Amount"), 2) + "</td>"
                    +"<td>");
            // Approved selects one of three icons: 1 shows a green check, -1 a canceled mark, and
            // any other value, including 0, the pending triangle.
            if(rst.getInt("Approved")==1)AppHelper.appendHtml(filtercontents,"<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
            else if(rst.getInt("Approved")==-1)AppHelper.appendHtml(filtercontents, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
            else AppHelper.appendHtml(filtercontents, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
            // formatDate receives both Date and DateRegistered_ along with the session offset and
            // format. Mode 0 prints CASH, 1 prints BANK TRANSFER and any other value prints
            // CHEQUE.
            AppHelper.appendHtml(filtercontents, "</td><td>"+ AppHelper.formatDate(settings.timeZoneOffset
                            ,settings.getDateFormat(),rst.getString("Date"),rst.getString("DateRegistered_")) + "</td>"
                    + "<td>" + escapeHtml(rst.getString("Receiver")) + "</td>"
                    + "<td>" + (rst.getInt("Mode") == 0 ? AppHelper.translate(settings, "CASH") : (rst.getInt("Mode") == 1 ? AppHelper.translate(settings, "BANK TRANSFER") : "CHEQUE")) + "</td>"
                    + "<td>" + rst.getString("UserID") + "</td>"
                    + "       </tr>");
        }
        rst.refreshRows();

        AppHelper.appendHtml(filtercontents, "</tbody>"
                + "     </table></div>");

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
        return "Dash_PVoucher_View";
    }

    // Walks the string one char at a time and replaces &, <, >, the double quote and the single
    // quote with entities, copying every other char. "A&B <x>" becomes "A&amp;B &lt;x&gt;". A null
    // input returns null, which the surrounding concatenation prints as the text null.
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
