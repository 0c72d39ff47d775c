/*
 * Serves a calendar of service bookings and takes changes made in it. The default branch writes a
 * container and a script that loads a calendar widget. The widget fetches events from this servlet
 * with rpMode 3 and sends dragged or resized events back with rpMode 5. Modes 1 to 3 build the
 * booking query from the widget's start and end, the ID, the StaffID and the location filters,
 * then emit a JSON array of events holding id, title, start and end. Modes 4 and 5 update one
 * booking's appointment time and duration for users holding right 161.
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

@WebServlet(name = "ServiceBooking_ViewChart", urlPatterns = {"/ServiceBooking_ViewChart", "/ServiceBooking_ViewChart.jsp"})
public class ServiceBookingViewChart extends app.web2.BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings ctx) {

        AppHelper.checkSession( request, response, ctx, db);
        AppHelper.checkModuleAccess2( request, ctx, db, "162,163,164", true);
        
        String script = AppHelper.getScriptName( request);

        String transID = "";
        StringBuilder out = new StringBuilder();
        int rpMode = AppHelper.getIntParam( request, "rpMode");

        switch (rpMode) {
            case 1: // web
            case 2: // xml
            case 3: // json
                {
                // The range bounds come from the widget; when start holds a "T" time part, both
                // values keep only the text before their first "T", so a value of the form
                // dateTtime becomes just the date.
                String start = AppHelper.getAttrString( request, "start");
                String end = AppHelper.getAttrString( request, "end");
                if(start.contains("T")){
                    start = start.split("T")[0];
                    end = end.split("T")[0];
                }
                // Both bounds are converted through the session time-zone offset; a blank result
                // keeps that bound out of params.
                String startDate = AppHelper.formatDateOnly(ctx.timeZoneOffset, start, "");
                String stopDate = AppHelper.formatDateOnly(ctx.timeZoneOffset, end, "");

                String LocationID = AppHelper.locationFilterValue( request, ctx, db, "162");

                String DateAppointment = "";
                String DateRegistered = "";
                String StaffID = "";

                // Set to 1 only by the "self" parameter and used later to choose the event title
                // format.
                int self = 0;
                // The calendar always filters on the appointment date; no request value changes
                // it.
                String DateObject = "DateAppointment";

                String ID = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
                    ID = AppHelper.getParam(request, "ID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "StaffID"))) {
                    StaffID = AppHelper.getParam(request, "StaffID");
                }

                // As in the list view, users holding neither right 162 nor right 163 see only
                // their own bookings, whatever StaffID was sent.
                if (!ctx.isAccessAllowed(162) && !ctx.isAccessAllowed(163)) {
                    StaffID = ctx.getStaffId() + "";
                }
                
                if(AppHelper.isNotNullString(AppHelper.getParam( request, "self"))){
                    StaffID = ctx.getStaffId() + "";
                    self = 1;
                }

                Map<String, String> params = new HashMap<String, String>();
                if (AppHelper.isNotBlank(ID)) {
                    params.put("ID", ID);
                }
                if (AppHelper.isNotBlank(StaffID)) {
                    params.put("StaffID", StaffID);
                }
                if (AppHelper.isNotBlank(LocationID)) {
                    params.put("LocationID", LocationID);
                }
                if (AppHelper.isNotBlank(ctx.allowedLocations)) {
                    params.put("LocationIDs", ctx.allowedLocations);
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

                params.put("orderby", "1");
                QueryInfo info = AppHelper.createPager(request, ctx);

                String dbQuery = DefaultReport.buildServiceBookingQuery(params, ctx);

                // No limit clause is appended, so every booking in the widget's date range is
                // returned in one response.
                dbQuery = "SELECT " + info.selectHint() + dbQuery;

                ResultSetWrapper rs = db.query(dbQuery);

                int SN = 0;

                //open json
                AppHelper.appendText(out,"[");
                //render event line
                while (rs.next()) {
                  // SN is used only to place commas between event objects.
                  SN++;
              
                
                  // With self set, the title reads "<service> for <customer>", since all events
                  // belong to the current staff member; otherwise it reads "<service> by <staff>
                  // @<address>".
                  String title = "";
                  if(self!=0)
                  {

                      title = rs.getString("Service") + " for "+rs.getString("CustomerName");
                   
                  }else{
                        title = rs .getString("Service")
                                + " by " + rs.getString("StaffName")
                                + " @"+rs.getString("Address");
                    }
                  
                  if (SN > 1) {
                      AppHelper.appendText(out,",");
                    }
                    
                    // The event start joins DateAppointment and DateAppointment_, and the end uses
                    // DateAppointmentEnd; both are formatted for the widget in the session's time
                    // zone, and the title is escaped for a JSON string.
                    AppHelper.appendText(out,""
                            + "  {\n"
                            + " \"id\": \""+ rs.getString("ID") +"\" "
                            + ", \"title\": \""+ AppHelper.escapeJsString( title) +"\" "
                            + ", \"start\": \""+ AppHelper.formatJsDateTime(ctx.timeZoneOffset, rs.getString("DateAppointment") + " " + rs.getString("DateAppointment_")) +"\" "
                            + ", \"end\": \""+ AppHelper.formatJsDateTime(ctx.timeZoneOffset, rs.getString("DateAppointmentEnd")) +"\" "
                            + "  }"
                    );
                    
                    
                
                }

                //close json
                AppHelper.appendText(out,"]");
                
                rs.refreshRows();
            }
            break;
            case 4:
            case 5:
                {
                // The update runs only with right 161, the same right that turns on editable in
                // the calendar script, and only when dt is present.
                if(ctx.isAccessAllowed(161)){
                    if(AppHelper.isNotBlank(AppHelper.getParamValue( request, "dt"))){
                        int id = AppHelper.getAbsIntParam( request, "ID");

                        String dt = AppHelper.getRequestParam( request, ctx, "dt");
                        // dm is the event length in minutes, computed by the widget as (end -
                        // start) / 60000; for a 90-minute event, 5400000 / 60000 = 90.
                        int dm = AppHelper.getAbsIntParam( request, "dm");

                        // Nothing is written unless the ID is above 0 and dt is non-empty; no
                        // output is produced for this mode either way.
                        if(id>0 && !dt.isEmpty()){
                            // The same quoted value is written to both DateAppointment and
                            // DateAppointment_.
                            String dtValue = quoteLiteralText(dt);
                            String upd = "update `servicebooking` set `DateAppointment`='"+ dtValue +"' "
                                        + ",`DateAppointment_`='"+ dtValue +"' "
                                        + ",`DurationMinutes` ='"+ dm +"'"
                                        + " where `ID`="+ id;

                            db.executeUpdate( upd);
                        }
                    }
                }
                }
            break;
            default:
                // The container id is prefixed with the script name. The calendar is built 1500 ms
                // after its assets start loading, and only if the plugin is present by then. The
                // height is set to the parent only outside single-window mode. The events URL
                // carries self=1 when this page had a self parameter, so fetched titles use the
                // self format. Drag and resize both call rpMode 5 with the new start and length in
                // minutes.
                AppHelper.appendText(out,""
                        + "<div id='"+ script +"sbookcalendar'></div>"
                        + "<script> \n"
                        + "loadFullCalenderJSCSS();\n"
                        + "setTimeout(function(){"
                        + "if(jQuery.fn.fullCalendar)"
                        + "{\n"
                        + "$('#"+ script +"sbookcalendar').fullCalendar({\n"
                        + "\t\t\theader: {\n"
                        + "\t\t\t\tright: 'prev,next today month,agendaWeek,agendaDay,listWeek'\n"
                        + "\t\t\t}\n"
                        + (!ctx.singleWindowMode?",height: 'parent'\n":"")
                        + "\t\t\t,defaultView: 'month'\n"
                        + ",nowIndicator:true\n"
                        + "\t\t\t,editable: "+ ctx.isAccessAllowed(161) + "\n"
                        + "                       ,businessHours: true\n"
                        + "\t\t\t,navLinks: true \n"
                        + "\t\t\t,eventLimit: true \n"
                        + "\t\t\t,events: {\n"
                        // no ui: rpMode=3&_noUI=1
                        + "\t\t\t\turl: 'ServiceBooking_ViewChart.jsp?rpMode=3&_noUI=1&"+ (AppHelper.isNotNullString(AppHelper.getParam( request, "self"))?"self=1":"") +"',\n"
                        + "\t\t\t\terror: function() {\n"
                        + "\t\t\t\t}\n"
                        + "\t\t\t}\n"
                        + "                       ,eventClick: function(event) {\n"
                        + "            pU.load_atag_url('ServiceBooking_Details.jsp?_durl=1&ID='+event.id,event.title);\n"
                        + "            return false;\n"
                        + "    }\n"
                        + ",eventResize: function(event, delta, revertFunc) {\n"
                        + "  $.ajax('ServiceBooking_ViewChart.jsp?rpMode=5&_noUI=1&ID='+event.id+'&dt='+event.start.format()+'&dm='+((event.end-event.start)/60000));\n"
                        + "    }"
                        + ",eventDrop: function(event, delta, revertFunc) {\n"
                        + "  $.ajax('ServiceBooking_ViewChart.jsp?rpMode=5&_noUI=1&ID='+event.id+'&dt='+event.start.format()+'&dm='+((event.end-event.start)/60000));\n"
                        + "    }"
                        + "\t\t});\n"
                        + "\t}\n"
                        + "} ,1500);\n"
                        + "</script>"
            );
        }

        // The title is built in one piece and passed through translate; all three branches end
        // here.
        AppHelper.writeOutput(request, response, db, ctx, AppHelper.translate(ctx, "View "+ ctx.getApptLabel() +" Calender"), out, rpMode);

    }

    // Doubles each backslash and each single quote so the value can sit inside a single-quoted SQL
    // literal, turning O'Neil into O''Neil and a\b into a\\b. Doubling quotes adds no backslashes,
    // so the two passes don't disturb each other.
    private static String quoteLiteralText(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // Returns the same name as the servlet annotation.
        return "ServiceBooking_ViewChart";
    }

}
