/*
 * Builds an analysis page over the `invoicep` table and titles it with the user's quotation label.
 * A request without a report mode gets a search form and a chart script. rpMode 1 to 3 splits the
 * chosen range into DatePeriodList buckets, queries one amount sum or row count per bucket for the
 * requested period and for each earlier compared period, and lays the values out as a grid with
 * one column per period and a closing totals row. With comparison on, a percentage badge derived
 * from the first two totals is placed before the grid, and writeOutput sends whatever html was
 * built.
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

@WebServlet(name = "Fin_InvoicePAnalyzer", urlPatterns = {
    "/Fin_InvoicePAnalyzer", "/Fin_InvoicePAnalyzer.jsp"})
public class InvoicePAnalyzerServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector dboffice, SessionSettings user) {

        // Session and module checks come first, so nothing is read or queried for a rejected
        // request; the module check uses a fixed code and a true flag.
        AppHelper.checkSession(request, response, user, dboffice);

        AppHelper.checkModuleAccess(request, user, dboffice,
                "146", true);

        String AppName = AppHelper.getScriptName(request);
        StringBuilder html = new StringBuilder();
        // Values 1 to 3 build the grid, 4 and 5 produce no content, and everything else shows the
        // form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String SDate = AppHelper.startDate(request, user);
                String EDate = AppHelper.stopDate(request, user);

                int CurrencyOption = 1;

                // The currency option is read only when the request carries non-blank text for it;
                // otherwise it stays 1.
                if (AppHelper.hasText(AppHelper.getRequestValue(request, "CurrencyOption")))
                    CurrencyOption = AppHelper.getCurrencyOption(request);

                int Business = 0;
                // Either blank date is replaced by the current date.
                if (AppHelper.isBlank(SDate))
                    SDate = AppHelper.currentDate();

                if (AppHelper.isBlank(EDate))
                    EDate = AppHelper.currentDate();
                String CurDate = AppHelper.currentDate();

                // An end date that isBefore places after today is capped at today.
                if (DatePeriodList.isBefore(CurDate, EDate))
                    EDate = CurDate;

                String LocationID = AppHelper.locationFilter(request, user, dboffice);
                int vu = user.getCurrency();

                // Ca is appended just after the summed (`Total`+`Vat`+`CTax`) in the amount query,
                // inside sum(), so it has to extend that expression.
                String Ca = AppHelper.currencySelectSql(CurrencyOption);

                int DType = AppHelper.getAbsIntParam(request, "DType");

                // CompareTo counts how many earlier periods get a column of their own; DType 0
                // means amounts, and any other value means counts.
                int CompareTo = AppHelper.getAbsIntParam(request, "CompareTo");
                String sdt = SDate;
                String edt = EDate;

                int Grouping = AppHelper.getIntParam(request, "Grouping");

                // Labels and bucket boundaries are taken from the list before it is cleared; the
                // comparison flag is CompareTo > 0.
                DatePeriodList h = new DatePeriodList(sdt, edt, Grouping,
                        CompareTo > 0, dboffice);
                String[] percols = h.getLabels();
                String[] ssdates = h.getStartDates();
                String[] seddates = h.getEndDates();
                h.clear();
                h = null;
                int pcolsn = AppHelper.countItems(percols);
                // The grid has pcolsn+2 rows (headers, buckets, totals) and CompareTo+2 columns
                // (labels plus one per period); 24 buckets with CompareTo 2 give 26 by 4.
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
                cdata[pcolsn + 1][0] = "Total "
                        + (DType == 0 ? "Amount ("
                                        + user.getCurrencyHtmlEntityAt(vu) + ")" : "Events");
                for (int k = 0; k < pcolsn; k++)
                    cdata[k + 1][0] = percols[k];
                // Each pass j writes column j+1; passes after the first move sdt/edt one period
                // further back than the pass before.
                for (int j = 0; j < CompareTo + 1; j++) {
                    String cText = "P"
                            + (j > 0 ? "" + j : "")
                            + " ("
                            + DatePeriodList.formatRange(sdt, edt)
                            + ") ";

                    // Bucket boundaries are rebuilt for the earlier range, while the labels in
                    // column 0 still come from the first range, so values are matched to rows by
                    // bucket position.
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

                    // Compared periods are headed "P", "P1", "P2" and so on, each with its range;
                    // a single period is headed by the measure name.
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

                    // The period total is the sum of rounded bucket values, not of raw ones.
                    double sumep = 0;

                    int pcolscc = AppHelper.countItems(percols);

                    // The clamp stops an earlier range with more buckets from writing past the
                    // last bucket row; a range with fewer buckets leaves its lower cells null.
                    if (pcolscc > pcolsn)
                        pcolscc = pcolsn;

                    int times = 0;
                    for (int i = 0; i < pcolscc; i++) {
                        String drange = "";
                        // In hourly mode, the bucket start's date part must equal `DateTime`, and
                        // the combined TIMESTAMP(`DateTime`,`DateTime_`) must fall between the
                        // bucket's start and end; every other mode tests `DateTime` against the
                        // bucket bounds directly.
                        if (Grouping == DatePeriodList.HOURLY) {
                            drange += " and `DateTime` = '" + escapeSqlText(ssdates[i].split(" ")[0]) + "'";
                            drange += " and TIMESTAMP(`DateTime`,`DateTime_`) BETWEEN '"
                                    + escapeSqlText(ssdates[i]) + "'";
                            drange += " and '" + escapeSqlText(seddates[i]) + "'";
                        } else {
                            drange += " and `DateTime` BETWEEN '" + escapeSqlText(ssdates[i]) + "'";
                            drange += " and '" + escapeSqlText(seddates[i]) + "'";
                        }
                        // Only a non-blank location adds a `LocationID` filter.
                        if (AppHelper.isNotBlank(LocationID))
                            drange += " and   `LocationID` = '" + escapeSqlText(LocationID) + "'";

                        // sum by range

                        ResultSetWrapper rz = dboffice
                                .query(" select "
                                        + (DType == 0 ? " ifnull(sum( (`Total`+`Vat`+`CTax`)" + Ca + "),0) AS `Amount` "
                                                : " count(*) as `Event` ")

                                        + " FROM `invoicep` where 1 >0 " + drange);
                        // The aggregate always yields one row, so one next() suffices; ifnull
                        // makes an empty bucket read 0, and `where 1 >0` lets every condition
                        // start with " and".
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

                    // This period's total goes into the last row after its buckets are done.
                    cdata[pcolsn + 1][j + 1] = AppHelper.formatRounded(sumep, 2);

                }

                cdata = AppHelper.trimTable(cdata);

                if (CompareTo > 0) {
                    // The badge reads columns 1 and 2 of the last row counted after trimming.
                    // Current 80 against earlier 100 gives (80-100)/100*100 = -20, shown in red.
                    // No badge appears unless the earlier value is above zero.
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

                // The grid follows the badge in the same buffer.
                AppHelper.writeTable(html, cdata, 1);
                break;

            // These modes add no content but still reach writeOutput.
            case 4:

                break;

            case 5:

                break;

            default:

                // The callback handed to the search box is the drawchart function defined by the
                // script below.
                AppHelper.searchBox(html, user, AppName,
                        new String[]{"callback", "pU.ps." + AppName + ".drawchart"});

                {
                    AppHelper.appendEmptyDateRange(html, user);
                    AppHelper.addEmptyLocationSelect(html, user);
                    AppHelper
                            .writeFormStart(html, user, AppName);

                    // DType 0 selects amounts and 1 selects event counts; the Grouping options
                    // come from buildFrequencyOptions.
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

                // drawchart adds a heading above <AppName>datatarget and plots its first table
                // into <AppName>charttarget. The width is 96% of the surrounding container, at
                // least 700, and the height is 500; the chart is titled with the quotation label.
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
                                + user.getQuotationLabel()
                                + " Analyzer'\n"
                                + "\t\t\t\t\n"
                                + "\t\t\t\t);\n"
                                + "\t\t}\n"
                                + "</script>    \n");

                break;
        }

        // All modes end here, titled with the quotation label and the translated word Analysis.
        AppHelper.writeOutput(request, response, dboffice,
                user,
                user.getQuotationLabel() + " "
                + AppHelper.translate(user, "Analysis"), html, rpMode);

    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Matches the name registered in @WebServlet.
        return "Fin_InvoicePAnalyzer";
    }

    // Escapes backslashes first and then single quotes so values fit inside single-quoted SQL
    // literals; for example x'y becomes x''y, and null stays null.
    private static String escapeSqlText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
