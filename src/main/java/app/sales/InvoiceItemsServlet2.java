/*
 * Serves the invoice line-item listing. With rpMode 1, 2, 3 or 8 it runs a filtered, paged query
 * over invoice items and writes the rows as an HTML table, XML, JSON or CSV. With rpMode 4 or 5 it
 * adds nothing, and any other rpMode gets the search form that submits those filters. Request
 * parameters are gathered into a filter map, SqlQueries turns the map into the SELECT, and the
 * AppHelper pager supplies both the select hint and the limit clause. While the rows are written,
 * quantity, amount and discount are summed per currency, and the sums are written after the rows
 * in the same format. The finished buffer and a page header go to writeOutput.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryInfo;
import app.web2.SqlQueries;

import java.util.HashMap;
import java.util.Map;

import static app.web2.AppHelper.*;

/**
 * Both URL patterns map to this one servlet, so requests to the .jsp path are served by this class
 * too. The name here is the same string that getServletInfo returns.
 */
@WebServlet(name = "Sales_InvoiceViewItems", urlPatterns = {"/Sales_InvoiceViewItems", "/Sales_InvoiceViewItems.jsp"})
public class InvoiceItemsServlet2 extends BaseServlet {

    // Overrides the BaseServlet page hook. Access checks run first, then exactly one branch of the
    // rpMode switch fills contents, and only then are the header built and the output written. The
    // report branch and the form branch share only ShowDeleted, showing and contents, so state set
    // in one branch is never visible in the other.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // Runs before any parameter is read or any query is built. The module check that follows
        // and the later isAccessAllowed calls all use this same settings object.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "13", true);
        // ShowDeleted is decided before the switch because it affects the query, the print link,
        // the hidden form field and the page header. Only blankness of "del" is tested, so del=0
        // turns it on as well, and it then also requires the second module check.
        boolean ShowDeleted = false;
        if (isNotBlank(getParam(request, "del"))) {
            AppHelper.checkModuleAccess(request, settings, db, "220", true);
            ShowDeleted = true;
        }
        // Handed to the form helpers in the default branch (searchBox, writeProductCategory,
        // dataSearchBoxWithMode).
        String showing = getScriptName(request);
        String header = "";
        StringBuilder contents = new StringBuilder();
        // 1 writes an HTML table, 2 XML, 3 JSON and 8 CSV. 4 and 5 write nothing, and any other
        // value shows the search form. The same value is later passed to writeOutput.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8: {
                boolean addCustomFields = false;

                // Only the value 1 counts. The search form adds it as a hidden input when invoice
                // custom fields are visible, and it switches the query to the custom-field variant
                // and enables custom columns.
                if (getIntParam(request, "showinvaddfield") == 1) {
                    addCustomFields = true;

                }

                // The date and time bounds come from AppHelper using the session settings. When
                // DateObject is -1 below, all four are emptied, so none of them reaches the filter
                // map.
                String StartDate = AppHelper.startDate(request, settings);
                String StopDate = AppHelper.stopDate(request, settings);
                String StartTime = AppHelper.startDateTime(request, settings);
                String StopTime = AppHelper.stopDateTime(request, settings);
                // This value only selects how amounts are converted: option 1 multiplies each row
                // by its ToGCRate, and any other value keeps rows in their own currency. It is
                // separate from Currency2, the Currency request value that is used as a query
                // filter.
                int Currency = AppHelper.getCurrencyOption(request);
                // Holds either a single ID or a comma-separated list. The presence of a comma
                // decides which map key it is stored under further down.
                String LocationFilter = AppHelper.locationFilter(request, settings, db);

                String CustomerID = "";
                String Paid = "";
                String InvoiceID = "";
                String CategoryID = "";
                String ServiceID = "";
                String Note = "";
                String Supplied = "";
                String Qty = "";
                String UnitPrice = "";
                String UserID = "";
                String Currency2 = "";
                // Only a walk-in name turns this on. It is passed to the query builder together
                // with CustomerID forced to 0.
                boolean UseExtendedRecord = false;
                // Defaults to DateTime. The form offers DateTime, DateTimeWritten and -1, and
                // whichever value arrives is put into the filter map unchanged, -1 included.
                String DateObject = "DateTime";
                String AnonymousName = "";
                if (isNotBlank(getRequestValue(request, "DateObject"))) {
                    DateObject = getRequestString(request, "DateObject");
                }
                // With -1, all four bounds become empty, so the isNotBlank checks below leave
                // startDate, stopDate, startTime and stopTime out of the map. DateObject itself is
                // still added.
                if (DateObject.equalsIgnoreCase("-1")) {
                    StartDate = "";

                    StopDate = "";
                    StartTime = "";
                    StopTime = "";

                }
                // Each optional filter is read only when its request value passes isNotNullString.
                // The map step below also drops blank values, so an empty form field never becomes
                // a filter.
                if (isNotNullString(getRequestValue(request, "CustomerID"))) {
                    CustomerID = getRequestString(request, "CustomerID");
                }
                if (isNotNullString(getRequestValue(request, "InvoiceID"))) {
                    InvoiceID = getRequestString(request, "InvoiceID");
                }

