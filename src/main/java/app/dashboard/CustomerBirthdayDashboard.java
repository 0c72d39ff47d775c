/*
 * Renders the customer birthday dashboard fragment. After the session and privilege checks, one
 * parameter map feeds two DefaultReport queries: one for today's birthdays and one for this
 * month's. Each non-empty result becomes a striped HTML table with escaped customer links and a
 * footer count; an empty result produces no table at all. All markup collects in one StringBuilder
 * and is written only after the content type and the optional cache header are set, so the headers
 * come before the body.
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

@WebServlet(name = "Dash_CustomerBirthDay", urlPatterns = {"/Dash_CustomerBirthDay", "/Dash_CustomerBirthDay.jsp"})
public class CustomerBirthdayDashboard extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbObj, SessionSettings settings) throws IOException {

        // Both checks run before any data is read. What happens when one of them fails is decided
        // inside AppHelper.
        AppHelper.checkSession(request, response, settings, dbObj, 2);
        AppHelper.checkModulePrivilege(request, settings, dbObj, "4,80", false, false);

        StringBuilder sBuilder = new StringBuilder();
        String startDate = "";
        AppHelper.getScriptName(request);
        ResultSetWrapper ctrec;

        // The same map goes to both queries, so Status, the optional UserID and both date keys
        // apply to the today list and the month list alike. Adding a key here changes both lists.
        Map paramMap = new HashMap();

        paramMap.put("Status", "1");

        // Without access right 80, the current user's id is added under UserID for the query
        // builders. With that right, the map has no UserID key.
        if(!settings.isAccessAllowed(80)){
            paramMap.put("UserID", settings.getUserId()+"");
        }

        // Both date keys are formatted when the request runs: a two-digit month, a dash and a
        // two-digit day for MonthDay, and the two-digit month alone for Month.
        paramMap.put("MonthDay", AppHelper.formatDate("MM-dd"));
        paramMap.put("Month", AppHelper.formatDate("MM"));

        // The row class is chosen by rowNo, which starts at 0 and flips before each row. So the
        // first row gets "even", the second "odd" and the third "even" again.
        String clBnw[] = new String[]{"odd", "even"};

        int rowNo = 0, x = 0;

        //Birthdays today.

        ctrec = dbObj.query("SELECT " + DefaultReport.customerListQuery(paramMap));
        // The heading, rows and footer are written only when the query returned at least one row.
        if (ctrec.getRowCount() > 0) {
            AppHelper.appendHtml(sBuilder, "<h3 class=\"left\">" + AppHelper.translate(settings, "Today") + "</h3>"
                    + "<table class=\" table table-condensed table-striped table-hover\" >"
                    + "  \t<thead>"
                    + "<tr>"
                    + "<th>"
                    + settings.getContactNameLabel() + "</th>"
                    + "<th>"
                    + settings.getCompanyNameLabel() + "</th>"
                    + "</tr></thead>"
                    + "<tbody>");

            while (ctrec.next() == true) {
                if (rowNo == 1) {
                    rowNo = 0;
                } else {
                    rowNo = 1;
                }
                x++;
                // ID and FullName are escaped before going into the single-quoted href and the
                // link text, so a quote in the data cannot close the attribute early.
                String custLink = "<a href='Cust_Details.jsp?_durl=1&ID=" + escapeHtml(ctrec.getString("ID")) + "' title='View Info'>" + escapeHtml(ctrec.getString("FullName")) + "</a>";
                AppHelper.appendHtml(sBuilder, "<tr class=\"" + clBnw[rowNo] + "\">"
                        + "<td>" + custLink + "</td>"
                        + "<td>" + escapeHtml(ctrec.getString("ClassName")) + "</td>"
                        + "\t\t   </tr>");

            }
            ctrec.refreshRows();
            // The footer puts the count x in the second cell, under the company column of this
            // two-column table.
            AppHelper.appendHtml(sBuilder, "</tbody>"
                    + "  \t<tfoot><tr><th>" + AppHelper.translate(settings, "Total") + "</th>"
                    + "<th>" + x + "</th>"
                    + "</tr>"
                    + "</tfoot>"
                    + "    </table>");
        }

        // The counter and the stripe state are reset, so the month table counts from zero and
        // stripes the same way the first table did.
        x = 0;
        rowNo = 0;

        //Birthdays this month.

        ctrec = dbObj.query("SELECT " + DefaultReport.birthdayQuery(paramMap));
        if (ctrec.getRowCount() > 0) {
            AppHelper.appendHtml(sBuilder, "<h3 class=\"left\">" + AppHelper.translate(settings, "This Month") + "</h3>"
                    + "<table class=\" table table-condensed table-striped table-hover\" >"
                    + "  \t<thead>"
                    + "<tr>"
                    + "<th>"
                    + AppHelper.translate(settings, "Date") + "</th>"
                    + "<th>"
                    + settings.getContactNameLabel() + "</th>"
                    + "<th>"
                    + settings.getCompanyNameLabel() + "</th>"
                    + "</tr></thead>"
                    + "<tbody>");

            while (ctrec.next() == true) {
                if (rowNo == 1) {
                    rowNo = 0;
                } else {
                    rowNo = 1;
                }
                x++;
                String custLink = "<a href='Cust_Details.jsp?_durl=1&ID=" + escapeHtml(ctrec.getString("ID")) + "' title='View Info'>" + escapeHtml(ctrec.getString("FullName")) + "</a>";
                AppHelper.appendHtml(sBuilder, "<tr class=\"" + clBnw[rowNo] + "\">"
                        + "<td>" + escapeHtml(ctrec.getString("DayOfBirth")) + "</td>"
                        + "<td>" + custLink + "</td>"
                        + "<td>" + escapeHtml(ctrec.getString("ClassName")) + "</td>"
                        + "\t\t   </tr>");

            }
            ctrec.refreshRows();
            // colspan 2 makes the count cover both the contact and company columns of this
            // three-column table.
            AppHelper.appendHtml(sBuilder, "</tbody>"
                    + "  \t<tfoot><tr><th>" + AppHelper.translate(settings, "Total") + "</th>"
                    + "<th colspan=\"2\" >" + x + "</th>"
                    + "</tr>"
                    + "</tfoot>"
                    + "    </table>");
        }

        // The content type is set before getWriter is obtained and before any output is written.
        AppHelper.setHtmlContentType(response);

        // The five-minute cache header is set only when cacheDynamic is true.
        if (settings.cacheDynamic == true) {
            AppHelper.setCache5Minutes(response);
        }
        PrintWriter out = response.getWriter();
        AppHelper.writeBuilder(out, sBuilder);

    }

    // Replaces &, <, >, " and ' with entities so database text can go into element content or
    // quoted attributes. For example, O'Neil & Co becomes O&#39;Neil &amp; Co. Null is returned
    // unchanged.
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
        return "Dash_CustomerBirthDay";
    }

}
