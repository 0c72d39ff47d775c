/*
 * Builds a raw-material intake time series for charting. With no rpMode, or any value other than 1
 * to 5, it emits a filter form, an empty chart target and a client script that draws an area chart
 * from a returned table. rpMode 1 to 3 splits the chosen date range into buckets with
 * DatePeriodList and runs one aggregate intake query per bucket. It repeats that for the current
 * period and for each earlier period asked for by CompareTo, collecting the results into a
 * labelled table with a totals row. rpMode 4 and 5 add nothing, so every branch ends in the same
 * writeOutput call.
 */
package app.rawmaterial;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "RawM_StockIntakeCurve", urlPatterns = {"/RawM_StockIntakeCurve", "/RawM_StockIntakeCurve.jsp"})

public class StockIntakeCurveServlet extends BaseServlet {
/**
 * Renders the raw material intake analysis: the filter form by default and
 * the chart data table for rpMode 1 to 3.
 *
 * @param request
 * @param response
 * @param db Database on which operations are carried out
 * @param settings session settings
 */

    @Override public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        //test whether user is logged in
        AppHelper.checkSession(request, response, settings, db);
        // Both the session check and the module access check run before any parameter is read, for
        // every rpMode.
        AppHelper.checkModuleAccess(request, settings, db, "126", true);

