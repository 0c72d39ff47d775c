/*
 * Builds a product sales control grid with customers as rows and the selected products as columns.
 * For rpMode 1, 2, 3 or 8 with a non-empty ProductIDs parameter, it loads products and customers
 * into a string matrix. It fills each cell with the quantity a customer bought of a product, adds
 * summary rows for stock intake, total sold, intake minus sold, and bin quantity, and passes the
 * matrix to AppHelper.writeTable. Modes 4 and 5 add nothing, and any other mode draws the filter
 * form. Each path then reaches AppHelper.writeOutput with the shared render buffer.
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
 * Both the plain path and the .jsp path reach this servlet, so either form of link opens the
 * report.
 */
@WebServlet(name = "StockSalesConrolReport", urlPatterns = {"/StockSalesConrolReport", "/StockSalesConrolReport.jsp"})
public class StockSalesControlReportServlet extends BaseServlet {
    

    // Session and module checks come before any parameter is read. The rpMode switch then builds
    // the report, leaves the body empty, or draws the form, and writeOutput runs after the switch
    // on every branch.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        /*
         * START CUSTOM CODE - modulecode servletcode
         */

        AppHelper.checkModuleAccess(request, session, db, "148", true);//have access to this product-sale-control
        /*
         * END CUSTOM CODE - modulecode servletcode
         */
        String scriptName = AppHelper.getScriptName(request);
        String rowId = "";
        StringBuilder render = new StringBuilder();
        // An rpMode not listed in the switch falls to default, which shows the filter form instead
        // of a report.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
                break;
            case 5:
                break;
            case 1:
                // Modes 1, 2, 3 and 8 share one body, and rpMode itself is handed on to writeTable
                // and writeOutput.
                case 2:case 8:
                case 3:
                    String startDate = AppHelper.startDate(request, session);
                    String stopDate = AppHelper.stopDate(request, session);
                    String locationFilter = AppHelper.locationFilter(request, session, db);

                    String productIDs_ = AppHelper.getParamOrEmpty(request, "ProductIDs");
                    // With no ProductIDs the switch is left early, and only the page wrapper from
                    // writeOutput is written.
                    if (AppHelper.isEmptyString(productIDs_)) {
                        break;
                    }
                    //Keep only digits and commas in the product ID list
                    productIDs_ = productIDs_.replaceAll("[^0-9,]", "");
                    String strPIDs = "";
                    String queryPrArray = " select `ID`, `Name` from `products` where 1>0 ";
                    // Stripping can empty the value, for example "abc", and then all products with
                    // Status 1 become columns instead. Input "12, 7x" becomes "12,7" and selects
                    // products 12 and 7.
                    if (AppHelper.isNotEmptyString(productIDs_)) {
                        queryPrArray += " and `ID` in (" + productIDs_ + ")";
                    } else {
                        queryPrArray += " and `Status`=1";
                    }
                    // Ordering by ID fixes the column order, and productIds below is filled in
                    // this same order.
                    queryPrArray += " order by `ID` asc";
                    ResultSetWrapper rsPr = db.query(queryPrArray);
                    // fixRowCount holds the product count, so it sets the number of data columns.
                    int fixRowCount = db.getRowCount(rsPr);
                    ResultSetWrapper rsCst = db.query(" select `ID`, concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`) as `Name` from `customers`  ");
                    int rowCount = rsCst.getRowCount();
                    // Column 0 holds row labels and columns 1 to fixRowCount hold products. Rows 1
                    // to rowCount hold customers, and rows rowCount+1 to rowCount+4 hold the
                    // intake, sold, difference and bin totals. With 3 customers and 2 products the
                    // grid is 8 by 3, with customer rows 1 to 3 and totals in rows 4 to 7.
                    String[][] tableData = new String[rowCount + 5][fixRowCount + 1];
                    tableData[0][0] = session.getCustomerLabel() + " Names";
                    tableData[rowCount][0] = "-";
                    tableData[rowCount + 1][0] = "Total Qty Stock-Intaked";
                    tableData[rowCount + 2][0] = "Total Qty Sold";
                    tableData[rowCount + 3][0] = "Difference";
                    tableData[rowCount + 4][0] = "Total Qty in Bin";
                    int productIds[] = new int[fixRowCount + 1];
                    int js = 0;
                    // Slot 0 holds -1 so that a product's position in productIds equals its column
                    // in tableData. This lets indexOfId results be used directly as column
                    // numbers.
                    productIds[0] = -1;
                    while (rsPr.next()) {
                        js = js + 1;
                        // strPIDs gains a leading comma on each pass, e.g. ",4,9", which
                        // trimLeadingChar reduces to "4,9" for the ProductIDs filters.
                        strPIDs = strPIDs + "," + rsPr.getString("ID");
                        
                        productIds[js] = rsPr.getInt("ID");
                        tableData[0][js] = rsPr.getString("Name");
                    }
                    
