/*
 * Serves a raw-material usage report from one servlet. The request's rpMode picks either a filter
 * form (the default branch) or a result listing. Listings come as an HTML table (1), XML (2), JSON
 * (3) or CSV (8), and modes 4 and 5 add nothing. For a listing, request parameters and session
 * settings are gathered into a field map, which DefaultReport turns into the body of a SELECT, and
 * the QueryInfo from createPager pages it. One pass over the rows writes each record in the chosen
 * format and keeps a row count, a quantity total and, with permission 243, amount totals per
 * currency. The footers come after the rows, and the buffer then goes to writeOutput.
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
import app.error.IntCounter;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

/**
 * Both the bare path and the .jsp-suffixed path map here, so links using either name reach this
 * servlet.
 */
@WebServlet(name = "RawM_StockUsageView", urlPatterns = {"/RawM_StockUsageView", "/RawM_StockUsageView.jsp"})
public class StockUsageView extends BaseServlet {

    // Builds the whole response into one StringBuilder and hands it to writeOutput at the end,
    // whatever branch ran. Session and module checks run before any parameter is read, so no
    // report work starts until they have been done.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        // The ids 128 and 129 are passed as a comma-separated string. Permission 128 is checked
        // again per row to decide whether edit and delete links appear.
        AppHelper.checkModuleAccess2(request, settings, db, "128,129", true);
        String reqPath = AppHelper.getScriptName(request);
        String redirectUrl = "";
        StringBuilder out = new StringBuilder();
        // Any value that no case below matches falls to the default branch, which draws the filter
        // form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            // These modes leave the buffer empty, so writeOutput receives nothing to show. Mode 4
            // is the one the form footer passes to searchBoxFooterWithMode.
            case 4:
            case 5:
                break;
            case 1:
            case 2:
            case 3:
            case 8:
                // The dates and the location filter come from helpers that see both the request
                // and the settings. locId may hold one id or a comma-separated list, and that
                // decides its map key below.
                String startDate = AppHelper.startDate(request, settings);
                String dateEnd = AppHelper.stopDate(request, settings);
                String locId = AppHelper.locationFilter(request, settings, db);
                int currencyId = AppHelper.getCurrencyOption(request);
                String locID = "";
                String remote = "";
                String lat = "";
                String lng = "";
                String allowAddToShiftID = "";
                String LocationTargetID = "";
                String parentID = "";
                String sql = "";
                String sort = "";
                String id = "";
                String stockID = "";
                String currency = "";
                String rawMaterialID = "";
                String rawMaterialIDs = "";
                String note = "";
                String wareHouseID = "";
                String qty = "";
                String unitCostPrice = "";
                String batchRefNo = "";
                
                
                // A parameter is copied only when hasText accepts its raw value. A missing or
                // blank parameter keeps the empty default, and isPresent then adds no filter for
                // it.
                if (AppHelper.hasText(AppHelper.getParamValue(request, "ID"))) {
                    id = AppHelper.getParamString(request, "ID");
                }
                if (AppHelper.hasText(AppHelper.getParamValue(request, "StockID"))) {
                    stockID = AppHelper.getParamString(request, "StockID");
                }
                if (AppHelper.hasText(AppHelper.getParamValue(request, "Currency"))) {
                    currency = AppHelper.getParamString(request, "Currency");
                }
                if (AppHelper.hasText(AppHelper.getParamValue(request, "RawMaterialID"))) {
                    rawMaterialID = AppHelper.getParamString(request, "RawMaterialID");
                }
                if (AppHelper.hasText(AppHelper.getParamValue(request, "RawMaterialIDs"))) {
                    rawMaterialIDs = AppHelper.getParamString(request, "RawMaterialIDs");
                }
                if (AppHelper.hasText(AppHelper.getParamValue(request, "Note"))) {
                    note = AppHelper.getParamString(request, "Note");
                }
                if (AppHelper.hasText(AppHelper.getParamValue(request, "WareHouseID"))) {
                    wareHouseID = AppHelper.getParamString(request, "WareHouseID");
                }
                if (AppHelper.hasText(AppHelper.getParamValue(request, "Qty"))) {
                    qty = AppHelper.getParamString(request, "Qty");
                }
                if (AppHelper.hasText(AppHelper.getParamValue(request, "UnitCostPrice"))) {
                    unitCostPrice = AppHelper.getParamString(request, "UnitCostPrice");
                }
                if (AppHelper.hasText(AppHelper.getParamValue(request, "BatchRefNo"))) {
                    batchRefNo = AppHelper.getParamString(request, "BatchRefNo");
                }
                final ResultSetWrapper rs;
                // dbFields maps filter names to string values for buildRawMaterialUsedSelectQuery.
                // Keys are added only for supplied values, so a bare request yields a map holding
                // orderby plus whatever dates and locations the settings supply.
                final Map<String, String> dbFields = new HashMap<>();

