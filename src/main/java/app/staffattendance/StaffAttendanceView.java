/*
 * Lists staff attendance entries in the format chosen by rpMode: 1 gives an HTML table, 2 XML, 3
 * JSON and 8 CSV. rpMode 4 and 5 add nothing, and any other value shows a search form. Request
 * filters go into a map, and DefaultReport.buildStaffAttendanceQuery turns that map into the query
 * body, wrapped by the pager's select hint and limit clause. A single pass over the result set
 * writes the header, one record per row and the footer for the chosen format into one
 * StringBuilder, which writeOutput sends at the end.
 */
package app.staffattendance;

import app.session.SessionSettings;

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

/** Lists staff check-in and check-out records as HTML, XML, JSON or CSV. */
@WebServlet(name = "StaffAttendance_View", urlPatterns = {"/StaffAttendance_View", "/StaffAttendance_View.jsp"})
public class StaffAttendanceView extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector b_, SessionSettings g_) {
        // The session and module "532" access are checked before any parameter is read or any
        // query runs.
        AppHelper.checkSession(request, response, g_, b_);
        AppHelper.checkModuleAccess(request, g_, b_, "532", true);

        final String scriptname = AppHelper.getScriptName(request);
        final StringBuilder sb = new StringBuilder();

        // rpMode picks the output format, and the same value is passed to writeOutput at the end.
        final int rpMode = AppHelper.readIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8:
                String sql, orderbystr;
                // Filter
                String filtermask = "";
                String descPrepend = "";
                String planid = "";
                String name = "";
                String staffid = "";
                // Each optional filter is read only when its request parameter has a value.
                // Otherwise it stays empty, and the blank checks below leave it out of the map.
                staffid = (AppHelper.hasValue(AppHelper.getRequestParamValue(request, "StaffID"))) ? AppHelper.getRequestText(request, "StaffID") : "";
                name = (AppHelper.hasValue(AppHelper.getRequestParamValue(request, "StaffName"))) ? AppHelper.getRequestText(request, "StaffName") : "";
                final String type = (AppHelper.hasValue(AppHelper.getRequestParamValue(request, "Type"))) ? AppHelper.getRequestText(request, "Type") : "";
                String entryby = (AppHelper.hasValue(AppHelper.getRequestParamValue(request, "UserID"))) ? AppHelper.getRequestText(request, "UserID") : "";
                // The location and the date and date-time bounds come from helpers that read the
                // session settings as well as the request.
                final String locationid = AppHelper.locationFilter(request, g_, b_);
                final String startDate = AppHelper.startDate(request, g_);
                final String stopDate = AppHelper.stopDate(request, g_);
                final String startDateTime = AppHelper.startDateTime(request, g_);
                final String stopDateTime = AppHelper.stopDateTime(request, g_);
                // Filter masks

