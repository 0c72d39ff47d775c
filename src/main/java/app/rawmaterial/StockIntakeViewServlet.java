/*
 * Serves raw-material stock intake records as a paged report, or as the search form that drives
 * that report, depending on the rpMode request parameter. For modes 1, 2, 3 and 8 it reads
 * optional filter parameters into a map and builds one SQL string. That string is the pager's
 * select clause, then the intake query from DefaultReport, then the pager's limit clause. It walks
 * the result once and writes an HTML table, XML, JSON or CSV into a single StringBuilder. When
 * cost columns are visible, it also keeps quantity and amount totals per currency bucket and
 * appends them after the rows. Modes 4 and 5 write nothing, any other mode writes the search form,
 * and every path ends by passing the builder to AppHelper.writeOutput.
 */
package app.rawmaterial;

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
 * Mapped to both the bare path and the .jsp-suffixed path, so either URL reaches the same handler
 * and the search form can submit back to itself under either name.
 */
@WebServlet(name = "RawM_StockIntakeView", urlPatterns = {"/RawM_StockIntakeView", "/RawM_StockIntakeView.jsp"})
public class StockIntakeViewServlet extends BaseServlet {
    // Handles every request for this view. All output collects in one local builder that is
    // written only once, at the end. Each branch must therefore leave the builder holding a
    // complete document for its format, with every opened element, array or object closed.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // The session check and the module access check run before any parameter is read or any
        // query is built. The module code is passed as a string and the trailing true as given.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "126", true);
        // scriptName is used only by the search-form branch, as the form target and for the script
        // footer.
        String scriptName = AppHelper.getScriptName(request);
        String sql = "";
        StringBuilder builder = new StringBuilder();
        // Every filter starts as an empty string. Parameters that are absent stay empty, and the
        // hasText checks below then leave them out of the filter map.
        String StartDate = "";
        String StopDate = "";
        String DateObject = "";
        String ID = "";
        String StockID = "";
        String RawMaterialID = "";
        String SupplierID = "";
        String Currency = "";
        String Notes = "";
        String WareHouseID = "";
        String BatchRefNo = "";
        // rpMode selects the output. 1 is an HTML table, 2 is XML, 3 is JSON and 8 is CSV. 4 and 5
        // produce nothing, and any other value falls through to the search form.
        int rpMode = AppHelper.getIntValue(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8:
                // The date range comes from helpers that consult both the request and the session,
                // so a default range may apply even when the request carries no dates.
                StartDate = AppHelper.startDate(request, session);
                StopDate = AppHelper.stopDate(request, session);
                // The location picked in the request is kept apart from the session's
                // allowedLocations; both can end up in the filter map at once.
                String LocationIDVal = AppHelper.locationFilter(request, session, db);
                // currencyOption decides, per row below, whether amounts are converted by the
                // row's rate into one bucket (option 1) or kept in their own currency buckets.
                int currencyOption = AppHelper.getCurrencyOption(request);

                String CurrencyVal = "";
                String ItemName = "";
                String MeasureVal = "";

                // DateRegistered is the default date column. Any non-empty DateObject parameter
                // replaces it, for example DatePurchased from the form's radio buttons.
                DateObject = "DateRegistered";
                if (AppHelper.hasText(AppHelper.getParamValue(request, "DateObject"))) {
                    DateObject = AppHelper.getStringValue(request, "DateObject");
                }
                // A DateObject of -1 turns off date filtering. Both dates are blanked, so the
                // startDate and stopDate keys are never added, although DateObject itself is still
                // stored as "-1".
                if (DateObject.equalsIgnoreCase("-1")) {
                    StartDate = "";
                    StopDate = "";
                }
                // Each optional parameter is read only when isSet reports it present. Otherwise it
                // stays empty and adds no filter.
                ID = AppHelper.isSet(AppHelper.getParamValue(request, "ID")) ? AppHelper.getStringValue(request, "ID") : "";
                StockID = AppHelper.isSet(AppHelper.getParamValue(request, "StockID")) ? AppHelper.getStringValue(request, "StockID") : "";
                SupplierID = AppHelper.isSet(AppHelper.getParamValue(request, "SupplierID")) ? AppHelper.getStringValue(request, "SupplierID") : "";
                RawMaterialID = AppHelper.isSet(AppHelper.getParamValue(request, "RawMaterialID")) ? AppHelper.getStringValue(request, "RawMaterialID") : "";
                WareHouseID = AppHelper.isSet(AppHelper.getParamValue(request, "WareHouseID")) ? AppHelper.getStringValue(request, "WareHouseID") : "";
                Currency = AppHelper.isSet(AppHelper.getParamValue(request, "Currency")) ? AppHelper.getStringValue(request, "Currency") : "";
                Notes = AppHelper.isSet(AppHelper.getParamValue(request, "Notes")) ? AppHelper.getStringValue(request, "Notes") : "";
                BatchRefNo = AppHelper.isSet(AppHelper.getParamValue(request, "BatchRefNo")) ? AppHelper.getStringValue(request, "BatchRefNo") : "";

                // These keys are what the intake query builder receives. Empty values are never
                // stored, so a missing key means no restriction on that field.
                Map<String, String> filters = new HashMap<String, String>();

                if (AppHelper.hasText(ID)) {
                    filters.put("ID", ID);
                }

                if (AppHelper.hasText(StockID)) {
                    filters.put("StockID", StockID);
                }

                if (AppHelper.hasText(SupplierID)) {
                    filters.put("SupplierID", SupplierID);
                }
                if (AppHelper.hasText(LocationIDVal)) {
                    filters.put("LocationID", LocationIDVal);
                }
                // The session's allowed locations are added whatever LocationID was chosen, so a
                // user's location limits apply even with no location selected.
                if (AppHelper.hasText(session.allowedLocations)) {
                    filters.put("LocationIDs", session.allowedLocations);
                }

                if (AppHelper.hasText(RawMaterialID)) {
                    filters.put("RawMaterialID", RawMaterialID);
                }

                if (AppHelper.hasText(WareHouseID)) {
                    filters.put("WareHouseID", WareHouseID);
                }
                // This key is always set to 1, whatever the request holds, so every query built
                // here carries the warehouse-enabled condition.
                filters.put("WareHouseEnabled", "1");

                if (AppHelper.hasText(Notes)) {
                    filters.put("Notes", Notes);
                }

                if (AppHelper.hasText(BatchRefNo)) {
                    filters.put("BatchRefNo", BatchRefNo);
                }

                if (AppHelper.hasText(Currency)) {
                    filters.put("Currency", Currency);
                }

                if (AppHelper.hasText(StartDate)) {
                    filters.put("startDate", StartDate);
                }

                if (AppHelper.hasText(StopDate)) {
                    filters.put("stopDate", StopDate);
                }
                if (AppHelper.hasText(DateObject)) {
                    filters.put("DateObject", DateObject);
                }

                // Only a positive LastUpdate becomes a filter. Zero or a negative value adds
                // nothing.
                int LastIDV = AppHelper.getIntParam(request, "LastUpdate");
                if (LastIDV > 0) {
                    filters.put("LastUpdate", LastIDV + "");
                }

                QueryInfo pager = null;

                if (true) {
                    // The pager, built from the request and session, supplies the select clause
                    // and limit clause used just below. The same pager and SQL are later passed to
                    // the page-navigation helpers.
                    pager = AppHelper.createPager(request, session);
                }

                sql = "SELECT " + pager.getSelectClause();

                // The StockIntakeEditLimit session setting goes to the query builder together with
                // the filters. The SQL is then the pager's select clause, followed by that query
                // body, followed by the pager's limit clause.
                String SettingEditLimit = session.getSettingOrZero("StockIntakeEditLimit");
                sql = sql + DefaultReport.buildDetailedStockIntakeRawmQuery(SettingEditLimit, filters);

                sql = sql + " " + pager.limitClause;

                ResultSetWrapper rts = db.query(sql);

                int showCol = 0;
                // showCol gates every cost column, the per-currency totals and the extra CSV
                // fields. It becomes 1 only when the session allows access right 243.
                if (session.isAccessAllowed(243)) {
                    showCol = 1;
                }

                // In the HTML header, the cost headers and the office-location header are added
                // under the same conditions as the matching row cells, so header and row column
                // counts stay aligned. The st attributes and aggregateable classes are read by the
                // table's client-side sorter.
                if (rpMode == 1) {
                    AppHelper.appendText(builder,
                            "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" st=\"1\">BID</th><th st=\"0\">"
                                    + AppHelper.translateText(session, "Batch/Ref") + "</th>" + "<th class=\"notaggregateable\" st=\"1\">SID</th>"
                                    + "<th st=\"4\">" + AppHelper.translateText(session, "Date Registered") + "</th>" + "<th  st=\"3\">"
                                    + AppHelper.translateText(session, "Date Supplied") + "</th>" + "<th st=\"1\">"
                                    + AppHelper.translateText(session, "Stock") + " ID</th>" + "<th   st=\"0\" >"
                                    + AppHelper.translateText(session, session.getSupplierLabel()) + "</th>" + "<th st=\"0\">"
                                    + AppHelper.translateText(session, session.getMaterialLabel()) + "</th>" + "<th class=\"aggregateable\" st=\"2\" >"
                                    + AppHelper.translateText(session, "Qty") + "</th>"
                                    + (showCol == 1
                                            ? ("<th st=\"2\">" + AppHelper.translateText(session, "Other Cost") + "</th>"
                                                    + "<th st=\"2\">" + AppHelper.translateText(session, "Unit Price") + "</th>"
                                                    + "<th class=\"aggregateable\" st=\"2\" >" + AppHelper.translateText(session, "Amount")
                                                    + "</th>")
                                            : "")
                                    + "  " + "<th  st=\"0\">" + AppHelper.translateText(session, session.getWareHouseLabel()) + "</th>"
                                    + ((session.getMultiOfficeLocation() == 1)
                                            ? ("<th st=\"0\">" + AppHelper.translateText(session, session.getOfficeLocationLabel()) + "</th>")
                                            : "")
                                    + "<th st=\"5\">" + AppHelper.translateText(session, "Reg. By") + "</th>" + "<th st=\"0\">"
                                    + session.getItemNotesLabel() + "</th>" + "</tr>" + "</thead>" + "<tbody>");
                }
                // XML opens the data root and adds page-navigation XML built from the pager and
                // the SQL. The root is closed only after the totals, so the Totals elements sit
                // inside it.
                if (rpMode == 2) {
                    AppHelper.appendText(builder, "<data>" + AppHelper.buildPageNavXml(session, db, pager, sql));
                }

                // JSON opens the outer object with status and navigation members and starts the
                // records array. The array is closed after the rows, and the object after the
                // totals.
                if (rpMode == 3) {
                    AppHelper.appendText(builder, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(session, db, pager, sql) + ",\"records\":[");
                }
                // The CSV header lists the columns in the same order the row code writes them. The
                // four cost columns appear only with showCol, matching the optional tail of each
                // row.
                if (rpMode == 8) {
                    AppHelper.appendText(builder,
                            "ID,DatePurchased,BatchID,StockID,SupplierID,Supplier,RawMaterialID,RawMaterial,Measure,Qty,Notes,BatchRefNo,WareHouse,OfficeLocation,DateRegistered,UserID"
                                    + (showCol == 1 ? ",OtherCost,UnitCostPrice,Amount,Currency" : "") + "");
                    AppHelper.appendText(builder, "\n");
                }

                // rows counts the result rows as they are read. It numbers the SN field, decides
                // where JSON commas go, and feeds every record-count footer.
                int rows = 0;
                int isEditable = 0;
                int showNonEditables = 0;

                if (session.isAccessAllowed(222)) {
                    showNonEditables = 1;
                }
                Map<Integer, CurrencyTotals> fooTotals = new HashMap<Integer, CurrencyTotals>();
                while (rts.next()) {
                    rows++;
                    // isEditable is reset on each row so one editable row does not carry over to
                    // the next. The Editable column is consulted only when access right 222 is
                    // allowed.
                    isEditable = 0;
                    if (showNonEditables == 1) {
                        if (rts.getInt("Editable") == 1) {
                            isEditable = 1;
                        }
                    }

                    // With no conversion, currencyId defaults to 0 and the multiplier to 1. Under
                    // option 1, the row's ToGCRate becomes the multiplier while currencyId stays
                    // 0, so all rows share bucket 0. Otherwise the row's Currency picks the bucket
                    // and the multiplier stays 1. Example: with UnitCostPrice 2.5, Qty 4 and
                    // ToGCRate 1.5, option 1 adds 15 to bucket 0, and any other option adds 10 to
                    // the row's currency bucket.
                    int currencyId = 0;
                    float multiplier = 1f;
                    if (showCol == 1) {
                        switch (currencyOption) {
                            case 1:
                                multiplier = rts.getFloatValue("ToGCRate");
                                break;
                            default:
                                currencyId = rts.getInt("Currency");
                                break;
                        }

                        // Buckets are created the first time a currency id appears, so the map
                        // holds only currencies present in this page of results.
                        CurrencyTotals totalsCurrency = fooTotals.get(currencyId);
                        if (totalsCurrency == null) {
                            totalsCurrency = new CurrencyTotals(currencyId);
                            fooTotals.put(currencyId, totalsCurrency);
                        }
                        // Slot 1 sums the raw Qty without conversion. Slot 2 sums price times
                        // quantity times the multiplier, which is the same formula as each row's
                        // Amount value.
                        totalsCurrency.add(1, rts.getDecimal("Qty"));
                        totalsCurrency.add(2, rts.getDecimal("UnitCostPrice") * rts.getDecimal("Qty") * multiplier);
                    }

                    // Each row gets a fresh counter starting at 1, handed to
                    // formatQuantityRecorded. The counter's value after that call scales the HTML
                    // Other Cost and Unit Price cells, while the Amount cell uses price times
                    // quantity without it.
                    IntCounter counter = new IntCounter(1);

                    // In each HTML row, the batch, stock and supplier cells link to their detail
                    // pages, and text fields pass through escapeXmlAttr. DateRegistered is joined
                    // to DateRegistered_ as one string, while DatePurchased is passed with
                    // DateRegistered_ as a separate argument.
                    if (rpMode == 1) {
                        AppHelper
                                .appendText(builder,
                                        "<tr><td>" + rts.getString("BatchID") + "\t</td>" + "<td><a href=\"RawM_StockIntakePrinter.jsp?_durl=1"
                                                + "&BatchID=" + rts.getString("BatchID") + "\" title=\""
                                                + session.getMaterialLabel() + "-" + session.getIntakeLabel() + ""
                                                + " - " + AppHelper.escapeXmlAttr(rts.getString("BatchRefNo")) + "\" >" + AppHelper.escapeXmlAttr(rts.getString("BatchRefNo")) + "</a></td>"
                                                + "<td>" + rts.getString("ID") + "\t</td>" + "<td>"
                                                + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(),
                                                        rts.getString("DateRegistered") + " " + rts.getString("DateRegistered_"))
                                                + "</td>" + "\t\t<td>" + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(),
                                                        rts.getString("DatePurchased"), rts.getString("DateRegistered_"))
                                                + "</td>" + "<td>" + "<a href=\"RawM_StockCard.jsp?_durl=1"
                                                + "&ID=" + rts.getString("StockID") + "\" title=\"View Stock Card/History with ID:"
                                                + rts.getString("StockID") + "\">" + rts.getString("StockID") + "</a>" + "</td>"
                                                + "<td><a  href=\"Supp_Details.jsp?_durl=1" + "&ID="
                                                + rts.getString("SupplierID") + "\" title=\""
                                                + AppHelper.translateText(session, session.getSupplierLabel()) + " "
                                                + AppHelper.translateText(session, "Details with") + " ID:"
                                                + rts.getString("SupplierID") + "\">"
                                                + "" + AppHelper.escapeXmlAttr(rts.getString("SupplierName")) + "" + "</a>" + "</td>" + "<td>"
                                                + AppHelper.escapeXmlAttr(rts.getString("RawMaterial")) + "</td>" + "<td>"
                                                + AppHelper.formatQuantityRecorded(rts.getDecimal("Qty"), rts.getString("Measure"),
                                                        rts.getString("MeasureC"), counter)
                                                + "</td>"
                                                + (showCol == 1
                                                        ? ("<td>" + AppHelper.formatAmount(rts.getDecimal("OtherCost") * multiplier * counter.getValue(),
                                                                session.getCurrencyHtmlEntityAt(currencyId)) + "</td>" + "<td>"
                                                                + AppHelper.formatAmount(rts.getDecimal("UnitCostPrice") * multiplier * counter.getValue(),
                                                                        session.getCurrencyHtmlEntityAt(currencyId))
                                                                + "</td>" + "<td>"
                                                                + AppHelper.formatAmount(rts.getDecimal("UnitCostPrice") * rts.getDecimal("Qty") * multiplier,
                                                                        session.getCurrencyHtmlEntityAt(currencyId))
                                                                + "</td>")
                                                        : "")
                                                + "<td>" + AppHelper.escapeXmlAttr(rts.getString("WareHouse")) + "</td>"
                                                + ((session.getMultiOfficeLocation() == 1)
                                                        ? ("<td>" + AppHelper.escapeXmlAttr(rts.getString("OfficeLocation")) + "</td>")
                                                        : "")
                                                + "<td>" + rts.getString("UserID") + " : "
                                                + session.getUserFirstName(rts.getInt("UserID")) + "</td>" + "<td>"
                                                + AppHelper.escapeXmlAttr(rts.getString("Notes")) + "</td>" + "</tr>");
                    }

