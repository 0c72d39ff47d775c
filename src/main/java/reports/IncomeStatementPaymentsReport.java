/*
 * Renders a profit-and-loss web report over a date range. It sums receipts, approved expenses,
 * type-2 petty-cash items and, optionally, approved payment vouchers for each location. For rpMode
 * 1, 2 or 3 it clamps the range to today and queries either one chosen location or every active
 * location the session may see. It keeps each location's four totals in parallel arrays indexed by
 * the location's row position. It then emits an HTML table of totals, optional per-category
 * breakdown rows, net profit and net margin, plus Total, Average and a per-location ranking table
 * when no single location is chosen. Modes 4 and 5 leave the body empty, any other mode renders
 * the parameter form, and every path finishes through writeOutput.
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
 * Both the plain path and the .jsp-style alias reach this servlet, so links using either form keep
 * working.
 */
@WebServlet(name = "Reports_IncomeStatementPayments", urlPatterns = {"/Reports_IncomeStatementPayments", "/Reports_IncomeStatementPayments.jsp"})
public class IncomeStatementPaymentsReport extends BaseServlet
{
  // Builds the whole page body in one StringBuilder and writes it once at the end; in report mode
  // it issues one query per total per location, plus one per category per location for each
  // breakdown section.
  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dB, SessionSettings session)
  {
    // Session and module-access checks run before any request parameter is read or any query is
    // built.
    AppHelper.checkSession(request, response, session, dB);
    AppHelper.checkModuleAccess(request, session, dB, "85", true);
    
    String srvpath = AppHelper.getScriptName(request);
    StringBuilder sb = new StringBuilder();
    
    // rpMode picks the branch below: 1 to 3 build the report, 4 and 5 produce an empty body, and
    // anything else shows the input form.
    int rpmode = AppHelper.getIntParam(request, "rpMode");
    
    switch (rpmode) {
    case 1: 
    case 2: 
    case 3: 
      String df = AppHelper.startDate(request, session);
      String dt = AppHelper.stopDate(request, session);
      String nd = AppHelper.currentDate();
      
      // never report beyond the current date
      if (DatePeriodList.isBefore(nd, df)) {
        // A range lying wholly in the future has both ends moved to today, so it collapses to a
        // single day instead of returning empty sums.
        df = nd;
      }
      if (DatePeriodList.isBefore(nd, dt)) {
        dt = nd;
      }
      
      // A blank location means all locations: columns come from the off_locations query, and Total
      // and Average columns are added.
      String loc = AppHelper.locationFilter(request, session, dB);
      // 1 breaks each section down by expense_category, 2 by expense_subcategory, and 0 gives no
      // breakdown rows.
      int dcby = AppHelper.getIntParam(request, "FundCategoryBy");
      // Only the value 1 enables payouts; this matches the value sent by the form's checkbox.
      boolean withPayouts = AppHelper.getIntParam(request, "dopayouts") == 1;
      
      // locds stays null when a single location is chosen; every later use of it sits in the
      // all-locations branch or behind the null check at the end.
      ResultSetWrapper locds = null;
      
      // With a single location, locsize stays 1, so each array has one slot and slot 0 is used.
      // Otherwise it is the number of active locations, limited to session.allowedLocations when
      // that is set. It is also the divisor for every Average column.
      int locsize = 1;
      if (AppHelper.isBlank(loc)) {
        String sq1 = " select `ID`, `Name`  from `off_locations` where `Status`=1 and `ID`>0";
        if (AppHelper.hasValue(session.allowedLocations)) {
          sq1 = sq1 + " and `ID` in (" + session.allowedLocations + ")";
        }
        
        locds = dB.query(sq1);
        locsize = locds.getRowCount();
      }
      
      // Slot i of each array holds the totals for the i-th row of locds, so every later pass must
      // walk locds in the same order to read the right slot.
      double[] payment_receieved = new double[locsize];
      double[] operation_expenses = new double[locsize];
      double[] petty_cash_expenses = new double[locsize];
      double[] payout_amount = new double[locsize];
      
      // The single-location path fills slot 0 with four aggregate queries, or three when payouts
      // are not requested.
      if (AppHelper.hasValue(loc)) {
        // Each total is the sum of Amount times the row's ToGCRate, with the date range inclusive
        // at both ends because of BETWEEN.
        String sql = "select sum( `Amount`*`ToGCRate` )  as `PaymentReceived`  from `receipts` where  `DateTime` BETWEEN '" + df + "' and '" + dt + "' and `LocationID`='" + loc + "'";
        ResultSetWrapper pvemps = dB.query(sql);
        pvemps.next();
        payment_receieved[0] = pvemps.getRoundedDouble("PaymentReceived");
        
        sql = "select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `expensies` where `DateTime` BETWEEN '" + df + "' and '" + dt + "' and `LocationID`='" + loc + "' and `Approved`=1";
        pvemps = dB.query(sql);
        pvemps.next();
        operation_expenses[0] = pvemps.getRoundedDouble("OpeExpenses");
        
        sql = "select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses`  from `pettycashitem` where `Date` BETWEEN '" + df + "' and '" + dt + "' and `LocationID`='" + loc + "' and `Type`=2";
        pvemps = dB.query(sql);
        pvemps.next();
        petty_cash_expenses[0] = pvemps.getRoundedDouble("PettyExpenses");
        
        // Payouts default to zero so the net-profit and margin formulas can subtract them
        // unconditionally whether or not the checkbox was ticked.
        payout_amount[0] = 0.0D;
        
        if (withPayouts) {
          sql = "SELECT sum(`Amount`*`ToGCRate`) as `PayoutAmount`  from `pvoucher` where `Date` BETWEEN '" + df + "' and '" + dt + "' and `LocationID`='" + loc + "' and `Approved`=1";
          pvemps = dB.query(sql);
          pvemps.next();
          payout_amount[0] = pvemps.getRoundedDouble("PayoutAmount");
        }
        
        pvemps.refreshRows();
        
      }
      else
      {
        // lc starts at -1 and is incremented before use, so the first location row writes slot 0;
        // the same pattern in every later pass keeps values aligned with the header columns.
        int lc = -1;
        // The cursor is rewound before each pass, since earlier passes leave it past the last row.
        locds.beforeFirst();
        while (locds.next()) {
          lc++;
          
          String sql = "select sum( `Amount`*`ToGCRate` )  as `PaymentReceived`  from `receipts` where  `DateTime` BETWEEN '" + df + "' and '" + dt + "' and `LocationID`='" + locds.getInt("ID") + "'";
          ResultSetWrapper pvemps = dB.query(sql);
          pvemps.next();
          payment_receieved[lc] = pvemps.getRoundedDouble("PaymentReceived");
          
          sql = "select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `expensies` where `DateTime` BETWEEN '" + df + "' and '" + dt + "' and `LocationID`='" + locds.getInt("ID") + "' and `Approved`=1";
          pvemps = dB.query(sql);
          pvemps.next();
          operation_expenses[lc] = pvemps.getRoundedDouble("OpeExpenses");
          
          sql = "select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses`  from `pettycashitem` where `Date` BETWEEN '" + df + "' and '" + dt + "' and `LocationID`='" + locds.getInt("ID") + "' and `Type`=2";
          
          pvemps = dB.query(sql);
          pvemps.next();
          petty_cash_expenses[lc] = pvemps.getRoundedDouble("PettyExpenses");
          
          payout_amount[lc] = 0.0D;
          if (withPayouts) {
            sql = "SELECT sum(`Amount`*`ToGCRate`) as `PayoutAmount`  from `pvoucher` where `Date` BETWEEN '" + df + "' and '" + dt + "' and `LocationID`='" + locds.getInt("ID") + "' and `Approved`=1";
            
            pvemps = dB.query(sql);
            pvemps.next();
            payout_amount[lc] = pvemps.getRoundedDouble("PayoutAmount");
          }
          
          pvemps.refreshRows();
        }
        
      }
      
      // Writes the report heading, showing the clamped range in the session's time zone and date
      // format, then opens the table with an empty corner header cell above the row labels.
      AppHelper.appendHtml(sb, new StringBuilder().append("<div><span>").append(AppHelper.translate(session, "Duration of time")).append(":</span>").append("<span class=\"bold\" >").append(AppHelper.formatDateForZone(session.timeZoneOffset, session.getDateFormat(), df, "")).append("  TO  ").append(AppHelper.formatDateForZone(session.timeZoneOffset, session.getDateFormat(), dt, "")).append("</span>").append("</div>").append("<div  class=\"scrolldiv table-responsive\">").append("<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >").append("<thead>").append("<tr>").append("<th st=\"0\"></th>").toString());
      
      if (AppHelper.hasValue(loc)) {
        AppHelper.appendHtml(sb, "<th st=\"0\" >" + session.getLocationName(AppHelper.toInt(loc)) + "</th>");
      }
      else
      {
        // One header column per location, in the same row order used to fill the arrays.
        locds.beforeFirst();
        while (locds.next()) {
          AppHelper.appendHtml(sb, "<th st=\"0\" >" + locds.getString("Name") + "</th>");
        }
        AppHelper.appendHtml(sb, new StringBuilder().append("<th st=\"0\" class=\"ital\">").append(AppHelper.translate(session, "Total")).append("</th>  ").append("<th st=\"0\" class=\"ital\">").append(AppHelper.translate(session, "Average")).append("</th>  ").toString());
      }
      
      AppHelper.appendHtml(sb, "</tr></thead><tbody>");
      AppHelper.appendHtml(sb, "<tr><td>PAYMENTS RECEIVED</td>");
      
      if (AppHelper.hasValue(loc)) {
        AppHelper.appendHtml(sb, "<td>" + AppHelper.formatAmount(payment_receieved[0], session.getCurrencyHtmlEntity()) + "</td>");
      }
      else {
        // Total sums the per-location values and Average divides by locsize; for example, 300 and
        // 500 give a total of 800 and an average of 400.
        double tot = 0.0D;
        int lc = -1;
        locds.beforeFirst();
        while (locds.next()) {
          lc++;
          AppHelper.appendHtml(sb, "<td>" + AppHelper.formatAmount(payment_receieved[lc], session.getCurrencyHtmlEntity()) + "</td>");
          tot += payment_receieved[lc];
        }
        AppHelper.appendHtml(sb, "<td class=\"ital\">" + AppHelper.formatAmount(tot, session.getCurrencyHtmlEntity()) + "</td>");
        AppHelper.appendHtml(sb, "<td class=\"ital\">" + AppHelper.formatAmount(tot / locsize, session.getCurrencyHtmlEntity()) + "</td>");
      }
      
      AppHelper.appendHtml(sb, "</tr>");
      
      // fund_cond is the column name spliced into every breakdown query, matching receipts,
      // expenses or petty-cash rows against the category's ID.
      ResultSetWrapper fundcats = null;
      String fund_cond = "";
      if (dcby == 1) {
        fundcats = dB.query(" select `ID`, `Name`  from `expense_category` where `Status`=1");
        fund_cond = "CategoryID";
      }
      else if (dcby == 2){
        fundcats = dB.query(" select `ID`, `Name`  from `expense_subcategory` where `Status`=1");
        fund_cond = "SubCategoryID";
      }
      
      // Receipt breakdown rows go under PAYMENTS RECEIVED. Each row is built in its own sbx so
      // that it can be dropped if it sums to zero.
      if (dcby > 0) {
        double tot;
        while (fundcats.next())
        {
          tot = 0.0D;
          StringBuilder sbx = new StringBuilder();
          AppHelper.appendHtml(sbx, "<tr><td class=\"in60\">" + AppHelper.escapeHtml(fundcats.getString("Name")) + "</td>");
          int fcid = fundcats.getInt("ID");
          if (AppHelper.hasValue(loc)) {
            // Unlike the expense breakdowns further down, this receipts query has no Approved
            // condition, which matches the top-level payments total.
            ResultSetWrapper fundrs = dB.query("select  sum( `Amount`*`ToGCRate` )  as `PaymentReceived`  from `receipts` where `DateTime` BETWEEN '" + df + "' and '" + dt + "' and `LocationID`='" + loc + "' and `" + fund_cond + "`='" + fcid + "' ");
            
            fundrs.next();
            AppHelper.appendHtml(sbx, "<td class=\"in20\">" + AppHelper.formatAmount(fundrs.getRoundedDouble("PaymentReceived"), session.getCurrencyHtmlEntity()) + "</td>");
            tot += fundrs.getRoundedDouble("PaymentReceived");
            fundrs.refreshRows();
          }
          else {
            locds.beforeFirst();
            while (locds.next()) {
              ResultSetWrapper fundrs = dB.query("select  sum( `Amount`*`ToGCRate` )  as `PaymentReceived`  from `receipts` where `DateTime` BETWEEN '" + df + "' and '" + dt + "' and `LocationID`='" + locds.getInt("ID") + "' and `" + fund_cond + "`='" + fcid + "' ");
              
              fundrs.next();
              AppHelper.appendHtml(sbx, "<td class=\"in20\">" + AppHelper.formatAmount(fundrs.getRoundedDouble("PaymentReceived"), session.getCurrencyHtmlEntity()) + "</td>");
              // tot decides below whether the row is shown, so per-location amounts such as 50 and
              // -50 sum to zero and hide the row too.
              tot += fundrs.getRoundedDouble("PaymentReceived");
              fundrs.refreshRows();
            }
            AppHelper.appendHtml(sbx, "<td class=\"ital in20\">" + AppHelper.formatAmount(tot, session.getCurrencyHtmlEntity()) + "</td>");
            AppHelper.appendHtml(sbx, "<td class=\"ital in20\">" + AppHelper.formatAmount(tot / locsize, session.getCurrencyHtmlEntity()) + "</td>");
          }
          
          AppHelper.appendHtml(sbx, "</tr>");
          // rows without any amount are left out
          if (tot != 0.0D) {
            AppHelper.appendBuilder(sb, sbx);
          }
        }
        
      }
      
      // The payouts row appears only when the checkbox was ticked, placed between payments
      // received and operational expenses.
      if (withPayouts) {
        AppHelper.appendHtml(sb, "<tr><td>PAYOUTS</td>");
        if (AppHelper.hasValue(loc)) {
          AppHelper.appendHtml(sb, "<td>" + AppHelper.formatAmount(payout_amount[0], session.getCurrencyHtmlEntity()) + "</td>");
        }
        else {
          double tot = 0.0D;
          int lc = -1;
          locds.beforeFirst();
          while (locds.next()) {
            lc++;
            AppHelper.appendHtml(sb, "<td>" + AppHelper.formatAmount(payout_amount[lc], session.getCurrencyHtmlEntity()) + "</td>");
            tot += payout_amount[lc];
          }
          AppHelper.appendHtml(sb, "<td class=\"ital\">" + AppHelper.formatAmount(tot, session.getCurrencyHtmlEntity()) + "</td>");
          AppHelper.appendHtml(sb, "<td class=\"ital\">" + AppHelper.formatAmount(tot / locsize, session.getCurrencyHtmlEntity()) + "</td>");
        }
        
        AppHelper.appendHtml(sb, "</tr>");
      }
      
      AppHelper.appendHtml(sb, "<tr><td>OPERATIONAL EXPENSES</td>");
      
      if (AppHelper.hasValue(loc)) {
        AppHelper.appendHtml(sb, "<td>" + AppHelper.formatAmount(operation_expenses[0], session.getCurrencyHtmlEntity()) + "</td>");
      }
      else {
        double tot = 0.0D;
        int lc = -1;
        locds.beforeFirst();
        while (locds.next()) {
          lc++;
          AppHelper.appendHtml(sb, "<td>" + AppHelper.formatAmount(operation_expenses[lc], session.getCurrencyHtmlEntity()) + "</td>");
          tot += operation_expenses[lc];
        }
        AppHelper.appendHtml(sb, "<td class=\"ital\">" + AppHelper.formatAmount(tot, session.getCurrencyHtmlEntity()) + "</td>");
        AppHelper.appendHtml(sb, "<td class=\"ital\">" + AppHelper.formatAmount(tot / locsize, session.getCurrencyHtmlEntity()) + "</td>");
      }
      
      AppHelper.appendHtml(sb, "</tr>");
      
      // The receipts breakdown left the category cursor after its last row; without this rewind
      // the expense breakdown would emit no rows.
      if (dcby > 0) {
        fundcats.beforeFirst();
      }
      if (dcby > 0) {
        double tot;
        while (fundcats.next())
        {
          tot = 0.0D;
          StringBuilder sbx = new StringBuilder();
          AppHelper.appendHtml(sbx, "<tr><td class=\"in60\">" + AppHelper.escapeHtml(fundcats.getString("Name")) + "</td>");
          
          int fcid = fundcats.getInt("ID");
          
          if (AppHelper.hasValue(loc)) {
            // Keeps the Approved=1 condition so the category rows draw on the same expenses as the
            // operational-expenses total above.
            ResultSetWrapper fundrs = dB.query("select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `expensies` where `DateTime` BETWEEN '" + df + "' and '" + dt + "' and `LocationID`='" + loc + "' and `" + fund_cond + "`='" + fcid + "' and `Approved`=1");
            
            fundrs.next();
            AppHelper.appendHtml(sbx, "<td class=\"in20\">" + AppHelper.formatAmount(fundrs.getRoundedDouble("OpeExpenses"), session.getCurrencyHtmlEntity()) + "</td>");
            tot += fundrs.getRoundedDouble("OpeExpenses");
            
            fundrs.refreshRows();
          }
          else {
            locds.beforeFirst();
            while (locds.next()) {
              ResultSetWrapper fundrs = dB.query("select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `expensies` where `DateTime` BETWEEN '" + df + "' and '" + dt + "' and `LocationID`='" + locds.getInt("ID") + "' and `" + fund_cond + "`='" + fcid + "' and `Approved`=1");
              
              fundrs.next();
              AppHelper.appendHtml(sbx, "<td class=\"in20\">" + AppHelper.formatAmount(fundrs.getRoundedDouble("OpeExpenses"), session.getCurrencyHtmlEntity()) + "</td>");
              tot += fundrs.getRoundedDouble("OpeExpenses");
              fundrs.refreshRows();
            }
            AppHelper.appendHtml(sbx, "<td class=\"ital in20\">" + AppHelper.formatAmount(tot, session.getCurrencyHtmlEntity()) + "</td>");
            AppHelper.appendHtml(sbx, "<td class=\"ital in20\">" + AppHelper.formatAmount(tot / locsize, session.getCurrencyHtmlEntity()) + "</td>");
          }
          
          AppHelper.appendHtml(sbx, "</tr>");
          
          if (tot != 0.0D) {
            AppHelper.appendBuilder(sb, sbx);
          }
          
        }
        
      }
      
      AppHelper.appendHtml(sb, "<tr><td>PETTY-CASH EXPENSES</td>");
      
      if (AppHelper.hasValue(loc)) {
        AppHelper.appendHtml(sb, "<td>" + AppHelper.formatAmount(petty_cash_expenses[0], session.getCurrencyHtmlEntity()) + "</td>");
      }
      else {
        double tot = 0.0D;
        int lc = -1;
        locds.beforeFirst();
        while (locds.next()) {
          lc++;
          AppHelper.appendHtml(sb, "<td>" + AppHelper.formatAmount(petty_cash_expenses[lc], session.getCurrencyHtmlEntity()) + "</td>");
          tot += petty_cash_expenses[lc];
        }
        AppHelper.appendHtml(sb, "<td class=\"ital\">" + AppHelper.formatAmount(tot, session.getCurrencyHtmlEntity()) + "</td>");
        AppHelper.appendHtml(sb, "<td class=\"ital\">" + AppHelper.formatAmount(tot / locsize, session.getCurrencyHtmlEntity()) + "</td>");
      }
      
      AppHelper.appendHtml(sb, "</tr>");
      
      // Rewinds the category cursor a second time for the petty-cash breakdown, for the same
      // reason as before.
      if (dcby > 0) {
        fundcats.beforeFirst();
      }
      if (dcby > 0) {
        double tot;
        while (fundcats.next())
        {
          tot = 0.0D;
          StringBuilder sbx = new StringBuilder();
          AppHelper.appendHtml(sbx, "<tr><td class=\"in60\">" + AppHelper.escapeHtml(fundcats.getString("Name")) + "</td>");
          
          int fcid = fundcats.getInt("ID");
          if (AppHelper.hasValue(loc)) {
            // The Type=2 filter matches the petty-cash total row, so breakdown figures come from
            // the same item set.
            ResultSetWrapper fundrs = dB.query("select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses`  from `pettycashitem` where `Date` BETWEEN '" + df + "' and '" + dt + "' and `LocationID`='" + loc + "' and `" + fund_cond + "`='" + fcid + "' and `Type`=2");
            
            fundrs.next();
            AppHelper.appendHtml(sbx, "<td class=\"in20\">" + AppHelper.formatAmount(fundrs.getRoundedDouble("PettyExpenses"), session.getCurrencyHtmlEntity()) + "</td>");
            tot += fundrs.getRoundedDouble("PettyExpenses");
            fundrs.refreshRows();
          }
          else {
            locds.beforeFirst();
            while (locds.next()) {
              ResultSetWrapper fundrs = dB.query("select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses`  from `pettycashitem` where `Date` BETWEEN '" + df + "' and '" + dt + "' and `LocationID`='" + locds.getInt("ID") + "' and `" + fund_cond + "`='" + fcid + "' and `Type`=2");
              
              fundrs.next();
              AppHelper.appendHtml(sbx, "<td class=\"in20\">" + AppHelper.formatAmount(fundrs.getRoundedDouble("PettyExpenses"), session.getCurrencyHtmlEntity()) + "</td>");
              tot += fundrs.getRoundedDouble("PettyExpenses");
              fundrs.refreshRows();
            }
            AppHelper.appendHtml(sbx, "<td class=\"ital in20\">" + AppHelper.formatAmount(tot, session.getCurrencyHtmlEntity()) + "</td>");
            AppHelper.appendHtml(sbx, "<td class=\"ital in20\">" + AppHelper.formatAmount(tot / locsize, session.getCurrencyHtmlEntity()) + "</td>");
          }
          
          AppHelper.appendHtml(sbx, "</tr>");
          if (tot != 0.0D) {
            AppHelper.appendBuilder(sb, sbx);
          }
        }
        
      }
      
      // The category result set is released only after all three breakdown passes have read it,
      // and only when it was queried.
      if (dcby > 0) {
        fundcats.refreshRows();
      }
      
      // Net profit is receipts minus payouts, operational expenses and petty-cash expenses; for
      // example, 1000 - 100 - 300 - 50 gives 550.
      AppHelper.appendHtml(sb, "<tr><td>NET PROFIT</td>");
      
      if (AppHelper.hasValue(loc)) {
        AppHelper.appendHtml(sb, "<td>" + AppHelper.formatAmount(payment_receieved[0] - payout_amount[0] - operation_expenses[0] - petty_cash_expenses[0], session.getCurrencyHtmlEntity()) + "</td>");
      }
      else
      {
        double tot = 0.0D;
        int lc = -1;
        locds.beforeFirst();
        while (locds.next()) {
          lc++;
          AppHelper.appendHtml(sb, "<td>" + AppHelper.formatAmount(payment_receieved[lc] - payout_amount[lc] - operation_expenses[lc] - petty_cash_expenses[lc], session.getCurrencyHtmlEntity()) + "</td>");
          
          tot += payment_receieved[lc] - payout_amount[lc] - operation_expenses[lc] - petty_cash_expenses[lc];
        }
        
        AppHelper.appendHtml(sb, "<td class=\"ital\">" + AppHelper.formatAmount(tot, session.getCurrencyHtmlEntity()) + "</td>");
        AppHelper.appendHtml(sb, "<td class=\"ital\">" + AppHelper.formatAmount(tot / locsize, session.getCurrencyHtmlEntity()) + "</td>");
      }
      
      AppHelper.appendHtml(sb, "</tr>");
      
      AppHelper.appendHtml(sb, "<tr><td>NET MARGIN</td>");
      
      if (AppHelper.hasValue(loc)) {
        // Margin is 100 times profit over receipts, so 550 on 1000 shows 55%. Zero or negative
        // receipts show 0% instead of dividing.
        AppHelper.appendHtml(sb, "<td>" + AppHelper.formatPercent(payment_receieved[0] > 0.0D ? 100.0D * (payment_receieved[0] - payout_amount[0] - operation_expenses[0] - petty_cash_expenses[0]) / payment_receieved[0] : 0.0D, "%") + "</td>");
      }
      else
      {
        double tot = 0.0D;
        int lc = -1;
        locds.beforeFirst();
        while (locds.next()) {
          lc++;
          AppHelper.appendHtml(sb, "<td>" + AppHelper.formatPercent(payment_receieved[lc] > 0.0D ? 100.0D * (payment_receieved[lc] - payout_amount[lc] - operation_expenses[lc] - petty_cash_expenses[lc]) / payment_receieved[lc] : 0.0D, "%") + "</td>");
          
          // The Total cell of this row adds up per-location percentages, and Average divides that
          // sum by locsize. For example, margins of 20% and 40% show a total of 60% and an average
          // of 30%, whatever each location's receipts.
          tot += payment_receieved[lc] > 0.0D ? 100.0D * (payment_receieved[lc] - payout_amount[lc] - operation_expenses[lc] - petty_cash_expenses[lc]) / payment_receieved[lc] : 0.0D;
        }
        
        AppHelper.appendHtml(sb, "<td class=\"ital\">" + AppHelper.formatPercent(tot, "%") + "</td>");
        AppHelper.appendHtml(sb, "<td class=\"ital\">" + AppHelper.formatPercent(tot / locsize, "%") + "</td>");
      }
      
      AppHelper.appendHtml(sb, "</tr>");
      
      AppHelper.appendHtml(sb, "</tbody></table></div>");
      
      // The ranking table appears only in all-locations mode. Its rows are written in locds order
      // and are not sorted in this code.
      if (AppHelper.isBlank(loc)) {
        AppHelper.appendHtml(sb, "<h3 class=\"underline\">Most Profitable</h3><div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th></th><th st=\"2\" class=\"autosortdesc\" >NET MARGIN</th><th st=\"2\" >NET PROFIT</th></tr></thead><tbody>");
        
        int lc = -1;
        locds.beforeFirst();
        while (locds.next()) {
          lc++;
          // Location names here come from session.getLocationName by ID, whereas the main table's
          // headers use the Name column of the location query.
          AppHelper.appendHtml(sb, "<tr><td >" + session.getLocationName(locds.getInt("ID")) + "</td><td>" + AppHelper.formatPercent(payment_receieved[lc] > 0.0D ? 100.0D * (payment_receieved[lc] - payout_amount[lc] - operation_expenses[lc] - petty_cash_expenses[lc]) / payment_receieved[lc] : 0.0D, "%") + "</td><td>" + AppHelper.formatAmount(payment_receieved[lc] - payout_amount[lc] - operation_expenses[lc] - petty_cash_expenses[lc], session.getCurrencyHtmlEntity()) + "</td></tr>");
        }
        
        AppHelper.appendHtml(sb, "</tbody></table></div>");
      }
      
      // locds is null in single-location mode, hence the check before releasing it.
      if (locds != null) {
        locds.refreshRows();
      }
      break;
    // Modes 4 and 5 add nothing to sb, but writeOutput below still runs with the empty body.
    case 4: 
    case 5: 
      break;
    default: 
      // The form's field names, the location select, the date range, dopayouts and FundCategoryBy,
      // are the parameters the report branch reads on submit.
      AppHelper.appendFormHeader(sb, session, srvpath, new String[0]);
      
      AppHelper.addEmptyLocationSelect(sb, session);
      
      AppHelper.addEmptyDateRange(sb, session);
      
      // The checked value 1 is what the report compares against to enable payouts; the box starts
      // unticked.
      AppHelper.appendCheckboxOption(sb, session, "dopayouts", "1", "0", false, "Also Deduct Payouts(Payment vouchers)", null, new String[0]);
      
      // Radio values 0, 1 and 2 map directly to the dcby branches, with None preselected so no
      // breakdown is requested by default.
      AppHelper.appendCategoryPickerWithValue(sb, session, AppHelper.translate(session, "Fund Category Group By"), new StringBuilder().append("<span>").append("<input rbig=\"1\" type=\"radio\" name=\"FundCategoryBy\" value=\"0\" checked=\"checked\" />").append(AppHelper.translate(session, "None")).append("</span>").append("&nbsp;&nbsp;&nbsp;&nbsp;").append("<span><input rbig=\"1\" type=\"radio\" name=\"FundCategoryBy\" value=\"1\"  />").append(AppHelper.translate(session, "Category")).append("</span>").append("&nbsp;&nbsp;&nbsp;&nbsp;").append("<span><input rbig=\"1\" type=\"radio\" name=\"FundCategoryBy\" value=\"2\"  />").append(AppHelper.translate(session, "SubCategory")).append("</span>").toString());
      
      AppHelper.appendScripts(sb, session, srvpath);
    }
    
    // The page title joins translated text with the session's company label, and rpmode is passed
    // on to the output step.
    AppHelper.writeOutput(request, response, dB, session, AppHelper.translate(session, "View") + " " + session.getCompanyLabel() + " " + AppHelper.translate(session, "Profit and Loss Statement by Payments"), sb, rpmode);
  }
  
  // Returns the same name given to the servlet in its annotation.
  @Override
  public String getServletInfo()
  {
    return "Reports_IncomeStatementPayments";
  }
}
