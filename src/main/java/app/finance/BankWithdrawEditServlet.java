/*
 * Edits an existing bank withdrawal and keeps every balance that depends on it consistent. Without
 * a recognised save mode it loads the record through the shared withdrawal query and renders a
 * pre-filled form that posts back with rpMode 5. On rpMode 4 or 5 it validates the posted values
 * and applies the difference between the new and old amount to the bank account, to the withdrawal
 * row and to every later transaction in the account's linked chain. It also updates the journal
 * amount. A caller can set the "TransactionCommit" request attribute to false to run the save
 * inside its own transaction; then nothing is begun or committed here, and the outcome is reported
 * through "TransactionSuccess", with exceptions rethrown.
 */
package app.finance;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Fin_BankWithdrawEdit", urlPatterns = {"/Fin_BankWithdrawEdit", "/Fin_BankWithdrawEdit.jsp"})
public class BankWithdrawEditServlet extends BaseServlet {

    // Save modes 4 and 5 change data, modes 1 to 3 write nothing, and every other value, including
    // a missing rpMode, renders the edit form; all of them end in writeOutput.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        int currencyID, itemID;
        boolean editable, transactionStarted;
        double amountOld, amount;
        String refNo, notes, beneficiary, bankAccountID;
        Map<String, String> params = null;
        ResultSetWrapper rs, reverseRs = null;
        StringBuilder output = new StringBuilder();

        // Session and module access are checked before the mode is read, so form display and
        // saving are guarded alike.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "36", true);

        String scriptName = AppHelper.getScriptName(request);
        int rpMode = AppHelper.readIntParam(request, "rpMode");

