/*
 * Serves a loan registration form and saves what it submits. The default mode builds the form. Its
 * inline script computes an amortization schedule in the browser and posts each row back as the
 * parallel arrays AmorDate[] and AmoAmount[]. Modes 4 and 5 validate the input, then run one
 * transaction: insert the `loans` row, post a journal entry, and for amortized loans post one
 * journal entry and one `loans_amort` row per schedule row. After commit, the request is handed to
 * BankedCashRegServlet through request attributes. Every mode ends in writeOutput.
 */
package app.loans;

import app.session.SessionSettings;

import app.error.ConnectionException;

import app.finance.BankedCashRegServlet;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;

import app.ledger.AccountingReport;

import app.db.DbConnector;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Fin_LoanReg", urlPatterns = {"/Fin_LoanReg", "/Fin_LoanReg.jsp"})
public class LoanRegistrationServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings settings) {
        // The session and module-access checks run before rpMode is read, so both the form and the
        // save branch pass through them.
        AppHelper.checkSession(request, response, settings, dbConnector);
        AppHelper.checkModuleAccess(request, settings, dbConnector, "537", true);

        // scriptName prefixes every element id and every pU.ps function name below, and the inline
        // script builds its jQuery selectors from the same prefix.
        String scriptName = AppHelper.getScriptName(request);

        StringBuilder builder = new StringBuilder();

        // Any rpMode outside 1 to 5 reaches the default branch and renders the form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            default:

                // The hidden rpMode of 4 makes the submitted form come back into the save branch.
                // onpostformreset names the resetform function defined in the script further down.
                AppHelper.appendHiddenFields(builder, settings, scriptName,
                        new String[]{
                            "rpMode", "4",
                            "onpostformreset", "pU.ps." + scriptName + ".resetform"
                        });

                AppHelper.appendTextField(builder, settings, "Source", "", AppHelper.translate(settings, "Source"));

                // BankCurrency starts at 0, and bankaccselected overwrites it when a bank account
                // is picked.
                AppHelper.appendHtml(builder, "<input id=\"" + scriptName + "BankCurrency\"  name=\"BankCurrency\" type=\"hidden\" value=\"0\" />");

                // Choosing a row in the bank account picker calls the bankaccselected function
                // defined just below.
                AppHelper.writePopupPicker(builder, settings, "bankaccountpicker",
                        "BankAccID", AppHelper.translate(settings, "Bank Account"), new String[]{
                            "popupcallback", "pU.ps." + scriptName + ".bankaccselected",
                            "popupextrahint", scriptName + "j41:d1",});

                AppHelper.appendAmountField(builder, settings, scriptName);

                // The callback reads cells of the picked row by position. Cell 6 becomes the
                // currency value, cell 1 is passed as both name and symbol, and cell 8 as
                // togcrate. All are passed to TransactionCurrencyChanged with a trailing 0.
                AppHelper.appendHtml(builder, "<script type=\"text/javascript\">"
                        + "pU.ps." + scriptName + ".bankaccselected=function(elem,trobj)\n"
                        + "{\n"
                        + "$('#" + scriptName + "BankCurrency').val($(trobj).children().eq(6).text());\n"
                        + "var val=$(trobj).children().eq(6).text();\n"
                        + "var symbol=$(trobj).children().eq(1).text();\n"
                        + "var name=$(trobj).children().eq(1).text();\n"
                        + "var togcrate=$(trobj).children().eq(8).text();\n"
                        + "TransactionCurrencyChanged('" + scriptName + "',val,name,symbol,togcrate,0);\n"
                        + "}\n"
                        + "</script>");

                AppHelper.appendTextArea(builder, settings, "Remarks", "", AppHelper.translate(settings, "Remarks"),
                        null, false, new String[]{
                            "rows", "2",
                            "maxlength", "150"});

                // The schedule script takes its start date from the first input with
                // datepicker='1' inside the regeditform, so row dates are counted from whichever
                // date field matches first.
                AppHelper.appendDateField(builder, settings, "DateLoaned", "", "", "Date Loaned", true);

                // Changing the amount or the rate reruns createdates, which rebuilds the whole
                // schedule table.
                AppHelper.appendAmountInput(builder, settings, "Amount", "0", settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Amount"),
                        true, scriptName, new String[]{
                            "id", scriptName + "Amount",
                            "onchange", "pU.ps." + scriptName + ".createdates()"
                        });

