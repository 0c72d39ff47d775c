/*
 * Serves a raw-material stock listing. The integer request parameter rpMode chooses what it does:
 * it either renders a search form, or runs a paged stock query and writes the rows as an HTML
 * table (1), XML (2), JSON (3) or CSV (8). Posted filters are collected into a map that
 * DefaultReport turns into SQL, and the pager from AppHelper adds a select hint and a limit
 * clause. While rows are written, it keeps a record count and a running quantity total. For users
 * with privilege 243 it also keeps per-currency stock-value sums, and all of these are appended as
 * a trailer after the rows. Whichever branch runs fills one StringBuilder, which is then passed
 * with rpMode to AppHelper.writeOutput.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

/**
 * Both URL patterns map to this one class, so requests addressed to RawM_StocksView.jsp are served
 * here as well.
 */
@WebServlet(name = "RawM_StocksView", urlPatterns = {
    "/RawM_StocksView",
    "/RawM_StocksView.jsp"
})
public class StocksViewServlet extends BaseServlet {

    // The session and module checks run first. A switch on rpMode then picks one of three paths:
    // the data branch (1, 2, 3, 8), an empty branch (4, 5) or the search form (default). Every
    // path ends in the same writeOutput call, with the title and rpMode.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        // Session validation happens before any request parameter is read or any query is built.
        AppHelper.checkSession(request, response, settings, db);
        // Access is checked against the module list "130,131". The location filter and the
        // location selector further down both use module "130" from this same list.
        AppHelper.checkModuleAccess(request, settings, db, "130,131", true);

        String sScanInput = "";
        String currentScript = AppHelper.getScriptName(request);

        final StringBuilder mainView = new StringBuilder();

        // Any value other than 1, 2, 3, 4, 5 or 8 falls through to the default branch and renders
        // the search form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {

            case 1:
            case 2:
            case 3:
            case 8:

                /* initialize variables */
                String StockID = "";
                // The location filter is resolved through the helper for module 130 instead of
                // being read raw from the request. It reaches the filter map only when it has a
                // value.
                String LocationID = AppHelper.locationFilterValue(request, settings, db, "130");
                // This display option matters only when the user has cost-price access. A value of
                // 1 makes the row loop convert every cost with the row's ToGCRate, instead of
                // grouping totals by the row's own Currency column.
                int Currency = AppHelper.getCurrencyOption(request);

                String Export = "";
                /* Get the posted search filters */
                String SID = (AppHelper.isPresent(AppHelper.getRequestValue(request, "SID"))) ? AppHelper.getParamValue(request, "SID") : "";
                // Each posted filter is read only when it is present in the request; otherwise it
                // stays an empty string, which the hasValue checks below keep out of the filter
                // map.
                String StockIntakeID = (AppHelper.isPresent(AppHelper.getRequestValue(request, "StockIntakeID"))) ? AppHelper.getParamValue(request, "StockIntakeID") : "";
                String StockAvailable = (AppHelper.isPresent(AppHelper.getRequestValue(request, "StockAvailable"))) ? AppHelper.getParamValue(request, "StockAvailable") : "";
                String Supplier = (AppHelper.isPresent(AppHelper.getRequestValue(request, "Supplier"))) ? AppHelper.getParamValue(request, "Supplier") : "";
                String SupplierID = (AppHelper.isPresent(AppHelper.getRequestValue(request, "SupplierID"))) ? AppHelper.getParamValue(request, "SupplierID") : "";
                String RawMaterial = (AppHelper.isPresent(AppHelper.getRequestValue(request, "RawMaterial"))) ? AppHelper.getParamValue(request, "RawMaterial") : "";
                String RawMaterialIDs = (AppHelper.isPresent(AppHelper.getRequestValue(request, "RawMaterialIDs"))) ? AppHelper.getParamValue(request, "RawMaterialIDs") : "";
                String Barcode = (AppHelper.isPresent(AppHelper.getRequestValue(request, "Barcode"))) ? AppHelper.getParamValue(request, "Barcode") : "";
                String WareHouseID = (AppHelper.isPresent(AppHelper.getRequestValue(request, "WareHouseID"))) ? AppHelper.getParamValue(request, "WareHouseID") : "";
                // This string is a query filter sent under the map key Currency. It is kept apart
                // from the int display option returned by getCurrencyOption above.
                String CurrencyID = (AppHelper.isPresent(AppHelper.getRequestValue(request, "Currency"))) ? AppHelper.getParamValue(request, "Currency") : "";
                String CategoryID = (AppHelper.isPresent(AppHelper.getRequestValue(request, "CategoryID"))) ? AppHelper.getParamValue(request, "CategoryID") : "";
                String Status = (AppHelper.isPresent(AppHelper.getRequestValue(request, "Status"))) ? AppHelper.getParamValue(request, "Status") : "";

