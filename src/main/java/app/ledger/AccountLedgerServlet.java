/*
 * Builds an account ledger report from the accounting tables and returns it as HTML, XML, JSON or
 * CSV. For modes other than 1, 2, 3, 8, 4 and 5 it returns a search form for choosing an account
 * instead. renderPage first runs the session and module-access checks, then branches on rpMode and
 * on AccountID. An AccountID of zero yields one summary row per account with opening balance,
 * period debits and credits, and closing balance. A non-zero ID yields that account's entries in
 * date order with a running balance and a totals block. Every branch appends into one
 * StringBuilder handed to AppHelper.writeOutput at the end, except the account-not-found path,
 * which replies and returns early.
 */
package app.ledger;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Maps the servlet to both the bare path and the .jsp-suffixed path, so either URL reaches the
 * same renderPage. The name also matches the string getServletInfo returns.
 */
@WebServlet(name = "Account_Ledger", urlPatterns = {"/Account_Ledger", "/Account_Ledger.jsp"})
public class AccountLedgerServlet extends BaseServlet {

    // Overrides BaseServlet's request hook. All text produced here goes into one buffer that
    // writeOutput receives at the bottom, together with rpMode.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings settings) {
        // Both checks are called before any request parameter is read or any report query is run.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "514", true);

        String scriptName = AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();

        // output modes: 1 = HTML table, 2 = XML, 3 = JSON, 8 = CSV
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        // Modes 1, 2, 3 and 8 share one report path and differ only where text is appended. Modes
        // 4 and 5 append nothing. Any other value, including whatever getIntParam yields for a
        // missing parameter, falls to default and shows the search form.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8:
                // The raw dates are kept for display in the totals block and in the JSON and CSV
                // trailers. The escaped copies are used only inside SQL string literals.
                String sdate = AppHelper.getStartDate(request, settings);
                String edate = AppHelper.stopDate(request, settings);
                String sdateLiteral = toSqlLiteral(sdate);
                String edateLiteral = toSqlLiteral(edate);
                // Zero selects the all-accounts summary. Any other value is looked up as a single
                // account for the detailed ledger.
                int accountid = AppHelper.getIntParam(request, "AccountID");