        String scriptName = AppHelper.getScriptName(request);
        String theTitle = "";
        StringBuilder htmlBuffer = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        // rpMode 1 to 3 return the data table, 4 and 5 return an empty body, and any other value
        // returns the filter form and chart script.
        switch(rpMode) {
            case 4:
            case 5:
                break;
            case 1:
            case 2:
            case 3:

                String materialID = AppHelper.getStringParam(request, "RawMaterialID");
                String locationID = AppHelper.locationFilter(request, settings, db);
                String startDate = AppHelper.startDate(request, settings);
                String stopDate = AppHelper.stopDate(request, settings);
                int rpPage = 0;

                // A blank date is replaced by the SQL expression text UTC_DATE(), not a literal
                // date, and that text is handed on to DatePeriodList and previousPeriod.
                if (AppHelper.isBlank(startDate)) {
                    startDate = "UTC_DATE()";
                }

                if (AppHelper.isBlank(stopDate)) {
                    stopDate = "UTC_DATE()";
                }

                if (AppHelper.isNotNullString(AppHelper.getStringParam(request, "Currency"))) {
                    AppHelper.getAbsIntParam(request, "Currency");
                }

                int grouping = AppHelper.getIntParam(request, "Grouping");// the manner of data grouping either days,weeks,days and so on
                int dType = AppHelper.getAbsIntParam(request, "DType");
                int compareTo = AppHelper.getAbsIntParam(request, "CompareTo");
                String inputDate1 = startDate;
                String inputDate2 = stopDate;
                // Only the current period's bucket count, cacheLen, sizes the table, so every
                // compared period is fitted into the same number of rows.
                DatePeriodList dpl = new DatePeriodList(inputDate1, inputDate2, grouping, (compareTo>0), db);
                String groupingLabels[] = dpl.getLabels();
                String groupingStartDates[] = dpl.getStartDates();
                String groupingEndDates[] = dpl.getEndDates();
                dpl.clear();
                dpl = null;
                int cacheLen = AppHelper.arrayLength(groupingLabels);
                Map<String, String> queryParams;
                String theQuery;
                ResultSetWrapper rstI;
                // One header row, one row per bucket and one totals row, by one label column plus
                // one column per period. For example, seven daily buckets with CompareTo 1 give a
                // 9 by 3 table.
                String data[][] = new String[cacheLen + 2][2 + compareTo];

                data[0][0] = "Date";

                if (compareTo > 0) {
                    if (grouping == DatePeriodList.HOURLY) {
                        data[0][0] = "Times";
                    } else {
                        data[0][0] = "Days";
                    }

                }

                //Pass 1 Set the Date Columns
                data[cacheLen + 1][0] = "Total " + (dType==0?"Qty":((dType==1)?"Price":"Events"));
                // The first column always carries the current period's labels, even for rows that
                // hold earlier periods' values.
                for (int i = 0; i < cacheLen; i++) {
                    data[i + 1][0] = groupingLabels[i];
                }//end of for

                // Pass 0 uses the requested range. Each later pass calls previousPeriod on the
                // dates left by the pass before, so pass 2 lies two periods back.
                for (int i = 0; i < (compareTo + 1); i++) {
                    // For i greater than 0 this title is overwritten once the dates have been
                    // moved back, so only pass 0 keeps it.
                    theTitle = "P" + (i > 0 ? i : "") + " (" + DatePeriodList.formatRange(inputDate1, inputDate2) + ") ";
                    if (i > 0) {
                        String[] twoDates = DatePeriodList.previousPeriod(inputDate1, inputDate2, db);
                        inputDate1 = twoDates[0];
                        inputDate2 = twoDates[1];

                        theTitle = "P" + i + " (" + DatePeriodList.formatRange(inputDate1, inputDate2) + ") ";
                        dpl = new DatePeriodList(inputDate1, inputDate2, grouping, (compareTo>0), db);
                        groupingLabels = dpl.getLabels();
                        groupingStartDates = dpl.getStartDates();
                        groupingEndDates = dpl.getEndDates();
                        dpl.clear();
                        dpl = null;
                    }

                    // When comparing, the column header names the period and its range; otherwise
                    // it names the measure chosen by DType.
                    if (compareTo > 0) {
                        data[0][i + 1] = theTitle;
                    } else {
                        if (dType==0) {
                            data[0][i + 1] = "Qty ";
                        } else if (dType==1) {
                            data[0][i + 1] = "Price ";
                        } else {
                            data[0][i + 1] = "Events ";
                        }
                    }

                    double totalForAll = 0;
                    int theCount = 0;
                    int theLength = AppHelper.arrayLength(groupingLabels);

                    // A previous period with more buckets than the current one is cut to cacheLen
                    // so writes stay inside the table. One with fewer buckets leaves its lower
                    // cells null.
                    if (theLength > cacheLen) {
                        theLength = cacheLen;
                    }

                    for (int j = 0; j < theLength; j++) {

                        // A new map is built for every bucket, so no filter from one bucket
                        // carries into the next.
                        queryParams = new HashMap<String, String>();

                        if (AppHelper.isNotBlank(locationID)) {
                            queryParams.put("LocationID", locationID);
                        }

                        if (AppHelper.isNotBlank(settings.allowedLocations)) {
                            queryParams.put("LocationIDs", settings.allowedLocations);
                        }

                        if (AppHelper.isNotBlank(materialID)) {
                            queryParams.put("RawMaterialID", materialID);
                        }

                        // Hourly bucket bounds hold a date and a time separated by a space. They
                        // are split into separate date and time filters, which needs both parts to
                        // be present.
                        if (grouping == DatePeriodList.HOURLY) {
                            queryParams.put("startDate", groupingStartDates[j].split(" ")[0]);
                            queryParams.put("stopDate", groupingEndDates[j].split(" ")[0]);
                            queryParams.put("startTime",groupingStartDates[j].split(" ")[1]);
                            queryParams.put("stopTime", groupingEndDates[j].split(" ")[1]);
                            
                        } else {
                            queryParams.put("startDate", groupingStartDates[j]);
                            queryParams.put("stopDate", groupingEndDates[j]);
                        }
                        
                        // DateObject names DatePurchased as the column the date filters apply to.
                        queryParams.put("DateObject", "DatePurchased");
                        // DType 0 sums Qty, with ifnull turning an empty bucket into 0; DType 1
                        // averages UnitCostPrice times ToGCRate; any other value counts rows. The
                        // aliases Qty, Price and Event must match the names read below.
                        theQuery = "select "
                                +(dType==0?
                                " ifnull(sum( `Qty` ),0) AS `Qty`  ":
                                ((dType==1)?" avg( `UnitCostPrice`*`ToGCRate` ) AS `Price` ":" count(*) as `Event` ")
                                )
                                +DefaultReport.buildStockIntakeRawmQuery(false, "0", queryParams);

                        rstI = db.query(theQuery);
                        // Only the first row of the result is read for each bucket.
                        rstI.next();
                        if (dType==0) {
                            totalForAll += rstI.getRoundedDouble("Qty");
                            data[j + 1][i + 1] = AppHelper.formatNumber(rstI.getRoundedDouble("Qty"), 2);
                        } else if (dType==1) {
                            // For Price the totals row adds up the per-bucket averages, so buckets
                            // averaging 10 and 20 give a total of 30, not an overall average.
                            totalForAll += rstI.getRoundedDouble("Price");
                            data[j + 1][i + 1] = AppHelper.formatNumber(rstI.getRoundedDouble("Price"), 2);
                        } else {
                            totalForAll += rstI.getRoundedDouble("Event");
                            data[j + 1][i + 1] = AppHelper.formatNumber(rstI.getRoundedDouble("Event"), 2);
                        }

                        // Called once the bucket's value is taken and before the next query
                        // replaces rstI.
                        rstI.refreshRows();
                    }//end of for

                    // The totals row gets the running sum for this period, formatted to two
                    // decimals.
                    data[cacheLen + 1][i + 1] = AppHelper.formatNumber(totalForAll, 2);
                }

                // The code below treats the last row after trimming as the totals row, so trimming
                // has to keep that row last.
                data = AppHelper.trimTableRows(data);

                if (compareTo > 0) {
                    int theCount = AppHelper.arrayLength(data);
                    // Column 1 holds the current period and column 2 the first earlier one. Totals
                    // of 150 and 120 give 25.00% in green. A zero or negative change is shown in
                    // red, and a previous total of 0 shows no badge.
                    double presentTotal = AppHelper.parseDoubleSafe(data[theCount - 1][1]);
                    double prevTotal = AppHelper.parseDoubleSafe(data[theCount - 1][2]);

                    if (prevTotal > 0) {
                        double ptotal = ((presentTotal - prevTotal) / prevTotal) * 100.00;
                        AppHelper.appendHtml(htmlBuffer, "<span title='Percent Difference' style='float: right; font-size: 16px;padding: 2px; border: 2px solid " + (ptotal > 0.00 ? "green" : "red") + "; color: " + (ptotal > 0.00 ? "green" : "red") + "' >" + AppHelper.formatNumber(ptotal, 2) + "%</span>");
                    }
                    
                }

                AppHelper.buildTableIndexed(htmlBuffer, data, 1);// row 0 holds the column headers

                break;

            default:

                // Registers pU.ps.<scriptName>.drawchart as the callback, and the script appended
                // at 236 defines a function under that same name.
                AppHelper.appendChartCallbacks(htmlBuffer, settings, scriptName, new String[]{"callback", "pU.ps." + scriptName + ".drawchart"});

                // The picker is prefilled with the RawMaterialID from the request when one is
                // present, otherwise left empty.
                AppHelper.appendPickerField(htmlBuffer, settings, "rawmaterialpicker", "RawMaterialID", AppHelper.isNotNullString(AppHelper.getStringParam(request, "RawMaterialID")) ? AppHelper.getRequestParam(request, "RawMaterialID") : "",AppHelper.translate(settings,settings.getMaterialLabel())+"-ID", new String[0]);

                AppHelper.appendDateFilter(htmlBuffer, settings);
                AppHelper.appendCurrencyBlock(htmlBuffer, settings, scriptName);
                AppHelper.appendStockFilter(htmlBuffer,settings);


                // The option values 0, 1 and 2 are the DType values the data branch tests for Qty,
                // Price and Events.
                AppHelper.appendSelectField(htmlBuffer, settings,AppHelper.translate(settings,"Display Type")//
                     ,  "<select class=\"form-control\" name=\"DType\">"
                        + "<option value=\"0\" >"+AppHelper.translate(settings,"Qty")+"</option>"
                        + "<option value=\"1\" >"+AppHelper.translate(settings,"Price")+"</option>"
                        + "<option value=\"2\" >Events</option>"
                        +"</select>"
                        + ""
                );

                // The Grouping select gets an id prefixed with scriptName, and its value becomes
                // the grouping read in the data branch.
                AppHelper.appendSelectField(htmlBuffer, settings,AppHelper.translate(settings,"Aggregate By"),"<select class=\"form-control\" name=\"Grouping\" id=\""+scriptName+"Grouping\">"
                + AppHelper.buildFrequencyOptions(settings, true)
                + "</select>"
            );
                
                    AppHelper.writeCompareToPeriod(htmlBuffer, settings);
                    AppHelper.appendChartTarget(htmlBuffer, settings, scriptName,0);

                    // The script reads the first table inside the data target and sizes the chart
                    // to 96% of the width of the enclosing cell or content container, at least
                    // 700, by 500 high. A 1000px container gives 960, and a 600px one gives 700.
                    // The Y title is always Qty.
                    AppHelper.appendHtml(htmlBuffer, "                  <script> \t\t\t\t   pU.ps."+ scriptName+ ".drawchart=function()\n" +
                            "\t{\t\t\t\n" +
                            "\t//alert('Draw chart caled');\n" +
                            "\tvar titleY='Qty';\n" +
                            "var par=$('#" + scriptName + "charttarget');\n" +
                            "var ctable=$('#"+scriptName+"datatarget');\n"+
"ctable.prepend('<h3 class=\"name underline\">"+AppHelper.translate(settings,"Chart Table")+"</h3>  ');\n"+                                        "var ccc='.mdicell-body';"+
"if(pU.isbhtml) ccc='.content';"+
"var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"+
                            " if(w<700) w=700;"+
                            "var h=500;"+
                            "  drawAreaChart(\n"+
                            "\t\t\t\t$('table',$('#"+scriptName+"datatarget')).eq(0)\n"+
                            "\t\t\t\t,par.attr('id')\n"+
                            "\t\t\t\t,w\n"+
                            "\t\t\t\t,h\n"+
                            "\t\t\t\t,titleY\n"+
                            "\t\t\t\t,'Date'\n"+
                            "\t\t\t\t,'"+AppHelper.translate(settings,settings.getMaterialLabel())+" "+settings.getIntakeLabel()+" Analysis'\n"+
                            "\t\t\t\t\n"+
                            "\t\t\t\t);\n" +
                            "\t\t}\n" +
                            "</script> \n");

                    break;

           
        }
        
        // Every rpMode ends here. The title joins the translated material label with the
        // translated intake label and " Analysis".
        AppHelper.writeOutput(request, response, db, settings,AppHelper.translate(settings,settings.getMaterialLabel())+" "+AppHelper.translate(settings,settings.getIntakeLabel()+" Analysis"), htmlBuffer,rpMode);

    }
	
	    // Returns the same name as the servlet annotation.
	    @Override
    public String getServletInfo() {
        return "RawM_StockIntakeCurve";
    }
      
}
