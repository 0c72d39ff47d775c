/*
 * Serves one page that lists stock returned outward to suppliers, either as a search form or as a
 * filtered report rendered in one of four text formats chosen by the rpMode parameter. For report
 * modes, renderPage reads optional request filters into a map, lets
 * DefaultReport.stockReturnedQuery build the query body, wraps it with the pager's select hint and
 * limit clause, and streams each row into a shared StringBuilder as HTML table rows, XML elements,
 * JSON objects or CSV lines. When the session may see costs, per-currency quantity and amount sums
 * are gathered during the row loop and written after the record count. Every mode ends in
 * AppHelper.writeOutput, which receives the built text and the print mode.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.session.SessionSettings;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;
import app.web2.AppHelper;
import app.web2.WebUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the servlet to both the plain and the .jsp path, so links built with either form reach the
 * same renderPage; getServletInfo returns the same name as the annotation.
 */
@WebServlet (name = "StockIntakeReturnOutwardView", urlPatterns = {"/StockIntakeReturnOutwardView", "/StockIntakeReturnOutwardView.jsp"})
public class StockReturnOutwardViewServlet extends BaseServlet {

    // Builds the whole response in one StringBuilder and hands it to AppHelper.writeOutput at the
    // end. The session and module-access checks run first, before any request value is read or any
    // query runs. The switch on printType chooses between report modes 1, 2, 3 and 8, which share
    // one query and one row loop, and the default branch, which draws the search form. Any rpMode
    // value not listed in a case falls through to that form.
    @Override