                final Map<String, String> maskedFields = new HashMap<>();
                if (AppHelper.isNotBlank(entryby)) {
                    maskedFields.put("UserID", entryby);
                }
                if (AppHelper.isNotBlank(name)) {
                    maskedFields.put("StaffName", name);
                }
                if (AppHelper.isNotBlank(staffid)) {
                    maskedFields.put("StaffID", staffid);
                }
                if (AppHelper.isNotBlank(type)) {
                    maskedFields.put("Type", type);
                }
                if (AppHelper.isNotBlank(locationid)) {
                    maskedFields.put("LocationID", locationid);
                }
                if (AppHelper.isNotBlank(startDate)) {
                    maskedFields.put("startDate", startDate);
                }
                if (AppHelper.isNotBlank(stopDate)) {
                    maskedFields.put("stopDate", stopDate);
                }
                // The date-time bounds are stored under the keys startTime and stopTime, and these
                // are the names the query builder receives.
                if (AppHelper.isNotBlank(startDateTime)) {
                    maskedFields.put("startTime", startDateTime);
                }
                if (AppHelper.isNotBlank(stopDateTime)) {
                    maskedFields.put("stopTime", stopDateTime);
                }
                // orderby is put into the map on every request, whatever filters are present.
                maskedFields.put("orderby", "1");
                // The pager built from the request supplies both the hint placed right after
                // SELECT and the limit clause appended after the query body.
                final QueryInfo qinfo = AppHelper.createPager(request, g_);
                // Getting Data
                sql = "SELECT " + qinfo.selectHint() + DefaultReport.buildStaffAttendanceQuery(maskedFields);
                orderbystr = qinfo.limitClause;
                sql += " " + orderbystr;
                final ResultSetWrapper data = b_.query(sql);
                int rc = 0;
                int modcolor = 0;
                // Permissions 175 and 24 are read once, before the loop. They decide whether staff
                // names and user IDs become links to their detail pages.
                boolean accessStaffDetails = g_.isAccessAllowed(175);
                boolean accessUserDetails = g_.isAccessAllowed(24);
                // Each format's header is written before any row. Its column order must match the
                // cell order written in the loop below.
                if (rpMode == 1) {
                    AppHelper.appendOutput(sb, "<div  class=\"scrolldiv table-responsive\">" +
                            "<table class=\"advtablesorter table table-condensed table-striped table-hover\" " +
                            ">" +
                            "<thead><tr>" +
                            "<th st=\"3\">Date</th>" +
                            "<th st=\"6\">Time</th>" +
                            "<th st=\"0\">Type</th>" +
                            "<th st=\"0\">" + AppHelper.translateText(g_, "StaffID") + "</th>" +
                            "<th st=\"0\">" + AppHelper.translateText(g_, "Name") + "</th>" +
                            "<th st=\"0\" title=\"Attendance Taken By\">UID</th>" +
                            "</tr>" +
                            "</thead>" +
                            "<tbody>");
                }
                if (rpMode == 2) {
                    // The XML opens with a data element, followed by page navigation built from
                    // the same sql.
                    AppHelper.appendOutput(sb, ' ' + "<data>\n" +
                            AppHelper.buildPageNavXml(g_, b_, qinfo, sql));
                }
                if (rpMode == 3) {
                    // The JSON object opens with status "1" and the page navigation, then starts
                    // the records array. The loop fills that array and the footer closes it.
                    AppHelper.appendOutput(sb, "{" +
                            '"' + "status" + '"' + ":" + '"' + '1' + '"' +
                            AppHelper.buildPageNavJson(g_, b_, qinfo, sql) + "," +
                            '"' + "records" + '"' + ":[");

                }
                if (rpMode == 8) {
                    // The CSV header names appear in the same order as the values written for each
                    // row.
                    AppHelper.appendOutput(sb, "UserID" + ',' + "Type" + ',' + "StaffID" + ',' + "StaffName" + ',' + "Date" + ',' + "Time");
                    AppHelper.appendOutput(sb, "\n");
                }
                // rc counts rows as they are read. It numbers the XML and JSON records, with SN
                // starting at 1, and it is the count printed by every footer.
                while (data.next()) {
                    if (modcolor == 1) {
                        modcolor = 0;
                    } else {
                        modcolor = 1;
                    }
                    rc++;
                    // In all four formats, Type 1 is shown as CHECK-IN and any other value as
                    // CHECK-OUT.
                    if (rpMode == 1) {
                        AppHelper.appendOutput(sb,
                            "<tr>" +
                                    "<td>" + AppHelper.formatDate(g_.getDateFormat(), data.getString("Date_")) + "</td>" +
                                    "<td>" + AppHelper.formatTime(g_.timeZoneOffset, data.getString("Time_")) + "</td>" +
                                    "<td>" + ((data.getInt("Type") == 1) ? "CHECK-IN" : "CHECK-OUT") + "</td>" +
                                    "<td>" + data.getString("StaffID") + "</td>" +
                                    "<td>" + ((accessStaffDetails == true) ? ("<a href=\"Admin_StaffDetails.jsp?_durl=1" + "&ID=" + data.getString("StaffID") + "\" title=\"Details of " + AppHelper.escapeXml(data.getString("StaffName")) + "\">" + AppHelper.escapeXml(data.getString("StaffName")) + "</a>") : (AppHelper.escapeXml(data.getString("StaffName")))) + "</td>" +
                                    "<td>" + ((accessUserDetails == true) ? ("<a href=\"Admin_UserDetails.jsp?_durl=1" + "&ID=" + data.getString("UserID") + "\" title=\"Details of " + data.getString("UserID") + "\">" + data.getString("UserID") + "</a>") : (data.getString("UserID"))) + "</td>" +
                                    "</tr>");
                    }
                    if (rpMode == 2) {
                        AppHelper.appendOutput(sb,
                            "<Result SN=\"" + rc + "\" " +
                                        "UserID=\"" + data.getString("UserID") + "\" " +
                                        "Type=\"" + ((data.getInt("Type") == 1) ? "CHECK-IN" : "CHECK-OUT") + "\" " +
                                        "StaffID=\"" + data.getString("StaffID") + "\" " +
                                        "StaffName=\"" + AppHelper.escapeXml(data.getString("StaffName")) + "\" " +
                                        "Date=\"" + AppHelper.formatDate(g_.getDateFormat(), data.getString("Date_")) + "\" " +
                                        "Time=\"" + AppHelper.formatTime(g_.timeZoneOffset, data.getString("Time_")) + "\" " +
                                        "/>");
                    }
                    if (rpMode == 3) {
                        // A comma goes before every record except the first, so three rows give
                        // {...},{...},{...} inside the array.
                        AppHelper.appendOutput(sb,
                            (rc == 1 ? "" : ",") + "{" +
                                        '"' + "SN" + '"' + ":" + '"' + rc + '"' + " " +
                                        ',' + '"' + "UserID" + '"' + ":" + '"' + data.getString("UserID") + '"' + " " +
                                        ',' + '"' + "Type" + '"' + ":" + '"' + ((data.getInt("Type") == 1) ? "CHECK-IN" : "CHECK-OUT") + '"' + " " +
                                        ',' + '"' + "StaffID" + '"' + ":" + '"' + data.getString("StaffID") + '"' + " " +
                                        ',' + '"' + "StaffName" + '"' + ":" + '"' + AppHelper.escapeJson(data.getString("StaffName")) + "\" " +
                                        ',' + '"' + "Date" + '"' + ":" + '"' + AppHelper.formatDate(g_.getDateFormat(), data.getString("Date_")) + "\" " +
                                        ',' + '"' + "Time" + '"' + ":" + '"' + AppHelper.formatTime(g_.timeZoneOffset, data.getString("Time_")) + "\" ");
                        AppHelper.appendOutput(sb, "}");
                    }
                    if (rpMode == 8) {
                        // Only StaffName passes through escapeCsv; the other fields are written as
                        // read or as formatted.
                        AppHelper.appendOutput(sb,
                                data.getString("UserID") + ',' +
                                ((data.getInt("Type") == 1) ? "CHECK-IN" : "CHECK-OUT") + ',' +
                                data.getString("StaffID") + ',' +
                                AppHelper.escapeCsv(data.getString("StaffName")) + "," +
                                AppHelper.formatDate(g_.getDateFormat(), data.getString("Date_")) + "," +
                                AppHelper.formatTime(g_.timeZoneOffset, data.getString("Time_")));
                        AppHelper.appendOutput(sb, "\n");
                    }
                }

