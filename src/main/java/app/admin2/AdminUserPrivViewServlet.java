/*
 * Lists the signed-in user's pre-defined privilege groups, filtered and paged. Without rpMode 1 to
 * 5, it shows a search form for ID and Description. rpMode 1 returns an HTML table with detail and
 * edit links on each row. rpMode 2 returns the same rows as XML with page navigation and a total.
 * rpMode 3 runs the query but emits nothing. rpMode 4 and 5 produce only the page frame.
 */
package app.admin2;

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
 * 
 * Page Admin_UserPriv_View
 * Pre-defined Privileges
 * 
 */

@WebServlet(
    name = "Admin_UserPriv_View",
    urlPatterns = {
        "/Admin_UserPriv_View",
        "/Admin_UserPriv_View.jsp"
    }
)
public class AdminUserPrivViewServlet extends BaseServlet {

    @SuppressWarnings("SqlVerifierInspection")
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector cn, SessionSettings appSession) {
        AppHelper.checkSession(request, response, appSession, cn);

        //privilege check comes here
        AppHelper.checkModuleAccess2(request, appSession, cn, "20,22", true);

        String openerScript = AppHelper.getScriptName(request);
        String formId = "";
        StringBuilder output = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1://print normal html report
            case 2://return as xml
            case 3:
                // A filter is used only when its raw parameter has a value. Otherwise it stays
                // empty and adds no condition.
                String sfield = AppHelper.hasValue(AppHelper.getRawParam(request, "ID")) ? AppHelper.getParamValue(request, "ID") : "";
                String sfield2 = AppHelper.hasValue(AppHelper.getRawParam(request, "Description")) ? AppHelper.getParamValue(request, "Description") : "";

                //custom query

                QueryInfo qr = AppHelper.createPager(request, appSession);

                // The pager supplies a prefix placed right after SELECT and a limit clause
                // appended last. Rows are always restricted to the caller's UserID.
                String query = "SELECT " + qr.selectPrefix() + "* FROM `prepriv` where " +
                    "  `UserID` =" + appSession.getUserId();
                if (AppHelper.isNotBlankText(sfield)) {
                    // A non-numeric ID becomes 0 through numericId, so the filter then looks for
                    // ID 0.
                    query += " and   `ID` = '" + numericId(sfield) + "' ";
                }
                if (AppHelper.isNotBlankText(sfield2)) {
                    // Description matches as a substring. sqlText doubles quotes and backslashes,
                    // while % and _ typed by the user keep their LIKE meaning.
                    query += " and   `Description` LIKE '%" + sqlText(sfield2) + "%' ";
                }
                //append page clauses, add more where clauses before this
                query += " " + qr.limitClause;


                // The finished query string, limit clause included, is also handed to the pager
                // helpers for navigation and page selection.
                ResultSetWrapper rs1 = cn.query(query);
                int rcount = 0;
                if (rpMode == 1) {//normal html
                    AppHelper.appendHtml(output, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"1\">ID</th><th st=\"0\">" + AppHelper.translate(appSession, "Description") + "</th>" +
                        "<th st=\"3\">" + AppHelper.translate(appSession, "Date Created") + "</th>" +
                        "             " +
                        "</tr>" +
                        "</thead>" +
                        "<tbody>");
                }//normal html
                if (rpMode == 2) {//xml
                    // The XML root opens with the page navigation, before any Result elements.
                    AppHelper.appendHtml(output, "<data>" + AppHelper.buildPageNavXml(appSession, cn, qr, query));
                }//xml
                while (rs1.next()) {//looping through records in "prepriv"
                    // rcount numbers the rows returned for this page, starting at 1. It becomes
                    // each SN attribute and the total shown in both formats.
                    rcount++;
                    if (rpMode == 1) {//normal html
                        // The ID cell holds the detail and edit links, both carrying the row ID.
                        // The description cell is HTML-escaped.
                        AppHelper.appendHtml(output, "<tr><td>" + rs1.getString("ID") + "" +
                            "<a href=\"Admin_UserPriv_Details.jsp?_durl=1&ID=" + rs1.getString("ID") + "\" " +
                            "title=\"" + AppHelper.translate(appSession, "Details") + " " + AppHelper.translate(appSession, "Pre-defined Privileges") + " with ID:" + rs1.getString("ID") + "\"><i class=\"taskicon fa fa-info-circle\"/></a>" +
                            "<a href=\"Admin_UserPriv_Edit.jsp?_durl=1&ID=" + rs1.getString("ID") + "\" " +
                            "title=\"" + AppHelper.translate(appSession, "Edit") + " " + AppHelper.translate(appSession, "Pre-defined Privileges") + " ID=" + rs1.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" +
                            "</td>" +
                            "\t\t\t\t<td>" + AppHelper.escapeHtml(rs1.getString("Description")) + "</td>" +
                            "<td>" + AppHelper.formatDateValue(appSession.timeZoneOffset, appSession.getDateFormat(), rs1.getString("DateTimeCreated")) + "</td>" +
                            "</tr>");
                    }//normal html
                    if (rpMode == 2) {//xml
                        // Description is XML-escaped inside its attribute. DateTimeCreated uses
                        // the same session timezone offset and date format as the HTML view.
                        AppHelper.appendHtml(output, "<Result SN=\"" + rcount + "\" " +
                            "ID=\"" + rs1.getString("ID") + "\" " +
                            "Description=\"" + AppHelper.escapeXml(rs1.getString("Description")) + "\" " +
                            "DateTimeCreated=\"" + AppHelper.formatDateValue(appSession.timeZoneOffset, appSession.getDateFormat(), rs1.getString("DateTimeCreated")) + "\" " +
                            "/>\t");
                    }//xml
                }//looping through records in "prepriv"
                rs1.refreshRows();
                if (rpMode == 1) {//normal html
                    AppHelper.appendHtml(output, "</tbody></table></div>");
                    AppHelper.appendHtml(output, AppHelper.pageSelectDefault(appSession, cn, qr, query));
                    // The per-page count goes through toSafeString as a double to fill the totals
                    // line.
                    AppHelper.appendHtml(output, AppHelper.pagerTotalsHtml(appSession, qr, AppHelper.translate(appSession, "Total") + " " + AppHelper.translate(appSession, "Records"), AppHelper.toSafeString((double) rcount)));
                }//normal html
                if (rpMode == 2) {
                    // Writes the totals element and closes the root opened before the loop.
                    AppHelper.appendHtml(output, "<Totals TotalPriv=\"" + rcount + "\"/></data>");
                }

                break;
            case 4:
            case 5:
                break;


            default://print the search form

                // The search box gets no extra hidden fields.
                AppHelper.searchBox(output, appSession, openerScript, new String[0]);


                // Both fields are pre-filled from the current request parameters, or left empty
                // when a parameter has no value.
                AppHelper.appendSearchField(output, appSession, "ID", AppHelper.hasValue(AppHelper.getRawParam(request, "ID")) ? AppHelper.getParamValue(request, "ID") : "", AppHelper.translate(appSession, "ID"));
                AppHelper.appendSearchField(output, appSession, "Description", AppHelper.hasValue(AppHelper.getRawParam(request, "Description")) ? AppHelper.getParamValue(request, "Description") : "", AppHelper.translate(appSession, "Description"));


                AppHelper.appendSearchButtons(output, appSession, openerScript);
                break;
        }

        AppHelper.writeOutput(request, response, cn, appSession, AppHelper.translate(appSession, "View Pre-defined Privileges"), output, rpMode);
    }

    // Returns the trimmed value when it is all digits, else "0". For example, " 9 " gives "9" and
    // "x9" gives "0".
    private static String numericId(String value) {
        String v = value == null ? "" : value.trim();
        return v.matches("\\d+") ? v : "0";
    }

    private static String sqlText(String value) {
        // Null becomes "". Each backslash and single quote is doubled, so it's becomes it''s.
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page " + "Admin_UserPriv_View";
    }
}
