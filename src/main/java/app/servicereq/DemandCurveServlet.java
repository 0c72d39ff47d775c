/*
 * Renders a demand-curve report for services, with the mode chosen by rpMode. Modes 1–3 build a
 * table of per-period quantity sums or event counts over a date range, optionally adding earlier
 * periods of equal length as extra columns. Modes 4 and 5 add nothing to the output. Any other
 * value emits the filter form, a service picker and a client-side script that draws an area chart
 * from the table. Every mode ends in AppHelper.writeOutput with the same title and the HTML built
 * so far.
 */
package app.servicereq;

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

@WebServlet(name = "Admin_ServDemandCurve", urlPatterns = {"/Admin_ServDemandCurve","/Admin_ServDemandCurve.jsp"})
public class DemandCurveServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // Both checks run before any request parameter is read; what happens on failure is decided
        // inside AppHelper.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "65", true);
        // The script name prefixes element ids and the client namespace pU.ps.<chartId>, so the
        // form, table and drawing script below all refer to the same elements.
        String chartId = AppHelper.getScriptName(request);

        String output = "";
        StringBuilder stringBuilder = new StringBuilder();


        // Values 1–3 build the data table, 4 and 5 produce an empty body, and anything else
        // renders the filter form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            {
                String serviceId = AppHelper.getStringParam(request, "ServiceID");
                String locationFilter = AppHelper.locationFilter(request, session, db);
                String startDate = AppHelper.startDate(request, session);
                String stopDate = AppHelper.stopDate(request, session);
                int grouping = 0;
                int dataType = 0;
                int compareTo = 0;

                // A blank bound becomes the SQL expression UTC_DATE(), so an unset range covers
                // today only; this text is then handed to DatePeriodList and to the query
                // criteria.
                if (AppHelper.isBlankValue(startDate)) startDate = "UTC_DATE()";
                if (AppHelper.isBlankValue(stopDate)) stopDate = "UTC_DATE()";
                int currencyId = AppHelper.isPresentValue(AppHelper.getStringParam(request, "Currency")) ? AppHelper.getIntParamOrZero(request, "Currency") : 0;

                grouping = AppHelper.getIntParam(request, "Grouping");
                dataType = AppHelper.getIntParamOrZero(request, "DType");
                compareTo = AppHelper.getIntParamOrZero(request, "CompareTo");


                // The range is split into periods by the grouping; the label, start and end arrays
                // are index-aligned, one entry per period. They are copied out before the list is
                // cleared.
                DatePeriodList datePeriodList = new DatePeriodList(startDate, stopDate, grouping, compareTo > 0, db);
                String[] labels = datePeriodList.getLabels();
                String[] seriesStartDates = datePeriodList.getStartDates();
                String[] seriesEndDates = datePeriodList.getEndDates();
                datePeriodList.clear();
                datePeriodList = null;

                int addedRows = 0;

                // One label column plus one column per range: the requested range and compareTo
                // earlier ranges. For example, compareTo = 2 gives 4 columns: label, P, P1, P2.
                int columns = 2 + compareTo;

                int numPeriods = AppHelper.countOf(labels);
                String[][] tabularData = null;
                // Row 0 is the header, rows 1..numPeriods hold the periods and the last row holds
                // totals. For example, 7 daily periods give 9 rows with totals at index 8.
                tabularData = new String[numPeriods + 1 + 1][columns];
                tabularData[addedRows][0] = "Date";
                // In comparison mode the columns cover different date ranges, so the first heading
                // names the period position (times or days) rather than a date.
                if (compareTo > 0) {
                    if (grouping == DatePeriodList.HOURLY) {
                        tabularData[addedRows][0] = "Times";
                    } else {
                        tabularData[addedRows][0] = "Days";
                    }
                }
                tabularData[numPeriods + 1][0] = "Total " + ((dataType == 0) ? "Qty " : "Events");
                for (int i = 0; i < numPeriods; i++) {
                    tabularData[i + addedRows + 1][0] = labels[i];
                }
                // Pass i = 0 uses the requested range. Each later pass shifts startDate and
                // stopDate back one range length, so pass 2 covers the range two lengths before
                // the original. The period arrays are rebuilt for the shifted range.
                for (int i = 0; i < compareTo + 1; i++) {
                    // For i = 0 this names the requested range; for i > 0 the name is rebuilt
                    // below once the range has been shifted.
                    String columnName = "P" + ((i > 0) ? i : "") + " (" + DatePeriodList.formatRange(startDate, stopDate) + ") ";
                    if (i > 0) {
                        String[] dateRange = DatePeriodList.previousPeriod(startDate, stopDate, db);
                        startDate = dateRange[0];
                        stopDate = dateRange[1];
                        columnName = "P" + i + " (" + DatePeriodList.formatRange(startDate, stopDate) + ") ";
                        datePeriodList = new DatePeriodList(startDate, stopDate, grouping, compareTo > 0, db);
                        labels = datePeriodList.getLabels();
                        seriesStartDates = datePeriodList.getStartDates();
                        seriesEndDates = datePeriodList.getEndDates();
                        datePeriodList.clear();
                        datePeriodList = null;
                    }
                    // With comparison the header names each range; without it the single data
                    // column is titled by what is measured.
                    if (compareTo > 0) {
                        tabularData[addedRows][i + 1] = columnName;
                    } else {
                        if (dataType == 0) {
                            tabularData[addedRows][i + 1] = "Qty";
                        } else {

                            tabularData[addedRows][i + 1] = "Events ";


                        }
                    }
                    double sum = 0.00D;
                    // Capped so that a longer earlier range, such as 31 days against 30, cannot
                    // write past the period rows. A shorter one leaves its trailing cells null.
                    int periodToCumulate = AppHelper.countOf(labels);
                    if (periodToCumulate > numPeriods) periodToCumulate = numPeriods;
                    int indexC = 0;
                    for (int p = 0; p < periodToCumulate; p++) {
                        // Criteria are rebuilt for each period. Location, allowed-location and
                        // service filters are added only when they have a value.
                        Map<String, String> criteria = new HashMap<>();
                        if (AppHelper.hasValue(locationFilter)) criteria.put("LocationID", locationFilter);
                        if (AppHelper.hasValue(session.allowedLocations)) criteria.put("LocationIDs", session.allowedLocations);
                        if (AppHelper.hasValue(serviceId)) criteria.put("ServiceID", serviceId);

                        // hourly grouping carries "date time" values
                        if (grouping == DatePeriodList.HOURLY) {
                            // Hourly bounds hold "date time"; splitting on the space gives the
                            // date part and the time part. For example, "D T" yields startDate D
                            // and startTime T.
                            criteria.put("startDate", seriesStartDates[p].split(" ")[0]);
                            criteria.put("stopDate", seriesEndDates[p].split(" ")[0]);
                            criteria.put("startTime", seriesStartDates[p].split(" ")[1]);
                            criteria.put("stopTime", seriesEndDates[p].split(" ")[1]);
                        } else {
                            criteria.put("startDate", seriesStartDates[p]);
                            criteria.put("stopDate", seriesEndDates[p]);
                        }
                        criteria.put("DateObject", "DateTime");
                        // DType 0 sums Qty, with ifnull so that a period without rows gives 0; any
                        // other value counts rows as Event. The FROM/WHERE part comes from
                        // buildServiceItemsQuery using this period's criteria.
                        ResultSetWrapper rs = db.query(" select " + ((dataType == 0) ? " ifnull(sum( `Qty` ),0) AS `Qty`" : " count(*) as `Event` ") + "  " + DefaultReport.buildServiceItemsQuery(false, false, false, false, criteria, session));
                        // An aggregate without GROUP BY returns exactly one row, so a single
                        // next() positions it.
                        rs.next();
                        if (dataType == 0) {
                            // The rounded per-period value is added to the range total and also
                            // written, with two decimals, into this period's cell.
                            sum += rs.getRoundedDouble("Qty");
                            tabularData[p + addedRows + 1][i + 1] = AppHelper.formatAmount(rs.getRoundedDouble("Qty"), 2);
                        } else {
                            sum += rs.getRoundedDouble("Event");

                            tabularData[p + addedRows + 1][i + 1] = AppHelper.formatAmount(rs.getRoundedDouble("Event"), 2);
                        }
                        rs.refreshRows();
                        rs = null;
                    }
                    // The range total goes into the totals row under this range's column.
                    tabularData[numPeriods + 1][i + 1] = AppHelper.formatAmount(sum, 2);


                }
                String[][] filteredData = AppHelper.trimTable(tabularData);
                if (compareTo > 0) {
                    // percent difference between the totals of the first two periods
                    int numRows = AppHelper.countOf(filteredData);
                    // Compares the totals of the requested range (column 1) and the first earlier
                    // range (column 2), read from the last row of the trimmed table. For example,
                    // 150 against 120 gives 25.00% in green. A zero or negative change shows red,
                    // and the badge is skipped when the earlier total is not positive, which
                    // avoids dividing by zero.
                    String sVal = filteredData[numRows - 1][1];
                    double vs1 = AppHelper.parseDoubleValue(sVal);
                    sVal = filteredData[numRows - 1][2];
                    double vs2 = AppHelper.parseDoubleValue(sVal);
                    if (vs2 > 0) {
                        double prc = ((vs1 - vs2) / vs2) * 100;
                        AppHelper.appendHtml(stringBuilder, "<span title='Percent Difference' style='float: right; font-size: 16px;padding: 2px; border: 2px solid " + (prc > 0 ? "green" : "red") + "; color: " + (prc > 0 ? "green" : "red") + "' >" + AppHelper.formatAmount(prc, 2) + "%</span>");
                    }
                }
                AppHelper.appendTable(stringBuilder, filteredData, 1);
                filteredData = null;
                break;
            }
            // Only the page title reaches writeOutput for these modes.
            case 4:
            case 5:
            {
                break;
            }

            default:
            {

                // The callback option names the drawchart function defined in the script below,
                // which links the form to the chart-drawing code.
                AppHelper.appendCallbackOptions(stringBuilder, session, chartId, new String[]{"callback", "pU.ps." + chartId + ".drawchart"});
                // The picker is preselected with the requested ServiceID when one was sent;
                // otherwise it starts empty.
                AppHelper.appendPicker(stringBuilder, session, "servicepicker", "ServiceID", AppHelper.isPresentValue(AppHelper.getStringParam(request, "ServiceID")) ? AppHelper.getIdParam(request, "ServiceID") : "", AppHelper.translateText(session, session.getServiceLabel()) + "-ID", new String[0]);


                AppHelper.appendChartHeader(stringBuilder, session, chartId);
                AppHelper.appendChartFilters(stringBuilder, session);
                // Option values 0 and 1 match the dataType test in modes 1–3: 0 gives quantities,
                // 1 gives event counts.
                AppHelper.appendLabeledHtml(stringBuilder, session, AppHelper.translateText(session, "Display Type"), "<select class=\"form-control\" name=\"DType\"><option value=\"0\" >" + AppHelper.translateText(session, "Qty") + "</option>" +
                        "<option value=\"1\" >Events</option></select>" + "");

                AppHelper.appendLabeledHtml(stringBuilder, session, AppHelper.translateText(session, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\"" + chartId + "Grouping\">" + AppHelper.buildFrequencyOptions(session, true) + "</select>");


                AppHelper.appendChartScripts(stringBuilder, session);
                AppHelper.appendChartTable(stringBuilder, session, chartId, 0);
                // drawchart sets the chart width to 96% of the enclosing container (.content when
                // pU.isbhtml is set, else .mdicell-body), with a 700px floor and a fixed 500px
                // height. It passes the first table inside the data target to drawAreaChart. The Y
                // title gains the currency name when the chart's CurrencyID field has a value.
                AppHelper.appendHtml(stringBuilder, "<script> \t\t\t\t   pU.ps." + chartId + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\tvar titleY='Qty';\n"
                        + "\tif($$$('" + chartId + "CurrencyID')!=\"\") titleY+=' Invoiced ('+getelementattr($$('" + chartId + "CurrencyID'),'valuename')+')';\n"
                        + "var par=$('#" + chartId + "charttarget');\n"
                        + "var ctable=$('#" + chartId + "datatarget');\n"
                        + "ctable.prepend('" + "                      <h3 class=\"name underline\">" + AppHelper.translateText(session, "Chart Table") + "</h3>  " + "');\n"

                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + "  drawAreaChart(\n"
                        + "\t\t\t\t$('table',$('#" + chartId + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'" + session.getServiceLabel() + " Demand Curve'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script> \n");
                break;
            }
        }
        AppHelper.writeOutput(request, response, db, session,
                session.getServiceLabel() + " " + AppHelper.translateText(session, "Demand Curve"), stringBuilder, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Admin_ServDemandCurve";
    }

}
