/*
 * Lists shipping_locations_cost rows as an HTML table, filtered by location, status and name, or
 * renders the search form for those filters. rpMode 1 to 3 builds the query, writing one table row
 * per record plus a total record count. The default mode draws the search box with a location
 * select, a status select and a name field. Modes 4 and 5 leave the body empty, and every path
 * ends in writeOutput.
 */
package app.admin3;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "SF_SLocationView", urlPatterns = {"/SF_SLocationView", "/SF_SLocationView.jsp"})
public class ShippingLocationView extends BaseServlet{

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "254", true);
        final String currentPage = AppHelper.getScriptName(request);
        final StringBuilder out = new StringBuilder();
        final int rpMode = AppHelper.getIntParam(request, "rpMode");
        
        switch(rpMode){
            case 1:
            case 2:
            case 3:
                // A blank result adds no location condition to the query.
                final String currentLocation = AppHelper.locationFilter(request, session, db);
                // An empty string when the parameter is absent, which skips the name filter below.
                final String Name = AppHelper.isNotNullString(AppHelper.getParam(request, "Name")) ? AppHelper.getParamValue(request, "Name") : "";            
                final String Status = AppHelper.isNotNullString(AppHelper.getParam(request, "Status")) ? AppHelper.getParamValue(request, "Status") : "";
                       
                // "where 1" is always true, so each filter can simply be appended with " and ".
                // For example, Status "1" and Name "Port" with no location give "... where 1 and
                // `Status` = '1' and `Name` LIKE '%Port%'".
                String query = "select * from `shipping_locations_cost` where 1 ";
                        
                if(AppHelper.isNotBlank(currentLocation)){
                    query += " and   `LocationID` = '"+currentLocation+"' ";
                }
                if(AppHelper.isNotBlank(Status)){
                    query += " and   `Status` = '"+AppHelper.escapeSql(Status)+"' ";
                }
                if(AppHelper.isNotBlank(Name)){
                    query += " and   `Name` LIKE '%"+AppHelper.escapeSql(Name)+"%' ";
                }

                ResultSetWrapper rs = db.query(query);
                // Incremented once per fetched row and shown in the totals line after the table.
                int count=0;

                 // The header columns must stay in the same order as the cells written for each
                 // row below.
                 AppHelper.appendText(out,"<div " + " class=\"scrolldiv table-responsive\"><table" + " class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                    +"<th st=\"1\">"+"SN" + "</th>"
                    +"<th st=\"0\">"+AppHelper.translate(session, "Status") + "</th>"
                    +"<th st=\"0\">"+session.getOfficeLocationLabel() + "</th>"
                    +"<th st=\"0\">"+AppHelper.translate(session, "Shipping Location") + "</th>"
                    +"<th st=\"0\">"+AppHelper.translate(session, "Cost") + "</th>"
                    +"</tr>" 
                    +"</thead>" +"<tbody>");
                 while(rs.next()){
                   count++;
                   // The SN cell also holds an edit link that opens SF_SLocationEdit.jsp for this
                   // row's SN.
                   AppHelper.appendText(out,"<tr><td>" + rs.getString("SN") + "<a " 
                         + "href=\"SF_SLocationEdit.jsp?_durl=1&SN=" + rs.getString("SN") + "\" " 
                         + "title=\"" + AppHelper.translate(session, "Edit") + " record with ID:" + rs.getString("SN")+ "\"><i class=\"taskicon fa fa-pencil\"/></a></td>" 
                         +"<td>" + (rs.getInt("Status")==1?"<i class=\"taskicon green fa fa-check \" alt=\"1\"/>":"<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")+"</td>"
                         +"<td>"+session.getLocationName(rs.getInt("LocationID"))+"</td>"
                         +"<td>"+AppHelper.escapeHtml(rs.getString("Name"))+"</td>"
                         +"<td>"+rs.getString("Cost")+"</td>"
                         + "</tr>");

                 }
                 AppHelper.appendText(out,"</tbody></table></div>");
                 
                 // The count is converted to double for formatCount, so 12 rows show as the
                 // formatted value of 12.0.
                 AppHelper.appendText(out,AppHelper.totalsHtml(session,
                     AppHelper.translate(session, "Total")+ " "+AppHelper.translate(session, "Records"),
                     AppHelper.formatCount((double)count)
                 ));

                 rs.refreshRows();
            
            break;
                
            // These modes produce no body.
            case 4:
            case 5:
                break;
            default:
                AppHelper.appendSearchBox(out, session, currentPage, new String[0]);       	
                AppHelper.addEmptyLocationSelect(out, session);        
                // "Any" sends an empty value, so no status filter is applied. "Enabled" is
                // preselected when the HideDisabledRecordsinViews setting is 1.
                AppHelper.appendCategoryPickerWithValue(out, session, AppHelper.translate(session, "Status"), "<select class=\"form-control\" name=\"Status\"><option value=\"\">"+AppHelper.translate(session, "Any")+"</option>" 
                        + "     <option value=\"1\" "+(session.getSettingInt("HideDisabledRecordsinViews")==1?"selected":"")+" >"+AppHelper.translate(session,"Enabled") + "</option>" 
                        + "     <option value=\"0\"  >"+AppHelper.translate(session,"Disabled") + "</option>" 
                        + "</select>");
                // Pre-filled with any Name already sent in this request.
                AppHelper.appendTextInput(out, session,"Name", AppHelper.isNotNullString(AppHelper.getParam(request, "Name")) ? AppHelper.getParamValue(request, "Name") : "", AppHelper.translate(session, "Shipping Location"));		
                        
                AppHelper.appendPageFooter(out, session, currentPage );

                break;
        }
        // The title is built from the translated words "View" and "Shipping Location Cost".
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View") + " " + AppHelper.translate(session, "Shipping Location Cost"), out, rpMode);
    }

    // Matches the servlet name in the annotation.
    @Override
    public String getServletInfo() {
        return "SF_SLocationView";
    }
    
}
