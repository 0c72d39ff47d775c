/*
 * Adds or edits one customer price discount level stored in `customer_dlevel`. In the default
 * mode, an ID above 0 loads that row into the form; a missing row gives a footer message and no
 * form, and any other ID gives an empty form. That form posts rpMode 5. Modes 4 and 5 check the
 * CSRF token and then either update the level, first copying the new percent onto every customer
 * using it, or insert a new one. The save then records and logs the submission and appends the
 * reply. Modes 1 to 3 output an empty body.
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

import java.sql.SQLException;

@WebServlet(
    name = "PriceDiscountLevel_Edit",
    urlPatterns = {"/PriceDiscountLevel_Edit", "/PriceDiscountLevel_Edit.jsp"}
)
public class PriceDiscountLevelEdit extends BaseServlet {
    
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,DbConnector DB,SessionSettings session) {
        AppHelper.setScriptName(request, response, DB, session);
        // Uses the same module "209" access check as the manage page.
        AppHelper.checkModuleAccess(request, session, DB, "209", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();	
        
        
        // Mode 5 comes from this page's own form; mode 4 falls through to the same save path.
        int mode = AppHelper.getIntParam(request,  "rpMode");
                       
        switch(mode) {
        case 1:
        case 2:
        case 3:
                break;
        case 4:
                //form submit
        case 5:         
                    try{
                        if (false) throw new SQLException();
                            AppHelper.checkCsrfToken(request, DB, session);
                            // ID comes from the form's read-only field; 0 means a new level is
                            // inserted.
                            int ID = AppHelper.getIntValue(request, "ID");
                            String valPercentDiscount = AppHelper.getStringValue(request, "PercentDiscount");
                            String valName = AppHelper.getStringValue(request, "Name");
                            
                            //check if ID exists then update else insert
                            String sqlCustQuery;
                            // On update the customers' own stored percent is rewritten first, e.g.
                            // saving level 2 at 15 sets PriceDiscountPercent to '15' for every
                            // customer whose PriceDiscountLevel is 2.
                            if(ID>0) {
                                //update the price reduction of all customers using this level
                                DB.executeUpdate("update `customers` set `PriceDiscountPercent`='"+AppHelper.escapeSqlString(valPercentDiscount)+"' where `PriceDiscountLevel`="+ID);
                                sqlCustQuery= "update `customer_dlevel`  set"
                                        +"`Name`='"+valName+"',"
                                        +"`PercentDiscount`='"+AppHelper.escapeSqlString(valPercentDiscount)+"' "
                                        +" where `ID`="+ID+"";
                                
                            } else{
                                // An insert has no ID yet, so the ID is read back after the
                                // statement runs.
                                sqlCustQuery = "insert into `customer_dlevel`  set"
                                        +"`PercentDiscount`='"+AppHelper.escapeSqlString(valPercentDiscount)+"' ,"
                                        +"`Name`='"+valName+"' ";                    
                            }
                            //run the insert/update
                            DB.executeUpdate(sqlCustQuery);           
                            //get the last ID
                            if(ID==0){
                                // Only an ID of exactly 0 is replaced by the new row's key, which
                                // the log entry and header message then show.
                                ID=DB.fetchLastInsertId();
                            }
                            // Recording, logging and the header message are skipped when any
                            // statement above throws.
                            AppHelper.recordFormSubmission(request, DB, session);				
                            AppHelper.logActivity(request, session, DB, AppHelper.translateForLog(session, "Updated") + " " + AppHelper.translateForLog(session, session.getCustomerLabel()) + " " + AppHelper.translateForLog(session, "Price") + " " + AppHelper.translateForLog(session, "Level Reduction") + " " + AppHelper.translateForLog(session, "with") + " ID: " + ID);
                            session.setHeaderBuffer("Specified  "+session.getCustomerLabel()+" Price Level Reduction with ID: " + ID + " updated");
                        } catch (SQLException e) {
                            // SQL errors are logged with the last query run and this servlet's
                            // info string.
                            AppHelper.logSqlError(DB.getLastQuery(), e, session, getServletInfo());
                        } catch (Exception e) {
                            // Other exceptions, including a failed CSRF check, reach the user only
                            // as a footer message.
                            session.setFooterBuffer(e.getMessage());
                        }
                            // append the reply to the buffer
                            AppHelper.appendReply(sb, session,null);
                            // The reply appended just above is reached after success or failure
                            // alike, so it carries whichever header or footer message the try
                            // block set.
                            break;
        default:
                    //Display    
                    int ID = AppHelper.getIntParam(request, "ID");
                    // rs stays null for a new level, and each field below then gets an empty
                    // value.
                    ResultSetWrapper rs = null;
                    if(ID >0) {//edit
                        rs= DB.query("SELECT * FROM `customer_dlevel` where  `ID`="+ID+"");
                        // A missing row shows a footer message and leaves the switch without a
                        // form; writeOutput still runs.
                        if (!rs.next()) {
                                //no record for that ID
                                session.setFooterBuffer(AppHelper.translate(session, "Record") + "  " + AppHelper.translate(session, "not found"));
                                rs.refreshRows();
                                //exit the switch
                               break;
                       }
                    }
                    
                    //-----Start Form	
                    AppHelper.appendFormOpen(sb, session, scriptName, new String[]{"rpMode", "5"});  
                    // The read-only ID is posted back, so saving an existing level updates it
                    // instead of inserting a new one.
                    AppHelper.appendReadOnlyTextInputWithId(sb, session, "ID", rs!=null? rs.getString("ID") : "", " ID", scriptName+"_ID");                     
                    AppHelper.appendTextField(sb, session, "Name", rs!=null? rs.getString("Name") : "", AppHelper.translate(session, "Name"));
                    // The stored percent is shown rounded.
                    AppHelper.appendNumberField(sb, session, "PercentDiscount", rs!=null? AppHelper.toSafeString(rs.getRoundedFloat("PercentDiscount")) : "", "%", AppHelper.translate(session, "Percent Reduction"), true, scriptName);
                    AppHelper.appendFormClose(sb, session, scriptName);
                    //-----End Form	
                    //clean up
                    if(rs!=null) rs.refreshRows();
                    break;
        } 
        // Runs for every mode, including after a save or a missing record.
        AppHelper.writeOutput(request, response, DB, session, AppHelper.translate(session, "Edit") + " " + session.getCustomerLabel() + " " + AppHelper.translate(session, "Price Level Reduction"),sb, mode);
    }

    @Override
    public String getServletInfo() {
        return "PriceDiscountLevel_Edit";
    }

}
