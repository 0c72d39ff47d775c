/*
 * Registers stock sent back to its supplier. A request with no rpMode, or an rpMode outside 1 to
 * 5, shows the stock record and a form asking for quantity, notes and an account. Posting that
 * form in mode 4 with "revert" set checks the quantity. It then, in one transaction, inserts a
 * stocks_returned row and lowers UnitsInStock. It runs the supplier journal servlet to write a
 * debit journal, posts a type-19 journal and commits. Any exception rolls the transaction back and
 * leaves its message, or a log entry for SQL errors, for writeOutput's page.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.AppHelper;
import app.web2.WebUtils;
import app.ledger.AccountingReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

// Registers a quantity of stock returned to its supplier
@WebServlet(name = "StockIntakeReturnOutward", urlPatterns = {"/StockIntakeReturnOutward", "/StockIntakeReturnOutward.jsp"})
public class StockIntakeReturnOutward  extends BaseServlet
{
    
// Every rpMode branch fills sb, or leaves it empty, and falls through to the single writeOutput
// call at the end, so modes 1 to 3 render a page with no body.
@Override
public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
    String scriptname;
    int uid,rpmode;
    ResultSetWrapper rs,rs2;

    // The session check and the access check for module "139" both run before any parameter is
    // read or any query is made.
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
                    // "revert" is the hidden field the form below sets to 1; a mode 4 or 5 request
                    // without it changes nothing and renders an empty body.
                    final String revert=WebUtils.getRequestValue(request,"revert");

                    if(WebUtils.isNotNullString(revert))
                    {
                        
                        // The CSRF token is checked before the stock lookup and before any write.
                        WebUtils.checkCsrfToken(request, db, session);

                        final String ID=WebUtils.getAttrString(request,"ID");
                        final double newqty=WebUtils.getAbsDoubleParam(request,"NewQty");
                        final String notes=WebUtils.readParamValue(request,"Notes");
                        
                        Map m=new HashMap();

                         m.put("StockID",ID );

                     // Without privilege 102 the lookup is limited to the user's own location, so
                     // stock held elsewhere is reported as not found.
                     if(!session.isAccessAllowed(102))
                      {
                         m.put("LocationID",(""+session.getLocationId()) );
                     }

                        //fetch details of stock by ID
                        rs=db.query("SELECT "+DefaultReport.stockQuery(m));

                        if(!rs.next()) throw new app.error.ConnectionException("Stock  record:" + ID + " not found or its not accessible");

                        
                        // The quantity may equal the stock but not exceed it: with UnitsInStock
                        // 10, NewQty 12 is rejected and NewQty 10 leaves 0.
                        if(newqty>rs.getRoundedDouble("UnitsInStock")) throw new app.error.ConnectionException("Returned quantity exceeds the units in stock");
                        if(newqty==0) throw new app.error.ConnectionException("Returned Qty  not provided");


                        // The transaction opens only after validation, so a rejected quantity
                        // never needs a rollback; every write below, including those of the
                        // dispatched journal servlet, belongs to it.
                        db.beginTransaction();
                        // Built once and reused in the journal remarks and the activity log; the
                        // amount is quantity times unit cost, e.g. 3 × 2.5 = 7.5.
                        String journalnotes =" "+ AppHelper.translate(session,"Stock") + "-ID: "+ID+" "+ AppHelper.translate(session, session.getSupplierLabel()) + "-ID: "+rs.getString("SupplierID")+":"+rs.getString("Supplier")+" "+notes+" "+AppHelper.translate(session, "Qty") + ": "+newqty +" "+ AppHelper.translate(session, "Amount")+ ": "+session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))+" " +(newqty*rs.getRoundedDouble("UnitCostPrice"));

                
                        //record the table
                      final int suid=rs.getInt("SupplierID"),sid=rs.getInt("ID");
                      final double price=rs.getRoundedDouble("UnitCostPrice");
                        final int cid=rs.getInt("Currency");
                        final double rate=rs.getRoundedDouble("ToGCRate");

                       // The return row stores the stock's cost, currency and rate as they are
                       // now, with UTC timestamps; the free-text notes go through toSqlText before
                       // being quoted.
                       db.executeUpdate("INSERT INTO `stocks_returned` (`ID` ,`SupplierID` ,`StockID` ,`DateTime` ,`DateTime_` ,`Qty` ,`UnitCostPrice` ,`Currency` ,`UserID` ,`Remarks` ,`ToGCRate` )"
                                +"VALUES (seq_next_val('stocks_returned') , '"+suid+"', "
                                +"" +sid+", "
                                +"UTC_TIMESTAMP(), "
                                +"UTC_TIMESTAMP(), "
                                +"" +newqty+", "
                                +"" +price+", "
                                +"'"+cid+"', "
                                +"" +session.getUserId()+", "
                                +"'"+toSqlText(notes)+"', "
                                +"'"+rate+"' "
                            +")");
                        // recid, the new return row's ID, is the reference passed to postJournal
                        // below.
                        final int recid=db.getLastSequenceInsertId();

                        // The decrement is done in SQL relative to the stored value rather than by
                        // writing back the value read above.
                        db.executeUpdate("update `stocks` set  "
                                + "`UnitsInStock`=`UnitsInStock`-"+newqty+" "
                                + " where `ID`="+sid);

                        // Write debit Journal
                        
                        if(!session.isAccessAllowed(109)) throw new app.error.ConnectionException("You need to have the privilege for Writing "+session.getSupplierLabel()+" "+session.getFundNoteLabel());
                       
                       // This privilege is checked after the insert and the update; failing it
                       // throws, and the catch rolls both back.
                       final String dated=WebUtils.todayInZone(session.timeZoneOffset);//auto date
                       
                        final double amt=newqty*rs.getRoundedDouble("UnitCostPrice");
                       // The journal servlet takes its input from these request attributes.
                       // TransactionCommit is passed as false, and the commit is made later in
                       // this method.
                       request.setAttribute("ToGCRate", rs.getRoundedDouble("ToGCRate"));
                       request.setAttribute("SupplierID", rs.getString("SupplierID"));
                       request.setAttribute("Currency", rs.getInt("Currency"));
                       request.setAttribute("Amount", amt);                   
                       request.setAttribute("Remarks", "Returned To Supplier:"+journalnotes);
                       request.setAttribute("Type", "0");
                       request.setAttribute("Date", dated);
                       request.setAttribute("TransactionCommit", false);
                
                    WebUtils.logDebug(session, (Object) "calling debit journal");
                    // The dispatched servlet writes into cr instead of the real response, and cr
                    // is not read afterwards.
                    final app.web2.CapturingResponse cr=new app.web2.CapturingResponse();
                    dispatchQuietly( request, cr,db, session,"/Supp_JournalWrite.jsp",app.supplier.SupplierJournalWriteServlet.class);
          
                    // Success is read back from the TransactionSuccess request attribute; any
                    // value that is not true aborts with the footer text in the message.
                    final boolean act_success=WebUtils.isTrueObject(request.getAttribute("TransactionSuccess"));                  
                     if(!act_success)    throw new app.error.ConnectionException("Transfered Execution For Debit "+session.getFundNoteLabel()+" Failed -- "+session.getFooterBuffer());
                    
                    WebUtils.logDebug(session,(Object) ("Transaction Status:"+act_success));
                   
                     uid=0;
                    
                       // The supplier's SGLAM column holds the GL account used for suppliers.
                       rs2=db.query(" select "
                    +"`ID`,`SGLAM`"//gl account for suppliers
                    +" from `suppliers` "
                    +" where "
                    +" `ID`='"+suid+"'"
                    );
                        if(!rs2.next()) throw new app.error.ConnectionException(AppHelper.translate(session,session.getSupplierLabel()) + " " + AppHelper.translate(session,"Account not found for") + " ID:" + suid);
                       
                        uid=rs2.getInt("SGLAM") ;
                         // DiD_19_Man is set only for a positive account; for zero the attribute
                         // is left as it was.
                         if(uid>0)
                       {
                           request.setAttribute("DiD_19_Man",uid);
                       }
                         
                         
                   // The amount is converted with the stock's rate, e.g. amt 7.5 at ToGCRate 2
                   // posts 15.
                   AccountingReport.postJournal(request,db, session, recid, 19, (amt*rate), dated,"Return Outward to "+session.getSupplierLabel()+" with ID:"+recid);
                   
                     WebUtils.recordFormSubmission(request,db,session);
                   
                         
                          //wrap up the transaction
                        if(db.commitSafely()){
                           
                        AppHelper.logActivity(request,session, db, AppHelper.translate(session,"Registered")+" "+AppHelper.translate(session, "Return")+"-"+AppHelper.translate(session,  "to")+"-"+AppHelper.translate(session,session.getSupplierLabel())+" "+journalnotes);
                
                        
                        
                        session.setHeaderBuffer("Return-to-"+session.getSupplierLabel()+" Registered");
                        }
                        else
                        {
                            throw new app.error.ConnectionException(db.getLastErrors());
                        }



                        rs.refreshRows();

                     
                    }

                }
                catch(SQLException e)
                {
                   // SQL errors are logged with the last query and rolled back, but their message
                   // is not put in the footer.
                   WebUtils.logSqlErrorNamed((db.getLastQuery()),e,session,this.getServletInfo());
                   db.rollbackSafely(getServletInfo());
                } 
                catch(Exception e)
                {
                    // The validation messages thrown above end up here and are shown through the
                    // footer buffer.
                    session.setFooterBuffer(e.getMessage());              
                    db.setErrorMessage(e.getMessage());
                    db.rollbackSafely(getServletInfo());
                }
            break;

            default:
                
                // The default branch only reads; it looks up the same stock view, under the same
                // location limit, as the post branch.
                final String id=WebUtils.readParam(request,"ID");
                
                Map m=new HashMap();

                m.put("StockID",id );

               if(!session.isAccessAllowed(102))
                {
                   m.put("LocationID",(""+session.getLocationId()) );
               }

                //fetch details of stock by ID
                rs=db.query("SELECT "+DefaultReport.stockQuery(m));
                
                // A missing or inaccessible record breaks out with a footer message and an empty
                // body.
                if(!rs.next())
                {
                    session.setFooterBuffer(AppHelper.translate(session,"Record")+"  "+AppHelper.translate(session,"not found"));        
                      rs.refreshRows();
                    break;
                }
                // The form posts with rpMode 4 back to this servlet, which is the branch that
                // registers the return.
                WebUtils.appendString(sb,"<table class=\"table table-condensed table-striped\"\n"+
                "<tbody><tr><td>"+ AppHelper.translate(session,"Stock ID")+": </td><td>"+rs.getString("ID")+"</td></tr>"
                + "<tr><td>"+ session.getProductLabel()+":</td><td>"+rs.getString("PID")+" : "+rs.getString("Product")+"</td></tr>"
                + "<tr><td>"+session.getWareHouseLabel()+":</td><td>"+rs.getString("WID")+" : "+rs.getString("WareHouse")+"</td></tr>"
                + "<tr><td>"+ session.getSupplierLabel()+":</td><td>"+rs.getString("SupplierID")+" : "+rs.getString("Supplier") +"</td></tr>"
                 +             "<tr><td>"+ AppHelper.translate(session,"Last Stock Date")+": </td><td>"+rs.getString("LastStockDate")+"</td></tr>"
                + "<tr><td>"+AppHelper.translate(session, "Units In Stock")+": </td><td>"+ WebUtils.formatNumber(rs.getRoundedDouble("UnitsInStock"),2) +"</td></tr>"                    
                + "</tbody>"
                + "</table>"
                + "<form rpMode=\"4\" method=\"post\" action=\"StockIntakeReturnOutward.jsp\" targetcontainer=\"1\" >"                 
                );
       
                AppHelper.hiddenFormFields(sb, scriptname,session);
        
                WebUtils.appendString(sb,"<input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        +"<input  type=\"hidden\" name=\"ID\" value=\""+id+"\"/>" );
                // NewQty starts at "0", which the post branch rejects, so a value must be entered.
                AppHelper.writeIntegerInputRequired(sb,session,"NewQty","0", AppHelper.translate(session,"Quantity Returned"),true);
               
                AppHelper.appendTextArea(sb,session,"Notes","",AppHelper.translate(session,"Notes"),null,false,new String[]{"rows","3","maxlength","150"});
                 
               // The account picker is the one for journal type 19, the type posted on submit.
               AccountingReport.writeAccountPicker(sb,session,db, scriptname, 19);
                
              WebUtils.appendString(sb,"<input class=\"btn btn-primary\" type=\"submit\" value=\"Register Returned  Items\"/>"+
                  "</form>");
                
                 rs.refreshRows();
        }
                
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session,"Register Quantity Returned to Supplier"),sb,rpmode);
   
    
    }

    // String.valueOf turns null into the text "null". Backslashes are doubled before quotes, so
    // O'Neil becomes O''Neil and a\b becomes a\\b.
    private static String toSqlText(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "StockIntakeReturnOutward";
    }
    
}
