/*
 * Builds a petty-cash ledger for one user and returns it as an HTML table, an XML-like document,
 * JSON or CSV, depending on the rpMode request parameter. For any rpMode other than 1, 2, 3, 4, 5
 * and 8, it instead shows a summary of the user's account and a search form that posts back with
 * rpMode 1 into a target div. In the report modes it first reads the last entry before the start
 * date to get an opening balance. It then streams the entries between the start and stop dates in
 * time order, keeping running totals that end up in a footer or summary block. Every mode appends
 * to one StringBuilder, which writeOutput sends out at the end.
 */
package app.pettycash;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.Currency;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the servlet to two URL patterns, with and without the .jsp suffix, so both forms of the
 * path reach the same handler.
 */
@WebServlet(name = "Fin_PettyCashLedger", urlPatterns = {"/Fin_PettyCashLedger", "/Fin_PettyCashLedger.jsp"})
public class PettyCashLedgerServlet extends BaseServlet {

    // Produces the whole response body for every mode. The session and module-access checks run
    // first, then the user to report on is resolved, then one switch branch fills htmlData. The
    // final writeOutput call receives rpMode so it can tell which format it was given.
    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db, final SessionSettings session) {
        // The session check comes before the module-access check because the access test reads
        // permissions from the session.
        AppHelper.checkSession(request, response, session, db);
        //security
        AppHelper.checkModuleAccess2(request, session, db, "501,502", true);
        //end security
        final String formName = AppHelper.getScriptName(request);
        final StringBuilder htmlData = new StringBuilder();
        // 1 is HTML, 2 is XML-like, 3 is JSON, 8 is CSV. 4 and 5 produce nothing, and any other
        // value renders the summary and search form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        int userId = session.getUserId();
        // Only a session with access 501 may view another user's ledger. Everyone else always gets
        // their own userId, whatever ID the request carries.
        if (session.isAccessAllowed(501) && AppHelper.isValidId(AppHelper.getRequestValue(request, "ID"))) {
            userId = AppHelper.getIntParam(request, "ID");
            // An ID that passes isValidId but parses to 0 falls back to the session user rather
            // than querying user 0.
            if (userId == 0) {
                userId = session.getUserId();
            }
        }
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8: {
                // Edit and cancel links are offered only when the viewer is looking at their own
                // ledger, even if they can view other users.
                final boolean isOwnUser = userId == session.getUserId();
                String striptext = "";
                String html = "";
                final String CurCurrencyId = session.getCurrency() + "";
                // fdate and ldate are date strings that go into the SQL through escapeSqlLiteral
                // and are echoed raw in the XML, JSON and CSV totals.
                final String fdate = AppHelper.startDate(request, session);
                final String ldate = AppHelper.stopDate(request, session);
                // Per-currency columns appear only when this flag is 1 and the session is
                // multi-currency. The same combined test guards every per-currency block below.
                final boolean showeachcurrency = AppHelper.getIntParam(request, "showeachcurrency") == 1;
                // The map is created only in rpMode 1 with per-currency columns enabled. It is
                // read only under that same condition, so it stays null in every other case. Keys
                // are currency ids and values are CurrencyTotals.
                Map currencyTotals = null;
                //find prev balance brought forward
                double baalanceBroughtForward = 0;
                String prevbalLabel = "";
                {
                    // Takes the newest entry strictly before fdate, using DateTime_ as the
                    // tiebreak within the same DateTime. Its stored CurrentBal becomes the opening
                    // balance. Debit and credit are the amount times ToGCRate, split on Type 2
                    // being a debit.
                    final ResultSetWrapper rs = db.query(" select `ID`,`Type`, `DateTime`,`DateTime_`, `Date`, `Purpose` as `Description`, `ID` as `RefNo`,IF(`Type`=2,`Amount`*`ToGCRate`,0) as `Debit`,IF(`Type`=2,0,`Amount`*`ToGCRate`) as `Credit`, `CurrentBal` as `Balance` "
                            + ", `Amount` as `DAmount`,`Currency`,IF(`Type`=2,0,1) as `IsCredit`, DATE_ADD(`DateTime`,INTERVAL " + session.getSettingOrZero("ExpenseEditLimit") + " DAY)>=UTC_TIMESTAMP() as `Editable`"
                            + " from `pettycashitem` where  `UserID`= '" + userId + "'  and `DateTime` <'" + escapeSqlLiteral(fdate) + "' "
                            + " order by `DateTime` DESC,`DateTime_` DESC limit 1");
                    // With no earlier entry, the opening balance stays 0 and the label stays
                    // empty. That later suppresses the brought-forward row and the summary line.
                    if (rs.next()) {
                        baalanceBroughtForward = rs.getRoundedDouble("Balance");
                        prevbalLabel = "Balance Brought Forward from " + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime"), rs.getString("DateTime_"));
                    }
                    rs.close();
                }
                // Selects the entries in the period, BETWEEN both dates inclusive, in ascending
                // time order. Editable is 1 while DateTime plus the ExpenseEditLimit setting in
                // days is not yet past UTC now.
                final ResultSetWrapper rs2 = db.query(" select `ID`,`Type`, `DateTime`,`DateTime_`, `Date`, `Purpose` as `Description`, `ID` as `RefNo`,IF(`Type`=2,`Amount`*`ToGCRate`,0) as `Debit`,IF(`Type`=2,0,`Amount`*`ToGCRate`) as `Credit`, `CurrentBal` as `Balance` "
                        + ", `Amount` as `DAmount`,`Currency`,IF(`Type`=2,0,1) as `IsCredit`, DATE_ADD(`DateTime`,INTERVAL " + session.getSettingOrZero("ExpenseEditLimit") + " DAY)>=UTC_TIMESTAMP() as `Editable`"
                        + " from `pettycashitem` where  `UserID`= '" + userId + "' and `DateTime` BETWEEN '" + escapeSqlLiteral(fdate) + "'  and '" + escapeSqlLiteral(ldate) + "'" + "  order by `DateTime` ASC,`DateTime_` ASC");
                // snx numbers the output records. It is also reported as the transaction count, so
                // a nonzero brought-forward row adds one to it.
                int snx = 0;
                int alternator = 0;
                double totalcredit = 0;
                double totaldebit = 0;
                // Starts at the opening balance and is overwritten with each row's stored Balance.
                // With no rows in the period, the carried-down balance therefore equals the
                // brought-forward balance.
                double balancec_d = baalanceBroughtForward;
                // Header cell st attributes give the table sorter a column type: 3 for the two
                // date columns, 0 for text and 2 for amount columns.
                if (rpMode == 1) {
                    AppHelper.appendText(htmlData, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th></th>"
                            + "<th st=\"3\">" + AppHelper.translate(session, "Entry Date") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Description") + "</th>"
                            + "<th st=\"3\">" + AppHelper.translate(session, "Value Date") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Ref No") + "</th>"
                            + "");
                    // Adds a Debit and a Credit header for each currency. The remove_c_ifempty
                    // class marks those columns for removal when they stay empty.
                    if (showeachcurrency && session.isMultiCurrency()) {
                        currencyTotals = new HashMap();
                        for (final Currency cur : session.currencies) {
                            // Currency id 0 is skipped here and in every later currency loop,
                            // which keeps the header, row and footer cell counts equal.
                            if (cur.getId() == 0) {
                                continue;
                            }
                            AppHelper.appendText(htmlData, "<th st=\"2\" class='remove_c_ifempty'>" + cur.getName() + " (Debit)</th>");
                            AppHelper.appendText(htmlData, "<th st=\"2\" class='remove_c_ifempty'>" + cur.getName() + " (Credit)</th>");
                        }
                    }
                    AppHelper.appendText(htmlData, "<th st=\"2\">" + AppHelper.translate(session, "Debit") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(session, "Credit") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(session, "Balance") + "</th>"
                            + "</tr>" + "</thead>"
                            + "<tbody>");
                }
                if (rpMode == 2) {
                    AppHelper.appendText(htmlData, "<data>");
                }
                if (rpMode == 3) {
                    // Opens the JSON object and records array. The closing bracket and the totals
                    // fields are appended after the loop.
                    AppHelper.appendText(htmlData, "{\"status\":\"1\",\"records\":[");
                }
                if (rpMode == 8) {
                    // The CSV header lists nine columns and each data line writes nine fields in
                    // the same order. Note that Date is the value date and DateEntry is the entry
                    // time.
                    AppHelper.appendText(htmlData, "ID,Date,DateEntry,Description,RefNo,Debit,Credit,Balance,class");
                    AppHelper.appendText(htmlData, "\n");
                }
                // The brought-forward pseudo-row is written only when the opening balance is
                // nonzero. An opening balance of exactly 0 gives no row and no increase in snx.
                if (baalanceBroughtForward != 0) {
                    ++snx;
                    // The colour class follows the sign of the balance: negative is red, and zero
                    // or positive is green.
                    striptext = (baalanceBroughtForward < 0) ? "red" : "green";
                    if (rpMode == 1) {
                        AppHelper.appendText(htmlData, "<tr><td></td><td></td><td>" + prevbalLabel + "</td>"
                                + "\t          <td></td>"
                                + "\t          <td></td>"
                                + "" + "");
                        // One empty cell pair per non-zero currency keeps this row aligned with
                        // the per-currency header columns.
                        if (showeachcurrency && session.isMultiCurrency()) {
                            for (final Currency cur2 : session.currencies) {
                                if (cur2.getId() == 0) {
                                    continue;
                                }
                                AppHelper.appendText(htmlData, "<td/><td/>");
                            }
                        }
                        AppHelper.appendText(htmlData, "\t\t  <td class=\"red\"></td> \n"
                                + "<td class=\"green\"></td> \n"
                                + "<td class=\"" + striptext + "\">" + AppHelper.formatAmountWithSymbol(baalanceBroughtForward, session.getCurrencyHtmlEntity()) + "</td>   "
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                        // The pseudo-row leaves ID, dates, RefNo, Debit and Credit empty and fills
                        // only Description and Balance.
                        AppHelper.appendText(htmlData, "<Result SN=\"" + snx + "\" " + "ID=\"" + "" + "\" \n" + "Date=\"" + "" + "\" \n" + "DateEntry=\"" + "" + "\" \n" + "Description=\"" + AppHelper.escapeAttribute(prevbalLabel) + "\" " + "RefNo=\"" + "" + "\" \n" + "Debit=\"" + "" + "\" \n" + "Credit=\"" + "" + "\"\n"
                                + "Balance=\"" + AppHelper.formatAmount(baalanceBroughtForward) + "\" "
                                + "class=\"" + striptext + "\" "
                                + "/>\t");
                    }
                    if (rpMode == 3) {
                        // A comma goes before every JSON record except the first. This works
                        // because snx is already incremented, so the first record of either kind
                        // sees snx equal to 1.
                        AppHelper.appendText(htmlData, (snx == 1) ? "" : ",");
                        AppHelper.appendText(htmlData, "{");
                        AppHelper.appendText(htmlData, "\"SN\":\"" + snx + "\" ");
                        AppHelper.appendText(htmlData, ",\"ID\":\"" + "" + "\" ");
                        AppHelper.appendText(htmlData, ",\"Date\":\"" + "" + "\" ");
                        AppHelper.appendText(htmlData, ",\"DateEntry\":\"" + "" + "\" ");
                        AppHelper.appendText(htmlData, ",\"Description\":\"" + AppHelper.escapeJsonString(prevbalLabel) + "\" ");
                        AppHelper.appendText(htmlData, ",\"RefNo\":\"" + "" + "\" ");
                        AppHelper.appendText(htmlData, ",\"Debit\":\"" + "" + "\" ");
                        AppHelper.appendText(htmlData, ",\"Credit\":\"" + "" + "\" ");
                        AppHelper.appendText(htmlData, ",\"Balance\":\"" + AppHelper.formatAmount(baalanceBroughtForward) + "\" ");
                        AppHelper.appendText(htmlData, ",\"class\":\"" + striptext + "\" ");
                        AppHelper.appendText(htmlData, "");
                        AppHelper.appendText(htmlData, "}");
                    }
                    if (rpMode == 8) {
                        // The three leading commas leave ID, Date and DateEntry empty. Debit,
                        // Credit and RefNo follow as empty fields, so the raw balance lands in the
                        // Balance column.
                        AppHelper.appendText(htmlData, ",,," + AppHelper.escapeCsv(prevbalLabel) + "," + "," + "," + "," + baalanceBroughtForward + "," + striptext);
                        AppHelper.appendText(htmlData, "\n");
                    }
                }
                int inter = 0;
                // Each row updates the running totals and the last balance before any format
                // branch, so the totals are the same whichever rpMode is rendering.
                while (rs2.next()) {
                    if (alternator == 1) {
                        alternator = 0;
                    } else {
                        alternator = 1;
                    }
                    ++snx;
                    // The totals add the converted Debit and Credit columns (Amount times
                    // ToGCRate), not the original DAmount. They are therefore in the session's
                    // currency.
                    totalcredit += rs2.getRoundedDouble("Credit");
                    totaldebit += rs2.getRoundedDouble("Debit");
                    // The balance comes from the stored CurrentBal, not from a sum here. For
                    // example, an opening balance of 100 and rows with balances 80 then 130 leave
                    // balancec_d at 130.
                    balancec_d = rs2.getRoundedDouble("Balance");
                    striptext = (balancec_d < 0) ? "red" : "green";
                    // Only debit entries (Type 2) that are still inside the edit window, on the
                    // viewer's own ledger, get edit and cancel links.
                    final boolean allowmodify = isOwnUser && rs2.getInt("Type") == 2 && rs2.getInt("Editable") == 1;
                    if (rpMode == 1) {
                        // The first cell holds the optional edit and cancel links, carrying the
                        // row ID to the edit and delete pages. The columns then follow the header
                        // order: entry date, escaped description, value date and RefNo.
                        AppHelper.appendText(htmlData, "<tr>"
                                + "<td>"
                                + ((allowmodify) ? (""
                                + "<a href=\"Fin_PettyCashEditFund.jsp?_durl=1&ID=" + rs2.getString("ID") + "\" "
                                + "                           title=\"" + AppHelper.translate(session, "Edit Petty Cash Entry") + ": ID=" + rs2.getString("ID") + "\" "
                                + "><i class=\"taskicon fa fa-pencil\"/></a>"
                                + "                      <a href=\"Fin_PettyCashDelFund.jsp?t=1&ID=" + rs2.getString("ID") + "\" "
                                + "                           title=\"" + AppHelper.translate(session, "Cancel this Petty Cash Entry") + ": ID=" + rs2.getString("ID") + "\" "
                                + "><i class=\"taskicon red fa fa-times \"  /></a>") : "")
                                + "</td>" + "<td>"
                                + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), rs2.getString("DateTime"), rs2.getString("DateTime_"))
                                + "</td>"
                                + "<td>" + AppHelper.escapeAttribute(rs2.getString("Description")) + "</td>"
                                + "<td>"
                                + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), rs2.getString("Date"), rs2.getString("DateTime_"))
                                + "</td>"
                                + "<td>" + rs2.getString("RefNo") + "</td>"
                                + "");
                        if (showeachcurrency && session.isMultiCurrency()) {
                            for (final Currency cur3 : session.currencies) {
                                if (cur3.getId() == 0) {
                                    continue;
                                }
                                // Among the per-currency cell pairs, only the pair for this row's
                                // currency gets a value. The original DAmount goes in the red cell
                                // for a debit (IsCredit 0) or the green cell for a credit.
                                if (rs2.getInt("Currency") == cur3.getId()) {
                                    AppHelper.appendText(htmlData, "<td class=\"red\">" + ((rs2.getInt("IsCredit") == 0) ? AppHelper.formatAmountWithSymbol(rs2.getRoundedDouble("DAmount"), session.getCurrencyHtmlEntityAt(rs2.getInt("Currency"))) : "") + "</td>"
                                            + "<td class=\"green\">" + ((rs2.getInt("IsCredit") == 1) ? AppHelper.formatAmountWithSymbol(rs2.getRoundedDouble("DAmount"), session.getCurrencyHtmlEntityAt(rs2.getInt("Currency"))) : "") + "</td>");
                                    // Creates a currency's totals on first use, so only currencies
                                    // that occur in the period get an entry in the map.
                                    CurrencyTotals total = (CurrencyTotals) currencyTotals.get(rs2.getInt("Currency"));
                                    if (total == null) {
                                        total = new CurrencyTotals(rs2.getInt("Currency"));
                                        currencyTotals.put(rs2.getInt("Currency"), total);
                                    }
                                    // Slot 1 collects debits and slot 2 collects credits. The
                                    // footer reads the same slots back with total(1) and total(2).
                                    if (rs2.getInt("IsCredit") == 0) {
                                        total.add(1, rs2.getRoundedDouble("DAmount"));
                                    } else {
                                        total.add(2, rs2.getRoundedDouble("DAmount"));
                                    }
                                } else {
                                    // Other currencies get two empty cells so each row keeps the
                                    // same column count as the header.
                                    AppHelper.appendText(htmlData, "<td/>");
                                    AppHelper.appendText(htmlData, "<td/>");
                                }
                            }
                        }
                        // These three cells show converted amounts in the session's currency
                        // symbol, unlike the per-currency cells, which use each currency's own
                        // symbol.
                        AppHelper.appendText(htmlData, "<td class=\"red\">" + AppHelper.formatAmountWithSymbol(rs2.getRoundedDouble("Debit"), session.getCurrencyHtmlEntity()) + "</td> \n"
                                + "<td class=\"green\">" + AppHelper.formatAmountWithSymbol(rs2.getRoundedDouble("Credit"), session.getCurrencyHtmlEntity()) + "</td> \n"
                                + "<td class=\"" + striptext + "\">" + AppHelper.formatAmountWithSymbol(rs2.getRoundedDouble("Balance"), session.getCurrencyHtmlEntity()) + "</td>   "
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                        AppHelper.appendText(htmlData, "<Result SN=\"" + snx + "\" "
                                + "ID=\"" + rs2.getString("ID") + "\" "
                                + "Date=\"" + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), rs2.getString("Date"), rs2.getString("DateTime_")) + "\" "
                                + "DateEntry=\"" + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), rs2.getString("DateTime"), rs2.getString("DateTime_")) + "\" "
                                + "Description=\"" + AppHelper.escapeAttribute(rs2.getString("Description")) + "\" "
                                + "RefNo=\"" + rs2.getString("RefNo") + "\" "
                                + "Debit=\"" + AppHelper.formatAmount(rs2.getRoundedDouble("Debit")) + "\" "
                                + "Credit=\"" + AppHelper.formatAmount(rs2.getRoundedDouble("Credit")) + "\" "
                                + "Balance=\"" + AppHelper.formatAmount(rs2.getRoundedDouble("Balance")) + "\" "
                                + "class=\"" + striptext + "\" "
                                + "/>\t");
                    }
                    if (rpMode == 3) {
                        // Uses the same first-record comma rule as the brought-forward record, so
                        // the records array stays valid JSON whether or not that pseudo-row was
                        // written.
                        AppHelper.appendText(htmlData, (snx == 1) ? "" : ",");
                        AppHelper.appendText(htmlData, "{");
                        AppHelper.appendText(htmlData, "\"SN\":\"" + snx + "\" ");
                        AppHelper.appendText(htmlData, ",\"ID\":\"" + rs2.getString("ID") + "\" ");
                        AppHelper.appendText(htmlData, ",\"Date\":\"" + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), rs2.getString("Date"), rs2.getString("DateTime_")) + "\" ");
                        AppHelper.appendText(htmlData, ",\"DateEntry\":\"" + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), rs2.getString("DateTime"), rs2.getString("DateTime_")) + "\" ");
                        AppHelper.appendText(htmlData, ",\"Description\":\"" + AppHelper.escapeJsonString(rs2.getString("Description")) + "\" ");
                        AppHelper.appendText(htmlData, ",\"RefNo\":\"" + rs2.getString("RefNo") + "\" ");
                        AppHelper.appendText(htmlData, ",\"Debit\":\"" + AppHelper.formatAmount(rs2.getRoundedDouble("Debit")) + "\" ");
                        AppHelper.appendText(htmlData, ",\"Credit\":\"" + AppHelper.formatAmount(rs2.getRoundedDouble("Credit")) + "\" ");
                        AppHelper.appendText(htmlData, ",\"Balance\":\"" + AppHelper.formatAmount(rs2.getRoundedDouble("Balance")) + "\" ");
                        AppHelper.appendText(htmlData, ",\"class\":\"" + striptext + "\" ");
                        AppHelper.appendText(htmlData, "");
                        AppHelper.appendText(htmlData, "}");
                    }
                    if (rpMode == 8) {
                        // Amounts go out as raw doubles, and only Description passes through
                        // escapeCsv.
                        AppHelper.appendText(htmlData, rs2.getString("ID") + "," + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), rs2.getString("Date"), rs2.getString("DateTime_")) + "," + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), rs2.getString("DateTime"), rs2.getString("DateTime_")) + "," + AppHelper.escapeCsv(rs2.getString("Description")) + "," + rs2.getString("RefNo") + "," + rs2.getRoundedDouble("Debit") + "," + rs2.getRoundedDouble("Credit") + "," + rs2.getRoundedDouble("Balance") + "," + striptext);
                        AppHelper.appendText(htmlData, "\n");
                    }
                }
                rs2.refreshRows();
                // The footer exists only with per-currency columns. Its five leading empty cells
                // line up with the links, entry date, description, value date and RefNo columns.
                if (rpMode == 1) {
                    AppHelper.appendText(htmlData, "</tbody>");
                    if (showeachcurrency && session.isMultiCurrency()) {
                        AppHelper.appendText(htmlData, "<tfoot><tr>");
                        AppHelper.appendText(htmlData, "<th/><th/><th/><th/><th/>");
                        for (final Currency cur2 : session.currencies) {
                            if (cur2.getId() == 0) {
                                continue;
                            }
                            // A currency with no entries in the period has no map entry. A fresh
                            // CurrencyTotals stands in for it, so its footer cells show its two
                            // totals without adding it to the map.
                            CurrencyTotals total2 = (CurrencyTotals) currencyTotals.get(cur2.getId());
                            if (total2 == null) {
                                total2 = new CurrencyTotals(cur2.getId());
                            }
                            AppHelper.appendText(htmlData, "<th class=\"red\">" + AppHelper.formatAmountWithSymbol(total2.total(1), session.getCurrencyHtmlEntityAt(cur2.getId())) + "</th>");
                            AppHelper.appendText(htmlData, "<th class=\"green\">" + AppHelper.formatAmountWithSymbol(total2.total(2), session.getCurrencyHtmlEntityAt(cur2.getId())) + "</th>");
                        }
                        AppHelper.appendText(htmlData, "<th class=\"red\">" + AppHelper.formatAmountWithSymbol(totaldebit, session.getCurrencyHtmlEntity()) + "</th>"
                                + "<th class=\"green\">" + AppHelper.formatAmountWithSymbol(totalcredit, session.getCurrencyHtmlEntity()) + "</th>"
                                + "<th/>"
                                + "</tr></tfoot>");
                    }
                    AppHelper.appendText(htmlData, "</table></div>");
                    // The summary table below the ledger repeats the period, the opening balance
                    // (shown only when nonzero), the record count and the totals. The record count
                    // includes the brought-forward row, and Balance Carried Down is the last
                    // stored balance.
                    AppHelper.appendText(htmlData, "<div class=\"col-sm-4\" ></div><div class=\"col-sm-8\" >" + "          <table class=\"table table-condensed table-striped table-hover\" ><tr><td    >" + AppHelper.translate(session, "Duration of time") + ":</td>"
                            + "<td class=\"bold\" >" + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), fdate, "") + "  TO  " + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), ldate, "") + "</td></tr>"
                            + ((baalanceBroughtForward == 0) ? ""
                                    : ("             <tr><td>" + AppHelper.translate(session, "Balance Brought Forward") + ":</td>"
                                    + "<td class=\"bold\" >" + AppHelper.formatAmountWithSymbol(baalanceBroughtForward, session.getCurrencyHtmlEntity()) + "</td></tr>"))
                            + "<tr><td    >" + AppHelper.translate(session, "Total Transactions") + ":</td>"
                            + "<td class=\"bold\" >" + AppHelper.formatAmount(snx) + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(session, "Total Debit") + ":</td>"
                            + "<td class=\"bold\" >" + AppHelper.formatAmountWithSymbol(totaldebit, session.getCurrencyHtmlEntity()) + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(session, "Total Credit") + ":</td>"
                            + "<td class=\"bold\" >" + AppHelper.formatAmountWithSymbol(totalcredit, session.getCurrencyHtmlEntity()) + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(session, "Balance Carried Down") + ":</td>"
                            + "<td class=\"bold\" >" + AppHelper.formatAmountWithSymbol(balancec_d, session.getCurrencyHtmlEntity()) + "</td></tr>"
                            + "</table>" + "</div>");
                }
                if (rpMode == 2) {
                    // Closes the XML-like document with a Totals element. Debit, credit and
                    // closing balance are formatted to two digits here, while the rows use
                    // formatAmount.
                    AppHelper.appendText(htmlData, "<Totals \n"
                            + "baalancebroughtforward=\"" + AppHelper.formatAmount(baalanceBroughtForward) + "\" "
                            + "TotalTransactions=\"" + AppHelper.formatAmount(snx) + "\" "
                            + "startdate=\"" + fdate + "\" "
                            + "stopdate=\"" + ldate + "\" "
                            + "userid=\"" + userId + "\" "
                            + "totaldebit=\"" + AppHelper.formatAmountDigits(totaldebit, 2) + "\" "
                            + "totalcredit=\"" + AppHelper.formatAmountDigits(totalcredit, 2) + "\" "
                            + "balancec_d=\"" + AppHelper.formatAmountDigits(balancec_d, 2) + "\" "
                            + "Currency=\"" + session.getCurrency() + " \" "
                            + "CurrencySymbol=\"" + session.getCurrencyHtmlEntity() + " \" "
                            + "   \n"
                            + "   "
                            + "/>"
                            + "</data>");
                }
                if (rpMode == 3) {
                    // Closes the records array and adds the totals as string fields. recordcount
                    // and TotalTransactions both come from snx.
                    AppHelper.appendText(htmlData, "],\"recordcount\":\"" + snx + "\" "
                            + ",\"startdate\":\"" + fdate + "\" "
                            + ",\"stopdate\":\"" + ldate + "\" "
                            + ",\"userid\":\"" + userId + "\" "
                            + ",\"baalancebroughtforward\":\"" + AppHelper.formatAmount(baalanceBroughtForward) + "\" "
                            + ",\"TotalTransactions\":\"" + AppHelper.formatAmount(snx) + "\" "
                            + ",\"totaldebit\":\"" + AppHelper.formatAmountDigits(totaldebit, 2) + "\" "
                            + ",\"totalcredit\":\"" + AppHelper.formatAmountDigits(totalcredit, 2) + "\" "
                            + ",\"balancec_d\":\"" + AppHelper.formatAmountDigits(balancec_d, 2) + "\" "
                            + ",\"Currency\":\"" + session.getCurrency() + "\" "
                            + ",\"CurrencySymbol\":\"" + session.getCurrencyHtmlEntity() + "\" "
                            + "");
                    AppHelper.appendText(htmlData, "}");
                }
                if (rpMode == 8) {
                    // The totals follow a blank line as label and value pairs, after the
                    // nine-column data lines.
                    AppHelper.appendText(htmlData, "\n"
                            + "recordcount:," + snx + "\n"
                            + "startdate:,\"" + fdate + "\"\n"
                            + "stopdate:,\"" + ldate + "\"\n"
                            + "userid:,\"" + userId + "\"\n"
                            + "baalancebroughtforward:,\"" + AppHelper.formatAmount(baalanceBroughtForward) + "\"\n"
                            + "TotalTransactions:,\"" + AppHelper.formatAmount(snx) + "\"\n"
                            + "totaldebit:,\"" + AppHelper.formatAmountDigits(totaldebit, 2) + "\"\n"
                            + "totalcredit:,\"" + AppHelper.formatAmountDigits(totalcredit, 2) + "\"\n"
                            + "balancec_d:,\"" + AppHelper.formatAmountDigits(balancec_d, 2) + "\"\n"
                            + "Currency:,\"" + session.getCurrency() + "\"\n"
                            + "CurrencySymbol:,\"" + session.getCurrencyHtmlEntity() + "\"\n"
                            + "");
                }
                break;
            }
            default: {
                // Passes the resolved userId under the UID key to
                // DefaultReport.buildPettyCashQuery. The returned text is prefixed with SELECT to
                // form the query.
                final Map map = new HashMap();
                map.put("UID", userId + "");
                final ResultSetWrapper rs3 = db.query("SELECT " + DefaultReport.buildPettyCashQuery(map));
                // Only the first row is shown. With no row, the account table is left out but the
                // search form still renders.
                if (rs3.next()) {
                    AppHelper.appendText(htmlData, "<table class=\"table table-condensed table-striped\"><tbody><tr><td>" + session.getUserLabel() + "-ID:</td>"
                            + " <td><span >   " + rs3.getString("UserID") + "</span> </td> </tr>     \n"
                            + "<tr><td>" + AppHelper.translate(session, "Name") + ": </td> <td><span >   " + rs3.getString("FullName") + "</span> </td> </tr>     \n"
                            + "<tr><td>" + session.getDepartmentLabel() + ":</td> <td><span >  " + rs3.getString("Depts") + "</span> </td> </tr>     \n"
                            + "<tr><td>" + session.getOfficeLocationLabel() + ":</td> <td><span >   " + rs3.getString("OfficeLocation") + "</span> </td> </tr>     \n"
                            + "<tr><td>" + AppHelper.translate(session, "Last Transaction Date") + ": </td> <td><span >   " + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs3.getString("LastTransDate")) + "</span> </td> </tr>     \n"
                            + "<tr><td>" + AppHelper.translate(session, "Current Balance") + ": </td> <td><span >  " + session.getCurrencyHtmlEntity() + " " + AppHelper.formatAmountDigits(rs3.getRoundedDouble("CurrentBal"), 2) + "</span> </td> </tr>     \n"
                            + "</tbody>"
                            + "</table>");
                }
                rs3.refreshRows();
                // The form's rpMode attribute of 1 and its target selector point the search result
                // at the datatarget div above, so the ledger table loads inside this page.
                AppHelper.appendText(htmlData, "<hr class='clear'/>"
                        + "       <div id=\"" + formName + "datatarget\" class=\"datatarget\" ></div>"
                        + "<hr class='clear'/>"
                        + "<div   style=\"display:block; margin:0\">"
                        + "<form class=\"datasearchform form-horizontal\"  method=\"post\""
                        + "  rpMode=\"1\"  target=\"#" + formName + "datatarget\">");
                AppHelper.appendEmptyDateRange(htmlData, session);
                if (session.isMultiCurrency()) {
                    // The per-currency toggle is offered only for multi-currency sessions, which
                    // matches the isMultiCurrency test the report branch applies.
                    AppHelper.appendToggleCheckbox(htmlData, session, "showeachcurrency", "1", "0", true, AppHelper.translate(session, "Show each transacted currency column"), null, new String[0]);
                }
                // The hidden ID carries the resolved userId so the ledger request reports on the
                // same user shown in the summary.
                AppHelper.appendText(htmlData, ""
                        + "<input type=\"hidden\" name=\"ID\"   value=\"" + userId + "\" />"
                        + "<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Get Ledger\" />"
                        + "</form>"
                        + "</div>" + "");
                break;
            }
            // rpModes 4 and 5 leave htmlData empty, so writeOutput receives an empty body.
            case 4:
            case 5: {
                // blank intentionally
                break;
            }
        }
        // Every branch funnels into this single call with the translated page title and the chosen
        // rpMode.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View Petty-Cash Account Ledger"), htmlData, rpMode);
    }

    // Doubles backslashes before single quotes so the backslashes added for quotes are not escaped
    // again. For example, a\'b becomes a\\''b. A null value becomes the text null through
    // String.valueOf.
    private static String escapeSqlLiteral(final String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    // Returns the same name used in the WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "Fin_PettyCashLedger";
    }
}
