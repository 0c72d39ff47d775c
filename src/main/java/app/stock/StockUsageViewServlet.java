/*
 * Serves a paged list of stock-usage lines in one of four formats, or a search form for choosing
 * filters. renderPage first sets up the page and checks module access, then branches on the rpMode
 * request value. The report modes read filters from the request and session, build a parameter map
 * and run one paged query built by DefaultReport, then write each row into a shared StringBuilder
 * as HTML, XML, JSON or CSV. While rows are read, the loop keeps a record count, a quantity total
 * and, when cost columns are allowed, a per-currency map of CurrencyTotals that feeds the summary
 * lines written after the loop. Every branch, including the ones that add nothing, ends in the
 * single writeOutput call that sends the buffer with the chosen mode.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.error.IntCounter;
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
import java.util.function.BiConsumer;

/**
 * Stock Usage view. Lists product-usage lines with optional ID, stock, product, warehouse, note,
 * quantity, batch, date and location filters, plus cost columns when the user may see them.
 * Output formats handled via {@code rpMode}: 1=HTML, 2=XML, 3=JSON, 8=CSV. Modes 4/5 produce
 * no body; any other mode shows the search form.
 */
@WebServlet(name = "StockUsageView", urlPatterns = {
    "/StockUsageView",
    "/StockUsageView.jsp"
})
public class StockUsageViewServlet extends BaseServlet {

    // Every path through the switch falls through to the writeOutput call at the end, so the
    // output buffer must be complete before the switch exits. settings supplies permissions,
    // labels, formats and the time zone. db serves both the report query and the page-navigation
    // helpers.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings settings) {

        // ── Prepare the page and check access to the module ──
        AppHelper.setScriptName(request, response, db, settings);
        // Runs before any request value is read or any query is issued, so the filter and report
        // steps below come only after this call returns.
        AppHelper.checkModuleAccess2(request, settings, db, "251", true);

        // ── Resolve script name used by the search form ────────────────────────
        String scriptName = AppHelper.getScriptName(request);

        String errorMessage = "";
        // One buffer shared by every branch and by the per-currency lambda below. Nothing reaches
        // the response until writeOutput receives it at the end.
        StringBuilder output = new StringBuilder();

        // ── Read the output-format selector from the form/URL ────────────────────────────────
        // rpMode meaning: 1=HTML table  2=XML  3=JSON  8=CSV
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        // Modes 1, 2, 3 and 8 share one report path and differ only in the strings they append.
        // Modes 4 and 5 append nothing, and any other value shows the search form.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8:  // report modes (HTML / XML / JSON / CSV)

                // ── Collect date-range and location filters from the request and settings ─────────
                String startDate = AppHelper.startDate(request, settings);
                String stopDate = AppHelper.stopDate(request, settings);
                // The result may hold one id or a comma-separated list. The map-building step
                // below picks the key it goes under by looking for a comma.
                String locationFilter = AppHelper.locationFilter(request, settings, db);
                int currencyMode = AppHelper.getCurrencyOption(request);  // 1 = convert with ToGCRate

                String whereClause = "";
                String filterClause1 = "";
                String filterClause2 = "";
                String filterClause3 = "";
                String filterClause4 = "";
                String selectColumns = "";
                String filterClause5 = "";
                String filterClause6 = "";
                String selectColumns2 = "";
                String filterClause7 = "";

