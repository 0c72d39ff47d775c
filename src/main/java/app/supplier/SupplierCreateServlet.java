/*
 * Shows the supplier registration form and inserts a new supplier when that form is posted back.
 * The rpMode request parameter picks the branch: 4 or 5 validates the fields, inserts a
 * `suppliers` row and a `suppliers_cust` row keyed by the new ID, logs the activity and sets a
 * header message, while 1–3 add nothing and any other value builds the two-tab form. The form
 * carries a hidden rpMode of 4, so submitting it leads back into the insert branch. Every branch
 * ends in the same writeOutput call, which is given the shared buffer.
 */
package app.supplier;

import app.db.DbConnector;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Supp_Create" , urlPatterns = { "/Supp_Create", "/Supp_Create.jsp"})




 public class SupplierCreateServlet extends BaseServlet {

   
  
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // Both access checks run before the switch, so every mode, including the form display, is
        // gated by module 107.
        AppHelper.checkSession(request, response, session, db);
       AppHelper.checkModuleAccess(request, session, db, "107", true);
        
        
     final String scriptName = AppHelper.getScriptName(request);
        String ValidScript = "";

//create necessary auxiliary objects
        StringBuilder buffer = new StringBuilder();


                
        // The form branch writes rpMode 4 as a hidden field, so 4 is the value a normal submission
        // sends back.
        final int rpMode = AppHelper.getIntParam(request, "rpMode");
        
       


        switch (rpMode) {
            case 1:
     case 2:   
     case 3:   

                // Modes 1–3 leave the buffer empty, so writeOutput is called with no body content.
                break;

          
            case 4:
          case 5:      
try{
    if (false) throw new SQLException();
    
    // Request preparation and the record-limit check on `suppliers` both run before any field is
    // read or inserted.
    AppHelper.prepareRequest(request, db, session);
    AppHelper.checkRecordLimit(db, session, "`suppliers`", session.getSupplierLabel());
// The length limits match the form's maxlength attributes (CompanyName 150, State_Region 20,
// Website 40). Country is read without a limit and is passed through escapeSqlString at the
// insert.
String ContactName=AppHelper.getLimitedParam(request, "ContactName", 50); 
String CompanyName=AppHelper.getLimitedParam(request, "CompanyName", 150); 
String Address=AppHelper.getLimitedParam(request, "Address", 150); 
String State_Region=AppHelper.getLimitedParam(request, "State_Region", 20);
String Country=AppHelper.getParam(request, "Country");
String PhoneNumber=AppHelper.getLimitedParam(request, "PhoneNumber", 20);
String MobileNumber=AppHelper.getLimitedParam(request, "MobileNumber", 20);
String Email=AppHelper.getLimitedParam(request, "Email", 40);

String Website=AppHelper.getLimitedParam(request, "Website", 40);
int SGLAM=AppHelper.readIntParam(request, "SGLAM");
// At least one of ContactName and CompanyName is needed, and both State_Region and Address are
// needed. For example, a blank ContactName with CompanyName "Acme", State_Region "North" and
// Address "1 Road" passes, but a blank Address throws, and the generic catch below shows the
// message in the footer.
if((AppHelper.isBlank(ContactName) && AppHelper.isBlank(CompanyName))||(AppHelper.isBlank(State_Region))||(AppHelper.isBlank(Address)))throw new ConnectionException("Either Contact Name or Company Name, or State_Region or Address not provided");


 // "1" is the location used when suppliers are not attached to locations.
 String LocationID="1";

 

// With the setting on, the request's location filter wins, and a blank result falls back to the
// session's own location ID.
if (session.getSettingInt("SupplierAttachedToLocation") == 1) {
         LocationID=AppHelper.locationFilter(request, session, db) ;
          if(AppHelper.isBlank(LocationID))
         LocationID=session.getLocationId()+"";
     }


   // `ID` is set to NULL so the database assigns it. Every new supplier starts with Status 1 and
   // DateReg set to the insert time.
   db.executeUpdate("INSERT INTO `suppliers` set `ID`=NULL "+
           ",`ContactName`= '"+ContactName+"'"+ 
           ",`Address`= '"+Address+"'"+
           ",`State_Region`= '"+State_Region+"'"+
           ",`Country`= '"+AppHelper.escapeSqlString(Country)+"'"+ 
           ",`CompanyName`= '"+CompanyName+"'"+  
           ",`PhoneNumber`= '"+PhoneNumber+"'"+
           ",`MobileNumber`= '"+MobileNumber+"'"+ 
           ",`Email`= '"+Email+"'"+
           ",`Website`= '"+Website+"'"+
           ",`DateReg`= CURRENT_TIMESTAMP" +
           ",`Status`=  1"+ 
           ",`LocationID`='"+LocationID+"'"+ 
           ",`SGLAM`='"+SGLAM+"'"  
           
           );
    // This must directly follow the supplier insert so that the ID refers to the row just created,
    // and it is then used as the `__ID` key of the custom-field row.
    int inputid = db.fetchLastInsertId();
    
     db.executeUpdate("INSERT INTO `suppliers_cust` (`__ID`) values ("+inputid+" )");// create empty storage space for supplier info
    String QueryVar = "update `suppliers_cust`  set ";
    // The SET clause is built from the request's custom-field values for "suppliers", and the
    // buffer is passed in as well. When it comes back blank, the update below is skipped and the
    // row from the previous insert stays empty.
    String updateClause= AppHelper.buildCustomFieldClause("suppliers",-2,null,request,buffer,session,db);
    String Query = QueryVar+updateClause+" where `__ID`="+inputid;
    if(AppHelper.isNotBlank(updateClause))  //skip if no info
    db.executeUpdate(Query);
   AppHelper.recordSubmission(request, db, session);
    
           AppHelper.logActivity(request, session, db, AppHelper.translateForLog(session,"Registered")+" "+AppHelper.translateForLog(session,session.getSupplierLabel())+" "+AppHelper.translateForLog(session,"with") + " ID:" + inputid); 
                        // The header message also carries a script that refreshes the
                        // supplierpicker popup, so an open picker lists the new supplier.
                        session.setHeaderBuffer(session.getSupplierLabel() +" account with ID: " + inputid + "  registered" + "<script> pU.refreshPop('supplierpicker');</script>");            
       

       
} catch (SQLException loginex) {
            // SQL errors are logged with the last executed query and this servlet's name from
            // getServletInfo.
            AppHelper.logSqlErrorNamed(db.getLastQuery(),loginex, session, getServletInfo());
            } catch (Exception loginex) {
               // Every other exception, including the validation ConnectionException, is shown to
               // the user through the footer buffer instead.
               session.setFooterBuffer(loginex.getMessage());
            }
// The reply is appended after both success and failure.
AppHelper.appendReply(buffer, session, null);
  break;
                       default:  
        
     
     // The import link is shown only to the user whose ID is 1.
     AppHelper.appendHtml(buffer,"" + (session.getUserId() == 1?
"<p class=\"left\">  <a    href=\"Supp_Create_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>       Import Data </a>        </p> ":""));
AppHelper.writeHiddenParams(buffer, session, scriptName, new String[] {"rpMode", "4"});
        
 

// The tab and pane IDs are prefixed with the script name, so the anchors stay unique per script.
AppHelper.appendHtml(buffer,"<div id=\"" + scriptName+"tabul\" class=\"nav-tabs-custom\">"+
                "<ul  class=\"nav nav-tabs\">"+
                "<li class=\"active\"><a href=\"#" + scriptName+"tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>"+AppHelper.translate(session,"Main Info")+"</span></a></li>"+
                "<li><a href=\"#" + scriptName+"tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"+AppHelper.translate(session,"Additional Info")+"</span></a></li> "+
                "</ul> "+
                  "<div class=\"tab-content\">"+   ""  );


 
    
    // First Tab
    
    
AppHelper.appendHtml(buffer,"     <div id=\"" + scriptName+"tab1\" class=\"tab-pane active\">");


 // The location selector appears only under the same setting that the insert branch checks.
 if (session.getSettingInt("SupplierAttachedToLocation") == 1) 
AppHelper.appendEmptyLocationSelect(buffer, session);

AppHelper.appendTextField(buffer, session, "ContactName", "", AppHelper.translate(session,"Contact Name"));

AppHelper.appendTextFieldMax(buffer, session, "CompanyName", "", AppHelper.translate(session,"Company Name"),150);

AppHelper.appendTextAreaField(buffer, session, "Address", "", AppHelper.translate(session,"Address"),null, true, new String[]{"rows","3","maxlength","150"});

AppHelper.appendTextFieldMax(buffer, session, "State_Region", "", AppHelper.translate(session,"State/Region"),20);

AppHelper.addCountrySelect(buffer, session);

AppHelper.appendMobileField(buffer, session, "MobileNumber", "", AppHelper.translate(session,"Mobile Number"));

AppHelper.appendTextInputMaxLength(buffer, session, "PhoneNumber", "", AppHelper.translate(session,"Phone Number"),20);

AppHelper.appendEmailField(buffer, session, "Email", "", AppHelper.translate(session,"Email"));

AppHelper.appendTextInputMaxLength(buffer, session, "Website", "", AppHelper.translate(session,"Website"),40);



// The SGLAM account picker is rendered only with accrual accounting on.
if(session.getSettingInt("AccrualAccounting")==1){

AppHelper.appendAccountPicker(buffer, session, "accountpicker", "SGLAM", AppHelper.translate(session,"Mapped General Ledger Account"));

    }
 AppHelper.appendHtml(buffer,"       </div><div id=\"" + scriptName+"tab2\" class=\"tab-pane\"> ");
 // The second tab holds the custom fields for `suppliers`, rendered with mode 1 and no existing
 // row.
 AppHelper.renderCustomFieldsForTable("suppliers", 1, null, request, buffer, session, db);
 AppHelper.appendHtml(buffer,"</div></div></div>");
 AppHelper.writeFormFooter(buffer, session, scriptName);                   
                      
               
   







                        break;

}

 AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session,"Register "+session.getSupplierLabel()), buffer, rpMode);

    }

 
    @Override
    public String getServletInfo() {
        // This name is also what the insert branch passes to logSqlErrorNamed.
        return "Supp_Create";
    }

}