                // The keys put here are what DefaultReport.buildRawmStocksQuery receives. Only
                // filters with a value are added, so an empty search contributes nothing beyond
                // orderby and any location keys that are set.
                Map dbFilterMap = new HashMap();
                //Filters
                if (AppHelper.hasValue(SID)) {
                    // The posted SID goes under the key StockID. The query builder sees only the
                    // map key, not the request parameter name.
                    dbFilterMap.put("StockID", SID);
                }
                if (AppHelper.hasValue(StockAvailable)) {
                    dbFilterMap.put("StockAvailable", StockAvailable);
                }
                if (AppHelper.hasValue(Supplier)) {
                    dbFilterMap.put("Supplier", Supplier);
                }
                if (AppHelper.hasValue(StockIntakeID)) {

                    // StockIntakeID is stored under LastSID, the same name as the LastSID field
                    // exported for each row below.
                    dbFilterMap.put("LastSID", StockIntakeID);
                }
                if (AppHelper.hasValue(SupplierID)) {

                    dbFilterMap.put("SupplierID", SupplierID);
                }
                if (AppHelper.hasValue(LocationID)) {

                    dbFilterMap.put("LocationID", LocationID);
                }
                // The session's location IDs are added next to any single LocationID, so both
                // restrictions reach the query builder together.
                if (AppHelper.hasValue(settings.locationIds)) {

                    dbFilterMap.put("LocationIDs", settings.locationIds);
                }
                if (AppHelper.hasValue(RawMaterial))

                {
                    dbFilterMap.put("RawMaterial", RawMaterial);
                }
                if (AppHelper.hasValue(RawMaterialIDs))

                {
                    dbFilterMap.put("RawMaterialIDs", RawMaterialIDs);
                }

                if (AppHelper.hasValue(Barcode)) {

                    dbFilterMap.put("Barcode", Barcode);
                }
                if (AppHelper.hasValue(WareHouseID)) {

                    dbFilterMap.put("WareHouseID", WareHouseID);
                }
                if (AppHelper.hasValue(CurrencyID)) {

                    dbFilterMap.put("Currency", CurrencyID);
                }
                if (AppHelper.hasValue(CategoryID)) {

                    dbFilterMap.put("CategoryID", CategoryID);
                }
                if (AppHelper.hasValue(Status)) {

                    dbFilterMap.put("Status", Status);
                }
                // Only a positive LastUpdate is passed on. It is turned back into a string because
                // every other value in the map is a string.
                int LastUpdate = AppHelper.getIntParamValue(request, "LastUpdate");
                if (LastUpdate > 0) {

                    dbFilterMap.put("LastUpdate", LastUpdate + "");
                }

                // orderby is set on every run, whatever filters were posted.
                dbFilterMap.put("orderby", "1");

                //Search Pager
                QueryInfo pgq = AppHelper.createPager(request, settings);

                // The pager's select hint sits between SELECT and the builder's output, so the
                // builder's string must start at the column list without its own SELECT keyword.
                String sql = "SELECT " + pgq.selectHint()
                        + DefaultReport.buildRawmStocksQuery(dbFilterMap);

                // The limit clause goes last. This same sql string, limit included, is later
                // handed to the page-navigation helpers for modes 1, 2, 3 and 8.
                sql += " " + pgq.limitClause;
                ResultSetWrapper recSet = db.executeQuery(sql);
                // RecCount numbers the rows as SN in XML and JSON. It also decides the leading
                // comma between JSON records and is printed as the record total.
                int RecCount = 0;
                // Sum of UnitsInStock over the rows of this page, as returned by getRoundedDouble.
                // It is printed as Total Qty in HTML and as TotalStockItems in the other formats.
                double TotalStockItems = 0;

                //Check for necessary privilages
                int haveCostPriceAccess = 0;
                // Privilege 243 gates every cost-related output. That covers the cost and value
                // columns in HTML, the UnitCostPrice and StockValue fields in XML, JSON and CSV
                // (left empty without access), and the per-currency sum trailer.
                if (settings.hasPrivilege(243)) {
                    haveCostPriceAccess = 1;
                }

