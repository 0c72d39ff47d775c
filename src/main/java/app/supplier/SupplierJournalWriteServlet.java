/*
 * Shows a form for a supplier debit or credit journal, or saves one, depending on the rpMode
 * parameter. Modes 4 and 5 validate the submitted attributes, then insert a supp_journals row and
 * move the supplier's SCurrentBal in one transaction. They can also register an expense through
 * ExpensesRegServlet, post a ledger journal, and schedule an e-mail. Modes 1 to 3 add nothing to
 * the page, and any other value builds the entry form with its validate, confirm and print
 * scripts. When a calling servlet sets the TransactionCommit attribute to false, the save joins
 * that caller's transaction and reports back through request attributes instead of a reply.
 */
package app.supplier;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web.EmailTransactionServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DetachedRequest;
import app.web2.MailSender;
import app.web2.ParameterRequestWrapper;
import app.ledger.AccountingReport;
import expense.ExpensesRegServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.TreeMap;

import static app.web2.AppHelper.*;

/**
 * Writes debit or credit journals against a supplier account.
 */
@WebServlet(name = "Supp_JournalWrite", urlPatterns = {
    "/Supp_JournalWrite", "/Supp_JournalWrite.jsp"
})
public class SupplierJournalWriteServlet extends BaseServlet {

