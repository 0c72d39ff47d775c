/*
 * Lists the rows of the special_discounts table as an HTML table, one line per row. Each line has
 * an edit link into the SpecialDiscount_Edit page, and an add link below the table opens that page
 * with ID 0. Only the default rpMode builds the table; modes 1 to 5 leave the body empty. Users
 * without access right 35 see only their own location's rows plus those stored with LocationID 0.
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

@WebServlet(name = "SpecialDiscount_Man", urlPatterns = {"/SpecialDiscount_Man","/SpecialDiscount_Man.jsp"})
public class SpecialDiscountMan extends BaseServlet {

    /**
     * Renders the list of special discounts.
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings session) {
      
        AppHelper.setScriptName(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "193", true);

        AppHelper.getScriptName(request);
        StringBuilder strBuff = new StringBuilder();
        int rpMode = AppHelper.getModeParam(request, "rpMode");
        // Modes 1 to 4 fall through to 5's break, so those modes write an empty body.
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
               
                // The always-true "where 1" lets the location clause start with "and" whether or
                // not it is added. For example, a user at location 7 without right 35 gets "where
                // 1 and (LocationID=7 OR LocationID=0)".
                String sql = "select * from `special_discounts` where 1 "
                        +(!session.isAccessAllowed(35)?" and (`LocationID`="+session.getLocationId()+" OR `LocationID`=0)":"")+"  ";
                ResultSetWrapper rs = db.query(sql);
                AppHelper.appendRaw(strBuff,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped  table-hover\"><thead><tr>"
                    +"<th>"+"ID"+"</th><th>"+AppHelper.translateWord(session, "Status")+"</th>"
                    +"<th>"+AppHelper.translateWord(session, "Last Updated")+"</th>"+"<th>"+AppHelper.translateWord(session, "Discount")+"</th>"
                   
                    + "<th>"+AppHelper.translateWord(session, "Description")+"</th>"
                    + "<th>"+session.getOfficeLocationLabel()+"</th><th>"+AppHelper.translateWord(session, "Currency")+"</th>"+"<th>"+
                            AppHelper.translateWord(session,"Min Amount")+"</th>"+"<th>"+AppHelper.translateWord(session, "Start Date")+"</th>"+"<th>"+AppHelper.translateWord(session, "Stop Date")+"</th>"
                    	+"<th>"+AppHelper.translateWord(session, "Start Time")+"</th>"+"<th>"+AppHelper.translateWord(session, "Stop Time")+"</th>"
                    +"</tr></thead><tbody>");
                // The first cell shows a running row number starting at 1 in query order, not the
                // ID. The ID appears only in the edit link.
                int count=0;
                
                while(rs.next()){
                	count++;
                    // A Status of 1 shows the green check and any other value the red cross. A
                    // LocationID of 0 or below shows ALL, and a Currency of -1 shows Any; these
                    // match the defaults the edit page stores for blank inputs. Discount and Desc
                    // are HTML-escaped. Empty start and stop dates fall back to Every Day and
                    // None, and empty times to Every Time and None.
                    AppHelper.appendRaw(strBuff,"<tr><td>" +count+
                    		"<a title=\"Edit Special Discount\" href=\"SpecialDiscount_Edit.jsp?_durl=1&ID="+rs.getString("ID")+"\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                    +"<td>"+((rs.getInt("Status")==1)?"<i class=\"taskicon green fa fa-check \" alt=\"1\"/>":"<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")+"</td>"
                       + "<td>"+AppHelper.formatDateTime(session.timeZoneOffset,session.getDateFormat(),rs.getString("LastUpdate"))+"</td>"
                       + "<td>"+AppHelper.escapeHtml(rs.getString("Discount"))+"</td><td>"+AppHelper.escapeHtml(rs.getString("Desc"))+"</td>" 
                       + "<td>"+((rs.getInt("LocationID")>0)?session.getLocationName(rs.getInt("LocationID")):"ALL")+"</td>" 
                       + "<td>"+((rs.getInt("Currency")>-1)?session.getCurrencyNameAt(rs.getInt("Currency")):"Any")+"</td>" 
                       + "<td>"+rs.getString("MinimumAmount")+"</td>" 
                       + "<td>"+AppHelper.valueOrDefault(AppHelper.formatDisplayDate(session.getDateFormat(), rs.getString("StartDate")),"Every Day")+"</td>"
                       + "<td>"+AppHelper.valueOrDefault(AppHelper.formatDisplayDate(session.getDateFormat(), rs.getString("StopDate")),"None")+"</td>"
                       + "<td>"+AppHelper.valueOrDefault(AppHelper.formatTime12h(rs.getString("StartTime")),"Every Time")+"</td>" 
                       + "<td>"+AppHelper.valueOrDefault(AppHelper.formatTime12h(rs.getString("StopTime")),"None")+"</td>" 
                       + "</tr>");
                }
                AppHelper.appendRaw(strBuff,"</tbody></table></div>");                
                // ID=0 opens the edit page as a new-entry form.
                AppHelper.appendRaw(strBuff,"<p class=\"left\">"
                		+ "<a href=\"SpecialDiscount_Edit.jsp?_durl=1&ID=0\">"+AppHelper.translateWord(session, "Add Special Discount")+"</a></p>");
            }

        }
             
        // This call passes an extra false argument that the edit pages' output call does not.
        AppHelper.writeOutput(request, response, db, session,  AppHelper.translateWord(session, "Manage")+" "+AppHelper.translateWord(session, "Special Discounts"), strBuff, rpMode,false);
        
     
    }

    @Override
    public String getServletInfo() {
        return "SpecialDiscount_Man";
    }

}
