/*
 * Cancels a whole raw-material stock intake batch. The default mode shows the batch through
 * RawMStockIntakePrinter and adds a confirmation form that posts back in mode 4 with revert=1.
 * Modes 4 and 5 load the batch's editable intake rows, take each row's quantity back off its stock
 * record and drop that row's journal, then delete the intake rows, the batch header and the batch
 * journals. The linked supplier journal and payment vouchers are then removed by dispatching
 * in-process to their own servlets with TransactionCommit=false, so their writes join this
 * transaction. When a caller passes TransactionCommit=false itself, the caller owns the
 * transaction and gets the result back in the TransactionSuccess request attribute.
 */
package app.rawmaterial;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.supplier.SupplierTransactionRevert;
import app.voucher.PVoucherDeleteServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DefaultReport;
import app.web2.ParameterRequestWrapper;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name="RawM_StockIntakeDelBatch",urlPatterns={"/RawM_StockIntakeDelBatch","/RawM_StockIntakeDelBatch.jsp"})
public class RawMStockIntakeBatchCancel extends BaseServlet{
 
 @Override
 @SneakyThrows
 public void renderPage(HttpServletRequest req, HttpServletResponse res, DbConnector dbc,SessionSettings settings){
     AppHelper.checkSession(req, res,settings,dbc);
     boolean enforceAccess=true;
     if(AppHelper.isNotNullObject(req.getAttribute("ign_pre_called_amodule"))&&AppHelper.isTrueObject(req.getAttribute("ign_pre_called_amodule")))
         enforceAccess=false;//invoked internally by another module
    // The same enforceAccess value goes to both flags, so an internal call turns off both checks
    // at once.
    AppHelper.checkModuleAccess(req,settings,dbc,"222",enforceAccess,enforceAccess);

    String reqUrl=AppHelper.getScriptName(req);
      String pageInputs="";
    StringBuilder buff=new StringBuilder();
    int rpMode=AppHelper.getIntParam(req,"rpMode");
     // Modes 1 to 3 add nothing to buff and only get the empty page wrapper from writeOutput.
     switch(rpMode){
      case 1:
      case 2:
      case 3:
        break;
      case 4:
      case 5:
        // Defaults to owning the transaction; a caller-supplied TransactionCommit attribute
        // overrides it. This flag also decides whether CSRF is checked and whether logging,
        // notification and the header message happen.
        boolean cmt=true;
          if(AppHelper.isNotNullObject(req.getAttribute("TransactionCommit")))
            cmt=AppHelper.isTrueObject(req.getAttribute("TransactionCommit"));
           try{
               
               // Without a true revert value nothing is changed. A non-owning caller is still told
               // TransactionSuccess=true further down.
               if(AppHelper.isTrueString(AppHelper.getRequestValue(req,"revert"))){
               // Only a request that owns the transaction checks the CSRF token; internal
               // dispatches skip it.
               if(cmt) {AppHelper.checkCsrfToken(req, dbc, settings);}
               //called for transaction revert by user
               int batchId=AppHelper.getAbsIntParam(req,"BatchID");
               // The StockIntakeEditLimit setting is combined with the filters into the text that
               // follows SELECT. BatchID plus Editable=1 selects every still-editable intake row
               // of the batch.
               String pInputLimit=settings.getSettingOrZero("StockIntakeEditLimit");
               Map paramsMap=new HashMap();paramsMap.put("BatchID",batchId+"");paramsMap.put("Editable","1");
                // Users holding permission 124, and user id 1, are exempt from the location
                // filter.
                if( !settings.isAccessAllowed(124)&& settings.getUserId()!=1){
                 paramsMap.put("LocationID",""+settings.getLocationId());//add constraint that restricts to user's branch
             }
                pInputLimit=DefaultReport.buildDetailedStockIntakeRawmQuery(pInputLimit,paramsMap);
              
              ResultSetWrapper rs=dbc.query("SELECT " + pInputLimit);
              
                // An empty result covers a missing batch, a batch that is no longer editable, and
                // one outside the user's location alike.
                if(!rs.next() ){
                    rs.refreshRows();
                    throw new ConnectionException(settings.getMaterialLabel()+" "+settings.getIntakeLabel()+" record:"+batchId+" not found or its no longer editable");
                }
                    // The batch-level reference, journal and voucher ids are read from the first
                    // row only.
                    String bserial=rs.getString("BatchRefNo");
                    int journalId=rs.getInt("JournalID");
                    int pvchr1ID=rs.getInt("PVoucherID");
                    int pvchr2ID=rs.getInt("PVoucherID2");
                    // ignorestockbal=1 lets the cancel go ahead even when part of the intake has
                    // already been used.
                    boolean ignoreStockBalance= (AppHelper.getAbsIntParam(req,"ignorestockbal")==1);
                     int stockId=0;
                      // The transaction begins only after the existence check, so a missing batch
                      // fails before any write.
                      if(cmt){dbc.beginTransaction();}
                      // Rewind needed because the existence check already consumed the first row.
                      rs.beforeFirst();
                      while(rs.next()){
                       stockId=rs.getInt("StockID");
                       boolean isLastIntakeOfStock=false;
                       int stockIntakeId=rs.getInt("ID");
                     ResultSetWrapper stockRs=dbc.query("select * from `stocks_rawm` where `ID`="+ stockId );
                     if(stockRs.next()){
                        // This intake is the stock's latest one when the stock's LastSID equals
                        // the intake row ID.
                        if(stockIntakeId==stockRs.getInt("LastSID"))isLastIntakeOfStock=true;
                        
                     }else {
                         throw new ConnectionException("The Associated Stock Record Not Found");
                     }
                     double newStock=0,qtyToReverse=0,usedQty=0,quantityPurchased=rs.getRoundedDouble("Qty");
                     // Example: Qty 50 with UnitsInStock 30 gives usedQty 20, which throws unless
                     // ignoreStockBalance is set. If other intakes hold the stock above 50,
                     // usedQty is negative and the check passes.
                     usedQty=(quantityPurchased- stockRs.getRoundedDouble("UnitsInStock"));
                     if(usedQty>0&& !ignoreStockBalance){
                          throw new ConnectionException("Some part of the "+settings.getMaterialLabel()+" in that "+settings.getWareHouseLabel()+" has been used and thus the "+settings.getIntakeLabel()+" can not be deleted");
                      
                     }
                     // Negative so that the update below subtracts, e.g. `UnitsInStock`+(-50.0).
                     qtyToReverse=- (quantityPurchased );
                     
                     StringBuilder buff2=new StringBuilder();
                      String sqlS0="UPDATE `stocks_rawm` SET ";
                     
                         // A non-latest intake also sets DateOfChange to this intake's
                         // DateRegistered. The latest intake instead clears LastSID and
                         // LastStockDate, leaving the stock with no latest intake recorded.
                         if(!isLastIntakeOfStock) //then only decrement the stock
                             buff2.append(sqlS0).append("`UnitsInStock` =`UnitsInStock`+(").append(qtyToReverse). append("),")
                                 .append( "`DateOfChange`=date('").append(rs.getString("DateRegistered")).append("')");
                     else  {
                          buff2.append(sqlS0)
                         .append( "`UnitsInStock` =`UnitsInStock`+(").append(qtyToReverse). append("),").append("`LastSID` = NULL,")
                         .append("`LastStockDate` = NULL");

                      }
               
                      dbc.executeUpdate( buff2.toString()+ " WHERE `ID` ="+ stockId +" ");
                      // Journal kind 16 is keyed on the individual intake row ID, so it is removed
                      // once per row inside the loop.
                      AccountingReport.removeJournal(dbc, settings,0,stockIntakeId,16 );
                      
                      }//while
                      rs.refreshRows();
                       //finished  reversing raw material table stocks
                       
                        dbc.executeUpdate("delete from `stockintakes_rawm`   WHERE `BatchID` ="+ batchId +" ");
                        // The intake rows are deleted by BatchID just before this; the batch
                        // header is keyed by ID_.
                        dbc.executeUpdate("delete  from `stockintakes_rawm_b` where `ID_`="+ batchId );
                        // Journal kinds 45 and 49 are keyed on the batch id and are removed once
                        // per batch.
                        AccountingReport.removeJournal(dbc,settings,0,batchId, 45);
                        AccountingReport.removeJournal(dbc, settings,0,batchId,49 );
                        // The supplier journal is reverted only when a positive JournalID still
                        // exists in supp_journals.
                        if(journalId>0 && dbc.query("SELECT `ID` from  `supp_journals` where `ID`="+ journalId).next()){
                             
                            ParameterRequestWrapper fakeReq= new ParameterRequestWrapper(req,null);
                               AppHelper.logMessage(settings, "calling for deletion of supp journal");
                            // These attributes mark the dispatch as internal (access enforcement
                            // off) and tell the target not to commit, so its changes stay inside
                            // this transaction.
                            fakeReq.setAttribute("ign_pre_called_amodule",true);
                            fakeReq.setAttribute("TransactionCommit",false);
                            fakeReq.setAttribute("ID_",journalId);
                            fakeReq.setAttribute("Reason",settings.getMaterialLabel()+"-"+settings.getIntakeLabel()+ " Cancled/Deleted");
                            fakeReq.setAttribute("revertjournal","true");fakeReq.setAttribute("nosavedeleted","true");
                             dispatchQuietly(fakeReq,new CapturingResponse(), dbc, settings, "/Supp_TransRevert6.jsp", SupplierTransactionRevert.class);
                             // The target reports its outcome through TransactionSuccess on the
                             // wrapped request. A false value aborts the cancel with an exception.
                             boolean fakeReqCTxStatus=AppHelper.isTrueObject(fakeReq.getAttribute("TransactionSuccess")) ;
                              AppHelper.logMessage(settings, "Transaction Status:"+ fakeReqCTxStatus);
                              if(!fakeReqCTxStatus){throw new ConnectionException("The associated supplier journal:"+journalId+" could not be deleted");}
                        }
                        // Same internal-dispatch pattern for the first payment voucher, run only
                        // if it still exists.
                        if(pvchr1ID>0&&dbc.query("SELECT `ID` from  `pvoucher` where `ID`="+ pvchr1ID).next()){
                              ParameterRequestWrapper fakeReq= new ParameterRequestWrapper(req,null);
                               AppHelper.logMessage( settings, "calling for deletion of paymentvoucher" );
                            fakeReq.setAttribute("ign_pre_called_amodule",true);
                            fakeReq.setAttribute("TransactionCommit",false);
                            fakeReq.setAttribute("ID_",pvchr1ID);
                            fakeReq.setAttribute("Reason",settings.getMaterialLabel()+"-"+settings.getIntakeLabel()+ " Cancled/Deleted");
                            fakeReq.setAttribute("revertpvoucher","true");fakeReq.setAttribute("nosavedeleted","true");
                             dispatchQuietly(fakeReq,new CapturingResponse(), dbc, settings, "/PVoucher_Del.jsp", PVoucherDeleteServlet.class);
                              boolean fakeReqCTxStatus=AppHelper.isTrueObject(fakeReq.getAttribute("TransactionSuccess")) ;
                              AppHelper.logMessage(settings, "Transaction Status:"+ fakeReqCTxStatus);
                              if(!fakeReqCTxStatus){throw new ConnectionException("The associated payment voucher:"+pvchr1ID+" could not be deleted");}
                       }
                        // The second voucher check reuses rs, which is no longer needed for intake
                        // rows at this point.
                        if(pvchr2ID>0 ){
                              rs=dbc.query("SELECT `ID` from  `pvoucher` where `ID`="+ pvchr2ID);
                    if(rs.next()){
                              ParameterRequestWrapper fakeReq= new ParameterRequestWrapper(req,null);
                               AppHelper.logMessage(settings, "calling for deletion of paymentvoucher-2");
                            fakeReq.setAttribute("ign_pre_called_amodule",true);
                            fakeReq.setAttribute("TransactionCommit",false);
                            fakeReq.setAttribute("ID_",pvchr2ID);
                            fakeReq.setAttribute("Reason",settings.getMaterialLabel()+"-"+settings.getIntakeLabel()+ " Deleted");
                            fakeReq.setAttribute("revertpvoucher","true");fakeReq.setAttribute("nosavedeleted","true");
                             dispatchQuietly(fakeReq,new CapturingResponse(), dbc, settings, "/PVoucher_Del.jsp", PVoucherDeleteServlet.class);
                               boolean fakeReqCTxStatus=AppHelper.isTrueObject(fakeReq.getAttribute("TransactionSuccess")) ;
                              AppHelper.logMessage(settings, "Transaction Status:"+ fakeReqCTxStatus);
                              if(!fakeReqCTxStatus){throw new ConnectionException("The associated payment voucher:"+pvchr2ID+" could not be deleted");}
                            }
                            rs.refreshRows();
                       }
                    // commitSafely returns false instead of throwing, so a failed commit is turned
                    // into an exception carrying the driver errors.
                    if(cmt){
                          AppHelper.recordSubmission(req,dbc,settings);
                        boolean cmtstatus=  dbc.commitSafely();

                         if(cmtstatus==false){throw new ConnectionException( dbc.getLastErrors()) ;}
                    }
                   // Activity log, notification and header message are produced only by the owning
                   // request; internal calls leave reporting to their caller.
                   if(cmt){
                      AppHelper.logActivity(req, settings, dbc, AppHelper.translateText(settings,"Deleted")+" " +AppHelper.translateText(settings,settings.getMaterialLabel()) +" " +settings.getIntakeLabel()     +" "   +AppHelper.translateText(settings,"with") +" BatchID:"+ batchId + " "+AppHelper.translateText(settings,"Batch/Ref") + ":"+bserial+"");
                   AppHelper.sendNotification(settings,dbc, 28,AppHelper.translateText(settings,"Deleted") +" "  +AppHelper.translateText(settings,settings.getMaterialLabel()) +" " +settings.getIntakeLabel()+" "+AppHelper.translateText(settings,"with") +" BatchID: "+ batchId + " "+AppHelper.translateText(settings,"Batch/Ref") + ": "+bserial+"" );
                   settings.setHeaderBuffer(settings.getMaterialLabel()+" "+settings.getIntakeLabel()+" with BatchID: '"+ batchId + "'  Deleted");

                   }//if(cmt)

              }//if revert requested
           }catch(SQLException e){
               // An owning request swallows the SQL error so the page still renders. A non-owning
               // one marks TransactionSuccess=false and rethrows so the caller's transaction can
               // fail.
               AppHelper.logSqlErrorNamed(dbc.getLastQuery() ,e, settings,getServletInfo());
               if(!cmt){
                   req.setAttribute("TransactionSuccess",false);
                    throw e;
               }
           }catch(Exception e){ //errors are reported in the page footer
               
                 // The message goes both to the page footer and onto the connector, for the same
                 // owner/caller split as above.
                 settings.setFooterBuffer(e.getMessage());dbc.setErrorMessage(e.getMessage());
               if(!cmt){
                 req.setAttribute("TransactionSuccess",false);
                 throw e;
               }
           }
            // Both branches break, so modes 4 and 5 never fall into the default rendering.
            if(cmt){
            break;
            }else{//caller owns the transaction; report success back to it
                req.setAttribute("TransactionSuccess",true);break;
            }
        default:
            // Default mode renders the confirmation page; a blank BatchID throws before anything
            // is printed.
            String batchId=AppHelper.getStringParam(req,"BatchID");
            if(AppHelper.isBlank(batchId)){throw new ConnectionException(" Record Not Found");}
            
            // The printer's output is captured instead of being written out, so it can be embedded
            // in buff above the form.
            CapturingResponse restempw=new CapturingResponse(res);
            
            dispatchToClass(req,restempw, dbc, settings, "/RawM_StockIntakePrinter.jsp",RawMStockIntakePrinter.class);
              AppHelper.appendString(buff,restempw.getContent());
            // The form posts back to this URL in mode 4, and the hidden revert=1 is what triggers
            // the deletion path.
            AppHelper.appendString(buff,"<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
           AppHelper.appendHiddenFormFields(buff,reqUrl,settings);
          
           // BatchID is raw request text here, so it is HTML-escaped before going into the
           // attribute.
           AppHelper.appendString(buff,"<input  type=\"hidden\" name=\"BatchID\" value=\""+AppHelper.escapeHtml(batchId)+"\"/>"+ 
                    "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"+ 
                    "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Cancel/Revert\"    />"+
           "</form>");
       
            break;
            
     }//end switch req page mode
  // Runs for every mode, wrapping buff in the page titled for a batch cancel.
  AppHelper.writeOutput(req, res,dbc,settings,AppHelper.translateText(settings,"Cancel  Batch "+settings.getMaterialLabel()+"-"+settings.getIntakeLabel()+""), buff,rpMode);
 
 }
  @Override
  public String getServletInfo(){
      return "RawM_StockIntakeDelBatch";
  }
}//end class