                if (accountid == 0) {
                    // Joins every account to its type row. Each resulting row drives three further
                    // queries, so the summary costs three queries per account plus this one.
                    ResultSetWrapper calcaccs = db.query(" select * from `accounts`,`accounttypes` "
                            + " where `accounts`.`AccountType`=`accounttypes`.`TypeID`");

                    // Each mode's opening text is written here and closed after the loop, so the
                    // per-row appends below must stay between the two.
                    if (rpMode == 1) {
                        AppHelper.append(sb, "<div  "
                                + "class=\"scrolldiv table-responsive\">"
                                + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                + "<thead>"
                                + "<tr>"
                                + "<th st=\"1\">ID</th>"
                                + "<th st=\"0\">" + AppHelper.translate(settings, "Code") + "</th>"
                                + "<th st=\"0\">" + AppHelper.translate(settings, "Name") + "</th>"
                                + "<th st=\"0\">" + AppHelper.translate(settings, "Opening Balance") + "</th>"
                                + "<th st=\"0\">" + AppHelper.translate(settings, "Debit") + "</th>"
                                + "<th st=\"0\">" + AppHelper.translate(settings, "Credit") + "</th>"
                                + "<th st=\"2\">" + AppHelper.translate(settings, "Balance") + "</th>"
                                + "</tr>"
                                + "</thead>"
                                + "<tbody>");
                    }
                    if (rpMode == 2) {
                        AppHelper.append(sb, "<data>");
                    }
                    // JSON rows are separated by a comma prefixed to every row but the first. That
                    // is why count is incremented before any row is written.
                    if (rpMode == 3) {
                        AppHelper.append(sb, "{\"status\":\"1\",\"records\":[");
                    }
                    // The CSV header has a Currency column that the HTML table lacks. CSV, XML and
                    // JSON carry the currency entity on every row.
                    if (rpMode == 8) {
                        AppHelper.append(sb, "ID,Code,Name,Currency,OpeningBalance,Debit,Credit,Balance");
                        AppHelper.append(sb, "\n");
                    }
                    int count = 0;
                    while (calcaccs.next()) {
                        count++;

                        // These are reset for each account, so values never carry over from the
                        // previous account when one of its queries returns no rows.
                        double bal = 0;
                        double dbamont = 0;
                        double cramont = 0;
                        double endbal = 0;

                        //get balance brought forward 
                        ResultSetWrapper bfbal = db.query(" select  `Balance` from `account_bal` "
                                + " where `AccountID`= " + calcaccs.getString("ID") + " and `Date`<'" + sdateLiteral + "' "
                                + " order by `Date` desc limit 1");
                        // The opening balance is the latest account_bal snapshot dated strictly
                        // before the start date, and stays 0 if none exists. For example, with
                        // snapshots on the 10th and 20th and a start on the 20th, the 10th is
                        // used.
                        if (bfbal.getRowCount() > 0) {
                            bfbal.next();
                            bal = bfbal.getRoundedDouble("Balance");
                        }
                        bfbal.refreshRows();

                        // The closing balance is the latest snapshot on or before the stop date,
                        // read directly rather than derived from opening plus movements. The four
                        // figures therefore need not add up when snapshots and entries differ.
                        ResultSetWrapper dtbal = db.query(" select  `Balance` from `account_bal` "
                                + " where `AccountID`= " + calcaccs.getString("ID") + " and `Date`<='" + edateLiteral + "' "
                                + " order by `Date` desc limit 1");
                        if (dtbal.getRowCount() > 0) {
                            dtbal.next();
                            endbal = dtbal.getRoundedDouble("Balance");
                        }
                        dtbal.refreshRows();

                        // Sums entry amounts over the inclusive value-date range. Grouping by
                        // CType gives at most one row per distinct type.
                        String baseQry = " select sum(`Amount`) as `Value`,`CType` from `account_entries`,`account_journal` "
                                + " where `account_entries`.`JournalID`=`account_journal`.`ID` "
                                + " and `AccountID`= " + calcaccs.getString("ID")
                                + " and `ValueDate` BETWEEN '" + sdateLiteral + "'  and '" + edateLiteral + "' ";

                        ResultSetWrapper qy = db.query(baseQry
                                + " group by `CType`");
                        // CType 0 fills the debit figure and every other CType fills the credit
                        // figure, with a later row replacing an earlier one. For example, rows
                        // (150, type 0) and (40, type 1) give debit 150 and credit 40. An account
                        // with no entries in range keeps 0 and 0.
                        while (qy.next()) {
                            if (qy.getInt("CType") == 0) {
                                dbamont = qy.getRoundedDouble("Value");
                            } else {
                                cramont = qy.getRoundedDouble("Value");
                            }
                        }
                        qy.refreshRows();

                        // The account name is escaped for each format, while ID and Code are
                        // written exactly as stored.
                        if (rpMode == 1) {
                            AppHelper.append(sb, "<tr>"
                                    + "<td>" + calcaccs.getString("ID") + "</td>"
                                    + "<td>" + calcaccs.getString("Code") + "</td>"
                                    + "<td>" + AppHelper.escapeXml(calcaccs.getString("Name")) + "</td>"
                                    + "<td>" + AppHelper.formatCurrency(bal, settings.getCurrencyHtmlEntity()) + "</td>"
                                    + "<td>" + AppHelper.formatCurrency(dbamont, settings.getCurrencyHtmlEntity()) + "</td>"
                                    + "<td>" + AppHelper.formatCurrency(cramont, settings.getCurrencyHtmlEntity()) + "</td>"
                                    + "<td>" + AppHelper.formatCurrency(endbal, settings.getCurrencyHtmlEntity()) + "</td>"
                                    + "</tr>");
                        }
                        if (rpMode == 2) {
                            // SN carries the running row number, which starts at 1 for the first
                            // account.
                            AppHelper.append(sb, "<Result SN=\"" + count + "\" "
                                    + "ID=\"" + calcaccs.getString("ID") + "\" "
                                    + "Code=\"" + calcaccs.getString("Code") + "\" "
                                    + "Name=\"" + AppHelper.escapeXml(calcaccs.getString("Name")) + "\" "
                                    + "Currency=\" " + settings.getCurrencyHtmlEntity() + "  \" \n"
                                    + "OpeningBalance=\"" + AppHelper.formatDecimal(bal, 2) + "\" "
                                    + "Debit=\"" + AppHelper.formatDecimal(dbamont, 2) + "\" "
                                    + "Credit=\"" + AppHelper.formatDecimal(cramont, 2) + "\" "
                                    + "Balance=\"" + AppHelper.formatDecimal(endbal, 2) + "\" "
                                    + "/>\t");
                        }
                        if (rpMode == 3) {
                            AppHelper.append(sb, (count == 1 ? "" : ",") + "{"
                                    + "\"SN\":\"" + count + "\" "
                                    + ",\"ID\":\"" + calcaccs.getString("ID") + "\" "
                                    + ",\"Code\":\"" + calcaccs.getString("Code") + "\" "
                                    + ",\"Name\":\"" + AppHelper.escapeJson(calcaccs.getString("Name")) + "\" "
                                    + ",\"Currency\":\" " + settings.getCurrencyHtmlEntity() + "  \" "
                                    + ",\"OpeningBalance\":\"" + AppHelper.formatDecimal(bal, 2) + "\" "
                                    + ",\"Debit\":\"" + AppHelper.formatDecimal(dbamont, 2) + "\" "
                                    + ",\"Credit\":\"" + AppHelper.formatDecimal(cramont, 2) + "\" "
                                    + ",\"Balance\":\"" + AppHelper.formatDecimal(endbal, 2) + "\" "
                                    + "}");
                        }
                        // CSV amounts use Java's default double-to-string conversion. So 12.5 is
                        // written as 12.5 rather than the two-decimal form used in XML and JSON.
                        if (rpMode == 8) {
                            AppHelper.append(sb, ""
                                    + calcaccs.getString("ID") + ","
                                    + calcaccs.getString("Code") + ","
                                    + AppHelper.escapeCsv(calcaccs.getString("Name")) + ","
                                    + settings.getCurrencyHtmlEntity() + ","
                                    + bal + ","
                                    + dbamont + ","
                                    + cramont + ","
                                    + endbal + "\n");
                        }

                    }

                    // These closing texts mirror the openers written before the loop. The JSON
                    // object also receives the final account count here.
                    if (rpMode == 1) {
                        AppHelper.append(sb, "</tbody></table></div>");
                    }
                    if (rpMode == 2) {
                        AppHelper.append(sb, "</data>");
                    }
                    if (rpMode == 3) {
                        AppHelper.append(sb, "],\"recordcount\":\"" + count + "\" "
                                + "}");
                    }
                    // In headless mode the CSV ends after the data rows, with no trailing count
                    // line.
                    if (rpMode == 8 && !settings.headlessMode) {
                        AppHelper.append(sb, "\nRecordCount:" + "," + count + "\n");
                    }
                    // The account list is refreshed only after the loop has finished reading every
                    // row from it.
                    calcaccs.refreshRows();
                } else {
                    // The ID is quoted as a string literal. It comes from getIntParam, so its text
                    // can only be digits with an optional minus sign.
                    ResultSetWrapper calcaccs = db.query(" select * from `accounts`,`accounttypes` "
                            + " where `accounts`.`AccountType`=`accounttypes`.`TypeID` "
                            + "and `ID`='" + accountid + "'");

                    // When no account matches, the else branch below sends the not-found reply
                    // instead of any report.
                    if (calcaccs.next()) {

                        double balbf = 0;
                        String desc = "";

                        // Entries are ordered by value date, then journal ID, which fixes the
                        // order the running balance accumulates in. Reordering would change the
                        // intermediate balances but not the final one.
                        ResultSetWrapper qy = db.query(" select `account_entries`.*,`ValueDate`,`Description` from `account_entries`,`account_journal` "
                                + " where `account_entries`.`JournalID`=`account_journal`.`ID` "
                                + " and `AccountID`= '" + accountid + "'"
                                + " and `ValueDate` BETWEEN '" + sdateLiteral + "'  and '" + edateLiteral + "' "
                                + " order by `ValueDate` asc, `JournalID` asc");

                        int count = 0;
                        boolean altRow = false;
                        // The totals add the raw debit and credit amounts regardless of Mode,
                        // while the running balance applies Mode's sign.
                        double totalDebit = 0;
                        double totalCredit = 0;
                        double balco = 0;
                        double bbf = 0;

                        if (rpMode == 1) {
                            AppHelper.append(sb, "<div  "
                                    + "class=\"scrolldiv table-responsive\">"
                                    + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                    + "<thead>"
                                    + "<tr>"
                                    + "<th st=\"3\">" + AppHelper.translate(settings, "Date") + "</th>"
                                    + "<th st=\"0\">" + AppHelper.translate(settings, "Ref No") + "</th>"
                                    + "<th st=\"0\">" + AppHelper.translate(settings, "Description") + "</th>"
                                    + "<th st=\"2\">" + AppHelper.translate(settings, "Debit") + "</th>"
                                    + "<th st=\"2\">" + AppHelper.translate(settings, "Credit") + "</th>"
                                    + "<th st=\"2\">" + AppHelper.translate(settings, "Balance") + "</th>"
                                    + "</tr>"
                                    + "</thead>"
                                    + "<tbody>");
                        }
                        if (rpMode == 2) {
                            AppHelper.append(sb, "<data>");
                        }
                        if (rpMode == 3) {
                            AppHelper.append(sb, "{\"status\":\"1\",\"records\":[");
                        }

                        if (rpMode == 8) {
                            AppHelper.append(sb, "Date,Description,RefNo,Debit,Credit,Balance");
                            AppHelper.append(sb, "\n");
                        }

                        // Uses the same strictly-before rule as the summary. The latest snapshot
                        // before the start date seeds the running balance, and its date labels the
                        // opening row.
                        ResultSetWrapper bfbal = db.query("select  * from `account_bal` where `AccountID`= " + accountid + " and `Date`<'" + sdateLiteral + "' order by `Date` desc limit 1");
                        if (bfbal.getRowCount() > 0) {
                            bfbal.next();
                            balbf = bfbal.getRoundedDouble("Balance");
                            desc = "Balance Brought Forward from " + bfbal.getString("Date");
                            bfbal.refreshRows();
                        }

                        // bbf keeps the starting figure for the totals block while balbf advances
                        // entry by entry. balco starts equal, so it is already right when no
                        // entries follow.
                        bbf = balbf;
                        balco = balbf;

                        // The opening row is written in every mode even without a snapshot. In
                        // that case it shows an empty description and a balance of 0.
                        if (rpMode == 1) {
                            AppHelper.append(sb, "<tr"
                                    + "><td"
                                    + "></td><td>" + desc + "</td>"
                                    + "\t          <td></td>"
                                    + "\t\t  <td></td> \n"
                                    + "<td></td> \n"
                                    + "<td>" + AppHelper.formatCurrency(balbf, settings.getCurrencyHtmlEntity()) + "</td>   "
                                    + "</tr>");
                        }

                        // The opening row takes number 1, so entries start at 2 and the JSON comma
                        // logic treats the opening row as first. The reported transaction totals
                        // therefore count one more than the number of entries; three entries show
                        // 4.
                        count++;
                        if (rpMode == 2) {
                            AppHelper.append(sb, "<Result SN=\"" + count + "\" "
                                    + "Date=\"" + "" + "\" \n"
                                    + "Description=\"" + desc + "\" "
                                    + "RefNo=\"" + "" + "\" \n"
                                    + "Debit=\"" + "" + "\" \n"
                                    + "Credit=\"" + "" + "\"\n"
                                    + "Balance=\"" + AppHelper.formatDecimal(balbf, 2) + "\" "
                                    + "/>\t");
                        }
                        if (rpMode == 3) {
                            AppHelper.append(sb, (count == 1 ? "" : ",") + "{"
                                    + "\"SN\":\"" + count + "\" "
                                    + ",\"Date\":\"" + "" + "\" "
                                    + ",\"Description\":\"" + AppHelper.escapeJson(desc) + "\" "
                                    + ",\"RefNo\":\"" + "" + "\" "
                                    + ",\"Debit\":\"" + "" + "\" "
                                    + ",\"Credit\":\"" + "" + "\" "
                                    + ",\"Balance\":\"" + AppHelper.formatDecimal(balbf, 2) + "\" "
                                    + "}");
                        }
                        if (rpMode == 8) {
                            AppHelper.append(sb, ""
                                    + "," + AppHelper.escapeCsv(desc) + ","
                                    + "," + ","
                                    + ","
                                    + balbf + "\n");
                        }

                        while (qy.next()) {
                            if (altRow) {
                                altRow = false;
                            } else {
                                altRow = true;
                            }
                            count++;

                            double dbamont = 0;
                            double cramont = 0;

                            // Mode alone decides the sign: Mode 0 subtracts and any other value
                            // adds, for debits and credits alike, while CType only chooses the
                            // column. For example, from 100, a debit of 30 with Mode 0 gives 70,
                            // then a credit of 20 with Mode 1 gives 90.
                            if (qy.getInt("CType") == 0) {
                                dbamont = qy.getRoundedDouble("Amount");
                                totalDebit = totalDebit + dbamont;
                                if (qy.getInt("Mode") == 0) {
                                    balbf = balbf - dbamont;
                                } else {
                                    balbf = balbf + dbamont;
                                }
                            } else {
                                cramont = qy.getRoundedDouble("Amount");
                                totalCredit = totalCredit + cramont;
                                if (qy.getInt("Mode") == 0) {
                                    balbf = balbf - cramont;
                                } else {
                                    balbf = balbf + cramont;
                                }
                            }
                            // balco holds the balance after the latest entry, which becomes the
                            // carried-down figure once the loop ends.
                            balco = balbf;

                            if (rpMode == 1) {
                                // The reference column shows JournalID in HTML but the RefNo field
                                // in XML, JSON and CSV.
                                AppHelper.append(sb, "<tr>"
                                        + "<td>" + qy.getString("ValueDate") + "</td>"
                                        + "<td>" + qy.getString("JournalID") + "</td>"
                                        + "<td class='link'  onclick='pU.gueselinkpop($(this).text())'>" + AppHelper.escapeXml(qy.getString("Description")) + "</td>"
                                        + "<td>" + AppHelper.formatCurrency(dbamont, settings.getCurrencyHtmlEntity()) + "</td> \n"
                                        + "<td>" + AppHelper.formatCurrency(cramont, settings.getCurrencyHtmlEntity()) + "</td> \n"
                                        + "<td>" + AppHelper.formatCurrency(balco, settings.getCurrencyHtmlEntity()) + "</td>   "
                                        + "</tr>");
                            }
                            if (rpMode == 2) {
                                AppHelper.append(sb, "<Result SN=\"" + count + "\" "
                                        + "Date=\"" + qy.getString("ValueDate") + "\" "
                                        + "Description=\"" + AppHelper.escapeXml(qy.getString("Description")) + "\" "
                                        + "RefNo=\"" + qy.getString("RefNo") + "\" "
                                        + "Debit=\"" + AppHelper.formatDecimal(dbamont, 2) + "\" "
                                        + "Credit=\"" + AppHelper.formatDecimal(cramont, 2) + "\" "
                                        + "Balance=\"" + AppHelper.formatDecimal(balco, 2) + "\" "
                                        + "/>\t");
                            }
                            if (rpMode == 3) {
                                AppHelper.append(sb, (count == 1 ? "" : ",") + "{"
                                        + "\"SN\":\"" + count + "\" "
                                        + ",\"Date\":\"" + qy.getString("ValueDate") + "\" "
                                        + ",\"Description\":\"" + AppHelper.escapeJson(qy.getString("Description")) + "\" "
                                        + ",\"RefNo\":\"" + qy.getString("RefNo") + "\" "
                                        + ",\"Debit\":\"" + AppHelper.formatDecimal(dbamont, 2) + "\" "
                                        + ",\"Credit\":\"" + AppHelper.formatDecimal(cramont, 2) + "\" "
                                        + ",\"Balance\":\"" + AppHelper.formatDecimal(balco, 2) + "\" "
                                        + "}");
                            }
                            if (rpMode == 8) {
                                AppHelper.append(sb, ""
                                        + qy.getString("ValueDate") + ","
                                        + AppHelper.escapeCsv(qy.getString("Description")) + ","
                                        + qy.getString("RefNo") + ","
                                        + dbamont + ","
                                        + cramont + ","
                                        + balco + "\n");
                            }
                        }

                        // The JSON object is left open here. Its closing brace comes only with the
                        // totals appended further down, so the two blocks must stay in this order.
                        if (rpMode == 3) {
                            AppHelper.append(sb, "],\"recordcount\":\"" + count + "\" ");
                        }
                        if (rpMode == 8 && !settings.headlessMode) {
                            AppHelper.append(sb, "\nRecordCount:" + "," + count + "\n");
                        }

                        // After closing the entries table, HTML gets two side panels: one with the
                        // account's ID, type, code and name, and one with the period and its
                        // totals.
                        if (rpMode == 1) {
                            AppHelper.append(sb, "</tbody></table></div>");

                            AppHelper.append(sb, "<div class=\"col-sm-6\" >"
                                    + "          <table class=\"table table-condensed table-striped table-hover\" >"
                                    + "<tr><td>" + AppHelper.translate(settings, "Account") + "-ID" + ":</td>"
                                    + "<td>" + calcaccs.getString("ID") + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + AppHelper.translate(settings, "Type") + " :</td>"
                                    + "<td>" + calcaccs.getString("TypeName") + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + AppHelper.translate(settings, "Code") + " :</td>"
                                    + "<td>" + calcaccs.getString("Code") + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + AppHelper.translate(settings, "Name") + ":</td>"
                                    + "<td>" + AppHelper.escapeXml(calcaccs.getString("Name")) + "</td>"
                                    + "</tr>"
                                    + "</table>"
                                    + "</div>"
                                    + "<div class=\"col-sm-6\" >"
                                    + "          <table class=\"table table-condensed table-striped table-hover\" >"
                                    + "<tr>"
                                    + "<td    >" + AppHelper.translate(settings, "Duration of time") + ":</td>"
                                    + "<td class=\"bold\" >" + sdate + "  TO  " + edate + "</td>"
                                    + "</tr>"
                                    + ((bbf != 0) ? "             <tr><td>" + AppHelper.translate(settings, "Balance Brought Forward") + ":</td>"
                                            + "<td class=\"bold\" >" + AppHelper.formatCurrency(bbf, settings.getCurrencyHtmlEntity()) + "</td>"
                                            + "</tr>" : "")
                                    + "<tr>"
                                    + "<td    >" + AppHelper.translate(settings, "Total Transactions") + ":</td>"
                                    + "<td class=\"bold\" >" + AppHelper.formatNumber(count) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + AppHelper.translate(settings, "Total Debit") + ":</td>"
                                    + "<td class=\"bold\" >" + AppHelper.formatCurrency(totalDebit, settings.getCurrencyHtmlEntity()) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + AppHelper.translate(settings, "Total Credit") + ":</td>"
                                    + "<td class=\"bold\" >" + AppHelper.formatCurrency(totalCredit, settings.getCurrencyHtmlEntity()) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + AppHelper.translate(settings, "Balance Carried Down") + ":</td>"
                                    + "<td class=\"bold\" >" + AppHelper.formatCurrency(balco, settings.getCurrencyHtmlEntity()) + "</td>"
                                    + "</tr>"
                                    + "</table>"
                                    + "</div>");
                        }
                        // XML closes its data element inside this totals block, right after the
                        // Totals element.
                        if (rpMode == 2) {
                            AppHelper.append(sb, "<Totals \n "
                                    + "\t\tbaalancebroughtforward=\"" + AppHelper.formatDecimal(bbf, 2) + "\" "
                                    + " \t\tTotalTransactions=\"" + AppHelper.formatNumber(count) + "\" "
                                    + "      TotalDebit=\"" + AppHelper.formatDecimal(totalDebit, 2) + "\" "
                                    + "      TotalCredit=\"" + AppHelper.formatDecimal(totalCredit, 2) + "\" "
                                    + "      BalanceC_O=\"" + AppHelper.formatDecimal(balco, 2) + "\" "
                                    + "      Currency=\"" + settings.getCurrency() + "\" "
                                    + "      CurrencySymbol=\"" + settings.getCurrencyHtmlEntity() + "\" "
                                    + "     \n"
                                    + " />"
                                    + "</data>");
                        }
                        // These keys continue the JSON object opened before the rows, after the
                        // records array and count, and the trailing brace closes it.
                        if (rpMode == 3) {
                            AppHelper.append(sb, ",\"startdate\":\"" + sdate + "\" "
                                    + ",\"stopdate\":\"" + edate + "\" "
                                    + ",\"accountid\":\"" + accountid + "\" "
                                    + ",\"baalancebroughtforward\":\"" + AppHelper.formatDecimal(bbf, 2) + "\" "
                                    + ",\"totaltransactions\":\"" + AppHelper.formatNumber(count) + "\" "
                                    + ",\"totaldebit\":\"" + AppHelper.formatDecimal(totalDebit, 2) + "\" "
                                    + ",\"totalcredit\":\"" + AppHelper.formatDecimal(totalCredit, 2) + "\" "
                                    + ",\"balancec_o\":\"" + AppHelper.formatDecimal(balco, 2) + "\" "
                                    + ",\"Currency\":\"" + settings.getCurrency() + "\" "
                                    + ",\"CurrencySymbol\":\"" + settings.getCurrencyHtmlEntity() + "\" "
                                    + "}");
                        }
                        // CSV writes the totals as label and quoted-value pairs after the rows.
                        // Like the count line, they are left out in headless mode.
                        if (rpMode == 8
                                && !settings.headlessMode) {
                            AppHelper.append(sb, "startdate:,\"" + sdate + "\"\n"
                                    + "stopdate:,\"" + edate + "\"\n"
                                    + "accountid:,\"" + accountid + "\"\n"
                                    + "baalancebroughtforward:,\"" + AppHelper.formatDecimal(bbf, 2) + "\"\n"
                                    + "TotalTransactions:,\"" + AppHelper.formatNumber(count) + "\"\n"
                                    + "TotalDebit:,\"" + AppHelper.formatDecimal(totalDebit, 2) + "\"\n"
                                    + "TotalCredit:,\"" + AppHelper.formatDecimal(totalCredit, 2) + "\"\n"
                                    + "BalanceC_O:,\"" + AppHelper.formatDecimal(balco, 2) + "\"\n"
                                    + "Currency:,\"" + settings.getCurrency() + "\"\n"
                                    + "CurrencySymbol:,\"" + settings.getCurrencyHtmlEntity() + "\"\n"
                            );
                        }

                        qy.refreshRows();
                        calcaccs.refreshRows();

                    } else {
                        // The message is placed in the footer buffer and appendReply writes the
                        // reply. Returning here skips writeOutput for this request.
                        settings.setFooterBuffer("Account record not found");
                        AppHelper.appendReply(sb, settings, null);
                        return;
                    }
                }

