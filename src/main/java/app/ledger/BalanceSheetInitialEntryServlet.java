/*
 * Builds and posts an opening balance-sheet entry. For any rpMode other than 1 to 5 it renders a
 * form that lists every account of a fixed set of AccountType values, each with an amount input.
 * For rpMode 4 or 5 it reads those inputs back and writes one journal header plus one line for
 * each non-zero amount. The render and post branches query the same AccountType values and build
 * the same input names of the form prefix_type_ID, which is how a posted amount is matched to its
 * account. An inline script keeps two read-only totals current in the browser, and posting is
 * refused unless the submitted totals agree to the cent.
 */
package app.ledger;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Both the plain path and the path ending in .jsp are mapped here, so either URL reaches the same
 * renderPage.
 */
@WebServlet(name = "Account_BalanceSheetInitialEntry", urlPatterns = {"/Account_BalanceSheetInitialEntry", "/Account_BalanceSheetInitialEntry.jsp"})
public class BalanceSheetInitialEntryServlet extends AccountingReport {

    // Returns the same string as the servlet name. The post branch also passes this value to
    // logSqlError as the context of a failed query.
    @Override
    public String getServletInfo() {
        return "Account_BalanceSheetInitialEntry";
    }

    // All page content is collected in one StringBuilder, and a single writeOutput call at the end
    // sends it. Neither branch writes to the response directly.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector connector,
            SessionSettings settings) {
        // The session and module-access checks run before any request parameter is read or any
        // query is issued.
        AppHelper.checkSession(request, response, settings, connector);
        AppHelper.checkModuleAccess(request, settings, connector, "515", true);

        // scriptName does two jobs on the page. It names the JavaScript namespace
        // pU.ps.<scriptName> that holds calctotals, and it prefixes the ids of the two total
        // inputs. The inline script and the form therefore refer to the same elements only while
        // both use this one value.
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder buffer = new StringBuilder();

        // rpMode chooses the branch. Values 4 and 5 post the entry, 1 to 3 add nothing to the
        // body, and every other value, including whatever getIntParam yields for a missing
        // parameter, renders the entry form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            default:
                // writeFormStart receives the pair rpMode=4. The case 4 and 5 branch below is the
                // one that handles rpMode 4 when the form comes back.
                AppHelper.writeFormStart(buffer, settings, scriptName, new String[]{"rpMode", "4"});
                // The field is named Date, and the post branch reads it back with getDateValue
                // under that same name as submitDate.
                AppHelper.writeDateField(buffer, settings, "Date", "-1", "", AppHelper.translate(settings, "Date"), true);
                AppHelper.appendHtml(buffer, "<div  class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><tbody>");

                AppHelper.appendHtml(buffer, "<tr><td colspan='2'>" + AppHelper.translate(settings, "ASSETS") + ": </td></tr>");

                // Each section follows one pattern: an indented heading row, one query for a
                // single AccountType, then one row per account with a currency-prefixed amount
                // input.
                AppHelper.appendHtml(buffer, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Bank and Cash Accounts") + ": </td></tr>");
                // Only ID, Code and Name are selected. Name and Code form the visible label, and
                // ID is embedded in the input name.
                ResultSetWrapper assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=6");
                while (assetAccounts.next()) {
                    // The label is HTML-escaped, and the raw ID becomes the suffix of the input
                    // name. For example, account 42 of type 6 gets an input named A_6_42 with
                    // class assum, so its value adds to the asset total in the browser.
                    AppHelper.appendHtml(buffer, "<tr><td class='in60'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>" + "<td>" + settings.getCurrencyHtmlEntity() + "<input class='assum' name=\"A_6_"
                            + assetAccounts.getString("ID") + "\" onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }

                // Inputs for type 4 accounts use the A_ prefix and the assum class, so they count
                // toward the asset total like the rows above.
                AppHelper.appendHtml(buffer, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Receivables") + ": </td></tr>");
                assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=4");
                while (assetAccounts.next()) {
                    AppHelper.appendHtml(buffer, "<tr><td class='in60'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>" + "<td>" + settings.getCurrencyHtmlEntity() + "<input class='assum' name=\"A_4_"
                            + assetAccounts.getString("ID") + "\" onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }

                // Type 2 rows follow the same A_/assum pattern.
                AppHelper.appendHtml(buffer, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Current Assets") + ": </td></tr>");
                assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=2");
                while (assetAccounts.next()) {
                    AppHelper.appendHtml(buffer, "<tr><td class='in60'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>" + "<td>" + settings.getCurrencyHtmlEntity() + "<input class='assum' name=\"A_2_"
                            + assetAccounts.getString("ID") + "\" onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }

                // Type 5 rows follow the same A_/assum pattern.
                AppHelper.appendHtml(buffer, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Prepayments") + ": </td></tr>");
                assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=5");
                while (assetAccounts.next()) {
                    AppHelper.appendHtml(buffer, "<tr><td class='in60'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>" + "<td>" + settings.getCurrencyHtmlEntity() + "<input class='assum' name=\"A_5_"
                            + assetAccounts.getString("ID") + "\" onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }

                // Type 1 rows are listed under this heading with the A_ prefix and the assum
                // class.
                AppHelper.appendHtml(buffer, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Fixed Assets") + ": </td></tr>");
                assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=1");
                while (assetAccounts.next()) {
                    AppHelper.appendHtml(buffer, "<tr><td class='in60'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>" + "<td>" + settings.getCurrencyHtmlEntity() + "<input class='assum' name=\"A_1_"
                            + assetAccounts.getString("ID") + "\" onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }

                // Type 15 rows have no heading of their own and appear straight after the type 1
                // rows. Their inputs use the AD_ prefix and the lesum class, so in the browser
                // they add to the liabilities-and-equity total, not the asset total.
                assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=15");
                while (assetAccounts.next()) {
                    AppHelper.appendHtml(buffer, "<tr><td class='in60'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>" + "<td class='in40'>" + settings.getCurrencyHtmlEntity() + "<input class='lesum' name=\"AD_15_"
                            + assetAccounts.getString("ID") + "\" onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }

                // Type 25 rows use the A_ prefix and the assum class, like the other asset rows.
                AppHelper.appendHtml(buffer, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Intangible Assets") + ": </td></tr>");
                assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=25");
                while (assetAccounts.next()) {
                    AppHelper.appendHtml(buffer, "<tr><td class='in60'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>" + "<td>" + settings.getCurrencyHtmlEntity() + "<input class='assum' name=\"A_25_"
                            + assetAccounts.getString("ID") + "\" onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }

                // Type 24 rows appear after the type 25 rows without a heading. Like type 15, they
                // use the AD_ prefix and the lesum class.
                assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=24");
                while (assetAccounts.next()) {
                    AppHelper.appendHtml(buffer, "<tr><td class='in60'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>" + "<td class='in40'>" + settings.getCurrencyHtmlEntity() + "<input class='lesum' name=\"AD_24_"
                            + assetAccounts.getString("ID") + "\" onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }

                AppHelper.appendHtml(buffer, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Non-current Assets") + ": </td></tr>");
                // Type 3 inputs use the NCA_ prefix but keep the assum class, so they still count
                // toward the asset total.
                assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=3");
                while (assetAccounts.next()) {
                    AppHelper.appendHtml(buffer, "<tr><td class='in60'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>"
                            + "<td>" + settings.getCurrencyHtmlEntity() + "<input class='assum' name=\"NCA_3_"
                            + assetAccounts.getString("ID") + "\" onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }

                AppHelper.appendHtml(buffer, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");

                // This read-only input gets its value only from calctotals. Its name TotalAsset is
                // what the post branch reads back to check the balance and to set the journal
                // amount.
                AppHelper.appendHtml(buffer, "<tr><td class=''>" + AppHelper.translate(settings, "Total ASSETS") + ": </td><td class='bold bold2'>" + settings.getCurrencyHtmlEntity() + "<input id=\"" + scriptName + "TotalAsset\" name=\"TotalAsset\" readonly /></td></tr>");

                AppHelper.appendHtml(buffer, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");

                AppHelper.appendHtml(buffer, "<tr><td colspan='2'>" + AppHelper.translate(settings, "LIABILITIES") + ": </td></tr>");

                // The liability sections below all use the lesum class. Their prefixes are CL_ for
                // type 8, LP_ for type 7 and NCL_ for type 9.
                AppHelper.appendHtml(buffer, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Current Liabilities") + ": </td></tr>");
                assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=8");
                while (assetAccounts.next()) {
                    AppHelper.appendHtml(buffer, "<tr><td class='in60'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>"
                            + "<td>" + settings.getCurrencyHtmlEntity() + "<input class='lesum' name=\"CL_8_"
                            + assetAccounts.getString("ID") + "\" onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }

                // Type 7 rows use the LP_ prefix and the lesum class.
                AppHelper.appendHtml(buffer, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Payables") + ": </td></tr>");
                assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=7");
                while (assetAccounts.next()) {
                    AppHelper.appendHtml(buffer, "<tr><td class='in60'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>"
                            + "<td>" + settings.getCurrencyHtmlEntity() + "<input class='lesum' name=\"LP_7_"
                            + assetAccounts.getString("ID") + "\" onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }

                // Type 9 rows use the NCL_ prefix and the lesum class.
                AppHelper.appendHtml(buffer, "<tr><td class='in20' colspan='2'>" + AppHelper.translate(settings, "Non-current Liabilities") + ": </td></tr>");
                assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=9");
                while (assetAccounts.next()) {
                    AppHelper.appendHtml(buffer, "<tr><td class='in60'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>"
                            + "<td>" + settings.getCurrencyHtmlEntity() + "<input class='lesum' name=\"NCL_9_"
                            + assetAccounts.getString("ID") + "\" onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }

                // The equity accounts of types 12, 16 and 23 are listed under this one heading
                // with no subheadings. Each uses an E_ prefix and the lesum class.
                AppHelper.appendHtml(buffer, "<tr><td colspan='2'>" + AppHelper.translate(settings, "EQUITY") + ": </td></tr>");
                assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=12");
                while (assetAccounts.next()) {
                    AppHelper.appendHtml(buffer, "<tr><td class='in40'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>"
                            + "<td>" + settings.getCurrencyHtmlEntity() + "<input class='lesum' name=\"E_12_"
                            + assetAccounts.getString("ID") + "\" onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }

                // Type 16 rows use the E_ prefix and the lesum class, like type 12.
                assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=16");
                while (assetAccounts.next()) {
                    AppHelper.appendHtml(buffer, "<tr><td class='in40'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>"
                            + "<td>" + settings.getCurrencyHtmlEntity() + "<input class='lesum' name=\"E_16_"
                            + assetAccounts.getString("ID") + "\" onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }

                // Type 23 rows use the E_ prefix and the lesum class.
                assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=23");
                while (assetAccounts.next()) {
                    AppHelper.appendHtml(buffer, "<tr><td class='in40'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>"
                            + "<td>" + settings.getCurrencyHtmlEntity() + "<input class='lesum' name=\"E_23_"
                            + assetAccounts.getString("ID") + "\" onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }

                // Type 19 rows sit in the equity block but use the CE_ prefix and the assum class,
                // so their amounts add to the asset total. For example, 500 in a CE_19 input plus
                // 500 in an A_6 input shows TotalAsset as 1000.
                assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=19");
                while (assetAccounts.next()) {
                    AppHelper.appendHtml(buffer, "<tr><td class='in40'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>"
                            + "<td class='in40'>" + settings.getCurrencyHtmlEntity() + "<input class='assum' name=\"CE_19_"
                            + assetAccounts.getString("ID") + "\"  onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }

                // Type 22 rows also use CE_ with the assum class, and they count toward the asset
                // total like type 19.
                assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=22");
                while (assetAccounts.next()) {
                    AppHelper.appendHtml(buffer, "<tr><td class='in40'>" + AppHelper.escapeHtml(assetAccounts.getString("Name") + " - "
                            + assetAccounts.getString("Code")) + "</td>"
                            + "<td class='in40'>" + settings.getCurrencyHtmlEntity() + "<input class='assum' name=\"CE_22_"
                            + assetAccounts.getString("ID") + "\"  onchange=\"pU.ps." + scriptName + ".calctotals()\" /></td>" + "</tr>");
                }
                AppHelper.appendHtml(buffer, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");

                // The read-only TotalLE input is paired with TotalAsset. It holds the sum of all
                // lesum inputs and is submitted under the name TotalLE.
                AppHelper.appendHtml(buffer, "<tr><td class=''>" + AppHelper.translate(settings, "Total LIABILITIES and EQUITY") + ": </td><td class='bold bold2'>" + settings.getCurrencyHtmlEntity() + "<input id=\"" + scriptName + "TotalLE\" name=\"TotalLE\" readonly /></td></tr>");

                AppHelper.appendHtml(buffer, "</tbody></table></div>");
                assetAccounts.refreshRows();

                // client-side running totals of the asset and liability/equity inputs
                AppHelper.appendHtml(buffer, "<script type=\"text/javascript\"> pU.ps." + scriptName + ".calctotals=function()\n"
                        + "{\n"
                        + " var TotalAsset=0;"
                        + "$('input.assum').each(function(){TotalAsset+=filter2($(this).val());});"
                        + " var TotalLE=0;"
                        + "$('input.lesum').each(function(){TotalLE+=filter2($(this).val());});"
                        + " $('#" + scriptName + "TotalAsset').val(format(TotalAsset));"
                        + " $('#" + scriptName + "TotalLE').val(format(TotalLE));"
                        + "};\n"
                        + "</script> \n");
                // The page's script block is appended after the inline calctotals definition. This
                // follows the table that calctotals reads.
                AppHelper.appendScriptBlock(buffer, settings, scriptName);
                break;
            // rpMode 1, 2 and 3 break without appending anything, so writeOutput receives an empty
            // buffer for them.
            case 3:
            case 2:
            case 1:
                break;
            // rpMode 5 falls through to the same posting code as rpMode 4.
            case 5:
            case 4:

                try {

                    // Settings are refreshed before the date field is parsed and before any
                    // amounts are read.
                    AppHelper.refreshSettings(request, connector, settings);

                    // submitDate is reused unchanged as the journal ValueDate, inside the
                    // description text, and in the log and header messages.
                    String submitDate = AppHelper.getDateValue(request, settings, "Date");
                    // The balance check relies on the two submitted read-only totals filled by
                    // calctotals. It does not add up the per-account inputs on the server.
                    double TotalAsset = AppHelper.parseDoubleSafe(AppHelper.getAttrString(request, "TotalAsset"));
                    double TotalLE = AppHelper.parseDoubleSafe(AppHelper.getAttrString(request, "TotalLE"));

                    // Both totals are compared as whole cents. For example, 1000.004 and 1000.001
                    // both round to 100000 and pass, while 1000.00 against 1000.01 gives 100000
                    // and 100001, which fails.
                    if (Math.round(TotalAsset * 100) != Math.round(TotalLE * 100)) {
                        // The exception is thrown before beginTransaction, so nothing has been
                        // written yet. The generic catch below turns its message into the footer
                        // text.
                        throw new ConnectionException("Total Assets must be equal to Total Liability and Equity");
                    }

                    // The header insert, every line insert and recordFormSubmission all run inside
                    // this transaction, so commitSafely applies them together.
                    connector.beginTransaction();

                    // The header amount is TotalAsset. The description text and ValueDate both
                    // come from submitDate, and DateTimeEntry is taken from the database clock in
                    // UTC.
                    connector.executeUpdate(
                            "insert into `account_journal` set `ID`=seq_next_val('account_journal'),"
                            + "`TransactionAmount`='" + (TotalAsset) + "'"
                            + ",`Description`='Opening Balance as at: " + submitDate + "'"
                            + ",`ValueDate`='" + submitDate + "'"
                            + ",`DateTimeEntry`=UTC_TIMESTAMP()");

                    // entryId is read right after the header insert and before any line is
                    // inserted. It is then passed to every insertEntry call in this branch.
                    int entryId = connector.getLastSequenceInsertId();

                    // Each posting loop repeats the render query for one AccountType and rebuilds
                    // the input name from the same prefix and ID. This is how each submitted
                    // amount is matched to its account.
                    assetAccounts
                            = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=6");
                    while (assetAccounts.next()) {
                        // For account 42 of type 6, the value is read from A_6_42, the name the
                        // form gave that account's input.
                        double amount = AppHelper.parseDoubleSafe(AppHelper.getAttrString(request, "A_6_" + assetAccounts.getString("ID")));
                        // An amount of exactly zero is skipped, so untouched inputs produce no
                        // journal lines.
                        if (amount != 0) {
                            // Every loop passes 1 as the fifth argument. The sixth argument is 0
                            // for accounts whose inputs use the assum class and 1 for those using
                            // lesum.
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 0, amount,
                                    submitDate);
                        }
                    }

                    // Type 4 amounts are read from A_4_<ID> and posted with 0 in the sixth
                    // argument.
                    assetAccounts
                            = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=4");
                    while (assetAccounts.next()) {
                        double amount = AppHelper.parseDoubleSafe(AppHelper.getAttrString(request, "A_4_" + assetAccounts.getString("ID")));
                        if (amount != 0) {
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 0, amount,
                                    submitDate);
                        }
                    }

                    // Type 2 amounts are read from A_2_<ID> and posted with 0.
                    assetAccounts
                            = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=2");
                    while (assetAccounts.next()) {
                        double amount = AppHelper.parseDoubleSafe(AppHelper.getAttrString(request, "A_2_" + assetAccounts.getString("ID")));
                        if (amount != 0) {
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 0, amount,
                                    submitDate);
                        }
                    }

                    // Type 5 amounts are read from A_5_<ID> and posted with 0.
                    assetAccounts
                            = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=5");
                    while (assetAccounts.next()) {
                        double amount = AppHelper.parseDoubleSafe(AppHelper.getAttrString(request, "A_5_" + assetAccounts.getString("ID")));
                        if (amount != 0) {
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 0, amount,
                                    submitDate);
                        }
                    }

                    // Type 1 amounts are read from A_1_<ID> and posted with 0.
                    assetAccounts
                            = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=1");
                    while (assetAccounts.next()) {
                        double amount = AppHelper.parseDoubleSafe(
                                AppHelper.getAttrString(request, "A_1_" + assetAccounts.getString("ID")));
                        if (amount != 0) {
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 0, amount,
                                    submitDate);
                        }
                    }

                    // Type 15 amounts are read from AD_15_<ID>. Matching their lesum class on the
                    // form, they are posted with 1 in the sixth argument, like the liability rows.
                    assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=15");
                    while (assetAccounts.next()) {
                        double amount = AppHelper.parseDoubleSafe(AppHelper.getAttrString(request, "AD_15_" + assetAccounts.getString("ID")));
                        if (amount != 0) {
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 1, amount,
                                    submitDate);
                        }
                    }

                    // Type 25 amounts are read from A_25_<ID> and posted with 0.
                    assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=25");
                    while (assetAccounts.next()) {
                        double amount = AppHelper.parseDoubleSafe(AppHelper.getAttrString(request, "A_25_" + assetAccounts.getString("ID")));
                        if (amount != 0) {
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 0, amount,
                                    submitDate);
                        }
                    }

                    // Type 24 amounts are read from AD_24_<ID> and posted with 1, the same as type
                    // 15.
                    assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=24");
                    while (assetAccounts.next()) {
                        double amount = AppHelper.parseDoubleSafe(AppHelper.getAttrString(request, "AD_24_" + assetAccounts.getString("ID")));
                        if (amount != 0) {
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 1, amount,
                                    submitDate);
                        }
                    }

                    // Type 3 amounts are read from NCA_3_<ID> and posted with 0, matching their
                    // assum class.
                    assetAccounts
                            = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=3");
                    while (assetAccounts.next()) {
                        double amount = AppHelper.parseDoubleSafe(
                                AppHelper.getAttrString(request, "NCA_3_" + assetAccounts.getString("ID")));
                        if (amount != 0) {
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 0, amount,
                                    submitDate);
                        }
                    }

                    // Types 8, 7 and 9 are read from CL_, LP_ and NCL_ names and posted with 1.
                    assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=8");
                    while (assetAccounts.next()) {
                        double amount = AppHelper.parseDoubleSafe(AppHelper.getAttrString(request, "CL_8_" + assetAccounts.getString("ID")));
                        if (amount != 0) {
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 1, amount,
                                    submitDate);
                        }
                    }

                    assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=7");
                    while (assetAccounts.next()) {
                        double amount = AppHelper.parseDoubleSafe(AppHelper.getAttrString(request, "LP_7_" + assetAccounts.getString("ID")));
                        if (amount != 0) {
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 1, amount,
                                    submitDate);
                        }
                    }

                    assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=9");
                    while (assetAccounts.next()) {
                        double amount = AppHelper.parseDoubleSafe(
                                AppHelper.getAttrString(request, "NCL_9_" + assetAccounts.getString("ID")));
                        if (amount != 0) {
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 1, amount,
                                    submitDate);
                        }
                    }

                    // Equity types 12, 16 and 23 are read from E_ names and posted with 1,
                    // matching their lesum class.
                    assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=12");
                    while (assetAccounts.next()) {
                        double amount = AppHelper.parseDoubleSafe(AppHelper.getAttrString(request, "E_12_" + assetAccounts.getString("ID")));
                        if (amount != 0) {
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 1, amount,
                                    submitDate);
                        }
                    }

                    assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=16");
                    while (assetAccounts.next()) {
                        double amount = AppHelper.parseDoubleSafe(AppHelper.getAttrString(request, "E_16_" + assetAccounts.getString("ID")));
                        if (amount != 0) {
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 1, amount,
                                    submitDate);
                        }
                    }

                    assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=23");
                    while (assetAccounts.next()) {
                        double amount = AppHelper.parseDoubleSafe(AppHelper.getAttrString(request, "E_23_" + assetAccounts.getString("ID")));
                        if (amount != 0) {
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 1, amount,
                                    submitDate);
                        }
                    }

                    // Type 19 amounts are read from CE_19_<ID> and posted with 0, matching the
                    // assum class they had on the form.
                    assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=19");
                    while (assetAccounts.next()) {
                        double amount = AppHelper.parseDoubleSafe(AppHelper.getAttrString(request, "CE_19_" + assetAccounts.getString("ID")));
                        if (amount != 0) {
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 0, amount,
                                    submitDate);
                        }
                    }

                    // Type 22 amounts are read from CE_22_<ID> and posted with 0, the same as type
                    // 19.
                    assetAccounts = connector.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=22");
                    while (assetAccounts.next()) {
                        double amount = AppHelper.parseDoubleSafe(AppHelper.getAttrString(request, "CE_22_" + assetAccounts.getString("ID")));
                        if (amount != 0) {
                            insertEntry(connector, settings, entryId, assetAccounts.getInt("ID"), 1, 0, amount,
                                    submitDate);
                        }
                    }

                    // The form submission is recorded inside the open transaction, before the
                    // commit.
                    AppHelper.recordFormSubmission(request, connector, settings);

                    // If commitSafely reports failure, the connector's last errors are rethrown as
                    // a ConnectionException. The generic catch then shows them in the footer, and
                    // the activity log and success header are not reached.
                    if (!connector.commitSafely()) {
                        throw new ConnectionException(connector.getLastErrors());
                    }

                    // The activity entry is written only after a successful commit. Its label is
                    // built with translatePlain, and the date is appended as submitted.
                    AppHelper.logActivity(request, settings, connector,
                            AppHelper.translatePlain(settings, "Posted") + " " + AppHelper.translatePlain(settings,
                                    "Balance-Sheet Opening Entries") + " for : " + submitDate);

                    // The success text goes into the header buffer. On any failure path, the
                    // footer buffer gets the message instead.
                    settings.setHeaderBuffer("Balance-Sheet Opening Entries for : " + submitDate + " posted");

                } catch (SQLException e) {
                    // SQL failures are logged together with the connector's last query text and
                    // this servlet's info string.
                    AppHelper.logSqlError(connector.getLastQuery(), e, settings, getServletInfo());
                } catch (Exception e) {
                    // All other exceptions, including the balance mismatch and a failed commit,
                    // put only their message into the footer buffer.
                    settings.setFooterBuffer(e.getMessage());
                }

                // appendMessages runs on the success path and on both failure paths, so the header
                // or footer message reaches the buffer in every case.
                AppHelper.appendMessages(buffer, settings, null);

                break;

        }

        // The same translated title is used for every branch, and the requested rpMode is passed
        // along with the buffer.
        AppHelper.writeOutput(request, response, connector, settings, AppHelper.translate(settings,
                "Balance-Sheet Opening Entries"), buffer, rpMode);
    }

}
