/*
 * Builds a periodic financial summary comparison report as a web page. renderPage dispatches on
 * the rpMode request parameter. Modes 1 to 3 split the requested date range into periods and run
 * one aggregate SQL query per period. The results fill a 14-column table, which goes into the
 * output buffer as a single HTML table. Modes 4 and 5 add nothing to the page. Any other value
 * renders the search form and a script that draws a line chart from that table once results
 * arrive. Every branch ends in the same writeOutput call, and sqlEscape quotes each value spliced
 * into the SQL.
 */
package reports;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Both URL patterns, the bare name and the name with a .jsp suffix, map to this servlet, so
 * requests to either path get the same handling.
 */
@WebServlet(name = "Reports_PeriodicFsummaryCompare", urlPatterns = {"/Reports_PeriodicFsummaryCompare", "/Reports_PeriodicFsummaryCompare.jsp"})
public class PeriodicSummaryCompareServlet extends BaseServlet {

    // Renders the page content into a StringBuilder and passes it, with the page title and rpMode,
    // to AppHelper.writeOutput. The session check and the module access check run before any
    // request parameter is read or any query runs.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
            SessionSettings settings)  {
        AppHelper.checkSession(request, response, settings, db);
        // The access check uses module code "52" with the flag set to true. Any other page that
        // guards this report must use the same code.
        AppHelper.checkModuleAccess(request, settings, db, "52", true);
        // pfx comes from the script name and prefixes element ids and the client-side pU.ps.<pfx>
        // object. Several of these pages can then coexist in the DOM without id clashes.
        String pfx = AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();

        // rpMode selects the branch below. Modes 1, 2 and 3 fall through to the same data-building
        // code, so they produce identical output here.
        int rpMode = AppHelper.intParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                ResultSetWrapper rs2;
                Object pMod = null;

                    String sf_d1 = AppHelper.startDate(request, settings);
                    String sf_d2 = AppHelper.stopDate(request, settings);
                    String sf_todate = AppHelper.currentDate();

                    // A blank start or stop date falls back to today's date, so a request with no
                    // dates reports on today alone.
                    if (AppHelper.isBlankValue(sf_d1)) sf_d1 = sf_todate;
                    if (AppHelper.isBlankValue(sf_d2))  sf_d2 = sf_todate;
                    // A stop date later than today is pulled back to today, so periods never
                    // extend into the future. For example, a range ending next month is cut off at
                    // today.
                    if (DatePeriodList.isBefore(sf_todate, sf_d2)) sf_d2 = sf_todate;

                    String sf_uid = "";

                      // sf_uid stays empty unless a UserID parameter has a value. Each subquery
                      // adds its user condition only when sf_uid has text.
                      if (AppHelper.hasValue(AppHelper.requestValue(request,"UserID"))) sf_uid = AppHelper.requestValue(request, "UserID");

                    // The default location filter comes from the helper. It is replaced on the
                    // next line when the request carries an "l" parameter.
                    String sf_locationid =  AppHelper.locationFilter(request, settings, db);

                   // Any value in "l" switches the filter to the session's own location id. The +
                   // "" turns that id into a string for the SQL fragment.
                   if (AppHelper.hasValue(AppHelper.requestValue(request,"l"))) sf_locationid = settings.getLocationId() + "";

         String sf_multicurrency = "";
                   // A currency code is read only when the installation is multi-currency.
                   // Otherwise sf_multicurrency stays empty, and amounts are not filtered by
                   // currency.
                   if (settings.isMultiCurrency()) sf_multicurrency = AppHelper.requestText(request,"Currency");

                   String rateFactor =  "";


                    // With no currency chosen, every summed amount is multiplied by the row's
                    // ToGCRate column. Rows in different currencies are then converted before they
                    // are added together. When a currency is chosen, rows are limited to that
                    // currency and summed without the multiplier.
                    if (AppHelper.isBlankValue(sf_multicurrency)) rateFactor = "*`ToGCRate`";


              int sf_dd;
              int sf_compareby = AppHelper.requestIntValue(request,"CompareBy");
                if (sf_compareby == 0) sf_dd = 1;

                String date_startHeader = sf_d1, date_endHeader = sf_d2;

                /*
                periodic list of dates
                 */
                int sf_grouping = AppHelper.intParam(request, "Grouping");

                // DatePeriodList splits the range from sf_d1 to sf_d2 into periods by the Grouping
                // value, which is the same field the search form's Aggregate By select submits. It
                // yields parallel arrays of labels, start dates and end dates, one entry per
                // period.
                DatePeriodList dateRangeList = new DatePeriodList(sf_d1, sf_d2, sf_grouping, db);

                String[] labels = dateRangeList.getLabels();
                String[] startDates = dateRangeList.getStartDates();
                String[] endDates = dateRangeList.getEndDates();

                // The three arrays are taken from the list before clear() is called. The loop
                // below reads only those arrays and never touches the list again.
                dateRangeList.clear();
                // rc is the number of periods, and every other array index in the loop assumes
                // startDates and endDates have at least rc entries.
                int rc = AppHelper.lengthOf(labels);

               // Row 0 holds the column headers and rows 1 to rc hold one period each. For
               // example, three monthly periods give a 4 by 14 table. Column 0 is the period
               // label, and columns 1 to 13 follow the order of the totals selected in the query.
               String[][] table = new String[rc+1][14];

                // The header row and column 0 become the series names and x-axis labels when the
                // client-side drawLineChart reads the rendered table.
                table[0][0] = "Dates"; // for  the chart headers
                table[0][1] = settings.getQuotationLabel();
               table[0][2] = settings.getInvoiceLabel();
               table[0][3] = AppHelper.translateText(settings, "Receipts");
               table[0][4] = AppHelper.translateText(settings,"Cash Received");
               table[0][5] = AppHelper.translateText(settings,"Paid To Bank");
               table[0][6] = AppHelper.translateText(settings,"Credit " + settings.getFundNoteLabel() + "s");
               table[0][7] =  AppHelper.translateText(settings,"Debit " + settings.getFundNoteLabel() + "s");
               table[0][8] =  AppHelper.translateText(settings,"Expenses (Cash)");
               table[0][9] = AppHelper.translateText(settings,"Expenses (Bank)");
               table[0][10] = AppHelper.translateText(settings,"Bank Lodg.");
               table[0][11] = AppHelper.translateText(settings,"Bank Withd.");
              table[0][12] = AppHelper.translateText(settings,"PV Cash");
               table[0][13] = AppHelper.translateText(settings,"PV Bank");

                // One query runs per period, so the number of database round trips grows with the
                // number of periods. A long range grouped daily issues one query per day.
                for (int k = 0; k < rc; k++) {
                    String sf_d =labels[k];
                    table[k+1][0] = sf_d; // for the chart lables

                    String addperiod = "";
                    String addcurrency = "";
                    String locationFilter = "";
                    String strSQL_2 = "";
                    String strSQL_4 = "";
                    String strSQL_6 = "";
                    String strSQL_8 = "";



                        // The currency and location conditions are built once per period and added
                        // to every date fragment. This applies them to all thirteen subqueries
                        // alike.
                        if (!sf_multicurrency.isEmpty()) addcurrency = " and `Currency`= '" + sqlEscape(sf_multicurrency) + "'";
                        if (AppHelper.hasText(sf_locationid)) locationFilter = " and `LocationID`='" + sqlEscape(sf_locationid) + "'";

                    // Period bounds are escaped like user input because they are spliced straight
                    // into quoted SQL literals.
                    String periodStart = sqlEscape(startDates[k]);
                    String periodEnd = sqlEscape(endDates[k]);

                    // The tables date their rows by different columns, so there are four date
                    // fragments. strSQL_2 uses DateTime for quotations, invoices, receipts,
                    // journals and expenses. strSQL_4 uses DateCashReceived for banked cash,
                    // strSQL_6 uses DateWithDrawn for withdrawals, and strSQL_8 uses Date for
                    // payment vouchers. BETWEEN includes both period bounds.
                    strSQL_2 = " and `DateTime` BETWEEN '" + periodStart + "' and '" + periodEnd + "'" + addcurrency + locationFilter;
                    strSQL_4 = " and `DateCashReceived` BETWEEN '" + periodStart + "' and '" + periodEnd + "'" + addcurrency + locationFilter;
                    strSQL_6 = " and `DateWithDrawn` BETWEEN '" + periodStart + "' and '" + periodEnd + "'" + addcurrency + locationFilter;
                    strSQL_8 = " and `Date` BETWEEN '" + periodStart + "' and '" + periodEnd + "'" + addcurrency + locationFilter;

                    // Each of the thirteen unioned subqueries sums one measure into its own column
                    // and emits 0 for all the others. The outer query then sums each column,
                    // collapsing everything into one row. UNION removes duplicate rows, but two
                    // rows can only match when every column is zero, so no nonzero total is lost.
                    // ifnull turns sums over empty sets into 0. The "1 >0" conditions let the
                    // fragments beginning with " and" attach uniformly. Journal subqueries filter
                    // the user by Issuedby rather than UserID.
                    rs2 = db.query(
                            "\t\t\t select \t\t\tifnull(sum( `Data`.`TotalQuotations` ),0) AS `TotalQuotations`" +
                            "\t\t\t,ifnull(sum( `Data`.`TotalInvoices` ),0) as `TotalInvoices`" +
                            "\t\t\t,ifnull(sum(`Data`.`TotalReceipts`),0) as `TotalReceipts`" +
                            "\t\t\t,ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`" +
                            "\t\t\t,ifnull(sum(`Data`.`TotalPaidToBank`),0) AS `TotalPaidToBank`" +
                            "\t\t\t,ifnull(sum( `Data`.`TotalCreditJournals` ),0) as `TotalCreditJournals`" +
                            "\t\t\t,ifnull(sum(`Data`. `TotalDebitJournals` ),0) as `TotalDebitJournals`" +
                            "\t\t\t,ifnull(sum( `Data`.`TotalExpenses` ),0) as `TotalExpenses` " +
                            "\t\t\t,ifnull(sum( `Data`.`TotalExpensesBank` ),0) as `TotalExpensesBank` " +
                            "\t\t\t,ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`" +
                            "\t\t\t\t,ifnull(sum( `Data`.`TotalBankWithdrawn`),0)  as `TotalBankWithdrawn`" +
                            "\t\t\t\t\t\t\t\t,ifnull(sum( `Data`.`TotalPVCash`),0)  as `TotalPVCash`" +
                            "\t\t\t\t,ifnull(sum( `Data`.`TotalPVBank`),0)  as `TotalPVBank`" +
                            "\t\t\t\t\t from (" +
                            "\t\t\t                      select \t\t\tifnull(sum( (`Total` + `Vat`)" + rateFactor + " ) ,0) AS `TotalQuotations` " +
                            "\t\t\t,0 AS `TotalInvoices`" +
                            "\t\t\t,0 AS `TotalReceipts`" +
                            "\t\t\t,0 AS `TotalCashReceived`" +
                            "\t\t\t,0 AS `TotalPaidToBank`" +
                            "\t\t\t,0 AS `TotalCreditJournals` " +
                            "\t\t\t,0 AS `TotalDebitJournals` " +
                            "\t\t\t,0 AS `TotalExpenses` " +
                            "\t\t\t,0 AS `TotalExpensesBank` " +
                            "\t\t\t,0 AS `TotalBankedCash` " +
                            "    ,0 AS `TotalBankWithdrawn`\t\t\t\t\t\t\t\t" +
                            "\t\t\t,0 AS `TotalPVCash` " +
                            "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                            "\t\t\tFROM `invoicep`" +
                            "\t\t\twhere 1 >0 " + strSQL_2 + "" + (AppHelper.hasText(sf_uid) ? " and `UserID`='" + sqlEscape(sf_uid) + "'" : "") + "\t\t\t" +
                            "                      union  select " +
                            "\t\t\t0 AS `TotalQuotations`" +
                            "\t\t\t,ifnull(sum( (`Total` + `Vat`)" + rateFactor + " ),0) as `TotalInvoices` " +
                            "\t\t\t,0 AS `TotalReceipts`" +
                            "\t\t\t,0 AS `TotalCashReceived`" +
                            "\t\t\t,0 AS `TotalPaidToBank`" +
                            "\t\t\t,0 AS `TotalCreditJournals` " +
                            "\t\t\t,0 AS `TotalDebitJournals` " +
                            "\t\t\t,0 AS `TotalExpenses` " +
                            "\t\t\t,0 AS `TotalExpensesBank` " +
                            "\t\t\t,0 AS `TotalBankedCash` " +
                            "      \t\t,0 AS `TotalBankWithdrawn`" +
                            "\t\t\t,0 AS `TotalPVCash` " +
                            "  \t\t        ,0 AS `TotalPVBank` " +
                            "\t\t\tFROM `invoice`" +
                            "\t\t\twhere 1 >0 " + strSQL_2 + "" + (AppHelper.hasText(sf_uid) ? " and `UserID`='" + sqlEscape(sf_uid) + "'" : "") + "\t\t\t" +
                            "\t\t\tunion  select " +
                            "\t\t\t0 AS `TotalQuotations`" +
                            "\t\t\t,0 AS `TotalInvoices` " +
                            "\t\t\t,ifnull(sum( `Amount`" + rateFactor + " ),0) as `TotalReceipts`" +
                            "\t\t\t,0 AS `TotalCashReceived`" +
                            "\t\t\t,0 AS `TotalPaidToBank`" +
                            "\t\t\t,0 AS `TotalCreditJournals` " +
                            "\t\t\t,0 AS `TotalDebitJournals` " +
                            "\t\t\t,0 AS `TotalExpenses` " +
                            "\t\t\t,0 AS `TotalExpensesBank` " +
                            "\t\t\t,0 AS `TotalBankedCash` " +
                            "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                            "\t\t\t,0 AS `TotalPVCash` " +
                            "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                            "\t\t\tFROM `receipts`" +
                            "\t\t\twhere 1 >0 " + strSQL_2 + "" + (AppHelper.hasText(sf_uid) ? " and `UserID`='" + sqlEscape(sf_uid) + "'" : "") + "\t\t\t" +
                            "\t\t\tunion  select " +
                            "\t\t\t0 AS `TotalQuotations`" +
                            "\t\t\t,0 AS `TotalInvoices` " +
                            "\t\t\t,0 AS `TotalReceipts`" +
                            "\t\t\t,ifnull(sum( `Amount`" + rateFactor + " ) ,0) AS `TotalCashReceived`" +
                            "\t\t\t,0 AS `TotalPaidToBank`" +
                            "\t\t\t,0 AS `TotalCreditJournals` " +
                            "\t\t\t,0 AS `TotalDebitJournals` " +
                            "\t\t\t,0 AS `TotalExpenses` " +
                            "\t\t\t,0 AS `TotalExpensesBank` " +
                            "\t\t\t,0 AS `TotalBankedCash` " +
                            "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                            "\t\t\t,0 AS `TotalPVCash` " +
                            "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                            "\t\t\tFROM `receipts`" +
                            "\t\t\twhere `PaymentMode`='0' " + strSQL_2 + "" + (AppHelper.hasText(sf_uid) ? " and `UserID`='" + sqlEscape(sf_uid) + "'" : "") +
                            "\t\t\tunion  select " +
                            "\t\t\t0 AS `TotalQuotations`" +
                            "\t\t\t,0 AS `TotalInvoices` " +
                            "\t\t\t,0 AS `TotalReceipts`" +
                            "\t\t\t,0 AS `TotalCashReceived`" +
                            "\t\t\t,ifnull(sum( `Amount`" + rateFactor + " ) ,0) AS `TotalPaidToBank`" +
                            "\t\t\t,0 AS `TotalCreditJournals` " +
                            "\t\t\t,0 AS `TotalDebitJournals` " +
                            "\t\t\t,0 AS `TotalExpenses` " +
                            "\t\t\t,0 AS `TotalExpensesBank` " +
                            "\t\t\t,0 AS `TotalBankedCash` " +
                            "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                            "\t\t\t,0 AS `TotalPVCash` " +
                            "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                            "\t\t\tFROM `receipts`" +
                            "\t\t\twhere `PaymentMode`='1' " + strSQL_2 + "" + (AppHelper.hasText(sf_uid) ? " and `UserID`='" + sqlEscape(sf_uid) + "'" : "") +
                            "\t\t\tunion SELECT " +
                            "\t\t\t0 AS `TotalQuotations`" +
                            "\t\t\t,0 AS `TotalInvoices` " +
                            "\t\t\t,0 AS `TotalReceipts`" +
                            "\t\t\t,0 AS `TotalCashReceived`" +
                            "\t\t\t,0 AS `TotalPaidToBank`" +
                            "\t\t\t,ifnull(sum( `Amount`" + rateFactor + " ),0) as `TotalCreditJournals` " +
                            "\t\t\t,0 AS `TotalDebitJournals` " +
                            "\t\t\t,0 AS `TotalExpenses` " +
                            "\t\t\t,0 AS `TotalExpensesBank` " +
                            "\t\t\t,0 AS `TotalBankedCash` " +
                            "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                            "\t\t\t,0 AS `TotalPVCash` " +
                            "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                            "\t\t\tFROM `journals`" +
                            "\t\t\tWHERE `Type`=1 " + strSQL_2 + "" + (AppHelper.hasText(sf_uid) ? " and `Issuedby`='" + sqlEscape(sf_uid) + "'" : "") + "\t\t\t" +
                            "\t\t\tunion SELECT " +
                            "\t\t\t0 AS `TotalQuotations`" +
                            "\t\t\t,0 AS `TotalInvoices` " +
                            "\t\t\t,0 AS `TotalReceipts`" +
                            "\t\t\t,0 AS `TotalCashReceived`" +
                            "\t\t\t,0 AS `TotalPaidToBank`" +
                            "\t\t\t,0 AS `TotalCreditJournals` " +
                            "\t\t\t,ifnull(sum( `Amount`" + rateFactor + " ),0) as `TotalDebitJournals`" +
                            "\t\t\t,0 AS `TotalExpenses` " +
                            "\t\t\t,0 AS `TotalExpensesBank` " +
                            "\t\t\t,0 AS `TotalBankedCash` " +
                            "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                            "\t\t\t,0 AS `TotalPVCash` " +
                            "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                            "\t\t\tFROM `journals`" +
                            "\t\t\tWHERE `Type`=0 " + strSQL_2 + "" + (AppHelper.hasText(sf_uid) ? " and `Issuedby`='" + sqlEscape(sf_uid) + "'" : "") + "\t\t\t\t\t\t" +
                            "\t\t\tunion SELECT " +
                            "\t\t\t0 AS `TotalQuotations`" +
                            "\t\t\t,0 AS `TotalInvoices` " +
                            "\t\t\t,0 AS `TotalReceipts`" +
                            "\t\t\t,0 AS `TotalCashReceived`" +
                            "\t\t\t,0 AS `TotalPaidToBank`" +
                            "\t\t\t,0 AS `TotalCreditJournals` " +
                            "\t\t\t,0 AS `TotalDebitJournals` " +
                            "\t\t\t,ifnull(sum( `Amount`" + rateFactor + " ),0) as `TotalExpenses`" +
                            "\t\t\t,0 AS `TotalExpensesBank` " +
                            "\t\t\t,0 AS `TotalBankedCash` " +
                            "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                            "\t\t\t,0 AS `TotalPVCash` " +
                            "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                            "\t\t\tFROM `expensies`" +
                            "\t\t\twhere `Approved`=1 and `FundFrom`=0 " + strSQL_2 + "" + (AppHelper.hasText(sf_uid) ? " and `UserID`='" + sqlEscape(sf_uid) + "'" : "") +
                            "\t\t\tunion SELECT " +
                            "\t\t\t0 AS `TotalQuotations`" +
                            "\t\t\t,0 AS `TotalInvoices` " +
                            "\t\t\t,0 AS `TotalReceipts`" +
                            "\t\t\t,0 AS `TotalCashReceived`" +
                            "\t\t\t,0 AS `TotalPaidToBank`" +
                            "\t\t\t,0 AS `TotalCreditJournals` " +
                            "\t\t\t,0 AS `TotalDebitJournals` " +
                            "\t\t\t,0 AS `TotalExpenses` " +
                            "\t\t\t,ifnull(sum( `Amount`" + rateFactor + " ) ,0) AS `TotalExpensesBank`" +
                            "\t\t\t,0 AS `TotalBankedCash` " +
                            "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                            "\t\t\t,0 AS `TotalPVCash` " +
                            "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                            "\t\t\tFROM `expensies`" +
                            "\t\t\twhere `Approved`=1 and `FundFrom`=1 " + strSQL_2 + "" + (AppHelper.hasText(sf_uid) ? " and `UserID`='" + sqlEscape(sf_uid) + "'" : "") +
                            "\t\t\tunion SELECT\t" +
                            "\t\t\t0 AS `TotalQuotations`" +
                            "\t\t\t,0 AS `TotalInvoices` " +
                            "\t\t\t,0 AS `TotalReceipts`" +
                            "\t\t\t,0 AS `TotalCashReceived`" +
                            "\t\t\t,0 AS `TotalPaidToBank`" +
                            "\t\t\t,0 AS `TotalCreditJournals` " +
                            "\t\t\t,0 AS `TotalDebitJournals` " +
                            "\t\t\t,0 AS `TotalExpenses`" +
                            "\t\t\t,0 AS `TotalExpensesBank` " +
                            "\t\t\t, ifnull(sum( `Amount`" + rateFactor + " ),0) as `TotalBankedCash`" +
                            "\t\t\t,0 AS `TotalBankWithdrawn` \t\t\t" +
                            "\t\t\t,0 AS `TotalPVCash` " +
                            "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                            "\t\t\tFROM `bankedcash`" +
                            "\t\t\twhere `Approved`=1 and `FundSource`=0  " + strSQL_4 + "" + (AppHelper.hasText(sf_uid) ? " and `UserID`='" + sqlEscape(sf_uid) + "'" : "") +
                            "\t\t\tunion SELECT\t" +
                            "\t\t\t0 AS `TotalQuotations`" +
                            "\t\t\t,0 AS `TotalInvoices` " +
                            "\t\t\t,0 AS `TotalReceipts`" +
                            "\t\t\t,0 AS `TotalCashReceived`" +
                            "\t\t\t,0 AS `TotalPaidToBank`" +
                            "\t\t\t,0 AS `TotalCreditJournals` " +
                            "\t\t\t,0 AS `TotalDebitJournals` " +
                            "\t\t\t,0 AS `TotalExpenses`" +
                            "\t\t\t,0 AS `TotalExpensesBank` " +
                            "\t\t\t,0 AS `TotalBankedCash`" +
                            "\t\t\t,ifnull(sum( `Amount`" + rateFactor + " ),0) as `TotalBankWithdrawn` \t\t\t" +
                            "\t\t\t,0 AS `TotalPVCash` " +
                            "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                            "\t\t\tFROM `bankwithdraws`" +
                            "\t\t\twhere 1 >0 " + strSQL_6 + "" + (AppHelper.hasText(sf_uid) ? " and `UserID`='" + sqlEscape(sf_uid) + "'" : "") +
                            "\t\t\tunion  select " +
                            "\t\t\t0 AS `TotalQuotations`" +
                            "\t\t\t,0 AS `TotalInvoices` " +
                            "\t\t\t,0 AS `TotalReceipts`" +
                            "\t\t\t,0 AS `TotalCashReceived` " +
                            "\t\t\t,0 AS `TotalPaidToBank`" +
                            "\t\t\t,0 AS `TotalCreditJournals` " +
                            "\t\t\t,0 AS `TotalDebitJournals` " +
                            "\t\t\t,0 AS `TotalExpenses` " +
                            "\t\t\t,0 AS `TotalExpensesBank` " +
                            "\t\t\t,0 AS `TotalBankedCash` " +
                            "\t\t\t,0 AS `TotalBankWithdrawn`" +
                            "\t\t\t,ifnull(sum( `Amount`" + rateFactor + " ) ,0) AS `TotalPVCash`" +
                            "  \t\t        ,0 AS `TotalPVBank` " +
                            "\t\t\tFROM `pvoucher`" +
                            "\t\t\twhere `Approved`=1 and `Mode`='0' " + strSQL_8 + "" + (AppHelper.hasText(sf_uid) ? " and `UserID`='" + sqlEscape(sf_uid) + "'" : "") +
                            "\t\t\tunion  select " +
                            "\t\t\t0 AS `TotalQuotations`" +
                            "\t\t\t,0 AS `TotalInvoices` " +
                            "\t\t\t,0 AS `TotalReceipts`" +
                            "\t\t\t,0 AS `TotalCashReceived` " +
                            "\t\t\t,0 AS `TotalPaidToBank`" +
                            "\t\t\t,0 AS `TotalCreditJournals` " +
                            "\t\t\t,0 AS `TotalDebitJournals` " +
                            "\t\t\t,0 AS `TotalExpenses` " +
                            "\t\t\t,0 AS `TotalExpensesBank` " +
                            "\t\t\t,0 AS `TotalBankedCash` " +
                            "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                            "  \t\t        ,0 AS `TotalPVCash` " +
                            "\t\t\t,ifnull(sum( `Amount`" + rateFactor + " ) ,0) AS `TotalPVBank`" +
                            "\t\t\tFROM `pvoucher`" +
                            "\t\t\twhere `Approved`=1 and `Mode`!='0' " + strSQL_8 + "" + (AppHelper.hasText(sf_uid) ? " and `UserID`='" + sqlEscape(sf_uid) + "'" : "") + "\t\t\t" +
                            "\t\t\t) as `Data` " );

                    // The outer query aggregates without GROUP BY, so it returns exactly one row
                    // even when no source rows match. A single next() call positions on it.
                    rs2.next();

                    // Each total is rounded, then formatted with the currency symbol for the
                    // chosen code. The same sf_multicurrency value is passed when no currency was
                    // chosen, in which case it is empty.
                    table[k+1][1] = AppHelper.formatMoney(rs2.getRoundedDouble("TotalQuotations"), settings.getCurrencyHtmlEntityByCode(sf_multicurrency));
                    table[k+1][2] = AppHelper.formatMoney(rs2.getRoundedDouble("TotalInvoices"), settings.getCurrencyHtmlEntityByCode(sf_multicurrency));
                    // TotalReceipts covers all receipts. The next two columns split receipts by
                    // PaymentMode '0' and '1', so for a given period they may differ from this
                    // total when other payment modes are present.
                    table[k+1][3] = AppHelper.formatMoney(rs2.getRoundedDouble("TotalReceipts"), settings.getCurrencyHtmlEntityByCode(sf_multicurrency));

               table[k+1][4] = AppHelper.formatMoney(rs2.getRoundedDouble("TotalCashReceived"), settings.getCurrencyHtmlEntityByCode(sf_multicurrency));
                    table[k+1][5] = AppHelper.formatMoney(rs2.getRoundedDouble("TotalPaidToBank"), settings.getCurrencyHtmlEntityByCode(sf_multicurrency));
                    // Credit and debit columns both read the journals table, with Type=1 for
                    // credits and Type=0 for debits.
                    table[k+1][6] = AppHelper.formatMoney(rs2.getRoundedDouble("TotalCreditJournals"), settings.getCurrencyHtmlEntityByCode(sf_multicurrency));

               table[k+1][7] = AppHelper.formatMoney(rs2.getRoundedDouble("TotalDebitJournals"), settings.getCurrencyHtmlEntityByCode(sf_multicurrency));
                    // Cash and bank expense columns count only approved expense rows, with
                    // FundFrom=0 for cash and FundFrom=1 for bank.
                    table[k+1][8] = AppHelper.formatMoney(rs2.getRoundedDouble("TotalExpenses"), settings.getCurrencyHtmlEntityByCode(sf_multicurrency));
                    table[k+1][9] = AppHelper.formatMoney(rs2.getRoundedDouble("TotalExpensesBank"), settings.getCurrencyHtmlEntityByCode(sf_multicurrency));
               // Bank lodgements count approved bankedcash rows with FundSource=0 only.
               // Withdrawals in the next column apply no approval condition.
               table[k+1][10] = AppHelper.formatMoney(rs2.getRoundedDouble("TotalBankedCash"), settings.getCurrencyHtmlEntityByCode(sf_multicurrency));

               table[k+1][11] = AppHelper.formatMoney(rs2.getRoundedDouble("TotalBankWithdrawn"), settings.getCurrencyHtmlEntityByCode(sf_multicurrency));
                    // Payment voucher totals count approved rows only. Mode '0' goes to the cash
                    // column and any other Mode goes to the bank column.
                    table[k+1][12] = AppHelper.formatMoney(rs2.getRoundedDouble("TotalPVCash"), settings.getCurrencyHtmlEntityByCode(sf_multicurrency));
                    table[k+1][13] = AppHelper.formatMoney(rs2.getRoundedDouble("TotalPVBank"), settings.getCurrencyHtmlEntityByCode(sf_multicurrency));

                    // refreshRows is called on the result wrapper once per period, after its row
                    // has been read. rs2 is then reassigned by the next iteration's query.
                    rs2.refreshRows();
                }

                // The finished table, headers included, becomes the HTML that the chart script
                // later finds as the first table inside the element with id <pfx>datatarget.
                String tbl = AppHelper.buildTable(table);

                AppHelper.appendAlert(sb, tbl);

                break;

            case 4:
            case 5:
                break;
            default:
                // The search box is given a callback naming pU.ps.<pfx>.drawchart. That function
                // is defined by the script appended below, so the chart can be drawn after the
                // results are loaded.
                AppHelper.searchBox(sb, settings, pfx, new String[]{"callback", "pU.ps." +pfx+  ".drawchart"});
                // The currency picker gets id <pfx>CurrencyID. The chart script reads that id to
                // add the chosen currency's name to the y-axis title. Single-currency
                // installations only show a label.
                if (settings.isMultiCurrency()) {
                    AppHelper.appendCurrencyPicker(sb, settings, "", "", false, AppHelper.translateText(settings,"Transacted Currency"), null, pfx+"CurrencyID");
                } else {
                    AppHelper.appendCurrencyLabel(sb, settings, pfx);
                }
                AppHelper.appendEmptyDateRange(sb, settings);

                // The select is named Grouping, which matches the parameter the data branch passes
                // to DatePeriodList. Its options come from the frequency list, so the form and the
                // period split use the same values.
                AppHelper.appendSelectField(sb, settings, AppHelper.translateText(settings,"Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\"" + pfx + "Grouping\">" + AppHelper.buildFrequencyOptions(settings,false) + "</select>");

                AppHelper.addEmptyLocationSelect(sb, settings);
                // The user picker is pre-filled with any UserID already in the request. Its field
                // name, UserID, is what the data branch reads to filter by user.
                AppHelper.appendUserPicker(sb, settings, "userpicker", "UserID", (AppHelper.hasValue(AppHelper.requestValue(request, "UserID")) ? AppHelper.requestText(request,"UserID") : ""), AppHelper.translateText(settings, settings.getUserLabel()), new String[]{"id", pfx + "UserID"});

                // The chart container supplies the <pfx>charttarget and <pfx>datatarget elements
                // that the script below looks up by id.
                AppHelper.appendChartContainer(sb, settings, pfx, 0);
                // drawchart prepends a heading to the data area and sizes the chart at 96 percent
                // of the enclosing panel width, with a floor of 700 pixels, and a fixed height of
                // 500. For example, a 1000-pixel panel gives 960, and a 600-pixel panel gives 576,
                // which is raised to 700. It then charts the first table in the data area.
                AppHelper.appendScript(sb, "\n" +
                        "     <script> \t\t\t\t   pU.ps."+pfx+".drawchart=function()\n" +
                        "\t{\t\t\t\n" +
                        "var \ttitleY='Amount';\n" +
                        "\tif($$$('"+pfx+"CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('"+pfx+"CurrencyID'),'valuename')+')';\n" +
                        "\t\n" +
                        "var par=$('#"+pfx+"charttarget');\n" +
                        "var ctable=$('#"+pfx+"datatarget');\n" +
                        "ctable.prepend('                      <h3 class=\"name underline\">" + AppHelper.translateText(settings,"Periodic Financial Summary Comparison") + "</h3>  ');\n" +
                        "var ccc='.mdicell-body';" +
                        "if(pU.isbhtml) ccc='.content';" +
                        "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" +
                        " if(w<700) w=700;" +
                        "var h=500;" +
                        " drawLineChart(\n" +
                        "\t\t\t\t$('table',$('#"+pfx+"datatarget')).eq(0)\n" +
                        "\t\t\t\t,par.attr('id')\n" +
                        "\t\t\t\t,w\n" +
                        "\t\t\t\t,h\n" +
                        "\t\t\t\n" +
                        "\t\t\t\t,titleY\n" +
                        "\t\t\t\t,'Date'\n" +
                        "\t\t\t\t,'Periodic Financial Summary Comparison'\n" +
                        "\t\t\t\t\n" +
                        "\t\t\t\t);\n" +
                        "\t\t}\n" +
                        "</script>  \n");
                break;
        }
        // Every rpMode path, including the empty modes 4 and 5, reaches this call, so the page is
        // always written with the translated title and the current mode.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translateText(settings, "Periodic Financial Summary Comparison"), sb,rpMode);
    }

    // Escapes a value for use inside a single-quoted SQL literal.
    private static String sqlEscape(String value) {
        // A null value comes back as null rather than as an empty string. Concatenation at the
        // call site would then write the text null into the SQL.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled and single quotes are doubled. For example, O'Neil\ becomes
        // O''Neil\\, which keeps the value inside its quoted literal.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // Returns the same name given in the WebServlet annotation.
        return "Reports_PeriodicFsummaryCompare";
    }
}
