/*
 * Deletes a whole stock-intake batch. The default mode renders the batch through
 * StockIntakePrinterServlet and adds a confirmation form. Modes 4 and 5, with revert set, reverse
 * each intake row's quantity on its stock record, archive and delete the intake rows and the batch
 * header, and remove their journals. They then dispatch nested deletions for the linked supplier
 * journal, up to two payment vouchers, and the raw-material and product-usage batches. The
 * TransactionCommit request attribute decides whether this servlet opens and commits its own
 * transaction. When a caller sets it false, the work runs inside the caller's transaction and the
 * outcome goes back through the TransactionSuccess attribute instead of being committed or logged
 * here.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import lombok.SneakyThrows;
import app.rawmaterial.StockUsageBatchDeleteServlet;
import app.session.SessionSettings;
import app.supplier.SupplierTransactionRevert;
import app.voucher.PVoucherDeleteServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DefaultReport;
import app.web2.ParameterRequestWrapper;

/**
 *
 *  StockIntakeDelBatch
 */
@WebServlet(
        name = "StockIntakeDelBatch", 
        urlPatterns = {"/StockIntakeDelBatch",
            "/StockIntakeDelBatch.jsp"
        }
)
public class StockIntakeBatchDelServlet extends BaseServlet {
    
    // Every branch of the switch ends at the single writeOutput call at the bottom. Modes 1 to 3
    // therefore produce a page whose body buffer is empty, and so do modes 4 and 5, whose messages
    // go to the header and footer buffers instead.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, 
            HttpServletResponse response, 
            DbConnector db, 
                           SessionSettings settings)   {       

        AppHelper.checkSession(request, response, settings, db);
        
        // A caller that forwards here with ign_pre_called_amodule set to true gets both pre-module
        // flags passed as false to checkModuleAccess. A direct request passes true for both.
        boolean checkIgnPreModuleAccess = true;
        if(AppHelper.isAttributeSet(request.getAttribute("ign_pre_called_amodule")) && AppHelper.isAttributeTrue(request.getAttribute("ign_pre_called_amodule"))){
            checkIgnPreModuleAccess = false;
        }
        AppHelper.checkModuleAccess(request, settings, db,"184", checkIgnPreModuleAccess,checkIgnPreModuleAccess);
        
        
        String myScriptName = AppHelper.getScriptName(request);       
        
        String myAppMessage = "";
        StringBuilder myPageBuffer = new StringBuilder();

        // rpMode picks the branch. 1 to 3 do nothing, 4 and 5 run the deletion, and any other
        // value renders the confirmation page.
        int rpMode = AppHelper.getIntParam(request, "rpMode");   

        switch (rpMode) { //Switch Mode-1

            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
        
       
        // True means this servlet owns the transaction: it starts, begins and commits it, then
        // logs, notifies and sets the page header. A nested caller sets TransactionCommit false.
        // This servlet then only does the database work inside the caller's transaction and
        // reports through the TransactionSuccess attribute.
        boolean skipCreateTransactionIfInPresent=true;        
        if(AppHelper.isAttributeSet(request.getAttribute("TransactionCommit"))){            
            skipCreateTransactionIfInPresent = AppHelper.isAttributeTrue(request.getAttribute("TransactionCommit"));            
        }
       
        try {
                    
                    String RequestValue;
                    ResultSetWrapper   mRequestResults;
                    Map<String,String> criteria=new HashMap<String,String>();
                    String SqlStr; 
                    // Set from the ignorestockbal parameter. When true, intake rows are taken off
                    // their stock even if the stock holds fewer units than the row added.
                    boolean StockBalOverRidden =false;
                   
                    
                    // Without a true revert value nothing inside this block runs. A nested caller
                    // then still receives TransactionSuccess true from the code after the try.
                    RequestValue = AppHelper.getRequestValue(request, "revert");
                    if(AppHelper.isTrueValue(RequestValue)){
                    if(skipCreateTransactionIfInPresent){                    
                    AppHelper.startTransaction(request, db,settings);
                    }
                    int mBatchID=AppHelper.getIntRequest(request, "BatchID");
                    
                    // The query builder receives the batch ID, Editable 1 and the
                    // StockIntakeEditLimit setting. It also receives the user's own location,
                    // unless the user has access 90 or 92 or is user 1. A batch outside those
                    // limits therefore reads as not found rather than as forbidden.
                    criteria.put("BatchID", mBatchID+"");
                    criteria.put("Editable", "1");
                    if(!settings.isAccessAllowedCsv("90,92") && settings.getUserId() != 1) {
                       criteria.put("LocationID",""+ settings.getLocationId());
                    }
                    SqlStr = "SELECT " + DefaultReport.stockIntakeSql(settings.getSettingOrZero("StockIntakeEditLimit"),false,criteria);
                    mRequestResults =db.query(SqlStr);                    
                    
                    // No rows means the batch is missing or not editable for this user. The
                    // exception stops the deletion before any stock is touched.
                    if (!mRequestResults.next()){
                        mRequestResults.refreshRows();
                        throw new ConnectionException("Stock-" + settings.getIntakeLabel() + " record:" + mBatchID + " not found or its no longer editable");
                    }
                            // Batch-level links are copied from the first row before the loop. The
                            // loop itself reads only per-row columns, and each link value drives
                            // one of the nested deletions further down.
                            String BatchRefNoX=mRequestResults.getString("BatchRefNo");
                            int myJournalID = mRequestResults.getInt("JournalID");
                            int myPVoucherID = mRequestResults.getInt("PVoucherID");
                            int myPVoucherID2 = mRequestResults.getInt("PVoucherID2");
                            int myRawMBatchID=mRequestResults.getInt("BatchID_rawM");
                            int myStockBatchID=mRequestResults.getInt("BatchID_stock");
                            if(AppHelper.getIntRequest(request, "ignorestockbal")==1){
                                StockBalOverRidden=true;
                            }    
                        
                            // beginTransaction runs only for the owning call. A nested call works
                            // inside the transaction its caller already began.
                            if(skipCreateTransactionIfInPresent){
                            db.beginTransaction();
                            }
                       
                        // Rewinds the results because next() above already consumed the first row,
                        // and that row must be reversed too.
                        mRequestResults.beforeFirst();
                        
                        // Each intake row is reversed against its own stock record. The stock must
                        // exist and must hold at least the row's quantity unless overridden. Its
                        // quantity is then reduced and the row's type-15 journal removed. Any
                        // throw here aborts the whole batch.
                        while(mRequestResults.next()){ //remove stocks from many
                        
                        //check if stock has enough
                        int tStockID = mRequestResults.getInt("StockID"); 
                        boolean IsLastIntake=false;
                        int tIntakeID = mRequestResults.getInt("ID");
                       
                    
                        ResultSetWrapper   mResultsX3;
                        SqlStr = "select * from `stocks` where `ID`=" + tStockID;
                        mResultsX3 =db.query(SqlStr);
                        if(!mResultsX3.next()){
                            //throw error
                            throw new ConnectionException("The Associated Stock Record Not Found");
                        }
                        
                        // When this intake is the stock's latest one according to isLastIntake on
                        // LastSID, the stock's LastSID and LastStockDate are cleared. Unlike the
                        // single-row deletion, no earlier intake is searched for.
                        if(AppHelper.isLastIntake(tIntakeID, mResultsX3.getInt("LastSID"))){
                            IsLastIntake=true;
                        }
                        
                        double rowQty=mRequestResults.getRoundedDouble("Qty");
                        double itemsInStock=mResultsX3.getRoundedDouble("UnitsInStock");
                        // For example, 10 units in stock and a row of 12 gives -2, which throws
                        // unless ignorestockbal was 1. 12 units in stock gives 0 and passes.
                        double differenceQty=itemsInStock - rowQty;
                        if((differenceQty<0) && !StockBalOverRidden ){ //not enough
                           throw new ConnectionException("Some part of the product in that stock/"+settings.getWareHouseLabel()+" has been either sold or used or transfered and thus stock"+settings.getIntakeLabel()+" cannot be deleted");                            
                        }
                        //update stock
                        
                        
                        String dQty = -rowQty + "";
                        
                        
                        // The row quantity is added as a negative: a row of 12 produces
                        // UnitsInStock+(-12.0). The parentheses keep the double minus valid SQL. A
                        // non-latest intake also sets DateOfChange to the row's DateRegistered.
                        String aSql="UPDATE `stocks` SET ";                    
                        if(! IsLastIntake){
                            aSql=aSql + "`UnitsInStock` =`UnitsInStock`+(" +
                                            dQty + ")," +
                                            "`DateOfChange`=date('"+mRequestResults.getString("DateRegistered")+"')";                        
                        }else {
                                                        
                            aSql=aSql + "`UnitsInStock` =`UnitsInStock`+(" + dQty + ")," +
                                          "`LastSID` = NULL," +
                                          "`LastStockDate` = NULL";
                        }
                        
                       
                        SqlStr =  aSql + " WHERE `ID` =" + tStockID + " ";
                        db.executeUpdate(SqlStr);
                        
                         
                        //delete journal register
                        
                        AccountingReport.removeJournal(db, settings, 0, tIntakeID, 15);

                        
                        } //remove stocks from many
                        
                        
                        mRequestResults.refreshRows();
                        //insert to deleted
                        if(!AppHelper.isAttributeSet(request.getAttribute("nosavedeleted"))) {
                                // Copies of the intake rows and the batch header go to the _d
                                // archive tables before the deletes. A caller that sets
                                // nosavedeleted skips this, and this servlet sets it on each of
                                // its own nested calls.
                                db.executeUpdate("insert into `stockintakes_d` select * from `stockintakes` where `BatchID`="+mBatchID);
                                db.executeUpdate("insert into `stockintakes_b_d` select * from `stockintakes_b` where `ID_`="+mBatchID);
                        }
                        // Item rows are deleted before their header. The batch-level journals of
                        // types 17, 44 and 48 are then removed by batch ID, while the per-row
                        // type-15 journals were already removed inside the loop.
                        db.executeUpdate("delete from `stockintakes`   WHERE `BatchID` ="+mBatchID+" ");
                        db.executeUpdate("delete  from `stockintakes_b` where `ID_`="+mBatchID+"");
                        AccountingReport.removeJournal(db, settings, 0, mBatchID, 17);
                        AccountingReport.removeJournal(db, settings, 0, mBatchID, 44);
                        AccountingReport.removeJournal(db, settings, 0, mBatchID, 48);
                        
                        ResultSetWrapper   mResultsX9;
                       
                       
                        //check for supplier journal initiate more if need be
                        if(myJournalID > 0){
                                    boolean isTrue9=false;
                                    ParameterRequestWrapper mWrapper;
                                                                     
                                    // The supplier journal is reverted only while it still exists
                                    // in supp_journals. A journal that is already gone is skipped
                                    // without error and does not block the batch deletion.
                                    SqlStr = "SELECT `ID` from  `supp_journals` where `ID`="+myJournalID ;
                                    mResultsX9 = db.query(SqlStr);
                                   
                                    if(mResultsX9.next()){
                                    // The wrapper reuses this request but adds attributes for
                                    // SupplierTransactionRevert. They are the pre-module flag,
                                    // TransactionCommit false (the same signal this servlet reads
                                    // at the top), the journal ID in ID_, a reason, revertjournal
                                    // and nosavedeleted. The result comes back as the wrapper's
                                    // TransactionSuccess attribute.
                                    mWrapper = new ParameterRequestWrapper(request,null);
                                    AppHelper.logMessage(settings, "calling for deletion of supp journal");
                                    mWrapper.setAttribute("ign_pre_called_amodule",true);
                                    mWrapper.setAttribute("TransactionCommit", false);
                                    mWrapper.setAttribute("ID_", myJournalID);
                                    mWrapper.setAttribute("Reason", "Stock-"+settings.getIntakeLabel()+" Deleted");
                                    mWrapper.setAttribute("revertjournal", "true");
                                    mWrapper.setAttribute("nosavedeleted", "true");
                                    dispatchQuietly(mWrapper,new CapturingResponse(),db,settings,"/Supp_TransRevert6.jsp",SupplierTransactionRevert.class); //Supplier Trnsx Revert
                                    isTrue9=AppHelper.isAttributeTrue(mWrapper.getAttribute("TransactionSuccess"));
                                    AppHelper.logMessage(settings, "Transaction Status:"+isTrue9);
                                    // A false status throws, which aborts this deletion as well.
                                    // In a nested run the catch below rethrows it to this
                                    // servlet's own caller.
                                    if(!isTrue9){throw new ConnectionException("The associated supplier journal:"+myJournalID+" could not be deleted");}
                                    }
                                    mResultsX9.refreshRows();
                                    
                        }        
                               
                                
                                
                                
                                //do for payment vouchers
                                
                       if(myPVoucherID > 0){       
                                boolean isTrueX=false;
                                ParameterRequestWrapper wrapper;
                                // The first payment voucher follows the same exists-then-dispatch
                                // pattern, calling PVoucherDeleteServlet with revertpvoucher. If
                                // that servlet does not report success, the batch deletion fails.
                                SqlStr = "SELECT `ID` from  `pvoucher` where `ID`="+myPVoucherID ;
                                mResultsX9 = db.query(SqlStr);

                                if(mResultsX9.next()){
                                wrapper = new ParameterRequestWrapper(request,null);
                                AppHelper.logMessage(settings, "calling for deletion of paymentvoucher");
                                wrapper.setAttribute("ign_pre_called_amodule",true);
                                wrapper.setAttribute("TransactionCommit", false);
                                wrapper.setAttribute("ID_", myPVoucherID);
                                wrapper.setAttribute("Reason", "Stock-"+settings.getIntakeLabel()+" Deleted");
                                wrapper.setAttribute("revertpvoucher", "true");
                                wrapper.setAttribute("nosavedeleted", "true");
                                dispatchQuietly(wrapper,new CapturingResponse(),db,settings,"/PVoucher_Del.jsp",PVoucherDeleteServlet.class); //paymentTrnsx Revert

                                isTrueX=AppHelper.isAttributeTrue( wrapper.getAttribute("TransactionSuccess"));
                                AppHelper.logMessage(settings, "Transaction Status:"+isTrueX);
                                if(!isTrueX){throw new ConnectionException("The associated payment voucher:"+myPVoucherID+" could not be deleted");}
                                }                                
                                mResultsX9.refreshRows();
                       }

                       //payment voucher 2
                       if(myPVoucherID2 > 0){                                    
                                    boolean isTrue9=false;
                                    ParameterRequestWrapper mWrapper;
                                                                     
                                    // The second payment voucher is handled exactly like the
                                    // first, with its own ID and the same failure rule.
                                    SqlStr = "SELECT `ID` from  `pvoucher` where `ID`="+myPVoucherID2 ;
                                    mResultsX9 = db.query(SqlStr);
                                   
                                    if(mResultsX9.next()){
                                    mWrapper = new ParameterRequestWrapper(request,null);
                                    AppHelper.logMessage(settings, "calling for deletion of paymentvoucher-2");
                                    mWrapper.setAttribute("ign_pre_called_amodule",true);
                                    mWrapper.setAttribute("TransactionCommit", false);
                                    mWrapper.setAttribute("ID_", myPVoucherID2);
                                    mWrapper.setAttribute("Reason", "Stock-"+settings.getIntakeLabel()+" Deleted");
                                    mWrapper.setAttribute("revertpvoucher", "true");                                    
                                    mWrapper.setAttribute("nosavedeleted", "true");
                                    dispatchQuietly(mWrapper,new CapturingResponse(),db,settings,"/PVoucher_Del.jsp",PVoucherDeleteServlet.class); //payment Trnsx Revert
                                    isTrue9=AppHelper.isAttributeTrue( mWrapper.getAttribute("TransactionSuccess"));
                                    AppHelper.logMessage(settings, "Transaction Status:"+isTrue9);
                                    if(!isTrue9){throw new ConnectionException("The associated payment voucher:"+myPVoucherID2+" could not be deleted");}
                                    }
                                    mResultsX9.refreshRows();
                                    
                        }
                        
                        //remove for rawmbatch
                        if(myRawMBatchID>0){
                            //call raw material usage delete
                            boolean isTrueR=false;
                            // The raw-material usage batch is dispatched without an existence
                            // check. It gets rpMode 5 and revert true, the same mode and flag this
                            // servlet's own deletion branch reads. Its TransactionSuccess is only
                            // logged, so a false value does not stop this deletion.
                            ParameterRequestWrapper rWrapper = new ParameterRequestWrapper(request,null);
                            AppHelper.logMessage(settings, "calling for deletion of Batch-Material Usage");
                            rWrapper.setAttribute("ign_pre_called_amodule",true);
                            rWrapper.setAttribute("TransactionCommit", false);
                            rWrapper.setAttribute("BatchID", myRawMBatchID);
                            rWrapper.setAttribute("Reason", "Stock-"+settings.getIntakeLabel()+" Deleted");
                            rWrapper.setAttribute("revert", "true");
                            rWrapper.setAttribute("rpMode", "5");
                            dispatchQuietly(rWrapper,new CapturingResponse(),db,settings,"/RawM_StockUsageDelBatch.jsp",StockUsageBatchDeleteServlet.class);
                            
                            isTrueR=AppHelper.isAttributeTrue( rWrapper.getAttribute("TransactionSuccess"));
                            AppHelper.logMessage(settings, "Transaction Status:"+isTrueR);
                        }
                        
                        //master stock batch
                        if(myStockBatchID>0){
                            boolean isTrueR=false;
                            // The product-usage batch goes to StockUsageDelBatchServlet the same
                            // way, and its result is again only logged.
                            ParameterRequestWrapper rWrapper = new ParameterRequestWrapper(request,null);
                            AppHelper.logMessage(settings, "calling for deletion of Batch-Product Usage");
                            rWrapper.setAttribute("ign_pre_called_amodule",true);
                            rWrapper.setAttribute("TransactionCommit", false);
                            rWrapper.setAttribute("BatchID", myStockBatchID);
                            rWrapper.setAttribute("Reason", "Stock-"+settings.getIntakeLabel()+" Deleted");
                            rWrapper.setAttribute("revert", "true");
                            rWrapper.setAttribute("rpMode", "5");
                            dispatchQuietly(rWrapper,new CapturingResponse(),db,settings,"/StockUsageDelBatch.jsp",StockUsageDelBatchServlet.class);
                            
                            isTrueR=AppHelper.isAttributeTrue( rWrapper.getAttribute("TransactionSuccess"));
                            AppHelper.logMessage(settings, "Transaction Status:"+isTrueR);
                        }
                        
                        
                        
                        // The commit runs only after every nested deletion, so all of them land in
                        // one transaction. If commitSafely fails, the database's last errors are
                        // raised as an exception.
                        if(skipCreateTransactionIfInPresent){
                        AppHelper.commitTransaction(request, db,settings);
                        boolean tranStatus = db.commitSafely();  
                        if (!tranStatus) {
                                throw new ConnectionException(db.getLastErrors());
                        }
                        }
                        
                        
                        String activityString ="";
                       
                        // Activity log, notification and page header are written only by the
                        // owning call. A nested batch deletion therefore leaves these to its
                        // caller.
                        if(skipCreateTransactionIfInPresent){
                               AppHelper.logActivity(request,settings,db,AppHelper.translate(settings,"Deleted") +" " + AppHelper.translate(settings,"Stock") + " " + settings.getIntakeLabel() + " " + AppHelper.translate(settings,"with") + " BatchID: " + mBatchID + activityString  + " "+ AppHelper.translate(settings,"Batch/Ref")+": " + BatchRefNoX +"");
                               AppHelper.sendNotification(settings,db,12,AppHelper.translate(settings,"Deleted") +" " + AppHelper.translate(settings,"Stock") + " " + settings.getIntakeLabel() + " " + AppHelper.translate(settings,"with") + " BatchID: " + mBatchID + activityString  + " "+ AppHelper.translate(settings,"Batch/Ref")+": " + BatchRefNoX +"");
                               settings.setHeaderBuffer("Stock-" + settings.getIntakeLabel() + " of BatchID: '" + mBatchID + "'  Deleted");
                        }
                        

                    }
                } catch (SQLException ex) {
                    // In a nested run the failure is marked and rethrown so the caller's
                    // TransactionSuccess check sees it. An owning run only logs the failing query.
                    AppHelper.logSqlError(db.getLastQuery(), ex, settings, getServletInfo());
                    
                    if(!skipCreateTransactionIfInPresent){
                          request.setAttribute("TransactionSuccess", false);
                        throw ex;   
                    }
                    
                } catch (Exception ex) {     
                   // Other failures, including the ConnectionException messages raised above, are
                   // shown in the footer and stored as the connector's error message.
                   settings.setFooterBuffer(ex.getMessage());
                   db.setErrorMessage(ex.getMessage());
                    
                    if(!skipCreateTransactionIfInPresent){
                          request.setAttribute("TransactionSuccess", false);
                            throw ex;
                    }
                }       
        
        // Reached only when no exception escaped. A nested caller therefore reads true only after
        // the deletion work, or a skipped revert, has finished.
        if(!skipCreateTransactionIfInPresent){
              request.setAttribute("TransactionSuccess", true);
        }

        break;


    default: //Switch Mode-1
        //default rpMode
        String mBatchID;
        
        
        // The default mode reads BatchID as text. A blank value throws before anything is
        // rendered.
        mBatchID = AppHelper.getStringParam(request, "BatchID");        

        if(AppHelper.isBlankValue(mBatchID)){        
            throw new ConnectionException(" Record Not Found");        
        }  
    
      
                // The printable batch view comes from dispatching to StockIntakePrinterServlet
                // with a capturing wrapper around the real response. Its captured content is then
                // appended to this page's buffer.
                CapturingResponse capturingResponse = new CapturingResponse(response);
                dispatchToClass(request, capturingResponse, db, settings, "/StockIntakePrinter.jsp",  StockIntakePrinterServlet.class);
                //fetch the generated result data string
                AppHelper.appendHtml(myPageBuffer,capturingResponse.getContent());
           
        
      
                
                // The confirmation form sends back BatchID and revert=1, the two values the
                // deletion branch reads.
                AppHelper.appendHtml(myPageBuffer,"<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                //Write Param fields
                AppHelper.writeHiddenFields(myPageBuffer, myScriptName, settings);
                // The ampersand is replaced first so the entities added by the later replacements
                // are not escaped twice. For example, a"<b becomes a&quot;&lt;b.
                AppHelper.appendHtml(myPageBuffer,
                        //Write ID to get row
                        "<input  type=\"hidden\" name=\"BatchID\" value=\""
                        + mBatchID.replace("&","&amp;").replace("\"","&quot;").replace("<","&lt;").replace(">","&gt;")
                        + "\"/>"
                        //Write revert to indicate deletion is on ran
                        + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Cancel/Revert\"    />"
                        //finally add closing form tag
                        + "</form>");
                
                 
          
        break;   
    } //Switch Mode-1
    
          
         // Every mode ends here. The title and buffer are written through the shared output helper
         // together with the current rpMode.
         AppHelper.writeOutput(request, response, db,settings, AppHelper.labelOf(settings,"Cancel  Batch Stock-" + settings.getIntakeLabel() + ""), myPageBuffer, rpMode);
   }

    // The returned name is also passed to logSqlError to tag failed queries from this servlet.
    @Override
    public String getServletInfo() {
        return "StockIntakeDelBatch";
    }

    
}
