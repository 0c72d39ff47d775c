/*
 * Computes a one-row profit summary for the period chosen by the Duration parameter. Three
 * aggregate queries run in turn. The first gives sales and cost from product invoice lines, the
 * second adds sales from service invoice lines, and the third gives approved expenses. Every
 * amount is converted with ToGCRate and, when a location filter is present, limited to that
 * location. Gross profit is sales minus cost, and net profit also subtracts expenses. The table
 * header is always written, but the data row only appears when the totals do not sum to zero.
 */
package app.dashboard;

import app.db.DbConnector;
import java.io.IOException;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DateRange;
import app.web2.DatePeriodList;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_SalesRevenueProfit", urlPatterns = { "/Dash_SalesRevenueProfit", "/Dash_SalesRevenueProfit.jsp" })
public class SalesRevenueProfitDashboard extends BaseServlet {

    @Override
    public void renderPage(
            HttpServletRequest request,
            HttpServletResponse response,
            DbConnector db,
            SessionSettings session) throws IOException {

        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "85", false, false);

        StringBuilder _sb = new StringBuilder();
        String _td = "";
        AppHelper.getScriptName(request);

        String location = AppHelper.locationFilter(request, session, db);
        // Duration values 0 to 4 select today, this week, this month, this quarter or this year
        // from the loaded ranges. Any other value matches no case and leaves from, end and period
        // as empty strings, which then go into every BETWEEN condition.
        int rtype = AppHelper.getAbsIntParam(request, "Duration");

        String from = "", end = "", period = "";
        DateRange bounds = DatePeriodList.loadDateRanges(db);
        switch (rtype) {
            case 0:
                from = bounds.today;
                end = bounds.today;
                period = "Today";
                break;
            case 1:
                from = bounds.thisWeekStart;
                end = bounds.thisWeekEnd;
                period = "This Week";
                break;
            case 2:
                from = bounds.thisMonthStart;
                end = bounds.thisMonthEnd;
                period = "This Month";
                break;
            case 3:
                from = bounds.thisQuarterStart;
                end = bounds.thisQuarterEnd;
                period = "This Quarter";
                break;
            case 4:
                from = bounds.thisYearStart;
                end = bounds.thisYearEnd;
                period = "This Year";
                break;
        }

        double sm = 0, cs = 0, opeExpenses = 0;

        AppHelper.appendHtml(_sb, "		<table  class=\"table table-condensed table-striped table-hover\"   >  \n"
                + "<thead> <tr>				\n"
                + "<th class='hide'>Period</th>"
                + "<th class='remove_c_ifempty'>Sales-Made</th>"
                + "<th class='remove_c_ifempty'>Cost-of-Sales</th>"
                + "<th class='remove_c_ifempty'>Gross-Profit</th>"
                + "<th class='remove_c_ifempty'>Expenses</th>"
                + "<th class='remove_c_ifempty'>Net-Profit</th></tr> \n"
                + "</thead><tbody>");

        //Stock SALES REPORT
        String query = "select sum( (`UnitPriceA`-`ItemDiscount`)*`ToGCRate`*`Qty` )  as `SalesMade` ";
        // Each product line adds (UnitPriceA - ItemDiscount) × ToGCRate × Qty to sales and
        // UnitCostPrice × ToGCRate × Qty to cost. For example, price 10, discount 2, rate 1.5 and
        // qty 3 add 36 to sales.
        query += ",sum( `UnitCostPrice`*`ToGCRate`*`Qty` )  as `CostOfSales` ";
        // Product lines are joined to their invoice through InvoiceID, and BETWEEN includes both
        // the from and the end bound.
        query += " from `productsitems`,`invoice` where `productsitems`.`InvoiceID` = `invoice`.`ID` and `DateTime` BETWEEN '" + from + "' and '" + end + "'";
        if (AppHelper.isNotBlank(location)) {
            query += " and `LocationID`='" + location + "'";
        }

        ResultSetWrapper r = db.query(query);
        // An aggregate without GROUP BY returns exactly one row even when no line matches, so a
        // single unchecked next() reaches the sums.
        r.next();
        sm = r.getRoundedDouble("SalesMade");
        cs = r.getRoundedDouble("CostOfSales");

        //Service Sales
        String semd = "select sum( (`UnitPriceA`-`ItemDiscount`)*`ToGCRate`*`Qty` )  as `SalesMade` ";
        semd += " from `servicesitems`,`invoice` where `servicesitems`.`InvoiceID` = `invoice`.`ID` and `DateTime` BETWEEN '" + from + "' and '" + end + "'";
        if (AppHelper.isNotBlank(location)) {
            semd += " and `LocationID`='" + location + "'";
        }
        r = db.query(semd);
        r.next();
        // Service lines are added to sales only. They have no cost query, so their whole value
        // goes into gross profit.
        sm += r.getRoundedDouble("SalesMade");

        //Expenses
        String expense = "select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses` "
                + " from `expensies` where `DateTime` BETWEEN '" + from + "' and '" + end + "' and `Approved`=1 ";
        if (AppHelper.isNotBlank(location)) {
            expense += " and `LocationID`='" + location + "'";
        }

        r = db.query(expense);
        r.next();
        opeExpenses = r.getRoundedDouble("OpeExpenses");

        // The test is on the sum of the three figures. A period with no sales, cost or expenses
        // gives 0 and leaves the tbody empty. With sales 120, cost 70 and expenses 30, the row
        // shows gross profit 50 and net profit 20.
        if (sm + cs + opeExpenses != 0) {
            // The first cell carries the period label and the currency entity but has the hide
            // class, so it is present in the markup without being displayed.
            AppHelper.appendHtml(_sb, " <tr><td class=\"hide\">" + period + " (" + session.getCurrencyHtmlEntity() + ")</td>"
                    + "<td>" + AppHelper.formatAmount(sm, session.getCurrencyHtmlEntity()) + "</td>"
                    + "<td>" + AppHelper.formatAmount(cs, session.getCurrencyHtmlEntity()) + "</td>"
                    + "<td>" + AppHelper.formatAmount(sm - cs, session.getCurrencyHtmlEntity()) + "</td>"
                    + "<td>" + AppHelper.formatAmount(opeExpenses, session.getCurrencyHtmlEntity()) + "</td>"
                    + "<td>" + AppHelper.formatAmount(sm - cs - opeExpenses,
                            session.getCurrencyHtmlEntity()) + "</td>"
                    + "</tr> \n");
        }

        AppHelper.appendHtml(_sb, "</tbody>    </table>  \n");

        AppHelper.setHtmlContentType(response);
        if (session.cacheDynamic) {
            AppHelper.setCache5Minutes(response);
        }
        AppHelper.printBuilder(response.getWriter(), _sb);
    }

    @Override
    public String getServletInfo() {
        return "Dash_SalesRevenueProfit";
    }
}
