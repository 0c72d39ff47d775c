/*
 * Shows one customer receipt with a form asking for a reason, and when that form posts back with
 * revertreceipt it undoes the receipt. Undoing takes the amount back from the customer's balance
 * (and from the bank account for payment mode 1), copies the row to receipts_d with a deletion
 * note, deletes it and removes its journal entry. Request attributes let another servlet drive the
 * revert inside its own transaction. In that case nothing is written to the page and
 * TransactionSuccess reports the outcome back to the caller.
 */
package app.sales;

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

/**
 * Customer receipt revertion page: shows a receipt, asks for a reason and, on
 * <code>revertreceipt</code>, moves it to receipts_d and takes back the balances it raised.
 */
@WebServlet(name = "Cust_TransRevert4", urlPatterns = {"/Cust_TransRevert4", "/Cust_TransRevert4.jsp"})
public class CustomerReceiptRevertServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        // firstCall is true unless the ign_pre_called_amodule attribute is present and true; it is
        // passed for both flags of the access check on module "149".
        boolean firstCall = !(AppHelper.isNotNull(request.getAttribute("ign_pre_called_amodule"))
                && AppHelper.isTrue(request.getAttribute("ign_pre_called_amodule")));
        AppHelper.checkModuleAccess(request, settings, db, "149", firstCall, firstCall);
        String scriptName = AppHelper.getScriptName(request);
        // atomic stays true unless a caller sets TransactionCommit false. In that case this method
        // neither begins nor commits a transaction, writes no output and rethrows its exceptions.
        boolean atomic = true;
        if (AppHelper.isNotNull(request.getAttribute("TransactionCommit"))) {
            atomic = AppHelper.isTrue(request.getAttribute("TransactionCommit"));
        }
        StringBuilder content = new StringBuilder();
        try {
            try {
                if (false) throw new SQLException();
                // The receipt id is taken from the ID_ attribute first, then a non-blank ID_
                // parameter, then the ID parameter. For example, ID=7 with attribute ID_=9 reverts
                // receipt 9.
                int receiptId = AppHelper.getIntParam(request, "ID");
                Object attrId = request.getAttribute("ID_");
                if (attrId != null) {
                    receiptId = Integer.parseInt(attrId.toString());
                } else if (AppHelper.isNotBlank(AppHelper.getParam(request, "ID_"))) {
                    receiptId = AppHelper.getIntParam(request, "ID_");
                }
                Map<String, String> map = new HashMap<>();
                map.put("ID", receiptId + "");
                map.put("Editable", "1");
                // GAmount is Amount times ToGCRate (for example, 50 at rate 2 gives 100). The
                // query is limited by the ReceiptRevertionLimit setting and the Editable filter,
                // so an old or missing receipt yields no row.
                ResultSetWrapper rs = db.query("select (`Amount`*`ToGCRate`) as `GAmount` , "
                        + DefaultReport.buildReceiptQuery(settings.getSettingOrZero("ReceiptRevertionLimit"), false, false, map, settings));
                if (!rs.next()) {
                    throw new ConnectionException("Receipt Transaction Record not found or no longer reverseable");
                }
                // User 1 may revert receipts from any location; every other user only those of
                // their own location.
                if (rs.getInt("LocationID") != settings.getLocationId() && settings.getUserId() != 1) {
                    throw new ConnectionException("The transaction did not occur in your " + settings.getOfficeLocationLabel() + " ");
                }
                int customerId = rs.getInt("CustomerID");
                // The customer balance is reduced by this converted GAmount, while the bank
                // account further down is reduced by the raw Amount.
                double amount = rs.getRoundedDouble("GAmount");
                if (AppHelper.isNotBlank(AppHelper.getRequestParam(request, "revertreceipt"))
                        || AppHelper.isNotNull(request.getAttribute("revertreceipt"))) {
                    String reason = AppHelper.readParamOrNull(request, "Reason");
                    reason = (reason == null) ? "" : reason;
                    // The reason is required only when the deleted row is archived, which is the
                    // case unless the nosavedeleted attribute is set.
                    boolean saveDeleted = AppHelper.isAttributeNull(request.getAttribute("nosavedeleted"));
                    if (saveDeleted && reason.isEmpty()) {
                        throw new ConnectionException("You did not specify your reason for canceling this transaction");
                    }
                    if (atomic) {
                        db.beginTransaction();
                    }
                    // take the receipt's amount back from the customer; restore his last transaction if it was this one
                    db.executeUpdate("update `customers` set `CurrentBal`=`CurrentBal`-(" + amount + ") where `ID`='" + customerId + "'");
                    // The customer's last-transaction pointer is reset to the LTID and LTType
                    // stored on the receipt. This happens only while it still points at this
                    // receipt with type 2, so a later transaction's pointer is left alone.
                    db.executeUpdate("update `customers` set `LTID`='" + rs.getInt("LTID") + "',`LTType`='" + rs.getInt("LTType")
                            + "' where `ID`='" + customerId + "' and `LTID`=" + receiptId + " and `LTType`=2");
                    int paymentMode = rs.getInt("PaymentMode");
                    int bankAccId = rs.getInt("BankAccID");
                    // Only payment mode 1 with a bank account above 0 touched a bank balance, so
                    // only that case is taken back. The BLTID pointer is reset under the same rule
                    // as the customer's.
                    if (paymentMode == 1 && bankAccId > 0) {
                        db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`-(" + rs.getRoundedDouble("Amount") + ") where `ID`='" + bankAccId + "'");
                        db.executeUpdate("update `bankacc` set `BLTID`='" + rs.getInt("BLTID") + "',`BLTType`='" + rs.getInt("BLTType")
                                + "' where `ID`='" + bankAccId + "' and `BLTID`=" + receiptId + " and `BLTType`=2");
                    }
                    if (saveDeleted) {
                        // The copy into receipts_d must run before the delete below; the note is
                        // then appended to the copy's Notes, which leaves the receipts row itself
                        // unchanged.
                        db.executeUpdate("insert into `receipts_d` select * from `receipts` where `ID`=" + receiptId);
                        String deleteNote = "  Deleted by: " + settings.getUserId() + " on: "
                                + AppHelper.formatNowInZone(settings.timeZone, settings.getDateFormat()) + " Reason: " + reason;
                        db.executeUpdate("update `receipts_d` set `Notes`=concat(`Notes`,' ','" + AppHelper.escapeSqlString(deleteNote) + "') where `ID`=" + receiptId);
                    }
                    db.executeUpdate("delete from `receipts` where `ID`=" + receiptId);
                    // The journal type follows the payment mode: 6 for mode 1, 5 otherwise.
                    AccountingReport.removeJournal(db, settings, 0, receiptId, paymentMode == 1 ? 6 : 5);
                    if (atomic) {
                        // A failed commit becomes an exception with the database's last errors.
                        // The catch below puts it in the footer, and the activity log and header
                        // are skipped.
                        if (!db.commitSafely()) {
                            throw new ConnectionException(db.getLastErrors());
                        }
                        AppHelper.logActivity(request, settings, db, AppHelper.translate(settings, "Reverted") + " "
                                + AppHelper.translate(settings, "receipt") + " ID:" + receiptId + " " + AppHelper.translate(settings, "for") + " CustomerID:" + customerId);
                        settings.setHeaderBuffer("Transaction Reverted");
                    } else {
                        // In non-atomic mode the caller commits or rolls back and reads this
                        // attribute to learn the outcome.
                        request.setAttribute("TransactionSuccess", true);
                    }
                } else {
                    // When revertreceipt is absent, a confirmation page is shown. Its form posts
                    // back revertreceipt=1 and the ID, so the next call takes the revert branch;
                    // Purpose is HTML-escaped before display.
                    AppHelper.appendHtml(content, "<h3 class=\"underline\">" + AppHelper.translate(settings, "Receipt Transaction Details") + "</h3>"
                            + "<table class=\"table table-condensed table-striped\"><tbody>"
                            + "<tr><td>" + settings.getCustomerLabel() + " ID:</td><td>" + customerId + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Receipt ID") + ":</td><td>" + receiptId + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Date/Time") + ":</td><td>" + rs.getString("DateTime") + " " + rs.getString("DateTime_") + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Amount") + ":</td><td>" + settings.getCurrencyHtmlEntity() + " "
                            + AppHelper.formatAmountDigits(rs.getRoundedDouble("Amount"), 2) + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Notes/Remarks") + ":</td><td>" + AppHelper.escapeHtml(rs.getString("Purpose")) + "</td></tr>"
                            + "</tbody></table>"
                            + "<form method=\"post\" action=\"Cust_TransRevert4.jsp\" targetcontainer=\"1\">");
                    AppHelper.hiddenFormFields(content, scriptName, settings);
                    AppHelper.appendHtml(content, "<p>" + AppHelper.translate(settings, "Reason/Purpose for canceling")
                            + ": <textarea name=\"Reason\" required rows=\"3\" cols=\"20\"></textarea></p>"
                            + "<input type=\"hidden\" name=\"revertreceipt\" value=\"1\"/>"
                            + "<input type=\"hidden\" name=\"ID\" value=\"" + receiptId + "\"/>"
                            + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/></form>");
                }
            } catch (SQLException ex) {
                // SQL errors are logged with the last query. In atomic mode processing goes on,
                // and the page below is written with whatever content was built.
                AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, settings, getServletInfo());
                if (!atomic) {
                    request.setAttribute("TransactionSuccess", false);
                    throw ex;
                }
            } catch (Exception ex) {
                // Any other failure, including the ConnectionException messages above, is shown to
                // the user through the footer buffer.
                settings.setFooterBuffer(ex.getMessage());
                if (!atomic) {
                    request.setAttribute("TransactionSuccess", false);
                    throw ex;
                }
            }
            if (atomic) {
                // Only atomic calls render a page; for a calling servlet the content stays unused.
                AppHelper.writeOutput(request, response, db, settings, "", content, 0);
            }
        } catch (Throwable thrown) {
            // Rethrows what the non-atomic path threw, checked exceptions included, without
            // declaring them on renderPage.
            throw AppHelper.sneakyRethrow(thrown);
        }
    }

    @Override
    public String getServletInfo() {
        // This name is also the one passed to the SQL error log above.
        return "Cust_TransRevert4";
    }
}
