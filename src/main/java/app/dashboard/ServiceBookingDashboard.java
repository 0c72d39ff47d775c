/*
 * Emits an empty div and a script that loads the calendar assets and, after 1500 ms, turns the div
 * into a non-editable FullCalendar opening on the week agenda. Its events come from
 * ServiceBooking_ViewChart.jsp, and clicking an event opens the booking details for that event's
 * id. No database query runs here; the server only writes this markup after the session and module
 * checks.
 */
package app.dashboard;

import app.db.DbConnector;
import java.io.IOException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_ServiceBooking", urlPatterns = { "/Dash_ServiceBooking", "/Dash_ServiceBooking.jsp" })

public class ServiceBookingDashboard extends BaseServlet{
  @Override
  public void renderPage(
    HttpServletRequest request,
    HttpServletResponse response,
    DbConnector db,
    SessionSettings session
  ) throws IOException {
    AppHelper.checkSession(request, response, session, db, 2);
    AppHelper.checkModuleAccess(
      request,
      session,
      db,
      "164",
      false,
      false
    );
    StringBuilder _sb = new StringBuilder();
    String _td = "";
    // Prefixing the div id with pre lets the jQuery selector inside the script match only this
    // page's calendar element.
    String pre = AppHelper.getScriptName(request);

    // The 1500 ms timeout is the only thing placing the fullCalendar call after
    // loadFullCalenderJSCSS. The events error callback is empty, so a failed event request shows
    // no message.
    AppHelper.appendHtml(
      _sb,
      "<div id='" +
      pre +
      "sbookcalendar'></div>" +
      "<script> \n" +
      "loadFullCalenderJSCSS();\n" +
      "setTimeout(function(){" +
      "$('#" +
      pre +
      "sbookcalendar').fullCalendar({\n" +
      "\t\t\theader: {\n" +
      "\t\t\t\tright: 'month,agendaWeek,agendaDay,listWeek'\n" +
      "\t\t\t}\n" +
      "\t\t\t,defaultView: 'agendaWeek'\n" +
      ",nowIndicator:true\n" +
      "\t\t\t,editable: false\n" +
      "                       ,businessHours: true\n" +
      "\t\t\t,navLinks: true \n" +
      "\t\t\t,eventLimit: true \n" +
      "\t\t\t,events: {\n" +
      "\t\t\t\turl: 'ServiceBooking_ViewChart.jsp?rpMode=3&_noUI=1&self=1',\n" +
      "\t\t\t\terror: function() {\n" +
      "\t\t\t\t}\n" +
      "\t\t\t}\n" +
      "                       ,eventClick: function(event) {\n" +
      "            pU.load_atag_url('ServiceBooking_Details.jsp?_durl=1&ID='+event.id,event.title);\n" +
      "            return false;\n" +
      "    }\n" +
      "\t\t});\n" +
      "} ,1500);\n" +
      "</script>"
    );

    AppHelper.setHtmlContentType(response);
    // The fragment gets the same optional five-minute caching as the other dashboards when
    // cacheDynamic is set.
    if (session.cacheDynamic) AppHelper.setCache5Minutes(response);
    AppHelper.printBuilder(response.getWriter(), _sb);
  }

  @Override
  public String getServletInfo() {
    return "Dash_ServiceBooking";
  }
}