                if (isNotNullString(getRequestValue(request, "Currency"))) {
                    Currency2 = getRequestString(request, "Currency");
                }
                if (isNotNullString(getRequestValue(request, "ServiceID"))) {
                    ServiceID = getRequestString(request, "ServiceID");
                }
                if (isNotNullString(getRequestValue(request, "Note"))) {
                    Note = getRequestString(request, "Note");
                }
                if (isNotNullString(getRequestValue(request, "Qty"))) {
                    Qty = getRequestString(request, "Qty");
                }
                if (isNotNullString(getRequestValue(request, "UserID"))) {
                    UserID = getRequestString(request, "UserID");
                }
                if (isNotNullString(getRequestValue(request, "UnitPrice"))) {
                    UnitPrice = getRequestString(request, "UnitPrice");
                }
                if (isNotNullString(getRequestValue(request, "Supplied"))) {
                    Supplied = getRequestString(request, "Supplied");
                }

                if (isNotNullString(getRequestValue(request, "CategoryID"))) {
                    CategoryID = getRequestString(request, "CategoryID");
                }

                if (isNotNullString(getRequestValue(request, "Paid"))) {
                    Paid = getRequestString(request, "Paid");
                }

                // A walk-in name overrides any submitted customer. For example, CustomerID=57
                // together with a non-blank AnonymousName filters on CustomerID 0 plus that name.
                if (isNotBlank(getRequestValue(request, "AnonymousName"))) {
                    AnonymousName = getRequestString(request, "AnonymousName");
                    CustomerID = "0";
                    UseExtendedRecord = true;
                }

                // Only non-blank values are put in. A later put for the same key replaces the
                // earlier value, and the allowed-locations and own-user rules below rely on that.
                Map<String, String> QueryParams = new HashMap<>();

                if (isNotBlank(InvoiceID)) {
                    QueryParams.put("InvoiceID", InvoiceID);
                }
                if (isNotBlank(CustomerID)) {
                    QueryParams.put("CustomerID", CustomerID);
                }
                if (isNotBlank(AnonymousName)) {
                    QueryParams.put("AnonymousName", AnonymousName);
                }
                if (isNotBlank(Supplied)) {
                    QueryParams.put("Supplied", Supplied);
                }

                // For example, the filter "3,5" is stored as LocationIDs and "3" as LocationID.
                // The allowed-locations check below tests only the LocationIDs key.
                if (isNotBlank(LocationFilter)) {
                    if (LocationFilter.contains(",")) {
                        QueryParams.put("LocationIDs", LocationFilter);
                    } else {
                        QueryParams.put("LocationID", LocationFilter);
                    }
                }

                // When the session has allowed locations, they replace a "LocationIDs" list
                // taken from the filter above unless each listed location is allowed. A single
                // "LocationID" entry is left in place.
                if (isNotBlank(settings.allowedLocations) && !(QueryParams.containsKey("LocationIDs") && AppHelper.allInCsv(LocationFilter, settings.allowedLocations))) {
                    QueryParams.put("LocationIDs", settings.allowedLocations);
                }

                if (isNotBlank(UserID)) {
                    QueryParams.put("UserID", UserID);
                }
                if (isNotBlank(ServiceID)) {
                    QueryParams.put("ServiceID", ServiceID);
                }

                if (isNotBlank(Note)) {
                    QueryParams.put("Note", Note);
                }
                // Currency2 is the raw Currency request string used as a row filter. It does not
                // change the conversion mode, which comes from getCurrencyOption.
                if (isNotBlank(Currency2)) {
                    QueryParams.put("Currency", Currency2 + "");
                }
                if (isNotBlank(Qty)) {
                    QueryParams.put("Qty", Qty);
                }
                if (isNotBlank(UnitPrice)) {
                    QueryParams.put("UnitPrice", UnitPrice);
                }
                if (isNotBlank(StartDate)) {
                    QueryParams.put("startDate", StartDate);
                }
                if (isNotBlank(StopDate)) {
                    QueryParams.put("stopDate", StopDate);
                }
                if (isNotBlank(DateObject)) {
                    QueryParams.put("DateObject", DateObject);
                }
                if (isNotBlank(StartTime)) {
                    QueryParams.put("startTime", StartTime);
                }
                if (isNotBlank(StopTime)) {
                    QueryParams.put("stopTime", StopTime);
                }
                if (isNotBlank(CategoryID)) {
                    QueryParams.put("CategoryID", CategoryID);
                }
                if (isNotBlank(Paid)) {
                    QueryParams.put("Paid", Paid);
                }

                // without this right only the user's own sales are listed
                if (!settings.isAccessAllowed(244)) {
                    // This put comes after the UserID filter, so for a user without that right any
                    // requested UserID is replaced by the session user's own ID.
                    QueryParams.put("UserID", settings.getUserId() + "");
                }

                // The value goes into the map only when it is above 0, so zero or an absent
                // parameter adds no LastUpdate filter.
                int lastUpdate = getAbsIntParam(request, "LastUpdate");

                if (lastUpdate > 0) {
                    QueryParams.put("LastUpdate", lastUpdate + "");
                }

