/*
 * Builds a comparison of period totals for each active office location, or the filter form and
 * chart script that request it. The rpMode request parameter picks the branch. Modes 1 to 3 query
 * thirteen money measures per location and render them as an HTML table. Modes 4 and 5 add
 * nothing. Any other value, 0 included, emits the currency and date filters plus a drawchart
 * function that charts the first table found in the page's data target. Every branch ends in
 * writeOutput, which receives the collected markup and the mode.
 */
package reports;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Reports_PeriodicFsummaryCompareLocation", urlPatterns = {
    "/Reports_PeriodicFsummaryCompareLocation", "/Reports_PeriodicFsummaryCompareLocation.jsp"
})
public class PeriodicFinancialSummaryCompareLocationReport extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // The session and module checks run first in every mode, before any request parameter is
        // read.
        AppHelper.checkSession(request, response, settings, db);

        AppHelper.checkModuleAccess(request, settings, db, "52", true);

        String mainId = AppHelper.getScriptName(request);
        StringBuilder output = new StringBuilder();
        // Only 1, 2 and 3 produce data, 4 and 5 produce nothing, and every other value falls to
        // the form branch.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                String sDate = AppHelper.startDate(request, settings);
                String eDate = AppHelper.stopDate(request, settings);
                // Today's date fills either missing bound, so a request with no dates reports a
                // single day, today to today.
                String c = AppHelper.todayDate();
                if (AppHelper.isBlank(sDate)) {
                    sDate = c;
                }
                if (AppHelper.isBlank(eDate)) {
                    eDate = c;
                }
                // the period never ends after today
                if (DatePeriodList.isBefore(c, eDate)) {
                    eDate = c;
                }
                // Backslashes and single quotes are doubled because both dates are pasted between
                // single quotes in every measure query; for example O'X becomes O''X.
                sDate = sDate.replace("\\", "\\\\").replace("'", "''");
                eDate = eDate.replace("\\", "\\\\").replace("'", "''");
                String CurrencyID = "";
                // CurrencyID stays empty unless the installation is multi-currency and the request
                // names a currency, and that emptiness decides both the rate conversion and the
                // Currency filter below.
                if (settings.isMultiCurrency()) {
                    CurrencyID = AppHelper.getStringValue(request, "Currency");
                }
                String rateFactor = "";
                // without a chosen currency, amounts are converted with the stored rate
                if (AppHelper.isBlank(CurrencyID)) {
                    // The factor is spliced inside each sum, so a row with Amount 200 and ToGCRate
                    // 0.5 contributes 100; when a currency is chosen the factor is dropped and
                    // rows are instead restricted to that currency by the clause added later.
                    rateFactor = "*`ToGCRate`";
                }
                String sql = " select `ID`, `Name`  from `off_locations` where `Status`=1 and `ID`>0";
                // allowedLocations is inserted as it stands into the IN list, so it has to be a
                // comma-separated list of IDs; when blank, every active location with a positive
                // ID is listed.
                if (AppHelper.isNotBlank(settings.allowedLocations)) {
                    sql += " and `ID` in (" + settings.allowedLocations + ")";
                }
                ResultSetWrapper rs = db.query(sql);
                // The row count fixes the table width: column 0 holds row labels, columns 1 to
                // TPages hold one location each in query order, and column TPages+1 holds the
                // totals, so three locations give a 14 by 5 array.
                int TPages = rs.getRowCount();
                // Row 0 is the header and rows 1 to 13 are the measures; n has to match the label
                // and query switches, which both cover cases 1 through 13.
                int n = 14;
                String[][] table = new String[n][TPages + 2];
                String[] ids = new String[TPages];
                double[] totals = new double[n];
                // q starts at -1 and is incremented before use, so the first location lands in
                // ids[0] and in header column 1.
                int q = -1;
                while (rs.next()) {
                    q++;
                    ids[q] = rs.getString("ID");
                    table[0][q + 1] = rs.getString("Name");
                }
                rs.refreshRows();
                table[0][0] = "";
                table[0][TPages + 1] = "Totals";
                // The Quotation and Invoice labels come from the configurable names in settings;
                // the rest are translated fixed strings, with the fund note label pluralised by
                // appending s before translation.
                for (int i = 1; i < n; i++) {
                    switch (i) {
                        case 0:
                        default:
                            break;
                        case 1:
                            table[i][0] = settings.getQuotationLabel();
                            break;
                        case 2:
                            table[i][0] = settings.getInvoiceLabel();
                            break;
                        case 3:
                            table[i][0] = AppHelper.translate(settings, "Receipts");
                            break;
                        case 4:
                            table[i][0] = AppHelper.translate(settings, "Cash Received");
                            break;
                        case 5:
                            table[i][0] = AppHelper.translate(settings, "Paid To Bank");
                            break;
                        case 6:
                            table[i][0] = AppHelper.translate(settings, "Credit " + settings.getFundNoteLabel() + "s");
                            break;
                        case 7:
                            table[i][0] = AppHelper.translate(settings, "Debit " + settings.getFundNoteLabel() + "s");
                            break;
                        case 8:
                            table[i][0] = AppHelper.translate(settings, "Expenses (Cash)");
                            break;
                        case 9:
                            table[i][0] = AppHelper.translate(settings, "Expenses (Bank)");
                            break;
                        case 10:
                            table[i][0] = AppHelper.translate(settings, "Bank Lodg.");
                            break;
                        case 11:
                            table[i][0] = AppHelper.translate(settings, "Bank Withd.");
                            break;
                        case 12:
                            table[i][0] = AppHelper.translate(settings, "PV Cash");
                            break;
                        case 13:
                            table[i][0] = AppHelper.translate(settings, "PV Bank");
                            break;
                    }
                }
                // Each measure builds one aggregate query whose where clause always ends with a
                // condition, so the currency and location clauses can be appended with a plain
                // and; ifnull turns a period with no rows into 0 instead of null.
                for (int i = 1; i < n; i++) {
                    String query = "";
                    switch (i) {
                        case 1:
                            query = " select ifnull(sum((`Total`+`Vat`+`CTax`)" + rateFactor + "),0) AS `Amount` FROM `invoicep` where  `DateTime` BETWEEN '" + sDate + "'  and '" + eDate + "' ";
                            break;
                        case 2:
                            query = " select ifnull(sum((`Total`+`Vat`+`CTax`)" + rateFactor + "),0) AS `Amount` FROM `invoice` where  `DateTime` BETWEEN '" + sDate + "'  and '" + eDate + "' ";
                            break;
                        case 3:
                            query = " select ifnull(sum(`Amount`" + rateFactor + "),0) AS `Amount` FROM `receipts` where  `DateTime` BETWEEN '" + sDate + "'  and '" + eDate + "' ";
                            break;
                        case 4:
                            // Rows 4 and 5 are subsets of the row 3 receipts, selected by
                            // PaymentMode '0' and '1' respectively.
                            query = " select ifnull(sum(`Amount`" + rateFactor + "),0) AS `Amount` FROM `receipts` where `PaymentMode`='0' and  `DateTime` BETWEEN '" + sDate + "'  and '" + eDate + "' ";
                            break;
                        case 5:
                            query = " select ifnull(sum(`Amount`" + rateFactor + "),0) AS `Amount` FROM `receipts` where `PaymentMode`='1' and  `DateTime` BETWEEN '" + sDate + "'  and '" + eDate + "' ";
                            break;
                        case 6:
                            query = " select ifnull(sum(`Amount`" + rateFactor + "),0) AS `Amount` FROM `journals` where `Type`='1' and  `DateTime` BETWEEN '" + sDate + "'  and '" + eDate + "' ";
                            break;
                        case 7:
                            query = " select ifnull(sum(`Amount`" + rateFactor + "),0) AS `Amount` FROM `journals` where `Type`='0' and  `DateTime` BETWEEN '" + sDate + "'  and '" + eDate + "' ";
                            break;
                        case 8:
                            query = " select ifnull(sum(`Amount`" + rateFactor + "),0) AS `Amount` FROM `expensies` where `Approved`=1 and `FundFrom`=0 and  `DateTime` BETWEEN '" + sDate + "'  and '" + eDate + "' ";
                            break;
                        case 9:
                            query = " select ifnull(sum(`Amount`" + rateFactor + "),0) AS `Amount` FROM `expensies` where `Approved`=1 and `FundFrom`=1 and  `DateTime` BETWEEN '" + sDate + "'  and '" + eDate + "' ";
                            break;
                        case 10:
                            // Bank lodgements are dated by DateCashReceived, withdrawals by
                            // DateWithDrawn and payment vouchers by Date, so their period is
                            // judged by those columns rather than DateTime.
                            query = " select ifnull(sum(`Amount`" + rateFactor + "),0) AS `Amount` FROM `bankedcash` where `Approved`=1 and `FundSource`='0' and  `DateCashReceived` BETWEEN '" + sDate + "'  and '" + eDate + "' ";
                            break;
                        case 11:
                            query = " select ifnull(sum(`Amount`" + rateFactor + "),0) AS `Amount` FROM `bankwithdraws` where  `DateWithDrawn` BETWEEN '" + sDate + "'  and '" + eDate + "' ";
                            break;
                        case 12:
                            query = " select ifnull(sum(`Amount`" + rateFactor + "),0) AS `Amount` FROM `pvoucher` where `Approved`=1 and `Mode`='0' and  `Date` BETWEEN '" + sDate + "'  and '" + eDate + "' ";
                            break;
                        case 13:
                            // PV Bank takes every Mode other than '0', so rows 12 and 13 together
                            // cover the approved vouchers whose Mode is not null.
                            query = " select ifnull(sum(`Amount`" + rateFactor + "),0) AS `Amount` FROM `pvoucher` where `Approved`=1 and `Mode`!='0' and  `Date` BETWEEN '" + sDate + "'  and '" + eDate + "' ";
                            break;
                    }
                    // The currency filter is added once per measure, before the per-location loop
                    // appends its own clause.
                    if (!CurrencyID.isEmpty()) {
                        query += " and `Currency`= '" + CurrencyID.replace("\\", "\\\\").replace("'", "''") + "'";
                    }
                    for (int j = 0; j < TPages; j++) {
                        // This runs one query per location per measure: with 4 locations the loop
                        // runs 4 times for each of the 13 measures, 52 queries in all. An
                        // aggregate without group by returns exactly one row, which is why next is
                        // called once before reading.
                        ResultSetWrapper rs2 = db.query(query + " and `LocationID`='" + ids[j] + "'");
                        rs2.next();
                        // The cell shows the rounded amount, formatted with the HTML entity looked
                        // up from CurrencyID.
                        table[i][j + 1] = AppHelper.formatAmount(rs2.getRoundedDouble("Amount"), settings.getCurrencyHtmlEntityByCode(CurrencyID));
                        // Totals add the same rounded values that are displayed, so a row total
                        // equals the sum of its shown cells rather than of the raw sums.
                        totals[i] += rs2.getRoundedDouble("Amount");
                        rs2.refreshRows();
                    }
                }
                // Totals are formatted only after every location is summed; the header's Totals
                // cell was already set.
                for (int i = 1; i < n; i++) {
                    table[i][TPages + 1] = AppHelper.formatAmount(totals[i], settings.getCurrencyHtmlEntityByCode(CurrencyID));
                }
                AppHelper.appendAlert(output, AppHelper.buildTable(table));
                break;
            }
            // Modes 4 and 5 leave output empty, so writeOutput receives only the title and mode.
            case 4:
            case 5:
                break;
            // The chart options register the callback name pU.ps.<mainId>.drawchart, and the
            // script below defines a function under that same name, so the two have to stay in
            // step.
            default: {
                AppHelper.appendChartOptions(output, settings, mainId, new String[]{
                    "callback", "pU.ps." + mainId + ".drawchart"
                });
                if (settings.isMultiCurrency()) {
                    AppHelper.appendCurrencySelect(output, settings, "", "", false, AppHelper.translate(settings, "Transacted Currency"), null, (mainId + "CurrencyID"));
                } else {
                    AppHelper.appendCurrencyLabel(output, settings, mainId);
                }
                AppHelper.appendDateFilter(output, settings);
                AppHelper.searchBoxFooterWithMode(output, settings, mainId, 0);

                // The script names the y axis Amount and adds the selected currency's valuename
                // when the selector holds a value. It sizes the chart from the enclosing
                // .mdicell-body, or .content when pU.isbhtml is set, at 96 percent width with a
                // 700 pixel floor and 500 pixel height; for example 1000px gives 960 and 600px
                // gives 700.
                AppHelper.appendHtml(output, "" +
                        "\n     <script> " +
                        "\t\t\t\t   pU.ps." + mainId + ".drawchart=function()\n" +
                        "\t{\t\t\t\n" +
                        "var \ttitleY='Amount';\n" +
                        "\tif($$$('" + mainId + "CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('" + mainId + "CurrencyID'),'valuename')+')';\n" +
                        "\t\n" +
                        "var par=$('#" + mainId + "charttarget');\n" +
                        "var ctable=$('#" + mainId + "datatarget');\n" +
                        "ctable.prepend('                      <h3 class=\"name underline\">" + settings.getOfficeLocationLabel() + " " + AppHelper.translate(settings, "Financial Summary Comparison") + "</h3>  ');\n" +
                        "var ccc='.mdicell-body';" +
                        "if(pU.isbhtml) ccc='.content';" +
                        "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" +
                        " if(w<700) w=700;" +
                        "var h=500;" +
                        " drawTFSChart(\n" +
                        "\t\t\t\t$('table',$('#" + mainId + "datatarget')).eq(0)\n" +
                        "\t\t\t\t,par.attr('id')\n" +
                        "\t\t\t\t,w\n" +
                        "\t\t\t\t,h\n" +
                        "\t\t\t\t,titleY\n" +
                        "\t\t\t\t,'Transaction Type'\n" +
                        "\t\t\t\t,'" + settings.getOfficeLocationLabel() + " Financial Summary Comparison'\n\t\t\t\t" +
                        "\n\t\t\t\t);\n" +
                        "\t\t}\n" +
                        "</script>  \n");
                break;
            }
        }
        // This runs for every mode; the page title joins the configurable office location label
        // with the translated heading, as the chart heading also does.
        AppHelper.writeOutput(request, response, db, settings, settings.getOfficeLocationLabel() + " " + AppHelper.translate(settings, "Financial Summary Comparison"), output, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns the same name the servlet is registered under.
        return "Reports_PeriodicFsummaryCompareLocation";
    }
}
