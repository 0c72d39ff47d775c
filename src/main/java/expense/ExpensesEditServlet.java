/*
 * Shows an edit form for one stored expense and, when that form is posted back, validates the
 * input and rewrites the expense row, its journal amount and, when needed, the linked bank
 * withdrawal. The request parameter rpMode picks the path: the form posts rpMode 5, which takes
 * the write branch, and any mode without its own case shows the form. Both paths find the row with
 * the same editable-prepayments query and the same approval rule. Results reach the page through
 * the session header and footer buffers, and the withdrawal edit servlet gets its inputs as
 * request attributes.
 */
package expense;

import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DatePeriodList;
import app.web2.DefaultReport;
import app.finance.BankWithdrawEditServlet;
import app.ledger.AccountingReport;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Both the plain path and the .jsp path reach this servlet.
 */
@WebServlet(name = "Fin_ExpensesEdit", urlPatterns = {"/Fin_ExpensesEdit", "/Fin_ExpensesEdit.jsp"})
public class ExpensesEditServlet extends BaseServlet {

	
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector con, SessionSettings session) {
        AppHelper.checkSession(request, response, session, con);
        // The module access check runs before any output is built, so every branch below is
        // guarded by it.
        AppHelper.checkModuleAccess(request, session, con, "186", true);
        String  _pageTitle;
          _pageTitle = AppHelper.translate(session, "Edit Expenditure");
    
        StringBuilder out = new StringBuilder();
        // Modes 1 to 3 fall through to an empty break, so writeOutput gets an empty buffer for
        // them.
        final int ACTION_EDIT_PROMPT = 1, ACTION_NEW_PROMPT = 2, ACTION_NEW_WRITE = 3, ACTION_UPD_WRITE = 4, ACTION_VIEW = 5;
       String ID = "";
	    Map<String,String> fields = null;
        String _scriptName = AppHelper.getScriptName(request);
        int rpMode = AppHelper.readIntParam(request, "rpMode");
        switch (rpMode) {
            case ACTION_EDIT_PROMPT:
            case ACTION_NEW_PROMPT:
            case ACTION_NEW_WRITE:

                break;

            case ACTION_UPD_WRITE:
            // Modes 4 and 5 share the write path, and the form below always posts mode 5.
            case ACTION_VIEW:                                //post edited data to  database
                try {
                	  AppHelper.startTransaction(request, con, session);
                    
                    String xID, xDateExpended, xDateExpendedOld, xSubcatID, xCatID;
                    String xPurpose;
					String xBeneficiary;
                    double amt;
					xID = AppHelper.getStringParam(request,"ID");
					xDateExpended=AppHelper.getDateParam(request, session,"DateTime");
                    xDateExpendedOld=AppHelper.getDateParam(request, session,"DateTimeOld");
                    xCatID=AppHelper.getStringParam(request,"CategoryID");
                    xSubcatID=AppHelper.getStringParam(request,"SubCategoryID");
                    xBeneficiary=AppHelper.getStringParam(request,"Beneficiary");
                    amt=AppHelper.getDoubleParam(request, "Amount");
                    // Currency is parsed before the check below, which tests the raw parameter and
                    // not the parsed number.
                    int cXcy=AppHelper.getIntParam(request,"Currency");
                    
                    if(AppHelper.isEmptyValue(request.getParameter("Currency"))) throw new ConnectionException("Transaction Currency  not provided");
                    
                   xPurpose=AppHelper.getStringParam(request,"Purpose");
                    // Users without permission 47 cannot move the date: the posted date is
                    // replaced by the hidden old date here, and later by the stored date.
                    if (!session.isAccessAllowed(47)  )
                    {
                        xDateExpended = xDateExpendedOld;
                    }

                    // Zero, negative and empty amounts are all rejected, so an amount of 0 or -5
                    // throws.
                    if (AppHelper.isEmptyValue(amt) || amt <= 0) {
                        throw new ConnectionException("Amount not provided");
                    }
                    // The rate parameter name is built from the currency id, so Currency=3 reads
                    // ToGCRate3.
                    double toGcRate = AppHelper.getDoubleParam(request, "ToGCRate" + cXcy);
                    if (AppHelper.isEmptyText(xID) || AppHelper.isEmptyText(xPurpose)) {
                        throw new ConnectionException("Either ID or Purpose  not provided");
                    } else if (AppHelper.isEmptyText(xSubcatID)&&AppHelper.hasText( xCatID)) {
                        throw new ConnectionException("Category Selected but the corresponding subcategry not selected");
                    } else {
                        if(AppHelper.isEmptyText(xCatID)){
                            xSubcatID  = xCatID = "0";
                        }
                        // A date after today is rejected before any database read.
                        if (DatePeriodList.isBefore(AppHelper.todayDate(), xDateExpended) ) {
                            throw new ConnectionException(AppHelper.translate(session, "Specified date is in the future")); 
                        } else {
                            fields = new HashMap<String,String>() ;
                            fields.put("ID",xID);
                            fields.put("UserID",session.getUserId()+"");
                            fields.put("Editable","1");
                            // The lookup is limited to this ID, this user and editable rows, and
                            // the edit limit setting counts as zero when it is unset.
                            ResultSetWrapper dr = con.query("SELECT "+DefaultReport.selectEditablePrepayments(session.getSettingOrZero("ExpenseEditLimit"), fields));
                            final boolean aAutoApproved = session.getExpenseAutoApproved() == 1 
                            										;
                            // The row must exist and must either be unapproved or fall under
                            // expense auto-approval. Otherwise the request fails with the
                            // not-editable message.
                            if (!dr.next() || !aAutoApproved && dr.getInt("Approved") != 0)
                            {
                                dr.refreshRows();
                                throw new ConnectionException("Expense Item Not Found or no longer editable or can only be edited by the " + session.getUserLabel() + "that registered it");
                            }
                            // The transaction begins only after every check has passed, so a
                            // rejected request writes nothing.
                            con.beginTransaction();
                            dr.getInt("LocationID");
                            if (!session.isAccessAllowed(47) ){
                                // For users without permission 47 the stored date wins over both
                                // posted dates.
                                xDateExpended = dr.getString("DateTime");
                            }
                            // FundFrom is taken from the stored row and written back unchanged,
                            // and it also picks the ledger account below.
                            int lastFundFrom = dr.getInt("FundFrom");
                            double oldAmount = dr.getDouble("Amount");
                            
                            // The DateTime value is passed through sqlText before it goes into the
                            // statement.
                            con.executeUpdate("update `expensies`  set`Currency`='" + cXcy + "'," +  "`ToGCRate`='"+toGcRate+"',"+ "`Beneficiary`='"+xBeneficiary+"'," +"`FundFrom`='" + lastFundFrom + "',"+        "`DateTime`='" + sqlText(xDateExpended) + "',"+        "`Amount`='" + amt + "' ,"+"`Purpose`='" + xPurpose + "' ,"+                      "`CategoryID`='" + xCatID + "'," + "`SubCategoryID`='" + xSubcatID+"'" + " where `ID`='" + xID + "'");
                            
                            // ledger account of the fund the expense was paid from
                            int ldgAc = 1;
					        // Fund 1 maps to ledger account 2, fund 2 to 54, and every other value
					        // to 1.
					        switch(lastFundFrom)
					        {
					            case 1:
					                ldgAc = 2;
					                break;
					            case 2:
					                ldgAc = 54;
					                break;
					            case 0:
					            default:
					                ldgAc = 1;
					        }
                            
                            // The journal gets the amount converted by the posted rate, for
                            // example 100 at rate 1.5 gives 150.
                            AccountingReport.updateJournalAmount(con, session, AppHelper.parseIntValue(xID), ldgAc,amt*toGcRate, xDateExpended);
                            
                            int bankWid = dr.getInt("BankWID");
                           
                            // keep the linked bank withdrawal in step with the new amount
                            if(lastFundFrom==1 && bankWid>0 && session.isAccessAllowed(36) && amt!=oldAmount)
                            {
                                request.setAttribute("IgnoreAcctJournalEntry","1");
                                request.setAttribute("BID",bankWid+"");
                                request.setAttribute("BankAccID", dr.getString("BankAccID"));
                                request.setAttribute("AmountOld", oldAmount);
                                request.setAttribute("IsExpense", "1");
                                request.setAttribute("BankCurrency", cXcy);
                                request.setAttribute("Notes", "Expense: "+xPurpose);
                                request.setAttribute("DateWithDrawn", xDateExpended);
                                if(AppHelper.isEmptyText(xBeneficiary)) request.setAttribute("Beneficiary", "N/A");
                                // TransactionCommit is set to false, and the commit is then done
                                // after the dispatch returns.
                                request.setAttribute("TransactionCommit", false);
                                  // The withdrawal servlet runs on the same request and
                                  // connection, and its page output goes into a CapturingResponse,
                                  // not the client response.
                                  dispatchQuietly(request, new CapturingResponse(), con, session, "/Fin_BankWithdrawEdit.jsp",	BankWithdrawEditServlet.class);
                                // The flag is removed so that later code on this request does not
                                // skip journal entries.
                                request.removeAttribute("IgnoreAcctJournalEntry");
                            }
                             AppHelper.commitTransaction(request, con, session);
                            // Activity logging, the notification and the success header run only
                            // after commitSafely returns true. A failed commit throws, and the
                            // catch below turns that into a footer message.
                            if (con.commitSafely()) {  //update expensies
                                
                                AppHelper.logActivity(request, session, con,AppHelper.translateText(session,"Edited")+" "+AppHelper.translateText(session, "Expense") + " " + AppHelper.translateText(session, "with") + " ID:" + xID);
                                AppHelper.sendNotification(session, con, 8, AppHelper.translateText(session,"Edited")+" "+AppHelper.translateText(session, "Expense") + " " + AppHelper.translateText(session, "with") + " ID:" + xID+" "+AppHelper.translateText(session, "Amount") + ": " + session.getCurrencyHtmlEntityAt(cXcy) + amt, "",xPurpose);
                                session.setHeaderBuffer("Expense with ID: " + xID + "  Updated");
                                dr.refreshRows();
                            } else {
                                throw new ConnectionException(con.getLastErrors());
                            }
                        }
                    }
                    }catch (SQLException e) {
                    // SQL errors are logged together with the last query, while every other
                    // failure, including each validation above, shows its message in the footer.
                    AppHelper.logSqlErrorNamed(con.getLastQuery(), e, session, getServletInfo());
                } 
                catch(Exception e)
                {
                    session.setFooterBuffer(e.getMessage());
                }
                
                
                // The reply is appended whether or not the update succeeded.
                AppHelper.appendReply(out, session, null);

                break;
            default:
                
                // The form path loads the record with the same filter and editability rule as the
                // write path, so a form is shown only for a row that could be saved.
                ID = AppHelper.readStringParam(request,"ID");
                fields = new HashMap<>();
                fields.put("ID",ID);
                fields.put("UserID",session.getUserId()+"");
                fields.put("Editable","1");
                ResultSetWrapper dr = con.query("SELECT "+DefaultReport.selectEditablePrepayments(session.getSettingOrZero("ExpenseEditLimit"), fields));


                final boolean autoApprove = session.getExpenseAutoApproved() == 1 ;
                if (dr.next() && (autoApprove || dr.getInt("Approved")==0) )
                {
                    // A hidden rpMode of 5 sends the submitted form to the write branch.
                    String[] param = {"rpMode", "5"};
                    AppHelper.appendHiddenFields(out, session, _scriptName, param);
                    
                    
                        
                    AppHelper.appendReadOnlyTextInput(out, session, "ID",dr.getString("ID"),"ID");
 					// Only users with permission 47 see an editable date, but DateTimeOld is
 					// always sent so the write path has a fallback date.
 					if (session.isAccessAllowed(47)) {
                        // The stored date is shifted into the session time zone for display.
                        AppHelper.appendDateTimeField(out, session,"DateTime", AppHelper.convertDateZoneUtc(session.timeZoneOffset, dr.getString("DateTime"), dr.getString("DateTimeRegistered_")), AppHelper.formatTimeStr(session.timeZoneOffset, dr.getString("DateTimeRegistered_")), AppHelper.translate(session, "Date of Expenditure"), true) ;
                    }
 					AppHelper.appendHtml(out,"<input type=\"hidden\" name=\"DateTimeOld\" value=\""+AppHelper.convertDateZoneUtc(session.timeZoneOffset, dr.getString("DateTime"), dr.getString("DateTimeRegistered_"))+"\" />");

                    // The category and subcategory are passed as the current selection.
                    AppHelper.addFieldWithOptions(out, session, con, _scriptName, AppHelper.translate(session, "Fund"), dr.getString("CategoryID"), dr.getString("SubCategoryID"));
                     AppHelper.writeCurrencyRateOption(out, session, _scriptName, dr.getInt("Currency"), dr.getFloat("ToGCRate"),true,true);
                    AppHelper.appendAmountFieldRate(out, session, _scriptName, dr.getInt("Currency"), dr.getFloat("ToGCRate"));
                    // The amount is shown rounded, with the symbol of the stored currency.
                    AppHelper.appendAmountInput(out, session, "Amount", dr.getRoundedDouble("Amount"), session.getCurrencyHtmlEntityAt(dr.getInt("Currency")), AppHelper.translate(session, "Amount"),true, _scriptName,"id",_scriptName+"Amount");
					AppHelper.appendTextField(out, session,"Beneficiary", dr.getString("Beneficiary"), AppHelper.translate(session, "Beneficiary")) ;
                    AppHelper.appendTextArea(out, session,"Purpose", dr.getString("Purpose"), AppHelper.translate(session, "Purpose"),null,true,"maxlength", "500","rows", "3") ;
                    AppHelper.appendFormFooter(out, session, _scriptName);
                    dr.refreshRows();
                } else {
                    // The same message as the write path, shown when the row is missing or not
                    // editable.
                    session.setFooterBuffer("Expense Item Not Found or no longer editable or can only be edited by the " + session.getUserLabel() + "that registered it");
                    dr.refreshRows(); 
                }
                break;
        }
          // Output is written for every mode, including modes 1 to 3 with an empty buffer.
          AppHelper.writeOutput(request, response, con, session, _pageTitle, out, rpMode);
        
    }
    // Doubles backslashes and single quotes and keeps null as null, so O'Neil becomes O''Neil.
    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
	public String getServletInfo(){
		return "Fin_ExpensesEdit";
	}
}
