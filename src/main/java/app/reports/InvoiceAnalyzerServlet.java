/*
 * Builds an analysis page over the `invoice` table. With no report mode it emits a search form and
 * a chart-drawing script. With rpMode 1 to 3 it splits the requested date range into buckets
 * through DatePeriodList, runs one aggregate query per bucket and per compared period, and writes
 * the results as a table: buckets are rows and periods are columns, with a totals row at the
 * bottom. When earlier periods are compared, a percentage-change badge built from two totals is
 * placed ahead of the table. Every mode finishes by handing the shared html buffer to writeOutput.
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

@WebServlet(name = "Fin_InvoiceAnalyzer", urlPatterns = {
    "/Fin_InvoiceAnalyzer", "/Fin_InvoiceAnalyzer.jsp"})
public class InvoiceAnalyzerServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector dboffice, SessionSettings user) {

        // Session and module access are checked before any parameter is read or any query runs;
        // the access check gets a fixed module code and a true flag.
        AppHelper.checkSession(request, response, user, dboffice);

        AppHelper.checkModuleAccess(request, user, dboffice,
                "146", true);

        String AppName = AppHelper.getScriptName(request);
        StringBuilder html = new StringBuilder();
        // rpMode decides the output: 1 to 3 build the data table, 4 and 5 add nothing, and any
        // other value renders the search form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String SDate = AppHelper.startDate(request, user);
                String EDate = AppHelper.stopDate(request, user);

                int CurrencyOption = 1;

                // CurrencyOption keeps its default of 1 unless the request carries a non-blank
                // CurrencyOption value.
                if (AppHelper.hasText(AppHelper.getRequestValue(request, "CurrencyOption")))
                    CurrencyOption = AppHelper.getCurrencyOption(request);

                int Business = 0;
                // Blank dates fall back to the current date, so a form submitted with both dates
                // empty reports on today alone.
                if (AppHelper.isBlank(SDate))
                    SDate = AppHelper.currentDate();

                if (AppHelper.isBlank(EDate))
                    EDate = AppHelper.currentDate();
                String CurDate = AppHelper.currentDate();

                // When isBefore reports the current date as earlier than the end date, the end is
                // pulled back to today, so no buckets are built past it.
                if (DatePeriodList.isBefore(CurDate, EDate))
                    EDate = CurDate;

                String LocationID = AppHelper.locationFilter(request, user, dboffice);
                int vu = user.getCurrency();

                // Ca is a SQL fragment chosen by CurrencyOption and spliced right after the summed
                // (`Total`+`Vat`+`CTax`) expression in each amount query, so it must continue that
                // expression.
                String Ca = AppHelper.currencySelectSql(CurrencyOption);

                int Grouping = AppHelper.getIntParam(request, "Grouping");
                // DType 0 sums amounts and any other value counts rows; CompareTo is the number of
                // earlier periods added as extra columns.
                int DType = AppHelper.getAbsIntParam(request, "DType");

                int CompareTo = AppHelper.getAbsIntParam(request, "CompareTo");

                String sdt = SDate;
                String edt = EDate;
                // Bucket labels and start/end boundaries are copied out of the list before it is
                // cleared; CompareTo > 0 is passed in as a flag.
                DatePeriodList h = new DatePeriodList(sdt, edt, Grouping,
                        CompareTo > 0, dboffice);
                String[] percols = h.getLabels();
                String[] ssdates = h.getStartDates();
                String[] seddates = h.getEndDates();
                h.clear();
                h = null;
                int pcolsn = AppHelper.countItems(percols);
                // Row 0 holds headers, rows 1..pcolsn the buckets and row pcolsn+1 the totals;
                // column 0 holds labels and columns 1..CompareTo+1 one period each. For example, 7
                // buckets with CompareTo 1 give a 9 by 3 table.
                String[][] cdata = new String[pcolsn + 2][2 + CompareTo];
                cdata[0][0] = "Date";
                if (CompareTo > 0) {
                    // grouping 7 splits the range by time of day
                    if (Grouping == DatePeriodList.HOURLY) {
                        cdata[0][0] = "Times";
                    } else {
                        cdata[0][0] = "Days";
                    }
                }
                // The totals row label names the currency when amounts are shown and says Events
                // otherwise.
                cdata[pcolsn + 1][0] = "Total "
                        + (DType == 0 ? "Amount ("
                                        + user.getCurrencyHtmlEntityAt(vu) + ")" : "Events");
                for (int k = 0; k < pcolsn; k++)
                    cdata[k + 1][0] = percols[k];
                // Pass j fills column j+1. Pass 0 uses the requested range, and each later pass
                // steps sdt/edt back one more period, so CompareTo 2 yields the columns P, P1 and
                // P2.
                for (int j = 0; j < CompareTo + 1; j++)
                {
                    String cText = "P"
                            + (j > 0 ? "" + j : "")
                            + " ("
                            + DatePeriodList.formatRange(sdt, edt)
                            + ") ";

                    // The earlier range gets its own bucket boundaries, but the row labels stay
                    // those of the first range, so rows line up buckets by position.
                    if (j > 0) {
                        // step back one period from the previous one
                        String[] prev = DatePeriodList
                                .previousPeriod(sdt, edt, dboffice);
                        sdt = prev[0];
                        edt = prev[1];

                        cText = "P" + j + " ("
                                + DatePeriodList.formatRange(sdt, edt) + ") ";

                        h = new DatePeriodList(sdt, edt, Grouping, CompareTo > 0, dboffice);
                        percols = h.getLabels();
                        ssdates = h.getStartDates();
                        seddates = h.getEndDates();
                        h.clear();
                        h = null;
                    }

                    // With comparison on, each column header names its period and date range;
                    // without it, the single data column is headed by the measure.
                    if (CompareTo > 0) {
                        if (DType == 0)
                            cdata[0][j + 1] = cText;
                        else
                            cdata[0][j + 1] = cText;
                    } else {
                        if (DType == 0)
                            cdata[0][j + 1] = "Amount ("
                                    + user.getCurrencyHtmlEntityAt(vu) + ")";
                        else
                            cdata[0][j + 1] = "Events ";
                    }

                    // sumep adds the rounded per-bucket values, so the total matches the sum of
                    // the cells shown.
                    double sumep = 0;

                    int pcolscc = AppHelper.countItems(percols);

                    // An earlier range can yield more buckets than the first; the clamp keeps
                    // writes inside the pcolsn bucket rows. If it yields fewer, the remaining
                    // cells of that column stay null.
                    if (pcolscc > pcolsn)
                        pcolscc = pcolsn;

                    int times = 0;
                    for (int i = 0; i < pcolscc; i++) {
                        String drange = "";
                        // Hourly buckets match `DateTime` to the date part of the bucket start
                        // (the text before the first space). They then compare
                        // TIMESTAMP(`DateTime`,`DateTime_`), which in MySQL adds the second column
                        // as a time to the first, against the bucket start and end. Other
                        // groupings compare `DateTime` alone.
                        if (Grouping == DatePeriodList.HOURLY) {
                            drange += " and `DateTime` = '" + escapeSqlText(ssdates[i].split(" ")[0]) + "'";
                            drange += " and TIMESTAMP(`DateTime`,`DateTime_`) BETWEEN '"
                                    + escapeSqlText(ssdates[i]) + "'";
                            drange += " and '" + escapeSqlText(seddates[i]) + "'";
                        } else {
                            drange += " and `DateTime` BETWEEN '" + escapeSqlText(ssdates[i]) + "'";
                            drange += " and '" + escapeSqlText(seddates[i]) + "'";
                        }
                        // A blank location filter leaves every location in the sum.
                        if (AppHelper.isNotBlank(LocationID))
                            drange += " and   `LocationID` = '" + escapeSqlText(LocationID) + "'";

                        // sum by range

                        ResultSetWrapper rz = dboffice
                                .query(" select "
                                        + (DType == 0 ? " ifnull(sum( (`Total`+`Vat`+`CTax`)" + Ca + "),0) AS `Amount` "
                                                : " count(*) as `Event` ")

                                        + " FROM `invoice` where 1 >0 " + drange);
                        // An aggregate without GROUP BY returns exactly one row, so a single
                        // next() reads it. ifnull turns an empty sum into 0, and the `where 1 >0`
                        // base lets each filter begin with " and".
                        rz.next();

                        if (DType == 0) {
                            sumep += rz.getRoundedDouble("Amount");
                            cdata[i + 1][j + 1] = AppHelper.formatRounded(
                                    rz.getRoundedDouble("Amount"), 2);
                        } else {
                            sumep += rz.getRoundedDouble("Event");
                            cdata[i + 1][j + 1] = AppHelper.formatRounded(
                                    rz.getRoundedDouble("Event"), 2);
                        }

                        rz.refreshRows();
                    }

                    // The totals cell for this period is written after all of its buckets have
                    // been summed.
                    cdata[pcolsn + 1][j + 1] = AppHelper.formatRounded(sumep, 2);

                }

                cdata = AppHelper.trimTable(cdata);

                if (CompareTo > 0) {
                    // The badge compares column 1 (the requested period) with column 2 (the first
                    // earlier period) in the last row counted after trimming. For 150 against 100,
                    // percent is (150-100)/100*100 = 50, shown in green. A drop shows in red, and
                    // a zero or negative earlier value shows no badge, which also avoids dividing
                    // by zero.
                    int npp = AppHelper.countItems((Object[]) cdata);
                    double vl = AppHelper.parseDouble(cdata[npp - 1][1]);
                    double vl2 = AppHelper.parseDouble(cdata[npp - 1][2]);

                    if (vl2 > 0) {
                        double percent = ((vl - vl2) / vl2) * 100;
                        AppHelper
                                .appendText(
                                        html,
                                        "<span title='Percent Difference' style='float: right; font-size: 16px;padding: 2px; border: 2px solid "
                                        + (percent > 0 ? "green" : "red")
                                        + "; color: "
                                        + (percent > 0 ? "green" : "red")
                                        + "' >"
                                        + AppHelper.formatRounded(percent,
                                                2) + "%</span>");
                    }
                }

                // The badge is appended before the table, so it floats at the table's top right.
                AppHelper.writeTable(html, cdata, 1);
                break;

            // Modes 4 and 5 leave html empty, and writeOutput still runs for them.
            case 4:

                break;

            case 5:

                break;

            default:

                // The search box is given pU.ps.<AppName>.drawchart as its callback; the script
                // appended below defines that function.
                AppHelper.searchBox(html, user, AppName,
                        new String[]{"callback", "pU.ps." + AppName + ".drawchart"});

                {
                    AppHelper.appendEmptyDateRange(html, user);
                    AppHelper.addEmptyLocationSelect(html, user);
                    AppHelper
                            .writeFormStart(html, user, AppName);

                    // The Display Type select posts DType 0 for amounts and 1 for event counts;
                    // the Aggregate By select posts the Grouping value that the data branch reads.
                    AppHelper.writeFormRow(
                            html,
                            user,
                            AppHelper.translate(user, "Display Type"),
                            "<select class=\"form-control\" name=\"DType\">"
                            + "<option value=\"0\" >"
                            + AppHelper.translate(user, "Amount")
                            + "</option>"
                            + "<option value=\"1\" >Events</option>"
                            + "</select>" + "");
                    AppHelper
                            .writeFormRow(
                                    html,
                                    user,
                                    AppHelper.translate(user,
                                            "Aggregate By"),
                                    "<select class=\"form-control\" name=\"Grouping\" id=\""
                                    + AppName
                                    + "Grouping\">"
                                    + AppHelper.buildFrequencyOptions(user, true)
                                    + "</select>");

                }

                AppHelper.writeCompareToPeriod(html, user);

                AppHelper.searchBoxFooterWithMode(html, user, AppName, 0);

                // The chart function prepends a heading to <AppName>datatarget and draws its first
                // table into <AppName>charttarget. The width is 96% of the enclosing
                // .mdicell-body, or .content when pU.isbhtml is set, with a minimum of 700, and
                // the height is 500.
                AppHelper
                        .appendText(
                                html,
                             "     <script> \t\t\t\t   pU.ps."
                                + AppName
                                + ".drawchart=function()\n"
                                + "\t{\t\t\t\n"
                                + "\t//alert('Draw chart caled');\n"
                                + "\t//return;\n"
                                + "\ttitleY='Amount';\n"
                                + "var par=$('#"
                                + AppName
                                + "charttarget');\n"
                                + "var ctable=$('#"
                                + AppName
                                + "datatarget');\n"
                                + "ctable.prepend('                      <h3 class=\"name underline\">"
                                + AppHelper.translate(user, "Chart Table")
                                + "</h3>  ');\n"
                                + "var ccc='.mdicell-body';"
                                + "if(pU.isbhtml) ccc='.content';"
                                + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                                + " if(w<700) w=700;"
                                + "var h=500;"
                                + " drawLineChart(\n"
                                + "\t\t\t\t$('table',$('#"
                                + AppName
                                + "datatarget')).eq(0)\n"
                                + "\t\t\t\t,par.attr('id')\n"
                                + "\t\t\t\t,w\n"
                                + "\t\t\t\t,h\n"
                                + "\t\t\t\n"
                                + "\t\t\t\t,titleY\n"
                                + "\t\t\t\t,'Date'\n"
                                + "\t\t\t\t,'"
                                + user.getInvoiceLabel()
                                + " Analyzer'\n"
                                + "\t\t\t\t\n"
                                + "\t\t\t\t);\n"
                                + "\t\t}\n"
                                + "</script>    \n");

                break;
        }

        // Every mode ends here; the page title joins the user's invoice label with the translated
        // word Analysis.
        AppHelper.writeOutput(request, response, dboffice,
                user,
                user.getInvoiceLabel() + " "
                + AppHelper.translate(user, "Analysis"), html, rpMode);

    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Returns the same name that the @WebServlet annotation registers.
        return "Fin_InvoiceAnalyzer";
    }

    // Doubles each backslash, then each single quote, so a value can sit inside the quoted SQL
    // literals built above; for example a'b\c becomes a''b\\c. A null input comes back as null.
    private static String escapeSqlText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
