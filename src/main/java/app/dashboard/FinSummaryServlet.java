/*
 * Renders a per-currency financial summary table as an HTML fragment. renderPage runs the session
 * and module checks, then reads the user, location, date range and display options from the
 * request and turns them into SQL filter fragments. Those fragments feed one aggregate query whose
 * union branches each total one kind of record. Each resulting row, one per currency, becomes a
 * table row of formatted amounts that link to detail views with the same filters, plus a computed
 * cash balance. All output is buffered in a StringBuilder and written to the response only at the
 * end, after the content type and optional caching headers are set.
 */
package app.dashboard;

import app.db.DbConnector;
import java.io.IOException;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp-style path are mapped here, so links built against either name
 * reach the same summary.
 */
@WebServlet(name = "Dash_PFinSummary", urlPatterns = {"/Dash_PFinSummary", "/Dash_PFinSummary.jsp"})
public class FinSummaryServlet extends BaseServlet {

    // Works in a fixed order: access checks, filter parsing, the summary query, table rendering,
    // then headers and writing. Nothing reaches the response writer until the last step, so
    // headers set just before it still take effect.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector C, SessionSettings S) throws IOException {
        
        // Both access checks run before any request parameter is read or any query is built.
        AppHelper.checkSession(request, response, S, C, 2);
        AppHelper.checkModuleAccess(request, S,C, "52", false, false);

        //Buffer to store output
        StringBuilder SB = new StringBuilder();

        //#################### Set the local variables
        String startDate;
        String stopDate;
        String RowStyle;
        String UserID;
        String cc;
        String locationID;
        String DateWithDrawn;
        String DateofExpense;
        String DateDisplay = "";
        
        // Flag set from the sd parameter. When it is non-zero the first column is a visible Date
        // column; otherwise it is a hidden column that holds the currency symbol.
        int showInSameRow=0;
        String locationIDAndSQL;
        String sql;

        //#################### Set the local variables
        UserID = "";
        startDate = "";
        stopDate = "";

        //Check If a numeric UserID exists for filtering
        if (AppHelper.hasValue(AppHelper.getRequestValue(request,"UserID"))
                && AppHelper.getRequestValue(request,"UserID").matches("-?\\d+")) {
            // Only an optionally negative integer string passes, for example "42" or "-3"; "42a"
            // or "" leave UserID empty. Because the value is all digits, it is spliced into the
            // SQL unquoted. An empty UserID drops the user condition from every union branch and
            // leaves the UserID link parameters empty.
            UserID = AppHelper.getRequestValue(request,"UserID");
        }
        
        // The location starts as whatever AppHelper.locationFilter picks. The l check below
        // replaces it with the session's own location id whenever l has any value.
        locationID=AppHelper.locationFilter(request, S, C);
        
        if (AppHelper.hasValue(AppHelper.getRequestValue(request,"l"))) {
            //Use the user's own location
           locationID = ""+S.getLocationId();
        }
        
        // Any non-empty value of sd turns the date column on, not only one particular value.
        if (AppHelper.hasValue(AppHelper.getRequestValue(request,"sd"))) {
                showInSameRow=1;
        }
        
        // A blank location gives an empty fragment, so every location is summed. Otherwise the id
        // is quoted through sqlLiteral, and the same fragment is appended to all four date filters
        // below, so every union branch shares one location condition.
        if(AppHelper.isNotBlank(locationID)){
            //Search the selected location
          locationIDAndSQL = " and `LocationID`='" + sqlLiteral(locationID) + "'";
        }else{
          locationIDAndSQL = "";
        }

        //Get the start date
        if (AppHelper.hasValue(AppHelper.getRequestValue(request,"startDate"))) {
            //Get the selected date
            startDate = AppHelper.dateValueIfPresent(request, S, "startDate");
        }

        //Check if the startDate is blank
        if (AppHelper.isBlank(startDate)) {
            //Set the startDate to now
            startDate = AppHelper.nowDateString();
        }

