/*
 * Builds a bank account statement for one account over a date range, or, for an rpMode outside 1
 * to 5 and 8, the search form that asks for the account, the dates and which date to filter on.
 * One SQL query unions six kinds of bank movement (receipts, banked cash, withdrawals, outgoing
 * and incoming transfers, and payment vouchers) into common columns, ordered by entry date or by
 * transaction date. An opening-balance row, one row per movement and a summary block are then
 * appended to a shared StringBuilder as an HTML table, an XML-like data block, JSON or CSV. The
 * builder, a translated title and the mode are finally handed to AppHelper.writeOutput.
 */
package app.finance;

import app.error.ConnectionException;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both URL patterns reach this one servlet, so the path with or without the .jsp suffix is served
 * the same way; the name matches the string returned by getServletInfo.
 */
@WebServlet(
        name = "Fin_BankStatement",
        urlPatterns = {"/Fin_BankStatement", "/Fin_BankStatement.jsp"})
public class BankStatementServlet extends BaseServlet {

    // Handles every request: after the session and module checks it fills sb according to rpMode
    // and always ends with writeOutput, so modes 4 and 5 pass an empty builder. @SneakyThrows lets
    // checked exceptions from the database wrappers propagate without a throws clause. The
    // ConnectionException thrown for a missing account also leaves the method before writeOutput
    // runs, so no statement output is produced in that case.
    @Override
    @SneakyThrows
    public void renderPage(
            HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings opts) {
        // Both checks run before any parameter is read or any query is issued; what happens when
        // either fails is decided inside AppHelper.
        AppHelper.checkSession(req, resp, opts, db);

        AppHelper.checkModuleAccess(req, opts, db, "38", true);

        // scriptName is used only by the search-form branch, to name the form and to build the id
        // of the element that the account picker clears.
        String scriptName = AppHelper.getScriptName(req);

        StringBuilder sb = new StringBuilder();

        // Selects the output: 1 writes an HTML table, 2 an XML-like data block, 3 JSON, 8 CSV; 4
        // and 5 write nothing; any other value renders the search form.
        int rpMode = AppHelper.getIntParam(req, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8:
                // Modes 1, 2, 3 and 8 share this whole branch; each output step below is guarded
                // by its own rpMode test, so exactly one format is written per request while the
                // query and the totals are shared.
                String bankAccID = AppHelper.getStringParam(req, "BankAccID");

                // A blank account ID stops the report with a translated message built from "Bank
                // Account" and "not provided", before any query runs.
                if (AppHelper.isBlank(bankAccID)) {
                    throw new ConnectionException(
                            AppHelper.translate(opts, "Bank Account")
                                    + " "
                                    + AppHelper.translate(opts, "not provided"));
                }

                // Escape backslashes and quotes before the ID goes into SQL string literals
                bankAccID = escapeSqlLiteral(bankAccID);

                int rc = 0;

                String rmsg = "";
                String rmsg2 = "";

                // Both bounds are escaped like the account ID because they are also spliced into
                // quoted SQL literals. The receipts branch compares against toDate with 23:59:59
                // appended, so receipts timed later on the final day still fall in range; the
                // other five branches compare against toDate as given. The same escaped strings
                // are shown in the HTML summary's date range.
                String fromDate = escapeSqlLiteral(AppHelper.startDate(req, opts));
                String toDate = escapeSqlLiteral(AppHelper.stopDate(req, opts));

                // UTD picks the date column each union branch filters on and the ORDER BY column:
                // TDate when 1, the entry-date DateTime otherwise, with the entry time DateTime_
                // breaking ties in both cases. Balance figures are written only when UTD is 0, so
                // any other value filters like entry date but shows no balances.
                int UTD = AppHelper.getIntParam(req, "UTD");
                // 1 = TransactionDate
                // 0 = EntryDate
                ResultSetWrapper bankAcc =
                        db.query(" select * from `bankacc`  where  `ID`='" + bankAccID + "'");
                // Only the first matching account row is read; its Currency, OpeningBal and
                // descriptive columns serve every output format.
                bankAcc.next();

                // Currency is passed to opts.getCurrencyHtmlEntityAt for the symbol shown with
                // amounts, and is written as a number in the XML, JSON and CSV totals.
                int currency = bankAcc.getInt("Currency");

                // Starts as the account's stored opening balance and is replaced further down by
                // the stored balance of the first transaction in range when that transaction has a
                // positive BLTID.
                double openingBal = bankAcc.getRoundedDouble("OpeningBal");
                // Translated label of the opening row, written in every format as that row's
                // Description.
                String openingBalS =
                        AppHelper.translate(opts, "Opening")
                                + " "
                                + AppHelper.translate(opts, "Balance");

                // descx is an unclosed CONCAT fragment; the append further down adds the depositor
                // part, the closing parenthesis and the Description alias. ifnull keeps a null
                // BankDate from turning the whole MySQL CONCAT into NULL: receipt 12 with no
                // BankDate and depositor X gives "Reciept: 12 (Paid to Bank ) By X".
                String descx = " CONCAT('Reciept: ',`ID`,' (Paid to Bank ',ifnull(`BankDate`,''),')' ";
                // Each of these fragments becomes the Description column of one union branch.
                // MySQL CONCAT yields NULL when any argument is NULL, so a null Depositor, Notes,
                // Beneficiary, Receiver or Purpose gives that row a null Description.
                String descx2 =
                        " CONCAT('Cash Deposit(',`ID`,') By ',`Depositor`,'/',`Notes`) as `Description` ";
                String descx3 =
                        " CONCAT('Transfer OUT(',`ID`,') ',`Notes`) as `Description` ";
                String descx4 =
                        " CONCAT('Transfer IN (',`ID`,') ',`Notes`) as `Description` ";
                String descx5 =
                        " CONCAT('Withdrawal(',`ID`,') By ',`Beneficiary`,'/',`Notes`) as `Description` ";
                String descx6 =
                        " CONCAT('Payment Voucher(',`ID`,') To ',`Receiver`,'/',`Purpose`) as `Description` ";

                // Completes descx with ' By ' and BankDepositor, then closes the CONCAT and adds
                // the alias, so descx is only valid in the query after this append.
                descx += " ,' By ',`BankDepositor`) as `Description` ";
                // Every branch yields the same eleven columns in the same order (BLTID, BLTType,
                // ID, DateTime as entry date, DateTime_ as entry time, TDate as transaction date,
                // Description, RefNo, Debit, Credit, Balance) because UNION matches columns by
                // position. Receipts take entry date and time from DateLastEdited, vouchers from
                // DateRegistered and DateRegistered_. Receipts, banked cash and Type 0 transfers
                // fill Credit; withdrawals, Type 1 transfers and vouchers fill Debit; the other
                // column is 0. Balance is each record's stored BCurrentBal, not a sum computed
                // here. Plain UNION drops rows identical in every column.
                ResultSetWrapper main =
                        db.query(
                                " select * from (  "
                                        + " select "
                                        + "`BLTID`,`BLTType`,`ID`,Date(`DateLastEdited`) as `DateTime`,Time(`DateLastEdited`) as `DateTime_`, "
                                        + " `DateTime` as `TDate`,  "
                                        + descx
                                        + ", `RefNo`, "
                                        + " 0 as `Debit`,  `Amount` as  `Credit`, "
                                        + " `BCurrentBal` as `Balance`  "
                                        + " from `receipts` where `BankAccID`=  '"
                                        + bankAccID
                                        + "' and "
                                        + ((UTD == 1) ? "`DateTime`" : "`DateLastEdited`")
                                        + " BETWEEN '"
                                        + fromDate
                                        + "'  and '"
                                        + toDate
                                        + " 23:59:59'"
                                        + " Union "
                                        + " select `BLTID`,`BLTType`,`ID`,`DateTime`,`DateTime_`, `DateDeposited` as `TDate`,  "
                                        + descx2
                                        + ", `RefNo`, "
                                        + " 0 as `Debit`,  `Amount` as  `Credit`,`BCurrentBal` as `Balance` "
                                        + " from `bankedcash` where `BankAccID`= '"
                                        + bankAccID
                                        + "' and "
                                        + ((UTD == 1) ? "`DateDeposited`" : "`DateTime`")
                                        + " BETWEEN '"
                                        + fromDate
                                        + "'  and '"
                                        + toDate
                                        + "'"
                                        + " Union "
                                        + " select `BLTID`,`BLTType`, `ID`,`DateTime`,`DateTime_`, `DateWithDrawn` as `TDate`,  "
                                        + descx5
                                        + ", `RefNo`, `Amount` as `Debit`,  0 as  `Credit`, `BCurrentBal` as `Balance` "
                                        + " from `bankwithdraws` where `BankAccID`= '"
                                        + bankAccID
                                        + "' and "
                                        + ((UTD == 1) ? "`DateWithDrawn`" : "`DateTime`")
                                        + " BETWEEN '"
                                        + fromDate
                                        + "'  and '"
                                        + toDate
                                        + "'"
                                        + " Union "
                                        + " select  `BLTID`,`BLTType`,`ID`,`DateTime`,`DateTime_`, `DateTransfered` as `TDate`,  "
                                        + descx3
                                        + ", `RefNo`, `Amount` as `Debit`,  0 as  `Credit`, `BCurrentBal` as `Balance` "
                                        + " from `banktransfers` where `Type`=1 and `BankAccID`= '"
                                        + bankAccID
                                        + "' and "
                                        + ((UTD == 1) ? "`DateTransfered`" : "`DateTime`")
                                        + " BETWEEN '"
                                        + fromDate
                                        + "'  and '"
                                        + toDate
                                        + "'"
                                        + " Union "
                                        + " select  `BLTID`,`BLTType`,`ID`,`DateTime`,`DateTime_`, `DateTransfered` as `TDate`,  "
                                        + descx4
                                        + ", `RefNo`, 0 as `Debit`,  `Amount` as  `Credit`,`BCurrentBal` as `Balance` "
                                        + " from `banktransfers` where `Type`=0 and `BankAccID`= '"
                                        + bankAccID
                                        + "' and "
                                        + ((UTD == 1) ? "`DateTransfered`" : "`DateTime`")
                                        + " BETWEEN '"
                                        + fromDate
                                        + "'  and '"
                                        + toDate
                                        + "'"
                                        + " Union "
                                        + " select "
                                        + "`BLTID`,`BLTType`, `ID`,`DateRegistered` as `DateTime`,`DateRegistered_` as `DateTime_`,  `Date` as `TDate`,  "
                                        + descx6
                                        + ", `BankInfo` as `RefNo`, "
                                        + " `Amount` as `Debit`,  0 as  `Credit`, `BCurrentBal` as `Balance`  "
                                        + " from `pvoucher` where `BankAccID`= '"
                                        + bankAccID
                                        + "' and "
                                        + ((UTD == 1) ? "`Date`" : "`DateRegistered`")
                                        + " BETWEEN '"
                                        + fromDate
                                        + "'  and '"
                                        + toDate
                                        + "'"
                                        + " ) as `Data` order by `Data`."
                                        + ((UTD == 1) ? "`TDate`" : "`DateTime`")
                                        + " ASC,"
                                        + "`Data`.`DateTime_` ASC");

                // trec numbers the rows written, with the opening-balance row as 1, so the first
                // transaction gets SN 2 and the count shown in the totals is the number of
                // transactions plus one; three transactions report 4.
                int trec = 0;
                int drec = 0;
                // Sums of the rounded Debit and Credit of every row in range, for example debits
                // of 10.50 and 4.25 give totalD 14.75; the opening balance is never added to
                // either.
                double totalD = 0d;
                double totalC = 0d;

                double totalD_C = 0d;

                String rclass = null;
                Object ref = null;
                // The HTML header has a Balance column only when UTD is 0, matching the balance
                // cells that the opening row and the transaction rows write under the same
                // condition.
                if (rpMode == 1) {
                    AppHelper.appendText(
                            sb,
                            "<div  class=\"scrolldiv table-responsive\">"
                                    + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                    + "<thead><tr><th st=\"3\">"
                                    + AppHelper.translate(opts, "Entry Date")
                                    + "</th>"
                                    + "<th st=\"3\">"
                                    + AppHelper.translate(opts, "Transaction Date")
                                    + "</th>"
                                    + "<th st=\"0\">"
                                    + AppHelper.translate(opts, "Description")
                                    + "</th>"
                                    + "<th st=\"0\">"
                                    + AppHelper.translate(opts, "Ref No")
                                    + "</th>"
                                    + "<th st=\"2\">"
                                    + AppHelper.translate(opts, "Debit")
                                    + "</th>"
                                    + "<th st=\"2\">"
                                    + AppHelper.translate(opts, "Credit")
                                    + "</th>"
                                    + ((UTD == 0)
                                            ? "<th st=\"2\">"
                                                    + AppHelper.translate(opts, "Balance")
                                                    + "</th>"
                                            : "")
                                    + "</tr>"
                                    + "</thead>"
                                    + "<tbody>");
                }

                if (rpMode == 2) {
                    // Opens the data block; the matching closing tag is appended after the Totals
                    // element.
                    AppHelper.appendText(sb, "<data>");
                }
                if (rpMode == 3) // data
                {
                    // Opens the JSON object and its records array; both are closed in the totals
                    // step, which appends the summary fields after the records.
                    AppHelper.appendText(sb, "{\"status\":\"1\",\"records\":[");
                }

                if (rpMode == 8) // csv
                {
                    // The CSV header lists Date (the transaction date) before EntryDate, the
                    // reverse of the HTML column order, and the rows follow it; Balance is listed
                    // only when UTD is 0, giving eight columns or seven.
                    AppHelper.appendText(
                            sb,
                            "Date,"
                                    + "EntryDate,"
                                    + "Description,RefNo,Debit,Credit,"
                                    + ((UTD == 0) ? "Balance," : "")
                                    + "class");
                    AppHelper.appendText(sb, "\n");
                }

                // The opening balance is read back from the source record of the first transaction
                if (main.next() && main.getInt("BLTID") > 0) {
                    int nextID = main.getInt("BLTID");
                    // BLTType names the source table of that first record: 2 receipts, 5
                    // bankedcash, 6 bankwithdraws, 8 and 9 banktransfers, 10 pvoucher.
                    int btype = main.getInt("BLTType");
                    String stable = "";
                    switch (btype) {
                        case 2:
                            stable = "receipts";
                            break;
                        case 6:
                            stable = "bankwithdraws";
                            break;
                        case 8:
                        case 9:
                            stable = "banktransfers";
                            break;
                        case 5:
                            stable = "bankedcash";
                            break;
                        case 10:
                            stable = "pvoucher";
                            break;
                    }
                    // The record is looked up with its BLTID as the table ID together with the
                    // same escaped account ID; nextID is an int, so it is spliced without quotes.
                    ResultSetWrapper bbal =
                            db.query(
                                    "select  `BCurrentBal` from `"
                                            + stable
                                            + "` where `ID`="
                                            + nextID
                                            + " and `BankAccID`='"
                                            + bankAccID
                                            + "'");
                    bbal.next();
                    // The stored balance of that record becomes openingBal, which then drives the
                    // opening row, the brought-forward figure and the starting value of bal.
                    openingBal = bbal.getRoundedDouble("BCurrentBal");
                    bbal.refreshRows();
                }

                // Rewinds main so the loop below starts from the first transaction again; without
                // it the row already read for the opening balance would be missing from the
                // statement and from the totals.
                main.beforeFirst();
                // A negative balance gets the red class; zero and positive balances get green.
                rclass = (openingBal < 0) ? "red" : "green";
                // The opening row always takes serial number 1, even in the HTML and XML cases
                // where it is not written because UTD is not 0.
                trec += 1;
                // The HTML opening row is written only when UTD is 0; its Debit and Credit cells
                // are empty, and its balance cell stays empty when openingBal is exactly 0.
                if (rpMode == 1 && UTD == 0) {
                    AppHelper.appendText(
                            sb,
                            "<tr><td></td>"
                                    + "<td></td>"
                                    + "<td>"
                                    + openingBalS
                                    + "</td>"
                                    + ""
                                    + "\t          <td></td>"
                                    + "\t\t  <td class=\"red\"></td> \n"
                                    + "<td class=\"green\"></td> \n"
                                    + "<td class=\""
                                    + rclass
                                    + "\">"
                                    + ((openingBal != 0)
                                            ? AppHelper.formatAmountSymbol(
                                                    openingBal, opts.getCurrencyHtmlEntityAt(currency))
                                            : "")
                                    + "</td>   "
                                    + "</tr>");
                }
                // The XML opening row is likewise written only when UTD is 0; a zero balance is
                // written as "0" instead of being left empty as in HTML.
                if (rpMode == 2 && UTD == 0) {
                    AppHelper.appendText(
                            sb,
                            "<Result SN=\"" + trec + "\" "
                                    + "Date=\"\" "
                                    + "EntryDate=\"\" "
                                    + "Description=\"" + AppHelper.escapeHtml(openingBalS) + "\" "
                                    + "RefNo=\"\" "
                                    + "Debit=\"\" "
                                    + "Credit=\"\" "
                                    + ((UTD == 0)
                                            ? "Balance=\""
                                                    + ((openingBal != 0)
                                                            ? AppHelper.formatAmountSymbol(
                                                                    openingBal,
                                                                    opts.getCurrencyHtmlEntityAt(currency))
                                                            : "0")
                                                    + "\" "
                                            : "")
                                    + "class=\""
                                    + rclass
                                    + "\" "
                                    + "/>"
                                    + "\t");
                }
                // The JSON opening row is written for either UTD value and is always the first
                // record, so with trec equal to 1 it gets no leading comma and every later record
                // starts with one.
                if (rpMode == 3) // Json
                {
                    AppHelper.appendText(
                            sb,
                            "" + (trec == 1 ? "" : ",") + "{" + "\"SN\":\"" + trec + "\" "
                                    + ",\"Date\":\"\" "
                                    + ",\"EntryDate\":\"\" "
                                    + ",\"Description\":\"" + AppHelper.escapeJson(openingBalS) + "\" "
                                    + ",\"RefNo\":\"\" "
                                    + ",\"Debit\":\"\" "
                                    + ",\"Credit\":\"\""
                                    + ((UTD == 0)
                                            ? ",\"Balance\":\""
                                                    + ((openingBal != 0)
                                                            ? AppHelper.formatAmountSymbol(
                                                                    openingBal,
                                                                    opts.getCurrencyHtmlEntityAt(currency))
                                                            : "0")
                                                    + "\" "
                                            : "")
                                    + ",\"class\":\""
                                    + rclass
                                    + "\" ");
                    AppHelper.appendText(sb, "}");
                }

                if (rpMode == 8) // csv
                {
                    // CSV opening row, written for either UTD value. Traced for UTD 0: two empty
                    // date fields, the escaped label, three empty fields for RefNo, Debit and
                    // Credit, the quoted balance, then the class, matching the eight header
                    // columns; for UTD 1 the balance field drops out, matching seven. The balance
                    // is the raw double, such as 1250.5, not a formatted amount.
                    AppHelper.appendText(
                            sb,
                            ",,"
                                    + AppHelper.escapeCsvField(openingBalS)
                                    + ","
                                    + ","
                                    + ","
                                    + ((UTD == 0)
                                            ? ",\"" + ((openingBal != 0) ? openingBal : "0") + "\""
                                            : "")
                                    + ","
                                    + rclass);

                    AppHelper.appendText(sb, "\n");
                }

                // bal starts at the opening balance so that, with no rows in range, the
                // carried-down figure equals the brought-forward one.
                double bal = openingBal;
                // Each row adds its rounded amounts to the totals and takes its stored Balance as
                // the new bal, so after the loop bal holds the balance of the last row in the
                // chosen date order.
                while (main.next()) {
                    trec += 1;

                    totalC += main.getRoundedDouble("Credit");
                    totalD += main.getRoundedDouble("Debit");

                    bal = main.getRoundedDouble("Balance");
                    // The colour follows the row's own stored balance, not the running totals.
                    rclass = (bal < 0) ? "red" : "green";

                    // HTML row: entry date then transaction date, both formatted with the row's
                    // entry time DateTime_; Description and RefNo are HTML-escaped, amounts carry
                    // the account's currency symbol, and the Balance cell appears only when UTD is
                    // 0.
                    if (rpMode == 1) {
                        AppHelper.appendText(
                                sb,
                                "<tr><td>"
                                        + AppHelper.formatDisplayDate(
                                        opts.timeZoneOffset,
                                        opts.getDateFormat(),
                                        main.getString("DateTime"),
                                        main.getString("DateTime_"))
                                        + "</td>"
                                        + "<td>"
                                        + AppHelper.formatDisplayDate(
                                        opts.timeZoneOffset,
                                        opts.getDateFormat(),
                                        main.getString("TDate"),
                                        main.getString("DateTime_"))
                                        + "</td>"
                                        + "<td>"
                                        + AppHelper.escapeHtml(main.getString("Description"))
                                        + "</td>"
                                        + "<td>"
                                        + AppHelper.escapeHtml(main.getString("RefNo"))
                                        + "</td>"
                                        + "<td class=\"red\">"
                                        + AppHelper.formatAmountSymbol(
                                                main.getRoundedDouble("Debit"),
                                                opts.getCurrencyHtmlEntityAt(currency))
                                        + "</td> \n"
                                        + "<td class=\"green\">"
                                        + AppHelper.formatAmountSymbol(
                                        main.getRoundedDouble("Credit"), opts.getCurrencyHtmlEntityAt(currency))
                                        + "</td> \n"
                                        + ((UTD == 0)
                                        ? "<td class=\""
                                                + rclass
                                                + "\">"
                                                + AppHelper.formatAmountSymbol(
                                                main.getRoundedDouble("Balance"), opts.getCurrencyHtmlEntityAt(currency))
                                                + "</td>   "
                                        : "")
                                        + "</tr>");
                    }

                    // XML row: Date is the transaction date and EntryDate the entry date; amounts
                    // are plain digits with two decimals rather than carrying a currency symbol.
                    if (rpMode == 2) {
                        AppHelper.appendText(
                                sb,
                                "<Result SN=\"" + trec + "\" "
                                        + "Date=\""
                                        + AppHelper.formatDisplayDate(
                                        opts.timeZoneOffset,
                                        opts.getDateFormat(),
                                        main.getString("TDate"),
                                        main.getString("DateTime_"))
                                        + "\" "
                                        + "EntryDate=\""
                                        + AppHelper.formatDisplayDate(
                                        opts.timeZoneOffset,
                                        opts.getDateFormat(),
                                        main.getString("DateTime"),
                                        main.getString("DateTime_"))
                                        + "\" "
                                        + "Description=\""
                                        + AppHelper.escapeHtml(main.getString("Description"))
                                        + "\" "
                                        + "RefNo=\""
                                        + AppHelper.escapeHtml(main.getString("RefNo"))
                                        + "\" "
                                        + "Debit=\""
                                        + AppHelper.formatAmountDigits(main.getRoundedDouble("Debit"), 2)
                                        + "\" "
                                        + "Credit=\""
                                        + AppHelper.formatAmountDigits(main.getRoundedDouble("Credit"), 2)
                                        + "\" "
                                        + ((UTD == 0)
                                        ? "Balance=\""
                                                + AppHelper.formatAmountDigits(
                                                main.getRoundedDouble("Balance"), 2)
                                                + "\" "
                                        : "")
                                        + "class=\""
                                        + rclass
                                        + "\" "
                                        + "/>"
                                        + "\t");
                    }

                    // JSON row with the same fields as the XML row, escaped with escapeJson
                    // instead of escapeHtml; trec is at least 2 here, so every transaction record
                    // is preceded by a comma.
                    if (rpMode == 3) // json
                    {
                        AppHelper.appendText(
                                sb,
                                "" + (trec == 1 ? "" : ",") + "{" + "\"SN\":\"" + trec + "\" "
                                        + ",\"Date\":\""
                                        + AppHelper.formatDisplayDate(
                                        opts.timeZoneOffset,
                                        opts.getDateFormat(),
                                        main.getString("TDate"),
                                        main.getString("DateTime_"))
                                        + "\" "
                                        + ",\"EntryDate\":\""
                                        + AppHelper.formatDisplayDate(
                                        opts.timeZoneOffset,
                                        opts.getDateFormat(),
                                        main.getString("DateTime"),
                                        main.getString("DateTime_"))
                                        + "\" "
                                        + ",\"Description\":\""
                                        + AppHelper.escapeJson(main.getString("Description"))
                                        + "\" "
                                        + ",\"RefNo\":\""
                                        + AppHelper.escapeJson(main.getString("RefNo"))
                                        + "\" "
                                        + ",\"Debit\":\""
                                        + AppHelper.formatAmountDigits(main.getRoundedDouble("Debit"), 2)
                                        + "\" "
                                        + ",\"Credit\":\""
                                        + AppHelper.formatAmountDigits(main.getRoundedDouble("Credit"), 2)
                                        + "\" "
                                        + ((UTD == 0)
                                        ? ",\"Balance\":\""
                                                + AppHelper.formatAmountDigits(
                                                main.getRoundedDouble("Balance"), 2)
                                                + "\" "
                                        : "")
                                        + ",\"class\":\""
                                        + rclass
                                        + "\" ");
                        AppHelper.appendText(sb, "}");
                    }

                    // CSV row: text fields go through escapeCsvField, while dates and the rounded
                    // doubles are written as they are, so a debit of 10.5 appears as 10.5 rather
                    // than 10.50.
                    if (rpMode == 8) // csv
                    {
                        AppHelper.appendText(
                                sb,
                                AppHelper.formatDisplayDate(
                                        opts.timeZoneOffset,
                                        opts.getDateFormat(),
                                        main.getString("TDate"),
                                        main.getString("DateTime_"))
                                        + ","
                                        + AppHelper.formatDisplayDate(
                                        opts.timeZoneOffset,
                                        opts.getDateFormat(),
                                        main.getString("DateTime"),
                                        main.getString("DateTime_"))
                                        + ","
                                        + AppHelper.escapeCsvField(main.getString("Description"))
                                        + ","
                                        + AppHelper.escapeCsvField(main.getString("RefNo"))
                                        + ","
                                        + main.getRoundedDouble("Debit")
                                        + ","
                                        + main.getRoundedDouble("Credit")
                                        + ((UTD == 0) ? ("," + main.getRoundedDouble("Balance")) : "")
                                        + ","
                                        + rclass);

                        AppHelper.appendText(sb, "\n");
                    }
                }
                // HTML summary: account details, the requested date range, the brought-forward
                // balance only when UTD is 0 and openingBal is not 0, the row count, debit and
                // credit totals, and the carried-down balance only when UTD is 0.
                if (rpMode == 1) {
                    // Closes the scrolling transaction table before the two summary tables are
                    // appended.
                    AppHelper.appendText(sb, "</tbody></table></div>");
                    AppHelper.appendText(
                            sb,
                            "<div class=\"col-sm-6\" >"
                                    + "          <table class=\"table table-condensed table-striped table-hover\" >"
                                    + "<tr><td>"
                                    + AppHelper.translate(opts, "Bank Account")
                                    + "-ID"
                                    + ":</td>"
                                    + "<td>"
                                    + bankAcc.getString("ID")
                                    + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>"
                                    + AppHelper.translate(opts, "Account Number")
                                    + ":</td>"
                                    + "<td>"
                                    + AppHelper.escapeHtml(bankAcc.getString("AccNumber"))
                                    + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>"
                                    + AppHelper.translate(opts, "Bank Name")
                                    + ":</td>"
                                    + "<td>"
                                    + AppHelper.escapeHtml(bankAcc.getString("BankName"))
                                    + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>"
                                    + AppHelper.translate(opts, "Account Type")
                                    + ":</td>"
                                    + "<td>"
                                    + AppHelper.escapeHtml(bankAcc.getString("AccType"))
                                    + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>"
                                    + AppHelper.translate(opts, "Account Name")
                                    + ":</td>"
                                    + "<td>"
                                    + AppHelper.escapeHtml(bankAcc.getString("AccName"))
                                    + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>"
                                    + AppHelper.translate(opts, "Currency")
                                    + ":</td>"
                                    + "<td>"
                                    + opts.getCurrencyHtmlEntityAt(bankAcc.getInt("Currency"))
                                    + "</td>"
                                    + "</tr>"
                                    + "</table>"
                                    + "</div>"
                                    + "<div class=\"col-sm-6\" >"
                                    + "          <table class=\"table table-condensed table-striped table-hover\" >"
                                    + "<tr>"
                                    + "<td    >"
                                    + AppHelper.translate(opts, "Duration of time")
                                    + ":</td>"
                                    + "<td class=\"bold\" >"
                                    + AppHelper.formatDisplayDate(
                                    opts.timeZoneOffset, opts.getDateFormat(), fromDate, "")
                                    + "  TO  "
                                    + AppHelper.formatDisplayDate(
                                    opts.timeZoneOffset, opts.getDateFormat(), toDate, "")
                                    + "</td>"
                                    + "</tr>"
                                    + ((UTD == 0 && openingBal != 0)
                                            ? ("             <tr><td>"
                                                    + AppHelper.translate(opts, "Balance")
                                                    + " "
                                                    + AppHelper.translate(opts, "Brought Forward")
                                                    + ":</td>"
                                                    + "<td class=\"bold\" >"
                                                    + AppHelper.formatAmountSymbol(openingBal, opts.getCurrencyHtmlEntityAt(currency))
                                                    + "</td>"
                                                    + "</tr>")
                                            : "")
                                    + "<tr>"
                                    + "<td    >"
                                    + AppHelper.translate(opts, "Total")
                                    + " "
                                    + AppHelper.translate(opts, "Transactions")
                                    + ":</td>"
                                    + "<td class=\"bold\" >"
                                    + AppHelper.formatCount(trec)
                                    + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>"
                                    + AppHelper.translate(opts, "Total")
                                    + " "
                                    + AppHelper.translate(opts, "Debit")
                                    + ":</td>"
                                    + "<td class=\"bold\" >"
                                    + AppHelper.formatAmountSymbol(totalD, opts.getCurrencyHtmlEntityAt(currency))
                                    + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>"
                                    + AppHelper.translate(opts, "Total")
                                    + " "
                                    + AppHelper.translate(opts, "Credit")
                                    + ":</td>"
                                    + "<td class=\"bold\" >"
                                    + AppHelper.formatAmountSymbol(totalC, opts.getCurrencyHtmlEntityAt(currency))
                                    + "</td>"
                                    + "</tr>"
                                    + (UTD == 0
                                            ? ("<tr><td>"
                                                    + AppHelper.translate(opts, "Balance")
                                                    + " "
                                                    + AppHelper.translate(opts, "Carried Down")
                                                    + ":</td>"
                                                    + "<td class=\"bold\" >"
                                                    + AppHelper.formatAmountSymbol(bal, opts.getCurrencyHtmlEntityAt(currency))
                                                    + "</td>"
                                                    + "</tr>")
                                            : "")
                                    + "</table>"
                                    + "</div>");
                }

                // Totals element: amounts use two-decimal digits, Currency is the account's
                // numeric currency value and CurrencySymbol its HTML entity; the balance
                // attributes appear only when UTD is 0, and the text fields are HTML-escaped apart
                // from the account ID.
                if (rpMode == 2) {
                    AppHelper.appendText(
                            sb,
                            "<Totals \n"
                                    + (UTD == 0
                                                    ? " \t\tbaalancebroughtforward=\""
                                                            + AppHelper.formatAmountDigits(openingBal, 2)
                                                            + "\" "
                                                    : "")
                                    + " \t\tTotalTransactions=\""
                                    + AppHelper.formatCount(trec)
                                    + "\" "
                                    + "      totaldebit=\""
                                    + AppHelper.formatAmountDigits(totalD, 2)
                                    + "\" "
                                    + "      totalcredit=\""
                                    + AppHelper.formatAmountDigits(totalC, 2)
                                    + "\" "
                                    + (UTD == 0
                                                    ? "      balancec_d=\""
                                                            + AppHelper.formatAmountDigits(bal, 2)
                                                            + "\" "
                                                    : "")
                                    + "      Currency=\""
                                    + currency
                                    + "\" "
                                    + "      CurrencySymbol=\""
                                    + opts.getCurrencyHtmlEntityAt(currency)
                                    + "\" "
                                    + "BankAccountID=\""
                                    + bankAcc.getString("ID")
                                    + "\" "
                                    + "AccountNumber=\""
                                    + AppHelper.escapeHtml(bankAcc.getString("AccNumber"))
                                    + "\" "
                                    + "BankName=\""
                                    + AppHelper.escapeHtml(bankAcc.getString("BankName"))
                                    + "\" "
                                    + "AccountName=\""
                                    + AppHelper.escapeHtml(bankAcc.getString("AccName"))
                                    + "\" "
                                    + " />");
                    AppHelper.appendText(sb, "</data>");
                }
                // Closes the records array and appends the summary fields to the same object;
                // recordcount and TotalTransactions both come from trec, the second passed through
                // formatCount.
                if (rpMode == 3) // json data
                {
                    AppHelper.appendText(
                            sb,
                            "],\"recordcount\":\""
                                    + trec
                                    + "\" "
                                    + ""
                                    + (UTD == 0
                                            ? (",\"baalancebroughtforward\":\""
                                                    + AppHelper.formatAmountDigits(openingBal, 2)
                                                    + "\" ")
                                            : "")
                                    + ",\"TotalTransactions\":\""
                                    + AppHelper.formatCount(trec)
                                    + "\" "
                                    + ",\"totaldebit\":\""
                                    + AppHelper.formatAmountDigits(totalD, 2)
                                    + "\" "
                                    + ",\"totalcredit\":\""
                                    + AppHelper.formatAmountDigits(totalC, 2)
                                    + "\" "
                                    + (UTD == 0
                                                    ? (",\"balancec_d\":\""
                                                            + AppHelper.formatAmountDigits(bal, 2)
                                                            + "\" ")
                                                    : "")
                                    + ",\"Currency\":\""
                                    + currency
                                    + "\" "
                                    + ",\"CurrencySymbol\":\""
                                    + opts.getCurrencyHtmlEntityAt(currency)
                                    + "\" "
                                    + ",\"BankAccountID\":\""
                                    + bankAcc.getString("ID")
                                    + "\" "
                                    + ",\"AccountNumber\":\""
                                    + bankAcc.getString("AccNumber")
                                    + "\" "
                                    + ",\"BankName\":\""
                                    + AppHelper.escapeJson(bankAcc.getString("BankName"))
                                    + "\" "
                                    + ",\"AccountName\":\""
                                    + AppHelper.escapeJson(bankAcc.getString("AccName"))
                                    + "\" "
                                    + "}");
                }

                // The CSV summary is skipped when opts.headlessMode is set, leaving only the
                // header and the rows; otherwise each value follows a label and a comma and is
                // wrapped in double quotes.
                if (rpMode == 8 && !opts.headlessMode) // csv
                {
                    AppHelper.appendText(
                            sb,
                            "\nRecordCount:,"
                                    + trec
                                    + "\n"
                                    + (UTD == 0
                                                    ? ("baalancebroughtforward:,\""
                                                            + AppHelper.formatAmountDigits(openingBal, 2)
                                                            + "\"\n")
                                                    : "")
                                    + "TotalTransactions:,\""
                                    + AppHelper.formatCount(trec)
                                    + "\"\n"
                                    + "totaldebit:,\""
                                    + AppHelper.formatAmountDigits(totalD, 2)
                                    + "\"\n"
                                    + "totalcredit:,\""
                                    + AppHelper.formatAmountDigits(totalC, 2)
                                    + "\"\n"
                                    + (UTD == 0
                                                    ? ("balancec_d:,\""
                                                            + AppHelper.formatAmountDigits(bal, 2)
                                                            + "\"\n")
                                                    : "")
                                    + "Currency:,\""
                                    + currency
                                    + "\"\n"
                                    + "CurrencySymbol:,\""
                                    + opts.getCurrencyHtmlEntityAt(currency)
                                    + "\"\n"
                                    + "BankAccountID:,\""
                                    + bankAcc.getString("ID")
                                    + "\"\n"
                                    + "AccountNumber:,\""
                                    + bankAcc.getString("AccNumber")
                                    + "\"\n"
                                    + "BankName:,\""
                                    + bankAcc.getString("BankName")
                                    + "\"\n"
                                    + "AccountName:,\""
                                    + bankAcc.getString("AccName")
                                    + "\"\n"
                                    + "\n");
                }

                // Called on both wrappers once all output is built; neither main nor bankAcc is
                // read after this point.
                main.refreshRows();

                bankAcc.refreshRows();
                break;

            // Modes 4 and 5 reach the same break and leave sb empty, so writeOutput receives only
            // the title and the mode.
            case 4:

            case 5:
                break;

            default:
                // Search form: the account picker submits its choice as BankAccID and, on change,
                // empties the element whose id is scriptName followed by datatarget.
                AppHelper.searchBox(sb, opts, scriptName);

                AppHelper.writeBankAccountPicker(
                        sb,
                        opts,
                        "bankaccountpicker",
                        "BankAccID",
                        AppHelper.translate(opts, "Bank Account") + "-ID",
                        "onchangecallback", "$('#" + scriptName + "datatarget').empty();");

                AppHelper.appendDefaultDateRange(sb, opts);

                // Radio buttons for UTD with 0, the entry date, checked by default, so a report
                // run from this form filters on entry date and shows balances unless transaction
                // date is picked.
                AppHelper.appendFormRow(
                        sb,
                        opts,
                        AppHelper.translate(opts, "Date")
                                + " "
                                + AppHelper.translate(opts, "parameter")
                                + " "
                                + AppHelper.translate(opts, "to")
                                + " "
                                + AppHelper.translate(opts, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"UTD\" value=\"0\"  checked    />"
                                + AppHelper.translate(opts, "Entry Date")
                                + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                                + "<input rbig=\"1\" type=\"radio\" name=\"UTD\" value=\"1\"  />"
                                + AppHelper.translate(opts, "Transaction Date"));

                // Closes the form begun by searchBox; it is given mode 4, one of the values this
                // method answers with an empty builder.
                AppHelper.searchBoxFooterWithMode(sb, opts, scriptName, 4);
                break;
        }

        // Every mode ends here with the translated title "Bank Account Statement", the filled or
        // empty builder and rpMode.
        AppHelper.writeOutput(
                req,
                resp,
                db,
                opts,
                AppHelper.translate(opts, "Bank Account")
                        + " "
                        + AppHelper.translate(opts, "Statement"),
                sb,
                rpMode);
    }

    // Doubles each backslash and each single quote, so a'b\c becomes a''b\\c; null passes through
    // as null.
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // Returns the same string as the servlet name in the @WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "Fin_BankStatement";
    }
}
