/*
 * Produces a stock card for one raw-material stock. With rpMode 1, 2, 3 or 8 it lists the stock's
 * movements over a date period, with a running balance, as an HTML table, XML, JSON or CSV. With
 * rpMode 4 or 5 the body is left empty. Any other rpMode gives a details panel and a search form
 * that posts back with rpMode 1. computeOpeningBalance supplies the brought-forward amount and its
 * label, and buildMovementsBetweenQuery supplies the movement rows. Every branch only appends to
 * one StringBuilder, which writeOutput sends once at the end with a title.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DatePeriodList;
import app.web2.DefaultReport;

import java.util.HashMap;
import java.util.Map;

/**
 * Stock card/history report — a {@link StockBalanceReport} variant.
 * <pre>
 * rpMode 1..3, 8 → per‑stock in/out history with running balance (html/xml/json/csv)
 * rpMode 4,5     → no output
 * default        → stock details and history search form
 * </pre>
 */
@WebServlet(name = "RawM_StockCard", urlPatterns = {"/RawM_StockCard", "/RawM_StockCard.jsp"})
public class StockCardServlet extends StockBalanceReport {

    // Each case of the switch adds its output to sb and nothing else. The title and the
    // writeOutput call after the switch therefore run for every rpMode, including 4 and 5, which
    // leave sb empty.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
                           DbConnector dbConnector, SessionSettings settings) {
        // The session check runs before the module-access check for "130,131". Both run before any
        // request parameter is read or any query is made.
        AppHelper.checkSession(request, response, settings, dbConnector);
        AppHelper.checkModuleAccess2(request, settings, dbConnector, "130,131", true);
        // scriptName is used only in the form branch. There it builds the id of the div that the
        // search form's results are loaded into.
        String scriptName = AppHelper.getScriptName(request);
        String buff = "";
        StringBuilder sb = new StringBuilder();
        // rpMode picks the branch. 1, 2, 3 and 8 are report formats, and 4 and 5 give an empty
        // body. Every other value, including whatever getIntParam returns for a missing parameter,
        // falls to the default details-and-form branch.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8: {
                // The report reads the stock from the "StockID" parameter. The form branch reads
                // "ID" and writes it into a hidden field named StockID, so the form's request
                // lands here.
                String StockID = AppHelper.getStringParam(request, "StockID");
                String locid = "";
                String unitid = "";
                String startDate = AppHelper.startDate(request, settings);
                String stopDate = AppHelper.stopDate(request, settings);


                // Both ends of the period are clamped to today. A start or stop date later than
                // today is replaced with today's date. For example, a stop date a month ahead
                // reports only up to today. Nothing here checks that start is not after stop.
                String today = AppHelper.nowDateString();
                if (DatePeriodList.isBefore(today, startDate)) {
                    startDate = today;
                }
                if (DatePeriodList.isBefore(today, stopDate)) {
                    stopDate = today;
                }



                double openingBal = 0;
                double closingBal = 0;
                String balbroughtforward = "";

                // The helper returns two strings. Element 0 is the opening balance as text, which
                // parseDoubleSafe turns into a number. Element 1 is the label shown on the
                // brought-forward row.
                String[] broughtforward = computeOpeningBalance(dbConnector, settings, StockID, startDate, stopDate);
                openingBal = AppHelper.parseDoubleSafe(broughtforward[0]);
                balbroughtforward = broughtforward[1];
                // The movement rows are read by the columns Date, Description, Type, Debit and
                // Credit. Their order is the order they appear in the output and the order the
                // running balance is built.
                String sql4 = buildMovementsBetweenQuery(settings, StockID, startDate, stopDate);
                ResultSetWrapper rs = dbConnector.query(sql4);
                // _r counts every emitted row, including the brought-forward row when there is
                // one. It serves as the SN value, decides the JSON comma and becomes the
                // transaction count in the totals.
                int _r = 0;
                int alt = 0;
                double totalDebit = 0;
                double totalCredit = 0;
                // The running balance starts at the opening balance. A period with no movements
                // therefore closes at the same amount it opened with.
                closingBal = openingBal;

                // HTML mode opens a scrollable table with Date, Description, In, Out and Balance
                // columns. It is closed after the loop, together with a totals panel.
                if (rpMode == 1) {
                    AppHelper.appendString(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"3\">" + AppHelper.translate(settings, "Date") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Description") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(settings, "In") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(settings, "Out") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(settings, "Balance") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }



                // XML mode wraps everything in a data element. Result elements and a Totals
                // element are added inside it before it is closed after the loop.
                if (rpMode == 2) {
                    AppHelper.appendString(sb, "<data>");
                }
                // JSON mode opens an object with status "1" and a records array. The array and the
                // object are closed after the loop, where the summary fields are added.
                if (rpMode == 3) {
                    AppHelper.appendString(sb, "{"
                            + "\"status\":\"1\",\"records\":[");
                }


                // The CSV header has eight columns, matching the eight fields written for the
                // brought-forward row and for each movement row.
                if (rpMode == 8) {

                    AppHelper.appendString(sb, (""
                            + "Date"
                            + "," + "ValueDate"
                            + "," + "Description"
                            + "," + "Type"
                            + "," + "Debit"
                            + "," + "Credit"
                            + "," + "Balance"
                            + "," + "class"));
                    AppHelper.appendString(sb, "\n");
                }

                // The brought-forward row is written only when the opening balance is non-zero.
                // With a zero opening balance, the first movement gets SN 1 and no leading JSON
                // comma.
                if (openingBal != 0) {
                    _r++;
                    // A negative balance is coloured red and any other balance green. The same
                    // rule is used for each movement row's balance.
                    String classy = (openingBal < 0) ? "red" : "green";

                    if (rpMode == 1) {
                        AppHelper.appendString(sb, ("<tr><td></td><td>" + balbroughtforward + "</td>"
                                + "<td></td>"
                                + "<td></td>"
                                + "<td class=\"" + classy + "\">" + AppHelper.formatNumber(openingBal, 2) + "</td>"
                                + "</tr>"));
                    }
                    // Type "-1" marks the brought-forward row, apart from the movement types the
                    // loop handles. Date, Debit and Credit are left empty.
                    if (rpMode == 2) {
                        AppHelper.appendString(sb, "<Result SN=\"" + _r + "\" "
                                + "Date=\"\" "
                                + "ValueDate=\"\" "
                                + "Description=\"" + AppHelper.escapeHtmlNumeric(balbroughtforward) + "\" "
                                + "Type=\"-1\" "
                                + "Debit=\"\" "
                                + "Credit=\"\" "
                                + "Balance=\"" + AppHelper.formatNumber(openingBal, 2) + "\" "
                                + "class=\"" + classy + "\" "
                                + "/>\t");
                    }
                    // _r is always 1 at this point, so the comma test gives an empty prefix and
                    // this object opens the records array.
                    if (rpMode == 3) {
                        AppHelper.appendString(sb, ((_r == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + _r + "\" "
                                + ",\"Date\":\"\" \n"
                                + ",\"ValueDate\":\"\" "
                                + ",\"Description\":\"" + AppHelper.escapeJsString(balbroughtforward) + "\" "
                                + ",\"Type\":\"-1\" \n"
                                + ",\"Debit\":\"\" \n"
                                + ",\"Credit\":\"\"\n"
                                + ",\"Balance\":\"" + AppHelper.formatNumber(openingBal, 2) + "\" "
                                + ",\"class\":\"" + classy + "\" "));
                        AppHelper.appendString(sb, ("}"));
                    }


                    // In CSV the balance is written as the raw double, not through formatNumber.
                    // The description goes through csvField, so commas or quotes in the label do
                    // not break the columns.
                    if (rpMode == 8) {

                        AppHelper.appendString(sb, (""
                                + "" + "," + "" + "," + AppHelper.csvField(balbroughtforward)
                                + "," + "-1" + "," + "" + "," + "" + "," + openingBal + "," + classy));
                        AppHelper.appendString(sb, "\n");
                    }
                }

                // Each movement row updates the totals and the running balance before anything for
                // that row is written. Every format therefore shows the balance after the row.
                while (rs.next()) {
                    alt = (alt == 1) ? 0 : 1;
                    _r++;
                    // Credit counts as stock in and Debit as stock out. For example, with an
                    // opening balance of 10, a row with Credit 5 gives 15, and a following row
                    // with Debit 3 gives 12. The in and out totals are kept apart from the
                    // balance.
                    totalCredit = totalCredit + rs.getDoubleValue("Credit");
                    totalDebit = totalDebit + rs.getDoubleValue("Debit");
                    closingBal = closingBal + rs.getDoubleValue("Credit") - rs.getDoubleValue("Debit");
                    String classy = (closingBal < 0) ? "red" : "green";
                    String tarL = "";
                    String titleL = "";
                    // The row's Type picks a drill-down view and a tooltip. The link filters to
                    // this stock and to the row's own day, since both start and stop are the row's
                    // Date. Types 6 and 7 share the adjustments view. Any type without a case
                    // leaves the link and title empty.
                    switch (rs.getInt("Type")) {
                        case 1:
                            tarL = "RawM_StocksBinView.jsp?autosubmit=1&&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                            titleL = AppHelper.translate(settings, "View Stock Transfered to BIN");
                            break;
                        case 2:
                            tarL = "RawM_StockTransferView.jsp?autosubmit=1&SSID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                            titleL = AppHelper.translate(settings, "View Transfered Out");
                            break;
                        case 3:
                            tarL = "RawM_StockTransferView.jsp?autosubmit=1&DSID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                            titleL = AppHelper.translate(settings, "View Stock Transfered In");
                            break;
                        case 0:
                            tarL = "RawM_StockUsageView.jsp?autosubmit=1&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                            titleL = AppHelper.translate(settings, "View Usage");
                            break;
                        case 4:
                            tarL = "RawM_StockIntakeView.jsp?autosubmit=1&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                            titleL = AppHelper.translate(settings, "View Stock-Intakes");
                            break;
                        case 6:
                            tarL = "RawM_StockAdjView.jsp?autosubmit=1&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                            titleL = AppHelper.translate(settings, "View Stock Adjustments");
                            break;
                        case 7:
                            tarL = "RawM_StockAdjView.jsp?autosubmit=1&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                            titleL = AppHelper.translate(settings, "View Stock Adjustments");
                            break;
                        case 8:
                            tarL = "RawM_StockIntakeReturnOutwardView.jsp?autosubmit=1&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                            titleL = AppHelper.translate(settings, "View Stock Returned to " + settings.getSupplierLabel());
                            break;
                    }
                    // In HTML the Credit amount fills the green In column and the Debit amount the
                    // red Out column. Both link to the chosen view, with the href escaped.
                    if (rpMode == 1) {
                        AppHelper.appendString(sb, ("<tr><td>" + rs.getString("Date") + "</td>"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rs.getString("Description")) + "</td>"
                                + "                   <td class='green' ><a href=\"" + AppHelper.escapeHtmlNumeric(tarL) + "\"  title='" + titleL + "'>" + AppHelper.formatNumber(rs.getDecimal("Credit"), 2) + "</a></td>"
                                + "                   <td class='red' ><a href=\"" + AppHelper.escapeHtmlNumeric(tarL) + "\"  title='" + titleL + "'>" + AppHelper.formatNumber(rs.getDecimal("Debit"), 2) + "</a></td>"
                                + "<td class=\"" + classy + "\">" + AppHelper.formatNumber(closingBal, 2) + "</td>"
                                + "</tr>"));
                    }
                    // In XML the row's Date is written as both Date and ValueDate. Debit, Credit
                    // and Balance are formatted to two decimals.
                    if (rpMode == 2) {
                        AppHelper.appendString(sb, "<Result SN=\"" + _r + "\" "
                                + "Date=\"" + rs.getString("Date") + "\" "
                                + "ValueDate=\"" + rs.getString("Date") + "\" "
                                + "Description=\"" + AppHelper.escapeHtmlNumeric(rs.getString("Description")) + "\" "
                                + "Type=\"" + rs.getString("Type") + "\" "
                                + "Debit=\"" + AppHelper.formatNumber(rs.getDecimal("Debit"), 2) + "\" "
                                + "Credit=\"" + AppHelper.formatNumber(rs.getDecimal("Credit"), 2) + "\" "
                                + "Balance=\"" + AppHelper.formatNumber(closingBal, 2) + "\" "
                                + "class=\"" + classy + "\" "
                                + "/>\t");
                    }
                    // The comma goes before every object except the first. This keeps the JSON
                    // array valid whether or not a brought-forward row came before it.
                    if (rpMode == 3) {
                        AppHelper.appendString(sb, ((_r == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + _r + "\" "
                                + ",\"Date\":\"" + rs.getString("Date") + "\" "
                                + ",\"ValueDate\":\"" + rs.getString("Date") + "\" "
                                + ",\"Description\":\"" + AppHelper.escapeJsString(rs.getString("Description")) + "\" "
                                + ",\"Type\":\"" + rs.getString("Type") + "\" "
                                + ",\"Debit\":\"" + AppHelper.formatNumber(rs.getDecimal("Debit"), 2) + "\" "
                                + ",\"Credit\":\"" + AppHelper.formatNumber(rs.getDecimal("Credit"), 2) + "\" "
                                + ",\"Balance\":\"" + AppHelper.formatNumber(closingBal, 2) + "\" "
                                + ",\"class\":\"" + classy + "\" "));
                        AppHelper.appendString(sb, ("}"));
                    }

                    // CSV rows carry the unformatted Debit and Credit values and the raw running
                    // balance. The description goes through csvField, and Date is repeated for
                    // ValueDate.
                    if (rpMode == 8) {

                        AppHelper.appendString(sb, (""
                                + "" + rs.getString("Date") + "," + "" + rs.getString("Date") + "," + AppHelper.csvField(rs.getString("Description"))
                                + "," + "" + rs.getString("Type") + "" + "," + "" + rs.getDecimal("Debit") + "" + "," + "" + rs.getDecimal("Credit") + "" + "," + closingBal + "," + classy));
                        AppHelper.appendString(sb, "\n");
                    }



                }

                // HTML mode closes the table and adds a summary. It shows the amount brought
                // forward, total in (the sum of Credit), total out (the sum of Debit) and the
                // balance carried down.
                if (rpMode == 1) {
                    AppHelper.appendString(sb, "</tbody></table></div>");
                    AppHelper.appendString(sb, ("<div class=\"mt10 col-sm-6 \" ></div>    <div class=\"mt10 col-sm-6 left\" >          <table  class=\"table table-condensed table-striped table-hover\"><tr><td  class=\"right\"  width=\"200\" >" + AppHelper.translate(settings, "Balance Brought Forward") + ":</td>"
                            + "<td class=\"right bold bold2\" >  " + AppHelper.formatNumber(openingBal, 2) + "</td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td class=\"right\" >" + AppHelper.translate(settings, "Total In(s)") + ":</td>"
                            + "<td class=\"right bold bold2\" > " + AppHelper.formatNumber(totalCredit, 2) + "</td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td class=\"right\" >" + AppHelper.translate(settings, "Total Out(s)") + ":</td>"
                            + "<td class=\"right bold bold2\" > " + AppHelper.formatNumber(totalDebit, 2) + "</td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td class=\"right\" >" + AppHelper.translate(settings, "Balance Carried Down") + ":</td>"
                            + "<td class=\"right bold bold2\" >  " + AppHelper.formatNumber(closingBal, 2) + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "</div>"));
                }


                // TotalTransactions is _r, so it counts the brought-forward row when one was
                // written. For example, a non-zero opening balance and four movements give 5. The
                // period written here is the period after clamping.
                if (rpMode == 2) {
                    AppHelper.appendString(sb, "<Totals \n"
                            + "   \t\tbaalancebroughtforward=\"" + AppHelper.formatNumber(openingBal, 2) + "\" "
                            + "   \t\tTotalTransactions=\"" + AppHelper.formatCount(_r) + "\" "
                            + "TotalDebit=\"" + AppHelper.formatNumber(totalDebit, 2) + "\" "
                            + "TotalCredit=\"" + AppHelper.formatNumber(totalCredit, 2) + "\" "
                            + "BalanceC_O=\"" + AppHelper.formatNumber(closingBal, 2) + "\" "
                            + "   />"
                            + "<StockID>" + AppHelper.escapeHtmlNumeric(StockID) + "</StockID>"
                            + "<startDate>" + startDate + "</startDate>"
                            + "<stopDate>" + stopDate + "</stopDate>");
                    AppHelper.appendString(sb, "</data>");
                }

                // The records array is closed and the summary fields are added. recordcount and
                // TotalTransactions both come from _r, and the StockID is escaped for JavaScript.
                if (rpMode == 3) {
                    AppHelper.appendString(sb, "],\"recordcount\":\"" + _r + "\" "
                            + ",\"baalancebroughtforward\":\"" + AppHelper.formatNumber(openingBal, 2) + "\" "
                            + ",\"TotalTransactions\":\"" + AppHelper.formatCount(_r) + "\" "
                            + ",\"TotalDebit\":\"" + AppHelper.formatNumber(totalDebit, 2) + "\" "
                            + ",\"TotalCredit\":\"" + AppHelper.formatNumber(totalCredit, 2) + "\" "
                            + ",\"BalanceC_O\":\"" + AppHelper.formatNumber(closingBal, 2) + "\" "
                            + ",\"StockID\":\"" + AppHelper.escapeJsString(StockID) + "\" "
                            + ",\"startDate\":\"" + startDate + "\" "
                            + ",\"stopDate\":\"" + stopDate + "\" "
                            + "}");
                }
                if (rpMode == 8) {



                    // The CSV summary block is appended only when the settings are not in headless
                    // mode. Headless output is just the header line and the data rows.
                    if (!settings.headlessMode) {
                        AppHelper.appendString(sb, ("\n"
                                + "RecordCount:," + _r + "\n"
                                + "baalancebroughtforward:,\"" + AppHelper.formatNumber(openingBal, 2) + "\"\n"
                                + "TotalTransactions:,\"" + AppHelper.formatCount(_r) + "\"\n"
                                + "TotalDebit:,\"" + AppHelper.formatNumber(totalDebit, 2) + "\"\n"
                                + "TotalCredit:,\"" + AppHelper.formatNumber(totalCredit, 2) + "\"\n"
                                + "BalanceC_O:,\"" + AppHelper.formatNumber(closingBal, 2) + "\"\n"
                                + "StockID:," + StockID + "\n"
                                + "startDate:," + startDate + "\n"
                                + "stopDate:," + stopDate + "\n"
                                + "\n"
                        ));
                    }
                }


                rs.refreshRows();


                break;
            }
            // Modes 4 and 5 add nothing. The title and writeOutput after the switch still run with
            // an empty buffer.
            case 4:
            case 5:
                break;
            default: {
                // A location filter is added as a LocationID condition only when it is non-blank.
                // The same goes for the stock ID taken from the "ID" parameter.
                String locationID = AppHelper.locationFilterValue(request, settings, dbConnector, "102");
                String StockID = AppHelper.getStringParam(request, "ID");
                Map<String, String> conditions = new HashMap<String, String>();
                if (AppHelper.isNotBlank(StockID)) {
                    conditions.put("StockID", StockID);
                }
                if (AppHelper.isNotBlank(locationID)) {
                    conditions.put("LocationID", locationID);
                }
                // The query is "SELECT " followed by the text DefaultReport builds from the
                // conditions map. An empty map is passed when neither filter is set.
                String scql = "SELECT " + DefaultReport.buildRawmStocksQuery(conditions);
                ResultSetWrapper rs = dbConnector.query(scql);

                {
                    // Only the first row of the result is read for the details panel. This runs
                    // whatever the result of next() was.
                    rs.next();
                    int isA_FinanceUser = 0;
                    // The unit cost and stock value rows appear only when
                    // settings.isAccessAllowed(243) is true. Otherwise both parts of the
                    // concatenation add an empty string.
                    if (settings.isAccessAllowed(243)) {
                        isA_FinanceUser = 1;
                    }
                    // Unit cost is multiplied by the row's ToGCRate, and stock value is cost times
                    // units in stock times that rate. For example, a cost of 2.50, 40 units and a
                    // rate of 1 give 100.00, shown with the currency entity from settings.
                    AppHelper.appendString(sb, "<table class=\"table table-condensed table-striped\"><tbody><tr><td>" + AppHelper.translate(settings, "Stock ID") + ": </td> <td><span >   " + rs.getString("ID") + "</span> </td> </tr>     \n"
                            + "<tr><td>" + settings.getMaterialLabel() + "ID:</td> <td><span >   " + rs.getString("RID") + "</span> </td> </tr>     \n"
                            + "<tr><td>" + settings.getMaterialLabel() + ":</td> <td><span >   " + rs.getString("RawMaterial") + "</span> </td> </tr>     \n"
                            + "<tr><td>" + AppHelper.translate(settings, "Unit Of Measure") + ": </td> <td><span >   " + rs.getString("Measure") + "</span> </td> </tr>     \n"
                            + "<tr><td>" + AppHelper.translate(settings, "ReOrderLevel") + ": </td> <td><span >   " + rs.getString("ReOderLevel") + "</span> </td> </tr>     \n"
                            + "<tr><td>" + settings.getSupplierLabel() + ":</td> <td><span >   " + rs.getString("SupplierID") + " : " + rs.getString("Supplier") + "</span> </td> </tr>     \n"
                            + "<tr><td>" + AppHelper.translate(settings, "Current Units In Stock") + ": </td> <td><span >   " + AppHelper.formatNumber(rs.getDecimal("UnitsInStock"), 2) + "</span> </td> </tr>     \n"
                            + "<tr><td>" + settings.getWareHouseLabel() + ":</td> <td><span >   " + rs.getString("WareHouse") + "</span> </td> </tr>     \n"
                            + "<tr><td>" + AppHelper.translate(settings, "Last Stock Date") + ": </td> <td><span >   " + rs.getString("LastStockDate") + "</span> </td> </tr>     \n"
                            + "<tr><td>" + AppHelper.translate(settings, "Last Stock-Intake ID") + ": </td> <td><span >   " + rs.getString("LastSID") + "</span> </td> </tr>     \n" + (isA_FinanceUser == 1 ? "<tr><td>" + AppHelper.translate(settings, "Unit Cost Price") + ": </td> <td><span >  " + AppHelper.formatAmount(rs.getDecimal("UnitCostPrice") * rs.getRate("ToGCRate"), settings.getCurrencyHtmlEntity()) + "</span> </td> </tr>     \n" : "") + (isA_FinanceUser == 1 ? "<tr><td>" + AppHelper.translate(settings, "Stock Value") + ": </td> <td><span >  " + AppHelper.formatAmount(rs.getDecimal("UnitCostPrice") * rs.getDecimal("UnitsInStock") * rs.getRate("ToGCRate"), settings.getCurrencyHtmlEntity()) + "</span> </td> </tr>     \n" : "") + "</tbody>"
                            + "</table>");
                }

                // The datatarget div receives the report that the form loads. The form carries
                // rpMode="1" and targets that div, so a submit requests the HTML table branch.
                AppHelper.appendString(sb, "<hr class='clear'/>"
                        + "       <div id=\"" + scriptName + "datatarget\" class=\"datatarget\" ></div>"
                        + "<hr class='clear'/>"
                        + "<div class=\"clear mt10 right\" >"
                        + "<form class=\"datasearchform form-horizontal\" method=\"post\"   rpMode=\"1\"   target=\"#" + scriptName + "datatarget\">"
                        + "       <input type=\"hidden\" name=\"StockID\" value=\"" + AppHelper.escapeHtmlNumeric(StockID) + "\"/> \n");

                // The page footer is written inside the open form, before the submit button. Any
                // fields it produces are posted with the search.
                AppHelper.appendPageFooter(sb, settings);

                AppHelper.appendString(sb, "<input type=\"submit\"   class=\"btn btn-primary\" value=\"Get Card/History\" />"
                        + "</form></div>"
                        + "<hr class='clear'/>");
                break;
            }
        }

        // The title joins the translated material label with the translated "Stock Card/History".
        // It is built for every rpMode.
        String _title = AppHelper.translate(settings, settings.getMaterialLabel()) + " " + AppHelper.translate(settings, "Stock Card/History");

        // The buffer is handed over once, along with rpMode, the title and the request context.
        AppHelper.writeOutput(request, response, dbConnector, settings, _title, sb, rpMode);

    }

    // Returns the same text as the name given in the WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "RawM_StockCard";
    }
}
