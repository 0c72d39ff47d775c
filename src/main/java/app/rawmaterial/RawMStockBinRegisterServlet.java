/*
 * Moves part of a raw-material stock row into a bin. The default mode shows the stock row and a
 * form for quantity and remarks that posts rpMode 4. Modes 4 and 5 check that the stock has enough
 * units, subtract the quantity from stocks_rawm, and insert a stocks_rawm_bin row that copies the
 * cost price, currency and rate. They also post a journal for the new bin, all in one transaction.
 * New bins always start with IsAsset 0. After the commit the transfer is logged and a notification
 * is sent. The bin rows created here are the ones the edit and delete servlets load by ID.
 */
package app.rawmaterial;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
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

@WebServlet(name = "RawM_StockBinReg", urlPatterns = {"/RawM_StockBinReg", "/RawM_StockBinReg.jsp"})
public class RawMStockBinRegisterServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings settings) {

        AppHelper.initClientSession(request, response, settings, db);
        // The session and module checks run before any branch, gating every mode.
        AppHelper.checkModuleAccess(request, settings, db, "168", true);
        //           ######### HEADERS ##########

        String scriptName = AppHelper.getScriptName(request);
        String sql = "";

        StringBuilder builder = new StringBuilder();

        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                break;
            }
            case 4:
            case 5: {
                try {
                    // The CSRF check runs first for every mode 4 or 5 submission.
                    AppHelper.checkCsrfToken(request, db, settings);

                    // The stock id arrives as SUID, the read-only field the form below fills from
                    // the stock row.
                    String sStockID = AppHelper.getStringParam(request, "SUID");
                    String nRemn = AppHelper.getStringParam(request, "Remarks");
                    // New bin rows always start with IsAsset 0. Only the edit servlet can set it
                    // to 1.
                    String nIsAsset = "0";
                    double nQty = AppHelper.getDoubleParam(request, "Qty");

                    if (AppHelper.isEmptyValue(sStockID)) {
                        throw new ConnectionException("Stock Record Not Found");
                    }
                    if (AppHelper.isEmptyValue(nRemn)) {
                        throw new ConnectionException("Remarks not provided");
                    }
                    // Only a positive quantity can be transferred.
                    if (nQty <= 0.0) {
                        throw new ConnectionException("Quantity to be transferred not provided");
                    }

                    Map<String, String> searchCriteria = new HashMap<>();
                    if (AppHelper.hasValue(sStockID)) {
                        searchCriteria.put("StockID", sStockID);
                    }

                    // Without access right 102, the stock row must belong to the session location,
                    // otherwise it is reported as not found.
                    if (!settings.isAccessAllowed(102)) {
                        searchCriteria.put("LocationID", settings.getLocationId() + "");
                    }

                    sql = "SELECT " + DefaultReport.buildRawmStocksQuery(searchCriteria);
                    ResultSetWrapper rst = db.query(sql);
                    if (!rst.next()) {
                        throw new ConnectionException("The Specified Stock Record Not Found");
                    }
                    // Later SQL uses the integer ID from the fetched row rather than the raw SUID
                    // string.
                    int stockId = rst.getInt("ID");
                    // The transfer may empty the stock but not overdraw it. For example,
                    // UnitsInStock 10 with Qty 12 gives −2 and is refused, while Qty 10 gives 0
                    // and is allowed.
                    if ((rst.getRoundedDouble("UnitsInStock") - nQty) < 0.0) {
                        throw new ConnectionException("The Specified Stock"
                                + " does not have up to the specified Quantity:" + nQty + " for transfer. It has: " + rst.getString("UnitsInStock") + " Units");
                    }

                    // The transaction covers the stock decrement, the bin insert, the journal and
                    // the form-submission record.
                    db.beginTransaction();
                    // Unlike the edit and delete paths, this UPDATE does not touch DateOfChange.
                    sql = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-" + nQty + " "
                            + " WHERE `ID` =" + stockId + " ";

                    db.executeUpdate(sql);
                    // The bin id comes from the database sequence. Both timestamp columns get the
                    // current UTC time, and the cost price, currency and rate are copied from the
                    // stock row so the bin keeps its valuation.
                    sql = "INSERT INTO `stocks_rawm_bin` set `ID` =seq_next_val('stocks_rawm_bin')"
                            + ",`StockID`= '" + stockId + "'"
                            + ",`DateTime`=UTC_TIMESTAMP() "
                            + ",`DateTime_`=UTC_TIMESTAMP() "
                            + ",`Qty`= '" + nQty + "'"
                            + ",`UnitCostPrice`='" + rst.getString("UnitCostPrice") + "'"
                            + ",`Currency`='" + rst.getInt("Currency") + "'"
                            + ",`ToGCRate` ='" + rst.getString("ToGCRate") + "'"
                            + ",`IsAsset` ='" + nIsAsset + "'"
                            + ",`Remarks`= '" + escapeSqlText(nRemn) + "'"
                            + ",`UserID`='" + settings.getUserId() + "'";

                    db.executeUpdate(sql);
                    // The generated bin id links the journal below to this row. The delete servlet
                    // later removes the journal by the same id.
                    int binId = db.getLastSequenceInsertId();

                    // The journal amount is quantity × unit cost × ToGCRate. For example, 4 × 2.50
                    // × 1.5 = 15.0. It is dated today and posted under code 31, matching the
                    // removal in the delete servlet.
                    AccountingReport.postJournal(request, db, settings, binId, 31,
                            (nQty * rst.getRoundedDouble("UnitCostPrice") * rst.getRoundedDouble("ToGCRate")), AppHelper.getCurrentDate(),
                            (AppHelper.translate(settings, "Damaged Stock Transfered to Bin") + " " + AppHelper.translate(settings, "with") + " ID:" + binId));

                    AppHelper.recordFormSubmission(request, db, settings);

                    // Only a successful commit leads to the activity log and notification below. A
                    // failure is raised with the connector's errors.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }

                    // The message uses the SUID string as submitted and the material name from the
                    // stock row.
                    String apmsg = AppHelper.translate(settings, "Transferred") + " " + nQty + " " + AppHelper.translate(settings, "units") + " " + AppHelper.translate(settings, "of") + " " + rst.getString("RawMaterial") + " "
                            + AppHelper.translate(settings, "from") + " " + AppHelper.translate(settings, "Stock") + " " + AppHelper.translate(settings, "Record") + ": " + sStockID + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "Bin");
                    AppHelper.logActivity(request, settings, db, apmsg);

                    // The same activity text is also sent through AppHelper.sendNotification with
                    // code 14.
                    AppHelper.sendNotification(settings, db, 14, apmsg);

                    settings.setHeaderBuffer("Transferred: " + nQty + " Units of :" + rst.getString("RawMaterial") + " from Stock Record:" + sStockID + " To Bin");
                } catch (SQLException ex) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, settings, getServletInfo());
                } catch (Exception ex) {
                    settings.setFooterBuffer(ex.getMessage());
                    // Besides setting the footer, the last SQL text built is written to the debug
                    // log.
                    AppHelper.logDebug(settings, sql);
                }
                // The reply is appended for both outcomes from the header or footer buffer.
                AppHelper.appendReply(builder, settings, null);
                break;
            }
            default: {
                // Stock record ID, taken from ID or else from SUID
                String sStockID = AppHelper.getTrimmedParam(request, "ID");

                // The stock id is taken from ID first, falling back to SUID so a redisplayed form
                // can still find the stock.
                if (AppHelper.isEmptyValue(sStockID)) {
                    sStockID = AppHelper.getStringParam(request, "SUID");
                }

                Map<String, String> searchCriteria = new HashMap<>();
                searchCriteria.put("StockID", sStockID);

                // Without access right 102, the lookup is limited to the session's location, as in
                // the save path.
                if (!settings.isAccessAllowed(102)) {
                    searchCriteria.put("LocationID", settings.getLocationId() + "");
                }

                sql = "SELECT " + DefaultReport.buildRawmStocksQuery(searchCriteria);
                ResultSetWrapper rs = db.query(sql);

                // The boolean from next() is not used, and this branch has no not-found check
                // before reading columns.
                rs.next();

                boolean viewCosts = false;
                // The unit cost row is shown only to sessions with access right 243.
                if (settings.isAccessAllowed(243)) {
                    viewCosts = true;
                }

                // The hidden rpMode 4 routes the submitted form to the transfer branch.
                AppHelper.writeHiddenInputs(builder, settings, scriptName, new String[]{"rpMode", "4"});

                AppHelper.appendHtml(builder, "<div class=\"callout callout-info\">" + settings.getWareHouseLabel() + " Bin stores Stock that are either damaged, spoilt, unusable, to be returned to factory/manufacturer, to be recycled  etc.</div>");

                AppHelper.appendHtml(builder, "<table class=\"table table-condensed table-striped\"><tbody>"
                        + "<tr><td>" + settings.getSupplierLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("Supplier")) + "</td></tr>"
                        + "<tr><td>" + settings.getMaterialLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("RawMaterial")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translateLabel(settings, "Units In Stock") + "</td><td>" + AppHelper.formatQuantity(rs.getRoundedDouble("UnitsInStock"), 2) + "</td></tr>"
                        + (viewCosts ? ("<tr><td>" + AppHelper.translateLabel(settings, "Unit Cost Price") + "</td><td>" + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " " + AppHelper.formatQuantity(rs.getRoundedDouble("UnitCostPrice"), 2) + "</td></tr>") : "")
                        + "<tr><td>" + settings.getWareHouseLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + settings.getOfficeLocationLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td></tr>"
                        + "</tbody>"
                        + "</table>");

                // ------------ add some fields here
                AppHelper.appendHtml(builder, "<hr class=\"clear\" width=\"100%\" />");

                // The stock row's ID goes into the read-only SUID field, which the save branch
                // reads back.
                AppHelper.appendReadOnlyTextInputWithId(builder, settings, "SUID", rs.getString("ID"), "Stock ID", scriptName + "_ID");

                // Qty starts empty; the save branch rejects blank or non-positive values.
                AppHelper.appendFormField(builder, settings, "Qty", "", AppHelper.translateLabel(settings, "Quantity to transfer"), true);

                AppHelper.appendTextArea(builder, settings, "Remarks", "", AppHelper.translateLabel(settings, "Remarks"), null, true, new String[]{"rows", "2", "maxlength", "250"});

                // The account picker is drawn with code 31, the same code the journal is posted
                // under.
                AccountingReport.writeAccountPicker(builder, settings, db, scriptName, 31);
                AppHelper.defaultDataEntryFormFooter(builder, settings, scriptName);
                break;
            }
        }
        // Every mode writes the page with the same title and the original rpMode.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translateLabel(settings, "Transfer Stock to " + settings.getWareHouseLabel() + "  Bin"), builder, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "RawM_StockBinReg";
    }

    private static String escapeSqlText(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. Null input returns null.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

}
