/*
 * Serves a hotel booking calendar: one endpoint that returns the page, the event feed and the
 * update handler, picked by the rpMode request value. Modes 1 to 3 read a start and end date, turn
 * them and the request's ID and location into a filter map, and run the booking query. They write
 * the rows out as a JSON array of calendar events. Modes 4 and 5 move a booking to new arrival and
 * departure values, after a permission and CSRF check. Any other mode writes a container and a
 * FullCalendar script. That script reads its events from mode 3 and sends drag and resize changes
 * to mode 5. Every mode ends in one writeOutput call that is given the mode.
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

/**
 * Both URL patterns map here, so the generated script's calls to the .jsp name reach this same
 * servlet.
 */
@WebServlet(name = "Hotel_Booking_Calendar", urlPatterns = {"/Hotel_Booking_Calendar", "/Hotel_Booking_Calendar.jsp"})
public class HotelBookingCalendarServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings settings) {
        // The session is checked first, then module access with code "271", before any parameter
        // is read or output is built.
        AppHelper.checkSession(request, response, settings, dbConnector);
        AppHelper.checkModuleAccess(request, settings, dbConnector, "271", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder outputBuilder = new StringBuilder();
        int mode = AppHelper.getIntParam(request, "rpMode");
        // Modes 1 and 2 fall through to the same JSON branch as 3; modes 4 and 5 share the update
        // branch; every other value renders the page.
        switch (mode) {

            case 1:
            case 2:
            case 3: // Json
                String start = AppHelper.getAttrString(request, "start");
                String end = AppHelper.getAttrString(request, "end");
                // A value that carries a time after "T" is cut to its date part. The end value is
                // split only when the start has a "T". If the end has none, split returns the
                // whole string unchanged.
                if (start.contains("T")) {
                    start = start.split("T")[0];
                    end = end.split("T")[0];
                }
                // Both bounds are shifted by the session's timezone offset before they go into the
                // query filter.
                start = AppHelper.convertDateZone(settings.timeZoneOffset, start, "");
                end = AppHelper.convertDateZone(settings.timeZoneOffset, end, "");

                String LocationID = AppHelper.locationFilter(request, settings, dbConnector);
                String CategoryID = "";
                // Passed to the query builder as the DateObject key; it is fixed and never read
                // from the request.
                String objDateName = "ArrivalDate";
                String ID = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
                    ID = AppHelper.getStringParam(request, "ID");
                }
                // Only non-blank values are put in the map, so the builder sees a missing key
                // rather than an empty one.
                Map<String, String> argumentsMap = new HashMap<String, String>();
                if (AppHelper.isNotBlank(ID)) {
                    argumentsMap.put("ID", ID);
                }
                if (AppHelper.isNotBlank(LocationID)) {
                    argumentsMap.put("LocationID", LocationID);
                }
                if (AppHelper.isNotBlank(settings.allowedLocations)) {
                    argumentsMap.put("LocationIDs", settings.allowedLocations);
                }

                if (AppHelper.isNotBlank(start)) {
                    argumentsMap.put("startDate", start);
                }
                if (AppHelper.isNotBlank(end)) {
                    argumentsMap.put("stopDate", end);
                }
                if (AppHelper.isNotBlank(objDateName)) {
                    argumentsMap.put("DateObject", objDateName);
                }
                argumentsMap.put("orderby", "1");

                // The pager's select hint goes straight after SELECT, and buildBookingQuery
                // supplies the rest of the statement from the map.
                QueryInfo queryInfo = AppHelper.createPager(request, settings);
                String queryString = "SELECT " + queryInfo.selectHint()
                        + QueryBuilder.buildBookingQuery(argumentsMap, settings);
                ResultSetWrapper rsWrapper = dbConnector.query(queryString);
                // Counts rows so that a comma goes only before the second and later objects. Three
                // rows give "[{..},{..},{..}]", and no rows give "[]".
                int serialNumber = 0;
                AppHelper.appendText(outputBuilder, "[");
                while (rsWrapper.next()) {
                    serialNumber++;
                    // Built from raw column values; it is escaped only once, by escapeJsString,
                    // when it is written into the JSON.
                    String title = "Room: " + rsWrapper.getString("RoomCode")+ "/"+rsWrapper.getString("Name") + " by " + rsWrapper.getString("CustomerID") + "/"+ rsWrapper.getString("CustomerNameMerged");
                    // Status 1 and 2 each map to their own label, and any other value shows as
                    // Pending. The fields are HTML-escaped because the page script shows descfull
                    // as markup in pU.alert.
                    String desc = (rsWrapper.getInt("BookingStatus") == 1?"Confirmed":rsWrapper.getInt("BookingStatus") == 2?"Cancled":"Pending") +" Booking" 
							+ "<br/>For Room: " + AppHelper.escapeHtml(rsWrapper.getString("RoomCode"))+ "/"+AppHelper.escapeHtml(rsWrapper.getString("Name"))
							+ "<br/> By " + AppHelper.escapeHtml(rsWrapper.getString("CustomerID")) + "/"+ AppHelper.escapeHtml(rsWrapper.getString("CustomerNameMerged"))
							+ "<br/>" + AppHelper.escapeHtml(rsWrapper.getString("Notes"))
							+ "<br/>Arrival: " + AppHelper.formatDateTimeZone(settings.timeZoneOffset, settings.getDateFormat(), rsWrapper.getString("ArrivalDate") + " " + rsWrapper.getString("ArrivalTime"))
	                        + "<br/>Departure: " + AppHelper.formatDateTimeZone(settings.timeZoneOffset, settings.getDateFormat(), rsWrapper.getString("DepartureDate") + " " + rsWrapper.getString("DepartureTime"));

                    if (serialNumber > 1) {
                        AppHelper.appendText(outputBuilder, ",");
                    }
                    // id is written as it comes from the row. start and end are joined
                    // date-plus-time strings, formatted to seconds with the session offset so the
                    // calendar can place them.
                    AppHelper.appendText(outputBuilder, 
	                        "  {\n "
	                        + "\"id\": \"" + rsWrapper.getString("ID") + "\" " 
	                        + ", \"title\": \"" + AppHelper.escapeJsString(title) + "\" "  
	                        + ", \"start\": \"" + AppHelper.formatDateTimeSec(settings.timeZoneOffset, rsWrapper.getString("ArrivalDate") + " " + rsWrapper.getString("ArrivalTime")) + "\" " 
	                        + ", \"end\": \"" + AppHelper.formatDateTimeSec(settings.timeZoneOffset, rsWrapper.getString("DepartureDate") + " " + rsWrapper.getString("DepartureTime")) + "\" " 
	                        + ", \"descfull\": \"" + AppHelper.escapeJsString(desc) + "\" "  
	                        + "  }" );
                }
                AppHelper.appendText(outputBuilder, "]");
                // Called once the result set has been fully read.
                rsWrapper.refreshRows();
                break;
            case 4:
            case 5: // Update

                // Both conditions are required: the access check with 270, which also sets the
                // calendar's editable flag, and a non-blank dstart. If either fails, nothing is
                // written and the response body stays empty.
                if (settings.isAccessAllowed(270) && AppHelper.isNotBlank(AppHelper.getParam(request, "dstart"))) {
                    // The page script adds this token to the update URL. The check runs before any
                    // value is read or the row is changed.
                    AppHelper.checkCsrfToken(request, dbConnector, settings);
                    int currentID = AppHelper.getIntValue(request, "ID");
                    String dStart = AppHelper.getDateTimeParam(request, settings, "dstart");
                    String dEnd = AppHelper.getDateTimeParam(request, settings, "dstop");
                    // Only a positive ID and a non-empty start lead to the update; an empty dEnd
                    // is still written.
                    if (currentID > 0 && !dStart.isEmpty()) {
                        dbConnector.executeUpdate(""
                                + "update `ht_boooking` set `ArrivalDate`='" + dStart + "' "
                                + ",`ArrivalTime`='" + dStart + "' "
                                + ",`DepartureDate` ='" + dEnd + "'"
                                + ",`DepartureTime` ='" + dEnd + "'"
                                + " where `ID`=" + currentID);
                    }
                }
                break;
            default:
                // The container id is prefixed with the script name. The script waits 1500 ms and
                // creates the calendar only if the fullCalendar plugin has loaded by then. The
                // height option is added only outside single-window mode. Drops and resizes send
                // the event's id and formatted start and end to mode 5 with the session's CSRF
                // name and value.
                AppHelper.appendText(outputBuilder, "<div id='" + scriptName + "hotelbookcalendar'></div>"
                        + "<script> \n"
                        + "loadFullCalenderJSCSS();\n"
                        + "setTimeout(function(){"
                        + "if(jQuery.fn.fullCalendar)"
                        + "{\n"
                        + "$('#"+scriptName+"hotelbookcalendar').fullCalendar({\n"
                        + "\t\t\theader: {\n"
                        + "\t\t\t\tright: 'prev,next today month,agendaWeek,agendaDay,listWeek'\n"
                        + "\t\t\t}\n"
                        + (!settings.singleWindowMode ? ",height: 'parent'\n" : "")
                        + "\t\t\t,defaultView: 'month'\n"
                        + ",nowIndicator:true\n"
                        + "\t\t\t,editable: " + settings.isAccessAllowed(270) + "\n"
                        + "                       ,businessHours: true\n"
                        + "\t\t\t,navLinks: true \n"
                        + "\t\t\t,eventLimit: true \n"
                        + "\t\t\t,events: {\n"
                        + "\t\t\t\turl: 'Hotel_Booking_Calendar.jsp?rpMode=3&_noUI=1',\n"
                        + "\t\t\t\terror: function() {\n"
                        + "\t\t\t\t}\n"
                        + "\t\t\t}\n"
                        + "                       ,eventClick: function(event) {\n"
                        + " pU.alert(event.descfull);\n"
                        + "            return false;\n"
                        + "    }\n"
                        + ",eventResize: function(event, delta, revertFunc) {\n"
                        + "  $.ajax('Hotel_Booking_Calendar.jsp?rpMode=5&_noUI=1&" + settings.csrfTokenName + "=" + settings.csrfTokenValue + "&ID='+event.id+'&dstart='+event.start.format()+'&dstop='+event.end.format());\n"
                        + "    }"
                        + ",eventDrop: function(event, delta, revertFunc) {\n"
                        + "  $.ajax('Hotel_Booking_Calendar.jsp?rpMode=5&_noUI=1&" + settings.csrfTokenName + "=" + settings.csrfTokenValue + "&ID='+event.id+'&dstart='+event.start.format()+'&dstop='+event.end.format());\n"
                        + "    }"
                        + "\t\t});\n"
                        + "\t}\n"
                        + "} ,1500);\n"
                        + "</script>");
                break;
        }
        // The title is translated for the session. The mode is passed on, so writeOutput can treat
        // the JSON and update responses apart from the page.
        AppHelper.writeOutput(request, response, dbConnector, settings, AppHelper.translate(settings, "Hotel Booking Calendar"), outputBuilder, mode);
    }

    @Override
    public String getServletInfo() {
        // Returns the same name as the servlet annotation.
        return "Hotel_Booking_Calendar";
    }
}