                    strPIDs = AppHelper.trimLeadingChar(strPIDs, ',');
                    int customerIds[] = new int[rowCount + 1];
                    int i = 0;
                    // As with products, slot 0 is -1, so a customer's position in customerIds
                    // matches its grid row.
                    customerIds[0] = -1;
                    
                    while (rsCst.next()) {
                        i = i + 1;
                        customerIds[i] = rsCst.getInt("ID");
                        tableData[i][0] = rsCst.getInt("ID") + " : " + rsCst.getString("Name");
                    }
                    rsPr.refreshRows();
                    rsCst.refreshRows();
                    // Customer rows and the first three total rows start as a single space. The
                    // bin row is not pre-filled, so a product without a bin result keeps a null
                    // cell.
                    for (int si = 1; si <= rowCount + 3; si++) {
                        for (int sj = 1; sj <= fixRowCount; sj++) {
                            tableData[si][sj] = " ";
                        }
                    }
                    //Product Sales Record
                    Map filters = new HashMap<>();
                    String datetimeField = "DateTime";
                    if (AppHelper.isNotEmptyString(startDate)) {
                        filters.put("startDate", startDate);
                    }
                    if (AppHelper.isNotEmptyString(stopDate)) {
                        filters.put("stopDate", stopDate);
                    }
                    if (AppHelper.isNotEmptyString(datetimeField)) {//Field to use to impose date filter
                        filters.put("DateObject", datetimeField);
                    }
                    if (AppHelper.isNotEmptyString(locationFilter)) {
                        filters.put("LocationID", locationFilter);
                    }
                    
                    if (AppHelper.isNotEmptyString(session.allowedLocations)) {
                        filters.put("LocationIDs", session.allowedLocations);
                    }
                    if (AppHelper.isNotEmptyString(strPIDs)) {
                        
                        filters.put("ProductIDs", strPIDs);
                    }
                    // These three keys are set again without the emptiness checks, so the map
                    // holds them even when a date is empty.
                    filters.put("startDate", startDate);
                    filters.put("stopDate", stopDate);
                    filters.put("DateObject", datetimeField);
                    
                    String sell_query = "SELECT Sum(`Qty`) as `Qty`, " + DefaultReport.buildProductSalesQuery(false,false, filters, session);
                    
                    
                    // Grouping by customer and product yields one summed Qty per pair, which lands
                    // in that customer's row and that product's column.
                    rsPr = db.query(sell_query + " group by `CustomerID`, `stocks`.`PID`");
                    
