/*
 * Serves a report of invoice line items. It first checks the session and module access, then
 * branches on the rpMode request parameter. Modes 1, 2, 3 and 8 turn request filters into a
 * parameter map, run one paged query built by DefaultReport, and stream the rows as an HTML table,
 * XML, JSON or CSV. Each of those modes also adds a record count and per-currency sums of
 * quantity, amount and discount. Modes 4 and 5 add nothing, and any other mode renders the search
 * form whose field names the display branch reads back. Every path ends in one writeOutput call
 * that sends the shared buffer.
 */
package app.sales;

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
 * Both the bare path and the .jsp path map to this servlet, so requests to either reach the same
 * renderPage.
 */
@WebServlet(name = "Sales_PInvoiceViewItems", urlPatterns = {"/Sales_PInvoiceViewItems", "/Sales_PInvoiceViewItems.jsp"})
public class InvoiceItemsServlet extends BaseServlet {

    // Fills one StringBuilder inside a switch on rpMode and hands it to writeOutput with that
    // mode, so the output format follows from the mode alone.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {

        // Session and module checks run before any parameter is read or any query is built, so
        // every mode, including the search form, passes through them.
        AppHelper.checkSession(request, response, session, db);

        AppHelper.checkModuleAccess(request, session, db, "15", true);

        String scriptName = AppHelper.getScriptName(request);

        String sql = "";

        String DateObject = "";

        StringBuilder mybuf = new StringBuilder();

        // The display cases fall through to one shared body, and later checks on rpmode pick the
        // markup. A value of 0 from a missing parameter, or any value not listed, reaches the
        // default search form.
        int rpmode = AppHelper.getIntParam(request, "rpMode");
        switch (rpmode) {
            case 1:  // Display
            case 2:  // Display (xml)
            case 3:  // Display (json)
            case 8:  // Display (csv)
                // Date and datetime bounds are read for every display mode, then cleared below
                // when the caller asks to ignore dates.
                String startdate = AppHelper.startDate(request, session);
                String stopdate = AppHelper.stopDate(request, session);
                String starttime = AppHelper.startDateTime(request, session);
                String stoptime = AppHelper.stopDateTime(request, session);

                // Only option 1 changes how rows are priced in the loop below: it converts by each
                // row's ToGCRate and pools all totals under currency id 0. Any other option keeps
                // native prices and groups totals by each row's Currency.
                int exchangemode = AppHelper.getCurrencyOption(request);
                AppHelper.currencySelectSql(exchangemode);

                String thisLocationID = AppHelper.locationFilter(request, session, db); //will help choose accurate drop down for selected values

                // Each filter starts empty and only becomes a query parameter when the request
                // supplies it, so an absent field means no restriction on that column.
                String customerIDs = "";
                String pinvoiceIDs = "";
                String currencyIDs = "";
                String serviceIDs = "";
                String notes = "";
                String qty = "";
                String usernameIDs = "";
                String UnitPrice = "";
                String ProductsCategories = "";
                String OLPayment = "";
                String IsProcurementService = "";
                String PercentPayment = "";
                String DCompleted = "";
                boolean anonymous = false;
                String anonymousNames = "";

                // DateTime is the default date column when the request names none. A blank
                // DateObject keeps that default.
                DateObject = "DateTime";
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject"))) {
                    DateObject = AppHelper.getStringParam(request, "DateObject");
                }

