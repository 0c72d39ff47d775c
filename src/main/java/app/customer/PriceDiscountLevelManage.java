/*
 * Lists every customer price discount level from `customer_dlevel` in ID order, one table row per
 * level showing its ID, name and rounded percent. Each row has a pencil link to
 * PriceDiscountLevel_Edit for that ID. Add links with ID 0 appear above and below the table. Modes
 * 1 to 5 output an empty body, and every mode ends in writeOutput.
 */
package app.customer;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Manage customer price level reductions
 */
@WebServlet(
    name = "PriceDiscountLevel_Manage",
    urlPatterns = {"/PriceDiscountLevel_Manage", "/PriceDiscountLevel_Manage.jsp"}
)
public class PriceDiscountLevelManage extends BaseServlet {
  
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,DbConnector DB,SessionSettings session) {
        AppHelper.setScriptName(request, response, DB, session);
        // Uses the same module "209" access check as the edit page.
        AppHelper.checkModuleAccess(request, session, DB, "209", true);//permission
        AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();	
                      
        int mode = AppHelper.getIntParam(request,  "rpMode");

        switch(mode) {
             // Only the default mode lists levels; modes 1 to 5 leave the buffer empty.
             case 1:
             case 2:
             case 3:
             case 4:
             case 5:
                       break;
            default:        
                        // ID 0 makes the edit page open an empty form for a new level; the same
                        // link is repeated under the table.
                        AppHelper.appendHtml(sb, "<p class=\"left\"><a href=\"PriceDiscountLevel_Edit.jsp?_durl=1&ID=0\">" + AppHelper.translate(session, "Add") + " " + session.getCustomerLabel() + " " + AppHelper.translate(session, "Price Level Reduction") + "</a></p>");
                        // All levels are read, ordered by ID, with no filter.
                        ResultSetWrapper rs = DB.query("select * from `customer_dlevel`  order by `ID` asc  ");
                        AppHelper.appendHtml(sb, "<table class=\"table table-condensed table-striped\">" +
		        			"<thead><tr><th>ID</th><th>" + AppHelper.translate(session, "Name") + "</th>" +
                                                "<th>" + AppHelper.translate(session, "Percent Reduction") + "</th>" +
		        			"</tr>" +
		        			"</thead><tbody>" + 
		        	"");  
                        
		        int ccount = 0;
                                                            	        	        	    
                        // Each row's pencil link opens the edit page with that row's ID, which
                        // loads it into the form.
                        while(rs.next()) {
                            ccount++;	        	        	        
	        	        AppHelper.appendHtml(sb, "<tr>" +
                                        "<td>" + rs.getString("ID") + "<a title=\""+AppHelper.translate(session, "Edit")+" "+session.getCustomerLabel()+" "+AppHelper.translate(session, "Price Level Reduction")+"\" href=\"PriceDiscountLevel_Edit.jsp?_durl=1&ID="+rs.getString("ID")+"\"><i class=\"taskicon fa fa-pencil\"/></a></td>" +
                                        "<td>" + rs.getString("Name") + "</td>" +
                                        "<td>" +AppHelper.toSafeString(rs.getRoundedFloat("PercentDiscount")) + "</td>" +
                                        "</tr>" + 
	                      "");
	        	    }//end loop
                        AppHelper.appendHtml(sb, "</tbody></table>");
                        AppHelper.appendHtml(sb, "<p class=\"left\"><a href=\"PriceDiscountLevel_Edit.jsp?_durl=1&ID=0\">" + AppHelper.translate(session, "Add") + " " + session.getCustomerLabel() + " " + AppHelper.translate(session, "Price Level Reduction") + "</a></p>");
                        break;
        }
        
        // Runs for every mode, with the table or an empty buffer.
        AppHelper.writeOutput(request, response, DB, session, AppHelper.translate(session, "Manage") + " " + session.getCustomerLabel() + " " + AppHelper.translate(session, "Price Level Reduction"), sb, mode);        
    }

    // The returned name identifies this servlet, matching the name in its annotation.
    @Override
    public String getServletInfo() {
        return "PriceDiscountLevel_Manage";
    }
   

}
