/*
 * Serves a raw material usage report in two steps. Without a query mode, it renders a search form
 * and a client-side drawchart function. With rpMode 1 to 3, it returns a table of usage per time
 * bucket, which that function turns into an area chart. The query path splits the chosen date
 * range into buckets through DatePeriodList and runs one aggregate query per bucket through
 * DefaultReport.buildRawMaterialUsedQuery. The results fill a string matrix with a header row, one
 * row per bucket and a totals row. Optional comparison columns repeat the buckets for earlier
 * ranges, and a percent badge compares the first two column totals.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import app.web2.DefaultReport;

/**
 * The servlet answers on both paths, and its name is the same string that getServletInfo returns.
 */
@WebServlet(name = "RawM_DemandCurve", urlPatterns = {"/RawM_DemandCurve", "/RawM_DemandCurve.jsp"})
public class DemandCurveServlet extends BaseServlet
{

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings sessionSettings)
    {
        // Both checks run before any parameter is read or any query is issued.
        AppHelper.checkSession(request, response, sessionSettings, dbConnector);
        AppHelper.checkModuleAccess(request, sessionSettings, dbConnector, "122", true);

        // The script name prefixes the element ids and the JavaScript namespace, so the form, the
        // chart target and the callback below all find each other through it.
        String ps = AppHelper.getScriptName(request);
        // Values 1 to 3 share one query path; 4 and 5 leave the output empty; any other value
        // renders the search form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        StringBuilder html = new StringBuilder();
        switch (rpMode)
        {
            case 1:
            case 2:
            case 3:
                // query
                {
                    Map dFields;

                    // A blank material id adds no material filter, because only values with text
                    // are put into the filter map below.
                    String cid = AppHelper.getParamValue(request, "RawMaterialID");
                    String lid = AppHelper.locationFilter(request, sessionSettings, dbConnector);
                    String vStart = AppHelper.startDate(request, sessionSettings);
                    String vStop = AppHelper.stopDate(request, sessionSettings);
                    int Cur = 0;
                    // Blank dates are replaced by the SQL expression text UTC_DATE(), which is
                    // then handed on in place of a literal date.
                    if (AppHelper.isBlankText(vStart))
                    {
                        vStart = "UTC_DATE()";
                    }
                    if (AppHelper.isBlankText(vStop))
                    {
                        vStop = "UTC_DATE()";
                    }
                    // Cur stays 0 unless a Currency parameter is sent, and it is used only to pick
                    // the currency entity shown in amount labels.
                    if (AppHelper.isNotBlankText(AppHelper.getParamValue(request, "Currency")))
                    {
                        Cur = AppHelper.getIntParam(request, "Currency");
                    }
                    int interval = AppHelper.getIntParam(request, "Grouping");
                    // get graph type:
                    // 0:qty, 1: amount, 2: number of events
                    int dType = AppHelper.getIntParam(request, "DType");
                    // compareTo counts how many earlier ranges are added as extra data columns.
                    int compareTo = AppHelper.getIntParam(request, "CompareTo");

                    String startdate = vStart;
                    String stopdate = vStop;
                    String[][] mat;

                    // The labels, start dates and end dates come back as parallel arrays, indexed
                    // by bucket.
                    DatePeriodList cal = new DatePeriodList(startdate, stopdate, interval, compareTo > 0, dbConnector);
                    String[] pd = cal.getLabels();
                    String[] dStart = cal.getStartDates();
                    String[] dStop = cal.getEndDates();

                    // The arrays are taken out before clear is called, and only they are used
                    // afterwards.
                    cal.clear();
                    cal = null;

                    double num = 0;
                    String col = "Qty";

                    int basePeriods = AppHelper.arrayLength(pd);
                    // There is one header row, one row per base bucket and one totals row, and one
                    // label column plus compareTo+1 data columns; for example, 7 buckets with
                    // compareTo 1 give 9 rows by 3 columns.
                    mat = new String[basePeriods + 2][2 + compareTo];
                    mat[0][0] = "Date";
                    // With comparison columns the rows hold bucket positions rather than calendar
                    // dates, so the header names times for hourly grouping and days otherwise.
                    if (compareTo > 0)
                    {
                        if (interval == DatePeriodList.HOURLY)
                        {
                            mat[0][0] = "Times";
                        }
                        else
                        {
                            mat[0][0] = "Days";
                        }
                    }

                    // The totals label follows dType: 0 gives Qty, 1 gives Amount with the
                    // currency, and any other value gives Events.
                    mat[basePeriods + 1][0] = "Total " + (dType == 0
                            ? "Qty"
                            : (dType == 1 ? "Amount (" + sessionSettings.getCurrencyHtmlEntityAt(Cur) + ")" : "Events"));

                    // base period labels
                    int dateIdx;
                    // Row labels come only from the base range; earlier ranges are matched to
                    // these rows by bucket index.
                    for (dateIdx = 0; dateIdx < basePeriods; dateIdx++)
                    {
                        mat[dateIdx + 1][0] = pd[dateIdx];
                    }

                    String t;
                    int arrLen;
                    // categories
                    for (int j = 0; j < compareTo + 1; j++)
                    {
                        // Column 0 is labelled "P (range)"; later columns are relabelled after
                        // their range is shifted.
                        t = "P" + (j > 0 ? j : "") + " (" + DatePeriodList.formatRange(startdate, stopdate) + ") ";
                        if (j > 0)
                        {
                            // previousPeriod is applied to startdate and stopdate as already
                            // shifted by earlier iterations, so each column steps one more range
                            // back: with compareTo 2 the columns are P, P1 (the range before) and
                            // P2 (the range before that).
                            String[] p = DatePeriodList.previousPeriod(startdate, stopdate, dbConnector);
                            startdate = p[0];
                            stopdate = p[1];
                            t = "P" + j + " (" + DatePeriodList.formatRange(startdate, stopdate) + ") ";

                            cal = new DatePeriodList(startdate, stopdate, interval, compareTo > 0, dbConnector);
                            pd = cal.getLabels();
                            dStart = cal.getStartDates();
                            dStop = cal.getEndDates();
                            cal.clear();
                            cal = null;
                        }
                        // When comparing, the header shows each column's range; otherwise it shows
                        // the measured quantity.
                        if (compareTo > 0)
                        {
                            mat[0][j + 1] = t;
                        }
                        else if (dType == 0)
                        {
                            mat[0][j + 1] = "Qty ";
                        }
                        else if (dType == 1)
                        {
                            mat[0][j + 1] = "Amount (" + sessionSettings.getCurrencyHtmlEntityAt(Cur) + ")";
                        }
                        else
                        {
                            mat[0][j + 1] = "Events ";
                        }

                        double total = 0;

                        arrLen = AppHelper.arrayLength(pd);
                        // An earlier range can split into more buckets than the base range, so the
                        // loop is capped at basePeriods to stay inside the matrix rows.
                        if (arrLen > basePeriods)
                        {
                            arrLen = basePeriods;
                        }
                        // periods
                        for (int i = 0; i < arrLen; i++)
                        {
                            // A fresh filter map is built for each bucket so that values from one
                            // bucket never carry into the next.
                            Map nf = new HashMap();
                            if (AppHelper.hasText(lid))
                            {
                                nf.put("LocationID", lid);
                            }
                            if (AppHelper.hasText(sessionSettings.allowedLocations))
                            {
                                nf.put("LocationIDs", sessionSettings.allowedLocations);
                            }
                            if (AppHelper.hasText(cid))
                            {
                                nf.put("RawMaterialID", cid);
                            }
                            // Hourly bucket bounds are expected as "date time" strings and are
                            // split on the space into separate date and time filters.
                            if (interval == DatePeriodList.HOURLY)  // grouping with time parts: filter on both date and time
                            {
                                nf.put("startDate", dStart[i].split(" ")[0]);
                                nf.put("stopDate", dStop[i].split(" ")[0]);
                                nf.put("startTime", dStart[i].split(" ")[1]);
                                nf.put("stopTime", dStop[i].split(" ")[1]);
                            }
                            else
                            {
                                nf.put("startDate", dStart[i]);
                                nf.put("stopDate", dStop[i]);
                            }
                            nf.put("DateObject", "DateTime");
                            // The alias in col must match the column name read back after the
                            // query, for each display type.
                            if (dType == 0)
                            {
                                dFields = new HashMap();
                                col = "Qty";
                                dFields.put(col, " ifnull(sum( `Qty` ),0) AS `" + col + "`  ");
                            }
                            else if (dType == 1)
                            {
                                dFields = new HashMap();
                                col = "Amount";
                                dFields.put(col, " ifnull(sum( `Qty`*`rawmaterialsused`.`UnitCostPrice`*`rawmaterialsused`.`ToGCRate` ),0) AS `" + col + "` ");
                            }
                            else
                            {
                                dFields = new HashMap();
                                col = "Event";
                                dFields.put(col, "  count(*) as `" + col + "` ");
                            }

                            // The query text is "select", then the aggregate expression, then the
                            // rest of the statement built from the filter map.
                            ResultSetWrapper r = dbConnector.query("select " + (dFields.get(col) + DefaultReport.buildRawMaterialUsedQuery(false, "0", nf)));

                            // Only the first row is read, since the aggregate is not grouped.
                            r.next();
                            if (dType == 0)
                            {
                                num = r.getRoundedDouble("Qty");
                                total += num;
                                mat[i + 1][j + 1] = AppHelper.formatDecimal(num, 2);
                            }
                            else if (dType == 1)
                            {
                                num = r.getRoundedDouble("Amount");
                                total += num;
                                mat[i + 1][j + 1] = AppHelper.formatDecimal(num, 2);
                            }
                            else
                            {
                                num = r.getRoundedDouble("Event");
                                total += num;
                                // Event counts are formatted with two decimals like the other
                                // types, so 3 events show as 3.00.
                                mat[i + 1][j + 1] = AppHelper.formatDecimal(num, 2);
                            }
                            // The result set is refreshed after each bucket, before the next query
                            // runs on the same connector.
                            r.refreshRows();
                        }
                        // The column total is written into the last row only after every bucket of
                        // that column is summed.
                        mat[basePeriods + 1][j + 1] = AppHelper.formatDecimal(total, 2);

                    }
                    // Later indexing uses the length of the matrix that trimRows returns.
                    mat = AppHelper.trimRows(mat);

                    if (compareTo > 0)
                    {
                        arrLen = AppHelper.arrayLength(mat);
                        // f is the last-row value of the first data column (the current range) and
                        // g is that of the second (the first earlier range); any further
                        // comparison columns are ignored here.
                        double f = AppHelper.parseDouble(mat[arrLen - 1][1]);
                        double g = AppHelper.parseDouble(mat[arrLen - 1][2]);
                        double p = 0;
                        // Skipping a zero or negative earlier total avoids dividing by zero; with
                        // f=150 and g=120, p=(150-120)/120*100=25, shown as a green 25.00%, while
                        // p of 0 or below is shown in red.
                        if (g > 0)  // old must be bigger than zero
                        {
                            p = (f - g) / g * 100;

                            AppHelper.appendHtml(html, "<span title='Percent Difference' " + "style='float: right; font-size: 16px;"
                                    + "padding: 2px; border: 2px solid "
                                    + (p > 0
                                            ? "green"
                                            : "red")
                                    + "; color: " + (p > 0
                                            ? "green"
                                            : "red")
                                    + "' >" + AppHelper.formatDecimal(p, 2) + "%" + "</span>");
                        }
                    }
                    // The badge is written before the table; drawchart later charts the first
                    // table inside the data target.
                    AppHelper.appendTable(html, mat, 1);
                }
                break;
            // Modes 4 and 5 reach writeOutput with empty HTML.
            case 4:
                break;
            case 5:
                break;
            default:
                // The callback string must name the drawchart function that the script below
                // defines under the same ps namespace.
                AppHelper.searchBox(html, sessionSettings, ps, new String[]{"callback", "pU.ps." + ps + ".drawchart"});

                // The picker is prefilled with the RawMaterialID request parameter when one is
                // given, and left empty otherwise.
                AppHelper.appendPicker(html, sessionSettings, "rawmaterialpicker", "RawMaterialID",
                /* default */ (AppHelper.isNotBlankText(AppHelper.getParamValue(request, "RawMaterialID")) ? AppHelper.getParamValue(request, "RawMaterialID") : ""),
                        AppHelper.translate(sessionSettings, sessionSettings.getMaterialLabel()) + "-ID", new String[0]);
                AppHelper.addEmptyLocationSelect(html, sessionSettings);
                // currency chooser
                AppHelper.appendCurrencyBlock(html, sessionSettings, ps);

                AppHelper.appendEmptyDateRange(html, sessionSettings);

                // option to choose what to display: qty, amount or events
                AppHelper.appendCategoryPickerWithValue(html, sessionSettings, AppHelper.translate(sessionSettings, "Display Type"), 
                        "<select class=\"form-control\" name=\"DType\">"
                        + "<option value=\"" + 0 + "\" >" + AppHelper.translate(sessionSettings, "Qty") + "</option>"
                        + "<option value=\"" + 1 + "\" >" + AppHelper.translate(sessionSettings, "Amount") + "</option>"
                        + "<option value=\"" + 2 + "\" >Events</option>"
                        + "</select>"
                        + "");
                // The Display Type select above posts DType values 0, 1 and 2, which match the
                // qty, amount and events branches of the query path; this Grouping select posts
                // the interval passed to DatePeriodList.
                AppHelper.appendCategoryPickerWithValue(html, sessionSettings, AppHelper.translate(sessionSettings, "Aggregate By"), 
                        "<select class=\"form-control\" name=\"Grouping\" id=\"" + ps + "Grouping\">"
                        + AppHelper.buildFrequencyOptions(sessionSettings, true)
                        + "</select>");

                AppHelper.writeCompareToPeriod(html, sessionSettings);

                // Mode 0 is passed to the footer here; only rpMode 1 to 3 produce the data table.
                AppHelper.searchBoxFooterWithMode(html, sessionSettings, ps, 0);

                // The script sizes the chart to 96% of the enclosing panel's width, with at least
                // 700 px, and fixes the height at 500. It draws an area chart from the returned
                // table, and titleY gains " Used " when a currency is chosen.
                AppHelper.appendHtml(html, "                  "
                        + "<script> \t\t\t\t   pU.ps." + ps + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\tvar titleY='Qty';\n"
                        + "\tif($$$('" + ps + "CurrencyID')!=\"\") titleY+=' Used ';\n"
                        + "var par=$('#" + ps + "charttarget');\n"
                        + "var ctable=$('#" + ps + "datatarget');\n"
                        + "ctable.prepend('                      "
                        + "<h3 class=\"name underline\">" + AppHelper.translate(sessionSettings, "Chart Table") + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + "  drawAreaChart(\n"
                        + "\t\t\t\t$('table',$('#" + ps + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'" + AppHelper.translate(sessionSettings, sessionSettings.getMaterialLabel()) + " Usage Curve'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script> \n"
                );
        }
        // Output is written for every mode, with the translated material label followed by "Usage
        // Curve" as the title.
        AppHelper.writeOutput(request, response, dbConnector, sessionSettings, AppHelper.translate(sessionSettings, sessionSettings.getMaterialLabel()) + AppHelper.translate(sessionSettings, "Usage Curve"), html, rpMode);

    }

    @Override
    public String getServletInfo()
    {
        return "RawM_DemandCurve";
    }
}
