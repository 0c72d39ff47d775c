/*
 * Lists purchase order line items as an HTML table, XML, JSON or CSV, or shows the filter form
 * that drives those listings, and hands whatever it builds to a single output call at the end. For
 * a listing, request values and the session's allowed locations are gathered into a parameter map.
 * That map is turned into one paged query, and each returned row is rendered in the requested
 * format while its quantity and amount are added to a total per currency bucket. Format-specific
 * headers come before the row loop, and footers and totals after it. All text goes into one
 * StringBuilder, so the opening markup, rows, totals and closing markup must be appended in
 * exactly that order for the XML and JSON to stay well formed.
 */
package app.purchaseorder;

import app.session.SessionSettings;

import app.error.CurrencyTotals;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "POrder_ViewItems", urlPatterns = {"/POrder_ViewItems", "/POrder_ViewItems.jsp"})
public class PurchaseOrderItemsServlet extends BaseServlet {

    @Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // The session is checked before the module access check, and both run before any request
        // parameter is read or any query is built.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess2(request, settings, db, "155", true);

        String scriptName = AppHelper.getScriptName(request);
        String SQLQuery = "";
        StringBuilder out = new StringBuilder();
        // Any value other than those listed below falls to the default branch, which renders the
        // filter form instead of data.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            // 1 = HTML page, 2 = XML, 3 = JSON, 8 = CSV
            case 1:
            case 2:
            case 3:
            case 8:{
                // Start, stop and location come from shared helpers, so the date range and
                // location here follow the same rules as other listings built on them.
                String start = AppHelper.startDate(request, settings);
                String stop = AppHelper.stopDate(request, settings);
                String Location = AppHelper.locationFilter(request, settings, db);
                int CurrencyDisplayOption = AppHelper.getCurrencyOption(request);
                AppHelper.currencySelectSql(CurrencyDisplayOption);

                // The date column used for filtering defaults to DateRegistered and is replaced
                // only when the request's DateObject value is not blank.
                String $lvDateObject = "";
                $lvDateObject = "DateRegistered";
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject"))) {
                    $lvDateObject = AppHelper.getRequestText(request, "DateObject");
                }
                // A DateObject of -1 clears both dates, and the blank-value checks below then
                // leave startDate and stopDate out of the parameter map, so no date range is
                // passed to the query builder.
                if ($lvDateObject.equalsIgnoreCase("-1")) {//pick all dates
                    start = "";
                    stop = "";
                }

