/*
 * Produces a cash flow statement for one period as an HTML table. In modes 1 to 3, renderPage
 * settles the start and stop dates and rejects a period whose stop falls before its start. It then
 * builds the operating section from writeNetIncome plus the period movement of several account
 * types and accounts, each added to or subtracted from a running total. The section subtotals, the
 * net change and the beginning and ending cash balances follow. Any mode other than 1 to 5 shows
 * the period picker and a description field, and writeOutput sends the buffer at the end.
 */
package app.ledger;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DatePeriodList;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Calendar;
import java.util.GregorianCalendar;

@WebServlet(name = "Account_CashFlow", urlPatterns = {"/Account_CashFlow", "/Account_CashFlow.jsp"})
public class AccountCashFlowServlet extends AccountingReport {


    @Override
    public String getServletInfo() {
        return "Account_CashFlow";
    }

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, final DbConnector db,
                           SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "512", true);
        String postReplyURL = AppHelper.getScriptName(request);
        String savedTitle = null;
        StringBuilder request_buff = new StringBuilder();
        String startDate, stopDate;
        int formMode = AppHelper.getIntParam(request, "rpMode");
        switch (formMode) {
            case 1:
            case 2:
            case 3:
                // These request dates are the ones used when at most one period end is saved.
                startDate = AppHelper.startDate(request, settings);//get start date from request
                stopDate = AppHelper.stopDate(request, settings);//get stop date from request
                // With more than one saved period end, the stopDate parameter picks the period,
                // and its start is the next entry in the list plus one day, replacing the dates
                // read above. indexOf returns -1 for a date not in the list, which makes entry 0
                // the start.
                if (settings.periodEndDates.size() > 1) {
                    stopDate = AppHelper.getDateValue(request, settings, "stopDate");
                    startDate = settings.periodEndDates.get(settings.periodEndDates.indexOf(stopDate) + 1);//add one day to startdate
                    startDate = DatePeriodList.addDays(startDate, 1, db);
                }
                // Clipping happens before the order check, so a period that begins after today
                // ends up with its stop before its start and takes the error branch below.
                String today = AppHelper.currentDate();
                if (DatePeriodList.isBefore(today, stopDate)) {// Make sure the stop date does not go beyond today
                    stopDate = today;
                }
                if (DatePeriodList.isBefore(stopDate, startDate)) {
                    // The message goes into the footer buffer before appendErrorMessage, and no
                    // table is built for this request.
                    settings.setFooterBuffer("Period's startdate should be less than its end date");
                    AppHelper.appendErrorMessage(request_buff, settings);
                } else {
                    // The description is request text placed straight into the heading markup, so
                    // it is HTML-escaped first.
                    savedTitle = AppHelper.escapeHtml(AppHelper.getStringParam(request, "Description"));

                    AppHelper.appendHtml(request_buff, "<h3 class='underline'>" + AppHelper.translate(settings, "Period") + ": " + savedTitle + " <em>" + startDate
                            + " to " + stopDate + "</em></h3>" + "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >" + "<tbody>");
                    double total = 0, net_income = 0, amount = 0;
                    // Only the returned figure is used here; net income seeds the running total
                    // that each operating row then adjusts.
                    net_income = this.writeNetIncome(null, db, settings, startDate, stopDate, false);
                    total = total + net_income;
                    AppHelper.appendHtml(request_buff, "<tr><td class='bold2' colspan='3' >" + AppHelper.translate(settings, "Cash Flow from Operating Activities") + "</td></tr>");
                    if (net_income != 0) {
                        AppHelper.appendHtml(request_buff, "<tr><td class='in20'>" + AppHelper.translate(settings, "Net Income") + ": </td><td class='bold'>"
                                + AppHelper.formatAmountHtml(net_income, settings.getCurrencyHtmlEntity()) + "</td><td></td></tr>");
                    }
                    // Element 0 of each returned array is the figure used for the period. Rows
                    // added to the total print plain, and rows subtracted from it are wrapped in
                    // parentheses.
                    amount = this.getAccountTypeBalances(1, db, 20, startDate, stopDate)[0];
                    total = total + amount;
                    // A zero amount hides only its row; adding zero leaves the total as it was, so
                    // hidden rows never change the subtotal.
                    if (amount != 0) {
                        AppHelper.appendHtml(request_buff, "<tr><td class='in20'>" + AppHelper.translate(settings, "Depreciation Expense") + ": </td><td class='bold'>"
                                + AppHelper.formatAmountHtml(amount, settings.getCurrencyHtmlEntity()) + "</td><td></td></tr>");
                    }
                    amount = this.getAccountTypeBalances(1, db, 21, startDate, stopDate)[0];
                    total = total + amount;
                    if (amount != 0) {
                        AppHelper.appendHtml(request_buff, "<tr><td class='in20'>" + AppHelper.translate(settings, "Amortization Expense") + ": </td><td class='bold'>"
                                + AppHelper.formatAmountHtml(amount, settings.getCurrencyHtmlEntity()) + "</td><td></td></tr>");
                    }
                    amount = this.getAccountBalances(1, db, 20, startDate, stopDate)[0];
                    total = total + amount;
                    if (amount != 0) {
                        AppHelper.appendHtml(request_buff, "<tr><td class='in20'>" + AppHelper.translate(settings, "Loss on Disposal of Assets") + ": </td><td class='bold'>"
                                + AppHelper.formatAmountHtml(amount, settings.getCurrencyHtmlEntity()) + "</td><td></td></tr>");
                    }
                    // From here the sign flips: the gain and the next three changes are
                    // subtracted. For example, net income 1000, depreciation 200 and a receivables
                    // change of 300 give 1000 + 200 - 300 = 900 before the remaining rows.
                    amount = this.getAccountBalances(1, db, 19, startDate, stopDate)[0];
                    total = total - amount;
                    if (amount != 0) {
                        AppHelper.appendHtml(request_buff, "<tr><td class='in20'>" + AppHelper.translate(settings, "Gain on Disposal of Assets") + ": </td><td class='bold'>("
                                + AppHelper.formatAmountHtml(amount, settings.getCurrencyHtmlEntity()) + ")</td><td></td></tr>");
                    }
                    amount = this.getAccountTypeBalances(1, db, 4, startDate, stopDate)[0];//Receivables
                    total = total - amount;
                    if (amount != 0) {
                        AppHelper.appendHtml(request_buff, "<tr><td class='in20'>" + AppHelper.translate(settings, "Change in  Receivables") + ": </td><td class='bold'>("
                                + AppHelper.formatAmountHtml(amount, settings.getCurrencyHtmlEntity()) + ")</td><td></td></tr>");
                    }
                    amount = this.getAccountTypeBalances(1, db, 2, startDate, stopDate)[0];//Current Assets
                    total = total - amount;
                    if (amount != 0) {
                        AppHelper.appendHtml(request_buff, "<tr><td class='in20'>" + AppHelper.translate(settings, "Change in  Current Assets") + ": </td><td class='bold'>("
                                + AppHelper.formatAmountHtml(amount, settings.getCurrencyHtmlEntity()) + ")</td><td></td></tr>");
                    }
                    amount = this.getAccountTypeBalances(1, db, 5, startDate, stopDate)[0];//Prepayment
                    total = total - amount;
                    if (amount != 0) {
                        AppHelper.appendHtml(request_buff, "<tr><td class='in20'>" + AppHelper.translate(settings, "Change in Prepayments") + ": </td><td class='bold'>("
                                + AppHelper.formatAmountHtml(amount, settings.getCurrencyHtmlEntity()) + ")</td><td></td></tr>");
                    }
                    // Payables and current liabilities go back to being added, so their rows print
                    // without parentheses.
                    amount = this.getAccountTypeBalances(1, db, 7, startDate, stopDate)[0];//Payable
                    total = total + amount;
                    if (amount != 0) {
                        AppHelper.appendHtml(request_buff, "<tr><td class='in20'>" + AppHelper.translate(settings, "Change in Payables") + ": </td><td class='bold'>"
                                + AppHelper.formatAmountHtml(amount, settings.getCurrencyHtmlEntity()) + "</td><td></td></tr>");
                    }
                    amount = this.getAccountTypeBalances(1, db, 8, startDate, stopDate)[0];//Currrent liabilities
                    total = total + amount;
                    if (amount != 0) {
                        AppHelper.appendHtml(request_buff, "<tr><td class='in20'>" + AppHelper.translate(settings, "Change in Current Liabilities") + ": </td><td class='bold'>"
                                + AppHelper.formatAmountHtml(amount, settings.getCurrencyHtmlEntity()) + "</td><td></td></tr>");
                    }
                    // The operating subtotal sits in the third column, and an empty ruled cell in
                    // the second separates it from the item amounts above.
                    AppHelper.appendHtml(request_buff, "<tr><td class='in10'>" + AppHelper.translate(settings, "Net Cash Flow from Operating Activities") + ": </td><td style='border-top: 2px solid #000;'></td><td class='bold bold2' >"
                            + AppHelper.formatAmountHtml(total, settings.getCurrencyHtmlEntity()) + "</td></tr>");
                    double investing = 0;
                    AppHelper.appendHtml(request_buff, "<tr><td class='bold2' colspan='3' >" + AppHelper.translate(settings, "Cash Flow from Investing Activities") + "</td></tr>");
                    AppHelper.appendHtml(request_buff, "<tr><td class='in10'>" + AppHelper.translate(settings, "Net Cash Flow from Investing Activities") + ": </td><td style='border-top: 2px solid #000;'></td><td class='bold bold2' >"
                            + AppHelper.formatAmountHtml(investing, settings.getCurrencyHtmlEntity()) + "</td></tr>");
                    double financing = 0;
                    AppHelper.appendHtml(request_buff, "<tr><td class='bold2' colspan='3' >" + AppHelper.translate(settings, "Cash Flow from Financing Activities") + "</td></tr>");
                    AppHelper.appendHtml(request_buff, "<tr><td class='in10'>" + AppHelper.translate(settings, "Net Cash Flow from Financing Activities") + ": </td><td style='border-top: 2px solid #000;'></td><td class='bold bold2' >"
                            + AppHelper.formatAmountHtml(financing, settings.getCurrencyHtmlEntity()) + "</td></tr>");
                    // The net change is the sum of the three section subtotals printed above it.
                    AppHelper.appendHtml(request_buff, "<tr><td colspan='2' class='bold2'>" + AppHelper.translate(settings, "Net Change in Cash") + ": </td><td class='bold bold2' style='border-top: 2px solid #000;'>"
                            + AppHelper.formatAmountHtml(total + investing + financing, settings.getCurrencyHtmlEntity()) + "</td></tr>");
                    // The first argument here is 0, unlike the 1 used for the operating rows. The
                    // labels below read element 1 as the opening balance and element 2 as the
                    // closing balance for type 6.
                    double[] balances = this.getAccountTypeBalances(0, db, 6, startDate, stopDate);

                    AppHelper.appendHtml(request_buff, "<tr><td colspan='2' class='bold2'>" + AppHelper.translate(settings, "Begining Balance of Cash and cash equivalents") + ": </td><td class='bold bold2' >"
                            + AppHelper.formatAmountHtml(balances[1], settings.getCurrencyHtmlEntity()) + "</td></tr>");
                    AppHelper.appendHtml(request_buff, "<tr><td colspan='2' class='bold2'>" + AppHelper.translate(settings, "Ending Balance of Cash and cash equivalents") + ": </td><td class='bold bold2' style='border-top: 2px solid #000;' >"
                            + AppHelper.formatAmountHtml(balances[2], settings.getCurrencyHtmlEntity()) + "</td></tr>");

                    // Closes the scroll div, table and tbody that were opened with the heading;
                    // only this non-error branch opens them.
                    AppHelper.appendHtml(request_buff, "</tbody></table></div>");
                }
                break;
            // Modes 4 and 5 leave the buffer empty, so writeOutput gets only its title.
            case 4:
            case 5:
                break;

            default:

                AppHelper.searchBox(request_buff, settings, postReplyURL);
                this.writePeriodHeader(request_buff, db, settings);
                // The placeholder suggests a year one less than the current calendar year, read
                // from a new GregorianCalendar when the page is built.
                AppHelper.appendLabeledTextInput(request_buff, settings, true, AppHelper.translate(settings, "Period Description"), "name", "Description", "value", "", "placeholder", "e.g " + (new GregorianCalendar().get(Calendar.YEAR) - 1) + " Fiscal Year");
                AppHelper.dataSearchBox(request_buff, settings, postReplyURL);
                break;
        }
        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "View") + " " + AppHelper.translate(settings, "Cash Flow Statement"),
                request_buff, formMode);
    }

}
