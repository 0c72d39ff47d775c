/*
 * Lists staff with a birthday today and, in a second table, those with a birthday this month, each
 * with a total row. A single filter map holding status, location and today's month-day and month
 * is passed to both DefaultReport select builders. Each table, heading included, is written only
 * when its query returns rows, so a day with no birthdays gives no output for that section. Names
 * become links to the staff details page only when the session allows it, and the buffer is
 * written out once at the end.
 */
package app.dashboard;

import app.db.DbConnector;
import java.io.IOException;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Dash_StaffBirthDay", urlPatterns = { "/Dash_StaffBirthDay", "/Dash_StaffBirthDay.jsp" })

public class StaffBirthDayDashboard extends BaseServlet{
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
      "173",
      false,
      false
    );
    StringBuilder _sb = new StringBuilder();
    String _td = "";
    AppHelper.getScriptName(request);
    String loc = AppHelper.locationFilter(request, session, db);
    Map<String, String> map = new HashMap<>();
    // Status is fixed at 1 for both queries. The location keys are added only when non-blank.
    map.put("Status", "1");
    if (AppHelper.isNotBlank(loc)) map.put("LocationID", loc);
    if (AppHelper.isNotBlank(session.allowedLocations)) map.put(
      "LocationIDs",
      session.allowedLocations
    );
    // Both date keys go into the one shared map. On a given day the MM-dd value is something like
    // 03-14 and the MM value is 03.
    map.put("MonthDay", AppHelper.formatToday("MM-dd"));
    map.put("Month", AppHelper.formatToday("MM"));
    // names link to the staff details page only with access to it
    boolean sdetails = session.isAccessAllowed(175);

    // currStriped flips before each row, so the first row gets strpd[1], which is "even", the
    // second "odd", and so on alternately.
    String[] strpd = { "odd", "even" };
    int currStriped = 0;
    int rn = 0;
    ResultSetWrapper rs = db.query(
      "SELECT " + DefaultReport.selectBirthdaysOnDay(map)
    );
    // The row count is checked before iterating, so the Today heading and table are skipped
    // entirely when the query is empty.
    if (rs.getRowCount() > 0) {
      AppHelper.appendHtml(
        _sb,
        "<h3 class=\"left\">" +
        AppHelper.translate(session, "Today") +
        "</h3>" +
        "<table class=\" table table-condensed table-striped table-hover\" >" +
        "   \t<thead>" +
        "       <tr>" +
        "<th>" +
        AppHelper.translate(session, "Name") +
        "</th>" +
        "<th>" +
        AppHelper.translate(session, "Dept") +
        "</th>" +
        "       </tr>" +
        "       </thead>" +
        "       <tbody>"
      );
      while (rs.next()) {
        if (currStriped == 1) {
          currStriped = 0;
        } else {
          currStriped = 1;
        }
        rn++;
        String fullName =
          "<a href='Admin_StaffDetails.jsp?_durl=1&ID=" +
          rs.getString("ID") +
          "' title='View Info'>" +
          rs.getString("FullName") +
          "</a>";
        // Without access to the details page, the plain FullName replaces the link built just
        // above.
        if (!sdetails) fullName = rs.getString("FullName");
        AppHelper.appendHtml(
          _sb,
          "<tr class=\"" +
          strpd[currStriped] +
          "\">" +
          "<td>" +
          fullName +
          "</td>" +
          "<td>" +
          rs.getString("Depts") +
          "</td>" +
          "\t\t   </tr>"
        );
      }
      rs.refreshRows();
      // rn counts the rows written. For example, three birthdays today give a footer Total of 3.
      AppHelper.appendHtml(
        _sb,
        "</tbody>   \t<tfoot>" +
        "       <tr><th>" +
        AppHelper.translate(session, "Total") +
        "</th>" +
        "<th>" +
        rn +
        "</th>" +
        "       </tr>" +
        "       </tfoot>" +
        "     </table>"
      );
    }

    // Both counters are reset so the month table restarts its striping at "even" and counts its
    // own rows from zero.
    currStriped = 0;
    rn = 0;
    // rs is reused for the month query. The map still holds the same keys given to the day query.
    rs = db.query("SELECT " + DefaultReport.selectBirthdaysInMonth(map));

    if (rs.getRowCount() > 0) {
      AppHelper.appendHtml(
        _sb,
        "<h3 class=\"left\">" +
        AppHelper.translate(session, "This Month") +
        "</h3>" +
        "<table class=\" table table-condensed table-striped table-hover\" >" +
        "   \t<thead>" +
        "       <tr>" +
        "<th>" +
        AppHelper.translate(session, "Date") +
        "</th>" +
        "<th>" +
        AppHelper.translate(session, "Name") +
        "</th>" +
        "<th>" +
        AppHelper.translate(session, "Dept") +
        "</th>" +
        "       </tr>" +
        "       </thead>" +
        "       <tbody>"
      );
      while (rs.next()) {
        if (currStriped == 1) {
          currStriped = 0;
        } else {
          currStriped = 1;
        }
        rn++;
        String fullName =
          "<a href='Admin_StaffDetails.jsp?_durl=1&ID=" +
          rs.getString("ID") +
          "' title='View Info'>" +
          rs.getString("FullName") +
          "</a>";
        if (!sdetails) fullName = rs.getString("FullName");
        AppHelper.appendHtml(
          _sb,
          "<tr class=\"" +
          strpd[currStriped] +
          "\">" +
          "<td>" +
          rs.getString("DayOfBirth") +
          "</td>" +
          "<td>" +
          fullName +
          "</td>" +
          "<td>" +
          rs.getString("Depts") +
          "</td>" +
          "\t\t   </tr>"
        );
      }
      rs.refreshRows();
      // The count cell spans two columns because the month table has three columns, Date, Name and
      // Dept, against the day table's two.
      AppHelper.appendHtml(
        _sb,
        "</tbody>   \t<tfoot>" +
        "       <tr><th>" +
        AppHelper.translate(session, "Total") +
        "</th>" +
        "<th colspan=\"2\" >" +
        rn +
        "</th>" +
        "       </tr>" +
        "       </tfoot>" +
        "     </table>"
      );
    }
    AppHelper.setHtmlContentType(response);
    if (session.cacheDynamic) AppHelper.setCache5Minutes(response);
    AppHelper.printBuilder(response.getWriter(), _sb);
  }
  @Override
  public String getServletInfo() {
    return "Dash_StaffBirthDay";
  }
}
