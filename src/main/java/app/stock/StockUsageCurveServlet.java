/*
 * Serves a stock usage report page that either shows a filter form with an area-chart script or
 * builds a per-period usage table. The request parameter rpMode picks the branch, and every branch
 * ends in one shared writeOutput call with the accumulated HTML. In the table branch the date
 * range is split into periods by DatePeriodList. Each period is summed by one aggregate query over
 * DefaultReport's stock-used query, and the sums fill a grid of label, value and total cells. When
 * a comparison count is given, the same number of earlier ranges is stepped back through and added
 * as extra columns. A percent badge then compares the main total with the first earlier range.
 */
package app.stock;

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
 * Mapped both to the bare path and to a .jsp path, so either URL reaches this servlet.
 */
@WebServlet(
        name = "StockUsageCurve",
        urlPatterns = {"/StockUsageCurve", "/StockUsageCurve.jsp"}
)
public class StockUsageCurveServlet extends BaseServlet {
    // Builds the whole page in one StringBuilder, dynamicTable, and hands it to writeOutput along
    // with rpMode. Nothing is written to the response before that final call, except what the
    // session and access checks themselves may do.
    @Override
    public void renderPage(
            HttpServletRequest request,
            HttpServletResponse response,
            DbConnector appDb,
            SessionSettings appSettings
    ) {

        // The session check runs before the module-access check, and both run before any parameter
        // is read or any query is issued.
        AppHelper.checkSession(request, response, appSettings, appDb);
        AppHelper.checkModuleAccess(request, appSettings, appDb, "248", true);
        // sID prefixes the element ids and the JavaScript namespace used by the form branch, so
        // the chart callback and the DOM ids it looks up stay consistent with each other.
        String sID = AppHelper.getScriptName(request);

        String hbResult = "";
        StringBuilder dynamicTable = new StringBuilder();

        // Grouping is only assigned inside the table branch; the form branch never reads it.
        int Grouping;

        // rpMode 4 and 5 build nothing, 1 to 3 build the data table, and any other value
        // (including 0 or a missing value, if getIntParam yields 0) renders the filter form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            // These modes leave dynamicTable empty, so writeOutput receives an empty body with
            // rpMode 4 or 5.
            case 4:
            case 5:
                break;

            // All three modes share the same table-building code; the mode value itself is not
            // read again until writeOutput.
            case 1:
            case 2:
            case 3:
                String inventoryID = AppHelper.getStringParam(request, "ProductID");
                String officeLocationID = AppHelper.locationFilter(request, appSettings, appDb);
                String RptStartDate = AppHelper.startDate(request, appSettings);
                String RptEndDate = AppHelper.stopDate(request, appSettings);
                int ValueCurrency = 0;


                // An empty start or stop date is replaced by the SQL expression text UTC_DATE()
                // rather than a date string, and that text is passed on to DatePeriodList as is.
                if (AppHelper.isEmptyValue(RptStartDate)) RptStartDate = "UTC_DATE()";
                if (AppHelper.isEmptyValue(RptEndDate)) RptEndDate = "UTC_DATE()";
                // Currency stays 0 unless the parameter is non-empty; the index is only used to
                // pick the currency entity shown in Amount headers.
                if (AppHelper.isNotEmptyValue(AppHelper.getStringParam(request, "Currency"))) {
                    ValueCurrency = AppHelper.getIntValue(request, "Currency");

                }

                Grouping = AppHelper.getIntParam(request, "Grouping");
                // valueType 0 sums Qty, 1 sums cost amount, and any other value counts rows as
                // events; the form offers 0, 1 and 2.
                int valueType = AppHelper.getIntValue(request, "DType");
                // CompareCurve is the number of earlier ranges to add as extra columns; 0 means a
                // single value column.
                int CompareCurve = AppHelper.getIntValue(request, "CompareTo");

                String PeriodStartDate = RptStartDate;
                String PeriodEndDate = RptEndDate;

                // The main range is split into periods here; the labels from this first list
                // become the row labels for every column.
                DatePeriodList GrpList = new DatePeriodList(PeriodStartDate, PeriodEndDate, Grouping, CompareCurve > 0, appDb);

                String[] TitleLabels = GrpList.getLabels();
                String[] PeriodAStartDates = GrpList.getStartDates();
                String[] PeriodAEndDates = GrpList.getEndDates();
                // Only the three arrays are kept after clear; the list object is dropped and
                // rebuilt later for each earlier range.
                GrpList.clear();
                GrpList = null;


                String[][] TotalBookList = null;

                int nPeriods = AppHelper.arrayLength(TitleLabels);
                // Row 0 holds headers, rows 1..nPeriods hold periods, and the last row holds
                // totals. Column 0 holds labels, followed by one value column per range. For
                // example, 7 periods with CompareCurve 2 give a 9 by 4 grid.
                TotalBookList = new String[nPeriods + 2][2 + CompareCurve];


                {
                    // With comparison, the first column shows position within the range rather
                    // than calendar dates, because earlier ranges share the same rows.
                    TotalBookList[0][0] = "Date";
                    if (CompareCurve > 0) {

                        if (Grouping == DatePeriodList.HOURLY) TotalBookList[0][0] = "Times";
                        else TotalBookList[0][0] = "Days";

                    }

                    // The total row label follows valueType: 0 gives Total Qty, 1 gives Total
                    // Amount with the currency entity, and anything else gives Total Events.
                    TotalBookList[nPeriods + 1][0] = "Total " + (valueType == 0 ?
                                                                         "Qty" :
                                                                         (valueType == 1 ?
                                                                          "Amount (" +
                                                                          appSettings
                                                                 .getCurrencyHtmlEntityAt(ValueCurrency) +
                                                                          ")" :
                                                                          "Events"));
                }


                // Row labels come only from the main range; earlier ranges fill their columns by
                // row position under these labels.
                for (int i = 0; i < nPeriods; i++) {
                    TotalBookList[i + 1][0] = TitleLabels[i];

                }

                // Cm is reused, first as the row count per range and later as the index of the
                // last table row.
                int Cm = 0;

                String ColTitle = "";


                // Iteration 0 is the main range; each later iteration steps one range further back
                // from the range used in the previous iteration. The steps accumulate, so P2 lies
                // before P1.
                for (int PrevPeriods = 0; PrevPeriods < CompareCurve + 1; PrevPeriods++) {

                    {
                        // For the main range the title is P plus the formatted range; for later
                        // iterations this value is replaced below once the range has been moved.
                        ColTitle = "P" +
                                   (PrevPeriods > 0 ?
                                          PrevPeriods :
                                          "") +
                                   " (" +
                                   DatePeriodList.formatRange(
                                           PeriodStartDate,
                                           PeriodEndDate
                                   ) +
                                   ") ";

                        if (PrevPeriods > 0) {
                            // previousPeriod is given the range from the prior iteration, not the
                            // original range, which is what makes the steps cumulative.
                            String[] TmpRowL = DatePeriodList.previousPeriod(
                                    PeriodStartDate,
                                    PeriodEndDate,
                                    appDb
                            );
                            PeriodStartDate =
                                    TmpRowL[0];
                            PeriodEndDate =
                                    TmpRowL[1];
                            // The title is rebuilt after the move, so each column header shows its
                            // own shifted range, for example P1 followed by the earlier dates.
                            ColTitle = "P" +
                                       (PrevPeriods) +
                                       " (" +
                                       DatePeriodList.formatRange(
                                               PeriodStartDate,
                                               PeriodEndDate
                                       ) +
                                       ") ";

                            // Rebuilding the list with the same Grouping gives period boundaries
                            // for the earlier range; the labels it returns are only used to count
                            // rows.
                            GrpList = new DatePeriodList(PeriodStartDate,
                                                          PeriodEndDate,
                                                          Grouping,
                                                          CompareCurve > 0,
                                                          appDb
                            );
                            TitleLabels = GrpList.getLabels();
                            PeriodAStartDates = GrpList.getStartDates();
                            PeriodAEndDates = GrpList.getEndDates();
                            GrpList.clear();
                            GrpList = null;


                        }


                    }

                    // Comparison headers show the range titles; a single-range table instead shows
                    // the measure name in its one value column.
                    if (CompareCurve > 0) {
                        TotalBookList[0][PrevPeriods + 1] = ColTitle;
                    } else {
                        if (valueType == 0) {
                            TotalBookList[0][PrevPeriods + 1] =
                                    "Qty ";
                        } else if (valueType == 1) {
                            TotalBookList[0][PrevPeriods + 1] =
                                    "Amount (" +
                                    appSettings
                                            .getCurrencyHtmlEntityAt(
                                                    ValueCurrency
                                            ) +
                                    ")";
                        } else {
                            TotalBookList[0][PrevPeriods + 1] =
                                    "Events ";
                        }
                    }

                    // TotalSumAmount adds the rounded per-period values, so the total row matches
                    // the sum of the displayed cells, not one query over the whole range.
                    double TotalSumAmount = 0.00;

                    Cm = AppHelper.arrayLength(TitleLabels);

                    // Capping at nPeriods keeps writes inside the grid when an earlier range has
                    // more periods. If it has fewer, the remaining cells of that column stay null.
                    if (Cm > nPeriods) Cm = nPeriods;

                    for (int row = 0; row < Cm; row++) {

                        // A fresh filter map per period is required because the dates change for
                        // each row while the location and product filters repeat.
                        Map<String, String> Mp = new HashMap<String, String>();

                        if (AppHelper.hasValue(officeLocationID))
                            Mp.put("LocationID", officeLocationID);
                        // allowedLocations from the session is added alongside any chosen
                        // location, so both keys can be present at once.
                        if (AppHelper.hasValue(appSettings.allowedLocations))
                            Mp.put("LocationIDs", appSettings.allowedLocations);

                        if (AppHelper.hasValue(inventoryID)) Mp.put("ProductID", inventoryID);

                        // hourly grouping carries a time part after the date
                        if (Grouping == DatePeriodList.HOURLY) {
                            // Hourly boundaries are split at the first space into date and time
                            // parts; index 1 assumes every hourly boundary string contains a
                            // space.
                            Mp.put("startDate",
                                   PeriodAStartDates[row].split(" ")[0]);
                            Mp.put("stopDate",
                                   PeriodAEndDates[row].split(" ")[0]);
                            Mp.put("startTime",
                                   PeriodAStartDates[row].split(" ")[1]);
                            Mp.put("stopTime",
                                   PeriodAEndDates[row].split(" ")[1]);
                        } else {

                            // Non-hourly boundaries are passed whole as dates, with no time keys
                            // set.
                            Mp.put("startDate",
                                   PeriodAStartDates[row]);
                            Mp.put("stopDate",
                                   PeriodAEndDates[row]);
                        }

                        Mp.put("DateObject",
                               "DateTime");


                        // The select list matches valueType: Qty sums quantity, Amount sums
                        // quantity times unit cost times the stored conversion rate, and Event
                        // counts rows. Each ifnull sum yields 0 rather than null for an empty
                        // period.
                        ResultSetWrapper Q = appDb.query("select " + (valueType == 0 ?
                                                                      " ifnull(sum( `Qty` ),0) AS `Qty`  " :
                                                                      (valueType == 1 ?
                                                                       " ifnull(sum( `Qty`*`stock_used`.`UnitCostPrice`*`stock_used`.`ToGCRate` ),0) AS `Amount` " :
                                                                       "  count(*) as `Event` ")) + DefaultReport.buildStockUsedQuery(
                                false,
                                "0",
                                Mp
                        ));
                        // An aggregate query returns one row, so a single next positions the
                        // cursor on it.
                        Q.next();

                        // The alias read here must match the alias chosen in the select list above
                        // for the same valueType.
                        if (valueType == 0) {
                            TotalSumAmount += Q.getRoundedDouble("Qty");

                            TotalBookList[row + 1][PrevPeriods + 1] = AppHelper.formatAmount(
                                    Q.getRoundedDouble(
                                            "Qty"),
                                    2
                            );
                        } else if (valueType == 1) {
                            TotalSumAmount += Q.getRoundedDouble("Amount");

                            TotalBookList[row + 1][PrevPeriods + 1] =
                                    AppHelper.formatAmount(
                                    Q.getRoundedDouble(
                                            "Amount"
                                    ),
                                    2
                            );
                        } else {
                            TotalSumAmount += Q
                                    .getRoundedDouble(
                                            "Event");

                            TotalBookList[row + 1][PrevPeriods + 1] =
                                    AppHelper.formatAmount(
                                    Q.getRoundedDouble(
                                            "Event"
                                    ),
                                    2
                            );
                        }


                        // refreshRows is called on each result before the reference is dropped,
                        // once per period row.
                        Q.refreshRows();
                        Q = null;
                    }

                    // The total goes into the last grid row, which is index nPeriods + 1
                    // regardless of how many rows this range filled.
                    TotalBookList[nPeriods +
                                  1][PrevPeriods + 1] =
                            AppHelper.formatAmount(
                                    TotalSumAmount,
                                    2
                            );

                }

                // The table is reassigned to the trimmed result, so row counts and indexes below
                // come from the returned array, not from nPeriods.
                TotalBookList = AppHelper.trimTableRows(
                        TotalBookList);

                if (CompareCurve > 0) {
                    // After trimming, the last row index is taken as the total row; column 1 is
                    // the main range and column 2 is the first earlier range.
                    Cm = AppHelper.arrayLength(TotalBookList) - 1;
                    double MainTotal =
                            AppHelper.parseDoubleValue(
                            TotalBookList[Cm][1]);
                    double PeriodTotal =
                            AppHelper.parseDoubleValue(
                            TotalBookList[Cm][2]);
                    // The badge is skipped when the earlier total is 0 or negative, which avoids a
                    // division by zero.
                    if (PeriodTotal > 0) {
                        // PercentDiff is relative to the earlier range. For example, a main total
                        // of 150 against 100 gives 50, and a main total of 80 against 100 gives
                        // -20.
                        double PercentDiff = (
                                MainTotal -
                                PeriodTotal) / (PeriodTotal) * 100;


                        // Green is used only for a strictly positive difference; zero and negative
                        // results are shown in red.
                        AppHelper.appendHtml(dynamicTable,
                                             "<span title='Percent Difference' " +
                                             "style='float: right; font-size: 16px;padding: 2px; border: 2px solid " +
                                             (PercentDiff > 0 ?
                                              "green" :
                                              "red") +
                                             "; color: " +
                                             (PercentDiff > 0 ?
                                              "green" :
                                              "red") +
                                             "' >" +
                                             AppHelper.formatAmount(
                                                     PercentDiff,
                                                     2) +
                                             "%" +
                                             "</span>"
                        );
                    }
                }


                // The percent badge, when present, is appended before the table, so it precedes
                // the table in dynamicTable.
                AppHelper.writeTable(dynamicTable,

                                                TotalBookList, 1);


                break;

            // The form branch reads no report data; it only emits filter controls and the chart
            // script.
            default:


                // The callback option names the function pU.ps.<sID>.drawchart, which the script
                // appended further below defines.
                AppHelper.appendChartOptions(
                        dynamicTable,
                        appSettings,
                        sID,
                        new String[]{
                                "callback",
                                "pU.ps." + sID + ".drawchart"
                        }
                );

                // The product picker is prefilled with the raw ProductID only when the parsed
                // value is non-empty, and with an empty string otherwise.
                AppHelper.writePopupPicker(dynamicTable, appSettings, "productpicker",
                                             "ProductID", AppHelper
                                .isNotEmptyValue(
                                AppHelper
                                        .getStringParam(request, "ProductID")) ?
                                                     AppHelper
                                                             .getRawParam(
                                                                     request,
                                                                     "ProductID") :
                                                     "",
                        AppHelper.translateText(
                                appSettings,
                                appSettings
                                        .getProductLabel()
                        ) +
                        "-ID"
                        , new String[]{
                        }
                );
                AppHelper.appendFilterHeader(dynamicTable, appSettings);

                AppHelper.appendCurrencyBlock(dynamicTable, appSettings, sID);

                AppHelper.appendFilterFooter(dynamicTable, appSettings);
                // The option values 0, 1 and 2 line up with the valueType branches in the table
                // code, under the parameter name DType.
                AppHelper.appendCategoryPickerWithValue(dynamicTable, appSettings,
                                                            AppHelper.translateText(appSettings,
                                                                                "Display Type"),
                                                    "<select class=\"form-control\" " +
                                                    "name=\"DType\"><option value=\"0\" >" +
                                                    AppHelper.translateText(appSettings,
                                                                           "Qty") +
                                                    "</option>" +
                                                    "<option value=\"1\" >" +
                                                    AppHelper.translateText(appSettings,
                                                                           "Amount") +
                                                    "</option>" +
                                                    "<option value=\"2\" >Events</option>" +
                                                    "</select>" +
                                                    ""
                );

                // The select is named Grouping and has an id built from sID; its options come from
                // buildFrequencyOptions.
                AppHelper.appendCategoryPickerWithValue(dynamicTable, appSettings,
                                                            AppHelper.translateText(appSettings,
                                                                                "Aggregate By"),
                                                    "<select class=\"form-control\" name=\"Grouping\"" +
                                                    " id=\"" +
                                                    sID +
                                                    "Grouping\">" +
                                                   AppHelper.buildFrequencyOptions(appSettings, true) +
                                                    "</select>"
                );
                AppHelper.appendSearchResultsHeader(
                        dynamicTable,
                        appSettings
                );

                // The chart container supplies the elements that the script finds through the ids
                // sID plus charttarget and sID plus datatarget.
                AppHelper.appendChartContainer(
                        dynamicTable,
                        appSettings,
                        sID,
                        0
                );
                // drawchart reads the first table inside the datatarget element and draws an area
                // chart into the charttarget element. Its width is 96 percent of the enclosing
                // .mdicell-body, or .content when pU.isbhtml is set, with a floor of 700 pixels,
                // and its height is fixed at 500. The Y title starts as Qty and gains Used when
                // the currency field is non-empty.
                AppHelper.appendHtml(dynamicTable,
                                     "                  <script> " +
                                     "\t\t\t\t   pU.ps." +
                                     sID + ".drawchart=function()\n" +
                                     "\t{\t\t\t\n" +
                                     "\t//alert('Draw chart caled');\n" +
                                     "\tvar titleY='Qty';\n" +
                                     "\tif($$$('" +
                                     sID +
                                     "CurrencyID')!=\"\") titleY+=' Used" +
                                     " '" +
                                     ";\n" +
                                     "var par=$('#" +
                                     sID +
                                     "charttarget');\n" +
                                     "var ctable=$('#" +
                                     sID +
                                     "datatarget');\n" +
                                     "ctable.prepend('" +
                                     "" +
                                     "                      <h3 class=\"name underline\">" +
                                     AppHelper.translateText(appSettings,
                                                            "Chart Table") +
                                     "</h3>  ');\n" +
                                     "var ccc='.mdicell-body';" +
                                     "if(pU.isbhtml) ccc='.content';" +
                                     "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" +
                                     " if(w<700) w=700;" +
                                     "var h=500;" +

                                     "  drawAreaChart(\n" +
                                     "\t\t\t\t$('table',$('#" +
                                     sID +
                                     "datatarget')).eq(0)\n" +
                                     "\t\t\t\t,par.attr('id')\n" +
                                     "\t\t\t\t,w\n" +
                                     "\t\t\t\t,h\n" +
                                     "\t\t\t\t,titleY\n" +
                                     "\t\t\t\t,'Date'\n" +
                                     "\t\t\t\t,'" +
                                     AppHelper
                                     .translateText(
                                             appSettings,
                                             "Stock") +
                                     " Usage Curve'\n" +
                                     "\t\t\t\t\n" +
                                     "\t\t\t\t" +
                                     ");\n" +
                                     "\t\t" +
                                     "}\n" +
                                     "</script> \n");
        }

        // Every branch, including modes 4 and 5, reaches this call; rpMode is passed so
        // writeOutput can handle the output for the chosen mode.
        AppHelper.writeOutput(request, response, appDb, appSettings,
                              AppHelper.translateText(appSettings,
                                                 "Stock") +
                              AppHelper.translateText(appSettings,
                                                 "Usage Curve"), dynamicTable, rpMode);

    }


    // Returns the same name given in the WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "StockUsageCurve";
    }

}
