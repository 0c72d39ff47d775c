/*
 * Builds MySQL query strings for one stock item's movement ledger and uses them to work out a
 * brought-forward balance and the totals for a period. movementsQuery unions every kind of
 * movement into rows that share one column layout: a numeric Type, a Credit for stock coming in
 * and a Debit for stock going out. summaryQuery and detailQuery wrap it for grouped or per-row
 * output. getOpeningBalance starts from the latest row cached in `stocks_bal`, tops it up through
 * summaryQuery or falls back to movementsBeforeQuery, and writes the result back. getStockTotals
 * adds the period's credits and debits onto that opening figure, and all dates are spliced into
 * the SQL as text.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

/**
 * Shared query builders and balance helpers for stock ledger reports.
 */
public class StockLedgerQueries extends BaseServlet {

    /**
     * Latest stored `stocks_bal` row before the start date, with the day after it,
     * the day before the start date and the number of days in between.
     */
    protected String openingBalanceQuery(SessionSettings mysession, String ID, String startDate, String endDate) {
        // DateAfter and DateBefore mark the gap between the cached row and the start date, and
        // Diff is its length in days. Example: cached row on day 10 with a start on day 15 gives
        // DateAfter day 11, DateBefore day 14 and Diff 5. The strict `<` means a row dated on the
        // start date itself is never used.
        return " select `Balance`,`Date`,DATE_ADD(`Date`, INTERVAl 1 DAY) as `DateAfter`,DATE_SUB('" + startDate + "', INTERVAl 1 DAY) as `DateBefore`"
                + ", DATEDIFF('" + startDate + "',`Date`) as `Diff`"
                + " from `stocks_bal` where `StockID`= '" + ID + "' and `Date`<'" + startDate + "' order by `Date` desc limit 1";
    }

