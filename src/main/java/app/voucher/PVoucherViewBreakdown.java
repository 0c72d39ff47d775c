/*
 * Renders a payment-voucher breakdown page chosen by the rpMode request value. Modes 1 to 3 run
 * four grouped sum queries over one shared filter map. They write one table each, by payment mode,
 * location, user and fund category, and each amount links to the voucher list with that group's
 * filter added. Modes 4 and 5 add nothing. Any other value writes the filter form, user picker,
 * chart container and a drawchart script that turns each table loaded into the data target into a
 * pie chart. Every mode ends in writeOutput with the built HTML and the mode.
 */
package app.voucher;

import app.db.DbConnector;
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

@WebServlet(name = "PVoucher_ViewBreakdown", urlPatterns = {"/PVoucher_ViewBreakdown", "/PVoucher_ViewBreakdown.jsp"})
public class PVoucherViewBreakdown extends BaseServlet {

    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response,
            final DbConnector oConnect, final SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, oConnect);
        // Module "158" must be allowed; the query servlet checks the same id.
        AppHelper.checkModuleAccess(request, settings, oConnect, "158", true);
        // The script name becomes part of the JavaScript names and element ids built in the
        // default mode.
        final String url = AppHelper.getScriptName(request);
        String categoryName = "";
        final StringBuilder ahtml = new StringBuilder();

        // Values 1 to 3 build the tables, 4 and 5 add nothing, and every other value builds the
        // form.
        final int rpMode = AppHelper.getRequestInt(request, "rpMode");
        switch (rpMode) {
            case 1, 2, 3 -> {
                //default table
                final String startDate = AppHelper.startDate(request, settings);
                final String stopDate = AppHelper.stopDate(request, settings);
                final String location = AppHelper.locationFilter(request, settings, oConnect);
                // When the request has no DateObject text, the column defaults to "DateTime"; the
                // form's radios send "Date" or "DateRegistered".
                final String DateObject = (AppHelper.hasText(AppHelper.paramOf(request, "DateObject"))) ? AppHelper.paramText(request, "DateObject") : "DateTime";
                final String divisionid = "";
                // An absent UserID stays empty, so no user filter is added below.
                final String UserID = (AppHelper.isPresent(AppHelper.paramOf(request, "UserID"))) ? AppHelper.paramText(request, "UserID") : "";
                // Pass the location into the report..
                final Map<String, String> extraFilters = new HashMap<>();
                if (AppHelper.hasText(location)) {
                    // A comma marks several locations: "3,5" goes under LocationIDs and "3" under
                    // LocationID.
                    if (location.contains(",")) {
                        extraFilters.put("LocationIDs", location);
                    } else {
                        extraFilters.put("LocationID", location);
                    }
                }
                // A picked comma list stands when all its locations are allowed; else the allowed list
                // takes the LocationIDs key.
                if (AppHelper.hasText(settings.allowedLocations) && !(extraFilters.containsKey("LocationIDs") && AppHelper.allInCsv(location, settings.allowedLocations))) {
                    // With allowed "1,2,3" and a picked "2", no LocationIDs key exists yet, so
                    // "1,2,3" is added beside LocationID "2"; a picked "2,3" keeps its own list.
                    extraFilters.put("LocationIDs", settings.allowedLocations);
                }
                // Empty values add no key, so the report SQL gets only the filters the request
                // supplied.
                if (AppHelper.hasText(startDate)) {
                    extraFilters.put("startDate", startDate);
                }
                if (AppHelper.hasText(stopDate)) {
                    extraFilters.put("stopDate", stopDate);
                }
                if (AppHelper.hasText(DateObject)) {
                    extraFilters.put("DateObject", DateObject);
                }
                if (AppHelper.hasText(UserID)) {
                    extraFilters.put("UserID", UserID);
                }

                // The link dates are shifted by the session's time-zone offset, while the heading
                // shows the request dates as given.
                final String startd = AppHelper.convertDateZone(settings.timeZoneOffset, startDate, "");
                final String stopd = AppHelper.convertDateZone(settings.timeZoneOffset, stopDate, "");

                // Base link for every amount cell; each row appends its own group key, such as
                // &Mode=1.
                final String sitelink = "PVoucher_View.jsp?autosubmit=1&startDate=" + startd + "&stopDate=" + stopd;
                // The dates come from the request, so they are escaped before they go into the
                // heading.
                AppHelper.appendHtml(ahtml, "<h3 >Payment Vouchers between " + escapeHtml(startDate) + " and " + escapeHtml(stopDate) + "</h3>");

                // Each voucher's amount is converted by its own rate before summing, so 100 at
                // rate 1.5 adds 150. The same ExpenseEditLimit setting and filter map feed all
                // four queries, so the tables cover the same vouchers.
                String sSQL = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`Mode` " + DefaultReport.pvoucherSqlUnordered(false, settings.getSettingOrZero("ExpenseEditLimit"), extraFilters) + " group by `Mode` ";

                AppHelper.appendHtml(ahtml, "<div ><h3 class=\"underline\">Distribution of Payment Vouchers by Payment Mode</h3><table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>Payment Mode</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>"
                );
                final ResultSetWrapper rsw = oConnect.query(sSQL);
                while (rsw.next()) {
                    String modeName = "";
                    // Modes other than 0, 1 and 2 still get a row and a link, but with an empty
                    // name.
                    switch (rsw.getInt("Mode")) {
                        case 0 -> modeName = "Cash";
                        case 1 -> modeName = "Bank Transfer";
                        case 2 -> modeName = "Cheque";
                    }
                    // The link carries the numeric mode, not the name shown in the cell.
                    String entitylink = sitelink + "&Mode=" + rsw.getInt("Mode");
                    AppHelper.appendHtml(ahtml, "<tr><td>" + modeName + "</td><td><a href='" + entitylink + "' title='View Details'>" + AppHelper.formatCurrency(rsw.getString("data"), settings.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }
                // Each result is released before the next query is built.
                rsw.release();
                AppHelper.appendHtml(ahtml, "</tbody>"
                        + "    </table></div>");

                sSQL = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pvoucher`.`LocationID` " + DefaultReport.pvoucherSqlUnordered(false, settings.getSettingOrZero("ExpenseEditLimit"), extraFilters) + " group by `LocationID` ";
                AppHelper.appendHtml(ahtml,
                        "<div ><h3 class=\"underline\">Distribution of Payment-Voucher by " + settings.getOfficeLocationLabel() + "</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + settings.getOfficeLocationLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");

                final ResultSetWrapper rs310 = oConnect.query(sSQL);
                while (rs310.next()) {
                    String entitylink = sitelink + "&LocationID=" + rs310.getInt("LocationID");
                    // Location names come from the session's lookup by id, not from the query.
                    AppHelper.appendHtml(ahtml, "<tr><td>" + settings.getLocationName(rs310.getInt("LocationID")) + "</td><td><a href='" + entitylink + "' title='View Details'>" + AppHelper.formatCurrency(rs310.getString("data"), settings.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }
                rs310.release();
                AppHelper.appendHtml(ahtml, "</tbody>"
                        + "    </table></div>");

                //staff
                sSQL = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pvoucher`.`UserID` " + DefaultReport.pvoucherSqlUnordered(false, settings.getSettingOrZero("ExpenseEditLimit"), extraFilters) + " group by `UserID` ";
                AppHelper.appendHtml(ahtml,
                        "<div ><h3 class=\"underline\">Distribution of Payment-Vouchers by " + settings.getUserLabel() + "-Registration</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + settings.getUserLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");

                final ResultSetWrapper rs7 = oConnect.query(sSQL);
                while (rs7.next()) {
                    String entitylink = sitelink + "&UserID=" + rs7.getInt("UserID");
                    // User names also come from the session's lookup by id.
                    AppHelper.appendHtml(ahtml, "<tr><td>" + settings.getUserFullName(rs7.getInt("UserID")) + "</td><td><a href='" + entitylink + "' title='View Details'>" + AppHelper.formatCurrency(rs7.getString("data"), settings.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }
                rs7.release();
                AppHelper.appendHtml(ahtml, "</tbody>"
                        + "    </table></div>");

                //Expense Category
                sSQL = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pvoucher`.`CategoryID` " + DefaultReport.pvoucherSqlUnordered(false, settings.getSettingOrZero("ExpenseEditLimit"), extraFilters) + " group by `CategoryID` ";
                AppHelper.appendHtml(ahtml, "<div ><h3 class=\"underline\">Distribution of Payment-Vouchers by Fund-Category</h3><table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>Fund-Category</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                final ResultSetWrapper rs910 = oConnect.query(sSQL);
                while (rs910.next()) {
                    // One lookup per category row; if a category id has no expense_category row,
                    // next() is not checked and getString may fail. categoryName keeps the last name
                    // read.
                    ResultSetWrapper crs = oConnect.query("SELECT `Name` FROM `expense_category` where `ID`=" + rs910.getInt("CategoryID"));
                    crs.next();
                    categoryName = crs.getString("Name");
                    crs.release();
                    String entitylink = sitelink + "&CategoryID=" + rs910.getInt("CategoryID");
                    AppHelper.appendHtml(ahtml, "<tr><td>" + categoryName + "</td><td><a href='" + entitylink + "' title='View Details'>" + AppHelper.formatCurrency(rs910.getString("data"), settings.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }
                rs910.release();
                AppHelper.appendHtml(ahtml, "</tbody>"
                        + "    </table></div>");

            }
            // Modes 4 and 5 leave ahtml empty, so writeOutput gets only the title and the mode.
            case 4, 5 -> {
            }

            default -> {
                // The callback name matches the function that is set on pU.ps.<url> further down,
                // which ties the chart scripts to drawchart.
                AppHelper.appendChartScripts(ahtml, settings, url, new String[]{"callback", "pU.ps." + url + ".drawchart"});
                AppHelper.appendFilterBar(ahtml, settings, true);
                AppHelper.appendDefaultDateRange(ahtml, settings);
                // The radio values are what arrive as DateObject in modes 1 to 3; "Date" is
                // checked by default.
                AppHelper.writeFormGroup(ahtml, settings, AppHelper.translateText(settings, "Date") + " " + AppHelper.translateText(settings, "parameter") + " " + AppHelper.translateText(settings, "to") + " " + AppHelper.translateText(settings, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"Date\"  checked    />"
                        + AppHelper.translateText(settings, "Value") + " " + AppHelper.translateText(settings, "Date")
                        + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  />" + AppHelper.translateText(settings, "Date") + " " + AppHelper.translateText(settings, "Written") + " \n");

                // Preselects the request's UserID, or none when it is absent.
                AppHelper.appendUserPicker(ahtml, settings, "userpicker", "UserID", (AppHelper.isPresent(AppHelper.paramOf(request, "UserID"))) ? AppHelper.paramText(request, "UserID") : "", AppHelper.translateText(settings, settings.getUserLabel()) + "-ID", new String[0]);

                AppHelper.appendChartContainer(ahtml, settings, url, 0);
                // drawchart sizes each chart at 96% of the enclosing cell or content width, raised
                // to at least 700, with a height of 500; a 600px parent gives 576, so 700 is used.
                // For each table under the data target, it appends one numbered div and draws a
                // pie chart from that table into it.
                AppHelper.appendHtml(ahtml, "                       <script>   pU.ps." + url + ".drawchart=function()\n"
                        + "\t{"
                        + "var par=$('#" + url + "charttarget');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " var chartc=0;"
                        + "$('table',$('#" + url + "datatarget')).each(function(){"
                        + "  chartc++;"
                        + "  var tab_=$(this);"
                        + "  var tt='';"
                        + "tab_.parent().append('<div id=\"" + url + "chart_'+chartc+'\"></div>');\n"
                        + "drawPieChart(tab_,'" + url + "chart_'+chartc,w,h,tt);"
                        + "});\n"
                        + "\t}"
                        + "</script>    \n");
            }
        }
        // Runs for every mode and passes rpMode through with the HTML built above.
        AppHelper.writeOutput(request, response, oConnect, settings, AppHelper.translateText(settings, "View") + " " + AppHelper.translateText(settings, "Payment Vouchers") + " Breakdown ", ahtml, rpMode);
    }

    // Replaces the five HTML-special characters with entities and returns null for null. Each & is
    // escaped too, so "a<b" becomes "a&lt;b" and an existing "&lt;" becomes "&amp;lt;".
    private static String escapeHtml(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '&' -> out.append("&amp;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        return "PVoucher_ViewBreakdown";
    }

}
