/*
 * Serves the purchase order list page as a search form, an HTML table, XML, JSON or CSV, chosen by
 * the rpMode request parameter. For the report modes, request parameters become a filter map, the
 * map is turned into SQL, and each result row is written in the chosen format while running sums
 * are kept per currency. The page content goes into one StringBuilder that the format branches
 * append to in strict open, rows, footer, close order, and AppHelper.writeOutput sends it at the
 * end. Rows also feed CurrencyTotals objects, which are written as sum lines after the row count.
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

/**
 * Both URL patterns reach this same servlet, so links that use either the plain name or the .jsp
 * name land here.
 */
@WebServlet(name = "POrder_View", urlPatterns = { "/POrder_View", "/POrder_View.jsp" })
public class PurchaseOrderView extends BaseServlet {

    public PurchaseOrderView() {
    }

    // Builds the whole response into a StringBuilder and hands it to AppHelper.writeOutput once at
    // the end. Which branch runs depends only on the integer read from rpMode.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // The session and module access checks come before any parameter is read, any query is run
        // or any output is built.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess2(request, settings, db, "155", true);

        String scriptName = AppHelper.getScriptName(request);
        String tripDates = "";
        StringBuilder out = new StringBuilder();
        // The mode value picks the branch below and is also passed to helpers such as
        // writeResultColumns and writeOutput, so those helpers format for the same mode.
        int mode = AppHelper.getModeParam(request, "rpMode");