                    while (rsPr.next()) {
                        int customerIdIndex = AppHelper.indexOfId(customerIds, rsPr.getInt("CustomerID"));
                        int productIdIndex = AppHelper.indexOfId(productIds, rsPr.getInt("ProductID"));
                        // Only positive indexes are written, which skips the sentinel slot 0 and
                        // any indexOfId result that is not above 0.
                        if (productIdIndex > 0 && customerIdIndex > 0) {
                            tableData[customerIdIndex][productIdIndex] = AppHelper.formatQuantity(rsPr.getRoundedDouble("Qty"),2);
                        }
                    }
                    rsPr.refreshRows();
                    //Stock intake record
                    Map laFilters = new HashMap<>();
                    if (AppHelper.isNotEmptyString(locationFilter)) {
                        laFilters.put("LocationID", locationFilter);
                    }
                    if (AppHelper.isNotEmptyString(session.allowedLocations)) {
                        laFilters.put("LocationIDs", session.allowedLocations);
                    }
                    if (AppHelper.isNotEmptyString(strPIDs)) {
                        
                        laFilters.put("ProductIDs", strPIDs);
                    }
                    if (AppHelper.isNotEmptyString(startDate)) {
                        laFilters.put("startDate", startDate);
                    }
                    if (AppHelper.isNotEmptyString(stopDate)) {
                        laFilters.put("stopDate", stopDate);
                    }
                    datetimeField = "DatePurchased";
                    laFilters.put("startDate", startDate);
                    laFilters.put("stopDate", stopDate);
                    laFilters.put("DateObject", datetimeField);
                    sell_query = "SELECT Sum(`Qty`) as `Qty`,`ProductID` , " + DefaultReport.buildStockIntakeQuery(session.getSetting("StockIntakeEditLimit"), laFilters);
                     
                    
                    // Grouping by ProductID gives one intake total per product, written to row
                    // rowCount+1.
                    rsPr = db.query(sell_query + " group by  `ProductID`");
                    while (rsPr.next()) {
                        int productIdIndex = AppHelper.indexOfId(productIds, rsPr.getInt("ProductID"));
                        tableData[rowCount + 1][productIdIndex] = AppHelper.formatQuantity(rsPr.getRoundedDouble("Qty"),2);
                    }
                    rsPr.refreshRows();
                    //Product Sales Record
                    laFilters = new HashMap<>();
                    datetimeField = "DateTime";
                    if (AppHelper.isNotEmptyString(startDate)) {
                        laFilters.put("startDate", startDate);
                    }
                    if (AppHelper.isNotEmptyString(stopDate)) {
                        laFilters.put("stopDate", stopDate);
                    }
                    if (AppHelper.isNotEmptyString(datetimeField)) {//Field to use to impose date filter
                        laFilters.put("DateObject", datetimeField);
                    }
                    if (AppHelper.isNotEmptyString(locationFilter)) {
                        laFilters.put("LocationID", locationFilter);
                    }
                    if (AppHelper.isNotEmptyString(session.allowedLocations)) {
                        laFilters.put("LocationIDs", session.allowedLocations);
                    }
                    if (AppHelper.isNotEmptyString(strPIDs)) {
                        
                        laFilters.put("ProductIDs", strPIDs);
                    }
                    laFilters.put("startDate", startDate);
                    laFilters.put("stopDate", stopDate);
                    laFilters.put("DateObject", datetimeField);
                    sell_query = "SELECT Sum(`Qty`) as `Qty`," + DefaultReport.buildProductSalesQuery(false, false, laFilters, session);
                    
                    
                    rsPr = db.query(sell_query + " group by  `stocks`.`PID`");
                    while (rsPr.next()) {
                        // Products whose summed Qty is zero or less are skipped, so their sold and
                        // difference cells stay as spaces.
                        if (rsPr.getRoundedDouble("Qty") <= 0)
                            continue;
                        int productIdIndex = AppHelper.indexOfId(productIds, rsPr.getInt("ProductID"));
                        tableData[rowCount + 2][productIdIndex] = AppHelper.formatQuantity(rsPr.getRoundedDouble("Qty"),2);
                        // The difference is recomputed from the formatted strings: each cell is
                        // stripped to its numeric characters and parsed. For example, intake "120"
                        // and sold "45" give 75.
                        tableData[rowCount + 3][productIdIndex] = AppHelper.formatQuantity( AppHelper.parseDoubleValue(AppHelper.stripNonNumeric(tableData[rowCount + 1][productIdIndex])) -
                                AppHelper.parseDoubleValue(AppHelper.stripNonNumeric(tableData[rowCount + 2][productIdIndex])),2);
                    }
                    rsPr.refreshRows();
                    //Units in bin
                    datetimeField = "DateTime";
                        laFilters.put("startDate", startDate);
                        laFilters.put("stopDate", stopDate);
                        laFilters.put("DateObject", datetimeField);
                        sell_query = "SELECT Sum(`Qty`) as `Qty`,`PID` as `ProductID` , " + DefaultReport.buildBinQuantityQuery(laFilters);
                         
                        // One summed Qty per PID, aliased as ProductID, fills row rowCount+4.
                        rsPr = db.query(sell_query + " group by  `PID`");
                        while (rsPr.next()) {
                            int productIdIndex = AppHelper.indexOfId(productIds, rsPr.getInt("ProductID"));
                            tableData[rowCount + 4][productIdIndex] = AppHelper.formatQuantity( rsPr.getRoundedDouble("Qty"),2);
                        }
                    
                    rsPr.refreshRows();
                    // tableHtml turns the finished grid into HTML, and writeTable appends it to
                    // render along with rpMode.
                    AppHelper.writeTable(render, AppHelper.tableHtml(tableData), true, false, 3, rpMode);
                    break;
                    // Form fields go into render, and the product picker posts as ProductIDs, the
                    // parameter read in report mode.
                    default:
                        AppHelper.appendProductHeader(render, session, scriptName, new String[]{});
                        AppHelper.appendLocationPicker(render, session);
                        AppHelper.appendDateRangePicker(render, session);
                        AppHelper.appendPickerGroup(render, session, "productpicker", "ProductIDs", "", AppHelper.translateKey(session, "Select Preferred Product(s)"), true, new String[]{});
                        AppHelper.appendSearchBox(render, session, scriptName, 4);
                        break;
                        }
                    // The page title is translated for the session before output.
                    AppHelper.writeOutput(request, response, db, session, AppHelper.translateKey(session, "Product Sales Control Report"), render, rpMode);
                }

    // Returns the same identifier as the servlet name in the annotation.
    @Override
    public String getServletInfo() {
        return "StockSalesConrolReport";
    }
}
