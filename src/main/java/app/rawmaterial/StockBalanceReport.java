/*
 * Works out raw material stock balances for one stock item. The opening balance starts from the
 * latest cached row in `stocks_rawm_bal` dated before the start date. If there is a gap after that
 * row, the movements in the gap are added and a new cached row is written for the day before the
 * start. If no cached row exists, every earlier movement is summed and the total is cached at the
 * last movement's date. The totals step adds movements inside the range to that opening balance.
 * Both movement queries merge eight sources into a single credit/debit row shape.
 */
package app.rawmaterial;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

/**
 * Computes the raw material stock balance showing opening balance,
 * credits (in), debits (out) and closing balance for a stock item over a
 * date range.
 * **/
public class StockBalanceReport extends BaseServlet {

   /**
    * Query to fetch the most recent historical balance before a date, including date calculations.
    */
   protected String buildPreviousBalanceQuery(SessionSettings settings, String stockId, String date, String endDate) {
      // Yields at most one row, the latest stored balance strictly before date, plus derived day
      // values: if that row is day 10 and date is day 15, Diff is 5, DateAfter is day 11 and
      // DateBefore is day 14.
      return " select `Balance`,`Date` ,DATE_ADD(`Date`, INTERVAl 1 DAY) as `DateAfter`,DATE_SUB('" + date + "', INTERVAl 1 DAY) as `DateBefore`"
         + ", DATEDIFF('" + date + "',`Date`) as `Diff`"
         + " from `stocks_rawm_bal` where `StockID`= '" + stockId + "' and `Date`<'" + date + "'"
         + " order by `Date` desc limit 1";
   }

   /**
    * Query to retrieve all stock movements (usage, intake, transfer in/out, adjustments, returns)
    * for raw materials dated before the given date.
    */
   protected String buildMovementsQuery(SessionSettings settings, String stockId, String date, String endDate) {
      // Each union branch maps one source to shared columns (Type code, Description, Date, Credit,
      // Debit). Intake, transfer in and adjustment Type=0 fill Credit, and the other branches fill
      // Debit. Transfers count only when Recieved=1, with DSID as the receiving item and SSID as
      // the sending item. The outer query sums rows sharing type and date, and sorts by date
      // ascending then type descending. The bound is strictly before date, so that day itself is
      // excluded.
      return
         " select sum(`Credit`) as `Credit`,sum(`Debit`) as `Debit`,`Date`,`Description`,`Type` from ( "
         //used
         + " select 0 as `Type` ,`ID`, 'Usage' as `Description` ,`DateTime` as `Date`,0 as  `Credit`,`Qty` as `Debit`  "
         + " from `rawmaterialsused`,`rawmaterialsused_b` where `StockID`= '" + stockId + "'  and `rawmaterialsused`.`BatchID`=`rawmaterialsused_b`.`ID_` "
         + " and `DateTime` <'" + date + "'  "
         //intake
         + " Union "
         + " select 4 as `Type` ,`ID`, 'Stock-Intake' as `Description` , `DateRegistered` as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
         + " from `stockintakes_rawm`,`stockintakes_rawm_b` where `StockID`= '" + stockId + "' and `stockintakes_rawm`.`BatchID`=`stockintakes_rawm_b`.`ID_`"
         + " and `DateRegistered` <'" + date + "' "
         //transfer in
         + " Union "
         + " select 3 as `Type` ,`ID`, 'Stock Transfered In from another " + settings.getWareHouseLabel() + "' as `Description` , `DateTime` as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
         + " from `stocktransfer_rawm` where `Recieved`=1 and `DSID`= '" + stockId + "'"
         + " and `DateTime` <'" + date + "'"
         //transfer out
         + " Union "
         + " select 2 as `Type` ,`ID`, 'Stock Transfered Out to another " + settings.getWareHouseLabel() + " ' as `Description` ,  `DateTime` as `Date`,0 as `Credit`, `Qty` as  `Debit` "
         + " from `stocktransfer_rawm` where `Recieved`=1 and `SSID`= '" + stockId + "'"
         + " and `DateTime` <'" + date + "'"
         //bin
         + " Union "
         + " select 1 as `Type` ,`ID`, 'Stock Transfered Out to Recycle Bin' as `Description` ,  `DateTime` as `Date`,0 as `Credit`, `Qty` as  `Debit` "
         + " from `stocks_rawm_bin` where `StockID`= '" + stockId + "' and `DateTime` <'" + date + "' "
         //adjustments
         + " Union "
         + " select 6 as `Type` ,`ID`, 'Stock-Adjustment In' as `Description` ,  `DateTime` as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
         + " from `stocks_adj_rawm` where `Type`=0  and `StockID`= '" + stockId + "'"
         + " and `DateTime` <'" + date + "' "
         //adjustments out
         + " Union "
         + " select 7 as `Type` ,`ID`, 'Stock-Adjustment Out' as `Description` ,  `DateTime` as `Date`,0 as `Credit`, `Qty` as  `Debit` "
         + " from `stocks_adj_rawm` where `Type`=1  and `StockID`= '" + stockId + "'"
         + " and `DateTime` <'" + date + "' "
         //returned to supplier
         + " Union "
         + " select 8 as `Type` ,`ID`, 'Returned to " + settings.getSupplierLabel() + " ' as `Description` , `DateTime` as `Date`,0 as `Credit`, `Qty` as  `Debit` "
         + " from `stocks_rawm_returned` where  `StockID`= '" + stockId + "' and `DateTime` <'" + date + "' "
         + " ) as `Data` group by `Data`.`Type`,`Data`.`Date`  order by  `Data`.`Date` ASC,`Data`.`Type` DESC ";
   }

