/*
 * Serves a bulk payment-voucher page. With no recognised rpMode it renders an entry form whose
 * embedded script collects rows in the browser; with rpMode 4 or 5 it writes one `pvoucher` row
 * per submitted entry inside a single database transaction. The form's Validate script flattens
 * each filled row into the ItemsData field as eight newline-separated values, and renderPage reads
 * them back in groups of eight. For each entry the server validates it, inserts the voucher,
 * adjusts the bank account and the supplier or picker balance, posts a journal through
 * AccountingReport and logs the activity. Confirmation emails are scheduled per row but run only
 * once a shared AtomicBoolean shows the transaction has committed. Any exception stops the
 * remaining rows before the commit and is reported in the reply.
 */
package app.voucher;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web.EmailTransactionServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DetachedRequest;
import app.web2.MailSender;
import app.web2.ParameterRequestWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mapped to both the bare path and the .jsp name. The form built in the default branch posts to
 * PVoucher_WriteBulk.jsp, so that mapping must stay.
 */
@WebServlet(name = "PVoucher_WriteBulk", urlPatterns = {"/PVoucher_WriteBulk", "/PVoucher_WriteBulk.jsp"})
public class PVoucherWriteBulkServlet extends BaseServlet {

    // Dispatches on rpMode: 1 to 3 add nothing, 4 and 5 process a submitted batch, and any other
    // value renders the form. Every path ends in the single writeOutput call at the bottom.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // Session and module access are checked before any parameter is read or anything is
        // written.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "157", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder builder = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            // These modes leave builder empty, so writeOutput is called with no body.
            case 1:
            case 2:
            case 3:
                break;
            // The form's hidden rpMode field is 4, so a normal submission lands here; 5 is handled
            // the same way.
            case 4:
            case 5: {
                // Holds the success reply only. It stays empty when any step throws, so
                // appendReply then sends no TransactionID element.
                StringBuilder txBuilder = new StringBuilder();
                try {
                    AppHelper.prepareRequest(request, db, settings);
                    // Runs with the `pvoucher` table and its translated label before anything is
                    // inserted, so a throw here leaves nothing written.
                    AppHelper.checkRecordLimit2(db, settings, "`pvoucher`", AppHelper.translate(settings, "Payment") + " " + AppHelper.translate(settings, "Voucher"));
                    // The integer is read first, but the emptiness test uses the raw parameter. A
                    // missing Currency is therefore rejected before the rate lookup and before the
                    // transaction starts.
                    int currency = AppHelper.getIntValue(request, "Currency");
                    if (AppHelper.isEmptyValue(request.getParameter("Currency"))) {
                        throw new ConnectionException(AppHelper.translate(settings, "Transaction Currency  not provided"));
                    }
                    // The rate converts transaction-currency amounts for journals and party
                    // balances (amount * rate). The bank balance is reduced by the unconverted
                    // amount, because the bank account must use the transaction currency.
                    float rate = AppHelper.getToGcRate(request, settings, currency);
                    // Mode, PaymentMadeBy, BankInfo and BankAccID apply to the whole batch, not to
                    // each row, so every entry is paid the same way from the same account. Per the
                    // form's select, mode 0 is cash, 1 bank transfer and 2 cheque.
                    int mode = AppHelper.getIntValue(request, "Mode");
                    String paymentMadeBy = AppHelper.getStringParam(request, "PaymentMadeBy");
                    String bankInfo = AppHelper.getStringParam(request, "BankInfo");
                    int bankAccId = AppHelper.getIntValue(request, "BankAccID");
                    // The transaction opens only after the header parameters are read. Everything
                    // inserted or updated in the loop is committed together by commitSafely after
                    // the loop.
                    db.beginTransaction();
                    String itemsvalue = AppHelper.getStringParam(request, "Items");
                    // ItemsData comes from the Validate script: eight values per row, each on its
                    // own line, with rows joined by a newline. Trimming first drops the
                    // surrounding whitespace before the split.
                    String itemsdata[] = AppHelper.splitBy("\n", AppHelper.trimString(AppHelper.getRequestParam(request, "ItemsData")));
                    int len = AppHelper.arrayLength(itemsdata);
                    // The row stride. The eight fields are date, receiver type, supplier ID,
                    // picker ID, amount, purpose, receiver and category, in the order Validate
                    // writes them. For example, 8 lines give one iteration and 16 lines give two,
                    // with idx 0 and 8.
                    int extra = 8;
                    int counter = 0;
                    // Shared with every deferred email task scheduled in the loop. It is set only
                    // after commitSafely succeeds, so a task that finds it still false returns
                    // without sending.
                    final AtomicBoolean committed = new AtomicBoolean(false);
                    for (int idx = 0; idx < len; idx += extra) {
                        String date = AppHelper.trimValue(itemsdata[idx]);
                        int receiverType = AppHelper.parseIntStripped(AppHelper.trimValue(itemsdata[idx + 1]));
                        int supplierId = AppHelper.parseIntStripped(AppHelper.trimValue(itemsdata[idx + 2]));
                        int pickerId = AppHelper.parseIntStripped(AppHelper.trimValue(itemsdata[idx + 3]));
                        double amount = AppHelper.parseDoubleSafe(AppHelper.trimValue(itemsdata[idx + 4]));
                        // Purpose is cut to 250 characters, which matches the maxlength of the
                        // purpose input.
                        String purpose = AppHelper.truncateText(itemsdata[idx + 5], 250);
                        String receiver = AppHelper.trimValue(itemsdata[idx + 6]);
                        // Validate appends '_' after the category value instead of a newline, so
                        // an unselected category arrives as a lone '_', which removeTrailing
                        // strips. For example, "12-3_" becomes "12-3", giving category 12 and
                        // subcategory 3.
                        String categorySub = AppHelper.trimValue(itemsdata[idx + 7]);
                        categorySub = AppHelper.removeTrailing(categorySub, '_');
                        String categoryId = "", subCategoryId = "";
                        // Both IDs are later inserted without quotes, so they are kept as numeric
                        // strings: parsed values when a category was chosen, or "0" when it is
                        // blank.
                        if (AppHelper.isNotBlank(categorySub)) {
                            categoryId = String.valueOf(AppHelper.parseIntStripped(AppHelper.trimValue(categorySub.split("-")[0])));
                            subCategoryId = String.valueOf(AppHelper.parseIntStripped(AppHelper.trimValue(categorySub.split("-")[1])));
                        } else {
                            categoryId = "0";
                            subCategoryId = "0";
                        }
                        // The submitted date is adjusted by the session's time-zone offset. If the
                        // result is blank, the current date is used instead.
                        date = AppHelper.dateWithOffset(settings.timeZoneOffset, date, "");
                        if (AppHelper.isBlank(date)) {
                            date = AppHelper.nowDateString();
                        }
                        // Receiver type 0 is a supplier, 1 a picker (shown with the customer
                        // label) and 2 others. Only the ID that matches the type is kept: type 1
                        // with supplier 5 and picker 9 ends with supplier 0 and picker 9, and type
                        // 2 clears both.
                        if (receiverType == 0) {
                            pickerId = 0;
                        } else {
                            supplierId = 0;
                        }
                        if (receiverType == 2) {
                            supplierId = 0;
                            pickerId = 0;
                        }
                        // After the clearing above, suppliers and pickers must still have an ID;
                        // only type 2 may have neither.
                        if (supplierId == 0 && pickerId == 0 && receiverType != 2) {
                            throw new ConnectionException("Select  the " + settings.getSupplierLabel() + " or " + settings.getCustomerLabel());
                        }
                        // Rejects zero and negative amounts, so every balance change below is a
                        // strict decrease.
                        if (AppHelper.isEmptyObject(amount) || amount <= 0) {
                            throw new ConnectionException("Amount not provided");
                        }
                        // Bank transfer and cheque need a source bank account. Cash (mode 0) never
                        // touches `bankacc`.
                        if (mode != 0) {
                            if (bankAccId == 0) {
                                throw new ConnectionException("Bank Account not provided");
                            }
                        }
                        if (AppHelper.isBlank(purpose)) {
                            throw new ConnectionException("Purpose not provided");
                        }
                        if (AppHelper.isBlank(receiver)) {
                            throw new ConnectionException("Receiver not provided");
                        }
                        // PaymentMadeBy applies to the whole batch, so a blank value fails on the
                        // first row before that row's insert.
                        if (AppHelper.isBlank(paymentMadeBy)) {
                            throw new ConnectionException("Payment Made By not provided");
                        }
                        boolean autoapproved = (settings.getSettingInt("PVoucherAutoApproved") == 1);
                        //-------------------------------------------Insert-------------------------
                        String approved, approvedBy, dateApproved;
                        // With auto-approval, approvedBy is a quoted SQL literal and dateApproved
                        // is SQL function text. Otherwise both are the bare keyword NULL, which is
                        // why they are concatenated below without quotes.
                        if (autoapproved) {
                            approved = "1";
                            approvedBy = ("'" + settings.getUserId() + "'");
                            dateApproved = "UTC_TIMESTAMP()";
                        } else {
                            approved = "0";
                            approvedBy = "NULL";
                            dateApproved = "NULL";
                        }
                        // The ID comes from seq_next_val('pvoucher') and is read back just after
                        // through getLastSequenceInsertId. The picker column name comes from
                        // settings. CategoryID, SubCategoryID, Approved, ApprovedBy and
                        // DateApproved are appended unquoted and rely on the values prepared
                        // above.
                        db.executeUpdate("insert into `pvoucher`"
                                + " set  `ID`=" + "seq_next_val('pvoucher')" + " "
                                + ",`SupplierID`='" + (supplierId) + "'"
                                + ",`" + settings.getPickerIdColumn() + "`='" + (pickerId) + "'"
                                + ",`Date`='" + AppHelper.truncateText(date, date.length()) + "'"
                                + ",`Purpose`='" + (purpose) + "'"
                                + ",`Receiver`='" + AppHelper.truncateText(receiver, 50) + "'"
                                + ",`PaymentMadeBy`='" + AppHelper.truncateText(paymentMadeBy, 50) + "'"
                                + ",`Mode`='" + mode + "'"
                                + ",`BankInfo`='" + AppHelper.truncateText(bankInfo, 100) + "'"
                                + ",`Currency`='" + currency + "'"
                                + ",`Amount`='" + (amount) + "'"
                                + ",`UserID`='" + settings.getUserId() + "'"
                                + ",`LocationID`='" + settings.getLocationId() + "'"
                                + ",`ToGCRate`='" + rate + "'"
                                + ",`CategoryID`=" + (categoryId) + ""
                                + ",`SubCategoryID`=" + (subCategoryId) + ""
                                + ",`DateRegistered`=UTC_TIMESTAMP()"
                                + ",`DateRegistered_`=UTC_TIMESTAMP()"
                                + ",`Approved`=" + approved + ""
                                + ",`ApprovedBy`=" + approvedBy + ""
                                + ",`DateApproved`=" + dateApproved + ""
                        );
                        // Links every later update, journal entry and email to this voucher. It
                        // also becomes the new last-transaction pointer on the bank and party
                        // rows.
                        int transactionId = db.getLastSequenceInsertId();

                        // Reads the picker's CGLAM account number before posting. If the picker
                        // row is missing, the batch is aborted.
                        int customerCGLAC = 0;
                        if (pickerId > 0) {
                            ResultSetWrapper rs = db.query(" select `ID`,`CGLAM` from `" + settings.getPickerTable() + "`  where  `ID`='" + pickerId + "'");
                            if (rs.next()) {
                                customerCGLAC = rs.getInt("CGLAM");
                            } else {
                                throw new ConnectionException(settings.getCustomerLabel() + " " + AppHelper.translate(settings, "not found") + AppHelper.translate(settings, "for") + " ID:" + pickerId);
                            }
                        }
                        // The same lookup for suppliers, using SGLAM.
                        int supplierCGLAC = 0;
                        if (supplierId > 0) {
                            ResultSetWrapper rs = db.query(" select `ID`,`SGLAM` from `suppliers`  where  `ID`='" + supplierId + "'");
                            if (rs.next()) {
                                supplierCGLAC = rs.getInt("SGLAM");
                            } else {
                                throw new ConnectionException(settings.getSupplierLabel() + " " + AppHelper.translate(settings, "not found") + AppHelper.translate(settings, "for") + " ID:" + supplierId);
                            }
                        }
                        double currentBal = 0, currentBal2 = 0, newBalance = 0;
                        int lltid = 0, lltType = 0, bankAccountID = 0;
                        int bankCGLAC = 0;
                        // In bank modes the bank row supplies its GLAM account, its currency and
                        // its previous last-transaction pointer (BLTID, BLTType).
                        if (mode != 0) {
                            ResultSetWrapper rs = db.query(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc`  where  `ID`='" + bankAccId + "'");
                            if (rs.next()) {
                                bankCGLAC = rs.getInt("GLAM");
                                int bankCurrency = rs.getInt("Currency");
                                currentBal = rs.getRoundedDouble("CurrentBal");
                                // The bank balance after this payment: for example, CurrentBal 500
                                // and amount 120 give 380, which is stored on the voucher as
                                // BCurrentBal.
                                newBalance = currentBal - amount;
                                lltid = rs.getInt("BLTID");
                                lltType = rs.getInt("BLTType");
                                // The currency check comes before the bank update, so a mismatched
                                // account throws before its balance changes.
                                if (bankCurrency != currency) {
                                    throw new ConnectionException(AppHelper.translate(settings, "Transaction  Currency") + ": " + currency + " " + AppHelper.translate(settings, "is Different from the Specified Bank Account Currency") + ": " + bankCurrency);
                                }
                                // Subtracts the amount in SQL from the stored value instead of
                                // writing newBalance, and makes this voucher, with type 10, the
                                // account's latest transaction.
                                db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`-'" + amount + "', `BLTID`=" + transactionId + ",`BLTType`='" + (10) + "'"
                                        + "   where  `ID`='" + bankAccId + "'");
                                // The voucher keeps the previous BLTID and BLTType read above,
                                // which links it to the bank's prior transaction, and records the
                                // balance after payment.
                                db.executeUpdate("update `pvoucher` set `BLTID`='" + lltid + "'"
                                        + ",`BLTType`='" + lltType + "' "
                                        + ",`BankAccID` =" + (bankAccId) + ""
                                        + ",`BCurrentBal`='" + newBalance + "'"//update the last balance too
                                        + "  where  `ID`=" + transactionId + ""
                                );

                            } else {
                                throw new ConnectionException(AppHelper.translate(settings, "Bank Account") + " " + AppHelper.translate(settings, "not found") + AppHelper.translate(settings, "for") + " ID:" + bankAccId);
                            }
                        }
                        // Journal entries use the same offset-adjusted date as the voucher.
                        String postTime = date;
                        //set post bindings
                        if (receiverType == 0) {//supplier
                            // Account overrides reach postJournal as request attributes keyed by
                            // posting code. Supplier payments use code 13 for cash and 14 for
                            // bank. bankCGLAC stays 0 in cash mode, so the DiC_14 attribute
                            // appears only for bank payments, while the supplier attribute is set
                            // for both codes.
                            if (bankCGLAC > 0) {
                                request.setAttribute("DiC_14_Man", bankCGLAC);
                            }
                            if (supplierCGLAC > 0) {
                                request.setAttribute("DiD_13_Man", supplierCGLAC);
                                request.setAttribute("DiD_14_Man", supplierCGLAC);
                            }
                            // Posts the converted amount: for example, 100 at rate 1.5 posts 150.
                            AccountingReport.postJournal(
                                    request, db, settings,
                                    transactionId, (mode == 0 ? 13 : 14),
                                    (amount * rate), postTime,
                                    AppHelper.translateText(settings, "Payment") + " " + AppHelper.translateText(settings, "Voucher") + " " + AppHelper.translateText(settings, "with") + " ID:" + transactionId + " Name:" + receiver);

                        } else if (receiverType == 1) {//picker
                            // Picker payments use code 27 for cash and 28 for bank, with the
                            // picker's CGLAM as the DiD override.
                            if (bankCGLAC > 0) {
                                request.setAttribute("DiC_28_Man", bankCGLAC);
                            }
                            if (customerCGLAC > 0) {
                                request.setAttribute("DiD_27_Man", customerCGLAC);
                                request.setAttribute("DiD_28_Man", customerCGLAC);
                            }
                            AccountingReport.postJournal(
                                    request, db, settings,
                                    transactionId, (mode == 0 ? 27 : 28),
                                    (amount * rate), postTime,
                                    AppHelper.translateText(settings, "Payment") + " " + AppHelper.translateText(settings, "Voucher") + " " + AppHelper.translateText(settings, "with") + " ID:" + transactionId + " Name:" + receiver);

                        } else if (receiverType == 2) {
                            // Type 2 has no party account, so only the bank override for code 40
                            // is set. Cash (39) posts with no override.
                            if (bankCGLAC > 0) {
                                request.setAttribute("DiC_40_Man", bankCGLAC);
                            }

                            AccountingReport.postJournal(
                                    request, db, settings,
                                    transactionId, (mode == 0 ? 39 : 40),
                                    (amount * rate), postTime,
                                    AppHelper.translateText(settings, "Payment") + " " + AppHelper.translateText(settings, "Voucher") + " " + AppHelper.translateText(settings, "with") + " ID:" + transactionId + " Name:" + receiver);

                        }//else of picker
                        //-------------------------------------------Balances-------------------------
                        String email = "";
                        // Party balances are adjusted only for suppliers and pickers. The shared
                        // locals are reset first because they still hold the bank values.
                        if (receiverType == 0) {
                            currentBal = 0;
                            currentBal2 = 0;
                            newBalance = 0;
                            lltid = 0;
                            lltType = 0;
                            bankAccountID = 0;
                            ResultSetWrapper rs = db.query(" select `ID`,`SCurrentBal`,`SLTID`,`SLTType`,`Email` from `suppliers`  where  `ID`='" + supplierId + "'");
                            if (rs.next()) {
                                email = rs.getString("Email");
                                // The party balance falls by the converted amount: for example,
                                // SCurrentBal 1000 with amount 100 at rate 1.5 gives 850, recorded
                                // as the voucher's SCurrentBal.
                                currentBal2 = (amount * rate);
                                currentBal = rs.getRoundedDouble("SCurrentBal");
                                newBalance = currentBal - currentBal2;
                                lltid = rs.getInt("SLTID");
                                lltType = rs.getInt("SLTType");
                                // As with the bank, the decrement is done in SQL and this voucher
                                // becomes the supplier's latest transaction with type 10. The
                                // voucher stores the previous SLTID and SLTType.
                                db.executeUpdate("update `suppliers` set `SCurrentBal`=`SCurrentBal`-'" + (currentBal2) + "', `SLTID`=" + transactionId + ",`SLTType`='" + (10) + "'  "
                                        + " where  `ID`='" + (supplierId) + "'");

                                db.executeUpdate("update `pvoucher` set `SLTID`='" + (lltid) + "'"
                                        + ",`SLTType`='" + lltType + "' "
                                        + ",`SCurrentBal`='" + newBalance + "'"//update the last balance too
                                        + "  where  `ID`=" + transactionId + ""
                                );
                            } else {
                                throw new ConnectionException(settings.getSupplierLabel() + " " + AppHelper.translate(settings, "not found") + AppHelper.translate(settings, "for") + " ID:" + supplierId);
                            }

                        } else if (receiverType == 1) {
                            currentBal = 0;
                            currentBal2 = 0;
                            newBalance = 0;
                            lltid = 0;
                            lltType = 0;
                            bankAccountID = 0;
                            // When customerType is 2, the query reads `SEmail` aliased as `Email`,
                            // so the getString("Email") call below works for either picker table
                            // layout.
                            ResultSetWrapper rs = db.query(" select `ID`,`CurrentBal`,`LTID`,`LTType`, " + (settings.customerType == 2 ? (" `SEmail` as ") : "") + "`Email` from `" + settings.getPickerTable() + "`  where  `ID`='" + pickerId + "'");
                            if (rs.next()) {
                                email = rs.getString("Email");
                                currentBal2 = (amount * rate);
                                currentBal = rs.getRoundedDouble("CurrentBal");
                                newBalance = currentBal - currentBal2;
                                lltid = rs.getInt("LTID");
                                lltType = rs.getInt("LTType");
                                // Mirrors the supplier update, using the picker table's
                                // CurrentBal, LTID and LTType.
                                db.executeUpdate("update `" + settings.getPickerTable() + "` set `CurrentBal`=`CurrentBal`-'" + (currentBal2) + "', `LTID`=" + transactionId + ",`LTType`='" + (10) + "'  "
                                        + " where  `ID`='" + (pickerId) + "'");

                                db.executeUpdate("update `pvoucher` set `LTID`='" + (lltid) + "'"
                                        + ",`LTType`='" + lltType + "' "
                                        + ",`CurrentBal`='" + newBalance + "'"//update the last balance too
                                        + "  where  `ID`=" + transactionId + ""
                                );
                            } else {
                                throw new ConnectionException(settings.getCustomerLabel() + " " + AppHelper.translate(settings, "not found") + AppHelper.translate(settings, "for") + " ID:" + pickerId);
                            }
                        }

                        // Logged once per voucher, with the unconverted amount and the transaction
                        // currency's HTML entity.
                        AppHelper.logActivity(
                                request, settings, db, AppHelper.translateText(settings, "Registered") + " " + AppHelper.translateText(settings, "Payment") + " " + AppHelper.translateText(settings, "Voucher") + " " + AppHelper.translateText(settings, "with")
                                + " ID:" + transactionId + " " + AppHelper.translateText(settings, "Amount") + ":" + settings.getCurrencyHtmlEntityAt(currency) + amount);
                        AppHelper.sendNotification(settings, db, 33, AppHelper.translateText(settings, "Registered") + " " + AppHelper.translateText(settings, "Payment") + " " + AppHelper.translateText(settings, "Voucher") + " " + AppHelper.translateText(settings, "with")
                                + " ID:" + transactionId + " " + AppHelper.translateText(settings, "Amount") + ":" + settings.getCurrencyHtmlEntityAt(currency) + amount, "", purpose);
                        // Email is considered only for suppliers or pickers whose matching setting
                        // is 1, with mail enabled and a valid, non-blank address. Type 2 never
                        // sends email.
                        if ((((receiverType == 0) && settings.getSettingInt("EmailSupplierTransaction") == 1) || ((receiverType == 1) && settings.getSettingInt("EmailCustomerTransaction") == 1)) && settings.getMailEnabled() == 1 && AppHelper.isNotBlank(email) && MailSender.isValidEmail(email)) {
                            // The detached request is created here inside the loop, so the delayed
                            // task receives it rather than the live request object.
                            DetachedRequest mailRequest = new DetachedRequest(request);
                            // Runs after the delay of 60 passed to runDelayed. If the commit flag
                            // is not set when the task runs, it returns without sending.
                            AppHelper.runDelayed(() -> {
                                if (!committed.get()) {
                                    return;
                                }
                                try {
                                    // Uses its own connection from dbConnection rather than the
                                    // request's db, and disconnects and closes it after dispatch.
                                    DbConnector db_ = AppHelper.dbConnection(settings);
                                    TreeMap<String, String[]> params = new TreeMap<>();
                                    // The internal parameters ask EmailTransactionServlet to
                                    // render PVoucher_Printer.jsp for this voucher ID. The output
                                    // goes into a CapturingResponse instead of to the client.
                                    params.put("a", new String[]{"PVoucher_Printer.jsp"});
                                    params.put("ID", new String[]{transactionId + ""});
                                    ParameterRequestWrapper internalRequest = new ParameterRequestWrapper(mailRequest, params);
                                    CapturingResponse responseWrapper = new CapturingResponse();
                                    dispatchToClass(internalRequest, responseWrapper, db_, settings, "/emailtransaction.jsp", EmailTransactionServlet.class);
                                    db_.disconnect();
                                    db_.closeConnection();
                                } catch (Exception ex) {
                                    // Failures inside the task are only printed and do not affect
                                    // the batch that has already committed.
                                    ex.printStackTrace(System.out);
                                }
                            }, 60);
                        }//------------------------------------//send email    
                    }//end of for idx      
                    // The commit happens once, after all rows. If any earlier row throws, the loop
                    // exits and none of the batch is committed.
                    AppHelper.prepareCommit(request, db, settings);
                    // The email flag is set only after a true result. A false result throws with
                    // the database's last errors, which reaches the generic catch below.
                    if (db.commitSafely()) {
                        committed.set(true);
                        settings.setHeaderBuffer(AppHelper.translate(settings, "Bulk Payment Voucher Written"));
                        // The success reply is a single TransactionID element carrying the user
                        // ID; it contains no voucher IDs.
                        txBuilder.append("<TransactionID ");
                        txBuilder.append("UserID=\"" + settings.getUserId() + "\" ");
                        txBuilder.append(" />");
                    } else {
                        throw new ConnectionException(db.getLastErrors());
                    }
                } catch (SQLException e) {
                    // SQL errors are logged with the last query text, and the reply still goes out
                    // without a TransactionID.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
                } catch (Exception e) {
                    // Validation and other errors store their message both in the footer buffer
                    // and on db.
                    settings.setFooterBuffer(e.getMessage());
                    db.setErrorMessage(e.getMessage());
                }
                // Runs on both success and failure, with txBuilder empty on failure.
                AppHelper.appendReply(builder, settings, txBuilder.toString());
                break;
            }
            default: {
                // The form posts rpMode 4 and names the Validate and resetform functions defined
                // in renderScripts as its validator and post-reset hooks.
                AppHelper.writeFormOpen(builder, settings, scriptName, new String[]{
                    "rpMode", "4",
                    "onpostformreset", "pU.ps." + scriptName + ".resetform",
                    "action", "PVoucher_WriteBulk.jsp",
                    "validator", "pU.ps." + scriptName + ".Validate"});
                // On small screens the same four parts are wrapped in a two-panel accordion: entry
                // fields under Transaction Info, and the table plus items section under Bulk
                // Entries. Otherwise they are stacked, with the items section in a right-hand
                // column.
                if (settings.smallScreen) {
                    AppHelper.appendString(builder, new StringBuilder().append("<div class=\"panel-group\" id=\"" + scriptName + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">").append("<div class=\"panel panel-default\">").append("    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingOne\">").append("<h4 class=\"panel-title\">").append("<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" href=\"#" + scriptName + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + scriptName + "collapseOne\">").append("          ").append(AppHelper.translate(settings, "Transaction Info")).append("</a>").append("</h4>").append("    </div>").append("    <div id=\"" + scriptName + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingOne\">").append("<div class=\"panel-body\">").append("").toString());
                    renderEntryFields(request, builder, settings, db, scriptName);
                    AppHelper.appendString(builder, new StringBuilder().append("</div>    </div></div><div class=\"panel panel-default\">    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingTwo\">").append("<h4 class=\"panel-title\">").append("<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" href=\"#" + scriptName + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + scriptName + "collapseTwo\">").append("          ").append(AppHelper.translate(settings, "Bulk Entries")).append("</a>").append("</h4>").append("    </div>").append("    <div id=\"" + scriptName + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingTwo\">").append("<div class=\"panel-body\">").append("").toString());
                    this.renderSalesTable(request, builder, settings, db, scriptName);
                    AppHelper.appendString(builder, ("<hr class=\"clear\" width=\"100%\"/>"));
                    this.renderItemsSection(request, builder, settings, db, scriptName);
                    AppHelper.appendString(builder, "</div>    </div></div></div>");
                } else {
                    this.renderEntryFields(request, builder, settings, db, scriptName);
                    AppHelper.appendString(builder, ("<hr class=\"clear\" width=\"100%\"/>"));
                    this.renderSalesTable(request, builder, settings, db, scriptName);
                    AppHelper.appendString(builder, ("<hr class=\"clear\" width=\"100%\"/>"));
                    AppHelper.appendString(builder, ("<div class=\"col-sm-6 pull-right\" >"));
                    this.renderItemsSection(request, builder, settings, db, scriptName);
                    AppHelper.appendString(builder, ("</div>"));
                }
                // Scripts are emitted after the table markup, since the closing addcartrow call
                // fills the table's first row.
                this.renderScripts(request, builder, settings, db, scriptName);
                AppHelper.defaultDataEntryFormFooter(builder, settings, scriptName);
            }
            break;
        }
        // Every rpMode ends here, with the translated page title.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Write Payment Voucher Bulk"), builder, rpMode);

    }

    // Renders the batch-level fields shared by every row. The mode select shows the BankInfo block
    // for any non-zero mode and hides it for cash, matching the server's rule that only non-zero
    // modes need BankAccID.
    protected void renderEntryFields(HttpServletRequest request, StringBuilder builder, SessionSettings settings, DbConnector db, String scriptName) {

        AppHelper.writeCurrencyField(builder, settings, scriptName);
        AppHelper.appendAmountField(builder, settings, scriptName);
        //PaymentMethod
        AppHelper.appendLabeledSelect(builder, settings, AppHelper.translate(settings, "Mode of payment"),
                new StringBuilder().append("<select  class=\"form-control\" id=\"" + scriptName + "Mode\"  val=\"0\" name=\"Mode\" onchange=\"if(this.value==0) $('#" + scriptName + "BankInfo').hide(); else $('#" + scriptName + "BankInfo').show();\" >").append("<option value=\"0\" selected=\" selected\">")
                        .append(AppHelper.translate(settings, "Cash")).append("</option>").append("<option value=\"1\">").append(AppHelper.translate(settings, "Bank Transfer")).append("</option>")
                        .append("<option value=\"2\">").append(AppHelper.translate(settings, "Cheque")).append("</option>").append("     </select>").toString());
        AppHelper.appendString(builder, "<div id=\"" + scriptName + "BankInfo\" style=\"display:none;\">");
        // The popupextrahint entries reference 14, 28 and 40, the bank-mode posting codes that
        // renderPage uses.
        AppHelper.writeAccountPicker(builder, settings, "bankaccountpicker",
                "BankAccID", AppHelper.translate(settings, "Source Bank Account"), new String[]{"id", scriptName + "BankAccID",
                    "popupextrahint", scriptName + "j14:c1," + scriptName + "j28:c1," + scriptName + "j40:c1"});
        // The maxlength of 100 matches the server-side truncation of BankInfo.
        AppHelper.appendTextInputMaxLengthWithId(builder, settings, "BankInfo", "", AppHelper.translate(settings, "Bank / Transaction Info / Cheque No."), scriptName + "BankInfo", 100);//Transaction ID=CHECK NO.
        AppHelper.appendString(builder, "</div>");
        // Defaults to the user's full name. The limit of 50 matches the server-side truncation of
        // PaymentMadeBy.
        AppHelper.writeTextInput(builder, settings, "PaymentMadeBy", settings.getFullName(), AppHelper.translate(settings, "Payment Made By"), scriptName + "PaymentMadeBy", 50);

    }

    // The column order fixes the child indices the script relies on: 1 date, 2 type, 3 the party
    // pickers, 4 amount, 5 purpose, 6 category, 7 received by, 8 delete link. Moving a column
    // means changing Validate, addcartrow and calcTotal_Vat together. The body starts empty and
    // addcartrow fills it.
    protected void renderSalesTable(HttpServletRequest request, StringBuilder builder, SessionSettings settings, DbConnector db, String scriptName) {
        AppHelper.appendString(builder, new StringBuilder().append("<div  class=\"scrolldiv table-responsive\">"
                + "       <table class=\"table table-condensed table-striped SalesDescriptions\"  id=\"" + scriptName + "SalesDescriptions\"  >")
                .append("       \t<thead>")
                .append("<tr>")
                .append("<th>").append(AppHelper.translate(settings, "S/N")).append("</th>")
                .append("<th>").append(AppHelper.translate(settings, "Date")).append("</th>")
                .append("<th>").append(AppHelper.translate(settings, "Type")).append("</th>")
                .append("<th>").append(AppHelper.translate(settings, settings.getSupplierLabel())).append("/").append(AppHelper.translate(settings, settings.getCustomerLabel())).append("</th>")
                .append("<th>").append(AppHelper.translate(settings, "Amount")).append("</th>")
                .append("<th>").append(AppHelper.translate(settings, "Purpose")).append("</th>")
                .append("  ").append("<th>").append(AppHelper.translate(settings, "Category")).append("</th>")
                .append("<th>").append(AppHelper.translate(settings, "Received By")).append("</th>")
                .append("<th></th>")
                .append("</tr>")
                .append("</thead>")
                .append("<tbody>")
                .append("</tbody>")
                .append("</table>")
                .append("</div>").toString());
    }

    // Items and ItemsData are empty hidden fields that Validate fills before submission, and
    // ItemsData is what renderPage parses. Total is read-only and kept current by calcTotal_Vat.
    // The account picker receives all six posting codes renderPage can use.
    protected void renderItemsSection(HttpServletRequest request, StringBuilder builder, SessionSettings settings, DbConnector db, String scriptName) {
        AppHelper.writeHiddenField(builder, settings, "Items", "", new String[]{"id", scriptName + "Items"});
        AppHelper.writeHiddenField(builder, settings, "ItemsData", "", new String[]{"id", scriptName + "ItemsData"});
        AppHelper.writeAmountField(builder, settings, "Total", "0", settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Total"), true, scriptName, new String[]{"id", scriptName + "Total", "readonly", "readonly"});
        AccountingReport.writeAccountPicker(builder, settings, db, scriptName, 13, 14, 27, 28, 39, 40);
    }

    // Emits the browser-side row editor under pU.ps plus scriptName. The table always ends with
    // one blank row, which Validate skips. Each new row is assembled from server-rendered HTML for
    // the date input, both pickers and the category options.
    protected void renderScripts(HttpServletRequest request, StringBuilder builder, SessionSettings settings, DbConnector db, String scriptName) {
        AppHelper.appendString(builder, ("<script type=\"text/javascript\">"));
        // Validate loops to len-1 to skip the trailing blank row and rejects rows missing an
        // amount, purpose or receiver. For each row it writes eight values: date, type, supplier
        // picker value, picker value, filtered amount, purpose, received by (column 7), then
        // category (column 6) ending in '_'. Items gets the row count. An empty ItemsData or a
        // declined confirm blocks submission.
        AppHelper.appendString(builder, new StringBuilder()
                .append("pU.ps.").append(scriptName).append(".activerow=null;\n")
                .append(" pU.ps.").append(scriptName).append(".Validate=function()\n")
                .append("{\n")
                .append("\tvar items=  $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr.item\")\n")
                .append("\tvar len=items.length;\n")
                .append("\tvar itemsdata=\"\";\n")
                .append("\tvar i=0;\n")
                .append("\tfor(i=0;i<len-1;i++)\n")
                .append("\t{\n")
                .append("\t\tvar sitem=$(items[i]).children();\n")
                .append("      if(sitem.eq(4).children().eq(0).val()=='') {sitem.eq(4).children().eq(0).focus();alert('Enter the amount');return false;}\n")
                .append("      if(sitem.eq(5).children().eq(0).val()=='') {sitem.eq(5).children().eq(0).focus();alert('Enter the purpose');return false;}\n")
                .append("      if(sitem.eq(7).children().eq(0).val()=='') {sitem.eq(7).children().eq(0).focus();alert('Enter the receiver');return false;}\n")
                .append("\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n")
                .append("\t\titemsdata+=\"\" + sitem.eq(1).children().eq(0).val()+\"\\n\";\n")//0 is date input
                .append("\t\titemsdata+=\"\" + sitem.eq(2).children().eq(0).val()+\"\\n\";\n")//0 is select
                .append("\t\titemsdata+=\"\" + sitem.eq(3).children().eq(0).children().eq(0).children().eq(0).val()+\"\\n\";\n")//0 is div,0 is bs3 div, 
                .append("\t\titemsdata+=\"\" + sitem.eq(3).children().eq(1).children().eq(0).children().eq(0).val()+\"\\n\";\n")//1 is div,0 is bs3 div, 
                .append("\t\titemsdata+=\"\" + filter(sitem.eq(4).children().eq(0).val())+\"\\n\";\n")
                .append("\t\titemsdata+=\"\" + sitem.eq(5).children().eq(0).val()+\"\\n\";\n")
                .append("\t\titemsdata+=\"\" + sitem.eq(7).children().eq(0).val()+\"\\n\";\n")
                .append("\t\titemsdata+=\"\" + sitem.eq(6).children().eq(0).val()+\"_\";\n")
                .append("\t}\n")
                .append("$$('").append(scriptName).append("Items').value=(len-1);")
                .append("$$('").append(scriptName).append("ItemsData').value=itemsdata;")
                .append("if(itemsdata=='') {alert('").append(AppHelper.translate(settings, "No entry was made")).append("'); return false;}")
                .append("\tif(!confirm('").append(AppHelper.translate(settings, "About to write bulk")).append(" ").append(settings.getSupplierLabel()).append(" ").append(AppHelper.translate(settings, settings.getFundNoteLabel())).append(" ").append(AppHelper.translate(settings, "Transaction"))
                .append("'").append("+'\\n").append(AppHelper.translate(settings, "SHOULD I CONTINUE")).append("?'").append(")) return false;\n")
                .append("return true;")
                .append("}\n")
                .append(" pU.ps.").append(scriptName).append(".addcartrow=function(fromblur)\n")
                .append("{\n")
                .append("\tvar len= $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr.item\").length;\n")
                .append("var textval='1';\n")
                .append("if(len>0) try{textval= $(\"#").append(scriptName).append("SalesDescriptions\").find('tr.item').eq(len-1).children('td').eq(4).children().eq(0).val();}catch(exception){}\n")
                .append("if( textval!=''){")//if has entered an amount for the current
                .append(" var cartitem='<tr class=\"item\" >';\n")
                .append(" cartitem +='<td>'+(len+1)+'</td>';//S/N\n")
                .append(" cartitem +='<td >").toString());
        // The row's date input defaults to today in the session's time zone. It is rendered once
        // and reused as a string for every new row.
        AppHelper.writeDateInput(builder, settings, "", AppHelper.todayInZone(settings.timeZoneOffset), "", true);
        // The type select shows only the child of the next cell at its own value: 0 the supplier
        // picker, 1 the picker, 2 the Others text. These match the server's receiver types.
        AppHelper.appendString(builder, new StringBuilder()
                .append("</td>';//Date\n"
                        + " cartitem +='<td><select style=\"max-width: 100px;\" onchange=\"$(this).parent().next().children().hide().eq(this.value).show();\"><option value=\"0\">")
                .append(AppHelper.translate(settings, settings.getSupplierLabel()))
                .append("</option>")
                .append("<option value=\"1\" >").append(AppHelper.translate(settings, settings.getCustomerLabel())).append("</option>")
                .append("<option value=\"2\" >").append(AppHelper.translate(settings, "Others")).append("</option>")
                .append("</select>")
                .append("</td>';//ReceiverType\n"
                        + " cartitem +='<td><div>").toString());
        // The supplier picker sits in the first div of column 3, which Validate reads as the
        // supplier ID.
        AppHelper.writePopupPickerInputPlain(builder, settings, "supplierpicker", "SupplierID", "", true, false, "", new String[]{"style", "max-width: 100px;"});
        AppHelper.appendString(builder, new StringBuilder().append("</div>';\n"
                + " cartitem +='<div style=\"display:none;\">").toString());
        // The picker input uses the picker type and ID column from settings, inside the second,
        // initially hidden div.
        AppHelper.writePopupPickerInputPlain(builder, settings, settings.getPickerType(), settings.getPickerIdColumn(), "", true, false, "", new String[]{"style", "max-width: 100px;"});
        // Changing an amount recalculates the total, which in turn may append a new blank row.
        AppHelper.appendString(builder, new StringBuilder()
                .append("</div>'\n+'<div style=\"display:none;\">Others</div></td>';"
                        + " cartitem +='<td><input class=\"inlineeditor  numeric\"  value=\"\"  onchange=\"pU.ps.").append(scriptName).append(".calcTotal_Vat(true)\"  /></td>';//Amount\n")
                .append(" cartitem +='<td><input class=\"inlineeditor \"  value=\"\"  maxlength=\"250\"  /></td>';//Purpose\n")
                .append(" cartitem +='<td>").append("<select style=\"max-width: 100px;\"><option value=\"\">").append(AppHelper.translate(settings, "Select")).append("</option>").toString());
        // Fills the category select. The server splits the chosen value on '-' into category and
        // subcategory.
        AppHelper.writeCategoryOptions(builder, settings, db, -1, -1);
        // addcartrow appends a row only when the last row has an amount, or when there are no rows
        // (textval starts at '1'). It then binds the popup class to the new row's two picker
        // inputs at index len. calcTotal_Vat sums column 4 over every row after the header and
        // then calls addcartrow, so entering the last amount adds a blank row. deletecartitem
        // recalculates, resetform re-adds a row, and sortcartitem renumbers S/N. The final call
        // creates the first row on load.
        AppHelper.appendString(builder, new StringBuilder()
                .append("</select></td>';//CategorySubcategory\n"
                        + " cartitem +='<td><input class=\"inlineeditor \"  value=\"\"  maxlength=\"50\"  /></td>';//Received By\n"
                        + " cartitem +='<td><a  onclick=\"pU.ps.").append(scriptName).append(".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n")
                .append(" cartitem +='</tr>';\t\n")
                .append(" $(\"#").append(scriptName).append("SalesDescriptions\").append(cartitem);\n")
                .append("cartitem=null;  \n")
                .append("pU.attachPopupClass($(\"#").append(scriptName).append("SalesDescriptions\").find('tr.item').eq(len).children('td').eq(3).children().eq(0).children().eq(0).children().eq(0));")//div.dropdown-menu-content
                .append("pU.attachPopupClass($(\"#").append(scriptName).append("SalesDescriptions\").find('tr.item').eq(len).children('td').eq(3).children().eq(1).children().eq(0).children().eq(0));")//div.dropdown-menu-content
                .append(" }\n")
                .append("pU.ps.").append(scriptName).append(".sortcartitem();\n")
                .append("};\n")
                .append(" pU.ps.").append(scriptName).append(".calcTotal_Vat=function(fromblur)\n")
                .append("{\n")
                .append("\tvar obj= $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr\")\n")
                .append("\tvar len=obj.length;\n")
                .append("\tvar i=1;").append("   var Amount=0;\n")
                .append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n")
                .append("\t{\n")
                .append("\t\tAmount+=(1*filter($(obj[i]).children().eq(4).children().eq(0).val()));\n")
                .append("\t}\n")
                .append("$$('").append(scriptName).append("Total').value=format(Amount);")
                .append("pU.ps.").append(scriptName).append(".addcartrow(fromblur);")
                .append("};\n")
                .append(" pU.ps.").append(scriptName).append(".deletecartitem=function(ind)\n")
                .append("{\n")
                .append("\t$(ind).parents('tr').eq(0).remove();\n")
                .append("\tpU.ps.").append(scriptName).append(".calcTotal_Vat();\n")
                .append("\treturn false;\n")
                .append("\t\n")
                .append("};\n")
                .append(" pU.ps.").append(scriptName).append(".resetform=function()\n")
                .append("{\n")
                .append("\t//alert('called');\n")
                .append(" $('#").append(scriptName).append("BankInfo').hide();")
                .append("\t$(\" .item\",$(\"#").append(scriptName).append("SalesDescriptions\")).remove();\n")
                .append("pU.ps.").append(scriptName).append(".addcartrow();")
                .append("};\n")
                .append(" pU.ps.").append(scriptName).append(".sortcartitem=function()\n")
                .append("{\n")
                .append("\tvar obj= $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr.item\")\n")
                .append("\tvar len=obj.length;\n")
                .append("\tvar i=0;\n")
                .append("\tfor(i=0;i<len;i++)\n")
                .append("\t{\n")
                .append("\t\t$(obj[i]).children()[0].innerHTML=(i+1);\n")
                .append("\t}\n")
                .append("pU.ps.").append(scriptName).append(".activerow=$(obj[len]);")
                .append("};\n")
                .append("pU.ps.").append(scriptName).append(".addcartrow();\n")
                .append("</script> \n").toString());
    }

    // This name is also passed to logSqlErrorNamed when an SQL error is logged.
    @Override
    public String getServletInfo() {
        return "PVoucher_WriteBulk";
    }
}
