/*
 * Renders a paged, filtered list of service bookings in one of four formats, or the search form
 * that feeds that list. renderPage checks the session and module access first, then branches on
 * rpMode. Modes 1, 2, 3 and 8 read the filters from the request and put each non-blank one into a
 * map for DefaultReport.buildServiceBookingQuery. The query is then prefixed with SELECT and the
 * pager's hint and limited to one page. Each row is written as an HTML table row, an XML element,
 * a JSON object or a CSV line. Modes 4 and 5 write nothing, and every other value builds the
 * search form; every path ends in writeOutput with the buffer and the mode.
 */
package servicebooking;

import app.session.SessionSettings;

import app.web2.DefaultReport;
import app.web2.AppHelper;
import app.web2.QueryInfo;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Both the bare name and the .jsp name map here, so links and form posts using either URL reach
 * this servlet.
 */
@WebServlet(name = "ServiceBooking_View", urlPatterns = {"/ServiceBooking_View","/ServiceBooking_View.jsp"})
public class ServiceBookingView extends app.web2.BaseServlet {

    // Builds the whole response in one StringBuilder and hands it to writeOutput once at the end,
    // so each branch only appends to out and never writes to the response itself.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings ctx) {

        // The session and module checks run before any request parameter is read.
        AppHelper.checkSession(request, response, ctx, db);
        AppHelper.checkModuleAccess2(request, ctx, db, "162,163,164", true);
        String script = AppHelper.getScriptName(request);

        String transID = "";
        StringBuilder out = new StringBuilder();
        // Selects the output branch; any value not listed in the switch, such as 0, falls to
        // default and renders the search form.
        int rpMode = AppHelper.getIntParam( request, "rpMode");

