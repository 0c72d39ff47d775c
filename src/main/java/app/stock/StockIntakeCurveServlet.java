/*
 * Builds a purchase-intake time series for a chart: quantity, average price or event count, summed
 * per sub-period of a date range. The default mode renders the filter form and a drawchart script
 * that turns the returned table into an area chart. Modes 1 to 3 split the range with
 * DatePeriodList and run one aggregate purchase query per sub-period. They fill a table with a
 * label column, one value column for the current period and one for each earlier period compared,
 * and a totals row. With comparison on, a badge shows the percent change between the first two
 * totals; modes 4 and 5 output nothing.
 */
package app.stock;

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

@WebServlet(name = "StockIntakeCurve", urlPatterns = {"/StockIntakeCurve", "/StockIntakeCurve.jsp"})
public class StockIntakeCurveServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "93", true);

        String scriptname = AppHelper.getScriptName(request);
        int ii = 0;
        String lhtml;
        String q_str;

        StringBuilder bh = new StringBuilder();
        int rpmode = AppHelper.getIntParam(request, "rpMode");

        switch (rpmode) {
            case 1:
            case 2:
            case 3:


                String pid = AppHelper.getRawParam(request, "ProductID");

                String locationid = AppHelper.getLocationParam(request, session, db);

                String startDate = AppHelper.startDate(request, session);
                String stopDate = AppHelper.stopDate(request, session);

                int currval = 0;
                // An empty start or stop date is replaced by the SQL expression string UTC_DATE(),
                // not a literal date.
                if (AppHelper.isEmptyValue(startDate)) {
                    startDate = "UTC_DATE()";
                }
                if (AppHelper.isEmptyValue(stopDate)) {
                    stopDate = "UTC_DATE()";
                }
                if (AppHelper.isNotBlankValue(AppHelper.getRawParam(request, "Currency"))) {
                    currval = AppHelper.getPositiveIntParam(request, "Currency");
                }

                // DType 0 selects quantity, 1 average price and anything else event count;
                // CompareTo is how many earlier periods get their own column.
                int dgroup = AppHelper.getIntParam(request, "Grouping");
                int dtype = AppHelper.getPositiveIntParam(request, "DType");
                int compareto = AppHelper.getPositiveIntParam(request, "CompareTo");

                String dperiod1 = startDate;
                String dperiod2 = stopDate;


                // Labels, start dates and end dates are parallel arrays; the first period's label
                // count fixes gmindex, the number of data rows for every column.
                DatePeriodList dp = new DatePeriodList(dperiod1, dperiod2, dgroup, (compareto > 0), db);
                String[] labels = dp.getLabels();
                String[] sd = dp.getStartDates();
                String[] ed = dp.getEndDates();
                dp.clear();
                dp = null;

                int gmindex = AppHelper.lengthOf(labels);

                int sind = 0;
                // One header row, gmindex data rows and a totals row, by one label column plus a
                // column per period; for example 3 labels with CompareTo 1 gives 5 rows by 3
                // columns.
                String[][] tableRows = new String[gmindex + 2][2 + compareto];

                tableRows[sind][0] = "Date";
                if (compareto > 0) {
                    if (dgroup == DatePeriodList.HOURLY) {
                        tableRows[sind][0] = "Times";
                    } else {
                        tableRows[sind][0] = "Days";
                    }
                }
                tableRows[gmindex + 1][0] = "Total " + ((dtype == 0) ? "Qty" : ((dtype == 1) ? "Price" : "Events"));
                for (int ii_ = 0; ii_ < gmindex; ii_++) {
                    tableRows[ii_ + 1][0] = labels[ii_];
                }
                // Iteration 0 is the requested period; each later iteration steps back from the
                // previous iteration's bounds, so with CompareTo 2 the columns are P, P1 and P2,
                // each further back.
                for (int i = 0; i < compareto + 1; i++) {

                    String hstring = "P" + ((i > 0) ? i : "") + " (" + DatePeriodList.formatRange(dperiod1, dperiod2) + ") ";

                    if (i > 0) {
                        String[] prev = DatePeriodList.previousPeriod(dperiod1, dperiod2, db);
                        dperiod1 = prev[0];
                        dperiod2 = prev[1];

                        hstring = "P" + i + " (" + DatePeriodList.formatRange(dperiod1, dperiod2) + ") ";

                        DatePeriodList dp1 = new DatePeriodList(dperiod1, dperiod2, dgroup, (compareto > 0), db);
                        labels = dp1.getLabels();
                        sd = dp1.getStartDates();
                        ed = dp1.getEndDates();
                        dp1.clear();
                        dp1 = null;
                    }

                    // With comparison on, each column header shows its date range; without it the
                    // single header names the measure.
                    if (compareto > 0) {
                        tableRows[sind][i + 1] = hstring;
                    } else {
                        tableRows[sind][i + 1] = (((dtype == 0) ? "Qty" : ((dtype == 1) ? "Price" : "Events")) + " ");
                    }

                    double sum = 0;
                    // A compared period with more sub-periods than the first is capped at gmindex
                    // so it cannot write past the label rows, while a shorter one leaves its
                    // trailing cells unset.
                    int mindex2 = AppHelper.lengthOf(labels);
                    if (mindex2 > gmindex) {
                        mindex2 = gmindex;
                    }

                    for (ii = 0; ii < mindex2; ii++) {
                        Map arr = new HashMap();
                        if (AppHelper.hasValue(locationid)) {
                            arr.put("LocationID", locationid);
                        }
                        if (AppHelper.hasValue(session.allowedLocations)) {
                            arr.put("LocationIDs", session.allowedLocations);
                        }
                        if (AppHelper.hasValue(pid)) {
                            arr.put("ProductID", pid);
                        }

                        // grouping 7 bounds hold "date time", split into date and time filters
                        if (dgroup == DatePeriodList.HOURLY) {
                            arr.put("startDate", sd[ii].split(" ")[0]);
                            arr.put("stopDate", ed[ii].split(" ")[0]);
                            arr.put("startTime", sd[ii].split(" ")[1]);
                            arr.put("stopTime", ed[ii].split(" ")[1]);
                        } else {
                            arr.put("startDate", sd[ii]);
                            arr.put("stopDate", ed[ii]);
                        }
                        arr.put("DateObject", "DatePurchased");
                        // The select list depends on DType and is prefixed to the purchase query,
                        // which filters on DatePurchased within this sub-period's bounds.
                        q_str = "select " + ((dtype == 0) ? " ifnull(sum( `Qty` ),0) AS `Qty`  " : ((dtype == 1) ? " avg( `UnitCostPrice`*`ToGCRate` ) AS `Price` " : " count(*) as `Event` ")) + DefaultReport.buildPurchaseQuery(false, "0", false, arr);
                        ResultSetWrapper rs = db.query(q_str);
                        // An aggregate without grouping returns one row, so a single next()
                        // reaches it.
                        rs.next();

                        // The column total adds each sub-period value, so for price it is a sum of
                        // averages rather than an overall average.
                        if (dtype == 0) {
                            sum += rs.getRoundedDouble("Qty");
                            tableRows[ii + 1][i + 1] = AppHelper.formatDouble(rs.getRoundedDouble("Qty"), 2);
                        } else if (dtype == 1) {
                            sum += rs.getRoundedDouble("Price");
                            tableRows[ii + 1][i + 1] = AppHelper.formatDouble(rs.getRoundedDouble("Price"), 2);
                        } else {
                            sum += rs.getRoundedDouble("Event");
                            tableRows[ii + 1][i + 1] = AppHelper.formatDouble(rs.getRoundedDouble("Event"), 2);
                        }

                        rs.refreshRows();

                    }
                    // The totals row sits at gmindex + 1 no matter how many sub-periods this
                    // column filled.
                    tableRows[gmindex + 1][i + 1] = AppHelper.formatDouble(sum, 2);

                }//end periods
                String[][] rowdata = AppHelper.trimRows(tableRows);

                double percdiffa = 0;
                // Compares column 1 with column 2 in the last row of rowdata, the current period
                // against the one before it. It is skipped when the earlier value is not above 0,
                // avoiding division by zero; for example 150 against 120 shows 25% in green.
                if (compareto > 0) {

                    int dl = AppHelper.lengthOf((Object[]) rowdata);
                    double currvall = AppHelper.parseDouble(rowdata[dl - 1][1]);
                    double prevval = AppHelper.parseDouble(rowdata[dl - 1][2]);

                    if (prevval > 0) {
                        double diffb = currvall - prevval;
                        percdiffa = (diffb / prevval) * 100;

                        AppHelper.appendHtml(bh, "<span title='Percent Difference' style='float: right; font-size: 16px;padding: 2px; border: 2px solid "
                                + ((percdiffa > 0) ? "green" : "red")
                                + "; color: " + ((percdiffa > 0) ? "green" : "red") + "' >" + AppHelper.formatDouble(percdiffa, 2) + "%</span>");
                    }
                }

                AppHelper.writeTable(bh, rowdata, 1);
                break;
            case 4:
            case 5:

                // Modes 4 and 5 add nothing, so only the page wrapper is written.
                break;
            default:

                // Registers drawchart as the callback that runs once the table for this script is
                // returned.
                AppHelper.writeCallbackScript(bh, session, scriptname, new String[]{"callback", "pU.ps." + scriptname + ".drawchart"});
                AppHelper.writePickerWithValue(bh, session, "productpicker", "ProductID", (AppHelper.isNotBlankValue(AppHelper.getRawParam(request, "ProductID")) ? AppHelper.getParamValue(request, "ProductID") : ""), AppHelper.translate(session, session.getProductLabel()) + "-ID", new String[]{
                        });

                AppHelper.addLocationPicker(bh, session);

                AppHelper.appendCurrencyBlock(bh, session, scriptname);
                AppHelper.addDateRangeField(bh, session);
                lhtml = "<select class=\"form-control\" name=\"DType\"><option value=\"0\" >" + AppHelper.translate(session, "Qty") + "</option>"
                        + "<option value=\"1\" >" + AppHelper.translate(session, "Price") + "</option>"
                        + "<option value=\"2\" >Events</option>"
                        + "</select>"
                        + "";
                AppHelper.appendLabeledField(bh, session, AppHelper.translate(session, "Display Type"), lhtml);

                lhtml = "<select class=\"form-control\" name=\"Grouping\" id=\"" + scriptname + "Grouping\">"
                        + AppHelper.buildFrequencyOptions(session, true)
                        + "</select>";
                AppHelper.appendLabeledField(bh, session, AppHelper.translate(session, "Aggregate By"), lhtml);

                AppHelper.writeChartSetup(bh, session);
                AppHelper.writeChartTable(bh, session, scriptname, 0);


                // The chart width is 96% of the enclosing container, but never below 700, with
                // height fixed at 500. The data is read from the first table inside the datatarget
                // element.
                AppHelper.appendHtml(bh, "                  <script> \t\t\t\t   pU.ps." + scriptname + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\tvar titleY='Qty';\n"
                        + "var par=$('#" + scriptname + "charttarget');\n"
                        + "var ctable=$('#" + scriptname + "datatarget');\n"
                        + "ctable.prepend('<h3 class=\"name underline\">" + AppHelper.translate(session, "Chart Table") + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + "  drawAreaChart(\n"
                        + "\t\t\t\t$('table',$('#" + scriptname + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'" + AppHelper.translate(session, session.getProductLabel()) + "-Stock " + session.getIntakeLabel() + " Analysis'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script> \n");

                break;
        }//end of switch


        // Every mode, including the empty 4 and 5, is written out under the same translated
        // analysis title.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, session.getProductLabel()) + "-Stock " + AppHelper.translate(session, session.getIntakeLabel() + " Analysis"), bh, rpmode);

    }

    @Override
    public String getServletInfo() {
        // The identifier this servlet reports for itself.
        return "StockIntakeCurve";
    }
}
