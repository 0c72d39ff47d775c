/*
 * Lists room check-in and check-out log entries with filtering and paging, or shows the filter
 * form that requests them. For the data modes, request and session values are collected into a
 * filter map and passed to QueryBuilder.buildRoomUsageQuery. The result is prefixed with SELECT
 * and the pager's hint, has the pager's limit appended and is run once. Rows are streamed into the
 * chosen format with a header before the loop and totals after it. The same pager and final query
 * feed the page-navigation helpers. Any other rpMode builds a form whose field names are the
 * parameters read back in the data modes.
 */
package app.hotel;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryBuilder;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Hotel_RoomUsage_View", urlPatterns = {"/Hotel_RoomUsage_View", "/Hotel_RoomUsage_View.jsp"})
public class RoomUsageReport extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector connector, SessionSettings sessionSettings) {
        // The session and module-access checks run before any parameter is read; this report uses
        // a different module code from the check-in servlet.
        AppHelper.checkSession(request, response, sessionSettings, connector);
        AppHelper.checkModuleAccess(request, sessionSettings, connector, "260", true);

        // The script name is used only by the filter form to target its own page.
        String currentPage = AppHelper.getScriptName(request);
        StringBuilder out = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        // rpMode 1: HTML table, 2: XML, 3: JSON, 8: CSV export
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8: {
                // The location filter may be one ID or a comma-separated list, and the comma
                // decides which filter key is used below.
                String locationIds = AppHelper.locationFilter(request, sessionSettings, connector);
                String startDate = AppHelper.startDate(request, sessionSettings);
                String endDate = AppHelper.stopDate(request, sessionSettings);
                // Filter values start empty and are added to the map only when not blank, so
                // absent parameters add no condition.
                String filterByUserId = "";
                String roomCode = "";
                String action = "";
                String customerId= "";

                // Each optional filter is read only when its raw request value passes
                // isNotNullString.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID")))

                    filterByUserId = AppHelper.getStringParam(request, "UserID");


                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "RoomCode")))

                    roomCode = AppHelper.getStringParam(request, "RoomCode");

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Action")))

                    action = AppHelper.getStringParam(request, "Action");

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CustomerID")))

                    customerId = AppHelper.getStringParam(request, "CustomerID");

                Map<String, String> filterParameters = new HashMap<>();

                if (AppHelper.isNotBlank(startDate))
                    filterParameters.put("startDate", startDate);
                if (AppHelper.isNotBlank(endDate))
                    filterParameters.put("stopDate", endDate);
                // The comma test picks the filter key: "3,7" is stored under LocationIDs and "3"
                // under LocationID.
                if (AppHelper.isNotBlank(locationIds)){
                    if (locationIds.contains(",")){
                        filterParameters.put("LocationIDs", locationIds);
                    } else {
                        filterParameters.put("LocationID", locationIds);
                    }
                }
                // Several picked locations stand when all are allowed; else the allowed ones restrict as before
                if(AppHelper.isNotBlank(sessionSettings.locationIds) && !(filterParameters.containsKey("LocationIDs")
                        && AppHelper.allInCsv(locationIds, sessionSettings.locationIds))) filterParameters.put("LocationIDs", sessionSettings.locationIds);

                // The blank checks here keep the form's empty "Any" choice and unused fields out
                // of the filter map.
                if (AppHelper.isNotBlank(filterByUserId)) filterParameters.put("UserID", filterByUserId);
                if (AppHelper.isNotBlank(roomCode)) filterParameters.put("RoomCode", roomCode);
                if (AppHelper.isNotBlank(action)) filterParameters.put("Action", action);
                if (AppHelper.isNotBlank(customerId)) filterParameters.put("CustomerID", customerId);

                // LastUpdate is passed on only when positive, so zero or a missing value adds no
                // condition.
                int lastUpdate = AppHelper.getIntValue(request, "LastUpdate");

                if (lastUpdate > 0) filterParameters.put("LastUpdate", lastUpdate + "");

                // The ordering key is always set to "1" for the query builder.
                filterParameters.put("orderby", "1");

                // The pager supplies both the hint inserted after SELECT and the limit clause
                // appended at the end.
                QueryInfo pager = AppHelper.createPager(request, sessionSettings);

                String baseQuery = QueryBuilder.buildRoomUsageQuery(filterParameters, sessionSettings);
                // The builder's text follows SELECT and the hint directly, so it must begin with
                // the column list.
                String query = ("SELECT " + pager.selectHint()) +baseQuery;

                query += " " + pager.limitClause;

                ResultSetWrapper rs = connector.query(query);

                // recordNumber counts the rows returned after the limit clause. It numbers each
                // record and is the figure shown in the totals.
                int recordNumber = 0;

                // The header cells must stay in the same order as the data cells written for each
                // row in the loop.
                if (rpMode == 1) {

                    AppHelper.appendString(out, "<div  class=\"scrolldiv table-responsive\">" +
                            "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >" +
                            "<thead>" +
                            "<tr>" +
                            "<th class=\"aggregateable  aggregatecount\" st=\"1\">ID</th>" +
                            "<th  class=\"aggdate\" st=\"3\">" + AppHelper.translate(sessionSettings, "Date") + "</th>" +
                            "<th  class=\"aggdate\" st=\"4\">" + AppHelper.translate(sessionSettings, "Time") + "</th>" +
                            "<th  st=\"0\">" + AppHelper.translate(sessionSettings, "Room") + "</th>" +
                            "<th  st=\"0\">" + AppHelper.translate(sessionSettings, "Action") + "</th>" +
                            "<th  st=\"0\">" + AppHelper.translate(sessionSettings, "Nights") + "</th>" +
                            "<th  st=\"0\">"+AppHelper.translate(sessionSettings, sessionSettings.getInvoiceLabel())+" No.</th>"+
                            "<th  st=\"5\">"+AppHelper.translate(sessionSettings, sessionSettings.getCustomerLabel())+"</th>" +
                            "<th  st=\"5\">"+AppHelper.translate(sessionSettings, sessionSettings.getUserLabel())+"</th>" +
                            "</tr>" +
                            "</thead>" +
                            "<tbody>");
                }

                // The XML reply opens a `<data>` element with navigation, and the totals code
                // below closes it.
                if (rpMode == 2)

                    AppHelper.appendString(out, "<data>" + AppHelper.buildPageNavXml(sessionSettings, connector, pager, query));

                if (rpMode == 3) {
                    // The JSON object opens with status 1 and the records array, which the totals
                    // code closes with the record count.
                    AppHelper.appendString(out, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(sessionSettings, connector, pager, query) + ",\"records\":[");
                }

                if (rpMode == 8) {
                    // The CSV header order matches the field order written for each row in the
                    // loop.
                    AppHelper.appendString(out, "ID,Date_,Time_,UserID,Action,CustomerID,RoomCode,RoomName");
                    AppHelper.appendString(out, "\n");
                }

                // Only users allowed access 24 see the user column as a link to the user's
                // details; others see plain text.
                int accessLevel = 0;
                if(sessionSettings.isAccessAllowed(24)) accessLevel=1;

                while (rs.next()) {

                    recordNumber++;

                    // Action 1 is shown as Check-Out and any other value as Check-In. The invoice
                    // cell holds a print link only when InvoiceID is positive. The date cell is
                    // formatted from both Date_ and Time_ with the session offset and date format.
                    if (rpMode == 1)

                        AppHelper.appendString(out, "<tr><td>" + rs.getString("ID") + "</td>" +
                                "<td>" + AppHelper.formatDateTimeLocal(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), rs.getString("Date_"), rs.getString("Time_")) + "</td>" +
                                "<td>" + AppHelper.formatTimeLocal(sessionSettings.timeZoneOffset, rs.getString("Time_")) + "</td>" +
                                "<td>" + htmlText(rs.getString("RoomCode")) + " : " + htmlText(rs.getString("Name")) + "</td>    " +
                                "<td>" + (rs.getInt("Action") == 1 ? "Check-Out" : "Check-In") + "</td>    " +
                                "<td>" + rs.getString("Nights") + "</td>    " +
                                "<td>" + (rs.getInt("InvoiceID") > 0 ? "<a  onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + rs.getString("InvoiceID") + "&rto=1&del=','Print " + sessionSettings.getInvoiceLabel() + ":" + rs.getString("InvoiceID") + "')\" title=\"View Details/Print ID:" + rs.getString("InvoiceID") + "\">" + "" + rs.getString("InvoiceID") + "</a>" : "") + "</td>    " +
                                "<td><a href=\"Cust_Details.jsp?_durl=1&ID=" + htmlText(rs.getString("CustomerID")) + "\" title=\"Details of "+sessionSettings.getCustomerLabel()+" with ID:" + htmlText(rs.getString("CustomerID")) + "\">" + htmlText(rs.getString("CustomerID")) + ":" + htmlText(rs.getString("CustomerNameMerged")) + "</a></td>" +
                                "<td>" + (accessLevel==0 ? rs.getString("UserID") + ":" + sessionSettings.getUserFullName(rs.getInt("UserID")) :
                                "<a href='Admin_UserDetails.jsp?_durl=1&ID=" + rs.getString("UserID") + "' title='Details of "+sessionSettings.getUserLabel()+" with ID=" + rs.getString("UserID") + "'>" + rs.getString("UserID") + ":" + sessionSettings.getUserFullName(rs.getInt("UserID")) + "</a>") + "</td></tr>");


                    // The customer, room code and room name are encoded for attributes, while ID,
                    // UserID and the formatted times are inserted as they are.
                    if (rpMode == 2) {
                        AppHelper.appendString(out, "<Result SN=\"" + recordNumber + "\" " +
                                "ID=\"" + rs.getString("ID") + "\" " +
                                "Date_=\"" + AppHelper.formatDateTimeLocal(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), rs.getString("Date_"), rs.getString("Time_")) + "\" " +
                                "Time_=\"" + AppHelper.formatTimeLocal(sessionSettings.timeZoneOffset, rs.getString("Time_")) + "\" " +
                                "UserID=\"" + rs.getString("UserID") + "\" " +
                                "Action=\"" + (rs.getInt("Action") == 1 ? "Check-Out" : "Check-In") + "\" " +
                                "CustomerID=\"" + htmlText(rs.getString("CustomerID")) + "\" " +
                                "RoomCode=\"" + htmlText(rs.getString("RoomCode")) + "\" " +
                                "RoomName=\"" + htmlText(rs.getString("Name")) + "\" " +
                                "/>\t");
                    }

                    // Every record but the first is preceded by a comma, so the array stays valid
                    // JSON; for example, two rows give {..},{..}.
                    if (rpMode == 3)
                        AppHelper.appendString(out, "" + (recordNumber == 1 ? "" : ",")
                                + "{" + "\"SN\":\"" + recordNumber + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"Date_\":\"" + AppHelper.formatDateTimeLocal(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), rs.getString("Date_"), rs.getString("Time_")) + "\" "
                                + ",\"Time_\":\"" + AppHelper.formatTimeLocal(sessionSettings.timeZoneOffset, rs.getString("Time_")) + "\" "
                                + ",\"UserID\":\"" + rs.getString("UserID") + "\" "
                                + ",\"Action\":\"" + (rs.getInt("Action") == 1 ? "Check-Out" : "Check-In") + "\" "
                                + ",\"CustomerID\":\"" + rs.getString("CustomerID") + "\" "
                                + ",\"RoomCode\":\"" + AppHelper.escapeJsString(rs.getString("RoomCode")) + "\" "
                                + ",\"RoomName\":\"" + AppHelper.escapeJsString(rs.getString("Name")) + "\" "
                                + "}"
                        );
                    // Only RoomCode and Name pass through csvField; the other fields are written
                    // raw.
                    if (rpMode == 8) {
                        AppHelper.appendString(out, ""
                                +rs.getString("ID")+","
                                +AppHelper.formatDateTimeLocal(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), rs.getString("Date_"), rs.getString("Time_"))+","
                                +AppHelper.formatTimeLocal(sessionSettings.timeZoneOffset, rs.getString("Time_"))+","
                                +rs.getString("UserID")+","
                                +(rs.getInt("Action")==1? "Check-Out" : "Check-In")+","
                                +rs.getString("CustomerID")+","
                                +AppHelper.csvField(rs.getString("RoomCode"))+","
                                +AppHelper.csvField(rs.getString("Name"))
                                + "\n");
                    }
                }

                // The HTML table is closed before the page selector and the record-count line are
                // added.
                if (rpMode == 1) {
                    AppHelper.appendString(out, "</tbody></table></div>");
                    AppHelper.appendString(out, AppHelper.pageSelectDefault(sessionSettings, connector, pager, query));
                    // Append the total record count.
                    AppHelper.appendString(out, AppHelper.pagerTotalsHtml(sessionSettings, pager, AppHelper.translate(sessionSettings, "Total Records"), AppHelper.formatCount((double) recordNumber)));
                }

                // The XML totals element also closes the `<data>` element opened before the loop.
                if (rpMode == 2)
                    AppHelper.appendString(out, "<Totals TotalRecords=\"" + AppHelper.formatCount((double) recordNumber) + "\"/>" + "</data>");
                if (rpMode == 3)
                    AppHelper.appendString(out, "],\"recordcount\":\"" + recordNumber + "\" " + "}");
                // In headless mode the CSV ends after the data rows, without the record-count line
                // or navigation rows.
                if (rpMode == 8&&!sessionSettings.headlessMode) {
                    AppHelper.appendString(out, "\nRecordCount:," + recordNumber + "\n");
                    AppHelper.appendString(out, AppHelper.buildPageNavCsv(sessionSettings, connector, pager, query));

                }
                rs.refreshRows();
                break;
            }
            // The form field names Action, RoomCode, CustomerID and UserID match the parameters
            // the data modes read.
            default: {

                AppHelper.writeFilterHeader(out, sessionSettings, currentPage);

                AppHelper.writeFilterStart(out, sessionSettings);
                AppHelper.writeFilterFrame(out, sessionSettings, true);

                // The option values 1 and 0 are the stored action codes. The empty "Any" option
                // adds no filter.
                AppHelper.appendSelectField(out, sessionSettings, AppHelper.translate(sessionSettings, "Action"), "<select class=\"form-control\" name=\"Action\"><option value=\"\">" + AppHelper.translate(sessionSettings, "Any") + "</option>"
                        +"    <option value=\"1\" >" + AppHelper.translate(sessionSettings, "Check-Out") + "</option>"
                        + "    <option value=\"0\" >"+AppHelper.translate(sessionSettings, "Check-In")+"</option>"
                        +"</select>");

                AppHelper.appendLabeledField(out, sessionSettings, "RoomCode", "Room Number");

                AppHelper.appendPickerField(out, sessionSettings, "customerpicker", "CustomerID",
                        AppHelper.translate(sessionSettings, sessionSettings.getCustomerLabel()) + "-ID");

                AppHelper.appendPickerField(out, sessionSettings, "userpicker", "UserID",
                        AppHelper.translate(sessionSettings, sessionSettings.getUserLabel()) + "-ID");

                AppHelper.appendSearchBox(out, sessionSettings, currentPage, 4);

            }
            break;
        }

        // The page title is built here for every mode, and writeOutput receives rpMode with it.
        AppHelper.writeOutput(request, response, connector, sessionSettings,
                AppHelper.translate(sessionSettings, "View") + " "
                        + AppHelper.translate(sessionSettings, sessionSettings.getUserLabel()) + "s "
                        + AppHelper.translate(sessionSettings, "Activity Log"), out, rpMode);
    }

    // Encodes a text value for use in HTML/XML content or a quoted attribute.
    private static String htmlText(String value) {
        // A null value stays null and is concatenated into the markup as the word null.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by later replacements are not
        // encoded again. For example, "A<B" becomes "A&lt;B"; with the ampersand replaced last it
        // would become "A&amp;lt;B".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String getServletInfo() {
        // The returned name matches the servlet name declared in the annotation.
        return "Hotel_RoomUsage_View";
    }

}
