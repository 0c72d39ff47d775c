/*
 * Builds a bank-withdrawal analysis page whose output depends on the integer rpMode request
 * parameter. Modes 1 to 3 split a date range into sub-periods and total either withdrawn amounts
 * or event counts from the `bankwithdraws` table for each sub-period. They can also add columns
 * for the same number of earlier periods and draw a percent-change badge. Modes 4 and 5 add
 * nothing. Any other mode renders the search form and a chart-drawing script. Every path ends in
 * the same writeOutput call.
 */
package app.reports;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;

import app.session.SessionSettings;
import app.db.DbConnector;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankWithdrawAnalyzer", urlPatterns = {
    "/Fin_BankWithdrawAnalyzer", "/Fin_BankWithdrawAnalyzer.jsp"
})
public class BankWithdrawAnalyzerServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings settings) {
        // Session and module-access checks run before any parameter is read or any query is made.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "547", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder out = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String startDate = AppHelper.startDate(request, settings);
                String stopDate = AppHelper.stopDate(request, settings);
                // The currency option defaults to 1 and is replaced only when the CurrencyOption
                // parameter is present.
                int curOpt = 1;
                if (AppHelper.isNotBlank(AppHelper.getParam(request, "CurrencyOption"))) {
                    curOpt = AppHelper.getCurrencyOption(request);
                }
                int currency = settings.getCurrency();
                // Blank dates fall back to today, and a stop date later than today is pulled back
                // to today.
                if (AppHelper.isBlank(startDate)) {
                    startDate = AppHelper.currentDate();
                }
                if (AppHelper.isBlank(stopDate)) {
                    stopDate = AppHelper.currentDate();
                }
                String today = AppHelper.currentDate();
                if (DatePeriodList.isBefore(today, stopDate)) {
                    stopDate = today;
                }
                if (AppHelper.isNotBlank(AppHelper.getParam(request, "Currency"))) {
                    currency = AppHelper.getAbsIntParam(request, "Currency");
                }
                String locFilter = AppHelper.locationFilter(request, settings, db);
                String sqlCur = AppHelper.currencySelectSql(curOpt);
                String bankAccID = "";
                if (AppHelper.isNotBlank(AppHelper.getParam(request, "BankAccID"))) {
                    bankAccID = AppHelper.getStringParam(request, "BankAccID");
                }
                // dType 0 sums amounts and any other value counts events; comp is the number of
                // earlier periods to compare against.
                int groupbyParam = AppHelper.getIntParam(request, "Grouping");
                int dType = AppHelper.getAbsIntParam(request, "DType");
                int comp = AppHelper.getAbsIntParam(request, "CompareTo");
                // init and fin are working copies because the comparison loop moves them back one
                // period at a time.
                String init = startDate;
                String fin = stopDate;
                // The resulting labels, start dates and end dates are parallel arrays, with one
                // entry per sub-period of the range.
                DatePeriodList dp = new DatePeriodList(init, fin, groupbyParam, comp > 0, db);

