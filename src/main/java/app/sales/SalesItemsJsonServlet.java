/*
 * Serves the sellable item list for the offline invoice item picker as one JSON array. Depending
 * on the session's product type and access rights, it builds a warehouse stock query, a service
 * query or both through DefaultReport, and joins them with union all. The combined rows are read
 * through a wrapping select. When the session uses multiple office locations, a service row's
 * prices can be replaced by a location-specific price. Each row becomes an object with short keys,
 * and a positive lastupdate parameter is passed to both queries as a LastUpdate filter.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import lombok.SneakyThrows;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;

import static app.web2.AppHelper.*;

/*
* @web page InvoiceSalesItemsPopJS_offline.jsp
*/
@WebServlet(name = "InvoiceSalesItemsPopJS_offline", urlPatterns = {"/InvoiceSalesItemsPopJS_offline", "/InvoiceSalesItemsPopJS_offline.jsp"})
public class SalesItemsJsonServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sessInfo) {
        // Only a session check is made; item visibility is controlled by the access checks further
        // down.
        checkSession(request, response, sessInfo, db);
        StringBuilder json = new StringBuilder();
        // The array is opened here and closed at the end even when no query runs, so the empty
        // case returns [].
        appendHtml(json, "[");
        String mainOfficeLocationId = sessInfo.getLocationId() + "";
        int last_update = 0, filterType = 2;
        // lastupdate is read only when supplied; left at 0, it adds no LastUpdate filter to either
        // query.
        if (hasValue(requestParam(request, "lastupdate"))) {
            last_update = getIntValue(request, "lastupdate");
        }
        final int productType = sessInfo.getProductType();
        // Without access 266, the units-in-stock field is sent as an empty string for every item.
        final boolean headless = !sessInfo.isAccessAllowed(266);

        if (productType == 0 || !sessInfo.isAccessAllowed(53) && sessInfo.isAccessAllowed(54)) {
            filterType = 0;
        }
        if (productType == 1) {
            filterType = 1;
        }
        String queryWarehouse = "", queryService = "";
        //string warehouse items
        if ((productType == 1 || productType == 2) && sessInfo.isAccessAllowed(53)) {
            final HashMap<String, String> devFiltersWarehouse = new HashMap<String, String>();
            devFiltersWarehouse.put("LocationID", mainOfficeLocationId);
            // The allowed-locations list is added only when the session has one; otherwise only
            // the main location id is passed.
            if (hasText(sessInfo.allowedLocations)) {
                devFiltersWarehouse.put("LocationIDs", sessInfo.allowedLocations);
            }
            devFiltersWarehouse.put("WareHouseEnabled", "1");
            devFiltersWarehouse.put("Status", "1");
            // The user filter applies only when the UsersAttachedToWareHouse setting equals 1.
            if (sessInfo.getSettingInt("UsersAttachedToWareHouse") == 1) {
                devFiltersWarehouse.put("AllowedUserID", sessInfo.getUserId() + "");
            }
            if (last_update > 0) {
                devFiltersWarehouse.put("LastUpdate", last_update + "");
            }
            queryWarehouse = " SELECT " + DefaultReport.productStockQuery(devFiltersWarehouse);
        }
        //services
        if ((productType == 0 || productType == 2) && sessInfo.isAccessAllowed(54)) {
            final HashMap<String, String> devFiltersService = new HashMap<String, String>();
            if (sessInfo.isMultiOfficeLocation()) {

                devFiltersService.put("LocationID", sessInfo.getLocationId() + "");
            }
            if (last_update > 0) {
                devFiltersService.put("LastUpdate", last_update + "");
            }
            queryService = " SELECT " + DefaultReport.serviceQuery(devFiltersService);
        }

        String pgQuery = "";
        // Union all is used only when both queries exist; otherwise the concatenation yields
        // whichever one is non-empty, or an empty string. Combining them requires both selects to
        // return matching columns.
        final String implodedQuery = !queryWarehouse.isEmpty() && !queryService.isEmpty() ? queryWarehouse + " union all " + queryService
                : queryWarehouse + queryService;

