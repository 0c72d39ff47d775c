/*
 * Registers a new petty-cash expenditure for the logged-in user, or renders its entry form. With
 * rpMode 4 or 5, the amount is converted into the base currency and checked against the user's
 * `pettycash` balance. Then, in one transaction, a Type 2 `pettycashitem` is inserted, linked by
 * LTID to the account's previous newest transaction; the new record becomes the account's head,
 * the account total is lowered, and a journal entry is posted when accrual accounting is on. Any
 * rpMode other than 1 to 5 renders a form that posts back with rpMode 4.
 */
package app.pettycash;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Fin_PettyCashRegExpense", urlPatterns = {"/Fin_PettyCashRegExpense",
 "/Fin_PettyCashRegExpense.jsp"})

public class PettyCashRegExpenseServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            DbConnector db,
            SessionSettings session) {

        //if user not logged in reload window
        AppHelper.checkSession(request, response, session, db);

        //check permission
        AppHelper.checkModuleAccess(request, session, db, "502", true);

        String s_qry;

        //get servlet name
        String scriptName = AppHelper.getScriptName(request);
                
        //string buffer
        StringBuilder sb = new StringBuilder();

        //declare initial variable value
        double amount = 0, cBal;
        int userId;

        //get request mode
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: {
                //register the expense
                try {
                    AppHelper.prepareRequest(request, db, session);
                    
                    // The record limit is checked before any input is read, so a refusal happens
                    // regardless of what was submitted.
                    AppHelper.checkRecordLimit2(db, session, "`pettycashitem`", AppHelper.translateText(session, "Petty Cash"));

                    // The owner always comes from the session; no user parameter is read.
                    userId = session.getUserId();
                    String dateTime = AppHelper.getDateParam(request, session, "Date");
                    amount = AppHelper.getAmountParam(request, "Amount");
                    String purpose = AppHelper.getStringParam(request, "Purpose");
                    String categoryId = AppHelper.getStringParam(request, "CategoryID");
                    String subCategoryId = AppHelper.getStringParam(request, "SubCategoryID");
                    int fromGc = AppHelper.getIntParam(request, "Currency");
                    // The raw parameter is checked for emptiness, so a missing currency is
                    // rejected instead of proceeding with whatever getIntParam returned for it.
                    if(AppHelper.isEmptyValue(request.getParameter("Currency"))){
                        throw new app.error.ConnectionException("Transaction Currency  not provided");
                    }
                    
                    float tGcRate = AppHelper.getToGcRate(request,session,fromGc);
                    // For example, an amount of 25 at a rate of 4 gives 100 in the base currency;
                    // this is the value checked and deducted.
                    double iGcVal = amount*tGcRate;//amount in base currency

                   //check for required values
                    if (userId == 0) {
                        throw new app.error.ConnectionException(session.getUserLabel() + "-ID  not provided");
                    }
                    if (AppHelper.isEmptyValue(amount) || amount<=0) {
                        throw new app.error.ConnectionException(" Amount   not provided");
                    }
                    if (AppHelper.isBlank(subCategoryId) && AppHelper.isNotBlank(categoryId)) {
                        throw new app.error.ConnectionException("Category Selected but the corresponding subcategry not selected");
                    }
                    
                    //disassociate category/sub-category if category is not provided
                    if (AppHelper.isBlank(categoryId) ) {
                        categoryId=subCategoryId="0";                            
                    }
                                     

                    ResultSetWrapper rs = db.query(s_qry = "select `CurrentBal`,`LTID` from  `pettycash` where `UserID`=" + userId + "");
                    // Having no `pettycash` row at all is reported as insufficient funds in the
                    // else branch.
                    if (rs.next() == true) {
                        cBal = rs.getRoundedDouble("CurrentBal");
                        int ltid=rs.getInt("LTID");
                        // For example, a balance of 90 against 100 is rejected, while exactly 100
                        // is allowed and leaves 0.
                        if (cBal<iGcVal) {                           
                            throw new app.error.ConnectionException(" You do not have sufficient funds in your account for this expenditure");
                        }  
                        
                        db.beginTransaction();
                        
                        //Register a new expenditure
                        s_qry = "insert into  `pettycashitem`  set   `ID` =seq_next_val('pettycashitem') ,`UserID` ='" + userId + "'" 
                                + " ,`DateTime`=UTC_TIMESTAMP()" 
                                + " ,`DateTime_`=UTC_TIMESTAMP()" 
                                +" ,`Date`='" + sqlText(dateTime) + "'" 
                                + " ,`LocationID` ='" + session.getLocationId() + "'" 
                                + " ,`Type` =2" 
                                + " ,`Amount`='" + amount + "'" 
                                + " ,`Currency` ='"+fromGc+"'"
                                + " ,`Purpose` ='" + sqlText(purpose) + "'"
                                + " ,`CategoryID`='" + sqlText(categoryId) + "'"
                                + " ,`SubCategoryID` ='" + sqlText(subCategoryId) + "'"
                                + " ,`ToGCRate` =" + tGcRate +""
                                + " ,`LTID`='"+ltid+"'"
                                + " ,`CurrentBal`=" + (cBal-iGcVal) + " ";

                        // The row keeps the amount in its own currency together with ToGCRate. Its
                        // CurrentBal is the balance after this expense, e.g. 150 - 100 = 50. Its
                        // LTID is the previous head, which forms the backward chain.
                        db.executeUpdate(s_qry);  
                        
                        // The new ID is needed both to make this record the account's head and to
                        // key the journal entry.
                        int expenseId=db.getLastSequenceInsertId();
                        
                        //Track expense in main pettycash Balance
                       s_qry="update `pettycash` set `LastTransDate`=UTC_TIMESTAMP(),`CurrentBal`=`CurrentBal`-"+(iGcVal)+
                                " ,`LTID`="+expenseId+" where `UserID`="+userId+"";
                       // Setting LTID to the new ID makes this record the head, so the next insert
                       // links to it and an edit's chain walk starts from it.
                       db.executeUpdate(s_qry);
 
                        //update journal
                        if (session.getSettingInt("AccrualAccounting")==1) {
                            // Posting only happens when the AccrualAccounting setting is 1; the
                            // entry carries the base-currency value and the purpose text.
                            AccountingReport.postJournal(request, db, session, expenseId, 
                                    34, iGcVal, dateTime, "Petty-Cash Expense: " + purpose);
                        }
                        
                        AppHelper.finishTransaction(request, db, session);

                           //commit transaction
                        if (db.commitSafely() == false) { 
                            throw new app.error.ConnectionException(db.getLastErrors());
                        }

                        AppHelper.logActivity(request, session, db,
                                 AppHelper.translateWord(session, "Registered") + " " +
                                 AppHelper.translateWord(session, "Petty-Cash") + " " + AppHelper.translateWord(session, "Expense") + " " +
                                 AppHelper.translateWord(session, "with") + " ID:" + expenseId);

                        // The confirmation shows the amount in the chosen transaction currency,
                        // not the converted value.
                        session.setHeaderBuffer("Petty-Cash Expense of  '" +
                                session.getCurrencyHtmlEntityAt(fromGc) + " " + amount + "'  registered");
                        
                    } else {
                        throw new app.error.ConnectionException(" You do not have sufficient funds in your account for this expenditure");
                    }

                  } catch (SQLException sqlex) {
                     // SQL errors are logged with the last query. Other exceptions, including the
                     // validation messages, go to the footer and to the connection's error
                     // message.
                     AppHelper.logServletSqlError(db.getLastQuery(), sqlex, session, getServletInfo());
                 } catch (Exception ex) {

                    session.setFooterBuffer(ex.getMessage());
                    db.setErrorMessage(ex.getMessage());
                    }
                AppHelper.appendReply(sb, session, null);
                break;
            }
            
            default: {//entry form

                // The hidden rpMode of 4 sends the submitted form into the register branch.
                AppHelper.appendHiddenInputs(sb, session, scriptName, new String[]{"rpMode", "4"});
                AppHelper.appendDateField(sb, session, "Date", "","","Date of Expenditure", true);
                
                AppHelper.appendTimeField(sb, session, scriptName);      
                 
                AppHelper.writeCurrencyLabel(sb, session, scriptName);
               
                // The field starts empty and carries the session's default currency symbol.
                AppHelper.writeAmountField(sb, session, "Amount", "", session.getCurrencyHtmlEntity(),AppHelper.translateText(session, "Amount"), true, scriptName, new String[]{"id",scriptName+"Amount"});

                AppHelper.fundSelectField(sb, session, db, scriptName);                                              
                
                AppHelper.appendTextArea(sb, session,  "Purpose", "", AppHelper.translateText(session, "Purpose"), null, true, new String[]{"maxlength", "100", "rows", "3"});
                
                // Shows the picker for account 34, the same account the journal posting above
                // uses.
                AccountingReport.writeAccountPicker(sb,session,db,scriptName,34);
                
               AppHelper.appendFooter(sb, session, scriptName);
                break;
            }
        } // end switch

        AppHelper.writeOutput(request, response, db, session, AppHelper.translateText(session, "Register My Petty Cash Expenditure"), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Also used as the servlet label when SQL errors are logged.
        return "Fin_PettyCashRegExpense";
    }

    //escape a value placed inside a quoted SQL string literal
    private static String sqlText(String value) {
        // A null value is returned unchanged rather than escaped.
        if (value == null) {
            return null;
        }
        // Doubles backslashes and single quotes, so It's becomes It''s inside the quoted literal.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}// end of class
