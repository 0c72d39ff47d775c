/*
 * Renders a day-by-day financial summary as an HTML table for the date range given by startDate
 * and stopDate. renderPage checks the session and module access, then reads the user, location and
 * date filters from the request. It asks the database how many days the range spans and for each
 * day's date string. For every day it runs one union query that totals quotations, invoices,
 * receipts, journals, expenses, bank lodgements, withdrawals and payment vouchers per currency,
 * and writes one row per currency with drill-down links to the matching detail pages. All markup
 * goes into one StringBuilder, which AppHelper.writeOutput sends at the end together with the
 * rpMode value.
 */
package reports;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The servlet answers on two paths, the bare name and the same name ending in .jsp, and both reach
 * the same renderPage.
 */
@WebServlet(name = "Reports_PeriodicFsummaryDetails", urlPatterns = {"/Reports_PeriodicFsummaryDetails", "/Reports_PeriodicFsummaryDetails.jsp"})
public class PeriodicSummaryServlet extends BaseServlet {

    // Builds the whole page body in the local StringBuilder before any output call. The only write
    // is the AppHelper.writeOutput call at the end, so every branch of the switch must leave sb in
    // a state that can be sent as it is.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        // The session check runs before any report parameter is read or any report query is
        // issued, so everything below follows it.
        AppHelper.checkSession(request, response, settings, db);
        // Module key passed to the access check below; changing it changes which permission guards
        // this report.
        String ProgName = "52";

        // Module access is checked against the session settings before the report is built; the
        // last argument is passed as true.
        AppHelper.checkModuleAccess(request, settings, db, ProgName, true);
        AppHelper.getScriptName(request);

        // Collects all HTML for the response; it stays empty when rpMode selects one of the cases
        // that build no table.
        StringBuilder sb = new StringBuilder();