                AppHelper.appendLabeledTextInputMaxLength(builder, settings, false, AppHelper.translate(settings, "Interest Rate(per annum) %"), 5,
                        new String[]{
                            "name", "InterestRate",
                            "type", "text",
                            "id", scriptName + "InterestRate",
                            "onchange", "pU.ps." + scriptName + ".createdates()"
                        });

                // Value 0 hides the amortizationinfo block and 1 shows it. The server later stores
                // only rows posted while Amortized is 1.
                AppHelper.appendCategoryPickerWithValue(builder, settings, AppHelper.translate(settings, "Amortized Loan Repayment"),
                        "     <select class=\"form-control\" name=\"Amortized\" onchange=\"if(this.value==0)$('#" + scriptName + "amortizationinfo').hide();else $('#" + scriptName + "amortizationinfo').show();\">"
                        + "<option value=\"0\">" + AppHelper.translate(settings, "NO") + "</option>"
                        + "<option value=\"1\">" + AppHelper.translate(settings, "YES") + "</option>"
                        + "     </select>");

                // This block starts hidden and is closed by the final "</div>" inside the large
                // appendHtml below. That means the payment fields, the schedule table and the
                // script all sit inside it.
                AppHelper.appendHtml(builder, "<div id=\"" + scriptName + "amortizationinfo\" style=\"display:none;\">");

                AppHelper.appendLabeledTextInputMaxLength(builder, settings, false,
                        AppHelper.translate(settings, "Repayment Period in years"), 2,
                        new String[]{
                            "name", "RepaymentPeriodYears",
                            "value", "1",
                            "type", "number",
                            "id", scriptName + "RepaymentPeriodYears",
                            "onchange", "pU.ps." + scriptName + ".createdates()"
                        });

                // Each option value is the number of periods per year. The script divides the
                // annual rate by it and multiplies the years by it, so 2 years quarterly gives 8
                // rows.
                AppHelper.appendCategoryPickerWithValue(builder, settings, AppHelper.translate(settings, "Repayment Frequency"),
                        "     <select class=\"form-control\" name=\"Frequency\" id=\"" + scriptName + "Frequency\" onchange=\"pU.ps." + scriptName + ".createdates()\">"
                        + "<option value=\"12\" >" + AppHelper.translate(settings, "Monthly") + "</option>"
                        + "<option value=\"4\" >" + AppHelper.translate(settings, "Quarterly") + "</option>"
                        + "<option value=\"2\" >" + AppHelper.translate(settings, "Bi-Annually") + "</option>"
                        + "<option value=\"1\">" + AppHelper.translate(settings, "Yearly") + "</option>"
                        + "     </select>");

                // This field is editable, but createdates overwrites it with the computed
                // instalment on every recompute.
                AppHelper.appendAmountInput(builder, settings, "PeriodicPayment", "0", settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Periodic Payment Amount"),
                        false, scriptName, new String[]{
                            "id", scriptName + "PeriodicPayment",
                            "onchange", "pU.ps." + scriptName + ".createdates()"
                        });

                // Total interest is the sum of the per-row interest after each row is rounded to
                // two decimals, not a separate closed-form figure.
                AppHelper.appendAmountInput(builder, settings, "InterestTotal", "0", settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Total Interest Payable"),
                        false, scriptName, new String[]{
                            "id", scriptName + "InterestTotal",
                            "readonly", "readonly"
                        });

                AppHelper.appendAmountInput(builder, settings, "TotalPayments", "0", settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Total Amount Payable"),
                        false, scriptName, new String[]{
                            "id", scriptName + "TotalPayments",
                            "readonly", "readonly"
                        });

