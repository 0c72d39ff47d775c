/*
 * Shows a read-only sheet for one loan, chosen by the `ID` request parameter, after the session
 * and module "538" access checks. `rpMode` values 1 through 5 render nothing, and any other value
 * takes the detail branch. That branch loads the loan row through DefaultReport.buildLoanQuery and
 * writes its fields as table rows. For amortized loans it adds a schedule built from
 * `loans_amort`, working out the principal and remaining balance for each row. Every path ends in
 * writePage, which receives the body and `rpMode`.
 */
package app.loans;

import app.session.SessionSettings;

import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.AppHelper;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Fin_LoanDetails", urlPatterns = {"/Fin_LoanDetails", "/Fin_LoanDetails.jsp"})
public class LoanDetailsServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings ss) {
        AppHelper.checkSession(request, response, ss, dbConnector);
       
        // check module access
        AppHelper.checkModuleAccess(request, ss, dbConnector, "538", true);
        
        AppHelper.getScriptName(request);
        final StringBuilder body = new StringBuilder();
        // The same mode selects the branch below and is also passed on to writePage.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        // Modes 1 to 5 leave the body empty, so the page is written with no content.
        switch (rpMode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            default: {
                String ID = AppHelper.getParamString(request, "ID");

                // A blank ID queues an error and appends the messages into the body, but the
                // branch does not stop there. The lookup below still runs with the blank value.
                if (AppHelper.isBlank(ID)) {

                    ss.addErrorMessage(" Record not provided");
                    AppHelper.appendMessages(body, ss);
                }
                // The map is passed to buildLoanQuery, and "SELECT " is prefixed to its result, so
                // the builder supplies everything after that keyword.
                Map filters = new HashMap();
                filters.put("ID", ID);
                
                ResultSetWrapper rsV = dbConnector.query("SELECT " + DefaultReport.buildLoanQuery(filters));
                // With no matching row, the message is only queued on the session settings and
                // nothing is appended to the body. The break leaves the default block, and the
                // page is still written at the end.
                if (!rsV.next()) {
                    ss.addErrorMessage(AppHelper.translate(ss, "Record") + " " + " " + AppHelper.translate(ss, "not found"));
                    rsV.refreshRows();
                    break;
                }


                AppHelper.appendHtml(body, ""
                        + "<table class=\"table table-condensed table-striped\">"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(ss, "Loan ID") + ": </td>"
                        + "<td><span >" + rsV.getString("ID") + "</span></td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(ss, "Status") + ": </td>"
                        + "<td><span >"
                );
                // Only status 1 counts as active. Every other value, including unexpected ones,
                // displays as Disposed.
                if (rsV.getInt("Status") == 1) {
                    AppHelper.appendHtml(body, "Active");
                } else {
                    AppHelper.appendHtml(body, "Disposed");
                }
                // The free-text fields are passed through escapeHtml. The loan date combines the
                // DateLoaned value with the time-of-day part of the registration timestamp.
                // Amounts get the session's currency entity and two decimals.
                AppHelper.appendHtml(body, ""
                        + "</span>     </td></tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(ss, "Location Base") + ": </td>"
                        + "<td><span >" + AppHelper.escapeHtml(rsV.getString("OfficeLocation")) + "</span> </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(ss, "Source") + ": </td>"
                        + "<td><span >  " + AppHelper.escapeHtml(rsV.getString("Source")) + "</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(ss, "Remarks") + ": </td>"
                        + "<td><span >" + AppHelper.escapeHtml(rsV.getString("Remarks")) + "</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(ss, "Date Registered") + ": </td>"
                        + "<td><span >" + AppHelper.formatDateInZone(ss.timeZoneOffset, ss.getDateFormat(), rsV.getString("DateTime")) + "</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(ss, "Registered By") + ": </td>"
                        + "<td><span > " + AppHelper.escapeHtml(rsV.getString("UserID")) + "</span>   </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + AppHelper.translate(ss, "Date of Loan") + ": </td>"
                        + "    <td><span >" + AppHelper.formatDateValue(ss.timeZoneOffset, ss.getDateFormat(), rsV.getString("DateLoaned"), AppHelper.timePart(rsV.getString("DateTime"))) + "</span> </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(ss, "Amount") + ": </td>"
                        + "<td><span >" + ss.getCurrencyHtmlEntity() + AppHelper.formatAmount(rsV.getRoundedDouble("Amount"), 2) + "</span> </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(ss, "Interest Rate(per annum)") + ": </td>"
                        + "<td><span > " + rsV.getString("InterestRate") + "%</span>   </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(ss, "Interest Amortized") + ": </td>"
                        + "<td>"
                        + "     <select disabled>"
                        + "<option value=\"0\""
                );

                // The disabled select marks the option that matches Amortized. A value other than
                // 0 or 1 leaves neither option selected.
                if (rsV.getInt("Amortized") == 0) {
                    AppHelper.appendHtml(body, " selected");
                }
                AppHelper.appendHtml(body, ""
                        + " >" + AppHelper.translate(ss, "NO") + "</option>"
                        + "<option value=\"1\""
                );
                if (rsV.getInt("Amortized") == 1) {
                    AppHelper.appendHtml(body, " selected");
                }
                AppHelper.appendHtml(body, ""
                        + " >" + AppHelper.translate(ss, "Yes") + "</option>"
                        + "     </select> "
                        + "</td>"
                        + "</tr>"
                );
                // Repayment details and the schedule appear only when Amortized is exactly 1.
                if (rsV.getInt("Amortized") == 1) {

                    String frequencyDesc = "";
                    // The codes 12, 4, 2 and 1 map to monthly, quarterly, bi-annual and yearly.
                    // Any other code leaves the description empty.
                    switch (rsV.getInt("Frequency")) {
                        case 12:
                            frequencyDesc = AppHelper.translate(ss, "Monthly");
                            break;
                        case 4:
                            frequencyDesc = AppHelper.translate(ss, "Quarterly");
                            break;
                        case 2:
                            frequencyDesc = AppHelper.translate(ss, "Bi-Annually");
                            break;

                        case 1:
                            frequencyDesc = AppHelper.translate(ss, "Yearly");
                            break;

                        default:
                    }

                    AppHelper.appendHtml(body, ""
                            + "<tr><td>" + AppHelper.translate(ss, "Repayment Period in years") + ": </td>"
                            + "<td><span >  " + rsV.getString("RepaymentPeriodYears") + "</span>     </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(ss, "Repayment Frequency") + ": </td>"
                            + "<td><span >  " + frequencyDesc + "</span>     </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(ss, "Periodic Payment Amount") + ": </td>"
                            + "<td><span >" + ss.getCurrencyHtmlEntity() + AppHelper.formatAmount(rsV.getRoundedDouble("PeriodicPayment"), 2) + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(ss, "Total Interest") + ": </td>"
                            + "<td><span >" + ss.getCurrencyHtmlEntity() + AppHelper.formatAmount(rsV.getRoundedDouble("InterestTotal"), 2) + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td colspan='2'>"
                            + "<h5>" + AppHelper.translate(ss, "Interest Amortization Chart") + "</h5>"
                            + "<table class=\"table table-condensed table-striped table-hover\">"
                            + "<thead>"
                            + "<tr>"
                            + "<th>" + AppHelper.translate(ss, "SN") + "</th>"
                            + "<th>" + AppHelper.translate(ss, "Date") + "</th>"
                            + "<th>" + AppHelper.translate(ss, "Interest") + "</th>"
                            + "<th>" + AppHelper.translate(ss, "Principal") + "</th>"
                            + "<th>" + AppHelper.translate(ss, "Value Left") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                    );

                    // The query has no ORDER BY, so the schedule rows and their running numbers
                    // follow the order the database returns them in.
                    ResultSetWrapper rsA = dbConnector.query("select * from `loans_amort` where `LoanID`=" + rsV.getString("ID"));
                    int s = 0;
                    // The balance starts at the full loan amount. For each row, that row's Amount
                    // is the interest, the periodic payment minus it is the principal, and the
                    // principal is subtracted from the balance. For example, with a loan of 1000,
                    // a payment of 100 and interest of 10, the principal is 90 and 910 is left.
                    // Interest of 9.1 on the next row gives a principal of 90.9 and leaves 819.1.
                    double Amt = rsV.getRoundedDouble("Amount");
                    double PeriodicPay = rsV.getRoundedDouble("PeriodicPayment");
                    while (rsA.next()) {
                      double pam = PeriodicPay - rsA.getRoundedDouble("Amount");
                      Amt -=pam;
                        // The pre-increment numbers the rows from 1. The interest cell formats the
                        // raw column string, while the principal and balance use the computed
                        // doubles.
                        AppHelper.appendHtml(body, ""
                                + "<tr><td>" + (++s) + "</td>"
                                + "<td>" + rsA.getString("AmortizationDate") + "</td>"
                                + "<td>" + AppHelper.formatDecimal(rsA.getString("Amount")) + "</td>"
                                + "<td>" + AppHelper.formatAmountPlain(pam) + "</td>"
                                + "<td>" + AppHelper.formatAmountPlain(Amt) + "</td>"
                                + "</tr>"
                        );
                    }
                    rsA.refreshRows();
                    AppHelper.appendHtml(body, ""
                            + "</tbody></table></td></tr>");
                }

                AppHelper.appendHtml(body, "</table>");

                AppHelper.appendHtml(body, "</div>                          ");
                rsV.refreshRows();
            }
        }
         // This also runs after the not-found break and for modes 1 to 5, so every request gets a
         // page under the translated title.
         AppHelper.writePage(request, response, dbConnector, ss, AppHelper.translate(ss, "View Loan Details"), body, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Admin_UserDetails";
    }

}
