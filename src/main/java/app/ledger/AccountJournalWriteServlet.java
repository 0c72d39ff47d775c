/*
 * Serves a manual journal-posting page and stores what it submits. Any mode other than 1 to 5
 * writes a form with a table of account rows, and each row holds either a debit or a credit
 * amount. The page script keeps that table, checks the totals before posting, and always keeps one
 * blank row at the end. Modes 4 and 5 read the row arrays, insert one `account_journal` header and
 * one entry per filled row in a single database transaction, then commit, or roll back on any
 * failure. The outcome goes back as a message through the session footer buffer.
 */
package app.ledger;

import app.db.DbConnector;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Servlet for manual journal posting of account transactions.
 *
 * This servlet handles the creation of journal entries in the accounting system.
 * It provides functionality to post manual debit and credit entries for multiple
 * accounts in a single transaction.
 *
 * Key features:
 * - Validates on the client that total debits equal total credits
 * - Supports multiple account entries in one journal entry
 * - Creates an account_journal header and one entry per account row
 *
 * URL Patterns:
 *   /Account_Journal_Write
 *   /Account_Journal_Write.jsp
 *
 * @see AccountingReport
 */
@WebServlet(name = "Account_Journal_Write", urlPatterns = {"/Account_Journal_Write", "/Account_Journal_Write.jsp"})
public class AccountJournalWriteServlet extends AccountingReport {

    // The returned name also labels SQL error logs and rollbacks in renderPage.
    @Override
    public String getServletInfo() {
        return "Account_Journal_Write";
    }
    
