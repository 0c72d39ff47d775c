/*
 * Renders the expense analyzer report: approved expense amounts, or counts of expense rows,
 * bucketed by a chosen grouping over a date range. It can add columns for a number of preceding
 * periods. Modes 1 to 3 read the filters, let DatePeriodList split each period into labelled
 * buckets, and run one query per bucket. Results fill a grid whose last row holds column totals,
 * and with a comparison a badge shows the percent change between the first two totals. Modes 4 and
 * 5 write nothing. Any other mode writes the filter form and a line-chart script that reads the
 * resulting table.
 */
package app.reports;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpensesAnalyzer", urlPatterns = {"/Fin_ExpensesAnalyzer", "/Fin_ExpensesAnalyzer.jsp"})
public class ExpensesAnalyzerServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector d, SessionSettings s) {

        //<editor-fold defaultstate="collapsed" desc="/*------------------------------ Initialize ------------------------------*/">
        // Request Parameters
        String StartD, StopD, LocationF,
                nT, CatF, nowDate;
        int Grouping, Dtype, RpMode, CompareTo, currencyId, CurOp;

        // Holds the currency fragment chosen by the currency option. It is placed inside the SUM
        // directly after `Amount`.
        StringBuilder currencyStrSql = new StringBuilder();

        // Set report scriptName 
        AppHelper.setScriptName(req, resp, d, s);

        // Check module access. 
        AppHelper.checkModuleAccess(req, s, d, "69", true);

        String sn = AppHelper.getScriptName(req);

        // Output Stream
        StringBuilder os = new StringBuilder();

        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="/*------------------------------ ExpenseTable ------------------------------*/">
        RpMode = AppHelper.getIntParam(req, "rpMode");
        switch (RpMode) {
            case 1:
            case 2:
            case 3:

                StartD = AppHelper.startDate(req, s);
                StopD = AppHelper.stopDate(req, s);

                // Currency option
                CurOp = 1;
                // The currency option stays 1 unless the request carries a non-empty
                // CurrencyOption. The Currency parameter likewise overrides the session currency
                // below.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "CurrencyOption"))) {
                    CurOp = AppHelper.getCurrencyOption(req);
                }
                sn = AppHelper.getScriptName(req);
                currencyId = s.getCurrency();
                // Blank dates fall back to today. Afterwards only the stop date is capped at
                // today, so a future start date is kept.
                if (AppHelper.isBlank(StartD)) {
                    StartD = AppHelper.nowDateString();
                }

                if (AppHelper.isBlank(StopD)) {
                    StopD = AppHelper.nowDateString();
                }

