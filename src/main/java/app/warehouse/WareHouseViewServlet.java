/*
 * Lists warehouse records, either as search results in one of several formats or as the search
 * form that asks for them. After the session and module-access checks, rpMode picks the path.
 * Modes 1, 2, 3 and 8 gather the ID, Name and Enabled parameters and the location choices into a
 * filter map. They build one paged SQL query from that map and stream its rows as an HTML table,
 * XML, JSON or CSV. Modes 4 and 5 add nothing, and every other value renders the search form.
 * Whatever was appended to the shared buffer is then passed with rpMode to AppHelper.writeOutput.
 */
package app.warehouse;

import app.session.SessionSettings;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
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
 * Both the bare path and the .jsp path map to this servlet, so links to either name reach the same
 * page.
 */
@WebServlet(name = "Whou_View", urlPatterns = {"/Whou_View", "/Whou_View.jsp"})
public class WareHouseViewServlet extends BaseServlet {

    // Builds the whole response body in one StringBuilder and hands it to writeOutput once, at the
    // end, for every mode.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings nsession) {
        // The session is checked before module access, since the access check reads permissions
        // from that session; module codes 100 and 101 are the ones required here.
        AppHelper.checkSession(request, response, nsession, db);
        AppHelper.checkModuleAccess2(request, nsession, db, "100,101", true);
        String queryname = AppHelper.getScriptName(request);

