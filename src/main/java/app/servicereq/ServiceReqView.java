/*
 * Serves a service-requirement page that shows either a search form or a paged list of matching
 * requirements, chosen by the rpMode request parameter. Modes 1 to 3 fall through to one shared
 * path. That path builds a filter map from the optional ServiceID and Name parameters, runs the
 * main query with the pager's hint and limit clause, and walks the rows. Mode 1 writes an HTML
 * table with a nested table of raw materials per row, taken from a second query. Mode 2 writes XML
 * result elements inside a data element. Every branch fills one StringBuilder, which writeOutput
 * sends together with a title built from the session's labels.
 */
package app.servicereq;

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

@WebServlet(name = "ServiceReq_View", urlPatterns = {"/ServiceReq_View", "/ServiceReq_View.jsp"})
public class ServiceReqView
    extends BaseServlet {

  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector conn, SessionSettings session)
      {

    // The page id and the id after it form the module list, so 236 gives "236,237" for the access
    // check.
    int pageId = 236;

    String moduleIds = pageId + "," + (pageId + 1) + "";

    // The session and module access are checked before any parameter is read or any query runs.
    AppHelper.checkSession(request, response, session, conn);

    AppHelper.checkModuleAccess2(request, session, conn, moduleIds, true);

    String myPage = AppHelper.getScriptName(request);
    String apParamVal = "";
    StringBuilder sb = new StringBuilder();

    // Modes 4 and 5 produce no content, and 0 or any unlisted value renders the search form.
    int totalRecords = 0, rpMode = AppHelper.getIntParam(request, "rpMode"); // 0:view-html, 1:prev-html, 2:xml

    switch (rpMode) {
      case 1:

      case 2:

      case 3:

        // A parameter is read only when it is present, otherwise it becomes an empty string, and
        // the blank checks below then keep it out of the filter map.
        String ServiceID = AppHelper.isPresent(AppHelper.getRequestParam(request, "ServiceID")) ? AppHelper.getParam(request, "ServiceID") : "";
        String Name =  AppHelper.isPresent(AppHelper.getRequestParam(request, "Name")) ? AppHelper.getParam(request, "Name") : "";

        // Only filters that are actually set reach DefaultReport.buildServiceRequirementQuery, so
        // an empty map asks the builder for an unfiltered list.
        Map<String, String> whereParams = new HashMap<String, String>();

        if (AppHelper.isNotBlank(ServiceID)) {
          whereParams.put("ServiceID", ServiceID);
        }

        if (AppHelper.isNotBlank(Name)) {
          whereParams.put("Name", Name);
        }

        // pager start
        QueryInfo qi = AppHelper.createPager(request, session);

        // The statement is "SELECT " plus the pager's select hint, the built body and the pager's
        // limit clause, and computeTotals and the XML page navigation both get this same string.
        String getQry = "SELECT " + qi.selectHint() + DefaultReport.buildServiceRequirementQuery(whereParams) + " " + qi.limitClause;

        ResultSetWrapper rs = conn.query(getQry);

        totalRecords = 0;

        AppHelper.computeTotals(session, conn, qi, getQry);

        // Mode 1 opens the scrolling table and its header before the row loop, and closing tags
        // are appended after it.
        if (rpMode == 1) {
          AppHelper.appendHtml(
              sb,
              "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                  + "<thead>"
                  + "<tr>"
                  + "<th st=\"1\">" + session.getServiceLabel() + " ID</th>  "
                  + "<th st=\"0\"> Name</th>             "
                  + "<th st=\"2\">" + AppHelper.translate(session, "Base Qty") + "</th>"
                  + "<th st=\"0\">" + session.getMaterialLabel() + " -Qty </th>" + "<th st=\"1\">" + AppHelper.translate(session, "Registered By") + "</th>"
                  + "<th st=\"4\"> Date/Time</th>" + "</tr>" + "</thead>" + "<tbody>");
        }

        if (rpMode == 2) {
          AppHelper.appendHtml(sb, "<data>" + AppHelper.buildPageNavXml(session, conn, qi, getQry));
        }

        // Copy permission is looked up once, before the loop, and every row's duplicate link is
        // then shown or left out by it.
        boolean accessAllowed = session.isAccessAllowed(236);
        int rawCount = 0;
        while (rs.next()) {
          totalRecords++;

          if (rpMode == 1) {
            AppHelper.appendHtml(
                sb,
                "<tr><td>" + rs.getString("ServiceID")
                    + "<a href=\"ServiceReq_Create.jsp?ServiceID=" + rs.getString("ServiceID") + "&BaseQty=" + rs.getString("BaseQty") + "\" "
                    + "title=\"Edit " + AppHelper.translate(session, session.getServiceLabel() + " " + session.getMaterialLabel() + " Requirement  for " + session.getServiceLabel()) + " ID:"
                    + rs.getString("ServiceID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>"
                    + (accessAllowed ? " <a href=\"ServiceReq_Copy.jsp?_durl=1&ServiceID=" + rs.getString("ServiceID") + "&BaseQty=" + rs.getString("BaseQty")
                        + "\" " + "title=\"" + AppHelper.translate(session, "Duplicate " + session.getServiceLabel() + " " + session.getMaterialLabel() + " Requirement") + "\"><i class=\"taskicon fa fa-clone\"/></a>" : "")
                    + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("Name")) + "</td>" + "<td>" + rs.getString("BaseQty") + "</td>" + "<td>");

            AppHelper.appendHtml(sb, "       <table  class=\"table table-condensed table-striped\"   >       \t<tbody>");

            // RIDs and RQtys are comma lists matched by position: RIDs "4,9" with RQtys "2,5"
            // gives the map 4→2 and 9→5. The loop runs over the length of the id list, so the
            // quantity list must be at least as long.
            String RIDs = rs.getString("RIDs");

            String RQtys = rs.getString("RQtys");

            String[] RIDsArry = AppHelper.splitList(",", RIDs);

            String[] RQtysArry = AppHelper.splitList(",", RQtys);

            ResultSetWrapper rsRaw;
            rawCount = 0;
            int rawLen = AppHelper.lengthOf(RIDsArry);

            Map<String, String> qtyById = new HashMap<String, String>();
            for (int y = 0; y < rawLen; y++) {
              qtyById.put(RIDsArry[y], RQtysArry[y]);
            }

            // The material rows for this requirement are fetched by their ids. Each quantity is
            // then looked up by the row's ID text, so that text must equal the split list entry
            // exactly.
            getQry = "select * from `rawmaterials` where `ID` in (" + RIDs + ")";
            rsRaw = conn.query(getQry);
            while (rsRaw.next()) {

              rawCount++;

              AppHelper.appendHtml(
                  sb,
                  "<tr><td>" + AppHelper.escapeHtml(rsRaw.getString("Name")) + "</td>" + "<td>" + AppHelper.formatQuantityValue(qtyById.get(rsRaw.getString("ID")), rsRaw.getString("Measure")) + "</td>" + "</tr>\t\n");

            }
            rsRaw.refreshRows();
            rsRaw = null;

            AppHelper.appendHtml(sb, "</tbody></table>");

            AppHelper.appendHtml(
                sb,
                "</td>" + "<td>" + rs.getString("UserID") + " : " + session.getUserFirstName(rs.getInt("UserID")) + "</td>" + "<td>"
                    + AppHelper.formatDateTimeValueOr(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime"), "") + "</td>" + "</tr>");
          }

          if (rpMode == 2) {

            // SN is the running row count, so the first result has SN="1". Name is XML-escaped,
            // and the other attributes are written as returned.
            AppHelper.appendHtml(sb, "<Result SN=\"" + totalRecords + "\" " + "ServiceID=\"" + rs.getString("ServiceID") + "\" " + "Name=\"" + AppHelper.escapeXml(rs.getString("Name"))
                + "\" " + "DateTime=\"" + AppHelper.formatDateTimeValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime")) + "\" " + "BaseQty=\""
                + rs.getString("BaseQty") + "\" " + "UserID=\"" + rs.getString("UserID") + "\" " + "/>\t");

          }

        }

        // <end> page loop

        if (rpMode == 1) {
          // The table is closed, then the page selector and the total-records line follow.
          AppHelper.appendHtml(sb, "</tbody></table></div>");
          AppHelper.appendHtml(sb, AppHelper.pageSelectDefault(session, conn, qi, getQry));

          AppHelper.appendHtml(sb, AppHelper.pagerTotalsHtml(session, qi, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"),
              AppHelper.formatCount(totalRecords)));
        }
        if (rpMode == 2) {

          // The Totals element closes the data element that was opened before the loop.
          AppHelper.appendHtml(sb, "<Totals TotalRecords=\"" + AppHelper.formatCount(totalRecords) + "\"/>" + "</data>");

        }

        rs.refreshRows();

        break;

      case 4:

      case 5:
        // Need to Do Something
        break;

      case 0:

      default:

        // The search form has a service picker and a Name field, both filled from the request
        // values when present, and it posts back to this page's script name.
        AppHelper.appendSearchHeader(sb, session, myPage);

        AppHelper.appendPickerField(
            sb,
            session,
            "servicepicker",
            "ServiceID",
            AppHelper.isPresent(AppHelper.getRequestParam(request, "ServiceID")) ? AppHelper.getParam(request, "ServiceID") : "",
            AppHelper.translate(session, session.getServiceLabel()));

        AppHelper.appendTextField(sb, session, "Name", AppHelper.isPresent(AppHelper.getRequestParam(request, "Name")) ? AppHelper.getParam(request, "Name") : "", AppHelper.translate(session, "Name"));

        AppHelper.appendSearchFooter(sb, session, myPage);

        break;

    }

    // This call runs for every mode, and for modes 4 and 5 the builder is still empty.
    AppHelper.writeOutput(request, response, conn, session, AppHelper.translate(session, "View") + " " + session.getServiceLabel() + " " + session.getMaterialLabel() + " " + AppHelper.translate(session, "Requirements"), sb, rpMode);

  }

  @Override
  public String getServletInfo() {
    return "ServiceReq_View";
  }
}