    /** All movements before the start date, summed per type and date. Used when no stored balance exists. */
    protected String movementsBeforeQuery(SessionSettings mysession, String ID, String startDate, String endDate) {
        // The Type codes match those in movementsQuery, so both ledgers sort the same way. Every
        // branch uses `<` startDate, so movements on the start date fall into the period rather
        // than the opening balance. Rows are grouped per Type and Date and ordered by ascending
        // date, so the last row read holds the latest date; getOpeningBalance depends on this
        // order for the date it caches.
        return " select sum(`Credit`) as `Credit`,sum(`Debit`) as `Debit`,`Date`,`Description`,`Type` from ("
                + "  select 0 as `Type` , `productsitems`.`ID`,'Sold  Items' as `Description` ,`DateTimeWritten` as `Date`,0 as  `Credit`,`Qty` as `Debit`  "
                + " from `productsitems`,`invoice` where `productsitems`.`InvoiceID`=`invoice`.`ID` and `StockID`= '"
                + ID + "' and `Supplied`=1 and `DateTimeWritten` <'" + startDate + "'  "
                + " Union "
                + " select 4 as `Type` ,`ID`, 'Stock-Intake' as `Description` , `DateRegistered` as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
                + " from `stockintakes`,`stockintakes_b` where `Isreturned`=0 and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` and  `StockID`= '"
                + ID + "' and `DateRegistered` <'" + startDate + "' "
                + " Union "
                + " select 5 as `Type` ,`ID`, 'Stock Returned Inwards' as `Description` ,`DateRegistered` as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
                + " from `stockintakes`,`stockintakes_b` where  `Isreturned`=1 and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` and `StockID`= '"
                + ID + "' and `DateRegistered` <'" + startDate + "' "
                + " Union "
                + " select 3 as `Type` , `ID`,'Stock Transfered In from another " + mysession.getWareHouseLabel() + "' as `Description` , `DateTime` as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
                + " from `stocktransfer` where `Recieved`=1 and `DSID`= '" + ID + "' and `DateTime` <'" + startDate + "'"
                + " Union "
                + " select 2 as `Type` ,`ID`, 'Stock Transfered Out to another " + mysession.getWareHouseLabel() + " ' as `Description` ,  `DateTime` as `Date`,0 as `Credit`, `Qty` as  `Debit` "
                + " from `stocktransfer` where `Recieved`=1 and `SSID`= '" + ID + "' and `DateTime` <'" + startDate + "'"
                + " Union "
                + " select 1 as `Type` ,`ID`, 'Stock Transfered Out to Recycle Bin' as `Description` ,  `DateTime` as `Date`,0 as `Credit`, `Qty` as  `Debit` "
                + " from `stocks_bin` where `StockID`= '" + ID + "' and `DateTime` <'" + startDate + "' "
                + " Union "
                + " select 6 as `Type` ,`ID`, 'Stock-Adjustment In' as `Description` , `DateTime` as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
                + " from `stocks_adj` where `Type`=0  and `StockID`= '" + ID + "' and `DateTime` <'" + startDate + "' "
                + " Union "
                + " select 7 as `Type` ,`ID`, 'Stock-Adjustment Out' as `Description` , `DateTime` as `Date`,0 as `Credit`, `Qty` as  `Debit` "
                + " from `stocks_adj` where `Type`=1  and `StockID`= '" + ID + "' and `DateTime` <'" + startDate + "' "
                + " Union "
                + " select 8 as `Type` ,`ID`, 'Returned to " + mysession.getSupplierLabel() + " ' as `Description` ,  `DateTime` as `Date`,0 as `Credit`, `Qty` as  `Debit` "
                + " from `stocks_returned` where  `StockID`= '" + ID + "' and `DateTime` <'" + startDate + "' "
                + " Union "
                + " select 9 as `Type` ,`ID`, 'Usage' as `Description` ,`DateTime` as `Date`,0 as  `Credit`,`Qty` as `Debit`  "
                + " from `stock_used`,`stock_used_b` where `StockID`= '" + ID + "'  "
                + "and `stock_used`.`BatchID`=`stock_used_b`.`ID_`  and `DateTime` <'" + startDate + "'  "
                + " ) as `Data` group by `Data`.`Type`,`Data`.`Date`  order by   `Data`.`Date` ASC,`Data`.`Type` DESC ";
    }

    /** Movements in the date range, summed per type and date. */
    protected String summaryQuery(SessionSettings mysession, String ID, String startDate, String endDate, int mode) {
        // Sums movements of the same Type on the same Date into one row, which is all that balance
        // arithmetic needs. getOpeningBalance uses it with mode 0 to fill a gap, and
        // getStockTotals uses it with the caller's mode.
        return " select sum(`Credit`) as `Credit`,sum(`Debit`) as `Debit`,`Date`,`Description`,`Type` from ( "
                + movementsQuery(mysession, ID, startDate, endDate, mode, false)
                + " ) as `Data` group by `Data`.`Type`,`Data`.`Date`  order by  `Data`.`Date` ASC, `Data`.`Type` DESC";
    }

    protected String detailQuery(SessionSettings mysession, String ID, String startDate, String endDate, int mode) {
        // Each branch of movementsQuery sets either Credit or Debit to 0, so `Credit`+`Debit` is
        // the movement's size whatever its direction. Example: a transfer out of 7 gives Credit 0,
        // Debit 7 and Qty 7.
        return " select *,(`Credit`+`Debit`) as `Qty` from ( "
                + movementsQuery(mysession, ID, startDate, endDate, mode, true)
                + " ) as `Data`   order by  `Data`.`Date` ASC, `Data`.`Type` DESC";
    }