                String[] labels = dp.getLabels();
                String[] startdates = dp.getStartDates();
                String[] enddates = dp.getEndDates();
                dp.clear();
                dp = null;
                // nr fixes the number of data rows for every column, including the comparison
                // columns.
                int nr = AppHelper.lastAllowedIndex(labels);
                // Row 0 holds headers, rows 1 to nr hold data and row nr+1 holds totals; column 0
                // holds labels and columns 1 to comp+1 hold periods. For example, comp=2 and nr=7
                // give a 9 by 4 table.
                String[][] report = new String[nr + 2][2 + comp];
                report[0][0] = "Date";
                if (comp > 0) {
                    // With comparison, rows are labelled by position inside the period rather than
                    // by date, so the header becomes "Times" for hourly grouping or "Days"
                    // otherwise.
                    report[0][0] = groupbyParam == DatePeriodList.HOURLY ? "Times" : "Days";
                }
                report[nr + 1][0] = "Total " + (dType == 0 ? "Amount (" + settings.getCurrencyHtmlEntityAt(currency) + ")" : "Events");
                for (int r = 0; r < nr; r++) {
                    report[r + 1][0] = labels[r];
                }
                // Column 1 is the selected period, further columns are the preceding periods
                for (int c = 0; c < (comp + 1); c++) {
                    // Column 0 is named "P (range)" and column 2 is named "P2 (range)", where
                    // range is the period that column covers.
                    String perName = "P" + (c > 0 ? c : "") + " (" + DatePeriodList.formatRange(init, fin) + ") ";
                    if (c > 0) {
                        // Each pass steps one period back from the previous pass, so column c
                        // covers the period c steps before the selected one and gets its own
                        // sub-period boundaries.
                        String[] newper = DatePeriodList.previousPeriod(init, fin, db);
                        init = newper[0];
                        fin = newper[1];
                        perName = "P" + c + " (" + DatePeriodList.formatRange(init, fin) + ") ";
                        dp = new DatePeriodList(init, fin, groupbyParam, comp > 0, db);
                        labels = dp.getLabels();
                        startdates = dp.getStartDates();
                        enddates = dp.getEndDates();
                        dp.clear();
                        dp = null;
                    }
                    if (comp > 0) {
                        if (dType == 0) {
                            report[0][c + 1] = perName;
                        } else {
                            report[0][c + 1] = perName;
                        }
                    } else {
                        if (dType == 0) {
                            report[0][c + 1] = "Amount (" + settings.getCurrencyHtmlEntityAt(currency) + ")";
                        } else {
                            report[0][c + 1] = "Events ";
                        }
                    }
                    double pertotal = 0;
                    // The row count is capped at nr so that an earlier period with more
                    // sub-periods cannot write past the totals row.
                    int nr2 = AppHelper.lastAllowedIndex(labels);
                    if (nr2 > nr) {
                        nr2 = nr;
                    }
                    for (int r = 0; r < nr2; r++) {
                        String where = "";
                        // Hourly rows first restrict to the row's day, then compare the combined
                        // date and time columns against the hour's bounds.
                        if (groupbyParam == DatePeriodList.HOURLY) {
                            where += " and `DateTime` = '" + startdates[r].split(" ")[0] + "'";
                            where += " and TIMESTAMP(`DateTime`,`DateTime_`) BETWEEN '" + startdates[r] + "'" + " and '" + enddates[r] + "'";
                        } else {
                            where += " and `DateTime` BETWEEN '" + startdates[r] + "'" + " and '" + enddates[r] + "'";
                        }
                        if (AppHelper.isNotEmpty(locFilter)) {
                            where += " and   `LocationID` = '" + locFilter + "'";
                        }
                        // The account ID passes through quoteSqlLiteral before it is placed inside
                        // quotes.
                        if (AppHelper.isNotEmpty(bankAccID)) {
                            where += " and `BankAccID`='" + quoteSqlLiteral(bankAccID) + "'";
                        }
                        // ifnull makes the sum 0 when no rows match, so the aggregate always
                        // yields a single row to read.
                        ResultSetWrapper rs = db.query(" select " + (dType == 0 ? " ifnull(sum( `Amount`" + sqlCur + ") ,0) AS `Amount`" : " count(*) as `Event` ") + " FROM `bankwithdraws` where 1   " + where);
                        rs.next();
                        if (dType == 0) {
                            // The period total accumulates the rounded values, so it matches the
                            // sum of the displayed cells.
                            pertotal += rs.getRoundedDouble("Amount");
                            report[r + 1][c + 1] = AppHelper.formatAmount(rs.getRoundedDouble("Amount"), 2);
                        } else {
                            pertotal += rs.getRoundedDouble("Event");
                            report[r + 1][c + 1] = AppHelper.formatAmount(rs.getRoundedDouble("Event"), 2);
                        }
                        rs.refreshRows();
                    }
                    // The totals row is written after every sub-period of this column has been
                    // queried.
                    report[nr + 1][c + 1] = AppHelper.formatAmount(pertotal, 2);
                }
                report = AppHelper.trimTable(report);
                if (comp > 0) {
                    // The badge compares the last row's first and second period columns. For
                    // example, totals of 150 and 100 give (150-100)/100*100 = 50%, which is shown
                    // in green. The badge is skipped when the earlier total is zero or less, which
                    // avoids dividing by zero.
                    int rowCount = AppHelper.arrayLength((Object[]) report);
                    double currentTotal = AppHelper.parseDoubleSafe(report[rowCount - 1][1]);
                    double previousTotal = AppHelper.parseDoubleSafe(report[rowCount - 1][2]);
                    if (previousTotal > 0) {
                        double diff = ((currentTotal - previousTotal) / previousTotal) * 100;
                        AppHelper.appendHtml(out, "<span title='Percent Difference' style='float: right; font-size: 16px;padding: 2px; border: 2px solid " + (diff > 0 ? "green" : "red") + "; color: " + (diff > 0 ? "green" : "red") + "' >" + AppHelper.formatAmount(diff, 2) + "%</span>");
                    }
                }
                AppHelper.writeTable(out, report, 1);
                break;
            // Modes 4 and 5 produce no body content and fall through to writeOutput with an empty
            // buffer.
            case 4:
            case 5:
                break;
            default:

