/*
 * Builds an HTML table of daily financial totals for the current week, from Monday up to today,
 * with one row for each day and currency that has activity. All date arithmetic is done by small
 * database queries that start from the database's UTC date and feed each result into the next. For
 * each day one union query sums quotations, invoices, receipts, journals, expenses, banked cash,
 * withdrawals and payment vouchers per currency, and each figure becomes a link to the matching
 * detail view filtered by that day, currency and location. The page is assembled in a
 * StringBuilder and written to the response only at the end, after the session and module-access
 * checks have run.
 */
package app.dashboard;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * Both the bare path and the ".jsp" path map here, so the location select's reload URL
 * 'Dash_WklyFsummaryDetails.jsp?LocationID=...' reaches this same servlet.
 */
@WebServlet(name = "Dash_WklyFsummaryDetails", urlPatterns = {"/Dash_WklyFsummaryDetails", "/Dash_WklyFsummaryDetails.jsp"})
public class DashWeeklySummaryServlet extends BaseServlet {

    // Renders the whole weekly summary in one pass: access checks, location selection, table
    // header, week date list, then one aggregate query and zero or more table rows per day, then
    // the closing markup and response headers.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings settings) throws IOException {

        // The session check and the module-access check both run before any markup is appended to
        // the buffer.
        AppHelper.checkSession(request, response, settings, dbConnector);
        AppHelper.checkModuleAccess(request, settings, dbConnector, "52", false, false);

        // Quotations holds the shared "&startDate=...&stopDate=...&LocationID=..." suffix that is
        // appended to every link in a row, not only the quotation link.
        String Quotations;
        final StringBuilder out = new StringBuilder();
        String valDate;
        String Date;
        String title;
        String query;
        ResultSetWrapper tables;
        ResultSetWrapper TotalsT;
        // Stays empty when no location is chosen, so the day filters then add no location
        // condition and totals cover every location.
        String locationFilter = "";
        String dateFilter;
        String dateTimeFilter;
        String dateCashFilter;
        String dateWithFilter;

        // Cid is the numeric currency id read from each aggregate row, used both for the symbol
        // lookup and in the detail links.
        int Cid;
        String Currency;
        // These totals are overwritten for every aggregate row, so each holds the value for a
        // single day and currency only while that row's HTML is being built.
        double TotalPVB;
        double TotalPVC;
        double TotalBankWithdrawn;
        double TotalExpensesBank;
        double TotalExpenses;
        double TotalDebitJournals;
        double TotalCreditJournals;
        double TotalPaidToBank;
        double TotalCashReceived;
        double TotalBankedCash;
        double TotalReceipts;
        double TotalInvoices;
        double TotalQuotations;
        double CashBal;
        // i is reused: first the weekday number, then the days since Monday, then the DATEDIFF
        // count that sizes the date array.
        int i;
        String paramStr;
        // The initial location comes from the helper, which reads the request and settings; the
        // check below may replace it.
        String locationID = AppHelper.locationFilter(request, settings, dbConnector);

