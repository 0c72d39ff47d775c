/*
 * Shows a stock adjustment form for one stock record and, when the form is posted back, applies
 * the adjustment. The rpMode parameter picks the branch: the default branch reads the stock row
 * and builds a form that posts with rpMode 4. Branches 4 and 5 then re-read the row under the same
 * location filter and validate the input. In one transaction they update the stock count, insert a
 * stocks_adj row and post a journal entry, and only after the commit succeeds do they log the
 * activity and send a notification. Every branch ends in the shared writeOutput call.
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
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.AppHelper;
import app.web2.WebUtils;

/**
 * Stock Adjustment
 */
@WebServlet(name = "StockAdj", urlPatterns = {"/StockAdj", "/StockAdj.jsp"})
public class StockAdjustmentServlet extends BaseServlet {

    /**
     * Shows the stock adjustment form and processes submitted adjustments.
     *
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, final DbConnector db, final SessionSettings session) {

        ///check for session id
        AppHelper.checkSession(request, response, session, db);
        ///check permission for viewing this resource 
        AppHelper.checkModuleAccess(request, session, db, "197", true);
        ///get the current script or servlet name
        final String scriptName = AppHelper.getScriptName(request);
        // Declared outside the switch so the generic catch can log the last statement built when a
        // step fails.
        String sql = "";
        final StringBuilder builder = new StringBuilder();
        // Values 1 to 3 leave the builder empty, 4 and 5 process a submission, and any other
        // value, including a missing one, shows the form.
        final int rpMode = WebUtils.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            // No break here, so rpMode 4 falls through into the processing code of case 5.
            case 4://process stock_adj

            case 5:
                final StringBuilder content = new StringBuilder();
                try {
                    // If the token check throws, nothing has been read or written yet, and the
                    // generic catch puts the message in the footer.
                    WebUtils.checkCsrfToken(request, db, session);
                    final String SUID = WebUtils.getAttrString(request, "SUID");
                    final String remarks = WebUtils.getAttrString(request, "Remarks");
                    // Type and Qty are read as absolute values, so the sign comes only from Type:
                    // Type 1 with Qty 5 gives op_qty -5, and any other Type gives +5.
                    final int adjType = WebUtils.getAbsIntParam(request, "Type");
                    final double qty = AppHelper.getAbsDoubleDateParam(request, "Qty");
                    double op_qty = qty;
                    if (adjType == 1) {
                        op_qty *= -1;
                    }
                    if (WebUtils.isBlank(SUID)) {
                        throw new ConnectionException("Stock Record Not Found");
                    }
                    if (WebUtils.isBlank(remarks)) {
                        throw new ConnectionException("Remarks not provided");
                    }
                    // Rejects zero, and any value the parser returns as zero or below.
                    if (qty <= 0) {
                        throw new ConnectionException("Quantity to be adjusted not provided");
                    }

                    Map<String, String> wheres = new HashMap<>();
                    wheres.put("StockID", SUID);
                    // Without permission 102 the lookup is limited to the user's own location, so
                    // a stock ID from another location fails with "not found".
                    if (!session.isAccessAllowed(102)) {
                        wheres.put("LocationID", session.getLocationId() + "");
                    }

                    sql = "SELECT " + DefaultReport.stockQuery(wheres);
                    ResultSetWrapper rs = db.query(sql);

                    if (!rs.next()) {
                        throw new ConnectionException("The Specified Stock Record Not Found");
                    }
                    final int stockId = rs.getInt("ID");
                    // Only deductions are checked: with 3 units in stock, deducting 5 fails (3 - 5
                    // < 0), while adding 5 is always allowed.
                    if ((op_qty < 0) && (rs.getRoundedDouble("UnitsInStock") - qty) < 0) {
                        throw new ConnectionException("The Specified Stock does not have up to the specified Quantity:" + qty + " for reduction. It has: " + rs.getString("UnitsInStock") + " Units");
                    }

                    // The transaction starts only after every check has passed. The update, the
                    // insert, the journal and the form record all belong to the commit at the end.
                    db.beginTransaction();
                    // Adds the signed quantity in SQL rather than writing a computed total, so the
                    // change is applied to whatever count the row holds at update time.
                    sql = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+(" + op_qty + ") "
                            + " WHERE `ID` =" + stockId + " ";

                    db.executeUpdate(sql);

                    // The stored Qty is the absolute amount with Type giving the direction.
                    // UnitsInStock comes from the row read before the update, so it records the
                    // count before the adjustment.
                    sql = "INSERT INTO `stocks_adj` set `ID` =seq_next_val('stocks_adj')"
                            + ",`StockID`= '" + stockId + "'"
                            + ",`Type`= '" + adjType + "'"
                            + ",`DateTime`=UTC_TIMESTAMP() "
                            + ",`DateTime_`=UTC_TIMESTAMP() "
                            + ",`Qty`= '" + qty + "'"
                            + ",`Remarks`= '" + escapeSqlString(remarks) + "'"
                            + ",`UserID`='" + session.getUserId() + "'"
                            + ",`UnitsInStock`= '" + rs.getRoundedDouble("UnitsInStock") + "'";
                    db.executeUpdate(sql);

                    // The new adjustment ID is passed into the journal entry and its description,
                    // which ties the two records together.
                    int adj_id = db.getLastSequenceInsertId();

                    // The amount is qty × UnitCostPrice × ToGCRate, positive for deductions and
                    // negative for additions. For example, deducting 5 units at cost 10 with rate
                    // 2 posts 100, and adding them posts -100.
                    AccountingReport.postJournal(request, db, session,
                            adj_id, 23, (adjType == 1 ? 1 : -1) * (qty * rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("ToGCRate")), WebUtils.nowDateString(), AppHelper.translate(session, "Stock Adjustment") + " " + AppHelper.translate(session, "with") + " ID:" + adj_id + " Qty:" + op_qty + " on Stock-ID:" + stockId + ""
                    );
                    WebUtils.recordFormSubmission(request, db, session);
                    // Logging, the notification and the header message run only after a successful
                    // commit. If the commit fails, the DB errors are thrown as the footer message.
                    if (db.commitSafely()) {
                        String desc = AppHelper.translate(session, "Stock") + " " + AppHelper.translate(session, "Adjustment") + " " + AppHelper.translate(session, "of") + " "
                                + op_qty + " " + AppHelper.translate(session, "Units") + " " + AppHelper.translate(session, "of") + " :" + rs.getString("Product")
                                + " " + AppHelper.translate(session, "from") + " " + AppHelper.translate(session, "Stock") + " " + AppHelper.translate(session, "Record") + ":" + SUID;

                        ///log user activity
                        AppHelper.logActivity(request, session, db, desc);
                        ///send notification 
                        AppHelper.sendNotification(session, db, 18, desc);
                        rs.refreshRows();
                        session.setHeaderBuffer("Stock Adjustment of  " + op_qty + " Units of :" + rs.getString("Product") + " from Stock Record:" + SUID + " ");
                        AppHelper.writePricedStockUnits(db, session, request, content);

                    } else {
                        throw new ConnectionException(db.getLastErrors());
                    }
                } catch (SQLException ex) {
                    // SQL errors are only logged here. The content stays empty and is still
                    // appended below.
                    WebUtils.logSqlErrorNamed(db.getLastQuery(), ex, session, this.getServletInfo());
                } catch (Exception ex) {
                    session.setFooterBuffer(ex.getMessage());
                    WebUtils.logDebug(session, (Object) sql);
                }
                // Runs after both success and failure, so a reply is always appended, empty when
                // processing stopped early.
                AppHelper.appendReply(builder, session, content.toString());
                break;
            default:
                ///show the stock adjustment form
                {
                    // The ID parameter takes precedence over SUID. If both are blank, no StockID
                    // filter is added and the row shown is the first one the query returns.
                    final String SUID = WebUtils.getIdParam(request, "ID");
                    String stockWhereID;
                    if (WebUtils.isBlank(SUID)) {
                        stockWhereID = WebUtils.getAttrString(request, "SUID");
                    } else {
                        stockWhereID = SUID;
                    }
                    Map<String, String> wheres = new HashMap<>();

                    if (WebUtils.isNotBlank(stockWhereID)) {
                        wheres.put("StockID", stockWhereID);
                    }
                    if (!session.isAccessAllowed(102)) {
                        wheres.put("LocationID", session.getLocationId() + "");
                    }
                    sql = "SELECT " + DefaultReport.stockQuery(wheres);
                    ResultSetWrapper rs = db.query(sql);
                    rs.next();
                    int viewUnitCostPrice = 0;
                    // The cost price row is shown only to sessions with permission 243.
                    if (session.isAccessAllowed(243)) {
                        viewUnitCostPrice = 1;
                    }
                    // The hidden rpMode of 4 sends the submitted form into the processing branch.
                    WebUtils.dataEntryFormOpen(builder, session, scriptName
                            , new String[]{"rpMode", "4"}
                    );

                    WebUtils.appendString(builder, ""
                            + "<div>"
                            + "<table class=\"table table-condensed table-striped\"><tbody>"
                            + "<tr><td>" + session.getSupplierLabel() + "</td><td>" + rs.getString("Supplier") + "</td></tr>"
                            + "<tr><td>" + session.getProductLabel() + "</td><td>" + rs.getString("Product") + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(session, "Units In Stock") + "</td><td>" + AppHelper.formatQuantityWithUnits(rs.getRoundedDouble("UnitsInStock"), 2) + "</td></tr>"
                            + (viewUnitCostPrice == 1 ? "<tr><td>" + AppHelper.translate(session, "Unit Cost Price") + "</td><td>" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " " + AppHelper.formatQuantityWithUnits(rs.getRoundedDouble("UnitCostPrice"), 2) + "</td></tr>" : "")
                            + "<tr><td>" + AppHelper.translate(session, "Selling Price") + "</td><td>" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " " + AppHelper.formatQuantityWithUnits(rs.getRoundedDouble("SellingPrice"), 2) + "</td></tr>"
                            + "<tr><td>" + session.getWareHouseLabel() + "</td><td>" + rs.getString("WareHouse") + "</td></tr>"
                            + "<tr><td>" + session.getOfficeLocationLabel() + "</td><td>" + rs.getString("OfficeLocation") + "</td></tr>"
                            + "</tbody>"
                            + "</table>"
                            + "</div>"
                            + "");

                    WebUtils.appendString(builder, "<hr class=\"clear\" width=\"100%\" />");

                    // Read-only field named SUID, which carries the stock ID back as the SUID
                    // value the processing branch requires.
                    AppHelper.appendReadOnlyTextInputWithId(builder, session, "SUID", rs.getString("ID"), "Stock ID", scriptName + "_ID");

                    AppHelper.writeDecimalInputRequired(builder, session, "Qty", "", AppHelper.translate(session, "Quantity to adjust"), true);

                    // The radio values match the processing branch: 1 deducts and is checked by
                    // default, 0 adds.
                    AppHelper.writeFormGroup(builder, session, "Adjustment Type",
                            "     <input name=\"Type\"   rbig=\"1\" type=\"radio\" value=\"1\" checked />Deduct Specified Qty\n"
                            + "     <br/>     <input name=\"Type\"   rbig=\"1\" type=\"radio\"  value=\"0\"  />Add Specified Qty\n"
                    );

                    // Remarks is required here, matching the server-side blank check, and is
                    // capped at 250 characters.
                    AppHelper.appendTextArea(builder, session, "Remarks", "", AppHelper.translate(session, "Remarks"), null, true, new String[]{
                        "rows", "2", "maxlength", "250"}
                    );

                    // Uses the same code 23 that the processing branch passes when posting the
                    // journal.
                    AccountingReport.writeAccountPicker(builder, session, db, scriptName, 23);

                    WebUtils.dataEntryFormDefaultControls(builder, session, scriptName);

                }
                break;
        }
        // Shared by every branch, and is given rpMode along with the built content.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Do Stock Adjustments"), builder, rpMode);
    }

    // Doubles each backslash, then each single quote, so the value can sit inside a single-quoted
    // SQL literal: it\'s becomes it\\''s.
    private static String escapeSqlString(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // Also serves as the name passed with SQL errors logged by the processing branch.
        return "StockAdj";
    }

}
