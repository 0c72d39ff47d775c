/*
 * Registers an expense: by default it renders the entry form, and in write modes it validates the
 * posted values, inserts a row into `expensies`, and may register a matching bank withdrawal and a
 * customer or supplier debit journal by dispatching to other servlets. It then posts the
 * accounting journal and commits. The request object carries values in both directions: callers
 * and the dispatched servlets pass inputs as request attributes and report the outcome in the
 * `TransactionSuccess` attribute. When a caller sets `TransactionCommit` to false, the caller owns
 * the transaction, so this servlet neither begins nor commits it and rethrows any failure.
 */
package expense;

import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DatePeriodList;
import app.finance.BankWithdrawRegServlet;
import app.supplier.SupplierJournalWriteServlet;
import app.ledger.AccountingReport;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import java.sql.SQLException;

/**
 * Two URL patterns map to this servlet, so both the plain name and the `.jsp` form reach the same
 * handler.
 */
@WebServlet(name = "Fin_ExpensesReg", urlPatterns = {"/Fin_ExpensesReg", "/Fin_ExpensesReg.jsp"})
public class ExpensesRegServlet extends BaseServlet {

	// The session and module access checks run before anything else. All HTML is collected in
	// `out` and written once at the end, whichever branch runs.
	@Override
	@SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector con, SessionSettings session)   {
          AppHelper.checkSession(request, response, session, con);
          AppHelper.checkModuleAccess(request, session, con, "10", true);
      String _dUrl, _pageTitle;
          _pageTitle = AppHelper.translate(session, "Register")+" "+AppHelper.translate(session, "Expenditure");

      StringBuilder out = new StringBuilder();
      // The form posts mode 4 (see the hidden field in the default branch). Any value outside 1 to
      // 5 falls through to the default branch and renders the form.
      final byte ACTION_EDIT_PROMPT = 1, ACTION_NEW_PROMPT = 2, ACTION_NEW_WRITE = 3, ACTION_UPD_WRITE = 4,
              ACTION_VIEW = 5;

      String _scriptName = AppHelper.getScriptName(request);
      int rpMode = AppHelper.readIntParam(request, "rpMode");
      switch (rpMode) {
            case ACTION_EDIT_PROMPT:
            case ACTION_NEW_PROMPT:
            case ACTION_NEW_WRITE:

                break;

            // Modes 4 and 5 share the write path below.
            case ACTION_UPD_WRITE:
            case ACTION_VIEW:                                //write the new expense to the database
          // a caller dispatching here may ask to run inside its own transaction
          boolean transactionCommit = true;
                // The default is to own the transaction. If the attribute is present, its truth
                // value decides, and false means the caller's transaction is joined instead.
                if (AppHelper.isAttributeSet(request.getAttribute("TransactionCommit")))
                    transactionCommit = AppHelper.isTrueAttribute(request.getAttribute("TransactionCommit"));
                try {
                    int xExpenseID;
                    if(transactionCommit) 
                    {
                    	// Both this call and `con.beginTransaction()` further down run only when
                    	// this servlet owns the transaction.
                    	AppHelper.startTransaction(request, con, session);
                    }
                    // The record limit is checked before any input is read or any row is written.
                    AppHelper.checkRecordLimit2(con, session, "`expensies`", AppHelper.translate(session, "Expense"));
                    String xDateExpended, xLocCode, xCatID, xSubcatID;
					String xPurpose, xAddedBy, xDateApproved, xApproved, xApprovedBy;
					String xBeneficiary;
                    double amt;
					

                    // the journal and payroll pages dispatching here pass their values as request attributes
                    xDateExpended=request.getAttribute("DateTime") != null ? AppHelper.getAttrString(request, "DateTime") : AppHelper.getDateParam(request, session, "DateTime");
                    // An empty date falls back to today.
                    if(xDateExpended.isEmpty())
                    {
                    	xDateExpended= AppHelper.todayDate();
                    }
					// Without permission 47, any supplied date is replaced by today. This matches
					// the form, which shows the date field only under that permission.
					if (!session.isAccessAllowed(47)  ) {
                        xDateExpended = AppHelper.todayDate();
                    }
                    // The location always comes from the session, never from the request.
                    xLocCode = "" + (session.getLocationId());
                    xCatID=AppHelper.getStringParam(request,"CategoryID");
                    xSubcatID=AppHelper.getStringParam(request,"SubCategoryID");
                    xBeneficiary=AppHelper.getAttrString(request,"Beneficiary");
                    int fundFrom=AppHelper.getIntParam(request,"FundFrom");
                    amt=AppHelper.parseAmount(AppHelper.getAttrString(request, "Amount"));
                    int cXcy=AppHelper.getIntAttr(request,"Currency");

                    // The raw Currency string is checked here, because `cXcy` above has already
                    // been parsed to an int and can't show that the value was missing.
                    if(AppHelper.isEmptyValue(AppHelper.getAttrString(request, "Currency"))) throw new ConnectionException("Transaction Currency  not provided");
                    
                    xPurpose=AppHelper.getAttrString(request,"Purpose");
                    // Zero and negative amounts are rejected before the rate lookup runs.
                    if (AppHelper.isEmptyValue(amt) || amt <= 0) {
                        throw new ConnectionException("Amount not provided");
                    }
					// This rate converts the amount for the journal. For example, 50.0 at a rate
					// of 2.0 posts 100.0.
					float toGcRate = AppHelper.getToGcRate(request, session, cXcy);
                    // A category without a subcategory resets both to "0". For example, Cat "5"
                    // with Sub "" becomes "0" and "0".
                    if(AppHelper.isEmptyText(xSubcatID)&&AppHelper.hasText( xCatID)) {

                            xSubcatID = xCatID = "0";
                    }
                    // An empty category also resets both, so Cat "" with Sub "3" becomes "0" and
                    // "0".
                    if(AppHelper.isEmptyText(xCatID)){
                        xSubcatID  = xCatID = "0";
                    }
                    // The checks run in this order: purpose and amount, then a date later than
                    // today, then a bank account when `fundFrom` is 1. The first one that fails
                    // throws, and the catch block handles the rollback or rethrow.
                    if (AppHelper.isEmptyValue(amt) || AppHelper.isEmptyText(xPurpose)) {
                        throw new ConnectionException("Either Purpose, or Amount  not provided");
                    } else if (DatePeriodList.isBefore(AppHelper.todayDate(), xDateExpended) ) {
                        throw new ConnectionException(AppHelper.translate(session, "Specified date is in the future"));
                    } else if (fundFrom == 1 && AppHelper.isEmptyText(AppHelper.getStringParam(request, "BankAccID"))) {
                        throw new ConnectionException(AppHelper.translate(session, "Bank Account") + " " + AppHelper.translate(session, "not provided"));
                    } else 
                    {
                        xAddedBy = "" + (session.getUserId());
                        
                        if(transactionCommit)
                        {
                        	con.beginTransaction();
                        }
                        // With auto-approval on, the row is approved by the current user at the
                        // UTC time. Otherwise all three values are SQL NULL. These strings already
                        // hold quotes, a function call or NULL, so they are concatenated into the
                        // SQL unquoted.
                        if(session.getExpenseAutoApproved() == 1 ) {
                            xApproved="1";
                            xApprovedBy="'" + (session.getUserId()) + "'";
                            xDateApproved="UTC_TIMESTAMP()";
                        }else{
                            xApproved="0";
                            xApprovedBy="NULL";
                            xDateApproved="NULL";
                        }
                        
						// The ID comes from the `seq_next_val` sequence, and both registration
						// columns get `UTC_TIMESTAMP()`. The expense date passes through
						// `sqlText`.
						con.executeUpdate("INSERT INTO `expensies` (`ID` ,`DateTime`,`DateTimeRegistered` ," +
                                "`DateTimeRegistered_` ,`LocationID` ,`Amount` ,`Currency`," +
                                "`Purpose` ,`UserID`,`CategoryID`,`SubCategoryID`,`Approved`,`ApprovedBy`,`DateApproved`,`ToGCRate`,`FundFrom`,`Beneficiary`)" +
                                "VALUES (seq_next_val('expensies') ,'" + sqlText(xDateExpended) + "',UTC_TIMESTAMP() ,UTC_TIMESTAMP(), '" + xLocCode + "', '" + amt + "','" + cXcy + "', '" + xPurpose + "',  '" + xAddedBy + "','" + xCatID + "','" + xSubcatID + "'," + xApproved + "," + xApprovedBy + "," + xDateApproved + "," + toGcRate + ",'" + fundFrom + "','"+xBeneficiary+"')");
						
                        // The new ID is read straight after the insert and before the dispatches
                        // below, so it refers to this expense row. It is then used for the bank
                        // link, the journal and the messages.
                        xExpenseID = con.getLastSequenceInsertId();
                        // paid from a bank: register the matching bank withdrawal
                        if (fundFrom == 1 && AppHelper.getIntParam(request, "WriteExpense4BW") == 0)
                        {
                            // These attributes are the inputs to the withdrawal servlet.
                            // `IgnoreAcctJournalEntry` is removed again after the dispatch so it
                            // does not carry into later dispatches on the same request.
                            request.setAttribute("IgnoreAcctJournalEntry","1");
                            request.setAttribute("IsExpense", "1");
                            request.setAttribute("BankCurrency", cXcy);
                            request.setAttribute("Notes", "Expense: "+xPurpose);
                            request.setAttribute("DateWithDrawn", xDateExpended);
                            // `Beneficiary` is set only when it is empty. Otherwise the value
                            // already on the request is passed on.
                            if(AppHelper.isEmptyText(xBeneficiary)) request.setAttribute("Beneficiary", "N/A");
                            // With `TransactionCommit` false, the withdrawal runs inside this
                            // servlet's open transaction and reports back instead of committing.
                            request.setAttribute("TransactionCommit", false);

                                
                                    // The withdrawal page's output is captured rather than sent to
                                    // the client. Only the attributes it leaves behind matter
                                    // here.
                                    dispatchQuietly(request, new CapturingResponse(), con, session, "/Fin_BankWithdrawReg.jsp",BankWithdrawRegServlet.class) ;

                                    request.removeAttribute("IgnoreAcctJournalEntry");
                            
                                // The dispatched servlet reports its result through
                                // `TransactionSuccess`. A false value throws, so the expense
                                // insert is rolled back or the failure is rethrown along with it.
                                boolean resultX=AppHelper.isTrueAttribute(request.getAttribute("TransactionSuccess"));

                                    if(!resultX) throw new ConnectionException("Transfered Execution For Bank Withdrawal Failed -- "+session.getFooterBuffer());
                                    AppHelper.logStatus(session,"Transaction Status:"+resultX);
                            
                                    // The withdrawal ID set by the dispatched servlet is stored on
                                    // the expense together with the bank account.
                                    String newbwdid = request.getAttribute("NewBankWithdrawID").toString();

                                 		int bankAccID =AppHelper.getIntParam(request,"BankAccID");
                                 		con.executeUpdate("update  `expensies` set `BankAccID`='" + bankAccID + "',`BankWID`='" + sqlText(newbwdid) + "' where `ID`=" + xExpenseID);

                        }
                        
                        // The journal step needs permission 194 and a non-blank `JournalWrite`
                        // value. The form's "Ignore" option (0) matches neither branch, so nothing
                        // is written for it.
                        if (session.isAccessAllowed(194) && AppHelper.hasText(AppHelper.getRawParam(request, "JournalWrite"))) {
                            final int THINK_CUSTOMER = 1, THINK_SUPPLIER = 2;
                            int journalWrite = AppHelper.parseIntParam(request, "JournalWrite");
                            if(journalWrite==THINK_CUSTOMER)
                            {
                                // The customer ID is read from the parameter named by the
                                // session's picker column. Only positive IDs trigger the debit.
                                int posID = AppHelper.parseIntParam(request,session.getPickerIdColumn());
                                if (posID > 0) {
                                    
                                        // Both journal branches set the same attributes: the
                                        // remark, type "0", the expense date and
                                        // `TransactionCommit` false, so the debit joins this
                                        // transaction.
                                        request.setAttribute("Remarks", "Debited:"+ xPurpose );
                                        request.setAttribute("Type", "0");
                                        request.setAttribute("PatchSeconds", "true");
                                        request.setAttribute("Date", xDateExpended);
                                        request.setAttribute("TransactionCommit", false);

                                        AppHelper.logStatus(session, "calling debit journal");
                                        // The customer journal is dispatched by class name, while
                                        // the supplier journal below is dispatched by class
                                        // reference.
                                        dispatchQuietlyByName(request, new CapturingResponse(), con, session, "/Sales_JournalWrite.jsp", "sales.Sales_JournalWrite");
                                        boolean resultX = AppHelper.isTrueAttribute(request.getAttribute("TransactionSuccess"));

                                        if (!resultX)
                                            throw new ConnectionException("Transfered Execution For debit " + session.getFundNoteLabel() + " Failed -- " + session.getFooterBuffer());
                                        AppHelper.logStatus(session, "Transaction Status:" + resultX);

                                }
                            }else if(journalWrite==THINK_SUPPLIER){
                                 // Only a positive `SupplierID` triggers the supplier debit.
                                 int supplierID = AppHelper.parseIntParam(request, "SupplierID");
                                if (supplierID > 0) {
                                    
                                        request.setAttribute("Remarks", "Debited:"+ xPurpose );
                                        request.setAttribute("Type", "0");
                                        request.setAttribute("PatchSeconds", "true");
                                        request.setAttribute("Date", xDateExpended);
                                        request.setAttribute("TransactionCommit", false); 

                                        AppHelper.logStatus(session, "calling debit journal");

                                        dispatchQuietly(request, new CapturingResponse(), con, session, "/Supp_JournalWrite.jsp", SupplierJournalWriteServlet.class);
                                        boolean resultX = AppHelper.isTrueAttribute(request.getAttribute("TransactionSuccess"));

                                        if (!resultX)
                                            throw new ConnectionException("Transfered Execution For Debit " + session.getFundNoteLabel() + " Failed -- " + session.getFooterBuffer());
                                        AppHelper.logStatus(session, "Transaction Status:" + resultX);

                                }
                            }
                        }
										

                        // For bank payments, the bank account's `GLAM` value is looked up. A
                        // missing account row throws, and a positive value is handed on to
                        // `postJournal` as the `DiC_2_Man` attribute.
                        if (fundFrom == 1) {
                                    // hand the bank account's GL account on to the journal posting
                                    String bankAccID = AppHelper.getStringParam(request,"BankAccID");
                                    ResultSetWrapper drGlac = con.query(" select `GLAM` from `bankacc`  where  `ID`='"+bankAccID+"'");
                                    if(!drGlac.next()) 
                                    {
                                        throw new ConnectionException(AppHelper.translate(session, "Bank Account") + " "+AppHelper.translate(session, "not found")+AppHelper.translate(session, "for")+" ID:"+bankAccID);
                                    }
                                    int glacPassThrough=drGlac.getInt("GLAM");
                                    drGlac.refreshRows();
                                    if(glacPassThrough>0)
                                    {
                                    	request.setAttribute("DiC_2_Man", glacPassThrough);
                                    }
                        }

                        // The journal type is 1 for cash (`fundFrom` 0) and 2 otherwise. The
                        // amount is the converted value `amt*toGcRate`.
                        AccountingReport.postJournal(request, con, session, xExpenseID, (fundFrom==0?1:2),amt*toGcRate, xDateExpended, AppHelper.translateText(session, "Expense") + " " + AppHelper.translateText(session, "with") + " ID:" + xExpenseID+" "+xPurpose);
						
                        
                        // The commit happens only when this servlet owns the transaction. If
                        // `commitSafely` returns false, the exception thrown here is caught below
                        // and the transaction is rolled back.
                        if(transactionCommit) 
                        {
                        	AppHelper.commitTransaction(request, con, session);
	                            if (!con.commitSafely()) {
	                                throw new ConnectionException(con.getLastErrors());
	                            }
                        
                        }
                        // The activity log and notification are written after the commit and link
                        // to the expense details page. The header message is set only for owned
                        // transactions, so a nested call leaves the caller's message alone.
                        AppHelper.logActivity(request, session, con, AppHelper.translateText(session, "Registered") + " " + AppHelper.translateText(session, "Expense") + " " + AppHelper.translateText(session, "with") + " ID:" + xExpenseID + " "+AppHelper.translateText(session, "Amount") + ": " + session.getCurrencyHtmlEntityAt(cXcy) + amt);
                        _dUrl="Fin_ExpenseViewDetails.jsp?_durl=1&ID=" + xExpenseID + "";
                        AppHelper.sendNotification(session, con, 7, AppHelper.translateText(session, "Registered") + " " + AppHelper.translateText(session, "Expense") + " " + AppHelper.translateText(session, "with") + " ID: " + xExpenseID + " "+AppHelper.translateText(session, "Amount") + ": " + session.getCurrencyHtmlEntityAt(cXcy) + amt, _dUrl, xPurpose);
                       if(transactionCommit)session.setHeaderBuffer("Expense of  '" + session.getCurrencyHtmlEntityAt(cXcy) + " " + amt + "'  registered");
                    }
                    
                }catch (SQLException e) {
                    // SQL errors are logged with the last query. In a nested call, failure is
                    // reported and the exception is rethrown to the caller. Otherwise the
                    // transaction is rolled back here.
                    AppHelper.logSqlErrorNamed(con.getLastQuery(), e, session, getServletInfo());
                    
                    if(!transactionCommit) {request.setAttribute("TransactionSuccess",false);throw e;}
                    con.rollbackSafely(getServletInfo());
                    
                } catch(Exception e)
                {
                    // The message goes into the footer buffer, which callers append to their own
                    // failure text, as this servlet does after its own dispatches.
                    session.setFooterBuffer(e.getMessage());
                    if(!transactionCommit) {request.setAttribute("TransactionSuccess",false);throw e;}
                    con.rollbackSafely(getServletInfo());
                }
                
                // Success is set only on the nested path. That path rethrows on failure, so
                // reaching this point means the work went through.
                if(transactionCommit)
                {
                  AppHelper.appendReply(out, session, null);
                }else{
                	request.setAttribute("TransactionSuccess",true);
                }
          
                break;

            default:
          // The hidden `rpMode` of 4 sends the submitted form to the write path.
          String[] param = {"rpMode", "4"};
          AppHelper.appendHiddenFields(out, session, _scriptName, param);

            AppHelper.addFundField(out, session, con, _scriptName);

            // The date field is shown only under permission 47, which matches the server-side date
            // override.
            if(session.isAccessAllowed(47)) {
                AppHelper.appendDateField(out, session, "DateTime", AppHelper.translate(session, "Date of Expenditure"));
            }
            AppHelper.writeCurrencyField(out,session,_scriptName);
            AppHelper.appendAmountField(out, session, _scriptName);
            AppHelper.appendAmountInput(out, session, "Amount", "", session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Amount"),true, _scriptName,"id",_scriptName+"Amount");
		// The fund source select appears only under permission 36. Its onchange handler shows the
		// bank section for value 1 and hides it for value 0 (cash).
		if(session.isAccessAllowed(36)){
			  StringBuilder fundPickr=new StringBuilder();
		      AppHelper.writeFormGroup(out, session, AppHelper.translate(session, "Source of fund"), fundPickr.append("<select  class=\"form-control\" id=\""+_scriptName+"FundFrom\"  name=\"FundFrom\" onchange=\"if(this.value==0) $('#"+_scriptName+"BankInfo').hide(); else $('#"+_scriptName+"BankInfo').show();\" >")
		      					   .append("<option value=\"0\" selected=\" selected\">")
		      					   .append(AppHelper.translate(session, "From Cash"))
		      					   .append("</option>")
		      		    		   .append("<option value=\"1\">")
		      		    		   .append(AppHelper.translate(session, "From Bank"))
		      		    		   .append("</option>")
		      		    		   .append("     </select>").toString());
		      // The bank account picker and reference number sit in this hidden section and become
		      // visible only when "From Bank" is chosen.
		      AppHelper.appendHtml(out,"<div id=\""+_scriptName+"BankInfo\" style=\"display:none;\">");      //hide div
			        AppHelper.appendPickerField(out, session,"bankaccountpicker", "BankAccID",AppHelper.translate(session, "Source Bank Account"),"id", _scriptName+"BankAccID","popupextrahint",_scriptName+"j2:c1");
			          AppHelper.appendTextInputWithLength(out,session,"RefNo","",AppHelper.translate(session, "Ref No / Cheque No."),20);
			  AppHelper.appendHtml(out,"</div>");         //close div
		}
            AppHelper.appendTextInputField(out, session, "Beneficiary", "", AppHelper.translate(session, "Beneficiary"));
        AppHelper.appendTextArea(out, session, "Purpose", "", AppHelper.translate(session, "Purpose"),null,true, "maxlength", "500","rows", "3");
        // The journal section appears only when the AccrualAccounting setting is 0 and permission
        // 194 is held. The select values 0, 1 and 2 match the journal choices handled on write.
        if(session.getSettingInt("AccrualAccounting") == 0 && session.isAccessAllowed(194)){
            AppHelper.appendHtml(out,"     <hr class=\"clear\"  />");
                    
            AppHelper.writeFormGroup(out, session,AppHelper.translate(session,"Register the amount as")+ " "+session.getCustomerLabel()+"/"+session.getSupplierLabel()+" "+ AppHelper.translate(session,"Debit") + " " + session.getFundNoteLabel() + "("+ AppHelper.translate(session,"Optional")+")",
            
                                    new StringBuilder()
                                        .append("<select class=\"form-control\" id=\""+_scriptName+"Type\"   name=\"JournalWrite\" ")
                                        .append(" onchange=\" $('."+_scriptName+"AsExpense').hide(); $('#"+_scriptName+"AsExpense'+this.value).show();\" >")
                                        .append("<option value=\"0\" selected=\" selected\">")
                                        .append(AppHelper.translate(session, "Ignore"))
                                        .append("</option>")
                                        .append("<option value=\"1\" >")
                                        .append( AppHelper.translate(session, session.getCustomerLabel()))
                                        .append(" ") .append(AppHelper.translate(session, "Debit"))
                                        .append(" ").append(session.getFundNoteLabel())
                                        .append("</option>")
                                        .append( "<option value=\"2\">")
                                        .append(AppHelper.translate(session,session.getSupplierLabel()))
                                        .append(" ").append(AppHelper.translate(session, "Debit"))
                                        .append(" ").append(session.getFundNoteLabel()).append("</option>")
                                        .append("     </select>").toString());

				// one hidden section per journal option, shown by the select above
				AppHelper.appendHtml(out,"<div class=\""+_scriptName+"AsExpense\" style=\"display:none;\" id=\""+_scriptName+"AsExpense0\"></div>"
						+"<div class=\""+_scriptName+"AsExpense\" style=\"display:none;\" id=\""+_scriptName+"AsExpense1\">");
            	// The customer picker goes in section 1 and the supplier picker in section 2. Each
            	// is shown only when the select value matches its section.
            	AppHelper.writeCustomerPicker(out, session,con, _scriptName, false,false);
				  
				AppHelper.appendHtml(out,"</div><div  class=\""+_scriptName+"AsExpense\" style=\"display:none;\" id=\""+_scriptName+"AsExpense2\" >");
				AppHelper.appendPickerField(out, session,"supplierpicker","SupplierID",AppHelper.translate(session,session.getSupplierLabel()));
       			AppHelper.appendHtml(out,"</div>     <hr class=\"clear\" width=\"100%\" />");
        }
        
        // The account picker is added at the end of every form, whatever the permissions.
        AccountingReport.writeAccountPicker(out,session,con,_scriptName,1,2);
        
        AppHelper.appendFormFooter(out, session, _scriptName);
                break;
      }

        // The output is written with the page title and `rpMode` in every branch, including after
        // a write.
        AppHelper.writeOutput(request, response, con, session, _pageTitle, out, rpMode);
    }

    // Backslashes are doubled and single quotes are doubled, so a'b\c becomes a''b\\c. A null
    // value is returned unchanged.
    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // This name also serves as the tag for SQL error logging and for `rollbackSafely`.
    @Override
    public String getServletInfo() {
        return "Fin_ExpensesReg";
    }
}
