/*
 * Builds a sales-based profit and loss statement as an HTML table, or, when the report mode is
 * none of 1 to 5, the filter form that feeds it. The report covers one location or every active
 * location the session may see. renderPage first runs a set of sum queries per location and stores
 * the results in seven parallel arrays, one slot per location row. It then renders each statement
 * row by walking the same location result again in the same order, so cell t reads slot t of each
 * array. Category detail rows run their own per-category, per-location queries while the table is
 * written. Every branch ends in AppHelper.writeOutput with the shared builder.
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
 * Two URL patterns, one of them ending in .jsp, map to this one servlet, so a request to either
 * path renders the same page.
 */
@WebServlet(name = "Reports_IncomeStatementSales", urlPatterns = {"/Reports_IncomeStatementSales", "/Reports_IncomeStatementSales.jsp"})
public class IncomeStatementSalesReport extends BaseServlet {

    // Called by BaseServlet with the request, the database connector and the session settings. The
    // session check and the module-access check run before any report query. rpMode then picks a
    // branch: 1 to 3 render the statement, 4 and 5 add nothing to the page, and any other value
    // renders the filter form.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request,response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "85", true);

        // The script name is passed only to the form-building calls in the default branch.
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder builder = new StringBuilder();

        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3: {

                // The start and stop dates come from the request and settings through AppHelper.
                // The stop date is used as the upper end of every BETWEEN filter below, so that
                // end is included.
                String fromDate = AppHelper.startDate(request, settings);
                String toDate = AppHelper.stopDate(request, settings);

                String today = AppHelper.currentDate();
                // Each end of the range is set to today when isBefore(today, end) holds. This
                // stops either end from passing the current date. If the whole requested range
                // lies after today, both ends become today.
                if (DatePeriodList.isBefore(today, fromDate)) {
                    fromDate = today;
                }

                if (DatePeriodList.isBefore(today, toDate)) {
                    toDate = today;
                }

                // A blank location id selects the side-by-side layout: one column per location,
                // plus Total and Average columns. A non-blank id limits every query, and the
                // single data column, to that one location.
                String locationId = AppHelper.locationFilter(request, settings, db);
                // A value of 1 groups detail rows by expense_category and 2 by
                // expense_subcategory. A value of 0 shows no category detail rows.
                int categoryBy = AppHelper.getIntParam(request, "FundCategoryBy");
                // Each flag is true only when its parameter equals 1, the value the form's
                // checkbox sends for that option.
                boolean withPayout = AppHelper.getIntParam(request, "dopayouts") == 1;
                boolean withReturns = AppHelper.getIntParam(request, "doreturns") == 1;

                ResultSetWrapper rsL = null;
                ResultSetWrapper rs = null;
                // One running sum is shared by every row's Total column. It is reset to zero
                // before each row accumulates into it.
                double total = 0.0;
                // With a single location this stays 1, so each array has only slot 0. With all
                // locations it becomes the row count of the location list. It is also the divisor
                // for every Average column.
                int totalLocations = 1;

                // rsL is filled only on this path. Every later read of rsL sits in a
                // blank-location branch, and the final refreshRows call checks rsL for null.
                if (AppHelper.isBlank(locationId)) {
                    // Only locations with Status 1 and a positive ID are listed. The order the
                    // database returns them in fixes both the column order and the array slot of
                    // each location.
                    String sql = " select `ID`, `Name`  from `off_locations` where `Status`=1 and `ID`>0";

                    // allowedLocations is pasted into the IN list as it stands, so it must already
                    // be a comma-separated list of IDs. When it is blank, every active location is
                    // listed.
                    if (AppHelper.isNotBlank(settings.allowedLocations)) {
                        sql += " and `ID` in (" + settings.allowedLocations + ")";
                    }

                    rsL = db.query(sql);

                    totalLocations = rsL.getRowCount();
                }

                // Slot t of each array holds the figures for the t-th location row. Each later
                // loop rebuilds t by counting up from -1 while it walks rsL from the start. Adding
                // a query that skips rows, or reorders them, would put figures under the wrong
                // heading.
                double sales[] = new double[totalLocations];
                double costOfSales[] = new double[totalLocations];
                double returnsMade[] = new double[totalLocations];
                double costOfReturns[] = new double[totalLocations];

                double opeExpenses[] = new double[totalLocations];
                double pettyExpenses[] = new double[totalLocations];
                double payouts[] = new double[totalLocations];

                if (AppHelper.isNotBlank(locationId)) {
                    // Each row's amount is multiplied by its own ToGCRate before being summed. The
                    // same scaling is applied to every figure on the statement, so the rows can be
                    // added and subtracted.
                    rs = db.query("select sum(`Total`*`ToGCRate`)  as `SalesMade` ,sum(`CostOfGoodsSold`*`ToGCRate`)  as `CostOfSales`  from `invoice` where `DateTime` " + "BETWEEN '" + fromDate + "' and '" + toDate + "' and `LocationID`='" + locationId + "'");

                    // A SUM query without GROUP BY returns exactly one row, so one call to next
                    // positions the cursor on it. When no invoices match, SUM yields NULL, and the
                    // value stored then depends on how getRoundedDouble reads NULL.
                    rs.next();
                    sales[0] = rs.getRoundedDouble("SalesMade");
                    costOfSales[0] = rs.getRoundedDouble("CostOfSales");

                    // Only operating expenses with Approved=1 are counted.
                    rs = db.query("select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `expensies` where `DateTime` " + "BETWEEN '" + fromDate + "' and '" + toDate + "' and `LocationID`='" + locationId + "' and `Approved`=1");
                    rs.next();

                    opeExpenses[0] = rs.getRoundedDouble("OpeExpenses");

                    // Only petty cash items of Type 2 are counted.
                    rs = db.query("select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses`  from `pettycashitem` where `Date` " + "BETWEEN '" + fromDate + "' and '" + toDate + "' and `LocationID`='" + locationId + "' and `Type`=2");
                    rs.next();

                    pettyExpenses[0] = rs.getRoundedDouble("PettyExpenses");

                    // Payouts and returns start at zero, so the profit formulas need no branch
                    // when a flag is off. With both flags off, gross profit reduces to sales minus
                    // cost of sales.
                    payouts[0] = 0;

                    if (withPayout) {
                        // The sum covers payment vouchers with Approved=1 in the period.
                        rs = db.query("SELECT sum(`Amount`*`ToGCRate`) as `PayoutAmount`  from `pvoucher` where `Date` " + "BETWEEN '" + fromDate + "' and '" + toDate + "' and `LocationID`='" + locationId + "' and `Approved`=1");
                        rs.next();

                        payouts[0] = rs.getRoundedDouble("PayoutAmount");

                    }

                    // Zeroed here for the same reason as payouts above.
                    returnsMade[0] = 0;
                    costOfReturns[0] = 0;

                    if (withReturns) {
                        // Each returned stock line (Isreturned=1) is valued twice: quantity times
                        // selling price times rate for the returns figure, and quantity times unit
                        // cost times rate for the cost of returns. The join ties each line to its
                        // intake batch and its warehouse. The period filter applies to the line's
                        // DateRegistered.
                        rs = db.query("select sum(`Qty`*`SellingPrice`*`ToGCRate`)  as `ReturnsMade` ,sum(`Qty`*`UnitCostPrice`*`ToGCRate`)  as `CostOfReturnsMade`  from `stockintakes_b`,`stockintakes`,`warehouses` "
                                + "where  `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` and `stockintakes_b`.`Isreturned`=1  and `stockintakes_b`.`WareHouseID` = `warehouses`.`ID` "
                                + "and `stockintakes_b`.`DateRegistered` " + "BETWEEN '" + fromDate + "'" + " AND '" + toDate + "'" + " and `LocationID`='" + locationId + "'");
                        rs.next();

                        returnsMade[0] = rs.getRoundedDouble("ReturnsMade");
                        costOfReturns[0] = rs.getRoundedDouble("CostOfReturnsMade");
                    }

                    rs.refreshRows();

                } else {
                    // Rewinds to before the first location, so the walk starts at slot 0 wherever
                    // getRowCount left the cursor.
                    rsL.beforeFirst();

                    // t starts at -1 and is incremented at the top of each pass. The first
                    // location therefore lands in slot 0 and the last in slot totalLocations-1.
                    int t = -1;
                    while (rsL.next()) {
                        t++;

                        // Runs the same queries as the single-location branch, keyed by the
                        // current row's ID instead of the request parameter.
                        rs = db.query("select sum(`Total`*`ToGCRate`)  as `SalesMade` ,sum(`CostOfGoodsSold`*`ToGCRate`)  as `CostOfSales`  from `invoice` where  `DateTime` " + "BETWEEN '" + fromDate + "' and '" + toDate + "' and `LocationID`='" + rsL.getInt("ID") + "'");

                        rs.next();
                        sales[t] = rs.getRoundedDouble("SalesMade");
                        costOfSales[t] = rs.getRoundedDouble("CostOfSales");

                        rs = db.query("select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `expensies` where `DateTime` " + "BETWEEN '" + fromDate + "' and '" + toDate + "' and `LocationID`='" + rsL.getInt("ID") + "' and `Approved`=1");
                        rs.next();

                        opeExpenses[t] = rs.getRoundedDouble("OpeExpenses");

                        rs = db.query("select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses`  from `pettycashitem` where `Date` " + "BETWEEN '" + fromDate + "' and '" + toDate + "' and `LocationID`='" + rsL.getInt("ID") + "' and `Type`=2");
                        rs.next();

                        pettyExpenses[t] = rs.getRoundedDouble("PettyExpenses");

                        payouts[t] = 0;

                        if (withPayout) {
                            rs = db.query("SELECT sum(`Amount`*`ToGCRate`) as `PayoutAmount`  from `pvoucher` where `Date` " + "BETWEEN '" + fromDate + "' and '" + toDate + "' and `LocationID`='" + rsL.getInt("ID") + "' and `Approved`=1");
                            rs.next();

                            payouts[t] = rs.getRoundedDouble("PayoutAmount");

                        }

                        returnsMade[t] = 0;
                        costOfReturns[t] = 0;

                        if (withReturns) {
                            rs = db.query("select sum(`Qty`*`SellingPrice`*`ToGCRate`)  as `ReturnsMade` ,sum(`Qty`*`UnitCostPrice`*`ToGCRate`)  as `CostOfReturnsMade`  from `stockintakes_b`,`stockintakes`,`warehouses` "
                                    + "where  `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` and `stockintakes_b`.`Isreturned`=1  and `stockintakes_b`.`WareHouseID` = `warehouses`.`ID` "
                                    + "and `stockintakes_b`.`DateRegistered` " + "BETWEEN '" + fromDate + "'" + " AND '" + toDate + "'" + " and `LocationID`='" + rsL.getInt("ID") + "'");
                            rs.next();

                            returnsMade[t] = rs.getRoundedDouble("ReturnsMade");
                            costOfReturns[t] = rs.getRoundedDouble("CostOfReturnsMade");
                        }

                        rs.refreshRows();

                    }
                }

                // Writes the period line, with both dates shown in the session's time zone and
                // date format, then opens the table. The empty first heading cell sits above the
                // row labels.
                AppHelper.appendHtml(builder, "<div><span>" + AppHelper.translate(settings, "Duration of time") + ":</span>"
                        + "<span class=\"bold\" >" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), fromDate, "") + "  TO  " + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), toDate, "") + "</span>" + "</div>"
                        + "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th st=\"0\"></th>");

                if (AppHelper.isNotBlank(locationId)) {
                    // The single column is headed with the name settings returns for this location
                    // ID.
                    AppHelper.appendHtml(builder, "<th st=\"0\" >" + settings.getLocationName(AppHelper.toInt(locationId)) + "</th>");
                } else {
                    // Headings follow rsL order, which matches the array slots. Total and Average
                    // are added last, so each heading row has as many cells as every data row
                    // below it.
                    rsL.beforeFirst();

                    while (rsL.next()) {
                        AppHelper.appendHtml(builder, "<th st=\"0\" >" + rsL.getString("Name") + "</th>");
                    }

                    AppHelper.appendHtml(builder, "<th st=\"0\" class=\"ital\">" + AppHelper.translate(settings, "Total") + "</th>  "
                            + "<th st=\"0\" class=\"ital\">" + AppHelper.translate(settings, "Average") + "</th>  ");
                }

                AppHelper.appendHtml(builder, "</tr></thead><tbody>");

                //SALES
                String categoryCol = "";
                // rsC holds the category list. It is queried once and read three times: for sales,
                // operating expense and petty cash detail rows.
                ResultSetWrapper rsC = null;

                AppHelper.appendHtml(builder, "<tr><td>SALES MADE</td>");

                if (AppHelper.isNotBlank(locationId)) {
                    AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(sales[0], settings.getCurrencyHtmlEntity()) + "</td>");
                } else {
                    // Total sums the cells of the row and Average divides that sum by
                    // totalLocations. For example, sales of 600, 300 and 0 at three locations show
                    // a Total of 900 and an Average of 300.
                    total = 0.0;
                    int t = -1;
                    rsL.beforeFirst();

                    while (rsL.next()) {
                        t++;
                        AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(sales[t], settings.getCurrencyHtmlEntity()) + "</td>");
                        total += sales[t];
                    }
                    AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total, settings.getCurrencyHtmlEntity()) + "</td>");
                    AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total / totalLocations, settings.getCurrencyHtmlEntity()) + "</td>");
                }

                AppHelper.appendHtml(builder, "</tr>");

                // categoryCol names the column that the detail queries compare with each category
                // ID. That column is CategoryID for grouping 1 and SubCategoryID for grouping 2.
                if (categoryBy == 1) {
                    rsC = db.query(" select `ID`, `Name`  from `expense_category` where `Status`=1");
                    categoryCol = "CategoryID";
                } else if (categoryBy == 2) {
                    rsC = db.query(" select `ID`, `Name`  from `expense_subcategory` where `Status`=1");
                    categoryCol = "SubCategoryID";
                }

                if (categoryBy > 0) {
                    // t is the value of one cell, while total is the sum across the row. In the
                    // single-location branch the two end up equal.
                    double t = 0;
                    while (rsC.next()) {
                        total = 0.0;
                        t = 0.0;

                        // Each category row is built in its own builder and copied into the page
                        // only when its total is non-zero. Categories with no sales in the period
                        // are therefore left out. So is a row whose location figures cancel to
                        // exactly zero.
                        StringBuilder tempBuilder = new StringBuilder();
                        AppHelper.appendHtml(tempBuilder, "<tr><td class=\"in60\">" + AppHelper.escapeHtml(rsC.getString("Name")) + "</td>");

                        int categId = rsC.getInt("ID");

                        if (AppHelper.isNotBlank(locationId)) {
                            // The column name from categoryCol is spliced in between backticks,
                            // and the category ID is compared as a quoted value.
                            rs = db.query("select sum(`Total`*`ToGCRate`)  as `SalesMade`  from `invoice` where  `DateTime` " + "BETWEEN '" + fromDate + "' and '" + toDate + "' and `LocationID`='" + locationId + "' and `" + categoryCol + "`='" + categId + "'");
                            rs.next();
                            t = t + rs.getRoundedDouble("SalesMade");
                            total = total + rs.getRoundedDouble("SalesMade");

                            AppHelper.appendHtml(tempBuilder, "<td class=\"in20\">" + AppHelper.formatAmount(t, settings.getCurrencyHtmlEntity()) + "</td>");

                            rs.refreshRows();

                        } else {
                            rsL.beforeFirst();

                            while (rsL.next()) {
                                // t is reset for each location, so each cell shows only that
                                // location's sum while total keeps adding across the row.
                                t = 0;
                                rs = db.query("select sum(`Total`*`ToGCRate`)  as `SalesMade`  from `invoice` where `DateTime` " + "BETWEEN '" + fromDate + "' and '" + toDate + "' and `LocationID`='" + rsL.getInt("ID") + "' and `" + categoryCol + "`='" + categId + "'");
                                rs.next();

                                t = t + rs.getRoundedDouble("SalesMade");
                                total = total + rs.getRoundedDouble("SalesMade");

                                AppHelper.appendHtml(tempBuilder, "<td class=\"in20\">" + AppHelper.formatAmount(t, settings.getCurrencyHtmlEntity()) + "</td>");

                                rs.refreshRows();

                            }

                            // Total and Average cells appear only in the all-locations layout,
                            // matching the heading row.
                            AppHelper.appendHtml(tempBuilder, "<td class=\"ital in20\">" + AppHelper.formatAmount(total, settings.getCurrencyHtmlEntity()) + "</td>");
                            AppHelper.appendHtml(tempBuilder, "<td class=\"ital in20\">" + AppHelper.formatAmount(total / totalLocations, settings.getCurrencyHtmlEntity()) + "</td>");
                        }

                        AppHelper.appendHtml(tempBuilder, "</tr>");

                        if (total != 0.0) {
                            AppHelper.appendString(builder, tempBuilder);
                        }
                    }
                }

                //SALES COST
                AppHelper.appendHtml(builder, "<tr><td>COST OF SALES</td>");

                // The cost of sales row uses the same layout and Total/Average rule as the sales
                // row.
                if (AppHelper.isNotBlank(locationId)) {
                    AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(costOfSales[0], settings.getCurrencyHtmlEntity()) + "</td>");
                } else {
                    total = 0.0;
                    int t = -1;
                    rsL.beforeFirst();

                    while (rsL.next()) {
                        t++;
                        AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(costOfSales[t], settings.getCurrencyHtmlEntity()) + "</td>");
                        total += costOfSales[t];
                    }
                    AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total, settings.getCurrencyHtmlEntity()) + "</td>");
                    AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total / totalLocations, settings.getCurrencyHtmlEntity()) + "</td>");
                }

                AppHelper.appendHtml(builder, "</tr>");

                //CUSTOMER RETURNS
                if (withReturns) {
                    // The returns rows are written only when returns were requested. Otherwise
                    // their array slots stay zero and only feed the profit formulas.
                    AppHelper.appendHtml(builder, "<tr><td>RETURNS MADE</td>");

                    if (AppHelper.isNotBlank(locationId)) {
                        AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(returnsMade[0], settings.getCurrencyHtmlEntity()) + "</td>");
                    } else {
                        total = 0.0;
                        int t = -1;
                        rsL.beforeFirst();

                        while (rsL.next()) {
                            t++;
                            AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(returnsMade[t], settings.getCurrencyHtmlEntity()) + "</td>");
                            total += returnsMade[t];
                        }
                        AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total, settings.getCurrencyHtmlEntity()) + "</td>");
                        AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total / totalLocations, settings.getCurrencyHtmlEntity()) + "</td>");
                    }

                    AppHelper.appendHtml(builder, "</tr>");

                    // Shows the cost side of returned goods. Gross profit below adds it back.
                    AppHelper.appendHtml(builder, "<tr><td>COST OF RETURNS-MADE</td>");

                    if (AppHelper.isNotBlank(locationId)) {
                        AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(costOfReturns[0], settings.getCurrencyHtmlEntity()) + "</td>");
                    } else {
                        total = 0.0;
                        int t = -1;
                        rsL.beforeFirst();

                        while (rsL.next()) {
                            t++;
                            AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(costOfReturns[t], settings.getCurrencyHtmlEntity()) + "</td>");
                            total += costOfReturns[t];
                        }
                        AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total, settings.getCurrencyHtmlEntity()) + "</td>");
                        AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total / totalLocations, settings.getCurrencyHtmlEntity()) + "</td>");
                    }

                    AppHelper.appendHtml(builder, "</tr>");
                }

                //PROFITS
                AppHelper.appendHtml(builder, "<tr><td>GROSS PROFIT</td>");

                // Gross profit is (sales − returns) − cost of sales + cost of returns, because a
                // return removes both its revenue and its cost. For example, 1000 sales, 100
                // returns, 600 cost and 60 cost of returns give 900 − 600 + 60 = 360.
                if (AppHelper.isNotBlank(locationId)) {
                    AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount((sales[0] - returnsMade[0]) - costOfSales[0] + (costOfReturns[0]), settings.getCurrencyHtmlEntity()) + "</td>");
                } else {
                    // Summing the per-location gross profits gives the same result as applying the
                    // formula to the summed figures, since the formula is linear.
                    total = 0.0;
                    int t = -1;
                    rsL.beforeFirst();

                    while (rsL.next()) {
                        t++;
                        AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount((sales[t] - returnsMade[t]) - costOfSales[t] + (costOfReturns[t]), settings.getCurrencyHtmlEntity()) + "</td>");
                        total += (sales[t] - returnsMade[t]) - costOfSales[t] + (costOfReturns[t]);
                    }
                    AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total, settings.getCurrencyHtmlEntity()) + "</td>");
                    AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total / totalLocations, settings.getCurrencyHtmlEntity()) + "</td>");
                }

                AppHelper.appendHtml(builder, "</tr>");

                //GROSS-MARGIN
                AppHelper.appendHtml(builder, "<tr><td>GROSS MARGIN</td>");

                if (AppHelper.isNotBlank(locationId)) {
                    // Gross margin is gross profit as a percentage of sales before returns: 100 ×
                    // 360 / 1000 = 36% with the figures above. When sales are zero or negative the
                    // cell shows 0, so there is no division.
                    AppHelper.appendHtml(builder, "<td>" + AppHelper.formatPercent(sales[0] > 0 ? (100.0 * ((sales[0] - returnsMade[0]) - costOfSales[0] + (costOfReturns[0]))) / sales[0] : 0, "%") + "</td>");
                } else {
                    total = 0.0;
                    int t = -1;
                    rsL.beforeFirst();

                    while (rsL.next()) {
                        t++;
                        AppHelper.appendHtml(builder, "<td>" + AppHelper.formatPercent(sales[t] > 0 ? (100.0 * ((sales[t] - returnsMade[t]) - costOfSales[t] + (costOfReturns[t]))) / sales[t] : 0, "%") + "</td>");
                        // Total adds the per-location percentages, and Average divides that sum by
                        // the location count. Margins of 36% and 20% at two locations show a Total
                        // of 56% and an Average of 28%. A location with no sales counts as 0% in
                        // both.
                        total += sales[t] > 0 ? (100.0 * ((sales[t] - returnsMade[t]) - costOfSales[t] + (costOfReturns[t]))) / sales[t] : 0;
                    }

                    AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatPercent(total, "%") + "</td>");
                    AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatPercent(total / totalLocations, "%") + "</td>");
                }

                AppHelper.appendHtml(builder, "</tr>");

                //PAYOUTS
                if (withPayout) {
                    // The payouts row appears only when payouts were requested, but payout slots
                    // are subtracted in the net figures either way. They are zero when the flag is
                    // off.
                    AppHelper.appendHtml(builder, "<tr><td>PAYOUTS</td>");

                    if (AppHelper.isNotBlank(locationId)) {
                        AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(payouts[0], settings.getCurrencyHtmlEntity()) + "</td>");
                    } else {
                        total = 0.0;
                        int t = -1;
                        rsL.beforeFirst();

                        while (rsL.next()) {
                            t++;
                            AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(payouts[t], settings.getCurrencyHtmlEntity()) + "</td>");
                            total += payouts[t];
                        }
                        AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total, settings.getCurrencyHtmlEntity()) + "</td>");
                        AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total / totalLocations, settings.getCurrencyHtmlEntity()) + "</td>");
                    }

                    AppHelper.appendHtml(builder, "</tr>");
                }

                //EXPENSES-OPERATIONS
                AppHelper.appendHtml(builder, "<tr><td>OPERATIONAL EXPENSES</td>");

                // The operational expenses row reads the approved-expense sums gathered in the
                // first pass.
                if (AppHelper.isNotBlank(locationId)) {
                    AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(opeExpenses[0], settings.getCurrencyHtmlEntity()) + "</td>");
                } else {
                    total = 0.0;
                    int t = -1;
                    rsL.beforeFirst();

                    while (rsL.next()) {
                        t++;
                        AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(opeExpenses[t], settings.getCurrencyHtmlEntity()) + "</td>");
                        total += opeExpenses[t];
                    }

                    AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total, settings.getCurrencyHtmlEntity()) + "</td>");
                    AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total / totalLocations, settings.getCurrencyHtmlEntity()) + "</td>");
                }

                AppHelper.appendHtml(builder, "</tr>");

                if (categoryBy > 0) {
                    // The sales detail loop left rsC at its end, so it is rewound before it is
                    // reused. The categoryBy check guards this rewind because rsC is assigned only
                    // when categoryBy is 1 or 2.
                    rsC.beforeFirst();
                }

                if (categoryBy > 0) {
                    while (rsC.next()) {
                        total = 0.0;

                        StringBuilder tempBuilder = new StringBuilder();
                        AppHelper.appendHtml(tempBuilder, "<tr><td class=\"in60\">" + AppHelper.escapeHtml(rsC.getString("Name")) + "</td>");

                        int categId = rsC.getInt("ID");

                        if (AppHelper.isNotBlank(locationId)) {
                            // The detail query keeps the Approved=1 filter of the summary query.
                            // The category rows under this heading therefore break down the same
                            // set of expenses.
                            rs = db.query("select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `expensies` where `DateTime` " + "BETWEEN '" + fromDate + "' and '" + toDate + "' and `LocationID`='" + locationId + "' and `" + categoryCol + "`='" + categId + "' and `Approved`=1");

                            rs.next();
                            AppHelper.appendHtml(tempBuilder, "<td class=\"in20\">" + AppHelper.formatAmount(rs.getRoundedDouble("OpeExpenses"), settings.getCurrencyHtmlEntity()) + "</td>");
                            total += rs.getRoundedDouble("OpeExpenses");

                            rs.refreshRows();

                        } else {
                            rsL.beforeFirst();

                            while (rsL.next()) {
                                rs = db.query("select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `expensies` where `DateTime` " + "BETWEEN '" + fromDate + "' and '" + toDate + "' and `LocationID`='" + rsL.getInt("ID") + "' and `" + categoryCol + "`='" + categId + "' and `Approved`=1");
                                rs.next();
                                AppHelper.appendHtml(tempBuilder, "<td class=\"in20\">" + AppHelper.formatAmount(rs.getRoundedDouble("OpeExpenses"), settings.getCurrencyHtmlEntity()) + "</td>");
                                total += rs.getRoundedDouble("OpeExpenses");

                                rs.refreshRows();

                            }

                            AppHelper.appendHtml(tempBuilder, "<td class=\"ital in20\">" + AppHelper.formatAmount(total, settings.getCurrencyHtmlEntity()) + "</td>");
                            AppHelper.appendHtml(tempBuilder, "<td class=\"ital in20\">" + AppHelper.formatAmount(total / totalLocations, settings.getCurrencyHtmlEntity()) + "</td>");

                        }

                        AppHelper.appendHtml(tempBuilder, "</tr>");

                        // Expense category rows that total exactly zero are left out, as in the
                        // sales detail.
                        if (total != 0.0) {
                            AppHelper.appendString(builder, tempBuilder);
                        }
                    }

                }

                //PETTY-CASH EXPENSES
                AppHelper.appendHtml(builder, "<tr><td>PETTY-CASH EXPENSES</td>");

                if (AppHelper.isNotBlank(locationId)) {
                    // The petty-cash expenses row reads the Type 2 petty cash sums gathered in the
                    // first pass.
                    AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(pettyExpenses[0], settings.getCurrencyHtmlEntity()) + "</td>");
                } else {
                    total = 0.0;
                    int t = -1;
                    rsL.beforeFirst();

                    while (rsL.next()) {
                        t++;
                        AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(pettyExpenses[t], settings.getCurrencyHtmlEntity()) + "</td>");
                        total += pettyExpenses[t];
                    }

                    AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total, settings.getCurrencyHtmlEntity()) + "</td>");
                    AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total / totalLocations, settings.getCurrencyHtmlEntity()) + "</td>");
                }

                AppHelper.appendHtml(builder, "</tr>");

                if (categoryBy > 0) {
                    // Rewound again, because the expense detail loop read rsC to its end.
                    rsC.beforeFirst();
                }

                if (categoryBy > 0) {
                    while (rsC.next()) {
                        total = 0.0;

                        StringBuilder tempBuilder = new StringBuilder();
                        AppHelper.appendHtml(tempBuilder, "<tr><td class=\"in60\">" + AppHelper.escapeHtml(rsC.getString("Name")) + "</td>");

                        int categId = rsC.getInt("ID");

                        if (AppHelper.isNotBlank(locationId)) {
                            // The detail query keeps the Type=2 filter of the summary petty cash
                            // query.
                            rs = db.query("select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses`  from `pettycashitem` where `Date` " + "BETWEEN '" + fromDate + "' and '" + toDate + "' and `LocationID`='" + locationId + "' and `" + categoryCol + "`='" + categId + "' and `Type`=2");

                            rs.next();

                            AppHelper.appendHtml(tempBuilder, "<td class=\"in20\">" + AppHelper.formatAmount(rs.getRoundedDouble("PettyExpenses"), settings.getCurrencyHtmlEntity()) + "</td>");
                            total += rs.getRoundedDouble("PettyExpenses");

                            rs.refreshRows();

                        } else {
                            rsL.beforeFirst();

                            while (rsL.next()) {
                                rs = db.query("select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses`  from `pettycashitem` "
                                        + "where `Date` " + "BETWEEN '" + fromDate + "' and '" + toDate + "' and `LocationID`='"
                                        + rsL.getInt("ID") + "' and `" + categoryCol + "`='" + categId + "' and `Type`=2");

                                rs.next();
                                AppHelper.appendHtml(tempBuilder, "<td class=\"in20\">" + AppHelper.formatAmount(rs.getRoundedDouble("PettyExpenses"), settings.getCurrencyHtmlEntity()) + "</td>");
                                total += rs.getRoundedDouble("PettyExpenses");

                                rs.refreshRows();

                            }

                            AppHelper.appendHtml(tempBuilder, "<td class=\"ital in20\">" + AppHelper.formatAmount(total, settings.getCurrencyHtmlEntity()) + "</td>");
                            AppHelper.appendHtml(tempBuilder, "<td class=\"ital in20\">" + AppHelper.formatAmount(total / totalLocations, settings.getCurrencyHtmlEntity()) + "</td>");

                        }

                        AppHelper.appendHtml(tempBuilder, "</tr>");

                        // Petty cash category rows that total exactly zero are left out, as in the
                        // sales detail.
                        if (total != 0.0) {
                            AppHelper.appendString(builder, tempBuilder);
                        }
                    }
                }

                // This is the last use of rsC. No category section follows.
                if (categoryBy > 0) {
                    rsC.refreshRows();
                }

                AppHelper.appendHtml(builder, "<tr><td>NET PROFIT</td>");

                if (AppHelper.isNotBlank(locationId)) {
                    // Net profit is gross profit minus payouts, operating expenses and petty cash
                    // expenses. For example, 360 − 20 − 50 − 10 = 280.
                    AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(((sales[0] - returnsMade[0]) - costOfSales[0] + (costOfReturns[0]) - payouts[0] - opeExpenses[0] - pettyExpenses[0]), settings.getCurrencyHtmlEntity()) + "</td>");
                } else {
                    total = 0.0;
                    int t = -1;
                    rsL.beforeFirst();

                    while (rsL.next()) {
                        t++;
                        AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(((sales[t] - returnsMade[t]) - costOfSales[t] + (costOfReturns[t]) - payouts[t] - opeExpenses[t] - pettyExpenses[t]), settings.getCurrencyHtmlEntity()) + "</td>");
                        total += ((sales[t] - returnsMade[t]) - costOfSales[t] + (costOfReturns[t]) - payouts[t] - opeExpenses[t] - pettyExpenses[t]);
                    }
                    AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total, settings.getCurrencyHtmlEntity()) + "</td>");
                    AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatAmount(total / totalLocations, settings.getCurrencyHtmlEntity()) + "</td>");
                }

                AppHelper.appendHtml(builder, "</tr>");

                //NET-MARGIN
                AppHelper.appendHtml(builder, "<tr><td>NET MARGIN</td>");

                if (AppHelper.isNotBlank(locationId)) {
                    // Net margin divides net profit by sales before returns: 100 × 280 / 1000 =
                    // 28%. When sales are zero or negative the cell shows 0, so there is no
                    // division.
                    AppHelper.appendHtml(builder, "<td>" + AppHelper.formatPercent((sales[0] > 0 ? (100.0 * ((sales[0] - returnsMade[0]) - costOfSales[0] + (costOfReturns[0]) - payouts[0] - opeExpenses[0] - pettyExpenses[0])) / sales[0] : 0), "%") + "</td>");
                } else {
                    total = 0.0;
                    int t = -1;
                    rsL.beforeFirst();

                    while (rsL.next()) {
                        t++;
                        AppHelper.appendHtml(builder, "<td>" + AppHelper.formatPercent((sales[t] > 0 ? (100.0 * ((sales[t] - returnsMade[t]) - costOfSales[t] + (costOfReturns[t]) - payouts[t] - opeExpenses[t] - pettyExpenses[t])) / sales[t] : 0), "%") + "</td>");
                        total += sales[t] > 0 ? (100.0 * ((sales[t] - returnsMade[t]) - costOfSales[t] + (costOfReturns[t]) - payouts[t] - opeExpenses[t] - pettyExpenses[t])) / sales[t] : 0;
                    }
                    // Total and Average follow the gross margin rule: a sum of the location
                    // percentages, and that sum divided by the location count.
                    AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatPercent(total, "%") + "</td>");
                    AppHelper.appendHtml(builder, "<td class=\"ital\">" + AppHelper.formatPercent((total / totalLocations), "%") + "</td>");
                }

                AppHelper.appendHtml(builder, "</tr>");

                AppHelper.appendHtml(builder, "</tbody></table></div>");

                // The second table appears only in the all-locations layout. It has one row per
                // location, with net margin and net profit taken from the same array slots as the
                // main table. Rows are written in rsL order. The autosortdesc class on the NET
                // MARGIN heading is the only ordering cue given to the page.
                if (AppHelper.isBlank(locationId)) {
                    AppHelper.appendHtml(builder, "<h3 class=\"underline\">Most Profitable</h3><div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th></th>"
                            + "<th st=\"2\" class=\"autosortdesc\" >NET MARGIN</th>"
                            + "<th st=\"2\" >NET PROFIT</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");

                    int t = -1;
                    rsL.beforeFirst();

                    while (rsL.next()) {
                        t++;
                        // The row label comes from settings by location ID, while the main table's
                        // headings use the Name column of rsL.
                        AppHelper.appendHtml(builder, "<tr><td >" + settings.getLocationName(rsL.getInt("ID")) + "</td>"
                                + "<td>" + AppHelper.formatPercent((sales[t] > 0 ? (100.0 * ((sales[t] - returnsMade[t]) - costOfSales[t] + (costOfReturns[t]) - payouts[t] - opeExpenses[t] - pettyExpenses[t])) / sales[t] : 0), "%") + "</td>"
                                + "<td>" + AppHelper.formatAmount(((sales[t] - returnsMade[t]) - costOfSales[t] + (costOfReturns[t]) - payouts[t] - opeExpenses[t] - pettyExpenses[t]), settings.getCurrencyHtmlEntity()) + "</td>"
                                + "</tr>");
                    }
                    AppHelper.appendHtml(builder, "</tbody></table></div>");
                }

                // The null check is needed because rsL stays null when a single location was
                // requested.
                if (rsL != null) {
                    rsL.refreshRows();
                }
            }
            break;

            // Modes 4 and 5 add nothing to the builder, so writeOutput receives it empty.
            case 4:
            case 5: {
            }
            break;

            default: {
                // The filter form sends the location, date range, doreturns, dopayouts and
                // FundCategoryBy values that the report branch reads.
                AppHelper.searchBox(builder, settings, scriptName);
                AppHelper.appendEmptyLocationSelect(builder, settings);
                AppHelper.appendEmptyDateRange(builder, settings);

                // Each checkbox submits 1 when ticked and 0 otherwise, which matches the == 1
                // tests that set withReturns and withPayout.
                AppHelper.appendCheckboxOption(builder, settings, "doreturns", "1", "0", false, "Also Deduct " + settings.getCustomerLabel() + " Return-Inwards", null, new String[0]);
                AppHelper.appendCheckboxOption(builder, settings, "dopayouts", "1", "0", false, "Also Deduct Payouts(Payment vouchers)", null, new String[0]);

                // The radio values 0, 1 and 2 select no grouping, category grouping and
                // subcategory grouping. None is preselected.
                AppHelper.appendFieldBlock(builder, settings, AppHelper.translate(settings, "Fund Category Group By"),
                        "<span><input rbig=\"1\" type=\"radio\" name=\"FundCategoryBy\" value=\"0\" checked=\"checked\" />" + AppHelper.translate(settings, "None") + "</span>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<span><input rbig=\"1\" type=\"radio\" name=\"FundCategoryBy\" value=\"1\"  />" + AppHelper.translate(settings, "Category") + "</span>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<span><input rbig=\"1\" type=\"radio\" name=\"FundCategoryBy\" value=\"2\"  />" + AppHelper.translate(settings, "SubCategory") + "</span>"
                );

                AppHelper.appendReportFooter(builder, settings, scriptName);
            }
            break;
        }
        // Reached after every branch. The title is built from translated pieces around the company
        // label, and rpMode is passed along with the builder.
        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "View") + " " + settings.getCompanyLabel() + " " + AppHelper.translate(settings, "Profit and Loss Statement by Sales"),
                builder, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Reports_IncomeStatementSales";
    }

}
