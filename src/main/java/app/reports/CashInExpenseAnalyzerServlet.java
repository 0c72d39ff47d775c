/*
 * Serves a report that sums or counts rows of the receipts, expensies and pvoucher tables for each
 * period of a date range, split by a chosen grouping. The rpMode parameter picks the output. Modes
 * 1 to 3 run one aggregate query per period and table and return the results as an HTML table, and
 * modes 4 and 5 add nothing. Any other mode returns the filter form plus a script that draws a
 * line chart from a table on the page. Every branch fills the same StringBuilder, which
 * writeOutput sends with the page title and the mode.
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

@WebServlet(name = "Fin_CashIN_ExpenseAnalyzer", urlPatterns = {"/Fin_CashIN_ExpenseAnalyzer", "/Fin_CashIN_ExpenseAnalyzer.jsp"})
public class CashInExpenseAnalyzerServlet extends BaseServlet {

    // Handles requests on both URL patterns. All output is built into o, and that buffer goes to
    // writeOutput at the end whatever branch ran.
    @Override public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dB, SessionSettings session) {
        AppHelper.checkSession(request, response, session, dB);
        AppHelper.checkModuleAccess(request, session, dB, "70", true);
        String scriptname = AppHelper.getScriptName(request);
        StringBuilder o = new StringBuilder();
        int rp = AppHelper.getIntParam(request, "rpMode");
        // The block for modes 1 to 3 has no break, so after building the table control falls into
        // the case 4/5 block and its break leaves the switch. Modes 4 and 5 leave o empty, and any
        // other value, including 0, builds the form and chart script.
        switch (rp) {
            case 3:
            case 2:
            case 1: {

                String sDate = AppHelper.startDate(request, session);
                String oDate = AppHelper.stopDate(request, session);
                // vatInclusive stays 1 unless the request sends CurrencyOption, in which case
                // getCurrencyOption supplies it; the value picks the SQL fragment that
                // currencySelectSql returns below.
                int vatInclusive = 1;
                if (AppHelper.isPresent(AppHelper.getRequestValue(request, "CurrencyOption"))) {
                    vatInclusive = AppHelper.getCurrencyOption(request);
                }
                scriptname = AppHelper.getScriptName(request);
                int currency = session.getCurrency();
                // A blank start or stop date falls back to today, so an empty form still yields a
                // one-day range.
                if (AppHelper.isBlankText(sDate)) {
                    sDate = AppHelper.getCurrentDate();
                }
                if (AppHelper.isBlankText(oDate)) {
                    oDate = AppHelper.getCurrentDate();
                }
                String tdate = AppHelper.getCurrentDate();
                // When isBefore reports today before the stop date, the stop date is replaced by
                // today, so the range ends at today rather than at a later requested date.
                if (DatePeriodList.isBefore(tdate, oDate)) {
                    oDate = tdate;
                }
                if (AppHelper.isPresent(AppHelper.getRequestValue(request, "Currency"))) {
                    currency = AppHelper.getCurrencyParam(request, "Currency");
                }
                // A blank locationID drops the LocationID condition from every query below;
                // otherwise every table is filtered on it.
                String locationID = AppHelper.locationFilter(request, session, dB);
                String currencyquery = AppHelper.currencySelectSql(vatInclusive);
                int freq = AppHelper.getIntParam(request, "Grouping");
                // dType 0 is amount mode, which sums and shows the currency in headers; any other
                // value makes every cell a row count instead.
                int dType = AppHelper.getCurrencyParam(request, "DType");
                // The range is split by the Grouping frequency; labels[i] names period i and
                // startDates[i] and endDates[i] bound it, and the loop indexes all three with the
                // same i.
                DatePeriodList tobj = new DatePeriodList(sDate, oDate, freq, dB);
                String[] labels = tobj.getLabels();
                String[] startDates = tobj.getStartDates();
                String[] endDates = tobj.getEndDates();
                // The three arrays are read before clear is called, and only they are used from
                // here on.
                tobj.clear();
                tobj = null;
                int len = AppHelper.arrayLength(labels);
                int column = 4;
                // Row 0 holds headers and row i+1 holds period i. Column 0 is the label and column
                // j+1 is the value from tables[j], which is why tables has column - 1 entries.
                // With 3 periods the grid is 4 by 4.
                String[][] results = new String[len + 1][column];
                String[] tables = new String[column - 1];
                results[0][0] = "Dates";
                tables[0] = "receipts";
                // The currency symbol is appended only in amount mode, since counts carry no
                // currency.
                results[0][1] = "Payment " + "Received" + ((0 == dType) ? " (" + session.getCurrencyHtmlEntityAt(currency) + ")" : "");
                tables[1] = "expensies";
                results[0][2] = "Expense" + ((0 == dType) ? "(" + session.getCurrencyHtmlEntityAt(currency) + ")" : "");
                tables[2] = "pvoucher";
                results[0][3] = "Payment-Voucher" + ((0 == dType) ? "(" + session.getCurrencyHtmlEntityAt(currency) + ")" : "");

                int tcol = AppHelper.arrayLength(tables);
                for (int i = 0; i < len; i++) {
                    results[i + 1][0] = labels[i];
                    for (int j = 0; j < tcol; j++) {
                        String additionalQueries = "";
                        String tab = tables[j];
                        String selectedQ = "";
                        // The tables keep their dates in different columns, so j picks the date
                        // column and, for hourly grouping, the time column combined with it. These
                        // are `DateTime` with `DateTimeRegistered_` for expensies, `Date` with
                        // `DateRegistered_` for pvoucher, and `DateTime` with `DateTime_` for
                        // receipts.
                        switch (j) {
                            case 1: {
                                selectedQ = "`DateTime`";
                                if (freq == DatePeriodList.HOURLY) {
                                    // period within one day: match its date and the time range
                                    String datetained = startDates[i].split(" ")[0];
                                    // Splitting the start at the first space keeps its date part,
                                    // so a start of '<date> 10:00:00' gives '<date>'. The equality
                                    // limits rows to that day before TIMESTAMP adds the time
                                    // column to the date column for the BETWEEN on the hour
                                    // bounds.
                                    additionalQueries += " and " + selectedQ + " = '" + datetained + "'";
                                    additionalQueries += " and TIMESTAMP(`DateTime`,`DateTimeRegistered_`) BETWEEN '" + startDates[i] + "'" + " and '" + endDates[i] + "'";
                                } else {
                                    // Non-hourly groupings compare the date column alone, and SQL
                                    // BETWEEN includes both bounds.
                                    additionalQueries += " and " + selectedQ + " BETWEEN '" + startDates[i] + "'" + " and '" + endDates[i] + "'";
                                }
                            }
                            break;
                            case 2: {
                                selectedQ = "`Date`";
                                if (freq == DatePeriodList.HOURLY) {
                                    String datetained = startDates[i].split(" ")[0];
                                    additionalQueries += " and " + selectedQ + " = '" + datetained + "'";
                                    additionalQueries += " and TIMESTAMP(`Date`,`DateRegistered_`) BETWEEN '" + startDates[i] + "'" + " and '" + endDates[i] + "'";
                                } else {
                                    additionalQueries += " and " + selectedQ + " BETWEEN '" + startDates[i] + "'" + " and '" + endDates[i] + "'";
                                }
                            }
                            break;
                            case 0:
                            default: {
                                selectedQ = "`DateTime`";
                                if (freq == DatePeriodList.HOURLY) {
                                    String datetained = startDates[i].split(" ")[0];
                                    additionalQueries += " and " + selectedQ + " = '" + datetained + "'";
                                    additionalQueries += " and TIMESTAMP(`DateTime`,`DateTime_`) BETWEEN '" + startDates[i] + "'" + " and '" + endDates[i] + "'";
                                } else {
                                    additionalQueries += " and " + selectedQ + " BETWEEN '" + startDates[i] + "'" + " and '" + endDates[i] + "'";
                                }
                            }
                            break;
                        }
                        // The location condition is applied to all three tables alike, after the
                        // date conditions.
                        if (AppHelper.isNotBlank(locationID)) {
                            additionalQueries += " and   `LocationID` = '" + locationID + "'";
                        }
                        // The where 1 >0 placeholder lets every filter start with ' and'.
                        // currencyquery sits inside sum right after `Amount`, so it shapes each
                        // row's value before summing. ifnull turns an empty period's null sum into
                        // 0, while count(*) already returns 0.
                        ResultSetWrapper rs = dB.query(" select " + ((0 == dType) ? " ifnull(sum( `Amount`" + currencyquery + ") ,0) AS `Amount`" : " count(*) as `Event` ") + " FROM `" + tab + "` where 1 >0 " + additionalQueries);
                        // An aggregate with no GROUP BY returns exactly one row, so a single
                        // next() reaches it.
                        rs.next();
                        if ((0 == dType)) {
                            results[i + 1][j + 1] = AppHelper.formatNumber(rs.getRoundedDouble("Amount"), 2);
                        } else {
                            // Counts go through the same rounded-double and two-decimal formatting
                            // path as amounts.
                            results[i + 1][j + 1] = AppHelper.formatNumber(rs.getRoundedDouble("Event"), 2);
                        }
                        // Each result set is closed before the next cell's query runs, so at most
                        // one is open at a time.
                        rs.close();
                    }

                }
                // The whole grid, headers included, becomes one HTML table that appendAlert wraps
                // into o.
                AppHelper.appendAlert(o, AppHelper.buildTable(results));
            }
            // This block is reached directly for modes 4 and 5 and by fall-through from modes 1 to
            // 3; its break ends all five.
            case 5:
            case 4: {
                // do nothing::
                
                break;
            }
            default: {
                // The callback named here, pU.ps.<scriptname>.drawchart, is the function the
                // script below defines, so the two names must change together.
                AppHelper.writeChartHeader(o, session, scriptname, new String[]{"callback", "pU.ps." + scriptname + ".drawchart"});
                // The form fields carry the date range, location, currency block, DType and
                // Grouping, which are the parameters the data branch reads back.
                AppHelper.appendEmptyDateRange(o, session);
                AppHelper.addEmptyLocationSelect(o, session);
                AppHelper.appendCurrencyBlock(o, session, scriptname);
                // Option values 0 and 1 match the dType test in the data branch: 0 sums amounts, 1
                // counts rows.
                AppHelper.appendCategoryPickerWithValue(o, session, AppHelper.translate(session, "Display Type"), "<select class=\"form-control\" name=\"DType\"><option value=\"0\" >" +AppHelper.translate(session,"Amount")+ "</option>" + "<option value=\"1\" >Events</option>" + "</select>" + "");
                AppHelper.appendCategoryPickerWithValue(o, session, AppHelper.translate(session,"Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\"" + scriptname + "Grouping\">" + AppHelper.buildFrequencyOptions(session, true) + "</select>");

                // Container type 0 is a line chart, matching the drawLineChart call in the script.
                AppHelper.appendChartContainer(o, session, scriptname, 0);// 0 :Line
                
                // The script feeds the first table inside the <scriptname>datatarget element to
                // drawLineChart. Width is 96 percent of the enclosing .mdicell-body, or .content
                // when pU.isbhtml is set, with a 700 pixel minimum, so a 500 pixel container still
                // draws at 700. Height is 500, and the y title gains the chosen currency's name
                // when that field is not empty.
                String bn = "                       <script> \t\t\t\t" 
                + "   pU.ps." + scriptname + ".drawchart=function()\n" 
                + "\t{" 
                + "\t\t\t\n" 
                + "\t//alert('Draw chart caled');\n" 
                + "\t//return;\n" 
                + "\tvar titleY='Amount';\n" 
                + "\tif($$$('" + scriptname + "CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('" + scriptname + "CurrencyID'),'valuename')+')';\n" 
                + "var par=$('#" + scriptname + "charttarget');\n" 
                + "var ctable=$('#" + scriptname + "datatarget');\n"
                + "ctable.prepend('                      <h3 class=\"name underline\">"+AppHelper.translate(session,"Chart Table")+"</h3>  ');\n"
                + "var ccc='.mdicell-body';" 
                +"if(pU.isbhtml) ccc='.content';"
                + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" 
                + " if(w<700) w=700;" 
                + "var h=500;" 
                + " drawLineChart(\n" 
                + "\t\t\t\t$('table',$('#" + scriptname + "datatarget')).eq(0)\n" 
                + "\t\t\t\t,par.attr('id')\n" 
                + "\t\t\t\t,w\n" 
                + "\t\t\t\t,h\n" 
                + "\t\t\t\n" 
                + "\t\t\t\t,titleY\n" 
                + "\t\t\t\t,'Date'\n" 
                + "\t\t\t\t,'CashIn/Expense/Payment-Voucher Analyzer'\n" 
                + "\t\t\t\t\n" 
                + "\t\t\t\t);\n" 
                + "\t\t}\n" 
                + "</script>    \n";
                AppHelper.appendScript(o, bn);
            }
            break;
        }
        // Every mode ends here; for modes 4 and 5 o is still empty. The page title is translated,
        // and rp is passed on with the buffer.
        AppHelper.writeOutput(request, response, dB, session, AppHelper.translate(session, "Payment Receipts / Expense/ Payment-Voucher Comparison"), o, rp);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a
     * String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Fin_CashIN_ExpenseAnalyzer";
    }

}