                nowDate = AppHelper.nowDateString();
                if (DatePeriodList.isBefore(nowDate, StopD)) {
                    StopD = nowDate;
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Currency"))) {
                    currencyId = AppHelper.getAbsIntParam(req, "Currency");
                }
                LocationF = AppHelper.locationFilter(req, s, d);
                currencyStrSql.append(AppHelper.currencySelectSql(CurOp));
                CatF = "";
                String SubCatF = "";
                // Category and subcategory filters stay strings and go through sqlStringLiteral
                // when they are placed in the WHERE clause.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "CategoryID"))) {
                    CatF = AppHelper.getStringParam(req, "CategoryID");
                }

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "SubCategoryID"))) {
                    SubCatF = AppHelper.getStringParam(req, "SubCategoryID");
                }
                // Dtype 0 sums amounts and any other value counts rows. CompareTo is the number of
                // earlier periods added as columns.
                Grouping = AppHelper.getIntParam(req, "Grouping");
                Dtype = AppHelper.getAbsIntParam(req, "DType");
                CompareTo = AppHelper.getAbsIntParam(req, "CompareTo");

                String currStartD = StartD;
                String currStopD = StopD;
                // The bucket count perC of the requested period fixes the number of data rows for
                // every column, including the comparison columns.
                DatePeriodList dateP = new DatePeriodList(currStartD, currStopD, Grouping, CompareTo > 0, d);
                String[] SDate = dateP.getLabels();
                String[] sDT = dateP.getStartDates();
                String[] eDt = dateP.getEndDates();
                dateP.clear();
                dateP = null;
                nowDate = null;
                int perC = AppHelper.lengthOf(SDate);
                int totalDisplayed;
                // Row 0 holds headers, rows 1..perC hold one bucket each, and row perC+1 holds
                // totals. Column 0 holds labels, column 1 the requested period and columns 2
                // onward the earlier ones. Example: 7 daily buckets with CompareTo 2 give a 9 by 4
                // grid.
                String[][] Table = new String[perC + 2][(2 + CompareTo)];
                Table[0][0] = "Date";
                // Row labels always come from the requested period. When comparing, the first
                // column is therefore named by unit (Times for hourly, otherwise Days) rather than
                // Date.
                if (CompareTo > 0) {
                    if (Grouping == DatePeriodList.HOURLY) {
                        Table[0][0] = "Times";
                    } else {
                        Table[0][0] = "Days";
                    }
                }
                Table[perC + 1][0] = "Total " + ((Dtype == 0) ? ("Amount (" + s.getCurrencyHtmlEntityAt(currencyId) + ")") : "Events");
                for (int n = 0; n < perC; n++) {
                    Table[n + 1][0] = SDate[n];
                }

                // Pass 0 covers the requested period. Each later pass steps back from the dates of
                // the pass before, so P2 lies before P1.
                for (int cc = 0; cc < CompareTo + 1; cc++) {
                    String header = "P" + ((cc > 0) ? cc : "") + " (" + DatePeriodList.formatRange(currStartD, currStopD) + ") ";

                    if (cc > 0) {
                        // previousPeriod gives the preceding span as start and stop, and the
                        // buckets are rebuilt for it with the same grouping.
                        String[] span = DatePeriodList.previousPeriod(currStartD, currStopD, d);
                        currStartD = span[0];
                        currStopD = span[1];
                        header = "P" + cc + " (" + DatePeriodList.formatRange(currStartD, currStopD) + ") ";

                        DatePeriodList dateP1 = new DatePeriodList(currStartD, currStopD, Grouping, CompareTo > 0, d);
                        SDate = dateP1.getLabels();
                        sDT = dateP1.getStartDates();
                        eDt = dateP1.getEndDates();
                        dateP1.clear();
                        dateP1 = null;
                    }
                    // Comparison columns are headed by period number and range. A single column is
                    // headed by its unit: Amount with the currency symbol, or Events.
                    if (CompareTo > 0) {
                        if (Dtype == 0) {
                            Table[0][cc + 1] = header;
                        } else {
                            Table[0][cc + 1] = header;
                        }
                    } else {
                        if (Dtype == 0) {
                            Table[0][cc + 1] = "Amount (" + s.getCurrencyHtmlEntityAt(currencyId) + ")";
                        } else {
                            Table[0][cc + 1] = "Events ";
                        }
                    }

                    double Total = 0;
                    totalDisplayed = AppHelper.lengthOf(SDate);
                    // An earlier period can have more buckets than the requested one, for example
                    // 31 days before a 30-day month. Only the first perC are queried so rows stay
                    // inside the grid, and a shorter period leaves its trailing cells unset.
                    if (totalDisplayed > perC) {
                        totalDisplayed = perC;
                    }
                    for (int s_ = 0; s_ < totalDisplayed; s_++) {
                        nT = "";
                        // Hourly buckets match `DateTime` against the date part of the bucket
                        // start. They then compare TIMESTAMP(`DateTime`, `DateTimeRegistered_`),
                        // the date combined with the registered time, against the bucket bounds.
                        // Other groupings compare `DateTime` alone.
                        if (Grouping == DatePeriodList.HOURLY) {
                            nT = " and `DateTime` = '" + sDT[s_].split(" ")[0] + "'";
                            nT += " and TIMESTAMP(`DateTime`,`DateTimeRegistered_`) BETWEEN '" + sDT[s_] + "'"
                                    + " and '" + eDt[s_] + "'";
                        } else {
                            nT += " and `DateTime` BETWEEN '" + sDT[s_] + "'"
                                    + " and '" + eDt[s_] + "'";
                        }

                        // Each filter is added only when non-blank, so an empty value covers all
                        // locations, subcategories or categories.
                        if (AppHelper.isNotBlank(LocationF)) {
                            nT += " and   `LocationID` = '" + LocationF + "'";
                        }

                        if (AppHelper.isNotBlank(SubCatF)) {
                            nT += " and `SubCategoryID`='" + sqlStringLiteral(SubCatF) + "'";
                        }

                        if (AppHelper.isNotBlank(CatF)) {
                            nT += " and `CategoryID`='" + sqlStringLiteral(CatF) + "'";
                        }

                        // ifnull turns an empty bucket's SUM into 0, and COUNT already yields 0.
                        // Either way the aggregate returns exactly one row for next() to read.
                        ResultSetWrapper rs = d.query(""
                                + " select "
                                + ((Dtype == 0)
                                        ? (" ifnull(sum( `Amount`" + currencyStrSql + ") ,0) AS `Amount`")
                                        : (" count(*) as `Event` "))
                                + " FROM `expensies` where `Approved`=1  "
                                + nT);

                        rs.next();
                        // The running total adds the same rounded value that is written to the
                        // cell.
                        if (Dtype == 0) {
                            Total += rs.getRoundedDouble("Amount");
                            Table[s_ + 1][cc + 1] = AppHelper.formatAmountDigits(rs.getRoundedDouble("Amount"), 2);
                        } else {
                            Total += rs.getRoundedDouble("Event");
                            Table[s_ + 1][cc + 1] = AppHelper.formatAmountDigits(rs.getRoundedDouble("Event"), 2);
                        }
                        rs.refreshRows();

                    }
                    Table[perC + 1][cc + 1] = AppHelper.formatAmountDigits(Total, 2);
                }

                String[][] TableStr = AppHelper.trimTable(Table);
                // The badge compares the last row of the trimmed grid in columns 1 and 2, the
                // requested period against the one just before it. Example: 150 now and 120 before
                // gives ((150-120)/120)*100 = 25, shown in green. A zero or negative change shows
                // in red, and no badge appears when the earlier total is 0 or less.
                if (CompareTo > 0) {

                    int row = AppHelper.lengthOf((Object[]) TableStr);
                    double cur = AppHelper.parseDoubleSafe(TableStr[row - 1][1]);
                    double prev = AppHelper.parseDoubleSafe(TableStr[row - 1][2]);

                    if (prev > 0) {
                        cur = (((cur - prev) / prev) * 100.);
                        AppHelper.appendHtml(os, "<span title='Percent Difference' style='float: right; "
                                + "font-size: 16px;"
                                + "padding: 2px; "
                                + "border: 2px solid " + ((cur > 0) ? "green" : "red") + "; "
                                + "color: " + ((cur > 0) ? "green" : "red") + "' >" + AppHelper.formatAmountDigits(cur, 2) + "%</span>"
                        );
                    }
                }

                AppHelper.writeTable(os, TableStr, 1);

                break;
            case 4:
            case 5:

                break;
            default:

                // Without a table mode the form is written in this order: date range, location,
                // currency, category picker, display type, grouping and comparison period, then
                // the footer with the drawchart callback.
                AppHelper.appendScriptHeader(os, s, sn, new String[]{"callback", "pU.ps." + sn + ".drawchart"});
                AppHelper.appendDefaultDateRange(req, os, s);
                AppHelper.addEmptyLocationSelect(os, s);
                // Input Elements 
                AppHelper.appendCurrencyAll(os, s, sn);
                AppHelper.writeCategoryPicker(os, s, d, sn, "", "", "", false);
                StringBuilder str = new StringBuilder();
                str.append("<select class=\"form-control\" name=\"DType\">");
                str.append("<option value=\"0\" >").append(AppHelper.translate(s, "Amount")).append("</option>");
                str.append("<option value=\"1\" >Events</option>");
                str.append("</select>");
                str.append("");
                AppHelper.writeFormGroup(os, s, AppHelper.translate(s, "Display Type"), str.toString());

                AppHelper.writeFormGroup(os, s, AppHelper.translate(s, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\"" + sn + "Grouping\">" + AppHelper.buildFrequencyOptions(s, true) + "</select>");

                AppHelper.writeCompareToPeriod(os, s);

                AppHelper.searchBoxFooterWithMode(os, s, sn, 0);
                // The script titles the Y axis Amount, adding the chosen currency name when one is
                // selected, and prepends a Chart Table heading to the data. It draws a line chart
                // of the first table in the data target, 96% of the panel width (at least 700 px)
                // by 500 px.
                AppHelper.appendHtml(os, ""
                        + "                     \n"
                        + "     <script> \t\t\t\t   pU.ps." + sn + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\t//return;\n"
                        + "\tvar titleY='Amount';\n"
                        + "\tif($$$('" + sn + "CurrencyID')!=\"\") titleY+=' Spent ('+getelementattr($$('" + sn + "CurrencyID'),'valuename')+')';\n"
                        + "var par=$('#" + sn + "charttarget');\n"
                        + "var ctable=$('#" + sn + "datatarget');\n"
                        + "ctable.prepend('                      <h3 class=\"name underline\">" + AppHelper.translate(s, "Chart Table") + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " drawLineChart(\n"
                        + "\t\t\t\t$('table',$('#" + sn + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'Expense Analyzer'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script>    \n");
                break;
        }
        //</editor-fold>

        AppHelper.finishResponse(req, resp, d, s, AppHelper.translate(s, "Expense Analyzer"), os, RpMode);
    }

    // Escapes a value for a single-quoted SQL literal: backslashes are doubled first, then each
    // quote becomes two, so input a'b\c becomes a''b\\c.
    private static String sqlStringLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // Returns the same name the annotation registers.
        return "Fin_ExpensesAnalyzer";
    }

}