                if (rpMode == 1) {
                    // Header cells depend on the same settings as the row cells below: barcode
                    // scanner, cost-price access, multi-office location and UseProductsAttributes.
                    // A condition changed here must be changed in the row markup too, or the
                    // columns will no longer line up with their headers.
                    AppHelper.appendText(mainView, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" st=\"1\">"
                            + AppHelper.translateText(settings, "Stock") + " ID</th>" + "<th st=\"0\">"
                            + AppHelper.translateText(settings, settings.getRawMaterialLabel()) + "</th>"
                            + (((settings.getBarcodeScanner() == 1) ? "<th st=\"0\">" + AppHelper.translateText(settings, "Barcode") + "</th>" : "")) + "<th title=\"" + AppHelper.translateText(settings, "Status") + "\" st=\"0\" >Sts</th>" + "<th class=\"aggregateable\" st=\"2\" >" + AppHelper.translateText(settings, "Qty") + "</th>"
                            + (((haveCostPriceAccess == 1) ? "<th st=\"2\">" + AppHelper.translateText(settings, "Cost Price") + "</th>" + "<th class=\"aggregateable\" st=\"2\" >" + AppHelper.translateText(settings, "Stock Value") + "</th>" : ""))
                            + "<th  st=\"0\">" + AppHelper.translateText(settings, settings.getWarehouseLabel()) + "</th>"
                            + ((settings.getMultiOfficeLocation() == 1) ? "<th st=\"0\">" + AppHelper.translateText(settings, settings.getOfficeLocationLabel()) + "</th>" : "")
                            + "<th st=\"3\">" + AppHelper.translateText(settings, "Last Stock Date") + "</th>"
                            + "<th  st=\"0\" >" + AppHelper.translateText(settings, settings.getSupplierLabel()) + "</th>"
                            + ((settings.getIntSetting("UseProductsAttributes") == 1) ? "<th st=\"0\">" + AppHelper.translateText(settings, settings.getCategoryLabel()) + "</th>" : "") + ""
                            + "<th   st=\"0\" title=\"" + AppHelper.translateText(settings, "Units In Stock") + "\">" + AppHelper.translateText(settings, "Qty_D") + "</th>"
                            + "</tr>"
                            + "</thead>" + "<tbody>");
                }

                if (rpMode == 2) {
                    // XML opens the data element and writes page navigation before any Result
                    // rows. The closing tag is written only after every Totals element at the end
                    // of the branch.
                    AppHelper.appendText(mainView, "<data>" + AppHelper.buildPageNavXml(settings, db, pgq, sql));
                }  //has 2 siblings <Totals SN=""/>

