/*
 * Builds the stock list screen and its data exports from a single request parameter, rpMode. Mode
 * 0, or any value without its own case, draws the filter form. Modes 1, 2, 3 and 8 turn the
 * request parameters into a filter map, run one paged stock query, and write each row as an HTML
 * table row, XML element, JSON object or CSV line. During the row loop, unit counts and
 * per-currency stock and sales values are summed into local variables. The trailers print those
 * sums after the loop. Every mode ends by passing the accumulated StringBuilder to
 * AppHelper.writeOutput, which receives rpMode so the same buffer can be sent in the format the
 * mode chose.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps two URL patterns to this servlet so both paths reach the same renderPage handler and the
 * same rpMode dispatch.
 */
@WebServlet(name = "StocksView", urlPatterns = {"/StocksView", "/StocksView.jsp"})
public class StockViewServlet extends BaseServlet {
 
    // Fills one StringBuilder for the whole request and writes it once at the end. The switch only
    // chooses what goes into the buffer; the response itself is written at the bottom of the
    // method for every mode.
    @Override
    public void renderPage(
            final HttpServletRequest request, 
            final HttpServletResponse response, 
            DbConnector db, 
            SessionSettings settings) {

        // The session check and the module access check for the listed module ids run before any
        // parameter is read or any output is built. Any redirect or rejection they make happens
        // before this method adds content to the buffer.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess2(request, settings, db, "102,103", true);
        // The script name is used only by the filter form helpers in the default branch; the
        // report modes build their links as relative page names.
        String contextPath = AppHelper.getScriptName(request);
        // str stays the empty string for the whole method. It is concatenated wherever an optional
        // piece of output or value is absent, so "CurrencyID + str" is just CurrencyID.
        String str = "";
        StringBuilder responseBuilder = new StringBuilder();
        // The dispatch key for the switch below. A missing or non-numeric parameter gives whatever
        // getIntParam returns for it, and any value that is not 1, 2, 3, 4, 5 or 8 falls to the
        // default branch and shows the filter form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
       
        // These locals are declared outside the switch so that the report cases can share them.
        // The counters and permission flags are reset again inside the report case before use.
        int isForoffline;
        Map<String, String> map;
        QueryInfo pagingInfo;
        String sourceQuery;
        ResultSetWrapper rs;
        int recordIndex = 0;
        double totalUnits = 0.0d;
        int viewCost = 0;
        int activated = 0;
        int viewStockCard = 0;
        int updateStocks = 0;
        int makeTransfer = 0;
        int viewReturnStock = 0;
        int makeAdjustment = 0;
        int transferToBin = 0;
        int viewReOrder = 0;
        int viewExpDate = 0;
        // Cases 1, 2, 3 and 8 share one query and loop, and the rpMode checks inside pick the
        // format. Case 1 gives an HTML table, 2 gives XML, 3 gives JSON and 8 gives CSV.
        switch (rpMode) {
            // The default branch only draws the search form. Each field is pre-filled from the
            // request parameter of the same name when that parameter is present, so a reloaded
            // form keeps the user's last filter values.
            default:
                AppHelper.appendDefaultFields(responseBuilder, settings, contextPath, new String[0]);
                // The currency selector is pre-selected from the raw "Currency" parameter. The
                // report branch reads both "Currency" and the separate currency option from
                // getCurrencyOption.
                AppHelper.appendCurrencySelector(responseBuilder, settings, AppHelper.isNotNullString(AppHelper.getRawParameter(request, "Currency")) ? AppHelper.getParamValue(request, "Currency") : "");
              
                // Passes the same location module id, "102", that the report branch gives
                // locationFilterValue. Changing one without the other would make the form's
                // location filter and the query's location disagree.
                AppHelper.addLocationOnChange(responseBuilder, settings, "102");
                AppHelper.appendPicker(responseBuilder, settings, "warehousepicker", "WareHouseID", AppHelper.isNotNullString(AppHelper.getRawParameter(request, "WareHouseID")) ? AppHelper.getParamValue(request, "WareHouseID") : "", AppHelper.translate(settings, settings.getWareHouseLabel()));
                // The category and class pickers appear only when UseProductsAttributes is 1. The
                // report branch reads CategoryID and ClassID whether or not the pickers were
                // drawn.
                if (settings.getSettingInt("UseProductsAttributes")==1) {
                    AppHelper.writeProductCategory(responseBuilder, contextPath, settings);
                    AppHelper.writeProductClass(responseBuilder, contextPath, settings);
                }
                // The option values '', '1', '2' and '3' reach the query unchanged as the
                // StockAvailable map entry. The empty value means "Any" and is dropped by the
                // isNotBlank check in the report branch.
                AppHelper.appendCategoryPickerWithValue(responseBuilder,settings, AppHelper.translate(settings, "Stock Availability Option"), "<select class=\"form-control\" name=\"StockAvailable\"><option value=''>" + AppHelper.translate(settings, "Any") + "</option><option value='1' >" + AppHelper.translate(settings, "Stock Available") + "</option><option value='2' >" + AppHelper.translate(settings, "Stock not Available") + "</option><option value='3' >" + AppHelper.translate(settings, "Stock below Reorder-Level") + "</option></select>");
                AppHelper.writeTextInputGroup(responseBuilder,settings, "SID", AppHelper.isNotNullString(AppHelper.getRawParameter(request, "SID")) ? AppHelper.getParamValue(request, "SID") : "", AppHelper.translate(settings, "Stock") + "-ID");
                // The days-to-expire field appears only when StockExpires is 1. This is the same
                // setting that adds the Expiry Date column in the HTML table.
                if (settings.getSettingInt("StockExpires") == 1) {
                    AppHelper.writeTextInputGroup(responseBuilder,settings, "DaysToExpire", AppHelper.isNotNullString(AppHelper.getRawParameter(request, "DaysToExpire")) ? AppHelper.getParamValue(request, "DaysToExpire") : "", AppHelper.translate(settings, "Days To Expire"));
                }
                // The product picker starts empty rather than re-filled from the request, unlike
                // the other fields. Its name, ProductIDs, matches the parameter that the report
                // branch puts into the map under the key ProductIDs.
                AppHelper.writePopupPicker(responseBuilder,settings, "productpicker", "ProductIDs", "", AppHelper.translate(settings, "Product(s)"), false);
               
                // The status dropdown pre-selects "Enabled" when HideDisabledRecordsinViews is 1.
                // Otherwise "Any" is first and is used by default. The values "1" and "0" go into
                // the map as Status, and "" is dropped.
                AppHelper.appendCategoryPickerWithValue(responseBuilder,settings, settings.getProductLabel() + " " + AppHelper.translate(settings, "Status"), "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + AppHelper.translate(settings, "Any") + "</option><option value=\"1\" " + (settings.getSettingInt("HideDisabledRecordsinViews")==1?"selected":"") +" >" + AppHelper.translate(settings, "Enabled") + "</option><option value=\"0\">" + AppHelper.translate(settings, "Disabled") + "</option></select>");
                // The barcode field appears only when a barcode scanner is configured. This is the
                // same check that adds the Barcode column to the HTML table.
                if (settings.getBarcodeScanner() == 1) {
                    AppHelper.writeTextInputGroup(responseBuilder,settings, "Barcode", AppHelper.isNotNullString(AppHelper.getRawParameter(request, "Barcode")) ? AppHelper.getParamValue(request, "Barcode") : "", AppHelper.translate(settings, "Barcode"));
                }
                AppHelper.appendPicker(responseBuilder, settings, "supplierpicker", "SupplierID", AppHelper.isNotNullString(AppHelper.getRawParameter(request, "SupplierID")) ? AppHelper.getParamValue(request, "SupplierID") : "", AppHelper.translate(settings, settings.getSupplierLabel()));
             
                // Closes the form with the search control. The break keeps the form branch from
                // falling into the report cases.
                AppHelper.appendSearchBox(responseBuilder, settings, contextPath, 4);
                break;
                
            // Each of the four output modes runs the same query with the same filter map. Only the
            // writing steps differ, and they are guarded by the rpMode checks below.
            case 1:
            case 2:
            case 3:
            case 8:
                String sql;
                String orderBy = str;
                String orderBy2 = str;
                // Uses location module "102", the same id the form's addLocationOnChange uses. The
                // result goes into the map as LocationID only when it is not blank.
                String ID = AppHelper.locationFilterValue(request, settings, db, "102");
                // Choosing currency mode 1 converts every amount by the row's ToGCRate and puts
                // all rows into one total bucket. Any other mode leaves amounts unconverted and
                // keeps a separate total bucket for each row currency.
                int currencyMode = AppHelper.getCurrencyOption(request);
                String currency = "";
                String SID = AppHelper.isNotNullString(AppHelper.getRawParameter(request, "SID")) ? AppHelper.getStringParam(request, "SID") : "";
                String StockAvailable = AppHelper.isNotNullString(AppHelper.getRawParameter(request, "StockAvailable")) ? AppHelper.getParamValue(request, "StockAvailable") : "";
                // Request parameter names and map keys do not always match. StockIntakeID becomes
                // LastSID, ProductID becomes PID, and Product stays Product, so the keys
                // stockQuery reads are the right side of each put.
                String LastSID = AppHelper.isNotNullString(AppHelper.getRawParameter(request, "StockIntakeID")) ? AppHelper.getParamValue(request, "StockIntakeID") : "";
                String Supplier = AppHelper.isNotNullString(AppHelper.getRawParameter(request, "Supplier")) ? AppHelper.getParamValue(request, "Supplier") : "";
                String SupplierID = AppHelper.isNotNullString(AppHelper.getRawParameter(request, "SupplierID")) ? AppHelper.getParamValue(request, "SupplierID") : "";
                String PID = AppHelper.isNotNullString(AppHelper.getRawParameter(request, "Product")) ? AppHelper.getParamValue(request, "Product") : "";
                String ProductID = AppHelper.isNotNullString(AppHelper.getRawParameter(request, "ProductID")) ? AppHelper.getParamValue(request, "ProductID") : "";
                String ProductIDs = AppHelper.isNotNullString(AppHelper.getRawParameter(request, "ProductIDs")) ? AppHelper.getParamValue(request, "ProductIDs") : "";
                String Barcode = AppHelper.isNotNullString(AppHelper.getRawParameter(request, "Barcode")) ? AppHelper.getParamValue(request, "Barcode") : "";
                String WareHouse = AppHelper.isNotNullString(AppHelper.getRawParameter(request, "WareHouse")) ? AppHelper.getParamValue(request, "WareHouse") : "";
                String WareHouseID = AppHelper.isNotNullString(AppHelper.getRawParameter(request, "WareHouseID")) ? AppHelper.getParamValue(request, "WareHouseID") : "";
                String CurrencyID = AppHelper.isNotNullString(AppHelper.getRawParameter(request, "Currency")) ? AppHelper.getParamValue(request, "Currency") : "";
                String DaysToExpire = AppHelper.isNotNullString(AppHelper.getRawParameter(request, "DaysToExpire")) ? AppHelper.getParamValue(request, "DaysToExpire") : "";
                String CategoryID = AppHelper.isNotNullString(AppHelper.getRawParameter(request, "CategoryID")) ? AppHelper.getParamValue(request, "CategoryID") : "";
                String ClassID = AppHelper.isNotNullString(AppHelper.getRawParameter(request, "ClassID")) ? AppHelper.getParamValue(request, "ClassID") : "";
                String Status = AppHelper.isNotNullString(AppHelper.getRawParameter(request, "Status")) ? AppHelper.getParamValue(request, "Status") : "";
                // Any non-blank "foroffline" value switches paging to the fixed 3000-row pager
                // chosen below.
                isForoffline = AppHelper.isNotBlank(AppHelper.getParam(request, "foroffline")) ? 1 : 0;
                // The filter map gets one entry per non-blank parameter. An empty or missing
                // parameter adds no key, so stockQuery never sees an empty filter value.
                map = new HashMap<>();
                if (AppHelper.isNotBlank(SID)) {
                    map.put("StockID", SID);
                }
                if (AppHelper.isNotBlank(StockAvailable)) {
                    map.put("StockAvailable", StockAvailable);
                }
                if (AppHelper.isNotBlank(LastSID)) {
                    map.put("LastSID", LastSID);
                }
                if (AppHelper.isNotBlank(Supplier)) {
                    map.put("Supplier", Supplier);
                }
                if (AppHelper.isNotBlank(SupplierID)) {
                    map.put("SupplierID", SupplierID);
                }
                if (AppHelper.isNotBlank(ID)) {
                    map.put("LocationID", ID);
                }
                // The user's allowed locations are added whenever they are set, independent of the
                // chosen LocationID. Both keys can therefore reach stockQuery together.
                if (AppHelper.isNotBlank(settings.allowedLocations)) {
                    map.put("LocationIDs", settings.allowedLocations);
                }
                if (AppHelper.isNotBlank(ProductID)) {
                    map.put("PID", ProductID);
                }
                if (AppHelper.isNotBlank(ProductIDs)) {
                    map.put("ProductIDs", ProductIDs);
                }
                if (AppHelper.isNotBlank(PID)) {
                    map.put("Product", PID);
                }
                if (AppHelper.isNotBlank(Barcode)) {
                    map.put("Barcode", Barcode);
                }
                if (AppHelper.isNotBlank(WareHouse)) {
                    map.put("WareHouse", WareHouse);
                }
                if (AppHelper.isNotBlank(WareHouseID)) {
                    map.put("WareHouseID", WareHouseID);
                }
                // WareHouseEnabled is always put into the map as "1", whatever the request holds.
                map.put("WareHouseEnabled", "1");
                if (AppHelper.isNotBlank(CurrencyID)) {
                    map.put("Currency", CurrencyID + str);
                }
                if (AppHelper.isNotBlank(DaysToExpire)) {
                    map.put("DaysToExpire", DaysToExpire);
                }
                if (AppHelper.isNotBlank(CategoryID)) {
                    map.put("CategoryID", CategoryID);
                }
                if (AppHelper.isNotBlank(ClassID)) {
                    map.put("ClassID", ClassID);
                }
                if (AppHelper.isNotBlank(Status)) {
                    map.put("Status", Status);
                }
                // Only a positive value is added as LastUpdate. A result of zero leaves the key
                // out entirely.
                int LastUpdate = AppHelper.getAbsIntParam(request, "LastUpdate");
                if (LastUpdate > 0) {
                    map.put("LastUpdate", LastUpdate + str);
                }
                // The sort key is fixed at "1" for every mode, so the XML, JSON and CSV exports
                // receive rows in the same order as the HTML table.
                map.put("orderby", "1");
                // The pager supplies the select hint and limit clause used below. The offline flag
                // swaps the normal pager for one capped at 3000 rows.
                pagingInfo = isForoffline==1 ? AppHelper.createPagerWithLimit(request, settings, 3000) : AppHelper.createPager(request, settings);
                // sourceQuery is the unpaged select built from the filter map. Only the limit
                // clause is added to make sql.
                sourceQuery = "SELECT " + pagingInfo.selectHint() + DefaultReport.stockQuery(map);
                // The same sql string is passed later to the page-navigation builders, which
                // receive it together with pagingInfo.
                sql = sourceQuery + " " + pagingInfo.limitClause;
                // The result set must be released after the loop. That happens right after the
                // while loop ends.
                rs = db.query(sql);
                // The counters restart at zero here. recordIndex becomes the 1-based serial number
                // written per row, and the record count is printed in every trailer.
                recordIndex = 0;
                totalUnits = 0.0d;
                viewCost = 0;
                // Each permission id is checked once, before the loop, and stored as a 0/1 flag.
                // The table header and every row then read the same flags, so columns and cells
                // stay aligned.
                if (settings.isAccessAllowed(243)) {
                    viewCost = 1;
                }
                activated = 0;
                viewStockCard = 0;
                if (settings.isAccessAllowed(185)) {
                    viewStockCard = 1;
                }
                updateStocks = 0;
                if (settings.isAccessAllowed(113)) {
                    updateStocks = 1;
                }
                makeTransfer = 0;
                if (settings.isAccessAllowed(104)) {
                    makeTransfer = 1;
                }
                viewReturnStock = 0;
                if (settings.isAccessAllowed(139)) {
                    viewReturnStock = 1;
                }
                makeAdjustment = 0;
                if (settings.isAccessAllowed(197)) {
                    makeAdjustment = 1;
                }
                transferToBin = 0;
                if (settings.isAccessAllowed(199)) {
                    transferToBin = 1;
                }
                viewReOrder = 0;
                // The reorder-level link is enabled when isAccessAllowedCsv returns true for the
                // id list "90,91,92".
                if (settings.isAccessAllowedCsv("90,91,92")) {
                    viewReOrder = 1;
                }
                viewExpDate = 0;
                if (settings.isAccessAllowed(252)) {
                    viewExpDate = 1;
                }
                // The header's optional columns use the same settings tests and viewCost flag as
                // the row cells in the loop. Adding, removing or reordering a header cell needs
                // the same change in the row string, or cells shift under the wrong heading.
                if (rpMode == 1) {
                    AppHelper.appendOutput(responseBuilder, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" st=\"1\">" + AppHelper.translate(settings, "Stock") + " ID</th><th st=\"0\">" + AppHelper.translate(settings, settings.getProductLabel()) + "</th>" + (settings.getBarcodeScanner() == 1 ? ("<th st=\"0\">" + AppHelper.translate(settings, "Barcode") + "</th>") : "") + "<th title=\"" + AppHelper.translate(settings, "Status") + "\" st=\"0\" >Sts</th><th  class=\"aggregateable\" st=\"2\" title=\"" + AppHelper.translate(settings, "Units In Stock") + "\">" + AppHelper.translate(settings, "Qty") + "</th><th  st=\"2\">" + AppHelper.translate(settings, "Selling Price") + "</th>" + (settings.getSettingInt("AllowRCustomerPrice") == 1 ? ("<th  st=\"0\" >" + AppHelper.translate(settings, "Registered " + settings.getCustomerLabel() + " Price") + "</th>") : "") + (settings.getSettingInt("AllowSellingPriceVariation") == 1 ? ("<th  st=\"0\" >" + AppHelper.translate(settings, "Price Variations") + "</th>") : "") + (settings.getAllowWholeSalePriceSwitching() == 1 ? ("<th  st=\"0\" >" + AppHelper.translate(settings, "Whole Selling Price") + "</th>") : "") + (viewCost == 1 ? ("<th st=\"2\">" + AppHelper.translate(settings, "Cost Price") + "</th><th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Stock Value") + "</th><th  class=\"aggregateable\" st=\"2\" >" + AppHelper.translate(settings, "Sales Value") + "</th>") : "") + "<th st=\"0\" >" + AppHelper.translate(settings, settings.getWareHouseLabel()) + "</th>" + (settings.getMultiOfficeLocation() == 1 ? ("<th st=\"0\">" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "</th>") : "") + "<th st=\"3\">" + AppHelper.translate(settings, "Last Sold Date") + "</th><th st=\"3\">" + AppHelper.translate(settings, "Last Stock Date") + "</th><th  st=\"0\">" + AppHelper.translate(settings, settings.getSupplierLabel()) + "</th>" + (settings.getSettingInt("StockExpires")  == 1 ? ("<th  st=\"3\">" + AppHelper.translate(settings, "Expiry Date") + "</th>") : "") + (settings.getSettingInt("UseProductsAttributes")==1 ? ("<th st=\"0\">" + AppHelper.translate(settings, settings.getItemCategoryLabel()) + "</th><th st=\"0\">" + AppHelper.translate(settings, settings.getItemClassLabel()) + "</th>") : "") + "<th class=\"notaggregateable\" st=\"1\" title=\"Reorder Level\">" + AppHelper.translate(settings, "R/L") + "</th><th   st=\"0\" title=\"" + AppHelper.translate(settings, "Units In Stock") + "\">" + AppHelper.translate(settings, "Qty_D") + "</th></tr></thead><tbody>");
                }
                // The XML document opens with <data> and the page navigation. It is closed with
                // </data> only after the totals are written.
                if (rpMode == 2) {
                    AppHelper.appendOutput(responseBuilder, "<data>" + AppHelper.buildPageNavXml(settings, db, pagingInfo, sql));
                }
                if (rpMode == 3) {
                    // The JSON object is opened here and left open. The records array is closed,
                    // the counts are added, the per-currency totals are added and then the closing
                    // brace is written, strictly in that order.
                    AppHelper.appendOutput(responseBuilder, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, pagingInfo, sql) + ",\"records\":[");
                }
                if (rpMode == 8) {
                    // The CSV header order must match the row line written for mode 8.
                    // UnitCostPrice, StockValue and SalesValue are present only when viewCost is
                    // 1, both here and in the rows.
                    AppHelper.appendOutput(responseBuilder, "ID,Status,ReOrderLevel,LastSID,SupplierID,Supplier,ProductID,Product,Measure,CategoryID,ClassID,Category,Class,ExpireDate,DaysToExpire,UnitsInStock,WareHouse,OfficeLocation,LastStockDate,LastSoldDate,LastSoldDays" + (viewCost == 1 ? ",UnitCostPrice" : str) + ",SellingPrice" + (viewCost == 1 ? ",StockValue" : str) + (viewCost == 1 ? ",SalesValue" : str) + ",Currency" + ",WSellRates" + str);
                    AppHelper.appendOutput(responseBuilder, "\n");
                }
                // One CurrencyTotals per bucket key. In currency mode 1 every row uses key 0;
                // otherwise each distinct row Currency value gets its own entry.
                Map<Integer, CurrencyTotals> currencyTotalsMap = new HashMap<>();
                // One pass over the paged rows does the summing and the writing for the chosen
                // format together.
                while (rs.next()) {
                    recordIndex++;
                    // The sum covers only the rows this paged query returned, so "Total Units In
                    // Stock" is for the current page.
                    totalUnits += rs.getRoundedDouble("UnitsInStock");
                    // The defaults give rate 1.0 and bucket 0. Exactly one of them is then
                    // replaced from the row, depending on currency mode.
                    int toBaseCurrency = 0;
                    float toGcRate = 1.0f;
                    // Example: in mode 1 a row with ToGCRate 0.5 and selling price 200 is shown as
                    // 100 under currency 0. In any other mode the same row shows 200 under its own
                    // Currency value.
                    switch (currencyMode) {
                        case 1:
                            toGcRate = rs.getRoundedFloat("ToGCRate");
                            break;
                        default:
                            toBaseCurrency = rs.getInt("Currency");
                            break;
                    }
                    // Creates the bucket on first use, so only currencies that actually appear on
                    // the page get a totals line.
                    CurrencyTotals calculationTotals = currencyTotalsMap.get(Integer.valueOf(toBaseCurrency));
                    if (calculationTotals == null) {
                        calculationTotals = new CurrencyTotals(toBaseCurrency);
                        currencyTotalsMap.put(Integer.valueOf(toBaseCurrency), calculationTotals);
                    }
                    // Slot 1 collects stock value (cost × units × rate) and slot 2 collects sales
                    // value (selling price × units × rate). Example: cost 4, price 6, 10 units,
                    // rate 1 adds 40 to slot 1 and 60 to slot 2.
                    calculationTotals.addAmount(1, rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("UnitsInStock") * ((double) toGcRate));
                    calculationTotals.addAmount(2, rs.getRoundedDouble("SellingPrice") * rs.getRoundedDouble("UnitsInStock") * ((double) toGcRate));
                    // sellingPrice is already converted by the rate. The wholesale, variation and
                    // registered-customer prices below are all derived from it.
                    double sellingPrice = rs.getRoundedDouble("SellingPrice") * ((double) toGcRate);
                    // wSellRate is filled only when wholesale switching is on. It is still written
                    // into the XML, JSON and CSV rows as an empty value when the setting is off.
                    String wSellRate = "";
                    String sdis = rs.getString("SDiscount");
                    // SDiscount is read as comma-separated "label:amount" entries. An amount
                    // containing "%" is a percentage of the price, and otherwise it is a fixed
                    // amount; either way it is subtracted from the price.
                    if (settings.getSettingInt("AllowWholeSalePriceSwitching")==1 && sdis != null && !sdis.isEmpty()) {
                        String[] tsdis = sdis.split(",");
                        // The loop runs to the count returned by lastAllowedIndex, not to the
                        // array length. Empty entries and entries without a ":" are skipped.
                        int numElements = AppHelper.lastAllowedIndex(tsdis);
                        int kk = 0;
                        while (kk < numElements) {
                            if (!tsdis[kk].isEmpty()) {
                                String[] disParts = tsdis[kk].split(":");
                                if (disParts.length != 1) {
                                    // Example: price 200 and entry "5:10%" give "5@180 " when
                                    // parseDoubleSafe reads the part as 10. The entry "5:15" gives
                                    // "5@185 ". Results are rounded to autoPriceDPlaces and
                                    // separated by spaces.
                                    wSellRate = wSellRate + disParts[0] + "@" + AppHelper.formatAmount(AppHelper.roundAmount(sellingPrice - (disParts[1].contains("%") ? ((sellingPrice * AppHelper.parseDoubleSafe(disParts[1])) / 100.0d) : AppHelper.parseDoubleSafe(disParts[1])), settings.autoPriceDPlaces)) + " ";
                                }
                            }
                            kk++;
                        }
                    }
                    // Price variations use the same "label:amount" layout as wholesale rates, but
                    // the amount is added to the price instead of subtracted.
                    String varRate = "";
                    String pricevariations = rs.getString("PriceVariations");
                    if (settings.getSettingInt("AllowSellingPriceVariation")==1 && pricevariations != null && !pricevariations.isEmpty()) {
                        String[] sdis2 = pricevariations.split(",");
                        int numElements2 = AppHelper.lastAllowedIndex(sdis2);
                        for (int kk2 = 0; kk2 < numElements2; kk2++) {
                            if (!sdis2[kk2].isEmpty()) {
                                String[] dis = sdis2[kk2].split(":");
                                if (dis.length != 1) {
                                    // Example: price 200 and entry "L:10%" give "L@220 " when the
                                    // part parses as 10. The entry "L:15" gives "L@215 ".
                                    varRate = varRate + dis[0] + "@" + AppHelper.formatAmount(AppHelper.roundAmount(sellingPrice + (dis[1].contains("%") ? ((sellingPrice * AppHelper.parseDoubleSafe(dis[1])) / 100.0d) : AppHelper.parseDoubleSafe(dis[1])), settings.autoPriceDPlaces)) + " ";
                                }
                            }
                        }
                    }
                    // The registered-customer price is a single value, not a list. A "%" value
                    // adds that percentage of the price, and otherwise the amount is added
                    // directly. The result carries the row currency's symbol.
                    String regCustRate = ""; 
                    String rcustomerprice = rs.getString("RCustomerPrice");
                    if (settings.getSettingInt("AllowRCustomerPrice") == 1 && rcustomerprice != null && !rcustomerprice.isEmpty()) {
                        // Example: price 200 with RCustomerPrice "10" gives 210 in the row
                        // currency, rounded to autoPriceDPlaces and followed by a space.
                        regCustRate = AppHelper.formatAmountCurrency(AppHelper.roundAmount(sellingPrice + (rcustomerprice.contains("%") ? ((sellingPrice * AppHelper.parseDoubleSafe(rcustomerprice)) / 100.0d) : AppHelper.parseDoubleSafe(rcustomerprice)), settings.autoPriceDPlaces), settings.getCurrencyHtmlEntityAt(toBaseCurrency)) + " ";
                    }
                    // Each action icon appears only when its permission flag is set. When
                    // updateStocks is set, price cells become edit links, and an empty computed
                    // rate shows "Set" or "Add" so there is always something to click.
                    if (rpMode == 1) {
                        // Product, warehouse, office location, supplier name, category and class
                        // go through escapeHtml. ID, barcode, expiry date and reorder level are
                        // written unchanged. The order of cells here must follow the header.
                        AppHelper.appendOutput(responseBuilder, "<tr><td>" + rs.getString("ID") + (viewStockCard == 1 ? "<a href=\"StockCard.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(settings, "View Stock Card/History") + "\">" + "<img class=\"taskicon\" src=\"res/img/invoice.png\" alt=\"Stock Card\" />" + "</a>" : str) + (makeTransfer == 1 ? "<a href=\"StockTransfer.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(settings, "Transfer Stock to another") + " " + AppHelper.translate(settings, settings.getWareHouseLabel()) + "\">                       " + "<img class=\"taskicon\" src=\"res/img/ico_export.gif\" alt=\"Transfer\" />" + "</a>" : str) + (viewReturnStock == 1 ? "<a href=\"StockIntakeReturnOutward.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"Register qty returned to " + settings.getSupplierLabel() + "\">" + "<img class=\"taskicon\" src=\"res/img/ico_import.gif\" alt=\"Return\" />" + "</a>" : str) + (transferToBin == 1 ? "<a href=\"StockBinReg.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(settings, "Transfer Stock to") + " " + AppHelper.translate(settings, settings.getWareHouseLabel()) + " " + AppHelper.translate(settings, "Bin") + "\">" + "<img class=\"taskicon\" src=\"res/img/bin.png\" alt=\"To Bin\" />" + "</a>" : str) + (makeAdjustment == 1 ? "<a href=\"StockAdj.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(settings, "Do Stock Adjustment") + " ID:" + rs.getString("ID") + "\">" + "<img class=\"taskicon\" src=\"res/img/stockadj.png\" alt=\"Adjust\" />" + "</a>" : str) + "\t   </td>" + "<td>" + "<a href=\"Prod_ViewDetails.jsp?_durl=1&ID=" + rs.getString("PID") + "\" title=\"" + AppHelper.translate(settings, "Details of Product") + " with ID:" + rs.getString("PID") + "\">" + "" + AppHelper.escapeHtml(rs.getString("Product")) + "" + "</a>               " + "</td>" + (settings.getBarcodeScanner() == 1 ? ("<td>" + rs.getString("BarcodeG") + "</td>") : "") + "<td>" + (rs.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />") + "</td>" + "<td>" + AppHelper.formatQuantity(rs.getRoundedDouble("UnitsInStock"), rs.getString("Measure")) + "</td>" + "<td>" + (updateStocks == 1 ? "<a href=\"StockPriceEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(settings, "Edit the price of this Stock") + "\">" + AppHelper.formatAmountOr(rs.getRoundedDouble("SellingPrice") * ((double) toGcRate), settings.getCurrencyHtmlEntityAt(toBaseCurrency), "0.0") + "</a>" : AppHelper.formatAmountCurrency(rs.getRoundedDouble("SellingPrice") * ((double) toGcRate), settings.getCurrencyHtmlEntityAt(toBaseCurrency))) + "</td>" + (settings.getSettingInt("AllowRCustomerPrice") == 1 ? ("<td>" + (updateStocks == 1 ? "<a href=\"StockPriceRCustomerEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(settings, "Edit Registered " + settings.getCustomerLabel() + " price for this stock item") + "\">" + (regCustRate.isEmpty() ? "Set" : regCustRate) + "</a>" : regCustRate) + "</td>                      ") : "") + (settings.getSettingInt("AllowSellingPriceVariation") == 1 ? ("<td>" + (updateStocks == 1 ? "<a href=\"StockPriceVariationEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(settings, "Edit the price variations of this stock item") + "\">" + (varRate.isEmpty() ? "Add" : varRate) + "</a>" : varRate) + "</td>                      ") : "") + (settings.getAllowWholeSalePriceSwitching() == 1 ? ("<td>" + (updateStocks == 1 ? "<a href=\"StockPriceWSaleEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(settings, "Edit the whole sale price rates of this stock item") + "\">" + (wSellRate.isEmpty() ? "Add" : wSellRate) + "</a>" : wSellRate) + "</td>                      ") : "") + (viewCost == 1 ? ("<td>" + (updateStocks == 1 ? "<a href=\"StockPriceEdit3.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(settings, "Edit the cost price of this stock item") + "\">" + AppHelper.formatAmountOr(rs.getRoundedDouble("UnitCostPrice") * ((double) toGcRate), settings.getCurrencyHtmlEntityAt(toBaseCurrency), "0.0") + "</a>" : AppHelper.formatAmountCurrency(rs.getRoundedDouble("UnitCostPrice") * ((double) toGcRate), settings.getCurrencyHtmlEntityAt(toBaseCurrency))) + "</td>" + "<td>" + AppHelper.formatAmountCurrency(rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("UnitsInStock") * ((double) toGcRate), settings.getCurrencyHtmlEntityAt(toBaseCurrency)) + "</td>" + "<td>" + AppHelper.formatAmountCurrency(rs.getRoundedDouble("SellingPrice") * rs.getRoundedDouble("UnitsInStock") * ((double) toGcRate), settings.getCurrencyHtmlEntityAt(toBaseCurrency)) + "</td>") : "") + "<td>" + AppHelper.escapeHtml(rs.getString("WareHouse")) + "</td>" + (settings.getMultiOfficeLocation() == 1 ? ("<td>" + AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td>") : "") + "<td>" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("LastSoldDate"), "") + "</td>" + "<td>" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("LastStockDate"), "") + "</td>" + "<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\" title=\"Details of " + settings.getSupplierLabel() + " with ID:" + rs.getString("SupplierID") + "\">" + "" + AppHelper.escapeHtml(rs.getString("SupplierName")) + "</a>" + "</td>" + (settings.getSettingInt("StockExpires") == 1 ? ("<td>" + (viewExpDate == 1 ? "<a href=\"StockExpiryDateEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(settings, "Edit the Expiry Date of this Stock Item") + "\">" + "" + rs.getString("ExpireDate") + "" + "</a>" : rs.getString("ExpireDate")) + "</td>") : "") + (settings.getSettingInt("UseProductsAttributes")==1 ? ("<td>" + AppHelper.escapeHtml(rs.getString("Category")) + "</td><td>" + AppHelper.escapeHtml(rs.getString("Class")) + "</td>") : "") + "<td>" + (viewReOrder == 1 ? "<a href=\"StockReorderLevelEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(settings, "Edit the reorder level of this stock item") + "\">" + rs.getString("ReOderLevel") + "</a>" : rs.getString("ReOderLevel")) + "</td>" + "<td>" + AppHelper.formatQuantityWithUnits(rs.getRoundedDouble("UnitsInStock"), rs.getString("Measure"), rs.getString("MeasureC")) + "</td>" + "</tr>");
                    }
                    if (rpMode == 2) {
                        // Name-like XML attributes use escapeHtmlNumeric. Money values are
                        // converted by the rate and formatted to 2 digits, and the cost attributes
                        // are present only when viewCost is 1.
                        AppHelper.appendOutput(responseBuilder, "<Result SN=\"" + recordIndex + "\" " + "ID=\"" + rs.getString("ID") + "\" " + "Status=\"" + rs.getString("Status") + "\" " + "ReOrderLevel=\"" + rs.getString("ReOderLevel") + "\" " + "LastSID=\"" + rs.getString("LastSID") + "\" " + "SupplierID=\"" + rs.getString("SupplierID") + "\" " + "Supplier=\"" + AppHelper.escapeHtmlNumeric(rs.getString("Supplier")) + "\" " + "ProductID=\"" + rs.getString("PID") + "\" " + "Product=\"" + AppHelper.escapeHtmlNumeric(rs.getString("Product")) + "\" " + "Measure=\" " + AppHelper.escapeHtmlNumeric(rs.getString("Measure")) + "\" " + "CategoryID=\"" + rs.getString("CategoryID") + "\" " + "ClassID=\"" + rs.getString("ClassID") + "\" " + "Category=\"" + AppHelper.escapeHtmlNumeric(rs.getString("Category")) + "\" " + "Class=\"" + AppHelper.escapeHtmlNumeric(rs.getString("Class")) + "\" " + "ExpireDate=\"" + rs.getString("ExpireDate") + "\" " + "DaysToExpire=\"" + rs.getString("DaysToExpire") + "\" " + "UnitsInStock=\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("UnitsInStock"), 2) + "\" " + "WareHouse=\"" + AppHelper.escapeHtmlNumeric(rs.getString("WareHouse")) + "\" " + "OfficeLocation=\"" + AppHelper.escapeHtmlNumeric(rs.getString("OfficeLocation")) + "\" " + "LastStockDate=\"" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("LastStockDate"), "") + "\" " + "LastSoldDate=\"" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("LastSoldDate"), "") + "\" " + "LastSoldDays=\"" + rs.getString("LastSoldDays") + "\" " + (viewCost == 1 ? ("UnitCostPrice=\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("UnitCostPrice") * ((double) toGcRate), 2) + "\" ") : str) + "SellingPrice=\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("SellingPrice") * ((double) toGcRate), 2) + "\" " + (viewCost == 1 ? ("StockValue=\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("UnitCostPrice") * ((double) toGcRate) * rs.getRoundedDouble("UnitsInStock"), 2) + "\" ") : str) + (viewCost == 1 ? ("SalesValue=\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("SellingPrice") * ((double) toGcRate) * rs.getRoundedDouble("UnitsInStock"), 2) + "\" ") : str) + "Currency=\"" + settings.getCurrencyHtmlEntityAt(toBaseCurrency) + " \" " + "WSellRates=\"" + AppHelper.escapeHtmlNumeric(wSellRate) + "\" " + "/>");
                    }
                    if (rpMode == 3) {
                        // A comma is put before every object except the first. Because recordIndex
                        // was already incremented, row 1 has no prefix, so three rows give
                        // "{…},{…},{…}".
                        AppHelper.appendOutput(responseBuilder, (recordIndex == 1 ? str : ",") + "{" + "\"SN\":\"" + recordIndex + "\" " + ",\"ID\":\"" + rs.getString("ID") + "\" " + ",\"Status\":\"" + rs.getString("Status") + "\" " + ",\"ReOrderLevel\":\"" + rs.getString("ReOderLevel") + "\" " + ",\"LastSID\":\"" + rs.getString("LastSID") + "\" " + ",\"SupplierID\":\"" + rs.getString("SupplierID") + "\" " + ",\"Supplier\":\"" + AppHelper.escapeJsString(rs.getString("Supplier")) + "\" " + ",\"ProductID\":\"" + rs.getString("PID") + "\" " + ",\"Product\":\"" + AppHelper.escapeJsString(rs.getString("Product")) + "\" " + ",\"Measure\":\" " + rs.getString("Measure") + "\" " + ",\"CategoryID\":\"" + rs.getString("CategoryID") + "\" " + ",\"ClassID\":\"" + rs.getString("ClassID") + "\" " + ",\"Category\":\"" + AppHelper.escapeJsString(rs.getString("Category")) + "\" " + ",\"Class\":\"" + AppHelper.escapeJsString(rs.getString("Class")) + "\" " + ",\"ExpireDate\":\"" + rs.getString("ExpireDate") + "\" " + ",\"DaysToExpire\":\"" + rs.getString("DaysToExpire") + "\" " + ",\"UnitsInStock\":\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("UnitsInStock"), 2) + "\" " + ",\"WareHouse\":\"" + AppHelper.escapeJsString(rs.getString("WareHouse")) + "\" " + ",\"OfficeLocation\":\"" + AppHelper.escapeJsString(rs.getString("OfficeLocation")) + "\" " + ",\"LastStockDate\":\"" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("LastStockDate"), "") + "\" " + ",\"LastSoldDate\":\"" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("LastSoldDate"), "") + "\" " + ",\"LastSoldDays\":\"" + rs.getString("LastSoldDays") + "\" " + (viewCost == 1 ? (",\"UnitCostPrice\":\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("UnitCostPrice") * ((double) toGcRate), 2) + "\" ") : str) + ",\"SellingPrice\":\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("SellingPrice") * ((double) toGcRate), 2) + "\" " + (viewCost == 1 ? (",\"StockValue\":\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("UnitCostPrice") * ((double) toGcRate) * rs.getRoundedDouble("UnitsInStock"), 2) + "\" ") : str) + (viewCost == 1 ? (",\"SalesValue\":\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("SellingPrice") * ((double) toGcRate) * rs.getRoundedDouble("UnitsInStock"), 2) + "\" ") : str) + ",\"Currency\":\"" + settings.getCurrencyHtmlEntityAt(toBaseCurrency) + " \" " + ",\"WSellRates\":\"" + AppHelper.escapeJsString(wSellRate) + "\" " + "}");
                    }
                    if (rpMode == 8) {
                        // Text fields pass through csvField. Quantities and amounts are written as
                        // plain doubles without amount formatting, so their decimal places follow
                        // the double's string form. The field order must match the header line.
                        AppHelper.appendOutput(responseBuilder, "" + rs.getString("ID") + "," + rs.getString("Status") + "," + rs.getString("ReOderLevel") + "," + rs.getString("LastSID") + "," + rs.getString("SupplierID") + "," + AppHelper.csvField(rs.getString("Supplier")) + "," + rs.getString("PID") + "," + AppHelper.csvField(rs.getString("Product")) + "," + rs.getString("Measure") + "," + rs.getString("CategoryID") + "," + rs.getString("ClassID") + "," + AppHelper.csvField(rs.getString("Category")) + "," + AppHelper.csvField(rs.getString("Class")) + "," + rs.getString("ExpireDate") + "," + rs.getString("DaysToExpire") + "," + rs.getRoundedDouble("UnitsInStock") + "," + AppHelper.csvField(rs.getString("WareHouse")) + "," + AppHelper.csvField(rs.getString("OfficeLocation")) + "," + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("LastStockDate"), "") + "," + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("LastSoldDate"), "") + "," + rs.getString("LastSoldDays") + (viewCost == 1 ? "," + (rs.getRoundedDouble("UnitCostPrice") * ((double) toGcRate)) : str) + "," + (rs.getRoundedDouble("SellingPrice") * ((double) toGcRate)) + (viewCost == 1 ? "," + (rs.getRoundedDouble("UnitCostPrice") * ((double) toGcRate) * rs.getRoundedDouble("UnitsInStock")) : str) + (viewCost == 1 ? "," + (rs.getRoundedDouble("SellingPrice") * ((double) toGcRate) * rs.getRoundedDouble("UnitsInStock")) : str) + "," + settings.getCurrencyHtmlEntityAt(toBaseCurrency) + "," + AppHelper.csvField(wSellRate) + "\n");
                    }
                }
                // Releases the result set as soon as the loop ends, before the trailers. The
                // page-navigation calls below receive the sql string rather than rs.
                rs.release();
                // The HTML trailer closes the table and then adds the page selector and the record
                // and unit totals for the current page.
                if (rpMode == 1) {
                    AppHelper.appendOutput(responseBuilder, "</tbody></table></div>");
                    AppHelper.appendOutput(responseBuilder, AppHelper.pageSelectDefault(settings, db, pagingInfo, sql));
                    AppHelper.appendOutput(responseBuilder, AppHelper.pagerTotalsHtml(settings, pagingInfo, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatAmount((double) recordIndex)));
                    AppHelper.appendOutput(responseBuilder, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Units In Stock"), AppHelper.formatAmount(totalUnits)));
                }
                // The XML count and unit totals come before the per-currency totals and before
                // </data>.
                if (rpMode == 2) {
                    AppHelper.appendOutput(responseBuilder, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatAmount((double) recordIndex) + "\"/>");
                    AppHelper.appendOutput(responseBuilder, "<Totals Currency=\"\" Name=\"Total Units In Stock\" Value=\"" + AppHelper.formatAmountDigits(totalUnits, 2) + "\"/>");
                }
                // Closes the records array and adds the count and unit total. The object itself
                // stays open for the currency totals below.
                if (rpMode == 3) {
                    AppHelper.appendOutput(responseBuilder, "],\"recordcount\":\"" + recordIndex + "\" ");
                    AppHelper.appendOutput(responseBuilder, ",\"Total_UnitsInStock\":\"" + AppHelper.formatAmountDigits(totalUnits, 2) + "\" ");
                }
                // CSV trailers are skipped in headless mode, leaving only the header and data
                // lines.
                if (rpMode == 8 && !settings.headlessMode) {
                    AppHelper.appendOutput(responseBuilder, "\nRecordCount:," + recordIndex + "\n");
                    AppHelper.appendOutput(responseBuilder, "Total_UnitsInStock," + totalUnits + "\n");
                    AppHelper.appendOutput(responseBuilder, AppHelper.buildPageNavCsv(settings, db, pagingInfo, sql));
                }
                // Stock and sales totals are shown only to users with the cost permission, in
                // every mode.
                if (viewCost == 1) {
                    currencyTotalsMap.forEach((key, value) -> {
                        // A bucket whose stock value is not above zero prints neither line, even
                        // if its sales value is positive. JSON and CSV keys carry the currency
                        // number, for example Total_StockValue_3.
                        if (value.getAmount(1) > 0.0d) {
                            if (rpMode == 1) {
                                AppHelper.appendOutput(responseBuilder, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum (Stock Value)"), AppHelper.formatAmountCurrency(value.getAmount(1), settings.getCurrencyHtmlEntityAt(value.getCurrency()))));
                                AppHelper.appendOutput(responseBuilder, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum (Estimated Sales Value)"), AppHelper.formatAmountCurrency(value.getAmount(2), settings.getCurrencyHtmlEntityAt(value.getCurrency()))));
                            }
                            if (rpMode == 2) {
                                AppHelper.appendOutput(responseBuilder, "<Totals    Name=\"Sum (Stock Value)\"  Currency=\"" + settings.getCurrencyHtmlEntityAt(value.getCurrency()) + " \"" + " Value=\"" + AppHelper.formatAmountDigits(value.getAmount(1), 2) + "\"/> " + "<Totals    Name=\"Sum (Estimated Sales Value)\" " + " Currency=\"" + settings.getCurrencyHtmlEntityAt(value.getCurrency()) + " \"" + " Value=\"" + AppHelper.formatAmountDigits(value.getAmount(2), 2) + "\"/> ");
                            }
                            if (rpMode == 3) {
                                AppHelper.appendOutput(responseBuilder, ",\"Total_StockValue_" + value.getCurrency() + "\":\"" + AppHelper.formatAmountCurrency(value.getAmount(1), settings.getCurrencyHtmlEntityAt(value.getCurrency())) + "\" " + ",\"Total_EstimatedSalesValue_" + value.getCurrency() + "\":\"" + AppHelper.formatAmountCurrency(value.getAmount(2), settings.getCurrencyHtmlEntityAt(value.getCurrency())) + "\" ");
                            }
                            if (rpMode == 8 && !settings.headlessMode) {
                                AppHelper.appendOutput(responseBuilder, "Total_StockValue_" + value.getCurrency() + ":,\"" + AppHelper.formatAmountCurrency(value.getAmount(1), settings.getCurrencyHtmlEntityAt(value.getCurrency())) + "\"\n" + "Total_EstimatedSalesValue_" + value.getCurrency() + ":,\"" + AppHelper.formatAmountCurrency(value.getAmount(2), settings.getCurrencyHtmlEntityAt(value.getCurrency())) + "\"\n");
                            }
                        }
                        // Each bucket is reset, and the map is then cleared, after printing. This
                        // also applies to buckets skipped by the zero check.
                        value.reset();
                    });
                    currencyTotalsMap.clear();
                }
                // These closings must come after the currency totals so that the totals land
                // inside the XML root and inside the JSON object.
                if (rpMode == 2) {
                    AppHelper.appendOutput(responseBuilder, "</data>");
                }
                // Closes the JSON object opened with the status field.
                if (rpMode == 3) {
                    AppHelper.appendOutput(responseBuilder, "}");
                }
                
            // The report cases reach this label without a break and stop at its break, so modes 4
            // and 5 add nothing to the buffer before writeOutput.
            case 4:
            case 5:
                break;
        }
        
        // Runs for every mode, including the form. It receives the page title, the filled buffer
        // and rpMode.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View Stock"), responseBuilder, rpMode);
    }
 

    // Returns a fixed label that does not change with the request or the settings.
    @Override
    public String getServletInfo() {
        return "Whou_View";
    }
}
