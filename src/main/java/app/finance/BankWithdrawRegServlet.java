/*
 * Registers a new bank withdrawal. With no recognised save mode it renders an entry form; picking
 * a bank account there runs a script callback that copies the account's currency and rate into the
 * form. On rpMode 4 or 5 it validates input and requires the account's currency to equal the
 * posted currency. It then lowers the account balance, inserts the withdrawal with the resulting
 * running balance and links it into the account's transaction chain. Optionally it flags the
 * withdrawal as an expense and posts a journal entry. The "TransactionCommit" attribute lets a
 * caller own the transaction, in which case the new ID is returned through "NewBankWithdrawID" and
 * success through "TransactionSuccess".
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

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import java.sql.SQLException;

@WebServlet(name = "Fin_BankWithdrawReg", urlPatterns = {"/Fin_BankWithdrawReg", "/Fin_BankWithdrawReg.jsp"})
public class BankWithdrawRegServlet extends BaseServlet {

    // Save modes 4 and 5 insert, modes 1 to 3 output nothing, and any other mode renders the entry
    // form.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        int bankCurrency, txId;
        boolean transactionStarted;
        double amount;
        float toGcRate;
        String refNo, notes, beneficiary, bankAccountID, dateWithDrawn;
        ResultSetWrapper rs;
        StringBuilder output = new StringBuilder();

        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "36", true);

        String scriptName = AppHelper.getScriptName(request);

        int rpMode = AppHelper.readIntParam(request, "rpMode");

        switch (rpMode) {
            case 4:
            case 5:
                // transactionStarted stays true unless a caller set TransactionCommit; a false
                // value leaves begin, commit and rollback to the caller.
                transactionStarted = true;
                if (AppHelper.isSet(request.getAttribute("TransactionCommit"))) {
                    transactionStarted = AppHelper.isTrueObject(request.getAttribute("TransactionCommit"));
                }

                // The body always ends with its unconditional break, so it runs once whatever the
                // loop condition.
                do {
                    try {
                        if (transactionStarted) {
                            AppHelper.startTransaction(request, db, settings);
                        }
                        // The record-limit check on bankwithdraws runs before any input is read or
                        // validated.
                        AppHelper.checkRecordLimit2(db, settings, "`bankwithdraws`", AppHelper.translate(settings, "Bank Withdrawal"));

                        dateWithDrawn = AppHelper.fDate(request, settings, "DateWithDrawn");
                        bankAccountID = AppHelper.readStringParam(request, "BankAccID");
                        // The length limits of 20 and 250 match the maxlength given to the RefNo
                        // and Notes form fields.
                        refNo = AppHelper.readLimitedParam(request, "RefNo", 20);
                        amount = AppHelper.readDoubleParam(request, "Amount");
                        bankCurrency = AppHelper.readIntParam(request, "BankCurrency");
                        notes = AppHelper.readLimitedParam(request, "Notes", 250);
                        beneficiary = AppHelper.readLimitedParam(request, "Beneficiary", 50);

                        // Zero and negative amounts are rejected along with empty ones.
                        if ((AppHelper.isEmptyValue(amount)) || (amount <= 0)) {
                            throw new ConnectionException(AppHelper.translate(settings, "Amount") + " " + AppHelper.translate(settings, "not provided"));
                        }
                        if (AppHelper.isBlankString(bankAccountID)) {
                            throw new ConnectionException(AppHelper.translate(settings, "Bank Account") + " " + AppHelper.translate(settings, "not provided"));
                        }
                        if (AppHelper.isBlankString(beneficiary)) {
                            throw new ConnectionException(AppHelper.translate(settings, "Beneficiary") + " " + AppHelper.translate(settings, "not provided"));
                        }
                        // Rejects a withdrawal date later than today.
                        if (DatePeriodList.isBefore(AppHelper.currentDate(), dateWithDrawn)) {
                            throw new ConnectionException(AppHelper.translate(settings, "Specified date is in the future"));
                        }

                        // The rate is fetched before the transaction starts and is used both for
                        // the stored ToGCRate and for the journal amount.
                        toGcRate = AppHelper.getToGcRate(request, settings, bankCurrency);

                        // The transaction begins only after validation passes.
                        if (transactionStarted) {
                            db.beginTransaction();
                        }

                        double currentBalance = 0D;
                        int reverseBankTransID = 0;
                        int reverseBLTType = 0;
                        int glAmCode = 0;
                        rs = db.query(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc`  where "
                                + " `ID`='" + bankAccountID + "'");
                        if (rs.next()) {
                            // The posted currency must equal the account's. The form's hidden
                            // BankCurrency starts at 0 and is filled only by the picker callback.
                            if (bankCurrency == rs.getInt("Currency")) {
                                glAmCode = rs.getInt("GLAM");
                                // The running balance is computed from the value read before the
                                // update. A balance of 1000 and an amount of 250 store 750 as
                                // BCurrentBal, which matches the account after the update.
                                currentBalance = rs.getRoundedDouble("CurrentBal") - amount;
                                reverseBankTransID = rs.getInt("BLTID");
                                reverseBLTType = rs.getInt("BLTType");

                                //Update Bank Balance
                                db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`-" + amount + " "
                                        + "  where  `ID`='" + bankAccountID + "'");

                                //SQL Insertion into `bankwithdraws` table
                                db.executeUpdate("INSERT INTO `bankwithdraws` (`ID` ,`DateTime` "
                                        + ",`DateTime_`,`DateWithDrawn` ,`Currency`,`ToGCRate` ,`Amount`"
                                        + ",`Beneficiary` ,`BankAccID` ,`RefNo` ,`UserID` ,`Notes`,`LocationID`,`BCurrentBal`)"
                                        + "VALUES (seq_next_val('bankwithdraws') , UTC_TIMESTAMP() ,UTC_TIMESTAMP() , "
                                        + "'" + dateWithDrawn + "', '" + bankCurrency + "'"
                                        + ",'" + toGcRate + "' ,'" + amount + "'"
                                        + ",'" + beneficiary + "' , '" + bankAccountID + "', "
                                        + "'" + refNo + "',  '" + settings.getUserId() + "', "
                                        + "'" + notes + "','" + settings.getLocationId() + "','" + currentBalance + "')");
                                // Gets the ID generated by seq_next_val in the insert, which is
                                // needed for the linking updates and the journal.
                                txId = db.getLastSequenceInsertId();
                                // The new row records the account's previous newest transaction as
                                // its predecessor. This is the link the edit servlet follows back
                                // when it shifts running balances.
                                db.executeUpdate("update `bankwithdraws` set `BLTID`='" + reverseBankTransID + "',"
                                        + "`BLTType`='" + reverseBLTType + "' "
                                        + "  where  `ID`=" + txId + "");
                                // The account now points to this withdrawal as its newest
                                // transaction, with type 6, the code the edit servlet maps to
                                // bankwithdraws.
                                db.executeUpdate("update `bankacc` set `BLTID`=" + txId + ","
                                        + "`BLTType`='" + 6 + "' "
                                        + "  where  `ID`='" + bankAccountID + "'");

                                // IsExpense is set in a separate update only when the request asks
                                // for it.
                                if (AppHelper.readIntParam(request, "IsExpense") == 1) {
                                    db.executeUpdate("update `bankwithdraws` set `IsExpense`=1"
                                            + "   where  `ID`=" + txId + "");
                                }
                                // Unless the journal is skipped, a positive GLAM code from the
                                // account is passed to postJournal through the "DiC_8_Man" request
                                // attribute. The amount is converted by the rate, so 250 at rate
                                // 1.5 posts 375.
                                if (AppHelper.readIntParam(request, "IgnoreAcctJournalEntry") == 0) {
                                    if (glAmCode > 0) {
                                        request.setAttribute("DiC_8_Man", glAmCode);
                                    }
                                    AccountingReport.postJournal(request, db, settings, txId, 8, amount * toGcRate, dateWithDrawn,
                                            "Bank Widthrawal with ID:" + txId + " ref no:" + refNo + " " + notes);
                                }
                                if (transactionStarted) {
                                    AppHelper.commitTransaction(request, db, settings);
                                    // A failed commitSafely becomes an exception, which the
                                    // general catch reports in the footer before rolling back.
                                    if (!db.commitSafely()) {
                                        throw new ConnectionException(db.getLastErrors());
                                    }
                                } else {
                                    // In caller-owned mode the new ID is handed back through this
                                    // request attribute.
                                    request.setAttribute("NewBankWithdrawID", txId);
                                }
                                AppHelper.logActivity(request, settings, db, AppHelper.translateWord(settings, "Registered") + " " + AppHelper.translateWord(settings, "Bank Withdrawal") + " " + AppHelper.translateWord(settings, "with") + " ID:" + txId);
                                if (transactionStarted) {
                                    settings.setHeaderBuffer(AppHelper.translate(settings, "Bank Withdrawal") + " " + AppHelper.translate(settings, "of") + " :" + settings.getCurrencyHtmlEntityAt(bankCurrency) + " " + amount + " " + AppHelper.translate(settings, "registered"));
                                }

                            } else {
                                // A currency mismatch aborts before anything is written.
                                throw new ConnectionException(AppHelper.translate(settings, "Bank Account") + " " + AppHelper.translate(settings, "Currency") + " " + AppHelper.translate(settings, " is different from specified transaction currency"));
                            }

                        } else {
                            throw new ConnectionException(AppHelper.translate(settings, "Bank Account") + " " + AppHelper.translate(settings, "not found") + " " + AppHelper.translate(settings, "for") + " ID:" + bankAccountID);

                        }
                        // Reached only on success, because both branches above throw.
                        rs.refreshRows();
                        rs = null;
                    } catch (SQLException ex) {
                        AppHelper.logSqlError(db.getLastQuery(), ex, settings, getServletInfo());
                        if (!transactionStarted) {
                            request.setAttribute("TransactionSuccess", false);
                            throw ex;
                        }
                        db.rollbackSafely(getServletInfo());

                    } catch (Exception e) {
                        // Validation messages thrown as ConnectionException are shown in the
                        // footer.
                        settings.setFooterBuffer(e.getMessage());
                        if (!transactionStarted) {
                            request.setAttribute("TransactionSuccess", false);
                            throw e;
                        }
                        db.rollbackSafely(getServletInfo());
                    }
                    break;
                } while (transactionStarted);
                // Only successful caller-owned saves reach the else branch, because failures there
                // were rethrown.
                if (transactionStarted) {
                    AppHelper.appendReply(output, settings, null);
                } else {
                    request.setAttribute("TransactionSuccess", true);
                }
                break;
            case 1:
            case 2:
                break;
            case 3:
                break;
            default:
                // The entry form posts rpMode 4 to the save branch.
                AppHelper.writeFormStart(output, settings, scriptName, new String[]{"rpMode", "4"});
                AppHelper.writeDateField(output, settings, "DateWithDrawn", AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "WithDrawn"));
                // The currency starts at 0 and is overwritten by the picker callback when an
                // account is chosen.
                AppHelper.appendRawHtml(output, "<input id=\"" + scriptName + "BankCurrency\"  name=\"BankCurrency\" type=\"hidden\" value=\"0\" />");
                // The picker's popupcallback names the function that the script written below
                // defines under pU.ps.
                AppHelper.writePicker(output, settings, "bankaccountpicker", "BankAccID",
                        AppHelper.translate(settings, "Bank Account"), new String[]{"popupcallback",
                            "pU.ps." + scriptName + ".bankaccselected", "popupextrahint", scriptName + "j8:c1"});
                AppHelper.appendAmountField(output, settings, scriptName);
                AppHelper.writeAmountField(output, settings, "Amount", 0D, settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Amount"), true, scriptName, new String[]{"id", scriptName + "Amount"});
                AppHelper.writeTextField(output, settings, "RefNo", "",
                        AppHelper.translate(settings, "Ref No") + "(" + AppHelper.translate(settings, "Cheque No") + "," + AppHelper.translate(settings, "Transaction") + " ID)",
                        scriptName + "RefNo", 20);
                AppHelper.writeTextInput(output, settings, "Beneficiary", "", AppHelper.translate(settings, "Beneficiary"));
                AppHelper.writeTextArea(output, settings, "Notes", "", AppHelper.translate(settings, "Notes"), null, false, new String[]{"maxlength", "250", "rows", "2"});

                // The callback reads the chosen account row's cells: the seventh cell gives the
                // currency, the second gives both name and symbol, and the ninth gives the rate.
                // It stores the currency in the hidden field and passes all of them to
                // TransactionCurrencyChanged.
                AppHelper.appendRawHtml(output, new StringBuilder().append("<script type=\"text/javascript\">pU.ps.").append(scriptName).append(".bankaccselected=function(elem,trobj)\n")
                        .append("{\n")
                        .append("$('#").append(scriptName).append("BankCurrency').val($(trobj).children().eq(6).text());\n")
                        .append("var val=$(trobj).children().eq(6).text();\n")
                        .append("var symbol=$(trobj).children().eq(1).text();\n")
                        .append("var name=$(trobj).children().eq(1).text();\n")
                        .append("var togcrate=$(trobj).children().eq(8).text();\n")
                        .append("TransactionCurrencyChanged('").append(scriptName).append("',val,name,symbol,togcrate,0);\n")
                        .append("}\n")
                        .append("</script>").toString());
                // Writes the account picker with type code 8, the same code the save uses in
                // postJournal.
                AccountingReport.writeAccountPicker(output, settings, db, scriptName, 8);
                AppHelper.writeFormFooter(output, settings, scriptName);
                break;
        }
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Register") + " " + AppHelper.translate(settings, "Bank Withdrawal"), output, rpMode);
    }

    // getServletInfo's name is the source tag passed to SQL error logging and rollbackSafely.
    @Override
    public String getServletInfo() {
        return "Fin_BankWithdrawReg";
    }
}
