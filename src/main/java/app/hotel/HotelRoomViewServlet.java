/*
 * Lists hotel rooms with their type name, service price, usage status and condition, narrowed by
 * optional search fields. renderPage runs the session check and the access check for module "258",
 * then branches on rpMode. Mode 1 renders an HTML table, 2 XML, 3 JSON and 8 CSV, all from one
 * joined query. Modes 4 and 5 add no body, and any other value shows the search form. The four
 * output modes share the query and the row loop, and each adds its own opening, row and closing
 * text to one StringBuilder. The search form's field names are the parameters the query branch
 * reads.
 */
package app.hotel;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Lists and searches hotel rooms as HTML, XML, JSON or CSV.
 */
@WebServlet(name = "Hotel_Room_View", urlPatterns = {"/Hotel_Room_View", "/Hotel_Room_View.jsp"})
public class HotelRoomViewServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbcon, SessionSettings settings)
             {
        AppHelper.checkSession(request, response, settings, dbcon);
        // This page checks module "258", while the edit and register pages check "257".
        AppHelper.checkModuleAccess(request, settings, dbcon, "258", true);

        String thisScript = AppHelper.getScriptName(request);
        String appendHtml = "";

        StringBuilder html = new StringBuilder();

        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 5:
                break;
            case 1:
            case 2:
            case 3:
            case 8:

                String l_cond = "";
                // The location filter is looked up only when several office locations are enabled.
                // Otherwise l_cond stays empty and no location condition is added.
                if (settings.isMultiOfficeLocation()) {
                    l_cond = AppHelper.locationFilterValue(request, settings, dbcon, "-1");
                }
                String RoomCode = "";
                // Each filter stays empty unless its parameter has a value, and an empty filter
                // adds no condition below.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "RoomCode"))) {
                    RoomCode = AppHelper.getEscapedParam(request, "RoomCode");
                }
                String Name = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Name"))) {
                    Name = AppHelper.getEscapedParam(request, "Name");
                }
                String Status = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Status"))) {
                    Status = AppHelper.getEscapedParam(request, "Status");
                }

                // The WHERE clause acts as an inner join. A room is listed only if its TypeNo
                // matches a room type and that type's ServiceID matches a services row, which
                // supplies the price.
                String sql = "SELECT `ht_rooms`.*,`ht_room_type`.* ,`services`.`Price` FROM `ht_rooms`,`ht_room_type`,`services` where `ht_rooms`.`TypeNo`=`ht_room_type`.`TypeSN` and `ht_room_type`.`ServiceID`=`services`.`ID`";
                if (AppHelper.isNotBlank(RoomCode)) {
                    // RoomCode and Name match as substrings, so RoomCode=10 finds 101 and 210.
                    // Location and Status must match exactly.
                    sql += " and   `ht_rooms`.`RoomCode` LIKE '%" + RoomCode + "%' ";
                }
                if (AppHelper.isNotBlank(l_cond)) {
                    sql += " and   `ht_room_type`.`LocationID` = '" + l_cond + "' ";
                }
                if (AppHelper.isNotBlank(Status)) {
                    sql += " and   `ht_rooms`.`Status` = '" + Status + "' ";
                }
                if (AppHelper.isNotBlank(Name)) {
                    sql += " and   `ht_room_type`.`Name` LIKE '%" + Name + "%' ";
                }



                // The query runs once for modes 1, 2, 3 and 8. It has no ORDER BY, so rows arrive
                // in the database's own order.
                ResultSetWrapper rs = dbcon.query( sql);

                // rowNo counts rows as they are written. It numbers XML and JSON records, decides
                // where JSON commas go, and becomes the record total.
                int rowNo = 0;

                if (rpMode == 1) {
                    // The location header is added only in multi-location mode, which matches the
                    // extra cell each row gets in that mode.
                    AppHelper.appendString(html, new StringBuilder().append("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"1\">RoomCode</th><th st=\"0\">").append(AppHelper.translate(settings, "Status")).append("</th>").append("<th st=\"0\">").append(AppHelper.translate(settings, "Name")).append("</th>").append("<th st=\"2\">").append(AppHelper.translate(settings, "Price")).append("</th>").append("<th st=\"0\">").append(AppHelper.translate(settings, "Usage Status")).append("</th>").append("<th st=\"0\">").append(AppHelper.translate(settings, "Condition")).append("</th>").append(settings.isMultiOfficeLocation() ? "<th  title=\"" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + " -ID\" st=\"0\">" + settings.getOfficeLocationLabel() + "</th>" : "").append("").toString());
                    AppHelper.appendString(html, "</tr></thead><tbody>");
                }
                if (rpMode == 2) {
                    AppHelper.appendString(html, "<data>");
                }
                if (rpMode == 3) {
                    // This opens the JSON object with its status and the records array. The array
                    // and the object are closed after the loop, together with the count.
                    AppHelper.appendString(html, "{\"status\":\"1\",\"records\":[");
                }
                if (rpMode == 8) {
                    // The CSV header has no location column, and the CSV rows below have none
                    // either.
                    AppHelper.appendString(html, "RoomCode,Status,Name,Price,UsageStatus,Condition");
                    AppHelper.appendString(html, "\n");
                }
                // Every mode's row text is appended inside this one loop, and the mode tests
                // choose which format each row gets.
                while (rs.next()) {
                    rowNo++;
                    if (rpMode == 1) {
                        // The edit link passes the room code to Hotel_Room_Edit.jsp, whose default
                        // mode loads that room into its form. UsageStatus 1 shows Available, 2
                        // shows In Use, and any other value shows To Be Cleaned. A LocationID of 0
                        // leaves the location cell empty instead of showing a name.
                        AppHelper.appendString(html, new StringBuilder().append("<tr><td>").append(AppHelper.escapeHtml(rs.getString("RoomCode"))).append("<a href=\"Hotel_Room_Edit.jsp?_durl=1&RoomCode=").append(rs.getString("RoomCode")).append("\" title=\"").append(AppHelper.translate(settings, "Edit")).append(" ").append(AppHelper.translate(settings, "Hotel Room")).append(" : ").append(AppHelper.escapeHtml(rs.getString("RoomCode"))).append("\"><i class=\"taskicon fa fa-pencil\"/></a>").append("</td>").append("<td>").append((rs.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")).append("</td>").append("<td>").append(AppHelper.escapeHtml(rs.getString("Name"))).append("</td>").append("<td>").append(AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("Price"), settings.getCurrencyHtmlEntity())).append("</td>").append("<td>").append((rs.getInt("UsageStatus") == 1 ? "Available" : (rs.getInt("UsageStatus") == 2 ? "In Use" : "To Be Cleaned"))).append("</td>").append("<td>").append(AppHelper.escapeHtml(rs.getString("Condition"))).append("</td>").append(settings.isMultiOfficeLocation() ? "<td>" + (rs.getInt("LocationID") != 0 ? settings.getLocationName(rs.getInt("LocationID")) : "") + "</td>" : "").append("").toString());
                        AppHelper.appendString(html, "</tr>");
                    }

                    // XML row
                    if (rpMode == 2) {
                        // Text fields become attributes through numeric entity escaping, and Price
                        // includes the currency entity from settings. The usage label follows the
                        // same 1, 2 and other mapping as the table.
                        AppHelper.appendString(html, new StringBuilder().append("<Result SN=\"").append(rowNo).append("\" ").append("RoomCode=\"").append(AppHelper.escapeHtmlNumeric(rs.getString("RoomCode"))).append("\" ").append("Status=\"").append(rs.getString("Status")).append("\" ").append("Name=\"").append(AppHelper.escapeHtmlNumeric(rs.getString("Name"))).append("\" ").append("Price=\"").append(AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("Price"), settings.getCurrencyHtmlEntity())).append("\" ").append("UsageStatus=\"").append((rs.getInt("UsageStatus") == 1 ? "Available" : (rs.getInt("UsageStatus") == 2 ? "In Use" : "To Be Cleaned"))).append("\" ").append("Condition=\"").append(AppHelper.escapeHtmlNumeric(rs.getString("Condition"))).append("\" ").append(">\t").toString());
                        AppHelper.appendString(html, "</Result>\t");
                    }

                    // JSON record
                    if (rpMode == 3) {
                        // A comma is written before every record except the first. rowNo 1 writes
                        // none, so the array never gets a leading or trailing comma.
                        AppHelper.appendString(html, new StringBuilder()
                        .append((rowNo == 1 ? "" : ","))
                        .append("{")
                        .append("\"SN\":\"").append(rowNo).append("\" ")
                        .append(",\"RoomCode\":\"").append(AppHelper.escapeJsString(rs.getString("RoomCode"))).append("\" ")
                        .append(",\"Status\":\"").append(rs.getString("Status")).append("\" ")
                        .append(",\"Name\":\"").append(AppHelper.escapeJsString(rs.getString("Name"))).append("\" ")
                        .append(",\"Price\":\"").append(AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("Price"), settings.getCurrencyHtmlEntity())).append("\" ")
                        .append(",\"UsageStatus\":\"").append((rs.getInt("UsageStatus") == 1 ? "Available" : (rs.getInt("UsageStatus") == 2 ? "In Use" : "To Be Cleaned"))).append("\" ")
                        .append(",\"Condition\":\"").append(AppHelper.escapeJsString(rs.getString("Condition"))).append("\" ")
                        .toString());
                        AppHelper.appendString(html, "}");
                    }

                    if (rpMode == 8) {
                        // The CSV price is the plain rounded number with no currency symbol. Only
                        // Name and Condition pass through csvField.
                        AppHelper.appendString(html, "" + rs.getString("RoomCode") + "," + rs.getString("Status") + "," + AppHelper.csvField(rs.getString("Name")) + "," + rs.getRoundedDouble("Price") + "," + (rs.getInt("UsageStatus") == 1 ? "Available" : (rs.getInt("UsageStatus") == 2 ? "In Use" : "To Be Cleaned")) + "," + AppHelper.csvField(rs.getString("Condition")));
                        AppHelper.appendString(html, "\n");
                    }
                } // end while
                rs.refreshRows();
                if (rpMode == 1) {
                    AppHelper.appendString(html, "</tbody></table></div>");
                    // The footer total is rowNo, the number of rows the loop wrote, formatted by
                    // formatCount.
                    AppHelper.appendString(html, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatCount((double) rowNo)));
                }
                if (rpMode == 2) {
                    // The XML totals reuse rowNo under the attribute name TotalProducts, then
                    // close the data element opened before the loop.
                    AppHelper.appendString(html, new StringBuilder().append("<Totals TotalProducts=\"").append(AppHelper.formatCount((double) rowNo)).append("\"/>").append("</data>").toString());
                }
                if (rpMode == 3) {
                    // recordcount holds rowNo as a quoted string, like every other value in this
                    // JSON output.
                    AppHelper.appendString(html, new StringBuilder().append("],\"recordcount\":\"").append(rowNo).append("\" ").append("}").toString());
                }
                // In headless mode the trailing RecordCount line is left out, so the output holds
                // only the header line and the data lines.
                if (rpMode == 8 && !settings.headlessMode) {
                    AppHelper.appendString(html, "\nRecordCount:," + rowNo + "\n");
                }
                break;

            default:

                AppHelper.searchBox(html, settings, thisScript, new String[]{});
                // The search fields are refilled from the request, so a repeated search shows the
                // values last entered.
                AppHelper.appendTextInput(html, settings, "RoomCode", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "RoomCode")) ? AppHelper.getEscapedParam(request, "RoomCode") : "", AppHelper.translate(settings, "Hotel Room") + " Number");
                AppHelper.appendTextInput(html, settings, "Name", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Name")) ? AppHelper.getEscapedParam(request, "Name") : "", AppHelper.translate(settings, "Type Name"));
                // The "Any" option submits an empty Status, which the query branch treats as no
                // status filter.
                AppHelper.writeFormGroup(html, settings, AppHelper.translate(settings, "Status"), "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>" + "     <option value=\"1\" >" + AppHelper.translate(settings, "Enabled") + "</option>" + "     <option value=\"0\"  >" + AppHelper.translate(settings, "Disabled") + "</option>" + "</select>");

                if (settings.isMultiOfficeLocation()) {
                    // The location selector appears only under the same multi-location setting
                    // that makes the query branch read a location filter.
                    AppHelper.addLocationSelectWithHandler(html, settings, "", "-1");
                }

                AppHelper.dataSearchBoxWithMode(html, settings, thisScript, 4);

                break;//end of modes
        } //end of switch case

        AppHelper.writeOutput(request, response, dbcon, settings, AppHelper.translate(settings, "View ") + "Hotel Room", html, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Hotel_Room_View";
    }
}