                // pi supplies the select hint placed right after SELECT and the limit clause
                // appended last. Any ordering or extra clause has to stay between the two.
                QueryInfo pi = AppHelper.createPager(request, settings);
                String Query;
                String Query2;
                if (addCustomFields) {

                    // With custom fields, the first builder flag is true and the custom-field
                    // clause is appended directly after the base query, before the ordering and
                    // the limit.
                    Query2 = "SELECT " + pi.selectHint() + SqlQueries.buildServiceItemsQuery(true, true, UseExtendedRecord, ShowDeleted, QueryParams, settings);

                    // contents is passed in as well, so this helper may write into the output
                    // buffer before any table or record markup is added.
                    Query = Query2 + AppHelper.buildCustomFieldClause("invoice", 4, null, request, contents, settings, db);

                } else {
                    Query = "SELECT " + pi.selectHint() + SqlQueries.buildServiceItemsQuery(false, true, UseExtendedRecord, ShowDeleted, QueryParams, settings);
                }
                // A fixed ascending order by ID lets the pager's limit clause return consecutive
                // pages. The limit must come after this clause.
                Query = Query + " order by `ID` asc";
                String sortQuery = " " + pi.limitClause;

                Query = Query + sortQuery;

                // Query already holds the ordering and the limit. The same string is handed later
                // to computeTotals and to the page navigation helpers.
                ResultSetWrapper results = db.query(Query);

                //Now let's Compute row count/Total
                int TotalRecords = 0;

                int alt = 0;

                boolean hasInvRight = settings.isAccessAllowed(149);
                boolean showSN = false;
                if (hasInvRight) {
                    showSN = true;
                }
                boolean showUserId = true;
                // When invoiced items are auto-supplied, the Rendered column is dropped from both
                // the HTML header and every HTML row. The search form hides its Rendered filter in
                // that case as well.
                int showRendered = 1;
                if (settings.getInvoicedItemsAutoSupplied() == 1) {
                    showRendered = 0;
                }

                if (ShowDeleted) {
                    showUserId = false;
                }
                // Called before any record output is written. pi is later read by buildPageNav*,
                // pageSelectDefault and pagerTotalsHtml.
                AppHelper.computeTotals(settings, db, pi, Query);

                String[] HeaderTitle = null;
                String[] IsFloat = null;

                boolean show_custom_fields = false;
                if (addCustomFields) {
                    // Custom columns are emitted only when this returns true. Otherwise
                    // HeaderTitle and IsFloat stay null and no row gets custom values.
                    show_custom_fields = AppHelper.hasVisibleCustomFields("invoice", 55, null, request, contents, settings, db);
                }
                // The header cells must keep the same order and the same conditions as the row
                // cells in the loop. Ren appears only when showRendered is 1, Discount and % only
                // when CustomersCanGetDiscountDuringInvoicing is 1, and Category only when
                // UseProductsAttributes is 1. Changing one side without the other shifts every
                // column that follows.
                if (rpMode == 1) {
                    appendString(contents, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">" + translate(settings, settings.getInvoiceLabel()) + " ID</th>"
                            + "<th st=\"0\">" + translate(settings, settings.getCustomerLabel()) + "</th>"
                            + ""
                            + "<th class=\"aggdate\" st=\"4\">" + translate(settings, "Date/Time") + "</th>"
                            + (showRendered == 1 ? "<th title=\"" + translate(settings, "Rendered") + "\" st=\"0\">Ren</th>" : "")
                            + "<th title=\"" + translate(settings, "Paid") + "\" st=\"0\">PD</th>  \n"
                            + ""
                            + "<th st=\"0\">" + translate(settings, "Name") + "</th>"
                            + "<th st=\"0\">" + settings.getItemNotesLabel() + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + translate(settings, "Qty") + "</th>"
                            + (settings.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<th class=\"aggregateable\" st=\"2\">" + translate(settings, "Discount") + "</th>" + "<th st=\"1\">%</th>" : "")
                            + "<th st=\"2\">" + translate(settings, "Unit Price") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + translate(settings, "Amount") + "</th>"
                            + "<th title=\"" + translate(settings, settings.getServiceLabel()) + "\" st=\"1\">SID</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + translate(settings, "Date/Time Written") + "</th>"
                            + "<th title=\"" + translate(settings, "Written By") + "\" st=\"1\">UID</th>"
                            + (settings.getSettingInt("UseProductsAttributes") == 1 ? "<th st=\"0\">" + translate(settings, settings.getItemCategoryLabel()) + "</th>" : "")
                            + ""
                    );

                    if (show_custom_fields) {
                        // csf[0] holds the column titles and csf[1] the matching float flags. Both
                        // are passed for each row to appendCustomFieldValues, so the custom values
                        // line up with these headers.
                        String csf[][] = AppHelper.customFieldHeaders("invoice", 52, null, request, contents, settings, db);
                        HeaderTitle = csf[0];
                        IsFloat = csf[1];

                    }

                    appendString(contents, "</tr></thead><tbody>");
                }
                if (rpMode == 2) {
                    // Opens the data element together with the page navigation. It is closed only
                    // after the per-currency totals at the end of this branch.
                    appendString(contents,
                            "<data>"
                            + buildPageNavXml(settings, db, pi, Query)
                    );
                }
                if (rpMode == 3) {
                    // The JSON object is left open here. Records go inside the array, then
                    // recordcount and the Sum_ keys follow at object level, and the closing brace
                    // is appended last.
                    appendString(contents,
                            "{\"status\":\"1\"" + buildPageNavJson(settings, db, pi, Query)
                            + ",\"records\":["
                    );
                }

