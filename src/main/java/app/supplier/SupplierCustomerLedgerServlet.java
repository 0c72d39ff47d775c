/*
 * Builds a ledger that merges one supplier's transactions with one customer's over a date range,
 * and writes it as HTML, XML, JSON or CSV, or else writes the search form that asks for the two
 * IDs and the dates. The request parameter rpMode picks the path. Modes 1, 2, 3 and 8 check both
 * IDs, load the supplier and customer rows, and take an opening balance from the latest stored
 * balance before the start date on each side. They then read every in-range row from five tables
 * in one UNION query, keep a running balance and totals, and append a header, an opening row, the
 * data rows and a summary to one shared buffer, in that order. Modes 4 and 5 add nothing, and any
 * other value gets the form. Every path except the two not-found returns ends by passing the
 * buffer to AppHelper.writeOutput.
 */
package app.supplier;

import app.error.ConnectionException;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Controlling servlet for the Supplier-Customer contract
 * ledger, which displays transactions of a specific supplier with a specific customer.
 */
@WebServlet(name = "Supp_Cust_Ledger", urlPatterns = { "/Supp_Cust_Ledger", "/Supp_Cust_Ledger.jsp" })
public class SupplierCustomerLedgerServlet extends BaseServlet {

    // Renders the page for every rpMode. The supplier row in rs and the customer row in rsCustomer
    // stay positioned on their record from lookup until the footer reads their columns, so neither
    // may be advanced or closed in between.
    @Override
    @SneakyThrows
    public void renderPage(final HttpServletRequest request,
            final HttpServletResponse response, final DbConnector dbConnector, SessionSettings settings) {
        // Runs before the privilege check and before any query, so both of those see the request,
        // response, settings and connector it was given.
        AppHelper.initRequest(request, response, settings, dbConnector);
        // permission check for this report
        AppHelper.checkModulePrivilege(request, settings, dbConnector, "246", true);
        // Passed as the last argument to every formatDate call that builds the Duration value in
        // the XML, JSON and CSV footers.
        final String reportDateFormat = "";
        // Output content 
        final String scriptName = AppHelper.getScriptName(request);
        // Every mode appends to this one buffer, and the finished buffer is handed to writeOutput
        // after the switch. The two not-found branches return early, so their content is written
        // by appendReply instead.
        final StringBuilder output = new StringBuilder();
        // Holds the supplier row found by ID. It stays open through the ledger rows because the
        // footers read ID, ContactName, CompanyName, Address and MobileNumber from it.
        ResultSetWrapper rs;

        //----------   get all the arguments from the request
        final int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            //---rpMode: 1=html, 2=xml, 3=json, 8=csv
            case 1:
            case 2:
            case 3:
            case 8:
                // Both IDs are kept as strings and placed inside quoted literals in every query
                // that follows.
                final String supplierID = AppHelper.getStringParam(request, "SupplierID");
                final String customerID = AppHelper.getStringParam(request, "CustomerID");
                //--- check that all required were entered
                if (AppHelper.isBlank(supplierID)) {
                    // The supplier is checked first, so when both IDs are blank only the supplier
                    // message is thrown, and no query runs.
                    throw new ConnectionException(settings.getSupplierLabel() + " not specified");
                } else if (AppHelper.isBlank(customerID)) {
                    throw new ConnectionException(settings.getCustomerLabel() + " not specified");
                } else {
                    // Get all supplier info
                    rs = dbConnector.query(" select * from `suppliers`  where  `ID`='" + supplierID + "'");
                    // A missing supplier falls to the outer else, which sets the same message as a
                    // missing or hidden customer, so the reply does not say which ID failed.
                    if (rs.next()) {
                        // If yes then get the customer, limited to the user's own without permission 80
                        final ResultSetWrapper rsCustomer = dbConnector.query((" select * from `customers`  where  `ID`='" + customerID + "'") + (settings.isAccessAllowed(80) ? "" : " and `UserID`=" + settings.getUserId()));
                        if (rsCustomer.next()) {
                            String startDate = "";
                            String stopDate = "";
                            // Both dates come from AppHelper and are placed as quoted literals in
                            // every date filter below. The opening-balance queries use a strict
                            // less-than on startDate, and the range query uses BETWEEN startDate
                            // and stopDate, which includes both ends.
                            startDate = AppHelper.startDate(request, settings);
                            stopDate = AppHelper.stopDate(request, settings);
                            final ResultSetWrapper rsBalance;
                            double balanceBroughtForward = 0.0;
                            String balanceBroughtForwardMsg = "";
                            String supplierBroughtForwardDate = "";

                            // Finds the supplier's opening balance. Credit journals (Type 1),
                            // debit journals (Type 0) and payment vouchers not linked to a
                            // supplier journal (SupplierJournalID=0) that are dated before
                            // startDate are merged. Sorting by DateTime descending with limit 1
                            // keeps only the latest row, and its stored SCurrentBal is used as the
                            // balance; nothing is summed. A voucher's DateTime is built by joining
                            // DateRegistered and DateRegistered_ with a space and passing the
                            // result to TIMESTAMP. This query has no tie-break when two rows share
                            // the same DateTime.
                            rsBalance = dbConnector.query(
                                    " select * from (  select `DateTime`, Date(`DateTime`) as `Date`, concat(`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `SCurrentBal` as `Balance`  from `supp_journals` where `Type`='1' and  `SupplierID`= '" + supplierID + "'  and `DateTime` <'" + startDate + "' "
                                    + " Union "
                                    + " select `DateTime`, Date(`DateTime`) as `Date`, concat(`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `SCurrentBal` as `Balance` "
                                    + " from `supp_journals` where `Type`='0' and  `SupplierID`= '" + supplierID + "'  and `DateTime` <'" + startDate + "' "
                                    + " Union "
                                    + " select TIMESTAMP(concat(`DateRegistered`,' ',`DateRegistered_`)) as `DateTime`, `DateRegistered` as `Date`,  CONCAT('Payment Voucher: on ',`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `SCurrentBal` as `Balance` "
                                    + " from `pvoucher` where `SupplierID`= '" + supplierID + "' and `SupplierJournalID`=0 and `DateRegistered` < '" + startDate + "' "
                                    + " ) as `Data` order by `Data`.`DateTime` DESC limit 1"
                            );

                            // With no earlier supplier activity, the balance stays 0.0 and the
                            // date stays empty, and the empty date changes how the opening date is
                            // chosen further down.
                            if (dbConnector.getRowCount(rsBalance) > 0) {
                                rsBalance.next();
                                // The rounded stored balance of that single latest row becomes the
                                // supplier's share of the opening balance.
                                balanceBroughtForward = rsBalance.getRoundedDouble("Balance");
                                balanceBroughtForwardMsg = "Balance Brought Forward from " + rsBalance.getString("Date");
                                // This date is one of the two candidates used to choose the date
                                // shown in the opening message.
                                supplierBroughtForwardDate = rsBalance.getString("Date");

                            }
                            // Closed as soon as its values are copied into locals; nothing reads
                            // it afterwards.
                            rsBalance.close();

                            double customerBalBf = 0.0;
                            String customerBalBfMsg = "";
                            String customerBFDate = "";
                            final ResultSetWrapper rsCustomerBalBF;
                            // Finds the customer's opening balance the same way, from invoices
                            // (Type 1), receipts (2), credit journals (3), debit journals (4) and
                            // unlinked vouchers (5) dated before startDate. An invoice's debit is
                            // (Total+Vat+CTax)*ToGCRate. When rows share a timestamp, Type
                            // descending decides the winner: an invoice and a receipt at the same
                            // instant yield the receipt's CurrentBal.
                            rsCustomerBalBF = dbConnector.query(
                                    " select * from (  select 1 as `Type`, `DateLastEdited` as `DateTime`, Date(`DateLastEdited`) as `Date`, '" + settings.getInvoiceLabel() + "' as `Description`, `ID` as `RefNo`, (`Total`+`Vat`+`CTax`)*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                    + " from `invoice` where `CustomerID`= '" + customerID + "'   and `DateLastEdited` <'" + startDate + "' "
                                    + " Union "
                                    + " select 2 as `Type`, `DateLastEdited` as `DateTime`, Date(`DateLastEdited`) as `Date`,if(`BankAccID` is Null or `BankAccID`=0,CONCAT('Payment Receipt (',`Purpose`,')'),CONCAT('Reciept(Paid to Bank ',ifnull(`BankDate`,''),' : ',`Purpose`,')')) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                                    + " from `receipts` where `CustomerID`= '" + customerID + "'   and `DateLastEdited` <'" + startDate + "' "
                                    + " Union "
                                    + " select 3 as `Type`,`DateTime`, Date(`DateTime`) as `Date`, CONCAT('Credit " + settings.getFundNoteLabel() + ": ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                                    + " from `journals` where `Type`='1' and  `CustomerID`= '" + customerID + "'  and `DateTime` <'" + startDate + "' "
                                    + " Union "
                                    + " select 4 as `Type`, `DateTime`, Date(`DateTime`) as `Date`,  CONCAT('Debit " + settings.getFundNoteLabel() + ": ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                    + " from `journals` where `Type`='0' and  `CustomerID`= '" + customerID + "'   and `DateTime` <'" + startDate + "' "
                                    + " Union "
                                    + " select 5 as `Type`, TIMESTAMP(concat(`DateRegistered`,' ',`DateRegistered_`)) as `DateTime`, `DateRegistered` as `Date`,  CONCAT('Payment Voucher: on ',`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                    + " from `pvoucher` where `CustomerID`= '" + customerID + "' and `SupplierJournalID`=0 and `DateRegistered` < '" + startDate + "' "
                                    + " ) as `Data` order by `Data`.`DateTime` DESC ,`Data`.`Type` DESC limit 1"
                            );
                            // As on the supplier side, when there are no earlier rows
                            // customerBalBf stays 0.0 and customerBFDate stays empty.
                            if (dbConnector.getRowCount(rsCustomerBalBF) > 0) {
                                rsCustomerBalBF.next();
                                // Only this row's CurrentBal is taken. The amounts of earlier rows
                                // reach the opening balance only through this stored balance.
                                customerBalBf = rsCustomerBalBF.getRoundedDouble("Balance");
                                customerBalBfMsg = "Balance Brought Forward from " + rsCustomerBalBF.getString("Date");
                                customerBFDate = rsCustomerBalBF.getString("Date");

                            }
                            // Closed once its balance and date have been copied.
                            rsCustomerBalBF.close();

                            // get balance brought forward
                            double balanceBalBf = customerBalBf + balanceBroughtForward;
                            String broughtForwardMsg = "";
                            String broughtforwardDate;
                            // Chooses the date for the opening message. When both dates exist, the
                            // supplier date is used if DatePeriodList.isBefore(customerBFDate,
                            // supplierBroughtForwardDate) returns true, and the customer date
                            // otherwise. When either date is empty the customer date is used, so
                            // if only the supplier side had earlier rows the message ends in an
                            // empty date.
                            if (!customerBFDate.isEmpty() && !supplierBroughtForwardDate.isEmpty()) {
                                if (DatePeriodList.isBefore(customerBFDate, supplierBroughtForwardDate)) {
                                    broughtforwardDate = supplierBroughtForwardDate;
                                } else {
                                    broughtforwardDate = customerBFDate;
                                }
                            } else {
                                broughtforwardDate = customerBFDate;
                            }
                            broughtForwardMsg = "Balance Brought Forward from " + broughtforwardDate;

                            // Reads every in-range row from both sides into one result. The Type
                            // codes are -2 (supplier voucher), -1 and 0 (supplier credit and debit
                            // journals) and 1 to 5 (customer invoice, receipt, credit journal,
                            // debit journal and voucher). Details holds the printer page used for
                            // the HTML link. Sorting by DateTime ascending, then Type ascending,
                            // places supplier rows before customer rows that share a timestamp.
                            // The Balance column is selected but never read below; the running
                            // balance is computed in Java from Credit and Debit.
                            ResultSetWrapper rs2 = dbConnector.query(
                                    " select * from (  select -1 as `Type`, 'Supp_JournalPrinter.jsp' as `Details`,`DateTime`, Date(`DateTime`) as `Date`, concat(`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `SCurrentBal` as `Balance`  from `supp_journals` where `Type`='1' and  `SupplierID`= '" + supplierID + "' and `DateTime` BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                                    + " Union "
                                    + " select 0 as `Type`, 'Supp_JournalPrinter.jsp' as `Details`, `DateTime`, Date(`DateTime`) as `Date`, concat(`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `SCurrentBal` as `Balance` "
                                    + " from `supp_journals` where `Type`='0' and  `SupplierID`= '" + supplierID + "' and `DateTime` BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                                    + " Union "
                                    + " select -2 as `Type`, 'PVoucher_Printer.jsp' as `Details`, TIMESTAMP(concat(`DateRegistered`,' ',`DateRegistered_`)) as `DateTime`, `DateRegistered` as `Date`,  CONCAT('Payment Voucher: on ',`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `SCurrentBal` as `Balance` "
                                    + " from `pvoucher` where `SupplierID`= '" + supplierID + "' and `SupplierJournalID`=0 and `DateRegistered` BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                                    + " Union "
                                    + " select 1 as `Type`, 'Sales_InvoicePrinter.jsp' as `Details`, `DateLastEdited` as `DateTime`, Date(`DateLastEdited`) as `Date`, concat('" + settings.getInvoiceLabel() + "', ' on: ',`DateTime`) as `Description`, `ID` as `RefNo`, (`Total`+`Vat`+`CTax`)*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                    + " from `invoice` where `CustomerID`= '" + customerID + "' and `DateLastEdited` BETWEEN '" + startDate + "' and '" + stopDate + "'"
                                    + " Union "
                                    + " select 2 as `Type`,  'Sales_ReceiptPrinter.jsp' as `Details`, `DateLastEdited` as `DateTime`, Date(`DateLastEdited`) as `Date`,if(`BankAccID` is Null or `BankAccID`=0,CONCAT('Payment Receipt (',`Purpose`,' on: ',`DateTime`,' )'),CONCAT('Reciept( on: ',`DateTime`,' Paid to Bank ',ifnull(`BankDate`,''),' : ',`Purpose`,')')) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                                    + " from `receipts` where `CustomerID`= '" + customerID + "' and `DateLastEdited` BETWEEN '" + startDate + "' and '" + stopDate + "'"
                                    + " Union "
                                    + " select 3 as `Type`,  'Sales_JournalPrinter.jsp' as `Details`, `DateTime`, Date(`DateTime`) as `Date`, CONCAT('Credit " + settings.getFundNoteLabel() + ": ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                                    + " from `journals` where `Type`='1' and  `CustomerID`= '" + customerID + "' and `DateTime` BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                                    + " Union "
                                    + " select 4 as `Type`,  'Sales_JournalPrinter.jsp' as `Details`, `DateTime`, Date(`DateTime`) as `Date`,  CONCAT('Debit " + settings.getFundNoteLabel() + ": ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                    + " from `journals` where `Type`='0' and  `CustomerID`= '" + customerID + "' and `DateTime` BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                                    + " Union "
                                    + " select 5 as `Type`, 'PVoucher_Printer.jsp' as `Details`, TIMESTAMP(concat(`DateRegistered`,' ',`DateRegistered_`)) as `DateTime`, `DateRegistered` as `Date`,  CONCAT('Payment Voucher: on ',`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                    + " from `pvoucher` where `CustomerID`= '" + customerID + "' and `SupplierJournalID`=0 and `DateRegistered` BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                                    + " ) as `Data` order by `Data`.`DateTime` ASC, `Data`.`Type` ASC"
                            );
                            // The running balance starts from the combined opening figure, and the
                            // totals start at zero, so they cover only in-range rows.
                            double totalCredit = 0.0;
                            double totalDebit = 0.0;
                            double balance = balanceBalBf;
                            // Ends up as the balance after the last row, or as the opening figure
                            // when the range is empty. It is shown as the carried-down amount in
                            // the HTML summary.
                            double balanceBroughtDown = balanceBalBf;
                            // Counts the in-range rows. It serves as each row's serial number,
                            // drives comma placement in JSON and is reported as the record count.
                            // The opening row does not increase it.
                            int counter = 0;
                            int n = 0;

                            // begin table outouts
                            if (rpMode == 1) {
                                // Six header cells, in the same order as the cells of every row
                                // written below. Each label goes through translate, and the st
                                // attributes are written as given.
                                AppHelper.appendText(output, "<div  class=\"scrolldiv table-responsive\">"
                                        + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                        + "<thead>"
                                        + "<tr>"
                                        + "<th st=\"3\">"
                                        + AppHelper.translate(settings, "Date")
                                        + "</th>"
                                        + "<th st=\"0\">"
                                        + AppHelper.translate(settings, "Description")
                                        + "</th>"
                                        + "<th st=\"0\">"
                                        + AppHelper.translate(settings, "Ref No")
                                        + "</th>"
                                        + "<th st=\"2\">"
                                        + AppHelper.translate(settings, "Debit")
                                        + "</th>"
                                        + "<th st=\"2\">"
                                        + AppHelper.translate(settings, "Credit")
                                        + "</th>"
                                        + "<th st=\"2\">"
                                        + AppHelper.translate(settings, "Balance")
                                        + "</th>"
                                        + "</tr>"
                                        + "</thead>"
                                        + "<tbody>"
                                );

                            }

                            // Opens the XML root; the Totals element and the closing tag are
                            // appended after the rows.
                            if (rpMode == 2) {
                                AppHelper.appendText(output, "<data>");
                            }

                            // Opens the JSON object and its records array; the footer closes the
                            // array and adds the summary fields.
                            if (rpMode == 3) {
                                AppHelper.appendText(output, "{\"status\":\"1\",\"records\":[");
                            }

                            // The CSV header lists one more column, class, which carries the red
                            // or green marker also used in HTML.
                            if (rpMode == 8) {
                                AppHelper.appendText(output, "Date,Description,RefNo,Debit,Credit,Balance,class");
                                AppHelper.appendText(output, "\n");
                            }

                            // -begin balance brought forward row
                            if (balanceBalBf != 0) {
                                final String classes = balanceBalBf < 0 ? "red" : "green";
                                if (rpMode == 1) {
                                    // The empty Debit and Credit cells still carry the red and
                                    // green classes, so columns line up with the data rows.
                                    AppHelper.appendText(output, "<tr>"
                                            + "<td>" + "" + "</td>"
                                            + "<td>" + AppHelper.escapeAttribute(broughtForwardMsg) + "</td>"
                                            + "\t          <td>" + "" + "</td>"
                                            + "\t\t  <td class=\"red\">" + "" + "</td> \n"
                                            + "<td class=\"green\">" + "" + "</td> \n"
                                            + "<td class=\"" + classes + "\">" + AppHelper.formatAmount(balanceBalBf, settings.getCurrencyHtmlEntity()) + "</td>"
                                            + "   "
                                            + "</tr>");
                                }

                                // The opening row gets SN 0 because counter is still 0 at this
                                // point.
                                if (rpMode == 2) {
                                    AppHelper.appendText(output, "<Result SN=\"" + counter + "\" "
                                            + "Date=\"" + "" + "\" "
                                            + "Description=\"" + AppHelper.escapeAttribute(broughtForwardMsg) + "\" "
                                            + "RefNo=\"" + "" + "\" "
                                            + "Debit=\"" + "" + "\" "
                                            + "Credit=\"" + "" + "\" "
                                            + "Balance=\"" + AppHelper.formatAmount(balanceBalBf) + "\" "
                                            + "class=\"" + classes + "\" "
                                            + "/>\t");
                                }

                                if (rpMode == 3) {
                                    // counter is always 0 here, so this object never gets a
                                    // leading comma; the data rows check for it instead.
                                    AppHelper.appendText(output, (counter == 0 ? "" : ",")
                                            + "{"
                                            + "\"SN\":\"" + counter + "\" "
                                            + ",\"Date\":\"" + "" + "\" "
                                            + ",\"Description\":\"" + AppHelper.escapeJsonString(broughtForwardMsg) + "\" "
                                            + ",\"RefNo\":\"" + "" + "\" "
                                            + ",\"Debit\":\"" + "" + "\" "
                                            + ",\"Credit\":\"" + "" + "\" "
                                            + ",\"Balance\":\"" + AppHelper.formatAmount(balanceBalBf) + "\" "
                                            + ",\"class\":\"" + classes + "\" "
                                    );
                                    AppHelper.appendText(output, "}");
                                }
                                if (rpMode == 8) {
                                    // Unlike the XML and JSON paths, the CSV path writes the
                                    // opening balance as the raw double, not through formatAmount.
                                    AppHelper.appendText(output, "" + "" + ","
                                            + AppHelper.escapeCsv(broughtForwardMsg) + ","
                                            + "" + ","
                                            + "" + ","
                                            + "" + ","
                                            + balanceBalBf + ","
                                            + classes
                                    );
                                    AppHelper.appendText(output, "\n");
                                }
                            }

                            //                               - prepare to loop through all records
                            while (rs2.next()) {
                                if (n == 1) {
                                    n = 0;
                                } else {
                                    n = 1;
                                }
                                // Incremented before any output, so the first data row gets SN 1
                                // and follows the opening row's SN 0.
                                counter++;
                                totalCredit += rs2.getRoundedDouble("Credit");
                                totalDebit += rs2.getRoundedDouble("Debit");
                                // Each row adds its credit and subtracts its debit, both rounded
                                // one by one. Worked case: opening 110.00, then a row with Debit
                                // 30.00 gives 80.00, then a row with Credit 25.00 gives 105.00,
                                // and both rows are classed green.
                                balance = balance + rs2.getRoundedDouble("Credit") - rs2.getRoundedDouble("Debit");
                                // Copied after every row, so after the loop it equals the closing
                                // balance.
                                balanceBroughtDown = balance;
                                // The colour class follows the running balance after this row, not
                                // the row's own amount.
                                final String classes = balance < 0 ? "red" : "green";

                                if (rpMode == 1) {
                                    // Every branch of the range query sets Details to a page name,
                                    // so RefNo is rendered as a link. Clicking it calls
                                    // loadPrintPop with that page, ?ID= followed by the RefNo, and
                                    // &rto=1. The bare RefNo is output only when Details is empty.
                                    AppHelper.appendText(output, "<tr>"
                                            + "<td>" + rs2.getString("Date") + "</td>"
                                            + "<td>" + AppHelper.escapeAttribute(rs2.getString("Description")) + "</td>"
                                            + "\t          <td>" + (rs2.getString("Details").isEmpty() ? rs2.getString("RefNo") : "<a onclick=\"loadPrintPop('" + rs2.getString("Details") + "?ID=" + rs2.getString("RefNo") + "&rto=1','" + AppHelper.translate(settings, "Transaction Details") + ":" + rs2.getString("RefNo")
                                            + "')\"" + "title=\"" + AppHelper.translate(settings, "View Transaction Details") + ": ID=" + rs2.getString("RefNo") + "\" "
                                            + " >" + rs2.getString("RefNo") + "</a>") + "</td>"
                                            + "\t\t  <td class=\"red\">" + AppHelper.formatAmount(rs2.getRoundedDouble("Debit"), settings.getCurrencyHtmlEntity()) + "</td> \n"
                                            + "<td class=\"green\">" + AppHelper.formatAmount(rs2.getRoundedDouble("Credit"), settings.getCurrencyHtmlEntity()) + "</td> \n"
                                            + "<td class=\"" + classes + "\">" + AppHelper.formatAmount(balance, settings.getCurrencyHtmlEntity()) + "</td>"
                                            + "   "
                                            + "</tr>");

                                }
                                // XML amounts go through formatAmount without the currency entity,
                                // while HTML amounts include it.
                                if (rpMode == 2) {
                                    AppHelper.appendText(output, "<Result SN=\"" + counter + "\" "
                                            + "Date=\"" + rs2.getString("Date") + "\" "
                                            + "Description=\"" + AppHelper.escapeAttribute(rs2.getString("Description")) + "\" "
                                            + "RefNo=\"" + rs2.getString("RefNo") + "\" "
                                            + "Debit=\"" + AppHelper.formatAmount(rs2.getRoundedDouble("Debit")) + "\" "
                                            + "Credit=\"" + AppHelper.formatAmount(rs2.getRoundedDouble("Credit")) + "\" "
                                            + "Balance=\"" + AppHelper.formatAmount(balance) + "\" "
                                            + "class=\"" + classes + "\" "
                                            + "/>\t");
                                }

                                // Worked case: with an opening figure of 0 the first record
                                // (counter 1) gets no comma; with a nonzero figure the SN 0 object
                                // is already there, so the first record starts with a comma.
                                if (rpMode == 3) {
                                    // the brought forward row, when written, already precedes the first record
                                    AppHelper.appendText(output, (counter == 1 && balanceBalBf == 0 ? "" : ",")
                                            + "{"
                                            + "\"SN\":\"" + counter + "\" "
                                            + ",\"Date\":\"" + rs2.getString("Date") + "\" "
                                            + ",\"Description\":\"" + AppHelper.escapeJsonString(rs2.getString("Description")) + "\" "
                                            + ",\"RefNo\":\"" + rs2.getString("RefNo") + "\" "
                                            + ",\"Debit\":\"" + AppHelper.formatAmount(rs2.getRoundedDouble("Debit")) + "\" "
                                            + ",\"Credit\":\"" + AppHelper.formatAmount(rs2.getRoundedDouble("Credit")) + "\" "
                                            + ",\"Balance\":\"" + AppHelper.formatAmount(balance) + "\" "
                                            + ",\"class\":\"" + classes + "\" "
                                    );
                                    AppHelper.appendText(output, "}");
                                }

                                if (rpMode == 8) {
                                    // The CSV path writes Debit, Credit and the running balance as
                                    // raw doubles. Only Description goes through escapeCsv.
                                    AppHelper.appendText(output, "" + rs2.getString("Date") + ","
                                            + AppHelper.escapeCsv(rs2.getString("Description")) + ","
                                            + "" + rs2.getString("RefNo") + ","
                                            + "" + rs2.getRoundedDouble("Debit") + ","
                                            + "" + rs2.getRoundedDouble("Credit") + ","
                                            + "" + (balance) + ","
                                            + classes
                                    );
                                    AppHelper.appendText(output, "\n");
                                }
                            }
                            // Called once the loop has read every row; the rows were only needed
                            // for the running totals and output.
                            rs2.refreshRows();

                            //--------------------------------------------------------------------
                            //- close the table and move on to pieces of miscellaneous information
                            if (rpMode == 1) {
                                // Closes the ledger table, then adds three summary panels:
                                // supplier details from rs, customer details from rsCustomer, and
                                // the period with the totals. The opening-balance line appears
                                // only when the opening figure is nonzero, matching the opening
                                // row. Total Transactions is counter passed through formatAmount.
                                AppHelper.appendText(output, "</tbody></table>"
                                        + "</div>");
                                AppHelper.appendText(output, "<div class=\"col-sm-4\" >"
                                        + "          <table class=\"table table-condensed table-striped table-hover\" >"
                                        + "<tr><td>" + AppHelper.translate(settings, settings.getSupplierLabel()) + "-ID" + ":</td>"
                                        + "<td>" + rs.getString("ID") + "</td>"
                                        + "</tr>"
                                        + "<tr>"
                                        + "<td>" + AppHelper.translate(settings, "Contact Name") + " :</td>"
                                        + "<td>" + AppHelper.escapeAttribute(rs.getString("ContactName")) + "</td>"
                                        + "</tr>"
                                        + "<tr>"
                                        + "<td>" + AppHelper.translate(settings, "Company Name") + ":</td>"
                                        + "<td>" + AppHelper.escapeAttribute(rs.getString("CompanyName")) + "</td>"
                                        + "</tr>"
                                        + "<tr>"
                                        + "<td>" + AppHelper.translate(settings, "Address") + ":</td>"
                                        + "<td>" + AppHelper.escapeAttribute(rs.getString("Address")) + "</td>"
                                        + "</tr>"
                                        + "<tr>"
                                        + "<td>" + AppHelper.translate(settings, "Mobile Number") + ": </td>"
                                        + "<td>" + AppHelper.escapeAttribute(rs.getString("MobileNumber")) + "</td>"
                                        + "</tr>"
                                        + "</table>"
                                        + "</div>"
                                        + "<div class=\"col-sm-4\" >"
                                        + "          <table class=\"table table-condensed table-striped table-hover\" >"
                                        + "<tr>"
                                        + "<td>" + AppHelper.translate(settings, settings.getCustomerLabel()) + "-ID" + ":</td>"
                                        + "<td>" + rsCustomer.getString("ID") + "</td>"
                                        + "</tr>"
                                        + "<tr>"
                                        + "<td>" + AppHelper.translate(settings, settings.getContactNameLabel()) + " :</td>"
                                        + "<td>" + AppHelper.escapeAttribute(AppHelper.nullToEmpty(rsCustomer.getString("Title")) + " " + rsCustomer.getString("FirstName") + " " + rsCustomer.getString("LastName")) + "</td>"
                                        + "</tr>"
                                        + "<tr>"
                                        + "<td>" + AppHelper.translate(settings, settings.getCompanyNameLabel()) + ":</td>"
                                        + "<td>" + AppHelper.escapeAttribute(rsCustomer.getString("CompanyName")) + "</td>"
                                        + "</tr>"
                                        + "<tr>"
                                        + "<td>" + AppHelper.translate(settings, "Address") + ":</td>"
                                        + "<td>" + AppHelper.escapeAttribute(rsCustomer.getString("Address")) + "</td>"
                                        + "</tr>"
                                        + "<tr>"
                                        + "<td>" + AppHelper.translate(settings, "Mobile Number") + ": </td>"
                                        + "<td>" + AppHelper.escapeAttribute(rsCustomer.getString("MobileNumber")) + "</td>"
                                        + "</tr>"
                                        + "</table>"
                                        + "</div>"
                                        + "<div class=\"col-sm-4\" >"
                                        + "          <table class=\"table table-condensed table-striped table-hover\" >"
                                        + "<tr>"
                                        + "<td    >" + AppHelper.translate(settings, "Duration of time") + ":</td>"
                                        + "<td class=\"bold\" >" + startDate + "  TO  " + stopDate + "</td>"
                                        + "</tr>"
                                        + (balanceBalBf != 0 ? ("             <tr><td>" + AppHelper.translate(settings, "Balance Brought Forward") + ":</td>"
                                                + "<td class=\"bold\" >" + AppHelper.formatAmount(balanceBalBf, settings.getCurrencyHtmlEntity()) + "</td>"
                                                + "</tr>") : "")
                                        + "<tr>"
                                        + "<td    >" + AppHelper.translate(settings, "Total Transactions") + ":</td>"
                                        + "<td class=\"bold\" >" + AppHelper.formatAmount(counter) + "</td>"
                                        + "</tr>"
                                        + "<tr>"
                                        + "<td>" + AppHelper.translate(settings, "Total Debit") + ":</td>"
                                        + "<td class=\"bold\" >" + AppHelper.formatAmount(totalDebit, settings.getCurrencyHtmlEntity()) + "</td>"
                                        + "</tr>"
                                        + "<tr>"
                                        + "<td>" + AppHelper.translate(settings, "Total Credit") + ":</td>"
                                        + "<td class=\"bold\" >" + AppHelper.formatAmount(totalCredit, settings.getCurrencyHtmlEntity()) + "</td>"
                                        + "</tr>"
                                        + "<tr>"
                                        + "<td>" + AppHelper.translate(settings, "Balance Carried Down") + ":</td>"
                                        + "<td class=\"bold\" >" + AppHelper.formatAmount(balanceBroughtDown, settings.getCurrencyHtmlEntity()) + "</td>"
                                        + "</tr>"
                                        + "</table>"
                                        + "</div>"
                                );
                            }
                            // The XML summary attribute names, including baalancebroughtforward
                            // and balancec_d, are written as spelled here. Totals use
                            // formatAmountDigits with 2 digits, and the same Totals element closes
                            // the root.
                            if (rpMode == 2) {
                                AppHelper.appendText(output, "<Totals \n"
                                        + "baalancebroughtforward=\"" + AppHelper.formatAmount(balanceBalBf) + "\" "
                                        + "recordcount=\"" + AppHelper.formatAmount(counter) + "\" "
                                        + "totaldebit=\"" + AppHelper.formatAmountDigits(totalDebit, 2) + "\" "
                                        + "totalcredit=\"" + AppHelper.formatAmountDigits(totalCredit, 2) + "\" "
                                        + "balancec_d=\"" + AppHelper.formatAmountDigits(balance, 2) + "\" "
                                        + "Currency=\"" + settings.getCurrencyHtmlEntity() + "\" "
                                        + "Duration=\"" + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), startDate, reportDateFormat) + "  TO  " + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), stopDate, reportDateFormat) + "\" "
                                        + "SupplierID=\"" + rs.getString("ID") + "\" "
                                        + "SupplierContactName=\"" + AppHelper.escapeAttribute(rs.getString("ContactName")) + "\" "
                                        + "SupplierCompanyName=\"" + AppHelper.escapeAttribute(rs.getString("CompanyName")) + "\" "
                                        + "SupplierAddress=\"" + AppHelper.escapeAttribute(rs.getString("Address")) + "\" "
                                        + "SupplierMobileNumber=\"" + rs.getString("MobileNumber") + "\" "
                                        + "CustomerID=\"" + rsCustomer.getString("ID") + "\" "
                                        + "CustomerContactName=\"" + AppHelper.escapeAttribute(AppHelper.nullToEmpty(rsCustomer.getString("Title")) + " " + rsCustomer.getString("FirstName") + " " + rsCustomer.getString("LastName")) + "\" "
                                        + "CustomerCompanyName=\"" + AppHelper.escapeAttribute(rsCustomer.getString("CompanyName")) + "\" "
                                        + "CustomerAddress=\"" + AppHelper.escapeAttribute(rsCustomer.getString("Address")) + "\" "
                                        + "CustomerMobileNumber=\"" + rsCustomer.getString("MobileNumber") + "\" "
                                        + "   />"
                                        + "</data>");
                            }
                            // Closes the records array, then adds the summary fields. recordcount
                            // holds the raw counter while TotalTransactions holds the same count
                            // passed through formatAmount.
                            if (rpMode == 3) {
                                AppHelper.appendText(output, "],\"recordcount\":\"" + counter + "\" "
                                        + ",\"baalancebroughtforward\":\"" + AppHelper.formatAmount(balanceBalBf) + "\" "
                                        + ",\"TotalTransactions\":\"" + AppHelper.formatAmount(counter) + "\" "
                                        + ",\"totaldebit\":\"" + AppHelper.formatAmountDigits(totalDebit, 2) + "\" "
                                        + ",\"totalcredit\":\"" + AppHelper.formatAmountDigits(totalCredit, 2) + "\" "
                                        + ",\"balancec_d\":\"" + AppHelper.formatAmountDigits(balance, 2) + "\" "
                                        + ",\"Currency\":\"" + settings.getCurrencyHtmlEntity() + "\" "
                                        + ",\"Duration\":\"" + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), startDate, reportDateFormat) + "  TO  " + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), stopDate, reportDateFormat) + "\" "
                                        + ",\"SupplierID\":\"" + rs.getString("ID") + "\" "
                                        + ",\"SupplierContactName\":\"" + AppHelper.escapeJsonString(rs.getString("ContactName")) + "\" "
                                        + ",\"SupplierCompanyName\":\"" + AppHelper.escapeJsonString(rs.getString("CompanyName")) + "\" "
                                        + ",\"SupplierAddress\":\"" + AppHelper.escapeJsonString(rs.getString("Address")) + "\" "
                                        + ",\"SupplierMobileNumber\":\"" + rs.getString("MobileNumber") + "\" "
                                        + ",\"CustomerID\":\"" + rsCustomer.getString("ID") + "\" "
                                        + ",\"CustomerContactName\":\"" + AppHelper.escapeJsonString(AppHelper.nullToEmpty(rsCustomer.getString("Title")) + " " + rsCustomer.getString("FirstName") + " " + rsCustomer.getString("LastName")) + "\" "
                                        + ",\"CustomerCompanyName\":\"" + AppHelper.escapeJsonString(rsCustomer.getString("CompanyName")) + "\" "
                                        + ",\"CustomerAddress\":\"" + AppHelper.escapeJsonString(rsCustomer.getString("Address")) + "\" "
                                        + ",\"CustomerMobileNumber\":\"" + rsCustomer.getString("MobileNumber") + "\" "
                                        + "}");
                            }

                            // In CSV the summary follows the data rows as label:,value lines,
                            // after one blank line, and it is left out when settings.headlessMode
                            // is set.
                            if (rpMode == 8) {
                                if (!settings.headlessMode) {
                                    AppHelper.appendText(output, "\n"
                                            + "recordcount:," + counter + "\n"
                                            + "baalancebroughtforward:,\"" + AppHelper.formatAmount(balanceBalBf) + "\"\n"
                                            + "TotalTransactions:,\"" + AppHelper.formatAmount(counter) + "\"\n"
                                            + "totaldebit:,\"" + AppHelper.formatAmountDigits(totalDebit, 2) + "\"\n"
                                            + "totalcredit:,\"" + AppHelper.formatAmountDigits(totalCredit, 2) + "\"\n"
                                            + "balancec_d:,\"" + AppHelper.formatAmountDigits(balance, 2) + "\"\n"
                                            + "Currency:,\"" + settings.getCurrencyHtmlEntity() + "\"\n"
                                            + "Duration:,\"" + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), startDate, reportDateFormat) + "  TO  " + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), stopDate, reportDateFormat) + "\"\n"
                                            + "SupplierID:,\"" + rs.getString("ID") + "\"\n"
                                            + "SupplierContactName:,\"" + AppHelper.escapeCsv(rs.getString("ContactName")) + "\"\n"
                                            + "SupplierCompanyName:,\"" + AppHelper.escapeCsv(rs.getString("CompanyName")) + "\"\n"
                                            + "SupplierAddress:,\"" + AppHelper.escapeCsv(rs.getString("Address")) + "\"\n"
                                            + "SupplierMobileNumber:,\"" + rs.getString("MobileNumber") + "\"\n"
                                            + "CustomerID:,\"" + rsCustomer.getString("ID") + "\"\n"
                                            + "CustomerContactName:,\"" + AppHelper.escapeCsv(AppHelper.nullToEmpty(rsCustomer.getString("Title")) + " " + rsCustomer.getString("FirstName") + " " + rsCustomer.getString("LastName")) + "\"\n"
                                            + "CustomerCompanyName:,\"" + AppHelper.escapeCsv(rsCustomer.getString("CompanyName")) + "\"\n"
                                            + "CustomerAddress:,\"" + AppHelper.escapeCsv(rsCustomer.getString("Address")) + "\"\n"
                                            + "CustomerMobileNumber:,\"" + rsCustomer.getString("MobileNumber") + "\"\n"
                                    );
                                }
                            }
                            // Called only after every footer has finished reading the supplier and
                            // customer rows.
                            rs.refreshRows();
                            rsCustomer.refreshRows();
                        } else {
                            // Reached when no customer row matches, including when the UserID
                            // filter hides it. The message goes out through appendReply, and
                            // return skips the final writeOutput.
                            settings.setErrorMessage("You are not allowed to view info for the specified record");
                            AppHelper.appendReply(output, settings, null);

                            return;
                        }
                    } else {
                        // Reached when no supplier row matches the ID, with the same message and
                        // the same early return.
                        settings.setErrorMessage("You are not allowed to view info for the specified record");
                        AppHelper.appendReply(output, settings, null);

                        return;
                    }
                }
                // Leaves the switch so the filled buffer reaches writeOutput.
                break;

            // These modes add nothing, so writeOutput receives an empty buffer together with the
            // mode.
            case 4:
            case 5:
                break;
            default:
                // Any other rpMode draws the search form: a header with no extra parameters, a
                // supplier picker, a customer picker, the date-range fields and a footer.
                final String[] parms = {};
                AppHelper.writeSearchHeader(output, settings, scriptName, parms);
                //---create pickbox
                AppHelper.writePicker(output, settings, "supplierpicker", "SupplierID",
                        AppHelper.translate(settings, settings.getSupplierLabel()) + "-ID", new String[]{
                            "onchangecallback", "$('#" + scriptName + "datatarget').empty();"
                        }
                );
                AppHelper.writePicker(output, settings, "customerpicker", "CustomerID",
                        AppHelper.translate(settings, settings.getCustomerLabel()) + "-ID", new String[]{
                            "onchangecallback", "$('#" + scriptName + "datatarget').empty();"
                        }
                );

                AppHelper.appendDateRangeFields(output, settings);

                // The footer is given scriptName and the value 4.
                AppHelper.writeFormFooter(output, settings, scriptName, 4);
                break;
        }
        // The page title joins the supplier label, a hyphen, the customer label and " Contract
        // Ledger", and translates the whole string. The title, the buffer and rpMode all go to
        // writeOutput.
        AppHelper.writeOutput(request, response, dbConnector, settings, AppHelper.translate(settings, settings.getSupplierLabel() + "-" + settings.getCustomerLabel() + " Contract Ledger"), output, rpMode);
    }

    // Returns the same name given to the servlet in its @WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "Supp_Cust_Ledger";
    }

    /** Escapes a value for use inside a single-quoted SQL string literal. */
    private static String escapeSql(final String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