   /**
    * Query to retrieve all stock movements between the start and end date.
    */
   protected String buildMovementsBetweenQuery(SessionSettings settings, String stockId, String startDate, String endDate) {
      // Same eight branches as buildMovementsQuery, but each is bounded with BETWEEN, which
      // includes both startDate and endDate. Plain UNION drops identical rows, and the selected ID
      // keeps separate records from one source distinct.
      return " select sum(`Credit`) as `Credit`,sum(`Debit`) as `Debit`,`Date`,`Description`,`Type` from ( "
         //used
         + " select  0 as `Type` ,`ID`,'Usage' as `Description` , `DateTime` as `Date`, 0 as  `Credit`,`Qty` as `Debit`  from `rawmaterialsused_b`,`rawmaterialsused`"
         + " where `StockID`= '" + stockId + "'  and `rawmaterialsused`.`BatchID`=`rawmaterialsused_b`.`ID_`"
         + " and `DateTime` BETWEEN '" + startDate + "'  and '" + endDate + "'"
         //intake
         + " Union "
         + " select  4 as `Type` ,`ID`, 'Stock-Intake' as `Description` ,`DateRegistered` as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
         + " from `stockintakes_rawm_b`,`stockintakes_rawm` where `StockID`= '" + stockId + "'  and `stockintakes_rawm`.`BatchID`=`stockintakes_rawm_b`.`ID_`"
         + " and `DateRegistered` BETWEEN '" + startDate + "' and '" + endDate + "'"
         //transfer in
         + " Union "
         + " select 3 as `Type` ,`ID`, 'Stock Transfered In from another " + settings.getWareHouseLabel() + " ' as `Description` , `DateTime` as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
         + " from `stocktransfer_rawm` where `Recieved`=1 and `DSID`= '" + stockId + "'"
         + " and `DateTime` BETWEEN '" + startDate + "'  and '" + endDate + "'"
         //transfer out
         + " Union "
         + " select 2 as `Type` ,`ID`, 'Stock Transfered Out to another " + settings.getWareHouseLabel() + " ' as `Description` , `DateTime` as `Date`,0 as `Credit`, `Qty` as  `Debit` "
         + " from `stocktransfer_rawm` where `Recieved`=1 and `SSID`= '" + stockId + "'"
         + " and `DateTime` BETWEEN '" + startDate + "'  and '" + endDate + "'"
         //bin
         + " Union "
         + " select 1 as `Type` ,`ID`, 'Stock Transfered Out to Recycle Bin' as `Description` , `DateTime` as `Date`,0 as `Credit`, `Qty` as  `Debit` "
         + " from `stocks_rawm_bin` where `StockID`= '" + stockId + "' and `DateTime` BETWEEN '" + startDate + "'  and '" + endDate + "'"
         //adjustments
         + " Union "
         + " select 6 as `Type` ,`ID`, 'Stock-Adjustment In' as `Description` , `DateTime` as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
         + " from `stocks_adj_rawm` where `Type`=0  and `StockID`= '" + stockId + "'"
         + " and `DateTime` BETWEEN '" + startDate + "'  and '" + endDate + "'"
         //adjustments out
         + " Union "
         + " select 7 as `Type` ,`ID`, 'Stock-Adjustment Out' as `Description` , `DateTime` as `Date`,0 as `Credit`, `Qty` as  `Debit` "
         + " from `stocks_adj_rawm` where `Type`=1  and `StockID`= '" + stockId + "'"
         + " and `DateTime` BETWEEN '" + startDate + "'  and '" + endDate + "'"
         //returned to supplier
         + " Union "
         + " select 8 as `Type` ,`ID`, 'Returned to " + settings.getSupplierLabel() + "' as `Description` , `DateTime` as `Date`,0 as `Credit`, `Qty` as  `Debit` "
         + " from `stocks_rawm_returned` where `StockID`= '" + stockId + "'"
         + " and `DateTime` BETWEEN '" + startDate + "'  and '" + endDate + "'"
         + " ) as `Data` group by `Data`.`Type`,`Data`.`Date`  order by  `Data`.`Date` ASC, `Data`.`Type` DESC";
   }

