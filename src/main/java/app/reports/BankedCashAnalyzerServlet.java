/*
 * Builds a banked-cash report that sums approved `bankedcash` rows, or counts them, per date slot,
 * with an optional comparison against earlier periods. The rpMode request value picks the work.
 * Modes 1 to 3 read the filters, split the date range into slots through DatePeriodList, and run
 * one aggregate query per slot and period. The results go into a string table whose first column
 * holds slot labels and whose last row holds totals. Any other mode except 4 and 5 renders the
 * filter form and a script that charts the table. Every branch ends in a single writeOutput call.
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

/**
 * Both URL patterns reach the same renderPage, so the plain path and the .jsp path behave the
 * same.
 */
@WebServlet(name = "Fin_BankedCashAnalyzer", urlPatterns = {"/Fin_BankedCashAnalyzer", "/Fin_BankedCashAnalyzer.jsp"})
public class BankedCashAnalyzerServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector dbConnector, SessionSettings sessionSettings) {
        // The session and module-access checks run first, before any request filter is read or any
        // query is built.
        AppHelper.checkSession(request, response, sessionSettings, dbConnector);
        AppHelper.checkModuleAccess(request, sessionSettings, dbConnector, "546", true);

        String scr = AppHelper.getScriptName(request);
        StringBuilder result = new StringBuilder();

        // rpMode 4 and 5 leave result empty, 1 to 3 build the data table, and every other value
        // falls to the default branch that builds the filter form.
        int mode = AppHelper.getIntParam(request, "rpMode");

