/*
 * Renders a balance sheet as an HTML table for a date chosen in the request. renderPage checks the
 * session and module access, then uses rpMode to do one of three things: draw the search form,
 * work out a start and stop date and call writeBalanceSheet, or add nothing. writeBalanceSheet
 * reads the accounts of each AccountType group and takes each account's latest stored balance on
 * or before the stop date. It sums these into group subtotals and into totals for assets,
 * liabilities and equity. Equity also adds the period's net income from the inherited
 * writeNetIncome, which is why the start date is passed down. All output goes into one
 * StringBuilder that writeOutput sends with the page title.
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

/**
 * Both URL patterns map to this one servlet, so requests to either path get the same report.
 */
@WebServlet(name = "Account_BalanceSheet", urlPatterns = {"/Account_BalanceSheet", "/Account_BalanceSheet.jsp"})
public class BalanceSheetServlet extends AccountingReport {

    // Builds the page body in strb according to rpMode, then always hands strb to writeOutput with
    // a fixed title, whichever branch ran.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // The session and module checks run before any parameter is read or any query is made, so
        // the report is built only after they have been passed.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "513", true);

        // The script name is only used by the search form in the default branch, as the target the
        // form submits to.
        String jspPage = AppHelper.getScriptName(request);
        StringBuilder strb = new StringBuilder();

        // Modes 1 to 3 build the report, modes 4 and 5 add nothing, and every other value,
        // including whatever getIntParam returns when the parameter is absent, shows the search
        // form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        // Cases 1, 2 and 3 fall through to the same code, so all three produce the same report
        // body here; rpMode is still passed to writeOutput, which can treat them differently.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                // dat1 is declared but never read in this branch.
                String dat1 = null;
                String startDate = AppHelper.startDate(request, settings);
                String stopDate = AppHelper.stopDate(request, settings);

                // With more than one entry in periodEndDates, the chosen stop date wins and the start
                // date is derived from the list instead of the request's start parameter.
                if (settings.periodEndDates.size() > 1) {
                    //force balance sheet to display report as at date selected
                    stopDate = AppHelper.getDateParam(request, settings, "stopDate");
                    // The period start is taken from the periodEndDates entry that follows stopDate in
                    // the list, moved forward one day, so the report covers the period that ends
                    // on the chosen date.
                    startDate = DatePeriodList.addDays(settings.periodEndDates.get(settings.periodEndDates.indexOf(stopDate) + 1), 1, db);
                }
                // A stop date later than today is pulled back to today, so balances and net income
                // are never asked for beyond the current date.
                String todaysDateStr = AppHelper.nowDateString();
                if (DatePeriodList.isBefore(todaysDateStr, stopDate)) {
                    stopDate = todaysDateStr;
                }

                // This check comes after the today clamp, so a start date in the future also fails
                // it. In that case an error message is written in place of the report and no
                // queries are run.
                if (DatePeriodList.isBefore(stopDate, startDate)) {
                    settings.setFooterBuffer("Period's startdate should be less than its end date");
                    AppHelper.appendErrorMessage(strb, settings);
                } else {
                    // ShowAccounts equal to 1 adds a row for each account with a nonzero balance;
                    // any other value shows only headings, subtotals and totals.
                    writeBalanceSheet(strb, db, settings, AppHelper.getIntParam(request, "ShowAccounts") == 1, startDate, stopDate);
                }
                break;

            // Modes 4 and 5 leave strb empty, so writeOutput gets only the title and an empty
            // body.
            case 4:
            case 5:

                break;

