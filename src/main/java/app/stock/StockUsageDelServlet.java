/*
 * Deletes a single stock usage record in two steps: the default mode shows the record with a
 * Revert form, and posting that form in rpMode 4 or 5 reverses it. Both steps look up the record
 * through the same edit-clause query, which is limited to the user's location unless the user ID
 * is 1. Inside one transaction, the reversal deletes the stock_used row and adds its Qty back to
 * the stocks row. It drops the stock_used_b batch header when no rows remain and removes the
 * record's journal, then commits, logs and notifies. Any failure in that branch is logged and
 * followed by a rollback, and the page is still written.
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
        name = "StockUsageDel",
        urlPatterns = {"/StockUsageDel", "/StockUsageDel.jsp"}
)
public class StockUsageDelServlet extends BaseServlet {
    @Override
    @SneakyThrows
    public void renderPage(
            HttpServletRequest request,
            HttpServletResponse response,
            DbConnector appDb,
            SessionSettings appSettings
    ) {
            AppHelper.checkSession(request, response, appSettings, appDb);
            // Module 250 access is checked on every request here; unlike the batch servlet, no
            // request attribute can turn it off.
            AppHelper.checkModuleAccess(request, appSettings, appDb, "250", true);
            String sID = AppHelper.getScriptName(request);

            String hbResult = "";
            StringBuilder dynamicTable = new StringBuilder();


            // Modes 4 and 5 perform the reversal, 1 to 3 render nothing, and any other value shows
            // the confirmation view.
            int rpMode = AppHelper.getIntParam(request, "rpMode");
            switch (rpMode) {
                case 4:
                case 5:
                    try {

                        // Without a non-empty revert parameter the branch changes nothing and
                        // leaves the switch at the break inside the try.
                        if (AppHelper.isNotEmptyValue(AppHelper.getStringParam(request, "revert"))) {

                            // The CSRF token is checked before anything is read or changed.
                            AppHelper.checkCsrfToken(request, appDb, appSettings);


                            // The raw ID goes into the filter map as given, while the delete
                            // statement further down uses its parsed integer form.
                            String LocalRecordID = AppHelper.getRawParam(request, "ID");

                            Map<String, String> Mp = new HashMap<String, String>();

                            Mp.put("StockUsageID", LocalRecordID);
                            // Every user other than ID 1 only sees records at their own location.
                            if (appSettings.getUserId() != 1) {
                                Mp.put("LocationID", "" + appSettings.getLocationId());
                            }

                            Mp.put("Editable", "1");

                            // The first row of this query supplies BatchID, Qty, StockID,
                            // BatchRefNo and Note for every step below, including the log text
                            // written after the delete.
                            String query = "SELECT " + DefaultReport.buildEditClause(
                                    appSettings.getSettingOrZero("StockIntakeEditLimit"),
                                    Mp
                            );

                            ResultSetWrapper allrecords = appDb.query(query);


                            // next() both tests for a row and positions the wrapper on it, which
                            // the later getInt and getString calls rely on; the empty true branch
                            // exists only for that positioning.
                            if (allrecords.next()) {
                            } else {
                                // On the not-found path, refreshRows runs before the throw; the
                                // ConnectionException is caught below, shown in the footer and
                                // followed by rollbackSafely.
                                allrecords.refreshRows();

                                String InfMsg = " Usage record:" +
                                                LocalRecordID +
                                                " not found in your " +
                                                appSettings
                                                        .getOfficeLocationLabel() +
                                                "";
                                throw new ConnectionException(AppHelper.translateText(
                                        appSettings,
                                        "Stock") +
                                                              InfMsg);
                            }

                            //start SQL update
                            {

                                // Every change from the delete through recordSubmission sits
                                // inside this transaction, so a failure before the commit reaches
                                // rollbackSafely in the handlers.
                                appDb.beginTransaction();

                                // BatchID is read before the delete because the batch-emptiness
                                // test further down needs it.
                                int BatchID = allrecords.getInt("BatchID");

                                String sql = "delete from `stock_used`   WHERE `ID` =" + AppHelper.parseIntValue(LocalRecordID) + " ";
                                appDb.executeUpdate(sql);
                                // For example, deleting a row with Qty 5 against StockID 40 raises
                                // that stock's UnitsInStock by 5, say from 10 to 15.
                                sql = "UPDATE `stocks` SET " +
                                      "`UnitsInStock` = `UnitsInStock` + " +
                                      allrecords.getString("Qty") + "";


                                sql += " WHERE `ID` =" + allrecords.getString("StockID") + " ";

                                appDb.executeUpdate(sql);


                                // The count runs after the delete in the same transaction, so it
                                // no longer includes the row just removed.
                                ResultSetWrapper batchCount = appDb
                                        .query("select count(*) as `data`   from `stock_used` where " +
                                                "`BatchID`=" +
                                                BatchID +
                                                ""
                                        );
                                // count(*) always yields exactly one row; next() positions on it
                                // before getInt reads data.
                                batchCount.next();


                                // drop the batch header once its last usage row is gone
                                if (batchCount.getInt("data") == 0) {
                                    // For example, a batch of 3 rows keeps its header after the
                                    // first two deletions (counts 2 and 1) and loses it on the
                                    // third (count 0).
                                    appDb.executeUpdate(
                                            "delete  from `stock_used_b` where `ID_`=" +
                                            BatchID +
                                            ""
                                    );
                                }


                                // The journal of this usage record is removed by its parsed
                                // numeric ID, with the same 0 and 35 arguments the batch servlet
                                // passes for each row.
                                AccountingReport.removeJournal(
                                        appDb,
                                        appSettings,
                                        0,
                                        AppHelper.parseIntValue(
                                                LocalRecordID
                                        ),
                                        35
                                );

                                // recordSubmission runs inside the transaction, just before the
                                // commit.
                                AppHelper.recordSubmission(request, appDb, appSettings);

                                // A failed commit becomes a ConnectionException; the generic
                                // handler shows it in the footer and calls rollbackSafely, and the
                                // logging and notification below are skipped.
                                if (!appDb.commitSafely()) {
                                    throw new ConnectionException(appDb.getLastErrors());
                                }


                                // The log text comes from the row read before the delete: record
                                // ID, StockID, BatchRefNo, Qty and Note, with each label passed
                                // through translateForLog.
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
                                                                    " ID:" +
                                                                    LocalRecordID +
                                                                    " " +
                                                                    AppHelper
                                                                            .translateForLog(
                                                                                    appSettings,
                                                                                    "Stock") +
                                                                    "-ID:" +
                                                                    allrecords
                                                                            .getString(
                                                                                    "StockID") +
                                                                    " " +
                                                                    AppHelper
                                                                            .translateForLog(
                                                                                    appSettings,
                                                                                    "in") +
                                                                    " " +
                                                                    AppHelper
                                                                            .translateForLog(
                                                                                    appSettings,
                                                                                    "Batch/Ref") +
                                                                    ":" +
                                                                    allrecords
                                                                            .getString(
                                                                                    "BatchRefNo") +
                                                                    " " +
                                                                    AppHelper
                                                                            .translateForLog(
                                                                                    appSettings,
                                                                                    "Qty") +
                                                                    ":" +
                                                                    allrecords
                                                                            .getString(
                                                                                    "Qty") +
                                                                    " " +
                                                                    AppHelper
                                                                            .translateForLog(
                                                                                    appSettings,
                                                                                    "Description") +
                                                                    ":" +
                                                                    allrecords
                                                                            .getString(
                                                                                    "Note")
                                        );

                                // Notification 32 repeats the log details; the only difference is
                                // a space after "ID:".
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
                                                                   " ID: " +
                                                                   LocalRecordID +
                                                                   " " +
                                                                   AppHelper
                                                                           .translateForLog(
                                                                                   appSettings,
                                                                                   "Stock") +
                                                                   "-ID:" +
                                                                   allrecords
                                                                           .getString(
                                                                                   "StockID") +
                                                                   " " +
                                                                   AppHelper
                                                                           .translateForLog(
                                                                                   appSettings,
                                                                                   "in") +
                                                                   " " +
                                                                   AppHelper
                                                                           .translateForLog(
                                                                                   appSettings,
                                                                                   "Batch/Ref") +
                                                                   ":" +
                                                                   allrecords
                                                                           .getString(
                                                                                   "BatchRefNo") +
                                                                   " " +
                                                                   AppHelper
                                                                           .translateForLog(
                                                                                   appSettings,
                                                                                   "Qty") +
                                                                   ":" +
                                                                   allrecords
                                                                           .getString(
                                                                                   "Qty") +
                                                                   " " +
                                                                   AppHelper
                                                                           .translateForLog(
                                                                                   appSettings,
                                                                                   "Description") +
                                                                   ":" +
                                                                   allrecords
                                                                           .getString(
                                                                                   "Note")
                                        );


                                // The header buffer holds an untranslated confirmation that names
                                // the record ID.
                                appSettings.setHeaderBuffer("Stock Usage with ID: '" +
                                                            LocalRecordID +
                                                            "'  Deleted");
                                batchCount.refreshRows();
                            }

                        }

                        // On success, this break ends the switch; after a caught exception,
                        // control reaches the break that follows the handlers instead, so
                        // writeOutput runs in both cases.
                        break;
                    } catch (SQLException ex) {
                        //database errors loggers
                        AppHelper
                                .logSqlErrorNamed(appDb.getLastQuery(), ex, appSettings, this.getServletInfo());
                        // SQL errors are logged under this servlet's name and followed by a
                        // rollback; nothing is rethrown.
                        appDb.rollbackSafely(getServletInfo());
                    } catch (Exception ex) {
                        //other error loggers
                        AppHelper.logException(ex, appSettings);
                        // Any other failure, including the not-found and failed-commit
                        // ConnectionExceptions, puts its message in the footer before the
                        // rollback.
                        appSettings.setFooterBuffer(ex.getMessage());
                        appDb.rollbackSafely(getServletInfo());
                    }

                    break;
                // Modes 1 to 3 go straight to output with an empty table.
                case 1:
                case 2:
                case 3:
                    break;
                default:

                    // The default mode builds the confirmation view; the ID read here is what the
                    // Revert form posts back.
                    String LocalRecordID = AppHelper.getRawParam(request, "ID");
                    // An empty ID throws outside any try block, so nothing here logs it or puts it
                    // in the footer, and it leaves renderPage as an exception.
                    if (AppHelper.isEmptyValue(LocalRecordID)) throw new ConnectionException(" Record Not Found");
                    else {

                        Map<String, String> Mp = new HashMap<String, String>();
                        String inf = "";

                        // The filter map is built exactly as in the revert branch, so the view
                        // shows only a record that the revert branch would also find.
                        Mp.put("StockUsageID", LocalRecordID);
                        if (appSettings.getUserId() != 1) {
                            Mp.put("LocationID", "" + appSettings.getLocationId());
                        }

                        Mp.put("Editable", "1");

                        String query = "SELECT " + DefaultReport.buildEditClause(
                                appSettings.getSettingOrZero("StockIntakeEditLimit"),
                                Mp
                        );

                        ResultSetWrapper allrecords = appDb.query(query);

                        // If the record is missing or filtered out, no view is drawn and the
                        // exception leaves renderPage, as for an empty ID.
                        if (allrecords.next()) {
                        } else {
                            inf = "The Specified Record Not Found";
                            throw new ConnectionException(inf);
                        }


                        // Product, Note, BatchRefNo, WareHouse and OfficeLocation go through
                        // escapeHtml. The date row joins DateTime and DateTime_ with a space and
                        // formats the result with the session's timezone offset and date format.
                        // Quantity is rounded and then formatted to 2 decimals.
                        AppHelper.appendHtml(
                                dynamicTable,
                                "<table class=\"table table-condensed table-striped\"><tbody>" +
                                "<tr><td>" +
                                AppHelper.translateText(
                                        appSettings,
                                        "Record ID") +
                                ": </td><td>" +
                                allrecords.getString("ID") +
                                "</td></tr>" +
                                "<tr><td>" +
                                AppHelper.translateText(
                                        appSettings,
                                        "Stock ID") +
                                ": </td><td>" +
                                allrecords.getString("StockID") +
                                "</td></tr>" +
                                "<tr><td>" +
                                "Stock" +
                                ":</td><td>" +
                                AppHelper.escapeHtml(allrecords.getString("Product")) +
                                "</td></tr>" +
                                "<tr><td>" +
                                AppHelper.translateText(
                                        appSettings,
                                        "Notes") +
                                ": </td><td>" +
                                AppHelper.escapeHtml(allrecords.getString("Note")) +
                                "</td></tr>" +
                                "<tr><td>" +
                                AppHelper.translateText(
                                        appSettings,
                                        "Batch/Ref-No") +
                                ": </td><td>" +
                                AppHelper.escapeHtml(allrecords.getString("BatchRefNo")) +
                                "</td></tr>" +
                                "<tr><td>" +
                                AppHelper.translateText(
                                        appSettings,
                                        "Date Purchased") +
                                ": </td><td>" +
                                AppHelper.formatDateValue(
                                        appSettings.timeZoneOffset,
                                        appSettings.getDateFormat(),
                                        (allrecords
                                                .getString("DateTime") +
                                         " " +
                                         allrecords.getString("DateTime_")
                                        )
                                ) +
                                "</td></tr>" +
                                "<tr><td>" +
                                appSettings.getWareHouseLabel() +
                                ":</td><td>" +
                                AppHelper.escapeHtml(allrecords.getString("WareHouse")) +
                                "</td></tr>" +
                                "<tr><td>" +
                                appSettings.getOfficeLocationLabel() +
                                ":</td><td>" +
                                AppHelper.escapeHtml(allrecords.getString("OfficeLocation")) +
                                "</td></tr>" +
                                "<tr><td>" +
                                AppHelper.translateText(appSettings, "Quantity") +
                                ": </td><td>" +
                                AppHelper.formatAmount(
                                        allrecords.getRoundedDouble("Qty"),
                                        2

                                ) +
                                "</td></tr>" +
                                "</tbody>" +
                                "</table>"


                        );


                        // The form carries rpMode="4" and targetcontainer="1" as attributes; its
                        // hidden ID and revert=1 fields are the two parameters the rpMode 4 branch
                        // needs before it deletes anything.
                        AppHelper.appendHtml(
                                dynamicTable,
                                "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >"
                        );

                        // Hidden fields built from the script name sID are added here, the only
                        // place sID is used.
                        AppHelper.appendHiddenFormFields(dynamicTable, sID,appSettings);
                        AppHelper.appendHtml(
                                dynamicTable,

                                "<input  type=\"hidden\" name=\"ID\" value=\"" +
                                allrecords.getString("ID") +
                                "\"/>" +
                                "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>" +
                                "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />" +
                                "</form>"

                        );
                    }
            }

            // In modes 4 and 5 dynamicTable stays empty and the result travels through the header
            // or footer buffer; only the default mode fills it.
            AppHelper
                    .writeOutput(
                            request,
                            response,
                            appDb,
                            appSettings,
                            AppHelper
                                    .translateText(
                                            appSettings,
                                            ""),
                            dynamicTable,
                            rpMode
                    );

    }


    // This name labels the SQL error logs and the rollbackSafely calls in renderPage.
    @Override
    public String getServletInfo() {
        return "StockUsageDel";
    }

}
