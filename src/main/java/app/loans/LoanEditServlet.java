/*
 * Edits an existing loan record and its amortization schedule through a single servlet entry point
 * whose behaviour is chosen by the integer rpMode parameter. Modes 4 and 5 save: they rewrite the
 * loans row, sync its journal amount, replace every loans_amort row and its journal entry inside
 * one transaction, then log the change. Any other mode except 1 to 3 loads the loan and renders an
 * edit form whose embedded script recalculates the schedule client-side and submits it back as
 * parallel AmorDate[] and AmoAmount[] arrays. Every path ends in writeOutput with the shared
 * output buffer.
 */
package app.loans;

import app.session.SessionSettings;

import app.error.ConnectionException;

import app.web2.DefaultReport;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.ledger.AccountingReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Fin_LoanEdit", urlPatterns = {"/Fin_LoanEdit", "/Fin_LoanEdit.jsp"})
public class LoanEditServlet extends BaseServlet {
    // Module number passed as a string to the module access check before any mode is handled.
    private static final int MODULE_ID = 537;

    // Session and module access checks run first, for every rpMode, so no branch below can skip
    // them.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, Integer.toString(MODULE_ID), true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder outputBuffer = new StringBuilder();

        int rpMode = AppHelper.getIntParam(request, "rpMode");
        // Modes 1 to 3 fall through to writeOutput with an empty buffer; 4 and 5 save; every other
        // value, including a missing parameter, renders the form.
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                break;
            }
            case 4:
            case 5: {
                try {
                    AppHelper.prepareSession(request, db, session);
                    // SUID names the loan row being saved; the form emits it as a read-only field
                    // holding the loan ID.
                    int suid = AppHelper.getIntValue(request, "SUID");

                    double Amount = AppHelper.getDoubleValue(request, "Amount");
                    double InterestRate = AppHelper.getDoubleValue(request, "InterestRate");
                    double InterestTotal = AppHelper.getDoubleValue(request, "InterestTotal");
                    double PeriodicPayment = AppHelper.getDoubleValue(request, "PeriodicPayment");
                    int RepaymentPeriodYears = AppHelper.getIntValue(request, "RepaymentPeriodYears");
                    int Frequency = AppHelper.getIntValue(request, "Frequency");
                    String Source = AppHelper.getStringValue(request, "Source");
                    String Remarks = AppHelper.getStringValue(request, "Remarks");
                    // The date is normalized through the session before the blank check, so a
                    // value that fails normalization is treated the same as a missing one.
                    String DateLoaned = AppHelper.getDateValue(request, session, "DateLoaned");
                    if (AppHelper.isBlank(DateLoaned)) {
                        throw new ConnectionException("Date Loaned not provided");
                    }
                    int Amortized = AppHelper.getIntValue(request, "Amortized");

                    // A zero amount is rejected, which also covers a missing or unparsable Amount
                    // if getDoubleValue yields 0 for those.
                    if (Amount == 0) {
                        throw new ConnectionException("Amount not provided");
                    }

                    // A zero year count is stored as 1, e.g. a submitted 0 is written to
                    // RepaymentPeriodYears as 1.
                    if (RepaymentPeriodYears == 0) {
                        RepaymentPeriodYears = 1;
                    }

                    // Everything from here to commitSafely (row update, journal sync, schedule
                    // replacement) belongs to one transaction.
                    db.beginTransaction();

                    // Text fields go through escapeSqlString and numbers are written via Java's
                    // double-to-string conversion; a null Source or Remarks is concatenated as the
                    // literal text null.
                    String q = "update `loans`  set";
                    q += " `Source`='" + escapeSqlString(Source) + "',";
                    q += "`Amount`= '" + Amount + "',";
                    q += " `InterestRate`='" + InterestRate + "',";
                    q += " `InterestTotal`='" + InterestTotal + "',";
                    q += " `PeriodicPayment`='" + PeriodicPayment + "',";
                    q += "`RepaymentPeriodYears`= '" + RepaymentPeriodYears + "',";
                    q += "`Frequency`= '" + Frequency + "',";
                    q += "`Amortized`='" + Amortized + "' , ";
                    q += "`Remarks`='" + escapeSqlString(Remarks) + "', ";
                    q += "`DateLoaned`='" + escapeSqlString(DateLoaned) + "'";
                    q += " where `ID`=" + suid;
                    db.executeUpdate(q);

                    // Keeps the loan's journal entry (the one tagged 41) in line with the new
                    // amount and loan date after the row itself changes.
                    AccountingReport.updateJournalAmount(db, session, suid, 41, Amount, DateLoaned);

                    // Drop the old amortization schedule together with its journal entries
                    ResultSetWrapper rs = db.query("select * from `loans_amort` where `LoanID`=" + suid);
                    // Each old schedule row carries the JournalID of its posted entry, so journals
                    // are removed before the rows that reference them are deleted.
                    while (rs.next()) {
                        AccountingReport.removeJournal(db, session, rs.getInt("JournalID"), suid, 42);
                    }
                    rs.refreshRows();
                    db.executeUpdate("delete from `loans_amort` where `LoanID`=" + suid);

                    // The old schedule is always cleared; a new one is written only when Amortized
                    // is 1, so switching to non-amortized leaves the loan with no schedule.
                    if (Amortized == 1) {
                        String[] amorDate = AppHelper.getParamValues(request, "AmorDate[]");
                        String[] amoAmount = AppHelper.getParamValues(request, "AmoAmount[]");

                        // AmoAmount[] is read at the same index as AmorDate[], so the two arrays
                        // must be parallel and at least as long as AmorDate[].
                        if (amorDate != null && amorDate.length > 0) {
                            for (int n = 0; n < amorDate.length; n++) {
                                String amDate = AppHelper.normalizeDate(session, amorDate[n]);
                                double Am = AppHelper.parseDouble(amoAmount[n]);
                                // Rows with a blank date or a zero amount are skipped entirely: no
                                // journal is posted and no loans_amort row is stored.
                                if (AppHelper.isNotBlank(amDate) && Am != 0) {
                                    // Each kept row first posts a journal tagged 42 for its amount
                                    // and date; the returned ID is stored with the row so a later
                                    // save can remove that journal.
                                    int jID = AccountingReport.postJournal(request, db, session, suid, 42, Am, amDate, AppHelper.translate(session, "Amortization") + " of " + AppHelper.translate(session, "Loan") + " " + AppHelper.translate(session, "with") + " ID:" + suid + "");

                                    String od = "insert into `loans_amort` set ";
                                    od += "`LoanID`=" + suid + "";
                                    od += ",`AmortizationDate`='" + escapeSqlString(amDate) + "'";
                                    od += ",`Amount`='" + Am + "'";
                                    od += ",`JournalID`='" + jID + "'";

                                    db.executeUpdate(od);
                                }
                            }
                        }
                    }

                    // prepareCommit runs before commitSafely; a false result is turned into an
                    // exception carrying the database's last errors.
                    AppHelper.prepareCommit(request, db, session);

                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }

                    // Activity logging and the header message happen only after a successful
                    // commit.
                    AppHelper.logActivity(request, session, db, AppHelper.translate(session, "Updated") + " " + AppHelper.translate(session, "Loan") + " " + AppHelper.translate(session, "with") + " ID:" + suid + "");
                    session.setHeaderBuffer("Loan with ID: " + suid + "  Updated ");
                } catch (SQLException e) {
                    AppHelper.logSqlError(db.getLastQuery(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setFooterBuffer(e.getMessage());
                }
                // Header and footer messages set above are copied into the output so the save
                // response shows them.
                AppHelper.appendMessages(outputBuffer, session);
                break;
            }
            default: {
                // The record id comes from ID, falling back to SUID so the form can still be
                // reloaded from a saved submission.
                String recordId = AppHelper.getIdParam(request, "ID");
                if (AppHelper.isBlank(recordId)) {
                    recordId = AppHelper.getStringValue(request, "SUID");
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("ID", recordId);
                // buildLoanQuery receives the id through the map and supplies everything after
                // SELECT.
                ResultSetWrapper rs = db.query("SELECT " + DefaultReport.buildLoanQuery(params));
                // The form is rendered only when a row exists, its ID is non-blank and its Status
                // is non-zero; otherwise the footer explains that the loan cannot be edited.
                if (rs.next() && !AppHelper.isBlank(rs.getString("ID")) && rs.getInt("Status") != 0) {
                    // Hidden fields make the submitted form come back with rpMode 5, the save
                    // branch.
                    AppHelper.appendHiddenParams(outputBuffer, session, scriptName, new String[]{"rpMode", "5"});
                    AppHelper.appendReadOnlyField(outputBuffer, session, "SUID", rs.getString("ID"), AppHelper.translateLabel(session, "Loan") + "-ID");

                    AppHelper.appendSelectField(outputBuffer, session, "Source", rs.getString("Source"), AppHelper.translateLabel(session, "Source/Supplier"));
                    AppHelper.appendTextArea(outputBuffer, session, "Remarks", rs.getString("Remarks"), AppHelper.translateLabel(session, "Remarks"), null, false, new String[]{"rows", "2", "maxlength", "150"});
                    // A blank stored loan date is replaced by "-1" before formatting; the record's
                    // DateTime is passed to the same formatter.
                    String dlonanedDate = rs.getString("DateLoaned");
                    if (AppHelper.isBlank(dlonanedDate)) {
                        dlonanedDate = "-1";
                    }
                    AppHelper.writeDateField(outputBuffer, session, "DateLoaned", AppHelper.formatDateValue(session.timeZoneOffset, dlonanedDate, AppHelper.formatDateTime(rs.getString("DateTime"))), AppHelper.formatTimeValue(session.timeZoneOffset, AppHelper.formatDateTime(rs.getString("DateTime"))), AppHelper.translateLabel(session, "Date Loaned"));
                    // Changing the amount, rate, years, frequency or periodic payment calls
                    // createdates, which rebuilds the schedule table in the browser.
                    AppHelper.appendAmountInput(outputBuffer, session, "Amount", rs.readDouble("Amount"), session.getCurrencyHtmlEntity(), AppHelper.translateLabel(session, "Amount"), true, scriptName, new String[]{"id", scriptName + "Amount", "onchange", "pU.ps." + scriptName + ".createdates()"});
                    AppHelper.appendNumberInput(outputBuffer, session, false, AppHelper.translateLabel(session, "Interest Rate(per annum) %"), 5, new String[]{"name", "InterestRate", "value", rs.getString("InterestRate"), "type", "text", "id", scriptName + "InterestRate", "onchange", "pU.ps." + scriptName + ".createdates()"});
                    // The Amortized select only toggles visibility of the schedule block; its
                    // value is what the save branch checks before storing schedule rows.
                    AppHelper.appendLabeledHtml(outputBuffer, session, AppHelper.translateLabel(session, "Amortized Loan Repayment"), "     <select class=\"form-control\" name=\"Amortized\" "
                            + "onchange=\"if(this.value==0)$('#" + scriptName + "amortizationinfo').hide();else $('#" + scriptName + "amortizationinfo').show();\">"
                            + "<option value=\"0\"" + (rs.getInt("Amortized") == 0 ? " selected" : "") + " >" + AppHelper.translateLabel(session, "No") + "</option>"
                            + "<option value=\"1\" " + (rs.getInt("Amortized") == 1 ? " selected" : "") + " >" + AppHelper.translateLabel(session, "Yes") + "</option>"
                            + "     </select>");

                    // The schedule block starts hidden when the stored loan is not amortized and
                    // is closed inside the final script string.
                    AppHelper.appendRaw(outputBuffer, "<div id=\"" + scriptName + "amortizationinfo\" style=\"" + ((rs.getInt("Amortized") == 0) ? "display:none;" : "") + "\">");
                    AppHelper.appendNumberInput(outputBuffer, session, false, AppHelper.translateLabel(session, "Repayment Period Years"), 2, new String[]{"name", "RepaymentPeriodYears", "type", "number", "value", rs.getString("RepaymentPeriodYears"), "id", scriptName + "RepaymentPeriodYears", "onchange", "pU.ps." + scriptName + ".createdates()"});
                    // Frequency values are periods per year (12, 4, 2, 1); the script multiplies
                    // them by the year count to get the number of instalments.
                    AppHelper.appendLabeledHtml(outputBuffer, session, AppHelper.translateLabel(session, "Repayment Frequency"), "     <select class=\"form-control\" name=\"Frequency\" id=\"" + scriptName + "Frequency\" onchange=\"pU.ps." + scriptName + ".createdates()\">"
                            + "<option value=\"12\" " + (rs.getInt("Frequency") == 12 ? " selected" : "") + " >" + AppHelper.translateLabel(session, "Monthly") + "</option>"
                            + "<option value=\"4\" " + (rs.getInt("Frequency") == 4 ? " selected" : "") + " >" + AppHelper.translateLabel(session, "Quarterly") + "</option>"
                            + "<option value=\"2\" " + (rs.getInt("Frequency") == 2 ? " selected" : "") + " >" + AppHelper.translateLabel(session, "Bi-Annually") + "</option>"
                            + "<option value=\"1\"" + (rs.getInt("Frequency") == 1 ? " selected" : "") + " >" + AppHelper.translateLabel(session, "Yearly") + "</option>"
                            + "     </select>");
                    AppHelper.appendAmountInput(outputBuffer, session, "PeriodicPayment", rs.readDouble("PeriodicPayment"), session.getCurrencyHtmlEntity(), AppHelper.translateLabel(session, "Periodic Payment Amount"), false, scriptName, new String[]{"id", scriptName + "PeriodicPayment", "onchange", "pU.ps." + scriptName + ".createdates()"});
                    // Read-only because createdates fills it as the sum of each period's rounded
                    // interest.
                    AppHelper.appendAmountInput(outputBuffer, session, "InterestTotal", rs.readDouble("InterestTotal"), session.getCurrencyHtmlEntity(), AppHelper.translateLabel(session, "Total Interest Payable"), false, scriptName, new String[]{"id", scriptName + "InterestTotal", "readonly", "readonly"});
                    // Shown as principal plus stored total interest; createdates later overwrites
                    // it with periodic payment times the number of periods.
                    AppHelper.appendAmountInput(outputBuffer, session, "TotalPayments", rs.readDouble("Amount") + rs.readDouble("InterestTotal"), session.getCurrencyHtmlEntity(), AppHelper.translateLabel(session, "Total Amount Payable"), false, scriptName, new String[]{"id", scriptName + "TotalPayments", "readonly", "readonly"});

                    AppHelper.appendRaw(outputBuffer, "<div class=\"callout callout-info\" ><p>" + AppHelper.translateLabel(session, "Amortization Schedule") + "</p></div>");
                    AppHelper.appendRaw(outputBuffer, "<table id=\"" + scriptName + "table1\" class=\"table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th>" + AppHelper.translateLabel(session, "SN") + "</th>"
                            + "<th>" + AppHelper.translateLabel(session, "Date") + "</th>"
                            + "<th>" + AppHelper.translateLabel(session, "Interest") + "</th>"
                            + "<th>" + AppHelper.translateLabel(session, "Principal") + "</th>"
                            + "<th>" + AppHelper.translateLabel(session, "Balance") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                    // Stored schedule rows are listed with editable date and amount inputs named
                    // like the ones the save branch reads, so resubmitting without recalculating
                    // keeps them.
                    ResultSetWrapper rs1 = db.query("select * from `loans_amort` where `LoanID`=" + rs.getString("ID"));
                    int bn = 0;
                    // The balance column starts from the loan amount and drops by the principal
                    // share of each instalment.
                    double remaining = rs.readDouble("Amount");
                    double pPayment = rs.readDouble("PeriodicPayment");
                    while (rs1.next()) {
                        final StringBuilder insertedHtml = new StringBuilder();
                        double prI = rs1.readDouble("Amount");
                        // The stored row amount is treated as the interest part, so principal is
                        // the periodic payment minus it: e.g. amount 1000, payment 100, stored 10
                        // gives principal 90 and balance 910.
                        remaining -= (pPayment - prI);
                        insertedHtml.append("<tr><td>").append(++bn).append("</td>");
                        insertedHtml.append("<td>").append("<input type='date' name='AmorDate[]' value='").append(rs1.getString("AmortizationDate")).append("' />").append("</td>");
                        insertedHtml.append("<td><input type='number' name='AmoAmount[]' value='").append(rs1.getString("Amount")).append("' onchange='pU.ps.").append(scriptName).append(".amountchange(this)' />").append("</td>");
                        insertedHtml.append("<td>").append(AppHelper.formatQuantity((pPayment - prI))).append("</td>");
                        insertedHtml.append("<td>").append(AppHelper.formatQuantity(remaining)).append("</td>");
                        insertedHtml.append("</tr>");
                        AppHelper.appendRaw(outputBuffer, insertedHtml.toString());
                    }
                    rs1.refreshRows();

                    // createdates stops if amount, rate or years is 0, otherwise uses pmt for the
                    // payment per period at rate/100/frequency over years×frequency periods, and
                    // rounds it to cents. For each period it sets the due date by adding whole
                    // months (step 1, 3 or 6) or years to the loan date, takes interest as balance
                    // times rate, rounded, and subtracts payment minus interest from the balance.
                    // Example: 1000 at 12% monthly gives rate 0.01 and first interest 10. Each
                    // row's AmoAmount[] holds that interest; resetform empties the table and hides
                    // the block.
                    AppHelper.appendRaw(outputBuffer, "</tbody></table><script type=\"text/javascript\">  pU.ps." + scriptName + ".createdates=function(){"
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
                            + "};\n" + " pU.ps." + scriptName + ".resetform=function()\n"
                            + "{\n"
                            + "var tabl=$('#" + scriptName + "table1 >tbody');"
                            + "tabl.empty();"
                            + "$('#" + scriptName + "amortizationinfo').hide();"
                            + "};"
                            + "</script> \n" + "</div>");
                    // The standard footer closes the form, after the schedule block and its
                    // script.
                    AppHelper.defaultDataEntryFormFooter(outputBuffer, session, scriptName);
                    rs.refreshRows();
                } else {
                    // Shown when the query returns no row, a blank ID, or a Status of 0.
                    session.setFooterBuffer("Loan Record Not Found, Or you cannot edit this Loans Record");
                    rs.refreshRows();
                }
            }
        }

        // Runs for every mode, wrapping whatever the branch wrote under the translated page title.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translateLabel(session, "Edit Loan"), outputBuffer, rpMode);
    }

    // The name returned here is also what the save branch passes when logging SQL errors.
    @Override
    public String getServletInfo() {
        return "Fin_LoanEdit";
    }

    // Puts a backslash in front of backslash, single and double quotes, and replaces NUL, newline,
    // carriage return and Ctrl-Z with their backslash escape sequences; every other character is
    // copied unchanged. Null input returns null rather than an empty string. For example, O'Brien
    // becomes O\'Brien, so it can sit inside the single-quoted values built above.
    private static String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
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
}