        // Arrow-form switch cases do not fall through, so the default branch placed before the
        // report case still only renders the search form. Modes 4 and 5 append nothing and leave
        // out empty.
        switch (mode) {
            case 4, 5 -> {
            }

            default -> {
                // The autosubmit flag is echoed back as "1" only when the request carried a
                // non-blank value, and as an empty string otherwise.
                AppHelper.searchBox(out, settings, scriptName, "autosubmit",
                        AppHelper.isNotBlank(AppHelper.getParamText(request, "autosubmit")) ? "1" : "",
                        "id", scriptName + "Stockintakeviewform");

                // The same flag is checked again when the form closes, so the column div opened
                // here is always closed and the right-hand column of custom fields is added only
                // when this one exists.
                boolean showCustomSearch = AppHelper.hasVisibleCustomFields("porder_b", 22, null, request, out, settings, db);
                if (showCustomSearch) {
                    AppHelper.appendText(out, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                }

                AppHelper.appendDefaultDates(request, out, settings);
                // DateRegistered is pre-checked, which matches the report branch, where a blank
                // DateObject also falls back to DateRegistered.
                String dateTypeHtml = "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" "
                        + "value=\"DateRegistered\"  checked    />Date Registered &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" "
                        + "value=\"DateofOrder\"  />Date of Order \n";
                // The caption is four translated labels joined with spaces, so each word is
                // translated on its own.
                AppHelper.appendCategoryPickerWithValue(out, settings, AppHelper.labelFor(settings, "Date") + " " + AppHelper.labelFor(settings, "parameter") + " " + AppHelper.labelFor(settings, "to") + " " + AppHelper.labelFor(settings, "use"), dateTypeHtml);
                // Each search field here is filled from the request when the parameter has text
                // and left empty otherwise, so a submitted search shows its values again.
                AppHelper.appendCurrencySelector(out, settings, AppHelper.hasText(AppHelper.getParamText(request, "Currency")) ? AppHelper.getParamValue(request, "Currency") : "");

                AppHelper.addLocationForId(out, settings,
                        AppHelper.hasText(AppHelper.getParamText(request, "LocationID")) ? AppHelper.getParamValue(request, "LocationID") : "");

                AppHelper.appendTextInput(out, settings, "ID",
                        AppHelper.hasText(AppHelper.getParamText(request, "ID")) ? AppHelper.getParamValue(request, "ID") : "",
                        AppHelper.labelFor(settings, "Purchase Order") + "-ID");

                AppHelper.appendTextInput(out, settings, "Notes",
                        AppHelper.hasText(AppHelper.getParamText(request, "Notes")) ? AppHelper.getParamValue(request, "Notes") : "",
                        AppHelper.labelFor(settings, "Notes"));

                AppHelper.writePopupPicker(out, settings, "supplierpicker", "SupplierID",
                        AppHelper.hasText(AppHelper.getParamText(request, "SupplierID")) ? AppHelper.getParamValue(request, "SupplierID") : "",
                        AppHelper.labelFor(settings, settings.getSupplierLabel()), new String[0]);

                if (showCustomSearch) {
                    AppHelper.appendText(out, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                    // Custom search fields go into the second column, which is opened just before
                    // and closed right after them.
                    AppHelper.renderCustomFieldsForTable("porder_b", 2, null, request, out, settings, db);
                    AppHelper.appendText(out, "</div></div>");
                }

                AppHelper.dataSearchBoxWithMode(out, settings, scriptName, 4);
            }

            // Report modes: 1 gives an HTML table, 2 gives XML, 3 gives JSON and 8 gives CSV. All
            // of them share one query and one row loop and differ only in the text appended.
            case 1, 2, 3, 8 -> {

                // The start date and stop date from the request become the startDate and stopDate
                // filter keys below, unless DateObject is "-1".
                String dateRegister = AppHelper.startDate(request, settings);
                String orderDate = AppHelper.stopDate(request, settings);
                String locationID = AppHelper.locationFilter(request, settings, db);
                int totalsMode = AppHelper.getCurrencyOption(request);
                String deMonthArr = "";
                String deDay = "";
                String dateObject = "DateRegistered";
                // A blank DateObject keeps the DateRegistered default. The value "-1" empties both
                // dates, so neither date key is added to the filter map.
                if (AppHelper.isNotBlank(AppHelper.getParamText(request, "DateObject"))) {
                    dateObject = AppHelper.getParamValue(request, "DateObject");
                }

                if (dateObject.equalsIgnoreCase("-1")) {
                    dateRegister = "";
                    orderDate = "";
                }

                // ID, SupplierID, Currency and Notes follow the same pattern: the request value
                // when it has text, otherwise an empty string that the blank checks below skip.
                String orderId;
                if (AppHelper.hasText(AppHelper.getParamText(request, "ID"))) {
                    orderId = AppHelper.getParamValue(request, "ID");
                } else {
                    orderId = "";
                }

                String supplier;
                if (AppHelper.hasText(AppHelper.getParamText(request, "SupplierID"))) {
                    supplier = AppHelper.getParamValue(request, "SupplierID");
                } else {
                    supplier = "";
                }

                String currency;
                if (AppHelper.hasText(AppHelper.getParamText(request, "Currency"))) {
                    currency = AppHelper.getParamValue(request, "Currency");
                } else {
                    currency = "";
                }

                String Notes;
                if (AppHelper.hasText(AppHelper.getParamText(request, "Notes"))) {
                    Notes = AppHelper.getParamValue(request, "Notes");
                } else {
                    Notes = "";
                }

                // Only non-blank values are put in the map, so a missing key means no filter on
                // that field. For example, a request with just SupplierID=7 and DateObject=-1
                // yields only {SupplierID=7, DateObject=-1}.
                Map<String, String> filterMap = new HashMap<>();
                if (AppHelper.isNotBlank(orderId)) {
                    filterMap.put("ID", orderId);
                }
                if (AppHelper.isNotBlank(supplier)) {
                    filterMap.put("SupplierID", supplier);
                }
                if (AppHelper.isNotBlank(locationID)) {
                    filterMap.put("LocationID", locationID);
                }
                // The session's allowed locations are added on their own key, apart from the
                // single LocationID the user picked, so both can apply at once.
                if (AppHelper.isNotBlank(settings.allowedLocations)) {
                    filterMap.put("LocationIDs", settings.allowedLocations);
                }
                if (AppHelper.isNotBlank(Notes)) {
                    filterMap.put("Notes", Notes);
                }
                if (AppHelper.isNotBlank(currency)) {
                    filterMap.put("Currency", currency);
                }
                if (AppHelper.isNotBlank(dateRegister)) {
                    filterMap.put("startDate", dateRegister);
                }
                if (AppHelper.isNotBlank(orderDate)) {
                    filterMap.put("stopDate", orderDate);
                }
                if (AppHelper.isNotBlank(dateObject)) {
                    filterMap.put("DateObject", dateObject);
                }

                // LastUpdate is added only when it is positive, so zero or a missing parameter
                // adds no filter.
                int updatedAfter = AppHelper.getIntValue(request, "LastUpdate");
                if (updatedAfter > 0) {
                    filterMap.put("LastUpdate", updatedAfter + "");
                }

                QueryInfo query = AppHelper.getQueryInfo(request, settings);
                // The SQL is built in this order: SELECT, the select hint, the select body made
                // from the edit-limit setting and the filters, the custom field clause, and the
                // limit clause last. The limit has to stay at the end of the statement.
                String sql = "SELECT " + query.selectHint() + DefaultReport.porderSelect(settings.getSettingOrZero("StockIntakeEditLimit"), filterMap);
                sql = sql + AppHelper.buildCustomFieldClause("porder_b", 4, null, request, out, settings, db);
                sql = sql + " " + query.limitClause;
                // The row loop reads from this result, while computeTotals and the page navigation
                // helpers below are given the same sql text.
                ResultSetWrapper rsw = db.query(sql);
                int k = 0;
                AppHelper.computeTotals(settings, db, query, sql);
                String[] customCaptions = null;
                String[] customFieldNames = null;
                // This flag decides both whether custom field headers are fetched for the chosen
                // mode and whether writeResultColumns runs for each row.
                boolean hasCustomFields = AppHelper.hasVisibleCustomFields("porder_b", 55, null, request, out, settings, db);

                // The tax and multi-office conditions in this header are the same ones used when
                // each row is built, so the header and data column counts match.
                if (mode == 1) {
                    AppHelper.appendText(out, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed"
                            + " table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "             <th class=\"notaggregateable\" st=\"1\">" + AppHelper.labelFor(settings, "Order ID") + "</th>"
                            + "<th  st=\"4\">" + AppHelper.labelFor(settings, "Date Registered") + "</th>"
                            + "<th st=\"3\">" + AppHelper.labelFor(settings, "Date of Order") + "</th>"
                            + ((settings.getSettingInt("TaxEnabled") == 1)
                            ? ("<th class=\"aggregateable\" st=\"2\">" + AppHelper.labelFor(settings, "Total") + "</th>"
                            + "<th class=\"aggregateable remove_c_ifempty\" st=\"2\">" + AppHelper.labelFor(settings, "Vat") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.labelFor(settings, "Total & Vat") + "</th>"
                            + "")
                            : ("<th class=\"aggregateable\" st=\"2\">" + AppHelper.labelFor(settings, "Total") + "</th>"))
                            + "<th  st=\"0\">" + AppHelper.labelFor(settings, settings.getSupplierLabel()) + "</th>"
                            + ((settings.getMultiOfficeLocation() == 1) ? ("<th st=\"0\">" + AppHelper.labelFor(settings, settings.getOfficeLocationLabel()) + "</th>") : "")
                            + "<th st=\"5\">" + AppHelper.labelFor(settings, "Reg By") + "</th>"
                            + "<th st=\"5\">" + AppHelper.labelFor(settings, "Notes") + "</th>"
                            + "");

                    // The captions and field names stay null when there are no custom fields.
                    // writeResultColumns is only called under the same flag, so it never receives
                    // them as null.
                    if (hasCustomFields) {
                        String[][] fieldsData = AppHelper.customFieldHeaders("porder_b", 52, null, request, out, settings, db);
                        customCaptions = fieldsData[0];
                        customFieldNames = fieldsData[1];
                    }

                    AppHelper.appendText(out, "</tr></thead><tbody>");
                }

                // The <data> element opened here is closed only after the count and currency sums
                // have been written.
                if (mode == 2) {
                    AppHelper.appendText(out, "<data>" + AppHelper.buildPageNavXml(settings, db, query, sql));
                    if (hasCustomFields) {
                        String[][] fieldsData = AppHelper.customFieldHeaders("porder_b", 51, null, request, out, settings, db);
                        customCaptions = fieldsData[0];
                        customFieldNames = fieldsData[1];
                    }
                }

                if (mode == 3) {
                    // The JSON object and its records array open here. The array is closed after
                    // the loop, then sum keys are added and the object is closed last.
                    AppHelper.appendText(out, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, query, sql) + ",\"records\":[");
                    if (hasCustomFields) {
                        String[][] fieldsData = AppHelper.customFieldHeaders("porder_b", 50, null, request, out, settings, db);
                        customCaptions = fieldsData[0];
                        customFieldNames = fieldsData[1];
                    }
                }

                if (mode == 8) {
                    // The 14 header names match, in order, the 14 values each CSV row writes. Any
                    // custom field headers are added before the newline so they stay on the header
                    // line.
                    AppHelper.appendText(out, "ID" + "," + "DateofOrder" + "," + "SupplierID" + "," + "Supplier" + "," + "SupplierName" + "," + "Notes" + "," + "OfficeLocation" + "," + "DateRegistered" + "," + "UserID" + "," + "UserStaffName" + "," + "Amount" + "," + "Vat" + "," + "VatInclusive" + "," + "Currency");
                    if (hasCustomFields) {
                        String[][] fieldsData = AppHelper.customFieldHeaders("porder_b", 53, null, request, out, settings, db);
                        customCaptions = fieldsData[0];
                        customFieldNames = fieldsData[1];
                    }
                    AppHelper.appendText(out, "\n");
                }
                int currencyId = 0;
                float currencyVal = 1;
                boolean canManageRefDocs = false;
                boolean editable = false;
                // Editing links depend on both this access right and the row's Editable flag.
                if (settings.isAccessAllowed(156)) {
                    canManageRefDocs = true;
                }
                // Sums are keyed by currency id, so rows in different currencies are never added
                // together unless option 1 forces every row under key 0.
                Map<Integer, CurrencyTotals> currencyTotalsMap = new HashMap<>();
                // k is a 1-based running count of rows read. It is used as the serial number, to
                // decide the JSON comma, and as the record count.
                while (rsw.next()) {
                    k = k + 1;
                    if (canManageRefDocs && rsw.getInt("Editable") == 1) {
                        editable = true;
                    } else {
                        editable = false;
                    }
                    // Resetting these for each row stops a row from inheriting the previous row's
                    // currency id or rate.
                    currencyId = 0;
                    currencyVal = 1.0F;
                    // option 1 converts amounts with the row's rate and sums them under currency 0
                    switch (totalsMode) {
                        case 1 -> currencyVal = rsw.getRoundedFloat("ToGCRate");
                        default -> {
                            // Outside option 1 the rate stays 1 and each row is summed under its
                            // own Currency. For example, rows of 100 and 50 in currency 1 and a
                            // row of 20 in currency 2 give sums of 150 under key 1 and 20 under
                            // key 2.
                            currencyId = rsw.getInt("Currency");
                        }
                    }
                    // A CurrencyTotals object is created the first time its currency id appears
                    // and is reused for every later row with that id.
                    CurrencyTotals totals = currencyTotalsMap.get(currencyId);
                    if (totals == null) {
                        totals = new CurrencyTotals(currencyId);
                        currencyTotalsMap.put(currencyId, totals);
                    }
                    // Slot 1 holds the net amount, slot 2 the VAT and slot 3 the gross. For Amount
                    // 100 and Vat 15 the gross is 115 when VatInclusive is not 1, and 100 when it
                    // is 1. With an option-1 rate of 2 these become 200, 30 and 230.
                    totals.add(1, rsw.getRoundedDouble("Amount") * currencyVal);
                    totals.add(2, rsw.getRoundedDouble("Vat") * currencyVal);
                    totals.add(3, ((rsw.getInt("VatInclusive") == 1) ? rsw.getRoundedDouble("Amount")
                            : (rsw.getRoundedDouble("Amount") + rsw.getRoundedDouble("Vat"))) * currencyVal);

                    // The print link is always written, and the edit link only when editable is
                    // true. Amount cells use the same rate and gross rule as the sums, with the
                    // currency entity looked up by currencyId.
                    if (mode == 1) {
                        AppHelper.appendText(out, "<tr><td>" + rsw.getString("ID")
                                + "              \t <a onclick=\"loadPrintPop('POrder_Printer.jsp?_durl=1&ID=" + rsw.getString("ID") + "','Print Purchase Order with ID:" + rsw.getString("ID") + "')\""
                                + " title=\"Print Purchase Order with ID:" + rsw.getString("ID") + "\">"
                                + "<i class=\"taskicon fa fa-print\"  /></a>"
                                + (editable ? "                   <a href=\"POrder_Edit.jsp?_durl=1&ID=" + rsw.getString("ID") + "\""
                                + " title=\"Edit  Purchase Order with ID:" + rsw.getString("ID") + "\">"
                                + "                   <i class=\"taskicon fa fa-pencil\"/>"
                                + "                   </a>" : "")
                                + "\t</td>"
                                + "<td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rsw.getString("DateRegistered") + " " + rsw.getString("DateRegistered_")) + "</td>"
                                + "\t\t<td>" + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rsw.getString("DateofOrder"), rsw.getString("DateRegistered_")) + "</td>"
                                + ((settings.getSettingInt("TaxEnabled") == 1)
                                ? ("<td>" + AppHelper.formatAmountWithCurrency(rsw.getRoundedDouble("Amount") * currencyVal, settings.getCurrencyHtmlEntityAt(currencyId)) + "</td>"
                                + "<td>" + AppHelper.formatAmountWithCurrency(rsw.getRoundedDouble("Vat") * currencyVal, settings.getCurrencyHtmlEntityAt(currencyId)) + "</td>"
                                + "<td>" + AppHelper.formatAmountWithCurrency((rsw.getInt("VatInclusive") == 1)
                                ? rsw.getRoundedDouble("Amount") * currencyVal : ((rsw.getRoundedDouble("Amount") * currencyVal) + (rsw.getRoundedDouble("Vat") * currencyVal)), settings.getCurrencyHtmlEntityAt(currencyId)) + "</td>")
                                : ("<td>" + AppHelper.formatAmountWithCurrency(rsw.getRoundedDouble("Amount") * currencyVal, settings.getCurrencyHtmlEntityAt(currencyId)) + "</td>"))
                                + "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + rsw.getString("SupplierID")
                                + "\" title=\"" + AppHelper.labelFor(settings, settings.getSupplierLabel()) + " " + AppHelper.labelFor(settings, "Details with") + " ID:" + rsw.getString("SupplierID") + "\">"
                                + "" + escapeHtml(rsw.getString("SupplierName")) + ""
                                + "</a>"
                                + "</td>"
                                + ((settings.getMultiOfficeLocation() == 1) ? ("<td>" + escapeHtml(rsw.getString("OfficeLocation")) + "</td>") : "")
                                + "<td>" + rsw.getString("UserID") + " : "
                                + escapeHtml(settings.getUserFirstName(rsw.getInt("UserID"))) + "</td>"
                                + "<td>" + escapeHtml(rsw.getString("ANotes")).replace("\n", "<br/>") + "</td>"
                                + "");
                    }
                    // Text values pass through escapeXmlAttr because they sit inside quoted
                    // attributes. Amounts are formatted to 2 places after the rate is applied.
                    if (mode == 2) {
                        AppHelper.appendText(out, "<Result SN=\"" + k + "\" "
                                + "ID=\"" + rsw.getString("ID") + "\" "
                                + "DateofOrder=\"" + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rsw.getString("DateofOrder"), rsw.getString("DateRegistered_")) + "\" "
                                + "SupplierID=\"" + rsw.getString("SupplierID") + "\" "
                                + "Supplier=\"" + AppHelper.escapeXmlAttr(rsw.getString("Supplier")) + "\" "
                                + "Notes=\"" + AppHelper.escapeXmlAttr(rsw.getString("ANotes")) + "\" "
                                + "OfficeLocation=\"" + AppHelper.escapeXmlAttr(rsw.getString("OfficeLocation")) + "\" "
                                + "DateRegistered=\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rsw.getString("DateRegistered") + " " + rsw.getString("DateRegistered_")) + "\" "
                                + "UserID=\"" + rsw.getString("UserID") + "\" "
                                + "UserStaffName=\"" + AppHelper.escapeXmlAttr(settings.getUserFirstName(rsw.getInt("UserID"))) + "\" "
                                + "Amount=\"" + AppHelper.formatAmount(rsw.getRoundedDouble("Amount") * currencyVal, 2) + "\" "
                                + "Vat=\"" + AppHelper.formatAmount(rsw.getRoundedDouble("Vat") * currencyVal, 2)
                                + "\" " + "VatInclusive=\"" + rsw.getString("VatInclusive") + "\" " + "Currency=\"" + settings.getCurrencyHtmlEntityAt(currencyId) + "\" " + ">");
                    }
                    // Every record after the first is preceded by a comma, so the array has no
                    // leading or trailing comma.
                    if (mode == 3) {
                        AppHelper.appendText(out, ((k == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + k + "\" "
                                + ",\"ID\":\"" + rsw.getString("ID") + "\" "
                                + ",\"DateofOrder\":\"" + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rsw.getString("DateofOrder"), rsw.getString("DateRegistered_")) + "\" "
                                + ",\"SupplierID\":\"" + rsw.getString("SupplierID") + "\" "
                                + ",\"Supplier\":\"" + AppHelper.escapeJsonString(rsw.getString("Supplier")) + "\" "
                                + ",\"Notes\":\"" + AppHelper.escapeJsonString(rsw.getString("ANotes")) + "\" "
                                + ",\"OfficeLocation\":\"" + AppHelper.escapeJsonString(rsw.getString("OfficeLocation")) + "\" "
                                + ",\"DateRegistered\":\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rsw.getString("DateRegistered") + " " + rsw.getString("DateRegistered_")) + "\" "
                                + ",\"UserID\":\"" + rsw.getString("UserID") + "\" "
                                + ",\"UserStaffName\":\"" + AppHelper.escapeJsonString(settings.getUserFirstName(rsw.getInt("UserID"))) + "\" "
                                + ",\"Amount\":\"" + AppHelper.formatAmount(rsw.getRoundedDouble("Amount") * currencyVal, 2) + "\" "
                                + ",\"Vat\":\"" + AppHelper.formatAmount(rsw.getRoundedDouble("Vat") * currencyVal, 2)
                                + "\" " + ",\"VatInclusive\":\"" + rsw.getString("VatInclusive") + "\" " + ",\"Currency\":\"" + settings.getCurrencyHtmlEntityAt(currencyId) + "\" " + "");
                    }

                    // Text fields pass through escapeCsv. Amount and Vat are joined as plain
                    // doubles rather than through formatAmount, so they carry no fixed number of
                    // decimals.
                    if (mode == 8) {
                        AppHelper.appendText(out, "" + rsw.getString("ID") + ","
                                + "" + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rsw.getString("DateofOrder"), rsw.getString("DateRegistered_")) + ","
                                + "" + rsw.getString("SupplierID") + ","
                                + "" + AppHelper.escapeCsv(rsw.getString("Supplier")) + ","
                                + "" + AppHelper.escapeCsv(rsw.getString("SupplierName")) + ","
                                + "" + AppHelper.escapeCsv(rsw.getString("ANotes")) + ","
                                + "" + AppHelper.escapeCsv(rsw.getString("OfficeLocation")) + ","
                                + "" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rsw.getString("DateRegistered") + " " + rsw.getString("DateRegistered_")) + ","
                                + "" + rsw.getString("UserID") + ","
                                + "" + AppHelper.escapeCsv(settings.getUserFirstName(rsw.getInt("UserID"))) + ","
                                + "" + rsw.getRoundedDouble("Amount") * currencyVal + ","
                                + "" + rsw.getRoundedDouble("Vat") * currencyVal
                                + "," + "" + rsw.getString("VatInclusive") + "," + "" + settings.getCurrencyHtmlEntityAt(currencyId) + "");
                    }

                    // Custom columns are appended before the row is closed, and the mode is passed
                    // so they match the current format.
                    if (hasCustomFields) {
                        AppHelper.writeResultColumns(settings, out, mode, rsw, customCaptions, customFieldNames);
                    }

                    if (mode == 1) {
                        AppHelper.appendText(out, "</tr>");
                    }
                    if (mode == 2) {
                        AppHelper.appendText(out, "</Result>");
                    }
                    if (mode == 3) {
                        AppHelper.appendText(out, "}");
                    }
                    if (mode == 8) {
                        AppHelper.appendText(out, "\n");
                    }
                }
                rsw.refreshRows();
                // The record count shown is k, the number of rows this query returned, and that
                // query includes the limit clause.
                if (mode == 1) {
                    AppHelper.appendText(out, "</tbody></table></div>");
                    AppHelper.appendText(out, AppHelper.pageSelectDefault(settings, db, query, sql));
                    AppHelper.appendText(out, AppHelper.pagerTotalsHtml(settings, query, AppHelper.labelFor(settings, "Total") + " " + AppHelper.labelFor(settings, "Records"), AppHelper.formatDoubleValue((double) k)));
                }
                // The count total carries an empty Currency attribute, which sets it apart from
                // the per-currency sums that follow.
                if (mode == 2) {
                    AppHelper.appendText(out, "<Totals Currency=\"\" Name=\"Total Purchase Order\" Value=\"" + AppHelper.formatDoubleValue((double) k) + "\"/>");
                }
                // The records array is closed before the sum keys are added, so those keys sit
                // next to records inside the same object.
                if (mode == 3) {
                    AppHelper.appendText(out, "],\"recordcount\":\"" + k + "\" ");
                }
                // In headless mode the CSV output stops after the data rows, and the count,
                // navigation and sum lines are left out.
                if (mode == 8 && !settings.headlessMode) {
                    AppHelper.appendText(out, "\nRecordCount:," + k + "\n");
                    AppHelper.appendText(out, AppHelper.buildPageNavCsv(settings, db, query, sql));
                }