        if (!implodedQuery.isEmpty()) {
            // The combined query is wrapped as the derived table `coresql`, so both halves are
            // read through one result set and one set of column names.
            ResultSetWrapper dbrs = db.query("SELECT * FROM (" + implodedQuery + ") as `coresql`");
            int xrow = 0;
            final boolean multiOfficeLocation = sessInfo.isMultiOfficeWithLocations();
            while (dbrs.next()) {
                // SellingPriceGlobal feeds the "pg" field and SellingPrice feeds "p"; both may be
                // overridden just below.
                double price = dbrs.getRoundedDouble("SellingPriceGlobal");
                double price_selling = dbrs.getRoundedDouble("SellingPrice");
                // For Type 0 rows in a multi-location office, a `services_price_loc` row for the
                // current location replaces both prices with its Price. If no such row exists, or
                // the lookup throws, the row keeps its original prices.
                if (multiOfficeLocation && dbrs.getInt("Type") == 0) {
                    try {
                        final ResultSetWrapper priceRs = db.query("select `Price` from `services_price_loc` "
                                + " where `ServiceID`=" + dbrs.getString("ID") + ""
                                + " and `LocationID`=" + sessInfo.getLocationId() + " ");
                        if (priceRs.next()) {
                            price = priceRs.getRoundedDouble("Price");
                            price_selling = priceRs.getRoundedDouble("Price");
                        }
                        priceRs.refreshRows();
                    } catch (Exception serviceX) {

                    }
                }
                xrow++;
                // A comma separates each object from the one before; the first object gets a space
                // instead, so the array has no leading comma.
                if (xrow != 1) {
                    appendHtml(json, ",");
                } else {
                    appendHtml(json, " ");
                }
                // "i" joins Type and ID, so Type 0 with ID 15 gives "0_15" and items from the two
                // sources stay distinct. "bv" turns "A1, B2" into " bc_A1 bc_B2". The s, pv and
                // rcp fields are empty unless their settings equal 1.
                appendHtml(json, "{" + "\"i\":\"" + dbrs.getString("Type") + "_" + dbrs.getString("ID") + "\" "
                        + ",\"b\":\"" + escapeJson(dbrs.getString("Barcode")) + "\" "
                        + ",\"bv\":\"" + escapeJson(hasText(dbrs.getString("BarcodeVaried")) ? " bc_" + Arrays.stream(dbrs.getString("BarcodeVaried").split(",")).map(String::trim)
                                .collect(Collectors.joining(" bc_")) : "")
                        + "\" ,\"n\":\"" + escapeJson(dbrs.getString("Name")) + "\" "
                        + ",\"pg\":\"" + formatDoubleValue(price) + "\" "
                        + ",\"p\":\"" + formatDoubleValue(price_selling) + "\" "
                        + ",\"cs\":\"" + sessInfo.getCurrencyHtmlEntityAt(dbrs.getInt("Currency")) + "\" "
                        + ",\"u\":\"" + (headless ? "" : formatDoubleValue(dbrs.getRoundedDouble("UnitsInStock"))) + "\" "
                        + ",\"w\":\"" + dbrs.getString("WID") + "\" "
                        + ",\"wh\":\"" + escapeJson(dbrs.getString("WareHouse")) + "\" "
                        + ",\"t\":\"" + dbrs.getString("Taxable") + "\" "
                        + ",\"plr\":\"" + dbrs.getString("PriceLevelReduceable") + "\" "
                        + ",\"m\":\"" + escapeJson(dbrs.getString("Measure")) + "\" "
                        + ",\"mc\":\"" + escapeJson(dbrs.getString("MeasureC")) + "\" "
                        + ",\"s\":\"" + ((sessInfo.getSettingInt("AllowWholeSalePriceSwitching") == 1) ? escapeJson(dbrs.getString("SDiscount")) : "") + "\" "
                        + ",\"pv\":\"" + ((sessInfo.getSettingInt("AllowSellingPriceVariation") == 1) ? escapeJson(dbrs.getString("PriceVariations")) : "") + "\" "
                        + ",\"rcp\":\"" + ((sessInfo.getSettingInt("AllowRCustomerPrice") == 1) ? escapeJson(dbrs.getString("RCustomerPrice")) : "") + "\" "
                        + ",\"ps\":\"" + dbrs.getString("PSID") + "\" "
                        + ",\"ti\":\"" + escapeJson(dbrs.getString("ThumbImage")) + "\" "
                        + ",\"d\":\"" + escapeJson(dbrs.getString("Description")) + "\" "
                        + ",\"c\":\"" + escapeJson(dbrs.getString("Category")) + "\" "
                        + ",\"cid\":\"" + dbrs.getString("CategoryID") + "\" "
                        + "}");
            }
            // The result set is released through its wrapper after the last object has been
            // written.
            dbrs.refreshRows();
        }
        appendHtml(json, "]");
        // The JSON content type is set before the buffer is written to the response writer.
        setJsonContentType(response);
        writeBuilder(response.getWriter(), json);
    }

    // Returns the servlet's registered name as its descriptive info.
    @Override
    public String getServletInfo() {
        return "InvoiceSalesItemsPopJS_offline";
    }

}
