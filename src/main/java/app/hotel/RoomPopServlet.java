/*
 * Serves a room-picker popup whose output depends on the integer rpMode request parameter. Mode 1
 * builds an HTML table of matching rooms, mode 2 builds a data block of Result elements, modes 4
 * and 5 add nothing, and any other value renders the search form that collects RoomCode, Name and,
 * for multi-office sessions, a location. Modes 1 to 3 share one query built from those optional
 * filters, each passed through sqlString before being spliced into the SQL text. Every branch
 * fills one StringBuilder, which writeOutput sends at the end, after the session check at the
 * start.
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
 * Popup for picking a hotel room: lists rooms as an HTML table or XML, or shows the search box.
 */
@WebServlet(name = "Hotel_RoomPopJS", urlPatterns = {"/Hotel_RoomPopJS", "/Hotel_RoomPopJS.jsp"})
public class RoomPopServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        String pageName = AppHelper.getScriptName(request);
        String locationFilter = "";
        StringBuilder content = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        // Modes 1, 2 and 3 all run the query and walk its rows, but only modes 1 and 2 append
        // anything per row.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                // For single-office sessions locationFilter stays empty, so the LocationID clause
                // below is skipped.
                if (session.isMultiOfficeLocation()) {
                    locationFilter = AppHelper.locationFilterValue(request, session, db, "-1");
                }
                String RoomCodeParam;
                // A missing or non-present parameter becomes an empty string, so the isNotBlank
                // checks below drop that filter instead of adding a LIKE on an empty pattern.
                if (AppHelper.isPresent(AppHelper.getRequestValue(request, "RoomCode"))) {
                    RoomCodeParam = AppHelper.getRequestParamValue(request, "RoomCode");
                } else {
                    RoomCodeParam = "";
                }
                String NameParam;
                if (AppHelper.isPresent(AppHelper.getRequestValue(request, "Name"))) {
                    NameParam = AppHelper.getRequestParamValue(request, "Name");
                } else {
                    NameParam = "";
                }
                // Only rooms with Status 1 are listed, joined to their type through TypeNo =
                // TypeSN and to the type's service to pick up Price.
                String query = "SELECT `ht_rooms`.*,`ht_room_type`.* ,`services`.`Price` FROM `ht_rooms`,`ht_room_type`,`services` where `ht_rooms`.`Status`=1 and `ht_rooms`.`TypeNo`=`ht_room_type`.`TypeSN` "
                + "and `ht_room_type`.`ServiceID`=`services`.`ID`";
                if (AppHelper.isNotBlank(RoomCodeParam)) {
                    // Matches the code anywhere in RoomCode, so a search for 10 also finds 110 and
                    // 210.
                    query += " and   `ht_rooms`.`RoomCode` LIKE '%" + sqlString(RoomCodeParam) + "%' ";
                }
                if (AppHelper.isNotBlank(locationFilter)) {
                    query += " and   `ht_room_type`.`LocationID` = '" + sqlString(locationFilter) + "' ";
                }
                if (AppHelper.isNotBlank(NameParam)) {
                    query += " and   `ht_room_type`.`Name` LIKE '%" + sqlString(NameParam) + "%' ";
                }
                ResultSetWrapper rooms = db.query(query);
                int counter = 0;
                if (rpMode == 1) {   
                    AppHelper.appendText(content,("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover hotelroompoptable\" ><thead><tr>"
                            + "<th st=\"1\">Code</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Name") + "</th>"
                            +("<th st=\"2\">"+AppHelper.translate(session, "Price")+"</th>")
                            +("<th st=\"2\">"+AppHelper.translate(session, "Usage Status")+"</th>")
                    ));
                    
                    // The LID header is added under the same multi-office condition as the cell at
                    // the end of each row, keeping header and row column counts equal.
                    AppHelper.appendText(content,("".concat(((session.isMultiOfficeLocation()) ? ("<th  title=\"" + AppHelper.translate(session, session.getOfficeLocationLabel()) + " -ID\" st=\"0\">" + AppHelper.translate(session, "LID") + "</th>") : ""))+"</tr>"
                            + "</thead>"
                            + "<tbody>"
                    ));
                }
                if (rpMode == 2) {
                    AppHelper.appendText(content, "<data>");
                }
                // counter is incremented before use, so the first Result gets SN 1 and, after the
                // loop, it holds the number of rows returned.
                while (rooms.next()) {
                    counter++;
                    if (rpMode == 1) {
                        AppHelper.appendText(content, ("<tr onclick=\"pU.hotelroompicker.setSelectedValue_Hide(this)\" class=\"link R_"+AppHelper.escapeAttribute(rooms.getString("RoomCode"))+"\">"+ 
                        "        \t\t <td>"+AppHelper.escapeAttribute(rooms.getString("RoomCode"))+"</td>"
                                +"<td>"+AppHelper.escapeAttribute(rooms.getString("Name"))+"</td>"
                                + "<td>" + AppHelper.formatPrice(rooms.getRoundedDouble("Price"),session.getCurrencyHtmlEntity())+"</td>"
                                + "<td>" + (rooms.getInt("UsageStatus") == 1?"Available":rooms.getInt("UsageStatus")==2?"In Use":"To Be Cleaned") + "</td>"
                                + ""
                        )
                        );
                        // A LocationID of 0 is written as an empty cell rather than the digit 0.
                        AppHelper.appendText(content, (("".concat((session.isMultiOfficeLocation() ? ("<td>" + ((rooms.getInt("LocationID") != 0) ? rooms.getString("LocationID") : "") + "</td>") : "")))+"</tr>"
                        )
                        );
                    }
                    if (rpMode == 2) {
                        // Unlike the HTML table, this output carries the raw Price string, the
                        // Description, and the currency entity with spaces around it inside its
                        // attribute.
                        AppHelper.appendText(content, "<Result SN=\"" + counter + "\" "
                                + "Scriptname=\"" + pageName + "\" "
                                + "RoomCode=\"" + AppHelper.escapeAttribute(rooms.getString("RoomCode")) + "\" "
                                + "Currency=\" " +session.getCurrencyHtmlEntity()+"  \" \n"
                                + "Price=\"" + rooms.getString("Price") + "\" "
                                + "Name=\"" + AppHelper.escapeAttribute(rooms.getString("Name")) + "\" "
                                + "Description=\"" + AppHelper.escapeAttribute(rooms.getString("Description")) + "\" "
                                + ">");
                        AppHelper.appendText(content, "</Result>\t");
                    }
                }
                if (rpMode == 1) {
                    AppHelper.appendText(content, "</tbody></table></div>");
                    AppHelper.appendText(content, AppHelper.totalsHtml(session, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), AppHelper.formatCount(counter)));
                }
                if (rpMode == 2) {
                    // The total is emitted as an attribute of a self-closing Totals element just
                    // before the closing data tag, so clients read it after the Result elements.
                    AppHelper.appendText(content, ("<Totals TotalHotelRooms=\" "+ AppHelper.formatCount(counter) + "\"/>") + "</data>");
                }
                rooms.refreshRows();
                break;
            case 4:
            case 5:
                break;
            default:
                {
                    // The search box posts back to this same servlet. The hidden RoomCode and Name
                    // inputs carry the filter values that modes 1 to 3 read.
                    AppHelper.popupSearchBox(content, session,"hotelroompicker","hotelroompop","Hotel_RoomPopJS.jsp");
                    AppHelper.writeHiddenInput(content, session, "RoomCode", AppHelper.translate(session, "Room Code"));
                    AppHelper.writeHiddenInput(content, session, "Name", AppHelper.translate(session, "Name"));
                    if (session.isMultiOfficeLocation()) {
                        AppHelper.addEmptyLocationSelect(content,session);
                    }
                    AppHelper.searchFormFooter(content, session);
                    break;
                }
        }
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, ""), content, rpMode,1);
    }

    @Override
    public String getServletInfo() {
        return "Cust_Pop";
    }

    // Doubles each backslash and then each single quote, so O'Neil\ becomes O''Neil\\. Its output
    // is meant to sit only between the single quotes of an SQL string literal.
    private static String sqlString(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
