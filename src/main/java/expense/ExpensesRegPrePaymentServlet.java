/*
 * Registers a prepaid expense and shows the form used to enter it. With no recognised rpMode it
 * builds an HTML form whose inline script turns the total amount, a per-period amount, a length in
 * months and a frequency into a table of dated SpreadDate[]/SpreadAmount[] rows. The form posts
 * back with rpMode 4. Modes 4 and 5 then validate the input and open one database transaction. In
 * it they insert the prepayment, optionally run the bank withdrawal servlet, post journals, insert
 * one approved expense per spread row, and store the list of expense IDs before committing.
 */
package expense;

import app.error.ConnectionException;

import app.web2.CapturingResponse;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import app.ledger.AccountingReport;
import app.finance.BankWithdrawRegServlet;

/**
 * Both the servlet path and its .jsp form map to this servlet, so either URL reaches renderPage.
 */
@WebServlet(name = "Fin_ExpensesRegPrePayment", urlPatterns = {"/Fin_ExpensesRegPrePayment", "/Fin_ExpensesRegPrePayment.jsp"})
public class ExpensesRegPrePaymentServlet extends BaseServlet {

    // Every mode ends in the writeOutput call at the bottom. Modes 1 to 3 add nothing to outx,
    // modes 4 and 5 add only the reply, and any other value adds the whole form.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        // The module code is passed through as it stands; the session and module checks run before
        // any parameter is read.
        AppHelper.checkModuleAccess(request, session, db, "231", true);

        String sAppPageName = AppHelper.getScriptName(request);
        StringBuilder outx = new StringBuilder();

