/*
 * Marks a batch of stock transfers as received, moving each one's quantity from its source stock
 * row to its destination stock row. Only rpMode 4 or 5 does any work: after the session, module
 * and CSRF checks it loads the listed transfers through DefaultReport.stockTransferQuery and
 * updates, inside one transaction, each row whose Recieved value is 0. A transfer whose source
 * would drop below zero is skipped with no message. Errors are stored on the session settings
 * rather than thrown, and every mode ends in writeOutput with an empty body.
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
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.error.ConnectionException;

@WebServlet(name = "StockTransferBatchUpdate", urlPatterns = {"/StockTransferBatchUpdate", "/StockTransferBatchUpdate.jsp"})

public class StockTransferBatchUpdateServlet extends BaseServlet {

    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db, final SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "106", true);

        AppHelper.getScriptName(request);
        final StringBuilder sb = new StringBuilder();
        int mode = AppHelper.getIntParam(request, "rpMode");
        switch (mode) {
            case 4:
            case 5:
                try {

                    AppHelper.checkCsrfToken(request, db, settings);

                    // Doubled commas are collapsed and the list is passed through trimChar with
                    // ','; for example "5,,7" becomes "5,7". A blank result stops the request
                    // before any transaction is begun.
                    String IDS = AppHelper.trimChar(AppHelper.getParamString(request, "STransferIDS").replace(",,", ","), ',');

                    if (AppHelper.isBlank(IDS)) {
                        throw new ConnectionException("No Stock Transfer record was specified");
                    }

                    final String Comment = AppHelper.getParamString(request, "Comment");
                    final String Type = AppHelper.getParamString(request, "Type");

                    // The transaction spans every stock and transfer update and the
                    // form-submission record, and is closed only by commitSafely below.
                    db.beginTransaction();

                    Map<String, String> paramMaps = new HashMap<>();
                    paramMaps.put("TransferIDS", IDS);
                    // The current user id goes into the shared query under ReceiverID, next to the
                    // cleaned ID list.
                    paramMaps.put("ReceiverID", settings.getUserId() + "");

                    ResultSetWrapper rs = db.query("SELECT " + DefaultReport.stockTransferQuery(settings.getSettingOrZero("StockIntakeEditLimit"), paramMaps));
                    while (rs.next()) {

                        // Rows whose Recieved value is not 0 are left alone, so repeating the
                        // batch does not move their stock again as long as the Type written below
                        // is non-zero.
                        if (rs.getInt("Recieved") == 0) {

                            // skip transfers that would drive the source stock below zero
                            ResultSetWrapper checkRs = db.query("SELECT (`UnitsInStock`-" + rs.getRoundedDouble("Qty") + ") < 0 as `CanNegative` from  `stocks`  WHERE `ID` =" + rs.getInt("SSID"));
                            // CanNegative is 1 when the source would go negative: 3 units in stock
                            // and Qty 5 gives 3-5 < 0, so the transfer is skipped. If the source
                            // stock row is missing, nothing is read and the transfer goes ahead.
                            if (checkRs.next()) {
                                int can = checkRs.getInt("CanNegative");
                                if (can == 1) {
                                    checkRs.refreshRows();
                                    continue;
                                }
                            }
                            checkRs.refreshRows();

                            // Destination gains and source loses the same rounded Qty, so the
                            // total across both rows is unchanged.
                            db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+" + rs.getRoundedDouble("Qty") + "" + " WHERE `ID` =" + rs.getInt("DSID") + " ");
                            db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + rs.getRoundedDouble("Qty") + " " + " WHERE `ID` =" + rs.getInt("SSID") + " ");

                            // Recieved takes the Type parameter as given, so Type decides what a
                            // later batch sees; DateReceived comes from the database clock in UTC.
                            db.executeUpdate("UPDATE `stocktransfer` SET `Recieved` = '" + AppHelper.escapeSqlString(Type) + "' "
                                    + "," + "`DateReceived` = UTC_TIMESTAMP() "
                                    + "," + "`Comment` = '" + AppHelper.escapeSqlString(Comment) + "' " + " where `ID` ='" + rs.getString("ID") + "'  ");

                            AppHelper.logActivity(request, settings, db, AppHelper.translateForLog(settings, "Marked Received") + " " + AppHelper.translateForLog(settings, "Stock-Transfer") + " " + AppHelper.translateForLog(settings, "with") + " ID:" + rs.getString("ID"));

                        }

                    }

                    rs.refreshRows();

                    AppHelper.recordFormSubmission(request, db, settings);
                    // A failed commit becomes a ConnectionException, caught below, so the success
                    // header is not set.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }

                    settings.setHeaderBuffer(AppHelper.translate(settings, "Specified") + " " + AppHelper.translate(settings, "Stock Transfers") + " " + AppHelper.translate(settings, "marked") + " " + AppHelper.translate(settings, "as received"));

                } catch (SQLException e) {
                    // SQL failures are logged with the last query instead of being shown as the
                    // error message.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
                } catch (Exception e) {
                    settings.setErrorMessage(e.getMessage());
                }

                break;

        }

        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, ""), sb, mode);

    }

    @Override
    public String getServletInfo() {
        return "StockTransferBatchUpdate";
    }

}