   /**
    * Compute opening balance for a raw material stock item over a date range.
    */
   protected String[] computeOpeningBalance(DbConnector db, SessionSettings settings,
                                            String stockId, String startDate, String endDate) {
      // These defaults are returned unchanged when there is neither a cached balance nor any
      // earlier movement, giving "0.0" and two empty strings.
      double balance = 0.00;
      String description = "";
      String lastDate = "";

      String previousQuery = buildPreviousBalanceQuery(settings, stockId, startDate, endDate);
      ResultSetWrapper rs1;
      ResultSetWrapper rs = db.query(previousQuery);
      // The row count is checked before next() so an item with no cached balance falls through to
      // the full-history branch.
      if (db.getRowCount(rs) > 0) {
         rs.next();

         balance += rs.getRoundedDouble("Balance");
         description = "Balance Brought Forward from " + rs.getString("Date");
         lastDate = rs.getString("Date");

         // A Diff of 1 means the cached row is the day before startDate, so nothing lies between.
         // For example, with day 10 cached at 100 and a start on day 15, credits of 30 and debits
         // of 10 on days 11 to 14 give 120, saved for day 14.
         if (rs.getInt("Diff") > 1) {
            rs1 = db.query(buildMovementsBetweenQuery(settings, stockId, rs.getString("DateAfter"), rs.getString("DateBefore")));
            while (rs1.next()) {
               balance = balance + rs1.getRoundedDouble("Credit") -
                  rs1.getRoundedDouble("Debit");
            }
            // Only the gap cursor is closed here; rs still supplies DateBefore for the insert and
            // description below.
            rs1.close();

            // Caching the day-before balance means a later call with the same start finds Diff 1
            // and skips the gap query. MySQL's insert ignore skips the row instead of failing when
            // it would duplicate a unique key.
            db.executeUpdate("insert ignore into `stocks_rawm_bal` set  `StockID`= " + stockId + "  "
                  + ", `Balance`= " + balance + "  "
                  + ",`Date`='" + rs.getString("DateBefore") + "'");
            // Description and lastDate move to the gap's end, because the returned balance now
            // covers movements up to DateBefore.
            description = "Balance Brought Forward from " + rs.getString("DateBefore");
            lastDate = rs.getString("DateBefore");
         }
      } else {//if there is no previous historical balance available
         // use all stock movements before startDate as opening
         rs1 = db.query(buildMovementsQuery(settings, stockId, startDate, endDate));
         if (db.getRowCount(rs1) > 0) {
            String lastDate2 = "";
            while (rs1.next()) {
               balance = balance + rs1.scoreOf("Credit") -
                  rs1.scoreOf("Debit");
               // Rows arrive in ascending date order, so after the loop lastDate2 and description
               // reflect the latest movement before startDate.
               lastDate2 = rs1.getString("Date");
               description = "Balance Brought Forward from " + rs1.getString("Date");
            }
            // Caches the summed balance under the last movement's date, so a later call with a
            // start after that date picks it up via buildPreviousBalanceQuery instead of
            // rescanning. Nothing is written when no movements exist.
            db.executeUpdate("insert ignore into `stocks_rawm_bal` set  `StockID`= " + stockId + "  "
                  + ", `Balance`= " + balance + "  "
                  + ",`Date`='" + lastDate2 + "'");
            lastDate = lastDate2;
         }
         rs1.close();
      }

      // The balance travels as text in slot 0, with description in slot 1 and the date it is
      // brought forward from in slot 2. Callers parse slot 0 back to a number.
      return new String[] { balance+"", description, lastDate };
   }

   /**
    * Compute totals (opening, credit, debit, closing) for a raw material
    * stock item over a date range.
    */
   protected double[] computeStockTotals(DbConnector db, SessionSettings settings,
                                         String stockId, String startDate, String endDate) {
      double balance = 0;
      double totalCredit = 0;
      double totalDebit = 0;
      double netBalance = 0;

      // Only the balance is taken from computeOpeningBalance. This call may also insert a cached
      // balance row as a side effect.
      double openingBalance = AppHelper.parseDouble(
         computeOpeningBalance(db, settings, stockId, startDate, endDate)[0]);
      double closingBalance = openingBalance;

      // These are movements inside the range itself, with both ends inclusive, added on top of the
      // opening balance.
      ResultSetWrapper rs = db.query(buildMovementsBetweenQuery(settings, stockId, startDate, endDate));
      while (rs.next()) {
         totalCredit += rs.getRoundedDouble("Credit");
         totalDebit += rs.getRoundedDouble("Debit");
         // The closing balance is a running opening plus credit minus debit, so an opening of 120
         // with credits of 50 and debits of 20 ends at 150.
         closingBalance = closingBalance + rs.getRoundedDouble("Credit") - rs.getRoundedDouble("Debit");
      }
      rs.close();

      // The order is fixed as opening, total credit, total debit, closing; callers read the values
      // by index.
      return new double[] { openingBalance, totalCredit, totalDebit, closingBalance };
   }
}