        // rpMode picks the branch below; the form built by the default branch sets it to 4 in a
        // hidden input.
        int nRpMode = AppHelper.readIntParam(request, "rpMode");
        switch (nRpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    AppHelper.loadSettings(request, db, session);
                    AppHelper.checkRecordLimit2(db, session, "`expensies`", AppHelper.translate(session, "Expense"));
                    //add details

                    String sqlDate = AppHelper.getDateParam(request, session, "DateTime");
                    // An empty date falls back to today, so the future-date check below only
                    // rejects dates given explicitly.
                    if (sqlDate.isEmpty()) {
                        sqlDate = AppHelper.currentDate();
                    }
                    String sLocation = session.getLocationId() + "";
                    String sCategory = AppHelper.getStringParam(request, "CategoryID");

                    String sSubCategory = AppHelper.getStringParam(request, "SubCategoryID");
                    String sBeneficiary = AppHelper.getStringParam(request, "Beneficiary");
                    int nFundFrom = AppHelper.getIntParam(request, "FundFrom");
                    double dAmount = AppHelper.getDoubleParam(request, "Amount");
                    int nCurrency = AppHelper.getIntParam(request, "Currency");
                    // The raw Currency parameter is tested because nCurrency has already been read
                    // and cannot show on its own whether the field was sent empty.
                    if (AppHelper.isEmptyValue(request.getParameter("Currency"))) {
                        throw new ConnectionException("Transaction Currency  not provided");
                    }
                    String sPurpose = AppHelper.getStringParam(request, "Purpose");
                    // Zero and negative amounts are rejected here, so every later posting uses a
                    // positive dAmount.
                    if (AppHelper.isEmptyObject(dAmount) || dAmount <= 0) {
                        throw new ConnectionException("Amount not provided");
                    }
                    // fToGC multiplies each amount before it is posted to a journal; for example,
                    // an amount of 100 at a rate of 1.5 posts 150.
                    float fToGC = AppHelper.getToGcRate(request, session, nCurrency);
                    //----------
                    if (AppHelper.isBlank(sSubCategory) && AppHelper.isNotBlank(sCategory)) {
                        sSubCategory = "0";
                        sCategory = "0";
                    }
                    if (AppHelper.isBlank(sCategory)) {
                        sSubCategory = "0";
                        sCategory = "0";
                    }
                    if (AppHelper.isEmptyObject(dAmount) || AppHelper.isBlank(sPurpose)) {
                        throw new ConnectionException("Either Purpose, or Amount  not provided");
                    }
                    // If today is before the given date, the date is in the future and the request
                    // fails before anything is written.
                    if (DatePeriodList.isBefore(AppHelper.currentDate(), sqlDate)) {
                        throw new ConnectionException(AppHelper.translate(session, "Specified date is in the future"));
                    }

                    //--
                    if (nFundFrom == 1) {
                        // A bank-funded prepayment needs BankAccID, and this check runs before the
                        // transaction starts.
                        if (AppHelper.isBlank(AppHelper.getStringParam(request, "BankAccID"))) {
                            throw new ConnectionException(AppHelper.translate(session, "Bank Account") + " " + AppHelper.translate(session, "not provided"));
                        }
                    }
                    // Every write from here until commitSafely belongs to this transaction, so an
                    // exception thrown on the way means the commit is never reached.
                    db.beginTransaction();
                    // The ID comes from seq_next_val, and the date passes through sqlString so
                    // quotes and backslashes in it are doubled.
                    String strQ = "INSERT INTO `prepayments` set  `ID`=" + "seq_next_val('prepayments')" + "," + "`DateTime`='" + sqlString(sqlDate) + "'" + "," + "`DateTimeRegistered`=UTC_TIMESTAMP() " + "," + "`DateTimeRegistered_`=UTC_TIMESTAMP() " + ","
                            + "`LocationID`='" + sLocation + "' " + "," + "`Amount`= '" + dAmount + "'" + ","
                            + "`Currency`='" + nCurrency + "'" + ","
                            + "`Purpose`= '" + sPurpose + "'" + "," + "`UserID`= '" + session.getUserId() + "'" + ","
                            + "`ToGCRate`=" + fToGC + "" + ","
                            + "`FundFrom`='" + nFundFrom + "'" + ","
                            + "`Beneficiary`='" + sBeneficiary + "'";
                    db.executeUpdate(strQ);
                    // nExpenseID holds the prepayment row's ID; it keys the journal posting and
                    // the two later updates of this row.
                    int nExpenseID = db.getLastSequenceInsertId();
                    ////-------------------------------------------------------EXPENSE
                    if (nFundFrom == 1) {///use fund from bank
                        // The bank withdrawal servlet receives its input through these request
                        // attributes, alongside the request parameters it shares with this call.
                        request.setAttribute("IgnoreAcctJournalEntry", "1");
                        request.setAttribute("IsExpense", "1");
                        //---
                        request.setAttribute("BankCurrency", nCurrency);
                        request.setAttribute("Notes", "Prepaid-Expense using fund from bank for: " + sPurpose);
                        request.setAttribute("DateWithDrawn", sqlDate);
                        // A blank beneficiary becomes "N/A" only on the bank path, and that value
                        // is also written into every spread row below.
                        if (AppHelper.isBlank(sBeneficiary)) {
                            sBeneficiary = "N/A";
                            request.setAttribute("Beneficiary", sBeneficiary);
                        }
                        //------let the withdrawal run inside this transaction
                        request.setAttribute("TransactionCommit", false);
                        // The withdrawal servlet writes into a separate CapturingResponse, so its
                        // page output does not reach this response.
                        dispatchQuietly(request, new CapturingResponse(), db, session, "/Fin_BankWithdrawReg.jsp", BankWithdrawRegServlet.class);
                        // The flag is removed once the withdrawal has run, so it is no longer on
                        // the request for the journal postings that follow.
                        request.removeAttribute("IgnoreAcctJournalEntry");
                        // Success is read back from the TransactionSuccess attribute set during
                        // the dispatch; a missing or false value raises an error that carries the
                        // footer text.
                        boolean nStatus = AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"));
                        if (nStatus == false) {///yes an error
                            throw new ConnectionException("Transfered Execution For Bank Withdrawal Failed" + " -- " + session.getFooterBuffer());
                        }
                        AppHelper.logDebug(session, "Transaction Status:" + nStatus);//next post to journal

                        //post banking journal--------------------------------
                        int nBankAccount = AppHelper.getIntParam(request, "BankAccID");
                        ///jUST save it 
                        strQ = "update  `prepayments` set `BankAccID`=" + nBankAccount + " where `ID`=" + nExpenseID;
                        // The chosen bank account is stored on the prepayment row once the
                        // withdrawal has succeeded.
                        db.executeUpdate(strQ);
                        int nBankGL = 0;
                        // The bank account's GLAM value is needed for the journal; if the account
                        // row is missing, the whole request fails.
                        ResultSetWrapper rs2 = db.query(" select `GLAM` from `bankacc`  where  `ID`='" + nBankAccount + "'");
                        if (rs2.next()) {
                            nBankGL = rs2.getInt("GLAM");
                        } else {
                            throw new ConnectionException(AppHelper.translate(session, "Bank Account") + " " + AppHelper.translate(session, "not found") + AppHelper.translate(session, "for") + " ID:" + nBankAccount);
                        }
                        rs2.refreshRows();
                        // DiC_53_Man is set only for a positive GLAM, right before the posting
                        // made with code 53.
                        if (nBankGL > 0) {
                            request.setAttribute("DiC_53_Man", nBankGL);
                        }
                        // The bank path posts with code 53 and the cash path with code 52, each
                        // for the converted amount and on the prepayment date.
                        AccountingReport.postJournal(request, db, session, nExpenseID, 53, dAmount * fToGC,
                                sqlDate, AppHelper.translatePlain(session, "Prepayments Using Fund at Bank"));
                    } else {///cash at hand
                        AccountingReport.postJournal(request, db, session, nExpenseID, 52, dAmount * fToGC,
                                sqlDate, AppHelper.translatePlain(session, "Prepayments Using Cash at Hand"));
                    }
                    //-=--------------------------------------------------

                    ///-----------------------------------Expense Spread----------------------------------
                    //-------------
                    String nApproved = "1";//approved
                    // The quotes are part of the value because it is joined unquoted into the
                    // VALUES list, as is the UTC_TIMESTAMP() text on the next line.
                    String sApprovedBy = "'" + session.getUserId() + "'";//
                    String nDateAproved = "UTC_TIMESTAMP()";
                    // The list starts with "0" and gains ",id" per inserted row; for example, rows
                    // 17 and 18 give "0,17,18".
                    StringBuilder sExpenses = new StringBuilder("0");
                    // The value 2 is written into the FundFrom column of each spread row.
                    int nIsExpense = 2;
                    // These two arrays come from the generated spread table, where each row has
                    // one date and one amount input, so index nx matches a date with its amount.
                    String[] sDtes = AppHelper.getParamValues(request, "SpreadDate[]");
                    String[] sAmts = AppHelper.getParamValues(request, "SpreadAmount[]");
                    if (sDtes != null && sDtes.length > 0) {
                        for (int nx = 0; nx < sDtes.length; nx++) {
                            String sDte = AppHelper.normalizeDate(session, sDtes[nx]);
                            double sAmt = AppHelper.parseDoubleSafe(sAmts[nx]);
                            // Rows with a blank date or a zero amount are skipped, so they produce
                            // no expense row, no journal posting and no ID in the list.
                            if (AppHelper.isNotBlank(sDte) && sAmt != 0) {
                                // Each spread row becomes an expense that is already approved by
                                // the current user, carrying the prepayment's currency, rate,
                                // purpose, location and category.
                                strQ = "INSERT INTO `expensies` (`ID` ," + "`DateTime`," + "`DateTimeRegistered` ," + "`DateTimeRegistered_` ," + "`LocationID` ," + "`Amount` ," + "`Currency`,"
                                        + "`Purpose` ," + "`UserID`," + "`CategoryID`,"
                                        + "`SubCategoryID`," + "`Approved`," + "`ApprovedBy`," + "`DateApproved`,"
                                        + "`ToGCRate`,"
                                        + "`FundFrom`,"
                                        + "`Beneficiary`" + ")"
                                        + "VALUES ("
                                        + "seq_next_val('expensies') ,"
                                        + "'" + sqlString(sDte) + "',"
                                        + "UTC_TIMESTAMP() ," + "UTC_TIMESTAMP(), "
                                        + "'" + sLocation + "', "
                                        + "'" + sAmt + "',"
                                        + "'" + nCurrency + "', "
                                        + "'" + sPurpose + "',  "
                                        + "'" + session.getUserId() + "',"
                                        + "'" + sCategory + "',"
                                        + "'" + sSubCategory + "',"
                                        + nApproved + ","
                                        + sApprovedBy + ","
                                        + nDateAproved + ","
                                        + fToGC + ","
                                        + "'" + nIsExpense + "',"
                                        + "'" + sBeneficiary + "'"
                                        + ")";
                                db.executeUpdate(strQ);
                                //last id
                                int nExpIDSub = db.getLastSequenceInsertId();
                                //---write to journal(set it to a pre-expense)--------------------------------------
                                AccountingReport.postJournal(request, db, session, nExpIDSub, 54, sAmt * fToGC,
                                        sDte, AppHelper.translatePlain(session, "Prepaid Expense") + " " + AppHelper.translatePlain(session, "with") + " ID:" + nExpIDSub);
                                // Each new expense ID is collected so it can be stored on the
                                // prepayment row after the loop.
                                sExpenses.append("," + nExpIDSub);

                            }
                        }
                    }

                    // The update runs even when no spread row was inserted, in which case
                    // ExpenseIDs is set to "0".
                    strQ = "update  `prepayments` set `ExpenseIDs`='" + sExpenses + "' where `ID`=" + nExpenseID;
                    db.executeUpdate(strQ);

                    // The form submission is recorded inside the transaction, before the commit.
                    AppHelper.recordFormSubmission(request, db, session);
                    // A failed commit becomes an exception whose message is the last database
                    // errors, and the catch below shows it in the footer.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }
                    // Activity logging and the success header come only after a successful commit.
                    AppHelper.logActivity(request, session, db, AppHelper.translatePlain(session, "Registered") + " " + AppHelper.translatePlain(session, "Prepaid Expenses") + AppHelper.translatePlain(session, "with") + " ID: " + nExpenseID + " " + AppHelper.translatePlain(session, "Amount") + ": " + session.getCurrencyHtmlEntityAt(nCurrency) + dAmount);
                    session.setHeaderBuffer("Prepaid Expense of  '" + session.getCurrencyHtmlEntityAt(nCurrency) + " " + dAmount + "'  registered");

                } catch (SQLException ex) {
                    // SQL errors are logged together with the last query and this servlet's name;
                    // all other errors only set the footer text.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    session.setFooterBuffer(ex.getMessage());
                }

