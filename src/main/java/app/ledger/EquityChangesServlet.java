/*
 * Builds a statement of changes in equity for one period. The default mode writes the inherited
 * period header plus a Description input. Modes 1 to 3 all render the same HTML table, and modes 4
 * and 5 produce no body. The end date is clamped to today, and a start that falls after the end
 * stops with an error. Opening balances, contributions, withdrawals and dividends come from
 * getAccountTypeBalances for fixed type codes, and net income comes from writeNetIncome. These
 * values are combined into equity, retained-earnings and total columns.
 */
package app.ledger;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DatePeriodList;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Account_EquityChanges
 *
 */
@WebServlet(name = "Account_EquityChanges", urlPatterns = {"/Account_EquityChanges", "/Account_EquityChanges.jsp"})
public class EquityChangesServlet extends AccountingReport {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "518", true);
        String theScript = AppHelper.getScriptName(request);

        StringBuilder bufferView = new StringBuilder();
        int theMode = AppHelper.getIntParam(request, "rpMode");
        switch (theMode) {
            case 1:
            case 2:
            case 3: {
                ResultSetWrapper rs = null;

                String fromDate = AppHelper.startDate(request, settings);
                String toDate = AppHelper.stopDate(request, settings);

                // With more than one configured period end date, the submitted stopDate is looked
                // up in the list and the start becomes one day after the entry at the next index.
                // With ends [E0, E1] and stopDate E0, indexOf gives 0, so fromDate is E1 plus one
                // day. If stopDate is not in the list, indexOf returns -1 and the first entry is
                // used.
                if (settings.periodEndDates.size() > 1) {
                    toDate = AppHelper.getDateParamValue(request, settings, "stopDate");
                    fromDate = DatePeriodList.addDays(settings.periodEndDates.get(1 + settings.periodEndDates.indexOf(toDate)), 1, db);
                }

                String strDate = AppHelper.todayDate();
                // An end date after today is pulled back to today, so balances are taken no
                // further than the current day.
                if (DatePeriodList.isBefore(strDate, toDate)) {
                    toDate = strDate;
                }
                // This check follows the today clamp, so a start later than today also fails here.
                // The break skips the table and leaves only the error message in the body.
                if (DatePeriodList.isBefore(toDate, fromDate)) {
                    settings.setFooterBuffer("Period's startdate should be less than its end date");
                    AppHelper.appendErrorMessage(bufferView, settings);
                    break;
                }
                // The description is HTML-escaped because it is echoed into the heading.
                String periodDesc = AppHelper.escapeHtml(AppHelper.getStringParam(request, "Description"));
                int viewCount = 0;

                AppHelper.appendHtml(bufferView, "<h3 class='underline'>" + AppHelper.translate(settings, "Period") + ": " + periodDesc + " <em>" + fromDate + " to " + toDate + "</em></h3>" + "<div  class=\"scrolldiv table-responsive\">" + "<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >" + "<tbody>");

                AppHelper.appendHtml(bufferView, "<tr><th></th><th>Equity</th><th>Retained Earnings</th><th>Total</th></tr>");

                // Net income over the same date range feeds the retained-earnings column and every
                // total below.
                double netIncome = writeNetIncome(null, db, settings, fromDate, toDate, false);

                //<editor-fold defaultstate="collapsed" desc="OPENING BALANCE">
                double[] sBalance = getAccountTypeBalances(0, db, 12, fromDate, toDate);
                // In each returned array, index 1 feeds the opening row and index 0 the in-period
                // row, for the type code passed as the third argument.
                double[] sRetained = getAccountTypeBalances(0, db, 16, fromDate, toDate);

                AppHelper.appendHtml(bufferView, "<tr><td>Opening Balance:</td><td>" + formatAmount(sBalance[1], settings) + "</td><td>" + formatAmount(sRetained[1], settings) + "</td><td>" + formatAmount(sBalance[1] + sRetained[1], settings) + "</td></tr>");

                //</editor-fold>
                //<editor-fold defaultstate="collapsed" desc="ADD CAPITAL">
                AppHelper.appendHtml(bufferView, "<tr><td>Additional Capital Contributions:</td><td class='in20'>" + formatAmount(sBalance[0], settings) + "</td><td></td><td class='in20'>" + formatAmount(sBalance[0], settings) + "</td></tr>");
                AppHelper.appendHtml(bufferView, "<tr><td>Add Net-Income:</td><td></td><td class='in20'>" + formatAmount(netIncome, settings) + "</td><td class='in20'>" + formatAmount(netIncome, settings) + "</td></tr>");

                // The equity total is opening plus contributions, and the retained total is
                // opening retained plus net income. For example, opening 1000, contributions 200,
                // retained 500 and net income 300 give 1200, 800 and 2000.
                AppHelper.appendHtml(bufferView, "<tr class='bold2'><td>Total:</td><td>" + formatAmount(sBalance[1] + sBalance[0], settings) + "</td><td>" + formatAmount(sRetained[1] + netIncome, settings) + "</td><td>" + formatAmount(sBalance[1] + sBalance[0] + sRetained[1] + netIncome, settings) + "</td></tr>");

                //</editor-fold>                    
                //<editor-fold defaultstate="collapsed" desc="DEDUCTIONS">
                double[] sWithdraw = getAccountTypeBalances(-1, db, 22, fromDate, toDate);
                // Deductions pass -1 as the first argument instead of 0, and only index 0 of each
                // result is used.
                double[] sDividend = getAccountTypeBalances(-1, db, 19, fromDate, toDate);

                AppHelper.appendHtml(bufferView, "<tr><td>Less Owners Withdrawals:</td><td class='in20'>" + formatAmount(sWithdraw[0], settings) + "</td><td></td><td class='in20'>" + formatAmount(sWithdraw[0], settings) + "</td></tr>");
                AppHelper.appendHtml(bufferView, "<tr><td>Less Dividends Paid:</td><td></td><td class='in20'>" + formatAmount(sDividend[0], settings) + "</td><td class='in20'>" + formatAmount(sDividend[0], settings) + "</td></tr>");
                // Closing subtracts withdrawals from equity and dividends from retained earnings.
                // Continuing the example with withdrawals 100 and dividends 50 gives 1100, 750 and
                // a total of 1850.
                AppHelper.appendHtml(bufferView, "<tr class='bold2'><td>Closing Balanace:</td><td>" + formatAmount(sBalance[1] + sBalance[0] - sWithdraw[0], settings) + "</td><td>" + formatAmount(sRetained[1] + netIncome - sDividend[0], settings) + "</td><td>" + formatAmount(sBalance[1] + sBalance[0] - sWithdraw[0] + sRetained[1] + netIncome - sDividend[0], settings) + "</td></tr>");

                //</editor-fold>

                AppHelper.appendHtml(bufferView, "</tbody></table></div>");
            }

            break;
            case 4:
            case 5:
                break;
            default: {
                AppHelper.writeHiddenFields(bufferView, settings, theScript);

                //<editor-fold defaultstate="collapsed" desc="HTML FORM">
                writePeriodHeader(bufferView, db, settings);
                // The placeholder suggests the previous calendar year, taken as the current year
                // minus one.
                AppHelper.appendLabeledInput(bufferView, settings, true, AppHelper.translate(settings, "Period Description"), "name", "Description", "value", "", "placeholder", "e.g " + (new GregorianCalendar().get(Calendar.YEAR) - 1) + " Fiscal Year");

                AppHelper.appendPagerControl(bufferView, settings, theScript, 0);
                //</editor-fold>
            }
            break;
        }

        //send output
        String pageTitle = AppHelper.translate(settings, "View") + " " + AppHelper.translate(settings, "Statement of Changes in Equity");
        AppHelper.writeOutput(request, response, db, settings, pageTitle, bufferView, theMode);

    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Account_EquityChanges";
    }

}