                // The request's ID is stored under StockUsageID, while the other parameters keep
                // their own names as keys.
                if (AppHelper.isPresent(id)) {
                    dbFields.put("StockUsageID", id);
                }

                if (AppHelper.isPresent(stockID)) {
                    dbFields.put("StockID", stockID);
                }
                if (AppHelper.isPresent(locId)) {
                    // For example, locId "3" goes under LocationID and "3,7" under LocationIDs, so
                    // the builder gets the list key only when a comma is present.
                    if (locId.contains(",")) {
                        dbFields.put("LocationIDs", locId);
                    } else {
                        dbFields.put("LocationID", locId);
                    }
                }
                // This runs after the location filter, and put replaces values. A non-empty
                // settings.locationIds therefore overrides any LocationIDs taken from locId, while
                // a single LocationID stays in the map beside it.
                if (AppHelper.isPresent(settings.locationIds)) {
                    dbFields.put("LocationIDs", settings.locationIds);
                }
                if (AppHelper.isPresent(rawMaterialID)) {
                    dbFields.put("RawMaterialID", rawMaterialID);
                }
                if (AppHelper.isPresent(rawMaterialIDs)) {
                    dbFields.put("RawMaterialIDs", rawMaterialIDs);
                }
                if (AppHelper.isPresent(wareHouseID)) {
                    dbFields.put("WareHouseID", wareHouseID);
                }
                if (AppHelper.isPresent(note)) {
                    dbFields.put("Note", note);
                }
                if (AppHelper.isPresent(batchRefNo)) {
                    dbFields.put("BatchRefNo", batchRefNo);
                }
                if (AppHelper.isPresent(qty)) {
                    dbFields.put("Qty", qty);
                }
                if (AppHelper.isPresent(unitCostPrice)) {
                    dbFields.put("UnitCostPrice", unitCostPrice);
                }
                if (AppHelper.isPresent(currency)) {
                    dbFields.put("Currency", currency);
                }

                // The local dateEnd is stored under the key stopDate, pairing with startDate.
                if (AppHelper.isPresent(startDate)) {
                    dbFields.put("startDate", startDate);
                }

                if (AppHelper.isPresent(dateEnd)) {
                    dbFields.put("stopDate", dateEnd);
                }
                // The value is added only when it is positive, so zero or a negative number adds
                // no LastUpdate filter.
                int lastUpdate = AppHelper.getIntValue(request, "LastUpdate");
                if (lastUpdate > 0) {
                    dbFields.put("LastUpdate", lastUpdate + "");
                }
                // orderby is fixed at "1" for every listing mode; its meaning lies with the query
                // builder.
                dbFields.put("orderby", "1");
                // The same QueryInfo supplies the select prefix and the limit clause here, and it
                // is passed to the paging helpers later. Those helpers and the executed statement
                // therefore describe the same page.
                final QueryInfo queryInfo = AppHelper.createPager(request, settings);
                // The StockIntakeEditLimit setting is passed along with the filters, as 0 when
                // getSettingOrZero finds none. The Editable column read for each row comes out of
                // this query.
                sql = "SELECT " + queryInfo.selectClause() + DefaultReport.buildRawMaterialUsedSelectQuery(settings.getSettingOrZero("StockIntakeEditLimit"), dbFields);
                final String stmt = sql + " " + queryInfo.limitClause;
                rs = db.query(stmt);
                // query is the full statement, limit clause included, and it is the string the
                // XML, JSON, HTML and CSV paging helpers receive.
                final String query = stmt;
                int rowToggle = 0;
                double totalQty = 0.0;
                // showCost is 1 only with permission 243. It gates the cost columns in every
                // format and the per-currency totals.
                int showCost = 0;
                if (settings.hasPermission(243)) {
                    showCost = 1;
                }

