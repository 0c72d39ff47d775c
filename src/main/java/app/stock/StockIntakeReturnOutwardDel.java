/*
 * Cancels a registered return of stock to a supplier. A request with no rpMode, or one outside 1
 * to 5, shows the stocks_returned record and a Revert button. It also notes that the supplier
 * debit journal is not updated. Posting with "revert" in mode 4 or 5 runs one transaction. It adds
 * the returned quantity back to the stock record, deletes the return row and removes the type-19
 * journal for that ID, then commits. Failures inside that branch roll back; those in the display
 * branch leave renderPage.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.AppHelper;
import app.web2.WebUtils;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "StockIntakeReturnOutwardDel", urlPatterns = {"/StockIntakeReturnOutwardDel", "/StockIntakeReturnOutwardDel.jsp"})
public class StockIntakeReturnOutwardDel  extends BaseServlet
{
    
// The default branch has no try/catch, so its exceptions leave renderPage instead of reaching the
// footer buffer.
@Override
@SneakyThrows
public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        String scriptname;
        int rpmode;
        ResultSetWrapper rs;

        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db,"139", true);

        scriptname = AppHelper.getScriptName(request);

        StringBuilder sb=new StringBuilder();

        rpmode=WebUtils.getIntParam(request,"rpMode");
   
  

        switch(rpmode)
        {
                case 1:
                case 2:
                case 3:
                break;
                case 4:
                case 5:
                    try
                    {
                        String revert=WebUtils.getRequestValue(request,"revert");
                        if(WebUtils.isNotNullString(revert))
                        {
                            
                        WebUtils.checkCsrfToken(request, db, session);

                            String id=WebUtils.getAttrString(request,"ID");
                            
                            // A blank ID is rejected before any query.
                            if(WebUtils.isBlank(id))throw new app.error.ConnectionException("Record Not Found");
                            
                            Map m=new HashMap();

                            m.put("ID",id );

                       // Only user ID 1 sees records at every location; anyone else finds only
                       // records of their own location.
                       if(session.getUserId()!=1){
                             m.put("LocationID",(session.getLocationId()+"") );
                        }

                            //fetch the details of the returned stock record
                            rs=db.query("SELECT "+DefaultReport.buildReturnQuery(m));
                            
                            if(!rs.next())throw new app.error.ConnectionException("The Specified  Record Not Found");
                            
                        // Both values are read before the delete; rs still holds the deleted row's
                        // fields, which the log and header messages use after commit.
                        final int rid= rs.getInt("StockID");//fetched stock record id so we can adjust it stock qty
                        final double qty=rs.getRoundedDouble("Qty");

                          db.beginTransaction();
                        // put the returned qty back into the stock record
                    db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+("+qty+") " +",`DateOfChange`=date('"+rs.getString("DateTime")+"')"+" WHERE `ID` ="+rid+" ");

                    // The row is deleted by the ID read from the query result, not by the raw
                    // parameter.
                    db.executeUpdate("delete from  `stocks_returned` where `ID`="+rs.getInt("ID"));

                    // The record ID and type 19 match the reference and type the return servlet
                    // passes to postJournal for the row it inserts.
                    AccountingReport.removeJournal(db, session,0, WebUtils.parseIntStripped(id),19);
                    
                      
                    WebUtils.recordFormSubmission(request,db,session);
                    // A failed commit throws so the catch below rolls back the stock update, the
                    // delete and the journal removal together.
                    if(!db.commitSafely()) throw new app.error.ConnectionException(db.getLastErrors());
                    

                    // Logging and the header message happen only after a successful commit.
                    AppHelper.logActivity(request,session, db, AppHelper.translate(session, "Reverted")+" "+AppHelper.translate( session, "Returned")+"-"+AppHelper.translate(session, "Stock")+"-"+AppHelper.translate(session,"Record")+" ID:"+id+" "+AppHelper.translate(session,"Qty")+": "+qty+" "+AppHelper.translate(session,session.getProductLabel())+": "+rs.getString("Product")+" "+AppHelper.translate(session, "of")+" "+AppHelper.translate(session, "Stock")+" "+AppHelper.translate( session, "Record")+": "+rid+"");
                    session.setHeaderBuffer("Canceled/Reverted  Returned-Stock-Record ID:"+id+" Qty: "+qty+" Product:"+rs.getString("Product")+" of  Stock Record: "+rid+"");

                     

                    }

                    }
                    catch(SQLException e)
                    {
                    // SQL errors are logged with the last query and rolled back without a footer
                    // message; other exceptions show their message in the footer.
                    WebUtils.logSqlErrorNamed((db.getLastQuery()),e,session,this.getServletInfo());
                    db.rollbackSafely(getServletInfo());
                } 
                    catch(Exception e)
                    {
                        session.setFooterBuffer(e.getMessage());              
                        db.rollbackSafely(getServletInfo());
                    }
                break;

                default:
 
                     // The display branch repeats the post branch's lookup, with the same location
                     // rule, to show the record before it is reverted.
                     String id=WebUtils.readParam(request,"ID");
                     
                     if(WebUtils.isBlank(id))throw new app.error.ConnectionException(" Record Not Found");

                Map m=new HashMap();

                    m.put("ID",id );

                   if(session.getUserId()!=1)
                    {
                       m.put("LocationID",(session.getLocationId()+"") );
                   }

                    //fetch the details of the returned stock record
                    rs=db.query("SELECT "+DefaultReport.buildReturnQuery(m));
                    
                    // The result of next() is not checked; the blank-ID test that follows is what
                    // decides not found.
                    rs.next();
                    
                    if(WebUtils.isBlank(rs.getString("ID")))throw new app.error.ConnectionException("The Specified Record Not Found");
                      
                    WebUtils.appendString(sb,"<table class=\"table table-condensed table-striped\">"
                            + "<tbody><tr><td>"+AppHelper.translate(session, "Record ID")+": </td><td>"+rs.getString("ID")+"</td></tr>"
                            + "<tr><td>"+AppHelper.translate(session, "Stock ID")+": </td><td>"+rs.getString("StockID")+"</td></tr>"
                            + "<tr><td>"+AppHelper.translate(session, "Product")+": </td><td>"+AppHelper.escapeHtml(rs.getString("Product"))+"</td></tr>"
                            + "<tr><td>"+session.getWareHouseLabel()+":</td><td>"+AppHelper.escapeHtml(rs.getString("WareHouse"))+"</td></tr>"
                            + "<tr><td>"+session.getSupplierLabel()+":</td><td>"+AppHelper.escapeHtml(rs.getString("Supplier"))+"</td></tr>"
                            + "<tr><td>"+session.getOfficeLocationLabel()+":</td><td>"+AppHelper.escapeHtml(rs.getString("OfficeLocation"))+"</td></tr>"
                            + "<tr><td>"+AppHelper.translate(session, "Quantity")+": </td><td>"+WebUtils.formatNumber(rs.getRoundedDouble("Qty"),2)+"</td></tr>"+
                     "<tr><td>"+AppHelper.translate(session, "Remarks")+": </td><td>"+AppHelper.escapeHtml(rs.getString("Remarks"))+"</td></tr>"
                            + "</tbody>"
                            + "</table>");
                  
                    WebUtils.appendString(sb,"<div class=\"callout callout-info\">Note that the "+(session.getSupplierLabel())+" DEBIT jounal entry  registered when this stock  was returned will not be updated. To balance the "+(session.getSupplierLabel())+"'s account, you may have to write a CREDIT  journal for the "+(session.getSupplierLabel())+"</div>");
            
                 // The form has no action, so it posts back to the current URL; rpMode 4 and
                 // revert=1 select the revert branch.
                 WebUtils.appendString(sb,"<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                 AppHelper.hiddenFormFields(sb, scriptname,session);
                  WebUtils.appendString(sb,"<input  type=\"hidden\" name=\"ID\" value=\""+(rs.getString("ID"))+"\"/>"+
                   "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"+
                    "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />"+
                        "</form>");
        }
            AppHelper.writeOutput(request, response, db, session,AppHelper.translate(session, "Cancel  Returned-Stock Record"), sb,rpmode);
    }

    @Override
    public String getServletInfo() {
        return "StockIntakeReturnOutwardDel";
    }
    
}
