/*
 * Deletes a raw-material stock adjustment and reverses its quantity on the stock row it changed.
 * Without a revert request, the default branch loads the adjustment and refuses it unless the
 * adjustment query still reports it as editable within the user's location. Otherwise it renders a
 * read-only confirmation form. Submitting that form posts back with rpMode 4 and revert=1, which
 * re-runs the same editable lookup and checks that the stock can absorb the reversal. It then
 * updates the stock, deletes the adjustment and removes its ledger side inside one transaction,
 * before logging and notifying.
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
import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "RawM_StockAdjDel", urlPatterns = {"/RawM_StockAdjDel", "/RawM_StockAdjDel.jsp"})
public class StockAdjustmentDeleteServlet extends BaseServlet {

        @Override
        @SneakyThrows
        public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

                // Session and access to module "233" are checked before any parameter is read or
                // any row is touched.
                AppHelper.checkSession(request, response, settings,db );
AppHelper.checkModuleAccess(request, settings, db, "233", true);
String scriptName=AppHelper.getScriptName(request);
String csrfToken="";

StringBuilder htmlBody=new StringBuilder();
// rpMode 1 to 3 build no body; 4 and 5 delete only when a revert parameter is present; any other
// value shows the confirmation form.
int rpMode = AppHelper.getIntParam(request, "rpMode");//request view rpMode
switch (rpMode) {
case 1:
case 2:
case 3: 
                        
                break;
          //revert the adjustment
case 4:
case 5:  
      // A rpMode 4 or 5 request without a non-empty revert parameter does nothing and writes an
      // empty page, and the CSRF token is checked only on this writing path.
      if (AppHelper.hasValue(AppHelper.getParamValue(request, "revert"))) {
                        AppHelper.checkCsrfToken(request, db, settings);
      		
                    int id=AppHelper.getIntParam(request, "ID");                     
                    if(AppHelper.isEmptyId(id) )
                    {throw new ConnectionException("Adjustment Stock Record Not Found");}
                    // The same lookup both finds and authorizes the record: Editable=1 limits it
                    // to adjustments the shared query still treats as editable under the
                    // StockIntakeEditLimit setting, and users other than ID 1 are further limited
                    // to their own location.
                    Map<String,String> cond= new HashMap<>();
                    cond.put("ID", id+"");
                    cond.put("Editable", "1");//only editable records
                    if(settings.getUserId()!=1)
                        {cond.put("LocationID", settings.getLocationId()+"");   }
                        ResultSetWrapper rs= db.query("SELECT "+DefaultReport.rawMaterialAdjustmentQuery(settings.getSettingOrZero("StockIntakeEditLimit"),cond));                    
                       
                    if(!rs.next())
                    {throw new ConnectionException("The Specified Stock-Adjustment Record Not Found or its no longer reversable");}
                    int stockId=rs.getInt("StockID");
                    int type=rs.getInt("Type");//0=add,1=subtract
                    double qty=rs.getRoundedDouble("Qty");
                    // The change has the opposite sign of the original adjustment: a subtraction
                    // (Type 1) of 5 gives +5 back to stock, and an addition of 5 gives -5.
                    double change=qty;
                    //deleting an addition takes the quantity back out of the stock
                    if(type==0)
                    {change=-1*change;}
                    
                   ResultSetWrapper rsStock= db.query("select `UnitsInStock` from `stocks_rawm` where `ID`="+stockId);
                   rsStock.next();
                   double available=rsStock.getRoundedDouble("UnitsInStock");
                  // Reverting an addition of 5 when only 3 units remain gives 3 + -5 = -2, so the
                  // delete is refused. The check runs before the transaction begins, so a refusal
                  // writes nothing.
                  if((available+change)<0)
                  { throw new ConnectionException("Some part of the material in that stock/"+settings.getWareHouseLabel()+" has been either sold or transfered and thus stock-adjustment cannot be deleted");}
                   rsStock.resetCursor();
                    rsStock=null; cond=null;
                   // The stock update, adjustment delete, journal removal and form-submission log
                   // are committed together. If commitSafely reports failure, the collected
                   // database errors become the exception message.
                   db.beginTransaction();
                // DateOfChange takes the date part of the adjustment's own DateTime, read from rs.
                // This is why rs stays in use until after the commit.
                db.executeUpdate("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+("+change+") "+",`DateOfChange`=date('"+rs.getString("DateTime")+"')"+" WHERE `ID` ="+stockId+" ");
                db.executeUpdate("delete from  `stocks_adj_rawm` where `ID`="+id);
    // The ledger side is removed inside the same transaction, keyed by the adjustment ID.
    AccountingReport.removeJournal(db,settings,0,id, 36);  
            AppHelper.logFormSubmission(request, db, settings);
    
                            if(!db.commitSafely() )
                            {throw new ConnectionException(db.getLastErrors());}
		    
                   // The log and notification text combines translated words with the ID,
                   // quantity, material name and stock ID, and is produced only after a successful
                   // commit.
                   String info=AppHelper.translateWord(settings,"Deleted")+" "+AppHelper.translateWord(settings, "Stock")+"-"+AppHelper.translateWord(settings, "Adjustment")+" "+AppHelper.translateWord(settings, "Record") +" ID:"+id+" Qty: "+qty+" "+AppHelper.translateWord(settings,settings.getMaterialLabel() )+": "+rs.getString("Material")+" "+AppHelper.translateWord(settings,"of")+" "+AppHelper.translateWord(settings,"Stock")+" "+AppHelper.translateWord(settings,"Record")+": "+stockId+"";                
                   AppHelper.logActivity(request, settings, db, info);
                   AppHelper.sendNotification(settings, db, 18, info);
                   // The page header message is left untranslated, unlike the logged text.
                   settings.setHeaderBuffer("Deleted: Stock-Adjustment Record ID:"+id+" "+settings.getMaterialLabel()+":"+rs.getString("Material")+" of  Stock Record: "+stockId);
                   rs=null; 
                    
                    }
break;
//show form
default:
// The form branch reads ID as text and runs the same editable lookup. A missing record is detected
// by a blank ID column rather than by the return value of next().
String id=AppHelper.getTextParam(request, "ID");                 
if(AppHelper.isBlankText(id))
{throw new ConnectionException("Stock-Adjustment Record Not Found");}
Map<String,String> cond= new HashMap<>();
cond.put("ID", id);
cond.put("Editable", "1");//only editable records
if(settings.getUserId()!=1)
{cond.put("LocationID", settings.getLocationId()+"");   }
ResultSetWrapper rs= db.query("SELECT "+DefaultReport.rawMaterialAdjustmentQuery(settings.getSettingOrZero("StockIntakeEditLimit"),cond) );//check if record is still editable                    
rs.next();
if(AppHelper.isBlankText(rs.getString("ID")))
{
    throw new ConnectionException("The Specified Stock-Adjustment Not Found or its no longer reversable");
}

// The form posts back with rpMode 4. The hidden revert field appended below is what sends that
// request down the delete path.
AppHelper.append(htmlBody, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
AppHelper.hiddenFormFields(htmlBody, scriptName, settings);
String adjType=""; 
  // Type 1 is shown as a deduction and any other value as an addition, matching the sign rule used
  // when reverting.
  if( rs.getInt("Type")==1)
  {adjType= "Deducted Specified Qty";}
  else
      {adjType= "Added Specified Qty";} 
  
AppHelper.append(htmlBody, " \n"
+"<table class=\"table table-condensed table-striped\" >"
+"<tr><td>ID:</td><td><input type=\"text\"  name=\"ID\" value=\""+rs.getString("ID")+"\" readonly   /></td></tr>"
+"<tr><td>"+AppHelper.translate(settings, "Stock ID")+": </td><td>" +rs.getString("StockID")+"</td></tr>"
+"<tr><td>"+settings.getMaterialLabel()+":</td><td>" +AppHelper.escapeAttribute(rs.getString("Material"))+"</td></tr>"
+"<tr><td>"+settings.getWareHouseLabel()+":</td><td>" +AppHelper.escapeAttribute(rs.getString("WareHouse"))+"</td></tr>"
+"<tr><td>"+settings.getOfficeLocationLabel()+":</td><td>" +AppHelper.escapeAttribute(rs.getString("OfficeLocation"))+"</td></tr>"
+"<tr><td>"+AppHelper.translate(settings, "Qty")+": </td><td>" +AppHelper.formatDecimal(rs.getRoundedDouble("Qty"),2)+"</td></tr>"
+"<tr><td>"+AppHelper.translate(settings, "Adjustment Type")+": </td><td>" +adjType+"</td></tr>"
+"<tr><td>"+AppHelper.translate(settings, "Remarks")+": </td><td>" +AppHelper.escapeAttribute(rs.getString("Remarks"))+"</td></tr>"
+"</table> \n");
AppHelper.append(htmlBody, "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/><input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    /></form>" );
rs=null;



break;//default
                        
}//switch

// Every branch, including the empty ones, ends by writing htmlBody under the same translated
// title, with rpMode passed along.
AppHelper.writeOutput(request, response, db, settings,
    AppHelper.translate(settings, "Delete  " + settings.getMaterialLabel() + "-Stock-Adjustment Record and revert its quantity in the stock"),
    htmlBody, rpMode);
    return;
                    
        }
	
        @Override
        public String getServletInfo() {
        return "RawM_StockAdjDel";
    }// getServletInfo
	

}
