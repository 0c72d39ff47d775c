/*
 * Reverses a payment voucher. A request without the revertpvoucher field shows the voucher's
 * details and a reason form; posting that form deletes the voucher and undoes its effects. The
 * undo adds the voucher amount back to the bank account when Mode is nonzero, and to a linked
 * supplier or picker-table account. Each account keeps a chain of links (an ID plus a type, where
 * type 10 marks a voucher), and the code walks it from the newest entry back to the voucher,
 * correcting the running balance of every entry in between and splicing the voucher out. A caller
 * can set TransactionCommit to false to run this inside its own transaction, and the outcome is
 * reported back in the TransactionSuccess attribute.
 */
package app.voucher;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.sales.CustomerTransactionRevert;
import app.session.SessionSettings;
import app.supplier.SupplierTransactionRevert;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Answers both the plain path and the .jsp path. The same mapping is the form's post target and
 * the target that other revert code can dispatch to.
 */
@WebServlet(name = "PVoucher_Del", urlPatterns = {"/PVoucher_Del", "/PVoucher_Del.jsp"})
public class PVoucherDeleteServlet extends BaseServlet {

    // Either renders the confirmation page or performs the revert, depending on the revertpvoucher
    // form value. Failures are caught here: on its own, the servlet rolls back and shows the
    // message in the footer; when nested, it sets TransactionSuccess to false and rethrows so the
    // caller can roll back.
    @SneakyThrows
    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db, final SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        // firstCall turns false only when ign_pre_called_amodule is both set and true. That value
        // is passed twice to the privilege check for module 159.
        boolean firstCall = true;
        if (AppHelper.isAttributeSet(request.getAttribute("ign_pre_called_amodule"))) {
            if (AppHelper.isTrueAttribute(request.getAttribute("ign_pre_called_amodule"))) {
                firstCall = false;
            }
        }
        AppHelper.checkModulePrivilege(request, session, db, "159", firstCall, firstCall);
        String scriptname = AppHelper.getScriptName(request);
        String title = "";
        StringBuilder content = new StringBuilder();
        // selfcommit decides who owns the transaction. It stays true unless a caller sets
        // TransactionCommit, and a false value means begin, commit and output are all left to that
        // caller.
        boolean selfcommit = true;
        if (AppHelper.isAttributeSet(request.getAttribute("TransactionCommit"))) {
            selfcommit = AppHelper.isTrueAttribute(request.getAttribute("TransactionCommit"));
        }
        try {
            // A non-blank ID_ wins over ID. This lets a caller pass the voucher ID as a request
            // attribute-style parameter, as this code itself does for the journals it reverts.
            int id = AppHelper.getIntParam(request, "ID");
            if (AppHelper.isNotBlankText(AppHelper.getParamValue(request, "ID_"))) {
                id = AppHelper.getIntParam(request, "ID_");
            }
            Map<String, String> pVoucherQueryParams = new HashMap<>();
            pVoucherQueryParams.put("ID", id + "");
            pVoucherQueryParams.put("Editable", "1");
            // The query is filtered with Editable=1 and the ExpenseEditLimit setting, so a voucher
            // outside those limits returns no rows. AmountG is Amount multiplied by ToGCRate;
            // supplier and customer balances are corrected by AmountG, while the bank side uses
            // Amount.
            ResultSetWrapper q = db.query("SELECT (`ToGCRate`*`Amount`) as `AmountG`, " + DefaultReport.pvoucherQuery(session.getSettingOrZero("ExpenseEditLimit"), pVoucherQueryParams));
            // Zero rows covers both a missing voucher and one the filter no longer allows to be
            // reversed, so both get the same message.
            if (db.getRowCount(q) <= 0) {
                throw new ConnectionException("Payment Voucher Transaction Record not found or no longer reverseable");
            }
            q.next();
            // Only user ID 1 may revert a voucher recorded at another location.
            if (q.getInt("LocationID") != session.getLocationId() && session.getUserId() != 1) {
                throw new ConnectionException("The transaction did not occur in your " + session.getOfficeLocationLabel() + " ");
            }
            // revertpvoucher arrives only from the hidden field of the form built in the else
            // branch below.
            if (AppHelper.isNotBlankText(AppHelper.getFormValue(request, "revertpvoucher"))) {
                if (selfcommit) {
                    AppHelper.startTransaction(request, db, session);
                }
                // A null reason becomes empty, so a missing parameter and a blank one both fail
                // with the same message before any balance is touched.
                String reason = AppHelper.getOptionalParam(request, "Reason");
                if (reason == null) {
                    reason = "";
                }
                if (reason.isEmpty()) {
                    throw new ConnectionException("You did not specify your reason for canceling this transaction");
                }
                // The supplier and customer IDs are read before the voucher row is deleted. They
                // decide which of the blocks below run, and both may be nonzero.
                int supplierID = q.getInt("SupplierID");
                int customerID = q.getInt(session.getPickerIdColumn());
                if (selfcommit) {
                    db.beginTransaction();
                }
                // The summary text is built now from the fetched row. It is used only after a
                // successful commit, for the activity log and the notification.
                String traninfo = " " + AppHelper.translateWord(session, "Type") + ": " + AppHelper.translateWord(session, session.printTitles[10]) + " ID:" + id + " " + AppHelper.translateWord(session, "Date") + ": " + q.getString("Date") + " " + AppHelper.translateWord(session, "Amount") + ": " + session.getCurrencyHtmlEntityAt(q.getInt("Currency")) + " " + q.getRoundedDouble("Amount") + " " + AppHelper.translateWord(session, session.getUserLabel()) + ": " + q.getString("UserID") + " " + AppHelper.translateWord(session, "Notes") + ": " + q.getString("Purpose") + " " + AppHelper.translateWord(session, "Reason") + ": " + reason;
                int mode = q.getInt("Mode");
                String bannkaccid = q.getString("BankAccID");
                // Labelled so that any exit from the chain walk skips the final bankacc relink.
                // That relink is needed only when the voucher is the account's newest entry.
                bankUpdate:
                if (mode != 0) {
                    double amt = q.getRoundedDouble("Amount");
                    int oldbltid = q.getInt("BLTID");
                    int oldbltType = q.getInt("BLTType");
                    // The voucher amount is added back to the account balance before its chain is
                    // examined. The order does not affect which row the chain starts at, because
                    // the balance update leaves BLTID and BLTType unchanged.
                    db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`+'" + amt + "'   where  `ID`='" + bannkaccid + "'");
                    ResultSetWrapper q2 = db.query("SELECT `BLTID`,`BLTType` from  `bankacc` where `ID`=" + bannkaccid);
                    q2.next();
                    int newbltid = q2.getInt("BLTID");
                    int newbltType = q2.getInt("BLTType");
                    q2.refreshRows();
                    // If the account's newest link is not this voucher (ID id, type 10), later
                    // transactions were posted after it and their running balances must be
                    // corrected too.
                    if (newbltid != id || newbltType != 10) {
                        // walk back through the newer bank transactions until the one that links to this voucher
                        long deadline = System.currentTimeMillis() + 60000 * session.maxExecutionMinutes;
                        do {
                            String tbl = "";
                            // Maps the link type to the table holding that bank transaction. Types
                            // 8 and 9 both live in banktransfers.
                            switch (newbltType) {
                                case 2:
                                    tbl = "receipts";
                                    break;
                                case 5:
                                    tbl = "bankedcash";
                                    break;
                                case 6:
                                    tbl = "bankwithdraws";
                                    break;
                                case 8:
                                case 9:
                                    tbl = "banktransfers";
                                    break;
                                case 10:
                                    tbl = "pvoucher";
                                    break;
                            }
                            // A type of 0 ends the chain, so the walk stops without finding the
                            // voucher and without the bankacc relink.
                            if (newbltType == 0) {
                                break bankUpdate;
                            }
                            // Each step reads the current entry's own link, which points to the
                            // next older transaction on the same bank account.
                            q2 = db.query("select  `BLTID`,`BLTType` from `" + tbl + "` where `ID`=" + newbltid + " and `BankAccID`=" + bannkaccid);
                            if (q2.getRowCount() <= 0) {
                                break bankUpdate;
                            }
                            q2.next();
                            int nextbltid = q2.getInt("BLTID");
                            int nextbltType = q2.getInt("BLTType");
                            q2.refreshRows();
                            // Each newer entry's stored running balance is raised by the voucher
                            // amount. This happens even for the entry that turns out to link to
                            // the voucher.
                            db.executeUpdate("update `" + tbl + "` set `BCurrentBal`=`BCurrentBal`+'" + amt + "' where `ID`=" + newbltid + " and `BankAccID`=" + bannkaccid);
                            // Example: the voucher is ID 50 and links to 40/5, and the account's
                            // newest entry is receipt 70/2, which links to 50/10. Receipt 70 gets
                            // its balance raised, then is relinked to 40/5, so the chain skips the
                            // voucher.
                            if (id == nextbltid && nextbltType == 10) {
                                db.executeUpdate("update `" + tbl + "` set `BLTID`='" + oldbltid + "',`BLTType`='" + oldbltType + "'  where `ID`=" + newbltid + " and `BankAccID`=" + bannkaccid);
                                break bankUpdate;
                            }
                            newbltid = nextbltid;
                            newbltType = nextbltType;
                        } while (System.currentTimeMillis() <= deadline);
                        // Reached only when the deadline passes without a match. The error is
                        // logged with the last query, and the exception rolls back, or fails the
                        // caller, in the catch blocks below.
                        AppHelper.logQueryError(db.getLastQuery(), session, this.getServletInfo(), "Exceeded execution time of " + session.maxExecutionMinutes + "Min while deleting  Payment-Voucher ID:" + id + " for BankAccID:" + bannkaccid);
                        throw new ConnectionException("Exceeded execution time of " + session.maxExecutionMinutes + "Min while deleting  Payment-Voucher ID:" + id + " for BankAccID:" + bannkaccid);
                    }
                    // the voucher was the latest transaction of the bank account
                    db.executeUpdate("update `bankacc` set `BLTID`='" + oldbltid + "',`BLTType`='" + oldbltType + "'  where `ID`=" + bannkaccid);
                }
                // The voucher row is removed only after the bank chain is repaired. Later blocks
                // still read fields such as SupplierJournalID from the row already fetched into q.
                db.executeUpdate("delete from `pvoucher` where `ID`=" + id);
                // With neither a supplier nor a customer, the journal removed is type 39 for Mode
                // 0 and type 40 otherwise.
                if (supplierID == 0 && customerID == 0) {
                    AccountingReport.removeJournal(db, session, 0, id, mode == 0 ? 39 : 40);
                }
                // Labelled so that a chain end or a missing row skips the relink of the suppliers
                // row at the end of the block.
                supplierUpdate:
                if (supplierID > 0) {
                    // Supplier vouchers remove journal type 13 for Mode 0 and 14 otherwise,
                    // whether or not a supplier journal is linked.
                    AccountingReport.removeJournal(db, session, 0, id, mode == 0 ? 13 : 14);
                    // When a supplier journal is linked, its revert is handed to the supplier
                    // revert servlet instead of walking the supplier chain here. A stored ID with
                    // no matching row does neither.
                    if (q.getInt("SupplierJournalID") > 0) {
                        ResultSetWrapper q4 = db.query("SELECT `ID` from  `supp_journals` where `ID`=" + q.getInt("SupplierJournalID"));
                        if (q4.next()) {
                            AppHelper.logDebugMessage(session, "calling for deletion of supp journal");
                            // These attributes make the nested revert reuse this transaction,
                            // target the linked journal through ID_, and take its revert branch.
                            // The nested revert's result then comes back through
                            // TransactionSuccess.
                            request.setAttribute("TransactionCommit", false);
                            request.setAttribute("ID_", q.getString("SupplierJournalID"));
                            request.setAttribute("revertjournal", "true");
                            request.setAttribute("nosavedeleted", "true");
                            // The nested output goes to a CapturingResponse, so only this servlet
                            // writes to the real response.
                            dispatchQuietly(request, new CapturingResponse(), db, session, "/Supp_TransRevert6.jsp", SupplierTransactionRevert.class);

                            boolean status = AppHelper.isTrueAttribute(request.getAttribute("TransactionSuccess"));
                            AppHelper.logDebugMessage(session, "Transaction Status:" + status);
                            // Throwing here sends control to the catch blocks, which roll back the
                            // voucher deletion and bank changes already made in this transaction.
                            if (!status) {
                                throw new ConnectionException("Failed to revert the linked supplier journal of Payment-Voucher ID:" + id);
                            }
                        }
                    } else {
                        // The supplier balance is corrected by AmountG, not Amount, and
                        // SLTID/SLTType hold the voucher's link in the supplier chain.
                        double amt = q.getRoundedDouble("AmountG");
                        int oldbltid = q.getInt("SLTID");
                        int oldbltType = q.getInt("SLTType");
                        ResultSetWrapper q2 = db.query("SELECT `SLTID`,`SLTType` from  `suppliers` where `ID`=" + supplierID);
                        q2.next();
                        int newbltid = q2.getInt("SLTID");
                        int newbltType = q2.getInt("SLTType");
                        q2.refreshRows();
                        db.executeUpdate("update `suppliers` set `SCurrentBal`=`SCurrentBal` +(" + amt + ") where  `ID`='" + supplierID + "'");
                        // Same walk as the bank side but over supplier entries. Types 3 and 10 map
                        // to supp_journals and pvoucher, and a zero ID or type ends the chain
                        // before any query.
                        if (newbltid != id || newbltType != 10) {
                            // walk back through the newer supplier transactions until the one that links to this voucher
                            long deadline = System.currentTimeMillis() + 60000 * session.maxExecutionMinutes;
                            do {
                                if (newbltid == 0 || newbltType == 0) {
                                    break supplierUpdate;
                                }
                                String tbl = "";
                                switch (newbltType) {
                                    case 3:
                                        tbl = "supp_journals";
                                        break;
                                    case 10:
                                        tbl = "pvoucher";
                                        break;
                                }

                                q2 = db.query("select  `SLTID`,`SLTType` from `" + tbl + "` where `ID`=" + newbltid + " and `SupplierID`=" + supplierID);
                                if (q2.getRowCount() <= 0) {
                                    break supplierUpdate;
                                }
                                q2.next();
                                int nextbltid = q2.getInt("SLTID");
                                int nextbltType = q2.getInt("SLTType");
                                q2.refreshRows();
                                // Every supplier entry newer than the voucher has its SCurrentBal
                                // raised by AmountG until the entry linking to the voucher is
                                // reached and relinked past it.
                                db.executeUpdate("update `" + tbl + "` set `SCurrentBal`=`SCurrentBal`+(" + amt + ") where `ID`=" + newbltid + " and `SupplierID`=" + supplierID);
                                if (id == nextbltid && nextbltType == 10) {
                                    db.executeUpdate("update `" + tbl + "` set `SLTID`='" + oldbltid + "',`SLTType`='" + oldbltType + "'  where `ID`=" + newbltid + " and `SupplierID`=" + supplierID);
                                    break supplierUpdate;
                                }
                                newbltid = nextbltid;
                                newbltType = nextbltType;
                            } while (System.currentTimeMillis() <= deadline);
                            AppHelper.logQueryError(db.getLastQuery(), session, this.getServletInfo(), "Exceeded execution time of " + session.maxExecutionMinutes + "Min while deleting  Payment-Voucher ID:" + id + " for SupplierID:" + supplierID);
                            throw new ConnectionException("Exceeded execution time of " + session.maxExecutionMinutes + "Min while deleting  Payment-Voucher ID:" + id + " for SupplierID:" + supplierID);
                        }

                        // Runs only when the voucher headed the supplier chain; otherwise a break
                        // to supplierUpdate skips it.
                        db.executeUpdate("update `suppliers` set `SLTID`='" + oldbltid + "',`SLTType`='" + oldbltType + "'   where  `ID`='" + supplierID + "'");

                    }
                }
                // Mirrors the supplier block for the account in the session's picker table.
                // Journal types are 27 for Mode 0 and 28 otherwise, and a linked journal is looked
                // up in journals through the same SupplierJournalID field.
                customerUpdate:
                if (customerID > 0) {
                    AccountingReport.removeJournal(db, session, 0, id, mode == 0 ? 27 : 28);
                    if (q.getInt("SupplierJournalID") > 0) {
                        ResultSetWrapper q4 = db.query("SELECT `ID` from  `journals` where `ID`=" + q.getInt("SupplierJournalID"));
                        if (q4.next()) {
                            AppHelper.logDebugMessage(session, "calling for deletion of supp journal");
                            request.setAttribute("TransactionCommit", false);
                            request.setAttribute("ID_", q.getString("SupplierJournalID"));
                            request.setAttribute("revertjournal", "true");
                            request.setAttribute("nosavedeleted", "true");
                            // The customer journal revert runs nested under the same transaction
                            // settings as the supplier case.
                            dispatchQuietly(request, new CapturingResponse(), db, session, "/Cust_TransRevert6.jsp", CustomerTransactionRevert.class);

                            boolean status = AppHelper.isTrueAttribute(request.getAttribute("TransactionSuccess"));
                            AppHelper.logDebugMessage(session, "Transaction Status:" + status);
                            if (!status) {
                                throw new ConnectionException("Failed to revert the linked customer journal of Payment-Voucher ID:" + id);
                            }
                        }
                    } else {

                        // reset the ledger account balance if exists
                        double amt = q.getRoundedDouble("AmountG");
                        int oldbltid = q.getInt("LTID");
                        int oldbltType = q.getInt("LTType");
                        // The table name comes from the session, so the chain starts at the head
                        // link of whichever picker table the session uses.
                        ResultSetWrapper q2 = db.query("SELECT `LTID`,`LTType` from  `" + session.getPickerTable() + "` where `ID`=" + customerID);
                        q2.next();
                        int newbltid = q2.getInt("LTID");
                        int newbltType = q2.getInt("LTType");
                        q2.refreshRows();
                        db.executeUpdate("update `" + session.getPickerTable() + "` set `CurrentBal`=`CurrentBal` +(" + amt + ") where  `ID`='" + customerID + "'");
                        if (newbltid != id || newbltType != 10) {
                            // walk back through the newer ledger transactions until the one that links to this voucher
                            long deadline = System.currentTimeMillis() + 60000 * session.maxExecutionMinutes;
                            do {
                                if (newbltid == 0 || newbltType == 0) {
                                    break customerUpdate;
                                }
                                String tbl = "";
                                // Customer chain entries can be invoices, receipts, journals or
                                // vouchers, with type codes 1, 2, 3 and 10.
                                switch (newbltType) {
                                    case 1:
                                        tbl = "invoice";
                                        break;
                                    case 2:
                                        tbl = "receipts";
                                        break;
                                    case 3:
                                        tbl = "journals";
                                        break;
                                    case 10:
                                        tbl = "pvoucher";
                                        break;
                                }

                                q2 = db.query("select  `LTID`,`LTType` from `" + tbl + "` where `ID`=" + newbltid + " and `CustomerID`=" + customerID);
                                if (q2.getRowCount() <= 0) {
                                    break customerUpdate;
                                }
                                q2.next();
                                int nextbltid = q2.getInt("LTID");
                                int nextbltType = q2.getInt("LTType");
                                q2.refreshRows();
                                // Each newer entry's CurrentBal rises by AmountG, filtered by
                                // CustomerID so only this account's rows change.
                                db.executeUpdate("update `" + tbl + "` set `CurrentBal`=`CurrentBal`+(" + amt + ") where `ID`=" + newbltid + " and `CustomerID`=" + customerID);
                                if (id == nextbltid && nextbltType == 10) {
                                    db.executeUpdate("update `" + tbl + "` set `LTID`='" + oldbltid + "',`LTType`='" + oldbltType + "'  where `ID`=" + newbltid + " and `CustomerID`=" + customerID);
                                    break customerUpdate;
                                }
                                newbltid = nextbltid;
                                newbltType = nextbltType;
                            } while (System.currentTimeMillis() <= deadline);
                            AppHelper.logQueryError(db.getLastQuery(), session, this.getServletInfo(), "Exceeded execution time of " + session.maxExecutionMinutes + "Min while deleting  Payment-Voucher ID:" + id + " for CustomerID:" + customerID);
                            throw new ConnectionException("Exceeded execution time of " + session.maxExecutionMinutes + "Min while deleting  Payment-Voucher ID:" + id + " for CustomerID:" + customerID);
                        }
                        // Reached only when the voucher headed the picker-table chain; the account
                        // head then takes the voucher's previous link.
                        db.executeUpdate("update `" + session.getPickerTable() + "` set `LTID`='" + oldbltid + "',`LTType`='" + oldbltType + "'   where  `ID`='" + customerID + "'");

                    }
                }
                // Only the servlet that began the transaction commits it. A nested run leaves the
                // commit, logging and notification to its caller.
                if (selfcommit) {
                    AppHelper.finishTransaction(request, db, session);
                    // A failed commit is turned into an exception, so the catch below rolls back
                    // and shows the database errors in the footer.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }

                    AppHelper.logActivity(request, session, db, AppHelper.translateWord(session, "Reverted")+ " " + AppHelper.translateWord(session, "Transaction") + ":" + traninfo);
                    AppHelper.sendNotification(session, db, 34, AppHelper.translateWord(session, "Reverted")+ " " + AppHelper.translateWord(session, "Transaction") + ":" + traninfo);
                    session.setHeaderBuffer("Transaction Reverted");

                }

            } else {
                // The display branch reads the same IDs only to decide which optional rows to
                // show.
                int supplierID = q.getInt("SupplierID");
                int customerID = q.getInt(session.getPickerIdColumn());
                final StringBuilder contentBuffer = content;
                // The details table is built from the fetched row. The date uses the session time
                // zone and date format, and the amount is shown with two digits.
                AppHelper.write(contentBuffer, new StringBuilder().append("<h3 class=\"underline\">").append(AppHelper.translateText(session, "Payment Voucher Transaction Details")).append("</h3>")
                        .append("<table class=\"table table-condensed table-striped\">")
                        .append("       <tbody>")
                        .append("<tr><td>").append(AppHelper.translateText(session, "Payment Voucher ID")).append(": </td><td>").append(q.getInt("ID")).append("</td></tr>")
                        .append("     <tr><td>").append(AppHelper.translateText(session, "Date")).append(": </td><td>").append(AppHelper.formatDateForZone(session.timeZoneOffset, session.getDateFormat(), q.getString("Date"))).append("</td></tr>")
                        .append("     <tr><td>").append(AppHelper.translateText(session, "Date/Time Registered")).append(": </td><td>").append(AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), q.getString("DateRegistered") + " " + q.getString("DateRegistered_"))).append("</td></tr>")
                        .append("<tr><td>").append(session.getOfficeLocationLabel()).append(" ID:</td><td>").append(q.getString("LocationID")).append("</td></tr>")
                        .append("<tr><td>").append(AppHelper.translateText(session, "Amount")).append(": </td><td>").append(session.getCurrencyHtmlEntity()).append(" ").append(AppHelper.formatAmountDigits(q.getRoundedDouble("Amount"), 2)).append("</td></tr>")
                        .append("<tr><td>").append(AppHelper.translateText(session, "Reg By")).append(session.getUserLabel()).append("-ID:</td><td>").append(q.getString("UserID")).append("</td></tr>")
                        .append(supplierID > 0 ? "<tr><td>" + session.getSupplierLabel() + " ID:</td><td>" + q.getInt("SupplierID") + "</td></tr>" : "")
                        .append(customerID > 0 ? "<tr><td>" + session.getCustomerLabel() + " ID:</td><td>" + q.getInt(session.getPickerIdColumn()) + "</td></tr>" : "")
                        .append("<tr><td>").append(AppHelper.translateText(session, "Receiver")).append(": </td> <td>").append(q.getString("Receiver")).append("</td></tr>")
                        .append("<tr><td>").append(AppHelper.translateText(session, "Payment MadeBy")).append(": </td><td>").append(q.getString("PaymentMadeBy")).append("</td></tr>")
                        .append("<tr><td>").append(AppHelper.translateText(session, "Payment ApprovedBy")).append(": </td><td>").append(q.getString("PaymentApprovedBy")).append("</td></tr>")
                        .append("<tr><td>").append(AppHelper.translateText(session, "Purpose")).append(": </td><td>").append(q.getString("Purpose")).append("</td></tr>")
                        .append("</tbody>")
                        .append("</table>")
                        .append("<form  method=\"post\"  action=\"PVoucher_Del.jsp\" targetcontainer=\"1\" >")
                        .toString());
                // Hidden session fields are written between the table and the reason input so they
                // are posted along with the form.
                AppHelper.writeHiddenFields(contentBuffer, scriptname, session);
                // The form posts back the reason, the revertpvoucher flag and the same ID, which
                // sends the next request into the revert branch for this voucher.
                AppHelper.write(contentBuffer, new StringBuilder().append("<p>").append(AppHelper.translateText(session, "Reason/Purpose for canceling")).append(": <textarea    name=\"Reason\" required rows=\"3\" cols=\"20\" ></textarea></p>")
                        .append("<input  type=\"hidden\" name=\"revertpvoucher\" value=\"1\"/>")
                        .append("<input  type=\"hidden\" name=\"ID\" value=\"").append(id).append("\"/>")
                        .append("<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>")
                        .append("</form>")
                        .toString());

            }
        } catch (SQLException e) {
            // The failed query is logged in both modes. Only a self-committing run rolls back
            // here, while a nested run marks failure and rethrows to its caller.
            AppHelper.logSqlFailure(db.getLastQuery(), e, session, this.getServletInfo());
            if (!selfcommit) {
                request.setAttribute("TransactionSuccess", false);

                throw e;
            }
            db.rollbackSafely(getServletInfo());
        } catch (Exception e) {
            // The message goes to the footer before the rethrow as well, so a nested failure still
            // leaves its text in the shared session.
            session.setFooterBuffer(e.getMessage());
            if (!selfcommit) {
                request.setAttribute("TransactionSuccess", false);
                throw e;
            }
            db.rollbackSafely(getServletInfo());
        }
        // A self-committing run writes its page even after a caught failure, with the footer
        // carrying the error. A nested run that reaches here marks success for its caller.
        if (selfcommit) {
            AppHelper.writeOutput(request, response, db, session, AppHelper.translateText(session, ""), content, 0);
        } else {
            request.setAttribute("TransactionSuccess", true);
        }
    }

    @Override
    public String getServletInfo() {
        // Used as the servlet name in query-error logs and when rolling back.
        return "PVoucher_Del";
    }

}
