/*
 * Edits one raw-material stock intake row. The default mode loads the row (editable and, without
 * permission 124, in the user's location) and renders a form that posts back in mode 5. Mode 4 or
 * 5 validates the input and finds the stock record for the row's material and warehouse. It then,
 * in one transaction, shifts that stock by the quantity change, rewrites the batch header and the
 * intake row, and resets the journal-16 amount before committing, logging and notifying. Material
 * and warehouse are read-only, so changing them means deleting the intake.
 */
package app.rawmaterial;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name="RawM_StockIntakeEdit",urlPatterns={"/RawM_StockIntakeEdit","/RawM_StockIntakeEdit.jsp"}) 

public class RawMStockIntakeEdit extends BaseServlet{
//edit raw material stock intake

 @Override
 public void renderPage(HttpServletRequest req, HttpServletResponse res, DbConnector dbc,SessionSettings settings){
     AppHelper.checkSession(req, res,settings,dbc);
    // Access is always enforced here; this servlet has no internal-caller bypass.
    AppHelper.checkModuleAccess2(req,settings,dbc,"222",true);

  String reqUrl=AppHelper.getScriptName(req);
      String pageInputs="";
    StringBuilder buff=new StringBuilder();
    int rpMode=AppHelper.getIntParam(req,"rpMode");
     switch(rpMode){
            case 1:
            case 2:
            case 3:
        break;
      
      case 4:
      case 5:
           try{
                 // The CSRF token is checked on every save.
                 AppHelper.checkCsrfToken(req, dbc, settings);
                // Each id goes through parseIntSafe and back to a string, so only an integer text
                // is concatenated into the SQL below.
                String batchID=String.valueOf(AppHelper.parseIntSafe(AppHelper.getAttrString(req,"BatchID")));
                String pID=String.valueOf(AppHelper.parseIntSafe(AppHelper.getAttrString(req,"ID")));
                String supplierId=String.valueOf(AppHelper.parseIntSafe(AppHelper.getAttrString(req,"SupplierID")));
                String datePurchased=AppHelper.getDateParam(req, settings,"DatePurchased");
                double qtyPurchased=AppHelper.getDoubleParam(req,"Qty");
                double unitCost=AppHelper.getDoubleParam(req,"UnitCostPrice");
             int txCurrencyId= AppHelper.getIntValue(req, "Currency") ;
             // Currency presence is checked on the raw parameter, because the int read above
             // cannot show whether it was absent.
             if(AppHelper.isEmptyValue(req.getParameter("Currency"))) throw new ConnectionException(   "Transaction Currency  not provided"       );                   
           // The rate parameter name carries the currency id, e.g. Currency 3 reads ToGCRate3.
           double toGCRate= AppHelper.getDoubleParam(req, "ToGCRate"+txCurrencyId);
                    if(AppHelper.isEmptyObject(toGCRate)) throw new ConnectionException( "Conversion rate from Transaction's Currency to "+ settings.getOfficeLocationLabel()+ " Currency  not provided" );
                    
               
                // A zero quantity or zero unit cost is rejected, so an edit can never bring an
                // intake down to nothing.
                if(qtyPurchased==0||unitCost==0){
                    throw new ConnectionException(("Either Qty Purchased or Unit Cost Price not provided"));
                }
                // The row must still be editable. Only permission 124 lifts the location filter;
                // there is no user-id exemption here.
                Map paramsMap=new HashMap();paramsMap.put("ID",pID);paramsMap.put("Editable","1");
                if( !settings.isAccessAllowed(124)){
                 paramsMap.put("LocationID",""+settings.getLocationId());//add constraint that restricts to user's branch
             }
               String pInputLimit=settings.getSettingOrZero("StockIntakeEditLimit");
              pInputLimit=DefaultReport.buildDetailedStockIntakeRawmQuery(pInputLimit,paramsMap);
              
              ResultSetWrapper rs=dbc.query("SELECT " + pInputLimit);
                if(!rs.next() ) throw new ConnectionException(( AppHelper.translateText(settings,settings.getMaterialLabel() )+" "  +settings.getIntakeLabel()+" record:"+ pID +" not found")) ;         
                // The transaction starts only after the row is found.
                dbc.beginTransaction();
                
                int rawMStockId=0,isLastIntake=0;
                double unitsInStock=0,deltaQty=0,usedQty=0,totalQty=0;
                   // The stock record is found by the material and warehouse pair, not by a stored
                   // stock id.
                   ResultSetWrapper stockRs=dbc.query("select * from `stocks_rawm` where `RID`="+ rs.getInt("RawMaterialID")+" and `WID`="+ rs.getInt("WareHouseID")+" ");
                   if(stockRs.next()){
                       rawMStockId=stockRs.getInt("ID");
                       // LastSID is compared as text against the ID string to decide whether this
                       // intake is the stock's latest.
                       if(AppHelper.equalsIgnoreCaseSafe(pID,stockRs.getString("LastSID")))   isLastIntake=1;
                   }else {
                       throw new ConnectionException("The Associated Stock Record Not Found");
                    }
                totalQty=rs.getRoundedDouble("Qty");
                unitsInStock=stockRs.getRoundedDouble("UnitsInStock");
                // Example: stored Qty 50 and new 70 gives deltaQty +20. A new Qty of 30 gives -20;
                // with UnitsInStock 15 the remaining is -5, which throws because the removed units
                // were already used.
                if(qtyPurchased>totalQty){
                    deltaQty= (qtyPurchased-totalQty);
                    
                }else if(qtyPurchased<totalQty){//reduced the amount registered thus less in stock now
                    deltaQty=-( totalQty - qtyPurchased );
                    double remainingQty=unitsInStock+deltaQty;
                    if(remainingQty< 0){
                        // A plain Exception is caught by the second catch below, which puts its
                        // message in the footer.
                        throw new Exception("\nREASON\n "+AppHelper.formatNumber(remainingQty)+ " unit(s) of the product registerd by this "+ settings.getMaterialLabel()+" Stock "+ settings.getIntakeLabel()+" has been sold and thus "+ settings.getMaterialLabel() +" Stock" +settings.getIntakeLabel()+" can not be Updated");

                    }

                }else {
                    deltaQty=0;
                }
                // Only the latest intake overwrites the stock's cost, currency, rate, last stock
                // date and supplier. An older intake changes only the quantity.
                String s2="UPDATE `stocks_rawm` SET `UnitsInStock` =`UnitsInStock`+("+deltaQty+"),";
              s2+= isLastIntake==0?"":"`UnitCostPrice` = "+unitCost+","+"`Currency` = '"+txCurrencyId+"',"+"`ToGCRate` = "+toGCRate+","+"`LastStockDate` = '"+datePurchased+"',"+"`SupplierID` = "+supplierId+" ";
            // When only the quantity is set, the clause ends with a comma, and this strips it
            // before WHERE.
            s2= AppHelper.removeTrailing(s2,',');
             dbc.executeUpdate( s2 + " WHERE `ID` ="+ rawMStockId +" ");
             
              // Supplier, date, currency and rate belong to the batch header, so editing one row
              // changes them for every row in the batch.
              s2="UPDATE `stockintakes_rawm_b` SET `SupplierID` = "+ supplierId+ "," +
            "`DatePurchased` = '"+ datePurchased+ "',"+  "`Currency` = '"+ txCurrencyId+ "',"+ "`ToGCRate` = "+ toGCRate+ ""
                +" WHERE `ID_` ="+ rs.getInt("BatchID") +" ";
          dbc.executeUpdate(s2);
                
                dbc.executeUpdate("UPDATE `stockintakes_rawm` SET `Qty` = "+qtyPurchased+","+"`UnitCostPrice` = "+unitCost+""+" WHERE `ID` ="+pID+" ");
                 
                // The journal amount is in the office currency: Qty times unit cost times rate,
                // e.g. 10 × 2.5 × 1.2 = 30.
                AccountingReport.updateJournalAmount(dbc,settings, AppHelper.parseIntSafe(pID), 16,(qtyPurchased*unitCost*toGCRate), datePurchased);
              
                 AppHelper.recordSubmission(req,dbc,settings);
                // commitSafely reports failure by returning false, so its errors are rethrown by
                // hand.
                boolean cmtstatus=dbc.commitSafely();
                if(cmtstatus==false){throw new ConnectionException( dbc.getLastErrors()) ;}
              // Activity, notification and header messages are produced only after a successful
              // commit.
              AppHelper.logActivity(req, settings, dbc,AppHelper.translateText(settings,"Updated")+" " +AppHelper.translateText(settings,settings.getMaterialLabel()) +" " +settings.getIntakeLabel()+" "+AppHelper.translateText(settings,"with") +" ID:"+pID +"");     
              AppHelper.sendNotification(settings,dbc,27,AppHelper.translateText(settings,"Updated")+" " +AppHelper.translateText(settings,settings.getMaterialLabel()) +" " +settings.getIntakeLabel()+" "+AppHelper.translateText(settings,"with") +" ID:"+pID +"") ;
             settings.setHeaderBuffer(settings.getMaterialLabel()+" "+settings.getIntakeLabel()+" with ID: '"+pID+"'  Updated");
              rs.refreshRows();

            }catch(SQLException e){
                 // SQL errors are only logged and put nothing in the footer; both catches swallow,
                 // so the reply below is always rendered.
                 AppHelper.logSqlErrorNamed(dbc.getLastQuery() ,e, settings,getServletInfo());
          
           }catch(Exception e){settings.setFooterBuffer(e.getMessage());}
        
          // Appended after every save attempt, whether it succeeded or failed.
          AppHelper.appendReply(buff,settings, null);
          break;
     default:
        // Default mode reads the ID request parameter, normalised to an integer string like the
        // save path.
        String pID=String.valueOf(AppHelper.parseIntSafe(AppHelper.getStringParam(req,"ID")));
             Map paramsMap=new HashMap();paramsMap.put("ID",pID);paramsMap.put("Editable","1");
                if( !settings.isAccessAllowed(124)){
                 paramsMap.put("LocationID",""+settings.getLocationId());//add constraint that restricts to user's branch
             }
               String pInputLimit=settings.getSettingOrZero("StockIntakeEditLimit");
              pInputLimit=DefaultReport.buildDetailedStockIntakeRawmQuery(pInputLimit,paramsMap);
              
               ResultSetWrapper rs=dbc.query("SELECT " + pInputLimit);
             // When no editable row matches, only the footer message is shown and no form is
             // built.
             if(!rs.next()){
            settings.setFooterBuffer(AppHelper.translateText(settings,"Record") +"  "+AppHelper.translateText(settings,("not found")));rs.refreshRows();break;}
                  // The hidden inputs make the form post back in mode 5, the save path.
                  AppHelper.appendHiddenInputs(buff,settings,reqUrl, new String[]{"rpMode","5"});
                 AppHelper.appendReadOnlyField(buff,settings,"ID",rs.getString("ID"),("Stock-"+ settings.getIntakeLabel() +" ID"));
                 AppHelper.appendReadOnlyField(buff,settings,"BatchID",rs.getString("BatchID"),("Batch ID"));
                 AppHelper.appendReadOnlyField(buff,settings,"BatchRefNo",rs.getString("BatchRefNo"),AppHelper.translateText(settings,("Batch/Ref-No")));
                // The purchase date is shown in the session's time zone, built from DatePurchased
                // and DateRegistered_.
                AppHelper.appendDateField(buff,settings,"DatePurchased", AppHelper.convertDateZone(settings.timeZoneOffset,rs.getString("DatePurchased"),rs.getString("DateRegistered_")) ,
                        AppHelper.formatTimeStr(settings.timeZoneOffset,rs.getString("DateRegistered_")),("Date Purchased"),true);
               AppHelper.writePopupPickerWithDescription(buff,settings,"supplierpicker","SupplierID", rs.getString("SupplierID"), settings.getSupplierLabel(), rs.getString("Supplier"));                                                                                                                                                                                                          
                  
               AppHelper.appendReadOnlyField(buff,settings,"RawMaterialID",rs.getString("RawMaterialID"),(settings.getMaterialLabel()+" ID"));
               AppHelper.appendReadOnlyField(buff,settings,"",rs.getString("RawMaterial"),( settings.getMaterialLabel()));
                   AppHelper.appendReadOnlyField(buff,settings,"WareHouseID",rs.getString("WareHouseID"),(settings.getWareHouseLabel()+" ID"));
                  AppHelper.appendReadOnlyField(buff,settings,"",rs.getString("WareHouse")+" / "+ rs.getString("OfficeLocation"),settings.getWareHouseLabel());
                  // Currency and rate controls start from the stored currency and ToGCRate.
                  AppHelper.writeCurrencyRateOption(buff,settings, reqUrl,rs.getInt("Currency"),rs.getFloat("ToGCRate"),true,true);
                AppHelper.appendAmountFieldRate(buff,settings,reqUrl,rs.getInt("Currency"),rs.getFloat("ToGCRate"));
                AppHelper.writeDecimalInputRequired(buff,settings,"Qty", AppHelper.formatAmountDigits(rs.getRoundedDouble("Qty"),2),AppHelper.translateText(settings,("Quantity Purchased")),true);
                AppHelper.appendAmountFieldWithOptions(buff,settings,"UnitCostPrice",  AppHelper.formatAmountDigits(rs.getRoundedDouble("UnitCostPrice"),2),settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")),AppHelper.translateText(settings,( "Unit Cost Price")),true,reqUrl,new String[]{});
                AppHelper.appendString(buff,"<div class=\"callout callout-info \">"+
                    "If you registered the intake to a wrong "+ settings.getMaterialLabel()+", then you may have to delete the "+settings.getMaterialLabel()+" " +settings.getIntakeLabel() +" it self"+
                    "<br/>If you registered the "+  settings.getMaterialLabel() +" Stock to a wrong "+ settings.getWareHouseLabel() +", then you may have to delete the "+settings.getMaterialLabel()+" " +settings.getIntakeLabel()+" it self"+
                    "</div>");
                AppHelper.defaultDataEntryFormFooter(buff,settings,reqUrl);

                rs.refreshRows();
           break;
   }//end switch req page mode
  
// Runs for every mode, wrapping buff in the edit page title.
AppHelper.writeOutput(req, res,dbc,settings, AppHelper.translateText(settings, ("Edit Specified "+settings.getMaterialLabel() )+" "+ settings.getIntakeLabel() ), buff,rpMode);

 }
  @Override
  public String getServletInfo(){
      // Also the name the SQL error logger records in the save path.
      return "RawM_StockIntakeEdit";
  }

}//end class