    public void renderPage(HttpServletRequest request, HttpServletResponse response,
                           DbConnector dbConnector, SessionSettings session) {

        // Session validation comes before the module check, so that check sees a verified session.
        AppHelper.checkSession(request, response, session, dbConnector);
        AppHelper.checkModuleAccess2(request, session, dbConnector, "140,141", true);

        String scriptName = AppHelper.getScriptName(request);


        String message = "";

        StringBuilder output = new StringBuilder();



        // The value of rpMode picks the output: 1 writes an HTML table, 2 an XML-style data
        // element, 3 a JSON object, 8 CSV text; other values show the search form.
        int printType = WebUtils.getIntParam(request, "rpMode");

        switch (printType) {

            case 1: case 2: case 3: case 8: {


                String startDate = AppHelper.startDate(request, session);
                String stopDate = AppHelper.stopDate(request, session);
                // The location filter is resolved against module "140", the same module id passed
                // to the location selector in the search form.
                String locationIdFilter = AppHelper.locationFilterValue(request, session, dbConnector, "140");
                // Mode 1 converts each row's cost with its ToGCRate and pools every row under
                // currency 0; any other mode keeps rows apart by their own Currency column with a
                // rate of 1.
                int currConversionMode = AppHelper.getCurrencyOption(request);
                String whereString = "";
                String recordID = "";
                String searchStockID = "";
                String wareHouseID = "";
                String productID = "";
                String product = "";
                String supplier = "";
                String supplierID = "";
                String currencyID="";

                // Each optional filter is copied from the request only when present; otherwise it
                // stays the empty string, and the isNotBlank checks below leave it out of the
                // filter map.
                if (WebUtils.isNotNullString(WebUtils.getRequestValue(request, "ID"))) {
                    recordID = AppHelper.getRawRequestValue(request, "ID");
                }
                if (WebUtils.isNotNullString(WebUtils.getRequestValue(request, "StockID"))) {
                    searchStockID = AppHelper.getRawRequestValue(request, "StockID");
                }
                if (WebUtils.isNotNullString(WebUtils.getRequestValue(request, "Supplier"))) {
                    supplier = AppHelper.getRawRequestValue(request, "Supplier");
                }
                if (WebUtils.isNotNullString(WebUtils.getRequestValue(request, "SupplierID"))) {
                    supplierID = AppHelper.getRawRequestValue(request, "SupplierID");
                }

                if (WebUtils.isNotNullString(WebUtils.getRequestValue(request, "Product"))) {
                    product = AppHelper.getRawRequestValue(request, "Product");
                }
                if (WebUtils.isNotNullString(WebUtils.getRequestValue(request, "ProductID"))) {
                    productID = AppHelper.getRawRequestValue(request, "ProductID");
                }
                if (WebUtils.isNotNullString(WebUtils.getRequestValue(request, "WareHouseID"))) {
                    wareHouseID = AppHelper.getRawRequestValue(request, "WareHouseID");
                }
                if (WebUtils.isNotNullString(WebUtils.getRequestValue(request, "Currency"))) {
                    currencyID = AppHelper.getRawRequestValue(request, "Currency");
                }

                // Only non-blank criteria become map keys, so the query builder sees just the
                // filters the user supplied. For example, a request carrying only StockID=17 and
                // the default dates yields the keys StockID, startDate and stopDate, plus
                // LocationID and LocationIDs when the session supplies them.
                Map<String, String> filters = new HashMap<String, String>();
                if (WebUtils.isNotBlank(recordID)) filters.put("ID", recordID);
                if (WebUtils.isNotBlank(searchStockID)) filters.put("StockID", searchStockID);
                if (WebUtils.isNotBlank(supplierID)) filters.put("SupplierID", supplierID);
                if (WebUtils.isNotBlank(locationIdFilter)) filters.put("LocationID", locationIdFilter);
                // The session's allowed-location list is always added when non-blank, independent
                // of any single LocationID chosen in the form.
                if (WebUtils.isNotBlank(session.allowedLocations)) filters.put("LocationIDs", session.allowedLocations);
                if (WebUtils.isNotBlank(productID)) filters.put("PID", productID);
                if (WebUtils.isNotBlank(supplier)) filters.put("Supplier", supplier);
                if (WebUtils.isNotBlank(product)) filters.put("Product", product);
                if (WebUtils.isNotBlank(currencyID)) filters.put("Currency", currencyID);
                if (WebUtils.isNotBlank(wareHouseID)) filters.put("WareHouseID", wareHouseID);
                if (WebUtils.isNotBlank(startDate)) filters.put("startDate", startDate);
                if (WebUtils.isNotBlank(stopDate)) filters.put("stopDate", stopDate);

                // A LastUpdate of zero or less adds no filter, so only positive values narrow the
                // query.
                int lastUpdate = WebUtils.getAbsIntParam(request, "LastUpdate");
                if (lastUpdate > 0) {
                    filters.put("LastUpdate", lastUpdate + "");
                }
                QueryInfo queryInfo = AppHelper.createPager(request, session);
                // The pager's select hint is placed right after SELECT, and its limit clause is
                // appended next, so the statement fetches only the current page. The full
                // statement is later passed to the page-navigation helpers.
                String selectStatement = "SELECT " + queryInfo.selectHint() + DefaultReport.stockReturnedQuery(filters);

                selectStatement += " " + queryInfo.limitClause;
                ResultSetWrapper rs = dbConnector.query(selectStatement);
                int count = 0;
                int displayCost = 0;
                // Cost columns, cost attributes and per-currency sums are all controlled by this
                // flag, which is set only when the session is allowed access 243.
                if (session.isAccessAllowed(243)) {
                    displayCost = 1;
                }
                if (printType == 1) {
                    // The header's optional columns use the same conditions as each row,
                    // displayCost for unit price and amount and getMultiOfficeLocation() == 1 for
                    // office location, so header and cell counts stay equal.
                    WebUtils.appendString(output, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>             <th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">" + AppHelper.translate(session, "Date/Time") + "</th>"
                            + "<th  st=\"1\">" + AppHelper.translate(session, "Stock") + " ID</th>"
                            + ""
                            + "<th st=\"2\">" + AppHelper.translate(session, session.getProductLabel()) + "</th>"

                            + "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(session, "Qty") + "</th>"
                            + ((displayCost == 1) ? ("<th st=\"2\">" + AppHelper.translate(session, "Unit Price") + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(session, "Amount") + "</th>")
                            : "")

                            + "<th  st=\"0\">" + AppHelper.translate(session, session.getSupplierLabel()) + "</th>"
                            + "<th class=\"notaggregateable\" st=\"0\">" + AppHelper.translate(session, "Remarks") + "</th>"
                            + "<th  st=\"0\">" + AppHelper.translate(session, session.getWareHouseLabel()) + "</th>"
                            + "" + ((session.getMultiOfficeLocation() == 1) ? "     <th st=\"0\">" + AppHelper.translate(session, session.getOfficeLocationLabel()) + "</th>" : "")

                            + "<th  st=\"1\">" + AppHelper.translate(session, "Reg By") + "</th>"
                            + "" + ""
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                if (printType == 2) {                 // For XML format
                    // Opens the data element and writes page navigation first; the element is
                    // closed only at the end of the report block, after all totals.
                    AppHelper.appendString(output, "<data>" + AppHelper.buildPageNavXml(session, dbConnector, queryInfo, selectStatement));
                }
                if (printType == 3) {
                    // Opens the JSON object and the records array; the array is closed after the
                    // loop, and the object's closing brace comes last, after any currency sums.
                    AppHelper.appendString(output, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(session, dbConnector, queryInfo, selectStatement) + ",\"records\":[");
                }

                if (printType == 8) {
                    // The three cost columns sit at the end of the header because each CSV row
                    // appends its cost fields last as well.
                    WebUtils.appendString(output, "ID,DateTime,StockID,SupplierID,Supplier,Product,ProductID,Measure,Qty,Remarks,WareHouse,OfficeLocation,UserID,UserStaffName" + ((displayCost == 1) ? ",UnitCostPrice,Amount,Currency" : "") + "");

                    WebUtils.appendString(output, "\n");
                }

                int rcn = 0;
                // Holds whether the user has access 139 at all; the per-row flag below also needs
                // the row's location to match.
                int allowedCancelAll = 0;
                if (session.isAccessAllowed(139)) {
                    allowedCancelAll = 1;
                }
                int allowedCancel = 0;
                int currencyId = 0;
                // The rate starts at 1 so unconverted amounts pass through unchanged; the map
                // keeps one running total per currency id.
                float rate =1f;
                Map<Integer, CurrencyTotals> currencyTotals = new HashMap<>();
                while (rs.next()) {
                    count = count + 1;
                    // Reset on every row so a cancel link granted to the previous row does not
                    // carry over.
                    allowedCancel = 0;
                    // A row gets a cancel link only with access 139 and when the row's LocationID
                    // equals the session location or the session user id is 1.
                    if (allowedCancelAll == 1 && (rs.getInt("LocationID") == session.getLocationId() || session.getUserId() == 1)) {
                        allowedCancel = 1;
                    }
                    // Currency and rate are reset on every row so one row's conversion rate never
                    // applies to the next; with costs hidden they stay 0 and 1.
                    currencyId = 0;
                    rate = 1f;
                    if (displayCost == 1) {
                        switch (currConversionMode) {
                            case 1:
                                rate = rs.getFloatValue("ToGCRate");
                                currencyId = 0;
                                break;
                            default:
                                currencyId = rs.getInt("Currency");
                                break;
                        }
                        // Get or create CurrencyTotals object for this currency
                        CurrencyTotals total = currencyTotals.get(currencyId);
                        // A currency's total object is created the first time that currency id
                        // appears and reused for later rows.
                        if (total == null) {
                            total = new CurrencyTotals(currencyId);
                            currencyTotals.put(currencyId, total);
                        }
                        // Accumulate values
                        total.add(1, (rs.getDoubleValue("Qty")));
                        // Slot 1 collects quantity and slot 2 collects converted amount. For
                        // example, Qty 4 at UnitCostPrice 2.5 with rate 1 adds 4 and 10.0; in mode
                        // 1 with ToGCRate 0.5 the same row adds 4 and 5.0 to currency 0.
                        total.add(2, (rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("Qty") * rate));
                    }
                    if (printType == 1) {
                        // Each row links its StockID to the stock card page and, when allowed, its
                        // record ID to the cancel page. Date and time columns are joined with a
                        // space and formatted in the session time zone, and unit price and amount
                        // use the symbol for the row's resolved currency id.
                        WebUtils.appendString(output, ""
                                + "<tr>     <td>" + rs.getString("ID") + ((allowedCancel == 1) ? ("<a  href=\"StockIntakeReturnOutwardDel.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(session, "Cancel  Returned-Stock-Record") + " with ID:" + rs.getString("ID") + "\">" + "                   <i class=\"taskicon red fa fa-times \"  />" + "                   </a>") : "") + "     </td>"
                                + "                                 <td>" + WebUtils.formatDateInZone(session.timeZoneOffset, session.getDateFormat(),  rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + "" + "<td>" + "         <a  href=\"StockCard.jsp?_durl=1&ID=" + rs.getString("StockID") + "\" title=\"View Stock Card/History with ID:" + rs.getString("StockID") + "\">" + rs.getString("StockID") + "         </a>" + "</td>"
                                + "" + "<td>" + WebUtils.escapeHtmlNumeric(rs.getString("Product")) + "</td>"
                                + "<td>" + WebUtils.formatAmountSuffix(rs.getDoubleValue("Qty"), rs.getString("Measure")) + "</td>"
                                + ((displayCost == 1) ? ("<td>" + WebUtils.formatMoneyWithSymbol(rs.getDoubleValue("UnitCostPrice") * rate, session.getCurrencyHtmlEntityAt(currencyId)) + "</td>" + "<td>" + WebUtils.formatMoneyWithSymbol(rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("Qty") * rate, session.getCurrencyHtmlEntityAt(currencyId)) + "</td>") : "")
                                + "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\" title=\"" + session.getSupplierLabel() + " Details with  ID:" + rs.getString("SupplierID") + "\">" + "" + WebUtils.escapeHtmlNumeric(rs.getString("SupplierName")) + "" + "</a>" + "</td>"
                                + "<td>" + WebUtils.escapeHtmlNumeric(rs.getString("Remarks")) + "</td>"
                                + "<td>" + WebUtils.escapeHtmlNumeric(rs.getString("WareHouse")) + "</td>"
                                + "" + ((session.getMultiOfficeLocation() == 1) ? ("<td>" + WebUtils.escapeHtmlNumeric(rs.getString("OfficeLocation")) + "</td>") : "")

                                + "<td>" + rs.getString("UserID") + " : " + WebUtils.escapeHtmlNumeric(session.getUserFirstName(rs.getInt("UserID"))) + "</td>"
                                + "" + "</tr>");
                    }


                    if (printType == 2) {
                        // SN is the running row count, starting at 1 on this page. Text values go
                        // through escapeHtmlNumeric, and OfficeLocation is written whatever the
                        // multi-location setting is.
                        WebUtils.appendString(output, ""
                                + "<Result SN=\"" + count + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "DateTime=\"" + WebUtils.formatDateInZone(session.timeZoneOffset, session.getDateFormat(),rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "StockID=\"" + rs.getString("StockID") + "\" "
                                + "SupplierID=\"" + rs.getString("SupplierID") + "\" "
                                + "Supplier=\"" + WebUtils.escapeHtmlNumeric(rs.getString("Supplier")) + "\" "
                                + "Product=\"" + WebUtils.escapeHtmlNumeric(rs.getString("Product")) + "\" "
                                + "ProductID=\"" + rs.getString("PID") + "\" "
                                + "Measure=\" " + rs.getString("Measure") + "\" "
                                + "Qty=\"" + WebUtils.formatNumber(rs.getDoubleValue("Qty"), 2) + "\" "
                                + "Remarks=\"" + WebUtils.escapeHtmlNumeric(rs.getString("Remarks")) + "\" "
                                + "WareHouse=\"" + WebUtils.escapeHtmlNumeric(rs.getString("WareHouse")) + "\" "
                                + "OfficeLocation=\"" + WebUtils.escapeHtmlNumeric(rs.getString("OfficeLocation")) + "\" "
                                + "UserID=\"" + rs.getString("UserID") + "\" "
                                + "UserStaffName=\"" + WebUtils.escapeHtmlNumeric(session.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + ((displayCost == 1) ? ("UnitCostPrice=\"" + WebUtils.formatNumber(rs.getDoubleValue("UnitCostPrice") * rate, 2) + "\" " + "Amount=\"" + WebUtils.formatNumber(rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("Qty") * rate, 2) + "\" " + "Currency=\"" + session.getCurrencyHtmlEntityAt(currencyId) + "\" ")
                                : "")
                                + "/>");
                    }

                    if (printType == 3) {
                        // A comma goes before every object except the first: count 1 adds none and
                        // count 2 writes ",{". This keeps the records array valid without a
                        // trailing separator.
                        WebUtils.appendString(output, "" + ((count == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + count + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"DateTime\":\"" + WebUtils.formatDateInZone(session.timeZoneOffset, session.getDateFormat(),rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + ",\"StockID\":\"" + rs.getString("StockID") + "\" "
                                + ",\"SupplierID\":\"" + rs.getString("SupplierID") + "\" "
                                + ",\"Supplier\":\"" + WebUtils.escapeJsString(rs.getString("Supplier")) + "\" "
                                + ",\"Product\":\"" + WebUtils.escapeJsString(rs.getString("Product")) + "\" "
                                + ",\"ProductID\":\"" + rs.getString("PID") + "\" "
                                + ",\"Measure\":\" " + rs.getString("Measure") + "\" "
                                + ",\"Qty\":\"" + WebUtils.formatNumber(rs.getDoubleValue("Qty"), 2) + "\" "
                                + ",\"Remarks\":\"" + WebUtils.escapeJsString(rs.getString("Remarks")) + "\" "
                                + ",\"WareHouse\":\"" + WebUtils.escapeJsString(rs.getString("WareHouse")) + "\" "
                                + ",\"OfficeLocation\":\"" + WebUtils.escapeJsString(rs.getString("OfficeLocation")) + "\" "
                                + ",\"UserID\":\"" + rs.getString("UserID") + "\" "
                                + ",\"UserStaffName\":\"" + WebUtils.escapeJsString(session.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + ((displayCost == 1) ? (",\"UnitCostPrice\":\"" + WebUtils.formatNumber(rs.getDoubleValue("UnitCostPrice") * rate, 2) + "\" " + ",\"Amount\":\"" + WebUtils.formatNumber(rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("Qty") * rate, 2) + "\" " + ",\"Currency\":\"" + session.getCurrencyHtmlEntityAt(currencyId) + "\" ")
                                : ""));
                        WebUtils.appendString(output, "}");
                    }

                    if (printType==8) {
                    // Text fields go through csvField, while IDs, measure and numbers are written
                    // raw. Quantity and cost values are not rounded here, unlike the two-decimal
                    // formatting used in XML and JSON.
                    WebUtils.appendString(output, "" + rs.getString("ID") + "," + WebUtils.formatDateInZone(session.timeZoneOffset, session.getDateFormat(),  rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "," + rs.getString("StockID") + "," + rs.getString("SupplierID") + "," + WebUtils.csvField(rs.getString("Supplier")) + "," + WebUtils.csvField(rs.getString("Product")) + "," + rs.getString("PID") + "," + rs.getString("Measure") + "," + rs.getDoubleValue("Qty") + "," + WebUtils.csvField(rs.getString("Remarks")) + "," + WebUtils.csvField(rs.getString("WareHouse")) + "," + WebUtils.csvField(rs.getString("OfficeLocation")) + "," + rs.getString("UserID") + "," + WebUtils.csvField(session.getUserFirstName(rs.getInt("UserID"))) + ((displayCost == 1) ? ("," + rs.getDoubleValue("UnitCostPrice") * rate + "," + rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("Qty") * rate + "," + session.getCurrencyHtmlEntityAt(currencyId)) : ""));

                    // line separator

                    WebUtils.appendString(output, "\n");
                    }
                }
                rs.refreshRows();

                if (printType == 1) {
                    // Closes the table, then adds the pager and the record-count total, so any
                    // per-currency sums appear below them.
                    WebUtils.appendString(output, "</tbody></table></div>");
                    AppHelper.appendString(output, AppHelper.pageSelectDefault(session, dbConnector, queryInfo, selectStatement));
                    AppHelper.appendString(output, AppHelper.totalsHtml(session, queryInfo, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), AppHelper.formatMoney(count)));
                }

                if (printType == 2) {
                    // The record-count total is written before any per-currency Totals elements
                    // and before the data element closes.
                    WebUtils.appendString(output, "<Totals Currency=\"\" Name=\"Total  Records\" Value=\"" + WebUtils.formatMoney(count) + "\"/>");
                }

                if (printType == 3) {
                    // Closes the records array and adds recordcount; the currency sums that follow
                    // each begin with a comma so they continue the same object.
                    WebUtils.appendString(output, "],\"recordcount\":\"" + count + "\" ");
                }

                // The record-count footer and the CSV page navigation are skipped in headless
                // mode, leaving only the header and data lines.
                if (printType==8 && !session.headlessMode) { // DOWNLOAD AS CSV

                    WebUtils.appendString(output, "\nRecordCount:," + count + "\n");

                    AppHelper.appendString(output,AppHelper.buildPageNavCsv(session, dbConnector, queryInfo, selectStatement));
                }

                // Display totals by currency
                if (displayCost == 1) {

                                   // Runs once per currency seen in the row loop; HashMap does not
                                   // keep insertion order, so the order of the currency blocks is
                                   // not fixed.
                                   currencyTotals.forEach((currId, total) -> {
                                       if (printType == 1) {
                                           // HTML shows quantity with the money formatter and
                                           // amount with the symbol of the total's currency id.
                                           AppHelper.appendString(output, AppHelper.summaryHtml(session, AppHelper.translate(session, "Sum (Qty)"), AppHelper.formatMoney( total.getTotal(1))));
                                           AppHelper.appendString(output, AppHelper.summaryHtml(session, AppHelper.translate(session, "Sum (Amount)"), AppHelper.formatMoneyWithSymbol(total.getTotal(2), session.getCurrencyHtmlEntityAt(total.getCurrencyId()))));
                                       }

                                       if (printType == 2) {
                                           {
                                               // Each currency adds a pair of Totals elements, one
                                               // for quantity and one for amount with its currency
                                               // symbol, all inside the still-open data element.
                                               WebUtils.appendString(output, ""
                                                       + "<Totals "
                                                       + "   Name=\"Sum (Qty)\" Value=\"" + WebUtils.formatNumber(total.getTotal(1), 2) + "\" />"
                                                       + "<Totals "
                                                       + "   Name=\"Sum (Amount)\" "
                                                       + " Currency=\"" + session.getCurrencyHtmlEntityAt(total.getCurrencyId()) + " \""
                                                       + " Value=\"" + WebUtils.formatNumber(total.getTotal(2), 2) + "\"/> \n"
                                               );
                                           }
                                       }

                                       if (printType == 3) {
                                           {
                                               // Keys carry the currency id as a suffix so several
                                               // currencies do not clash; in mode 1 every row falls
                                               // under 0, which yields Sum_Qty_0 and Sum_Amount_0.
                                               WebUtils.appendString(output, ""
                                                       + ",\"Sum_Qty_" + total.getCurrencyId() + "\":\"" + WebUtils.formatNumber(total.getTotal(1), 2) + "\" "
                                                       + ",\"Sum_Amount_" + total.getCurrencyId() + "\":\"" + WebUtils.formatMoneyWithSymbol(total.getTotal(2), session.getCurrencyHtmlEntityAt(total.getCurrencyId())) + "\" "
                                               );
                                           }

                                       }

                                       if (printType == 8 && !session.headlessMode) {

                                           // These sum lines are written only when not in headless
                                           // mode, matching the record-count footer above.
                                           WebUtils.appendString(output, ""
                                                   + "Sum_Qty_" + total.getCurrencyId() + ":" + ",\"" + WebUtils.formatNumber(total.getTotal(1), 2) + "\"\n"
                                                   + "Sum_Amount_" + total.getCurrencyId() + ":" + ",\"" + WebUtils.formatMoneyWithSymbol(total.getTotal(2), session.getCurrencyHtmlEntityAt(total.getCurrencyId())) + "\"\n"
                                           );
                                       }
                                       total.reset();
                                       total = null;
                                   });
                                   currencyTotals.clear();
                                   currencyTotals = null;
                }




                // Closed only after the per-currency Totals so they stay inside the data element.
                if (printType == 2) {
                    WebUtils.appendString(output, "</data>");
                }

                if (printType == 3) {
                    // Closing brace for the JSON object opened before the loop; it must come after
                    // the recordcount and sum keys.
                    WebUtils.appendString(output, "}");
                }
            }

            break;
             case 4: case 5: {


            break;
        }

            default: {

                // Search box
                AppHelper.searchBox(output, session, scriptName, new String[]{"autosubmit", WebUtils.isNotBlank(WebUtils.getRequestValue(request, "autosubmit"))?"1":""});

                // Start and stop date
                AppHelper.appendDefaultDateRange(request, output, session);

                // The currency selector sits beside the date range, so a chosen currency option
                // travels with the other search fields on submit.
                AppHelper.appendCurrencySelectorOnly(output, session, scriptName);

                // The location selector is bound to module "140", the same id used for the
                // report's location filter, and is prefilled from the request.
                AppHelper.addLocationSelectWithHandler(output, session, AppHelper.isNotNullString(AppHelper.getRequestValue(request, "LocationID")) ? AppHelper.getRawRequestValue(request, "LocationID") : "", "140");

                // Text inputs and pickers are prefilled from the current request, so a returning
                // search form keeps the values that produced the report.
                AppHelper.appendTextInput(output, session, "ID", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getRawRequestValue(request, "ID") : "", AppHelper.translate(session, "Record") + "-ID");
                AppHelper.appendTextInput(output, session, "StockID", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "StockID")) ? AppHelper.getRawRequestValue(request, "StockID") : "", AppHelper.translate(session, "Stock") + "-ID");

AppHelper.writePopupPickerWithLabel(output,session,"warehousepicker","WareHouseID",AppHelper.isNotNullString(AppHelper.getRequestValue(request,"WareHouseID"))?AppHelper.getRawRequestValue(request,"WareHouseID"):"",  AppHelper.translate(session,session.getWareHouseLabel()), new String[0]);
AppHelper.writePopupPickerWithLabel(output,session,"productpicker","ProductID",AppHelper.isNotNullString(AppHelper.getRequestValue(request,"ProductID"))?AppHelper.getRawRequestValue(request,"ProductID"):"",  AppHelper.translate(session,session.getProductLabel()), new String[0]);
AppHelper.writePopupPickerWithLabel(output,session,"supplierpicker","SupplierID",AppHelper.isNotNullString(AppHelper.getRequestValue(request,"SupplierID"))?AppHelper.getRawRequestValue(request,"SupplierID"):"",  AppHelper.translate(session,session.getSupplierLabel()), new String[0]);

 int buttonMode = 4;
 WebUtils.dataSearchBoxWithMode(output,session,scriptName,buttonMode);


                break;
            }

        }





        // All modes, including the form and modes that built no text, finish here; printType is
        // passed along with the output and a translated title that ends with the session's
        // supplier label.
        AppHelper.writeOutput(request, response, dbConnector, session, AppHelper.translate(session, "View Stock Returned to " + session.getSupplierLabel()), output, printType);

    }

    @Override
    public String getServletInfo() {
        return "StockIntakeReturnOutwardView";
    }
}
