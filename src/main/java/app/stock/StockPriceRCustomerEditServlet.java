/*
 * Shows one stock item's registered-customer price in an edit form and saves the changed price.
 * With no save mode, it loads a row through DefaultReport.stockQuery, renders its details and the
 * price input, and posts back with rpMode 5 plus hidden SUID and ProductID. Modes 4 and 5 check
 * the CSRF token, validate the input and reload the row under the same location limit. They then
 * update either that row or every row of the product inside a transaction, then log and report.
 * Access right 102 both lifts the location limit and enables the all-products option.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "StockPriceRCustomerEdit", urlPatterns = {"/StockPriceRCustomerEdit", "/StockPriceRCustomerEdit.jsp"})
public class StockPriceRCustomerEditServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector dbConnector, SessionSettings ss) {
        // Both checks run before any request parameter is read or any query is built.
        AppHelper.checkSession(request, response, ss, dbConnector);
        AppHelper.checkModuleAccess(request, ss, dbConnector, "113", true);
        String scriptName = AppHelper.getScriptName(request);

        ResultSetWrapper rs = null;

        String finalQuery = "";
        StringBuilder buffer = new StringBuilder();
        // The form written below posts rpMode 5, so a submit lands in the save branch; any value
        // other than 1 to 5 falls to the default view.
        final int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 5:
                try {
                    // The token check runs before anything else in the save path, and a failure
                    // ends up as the footer message through the generic catch.
                    AppHelper.checkCsrfToken(request, dbConnector, ss);
                    String SUID = AppHelper.getParam(request, "SUID");
                    String RConsPrice = AppHelper.getParam(request, "RCustomerPrice");
                    String PID = AppHelper.getParam(request, "ProductID");

                    if (AppHelper.isBlank(SUID)) {
                        throw new ConnectionException("Stock Record Not Found");
                    }
                    if (AppHelper.isBlank(RConsPrice)) {
                        throw new ConnectionException("Registered " + ss.getCustomerLabel() + " Price not provided");
                    }
                    // This uses the same clause map as the view, so without right 102 a posted
                    // SUID from another location finds no row and nothing is updated.
                    Map clausemap = new HashMap();
                    clausemap.put("StockID", SUID);
                    if (ss.isAccessAllowed(102) == false) {
                        clausemap.put("LocationID", "" + ss.getLocationId()); //limit to the login account default location
                    }
                    finalQuery = "SELECT " + DefaultReport.stockQuery(clausemap);
                    rs = dbConnector.query(finalQuery);
                    // An empty result and a row with a blank ID are both treated as not found.
                    if (rs.next() == false || AppHelper.isBlank(rs.getString("ID"))) {
                        rs.refreshRows();
                        throw new ConnectionException("The Specified Stock Record Not Found");
                    }

                    String editquery = null;
                    // The transaction opens only after validation and covers the update and the
                    // form-submission record, so commitSafely decides both together.
                    dbConnector.beginTransaction();
                    // The all-products update needs both saveoption equal to 1 and right 102; a
                    // posted saveoption=1 without 102 still updates only the single row.
                    if (AppHelper.getIntValue(request, "saveoption") == 1 && ss.isAccessAllowed(102) == true) {
                        //change all stock items of the product

                        editquery = "UPDATE `stocks` SET `RCustomerPrice` = '" + escapeSqlValue(RConsPrice) + "' "
                                + " WHERE `PID` ='" + escapeSqlValue(PID) + "' ";

                    } else {
                        //change only the current stock item
                        editquery = "UPDATE `stocks` SET `RCustomerPrice` = '" + escapeSqlValue(RConsPrice) + "' "
                                + " WHERE `ID` ='" + escapeSqlValue(SUID) + "' ";
                    }

                    dbConnector.executeUpdate(editquery);
                    AppHelper.recordFormSubmission(request, dbConnector, ss);
                    // Logging and the success header happen only after a successful commit; on
                    // failure the collected errors become the footer message through the generic
                    // catch.
                    if (dbConnector.commitSafely() == false) {
                        throw new ConnectionException(dbConnector.getLastErrors());
                    }
                    AppHelper.logActivity(request, ss, dbConnector, AppHelper.markTranslatable(ss, "Changed")
                            + " Registered " + ss.getCustomerLabel() + " " + AppHelper.markTranslatable(ss, "Price") + " " + AppHelper.markTranslatable(ss, "of") + " "
                            + AppHelper.markTranslatable(ss, "Stock") + " ID: " + SUID + " "
                            + AppHelper.markTranslatable(ss, "to") + " :" + RConsPrice);
                    ss.setHeaderBuffer("Registered " + ss.getCustomerLabel() + " Price of Stock ID: " + SUID
                            + " has been changed to :" + RConsPrice);
                    rs.refreshRows();
                } catch (SQLException e) {
                    AppHelper.logSqlErrorNamed(dbConnector.getLastQuery(), e, ss, this.getServletInfo());
                } catch (Exception e) {
                    // Validation exceptions arrive here too, so their text is what the user sees;
                    // the select is logged for debugging.
                    ss.setFooterBuffer(e.getMessage());
                    AppHelper.logDebug(ss, (Object) finalQuery);
                }
                // The reply is appended whether the save succeeded or failed.
                AppHelper.appendReply(buffer, ss, null);
                break;
            // These modes leave the buffer empty but still reach writeOutput.
            case 1:
            case 2:
            case 3:
                break;
            default:
                // ID is tried first and SUID second, so both a plain link and a reposted form can
                // select the row. With neither, no StockID clause is added and the page shows
                // whichever row the query returns first.
                String SUID = AppHelper.getStringParam(request, "ID");
                if (AppHelper.isBlank(SUID)) {
                    SUID = AppHelper.getParam(request, "SUID");
                }
                Map clausemap = new HashMap();
                if (AppHelper.isNotBlank(SUID)) {
                    clausemap.put("StockID", SUID);
                }
                if (ss.isAccessAllowed(102) == false) {
                    clausemap.put("LocationID", "" + ss.getLocationId()); //limit to the login account default location
                }

                finalQuery = "SELECT " + DefaultReport.stockQuery(clausemap);
                rs = dbConnector.query(finalQuery);
                if (rs.next() == false) {
                    ss.setFooterBuffer("The Specified Stock Record Not Found");
                    rs.refreshRows();
                    break;
                }

                // The hidden rpMode 5 makes the submit go to the save branch.
                AppHelper.writeHiddenFields(buffer, ss, scriptName, new String[]{"rpMode", "5"});

                // Database values are HTML-escaped before output. The input is marked required, so
                // the browser blocks an empty submit, and the save branch rejects a blank price as
                // well.
                AppHelper.appendString(buffer, "<table class=\"table table-condensed table-striped\"><tbody>"
                        + "<tr><td>" + ss.getOfficeLocationLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td></tr>"
                        + "<tr><td>" + ss.getSupplierLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("Supplier")) + "</td></tr>"
                        + "<tr><td>" + ss.getWareHouseLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + ss.getProductLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("Product")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translate(ss, "Units In Stock") + "</td><td>" + AppHelper.formatAmountSuffix(rs.getRoundedDouble("UnitsInStock"), AppHelper.escapeHtml(rs.getString("Measure"))) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translate(ss, "Unit Cost Price") + "</td><td>" + ss.getCurrencyHtmlEntityAt(rs.getInt("Currency"))
                        + " " + AppHelper.formatNumber(rs.getRoundedDouble("UnitCostPrice"), 2) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translate(ss, "Selling Price") + "</td><td>" + ss.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " "
                        + AppHelper.formatNumber(rs.getRoundedDouble("SellingPrice"), 2) + "</td></tr>"
                        + "<tr><td>Registered " + ss.getCustomerLabel() + " Price Reduction( + - % )</td><td>"
                        + "<input name=\"RCustomerPrice\" value=\"" + AppHelper.escapeHtml(rs.getString("RCustomerPrice")) + "\" required /></td></tr>"
                        + "</tbody></table>"
                );
                AppHelper.appendHiddenField(buffer, ss, "ToGCRate", rs.getString("ToGCRate"));
                // SUID and ProductID feed the WHERE clauses of the single-row and all-products
                // updates.
                AppHelper.appendHiddenField(buffer, ss, "SUID", rs.getString("ID"));
                AppHelper.appendHiddenField(buffer, ss, "ProductID", rs.getString("PID"));

                // The toggle is shown only with right 102, which matches the condition the save
                // branch checks.
                if (ss.isAccessAllowed(102) == true) {
                    AppHelper.appendToggleCheckbox(buffer, ss, "saveoption", "1",
                            "0", false, AppHelper.translate(ss, "Update Registered " + ss.getCustomerLabel() + " Price for all Stock-Items of this product in all")
                            + " " + ss.getWareHouseLabel(), null);
                }

                AppHelper.appendSubmitButton(buffer, ss, scriptName);

                break;
        }

        // Every branch except the early not-found break in the default view reaches this line with
        // whatever it put in the buffer; that break also ends here, with an empty buffer.
        AppHelper.writeOutput(request, response, dbConnector, ss, AppHelper.translate(ss, "Change Stock Registered " + ss.getCustomerLabel() + " Price"), buffer, rpMode);

    }

    @Override
    public String getServletInfo() {
        // This name is passed to the SQL error log in the save branch.
        return "StockPriceRCustomerEdit";
    }

    // Backslashes are doubled first and single quotes second, so ab'c\ becomes ab''c\\.
    // String.valueOf turns a null parameter into the text null.
    private static String escapeSqlValue(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

}