    /**
     * Union of all stock movements in the date range. Mode 1 filters on the alternative date columns;
     * isAgainstDetails adds the `Beneficiary` column and the tables it needs.
     */
    protected String movementsQuery(SessionSettings mysession, String ID, String startDate, String endDate, int mode, boolean isAgainstDetails) {
        // Every branch must give the same columns in the same order (Type, ID, RefNo, Description,
        // Date, Credit, Debit, then Beneficiary when isAgainstDetails is set), because UNION
        // matches them by position. The ID column keeps otherwise identical rows distinct, since
        // UNION without ALL drops duplicates. Mode 1 swaps the date column only for sales,
        // intakes, returns inwards, transfers and usage; the bin, adjustment and supplier-return
        // branches use `DateTime` in both modes. BETWEEN includes both ends. With details on, the
        // sales Beneficiary reads students or customers columns depending on customerType, so the
        // table named by getPickerTable must supply those columns.
        return " select  0 as `Type` ,`productsitems`.`ID`,`InvoiceID` as `RefNo`,'Sold  Items' as `Description` , "
                + (mode==1 ? "`DateTime`" : "`DateTimeWritten`")
                + " as `Date`, 0 as  `Credit`,`Qty` as `Debit` "
                + (isAgainstDetails ? ( (mysession.customerType==2 ? ",trim(concat(`students`.`AdmissionNumber`,' /',`students`.`FirstName`,' ',`students`.`LastName`))" : ",IF(`customers`.`CompanyName`!='',`customers`.`CompanyName`,concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`))")+" as `Beneficiary`" ) : "")
                + " from `invoice`,`productsitems` "+(isAgainstDetails ? ",`"+mysession.getPickerTable()+"`" : "")+" where  "+ (isAgainstDetails ? "`invoice`.`"+mysession.getPickerIdColumn()+"`=`"+mysession.getPickerTable()+"`.`ID` and " : "")+" `StockID`= '" + ID
                + "' and `productsitems`.`InvoiceID`=`invoice`.`ID` and `Supplied`=1 and "+ (mode==1 ? "`DateTime`" : "`DateTimeWritten`") + " BETWEEN '" + startDate + "' and '" + endDate + "'"
                + " Union "
                + " select  4 as `Type` ,`stockintakes`.`ID`,`stockintakes`.`ID` as `RefNo`, 'Stock-Intake' as `Description` ,"
                + (mode==1 ? "`DatePurchased`" : "`DateRegistered`") + " as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
                + (isAgainstDetails ? (",IF(`suppliers`.`CompanyName`!='',`suppliers`.`CompanyName`,`suppliers`.`ContactName`) as `Beneficiary`" ) : "")
                + " from `stockintakes_b`,`stockintakes` "+(isAgainstDetails ? ",`suppliers`" : "")+" where "+ (isAgainstDetails ? "`stockintakes_b`.`SupplierID`=`suppliers`.`ID` and " : "")+(" `Isreturned`=0 and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` and   `StockID`= '" + ID
                + "' and " + (mode==1 ? "`DatePurchased`" : "`DateRegistered`") + " BETWEEN '" + startDate + "' and '" + endDate + "'")
                + " Union "
                + " select  5 as `Type` ,`stockintakes`.`ID`,`stockintakes`.`ID` as `RefNo`, 'Stock Returned Inwards' as `Description` ,"
                + (mode==1 ? "`DatePurchased`" : "`DateRegistered`") + " as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
                + (isAgainstDetails ? ( (mysession.customerType==2 ? ",trim(concat(`students`.`AdmissionNumber`,' /',`students`.`FirstName`,' ',`students`.`LastName`))" : ",IF(`customers`.`CompanyName`!='',`customers`.`CompanyName`,concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`))")+" as `Beneficiary`" ) : "")
                + " from `stockintakes_b`,`stockintakes` "+(isAgainstDetails ? ",`"+mysession.getPickerTable()+"`" : "")+" where "+ (isAgainstDetails ? "`stockintakes_b`.`SupplierID`=`"+mysession.getPickerTable()+"`.`ID` and " : "")+("  `Isreturned`=1 and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` and   `StockID`= '" + ID
                + "' and " + (mode==1 ? "`DatePurchased`" : "`DateRegistered`") + " BETWEEN '" + startDate + "' and '" + endDate + "'")
                + " Union "
                + " select  3 as `Type` ,`stocktransfer`.`ID`,`stocktransfer`.`ID` as `RefNo`, 'Stock Transfered In from another "+mysession.getWareHouseLabel()+" ' as `Description` , "
                + (mode==1 ? "`DateTransfered`" : "`DateTime`") + " as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
                + (isAgainstDetails ? (",concat('From ',`warehouses`.`Name`,'(',`SSID`,')') as `Beneficiary`" ) : "")
                + " from `stocktransfer` "+(isAgainstDetails ? ",`stocks`,`warehouses`" : "")+" where "+ (isAgainstDetails ? "`stocktransfer`.`SSID`=`stocks`.`ID` and `stocks`.`WID`=`warehouses`.`ID` and " : "")+(" `Recieved`=1 and `DSID`= '" + ID + "' and "
                + (mode==1 ? "`DateTransfered`" : "`DateTime`") + " BETWEEN '" + startDate + "'  and '" + endDate + "'")
                + " Union "
                + " select  2 as `Type` ,`stocktransfer`.`ID`,`stocktransfer`.`ID` as `RefNo`, 'Stock Transfered Out to another "+mysession.getWareHouseLabel()+" ' as `Description` ,"
                + (mode==1 ? "`DateTransfered`" : "`DateTime`") + " as `Date`,0 as `Credit`, `Qty` as  `Debit` "
                + (isAgainstDetails ? (",concat('To ',`warehouses`.`Name`,'(',`DSID`,')') as `Beneficiary`" ) : "")
                + " from `stocktransfer` "+(isAgainstDetails ? ",`stocks`,`warehouses`" : "")+" where "+ (isAgainstDetails ? "`stocktransfer`.`DSID`=`stocks`.`ID` and `stocks`.`WID`=`warehouses`.`ID` and " : "")+ (" `Recieved`=1 and `SSID`= '" + ID + "' and "
                + (mode==1 ? "`DateTransfered`" : "`DateTime`") + " BETWEEN '" + startDate + "'  and '" + endDate + "'")
                + " Union "
                + " select 1 as `Type` ,`ID`,`ID` as `RefNo`, 'Stock Transfered Out to Recycle Bin' as `Description` ,"
                + (mode==1 ? "`DateTime`" : "`DateTime`") + " as `Date`,0 as `Credit`, `Qty` as  `Debit` "
                + (isAgainstDetails ? (",'Recycle Bin' as `Beneficiary`" ) : "")
                + " from `stocks_bin` where `StockID`= '" + ID + "' and "
                + (mode==1 ? "`DateTime`" : "`DateTime`") + " BETWEEN '" + startDate + "'  and '" + endDate + "'"
                + " Union "
                + " select 6 as `Type` ,`ID`,`ID` as `RefNo`, 'Stock-Adjustment In' as `Description` ,"
                + (mode==1 ? "`DateTime`" : "`DateTime`") + " as `Date`,`Qty` as `Credit`, 0 as  `Debit` "
                + (isAgainstDetails ? (",`Remarks` as `Beneficiary`" ) : "")
                + " from `stocks_adj` where `Type`=0  and `StockID`= '" + ID + "' and "
                + (mode==1 ? "`DateTime`" : "`DateTime`") + " BETWEEN '" + startDate + "'  and '" + endDate + "'"
                + " Union "
                + " select 7 as `Type` ,`ID`,`ID` as `RefNo`, 'Stock-Adjustment Out' as `Description` ,"
                + (mode==1 ? "`DateTime`" : "`DateTime`") + " as `Date`,0 as `Credit`, `Qty` as  `Debit` "
                + (isAgainstDetails ? (",`Remarks` as `Beneficiary`" ) : "")
                + " from `stocks_adj` where `Type`=1  and `StockID`= '" + ID + "' and "
                + (mode==1 ? "`DateTime`" : "`DateTime`") + " BETWEEN '" + startDate + "'  and '" + endDate + "'"
                + " Union "
                + " select 8 as `Type` ,`stocks_returned`.`ID`,`stocks_returned`.`ID` as `RefNo`, 'Returned to " + mysession.getSupplierLabel() + "' as `Description` ,"
                + (mode==1 ? "`DateTime`" : "`DateTime`") + " as `Date`,0 as `Credit`, `Qty` as  `Debit` "
                + (isAgainstDetails ? (",IF(`suppliers`.`CompanyName`!='',`suppliers`.`CompanyName`,`suppliers`.`ContactName`) as `Beneficiary`" ) : "")
                + " from `stocks_returned` "+(isAgainstDetails ? ",`suppliers`" : "")+" where "+ (isAgainstDetails ? "`stocks_returned`.`SupplierID`=`suppliers`.`ID` and " : "")+" " + " `StockID`= '" + ID + "' and "
                + (mode==1 ? "`DateTime`" : "`DateTime`") + " BETWEEN '" + startDate + "'  and '" + endDate + "'"
                + " Union "
             + " select 9 as `Type` ,`ID`,`ID` as `RefNo`, 'Usage' as `Description` ,"
                + (mode==1 ? "`DateEntry`" : "`DateTime`") + " as `Date`,0 as  `Credit`,`Qty` as `Debit`  "
                + (isAgainstDetails ? (",'Usage' as `Beneficiary`" ) : "")
                + " from `stock_used`,`stock_used_b` where `StockID`= '" + ID + "'  "
                + "and `stock_used`.`BatchID`=`stock_used_b`.`ID_`  and "
                + (mode==1 ? "`DateEntry`" : "`DateTime`") + " BETWEEN '" + startDate + "'  and '" + endDate + "'";
    }