        // Empty defaults mean an absent parameter adds no filter, because each value is later
        // tested with isNotBlank before it goes into the map.
        String id = "", wareHouse = "", enabled = "";
        StringBuilder out = new StringBuilder();
        // Only 1, 2, 3 and 8 produce data; 4 and 5 produce an empty body; any other value shows
        // the search form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        int totalrecords = 0, recordCount;
        switch (rpMode) {
            case 1: //Normal
            case 2: //ajax
            case 3: //jquery
            case 8: //DownloadCSV
                enabled = "";
                //search parameters
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
                    id = AppHelper.getParam(request, "ID");
                }

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Name"))) {
                    wareHouse = AppHelper.getParam(request, "Name");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Enabled"))) {
                    enabled = AppHelper.getParam(request, "Enabled");
                }
                // The location picked for module 100 is kept apart from the session's own location
                // list; both can end up in the map under different keys.
                String locationID = AppHelper.locationFilterValue(request, nsession, db, "100");
                String sql = "SELECT ";
                String where = "";
                // Keys go into the map only for criteria that are set, so a missing key leaves the
                // query unrestricted on that column.
                Map<String, String> filters = new HashMap<>();
                if (AppHelper.isNotBlank(id)) {
                    filters.put("WareHouseID", id);
                }
                if (AppHelper.isNotBlank(enabled)) {
                    filters.put("WareHouseEnabled", enabled);
                }
                if (AppHelper.isNotBlank(locationID)) {
                    filters.put("LocationID", locationID);
                }
                if (AppHelper.isNotBlank(nsession.locationIds)) {
                    filters.put("LocationIDs", nsession.locationIds);
                }
                if (AppHelper.isNotBlank(wareHouse)) {
                    filters.put("WareHouse", wareHouse);
                }
                // The pager supplies the hint placed right after SELECT and the limit clause
                // appended after the select body, so the statement reads SELECT, hint, body, limit
                // in that order.
                QueryInfo qinfo = AppHelper.createPager(request, nsession);
                sql += qinfo.selectHint() + DefaultReport.warehousesSelect(filters);
                sql = sql + " " + qinfo.limitClause;

                ResultSetWrapper rs = db.query(sql);
                // recordCount counts the rows read from this result. It serves as the row serial number
                // (SN) and as the record count printed in every format.
                recordCount = 0;
                // Edit rights come from module codes 98 and 99, checked once before the loop and
                // reused for every HTML row.
                boolean canEdit = nsession.hasModuleAccess("98,99");
                // The location and assigned-user columns are gated by the same two settings as the
                // row cells below; changing one condition without the other misaligns the table.
                if (rpMode == 1) {
                    AppHelper.appendOutput(out,
                            "<div  class=\"scrolldiv table-responsive\">"
                                    + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                    + "<thead><tr>"
                                    + "             <th st=\"1\">ID</th>"
                                    + "<th st=\"0\">" + AppHelper.translate(nsession, "Status") + "</th>"
                                    + "<th st=\"0\">" + AppHelper.translate(nsession, "Name") + "</th>"
                                    + (nsession.getUseLocations() == 1 ? "<th st=\"0\">" + AppHelper.translate(nsession, nsession.getLocationLabel()) + "</th>" : "")
                                    + (nsession.getIntSetting("UsersAttachedToWareHouse") == 1 ? "          <th st=\"0\">" + AppHelper.translate(nsession, "Assigned") + " " + AppHelper.translate(nsession, nsession.getUserLabel()) + "(s)</th>" : "")
                                    + "<th st=\"0\"></th>"
                                    + "</tr>"
                                    + "</thead>"
                                    + "<tbody>");
                }
                if (rpMode == 2) {
                    // The XML document is opened here, with page navigation built from the same
                    // SQL, and is closed only by the Totals element after the loop.
                    AppHelper.appendOutput(out, "<data>" + AppHelper.buildPageNavXml(nsession, db, qinfo, sql));
                }

                if (rpMode == 3) {
                    // The JSON object and its records array are opened here and closed after the
                    // loop, so every exit from this mode must pass through that closing step.
                    AppHelper.appendOutput(out, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(nsession, db, qinfo, sql) + ",\"records\":[");
                }
                if (rpMode == 8) {//CSV
                    // The header column order must match the value order written per row further
                    // down.
                    AppHelper.appendOutput(out, "ID,Enabled,OfficeLocation,Name,LocationID,UserIDS");
                    AppHelper.appendOutput(out, "\n");

                }
                while (rs.next()) {
                    recordCount += 1;
                    // Enabled equal to 1 shows a check icon and any other value shows a cross. A
                    // blank UserIDS reads as "All-in-" plus the location label.
                    if (rpMode == 1) {
                        AppHelper.appendOutput(out,
                                "<tr>"
                                        + "<td>" + rs.getString("ID")
                                        + (canEdit ? "<a href=\"Whou_Edit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(nsession, "Edit") + " " + AppHelper.translate(nsession, nsession.getWareHouseLabel()) + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                        + "</td>"
                                        + "<td>" + ((rs.getInt("Enabled") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                                        + "\t\t<td>" + AppHelper.escapeXml(rs.getString("Name")) + "</td>"
                                        + (nsession.getUseLocations() == 1 ? "<td>" + AppHelper.escapeXml(rs.getString("OfficeLocation")) + "</td>" : "")
                                        + (nsession.getIntSetting("UsersAttachedToWareHouse") == 1 ? "\t\t<td>" + (AppHelper.isBlank(rs.getString("UserIDS")) ? "All-in-" + nsession.getLocationLabel() : AppHelper.escapeXml(rs.getString("UserIDS"))) + "</td>" : "")
                                        + "<td><a href='StocksViewExportQRCode.jsp?WID=" + rs.getString("ID") + "' title='Export this " + nsession.getWareHouseLabel() + " stock info in QRCode'>" + AppHelper.translate(nsession, "QRCode Export") + "</a></td>"
                                        + "</tr>");
                    }
                    if (rpMode == 2) {

                        // OfficeLocation and Name pass through escapeXml; the other attributes are
                        // written as read.
                        AppHelper.appendOutput(out,
                                "<Result SN=\"" + recordCount + "\" "
                                        + "ID=\"" + rs.getString("ID") + "\" "
                                        + "Enabled=\"" + rs.getString("Enabled") + "\" "
                                        + "OfficeLocation=\"" + AppHelper.escapeXml(rs.getString("OfficeLocation")) + "\" "
                                        + "Name=\"" + AppHelper.escapeXml(rs.getString("Name")) + "\" "
                                        + "LocationID=\"" + rs.getString("LocationID") + "\" "
                                        + "UserIDS=\"" + rs.getString("UserIDS") + "\" "
                                        + "/>\t");
                    }

                    if (rpMode == 3) {

                        // A comma is written before every record except the first. With three rows
                        // that gives {…},{…},{…} inside the array.
                        AppHelper.appendOutput(out,
                                (recordCount == 1 ? "" : ",")
                                        + "{"
                                        + "\"SN\":\"" + recordCount + "\" "
                                        + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                        + ",\"Enabled\":\"" + rs.getString("Enabled") + "\" "
                                        + ",\"OfficeLocation\":\"" + AppHelper.escapeJsString(rs.getString("OfficeLocation")) + "\" "
                                        + ",\"Name\":\"" + AppHelper.escapeJsString(rs.getString("Name")) + "\" "
                                        + ",\"LocationID\":\"" + rs.getString("LocationID") + "\" "
                                        + ",\"UserIDS\":\"" + rs.getString("UserIDS") + "\" ");

                        // This closes the record object that the previous append opened.
                        AppHelper.appendOutput(out, "}");
                    }

                    // Text columns go through csvField, while ID, Enabled and LocationID are
                    // written as read.
                    if (rpMode == 8) {//CSV
                        AppHelper.appendOutput(out, ""
                                + rs.getString("ID") + ","
                                + rs.getString("Enabled") + ","
                                + AppHelper.csvField(rs.getString("OfficeLocation")) + ","
                                + AppHelper.csvField(rs.getString("Name")) + ","
                                + rs.getString("LocationID") + ","
                                + AppHelper.csvField(rs.getString("UserIDS")));
                        AppHelper.appendOutput(out, "\n");
                    }
                }
                rs.refreshRows();
                // The table is closed before the page selector and totals are added, so those sit
                // below the table.
                if (rpMode == 1) {
                    AppHelper.appendOutput(out, "</tbody>"
                            + "</table>"
                            + "</div>");
                    AppHelper.appendOutput(out, AppHelper.pageSelectDefault(nsession, db, qinfo, sql));
                    // The total shown is recordCount, the number of rows this query returned, formatted
                    // as a count.
                    AppHelper.appendOutput(out, AppHelper.pagerTotalsHtml(nsession, qinfo, AppHelper.translate(nsession, "Total") + " " + AppHelper.translate(nsession, "Records"), AppHelper.formatCount((double) recordCount)));
                }

                if (rpMode == 2) {

                    // The Totals element carries the formatted count and also ends the data
                    // element opened before the loop.
                    AppHelper.appendOutput(out, "<Totals "
                            + "TotalWareHouses=\"" + AppHelper.formatCount((double) recordCount) + "\"/>"
                            + "</data>");

                }

                if (rpMode == 3) {
                    // The recordcount property comes after the closing bracket of the records
                    // array and completes the object.
                    AppHelper.appendOutput(out,
                            "]"
                                    + ",\"recordcount\":\"" + recordCount + "\" "
                                    + "}");
                }
                // In headless mode the CSV stops after the last row, with no count line and no
                // page navigation.
                if (rpMode == 8 && !nsession.headlessMode) {//CSV
                    AppHelper.appendOutput(out, "\nRecordCount:," + recordCount + "\n");
                    AppHelper.appendOutput(out, AppHelper.buildPageNavCsv(nsession, db, qinfo, sql));
                }
                break;
            // Modes 4 and 5 leave the buffer empty, so writeOutput receives no body content.
            case 4:
                break;
            case 5:
                break;
            default:
                // The form fields ID, location, Name and Status are named like the parameters read
                // above, so a submitted search feeds the filters directly.
                AppHelper.searchBox(out, nsession, queryname, new String[0]);
                AppHelper.appendHiddenInput(out, nsession, "ID", "ID");
                AppHelper.addLocationOnChange(out, nsession, "100");
                AppHelper.appendHiddenInput(out, nsession, "Name", AppHelper.translate(nsession, "Name"));
                // The Enabled option starts selected when HideDisabledRecordsinViews is 1, so
                // disabled warehouses are left out of the first search by default.
                AppHelper.writeFormGroup(out, nsession, AppHelper.translate(nsession, "Status"),
                        "<select class=\"form-control\" name=\"Enabled\">"
                                + "<option value=\"\">" + AppHelper.translate(nsession, "Any") + "</option>"
                                + "     <option value=\"1\" " + (nsession.getIntSetting("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + AppHelper.translate(nsession, "Enabled") + "</option>"
                                + "     <option value=\"0\" >" + AppHelper.translate(nsession, "Disabled") + "</option>"
                                + "</select>");
                // Mode 4 is passed to the data search box here.
                AppHelper.dataSearchBoxWithMode(out, nsession, queryname, 4);
                break;
        }
        // The page title joins the translated "View", the warehouse label and a trailing "s", for
        // example "View Warehouses" when the label is "Warehouse".
        AppHelper.writeOutput(request, response, db, nsession, AppHelper.translate(nsession, "View") + " " + nsession.getWareHouseLabel() + "s", out, rpMode);

    }

    @Override
    public String getServletInfo() {
        // Returns a fixed description naming the Whou_View page.
        return "Servlet/Page Whou_View";

    }

}
