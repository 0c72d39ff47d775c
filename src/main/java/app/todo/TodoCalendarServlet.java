/*
 * Serves a per-user task calendar over one URL, with the request's rpMode choosing the job. The
 * default mode emits an optional user picker and a script that builds a client calendar widget.
 * That widget calls back into this same URL: rpMode 3 for event JSON, rpMode 1 with yearview=1 for
 * a year grid of HTML rows, and rpMode 5 when an event is dragged or resized. Every mode first
 * runs the session and module checks, then appends its output to one StringBuilder that
 * writeOutput sends. toIsoDate normalises the incoming start and end dates before they are
 * zone-converted and placed into the query.
 */
package app.todo;

import app.session.SessionSettings;

import app.web2.AppHelper;
import app.web2.QueryInfo;

import app.web2.BaseServlet;
import app.db.DbConnector;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

@WebServlet(name = "User_Todo_Calendar", urlPatterns = {"/User_Todo_Calendar", "/User_Todo_Calendar.jsp"})
public class TodoCalendarServlet extends BaseServlet
{

    // Builds the response for every rpMode. The normal and fetch branches resolve the viewed user
    // the same way, while the update branch ignores the requested user and acts only on the
    // session user's rows.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session)
    {
        // Both checks run before any parameter is read, so no mode builds output until the session
        // and module access have been checked.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "48", true);
        String scriptName = AppHelper.getScriptName(request);

        StringBuilder builder = new StringBuilder();

        // Any value other than 1 to 5 falls into the default branch, so a plain page load with no
        // recognised rpMode renders the calendar page.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode)
        {
            // Java matches default only when no case label matches, so writing it first does not
            // catch 1 to 5. The break after this block is what stops it falling through into the
            // fetch cases.
            default:// Normal
            {
                //Allow UserID (picker) only if they can view others todo list
                int getUserID = 0;
                // A requested UserID is honoured only with access 495 or 496. Without either, the
                // value stays 0 and is replaced by the session user below.
                if (session.isAccessAllowed(495) || session.isAccessAllowed(496))
                {
                    getUserID = AppHelper.getIntParamValue(request,"UserID");
                }

                //Set default to current user if its not used/set
                if (getUserID == 0)
                {
                    // A value of 0 means no UserID was given or it was not permitted, so the
                    // session user's own list is shown.
                    getUserID = session.getUserId();
                }

                if (session.isAccessAllowed(495)||session.isAccessAllowed(496))
                {
                    // The picker's element id is scriptName plus "UserID". The year button script
                    // reads the chosen user from that element with val(), and changing the picker
                    // reloads this page with the new UserID.
                    AppHelper.appendUserPicker(builder,session,"userpicker","UserID",getUserID+"",AppHelper.translate(session,"Optionally Specify a User")
                        ,new String[]{"id",""+scriptName+"UserID","onchangecallback","pU.loadcustomurl($('#"+scriptName+"UserID'), 'User_Todo_Calendar.jsp?UserID='+$('#"+scriptName+"UserID').val())"});
                }

                String currentDate = AppHelper.currentDate();
                // Keeps the text before the first hyphen. For a year-month-day value that is the
                // year, which the year button uses to request the whole current year from January
                // 1 to December 31.
                String currentYear = currentDate.split("-")[0];

                // The script loads the calendar assets, then waits 1500 ms and initialises the
                // widget only if the plugin is present. The events feed uses rpMode 3 with the
                // resolved UserID written in at render time. Dragging is enabled only when access
                // 48 is granted, and resize or drop posts the new start and end with rpMode 5. The
                // custom year button swaps the first view container for the rpMode 1 year grid. A
                // parent height is set only outside single-window mode.
                AppHelper.appendText(builder,"<div id='"+scriptName+"todocalendar'></div>"+
                                "<script> \n" +
                                "loadFullCalenderJSCSS();\n" +
                                "setTimeout(function(){"+
                                "if(jQuery.fn.fullCalendar)"+
                                "{\n"+
                                "$('#"+scriptName+"todocalendar').fullCalendar({\n"+
                                "                       customButtons: {\n" +
                                "                           year_c: {\n" +
                                "                           text: 'year',\n" +
                                "                           click: function() {\n" +
                                " pU.loadUrl('User_Todo_Calendar.jsp?rpMode=1&_noUI=1&start="+currentYear+"-01-01&end="+currentYear+"-12-31&yearview=1&UserID='+$('#"+scriptName+"UserID').val(),$('#"+scriptName+"todocalendar').find('div.fc-view-container').eq(0)); \n" +
                                "                               }\n"+
                                "                           }\n"+
                                "                       }," +
                                "\t\t\theader: {\n" +
                        "\t\t\t\tright: 'prev,next today,year_c,month,agendaWeek,agendaDay,listWeek'\n" +
                        "\t\t\t}\n" +
                        ((!session.singleWindowMode)?",height: 'parent'\n":"")+
                        "\t\t\t,defaultView: 'month'\n" +
                        ",nowIndicator:true\n" +
                        "\t\t\t,editable: "+session.isAccessAllowed(48)+"\n" +
                        "                       ,businessHours: true\n" +
                        "\t\t\t,navLinks: true \n" +
                        "\t\t\t,eventLimit: true \n" +
                        "\t\t\t,events: {\n" +
                        "\t\t\t\turl: 'User_Todo_Calendar.jsp?rpMode=3&_noUI=1&UserID="+getUserID+"',\n" +
                        "\t\t\t\terror: function() {\n" +
                        "\t\t\t\t}\n" +
                        "\t\t\t}\n" +
                        "                       ,eventClick: function(event) {\n" +
                        " pU.alert(event.descfull);\n"+
                        "            return false;\n"+
                        "    }\n"+
                        ",eventResize: function(event, delta, revertFunc) {\n" +
                        "  $.ajax('User_Todo_Calendar.jsp?rpMode=5&_noUI=1&UserID="+getUserID+"&ID='+event.id+'&dstart='+event.start.format()+'&dstop='+event.end.format());\n" +
                        "    }"+
                        ",eventDrop: function(event, delta, revertFunc) {\n" +
                        "  $.ajax('User_Todo_Calendar.jsp?rpMode=5&_noUI=1&UserID="+getUserID+"&ID='+event.id+'&dstart='+event.start.format()+'&dstop='+event.end.format());\n" +
                        "    }"+
                        "\t\t});\n" +
                        "\t}\n"+
                        "} ,1500);\n"+
                        "</script>");




            }
            break;
            // Modes 1, 2 and 3 share one body. Only mode 3 changes the date filter, and the
            // yearview parameter alone decides whether HTML rows or JSON are produced.
            case 1://Fetch Json or yearview
            case 2://Fetch Json or yearview
            case 3://start and end date range
            {
                String getStart     =   AppHelper.getStringParam(request, "start");
                String getEnd       =   AppHelper.getStringParam(request, "end");

                //Remove time part
                if(getStart.contains("T"))
                {
                    getStart = getStart.split("T")[0];
                    getEnd = getEnd.split("T")[0];
                }

                // toIsoDate turns a missing or unparseable value into an empty string before the
                // zone conversion runs.
                getStart = AppHelper.convertDateZone(session.timeZoneOffset,toIsoDate(getStart),"");
                getEnd = AppHelper.convertDateZone(session.timeZoneOffset,toIsoDate(getEnd),"");

                int yearviewMode        = AppHelper.getIntParamValue(request,"yearview");

                //Allow UserID (picker) only if they can view others todo list
                int getUserID = 0;
                if (session.isAccessAllowed(495) || session.isAccessAllowed(496))
                {
                    getUserID = AppHelper.getIntParamValue(request,"UserID");
                }

                //Set default to current user if its not used/set
                if (getUserID == 0)
                {
                    getUserID = session.getUserId();
                }

                // Full task text is shown when viewing one's own list or with access 495. Viewing
                // another user with only 496 masks every title and description as "TASK".
                int seeFullDetails = 1;
                if (getUserID!=session.getUserId() && !session.isAccessAllowed(495))
                {
                    seeFullDetails = 0;
                }

                QueryInfo pager = AppHelper.createPager(request, session);
                String query = "SELECT "+pager.selectHint()+" `ID`,MONTH(`Date`) as `Month`, DATE_FORMAT(`Date`,'%I:%i %p %a, %b %d %Y') as `DateTime`,`Date`,DATE_FORMAT(`EndDate`,'%I:%i %p %a, %b %d %Y') as `EndDateTime`,`EndDate`, `Todo`"+
                        " FROM `todo` where `DateDone` is null"+
                        " and `UserID`='" + getUserID + "'" +
                        "   ";

                // Mode 3 matches a task that starts in the range, ends in the range, or starts
                // before the range's last day and ends after its first. The third clause catches a
                // task that spans the whole visible range. Appending 23:59:59 to the end date
                // includes tasks timed anywhere on the last day.
                if (rpMode == 3)//Search by dates range
                {
                    query += " and   (         (`Date` >= '" + getStart + "' and   `Date` <= '" + getEnd + " 23:59:59')"+
                                    "    or (`EndDate` >= '" + getStart + "' and   `EndDate` <= '" + getEnd + " 23:59:59')"+
                                    "    or (`Date` <= '" + getEnd + " 23:59:59' and   `EndDate` >= '" + getStart + "')"+
                                    ")";
                }
                else //Search by start date only
                {
                    // Modes 1 and 2 filter on the start date only, so a task that began before the
                    // range but is still running is not returned.
                    query += "and   `Date` BETWEEN '" + getStart + "' and '" + getEnd + " 23:59:59'";
                }

                // Ascending start order makes the year grid rows and the JSON array run
                // chronologically.
                query += " order by   `Date` ASC";

                // The pager's limit clause is appended, so a large result may be cut to one page
                // of rows.
                ResultSetWrapper rs = db.query(query+" "+pager.limitClause);

                // The year view opens a table whose header has a label column and twelve month
                // columns, each styled with the calendar's classes so it sits inside the widget's
                // view container.
                if (yearviewMode == 1)
                {
                    AppHelper.appendText(builder,"<div class=\"fc-view fc-agendaWeek-view fc-agenda-view\" style=\"\"><table class=\"\"><thead class=\"fc-head\"><tr><td class=\"fc-head-container fc-widget-header\"><div class=\"fc-row fc-widget-header\"><table class=\"\"><thead><tr><th class=\"fc-axis fc-widget-header\" style=\"width:200px\"></th><th class=\"fc-day-header fc-widget-header\" ><a >Jan</a></th><th class=\"fc-day-header fc-widget-header\" ><a >Feb</a></th><th class=\"fc-day-header fc-widget-header\" ><a >Mar</a></th><th class=\"fc-day-header fc-widget-header\" ><a >Apr</a></th><th class=\"fc-day-header fc-widget-header\" ><a >May</a></th><th class=\"fc-day-header fc-widget-header\" ><a >Jun</a></th><th class=\"fc-day-header fc-widget-header\" ><a >Jul</a></th><th class=\"fc-day-header fc-widget-header\" ><a >Aug</a></th><th class=\"fc-day-header fc-widget-header\" ><a >Sep</a></th><th class=\"fc-day-header fc-widget-header\" ><a >Oct</a></th><th class=\"fc-day-header fc-widget-header\" ><a >Nov</a></th><th class=\"fc-day-header fc-widget-header\" ><a >Dec</a></th></tr></thead></table></div></td></tr></thead><tbody class=\"fc-body\"><tr><td class=\"fc-widget-content\"><div class=\"fc-scroller fc-time-grid-container\" style=\"overflow: hidden scroll; height: 100%;\"><div class=\"fc-time-grid fc-unselectable\"><div class=\"fc-slats\"><table class=\"\"><tbody>");

                    while (rs.next())
                    {


                        // One row per task: the first cell shows the escaped or masked text. Only
                        // the column equal to the task's start month gets a coloured bar, with a
                        // tooltip of start TO end in the session's date format. A task starting in
                        // March and ending in May therefore shows a bar under March only.
                        AppHelper.appendText(builder,"<tr ><td class=\"fc-axis fc-time fc-widget-content\" style=\"width:200px;white-space: normal;text-align: left;\"><span> "+((seeFullDetails==1)?AppHelper.escapeHtml(rs.getString("Todo")):"TASK")+"</span></td>"+
                                "<td class=\"fc-widget-content\" style='vertical-align: bottom;'>"+((rs.getInt("Month")==1)?"<div style=\"background-color: #3a87ad; width:100%;height: 100%;\" title='"+AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("Date"))+" TO "+ AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("EndDate")) +"'></div>":"")+"</td>"+
                                "<td class=\"fc-widget-content\" style='vertical-align: bottom;'>"+((rs.getInt("Month")==2)?"<div style=\"background-color: #3a87ad; width:100%;height: 100%;\" title='"+AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("Date"))+" TO "+ AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("EndDate")) +"'></div>":"")+"</td>"+
                                "<td class=\"fc-widget-content\" style='vertical-align: bottom;'>"+((rs.getInt("Month")==3)?"<div style=\"background-color: #3a87ad; width:100%;height: 100%;\" title='"+AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("Date"))+" TO "+ AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("EndDate")) +"'></div>":"")+"</td>"+
                                "<td class=\"fc-widget-content\" style='vertical-align: bottom;'>"+((rs.getInt("Month")==4)?"<div style=\"background-color: #3a87ad; width:100%;height: 100%;\" title='"+AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("Date"))+" TO "+ AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("EndDate")) +"'></div>":"")+"</td>"+
                                "<td class=\"fc-widget-content\" style='vertical-align: bottom;'>"+((rs.getInt("Month")==5)?"<div style=\"background-color: #3a87ad; width:100%;height: 100%;\" title='"+AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("Date"))+" TO "+ AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("EndDate")) +"'></div>":"")+"</td>"+
                                "<td class=\"fc-widget-content\" style='vertical-align: bottom;'>"+((rs.getInt("Month")==6)?"<div style=\"background-color: #3a87ad; width:100%;height: 100%;\" title='"+AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("Date"))+" TO "+ AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("EndDate")) +"'></div>":"")+"</td>"+
                                "<td class=\"fc-widget-content\" style='vertical-align: bottom;'>"+((rs.getInt("Month")==7)?"<div style=\"background-color: #3a87ad; width:100%;height: 100%;\" title='"+AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("Date"))+" TO "+ AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("EndDate")) +"'></div>":"")+"</td>"+
                                "<td class=\"fc-widget-content\" style='vertical-align: bottom;'>"+((rs.getInt("Month")==8)?"<div style=\"background-color: #3a87ad; width:100%;height: 100%;\" title='"+AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("Date"))+" TO "+ AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("EndDate")) +"'></div>":"")+"</td>"+
                                "<td class=\"fc-widget-content\" style='vertical-align: bottom;'>"+((rs.getInt("Month")==9)?"<div style=\"background-color: #3a87ad; width:100%;height: 100%;\" title='"+AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("Date"))+" TO "+ AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("EndDate")) +"'></div>":"")+"</td>"+
                                "<td class=\"fc-widget-content\" style='vertical-align: bottom;'>"+((rs.getInt("Month")==10)?"<div style=\"background-color: #3a87ad; width:100%;height: 100%;\" title='"+AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("Date"))+" TO "+ AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("EndDate")) +"'></div>":"")+"</td>"+
                                "<td class=\"fc-widget-content\" style='vertical-align: bottom;'>"+((rs.getInt("Month")==11)?"<div style=\"background-color: #3a87ad; width:100%;height: 100%;\" title='"+AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("Date"))+" TO "+ AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("EndDate")) +"'></div>":"")+"</td>"+
                                "<td class=\"fc-widget-content\" style='vertical-align: bottom;'>"+((rs.getInt("Month")==12)?"<div style=\"background-color: #3a87ad; width:100%;height: 100%;\" title='"+AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("Date"))+" TO "+ AppHelper.formatDateInZone(session.timeZoneOffset,session.getDateFormat(), rs.getString("EndDate")) +"'></div>":"")+"</td>"+
                                "</tr>");
                    }

                    // Closes, in reverse order, every element opened by the year view header.
                    AppHelper.appendText(builder,"</tbody></table></div></div></div></td></tr></tbody></table></div>");
                }
                else//Default Month view
                {
                        //JSON Script data
                        int qcounter = 0;

                        AppHelper.appendText(builder,"[");
                        while (rs.next())
                        {
                            qcounter++;
                            // The title is cut to at most 20 characters: a 35-character task shows
                            // its first 20, while a 12-character one is kept whole. descfull keeps
                            // the full text for the click popup.
                            String title = (seeFullDetails == 1)?rs.getString("Todo").substring(0,Math.min(20, rs.getString("Todo").length())):"TASK";//for month view
                            String descfull = (seeFullDetails==1)?rs.getString("Todo"):"TASK";//Long desc for click popup
                            if (qcounter > 1)
                                AppHelper.appendText(builder,",");

                                // The keys match what the widget reads: id is sent back on resize
                                // or drop, start and end are converted with the session's offset,
                                // and descfull is shown by eventClick.
                                AppHelper.appendText(builder,"  {\n" +
                                        " \"id\": \"" + rs.getString("ID") + "\" "+
                                        ", \"title\": \"" + AppHelper.escapeJson(title)+ "\" " +
                                        ", \"start\": \"" + AppHelper.formatJsonDate(session.timeZoneOffset,rs.getString("Date")) + "\" " +
                                        ", \"end\": \"" + AppHelper.formatJsonDate(session.timeZoneOffset,rs.getString("EndDate")) + "\" " +
                                        ", \"descfull\": \"" + AppHelper.escapeJson(descfull) + "\" " +
                                        "  }");
                         }

                        AppHelper.appendText(builder,"]");
                }
                // Runs after either output branch, so the result set is closed whether HTML or
                // JSON was built.
                rs.close();
            }
            break;

            // Modes 4 and 5 share one body, and the page script sends 5. Nothing is appended to
            // the builder here, so the response body is left empty.
            case 4://update EDITABLE task months, time
            case 5://update EDITABLE task months, time
            {
                //Update Calendar EDITABLE area (access level)
                if (session.isAccessAllowed(48))
                {
                    // Without a dstart parameter no update is attempted.
                    if (AppHelper.isNotBlank(AppHelper.getParamText(request, "dstart")))
                    {
                        int taskIDInt = AppHelper.getIntParamValue(request,"ID");
                        String getDstart = AppHelper.getDateParam(request, session, "dstart");
                        String getDstop = AppHelper.getDateParam(request, session, "dstop");

                        // Requires a positive task ID and a non-empty parsed start. dstop is not
                        // checked and is written as given.
                        if(taskIDInt > 0 && !getDstart.isEmpty())
                        {
                             //Update Only if owner
                            String updatetQuery = "update `todo` set "+
                                        " `Date` = '"+getDstart+"'" +
                                        ", `EndDate` = '"+getDstop+"'" +
                                        " where `ID`="+taskIDInt+""+
                                        " and `UserID`='"+session.getUserId()+"'";
                            // The WHERE clause uses the session user, not the UserID sent by the
                            // script, so a drag on another user's calendar matches no rows even
                            // with access 48.
                            db.executeUpdate(updatetQuery);
                        }

                    }
                }
            }
            break;

        }

        // Every mode ends here, handing the translated title, the built content and rpMode to the
        // shared output writer.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session,"Task Calendar"), builder, rpMode);
    }


    // Returns an empty string for null. Otherwise it trims the value and parses it as an ISO
    // year-month-day date, returning the same form. A value with a time part or any other pattern
    // fails parsing and also yields an empty string, so callers always get a string and never an
    // exception.
    private static String toIsoDate(String value)
    {
        if (value == null)
        {
            return "";
        }
        try
        {
            return LocalDate.parse(value.trim()).toString();
        }
        catch (DateTimeParseException e)
        {
            return "";
        }
    }


    @Override
    public String getServletInfo()
    {
        // Returns the same name used in the servlet's annotation.
        return "User_Todo_Calendar";
    }
}