                // Registers the callback name pU.ps.<scriptName>.drawchart, which the script
                // appended at the end of this branch defines.
                AppHelper.appendChartCallback(out, settings, scriptName, new String[] {
                    "callback",
                    "pU.ps." + scriptName + ".drawchart"
                });

                AppHelper.writeReportHeader(request, out, settings);

                AppHelper.writeLocationSelect(out, settings);

                AppHelper.writeChartContainer(out, settings, scriptName);

                // The account picker is prefilled with the current BankAccID parameter when one is
                // given.
                AppHelper.writeAccountPicker(out, settings, "bankaccountpicker",
                    "BankAccID",
                    AppHelper.isNotBlank(AppHelper.getParam(request, "BankAccID")) ? AppHelper.getStringParam(request, "BankAccID") : "",
                    AppHelper.translate(settings, "Bank Account") + "-ID", new String[0]);

                 // The option values 0 and 1 feed the DType parameter read in the report branch,
                 // where 0 selects amounts.
                 AppHelper.appendCategoryPickerWithValue(out,settings,
                           AppHelper.translate(settings,"Display Type"),
                                   "<select class=\"form-control\" name=\"DType\"><option value=\"0\" >" + AppHelper.translate(settings,"Amount") + "</option>"
                                 + "<option value=\"1\" >Events</option>"
                                 + "</select>");


                 AppHelper.appendCategoryPickerWithValue(out,settings,
                            AppHelper.translate(settings,"Aggregate By"),
                                 "<select class=\"form-control\" name=\"Grouping\" id=\"" + scriptName + "Grouping\">"
                                 + AppHelper.buildFrequencyOptions(settings,true) + "</select>");

                AppHelper.writeCompareToPeriod(out, settings);

                AppHelper.searchBoxFooterWithMode(out, settings, scriptName, 0);

                // The script draws a line chart from the first table inside the data target. Its
                // width is 96% of the enclosing cell with a minimum of 700, and its height is 500.
                // The Y title gets the selected currency name appended when a currency is chosen.
                AppHelper.appendHtml(out, "                     \n"
                        + "     <script> \t\t\t\t   pU.ps." + scriptName + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\t//return;\n"
                        + "\tvar titleY='Amount';\n"
                        + "\tif($$$('" + scriptName + "CurrencyID')!=\"\") titleY+=' Spent ('+getelementattr($$('" + scriptName + "CurrencyID'),'valuename')+')';\n"
                        + "var par=$('#" + scriptName + "charttarget');\n"
                        + "var ctable=$('#" + scriptName + "datatarget');\n"
                        + "ctable.prepend('                      <h3 class=\"name underline\">" + AppHelper.translate(settings, "Chart Table") + "</h3>"
                        + "  ');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " drawLineChart(\n"
                        + "\t\t\t\t$('table',$('#" + scriptName + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'Bank Withdrawals Analyzer'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script>    \n");

                break;

        }
        // The mode is passed along with the buffer, so the final page frame is chosen from rpMode.
        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "Bank Withdrawals Analyzer"), out, rpMode);

    }

    // Doubles each backslash and each single quote, in that order. For example, O'Brien becomes
    // O''Brien and a\b becomes a\\b.
    private static String quoteSqlLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Fin_BankWithdrawAnalyzer";
    }

}
