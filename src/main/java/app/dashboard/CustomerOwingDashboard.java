/*
 * Renders a dashboard table of customers with a negative current balance, optionally narrowed to
 * one location. A filter map holds Status, an optional LocationID, an optional UserID and a
 * CurrentBal condition, and goes to DefaultReport.buildCustomerQuery. The statement is then
 * completed with an ascending sort on CurrentBal and a 20-row limit. Escaped rows collect in one
 * StringBuilder, which is written after the content type and the optional cache header are set.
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

@WebServlet(name = "Dash_CustomerOwing", urlPatterns = {"/Dash_CustomerOwing", "/Dash_CustomerOwing.jsp"})
public class CustomerOwingDashboard extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbObj, SessionSettings settings) throws IOException {
        AppHelper.checkSession(request, response, settings, dbObj, 2);
        AppHelper.checkModuleAccess(request, settings, dbObj, "5", false, false);

        StringBuilder sBuilder = new StringBuilder();
        String startDate = "";
        AppHelper.getScriptName(request);


        String locationID = "";
        // The location filter and picker are used only when CustomerAttachedToLocation is 1.
        // Otherwise locationID stays empty and no LocationID key is added below. The picker's
        // change handler reloads this page with the chosen LocationID.
        if (settings.getSettingInt("CustomerAttachedToLocation") == 1) {
            locationID = AppHelper.locationFilter(request, settings, dbObj);
            AppHelper.writeLocationPicker(sBuilder, settings, locationID, null, "pU.getData(this,'Dash_CustomerOwing.jsp?LocationID='+this.value); ");
            AppHelper.appendHtml(sBuilder, "<div class='clear mb10'></div>");
        }


        Map paramMap = new HashMap();
        paramMap.put("Status", "1");
        if (AppHelper.hasValue(locationID)) {
            paramMap.put("LocationID", locationID);
        }

        // Without access right 80, the current user's id is passed under UserID.
        if(!settings.isAccessAllowed(80)){
            paramMap.put("UserID", settings.getUserId()+"");

        }


        // The condition text "<0" is handed to the query builder as the value for CurrentBal.
        paramMap.put("CurrentBal", "<0");

        String clBnw[] = new String[]{"odd", "even"};

        int rowNo = 0, x = 0;

        String sSQL = "SELECT " + DefaultReport.buildCustomerQuery(paramMap);


        // The ascending sort with limit 20 lists the most negative balances first. For example,
        // balances -20, -500 and -300 come out as -500, -300, -20, and only the first 20 are kept.
        ResultSetWrapper ctrec = dbObj.query(sSQL + " order by `CurrentBal` asc limit 20 ");
        if (ctrec.getRowCount() > 0) {
            // The header's company column uses the same CustomerCoyNameUse test as the row cells,
            // so that column is hidden or shown in both places and the cells stay aligned.
            AppHelper.appendHtml(sBuilder, "<table class=\" table table-condensed table-striped table-hover\" >"
                    + "  \t<thead><tr><th>"
                    + settings.getContactNameLabel() + "</th>"
                    + "<th class='" + (settings.getSettingInt("CustomerCoyNameUse") == 1 ? "" : "hide") + "'>"
                    + AppHelper.translate(settings,settings.getCompanyNameLabel()) + "</th>"
                    + "<th st=\"3\" title='" + AppHelper.translate(settings,"Last Transaction Date") + "'>" + AppHelper.translate(settings,"LT Date") + "</th>"
                    + "<th st=\"2\">" + AppHelper.translate(settings,"Current Balance") + "</th>"
                    + "<th st=\"2\">" + AppHelper.translate(settings,"Credit Limit") + "</th>"
                    + "</tr>"
                    + "</thead>"
                    + "<tbody>");

            while (ctrec.next() == true) {
                if (rowNo == 1) {
                    rowNo = 0;
                } else {
                    rowNo = 1;
                }
                x++;
                // Text fields are escaped before output. A credit limit that rounds to 0 leaves
                // its cell empty instead of printing a zero amount.
                AppHelper.appendHtml(sBuilder, "<tr class=\"" + clBnw[rowNo] + "\">"
                        + "<td><a href='Cust_Details.jsp?_durl=1&ID=" + escapeHtml(ctrec.getString("ID")) + "' title='View Info'>" + escapeHtml(ctrec.getString("CustName")) + "</a></td>"
                        + "<td class='" + (settings.getSettingInt("CustomerCoyNameUse") == 1 ? "" : "hide") + "'>" + escapeHtml(ctrec.getString("CompanyName")) + "</td>"
                        + "<td>" + escapeHtml(ctrec.getString("LastTransDate")) + "</td>"
                        + "<td class='red'>" + AppHelper.formatCurrency(ctrec.getRoundedDouble("CurrentBal"), settings.getCurrencyHtmlEntity()) + "</td>"
                        + "<td>" + (ctrec.getRoundedDouble("CreditLimit") == 0 ? "" : AppHelper.formatCurrency(ctrec.getRoundedDouble("CreditLimit"), settings.getCurrencyHtmlEntity())) + "</td>"
                        + "\t\t   </tr>");

            }
            ctrec.refreshRows();
            AppHelper.appendHtml(sBuilder, "</tbody>    </table>");
        }

        AppHelper.setHtmlContentType(response);

        if (settings.cacheDynamic == true) {
            AppHelper.setCache5Minutes(response);
        }

        PrintWriter out = response.getWriter();
        AppHelper.writeBuilder(out, sBuilder);
    }

    // Uses the same entity mapping as the helper in CustomerBirthdayDashboard: &, <, >, double
    // quote and single quote are replaced, and null passes through.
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
        return "Dash_CustomerOwing";
    }
}
