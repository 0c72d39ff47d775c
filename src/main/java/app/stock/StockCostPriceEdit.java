/*
 * Servlet that shows one stock record with a form for a new unit cost price, and on submit saves
 * that price and posts a journal entry for the change in stock value. renderPage branches on
 * rpMode: the default mode builds the form, which posts back with rpMode 5. Modes 4 and 5 validate
 * the input, update `stocks` and post the journal inside one transaction, commit, and then may
 * update the product's cost price. Messages travel through the session's header and footer
 * buffers, and every mode ends in the same writeOutput call.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

/**
 *
 * Changes the cost price of stocks
 *
 */
@WebServlet(
        name = "StockPriceEdit3",
        urlPatterns = {"/StockPriceEdit3", "/StockPriceEdit3.jsp"}
)
public class StockCostPriceEdit extends BaseServlet {

    // Builds the page body in a StringBuilder for the chosen mode and hands it to writeOutput. The
    // module access check runs before any branch.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.initClientSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "113", true);

        String scriptName = AppHelper.getScriptName(request);
        String query = "";
        StringBuilder builder = new StringBuilder();
        int mode = AppHelper.getModeParam(request, "rpMode");
        switch (mode) {
            // Modes 1 to 3 add nothing, so the page is rendered with an empty body.
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: // save the new price
                try {
                    // The CSRF token is checked before any parameter is read or written. A failure
                    // is handled by the generic catch below.
                    AppHelper.checkCsrfToken(request, db, session);

                    double togcrate = AppHelper.getDoubleParam(request, "ToGCRate");
                    int ssuid = AppHelper.getIntParam(request, "SUID");
                    double newprice = AppHelper.getDoubleParam(request, "NewPrice");
                    String pid = AppHelper.getStringParam(request, "ProductID");

                    // When the UpdateProduct parameter is missing it becomes 0, so the product
                    // table is left unchanged.
                    int updateproduct = AppHelper.isNotNullString(AppHelper.getRequestParam(request, "UpdateProduct"))
                            ? AppHelper.getIntParam(request, "UpdateProduct") : 0;

                    // These ConnectionExceptions are thrown before the transaction starts. The
                    // generic catch shows their message in the footer.
                    if (AppHelper.isEmptyObject(ssuid)) {
                        throw new ConnectionException("Stock Record Not Found");
                    }
                    if (AppHelper.isEmptyObject(newprice)) {
                        throw new ConnectionException("New Price not provided");
                    }

                    Map<String, String> filters = new HashMap<>();
                    filters.put("StockID", ssuid + "");
                    // Users without permission 102 only match stock at their own location. A
                    // record elsewhere is reported as not found.
                    if (!session.isAccessAllowed(102)) {
                        filters.put("LocationID", "" + session.getLocationId());
                    }

                    query = "SELECT " + DefaultReport.stockQuery(filters);
                    ResultSetWrapper rs = db.query(query);
                    if (!rs.next() || AppHelper.isBlank(rs.getString("ID"))) {
                        rs.refreshRows();
                        throw new ConnectionException("The Specified Stock Record Not Found");
                    }
                    double diff = 0;

                    // The transaction covers the stock update, the journal posting and the
                    // form-submission record. Both catch blocks roll it back.
                    db.beginTransaction();

                    // The all-rows option needs both the checkbox and permission 102 at save time,
                    // so the field alone is not enough. The pid is checked to be digits because it
                    // is concatenated into the SQL.
                    if (AppHelper.getIntParam(request, "saveoption") == 1 && session.isAccessAllowed(102)) {
                        pid = requireNumericId(pid);
                        query = "UPDATE `stocks` SET `UnitCostPrice` = " + newprice + " "
                                + " WHERE `PID` =" + pid + " ";

                        // This runs before executeUpdate, so it still reads the old prices. It
                        // sums over every row of the product, each with its own ToGCRate. Example:
                        // rows (old 10, 5 units, rate 1) and (old 9, 2 units, rate 2) with a new
                        // price of 8 give 2*5*1 + 1*2*2 = 14.
                        ResultSetWrapper diffRs = db.query("select sum( (`UnitCostPrice`-" + newprice + ")*UnitsInStock*ToGCRate) as `Diff` from `stocks` where `PID` =" + pid + " ");
                        diffRs.next();
                        diff = diffRs.getRoundedDouble("Diff");
                        diffRs.refreshRows();
                    } else {
                        query = "UPDATE `stocks` SET `UnitCostPrice` = " + newprice + " "
                                + " WHERE `ID` =" + ssuid + " ";
                        // This uses the old price from the lookup row and the ToGCRate from the
                        // form. Example: old 12, new 10, 3 units, rate 2 gives (12-10)*3*2 = 12. A
                        // price rise gives a negative diff.
                        diff = (rs.getRoundedDouble("UnitCostPrice") - newprice) * rs.getRoundedDouble("UnitsInStock") * togcrate;
                    }

                    db.executeUpdate(query);

                    // create an accounting entry for difference between new and old price
                    AccountingReport.postJournal(request, db, session, ssuid, 22, diff, AppHelper.currentDate(), AppHelper.translate(session, "Change of Inventory Cost Price") + " " + AppHelper.translate(session, "with") + " Stock-ID:" + ssuid);

                    // The submission is recorded before commit, so it is rolled back together with
                    // the price change.
                    AppHelper.recordFormSubmission(request, db, session);

                    // A failed commit throws with the database's errors, so the generic catch logs
                    // the query and rolls back.
                    if (!db.commitSafely()) {throw new ConnectionException(db.getLastErrors());}

                    // This update runs after commit, outside the transaction. If it fails, the
                    // committed stock price and journal entry remain. The stored value is the new
                    // price times the rate, for example 10 * 2 gives '20.0'.
                    if (updateproduct == 1) {
                        query = "update products set `CPrice`='" + (newprice * togcrate) + "' "
                                + " where `ID`=" + requireNumericId(pid);
                        db.executeUpdate(query);
                    }

                    AppHelper.logActivity(request, session, db,
                            AppHelper.translate(session, "Changed") + " " + AppHelper.translate(session, "Cost") + " " + AppHelper.translate(session, "Price")
                            + " " + AppHelper.translate(session, "of") + " " + AppHelper.translate(session, "Stock")
                            + " ID: " + ssuid + " " + AppHelper.translate(session, "to") + " :" + newprice);

                    // appendMessages below shows this success text in the response.
                    session.setHeaderBuffer("Cost Price of Stock ID: " + ssuid + " has been changed to :" + newprice);
                    rs.refreshRows();
                } catch (SQLException exception) {
                    // SQL errors are logged with the last query and rolled back. No footer message
                    // is set in this branch.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), exception, session, getServletInfo());
                    db.rollbackSafely(getServletInfo());
                } catch (Exception exception) {
                    session.setFooterBuffer(exception.getMessage());
                    AppHelper.logDebug(session, (Object) query);
                    db.rollbackSafely(getServletInfo());
                }
                // Runs after both success and failure, so the header or footer text set above
                // reaches the page.
                AppHelper.appendMessages(builder, session, null);
                break;
            default: // edit form
                // The ID parameter is tried first, and SUID is used only when ID is blank.
                String ssuid = AppHelper.getParam(request, "ID");
                if (AppHelper.isBlank(ssuid)) {
                    ssuid = AppHelper.getStringParam(request, "SUID");
                }

                Map<String, String> fields = new HashMap<>();
                if (AppHelper.isNotBlank(ssuid)) {
                    fields.put("StockID", ssuid);
                }
                if (!session.isAccessAllowed(102)) {
                    fields.put("LocationID", "" + session.getLocationId());
                }
                ResultSetWrapper rs = db.query("SELECT " + DefaultReport.stockQuery(fields));
                // When no row matches, the footer message is the only output and the form is not
                // drawn.
                if (!rs.next()) {
                    session.setFooterBuffer("The Specified Stock Record Not Found");
                    rs.refreshRows();
                    break;
                }

                // The hidden rpMode 5 routes the form submission to the save branch.
                AppHelper.writeHiddenInputs(builder, session, scriptName, "rpMode", "5");
                // Text columns are HTML-escaped, and prices are formatted to two decimals with the
                // record's currency symbol.
                AppHelper.appendHtml(builder, "<table class=\"table table-condensed table-striped\"><tbody>"
                        + "<tr><td>" + session.getSupplierLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("Supplier")) + "</td></tr>"
                        + "<tr><td>" + session.getProductLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("Product")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translateLabel(session, "Units In Stock") + "</td><td>" + AppHelper.formatQuantity(rs.getRoundedDouble("UnitsInStock"), rs.getString("Measure")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translateLabel(session, "Unit Cost Price") + "</td><td>" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " " + AppHelper.formatNumber(rs.getRoundedDouble("UnitCostPrice"), 2) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translateLabel(session, "Selling Price") + "</td><td>" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " " + AppHelper.formatNumber(rs.getRoundedDouble("SellingPrice"), 2) + "</td></tr>"
                        + "<tr><td>" + session.getWareHouseLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + session.getOfficeLocationLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td></tr>"
                        + "</tbody>"
                        + "</table>");
                AppHelper.appendHtml(builder, "<hr class=\"clear\" width=\"100%\" />");

                // ToGCRate comes from the record and returns on submit. Save uses it in the diff
                // and the product price.
                AppHelper.writeFormField(builder, session, "ToGCRate", rs.getString("ToGCRate"));

                // SUID and ProductID give the save branch the stock row and the product used by
                // the all-rows and product updates.
                AppHelper.writeIdField(builder, session, "SUID", rs.getString("ID"), "Stock ID", scriptName + "_ID");
                AppHelper.writeIdField(builder, session, "ProductID", rs.getString("PID"), "Product ID", scriptName + "_PID");

                AppHelper.writePriceField(builder, session, "NewPrice", AppHelper.formatNumber(rs.getRoundedDouble("UnitCostPrice"), 2), session.getCurrencyHtmlEntityAt(rs.getInt("Currency")), AppHelper.translateLabel(session, "New Cost Price"), true, scriptName, "id", scriptName + "NewPrice");

                // The all-rows checkbox is offered only with permission 102, the same permission
                // the save branch checks again.
                if (session.isAccessAllowed(102)) {
                    AppHelper.writeCheckboxField(builder, session, "saveoption", "1", "0", false, AppHelper.translateLabel(session, "Update Cost Price for all Stock-Items of this product in all") + " " + session.getWareHouseLabel(), null);
                }

                // The product-update box starts checked only when getMultiOfficeLocation() returns
                // 0.
                AppHelper.writeCheckboxField(builder, session, "UpdateProduct", "1", "0", (session.getMultiOfficeLocation() == 0), AppHelper.translateLabel(session, "Update the product's default Cost Price"), null);

                // The picker uses 22, the same value passed to postJournal when saving.
                AccountingReport.writeAccountPicker(builder, session, db, scriptName, 22);

                AppHelper.writeFormEnd(builder, session, scriptName);
                break;
        }
        // Every mode reaches this call, including the not-found break and modes 1 to 3.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translateLabel(session, "Change Stock Cost Price"), builder, mode);
    }

    // Trims the value and accepts only one or more digits. Null becomes "" and is rejected. For
    // example, " 42 " returns "42", while "-1" or "4 2" throw "Invalid ID".
    private static String requireNumericId(String value) throws ConnectionException {
        String id = value == null ? "" : value.trim();
        if (!id.matches("\\d+")) {
            throw new ConnectionException("Invalid ID");
        }
        return id;
    }

    // This name tags rollback calls and SQL error logs, and it matches the servlet's annotation
    // name.
    @Override
    public String getServletInfo() {
        return "StockPriceEdit3";
    }

}
