/*
 * Edits one stock usage entry in two request phases: the default mode looks up the entry and
 * renders a form, and modes 4 and 5 read that form back and apply it. Both phases load the entry
 * through the same detailed stock-used query, limited to the user's location, to rows flagged
 * editable, and by the StockIntakeEditLimit setting, so a row the form can show is also one the
 * update can find. The update changes the batch date and reference, the line quantity, the linked
 * journal amount and the stock balance inside one database transaction, then logs and notifies.
 * Modes 1 to 3 render no body.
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

@WebServlet(name = "StockUsageEdit", urlPatterns = {"/StockUsageEdit", "/StockUsageEdit.jsp"})
public class StockUsageEditServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(req, resp, settings, db);
        // The session and module checks run ahead of every mode, so both showing the form and
        // applying an update pass through them.
        AppHelper.checkModuleAccess(req, settings, db, "250", true);

        final String scriptName = AppHelper.getScriptName(req);
        String filterQuery = "";

        StringBuilder outText = new StringBuilder();
        int rpMode = AppHelper.getIntParam(req, "rpMode");

        switch (rpMode) {
            case 1, 2, 3 -> { }
            case 4, 5 -> {
                try {
                    // The request token is verified before any parameter is read or any query
                    // runs; if it throws, its message reaches the footer through the generic catch
                    // below.
                    AppHelper.verifyRequestToken(req, db, settings);
                    String id = AppHelper.getTextParam(req, "BatchID");

                    String batchNo = AppHelper.getTextParam(req, "BatchRefNo");
                    String sID = AppHelper.getTextParam(req, "SUID");

                    String dateTimeUsed = AppHelper.getDateTimeParam(req, settings, "DateTime");
                    double qtyUsed = AppHelper.getDoubleInput(req, "Qty");

                    // A quantity of exactly zero is rejected; removing a usage entirely is left to
                    // deleting the entry, as the form's notice tells the user.
                    if (qtyUsed == 0) {
                        throw new ConnectionException("Qty Used  not provided");
                    }


                    // The lookup is keyed by the SUID parameter, but the batch row updated below
                    // is taken from the BatchID column of the loaded record, not from the BatchID
                    // form field.
                    Map<String, String> whereList = new HashMap<>();
                    whereList.put("StockUsageID", sID);
                    whereList.put("LocationID", settings.getLocationId() + "");
                    whereList.put("Editable", "1");

                    filterQuery = DefaultReport.buildDetailedStockUsedQuery(settings.getSettingOrZero("StockIntakeEditLimit"), whereList);

                    ResultSetWrapper rsI = db.query("SELECT " + filterQuery);
                    if (!rsI.next()) {
                        rsI.refreshRows();//release the result set
                        throw new ConnectionException(AppHelper.translateWord(settings, "Stock") + " Usage record:" + sID + " not found in your " + settings.getOfficeLocationLabel() + "");
                    }


                    //beginTransaction to rollback all changes made within this Transaction if an Error/Exception Occurs
                    db.beginTransaction();

                    // Date/time and reference number live on the batch row, so the change applies
                    // to the batch as a whole rather than to this one usage line.
                    String updateQuery =
                            "UPDATE `stock_used_b` SET "
                                    + "`DateTime` = '" + dateTimeUsed + "',"
                                    + "`BatchRefNo` = '" + batchNo + "'" +
                                    " WHERE `ID_` =" + AppHelper.parseIdInt(rsI.getString("BatchID")) + " ";
                    db.executeUpdate(updateQuery);

                    // Quantity is stored per usage line, keyed by the SUID parameter.
                    updateQuery =
                            "UPDATE `stock_used` SET "
                                    + "`Qty` = " + qtyUsed + "" +
                                    " WHERE `ID` =" + AppHelper.parseIdInt(sID) + " ";
                    db.executeUpdate(updateQuery);


                    // The journal amount is the new quantity times UnitCostPrice times ToGCRate
                    // from the loaded row, e.g. 12 × 2.50 × 1 = 30, dated with the new date/time.
                    AccountingReport.updateJournalAmount(db, settings, AppHelper.parseIdInt(sID), 35, qtyUsed * rsI.getRoundedDouble("UnitCostPrice") * rsI.getRoundedDouble("ToGCRate"), AppHelper.toSqlDate(dateTimeUsed));

                    // Adjust stocks Qty By The corresponding Difference
                    if (qtyUsed != rsI.getRoundedDouble("Qty")) {
                        // diff compares the new quantity with the stored one: stored 10 and new 12
                        // give diff 2, taken from stock; new 7 gives diff -3, returned to stock.
                        double diff = qtyUsed - rsI.getRoundedDouble("Qty");

                        if (diff > 0) {
                            ResultSetWrapper rsStock = db.query("select * from `stocks` where `ID`=" + rsI.getInt("StockID") + "");

                            if (!rsStock.next()) {
                                throw new ConnectionException("The Associated Stock Stock Record Not Found");
                            }

                            double onStock = rsStock.getRoundedDouble("UnitsInStock");
                            double afterRemove = onStock - diff;
                            // Raising usage must not drive the stock balance below zero: with 1
                            // unit on hand and diff 2, afterRemove is -1 and an exception is
                            // thrown before the stocks row is changed.
                            if (afterRemove < 0) {
                                throw new Exception("The " + AppHelper.formatQuantity(afterRemove) + " unit(s) to make up the additional Used Qty of:" + diff + " of the " + "Stock" + "  is not available in the " + "Stock" + " Stock Record of the specified " + settings.getWareHouseLabel() + " and thus " + "Stock" + " Usage can not be Updated");
                            }
                            // The decrement is applied against the column's current value rather
                            // than writing afterRemove back.
                            updateQuery = "UPDATE `stocks` SET "
                                    + "`UnitsInStock` = `UnitsInStock` - " + diff + "" +
                                    " WHERE `ID` =" + rsI.getInt("StockID") + " ";
                            db.executeUpdate(updateQuery);
                        } else if (diff < 0) {

                            // In this branch diff is negative, so -diff is the positive number of
                            // units returned.
                            updateQuery = "UPDATE `stocks` SET "
                                    + "`UnitsInStock` = `UnitsInStock` + " + (-diff) + "" +
                                    " WHERE `ID` =" + rsI.getInt("StockID") + " ";
                            db.executeUpdate(updateQuery);
                        }
                    }


                    AppHelper.recordSubmission(req, db, settings);

                    // Check if the transaction was committed successfully
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }


                    // Logging, notification and the header message follow the commit, so they run
                    // only when the update was committed.
                    AppHelper.logActivity(req, settings, db, "" + AppHelper.translatePhrase(settings, "Updated") + " " + "" + AppHelper.translatePhrase(settings, "Stock") + " " + "" + AppHelper.translatePhrase(settings, "usage") + " " + AppHelper.translatePhrase(settings, "with") + " ID:" + sID);
                    AppHelper.sendNotification(settings, db, 31, "" + AppHelper.translatePhrase(settings, "Updated") + " " + "" + AppHelper.translatePhrase(settings, "Stock") + " " + "" + AppHelper.translatePhrase(settings, "usage") + " " + AppHelper.translatePhrase(settings, "with") + " ID:" + sID);
                    settings.setHeaderBuffer("Stock Usage with ID: '" + sID + "'  Updated");
                    //Refresh the RecordSet
                    rsI.refreshRows();
                } catch (SQLException ex) {
                    // SQL errors are logged with the last query; other failures, including the
                    // validation messages thrown above, are shown in the footer.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, settings, getServletInfo());
                } catch (Exception ex) {
                    settings.setFooterBuffer(ex.getMessage());
                }
                // The reply is appended whether the update succeeded or failed.
                AppHelper.appendReply(outText, settings, null);
            }
            default -> {
                // The record can be chosen by ID or, when that is empty, by SUID, the same name
                // the form posts back.
                String id = AppHelper.getRawParam(req, "ID");
                if (AppHelper.isEmptyString(id)) {
                    id = AppHelper.getTextParam(req, "SUID");
                }
                Map<String, String> whereList = new HashMap<>();
                whereList.put("StockUsageID", id);
                whereList.put("LocationID", settings.getLocationId() + "");
                whereList.put("Editable", "1");

                filterQuery = DefaultReport.buildDetailedStockUsedQuery(settings.getSettingOrZero("StockIntakeEditLimit"), whereList);
                ResultSetWrapper rsI = db.query("SELECT " + filterQuery);
                if (!rsI.next()) {
                    settings.setFooterBuffer(AppHelper.translateWord(settings, "Record") + "  " + AppHelper.translateWord(settings, "not found"));
                    rsI.refreshRows();//release the result set
                    // break leaves the switch, so the page is still written, carrying the
                    // not-found footer.
                    break;
                }
                // The form's target carries rpMode 5, which routes the submission to the update
                // branch above.
                AppHelper.appendModeLink(outText, settings, scriptName, new String[]{"rpMode", "5"});

                AppHelper.appendHtml(outText, ""
                                + "<table class=\"table table-condensed table-striped\">"
                                + "<tbody>"
                                + "<tr><td>" + AppHelper.translateWord(settings, "Stock ID") + "</td><td>" + rsI.getString("StockID") + "</td></tr>"
                                + "<tr><td>" + settings.getProductLabel() + " ID</td><td>" + rsI.getString("ProductID") + "</td></tr>"
                                + "<tr><td>" + settings.getProductLabel() + "</td><td>" + AppHelper.escapeHtml(rsI.getString("Note")) + "</td></tr>"
                                + "<tr><td>" + settings.getWareHouseLabel() + "</td><td>" + AppHelper.escapeHtml(rsI.getString("WareHouse")) + "</td></tr>"
                                + "<tr><td>" + settings.getOfficeLocationLabel() + "</td><td>" + AppHelper.escapeHtml(rsI.getString("OfficeLocation")) + "</td></tr>"
                                + "</tbody>"
                                + "</table>"
                );
                AppHelper.appendHtml(outText, "<div class=\"callout callout-info \">"
                                + "If you registered  a wrong Stock Usage, then you may have to delete the Stock Usage entry it self<br/>"
                                + "If you registered the Stock Usage from a  wrong " + settings.getWareHouseLabel() + ", then you may have to delete the " + "Stock" + " Usage entry it self"
                                + "</div>"
                );

                // The field names SUID, BatchID, BatchRefNo, DateTime and Qty match the parameters
                // the update branch reads.
                AppHelper.appendLabeledField(outText, settings, "SUID", rsI.getString("ID"), "Stock Usage-ID", scriptName + "_ID");
                AppHelper.appendLabeledField(outText, settings, "BatchID", rsI.getString("BatchID"), "Batch ID", scriptName + "BatchID");
                AppHelper.appendInputField(outText, settings, "BatchRefNo", rsI.getString("BatchRefNo"), AppHelper.translateWord(settings, "Batch/Ref-No"));
                // The stored date and time columns are joined with a space and shifted by the
                // session's time-zone offset for display.
                AppHelper.addDateTimeField(outText, settings, "DateTime", AppHelper.formatDateInZone(settings.timeZoneOffset, rsI.getString("DateTime") + " " + rsI.getString("DateTime_")), "Date/Time Used", true);


                AppHelper.appendQuantityField(outText, settings, "Qty", AppHelper.formatNumberDigits(rsI.getRoundedDouble("Qty"), 2), AppHelper.translateWord(settings, "Quantity Used"), true);
                AppHelper.appendFooterScript(outText, settings, scriptName);
                //Refresh the RecordSet
                rsI.refreshRows();
            }
        }
        // Written for every mode, including modes 1 to 3, which add nothing to outText.
        AppHelper.writeOutput(req, resp, db, settings, AppHelper.translateWord(settings, "Edit Specified Stock Usage"), outText, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "StockUsageEdit";
    }

}