        switch (rpMode) {
            case 1: // web
            case 2: // xml
            case 3: // json
            case 8: { // csv
                String startDate = AppHelper.startDate(request, ctx);
                String stopDate = AppHelper.stopDate(request, ctx);

                // The location filter is read with the same "162" key that the search form's
                // location picker uses below.
                String LocationID = AppHelper.locationFilterValue(request, ctx, db, "162" );

                String DateAppointment = "";
                String DateRegistered = "";
                String CustomerID = "";
                String StaffID = "";
                String ServiceID = "";
                String Status = "";
                String Address = "";

                // Defaults to the appointment date and is replaced only by a non-blank DateObject
                // value, such as the form's DateRegistered radio; the value is always passed to
                // the query builder.
                String DateObject = "DateAppointment";
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject"))) {
                    DateObject = AppHelper.getParam(request, "DateObject");
                }
                
                // A DateObject of "-1" blanks both dates, so neither startDate nor stopDate is put
                // into params and the builder gets no date range, while DateObject itself still
                // goes in as "-1".
                if (DateObject.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                }
                
                String ID = "";
                // Each filter is tested on its raw request value and only then read through
                // getParam; an absent parameter leaves the empty default, which the non-blank
                // checks below keep out of params.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
                    ID = AppHelper.getParam(request, "ID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "StaffID"))) {
                    StaffID = AppHelper.getParam(request, "StaffID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CustomerID"))) {
                    CustomerID = AppHelper.getParam(request, "CustomerID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Status"))) {
                    Status = AppHelper.getParam(request, "Status");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ServiceID"))) {
                    ServiceID = AppHelper.getParam(request, "ServiceID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Address"))) {
                    Address = AppHelper.getParam(request, "Address");
                }
                // A user holding neither right 162 nor right 163 is limited to their own bookings:
                // any StaffID sent in the request is overwritten with the session's staff ID.
                if (!ctx.isAccessAllowed(162) && !ctx.isAccessAllowed(163)) {
                    StaffID = ctx.getStaffId() + "";
                }
                
                // A non-empty "self" parameter forces the session's own staff ID no matter what
                // rights the user holds.
                if(AppHelper.isNotNullString(AppHelper.getParam( request, "self"))){
                    StaffID = ctx.getStaffId() + "";
                }

                // Only non-blank values are put into params, so the query builder sees a missing
                // key instead of an empty string for every unused filter.
                Map<String, String> params = new HashMap<String, String>();
                if (AppHelper.isNotBlank(ID)) {
                    params.put("ID", ID);
                }
                if (AppHelper.isNotBlank(CustomerID)) {
                    params.put("CustomerID", CustomerID);
                }
                if (AppHelper.isNotBlank(LocationID)) {
                    params.put("LocationID", LocationID);
                }
                // The session's allowed locations go in as a separate key, next to any single
                // LocationID chosen by the user, so both reach the builder together.
                if (AppHelper.isNotBlank(ctx.allowedLocations)) {
                    params.put("LocationIDs", ctx.allowedLocations);
                }
                if (AppHelper.isNotBlank(StaffID)) {
                    params.put("StaffID", StaffID);
                }
                if (AppHelper.isNotBlank(Status)) {
                    params.put("Status", Status);
                }
                if (AppHelper.isNotBlank(ServiceID)) {
                    params.put("ServiceID", ServiceID);
                }
                if (AppHelper.isNotBlank(Address)) {
                    params.put("Address", Address);
                }
                if (AppHelper.isNotBlank(startDate)) {
                    params.put("startDate", startDate);
                }
                if (AppHelper.isNotBlank(stopDate)) {
                    params.put("stopDate", stopDate);
                }
                if (AppHelper.isNotBlank(DateObject)) {
                    params.put("DateObject", DateObject);
                }

                // The sort key is always "1"; the request cannot change it.
                params.put("orderby", "1");
                QueryInfo info = AppHelper.createPager(request, ctx);

                String dbQuery = DefaultReport.buildServiceBookingQuery(params, ctx);

                // The builder's text is placed directly after "SELECT " and the pager hint, so it
                // must begin with the column list. dbQuery stays without a limit, while dbQuery2
                // holds one page and is also the query given to every page-navigation helper.
                dbQuery = "SELECT " + info.selectHint() + dbQuery;
                String dbQuery2 = dbQuery + " " + info.limitClause;

                ResultSetWrapper rs = db.query(dbQuery2);

                // SN counts the rows written for this page only; it drives the JSON comma rule and
                // every total printed after the loop.
                int SN = 0;
                int rowParity = 0;

                // The HTML header has a location column only when multi-office location is 1. The
                // row cells below use the same test, so header and body have the same width (11 or
                // 12 columns).
                if (rpMode == 1) {
                    AppHelper.appendText(out,"<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th class=\"aggdate\" st=\"3\">" + AppHelper.translate(ctx, "Date") + "</th>"
                            + "<th class=\"aggdate\" st=\"6\">" + AppHelper.translate(ctx, "Start Time") + "</th>"
                            + "<th class=\"aggdate\" st=\"6\">" + AppHelper.translate(ctx, "End Time") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(ctx, ctx.getCustomerLabel()) + "</th>"
                            + "<th st=\"5\">" + AppHelper.translate(ctx, ctx.getServiceLabel()) + "</th>"
                            + "<th st=\"5\">" + AppHelper.translate(ctx, ctx.getStaffLabel()) + " Assigned</th>  "
                            + "<th st=\"1\">" + AppHelper.translate(ctx, ctx.getInvoiceLabel()) + " ID</th>  "
                            + "<th st=\"0\">" + AppHelper.translate(ctx, "Status") + "</th>  "
                            + "<th st=\"0\">" + ctx.getApptLabel()+ " " + AppHelper.translate(ctx, "Address") + "</th>"
                            + ( ctx.getMultiOfficeLocation()==1?"<th st=\"0\" >" + AppHelper.translate(ctx, ctx.getOfficeLocationLabel()) + "</th>":"")
                            + "<th class=\"aggdate\" st=\"4\" >" + AppHelper.translate(ctx, "Date/Time Registered") + "</th> "
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                //open xml
                if (rpMode == 2) {
                    // Opens the XML root with the page-navigation block; the matching closing tag
                    // is written after the loop.
                    AppHelper.appendText(out, "<data>"+AppHelper.buildPageNavXml( ctx, db, info, dbQuery2));
                }
                //open json
                if (rpMode == 3) {
                    // Opens the JSON object with status, page navigation and the records array.
                    // The array and object are closed after the loop, so the branches must stay
                    // paired.
                    AppHelper.appendText(out,"{\"status\":\"1\"" + AppHelper.buildPageNavJson(ctx, db, info, dbQuery2) + ",\"records\":[");
                }

                if (rpMode == 8) {
                    // The CSV header names twelve columns in the same order as the values written
                    // for each row below.
                    AppHelper.appendText(out,"ID,DateAppointment,DateRegistered,CustomerID,CustomerName,Status,ServiceID,Address,StaffID,StaffName,LocationID,Location");
                    AppHelper.appendText(out, "\n");
                }

                // Access right 161 is read once before the loop and combined with per-row checks
                // to decide the edit link.
                boolean isAccessAllowed = ctx.isAccessAllowed(161);

                Map<String, Integer> statusids = new HashMap<String, Integer>();

                while (rs.next()) {

                    if (rowParity == 1) {
                        rowParity = 0;
                    } else {
                        rowParity = 1;
                    }

                    SN++;
                    // Reset on every row, so the pencil link depends only on the current row's
                    // location and Editable flag.
                    int isEditable = 0;

                    // editable with access 161, at the user's own location (or for user 1), when the row allows it
                    if (isAccessAllowed && ((rs.getInt("LocationID") == ctx.getLocationId() || ctx.getUserId() == 1)) && (rs.getInt("Editable") == 1)) {
                        isEditable = 1;
                    }

                    // The date and start-time cells join the DateAppointment and DateAppointment_
                    // columns with a space before formatting them in the session's time zone,
                    // while the end time comes from DateAppointmentEnd alone. Name, service,
                    // staff, status and address are HTML-escaped; the invoice link appears only
                    // when InvoiceID is above 0.
                    if (rpMode == 1) {
                        AppHelper.appendText(out,"<tr>"
                                + "<td>" + rs.getString("ID")
                                + "                   <a href=\"ServiceBooking_Details.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + ctx.getApptLabel()+ " " + AppHelper.translate(ctx, "Details") + "\">"
                                + "                   <i class=\"taskicon fa fa-info-circle \"  />"
                                + "                   </a>"
                                + (isEditable == 1
                                        ? ("<a href=\"ServiceBooking_Edit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                        + " title=\"Edit " + ctx.getApptLabel()+ " with ID:" + rs.getString("ID") + "\" "
                                        + "            ><i class=\"taskicon fa fa-pencil\"/></a>")
                                        : "")
                                + "</td>"
                                + "<td>" + AppHelper.formatLocalDate(ctx.timeZoneOffset, ctx.getDateFormat(), rs.getString("DateAppointment") + " " + rs.getString("DateAppointment_")) + "</td>"
                                + "<td>" + AppHelper.formatLocalTime(ctx.timeZoneOffset, rs.getString("DateAppointment") + " " + rs.getString("DateAppointment_")) + "</td>"
                                + "<td>" + AppHelper.formatLocalTime(ctx.timeZoneOffset, rs.getString("DateAppointmentEnd")) + "</td>"
                                + "<td><a href=\"Cust_Details.jsp?_durl=1&ID=" + rs.getString("CustomerID") + "\" title=\"Details of "+ ctx.getCustomerLabel()+ " with ID:" + rs.getString("CustomerID") + "\">" + AppHelper.escapeHtmlNumeric(rs.getString("CustomerNameMerged")) + "</a></td>\t\n"
                                + "<td>" + rs.getString("ServiceID") + " : " + AppHelper.escapeHtmlNumeric(rs.getString("Service")) + "</td>"
                                + "<td>" + rs.getString("StaffID") + " : " + AppHelper.escapeHtmlNumeric(rs.getString("StaffName")) + "</td>"
                                + "<td>" + (rs.getInt("InvoiceID") > 0?("<a  onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + rs.getString("InvoiceID") + "&rto=1&del=','Print "+ ctx.getInvoiceLabel() +":"+ rs.getString("InvoiceID") +"')\" title=\"View Details/Print ID:"+ rs.getString("InvoiceID") +"\">" +   rs.getString("InvoiceID")   + "</a>"):"") + "</td>"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rs.getString("Status")) + "</td>"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rs.getString("Address")) + "</td>"
                                + ( ctx.getMultiOfficeLocation()==1?"<td>" + ctx.getLocationName(rs.getInt("LocationID")) + "</td>":"")
                                + "<td>" + AppHelper.formatLocalDateTime(ctx.timeZoneOffset, ctx.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "</td>"
                                + "</tr>");

                    }

                    // Each XML Result element carries its running SN, the two formatted
                    // date/times, and the text values escaped with escapeHtmlNumeric. The location
                    // name is looked up from the row's LocationID.
                    if (rpMode == 2) {

                        AppHelper.appendText(out,"<Result SN=\"" + SN + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "DateAppointment=\"" + AppHelper.formatLocalDateTime(ctx.timeZoneOffset, ctx.getDateFormat(), rs.getString("DateAppointment") + " " + rs.getString("DateAppointment_")) + "\" "
                                + "DateRegistered=\"" + AppHelper.formatLocalDateTime(ctx.timeZoneOffset, ctx.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "\" "
                                + "CustomerID=\"" + rs.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + AppHelper.escapeHtmlNumeric(rs.getString("CustomerNameMerged")) + "\" "
                                + "Status=\"" + rs.getString("Status") + "\" "
                                + "ServiceID=\"" + rs.getInt("ServiceID") + "\" "
                                + "Address=\"" + AppHelper.escapeHtmlNumeric(rs.getString("Address")) + "\" "
                                + "StaffID=\"" + rs.getString("StaffID") + "\" "
                                + "StaffName=\"" + AppHelper.escapeHtmlNumeric(rs.getString("StaffName")) + "\" "
                                + "LocationID=\"" + rs.getString("LocationID") + "\" "
                                + "Location=\"" + AppHelper.escapeHtmlNumeric(ctx.getLocationName(rs.getInt("LocationID"))) + "\" "
                                + "/>\t");
                    }

                    // The first record has no leading comma and every later one has one; for
                    // example, three rows give {..},{..},{..} inside the records array. Text
                    // values go through escapeJsString.
                    if (rpMode == 3) {

                        AppHelper.appendText(out,(SN == 1 ? "" : ",")
                            + "{"
                                + "\"SN\":\"" + SN + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"DateAppointment\":\"" + AppHelper.formatLocalDateTime(ctx.timeZoneOffset, ctx.getDateFormat(), rs.getString("DateAppointment") + " " + rs.getString("DateAppointment_")) + "\" "
                                + ",\"DateRegistered\":\"" + AppHelper.formatLocalDateTime(ctx.timeZoneOffset, ctx.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "\" "
                                + ",\"CustomerID\":\"" + rs.getString("CustomerID") + "\" "
                                + ",\"CustomerName\":\"" + AppHelper.escapeJsString(rs.getString("CustomerNameMerged")) + "\" "
                                + ",\"Status\":\"" + rs.getString("Status") + "\" "
                                + ",\"ServiceID\":\"" + rs.getInt("ServiceID") + "\" "
                                + ",\"Address\":\"" + AppHelper.escapeJsString(rs.getString("Address")) + "\" "
                                + ",\"StaffID\":\"" + rs.getString("StaffID") + "\" "
                                + ",\"StaffName\":\"" + AppHelper.escapeJsString(rs.getString("StaffName")) + "\" "
                                + ",\"LocationID\":\"" + rs.getString("LocationID") + "\" "
                                + ",\"Location\":\"" + AppHelper.escapeJsString(ctx.getLocationName(rs.getInt("LocationID"))) + "\" "
                        );
                        // Closes the record object opened in the append above.
                        AppHelper.appendText( out, "}");
                    }

                    // CSV values follow the header order. The four free-text fields go through
                    // csvField, while IDs, Status and ServiceID are written as they are.
                    if (rpMode == 8) {
                        AppHelper.appendText(out,rs.getString("ID") + ","
                                + AppHelper.formatLocalDateTime(ctx.timeZoneOffset, ctx.getDateFormat(), rs.getString("DateAppointment") + " " + rs.getString("DateAppointment_")) + ","
                                + AppHelper.formatLocalDateTime(ctx.timeZoneOffset, ctx.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + ","
                                + rs.getString("CustomerID") + ","
                                + AppHelper.csvField(rs.getString("CustomerNameMerged")) + ","
                                + rs.getString("Status") + ","
                                + rs.getInt("ServiceID") + ","
                                + AppHelper.csvField(rs.getString("Address")) + ","
                                + rs.getString("StaffID") + ","
                                + AppHelper.csvField(rs.getString("StaffName")) + ","
                                + rs.getString("LocationID") + ","
                                + AppHelper.csvField(ctx.getLocationName(rs.getInt("LocationID")))
                        );
                        AppHelper.appendText(out, "\n");
                    }

                }
                // Called once the loop has read every row of this page.
                rs.refreshRows();

                //close style table
                if (rpMode == 1) {
                    AppHelper.appendText(out, "</tbody></table></div>");
                    // The page selector and the totals line are built from the same paged query
                    // and pager info as the XML and JSON navigation. The total shown is SN, the
                    // row count of this page.
                    AppHelper.appendText( out, AppHelper.pageSelectDefault( ctx, db, info, dbQuery2));
                    AppHelper.appendText(out, AppHelper.pagerTotalsHtml(ctx, info, AppHelper.translate(ctx, "Total") + " " + AppHelper.translate(ctx, "Records"), AppHelper.formatCount((double) SN)));
                }

                //close xml
                if (rpMode == 2) {
                    // Closes the XML document with a Totals element that holds this page's row
                    // count.
                    AppHelper.appendText(out, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatCount((double) SN) + "\"/>");
                    AppHelper.appendText(out, "</data>");
                }

                if (rpMode == 3) {
                    
                    // Closes the records array and the JSON object opened before the loop;
                    // recordcount equals the number of objects written.
                    AppHelper.appendText(out,"],\"recordcount\":\"" + SN + "\" "
                        + "}");

                    
                }

                // The record count and page navigation are appended to the CSV only outside
                // headless mode, so a headless export holds just the header and data lines.
                if (rpMode == 8 && !ctx.headlessMode) {
                    AppHelper.appendText(out, "\nRecordCount:," + SN + "\n");
                    AppHelper.appendText(out, AppHelper.buildPageNavCsv( ctx, db, info, dbQuery2));
                }
            }
            break;
            // Modes 4 and 5 append nothing here; writeOutput below is still called with the empty
            // buffer.
            case 4:
            case 5:
            break;
            default:{
                // The search form's field names, DateObject, ID, CustomerID, StaffID, ServiceID,
                // Status and Address, are the parameters the list branch reads.
                AppHelper.appendHeaderSection(out, ctx, script, new String[0]);
                AppHelper.writeSearchFooter( out, ctx);
                
                // The appointment-date radio is pre-checked, matching the DateAppointment default
                // used when the parameter is blank.
                AppHelper.writeFormRow( out, ctx, AppHelper.translate(ctx, "Date") + " " + AppHelper.translate(ctx, "parameter") +  " " + AppHelper.translate(ctx, "to") + " " + AppHelper.translate(ctx, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateAppointment\"  checked    />"+  AppHelper.translate(ctx, ctx.getApptLabel()) + " " + AppHelper.translate(ctx, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;" +
                    "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  />"+ AppHelper.translate(ctx, "Date") + " " + AppHelper.translate(ctx, "Registered") + " " + "\n");
                
                AppHelper.writeLocationPicker( out, ctx, "162");
                
                AppHelper.writeTextField( out, ctx, "ID", "", AppHelper.translate(ctx, ctx.getApptLabel()) + "-ID");
                
                AppHelper.writeFieldPicker( out, ctx, "customerpicker", "CustomerID", AppHelper.translate(ctx, ctx.getCustomerLabel()), new String[0]);
                AppHelper.writeFieldPicker( out, ctx, "staffpicker", "StaffID", AppHelper.translate(ctx, ctx.getStaffLabel()) + " Assigned", new String[0]);
                AppHelper.writeFieldPicker( out, ctx, "servicepicker", "ServiceID", AppHelper.translate(ctx, ctx.getServiceLabel()), new String[0]);
                AppHelper.writeTextField( out, ctx, "Status", "", ctx.getApptLabel() + " " + AppHelper.translate(ctx, "Status"));
                AppHelper.writeTextField( out, ctx, "Address", "", ctx.getApptLabel()+ " " + AppHelper.translate(ctx, "Address"));
                AppHelper.writeFooterRow( out, ctx, script, 4);
                
            }
            

        }

        // Every branch funnels here, with a title built from "View" and the appointment label.
        AppHelper.writeOutput(request, response, db, ctx, AppHelper.translate(ctx, "View") + " "+ ctx.getApptLabel(), out, rpMode);

    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Returns the same name as the servlet annotation.
        return "ServiceBooking_View";
    }

}
