/*
 * Lists product-requirement rows from a filtered, paged query in one of four formats chosen by
 * `rpMode`: an HTML table (1), XML (2), JSON (3) or CSV (8). Modes 4 and 5 emit nothing, and any
 * other value shows a search form. For each format, the code writes an opening block, then one
 * line per row, then a closing block with totals; each of these steps is gated by its own `rpMode`
 * test against one shared builder. The `crow` counter runs through all three steps, supplying each
 * row's serial number and the final record count. HTML rows link to the create page and, when the
 * session allows it, to the copy page.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

/**
 * Servlet listing production requirements of products as HTML, XML, JSON or CSV.
 */
@WebServlet(name = "ProdReq_View", urlPatterns = {"/ProdReq_View", "/ProdReq_View.jsp"})
public class ProdReqViewServlet extends BaseServlet {

    /**
     * Renders the page content based on the request mode and processes the necessary data.
     *
     * @param request The HttpServletRequest object
     * @param response The HttpServletResponse object
     * @param db DbConnector instance for database connectivity
     * @param session SessionSettings instance with user details
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        /**
         * Validates the session and module access before proceeding. Constants SM_VIEW (241) and SM_MODIFY (242) define
         * permissions.
         */
        int SM_VIEW = 241, SM_MODIFY = 242;
        AppHelper.checkSession(request, response, session, db);
        // Access is checked against the comma-joined string "241,242", so either permission number
        // is passed in a single call.
        AppHelper.checkModuleAccess2(request, session, db, SM_VIEW + "," + SM_MODIFY, true);
        String scriptName = AppHelper.getScriptName(request);
        String sqlWhere = "";