                // The reply is appended whether the request succeeded or failed, and it carries
                // the header and footer text set above.
                AppHelper.appendReply(outx, session, null);
                break;
            default:
                // The hidden rpMode of 4 makes the submitted form run the registration branch.
                AppHelper.appendHiddenInputs(outx, session, sAppPageName, "rpMode", "4");
                AppHelper.appendFundField(outx, session, db, sAppPageName);
                AppHelper.appendDateTimeField(outx, session, "DateTime", AppHelper.translate(session, "Date of Prepayment"));
                AppHelper.writeCurrencyField(outx, session, sAppPageName);
                AppHelper.appendFormFields(outx, session, sAppPageName);
                // Changing the amount rebuilds the spread table through createdates.
                AppHelper.appendAmountFieldWithOptions(outx, session, "Amount", "", session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Amount"), true, sAppPageName, "id", sAppPageName + "Amount", "onchange", "pU.ps." + sAppPageName + ".createdates()");
                // The fund source selector and the bank fields appear only when access 36 is
                // allowed.
                if (session.isAccessAllowed(36) == true) {
                    // Choosing value 0 (cash) hides the BankInfo block and any other value shows
                    // it; cash is selected by default.
                    AppHelper.appendCategoryPickerWithValue(outx, session, AppHelper.translate(session, "Source of fund"),
                            "<select  class=\"form-control\" id=\"" + sAppPageName + "FundFrom\"  name=\"FundFrom\" onchange=\"if(this.value==0) $('#" + sAppPageName + "BankInfo').hide(); else $('#" + sAppPageName + "BankInfo').show();\" >"
                            + "<option value=\"0\" selected=\" selected\">" + AppHelper.translate(session, "From Cash") + "</option>"
                            + "<option value=\"1\">" + AppHelper.translate(session, "From Bank") + "</option>"
                            + "     </select>");
                    //--default banking account------
                    AppHelper.appendString(outx, "<div id=\"" + sAppPageName + "BankInfo\" style=\"display:none;\">");
                    // The picker's popupextrahint ties the bank account choice to code 53, the
                    // same code used for the bank journal posting.
                    AppHelper.appendPickerField(outx, session, "bankaccountpicker", "BankAccID", AppHelper.translate(session, "Source Bank Account"), "id", sAppPageName + "BankAccID", "popupextrahint", sAppPageName + "j53:c1");
                    AppHelper.appendTextField(outx, session, "RefNo", "", AppHelper.translate(session, "Ref No / Cheque No."), 20);
                    AppHelper.appendString(outx, "</div>");
                }
                AppHelper.appendTextInputField(outx, session, "Beneficiary", "", AppHelper.translate(session, "Beneficiary"));
                AppHelper.appendTextAreaField(outx, session, "Purpose", "", AppHelper.translate(session, "Purpose"), null, true, "maxlength", "200", "rows", "2");

                //---------expense spread
                String sVal = "0";
                // The spread amount starts at 0, and createdates draws no rows until it is
                // non-zero.
                AppHelper.appendAmountFieldWithOptions(outx, session, "ExpenseSpreadAmount", sVal, session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Expense Spread Amount"), false, sAppPageName, "id", sAppPageName + "ExpenseSpreadAmount", "onchange", "pU.ps." + sAppPageName + ".createdates()");
                //-----------default spread period
                AppHelper.appendLabeledTextInputMaxLength(outx, session, false, AppHelper.translate(session, "Expense Spread Period in MONTHS"), 4, "name", "SpreadYears",
                        "value", "12", "type", "number", "id", sAppPageName + "SpreadYears", "onchange", "pU.ps." + sAppPageName + ".createdates()");

                //----------------default spread frequency--------
                AppHelper.appendCategoryPickerWithValue(outx, session, AppHelper.translate(session, "Expense Spread Frequency"),
                        "     <select class=\"form-control\" name=\"Frequency\" id=\"" + sAppPageName + "Frequency\" onchange=\"pU.ps." + sAppPageName + ".createdates()\">"
                        + "<option value=\"52\" >" + AppHelper.translate(session, "Weekly") + "</option>"
                        + "<option value=\"12\" selected >" + AppHelper.translate(session, "Monthly") + "</option>"
                        + "<option value=\"4\" >" + AppHelper.translate(session, "Quarterly") + "</option>"
                        + "<option value=\"2\" >" + AppHelper.translate(session, "Bi-Annually") + "</option>"
                        + "<option value=\"1\">" + AppHelper.translate(session, "Yearly") + "</option>"
                        + "     </select>"
                );

                //---------expense table spread
                AppHelper.appendString(outx, "<div class=\"callout callout-info\" ><p>"
                        + AppHelper.translate(session, "Expense Spread Chart") + "</p>"
                        + "</div>");

                // createdates takes the number of rows from SpreadYears and Frequency: weekly
                // gives 4 times the value, monthly the value itself, quarterly a third,
                // bi-annually a sixth and yearly a twelfth. Dates step from the form's date field.
                // Before each row the loop stops if the balance is already zero or below. For
                // example, amount 250, spread 100, 12 monthly gives balances 150, 50 and -50 on
                // three monthly dates. With amount 1200 it gives 12 rows ending at 0.
                AppHelper.appendString(outx, "<table id=\"" + sAppPageName + "table1\" class=\"table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + AppHelper.translate(session, "SN") + "</th>"
                        + "<th>" + AppHelper.translate(session, "Date") + "</th>"
                        + "<th>" + AppHelper.translate(session, "Expense-Amount") + "</th>"
                        + "<th>" + AppHelper.translate(session, "Balance") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>"
                        + "</tbody>"
                        + "</table>"
                        + "<script type=\"text/javascript\">"
                        + "  pU.ps." + sAppPageName + ".createdates=function(){"
                        + "var tabl=$('#" + sAppPageName + "table1 >tbody');"
                        + "tabl.empty();"
                        + " var $remain=filter($$$('" + sAppPageName + "Amount'))*1;"
                        + " if($remain==0) return;"
                        + "var ExpenseSpreadAmount=filter($$$('" + sAppPageName + "ExpenseSpreadAmount'))*1;"
                        + " if(ExpenseSpreadAmount==0) return;"
                        + "var year=$$$('" + sAppPageName + "SpreadYears')*1;"
                        + " if(year==0) return;"
                        + "var Frequency=$$$('" + sAppPageName + "Frequency')*1;"
                        + "var $life=year*Frequency;"
                        + "switch(Frequency){"
                        + "case 52: $life=year*4; break; "//weekly
                        + "case 12: $life=year*1; break; "//monthly
                        + "case 4:  $life=year/3; break; "//quarterly
                        + "case 2:  $life=year/6; break; "//bi-annually
                        + "case 1:  $life=year/12; break; "//annually
                        + "}"
                        //--start date
                        + "var StartDate=$('#" + sAppPageName + "regeditform').find(\"input[datepicker='1']\").val();"
                        + " var $per=0;"
                        + "for($per=0;$per<$life;$per++)"
                        + "{"
                        + " if($remain<=0) break;"
                        + "var ddate=StartDate;"
                        + "switch(Frequency){"
                        + "case 52:ddate=pU.moment(StartDate).add($per,'week').format('YYYY-MM-DD'); break; "//weekly
                        + "case 12:ddate=pU.moment(StartDate).add($per,'month').format('YYYY-MM-DD'); break; "//monthly
                        + "case 4:ddate=pU.moment(StartDate).add(($per)*3,'month').format('YYYY-MM-DD'); break; "//quarterly
                        + "case 2:ddate=pU.moment(StartDate).add(($per)*6,'month').format('YYYY-MM-DD'); break; "//bi-annually
                        + "case 1:ddate=pU.moment(StartDate).add($per,'year').format('YYYY-MM-DD'); break; "//annually
                        + "}"
                        + "$remain=$remain-ExpenseSpreadAmount;"
                        + "$remain=todecimal($remain,2);"
                        + "tabl.append(\"<tr>"
                        + "<td>\"+($per+1)+\"</td>"
                        + "<td><input type='date' name='SpreadDate[]' value='\"+ddate+\"' /></td>"
                        + "<td><input type='text' readonly name='SpreadAmount[]' value='\"+ExpenseSpreadAmount+\"' /></td>"
                        + "<td>\"+$remain+\"</td>"
                        + "</tr>\");"
                        + "}"
                        + "};\n"
                        + " pU.ps." + sAppPageName + ".resetform=function()\n"
                        + "{\n"
                        + "var tabl=$('#" + sAppPageName + "table1 >tbody');"
                        + "tabl.empty();"
                        + "};"
                        + "</script> \n");
                // The account picker covers codes 52, 53 and 54, the same codes posted to for
                // cash, bank and each spread row.
                AccountingReport.writeAccountPicker(outx, session, db, sAppPageName, 52, 53, 54);
                AppHelper.appendScriptBlock(outx, session, sAppPageName);
        }
        // Output is written for every mode, with the same translated page title.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Register") + " " + AppHelper.translate(session, "Expenditure"), outx, nRpMode);
    }

    @Override
    public String getServletInfo() {
        // The same name is used as the servlet's name and as the label on logged SQL errors.
        return "Fin_ExpensesRegPrePayment";
    }

    // Backslashes are doubled first and single quotes second, so "O'Neil" becomes "O''Neil"; a
    // null input returns null.
    private static String sqlString(String s) {
        return s == null ? null : s.replace("\\", "\\\\").replace("'", "''");
    }

}
