/*
 * Builds a product-by-warehouse stock grid for the chosen location, product, category and class
 * filters. In modes 1, 2, 3 and 8 it loads the enabled warehouses and active products, runs one
 * stock query per product and places each quantity in the column of its warehouse. It then adds a
 * row total and passes the grid to the shared table renderer. The default mode shows the filter
 * panel instead, and modes 4 and 5 show nothing.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Servlet implementation class StocksViewSheet
 */
@WebServlet(name = "StocksViewSheet", urlPatterns = { "/StocksViewSheet", "/StocksViewSheet.jsp" })
public class StocksViewSheet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
            SessionSettings settings) {
        AppHelper.initClientSession(request, response, settings, db);
        // Requires access to module 102 or 103, the same check used by the stock view query page.
        AppHelper.checkModuleAccess2(request, settings, db, "102,103", true);
        String scriptName = AppHelper.getScriptName(request);
        String headerBuffer = "";
        StringBuilder pageBody = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        String locationID;
        String productIDs;
        String categoryID;
        String classID;
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8:
            {
                // Each ID filter is parsed to long values before being put into SQL, and a filter
                // that is absent becomes an empty string, which leaves that condition out.
                locationID = AppHelper.locationFilterValue(request, settings, db, "102");

                if (AppHelper.hasValue(AppHelper.getParamValue(request, "ProductIDs"))) {
                    productIDs = idList(AppHelper.getParamText(request, "ProductIDs"));
                } else {
                    productIDs = "";
                }
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "CategoryID"))) {
                    // A CategoryID or ClassID value that is not numeric throws
                    // NumberFormatException, which this method does not catch.
                    categoryID = String.valueOf(Long.parseLong(AppHelper.getParamText(request, "CategoryID").trim()));
                } else {
                    categoryID = "";
                }
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "ClassID"))) {
                    classID = String.valueOf(Long.parseLong(AppHelper.getParamText(request, "ClassID").trim()));
                } else {
                    classID = "";
                }
                String selectwareHouses = " select `ID`, `Name` from `warehouses` where `Enabled`=1 ";
                if (AppHelper.isNotBlank(locationID)) {
                    // A location value containing a comma is used as an IN list, and a single
                    // value as an equality test.
                    if (locationID.contains(",")) {
                        selectwareHouses += " and `LocationID` in (" + locationID + ")";
                    } else {
                        selectwareHouses += " and `LocationID`=" + locationID;
                    }
                }
                if (AppHelper.isNotBlank(settings.allowedLocations)) {
                    // The allowed-locations condition is added on top of the request filter, so a
                    // warehouse must satisfy both.
                    selectwareHouses += " and `LocationID` in (" + settings.allowedLocations + ")";
                }
                ResultSetWrapper warehousesList = db.query(selectwareHouses + " order by `ID` asc");

                int warehousesNumber= warehousesList.getRowCount();
                // With no warehouses, or below with no products, the switch exits early and an
                // empty page body is written.
                if (warehousesNumber==0) {
                  break;// no warehouse matches the location filter
                }
                int[] warehousesIDs=new int[warehousesNumber];
                String selectProducts = " select `ID`, `Name`,`Measure` from `products` where `Status`=1 ";
                if (AppHelper.isNotBlank(productIDs)) {
                    selectProducts += " and `ID` in (" + productIDs + ")";
                }
                if (AppHelper.isNotBlank(categoryID)) {
                    selectProducts += " and `CategoryID`=" + categoryID;
                }
                if (AppHelper.isNotBlank(classID)) {
                    selectProducts += " and `ClassID`=" + classID;
                }
                ResultSetWrapper productlist = db.query(selectProducts + " order by `ID` asc");
                int productsNumber= productlist.getRowCount();
                if (productsNumber==0) {
                  break;// if there is no products for the current filter
                }
                // columns: PID, name, UM, one per warehouse, then the row total
                String[][] stockSheet = new String[productsNumber + 1][warehousesNumber + 4];
                stockSheet[0][0] = "PID";
                stockSheet[0][1] = settings.getProductLabel() + " Name";
                stockSheet[0][2] = "UM";
                int whcounter=-1;
                // The warehouse IDs array and the header columns are filled in the same pass, so
                // the warehouse at index i always owns column i+3.
                while (warehousesList.next()) {
                    whcounter++;
                    warehousesIDs[whcounter]=warehousesList.getInt("ID");
                    stockSheet[0][whcounter+3] = warehousesList.getString("Name");
                }
                warehousesList.refreshRows();
                stockSheet[0][warehousesNumber+3] = "Total";
                Map<String,String> filterinfo = new HashMap<>();
                // These filter entries are shared by every per-product query below; only ProductID
                // changes from one product to the next.
                filterinfo.put("UnitsInStock","0");
                if (AppHelper.isNotBlank(locationID)) {
                    if (locationID.contains(",")) {
                        filterinfo.put("LocationIDs", locationID);
                    } else {
                        filterinfo.put("LocationID", locationID);
                    }
                }
                // The allowed locations replace the request's list unless the request already gave
                // a comma-separated list that allInCsv accepts against the allowed locations, in
                // which case the narrower request list is kept.
                if (AppHelper.isNotBlank(settings.allowedLocations) && !(filterinfo.containsKey("LocationIDs") && AppHelper.allInCsv(locationID, settings.allowedLocations))) {
                    filterinfo.put("LocationIDs", settings.allowedLocations);
                }
                filterinfo.put("WareHouseEnabled", "1");

                ResultSetWrapper stocks;
                int productcounter=0;
                while (productlist.next()) {// for each product
                    productcounter++;
                    stockSheet[productcounter][0] = productlist.getString("ID");
                    stockSheet[productcounter][1] = productlist.getString("Name");
                    stockSheet[productcounter][2] = productlist.getString("Measure");
                    filterinfo.put("ProductID",productlist.getString("ID"));
                    // One stock query per product, so the number of queries grows with the number
                    // of products matched.
                    stocks=db.query("SELECT " + DefaultReport.select(filterinfo) );
                    while (stocks.next()) {
                        // Stock rows whose warehouse is not in the loaded list get a negative
                        // index and are skipped; if two rows share a warehouse, the later one
                        // overwrites the cell.
                        whcounter= AppHelper.indexOfId(warehousesIDs,stocks.getInt("WID") );
                        if (whcounter >=0) {
                            stockSheet[productcounter][whcounter + 3] = AppHelper.formatRounded(stocks.getRoundedDouble("UnitsInStock"),2);
                        }
                    }
                    stocks.refreshRows();
                }
                productlist.refreshRows();
                double rowtotal;
                // Sums only the warehouse columns 3 to warehousesNumber+2, so a row holding 5 and
                // 2.5 gets a total of 7.5, rounded through formatRounded with 2 decimals.
                for (int rowcounter = 1; rowcounter < productsNumber+1; rowcounter++) {
                    rowtotal = 0;
                    for (int colcounter = 3; colcounter < warehousesNumber + 3; colcounter++) {
                        rowtotal += AppHelper.parseDoubleValue(stockSheet[rowcounter][colcounter]);
                    }
                    stockSheet[rowcounter][warehousesNumber + 3] = AppHelper.formatRounded(rowtotal, 2);
                }
                // The 3 passed to prepareTable matches the three leading descriptive columns of
                // the grid.
                AppHelper.appendTableHtml(pageBody, AppHelper.prepareTable(stockSheet,3), false, true, 0, rpMode);
                break;
            }
            case 4:
            case 5:
        		break;
            default:
                // The default mode only renders the filter controls, and the stock header receives
                // 4 as its mode value.
                AppHelper.appendFilterPanel(pageBody, settings, scriptName, new String[]{});
                AppHelper.appendLocationPicker(pageBody, settings, "", "102", "", "", true);
                AppHelper.appendProductPicker(pageBody, settings, "productpicker", "ProductIDs", "",
                        AppHelper.translateText(settings, settings.getProductLabel() + "(s)"), false, new String[]{});
                if (settings.getSettingInt("UseProductsAttributes") == 1) {
                    AppHelper.appendAttributeFilters(pageBody, scriptName, settings);
                    AppHelper.appendClassFilters(pageBody, scriptName, settings);
                }
                AppHelper.appendStockHeader(pageBody, settings, scriptName, 4);
                break;
        }
        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translateText(settings, "View Stocks") + " " +
                        AppHelper.translateText(settings, settings.getWareHouseLabel()) + "-Wide Sheet",
                pageBody,
                rpMode);

    }

    // Splits on commas, skips blank parts and rebuilds the list from parsed longs, so " 3,,007 "
    // gives "3,7" and an empty string gives "", while a non-numeric part throws
    // NumberFormatException.
    private static String idList(String value) {
        StringBuilder ids = new StringBuilder();
        for (String part : value.split(",")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(Long.parseLong(part.trim()));
        }
        return ids.toString();
    }

    @Override
    public String getServletInfo() {
        return "StocksViewSheet";
    }

}
