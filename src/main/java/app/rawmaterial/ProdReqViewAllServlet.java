/*
 * Renders a cost breakdown for each product-requirement row returned by a filtered, paged query.
 * Each row gets a read-only header block and a table of the raw materials and products it needs.
 * The session and module-access checks run first, then `rpMode` picks the branch. Modes 4 and 5
 * emit nothing. Modes 1, 2 and 3 all build the same HTML breakdown. Any other value shows a search
 * form whose fields feed the same four filters. Each requirement row carries comma-separated ID
 * and quantity lists that are paired by position, priced from the `rawmaterials` or `products`
 * table and summed into a per-product total.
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
 * Servlet implementation for viewing all product requirements
 */
@WebServlet(name = "ProdReq_ViewAll", urlPatterns = {"/ProdReq_ViewAll", "/ProdReq_ViewAll.jsp"})
public class ProdReqViewAllServlet extends BaseServlet {

    /**
     * Renders the product requirements view page.
     *
     * @param request HTTP servlet request
     * @param response HTTP servlet response
     * @param db Database connector
     * @param session Session settings
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        /**
         * Validates the session and module access before proceeding. Constants SM_VIEW (241) and SM_MODIFY (242) define
         * permissions.
         */
        int SM_VIEW = 241, SM_MODIFY = 242;
        AppHelper.checkSession(request, response, session, db);
        // Access is checked against the comma-joined string "241,242" built from the two
        // constants, so either permission number is passed in a single call.
        AppHelper.checkModuleAccess2(request, session, db, SM_VIEW + "," + SM_MODIFY, true);
        String scriptName = AppHelper.getScriptName(request);
        String sqlWhere = "";

