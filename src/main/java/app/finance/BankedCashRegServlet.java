/*
 * Registers a cash deposit into a bank account, or renders the form for entering one. Modes 1 to 3
 * produce no body, any other mode except 4 and 5 builds the entry form, and 4 and 5 validate and
 * write the record. A write checks the form currency against the account's currency and adds the
 * amount to the account balance. It then inserts a bankedcash row, links it to the account's
 * last-transaction pointer, and posts a journal entry unless one is suppressed. A request
 * attribute TransactionCommit set to false lets another caller run this inside its own
 * transaction. In that case no transaction is started or committed here, the new ID and a success
 * flag are returned as request attributes, and errors are rethrown.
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

@WebServlet(name = "Fin_BankedCashReg", urlPatterns = {"/Fin_BankedCashReg", "/Fin_BankedCashReg.jsp"})
public class BankedCashRegServlet extends BaseServlet {
    /**
     * Renders the bank lodgement form or registers a submitted lodgement.
     *
     * @param request
     * @param response
     * @param dbc
     * @param settings
     */
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbc, SessionSettings settings) {

        AppHelper.checkSession(request, response, settings, dbc);
        AppHelper.checkModuleAccess(request, settings, dbc, "8", true);
        String prefix = AppHelper.getScriptName(request);
        StringBuilder buff = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            // Modes 1 to 3 fall straight through to writeOutput with an empty buffer.
            case 1:
            case 2:
            case 3:
                break;
            default:
                // The hidden rpMode of 4 makes the submitted form come back into the write branch
                // below.
                AppHelper.appendHiddenParams(buff,settings,prefix,"rpMode", "4");
                // The date fields appear only with access right 76. The write branch must match
                // this, because without that right it forces the deposit date to today.
                if (settings.isAccessAllowed(76)) {
                    AppHelper.appendDateField(buff, settings, "DateDeposited", AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "Deposited"));
                    AppHelper.appendDatePickerWithDate(buff, settings, "DateCashReceived", "-1", AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "Cash-Received"));
                }
                // FundSource 0 posts the journal as type 7 and 1 posts it as type 37, as chosen
                // later in the write branch.
                AppHelper.appendCategoryPickerWithValue(buff, settings, AppHelper.translate(settings, "Source of fund"), "<select  class=\"form-control\" id=\"" + prefix + "FundSource\"  val=\"0\" name=\"FundSource\" >"
                        + "<option value=\"0\" selected=\" selected\">" + AppHelper.translate(settings, "Cash Received from Sales/Services") + "</option>"
                        + "<option value=\"1\">" + AppHelper.translate(settings, "Others") + "</option>"
                        + "     </select>");

                // Starts at 0 and is filled by the bankaccselected script when an account is
                // picked. It is later compared with the account's stored currency, so a form
                // submitted without picking an account fails the currency check.
                AppHelper.appendString(buff, "<input id=\"" + prefix + "BankCurrency\"  name=\"BankCurrency\" type=\"hidden\" value=\"0\" />");
                // The callback name must match the function defined in the script below. The hint
                // names elements built from the prefix with 7 and 37, the same numbers passed to
                // writeAccountPicker and used as journal types.
                AppHelper.writePopupPicker(buff, settings, "bankaccountpicker", "BankAccID", AppHelper.translate(settings, "Bank Account"), "popupcallback", "pU.ps." + prefix + ".bankaccselected", "popupextrahint", prefix + "j7:d1," + prefix + "j37:d1");

                AppHelper.appendAmountField(buff, settings, prefix);
                AppHelper.writeAmountField(buff, settings, "Amount", 0, settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Amount"), true, prefix, "id", prefix + "Amount");
                AppHelper.writeTextField(buff, settings, "BankBranch", "", AppHelper.translate(settings, "Bank Branch"), 20);
                AppHelper.writeTextFieldWithId(buff, settings, "RefNo", "", AppHelper.translate(settings, "Ref No") + "(" + AppHelper.translate(settings, "Teller No") + ")", prefix + "RefNo", 20);
                AppHelper.writeTextField(buff, settings, "Depositor", "", AppHelper.translate(settings, "Depositor"), 40);
                AppHelper.writeTextArea(buff, settings, "Notes", "", AppHelper.translate(settings, "Notes"), null, false,  "maxlength", "250","rows","2");
                
                // Reads cells of the picked account row by zero-based position. Cell 6 becomes the
                // currency, cell 1 serves as both name and symbol, and cell 8 is the rate, all
                // handed to TransactionCurrencyChanged. Reordering the picker's columns would
                // break this.
                AppHelper.appendString(buff,
                        "<script type=\"text/javascript\">"
                        + "pU.ps." + prefix + ".bankaccselected=function(elem,trobj)\n"
                        + "{\n"
                        + "$('#" + prefix + "BankCurrency').val($(trobj).children().eq(6).text());\n"
                        + "var val=$(trobj).children().eq(6).text();\n"
                        + "var symbol=$(trobj).children().eq(1).text();\n"
                        + "var name=$(trobj).children().eq(1).text();\n"
                        + "var togcrate=$(trobj).children().eq(8).text();\n"
                        + "TransactionCurrencyChanged('" + prefix + "',val,name,symbol,togcrate,0);\n"
                        + "}\n"
                        + "</script>"
                );
                AccountingReport.writeAccountPicker(buff, settings, dbc, prefix, 7, 37);

                AppHelper.writeHiddenField(buff, settings, prefix);
                break;
            case 4: //write record
            case 5:
                // Defaults to owning the transaction. Only an explicit TransactionCommit request
                // attribute can switch it off.
                boolean _processTransactions = true;
                if (AppHelper.isNotNullObject(request.getAttribute("TransactionCommit"))) {
                    _processTransactions = AppHelper.isTrueObject(request.getAttribute("TransactionCommit"));
                }
                try {
                    if (_processTransactions) {
                        AppHelper.startTransaction(request, dbc, settings);
                    }
                    AppHelper.checkRecordLimit2(dbc, settings, "`bankedcash`", AppHelper.translate(settings, "Bank Lodgment"));
                    String dateofdeposited = AppHelper.fDate(request, settings, "DateDeposited");
                    if (!settings.isAccessAllowed(76)) {
                        dateofdeposited = AppHelper.todayDate();
                    }
                    // A blank cash-received date falls back to the deposit date, which itself may
                    // have been forced to today.
                    String datecashreceived =AppHelper.fDate(request, settings, "DateCashReceived");
                    if (AppHelper.isBlank(datecashreceived)) {
                        datecashreceived = dateofdeposited;
                    }

                    String accountid = AppHelper.getStringParam(request, "BankAccID");
                    String bankref = AppHelper.readLimitedParam(request, "RefNo", 20);
                    String bankbranch = AppHelper.getStringParam(request, "BankBranch");
                    double amount = AppHelper.getDoubleParam(request, "Amount");
                    int currencyid=AppHelper.getIntValue(request,"BankCurrency");
                    String depositor = AppHelper.getStringParam(request, "Depositor");
                    String comment = AppHelper.readLimitedParam(request, "Notes",250);
                    // A UserID of 0, or none posted, records the current session user.
                    int useridT = AppHelper.getIntValue(request, "UserID");
                    int fundsrc = AppHelper.getIntValue(request, "FundSource");
                    if (useridT == 0) {
                        useridT = settings.getUserId();
                    }
                    // Checks run in a fixed order: amount, then account, reference, depositor and
                    // finally a future deposit date. Only the first failure is reported, and
                    // nothing has been written yet at this point.
                    if(AppHelper.isEmptyObject(amount) || amount<=0) {
                        throw new ConnectionException(AppHelper.translate(settings, "Amount") + " " + AppHelper.translate(settings, "not provided"));
                    }
                    if (AppHelper.isBlank(accountid)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Bank Account") + " " + AppHelper.translate(settings, "not provided"));
                    }else  if (AppHelper.isBlank(bankref)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Transaction") + " " + AppHelper.translate(settings, "Reference") + " " + AppHelper.translate(settings, "Number") + " " + AppHelper.translate(settings, "not provided"));
                    } else if(AppHelper.isBlank(depositor)){
                        throw new ConnectionException(AppHelper.translate(settings, "Depositor")+" "+AppHelper.translate(settings, "not provided"));
                    } 
                    // Rejects a deposit date later than today.
                    if (DatePeriodList.isBefore(AppHelper.todayDate(), dateofdeposited)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Specified date is in the future"));
                    } 
                    // The rate is stored on the lodgement and multiplies the amount posted to the
                    // journal. For example, 1000 at a rate of 0.5 posts 500.
                    float fxtogcrate= AppHelper.getToGcRate(request, settings, currencyid);               
                    // The database transaction begins only after all request validation, and only
                    // when this servlet owns it.
                    if (_processTransactions) {
                        dbc.beginTransaction();
                    }

                    //Approve Automatically
                    String approved="0";
                    String approvedby="NULL";
                    String DateApproved="NULL";
                    if(settings.getSettingInt("BankLodgementAutoApproved")==1) {
                        approved="1";
                        approvedby="'"+settings.getUserId()+"'";
                        DateApproved="UTC_TIMESTAMP()";
                    }
                    int glBankam, glledger, glaccount;
                    glBankam = glledger = glaccount = 0;
                    ResultSetWrapper rs = dbc.query(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM`"
                            + " from `bankacc`  where  `ID`='" + sqlText(accountid) + "'");
                    if (rs.next()) {
                        // A mismatch between the posted currency and the account's currency aborts
                        // before any update.
                        if(currencyid != rs.getInt("Currency")){
                            throw new ConnectionException(AppHelper.translate(settings, "Bank Account") + " " + AppHelper.translate(settings, "Currency") + " " + AppHelper.translate(settings, " is different from specified transaction currency"));
                        }
                        glaccount = rs.getInt("GLAM");
                        // A balance snapshot taken from the value just read, so 200 plus a deposit
                        // of 50 is stored as BCurrentBal 250. The account itself is incremented
                        // separately in SQL.
                        double currentbal = rs.getDoubleValue("CurrentBal") + amount;
                        // The account's current last-transaction ID and type are copied onto the
                        // new lodgement. The account is then pointed at the new lodgement with
                        // type 5, so each lodgement links back to the account's previous
                        // transaction.
                        int bltid = rs.getInt("BLTID");
                        int bltype = rs.getInt("BLTType");

                        dbc.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`+" + amount + "   where  `ID`='" + sqlText(accountid) + "'");
                        // The ID comes from seq_next_val. getLastSequenceInsertId is read right
                        // after this insert, because the later updates and the journal all depend
                        // on that ID.
                        dbc.executeUpdate("INSERT INTO `bankedcash` set `ID`=seq_next_val('bankedcash'),`DateTime`=UTC_TIMESTAMP(),`DateTime_`=UTC_TIMESTAMP(),`DateDeposited`='"
                                + sqlText(dateofdeposited) + "'"
                                + ",`DateCashReceived`='" + sqlText(datecashreceived) + "'"
                                + ",`Currency`='" + currencyid + "'"
                                + ",`ToGCRate`='" + fxtogcrate + "'"
                                + ",`Amount`='" + amount + "'"
                                + ",`Depositor`='" + sqlText(depositor) + "'"
                                + ",`BankAccID`='" + sqlText(accountid) + "'"
                                + ",`RefNo`='" + sqlText(bankref) + "'"
                                + ",`BankBranch`='" + sqlText(bankbranch) + "'"
                                + ",`RegBy`='" + settings.getUserId() + "'"
                                + ",`Notes`='" + sqlText(comment) + "'"
                                + ",`LocationID`='" + settings.getLocationId() + "'"
                                + ",`BCurrentBal`='" + currentbal + "'"
                                + ",`FundSource`='" + fundsrc + "'"
                                + ",`UserID`='" + useridT + "'"
                                + ",`Approved`=" +approved
                                + ",`ApprovedBy`=" +approvedby
                                + ",`DateApproved`=" +DateApproved);

                        int bcid = dbc.getLastSequenceInsertId();

                        dbc.executeUpdate("update `bankedcash` set `BLTID`='" + bltid + "',`BLTType`='" + bltype + "'   where  `ID`=" + bcid + "");
                        dbc.executeUpdate("update `bankacc` set `BLTID`=" + bcid + ",`BLTType`='" + 5 + "'   where  `ID`='" + sqlText(accountid) + "'");

                        // A nonzero IgnoreAcctJournalEntry skips the journal entirely, while the
                        // balance update and the insert still stand.
                        if (AppHelper.getIntValue(request, "IgnoreAcctJournalEntry") == 0) {
                            if (fundsrc==0) {
                                // When the account has a ledger account, it is handed to
                                // postJournal as a request attribute keyed to journal type 7. The
                                // other fund source uses a key for type 37.
                                if (glaccount > 0) {
                                    request.setAttribute("DiD_7_Man", glaccount);
                                }
                                AccountingReport.postJournal(request, dbc, settings, bcid, 7,amount * fxtogcrate, dateofdeposited, AppHelper.translateWord(settings, "Bank Lodgment") + " with ID:" + bcid + " ref no:" + bankref + " " + comment);
                            } else {
                                if (glaccount > 0) {
                                    request.setAttribute("DiD_37_Man", glaccount);
                                }
                                AccountingReport.postJournal(request, dbc, settings, bcid, 37, amount * fxtogcrate, dateofdeposited, AppHelper.translateWord(settings, "Bank Lodgment") + " (other sources) with ID:" + bcid + " ref no:" + bankref + " " + comment);
                            }
                        }

                        // Commits only when this servlet owns the transaction. Otherwise it leaves
                        // the commit to the caller and exposes the new ID as NewBLodgementID.
                        if (_processTransactions) {
                            AppHelper.prepareCommit(request, dbc, settings);
                            if (!dbc.commitSafely()) {
                                throw new ConnectionException(dbc.getLastErrors());
                            }
                        } else {
                            request.setAttribute("NewBLodgementID", bcid);
                        }
                        // The activity log and notification 15 run after the commit, or after the
                        // insert in nested mode.
                        AppHelper.logActivity(request, settings, dbc, AppHelper.translateWord(settings, "Registered") + " " + AppHelper.translateWord(settings, "Bank Lodgment") + " " + AppHelper.translateWord(settings, "with") + " ID:" + bcid + " " + AppHelper.translateWord(settings, "Amount") + ":" + settings.getCurrencyHtmlEntityAt(currencyid) + amount);
                        AppHelper.sendNotification(settings,  dbc, 15, AppHelper.translateWord(settings, "Registered") + " " + AppHelper.translateWord(settings, "Bank Lodgment") + " " + AppHelper.translateWord(settings, "with") + " ID:" + bcid + " " + AppHelper.translateWord(settings, "Amount") + ":" + settings.getCurrencyHtmlEntityAt(currencyid) + amount,"",comment);

                        // The success header is set only in standalone use, so an embedding caller
                        // controls its own message.
                        if (_processTransactions) {
                            settings.setHeaderBuffer(AppHelper.translate(settings, "Bank Lodgment") + " " + AppHelper.translate(settings, "of") + " : "+settings.getCurrencyHtmlEntityAt(currencyid)+" " + amount + " " + AppHelper.translate(settings, "registered"));
                        }


                    } else {
                        // An unknown account ID aborts, and nothing has been updated by then.
                        throw new ConnectionException(AppHelper.translate(settings, "Bank Account") + " " + AppHelper.translate(settings, "not found") + " " + AppHelper.translate(settings, "for") + " ID:" + accountid);
                    }
                    rs.refreshRows();
                } catch (SQLException sqlEx) {
                    // In nested mode the failure is flagged and rethrown so the caller sees it.
                    // @SneakyThrows lets the checked exception escape without being declared.
                    AppHelper.logSqlErrorNamed(dbc.getLastQuery(), sqlEx, settings, this.getServletInfo()); 
                    if(!_processTransactions){
                        request.setAttribute("TransactionSuccess", false);
                        throw sqlEx;
                    }
                } catch (Exception ex) {
                     settings.setFooterBuffer(ex.getMessage());
                    if(!_processTransactions){
                        request.setAttribute("TransactionSuccess", false);
                        throw ex;
                    }
                }
                // Reaching this point in nested mode means nothing was rethrown, so
                // TransactionSuccess can only be true here.
                if (_processTransactions) {
                    AppHelper.appendReply(buff, settings, null); 
                }
                else{
                     request.setAttribute("TransactionSuccess", true);
                }
                break;
        }
        // Runs for every mode, including nested calls.
        AppHelper.writeOutput(request, response, dbc, settings, AppHelper.translate(settings, "Register") + " " + AppHelper.translate(settings, "Bank Lodgement"), buff, rpMode);

    }

       
    /**
     * Escapes a value for use inside a quoted SQL string literal.
     */
    private static String sqlText(String value) {
        // Doubles backslashes and then single quotes, so a'b\c becomes a''b\\c. A null input
        // returns null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * get Servlet Info
     * @return
     */
    @Override
    public String getServletInfo() {
        // Also passed as the source name when SQL errors are logged.
        return "Fin_BankedCashReg";
    }
}
