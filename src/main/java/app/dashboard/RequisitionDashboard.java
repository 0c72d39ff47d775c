/*
 * Renders a dashboard fragment listing the ten most recent requisitions as an HTML table, with a
 * details link on the description, the total amount, a status icon, priority, deadline,
 * department, requester and user id. A filter map is built from the location parameter and the
 * session's access rights, and DefaultReport.requisitionSelect turns it into the select clause.
 * Rows are read newest first and appended to one buffer. The buffer is written to the response
 * only after the content type and the optional caching header are set.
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

@WebServlet(name = "Dash_Requisitionview", urlPatterns = { "/Dash_Requisitionview", "/Dash_Requisitionview.jsp" })

public class RequisitionDashboard extends BaseServlet{
  @Override
  public void renderPage(
    HttpServletRequest request,
    HttpServletResponse response,
    DbConnector db,
    SessionSettings session
  ) throws IOException {
    // Both checks run before anything is appended to the buffer, so no table markup is built for a
    // request that fails them.
    AppHelper.checkSession(request, response, session, db, 2);
    AppHelper.checkModulePrivilege(
      request,
      session,
      db,
      "56,57,58,64",
      false,
      false
    );
    StringBuilder _sb = new StringBuilder();
    String _td = "";
    AppHelper.getScriptName(request);
    AppHelper.appendHtml(
      _sb,
      "<div class=\"table-responsive\"><table   class=\"table table-condensed table-striped table-hover\" ><thead>       <tr><th>" +
      AppHelper.translate(session, "Description") +
      "</th>" +
      "<th>" +
      AppHelper.translate(session, "Amount") +
      "</th>" +
      "<th>" +
      AppHelper.translate(session, "Status") +
      "</th>" +
      "<th>" +
      AppHelper.translate(session, "Priority") +
      "</th>" +
      "<th>" +
      AppHelper.translate(session, "DeadLine") +
      "</th>" +
      "<th>" +
      AppHelper.translate(session, "Dept") +
      "</th>" +
      "<th>" +
      AppHelper.translate(session, "Requester") +
      "</th>" +
      "<th>UID</th>" +
      "       </tr>" +
      "</thead>" +
      "       <tbody>"
    );

    // Keys are the filter names read by requisitionSelect. A value is only put when it is
    // non-blank, so a missing key leaves that filter out of the query.
    Map<String, String> map = new HashMap<>();
    String loc = AppHelper.locationFilterValue(
      request,
      session,
      db,
      "64,57"
    );
    if (AppHelper.isNotBlank(loc)) map.put("LocationID", loc);
    if (AppHelper.isNotBlank(session.allowedLocations)) map.put(
      "LocationIDs",
      session.allowedLocations
    );
    // without wider access only the user's own requisitions are listed
    if (!session.isAccessAllowedCsv("64,57,58")) map.put(
      "UserID",
      session.getUserId() + ""
    );
    // This runs after the request's location was stored under the same key. For a user without
    // access to "64,57" it overwrites that value with the session's own location id, so the
    // location parameter cannot widen what they see.
    if (!session.isAccessAllowedCsv("64,57")) map.put(
      "LocationID",
      session.getLocationId() + ""
    );

    // Ordering by ID descending with limit 10 keeps the ten highest IDs. With fewer matching rows,
    // the table just has fewer lines.
    String query = "SELECT " + DefaultReport.requisitionSelect(map);
    ResultSetWrapper rs = db.query(query + " order by `ID` desc limit 10 ");
    int currStriped = 0;
    int rn = 0;
    while (rs.next()) {
      if (currStriped == 1) {
        currStriped = 0;
      } else {
        currStriped = 1;
      }
      rn++;

      // Amount is UnitPrice times Qty to two digits. For example, 12.5 × 4 shows 50.00, prefixed
      // by the currency entity for the row's Currency index.
      AppHelper.appendHtml(
        _sb,
        "<tr><td><a title=\"Details\" href=\"Fin_RequisitionViewDetails.jsp?_durl=1&ID=" +
        rs.getString("ID") +
        "\">" +
        AppHelper.escapeHtml(rs.getString("Description")) +
        "</a></td>" +
        "<td>" +
        session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) +
        " " +
        AppHelper.formatAmountDigits(
          rs.getRoundedDouble("UnitPrice") * (double) rs.getInt("Qty"),
          2
        ) +
        "</td>" +
        "<td>"
      );

      // Status 1 shows the approved tick and -1 the cancelled cross. Any other value, including 0,
      // falls through to the pending icon.
      if (rs.getInt("Status") == 1) {
        AppHelper.appendHtml(
          _sb,
          "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>"
        );
      } else if (rs.getInt("Status") == -1) {
        AppHelper.appendHtml(
          _sb,
          "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />"
        );
      } else {
        AppHelper.appendHtml(
          _sb,
          "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>"
        );
      }

      // Priority 1 is Low and 2 is Medium. Every other value, such as 0 or 3, shows High. The
      // deadline cell formats DeadLine with the session's time zone offset and date format, and
      // DateTime_ is passed alongside it.
      AppHelper.appendHtml(
        _sb,
        "</td><td>" +
        (rs.getInt("Priority") == 1
            ? "Low"
            : rs.getInt("Priority") == 2 ? "Medium" : "High") +
        "</td>" +
        "<td>" +
        AppHelper.formatDate(
          session.timeZoneOffset,
          session.getDateFormat(),
          rs.getString("DeadLine"),
          rs.getString("DateTime_")
        ) +
        "</td>" +
        "<td>" +
        AppHelper.escapeHtml(rs.getString("Depts")) +
        "</td>" +
        "<td>" +
        AppHelper.escapeHtml(rs.getString("Requester")) +
        "</td>" +
        "<td>" +
        rs.getString("UserID") +
        "</td>" +
        "       </tr>"
      );
    }
    rs.refreshRows();
    AppHelper.appendHtml(_sb, "</tbody>     </table></div>");
    AppHelper.setHtmlContentType(response);
    // The caching header is added only when the session's cacheDynamic flag is set, and it is set
    // before the writer is fetched and the buffer printed.
    if (session.cacheDynamic) AppHelper.setCache5Minutes(response);
    AppHelper.printBuilder(response.getWriter(), _sb);
  }
  @Override
  public String getServletInfo() {
    return "Dash_Requisitionview";
  }
}
