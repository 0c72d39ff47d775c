/*
 * Builds an HTML table of one day's financial totals per currency for the dashboard. renderPage
 * first checks the session and module privileges, then reads the user, location and date filters
 * from the request and expands them into date-and-location clauses. Those clauses go into a single
 * UNION query over quotation, invoice, receipt, journal, expense, banked-cash, withdrawal and
 * payment-voucher tables, and the outer query sums the branches per currency. Each result row
 * becomes a table row of linked totals plus a computed cash balance. The HTML is held in a
 * StringBuilder and written to the response only after the content type and optional cache headers
 * are set.
 */
package app.dashboard;

import app.db.DbConnector;
import java.io.IOException;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Maps both the plain path and a ".jsp"-suffixed path to this servlet, so either URL reaches the
 * same renderer; the name matches the string returned by getServletInfo.
 */
@WebServlet(name = "Dash_DFinSummary", urlPatterns = {"/Dash_DFinSummary", "/Dash_DFinSummary.jsp"})
public class FinancialSummaryServlet extends BaseServlet {

    // Overrides the base servlet's page hook. The whole page goes into a StringBuilder and is
    // written in one call at the end, so nothing reaches the client until the query has been read
    // through.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
			   SessionSettings session) throws IOException {
        // The session and privilege checks come before any request parameter is read or any query
        // runs; the level argument is passed through to AppHelper unchanged.
        AppHelper.checkSession(request, response, session, db, 2);

        // Privileges are passed as one comma-separated string; access 52 is tested again below to
        // decide whether a caller-supplied Date is honoured.
        AppHelper.checkModulePrivilege(request, session, db, "51,52", false, false);

        // Collects the table markup across the header, the row loop and the footer before it is
        // written out.
        StringBuilder builder = new StringBuilder();

        String scriptName = AppHelper.getScriptName(request);
        // Starts as null so that when the Date branch below is skipped, the blank check falls
        // through to today's date.
        String date = null;
        String userID = "";
        // The parameter is read twice, once to test and once to keep; an absent or empty value
        // leaves userID as "", which turns off every user filter in the query and leaves the
        // UserID link parameters empty.
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID"))) {
            userID = AppHelper.getRequestValue(request, "UserID");
        }
        // the user id is placed unquoted into the SQL, so only plain digits are accepted
        if (!userID.matches("\\d+")) {
            userID = "";
        }
        // Default location comes from the shared location filter; it may be blank, and a blank
        // value means all locations.
        String locationID = AppHelper.locationFilter(request, session, db);
        // Any non-empty "l" parameter replaces that default with the session's own location id;
        // concatenating "" turns the id into the String the clauses expect.
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "l"))) {
            locationID = session.getLocationId() + "";
        }

        // Set to 1 when an "sd" parameter is present. It only decides whether the first column
        // shows the date or stays hidden, and the header and each row must test it the same way.
        int searchEnabled = 0;

        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "sd"))) {
            searchEnabled = 1;
        }

        // Appended to all four date clauses below, so the location narrows every union branch
        // alike; an empty string leaves the branches unfiltered by location.
        String locationSQL;
        if (AppHelper.isNotBlank(locationID)) {
            locationSQL = " and `LocationID`='" + locationID + "'";
        } else {
            locationSQL = "";
        }

        // Only callers with access 52 may choose a date; everyone else always gets the current
        // date from the fallback below.
        if (session.isAccessAllowed(52)) {
            if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Date"))) {
                date = AppHelper.dateValueIfPresent(request, session, "Date");
            }
        }
        // Blank covers both the null left when the Date branch is skipped and an empty result from
        // dateValueIfPresent.
        if (AppHelper.isBlank(date)) {

            date = AppHelper.nowDateString();
        }

        // Used by the quotation (`invoicep`), invoice, receipt, journal and expense branches.
        // Quotation and invoice totals add Total, Vat and CTax. Receipts are summed three ways:
        // all rows, PaymentMode '0' as cash received, and PaymentMode '1' as paid to bank.
        // Journals filter the user on Issuedby rather than UserID.
        String SQLTimeLine;

        // A date equal to "UTC_DATE()", in any letter case, is left unquoted so the database
        // evaluates it as a function, giving " and `DateTime`=UTC_DATE() "; any other value goes
        // inside single quotes as a date literal. The same choice is repeated for each date column
        // below.
        if (AppHelper.equalsIgnoreCaseSafe(date, "UTC_DATE()")) {
            SQLTimeLine = " and `DateTime`=" + date + " " + locationSQL;
        } else {
            SQLTimeLine = " and `DateTime`='" + date + "' " + locationSQL;
        }
        // Only the `bankedcash` branch uses this clause, which keeps Approved rows with FundSource
        // 0. Expenses use SQLTimeLine instead, with Approved 1 and FundFrom 0 for cash or 1 for
        // bank.
        String SQLTimeLineExpenses;

        if (AppHelper.equalsIgnoreCaseSafe(date, "UTC_DATE()")) {
            SQLTimeLineExpenses = " and `DateCashReceived`=" + date + " " + locationSQL;
        } else {
            SQLTimeLineExpenses = " and `DateCashReceived`='" + date + "' " + locationSQL;
        }
        // Used only by the `bankwithdraws` branch, whose sole conditions are this date clause and
        // the optional user filter.
        String SQLTimeLineBank;

        if (AppHelper.equalsIgnoreCaseSafe(date, "UTC_DATE()")) {
            SQLTimeLineBank = " and `DateWithDrawn`=" + date + " " + locationSQL;
        } else {
            SQLTimeLineBank = " and `DateWithDrawn`='" + date + "' " + locationSQL;
        }
        // Used by both `pvoucher` branches: approved vouchers with Mode '0' sum into TotalPVCash,
        // and those with any other Mode sum into TotalPVBank.
        String SQLTimeLinePV;

        if (AppHelper.equalsIgnoreCaseSafe(date, "UTC_DATE()")) {
            SQLTimeLinePV = " and `Date`=" + date + " " + locationSQL;
        } else {
            SQLTimeLinePV = " and `Date`='" + date + "' " + locationSQL;
        }

        // Each UNION branch selects Currency and the same thirteen columns in the same order,
        // filling only its own column and zeroing the rest, so the outer per-currency sums keep
        // each source in its own column. The `where 1 >0` predicates let the clauses that start
        // with " and" be appended unchanged. Plain UNION drops duplicate rows, but rows from
        // different branches can only match when both sums are zero, so no total changes. A
        // currency found in any one source yields one output row.
        String SQL = " select \t\t\t`Currency`"
                + "\t\t\t,ifnull(sum( `Data`.`TotalQuotations` ),0) AS `TotalQuotations`"
                + "\t\t\t,ifnull(sum( `Data`.`TotalInvoices` ),0) AS `TotalInvoices`"
                + "\t\t\t,ifnull(sum(`Data`.`TotalReceipts`),0) AS `TotalReceipts`"
                + "\t\t\t,ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`"
                + "\t\t\t,ifnull(sum(`Data`.`TotalPaidToBank`),0) AS `TotalPaidToBank`"
                + "\t\t\t,ifnull(sum( `Data`.`TotalCreditJournals` ),0) AS `TotalCreditJournals`"
                + "\t\t\t,ifnull(sum(`Data`. `TotalDebitJournals` ) ,0) AS `TotalDebitJournals`"
                + "\t\t\t,ifnull(sum( `Data`.`TotalExpenses` ) ,0) AS `TotalExpenses` "
                + "\t\t\t,ifnull(sum( `Data`.`TotalExpensesBank` ),0) as `TotalExpensesBank` "
                + "\t\t\t,ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`"
                + "\t\t\t\t,ifnull(sum( `Data`.`TotalBankWithdrawn`),0)  as `TotalBankWithdrawn`"
                + "\t\t\t\t\t\t\t\t,ifnull(sum( `Data`.`TotalPVCash`),0)  as `TotalPVCash`"
                + "\t\t\t\t,ifnull(sum( `Data`.`TotalPVBank`),0)  as `TotalPVBank`"
                + "\t\t\t\t\t from (\n"
                + "\t\t\t                      select                       `Currency`"
                + "\t\t\t,ifnull(sum( `Total` + `Vat`+`CTax` ) ,0) AS `TotalQuotations` "
                + "\t\t\t,0 AS `TotalInvoices`"
                + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,0 AS `TotalExpenses` "
                + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t,0 AS `TotalBankedCash`     ,0 AS `TotalBankWithdrawn`"
                + "\t\t\t\t\t\t\t\t\t\t\t,0 AS `TotalPVCash`   \t\t        ,0 AS `TotalPVBank`"
                + "\t\t\t\t\t\t\t\t\t\t\tFROM `invoicep`"
                + "\t\t\twhere 1 >0 " + SQLTimeLine + (AppHelper.isNotBlank(userID) ? " and `UserID`=" + userID + "" : "")
                + "\t\t\tGROUP BY `Currency`"
                + "\n"
                + "\t\t\t" + "                      union  select "
                + "                      `Currency`"
                + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,ifnull(sum( `Total` + `Vat`+`CTax` ) ,0) AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,0 AS `TotalExpenses` "
                + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t,0 AS `TotalBankedCash` " + "    ,0 AS `TotalBankWithdrawn`\t\t\t\t\t\t\t\t"
                + "\t\t\t,0 AS `TotalPVCash` "
                + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                + "\t\t\tFROM `invoice`"
                + "\t\t\twhere 1 >0 " + SQLTimeLine + (AppHelper.isNotBlank(userID) ? " and `UserID`=" + userID + "" : "")
                + "\t\t\tGROUP BY `Currency`"
                + "\n"
                + "\t\t\t"
                + "\t\t\tunion  select "
                + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,0 AS `TotalExpenses` "
                + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t,0 AS `TotalBankedCash` "
                + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                + "\t\t\t,0 AS `TotalPVCash` "
                + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                + "\t\t\tFROM `receipts`"
                + "\t\t\twhere 1 >0 " + SQLTimeLine + (AppHelper.isNotBlank(userID) ? " and `UserID`=" + userID + "" : "")
                + "\t\t\tGROUP BY `Currency`"
                + "\n"
                + "\t\t\t"
                + "\t\t\tunion  select "
                + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,0 AS `TotalExpenses` "
                + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t,0 AS `TotalBankedCash` "
                + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                + "\t\t\t,0 AS `TotalPVCash` "
                + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                + "\t\t\tFROM `receipts`"
                + "\t\t\twhere `PaymentMode`='0' " + SQLTimeLine + (AppHelper.isNotBlank(userID) ? " and `UserID`=" + userID + "" : "")
                + "\t\t\tGROUP BY `Currency`"
                + "\n"
                + "\t\t\tunion  select "
                + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,0 AS `TotalExpenses` "
                + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t,0 AS `TotalBankedCash` "
                + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                + "\t\t\t,0 AS `TotalPVCash` "
                + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                + "\t\t\tFROM `receipts`"
                + "\t\t\twhere `PaymentMode`='1' " + SQLTimeLine + (AppHelper.isNotBlank(userID) ? " and `UserID`=" + userID + "" : "")
                + "\t\t\tGROUP BY `Currency`"
                + "\n"
                + "\t\t\t"
                + "\t\t\tunion SELECT "
                + "\t\t\t\t\t\t" + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,0 AS `TotalExpenses` "
                + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t,0 AS `TotalBankedCash` "
                + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                + "\t\t\t,0 AS `TotalPVCash` "
                + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                + "\t\t\tFROM `journals`"
                + "\t\t\tWHERE `Type`=1 " + SQLTimeLine + (AppHelper.isNotBlank(userID) ? " and `Issuedby`=" + userID + "" : "")
                + "\t\t\tGROUP BY `Currency`"
                + "\n"
                + "\t\t\t"
                + "\t\t\tunion SELECT "
                + "\t\t\t\t\t" + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalDebitJournals`"
                + "\t\t\t,0 AS `TotalExpenses` "
                + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t,0 AS `TotalBankedCash` "
                + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                + "\t\t\t,0 AS `TotalPVCash` "
                + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                + "\t\t\tFROM `journals`"
                + "\t\t\tWHERE `Type`=0 " + SQLTimeLine + (AppHelper.isNotBlank(userID) ? " and `Issuedby`=" + userID + "" : "")
                + "\t\t\tGROUP BY `Currency`"
                + "\n"
                + "\t\t\t\t\t\t"
                + "\t\t\tunion SELECT "
                + "\t\t\t\t\t" + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalExpenses`"
                + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t,0 AS `TotalBankedCash` "
                + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                + "\t\t\t,0 AS `TotalPVCash` "
                + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                + "\t\t\tFROM `expensies`"
                + "\t\t\twhere `Approved`=1 and `FundFrom`=0 " + SQLTimeLine + (AppHelper.isNotBlank(userID) ? " and `UserID`=" + userID + "" : "")
                + "\t\t\tGROUP BY `Currency`"
                + "\n"
                + "\t\t\tunion SELECT "
                + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,0 AS `TotalExpenses` "
                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalExpensesBank`"
                + "\t\t\t,0 AS `TotalBankedCash` "
                + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                + "\t\t\t,0 AS `TotalPVCash` "
                + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                + "\t\t\tFROM `expensies`"
                + "\t\t\twhere `Approved`=1 and `FundFrom`=1 " + SQLTimeLine + (AppHelper.isNotBlank(userID) ? " and `UserID`=" + userID + "" : "")
                + "\t\t\tGROUP BY `Currency`"
                + "\n"
                + "\t\t\t"
                + "\t\t\tunion SELECT\t"
                + "\t\t\t\t\t" + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,0 AS `TotalExpenses`"
                + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t, ifnull(sum( `Amount` ) ,0) AS `TotalBankedCash`"
                + "\t\t\t,0 AS `TotalBankWithdrawn` \t\t\t"
                + "\t\t\t,0 AS `TotalPVCash` "
                + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                + "\t\t\tFROM `bankedcash`"
                + "\t\t\twhere `Approved`=1 and `FundSource`=0 " + SQLTimeLineExpenses + (AppHelper.isNotBlank(userID) ? " and `UserID`=" + userID + "" : "")
                + "\t\t\tGROUP BY `Currency`"
                + "\n"
                + "\t\t\t"
                + "\t\t\tunion SELECT\t"
                + "\t\t\t\t\t" + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,0 AS `TotalExpenses`"
                + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t,0 AS `TotalBankedCash`"
                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalBankWithdrawn` \t\t\t"
                + "\t\t\t,0 AS `TotalPVCash` "
                + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                + "\t\t\tFROM `bankwithdraws`"
                + "\t\t\twhere 1 >0 " + SQLTimeLineBank + (AppHelper.isNotBlank(userID) ? " and `UserID`=" + userID + "" : "")
                + "\t\t\tGROUP BY `Currency`"
                + "\n"
                + "\t\t\tunion  select "
                + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived` " + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,0 AS `TotalExpenses` "
                + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t,0 AS `TotalBankedCash` "
                + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVCash`"
                + "  \t\t        ,0 AS `TotalPVBank` "
                + "\t\t\tFROM `pvoucher`"
                + "\t\t\twhere `Approved`=1 and `Mode`='0' " + SQLTimeLinePV + (AppHelper.isNotBlank(userID) ? " and `UserID`=" + userID + "" : "")
                + "\t\t\tGROUP BY `Currency`"
                + "\n"
                + "\t\t\tunion  select "
                + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived` " + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,0 AS `TotalExpenses` "
                + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t,0 AS `TotalBankedCash` "
                + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                + "  \t\t        ,0 AS `TotalPVCash` "
                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVBank`"
                + "\t\t\tFROM `pvoucher`"
                + "\t\t\twhere `Approved`=1 and `Mode`!='0' " + SQLTimeLinePV + (AppHelper.isNotBlank(userID) ? " and `UserID`=" + userID + "" : "")
                + "\t\t\tGROUP BY `Currency`"
                + "\n"
                + "\t\t\t"
                + "\t\t\t) as `Data` GROUP BY `Data`.`Currency`\t  ";

        // Runs the whole union as one statement; the wrapper is walked row by row in the loop
        // below.
        ResultSetWrapper rs = db.query(SQL);

        // Opens the table and its header row. The first header cell is always emitted, visible or
        // hidden, so the column count stays the same whichever way searchEnabled is set.
        AppHelper.appendString(builder, "<div class=\"scrolldiv table-responsive\"><table  class=\"table table-condensed table-striped table-hover \"   >"
                + "  <thead><tr>");

        // Must branch the same way as the first data cell in each row. When the date column is
        // off, a hidden header pairs with a hidden cell that holds the currency entity.
        if (searchEnabled != 0) {
            AppHelper.appendString(builder, "<th>" + AppHelper.translate(session, "Date") + "</th>");

        } else {
            AppHelper.appendString(builder, "<th class='hide' ></th>");
        }
        // Fourteen header cells in the order the rows append their data cells: the thirteen query
        // totals followed by the computed cash balance. Reordering one side without the other
        // shifts every value under the wrong heading. Labels come from session settings or
        // translate.
        AppHelper.appendString(builder, "\n"
                + "<th class='remove_c_ifempty'>" + session.getQuotationLabel() + "</th>"
                + "<th class='remove_c_ifempty'>" + session.getInvoiceLabel() + "</th>"
                + "<th class='remove_c_ifempty'>" + AppHelper.translate(session, "Receipts") + "</th>"
                + "<th class='remove_c_ifempty'>" + AppHelper.translate(session, "Cash Received") + "</th>"
                + "<th class='remove_c_ifempty'>" + AppHelper.translate(session, "Paid To Bank") + "</th>"
                + "<th class='remove_c_ifempty' title=\"Credit " + session.getFundNoteLabel() + "s\" >C. " + session.getFundNoteLabel() + "s</th>"
                + "<th class='remove_c_ifempty' title=\"Debit " + session.getFundNoteLabel() + "s\" >D. " + session.getFundNoteLabel() + "s</th>"
                + "<th class='remove_c_ifempty'>Expenses (Cash)</th>"
                + "<th class='remove_c_ifempty'>Expenses (Bank)</th>"
                + "<th class='remove_c_ifempty'  title=\"Bank Lodgements\">" + AppHelper.translate(session, "Bank  Lodg.") + "</th>"
                + "<th class='remove_c_ifempty' title=\"Bank Withdrawals\" >" + AppHelper.translate(session, "Bank Withd.") + "</th>"
                + "<th class='remove_c_ifempty'  title=\"Payment Voucher Cash\">" + AppHelper.translate(session, "PVC") + "</th>"
                + "<th class='remove_c_ifempty' title=\"Payment Voucher Bank\" >" + AppHelper.translate(session, "PVB") + "</th>"
                + "<th class='remove_c_ifempty'>" + AppHelper.translate(session, "Cash Balance") + "</th>  "
                + "\n"
                + "</tr>"
                + "    </thead><tbody>   ");
        int colrRow = 0;
        int colrRowColor = 0;

        String[] colrRowColors = {"odd", "even"};
        while (rs.next()) {
            // The index flips before it is first used, so the first row takes colrRowColors[1]
            // ("even"), the second "odd", and so on alternately.
            if (colrRowColor == 1) {
                colrRowColor = 0;
            } else {
                colrRowColor = 1;
            }

            ++colrRow;

            // Cash balance counts only the cash-side columns: cash received minus cash expenses,
            // banked cash and cash payment vouchers. For example, 500 − 120 − 200 − 30 gives 150.
            // Invoices, journals and every bank-side column are left out, and each term is rounded
            // by getRoundedDouble before subtracting.
            double cashAtHand = (rs.getRoundedDouble("TotalCashReceived") - rs.getRoundedDouble("TotalExpenses") - rs.getRoundedDouble("TotalBankedCash") - rs.getRoundedDouble("TotalPVCash"));
            cashAtHand = (cashAtHand + 0);
            // Converts the chosen date by the session's time-zone offset. It fills the date cell
            // and serves as both startDate and stopDate in every link, so each detail view opens
            // on that single day.
            String tmpDate = AppHelper.convertDateZone(session.timeZoneOffset, date, "");

            // The numeric Currency column is turned into an HTML entity for formatting amounts,
            // and it is also carried as a raw number into every detail link through currencyParam.
            String CurrencyHtml = session.getCurrencyHtmlEntityAt(rs.getInt("Currency"));
            String currencyParam = "&Currency=" + rs.getInt("Currency");

            // The row class joins the alternating colour name with "trshown".
            AppHelper.appendString(builder, "<tr class=\"" + colrRowColors[colrRowColor] + "trshown" + "\">");

            // Mirrors the header branch at the top of the table, so the first cell is a visible
            // date or a hidden currency cell, matching its header.
            if (searchEnabled != 0) {
                AppHelper.appendString(builder, "<td>" + tmpDate + "</td>");

            } else {

                AppHelper.appendString(builder, "<td class='hide' >" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + "</td>");
            }
            // Each total links to its detail view with the same currency, day, user and location.
            // The extra parameters mirror the query's filters: PaymentMode 0/1 for receipts, Type
            // 1/0 with Issuedby for journals, FundFrom 0/1 for expenses and PMode 0/1 for
            // vouchers. An empty userID or locationID is passed through as an empty value.
            AppHelper.appendString(builder, " \n"
                    + "<td><a href='Sales_PInvoiceView.jsp?autosubmit=1" + currencyParam + "&startDate=" + tmpDate + "&stopDate=" + tmpDate + "&UserID=" + userID + "&LocationID=" + locationID + "' title='View Details'>" + AppHelper.formatAmount(rs.getRoundedDouble("TotalQuotations"), CurrencyHtml) + "</a></td>"
                    + "<td><a href='Sales_InvoiceView.jsp?autosubmit=1" + currencyParam + "&startDate=" + tmpDate + "&stopDate=" + tmpDate + "&UserID=" + userID + "&LocationID=" + locationID + "' title='View Details'>" + AppHelper.formatAmount(rs.getRoundedDouble("TotalInvoices"), CurrencyHtml) + "</a></td>"
                    + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1" + currencyParam + "&startDate=" + tmpDate + "&stopDate=" + tmpDate + "&UserID=" + userID + "&LocationID=" + locationID + "' title='View Details'>" + AppHelper.formatAmount(rs.getRoundedDouble("TotalReceipts"), CurrencyHtml) + "</a></td>"
                    + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1" + currencyParam + "&PaymentMode=0&startDate=" + tmpDate + "&stopDate=" + tmpDate + "&UserID=" + userID + "&LocationID=" + locationID + "' title='View Details'>" + AppHelper.formatAmount(rs.getRoundedDouble("TotalCashReceived"), CurrencyHtml) + "</a></td>"
                    + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1" + currencyParam + "&PaymentMode=1&startDate=" + tmpDate + "&stopDate=" + tmpDate + "&UserID=" + userID + "&LocationID=" + locationID + "' title='View Details'>" + AppHelper.formatAmount(rs.getRoundedDouble("TotalPaidToBank"), CurrencyHtml) + "</a></td>"
                    + "<td><a href='Sales_JournalView.jsp?autosubmit=1" + currencyParam + "&Type=1&Issuedby=" + userID + "&LocationID=" + locationID + "&startDate=" + tmpDate + "&stopDate=" + tmpDate + "' title='View Details'>" + AppHelper.formatAmount(rs.getRoundedDouble("TotalCreditJournals"), CurrencyHtml) + "</a></td>"
                    + "<td><a href='Sales_JournalView.jsp?autosubmit=1" + currencyParam + "&Type=0&Issuedby=" + userID + "&LocationID=" + locationID + "&startDate=" + tmpDate + "&stopDate=" + tmpDate + "' title='View Details'>" + AppHelper.formatAmount(rs.getRoundedDouble("TotalDebitJournals"), CurrencyHtml) + "</a></td>"
                    + "<td><a href='Fin_ExpenseView.jsp?autosubmit=1" + currencyParam + "&FundFrom=0&startDate=" + tmpDate + "&stopDate=" + tmpDate + "&UserID=" + userID + "&LocationID=" + locationID + "' title='View Details'>" + AppHelper.formatAmount(rs.getRoundedDouble("TotalExpenses"), CurrencyHtml) + "</a></td>"
                    + "<td><a href='Fin_ExpenseView.jsp?autosubmit=1" + currencyParam + "&FundFrom=1&startDate=" + tmpDate + "&stopDate=" + tmpDate + "&UserID=" + userID + "&LocationID=" + locationID + "' title='View Details'>" + AppHelper.formatAmount(rs.getRoundedDouble("TotalExpensesBank"), CurrencyHtml) + "</a></td>"
                    + "<td><a href='Fin_BankedCashView.jsp?autosubmit=1" + currencyParam + "&startDate=" + tmpDate + "&stopDate=" + tmpDate + "&UserID=" + userID + "&LocationID=" + locationID + "' title='View Details'>" + AppHelper.formatAmount(rs.getRoundedDouble("TotalBankedCash"), CurrencyHtml) + "</a></td>"
                    + "<td><a href='Fin_BankWithdrawView.jsp?autosubmit=1" + currencyParam + "&startDate=" + tmpDate + "&stopDate=" + tmpDate + "&UserID=" + userID + "&LocationID=" + locationID + "' title='View Details'>" + AppHelper.formatAmount(rs.getRoundedDouble("TotalBankWithdrawn"), CurrencyHtml) + "</a></td>"
                    + "<td><a href='PVoucher_View.jsp?autosubmit=1" + currencyParam + "&PMode=0&startDate=" + tmpDate + "&stopDate=" + tmpDate + "&UserID=" + userID + "&LocationID=" + locationID + "' title='View Details'>" + AppHelper.formatAmount(rs.getRoundedDouble("TotalPVCash"), CurrencyHtml) + "</a></td>"
                    + "<td><a href='PVoucher_View.jsp?autosubmit=1" + currencyParam + "&PMode=1&startDate=" + tmpDate + "&stopDate=" + tmpDate + "&UserID=" + userID + "&LocationID=" + locationID + "' title='View Details'>" + AppHelper.formatAmount(rs.getRoundedDouble("TotalPVBank"), CurrencyHtml) + "</a></td>"
                    + "<td>" + AppHelper.formatAmount(cashAtHand, CurrencyHtml) + "</td>"
                    + "</tr>");
        }
        // Closes the table after the loop. With no result rows the table holds only its header.
        AppHelper.appendString(builder, "</tbody> </table></div>");
        rs.refreshRows();

        // Headers are set before getWriter writes the body, because a servlet response cannot
        // change headers once it has been committed.
        AppHelper.setHtmlContentType(response);

        // The five-minute cache headers are added only when the session's cacheDynamic flag is
        // set; otherwise no cache header is sent here.
        if (session.cacheDynamic) {
            AppHelper.setCache5Minutes(response);
        }
        AppHelper.writeBuilder(response.getWriter(), builder);
    }

    // Returns the same name used in the @WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "Dash_DFinSummary";
    }

}