        switch (rpMode) {
            case 4:
            case 5:
                // editable is never set false, but the loop body always ends at its unconditional
                // break, so it runs exactly once.
                editable = true;
                transactionStarted = true;
                // transactionStarted stays true unless a caller set TransactionCommit. A false
                // value means the caller owns the transaction, so no begin, commit or rollback
                // happens here.
                if (AppHelper.isSet(request.getAttribute("TransactionCommit"))) {
                    transactionStarted = AppHelper.isTrueObject(request.getAttribute("TransactionCommit"));
                }
                do {
                    try {
                        if (transactionStarted) {
                            AppHelper.startTransaction(request, db, settings);
                        }

                        //END-OF-PROCESS VALIDATIONS
                        itemID = AppHelper.readIntParam(request, "BID");
                        String date = AppHelper.fDate(request, settings, "DateWithDrawn");
                        currencyID = AppHelper.readIntParam(request, "BankCurrency");
                        refNo = AppHelper.readStringParam(request, "RefNo");
                        notes = AppHelper.readLimitedParam(request, "Notes", 250);
                        beneficiary = AppHelper.readStringParam(request, "Beneficiary");
                        amount = AppHelper.readDoubleParam(request, "Amount");
                        // The account ID is read as an int and turned into a string so it can be
                        // spliced into the SQL below.
                        bankAccountID = AppHelper.readIntParam(request, "BankAccID") + "";
                        // AmountOld comes from the hidden field the form writes with the stored
                        // amount, so the difference is measured against the value shown to the
                        // user.
                        amountOld = AppHelper.readDoubleParam(request, "AmountOld");
                        // The difference drives all balance corrections. For example, new 150 and
                        // old 100 give 50, so balances drop by another 50; new 80 and old 100 give
                        // -20, so balances rise by 20.
                        double amountDiff = amount - amountOld;

                        // Zero and negative amounts are rejected along with empty ones.
                        if (AppHelper.isEmptyValue(amount) || (amount <= 0)) {
                            throw new ConnectionException(AppHelper.translate(settings, "Amount") + " " + AppHelper.translate(settings, "not provided"));
                        }
                        if (AppHelper.isEmptyValue(itemID)) {
                            throw new ConnectionException(AppHelper.translate(settings, "ID") + " " + AppHelper.translate(settings, "not provided"));
                        }
                        params = new HashMap<String, String>();
                        params.put("ID", itemID + "");
                        params.put("UserID", settings.getUserId() + "");
                        // The same query the form uses, but without the "Editable" flag. It is
                        // limited to this ID and user and to the "BankTransRevertionLimit"
                        // setting, which is zero when unset.
                        rs = db.query("SELECT " + DefaultReport.bankWithdrawsQuery(settings.getSettingOrZero("BankTransRevertionLimit"), params));
                        // Only whether a row matched matters, so the result is released
                        // immediately after next().
                        boolean editAllowed = rs.next();
                        rs.refreshRows();
                        rs = null;
                        if (!editAllowed) {
                            throw new ConnectionException(AppHelper.translate(settings, "Bank Withdrawal") + " " + AppHelper.translate(settings, "Item not found") + " " + AppHelper.translate(settings, "or") + " " + AppHelper.translate(settings, "can only be edited by the") + " " + AppHelper.translate(settings, settings.getUserLabel()) + " " + AppHelper.translate(settings, "that registered it"));
                        }

                        // Rejects a withdrawal date later than today.
                        if (DatePeriodList.isBefore(AppHelper.currentDate(), date)) {
                            throw new ConnectionException(AppHelper.translate(settings, "Specified date is in the future"));
                        }
                        // The transaction begins only after all validations have passed.
                        if (transactionStarted) {
                            db.beginTransaction();
                        }

                        //UPDATE THE OLD AMOUNT VALUE WITH THE NEW ONE
                        //Fix Bank-Balance
                        if (amountDiff != 0D) {
                            // The difference is parenthesised so that a negative value adds to the
                            // balance: a difference of -20 becomes CurrentBal-(-20.0).
                            db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`-(" + amountDiff + ") " + "  where  `ID`='" + bankAccountID + "'");
                        }
                        //Editing Bank-Withdrawal in its fact table
                        db.executeUpdate("update `bankwithdraws` "
                                + " set `DateWithDrawn`='" + date + "' "
                                + " ,"
                                + "\t`Amount`='" + amount + "'"
                                + " ,"
                                + "\t`BCurrentBal`=`BCurrentBal`-(" + amountDiff + ")"
                                + " ,"
                                + ((AppHelper.isNotBlankString(refNo)) ? "`RefNo`='" + refNo + "' " + " ," : "")
                                + "`Beneficiary`='" + beneficiary + "',"
                                + "`Notes`='" + notes + "' "
                                + " where `ID`=" + itemID);

                        // The journal is updated unless IgnoreAcctJournalEntry is nonzero. The
                        // amount is converted with the rate posted as "ToGCRate" plus the currency
                        // ID, so currency 3 reads ToGCRate3. Type code 8 is the same one the
                        // registration servlet passes to postJournal.
                        if (AppHelper.readIntParam(request, "IgnoreAcctJournalEntry") == 0) {
                            AccountingReport.updateJournalAmount(db, settings, itemID, 8,
                                    amount * AppHelper.getDoubleParam(request, "ToGCRate" + currencyID), date);
                        }
                        // Running balances of later transactions shift only when the amount
                        // actually changed.
                        if (amountDiff != 0D) {
                            // The account's BLTID/BLTType name its newest transaction. Each
                            // transaction row stores the same pair pointing to the transaction
                            // that was newest before it, so the chain runs from newest back to
                            // oldest.
                            reverseRs = db.query("SELECT `BLTID`,`BLTType` from  `bankacc` where `ID`=" + bankAccountID);
                            reverseRs.next();
                            int reverseTransID = reverseRs.getInt("BLTID");
                            int reverseBLTType = reverseRs.getInt("BLTType");
                            reverseRs.refreshRows();
                            // Walk the chain of later bank transactions back to this withdrawal, shifting each running balance
                            chainReversal:
                            if ((reverseTransID != itemID) || (reverseBLTType != 6)) {
                                // Guards the walk with a time limit of maxExecutionMinutes in
                                // milliseconds; 2 minutes allows 120000 ms.
                                long start = System.currentTimeMillis();
                                do {
                                    String reverseTable = "";
                                    // Maps a chain type code to the table holding that
                                    // transaction. Type 6 is bankwithdraws, the code the
                                    // registration servlet writes for withdrawals.
                                    switch (reverseBLTType) {
                                        case 2:
                                            reverseTable = "receipts";
                                            break;
                                        case 5:
                                            reverseTable = "bankedcash";
                                            break;
                                        case 6:
                                            reverseTable = "bankwithdraws";
                                            break;
                                        case 8:
                                        case 9:
                                            reverseTable = "banktransfers";
                                            break;
                                        case 10:
                                            reverseTable = "pvoucher";
                                    }
                                    // Filtering on BankAccID as well means a link to a row of
                                    // another account counts as a missing link.
                                    reverseRs = db.query("select  `BLTID`,`BLTType` from `" + reverseTable + "` where `ID`=" + reverseTransID + " and `BankAccID`=" + bankAccountID);
                                    // A broken chain aborts the whole edit, which rolls back when
                                    // this servlet owns the transaction.
                                    if (db.getRowCount(reverseRs) <= 0) {
                                        throw new ConnectionException(AppHelper.translate(settings, "Transaction") + " " + AppHelper.translate(settings, "Record") + "(s) " + AppHelper.translate(settings, "in") + " " + AppHelper.translate(settings, "chain") + " " + AppHelper.translate(settings, "not found"));
                                    }
                                    reverseRs.next();
                                    int rltID = reverseRs.getInt("BLTID");
                                    int rType = reverseRs.getInt("BLTType");
                                    reverseRs.refreshRows();
                                    // Each row newer than the edited withdrawal had this
                                    // withdrawal's old amount in its running balance, so it is
                                    // shifted by the same difference.
                                    db.executeUpdate("update `" + reverseTable + "` "
                                            + " set `BCurrentBal`=`BCurrentBal`-(" + amountDiff + ") where `ID`=" + reverseTransID + " and `BankAccID`=" + bankAccountID);
                                    // Stops once the current row's predecessor is the edited
                                    // withdrawal. The edited row itself is never updated twice.
                                    if ((itemID == rltID) && (rType == 6)) {
                                        break chainReversal;
                                    }
                                    // Steps back to the predecessor for the next pass.
                                    reverseTransID = rltID;
                                    reverseBLTType = rType;
                                } while (System.currentTimeMillis() <= (start + (settings.maxExecutionMinutes * 60000)));
                                // The timeout is logged with the last query before the exception
                                // triggers rollback.
                                AppHelper.logQueryError(db.getLastQuery(), settings, getServletInfo(), "Exceeded execution time of " + settings.maxExecutionMinutes + "Min while editing  Bank-withdrawal ID:" + itemID + " for BankAccID:" + bankAccountID);
                                throw new ConnectionException("Exceeded execution time of " + settings.maxExecutionMinutes + "Min while editing  Bank-withdrawal ID:" + itemID + " for BankAccID:" + bankAccountID);
                            }
                        }
                        if (transactionStarted) {
                            // A failed commitSafely becomes an exception, which the general catch
                            // turns into a footer message and a rollback.
                            AppHelper.commitTransaction(request, db, settings);
                            if (!db.commitSafely()) {
                                throw new ConnectionException(db.getLastErrors());
                            }
                        }
                        // The activity entry is written after the commit, and in caller-owned mode
                        // before the caller commits.
                        AppHelper.logActivity(request, settings, db, AppHelper.translateWord(settings, "Edited") + " " + AppHelper.translateWord(settings, "Bank Withdrawal") + " " + AppHelper.translateWord(settings, "with") + " ID:" + itemID);
                        if (transactionStarted) {
                            // The confirmation header is set only when this servlet owns the
                            // transaction; a calling servlet produces its own output.
                            settings.setHeaderBuffer(AppHelper.translate(settings, "Bank Withdrawal") + " " + AppHelper.translate(settings, "of") + " :" + settings.getCurrencyHtmlEntityAt(currencyID) + " " + amount + " " + AppHelper.translate(settings, "updated"));
                        }
                    } catch (SQLException ex) {
                        AppHelper.logSqlError(db.getLastQuery(), ex, settings, getServletInfo());
                        if (!transactionStarted) {
                            request.setAttribute("TransactionSuccess", false);
                            throw ex;
                        }
                        db.rollbackSafely(getServletInfo());
                    } catch (Exception e) {
                        settings.setFooterBuffer(e.getMessage());
                        if (!transactionStarted) {
                            request.setAttribute("TransactionSuccess", false);
                            throw e;
                        }
                        db.rollbackSafely(getServletInfo());
                    }
                    break;
                } while (editable);
                // Only successful caller-owned saves reach the else branch, because failures in
                // that mode were rethrown.
                if (transactionStarted) {
                    AppHelper.appendReply(output, settings, null);
                } else {
                    request.setAttribute("TransactionSuccess", true);
                }
                break;
            // Modes 1 to 3 add no content.
            case 1:
            case 2:
                break;
            case 3:
                break;
            default:
                // The record to edit comes from the "ID" parameter, which is zero when it is
                // absent.
                itemID = AppHelper.readIntParamOrZero(request, "ID");
                params = new HashMap<String, String>();
                params.put("ID", itemID + "");
                params.put("UserID", settings.getUserId() + "");
                // The "Editable" flag is passed only when loading the form, not in the save check.
                params.put("Editable", "1");

                rs = db.query("SELECT " + DefaultReport.bankWithdrawsQuery(settings.getSettingOrZero("BankTransRevertionLimit"), params));
                if (rs.next()) {
                    // The form posts rpMode 5, which lands in the save branch.
                    AppHelper.writeFormStart(output, settings, scriptName, new String[]{"rpMode", "5"});
                    // The read-only "BID" field carries the ID that the save branch reads as
                    // itemID.
                    AppHelper.appendReadOnlyField(output, settings, "BID", rs.getString("ID"), "ID", scriptName + "_ID");
                    // The stored date is shifted by the session's time zone offset, using
                    // DateTime_ for the time part.
                    AppHelper.writeDateField(output, settings, "DateWithDrawn", AppHelper.convertDateZoneUtc(settings.timeZoneOffset, rs.getString("DateWithDrawn"), rs.getString("DateTime_")), AppHelper.formatTimeValue(settings.timeZoneOffset, rs.getString("DateTime_")), AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "WithDrawn"), true);
                    AppHelper.appendReadOnlyField(output, settings, "BankAccID", rs.getString("BankAccID"), AppHelper.translate(settings, "Bank Account") + " ID", scriptName + "_ID");
                    AppHelper.writeTextField(output, settings, "RefNo", rs.getString("RefNo"), AppHelper.translate(settings, "Ref No") + "(" + AppHelper.translate(settings, "Cheque No") + "," + AppHelper.translate(settings, "Transaction") + " ID)", scriptName + "RefNo", 20);
                    // The hidden BankCurrency and AmountOld fields feed the save's currency lookup
                    // and its amount difference.
                    AppHelper.appendRawHtml(output, "<input type=\"hidden\" name=\"BankCurrency\" value=\"" + rs.getInt("Currency") + "\" />" + "<input type=\"hidden\" name=\"AmountOld\" value=\"" + rs.getRoundedDouble("Amount") + "\" />");
                    AppHelper.appendAmountFieldRate(output, settings, scriptName, rs.getInt("Currency"), rs.getFloat("ToGCRate"));
                    AppHelper.writeAmountField(output, settings, "Amount", rs.getRoundedDouble("Amount"), settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")), AppHelper.translate(settings, "Amount"), true, scriptName, new String[]{"id", scriptName + "Amount"});
                    AppHelper.writeTextInput(output, settings, "Beneficiary", rs.getString("Beneficiary"), AppHelper.translate(settings, "Beneficiary"));
                    AppHelper.writeTextArea(output, settings, "Notes", rs.getString("Notes"), AppHelper.translate(settings, "Notes"), null, false, new String[]{"maxlength", "250", "rows", "2"});
                    AppHelper.writeFormFooter(output, settings, scriptName);
                    rs.refreshRows();
                    rs = null;
                } else {
                    // The same not-found-or-not-owner message the save branch throws.
                    settings.setFooterBuffer(AppHelper.translate(settings, "Bank Withdrawal") + " " + AppHelper.translate(settings, "Item not found") + " " + AppHelper.translate(settings, "or") + " " + AppHelper.translate(settings, "can only be edited by the") + " " + AppHelper.translate(settings, settings.getUserLabel()) + " " + AppHelper.translate(settings, "that registered it"));
                    rs.refreshRows();
                    rs = null;
                }
                break;
        }

        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Edit") + " " + AppHelper.translate(settings, "Bank Withdrawal") + "s", output, rpMode);

    }

    // getServletInfo's name is the source tag passed to SQL error logging and rollbackSafely.
    @Override
    public String getServletInfo() {
        return "Fin_BankWithdrawEdit";
    }
}
