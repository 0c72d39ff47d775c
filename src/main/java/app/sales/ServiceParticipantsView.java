/*
 * Builds a report of service participant rows, either as an HTML table, XML, JSON or CSV, or as
 * the search form that requests the report. The rpMode parameter chooses the branch. The data
 * branches turn request parameters into a conditions map, hand it to
 * DefaultReport.buildServiceParticipantsQuery, add the pager's limit clause, and stream each row
 * into one StringBuilder. While writing rows, the loop adds the full allocation and a percentage
 * share of it to a CurrencyTotals per currency, and prints these after the rows. Every branch ends
 * in AppHelper.writeOutput, which gets the shared buffer, a title and the mode.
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
 * Servlet implementation class Sales_ServiceParticipantsView
 *
 * Displays service participants
 */
@WebServlet(name = "Sales_ServiceParticipantsView", urlPatterns = {
    "/Sales_ServiceParticipantsView",
        "/Sales_ServiceParticipantsView.jsp"
})
public class ServiceParticipantsView extends BaseServlet {
    // Runs the session and module checks first, then fills one StringBuilder according to rpMode,
    // then hands it to writeOutput with a title that depends on the "self" flag.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // Comes before any parameter is read, so no query is built for a request that fails the
        // session check.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess2(request, settings, db, "40,41", true);
        // Used only by the search-form branch, for the hidden parameters and the search header.
        String scriptName = AppHelper.getScriptName(request);

        String error = "";
        // The single output buffer for every mode; each branch only appends to it, and it is
        // written out once at the end.
        StringBuilder str = new StringBuilder();

