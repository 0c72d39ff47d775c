/*
 * Shows an edit form for one row of the dvoucher table, keyed by the SN column, or writes a
 * submitted form back. The default rpMode loads the row named by the SN parameter, or no row for a
 * new voucher, and emits a form whose hidden rpMode is 5, so submitting it comes back to the save
 * branch. That branch writes the location, status, discount, minimum amount, description, code and
 * ValidTill date with one insert or update. It puts the outcome in the session header or footer
 * buffer, and every mode ends in one writeOutput call.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "SpecialDiscount_Voucher_Edit", urlPatterns = {"/SpecialDiscount_Voucher_Edit","/SpecialDiscount_Voucher_Edit.jsp"})
public class SpecialDiscountVoucherEdit extends BaseServlet {


    /**
     * Renders the discount voucher form, or saves the submitted discount voucher.
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings session) {
        String[] hiddenPair;
        AppHelper.setScriptName(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "193", true);

        String name = AppHelper.getScriptName(request);
        StringBuilder strBuff = new StringBuilder();
        int rpMode = AppHelper.getModeParam(request, "rpMode");
        // Modes 1 and 2 fall through to 3's break with an empty body. Mode 4 falls into the save
        // branch of mode 5.
        switch (rpMode) {
            case 1:
               
            case 2:
         
            case 3:
           
                break;
            case 4:
           
            case 5: //save the submitted record
            {
               try {
                   if (false) throw new SQLException();
				   AppHelper.checkCsrfToken(request, db, session);
                String location = AppHelper
                        .locationFilter(request, session, db);
                // An empty location filter is stored as LocationID 0, which the list page shows as
                // ALL.
                if (location == null || location.isEmpty()) {
                    location = "0";
                }
            
                    // SN is the row key. A value of 0 or absent means a new voucher, which is
                    // always created with status 1 because the form shows no toggle for it.
                    int id = AppHelper.getIntParamValue(request, "SN");
                int status=AppHelper.getIntParamValue(request, "Status");
                if(id==0){
                	status=1;
                }
                 
                String code = AppHelper.getTextParam(
                        request, "Code");
                // Code is stored as given. Only Discount is rejected when empty, before any query
                // is built, so nothing is written.
                String discount = AppHelper.getTextParam(
                        request, "Discount");
                if(AppHelper.isEmptyText(discount)){
                    throw new ConnectionException("Discount value cannot be empty");
                }
                 
               
                int amount=AppHelper.getIntParamValue(request, "MinimumAmount");
                String desc = AppHelper.getTextParam(
                        request, "Desc");
                
                // ValidTill is always quoted in the query below. Unlike the special discount
                // dates, there is no NULL branch.
                String validTill = AppHelper.getDateParam(request, session, "ValidTill");
                String query;
                // For users without access right 35, the update matches only rows of their own
                // location or LocationID 0.
                if (id > 0) {
                     query="update `dvoucher`  set`LocationID`="+location+","
                             +"`Status`="+status+","+"`Discount`='"+discount+"',"
                             +"`MinimumAmount`="+amount+","+"`Desc`='"+desc+"',"
                             +"`Code`='"+code+"',"+"`ValidTill`='"+validTill+"'"
                             +" where `SN`="+id+""+(!session.isAccessAllowed(35)?" and (`LocationID`="+session.getLocationId()+" OR `LocationID`=0)":"");
                } else {
                    query="insert into `dvoucher`  set`LocationID`="+location+","
                            +"`Status`="+status+","+"`Discount`='"+discount+"',"
                            +"`MinimumAmount`="+amount+","+"`Desc`='"+desc+"',"
                            +"`Code`='"+code+"',"+"`ValidTill`='"+validTill+"'";
                }
                db.executeUpdate(query);
                // The generated SN replaces 0 only after an insert, so the log and header name the
                // new voucher.
                if (id == 0) {
                    id = db.fetchLastInsertId();
                }
                AppHelper.recordSubmission(request, db, session);
                AppHelper.logActivity(request, session, db, AppHelper.translate(session, "Updated")+" Discount Voucher "+AppHelper.translate(session, "with") +" SN:" + id);
                session.setHeaderBuffer("Specified  Discount Voucher with SN:" + id
                        + " Updated");
              
            } catch (SQLException e) {
               // SQL failures are logged with the connector's last query. Other failures,
               // including the empty-discount check, go to the footer buffer.
               AppHelper.logSqlError(db.getLastQuery(), e, session, getServletInfo());
            } catch (Exception e) {
                session.setFooterBuffer(e.getMessage());
            }
            
            // Runs whether or not the save succeeded, so the body shows the result message instead
            // of the form.
            AppHelper.appendResult(strBuff, session, null);
            break;
            }
            case 0:
            default:
            {
                ResultSetWrapper rs=null;
	         int tempID = AppHelper.getIntParamValue(request, "SN");
                
                //load the record if an SN was given
                if (tempID > 0) {
                    // Uses the same location restriction as the update; a voucher of another
                    // location reads as not found.
                    String query="SELECT * FROM `dvoucher` where  `SN`=" + tempID+""+(!session.isAccessAllowed(35)?" and (`LocationID`="+session.getLocationId()+" OR `LocationID`=0)":"");
                    rs=db.query(query);
                    // When no row matches, break skips the form, so writeOutput shows only the
                    // footer message.
                    if (!rs.next()) {
                    	 session.setFooterBuffer(AppHelper.translateWord(session, "Record")+"  "+AppHelper.translateWord(session, "not found"));
                      rs.refreshRows();
                        break;
                    }
                }
                // The hidden rpMode of 5 routes the submitted form to the save branch.
                hiddenPair = new String[]{"rpMode", "5"};
                AppHelper.appendHiddenFields(strBuff, session, name,hiddenPair);
               // SN and status are drawn only for existing vouchers. A new form posts neither, so
               // the save sees SN 0.
               if(rs!=null){
	                //display status toggler only in edit mode
	               AppHelper.appendReadOnlyField(strBuff, session,"SN",rs!=null?rs.getString("SN"):"",AppHelper.translateWord(session, "Discount Voucher")+" SN",name+"_SN");
                      AppHelper.appendToggleField(strBuff, session,"Status","1","0",rs!=null?rs.getInt("Status")==1:true,AppHelper.translateWord(session, "Status")+"("+AppHelper.translateWord(session, "enable")+"/"+
                            AppHelper.translateWord(session, "disable")+")",null);
                }
                AppHelper.appendTextField(strBuff, session,"Discount",rs!=null?rs.getString("Discount"):"",AppHelper.translateWord(session, "Discount (direct amount or %)"),10);
                AppHelper.appendTextField(strBuff, session,"Code",rs!=null?rs.getString("Code"):"",AppHelper.translateWord(session,"Code"),10);
                AppHelper.appendTextField(strBuff, session, "Desc",rs!=null?rs.getString("Desc"):"",AppHelper.translateWord(session, "Description"),100);         
               AppHelper.appendLocationSelector(strBuff, session,rs!=null?rs.getString("LocationID"):"",null,"");         
               // Vouchers store no currency, so the amount always uses the session's default
               // currency symbol.
               AppHelper.appendAmountFieldWithOptions(strBuff, session,"MinimumAmount",rs!=null?rs.getRoundedDouble("MinimumAmount"):0.0d,session.getCurrencyHtmlEntity(),AppHelper.translateWord(session,"Minimum Amount"),false,name);            	
               // The stored ValidTill is converted with the session's time zone offset before
               // display; a new voucher starts empty.
               AppHelper.writeDateField(strBuff, session,"ValidTill",rs!=null?AppHelper.convertDateZoneUtc(session.timeZoneOffset, rs.getString("ValidTill"),""):"","", AppHelper.translateWord(session, "Valid Till"), true);
                
                AppHelper.appendFormEnd(strBuff, session, name);
                // refreshRows is called on both exits of this branch once the fields have been
                // read.
                if(rs!=null){
                	rs.refreshRows();
                }
            }

        }
        
        // The single output call for every mode.
        AppHelper.writeOutput(request, response, db, session,  AppHelper.translateWord(session, "Edit")+" "+AppHelper.translateWord(session, "Discount Voucher"), strBuff,rpMode);
        
    }

    @Override
    public String getServletInfo() {
        return "SpecialDiscount_Voucher_Edit";
    }

}
