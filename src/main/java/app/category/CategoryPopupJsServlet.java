/*
 * Serves the category picker popup that the create page refreshes as prodcategorypicker. The
 * default mode draws a search box with ID and Name fields, and modes 1 to 3 run the search. The
 * query keeps only categories with Status 1 at the session's location or at location 0. It narrows
 * further by exact ID and by Name substring when these are given, and is paged by the pager's
 * limit clause. Mode 1 writes an HTML table whose rows call the picker's setSelectedValue_Hide.
 * Mode 2 writes an XML data document. Mode 3 runs the query but writes nothing, and modes 4 and 5
 * write no body.
 */
package app.category;

import app.web2.QueryInfo;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class CategoryPopupJsServlet
 */
@WebServlet(name = "Prod_CatPopJS", urlPatterns = {"/Prod_CatPopJS", "/Prod_CatPopJS.jsp",})
public class CategoryPopupJsServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector conn, SessionSettings settings) {
        AppHelper.checkSession(req, resp, settings, conn);
        AppHelper.getScriptName(req);
        String sql = "";
        StringBuilder out = new StringBuilder();
        int rpMode = AppHelper.getIntParam(req, "rpMode");
        switch (rpMode) {
            default:
                // The popup names and the Prod_CatPopJS.jsp target tie this search box to this
                // servlet's own URL.
                AppHelper.popupSearchBox(out, settings, "prodcategorypicker", "prodcategorypop", "Prod_CatPopJS.jsp");
                AppHelper.appendHiddenInput(out, settings, "ID", AppHelper.translate(settings, settings.getItemCategoryLabel()) + "-ID");
                AppHelper.appendHiddenInput(out, settings, "Name", AppHelper.translate(settings, "Name"));

                AppHelper.searchFormFooter(out, settings);
                break;
            case 1:
            case 2:
            case 3: {
                String pID;
                // A missing ID becomes an empty string, and a blank value adds no filter below.
                // Name is handled the same way.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "ID"))) {
                    pID = AppHelper.getRawParam(req, "ID");
                } else {
                    pID = "";
                }
                String pName;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Name"))) {
                    pName = AppHelper.getRawParam(req, "Name");
                } else {
                    pName = "";
                }
                QueryInfo queryInfo = AppHelper.createPager(req, settings);
                // The Status=1 condition keeps disabled categories out of the picker, even though
                // the view page can list them. It also gives the optional filters a WHERE clause
                // to extend with "and".
                sql = "SELECT " + queryInfo.getSelectHints() + "* FROM `categories` where   `Status`=1";
                if (AppHelper.isNotBlank(pID)) {
                    sql += " and   `CategoryID` = '" + AppHelper.escapeSqlString(pID) + "' ";
                }
                if (AppHelper.isNotBlank(pName)) {
                    // The name is matched anywhere in the column. For example, "box" finds
                    // "Toolbox" and "boxes".
                    sql += " and   `Name` LIKE '%" + AppHelper.escapeSqlString(pName) + "%' ";
                }
                // Rows with LocationID 0 appear next to those of the session's location.
                sql += " and (`LocationID`='" + settings.getLocationId() + "' OR `LocationID`=0 )";
                // The limit clause must come last, after every WHERE condition.
                sql += " " + queryInfo.limitClause;
                ResultSetWrapper rows = conn.query(sql);
                // i counts only the rows on this page. It becomes each row's SN and also the
                // reported total.
                int i = 0;
                if (rpMode == 1) {
                    AppHelper.appendHtml(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover prodcategorypoptable\" >"
                            + "<thead><tr>"
                            + "<th st=\"1\">ID</th><th st=\"0\">" + AppHelper.translate(settings, "Name") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (rpMode == 2) {
                    // The page navigation XML is built from the same SQL text, including its limit
                    // clause.
                    AppHelper.appendHtml(out, "<data>" + AppHelper.buildPageNavXml(settings, conn, queryInfo, sql));
                }
                while (rows.next()) {
                    i++;
                    if (rpMode == 1) {
                        // Clicking a row hands it to the picker, which takes the selected value
                        // and hides the popup.
                        AppHelper.appendHtml(out, "<tr onclick=\"pU.prodcategorypicker.setSelectedValue_Hide(this)\"  class=\"link \">"
                                + "        \t\t <td>" + rows.getString("CategoryID") + "</td>"
                                + "<td>" + AppHelper.escapeHtml(rows.getString("Name")) + "</td>"
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                        // Name is XML-escaped because it is free text placed inside an attribute.
                        AppHelper.appendHtml(out, "<Result SN=\"" + i + "\" "
                                + "ID=\"" + rows.getString("CategoryID") + "\" "
                                + "Name=\"" + AppHelper.escapeXml(rows.getString("Name")) + "\" "
                                + "/>\t");
                    }
                }
                rows.refreshRows();
                if (rpMode == 1) {
                    AppHelper.appendHtml(out, "</tbody></table></div>");
                    AppHelper.appendHtml(out, AppHelper.pageSelectDefault(settings, conn, queryInfo, sql));
                    // The total shown is i, the number of rows on the current page, not a count
                    // across all pages.
                    AppHelper.appendHtml(out, AppHelper.pagerTotalsHtml(settings, queryInfo, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.countToString(i)));
                }
                if (rpMode == 2) {
                    // This closes the data element opened before the loop, so that opening and
                    // this closing must stay paired.
                    AppHelper.appendHtml(out, "<Totals TotalRecords=\"" + AppHelper.countToString(i) + "  \"/>"
                            + "</data>");
                }
                break;
            }
            case 4:
            case 5:
                break;
        }
        // The title is an empty translated string. The trailing 1 is an argument the other
        // servlets' writeOutput calls do not pass.
        AppHelper.writeOutput(req, resp, conn, settings, AppHelper.translate(settings, ""), out, rpMode, 1);
    }

    @Override
    public String getServletInfo() {
        return "Prod_CatPopJS";
    }
}