            // The form shows the period picker from writePeriodHeader and a ShowAccounts toggle
            // that sends 1 when checked and 0 when not, then closes with mode 0.
            default: {
                AppHelper.searchBox(strb, settings, jspPage, new String[0]);
                writePeriodHeader(strb, db, settings);
                AppHelper.writeToggleCheckbox(strb, settings, "ShowAccounts", "1", "0", false, "Show Individual Accounts", null, new String[0]);
                AppHelper.searchBoxFooterWithMode(strb, settings, jspPage, 0);
                break;
            }
        }

        // Both parts of the title go through translate separately and are joined with a space.
        String str = AppHelper.translate(settings, "View") + " " + AppHelper.translate(settings, "Balance Sheet");
        // writeOutput receives rpMode too, so each branch above only has to fill strb.
        AppHelper.writeOutput(request, response, db, settings, str, strb, rpMode);
    }

    // Each group follows the same steps. List the accounts of one AccountType, then read each
    // account's newest account_bal row dated on or before asOfDateStr. Add its rounded balance to
    // the group subtotal, and print a subtotal row only when that subtotal is nonzero. Contra
    // groups are subtracted from their parent group. asOfDateStr is used in SQL and in the
    // heading; startDate is only passed on to writeNetIncome.
    public void writeBalanceSheet(StringBuilder strb, DbConnector db, SessionSettings settings, boolean showAccounts, String startDate, String asOfDateStr) {
        ResultSetWrapper rsw;
        // The date is escaped once here and reused in every balance query. Backslashes are doubled
        // and each single quote becomes two, so a value like a'b is sent as a''b inside the
        // quotes.
        String asOfDateSql = escapeSqlLiteral(asOfDateStr);

        AppHelper.appendRow(strb, "<h3 class='underline'>As at " + asOfDateStr + "</h3>"
                + "<div  class=\"scrolldiv table-responsive\">"
                + "<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"
                + "<tbody>");

        // subBalance holds the running sum of the current group and is reset before each group.
        // masterBalance holds the section total and is reset at the start of liabilities and again
        // at the start of equity.
        double subBalance = 0;
        double masterBalance = 0;

//=====================================ASSETS
        AppHelper.appendRow(strb, "<tr><td colspan='2'>" + AppHelper.translate(settings, "ASSETS") + ": </td></tr>");
        //Loop: Bank Accounts
        AppHelper.appendRow(strb, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Bank and Cash Accounts") + ": </td></tr>");
        // The rows from this query become the outer loop; a new query per account fetches its
        // balance, so the number of queries grows with the number of accounts.
        rsw = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=6");
        subBalance = 0;
        while (rsw.next()) {
            double myBalance = 0;
            // Ordering by Date descending with limit 1 picks the most recent balance snapshot on
            // or before the date. With snapshots for the 1st and the 20th of a month and an as-of
            // date of the 15th, the 1st's balance is used.
            ResultSetWrapper rsw2 = db.query("select  `Balance` from `account_bal` where `AccountID`= "
                    + rsw.getString("ID") + " and `Date`<='" + asOfDateSql + "' order by `Date` desc limit 1");
            // An account with no snapshot up to the date keeps myBalance at 0, adds nothing to the
            // subtotal and gets no row.
            if (rsw2.getRowCount() > 0) {
                rsw2.next();
                myBalance = rsw2.getRoundedDouble("Balance");
                subBalance += myBalance;
                rsw2.refreshRows();
            }
            // Zero balances are hidden even when accounts are shown, so an account whose stored
            // balance rounds to 0 does not appear.
            if (showAccounts && myBalance != 0) {
                AppHelper.appendRow(strb, "<tr><td class='in60'>" + AppHelper.escapeHtml(rsw.getString("Name") + " - " + rsw.getString("Code")) + "</td>"
                        + "<td>" + AppHelper.formatAmount(myBalance, settings.getCurrencyHtmlEntity()) + "</td>"
                        + "</tr>");
            }
        }
        // The group heading above is always printed, but the subtotal row appears only when
        // nonzero. Accounts that cancel out, such as 100 and -100, give no subtotal row even
        // though their account rows are shown.
        if (subBalance != 0) {
            AppHelper.appendRow(strb, "<tr><td class='in40'>" + AppHelper.translate(settings, "Total Bank and Cash Accounts") + ": </td><td class='bold'>" + AppHelper.formatAmount(subBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
        }
        // Each asset group adds to masterBalance right after its own loop, so masterBalance at the
        // Total ASSETS row is the sum of all asset groups, with contra groups already netted.
        masterBalance += subBalance;

        //Loop: Receivables Accounts
        AppHelper.appendRow(strb, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Receivables") + ": </td></tr>");
        // Same steps as the group above, for AccountType 4 accounts under the receivables heading.
        rsw = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=4");
        subBalance = 0;
        while (rsw.next()) {
            double myBalance = 0;
            ResultSetWrapper rsw2 = db.query("select  `Balance` from `account_bal` where `AccountID`= "
                    + rsw.getString("ID") + " and `Date`<='" + asOfDateSql + "' order by `Date` desc limit 1");
            if (rsw2.getRowCount() > 0) {
                rsw2.next();
                myBalance = rsw2.getRoundedDouble("Balance");
                subBalance += myBalance;
                rsw2.refreshRows();
            }
            if (showAccounts && myBalance != 0) {
                AppHelper.appendRow(strb, "<tr><td class='in60'>" + AppHelper.escapeHtml(rsw.getString("Name") + " - " + rsw.getString("Code")) + "</td><td>" + AppHelper.formatAmount(myBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
            }
        }
        if (subBalance != 0) {
            AppHelper.appendRow(strb, "<tr><td class='in40'>" + AppHelper.translate(settings, "Total Receivables") + ": </td><td class='bold'>" + AppHelper.formatAmount(subBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
        }
        masterBalance += subBalance;

        //Loop: Current Assets Accounts
        AppHelper.appendRow(strb, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Current Assets") + ": </td></tr>");
        // Same steps, for AccountType 2 accounts under the current assets heading.
        rsw = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=2");
        subBalance = 0;
        while (rsw.next()) {
            double myBalance = 0;
            ResultSetWrapper rsw2 = db.query("select  `Balance` from `account_bal` where `AccountID`= "
                    + rsw.getString("ID") + " and `Date`<='" + asOfDateSql + "' order by `Date` desc limit 1");
            if (rsw2.getRowCount() > 0) {
                rsw2.next();
                myBalance = rsw2.getRoundedDouble("Balance");
                subBalance += myBalance;
                rsw2.refreshRows();
            }
            if (showAccounts && myBalance != 0) {
                AppHelper.appendRow(strb, "<tr><td class='in60'>" + AppHelper.escapeHtml(rsw.getString("Name") + " - " + rsw.getString("Code")) + "</td><td>" + AppHelper.formatAmount(myBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
            }
        }
        if (subBalance != 0) {
            AppHelper.appendRow(strb, "<tr><td class='in40'>" + AppHelper.translate(settings, "Total Current Assets") + ": </td><td class='bold'>" + AppHelper.formatAmount(subBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
        }
        masterBalance += subBalance;

        //Loop: Prepayments Accounts
        AppHelper.appendRow(strb, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Prepayments") + ": </td></tr>");
        // Same steps, for AccountType 5 accounts under the prepayments heading.
        rsw = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=5");
        subBalance = 0;
        while (rsw.next()) {
            double myBalance = 0;
            ResultSetWrapper rsw2 = db.query("select  `Balance` from `account_bal` where `AccountID`= "
                    + rsw.getString("ID") + " and `Date`<='" + asOfDateSql + "' order by `Date` desc limit 1");
            if (rsw2.getRowCount() > 0) {
                rsw2.next();
                myBalance = rsw2.getRoundedDouble("Balance");
                subBalance += myBalance;
                rsw2.refreshRows();
            }
            if (showAccounts && myBalance != 0) {
                AppHelper.appendRow(strb, "<tr><td class='in60'>" + AppHelper.escapeHtml(rsw.getString("Name") + " - " + rsw.getString("Code")) + "</td><td>" + AppHelper.formatAmount(myBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
            }
        }
        if (subBalance != 0) {
            AppHelper.appendRow(strb, "<tr><td class='in40'>" + AppHelper.translate(settings, "Total Prepayments") + ": </td><td class='bold'>" + AppHelper.formatAmount(subBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
        }
        masterBalance += subBalance;

        //FIXED ASSETS----------------------------------
        //Loop: Fixed Assets Accounts
        AppHelper.appendRow(strb, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Fixed Assets") + ": </td></tr>");
        // Fixed assets are summed here and then reduced by the AccountType 15 contra group that
        // follows, before anything is added to masterBalance.
        rsw = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=1");
        subBalance = 0;
        while (rsw.next()) {
            double myBalance = 0;
            ResultSetWrapper rsw3 = db.query("select  `Balance` from `account_bal` where `AccountID`= "
                    + rsw.getString("ID") + " and `Date`<='" + asOfDateSql + "' order by `Date` desc limit 1");
            if (rsw3.getRowCount() > 0) {
                rsw3.next();
                myBalance = rsw3.getRoundedDouble("Balance");
                subBalance += myBalance;
                rsw3.refreshRows();
            }
            if (showAccounts && myBalance != 0) {
                AppHelper.appendRow(strb, "<tr><td class='in60'>" + AppHelper.escapeHtml(rsw.getString("Name") + " - " + rsw.getString("Code")) + "</td><td>" + AppHelper.formatAmount(myBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
            }
        }
        // subBalance2 keeps the fixed asset sum because subBalance is reused for the contra loop
        // next.
        double subBalance2 = subBalance;
        //Loop: Fixed Assets Contra Accounts
        rsw = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=15");
        subBalance = 0;
        while (rsw.next()) {
            double myBalance = 0;
            ResultSetWrapper rsw3 = db.query("select  `Balance` from `account_bal` where `AccountID`= "
                    + rsw.getString("ID") + " and `Date`<='" + asOfDateSql + "' order by `Date` desc limit 1");
            if (rsw3.getRowCount() > 0) {
                rsw3.next();
                myBalance = rsw3.getRoundedDouble("Balance");
                subBalance += myBalance;
                rsw3.refreshRows();
            }
            if (showAccounts && myBalance != 0) {
                // Contra amounts are shown in parentheses, as positive stored balances that are
                // subtracted below.
                AppHelper.appendRow(strb, "<tr><td class='in60'>" + AppHelper.escapeHtml(rsw.getString("Name") + " - " + rsw.getString("Code")) + "</td><td class='in40'>(" + AppHelper.formatAmount(myBalance, settings.getCurrencyHtmlEntity()) + ")</td></tr>");
            }
        }
        // Net fixed assets are the fixed sum minus the contra sum. For example, 10000 in fixed
        // assets and 2500 in contra accounts gives a Total Fixed Assets of 7500, and 7500 is what
        // masterBalance receives.
        subBalance2 -= subBalance;
        if (subBalance2 != 0) {
            AppHelper.appendRow(strb, "<tr><td class='in40'>" + AppHelper.translate(settings, "Total Fixed Assets") + ": </td><td class='bold'>" + AppHelper.formatAmount(subBalance2, settings.getCurrencyHtmlEntity()) + "</td></tr>");
        }
        masterBalance += subBalance2;

        //INTANGIBLE ASSETS----------------------------------
        //Loop: Intangible Assets Accounts
        AppHelper.appendRow(strb, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Intangible Assets") + ": </td></tr>");
        // Intangible assets repeat the fixed asset steps: AccountType 25 is summed and AccountType
        // 24 is subtracted.
        rsw = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=25");
        subBalance = 0;
        while (rsw.next()) {
            double myBalance = 0;
            ResultSetWrapper rsw3 = db.query("select  `Balance` from `account_bal` where `AccountID`= "
                    + rsw.getString("ID") + " and `Date`<='" + asOfDateSql + "' order by `Date` desc limit 1");
            if (rsw3.getRowCount() > 0) {
                rsw3.next();
                myBalance = rsw3.getRoundedDouble("Balance");
                subBalance += myBalance;
                rsw3.refreshRows();
            }
            if (showAccounts && myBalance != 0) {
                AppHelper.appendRow(strb, "<tr><td class='in60'>" + AppHelper.escapeHtml(rsw.getString("Name") + " - " + rsw.getString("Code")) + "</td><td>" + AppHelper.formatAmount(myBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
            }
        }
        // subBalance2 is overwritten here, so the fixed asset figure survives only through the
        // amount already added to masterBalance.
        subBalance2 = subBalance;
        //Loop: Intangible Assets Contra Accounts
        rsw = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=24");
        subBalance = 0;
        while (rsw.next()) {
            double myBalance = 0;
            ResultSetWrapper rsw3 = db.query("select  `Balance` from `account_bal` where `AccountID`= "
                    + rsw.getString("ID") + " and `Date`<='" + asOfDateSql + "' order by `Date` desc limit 1");
            if (rsw3.getRowCount() > 0) {
                rsw3.next();
                myBalance = rsw3.getRoundedDouble("Balance");
                subBalance += myBalance;
                rsw3.refreshRows();
            }
            if (showAccounts && myBalance != 0) {
                AppHelper.appendRow(strb, "<tr><td class='in60'>" + AppHelper.escapeHtml(rsw.getString("Name") + " - " + rsw.getString("Code")) + "</td><td class='in40'>(" + AppHelper.formatAmount(myBalance, settings.getCurrencyHtmlEntity()) + ")</td></tr>");
            }
        }
        // Net intangibles are the AccountType 25 sum minus the AccountType 24 sum. For example,
        // 4000 and 1000 give 3000.
        subBalance2 -= subBalance;
        if (subBalance2 != 0) {
            AppHelper.appendRow(strb, "<tr><td class='in40'>" + AppHelper.translate(settings, "Total Intangible Assets") + ": </td><td class='bold'>" + AppHelper.formatAmount(subBalance2, settings.getCurrencyHtmlEntity()) + "</td></tr>");
        }
        masterBalance += subBalance2;

        //Loop: NonCurrent Assets Accounts
        AppHelper.appendRow(strb, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Non-current Assets") + ": </td></tr>");
        // Same steps as the simple groups, for AccountType 3 under the non-current assets heading.
        rsw = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=3");
        subBalance = 0;
        while (rsw.next()) {
            double myBalance = 0;
            ResultSetWrapper rsw2 = db.query("select  `Balance` from `account_bal` where `AccountID`= "
                    + rsw.getString("ID") + " and `Date`<='" + asOfDateSql + "' order by `Date` desc limit 1");
            if (rsw2.getRowCount() > 0) {
                rsw2.next();
                myBalance = rsw2.getRoundedDouble("Balance");
                subBalance += myBalance;
                rsw2.refreshRows();
            }
            if (showAccounts && myBalance != 0) {
                AppHelper.appendRow(strb, "<tr><td class='in60'>" + AppHelper.escapeHtml(rsw.getString("Name") + " - " + rsw.getString("Code")) + "</td><td>" + AppHelper.formatAmount(myBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
            }
        }
        if (subBalance != 0) {
            AppHelper.appendRow(strb, "<tr><td class='in40'>" + AppHelper.translate(settings, "Total Non-current Assets") + ": </td><td class='bold'>" + AppHelper.formatAmount(subBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
        }
        // After this line masterBalance is the final asset total printed on the next row.
        masterBalance += subBalance;

//==========================================Total ASSETS
        AppHelper.appendRow(strb, "<tr><td class=''>" + AppHelper.translate(settings, "Total ASSETS") + ": </td><td class='bold bold2'>" + AppHelper.formatAmount(masterBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");

//=====================================LIABILITIES
        AppHelper.appendRow(strb, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        // The two blank rows only separate the sections visually.
        AppHelper.appendRow(strb, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        AppHelper.appendRow(strb, "<tr><td colspan='2'>" + AppHelper.translate(settings, "LIABILITIES") + ": </td></tr>");

        // The asset total is discarded here; it has already been printed and is not used in the
        // grand total further down.
        masterBalance = 0;
        //Loop: Current Liabilities Accounts
        AppHelper.appendRow(strb, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Current Liabilities") + ": </td></tr>");
        // Liabilities use the same steps for three groups: AccountType 8, 7 and 9, in that order.
        rsw = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=8");
        subBalance = 0;
        while (rsw.next()) {
            double myBalance = 0;
            ResultSetWrapper rsw2 = db.query("select  `Balance` from `account_bal` where `AccountID`= "
                    + rsw.getString("ID") + " and `Date`<='" + asOfDateSql + "' order by `Date` desc limit 1");
            if (rsw2.getRowCount() > 0) {
                rsw2.next();
                myBalance = rsw2.getRoundedDouble("Balance");
                subBalance += myBalance;
                rsw2.refreshRows();
            }
            if (showAccounts && myBalance != 0) {
                AppHelper.appendRow(strb, "<tr><td class='in60'>" + AppHelper.escapeHtml(rsw.getString("Name") + " - " + rsw.getString("Code")) + "</td><td>" + AppHelper.formatAmount(myBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
            }
        }
        if (subBalance != 0) {
            AppHelper.appendRow(strb, "<tr><td class='in40'>" + AppHelper.translate(settings, "Total Current Liabilities") + ": </td><td class='bold'>" + AppHelper.formatAmount(subBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
        }
        // Each liability subtotal is added to masterBalance whether or not its subtotal row was
        // printed.
        masterBalance += subBalance;
        //Loop: Payables Accounts
        AppHelper.appendRow(strb, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Payables") + ": </td></tr>");
        // Same steps, for AccountType 7 under the payables heading.
        rsw = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=7");
        subBalance = 0;
        while (rsw.next()) {
            double myBalance = 0;
            ResultSetWrapper rsw2 = db.query("select  `Balance` from `account_bal` where `AccountID`= "
                    + rsw.getString("ID") + " and `Date`<='" + asOfDateSql + "' order by `Date` desc limit 1");
            if (rsw2.getRowCount() > 0) {
                rsw2.next();
                myBalance = rsw2.getRoundedDouble("Balance");
                subBalance += myBalance;
                rsw2.refreshRows();
            }
            if (showAccounts && myBalance != 0) {
                AppHelper.appendRow(strb, "<tr><td class='in60'>" + AppHelper.escapeHtml(rsw.getString("Name") + " - " + rsw.getString("Code")) + "</td><td>" + AppHelper.formatAmount(myBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
            }
        }
        if (subBalance != 0) {
            AppHelper.appendRow(strb, "<tr><td class='in40'>" + AppHelper.translate(settings, "Total Payables") + ": </td><td class='bold'>" + AppHelper.formatAmount(subBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
        }
        masterBalance += subBalance;
        //Loop: NonCurrent Liabilities Accounts
        AppHelper.appendRow(strb, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Non-current Liabilities") + ": </td></tr>");
        // Same steps, for AccountType 9 under the non-current liabilities heading.
        rsw = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=9");
        subBalance = 0;
        while (rsw.next()) {
            double myBalance = 0;
            ResultSetWrapper rsw2 = db.query("select  `Balance` from `account_bal` where `AccountID`= "
                    + rsw.getString("ID") + " and `Date`<='" + asOfDateSql + "' order by `Date` desc limit 1");
            if (rsw2.getRowCount() > 0) {
                rsw2.next();
                myBalance = rsw2.getRoundedDouble("Balance");
                subBalance += myBalance;
                rsw2.refreshRows();
            }
            if (showAccounts && myBalance != 0) {
                AppHelper.appendRow(strb, "<tr><td class='in60'>" + AppHelper.escapeHtml(rsw.getString("Name") + " - " + rsw.getString("Code")) + "</td><td>" + AppHelper.formatAmount(myBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
            }
        }
        if (subBalance != 0) {
            AppHelper.appendRow(strb, "<tr><td class='in40'>" + AppHelper.translate(settings, "Total Non-current Liabilities") + ": </td><td class='bold'>" + AppHelper.formatAmount(subBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
        }
        masterBalance += subBalance;
        // fullTotal keeps the liabilities total because masterBalance is reset for equity, and the
        // final row needs both figures.
        double fullTotal = masterBalance;
//=====================================TOtal LIABILITIES
        AppHelper.appendRow(strb, "<tr><td class=''>" + AppHelper.translate(settings, "Total LIABILITIES") + ": </td><td class='bold bold2'>" + AppHelper.formatAmount(fullTotal, settings.getCurrencyHtmlEntity()) + "</td></tr>");

//=====================================EQUITY
        AppHelper.appendRow(strb, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        AppHelper.appendRow(strb, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        AppHelper.appendRow(strb, "<tr><td colspan='2'>" + AppHelper.translate(settings, "EQUITY") + ": </td></tr>");
        // The equity total is built from three sums and net income, with no separate subtotal rows
        // inside the section.
        masterBalance = 0;
//LOOP THROUGH EQUITY ACCOUNT------------------------------------
        rsw = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=12");
        subBalance = 0;

        while (rsw.next()) {
            double myBalance = 0;
            ResultSetWrapper rsw2 = db.query("select  `Balance` from `account_bal` where `AccountID`= "
                    + rsw.getString("ID") + " and `Date`<='" + asOfDateSql + "' order by `Date` desc limit 1");
            if (rsw2.getRowCount() > 0) {
                rsw2.next();
                myBalance = rsw2.getRoundedDouble("Balance");
                subBalance += myBalance;
                rsw2.refreshRows();
            }
            if (showAccounts && myBalance != 0) {
                AppHelper.appendRow(strb, "<tr><td class='in40'>" + AppHelper.escapeHtml(rsw.getString("Name") + " - " + rsw.getString("Code")) + "</td>"
                        + "<td>" + AppHelper.formatAmount(myBalance, settings.getCurrencyHtmlEntity()) + "</td>"
                        + "</tr>");
            }
        }

        //LOOP THROUGH ACCOUNTS ADDED TO EQUITY------------------------------------
        rsw = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where (`AccountType`=16 OR `AccountType`=23)");

        // Balances of AccountType 16 and 23 accounts are kept apart from subBalance so the contra
        // balances below can be netted against them alone.
        double equityAdditionsBalance = 0;
        while (rsw.next()) {
            double myBalance = 0;
            ResultSetWrapper rsw2 = db.query("select  `Balance` from `account_bal` where `AccountID`= "
                    + rsw.getString("ID") + " and `Date`<='" + asOfDateSql + "' order by `Date` desc limit 1");
            if (rsw2.getRowCount() > 0) {
                rsw2.next();
                myBalance = rsw2.getRoundedDouble("Balance");
                equityAdditionsBalance += myBalance;
                rsw2.refreshRows();
            }
            if (showAccounts && myBalance != 0) {
                AppHelper.appendRow(strb, "<tr><td class='in40'>" + AppHelper.escapeHtml(rsw.getString("Name") + " - " + rsw.getString("Code")) + "</td>"
                        + "<td>" + AppHelper.formatAmount(myBalance, settings.getCurrencyHtmlEntity()) + "</td>"
                        + "</tr>");
            }
        }

        //Loop: Contra EQUITY Accounts
        rsw = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where (`AccountType`=19 OR `AccountType`=22)");
        // Balances of AccountType 19 and 22 accounts are summed here and later subtracted; their
        // rows are shown in parentheses like the other contra groups.
        double contraEquityBalance = 0;
        while (rsw.next()) {
            double myBalance = 0;
            ResultSetWrapper rsw2 = db.query("select  `Balance` from `account_bal` where `AccountID`= "
                    + rsw.getString("ID") + " and `Date`<='" + asOfDateSql + "' order by `Date` desc limit 1");
            if (rsw2.getRowCount() > 0) {
                rsw2.next();
                myBalance = rsw2.getRoundedDouble("Balance");
                contraEquityBalance += myBalance;
                rsw2.refreshRows();
            }
            if (showAccounts && myBalance != 0) {
                AppHelper.appendRow(strb, "<tr><td class='in40'>" + AppHelper.escapeHtml(rsw.getString("Name") + " - " + rsw.getString("Code")) + "</td><td class='in40'>(" + AppHelper.formatAmount(myBalance, settings.getCurrencyHtmlEntity()) + ")</td></tr>");
            }
        }

        // For example, 2000 in additions and 500 in contra accounts gives 1500 for this part of
        // equity.
        subBalance2 = equityAdditionsBalance - contraEquityBalance;

        //Loop: NET INCOME EQUITY
        double netIncome = writeNetIncome(null, db, settings, startDate, asOfDateStr, false);   //net income for the period
        // writeNetIncome is given no builder here and only its returned value is used, so this row
        // is the only place the period's earnings appear on the page. Net income covers startDate
        // to asOfDateStr, while every other figure is a balance as at asOfDateStr.
        if (showAccounts && netIncome != 0) {
            AppHelper.appendRow(strb, "<tr><td class='in40'>" + AppHelper.translate(settings, "Period's Earnings/Net-Income") + "</td>"
                    + "<td>" + AppHelper.formatAmount(netIncome, settings.getCurrencyHtmlEntity()) + "</td>"
                    + "</tr>");
        }
        // For example, 50000 in equity accounts, 1500 in net additions and 3000 in net income give
        // a Total EQUITY of 54500.
        masterBalance += subBalance + subBalance2 + netIncome;
        //=====================================Total EQUITY
        AppHelper.appendRow(strb, "<tr><td class=''>" + AppHelper.translate(settings, "Total EQUITY") + ": </td><td class='bold bold2'>" + AppHelper.formatAmount(masterBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");
        //=====================================Total LIABILITIES and EQUITY
        AppHelper.appendRow(strb, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        // The final figure adds the liabilities total from fullTotal to the equity total. With
        // 20000 in liabilities and the 54500 above, it shows 74500.
        AppHelper.appendRow(strb, "<tr><td class=''>" + AppHelper.translate(settings, "Total LIABILITIES and EQUITY") + ": </td><td class='bold bold2'>" + AppHelper.formatAmount(fullTotal + masterBalance, settings.getCurrencyHtmlEntity()) + "</td></tr>");

        AppHelper.appendRow(strb, "</tbody></table></div>");
        // This refreshRows call is on the last accounts query, the contra equity group.
        rsw.refreshRows();

    }

    // Only backslashes and single quotes are changed, so the result is meant to sit inside single
    // quotes in SQL; a null input returns null unchanged.
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // Returns the same name the servlet is registered under in the annotation above.
    @Override
    public String getServletInfo() {
        return "Account_BalanceSheet";
    }
}