                    // XML writes one self-closing Result element per row, with SN taken from the
                    // running count. Quantities and cost values are formatted to two decimals, and
                    // the cost attributes appear only with showCol.
                    if (rpMode == 2) {
                        AppHelper.appendText(builder,
                                "<Result SN=\"" + rows + "\" " + "ID=\"" + rts.getString("ID") + "\" " + "DatePurchased=\""
                                        + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(),
                                                rts.getString("DatePurchased"), rts.getString("DateRegistered_"))
                                        + "\" " + "BatchID=\"" + rts.getString("BatchID") + "\" " + "StockID=\"" + rts.getString("StockID")
                                        + "\" " + "SupplierID=\"" + rts.getString("SupplierID") + "\" " + "Supplier=\""
                                        + AppHelper.escapeXmlAttr(rts.getString("Supplier")) + "\" " + "RawMaterialID=\""
                                        + rts.getString("RawMaterialID") + "\" " + "RawMaterial=\""
                                        + AppHelper.escapeXmlAttr(rts.getString("RawMaterial")) + "\" " + "Measure=\" "
                                        + rts.getString("Measure") + "\" " + "Qty=\"" + AppHelper.formatDecimal(rts.getDecimal("Qty"), 2)
                                        + "\" " + "Notes=\"" + AppHelper.escapeXmlAttr(rts.getString("Notes")) + "\" " + "BatchRefNo=\""
                                        + AppHelper.escapeXmlAttr(rts.getString("BatchRefNo")) + "\" " + "WareHouse=\""
                                        + AppHelper.escapeXmlAttr(rts.getString("WareHouse")) + "\" " + "OfficeLocation=\""
                                        + AppHelper.escapeXmlAttr(rts.getString("OfficeLocation")) + "\" " + "DateRegistered=\""
                                        + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(),
                                                rts.getString("DateRegistered") + " " + rts.getString("DateRegistered_"))
                                        + "\" " + "UserID=\"" + rts.getString("UserID") + "\" "
                                        + (showCol == 1
                                                ? ("OtherCost=\"" + AppHelper.formatDecimal(rts.getDecimal("OtherCost") * multiplier, 2) + "\" "
                                                        + "UnitCostPrice=\""
                                                        + AppHelper.formatDecimal(rts.getDecimal("UnitCostPrice") * multiplier, 2) + "\" "
                                                        + "Amount=\"" + AppHelper
                                                                .formatDecimal(rts.getDecimal("UnitCostPrice") * rts.getDecimal("Qty") * multiplier, 2)
                                                        + "\" " + "Currency=\"" + session.getCurrencyHtmlEntityAt(currencyId) + "\" ")
                                                : "")
                                        + "/>\t");
                    }

                    // JSON writes a comma before every record except the first. For example, row 1
                    // begins {"SN":"1" and row 2 begins ,{"SN":"2". This keeps the array valid
                    // without trimming afterwards, and string fields pass through
                    // escapeJsonString.
                    if (rpMode == 3) {
                        AppHelper.appendText(builder,
                                ((rows == 1 ? "" : ",") + "{" + "\"SN\":\"" + rows + "\" ") + (",\"ID\":\"" + rts.getString("ID") + "\" ")
                                        + ",\"DatePurchased\":\""
                                        + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(),
                                                rts.getString("DatePurchased"), rts.getString("DateRegistered_"))
                                        + "\" " + ",\"BatchID\":\"" + rts.getString("BatchID") + "\" " + ",\"StockID\":\""
                                        + rts.getString("StockID") + "\" " + ",\"SupplierID\":\"" + rts.getString("SupplierID") + "\" "
                                        + ",\"Supplier\":\"" + AppHelper.escapeJsonString(rts.getString("Supplier")) + "\" "
                                        + ",\"RawMaterialID\":\" " + rts.getString("RawMaterialID") + "\" " + ",\"RawMaterial\":\""
                                        + AppHelper.escapeJsonString(rts.getString("RawMaterial")) + "\" " + ",\"Measure\":\" "
                                        + rts.getString("Measure") + "\" " + ",\"Qty\":\""
                                        + AppHelper.formatDecimal(rts.getDecimal("Qty"), 2) + "\" " + ",\"Notes\":\""
                                        + AppHelper.escapeJsonString(rts.getString("Notes")) + "\" " + ",\"BatchRefNo\":\""
                                        + AppHelper.escapeJsonString(rts.getString("BatchRefNo")) + "\" " + ",\"WareHouse\":\""
                                        + AppHelper.escapeJsonString(rts.getString("WareHouse")) + "\" " + ",\"OfficeLocation\":\""
                                        + AppHelper.escapeJsonString(rts.getString("OfficeLocation")) + "\" " + ",\"DateRegistered\":\""
                                        + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(),
                                                rts.getString("DateRegistered") + " " + rts.getString("DateRegistered_"))
                                        + "\" " + ",\"UserID\":\"" + rts.getString("UserID") + "\" "
                                        + (showCol == 1
                                                ? (",\"OtherCost\":\"" + AppHelper.formatDecimal(rts.getDecimal("OtherCost") * multiplier, 2) + "\" "
                                                        + ",\"UnitCostPrice\":\""
                                                        + AppHelper.formatDecimal(rts.getDecimal("UnitCostPrice") * multiplier, 2) + "\" "
                                                        + ",\"Amount\":\"" + AppHelper
                                                                .formatDecimal(rts.getDecimal("UnitCostPrice") * rts.getDecimal("Qty") * multiplier, 2)
                                                        + "\" " + ",\"Currency\":\"" + session.getCurrencyHtmlEntityAt(currencyId) + "\" "
                                                        + "")
                                                : ""));
                        // The record object is closed in a separate append, after the optional
                        // cost members have been added.
                        AppHelper.appendText(builder, "}");
                    }
                    // Each CSV row follows the header order, with text fields through
                    // escapeCsvField. Qty and the cost values are written as raw numbers rather
                    // than through the two-decimal formatter, and the cost values still include
                    // the multiplier.
                    if (rpMode == 8) {
                        AppHelper.appendText(builder,
                                "" + rts.getString("ID") + "," + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(),
                                        rts.getString("DatePurchased"), rts.getString("DateRegistered_"))
                                        + "," + rts.getString("BatchID") + "," + rts.getString("StockID") + ","
                                        + rts.getString("SupplierID") + "," + AppHelper.escapeCsvField(rts.getString("Supplier")) + ","
                                        + rts.getString("RawMaterialID") + ","
                                        + AppHelper.escapeCsvField(rts.getString("RawMaterial")) + ","
                                        + rts.getString("Measure") + "," + rts.getDecimal("Qty") + ","
                                        + AppHelper.escapeCsvField(rts.getString("Notes")) + ","
                                        + AppHelper.escapeCsvField(rts.getString("BatchRefNo")) + ","
                                        + AppHelper.escapeCsvField(rts.getString("WareHouse")) + ","
                                        + AppHelper.escapeCsvField(rts.getString("OfficeLocation")) + ","
                                        + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(),
                                                rts.getString("DateRegistered") + " " + rts.getString("DateRegistered_"))
                                        + "," + rts.getString("UserID")
                                        + (showCol == 1
                                                ? ("," + rts.getDecimal("OtherCost") * multiplier + ","
                                                        + rts.getDecimal("UnitCostPrice") * multiplier + ","
                                                        + rts.getDecimal("UnitCostPrice") * rts.getDecimal("Qty") * multiplier + ","
                                                        + session.getCurrencyHtmlEntityAt(currencyId))
                                                : ""));
                        AppHelper.appendText(builder, "\n");
                    }
                }
                rts.refreshRows();

                // The HTML table is closed first. The page selector then comes from the same pager
                // and SQL, followed by a total-records line built from rows.
                if (rpMode == 1) {
                    AppHelper.appendText(builder, "</tbody></table></div>");
                    AppHelper.appendText(builder, AppHelper.pageSelectDefault(session, db, pager, sql));
                    AppHelper.appendText(builder, AppHelper.pagerTotalsHtml(session, pager,
                            AppHelper.translateText(session, "Total") + " " + AppHelper.translateText(session, "Records"),
                            AppHelper.formatCount((double) rows)));
                }
                // For XML, the record count is written as a Totals element with an empty Currency
                // attribute, ahead of any per-currency Totals.
                if (rpMode == 2) {
                    AppHelper.appendText(builder, "<Totals Currency=\"\" Name=\"Total Records\" Value=\""
                            + AppHelper.formatCount((double) rows) + "\"/>");
                }

                // JSON closes the records array and adds recordcount. The per-currency totals that
                // follow become further members of the same outer object.
                if (rpMode == 3) {
                    AppHelper.appendText(builder, "],\"recordcount\":\"" + rows + "\" ");
                }

                // In headless mode the CSV footer is skipped, along with the currency totals
                // further down, so the export holds only the header and rows.
                if (rpMode == 8) {
                    if (!session.headlessMode) {
                        AppHelper.appendText(builder, "\nRecordCount:," + rows + "\n");
                        AppHelper.appendText(builder, AppHelper.buildPageNavCsv(session, db, pager, sql));
                    }
                }

                // Totals are written once per currency bucket. The map is a HashMap, so the order
                // in which currencies appear follows the map, not the order the rows were read.
                if (showCol == 1) {
                    fooTotals.forEach(new BiConsumer<Integer, CurrencyTotals>() {
                        @Override
                        public void accept(Integer currency, CurrencyTotals totals) {
                            if (rpMode == 1) {
                                AppHelper.appendText(builder,
                                        AppHelper.totalsHtml(session, AppHelper.translateText(session, "Sum (Qty)"),
                                                AppHelper.formatCount(totals.getTotal(1))));
                                AppHelper
                                        .appendText(builder,
                                                AppHelper.totalsHtml(session, AppHelper.translateText(session, "Sum (Amount)"),
                                                        AppHelper.formatAmount(totals.getTotal(2),
                                                                session.getCurrencyHtmlEntityAt(totals.getCurrency()))));
                            }
                            // XML writes two Totals elements per bucket: one for the quantity sum
                            // and one for the amount sum, the latter carrying the currency entity.
                            if (rpMode == 2) {
                                AppHelper.appendText(builder,
                                        "<Totals    Name=\"Sum (Qty)\" Value=\"" + AppHelper.formatDecimal(totals.getTotal(1), 2)
                                                + "\" />" + "<Totals    Name=\"Sum (Amount)\" " + " Currency=\""
                                                + session.getCurrencyHtmlEntityAt(totals.getCurrency()) + " \"" + " Value=\""
                                                + AppHelper.formatDecimal(totals.getTotal(2), 2) + "\"/> \n");
                            }
                            // JSON keys carry the bucket id as a suffix so several currencies can
                            // coexist. Under currency option 1 the only keys are Sum_Qty_0 and
                            // Sum_Amount_0.
                            if (rpMode == 3) {
                                AppHelper.appendText(builder,
                                        ",\"Sum_Qty_" + totals.getCurrency() + "\":\""
                                                + AppHelper.formatDecimal(totals.getTotal(1), 2) + "\" " + ",\"Sum_Amount_"
                                                + totals.getCurrency() + "\":\""
                                                + AppHelper.formatAmount(totals.getTotal(2),
                                                        session.getCurrencyHtmlEntityAt(totals.getCurrency()))
                                                + "\" ");
                            }
                            // The CSV totals lines use the same Sum_Qty_ and Sum_Amount_ naming as
                            // the JSON keys, and are written only outside headless mode.
                            if (rpMode == 8) {
                                if (!session.headlessMode) {
                                    AppHelper.appendText(builder,
                                            "Sum_Qty_" + totals.getCurrency() + ":,\""
                                                    + AppHelper.formatDecimal(totals.getTotal(1), 2) + "\"\n" + "Sum_Amount_"
                                                    + totals.getCurrency() + ":,\""
                                                    + AppHelper.formatAmount(totals.getTotal(2),
                                                            session.getCurrencyHtmlEntityAt(totals.getCurrency()))
                                                    + "\"\n");
                                }
                            }

                            // Each bucket is cleared once its totals have been written.
                            totals.clear();
                            totals = null;
                        }
                    });
                    // The map is emptied after every bucket has been written, so no totals carry
                    // beyond this request.
                    fooTotals.clear();
                    fooTotals = null;
                }

                rts.refreshRows();

                // The XML root is closed only after the totals, so both Totals kinds stay inside
                // it.
                if (rpMode == 2) {
                    AppHelper.appendText(builder, "</data>");
                }
                // The outer JSON object is closed last, after recordcount and any per-currency
                // members.
                if (rpMode == 3) {
                    AppHelper.appendText(builder, "}");
                }
                break;
            // Modes 4 and 5 leave the builder empty but still reach writeOutput below.
            case 4:
            case 5:
                break;
            default:
                // The search form's autosubmit value is carried through as 1 whenever the
                // request's autosubmit parameter has text, and as empty otherwise.
                AppHelper.writeFormOpen(builder, session, scriptName, new String[] { "autosubmit",
                        (AppHelper.hasText(AppHelper.getParamValue(request, "autosubmit")) ? "1" : "") });
                AppHelper.writeSearchFields(request, builder, session);
                // The date-column radio buttons submit DateRegistered or DatePurchased, the values
                // the report branch accepts as DateObject. DateRegistered is pre-checked, which
                // matches the report's default.
                AppHelper.appendCategoryPickerWithValue(builder, session, AppHelper.translateText(session, "Date") + " "
                        + AppHelper.translateText(session, "parameter") + " " + AppHelper.translateText(session, "to") + " "
                        + AppHelper.translateText(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  "
                                + ("checked" + "    ") + "/>Date Registered &nbsp;&nbsp;&nbsp;&nbsp;"
                                + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DatePurchased\"  "
                                + "" + "/>Date Supplied \n");

                // Each form field is pre-filled from the current request, so submitting the form
                // again keeps the filters already chosen.
                AppHelper.appendCurrencySelector(builder, session,
                        AppHelper.isSet(AppHelper.getParamValue(request, "Currency"))
                                ? AppHelper.getStringValue(request, "Currency")
                                : "");
                AppHelper.appendLocationPicker(builder, session,
                        AppHelper.isSet(AppHelper.getParamValue(request, "LocationID"))
                                ? AppHelper.getStringValue(request, "LocationID")
                                : "", true);
                AppHelper.appendTextInput(builder, session, "ID",
                        AppHelper.isSet(AppHelper.getParamValue(request, "ID"))
                                ? AppHelper.getStringValue(request, "ID")
                                : "",
                        AppHelper.translateText(session, "Stock-Intake") + "-ID");
                AppHelper.appendTextInput(builder, session, "StockID",
                        AppHelper.isSet(AppHelper.getParamValue(request, "StockID"))
                                ? AppHelper.getStringValue(request, "StockID")
                                : "",
                        AppHelper.translateText(session, session.getMaterialLabel()) + " "
                                + AppHelper.translateText(session, "Stock") + "-ID");
                AppHelper.appendTextInput(builder, session, "BatchRefNo",
                        AppHelper.isSet(AppHelper.getParamValue(request, "BatchRefNo"))
                                ? AppHelper.getStringValue(request, "BatchRefNo")
                                : "",
                        AppHelper.translateText(session, "Batch/Ref-No"));
                AppHelper.appendTextInput(builder, session, "Notes",
                        AppHelper.isSet(AppHelper.getParamValue(request, "Notes"))
                                ? AppHelper.getStringValue(request, "Notes")
                                : "",
                        session.getItemNotesLabel());
                // The picker field names match the parameter names the report branch reads, so a
                // chosen warehouse, material or supplier flows straight into the filter map.
                AppHelper.appendPicker(builder, session, "warehousepicker", "WareHouseID",
                        AppHelper.isSet(AppHelper.getParamValue(request, "WareHouseID"))
                                ? AppHelper.getStringValue(request, "WareHouseID")
                                : "",
                        AppHelper.translateText(session, session.getWareHouseLabel()), new String[] {});
                AppHelper.appendPicker(builder, session, "rawmaterialpicker", "RawMaterialID",
                        AppHelper.isSet(AppHelper.getParamValue(request, "RawMaterialID"))
                                ? AppHelper.getStringValue(request, "RawMaterialID")
                                : "",
                        AppHelper.translateText(session, session.getMaterialLabel()), new String[] {});
                AppHelper.appendPicker(builder, session, "supplierpicker", "SupplierID",
                        AppHelper.isSet(AppHelper.getParamValue(request, "SupplierID"))
                                ? AppHelper.getStringValue(request, "SupplierID")
                                : "",
                        AppHelper.translateText(session, session.getSupplierLabel()), new String[] {});
                // The form is finished with the script name and the literal 4, as given.
                AppHelper.writeScriptFooter(builder, session, scriptName, 4);
                break;

        }
        // The page title is built from the material and intake labels and then translated. rpMode
        // is passed on with the builder so the writer receives the same mode that chose the
        // format.
        AppHelper.writeOutput(request, response, db, session,
                AppHelper.translateText(session,
                        "View " + session.getMaterialLabel() + " " + session.getIntakeLabel() + " Item"),
                builder, rpMode);

    }

    // Returns the same name the servlet is registered under in its annotation.
    @Override
    public String getServletInfo() {
        return "RawM_StockIntakeView";
    }
}
