/*
 * Shows a form for writing a debit or credit journal entry against a customer, and on submission
 * (rpMode 4 or 5) writes that entry. The write checks the input, shifts the customer's stored
 * balance, inserts the journal row, and can also register an expense and post accounting entries.
 * It runs standalone, opening and committing its own transaction, or nested under another servlet
 * that sets the request attribute TransactionCommit to false. In the nested case it leaves
 * committing to the caller and reports back through TransactionSuccess and NewCustomerJournalID.
 * All output, form HTML or XML reply, is gathered in one builder and written once at the end.
 */
package app.sales;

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
import expense.ExpensesRegServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.TreeMap;

/**
 * Both the plain path and the .jsp path reach this servlet, so older .jsp links still land here.
 */
@WebServlet(name = "Sales_JournalWrite", urlPatterns = {"/Sales_JournalWrite", "/Sales_JournalWrite.jsp"})
public class SalesJournalWriteServlet extends BaseServlet {

    // SneakyThrows lets the nested-mode rethrow of a checked SQLException in the catch blocks
    // below leave this method without a throws clause.
    @SneakyThrows
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        boolean commitpost = true;
        // When the request already carries a true ign_pre_called_amodule attribute, both boolean
        // flags passed to the module access check are turned off; otherwise both are on.
        if (AppHelper.isNotNull(request.getAttribute("ign_pre_called_amodule")) && AppHelper.isTrueObject((request.getAttribute("ign_pre_called_amodule")))) {
            commitpost = false;
        }
        AppHelper.checkModuleAccess(request, settings, db, "18", commitpost, commitpost);

        // PQ prefixes every element id and client handler name built below, e.g. PQ + "Amount" for
        // the amount input and "pU.ps." + PQ + ".Validate" for the validator.
        final String PQ = AppHelper.getScriptName(request);

