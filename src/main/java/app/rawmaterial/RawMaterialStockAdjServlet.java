/*
 * Serves a raw-material stock adjustment page. With rpMode 0 or any unlisted mode, it looks up one
 * stock record and renders a read-only summary plus an entry form. With rpMode 4 or 5, it
 * validates the submitted quantity, type and remarks, rereads the record, and in one transaction
 * changes UnitsInStock, inserts an adjustment row and posts a journal. Modes 1 to 3 add nothing to
 * the body. Every branch writes into one shared output buffer, which a single writeResponse call
 * sends at the end. Submit errors are reported through the session footer buffer rather than
 * propagated.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The plain path and the .jsp path both reach the same handler.
 */
@WebServlet(name = "RawM_StockAdj", urlPatterns = {"/RawM_StockAdj", "/RawM_StockAdj.jsp"}) 
public class RawMaterialStockAdjServlet extends  BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // Session and module checks run before any request data is read; the module code string is
        // passed as it stands.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "233", true);
        String scriptName = AppHelper.getScriptName(request);
        // Declared outside the switch so the generic catch can log whichever statement was built
        // last.
        String sql = "";
        StringBuilder output = new StringBuilder();
        // The form's hidden field posts 4, which routes a submission to the adjustment branch.
        int rpMode = AppHelper.getIntParam(request, "rpMode"); 
        switch (rpMode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
            case 5: 
                // Collects the stock-units output; it is appended to the reply even after a
                // failure, when it may be empty.
                StringBuilder innerOutput = new StringBuilder();
                try {
                     AppHelper.applyRequestSettings(request, db, session);
                     String stockId= AppHelper.getRequestString(request, "SUID");
                     String remarks=AppHelper.getRequestString(request, "Remarks");
                     int type= AppHelper.getRequestInt(request, "Type");
                     double qty= AppHelper.getDoubleParam(request, "Qty"); 
                     double adjustedQty=qty;
                     // Type 1 deducts the quantity, anything else adds it
                     if(type==1){
                        // For example, Qty 3 with Type 1 gives adjustedQty -3, while Type 0 gives
                        // +3.
                        adjustedQty=qty*-1;
                     }
                     if(AppHelper.isEmptyString(stockId)){
                        throw new ConnectionException("Stock Record Not Found");   
                     }
                     if(AppHelper.isEmptyString(remarks)){
                        throw new ConnectionException("Remarks not provided");   
                     }
                     // Direction comes only from Type, so the entered quantity must be strictly
                     // positive; zero or negative values are refused.
                     if(qty<=0){
                        throw new ConnectionException("Quantity to be adjusted not provided");   
                     }
                     Map params = new HashMap();
                     params.put("StockID",stockId );
                     // Without permission 130, the lookup is limited to the user's location, so a
                     // record from another location fails the rs.next() check below.
                     if (!session.isAccessAllowed(130)) {
                          params.put("LocationID", session.getLocationId() + "");
                      }   
                     sql = "SELECT " + DefaultReport.buildRawmStocksQuery(params);
                     ResultSetWrapper rs = db.query(sql);
                    if (!rs.next()) {
                        throw new ConnectionException("The Specified Stock Record Not Found");
                    }
                    // Only deductions are checked against stock: with 10 units in stock, Qty 12
                    // and Type 1 gives 10 - 12 = -2 and is rejected before anything is written.
                    if(adjustedQty<0 && rs.getRoundedDouble("UnitsInStock")-qty<0){
                        throw new ConnectionException("The Specified Stock does not have up to the specified Quantity:"+qty+" for reduction. It has: "+rs.getString("UnitsInStock")+" Units");
                    }
                    // The transaction starts only after every check passes, so a rejected request
                    // changes no rows.
                    db.beginTransaction();
                    
                   // A relative update; the parentheses keep a negative value well formed, for
                   // example UnitsInStock+(-3.0).
                   sql="UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+("+adjustedQty+") "+" WHERE `ID` ='"+escapeSql(stockId)+"' ";
                   db.executeUpdate(sql);
                   
                   // The row keeps the unsigned Qty together with Type, and UnitsInStock as read
                   // before the update, i.e. the level prior to this adjustment.
                   sql="INSERT INTO `stocks_adj_rawm` set `ID` =seq_next_val('stocks_adj'),`StockID`= '"+escapeSql(stockId)+"'"+
                                    ",`Type`= '"+type+"'"+
                                    ",`DateTime`=UTC_TIMESTAMP() "+
                                    ",`DateTime_`=UTC_TIMESTAMP() "+
                                    ",`Qty`= '"+qty+"'"+
                                    ",`Remarks`= '"+escapeSql(remarks)+"'"+
                                    ",`UserID`='"+session.getUserId()+"'"+
                                    ",`UnitsInStock`= '"+rs.getRoundedDouble("UnitsInStock")+"'";
                    
                    db.executeUpdate(sql);
                    // The new adjustment ID is used both as the journal reference and in the
                    // narrative text.
                    int insertId= db.getLastSequenceInsertId(); 
                    // The amount is (type==1 ? 1 : -1) * qty * UnitCostPrice * ToGCRate: deducting
                    // 3 units at cost 5 with rate 2 posts 30, and adding them posts -30. Account
                    // code 36 matches the picker shown on the form.
                    AccountingReport.postJournal(request,db,session,insertId,36,(type==1?1:-1)*qty*rs.getRoundedDouble("UnitCostPrice")*rs.getRoundedDouble("ToGCRate"),AppHelper.currentDate(),AppHelper.translateText(session, session.getMaterialLabel()+" Stock Adjustment")+" "+AppHelper.translateText(session, "with")+" ID:"+insertId+" Qty:"+adjustedQty+" on Stock-ID:"+stockId+"");
                    AppHelper.recordSubmission(request, db, session);
                    
                      // A failed commit becomes an exception, so its database errors reach the
                      // footer like any validation message.
                      if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                      } 
                    String message=session.getMaterialLabel()+" "+AppHelper.translateText(session,"Stock")+" "+AppHelper.translateText(session,"Adjustment")+" "+AppHelper.translateText(session,"of")+" "+adjustedQty+" "+AppHelper.translateText(session,"Units")+" "+AppHelper.translateText(session,"of")+" :"+rs.getString("RawMaterial")+" "+AppHelper.translateText(session,"from")+" "+AppHelper.translateText(session,"Stock")+" "+AppHelper.translateText(session,"Record")+":"+stockId ;
                    AppHelper.logActivity(request,session,db,message);
                    AppHelper.sendNotification(session,db,40,message);
                    rs.refreshRows();
                    session.setHeaderBuffer(session.getMaterialLabel()+" Stock Adjustment of  "+adjustedQty+" Units of :"+rs.getString("RawMaterial")+" from Stock Record:"+stockId+" ");
                    // Writes the stock-units output into innerOutput, which is appended to the
                    // reply after the try block.
                    AppHelper.writeStockUnits(db, session, request,innerOutput);
 
                } catch (SQLException e) {
                    // SQL errors are only logged with the last query; no footer message is set for
                    // them.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());

                } catch (Exception e) {
                    // Validation failures thrown above land here too, so their text is what the
                    // user sees.
                    session.setFooterBuffer(e.getMessage());
                    AppHelper.logDebugMessage(session, (Object) sql);
                }
                AppHelper.appendReply(output, session, innerOutput.toString());
                break;
            case 0:
            default:
                // Takes ID first and falls back to SUID, so the form can be opened from a link or
                // from a repost that carries SUID.
                String stockId= AppHelper.getRequestParam(request, "ID");
                if(AppHelper.isEmptyString(stockId)){
                   stockId= AppHelper.getRequestString(request, "SUID");
                }
                Map params = new HashMap();
                // With no id, StockID is left out of the filter and the first row returned is
                // shown.
                if(AppHelper.isNotEmptyString(stockId)){
                  params.put("StockID",stockId );
                }
                 
                // The form uses permission 102 to decide whether to limit by location, while the
                // submit path uses 130.
                if (!session.isAccessAllowed(102)) {
                         params.put("LocationID", session.getLocationId() + "");
                }
                ResultSetWrapper rs = db.query("SELECT " + DefaultReport.buildRawmStocksQuery(params));
                rs.next();
                // The cost row is rendered only when permission 243 is granted.
                int showCost=0;
                if (session.isAccessAllowed(243)) {
                    showCost=1;
                }

                AppHelper.writeHiddenParams(output, session, scriptName, new String[]{"rpMode", "4"}); 
                AppHelper.appendHtml(output, "<div><table class=\"table table-condensed table-striped\"><tbody>"
                        + "<tr><td>" + session.getSupplierLabel() + "</td><td>" + escapeHtml(rs.getString("Supplier")) + "</td></tr>"
                        + "<tr><td>" + session.getMaterialLabel() + "</td><td>" + escapeHtml(rs.getString("RawMaterial")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translateKey(session, "Units In Stock") + "</td><td>" + AppHelper.formatQuantity(rs.getRoundedDouble("UnitsInStock"), 2) + "</td></tr>"
                       + (showCost==1?"<tr><td>" + AppHelper.translateKey(session, "Unit Cost Price") + "</td><td>" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))+" "+AppHelper.formatQuantity(rs.getRoundedDouble("UnitCostPrice"), 2) + "</td></tr>":"")
                        + "<tr><td>" + session.getWareHouseLabel() + "</td><td>" + escapeHtml(rs.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + session.getOfficeLocationLabel() + "</td><td>" + escapeHtml(rs.getString("OfficeLocation")) + "</td></tr>"     
                        + "</tbody></table>"
                        + "</div>");
                AppHelper.appendHtml(output, "<hr class=\"clear\" width=\"100%\" />");
                // Fills SUID with the record's ID, which the submit path reads back as the stock
                // to adjust.
                AppHelper.appendReadOnlyTextInputWithId(output, session, "SUID",rs.getString("ID"),"Stock ID", scriptName + "_ID"); 
                AppHelper.writeDecimalInputRequired(output,session,"Qty","",AppHelper.translateKey(session,"Quantity to adjust"),true);
                // Radio value 1, checked by default, deducts and value 0 adds, matching the Type
                // test in the submit path.
                AppHelper.appendCategoryPickerWithValue(output, session, "Adjustment Type", "     <input name=\"Type\"   rbig=\"1\" type=\"radio\" value=\"1\" checked />Deduct Specified Qty\n"
                        + "     <br/>     <input name=\"Type\"   rbig=\"1\" type=\"radio\"  value=\"0\"  />Add Specified Qty\n");
                AppHelper.appendTextArea(output,session,"Remarks","",AppHelper.translateKey(session,"Remarks"),null,true,new String[]{"rows","2","maxlength","250"});
                AccountingReport.writeAccountPicker(output,session,db,scriptName,36);
                AppHelper.defaultDataEntryFormFooter(output, session, scriptName);
                break;
        }
        
        // One response call serves every mode, and rpMode is passed along with the output.
        AppHelper.writeResponse(request, response, db, session, AppHelper.translateKey(session,"Do "+session.getMaterialLabel()+"-Stock Adjustments"), output, rpMode);
    }

    // Escapes a value for use inside a single-quoted SQL literal
    private static String escapeSql(String value) {
        // Backslashes are doubled first, so the ones added before quotes are not doubled again;
        // it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // Encodes a plain-text value for output inside HTML
    private static String escapeHtml(String value) {
        // String.valueOf turns a null value into the text "null" rather than failing.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String  getServletInfo() {
        // The same name is passed to the SQL error log in the submit path.
        return "RawM_StockAdj";
    }
}
