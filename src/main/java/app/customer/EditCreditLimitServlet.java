/*
 * Shows one customer record with an edit form for its credit limit, and saves the new limit when
 * the form is posted back. The customer ID comes from the ID parameter and is read once before the
 * mode switch, so both branches use the same value. The default mode loads the record through
 * DefaultReport.buildCustomerQuery and prints its fields. It then emits hidden fields that set
 * rpMode to 5, so submitting the form lands in the save branch. The save branch stores the entered
 * amount as a negative CreditLimit, logs the change and reports the result through the session's
 * header or footer buffer.
 */
package app.customer;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Cust_EditCreditLimit", urlPatterns = {"/Cust_EditCreditLimit","/Cust_EditCreditLimit.jsp"})
public class EditCreditLimitServlet extends BaseServlet {
    
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse res, DbConnector db, SessionSettings settings) {
        
        AppHelper.checkSession(req, res, settings, db);
        // Module access here goes through checkModuleAccess2 with module "205", unlike the other
        // customer pages, which call checkModuleAccess.
        AppHelper.checkModuleAccess2(req, settings, db, "205", true);
        String script = AppHelper.getScriptName(req);
        
        StringBuilder result = new StringBuilder();
        int rpMode = AppHelper.getRpMode(req, "rpMode");
        // Read before the switch because the save branch and the view branch both key on this ID.
        String CorpID = AppHelper.getIdParam(req, "ID");
        
         
        switch (rpMode) {
            
            // no output for these modes
            case 1:
            case 2:
            case 3:
                break;

            // edit submit
            case 4:
            case 5: {
                try {
                    if (false) throw new SQLException();
                    // The CSRF token is checked before any input is read, so a rejected token
                    // skips the update entirely and ends in the generic catch below.
                    AppHelper.checkCsrfToken(req, db, settings);
                    // Only numeric characters of the entry are kept; an entry with none is blank
                    // and is rejected by the next check.
                    String newBal = AppHelper.numericChars(AppHelper.getParamText(req, "NewLimit"));
                    
                    if (AppHelper.isBlank(newBal)) {
                        // A ConnectionException is not an SQLException, so this message reaches
                        // the user through the footer buffer in the generic catch.
                        throw new ConnectionException("New Limit not provided");
                    }
                    // The limit is saved with a minus sign: an entry of 5000 stores CreditLimit =
                    // -5000.
                    String sql = "UPDATE `customers` SET `CreditLimit` = -"+newBal+"" + " WHERE `ID` ="+CorpID+"";
                    db.executeUpdate(sql);
                    
                   db.executeUpdate(sql);
                   
                   // Logging and the success message come after the update, so a failing update
                   // skips both and only the error is reported.
                   AppHelper.recordFormSubmission(req, db, settings);
                   AppHelper.logActivity(req, settings, db,
                           AppHelper.translateWord(settings, "Changed")+" " + AppHelper.translateWord(settings, "Credit") +" "+
                                    AppHelper.translateWord(settings, "Limit") + " "+
                                    AppHelper.translateWord(settings, "for") + " "+
                                    AppHelper.translateWord(settings, settings.getCustomerLabel())+" "+
                                    AppHelper.translateWord(settings,"with") +" ID: "+CorpID+" "+
                                    AppHelper.translateWord(settings,"New") + " "+
                                    AppHelper.translateWord(settings, "Limit")+": -"+newBal+"");
                   
                   // The confirmation repeats the stored negative value, e.g. "Changed to :-5000".
                   settings.setHeaderBuffer("Credit Limit for "+settings.getCustomerLabel()+" with ID: "+CorpID+" has been Changed to :-"+newBal+"");
                   

                } catch (SQLException ex) {
                     // SQL failures are logged together with the last query run, keyed by this
                     // servlet's name from getServletInfo.
                     AppHelper.logSqlErrorNamed(db.getLastQuery(),ex,settings,getServletInfo());
                } catch (Exception ex) {
                	settings.setFooterBuffer(ex.getMessage());
                }
                // The reply is appended in every outcome, so the success text from the header
                // buffer or the error from the footer buffer is shown in the same way.
                AppHelper.appendReply(result, settings, null);
                break;
            }
            // default view-record mode
            default:
                
                Map<String, String> filters = new HashMap<String, String>();
                // Filtering on ID alone targets a single customer; the view reads only the first
                // row returned.
                filters.put("ID", CorpID);
                String sqlTest = DefaultReport.buildCustomerQuery(filters);
                ResultSetWrapper rs7 = db.query("SELECT "+sqlTest);
                
                rs7.next();  
                
                AppHelper.appendString(result, "<table class=\"table table-condensed table-striped\">"
                        + "<tr>"
                        + "<td>"+settings.getCustomerLabel()+"ID:</td>"
                        + "<td><span >   "+AppHelper.escapeHtml(rs7.getString("ID"))+"</span></td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+AppHelper.translate(settings, "Status")+": </td>"
                        + "<td><span >");
                // The status is shown as Enabled only when the field equals 1; any other value
                // displays as Disabled.
                if(AppHelper.equalsInt(rs7.getString("Status"), 1)){AppHelper.appendString(result,"Enabled");}
                else{ AppHelper.appendString(result,"Disabled");}
                AppHelper.appendString(result, "</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+AppHelper.translate(settings, "Title")+": </td>"
                        + "<td><span >   "+AppHelper.escapeHtml(AppHelper.nullToEmpty(rs7.getString("Title")))+"</span> </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+settings.getContactNameLabel()+":</td>"
                        + "<td><span >   "+AppHelper.escapeHtml(rs7.getString("CustName"))+"</span> </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+settings.getCompanyNameLabel()+":</td>"
                        + "<td><span >   "+AppHelper.escapeHtml(rs7.getString("CompanyName"))+"</span> </td>"
                        + "</tr>"                                
                        + "<tr>"
                        + "<td>"+AppHelper.translate(settings, "Gender")+": </td>"
                        + "<td><span >   "+AppHelper.escapeHtml(rs7.getString("Sex"))+"</span> </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+AppHelper.translate(settings, "Address")+": </td>"
                        + "<td><span >   "+AppHelper.escapeHtml(rs7.getString("Address"))+"</span> </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+AppHelper.translate(settings, "State/Region")+": </td>"
                        + "<td><span >   "+AppHelper.escapeHtml(rs7.getString("State_Region"))+"</span> </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+AppHelper.translate(settings, "Country")+": </td>"
                        + "<td><span >  "+AppHelper.escapeHtml(rs7.getString("Country"))+"</span> </td>"
                        + "</tr>"
                        + "\t\t\t\t      <tr>"
                        + "<td>"+AppHelper.translate(settings, "PhoneNumber")+": </td>"
                        + "<td><span >   "+AppHelper.escapeHtml(rs7.getString("PhoneNumber"))+"</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+AppHelper.translate(settings, "MobileNumber")+": </td>"
                        + "<td><span >   "+AppHelper.escapeHtml(rs7.getString("MobileNumber"))+"</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+AppHelper.translate(settings, "Email")+": </td>"
                        + "<td><span >   "+AppHelper.escapeHtml(rs7.getString("Email"))+"</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+settings.getWebsiteLabel()+": </td>"
                        + "<td><span >   "+AppHelper.escapeHtml(rs7.getString("Website"))+"</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>&nbsp;</td>"
                        + "<td>&nbsp;</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+AppHelper.translate(settings, "CreditLimit")+": </td>"
                        + "<td><span >   "+settings.getCurrencyHtmlEntity()+" "+AppHelper.formatAmount(rs7.getRoundedDouble("CreditLimit"))+""
                        + "</span>                        </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+AppHelper.translate(settings, "CurrentBal")+": </td>"
                        + "<td><span >   "+settings.getCurrencyHtmlEntity()+" "+AppHelper.formatAmount(rs7.getRoundedDouble("CurrentBal"))+""
                        + "</span>                        </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+AppHelper.translate(settings, "LastTransDate")+": </td>"
                        + "<td><span >   "+AppHelper.escapeHtml(rs7.getString("LastTransDate"))+"</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+AppHelper.translate(settings, "Date Registered")+": </td>"
                        + "<td><span >   "+AppHelper.escapeHtml(rs7.getString("DateReg"))+"</span>     </td>"
                        + "</tr>"                                
                        + "</table>  \n");     
                
              
                
            // Setting rpMode to 5 in the form routes the post into the save branch above.
            AppHelper.appendHiddenFields(result, settings, script, "rpMode", "5");
            // The ID is taken from the loaded row, not from the request, so the posted form
            // carries the ID the database returned.
            AppHelper.appendHiddenField(result, settings, "ID", rs7.getString("ID"));
            
            // The input is named NewLimit, the parameter the save branch reads, and it is
            // prefilled with the current limit, rounded and formatted.
            AppHelper.appendAmountInput(result, settings, "NewLimit", AppHelper.formatAmount(AppHelper.roundAmount(rs7.getRoundedDouble("CreditLimit"))), settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "New Credit Limit"),true, script, "id",script+"NewLimit");

            
            AppHelper.appendFormFooter(result, settings, script);
             rs7.refreshRows();

                break;
        }
        AppHelper.writeOutput(req, res, db, settings, AppHelper.translate(settings, "Edit Credit Limit for specified")+ " "+settings.getCustomerLabel(), result, rpMode);
    
      }
    
    @Override
    public String getServletInfo() {
        // Matches the @WebServlet name; the save branch also passes it when logging SQL errors.
        return "Cust_EditCreditLimit";
    }
    
}
