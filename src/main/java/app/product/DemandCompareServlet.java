/*
 * Compares demand for several products over time. The default mode renders a form with a product
 * picker, currency, dates and grouping, plus a script that draws a line chart from a table. Modes
 * 1 to 3 build that table: one row per date period from DatePeriodList and one column per
 * requested product, with each cell holding the summed Qty from the report FROM clause, filtered
 * by product, period and location. Modes 4 and 5 only write the page.
 */
package app.product;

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

@WebServlet(name = "Prod_DemandCompare", urlPatterns = {"/Prod_DemandCompare", "/Prod_DemandCompare.jsp"})
public class DemandCompareServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector c, SessionSettings s) {
        AppHelper.checkSession(request, response, s, c);
        AppHelper.checkModuleAccess(request, s, c, "97", true);

        String scriptName = AppHelper.getScriptName(request);
        int rpMode = 0;
        StringBuilder sb = new StringBuilder();
        rpMode = AppHelper.readIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 5:
                break;
            case 1:
            case 2:
            case 3:
                // The product list is reduced to plain numeric IDs before it is placed in the IN
                // clauses below.
                String ProductID = idList(AppHelper.readTextParam(request, "ProductID"));

                String LocationID = AppHelper.locationFilter(request, s, c);
                String sD = AppHelper.startDate(request, s);
                String eD = AppHelper.stopDate(request, s);
                // An empty start or stop date falls back to defaultDate.
                if (AppHelper.isEmptyText(sD)) {
                    sD = AppHelper.defaultDate();
                }
                if (AppHelper.isEmptyText(eD)) {
                    eD = AppHelper.defaultDate();
                }
                if (AppHelper.isNotEmptyText(AppHelper.readTextParam(request, "Currency"))) {
                    AppHelper.readParamValue(request, "Currency");
                }
                // An explicit LocationID parameter replaces the value taken from the location
                // filter.
                if (AppHelper.isNotEmptyText(AppHelper.readTextParam(request, "LocationID"))) {
                    LocationID = AppHelper.readLocationParam(request, "LocationID");
                }
                // The table is built only when the cleaned ID list passes isPresent; otherwise the
                // reply body stays empty.
                if (AppHelper.isPresent(ProductID)) {
                    int grouping = AppHelper.readIntParam(request, "Grouping");
                    DatePeriodList dReList = new DatePeriodList(sD, eD, grouping, c);
                    String[] periodLabels = dReList.getLabels();
                    String[] ListDatesStart = dReList.getStartDates();
                    String[] ListDatesEnd = dReList.getEndDates();
                    dReList.clear();
                    dReList = null;

                    // Counting first sizes the arrays, and only IDs that exist in products get a
                    // column, so unknown IDs are dropped silently.
                    ResultSetWrapper pnames = c.query(" select count(`ID`) as `Data` from `products` where `ID` in (" + ProductID + ")");
                    pnames.next();
                    int ColSize = pnames.getInt("Data");
                    int RowSize = AppHelper.lastIndexOfArray(periodLabels);
                    pnames.refreshRows();
                    // Row 0 holds the headers and column 0 the period labels, hence the extra row
                    // and column.
                    String[][] Dtable = new String[RowSize + 1][ColSize + 1];
                    String PIDs[] = new String[ColSize];
                    Dtable[0][0] = "Dates";
                    pnames = c.query(" select `ID`, `Name` from `products` where `ID` in (" + ProductID + ")");
                    // Starting at -1 puts the first product in PIDs[0] and in Dtable column 1.
                    int i = -1;
                    while (pnames.next()) {
                        i++;
                        PIDs[i] = pnames.getString("ID");
                        Dtable[0][i + 1] = pnames.getString("Name");
                    }
                    pnames.refreshRows();
                    String prodID;
                    // Despite the names, column walks periods (table rows) and row walks products
                    // (table columns), filling Dtable[period+1][product+1]; one query runs per
                    // cell, so 12 periods and 3 products make 36 queries.
                    for (int column = 0; column < RowSize; column++) {
                        Dtable[column + 1][0] = periodLabels[column];
                        for (int row = 0; row < ColSize; row++) {
                            prodID = PIDs[row];
                            // Filters are rebuilt for each cell; the request location and the
                            // session's allowedLocations are both added when present.
                            Map<String, String> fetchFilters = new HashMap<>();
                            if (AppHelper.isPresent(LocationID)) {
                                fetchFilters.put("LocationID", LocationID);
                            }
                            if (AppHelper.isPresent(s.allowedLocations)) {
                                fetchFilters.put("LocationIDs", s.allowedLocations);
                            }
                            fetchFilters.put("ProductID", prodID);
                            // For hourly grouping each period bound is a date and a time separated
                            // by a space, split into separate date and time filters; other
                            // groupings pass the bounds unchanged.
                            if (grouping == DatePeriodList.HOURLY) {
                                fetchFilters.put("startDate", ListDatesStart[column].split(" ")[0]);
                                fetchFilters.put("stopDate", ListDatesEnd[column].split(" ")[0]);
                                fetchFilters.put("startTime", ListDatesStart[column].split(" ")[1]);
                                fetchFilters.put("stopTime", ListDatesEnd[column].split(" ")[1]);
                            } else {
                                fetchFilters.put("startDate", ListDatesStart[column]);
                                fetchFilters.put("stopDate", ListDatesEnd[column]);
                            }
                            fetchFilters.put("DateObject", "DateTime");
                            // ifnull makes a period with no matching rows count as 0.
                            ResultSetWrapper RSDC = c.query("select ifnull(sum( `Qty` ),0) AS `Qty`  "
                                    + DefaultReport.buildFromClause(false, false, false, false, fetchFilters, s));
                            RSDC.next();
                            int qty = RSDC.getInt("Qty") * 1;
                            Dtable[column + 1][row + 1] = qty + "";
                            RSDC.refreshRows();
                        }

                    }
                    AppHelper.appendAlert(sb, AppHelper.renderTable(Dtable));

                }

