/*
 * Renders an invoice breakdown report in two stages. With rpMode 1 to 3, it builds one filter map
 * from the request and the session, runs six grouped sum queries and appends each result as an
 * HTML table. With any other mode except 4 and 5, it writes the filter form and a script that
 * turns every table inside the scriptN data target into a pie chart. Modes 4 and 5 append nothing.
 * The buffer, whatever it holds, goes to AppHelper.writeOutput together with the mode.
 */
package app.sales;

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

@WebServlet(name = "Sales_InvoiceViewBreakdown", urlPatterns = {
        "/Sales_InvoiceViewBreakdown", "/Sales_InvoiceViewBreakdown.jsp"
})
public class SalesInvoiceViewBreakdownServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // The session check and the access check for module 146 run before any request value is
        // read or any query is built.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "146", true);
        String scriptN = AppHelper.getScriptName(request);
        String where = "";

        StringBuilder sb = new StringBuilder();

        // Values 1 to 3 produce the tables, 4 and 5 produce nothing, and every other value falls
        // to the default branch, which draws the form.
        int reportMode = AppHelper.getIntParam(request, "rpMode");

        switch (reportMode) {

            case 1:
            case 2:
            case 3: {

                String start = AppHelper.startDate(request, session);

                String stop = AppHelper.stopDate(request, session);

                String locID = AppHelper.locationFilter(request, session, db);

                // The hour query later splices this value into a column name, so only DateTime or
                // DateTimeWritten is accepted; anything else keeps DateTime.
                String DateObj = "DateTime";
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject"))) {
                    String requestedDateObj = AppHelper.getParamValue(request, "DateObject");
                    if ("DateTime".equals(requestedDateObj) || "DateTimeWritten".equals(requestedDateObj)) {
                        DateObj = requestedDateObj;
                    }
                }

                String wherex = "";

                String UserID = "";

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID"))) {
                    UserID = AppHelper.getParamValue(request, "UserID");
                }

                Map paramMap = new HashMap();

                // A single location goes under LocationID and a comma list goes under LocationIDs;
                // for example "3" gives LocationID=3, while "3,5" gives LocationIDs=3,5.
                if (AppHelper.isNotBlank(locID)) {
                    if (locID.contains(",")) {
                        paramMap.put("LocationIDs", locID);
                    } else {
                        paramMap.put("LocationID", locID);
                    }
                }

                // The session's allowed list replaces LocationIDs unless the request already gave
                // a comma list wholly inside it. For example, with allowed "1,2,3", a request of
                // "2,3" is kept. A request of "2" leaves LocationID=2 and adds LocationIDs=1,2,3.
                if (AppHelper.isNotBlank(session.allowedLocations) && !(paramMap.containsKey("LocationIDs") && AppHelper.allInCsv(locID, session.allowedLocations))) {
                    paramMap.put("LocationIDs", session.allowedLocations);
                }

                if (AppHelper.isNotBlank(start)) {
                    paramMap.put("startDate", start);
                }

                if (AppHelper.isNotBlank(stop)) {
                    paramMap.put("stopDate", stop);
                }

                if (AppHelper.isNotBlank(DateObj)) {
                    paramMap.put("DateObject", DateObj);
                }

                if (AppHelper.isNotBlank(UserID)) {
                    paramMap.put("UserID", UserID);
                }

                // This comes after the requested UserID, so a user without permission 244 always
                // has the filter overwritten with their own ID.
                if (!session.isAccessAllowed(244)) {
                    paramMap.put("UserID", session.getUserId() + "");
                }

                // The drill-down links carry the range converted to UTC with the session offset,
                // while the heading below shows the dates as entered.
                String startUtc = AppHelper.convertDateZoneUtc(session.timeZoneOffset, start, "");
                String stopUtc = AppHelper.convertDateZoneUtc(session.timeZoneOffset, stop, "");

                String c_URL = "Sales_InvoiceView.jsp?autosubmit=1&startDate=" + startUtc + "&stopDate=" + stopUtc;

                AppHelper.appendHtml(sb, "<h3 >" + session.getInvoiceLabel() + " between " + start + " and " + stop + "</h3>");

                // Each of the next five queries sums Total plus Vat plus CTax times ToGCRate. They
                // share the FROM and WHERE text from DefaultReport.invoiceSql with the same
                // paramMap, so the tables cover the same invoices and differ only in grouping.
                String sql = "SELECT sum((`Total`+`Vat`+`CTax`)*`ToGCRate`) as `data`,`invoice`.`LocationID` " + DefaultReport.invoiceSql(false, session.getSettingOrZero("InvoiceRevertionLimit"), false, false, paramMap, session) + " group by `LocationID` ";

                ResultSetWrapper rows;
                AppHelper.appendHtml(sb, "<div ><h3 class=\"underline\">Distribution of " + session.getInvoiceLabel() + " by " + session.getOfficeLocationLabel() + "</h3>" + "<table class=\" table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr><th>" + session.getOfficeLocationLabel() + "</th><th>Amount</th></tr>" + "</thead>" + "<tbody>");

                rows = db.query(sql);

                // Each location row links to Sales_InvoiceView with the UTC range plus that
                // LocationID, so the amount opens the matching invoice list.
                while (rows.next()) {
                    String Row_URL = c_URL + "&LocationID=" + rows.getInt("LocationID");
                    AppHelper.appendHtml(sb, "<tr><td>" + session.getLocationName(rows.getInt("LocationID")) + "</td><td><a href='" + Row_URL + "' title='View Details'>" + AppHelper.formatAmountWithCurrency(rows.getString("data"), session.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }

                rows.refreshRows();

                AppHelper.appendHtml(sb, "</tbody>    </table></div>");

                // Same filters grouped by the writing user; each amount links to the invoice list
                // filtered by that UserID.
                sql = "SELECT sum((`Total`+`Vat`+`CTax`)*`ToGCRate`) as `data`,`invoice`.`UserID` " + DefaultReport.invoiceSql(false, session.getSettingOrZero("InvoiceRevertionLimit"), false, false, paramMap, session) + " group by `UserID` ";

                AppHelper.appendHtml(sb, "<div ><h3 class=\"underline\">Distribution of " + session.getInvoiceLabel() + " by " + session.getUserLabel() + "-Registration</h3>" + "<table class=\" table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr><th>" + session.getUserLabel() + "</th><th>Amount</th></tr>" + "</thead>" + "<tbody>");

                rows = db.query(sql);

                while (rows.next()) {
                    String Row_URL = c_URL + "&UserID=" + rows.getInt("UserID");
                    AppHelper.appendHtml(sb, "<tr><td>" + session.getUserFullName(rows.getInt("UserID")) + "</td><td><a href='" + Row_URL + "' title='View Details'>" + AppHelper.formatAmountWithCurrency(rows.getString("data"), session.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }

                rows.refreshRows();

                AppHelper.appendHtml(sb, "</tbody>    </table></div>");

                // The hour is taken from the chosen date column, whose name is DateObj followed by
                // an underscore.
                sql = "SELECT sum((`Total`+`Vat`+`CTax`)*`ToGCRate`) as `data`,HOUR(`invoice`.`" + DateObj + "_`) as `Hour` " + DefaultReport.invoiceSql(false, session.getSettingOrZero("InvoiceRevertionLimit"), false, false, paramMap, session) + " group by `Hour` ";

                AppHelper.appendHtml(sb, "<div ><h3 class=\"underline\">Distribution of " + session.getInvoiceLabel() + " by Hour of Transaction</h3>" + "<table class=\" table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr><th>Hour</th><th>Amount</th></tr>" + "</thead>" + "<tbody>");

                rows = db.query(sql);

                // hour part of the session's time-zone offset, added to each stored hour
                int goff = AppHelper.parseIntSafe(session.timeZoneOffset.split(":")[0]);

                while (rows.next()) {
                    // The stored hour is shifted by the offset and wrapped into 0 to 23. For
                    // example, hour 22 with goff 3 gives 25 % 24 = 1. Hour 1 with goff -5 gives
                    // -4, then (-4 + 24) % 24 = 20.
                    int hh = ((rows.getInt("Hour") + goff) % 24 + 24) % 24;
                    // Converts to a 12-hour label: 0 shows as 12AM, 12 as 12PM, 13 as 1PM and 20
                    // as 8PM.
                    AppHelper.appendHtml(sb, "<tr><td>" + (hh % 12 == 0 ? 12 : hh % 12) + (hh > 11 ? "PM" : "AM") + "</td><td>" + AppHelper.formatAmountWithCurrency(rows.getString("data"), session.getCurrencyHtmlEntity()) + "</td></tr>");
                }

                rows.refreshRows();

                AppHelper.appendHtml(sb, "</tbody>    </table></div>");

                sql = "SELECT sum((`Total`+`Vat`+`CTax`)*`ToGCRate`) as `data`,`customers`.`State_Region` " + DefaultReport.invoiceSql(false, session.getSettingOrZero("InvoiceRevertionLimit"), false, false, paramMap, session) + " group by `State_Region` ";

                AppHelper.appendHtml(sb, "<div ><h3 class=\"underline\">Distribution of " + session.getInvoiceLabel() + " by " + session.getCustomerLabel() + "-State/Region</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>State/Region</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");

                rows = db.query(sql);

                while (rows.next()) {
                    // Region text from customer records is escaped before it goes into the cell;
                    // the country table below does the same.
                    AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.escapeHtml(rows.getString("State_Region")) + "</td><td>" + AppHelper.formatAmountWithCurrency(rows.getString("data"), session.getCurrencyHtmlEntity()) + "</td></tr>");
                }

                rows.refreshRows();

                AppHelper.appendHtml(sb, "</tbody>    </table></div>");

                sql = "SELECT sum((`Total`+`Vat`+`CTax`)*`ToGCRate`) as `data`,`customers`.`Country` " + DefaultReport.invoiceSql(false, session.getSettingOrZero("InvoiceRevertionLimit"), false, false, paramMap, session) + " group by `Country` ";

                AppHelper.appendHtml(sb, "<div ><h3 class=\"underline\">Distribution of " + session.getInvoiceLabel() + " by " + session.getCustomerLabel() + "-Country</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>Country</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");

                rows = db.query(sql);

                while (rows.next()) {
                    AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.escapeHtml(rows.getString("Country")) + "</td><td>" + AppHelper.formatAmountWithCurrency(rows.getString("data"), session.getCurrencyHtmlEntity()) + "</td></tr>");
                }

                rows.refreshRows();

                AppHelper.appendHtml(sb, "</tbody>    </table></div>");

                // The item table sums AmountGlobal per CategoryID over the derived table from
                // buildInvoiceItemsUnionQuery, using the same paramMap as the invoice tables.
                sql = "SELECT sum(`AmountGlobal`) as `data`, `CategoryID` from " + DefaultReport.buildInvoiceItemsUnionQuery(paramMap, session) + " group by `CategoryID` ";

                AppHelper.appendHtml(sb, "<div ><h3 class=\"underline\">Distribution of " + session.getInvoiceLabel() + "-Items by " + (session.getItemCategoryLabel()) + "</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + (session.getItemCategoryLabel()) + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");

                rows = db.query(sql);

                while (rows.next()) {
                    String name = "";
                    // One extra query per category row fetches its display name; the ID comes from
                    // getInt, so only a number is spliced in.
                    ResultSetWrapper rowsX = db.query("SELECT `Name` FROM `categories` where `CategoryID`=" + rows.getInt("CategoryID"));
                    rowsX.next();
                    name = rowsX.getString("Name");
                    rowsX.refreshRows();
                    AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.escapeHtml(name) + "</td><td>" + AppHelper.formatAmountWithCurrency(rows.getString("data"), session.getCurrencyHtmlEntity()) + "</td></tr>");
                }

                rows.refreshRows();

                AppHelper.appendHtml(sb, "</tbody>    </table></div>");

                break;
            }

            // These modes leave the buffer empty, so writeOutput receives only the title and the
            // mode.
            case 4:
            case 5: {

                break;
            }


            default: {

                // The callback name pU.ps.<scriptN>.drawchart must match the function defined in
                // the script appended below.
                AppHelper.writeChartHeader(sb, session, scriptN, new String[]{"callback", "pU.ps." + scriptN + ".drawchart"});

                AppHelper.addLocationField(sb, session, true);

                AppHelper.appendEmptyDateRange(sb, session);

                // The radio values are exactly the two DateObject values that the report branch
                // accepts, with DateTime checked by default.
                AppHelper.writeFormGroup(sb, session, (AppHelper.translate(session, "Date") + " " + AppHelper.translate(session, "parameter") + " " + AppHelper.translate(session, "to") + " " + AppHelper.translate(session, "use")),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + AppHelper.translate(session, "Value") + " " + AppHelper.translate(session, "Date")
                                + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + AppHelper.translate(session, "Date") + " " + AppHelper.translate(session, "Written") + " \n"
                );

                // Pre-fills the user picker with any UserID already in the request, so the choice
                // survives a reload of the form.
                String UserID = "";

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID"))) {
                    UserID = AppHelper.getParamValue(request, "UserID");
                }

                AppHelper.writeUserPicker(sb, session, "userpicker", "UserID", UserID, AppHelper.translate(session, session.getUserLabel()) + "-ID");

                AppHelper.writeChartContainer(sb, session, scriptN, 0);

                // The chart width is 96 percent of the enclosing cell or content element, with a
                // floor of 700 pixels, and the height is fixed at 500. For each table in the data
                // target, a numbered div chart_N is appended beside it, and drawPieChart reads
                // that table's rows into the chart.
                AppHelper.appendHtml(sb, "                       <script>   " + "pU.ps." + scriptN + ".drawchart=function()\n"
                        + "\t{"

                        + "var par=$('#" + scriptN + "charttarget');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" + " if(w<700) w=700;"
                        + "var h=500;" + " var chartc=0;"
                        + "$('table',$('#" + scriptN + "datatarget')).each(function(){"
                        + "  chartc++;"
                        + "  var tab_=$(this);"
                        + "  var tt='';"

                        + "tab_.parent().append('<div id=\"" + scriptN + "chart_'+chartc+'\"></div>');\n"

                        + "drawPieChart(tab_,'" + scriptN + "chart_'+chartc,w,h,tt);"

                        + "});\n"

                        + "\t}" + "</script>    \n");

                break;
            }

        }

        // The page title is built from translated words around the session's invoice label.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View") + " " + AppHelper.translate(session, (session.getInvoiceLabel())) + " Breakdown ", sb, reportMode);
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceViewBreakdown";
    }
}
