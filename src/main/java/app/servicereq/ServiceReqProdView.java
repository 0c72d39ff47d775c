/*
 * Lists service product requirements with search filters, paging and two output formats. The
 * default mode renders a search form with a service picker and a Name field. Modes 1 and 2 build
 * the listing query from those filters, page it, and read the same result set. Mode 1 writes it as
 * an HTML table and mode 2 as an XML data document. In the HTML table, each requirement row embeds
 * a nested table of its products and quantities, looked up from the parallel PIDs and PQtys lists,
 * along with edit and duplicate links. Mode 3 runs the query but appends nothing, and modes 4 and
 * 5 go straight to writeOutput.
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

@WebServlet(name = "ServiceReqProd_View", urlPatterns = {"/ServiceReqProd_View", "/ServiceReqProd_View.jsp"})
public class ServiceReqProdView extends BaseServlet {

    @Override
    public void renderPage(final HttpServletRequest req, final HttpServletResponse res, final DbConnector dbCon, final SessionSettings session) {

        //check if login is available
        AppHelper.checkSession(req, res, session, dbCon);
        // Access is checked against the two module codes 263 and 264; 263 is checked again below
        // to decide whether the duplicate link appears.
        AppHelper.checkModuleAccess2(req, session, dbCon, "263,264", true);
        final String vJspName = AppHelper.getScriptName(req);
        String q = "";
        int tcount = 0;
        String fieldValue = "";
        StringBuilder sb = new StringBuilder();
        final int viewType = AppHelper.getRpMode(req, "rpMode");
        final QueryInfo qinfo;
        switch (viewType) {
            case 1:
            case 2:
            case 3:
                // search parameters where needed
                final String searchServiceID = (AppHelper.hasValue(AppHelper.getParamValue(req, "ServiceID"))) ? AppHelper.getParamText(req, "ServiceID") : "";
                final String searchName = (AppHelper.hasValue(AppHelper.getParamValue(req, "Name"))) ? AppHelper.getParamText(req, "Name") : "";

                final Map<String, String> filterMap = new HashMap<>();

                if (AppHelper.isNotBlankText(searchServiceID)) {
                    filterMap.put("ServiceID", searchServiceID);
                }
                if (AppHelper.isNotBlankText(searchName)) {
                    filterMap.put("Name", searchName);
                }
                // The pager supplies the select clause and the limit clause for the current page,
                // and DefaultReport supplies the filtered query body. The final query is therefore
                // SELECT, then the select clause, then the body, then the limit.
                qinfo = AppHelper.createPager(req, session);
                q = "SELECT " + qinfo.getSelectClause()
                        + DefaultReport.buildServiceRequirementProdQuery(filterMap);
                q = q + " " + qinfo.limitClause;
                final ResultSetWrapper rs = dbCon.query(q);

                // get the total no. of records
                AppHelper.computeTotals(session, dbCon, qinfo, q);

                // The opening markup depends on the mode: mode 1 opens the HTML table, and mode 2
                // opens a data element followed by page navigation XML.
                switch (viewType) {
                    case 1:
                        AppHelper.appendHtml(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                + "<thead><tr><th st=\"1\">" + session.getServiceLabel() + " ID</th>  "
                                + "<th st=\"0\"> Name</th>             "
                                + "<th st=\"2\">" + AppHelper.translateText(session, "Base Qty") + "</th>"
                                + "<th st=\"0\">" + session.getProductLabel() + " -Qty </th>"
                                + "<th st=\"1\">" + AppHelper.translateText(session, "Registered By") + "</th>"
                                + "<th st=\"4\"> Date/Time</th>"
                                + "</tr>"
                                + "</thead>" + "<tbody>");
                        break;
                    case 2:
                        AppHelper.appendHtml(sb, "<data>" + AppHelper.buildPageNavXml(session, dbCon, qinfo, q));

                        break;
                }
                // Permission 263 is read once before the loop and decides, for every row, whether
                // the duplicate link to ServiceReqProd_Copy.jsp is added.
                final boolean addAllowed = session.isAccessAllowed(263);

                while (rs.next()) {
                    // tcount counts only the rows of this page, since the query carries the limit
                    // clause, and the totals at the end report this count.
                    tcount++;
                    switch (viewType) {
                        case 1:
                            // The ServiceID cell holds an edit link to ServiceReqProd_Create.jsp
                            // and, when allowed, a duplicate link carrying _durl=1. Both links
                            // pass ServiceID and BaseQty in the query string.
                            AppHelper.appendHtml(sb, "<tr><td>" + rs.getString("ServiceID") + "<a href=\"ServiceReqProd_Create.jsp?ServiceID="
                                    + rs.getString("ServiceID") + "&BaseQty=" + rs.getString("BaseQty") + "\" title=\"Edit "
                                    + AppHelper.translateText(session, session.getServiceLabel()
                                            + " " + session.getProductLabel() + " Requirement  for "
                                            + session.getServiceLabel()) + " ID:" + rs.getString("ServiceID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" + ((addAllowed) ? " "
                                    + "<a href=\"ServiceReqProd_Copy.jsp?_durl=1&ServiceID="
                                    + rs.getString("ServiceID") + "&BaseQty=" + rs.getString("BaseQty") + "\" title=\""
                                    + AppHelper.translateText(session, "Duplicate " + session.getServiceLabel()
                                            + " " + session.getProductLabel() + " Requirement") + "\"><i class=\"taskicon fa fa-clone\"/></a>" : "") + "</td>"
                                    + "<td>" + AppHelper.escapeHtml(rs.getString("Name")) + "</td>" + "<td>" + rs.getString("BaseQty") + "</td>"
                                    + "<td>");

                            AppHelper.appendHtml(sb, "       <table  class=\"table table-condensed table-striped\"   > "
                                    + "      \t<tbody>");
                            // PIDs and PQtys are parallel comma separated lists paired by
                            // position; for example, PIDs "4,8" with PQtys "1,3" map product 4 to
                            // 1 and product 8 to 3.
                            final String vpids = rs.getString("PIDs");
                            final String vpqtys = rs.getString("PQtys");
                            final String[] sdarr = AppHelper.splitValues(",", vpids);
                            final String[] sdarr2 = AppHelper.splitValues(",", vpqtys);
                            int pcount = 0;
                            final int svsize = AppHelper.sizeOf(sdarr);

                            // product id -> quantity
                            Map<String, String> qtyById = new HashMap<String, String>();
                            for (int iv = 0; iv < svsize; iv++) {
                                qtyById.put(sdarr[iv], sdarr2[iv]);
                            }
                            // Each requirement row runs its own IN query for its products. Rows
                            // come back in database order, unknown IDs produce no line, and a null
                            // PIDs becomes IN (NULL), which matches nothing.
                            q = "select * from `products` where `ID` in (" + quotedList(vpids) + ")";
                            final ResultSetWrapper rs2 = dbCon.query(q);
                            while (rs2.next()) {
                                pcount++;

                                // The quantity is looked up by the product's ID and formatted
                                // together with that product's Measure.
                                AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.escapeHtml(rs2.getString("Name")) + "</td>"
                                        + "<td>" + AppHelper.formatQuantityUnit(qtyById.get(rs2.getString("ID")), rs2.getString("Measure")) + "</td>"
                                        + "</tr>\t\n");
                            }

                            rs2.refreshRows();
                            qtyById = null;

                            AppHelper.appendHtml(sb, "</tbody></table>");

                            // The registered-by cell shows the stored user ID and the first name
                            // the session resolves for it. The date uses the session's time zone
                            // offset and date format.
                            AppHelper.appendHtml(sb, "</td><td>" + rs.getString("UserID") + " : " + session.getUserFirstName(rs.getInt("UserID")) + "</td>" + "<td>"
                                    + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime"), "")
                                    + "</td>" + "</tr>");

                            break;
                        case 2:
                            // Mode 2 writes one self-closing Result element per row, numbered by
                            // tcount, and its product lists are not included.
                            AppHelper.appendHtml(sb, "<Result SN=\"" + tcount + "\" "
                                    + "ServiceID=" + "\""
                                    + rs.getString("ServiceID") + "\" "
                                    + "Name=" + "\""
                                    + AppHelper.escapeXml(rs.getString("Name")) + "\" "
                                    + "DateTime=" + "\""
                                    + AppHelper.formatDateTimeValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime")) + "\" "
                                    + "BaseQty=" + "\""
                                    + rs.getString("BaseQty") + "\" "
                                    + "UserID=" + "\""
                                    + rs.getString("UserID") + "\" "
                                    + "/>\t");
                            break;
                    }
                }

                // The closing markup mirrors the opening switch: mode 1 adds the page selector and
                // a record total, and mode 2 writes a Totals element before closing the data
                // element.
                switch (viewType) {
                    case 1:
                        AppHelper.appendHtml(sb, "</tbody></table></div>");
                        AppHelper.appendHtml(sb, AppHelper.pageSelectDefault(session, dbCon, qinfo, q));
                        AppHelper.appendHtml(sb, AppHelper.pagerTotalsHtml(session, qinfo, AppHelper.translateText(session, "Total") + " " + AppHelper.translateText(session, "Records"), AppHelper.formatCount((double) tcount)));
                        break;
                    case 2:
                        AppHelper.appendHtml(sb, "<Totals TotalRecords=\"" + AppHelper.formatCount((double) tcount) + "\"/>"
                                + "</data>");
                        break;
                }
                rs.refreshRows();
                break;
            case 4:
            case 5:
                break;
            default:
                // The search form is refilled with any ServiceID and Name values already
                // submitted, so returning to it keeps the current filters.
                AppHelper.appendScriptHeader(sb, session, vJspName, new String[0]);

                fieldValue = (AppHelper.hasValue(AppHelper.getParamValue(req, "ServiceID"))) ? AppHelper.getParamText(req, "ServiceID") : "";
                AppHelper.appendServicePicker(sb, session, "servicepicker", "ServiceID", fieldValue, AppHelper.translateText(session, session.getServiceLabel()), new String[0]);

                fieldValue = (AppHelper.hasValue(AppHelper.getParamValue(req, "Name"))) ? AppHelper.getParamText(req, "Name") : "";
                AppHelper.appendTextField(sb, session, "Name", fieldValue, AppHelper.translateText(session, "Name"));

                AppHelper.appendScripts(sb, session, vJspName);

                break;
        }

        // Output is written for every mode with a translated title; in modes 4 and 5 the buffer is
        // empty.
        AppHelper.writeOutput(req, res, dbCon, session, AppHelper.translateText(session, "View") + " " + session.getServiceLabel() + " " + session.getProductLabel() + " " + AppHelper.translateText(session, "Requirements"), sb, viewType);
    }

    // escapes a value for use inside a quoted SQL string literal
    private static String escapeSql(final String value) {
        // A null value passes through unchanged. Otherwise backslashes are doubled first and
        // quotes are escaped second, so x'y becomes x\'y.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // turns a comma separated list into quoted SQL string literals
    private static String quotedList(final String csv) {
        // A null list becomes NULL so that the IN clause still parses.
        if (csv == null) {
            return "NULL";
        }
        final StringBuilder out = new StringBuilder();
        // Empty parts are kept because of the -1 limit, and each part is trimmed, escaped and
        // quoted: "a,,b" gives 'a','','b'.
        for (String part : csv.split(",", -1)) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append('\'').append(escapeSql(part.trim())).append('\'');
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        // Returns the same name as the servlet mapping.
        return "ServiceReqProd_View";
    }
}