                // Each optional filter stays an empty string unless the request value passes
                // isNotNullString, and the isNotBlank checks below then drop empty ones from the
                // map.
                String ID = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
                    ID = AppHelper.getRequestText(request, "ID");
                }
                String SupplierID = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SupplierID"))) {
                    SupplierID = AppHelper.getRequestText(request, "SupplierID");
                }
                String Item = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Item"))) {
                    Item = AppHelper.getRequestText(request, "Item");
                }
                String Currency = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency"))) {
                    Currency = AppHelper.getRequestText(request, "Currency");
                }
                // Holds only filters that have a value, so the query builder can apply just the
                // filters present in the map.
                Map<String, String> pageParams = new HashMap<>();

                if (AppHelper.isNotBlank(ID)) {
                    pageParams.put("ID", ID);
                }
                if (AppHelper.isNotBlank(SupplierID)) {
                    pageParams.put("SupplierID", SupplierID);
                }
                if (AppHelper.isNotBlank(Location)) {
                    pageParams.put("LocationID", Location);
                }
                // The session's allowed locations are added whether or not the request chose a
                // location, so the query builder gets both the chosen LocationID and the permitted
                // set.
                if (AppHelper.isNotBlank(settings.allowedLocations)) {
                    pageParams.put("LocationIDs", settings.allowedLocations);
                }
                if (AppHelper.isNotBlank(Item)) {
                    pageParams.put("Item", Item);
                }
                if (AppHelper.isNotBlank(Currency)) {
                    pageParams.put("Currency", Currency);
                }
                if (AppHelper.isNotBlank(start)) {
                    pageParams.put("startDate", start);
                }
                if (AppHelper.isNotBlank(stop)) {
                    pageParams.put("stopDate", stop);
                }

                if (AppHelper.isNotBlank($lvDateObject)) {
                    pageParams.put("DateObject", $lvDateObject);
                }
                // LastUpdate is passed on only when positive, so zero or a missing value adds no
                // filter.
                int LastUpdate = AppHelper.getIntValue(request, "LastUpdate");
                if (LastUpdate > 0) {
                    pageParams.put("LastUpdate", LastUpdate + "");
                }

                // The pager supplies both the hint placed right after SELECT and the limit clause,
                // so the rows read below are only the current page.
                QueryInfo pager = AppHelper.createPager(request, settings);
                SQLQuery = "SELECT " + pager.selectHint() + DefaultReport.purchaseOrderQuery(pageParams);
                // The limited query text is kept because the page navigation helpers for HTML,
                // XML, JSON and CSV all receive it along with the pager.
                String rootSQLQuery = SQLQuery + " " + pager.limitClause;
                ResultSetWrapper rsPageItems = db.query(rootSQLQuery);
                // Counts the rows read from the limited query, so it is a count for this page. It
                // also serves as the serial number in XML and JSON and decides where JSON commas
                // go.
                int RecordCount = 0;

                if (rpMode == 1) {
                    // Office location gets a header cell only when multi-office location is 1, the
                    // same test the row cells use, which keeps header and body column counts
                    // equal.
                    AppHelper.appendText(out, "<div  class=\"scrolldiv table-responsive\">" +
                            "<table class=\"advtablesorter table table-condensed table-striped table-hover\" " + ">" +
                            "<thead><tr>             " +
                            "<th class=\"notaggregateable\" st=\"1\">" + AppHelper.translate(settings, "Order ID") + "</th>" +
                            "<th  st=\"4\">" + AppHelper.translate(settings, "Date Registered") + "</th>" +
                            "<th st=\"3\">" + AppHelper.translate(settings, "Date of Order") + "</th>" +
                            "<th st=\"0\">" + AppHelper.translate(settings, "Item") + "</th>" +
                            "<th class=\"aggregateable\" st=\"2\" >" + AppHelper.translate(settings, "Qty") + "</th>" +
                            "<th st=\"2\">" + AppHelper.translate(settings, "Unit Price") + "</th>" +
                            "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Amount") + "</th>" +
                            "<th  st=\"0\">" + AppHelper.translate(settings, settings.getSupplierLabel()) + "</th>" +
                            ((settings.getMultiOfficeLocation() == 1) ? "<th st=\"0\">" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "</th>" : "") +
                            "<th st=\"5\">" + AppHelper.translate(settings, "Reg By") + "</th>" +
                            "</tr></thead>" +
                            "<tbody>");
                }
                if (rpMode == 2) {
                    // The navigation XML follows the opening data element directly, and the rows
                    // are appended after it.
                    AppHelper.appendText(out, "<data>" + AppHelper.buildPageNavXml(settings, db, pager, rootSQLQuery));
                }
                if (rpMode == 3) {
                    // The JSON object is opened with status and navigation fields, and the records
                    // array is left open for the rows and closed after the loop.
                    AppHelper.appendText(out, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, pager, rootSQLQuery) + ",\"records\":[");
                }

                if (rpMode == 8) {
                    // The 18 header names are in the same order as the 18 values written for each
                    // CSV row further down.
                    AppHelper.appendText(out, "ID,POrderID,DateofOrder,SupplierID,Supplier,SupplierName,Item,Measure,ItemID,ItemType,Qty,OfficeLocation,DateRegistered,UserID,UserStaffName,UnitCostPrice,Amount,Currency");
                    AppHelper.appendText(out, "\n");
                }

                // Maps a currency bucket key to its running quantity and amount totals. With a
                // currency display option of 1 every row uses key 0. Otherwise rows are keyed by
                // their own Currency column, so two rows in currencies 1 and 2 give two buckets
                // and two sets of totals.
                Map<Integer, CurrencyTotals> pageTotals = new HashMap<>();

                while (rsPageItems.next()) {
                    RecordCount++;
                    // Defaults are a factor of 1 and bucket 0, so only one of the two is ever
                    // changed for a row, depending on the display option.
                    float currencyFactor = 1f;
                    int CIndex = 0;

                    // Option 1 multiplies prices by the row's ToGCRate and keeps every row in
                    // bucket 0. For example, unit price 10, qty 3 and rates 2.0 and 0.5 give
                    // amounts 60 and 15, both added to bucket 0. Any other option keeps the factor
                    // at 1 and picks the bucket from the row's Currency.
                    switch (CurrencyDisplayOption) {
                        case 1:
                            currencyFactor = rsPageItems.getRoundedFloat("ToGCRate");
                            break;
                        default:
                            CIndex = rsPageItems.getInt("Currency");
                            break;
                    }

                    // Each bucket is created on the first row that needs it and reused for later
                    // rows with the same key.
                    CurrencyTotals totals = pageTotals.get(CIndex);
                    if (totals == null) {
                        totals = new CurrencyTotals(CIndex);
                        pageTotals.put(CIndex, totals);
                    }

                    // column 1 = quantity, column 2 = amount
                    totals.add(1, rsPageItems.getRoundedDouble("Qty"));
                    // The amount is computed the same way as the displayed Amount: unit price
                    // times qty times factor, so 12.5 × 4 × 1 adds 50.
                    totals.add(2, rsPageItems.getRoundedDouble("UnitCostPrice") * rsPageItems.getRoundedDouble("Qty") * currencyFactor);

                    // The row's own Item and UOM are used unless the row has a positive ItemID, in
                    // which case the name and measure are replaced from a lookup table.
                    String itemNameDisplay = rsPageItems.getString("Item");
                    String itemDisplayUOM = rsPageItems.getString("UOM");
                    if(rsPageItems.getInt("ItemID")>0) {
                        // ItemType 2 reads the rawmaterials table, and every other type with a
                        // positive ItemID reads products. That makes one extra query per such row.
                        if (rsPageItems.getInt("ItemType") == 2) {//RawMaterial
                            String lookupSQLQuery = "select `Name`,`Measure` from `rawmaterials` where `ID`=" + rsPageItems.getString("ItemID");
                            ResultSetWrapper rsTRawMaterials = db.query(lookupSQLQuery);
                            // Only the first row of the lookup result is read, and refreshRows is
                            // called once name and measure have been copied out.
                            rsTRawMaterials.next();
                            itemNameDisplay = rsTRawMaterials.getString("Name");
                            itemDisplayUOM = rsTRawMaterials.getString("Measure");
                            rsTRawMaterials.refreshRows();
                        } else   {
                            //find the product details
                            String lookupSQLQuery = "select `Name`,`Measure` from `products` where `ID`=" + rsPageItems.getString("ItemID");
                            ResultSetWrapper rsTProducts = db.query(lookupSQLQuery);
                            rsTProducts.next();
                            itemNameDisplay = rsTProducts.getString("Name");
                            itemDisplayUOM = rsTProducts.getString("Measure");
                            rsTProducts.refreshRows();

                        }
                    }

                    if (rpMode == 1) {
                        // The order ID cell opens a print popup for that order, and the same
                        // POrderID appears in the popup call, its title and the link text.
                        AppHelper.appendText(out, "<tr><td><a onclick=\"loadPrintPop('POrder_Printer.jsp?_durl=1&ID=" + rsPageItems.getString("POrderID") + "','Print Purchase Order with ID:" + rsPageItems.getString("POrderID") + "')\" title=\"Print Purchase Order with ID:" + rsPageItems.getString("POrderID") + "\">" + (rsPageItems.getString("POrderID")) + "</a></td>");
                        // DateRegistered and DateRegistered_ are joined with a space and formatted
                        // as one date-time in the session's time zone and date format.
                        AppHelper.appendText(out, "<td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rsPageItems.getString("DateRegistered") + " " + rsPageItems.getString("DateRegistered_")) + "</td>");
                        AppHelper.appendText(out, "<td>" + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rsPageItems.getString("DateofOrder"), rsPageItems.getString("DateRegistered_")) + "</td>");
                        // Item and supplier names go through escapeXmlAttr before being placed in
                        // the table cells.
                        AppHelper.appendText(out, "<td>" + AppHelper.escapeXmlAttr(itemNameDisplay) + "</td>"
                        + "<td>" + AppHelper.formatQuantity(rsPageItems.getRoundedDouble("Qty"), itemDisplayUOM) + "</td>"
                        + "<td>" + AppHelper.formatAmount(rsPageItems.getRoundedDouble("UnitCostPrice") * currencyFactor, settings.getCurrencyHtmlEntityAt(CIndex)) + "</td>"
                        + "<td>" + AppHelper.formatAmount(rsPageItems.getRoundedDouble("UnitCostPrice") * rsPageItems.getRoundedDouble("Qty") * currencyFactor, settings.getCurrencyHtmlEntityAt(CIndex)) + "</td>");
                        // The supplier name links to the supplier details page for that
                        // SupplierID, and the tooltip uses the translated supplier label.
                        AppHelper.appendText(out, "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + (rsPageItems.getString("SupplierID")) + "\" title=\"" + AppHelper.translate(settings, settings.getSupplierLabel()) + " " + AppHelper.translate(settings, "Details with") + " ID:" + (rsPageItems.getString("SupplierID")) + "\">"
                        + "" + AppHelper.escapeXmlAttr(rsPageItems.getString("SupplierName")) + "" + "</a>" + "</td>"
                        + ((settings.getMultiOfficeLocation() == 1) ? "<td>" + AppHelper.escapeXmlAttr(rsPageItems.getString("OfficeLocation")) + "</td>" : "")
                        + "<td>" + rsPageItems.getString("UserID") + " : " + AppHelper.escapeXmlAttr(settings.getUserFirstName(rsPageItems.getInt("UserID"))) + "</td>" + "</tr>");
                    }

                    if (rpMode == 2) {
                        // Each row becomes one self-closing Result element, and SN carries
                        // RecordCount as its position on this page.
                        AppHelper.appendText(out, "<Result SN=\"" + RecordCount + "\" "
                                + "ID=\"" + rsPageItems.getString("ID_") + "\" "
                                + "POrderID=\"" + rsPageItems.getString("POrderID") + "\" "
                                + "DateofOrder=\"" + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rsPageItems.getString("DateofOrder"), rsPageItems.getString("DateRegistered_")) + "\" "
                                + "SupplierID=\"" + rsPageItems.getString("SupplierID") + "\" "
                                + "Supplier=\"" + AppHelper.escapeXmlAttr(rsPageItems.getString("Supplier")) + "\" "
                                + "Item=\"" + AppHelper.escapeXmlAttr(itemNameDisplay) + "\" "
                                + "Measure=\" " + itemDisplayUOM + "\" "
                                + "ItemID=\"" + rsPageItems.getString("ItemID") + "\" "
                                + "ItemType=\"" + (rsPageItems.getString("ItemType")) + "\" "
                                + "Qty=\"" + AppHelper.formatDecimal(rsPageItems.getRoundedDouble("Qty"), 2) + "\" "
                                + "OfficeLocation=\"" + AppHelper.escapeXmlAttr(rsPageItems.getString("OfficeLocation")) + "\" "
                                + "DateRegistered=\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rsPageItems.getString("DateRegistered") + " " + rsPageItems.getString("DateRegistered_")) + "\" "
                                + "UserID=\"" + rsPageItems.getString("UserID") + "\" "
                                + "UserStaffName=\"" + AppHelper.escapeXmlAttr(settings.getUserFirstName(rsPageItems.getInt("UserID"))) + "\" "
                                + "UnitCostPrice=\"" + (AppHelper.formatDecimal(rsPageItems.getRoundedDouble("UnitCostPrice") * currencyFactor, 2)) + "\" "
                                + "Amount=\"" + (AppHelper.formatDecimal(rsPageItems.getRoundedDouble("UnitCostPrice") * rsPageItems.getRoundedDouble("Qty") * currencyFactor, 2)) + "\" "
                                + "Currency=\"" + settings.getCurrencyHtmlEntityAt(CIndex) + "\" "
                                + "/>");
                    }

                    if (rpMode == 3) {
                        // No comma is written before the first record, so the second record starts
                        // with a comma and the array stays valid JSON.
                        AppHelper.appendText(out, ((RecordCount == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + RecordCount + "\" "
                                + ",\"ID\":\"" + (rsPageItems.getString("ID_")) + "\" "
                                + ",\"POrderID\":\"" + rsPageItems.getString("POrderID") + "\" "
                                + ",\"DateofOrder\":\"" + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rsPageItems.getString("DateofOrder"), rsPageItems.getString("DateRegistered_")) + "\" "
                                + ",\"SupplierID\":\"" + rsPageItems.getString("SupplierID") + "\" "
                                + ",\"Supplier\":\"" + AppHelper.escapeJson(rsPageItems.getString("Supplier")) + "\" "
                                + ",\"Item\":\"" + AppHelper.escapeJson(itemNameDisplay) + "\" "
                                + ",\"Measure\":\" " + itemDisplayUOM + "\" "
                                + ",\"ItemID\":\"" + rsPageItems.getString("ItemID") + "\" "
                                + ",\"ItemType\":\"" + rsPageItems.getString("ItemType") + "\" "
                                + ",\"Qty\":\"" + AppHelper.formatDecimal(rsPageItems.getRoundedDouble("Qty"), 2) + "\" "
                                + ",\"OfficeLocation\":\"" + AppHelper.escapeJson(rsPageItems.getString("OfficeLocation")) + "\" "
                                + ",\"DateRegistered\":\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rsPageItems.getString("DateRegistered") + " " + rsPageItems.getString("DateRegistered_")) + "\" "
                                + ",\"UserID\":\"" + rsPageItems.getString("UserID") + "\" "
                                + ",\"UserStaffName\":\"" + AppHelper.escapeJson(settings.getUserFirstName(rsPageItems.getInt("UserID"))) + "\" "
                                + ",\"UnitCostPrice\":\"" + (AppHelper.formatDecimal(rsPageItems.getRoundedDouble("UnitCostPrice") * currencyFactor, 2)) + "\" "
                                + ",\"Amount\":\"" + (AppHelper.formatDecimal(rsPageItems.getRoundedDouble("UnitCostPrice") * rsPageItems.getRoundedDouble("Qty") * currencyFactor, 2)) + "\" "
                                + ",\"Currency\":\"" + settings.getCurrencyHtmlEntityAt(CIndex) + "\" "
                        );
                        AppHelper.appendText(out, "}");
                    }

                    if (rpMode == 8) {//Export as CSV
                        // Text fields that may contain commas go through escapeCsv, while numbers
                        // and IDs are written as they come. Prices here are raw products rather
                        // than values formatted to 2 decimals.
                        AppHelper.appendText(out, "" + rsPageItems.getString("ID_") + ","
                        + rsPageItems.getString("POrderID") + ","
                        + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rsPageItems.getString("DateofOrder"), rsPageItems.getString("DateRegistered_")) + ","
                        + rsPageItems.getString("SupplierID") + ","
                        + AppHelper.escapeCsv(rsPageItems.getString("Supplier")) + ","
                        + AppHelper.escapeCsv(rsPageItems.getString("SupplierName")) + ","
                        + AppHelper.escapeCsv(itemNameDisplay) + ","
                        + itemDisplayUOM + ","
                        + rsPageItems.getString("ItemID") + ","
                        + rsPageItems.getString("ItemType") + ","
                        + rsPageItems.getRoundedDouble("Qty") + ","
                        + AppHelper.escapeCsv(rsPageItems.getString("OfficeLocation")) + ","
                        + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rsPageItems.getString("DateRegistered") + " " + rsPageItems.getString("DateRegistered_")) + ","
                        + rsPageItems.getString("UserID") + ","
                        + AppHelper.escapeCsv(settings.getUserFirstName(rsPageItems.getInt("UserID"))) + ","
                        + (rsPageItems.getRoundedDouble("UnitCostPrice") * currencyFactor) + ","
                        + (rsPageItems.getRoundedDouble("UnitCostPrice") * rsPageItems.getRoundedDouble("Qty") * currencyFactor) + ","
                        + settings.getCurrencyHtmlEntityAt(CIndex));
                        AppHelper.appendText(out, "\n");
                    }

                }

                // Called after the loop has read every row on the page, before any footer or
                // totals are written.
                rsPageItems.refreshRows();

                if (rpMode == 1) {
                    AppHelper.appendText(out, "</tbody></table></div>");
                    // The closed table is followed by the page selector and a total-records line,
                    // both built from the same pager and limited query.
                    AppHelper.appendText(out, AppHelper.pageSelectDefault(settings, db, pager, rootSQLQuery));
                    AppHelper.appendText(out, AppHelper.pagerTotalsHtml(settings, pager,
                            AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"),
                            AppHelper.formatNumberValue((double) RecordCount)));
                }

                if (rpMode == 2) {
                    // The XML record total has an empty currency, unlike the per-currency totals
                    // appended below.
                    AppHelper.appendText(out, "<Totals Currency=\"\" Name=\"Total Purchase Order\" Value=\"" + AppHelper.formatNumberValue((double) RecordCount) + "\"/>");
                }

                if (rpMode == 3) {//JSON
                    // The records array is closed here, so the per-currency sums written later
                    // become top-level keys of the same object.
                    AppHelper.appendText(out, "],\"recordcount\":\"" + RecordCount + "\" ");
                }

                // In headless mode the CSV output ends after the data rows, with no record count,
                // navigation or sums.
                if (rpMode == 8 && !settings.headlessMode) {
                    AppHelper.appendText(out, "\nRecordCount:," + RecordCount + "\n");
                    AppHelper.appendText(out, AppHelper.buildPageNavCsv(settings, db, pager, rootSQLQuery));
                }

                // One set of sums is written per currency bucket, in HashMap iteration order,
                // which the map does not fix. In JSON and CSV the bucket key becomes a name
                // suffix, so bucket 0 gives Sum_Qty_0 and Sum_Amount_0.
                pageTotals.forEach((k, totals) -> {

                    if (rpMode == 1) {
                        AppHelper.appendText(out, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum (Qty)"), AppHelper.formatNumberValue(totals.valueAt(1))));
                        AppHelper.appendText(out, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum (Amount)"), AppHelper.formatAmount(totals.valueAt(2), settings.getCurrencyHtmlEntityAt(totals.currencyId()))));
                    }

                    if (rpMode == 2) {
                        // Quantity and amount sums are written as two Totals elements, and the
                        // amount one also carries the bucket's currency entity.
                        AppHelper.appendText(out, "<Totals "
                                + "   Name=\"Sum (Qty)\" Value=\"" + AppHelper.formatDecimal(totals.valueAt(1), 2) + "\" />"
                                + "<Totals "
                                + "   Name=\"Sum (Amount)\" " + " Currency=\"" + settings.getCurrencyHtmlEntityAt(totals.currencyId()) + " \"" + " Value=\"" + AppHelper.formatDecimal(totals.valueAt(2), 2) + "\"/> \n");
                    }

                    if (rpMode == 3) {
                        AppHelper.appendText(out, ",\"Sum_Qty_" + totals.currencyId() + "\":\"" + AppHelper.formatDecimal(totals.valueAt(1), 2) + "\" "
                        + ",\"Sum_Amount_" + totals.currencyId() + "\":\"" + AppHelper.formatAmount(totals.valueAt(2), settings.getCurrencyHtmlEntityAt(totals.currencyId())) + "\" ");
                    }
                    if (rpMode == 8 && !settings.headlessMode) {
                        AppHelper.appendText(out, "Sum_Qty_" + totals.currencyId() + ":,\"" + AppHelper.formatDecimal(totals.valueAt(1), 2) + "\"\n"
                        + "Sum_Amount_" + totals.currencyId() + ":,\"" + AppHelper.formatAmount(totals.valueAt(2), settings.getCurrencyHtmlEntityAt(totals.currencyId())) + "\"\n");
                    }

                    // Each bucket is reset once its totals have been written, so nothing from it
                    // carries past this request.
                    totals.reset();
                    totals = null;
                });

                pageTotals.clear();
                pageTotals = null;

                // The data element and the JSON object are closed last, after every row, count and
                // sum has been appended.
                if (rpMode == 2) {//XML
                    AppHelper.appendText(out, "</data>");
                }
                if (rpMode == 3) {//JSON
                    AppHelper.appendText(out, "}");
                }

                break;
            }
            // These two modes add nothing to the buffer, so the output call below receives an
            // empty buffer with that mode.
            case 4:
            case 5:
                break;
            default: {
                // The form's autosubmit value is 1 only when the request already carries a
                // non-blank autosubmit, so a resubmitted form keeps that flag.
                AppHelper.appendFormFields(out, settings, scriptName, new String[]{
                	"autosubmit", (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "autosubmit"))) ? "1" : "", "id",scriptName+ "Stockintakeviewform"});
                AppHelper.writeRequestFields(request, out, settings);
                // The radio pair sets the DateObject value read above, and DateRegistered is
                // checked by default to match the default used for listings.
                AppHelper.appendLabeledHtml(out, settings, AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "parameter") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  "+(""+"checked")+"    />Date Registered"+" &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateofOrder\"  "+(("")+"")+"/>Date of Order"+" \n");
                // Each filter field is refilled from the matching request value when
                // isNotNullString passes, otherwise from an empty string, so a redisplayed form
                // keeps what the user entered.
                AppHelper.appendCurrencySelector(out, settings, (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency"))) ? AppHelper.getRequestText(request, "Currency") : "");
                AppHelper.appendLocationField(out, settings, (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "LocationID"))) ? AppHelper.getRequestText(request, "LocationID") : "");
                AppHelper.appendTextFilter(out, settings, "ID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) ? AppHelper.getRequestText(request, "ID") : "", AppHelper.translate(settings, "Purchase Order") + "-ID");
                AppHelper.appendTextFilter(out, settings, "Item", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Item"))) ? AppHelper.getRequestText(request, "Item") : "", AppHelper.translate(settings, "Item"));
                AppHelper.appendPickerField(out, settings, "supplierpicker", "SupplierID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SupplierID"))) ? AppHelper.getRequestText(request, "SupplierID") : "", AppHelper.translate(settings, settings.getSupplierLabel()), new String[0]);
                AppHelper.writeFormFooter(out, settings, scriptName, 4);
            }
            break;
        }

        // Every branch ends here, and the mode is passed with the buffer so the one call can emit
        // the form, an empty result or any data format under the translated page title.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View Purchase Order Items"), out, rpMode);
    }

    @Override
	public String getServletInfo() {
        return "Whou_View";
    }
}