        StringBuilder builder = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        // A missing or non-numeric mode reaches the search form through `default`, unless
        // `getIntParam` maps it to one of the listed cases.
        switch (rpMode) {
            case 4:
            case 5:
                break;
            case 1: // mode - list all documents
            case 2: // mode - XML
            case 3: //  mode - JSON
                // A filter value is read only when the raw request value is not null, otherwise it
                // becomes an empty string. Blank values are then kept out of `filtersMap`, so the
                // query builder sees only the filters the user actually supplied.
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

                // The pager supplies both the select hint and the limit clause. The limit
                // therefore applies to the requirement rows of this query, not to the material and
                // product lines fetched separately for each row.
                QueryInfo qi = AppHelper.createPager(request, session);
                String sqlT = "SELECT " + qi.selectHint()
                        + DefaultReport.buildProductRequirementQuery(filtersMap);
                String sql2 = sqlT + " " + qi.limitClause;
                ResultSetWrapper prodprices = db.query(sql2);

                // `totalCost` restarts at 0.0 for every requirement row, so the heading after each
                // table sums only that product's own lines.
                while (prodprices.next()) {
                    double totalCost = 0.0;

                    AppHelper.appendReadOnlyTextInput(builder, session, "", prodprices.getString("ProductID"), AppHelper.translate(session, "Product")
                                                      + " ID");
                    AppHelper.appendReadOnlyTextInput(builder, session, "", prodprices.getString("Name"), AppHelper.translate(session, "Name"));
                    AppHelper.appendReadOnlyTextInput(builder, session, "", prodprices.getString("BaseQty"), AppHelper.translate(session, "Base Production Quantity"));

                    AppHelper.appendString(builder, " <div  class=\"scrolldiv table-responsive\">\n"
                                           + "<table  class=\"table table-condensed table-striped\"  >\n"
                                           + "<tbody>\n"
                                           + "<tr>\n"
                                           + "<th>" + AppHelper.translate(session, "S/N") + "</th>\n"
                                           + "<th>" + AppHelper.translate(session, session.getMaterialLabel()) + "</th>\n"
                                           + "<th class='" + ((session.getUseProductAsMaterial() == 0) ? "hide" : "") + "' >" + AppHelper.translate(session, session.getProductLabel()) + "</th>  "
                                           + "<th>" + AppHelper.translate(session, "Qty") + "</th>\n"
                                           + "<th>" + AppHelper.translate(session, "Unit Cost") + "</th>\n"
                                           + "<th>" + AppHelper.translate(session, "Total Cost") + "</th>\n"
                                           + "<th></th>\n"
                                           + "</tr>\n");
                    // `item_num` is shared by the material loop and the product loop, so numbering
                    // continues across both. For example, 3 materials followed by 2 products are
                    // numbered 1 to 5.
                    int item_num = 0; // row number across raw materials and products
                    String RIDs = prodprices.getString("RIDs");
                    String RQtys;
                    // When `RIDs` is blank, the whole raw-material section is skipped and no
                    // material query is run.
                    if (AppHelper.isNotBlank(RIDs)) {
                        RQtys = prodprices.getString("RQtys");
                        // IDs and quantities are paired by position. For example, `RIDs` "4,9"
                        // with `RQtys` "2,0.5" gives {4→"2", 9→"0.5"}. The loop length comes from
                        // `RIDs`, so `RQtys` must have at least as many entries.
                        String[] arrayRIDs = AppHelper.splitBy(",", RIDs);
                        String[] arrayRQtys = AppHelper.splitBy(",", RQtys);
                        int nrowRQtys = AppHelper.arrayLength(arrayRIDs);
                        Map allReqQty = new HashMap();
                        for (int r = 0; r < nrowRQtys; r++) {
                            allReqQty.put(arrayRIDs[r], arrayRQtys[r]);
                        }
                        // The `RIDs` string itself forms the IN list. Rows come back in database
                        // order, so each row's quantity is looked up by its ID in `allReqQty`
                        // rather than by position.
                        ResultSetWrapper reqs = db.query("select * from `rawmaterials` where"
                                                         + " `ID` in (" + RIDs + ")");

                        while (reqs.next()) {
                            // Each line total is the parsed quantity times the rounded Price. For
                            // example, quantity "2" at a price of 3.50 gives 7.00.
                            double lineTotal = AppHelper.parseDoubleSafe((String) allReqQty.get(reqs.getString("ID")))
                                * reqs.getRoundedDouble("Price");
                            item_num++;
                            // The product-name cell gets the "hide" class when
                            // `UseProductAsMaterial` is 0, matching the hidden header column, so
                            // the row keeps the same number of cells as the header.
                            AppHelper.appendString(builder, "<tr class=\"item\">"
                                                   + "<td>" + item_num + "</td>"
                                                   + "<td class=\"link \"  >" + AppHelper.escapeHtmlNumeric(reqs.getString("Name")) + "</td>"
                                                   + "<td class=\"link " + ((session.getUseProductAsMaterial() == 0) ? "hide" : "")
                                                   + "\"  ></td>"
                                                   + "<td class=\" \" >"
                                                   + AppHelper.formatCurrency(
                                                           (String) allReqQty.get(reqs.getString("ID")), reqs.getString("Measure"))
                                                   + "</td>"
                                                   + "<td>" + AppHelper.formatDecimal(reqs.getString("Price")) + "</td>"
                                                   + "<td>" + AppHelper.formatMoney(lineTotal) + "</td>"
                                                   + "</tr>" + "\t\n");
                            totalCost += lineTotal;
                        }
                        // `refreshRows` is called on the material result only after all its rows
                        // have been read.
                        reqs.refreshRows();
                    }
                    String PIDs = prodprices.getString("PIDs");
                    String PQtys;
                    // Products follow the same steps as materials. The differences are that prices
                    // come from `CPrice` and the name goes in the product column, with the
                    // material column left empty.
                    if (AppHelper.isNotBlank(PIDs)) {
                        PQtys = prodprices.getString("PQtys");
                        String[] arrayPIDs = AppHelper.splitBy(",", PIDs);
                        String[] arrayPQtys = AppHelper.splitBy(",", PQtys);
                        int nrowPQtys = AppHelper.arrayLength(arrayPIDs);
                        Map allProdQty = new HashMap();
                        for (int r = 0; r < nrowPQtys; r++) {
                            allProdQty.put(arrayPIDs[r], arrayPQtys[r]);
                        }
                        ResultSetWrapper reqs = db.query("select * from `products` where"
                                                         + " `ID` in (" + PIDs + ")");

                        while (reqs.next()) {
                            // The cost per product line uses `CPrice`. For example, quantity "3"
                            // at `CPrice` 10 gives 30.
                            double lineTotal = AppHelper.parseDoubleSafe((String) allProdQty.get(reqs.getString("ID")))
                                * reqs.getRoundedDouble("CPrice");
                            item_num++;
                            AppHelper.appendString(builder, "<tr class=\"item\" >"
                                                   + "<td>" + item_num + "</td>"
                                                   + "<td class=\"link  \"></td>"
                                                   + "<td class=\"link \">" + AppHelper.escapeHtmlNumeric(reqs.getString("Name")) + "</td>"
                                                   + "<td class=\" \" >"
                                                   + AppHelper.formatCurrency(
                                                           (String) allProdQty.get(reqs.getString("ID")), reqs.getString("Measure"))
                                                   + "</td>"
                                                   + "<td>" + AppHelper.formatDecimal(reqs.getString("CPrice")) + "</td>"
                                                   + "<td>" + AppHelper.formatMoney(lineTotal) + "</td>"
                                                   + "</tr>" + "\t\n");
                            totalCost += lineTotal;
                        }
                        reqs.refreshRows();
                    }

                    // The table is closed after both sections. If both ID lists were blank, it
                    // holds only the header row and the total shows zero.
                    AppHelper.appendString(builder,"</tbody>\n"
                            + "</table>\n"
                            + "</div>\n"
                            + "");
                    // The per-product total is shown with the currency entity taken from the
                    // session.
                    AppHelper.appendString(builder, "<h3 class=\'\'>" + AppHelper.translate(session, "Total cost of")
                                           + " Items " + AppHelper.translate(session, "needed") + ": "
                                           + AppHelper.formatMoneyWithSymbol(totalCost, session.getCurrencyHtmlEntity())
                                           + "</h3>");
                    AppHelper.appendString(builder, "<hr class=\"clear\" width=\"100%\" />");
                    AppHelper.appendString(builder, "<div class=\'clear\'/>");
                }
                // `refreshRows` on the outer result runs only after every requirement row has been
                // rendered.
                prodprices.refreshRows();
                break;

            default: /* mode - search documents */

                // The search form reuses the same request parameters, so a resubmitted search
                // shows its previous `ProductID` and `Name` values.
                AppHelper.searchBox(builder, session, scriptName, new String[]{});
                String sval = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ProductID")) ? AppHelper.getParam(request, "ProductID") : "");
                AppHelper.writePopupPicker(builder, session, "productpicker", "ProductID", sval, AppHelper.translate(session, session.getProductLabel()), new String[0]);

                sval = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Name")) ? AppHelper.getParam(request, "Name") : "");
                AppHelper.appendTextInput(builder, session, "Name", sval, AppHelper.translate(session, "Name"));

                // Category and class selectors appear only when the `UseProductsAttributes`
                // setting equals 1.
                if (session.getSettingInt("UseProductsAttributes") == 1) {
                    AppHelper.writeProductCategory(builder, scriptName, session);
                    AppHelper.writeProductClass(builder, scriptName, session);
                }

                // The mode argument passed to the search box here is 0.
                AppHelper.dataSearchBoxWithMode(builder, session, scriptName, 0);

                break;
        }
        // Every branch ends here, including modes 4 and 5 whose builder is still empty. `rpMode`
        // is passed along with the builder.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View Production Requirements"), builder, rpMode);
    }

    /**
     * Returns a short description of the servlet for debugging/logging purpose.
     *
     * @return Servlet information
     */
    @Override
    public String getServletInfo() {
        return "ProdReq_ViewAll";
    }
}
