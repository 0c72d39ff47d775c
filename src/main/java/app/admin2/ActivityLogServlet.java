/*
 * Renders the user activity log in a format picked by the rpMode request parameter. Modes 1, 2, 3
 * and 8 read the filters, build the activity query with paging, and write rows as an HTML table,
 * an XML document, a JSON object or CSV text respectively. Modes 4 and 5 add nothing, and any
 * other value builds the search form whose field names match the filters read in the query branch.
 * Every path ends in one writeOutput call that receives the buffer and the mode. htmlEncode
 * escapes text placed in the HTML and XML output.
 */
package app.admin2;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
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

@WebServlet(name = "Admin_UserActivitylog", urlPatterns = { "/Admin_UserActivitylog", "/Admin_UserActivitylog.jsp" })
public class ActivityLogServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
            SessionSettings settings) {
        // The script name is set and the access check for module "23" runs before the name is read
        // back and before any request parameter is used.
        AppHelper.setScriptName(request, response, db, settings);
        AppHelper.checkModuleAccess(request, settings, db, "23", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();

        // Values not listed in the switch, including whatever getIntParam yields for a missing
        // parameter, fall to the default search-form branch.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8:
                String locationId = AppHelper.locationFilter(request, settings, db);

                String startDate = AppHelper.startDate(request, settings);
                String stopDate = AppHelper.stopDate(request, settings);
                String userId;
                // Each optional filter is read as text only when the raw request value is present.
                // Otherwise it becomes "", which the isNotBlank checks below keep out of the
                // report map.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID")))
                    userId = AppHelper.getRequestText(request, "UserID");
                else
                    userId = "";

                String event;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Event")))
                    event = AppHelper.getRequestText(request, "Event");
                else
                    event = "";
                String ip;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "IP")))
                    ip = AppHelper.getRequestText(request, "IP");
                else
                    ip = "";

                String systemName;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SystemName")))
                    systemName = AppHelper.getRequestText(request, "SystemName");
                else
                    systemName = "";

                // Only non-blank filters become keys, so buildActivityLogQuery sees just the
                // criteria the user supplied. For example, a request with only UserID=7 and no
                // dates adds UserID and orderby, plus any location keys.
                Map<String, String> reportSettings = new HashMap<>();

                if (AppHelper.isNotBlank(startDate))
                    reportSettings.put("startDate", startDate);
                if (AppHelper.isNotBlank(stopDate))
                    reportSettings.put("stopDate", stopDate);

                if (AppHelper.isNotBlank(locationId))
                    reportSettings.put("LocationID", locationId);
                if (AppHelper.isNotBlank(settings.allowedLocations))
                    reportSettings.put("LocationIDs", settings.allowedLocations);
                if (AppHelper.isNotBlank(userId))
                    reportSettings.put("UserID", userId);
                if (AppHelper.isNotBlank(event))
                    reportSettings.put("Event", event);
                if (AppHelper.isNotBlank(ip))
                    reportSettings.put("IP", ip);

                if (AppHelper.isNotBlank(systemName))
                    reportSettings.put("SystemName", systemName);

                // The same TrackGeoLocation setting also adds the Geo Location column and the
                // AreaCity value in the HTML and CSV output. The XML and JSON rows do not carry
                // it.
                if (settings.getSettingInt("TrackGeoLocation") == 1)
                    reportSettings.put("getgeo", "1");

                reportSettings.put("orderby", "1");

                // The pager supplies both the select hint placed right after SELECT and the limit
                // clause appended at the end. The limited query is then handed to the page
                // navigation builders.
                QueryInfo c = AppHelper.createPager(request, settings);

                String selectQr = "SELECT " + c.selectHint() + DefaultReport.buildActivityLogQuery(reportSettings);

                selectQr = selectQr + " " + c.limitClause;

                ResultSetWrapper rs = db.query(selectQr);
                // j counts rows read on this page. It serves as the SN value in XML and JSON, as
                // the first-record test for JSON commas, and as the totals in every format.
                int j = 0;
                // Start data presentation
                if (rpMode == 1) {
                    // Header cells must stay in the same order as the cells written per row in the
                    // loop below, with the geo column present only when tracking is on.
                    AppHelper.appendString(sb, "<div  class=\"scrolldiv table-responsive\"><table " + "class=\"advtablesorter table table-condensed table-striped table-hover\" "
                            + ">" + "<thead><tr>" + "<th  class=\"aggregateable  aggregatecount\" st=\"1\">" + "ID" + "</th>" + "<th  class=\"aggdate\" st=\"3\">"
                            + AppHelper.translate(settings, "Date") + "</th>" + "<th  class=\"aggdate\" st=\"4\">" + AppHelper.translate(settings, "Start Time") + "</th>" + "<th  class=\"aggdate\" st=\"4\">"
                            + AppHelper.translate(settings, "Finish Time") + "</th>" + "  "
                            + "<th  st=\"5\">" + AppHelper.translate(settings, settings.getUserLabel()) + "</th>" + "<th  st=\"0\">" + AppHelper.translate(settings, "IP") + "</th>" + "<th  st=\"0\">"
                            + AppHelper.translate(settings, "Event") + "</th>" + "<th  st=\"0\">" + AppHelper.translate(settings, "Browser/System") + "</th>"
                            + ((settings.getSettingInt("TrackGeoLocation") == 1) ? "<th  st=\"0\">" + AppHelper.translate(settings, "Geo Location") + "</th>" : "") + "" + "</tr>" + "</thead>"
                            + "<tbody>");
                }
                int CanViewDetails = 0;
                if (rpMode == 2)
                    AppHelper.appendString(sb, "<data>" + AppHelper.buildPageNavXml(settings, db, c, selectQr));
                if (rpMode == 3)
                    AppHelper.appendString(sb, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, c, selectQr) + ",\"records\":[");
                if (rpMode == 8)
                    AppHelper.appendString(sb, "ID," + AppHelper.translate(settings, "Date") + "," + AppHelper.translate(settings, "Start Time") + "," + AppHelper.translate(settings, "Finish Time")
                            + ",Duration" + "," + AppHelper.translate(settings, settings.getUserLabel()) + "ID" + ",StaffName"
                            + "," + AppHelper.translate(settings, "IP") + "," + AppHelper.translate(settings, "Browser/System") + "," + AppHelper.translate(settings, "Event")
                            + ((settings.getSettingInt("TrackGeoLocation") == 1) ? "," + AppHelper.translate(settings, "Geo Location") + "" : "") + "\n");
                int SN = 0;
                // Permission 24 decides whether the HTML user cell is a link to the user details
                // page. The XML rows carry the same 1 or 0 flag so the client can decide.
                if (settings.isAccessAllowed(24))
                    CanViewDetails = 1;
                else
                    CanViewDetails = 0;
                while (rs.next()) {
                    j++;
                    // The Date cell is formatted from DateTime together with StartTime under the
                    // session time-zone offset. The user cell reads "UserID:StaffName", wrapped in
                    // a single-quoted link when details may be viewed.
                    if (rpMode == 1)
                        AppHelper.appendString(sb, "<tr>" + "<td>" + rs.getString("ID") + "</td>" + "<td>"
                                + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime"), rs.getString("StartTime")) + "</td>" + "<td>"
                                + AppHelper.formatTimeTo12h(settings.timeZoneOffset, rs.getString("StartTime")) + "</td>" + "<td>"
                                + AppHelper.formatTimeTo12h(settings.timeZoneOffset, rs.getString("FinishTime")) + "</td>" + "<td>"
                                + ((CanViewDetails == 0) ? htmlEncode(rs.getString("UserID")) + ":" + htmlEncode(rs.getString("StaffName"))

                                        : "<a href='Admin_UserDetails.jsp?_durl=1&ID=" + htmlEncode(rs.getString("UserID")) + "' title='Details of " + htmlEncode(settings.getUserLabel())
                                                + " with ID=" + htmlEncode(rs.getString("UserID")) + "'>" + htmlEncode(rs.getString("UserID")) + ":" + htmlEncode(rs.getString("StaffName")) + "</a>")
                                + "</td>" + "<td>" + htmlEncode(rs.getString("IP")) + "</td>" + "<td>" + htmlEncode(rs.getString("Event")) + "</td>    " + "<td>" + htmlEncode(rs.getString("SystemName")) + "</td>    "
                                + ((settings.getSettingInt("TrackGeoLocation") == 1) ? "<td>" + htmlEncode(rs.getString("AreaCity")) + "</td>" : "") + "" + "</tr>");
                    // One self-closing Result element per row with encoded attribute values.
                    // Elements are separated by a tab.
                    if (rpMode == 2)
                        AppHelper.appendString(sb, "<Result SN=\"" + j + "\" " + "ID=\"" + rs.getString("ID") + "\" " + "Date=\""
                                + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime"), rs.getString("StartTime")) + "\" " + "StartTime=\""
                                + AppHelper.formatTimeTo12h(settings.timeZoneOffset, rs.getString("StartTime")) + "\" " + "FinishTime=\""
                                + AppHelper.formatTimeTo12h(settings.timeZoneOffset, rs.getString("FinishTime")) + "\" " + "Duration=\"" + rs.getString("Duration") + "\" " + "UserID=\""
                                + htmlEncode(rs.getString("UserID")) + "\" " + "StaffName=\"" + htmlEncode(rs.getString("StaffName")) + "\" " + "IP=\"" + htmlEncode(rs.getString("IP")) + "\" " + "SystemName=\""
                                + htmlEncode(rs.getString("SystemName")) + "\" " + "Event=\"" + htmlEncode(rs.getString("Event")) + "\" " + "CanViewDetails=\"" + CanViewDetails + "\" " + "/>" + "\t");
                    // A comma goes before every record except the first. For example, j == 1
                    // writes "{...}" and j == 2 writes ",{...}", which keeps the array valid
                    // without trimming.
                    if (rpMode == 3)
                        AppHelper.appendString(sb, "" + ((j == 1) ? "" : ",") + "{" + "\"SN\":\"" + j + "\" " + ",\"ID\":\"" + rs.getString("ID") + "\" " + ",\"Date\":\""
                                + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime"), rs.getString("StartTime")) + "\" " + ",\"StartTime\":\""
                                + AppHelper.formatTimeTo12h(settings.timeZoneOffset, rs.getString("StartTime")) + "\" " + ",\"FinishTime\":\""
                                + AppHelper.formatTimeTo12h(settings.timeZoneOffset, rs.getString("FinishTime")) + "\" " + ",\"Duration\":\"" + rs.getString("Duration") + "\" " + ",\"UserID\":\""
                                + rs.getString("UserID") + "\" " + ",\"StaffName\":\"" + AppHelper.escapeJsString(rs.getString("StaffName")) + "\" " + ",\"IP\":\"" + rs.getString("IP") + "\" "
                                + ",\"SystemName\":\"" + AppHelper.escapeJsString(rs.getString("SystemName")) + "\" " + ",\"Event\":\"" + AppHelper.escapeJsString(rs.getString("Event")) + "\" " + "}");
                    // Free-text columns pass through csvField, while IDs, times, duration and IP
                    // are written as read.
                    if (rpMode == 8)
                        AppHelper.appendString(sb, "" + rs.getString("ID") + "" + "," + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime"), rs.getString("StartTime")) + ","
                                + AppHelper.formatTimeTo12h(settings.timeZoneOffset, rs.getString("StartTime")) + "," + AppHelper.formatTimeTo12h(settings.timeZoneOffset, rs.getString("FinishTime")) + ","
                                + rs.getString("Duration") + "," + rs.getString("UserID") + "," + AppHelper.csvField(rs.getString("StaffName")) + "," + rs.getString("IP") + "," + AppHelper.csvField(rs.getString("SystemName"))
                                + "," + AppHelper.csvField(rs.getString("Event"))
                                + ((settings.getSettingInt("TrackGeoLocation") == 1) ? "," + rs.getString("AreaCity") + "" : "") + "\n");
                }
                // Closes the table, then adds the page selector and a totals line whose count is
                // the number of rows shown on this page.
                if (rpMode == 1) {
                    AppHelper.appendString(sb, "</tbody></table></div>");
                    AppHelper.appendString(sb, AppHelper.pageSelectDefault(settings, db, c, selectQr));
                    AppHelper.appendString(sb, AppHelper.pagerTotalsHtml(settings, c, AppHelper.translate(settings, "Total Records"), AppHelper.formatCount((double) j)));
                }
                if (rpMode == 2)
                    AppHelper.appendString(sb, "<Totals TotalEvents=\"" + AppHelper.formatCount((double) j) + "\"/>" + "</data>");

                if (rpMode == 3)
                    AppHelper.appendString(sb, "]," + "\"recordcount\":\"" + j + "\" " + "}");
                // In headless mode the CSV holds only the header and rows. Otherwise a RecordCount
                // line and the CSV navigation block follow.
                if (rpMode == 8)
                    if (!settings.headlessMode) {
                        AppHelper.appendString(sb, "\nRecordCount:," + j + "\n");
                        AppHelper.appendString(sb, AppHelper.buildPageNavCsv(settings, db, c, selectQr));
                    }
                rs.refreshRows();
                break;
            // Modes 4 and 5 leave the buffer empty, so writeOutput receives no body content.
            case 4:
            case 5:
                break;
            default:
                // Builds the filter form. The field names UserID, IP, SystemName and Event are the
                // same parameters the query branch reads.
                AppHelper.appendSearchBox(sb, settings, scriptName);
                AppHelper.appendEmptyDateRange(sb, settings);
                AppHelper.addEmptyLocationSelect(sb, settings);
                AppHelper.writePopupPicker(sb, settings, "userpicker", "UserID", AppHelper.translate(settings, settings.getUserLabel()) + "-ID");
                AppHelper.appendHiddenInput(sb, settings, "IP", "IP");
                AppHelper.appendHiddenInput(sb, settings, "SystemName", AppHelper.translate(settings, "Browser/System"));
                AppHelper.appendHiddenInput(sb, settings, "Event", AppHelper.translate(settings, "Event"));
                AppHelper.dataSearchBoxWithMode(sb, settings, scriptName, 4);
        }

        // Reached by every mode. The title puts the translated user label before "s ", so a label
        // of "User" reads "Users" between View and Activity Log.
        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "View") + " " + AppHelper.translate(settings, settings.getUserLabel()) + "s " + AppHelper.translate(settings, "Activity Log"), sb, rpMode);

    }

    // Returns null for null and otherwise replaces the five HTML-special characters. For example,
    // O'Brien <x> becomes O&#39;Brien &lt;x&gt;. The single quote must be encoded because the
    // details link in the HTML branch uses single-quoted attributes.
    private static String htmlEncode(String s) {
        if (s == null)
            return null;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        return "Admin_UserActivitylog";
    }
}