    /**
     * Returns the brought forward balance, its caption and its date.
     *
     * Resolution order:
     *   1. Latest `stocks_bal` row before startDate, plus the movements since it when the gap is more than one day
     *   2. All movements before startDate when no such row exists
     *   3. Zero, nothing stored
     */
    protected String[] getOpeningBalance(DbConnector dbConnection, SessionSettings mysession, String ID, String startDate, String endDate) {
        // Stays 0 and the two strings stay empty when no cached row and no earlier movement exist.
        double bal = 0;
        String balCaption = "";
        String bfDateStamp = "";

        // Step 1 — latest stored balance before the start date
        String sql = openingBalanceQuery(mysession, ID, startDate, endDate);
        ResultSetWrapper resultset = null;
        // Runs the cached-balance lookup first; the full history scan is needed only when this
        // returns no row.
        resultset = dbConnection.executeQuery(sql);
        if (resultset.getRowCount() > 0) {
            resultset.next();
            // Starts from the cached figure for that row's date.
            bal += resultset.getDoubleValue("Balance");
            balCaption = "Balance Brought Forward from " + resultset.getString("Date");
            bfDateStamp = resultset.getString("Date");
            // A Diff of 1 means the cached row is for the day before the start date, so nothing
            // lies in between. Anything larger leaves a gap to add. Example: cached day 10 and
            // start day 15 give Diff 5, and summaryQuery then covers days 11 to 14 inclusive.
            if (resultset.getInt("Diff") > 1) {
                // Uses mode 0 so the gap is measured on the same date columns as
                // movementsBeforeQuery, keeping the cache consistent.
                ResultSetWrapper resultsetTmp = dbConnection.executeQuery(summaryQuery(mysession, ID, resultset.getString("DateAfter"), resultset.getString("DateBefore"), 0));
                while (resultsetTmp.next()) {
                    // Credits add to stock and debits take it away, the same sign rule used in
                    // getStockTotals.
                    bal += resultsetTmp.getDoubleValue("Credit");
                    bal -= resultsetTmp.getDoubleValue("Debit");
                }
                resultsetTmp.close();
                // Caches the topped-up balance under the day before the start date, so a later
                // call with the same start finds Diff 1 and skips the gap query. With insert
                // ignore, MySQL skips the row instead of failing when it would break a unique key.
                // The value is Java's text form of the double, for example 42.0.
                dbConnection.executeUpdate("insert ignore into `stocks_bal` set  `StockID`= '" + ID + "'  " + ", `Balance`= " + bal + "  " + ",`Date`='" + resultset.getString("DateBefore") + "'");
                // The caption and stamp move forward to the end of the filled gap, because the
                // balance now covers it.
                balCaption = "Balance Brought Forward from " + resultset.getString("DateBefore");
                bfDateStamp = resultset.getString("DateBefore");
            }
        } else {
            // Step 2 — no stored balance yet, sum all earlier movements and store the result
            resultset = dbConnection.executeQuery(movementsBeforeQuery(mysession, ID, startDate, endDate));
            if (resultset.getRowCount() > 0) {
                String lastDateBeforeOpening = "";
                // Rows arrive in ascending date order, so after the loop lastDateBeforeOpening and
                // the caption hold the latest movement date.
                while (resultset.next()) {
                    bal += resultset.getNumericValue("Credit");
                    bal -= resultset.getNumericValue("Debit");
                    lastDateBeforeOpening = resultset.getString("Date");
                    balCaption = "Balance Brought Forward from " + resultset.getString("Date");
                }
                // Caches under the last movement date, not the day before the start date. The next
                // call therefore finds a cached row, and if that date is more than one day back it
                // runs the gap top-up in step 1.
                dbConnection.executeUpdate("insert ignore into `stocks_bal` set  `StockID`= '" + ID + "'  " + ", `Balance`= " + bal + "  " + ",`Date`='" + lastDateBeforeOpening + "'");
                bfDateStamp = lastDateBeforeOpening;
            }
            // Only the result set from the history scan is closed here.
            resultset.close();
        }

        // The balance is returned as text built from the double, for example "0.0" when nothing
        // was found, alongside the caption and the date stamp.
        return new String[]{bal + "", balCaption, bfDateStamp};
    }

