/*
 * Builds a usage table for chosen raw materials, one row per time period and one column per
 * material, which the client-side drawchart function turns into a line chart. Modes 1 to 3 compute
 * the data, the default mode renders the filters and chart script, and modes 4 and 5 add nothing.
 * Picked IDs are counted and named to form column headings, DatePeriodList splits the date range
 * into periods, and for every period and material one sum query built by
 * DefaultReport.buildRawMaterialUsedQuery fills one cell. The finished matrix is written out as an
 * HTML table.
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

@WebServlet(name = "RawM_DemandCompare", urlPatterns = {
    "/RawM_DemandCompare",
    "/RawM_DemandCompare.jsp"
})

public class RawMaterialDemandCompare extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settingsRef) {

        AppHelper.checkSession(request, response, settingsRef, db);
        AppHelper.checkModuleAccess(request, settingsRef, db, "123", true);
        String currentScript = AppHelper.getScriptName(request);

        String currentAction = "";
        StringBuilder htmlBuffer = new StringBuilder();
        int action = AppHelper.getIntParam(request, "rpMode");
        switch (action) {
            case 1:
            case 2:
            case 3:

                // Comma-separated IDs sent by the raw material picker field of the same name.
                String rawMaterialIDs = AppHelper.getParamText(request, "RawMaterialID");

                int grouping = 0;

                // Starts from the general location filter; a submitted LocationID parameter
                // replaces it below.
                String loc = AppHelper.locationFilter(request, settingsRef, db);

                String startDate = AppHelper.startDate(request, settingsRef),
                        stopDate = AppHelper.stopDate(request, settingsRef);

                // A blank start or stop date falls back to the default date.
                if (AppHelper.isBlank(startDate)) {
                    startDate = AppHelper.defaultDate();
                }

                if (AppHelper.isBlank(stopDate)) {
                    stopDate = AppHelper.defaultDate();
                }
                //check if the submitted param is supposed to override the previous setting
                String currencyParm = AppHelper.getParamText(request, "Currency");

                if (AppHelper.hasValue(currencyParm)) {
                    AppHelper.readParam(request, "Currency");

                }

                if (AppHelper.hasValue(AppHelper.getParamText(request, "LocationID"))) {

                    loc = AppHelper.getLocationParam(request, "LocationID");
                }

                //only a plain list of numeric IDs goes into the query
                if (AppHelper.isNotBlank(rawMaterialIDs) && rawMaterialIDs.matches("[0-9,\\s]+")) {

                    String START_DATE = startDate;
                    String END_DATE = stopDate;

                    // Comes from the "Aggregate By" select; HOURLY periods are split into date and
                    // time parts below.
                    grouping = AppHelper.getIntParam(request, "Grouping");

                    // Gives three parallel arrays indexed by period: label, start and end. They
                    // are copied out before the list is cleared.
                    DatePeriodList datePeriods = new DatePeriodList(START_DATE, END_DATE, grouping, db);
                    String[] xperiods = datePeriods.getLabels();
                    String startDatex[] = datePeriods.getStartDates();
                    String endDatex[] = datePeriods.getEndDates();
                    datePeriods.clear();
                    datePeriods = null;

                    String sql4;
                    // The count of matching rows sizes the columns. Unknown or repeated IDs are
                    // not counted, e.g. "4,4,9" with no row 9 gives 1 column, and the name query
                    // below returns the same rows, so arrays and headings line up.
                    ResultSetWrapper rs = db.query(" select count(`ID`) as `Data` from `rawmaterials` "
                            + "where `ID` in (" + rawMaterialIDs + ")");

                    rs.next();

                    int stockArraySize = rs.getInt("Data");
                    int numRows = AppHelper.arrayLength(xperiods);

                    //add extra columns for x axis title
                    rs.refreshRows();
                    // One extra row for headings and one extra column for period labels. Example:
                    // 3 periods and 2 materials give a 4 by 3 matrix with "Dates" at [0][0].
                    String[][] matrix = new String[numRows + 1][stockArraySize + 1];
                    String[] rawMaterialID = new String[stockArraySize];

                    matrix[0][0] = "Dates";
                    rs = db.query(" select `ID`, `Name` from `rawmaterials` "
                            + "where `ID` in (" + rawMaterialIDs + ")");
                    // Starts at -1 so the first fetched row lands at index 0.
                    int row0 = -1;
                    while (rs.next()) {
                        row0++;

                        rawMaterialID[row0] = rs.getString("ID");
                        matrix[0][row0 + 1] = rs.getString("Name");//column heading
                    }
                    rs.refreshRows();

                    for (int x = 0; x < numRows; x++) {

                        matrix[x + 1][0] = xperiods[x];

                        for (int rx = 0; rx < stockArraySize; rx++) {

                            String prodID = rawMaterialID[rx];

                            // ifnull turns a period with no usage into 0 instead of NULL, so every
                            // cell holds a number.
                            sql4 = "select ifnull(sum( `Qty` ),0) AS `Qty`  ";

                            // A fresh map per cell, so values from the previous material or period
                            // do not carry over.
                            Map parms = new HashMap();

                            if (AppHelper.isNotBlank(loc)) {
                                parms.put("LocationID", loc);
                            }

                            // The user's allowed locations go in as well, alongside any single
                            // chosen location.
                            if (AppHelper.isNotBlank(settingsRef.allowedLocations)) {
                                parms.put("LocationIDs", settingsRef.allowedLocations);
                            }

                            parms.put("RawMaterialID", prodID);

                            // Hourly bounds hold a date and a time separated by one space; part 0
                            // is passed as the date and part 1 as the time.
                            if (grouping == DatePeriodList.HOURLY) {
                                parms.put("startDate", startDatex[x].split(" ")[0]);
                                parms.put("stopDate", endDatex[x].split(" ")[0]);
                                parms.put("startTime", startDatex[x].split(" ")[1]);
                                parms.put("stopTime", endDatex[x].split(" ")[1]);

                            } else {
                                parms.put("startDate", startDatex[x]);
                                parms.put("stopDate", endDatex[x]);
                            }
                            parms.put("DateObject", "DateTime");

                            sql4 += DefaultReport.buildRawMaterialUsedQuery(false, "0", parms);
                            rs = db.query(sql4);
                            rs.next();

                            // The usage sum is read as text, so fractional quantities are
                            // kept.
                            matrix[x + 1][rx + 1] = rs.getString("Qty");

                            rs.refreshRows();

                        }

                    }

                    // drawchart reads the first table inside the data target, so this table is the
                    // chart's source.
                    AppHelper.appendAlert(htmlBuffer,
                            AppHelper.buildTable(matrix));
                }

                break;
            case 4:
            case 5:
                break;

            default:

                // Registers the drawchart function defined further down as the chart callback.
                AppHelper.writeChartCallback(htmlBuffer, settingsRef, currentScript,
                        "callback", "pU.ps." + currentScript + ".drawchart");
                // The picker's field name, RawMaterialID, is the parameter the data branch reads.
                AppHelper.appendPopupPicker(htmlBuffer, settingsRef, "rawmaterialpicker", "RawMaterialID", "",
                        AppHelper.translate(settingsRef, settingsRef.getMaterialLabel()) + "(s)", false
                );
                AppHelper.appendDefaultFilters(htmlBuffer, settingsRef);
                AppHelper.appendFilterBar(htmlBuffer, settingsRef, currentScript);

                AppHelper.appendDateFilter(htmlBuffer,
                        settingsRef
                );

                AppHelper.appendCategoryPickerWithValue(htmlBuffer,
                        settingsRef,
                        AppHelper.translate(settingsRef, "Aggregate By"),
                        "<select class=\"form-control\" name=\"Grouping\" id=\"" + currentScript + "Grouping\">"
                        + AppHelper.buildFrequencyOptions(settingsRef, true)
                        + "</select>"
                );

                AppHelper.searchBoxFooterWithMode(htmlBuffer,
                        settingsRef,
                        currentScript, 0);

                // Chart width is 96% of the enclosing cell, raised to at least 700, with height
                // 500. Example: a 1000px cell gives 960; a 600px cell gives 576, raised to 700.
                AppHelper.appendHtml(htmlBuffer, "                  <script> \t\t\t\t   "
                        + "pU.ps." + currentScript + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\t//return;\n"
                        + "\tvar titleY='Qty';\n"
                        + "\tif($$$('" + currentScript + "CurrencyID')!=\"\") titleY+=' Used ';\n"
                        + "var par=$('#" + currentScript + "charttarget');\n"
                        + "var ctable=$('#" + currentScript + "datatarget');\n"
                        + "ctable.prepend('<h3 class=\"name underline\">" + AppHelper.translate(settingsRef, "Chart Table") + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + "  drawLineChart(\n"
                        + "\t\t\t\t$('table',$('#" + currentScript + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'" + AppHelper.translate(settingsRef, settingsRef.getMaterialLabel()) + " Usage Comparison'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script>  \n"
                );
                break;

        }

        AppHelper.writeOutput(request, response, db, settingsRef,
                AppHelper.translate(settingsRef, settingsRef.getMaterialLabel())
                + AppHelper.translate(settingsRef, "Usage Comparison"), htmlBuffer, action);

    }

    @Override
    public String getServletInfo() {
        return "RawM_DemandCompare";
    }
}
