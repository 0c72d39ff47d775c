/*
 * Marks a batch of pending raw-material stock transfers as received by the current user, moving
 * each transfer's quantity from its source stock row to its destination stock row. Only rpMode 4
 * or 5 does any work. In that mode the comma-separated IDs from STransferIDS and the user's ID
 * filter a DefaultReport.buildStockTransferQuery result. Each unreceived row is checked against
 * source stock, then applied to both stock rows, stamped and logged, all inside one transaction
 * that is committed after the loop. Outcomes are reported through the session header and footer
 * buffers.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

@WebServlet(
    name = "RawM_StockTransferBatchUpdate",
    urlPatterns = {"/RawM_StockTransferBatchUpdate", "/RawM_StockTransferBatchUpdate.jsp"}
)
public class StockTransferBatchUpdateServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse res, DbConnector db, SessionSettings s) {
        AppHelper.checkSession(req, res, s, db);
        AppHelper.checkModuleAccess(req, s, db, "133", true);
        AppHelper.getScriptName(req);
        StringBuilder bfr = new StringBuilder();
        int rpMode = AppHelper.getIntParam(req, "rpMode");//read report visual mode
        switch (rpMode) {
            case 4:
            case 5: {

                String query;
                String frmUIDList;
                ResultSetWrapper rsf;

                try { // read IDs from the form  
                    AppHelper.refreshSettings(req, db, s);
                    // Doubled commas are collapsed, so "12,,15" becomes "12,15". The comma
                    // character is then trimmed from the ends before the list is checked for
                    // blankness.
                    frmUIDList = AppHelper.trimChar(AppHelper.getStringParam(req, "STransferIDS").replace(",,", ","), ',');
                    if (AppHelper.isBlank(frmUIDList)) {
                        throw new ConnectionException("No Stock Transfer record was specified");
                    }
                    String comment = AppHelper.getStringParam(req, "Comment");
                    String type = AppHelper.getStringParam(req, "Type");
                    db.beginTransaction();
                    //verify if it was received yet by this user.
                    Map<String, String> pF = new HashMap<>();
                    pF.put("TransferIDS", frmUIDList);
                    // Restricting to ReceiverID means a user can only confirm transfers addressed
                    // to them.
                    pF.put("ReceiverID", s.getUserId() + "");
                    query = DefaultReport.buildStockTransferQuery(s.getSettingOrZero("StockIntakeEditLimit"), pF);
                    // The builder returns the query body without its leading keyword, so SELECT is
                    // prefixed here.
                    query = "SELECT " + query;
                    rsf = db.query(query);
                    int skipped = 0;

                    while (rsf.next()) {
                        // Rows already received are passed over with no stock change and no log
                        // entry, so resubmitting the same IDs does not move stock twice.
                        if (rsf.getInt("Recieved") == 0) {// mark received
                            // The comparison comes back as 1 or 0. With 5 units in stock and Qty
                            // 8, 5-8 = -3 is below zero, giving 1, and the transfer is skipped;
                            // with 10 in stock it gives 0.
                            query = "SELECT (`UnitsInStock`-" + rsf.getRoundedDouble("Qty") + ") "
                                    + "< 0 as `CanNegative` "
                                    + "from  `stocks_rawm`  WHERE `ID` =" + rsf.getInt("SSID") + "";
                            ResultSetWrapper negativeRs = db.query(query);
                            boolean CanNegative = false;
                            if (negativeRs.next() && negativeRs.getInt("CanNegative") == 1) {
                                CanNegative = true;
                            }
                            negativeRs.refreshRows();

                            // A skipped transfer keeps Recieved at 0, so it stays pending and can
                            // be confirmed later once the source has enough stock.
                            if (CanNegative) {// skip transfers that would make the source stock negative
                                skipped++;
                                continue;
                            } else {
                                // Stock moves only at this point for transfers created with
                                // receiver approval, because the creating servlet leaves both
                                // stock rows untouched in that case. Destination is increased
                                // first, then the source is decreased by the same Qty.
                                query = "UPDATE `stocks_rawm` "
                                        + "SET `UnitsInStock` = `UnitsInStock`+" + rsf.getRoundedDouble("Qty") + ""
                                        + " WHERE `ID` =" + rsf.getInt("DSID") + " "
                                ;
                                db.executeUpdate(query);
                                query = "UPDATE `stocks_rawm` "
                                        + "SET `UnitsInStock` = `UnitsInStock`-" + rsf.getRoundedDouble("Qty") + " "
                                        + " WHERE `ID` =" + rsf.getInt("SSID") + " "
                                ;
                                db.executeUpdate(query);

                                // Recieved takes the submitted Type value rather than a fixed
                                // flag, and both text values pass through quoteLiteral before
                                // being placed in quotes.
                                query = "UPDATE `stocktransfer_rawm` SET `Recieved` = '" + quoteLiteral(type) + "' ,"
                                        + "`DateReceived` = UTC_TIMESTAMP() ,"
                                        + "`Comment` = '" + quoteLiteral(comment) + "' "
                                        + " where `ID` ='" + rsf.getString("ID") + "'  ";
                                db.executeUpdate(query);
                            }
                            // Reached only for rows actually moved, since skipped rows leave the
                            // loop iteration early.
                            String logMSG = AppHelper.translate(s, "Marked Received") + " "
                                    + s.getMaterialLabel() + " "
                                    + AppHelper.translate(s, "Stock-Transfer") + " "
                                    + AppHelper.translate(s, "with") + " ID:" + rsf.getString("ID");
                            AppHelper.logActivity(req, s, db, logMSG);
                        }
                    }
                    rsf.refreshRows();
                    AppHelper.finishTransaction(req, db, s);
                    // A failed commit becomes a ConnectionException, which the generic catch below
                    // turns into the footer message.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }
                    // The header is set even when some rows were skipped; the footer then reports
                    // how many, for example "2 … not received: insufficient source stock".
                    s.setHeaderBuffer(AppHelper.translateText(s, "Specified") + " " + s.getMaterialLabel() + " " + AppHelper.translateText(s, "Stock Transfers") + " " + AppHelper.translateText(s, "marked") + " " + AppHelper.translateText(s, "as received"));
                    if (skipped > 0) {
                        s.setFooterBuffer(skipped + " " + s.getMaterialLabel() + " " + AppHelper.translateText(s, "Stock Transfers") + " " + AppHelper.translateText(s, "not received: insufficient source stock"));
                    }
                } catch (SQLException e) {
                    AppHelper.logSqlError(db.getLastQuery(), e, s, getServletInfo());
                } catch (Exception e) {
                    s.setFooterBuffer(e.getMessage());
                }

                break;
            }
            default:
                break;
        }
        AppHelper.writeOutput(req, res, db, s, AppHelper.translateText(s, ""), bfr, rpMode);

    }

    // Doubles backslashes and single quotes so the value can sit inside a quoted SQL string, e.g.
    // O'Brien\ becomes O''Brien\\. A null input is returned as null, which string concatenation
    // renders as the text "null".
    private static String quoteLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "RawM_StockTransferBatchUpdate";
    }

}
