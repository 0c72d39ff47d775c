/*
 * Renders a read-only details page for one supplier, selected by the ID request parameter. For
 * rpMode values 1–5 the body stays empty; for any other value the ID goes into a criteria map,
 * DefaultReport.buildSupplierQuery turns that map into a query, and the first row fills a
 * two-column table. Text values are HTML-escaped, and phone, mobile and email values become SMS or
 * mail links whose query strings are URL-encoded through escUrl. Financial rows appear only with
 * privilege 246, and custom fields follow in a second table.
 */
package app.supplier;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Supp_Details" , urlPatterns = { "/Supp_Details", "/Supp_Details.jsp" })



public class SupplierDetailsServlet extends BaseServlet {

   
  
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        // Holding either module listed in "107,108" is checked before any mode is handled.
        AppHelper.checkModulePrivilege(request, session, db, "107,108", true);


AppHelper.getScriptName(request);

      String ValidScript = "";
        StringBuilder buffer = new StringBuilder();
        ResultSetWrapper rs;
      final int rpMode = AppHelper.getIntParam(request, "rpMode");
       Map<String, String> criteria = new HashMap();
       
       
        switch (rpMode) {
            case 1:
      case 2:     
      case 3: 
      case 4: 
                case 5:   
                   // Modes 1–5 produce an empty body, and the details appear only in the default
                   // branch.
                   break;


      default: {
    
                 // The raw ID is passed under the "ID" key, and buildSupplierQuery turns the map
                 // into the text that follows "SELECT".
                 String supplierId =  AppHelper.getParamValue(request, "ID");
         criteria.put("ID", supplierId);
         
     
                    
        
       rs = db.query("SELECT "+DefaultReport.buildSupplierQuery(criteria));
       // Only the first row is used for every field rendered below.
       rs.next();
       
     AppHelper.appendHtml(buffer,    "<table class=\"table table-condensed table-striped\"><tr>"+
"    <td>ID:</td>"+
"    <td><span >   "+rs.getString("ID")+"</span></td>"+
    "</tr>");
 // The location row is shown only when suppliers are attached to locations, and it is labelled
 // with the session's office-location label.
 if (session.getSettingInt("SupplierAttachedToLocation") == 1)
    AppHelper.appendHtml(buffer,   "<tr>"+
"    <td>"+session.getOfficeLocationLabel()+" ID:</td>"+
"    <td><span >   "+rs.getString("LocationID")+"</span></td>"+
"</tr>");
     
AppHelper.appendHtml(buffer,   "<tr>"+
"    <td>"+ AppHelper.translate(session,"Status") + ": </td>"+
"    <td><span >");
 // Only a Status equal to 1 shows "Enabled", and any other value shows "Disabled".
 if (AppHelper.equalsInt(rs.getString("Status"),1)) {
                             AppHelper.appendHtml(buffer,"Enabled");
                        } else {
                               AppHelper.appendHtml(buffer,"Disabled");
                        }
      


AppHelper.appendHtml(buffer,"</span>"+
"     </td></tr><tr>"+
"    <td>"+AppHelper.translate(session,"Contact Name")+ ": </td>"+
"    <td><span >   "+ AppHelper.escapeHtml(rs.getString("ContactName"))+"</span> </td>"+
"</tr>"+
"<tr>"+
"    <td>"+AppHelper.translate(session,"Company Name")+": </td>"+
"    <td><span >   "+AppHelper.escapeHtml(rs.getString("CompanyName"))+"</span> </td>"+
"</tr>"+
"<tr>"+
"    <td>"+AppHelper.translate(session,"Address") +": </td>"+
"    <td><span >   "+AppHelper.escapeHtml(rs.getString("Address"))+"</span> </td>"+
"</tr>"+
"<tr>"+
"    <td>"+AppHelper.translate(session,"State/Region") +": </td>"+
"    <td><span >   "+AppHelper.escapeHtml(rs.getString("State_Region"))+"</span> </td>"+
"</tr>"+
"<tr>"+
"    <td>"+AppHelper.translate(session,"Country") +": </td>"+
"    <td><span >  "+AppHelper.escapeHtml(rs.getString("Country"))+"</span> </td>"+
"</tr>"+
"				      <tr>"+
"    <td>"+ AppHelper.translate(session,"Phone Number") +": </td>"+
"    <td><span >"+(!rs.getString("PhoneNumber").isEmpty()? "<a href=\"User_SMS.jsp?To="+escUrl(rs.getString("PhoneNumber"))+"\" title=\"Send SMS\">"+AppHelper.escapeHtml(rs.getString("PhoneNumber"))+"</a>":"")+"</span>"+
"     </td>"+
"</tr>"+
"<tr>"+
"    <td>"+AppHelper.translate(session,"Mobile Number") +": </td>"+
"    <td><span >"+(!rs.getString("MobileNumber").isEmpty()? "<a href=\"User_SMS.jsp?To="+escUrl(rs.getString("MobileNumber"))+"\" title=\"Send SMS\">"+AppHelper.escapeHtml(rs.getString("MobileNumber"))+"</a>":"")+"</span>"+
"     </td>"+
"</tr>"+
"<tr>"+
"    <td>"+ AppHelper.translate(session,"Email") +": </td>"+
"    <td><span >  "+(!rs.getString("Email").isEmpty()? "<a href=\"User_Mail.jsp?To="+escUrl(rs.getString("Email"))+"\" title=\"Send Email\">"+AppHelper.escapeHtml(rs.getString("Email"))+"</a>":"")+"</span>"+
"     </td>"+
"</tr>"+
"<tr>"+
"    <td>"+ AppHelper.translate(session,"Website") +": </td>"+
"    <td><span >   "+AppHelper.escapeHtml(rs.getString("Website"))+"</span>"+
"     </td>"+
"</tr>"+
"<tr>"+
"    <td>&nbsp;</td>"+
"    <td>&nbsp;</td>"+
"</tr>");
// Here the privilege check is called with false and its boolean result decides the output: without
// privilege 246, the credit limit, balance and last-transaction rows are replaced by an empty
// string.
AppHelper.appendHtml(buffer, (AppHelper.checkModulePrivilege(request, session, db, "246", false)?        
        "<tr>"+
"    <td>"+AppHelper.translate(session,"Credit Limit") + ": </td>"+
"    <td><span >   "+AppHelper.formatAmount(rs.getRoundedDouble("CreditLimit"),session.getCurrencyHtmlEntity())+"</span>"+
"                        </td>"+
"</tr>"+
"<tr>"+
"    <td>"+AppHelper.translate(session,"Current Balance") + ": </td>"+
"    <td><span >   "+ AppHelper.formatAmount(rs.getRoundedDouble("SCurrentBal"),session.getCurrencyHtmlEntity())+"</span>"+
"                        </td>"+
"</tr>"+
"<tr>"+
"    <td>"+AppHelper.translate(session,"Last Transaction Date") + ": </td>"+
"    <td><span >   "+rs.getString("LastTransDate")+"</span>"+
"     </td>"+
"</tr>":""));
AppHelper.appendHtml(buffer, "<tr>"+
"    <td>"+AppHelper.translate(session,"Date Registered") + ": </td>"+
"    <td><span >   "+rs.getString("DateReg")+"</span>"+
"     </td>"+
"</tr>"+
"</table>  \n"+
"<h3 class=\"underline\">"+AppHelper.translate(session,"Additional Information")+"</h3>"+
"     <table class=\"table table-condensed table-striped\" >");

    // The custom fields are rendered in mode 3 from the same result row, inside the "Additional
    // Information" table.
    AppHelper.renderCustomFieldsForTable("suppliers", 3, rs, request, buffer, session, db);

    
        AppHelper.appendHtml(buffer,    "     </table>        ");
        
                        // refreshRows is called only after every read from rs has finished.
                        rs.refreshRows();
                        break;   
         }}
        
AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session,session.getSupplierLabel()+"'s Details"), buffer, rpMode);
    }

 
    // Form-encodes the value as UTF-8, so spaces become '+' and '+' becomes %2B; for example "+254
    // 700" gives "%2B254+700".
    private static String escUrl(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Override
    public String getServletInfo() {
        return "Supp_Details";
    }

}