        // Any non-empty "l" request parameter overrides the chosen location with the session's own
        // location id.
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "l"))) {
            locationID = settings.getLocationId() + "";
        }

        // The select's change handler reloads this same page with the picked LocationID, which
        // then flows back in through the location helper above.
        AppHelper.addLocationSelectFull(out, settings, locationID, null, "pU.getData(this,'Dash_WklyFsummaryDetails.jsp?LocationID='+this.value); ");
        AppHelper.appendString(out, "<div class='clear'></div>");

        // Backslashes are doubled first and single quotes second, before the value is wrapped in
        // quotes; the resulting clause starts with " and" so it can follow the "where 1 >0" or
        // other conditions in the union query.
        if (AppHelper.isNotBlank(locationID)) {
            locationFilter = " and `LocationID`='" + locationID.replace("\\", "\\\\").replace("'", "''") + "'";
        }

        // The fifteen header cells must stay in the same order as the fifteen cells written per
        // row further down; the credit and debit journal columns are labelled with the fund-note
        // label from settings rather than the word journal.
        AppHelper.appendString(out, "<div class=\"table-responsive\">\t\t" +
                "<table   class=\"table table-condensed table-striped table-hover\"  >  \n"
                + "<thead>   \t <tr>\t\t\t\t\n" +
                "<th>" + AppHelper.translate(settings, "Date") + "</th>" +
                "<th class='remove_c_ifempty'>" + settings.getQuotationLabel() + "</th>" +
                "<th class='remove_c_ifempty'>" + settings.getInvoiceLabel() + "</th>" +
                "<th class='remove_c_ifempty'>" + AppHelper.translate(settings, "Receipts") + "</th>" +
                "<th class='remove_c_ifempty'>" + AppHelper.translate(settings, "Cash Received") + "</th>" +
                "<th class='remove_c_ifempty'>" + AppHelper.translate(settings, "Paid To Bank") + "</th>" +
                "<th class='remove_c_ifempty' title=\"Credit " + settings.getFundNoteLabel() + "s\" >C. " + settings.getFundNoteLabel() + "s</th>" +
                "<th class='remove_c_ifempty' title=\"Debit " + settings.getFundNoteLabel() + "s\" >D. " + settings.getFundNoteLabel() + "s</th>" +
                "<th class='remove_c_ifempty'>Expenses (Cash)</th>" +
                "<th class='remove_c_ifempty'>Expenses (Bank)</th>" +
                "<th class='remove_c_ifempty'  title=\"Bank Lodgements\">" + AppHelper.translate(settings, "Bank  Lodg.") + "</th>" +
                "<th class='remove_c_ifempty' title=\"Bank Withdrawals\" >" + AppHelper.translate(settings, "Bank Withd.") + "</th>" +
                "<th class='remove_c_ifempty'  title=\"Payment Voucher Cash\">" + AppHelper.translate(settings, "PVC") + "</th>" +
                "<th class='remove_c_ifempty' title=\"Payment Voucher Bank\" >" + AppHelper.translate(settings, "PVB") + "</th>" +
                "<th class='remove_c_ifempty'>" + AppHelper.translate(settings, "Cash Balance") + "</th>  \n"
                + "    \n"
                + "</tr> \n"
                + "       </thead>"
                + "       <tbody>");
        // Today's date is taken from the database's UTC_DATE, not from the JVM clock, so the week
        // boundaries follow the database server's UTC day.
        query = "SELECT UTC_DATE() as `Data`";
        tables = dbConnector.query(query);
        tables.next();
        Date = tables.getString("Data");
        // The date string from the previous query is inlined into the next one; every later date
        // step depends on this same Date value.
        query = "SELECT DAYOFWEEK('" + Date + "') as `Data`";
        tables = dbConnector.query(query);
        tables.next();
        i = tables.getInt("Data");
        // DAYOFWEEK gives 1 for Sunday; turn it into the number of days since Monday
        i = switch (i) {
            case 1 -> 6;
            case 2 -> 0;
            case 3 -> 1;
            case 4 -> 2;
            case 5 -> 3;
            case 6 -> 4;
            case 7 -> 5;
            default -> i;
        };

        // Subtracting the days since Monday gives the week's Monday; for example, on a Wednesday
        // DAYOFWEEK returns 4, the switch gives 2, and valDate becomes the date two days earlier.
        query = "SELECT DATE_SUB('" + Date + "', INTERVAL " + i + " DAY) as `Data`";
        tables = dbConnector.query(query);
        tables.next();
        valDate = tables.getString("Data");
        // DATEDIFF of today and that Monday gives back the same count, for example 2 on a
        // Wednesday, 0 on a Monday and 6 on a Sunday, and this count sizes the date array.
        query = "SELECT DATEDIFF('" + Date + "','" + valDate + "') as `Data`";
        tables = dbConnector.query(query);
        tables.next();
        i = tables.getInt("Data");
        tables.refreshRows();
        // Because valDate is never after Date, the difference is from 0 to 6 and this branch runs;
        // on a Monday the array holds a single entry.
        if (i > -1) {
            // The array holds i + 1 date strings from Monday through today inclusive; on a
            // Wednesday that is three entries.
            final String[] account = new String[i + 1];
            account[0] = valDate;
            // Each later day is produced by its own DATE_ADD query from the Monday, so index p
            // holds Monday plus p days.
            for (int p = 1; p < i + 1; p++) {
                query = "SELECT DATE_ADD('" + valDate + "', INTERVAL " + p + " DAY) as `Data`";
                tables = dbConnector.query(query);
                tables.next();
                account[p] = tables.getString("Data");
                tables.refreshRows();
            }
            // The day loop below runs k from 0 up to but excluding the value returned here, so
            // which of the collected dates get rows depends on this helper.
            int ledgerSize = AppHelper.lastAllowedIndex(account);
            int m = 0;
            // The two row classes alternate per day, not per currency row, so all currency rows of
            // one day share a class.
            final String[] CssTr = new String[2];
            CssTr[0] = "odd";
            CssTr[1] = "even";

            for (int k = 0; k < ledgerSize; k++) {

                // m starts at 0 and flips before use, so the first day gets "even" and the next
                // "odd", and so on.
                if (m == 1) {
                    m = 0;
                } else {
                    m = 1;
                }
                String stDate = account[k];
                // MySQL's '%a %D,%b' pattern gives a label such as "Wed 5th,Jun" for the first
                // cell of each row.
                query = "SELECT DATE_FORMAT('" + stDate + "','%a %D,%b')as `Data`";
                tables = dbConnector.query(query);
                tables.next();
                title = tables.getString("Data");
                // Four variants of the same day filter exist because the source tables store the
                // day in different columns: DateTime for sales, receipts, journals and expenses,
                // DateCashReceived for banked cash, DateWithDrawn for withdrawals, and Date for
                // payment vouchers; each carries the location clause.
                dateTimeFilter = " and `DateTime`='" + stDate + "'" + locationFilter;
                dateCashFilter = " and `DateCashReceived`='" + stDate + "'" + locationFilter;
                dateWithFilter = " and `DateWithDrawn`='" + stDate + "'" + locationFilter;
                dateFilter = " and `Date`='" + stDate + "'" + locationFilter;
                // Each inner branch fills exactly one total column and sets the other twelve to 0,
                // grouped by currency, and the outer query sums the branches per currency into one
                // row. UNION removes identical rows, but two branches can only produce identical
                // rows when every value is 0, so the sums are unaffected. Receipts are read three
                // times: all modes, PaymentMode '0' for cash received and '1' for paid to bank.
                // Journals split by Type 1 (credit) and 0 (debit), expenses by FundFrom 0 (cash)
                // and 1 (bank), and payment vouchers by Mode '0' (cash) and anything else (bank).
                query = "\t\t\t select "
                        + "\t\t\t`Currency`"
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
                        + "\t\t\t\t\t from ("
                        + "\t\t\t                      select "
                        + "                      `Currency`"
                        + "\t\t\t,ifnull(sum( `Total` + `Vat`+`CTax` ) ,0) AS `TotalQuotations` "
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
                        + "\t\t\t\t\t\t\t\t\t\t\t,0 AS `TotalPVCash` "
                        + "  \t\t        ,0 AS `TotalPVBank`"
                        + "\t\t\t\t\t\t\t\t"
                        + "\t\t\tFROM `invoicep`"
                        + "\t\t\twhere 1 >0 " + dateTimeFilter + ""
                        + "\t\t\tGROUP BY `Currency`"
                        + "\t\t"
                        + "\t\t\t"
                        + "                      union  select "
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
                        + "\t\t\t,0 AS `TotalBankedCash` "
                        + " \t\t        ,0 AS `TotalBankWithdrawn`"
                        + "\t\t\t\t\t\t\t\t"
                        + "\t\t\t,0 AS `TotalPVCash` "
                        + "  \t\t        ,0 AS `TotalPVBank`"
                        + "\t\t\t\t\t\t\t\t"
                        + "\t\t\tFROM `invoice`"
                        + "\t\t\twhere 1 >0 " + dateTimeFilter + ""
                        + "\t\t\tGROUP BY `Currency`"
                        + "\t\t"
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
                        + "  \t\t        ,0 AS `TotalPVBank`"
                        + "\t\t\t\t\t\t\t\t"
                        + "\t\t\tFROM `receipts`"
                        + "\t\t\twhere 1 >0 " + dateTimeFilter + ""
                        + "\t\t\tGROUP BY `Currency`"
                        + "\t\t\t"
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
                        + "  \t\t        ,0 AS `TotalPVBank`"
                        + "\t\t\t\t\t\t\t\t"
                        + "\t\t\tFROM `receipts`"
                        + "\t\t\twhere `PaymentMode`='0' " + dateTimeFilter + ""
                        + "\t\t\tGROUP BY `Currency`"
                        + "\t\t\t"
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
                        + "  \t\t        ,0 AS `TotalPVBank`"
                        + "\t\t\t\t\t\t\t\t"
                        + "\t\t\tFROM `receipts`"
                        + "\t\t\twhere `PaymentMode`='1' " + dateTimeFilter + ""
                        + "\t\t\tGROUP BY `Currency`"
                        + "\t\t\t"
                        + "\t\t\tunion SELECT "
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
                        + "  \t\t        ,0 AS `TotalPVBank`"
                        + "\t\t\t\t\t\t\t\t"
                        + "\t\t\tFROM `journals`"
                        + "\t\t\tWHERE `Type`=1 " + dateTimeFilter + ""
                        + "\t\t\tGROUP BY `Currency`"
                        + "\t\t\t"
                        + "\t\t\tunion SELECT "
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
                        + "  \t\t        ,0 AS `TotalPVBank`"
                        + "\t\t\t\t\t\t\t\t"
                        + "\t\t\tFROM `journals`"
                        + "\t\t\tWHERE `Type`=0 " + dateTimeFilter + ""
                        + "\t\t\tGROUP BY `Currency`"
                        + "\t\t\t"
                        + "\t\t\t"
                        + "\t\t\tunion SELECT "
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
                        + "  \t\t        ,0 AS `TotalPVBank`"
                        + "\t\t\t\t\t\t\t\t"
                        + "\t\t\tFROM `expensies`"
                        + "\t\t\twhere `Approved`=1 and `FundFrom`=0 " + dateTimeFilter + ""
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
                        + "  \t\t        ,0 AS `TotalPVBank`"
                        + "\t\t\t\t\t\t\t\t"
                        + "\t\t\tFROM `expensies`"
                        + "\t\t\twhere `Approved`=1 and `FundFrom`=1 " + dateTimeFilter + ""
                        + "\t\t\tGROUP BY `Currency`"
                        + "\t\t\t"
                        + "\t\t\tunion SELECT\t"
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
                        + "  \t\t        ,0 AS `TotalPVBank`"
                        + "\t\t\t\t\t\t\t\t"
                        + "\t\t\tFROM `bankedcash`"
                        + "\t\t\twhere `Approved`=1 and `FundSource`=0  " + dateCashFilter + ""
                        + "\t\t\tGROUP BY `Currency`"
                        + "\t\t\t"
                        + "\t\t\tunion SELECT\t"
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
                        + "  \t\t        ,0 AS `TotalPVBank`"
                        + "\t\t\t\t\t\t\t\t"
                        + "\t\t\tFROM `bankwithdraws`"
                        + "\t\t\twhere 1 >0 " + dateWithFilter + ""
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
                        + "\t\t\twhere `Approved`=1 and `Mode`='0' " + dateFilter + ""
                        + "\t\t\tGROUP BY `Currency`"
                        + "\t\t\t"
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
                        + "\t\t\twhere `Approved`=1 and `Mode`!='0' " + dateFilter + ""
                        + "\t\t\tGROUP BY `Currency`"
                        + "\t\t\t"
                        + "\t\t\t"
                        + "\t\t\t) as `Data` "
                        + "GROUP BY `Data`.`Currency`"
                        + "\t  ";
                // This aggregate query runs once per day in the loop, so a full week costs up to
                // seven of these queries plus the small date queries.
                TotalsT = dbConnector.query(query);
                // A day or currency with no matching records in any branch yields no aggregate
                // row, so no table row is written for it.
                int rowCount = 0;
                while (TotalsT.next()) {
                    rowCount++;
                    Cid = TotalsT.getInt("Currency");
                    // The currency id indexes the settings' list of HTML-entity symbols used when
                    // formatting every amount in this row.
                    Currency = settings.getCurrencyHtmlEntityAt(Cid);
                    TotalQuotations = TotalsT.getRoundedDouble("TotalQuotations");
                    TotalInvoices = TotalsT.getRoundedDouble("TotalInvoices");
                    TotalReceipts = TotalsT.getRoundedDouble("TotalReceipts");
                    TotalCashReceived = TotalsT.getRoundedDouble("TotalCashReceived");
                    TotalPaidToBank = TotalsT.getRoundedDouble("TotalPaidToBank");
                    TotalCreditJournals = TotalsT.getRoundedDouble("TotalCreditJournals");
                    TotalDebitJournals = TotalsT.getRoundedDouble("TotalDebitJournals");
                    TotalExpenses = TotalsT.getRoundedDouble("TotalExpenses");
                    TotalExpensesBank = TotalsT.getRoundedDouble("TotalExpensesBank");
                    TotalBankedCash = TotalsT.getRoundedDouble("TotalBankedCash");
                    TotalBankWithdrawn = TotalsT.getRoundedDouble("TotalBankWithdrawn");
                    TotalPVC = TotalsT.getRoundedDouble("TotalPVCash");
                    TotalPVB = TotalsT.getRoundedDouble("TotalPVBank");
                    // The cash balance counts only cash movements: cash received minus cash
                    // expenses, banked cash and cash payment vouchers; for example 500 - 120 - 200
                    // - 30 gives 150. Bank withdrawals, journals and bank-side figures do not
                    // enter it.
                    CashBal = TotalCashReceived - TotalExpenses - TotalBankedCash - TotalPVC;
                    // paramStr carries the raw currency id so every detail view opens filtered to
                    // the same currency as this row.
                    paramStr = "&Currency=" + TotalsT.getInt("Currency");
                    // The day is formatted for the user's time-zone offset and used as both start
                    // and stop date, so each link covers exactly that one day.
                    final String dstartDate = AppHelper.formatUserDate(settings.timeZoneOffset, stDate, "");
                    final String dstopDate = dstartDate;
                    Quotations = "&startDate=" + dstartDate + "&stopDate=" + dstopDate + "&LocationID=" + locationID;
                    // The class value is the row class joined directly to "trshown", for example
                    // "eventrshown". Each amount links to the detail view that matches its query
                    // branch, repeating that branch's split parameter (PaymentMode, Type, FundFrom
                    // or PMode); the cash balance cell is the only figure without a link.
                    AppHelper.appendString(out, "<tr class=\"" + CssTr[m] + "trshown\">"
                            + "<td>" + title + "</td>"
                            + "<td><a href='Sales_PInvoiceView.jsp?autosubmit=1" + paramStr + Quotations + "' title='View Details'>" + AppHelper.formatMoneyWithSymbol(TotalQuotations, Currency) + "</a></td>"
                            + "<td><a href='Sales_InvoiceView.jsp?autosubmit=1" + paramStr + Quotations + "' title='View Details'>" + AppHelper.formatMoneyWithSymbol(TotalInvoices, Currency) + "</a></td>"
                            + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1" + paramStr + Quotations + "' title='View Details'>" + AppHelper.formatMoneyWithSymbol(TotalReceipts, Currency) + "</a></td>"
                            + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1" + paramStr + "&PaymentMode=0" + Quotations + "' title='View Details'>" + AppHelper.formatMoneyWithSymbol(TotalCashReceived, Currency) + "</a></td>"
                            + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1" + paramStr + "&PaymentMode=1" + Quotations + "' title='View Details'>" + AppHelper.formatMoneyWithSymbol(TotalPaidToBank, Currency) + "</a></td>"
                            + "<td><a href='Sales_JournalView.jsp?autosubmit=1" + paramStr + "&Type=1" + Quotations + "' title='View Details'>" + AppHelper.formatMoneyWithSymbol(TotalCreditJournals, Currency) + "</a></td>"
                            + "<td><a href='Sales_JournalView.jsp?autosubmit=1" + paramStr + "&Type=0" + Quotations + "' title='View Details'>" + AppHelper.formatMoneyWithSymbol(TotalDebitJournals, Currency) + "</a></td>"
                            + "<td><a href='Fin_ExpenseView.jsp?autosubmit=1" + paramStr + "&FundFrom=0" + Quotations + "' title='View Details'>" + AppHelper.formatMoneyWithSymbol(TotalExpenses, Currency) + "</a></td>"
                            + "<td><a href='Fin_ExpenseView.jsp?autosubmit=1" + paramStr + "&FundFrom=1" + Quotations + "' title='View Details'>" + AppHelper.formatMoneyWithSymbol(TotalExpensesBank, Currency) + "</a></td>"
                            + "<td><a href='Fin_BankedCashView.jsp?autosubmit=1" + paramStr + Quotations + "' title='View Details'>" + AppHelper.formatMoneyWithSymbol(TotalBankedCash, Currency) + "</a></td>"
                            + "<td><a href='Fin_BankWithdrawView.jsp?autosubmit=1" + paramStr + Quotations + "' title='View Details'>" + AppHelper.formatMoneyWithSymbol(TotalBankWithdrawn, Currency) + "</a></td>"
                            + "<td><a href='PVoucher_View.jsp?autosubmit=1" + paramStr + "&PMode=0" + Quotations + "' title='View Details'>" + AppHelper.formatMoneyWithSymbol(TotalPVC, Currency) + "</a></td>"
                            + "<td><a href='PVoucher_View.jsp?autosubmit=1" + paramStr + "&PMode=1" + Quotations + "' title='View Details'>" + AppHelper.formatMoneyWithSymbol(TotalPVB, Currency) + "</a></td>"
                            + "<td>" + AppHelper.formatMoneyWithSymbol(CashBal, Currency) + "</td>"
                            + "</tr>");
                }
                TotalsT.refreshRows();
            }
        }
        // The table is closed whether or not any day produced rows, so an empty week still renders
        // a header-only table.
        AppHelper.appendString(out, "</tbody>   \n"
                + "     </table>  \n"
                + "</div>"); // TABLE

        // The content type is set before the writer is obtained for output.
        AppHelper.setHtmlContentType(response);
        // The five-minute cache header is only sent once settings report cacheDynamic.
        if (settings.cacheDynamic) {
            AppHelper.setCache5Minutes(response);
        }
        // The buffered markup is handed over with the response writer only here, after every query
        // has run.
        AppHelper.finishResponse(response.getWriter(), out);
    }

    // Returns a fixed descriptive label that differs from the servlet's mapped name and URL
    // patterns.
    @Override
    public String getServletInfo() {
        return "Reports_PeriodicFsummaryDetails";
    }

}
