/*
 * Lists the rows of the dvoucher table as an HTML table with an edit link per row into
 * SpecialDiscount_Voucher_Edit, plus an add link that opens that page with SN 0. Only the default
 * rpMode builds the table; modes 1 to 5 leave the body empty. Users without access right 35 see
 * only their own location's vouchers plus those stored with LocationID 0.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "SpecialDiscount_Voucher_Man", urlPatterns = {"/SpecialDiscount_Voucher_Man","/SpecialDiscount_Voucher_Man.jsp"})
public class SpecialDiscountVoucherMan extends BaseServlet {

    /**
     * Renders the list of discount vouchers.
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings session) {
      
        AppHelper.setScriptName(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "193", true);

        AppHelper.getScriptName(request);
        StringBuilder strBuff = new StringBuilder();
        int rpMode = AppHelper.getModeParam(request, "rpMode");
        // Modes 1 to 4 fall through to 5's break and write an empty body.
        switch (rpMode) {
            case 1:
               
            case 2:
         
            case 3:
           
            case 4:
           
            case 5:
                break;
            case 0:
            default:
            {
               
            	// The always-true "where 1" lets the optional location clause begin with "and".
            	String sql = "select * from `dvoucher` where 1 "
                        +(!session.isAccessAllowed(35)?" and (`LocationID`="+session.getLocationId()+" OR `LocationID`=0)":"")+"  ";
                ResultSetWrapper rs = db.query(sql);
                AppHelper.appendRaw(strBuff,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped  table-hover\"><thead><tr>"
                    +"<th>"+"SN"+"</th><th>"+AppHelper.translateWord(session, "Status")+"</th>"
                    +"<th>"+AppHelper.translateWord(session, "Valid Till")+"</th>"+"<th>"+AppHelper.translateWord(session, "Code")+"</th>"
                   
                    +"<th>"+AppHelper.translateWord(session, "Discount")+"</th>"
                    +"<th>"+AppHelper.translateWord(session,"Min Amount")+"</th>"
                    + "<th>"+session.getOfficeLocationLabel()+"</th>"+"<th>"+AppHelper.translateWord(session, "Description")+"</th>"
                    +"</tr></thead><tbody>");
                // A running row number from 1 in query order is shown; the SN itself appears only
                // in the edit link.
                int count=0;
                
                while(rs.next()){
                	count++;
                    // ValidTill is formatted with the session's time zone offset and date format.
                    // A Status of 1 shows the green check, and anything else shows the red cross.
                    // Code, Discount and Desc are HTML-escaped, and a LocationID of 0 or below
                    // shows ALL.
                    AppHelper.appendRaw(strBuff,"<tr><td>" +count+
                    		"<a title=\"Edit Discount Voucher\" href=\"SpecialDiscount_Voucher_Edit.jsp?_durl=1&SN="+rs.getString("SN")+"\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                    +"<td>"+((rs.getInt("Status")==1)?"<i class=\"taskicon green fa fa-check \" alt=\"1\"/>":"<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")+"</td>"
                       + "<td>"+AppHelper.formatDateValue(session.timeZoneOffset,session.getDateFormat(), rs.getString("ValidTill"))+"</td>"
                       + "<td>"+AppHelper.escapeHtml(rs.getString("Code"))+"</td>" 
                       + "<td>"+AppHelper.escapeHtml(rs.getString("Discount"))+"</td>" 
                       + "<td>"+rs.getString("MinimumAmount")+"</td>"
                       + "<td>"+((rs.getInt("LocationID")>0)?session.getLocationName(rs.getInt("LocationID")):"ALL")+"</td>"
                       +"<td>"+AppHelper.escapeHtml(rs.getString("Desc"))+"</td>" 
                       + "</tr>");
                }
                AppHelper.appendRaw(strBuff,"</tbody></table></div>");                
                // SN=0 opens the edit page as a new-voucher form.
                AppHelper.appendRaw(strBuff,"<p class=\"left\">"
                		+ "<a href=\"SpecialDiscount_Voucher_Edit.jsp?_durl=1&SN=0\">"+AppHelper.translateWord(session, "Add Discount Voucher")+"</a></p>");
            }

        }
             
        AppHelper.writeOutput(request, response, db, session,  AppHelper.translateWord(session, "Manage")+" "+AppHelper.translateWord(session, "Discount Vouchers"), strBuff, rpMode,false);
        
     
    }

    @Override
    public String getServletInfo() {
        return "SpecialDiscount_Voucher_Man";
    }

}