        // rpMode chooses the rendering path here and is also passed to writeOutput at the end, so
        // the same value drives both the body built below and the output step.
        int mode = AppHelper.getIntParam(request, "rpMode");
        switch (mode) {
            // Modes 1 through 5 all fall through to the single break, so they build no report and
            // sb reaches writeOutput empty; only other values reach the default block.
            case 1:
            case 2:
            case 3:

            case 4:
            case 5:
                break;
            // Any rpMode outside 1 to 5 builds the full table. The braces scope the many locals of
            // the report so they are not visible after the switch.
            default: {

                // An empty string means no user filter: the SQL gets no UserID or Issuedby clause
                // and the drill-down links carry an empty UserID parameter.
                String UserID = "";

                // only numeric user ids are put into the SQL filters
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "UserID"))
                        && AppHelper.getParamValue(request, "UserID").matches("\\d+")) {
                    // For UserID=42 the filter becomes and `UserID`=42 without quotes. A value
                    // such as 42x fails the digits-only pattern and is dropped, as is an empty
                    // value, which leaves the report unfiltered by user.
                    UserID = AppHelper.getParamValue(request, "UserID");
                }

                String Type = null;

                String InvoiceNo = null;
                String CustomerID = null;
                String LocationID = "";
                String Currency = null;

                // Starts from the location chosen by AppHelper.locationFilter; the value ends up
                // both in the SQL location clause and in the LocationID parameter of every
                // drill-down link.
                String LoC = AppHelper.locationFilter(request, settings, db);

                // Any value in parameter l replaces that choice with the session's own location
                // id, turned into a string by concatenation with the empty string.
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "l"))) {
                    LoC = settings.getLocationId() + "";
                }
                // The location clause is built once and appended to every per-day date clause, so
                // all thirteen union branches share the same location restriction. When hasText
                // does not accept LoC, no location filter is applied anywhere, and the links still
                // send LoC as it is.
                if (AppHelper.hasText(LoC)) {
                    LocationID = " and `LocationID`='" + LoC + "'";
                }

                // Both ends of the range are read through the session settings and are placed
                // directly into the DATEDIFF and DATE_ADD queries below; startDate also becomes
                // the first entry of Dates.
                String startDate = AppHelper.getDateParam(request, settings, "startDate");
                String stopDate = AppHelper.getDateParam(request, settings, "stopDate");

                // Header cells must stay in the same order as the cells written for each row
                // further down: date, quotations, invoices, receipts, cash received, paid to bank,
                // credit and debit fund notes, cash and bank expenses, lodgements, withdrawals,
                // cash and bank payment vouchers, and cash balance, fifteen in all. Every cell
                // except the date carries the remove_c_ifempty class. Labels for quotations,
                // invoices and fund notes come from settings, not from translate.
                AppHelper.appendText(sb, "<h3 class='underline'>" + AppHelper.translate(settings, "Financial details for the specified duration") + "</h3>"
                        + "    <div class=\"scrolldiv table-responsive\">"
                        + "\t\t<table   class=\"advtablesorter table table-condensed table-striped table-hover\"   >  \n"
                        + "    <thead>"
                        + "    \t <tr>\t\t\t\t\n"
                        + "<th>" + AppHelper.translate(settings, "Date") + "</th>"

                        + "<th class='remove_c_ifempty'>" + settings.getQuotationLabel() + "</th>"
                        + "<th class='remove_c_ifempty'>" + settings.getInvoiceLabel() + "</th>"
                        + "<th class='remove_c_ifempty'>" + AppHelper.translate(settings, "Receipts") + "</th>"

                        + "<th class='remove_c_ifempty'>" + AppHelper.translate(settings, "Cash Received") + "</th>"
                        + "<th class='remove_c_ifempty'>" + AppHelper.translate(settings, "Paid To Bank") + "</th>"

                        + "<th class='remove_c_ifempty' title=\"Credit " + settings.getFundNoteLabel() + "\" >C. " + settings.getFundNoteLabel() + "</th>"
                        + "<th class='remove_c_ifempty' title=\"Debit " + settings.getFundNoteLabel() + "\" >D. " + settings.getFundNoteLabel() + "</th>"
                        + "<th class='remove_c_ifempty'>Expenses (Cash)</th>"
                        + "<th class='remove_c_ifempty'>Expenses (Bank)</th>"
                        + "<th class='remove_c_ifempty'  title=\"Bank Lodgements\">" + AppHelper.translate(settings, "Bank  Lodg.") + "</th>"
                        + "<th class='remove_c_ifempty' title=\"Bank Withdrawals\" >" + AppHelper.translate(settings, "Bank Withd.") + "</th>"

                        + "<th class='remove_c_ifempty'  title=\"Payment Voucher Cash\">" + AppHelper.translate(settings, "PVC") + "</th>"
                        + "<th class='remove_c_ifempty' title=\"Payment Voucher Bank\" >" + AppHelper.translate(settings, "PVB") + "</th>"

                        + "<th class='remove_c_ifempty'>" + AppHelper.translate(settings, "Cash Balance") + "</th>  \n"
                        + "     \n"
                        + "</tr> \n"
                        + "</thead>"
                        + "<tbody>");

                // Number of whole days from startDate to stopDate; the report covers Days_Between
                // + 1 days because both ends are included.
                int Days_Between = 0;
                // Stays null when the range is reversed, in which case nothing below reads it.
                String[] Dates = null;
                ResultSetWrapper MRows;
                ResultSetWrapper Data;

                // The database does the date arithmetic: DATEDIFF returns stopDate minus startDate
                // in days. If stopDate is two days after startDate the result is 2, if both are
                // the same day it is 0, and if stopDate is earlier it is negative.
                MRows = db.query("SELECT DATEDIFF('" + stopDate + "','" + startDate + "') as `data`");
                // Moves onto the single result row before the data column is read.
                MRows.next();
                Days_Between = MRows.getInt("data");
                // Called once the single value has been read, the same pattern used after each
                // later query.
                MRows.refreshRows();

                int i;
                // A negative difference skips the whole day loop. A reversed range therefore
                // renders the header and an empty body, still closed by the tags appended after
                // this block.
                if (Days_Between > -1) {
                    // One slot per day with both ends included; with a difference of 2 the array
                    // has three entries, indices 0 to 2.
                    Dates = new String[Days_Between + 1];
                    Dates[0] = startDate;
                    // Index 0 already holds startDate, so the loop fills indices 1 to
                    // Days_Between, each from its own query.
                    for (i = 1; i < Days_Between + 1; i++) {
                        // Each later day comes from DATE_ADD on startDate with an offset of i
                        // days, so month and year boundaries are handled by the database and every
                        // entry uses the date text the database returns. For i = 2 this asks for
                        // startDate plus two days.
                        Data = db.query("SELECT DATE_ADD('" + startDate + "', INTERVAL " + i + " DAY) as `Data`");
                        Data.next();
                        // Reads the DATE_ADD result by its column alias, which happens to match
                        // the name of the local result variable.
                        Dates[i] = Data.getString("Data");
                        Data.refreshRows();
                    }
                    // These four clause strings are rebuilt for each day. They differ only in the
                    // column name, because the tables store their day under different columns.
                    String DateTime;

                    String Date;
                    String DateWithDrawn;
                    String DateCash;
                    // Equals Days_Between + 1 here, since every slot was filled above.
                    int icount = AppHelper.arrayLength(Dates);

                    // One pass per day. The index i is also used as Dates[i] inside the row loop,
                    // so it must not be changed there.
                    for (i = 0; i < icount; i++) {
                        // Used by the quotation, invoice, receipt, journal and expense branches;
                        // like the other three clauses, it ends with the shared location clause.
                        DateTime = " and `DateTime`='" + Dates[i] + "'" + LocationID;

                        // Used only by the bankedcash branch, which keys its day on
                        // DateCashReceived.
                        DateCash = " and `DateCashReceived`='" + Dates[i] + "'" + LocationID;
                        // Used only by the bankwithdraws branch.
                        DateWithDrawn = " and `DateWithDrawn`='" + Dates[i] + "'" + LocationID;
                        // Used only by the two pvoucher branches.
                        Date = " and `Date`='" + Dates[i] + "'" + LocationID;

                        // Each union branch sums one measure from one table per currency and sets
                        // every other measure to 0. The outer query adds the branches up per
                        // currency, giving one row per currency that had activity that day.
                        // Receipts feed three columns: all receipts, PaymentMode '0' as cash
                        // received and PaymentMode '1' as paid to bank. Journals split on Type 1
                        // and 0 and filter the user on Issuedby. Expenses require Approved 1 and
                        // split on FundFrom, lodgements require FundSource 0, and payment vouchers
                        // split on Mode '0' versus any other mode.
                        ResultSetWrapper DRows = db.query("\t\t\t select \t\t\t`Currency`"
                                + "\t\t\t,ifnull(sum( `Data`.`TotalQuotations` ),0) AS `TotalQuotations`"
                                + "\t\t\t,ifnull(sum( `Data`.`TotalInvoices` ),0) AS `TotalInvoices`"
                                + "\t\t\t,ifnull(sum(`Data`.`TotalReceipts`),0) AS `TotalReceipts`"
                                + "\t\t\t,ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`"
                                + "\t\t\t,ifnull(sum(`Data`.`TotalPaidToBank`),0) AS `TotalPaidToBank`"
                                + "\t\t\t,ifnull(sum( `Data`.`TotalCreditJournals` ) ,0) AS `TotalCreditJournals`"
                                + "\t\t\t,ifnull(sum(`Data`. `TotalDebitJournals` ) ,0) AS `TotalDebitJournals`"
                                + "\t\t\t,ifnull(sum( `Data`.`TotalExpenses` ) ,0) AS `TotalExpenses` "
                                + "\t\t\t,ifnull(sum( `Data`.`TotalExpensesBank` ),0) as `TotalExpensesBank` "
                                + "\t\t\t,ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`"
                                + "\t\t\t\t,ifnull(sum( `Data`.`TotalBankWithdrawn`),0)  as `TotalBankWithdrawn`"
                                + "\t\t\t\t\t\t\t\t,ifnull(sum( `Data`.`TotalPVCash`),0)  as `TotalPVCash`"
                                + "\t\t\t\t,ifnull(sum( `Data`.`TotalPVBank`),0)  as `TotalPVBank`"
                                + "\t\t\t\t\t from (\t\t\t"
                                + "                      select                       `Currency`"
                                + "\t\t\t,ifnull(sum( `Total` + `Vat` ) ,0) AS `TotalQuotations` "
                                + "\t\t\t,0 AS `TotalInvoices`"
                                + "\t\t\t,0 AS `TotalReceipts`"
                                + "\t\t\t,0 AS `TotalCashReceived`"
                                + "\t\t\t,0 AS `TotalPaidToBank`"
                                + "\t\t\t,0 AS `TotalCreditJournals` "
                                + "\t\t\t,0 AS `TotalDebitJournals` "
                                + "\t\t\t,0 AS `TotalExpenses` "
                                + "\t\t\t,0 AS `TotalExpensesBank` "
                                + "\t\t\t,0 AS `TotalBankedCash` "
                                + "    ,0 AS `TotalBankWithdrawn`"
                                + "\t\t\t\t\t\t\t\t\t\t\t,0 AS `TotalPVCash`   "
                                + "\t\t        ,0 AS `TotalPVBank`"
                                + "\t\t\t\t\t\t\t\t\t\t\tFROM `invoicep`"
                                + "\t\t\twhere 1 >0 "
                                + DateTime
                                + "" + (AppHelper.hasText(UserID) ? " and `UserID`=" + UserID + "" : "")
                                + "\t\t\tGROUP BY `Currency`\t\t"
                                + "\t\t\t"
                                + "                       union  select "
                                + "                      `Currency`"
                                + "\t\t\t,0 AS `TotalQuotations`"
                                + "\t\t\t,ifnull(sum( `Total` + `Vat` ) ,0) AS `TotalInvoices` "
                                + "\t\t\t,0 AS `TotalReceipts`"
                                + "\t\t\t,0 AS `TotalCashReceived`"
                                + "\t\t\t,0 AS `TotalPaidToBank`"
                                + "\t\t\t,0 AS `TotalCreditJournals` "
                                + "\t\t\t,0 AS `TotalDebitJournals` "
                                + "\t\t\t,0 AS `TotalExpenses` "
                                + "\t\t\t,0 AS `TotalExpensesBank` "
                                + "\t\t\t,0 AS `TotalBankedCash` "
                                + "  \t\t        ,0 AS `TotalBankWithdrawn`\t\t\t\t\t\t\t\t"
                                + "\t\t\t,0 AS `TotalPVCash` "
                                + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                                + "\t\t\tFROM `invoice`"
                                + "\t\t\twhere 1 >0 "
                                + DateTime
                                + "" + (AppHelper.hasText(UserID) ? " and `UserID`=" + UserID + "" : "")
                                + "\t\t\tGROUP BY `Currency`\t\t"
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
                                + "\t\t\twhere 1 >0 "
                                + DateTime
                                + "" + (AppHelper.hasText(UserID) ? " and `UserID`=" + UserID + "" : "")
                                + "\t\t\tGROUP BY `Currency`\t\t\t"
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
                                + "\t\t\twhere `PaymentMode`='0' "
                                + DateTime
                                + "" + (AppHelper.hasText(UserID) ? " and `UserID`=" + UserID + "" : "")
                                + "\t\t\tGROUP BY `Currency`\t\t\t"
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
                                + "\t\t\twhere `PaymentMode`='1' "
                                + DateTime
                                + "" + (AppHelper.hasText(UserID) ? " and `UserID`=" + UserID + "" : "")
                                + "\t\t\tGROUP BY `Currency`\t\t\t"
                                + "\t\t\tunion SELECT "
                                + "\t\t\t\t\t\t"
                                + "\t\t\t`Currency`"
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
                                + "\t\t\tWHERE `Type`=1 "
                                + DateTime
                                + "" + (AppHelper.hasText(UserID) ? " and `Issuedby`=" + UserID + "" : "")
                                + "\t\t\tGROUP BY `Currency`"
                                + "\t\t\t"
                                + "\t\t\tunion SELECT "
                                + "\t\t\t\t\t"
                                + "\t\t\t`Currency`"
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
                                + "\t\t\tWHERE `Type`=0 "
                                + DateTime
                                + "" + (AppHelper.hasText(UserID) ? " and `Issuedby`=" + UserID + "" : "")
                                + "\t\t\tGROUP BY `Currency`"
                                + "\t\t\t\t\t\t"
                                + "\t\t\tunion SELECT "
                                + "\t\t\t\t\t"
                                + "\t\t\t`Currency`"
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
                                + "\t\t\twhere `Approved`=1 and `FundFrom`=0 "
                                + DateTime
                                + "" + (AppHelper.hasText(UserID) ? " and `UserID`=" + UserID + "" : "")
                                + "\t\t\tGROUP BY `Currency`"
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
                                + "\t\t\twhere `Approved`=1 and `FundFrom`=1 "
                                + DateTime
                                + "" + (AppHelper.hasText(UserID) ? " and `UserID`=" + UserID + "" : "")
                                + "\t\t\tGROUP BY `Currency`"
                                + "\t\t\t"
                                + "\t\t\tunion SELECT\t"
                                + "\t\t\t\t\t"
                                + "\t\t\t`Currency`"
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
                                + "\t\t\twhere `Approved`=1 and `FundSource`=0  "
                                + DateCash
                                + "" + (AppHelper.hasText(UserID) ? " and `UserID`=" + UserID + "" : "")
                                + "\t\t\tGROUP BY `Currency`"
                                + "\t\t\t"
                                + "\t\t\tunion SELECT\t"
                                + "\t\t\t\t\t"
                                + "\t\t\t`Currency`"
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
                                + "\t\t\twhere 1 >0 "
                                + DateWithDrawn
                                + "" + (AppHelper.hasText(UserID) ? " and `UserID`=" + UserID + "" : "")
                                + "\t\t\tGROUP BY `Currency`"
                                + "\t\t\tunion  select "
                                + "\t\t\t`Currency`"
                                + "\t\t\t,0 AS `TotalQuotations`"
                                + "\t\t\t,0 AS `TotalInvoices` "
                                + "\t\t\t,0 AS `TotalReceipts`"
                                + "\t\t\t,0 AS `TotalCashReceived` "
                                + "\t\t\t,0 AS `TotalPaidToBank`"
                                + "\t\t\t,0 AS `TotalCreditJournals` "
                                + "\t\t\t,0 AS `TotalDebitJournals` "
                                + "\t\t\t,0 AS `TotalExpenses` "
                                + "\t\t\t,0 AS `TotalExpensesBank` "
                                + "\t\t\t,0 AS `TotalBankedCash` "
                                + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVCash`"
                                + "  \t\t        ,0 AS `TotalPVBank` "
                                + "\t\t\tFROM `pvoucher`"
                                + "\t\t\twhere `Approved`=1 and `Mode`='0' "
                                + Date
                                + "" + (AppHelper.hasText(UserID) ? " and `UserID`=" + UserID + "" : "")
                                + "\t\t\tGROUP BY `Currency`\t\t\t"
                                + "\t\t\tunion  select "
                                + "\t\t\t`Currency`"
                                + "\t\t\t,0 AS `TotalQuotations`"
                                + "\t\t\t,0 AS `TotalInvoices` "
                                + "\t\t\t,0 AS `TotalReceipts`"
                                + "\t\t\t,0 AS `TotalCashReceived` "
                                + "\t\t\t,0 AS `TotalPaidToBank`"
                                + "\t\t\t,0 AS `TotalCreditJournals` "
                                + "\t\t\t,0 AS `TotalDebitJournals` "
                                + "\t\t\t,0 AS `TotalExpenses` "
                                + "\t\t\t,0 AS `TotalExpensesBank` "
                                + "\t\t\t,0 AS `TotalBankedCash` "
                                + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                                + "  \t\t        ,0 AS `TotalPVCash` "
                                + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVBank`"
                                + "\t\t\tFROM `pvoucher`"
                                + "\t\t\twhere `Approved`=1 and `Mode`!='0' "
                                + Date
                                + "" + (AppHelper.hasText(UserID) ? " and `UserID`=" + UserID + "" : "")
                                + "\t\t\tGROUP BY `Currency`\t\t\t"
                                + "\t\t\t"
                                + "\t\t\t) as `Data` GROUP BY `Data`.`Currency`\t  "
                        );

                        int c = 0;
                        int row = 0;
                        String classes[] = {"odd", "even"};

                        // Each row is one currency for the day Dates[i]. A day with activity in
                        // two currencies gives two rows with the same date cell, and a day with
                        // none gives no row. UNION drops identical branch rows before summing, but
                        // two branches for one currency can only match when both totals are zero,
                        // since each puts its sum in a different column, so no amount is lost.
                        while (DRows.next()) {
                            if (c == 1) {
                                c = 0;
                            } else {
                                c = 1;
                            }

                            row++;

                            // Cash balance for the day and currency: cash received, minus cash
                            // expenses, minus cash lodged to the bank, minus cash payment
                            // vouchers. With 500 received, 120 in cash expenses, 300 lodged and 30
                            // in vouchers, the cell shows 50. Bank-side columns and withdrawals
                            // are not part of it, and each term is rounded by getRoundedDouble
                            // before the subtraction.
                            double NetCashReceived = DRows.getRoundedDouble("TotalCashReceived") - DRows.getRoundedDouble("TotalExpenses")
                                    - DRows.getRoundedDouble("TotalBankedCash") - DRows.getRoundedDouble("TotalPVCash");

                            NetCashReceived += 0;

                            // The day string is shifted by the session's time zone offset before
                            // display. The result fills the date cell and is used as both
                            // startDate and stopDate in every link, so each link opens a single
                            // day.
                            String NDate = AppHelper.convertDateZone(settings.timeZoneOffset, Dates[i], "");

                            // The currency symbol is looked up by the row's numeric Currency code
                            // and passed to every formatAmount call in the row.
                            String CS = settings.getCurrencyHtmlEntityAt(DRows.getInt("Currency"));
                            // Shared by all thirteen links, so each detail page opens on the same
                            // currency as the row.
                            String CurrencyParam = "&Currency=" + DRows.getInt("Currency");

                            // Detail pages that the amount cells link to. Each URL already ends
                            // with autosubmit=1, so every parameter appended below starts with &.
                            String view_Quotations = "Sales_PInvoiceView.jsp?autosubmit=1";
                            String view_Invoices = "Sales_InvoiceView.jsp?autosubmit=1";
                            String view_Receipts = "Sales_ReceiptView.jsp?autosubmit=1";
                            String view_Expenses = "Fin_ExpenseView.jsp?autosubmit=1";

                            String view_Journals = "Sales_JournalView.jsp?autosubmit=1";

                            String view_Banked = "Fin_BankedCashView.jsp?autosubmit=1";
                            String view_BankWithdrawn = "Fin_BankWithdrawView.jsp?autosubmit=1";
                            String view_PVoucher = "PVoucher_View.jsp?autosubmit=1";

                            // Each link repeats this report's filters (currency, the single day,
                            // user and location) so the detail page lists the records behind the
                            // amount. An empty UserID or LoC is sent as an empty parameter.
                            String Link_Quotations = "<a href='" + view_Quotations
                                    + CurrencyParam
                                    + "&startDate=" + NDate
                                    + "&stopDate=" + NDate
                                    + "&UserID=" + UserID
                                    + "&LocationID=" + LoC
                                    + "' title='View Details'>";

                            String Link_Invoices = "<a href='" + view_Invoices
                                    + CurrencyParam
                                    + "&startDate=" + NDate
                                    + "&stopDate=" + NDate
                                    + "&UserID=" + UserID
                                    + "&LocationID=" + LoC
                                    + "' title='View Details'>";

                            String Link_Receipts = "<a href='" + view_Receipts
                                    + CurrencyParam
                                    + "&startDate=" + NDate
                                    + "&stopDate=" + NDate
                                    + "&UserID=" + UserID
                                    + "&LocationID=" + LoC
                                    + "' title='View Details'>";

                            // The cash and bank receipt links open the same receipt page and
                            // differ only in PaymentMode 0 or 1, matching the two receipt branches
                            // of the query.
                            String Link_Cash = "<a href='" + view_Receipts
                                    + CurrencyParam
                                    + "&PaymentMode=0&startDate=" + NDate
                                    + "&stopDate=" + NDate
                                    + "&UserID=" + UserID
                                    + "&LocationID=" + LoC
                                    + "' title='View Details'>";

                            String Link_Bank = "<a href='" + view_Receipts
                                    + CurrencyParam
                                    + "&PaymentMode=1&startDate=" + NDate
                                    + "&stopDate=" + NDate
                                    + "&UserID=" + UserID
                                    + "&LocationID=" + LoC
                                    + "' title='View Details'>";

                            // Journal links pass the user as Issuedby, the column the journal
                            // branches filter on, with Type 1 for credit here and Type 0 for debit
                            // in the next link.
                            String Link_CreditJournals = "<a href='" + view_Journals
                                    + CurrencyParam
                                    + "&Type=1&startDate=" + NDate
                                    + "&stopDate=" + NDate
                                    + "&Issuedby=" + UserID
                                    + "&LocationID=" + LoC
                                    + "' title='View Details'>";

                            String Link_DebitJournals = "<a href='" + view_Journals
                                    + CurrencyParam
                                    + "&Type=0&startDate=" + NDate
                                    + "&stopDate=" + NDate
                                    + "&Issuedby=" + UserID
                                    + "&LocationID=" + LoC
                                    + "' title='View Details'>";

                            // FundFrom 0 here and 1 in the next link select cash and bank
                            // expenses, as in the two expense branches.
                            String Link_Expenses = "<a href='" + view_Expenses
                                    + CurrencyParam
                                    + "&FundFrom=0&startDate=" + NDate
                                    + "&stopDate=" + NDate
                                    + "&UserID=" + UserID
                                    + "&LocationID=" + LoC
                                    + "' title='View Details'>";

                            String Link_ExpensesBank = "<a href='" + view_Expenses
                                    + CurrencyParam
                                    + "&FundFrom=1&startDate=" + NDate
                                    + "&stopDate=" + NDate
                                    + "&UserID=" + UserID
                                    + "&LocationID=" + LoC
                                    + "' title='View Details'>";

                            // The lodgement and withdrawal links carry no mode parameter, matching
                            // the single branch each has in the query.
                            String Link_Banked = "<a href='" + view_Banked
                                    + CurrencyParam
                                    + "&startDate=" + NDate
                                    + "&stopDate=" + NDate
                                    + "&UserID=" + UserID
                                    + "&LocationID=" + LoC
                                    + "' title='View Details'>";

                            String Link_BankWithdrawn = "<a href='" + view_BankWithdrawn
                                    + CurrencyParam
                                    + "&startDate=" + NDate
                                    + "&stopDate=" + NDate
                                    + "&UserID=" + UserID
                                    + "&LocationID=" + LoC
                                    + "' title='View Details'>";

                            // Payment voucher links use the parameter PMode, 0 for cash here and 1
                            // for bank in the next link.
                            String Link_PVCash = "<a href='" + view_PVoucher
                                    + CurrencyParam
                                    + "&PMode=0&startDate=" + NDate
                                    + "&stopDate=" + NDate
                                    + "&UserID=" + UserID
                                    + "&LocationID=" + LoC
                                    + "' title='View Details'>";

                            String Link_PVBank = "<a href='" + view_PVoucher
                                    + CurrencyParam
                                    + "&PMode=1&startDate=" + NDate
                                    + "&stopDate=" + NDate
                                    + "&UserID=" + UserID
                                    + "&LocationID=" + LoC
                                    + "' title='View Details'>";

                            // Cells follow the header order from the table head. Adding or moving
                            // a measure means changing the header, the query and this row
                            // together. Only the cash balance cell has no link.
                            AppHelper.appendText(sb, "<tr>"
                                    + "<td>" + NDate + "</td>"

                                    + "<td>" + Link_Quotations + AppHelper.formatAmount(DRows.getRoundedDouble("TotalQuotations"), CS) + "</a></td>"
                                    + "<td>" + Link_Invoices + AppHelper.formatAmount(DRows.getRoundedDouble("TotalInvoices"), CS) + "</a></td>"

                                    + "<td>" + Link_Receipts + AppHelper.formatAmount(DRows.getRoundedDouble("TotalReceipts"), CS) + "</a></td>"

                                    + "<td>" + Link_Cash + AppHelper.formatAmount(DRows.getRoundedDouble("TotalCashReceived"), CS) + "</a></td>"
                                    + "<td>" + Link_Bank + AppHelper.formatAmount(DRows.getRoundedDouble("TotalPaidToBank"), CS) + "</a></td>"

                                    + "<td>" + Link_CreditJournals + AppHelper.formatAmount(DRows.getRoundedDouble("TotalCreditJournals"), CS) + "</a></td>"
                                    + "<td>" + Link_DebitJournals + AppHelper.formatAmount(DRows.getRoundedDouble("TotalDebitJournals"), CS) + "</a></td>"

                                    + "<td>" + Link_Expenses + AppHelper.formatAmount(DRows.getRoundedDouble("TotalExpenses"), CS) + "</a></td>"
                                    + "<td>" + Link_ExpensesBank + AppHelper.formatAmount(DRows.getRoundedDouble("TotalExpensesBank"), CS) + "</a></td>"
                                    + "<td>" + Link_Banked + AppHelper.formatAmount(DRows.getRoundedDouble("TotalBankedCash"), CS) + "</a></td>"
                                    + "<td>" + Link_BankWithdrawn + AppHelper.formatAmount(DRows.getRoundedDouble("TotalBankWithdrawn"), CS) + "</a></td>"

                                    + "<td>" + Link_PVCash + AppHelper.formatAmount(DRows.getRoundedDouble("TotalPVCash"), CS) + "</a></td>"
                                    + "<td>" + Link_PVBank + AppHelper.formatAmount(DRows.getRoundedDouble("TotalPVBank"), CS) + "</a></td>"
                                    + "<td>" + AppHelper.formatAmount(NetCashReceived, CS) + "</td>"
                                    + "</tr>");

                        }
                        // Called after the day's rows have been read and before the next day's
                        // query, the same pattern as after MRows and Data.
                        DRows.refreshRows();

                    }

                }

                // Appended whether or not any day was processed, so the table opened with the
                // header is always closed.
                AppHelper.appendText(sb, "</tbody>    \n"
                        + "</table>  \n"
                        + "    </div> \n");

            }
            // Ends the default case after the table has been closed.
            break; // end of default

        }

        // Sends the built markup. rpMode is forwarded so the output step sees the same mode that
        // chose the branch above, and the title argument is the translation of an empty string.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, ""), sb, mode);
    }

    @Override
    public String getServletInfo() {
        // Returns the same name given to the servlet in its @WebServlet annotation.
        return "Reports_PeriodicFsummaryDetails";
    }

}