                if (rpMode == 8) {

                    // This column order must match the values appended for each row in the rpMode
                    // 8 block.
                    appendString(contents, "SN,ID,CustomerID,Supplied,Paid,CustomerName,InvoiceID,DateTime,DateTimeWritten,ServiceID,Note,Service,Qty,UserID,UserStaffName,CategoryID,Category,Currency,Discount,UnitPrice,UnitPriceE,UnitPriceA,Amount");

                    appendString(contents, "\n");

                }

                //HashMap Currency Hash
                //key = Currency, Value=Sum Totals
                Map<Integer, CurrencyTotals> currencyTotals = new HashMap();

                // A single pass over the page writes each row in the selected format and adds its
                // figures to the totals for its currency.
                while (results.next()) {

                    if (alt == 1) {
                        alt = 0;
                    } else {
                        alt = 1;
                    }
                    // Counts only the rows on this page, since the query is limited. It supplies
                    // SN in XML, JSON and CSV and decides whether a JSON record needs a leading
                    // comma.
                    TotalRecords = TotalRecords + 1;

                    int invCurrency = 0;
                    // Stays 1 unless option 1 is chosen. Every price, amount and discount written
                    // below is multiplied by it, while Qty never is.
                    float multi = 1;
                    // option 1 converts every row by its ToGCRate instead of grouping by currency
                    switch (Currency) {
                        case 1:
                            multi = results.getFloatValue("ToGCRate");
                            break;

                        default:
                            invCurrency = results.getInt("Currency");
                            break;
                    }
                    // Totals are keyed by invCurrency. With option 1 every row uses key 0, so a
                    // single entry collects all converted rows; otherwise there is one entry per
                    // distinct Currency value on the page.
                    CurrencyTotals totals = currencyTotals.get(invCurrency);

                    if (totals == null) {
                        totals = new CurrencyTotals(invCurrency);
                        currencyTotals.put(invCurrency, totals);
                    }

                    // slots: 1 = qty, 2 = amount, 3 = discount
                    totals.add(1, results.getDoubleValue("Qty"));
                    // Amount is UnitPriceE times Qty times multi. For example, Qty 3, UnitPriceE
                    // 12.5 and multi 0.8 add 30 to slot 2, and every output format shows the same
                    // product as Amount.
                    totals.add(2, results.getDoubleValue("UnitPriceE") * results.getDoubleValue("Qty") * multi);
                    // Discount is per unit, scaled by Qty. For example, ItemDiscount 2 with Qty 3
                    // and multi 1 adds 6 to slot 3.
                    totals.add(3, results.getDoubleValue("ItemDiscount") * results.getDoubleValue("Qty") * multi);

                    if (rpMode == 1) {
                        // Cells follow the header order. The invoice ID opens the print popup,
                        // with del=1 when deleted items are shown. A row with CustomerID 0 shows
                        // the ID and the merged name as plain text, and any other customer gets a
                        // details link.
                        appendString(contents,
                                "<tr>"
                                + "<td><a  onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + results.getString("InvoiceID") + "&rto=1&del=" + ((ShowDeleted == true) ? "1" : "") + "','Print " + settings.getInvoiceLabel() + ":" + results.getString("InvoiceID")
                                + "')\""
                                + " title=\"View Details/Print ID:" + results.getString("InvoiceID") + "\">"
                                + ""
                                + results.getString("InvoiceID")
                                + "</a>"
                                + "</td>"
                                + "<td>"
                                + (results.getInt("CustomerID") == 0 ? results.getString("CustomerID") + " : " + escapeXml(results.getString("CustomerNameMerged")) : "<a href=\""
                                + "Cust_Details.jsp?_durl=1&ID="
                                + results.getString("CustomerID")
                                + "\" title=\"" + translate(settings, "Details of")
                                + " " + translate(settings, settings.getCustomerLabel()) + " with ID:" + results.getString("CustomerID") + "\">"
                                + escapeXml(results.getString("CustomerNameMerged"))
                                + "</a>")
                                + "</td>"
                                + "<td>"
                                + formatDateTime(settings.timeZone, settings.getDateFormat(), results.getString("DateTime") + " " + results.getString("DateTime_"))
                                + "</td>"
                                + (showRendered == 1 ? "<td>" + (results.getInt("Supplied") == 1
                                        ? "<i class=\"taskicon green fa fa-check \" title=\"Rendered\" alt=\"1\"/>"
                                        : "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"0\"/>")
                                        + "</td>" : "")
                                + "<td>"
                                + (results.getInt("Paid") == 1
                                        ? "<i class=\"taskicon green fa fa-check \" title=\"Yes\"  alt=\"Yes\"/>"
                                        : "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"No\"/>")
                                + "</td>"
                                + "<td>" + escapeXml(results.getString("Service")) + "</td>\n"
                                + "<td>" + escapeXml(results.getString("Note")) + "</td>\n"
                                + "<td>" + formatMoney(results.getDoubleValue("Qty")) + "</td>"
                                + (settings.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1
                                        ? "<td>" + formatMoneyWithSymbol(results.getDoubleValue("ItemDiscount") * results.getDoubleValue("Qty") * multi, settings.getCurrencyHtmlEntityAt(invCurrency)) + "</td>"
                                        + "<td>" + formatMoney(results.getDouble("DPercent")) + "</td>"
                                        : "")
                                + "<td>" + formatMoneyWithSymbol(results.getDoubleValue("UnitPriceE") * multi, settings.getCurrencyHtmlEntityAt(invCurrency)) + "</td>"
                                + "<td>" + formatMoneyWithSymbol(results.getDoubleValue("UnitPriceE") * results.getDoubleValue("Qty") * multi, settings.getCurrencyHtmlEntityAt(invCurrency)) + "</td>"
                                + "<td>" + results.getString("ServiceID") + "</td>"
                                + "<td>" + formatDateTime(settings.timeZone, settings.getDateFormat(), results.getString("DateTimeWritten") + " " + results.getString("DateTimeWritten_")) + "</td>"
                                + "<td>" + results.getString("UserID") + " : " + escapeXml(settings.getUserName(results.getInt("UserID"))) + "</td>"
                                + (settings.getSettingInt("UseProductsAttributes") == 1 ? "<td>" + escapeXml(results.getString("Category")) + "</td>" : "")
                                + ""
                        );

                        // Custom values come after the standard cells, matching where the custom
                        // headers were placed.
                        if (show_custom_fields) {
                            appendCustomFieldValues(settings, contents, rpMode, results, HeaderTitle, IsFloat);
                        }

                        appendString(contents, "</tr>");

                    }

                    if (rpMode == 2) {
                        // Each row becomes one self-closing Result element. Text goes through
                        // escapeXml, numbers are formatted to 2 decimals, and the money fields are
                        // scaled by multi.
                        appendString(contents,
                                "<Result SN=\"" + TotalRecords + "\" "
                                + "ID=\"" + results.getString("ID") + "\" "
                                + "Supplied=\"" + results.getInt("Supplied") + "\" "
                                + "Paid=\"" + results.getInt("Paid") + "\" "
                                + "CustomerID=\"" + results.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + escapeXml(results.getString("CustomerNameMerged")) + "\" "
                                + "InvoiceID=\"" + results.getString("InvoiceID") + "\" "
                                + "DateTime=\"" + formatDateTime(settings.timeZone, settings.getDateFormat(), results.getString("DateTime") + " " + results.getString("DateTime_")) + "\" "
                                + "DateTimeWritten=\"" + formatDateTime(settings.timeZone, settings.getDateFormat(), results.getString("DateTimeWritten") + " " + results.getString("DateTimeWritten_")) + "\" "
                                + "ServiceID=\"" + results.getString("ServiceID") + "\" "
                                + "Note=\"" + escapeXml(results.getString("Note")) + "\" "
                                + "Service=\"" + escapeXml(results.getString("Service")) + "\" "
                                + "Qty=\"" + formatNumber(results.getDoubleValue("Qty"), 2) + "\" "
                                + "UserID=\"" + results.getString("UserID") + "\" "
                                + "UserStaffName=\"" + escapeXml(settings.getUserName(results.getInt("UserID"))) + "\" "
                                + "CategoryID=\"" + results.getString("CategoryID") + "\" "
                                + "Category=\"" + escapeXml(results.getString("Category")) + "\" "
                                + "Currency=\"" + settings.getCurrencyHtmlEntityAt(invCurrency) + " \" \n"
                                + "Discount=\"" + formatNumber(results.getDoubleValue("ItemDiscount") * results.getDoubleValue("Qty") * multi, 2) + "\" "
                                + "UnitPrice=\"" + formatNumber(results.getDoubleValue("UnitPrice") * multi, 2) + "\" "
                                + "UnitPriceE=\"" + formatNumber(results.getDoubleValue("UnitPriceE") * multi, 2) + "\" "
                                + "UnitPriceA=\"" + formatNumber(results.getDoubleValue("UnitPriceA") * multi, 2) + "\" "
                                + "Amount=\"" + formatNumber(results.getDoubleValue("UnitPriceE") * results.getDoubleValue("Qty") * multi, 2) + "\" "
                                + "/>\t"
                        );
                    }
                    if (rpMode == 3) {
                        // The comma is placed before every record except the first, which is why
                        // TotalRecords is incremented earlier in the loop. Text fields go through
                        // escapeJson, and every value is written as a string.
                        appendString(contents,
                                (TotalRecords == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + TotalRecords + "\" "
                                + ",\"ID\":\"" + results.getString("ID") + "\" "
                                + ",\"CustomerID\":\"" + results.getString("CustomerID") + "\" "
                                + ",\"Supplied\":\"" + results.getInt("Supplied") + "\" "
                                + ",\"Paid\":\"" + results.getInt("Paid") + "\" "
                                + ",\"CustomerName\":\"" + escapeJson(results.getString("CustomerNameMerged")) + "\" "
                                + ",\"InvoiceID\":\"" + results.getString("InvoiceID") + "\" "
                                + ",\"DateTime\":\"" + formatDateTime(settings.timeZone, settings.getDateFormat(), results.getString("DateTime") + " " + results.getString("DateTime_")) + "\" "
                                + ",\"DateTimeWritten\":\"" + formatDateTime(settings.timeZone, settings.getDateFormat(), results.getString("DateTimeWritten") + " " + results.getString("DateTimeWritten_")) + "\" "
                                + ",\"ServiceID\":\"" + results.getString("ServiceID") + "\" "
                                + ",\"Note\":\"" + escapeJson(results.getString("Note")) + "\" "
                                + ",\"Service\":\"" + escapeJson(results.getString("Service")) + "\" "
                                + ",\"Qty\":\"" + formatNumber(results.getDoubleValue("Qty"), 2) + "\" "
                                + ",\"UserID\":\"" + results.getString("UserID") + "\" "
                                + ",\"UserStaffName\":\"" + escapeJson(settings.getUserName(results.getInt("UserID"))) + "\" "
                                + ",\"CategoryID\":\"" + results.getString("CategoryID") + "\" "
                                + ",\"Category\":\"" + escapeJson(results.getString("Category")) + "\" "
                                + ",\"Currency\":\"" + settings.getCurrencyHtmlEntityAt(invCurrency) + " \" \n"
                                + ",\"Discount\":\"" + formatNumber(results.getDoubleValue("ItemDiscount") * results.getDoubleValue("Qty") * multi, 2) + "\" "
                                + ",\"UnitPrice\":\"" + formatNumber(results.getDoubleValue("UnitPrice") * multi, 2) + "\" "
                                + ",\"UnitPriceE\":\"" + formatNumber(results.getDoubleValue("UnitPriceE") * multi, 2) + "\" "
                                + ",\"UnitPriceA\":\"" + formatNumber(results.getDoubleValue("UnitPriceA") * multi, 2) + "\" "
                                + ",\"Amount\":\"" + formatNumber(results.getDoubleValue("UnitPriceE") * results.getDoubleValue("Qty") * multi, 2) + "\" "
                                + "}\t"
                        );
                    }

                    if (rpMode == 8) {
                        // Text fields go through escapeCsv and numbers through formatDecimal. The
                        // Currency column holds the same HTML entity the other formats use.
                        appendString(contents,
                                "" + TotalRecords
                                + "," + results.getString("ID")
                                + "," + results.getString("CustomerID")
                                + "," + results.getInt("Supplied")
                                + "," + results.getInt("Paid")
                                + "," + escapeCsv(results.getString("CustomerNameMerged"))
                                + "," + results.getString("InvoiceID")
                                + "," + formatDateTime(settings.timeZone, settings.getDateFormat(), results.getString("DateTime") + " " + results.getString("DateTime_"))
                                + "," + formatDateTime(settings.timeZone, settings.getDateFormat(), results.getString("DateTimeWritten") + " " + results.getString("DateTimeWritten_"))
                                + "," + results.getString("ServiceID")
                                + "," + escapeCsv(results.getString("Note"))
                                + "," + escapeCsv(results.getString("Service"))
                                + "," + formatDecimal(results.getDoubleValue("Qty"))
                                + "," + results.getString("UserID")
                                + "," + escapeCsv(settings.getUserName(results.getInt("UserID")))
                                + "," + results.getString("CategoryID")
                                + "," + escapeCsv(results.getString("Category"))
                                + "," + settings.getCurrencyHtmlEntityAt(invCurrency)
                                + "," + formatDecimal(results.getDoubleValue("ItemDiscount") * results.getDoubleValue("Qty") * multi)
                                + "," + formatDecimal(results.getDoubleValue("UnitPrice") * multi)
                                + "," + formatDecimal(results.getDoubleValue("UnitPriceE") * multi)
                                + "," + formatDecimal(results.getDoubleValue("UnitPriceA") * multi)
                                + "," + formatDecimal(results.getDoubleValue("UnitPriceE") * results.getDoubleValue("Qty") * multi)
                                + "\n"
                        );
                    }

                }
                results.refreshRows();

                // HTML closes the table, then appends page selection and a total-records line
                // based on the rows counted on this page.
                if (rpMode == 1) {

                    appendString(contents, "</tbody></table></div>");

                    appendString(contents, AppHelper.pageSelectDefault(settings, db, pi, Query));

                    appendString(contents, AppHelper.pagerTotalsHtml(settings, pi, translate(settings, "Total") + " " + translate(settings, "Records"), formatMoney((double) TotalRecords)));
                }

                if (rpMode == 2) {
                    // The record count is written as its own Totals element with an empty
                    // Currency, before the per-currency sums.
                    appendString(contents,
                            "<Totals Currency=\"\" Name=\"Total Records\" "
                            + "Value=\"" + formatMoney((double) TotalRecords) + "\""
                            + "/>");

                }
                if (rpMode == 3) {
                    // Closes the records array. The Sum_ keys added per currency below are placed
                    // at the same object level, before the final brace.
                    appendString(contents, "],\"recordcount\":\"" + TotalRecords + "\" ");
                }
                // In headless mode the CSV holds only the header line and the rows, with no record
                // count, page navigation or sums.
                if (rpMode == 8 && !settings.headlessMode) {
                    appendString(contents, "\nRecordCount:" + "," + TotalRecords + "\n");
                    appendString(contents, buildPageNavCsv(settings, db, pi, Query));
                }

                // HashMap iteration order is unspecified, so currencies can appear in any order.
                // Each output names its currency, as in the JSON key Sum_Amount_2 for currency key
                // 2.
                currencyTotals.forEach((k, v) -> {
                    if (rpMode == 1) {

                        // Qty is summed without conversion, so under option 1 this is the plain
                        // total quantity of all rows.
                        appendString(contents, AppHelper.totalsHtml(settings, translate(settings, "Sum (Qty)"), formatNumber(v.valueAt(1), 2)));

                        appendString(contents, AppHelper.totalsHtml(settings, translate(settings, "Sum (Amount)"), formatMoneyWithSymbol(v.valueAt(2), settings.getCurrencyHtmlEntityAt(v.getCurrency()))));
                        if (settings.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            appendString(contents, AppHelper.totalsHtml(settings, translate(settings, "Sum (Discount)"), formatMoneyWithSymbol(v.valueAt(3), settings.getCurrencyHtmlEntityAt(v.getCurrency()))));
                        }

                    }
                    if (rpMode == 2) {
                        // Each currency adds a Sum (Qty) element without a currency and a Sum
                        // (Amount) element that carries one. A Sum (Discount) element follows only
                        // when discounts are enabled.
                        appendString(contents,
                                "<Totals"
                                + "    Name=\"Sum (Qty)\" Value=\"" + formatNumber(v.valueAt(1), 2) + "\" />"
                                + "<Totals"
                                + "    Name=\"Sum (Amount)\" "
                                + " Currency=\"" + settings.getCurrencyHtmlEntityAt(v.getCurrency()) + " \""
                                + " Value=\"" + formatNumber(v.valueAt(2), 2) + "\"/> \n"
                        );

                        if (settings.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            appendString(contents,
                                    "<Totals"
                                    + "    Name=\"Sum (Discount)\" "
                                    + " Currency=\"" + settings.getCurrencyHtmlEntityAt(v.getCurrency()) + " \""
                                    + " Value=\"" + formatNumber(v.valueAt(3), 2) + "\"/> \n"
                            );
                        }

                    }
                    if (rpMode == 3) {
                        // The keys carry the currency as a suffix, so several currencies do not
                        // overwrite each other in the object.
                        appendString(contents,
                                ",\"" + "Sum_Qty_" + v.getCurrency() + "\":\"" + formatNumber(v.valueAt(1), 2) + "\" "
                                + ",\"" + "Sum_Amount_" + v.getCurrency() + "\":\"" + formatMoneyWithSymbol(v.valueAt(2), settings.getCurrencyHtmlEntityAt(v.getCurrency())) + "\" "
                        );

                        if (settings.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            appendString(contents,
                                    ",\"" + "Sum_Discount_" + v.getCurrency() + "\":\"" + formatMoneyWithSymbol(v.valueAt(3), settings.getCurrencyHtmlEntityAt(v.getCurrency())) + "\" "
                            );
                        }

                    }
                    if (rpMode == 8 && !settings.headlessMode) {
                        // Each sum is written as a "Sum_X_currency:" label followed by a comma and
                        // the quoted value, matching the RecordCount line above.
                        appendString(contents,
                                ""
                                + "Sum_Qty_" + v.getCurrency() + ":" + ",\"" + formatNumber(v.valueAt(1), 2) + "\"" + "\n"
                                + "Sum_Amount_" + v.getCurrency() + ":" + ",\"" + formatMoneyWithSymbol(v.valueAt(2), settings.getCurrencyHtmlEntityAt(v.getCurrency())) + "\"" + "\n"
                        );
                        if (settings.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            appendString(contents,
                                    ""
                                    + "Sum_Discount_" + v.getCurrency() + ":" + ",\"" + formatMoneyWithSymbol(v.valueAt(3), settings.getCurrencyHtmlEntityAt(v.getCurrency())) + "\"" + "\n"
                            );
                        }
                    }

                    v.reset();
                    v = null;
                });

                currencyTotals.clear();
                currencyTotals = null;

                // Closes the data element opened before the rows.
                if (rpMode == 2) {
                    appendString(contents,
                            "</data>");
                }
                // Closes the JSON object opened with the status field.
                if (rpMode == 3) {
                    appendString(contents,
                            "}");
                }
                break;
            }
            // These modes add nothing to contents, so writeOutput receives only the header.
            case 4:
            case 5: {
                break;
            }
            default: {

                // The default branch builds the search form. Its field names are exactly the
                // request parameters that the report branch reads.
                searchBox(contents, settings, showing, new String[0]);

                boolean show_custom_fields = false;

                // Visible custom fields split the form into two columns. The second column holds
                // the custom inputs and the showinvaddfield flag.
                show_custom_fields = AppHelper.hasVisibleCustomFields("invoice", 22, null, request, contents, settings, db);
                if (show_custom_fields) {
                    appendString(contents, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6'>");
                }

                // Keeps del in the submitted form, so the report request passes the extra module
                // check again and still shows deleted items.
                appendString(contents, ""
                        + ((ShowDeleted == true) ? "<input type=\"hidden\" name=\"del\" value=\"1\" />" : "")
                );

                appendDefaultDateRange(contents, settings);

                // Read again here only to set which radio button is checked. The -1 option is
                // never rendered checked.
                String DateObject = "DateTime";
                if (isNotBlank(getRequestValue(request, "DateObject"))) {
                    DateObject = getRequestString(request, "DateObject");
                }
                writeFormGroup(contents, settings, translate(settings, "Date") + " " + translate(settings, "parameter") + " " + translate(settings, "to") + " " + translate(settings, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  "
                        + (equalsIgnoreCaseSafe(DateObject, "DateTime") ? "checked" : "") + "    />"
                        + translate(settings, "Value") + " " + translate(settings, "Date") + " "
                        + " &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\" "
                        + (equalsIgnoreCaseSafe(DateObject, "DateTimeWritten") ? "checked" : "") + " />"
                        + translate(settings, "Date") + " " + translate(settings, "Written") + " \n"
                        + " &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "
                        + translate(settings, "None") + "/" + translate(settings, "Ignore") + " " + translate(settings, "Date") + " \n"
                );

                // Each input is pre-filled with the value just submitted, so redisplaying the form
                // keeps the current filters.
                AppHelper.appendCurrencySelector(contents, settings, isNotNullString(getRequestValue(request, "Currency")) ? getRequestString(request, "Currency") : "");

                addLocationField(contents, settings, true);

                writePopupPicker(contents, settings, "customerpicker", "CustomerID", (isNotNullString(getRequestValue(request, "CustomerID"))) ? getRequestString(request, "CustomerID") : "", translate(settings, settings.getCustomerLabel()) + "-ID", new String[0]);

                appendTextInput(contents, settings, "AnonymousName", (isNotNullString(getRequestValue(request, "AnonymousName"))) ? getRequestString(request, "AnonymousName") : "", translate(settings, "Walk-In") + " " + translate(settings, settings.getContactNameLabel()));

                appendTextInput(contents, settings, "InvoiceID", (isNotNullString(getRequestValue(request, "InvoiceID"))) ? getRequestString(request, "InvoiceID") : "", translate(settings, settings.getInvoiceLabel()) + "-ID");

                writePopupPicker(contents, settings, "servicepicker", "ServiceID", (isNotNullString(getRequestValue(request, "ServiceID"))) ? getRequestString(request, "ServiceID") : "", translate(settings, settings.getServiceLabel()) + "-ID", new String[0]);

                appendTextInput(contents, settings, "Note", (isNotNullString(getRequestValue(request, "Note"))) ? getRequestString(request, "Note") : "", translate(settings, settings.getServiceLabel()) + " " + translate(settings, settings.getItemNotesLabel()));

                // The category picker is shown under the same setting that adds the Category
                // column to the table.
                if (settings.getSettingInt("UseProductsAttributes") == 1) {
                    writeProductCategory(contents, showing, settings);
                }

                appendTextInput(contents, settings, "Qty", (isNotNullString(getRequestValue(request, "Qty"))) ? getRequestString(request, "Qty") : "", translate(settings, "Qty"));

                // The empty option is dropped from the filter map, while 0 is kept because
                // isNotBlank("0") is true.
                writeFormGroup(contents, settings, translate(settings, "Paid"),
                        "<select class=\"form-control\" name=\"Paid\" ><option value=\"\">" + translate(settings, "Any") + "</option><option value=\"1\">" + translate(settings, "YES") + "</option><option value=\"0\">" + translate(settings, "Pending") + "</option></select>");

                // The Rendered filter is hidden with CSS when items are auto-supplied. It is still
                // submitted, and it still filters.
                appendString(contents,
                        "<div style=\"" + (settings.getInvoicedItemsAutoSupplied() == 1 ? "display:none;" : "") + "\">");
                // The same rules as Paid apply: empty means no filter, and 0 and 1 are passed on
                // as they are.
                writeFormGroup(contents, settings, translate(settings, "Rendered"),
                        "<select class=\"form-control\" name=\"Supplied\"  >"
                        + "<option value='' >" + translate(settings, "Any") + "</option>"
                        + "<option value='1' >" + translate(settings, "YES") + "</option>"
                        + "<option value='0'>" + translate(settings, "NO") + "</option></select>");
                appendString(contents,
                        "</div>");

                appendTextInput(contents, settings, "UnitPrice", (isNotNullString(getRequestValue(request, "UnitPrice"))) ? getRequestString(request, "UnitPrice") : "", translate(settings, "Unit Price"));

                writePopupPicker(contents, settings, "userpicker", "UserID", (isNotNullString(getRequestValue(request, "UserID"))) ? getRequestString(request, "UserID") : "", translate(settings, settings.getUserLabel()) + "-ID", new String[0]);

                if (show_custom_fields) {
                    // This hidden field is what sets addCustomFields in the report branch once the
                    // form is submitted.
                    appendString(contents, "<input type='hidden' name='showinvaddfield' value='1'/></div><div class='addfieldsearchdivs col-sm-6' >");
                    AppHelper.renderCustomFieldsForTable("invoice", 2, null, request, contents, settings, db);
                    appendString(contents, "</div></div>");
                }

                dataSearchBoxWithMode(contents, settings, showing, 4);

                break;
            }
        }
        // Built after the switch, so every mode gets it. DELETED appears only when ShowDeleted is
        // true. The service label is not translated and has an "s" appended as is.
        header = translate(settings, "View") + " " + (ShowDeleted ? " " + translate(settings, "DELETED") + " " : "") + " " + translate(settings, "Rendered") + " " + settings.getServiceLabel() + "s";

        // Receives rpMode together with the header and the buffer filled by whichever branch ran.
        writeOutput(request, response, db, settings, header, contents, rpMode);
    }
    @Override
    public String getServletInfo() {
        return "Sales_InvoiceViewItems";
    }
}