                // HashMap gives no fixed iteration order, so when several currencies are present
                // their sum blocks can come out in any order.
                currencyTotalsMap.forEach((key, totals) -> {
                    if (mode == 1) {
                        // The sum lines follow the same TaxEnabled switch as the table columns:
                        // three sums when tax is on, and only the net sum otherwise.
                        if (settings.getSettingInt("TaxEnabled") == 1) {
                            AppHelper.appendText(out, AppHelper.totalsHtml(settings, AppHelper.labelFor(settings, "Sum (Total)"), AppHelper.formatAmountWithCurrency(totals.getTotal(1), settings.getCurrencyHtmlEntityAt(totals.getCurrencyId()))));
                            AppHelper.appendText(out, AppHelper.totalsHtml(settings, AppHelper.labelFor(settings, "Sum (Vat)"), AppHelper.formatAmountWithCurrency(totals.getTotal(2), settings.getCurrencyHtmlEntityAt(totals.getCurrencyId()))));
                            AppHelper.appendText(out, AppHelper.totalsHtml(settings, AppHelper.labelFor(settings, "Sum (Total & Vat)"), AppHelper.formatAmountWithCurrency(totals.getTotal(3), settings.getCurrencyHtmlEntityAt(totals.getCurrencyId()))));
                        } else {
                            AppHelper.appendText(out, AppHelper.totalsHtml(settings, AppHelper.labelFor(settings, "Sum (Total)"), AppHelper.formatAmountWithCurrency(totals.getTotal(1), settings.getCurrencyHtmlEntityAt(totals.getCurrencyId()))));
                        }
                    }
                    if (mode == 2) {
                        AppHelper.appendText(out, "<Totals "
                                + "   Name=\"Sum (Amount)\" "
                                + " Currency=\"" + settings.getCurrencyHtmlEntityAt(totals.getCurrencyId()) + " \""
                                + " Value=\"" + AppHelper.formatAmount(totals.getTotal(1), 2) + "\"/> \n"
                                + "<Totals "
                                + "   Name=\"Sum (Vat)\" "
                                + " Currency=\"" + settings.getCurrencyHtmlEntityAt(totals.getCurrencyId()) + " \""
                                + " Value=\"" + AppHelper.formatAmount(totals.getTotal(2), 2) + "\"/> \n"
                                + "<Totals "
                                + "   Name=\"Sum (Total &amp; Vat)\" "
                                + " Currency=\"" + settings.getCurrencyHtmlEntityAt(totals.getCurrencyId()) + " \""
                                + " Value=\"" + AppHelper.formatAmount(totals.getTotal(3), 2) + "\"/> \n"
                                + "");
                    }
                    if (mode == 3) {
                        // The currency id is added to each key name, so several currencies produce
                        // separate keys such as Sum_Amount_1 and Sum_Amount_2. Option 1 produces
                        // only keys ending in _0.
                        AppHelper.appendText(out, ","
                                + "\"Sum_Amount_" + totals.getCurrencyId() + "\":\"" + AppHelper.formatAmountWithCurrency(totals.getTotal(1), settings.getCurrencyHtmlEntityAt(totals.getCurrencyId())) + "\" "
                                + ",\"Sum_Vat_" + totals.getCurrencyId() + "\":\"" + AppHelper.formatAmountWithCurrency(totals.getTotal(2), settings.getCurrencyHtmlEntityAt(totals.getCurrencyId())) + "\" "
                                + ",\"Sum_Total_Vat_" + totals.getCurrencyId() + "\":\"" + AppHelper.formatAmountWithCurrency(totals.getTotal(3), settings.getCurrencyHtmlEntityAt(totals.getCurrencyId())) + "\" "
                                + "");
                    }
                    if (mode == 8 && !settings.headlessMode) {
                        // Each formatted sum is wrapped in double quotes, so the currency text and
                        // amount stay one CSV field even if the formatting contains a comma.
                        AppHelper.appendText(out, ""
                                + "" + "Sum_Amount_" + totals.getCurrencyId() + ":," + "\"" + AppHelper.formatAmountWithCurrency(totals.getTotal(1), settings.getCurrencyHtmlEntityAt(totals.getCurrencyId())) + "\"\n"
                                + "" + "Sum_Vat_" + totals.getCurrencyId() + ":," + "\"" + AppHelper.formatAmountWithCurrency(totals.getTotal(2), settings.getCurrencyHtmlEntityAt(totals.getCurrencyId())) + "\"\n"
                                + "" + "Sum_Total_Vat_" + totals.getCurrencyId() + ":," + "\"" + AppHelper.formatAmountWithCurrency(totals.getTotal(3), settings.getCurrencyHtmlEntityAt(totals.getCurrencyId())) + "\"\n"
                                + "");
                    }
                    // Each CurrencyTotals is reset after its lines are written. The map is then
                    // emptied below, so no sums outlive this request.
                    totals.reset();
                    totals = null;
                });
                currencyTotalsMap.clear();
                currencyTotalsMap = null;

                // Closes the root element opened before the rows, after the count and sums, so the
                // XML has a single root.
                if (mode == 2) {
                    AppHelper.appendText(out, "</data>");
                }

                // Closes the JSON object opened before the records array, after the sum keys.
                if (mode == 3) {
                    AppHelper.appendText(out, "}");
                }
            }
        }

        // This runs for every mode. Modes 4 and 5 reach it with an empty buffer, and the mode is
        // passed so the helper can choose how to send the content.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.labelFor(settings, "View Purchase Order"), out, mode);
    }

    @Override
    public String getServletInfo() {
        return "Whou_View";
    }

    // The ampersand is replaced first so the entities added by later replacements are not escaped
    // again. For example, "a<b" becomes "a&lt;b". String.valueOf turns null into the text "null".
    // The Notes cell escapes before turning newlines into <br/>, so those tags survive.
    private static String escapeHtml(String value) {
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
