/*
 * Compares the stock usage of several products over time as a line chart. With rpMode 0, or any
 * value not listed, renderPage writes the input form and a drawchart script. With rpMode 1, 2 or 3
 * it builds a table of summed quantities, one row per date period and one column per product.
 * Modes 4 and 5 add nothing. Every mode ends with the same writeOutput call, which receives
 * rpMode.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DatePeriodList;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "StockUsageCompare", urlPatterns = {"/StockUsageCompare", "/StockUsageCompare.jsp"})
public class StockUsageCompareServlet extends app.web2.BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings ss) {
        AppHelper.checkSession(request, response, ss, db);
        AppHelper.checkModuleAccess(request, ss, db, "249", true);        //check permission

        String ajaxScriptName = AppHelper.getScriptName(request);
        String jsondata = "";
        StringBuilder buff = new StringBuilder();

        int rpMode = AppHelper.getIntRequestParam(request,"rpMode");
        switch (rpMode) {
            case 0:
            default:
                // The callback names the drawchart function that the script below defines under
                // the same ajaxScriptName, so both must build the name the same way.
                AppHelper.writeChartCallback(buff, ss, ajaxScriptName,
                new String[]{"callback", "pU.ps." + ajaxScriptName + ".drawchart"});
                // The data modes accept ProductID only if it is made of digits, commas and
                // whitespace.
                AppHelper.appendProductPicker(buff, ss, "productpicker", "ProductID", "",
                AppHelper.labelFor(ss, ss.getProductLabel()), false, new String[0]);
                
                AppHelper.writeFormEnd(buff, ss);
                AppHelper.appendCurrencyBlock(buff, ss, ajaxScriptName);
                AppHelper.writeFormStart(buff, ss);
                

                // Grouping sets the period length that the data modes pass to DatePeriodList.
                AppHelper.appendLabeledSelect(buff, ss, AppHelper.labelFor(ss, "Aggregate By"),"<select class=\"form-control\" name=\"Grouping\" id=\""+ajaxScriptName+"Grouping\">"
                        + AppHelper.buildFrequencyOptions(ss, true)+"</select>");
                
                AppHelper.appendChartContainer(buff, ss, ajaxScriptName, 0);
                // The script draws from the first table inside the datatarget element. Width is
                // 96% of the enclosing panel but at least 700 pixels, height is fixed at 500, and
                // the Y title gains " Used " when a currency is chosen.
                AppHelper.appendHtml(buff, //requires jQuery
                        "                  <script> \t\t\t\t   pU.ps." + ajaxScriptName + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\t//return;\n"
                        + "\tvar titleY='Qty';\n"
                        + "\tif($$$('" + ajaxScriptName + "CurrencyID')!=\"\") titleY+=' Used ';\n"
                        + "var par=$('#" + ajaxScriptName + "charttarget');\n"
                        + "var ctable=$('#" + ajaxScriptName + "datatarget');\n"
                        + "ctable.prepend('<h3 class=\"name underline\">" + AppHelper.labelFor(ss, "Chart Table") + "</h3>  ');\n"
                        +"var ccc='.mdicell-body';"
                        +"if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        +" if(w<700) w=700;"
                        + "var h=500;"
                        + "  drawLineChart(\n"
                        + "\t\t\t\t$('table',$('#" + ajaxScriptName + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'" + AppHelper.labelFor(ss, "Stock") + " Usage Comparison'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        +"</script>  \n");
                break;

            case 1:

            // Mode 1 falls through, so modes 1, 2 and 3 build the same table.
            case 2:
            case 3:
                String ProductID = AppHelper.getRequestString(request,"ProductID");
                int count = 0;
                String LocationID = AppHelper.locationFilter(request, ss, db);;
                
                String startDate =  AppHelper.startDate(request, ss);
                String stopDate =  AppHelper.stopDate(request, ss);

                // When both dates are missing, the range is today alone.
                if(AppHelper.isBlankString(startDate)) startDate=AppHelper.todayDate();
                if(AppHelper.isBlankString(stopDate)) stopDate=AppHelper.todayDate();
                                
                if(AppHelper.isNonEmpty(AppHelper.getRequestString(request,"Currency"))) AppHelper.applyCurrencyFilter(request,"Currency");
               
                // A LocationID request parameter replaces the value from locationFilter.
                if(AppHelper.isNonEmpty(AppHelper.getRequestString(request,"LocationID"))) LocationID = AppHelper.getLocationParam(request,"LocationID");

                // ProductID is a comma separated list of numeric IDs placed into the SQL
                if (AppHelper.isNotEmptyString(ProductID) && ProductID.matches("[0-9,\\s]+")) {

                    // If ProductID is blank or holds any other character, nothing is added to
                    // buff.
                    String sDate = startDate;
                    String eDate = stopDate;

                    int grouping = AppHelper.getIntRequestParam(request,"Grouping");
                    DatePeriodList dateObj = new DatePeriodList(sDate, eDate, grouping, db);
                    String[] dateStrs = dateObj.getLabels();
                    String[] startDates = dateObj.getStartDates();
                    String[] stopDates = dateObj.getEndDates();
                    // The label and bound arrays are copied out before the period list is cleared
                    // and released.
                    dateObj.clear();
                    dateObj = null;

                    String title = null;
                    
                    // The product count sizes the grid before the names are fetched. With 2
                    // products and 3 periods, data is 4 rows by 3 columns: row 0 holds "Dates" and
                    // the names, and column 0 holds the period labels.
                    ResultSetWrapper rs6 = db.query(" select count(`ID`) as `Data` from `products` where `ID` in (" + ProductID + ")");
                    rs6.next();
                    int countr = rs6.getInt("Data");
                    int countc = AppHelper.countPeriods(dateStrs);
                    rs6.refreshRows();
                    String[][] data = new String[countc + 1][countr + 1];
                    String[] productIDsArr = new String[countr];
                    data[0][0] = "Dates";
                    rs6 = db.query(" select `ID`, `Name` from `products` where `ID` in (" + ProductID + ")");
                    int l = -1;
                    while (rs6.next() ) {
                        l++;
                        productIDsArr[l]=rs6.getString("ID");
                        data[0][l + 1] = rs6.getString("Name");
                    }
                    rs6.refreshRows();
                    for (int i = 0; i < countc; i++) {
                        data[i + 1][0] = dateStrs[i];
                        for (int j = 0; j < countr; j++) {
                            String pID = productIDsArr[j];
                            Map filterMap=new HashMap();
                            if(AppHelper.isNotEmptyString(LocationID)) filterMap.put("LocationID", LocationID);
                            if(AppHelper.isNotEmptyString(ss.allowedLocations)) filterMap.put("LocationIDs", ss.allowedLocations);
                            filterMap.put("ProductID", pID);
                            // An hourly bound is split at its space into a date filter and a time
                            // filter. Other groupings pass each bound whole.
                            if(grouping==DatePeriodList.HOURLY){ // period bounds carry a date and a time part
                                filterMap.put("startDate", startDates[i].split(" ")[0]);
                                filterMap.put("stopDate", stopDates[i].split(" ")[0]);
                                filterMap.put("startTime", startDates[i].split(" ")[1]);
                                filterMap.put("stopTime", stopDates[i].split(" ")[1]);                                
                            }else{
                                filterMap.put("startDate", startDates[i]);
                                filterMap.put("stopDate", stopDates[i]);
                            }
                            filterMap.put("DateObject", "DateTime");
                            // One sum query runs per product per period, so 3 products over 12
                            // periods take 36 queries. The location and allowed-location filters
                            // apply to each query, and a period with no rows yields 0 through
                            // ifnull.
                            rs6 = db.query("select ifnull(sum( " + ("`Qty`") + " ),0) AS `Qty`  "
                                    + DefaultReport.buildCoreQuery(false, "0", filterMap) );
                            rs6.next();
                            // The integer sum becomes the cell text through string concatenation.
                            data[i + 1][j + 1] = rs6.getInt("Qty") * 1 + "";
                            rs6.refreshRows();
                        }
                    }

                    AppHelper.appendAlert(buff, AppHelper.tableToHtml(data));
                }
                break;

            case 4:
            case 5:
                break;
        }
        // Modes 4 and 5 reach this call with an empty buff.
        AppHelper. writeOutput(request, response,  db, ss, AppHelper.labelFor(ss, "Stock")+AppHelper.labelFor(ss, "Usage Comparison"), buff, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "StockUsageCompare";
    }

}