        // 1 = HTML table, 2 = XML, 3 = JSON, 8 = CSV; 4 and 5 add nothing; any other value renders
        // the search form.
        int reporttype = AppHelper.getIntParam(request, "rpMode");
        switch (reporttype) {
            // Modes 4 and 5 leave the buffer empty, but control still reaches writeOutput below
            // with that mode.
            case 4, 5 -> {
            }
            case 1, 2, 3, 8 -> {
                String querySql;
                // Both date bounds come from the request and settings helpers; they are blanked
                // below when the date filter is switched off.
                String startDate = AppHelper.startDate(request, settings);
                String endDate = AppHelper.stopDate(request, settings);
                // A value of 1 converts every row by its ToGCRate and sums all rows under currency
                // key 0; any other value keeps each row in its own Currency at rate 1.
                int currencyAfter = AppHelper.getCurrencyOption(request);
                // Can hold one location id or a comma-separated list; the comma decides below
                // whether it goes under LocationID or LocationIDs.
                String locationCondition = AppHelper.locationFilter(request, settings, db);

                String customerId, staffId, note, service, paidStatus;
                String stafids, invoiceId, dateobject, currenc, supplied, sourceName = "";
                // Defaults to 30 when PercentAllocation is absent. A value of 0 or less hides the
                // percentage column and HTML totals, but XML, JSON and CSV still output a
                // PercentAllocation field.
                float allocationPercent = 30;

                // DateObject picks the date column the filter applies to; the form offers
                // DateTime, DateTimeWritten and -1.
                dateobject = "DateTime";
                boolean walkin = false;

                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject"))) {
                    dateobject = AppHelper.getStringParam(request, "DateObject");
                }
                // -1 is the form's "None/Ignore Date" choice; blanking both dates means neither
                // startDate nor stopDate is added to the conditions, while DateObject is still
                // passed.
                if (dateobject.equalsIgnoreCase("-1")) {
                    startDate = "";
                    endDate = "";
                }

                // Each text filter is read only when the parameter is present, otherwise it is the
                // empty string, so the isNotBlank checks below skip it.
                customerId = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CustomerID"))) ? AppHelper.getStringParam(request, "CustomerID") : "";
                invoiceId = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "InvoiceID"))) ? AppHelper.getStringParam(request, "InvoiceID") : "";
                currenc = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency"))) ? AppHelper.getStringParam(request, "Currency") : "";
                service = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ServiceID"))) ? AppHelper.getStringParam(request, "ServiceID") : "";
                note = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Note"))) ? AppHelper.getStringParam(request, "Note") : "";
                staffId = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "StaffID"))) ? AppHelper.getStringParam(request, "StaffID") : "";

                // Without permission 40 the user can only see their own rows: any StaffID sent in
                // the request is replaced by the session's staff id.
                if (!settings.isAccessAllowed(40)) {
                    staffId = settings.getStaffId() + "";
                }

                // Self mode forces the session's staff id whatever the permissions. Clearing the
                // location only drops the requested location; the allowedLocations rule below can
                // still add LocationIDs.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "self"))) {
                    staffId = settings.getStaffId() + "";
                    locationCondition = ""; //own data is shown from all locations
                }
                // StaffIDs comes from the popup staff picker and is sent as its own condition
                // alongside any single StaffID.
                stafids = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "StaffIDs"))) ? AppHelper.getStringParam(request, "StaffIDs") : "";
                // Replaces the 30 percent default; the value scales every PercentAllocation figure
                // and the slot-1 totals.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "PercentAllocation"))) {
                    allocationPercent = AppHelper.getFloatParam(request, "PercentAllocation");
                }

                supplied = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Supplied"))) ? AppHelper.getStringParam(request, "Supplied") : "";
                paidStatus = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Paid"))) ? AppHelper.getStringParam(request, "Paid") : "";

                // A walk-in name overrides any CustomerID with "0" and sets walkin, which is
                // passed to the query builder together with the AnonymousName condition.
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "AnonymousName"))) {
                    sourceName = AppHelper.getStringParam(request, "AnonymousName");
                    customerId = "0";
                    walkin = true;
                }
                // Only non-blank filters are put in, so a missing key means the builder applies no
                // filter for it.
                Map<String, String> conditions = new HashMap<>();
                if (AppHelper.isNotBlank(invoiceId)) {
                    conditions.put("InvoiceID", invoiceId);
                }
                if (AppHelper.isNotBlank(customerId)) {
                    conditions.put("CustomerID", customerId);
                }
                if (AppHelper.isNotBlank(sourceName)) {
                    conditions.put("AnonymousName", sourceName);
                }
                if (AppHelper.isNotBlank(supplied)) {
                    conditions.put("Supplied", supplied);
                }
                // A single id goes under LocationID and a comma list under LocationIDs, so the
                // allowedLocations check below only sees a requested list.
                if (AppHelper.isNotBlank(locationCondition)) {
                    if (locationCondition.contains(",")) {
                        conditions.put("LocationIDs", locationCondition);
                    } else {
                        conditions.put("LocationID", locationCondition);
                    }
                }
                // A user limited to allowedLocations gets LocationIDs set to that full list unless
                // the requested list is already inside it. Example with allowed "1,2,3": a request
                // of "2,3" is kept, "2,9" is replaced by "1,2,3", and a single "2" keeps
                // LocationID 2 and also gets LocationIDs "1,2,3".
                if (AppHelper.isNotBlank(settings.allowedLocations) && !(conditions.containsKey("LocationIDs") && AppHelper.allInCsv(locationCondition, settings.allowedLocations))) {
                    conditions.put("LocationIDs", settings.allowedLocations);
                }

                if (AppHelper.isNotBlank(staffId)) {
                    conditions.put("StaffID", staffId);
                }
                if (AppHelper.isNotBlank(stafids)) {
                    conditions.put("StaffIDs", stafids);
                }

                if (AppHelper.isNotBlank(service)) {
                    conditions.put("ServiceID", service);
                }
                if (AppHelper.isNotBlank(note)) {
                    conditions.put("Note", note);
                }
                if (AppHelper.isNotBlank(currenc)) {
                    conditions.put("Currency", currenc + "");
                }
                if (AppHelper.isNotBlank(startDate)) {
                    conditions.put("startDate", startDate);
                }
                if (AppHelper.isNotBlank(endDate)) {
                    conditions.put("stopDate", endDate);
                }
                if (AppHelper.isNotBlank(dateobject)) {
                    conditions.put("DateObject", dateobject);
                }
                if (AppHelper.isNotBlank(paidStatus)) {
                    conditions.put("Paid", paidStatus);
                }

                // Only a positive LastUpdate value becomes a condition; 0 or less means no limit
                // on update time.
                int updatedwithin = AppHelper.getIntValue(request, "LastUpdate");
                if (updatedwithin > 0) {
                    conditions.put("LastUpdate", updatedwithin + "");
                }

                // pager holding the column list and the tail clause of the query
                QueryInfo queryInfo = AppHelper.createPager(request, settings);
                // The pager's select hint is placed right after SELECT, and the rest of the
                // statement comes from the builder, given the InvoiceRevertionLimit setting, the
                // walk-in flag and the conditions.
                String summaryQuery = "SELECT " + queryInfo.selectHint() + DefaultReport.buildServiceParticipantsQuery(settings.getSettingOrZero("InvoiceRevertionLimit"), walkin, conditions, settings);

                // The limit clause means only one page of rows is fetched. The same querySql
                // string is later passed to the page navigation helpers, so it has to stay the
                // exact statement that was run.
                querySql = summaryQuery + " " + queryInfo.limitClause; //get query sql
                ResultSetWrapper rs1;

                // SN below counts the rows this query returns, so the record counts printed later
                // are for this page only.
                rs1 = db.query(querySql);
                boolean alt = false;
                int servicestatask;
                int SN = 0;

                // Permission 150 is only the first of the three checks that decide the per-row
                // edit link.
                boolean editing = settings.isAccessAllowed(150);

                // With invoiced items auto supplied, the Rendered column is dropped from the HTML
                // header and rows, and the form hides the Supplied filter.
                boolean showSent = true;
                if (settings.getInvoicedItemsAutoSupplied() == 1) {
                    showSent = false; //hide the rendered column when invoiced items are auto supplied
                }

                // The header's conditional columns (Ren and the percentage allocation) use the
                // same showSent and allocationPercent > 0 tests as the row cells, which keeps the
                // columns lined up.
                if (reporttype == 1) {//table header
                    AppHelper.appendString(str, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "    <th class=\"notaggregateable\" st=\"1\">" + AppHelper.translate(settings, "SN") + "</th>"
                            + ("<th  st=\"1\">" + AppHelper.translate(settings, settings.getInvoiceLabel()) + " ID</th>")
                            + "<th st=\"0\">" + AppHelper.translate(settings, settings.getCustomerLabel()) + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(settings, "Date/Time") + "</th>"
                            + ((showSent) ? "<th title=\"" + AppHelper.translate(settings, "Rendered") + "\" st=\"0\">Ren</th>" : "")
                            + "<th title=\"" + AppHelper.translate(settings, "Has Been Paid For") + "\" st=\"0\">PD</th>  \n"
                            + "<th st=\"5\">" + AppHelper.translate(settings, "Item ID/Description") + "</th>"
                            + "<th st=\"1\" title=\"" + AppHelper.translate(settings, settings.getServiceLabel()) + " ID\">SID</th>  "
                            + "<th st=\"1\" title=\"" + AppHelper.translate(settings, "No of participants") + "\">" + AppHelper.translate(settings, "NP") + "</th>  "
                            + ((allocationPercent > 0) ? ("<th class=\"aggregateable\" st=\"2\">" + (allocationPercent + "% " + AppHelper.translate(settings, "Allocation")) + "</th>") : "")
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Allocation") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Item Amount") + "</th>"
                            + "<th  st=\"5\">" + AppHelper.translate(settings, settings.getStaffLabel()) + " ID/" + AppHelper.translate(settings, "Name") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(settings, "DateTime Written") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                // Opens the <data> root and adds page navigation; the root is closed after the
                // totals.
                if (reporttype == 2) {
                    AppHelper.appendString(str, "<data>");
                    AppHelper.appendString(str, AppHelper.buildPageNavXml(settings, db, queryInfo, querySql));
                } else if (reporttype == 3) {
                    // Opens the JSON object and its records array. The array is closed with the
                    // record count after the loop, and the object is closed after the per-currency
                    // totals are added.
                    AppHelper.appendString(str, "{"
                            + "\"status\":\"1\""
                            + AppHelper.buildPageNavJson(settings, db, queryInfo, querySql)
                            + ",\"records\":[");
                } else if (reporttype == 8) {//csv
                    // The CSV column order here must match the field order in the row code further
                    // down.
                    AppHelper.appendString(str, "SID,Supplied,Paid,CustomerID,CustomerName,InvoiceID,DateTime"
                            + ",DateTimeWritten,ServiceID,Note,Service,Qty,ParticipantID,Participants,StaffName,Currency"
                            + ",Allocation,PercentAllocation,Amount");
                    AppHelper.appendString(str, "\n");
                }

                // Keyed by currency id, with key 0 used for every row when converting to the group
                // currency.
                Map<Integer, CurrencyTotals> totalsByCurrency = new HashMap<>();
                while (rs1.next()) {
                    alt = !alt;

                    SN++;
                    servicestatask = 0;
                    // A row is editable only when the user holds permission 150, the row is at the
                    // session's location or the user id is 1, and the row's Editable column is 1.
                    boolean editable = editing && (rs1.getInt("LocationID") == settings.getLocationId() || settings.getUserId() == 1) && rs1.getInt("Editable") == 1;
                    int currencyToUse = 0;
                    float thecurrencyrate = 1;

                    // Sets either the conversion rate, keeping currency key 0, or the row's own
                    // currency, keeping rate 1, so no row gets both a converted amount and its own
                    // currency.
                    switch (currencyAfter) {
                        case 1://gc
                        {
                            thecurrencyrate = rs1.getRate("ToGCRate");
                        }
                        break;
                        default: {
                            currencyToUse = rs1.getInt("Currency");
                        }
                    }

                    // Creates the totals holder the first time a currency appears, so only
                    // currencies present in the page get total lines.
                    CurrencyTotals tt = totalsByCurrency.get(currencyToUse);
                    if (tt == null) {
                        tt = new CurrencyTotals(currencyToUse);
                        totalsByCurrency.put(currencyToUse, tt);
                    }

                    // Slot 1 holds the percentage share and slot 2 the full allocation. Example:
                    // allocation 200, rate 1, percent 30 gives slot 1 += 60 and slot 2 += 200;
                    // Amount is shown but not totalled.
                    tt.add(1, (allocationPercent / 100) * rs1.getFloat("Allocation") * thecurrencyrate);
                    tt.add(2, rs1.getFloat("Allocation") * thecurrencyrate);

                    // Customer id 0, the walk-in case, shows the name as plain text; any other id
                    // becomes a link to the customer details page.
                    if (reporttype == 1) {//table row
                        AppHelper.appendString(str, "<tr><td>" + SN + "</td>"
                                + "\t\t\t     <td>" + "<a  onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + rs1.getString("InvoiceID") + "&rto=1','Print " + settings.getInvoiceLabel() + ":" + rs1.getString("InvoiceID") + "')\" title=\"View Details/Print ID:" + rs1.getString("InvoiceID") + "\">" + "" + rs1.getString("InvoiceID") + "</a>"
                                + ((editable) ? "<a href=\"Sales_ServiceParticipantsRegister.jsp?edit=1&ID=" + rs1.getString("InvoiceID") + "\" title=\"Edit the participants entry for this  " + settings.getInvoiceLabel() + "\" >" + "<i class=\"taskicon fa fa-pencil\"/>" + "                                    </a>" : "")
                                + "</td>"
                                + "<td>" + ((rs1.getInt("CustomerID") == 0) ? (rs1.getString("CustomerID") + " : " + AppHelper.escapeHtmlNumeric(rs1.getString("CustomerNameMerged")))
                                : ("<a href=\"Cust_Details.jsp?_durl=1&ID=" + rs1.getString("CustomerID") + "\" title=\"" + AppHelper.translate(settings, "Details of") + " " + AppHelper.translate(settings, settings.getCustomerLabel()) + " with ID:" + rs1.getString("CustomerID") + "\">" + AppHelper.escapeHtmlNumeric(rs1.getString("CustomerNameMerged")) + "</a>"))
                                + "</td>"
                                + "<td>" + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), rs1.getString("DateTime"), rs1.getString("DateTimeWritten_")) + "</td>"
                                + ((showSent) ? ("<td>" + ((rs1.getInt("Supplied") == 1) ? "<i class=\"taskicon green fa fa-check \" title=\"Rendered\" alt=\"1\"/>"
                                        : "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"0\"/>") + "</td>") : "")
                                + "<td>" + ((rs1.getInt("Paid") == 1) ? "<i class=\"taskicon green fa fa-check \" title=\"Yes\"  alt=\"Yes\"/>"
                                        : "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"No\"/>") + "</td>"
                                + "<td>" + rs1.getString("ID") + " : " + AppHelper.escapeHtmlNumeric(rs1.getString("Service")) + " " + AppHelper.escapeHtmlNumeric(rs1.getString("Note")) + "</td>\t   "
                                + "<td>" + rs1.getString("ServiceID") + "</td>\t   "
                                + "<td>" + rs1.getString("Participants") + "</td>\t   "
                                + ((allocationPercent > 0) ? ("<td>" + AppHelper.formatMoneyWithSymbol(((allocationPercent / 100) * rs1.getFloat("Allocation")) * thecurrencyrate, settings.getCurrencyHtmlEntityAt(currencyToUse)) + "</td>") : "")
                                + "<td>" + AppHelper.formatMoneyWithSymbol((rs1.getFloat("Allocation")) * thecurrencyrate, settings.getCurrencyHtmlEntityAt(currencyToUse)) + "</td>"
                                + "<td>" + AppHelper.formatMoneyWithSymbol((rs1.getFloat("Amount")) * thecurrencyrate, settings.getCurrencyHtmlEntityAt(currencyToUse)) + "</td>"
                                + "<td>" + "<a"
                                + " href=\"Admin_StaffDetails.jsp?_durl=1&ID=" + rs1.getString("ParticipantID") + "\" "
                                + " title=\"Details of " + settings.getStaffLabel() + " with ID:" + rs1.getString("ParticipantID") + "\" "
                                + ">"
                                + "                    " + rs1.getString("ParticipantID") + " : " + AppHelper.escapeHtmlNumeric(rs1.getString("StaffName")) + "</a>"
                                + "\t\t</td>"
                                + "<td>" + AppHelper.formatDatePatternValue(settings.timeZoneOffset, settings.getDateFormat(), rs1.getString("DateTimeWritten") + " " + rs1.getString("DateTimeWritten_")) + "</td>"
                                + "</tr>");
                    }
                    // Text columns go through escapeHtmlNumeric before they are placed inside
                    // attribute quotes; money values are converted with the rate and formatted to
                    // 2 decimals.
                    if (reporttype == 2) {//xml row
                        AppHelper.appendString(str, "<Result SN=\"" + SN + "\" "
                                + "SID=\"" + rs1.getString("ID") + "\" "
                                + "Supplied=\"" + rs1.getInt("Supplied") + "\" "
                                + "Paid=\"" + rs1.getInt("Paid") + "\" "
                                + "CustomerID=\"" + rs1.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + AppHelper.escapeHtmlNumeric(rs1.getString("CustomerNameMerged")) + "\" "
                                + "InvoiceID=\"" + rs1.getString("InvoiceID") + "\" "
                                + "DateTime=\"" + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), rs1.getString("DateTime"), rs1.getString("DateTimeWritten_")) + "\" "
                                + "DateTimeWritten=\"" + AppHelper.formatDatePatternValue(settings.timeZoneOffset, settings.getDateFormat(), rs1.getString("DateTimeWritten") + " " + rs1.getString("DateTimeWritten_")) + "\" "
                                + "ServiceID=\"" + rs1.getString("ServiceID") + "\" "
                                + "Note=\"" + AppHelper.escapeHtmlNumeric(rs1.getString("Note")) + "\" "
                                + "Service=\"" + AppHelper.escapeHtmlNumeric(rs1.getString("Service")) + "\" "
                                + "Qty=\"" + AppHelper.formatNumber(rs1.getFloat("Qty"), 2) + "\" "
                                + "ParticipantID=\"" + rs1.getString("ParticipantID") + "\" "
                                + "Participants=\"" + rs1.getString("Participants") + "\" "
                                + "StaffName=\"" + AppHelper.escapeHtmlNumeric(rs1.getString("StaffName")) + "\" "
                                + "Currency=\"" + settings.getCurrencyHtmlEntityAt(currencyToUse) + " \" \n"
                                + "Allocation=\"" + AppHelper.formatNumber(rs1.getFloat("Allocation") * thecurrencyrate, 2) + "\" "
                                + "PercentAllocation=\"" + AppHelper.formatNumber(((allocationPercent / 100) * rs1.getFloat("Allocation")) * thecurrencyrate, 2) + "\" "
                                + "Amount=\"" + AppHelper.formatNumber((rs1.getFloat("Amount")) * thecurrencyrate, 2) + "\" "
                                + "/>\t");
                    }
                    // SN has already been incremented, so the first record gets no leading comma
                    // and every later one does, which keeps the array valid.
                    if (reporttype == 3) {//json row
                        AppHelper.appendString(str, ((SN == 1) ? "" : ",") //append comma
                                + "{"
                                + "\"SN\":\"" + SN + "\" "
                                + ",\"SID\":\"" + rs1.getString("ID") + "\" "
                                + ",\"Supplied\":\"" + rs1.getInt("Supplied") + "\" "
                                + ",\"Paid\":\"" + rs1.getInt("Paid") + "\" "
                                + ",\"CustomerID\":\"" + rs1.getString("CustomerID") + "\" "
                                + ",\"CustomerName\":\"" + AppHelper.escapeJsString(rs1.getString("CustomerNameMerged")) + "\" "
                                + ",\"InvoiceID\":\"" + rs1.getString("InvoiceID") + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), rs1.getString("DateTime"), rs1.getString("DateTimeWritten_")) + "\" "
                                + ",\"DateTimeWritten\":\"" + AppHelper.formatDatePatternValue(settings.timeZoneOffset, settings.getDateFormat(), rs1.getString("DateTimeWritten") + " " + rs1.getString("DateTimeWritten_")) + "\" "
                                + ",\"ServiceID\":\"" + rs1.getString("ServiceID") + "\" "
                                + ",\"Note\":\"" + AppHelper.escapeJsString(rs1.getString("Note")) + "\" "
                                + ",\"Service\":\"" + AppHelper.escapeJsString(rs1.getString("Service")) + "\" "
                                + ",\"Qty\":\"" + AppHelper.formatNumber(rs1.getFloat("Qty"), 2) + "\" "
                                + ",\"ParticipantID\":\"" + rs1.getString("ParticipantID") + "\" "
                                + ",\"Participants\":\"" + rs1.getString("Participants") + "\" "
                                + ",\"StaffName\":\"" + AppHelper.escapeJsString(rs1.getString("StaffName")) + "\" "
                                + ",\"Currency\":\"" + settings.getCurrencyHtmlEntityAt(currencyToUse) + " \" \n"
                                + ",\"Allocation\":\"" + AppHelper.formatNumber(rs1.getFloat("Allocation") * thecurrencyrate, 2) + "\" "
                                + ",\"PercentAllocation\":\"" + AppHelper.formatNumber(((allocationPercent / 100) * rs1.getFloat("Allocation")) * thecurrencyrate, 2) + "\" "
                                + ",\"Amount\":\"" + AppHelper.formatNumber((rs1.getFloat("Amount")) * thecurrencyrate, 2) + "\" ");
                        AppHelper.appendString(str, "}");
                    }
                    // Text fields go through csvField, while Qty and the money values are written
                    // as raw float strings without formatting.
                    if (reporttype == 8) {
                        AppHelper.appendString(str, rs1.getString("ID") + ","
                                + rs1.getInt("Supplied") + ","
                                + rs1.getInt("Paid") + ","
                                + rs1.getString("CustomerID") + ","
                                + AppHelper.csvField(rs1.getString("CustomerNameMerged")) + ","
                                + rs1.getString("InvoiceID") + ","
                                + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), rs1.getString("DateTime"), rs1.getString("DateTimeWritten_")) + ","
                                + AppHelper.formatDatePatternValue(settings.timeZoneOffset, settings.getDateFormat(),
                                        rs1.getString("DateTimeWritten") + " " + rs1.getString("DateTimeWritten_")) + ","
                                + rs1.getString("ServiceID") + ","
                                + AppHelper.csvField(rs1.getString("Note")) + ","
                                + AppHelper.csvField(rs1.getString("Service")) + ","
                                + rs1.getFloat("Qty") + ","
                                + rs1.getString("ParticipantID") + ","
                                + rs1.getString("Participants") + ","
                                + AppHelper.csvField(rs1.getString("StaffName")) + ","
                                + settings.getCurrencyHtmlEntityAt(currencyToUse) + ","
                                + (rs1.getFloat("Allocation") * thecurrencyrate) + ","
                                + (((allocationPercent / 100) * rs1.getFloat("Allocation")) * thecurrencyrate) + ","
                                + (rs1.getFloat("Amount") * thecurrencyrate));
                        AppHelper.appendString(str, "\n");
                    }
                }
                rs1.refreshRows();

                // Closes the table, then adds the page selector and the record count for this
                // page.
                if (reporttype == 1) {
                    AppHelper.appendString(str, "</tbody></table></div>");
                    AppHelper.appendString(str, AppHelper.pageSelectDefault(settings, db, queryInfo, querySql));
                    AppHelper.appendString(str, AppHelper.pagerTotalsHtml(settings, queryInfo, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatMoney(SN)));
                }
                if (reporttype == 2) {//xml record count
                    AppHelper.appendString(str, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatMoney(SN) + "\"/>");
                }
                // Closes the records array opened in the header; the per-currency totals are then
                // added as further keys of the same object.
                if (reporttype == 3) {//json record count
                    AppHelper.appendString(str, "],\"recordcount\":\"" + (SN) + "\" ");
                }

                // In headless mode the CSV skips the record count, the navigation and, below, the
                // totals, so only the header and data lines remain.
                if (reporttype == 8 && !settings.headlessMode) {//csv
                    AppHelper.appendString(str, "\nRecordCount:," + SN + "\n");
                    AppHelper.appendString(str, AppHelper.buildPageNavCsv(settings, db, queryInfo, querySql));
                }

                // The lambda below can only read effectively final locals, and allocationPercent
                // is reassigned above, so a final copy is used.
                final float percentFinal = allocationPercent;
                //display percentage totals first before the sum total of items in the group
                totalsByCurrency.forEach((Integer key, CurrencyTotals value) -> {
                    // A HashMap gives no set order, so the order of the per-currency total lines
                    // is not tied to the order of the rows.
                    if (reporttype == 1) {
                        if (percentFinal > 0) {
                            AppHelper.appendString(str, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum") + " (" + percentFinal + "% " + AppHelper.translate(settings, "Allocation") + ")", AppHelper.formatMoneyWithSymbol(value.total(1), settings.getCurrencyHtmlEntityAt(value.currency()))));
                        }

                        AppHelper.appendString(str, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum") + " (" + AppHelper.translate(settings, "Allocation") + ")", AppHelper.formatMoneyWithSymbol(value.total(2), settings.getCurrencyHtmlEntityAt(value.currency()))));
                    }
                    // Both sums are written for each currency, including the percentage line even
                    // when the percent is 0.
                    if (reporttype == 2) {//include the totals in xml
                        AppHelper.appendString(str, "<Totals    Name=\"Sum (" + percentFinal + " %Allocation)\" "
                                + " Currency=\"" + settings.getCurrencyHtmlEntityAt(value.currency()) + " \""
                                + " Value=\"" + AppHelper.formatNumber(value.total(1), 2) + "\"/> \n"
                                + "<Totals    Name=\"Sum (Allocation)\" "
                                + " Currency=\"" + settings.getCurrencyHtmlEntityAt(value.currency()) + " \""
                                + " Value=\"" + AppHelper.formatNumber(value.total(2), 2) + "\"/> \n"
                        );
                    }
                    // Keys include the percent and the currency id; with percent 30 and currency 2
                    // the first key is "Totals_Sum_30.0_Allocation2", because a float concatenates
                    // as "30.0".
                    if (reporttype == 3) { //include the totals for json
                        AppHelper.appendString(str, ",\"Totals_Sum_" + percentFinal + "_Allocation" + value.currency() + "\":\""
                                + AppHelper.formatMoneyWithSymbol(value.total(1), settings.getCurrencyHtmlEntityAt(value.currency())) + "\" "
                                + ",\"Totals_Sum_Allocation" + value.currency() + "\":\""
                                + AppHelper.formatMoneyWithSymbol(value.total(2), settings.getCurrencyHtmlEntityAt(value.currency())) + "\" "
                        );
                    }
                    if (reporttype == 8 && !settings.headlessMode) {//include the totals in csv
                        AppHelper.appendString(str, "Totals_Sum_" + percentFinal + "_Allocation" + value.currency() + ":,\""
                                + AppHelper.formatMoneyWithSymbol(value.total(1), settings.getCurrencyHtmlEntityAt(value.currency())) + "\"\n"
                                + "Totals_Sum_Allocation" + value.currency() + ":,\""
                                + AppHelper.formatMoneyWithSymbol(value.total(2), settings.getCurrencyHtmlEntityAt(value.currency())) + "\"\n"
                        );
                    }
                    // Runs after the holder's totals have been written in whichever mode is
                    // active.
                    value.reset();
                    value = null;
                });
                totalsByCurrency.clear();
                totalsByCurrency = null;

                // Closes the <data> root opened before the rows.
                if (reporttype == 2) {
                    AppHelper.appendString(str, "</data>");
                }
                // Closes the object opened with the status field.
                if (reporttype == 3) {
                    AppHelper.appendString(str, "}");
                }
            }
            // Renders the filter form, whose fields carry the parameter names read by the data
            // branches.
            default -> {
                // Carries autosubmit forward as "1" only when the request already had a non-blank
                // value.
                AppHelper.appendHiddenParams(str, settings, scriptName, new String[]{"autosubmit", AppHelper.isNotBlank(AppHelper.getRequestValue(request, "autosubmit")) ? "1" : ""});
                AppHelper.appendDefaultDateRange(request, str, settings);
                // Preselects the matching date radio; the -1 "ignore" option is never rendered as
                // checked.
                String dateValue = "DateTime";
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject"))) {
                    dateValue = AppHelper.getStringParam(request, "DateObject");
                }
                AppHelper.appendCategoryPickerWithValue(str, settings, AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "parameter") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  "
                        + ((AppHelper.equalsIgnoreCaseSafe(dateValue, "DateTime")) ? "checked" : "")
                        + "    />" + AppHelper.translate(settings, "Value") + " " + AppHelper.translate(settings, "Date")
                        + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\" "
                        + ((AppHelper.equalsIgnoreCaseSafe(dateValue, "DateTimeWritten")) ? "checked" : "")
                        + " />" + AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "Written") + " \n"
                        + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "
                        + AppHelper.translate(settings, "None") + "/" + AppHelper.translate(settings, "Ignore") + " "
                        + AppHelper.translate(settings, "Date") + " \n");

                // The currency and location selectors are prefilled from the request so a
                // resubmitted search keeps its choices.
                AppHelper.appendCurrencySelector(str, settings, AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency")) ? AppHelper.getStringParam(request, "Currency") : "");
                AppHelper.appendLocationSelector(str, settings, AppHelper.isNotNullString(AppHelper.getRequestValue(request, "LocationID")) ? AppHelper.getStringParam(request, "LocationID") : "", true);
                AppHelper.appendPicker(str, settings, "customerpicker", "CustomerID",
                        AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CustomerID")) ? AppHelper.getStringParam(request, "CustomerID") : "",
                        AppHelper.translate(settings, settings.getCustomerLabel()) + "-ID", new String[0]);
                AppHelper.appendTextField(str, settings, "AnonymousName",
                        AppHelper.isNotNullString(AppHelper.getRequestValue(request, "AnonymousName")) ? AppHelper.getStringParam(request, "AnonymousName") : "",
                        AppHelper.translate(settings, "Walk-In") + " " + AppHelper.translate(settings, settings.getContactNameLabel()));
                AppHelper.appendTextField(str, settings, "InvoiceID",
                        AppHelper.isNotNullString(AppHelper.getRequestValue(request, "InvoiceID")) ? AppHelper.getStringParam(request, "InvoiceID") : "",
                        AppHelper.translate(settings, settings.getInvoiceLabel()) + "-ID");
                //ServiceID
                AppHelper.appendPicker(str, settings, "servicepicker", "ServiceID",
                        AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ServiceID")) ? AppHelper.getStringParam(request, "ServiceID") : "",
                        AppHelper.translate(settings, settings.getServiceLabel()) + "-ID", new String[0]);
                //Note
                AppHelper.appendTextField(str, settings, "Note",
                        AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Note")) ? AppHelper.getStringParam(request, "Note") : "",
                        AppHelper.translate(settings, settings.getServiceLabel()) + AppHelper.translate(settings, " Name/Description"));

                // The options "", 1 and 0 become the Paid condition, and an empty choice adds no
                // filter; nothing is preselected.
                AppHelper.appendCategoryPickerWithValue(str, settings, AppHelper.translate(settings, "Paid"), "<select class=\"form-control\" name=\"Paid\" >"
                        + "<option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>"
                        + "<option value=\"1\">" + AppHelper.translate(settings, "YES") + "</option>"
                        + "<option value=\"0\">" + AppHelper.translate(settings, "Pending") + "</option>"
                        + "</select>");
                // Hides the Rendered filter under the same auto-supplied setting that hides the
                // Ren column.
                AppHelper.appendString(str, "<div style=\"" + ((settings.getInvoicedItemsAutoSupplied() == 1) ? "display:none;" : "") + "\">");
                AppHelper.appendCategoryPickerWithValue(str, settings, AppHelper.translate(settings, "Rendered"), "<select class=\"form-control\"  name=\"Supplied\"  >"
                        + "<option value='' >" + AppHelper.translate(settings, "Any") + "</option>"
                        + "<option value='1' >" + AppHelper.translate(settings, "YES") + "</option>"
                        + "<option value='0'>" + AppHelper.translate(settings, "NO") + "</option>"
                        + "</select>");
                // In self mode, hidden StaffID and self fields make the submitted search keep the
                // self filter.
                AppHelper.appendString(str, "</div>"
                        + (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "self"))
                        ? "<input name=\"StaffID\" type=\"hidden\" value=\"" + settings.getStaffId() + "\" />"
                        + "<input name=\"self\" type=\"hidden\" value=\"1\" />" : ""));
                // The staff picker is offered only outside self mode, where StaffIDs can narrow
                // the rows.
                if (AppHelper.isBlank(AppHelper.getRequestValue(request, "self"))) {
                    AppHelper.appendPopupPicker(str, settings, "staffpicker", "StaffIDs", "", AppHelper.translate(settings, settings.getStaffLabel()), false, new String[0]);
                }
                // Left empty, this field leaves the 30 percent default in place.
                AppHelper.appendTextField(str, settings, "PercentAllocation", "", AppHelper.translate(settings, "Percent Allocation") + " %");
                AppHelper.appendSearchHeader(str, settings, scriptName, 4);
            }
        }
        // The title depends only on the "self" flag, so it is the same for every rpMode, including
        // the form.
        String title;
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "self"))) {
            title = AppHelper.translate(settings, "My") + " " + settings.getServiceLabel() + " " + AppHelper.translate(settings, "Participation");
        } else {
            title = AppHelper.translate(settings, "Rendered") + " " + settings.getServiceLabel() + " " + AppHelper.translate(settings, "Participants");
        }

        // Every mode reaches this call, including 4 and 5 with an empty buffer, and the mode is
        // passed along with the buffer and title.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View") + " " + title, str, reporttype);
    }

    // Returns the same name the @WebServlet annotation declares.
    @Override
    public String getServletInfo() {
        return "Sales_ServiceParticipantsView";
    }
}
