/*
 * Serves a report of invoice discounts per period, each shown with its percentage of the summed
 * Total+Vat+CTax+Discount. Modes 1 to 3 run one query per period on the invoice table that returns
 * both sums at once. Modes 4 and 5 add nothing, and other modes emit the filter form and a
 * line-chart script. Unlike the other analyzers it has no Display Type choice, so cells always
 * hold amounts.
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

@WebServlet(name = "Fin_DiscountAnalyzer", urlPatterns = {"/Fin_DiscountAnalyzer", "/Fin_DiscountAnalyzer.jsp"})
public class DiscountAnalyzerServlet extends BaseServlet {

    @Override public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dB, SessionSettings session) {
        AppHelper.checkSession(request, response, session, dB);
        AppHelper.checkModuleAccess(request, session, dB, "146", true);
        String scriptname = AppHelper.getScriptName(request);
        StringBuilder o = new StringBuilder();
        int rp = AppHelper.getIntParam(request, "rpMode");
        // Modes 1 to 3 fall through into the case 4/5 block, whose break ends the switch; every
        // other mode builds the form.
        switch (rp) {
            case 3:
            case 2:
            case 1: {

                String sDate = AppHelper.startDate(request, session);
                String oDate = AppHelper.stopDate(request, session);
                // vatInclusive stays 1 unless CurrencyOption is sent, and it picks the fragment
                // applied to both sums.
                int vatInclusive = 1;
                if (AppHelper.isPresent(AppHelper.getRequestValue(request, "CurrencyOption"))) {
                    vatInclusive = AppHelper.getCurrencyOption(request);
                }
                scriptname = AppHelper.getScriptName(request);
                int currency = session.getCurrency();
                if (AppHelper.isBlankText(sDate)) {
                    sDate = AppHelper.getCurrentDate();
                }
                // A blank start or stop date becomes today.
                if (AppHelper.isBlankText(oDate)) {
                    oDate = AppHelper.getCurrentDate();
                }
                String tdate = AppHelper.getCurrentDate();
                // When isBefore reports today before the stop date, the stop date becomes today.
                if (DatePeriodList.isBefore(tdate, oDate)) {
                    oDate = tdate;
                }
                if (AppHelper.isPresent(AppHelper.getRequestValue(request, "Currency"))) {
                    currency = AppHelper.getCurrencyParam(request, "Currency");
                }
                String locationID = AppHelper.locationFilter(request, session, dB);
                String currencyquery = AppHelper.currencySelectSql(vatInclusive);
                int freq = AppHelper.getIntParam(request, "Grouping");
                // Period i is labels[i], bounded by startDates[i] and endDates[i]; all three
                // arrays are read before clear is called.
                DatePeriodList tobj = new DatePeriodList(sDate, oDate, freq, dB);
                String[] labels = tobj.getLabels();
                String[] startDates = tobj.getStartDates();
                String[] endDates = tobj.getEndDates();
                tobj.clear();
                tobj = null;
                int len = AppHelper.arrayLength(labels);
                int column = 3;
                // Each row holds label, discount sum and percentage, with row 0 as headers.
                String[][] results = new String[len + 1][column];
                results[0][0] = "Dates";
                // The currency symbol is always shown because this report has no count mode.
                results[0][1] = "Discounts (" + session.getCurrencyHtmlEntityAt(currency) + ")";
                results[0][2] = "%";
                for (int i = 0; i < len; i++) {
                    results[i + 1][0] = labels[i];
                    String additionalQueries = "";
                    String selectedQ = "`DateTime`";
                    if (freq == DatePeriodList.HOURLY) {
                        // period within one day: match its date and the time range
                        String datetained = startDates[i].split(" ")[0];
                        // The date part before the first space limits rows to the period's day.
                        // TIMESTAMP then adds `DateTime_` to `DateTime` for the hour-bound
                        // BETWEEN.
                        additionalQueries += " and " + selectedQ + " = '" + datetained + "'";
                        additionalQueries += " and TIMESTAMP(`DateTime`,`DateTime_`) BETWEEN '" + startDates[i] + "'" + " and '" + endDates[i] + "'";
                    } else {
                        additionalQueries += " and " + selectedQ + " BETWEEN '" + startDates[i] + "'" + " and '" + endDates[i] + "'";
                    }
                    // Without a location, invoices from every location are summed.
                    if (AppHelper.isNotBlank(locationID)) {
                        additionalQueries += " and   `LocationID` = '" + locationID + "'";
                    }
                    // Both sums pass through the same currency fragment, so the percentage
                    // compares like with like. For an empty period ifnull gives Discounts 0 and
                    // AllTotal 1, so the percentage becomes 0 / 1 * 100 = 0.
                    ResultSetWrapper rs = dB.query(" select "
                    + " ifnull(sum( (`Discount`)" + currencyquery + "),0) AS `Discounts`"
                    + ", ifnull(sum( (`Total`+`Vat`+`CTax`+`Discount`)" + currencyquery + "),1) AS `AllTotal`"
                    + " FROM `invoice` where 1 >0 " + additionalQueries);
                    rs.next();
                    results[i + 1][1] = AppHelper.formatNumber(rs.getRoundedDouble("Discounts"), 2);
                    // The percentage is Discounts divided by AllTotal times 100, so discounts of
                    // 50 against an AllTotal of 1000 give 5.00.
                    results[i + 1][2] = AppHelper.formatNumber(rs.getRoundedDouble("Discounts") / rs.getRoundedDouble("AllTotal") * 100, 2);
                    // Each period's result set is closed before the next query.
                    rs.close();
                    
                }
                AppHelper.appendAlert(o, AppHelper.buildTable(results));
            }
            // This block is reached for modes 4 and 5 and by fall-through from the data block; its
            // break ends all five.
            case 5:
            case 4: {
                // do nothing::
                
                break;
            }
            default: {
                // The callback must match the pU.ps.<scriptname>.drawchart function the script
                // defines.
                AppHelper.writeChartHeader(o, session, scriptname, new String[]{"callback", "pU.ps." + scriptname + ".drawchart"});
                AppHelper.appendEmptyDateRange(o, session);
                AppHelper.addEmptyLocationSelect(o, session);
                AppHelper.appendCurrencyBlock(o, session, scriptname);
                // Only Grouping is offered here; no DType select exists because the data branch
                // always sums.
                AppHelper.appendCategoryPickerWithValue(o, session, AppHelper.translate(session,"Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\"" + scriptname + "Grouping\">" + AppHelper.buildFrequencyOptions(session, true) + "</select>");

                AppHelper.appendChartContainer(o, session, scriptname, 0);// 0 :Line
                
                // This is the same chart script as in the other analyzers, with the y title
                // starting as 'Discounts' and a discounts chart title.
                String bn = "     <script> \t\t\t\t" 
                + "   pU.ps." + scriptname + ".drawchart=function()\n" 
                + "\t{" 
                + "\t\t\t\n" 
                + "\t//alert('Draw chart caled');\n" 
                + "\t//return;\n" 
                + "\ttitleY='Discounts';\n" 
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
                + "\t\t\t\t,'Discounts Analyzer'\n" 
                + "\t\t\t\t\n" 
                + "\t\t\t\t);\n" 
                + "\t\t}\n" 
                + "</script>    \n";
                
                AppHelper.appendScript(o, bn);
            }
            break;
        }
        // The page title joins the literal 'Discounts ' with a translated 'Analysis' and is sent
        // for every mode.
        AppHelper.writeOutput(request, response, dB, session, "Discounts " + AppHelper.translate(session,"Analysis"), o, rp);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a
     * String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Fin_DiscountAnalyzer";
    }

}
