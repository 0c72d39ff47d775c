/*
 * Saves edits to an existing customer record posted as form fields; it renders no form of its own,
 * and any mode other than 4 or 5 produces empty output. The save path checks the CSRF token and
 * reads each field with a length cap. It then applies the required-field and uniqueness rules that
 * the session settings switch on, and only after that updates the customers row. Custom fields go
 * to customers_cust in a second update. A failure there is ignored, while any earlier failure
 * stops the save and is reported through the footer buffer.
 */
package app.customer;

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

@WebServlet(name = "Cust_Edit_API", urlPatterns = {"/Cust_Edit_API","/Cust_Edit_API.jsp"})
public class EditCustomerApiServlet extends BaseServlet {
    
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse res, DbConnector db, SessionSettings settings) {
        
        AppHelper.checkSession(req, res, settings, db);
        AppHelper.checkModuleAccess(req, settings, db, "49", true);
        String script = AppHelper.getScriptName(req);
        
        StringBuilder result = new StringBuilder();
        int rpMode = AppHelper.getRpMode(req, "rpMode");
        
         
        switch (rpMode) {
            // edit submit
            case 4:
            case 5: {
                try {
                    if (false) throw new SQLException();
                	 AppHelper.checkCsrfToken(req, db, settings);
                	 
                	// An ID that is missing or reads as 0 is rejected below before anything else
                	// is checked.
                	int customerID = AppHelper.getIntParam(req, "ID");
                    String title = AppHelper.getLimitedParam(req, "Title", 20);
                    String CustName = AppHelper.getLimitedParam(req,"FirstName", 20);
                    String MidName = AppHelper.getLimitedParam(req,"MiddleName", 20);
                    String LastName = AppHelper.getLimitedParam(req,"LastName", 20);
                    String companyName = AppHelper.getLimitedParam(req,"CompanyName", 150);
                    if(companyName==null){companyName="";}
                    String address = AppHelper.getLimitedParam(req,"Address", 250);
                    String state = AppHelper.getLimitedParam(req,"State_Region", 20);
                    // The caps follow the field lengths, e.g. Country keeps at most 3 characters,
                    // so "Nigeria" would arrive shortened.
                    String country = AppHelper.getLimitedParam(req,"Country", 3);
                    String phoneNum = AppHelper.getLimitedParam(req,"PhoneNumber", 20);
                    String mobileNum = AppHelper.getLimitedParam(req,"MobileNumber", 20);
                    String email = AppHelper.getLimitedParam(req,"Email", 40);
                    String website = AppHelper.getLimitedParam(req,"Website", 40);
                    
                   

                    // Checks run in a fixed order and the first one that fails throws, so the user
                    // sees a single message per attempt.
                    if (customerID == 0) {
                        throw new ConnectionException(settings.getCustomerLabel()+" reference number was not provided");
                    }
                    if (AppHelper.isBlank(CustName)) {
                        throw new ConnectionException(settings.getContactNameLabel()+" not provided");
                    }
                    // Each optional rule applies only when its setting equals exactly 1; any other
                    // value turns the rule off.
                    if (settings.getSettingInt("CustomerCoyNameCompulsory") == 1 ) {
                        if(AppHelper.isBlank(companyName)) {throw new ConnectionException(settings.getCompanyNameLabel()+" not provided");}
                    }
                    if (settings.getSettingInt("CustomerMobileNumberCompulsory") == 1 ) {
                        if(AppHelper.isBlank(mobileNum)) {throw new ConnectionException("Mobile Number not provided");}
                    }
                    // This length rule comes after the blank check, so an empty number is reported
                    // as missing rather than too short; "0801234567", with 10 characters, fails
                    // here.
                    if (settings.getSettingInt("CustomerMobileNumberCompulsory") == 1 ) {
                        if(mobileNum.length()<11) {throw new ConnectionException("Mobile Number not correctly provided");}
                    }
                    if (settings.getSettingInt("CustomerEmailCompulsory") == 1 ) {
                        if(AppHelper.isBlank(email)) {throw new ConnectionException("Email address not provided");}
                    }
                     // A title sent as the literal text "null", in any letter case, is stored as
                     // empty.
                     if(title==null||title.equalsIgnoreCase("null")){title="";}
                    if(CustName==null){CustName="";}
                    if(MidName==null){MidName="";}
                    if(LastName==null){LastName="";}
                    // Each uniqueness query leaves out the record being edited (ID != customerID),
                    // so saving a customer with its own unchanged number, email or company name
                    // passes.
                    if (settings.getSettingInt("UniqueMobileNumbers") == 1 ){
                        if (AppHelper.isNotBlank(mobileNum)) {
                            ResultSetWrapper rsTest = db.query("select `ID` from `customers` where  `ID`!="+customerID+" and `MobileNumber`='"+mobileNum+"' limit 1");
                            // The error names the ID of the existing customer that already uses
                            // the value, so the user can find it.
                            if(rsTest.next()){throw new ConnectionException("A record already exist with the given mobile-number Record-ID:"+rsTest.getString("ID"));}
                        }
                    }
                    if (settings.getSettingInt("UniqueCustomerEmails") == 1 ){
                        if (AppHelper.isNotBlank(email)) {
                            ResultSetWrapper rsTest = db.query("select `ID` from `customers` where  `ID`!="+customerID+" and `Email`='"+email+"' limit 1");
                            if(rsTest.next()){throw new ConnectionException("A record already exist with the given Email Record-ID:"+rsTest.getString("ID"));}
                        }
                    }
                    if (settings.getSettingInt("UniqueCustomerCoyName") == 1 ){
                        if (AppHelper.isNotBlank(companyName)) {
                            ResultSetWrapper rsTest = db.query("select `ID` from `customers` where  `ID`!="+customerID+" and `CompanyName`='"+companyName+"' limit 1");
                            if(rsTest.next()){throw new ConnectionException("A record already exist with the given "+settings.getCompanyNameLabel()+" Record-ID:"+rsTest.getString("ID"));}
                        }
                    }
                    String sql = "update `customers`  set "
                                + "`Title`='"+title+"'," 
                                + "`FirstName`='"+CustName+"',"
                                + "`MiddleName`='"+MidName+"'," 
                                + "`LastName`='"+LastName+"',"
                                + "`Address`='"+address+"', " 
                                + "`State_Region`= '"+state+"',"
                                + "`Country`= '"+country+"'," 
                                + "`CompanyName`= '"+companyName+"', "
                                + "`PhoneNumber`='"+phoneNum+"', " 
                                + "`MobileNumber`='"+mobileNum+"', "
                                + "`Email`='"+email+"'," 
                                + "`Website`= '"+website+"'";
                    // The message is prepared here but only placed in the header buffer once both
                    // updates are done.
                    String successMessage = ""+settings.getCustomerLabel()+" account with ID: "+customerID+"  Saved";
                    // The WHERE clause is added here, so the SET list above stays reusable text
                    // and the update changes only this customer's row.
                    db.executeUpdate(sql + " where \t`ID`=" + customerID);
                    
                    //custom customer field updates --------------------
                    
                    sql = "update `customers_cust` " + " set " ;	
                    // The custom-field clause is built from the request with -2 as its first
                    // argument; when it comes back blank, the second update is skipped.
                    String cf_tb = AppHelper.buildCustomFieldClause(-2, null, req, result, settings, db);
                    sql = sql + cf_tb + " where `__ID`="+customerID;
                    
                    // Errors from the custom-field update are swallowed, so a failure there still
                    // leaves the main save reported as successful.
                    try {
                        if (AppHelper.isNotBlank(cf_tb)) {
                            db.executeUpdate(sql);
                        }
                    } catch (Exception ex) {}
                   
                   // The submission is recorded and the activity logged only after both updates,
                   // so a rejected or failed save leaves no activity entry.
                   AppHelper.recordFormSubmission(req, db, settings);
                   AppHelper.logActivity(req,settings, db, AppHelper.translateWord(settings, "Updated") + " "+AppHelper.translateWord(settings, settings.getCustomerLabel()) + " " + AppHelper.translateWord(settings, "with") + " ID:" + customerID);
                    settings.setHeaderBuffer(successMessage);

                } catch (SQLException ex) {
                   AppHelper.logSqlErrorNamed(db.getLastQuery(),ex,settings,getServletInfo());
                } catch (Exception ex) {
                    settings.setFooterBuffer(ex.getMessage());
                }
                // Runs after success and after either catch, so the reply always carries the
                // header or footer message.
                AppHelper.appendReply(result, settings, null);
                break;
            }
            // Without mode 4 or 5 the builder stays empty; this servlet has no view of its own.
            default:
                break;
        }
        AppHelper.writeOutput(req, res, db, settings, AppHelper.translate(settings, "Edit") +" "+ settings.getCustomerLabel(), result, rpMode);
    
      }
    
    @Override
    public String getServletInfo() {
        // Matches the @WebServlet name; the SQL error log uses it to identify this servlet.
        return "Cust_Edit_API";
    }
    
}