                break;
            default:
                // The draw function name matches pU.ps.<scriptName>.drawchart, which the script at
                // the end of this branch defines.
                String callbackFunction = "callback";
                String drawFunction = "pU.ps." + scriptName + ".drawchart";
                AppHelper.appendChartCallback(sb, s, scriptName, new String[]{callbackFunction, drawFunction});

                String purchFieldId = "productpicker";
                String purchName = "ProductID";
                String label = s.getProductLabel();

                // The picker is shown without the option to create a supplier and with no extra
                // arguments.
                boolean createSupplier = false;
                String[] extraArgs = new String[0];
                AppHelper.appendProductPicker(sb, s, purchFieldId, purchName, "", AppHelper.translatePhrase(s, label) + "(s)", createSupplier, extraArgs);

                AppHelper.appendCurrencyBlock(sb, s, scriptName);

                AppHelper.appendDefaultDates(sb, s);
                StringBuilder timeOptions = new StringBuilder();
                // The select's name is the Grouping parameter that modes 1 to 3 read, and its id
                // is prefixed with scriptName like the other fields.
                timeOptions.append("<select class=\"form-control\" name=\"Grouping\" id=\"").append(scriptName).append("Grouping\">");
                timeOptions.append(AppHelper.buildFrequencyOptions(s, true));
                timeOptions.append("</select>");
                AppHelper.appendCategoryPickerWithValue(sb, s, AppHelper.translatePhrase(s, "Aggregate By"), timeOptions.toString());
                AppHelper.appendChartContainer(sb, s, scriptName, 0);

                // The chart's Y title is 'Qty', extended with the invoiced currency name when one
                // is chosen; the width is 96% of the enclosing panel but at least 700 px, and the
                // height is 500. The chart reads the first table inside datatarget and draws into
                // charttarget.
                AppHelper.appendScript(sb, ""
                        + "                  <script> "
                        + "\t\t\t\t   pU.ps." + scriptName + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\t//return;\n"
                        + "\tvar titleY='Qty';\n"
                        + "\tif($$$('" + scriptName + "CurrencyID')!=\"\") titleY+=' Invoiced ('+getelementattr($$('" + scriptName + "CurrencyID'),'valuename')+')';\n"
                        + "var par=$('#" + scriptName + "charttarget');\n"
                        + "var ctable=$('#" + scriptName + "datatarget');\n"
                        + "ctable.prepend('                      <h3 class=\"name underline\">" + AppHelper.translatePhrase(s, "Chart Table") + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + "  drawLineChart(\n"
                        + "\t\t\t\t$('table',$('#" + scriptName + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'" + s.getProductLabel() + "s Demand Comparison'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script>  \n"
                        + "");
                break;

        }
        // The title is the same for every mode.
        AppHelper.writeOutput(request, response, c, s, s.getProductLabel() + "s " + AppHelper.translatePhrase(s, " Demand Comparison"), sb, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Prod_DemandCompare";
    }

    // Keeps only the comma-separated parts that are all digits after trimming, e.g. " 12, x,
    // 7,,3a" becomes "12,7"; null returns null, and input with no valid part returns an empty
    // string.
    private static String idList(String ids) {
        if (ids == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (String part : ids.split(",")) {
            String t = part.trim();
            if (t.matches("\\d+")) {
                if (out.length() > 0) {
                    out.append(',');
                }
                out.append(t);
            }
        }
        return out.toString();
    }

}
