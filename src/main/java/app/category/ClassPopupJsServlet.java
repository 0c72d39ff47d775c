/*
 * Serves the item class picker popup. The default mode renders a search box bound to the
 * prodclasspicker widget, plus ID and Name fields for it. Modes 1 to 3 query enabled classes
 * visible to the session's location, filtered by optional ID and name text. Mode 1 returns an HTML
 * table with clickable rows and mode 2 returns XML with paging data; mode 3 runs the query but
 * writes nothing, and modes 4 and 5 do nothing.
 */
package app.category;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * <p>
 * Popup Item Class JavaScript Object
 * <p>
 */
@WebServlet(name = "Prod_ClaPopJS", urlPatterns = {"/Prod_ClaPopJS", "/Prod_ClaPopJS.jsp"})
public class ClassPopupJsServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector d, SessionSettings si) {
        AppHelper.checkSession(req, resp, si, d);
        final String sn = AppHelper.getScriptName(req);
        String sql = "";
        final StringBuilder sb = new StringBuilder();
        final int mode = AppHelper.getIntParam(req, "rpMode");

        switch (mode) {
            case 1:
            case 2:
            case 3:
                // The ID filter applies only when the parameter is present, and it is then read as
                // an integer.
                String u_ClaID = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "ID")) ? String.valueOf(AppHelper.getIntParam(req, "ID")) : "";
                // The name filter likewise applies only when present, and it is later escaped and
                // placed inside a LIKE pattern.
                String u_Name = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Name")) ? AppHelper.getParam(req, "Name") : "";
                final QueryInfo qi = AppHelper.createPager(req, si);

                // Only enabled classes (Status 1) are offered. The select prefix and limit clause
                // come from the pager built from the request.
                sql = "SELECT " + qi.selectPrefix() + "* FROM `class` where   `Status`=1";
                sql += AppHelper.isNotBlank(u_ClaID) ? (" and   `ClassID` = '" + u_ClaID + "' ") : "";
                sql += AppHelper.isNotBlank(u_Name) ? (" and   `Name` LIKE '%" + AppHelper.escapeSqlString(u_Name) + "%' ") : "";
                // The location condition is always added. It matches the session's own location
                // and also rows with LocationID 0, so unlocated classes appear at every location.
                sql += " and (`LocationID`='" + si.getLocationId() + "' OR `LocationID`=0 )";
                // The limit clause goes last, after every WHERE condition.
                sql += " " + qi.limitClause;
                ResultSetWrapper rs1 = d.query(sql);
                int count = 0;
                //table header
                if (mode == 1) {
                    AppHelper.appendString(sb, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover prodclasspoptable\" ><thead><tr>"
                            + "<th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + AppHelper.translate(si, "Name") + "</th>"
                            + "" + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }//mode1
                if (mode == 2) {
                    // The XML response opens a data element that holds paging navigation built
                    // from the same SQL. The totals branch below closes it.
                    AppHelper.appendString(sb, "<data>" + AppHelper.buildPageNavXml(si, d, qi, sql));
                }//mode2
                // count goes up once per returned row, so the totals show the rows of this page.
                // For example, ten fetched rows give SN 1 to 10 and a total of 10.
                while (rs1.next()) {
                    count++;
                    if (mode == 1) {
                        // Clicking a row passes that row to
                        // pU.prodclasspicker.setSelectedValue_Hide. The ID and escaped name are
                        // placed in its first two cells.
                        AppHelper.appendString(sb, "<tr onclick=\"pU.prodclasspicker.setSelectedValue_Hide(this)\"  class=\"link \">"
                                + "        \t\t <td>" + rs1.getString("ClassID") + "</td>"
                                + "<td>" + AppHelper.escapeHtml(rs1.getString("Name")) + "</td>"
                                + "" + "</tr>");
                    }//mode1
                    if (mode == 2) {
                        // SN is the 1-based position within this response. The name is XML-escaped
                        // because it goes into an attribute.
                        AppHelper.appendString(sb, "<Result SN=\"" + count + "\" "
                                + "ID=\"" + rs1.getString("ClassID") + "\" "
                                + "Name=\"" + AppHelper.escapeXml(rs1.getString("Name")) + "\" "
                                + "/>"
                                + "\t");
                    }//mode2
                }//while
                rs1.refreshRows();
                if (mode == 1) {
                    AppHelper.appendString(sb, "</tbody>"
                            + "</table></div>");
                    // The page selector and totals line are added only to the HTML table.
                    AppHelper.appendString(sb, AppHelper.pageSelectDefault(si, d, qi, sql));
                    AppHelper.appendString(sb, AppHelper.pagerTotalsHtml(si, qi, AppHelper.translate(si, "Total") + " " + AppHelper.translate(si, "Records"), AppHelper.formatCount(count)));
                }//mode1
                if (mode == 2) {
                    // The XML total repeats the per-page count and then closes the data element
                    // opened before the loop.
                    AppHelper.appendString(sb, "<Totals TotalRecords=\"" + AppHelper.formatCount(count) + "  \"/>"
                            + "</data>");
                }//mode2
                break;
            case 4:
            case 5:
                break;
            default:
                // The search box posts back to Prod_ClaPopJS.jsp. Its results feed the
                // prodclasspicker widget.
                AppHelper.appendPopupSearchBox(sb, si, "prodclasspicker", "prodclasspop", "Prod_ClaPopJS.jsp");
                // These fields carry the ID and Name names that the data branch reads as filters.
                AppHelper.appendHiddenField(sb, si, "ID", AppHelper.translate(si, si.getItemClassLabel()) + "-ID");
                AppHelper.appendHiddenField(sb, si, "Name", AppHelper.translate(si, "Name"));
                AppHelper.appendSearchFormFooter(sb, si);
                break;
        }//switch(mode)

        AppHelper.writeOutput(req, resp, d, si, AppHelper.translate(si, ""), sb, mode, 1);
    }

    @Override
    public String getServletInfo() {
        return "Prod_ClaPopJS";
    }
}
