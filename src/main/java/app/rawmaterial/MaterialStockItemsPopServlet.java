/*
 * Serves a popup picker for raw material stock items, choosing its output from the rpMode request
 * parameter. Any rpMode other than 1 to 5 builds the search form. Modes 1 to 3 turn the submitted
 * form fields into a filter map, run one paged, name-ordered stock query and read every returned
 * row. Mode 1 renders those rows as a clickable HTML table with pager and totals, mode 2 as an XML
 * document, and mode 3 adds no body. Modes 4 and 5 add nothing, and every mode finishes with the
 * same writeOutput call.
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
import app.web2.DefaultReport;
import app.web2.QueryInfo;

/**
 * Both the bare path and the .jsp path reach this servlet, and the search form built below posts
 * to the .jsp one.
 */
@WebServlet(name = "MaterialStockItemsPopJS", urlPatterns = {"/MaterialStockItemsPopJS", "/MaterialStockItemsPopJS.jsp"})
public class MaterialStockItemsPopServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        // Session and access to modules 130 or 131 are checked before any request parameter is
        // read or any query runs.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess2(request, settings, db, "130,131", true);
        AppHelper.getScriptName(request);
        String berror = "";

        StringBuilder pageData = new StringBuilder();
        // Selects the output: 1 gives HTML, 2 gives XML, 3 runs the query with no body, 4 and 5
        // give nothing, and any other value gives the search form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {

            case 1:
            case 2:
            case 3:


                // Location chosen for module 130; when it has text it becomes the LocationID
                // filter.
                String locationFilter = AppHelper.locationFilterValue(request, settings, db, "130");;

                String reportTitle = "";
                String ID = "";
                // Each optional parameter is copied only when present, so an absent field stays an
                // empty string (or 0) and adds no filter entry below.
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "ID"))) {
                    ID = AppHelper.getParamString(request, "ID");
                }
                String Name = "";
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "Name"))) {
                    Name = AppHelper.getParamString(request, "Name");
                }
                String WareHouse = "";
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "WareHouse"))) {
                    WareHouse = AppHelper.getParamString(request, "WareHouse");
                }
                String WareHouseID = "";
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "WareHouseID"))) {
                    WareHouseID = AppHelper.getParamString(request, "WareHouseID");
                }
                String Material = "";
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "Material"))) {
                    Material = AppHelper.getParamString(request, "Material");
                }
                // Comes from the YES/NO select built in the form branch; only the value 1 adds the
                // UnitsInStock filter, so 0 or any other number shows all stock.
                int SOSWUnits = 0;
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "SOSWUnits"))) {
                    SOSWUnits = AppHelper.getIntParamValue(request, "SOSWUnits");

                }
                String BarcodeStockID = "";
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "BarcodeStockID"))) {
                    BarcodeStockID = AppHelper.getParamString(request, "BarcodeStockID");
                }

                // Filter keys read by DefaultReport.buildRawmStocksQuery to build the FROM and
                // WHERE part of the stock query.
                Map<String, String> LocalfilterParams = new HashMap<>();

                if (AppHelper.hasText(ID)) {
                    LocalfilterParams.put("StockID", ID);
                }

                if (AppHelper.hasText(locationFilter)) {
                    LocalfilterParams.put("LocationID", locationFilter);
                }

                if (AppHelper.hasText(settings.allowedLocations)) {
                    LocalfilterParams.put("LocationIDs", settings.allowedLocations);
                }

                if (AppHelper.hasText(Name)) {
                    LocalfilterParams.put("Material", Name);
                }

                // Both Name and Material map to the same key, so when both are sent Material
                // overwrites Name; for example Name=steel with Material=iron filters on iron.
                if (AppHelper.hasText(Material)) {
                    LocalfilterParams.put("Material", Material);
                }

                if (AppHelper.hasText(WareHouse)) {
                    LocalfilterParams.put("WareHouse", WareHouse);
                }

                if (AppHelper.hasText(WareHouseID)) {
                    LocalfilterParams.put("WareHouseID", WareHouseID);
                }

                if (SOSWUnits == 1) {
                    LocalfilterParams.put("UnitsInStock", "1");
                }

                if (AppHelper.hasText(BarcodeStockID)) {
                    LocalfilterParams.put("BarcodeStockID", BarcodeStockID);
                }
                // These two entries are added on every request, whatever the form sent.
                LocalfilterParams.put("WareHouseEnabled", "1");
                LocalfilterParams.put("Status", "1");
                QueryInfo pager = AppHelper.createPager(request, settings);
                // The pager supplies an optional select hint placed directly after SELECT; its
                // limit clause is appended last, after the ORDER BY.
                String defaultWhereClause = " SELECT " + pager.selectHint() + DefaultReport.buildRawmStocksQuery(LocalfilterParams);

                // Sorting by material name before the limit keeps each page an alphabetical slice
                // of the full match.
                String sql = defaultWhereClause + " order by `rawmaterials`.`Name` asc ";
                sql = sql + " " + pager.limitClause;
                ResultSetWrapper rs = null;

                rs = db.query(sql);

                // Mode 1 opens the table; the st attributes on the headers appear to tell the
                // client-side table sorter how to sort each column, and the Unit columns are
                // hidden with the hide class.
                if (rpMode == 1) {
                    AppHelper.appendHtml(pageData, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover materialstockitempoptable\" >"
                            + "<thead><tr><th st=\"0\">" + AppHelper.translateText(settings, "Name") + "</th>"
                            + "<th st=\"1\" class='Stock-ID'>Stock-ID</th>"
                            + "<th st=\"2\" class=''>" + AppHelper.translateText(settings, "Units In Stock") + "</th>"
                            + "<th st=\"0\" class=''>" + AppHelper.translateText(settings, settings.getWareHouseLabel()) + "</th>"
                            + "<th st=\"0\" class='hide'>" + AppHelper.translateText(settings, "Unit") + "</th>"
                            + "<th st=\"0\" class='hide'>" + AppHelper.translateText(settings, "Units Scaled") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                if (rpMode == 2) {
                    // Mode 2 opens the XML root; page navigation is built from the same sql
                    // string, including its limit clause.
                    AppHelper.appendHtml(pageData, "<data>" + AppHelper.buildPageNavXml(settings, db, pager, sql)
                            + "<Scriptname>" + AppHelper.escapeAttribute(AppHelper.getParamValue(request, "scriptname")) + "</Scriptname>"
                            + "<ItemCoulumn>Stock</ItemCoulumn>"
                            + "<Currency>" + settings.getCurrencyHtmlEntity() + "</Currency>");
                }

                // Counts only the rows on this page, and is used as the SN of each XML result and
                // as the record total.
                int counter = 0;
                while (rs.next()) {
                    counter++;
                    if (rpMode == 1) {
                        // Clicking a row passes it to the page's picker script; the row carries
                        // class R_<ID>, plus R_<barcode> when a barcode exists, so it can be found
                        // by either value.
                        AppHelper.appendHtml(pageData, "<tr onclick=\"pU.materialstockitempoppicker.setSelectedValue_Hide(this)\" "
                                + "  class=\"link R_" + rs.getString("ID") + " " + (AppHelper.hasText(rs.getString("BarcodeG")) ? " R_" + rs.getString("BarcodeG") : "") + "\" "
                                + " ssid=\"R_" + rs.getString("ID") + "\" "
                                + ">"
                                + "<td>" + AppHelper.escapeAttribute(rs.getString("RawMaterial")) + "</td>"
                                + "<td>" + rs.getString("ID") + "</td>"
                                + "<td class=''>" + AppHelper.formatQuantity(rs.getRoundedDouble("UnitsInStock"), 2, rs.getString("Measure")) + "</td>"
                                + "<td class=''>" + rs.getString("WareHouse") + "</td>"
                                + "<td class=\"hide\">" + rs.getString("Measure") + "</td>"
                                + "<td class='hide'>" + rs.getString("MeasureC") + "</td>"
                                + "</tr>");
                    }

                    if (rpMode == 2) {
                        // One self-closing Result element per row, with quantity formatted to two
                        // decimals; Name passes through escapeAttribute.
                        AppHelper.appendHtml(pageData, "<Result SN=\"" + counter + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "Name=\"" + AppHelper.escapeAttribute(rs.getString("RawMaterial")) + "\" "
                                + "Measure=\"" + rs.getString("Measure") + "\" "
                                + "MeasureC=\"" + rs.getString("MeasureC") + "\" "
                                + "UnitsInStock=\"" + AppHelper.formatDecimal(rs.getRoundedDouble("UnitsInStock"), 2) + "\" "
                                + "WareHouse=\"" + rs.getString("WareHouse") + "\" "
                                + "OfficeLocation=\"" + rs.getString("OfficeLocation") + "\" "
                                + "Barcode=\"" + rs.getString("BarcodeG") + "\" "
                                + "/>");
                    }

                }
                rs.refreshRows();
                // Closes the table, then adds the page selector and the record total, which is the
                // count of rows on this page.
                if (rpMode == 1) {
                    AppHelper.appendHtml(pageData, "</tbody></table></div>");
                    AppHelper.appendHtml(pageData, AppHelper.pageSelectDefault(settings, db, pager, sql));
                    AppHelper.appendHtml(pageData, AppHelper.pagerTotalsHtml(settings, pager, "" + AppHelper.translateText(settings, "Total") + " " + AppHelper.translateText(settings, "Records"),
                            AppHelper.formatAmount((double) counter)));
                }
                if (rpMode == 2) {

                    // The XML total is the same per-page row count, written before the root
                    // element is closed.
                    AppHelper.appendHtml(pageData, "<Totals Currency=\"\" Name=\"Total Items\" Value=\"" + AppHelper.formatAmount((double) counter) + "\"/>");
                    AppHelper.appendHtml(pageData, "</data>");
                }
                break;
            // Modes 4 and 5 leave pageData empty, so writeOutput gets no body.
            case 4:
            case 5:

                break;

            default:

                // The form's field names ID, Name, WareHouseID and SOSWUnits match the parameters
                // read by modes 1 to 3.
                AppHelper.popupSearchForm(pageData, settings, "materialstockitempoppicker", "materialstockitempop", "MaterialStockItemsPopJS.jsp", null,
                        "id", "materialstockitempop_form");
                AppHelper.appendFilterField(pageData, settings, "ItemCoulmn", "Stock");
                AppHelper.appendSearchField(pageData, settings, "ID", "Stock ID");
                AppHelper.appendSearchField(pageData, settings, "Name", AppHelper.translateText(settings, " Name"));
                AppHelper.appendFilterField(pageData, settings, "WareHouseID", "", "id", "MaterialItemPopWareHouseID");

                // YES is preselected only when the ShowOnlyStockAvailableInInvoicing setting
                // equals 1; otherwise the first option, NO, is shown.
                AppHelper.appendCategoryPickerWithValue(pageData, settings, AppHelper.translateText(settings, "Show Only Stock Available"), "<select  name=\"SOSWUnits\"  ><option value='0'>" + AppHelper.translateText(settings, "NO") + "</option><option value='1' " + ((settings.getSettingInt("ShowOnlyStockAvailableInInvoicing") == 1) ? "selected" : "") + ">" + AppHelper.translateText(settings, "YES") + "</option></select>  ");

                AppHelper.appendFooterHtml(pageData, settings);
                break;
        }
        // Runs for every mode, passing rpMode through so the output suits the branch that ran.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translateText(settings, ""), pageData, rpMode, 1);

    }

    @Override
    public String getServletInfo() {
        return "MaterialStockItemsPopJS";
    }
}
