/*
 * Prepares and posts the closing journal for an accounting period, in three request states chosen
 * by PeriodEnding and postjournal. With no ending, it shows a period picker built from
 * settings.periodEndDates and a description field. With an ending but no postjournal, it reads
 * each listed account's latest balance up to that date and renders a preview table. Each nonzero
 * row is embedded as hidden accid[], accidtype[], DR[] and CR[] fields, plus the net amount.
 * Submitting that preview returns with postjournal set, and the code then writes one
 * account_journal header, one line per submitted account and one balancing line, inside one
 * transaction committed through commitSafely.
 */
package app.ledger;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DatePeriodList;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import java.util.Calendar;
import java.util.GregorianCalendar;

@WebServlet(name = "Account_DoClosingEntry", urlPatterns = {
    "/Account_DoClosingEntry","/Account_DoClosingEntry.jsp"})
public class ClosingEntryServlet extends AccountingReport {

    // SneakyThrows lets checked exceptions from the database calls and helpers in every branch
    // leave renderPage without a throws clause.
    @Override
    @SneakyThrows
    public void renderPage(
        HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        // Access is checked against module code 515 before any branch runs.
        AppHelper.checkModuleAccess(request, settings, db, "515", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        String ending = "";
        // PeriodEnding goes through fDate only when the raw value is present; otherwise ending
        // stays empty and the period picker is shown.
        if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "PeriodEnding"))) {
            ending = AppHelper.fDate(request, settings, "PeriodEnding");
        }
        if(AppHelper.isNotBlank(ending)){
            String today=AppHelper.currentDate();
            // An ending later than the current date is replaced by today, so both the preview
            // balances and the posted ValueDate stop at today.
            if(DatePeriodList.isBefore(today, ending)){
                ending=today;//make sure ending date does not exceed today
            }
        }
        String Description = AppHelper.getStringParam(request, "Description");

        if (AppHelper.isBlank(ending)) {
            AppHelper.searchBox(sb, settings, scriptName);
            // ensurePeriods runs before settings.periodEndDates is read below.
            ensurePeriods(db, settings);
            // The picker falls back to a free date field when at most one end date is known,
            // because index 0 is never offered as a choice.
            if (settings.periodEndDates.size() <= 1) {
                AppHelper.appendDatePicker(sb, settings, "PeriodEnding", "-1", "",
                    AppHelper.translate(settings, "Period Ending"), true);
            } else {//create valid endings    
                String params = "";
                // Options start at index 1 and skip the first stored end date. For end dates [p,
                // q, r], params becomes "q,r", and q is preselected by the call below.
                for (int i = 1; i < settings.periodEndDates.size(); i++) {//start from index 1
                    if (params.isEmpty()) {
                        params = settings.periodEndDates.get(i);
                    } else {
                        params = params + "," + settings.periodEndDates.get(i);
                    }
                }
                AppHelper.writeSelectFormGroup(sb, settings, "PeriodEnding", settings.periodEndDates.get(1),
                    AppHelper.translate(settings, "Period Ending"), true, params, params);

            }

            // The placeholder suggests the year before the current calendar year as the period
            // description.
            AppHelper.appendLabeledTextInput(sb, settings, true,
                AppHelper.translate(settings, "Period Description"),
                new String[]{"name", "Description", "value", "",
                    "placeholder", "e.g " + (new GregorianCalendar().get(Calendar.YEAR) - 1) + " Fiscal Year"});
            AppHelper.dataSearchBox(sb, settings, scriptName);

        }else if(AppHelper.isNotBlank(AppHelper.getRequestValue(request, "postjournal"))){//posting the closing journal
            // Posting branch: reached when the preview form is submitted, since that form always
            // sends postjournal together with PeriodEnding, Description and retainedpost.
            String sql;
            AppHelper.verifyCsrfToken(request, db, settings);
            // retainedpost is the combined net computed on the preview page; its sign picks the
            // side of the final balancing line.
            double RetainedPost = AppHelper.parseDoubleSafe(AppHelper.getStringParam(request, "retainedpost"));
            String[] accids = AppHelper.getParamValues(request, "accid[]");
            String[] accidtype = AppHelper.getParamValues(request, "accidtype[]");
            // The arrays are read crosswise: CR holds the values sent as DR[], and DR holds those
            // sent as CR[]. Revenue and type-23 rows fill DR[] and so take the first branch in the
            // loop; expense and dividend rows fill CR[] and take the second.
            String[] CR = AppHelper.getParamValues(request, "DR[]");
            String[] DR = AppHelper.getParamValues(request, "CR[]");
            // Nothing is written when no rows were submitted, which is the case when every balance
            // on the preview was zero; the page then goes out with an empty body.
            if (accids != null && accids.length > 0) {   
                // The header, the account lines and the balancing line share this transaction; an
                // exception thrown before commitSafely means this code never commits it.
                db.beginTransaction();
                //posting        
                sql = "insert into `account_journal` set `ID`=seq_next_val('account_journal')," +
                "`TransactionAmount`='" + RetainedPost + "'" +
                ",`Description`='Closing entry for period: " + Description + " ending: " + ending + "'" +
                ",`ValueDate`='" + ending + "'" +
                ",`ClosingEntry`=1" +
                ",`DateTimeEntry`=UTC_TIMESTAMP()";
                db.executeUpdate(sql);

                // The ID of the header just inserted is read right away and links every line below
                // to it.
                int trxId = db.getLastSequenceInsertId();             
                // Index i matches across all four arrays because the preview emits the four hidden
                // fields together, and only for rows with a nonzero balance.
                for (int i = 0; i < accids.length; i++) {
                    int accid = AppHelper.parseIntValue(accids[i]);
                    int acctype = AppHelper.parseIntValue(accidtype[i]);
                    // An account ID that parses to 0 aborts the whole posting with an exception.
                    if (accid == 0) {
                        throw new ConnectionException("Invalid account-id");
                    }
                    double amt = 0d;
                    int entrytype = -1;
                    int type = -1;
                    // The first branch calls baseTypeSign with true and sets type 0; the second
                    // calls it with false and sets type 1. Both results go to insertEntry with the
                    // account's base type already applied.
                    if (AppHelper.isNotBlank(CR[i])) {
                        entrytype = baseTypeSign(true, acctype);
                        type = 0;
                        amt = AppHelper.parseDoubleSafe(CR[i]);
                    } else if (AppHelper.isNotBlank(DR[i])) {
                        entrytype = baseTypeSign(false, acctype);   
                        type = 1;
                        amt = AppHelper.parseDoubleSafe(DR[i]);
                    }
                    // A row with both fields blank keeps amt at 0 and is rejected, as is a row
                    // whose value parses to 0.
                    if (amt == 0) {
                        throw new ConnectionException("Invalid Amount");
                    }

                    insertEntry(db, settings, trxId, accid, entrytype, type, amt, ending);

                }//end for 
                // The net goes to fixed account 28. A positive value is posted with flags 1,1; a
                // negative one with flags 0,0 and its sign flipped, so -1500 is written as 1500. A
                // zero net adds no line.
                if (RetainedPost > 0) {//credit
                    insertEntry(db, settings, trxId, 28, 1, 1, RetainedPost, ending);
                } else if (RetainedPost < 0) {//debit
                    insertEntry(db, settings, trxId, 28, 0, 0, RetainedPost * -1, ending);
                }
                AppHelper.prepareCommit(request, db, settings);
                // Only a successful commit logs the activity and sets the header message;
                // otherwise the last database errors are thrown as a ConnectionException.
                if (db.commitSafely()) {
                    AppHelper.logActivity(request, settings, db,
                        AppHelper.translateForLog(settings, "Posted") + " " +
                        AppHelper.translateForLog(settings, "Closing Journal Entries") + " for Period: " + Description + " ending:" + ending);
                    settings.setHeaderBuffer("Closing entry for period: " + Description + " ending: " + ending + " completed");
                } else {
                    throw new ConnectionException(db.getLastErrors());
                }
            }//end accids != null
        } else {
            // Preview branch: builds a five-column table with balance and closing-entry
            // debit/credit columns, inside a form that posts back to this page.
            AppHelper.appendHtml(sb, "<form  method=\"post\"  action=\"Account_DoClosingEntry.jsp\" "
                + "targetcontainer=\"1\" >");

            AppHelper.appendHtml(sb, "<h3 class='underline'>" + AppHelper.escapeHtml(Description) + " <em>" + AppHelper.translate(settings, "ending") + " : " + ending + "</em></h3>");
            AppHelper.appendHtml(sb, "<div  class=\"scrolldiv table-responsive\" id=\"" + scriptName + "revenue-expense\">");
            AppHelper.appendHtml(sb, "<table class=\"advtablesorter1 table table-condensed table-striped table-hover table-bordered\" >");
            AppHelper.appendHtml(sb, "<thead>");
            AppHelper.appendHtml(sb, "<tr>");//extra thead row
            AppHelper.appendHtml(sb, "<th></th>");
            AppHelper.appendHtml(sb, "<th colspan='2' class='center'>");
            AppHelper.appendHtml(sb, AppHelper.translate(settings, "Balances"));
            AppHelper.appendHtml(sb, "</th>");
            AppHelper.appendHtml(sb, "<th colspan='2' class='center bl1'>");
            AppHelper.appendHtml(sb, AppHelper.translate(settings, "Closing Entries"));
            AppHelper.appendHtml(sb, "</th>");
            AppHelper.appendHtml(sb, "</tr>");
            AppHelper.appendHtml(sb, "<tr>");
            AppHelper.appendHtml(sb, "<th></th>");
            AppHelper.appendHtml(sb, "<th>");
            AppHelper.appendHtml(sb, AppHelper.translate(settings, "Debit"));
            AppHelper.appendHtml(sb, "</th>");
            AppHelper.appendHtml(sb, "<th>");
            AppHelper.appendHtml(sb, AppHelper.translate(settings, "Credit"));
            AppHelper.appendHtml(sb, "</th>");
            AppHelper.appendHtml(sb, "<th class='bl1'>");
            AppHelper.appendHtml(sb, AppHelper.translate(settings, "Debit"));
            AppHelper.appendHtml(sb, "</th>");
            AppHelper.appendHtml(sb, "<th>");
            AppHelper.appendHtml(sb, AppHelper.translate(settings, "Credit"));
            AppHelper.appendHtml(sb, "</th>");
            AppHelper.appendHtml(sb, "</tr>");
            AppHelper.appendHtml(sb, "</thead>");
            AppHelper.appendHtml(sb, "<tbody>");
            AppHelper.appendHtml(sb, "<tr><th colspan='5'>" + AppHelper.translate(settings, "Revenue Accounts") + "</th></tr>");
            ResultSetWrapper rs, rs2;//using a second result set because of the queries inside the while loop
            // Revenue section. The expense, dividend and type-23 sections below repeat the same
            // steps with other account types and a different hidden-field side.
            rs = db.query("SELECT `ID`,`Code`,`Name`,`BaseType` FROM `accounts`,`accounttypes`"
                + " where `accounts`.`AccountType`=`accounttypes`.`TypeID` and `AccountType` in (14,13)");//revenues
            // Totals are summed from the same rounded balances that are written into the hidden
            // fields, so the posted net matches the per-row amounts.
            double revenue = 0d, expense = 0d, amc;
            double Re = 0d;//Over all Retained Earnings
            String ct;
            while (rs.next()) {//balance and create closing entries
                double bal = 0d;
                // Latest balance on or before the ending: rows are sorted by Date descending and
                // only the first is kept. An account with no such row keeps bal 0 and is left out
                // of both the table and the form.
                rs2 = db.query("select  `Balance` from `account_bal` where "
                    + "`AccountID`= " + rs.getString("ID") + " and `Date`<='" + ending + "' "
                    + "order by `Date` desc limit 1");
                if (rs2.getRowCount() > 0) {
                    rs2.next();
                    amc = rs2.getRoundedDouble("Balance");
                    bal = amc;
                    revenue = revenue + bal;
                    rs2.refreshRows();
                }
                // Revenue balances go into the DR[] hidden field and leave CR[] empty; the row
                // shows the amount under the Credit balance column and the Debit closing column.
                ct = "<input  type=\"hidden\" name=\"DR[]\" value=\"" + bal + "\"/>"
                    + "<input  type=\"hidden\" name=\"CR[]\" value=\"\"/>";
                // Zero balances emit neither a row nor hidden fields, which keeps the four posted
                // arrays the same length.
                if (bal != 0d) {
                    AppHelper.appendHtml(sb, "<tr><td class='in20'>");
                    AppHelper.appendHtml(sb, AppHelper.escapeHtml(rs.getString("Name") + " - " + rs.getString("Code")));
                    AppHelper.appendHtml(sb, "<input  type=\"hidden\" name=\"accid[]\" value=\"" + rs.getString("ID") + "\"/>"
                        + "<input  type=\"hidden\" name=\"accidtype[]\" value=\"" + rs.getString("BaseType") + "\"/>");
                    AppHelper.appendHtml(sb, "</td>");
                    AppHelper.appendHtml(sb, "<td></td>");
                    AppHelper.appendHtml(sb, "<td>");
                    AppHelper.appendHtml(sb, AppHelper.formatMoneyWithSymbol(bal, settings.getCurrencyHtmlEntity()));
                    AppHelper.appendHtml(sb, "</td>");
                    AppHelper.appendHtml(sb, "<td class='bl1'>");
                    // The hidden DR[]/CR[] pair follows the formatted amount inside the
                    // closing-entry cell.
                    AppHelper.appendHtml(sb, AppHelper.formatMoneyWithSymbol(bal, settings.getCurrencyHtmlEntity()) + ct);
                    AppHelper.appendHtml(sb, "</td>");
                    AppHelper.appendHtml(sb, "<td></td>");
                    AppHelper.appendHtml(sb, "</tr>");
                }
            }//end while   revenue      
            AppHelper.appendHtml(sb, "<tr><th colspan='5'>" + AppHelper.translate(settings, "Expense Accounts") + "</th></tr>");
            rs = db.query("SELECT `ID`,`Code`,`Name`,`BaseType` FROM `accounts`,`accounttypes` "
                + "where `accounts`.`AccountType`=`accounttypes`.`TypeID` and "
                + " `AccountType` in (10,11,17,18,20,21)");//expenses 
            while (rs.next()) {
                double bal = 0.0;
                rs2 = db.query("select  `Balance` from `account_bal` where "
                    + "`AccountID`= " + rs.getString("ID") + " and `Date`<='" + ending + "' "
                    + "order by `Date` desc limit 1");
                if (rs2.getRowCount() > 0) {
                    rs2.next();
                    amc = rs2.getRoundedDouble("Balance");
                    bal = amc;
                    expense = expense + bal;
                    rs2.refreshRows();
                }

                // Expense balances go into CR[]; the row shows the amount under the Debit balance
                // column and the Credit closing column.
                ct = "<input  type=\"hidden\" name=\"DR[]\" value=\"\"/>"
                    + "<input  type=\"hidden\" name=\"CR[]\" value=\"" + bal + "\"/>";
                if (bal != 0d) {//records with non-zero balances only
                    AppHelper.appendHtml(sb, "<tr><td class='in20'>");
                    AppHelper.appendHtml(sb, AppHelper.escapeHtml(rs.getString("Name") + " - " + rs.getString("Code")));
                    AppHelper.appendHtml(sb, "<input  type=\"hidden\" name=\"accid[]\" value=\"" + rs.getString("ID") + "\"/>"
                        + "<input  type=\"hidden\" name=\"accidtype[]\" value=\"" + rs.getString("BaseType") + "\"/>");
                    AppHelper.appendHtml(sb, "</td>");

                    AppHelper.appendHtml(sb, "<td>");
                    AppHelper.appendHtml(sb, AppHelper.formatMoneyWithSymbol(bal, settings.getCurrencyHtmlEntity()));
                    AppHelper.appendHtml(sb, "</td>");

                    AppHelper.appendHtml(sb, "<td></td>");
                    AppHelper.appendHtml(sb, "<td class='bl1'></td>");
                    AppHelper.appendHtml(sb, "<td>");
                    AppHelper.appendHtml(sb, AppHelper.formatMoneyWithSymbol(bal, settings.getCurrencyHtmlEntity()) + ct);
                    AppHelper.appendHtml(sb, "</td>");

                    AppHelper.appendHtml(sb, "</tr>");
                }
            }//end while
            // Net income, for example revenue 5000 and expense 3000 give Re = 2000. A positive Re
            // shows in the credit closing column, and a negative one shows as a positive amount in
            // the debit column.
            Re = revenue - expense;

            if (Re != 0d) {
                AppHelper.appendHtml(sb, "<tr><th colspan='3'>" + AppHelper.translate(settings, "Net-Income transfered to") + " " + AppHelper.translate(settings, "Retained Earnings") + ":" + "</th>");
                AppHelper.appendHtml(sb, "<th class='bl1' style='border-top: 2px solid #000;'>");
                AppHelper.appendHtml(sb, Re < 0 ? AppHelper.formatMoneyWithSymbol(Re * -1.0, settings.getCurrencyHtmlEntity()) : "");
                AppHelper.appendHtml(sb, "</th>");
                AppHelper.appendHtml(sb, "<th style='border-top: 2px solid #000;'>");
                AppHelper.appendHtml(sb, Re > 0 ? AppHelper.formatMoneyWithSymbol(Re, settings.getCurrencyHtmlEntity()) : "");
                AppHelper.appendHtml(sb, "</th>");
                AppHelper.appendHtml(sb, "</tr>");
            }
            AppHelper.appendHtml(sb, "<tr><th colspan='5'>&nbsp;</th></tr>");
            AppHelper.appendHtml(sb, "<tr><th colspan='5'>" + AppHelper.translate(settings, "Dividends Paid/Owners Withdrawals Accounts") + "</th></tr>");
            // The dividend section covers account types 19 and 22 and, like the expense rows, puts
            // each balance in CR[].
            rs = db.query("SELECT `ID`,`Code`,`Name`,`BaseType` FROM `accounts`,`accounttypes`"
                + " where `accounts`.`AccountType`=`accounttypes`.`TypeID` and "
                + " (`AccountType` =19 OR `AccountType` =22)");
            double dividends = 0d;
            while (rs.next()) {
                double bal = 0.0;//dividends paid
                rs2 = db.query("select  `Balance` from `account_bal` where "
                    + "`AccountID`= " + rs.getString("ID") + " and `Date`<='" + ending + "' "
                    + "order by `Date` desc limit 1");
                if (rs2.getRowCount() > 0) {
                    rs2.next();
                    bal = rs2.getRoundedDouble("Balance");
                    dividends = dividends + bal;
                    rs2.refreshRows();
                }
                ct = "<input  type=\"hidden\" name=\"DR[]\" value=\"\"/>"
                    + "<input  type=\"hidden\" name=\"CR[]\" value=\"" + bal + "\"/>";
                if (bal != 0d) {
                    AppHelper.appendHtml(sb, "<tr><td class='in20'>");
                    AppHelper.appendHtml(sb, AppHelper.escapeHtml(rs.getString("Name") + " - " + rs.getString("Code")));
                    AppHelper.appendHtml(sb, "<input  type=\"hidden\" name=\"accid[]\" value=\"" + rs.getString("ID") + "\"/>"
                        + "<input  type=\"hidden\" name=\"accidtype[]\" value=\"" + rs.getString("BaseType") + "\"/>");
                    AppHelper.appendHtml(sb, "</td>");

                    AppHelper.appendHtml(sb, "<td>");
                    AppHelper.appendHtml(sb, AppHelper.formatMoneyWithSymbol(bal, settings.getCurrencyHtmlEntity()));
                    AppHelper.appendHtml(sb, "</td>");

                    AppHelper.appendHtml(sb, "<td></td>");
                    AppHelper.appendHtml(sb, "<td class='bl1'></td>");
                    AppHelper.appendHtml(sb, "<td>");
                    AppHelper.appendHtml(sb, AppHelper.formatMoneyWithSymbol(bal, settings.getCurrencyHtmlEntity()) + ct);
                    AppHelper.appendHtml(sb, "</td>");
                    AppHelper.appendHtml(sb, "</tr>");
                }
            }//end while
            AppHelper.appendHtml(sb, "<tr><th colspan='5'>" + AppHelper.translate(settings, "Other Temporal Retained Earnings Account") + "</th></tr>");
            // This section covers account type 23 and, like the revenue rows, puts each balance in
            // DR[].
            rs = db.query("SELECT `ID`,`Code`,`Name`,`BaseType` FROM `accounts`,`accounttypes`"
                + " where `accounts`.`AccountType`=`accounttypes`.`TypeID` and "
                + " `AccountType` =23");
            double otherRE = 0d;
            while (rs.next()) {
                double bal = 0.0;//dr
                rs2 = db.query("select  `Balance` from `account_bal` where "
                    + "`AccountID`= " + rs.getString("ID") + " and `Date`<='" + ending + "' "
                    + "order by `Date` desc limit 1");
                if (rs2.getRowCount() > 0) {
                    rs2.next();
                    bal = rs2.getRoundedDouble("Balance");
                    otherRE = otherRE + bal;
                    rs2.refreshRows();
                }

                ct = "<input  type=\"hidden\" name=\"DR[]\" value=\"" + bal + "\"/>"
                    + "<input  type=\"hidden\" name=\"CR[]\" value=\"\"/>";
                if (bal != 0d) {
                    AppHelper.appendHtml(sb, "<tr><td class='in20'>");
                    AppHelper.appendHtml(sb, AppHelper.escapeHtml(rs.getString("Name") + " - " + rs.getString("Code")));
                    AppHelper.appendHtml(sb, "<input  type=\"hidden\" name=\"accid[]\" value=\"" + rs.getString("ID") + "\"/>"
                        + "<input  type=\"hidden\" name=\"accidtype[]\" value=\"" + rs.getString("BaseType") + "\"/>");
                    AppHelper.appendHtml(sb, "</td>");
                    AppHelper.appendHtml(sb, "<td></td>");
                    AppHelper.appendHtml(sb, "<td>");
                    AppHelper.appendHtml(sb, AppHelper.formatMoneyWithSymbol(bal, settings.getCurrencyHtmlEntity()));
                    AppHelper.appendHtml(sb, "</td>");
                    AppHelper.appendHtml(sb, "<td class='bl1'>");
                    AppHelper.appendHtml(sb, AppHelper.formatMoneyWithSymbol(bal, settings.getCurrencyHtmlEntity()) + ct);
                    AppHelper.appendHtml(sb, "</td>");
                    AppHelper.appendHtml(sb, "<td></td>");
                    AppHelper.appendHtml(sb, "</tr>");
                }
            }//end while                  
            // Dividends are subtracted and type-23 balances added. For example, dividends 500 and
            // otherRE 0 give diff = -500, shown as 500 in the debit column.
            double diff = (-dividends) + otherRE;
            if (diff != 0d) {
                AppHelper.appendHtml(sb, "<tr><th colspan='3'> Differences" + " transfered to " + AppHelper.translate(settings, "Retained Earnings") + ":" + "</th>");
                AppHelper.appendHtml(sb, "<th class='bl1' style='border-top: 2px solid #000;'>");
                AppHelper.appendHtml(sb, diff < 0 ? AppHelper.formatMoneyWithSymbol(diff * -1.0, settings.getCurrencyHtmlEntity()) : "");
                AppHelper.appendHtml(sb, "</th>");

                AppHelper.appendHtml(sb, "<th style='border-top: 2px solid #000;'>");
                AppHelper.appendHtml(sb, diff > 0 ? AppHelper.formatMoneyWithSymbol(diff, settings.getCurrencyHtmlEntity()) : "");
                AppHelper.appendHtml(sb, "</th>");
                AppHelper.appendHtml(sb, "</tr>");
            }
            AppHelper.appendHtml(sb, "</tbody></table></div>");
            // Both transfers are folded into the single posted amount. With the figures above, Re
            // becomes 2000 - 500 = 1500, which the posting branch sends to account 28 with flags
            // 1,1.
            Re = Re + diff;
            AppHelper.appendHiddenFields(sb, scriptName, settings);
            // These hidden fields send back the clamped ending, the description and the net, so
            // the submit reaches the postjournal branch for the same period.
            String txt = "<input  type=\"hidden\" name=\"postjournal\" value=\"1\"/>"
                + "<input  type=\"hidden\" name=\"PeriodEnding\" value=\"" + ending + "\"/>"
                + "<input  type=\"hidden\" name=\"Description\" value=\"" + AppHelper.escapeHtml(Description) + "\"/>"
                + "<input  type=\"hidden\" name=\"retainedpost\" value=\"" + Re + "\"/>";
            txt = txt + "<input class=\"btn btn-primary\" type=\"submit\" value=\"CLOSE ACCOUNTS FOR THE PERIOD\"/>"
                + "</form>";
            AppHelper.appendHtml(sb, txt);
        }
        // Every branch ends here; the posting branch adds no body, only the header message set
        // after a successful commit.
        AppHelper.writeOutput(request, response, db, settings,
            AppHelper.translate(settings, "Do") + " " + AppHelper.translate(settings, "Period's Closing Entries"), sb, rpMode);
    }
       
    
     /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Same name as the servlet's annotation name.
        return "Account_DoClosingEntry";
    }
}// end class