    /**
     * Returns stock summary totals (Opening, Credit, Debit, Closing); the opening balance
     * is only looked up in mode 0.
     */
    protected double[] getStockTotals(DbConnector dbConnection, SessionSettings mysession, String ID, String startDate, String endDate, int mode) {
        // Holds the opening balance, the period's credits, the period's debits and the closing
        // balance, in the same order as the returned array.
        double balBF = 0;
        double credit = 0;
        double debit = 0;
        double balCF = 0;
        // Only mode 0 looks up a brought-forward balance, because the cache and the history scan
        // are built on mode 0 date columns. In other modes the opening stays 0, so the closing
        // figure is just the period's net movement.
        if (mode == 0) {
            String[] arr = getOpeningBalance(dbConnection, mysession, ID, startDate, endDate);
            // The first array element is the balance text produced by getOpeningBalance.
            balBF = AppHelper.parseDoubleSafe(arr[0]);
        }
        // The closing balance starts from the opening balance and then moves by every row in the
        // period.
        balCF = balBF;
        // Uses the caller's mode so the period rows are filtered on the same date columns as the
        // report.
        ResultSetWrapper resultset = dbConnection.executeQuery(summaryQuery(mysession, ID, startDate, endDate, mode));
        // Worked example: an opening of 50 with rows of Credit 20 and Debit 5 gives credit 20,
        // debit 5 and closing 65.
        while (resultset.next()) {
            credit = credit + resultset.getDoubleValue("Credit");
            debit = debit + resultset.getDoubleValue("Debit");
            balCF = balCF + resultset.getDoubleValue("Credit");
            balCF = balCF - resultset.getDoubleValue("Debit");
        }
        resultset.close();
        // The returned order is opening, credit, debit, closing, and callers read the array by
        // these positions.
        return new double[]{balBF, credit, debit, balCF};
    }
}