                // ── Capture optional free-text filter fields from the request ────────────────
                String stockUsageId;
                // Each optional field follows the same pattern. If the raw request value passes
                // isNotNullString, it is read through getParam; otherwise it is set to an empty
                // string rather than left null.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
                    stockUsageId = AppHelper.getParam(request, "ID");
                } else {
                    stockUsageId = "";
                }
                String stockId;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "StockID"))) {
                    stockId = AppHelper.getParam(request, "StockID");
                } else {
                    stockId = "";
                }
                String filterCurrency;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency"))) {
                    filterCurrency = AppHelper.getParam(request, "Currency");
                } else {
                    filterCurrency = "";
                }
                String productId;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ProductID"))) {
                    productId = AppHelper.getParam(request, "ProductID");
                } else {
                    productId = "";
                }
                String productIds;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ProductIDs"))) {
                    productIds = AppHelper.getParam(request, "ProductIDs");
                } else {
                    productIds = "";
                }
                String note;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Note"))) {
                    note = AppHelper.getParam(request, "Note");
                } else {
                    note = "";
                }
                String warehouseId;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "WareHouseID"))) {
                    warehouseId = AppHelper.getParam(request, "WareHouseID");
                } else {
                    warehouseId = "";
                }
                String qty;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Qty"))) {
                    qty = AppHelper.getParam(request, "Qty");
                } else {
                    qty = "";
                }
                String unitCostPrice;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UnitCostPrice"))) {
                    unitCostPrice = AppHelper.getParam(request, "UnitCostPrice");
                } else {
                    unitCostPrice = "";
                }
                String batchRefNo;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "BatchRefNo"))) {
                    batchRefNo = AppHelper.getParam(request, "BatchRefNo");
                } else {
                    batchRefNo = "";
                }

                // ── Build the map of query parameters (only non-blank values are included) ─────────────
                Map paramMap = new HashMap();
                // A field gets a key only if it passes isNotBlank, so a field left empty on the
                // form adds no filter. The request's ID is stored under the key StockUsageID, not
                // ID.
                if (AppHelper.isNotBlank(stockUsageId)) {
                    paramMap.put("StockUsageID", stockUsageId);
                }
                if (AppHelper.isNotBlank(stockId)) {
                    paramMap.put("StockID", stockId);
                }

                // A comma marks a list. For example, "3,7" is stored under LocationIDs and "3"
                // under LocationID.
                if (AppHelper.isNotBlank(locationFilter)) {
                    if (locationFilter.contains(",")) {
                        paramMap.put("LocationIDs", locationFilter);
                    } else {
                        paramMap.put("LocationID", locationFilter);
                    }
                }
                // The session's location list is written after the request filter. When both are
                // present, it replaces any LocationIDs value set just above, while a single
                // LocationID from the request stays in the map beside it.
                if (AppHelper.isNotBlank(settings.locationIds)) {
                    paramMap.put("LocationIDs", settings.locationIds);
                }
                if (AppHelper.isNotBlank(productId)) {
                    paramMap.put("ProductID", productId);
                }
                // ProductIDs comes from the product picker on the search form and can sit in the
                // map beside a single ProductID; both keys go to the query builder.
                if (AppHelper.isNotBlank(productIds)) {
                    paramMap.put("ProductIDs", productIds);
                }
                if (AppHelper.isNotBlank(warehouseId)) {
                    paramMap.put("WareHouseID", warehouseId);
                }
                if (AppHelper.isNotBlank(note)) {
                    paramMap.put("Note", note);
                }
                if (AppHelper.isNotBlank(batchRefNo)) {
                    paramMap.put("BatchRefNo", batchRefNo);
                }
                if (AppHelper.isNotBlank(qty)) {
                    paramMap.put("Qty", qty);
                }
                if (AppHelper.isNotBlank(unitCostPrice)) {
                    paramMap.put("UnitCostPrice", unitCostPrice);
                }
                if (AppHelper.isNotBlank(filterCurrency)) {
                    paramMap.put("Currency", filterCurrency);
                }
                // The dates come from the request and settings helpers, not from plain request
                // values, and enter the map only when non-blank.
                if (AppHelper.isNotBlank(startDate)) {
                    paramMap.put("startDate", startDate);
                }
                if (AppHelper.isNotBlank(stopDate)) {
                    paramMap.put("stopDate", stopDate);
                }

                // ── Optional LastUpdate filter, only used when positive ──────────
                int lastUpdate = AppHelper.getIntValue(request, "LastUpdate");
                // Only a positive value becomes a filter, so zero or a negative number adds
                // nothing. The int is concatenated into a string to match the other map values.
                if (lastUpdate > 0) {
                    paramMap.put("LastUpdate", lastUpdate + "");
                }
                // Set on every report request, whatever filters are present, so the query builder
                // always receives an ordering key.
                paramMap.put("orderby", "1");

                // ── Create pagination and execute the paged query ────────────────────────────
                QueryInfo pager = AppHelper.createPager(request, settings);
                // The pager supplies a hint placed right after SELECT. The StockIntakeEditLimit
                // setting is passed with the filter map to the query builder that produces the
                // rest of the statement.
                String baseQuery = "SELECT " + pager.selectHint() + DefaultReport.buildDetailedStockUsedQuery(settings.getSettingOrZero("StockIntakeEditLimit"), paramMap);
                // The limit clause is appended after a space. pagedQuery is also handed to the
                // XML, JSON, CSV and HTML navigation helpers below, so they see the same text that
                // produced the rows.
                String pagedQuery = baseQuery + " " + pager.limitClause;

                // One query per request, and all output below reads from this one result set. The
                // record count and quantity total therefore cover only the rows returned here.
                ResultSetWrapper rs = db.query(pagedQuery);

                // ── Loop tracking ─────────────────────────────────────────────────────────────
                int rowCount = 0;
                int alternateRow = 0;
                // Sum of the rounded Qty of each row read. For example, rows of 2, 1.5 and 4 give
                // 7.5.
                double totalQty = 0.0;
                int showCostCols = 0;
                // Permission 243 decides whether currency, cost and amount appear in every format
                // and whether per-currency totals are kept. The header, each row and the footers
                // all test this same flag, so columns stay aligned.
                if (settings.isAccessAllowed(243)) {
                    showCostCols = 1;
                }

                // ── HTML table header (mode 1) ───────────────────────────────────────────────
                if (rpMode == 1) {

                    // Column order here must match the cell order built per row: ID, stock ID,
                    // registered time, used time, stock, qty, the two optional cost columns,
                    // warehouse, batch and, only when multi-office location is 1, office location.
                    AppHelper.appendString(output, "<"
                            + "div  class=\"scrolldiv table-responsive\">"
                            + "<" + "table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th st=\"1\">" + AppHelper.translate(settings, "Stock") + " ID</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(settings, "Date/Time Registered") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(settings, "Date/Time Used") + "</th>"
                            + "<th st=\"5\">" + AppHelper.translate(settings, "Stock") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Qty") + "</th>"
                            + "  "
                            + ((showCostCols == 1) ? "<th   st=\"2\" >" + AppHelper.translate(settings, "Cost Price") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Amount") + "</th>" : "")
                            + "<th st=\"0\">" + AppHelper.translate(settings, settings.getWareHouseLabel()) + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Batch/Ref") + "</th>"
                            + ((settings.getMultiOfficeLocation() == 1) ? "<th st=\"0\">" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "</th>" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                // ── XML document open tag (mode 2) ───────────────────────────────────────────
                if (rpMode == 2) {
                    // Opens the root element and adds page navigation built from the paged query.
                    // The matching close tag is appended only after the totals, near the end of
                    // the case.
                    AppHelper.appendString(output, "<data>" + AppHelper.buildPageNavXml(settings, db, pager, pagedQuery));
                }
                // ── JSON array open (mode 3) ─────────────────────────────────────────────────
                if (rpMode == 3) {
                    // Opens the outer object with status 1 and the navigation fields, then starts
                    // the records array. The footer closes the array, adds counts and currency
                    // sums, and the last brace closes the object.
                    AppHelper.appendString(output, "{" + "\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, pager, pagedQuery) + ",\"records\":[");
                }
                // ── CSV column header (mode 8) ───────────────────────────────────────────────
                if (rpMode == 8) {
                    // The header names must stay in the same order as the values written for each
                    // CSV row. The three cost columns are added only under the same flag that adds
                    // them to the rows.
                    AppHelper.appendString(output, "ID,StockID,DateTime,DateTimeUsed,ProductID,Measure,Note,Qty,OfficeLocation,WareHouse,BatchRefNo"
                            + (showCostCols == 1 ? ",Currency,UnitCostPrice,Amount" : ""));
                    AppHelper.appendString(output, "\n");
                }
                // ── Per-row permission flag for the edit/delete links ─────────────
                int canEdit = 0;
                int canEditTmp = 0;
                // Permission 250 allows edit and delete links, but each row must also carry
                // Editable = 1. canEditTmp holds that per-row result.
                if (settings.isAccessAllowed(250)) {
                    canEdit = 1;
                }

                // ── Row loop ─────────────────────────────────────────────────────────────────
                Map currencyTotals = new HashMap();  // per-currency running cost total

                // Each pass reads one row, updates the count, the quantity total and the currency
                // accumulator, then appends the row in the selected format.
                while (rs.next()) {

                    // Toggle the alternating-row flag
                    if (alternateRow == 1) {
                        alternateRow = 0;
                    } else {
                        alternateRow = 1;
                    }
                    // Raised before the row is written, so the first row goes out with SN 1, and
                    // the JSON branch can use rowCount == 1 to skip the leading comma.
                    rowCount++;
                    totalQty += rs.getRoundedDouble("Qty");

                    // Editable rows: permission + row DB flag must both be set
                    if ((canEdit == 1) && (rs.getInt("Editable") == 1)) {
                        canEditTmp = 1;
                    } else {
                        canEditTmp = 0;
                    }

                    // Defaults for rows where cost columns are hidden or the branch below leaves
                    // them: index 0 and rate 1 leave amounts unconverted.
                    int currencyIndex = 0;
                    CurrencyTotals ct = null;
                    float conversionRate = 1.0F;

                    // Resolve currency and exchange rate, and add this row's amount to its currency total
                    if (showCostCols == 1) {

                        // Determine the currency and conversion rate for this row
                        switch (currencyMode) {
                            // With conversion on, the row's ToGCRate becomes the rate and
                            // currencyIndex stays 0, so every row adds to a single total under key
                            // 0. For example, cost 10 × qty 2 at rate 0.5 adds 10, and the same at
                            // rate 1 adds 20, giving 30.
                            case 1:
                                conversionRate = rs.getRoundedFloat("ToGCRate");
                                break;

                            default:
                                // Otherwise the rate stays 1 and the row's own Currency column
                                // picks the accumulator, so each currency keeps a separate total.
                                currencyIndex = rs.getInt("Currency");
                                break;
                        }

                        // Look up or lazily create this currency's running accumulator
                        ct = (CurrencyTotals) currencyTotals.get(currencyIndex);
                        // The raw map is keyed by the boxed index, and get and put box the same
                        // int, so rows with an equal index share one accumulator. It is created on
                        // first use, and amounts go into slot 2, which the summary reads back with
                        // amountAt(2). For example, unit cost 2.50, qty 4 and rate 1 add 10.00.
                        if (ct == null) {
                            ct = new CurrencyTotals(currencyIndex);
                            currencyTotals.put(currencyIndex, ct);
                        }

                        // amount = unit cost × qty × conversion rate
                        ct.addAmount(2, rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("Qty") * conversionRate);

                    }
                    // A fresh counter starting at 1 for each row, so a value from one row never
                    // carries over. formatQuantityRecorded receives it with the quantity and both
                    // measure columns.
                    IntCounter multiplierOut = new IntCounter(1);

                    // Format the quantity + unit-of-measure string
                    String qtyDisplay = AppHelper.formatQuantityRecorded(rs.getRoundedDouble("Qty"), rs.getString("Measure"), rs.getString("MeasureC"), multiplierOut);

                    if (rpMode == 1) {
                        // Cells follow the header order and test the same cost and multi-office
                        // conditions. The cost-price cell multiplies by the counter value, while
                        // the amount cell uses unit cost × qty × rate, for example 2.50 × 4 × 1 =
                        // 10.00. Each date cell joins a date column with its underscore time
                        // column before formatting with the user's offset and date format.
                        AppHelper.appendString(output, "<tr><td>" + rs.getString("ID")
                                + ((canEditTmp == 1) ? "                   <a href=\"StockUsageEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"Edit  " + "Stock Usage with ID:" + rs.getString("ID") + "\">" + "                   <i class=\"taskicon fa fa-pencil\"/>" + "                   </a>" + "<a   href=\"StockUsageDel?ID=" + rs.getString("ID") + "\"   title=\"" + AppHelper.translate(settings, "Delete  Stock Usage with") + " ID:" + rs.getString("ID") + "\">" + "                   <i class=\"taskicon red fa fa-times \"  />" + "</a>"
                                : "")
                                + "\t</td>"
                                + "<td>" + "<a href=\"StockCard.jsp?_durl=1&ID=" + rs.getString("StockID") + "\" title=\"View Stock Card/History with ID:" + rs.getString("StockID") + "\">" + rs.getString("StockID") + "</a>" + "</td>"
                                + "<td>" + AppHelper.formatDateTimeValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + "<td>" + AppHelper.formatDateTimeValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateEntry") + " " + rs.getString("DateEntry_")) + "</td>"
                                + "<td>" + rs.getString("ProductID") + " : " + AppHelper.escapeHtmlNumeric(rs.getString("Note")) + "</td>"
                                + "<td>" + qtyDisplay + "</td>"
                                + ((showCostCols == 1) ? "<td>" + AppHelper.formatMoneyAmount(rs.getRoundedDouble("UnitCostPrice") * conversionRate * multiplierOut.getValue(), settings.getCurrencyHtmlEntityAt(currencyIndex)) + "</td>" + "<td>" + AppHelper.formatMoneyAmount(rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("Qty") * conversionRate, settings.getCurrencyHtmlEntityAt(currencyIndex)) + "</td>" : "")
                                + "<td>" + AppHelper.escapeHtmlNumeric(rs.getString("WareHouse")) + "</td>"
                                + "<td>" + "<a href=\"StockUsagePrinter.jsp?_durl=1&BatchID=" + rs.getString("BatchID") + "\" title=\"" + "Stock" + " Usage" + " - " + AppHelper.escapeHtmlNumeric(rs.getString("BatchRefNo")) + "\" >" + "" + AppHelper.escapeHtmlNumeric(rs.getString("BatchRefNo")) + "</a>" + "</td>"
                                + ((settings.getMultiOfficeLocation() == 1) ? "<td>" + AppHelper.escapeHtmlNumeric(rs.getString("OfficeLocation")) + "</td>" : "")
                                + "" + "</tr>");

                    }
                    // ── XML: one <Result> element per row ────────────────────────────────
                    if (rpMode == 2) {
                        // Each row becomes a self-closing Result element with SN set to rowCount.
                        // Text values go through escapeHtmlNumeric, and Qty and money go through
                        // formatAmount with 2 decimals. The unit-cost attribute is cost × rate,
                        // without the quantity counter used in the HTML cell.
                        AppHelper.appendString(output, "<Result SN=\"" + rowCount + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "StockID=\"" + rs.getString("StockID") + "\" "
                                + "DateTime=\"" + AppHelper.formatDateTimeValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "DateTimeUsed=\"" + AppHelper.formatDateTimeValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateEntry") + " " + rs.getString("DateEntry_")) + "\" "
                                + "ProductID=\"" + rs.getString("ProductID") + "\" "
                                + "Measure=\" " + rs.getString("Measure") + "\" "
                                + "Note=\"" + AppHelper.escapeHtmlNumeric(rs.getString("Note")) + "\" "
                                + "Qty=\"" + AppHelper.formatAmount(rs.getRoundedDouble("Qty"), 2) + "\" "
                                + "OfficeLocation=\"" + AppHelper.escapeHtmlNumeric(rs.getString("OfficeLocation")) + "\" "
                                + "WareHouse=\"" + AppHelper.escapeHtmlNumeric(rs.getString("WareHouse")) + "\" "
                                + "BatchRefNo=\"" + AppHelper.escapeHtmlNumeric(rs.getString("BatchRefNo")) + "\" "
                                + ((showCostCols == 1) ? "Currency=\"" + settings.getCurrencyHtmlEntityAt(currencyIndex) + " \" "
                                + "UnitCostPrice=\"" + AppHelper.formatAmount(rs.getRoundedDouble("UnitCostPrice") * conversionRate, 2) + "\" "
                                + "Amount=\"" + AppHelper.formatAmount(rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("Qty") * conversionRate, 2) + "\" " : "")
                                + "/>\t");
                    }
                    // ── JSON: one object per row ──────────────────────────────────────────
                    if (rpMode == 3) {
                        // The leading comma is left off only for the first row, so rows 1, 2 and 3
                        // give {…},{…},{…}. Text is escaped with escapeJsString, and every value,
                        // numbers included, is written as a JSON string.
                        AppHelper.appendString(output, (rowCount == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + rowCount + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"StockID\":\"" + rs.getString("StockID") + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateTimeValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + ",\"DateTimeUsed\":\"" + AppHelper.formatDateTimeValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateEntry") + " " + rs.getString("DateEntry_")) + "\" "
                                + ",\"ProductID\":\"" + rs.getString("ProductID") + "\" "
                                + ",\"Measure\":\" " + rs.getString("Measure") + "\" "
                                + ",\"Note\":\"" + AppHelper.escapeJsString(rs.getString("Note")) + "\" "
                                + ",\"Qty\":\"" + AppHelper.formatAmount(rs.getRoundedDouble("Qty"), 2) + "\" "
                                + ",\"OfficeLocation\":\"" + AppHelper.escapeJsString(rs.getString("OfficeLocation")) + "\" "
                                + ",\"WareHouse\":\"" + AppHelper.escapeJsString(rs.getString("WareHouse")) + "\" "
                                + ",\"BatchRefNo\":\"" + AppHelper.escapeJsString(rs.getString("BatchRefNo")) + "\" "
                                + ((showCostCols == 1) ? ",\"Currency\":\"" + settings.getCurrencyHtmlEntityAt(currencyIndex) + "\" "
                                + ",\"UnitCostPrice\":\"" + AppHelper.formatAmount(rs.getRoundedDouble("UnitCostPrice") * conversionRate, 2) + "\" "
                                + ",\"Amount\":\"" + AppHelper.formatAmount(rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("Qty") * conversionRate, 2) + "\" " : "")
                        );
                        // The closing brace is appended separately, so the object ends correctly
                        // whether or not the optional cost fields were added.
                        AppHelper.appendString(output, "}");
                    }

                    // ── CSV: one row per record ───────────────────────────────────────────
                    if (rpMode == 8) {
                        // Values follow the header order. Only the text columns pass through
                        // csvField. IDs, measure and dates are written as they are, and quantity
                        // and money are raw doubles rather than formatAmount output.
                        AppHelper.appendString(output, ""
                                + rs.getString("ID") + ","
                                + rs.getString("StockID") + ","
                                + AppHelper.formatDateTimeValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + ","
                                + AppHelper.formatDateTimeValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateEntry") + " " + rs.getString("DateEntry_")) + ","
                                + rs.getString("ProductID") + ","
                                + rs.getString("Measure") + ","
                                + AppHelper.csvField(rs.getString("Note")) + ","
                                + rs.getRoundedDouble("Qty") + ","
                                + AppHelper.csvField(rs.getString("OfficeLocation")) + ","
                                + AppHelper.csvField(rs.getString("WareHouse")) + ","
                                + AppHelper.csvField(rs.getString("BatchRefNo"))
                                + ((showCostCols == 1) ? ","
                                + settings.getCurrencyHtmlEntityAt(currencyIndex) + ","
                                + rs.getRoundedDouble("UnitCostPrice") * conversionRate + ","
                                + rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("Qty") * conversionRate : "")
                        );
                        AppHelper.appendString(output, "\n");
                    }

                }  // end row loop

                // Called once the loop has read every row, before any footer is appended.
                rs.refreshRows();

                // ── Table / structure close + fixed footer rows (after loop) ─────────────────
                if (rpMode == 1) {
                    // Closes the table opened in the header, then adds the page selector and the
                    // record and quantity totals for the rows just listed.
                    AppHelper.appendString(output, "</tbody>" + "</table>" + "</div>");
                    AppHelper.appendString(output, AppHelper.pageSelectDefault(settings, db, pager, pagedQuery));
                    AppHelper.appendString(output, AppHelper.pagerTotalsHtml(settings, pager, (AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records")), AppHelper.formatCount((double) rowCount)));
                    AppHelper.appendString(output, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Total Qty"), AppHelper.formatCount(totalQty)));
                }
                if (rpMode == 2) {
                    // The Totals elements sit inside the data root, before any per-currency sums
                    // and the closing tag, with an empty Currency attribute because count and
                    // quantity have none.
                    AppHelper.appendString(output, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatCount((double) rowCount) + "\"/>");
                    AppHelper.appendString(output, "<Totals Currency=\"\" Name=\"Total Qty\" Value=\"" + AppHelper.formatAmount(totalQty, 2) + "\"/>");
                }
                if (rpMode == 3) {
                    // Closes the records array. totalQty is concatenated as a raw double such as
                    // 7.5, while the XML branch formats it to two decimals. The object stays open
                    // for any currency sums.
                    AppHelper.appendString(output, "],"
                            + "\"recordcount\":\"" + rowCount + "\" "
                            + ",\"TotalQty\":\"" + totalQty + "\" "
                            + "");
                }
                // The CSV footer and navigation are left out in headless mode, so such output
                // holds only the header and data rows; the currency sum lines below follow the
                // same rule.
                if (rpMode == 8 && !settings.headlessMode) {
                    AppHelper.appendString(output, "\nRecordCount:," + rowCount + "\n"
                            + "TotalQty:," + totalQty + "\n");
                    AppHelper.appendString(output, AppHelper.buildPageNavCsv(settings, db, pager, pagedQuery));
                }

                // ── Per-currency cost summary rows ────────────────────────────────────────
                if (showCostCols == 1) {

                    // The cast is needed because the map is raw. HashMap iteration has no fixed
                    // order, so the per-currency summary lines may appear in any currency order.
                    // Each accumulator is reset after its line is written.
                    currencyTotals.forEach((BiConsumer<Integer, CurrencyTotals>) (currencyIndx, currencyTotal) -> {

                        if (rpMode == 1) {
                            // One HTML totals row per currency, with the slot-2 sum formatted as
                            // money using that currency's entity.
                            AppHelper.appendString(output, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum (Amount)"), AppHelper.formatMoneyAmount(currencyTotal.amountAt(2), settings.getCurrencyHtmlEntityAt(currencyTotal.currencyId()))));
                        }
                        if (rpMode == 2) {
                            // One Totals element per currency inside the data root, with the sum
                            // formatted to two decimals.
                            AppHelper.appendString(output, "<Totals    Name=\"Sum (Amount)\"  Currency=\""
                                    + settings.getCurrencyHtmlEntityAt(currencyTotal.currencyId()) + " \""
                                    + " Value=\"" + AppHelper.formatAmount(currencyTotal.amountAt(2), 2) + "\"" + "/> ");
                        }
                        if (rpMode == 3) {
                            // The key is suffixed with the currency id, so under conversion mode
                            // the only key is Sum_Amount_0. The value uses formatMoneyAmount,
                            // unlike the XML branch's formatAmount.
                            AppHelper.appendString(output, ",\"Sum_Amount_" + currencyTotal.currencyId() + "\":\"" + AppHelper.formatMoneyAmount(currencyTotal.amountAt(2), settings.getCurrencyHtmlEntityAt(currencyTotal.currencyId())) + "\" ");
                        }
                        if (rpMode == 8 && !settings.headlessMode) {
                            // The label carries the currency id, and the formatted money value is
                            // wrapped in double quotes.
                            AppHelper.appendString(output, "Sum_Amount_" + currencyTotal.currencyId() + ":," + "\"" + AppHelper.formatMoneyAmount(currencyTotal.amountAt(2), settings.getCurrencyHtmlEntityAt(currencyTotal.currencyId())) + "\"" + "\n");
                        }

                        // Clears the accumulator after its line is written; the map itself is
                        // emptied once the loop over it ends.
                        currencyTotal.reset();  // reset the accumulator
                        currencyTotal = null;
                    });
                    currencyTotals.clear();
                    currencyTotals = null;
                }

                // ── XML document close tag (mode 2) ──────────────────────────────────────────
                if (rpMode == 2) {
                    // Appended after the row elements and all Totals elements, so every element
                    // sits inside the root.
                    AppHelper.appendString(output, "</data>");
                }
                // ── JSON object close (mode 3) ─────────────────────────────────
                if (rpMode == 3) {
                    // Closes the object opened in the JSON header, after the record count,
                    // TotalQty and any Sum_Amount fields.
                    AppHelper.appendString(output, "}");
                } // end JSON

                break;

            // These modes leave the buffer empty, but writeOutput still runs with this rpMode.
            case 4:
            case 5:
                // no body is produced for these modes
                break;

            // autosubmit is passed on as "1" whenever the request has a non-blank value for it,
            // and as an empty string otherwise.
            default:
                // render the search form
                // ── Pass the autosubmit flag through to the form ──
                AppHelper.appendFormFields(output, settings, scriptName, new String[]{
                    "autosubmit", (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "autosubmit")) ? "1" : "")
                });
                AppHelper.writeFormHeader(request, output, settings);
                AppHelper.appendCurrencySelectorOnly(output, settings, scriptName);
                // Each input is prefilled from the matching request value, so a form opened with
                // parameters shows them again. The product picker always starts empty.
                AppHelper.appendLocationField(output, settings, (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "LocationID")) ? AppHelper.getParam(request, "LocationID") : ""), true);
                AppHelper.appendFormInput(output, settings, "ID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getParam(request, "ID") : ""), AppHelper.translate(settings, "Usage Entry") + "-ID");
                AppHelper.appendFormInput(output, settings, "StockID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "StockID")) ? AppHelper.getParam(request, "StockID") : ""), AppHelper.translate(settings, "Stock") + "-ID");
                AppHelper.appendProductPicker(output, settings, "productpicker", "ProductIDs", "", AppHelper.translate(settings, settings.getProductLabel()) + "(s)", false, new String[0]);
                AppHelper.appendFormInput(output, settings, "Qty", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Qty")) ? AppHelper.getParam(request, "Qty") : ""), AppHelper.translate(settings, "Qty"));
                AppHelper.appendFormInput(output, settings, "BatchRefNo", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "BatchRefNo")) ? AppHelper.getParam(request, "BatchRefNo") : ""), AppHelper.translate(settings, "Batch/Ref-No"));
                AppHelper.appendFormInput(output, settings, "Note", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Note")) ? AppHelper.getParam(request, "Note") : ""), settings.getItemNotesLabel());
                AppHelper.appendWarehousePicker(output, settings, "warehousepicker", "WareHouseID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "WareHouseID")) ? AppHelper.getParam(request, "WareHouseID") : ""), AppHelper.translate(settings, settings.getWareHouseLabel()), new String[0]);

                AppHelper.appendCurrencySelectorIndexed(output, settings, scriptName, 4);
                break;

        }

        // ── Write the assembled output to the response (format depends on rpMode) ────────────
        AppHelper.writeOutput(request, response, db, settings, (AppHelper.translate(settings, "View Products Usage")), output, rpMode);

    }

    // Returns the same name given to the servlet in its WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "StockUsageView";
    }

}
