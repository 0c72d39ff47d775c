/*
 * Builds a page that sets one balance sheet per accounting period side by side for comparison.
 * renderPage branches on the rpMode parameter. Modes 1 to 3 draw the comparison, modes 4 and 5 add
 * nothing, and any other value shows the search form with a toggle for listing individual
 * accounts. Each adjacent pair in settings.periodEndDates becomes one column, which
 * writeBalanceSheet draws into a shared buffer that writeOutput then sends.
 */
package app.ledger;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DatePeriodList;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Account_BalanceSheetCompare", urlPatterns = {"/Account_BalanceSheetCompare",
        "/Account_BalanceSheetCompare.jsp"})
public class AccountBalanceSheetCompareServlet extends BalanceSheetServlet {


    @Override
    public String getServletInfo() {
        return "Account_BalanceSheetCompare";
    }

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, final DbConnector db,
                           SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "513", true);
        String postReplyURL = AppHelper.getScriptName(request);
        StringBuilder request_buff = new StringBuilder();
        int formMode = AppHelper.getIntParam(request, "rpMode");
        switch (formMode) {
            case 1:
            case 2:
            case 3:
                // Find periods saved in database
                this.ensurePeriods(db, settings);
                // One pair of end dates gives one period, so at least two are needed. With zero or
                // one, this message is set, no columns are written and the switch is left.
                if (settings.periodEndDates.size() <= 1) {
                    settings.setOutputBuffer("Accounting Periods not enabled, so no comparison doable");
                    break;
                }
                // Only the value 1 from the ShowAccounts toggle passes true to writeBalanceSheet;
                // any other value, including an absent one, passes false.
                boolean showAll = (AppHelper.getIntOption(request, "ShowAccounts") == 1);
                String today = AppHelper.currentDate();
                AppHelper.appendHtml(request_buff, "<div class=\"row\">");
                // Entry count+1 gives the start and entry count gives the stop, so the pairing
                // expects each entry to be later than the one after it. For example, three end
                // dates give two columns; the first runs from the day after the second entry up to
                // the first entry.
                for (int count = 0; count < settings.periodEndDates.size() - 1; count++) {
                    String startDate = settings.periodEndDates.get(count + 1);
                    String stopDate = settings.periodEndDates.get(count);
                    startDate = DatePeriodList.addDays(startDate, 1, db);//add one day to startdate
                    if (DatePeriodList.isBefore(today, stopDate)) {// Make sure the stop date does not go beyond today
                        stopDate = today;
                    }
                    AppHelper.appendHtml(request_buff, "<div class=\"col-sm-4 col-md-3\">");
                    // A failed query is logged with the last query text, and the column's closing
                    // div below is still written.
                    try {
                        if (false) throw new SQLException();
                        this.writeBalanceSheet(request_buff, db, settings, showAll, startDate, stopDate);
                    } catch (SQLException ex) {
                        AppHelper.logSqlError(db.getLastQuery(), ex, settings, getServletInfo());
                    }
                    AppHelper.appendHtml(request_buff, "</div>");
                }
                AppHelper.appendHtml(request_buff, "</div>");
                break;
            case 4:
            case 5:
                break;

            default:
                AppHelper.searchBox(request_buff, settings, postReplyURL);
                AppHelper.appendToggleCheckbox(request_buff, settings, "ShowAccounts", "1",
                        "0", false, "Show Individual Accounts", null);
                AppHelper.dataSearchBoxWithMode(request_buff, settings, postReplyURL, 0);
                break;
        }
        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "Compare") + " " + AppHelper.translate(settings, "Balance Sheets"),
                request_buff, formMode);
    }

}
