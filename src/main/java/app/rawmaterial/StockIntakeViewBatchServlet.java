/*
 * Lists stock-intake batch records (supplier, warehouse, office location, dates, registering user
 * and, with access, cost and payment amounts) either as a filter form or as one page of results.
 * renderPage branches on the rpMode request value: modes 1, 2, 3 and 8 collect filters from the
 * request into a map, run one paged query, and write each row as HTML, XML, JSON or CSV into a
 * single StringBuilder, summing amounts per currency as rows go by. The footers and per-currency
 * sums are written only after the row loop, because they depend on the final record count and
 * totals. Any other mode except 4 and 5 renders a search form that posts back the request names
 * the report branch reads. Every branch ends by handing the builder to AppHelper.writeOutput.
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

/**
 * RawM_StockIntakeViewBatch
 */
@WebServlet(name = "RawM_StockIntakeViewBatch", urlPatterns = {"/RawM_StockIntakeViewBatch", "/RawM_StockIntakeViewBatch.jsp"})
public class StockIntakeViewBatchServlet extends BaseServlet {

    // Builds the whole response body in one StringBuilder, html, and writes it once at the end, so
    // each branch only appends. The rpMode value chooses the format: 1 for HTML, 2 for XML, 3 for
    // JSON, 8 for CSV. Modes 4 and 5 leave the builder empty, and anything else, including a
    // missing rpMode, falls to the form.
    @Override
    public  void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector connector, SessionSettings settings) {
        // Session and module-access checks run first, before any filter is read from the request
        // or any text is appended.
        AppHelper.checkSession(request, response,  settings,   connector);
        AppHelper.checkModuleAccess(request,   settings,   connector, "126", true);
        // Used only by the form branch, which passes it on to the form helpers.
        String scriptName = AppHelper.getScriptName(request);
        String activeTab = "";
        StringBuilder html = new StringBuilder();
        // Drives both the switch below and every per-format if-block inside the report branch.
        // Within one request each output block tests the same value, so exactly one format's text
        // is produced.
        int reportMode = AppHelper.getIntParam(request, "rpMode");
        switch (reportMode) {
            case 1:
            case 2:
            case 3:
            case 8: { // html, xml, json, csv
                // The date range and location filter come from helpers that read the request
                // together with the session settings. The dates may be cleared again below when
                // DateObject is -1.
                String startDate = AppHelper.startDate(request,   settings);
                String stopDate = AppHelper.stopDate(request,   settings);
                String locationFilter = AppHelper.locationFilter(request,   settings,   connector);
                int currencyOption = AppHelper.getCurrencyOption(request);
                String sortField = "";
                String sortDirection = "";
                // Selects which date column the range filters on. It defaults to the registration
                // date when the request carries no non-blank DateObject. The form offers
                // DateRegistered and DatePurchased.
                String dateObject = "DateRegistered";
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject"))) {
                    dateObject = AppHelper.getRequestText(request, "DateObject");
                }
                // A DateObject of -1 (compared case-insensitively) blanks both dates, so neither
                // startDate nor stopDate reaches the filter map and the listing is not
                // date-limited. DateObject itself is still passed on.
                if (dateObject.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                }
                String filterId = "";
                // Each optional filter follows the same pattern: read the text only when the raw
                // request value passes isNotNullString, otherwise keep "". The blank check further
                // down then decides whether the filter is sent at all.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
                    filterId = AppHelper.getRequestText(request, "ID");
                }
                String filterSupplierId = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SupplierID"))) {
                    filterSupplierId = AppHelper.getRequestText(request, "SupplierID");
                }
                String filterWarehouseId = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "WareHouseID"))) {
                    filterWarehouseId = AppHelper.getRequestText(request, "WareHouseID");
                }
                String filterCurrencyId = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency"))) {
                    filterCurrencyId = AppHelper.getRequestText(request, "Currency");
                }
                String referenceNo = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "BatchRefNo"))) {
                    referenceNo = AppHelper.getRequestText(request, "BatchRefNo");
                }
                // The filter map handed to the query builder. A key is present only when its
                // filter is non-blank, so a missing key means "no restriction on that field", not
                // an empty match.
                Map params = new HashMap();
                if (AppHelper.isNotBlank(filterId)) {
                    params.put("ID", filterId);
                }
                if (AppHelper.isNotBlank(filterSupplierId)) {
                    params.put("SupplierID", filterSupplierId);
                }
                if (AppHelper.isNotBlank(locationFilter)) {
                    params.put("LocationID", locationFilter);
                }
                // The session's allowed-location list is sent next to the single chosen location,
                // so both restrictions reach the query builder independently.
                if (AppHelper.isNotBlank(settings.allowedLocations)) {
                    params.put("LocationIDs", settings.allowedLocations);
                }
                if (AppHelper.isNotBlank(filterWarehouseId)) {
                    params.put("WareHouseID", filterWarehouseId);
                }
                // Always set to "1", unlike the other entries, which are all conditional.
                params.put("WareHouseEnabled", "1");
                if (AppHelper.isNotBlank(referenceNo)) {
                    params.put("BatchRefNo", referenceNo);
                }
                if (AppHelper.isNotBlank(filterCurrencyId)) {
                    params.put("Currency", filterCurrencyId);
                }
                if (AppHelper.isNotBlank(startDate)) {
                    params.put("startDate", startDate);
                }
                if (AppHelper.isNotBlank(stopDate)) {
                    params.put("stopDate", stopDate);
                }
                if (AppHelper.isNotBlank(dateObject)) {
                    params.put("DateObject", dateObject);
                }
                // LastUpdate is forwarded only when it parses to a positive number. A missing,
                // zero or negative value leaves the key out.
                int isUpdated = AppHelper.getIntParamOrZero(request, "LastUpdate");
                if (isUpdated > 0) {
                    params.put("LastUpdate", isUpdated + "");
                }
                // The pager supplies both a hint placed right after SELECT and the limit clause
                // appended to the SQL, so only the current page of rows is fetched.
                QueryInfo pager = AppHelper.createPager(request, settings);
                // The query body comes from DefaultReport, fed with the StockIntakeEditLimit
                // setting and the filter map. The row loop reads the columns it returns (ID_,
                // Editable, Currency, ToGCRate, the amount fields, dates, names) by name, so they
                // must stay in step.
                String sqlCount = "SELECT " + pager.selectHint() + DefaultReport.buildDetailedStockIntakeBatchQuery(settings.getSettingOrZero("StockIntakeEditLimit"), params);
                // The limited statement is what gets executed and also what the page-navigation
                // helpers receive below.
                String sql = sqlCount + " " + pager.limitClause;
                ResultSetWrapper rs = connector.query(sql);
                int recordCount = 0;
                int isCurrencyOn = 0;
                // Access check 243 turns on every currency-related output: the amount columns, the
                // per-currency accumulation and the sums written after the loop.
                if (settings.isAccessAllowed(243)) {
                    isCurrencyOn = 1;
                }
                // HTML header row. The amount headers appear under the same isCurrencyOn test, and
                // the office-location header under the same getMultiOfficeLocation()==1 test, as
                // the matching cells in each row. Changing one condition without the other would
                // shift every later column.
                if (reportMode == 1) { // html
                    AppHelper.appendText(html, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">BID</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Batch/Ref") + "</th>"
                            + "<th st=\"4\">" + AppHelper.translate(settings, "Date Registered") + "</th>"
                            + "<th  st=\"3\">" + AppHelper.translate(settings, "Date Supplied") + "</th>"
                            + "<th   st=\"0\" >" + AppHelper.translate(settings, settings.getSupplierLabel()) + "</th>"
                            + (isCurrencyOn == 1
                            ? "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Other Costs") + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Purchase Amount") + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "WHTax") + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Paid Amount") + "</th>" : "")
                            + "<th  st=\"0\">" + AppHelper.translate(settings, settings.getWareHouseLabel()) + "</th>"
                            + (settings.getMultiOfficeLocation() == 1
                            ? "<th st=\"0\">" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "</th>" : "")
                            + "<th st=\"5\">" + AppHelper.translate(settings, "Reg. By") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                // XML output opens a data element and puts the page-navigation block in it before
                // any Result element.
                if (reportMode == 2) {
                    AppHelper.appendText(html, "<data>" + AppHelper.buildPageNavXml(settings, connector, pager, sql));
                }
                // JSON output opens an outer object holding status and page navigation, then opens
                // the records array that the row loop fills.
                if (reportMode == 3) {
                    AppHelper.appendText(html, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, connector, pager, sql) + ",\"records\":[");
                }
                if (reportMode == 8) { // csv
                    // The CSV header column order must match the field order written per row
                    // further down. The five currency columns are added to both only when
                    // isCurrencyOn is 1.
                    AppHelper.appendText(html, "ID,DatePurchased,SupplierID,Supplier,SupplierName,BatchRefNo,WareHouse,OfficeLocation,DateRegistered,UserID,UserStaffName"
                            + (isCurrencyOn == 1 ? ",Currency,OtherCosts,PurchaseAmount,WHTax,PaidAmount" : "")
                            + "");

                    AppHelper.appendText(html, "\n");
                }

                // Access check 222 is needed before any row can show edit and delete links.
                int toEditPermission = 0;
                if (settings.isAccessAllowed(222)) {
                    toEditPermission = 1;
                }
                // Keys are boxed currency ids and values are CurrencyTotals objects, one per
                // distinct key seen on this page.
                Map currencyTotalsMap = new HashMap();
                while (rs.next()) {
                    // Counts only the rows of the current page. The count numbers XML and JSON
                    // rows (SN), places commas in JSON and feeds the record-count footers.
                    recordCount = recordCount + 1;
                    int isEditable;
                    // A row is editable only when the user holds the edit permission and the query
                    // marked that row with Editable 1. Either one alone gives 0.
                    if (toEditPermission == 1 && rs.getInt("Editable") == 1) {
                        isEditable = 1;
                    } else {
                        isEditable = 0;
                    }

                    // With currencyOption 1, every row is converted with its own ToGCRate and left
                    // at currency id 0, so all rows sum into one bucket. For example, a purchase
                    // amount of 200 at rate 0.5 adds 100 to bucket 0. With any other option the
                    // rate stays 1.0 and rows sum in their own currency, so rows in currencies 3
                    // and 5 give two buckets.
                    int rateCurrencyId = 0;
                    float conversionRate = 1.0F;
                    if (isCurrencyOn == 1) {
                        switch (currencyOption) {
                            case 1: {
                                conversionRate = rs.getFloatValue("ToGCRate");
                                break;
                            }
                            case 0:
                            default: {
                                rateCurrencyId = rs.getInt("Currency");
                                break;
                            }
                        }
                        // Gets or creates the bucket for this currency id. The same int is boxed
                        // for both get and put, so lookups match the keys already stored.
                        CurrencyTotals totalsObj = (CurrencyTotals) currencyTotalsMap.get(rateCurrencyId);
                        if (totalsObj == null) {
                            totalsObj = new CurrencyTotals(rateCurrencyId);
                            currencyTotalsMap.put(rateCurrencyId, totalsObj);
                        }

                        // Slots 1 to 4 hold other costs, purchase amount, withholding tax and paid
                        // amount. The sums after the loop read them back with getTotal using the
                        // same numbers.
                        totalsObj.add(1, rs.getAmount("OtherCosts") * conversionRate);
                        totalsObj.add(2, rs.getAmount("PurchaseAmount") * conversionRate);
                        totalsObj.add(3, rs.getAmount("WHTax") * conversionRate);
                        totalsObj.add(4, rs.getAmount("PaidAmount") * conversionRate);
                    }
                    new IntCounter(1);
                    // html, xml, json, csv
                    if (reportMode == 1) {
                        // One HTML table row. The first cell holds the batch id plus edit and
                        // delete links when the row is editable, and the reference number links to
                        // the printer view. Currency cells are formatted with the symbol for
                        // rateCurrencyId, which is 0 under conversion mode. A payment-voucher link
                        // is added when PaidAmount read as a long is 0 and access check 157
                        // passes.
                        AppHelper.appendText(html, "<tr>"
                                + "<td>"
                                + rs.getString("ID_")
                                + (isEditable == 1
                                ? "                   <a href=\"RawM_StockIntakeEditBatch.jsp?_durl=1&BatchID=" + rs.getString("ID_") + "\" "
                                + "title=\"Edit  Batch " + settings.getMaterialLabel() + "-" + settings.getIntakeLabel() + ": BatchID=" + rs.getString("ID_") + "\">"
                                + "                   <i class=\"taskicon fa fa-pencil\"/>"
                                + "                   </a>"
                                + "<a   href=\"RawM_StockIntakeDelBatch?BatchID=" + rs.getString("ID_") + "\"   title=\"" + AppHelper.translate(settings, "Delete  Batch " + settings.getMaterialLabel() + "-" + settings.getIntakeLabel() + " with") + " BatchID:" + rs.getString("ID_") + "\">"
                                + "                   <i class=\"taskicon red fa fa-times \"  />"
                                + "</a>" : "")
                                + "\t</td>"
                                + "<td><a href=\"RawM_StockIntakePrinter.jsp?_durl=1&BatchID=" + rs.getString("ID_") + "\" title=\"" + settings.getMaterialLabel() + "-" + settings.getIntakeLabel() + "" + " - " + AppHelper.escapeXmlAttr(rs.getString("BatchRefNo")) + "\" >" + AppHelper.escapeXmlAttr(rs.getString("BatchRefNo")) + "</a></td>"
                                + "<td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "</td>"
                                + "\t\t<td>" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(),  rs.getString("DatePurchased"), rs.getString("DateRegistered_")) + "</td>"
                                + "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\" title=\"" + AppHelper.translate(settings, settings.getSupplierLabel()) + " " + AppHelper.translate(settings, "Details with") + " ID:" + rs.getString("SupplierID") + "\">" + "" + AppHelper.escapeXmlAttr(rs.getString("SupplierName")) + "" + "</a>"
                                + "</td>"
                                + (isCurrencyOn == 1
                                ? "<td>"
                                + AppHelper.formatAmountWithCurrency(rs.getAmount("OtherCosts") * conversionRate, settings.getCurrencyHtmlEntityAt(rateCurrencyId))
                                + "</td>"
                                + "<td>"
                                + AppHelper.formatAmountWithCurrency(rs.getAmount("PurchaseAmount") * conversionRate, settings.getCurrencyHtmlEntityAt(rateCurrencyId))
                                + "</td>"
                                + "<td>"
                                + AppHelper.formatAmountWithCurrency(rs.getAmount("WHTax") * conversionRate, settings.getCurrencyHtmlEntityAt(rateCurrencyId))
                                + "</td>"
                                + "<td>"
                                + AppHelper.formatAmountWithCurrency(rs.getAmount("PaidAmount") * conversionRate, settings.getCurrencyHtmlEntityAt(rateCurrencyId))
                                + (rs.getLong("PaidAmount") == 0 && settings.isAccessAllowed(157) ? " <a href=\"PVoucher_Write.jsp?_durl=1&RSI_BatchID=" + rs.getString("ID_")
                                + "&SupplierID=" + rs.getString("SupplierID") + "\" title=\"" + AppHelper.translate(settings, "Write Payment Voucher ") + " " + AppHelper.translate(settings, settings.getIntakeLabel()) + " BatchID:" + rs.getString("ID_")
                                + "\">" + AppHelper.translate(settings, "Write Payment Voucher") + "</a>" : "")
                                + "</td>" : "")
                                + "<td>"
                                + AppHelper.escapeXmlAttr(rs.getString("WareHouse"))
                                + "</td>"
                                + (settings.getMultiOfficeLocation() == 1
                                ? "<td>" + AppHelper.escapeXmlAttr(rs.getString("OfficeLocation")) + "</td>" : "")
                                + "<td>"
                                + rs.getString("UserID")
                                + " : "
                                + AppHelper.escapeXmlAttr(settings.getUserFirstName(rs.getInt("UserID")))
                                + "</td>"
                                + "</tr>");
                    }
                    // One self-closing Result element per row, numbered from 1 by the running
                    // record count. Text columns go through escapeXmlAttr, while ids and the
                    // formatted dates are inserted as they are.
                    if (reportMode == 2) {
                        AppHelper.appendText(html, "<Result SN=\"" + recordCount + "\" "
                                + "BatchID=\"" + rs.getString("ID_") + "\" "
                                + "DatePurchased=\"" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(),  rs.getString("DatePurchased"), rs.getString("DateRegistered_")) + "\" "
                                + "SupplierID=\"" + rs.getString("SupplierID") + "\" "
                                + "Supplier=\"" + AppHelper.escapeXmlAttr(rs.getString("Supplier")) + "\" "
                                + "SupplierName=\"" + AppHelper.escapeXmlAttr(rs.getString("SupplierName")) + "\" "
                                + "BatchRefNo=\"" + AppHelper.escapeXmlAttr(rs.getString("BatchRefNo")) + "\" "
                                + "WareHouse=\"" + AppHelper.escapeXmlAttr(rs.getString("WareHouse")) + "\" "
                                + "OfficeLocation=\"" + AppHelper.escapeXmlAttr(rs.getString("OfficeLocation")) + "\" "
                                + "DateRegistered=\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "\" "
                                + "UserID=\"" + rs.getString("UserID") + "\" "
                                + "UserStaffName=\"" + AppHelper.escapeXmlAttr(settings.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + (isCurrencyOn == 1
                                ? "Currency=\""
                                + settings.getCurrencyHtmlEntityAt(rateCurrencyId)
                                + "\" "
                                + "OtherCosts=\""
                                + AppHelper.formatAmountWithCurrency(rs.getAmount("OtherCosts") * conversionRate, settings.getCurrencyHtmlEntityAt(rateCurrencyId))
                                + "\" "
                                + "PurchaseAmount=\""
                                + AppHelper.formatAmountWithCurrency(rs.getAmount("PurchaseAmount") * conversionRate, settings.getCurrencyHtmlEntityAt(rateCurrencyId))
                                + "\" "
                                + "WHTax=\""
                                + AppHelper.formatAmountWithCurrency(rs.getAmount("WHTax") * conversionRate, settings.getCurrencyHtmlEntityAt(rateCurrencyId))
                                + "\" "
                                + "PaidAmount=\""
                                + AppHelper.formatAmountWithCurrency(rs.getAmount("PaidAmount") * conversionRate, settings.getCurrencyHtmlEntityAt(rateCurrencyId))
                                + "\" " : "")
                                + "/>\t");
                    }

                    if (reportMode == 3) {
                        // A comma comes before every record except the first (recordCount 1),
                        // which keeps the array valid however many rows arrive. With zero rows the
                        // array stays empty.
                        AppHelper.appendText(html, "" + (recordCount == 1 ? "" : ",")
                                + "{"
                                + "\"SN\":\"" + recordCount + "\" "
                                + ",\"BatchID\":\"" + rs.getString("ID_") + "\" "
                                + ",\"DatePurchased\":\"" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(),  rs.getString("DatePurchased"), rs.getString("DateRegistered_")) + "\" "
                                + ",\"SupplierID\":\"" + rs.getString("SupplierID") + "\" "
                                + ",\"Supplier\":\"" + AppHelper.escapeJsonString(rs.getString("Supplier")) + "\" "
                                + ",\"SupplierName\":\"" + AppHelper.escapeJsonString(rs.getString("SupplierName")) + "\" "
                                + ",\"BatchRefNo\":\"" + AppHelper.escapeJsonString(rs.getString("BatchRefNo")) + "\" "
                                + ",\"WareHouse\":\"" + AppHelper.escapeJsonString(rs.getString("WareHouse")) + "\" "
                                + ",\"OfficeLocation\":\"" + AppHelper.escapeJsonString(rs.getString("OfficeLocation")) + "\" "
                                + ",\"DateRegistered\":\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "\" "
                                + ",\"UserID\":\"" + rs.getString("UserID") + "\" "
                                + ",\"UserStaffName\":\"" + AppHelper.escapeJsonString(settings.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + (isCurrencyOn == 1
                                ? ",\"Currency\":\"" + settings.getCurrencyHtmlEntityAt(rateCurrencyId)
                                + "\" "
                                + ",\"OtherCosts\":\""
                                + AppHelper.formatAmountWithCurrency(rs.getAmount("OtherCosts") * conversionRate, settings.getCurrencyHtmlEntityAt(rateCurrencyId))
                                + "\" "
                                + ",\"PurchaseAmount\":\""
                                + AppHelper.formatAmountWithCurrency(rs.getAmount("PurchaseAmount") * conversionRate, settings.getCurrencyHtmlEntityAt(rateCurrencyId))
                                + "\" "
                                + ",\"WHTax\":\""
                                + AppHelper.formatAmountWithCurrency(rs.getAmount("WHTax") * conversionRate, settings.getCurrencyHtmlEntityAt(rateCurrencyId))
                                + "\" "
                                + ",\"PaidAmount\":\""
                                + AppHelper.formatAmountWithCurrency(rs.getAmount("PaidAmount") * conversionRate, settings.getCurrencyHtmlEntityAt(rateCurrencyId))
                                + "\" " : "")
                                + ""); // json
                        // Closes the record object opened above. It is a separate append so the
                        // conditional currency fields can end the record without a closing brace.
                        AppHelper.appendText(html, "}");
                    }
                    if (reportMode == 8) { // csv
                        // CSV row in header order. Text fields go through csvField. The currency
                        // amounts are written as raw products of amount and rate, with no currency
                        // formatting, unlike the other formats.
                        AppHelper.appendText(html, "" + rs.getString("ID_") + ""
                                + "," + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(),  rs.getString("DatePurchased"), rs.getString("DateRegistered_")) + ""
                                + "," + rs.getString("SupplierID") + ""
                                + "," + AppHelper.csvField(rs.getString("Supplier")) + ""
                                + "," + AppHelper.csvField(rs.getString("SupplierName")) + ""
                                + "," + AppHelper.csvField(rs.getString("BatchRefNo")) + ""
                                + "," + AppHelper.csvField(rs.getString("WareHouse")) + ""
                                + "," + AppHelper.csvField(rs.getString("OfficeLocation")) + ""
                                + "," + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + ""
                                + "," + rs.getString("UserID") + ""
                                + "," + AppHelper.csvField(settings.getUserFirstName(rs.getInt("UserID"))) + ""
                                + (isCurrencyOn == 1
                                ? "," + settings.getCurrencyHtmlEntityAt(rateCurrencyId) + ""
                                + "," + rs.getAmount("OtherCosts") * conversionRate + ""
                                + "," + rs.getAmount("PurchaseAmount") * conversionRate + ""
                                + "," + rs.getAmount("WHTax") * conversionRate + ""
                                + "," + rs.getAmount("PaidAmount") * conversionRate + "" : "")
                                + ""); // csv
                        AppHelper.appendText(html, "\n");
                    }

                }
                rs.refreshRows();
                // HTML closes the table, then appends the page selector and a total-records line
                // built from this page's count.
                if (reportMode == 1) {
                    AppHelper.appendText(html, "</tbody>"
                            + "</table>"
                            + "</div>");
                    AppHelper.appendText(html, AppHelper.pageSelectDefault(settings, connector, pager, sql));
                    AppHelper.appendText(html, AppHelper.pagerTotalsHtml(settings, pager, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatCount(recordCount)));
                }
                if (reportMode == 2) {
                    // The XML record count is written as a Totals element with an empty Currency
                    // attribute, so it has the same shape as the per-currency sums that follow.
                    AppHelper.appendText(html, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatCount(recordCount) + "\"/>");
                }
                if (reportMode == 3) {
                    // The JSON records array is closed before the currency sums, so each sum
                    // becomes a property of the outer object and not an array element.
                    AppHelper.appendText(html, "],\"recordcount\":\"" + recordCount + "\" ");
                }
                // In headless mode the CSV gets no record-count line and no navigation block. The
                // same flag suppresses the CSV currency sums below.
                if (reportMode == 8 && !settings.headlessMode) {
                    AppHelper.appendText(html, "\nRecordCount:,"
                            + recordCount + "\n");
                    AppHelper.appendText(html, AppHelper.buildPageNavCsv(settings, connector, pager, sql));
                }

                /*
                 * Per-currency totals
                 */
                if (isCurrencyOn == 1) {
                    // Emits four sums per currency bucket in HashMap iteration order, which is not
                    // sorted by currency id. It runs after the record-count footer of each format.
                    currencyTotalsMap.forEach((currencyId, obj) -> {
                        CurrencyTotals currencyTotals = (CurrencyTotals) obj;
                        if (reportMode == 1) {
                            // Each HTML sum line is formatted with the bucket's own currency
                            // symbol, so mixed currencies are never added together.
                            AppHelper.appendText(html, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum (Other Costs)"), AppHelper.formatAmountWithCurrency(currencyTotals.getTotal(1), settings.getCurrencyHtmlEntityAt(currencyTotals.getCurrency()))));
                            AppHelper.appendText(html, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum (Purchase Amount)"), AppHelper.formatAmountWithCurrency(currencyTotals.getTotal(2), settings.getCurrencyHtmlEntityAt(currencyTotals.getCurrency()))));
                            AppHelper.appendText(html, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum (WHTax)"), AppHelper.formatAmountWithCurrency(currencyTotals.getTotal(3), settings.getCurrencyHtmlEntityAt(currencyTotals.getCurrency()))));
                            AppHelper.appendText(html, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum (Paid Amount)"), AppHelper.formatAmountWithCurrency(currencyTotals.getTotal(4), settings.getCurrencyHtmlEntityAt(currencyTotals.getCurrency()))));
                        }
                        if (reportMode == 2) {
                            // XML sums use formatAmountDecimals with 2 decimals in Value and put
                            // the currency symbol, followed by a space, in the Currency attribute.
                            AppHelper.appendText(html, "<Totals    Name=\"Sum (Other Costs)\"  Currency=\"" + settings.getCurrencyHtmlEntityAt(currencyTotals.getCurrency()) + " \"  Value=\"" + AppHelper.formatAmountDecimals(currencyTotals.getTotal(1), 2) + "\"/>"
                                    + " \n"
                                    + "<Totals    Name=\"Sum (Purchase Amount)\"  Currency=\"" + settings.getCurrencyHtmlEntityAt(currencyTotals.getCurrency()) + " \"  Value=\"" + AppHelper.formatAmountDecimals(currencyTotals.getTotal(2), 2) + "\"/>"
                                    + " \n"
                                    + "<Totals    Name=\"Sum (WHTax)\"  Currency=\"" + settings.getCurrencyHtmlEntityAt(currencyTotals.getCurrency()) + " \"  Value=\"" + AppHelper.formatAmountDecimals(currencyTotals.getTotal(3), 2) + "\"/>"
                                    + " \n"
                                    + "<Totals    Name=\"Sum (Paid Amount)\"  Currency=\"" + settings.getCurrencyHtmlEntityAt(currencyTotals.getCurrency()) + " \"  Value=\"" + AppHelper.formatAmountDecimals(currencyTotals.getTotal(4), 2) + "\"/>"
                                    + " \n");
                        }

                        if (reportMode == 3) {
                            // The JSON key names end with the currency id, for example
                            // Sum_WHTax_3, so buckets never clash. Each entry starts with a comma,
                            // because the recordcount property always comes before them.
                            AppHelper.appendText(html, ""
                                    + ",\"Sum_Other_Costs_" + currencyTotals.getCurrency() + "\":\"" + AppHelper.formatAmountWithCurrency(currencyTotals.getTotal(1), settings.getCurrencyHtmlEntityAt(currencyTotals.getCurrency())) + "\" "
                                    + ",\"Sum_Purchase_Amount_" + currencyTotals.getCurrency() + "\":\"" + AppHelper.formatAmountWithCurrency(currencyTotals.getTotal(2), settings.getCurrencyHtmlEntityAt(currencyTotals.getCurrency())) + "\" "
                                    + ",\"Sum_WHTax_" + currencyTotals.getCurrency() + "\":\"" + AppHelper.formatAmountWithCurrency(currencyTotals.getTotal(3), settings.getCurrencyHtmlEntityAt(currencyTotals.getCurrency())) + "\" "
                                    + ",\"Sum_Paid_Amount_" + currencyTotals.getCurrency() + "\":\"" + AppHelper.formatAmountWithCurrency(currencyTotals.getTotal(4), settings.getCurrencyHtmlEntityAt(currencyTotals.getCurrency())) + "\" ");
                        }

                        // csv
                        if (reportMode == 8 && !settings.headlessMode) {
                            // CSV sums are label-and-value lines. The value is quoted because it
                            // carries a formatted amount with its currency symbol.
                            AppHelper.appendText(html, ""
                                    + "Sum_Other_Costs_" + currencyTotals.getCurrency() + ":,\"" + AppHelper.formatAmountWithCurrency(currencyTotals.getTotal(1), settings.getCurrencyHtmlEntityAt(currencyTotals.getCurrency())) + "\"\n"
                                    + "Sum_Purchase_Amount_" + currencyTotals.getCurrency() + ":,\"" + AppHelper.formatAmountWithCurrency(currencyTotals.getTotal(2), settings.getCurrencyHtmlEntityAt(currencyTotals.getCurrency())) + "\"\n"
                                    + "Sum_WHTax_" + currencyTotals.getCurrency() + ":,\"" + AppHelper.formatAmountWithCurrency(currencyTotals.getTotal(3), settings.getCurrencyHtmlEntityAt(currencyTotals.getCurrency())) + "\"\n"
                                    + "Sum_Paid_Amount_" + currencyTotals.getCurrency() + ":,\"" + AppHelper.formatAmountWithCurrency(currencyTotals.getTotal(4), settings.getCurrencyHtmlEntityAt(currencyTotals.getCurrency())) + "\"\n");
                        }
                        // reset totals after a currency is done
                        currencyTotals.reset();
                        currencyTotals = null;

                    });
                    // reset totals map
                    currencyTotalsMap.clear();
                    currencyTotalsMap = null;
                }
                rs.refreshRows();
                if (reportMode == 2) {
                    // The XML root element is closed only after the currency Totals elements, so
                    // they stay inside data.
                    AppHelper.appendText(html, "</data>");
                }
                if (reportMode == 3) {
                    // Closes the outer JSON object opened before the records array. It must come
                    // after the sum properties.
                    AppHelper.appendText(html, "}");
                }
                break;
            }

            // These modes add nothing to the builder, so writeOutput receives an empty body for
            // them.
            case 4:
            case 5: {
                break;
            }
            // Filter form. Each field is prefilled from the current request, so a resubmitted
            // search keeps its values.
            default: { // capture form, showForm

                // The autosubmit hidden value becomes "1" only when the request already carried a
                // non-blank autosubmit.
                AppHelper.appendFormFields(html, settings, scriptName, new String[]{"autosubmit", AppHelper.isNotBlank(AppHelper.getRequestValue(request, "autosubmit")) ? "1" : ""});
                // pass some request variables
                {
                    // Carries existing request fields into the form so they survive the next
                    // submit.
                    AppHelper.writeRequestFields(request, html, settings);
                }
                // The radio values are the two column names the report branch accepts as
                // DateObject. DateRegistered is pre-checked, which matches the default used when
                // DateObject is absent.
                AppHelper.writeFormGroup(html, settings, AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "parameter") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"), ""
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  checked    />Date Registered &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DatePurchased\"  />Date Supplied \n");
                // The Currency, ID, BatchRefNo, WareHouseID and SupplierID fields below use the
                // same request names that the report branch reads into its filter map.
                AppHelper.appendCurrencyPicker(html, settings, AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency")) ? AppHelper.getRequestText(request, "Currency") : "");
                AppHelper.appendLocationPicker(html, settings, AppHelper.isNotNullString(AppHelper.getRequestValue(request, "LocationID")) ? AppHelper.getRequestText(request, "LocationID") : "", true);
                AppHelper.appendTextField(html, settings, "ID", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getRequestText(request, "ID") : "", AppHelper.translate(settings, "Batch") + "-ID");
                AppHelper.appendTextField(html, settings, "BatchRefNo", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "BatchRefNo")) ? AppHelper.getRequestText(request, "BatchRefNo") : "", AppHelper.translate(settings, "Batch/Ref-No"));
                AppHelper.appendPickerField(html, settings, "warehousepicker", "WareHouseID", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "WareHouseID")) ? AppHelper.getRequestText(request, "WareHouseID") : "", AppHelper.translate(settings, settings.getWareHouseLabel()), new String[]{});
                AppHelper.appendPickerField(html, settings, "supplierpicker", "SupplierID", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SupplierID")) ? AppHelper.getRequestText(request, "SupplierID") : "", AppHelper.translate(settings, settings.getSupplierLabel()), new String[]{});
                // Closes the search box, with mode 4 passed to the footer helper.
                AppHelper.searchBoxFooterWithMode(html, settings, scriptName, 4);
                break;
            }
        }

        // A single write point for every branch. The page title joins the material and intake
        // labels, and reportMode tells writeOutput which format the builder holds.
        AppHelper.writeOutput(request, response,   connector,   settings, AppHelper.translate(settings, "View " + settings.getMaterialLabel() + " " + settings.getIntakeLabel() + ""), html, reportMode);
    }

    // Returns the same name that the WebServlet annotation registers.
    @Override
    public String getServletInfo() {
        return "RawM_StockIntakeViewBatch";
    }
}
