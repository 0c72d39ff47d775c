/*
 * Serves the page that cancels one petty-cash entry, either an added fund or an expenditure: first
 * as a confirmation form, then, on submission, as the reversal itself. renderPage loads the entry
 * together with an editability flag, rejects entries that are missing, expired or forbidden, and
 * then picks a branch by rpMode. The reversal runs in one database transaction. It deletes the
 * entry, restores the user's petty-cash balance, corrects the running balances and back-links of
 * later entries, reverts any linked bank withdrawal through BankWithdrawDel, and removes the
 * entry's journals before committing.
 */
package app.pettycash;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.finance.BankWithdrawDel;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.ParameterRequestWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import lombok.SneakyThrows;

/**
 * Mapped to both the bare path and the .jsp path, so the confirmation form's action of
 * Fin_PettyCashDelFund.jsp reaches this same servlet.
 */
@WebServlet(name = "Fin_PettyCashDelFund", urlPatterns = {"/Fin_PettyCashDelFund", "/Fin_PettyCashDelFund.jsp"})
public class PettyCashDelFund extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest httpReq, HttpServletResponse httpResp, DbConnector dbConnect, SessionSettings settings) {
        AppHelper.checkSession(httpReq, httpResp, settings, dbConnect);
        // Entry is gated on the module list 500,502; deleting an added fund additionally needs
        // access 500, checked once the entry's type is known.
        AppHelper.checkModuleAccess2(httpReq, settings, dbConnect, "500,502", true);
        final String SCRIPT_NAME = AppHelper.getScriptName(httpReq);
        StringBuilder pageBuffr = new StringBuilder();
        final int rpMode = AppHelper.getIntParam(httpReq, "rpMode");
        int TransID = AppHelper.getIntValue(httpReq, "ID");
        // Editable is 1 while DateTime plus ExpenseEditLimit days has not passed the current UTC
        // time. For example, with a limit of 3, an entry made at day 10 12:00 stays editable until
        // day 13 12:00. A missing setting reads as zero, so the entry stays editable only while
        // its DateTime is not yet in the past.
        ResultSetWrapper uiRs = dbConnect.query(" select *,"
                + " DATE_ADD(`DateTime`,INTERVAL " + settings.getSettingOrZero("ExpenseEditLimit") + " DAY)>=UTC_TIMESTAMP() as `Editable`"
                + " from `pettycashitem` where  `ID`= '" + TransID + "'  ");
        if (uiRs.next()) {
            if (uiRs.getInt("Editable") == 0) {
                throw new ConnectionException("Record not found or no longer editable");
            }
            // Type 1 is an added fund, as the page title shows; any other type is treated as an
            // expenditure in the balance arithmetic, and type 2 also shows its date on the form.
            int TypeOf = uiRs.getInt("Type");
            if (TypeOf == 1 && !settings.isAccessAllowed(500)) {
                throw new ConnectionException("This petty-cash Added fund cannot be deleted by you");
            }
            int UserID = uiRs.getInt("UserID");
            // An entry's LTID names the entry before it in the user's chain; it is kept so that
            // the deleted entry's successor, or the user's latest pointer, can be relinked past
            // it.
            int LTID = uiRs.getInt("LTID");
            // Modes 1 to 3 write only the framed output, modes 4 and 5 act only when revertinvoice
            // is present, and every other mode shows the confirmation form.
            switch (rpMode) {
                case 1:
                case 2:
                case 3:
                    break;
                case 4:
                case 5:
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(httpReq, "revertinvoice"))) {
                        try {
                            AppHelper.startTransaction(httpReq, dbConnect, settings);
                            // The pettycash row holds the user's current balance and, in LTID, the
                            // ID of the user's latest entry, which is where the walk below starts.
                            ResultSetWrapper uibRs = dbConnect.query("select `CurrentBal`,`LTID` from  `pettycash` where `UserID`=" + UserID + "");
                            uibRs.next();
                            double CurrentInBranch = uibRs.getDoubleValue("CurrentBal");
                            int LTID2 = uibRs.getInt("LTID");
                            // The amount is converted by the entry's ToGCRate; an amount of 100 at
                            // a rate of 1.5 moves the balances by 150.
                            double Amount_G = uiRs.getDoubleValue("Amount") * uiRs.getFloatValue("ToGCRate");
                            // Removing a fund lowers the balance, so the deletion is refused once
                            // the balance has fallen below the fund, for example a balance of 120
                            // against a fund of 150.
                            if (TypeOf == 1 && CurrentInBranch < Amount_G) {
                                throw new ConnectionException("Some of the funds has already been used as expense");
                            }
                            dbConnect.beginTransaction();
                            dbConnect.executeUpdate("delete from `pettycashitem` where `ID`=" + TransID);
                            // Deleting a fund subtracts Amount_G and deleting an expenditure adds
                            // it back. If the deleted entry is the latest, the latest pointer
                            // moves back to its predecessor in the same statement.
                            dbConnect.executeUpdate("update `pettycash` set " + (TypeOf == 1 ? " `CurrentBal`=`CurrentBal`-(" + Amount_G + ") " : " `CurrentBal`=`CurrentBal`+(" + Amount_G + ") ")
                                    + (LTID2 == TransID ? ",`LTID`='" + LTID + "'" : "") + " where `UserID`=" + UserID + "");
                            // The chain walk is needed only when entries were recorded after the
                            // deleted one, because each of them carries a running balance that
                            // included it.
                            boolean hasLaterEntries = true;
                            if (LTID2 == TransID) {
                                hasLaterEntries = false;
                            }
                            if (hasLaterEntries) {
                                // Walk back from the latest entry, correcting running balances,
                                // until the entry that followed the deleted one is relinked
                                long stopTime = System.currentTimeMillis() + (60000 * settings.maxExecutionMinutes);
                                while (true) {
                                    // Trace with chain 10, 12, 15, deleting 12 (whose LTID is 10):
                                    // LTID2 starts at 15, whose LTID3 is 12, so 15's balance is
                                    // corrected, its LTID becomes 10, and the loop ends.
                                    ResultSetWrapper tranBalRes = dbConnect.query("select  `LTID` from `pettycashitem` where `ID`="
                                            + LTID2 + " and `UserID`=" + UserID);
                                    if (tranBalRes.getRowCount() > 0) {
                                        int LTID3;
                                        tranBalRes.next();
                                        LTID3 = tranBalRes.getInt("LTID");
                                        tranBalRes.close();
                                        if (TypeOf == 1) {
                                            dbConnect.executeUpdate("update `pettycashitem` set `CurrentBal`=`CurrentBal`-("
                                                    + Amount_G + ") where `ID`=" + LTID2 + " and `UserID`=" + UserID);
                                        } else {
                                            dbConnect.executeUpdate("update `pettycashitem` set `CurrentBal`=`CurrentBal`+("
                                                    + Amount_G + ") where `ID`=" + LTID2 + " and `UserID`=" + UserID);
                                        }
                                        // Reaching the entry that pointed at the deleted one ends
                                        // the walk; entries older than the deleted one keep their
                                        // balances.
                                        if (TransID == LTID3) {
                                            dbConnect.executeUpdate("update `pettycashitem` set `LTID`='" + LTID + "'  "
                                                    + "where `ID`=" + LTID2 + " and `UserID`=" + UserID);
                                            break;
                                        }
                                        LTID2 = LTID3;
                                    } else {
                                        // A break in the chain aborts the reversal, and the catch
                                        // below rolls back the delete and balance updates already
                                        // made.
                                        throw new ConnectionException("Transaction Record(s) in chain not found");
                                    }
                                    // The time guard is checked after each step, so a very long or
                                    // looping chain is logged and then aborted instead of running
                                    // on.
                                    if (System.currentTimeMillis() > stopTime) {
                                        AppHelper.logQueryError(dbConnect.getLastQuery(),
                                                settings, this.getServletInfo(),
                                                "Exceeded execution time of " + settings.maxExecutionMinutes
                                                + "Min while deleting "
                                                + " petty-cash-fund ID:" + TransID
                                                + " for UserID:" + UserID);
                                        throw new ConnectionException("Exceeded execution time of "
                                                + settings.maxExecutionMinutes + "Min while deleting "
                                                + "  petty-cash-fund ID:" + TransID
                                                + " for UserID:" + UserID);
                                    }
                                }
                            }
                            int BankWID = uiRs.getInt("BankWID");
                            // The withdrawal is reverted only if its row still exists; a link to a
                            // withdrawal already gone is ignored.
                            if (BankWID > 0 && dbConnect.query("SELECT `ID` from  `bankwithdraws` where `ID`=" + BankWID).next()) {
                                // The wrapper carries the nested call's inputs as request
                                // attributes, including the withdrawal ID, a reason, rpMode 5 and
                                // TransactionCommit set to false, and it passes the same
                                // dbConnect.
                                ParameterRequestWrapper bankCorrHttpRequest = new ParameterRequestWrapper(httpReq, null);
                                AppHelper.logStatus(settings, "calling for deletion of bankwithdrawal");
                                bankCorrHttpRequest.setAttribute("ign_pre_called_amodule", true);
                                bankCorrHttpRequest.setAttribute("TransactionCommit", false);
                                bankCorrHttpRequest.setAttribute("ID", BankWID);
                                bankCorrHttpRequest.setAttribute("Reason", "Added-Fund " + "Cancled/Deleted");
                                bankCorrHttpRequest.setAttribute("reverttrans", "true");
                                bankCorrHttpRequest.setAttribute("nosavedeleted", "true");
                                bankCorrHttpRequest.setAttribute("rpMode", "5");

                                // The nested page's output goes to a fresh CapturingResponse that
                                // is never read, so only this page's output reaches the client.
                                dispatchQuietly(bankCorrHttpRequest, new CapturingResponse(), dbConnect, settings, "/Fin_BankWithdrawDel.jsp", BankWithdrawDel.class);
                                boolean testingStatus = AppHelper.isTrueObject(bankCorrHttpRequest.getAttribute("TransactionSuccess"));
                                AppHelper.logStatus(settings, "Transaction Status:" + testingStatus);
                                // Unless TransactionSuccess on the wrapper reads as true, the
                                // whole cancellation fails and is rolled back.
                                if (!testingStatus) {
                                    throw new ConnectionException("The bank withdrawal ID:" + BankWID + " of this fund could not be reverted");
                                }
                            }
                            // The journals are keyed by TransID; a fund has two journal kinds to
                            // remove and an expenditure has one.
                            if (TypeOf == 1) {
                                AccountingReport.removeJournal(dbConnect, settings, 0, TransID, 32);
                                AccountingReport.removeJournal(dbConnect, settings, 0, TransID, 33);
                            } else {
                                AccountingReport.removeJournal(dbConnect, settings, 0, TransID, 34);

                            }
                            AppHelper.finishRequest(httpReq, dbConnect, settings);

                            // The commit happens only after every step above has succeeded; a
                            // failed commit is turned into an exception so that the catch below
                            // rolls back and reports it.
                            if (!dbConnect.commitSafely()) {
                                throw new ConnectionException(dbConnect.getLastErrors());
                            }
                            // Activity is logged only after a successful commit, so failed
                            // attempts leave no activity entry.
                            AppHelper.logActivity(httpReq, settings, dbConnect, AppHelper.translateText(settings, "reverted") + " "
                                    + AppHelper.translateText(settings, "Petty Cash") + " "
                                    + AppHelper.translateText(settings, "entry")
                                    + " " + AppHelper.translateText(settings, "with") + " "
                                    + "ID: " + TransID + "  ");
                            settings.setHeaderBuffer("Petty Cash  Entry with ID: " + TransID + " reverted");

                        } catch (SQLException sqlE) {
                            AppHelper.logSqlErrorNamed(dbConnect.getLastQuery(), sqlE, settings, this.getServletInfo());
                            dbConnect.rollbackSafely(getServletInfo());
                        } catch (Exception e) {
                            settings.setFooterBuffer(e.getMessage());
                            dbConnect.setErrorMessage(e.getMessage());
                            dbConnect.rollbackSafely(getServletInfo());
                        }
                    }
                    break;
                default:
                    // The form is marked with rpMode 4 and carries the hidden revertinvoice field,
                    // which together lead its submission into the reversal branch.
                    AppHelper.appendString(pageBuffr, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"   "
                            + "action=\"Fin_PettyCashDelFund.jsp\" >");
                    AppHelper.appendFormHeader(pageBuffr, SCRIPT_NAME, settings);
                    AppHelper.appendString(pageBuffr, " \n<table class=\"table table-condensed table-striped\" >"
                            + "<tr><td>ID:</td><td><input type=\"text\"  name=\"ID\" value=\"" + TransID + "\" readonly   /></td></tr>"
                            + (TypeOf == 2 ? "<tr><td>" + AppHelper.translate(settings, "Date of Expenditure") + ":</td><td>" + uiRs.getString("Date") + "</td></tr>" : "")
                            + "<tr><td>" + settings.getUserLabel() + ":</td><td>" + uiRs.getString("UserID") + " : " + settings.getUserFirstName(uiRs.getInt("UserID")) + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Amount") + ":</td><td>"
                            + AppHelper.formatAmountWithSymbol(uiRs.getDoubleValue("Amount"), settings.getCurrencyHtmlEntityAt(uiRs.getInt("Currency")))
                            + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Purpose") + ":</td><td>" + AppHelper.escapeHtml(uiRs.getString("Purpose")) + "</td></tr>"
                            + "</table> \n");
                    AppHelper.appendString(pageBuffr, "<input  type=\"hidden\" name=\"revertinvoice\" value=\"1\"/>"
                            + "<input class=\"btn btn-primary\" type=\"submit\" value=\"" + AppHelper.translate(settings, "Cancel") + "\"/>"
                            + "</form>");
                    break;

            }
            // Output is written after every branch, including a failed reversal, whose message
            // then appears through the footer buffer.
            AppHelper.writeOutput(httpReq, httpResp, dbConnect, settings, AppHelper.translate(settings, 
                    TypeOf == 1?"Cancel Petty-Cash Added Fund":"Cancel Petty-Cash Expenditure"), pageBuffr, rpMode);
        } else {
            // Unknown IDs and expired entries give the same message, so the reply does not tell
            // them apart.
            throw new ConnectionException("Record not found or no longer editable");
        }
    }

    @Override
    public String getServletInfo() {
        return "Fin_PettyCashDelFund";
    }

}