        //Check if the stopDate is present
        if (AppHelper.hasValue(AppHelper.getRequestValue(request,"stopDate"))) {
            //Get the selected date
            stopDate = AppHelper.dateValueIfPresent(request, S, "stopDate");
        }

        //Check if the stopDate is blank
        if (AppHelper.isBlank(stopDate)) {
            //Set the stopDate to now
            stopDate = AppHelper.nowDateString();
        }

        // The literal UTC_DATE() is swapped for today's date string because the dates are later
        // wrapped in single quotes in the SQL, where a function name would be compared as text
        // instead of being evaluated. The stop date gets the same treatment below.
        if (AppHelper.equalsIgnoreCaseSafe(startDate, "UTC_DATE()")) {
            startDate = AppHelper.nowDateString();
        }

        if (AppHelper.equalsIgnoreCaseSafe(stopDate, "UTC_DATE()")) {
            stopDate = AppHelper.nowDateString();
        }

        //Check the stop Date, If it is greater that today 
        String todaysDate=AppHelper.nowDateString();
        //Check if the stop date is after today
        if(DatePeriodList.isBefore(todaysDate, stopDate)) {
            //Set the date 
            stopDate=todaysDate;
        }   
        
        //###############################Set the default sql
        String startDateSQL = sqlLiteral(startDate);
        // Each date is escaped once here, and the escaped form is reused in all four fragments.
        // Only the stop date is capped at today, so a start date after today paired with a capped
        // stop date gives a range where the low end is above the high end. BETWEEN then matches
        // nothing, and the table shows only its header.
        String stopDateSQL = sqlLiteral(stopDate);
        // This fragment filters on `DateTime` and is shared by the invoicep, invoice, receipts,
        // journals and expensies branches. BETWEEN includes both ends, so when start equals stop
        // only rows whose column equals that value match.
        sql = " and `DateTime` BETWEEN '" + startDateSQL + "' and '" + stopDateSQL + "'" + locationIDAndSQL;

        // cc applies the same range and location to `DateCashReceived` and is used only by the
        // bankedcash branch.
        cc = " and `DateCashReceived` BETWEEN '" + startDateSQL + "' and '" + stopDateSQL + "'" + locationIDAndSQL;
        // DateWithDrawn filters on `DateWithDrawn` and is used only by the bankwithdraws branch.
        DateWithDrawn = " and `DateWithDrawn` BETWEEN '" + startDateSQL + "' and '" + stopDateSQL + "'" + locationIDAndSQL;
        // DateofExpense filters on `Date` for both pvoucher branches. In the query below, each of
        // the 13 union branches fills one of the 13 total columns and puts 0 in the other 12. The
        // outer query then sums by Currency, which merges them into one row per currency. The
        // constant condition 1 >0 gives each fragment a WHERE clause to attach its leading "and"
        // to. Journal branches match the user against `Issuedby`; all other branches use `UserID`.
        DateofExpense = " and `Date` BETWEEN '" + startDateSQL + "' and '" + stopDateSQL + "'" + locationIDAndSQL;