    // Every branch fills mbuff and then falls through to the single writeOutput call at the end,
    // so modes 1 to 3 produce output with an empty body.
    @Override
    @SneakyThrows
    @SuppressWarnings({"unused"})
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {

            checkSession(request,response,session,db);
            boolean firstCall=true;
            // When another servlet pre-calls this module, both access flags passed to
            // checkModuleAccess are turned off.
            if(isNotNull(request.getAttribute("ign_pre_called_amodule")) && isTrueObject(request.getAttribute("ign_pre_called_amodule"))) {
                firstCall= false;
            }
            // Access is checked before rpMode is read, so both the form and the save path need it.
            checkModuleAccess(request,session,db,"109",firstCall,firstCall);
            String myjspname = getScriptName(request);

            String nav = "";
 
            StringBuilder mbuff = new StringBuilder();
            // The form's hidden rpMode is "4", so submitting it reaches the save branch; mode 5
            // runs exactly the same code.
            int rpMode = getIntParam(request,"rpMode");
            switch (rpMode) {
                case 1:
                case 2:
                case 3: {
                    break;
                }
                case 4:
                case 5: {
                    StringBuilder sbuff1=new StringBuilder();
                    // Only a non-null TransactionCommit attribute can turn this off; a plain HTTP
                    // request always owns its own transaction, CSRF check and commit. This servlet
                    // uses the same protocol itself when it calls the expense servlet further
                    // down.
                    boolean TransactionCommit=true;
                    if(isNotNull(request.getAttribute("TransactionCommit"))){
                        TransactionCommit=isTrueObject(request.getAttribute("TransactionCommit"));
                    }
                    
                   
                    
                    try{
                        if(TransactionCommit){
                        checkCsrfToken(request,db,session);}
                        checkRecordLimit2(db,session,"`supp_journals`",session.getFundNoteLabel());
                        String SupplierID=getAttrString(request,"SupplierID");
                        // The sign is dropped here, so only Type decides direction: "-250" becomes
                        // 250. Type 0 is Debit and every other integer is treated as Credit.
                        double Amount=Math.abs(parseAmount(getAttrString(request, "Amount")));
                        int Type=getIntAttr(request, "Type");
                        String TypeStr =(Type==0)?"Debit":"Credit";
                        String Remarks=getAttrString(request, "Remarks");
                        int Currency=getIntAttr(request, "Currency");
                        // The raw attribute text is tested, so a missing currency is rejected even
                        // though Currency has already been parsed to an int above.
                        if(isEmptyValue(getAttrString(request, "Currency"))){
                            throw new ConnectionException(translate(session,"Transaction Currency  not provided"));
                        }
                        float ToGCRate=getToGcRate(request, session, Currency);
                        String todate = "";
                        // When the Date attribute is absent or empty, the current date string is
                        // used instead.
                        String Date =dateValueIfPresent(request,session,"Date");if (Date.isEmpty()) Date = nowDateString();
                        if(isBlank(SupplierID)){
                            throw new ConnectionException(translate(session,session.getSupplierLabel())+" "+translate(session, "not provided"));
                        }
                        // Because Amount was made absolute, this only rejects zero; an input of
                        // "0" or "-0" fails here.
                        if(isEmptyObject(Amount) || Amount<=0){
                            throw new ConnectionException(translate(session,"Amount   not provided"));
                        }
                        if(isBlank(Remarks)){
                            throw new ConnectionException(translate(session,"Remarks  not provided"));
                        }
                       
                        // The transaction begins only after all input checks, so a validation
                        // failure throws before anything is written.
                        if(TransactionCommit){db.beginTransaction();}
                        
                        int rowTest = 0;
                        // Only the first matching row is read; the loop stops after one next(),
                        // leaving rsTest positioned on that row for the getters below.
                        ResultSetWrapper rsTest = db.query(" select `ID`,`SGLAM`,`SLTID`,`SLTType`,`SCurrentBal`,`CompanyName`,`Email` from `suppliers` "
                                + " where  `ID`='" + escapeSql(SupplierID) + "'");

                        while (rsTest.next()) {
                            rowTest++;
                            break;
                        }
                        
                        if (rowTest == 0) {
                            throw new ConnectionException(translate(session,session.getSupplierLabel())+" "+translate(session, "Account not found for")+" ID:"+SupplierID);
                        }
                        int AMID=rsTest.getInt("SGLAM");
                        String SupplierEmail=rsTest.getString("Email");
                        int jid=rsTest.getInt("SLTID");
                        int jtype=rsTest.getInt("SLTType");
                        String SName=rsTest.getString("CompanyName");
                        double SCurrentBal = rsTest.getRoundedDouble("SCurrentBal");

                        // For example, an Amount of 100 at a rate of 1.5 gives a gcAmount of 150.
                        // That value is what moves the balance and what is posted to the ledger.
                        double gcAmount = Amount * ToGCRate;//back to reporting global currency
             
                        

                        // This local balance is only stored on the new journal row as its running
                        // balance. The suppliers row is changed separately by column arithmetic in
                        // the UPDATE below, not from this value.
                        if (Type == 0) {
                            SCurrentBal -= gcAmount;
                        } else {
                            SCurrentBal += gcAmount;
                        }
                        
                        
                        // PatchSeconds shifts both timestamps one second forward. The attribute is
                        // removed so the shift applies to a single insert per request.
                        String patchOrNow="UTC_TIMESTAMP()";
                        if(isNotNull(request.getAttribute("PatchSeconds"))){
                            patchOrNow="ADDTIME(UTC_TIMESTAMP(),'00:00:01')";
                            request.removeAttribute("PatchSeconds");
                        }

                        // The new row stores the supplier's previous SLTID and SLTType (jid and
                        // jtype). The UPDATE that follows points the supplier at this journal with
                        // SLTType 3, which links each journal to the one before it.
                        db.executeUpdate("INSERT INTO `supp_journals` (`ID` ,`Date`,`DateTime` ,`DateTime_` ,`SupplierID` ,`Type` "
                            + ",`Currency`,`Amount` ,`Issuedby` ,`Remarks` ,`SCurrentBal`,`LocationID`,`ToGCRate`,`SLTID`,`SLTType`)"
                                + "VALUES (seq_next_val('supp_journals') ,'"+escapeSql(Date)+"', "+patchOrNow+" ,"+patchOrNow+" , '" + escapeSql(SupplierID) 
                                + "', '" + Type + "', '" + Currency+"','" + Amount + "', '" 
                                + session.getUserId() + "',  '" + Remarks + "', '" + SCurrentBal+"','"+session.getLocationId()+"' ," 
                                + ToGCRate+"," + jid + ","+ jtype+")");
                        // The sequence id read here becomes the key for the supplier update, the
                        // expense purpose text, the ledger posting, the log entry, the reply and
                        // the e-mail.
                        int journalId = db.getLastSequenceInsertId();
                        db.executeUpdate("update `suppliers` set `SLTID`="
                                + journalId + ",`SLTType`='"+3+"', `SCurrentBal`=`SCurrentBal` "+((Type == 0) ? "-" : "+") + " "
                                + gcAmount + "   where  `ID`='" + escapeSql(SupplierID) + "'");
                        

            
                      
                        String WriteExpense =getAttrString(request,"WriteExpense");//check write expense
                        if (isBlank(WriteExpense)) {WriteExpense= "0";}
                        // Expense registration happens only for debits with WriteExpense "1",
                        // access right 10 and AccrualAccounting 0. These are the same setting and
                        // right that make the form show the checkbox.
                        if (Type==0 && WriteExpense.equals("1")
                                && session.isAccessAllowed(10) && session.getSettingInt("AccrualAccounting")==0) {
                            

                            request.setAttribute("Beneficiary", ""+session.getSupplierLabel()+" " + SupplierID + "");
                            request.setAttribute("Purpose", translateText(session,"DEBIT " +session.getFundNoteLabel()+ " with") + " ID:" + journalId 
                                    + " " + translateText(session,"for")+ " " + translateText(session,session.getSupplierLabel()) + ": " + SupplierID + " ("+SName+") " + Remarks);
                            // Setting TransactionCommit false makes the expense servlet run inside
                            // this transaction rather than commit its own. Its result comes back
                            // only through the TransactionSuccess attribute.
                            request.setAttribute("DateTime", Date);request.setAttribute("TransactionCommit",false);

                      
                            // The captured response is thrown away. A missing or false
                            // TransactionSuccess raises an error whose message includes the footer
                            // buffer.
                            dispatchQuietly(request,new CapturingResponse(),db,session,"/Fin_ExpensesReg.jsp",ExpensesRegServlet.class);
                            boolean isPass=isTrueObject(request.getAttribute("TransactionSuccess"));
                            if(isPass==false){throw new ConnectionException(translate(
                              session,"Transfered Execution For Expense Registration Failed -- "+session.getFooterBuffer()));
                            }
                            logDebug(session,translate(session,"Transaction Status")+":"+isPass);
                        }
                        
                        // The form always sends directjounaltentry as 1. When the supplier has an
                        // SGLAM above zero, it is forced into both the DiC_11_Man and DiD_12_Man
                        // attributes before posting. A credit posts with 11 and a debit with 12,
                        // the same pair passed to the account picker on the form.
                        if(getAbsIntParam(request,"directjounaltentry")==1){//post direct journal entry
                            if(AMID>0){
                                request.setAttribute("DiC_11_Man",AMID);request.setAttribute("DiD_12_Man",AMID);
                            }
                            app.ledger.AccountingReport.postJournal(request,
                                db,session,journalId,(Type==1?11:12),
                               gcAmount,Date,translateText(session,session.getSupplierLabel())+" Direct "+TypeStr+" "+translateText(session,session.getFundNoteLabel())
                                    +" "+translateText(session,"with")+" ID:"+journalId+" Name:"+escapeSql(SName));
                        }
                        
                        // Only the owner of the transaction records the submission and commits,
                        // and a failed commitSafely becomes an exception caught below. In joined
                        // mode the caller gets the new id through NewSuppJournalID and commits
                        // itself.
                        if(TransactionCommit){
                            recordFormSubmission(request,db,session);
                            if(!db.commitSafely()){
                                throw new ConnectionException(db.getLastErrors());
                            }
                        }else{
                            request.setAttribute("NewSuppJournalID",journalId);
                        }
               
                        // The activity log is written in both modes, before the commit result is
                        // reported to the page.
                        logActivity(request,session,db,translateText(session,"Wrote")+" "+TypeStr+" "+translateText(session,session.getFundNoteLabel())
                                +" "+translateText(session,"with")+" ID:"+journalId+" "+translateText(session,"for")+" "
                                +translateText(session,session.getSupplierLabel())+": "+SupplierID+" Amount:"+session.getCurrencyHtmlEntityAt(Currency)+Amount);

                        // The reply carries the header message, a TransactionID element with the
                        // new id, and the supplier balances.
                        if(TransactionCommit){
                            session.setHeaderBuffer(TypeStr +" "+session.getFundNoteLabel()+" "+translate(session,"with")
                                    +" ID: " + journalId + "  "+translate(session,"Written"));
                            sbuff1.append("<TransactionID val=\""+journalId+"\" "+"/>");
                            writeSupplierBalances(db,session,request,sbuff1);

                        }
                        // The mail is scheduled whether or not this call owns the transaction.
                        // Sixty is passed to runDelayed as the delay. The task opens its own
                        // connection and dispatches emailtransaction.jsp with
                        // a=Supp_JournalPrinter.jsp and ID set to the new journal. It commits and
                        // disconnects that connection itself, and only prints any exception.
                        if(session.getMailEnabled()==1 && session.getSettingInt("EmailSupplierTransaction")==1 && isNotBlank(SupplierEmail) && MailSender.isValidEmail(SupplierEmail)) {
                            DetachedRequest mailRequest = new DetachedRequest(request);
                            runDelayed(()->{
                                try {
                                    DbConnector dbx = dbConnection(session);
                                    TreeMap mailParams = new TreeMap();
                                    mailParams.put("a", new String[]{"Supp_JournalPrinter.jsp"});
                                    mailParams.put("ID", new String[]{journalId + ""});
                                    CapturingResponse response1 = new CapturingResponse();
                                    ParameterRequestWrapper prw = new ParameterRequestWrapper(mailRequest, mailParams);
                                    dispatchToClass(prw, response1, dbx, session, "/emailtransaction.jsp", EmailTransactionServlet.class);
                                    dbx.commit(); dbx.disconnect();
                                }catch (Exception e) {e.printStackTrace(System.out);}
                            },60);
                        }

                        rsTest.close();
                        
                    }catch(SQLException e){
                        logSqlErrorNamed(db.getLastQuery(),e,session, getServletInfo());
                        if(!TransactionCommit){request.setAttribute("TransactionSuccess",false);throw e;}
                    }catch(Exception e){
                        session.setFooterBuffer(e.getMessage());
                        if(!TransactionCommit){request.setAttribute("TransactionSuccess",false);throw e;}
                    }
                    
                    // TransactionSuccess true is set only when no exception reached the catch
                    // blocks, because joined mode rethrows from both of them.
                    if(TransactionCommit){
                        appendReply(mbuff,session,sbuff1.toString());
                    }else{
                        request.setAttribute("TransactionSuccess",true);
                    }
                    break;
                }
                default: {
                    // The validator, confirmmessage and printpophandler values name the
                    // pU.ps.<myjspname> functions defined in the script written further down.
                    writeHiddenParams(mbuff, session, myjspname, new String[]{
                            "rpMode", "4",
                            "validator", "pU.ps."+myjspname+".Validate",
                            "confirmmessage", "pU.ps."+myjspname+".confirmmessage",
                            "printpophandler", "pU.ps."+myjspname+".callprint"
                    });
                    appendHiddenField(mbuff,session,"directjounaltentry","1");
                    appendDateField(mbuff,session,"Date", "","",translate(session,"Date"),true);
                    writePickerField(mbuff, session, "supplierpicker", "SupplierID", AppHelper.translate(session, session.getSupplierLabel()), new String[]{
                            "id", myjspname + "SupplierID",
                            "popupextrahint", myjspname+"j11:c1"+","+myjspname+"j12:d1"
                    });

                    // The select starts on Debit (0). Its onchange shows the AsExpense block only
                    // for value 0, matching the server rule that expense registration applies only
                    // to Type 0.
                    writeFormGroup(mbuff, session, translate(session, "Type"),
                            "<select class=\"form-control\" id=\"" + myjspname
                                    + "Type\"  val=\"" + (0) + "\" name=\"Type\" " + "  onchange=\"if(this.value=='0') $('#"+myjspname+"AsExpense').show(); else $('#"+myjspname+"AsExpense').hide();\" >" +
                                    "<option value=\"0\" selected=\" selected\">" + translate(session, "DEBIT") + "</option>"
                                     + "<option value=\"1\">" + translate(session, "CREDIT") + "</option>"
                                    + "</select>");

                    writeCurrencyField(mbuff, session, myjspname);
                    appendAmountField(mbuff,session,myjspname);

                    appendAmountInput(mbuff, session, "Amount", "", session.getCurrencyHtmlEntity(), translate(session, "Amount"), true, myjspname, new String[]{
                            "id", myjspname + "Amount"
                    });

                    writeTextAreaField(mbuff, session, "Remarks", "", translate(session, "Remarks"),null, true, new String[]{
                            "maxlength", "250",
                            "rows", "3"
                    });

                    // The outer AsExpense div is always written, but the checkbox inside it
                    // appears only when accrual accounting is off and access right 10 is held.
                    // With SupplierJournalAutoExpense set to 1, the box starts checked and
                    // AsExpense2 starts visible; otherwise AsExpense2 is hidden until the box is
                    // checked.
                    appendString(mbuff,"<div id=\""+myjspname+"AsExpense\">");
                    if (session.getSettingInt("AccrualAccounting")==0 && session.isAccessAllowed(10)) {
                        appendToggleCheckbox(mbuff,session,"WriteExpense","1","",
                                (session.getSettingInt("SupplierJournalAutoExpense")==1),translate(session,"Also Register the amount as Expenditure(Optional)"),
                                "if(this.checked)$('#"+myjspname+"AsExpense2').show(); else $('#"+myjspname+"AsExpense2').hide();");

                        appendString(mbuff,"<div id=\""+myjspname+"AsExpense2\" style=\""
                                +((session.getSettingInt("SupplierJournalAutoExpense")==1)?"":"display:none;")+"\">");

                        // FundFrom is submitted with value 0 together with the fund field, and
                        // only when the expense block was rendered.
                        appendString(mbuff,"<input type=\"hidden\" name=\"FundFrom\" value=\"0\" id=\""+myjspname+"FundFrom"+"\" />");
                        appendFundField(mbuff, session, db, myjspname, translate(session, "Expense"));
                        appendString(mbuff,"</div>");
                    }
                    appendString(mbuff,"</div>");

                    // confirmmessage builds its prompt from the selected type label, the currency
                    // symbol, the amount, the supplier id and the name shown next to the picker.
                    // Validate repeats two server checks on the client: an empty supplier or an
                    // amount of 0 or less stops the submit. callprint opens
                    // Supp_JournalPrinter.jsp with the id it receives.
                    appendString(mbuff,"\t\t\t\t\t\t<script type=\"text/javascript\">\t  pU.ps."+myjspname+".confirmmessage=function()\n" +
                            "{\n" + " return '"+translate(session,"About to execute  a")+" '+getcombolabel($$('"+myjspname+"Type'))+' "+ session.getFundNoteLabel() + " "+translate(session,"Transaction of Amount")+": '+getcomboattr($$('"+myjspname+"CurrencyID'),'valuesymbol')+' '+$$$('"
                            + myjspname + "Amount')" + "+'<br/> "+translate(session,"for")+" "
                            + session.getSupplierLabel()+":<br/> ID: '"+ "+$$$('"+myjspname + "SupplierID')"
                            + "+'<br/>'"+"+$('#"+myjspname + "SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/> "
                            +translate(session,"SHOULD I CONTINUE")+"?'"+";};\n" +
                            "\t  pU.ps."+myjspname+".Validate=function()\n" +
                            "{\n" + "if ($$$('"+ myjspname+"SupplierID')==\"\" ) {alert('"+translate(session,"select a registered")+" "+session.getSupplierLabel()+"');return false;}\n" +
                            "if($$$('"+ myjspname+"Amount')<=0) {alert('"+ translate(session,  "Amount cannot be 0")+"'); return false;}\n" +
                            " return true;};\n" +
                            " pU.ps."+myjspname+".callprint=function(nid)\n" +
                    "{\n" +
                    "loadPrintPop(\"Supp_JournalPrinter.jsp?_durl=1&ID=\"+nid,'Print "+ session.getFundNoteLabel()+"'+nid);\n" +
                    "}\n"+
                    "</script>");

                    // The account pickers use codes 11 and 12, the same pair chosen by Type when
                    // the journal is posted.
                    AccountingReport.writeAccountPicker(mbuff,session,db,myjspname,11,
                            12);

                    writeScriptFooter(mbuff, session, myjspname);

                    break;
                }
            }

            // The page title is built from the session's supplier and fund-note labels; rpMode is
            // passed on to writeOutput.
            writeOutput(request, response, db, session, translate(session, "Write "+session.getSupplierLabel() + "'s " + session.getFundNoteLabel()), mbuff, rpMode);

        
    }

    @Override
    public String getServletInfo() {
        // This name also labels SQL errors logged from the save branch.
        return "Supp_JournalWrite";
    }

    /** Escapes backslashes and single quotes for use inside a quoted SQL string literal. */
    private static String escapeSql(String value) {
        // A null value is returned as is, and the callers then concatenate it into the query text.
        // Otherwise O'Brien\ becomes O''Brien\\: each backslash is doubled, then each single
        // quote.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
