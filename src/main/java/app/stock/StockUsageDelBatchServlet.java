/*
 * Deletes a whole stock usage batch and reverses its effects, either for a standalone request or
 * as a step inside another servlet's transaction. For rpMode 4 or 5 with a non-empty revert
 * parameter, it confirms the batch passes the edit-clause query, then handles each stock_used row
 * of the batch in turn: it deletes the row, returns its Qty to the stocks row and removes its
 * journal. It then deletes the stock_used_b header. A caller can set ign_pre_called_amodule to
 * skip the access and edit checks, and can set TransactionCommit=false to keep transaction control
 * itself; the outcome then comes back in TransactionSuccess.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

/**
 * Both the plain path and the .jsp-suffixed path are served by this one servlet.
 */
@WebServlet(
        name = "StockUsageDelBatch",
        urlPatterns = {"/StockUsageDelBatch", "/StockUsageDelBatch.jsp"}
)
public class StockUsageDelBatchServlet extends BaseServlet {
    @Override
    @SneakyThrows
    public void renderPage(
            HttpServletRequest request,
            HttpServletResponse response,
            DbConnector appDb,
            SessionSettings appSettings
    ) {
            // The session is validated first, even when another servlet invokes this one.
            AppHelper.checkSession(request, response, appSettings, appDb);

            // a calling servlet may set ign_pre_called_amodule to skip the module checks
            boolean runChecks = true;
            // runChecks turns false only when the attribute is present and true; a missing or
            // false attribute keeps every check on.
            if (AppHelper.isNotNullObject(request.getAttribute("ign_pre_called_amodule")) &&
                AppHelper.isTrueObject(request.getAttribute("ign_pre_called_amodule"))) runChecks = false;

            // Module 250 access check, with both flag arguments taken from runChecks.
            AppHelper.checkModuleAccessOptionally(request, appSettings, appDb, "250", runChecks, runChecks);
            String sID = AppHelper.getScriptName(request);

            String hbResult = "";
            StringBuilder dynamicTable = new StringBuilder();


            // Modes 1 to 3 do nothing, 4 and 5 perform the deletion, and any other value falls to
            // the default branch.
            int rpMode = AppHelper.getIntParam(request, "rpMode");
            switch (rpMode) {
                case 1:
                case 2:
                case 3:
                    break;
                case 4:
                case 5:
                    String LocalRecordID;
                    // a calling servlet may run this inside its own transaction
                    boolean transactionCommit = true;
                    // TransactionCommit defaults to true; only an explicit false turns it off, and
                    // then this servlet skips the CSRF check, the begin and commit, the logging,
                    // the notification and the header message.
                    if (AppHelper.isNotNullObject(request.getAttribute("TransactionCommit")))
                        transactionCommit = AppHelper.isTrueObject(request.getAttribute("TransactionCommit"));
                    try {
                        // Nothing is deleted unless revert is non-empty; without it the branch
                        // only reports TransactionSuccess=true to a nesting caller.
                        if (AppHelper.isNotEmptyValue(AppHelper.getStringParam(request, "revert"))) {
                            if (transactionCommit) {
                                AppHelper.checkCsrfToken(request, appDb, appSettings);
                            }
                            int batchID = AppHelper.getIntValue(request, "BatchID");
                            Map<String, String> Mp = new HashMap<String, String>();
                            Mp.put("BatchID", "" + batchID);
                            // Every user other than ID 1 is restricted to batches at their own
                            // location by the LocationID filter.
                            if (appSettings.getUserId() != 1) {
                                Mp.put("LocationID", "" + appSettings.getLocationId());
                            }
                            Mp.put("Editable", "1");
                            // a calling servlet (ign_pre_called_amodule) has checked its own record already
                            if (runChecks && !appDb.query("SELECT " + DefaultReport.buildEditClause(
                                    appSettings.getSettingOrZero("StockIntakeEditLimit"), Mp)).next()) {
                                throw new ConnectionException(AppHelper.translateText(appSettings, "Stock") +
                                                              " Usage batch:" + batchID + " not found in your " +
                                                              appSettings.getOfficeLocationLabel());
                            }
                            // The transaction starts only after the checks, so a rejected batch
                            // never opens one.
                            if (transactionCommit) {
                                appDb.beginTransaction();
                            }
                            // Each usage row of the batch is reversed one by one; for example,
                            // rows (StockID 7, Qty 3) and (StockID 9, Qty 2) raise UnitsInStock of
                            // stock 7 by 3 and of stock 9 by 2, and two journals are removed.
                            ResultSetWrapper allrecords = appDb
                                    .query("SELECT * from `stock_used` where `BatchID`=" + batchID);
                            String sql = "";
                            while (allrecords.next()) {
                                LocalRecordID = allrecords.getString("ID");
                                sql = "delete from `stock_used`   WHERE `ID` =" + LocalRecordID + " ";

                                appDb.executeUpdate(sql);

                                // Qty is added back to the stocks row that the deleted usage row
                                // pointed at.
                                sql = "UPDATE `stocks` SET " + "`UnitsInStock` = `UnitsInStock` + " +
                                      allrecords.getString("Qty") + "";

                                sql += " WHERE `ID` =" + allrecords.getString("StockID") + " ";

                                appDb.executeUpdate(sql);
                                // The journal tied to this usage record is removed by its parsed
                                // numeric ID, with 0 and 35 as the other arguments, the same call
                                // the single-record servlet makes.
                                AccountingReport.removeJournal(appDb, appSettings, 0,
                                                                    AppHelper
                                                                            .parseIntValue(
                                                                                    LocalRecordID),
                                                                    35
                                );
                            }

                            allrecords.refreshRows();

                            // The batch header is deleted only after all of its detail rows have
                            // been processed.
                            appDb.executeUpdate(
                                    "delete  from `stock_used_b` where `ID_`=" + batchID + "");

                            if (transactionCommit) {
                                // recordSubmission runs before the commit and after every delete
                                // and update above; a false from commitSafely becomes a
                                // ConnectionException, which the generic handler below logs and
                                // shows in the footer.
                                AppHelper.recordSubmission(request, appDb, appSettings);
                                if (!appDb.commitSafely()) {
                                    throw new ConnectionException(appDb.getLastErrors());
                                }
                            }

                            // The log entry and notification 32 carry the same text, which in
                            // untranslated form reads like "Deleted Stock usage with BatchID:12".
                            if (transactionCommit) {
                                AppHelper
                                        .logActivity(request,
                                                                    appSettings,
                                                                    appDb,
                                                                    AppHelper
                                                                            .translateForLog(
                                                                                    appSettings,
                                                                                    "Deleted") +
                                                                    " " +
                                                                    AppHelper
                                                                            .translateForLog(
                                                                                    appSettings,
                                                                                    "Stock") +
                                                                    " " +
                                                                    AppHelper
                                                                            .translateForLog(
                                                                                    appSettings,
                                                                                    "usage") +
                                                                    " " +
                                                                    AppHelper
                                                                            .translateForLog(
                                                                                    appSettings,
                                                                                    "with") +
                                                                    "  " +
                                                                    AppHelper
                                                                            .translateForLog(
                                                                                    appSettings,
                                                                                    "BatchID") +
                                                                    ":" +
                                                                    batchID

                                        );

                                AppHelper
                                        .sendNotification(appSettings,
                                                                   appDb,
                                                                   32,

                                                                   AppHelper
                                                                           .translateForLog(
                                                                                   appSettings,
                                                                                   "Deleted") +
                                                                   " " +
                                                                   AppHelper
                                                                           .translateForLog(
                                                                                   appSettings,
                                                                                   "Stock") +
                                                                   " " +
                                                                   AppHelper
                                                                           .translateForLog(
                                                                                   appSettings,
                                                                                   "usage") +
                                                                   " " +
                                                                   AppHelper
                                                                           .translateForLog(
                                                                                   appSettings,
                                                                                   "with") +
                                                                   " " +
                                                                   AppHelper
                                                                           .translateForLog(
                                                                                   appSettings,
                                                                                   "BatchID") +
                                                                   ":" +
                                                                   batchID

                                        );

                                // Unlike the log and notification text, the header message is not
                                // translated.
                                appSettings.setHeaderBuffer("Stock Usage with BatchID: '" +
                                                            batchID +
                                                            "'  Deleted");
                            }


                        }

                    } catch (SQLException ex) {
                        //database errors loggers
                        AppHelper
                                .logSqlErrorNamed(appDb.getLastQuery(), ex, appSettings, this.getServletInfo());
                        // With TransactionCommit false, the failure is flagged in
                        // TransactionSuccess and rethrown to the calling servlet; otherwise the
                        // SQL error is only logged and the page is still written.
                        if (!transactionCommit) {
                            request.setAttribute("TransactionSuccess", false);
                            throw ex;
                        }
                    } catch (Exception ex) {
                        //other error loggers
                        AppHelper.logException(ex, appSettings);
                        // The message goes to the footer for both standalone and nested calls;
                        // only nested calls also get the rethrow.
                        appSettings.setFooterBuffer(ex.getMessage());
                        if (!transactionCommit) {
                            request.setAttribute("TransactionSuccess", false);
                            throw ex;
                        }
                    }
                    // This line is reached only when nothing was rethrown, so a nested caller sees
                    // true whenever the branch finished, including when revert was empty.
                    if (!transactionCommit) {
                        request.setAttribute("TransactionSuccess", true);
                    }
                    break;
                default:
                    AppHelper.getIntValue(request, "BatchID");
                    break;
            }
            // dynamicTable stays empty in every mode of this servlet.
            AppHelper.writeOutput(request, response, appDb, appSettings,
                                  AppHelper.translateText(appSettings,
                                                     ""), dynamicTable, rpMode);

    }


    // The returned name labels the SQL error logs written by renderPage.
    @Override
    public String getServletInfo() {
        return "StockUsageDelBatch";
    }

}