        String okdiv = "";
        StringBuilder hd = new StringBuilder();
        // Modes 1 to 3 add nothing to hd, modes 4 and 5 perform the write, and every other value
        // (including an absent parameter) renders the form, which itself submits with rpMode 4.
        int mode = AppHelper.getIntParam(request, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3:
                break;

            case 4:
            case 5: {
                StringBuilder returnXML = new StringBuilder();
                // intended decides four things: whether a transaction is opened and committed
                // here, whether errors are rethrown, whether an XML reply is built, and whether
                // TransactionSuccess is set for a caller.
                boolean intended = true;
                if (AppHelper.isNotNull(request.getAttribute("TransactionCommit"))) {
                    intended = AppHelper.isTrueObject(request.getAttribute("TransactionCommit"));
                }
                try {
                    if (false) throw new SQLException();
                    if (intended) {
                        AppHelper.startTransaction(request, db, settings);
                    }
                    AppHelper.checkRecordLimit2(db, settings, "`journals`", settings.getJournalLabel());
                    final String CustomerID = AppHelper.getStringParam(request, "CustomerID");
                    final double Amount = AppHelper.getDoubleParam(request, "Amount");
                    final int Type = AppHelper.getIntValue(request, "Type");
                    // Only Type 0 counts as a debit; any other value, 1 or otherwise, is treated
                    // as a credit in the label, the balance sign and the account choice.
                    final String Ischeck = (Type == 0) ? ("Debit") : ("Credit");
                    final String Remarks = AppHelper.getStringParam(request, "Remarks");
                    int currencyIndex = AppHelper.getIntValue(request, "Currency");
                    // The emptiness check uses the raw parameter rather than currencyIndex, so a
                    // missing Currency is rejected even though getIntValue already returned a
                    // number for it.
                    if (AppHelper.isEmptyValue(request.getParameter("Currency"))) {
                        throw new ConnectionException(AppHelper.translate(settings, "Transaction Currency  not provided"));
                    }
                    // The rate converts the entered amount to the base currency: Amount 50 at rate
                    // 2.5 becomes Paidamount 125 further down.
                    final float ToGCRate = AppHelper.getToGcRate(request, settings, currencyIndex);
                    String TKDate = "";
                    TKDate = AppHelper.getDateParam(request, settings, "Date");
                    // A missing or empty Date falls back to the current date string, so the entry
                    // always has a date.
                    if (TKDate.isEmpty()) {
                        TKDate = AppHelper.nowDateString();
                    }

                    if (AppHelper.isBlank(CustomerID)) {
                        throw new ConnectionException(AppHelper.translate(settings, settings.getCustomerLabel()) + " ID " + AppHelper.translate(settings, "not provided"));
                    }
                    // Amount must be strictly positive; the direction of the entry comes from Type
                    // alone, never from a negative amount.
                    if (AppHelper.isEmptyObject(Amount) || Amount <= 0) {
                        throw new ConnectionException(AppHelper.translate(settings, "Amount") + " " + AppHelper.translate(settings, "not provided"));
                    }
                    if (AppHelper.isBlank(Remarks)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Remarks") + " " + AppHelper.translate(settings, "not provided"));
                    }
                    String customerId = CustomerID;
                    // offline-created customers are resolved to their server ID
                    if ((customerId.length() > 3) && (customerId.substring(0, 2).equals("OF"))) {
                        ResultSetWrapper rq = db.query("select `ID` from `customers` where `OF_ID`='" + escapeSqlString(customerId) + "'");
                        // Exactly one customer must carry the offline ID; both no match and
                        // duplicate matches are rejected with a "try sync later" message.
                        if (rq.getRowCount() != 1) {
                            throw new ConnectionException(AppHelper.translate(settings, "Could not find") + " " + AppHelper.translate(settings, settings.getCustomerLabel()) + " " + AppHelper.translate(settings, "with specified offline") + " ID:" + customerId + " " + AppHelper.translate(settings, "try sync later"));
                        } else {
                            rq.next();
                            customerId = rq.getString("ID");
                            rq.release();

                        }
                    }
                    // The database transaction starts only after all parameter checks and the
                    // offline-ID lookup, so rejected input never opens one.
                    if (intended) {
                        db.startTransaction();
                    }

                    int cgl2post = 0;
                    // The customer row supplies the account code, balance, contact channels and
                    // the previous last-transaction link; if no row exists, the else branch at the
                    // end throws.
                    ResultSetWrapper rcus = db.query(" select `ID`,`CGLAM`,`CurrentBal`,`LTID`,`LTType`,`Email`,`CanReceiveEmail`,`CanReceiveSMS`,`MobileNumber`,IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName` from `customers`  "
                            + " where  `ID`='" + escapeSqlString(customerId) + "'");

                    if (rcus.next()) {
                        cgl2post = rcus.getInt("CGLAM");
                        int canreceiveMail = rcus.getInt("CanReceiveEmail");
                        String custemail = rcus.getString("Email");
                        int canreceiveSMS = rcus.getInt("CanReceiveSMS");
                        String custnumber = rcus.getString("MobileNumber");
                        String Contactname = rcus.getString("ContactName");
                        int LTID = rcus.getInt("LTID");
                        int LTType = rcus.getInt("LTType");
                        // PreviousBal is the rounded balance as read here; the balance written
                        // into the journal row is derived from it.
                        double PreviousBal = rcus.getRoundedDouble("CurrentBal");
                        double PaidAtThisTransaction = 0;

                        double CurrentBal2post = 0;
                        double Paidamount = Amount * ToGCRate;
                        // Debits lower and credits raise the balance: PreviousBal 200 with a debit
                        // of Paidamount 125 gives CurrentBal2post 75, and a credit gives 325.
                        if (Type == 0) {
                            CurrentBal2post = PreviousBal - Paidamount;
                        } else {
                            CurrentBal2post = PreviousBal + Paidamount;
                        }

                        // The update adjusts the stored value in place (CurrentBal = CurrentBal ±
                        // amount) instead of writing CurrentBal2post, so it applies to whatever
                        // balance is stored when it runs.
                        db.executeUpdate("update `customers` set `CurrentBal`=`CurrentBal` " + ((Type == 0) ? ("-") : ("+")) + " " + Paidamount + "   where  `ID`='" + escapeSqlString(customerId) + "'");
                        // A positive JournalID_ makes the insert reuse that ID instead of drawing
                        // the next sequence value, and the log text then says "Edited" rather than
                        // "Wrote".
                        final int JournalIDToReplace = AppHelper.getIntValue(request, "JournalID_");
                        String nowdate = "UTC_TIMESTAMP()";
                        // The PatchSeconds attribute shifts both timestamps one second later; it
                        // is removed at once, so only this one insert is shifted.
                        if (AppHelper.isNotNull(request.getAttribute("PatchSeconds"))) {
                            nowdate = "ADDTIME(UTC_TIMESTAMP(),'00:00:01')";
                            request.removeAttribute("PatchSeconds");
                        }
                        // LTID and LTType written here are the customer's previous values, read
                        // before the update just below replaces them, so each journal row links to
                        // the customer's prior last transaction.
                        db.executeUpdate("INSERT INTO `journals` (`ID` ,`Date`,`DateTime` ,`DateTime_` ,`CustomerID` ,`Type` ,`Currency`,`Amount` ,`Issuedby` ,`Remarks` ,`CurrentBal`,`LocationID`,`ToGCRate`,`LTID`,`LTType`)"
                                + "VALUES ("
                                + ((JournalIDToReplace > 0) ? (JournalIDToReplace) : ("seq_next_val('journals')")) + " ,'" + escapeSqlString(TKDate) + "', " + nowdate + " ," + nowdate + " , '" + escapeSqlString(customerId) + "', '" + Type + "', '" + currencyIndex + "','" + Amount + "', '" + settings.getUserId() + "',  '" + escapeSqlString(Remarks) + "', '" + CurrentBal2post + "','" + settings.getLocationId() + "'," + ToGCRate + "," + LTID + "," + LTType + ")");
                        // LastInsertID is the reused ID when one was given, otherwise the sequence
                        // value the insert just consumed.
                        int LastInsertID = (JournalIDToReplace > 0) ? (JournalIDToReplace) : db.getLastSequenceInsertId();
                        // The customer now points at this journal as its last transaction, with
                        // LTType 3.
                        db.executeUpdate("update `customers` set `LTID`=" + LastInsertID + ",`LTType`='" + 3 + "'   where  `ID`='" + escapeSqlString(customerId) + "'");
                        String WriteAsExpense = AppHelper.getStringParam(request, "WriteExpense");

                        if (AppHelper.isBlank(WriteAsExpense)) {
                            WriteAsExpense = "0";
                        }
                        // An expense is registered only for a debit, with WriteExpense "1", access
                        // right 10 and AccrualAccounting 0; a blank WriteExpense becomes "0"
                        // first, so omitting it skips this block.
                        if ((Type == 0) && (WriteAsExpense.equals("1") && settings.isAccessAllowed(10)) && (settings.getIntSetting("AccrualAccounting") == 0)) {
                            request.setAttribute("Beneficiary", "" + settings.getCustomerLabel() + " " + customerId + "");
                            request.setAttribute("Purpose", AppHelper.translateText(settings, "DEBIT " + settings.getJournalLabel() + " with") + " ID:" + LastInsertID + " " + AppHelper.translateText(settings, "for") + " " + AppHelper.translateText(settings, settings.getCustomerLabel()) + ": " + customerId + " " + Remarks);
                            request.setAttribute("DateTime", TKDate);
                            // The dispatched expense servlet gets its details through request
                            // attributes and TransactionCommit false, then reports back through
                            // TransactionSuccess; a false result throws, which the catch below
                            // turns into the error message.
                            request.setAttribute("TransactionCommit", false);
                            dispatchToClass(request, new CapturingResponse(), db, settings, "/Fin_ExpensesReg.jsp", ExpensesRegServlet.class);
                            boolean status = AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"));
                            if (!status) {
                                throw new ConnectionException(AppHelper.translate(settings, "Transfered Execution For Expense Registration Failed -- " + settings.getFooterBuffer()));
                            } else {
                                AppHelper.logDebug(settings, AppHelper.translate(settings, "Transaction Status") + ":" + status);
                            }

                        }

                        // The form always sends directjounaltentry as 1, so form submissions post
                        // accounting entries; callers that omit the parameter skip posting.
                        final int directjournal = AppHelper.getIntValue(request, "directjounaltentry");
                        if (directjournal == 1) {
                            // A positive customer account code (CGLAM) is set into both
                            // manual-account attributes before posting; otherwise they are left as
                            // they are.
                            if (cgl2post > 0) {
                                request.setAttribute("DiC_9_Man", cgl2post);
                                request.setAttribute("DiD_10_Man", cgl2post);
                            }
                            // Credits post with account type 9 and debits with 10, for the
                            // converted Paidamount rather than the entered Amount.
                            AccountingReport.postJournal(request, db, settings, LastInsertID, (Type == 1 ? 9 : 10), Paidamount, TKDate, AppHelper.translateText(settings, settings.getCustomerLabel()) + " Direct " + Ischeck + " " + AppHelper.translateText(settings, settings.getJournalLabel()) + " " + AppHelper.translateText(settings, "with") + " ID:" + LastInsertID + " Name:" + Contactname);

                        }
                        // In standalone mode a failed commitSafely throws with the collected
                        // database errors; in nested mode the new ID is handed to the caller, who
                        // commits.
                        if (intended) {
                            AppHelper.commitTransaction(request, db, settings);
                            if (!db.commitSafely()) {
                                throw new ConnectionException(db.getLastErrors());
                            }
                        } else {
                            request.setAttribute("NewCustomerJournalID", LastInsertID);
                        }
                        // Log and notification share the same text: action, type, journal ID,
                        // customer and the amount in the entered currency before conversion.
                        AppHelper.logActivity(request, settings, db, AppHelper.translateText(settings, ((JournalIDToReplace > 0) ? ("Edited") : ("Wrote"))) + " " + Ischeck + " " + AppHelper.translateText(settings, settings.getJournalLabel()) + " " + AppHelper.translateText(settings, "with") + " ID:" + LastInsertID + " " + AppHelper.translateText(settings, "for") + " " + AppHelper.translateText(settings, settings.getCustomerLabel()) + ": " + customerId + " " + AppHelper.translateText(settings, "Amount") + ":" + settings.getCurrencySymbol(currencyIndex) + Amount);
                        AppHelper.sendNotification(settings, db, 6, AppHelper.translateText(settings, ((JournalIDToReplace > 0) ? ("Edited") : ("Wrote"))) + " " + Ischeck + " " + AppHelper.translateText(settings, settings.getJournalLabel()) + " " + AppHelper.translateText(settings, "with") + " ID:" + LastInsertID + " " + AppHelper.translateText(settings, "for") + " " + AppHelper.translateText(settings, settings.getCustomerLabel()) + ": " + customerId + " " + AppHelper.translateText(settings, "Amount") + ":" + settings.getCurrencySymbol(currencyIndex) + Amount, "", Remarks);

                        // Only standalone calls build a reply, a TransactionID element followed by
                        // the customer balances; nested calls return nothing here.
                        if (intended) {
                            //RETURN XML
                            okdiv = Ischeck + " " + settings.getJournalLabel() + " " + AppHelper.translate(settings, "with") + " ID: " + LastInsertID + "  " + AppHelper.translate(settings, "Written");
                            settings.setSuccessMessage(okdiv);
                            returnXML.append("<TransactionID val=\"" + LastInsertID + "\" " + " />");
                            AppHelper.writeCustomerBalances(db, settings, request, returnXML);

                        }
                        // Email needs the customer's consent, mail enabled globally and the
                        // EmailCustomerTransaction setting, plus a non-blank address that passes
                        // validation.
                        if ((canreceiveMail == 1) && (settings.getMailEnabled() == 1) && (settings.getIntSetting("EmailCustomerTransaction") == 1)) {
                            if ((AppHelper.isNotBlank(custemail))) {
                                if (!MailSender.isValidEmail(custemail)) {
                                    //INVALID EMAIL
                                } else {
                                    // The request is detached before scheduling because the
                                    // delayed task runs after this request ends; the task opens
                                    // its own connection, dispatches the print page through the
                                    // email servlet and closes that connection.
                                    DetachedRequest mailRequest = new DetachedRequest(request);
                                    AppHelper.runDelayed(() -> {
                                                try {
                                                    DbConnector tdb = AppHelper.dbConnection(settings);
                                                    TreeMap<String, String[]> pm = new TreeMap<>();
                                                    pm.put("a", new String[]{"Sales_JournalPrinter.jsp"});
                                                    pm.put("ID", new String[]{LastInsertID + ""});
                                                    dispatchQuietly(new ParameterRequestWrapper(mailRequest, pm), new CapturingResponse(), tdb, settings, "/emailtransaction.jsp", EmailTransactionServlet.class);
                                                    tdb.disconnect();
                                                    tdb.closeConnection();

                                                } catch (Exception e) {
                                                    // Failures inside the delayed task are only printed;
                                                    // they cannot affect the journal already written.
                                                    e.printStackTrace(System.out);
                                                }
                                            },
                                            60);
                                }
                            }
                        }
                        // The SMS template fills its placeholders from this entry: [AMOUNTPAID] is
                        // always "0", and [CURRENTBALANCE] shows the computed balance with the
                        // base currency symbol, e.g. "75.00" after the debit above, or a bare "0"
                        // when the balance is exactly zero.
                        if (canreceiveSMS == 1) {
                            AppHelper.sendSmsBackground(settings, custnumber, settings.getSettingString("SMSFundNote").replace("[CONTACTNAME]", Contactname).replace("[TRANSACTIONTYPE]", Ischeck + " " + settings.getJournalLabel()).replace("[TRANSACTIONID]", LastInsertID + "").replace("[AMOUNT]", settings.getCurrencySymbol(currencyIndex) + AppHelper.formatNumber(Amount, 2)).replace("[CUSTOMERID]", customerId).replace("[DESCRIPTION]", Remarks).replace("[AMOUNTPAID]", "0").replace("[CURRENTBALANCE]", ((CurrentBal2post != 0) ? (settings.getBaseCurrencySymbol() + AppHelper.formatNumber(CurrentBal2post, 2)) : "0")));

                        }
                    } else {
                        throw new ConnectionException(AppHelper.translate(settings, settings.getCustomerLabel()) + " " + AppHelper.translate(settings, "account not found for") + " ID:" + customerId);
                    }
                    rcus.release();
                } catch (SQLException e) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());

                    if (!intended) {
                        request.setAttribute("TransactionSuccess", false);
                        throw e;
                    }
                } catch (Exception e) {
                    // Any other failure, including each validation exception above, becomes the
                    // page error message, and is rethrown only in nested mode.
                    settings.setErrorMessage(e.getMessage());
                    if (!intended) {
                        request.setAttribute("TransactionSuccess", false);
                        throw e;
                    }
                }
                // Reaching this point in nested mode means no exception was rethrown, so
                // TransactionSuccess true is set only after a write that raised no error.
                if (intended) {
                    AppHelper.appendReply(hd, settings, returnXML.toString());
                } else {
                    request.setAttribute("TransactionSuccess", true);
                }
                break;
            }
            default: {
                // PP "4" makes the form's submission run the write branch above.
                String PP = "4";
                String prehandler = "pU.ps." + PQ + ".Validate";
                String posthandler = "pU.ps." + PQ + ".confirmmessage";
                String printhandler = "pU.ps." + PQ + ".callprint";

                AppHelper.writePopupParams(hd, settings, PQ, new String[]{
                        "rpMode", PP,
                        "validator", prehandler,
                        "confirmmessage", posthandler,
                        "printpophandler", printhandler

                });
                // This hidden field is what turns on accounting posting for form submissions.
                AppHelper.appendHiddenField(hd, settings, "directjounaltentry", "1");
                AppHelper.appendDatePickerWithPresets(hd, settings, "Date", "", "", AppHelper.translate(settings, "Date"), true);
                AppHelper.writeCustomerPickerWithHint(hd, settings, db, PQ, true, true, "", PQ + "j9:c1," + PQ + "j10:d1");
                // Choosing Debit (0) shows the expense block and Credit hides it, matching the
                // server rule that only Type 0 registers an expense.
                AppHelper.appendCategoryPickerWithValue(hd, settings, AppHelper.translate(settings, "Type"), "<select " + "class=\"form-control\" id=\"" + PQ + "Type\"  val=\"0\" name=\"Type\" " + "     onchange=\"if(this.value=='0') $('#" + PQ + "AsExpense').show(); else $('#" + PQ + "AsExpense').hide();\" >" + "<option value=\"0\" selected=\" selected\">" + AppHelper.translate(settings, "DEBIT") + "</option>" + "<option value=\"1\">" + AppHelper.translate(settings, "CREDIT") + "</option>" + "</select>");
                AppHelper.writeCurrencyField(hd, settings, PQ);
                AppHelper.appendAmountField(hd, settings, PQ);
                AppHelper.appendAmountInput(hd, settings, "Amount", "", settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Amount"), true, PQ, new String[]{"id", PQ + "Amount"});
                AppHelper.appendTextArea(hd, settings, "Remarks", "", AppHelper.translate(settings, "Remarks"), null, true, new String[]{"maxlength", "250", "rows", "3"});
                AppHelper.appendString(hd, "<div id=\"" + PQ + "AsExpense\">");
                // The expense toggle is rendered under the same AccrualAccounting and access-right
                // conditions that the write branch checks, so users without them never see it.
                if ((settings.getIntSetting("AccrualAccounting") == 0) && settings.isAccessAllowed(10)) {
                    // Ticking the toggle reveals the fund selector; it starts hidden because the
                    // checkbox starts unchecked.
                    AppHelper.appendToggleCheckbox(hd, settings, "WriteExpense", "1", "", false, AppHelper.translate(settings, "Also Register the amount as Expenditure(Optional)"), "if(this.checked)$('#" + PQ + "AsExpense2').show(); else $('#" + PQ + "AsExpense2').hide();");
                    AppHelper.appendString(hd, "<div id=\"" + PQ + "AsExpense2\" style=\"display:none;\">");
                    AppHelper.appendString(hd, "<input type=\"hidden\" name=\"FundFrom\" value=\"0\" id=\"" + PQ + "FundFrom\" />");
                    AppHelper.appendFundField(hd, settings, db, PQ, AppHelper.translate(settings, "Expense"));
                    AppHelper.appendString(hd, "     </div>");
                }

                AppHelper.appendString(hd,"</div>");
                // Validate repeats the server checks on the client (a customer must be chosen,
                // amount above 0). confirmmessage builds the prompt from the chosen type, currency
                // symbol, amount and customer name. callprint fires the email request first when
                // EmailCustomerTransaction is 1, then opens the print popup.
                AppHelper.appendString(hd, "\t\t\t\t\t  \n" + "\t\t\t\t\t\t" + "<script type=\"text/javascript\">" + "\t  pU.ps." + PQ + ".confirmmessage=function()\n" + "{\n" + " return '" + AppHelper.translate(settings, "About to execute a") + " '+getcombolabel($$('" + PQ + "Type'))+' " + AppHelper.translate(settings, settings.getJournalLabel()) + " " + AppHelper.translate(settings, "Transaction of Amount") + ": '+getcomboattr($$('" + PQ + "CurrencyID'),'valuesymbol')+' '+$$$('" + PQ + "Amount')" + "+'<br/> " + AppHelper.translate(settings, "for") + " " + settings.getCustomerLabel() + ":<br/> ID: '" + "+$$$('" + PQ + "CustomerID')+'<br/>'" + "+$('#" + PQ + "CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/> " + AppHelper.translate(settings, "SHOULD I CONTINUE") + "?'" + ";" + "};\n" + "\t  pU.ps." + PQ + ".Validate=function()\n" + "{\n" + "  if ($$$('" + PQ + "CustomerID')==\"\" ) {alert('" + AppHelper.translate(settings, "select a registered") + " " + settings.getCustomerLabel() + "');return false;}\n" + "     if($$$('" + PQ + "Amount')<=0) {alert('" + AppHelper.translate(settings, "Amount cannot be 0") + "'); return false;}\n" + " return true;" + "};\n" + " pU.ps." + PQ + ".callprint=function(nid)\n" + "{\n" + ((settings.getIntSetting("EmailCustomerTransaction") == 1) ? ("$.get('emailtransaction.jsp?a=Sales_JournalPrinter.jsp&ID='+nid);\n") : ("")) + "loadPrintPop(\"Sales_JournalPrinter.jsp?_pp=1&ID=\"+nid,'Print " + settings.getJournalLabel() + "'+nid);\n" + "}\n" + "</script>");

                // The picker offers account types 9 and 10, the same pair the write branch posts
                // to for credits and debits.
                AccountingReport.writeAccountPicker(hd, settings, db, PQ, 9, 10);

                AppHelper.writeFormFooter(hd, settings, PQ);
                break;
            }

        }

        // Every mode ends here, so modes 1 to 3 write an empty body and failed standalone writes
        // still produce output.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Write " + settings.getJournalLabel()), hd, mode);
    }


    // Backslash-escapes the characters MySQL treats specially inside quoted literals. Null passes
    // through unchanged, each escaped character grows the result by one, and "O'Brien" becomes
    // "O\'Brien". The callers place the result between single quotes.
    private static String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\0': sb.append("\\0"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u001A': sb.append("\\Z"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        // This name labels SQL errors in the log written by the catch block in renderPage.
        return "Sales_JournalWrite";
    }
}
