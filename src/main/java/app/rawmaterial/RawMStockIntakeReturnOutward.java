/*
 * Records raw material returned to a supplier, either by showing a return form for one stock row
 * or by processing that form once it is posted. With any rpMode other than 1 to 5, the stock row
 * is looked up and a summary table and form are written into htmlPage. With rpMode 4 or 5 and a
 * non-empty "revert" value, the request is checked, the row is looked up again, and one
 * transaction then inserts the return, lowers the stock, runs the supplier journal servlet through
 * an internal dispatch, posts a ledger journal and commits. Every exception in that path rolls
 * back, and every mode ends in AppHelper.writeOutput.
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
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.supplier.SupplierJournalWriteServlet;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DefaultReport;
import app.web2.AppHelper;
import app.web2.WebUtils;

/**
 * Both the plain path and the ".jsp" path are mapped, so the form's action
 * "RawM_StockIntakeReturnOutward.jsp" is handled by this servlet.
 */
@WebServlet(name = "RawM_StockIntakeReturnOutward", urlPatterns = {"/RawM_StockIntakeReturnOutward", "/RawM_StockIntakeReturnOutward.jsp"})
public class RawMStockIntakeReturnOutward extends BaseServlet {

    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db, final SessionSettings session) {
        // Session and module access checks run before any mode is handled, so they apply to both
        // the form and its submission.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "165", true);
        final String scriptName = AppHelper.getScriptName(request);
        String color = "";
        final StringBuilder htmlPage = new StringBuilder();
        // rpMode 1 to 3 fall through with an empty page. rpMode 4 and 5 process a submission. Any
        // other value renders the form.
        final int rpMode = WebUtils.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: {
                try {
                    {
                        // The form always sends revert=1. A mode 4 or 5 request without it does no
                        // work and produces an empty page.
                        String revertNow = WebUtils.getRequestValue(request, "revert");
                        if (WebUtils.isNotNullString(revertNow)) {
                            // The CSRF token is checked before any submitted value is read or any
                            // change is made.
                            WebUtils.checkCsrfToken(request, db, session);
                            final String ID = WebUtils.getAttrString(request, "ID");
                            final double NewQty = WebUtils.getAbsDoubleParam(request, "NewQty");
                            final String Notes = WebUtils.readParamValue(request, "Notes");

                            final Map whereClouse = new HashMap();
                            whereClouse.put("StockID", ID);
                            // Without privilege 102 the lookup is also filtered by the user's
                            // location, so stock held at other locations is reported as not found.
                            if (!session.isAccessAllowed(102)) {
                                whereClouse.put("LocationID", "" + session.getLocationId());
                            }
                            ResultSetWrapper resultSet = db.query("SELECT " + DefaultReport.buildRawmStocksQuery(whereClouse));
                            if (resultSet.next()) {
                                // The quantity is compared with the rounded stock figure, so an
                                // equal value passes. With 10 units in stock, 12 is rejected and
                                // 10 is accepted, which leaves 0. Zero is rejected only after this
                                // check.
                                if (NewQty > resultSet.getRoundedDouble("UnitsInStock")) {
                                    throw new ConnectionException("Returned quantity exceeds the units in stock");
                                } else if (NewQty == 0) {
                                    throw new ConnectionException("Returned Qty  not provided");
                                } else {
                                    // The transaction starts only after validation passes. Every
                                    // write that follows is undone by the rollback in the catch
                                    // blocks.
                                    db.beginTransaction();
                                    // Remarks feed both the journal attributes and the activity
                                    // log. Its amount is quantity times unit cost, for example 3 ×
                                    // 2.5 = 7.5, in the stock's currency.
                                    final String Remarks = " " + AppHelper.translate(session, "Stock") + "-ID: " + ID
                                            + " " + AppHelper.translate(session, session.getSupplierLabel()) + "-ID: " + resultSet.getString("SupplierID") + ":" + resultSet.getString("Supplier") + " " + Notes
                                            + " " + AppHelper.translate(session, "Qty") + ": " + NewQty
                                            + " " + AppHelper.translate(session, "Amount") + ": " + session.getCurrencyHtmlEntityAt(resultSet.getInt("Currency")) + " " + (NewQty * resultSet.getRoundedDouble("UnitCostPrice"));

                                    final int SupplierID = resultSet.getInt("SupplierID");
                                    final int StocksID = resultSet.getInt("ID");
                                    final double UnitCostPrice = resultSet.getRoundedDouble("UnitCostPrice");
                                    final int Currency = resultSet.getInt("Currency");
                                    final double ToGCRate = resultSet.getRoundedDouble("ToGCRate");
                                    // Notes is the only free-text value placed in this SQL and
                                    // goes through sqlStringLiteral. The other values are numbers
                                    // read from the stock row or the session.
                                    db.executeUpdate("INSERT INTO `stocks_rawm_returned` (`ID` ,`SupplierID` ,`StockID` ,`DateTime` ,`DateTime_` ,`Qty` ,`UnitCostPrice` ,`Currency` ,`UserID` ,`Remarks` ,`ToGCRate` )VALUES (seq_next_val('stocks_rawm_returned') , '" + SupplierID + "', " + "" + StocksID + ", " + "UTC_TIMESTAMP(), " + "UTC_TIMESTAMP(), " + "" + NewQty + ", " + "" + UnitCostPrice + ", " + "'" + Currency + "', " + "" + session.getUserId() + ", " + "'" + sqlStringLiteral(Notes) + "', " + "'" + ToGCRate + "' " + ")");
                                    // The new return ID becomes the reference for the ledger
                                    // posting further down.
                                    int stockReturnID = db.getLastSequenceInsertId();
                                    // Stock is lowered in the database by the same NewQty that was
                                    // validated against the row read above.
                                    db.executeUpdate("update `stocks_rawm` set  `UnitsInStock`=`UnitsInStock`-" + NewQty + " " + " where `ID`=" + StocksID);
                                    // The privilege 109 check comes after the insert and the
                                    // update. When it fails, those writes are undone only through
                                    // the rollback in the catch.
                                    if (!session.isAccessAllowed(109)) {
                                        throw new ConnectionException("You need to have the privilege for Writing " + session.getSupplierLabel() + " " + session.getFundNoteLabel());
                                    }
                                    final String Date = WebUtils.todayInZone(session.timeZoneOffset);
                                    // Despite its name, CreditID holds an amount, quantity times
                                    // unit cost, in the stock's currency. The ledger posting
                                    // multiplies it by ToGCRate, so 7.5 at a rate of 0.5 posts
                                    // 3.75.
                                    final double CreditID = NewQty * resultSet.getRoundedDouble("UnitCostPrice");

                                    // The request attributes set here are the inputs to the
                                    // dispatched journal servlet. TransactionCommit is false, and
                                    // the commit happens here once the remaining steps succeed.
                                    request.setAttribute("ToGCRate", resultSet.getRoundedDouble("ToGCRate"));
                                    request.setAttribute("SupplierID", resultSet.getString("SupplierID"));
                                    request.setAttribute("Currency", resultSet.getInt("Currency"));
                                    request.setAttribute("Amount", CreditID);
                                    request.setAttribute("Remarks", "Returned To Supplier:" + Remarks);
                                    request.setAttribute("Type", "0");
                                    request.setAttribute("Date", Date);
                                    request.setAttribute("TransactionCommit", false);
                                    WebUtils.logDebug(session, "calling debit journal");
                                    // A CapturingResponse stops the journal servlet's output from
                                    // reaching the client. Its outcome is read back only through
                                    // the "TransactionSuccess" request attribute.
                                    dispatchQuietly(request, new CapturingResponse(), db, session, "/Supp_JournalWrite.jsp", SupplierJournalWriteServlet.class);
                                    final boolean thePost = WebUtils.isTrueObject(request.getAttribute("TransactionSuccess"));

                                    if (!thePost) {
                                        // The footer buffer is added to the message so any error
                                        // text left by the dispatched servlet appears with it.
                                        throw new ConnectionException("Transfered Execution For Debit " + session.getFundNoteLabel() + " Failed -- " + session.getFooterBuffer());
                                    }
                                    WebUtils.logDebug(session, "Transaction Status:" + thePost);

                                    // The supplier's SGLAM account is put on the request as
                                    // "DiD_30_Man" before postJournal runs, and only when it is
                                    // positive. A supplier with no row aborts the transaction.
                                    ResultSetWrapper rsSupp = db.query(" select `ID`,`SGLAM` from `suppliers`  where  `ID`='" + SupplierID + "'");
                                    int processAccountId = 0;
                                    if (rsSupp.next()) {
                                        processAccountId = rsSupp.getInt("SGLAM");
                                        if (processAccountId > 0) {
                                            request.setAttribute("DiD_30_Man", processAccountId);
                                        }
                                    } else {
                                        throw new ConnectionException(AppHelper.translate(session, session.getSupplierLabel()) + " " + AppHelper.translate(session, "Account not found for") + " ID:" + SupplierID);
                                    }

                                    // The posting passes the return ID as its reference and type
                                    // 30, the same value the form's account picker uses, along
                                    // with the amount converted by ToGCRate.
                                    AccountingReport.postJournal(request, db, session, stockReturnID, 30, CreditID * ToGCRate, Date, "Return Outward to " + session.getSupplierLabel() + " with ID:" + stockReturnID);

                                    // The form submission is recorded inside the transaction, so
                                    // it is committed or rolled back with the return.
                                    WebUtils.recordFormSubmission(request, db, session);
                                    // commitSafely reports failure by returning false. Throwing
                                    // here sends control to the general catch, which rolls back
                                    // and shows the database errors.
                                    if (!db.commitSafely()) {
                                        throw new ConnectionException(db.getLastErrors());
                                    }
                                    // The activity log and the header message come only after a
                                    // successful commit.
                                    AppHelper.logActivity(request, session, db, AppHelper.translate(session, "Registered") + " "
                                            + AppHelper.translate(session, "Return") + "-"
                                            + AppHelper.translate(session, "to") + "-"
                                            + AppHelper.translate(session, session.getSupplierLabel()) + " " + Remarks);
                                    session.setHeaderBuffer("Return-to-" + session.getSupplierLabel() + " Registered");
                                    resultSet.refreshRows();

                                }
                            } else {
                                resultSet.refreshRows();
                                throw new ConnectionException("Stock  record:" + ID + " not found or its not accessible");
                            }
                        }
                    }

                } catch (SQLException e) {
                    // SQL errors are logged with the last query and rolled back. Unlike the
                    // general branch, this one sets no session error message.
                    WebUtils.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
                    db.rollbackSafely(getServletInfo());
                } catch (Exception e) {
                    // Validation failures raised as ConnectionException land here, so their text
                    // becomes the session and database error message.
                    session.setErrorMessage(e.getMessage());
                    db.setErrorMessage(e.getMessage());
                    db.rollbackSafely(getServletInfo());
                }
                break;
            }
            default: {
                // Unlike the submission path, the form path reads ID with getParam. The location
                // filter is the same, so the form appears only for rows the user could later
                // submit.
                final String ID = WebUtils.getParam(request, "ID");
                final Map whereClouse = new HashMap();
                whereClouse.put("StockID", ID);
                if (!session.isAccessAllowed(102)) {
                    whereClouse.put("LocationID", "" + session.getLocationId());
                }
                ResultSetWrapper resultSet = db.query("SELECT " + DefaultReport.buildRawmStocksQuery(whereClouse));
                if (resultSet.next()) {
                    WebUtils.appendString(htmlPage, "<table class=\"table table-condensed table-striped\"\n"
                            + "<tbody><tr><td>" + AppHelper.translate(session, "Stock ID") + ": </td><td>" + resultSet.getString("ID") + "</td></tr>"
                            + "<tr><td>" + session.getMaterialLabel() + ":</td><td>" + resultSet.getString("RID") + " : " + resultSet.getString("RawMaterial") + "</td></tr>"
                            + "<tr><td>" + session.getWareHouseLabel() + ":</td><td>" + resultSet.getString("WID") + " : " + resultSet.getString("WareHouse") + "</td></tr>"
                            + "<tr><td>" + session.getSupplierLabel() + ":</td><td>" + resultSet.getString("SupplierID") + " : " + resultSet.getString("Supplier") + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(session, "Last Stock Date") + ": </td><td>" + resultSet.getString("LastStockDate") + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(session, "Units In Stock") + ": </td><td>" + WebUtils.formatNumber(resultSet.getRoundedDouble("UnitsInStock"), 2) + "</td></tr>"
                            + "</tbody></table>"
                            + "<form rpMode=\"4\" method=\"post\" action=\"RawM_StockIntakeReturnOutward.jsp\" targetcontainer=\"1\" >");
                    AppHelper.hiddenFormFields(htmlPage, scriptName, session);
                    // The hidden revert value starts processing on submission. The ID is
                    // HTML-escaped because it comes straight from the request.
                    WebUtils.appendString(htmlPage, "<input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                            + "<input  type=\"hidden\" name=\"ID\" value=\"" + AppHelper.escapeHtml(ID) + "\"/>");
                    String defaultValue = "0";
                    // The quantity defaults to 0, so submitting the form unchanged fails the
                    // zero-quantity check.
                    AppHelper.writeIntegerInputRequired(htmlPage, session, "NewQty", defaultValue, AppHelper.translate(session, "Quantity Returned"), true);
                    // maxlength limits Notes to 150 characters in the browser only. The server
                    // applies no such limit before the insert.
                    AppHelper.appendTextArea(htmlPage, session, "Notes", "", AppHelper.translate(session, "Notes"), null, false,
                            new String[]{"rows", "3", "maxlength", "150"}
                    );
                    // The account picker is given the same type 30 that the ledger posting uses.
                    AccountingReport.writeAccountPicker(htmlPage, session, db, scriptName, 30);
                    WebUtils.appendString(htmlPage, "<input class=\"btn btn-primary\" type=\"submit\" value=\"Register Returned  Items\"/></form>");
                    resultSet.refreshRows();
                } else {
                    // A missing or inaccessible row leaves htmlPage empty and sets only an error
                    // message.
                    session.setErrorMessage(AppHelper.translate(session, "Record") + "  " + AppHelper.translate(session, "not found"));
                    resultSet.refreshRows();
                }

                break;
            }
        }

        // This output runs for every mode. htmlPage holds content only when the form was rendered.
        AppHelper.writeOutput(
                request,
                response,
                db,
                session,
                AppHelper.translate(session, "Register Quantity Returned to Supplier"),
                htmlPage,
                rpMode
        );
    }

    // A null value becomes an empty string. Otherwise each backslash is doubled and each single
    // quote is doubled, so O'Brien becomes O''Brien and a\b becomes a\\b.
    private static String sqlStringLiteral(final String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // This name is passed to the SQL error logging and to both rollbacks in the submission path.
    @Override
    public String getServletInfo() {
        return "RawM_StockIntakeReturnOutward";
    }

}
