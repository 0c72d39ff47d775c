/*
 * Serves a stock picker popup whose output rpMode chooses: the default mode renders a search box
 * with ID, Name and WareHouse inputs, mode 1 returns a pageable HTML table of matching stock rows,
 * and mode 2 returns the same rows as XML Result elements under a data root. Request filters and
 * the session's location keys feed one whereList that builds a stock query, ordered by product and
 * limited by the pager. Mode 3 runs the query but emits nothing, and modes 4 and 5 produce an
 * empty body.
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
import app.web2.DefaultReport;
import app.web2.QueryInfo;

@WebServlet(name = "StockUsageItemsPop", urlPatterns = {"/StockUsageItemsPop", "/StockUsageItemsPop.jsp"})
public class StockUsageItemsPopServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(req, resp, settings, db);
        final String scriptName = AppHelper.getScriptName(req);

        StringBuilder outText = new StringBuilder();
        int rpMode = AppHelper.getIntParam(req, "rpMode");

        switch (rpMode) {
            case 4, 5 -> {
            }
            case 1, 2, 3 -> {
                final String userLocId = settings.getLocationId() + "";

                String filterID;
                // Each filter falls back to an empty string when its parameter is absent, so the
                // hasValue checks below can skip it.
                if (AppHelper.isPresent(AppHelper.peekParam(req, "ID"))) {
                    filterID = AppHelper.getRawParam(req, "ID");
                } else {
                    filterID = "";
                }
                String filterName;
                if (AppHelper.isPresent(AppHelper.peekParam(req, "Name"))) {
                    filterName = AppHelper.getRawParam(req, "Name");
                } else {
                    filterName = "";
                }
                String filterWareHouse;
                if (AppHelper.isPresent(AppHelper.peekParam(req, "WareHouse"))) {
                    filterWareHouse = AppHelper.getRawParam(req, "WareHouse");
                } else {
                    filterWareHouse = "";
                }
                String filterQuery = null;

                int totalRows = 0;


                //Load all Records
                Map<String, String> whereList = new HashMap<>();
                // Only non-empty filters are added, so a request with no search terms lists stock
                // rows limited only by the location keys and the pager.
                if (AppHelper.hasValue(filterID)) {
                    whereList.put("StockID", filterID);
                }
                if (AppHelper.hasValue(userLocId)) {
                    whereList.put("LocationID", userLocId);
                }
                // The session's allowedLocations value is passed under LocationIDs alongside the
                // single LocationID.
                if (AppHelper.hasValue(settings.allowedLocations)) {
                    whereList.put("LocationIDs", settings.allowedLocations);
                }
                if (AppHelper.hasValue(filterName)) {
                    whereList.put("Product", filterName);
                }
                if (AppHelper.hasValue(filterWareHouse)) {
                    whereList.put("WareHouse", filterWareHouse);
                }

                // The pager supplies a hint placed right after SELECT and a limit clause appended
                // last; the order by sits between them so each page slices the same
                // product-ordered list.
                QueryInfo queryInfo = AppHelper.createPager(req, settings);
                String queryText = "SELECT " + queryInfo.selectHint() + DefaultReport.stockQuery(whereList);
                queryText += " order by `Product` asc ";
                filterQuery = queryText + " " + queryInfo.limitClause;

                ResultSetWrapper rsStocks = db.query(filterQuery);
                if (rpMode == 1) {
                    AppHelper.appendHtml(outText, ""
                            + "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover stock_poptable\" >"
                            + "<thead><tr>"
                            + "<th st=\"1\">" + AppHelper.translateWord(settings, "Stock ID") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translateWord(settings, "Name") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translateWord(settings, "Units In Stock") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translateWord(settings, settings.getWareHouseLabel()) + "</th>"
                            + "<th st=\"0\" class=\"hide\">" + AppHelper.translateWord(settings, "Measure") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translateWord(settings, "Cost Price") + "</th>"
                            + "<th st=\"0\" class='hide'>" + AppHelper.translateWord(settings, "Units Scaled") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                    );

                }
                if (rpMode == 2) {//open Root Element
                    AppHelper.appendHtml(outText, "<data>");
                }
                int count = 0;
                // count and totalRows rise together; count numbers the XML results from 1 and
                // totalRows feeds the totals, so both cover only rows returned by this limited
                // query.
                while (rsStocks.next()) {
                    count++;
                    totalRows++;
                    if (rpMode == 1) {
                        // Each row carries the stock ID and product ID in its R__ and PID__
                        // classes, and a click passes the row element to the stockusagepoppicker
                        // handler.
                        AppHelper.appendHtml(outText, ""
                                + "<tr onclick=\"pU.stockusagepoppicker.setSelectedValue_Hide(this)\" class=\"link R__" + rsStocks.getString("ID") + " PID__" + rsStocks.getString("PID") + "\">"
                                + "        \t\t <td>" + rsStocks.getString("ID") + "</td>"
                                + "<td>" + rsStocks.getString("Product") + "</td>"
                                + "<td>" + AppHelper.formatNumberUnit(rsStocks.getRoundedDouble("UnitsInStock"), 2, rsStocks.getString("Measure")) + "</td>"
                                + "<td>" + rsStocks.getString("WareHouse") + "</td>"
                                + "<td class=\"hide\" >" + rsStocks.getString("Measure") + "</td>"
                                + "<td>" + AppHelper.formatNumberSymbol(rsStocks.getRoundedDouble("CostPriceGlobal"), settings.getCurrencyHtmlEntity()) + "</td>"
                                + "<td class='hide'>" + rsStocks.getString("MeasureC") + "</td>"
                                + "</tr>"
                        );
                    }
                    // Mode 2 gives each row a 1-based SN, the raw measure fields and UnitsInStock
                    // as a two-digit number, instead of the unit-suffixed text the table shows.
                    if (rpMode == 2) { //Records
                        AppHelper.appendHtml(outText, ""
                                + "<Result SN=\"" + (count) + "\" "
                                + "ID=\"" + rsStocks.getString("ID") + "\" "
                                + "PID=\"" + rsStocks.getString("PID") + "\" "
                                + "Name=\"" + rsStocks.getString("Product") + "\" "

                                + "Measure=\"" + rsStocks.getString("Measure") + "\" "
                                + "MeasureC=\"" + rsStocks.getString("MeasureC") + "\" "

                                + "UnitsInStock=\"" + AppHelper.formatNumberDigits(rsStocks.getRoundedDouble("UnitsInStock"), 2) + "\" "
                                + "WareHouse=\"" + rsStocks.getString("WareHouse") + "\" "
                                + "OfficeLocation=\"" + rsStocks.getString("OfficeLocation") + "\" "
                                + "/>\t"//closing Element Tag
                        );
                    }
                }
                if (rpMode == 1) {

                    AppHelper.appendHtml(outText, "</tbody>"
                            + "</table>"
                            + "</div>"
                    );
                    // The page selector is handed the full filtered query, limit clause included.
                    AppHelper.appendHtml(outText, AppHelper.pageSelectDefault(settings, db, queryInfo, filterQuery));
                    AppHelper.appendHtml(outText, AppHelper.pagerTotalsHtml(settings, queryInfo, AppHelper.translateWord(settings, "Total") + " " + AppHelper.translateWord(settings, "Records"), AppHelper.formatCount(totalRows)));


                }
                if (rpMode == 2) {
                    // The Totals Value is the number of rows on this page, e.g. a page returning
                    // 20 rows reports 20.
                    AppHelper.appendHtml(outText, "<Totals Currency=\"\" " + "Name=\"Total Items\" " + "Value=\"" + AppHelper.formatCount(totalRows) + "\"" + "/>");
                    AppHelper.appendHtml(outText, "</data>");
                }
                //Refresh the RecordSet
                rsStocks.refreshRows();

            }
            default -> {
                // The search box names this servlet as its source and stockusagepoppicker as the
                // picker, the same name the mode 1 rows call on click.
                AppHelper.popupSearchBox(outText, settings, "stockusagepoppicker", "stockusagepop", "StockUsageItemsPop.jsp");

                // The hidden inputs ID, Name and WareHouse are the parameters read back in modes 1
                // to 3.
                AppHelper.appendHiddenInput(outText, settings, "ID", AppHelper.translateWord(settings, "Stock") + "-ID");
                AppHelper.appendHiddenInput(outText, settings, "Name", AppHelper.translateWord(settings, "Name"));
                AppHelper.appendHiddenInput(outText, settings, "WareHouse", AppHelper.translateWord(settings, settings.getWareHouseLabel()));
                AppHelper.appendSearchFooter(outText, settings);

            }
        }
        AppHelper.writeOutput(req, resp, db, settings, AppHelper.translateWord(settings, ""), outText, rpMode, 1);
    }

}
