/*
 * Lets the owner of a petty-cash expenditure change it within a configured number of days, and
 * keeps the running balances consistent. The record is loaded by ID together with a computed
 * Editable flag. With rpMode 4 or 5 the posted values are checked and the change is converted into
 * the base currency. Then, inside one transaction, the record, the account total in `pettycash`,
 * every later record along the LTID chain and the journal are all adjusted. Any rpMode other than
 * 1 to 5 renders an edit form, prefilled from the record, that posts back with rpMode 5.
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

import lombok.SneakyThrows;

/**
 * Both the plain path and the .jsp alias are routed to this servlet, so either URL reaches
 * renderPage.
 */
@WebServlet(name = "Fin_PettyCashEditFund", urlPatterns = {"/Fin_PettyCashEditFund",
                    "/Fin_PettyCashEditFund.jsp"})

public class PettyCashEditFundServlet extends BaseServlet {
    

    // @SneakyThrows lets checked exceptions from the result-set calls outside the try block below
    // propagate without being declared.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            DbConnector db,
            SessionSettings session) {

            //if user not logged in reload window
            AppHelper.checkSession(request, response, session, db);

            //check permission
            AppHelper.checkModuleAccess2(request, session, db, "500,502", true);

             String s_qry;

            //get servlet name 
            String scriptName = AppHelper.getScriptName(request);
          

            //string buffer
            StringBuilder sb = new StringBuilder();

            //declare initial variable value
            double amount = 0, cBal;
            // Holds the owner read from the record rather than the session user; the balance and
            // chain queries below are scoped by it.
            int userId;

            //get request mode
            int rpMode = AppHelper.getIntParam(request, "rpMode");

           //get primary key
            int ID = AppHelper.getIntParam(request, "ID");
            
            // Editable is 1 while the record's DateTime plus ExpenseEditLimit days is not earlier
            // than the current UTC time. For example, with a limit of 3, a record created at noon
            // can be edited until noon three days later.
            ResultSetWrapper rs = db.query(s_qry = " select *, DATE_ADD(`DateTime`,INTERVAL " + session.getSettingOrZero("ExpenseEditLimit") + 
                    " DAY)>=UTC_TIMESTAMP() as `Editable`"
                    + " from `pettycashitem` where  `ID`= '" + ID + "'  ");//load record and whether it is still editable

            // A missing row and an expired row are handled alike: the footer message is set and
            // the still-empty buffer is handed to finishResponse.
            if (!rs.next()|| rs.getInt("Editable")==0) {
                session.setFooterBuffer("Record not found or no longer editable");
               AppHelper. finishResponse(response,sb);
            }             
           
            // Type 1 marks an added fund and Type 2 an expenditure (the register servlet inserts
            // Type 2); only expenditures are meant to be edited here.
            int ptyCashType = rs.getInt("Type");
            if (ptyCashType == 1) {
               throw new app.error.ConnectionException("This petty-cash Added fund cannot be edited");
            }
         
            userId=rs.getInt("UserID");
            // Compares the record's owner with the logged-in user, so another user's record is not
            // let through to the form or the save branch.
            if(rs.getInt("UserID")!=session.getUserId()){
                AppHelper. finishResponse(response,sb);
            }
            
            // This is the record's own link to the transaction before it; the save branch replaces
            // it with the account's newest transaction before walking the chain.
            int ltid = rs.getInt("LTID");
            
            // rpMode 1 to 3 add nothing to the buffer, 4 and 5 save, and every other value renders
            // the edit form.
            switch (rpMode) {
                case 1:
                case 2:
                case 3:
                    break;
                case 4:
                case 5: {
                    //save changes
                    try {

                        // Request preparation runs before any parameter is read, so the values
                        // below are taken after it.
                        AppHelper.prepareRequest(request, db, session);

                        amount = AppHelper.getAmountParam(request, "Amount");
                        String purpose = AppHelper.getStringParam(request, "Purpose");
                        String categoryId = AppHelper.getStringParam(request, "CategoryID");
                        String subCategoryId = AppHelper.getStringParam(request, "SubCategoryID");
                        String dateTime= AppHelper.getDateParam(request,session,"Date");
                        
                       //check for required values
                        if (AppHelper.isEmptyValue(amount) || amount<=0) {
                             throw new app.error.ConnectionException(" Amount   not provided");
                        }
                        // A category without a subcategory is rejected, while a subcategory alone
                        // is accepted here.
                        if (AppHelper.isBlank(subCategoryId) && AppHelper.isNotBlank(categoryId)) {
                            throw new app.error.ConnectionException("Category Selected but the corresponding subcategry not selected");
                        }
                        //disassociate category/sub-category if category is not provided
                        if (AppHelper.isBlank(categoryId) ) {
                            // When no category is given, both IDs become "0", so a subcategory
                            // sent on its own is discarded as well.
                            categoryId=subCategoryId="0";                            
                        }
                        // The account row holds the total balance and, in LTID, the newest
                        // transaction, which is the head of the chain the register servlet builds.
                        ResultSetWrapper balRs = db.query(s_qry = "select `CurrentBal`,`LTID` from  `pettycash` where `UserID`=" + userId + "");
                        balRs.next();
                        //current account balance and its last transaction
                        cBal = balRs.getRoundedDouble("CurrentBal"); 
                        // The chain walk below starts from this head, not from the edited record.
                        ltid=balRs.getInt("LTID");
                        
                        //change of the amount in base currency
                        double diffBal=(amount * rs.getRoundedFloat("ToGCRate"))-
                                (rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate"));
                        
                        // For an expenditure only an increase needs funds. For example, cBal 40
                        // and diffBal 60 is rejected. A reduction gives a negative diffBal, which
                        // passes unless the balance is already below it.
                        if (ptyCashType==2&&cBal<diffBal) {                           
                            throw new app.error.ConnectionException(" You do not have sufficient funds in your account for this expenditure");
                        }else if(ptyCashType==1&&(cBal+diffBal)<0){
                            throw new app.error.ConnectionException("Some of the funds has already been used as expense");
                        }
                        
                        // The transaction starts only after every check, so a rejected edit writes
                        // nothing.
                        db.beginTransaction();
                        

                        //Update row with new values and with new amount left after expense
                        s_qry = "update  `pettycashitem`  set  `Amount`='" + amount + "'"
                                + " ,`Purpose` ='" + sqlText(purpose) + "'"
                                + "  ,`Date`='" + sqlText(dateTime) + "'"
                                + " ,`CategoryID`='" + sqlText(categoryId) + "'"
                                + " ,`SubCategoryID` ='" + sqlText(subCategoryId) + "'"
                                +  (ptyCashType==1 ?" ,`CurrentBal`=`CurrentBal`+("+diffBal+") ":" ,`CurrentBal`=`CurrentBal`-("+diffBal+") ") 
                                + " where `ID`=" + ID;

                        // The edited record's own CurrentBal, which is the running balance just
                        // after it, moves by the same diffBal as the account total.
                        db.executeUpdate(s_qry);                         
                        
                         // When the base-currency change is zero, neither the account total nor
                         // the chain needs adjusting.
                         if(diffBal!=0){
                            //adjust the account balance
                            s_qry="update `pettycash` set "+(ptyCashType==1 ?" `CurrentBal`=`CurrentBal`+("+diffBal+") ":" `CurrentBal`=`CurrentBal`-("+diffBal+") ") 
                            + " where `UserID`=" + userId + "";  
                            db.executeUpdate(s_qry);
                         }
                         
                        //adjust the balances of later transactions in the chain back to this record
                         chainUpdate:
                         if(diffBal!=0&& ltid!=ID){
                            // The walk is bounded by a deadline of session.maxExecutionMinutes minutes
                            // from now. Reaching it ends the loop and falls through to the error
                            // below.
                            long deadline=System.currentTimeMillis()+(60000*session.maxExecutionMinutes);
                            // Walks newer to older. For example, with records 10, 11 and 12 (12
                            // being the head) and ID 10: ltid 12 has LTID 11, so 12 is updated;
                            // then ltid 11 has LTID 10, so 11 is updated and the loop stops.
                            // Record 10 itself was already updated above.
                            do{
                                 //get this transaction's parent LTID
                                s_qry="select  `LTID` from `pettycashitem` where `ID`="+ltid+" and `UserID`="+
                                       userId+"";
                                ResultSetWrapper chainRs=db.query(s_qry);
                                
                               // A link that points to no record of this user aborts the edit with
                               // an error instead of walking on.
                               if(db.getRowCount(chainRs)<=0){                                    
                                    throw new app.error.ConnectionException("Transaction Record(s) in chain not found");
                               }
                              
                               chainRs.next();
                               int tmp=chainRs.getInt("LTID"); 
                               chainRs.refreshRows();
                               
                               //update balance of this record in the chain
                               s_qry=ptyCashType==1 ?"update `pettycashitem` set `CurrentBal`=`CurrentBal`+("+diffBal+") where `ID`="+ltid+" and `UserID`="+
                                       userId:"update `pettycashitem` set `CurrentBal`=`CurrentBal`-("+diffBal+") where `ID`="+ltid+" and `UserID`="+
                                       userId;
                               db.executeUpdate(s_qry);
                             
                               //end of chain is reached
                               if(ID==tmp){
                                   // Leaving the labelled block skips the timeout logging and the
                                   // exception below.
                                   break chainUpdate;                                   
                               }
                               ltid=tmp;
                                 
                            }while(System.currentTimeMillis()<=deadline);
                            
                            // Reached only when the deadline passes before the chain reaches the
                            // edited record.
                            AppHelper.logQueryError(db.getLastQuery(), session, getServletInfo(),
                                    "Exceeded execution time of "+session.maxExecutionMinutes+"Min while editing "+" petty-cash-fund ID:" + ID 
                                            + " for UserID:" + userId );  
                            
                            
                            throw new app.error.ConnectionException("Exceeded execution time of "+session.maxExecutionMinutes+
                                    "Min while editing "+" petty-cash-fund ID:" + ID 
                                            + " for UserID:" + userId ); 

                        }  
                         
                        //update journal
                         if (ptyCashType==2) {
                             // Only expenditures touch the journal. It receives the full new
                             // amount in base currency, using the same account number 34 that the
                             // register servlet posts to.
                             AccountingReport.updateJournalAmount(db, session, ID,
                                    34, amount*rs.getRoundedFloat("ToGCRate"),dateTime);
                        }
                     
                        //commit transaction
                        AppHelper.finishTransaction(request, db, session);

                        // A failed commit is turned into an exception, so the catch below shows
                        // the database errors in the footer instead of the success header.
                        if (db.commitSafely() == false) { 
                            throw new app.error.ConnectionException(db.getLastErrors());
                        }

                        AppHelper.logActivity(request, session, db,
                                AppHelper.translateWord(session, "updated") + " " +
                                AppHelper.translateWord(session, "Petty Cash") + " " +
                                AppHelper.translateWord(session, "entry") + " " +
                                AppHelper.translateWord(session, "with") + " ID: " + ID);

                        session.setHeaderBuffer("Petty Cash  Entry with ID: " + ID + " Updated");
                    }catch (SQLException sqlex) {
                         // SQL errors are logged with the last query run. Any other exception,
                         // including the validation messages above, ends up in the footer and in
                         // the connection's error message.
                         AppHelper.logServletSqlError(db.getLastQuery(), sqlex, session, getServletInfo());
                     } catch (Exception ex) {

                        session.setFooterBuffer(ex.getMessage());
                        db.setErrorMessage(ex.getMessage());
                    }
              // Writes the header or footer messages set above, whether the save succeeded or
              // failed.
              AppHelper.appendReply(sb, session,null);
                    break;
                }
                
                default: {//edit form

                   // The hidden rpMode of 5 sends the submitted form into the save branch with the
                   // same ID.
                   AppHelper.appendHiddenInputs(sb, session, scriptName, new String[]{"rpMode", "5"});
                    AppHelper.appendReadOnlyField(sb, session,  "ID", ID + "", "ID");
                    
                    // The date and time are shown from the stored Date and DateTime_, shifted by
                    // the session's time-zone offset.
                    AppHelper.appendDateField(sb, session,  "Date", AppHelper.formatDateValue(session.timeZoneOffset,rs.getString("Date"),rs.getString("DateTime_")), AppHelper.formatTimeValue(session.timeZoneOffset,rs.getString("DateTime_")),
                        AppHelper.translateText(session, "Date"), true);
                    
                    AppHelper.appendReadOnlyField(sb, session,  "", rs.getInt("UserID") + "",session.getUserLabel() + "-ID");

                    // The amount is shown in the record's own transaction currency, not in the
                    // base currency used for the balances.
                    AppHelper.writeAmountField(sb, session,  "Amount", rs.getRoundedDouble("Amount"),
                            session.getCurrencyHtmlEntityAt(rs.getInt("Currency")), AppHelper.translateText(session, "Amount"), true, scriptName, new String[]{"id", scriptName+"Amount"});
                    
                    //select category and sub category
                    AppHelper.appendFundField(sb, session, db, scriptName, AppHelper.translateText(session, "Fund"),rs.getString("CategoryID"),rs.getString("SubCategoryID")) ;                 
                    
                    AppHelper.appendTextArea(sb, session,  "Purpose",
                            rs.getString("Purpose"), AppHelper.translateText(session, "Purpose"), null, true, new String[]{"maxlength", "100", "rows", "3"});                                       
                

                   AppHelper.appendFooter(sb, session, scriptName);

                }
                break;
            } // end switch  
           // The title is chosen by type, but Type 1 records are refused earlier, so it reads as
           // an expenditure edit whenever this line runs.
           AppHelper.writeOutput(request, response, db, session,
                    AppHelper.translateText(session,ptyCashType == 1 ? "Edit Petty-Cash Added Fund" : "Edit Petty-Cash Expenditure"), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Also used as the servlet label in the SQL-error log above.
        return "Fin_PettyCashEditFund";
    }

    //escape a value placed inside a quoted SQL string literal
    private static String sqlText(String value) {
        // A null value is returned unchanged rather than escaped.
        if (value == null) {
            return null;
        }
        // Doubles backslashes and single quotes, so O'Brien becomes O''Brien and a\b becomes a\\b
        // inside the quoted literal.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}// end of class
