/*
 * Serves a bulk expense entry page and saves what it submits. Most rpMode values render a form
 * whose generated JavaScript keeps an editable table of rows; modes 4 and 5 write one expense per
 * row inside a single database transaction. Validate flattens the table into the hidden ItemsData
 * field as five newline-separated lines per row: date, amount, purpose, beneficiary, and a
 * category ending in '_'. renderPage splits that text back and reads it five lines at a time. Each
 * saved row gets an insert, a journal posting, a log entry and a notification, plus a dispatched
 * bank withdrawal when funds come from a bank and WriteExpense4BW is 0. That withdrawal step
 * passes data through request attributes, so setting and reading them must keep their order, and
 * any exception skips the one commit after the loop.
 */
package expense;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.finance.BankWithdrawRegServlet;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DatePeriodList;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Registers several expenses in one submission.
 */
@WebServlet(name = "Fin_ExpensesRegBulk", urlPatterns = {"/Fin_ExpensesRegBulk", "/Fin_ExpensesRegBulk.jsp"})
public class ExpensesRegBulkServlet extends BaseServlet {

  // Dispatches on rpMode: 1 to 3 add nothing to the output, 4 and 5 save the posted rows, and
  // other values build the entry form. Every path ends in the same writeOutput call with whatever
  // the builder holds.
  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
    // Session and module access checks run before the mode switch, so they apply to rendering and
    // saving alike.
    AppHelper.checkSession(request, response, session, db);
    AppHelper.checkModuleAccess(request, session, db, "10", true);
    // Every element id and every function in the generated script carries this prefix, and the
    // script finds its table and hidden fields through the same prefix.
    final String scriptName = AppHelper.getScriptName(request);
    String modeLabel = "";
    StringBuilder builder = new StringBuilder();
    // The form posts rpMode 4 through the hidden field written by writeFormStart below, which
    // lands in the save branch.
    int rpMode = AppHelper.getIntParam(request, "rpMode");
    switch (rpMode) {
      case 1:
      case 2:
      case 3:
        //nothing to do here
        break;
      case 4:
      case 5: {
        // resultBuilder stays empty unless the commit succeeds, so a failed save still passes an
        // empty reply to appendReply, with the error held in the session footer or the SQL error
        // log.
        StringBuilder resultBuilder = new StringBuilder();
        try {
            if (false) throw new SQLException();
          AppHelper.checkSubmission(request, db, session);
          /**
           * Check limit.
           */
          AppHelper.checkRecordLimit2(db, session, "`expensies`", AppHelper.translate(session, "Expenses"));
          final String locationId = session.getLocationId() + "";
          // FundFrom 1 means bank funding. The select from writeFundSource offers 0 and 1, and
          // without permission 36 the form sends no FundFrom field at all.
          int fundFrom = AppHelper.getIntValue(request, "FundFrom");
          final int cCode = AppHelper.getIntValue(request, "Currency");
          // The emptiness test looks at the raw parameter, so a blank currency is rejected even
          // though cCode was already read from it.
          if (AppHelper.isEmptyValue(request.getParameter("Currency"))) {
            throw new ConnectionException("Transaction Currency  not provided");
          }
          // The rate is stored on each inserted row and multiplied into each row's journal amount.
          float toGCRate = AppHelper.getToGcRate(request, session, cCode);
          // These three values are spliced unquoted into the INSERT. The defaults are the SQL
          // literals 0, NULL and NULL; with auto-approval the user id is wrapped in quotes here,
          // and the approval date becomes the database call UTC_TIMESTAMP().
          String autoValue = "0", autoBy = "NULL", autoDate = "NULL";
          if (session.getExpenseAutoApproved() == 1) /**
           * Auto-approve.
           */
          {
            autoValue = "1";
            autoBy = "'" + session.getUserId() + "'";
            autoDate = "UTC_TIMESTAMP()";
          }
          double amount = 0;
          String specialRefID;
          String specialRefID2 = "";
          String specialRefID3 = "", specialRefID4 = "";
          //check if a journal entry has to be written for money taken from bank
          if (fundFrom == 1) {
            specialRefID4 = AppHelper.getStringValue(request, "BankAccID");
            ResultSetWrapper rs = db.query(" select `GLAM` from `bankacc`  where  `ID`='" + sqlText(specialRefID4) + "'");
            if (!rs.next()) {
              throw new ConnectionException(AppHelper.translate(session, "Bank Account") + " " + AppHelper.translate(session, "not found") + AppHelper.translate(session, "for") + " ID:" + specialRefID4);
            }
            int debitGLAM = rs.getInt("GLAM");
            // The result set is released right after its one read, before the transaction opens.
            rs.release();
            if (debitGLAM > 0) {
              request.setAttribute("DiC_2_Man", debitGLAM);
            }
          }
          // The transaction opens only after the checks above, so a missing currency or unknown
          // bank account throws before any row is started. Everything from here to commitSafely is
          // one unit.
          db.startTransaction();
          String expenseItems = AppHelper.getStringValue(request, "Items");
          // ItemsData holds the text built by the page's Validate function. Two rows give ten
          // lines, such as D1, 12.50, Fuel, Driver, 3-7_, D2, 4, Parking, Driver, _, read while k
          // runs 0 to 4 and then 5 to 9.
          String[] items = AppHelper.splitBy("\n", AppHelper.trimString(AppHelper.getRawParam(request, "ItemsData")));
          int count = AppHelper.countItems(items);
          // each item takes five lines: date, amount, purpose, beneficiary, category
          for (int k = 0; k < count;) {
            String itemDate = AppHelper.trimString(items[k++]);
            // The row's date is converted from the session time zone offset, and empty text from
            // that conversion falls back to the current date.
            String dateTimeRegistered = AppHelper.convertDateZone(session.timeZoneOffset, itemDate, "");
            if (AppHelper.isEmptyText(dateTimeRegistered)) /**
             * Date of transaction.
             */
            {
              dateTimeRegistered = AppHelper.currentDate();
            }
            // Without permission 47, every row's posted date is replaced by the current date; the
            // same permission decides whether the date column is visible in the table.
            if (!session.isAccessAllowed(47)) {
              //backdating not allowed
              dateTimeRegistered = AppHelper.currentDate();
            }
            // Amounts go through parseAmount, and a zero, negative or missing value rejects the
            // whole submission, not just this row.
            amount = AppHelper.parseAmount(AppHelper.trimString(items[k++]));
            // The local itemDate is reused for the third line, the purpose, which becomes
            // specialRef and goes into the Purpose column.
            itemDate = AppHelper.trimString(items[k++]);
            String specialRef = itemDate;
            String beneficiary = AppHelper.trimString(items[k++]);
            String categorySubCategory = AppHelper.removeTrailing(AppHelper.trimString(items[k++]), '_');
            if (AppHelper.isMissing(amount) || amount <= 0) {
              throw new ConnectionException("Amount not provided");
            }
            if (AppHelper.isMissing(amount) || AppHelper.isEmptyText(specialRef)) {
              throw new ConnectionException("Either Purpose, or Amount  not provided");
            }
            // A date later than the current date is refused. Without permission 47 the date
            // already equals the current one, so this test matters only for rows that carry their
            // own date.
            if (DatePeriodList.isBefore(AppHelper.currentDate(), dateTimeRegistered)) {
              throw new ConnectionException(AppHelper.translate(session, "Specified date is in the future"));
            }
            specialRefID = specialRefID2 = "";
            // A row without a category keeps 0 and 0. Otherwise the trailing '_' was already
            // stripped and the value is split on '-': "3-7" gives catID 3 and subCatID 7, and
            // parsing turns "03" into 3. A part that is not a number throws NumberFormatException,
            // which ends the whole submission in the generic catch.
            String catID = "0", subCatID = "0";
            if (AppHelper.hasText(categorySubCategory)) {
              catID = String.valueOf(Integer.parseInt(categorySubCategory.split("-")[0].trim()));
              subCatID = String.valueOf(Integer.parseInt(categorySubCategory.split("-")[1].trim()));
            }
            // Text values pass through sqlText before being quoted, while ids, the rate and the
            // approval expressions go in as they are. ID comes from seq_next_val('expensies'),
            // DateTime takes the row's date, and both registration columns take the database's UTC
            // time.
            db.execute("INSERT INTO `expensies`"
                    + " (`ID` ,`DateTime`,`DateTimeRegistered` ,`DateTimeRegistered_` ,`LocationID` ,`Amount` ,`Currency`,`Purpose` ,`UserID`,`CategoryID`,`SubCategoryID`,`Approved`,`ApprovedBy`,`DateApproved`,`ToGCRate`,`FundFrom`,`Beneficiary`)VALUES (" + "seq_next_val('expensies') ,'" + sqlText(dateTimeRegistered) + "',UTC_TIMESTAMP() ,UTC_TIMESTAMP(), '" + locationId + "', '" + amount + "','" + cCode + "', '" + sqlText(specialRef) + "',  '" + session.getUserId() + "'," + catID + "," + subCatID + "," + autoValue + "," + autoBy + "," + autoDate + "," + toGCRate + ",'" + fundFrom + "','" + sqlText(beneficiary) + "'" + ")");
            // compID is the new expense's sequence ID and ties together the bank link, journal
            // posting, log entry and notification below.
            int compID = db.getLastSequenceInsertId();
            // The withdrawal is written per row only for bank funding with WriteExpense4BW at 0.
            // Any other value skips it and leaves BankAccID and BankWID unset on the row.
            if (fundFrom == 1 && AppHelper.getIntValue(request, "WriteExpense4BW") == 0) {
              //write entry for bank withdrawal modified for bulk
              request.setAttribute("IgnoreAcctJournalEntry", "1");
              request.setAttribute("Amount", amount);
              request.setAttribute("BankCurrency", cCode);
              request.setAttribute("Notes", "Expense: " + specialRef);
              // An empty beneficiary is handed on as N/A, but the expense row has already stored
              // the empty value.
              if (AppHelper.isEmptyText(beneficiary)) {
                beneficiary = "N/A";
              }
              request.setAttribute("Beneficiary", beneficiary);
              request.setAttribute("DateWithDrawn", dateTimeRegistered);
              // TransactionCommit is false here; the transaction opened above is closed by the
              // single commitSafely after the loop.
              request.setAttribute("TransactionCommit", false);
              // The withdrawal servlet writes into a CapturingResponse, so its page output stays
              // out of this reply, and its result comes back only through request attributes.
              dispatchQuietly(request, new CapturingResponse(), db, session, "/Fin_BankWithdrawReg.jsp", BankWithdrawRegServlet.class);
              request.removeAttribute("IgnoreAcctJournalEntry");
              //check status
              boolean succeeded = AppHelper.isTrueAttribute(request.getAttribute("TransactionSuccess"));
              if (!succeeded) {
                throw new ConnectionException("Transfered Execution For Bank Withdrawal Failed -- " + session.getFooterBuffer());
              } else {
                AppHelper.logStatus(session, "Transaction Status:" + succeeded);
              }
              // After a successful withdrawal, NewBankWithdrawID and the bank account id are
              // written back onto the expense row just inserted.
              specialRefID3 = request.getAttribute("NewBankWithdrawID").toString();
              specialRefID4 = AppHelper.getIntValue(request, "BankAccID") + "";
              db.execute("update  `expensies` set `BankAccID`='" + specialRefID4 + "',`BankWID`='" + specialRefID3 + "' where `ID`=" + compID);
            }
            // Cash rows post with type 1 and any other FundFrom with type 2. The amount is
            // converted with toGCRate, so 50 at a rate of 0.25 posts 12.5.
            AccountingReport.postJournal(request, db, session, compID, fundFrom == 0 ? 1 : 2, amount * toGCRate, dateTimeRegistered, AppHelper.translateText(session, "Expense") + " " + AppHelper.translateText(session, "with") + " ID:" + compID + " " + specialRef);
            // The log entry and notification show the unconverted amount after the transaction
            // currency's symbol, while the journal above uses the converted figure.
            AppHelper.logActivity(request, session, db, AppHelper.translateText(session, "Registered") + " " + AppHelper.translateText(session, "Expense") + " " + AppHelper.translateText(session, "with") + " ID:" + compID + " " + AppHelper.translateText(session, "Amount") + ": " + session.getCurrencyHtmlEntityAt(cCode) + amount);
            AppHelper.sendNotification(session, db, 7, AppHelper.translateText(session, "Registered") + " " + AppHelper.translateText(session, "Expense") + " " + AppHelper.translateText(session, "with") + " ID: " + compID + " " + AppHelper.translateText(session, "Amount") + ": " + session.getCurrencyHtmlEntityAt(cCode) + amount, "", specialRef);
          }
          // The form submission is recorded inside the same transaction, after all rows and before
          // the commit.
          AppHelper.recordFormSubmission(request, db, session);
          // commitSafely signals failure by returning false, and the connector's collected errors
          // become the exception message.
          if (!db.commitSafely()) {
            throw new ConnectionException(db.getLastErrors());
          }
          session.setHeaderBuffer(AppHelper.translate(session, "Bulk Expenses Registered"));
          // The success reply is a single TransactionID element carrying the user id.
          resultBuilder.append("<TransactionID ");
          resultBuilder.append("UserID=\"" + session.getUserId() + "\" ");
          resultBuilder.append(" />");
        } catch (SQLException e) {
          AppHelper.logSqlError(db.getLastQuery(), e, session, getServletInfo());
        } catch (Exception e) {
          session.setFooterBuffer(e.getMessage());
          db.setErrorMessage(e.getMessage());
        }
        AppHelper.appendReply(builder, session, resultBuilder.toString());
        break;
      }
      default:
        // The hidden rpMode 4 sends the submit to the save branch. The reset and validator hooks
        // name the resetform and Validate functions that writeScript defines under the same
        // prefix.
        AppHelper.writeFormStart(builder, session, scriptName, new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + scriptName + ".resetform", "action", "Fin_ExpensesRegBulk.jsp", "validator", "pU.ps." + scriptName + ".Validate"});
        // A small-screen session wraps the same three sections in collapsible panels. The field order is
        // the same in both layouts.
        if (session.smallScreen) {
          AppHelper.appendHtml(builder, new StringBuilder()
                  .append("<div class=\"panel-group\" id=\"").append(scriptName).append("accordion\" role=\"tablist\" aria-multiselectable=\"true\">")
                  .append("<div class=\"panel panel-default\">")
                  .append("    <div class=\"panel-heading\" role=\"tab\" id=\"").append(scriptName).append("headingOne\">")
                  .append("<h4 class=\"panel-title\">")
                  .append("<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(scriptName).append("accordion\" href=\"#").append(scriptName).append("collapseOne\" aria-expanded=\"true\" aria-controls=\"").append(scriptName).append("collapseOne\">")
                  .append("          ").append(AppHelper.translate(session, "Expenses Info")).append("</a>")
                  .append("</h4>")
                  .append("    </div>")
                  .append("    <div id=\"").append(scriptName).append("collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"").append(scriptName).append("headingOne\">")
                  .append("<div class=\"panel-body\">")
                  .append("").toString());
          /**
           * Real input.
           */
          writeFundSource(request, builder, session, db, scriptName);
          AppHelper.appendHtml(builder, new StringBuilder()
                  .append("</div>    </div></div><div class=\"panel panel-default\">    <div class=\"panel-heading\" role=\"tab\" id=\"").append(scriptName).append("headingTwo\">")
                  .append("<h4 class=\"panel-title\">")
                  .append("<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(scriptName).append("accordion\" href=\"#").append(scriptName).append("collapseTwo\" aria-expanded=\"false\" aria-controls=\"").append(scriptName).append("collapseTwo\">")
                  .append("          ").append(AppHelper.translate(session, "Items")).append("</a>")
                  .append("</h4>")
                  .append("    </div>")
                  .append("    <div id=\"").append(scriptName).append("collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"").append(scriptName).append("headingTwo\">")
                  .append("<div class=\"panel-body\">")
                  .append("").toString());
          writeItemsTable(request, builder, session, db, scriptName);
          AppHelper.appendHtml(builder, "<hr class=\"clear\" width=\"100%\"/>");
          writeTotals(request, builder, session, db, scriptName);
          AppHelper.appendHtml(builder, "</div>    </div></div></div>");
        } else {
          // The wide layout writes the same three sections in order, separated by rules, with the
          // totals in a right-hand half-width column.
          writeFundSource(request, builder, session, db, scriptName);
          AppHelper.appendHtml(builder, "<hr class=\"clear\" width=\"100%\"/>");
          writeItemsTable(request, builder, session, db, scriptName);
          AppHelper.appendHtml(builder, "<hr class=\"clear\" width=\"100%\"/>");
          AppHelper.appendHtml(builder, "<div class=\"col-sm-6 pull-right\" >");
          writeTotals(request, builder, session, db, scriptName);
          AppHelper.appendHtml(builder, "</div>");
        }
        // The script has to come after the table markup, because its last statement calls
        // addcartrow, which appends the first blank row to that table.
        writeScript(request, builder, session, db, scriptName);
        AppHelper.appendFooterScripts(builder, session, scriptName);
    }
    AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Write Expenses "), builder, rpMode);
  }

  /**
   * Escapes backslashes and single quotes for use inside a quoted SQL literal.
   */
  private static String sqlText(String value) {
    // Quotes are doubled and backslashes doubled, so it's becomes it''s and a\b becomes a\\b. Null
    // comes back as null, which string concatenation then writes as the text null.
    return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
  }

  // Writes the currency and amount fields, then the fund source select and a hidden BankInfo block
  // only with permission 36. The select's onchange shows the block for any value but 0, so the
  // bank account picker and reference field appear only for From Bank; From Cash is preselected.
  protected void writeFundSource(HttpServletRequest request, StringBuilder builder, SessionSettings session, DbConnector db, String scriptName) {
    AppHelper.writeCurrencyField(builder, session, scriptName);
    AppHelper.appendAmountField(builder, session, scriptName);
    if (session.isAccessAllowed(36)) {
      AppHelper.appendCategoryPickerWithValue(builder, session, AppHelper.translate(session, "Source of fund"), new StringBuilder()
              .append("<select  class=\"form-control\" id=\"").append(scriptName).append("FundFrom\"  name=\"FundFrom\" "
                      + "onchange=\"if(this.value==0) $('#").append(scriptName).append("BankInfo').hide(); "
                      + "else $('#").append(scriptName).append("BankInfo').show();\" >")
              .append("<option value=\"0\" selected=\" selected\">").append(AppHelper.translate(session, "From Cash")).append("</option>")
              .append("<option value=\"1\">").append(AppHelper.translate(session, "From Bank")).append("</option>")
              .append("     </select>").toString());
      AppHelper.appendHtml(builder, "<div id=\"" + scriptName + "BankInfo\" style=\"display:none;\">");
      AppHelper.writeBankAccountPicker(builder, session, "bankaccountpicker", "BankAccID", AppHelper.translate(session, "Source Bank Account"), new String[]{"id", scriptName + "BankAccID", "popupextrahint", scriptName + "j2:c1",});
      AppHelper.appendTextInputMaxLength(builder, session, "RefNo", "", AppHelper.translate(session, "Transaction Info/Ref No / Cheque No."), 100);
      AppHelper.appendHtml(builder, "</div>");
    }
  }

  // Writes the table with only its header row; rows are added in the browser by addcartrow. The
  // Date header is hidden rather than left out without permission 47, as is each row's date cell,
  // so Validate can read fixed cell indexes 1 to 5 either way.
  protected void writeItemsTable(HttpServletRequest request, StringBuilder builder, SessionSettings session, DbConnector db, String scriptName) {
    AppHelper.appendHtml(builder, new StringBuilder()
            .append("<div  class=\"scrolldiv table-responsive\">       <table class=\"table table-condensed table-striped SalesDescriptions\"  id=\"").append(scriptName).append("SalesDescriptions\"  >")
            .append("       \t<thead>").append("<tr>")
            .append("<th>").append(AppHelper.translate(session, "S/N")).append("</th>")
            .append("<th style=\"").append(session.isAccessAllowed(47) ? "" : "display:none;").append("\">").append(AppHelper.translate(session, "Date")).append("</th>")
            .append("<th>").append(AppHelper.translate(session, "Amount")).append("</th>")
            .append("<th>").append(AppHelper.translate(session, "Purpose")).append("</th>  ")
            .append("<th>").append(AppHelper.translate(session, "Beneficiary")).append("</th>")
            .append("<th>").append(AppHelper.translate(session, "Category")).append("</th>")
            .append("<th></th>")
            .append("</tr>")
            .append("</thead>").append("<tbody>").append("</tbody>").append("</table>").append("</div>").toString());
  }

  protected void writeTotals(HttpServletRequest request, StringBuilder builder, SessionSettings session, DbConnector db,
          String scriptName) {
    // Items and ItemsData start empty, and Validate fills them just before the form is submitted.
    AppHelper.writeHiddenInput(builder, session, "Items", "", new String[]{"id", scriptName + "Items"});
    AppHelper.writeHiddenInput(builder, session, "ItemsData", "", new String[]{"id", scriptName + "ItemsData"});
    // The read-only Total is kept up to date in the browser by calcTotal_Vat as amounts change.
    AppHelper.writeTotalField(builder, session, "Total", "0", session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Total"), true, scriptName, new String[]{"id", scriptName + "Total", "readonly", "readonly"});
    AccountingReport.writeAccountPicker(builder, session, db, scriptName, 1, 2);
  }

  // Emits the page script into the builder and ends with an immediate addcartrow call. Server
  // helpers write the row's date input and category options into the middle of the JavaScript
  // string that builds each row, so their markup has to fit inside that single-quoted literal.
  protected void writeScript(HttpServletRequest request, StringBuilder builder, SessionSettings session, DbConnector db, String scriptName) {
    AppHelper.appendHtml(builder, "<script type=\"text/javascript\">");
    // Validate walks rows 1 to len-2, skipping the header and the normally blank last row. With a
    // header, two filled rows and a blank row, len is 4, Items becomes 2, and rows 1 and 2 are
    // sent; an empty amount, purpose or beneficiary stops the submit with an alert. addcartrow
    // appends a row only when the table has just its header or the last row's amount is filled, so
    // at most one blank row waits at the end.
    AppHelper.appendHtml(builder, new StringBuilder()
            .append("pU.ps.").append(scriptName).append(".activerow=null;\n")
            .append(" pU.ps.").append(scriptName).append(".Validate=function()\n")
            .append("{\n").append("\tvar items=  $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr\")\n")
            .append("\tvar len=items.length;\n").append("\tvar itemsdata=\"\";\n").append("\tvar i=1;\n")
            .append("\tfor(i=1;i<len-1;i++)//i=1 because of the table header it self\n")
            .append("\t{\n").append("\t\tvar sitem=$(items[i]).children();\n")
            .append("      if(sitem.eq(2).children().eq(0).val()=='') {sitem.eq(2).children().eq(0).focus();alert('Enter the amount');return false;}\n")
            .append("      if(sitem.eq(3).children().eq(0).val()=='') {sitem.eq(3).children().eq(0).focus();alert('Enter the purpose');return false;}\n")
            .append("      if(sitem.eq(4).children().eq(0).val()=='') {sitem.eq(4).children().eq(0).focus();alert('Enter the beneficiary');return false;}\n")
            .append("\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n")
            .append("\t\titemsdata+=\"\" + sitem.eq(1).children().eq(0).val()+\"\\n\";\n")
            .append("\t\titemsdata+=\"\" + filter(sitem.eq(2).children().eq(0).val())+\"\\n\";\n")
            .append("\t\titemsdata+=\"\" + sitem.eq(3).children().eq(0).val()+\"\\n\";\n")
            .append("\t\titemsdata+=\"\" + sitem.eq(4).children().eq(0).val()+\"\\n\";\n")
            .append("\t\titemsdata+=\"\" + sitem.eq(5).children().eq(0).val()+\"_\";\n")
            .append("\t}\n").append("$$('").append(scriptName).append("Items').value=(len-2);")
            .append("$$('").append(scriptName).append("ItemsData').value=itemsdata;")
            .append("if(itemsdata=='') {alert('").append(AppHelper.translate(session, "No item was entered")).append("'); return false;}")
            .append("\tif(!confirm('").append(AppHelper.translate(session, "About to write bulk")).append(" ").append(AppHelper.translate(session, "Expense")).append(" ").append(AppHelper.translate(session, "Transaction")).append("'").append("+'\\n").append(AppHelper.translate(session, "SHOULD I CONTINUE")).append("?'").append(")) return false;\n")
            .append("return true;")
            .append("}\n").append(" pU.ps.").append(scriptName).append(".addcartrow=function(fromblur)\n")
            .append("{\n").append("\tvar len= $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr\").length;\n")
            //check if there is unfilled item before adding new field anywhere along the path
            .append("var textval='1';\n")
            .append("if(len>1) try{textval= $(\"#").append(scriptName).append("SalesDescriptions\").find('tr').eq(len-1).children('td').eq(2).children().eq(0).val();}catch(exception){}\n")
            .append("if( textval!=''){")
            .append(" var cartitem='<tr class=\"item\" >';\n")
            .append(" cartitem +='<td>'+len+'</td>';//S/N\n").append(" cartitem +='<td style=\"").append(session.isAccessAllowed(47) ? "" : "display:none;").append("\" >").toString());
    // The date input is written inside the row string with today's date in the session time zone,
    // so each new row defaults to today.
    AppHelper.writeDateInput(builder, session, "", AppHelper.todayInZone(session.timeZoneOffset), "", false);
    // A change to any amount calls calcTotal_Vat, which re-totals every row and then calls
    // addcartrow, so filling the last row's amount adds the next blank row.
    AppHelper.appendHtml(builder, new StringBuilder()
            .append("</td>';//Date\n")
            .append(" cartitem +='<td><input class=\"inlineeditor  numeric\"  value=\"\"  onchange=\"pU.ps.").append(scriptName).append(".calcTotal_Vat(true)\"  /></td>';//Amount\n")
            .append(" cartitem +='<td><input class=\"inlineeditor \"  value=\"\"  maxlength=\"200\"  /></td>';//Purpose\n")
            .append(" cartitem +='<td><input class=\"inlineeditor \"  value=\"\"  maxlength=\"50\"  /></td>';//beneficiary\n")
            .append(" cartitem +='<td>").append("<select style=\"max-width: 100px;\"><option value=\"\">").append(AppHelper.translate(session, "Select")).append("</option>").toString());
    // Category options are written inside the same string. The server splits the chosen value on
    // '-' into category and subcategory, and the empty Select option leaves a row with no
    // category.
    AppHelper.writeCategoryOptions(builder, session, db, -1, -1);
    // Deleting a row re-totals through calcTotal_Vat, which adds a blank row again if the deleted
    // one was last. resetform removes the .item rows and starts over with one blank row, and
    // sortcartitem renumbers the S/N cells from 1 and keeps the last row as activerow.
    AppHelper.appendHtml(builder, new StringBuilder()
            .append("</select></td>';//CategorySubcategory\n")
            .append(" cartitem +='<td><a  onclick=\"pU.ps.").append(scriptName).append(".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n")
            .append(" cartitem +='</tr>';\t\n")
            .append(" $(\"#").append(scriptName).append("SalesDescriptions\").append(cartitem);\n")
            .append("cartitem=null;  \n")
            .append(" }\n")
            .append("pU.ps.").append(scriptName).append(".sortcartitem();\n")
            .append("};\n")
            .append(" pU.ps.").append(scriptName).append(".calcTotal_Vat=function(fromblur)\n")
            .append("{\n").append("\tvar obj= $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr\")\n")
            .append("\tvar len=obj.length;\n").append("\tvar i=1;")
            .append("   var Amount=0;\n")
            .append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n")
            .append("\t{\n")
            .append("\t\tAmount+=(1*filter($(obj[i]).children().eq(2).children().eq(0).val()));\n")
            .append("\t}\n").append("$$('").append(scriptName).append("Total').value=format(Amount);")
            .append("pU.ps.").append(scriptName).append(".addcartrow(fromblur);")
            .append("};\n")
            .append(" pU.ps.").append(scriptName).append(".deletecartitem=function(ind)\n")
            .append("{\n")
            .append("\t$(ind).parents('tr').eq(0).remove();\n")
            .append("\tpU.ps.").append(scriptName).append(".calcTotal_Vat();\n")
            .append("\treturn false;\n").append("\t\n").append("};\n")
            .append(" pU.ps.").append(scriptName).append(".resetform=function()\n")
            .append("{\n").append("\t//alert('called');\n").append("\t$(\" .item\",$(\"#").append(scriptName).append("SalesDescriptions\")).remove();\n")
            .append("pU.ps.").append(scriptName).append(".addcartrow();")
            .append("};\n")
            .append(" pU.ps.").append(scriptName).append(".sortcartitem=function()\n")
            .append("{\n")
            .append("//get number of children in SaleDescriptions\n")
            .append("\tvar obj= $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr\")\n")
            .append("\tvar len=obj.length;\n")
            .append("\tvar i=1;\n")
            .append("      var $j=0;\n")
            .append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n")
            .append("\t{\n")
            .append("\t\t$(obj[i]).children()[0].innerHTML=(i);\n")
            .append("\t}\n")
            .append("pU.ps.").append(scriptName).append(".activerow=$(obj[len-1]);")
            .append("};\n")
            .append("pU.ps.").append(scriptName).append(".addcartrow();\n")
            .append("</script> \n").toString());
  }

  // The returned name is also passed to logSqlError when a save fails with an SQLException.
  @Override
  public String getServletInfo() {
    return "Fin_ExpensesRegBulk";
  }

}
