/*
 * Serves an admin listing of the `level` table, either as a search form or as result rows in HTML,
 * XML, JSON or CSV, chosen by the integer request parameter rpMode. renderPage first runs the
 * session and module access checks, then builds all output into one StringBuilder that writeOutput
 * receives together with rpMode. Modes 1, 2, 3 and 8 share one filtered, paged query, then write
 * their own opening, per-row and closing text around the same row loop. escapeSql prepares filter
 * values before they are spliced into that query.
 */
package app.admin;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryInfo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp-suffixed path map to this servlet, so links ending in .jsp
 * resolve here too.
 */
@WebServlet(name = "Admin_LevelView", urlPatterns = {"/Admin_LevelView", "/Admin_LevelView.jsp"})
public class LevelViewServlet extends BaseServlet {

    // Renders one request: rpMode decides whether the search form, nothing, or a result listing
    // goes into out before writeOutput is called.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector,
            SessionSettings sessionSettings) {
        AppHelper.checkSession(request, response, sessionSettings, dbConnector);
        // Both checks run before any page content is assembled, so the form or listing is only
        // built after they return.
        AppHelper.checkModuleAccess(request, sessionSettings, dbConnector, "30", true);
        String scriptName = AppHelper.getScriptName(request);
        String url = "";
        StringBuilder out = new StringBuilder();
        // Any value other than 1 to 5 or 8 falls to the default branch and shows the search form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            default:
                //-- Search box
                AppHelper.searchBox(out, sessionSettings, scriptName, new String[0]);
                // Each field is prefilled with the submitted value so the form keeps the last
                // search, and an absent value gives an empty box. The ID label joins the
                // translated word Level with "-ID".
                AppHelper.appendTextInput(out, sessionSettings, "ID", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getStringParam(request, "ID") : "", AppHelper.translate(sessionSettings, "Level") + "-ID");
                AppHelper.appendTextInput(out, sessionSettings, "Description", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Description")) ? AppHelper.getStringParam(request, "Description") : "", AppHelper.translate(sessionSettings, "Description"));
                AppHelper.appendTextInput(out, sessionSettings, "Grade", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Grade")) ? AppHelper.getStringParam(request, "Grade") : "", AppHelper.translate(sessionSettings, "Grade"));
                // The search box is closed with mode 4; a request arriving with rpMode 4 or 5
                // reaches the empty case below and adds nothing to out.
                AppHelper.dataSearchBoxWithMode(out, sessionSettings, scriptName, 4);
                break;
            // Modes 4 and 5 leave out empty, so only writeOutput acts on them.
            case 4:
            case 5:
                break;
            // Cases 1, 2 and 3 have no break, so they fall through into case 8. All four share the
            // filter parsing, the query and the row loop, and rpMode checks inside pick the
            // format.
            case 1:
            case 2:
            case 3:
                //-- Data grid
            case 8:
                //-- CSV

                String ID = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getStringParam(request, "ID") : "";
                String Description = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Description")) ? AppHelper.getStringParam(request, "Description") : "";
                String Grade = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Grade")) ? AppHelper.getStringParam(request, "Grade") : "";
                QueryInfo fR = AppHelper.createPager(request, sessionSettings);
                // The always-true 1>0 lets every optional filter start with "and", whichever
                // filters are present. Example: ID L7 and Description ann give ... where 1>0 and
                // `ID` = 'L7' and `Description` LIKE '%ann%' order by `ID` DESC, followed by the
                // pager's limit clause.
                String sql = "SELECT " + fR.getSelectPrefix() + "* FROM `level` where   1>0";
                if (AppHelper.isNotBlank(ID)) {
                    // ID is matched exactly, while Description and Grade below are substring
                    // matches wrapped in % wildcards.
                    sql += " and   `ID` = '" + escapeSql(ID) + "' ";
                }
                if (AppHelper.isNotBlank(Description)) {
                    sql += " and   `Description` LIKE '%" + escapeSql(Description) + "%' ";
                }
                if (AppHelper.isNotBlank(Grade)) {
                    sql += " and   `Grade` LIKE '%" + escapeSql(Grade) + "%' ";
                }
                // The ordering must come before the limit clause, as SQL requires, so each page
                // lists the highest IDs first.
                sql += " order by `ID` DESC";
                sql += " " + fR.limitClause;
                ResultSetWrapper rWrap = dbConnector.query(sql);
                // rc counts the rows read in the loop below. It numbers the XML and JSON records,
                // decides the JSON commas and is reported as the record total.
                int rc = 0;
                //-- html
                if (rpMode == 1) {
                    AppHelper.appendString(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"1\">" + "ID" + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(sessionSettings, "Description") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(sessionSettings, "Grade") + "</th>"
                            + "             <th st=\"2\">" + AppHelper.translate(sessionSettings, "Gross Annual Salary") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(sessionSettings, "Basic Salary") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                //-- XML data-centric format
                if (rpMode == 2) {
                    // The page navigation XML is built from the same sql and pager, and it is
                    // written before any rows.
                    AppHelper.appendString(out, "<data>"
                            + AppHelper.buildPageNavXml(sessionSettings, dbConnector, fR, sql));
                }
                //-- JSON
                if (rpMode == 3) {
                    // The records array is opened here and closed after the loop, so the JSON
                    // stays well formed even when no rows come back.
                    AppHelper.appendString(out, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(sessionSettings, dbConnector, fR, sql)
                            + ",\"records\":[");
                }
                //-- Csv header
                if (rpMode == 8) {
                    AppHelper.appendString(out, "ID," + "Description," + "Grade,"
                            + "GrossAnnualSalary," + "BasicSalary");
                    AppHelper.appendString(out, "\n");
                }
                while (rWrap.next()) {
                    rc++;
                    //-- html
                    if (rpMode == 1) {
                        String rowId = rWrap.getString("ID");
                        // URLEncoder.encode throws on null, so a null ID becomes an empty
                        // parameter. The encoded value is then HTML-escaped for the href
                        // attribute.
                        String rowIdParam = rowId == null ? "" : URLEncoder.encode(rowId, StandardCharsets.UTF_8);
                        AppHelper.appendString(out, "<tr><td>"
                                + AppHelper.escapeHtmlNumeric(rowId)
                                + "<a href=\"Admin_LevelEdit.jsp?_durl=1&ID=" + AppHelper.escapeHtmlNumeric(rowIdParam) + "\" title=\"" + AppHelper.translate(sessionSettings, "Edit") + " " + AppHelper.translate(sessionSettings, "Level") + " with ID:" + AppHelper.escapeHtmlNumeric(rowId) + "\"><i class=\"taskicon fa fa-pencil\"/></a>"
                                + "</td>"
                                + "\t\t\t\t<td>" + AppHelper.escapeHtmlNumeric(rWrap.getString("Description")) + "</td>"
                                + "\t\t\t\t<td>" + AppHelper.escapeHtmlNumeric(rWrap.getString("Grade")) + "</td>"
                                + "<td>" + sessionSettings.getCurrencyHtmlEntity() + " " + AppHelper.formatNumber(rWrap.getRoundedDouble("GrossAnnualSalary"), 2) + "</td>"
                                + "<td>" + sessionSettings.getCurrencyHtmlEntity() + " " + AppHelper.formatNumber(rWrap.getRoundedDouble("BasicSalary"), 2) + "</td>"
                                + "             "
                                + "</tr>");
                    }
                    //-- XML
                    if (rpMode == 2) {
                        AppHelper.appendString(out, "<Result SN=\"" + rc + "\" "
                                + "ID=\"" + AppHelper.escapeHtmlNumeric(rWrap.getString("ID")) + "\" "
                                + "Description=\"" + AppHelper.escapeHtmlNumeric(rWrap.getString("Description")) + "\" "
                                + "Grade=\"" + AppHelper.escapeHtmlNumeric(rWrap.getString("Grade")) + "\" "
                                + "GrossAnnualSalary=\"" + AppHelper.formatMoneyWithSymbol(rWrap.getRoundedDouble("GrossAnnualSalary"), sessionSettings.getCurrencyHtmlEntity()) + "\" "
                                + "BasicSalary=\"" + AppHelper.formatMoneyWithSymbol(rWrap.getRoundedDouble("BasicSalary"), sessionSettings.getCurrencyHtmlEntity()) + "\" "
                                + "/>\t\n");

                    }
                    //-- JSON
                    if (rpMode == 3) {
                        // A comma goes before every record except the first, so three rows give
                        // {...},{...},{...} inside the array.
                        AppHelper.appendString(out, ((rc == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + rc + "\" "
                                + ",\"ID\":\"" + AppHelper.escapeJsString(rWrap.getString("ID")) + "\" "
                                + ",\"Description\":\"" + AppHelper.escapeJsString(rWrap.getString("Description")) + "\" "
                                + ",\"Grade\":\"" + AppHelper.escapeJsString(rWrap.getString("Grade")) + "\" "
                                + ",\"GrossAnnualSalary\":\"" + AppHelper.formatMoneyWithSymbol(rWrap.getRoundedDouble("GrossAnnualSalary"), sessionSettings.getCurrencyHtmlEntity()) + "\" "
                                + ",\"BasicSalary\":\"" + AppHelper.formatMoneyWithSymbol(rWrap.getRoundedDouble("BasicSalary"), sessionSettings.getCurrencyHtmlEntity()) + "\" "
                        );
                        AppHelper.appendString(out, "}");
                    }
                    //-- Csv
                    if (rpMode == 8) {
                        // Description and Grade pass through csvField, while the two salaries are
                        // written as Java's default text for a double.
                        AppHelper.appendString(out, "" + rWrap.getString("ID") + "," + AppHelper.csvField(rWrap.getString("Description")) + "," + AppHelper.csvField(rWrap.getString("Grade")) + ","
                                + rWrap.getRoundedDouble("GrossAnnualSalary") + "," + rWrap.getRoundedDouble("BasicSalary")
                        );
                        AppHelper.appendString(out, "\n");
                    }
                }
                if (rpMode == 1) {
                    AppHelper.appendString(out, "</tbody></table></div>");
                    // The page selector reuses the same sql and pager as the query above.
                    AppHelper.appendString(out, AppHelper.pageSelectDefault(sessionSettings, dbConnector, fR, sql));
                    AppHelper.appendString(out, AppHelper.pagerTotalsHtml(sessionSettings, fR, AppHelper.translate(sessionSettings, "Total") + " " + AppHelper.translate(sessionSettings, "Records"), AppHelper.formatDoubleNoTrail(rc)));
                }
                if (rpMode == 2) {
                    // TotalLevels reports rc, the number of rows written in this response.
                    AppHelper.appendString(out, "<Totals TotalLevels=\"" + AppHelper.formatDoubleNoTrail(rc) + "\"/>"
                            + "</data>");

                }
                if (rpMode == 3) {
                    AppHelper.appendString(out, "],\"recordcount\":\"" + rc + "\" "
                            + "}");
                }
                if (rpMode == 8) {
                    // In headless mode the footer lines are left out, so the CSV holds only the
                    // header and one line per row.
                    if (!sessionSettings.headlessMode) {
                        AppHelper.appendString(out, "\nRecordCount:," + rc + "\n");
                        AppHelper.appendString(out, AppHelper.buildPageNavCsv(sessionSettings, dbConnector, fR, sql));
                    }
                }
                rWrap.refreshRows();
                break;
        }
        // Every branch ends here. out may be empty, as in modes 4 and 5, and rpMode is passed so
        // writeOutput knows which format out holds.
        AppHelper.writeOutput(request, response, dbConnector, sessionSettings, AppHelper.translate(sessionSettings, "View Level"), out, rpMode);

    }

    // Escapes backslashes and single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Backslashes are doubled and each single quote becomes two, so O'Neil becomes O''Neil and
        // a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // Returns the same text as the name in the WebServlet annotation.
        return "Admin_LevelView";
    }

}