        switch (mode) {
            case 4:
                break;

            case 5:
                break;

            case 1:
            case 2:
            case 3:
            {
                // These dates may come back blank; the steps below replace blanks with today and
                // then clamp the end date.
                String startDate = AppHelper.startDate(request, sessionSettings);
                String endDate = AppHelper.stopDate(request, sessionSettings);

                // The currency option stays 1 unless the request carries a non-null CurrencyOption
                // value.
                int currencyOpt = 1;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CurrencyOption"))) {
                    currencyOpt = AppHelper.getCurrencyOption(request);
                }

                int currency = sessionSettings.getCurrency();
                if (AppHelper.isBlank(startDate)) {
                    startDate = AppHelper.nowDateString();
                }
                if (AppHelper.isBlank(endDate)) {
                    endDate = AppHelper.nowDateString();
                }
                String now = AppHelper.nowDateString();
                // When today is earlier than the requested end, the end is cut back to today, so a
                // range running into the future stops at the current date.
                if (DatePeriodList.isBefore(now, endDate)) {
                    endDate = now;
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency"))) {
                    currency = AppHelper.getAbsIntParam(request, "Currency");
                }

                String locID = AppHelper.locationFilter(request, sessionSettings, dbConnector);
                // hxC is an SQL fragment placed directly after `Amount` inside sum(), so its
                // content shapes every amount query built below.
                String hxC = AppHelper.currencySelectSql(currencyOpt);
                String bankAccID = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "BankAccID"))) {
                    bankAccID = AppHelper.getStringParam(request, "BankAccID");
                }
                int grouping = AppHelper.getIntParam(request, "Grouping");
                int dType = AppHelper.getAbsIntParam(request, "DType");
                int compareTo = AppHelper.getAbsIntParam(request, "CompareTo");

                // There is one column for slot labels, one for the selected period and one per
                // comparison period; with CompareTo 2 that gives 4 columns.
                int sz = 1 + 1 + compareTo;
                String pSD = startDate;
                String pED = endDate;
                // The selected period is split once here, and its labels become the row labels for
                // every column. The three arrays are read out before clear() is called.
                DatePeriodList dL = new DatePeriodList(pSD, pED, grouping, compareTo > 0, dbConnector);
                String[] labels = dL.getLabels();
                String[] startDates = dL.getStartDates();
                String[] endDates = dL.getEndDates();
                dL.clear();
                dL = null;
                String[][] rpTable;

                int actLen = AppHelper.arrayLength(labels);
                // There is one header row, one row per slot and one totals row; with 3 labels that
                // gives 5 rows, and the totals sit in row 4.
                rpTable = new String[1 + actLen + 1][sz];

                rpTable[0][0] = "Date";
                // When comparing, each column covers a different date range, so the label column
                // names the slot kind (Times for hourly, Days otherwise) rather than dates.
                if (compareTo > 0) {
                    if (grouping == DatePeriodList.HOURLY) {
                        rpTable[0][0] = "Times";
                    } else {
                        rpTable[0][0] = "Days";
                    }
                }
                rpTable[1 + actLen + 1 - 1][0] = "Total "
                        + (dType == 0 ? "Amount (" + sessionSettings.getCurrencyHtmlEntityAt(currency) + ")" : "Events");
                for (int i = 0; i < actLen; i += 1) {

                    rpTable[1 + i][0] = labels[i];

                }//End For
                // csC 0 is the selected period. Each later pass moves pSD and pED back from the
                // range used in the previous pass, so CompareTo 2 yields the selected period and
                // two successively earlier ones.
                for (int csC = 0; csC < compareTo + 1; csC += 1) {

                    // For csC 0 this yields "P (range)". For later passes it is rebuilt after the
                    // shift, so the header shows the earlier range, not the current one.
                    String dateStr = ("P" + (csC > 0 ? csC : "")
                            + " ("
                            + DatePeriodList.formatRange(pSD, pED)
                            + ") ");
                    if (csC > 0) {
                        String[] pDates = DatePeriodList.previousPeriod(pSD, pED, dbConnector);

                        pSD = (pDates[0]);
                        pED = (pDates[1]);

                        dateStr = ("P" + csC
                                + " ("
                                + DatePeriodList.formatRange(pSD, pED)
                                + ") ");

                        // The earlier period is split again so that its own slot boundaries drive
                        // the queries. Its labels are not written into the label column.
                        dL = new DatePeriodList(pSD, pED, grouping, compareTo > 0, dbConnector);
                        labels = dL.getLabels();
                        startDates = dL.getStartDates();
                        endDates = dL.getEndDates();
                        dL.clear();
                        dL = null;
                    }

                    // With comparison, each column header is its period string; without it, the
                    // single data column is titled by the display type.
                    if (compareTo > 0) {
                        if (dType == 0) {
                            rpTable[0][csC + 1] = (dateStr);
                        } else {
                            rpTable[0][csC + 1] = (dateStr);
                        }

                    } else {
                        if (dType == 0) {

                            rpTable[0][csC + 1] = ("Amount ("
                                    + sessionSettings.getCurrencyHtmlEntityAt(currency) + ")");
                        } else {
                            rpTable[0][csC + 1] = ("Events ");

                        }
                    }

                    double rTotal = 0;
                    int loc = 0;

                    int iSz = AppHelper.arrayLength(labels);
                    // Only as many slots as the first period had are filled, which keeps writes
                    // inside the table rows. If an earlier period splits into 5 slots while the
                    // first had 4, only 4 are queried.
                    int useSz = (iSz > actLen) ? actLen : iSz;
                    for (int i = 0; i < useSz; i += 1) {
                        String xStr = "";
                        // For hourly slots, the row's date must equal the date part of the slot
                        // start (the text before the first space). MySQL's TIMESTAMP(date, time)
                        // then joins `DateTime` and `DateTime_` into one instant for the BETWEEN
                        // test.
                        if (grouping == DatePeriodList.HOURLY) {
                            xStr += " and `DateTime` = '" + startDates[i].split(" ")[0] + "'";
                            xStr += " and TIMESTAMP(`DateTime`,`DateTime_`) BETWEEN '"
                                    + startDates[i] + "'"
                                    + " and '" + endDates[i] + "'";
                        } else {
                            // Other groupings compare `DateTime` alone against the slot bounds,
                            // and BETWEEN includes both ends.
                            xStr += " and `DateTime` BETWEEN '"
                                    + startDates[i] + "'"
                                    + " and '" + endDates[i] + "'";
                        }

                        // Location and bank account values are escaped before being placed inside
                        // quotes; blank values add no condition at all.
                        if (AppHelper.isNotBlank(locID)) {
                            xStr += " and   `LocationID` = '" + escapeSql(locID) + "'";
                        }
                        if (AppHelper.isNotBlank(bankAccID)) {
                            xStr += " and `BankAccID`='" + escapeSql(bankAccID) + "'";
                        }

                        // DType 0 sums the converted `Amount`, with ifnull turning an empty slot
                        // into 0 instead of NULL. Any other DType counts rows. Only rows with
                        // `Approved`=1 are read.
                        String sqlStr = (" select "
                                + (dType == 0 ? " ifnull(sum( `Amount`" + hxC + ") ,0) AS `Amount`"
                                        : " count(*) as `Event` ") + " FROM `bankedcash` where `Approved`=1  "
                                + "" + xStr + "");

                        ResultSetWrapper rsw = dbConnector.query(sqlStr);

                        // An aggregate with no GROUP BY returns exactly one row, so a single
                        // next() reaches the value.
                        rsw.next();
                        if (dType == 0) {
                            // Each slot value is added to the column total before it is formatted,
                            // so the total comes from rounded numbers rather than from the
                            // formatted text.
                            rTotal += rsw.getRoundedDouble("Amount");
                            rpTable[1 + i][1 + csC] = (
                                    AppHelper.formatNumber(rsw.getRoundedDouble("Amount"), 2));
                        } else {
                            rTotal += rsw.getRoundedDouble("Event");
                            rpTable[1 + i][1 + csC] = (
                                    AppHelper.formatNumber(rsw.getRoundedDouble("Event"), 2));
                        }

                        rsw.refreshRows();
                    }//-- End For
                    // The column total goes into the last row; for 4 slots that is row 5.
                    rpTable[1 + actLen + 1 - 1][1 + csC]
                            = (AppHelper.formatNumber(rTotal, 2));

                }// End For
                rpTable = AppHelper.trimTableRows(rpTable);
                // With comparison, the totals of the selected period (column 1) and of the first
                // earlier period (column 2) are read from the last row of the trimmed table. For
                // 150 against 100 this shows 50.00% in green.
                if (compareTo > 0) {
                    int le = AppHelper.arrayLength(rpTable);
                    double tot = AppHelper.parseDoubleSafe(rpTable[le - 1][0 + 1]);
                    double last = AppHelper.parseDoubleSafe(rpTable[le - 1][1 + 1]);
                    // The last > 0 check avoids dividing by zero and skips the badge when the
                    // earlier total is zero or negative. A difference of exactly 0 is drawn in red
                    // because only osp > 0 picks green.
                    if (last > 0) {
                        double osp = ((tot - last) / last) * 100;
                        AppHelper.appendString(result, "<span title='Percent Difference' style='float: right; font-size: 16px;padding: 2px; border: 2px solid "
                                + (osp > 0 ? "green" : "red")
                                + "; color: "
                                + (osp > 0 ? "green" : "red")
                                + "' >"
                                + AppHelper.formatNumber(osp, 2)
                                + "%</span>");
                    }
                }

                AppHelper.buildTableIndexed(result, rpTable, 1);
            }
            break;

            default: {
                // This registers pU.ps.<scr>.drawchart as the callback; the script appended at the
                // end of this branch defines that function.
                AppHelper.appendChartCallback(result, sessionSettings, scr, new String[]{"callback", "pU.ps." + scr + ".drawchart"});
                AppHelper.appendDateFilter(request, result, sessionSettings);
                AppHelper.appendLocationSelect(result, sessionSettings);
                AppHelper.appendCurrencyBlock(result, sessionSettings, scr);

                // The bank-account picker is prefilled with any BankAccID already in the request,
                // so the chosen account survives a redisplay.
                AppHelper.appendAccountPicker(result, sessionSettings, "bankaccountpicker", "BankAccID",
                        AppHelper.isNotNullString(AppHelper.getRequestValue(request, "BankAccID")) ? AppHelper.getStringParam(request, "BankAccID") : "",
                        AppHelper.translate(sessionSettings, "Bank Account") + "-ID", new String[0]);

                // Option values 0 and 1 match the DType test in the report branch: 0 gives sums,
                // anything else gives counts.
                AppHelper.appendSelectField(result, sessionSettings, AppHelper.translate(sessionSettings, "Display Type"), ("<select class=\"form-control\" name=\"DType\">"
                        + "<option value=\"0\" >" + AppHelper.translate(sessionSettings, "Amount") + "</option>"
                        + "<option value=\"1\" >Events</option>"
                        + "</select>"
                        + "")
                );
                // The Grouping value chosen here is passed straight to DatePeriodList and compared
                // with DatePeriodList.HOURLY.
                AppHelper.appendSelectField(result, sessionSettings, AppHelper.translate(sessionSettings, "Aggregate By"), ("<select class=\"form-control\" name=\"Grouping\" id=\"" + scr + "Grouping\">"
                        + AppHelper.buildFrequencyOptions(sessionSettings, true)
                        + "</select>"));

                AppHelper.appendSubmitRow(result, sessionSettings);
                AppHelper.appendSearchButtons(result, sessionSettings, scr, 0);
                // The chart reads the first table inside <scr>datatarget and draws into
                // <scr>charttarget, 96% of the container width but at least 700 px, and 500 px
                // high. It adds the currency name to the Y title when <scr>CurrencyID is set.
                AppHelper.appendString(result, ("                     \n"
                        + "     <script> \t\t\t\t   pU.ps." + scr + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\t//return;\n"
                        + "\tvar titleY='Amount';\n"
                        + "\tif($$$('" + scr + "CurrencyID')!=\"\") titleY+=' Spent ('+getelementattr($$('" + scr + "CurrencyID'),'valuename')+')';\n"
                        + "var par=$('#" + scr + "charttarget');\n"
                        + "var ctable=$('#" + scr + "datatarget');\n"
                        + "ctable.prepend('                      <h3 class=\"name underline\">" + AppHelper.translate(sessionSettings, "Chart Table") + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " drawLineChart(\n"
                        + "\t\t\t\t$('table',$('#" + scr + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'Bank Lodgments Analyzer'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script>    \n"
                        + ""));

            }

            break;

        }
        // Now write output
        AppHelper.writeOutput(request, response, dbConnector, sessionSettings, AppHelper.translate(sessionSettings, "Bank Lodgments Analyzer"), result, mode);
    }

    // Escapes backslashes and single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, O'Neil becomes O\'Neil and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description {@inheritDoc}
     */
    @Override
    public String getServletInfo() {
        // The returned text is the same as the servlet name in @WebServlet.
        return "Fin_BankedCashAnalyzer";
    }
}