                // The cost headers appear only with showCost, and the office-location header only
                // when the multi-office setting is 1. The row cells below test the same
                // conditions, so header and cell counts match.
                if (rpMode == 1) {
                    AppHelper.appendOutput(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th st=\"1\">" + AppHelper.translate(settings, "Stock") + " ID</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(settings, "Date/Time Registered") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(settings, "Date/Time Used") + "</th>"
                            + "<th st=\"5\">" + AppHelper.translate(settings, settings.getMaterialLabel()) + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Qty") + "</th>"
                            + "  "
                            + (showCost == 1 ? "<th   st=\"2\" >" + AppHelper.translate(settings, "Cost Price") + "</th><th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Amount") + "</th>" : "")
                            + "<th st=\"0\">" + AppHelper.translate(settings, settings.wareHouseLabel()) + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Batch/Ref") + "</th>"
                            + (settings.getMultiOfficeLocation() == 1 ? "<th st=\"0\">" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "</th>" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                // XML opens a data root with paging information. The matching close tag is written
                // last, after the totals.
                if (rpMode == 2) {
                    AppHelper.appendOutput(out, "<data>" + AppHelper.xmlPagingInfo(settings, db, queryInfo, query));
                }

                // JSON opens an object holding status and paging data, then a records array. The
                // array is closed after the rows, and the object after the per-currency fields.
                if (rpMode == 3) {
                    AppHelper.appendOutput(out, "{\"status\":\"1\"" + AppHelper.jsonPagingInfo(settings, db, queryInfo, query) + ",\"records\":[");
                }

                // The header names 14 columns, and each CSV row below writes 14 values in the same
                // order. Without showCost, the two cost values are left empty.
                if (rpMode == 8) {
                    // Start CSV output
                    AppHelper.appendOutput(out, "ID,StockID,DateTime,DateTimeUsed,RawMaterialID,Measure,Note,Qty,OfficeLocation,WareHouse,BatchRefNo,Currency,UnitCostPrice,Amount");
                    AppHelper.appendOutput(out, "\n");
                }

                int rowCount;
                // rowCount counts only the rows the paged statement returns. The record count and
                // quantity total therefore describe the current page, not the whole filtered set.
                int spareCount = rowCount = 0;
                Boolean edit = false;
                int canEdit = 0;

                // A row gets edit and delete links only when canEdit is 1 and that row's Editable
                // column is also 1.
                if (settings.hasPermission(128)) {
                    canEdit = 1;
                }

                // Amount totals are kept per currency id, and each CurrencyTotals is created the
                // first time its id appears.
                Map<Integer, CurrencyTotals> totalsByCurrency = new HashMap<>();

                // The rows are read in a single pass. Each format block below tests rpMode on its
                // own, and only the block for the active mode writes.
                while (rs.next()) {

                    if (rowToggle == 1) {
                        rowToggle = 0;
                    } else {
                        rowToggle = 1;
                    }
                    rowCount++;
                    // Qty is summed in every listing mode, whether or not cost permission is held.
                    totalQty += rs.getNumber("Qty");
                    // edit is reset for each row, so links granted to one editable row do not
                    // carry over to the next.
                    edit = false;

                    if (canEdit == 1) {
                        int editable = rs.getInt("Editable");
                        if (editable == 1) {
                            edit = true;
                        }
                    }

                    // The rate stays 1 and currID stays 0 unless showCost is set. Without that
                    // permission, the XML, JSON and CSV rows look up the currency symbol for id 0.
                    float ToGHRate = 1;
                    int currID = 0;
                    CurrencyTotals currTotals = null;

                    if (showCost == 1) {

                        // Under currency option 1, each row's ToGCRate scales its cost figures,
                        // and currID stays 0, so every amount lands in one total. Any other option
                        // keeps the rate at 1 and groups by the row's Currency column. For
                        // example, rows in currencies 2 and 5 give two totals under option 0 but
                        // one under option 1.
                        switch (currencyId) {
                            case 1:
                                ToGHRate = rs.readFloat("ToGCRate");
                                break;
                            default:
                                currID = rs.getInt("Currency");
                                break;

                        }
                        // sum amounts per currency
                        currTotals = totalsByCurrency.get(currID);
                        if (currTotals == null) {
                            currTotals = new CurrencyTotals(currID);
                            totalsByCurrency.put(currID, currTotals);
                        }
                        // Slot 2 holds the summed amount and is read back later with getAmount(2).
                        // For example, a unit cost of 4.5 with Qty 10 at rate 1 adds 45.
                        currTotals.add(2, rs.getNumber("UnitCostPrice") * rs.getNumber("Qty") * ToGHRate);
                    }

                    // The counter starts at 1 and is passed to formatQuantityRecorded. The HTML
                    // cost-price cell then multiplies unit cost by whatever value the helper
                    // leaves in it.
                    final IntCounter intCounter = new IntCounter(1);
                    String qtyRecorded = AppHelper.formatQuantityRecorded(rs.getNumber("Qty"), rs.getString("Measure"), rs.getString("MeasureC"), intCounter);
                    // Each HTML cell follows the header order, and the cost and office-location
                    // cells use the same conditions as their headers. The free-text fields go
                    // through escapeXmlAttr.
                    if (rpMode == 1) {
                        AppHelper.appendOutput(out, ("<tr>"
                                + "<td>" + rs.getString("ID")
                                + (edit
                                        ? "                   <a href=\"RawM_StockUsageEdit.jsp?_durl=1&ID=" + (rs.getString("ID")) + "\" title=\"Edit  " + (settings.getMaterialLabel()) + " Usage with ID:" + (rs.getString("ID")) + "\">"
                                        + "                   <i class=\"taskicon fa fa-pencil\"/>"
                                        + "                   </a>"
                                        + "<a   href=\"RawM_StockUsageDel?ID=" + (rs.getString("ID")) + "\"   title=\"" + AppHelper.translate(settings, "Delete  " + settings.getMaterialLabel() + " Usage with") + " ID:" + (rs.getString("ID")) + "\">"
                                        + "                   <i class=\"taskicon red fa fa-times \"  />"
                                        + "</a>" : "")
                                + "	</td>"
                                + "<td>" + "<a href=\"RawM_StockCard.jsp?_durl=1&ID=" + rs.getString("StockID") + "\" title=\"View Stock Card/History with ID:" + rs.getString("StockID") + "\">" + rs.getString("StockID") + "</a>" + "</td>"
                                + "<td>" + AppHelper.formatDateTime(settings.getTimeZone(), settings.dateFormat, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + "<td>" + AppHelper.formatDateTime(settings.getTimeZone(), settings.dateFormat, rs.getString("DateEntry") + " " + rs.getString("DateEntry_")) + "</td>"
                                + "<td>" + rs.getString("RawMaterialID") + " : " + AppHelper.escapeXmlAttr(rs.getString("Note")) + "</td>"
                                + "<td>" + qtyRecorded + "</td>"
                                + (showCost == 1 ? "<td>" + AppHelper.formatAmount(rs.getNumber("UnitCostPrice") * ToGHRate * intCounter.getValue(), settings.getCurrencySymbol(currID)) + "</td>"
                                        + "<td>" + AppHelper.formatAmount(rs.getNumber("UnitCostPrice") * rs.getNumber("Qty") * ToGHRate, settings.getCurrencySymbol(currID)) + "</td>" : "")
                                + "<td>" + AppHelper.escapeXmlAttr(rs.getString("WareHouse")) + "</td>"
                                + "<td>"
                                + "<a href=\"RawM_StockUsagePrinter.jsp?_durl=1&BatchID=" + rs.getString("BatchID") + "\" title=\"" + settings.getMaterialLabel() + " Usage" + " - " + AppHelper.escapeXmlAttr(rs.getString("BatchRefNo")) + "\" >"
                                + "" + AppHelper.escapeXmlAttr(rs.getString("BatchRefNo")) + "</a>"
                                + "</td>"
                                + (settings.getMultiOfficeLocation() == 1 ? "<td>" + AppHelper.escapeXmlAttr(rs.getString("OfficeLocation")) + "</td>" : "")
                                + "" + "</tr>"
                        ));
                    }
                    // SN is the 1-based position within this page. Text attributes pass through
                    // escapeXmlAttr, and numbers are formatted to 2 decimals. The cost attributes
                    // are always written, as empty strings without showCost, so every Result
                    // element has the same attributes.
                    if (rpMode == 2) {
                        AppHelper.appendOutput(out, ("<Result SN=\"" + (rowCount) + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "StockID=\"" + rs.getString("StockID") + "\" "
                                + "DateTime=\"" + AppHelper.formatDateTime(settings.getTimeZone(), settings.dateFormat, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "DateTimeUsed=\"" + AppHelper.formatDateTime(settings.getTimeZone(), settings.dateFormat, rs.getString("DateEntry") + " " + rs.getString("DateEntry_")) + "\" "
                                + "RawMaterialID=\"" + rs.getString("RawMaterialID") + "\" "
                                + "Measure=\" " + rs.getString("Measure") + "\" "
                                + "Note=\"" + AppHelper.escapeXmlAttr(rs.getString("Note")) + "\" "
                                + "Qty=\"" + AppHelper.formatDecimal(rs.getNumber("Qty"), 2) + "\" "
                                + "OfficeLocation=\"" + AppHelper.escapeXmlAttr(rs.getString("OfficeLocation")) + "\" "
                                + "WareHouse=\"" + AppHelper.escapeXmlAttr(rs.getString("WareHouse")) + "\" "
                                + "BatchRefNo=\"" + AppHelper.escapeXmlAttr(rs.getString("BatchRefNo")) + "\" "
                                + "Currency=\"" + settings.getCurrencySymbol(currID) + " \" "
                                + "UnitCostPrice=\"" + (showCost == 1 ? AppHelper.formatDecimal(rs.getNumber("UnitCostPrice")
                                        * ToGHRate, 2) : "") + "\" "
                                + "Amount=\"" + (showCost == 1 ? AppHelper.formatDecimal(rs.getNumber("UnitCostPrice")
                                        * rs.getNumber("Qty") * ToGHRate, 2) : "") + "\" "
                                + "/>"
                                + "	"
                        ));

                    }

                    // The first object gets no leading comma and every later one does, so the
                    // array never ends with a trailing comma. All values are written as quoted
                    // strings.
                    if (rpMode == 3) {
                        AppHelper.appendOutput(out, ((rowCount == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + (rowCount) + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"StockID\":\"" + rs.getString("StockID") + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateTime(settings.getTimeZone(), settings.dateFormat, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + ",\"DateTimeUsed\":\"" + AppHelper.formatDateTime(settings.getTimeZone(), settings.dateFormat, rs.getString("DateEntry") + " " + rs.getString("DateEntry_")) + "\" "
                                + ",\"RawMaterialID\":\"" + rs.getString("RawMaterialID") + "\" "
                                + ",\"Measure\":\" " + rs.getString("Measure") + "\" "
                                + ",\"Note\":\"" + AppHelper.escapeJsonString(rs.getString("Note")) + "\" "
                                + ",\"Qty\":\"" + AppHelper.formatDecimal(rs.getNumber("Qty"), 2) + "\" "
                                + ",\"OfficeLocation\":\"" + AppHelper.escapeJsonString(rs.getString("OfficeLocation")) + "\" "
                                + ",\"WareHouse\":\"" + AppHelper.escapeJsonString(rs.getString("WareHouse")) + "\" "
                                + ",\"BatchRefNo\":\"" + AppHelper.escapeJsonString(rs.getString("BatchRefNo")) + "\" "
                                + ",\"Currency\":\"" + settings.getCurrencySymbol(currID) + " \" " + "\n"
                                + ",\"UnitCostPrice\":\"" + (showCost == 1 ? AppHelper.formatDecimal(rs.getNumber("UnitCostPrice")
                                        * ToGHRate, 2) : "") + "\" "
                                + ",\"Amount\":\"" + (showCost == 1 ? AppHelper.formatDecimal(rs.getNumber("UnitCostPrice")
                                        * rs.getNumber("Qty") * ToGHRate, 2) : "") + "\" "
                        ));
                        // Closes the record object opened above, so each row yields one complete
                        // object.
                        AppHelper.appendOutput(out, ("}"));

                    }
                    // Plain CSV row
                    if (rpMode == 8) {
                        // Free-text columns pass through csvField. Ids, measure, Qty and the cost
                        // values are written raw, so Qty and cost appear as unformatted doubles.
                        AppHelper.appendOutput(out, ""
                                + rs.getString("ID") + ","
                                + rs.getString("StockID") + ","
                                + AppHelper.formatDateTime(settings.getTimeZone(), settings.dateFormat, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + ","
                                + AppHelper.formatDateTime(settings.getTimeZone(), settings.dateFormat, rs.getString("DateEntry") + " " + rs.getString("DateEntry_")) + ","
                                + rs.getString("RawMaterialID") + ","
                                + rs.getString("Measure") + ","
                                + AppHelper.csvField(rs.getString("Note")) + ","
                                + rs.getNumber("Qty") + ","
                                + AppHelper.csvField(rs.getString("OfficeLocation")) + ","
                                + AppHelper.csvField(rs.getString("WareHouse")) + ","
                                + AppHelper.csvField(rs.getString("BatchRefNo")) + ","
                                + settings.getCurrencySymbol(currID) + ","
                                + (showCost == 1 ? "" + (rs.getNumber("UnitCostPrice")
                                        * ToGHRate) : "") + ","
                                + (showCost == 1 ? "" + (rs.getNumber("UnitCostPrice")
                                        * rs.getNumber("Qty") * ToGHRate) : "")
                        );
                        AppHelper.appendOutput(out, "\n");
                    }
                }

                // The result set is released once the loop ends. Everything written after this
                // uses only the counters, the totals map and the paging helpers.
                rs.release();
                // The HTML footer closes the table, then adds the page selector, the record count
                // and the quantity total.
                if (rpMode == 1) {
                    AppHelper.appendOutput(out, "</tbody></table></div>");
                    AppHelper.appendOutput(out, AppHelper.pageSelectDefault(settings, db, queryInfo, query));
                    AppHelper.appendOutput(out, AppHelper.pagerTotalsHtml(settings, queryInfo,
                            AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"),
                            AppHelper.formatTotal((double) rowCount)));
                    AppHelper.appendOutput(out, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Total Qty"),
                            AppHelper.formatTotal(totalQty)));
                    
                }

                // XML totals are Totals elements with an empty Currency attribute. The
                // per-currency amounts come later with their symbols.
                if (rpMode == 2) {
                    AppHelper.appendOutput(out, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatTotal((double) rowCount) + "\"/>");
                    AppHelper.appendOutput(out, "<Totals Currency=\"\" Name=\"Total Qty\" Value=\"" + AppHelper.formatDecimal(totalQty, 2) + "\"/>");
                }

                // This closes the records array and adds recordcount and TotalQty. The object
                // stays open so per-currency fields can follow before the final brace.
                if (rpMode == 3) {
                    AppHelper.appendOutput(out, ("],\"recordcount\":\"" + rowCount + "\" "
                            + ",\"TotalQty\":\"" + (totalQty) + "\" "
                    ));
                }
                // Summary lines are added only when headlessMode is off, so headless CSV holds
                // just the header and data rows.
                if (rpMode == 8) {
                    if (!settings.headlessMode) {
                        AppHelper.appendOutput(out, "\nRecordCount:," + rowCount + "\n");
                        AppHelper.appendOutput(out, "TotalQty:," + totalQty + "\n");
                        AppHelper.appendOutput(out, AppHelper.buildPageNavCsv(settings, db, queryInfo, query));
                    }
                }

                // Per-currency totals are written only with showCost, because only that path fills
                // the map.
                if (showCost == 1) {
                    // for each currency totals
                    totalsByCurrency.forEach((integer, currencyTotals) -> {
                        if (rpMode == 1) {
                            AppHelper.appendOutput(out, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum (Amount)"), AppHelper.formatAmount(currencyTotals.getAmount(2), settings.getCurrencySymbol(currencyTotals.getCurrency()))));
                        }

                        if (rpMode == 2) {
                            AppHelper.appendOutput(out, ("<Totals    Name=\"Sum (Amount)\"  Currency=\"" + settings.getCurrencySymbol(currencyTotals.getCurrency()) + " \" Value=\"" + AppHelper.formatDecimal(currencyTotals.getAmount(2), 2) + "\"/> " + "\n"));
                        }
                        if (rpMode == 3) {
                            // The JSON key includes the currency id, for example Sum_Amount_2, so
                            // each currency gets its own field. The value is formatted with that
                            // currency's symbol.
                            AppHelper.appendOutput(out, (",\"Sum_Amount_" + currencyTotals.getCurrency() + "\":\"" + AppHelper.formatAmount(currencyTotals.getAmount(2), settings.getCurrencySymbol(currencyTotals.getCurrency())) + "\" "
                            ));
                        }
                        if (rpMode == 8) {
                            if (!settings.headlessMode) {
                                AppHelper.appendOutput(out, ("Sum_Amount_" + currencyTotals.getCurrency() + ":,\"" + AppHelper.formatAmount(currencyTotals.getAmount(2), settings.getCurrencySymbol(currencyTotals.getCurrency())) + "\"" + "\n"
                                ));
                            }
                        }

                        //reset
                        currencyTotals.reset();
                        currencyTotals = null;
                    });
                    // The map is emptied after its totals have been written.
                    totalsByCurrency.clear();
                    totalsByCurrency = null;
                }

                // Closes the XML root only after the row, count and currency totals are written,
                // so the document is well formed.
                if (rpMode == 2) {
                    AppHelper.appendOutput(out, "</data>");
                }

                // This brace closes the JSON object opened with the status field.
                if (rpMode == 3) {
                    AppHelper.appendOutput(out, ("}"));
                }
                break;
            // The autosubmit flag is carried into the form header as "1" when the request holds a
            // value for it, and as an empty string otherwise.
            default:
                // Filter form
                AppHelper.appendFormHeader(out, settings, reqPath, new String[]{"autosubmit", (AppHelper.isPresent(AppHelper.getParamValue(request, "autosubmit")) ? "1" : "")});
                AppHelper.writeRequestFields(request, out, settings);
                
                AppHelper.appendCurrencySelectorOnly(out, settings, reqPath);
                // Each field is pre-filled from the request parameter of the same name when it has
                // text, so a resubmitted form keeps its values. The raw-material picker always
                // starts empty.
                AppHelper.appendLocationPicker(out, settings, (AppHelper.hasText(AppHelper.getParamValue(request, "LocationID")) ? AppHelper.getParamString(request, "LocationID") : ""), true);
                AppHelper.appendTextField(out, settings, "ID", (AppHelper.hasText(AppHelper.getParamValue(request, "ID")) ? AppHelper.getParamString(request, "ID") : ""), AppHelper.translate(settings, "Usage Entry") + "-ID");
                AppHelper.appendTextField(out, settings, "StockID", (AppHelper.hasText(AppHelper.getParamValue(request, "StockID")) ? AppHelper.getParamString(request, "StockID") : ""), AppHelper.translate(settings, settings.getMaterialLabel()) + " " + AppHelper.translate(settings, "Stock") + "-ID");
                AppHelper.appendPicker(out, settings, "rawmaterialpicker", "RawMaterialIDs", "", AppHelper.translate(settings, settings.getMaterialLabel()) + "(s)", false, new String[0]);
                AppHelper.appendTextField(out, settings, "Qty", (AppHelper.hasText(AppHelper.getParamValue(request, "Qty")) ? AppHelper.getParamString(request, "Qty") : ""), AppHelper.translate(settings, "Qty"));
                AppHelper.appendTextField(out, settings, "BatchRefNo", (AppHelper.hasText(AppHelper.getParamValue(request, "BatchRefNo")) ? AppHelper.getParamString(request, "BatchRefNo") : ""), AppHelper.translate(settings, "Batch/Ref-No"));
                AppHelper.appendTextField(out, settings, "Note", (AppHelper.hasText(AppHelper.getParamValue(request, "Note")) ? AppHelper.getParamString(request, "Note") : ""), AppHelper.translate(settings, "Notes"));

                AppHelper.appendWarehousePicker(out, settings, "warehousepicker", "WareHouseID", (AppHelper.hasText(AppHelper.getParamValue(request, "WareHouseID")) ? AppHelper.getParamString(request, "WareHouseID") : ""), AppHelper.translate(settings, settings.wareHouseLabel()), new String[0]);
                // The footer passes mode 4, one of the modes that the switch above leaves without
                // listing output.
                AppHelper.searchBoxFooterWithMode(out, settings, reqPath, 4);
                break;
        }
        // writeOutput runs for every branch with the translated title, the buffer and rpMode. For
        // modes 4 and 5 the buffer it gets is empty.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View RawMaterials Usage"), out, rpMode);
    }

    // Returns the same name as the WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "RawM_StockUsageView";
    }

}