                if (rpMode == 3) {
                    // The JSON object is left open here with status and navigation fields, then
                    // the records array. The array closes after the loop, and totals and sums
                    // follow before the final brace.
                    AppHelper.appendText(mainView, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, pgq, sql) + ",\"records\":[");
                }

                if (rpMode == 8) {
                    // Header order must match the field order each CSV row writes in the loop.
                    // UnitCostPrice and StockValue stay in the header even without cost-price
                    // access, and those cells are then empty.
                    AppHelper.appendText(mainView, "ID,Status,ReOderLevel,LastSID,Supplier,RawMaterial,Measure,CategoryID,Category,SupplierID,RawMaterialID,UnitsInStock,UnitCostPrice,StockValue,Currency,WareHouse,OfficeLocation,LastStockDate");
                    AppHelper.appendText(mainView, "\n");
                }
                //special privileges

                int haveStockTransferAccess = 0;
                // Privileges 132, 125, 165, 168 and 233 only decide which action links, and
                // whether the cost price is a link, appear in HTML mode. The XML, JSON and CSV
                // outputs ignore them.
                if (settings.hasPrivilege(132)) {
                    haveStockTransferAccess = 1;
                }

                int haveStockPriceEditAccess = 0;
                if (settings.hasPrivilege(125)) {
                    haveStockPriceEditAccess = 1;
                }
                int haveStockInwardAccess = 0;
                if (settings.hasPrivilege(165)) {
                    haveStockInwardAccess = 1;
                }
                int haveBinAccess = 0;
                if (settings.hasPrivilege(168)) {
                    haveBinAccess = 1;
                }

                int haveStockAdjAccess = 0;
                if (settings.hasPrivilege(233)) {
                    haveStockAdjAccess = 1;
                }
                // Holds one CurrencyTotals per currency key, created on first use in the loop. The
                // map is filled only when the user has cost-price access.
                final HashMap<Integer, CurrencyTotals> col_totals = new HashMap<>();
                while (recSet.next()) {

                    // Counting and the quantity sum run for every row, whatever the privileges or
                    // output format.
                    RecCount += 1;
                    TotalStockItems += recSet.getRoundedDouble("UnitsInStock");
                    //Get Exrates currency

                    int j_Currency = 0;
                    // Without cost-price access these defaults stay in place. The XML, JSON and
                    // CSV Currency fields then still print the symbol looked up for key 0.
                    float j_CRate = 1.0F;
                    if (haveCostPriceAccess == 1) {
                        // With option 1, every row is converted with its ToGCRate and j_Currency
                        // stays 0, so all rows fall into a single total. Any other option keeps
                        // the rate at 1 and groups rows by their own Currency column.
                        switch (Currency) {
                            case 1:
                                j_CRate = recSet.getRoundedFloat("ToGCRate");
                                break;
                            default:
                                j_Currency = recSet.getInt("Currency");
                        }
                        //Get the currency object
                        CurrencyTotals currTotals = col_totals.get(j_Currency);
                        // The first row seen for a currency key creates its totals object; later
                        // rows with the same key add to that same object.
                        if (currTotals == null) {
                            currTotals = new CurrencyTotals(j_Currency);
                            col_totals.put(j_Currency, currTotals);
                        }
                        // Stock value is unit cost times quantity times rate. For example,
                        // UnitCostPrice 2.5 and UnitsInStock 10 at rate 1 add 25 to that row's
                        // currency; under option 1 with ToGCRate 0.8 the same row adds about 20 to
                        // key 0. Slot 2 is the one read back with getTotal(2) in the trailer.
                        currTotals.add(2, (recSet.getRoundedDouble("UnitCostPrice") * ((recSet.getRoundedDouble("UnitsInStock"))) * (j_CRate)));

                    }
                    //Display Results

                    if (rpMode == 1) {
                        // The first cell holds the stock ID, a stock-card link, and then transfer,
                        // return, bin and adjustment links for the matching privileges. Text
                        // columns pass through escapeXml, while ID columns are concatenated as
                        // read. Cost and value are multiplied by j_CRate and shown with the symbol
                        // for j_Currency. The cost becomes an edit link when privilege 125 is
                        // held.
                        AppHelper.appendText(mainView, "<tr>         <td>"
                                + "\t\t" + recSet.getString("ID") + ""
                                + "                     <a href=\"RawM_StockCard.jsp?_durl=1&ID=" + recSet.getString("ID")
                                + "\" title=\"View " + settings.getRawMaterialLabel() + " Stock Card/History\">"
                                + "                   <img class=\"taskicon\" src=\"res/img/invoice.png\" alt=\"Stock Card\" />"
                                + "                   </a>"
                                + (((haveStockTransferAccess == 1)
                                ? "                   <a href=\"RawM_StockTransfer.jsp?_durl=1&ID="
                                + recSet.getString("ID") + "\" title=\"Transfer " + settings.getRawMaterialLabel() + " Stock to another " + settings.getWarehouseLabel() + " ID:" + recSet.getString("ID") + "\">"
                                + "                   <img class=\"taskicon\" src=\"res/img/ico_export.gif\" alt=\"Transfer\" />"
                                + "                   </a>" : ""))
                                + ((haveStockInwardAccess == 1) ? "<a href=\"RawM_StockIntakeReturnOutward.jsp?_durl=1&ID=" + recSet.getString("ID")
                                        + "\" title=\"Register qty returned to " + settings.getSupplierLabel() + "\">"
                                        + "<img class=\"taskicon\" src=\"res/img/ico_import.gif\" alt=\"Return\" />" + "</a>" : "")
                                + ((haveBinAccess == 1) ? "<a href=\"RawM_StockBinReg.jsp?_durl=1&ID=" + recSet.getString("ID")
                                        + "\" title=\"" + AppHelper.translateText(settings, "Transfer Stock to") + " " + AppHelper.translateText(settings, settings.getWarehouseLabel()) + " " + AppHelper.translateText(settings, "Bin") + "\">"
                                        + "<img class=\"taskicon\" src=\"res/img/bin.png\" alt=\"To Bin\" />" + "</a>" : "")
                                + (((haveStockAdjAccess == 1) ? "<a href=\"RawM_StockAdj.jsp?_durl=1&ID="
                                        + recSet.getString("ID") + "\" title=\"" + AppHelper.translateText(settings, "Do Stock Adjustment")
                                        + " ID:" + recSet.getString("ID") + "\">"
                                        + "<img class=\"taskicon\" src=\"res/img/stockadj.png\" alt=\"Adjust\" />" + "</a>" : ""))
                                + "</td>"
                                + "<td>" + AppHelper.escapeXml(recSet.getString("RawMaterial")) + "</td>"
                                + (((settings.getBarcodeScanner() == 1) ? "<td>" + AppHelper.escapeXml(recSet.getString("BarcodeG")) + "</td>" : ""))
                                + "<td>"
                                + ((((recSet.getInt("Status") == 1)) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />"))
                                + "</td>"
                                + "<td>" + AppHelper.formatQuantity(recSet.getRoundedDouble("UnitsInStock"), recSet.getString("Measure")) + "</td>"
                                + ((haveCostPriceAccess == 1) ? "<td>"
                                        + ((haveStockPriceEditAccess == 1) ? "<a href=\"RawM_StockPriceEdit3.jsp?_durl=1&ID="
                                                + recSet.getString("ID") + "\" title=\"" + AppHelper.translateText(settings, "Edit the cost price of this stock item") + "\">"
                                                + AppHelper.formatAmount((recSet.getRoundedDouble("UnitCostPrice") * j_CRate), settings.getCurrencySymbol(j_Currency)) + "</a>"
                                                : AppHelper.formatAmount((recSet.getRoundedDouble("UnitCostPrice") * j_CRate), settings.getCurrencySymbol(j_Currency))) + "</td>"
                                        + "<td>" + AppHelper.formatAmount((recSet.getRoundedDouble("UnitCostPrice") * recSet.getRoundedDouble("UnitsInStock") * j_CRate), settings.getCurrencySymbol(j_Currency)) + "</td>" : "")
                                + "<td>" + AppHelper.escapeXml(recSet.getString("WareHouse")) + "</td>"
                                + ((settings.getMultiOfficeLocation() == 1) ? "<td>" + AppHelper.escapeXml(recSet.getString("OfficeLocation")) + "</td>" : "")
                                + "<td>" + AppHelper.formatDateValue(settings.dateFormat, settings.getTimeZone(), recSet.getString("LastStockDate"), "") + "</td>" //Date formatting
                                + "<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + recSet.getString("SupplierID") + "\" title=\"Details of " + settings.getSupplierLabel() + " with ID:" + recSet.getString("SupplierID") + "\">"
                                + "                " + AppHelper.escapeXml(recSet.getString("SupplierName")) + "</a>" + "</td>"
                                + ((settings.getIntSetting("UseProductsAttributes") == 1) ? "<td>" + AppHelper.escapeXml(recSet.getString("Category")) + "</td>" : "") + "<td>"
                                + AppHelper.formatQuantityWithUnits(recSet.getRoundedDouble("UnitsInStock"), recSet.getString("Measure"), recSet.getString("MeasureC")) + "</td>"
                                + "</tr>"
                        );
                    }

                    if (rpMode == 2) {
                        // Writes one self-closing Result element per row. SN is the running
                        // RecCount, so numbering starts at 1 on every request. Cost fields are
                        // empty strings without cost-price access.
                        AppHelper.appendText(mainView, "<Result "
                                + "SN=\"" + RecCount + "\" "
                                + "ID=\"" + recSet.getString("ID") + "\" "
                                + "Status=\"" + recSet.getString("Status") + "\" "
                                + "ReOderLevel=\"" + recSet.getString("ReOderLevel") + "\" "
                                + "LastSID=\"" + recSet.getString("LastSID") + "\" "
                                + "Supplier=\"" + AppHelper.escapeXml(recSet.getString("Supplier")) + "\" "
                                + "RawMaterial=\"" + AppHelper.escapeXml(recSet.getString("RawMaterial")) + "\" "
                                + "Measure=\" " + recSet.getString("Measure") + "\" "
                                + "CategoryID=\"" + recSet.getString("CategoryID") + "\" "
                                + "Category=\"" + AppHelper.escapeXml(recSet.getString("Category")) + "\" "
                                + "SupplierID=\"" + recSet.getString("SupplierID") + "\" "
                                + "RawMaterialID=\"" + recSet.getString("RID") + "\" "
                                + "UnitsInStock=\"" + AppHelper.formatAmountDigits(recSet.getRoundedDouble("UnitsInStock"), 2) + "\" "
                                + "UnitCostPrice=\"" + ((haveCostPriceAccess == 1) ? AppHelper.formatAmountDigits((recSet.getRoundedDouble("UnitCostPrice") * (j_CRate)), 2) : "") + "\" "
                                + "StockValue=\"" + ((haveCostPriceAccess == 1) ? AppHelper.formatAmountDigits((recSet.getRoundedDouble("UnitCostPrice") * recSet.getRoundedDouble("UnitsInStock") * j_CRate), 2) : "") + "\" "
                                + "Currency=\"" + settings.getCurrencySymbol(j_Currency) + " \" \n"
                                + "WareHouse=\"" + AppHelper.escapeXml(recSet.getString("WareHouse")) + "\" "
                                + "OfficeLocation=\"" + AppHelper.escapeXml(recSet.getString("OfficeLocation")) + "\" "
                                + "LastStockDate=\"" + AppHelper.formatDateValue(settings.dateFormat, settings.getTimeZone(), recSet.getString("LastStockDate"), "") + "\" " //Date formatting
                                + "/>\t");
                    }

                    if (rpMode == 3) {
                        // The first record gets no leading comma and every later one is prefixed
                        // with one, so the array stays valid without trimming; with no rows the
                        // array is simply empty. Text fields go through escapeJson.
                        AppHelper.appendText(mainView, ((RecCount == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + RecCount + "\" "
                                + ",\"ID\":\"" + recSet.getString("ID") + "\" "
                                + ",\"Status\":\"" + recSet.getString("Status") + "\" "
                                + ",\"ReOderLevel\":\"" + recSet.getString("ReOderLevel") + "\" "
                                + ",\"LastSID\":\"" + recSet.getString("LastSID") + "\" "
                                + ",\"Supplier\":\"" + AppHelper.escapeJson(recSet.getString("Supplier")) + "\" "
                                + ",\"RawMaterial\":\"" + AppHelper.escapeJson(recSet.getString("RawMaterial")) + "\" "
                                + ",\"Measure\":\" " + recSet.getString("Measure") + "\" "
                                + ",\"CategoryID\":\"" + recSet.getString("CategoryID") + "\" "
                                + ",\"Category\":\"" + AppHelper.escapeJson(recSet.getString("Category")) + "\" "
                                + ",\"SupplierID\":\"" + recSet.getString("SupplierID") + "\" "
                                + ",\"RawMaterialID\":\"" + recSet.getString("RID") + "\" "
                                + ",\"UnitsInStock\":\"" + AppHelper.formatAmountDigits(recSet.getRoundedDouble("UnitsInStock"), 2) + "\" "
                                + ",\"UnitCostPrice\":\"" + ((haveCostPriceAccess == 1) ? AppHelper.formatAmountDigits((recSet.getRoundedDouble("UnitCostPrice") * (j_CRate)), 2) : "") + "\" "
                                + ",\"StockValue\":\"" + ((haveCostPriceAccess == 1) ? AppHelper.formatAmountDigits((recSet.getRoundedDouble("UnitCostPrice") * recSet.getRoundedDouble("UnitsInStock") * j_CRate), 2) : "") + "\" "
                                + ",\"Currency\":\"" + settings.getCurrencySymbol(j_Currency) + " \" \n"
                                + ",\"WareHouse\":\"" + AppHelper.escapeJson(recSet.getString("WareHouse")) + "\" "
                                + ",\"OfficeLocation\":\"" + AppHelper.escapeJson(recSet.getString("OfficeLocation")) + "\" "
                                + ",\"LastStockDate\":\"" + AppHelper.formatDateValue(settings.dateFormat, settings.getTimeZone(), recSet.getString("LastStockDate"), "") + "\" " //Date formatting
                        );
                        AppHelper.appendText(mainView, "}");
                    }

                    if (rpMode == 8) {
                        // Fields follow the header order written before the loop, and text columns
                        // go through escapeCsv. Cost fields use String.valueOf on the raw product,
                        // not the two-decimal formatting used in XML and JSON.
                        AppHelper.appendText(mainView, recSet.getString("ID") + ","
                                + recSet.getString("Status") + ","
                                + recSet.getString("ReOderLevel") + ","
                                + recSet.getString("LastSID") + ","
                                + AppHelper.escapeCsv(recSet.getString("Supplier")) + ","
                                + AppHelper.escapeCsv(recSet.getString("RawMaterial")) + ","
                                + recSet.getString("Measure") + ","
                                + recSet.getString("CategoryID") + ","
                                + AppHelper.escapeCsv(recSet.getString("Category")) + ","
                                + recSet.getString("SupplierID") + ","
                                + recSet.getString("RID") + ","
                                + recSet.getRoundedDouble("UnitsInStock") + ","
                                + ((haveCostPriceAccess == 1) ? String.valueOf(recSet.getRoundedDouble("UnitCostPrice") * (j_CRate)) : "") + ","
                                + ((haveCostPriceAccess == 1) ? String.valueOf(recSet.getRoundedDouble("UnitCostPrice") * recSet.getRoundedDouble("UnitsInStock") * j_CRate) : "") + ","
                                + settings.getCurrencySymbol(j_Currency) + ","
                                + AppHelper.escapeCsv(recSet.getString("WareHouse")) + ","
                                + AppHelper.escapeCsv(recSet.getString("OfficeLocation")) + ","
                                + AppHelper.formatDateValue(settings.dateFormat, settings.getTimeZone(), recSet.getString("LastStockDate"), "") //Date formatting
                        );
                        AppHelper.appendText(mainView, "\n");
                    }
                }

                recSet.refreshRows();
                if (rpMode == 1) {
                    // The table and its scrolling div are closed before the pager and totals, so
                    // those sit below the table rather than inside it.
                    AppHelper.appendText(mainView, "</tbody></table></div>"); //closing the table
                    AppHelper.appendText(mainView, AppHelper.pageSelectDefault(settings, db, pgq, sql)); //PAging controls

                    // Record and quantity totals come first. The per-currency value sums from the
                    // cost-price block below are appended after them.
                    AppHelper.appendText(mainView, AppHelper.pagerTotalsHtml(settings, pgq, AppHelper.translateText(settings, "Total") + " " + AppHelper.translateText(settings, "Records"), AppHelper.formatAmount(RecCount)) + "");
                    AppHelper.appendText(mainView, AppHelper.totalsHtml(settings, AppHelper.translateText(settings, "Total Qty"), AppHelper.formatAmount(TotalStockItems)));
                }

                if (rpMode == 2) {
                    // The Totals elements follow the Result rows inside data. Currency is empty
                    // because these are counts and quantities, not money.
                    AppHelper.appendText(mainView, "<Totals" + " Currency=\"\""
                            + " Name=\"Total Records\" Value=\"" + AppHelper.formatAmount(RecCount) + "\"/>");
                    AppHelper.appendText(mainView, "<Totals" + " Currency=\"\""
                            + " Name=\"Total " + settings.getRawMaterialLabel() + " Stock Items\" Value=\"" + AppHelper.formatAmountDigits(TotalStockItems, 2) + "\"/>");

                }

                if (rpMode == 3) {

                    // Closes the records array. The totals that follow become fields of the outer
                    // object, and any per-currency sums add more fields before the closing brace.
                    AppHelper.appendText(mainView, "]" + ",\"recordcount\":\"" + RecCount + "\" " //Final totals (no comma after last totals item)
                            + ",\"TotalStockItems\":\"" + AppHelper.formatAmountDigits(TotalStockItems, 2) + "\" ");
                }

                // In headless mode the CSV ends after the data rows, with no totals or navigation
                // lines.
                if (rpMode == 8 && !settings.headlessMode) {
                    // Trailer lines use the form "label:,value", so label and value land in
                    // separate CSV columns. The formatted quantity is wrapped in quotes.
                    AppHelper.appendText(mainView, "\n" + "recordcount:," + RecCount + "\n"
                            + "TotalStockItems:,\"" + AppHelper.formatAmountDigits(TotalStockItems, 2) + "\"\n");
                    AppHelper.appendText(mainView, AppHelper.buildPageNavCsv(settings, db, pgq, sql));
                }

                // The sums are written only under the same condition that filled col_totals, so
                // the map is empty in every other case.
                if (haveCostPriceAccess == 1) {
                    // Writes one trailer item per currency key. HashMap iteration order is
                    // unspecified, so with several currencies the order of these sums is not
                    // fixed.
                    col_totals.forEach((currKey, currVal) -> {
                        if (rpMode == 1) {
                            AppHelper.appendText(mainView, AppHelper.totalsHtml(settings, AppHelper.translateText(settings, "Sum (Stock Value)"), AppHelper.formatAmount(currVal.getTotal(2), settings.getCurrencySymbol(currVal.getCurrencyId()))));
                        }
                        if (rpMode == 2) {
                            AppHelper.appendText(mainView, "<Totals" + "   " + " Name=\"Sum (Stock Value)\" "
                                    + " Currency=\"" + settings.getCurrencySymbol(currVal.getCurrencyId()) + " \""
                                    + " Value=\"" + AppHelper.formatAmountDigits(currVal.getTotal(2), 2) + "\"/> \n");
                        }

                        if (rpMode == 3) {
                            // Each JSON key carries the currency ID as a suffix, for example
                            // Sum_Stock_Value0 under option 1, so each currency gets its own field
                            // next to recordcount.
                            AppHelper.appendText(mainView, ",\"Sum_Stock_Value" + currVal.getCurrencyId() + "\":\"" + AppHelper.formatAmount(currVal.getTotal(2), settings.getCurrencySymbol(currVal.getCurrencyId())) + "\" ");
                        }
                        // Uses the same headless condition as the CSV trailer above, so value sums
                        // never appear without the record and quantity lines.
                        if (rpMode == 8 && !settings.headlessMode) {
                            AppHelper.appendText(mainView, "Sum_Stock_Value" + currVal.getCurrencyId() + ":,\"" + AppHelper.formatAmount(currVal.getTotal(2), settings.getCurrencySymbol(currVal.getCurrencyId())) + "\"" + "\n");
                        }
                        // Each total is cleared once it has been written, and the map itself is
                        // emptied after the loop.
                        currVal.clear();
                        currVal = null;
                    });
                    col_totals.clear();
                    recSet = null;
                }//haveCostPriceAccess==1
                if (rpMode == 2) {
                    // Written after the Totals elements, so the cost sums stay inside the data
                    // element.
                    AppHelper.appendText(mainView, "</data>"); //Closing tag
                }
                if (rpMode == 3) {
                    // Closes the outer JSON object opened before the loop, after any
                    // Sum_Stock_Value fields.
                    AppHelper.appendText(mainView, "}");
                }
                break;
            // Modes 4 and 5 build nothing here. writeOutput still runs, with an empty body and the
            // given rpMode.
            case 4:
            case 5:
                break;
            default:

                // The search form is built field by field. Most inputs are pre-filled from the
                // current request so the form shows the active filters. The availability select,
                // the raw material picker and the status select are not restored.
                AppHelper.searchBox(mainView, settings, currentScript, new String[0]);

                // The currency selector is pre-filled from the same Currency parameter that the
                // data branch turns into a filter.
                AppHelper.appendCurrencySelector(mainView, settings, (AppHelper.isPresent(AppHelper.getRequestValue(request, "Currency"))) ? AppHelper.getParamValue(request, "Currency") : "");
                AppHelper.addLocationOnChange(mainView, settings, "130");
                AppHelper.appendTextInput(mainView, settings, "SID", (AppHelper.isPresent(AppHelper.getRequestValue(request, "SID")))
                        ? AppHelper.getParamValue(request, "SID") : "", AppHelper.translateText(settings, settings.getRawMaterialLabel()) + " " + AppHelper.translateText(settings, "Stock") + "-ID");
                // Option values 1, 2 and 3 are posted as StockAvailable and reach the query
                // builder unchanged through the filter map. The empty Any option adds no
                // availability filter.
                AppHelper.appendCategoryPickerWithValue(mainView, settings, AppHelper.translateText(settings, "Stock Availability Option"), "<select class=\"form-control\" name=\"StockAvailable\">"
                        + "<option value=''>" + AppHelper.translateText(settings, "Any") + "</option>"
                        + "<option value='1' >" + AppHelper.translateText(settings, "Stock Available") + "</option>"
                        + "<option value='2' >" + AppHelper.translateText(settings, "Stock not Available") + "</option>"
                        + "<option value='3' >" + AppHelper.translateText(settings, "Stock below Reorder-Level") + "</option>"
                        + "</select>");
                // The value entered here comes back as StockIntakeID and is filtered as LastSID in
                // the data branch.
                AppHelper.appendTextInput(mainView, settings, "StockIntakeID", (AppHelper.isPresent(AppHelper.getRequestValue(request, "StockIntakeID"))) ? AppHelper.getParamValue(request, "StockIntakeID") : "", AppHelper.translateText(settings, "Stock-Intake") + "-ID");
                // Posts RawMaterialIDs, which the data branch passes through under the same key.
                // The picker always starts empty.
                AppHelper.appendPicker(mainView, settings, "rawmaterialpicker", "RawMaterialIDs", "", AppHelper.translateText(settings, settings.getRawMaterialLabel()) + "(s)", false, new String[0]);
                // Enabled is preselected when HideDisabledRecordsinViews is 1, so a fresh search
                // sends Status=1 by default. Choosing Any posts an empty value, which the data
                // branch drops.
                AppHelper.appendCategoryPickerWithValue(mainView, settings, settings.getRawMaterialLabel() + " " + AppHelper.translateText(settings, "Status"), "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + AppHelper.translateText(settings, "Any") + "</option>" + "<option value=\"1\" " + (((settings.getIntSetting("HideDisabledRecordsinViews") == 1)) ? "selected" : "") + " >"
                        + AppHelper.translateText(settings, "Enabled") + "</option>" + "<option value=\"0\">" + AppHelper.translateText(settings, "Disabled") + "</option>" + "</select>");
                AppHelper.appendPicker(mainView, settings, "warehousepicker", "WareHouseID", (AppHelper.isPresent(AppHelper.getRequestValue(request, "WareHouseID"))) ? AppHelper.getParamValue(request, "WareHouseID") : "", AppHelper.translateText(settings, settings.getWarehouseLabel()), new String[0]);
                AppHelper.appendPicker(mainView, settings, "supplierpicker", "SupplierID", (AppHelper.isPresent(AppHelper.getRequestValue(request, "SupplierID"))) ? AppHelper.getParamValue(request, "SupplierID") : "", AppHelper.translateText(settings, settings.getSupplierLabel()), new String[0]);
                // The barcode and category inputs appear under the same settings that add the
                // Barcode and category columns to the HTML table.
                if (settings.getBarcodeScanner() == 1) {
                    AppHelper.appendTextInput(mainView, settings, "Barcode", (AppHelper.isPresent(AppHelper.getRequestValue(request, "Barcode"))) ? AppHelper.getParamValue(request, "Barcode") : "", AppHelper.translateText(settings, "Barcode"));
                }
                if (settings.getIntSetting("UseProductsAttributes") == 1) {
                    AppHelper.writeProductCategory(mainView, currentScript, settings);
                }

                AppHelper.appendSearchFooter(mainView, settings, currentScript, 4);
                break;
        }

        // The title translates the whole "View ... s in Stock" phrase with the configured raw
        // material label already inside it.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translateText(settings, "View " + settings.getRawMaterialLabel() + "s in Stock"), mainView, rpMode);
    }


    @Override
    public String getServletInfo() {
        // Returns the same name used in the WebServlet annotation.
        return "RawM_StocksView";
    }

}