        //Sum the financial totals per currency
        ResultSetWrapper dqRevSet=C.query(""
                + "\t\t\t select `Currency`"
                + "\t\t\t,ifnull(sum( `Data`.`TotalQuotations` ),0) AS `TotalQuotations`"
                + "\t\t\t,ifnull(sum( `Data`.`TotalInvoices` ),0) as `TotalInvoices`"
                + "\t\t\t,ifnull(sum(`Data`.`TotalReceipts`),0) as `TotalReceipts`"
                + "\t\t\t,ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`"
                + "\t\t\t,ifnull(sum(`Data`.`TotalPaidToBank`),0) AS `TotalPaidToBank`"
                + "\t\t\t,ifnull(sum( `Data`.`TotalCreditJournals` ),0) as `TotalCreditJournals`"
                + "\t\t\t,ifnull(sum(`Data`. `TotalDebitJournals` ),0) as `TotalDebitJournals`"
                + "\t\t\t,ifnull(sum( `Data`.`TotalExpenses` ),0) as `TotalExpenses` "
                + "\t\t\t,ifnull(sum( `Data`.`TotalExpensesBank` ),0) as `TotalExpensesBank` "
                + "\t\t\t,ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`"
                + "\t\t\t\t,ifnull(sum( `Data`.`TotalBankWithdrawn`),0)  as `TotalBankWithdrawn`"
                + "\t\t\t\t\t\t\t\t,ifnull(sum( `Data`.`TotalPVCash`),0)  as `TotalPVCash`"
                + "\t\t\t\t,ifnull(sum( `Data`.`TotalPVBank`),0)  as `TotalPVBank`"
                + "\t\t\t\t\t from ("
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
                + "\t\t\t,0 AS `TotalBankedCash`"
                + "     ,0 AS `TotalBankWithdrawn`"
                + "\t\t\t\t\t\t\t\t\t\t\t,0 AS `TotalPVCash`"
                + "   \t\t        ,0 AS `TotalPVBank`"
                + "\t\t\t\t\t\t\t\t\t\t\tFROM `invoicep`"
                + "\t\t\twhere 1 >0 " + sql + ""
                + ((AppHelper.isNotBlank(UserID)) ? " and `UserID`=" + UserID + "" : "") // Check For UserID
                + "\t\t\tGROUP BY `Currency`\t\t" + "\t\t\t" + "                      union  select "
                + "                      `Currency`" + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,ifnull(sum( `Total` + `Vat`+`CTax` ),0) as `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`" + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
                + "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
                + "      \t\t,0 AS `TotalBankWithdrawn`" + "\t\t\t,0 AS `TotalPVCash` "
                + "  \t\t        ,0 AS `TotalPVBank` " + "\t\t\tFROM `invoice`" + "\t\t\twhere 1 >0 "
                + sql + "" + ((AppHelper.isNotBlank(UserID)) ? " and `UserID`=" + UserID + "" : "") // Check For UserID
                + "\t\t\tGROUP BY `Currency`\t\t" + "\t\t\t" + "\t\t\tunion  select "
                + "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,ifnull(sum( `Amount` ),0) as `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived`" + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` " + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,0 AS `TotalExpenses` " + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t,0 AS `TotalBankedCash` " + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                + "\t\t\t,0 AS `TotalPVCash` " + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                + "\t\t\tFROM `receipts`" + "\t\t\twhere 1 >0 " + sql + ""
                + ((AppHelper.isNotBlank(UserID)) ? " and `UserID`=" + UserID + "" : "") // Check For UserID
                + "\t\t\tGROUP BY `Currency`\t\t\t"
                + "\t\t\t" + "\t\t\tunion  select " + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`" + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
                + "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
                + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" + "\t\t\t,0 AS `TotalPVCash` "
                + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" + "\t\t\tFROM `receipts`"
                + "\t\t\twhere `PaymentMode`='0' " + sql + ""
                + ((AppHelper.isNotBlank(UserID)) ? " and `UserID`=" + UserID + "" : "") // Check For UserID
                + "\t\t\tGROUP BY `Currency`\t\t\t"
                + "\t\t\tunion  select " + "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` " + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,0 AS `TotalExpenses` " + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t,0 AS `TotalBankedCash` " + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                + "\t\t\t,0 AS `TotalPVCash` " + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                + "\t\t\tFROM `receipts`" + "\t\t\twhere `PaymentMode`='1' " + sql + ""
                + ((AppHelper.isNotBlank(UserID)) ? " and `UserID`=" + UserID + "" : "") // Check For UserID
                + "\t\t\tGROUP BY `Currency`\t\t\t"
                + "\t\t\tunion SELECT " + "\t\t\t\t\t\t" + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,ifnull(sum( `Amount` ),0) as `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
                + "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
                + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" + "\t\t\t,0 AS `TotalPVCash` "
                + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" + "\t\t\tFROM `journals`"
                + "\t\t\tWHERE `Type`=1 " + sql + ""
                + ((AppHelper.isNotBlank(UserID)) ? " and `Issuedby`=" + UserID + "" : "") // Check For UserID
                + "\t\t\tGROUP BY `Currency`"
                + "\t\t\t" + "\t\t\tunion SELECT " + "\t\t\t\t\t" + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`" + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,ifnull(sum( `Amount` ),0) as `TotalDebitJournals`"
                + "\t\t\t,0 AS `TotalExpenses` " + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t,0 AS `TotalBankedCash` " + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                + "\t\t\t,0 AS `TotalPVCash` " + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                + "\t\t\tFROM `journals`" + "\t\t\tWHERE `Type`=0 " + sql + ""
                + ((AppHelper.isNotBlank(UserID)) ? " and `Issuedby`=" + UserID + "" : "") // Check For UserID
                + "\t\t\tGROUP BY `Currency`"
                + "\t\t\t\t\t\t" + "\t\t\tunion SELECT " + "\t\t\t\t\t" + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`" + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,ifnull(sum( `Amount` ),0) as `TotalExpenses`"
                + "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
                + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" + "\t\t\t,0 AS `TotalPVCash` "
                + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" + "\t\t\tFROM `expensies`"
                + "\t\t\twhere `Approved`=1 and `FundFrom`=0 " + sql + ""
                + ((AppHelper.isNotBlank(UserID)) ? " and `UserID`=" + UserID + "" : "") // Check For UserID
                + "\t\t\tGROUP BY `Currency`"
                + "\t\t\tunion SELECT " + "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived`" + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` " + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,0 AS `TotalExpenses` "
                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalExpensesBank`"
                + "\t\t\t,0 AS `TotalBankedCash` " + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                + "\t\t\t,0 AS `TotalPVCash` " + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                + "\t\t\tFROM `expensies`" + "\t\t\twhere `Approved`=1 and `FundFrom`=1 " + sql
                + "" + ((AppHelper.isNotBlank(UserID)) ? " and `UserID`=" + UserID + "" : "") // Check For UserID
                + "\t\t\tGROUP BY `Currency`"
                + "\t\t\t" + "\t\t\tunion SELECT\t" + "\t\t\t\t\t" + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`" + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses`"
                + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t, ifnull(sum( `Amount` ),0) as `TotalBankedCash`"
                + "\t\t\t,0 AS `TotalBankWithdrawn` \t\t\t" + "\t\t\t,0 AS `TotalPVCash` "
                + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" + "\t\t\tFROM `bankedcash`"
                + "\t\t\twhere `Approved`=1 and `FundSource`=0  " + cc + ""
                + ((AppHelper.isNotBlank(UserID)) ? " and `UserID`=" + UserID + "" : "") // Check For UserID
                + "\t\t\tGROUP BY `Currency`"
                + "\t\t\t" + "\t\t\tunion SELECT\t" + "\t\t\t\t\t" + "\t\t\t`Currency`"
                + "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
                + "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
                + "\t\t\t,0 AS `TotalPaidToBank`" + "\t\t\t,0 AS `TotalCreditJournals` "
                + "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses`"
                + "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash`"
                + "\t\t\t,ifnull(sum( `Amount` ),0) as `TotalBankWithdrawn` \t\t\t"
                + "\t\t\t,0 AS `TotalPVCash` " + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                + "\t\t\tFROM `bankwithdraws`" + "\t\t\twhere 1 >0 " + DateWithDrawn + ""
                + ((AppHelper.isNotBlank(UserID)) ? " and `UserID`=" + UserID + "" : "") // Check For UserID
                + "\t\t\tGROUP BY `Currency`"
                + "\t\t\tunion  select " + "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived` " + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` " + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,0 AS `TotalExpenses` " + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t,0 AS `TotalBankedCash` " + "\t\t\t,0 AS `TotalBankWithdrawn`"
                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVCash`"
                + "  \t\t        ,0 AS `TotalPVBank` " + "\t\t\tFROM `pvoucher`"
                + "\t\t\twhere `Approved`=1 and `Mode`='0' " + DateofExpense + ""
                + ((AppHelper.isNotBlank(UserID)) ? " and `UserID`=" + UserID + "" : "") // Check For UserID
                + "\t\t\tGROUP BY `Currency`\t\t\t"
                + "\t\t\tunion  select " + "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
                + "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
                + "\t\t\t,0 AS `TotalCashReceived` " + "\t\t\t,0 AS `TotalPaidToBank`"
                + "\t\t\t,0 AS `TotalCreditJournals` " + "\t\t\t,0 AS `TotalDebitJournals` "
                + "\t\t\t,0 AS `TotalExpenses` " + "\t\t\t,0 AS `TotalExpensesBank` "
                + "\t\t\t,0 AS `TotalBankedCash` " + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                + "  \t\t        ,0 AS `TotalPVCash` "
                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVBank`" + "\t\t\tFROM `pvoucher`"
                + "\t\t\twhere `Approved`=1 and `Mode`!='0' " + DateofExpense + ""
                + ((AppHelper.isNotBlank(UserID)) ? " and `UserID`=" + UserID + "" : "") // Check For UserID
                + "\t\t\tGROUP BY `Currency`\t\t\t"
                + "\t\t\t" + "\t\t\t) as `Data` GROUP BY `Data`.`Currency`\t  ");
       

        // The table is opened only after the query has run. The header columns must stay in the
        // same order as the cells the loop appends: one leading column, then 14 amount columns
        // ending with Cash Balance.
        AppHelper.appendString(SB,"<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover \"    ><thead><tr>");

        // The header's first column mirrors each row's first cell, Date when sd is set and a
        // hidden cell otherwise, so the amount columns line up either way.
        if(showInSameRow!=0){
        //DATE
         AppHelper.appendString(SB,"<th>" + AppHelper.translate(S, "Date")+"</th>");
       }else{
          AppHelper.appendString(SB,"<th class='hide' "+"></th>");
       }
        // Quotation, invoice and journal headings come from session labels rather than
        // translation. Journal headings add "s" to the label and carry full Credit/Debit wording
        // in their title attribute, while the visible text is abbreviated. Bank and voucher
        // headings also use titles to spell out their short translated text.
        AppHelper.appendString(SB,""
                + "<th class='remove_c_ifempty'>" + 
                S.getQuotationLabel() + "</th>"
                + "<th class='remove_c_ifempty'>"+S.getInvoiceLabel() +"</th>"
                
                + "<th class='remove_c_ifempty'>"+AppHelper.translate(S, "Receipts")+"</th>"
                + "<th class='remove_c_ifempty'>"+AppHelper.translate(S, "Cash Received")+"</th>"
                + "<th class='remove_c_ifempty'>"+AppHelper.translate(S, "Paid To Bank")+"</th>"
                + "<th class='remove_c_ifempty' title=\"Credit " + S.getJournalLabel() +"s\" >C. "+S.getJournalLabel()+"s</th>"
                
                + "<th class='remove_c_ifempty' title=\"Debit " + S.getJournalLabel() +"s\" >D. "+S.getJournalLabel()+"s</th>"
                + "<th class='remove_c_ifempty'>Expenses (Cash)</th>"
                + "<th class='remove_c_ifempty'>Expenses (Bank)</th>"
                 
                + "<th class='remove_c_ifempty'  title=\"Bank Lodgements\">"+AppHelper.translate(S, "Bank  Lodg.")+"</th>"
                + "<th class='remove_c_ifempty' title=\"Bank Withdrawals\" >"+AppHelper.translate(S, "Bank Withd.")+"</th>  \n"
                
                + "<th class='remove_c_ifempty'  title=\"Payment Voucher Cash\">"+AppHelper.translate(S, "PVC")+"</th>"
                + "<th class='remove_c_ifempty' title=\"Payment Voucher Bank\" >"+AppHelper.translate(S, "PVB")+"</th>" 
                + "<th class='remove_c_ifempty'>"+AppHelper.translate(S, "Cash Balance")+"</th>  \n"
                + "</tr> </thead><tbody>"
        );

        
        //######################### Run the Loops
        int Vcounter = 0;

        RowStyle = "";

        // These hold only the current row's values. Each iteration overwrites them from the result
        // set rather than adding to them, so there are no grand totals across currencies.
        double TotalQuotationsCol = 0;
        double TotalAmountCol = 0;
        double TotalInvoicesCol = 0;
        double TotalReceiptsCol = 0;
        double TotalCashReceivedCol = 0;
        double TotalPaidToBankCol = 0;
        double TotalCreditJournalsCol = 0;
        double TotalDebitJournalsCol = 0;
        double TotalExpenses = 0;
        double TotalCashBanked = 0;
        double TotalExpensesBank = 0;
        
        double TotalCashBankWithdrawn = 0;
        
        double TotalPVCashCol=0;
        double TotalPVBankCol=0;

        // Cash balance for the current currency: cash received minus cash expenses, banked cash
        // and cash payment vouchers. For example, 1000 received, 200 in cash expenses, 300 banked
        // and 100 in cash vouchers gives 400. Bank-side amounts, withdrawals, journals, quotations
        // and invoices do not enter it.
        double netcash=0;

        // One iteration per currency returned by the outer GROUP BY. If there are no rows, only
        // the header and the closing tags are output.
        while(dqRevSet.next()){

            // Values are read by the outer query's aliases, so renaming an alias in the SQL needs
            // the same change here.
            TotalQuotationsCol = dqRevSet.getRoundedDouble("TotalQuotations");
            TotalInvoicesCol = dqRevSet.getRoundedDouble("TotalInvoices");
            TotalReceiptsCol = dqRevSet.getRoundedDouble("TotalReceipts");
            TotalCashReceivedCol = dqRevSet.getRoundedDouble("TotalCashReceived");
            TotalPaidToBankCol = dqRevSet.getRoundedDouble("TotalPaidToBank");
            TotalCreditJournalsCol= dqRevSet.getRoundedDouble("TotalCreditJournals");

            TotalDebitJournalsCol = dqRevSet.getRoundedDouble("TotalDebitJournals");
            TotalExpenses = dqRevSet.getRoundedDouble("TotalExpenses");
            TotalExpensesBank = dqRevSet.getRoundedDouble("TotalExpensesBank");
            TotalCashBanked = dqRevSet.getRoundedDouble("TotalBankedCash");
            TotalCashBankWithdrawn = dqRevSet.getRoundedDouble("TotalBankWithdrawn");
            
            TotalPVCashCol = dqRevSet.getRoundedDouble("TotalPVCash");
            TotalPVBankCol = dqRevSet.getRoundedDouble("TotalPVBank");
            
            //Calculate the net cash
            netcash = (TotalCashReceivedCol-TotalExpenses-TotalCashBanked-TotalPVCashCol);
            
            Vcounter = Vcounter + 1;

            //Get the row style
            if (RowStyle.equals("1")) {
                //Set color
                RowStyle = "0";
            } else {
                //Set color
                RowStyle = "1";
            }

            //Get the total
            TotalAmountCol = netcash+0;
            
            //Get the StartDt
            String StartDt = startDate;
            // Each row gets fresh copies of the same start and stop dates, so every row's links
            // carry an identical range and differ only in currency.
            String StopDt = stopDate;

            //Remove the quotes
            StartDt = StartDt.replace("'", "");
            // Quotes are removed because the hrefs built below are delimited with single quotes; a
            // quote left in a date would end the href attribute early.
            StopDt = StopDt.replace("'", "");

            //Convert to specific time zone dates
            StartDt = AppHelper.convertDateZoneUtc(S.timeZone, StartDt, "");
            StopDt = AppHelper.convertDateZoneUtc(S.timeZone, StopDt, "");
            
            // Inserted after each href's closing quote, so every amount link shows the same
            // tooltip.
            String ahrefOpen=" title='View Details'";

            String dateOnDisplay=AppHelper.convertDateZoneUtc(S.timeZone, DateDisplay, "");
            
            // The integer currency code serves two purposes: it looks up the HTML entity used to
            // format every amount in the row, and it becomes the Currency link parameter, so each
            // detail view opens filtered to this row's currency.
            String currencyEntity=S.getCurrencyHtmlEntityAt(dqRevSet.getInt("Currency"));
            
            String extraLink="&Currency="+dqRevSet.getInt("Currency");
            
            
            //print the row
            AppHelper.appendString(SB,"<tr class=\"trshown\">");
            
            //The first column shows the date when requested, else the hidden currency
            if(showInSameRow!=0){
            //Add the date
            AppHelper.appendString(SB, "<td>" + dateOnDisplay + "</td>");
            }else{
               // Without sd, the hidden first cell holds the currency entity, matching the hidden
               // header cell.
               AppHelper.appendString(SB, "<td class='hide' >" +currencyEntity+ "</td>");
            }
            
            // Each amount links to its detail view with autosubmit=1 plus the currency, dates,
            // user and location. Split columns pass the same discriminator their query branch
            // used: PaymentMode 0/1 for receipts, Type 1/0 for journals, FundFrom 0/1 for
            // expenses, and PMode 0/1 for vouchers (the query uses Mode '0' and Mode not '0').
            // Journal links send the user as Issuedby to match that branch's column. The final
            // Cash Balance cell is plain text with no link.
            AppHelper.appendString(SB, ""
                                    + ""
                                    + "<td><a href='Sales_PInvoiceView.jsp?autosubmit=1"+extraLink+"&startDate=" + StartDt + "&stopDate=" + StopDt + "&UserID=" + UserID + "&LocationID=" + locationID + "'"+ahrefOpen+">" + 
                                    AppHelper.formatMoneyWithSymbol(TotalQuotationsCol,currencyEntity) + "</a></td>"
                                    + ""
                                    + "<td><a href='Sales_InvoiceView.jsp?autosubmit=1"+extraLink+"&startDate=" + StartDt + "&stopDate=" + StopDt + "&UserID=" + UserID + "&LocationID=" + locationID + "'"+ahrefOpen+">" + 
                                    AppHelper.formatMoneyWithSymbol(TotalInvoicesCol,currencyEntity) + "</a></td>"
                                    + ""
                                    + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1"+extraLink+"&startDate=" + StartDt + "&stopDate=" + StopDt + "&UserID=" + UserID + "&LocationID=" + locationID + "'"+ahrefOpen+">" + 
                                    AppHelper.formatMoneyWithSymbol(TotalReceiptsCol,currencyEntity) + "</a></td>"
                                    + ""
                                    + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1"+extraLink+"&PaymentMode=0&startDate=" + StartDt + "&stopDate=" + StopDt + "&UserID=" + UserID + "&LocationID=" + locationID + "'"+ahrefOpen+">" + 
                                    AppHelper.formatMoneyWithSymbol(TotalCashReceivedCol,currencyEntity) + "</a></td>"
                                    + ""
                                    + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1"+extraLink+"&PaymentMode=1&startDate=" + StartDt + "&stopDate=" + StopDt + "&UserID=" + UserID + "&LocationID=" + locationID + "'"+ahrefOpen+">" + 
                                    AppHelper.formatMoneyWithSymbol(TotalPaidToBankCol,currencyEntity) + "</a></td>"
                                    + ""
                                     + ""
                                   + "<td><a href='Sales_JournalView.jsp?autosubmit=1"+extraLink+"&Type=1&startDate=" + StartDt + "&stopDate=" + StopDt + "&Issuedby=" + UserID + "&LocationID=" + locationID + "'"+ahrefOpen+">" + 
                                    AppHelper.formatMoneyWithSymbol(TotalCreditJournalsCol,currencyEntity) + "</a></td>"
                                    + ""
                                    + "<td><a href='Sales_JournalView.jsp?autosubmit=1"+extraLink+"&Type=0&startDate=" + StartDt + "&stopDate=" + StopDt + "&Issuedby=" + UserID + "&LocationID=" + locationID + "'"+ahrefOpen+">" + 
                                    AppHelper.formatMoneyWithSymbol(TotalDebitJournalsCol,currencyEntity) + "</a></td>"
                                    + ""
                                   + "<td><a href='Fin_ExpenseView.jsp?autosubmit=1"+extraLink+"&FundFrom=0&startDate=" + StartDt + "&stopDate=" + StopDt + "&UserID=" + UserID + "&LocationID=" + locationID + "'"+ahrefOpen+">" + 
                                    AppHelper.formatMoneyWithSymbol(TotalExpenses,currencyEntity) + "</a></td>"
                                    + ""
                                    + "<td><a href='Fin_ExpenseView.jsp?autosubmit=1"+extraLink+"&FundFrom=1&startDate=" + StartDt + "&stopDate=" + StopDt + "&UserID=" + UserID + "&LocationID=" + locationID + "'"+ahrefOpen+">" + 
                                    AppHelper.formatMoneyWithSymbol(TotalExpensesBank,currencyEntity) + "</a></td>"
                                    + ""
                                    + ""
                                    + "<td><a href='Fin_BankedCashView.jsp?autosubmit=1"+extraLink+"&startDate=" + StartDt + "&stopDate=" + StopDt + "&UserID=" + UserID + "&LocationID=" + locationID + "'"+ahrefOpen+">" + 
                                    AppHelper.formatMoneyWithSymbol(TotalCashBanked,currencyEntity) + "</a></td>"
                                    + ""
                                    + ""
                                    + "<td><a href='Fin_BankWithdrawView.jsp?autosubmit=1"+extraLink+"&startDate=" + StartDt + "&stopDate=" + StopDt + "&UserID=" + UserID + "&LocationID=" + locationID + "'"+ahrefOpen+">" + 
                                    AppHelper.formatMoneyWithSymbol(TotalCashBankWithdrawn,currencyEntity) + "</a></td>"
                                    + ""
                                    + ""
                                    + "<td><a href='PVoucher_View.jsp?autosubmit=1"+extraLink+"&PMode=0&startDate=" + StartDt + "&stopDate=" + StopDt + "&UserID=" + UserID + "&LocationID=" + locationID + "'"+ahrefOpen+">" + 
                                    AppHelper.formatMoneyWithSymbol(TotalPVCashCol,currencyEntity) + "</a></td>"
                                    + ""
                                    + "<td><a href='PVoucher_View.jsp?autosubmit=1"+extraLink+"&PMode=1&startDate=" + StartDt + "&stopDate=" + StopDt + "&UserID=" + UserID + "&LocationID=" + locationID + "'"+ahrefOpen+">" + 
                                    AppHelper.formatMoneyWithSymbol(TotalPVBankCol,currencyEntity) + "</a></td>" + ""
                                    + "<td>"+ AppHelper.formatMoneyWithSymbol(netcash,currencyEntity) + "</td>" + "</tr>");
           
        }

        //Close the table
        AppHelper.appendString(SB, "</tbody></table></div>");
        dqRevSet.refreshRows();
        
        
        // The content type is set before response.getWriter() is called, because the servlet API
        // applies a charset from the content type only if it is set before the writer is obtained.
        AppHelper.setHtmlContentType(response);
        
        //Check if the user is ready
        if (S.cacheDynamic == true) {
            //Cache the page
            AppHelper.setCache5Minutes(response);
        }
                
        
        // The whole buffered page is written in one call. The caching header above is added only
        // when the session's cacheDynamic flag is true.
        AppHelper.writeBuilder(response.getWriter(), SB);
    }
    
    // Makes a value usable inside single quotes in the SQL above. Null becomes an empty string;
    // each backslash is doubled and each single quote doubled, so a'b\c becomes a''b\\c. Only the
    // location id and the two dates pass through it.
    private static String sqlLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Returns the same name used in the WebServlet annotation.
    @Override
    public String getServletInfo(){
        return "Dash_PFinSummary";
    }

}