                // The footers close what the headers opened: the table is followed by the page
                // selector and a totals line, the XML ends with a Totals element and the closing
                // data tag, and the JSON closes its array and adds recordcount.
                if (rpMode == 1) {
                    AppHelper.appendOutput(sb, "</tbody></table></div>");
                    AppHelper.appendOutput(sb, AppHelper.pageSelectDefault(g_, b_, qinfo, sql));
                    AppHelper.appendOutput(sb, AppHelper.pagerTotalsHtml(g_, qinfo, AppHelper.translateText(g_, "Total") + " " + AppHelper.translateText(g_, "Records"), AppHelper.formatCount((double) rc)));
                }
                if (rpMode == 2) {
                    AppHelper.appendOutput(sb, "  <Totals TotalRecords=\"" + AppHelper.formatCount((double) rc) + "\"" + "/>\n" +
                            "        </data>\n");
                }
                if (rpMode == 3) {
                    AppHelper.appendOutput(sb, "],"+'"'+"recordcount"+'"'+":"+'"'+rc+'"'+" " + "}");
                }
                // In headless mode the CSV ends after the last row, with no RecordCount line and
                // no page navigation.
                if (rpMode == 8 && !g_.headlessMode) {
                    AppHelper.appendOutput(sb, "\nRecordCount:" + ',' + rc + "\n");
                    AppHelper.appendOutput(sb, AppHelper.buildPageNavCsv(g_, b_, qinfo, sql));
                }
                data.refreshRows();
                break;
            // rpMode 4 and 5 build no content, so writeOutput receives an empty buffer.
            case 4:
            case 5:
                break;
            default:
                // Search form
                AppHelper.writeFormStart(sb, g_, scriptname, new String[]{"autosubmit", (AppHelper.isNotBlank(AppHelper.getRequestParamValue(request, "autosubmit"))) ? "1" : ""});

                AppHelper.appendDateFilters(request, sb, g_);

                String selectedLocation = "";
                if ((AppHelper.hasValue(AppHelper.getRequestParamValue(request, "LocationID"))))
                    selectedLocation = AppHelper.getRequestText(request, "LocationID");
                AppHelper.appendLocationPicker(sb, g_, selectedLocation);

                // The Type choices mirror the stored codes: empty for any, 1 for check-in and 0
                // for check-out. The submitted value feeds the Type filter read above.
                AppHelper.appendCategoryPickerWithValue(sb, g_, AppHelper.translateText(g_, "Type"),
                        "<select class=\"form-control\" " +
                        "name=\"Type\" " +
                        "  " +
                        "><option value=''>Any</option><option value='1' " +
                        ">CHECK-IN</option><option value='0' " +
                        ">CHECK-OUT</option></select> ");
                // The pickers submit StaffID and UserID, which are the parameter names the report
                // branch reads.
                AppHelper.appendPickerField(sb, g_, "staffpicker", "StaffID", AppHelper.translateText(g_, g_.getStaffLabel() + " -ID"));
                AppHelper.appendTextField(sb, g_, "StaffName", g_.getSettingString("StaffLabel") + " Name");
                AppHelper.appendPickerField(sb, g_, "userpicker", "UserID", "Attendance By");
                AppHelper.appendSearchBox(sb, g_, scriptname, 4);
        }
        // Every branch ends here, passing the title, the built buffer and rpMode to writeOutput
        // together.
        AppHelper.writeOutput(request, response, b_, g_, AppHelper.translateText(g_, "View Staff Time Attendance"), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "StaffAttendance_View";
    }
}