                break;
            // Modes 4 and 5 build nothing and go straight to writeOutput with an empty buffer.
            case 4:
            case 5:

                break;

            default:
                // The default branch renders the search page: header, form start, an explanatory
                // callout, the account picker and a footer.
                AppHelper.appendPageHeader(sb, settings, scriptName, new String[]{});

                String aID = "";
                String aDesc = "";
                // ID and Desc are read only when ID has a value. They prefill the picker with an
                // account ID and its display text.
                if (AppHelper.hasValue(AppHelper.getStringParam(request, "ID"))) {
                    aID = AppHelper.getStringParam(request, "ID");
                    aDesc = AppHelper.getStringParam(request, "Desc");
                }

                AppHelper.appendFormStart(sb, settings);

                AppHelper.append(sb, "<div class=\"callout callout-info\">"
                        + "<p>" + AppHelper.translate(settings, "To view  for a specific account, you can specify the account below") + "</p>"
                        + "</div>");

                // Changing the picker empties the element whose id is the script name followed by
                // datatarget, clearing any earlier result shown there.
                AppHelper.appendPicker(sb, settings, "accountpicker",
                        "AccountID", aID, //name, realvalue,
                        AppHelper.translate(settings, "Accont") + "-ID",//displayname
                        aDesc, //display value
                        new String[]{
                            "onchangecallback", "$('#" + scriptName + "datatarget').empty();"
                        });

                AppHelper.searchBoxFooterWithMode(sb, settings, scriptName, 4);

                break;
        }

        // Reached from every branch except the not-found return. The title joins a fixed prefix
        // with the translated word.
        AppHelper.writeOutput(request, response, db, settings,
                "General Accounts" + AppHelper.translate(settings, "Ledger"),
                sb, rpMode);
    }

    // Returns the same string used as the servlet's name in its annotation.
    @Override
    public String getServletInfo() {
        return "Account_Ledger";
    }

    // Prepares text for use inside a single-quoted SQL literal by doubling each backslash and each
    // single quote. So a'b becomes a''b and a\b becomes a\\b, and null is returned as null.
    private static String toSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