    /**
     * Renders the journal posting page and processes form submissions.
     * 
     * rpMode 1-3 output nothing, rpMode 4 and 5 process the journal entry
     * submission, and any other mode shows the journal entry form with
     * debit/credit row inputs.
     * 
     * @param request the HttpServletRequest object containing request parameters
     * @param response the HttpServletResponse object for sending the response
     * @param db the database connector for data operations
     * @param session the user session settings and preferences
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
                              DbConnector db, SessionSettings session) {
        // The session and module-access checks run before rpMode is read, so every mode, the blank
        // form included, is gated by them.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "515", true);
        // scriptName prefixes the element ids and the pU.ps function names in the generated
        // script, so each call in the script refers to this page's own table and inputs.
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder out = new StringBuilder();

        // The form below posts rpMode 4, so a normal submission takes the 4/5 branch.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {

            case 1:
            case 2:
            case 3:
                // Modes 1 to 3 leave out empty, so writeOutput receives an empty body for them.
                break;

            case 4:
            case 5:
                try {
                    // Settings load and the record-limit check come before any parameter is read.
                    // An exception from either is caught by the generic catch, which shows its
                    // message and rolls back.
                    AppHelper.loadSettings(request, db, session);
                    AppHelper.checkRecordLimit2(db, session, "`account_journal`", AppHelper.translateText(session, "Journal Entry"));
                    String valueDate = AppHelper.getDateParam(request, session, "ValueDate");
                    // Description is limited to 150 characters, the same as the maxlength on the
                    // textarea.
                    String description = AppHelper.getLimitedText(request, "Description", 150);
                    double transactionAmount = AppHelper.getAmountParam(request, "TransactionAmount");
                    // These four arrays are parallel: each table row holds one accid[],
                    // accidtype[], DR[] and CR[] input, so index i in every array refers to the
                    // same row.
                    String[] accid = AppHelper.getParamArray(request, "accid[]");
                    String[] accidtype = AppHelper.getParamArray(request, "accidtype[]");
                    String[] dR = AppHelper.getParamArray(request, "DR[]");
                    String[] cR = AppHelper.getParamArray(request, "CR[]");
                    //pick individual values
                    if (accid != null && accid.length > 0) {
                        // The transaction starts before the header insert, so the header and all
                        // its entries commit together, or are all rolled back when any row below
                        // throws.
                        db.beginTransaction();

                        db.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal')"
                                + ",`TransactionAmount`='" + transactionAmount + "'" + ",`Description`='" + description + "'"
                                + ",`ValueDate`='" + valueDate + "'"
                                + ",`DateTimeEntry`=UTC_TIMESTAMP()"
                        );
                        // This header id links every entry inserted below and appears in the
                        // activity log text.
                        int LAST_JOURNAL_ID = db.getLastSequenceInsertId();
                        // The loop stops one short of the end because the script always keeps a
                        // trailing blank row. For example, two filled rows plus the blank give
                        // length 3, so i runs over 0 and 1 only.
                        for (int i = 0; i < accid.length - 1; i++) {//the last item contain the hidden item
                            int accountid = AppHelper.parseIntValue(accid[i]),
                                    baseaccountid = AppHelper.parseIntValue(accidtype[i]);

                            // A row without a chosen account aborts the whole journal. The message
                            // reaches the footer through the generic catch, and the transaction is
                            // rolled back.
                            if (accountid == 0) {
                                throw new ConnectionException("Invalid account-id");
                            }
                            double amount = 0;
                            // transactiontype records the side the user filled in, and tdir is
                            // computed by baseTypeSign from that side and the account's base type.
                            int transactiontype = -1,//1=credit,0=debit
                                    tdir = -1;//direction from the account base type
                            // The debit column is checked first, so if both DR and CR held values
                            // the debit would win. The script clears the opposite cell whenever
                            // one of them changes.
                            if (AppHelper.hasValue(dR[i])) {
                                tdir = baseTypeSign(true, baseaccountid);
                                transactiontype = 0;//debit
                                amount = AppHelper.parseAmount(dR[i]);
                            } else if (AppHelper.hasValue(cR[i])) {
                                tdir = baseTypeSign(false, baseaccountid);
                                transactiontype = 1;//credit
                                amount = AppHelper.parseAmount(cR[i]);
                            }

                            // A row with neither amount, or one that parses to 0, stops the
                            // posting here. This check does not reject a negative amount.
                            if (amount == 0) {
                                throw new ConnectionException("Invalid Amount");
                            }

                            // Each entry carries the header id, the account, the computed
                            // direction, the side, the amount and the journal's value date.
                            insertEntry(db, session, LAST_JOURNAL_ID, accountid, tdir, transactiontype, amount, valueDate);
                        }
                        // prepareCommit runs before the commit, while the transaction is still
                        // open.
                        AppHelper.prepareCommit(request, db, session);
                        // commitSafely reports failure as false rather than by throwing. The
                        // failure is turned into an exception so that the generic catch shows the
                        // database errors and rolls back.
                        if (db.commitSafely()) {
                        } else {
                            throw new ConnectionException(db.getLastErrors());
                        }
                        // Logging and the success message only happen after a successful commit.
                        AppHelper.logActivity(request, session, db, AppHelper.translateForLog(session, "Made") + " " + AppHelper.translateForLog(session, "Journal Entry") + " " + AppHelper.translateForLog(session, "with") + " ID:" + LAST_JOURNAL_ID);
                        session.setFooterBuffer(AppHelper.translateText(session, "Specified") + " " + " " + AppHelper.translateText(session, "Journal Entry") + " " + AppHelper.translateText(session, "saved"));

                    }
                } catch (SQLException ex) {
                    // An SQLException logs the last query and rolls back but sets no footer
                    // message, unlike the generic catch below, which shows e.getMessage().
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, getServletInfo());
                    db.rollbackSafely(getServletInfo());
                } catch (Exception e) {
                    session.setFooterBuffer(e.getMessage());
                    db.rollbackSafely(getServletInfo());
                }
                // In modes 4 and 5 the response body is only the buffered messages: success,
                // validation failure or error.
                AppHelper.appendMessages(out, session, null);
                break;

            default://other modes render the form
                // The form attributes name the Validate and resetform functions defined in the
                // script written at the end of this branch, so those functions and these names
                // must stay in step.
                AppHelper.writeFormStart(out, session, scriptName, new String[]{
                    "rpMode", "4"
                    , "onpostformreset", "pU.ps." + scriptName + ".resetform"
                    , "action", "Account_Journal_Write.jsp"
                    , "validator", "pU.ps." + scriptName + ".Validate"
                });


                // The date input is named ValueDate, which getDateParam reads on submission.
                AppHelper.writeDateInput(out, session, "ValueDate", "", "", AppHelper.translateText(session, "Transaction Date"), true);

                AppHelper.writeTextArea(out, session, "Description", "", AppHelper.translateText(session, "Description"), null, true, new String[]{"rows", "2", "maxlength", "150"});
                // The id scriptName + "TransactionAmount" is the field Validate reads to compare
                // against the total credit.
                AppHelper.writeAmountField(out, session, "TransactionAmount", 0, session.getCurrencyHtmlEntity(), AppHelper.translateText(session, "Transaction Net Amount"), true, scriptName, new String[]{"id", scriptName + "TransactionAmount"});

                //SalesItems section
                AppHelper.appendHtml(out, "    <hr class=\"clear\" width=\"100%\" /><h3>" + AppHelper.translateText(session, "Specify accounts to be  debited or credited") + "</h3>"
                        //cart listing begin
                        + "<div  class=\"scrolldiv table-responsive\" >"
                        + "     <table  class=\"table table-condensed table-striped \"  id=\"" + scriptName + "SalesItems\"  >"
                        //cart header
                        + "     	<tbody>"
                        + "<tr>"
                        + "<th>" + AppHelper.translateText(session, "S/N") + "</th>"
                        + "<th>" + AppHelper.translateText(session, "Account") + "</th>  "
                        + "<th>" + AppHelper.translateText(session, "Code") + "</th>"
                        + "<th>" + AppHelper.translateText(session, "Debit") + " " + AppHelper.translateText(session, "Amount") + " <br/>( <span id=\"" + scriptName + "DebitAmount\"></span> )</th>"
                        + "<th>" + AppHelper.translateText(session, "Credit") + " " + AppHelper.translateText(session, "Amount") + " <br/>( <span id=\"" + scriptName + "CreditAmount\"></span> )</th>"
                        + "<th></th>"
                        + "</tr>"
                        //	cart root row into which we inject cart items object html
                        + "</tbody>"
                        + "</table>" + "</div>"
                        + "</div>");

                // The form footer is written before the script, so the script's closing call can
                // act on the table already in the page.
                AppHelper.defaultDataEntryFormFooter(out, session, scriptName);

                // Each appended row has nine cells: S/N, account picker, code, DR, CR, delete
                // link, a hidden row counter, hidden accid and hidden accidtype. updatecart copies
                // the picked account's name, code, id (picker cell 0) and base type (picker cell
                // 4) into the active row. It tags the row with code-id and refuses an account that
                // is already present. addcartrow appends a blank row only when the last row's code
                // cell is filled. Validate rounds both totals to 2 decimals and requires them to
                // be non-zero, equal to each other and equal to the transaction amount; for
                // example, DR 100 and 50 with CR 150 and an amount of 150 pass.
                AppHelper.appendHtml(out, ""
                        //table actions
                        + "<script type=\"text/javascript\">"
                        + "if(!pU[\"accountpicker\"])        {        pU.create_accountpicker();\n"
                        + "        }"
                        + "pU.ps." + scriptName + ".activerow=null;\n"
                        + "pU.ps." + scriptName + ".calctotals=function()\n"
                        + "{\n"
                        + "      var T_DR=0;"
                        + "      var T_CR=0;"
                        + "	var obj= $(\"#" + scriptName + "SalesItems\").find(\"input.DR\")\n"
                        + "	var len=obj.length;\n"
                        + "	var i=0;"
                        + "	for(i=0;i<len;i++)"
                        + "	{\n"
                        + " var val=obj.eq(i).val();"
                        + "          if(val!='') T_DR=T_DR + filter(val)*1;"
                        + "	}\n"
                        + "	 obj= $(\"#" + scriptName + "SalesItems\").find(\"input.CR\")\n"
                        + "	 len=obj.length;\n"
                        + "	for(i=0;i<len;i++)"
                        + "	{\n"
                        + " var val=obj.eq(i).val();"
                        + "        if(val!='')  T_CR=T_CR + filter(val)*1;"
                        + "	}\n"
                        + "$('#" + scriptName + "CreditAmount').html('" + session.getCurrencyHtmlEntity() + "'+format(T_CR));"
                        + "$('#" + scriptName + "DebitAmount').html('" + session.getCurrencyHtmlEntity() + "'+format(T_DR));"
                        + " return  [T_DR,T_CR];"
                        + "};\n"
                        + "pU.ps." + scriptName + ".Validate=function()\n"
                        + "{\n"
                        + " var ret=pU.ps." + scriptName + ".calctotals();"
                        + "var T_DR=todecimal(ret[0],2);"
                        + "var T_CR=todecimal(ret[1],2);"
                        + "if(T_DR==0){alert('Total Debit amount is 0'); return false;}"
                        + "if(T_CR==0){alert('Total Credit amount is 0'); return false;}"
                        + "if(T_CR!=T_DR){alert('Total Debit amount must be the same as total Credit amount'); return false;}"
                        + "var tAmount=todecimal(1*filter($('#" + scriptName + "TransactionAmount').val()),2);"
                        + "if(T_CR!=tAmount){alert('Total Debit amount is different from specified transaction amount'); return false;}"
                        + "return true;"
                        + "};\n"
                        + " pU.ps." + scriptName + ".editQtyPrice=function(ele)\n"
                        + "{\n"
                        + "$(ele).parent().next().children().eq(0).val('');"
                        + "	pU.ps." + scriptName + ".calcTotal_Vat(true);\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".editQtyPrice2=function(ele)\n"
                        + "{\n"
                        + "$(ele).parent().prev().children().eq(0).val('');"
                        + "	pU.ps." + scriptName + ".calcTotal_Vat(true);\n"
                        + "}\n"
                        + "pU.ps." + scriptName + ".showItemSelector=function(td)\n"
                        + "{\n"
                        + "pU.ps." + scriptName + ".activerow=$(td).parent();"
                        + "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(3).val('');"
                        + "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(2).val('');"
                        + "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(1).val('');"
                        + "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(0).val('');"
                        + "pU.accountpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                        + "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(1).keyup().focus();"
                        + "};\n"
                        + " pU.ps." + scriptName + ".updatecart=function(active_element,tr_)\n"
                        + "{\n"
                        + "var tr=$(tr_);"
                        + "	//update object\n"
                        + "var actrowc=pU.ps." + scriptName + ".activerow.children('td');\n"
                        + "var  datarowc=tr.children('td');\n"
                        + "var ident=datarowc[2].innerHTML+'-'+datarowc[0].innerHTML;"
                        + "if($('#" + scriptName + "SalesItems tr.'+ident).length>0){alert('an entry already exist with the specified account'); return ;}"
                        + "actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;"
                        + "actrowc[2].innerHTML=datarowc[2].innerHTML;\n"
                        + "actrowc.eq(7).children().eq(0).val(datarowc[0].innerHTML);"
                        + "actrowc.eq(8).children().eq(0).val(datarowc[4].innerHTML);"
                        + " pU.ps." + scriptName + ".activerow.addClass(ident);"
                        + "actrowc=datarowc=null;\n"
                        + "	pU.ps." + scriptName + ".calcTotal_Vat();\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".addcartrow=function(fromblur)\n"
                        + "{\n"
                        + "	var len= $(\"#" + scriptName + "SalesItems\").find(\"tr\").length;\n"
                        + "var textval='1';\n"
                        + "if(len>1) try{textval= $(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(2).text();}catch(exception){}\n"
                        + "if( textval!=''){"
                        + "	\n"
                        + "var rowlen=0;"
                        + "try{rowlen=1*$(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(6).text();}catch(exception){}\n"
                        + "rowlen+=1;"
                        + "	\n"
                        + "	//construct object\n"
                        + "var cartitemid='" + scriptName + "item_'+rowlen;"
                        + "var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                        + "cartitem +='<td>'+len+'</td>';//S/N\n"
                        + "cartitem +='<td class=\"link\" onclick=\"pU.ps." + scriptName + ".showItemSelector(this)\"><input  class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span>" + AppHelper.translateText(session, "Click to select account") + "</span></td>';//Product Name\n"
                        + "cartitem +='<td class=\" \" ></td>';//code\n"
                        + "cartitem +='<td class=\" \" ><input class=\"inlineeditor2 DR\" name=\"DR[]\"  onchange=\"pU.ps." + scriptName + ".editQtyPrice(this)\" /></td>';//DR\n"
                        + "cartitem +='<td><input class=\"inlineeditor2 CR\"  name=\"CR[]\" onchange=\"pU.ps." + scriptName + ".editQtyPrice2(this)\" /></td>';//CR\n"
                        + "cartitem +='<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                        + "cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                        + "cartitem +='<td class=\"hide\"><input name=\"accid[]\" value=\"\" /></td>';//accountid\n"
                        + "cartitem +='<td class=\"hide\"><input name=\"accidtype[]\" value=\"\" /></td>';//accountidbasetype\n"
                        + "cartitem +='</tr>';	\n"

                        + "	//inject into table object\n"
                        + "	$(\"#" + scriptName + "SalesItems\").append(cartitem);\n"
                        + "cartitem=null;  \n"
                        + "}\n"
                        + "	pU.ps." + scriptName + ".sortcartitem();\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".calcTotal_Vat=function(fromblur)\n"
                        + "{\n"
                        + "pU.ps." + scriptName + ".addcartrow(fromblur);\n"
                        + "pU.ps." + scriptName + ".calctotals();"
                        + "}\n"
                        + " pU.ps." + scriptName + ".deletecartitem=function(ind)\n"
                        + "{\n"
                        + "	//delete item from table \n"
                        + "	$(\"#" + scriptName + "item_\"+ind).remove();\n"
                        + "	\n"
                        + "	pU.ps." + scriptName + ".calcTotal_Vat();\n"
                        + "	return false;\n"
                        + "	\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".sortcartitem=function()\n"
                        + "{\n"
                        + "//get number of children in SaleItems\n"
                        + "	var obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                        + "	var len=obj.length;\n"
                        + "	var i=1;\n"
                        + "   var $j=0;\n"
                        + "	for(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                        + "	{\n"
                        + "		$(obj[i]).children()[0].innerHTML=(i);\n"
                        + "	}\n"
                        + "pU.ps." + scriptName + ".activerow=$(obj[len-1]);"
                        + "}\n"
                        + " pU.ps." + scriptName + ".resetform=function()\n"
                        + "{\n"
                        + "	$(\" .item\",$(\"#" + scriptName + "SalesItems\")).remove();\n"
                        + "pU.ps." + scriptName + ".addcartrow();"
                        + "};\n"
                        + "pU.ps." + scriptName + ".calcTotal_Vat();\n"
                        + "</script> \n");
                // The form mode ends here. The closing calcTotal_Vat call in the script adds the
                // first blank row when the page loads.
                break;
        }

        // Every mode reaches writeOutput with its buffer, which is empty for modes 1 to 3, holds
        // messages for 4 and 5, and holds the form otherwise, under the same page title.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translateText(session, "Post Journal Entry"), out, rpMode);
    }
     
}