                // A DateObject of -1 empties all four bounds, so none of the date or time
                // parameters are added below. DateObject itself is still passed on as -1.
                if (DateObject.equalsIgnoreCase("-1")) {
                    startdate = "";
                    stopdate = "";
                    starttime = "";
                    stoptime = "";
                }

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CustomerID"))) {
                    customerIDs = AppHelper.getStringParam(request, "CustomerID");
                }

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "PInvoiceID"))) {
                    pinvoiceIDs = AppHelper.getStringParam(request, "PInvoiceID");
                }

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency"))) {
                    currencyIDs = AppHelper.getStringParam(request, "Currency");
                }

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ServiceID"))) {
                    serviceIDs = AppHelper.getStringParam(request, "ServiceID");
                }

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Note"))) {
                    notes = AppHelper.getStringParam(request, "Note");
                }

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Qty"))) {
                    qty = AppHelper.getStringParam(request, "Qty");
                }

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID"))) {
                    usernameIDs = AppHelper.getStringParam(request, "UserID");
                }

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UnitPrice"))) {
                    UnitPrice = AppHelper.getStringParam(request, "UnitPrice");
                }

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CategoryID"))) {
                    ProductsCategories = AppHelper.getStringParam(request, "CategoryID");
                }

                // A walk-in name overrides any CustomerID filter with 0 and turns on the anonymous
                // flag passed to the query builder. For example, CustomerID=42 with AnonymousName
                // set ends up as CustomerID=0 plus AnonymousName.
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "AnonymousName"))) {
                    anonymousNames = AppHelper.getStringParam(request, "AnonymousName");
                    customerIDs = "0";
                    anonymous = true;
                }

                // Keys in this map are the names the query builder reads. Each key is added only
                // when its value is not blank, so an empty key is never sent.
                Map<String, String> params = new HashMap<>();

                if (AppHelper.isNotBlank(pinvoiceIDs)) {
                    params.put("PInvoiceID", pinvoiceIDs);
                }

                if (AppHelper.isNotBlank(customerIDs)) {
                    params.put("CustomerID", customerIDs);
                }

                if (AppHelper.isNotBlank(anonymousNames)) {
                    params.put("AnonymousName", anonymousNames);
                }

                // A comma marks a list of locations, which goes under LocationIDs. A single value
                // goes under LocationID.
                if (AppHelper.isNotBlank(thisLocationID)) {
                    if (thisLocationID.contains(",")) {
                        params.put("LocationIDs", thisLocationID);
                    } else {
                        params.put("LocationID", thisLocationID);   //selected by drop down
                    }
                }

                // The user's allowed locations replace LocationIDs unless a list was chosen and
                // allInCsv accepts it against that setting. With allowed 1,2,3: choosing 2,3 keeps
                // 2,3, choosing 4,5 becomes 1,2,3, and choosing 5 keeps LocationID=5 and also adds
                // LocationIDs=1,2,3.
                if (AppHelper.isNotBlank(session.allowedLocations) && !(params.containsKey("LocationIDs") && AppHelper.allInCsv(thisLocationID, session.allowedLocations))) {
                    params.put("LocationIDs", session.allowedLocations);    //their authorized location setting
                }

                if (AppHelper.isNotBlank(usernameIDs)) {
                    params.put("UserID", usernameIDs);
                }

                if (AppHelper.isNotBlank(serviceIDs)) {
                    params.put("ServiceID", serviceIDs);
                }

                if (AppHelper.isNotBlank(notes)) {
                    params.put("Note", notes);
                }

                if (AppHelper.isNotBlank(currencyIDs)) {
                    params.put("Currency", currencyIDs + "");
                }

                if (AppHelper.isNotBlank(qty)) {
                    params.put("Qty", qty);
                }

                if (AppHelper.isNotBlank(UnitPrice)) {
                    params.put("UnitPrice", UnitPrice);
                }

                if (AppHelper.isNotBlank(startdate)) {
                    params.put("startDate", startdate);
                }

                if (AppHelper.isNotBlank(stopdate)) {
                    params.put("stopDate", stopdate);
                }

                if (AppHelper.isNotBlank(DateObject)) {
                    params.put("DateObject", DateObject);
                }

                if (AppHelper.isNotBlank(starttime)) {
                    params.put("startTime", starttime);
                }

                if (AppHelper.isNotBlank(stoptime)) {
                    params.put("stopTime", stoptime);
                }

                if (AppHelper.isNotBlank(ProductsCategories)) {
                    params.put("CategoryID", ProductsCategories);
                }
                // Without permission 244 the user filter is forced to the caller's own id. This
                // runs after the UserID request filter, so it overwrites whatever was asked for.
                if (!session.isAccessAllowed(244)) {
                    params.put("UserID", session.getUserId() + "");
                }
                // Only a positive LastUpdate is passed on, so 0 or a missing parameter adds no
                // filter.
                int lastupdated = AppHelper.getAbsIntParam(request, "LastUpdate");

                if (lastupdated > 0) {
                    params.put("LastUpdate", lastupdated + "");
                }

                // orderby is always set to 1, so every mode gets the same row order.
                params.put("orderby", "1");

                // The pager supplies both the select hint placed after SELECT and the limit clause
                // appended below.
                QueryInfo pager = AppHelper.createPager(request, session);

                sql = "SELECT " + pager.selectHint() + DefaultReport.buildServiceItemsQuery(true, anonymous, false, params, session);

                // The limited query feeds the row fetch and every page-navigation builder below.
                // Those builders therefore see the same filters as the rows shown.
                String queryforpager = sql + " " + pager.limitClause;

                ResultSetWrapper rs = db.query(queryforpager);

                // i counts fetched rows. It becomes the SN value, the JSON comma test and the
                // record count in the footers.
                int i = 0, index = 0;

                // HTML header columns must stay in step with the row cells below. The discount
                // setting adds two columns, and UseProductsAttributes adds a category column, in
                // both places.
                if (rpmode == 1) {

                    AppHelper.appendString(mybuf, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">" + AppHelper.translate(session, session.getQuotationLabel()) + " ID</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, session.getCustomerLabel()) + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(session, "Date/Time") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Name") + "</th>"
                            + "<th st=\"0\">" + session.getItemNotesLabel() + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(session, "Qty") + "</th>"
                            + ((session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ? "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(session, "Discount") + "</th>"
                                    + "<th st=\"1\">%</th>" : "")
                            + "<th st=\"2\">" + AppHelper.translate(session, "Unit Price") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(session, "Amount") + "</th>"
                            + "<th title=\"" + AppHelper.translate(session, session.getServiceLabel()) + " ID\" st=\"1\">SID</th>"
                            + "    "
                            + "<th title=\"" + AppHelper.translate(session, "Written By") + "\" st=\"1\">UID</th>"
                            + ((session.getSettingInt("UseProductsAttributes") == 1) ? "<th st=\"0\">" + AppHelper.translate(session, session.getItemCategoryLabel()) + "</th>" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }//mode

                // The XML root opens here with the page navigation, and the matching close tag is
                // written only after the totals.
                if (rpmode == 2) {
                    AppHelper.appendString(mybuf, "<data>" + AppHelper.buildPageNavXml(session, db, pager, queryforpager));
                }

                // The JSON object opens with status, page navigation and the start of the records
                // array. The array is closed before recordcount, and the brace is closed after the
                // totals.
                if (rpmode == 3) {
                    AppHelper.appendString(mybuf, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(session, db, pager, queryforpager) + ",\"records\":[");
                }

                // This CSV header lists 20 columns, in the same order as the 20 values each row
                // writes below. Adding a field needs a change in both places.
                if (rpmode == 8) {
                    AppHelper.appendString(mybuf, "SN,ID,CustomerID,CustomerName,PInvoiceID,DateTime,ServiceID,Note,Service,Qty,UserID,UserStaffName,CategoryID,Category,Currency,Discount,UnitPrice,UnitPriceE,UnitPriceA,Amount");
                    AppHelper.appendString(mybuf, "\n");
                }

                // Totals are kept per currency id, one CurrencyTotals for each key, created the
                // first time that key is seen.
                Map<Integer, CurrencyTotals> sessions = new HashMap<>();

                float exchangerate = 1.0f;

                while (rs.next()) {

                    if (index == 1) {
                        index = 0;
                    } else {
                        index = 1;
                    }

                    i++;

                    // Each row starts at currency 0 and rate 1, so only the branch taken below
                    // changes them. Under option 1 every row keeps id 0; otherwise the rate stays
                    // 1.
                    int currentcurrencyid = 0;
                    exchangerate = 1.0f;
                    switch (exchangemode) {
                        case 1: {
                            exchangerate = rs.getRoundedFloat("ToGCRate");
                            break;
                        }
                        default: {
                            currentcurrencyid = rs.getInt("Currency");
                            break;
                        }
                    }

                    // Rows with the same currency id share one accumulator. With option 1 every
                    // row lands in the bucket for id 0.
                    CurrencyTotals ct = sessions.get(currentcurrencyid);

                    if (ct == null) {
                        ct = new CurrencyTotals(currentcurrencyid);
                        sessions.put(currentcurrencyid, ct);
                    }

                    // Slot 1 sums quantity, slot 2 sums UnitPriceE times Qty times rate, and slot
                    // 3 sums ItemDiscount times Qty times rate. For example, Qty 3, UnitPriceE 10
                    // and rate 1 add 3 to slot 1 and 30 to slot 2.
                    ct.add(1, rs.getRoundedDouble("Qty"));
                    ct.add(2, rs.getRoundedDouble("UnitPriceE") * rs.getRoundedDouble("Qty") * exchangerate);
                    ct.add(3, rs.getRoundedDouble("ItemDiscount") * rs.getRoundedDouble("Qty") * exchangerate);

                    if (rpmode == 1) {

                        // A customer id of 0 shows as plain text with the merged name instead of a
                        // details link. Date and time are joined with a space and then formatted
                        // for the session's time zone and date format.
                        AppHelper.appendString(mybuf, "<tr>"
                                + "<td><a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + rs.getString("PInvoiceID") + "&type=p','Print " + session.getQuotationLabel() + ":" + rs.getString("PInvoiceID") + "')\" title=\"View Details/Print: ID=" + rs.getString("PInvoiceID") + "\">" + "" + rs.getString("PInvoiceID") + "</a>"
                                + "</td>"
                                + "<td>"
                                + ((rs.getInt("CustomerID") == 0) ? rs.getString("CustomerID") + " : " + AppHelper.escapeHtmlNumeric(rs.getString("CustomerNameMerged")) : "<a href=\"Cust_Details.jsp?_durl=1&ID=" + rs.getString("CustomerID") + "\" title=\"" + AppHelper.translate(session, "Details of") + " " + AppHelper.translate(session, session.getCustomerLabel()) + " with ID:" + rs.getString("CustomerID") + "\">" + AppHelper.escapeHtmlNumeric(rs.getString("CustomerNameMerged")) + "</a>")
                                + "</td>"
                                + "<td>" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rs.getString("Service")) + "</td>\t\n"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rs.getString("Note")) + "</td>\t\n"
                                + "<td>" + AppHelper.formatMoney(rs.getRoundedDouble("Qty")) + "</td>"
                                + ((session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ? "<td>" + AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("ItemDiscount") * rs.getRoundedDouble("Qty") * exchangerate, session.getCurrencyHtmlEntityAt(currentcurrencyid)) + "</td>"
                                        + "<td>" + AppHelper.formatMoney(rs.getDouble("DPercent")) + "</td>" : "")
                                + "<td>" + AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("UnitPriceE") * exchangerate, session.getCurrencyHtmlEntityAt(currentcurrencyid)) + "</td>"
                                + "<td>" + AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("UnitPriceE") * rs.getRoundedDouble("Qty") * exchangerate, session.getCurrencyHtmlEntityAt(currentcurrencyid)) + "</td>"
                                + "<td>" + rs.getString("ServiceID") + "</td>"
                                + "<td>" + rs.getString("UserID") + " : " + AppHelper.escapeHtmlNumeric(session.getUserFirstName(rs.getInt("UserID"))) + "</td>"
                                + ((session.getSettingInt("UseProductsAttributes") == 1) ? "<td>" + AppHelper.escapeHtmlNumeric(rs.getString("Category")) + "</td>" : "")
                                + "</tr>");
                    }

                    // Each row becomes one self-closing Result element. Text fields go through
                    // escapeHtmlNumeric, and money values are scaled by the row's rate and
                    // formatted to two places.
                    if (rpmode == 2) {
                        AppHelper.appendString(mybuf, "<Result SN=\"" + i + "\" "
                                + "ID=\"" + rs.getString("SIID") + "\" "
                                + "CustomerID=\"" + rs.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + AppHelper.escapeHtmlNumeric(rs.getString("CustomerNameMerged")) + "\" "
                                + "PInvoiceID=\"" + rs.getString("PInvoiceID") + "\" "
                                + "DateTime=\"" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "ServiceID=\"" + rs.getString("ServiceID") + "\" "
                                + "Note=\"" + AppHelper.escapeHtmlNumeric(rs.getString("Note")) + "\" "
                                + "Service=\"" + AppHelper.escapeHtmlNumeric(rs.getString("Service")) + "\" "
                                + "Qty=\"" + AppHelper.formatDecimalString(rs.getString("Qty"), 2) + "\" "
                                + "UserID=\"" + rs.getString("UserID") + "\" "
                                + "UserStaffName=\"" + AppHelper.escapeHtmlNumeric(session.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + "CategoryID=\"" + rs.getString("CategoryID") + "\" "
                                + "Category=\"" + AppHelper.escapeHtmlNumeric(rs.getString("Category")) + "\" "
                                + "Currency=\"" + session.getCurrencyHtmlEntityAt(currentcurrencyid) + " \" \n"
                                + "Discount=\"" + AppHelper.formatNumber(rs.getRoundedDouble("ItemDiscount") * rs.getRoundedDouble("Qty") * exchangerate, 2) + "\" "
                                + "UnitPrice=\"" + AppHelper.formatNumber(rs.getRoundedDouble("UnitPrice") * exchangerate, 2) + "\" "
                                + "UnitPriceE=\"" + AppHelper.formatNumber(rs.getRoundedDouble("UnitPriceE") * exchangerate, 2) + "\" "
                                + "UnitPriceA=\"" + AppHelper.formatNumber(rs.getRoundedDouble("UnitPriceA") * exchangerate, 2) + "\" "
                                + "Amount=\"" + AppHelper.formatNumber(rs.getRoundedDouble("UnitPriceE") * rs.getRoundedDouble("Qty") * exchangerate, 2) + "\" "
                                + "/>"
                                + "\t"
                        );
                    }

                    // The first record (i == 1) has no leading comma, and each later one is
                    // prefixed by one, so the array stays well formed. Text fields use
                    // escapeJsString here instead of the HTML escape.
                    if (rpmode == 3) {
                        AppHelper.appendString(mybuf, ((i == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + i + "\" "
                                + ",\"ID\":\"" + rs.getString("SIID") + "\" "
                                + ",\"CustomerID\":\"" + rs.getString("CustomerID") + "\" "
                                + ",\"CustomerName\":\"" + AppHelper.escapeJsString(rs.getString("CustomerNameMerged")) + "\" "
                                + ",\"PInvoiceID\":\"" + rs.getString("PInvoiceID") + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + ",\"ServiceID\":\"" + rs.getString("ServiceID") + "\" "
                                + ",\"Note\":\"" + AppHelper.escapeJsString(rs.getString("Note")) + "\" "
                                + ",\"Service\":\"" + AppHelper.escapeJsString(rs.getString("Service")) + "\" "
                                + ",\"Qty\":\"" + AppHelper.formatNumber(rs.getRoundedDouble("Qty"), 2) + "\" "
                                + ",\"UserID\":\"" + rs.getString("UserID") + "\" "
                                + ",\"UserStaffName\":\"" + AppHelper.escapeJsString(session.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + ",\"CategoryID\":\"" + rs.getString("CategoryID") + "\" "
                                + ",\"Category\":\"" + AppHelper.escapeJsString(rs.getString("Category")) + "\" "
                                + ",\"Currency\":\"" + session.getCurrencyHtmlEntityAt(currentcurrencyid) + " \" \n"
                                + ",\"Discount\":\"" + AppHelper.formatNumber(rs.getRoundedDouble("ItemDiscount") * rs.getRoundedDouble("Qty") * exchangerate, 2) + "\" "
                                + ",\"UnitPrice\":\"" + AppHelper.formatNumber(rs.getRoundedDouble("UnitPrice") * exchangerate, 2) + "\" "
                                + ",\"UnitPriceE\":\"" + AppHelper.formatNumber(rs.getRoundedDouble("UnitPriceE") * exchangerate, 2) + "\" "
                                + ",\"UnitPriceA\":\"" + AppHelper.formatNumber(rs.getRoundedDouble("UnitPriceA") * exchangerate, 2) + "\" "
                                + ",\"Amount\":\"" + AppHelper.formatNumber(rs.getRoundedDouble("UnitPriceE") * rs.getRoundedDouble("Qty") * exchangerate, 2) + "\" "
                                + "}"
                                + "\t"
                        );
                    }

                    // Values follow the header order above. Text fields go through csvField, and
                    // numbers are rounded to two places after applying the rate.
                    if (rpmode == 8) {
                        AppHelper.appendString(mybuf, ""
                                + i + "," + rs.getString("SIID") + "," + rs.getString("CustomerID") + "," + AppHelper.csvField(rs.getString("CustomerNameMerged")) + "," + rs.getString("PInvoiceID") + "," + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_"))
                                + "," + rs.getString("ServiceID") + "," + AppHelper.csvField(rs.getString("Note")) + "," + AppHelper.csvField(rs.getString("Service"))
                                + "," + AppHelper.roundDouble2(rs.getRoundedDouble("Qty")) + "," + rs.getString("UserID") + "," + AppHelper.csvField(session.getUserFirstName(rs.getInt("UserID"))) + "," + rs.getString("CategoryID") + "," + AppHelper.csvField(rs.getString("Category"))
                                + "," + session.getCurrencyHtmlEntityAt(currentcurrencyid) + "," + AppHelper.roundDouble2(rs.getRoundedDouble("ItemDiscount") * rs.getRoundedDouble("Qty") * exchangerate) + "," + AppHelper.roundDouble2(rs.getRoundedDouble("UnitPrice") * exchangerate) + "," + AppHelper.roundDouble2(rs.getRoundedDouble("UnitPriceE") * exchangerate) + "," + AppHelper.roundDouble2(rs.getRoundedDouble("UnitPriceA") * exchangerate) + "," + AppHelper.roundDouble2(rs.getRoundedDouble("UnitPriceE") * rs.getRoundedDouble("Qty") * exchangerate)
                                + "\n"
                        );
                    }
                }/*End while*/

                rs.refreshRows();

                // The HTML footer closes the table, then adds the page selector and the total
                // record count before the per-currency sums.
                if (rpmode == 1) {

                    AppHelper.appendString(mybuf, "</tbody></table></div>");

                    AppHelper.appendString(mybuf, AppHelper.pageSelectDefault(session, db, pager, queryforpager));

                    AppHelper.appendString(mybuf, AppHelper.pagerTotalsHtml(session, pager, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), AppHelper.formatMoney(i)));
                }//mode

                // XML gets a Totals element for the record count with an empty Currency attribute.
                if (rpmode == 2) {
                    AppHelper.appendString(mybuf, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatMoney(i) + "\"/>");
                }

                // The records array is closed here, so the per-currency keys written next become
                // siblings of recordcount in the same object.
                if (rpmode == 3) {
                    AppHelper.appendString(mybuf, "],\"recordcount\":\"" + i + "\" ");
                }

                // In headless mode the CSV gets no record count, page navigation or sum lines,
                // only the header and data rows.
                if (rpmode == 8 && !session.headlessMode) {
                    AppHelper.appendString(mybuf, "\nRecordCount:," + i + "\n");
                    AppHelper.appendString(mybuf, AppHelper.buildPageNavCsv(session, db, pager, queryforpager));
                }

                // A HashMap gives no fixed order, so the per-currency sums come out in no set
                // order when there is more than one currency. Each sum line is written in the
                // current mode's format.
                sessions.forEach((k, v) -> {

                    // HTML shows the quantity sum and the amount sum with that bucket's currency
                    // symbol. The discount sum is shown only when invoice discounts are enabled.
                    if (rpmode == 1) {
                        AppHelper.appendString(mybuf, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum (Qty)"), AppHelper.formatNumber(v.getAmount(1), 2)));

                        AppHelper.appendString(mybuf, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum (Amount)"), AppHelper.formatMoneyWithSymbol(v.getAmount(2), session.getCurrencyHtmlEntityAt(v.currencyId()))));

                        if (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {

                            AppHelper.appendString(mybuf, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum (Discount)"), AppHelper.formatMoneyWithSymbol(v.getAmount(3), session.getCurrencyHtmlEntityAt(v.currencyId()))));
                        }
                    }//mode

                    // XML writes one Totals element for quantity and one for amount, plus discount
                    // when that setting is on, each with the bucket's currency entity.
                    if (rpmode == 2) {
                        AppHelper.appendString(mybuf, "<Totals    Name=\"Sum (Qty)\" Value=\"" + AppHelper.formatNumber(v.getAmount(1), 2) + "\" />"
                                + "<Totals    Name=\"Sum (Amount)\" "
                                + " Currency=\"" + session.getCurrencyHtmlEntityAt(v.currencyId()) + " \""
                                + " Value=\"" + AppHelper.formatNumber(v.getAmount(2), 2) + "\"/> "
                                + "\n");

                        if (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            AppHelper.appendString(mybuf, "<Totals    Name=\"Sum (Discount)\"  Currency=\"" + session.getCurrencyHtmlEntityAt(v.currencyId()) + " \""
                                    + " Value=\"" + AppHelper.formatNumber(v.getAmount(3), 2) + "\"/> "
                                    + "\n");
                        }
                    }

                    // JSON keys carry the currency id as a suffix, so two buckets, 1 and 2, give
                    // Sum_Qty_1 and Sum_Qty_2. Under option 1 the single key is Sum_Qty_0.
                    if (rpmode == 3) {
                        AppHelper.appendString(mybuf, ",\"Sum_Qty_"+ v.currencyId() + "\":\"" + AppHelper.formatNumber(v.getAmount(1), 2) + "\" "
                                + ",\"Sum_Amount_" + v.currencyId() + "\":\"" + AppHelper.formatMoneyWithSymbol(v.getAmount(2), session.getCurrencyHtmlEntityAt(v.currencyId())) + "\" "
                        );

                        if (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            AppHelper.appendString(mybuf, ",\"Sum_Discount_" + v.currencyId() + "\":\"" + AppHelper.formatMoneyWithSymbol(v.getAmount(3), session.getCurrencyHtmlEntityAt(v.currencyId())) + "\" ");
                        }
                    }

                    // CSV sum lines put the label and the quoted value in two cells, following the
                    // same headless rule as the record count.
                    if (rpmode == 8 && !session.headlessMode) {
                        AppHelper.appendString(mybuf, "Sum_Qty_" + v.currencyId() + ":,\"" + AppHelper.formatNumber(v.getAmount(1), 2) + "\"\n"
                                + "Sum_Amount_" + v.currencyId() + ":,\"" + AppHelper.formatMoneyWithSymbol(v.getAmount(2), session.getCurrencyHtmlEntityAt(v.currencyId())) + "\"\n");

                        if (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            AppHelper.appendString(mybuf, "Sum_Discount_" + v.currencyId() + ":,\"" + AppHelper.formatMoneyWithSymbol(v.getAmount(3), session.getCurrencyHtmlEntityAt(v.currencyId())) + "\"\n");
                        }
                    }

                    v.reset();
                    v = null;
                });

                sessions.clear();
                sessions = null;

                // XML and JSON close their roots only after the totals, since those totals sit
                // inside the root element or object.
                if (rpmode == 2) {
                    AppHelper.appendString(mybuf, "</data>");
                }
                if (rpmode == 3) {
                    AppHelper.appendString(mybuf, "}");
                }
                break;
            // Modes 4 and 5 leave the buffer empty, and writeOutput still runs with that mode.
            case 4:
            case 5:
                break;
            // The search form fields use the same parameter names that the display branch reads,
            // and each one is pre-filled from the current request. Renaming a field here means
            // renaming it there too.
            default: // Default form
                AppHelper.searchBox(mybuf, session, scriptName);
                AppHelper.appendDefaultDateRange(mybuf, session);

                // DateObject is worked out the same way as in the display branch, so the radio
                // group shows the column in effect.
                DateObject = "DateTime";
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject"))) {
                    DateObject = AppHelper.getStringParam(request, "DateObject");
                }

                // Only the DateTime radio can be pre-checked. The -1 option is never checked when
                // the form is built.
                AppHelper.writeFormGroup(mybuf, session, AppHelper.translate(session, "Date") + " " + AppHelper.translate(session, "parameter") + " " + AppHelper.translate(session, "to") + " " + AppHelper.translate(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  " + (AppHelper.equalsIgnoreCaseSafe(DateObject, "DateTime") ? "checked" : "") + "    />" + AppHelper.translate(session, "Value") + " " + AppHelper.translate(session, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + AppHelper.translate(session, "None") + "/" + AppHelper.translate(session, "Ignore") + " " + AppHelper.translate(session, "Date") + " \n");

                // A currency picked before is passed back so the selector keeps it. Without one it
                // gets an empty string.
                AppHelper.appendCurrencySelector(mybuf, session, AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency")) ? AppHelper.getStringParam(request, "Currency") : "");

                AppHelper.addLocationField(mybuf, session, true);

                AppHelper.writePopupPicker(mybuf, session, "customerpicker", "CustomerID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CustomerID")) ? AppHelper.getStringParam(request, "CustomerID") : ""), AppHelper.translate(session, session.getCustomerLabel()) + "-ID");

                AppHelper.appendTextInput(mybuf, session, "AnonymousName", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "AnonymousName")) ? AppHelper.getStringParam(request, "AnonymousName") : ""), AppHelper.translate(session, "Walk-In") + " " + AppHelper.translate(session, session.getContactNameLabel()));

                AppHelper.appendTextInput(mybuf, session, "PInvoiceID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "PInvoiceID")) ? AppHelper.getStringParam(request, "PInvoiceID") : ""), AppHelper.translate(session, session.getQuotationLabel()) + "-ID");

                AppHelper.writePopupPicker(mybuf, session, "servicepicker", "ServiceID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ServiceID")) ? AppHelper.getStringParam(request, "ServiceID") : ""), AppHelper.translate(session, session.getServiceLabel()) + "-ID");

                AppHelper.appendTextInput(mybuf, session, "Note", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Note")) ? AppHelper.getStringParam(request, "Note") : ""), AppHelper.translate(session, session.getItemNotesLabel()));

                // The category picker appears only under the same setting that adds the category
                // column to the HTML table.
                if (session.getSettingInt("UseProductsAttributes") == 1) {
                    AppHelper.writeProductCategory(mybuf, scriptName, session);
                }
                AppHelper.appendTextInput(mybuf, session, "Qty", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Qty")) ? AppHelper.getStringParam(request, "Qty") : ""), AppHelper.translate(session, "Qty"));

                AppHelper.appendTextInput(mybuf, session, "UnitPrice", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UnitPrice")) ? AppHelper.getStringParam(request, "UnitPrice") : ""), AppHelper.translate(session, "Unit Price"));

                AppHelper.writePopupPicker(mybuf, session, "userpicker", "UserID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID")) ? AppHelper.getStringParam(request, "UserID") : ""), AppHelper.translate(session, session.getUserLabel()) + "-ID");

                AppHelper.dataSearchBoxWithMode(mybuf, session, scriptName, 4);
                break;
        }

        // The page title is built from the session's quotation and service labels. rpmode is
        // passed along with the buffer for the output step.
        AppHelper.writeOutput(request, response, db, session, (AppHelper.translate(session, "View") + " " + session.getQuotationLabel() + " " + session.getServiceLabel() + "s"), mybuf, rpmode);
    }

    // Returns the same name given in the WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "Sales_PInvoiceViewItems";
    }
}
