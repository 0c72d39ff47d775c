/*
 * Deletes a single stock-intake row. The default mode shows the row's details with a note about
 * the supplier journal and a confirmation form. Modes 4 and 5, with revert set, delete the row and
 * take its quantity back off the stock record. They then repoint or clear the stock's
 * latest-intake fields, delete the batch header once the batch is empty, and remove the row's
 * type-15 journal. Unlike the batch deletion, it always begins, commits or rolls back its own
 * transaction and has no stock-balance override. Every text value from the database on the default
 * page passes through escapeHtml.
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
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

/**
 *
 *  StockIntakeDel
 */
@WebServlet(
        name = "StockIntakeDel", 
        urlPatterns = {"/StockIntakeDel",
            "/StockIntakeDel.jsp"
        }
)
public class StockIntakeDelServlet extends BaseServlet {
    
    // Module 184 is checked with the flag true however the request arrived. Every branch ends at
    // the writeOutput call, and modes 1 to 3 write an empty body.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, 
            HttpServletResponse response, 
            DbConnector db, 
                           SessionSettings settings)   {       

        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db,"184", true);

        String myScriptName = AppHelper.getScriptName(request);       
        
        String myAppMessage = "";
        StringBuilder myPageBuffer = new StringBuilder();

        int rpMode = AppHelper.getIntParam(request, "rpMode");   

        switch (rpMode) { //Switch Mode-1

            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
        
       
                try {
                    
                    String RequestValue;
                    ResultSetWrapper   mRequestResults;
                    Map<String,String> criteria=new HashMap<String,String>();
                    String SqlStr; 
                    
                    
                    RequestValue = AppHelper.getRequestValue(request, "revert");
                    // This break leaves the switch from inside the try. It skips the deletion and
                    // goes straight to writeOutput.
                    if(! AppHelper.isTrueValue(RequestValue)){
                        break;
                    }
                    AppHelper.startTransaction(request, db,settings);
                    // ID stays a string for the criteria and for the LastSID comparison. It is
                    // parsed to an int for the delete and for the journal call.
                    String mID = AppHelper.getStringParam(request, "ID");
                    criteria.put("ID", mID);
                    criteria.put("Editable", "1");
                    // The same limits as the preview apply: editable rows only,
                    // StockIntakeEditLimit, and the user's own location unless they have access 90
                    // or 92 or are user 1.
                    if(!settings.isAccessAllowedCsv("90,92") && settings.getUserId() != 1) {
                        criteria.put("LocationID",""+ settings.getLocationId());
                    }
                    SqlStr = "SELECT " + DefaultReport.defaultStockIntakeItemQuery(settings.getSettingOrZero("StockIntakeEditLimit"),criteria);
                    mRequestResults =db.query(SqlStr);                    
                    
                    if (!mRequestResults.next()){
                        mRequestResults.refreshRows();
                        throw new ConnectionException("Stock-" + settings.getIntakeLabel() + " record:" + mID + " not found or its no longer editable");
                    }
                    // Both startTransaction and beginTransaction run before any change. The catch
                    // blocks roll back on any failure after this point.
                    db.beginTransaction();
                    int mReturn = 0;
                    String dQty=0.0+"";
                    String ItemName = mRequestResults.getString("Product");
                    String BatchRefNo = mRequestResults.getString("BatchRefNo");
                    int BatchID=mRequestResults.getInt("BatchID");
                    boolean IsLastIntake=false;
                    
                     
                    //check if stock has enough
                    ResultSetWrapper   mResultsX3;
                    SqlStr = "select * from `stocks` where `ID`=" + mRequestResults.getInt("StockID");
                    mResultsX3 =db.query(SqlStr);
                    if(!mResultsX3.next()){
                        //throw error
                        throw new ConnectionException("The Associated Stock Record Not Found");
                    }
                    // The stock's LastSID is compared as text with the requested ID to decide
                    // whether this row is the stock's latest intake.
                    int tStockID = mResultsX3.getInt("ID");
                    String tLastSidX = mResultsX3.getString("LastSID");
                    if(AppHelper.isSameValue(mID, tLastSidX)){
                        IsLastIntake=true;
                    }
                    double itemsInStock=mResultsX3.getRoundedDouble("UnitsInStock");
                    double rowQty=mRequestResults.getRoundedDouble("Qty");
                    // For example, 5 units in stock and a row of 8 gives -3, which throws and
                    // rolls back. No parameter overrides this check here.
                    double differenceQty=itemsInStock - rowQty;
                    if(differenceQty<0){ //not enough
                        throw new ConnectionException("Some part of the product in that stock/"+settings.getWareHouseLabel()+" has been either sold or transfered and thus stockintake cannot be deleted");
                    }
                    //update stock
                    differenceQty= itemsInStock-rowQty;
                    dQty= -rowQty+"";
                    // The row is deleted before the next query so that the latest-intake lookup
                    // cannot return the row being removed.
                    SqlStr="delete from `stockintakes`   WHERE `ID` ="+AppHelper.parseIntParam(mID)+" ";
                    db.executeUpdate(SqlStr);
                    ResultSetWrapper mResultsX1;
                    String LastSID="";
                    // Finds the newest remaining intake of the same stock by highest ID. The join
                    // with its batch header supplies the supplier and purchase fields.
                    SqlStr = "select `stockintakes`.*,`stockintakes_b`.* from `stockintakes`,`stockintakes_b` where `StockID`="+tStockID+"  and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` order by `ID` desc limit 1 ";
                    mResultsX1 = db.query(SqlStr);
                    if(mResultsX1.next()){
                        LastSID= mResultsX1.getString("ID");
                    }
                    
                    double qty_transacted=0;
                    // qty_transacted holds the remaining latest intake's quantity, not the deleted
                    // row's, and stays 0 when no intake remains. It is used only in the activity
                    // message.
                    if(AppHelper.hasValue(LastSID)){
                                    
                        qty_transacted = mResultsX1.getRoundedDouble("Qty");
                                      
                    }
                    
                    // Three cases. A row that is not the latest subtracts its quantity and sets
                    // DateOfChange. The latest row with no intake left clears LastSID and
                    // LastStockDate. The latest row with another intake left repoints LastSID to
                    // that intake; when it is not a return (Isreturned 0), its cost price,
                    // currency, rate, purchase date and supplier are also copied onto the stock.
                    String aSql="UPDATE `stocks` SET ";                    
                    if(! IsLastIntake){
                        aSql=aSql + "`UnitsInStock` =`UnitsInStock`+(" +
                                        dQty + ")," +
                                        "`DateOfChange`=date('"+mResultsX1.getString("DateRegistered")+"'),";                        
                    }else if (AppHelper.isBlankValue(LastSID)){ //There is no more Current Stock Intake
                        aSql=aSql + "`UnitsInStock` =`UnitsInStock`+(" + dQty + ")," +
                                      "`LastSID` = NULL," +
                                      "`LastStockDate` = NULL";

                    }else{
                        
                        aSql=aSql + "`UnitsInStock` =`UnitsInStock`+(" + dQty + ")," +
                                        (mResultsX1.getInt("Isreturned") == 0? "`UnitCostPrice` = " + 
                                        mResultsX1.getRoundedDouble("UnitCostPrice") + "," +
                                        "`Currency` = '" + mResultsX1.getInt("Currency") + "'," +
                                        "`ToGCRate` = " + mResultsX1.getRoundedDouble("ToGCRate") + "," +
                                        "`LastStockDate` = '" + mResultsX1.getString("DatePurchased") + "',"+
                                        "`SupplierID` = " + mResultsX1.getInt("SupplierID") + ", ": "")+
                                        "`LastSID` = '" + mResultsX1.getString("ID") + "' ";
                        
                    }
                    // The first branch ends with a comma, which is trimmed here before WHERE is
                    // appended. For example, ...DateOfChange=date('x'), becomes
                    // ...DateOfChange=date('x').
                    SqlStr =  AppHelper.trimTrailingChar(aSql,',');
                    SqlStr = SqlStr +" WHERE `ID` =" + tStockID + " ";
                    db.executeUpdate(SqlStr);
                    ResultSetWrapper   mResultsRef;
                    // A count of 0 means no item of this BatchID remains, so the batch header is
                    // deleted as well.
                    SqlStr = "select count(*) as `data`   from `stockintakes` where `BatchID`="+BatchID+"";
                    mResultsRef=db.query(SqlStr);
                    mResultsRef.next();
                    if(mResultsRef.getInt("data")==0){ //zero
                        SqlStr="delete  from `stockintakes_b` where `ID_`="+BatchID+"";
                        db.executeUpdate(SqlStr);
                    }
                    
                    //delete journals
                    AccountingReport.removeJournal(db,settings,0, AppHelper.parseIntParam(mID), 15);
                    
                    // The helper's commit step and commitSafely both run. A failed commit raises
                    // the last database errors, which the catch below rolls back.
                    AppHelper.commitTransaction(request, db,settings);
                    boolean tranStatus = db.commitSafely();  
                    if (!tranStatus) {
                        throw new ConnectionException(db.getLastErrors());
                    }
                    
                    
                    String batchrefnomsg= BatchRefNo ;
                    String activityString ="";
                   
                    // The activity text records the stock ID, the quantity described above and the
                    // product name, and ends with the batch reference.
                    activityString = " "+ AppHelper.translate(settings,"Stock")+"-ID: "+ tStockID;
                           activityString = activityString + " "+ AppHelper.translate(settings,"Qty")+": " +qty_transacted;                   
                           activityString = activityString + " "+ AppHelper.translate(settings,"Name")+": " + ItemName ;                                 
                    
                            AppHelper.logActivity(request,settings,db,AppHelper.translate(settings,"Deleted") +" " + AppHelper.translate(settings,"Stock") + " " + settings.getIntakeLabel() + " " + AppHelper.translate(settings,"with") + " ID: " + mID + activityString  + " "+ AppHelper.translate(settings,"in") +" "+AppHelper.translate(settings,"Batch/Ref")+": " + batchrefnomsg +"");
                            AppHelper.sendNotification(settings,db,12,AppHelper.translate(settings,"Deleted") +" " + AppHelper.translate(settings,"Stock") + " " + settings.getIntakeLabel() + " " + AppHelper.translate(settings,"with") + " ID: " + mID + activityString  + " "+ AppHelper.translate(settings,"in") +" "+AppHelper.translate(settings,"Batch/Ref")+": " + batchrefnomsg +"");
                            settings.setHeaderBuffer("Stock-" + settings.getIntakeLabel() + " with ID: '" + mID + "'  Deleted");
                       
                          
                     mResultsRef .refreshRows();                   
                            
                } catch (SQLException ex) {
                    // On an SQL error the query is logged and the transaction rolled back; no message goes to the footer.
                    AppHelper.logSqlError(db.getLastQuery(), ex, settings, getServletInfo());
                    db.rollbackSafely(getServletInfo());
                } catch (Exception ex) {     
                    // ConnectionException messages raised above, such as "not found or no longer
                    // editable" or "not enough stock", reach the user through the footer after the
                    // rollback.
                    AppHelper.logException(ex, settings);
                    settings.setFooterBuffer(ex.getMessage());
                    db.rollbackSafely(getServletInfo());
                }       
        

        break;


    default: //Switch Mode-1
        //default rpMode
        String mID;
        
        
        // The default mode reads ID as text. A blank value throws before any query runs.
        mID = AppHelper.getStringParam(request, "ID");        

        if(AppHelper.isBlankValue(mID)){        
            throw new ConnectionException(" Record Not Found");        
        }  
    
         ResultSetWrapper mRequestResults;
         Map<String,String> criteria=new HashMap<String,String>();
         criteria.put("ID", mID);
         criteria.put("Editable", "1");
         if(!settings.isAccessAllowedCsv("90,92") && settings.getUserId() != 1) {
            criteria.put("LocationID",""+ settings.getLocationId());
         }
         // The preview re-runs the same editable, location-limited query as the deletion branch. A
         // row that cannot be deleted is therefore reported as not found here too.
         String SqlStr = "SELECT " + DefaultReport.defaultStockIntakeItemQuery(settings.getSettingOrZero("StockIntakeEditLimit"),criteria);
                    mRequestResults =db.query(SqlStr);
       if (mRequestResults.next()== false){
           //record does not exist
           throw new ConnectionException("The Specified Record Not Found");
            
        }else{ //record exists
            String product1 ="";
    
            String theBuyingOrProduce="";
           
    
    
            // isProduction 1 labels the date as Produced, and any other value labels it as
            // Purchased.
            if (mRequestResults.getInt("isProduction") == 1){
                theBuyingOrProduce ="Produced";
            }else{
                theBuyingOrProduce ="Purchased";
            }
    
    
    
                AppHelper.appendHtml(myPageBuffer,"<table class=\"table table-condensed table-striped\">"+
                                                    "<tbody><tr>"+
                                                    "<td>"+AppHelper.labelOf(settings,"Record ID")+": "+"</td>"+ 
                                                    "<td>"+escapeHtml(mRequestResults.getString("ID"))+"</td></tr>"+
                                                    "<tr><td>"+AppHelper.labelOf(settings,"Stock ID")+": "+"</td>"+
                                                    "<td>"+escapeHtml(mRequestResults.getString("StockID"))+"</td></tr>"+
                                                    "<tr><td>"+settings.getProductLabel()+":</td><td>"+escapeHtml(mRequestResults.getString("Product"))+"</td></tr>"+
                                                    "<tr><td>"+AppHelper.labelOf(settings,"Batch/Ref-No")+": "+"</td><td>"+escapeHtml(mRequestResults.getString("BatchRefNo"))+"</td></tr>"+
                                                    "<tr><td>"+AppHelper.labelOf(settings,"Date")+" "+theBuyingOrProduce+":</td><td>"+escapeHtml(mRequestResults.getString("DatePurchased"))+"</td></tr>"+
                                                    "<tr><td>"+settings.getWareHouseLabel()+":</td><td>"+escapeHtml(mRequestResults.getString("WareHouse"))+"</td></tr>"+
                                                    "<tr><td>"+settings.getSupplierLabel()+":</td><td>"+escapeHtml(mRequestResults.getString("Supplier"))+"</td></tr>"+
                                                    "<tr><td>"+settings.getOfficeLocationLabel()+":</td><td>"+escapeHtml(mRequestResults.getString("OfficeLocation"))+"</td></tr>"+
                                                    "<tr><td>"+AppHelper.labelOf(settings,"Quantity")+": "+"</td><td>"+AppHelper.formatQty( mRequestResults.getRoundedDouble("Qty"),2)+"</td></tr>"+
                                                    "<tr><td>"+AppHelper.labelOf(settings,"Remarks")+": "+"</td><td>"+escapeHtml(mRequestResults.getString("Notes"))+"</td></tr>"+
                                                    "</tbody>"+
                                                    "</table>");
    
    
                // The note says the supplier's credit journal is left as it is. This matches the
                // deletion branch, which removes only the row's own type-15 journal.
                String mcallout = "Note that the "+settings.getSupplierLabel()+" CREDIT jounal entry "
                + " registered when this stock  was intaked will not be updated. To balance the "
                + settings.getSupplierLabel()+"'s account, you may have to write a DEBIT or CREDIT "
                + " journal for the "
                +settings.getSupplierLabel()
                +"";
    
    
                AppHelper.appendHtml(myPageBuffer,"<div class=\"callout callout-info\">"+ mcallout +"</div>");
    
                //Write OK Button for Other Cases
                AppHelper.appendHtml(myPageBuffer,"<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                //Write Param fields
                AppHelper.writeHiddenFields(myPageBuffer, myScriptName, settings);
                // The form posts the row's ID and revert=1 back to this servlet, the two values
                // the deletion branch reads.
                AppHelper.appendHtml(myPageBuffer,
                        //Write ID to get row
                        "<input  type=\"hidden\" name=\"ID\" value=\""+escapeHtml(mRequestResults.getString("ID"))+"\"/>"
                        //Write revert to indicate deletion is on ran
                        + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />"
                        //finally add closing form tag
                        + "</form>");
                
                 
          } 
        break;   
    } //Switch Mode-1
    
          
         // Both the preview and the deletion modes write through the shared output helper with the
         // current rpMode.
         AppHelper.writeOutput(request, response, db,settings, AppHelper.labelOf(settings,"Cancel  Stock-" + settings.getIntakeLabel() + " Record"), myPageBuffer, rpMode);
   }

    // The returned name is passed to rollbackSafely and logSqlError to tag this servlet's
    // failures.
    @Override
    public String getServletInfo() {
        return "StockIntakeDel";
    }

    // String.valueOf turns a null column into the text null instead of failing. The ampersand is
    // replaced first so the later entities stay intact, and single quotes are escaped too. For
    // example, Tom's <b> becomes Tom&#39;s &lt;b&gt;.
    private static String escapeHtml(String value) {
        return String.valueOf(value).replace("&","&amp;").replace("\"","&quot;").replace("'","&#39;").replace("<","&lt;").replace(">","&gt;");
    }

    
}
