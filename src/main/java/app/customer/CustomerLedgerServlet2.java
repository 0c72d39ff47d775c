/*
 * Builds the general customer ledger report, or the form that requests it when no report mode is
 * given. Report modes 1, 2, 3 and 8 select active customers, narrowed by balance sign and by
 * owning user when the session lacks access right 80. For each customer row, the inherited
 * writeCustomerSummary or writeLedgerRows appends that customer's output to a shared
 * StringBuilder. Modes 4 and 5 add nothing. Every mode ends in AppHelper.writeOutput, which
 * receives the builder and the mode.
 */
package app.customer;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Cust_LedgerGeneral", urlPatterns = {"/Cust_LedgerGeneral", "/Cust_LedgerGeneral.jsp"})
public class CustomerLedgerServlet2 extends CustomerLedgerServlet {
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse res, DbConnector db, SessionSettings settings) {
        // The session and module checks run before any request parameter is read, so every branch
        // below starts from an already checked session.
        AppHelper.checkSession(req, res, settings, db);
        AppHelper.checkModuleAccess(req, settings, db, "5", true);
        String script = AppHelper.getScriptName(req);

        StringBuilder b = new StringBuilder();
        String sqlRaw = "";
        String sqlAct = "";
        String beginDate = "";
        String endDate = "";
        // The mode chooses one of three paths: 1, 2, 3 and 8 produce the report; 4 and 5 write
        // nothing; any other value draws the request form.
        int rpMode = AppHelper.getRpMode(req, "rpMode");
        switch (rpMode) {
            // report output: 1 HTML table, 2 XML, 3 JSON, 8 CSV
            case 1:
            case 2:
            case 3:
            case 8:
            {
                // The dates are set only in report modes; the form branch leaves them empty, since
                // it never reads them.
                beginDate = AppHelper.startDate(req, settings);
                endDate = AppHelper.stopDate(req, settings);
                int status = AppHelper.getIntParam(req, "CustomerBalType");
                int repType = AppHelper.getIntParam(req, "LedgerType");
                Map<String, String> filters = new HashMap<String, String>();
                // Only customers with Status 1 are listed, whatever the form asked for.
                filters.put("Status", "1");
                
                // These values match the form's Balance Type options: 2 keeps positive balances, 1
                // keeps negative ones, and 0 or any other value adds no balance filter.
                if(status==2){filters.put("CurrentBal", ">0");}
                if(status==1){filters.put("CurrentBal", "<0");}
                // Without access right 80, the list is limited to customers tied to the current
                // user's ID.
                if(!settings.isAccessAllowed(80))
                {
                    filters.put("UserID", ""+settings.getUserId()+"");
                }
                String sqlTest = DefaultReport.buildCustomerQuery(filters);
                
                // The builder's text is prefixed with "SELECT" here, so buildCustomerQuery is
                // expected to return the query without that keyword.
                ResultSetWrapper rs8 = db.query("SELECT "+sqlTest);    
                                
                // Only the summary layout (LedgerType 0) writes a shared header; the detailed
                // ledger relies entirely on writeLedgerRows for its markup.
                if (repType==0){
                if(rpMode==1  ){
                    AppHelper.appendString(b,
                             "<div class=\"clearfix mb10\">" + AppHelper.translate(settings, "Duration of time") + ": "+beginDate+"  TO  "+endDate+"</div>"
                            + "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th st=\"1\">" + AppHelper.translate(settings, "ID") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Name") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(settings, "Opening Balance") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(settings, settings.getInvoiceLabel()) + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(settings, "Receipts") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(settings, "Credit " + settings.getFundNoteLabel()) + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(settings, "Debit " + settings.getFundNoteLabel()) + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(settings, "Payment Voucher") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(settings, "Closing Balance") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if(rpMode==2  ){
                    AppHelper.appendString(b, "<data>");
                } 
                if(rpMode==3  ){
                    AppHelper.appendString(b, "{\"status\":\"1\",\"records\":[");
                } 
                // CSV gets a header row here but no closing text below, because a CSV file needs
                // no terminator.
                if(rpMode==8  ){
                    AppHelper.appendString(b, "ID,Name,Opening Balance,"+settings.getInvoiceLabel()+",Receipts"
                            +",Credit "+ settings.getFundNoteLabel()+",Debit "+settings.getFundNoteLabel()+",Payment Voucher"+",Closing Balance"+"");
                    AppHelper.appendString(b,"\n");         //append end of row
                }  }
               int rows=0;
               while(rs8.next()){                   
                    rows++;
                    if (repType==0){
                    // The display name joins company and contact, so company "Acme" with contact
                    // "Jo Bell" is passed as "Acme/Jo Bell".
                    writeCustomerSummary(db,settings,b, rpMode,  rs8.getString("ID"), rs8.getString("CompanyName")+"/"+rs8.getString("CustName"), beginDate, endDate);
                    }else{
                    // Detailed mode hands each customer ID and the date range to writeLedgerRows,
                    // which writes that customer's own ledger lines into the same builder.
                    writeLedgerRows(db, settings, b, rpMode, rs8.getString("ID"), beginDate, endDate,0,false,false,true);
                    }
                }
               
                  if (repType==0){  
                if(rpMode==1  ){
                    AppHelper.appendString(b, "</tbody></table></div>");
                 }
                if(rpMode==2  ){
                    AppHelper.appendString(b, "</data>");
                }
                if(rpMode==3  ){
                    // The empty object before the closing bracket means the records array always
                    // has at least one element, even when no customer matched.
                    AppHelper.appendString(b, "{}]}");
                }
                  }
             
                
                break;
            }
            case 4:
            case 5:
                break;
            // default view-record mode
            default:
                 
                 // The form fields are named CustomerBalType and LedgerType, the same names the
                 // report branch reads with getIntParam.
                 AppHelper.appendFormStart(b, settings, script, new String[0]);
                 AppHelper.appendEmptyDateRange(b, settings);
                 AppHelper.appendCategoryPickerWithValue(b, settings, AppHelper.translate(settings, "Balance Type"), "<select class=\"form-control\"  name=\"CustomerBalType\"  >"
                   +"<option value='0'>" + AppHelper.translate(settings, "All") + "</option>"
                    + "<option value='1' >" +AppHelper.translate(settings, "Current Debtors")+"</option>"
                 + "<option value='2' >" +AppHelper.translate(settings, "Current Creditors")+"</option>"
                 + "</select> ");
                 AppHelper.appendCategoryPickerWithValue(b, settings, AppHelper.translate(settings, "Ledger Type"), "<select class=\"form-control\"  name=\"LedgerType\"  >"
                   +"<option value='0' >" + AppHelper.translate(settings, "Transaction Summary") + "</option>"
                    + "<option value='1' >" +AppHelper.translate(settings, "Detailed Ledger")+"</option>"
                 + "</select> ");
                     
                 AppHelper.appendString(b, "<div class=\"callout callout-info\"><p>"+AppHelper.translate(settings, "This report could be very long , bulky and takes time to prepare.")+"</p>"
                         + "</div>");
                
                AppHelper.writeFormFooter(b, settings, script, 4);

              
                break;
        }
        // The title is built from the configured customer label, so it follows renamed customer
        // terminology.
        AppHelper.writeOutput(req, res, db, settings, "General "+settings.getCustomerLabel()+"'s " + AppHelper.translate(settings, "Ledger"), b, rpMode);

    }

    /**
     * Returns a short description of the servlet.
     */
    @Override
    public String getServletInfo() {
        // Returns the same name as the @WebServlet annotation.
        return "Cust_LedgerGeneral";
    }
}