                // createdates stops early, with an empty table, if the amount, rate or years is
                // zero. For example, 12000 at 12% for 1 year monthly gives rateperperiod 0.01 and
                // 12 rows, with a payment of -pmt(0.01,12,12000,0,0) ≈ 1066.19. Row 1 then has
                // interest 120.00, principal 946.19 and a balance of 11053.81, dated one month
                // after the start. Quarterly rows add (n+1)*3 months and yearly rows add n+1
                // years. Only the date and interest inputs carry names, so principal and balance
                // are never posted.
                AppHelper.appendHtml(builder, "<div class=\"callout callout-info\" ><p>" + AppHelper.translate(settings, "Amortization Schedule") + "</p>"
                        + "</div>");
                // Amortization schedule table, filled client-side from amount, rate, period and frequency
                AppHelper.appendHtml(builder, "<table id=\"" + scriptName + "table1\" class=\"table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + AppHelper.translate(settings, "SN") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Date") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Interest") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Principal") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Balance") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>"
                        + "</tbody>"
                        + "</table>"
                        + "<script type=\"text/javascript\">"
                        + "  pU.ps." + scriptName + ".createdates=function(){"
                        + "var tabl=$('#" + scriptName + "table1 >tbody');"
                        + "tabl.empty();"
                        + " var $remain=filter($$$('" + scriptName + "Amount'))*1;"
                        + " var $InterestRate=filter($$$('" + scriptName + "InterestRate'))*1;"
                        + "var PeriodicPayment=filter($$$('" + scriptName + "PeriodicPayment'))*1;"
                        + " var InterestTotal=0;"
                        + " if($remain==0) return;"
                        + " if($InterestRate==0) return;"
                        + "var year=$$$('" + scriptName + "RepaymentPeriodYears')*1;"
                        + " if(year==0) return;"
                        + "var months=$$$('" + scriptName + "Frequency')*1;"
                        + "var $life=year*months;"

                        + "var StartDate=$('#" + scriptName + "regeditform').find(\"input[datepicker='1']\").val();"

                        + "var rateperperiod=($InterestRate/100)/months;"
                        + "PeriodicPayment=-pmt(rateperperiod, $life, $remain, 0, 0); "
                        + "PeriodicPayment=todecimal(PeriodicPayment,2);"
                        + "$$('" + scriptName + "PeriodicPayment').value=format(PeriodicPayment); "
                        + "$$('" + scriptName + "TotalPayments').value=format(todecimal(PeriodicPayment*$life,2)); "
                        + " var $per=0;"
                        + "for($per=0;$per<$life;$per++)"
                        + "{"
                        + "var interest=0;"
                        + " var principal=0;"

                        + "var ddate=StartDate;"
                        + "switch(months){"
                        + "case 12:ddate=pU.moment(StartDate).add($per+1,'month').format('YYYY-MM-DD'); break; "
                        + "case 4:ddate=pU.moment(StartDate).add(($per+1)*3,'month').format('YYYY-MM-DD'); break; "
                        + "case 2:ddate=pU.moment(StartDate).add(($per+1)*6,'month').format('YYYY-MM-DD'); break; "
                        + "case 1:ddate=pU.moment(StartDate).add($per+1,'year').format('YYYY-MM-DD'); break; "
                        + "}"

                        + "interest=$remain*rateperperiod;"
                        + "interest=todecimal(interest,2);"
                        + "principal=PeriodicPayment-interest;"
                        + "principal=todecimal(principal,2);"
                        + "InterestTotal+=interest;"
                        + "$remain=$remain-principal;"
                        + "$remain=todecimal($remain,2);"
                        + "tabl.append(\"<tr>"
                        + "<td>\"+($per+1)+\"</td>"
                        + "<td><input type='date' name='AmorDate[]' value='\"+ddate+\"' /></td>"
                        + "<td><input type='text' readonly name='AmoAmount[]' value='\"+interest+\"' /></td>"
                        + "<td>\"+principal+\"</td>"
                        + "<td>\"+$remain+\"</td>"
                        + "</tr>\");"
                        + "}"
                        + "$$('" + scriptName + "InterestTotal').value=format(todecimal(InterestTotal,2)); "
                        + "};\n"
                        + " pU.ps." + scriptName + ".resetform=function()\n"
                        + "{\n"
                        + "var tabl=$('#" + scriptName + "table1 >tbody');"
                        + "tabl.empty();"
                        + "$('#" + scriptName + "amortizationinfo').hide();"
                        + "};"
                        + "</script> \n"
                        + "</div>");
                // The same two numbers, 41 and 42, are passed to postJournal below: 41 for the
                // loan amount and 42 for each amortization row.
                AccountingReport.writeAccountPicker(builder, settings, dbConnector, scriptName, 41, 42);
                // The footer closes the data-entry form that the hidden fields and inputs above
                // belong to.
                AppHelper.defaultDataEntryFormFooter(builder, settings, scriptName);

                break;

            // Modes 1, 2 and 3 append nothing, so writeOutput receives an empty builder.
            case 1:

            case 2:

            case 3:
                break;

            // Modes 4 and 5 share the same save path.
            case 4:
            case 5:
                try {
                    // The request check and the record limit run before any parameter is read. If
                    // either throws, the generic catch below shows its message in the footer and
                    // nothing is inserted.
                    AppHelper.verifyRequest(request, dbConnector, settings);
                    AppHelper.checkRecordLimit(dbConnector, settings, "`loans`", AppHelper.translate(settings, "Loan"));

                    double amount = AppHelper.getDoubleParam(request, "Amount");
                    double InterestRate = AppHelper.getDoubleParam(request, "InterestRate");
                    double InterestTotal = AppHelper.getDoubleParam(request, "InterestTotal");
                    double PeriodicPayment = AppHelper.getDoubleParam(request, "PeriodicPayment");
                    int RepaymentPeriodYears = AppHelper.getIntParam(request, "RepaymentPeriodYears");
                    int Frequency = AppHelper.getIntParam(request, "Frequency");
                    String source = AppHelper.getStringParam(request, "Source");
                    String remarks = AppHelper.getStringParam(request, "Remarks");
                    String bankAccID = AppHelper.getStringParam(request, "BankAccID");
                    String DateLoaned = AppHelper.getDateParam(request, settings, "DateLoaned");
                    // A blank date stops the save before the transaction starts. The exception
                    // message reaches the user through the footer buffer.
                    if (AppHelper.isBlank(DateLoaned)) {
                        throw new ConnectionException("Date Loaned not provided");
                    }
                    int Amortized = AppHelper.getIntParam(request, "Amortized");

                    // Only an exact zero is rejected, so any other amount the parameter parses to
                    // goes through.
                    if (amount == 0) {
                        throw new ConnectionException("Amount not provided");
                    }
                    // A zero period is stored as 1 year in the loan row. The schedule rows still
                    // come from the posted arrays and not from this value.
                    if (RepaymentPeriodYears == 0) {
                        RepaymentPeriodYears = 1;
                    }

                    // Every insert and journal entry from here up to commitSafely belongs to one
                    // transaction on this connector.
                    dbConnector.beginTransaction();

                    String Sql;
                    // The statement uses the INSERT ... SET form. A NULL ID leaves the key for the
                    // database to assign. Doubles are concatenated through Java's default
                    // toString, so 1500 is written as '1500.0'.
                    Sql = "INSERT INTO `loans`  set";

                    Sql += " `ID`=NULL,";
                    Sql += " `Source`='" + escapeSqlText(source) + "',";
                    Sql += " `BankAccID`='" + escapeSqlText(bankAccID) + "',";

                    Sql += "`Amount`= '" + amount + "',";

                    Sql += " `InterestRate`='" + InterestRate + "',";
                    Sql += " `InterestTotal`='" + InterestTotal + "',";
                    Sql += " `PeriodicPayment`='" + PeriodicPayment + "',";

                    Sql += "`RepaymentPeriodYears`= '" + RepaymentPeriodYears + "',";
                    Sql += "`Frequency`= '" + Frequency + "',";
                    // New loans are always stored with Status 1. DateTime is taken from the
                    // database's UTC clock, not from the application server.
                    Sql += "`Status`=1 , ";
                    Sql += "`Amortized`='" + Amortized + "' , ";
                    Sql += "`Remarks`='" + escapeSqlText(remarks) + "', ";
                    Sql += "`DateTime`=UTC_TIMESTAMP()," + "`UserID`='" + settings.getUserId() + "',";
                    Sql += "`DateLoaned`='" + escapeSqlText(DateLoaned) + "'";

                    dbConnector.executeUpdate(Sql);
                    // The generated key is read right after the insert on the same connector. It
                    // is then used for the journal, the amortization rows, the deposit references
                    // and the log text.
                    int LoanId = dbConnector.fetchLastInsertId();

                    // This journal entry carries the full loan amount, dated on DateLoaned. Its
                    // description is built from translated words around the new ID.
                    AccountingReport.postJournal(request, dbConnector, settings, LoanId, 41, amount, DateLoaned, 
                            " "+AppHelper.translateWord(settings, "Loan")+" "+ AppHelper.translateWord(settings, "with")+" ID:" + LoanId
                    );
                    
                    if (Amortized == 1) {
                        // The two arrays are read as pairs by index, so row i's date goes with row
                        // i's interest from the schedule table.
                        String[] AmorDate = AppHelper.getParamValues(request, "AmorDate[]");
                        String[] AmoAmount = AppHelper.getParamValues(request, "AmoAmount[]");

                        if (AmorDate != null && AmorDate.length > 0) {
                            for (int i = 0; i < AmorDate.length; i++) {
                                // A row is skipped if its date normalizes to blank or its interest
                                // parses to zero. For example, a last row whose interest rounds to
                                // 0.00 creates neither a journal entry nor a `loans_amort` row.
                                String amorDate = AppHelper.normalizeDate(settings, AmorDate[i]);
                                double amount2 = AppHelper.parseDoubleSafe(AmoAmount[i]);
                                if (AppHelper.isNotBlank(amorDate) && amount2 != 0) {

                                    // Each kept row gets its own journal entry on code 42, dated
                                    // on that row's date. The returned journal ID is stored in the
                                    // `loans_amort` row so the two stay linked.
                                    int journaId2 = AccountingReport.postJournal(request, dbConnector, settings, LoanId, 42, amount2, amorDate, 
                                            AppHelper.translateWord(settings, "Interest Expense Amortization")+" on "+AppHelper.translateWord(settings, "Loan")+" "+AppHelper.translateWord(settings, "with")+" ID:"+LoanId
                                    );
                                    
                                    dbConnector.executeUpdate("insert into `loans_amort` set `LoanID`="+ LoanId 
                                            + ",`AmortizationDate`='"+escapeSqlText(amorDate)+"'"
                                            + ",`Amount`='"+amount2+"'"
                                    +",`JournalID`='"+journaId2+"'");
                                }
                            }
                        }
                    }

                    // Settings are reloaded while the transaction is still open, before the
                    // commit.
                    AppHelper.loadSettings(request, dbConnector, settings);

                    // commitSafely reports failure by returning false rather than throwing. The
                    // connector's last error text is then raised so it reaches the footer.
                    if (dbConnector.commitSafely() == false) {
                        throw new ConnectionException(dbConnector.getLastErrors());
                    }

                    // These request attributes feed the BankedCashRegServlet dispatch below. It
                    // runs only after a successful commit, so the bank deposit is outside the loan
                    // transaction. The deposit's references are built from the new loan ID.
                    request.setAttribute("IgnoreAcctJournalEntry", "1");
                    request.setAttribute("DateDeposited", DateLoaned);
                    request.setAttribute("RefNo", "Loan with ID: " + LoanId);
                    request.setAttribute("BankBranch", "N/A");
                    request.setAttribute("Depositor", "Loan with ID: " + LoanId);
                    request.setAttribute("FundSource", "1");
                    // The deposit servlet writes into a CapturingResponse instead of this
                    // response, so its output does not become part of this page.
                    dispatchQuietly(request, new CapturingResponse(), dbConnector, settings, "/Fin_BankedCashReg.jsp", BankedCashRegServlet.class);

                    // The activity log entry is written only after both the commit and the deposit
                    // dispatch have returned.
                    AppHelper.logActivity(request, settings, dbConnector, AppHelper.translateWord(settings, "Registered") 
                            + " "+AppHelper.translateWord(settings, "Loan")+" "+AppHelper.translateWord(settings, "with")+" ID:" + LoanId);
                    
                    // The success message is set only after every step above has completed without
                    // an exception.
                    settings.setHeaderBuffer("Loan with ID: " + LoanId + "  registered");

                } catch (SQLException sqlE) {
                    // SQL failures are logged with the last query and this servlet's info name.
                    // Any other failure, including the validation exceptions above, has its
                    // message placed in the footer buffer.
                    AppHelper.logSqlErrorNamed(dbConnector.getLastQuery(), sqlE, settings, getServletInfo());
                } catch (Exception ex) {
                    settings.setFooterBuffer(ex.getMessage());
                }
                // The reply is appended on success and on failure alike, carrying whichever of the
                // header or footer buffer was set.
                AppHelper.appendReply(builder, settings, null);
                break;

        }


        // Every branch ends here. rpMode is passed along with the translated page title and the
        // built markup.
        AppHelper.writeOutput(request, response, dbConnector, settings, AppHelper.translate(settings, "Register Loan"), builder, rpMode);

    }

    @Override
    public String getServletInfo() {
        // This name also labels SQL error logs from the save branch.
        return "Fin_LoanReg";
    }

    // Backslashes are doubled first and then single quotes, so "it's a\b" becomes "it''s a\\b"
    // inside the quoted literal. A null input returns null, which string concatenation writes as
    // the text null.
    private static String escapeSqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
