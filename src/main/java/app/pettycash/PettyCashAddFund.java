/*
 * Adds money to one user's petty cash balance through a two-step servlet. When rpMode is anything
 * other than 1 to 5, it renders an entry form whose hidden rpMode of 4 sends the submission back
 * into the save branch. The save branch checks the posted fields and writes a pettycashitem row
 * chained to the previous one through LTID. It then moves the running balance in pettycash and,
 * when funded from a bank, dispatches the bank-withdrawal servlet on the same dbConnect. After an
 * optional journal posting and a commit it queues a notification and logs the activity, and every
 * outcome is written out through writeOutput.
 */
package app.pettycash;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.finance.BankWithdrawRegServlet;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Both the bare path and the .jsp path reach this servlet.
 */
@WebServlet(name = "Fin_PettyCashAddFund", urlPatterns = {"/Fin_PettyCashAddFund", "/Fin_PettyCashAddFund.jsp"})
public class PettyCashAddFund extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest httpReq, HttpServletResponse httpResp, DbConnector dbConnect, SessionSettings settings) {
        // The session check and the access check for module "500" run before any mode is handled,
        // so neither the form nor the save is reachable without them.
        AppHelper.checkSession(httpReq, httpResp, settings, dbConnect);
        AppHelper.checkModuleAccess(httpReq, settings, dbConnect, "500", true);
        final String SCRIPT_NAME = AppHelper.getScriptName(httpReq);
        StringBuilder pageBuffr = new StringBuilder();
        // Values 1 to 5 have their own cases, and every other value renders the form.
        final int rpMode = AppHelper.getIntParam(httpReq, "rpMode");
        switch (rpMode) {
            default:
                // The hidden rpMode of 4 makes the form's submission run the save branch below.
                AppHelper.appendHiddenFields(pageBuffr, settings, SCRIPT_NAME, "rpMode", "4");
                AppHelper.appendUserPicker(pageBuffr, settings, "userpicker", "UserID", settings.getUserLabel() + "-ID");
                AppHelper.appendDateField(pageBuffr, settings, "Date", "-1", "", AppHelper.translate(settings, "Date"), true);
                AppHelper.writeCurrencyField(pageBuffr, settings, SCRIPT_NAME);
                AppHelper.appendAmountField(pageBuffr, settings, SCRIPT_NAME);
                AppHelper.appendAmountInput(pageBuffr, settings, "Amount", "", settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Amount"), true, SCRIPT_NAME, "id", SCRIPT_NAME + "Amount");
                // Choosing option 0 (From Cash) hides the BankInfo block, and any other value
                // shows it, so the bank fields only appear for bank funding.
                AppHelper.appendCategoryPickerWithValue(pageBuffr, settings, AppHelper.translate(settings, "Source of fund"), "<select class=\"form-control\"  id=\"" + SCRIPT_NAME + "FundFrom\"  val=\"0\" " + ("name=\"FundFrom\" onchange=\"if(this.value==0) $('#" + SCRIPT_NAME + "BankInfo').hide(); else $('#"+SCRIPT_NAME + "BankInfo').show();\" ") + ">"
                        + "<option value=\"0\" >" + AppHelper.translate(settings, "From Cash") + "</option>"
                        + "<option value=\"1\" >" + AppHelper.translate(settings, "From Bank") + "</option>"
                        + "     </select>");
                // The block starts hidden because the select's first option, 0, is selected by
                // default.
                AppHelper.appendString(pageBuffr, "<div id=\"" + SCRIPT_NAME + "BankInfo\" style=\"display:none;\">");
                AppHelper.appendBankAccountPicker(pageBuffr, settings, "bankaccountpicker", "BankAccID", AppHelper.translate(settings, "Source Bank Account"), "id", SCRIPT_NAME + "BankAccID", "popupextrahint", SCRIPT_NAME + "j33:c1");
                AppHelper.writeTextField(pageBuffr, settings, "RefNo", "", AppHelper.translate(settings, "Transaction Info/Ref No / Cheque No."), 20);
                AppHelper.appendString(pageBuffr, "</div>");
                AppHelper.fundComboField(pageBuffr, settings, dbConnect, SCRIPT_NAME);
                AppHelper.writeTextArea(pageBuffr, settings, "Purpose1", "", AppHelper.translate(settings, "Purpose"), null, false, "maxlength", "100", "rows", "3");

                // The same pair 32 and 33 is chosen between later by FundFrom (0 gives 32,
                // otherwise 33) when the journal is posted.
                AccountingReport.writeAccountPicker(pageBuffr, settings, dbConnect, SCRIPT_NAME, 32, 33);
                AppHelper.appendHiddenScript(pageBuffr, settings, SCRIPT_NAME);
                break;
            // Modes 1 to 3 add nothing to the page buffer, but writeOutput still runs for them.
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    AppHelper.startTransaction(httpReq, dbConnect, settings);
                    AppHelper.checkRecordLimit2(dbConnect, settings, "`pettycashitem`", AppHelper.translate(settings, "Petty Cash"));
                    String transDate = AppHelper.getDateParam(httpReq, settings, "Date");
                    int UserID = AppHelper.getIntValue(httpReq, "UserID");
                    double Amount = AppHelper.getDoubleValue(httpReq, "Amount");
                    String Purpose = AppHelper.getStringValue(httpReq, "Purpose1");
                    String CategoryID = AppHelper.getStringValue(httpReq, "CategoryID");
                    String SubCategoryID = AppHelper.getStringValue(httpReq, "SubCategoryID");
                    int Currency = AppHelper.getIntValue(httpReq, "Currency");
                    // getIntValue has already produced a number, so the raw parameter is tested to
                    // tell a missing currency apart from a submitted value.
                    if (AppHelper.isEmptyValue(httpReq.getParameter("Currency"))) {
                        throw new ConnectionException("Transaction Currency  not provided");
                    }
                    float ToGcRate = AppHelper.getToGcRate(httpReq, settings, Currency);
                    // The balance moves by the converted amount, while the item keeps the entered
                    // Amount and the rate. For example, Amount 200 at rate 1.5 gives Amount_G 300.
                    double Amount_G = Amount * ToGcRate;
                    int FundFrom = AppHelper.getIntValue(httpReq, "FundFrom");
                    AppHelper.getStringValue(httpReq, "BankInfo");
                    int BankAccID = AppHelper.getIntValue(httpReq, "BankAccID");
                    // Any nonzero FundFrom needs a bank account, though only the value 1 triggers
                    // the withdrawal further down.
                    if (FundFrom != 0 && BankAccID == 0) {
                        throw new ConnectionException("Bank Account not provided");
                    }
                    if (UserID == 0) {
                        throw new ConnectionException(settings.getUserLabel() + "-ID  not provided");
                    }
                    // Zero and negative amounts are rejected along with empty ones.
                    if (AppHelper.isEmptyObject(Amount) || Amount <= 0) {
                        throw new ConnectionException(" Amount   not provided");
                    }
                    // A category without a subcategory is an error. With no category, both IDs are
                    // stored as "0", even if a subcategory was posted.
                    if (AppHelper.isBlank(SubCategoryID) && AppHelper.isNotBlank(CategoryID)) {
                        throw new ConnectionException("Category Selected but the corresponding subcategry not selected");
                    }
                    else if(AppHelper.isBlank(CategoryID)) {
                        SubCategoryID = "0";
                        CategoryID = "0";
                    }
                    // The ignored insert makes sure a pettycash row exists for the user, so the
                    // balance query below always has a row to read.
                    dbConnect.executeUpdate("insert ignore into `pettycash` set `UserID`=" + UserID + "");
                    dbConnect.beginTransaction();
                    // CurrentBal and LTID are the user's balance and last item ID before this
                    // addition.
                    ResultSetWrapper uibRs = dbConnect.query("select `CurrentBal`,`LTID` from  `pettycash` where `UserID`=" + UserID + "");
                    uibRs.next();
                    double CurrentInBranch = uibRs.getDoubleValue("CurrentBal");
                    int LTID = uibRs.getInt("LTID");
                    // The new item stores the previous LTID, linking it to the prior item, plus
                    // the balance after the addition. For example, 1000 + 300 = 1300.
                    dbConnect.executeUpdate("insert into  `pettycashitem`  set   `ID` =seq_next_val('pettycashitem') ,`UserID` ='" + UserID + "'"
                            + " ,`DateTime`=UTC_TIMESTAMP()" + " ,`DateTime_`=UTC_TIMESTAMP()" + " ,`Date`='" + sqlText(transDate) + "'"
                            + " ,`LocationID` ='" + settings.getLocationId() + "'"
                            + " ,`Type` =1"
                            + " ,`Amount`='" + Amount + "'"
                            + " ,`Currency` ='" + Currency + "'"
                            + " ,`Purpose` ='" + sqlText("Fund added by " + settings.getUserId() + " " + settings.getTitleFullName() + " :" + Purpose) + "'"
                            + " ,`CategoryID`='" + sqlText(CategoryID) + "'"
                            + " ,`SubCategoryID` ='" + sqlText(SubCategoryID) + "'"
                            + " ,`ToGCRate` =" + ToGcRate + ""
                            + " ,`LTID`='" + LTID + "'"
                            + " ,`CurrentBal`=" + (CurrentInBranch + Amount_G) + " "
                    );
                    // From here on LTID holds the new item's ID, which the balance update, the
                    // bank link and the journal posting all use.
                    LTID = dbConnect.getLastSequenceInsertId();
                    // The column is incremented by Amount_G rather than set to the value computed
                    // above.
                    dbConnect.executeUpdate("update `pettycash` set `LastTransDate`=UTC_TIMESTAMP(),`CurrentBal`=`CurrentBal`+" + Amount_G
                            + " ,`LTID`=" + LTID + " where `UserID`="
                            + UserID + "");

                    if (FundFrom == 1) {// from bank
                        // These request attributes are the inputs handed to the bank-withdrawal
                        // servlet, which runs on this same dbConnect before the commit below.
                        httpReq.setAttribute("IgnoreAcctJournalEntry", "1");
                        httpReq.setAttribute("BankCurrency", Currency);
                        httpReq.setAttribute("Beneficiary", "" + settings.getUserLabel() + " " + UserID + "-Petty Cash");
                        httpReq.setAttribute("Notes", "Fund added to Petty Cash account for " + settings.getUserLabel() + ": " + UserID + " for " + Purpose);
                        httpReq.setAttribute("DateWithDrawn", transDate);
                        httpReq.setAttribute("TransactionCommit", false);

                        // A CapturingResponse keeps the withdrawal servlet's output away from the
                        // client.
                        dispatchQuietly(httpReq, new CapturingResponse(), dbConnect, settings, "/Fin_BankWithdrawReg.jsp", BankWithdrawRegServlet.class);

                        // The flag is removed right after the dispatch so later code on this
                        // request does not see it.
                        httpReq.removeAttribute("IgnoreAcctJournalEntry");
                        // Success is read back from the TransactionSuccess attribute. A failure
                        // throws with the footer text, so nothing is committed.
                        boolean testingStatus = AppHelper.isTrueObject(httpReq.getAttribute("TransactionSuccess"));
                        if (!testingStatus) {
                            throw new ConnectionException("Transfered Execution For Bank Withdrawal Failed -- " + settings.getFooterBuffer());
                        }
                        AppHelper.logStatus(settings, "Transaction Status:" + testingStatus);
                        // The new withdrawal ID ties this item to its bank account and bank
                        // record.
                        String BankWID = httpReq.getAttribute("NewBankWithdrawID").toString();
                        dbConnect.executeUpdate("update  `pettycashitem` set `BankAccID`='" + BankAccID + "',`BankWID`='" + BankWID + "' where `ID`=" + LTID);
                    }
                    // The journal is posted only when AccrualAccounting is exactly 1, using 32 for
                    // cash and 33 otherwise.
                    if (settings.getSettingInt("AccrualAccounting") == 1) {
                        AccountingReport.postJournal(httpReq, dbConnect, settings, LTID, FundFrom == 0 ? 32 : 33, Amount_G, transDate, "Fund added to Petty Cash account for user:" + UserID);
                    }
                    AppHelper.finishRequest(httpReq, dbConnect, settings);
                    // A failed commit is turned into an exception carrying the connection's last
                    // errors, which is then reported like any other failure.
                    if (!dbConnect.commitSafely()) {
                        throw new ConnectionException(dbConnect.getLastErrors());
                    }
                    //Add notification snippet
                    dbConnect.executeUpdate("insert into `notificationqueue` set `UserID`=" + UserID + "" + ",`Message`='" + sqlText(settings.getCurrencyName() + " " + Amount + " added to your petty cash account by " + settings.getUserId() + " " + settings.getTitleFullName() + " for " + Purpose) + "'" + ",`DetailsLink`='Fin_PettyCashLedger.jsp'");

                    AppHelper.logActivity(httpReq, settings, dbConnect, AppHelper.translateText(settings, "Added") + " "
                            + settings.getCurrencyHtmlEntityAt(Currency) + " " + Amount + " "
                            + AppHelper.translateText(settings, "to") + " "
                            + AppHelper.translateText(settings, "Petty Cash")
                            + " " + AppHelper.translateText(settings, "account")
                            + " " + AppHelper.translateText(settings, "for") + " "
                            + AppHelper.translateText(settings, settings.getUserLabel()) + ": " + UserID + " "
                            + AppHelper.translateText(settings, "for") + " " + Purpose);
                    // The header buffer holds the success message, and it is set only when every
                    // step above has passed.
                    settings.setHeaderBuffer(settings.getCurrencyHtmlEntityAt(Currency)
                            + " " + Amount + " "
                            + AppHelper.translate(settings, "Added to Petty Cash account for")
                            + " " + settings.getUserLabel() + ": " + UserID + "  "
                            + AppHelper.translate(settings, "for") + " " + Purpose);
                } catch (SQLException sqlE) {
                    // SQL errors are logged with the last query and this servlet's info name.
                    AppHelper.logSqlErrorNamed(dbConnect.getLastQuery(), sqlE, settings, this.getServletInfo());
                } catch (Exception e) {
                    // Any other failure's message goes to both the footer and the connection's
                    // error message. This includes the validation ConnectionExceptions thrown
                    // above.
                    settings.setFooterBuffer(e.getMessage());
                    dbConnect.setErrorMessage(e.getMessage());
                }
                // The reply is appended on both the success and the failure path.
                AppHelper.appendReply(pageBuffr, settings, null);
                break;
        }
        // The page is written for every mode, with the translated title and the rpMode that was
        // read.
        AppHelper.writeOutput(httpReq, httpResp, dbConnect, settings, AppHelper.translate(settings, "Add Funds To Petty Cash Account"), pageBuffr, rpMode);
    }

    @Override
    public String getServletInfo() {
        // This name is also the label used when SQL errors are logged above.
        return "Fin_PettyCashAddFund";
    }

    // Backslashes are doubled and single quotes are doubled, so O'Neil becomes O''Neil and a\b
    // becomes a\\b. A null value returns null, which string concatenation writes as the text null.
    private static String sqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