        StringBuilder builder = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        /**
         * The report mode from the request decides which output is produced (e.g. list, XML, JSON, CSV or search form).
         */
        switch (rpMode) {
            // Modes 4 and 5 leave the builder empty, but `writeOutput` is still reached at the
            // end.
            case 4:
            case 5:
                break;

            case 1: // mode - list all documents
            case 2: // mode - XML
            case 3: //  mode - JSON
            case 8: // mode - CSV

                // Only non-null request values are read, and blank ones stay out of `filtersMap`,
                // so the query is filtered only by the fields the user supplied.
                String ProductID = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ProductID")) ? AppHelper.getParam(request, "ProductID") : "");
                String Name = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Name")) ? AppHelper.getParam(request, "Name") : "");
                String CategoryID = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CategoryID")) ? AppHelper.getParam(request, "CategoryID") : "");
                String ClassID = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ClassID")) ? AppHelper.getParam(request, "ClassID") : "");
                Map filtersMap = new HashMap();
                if (AppHelper.isNotBlank(ProductID)) {
                    filtersMap.put("ProductID", ProductID);
                }
                if (AppHelper.isNotBlank(Name)) {
                    filtersMap.put("Name", Name);
                }
                if (AppHelper.isNotBlank(CategoryID)) {
                    filtersMap.put("CategoryID", CategoryID);
                }
                if (AppHelper.isNotBlank(ClassID)) {
                    filtersMap.put("ClassID", ClassID);
                }
                QueryInfo qi = AppHelper.createPager(request, session);
                String sqlT = "SELECT " + qi.selectHint()
                        + DefaultReport.buildProductRequirementQuery(filtersMap);

                // `sql2` includes the pager's limit clause. The same string is handed to the
                // navigation helpers, so the page links describe this query.
                String sql2 = sqlT + " " + qi.limitClause;
                ResultSetWrapper prodprices = db.query(sql2);
                // `crow` counts the rows returned by `sql2`. It serves as each row's SN and as the
                // final record count.
                int crow = 0;

                // Each format's opening block is written before the row loop. For any given mode,
                // exactly one of these four blocks is written, because each tests a different
                // value.
                if (rpMode == 1) {
                    AppHelper.appendString(builder, " <div  class=\"scrolldiv table-responsive\">\n"
                            + "           <table class=\"advtablesorter table table-condensed table-striped table-hover\" >\n"
                            + "           <thead>\n"
                            + "            <tr>\n"
                            + "<th st=\"1\">" + session.getProductLabel() + " ID</th>  "
                            + "              <th st=\"0\"> Name</th>             "
                            + "                <th st=\"2\">" + AppHelper.translate(session, "BaseQty") + "</th>\n"
                            + "                <th title=\"Unit of measure\">" + AppHelper.translate(session, "Unit") + "</th>\n"
                            + "              <th st=\"1\">" + AppHelper.translate(session, "Registered By") + "</th>\n"
                            + "               <th st=\"4\"> DateTime</th>"
                            + "            </tr>\n"
                            + "            </thead>\n"
                            + "            <tbody>");
                }

                if (rpMode == 2) {
                    // The XML output opens `<data>` followed by page navigation built from `sql2`.
                    // It is closed by the Totals element after the loop.
                    AppHelper.appendString(builder, "<data>\n" + AppHelper.buildPageNavXml(session, db, qi, sql2));
                }
                if (rpMode == 3) {
                    // The JSON object opens with status "1" and the navigation fields. The
                    // `records` array is left open for the row loop.
                    AppHelper.appendString(builder, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(session, db, qi, sql2) + ",\"records\":[");
                }

                if (rpMode == 8) {
                    // The column order here matches the order of fields written for each CSV row
                    // below.
                    AppHelper.appendString(builder, "ProductID,Name,Measure,DateTime,BaseQty,UserID");  /* CSV column headers */
                    AppHelper.appendString(builder, "\n");
                }
                // This permission is read once before the loop and decides, for every row, whether
                // the copy link is shown.
                boolean isProdCopyAllowed = session.isAccessAllowed(SM_VIEW);
                while (prodprices.next()) {
                    crow++;
                    if (rpMode == 1) {
                        // Both links pass `ProductID` and `BaseQty` with `_durl=1`. The user cell
                        // shows the ID followed by the first name that `session` resolves from it.
                        AppHelper.appendString(builder, "<tr>\n"
                                + "<td>"
                                + prodprices.getString("ProductID")
                                + " <a href=\"ProdReq_Create.jsp?_durl=1&ProductID=" + prodprices.getString("ProductID") + "&BaseQty=" + prodprices.getString("BaseQty") + "\" title=\"" + AppHelper.translate(session, "Production Requirement Details for Product") + " ID:" + prodprices.getString("ProductID") + "\"><i class=\"taskicon fa fa-info-circle\"/></a>"
                                + (isProdCopyAllowed ? " <a href=\"ProdReq_Copy.jsp?_durl=1&ProductID=" + prodprices.getString("ProductID") + "&BaseQty=" + prodprices.getString("BaseQty") + "\" title=\"" + AppHelper.translate(session, "Duplicate Production Requirement") + "\"><i class=\"taskicon fa fa-clone\"/></a>" : "")
                                + "</td>"
                                + "                <td>" + AppHelper.escapeHtmlNumeric(prodprices.getString("Name")) + "</td>\n"
                                + "                <td>" + prodprices.getString("BaseQty") + "</td>\n"
                                + "                <td>" + AppHelper.escapeHtmlNumeric(prodprices.getString("Measure")) + "</td>\n"
                                + "                <td>" + prodprices.getString("UserID") + " : " + session.getUserFirstName(prodprices.getInt("UserID")) + "</td>\n"
                                + "                <td>" + AppHelper.formatDateWithZone(session.timeZoneOffset, session.getDateFormat(), prodprices.getString("DateTime"), "") + "</td>"
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                        // Each row becomes one self-closing `Result` element. Name is escaped with
                        // `escapeHtmlNumeric`, while the other values are written as read.
                        AppHelper.appendString(builder, "<Result SN=\"" + crow + "\" "
                                + "ProductID=\"" + prodprices.getString("ProductID") + "\" "
                                + "Name=\"" + AppHelper.escapeHtmlNumeric(prodprices.getString("Name")) + "\" "
                                + "Measure=\"" + prodprices.getString("Measure") + "\" "
                                + "DateTime=\"" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), prodprices.getString("DateTime")) + "\" "
                                + "BaseQty=\"" + prodprices.getString("BaseQty") + "\" "
                                + "UserID=\"" + prodprices.getString("UserID") + "\" "
                                + "/>\t");
                    }

                    if (rpMode == 3) {
                        // The separating comma is omitted only when `crow` is 1. For example,
                        // three rows give {…},{…},{…} inside the `records` array.
                        AppHelper.appendString(builder, ((crow == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + crow + "\" "
                                + ",\"ProductID\":\"" + prodprices.getString("ProductID") + "\" "
                                + ",\"Name\":\"" + AppHelper.escapeJsString(prodprices.getString("Name")) + "\" "
                                + ",\"Measure\":\"" + AppHelper.escapeJsString(prodprices.getString("Measure")) + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), prodprices.getString("DateTime")) + "\" "
                                + ",\"BaseQty\":\"" + prodprices.getString("BaseQty") + "\" "
                                + ",\"UserID\":\"" + prodprices.getString("UserID") + "\" ");
                        AppHelper.appendString(builder, "}");

                    }
                    if (rpMode == 8) {
                        // Name passes through `csvField`, while the other five fields are written
                        // as read. For example, a row becomes "12,Bread,kg,…,100,3".
                        AppHelper.appendString(builder, ""
                                + prodprices.getString("ProductID") + ","
                                + AppHelper.csvField(prodprices.getString("Name")) + ","
                                + prodprices.getString("Measure") + ","
                                + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), prodprices.getString("DateTime")) + ","
                                + prodprices.getString("BaseQty") + ","
                                + prodprices.getString("UserID"));
                        AppHelper.appendString(builder, "\n");
                    }
                }

                // The HTML table is closed, then the page selector and a totals line are added.
                // The totals line shows `crow` formatted through `formatMoney`.
                if (rpMode == 1) {
                    AppHelper.appendString(builder, "</tbody>\n        </table>\n        </div>");
                    AppHelper.appendString(builder, AppHelper.pageSelectDefault(session, db, qi, sql2));
                    String listStr = "" + AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records");
                    String valStr = AppHelper.formatMoney(crow);
                    AppHelper.appendString(builder, AppHelper.pagerTotalsHtml(session, qi, listStr, valStr));
                }
                if (rpMode == 2) {
                    // `TotalRecords` in the XML output is `crow` formatted through `formatMoney`,
                    // the same count the HTML totals show.
                    AppHelper.appendString(builder, "" + "<Totals TotalRecords=\"" + AppHelper.formatMoney(crow) + "\"/>\n" + "</data>\n");
                }
                if (rpMode == 3) {
                    // Closes the `records` array, then adds `recordcount` as a string before the
                    // final brace.
                    AppHelper.appendString(builder, "]," + "\"recordcount\":\"" + crow + "\"" /* close records array and the JSON object */
                            + " " + "}");

                }

                // The CSV record count and page navigation are added only when the session is not
                // in headless mode.
                if ((rpMode == 8) && !session.headlessMode) {
                    AppHelper.appendString(builder, "\nRecordCount:," + crow + "\n");
                    AppHelper.appendString(builder, AppHelper.buildPageNavCsv(session, db, qi, sql2));
                }
                // `refreshRows` runs after the footer for every listed mode, so it follows every
                // use of `prodprices`.
                prodprices.refreshRows();

                break;
            default: /* mode - search documents */

                // The search form refills `ProductID` and `Name` from the current request
                // parameters.
                AppHelper.searchBox(builder, session, scriptName, new String[]{});

                String sval = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ProductID")) ? AppHelper.getParam(request, "ProductID") : "");
                AppHelper.writePopupPicker(builder, session, "productpicker", "ProductID", sval, AppHelper.translate(session, session.getProductLabel()), new String[0]);

                sval = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Name")) ? AppHelper.getParam(request, "Name") : "");
                AppHelper.appendTextInput(builder, session, "Name", sval, AppHelper.translate(session, "Name"));

                // Category and class selectors are shown only when the `UseProductsAttributes`
                // setting equals 1.
                if (session.getSettingInt("UseProductsAttributes") == 1) {
                    AppHelper.writeProductCategory(builder, scriptName, session);
                    AppHelper.writeProductClass(builder, scriptName, session);
                }

                // The search box is given mode 4 here, where the search box in
                // `ProdReqViewAllServlet` passes 0.
                AppHelper.dataSearchBoxWithMode(builder, session, scriptName, 4);

                break;
        }

        // Every branch ends here, including the empty output of modes 4 and 5. `rpMode` is passed
        // along with the builder.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View Production Requirements"), builder, rpMode);
    }

    /**
     * Returns a short description of the servlet for debugging/logging purpose.
     *
     * @return info
     */
    @Override
    public String getServletInfo() {
        return "ProdReq_View";
    }
}
