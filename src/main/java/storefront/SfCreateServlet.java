/*
 * Creates one storefront configuration row tied to an office location. The default mode renders
 * the entry form, which submits with rpMode 4. Modes 4 and 5 validate the request, then reject the
 * submission if a storefront already exists for the location, if the user ID is 0 or 1, if the
 * user's staff location differs, or if the store name is blank. A passing submission inserts one
 * storefront_config row, records the submission, logs the activity and sets a header message.
 * Validation failures become the footer message, SQL errors are logged, and modes 1 to 3 leave the
 * output empty.
 */
package storefront;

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

/**
 * @web.servlet name="SF_Create"
 * @web.servlet-mapping url-pattern="/SF_Create"   *
 */
@WebServlet(name = "SF_Create", urlPatterns = {"/SF_Create", "/SF_Create.jsp"})
public class SfCreateServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sessionSettings) {
        AppHelper.checkSession(request, response, sessionSettings, db);
        // Module 253 is the same module that the delete servlet checks.
        AppHelper.checkModuleAccess(request, sessionSettings, db, "253", true);
        final String pagename = AppHelper.getScriptName(request);
        final StringBuilder output = new StringBuilder();
        final int rpMode = AppHelper.getReportMode(request, "rpMode");
        // Modes 1 to 3 append nothing, but they still reach writeOutput with the empty buffer.
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                break;
            }

            case 4:
            case 5: {
                // Each validation failure throws a ConnectionException. The generic catch turns
                // its message into the footer buffer, so nothing after the throw, including the
                // insert, runs.
                try {
                    if (false) {
                        throw (SQLException) null;
                    }
                    // Request validation comes first, before any argument is read or any query
                    // runs.
                    AppHelper.validateRequest(request, db, sessionSettings);
                    // The form's LocationID becomes s_configid, so the storefront's key is the
                    // office location ID itself.
                    int s_configid = AppHelper.getIntArg(request, "LocationID");
                    int s_UserID = AppHelper.getIntArg(request, "s_UserID");
                    // Any existing row with this s_configid aborts the create, so each location
                    // has at most one storefront.
                    ResultSetWrapper exists = db.query("SELECT `s_configid` FROM `storefront_config` where `s_configid`=" + s_configid);
                    if (exists.next()) {
                        throw new ConnectionException("A storefront entry already exist for specified " + sessionSettings.getOfficeLocationLabel() + ": " + s_configid);
                    }
                    // refreshRows is reached only when no row was found, because a match throws
                    // first.
                    exists.refreshRows();
                    // A user ID of 0 is rejected with the "Specify a user account" message.
                    if (s_UserID == 0) {
                        throw new ConnectionException(AppHelper.translateText(sessionSettings, "Specify a user account"));
                    }
                    // User ID 1 is always rejected, before its location is looked up.
                    if (s_UserID == 1) {
                        throw new ConnectionException(sessionSettings.getUserLabel() + " ID 1 " + AppHelper.translateText(sessionSettings, "cannnot be used"));
                    }
                    // Joining users to staff through StaffID gives the location of the staff
                    // record behind the chosen user.
                    ResultSetWrapper exists2 = db.query("SELECT `LocationID` FROM `users`,`staff` WHERE `users`.`StaffID`=`staff`.`ID` and `users`.`UID`=" + s_UserID);
                    exists2.next();
                    // The user's location must equal s_configid. For example, a user whose staff
                    // LocationID is 3 is rejected for s_configid 5.
                    if (exists2.getInt("LocationID") != s_configid) {
                        throw new ConnectionException("The " + sessionSettings.getUserLabel() + " must belong to the specified " + sessionSettings.getOfficeLocationLabel() + ": " + s_configid);
                    }
                    exists2.refreshRows();
                    // The remaining settings are read only after the key and user checks have
                    // passed.
                    int s_ItemDisplayType = AppHelper.getIntArg(request, "s_ItemDisplayType");
                    String s_WareHouseIDs = AppHelper.getStringArg(request, "s_WareHouseIDs");
                    int s_ShowItemWithUnits = AppHelper.getIntArg(request, "s_ShowItemWithUnits");
                    int s_ShowItemQty = AppHelper.getIntArg(request, "s_ShowItemQty");
                    int s_ShowItemPrice = AppHelper.getIntArg(request, "s_ShowItemPrice");
                    int s_AllowItemOrderPlacement = AppHelper.getIntArg(request, "s_AllowItemOrderPlacement");
                    int s_AllowCustomerRegLogin = AppHelper.getIntArg(request, "s_AllowCustomerRegLogin");
                    int s_ForceCustomerReg = AppHelper.getIntArg(request, "s_ForceCustomerReg");
                    int s_Template = AppHelper.getIntArg(request, "s_Template");
                    String s_Logo = AppHelper.getStringArg(request, "s_Logo");
                    String s_HomeBanner = AppHelper.getStringArg(request, "s_HomeBanner");
                    String s_StoreName = AppHelper.getStringArg(request, "s_StoreName");
                    String s_StoreSlogan = AppHelper.getStringArg(request, "s_StoreSlogan");
                    int s_ItemsPerPage = AppHelper.getIntArg(request, "s_ItemsPerPage");
                    String s_Address = AppHelper.getStringArg(request, "s_Address");

                    String s_ContactPhoneNumber = AppHelper.getStringArg(request, "s_ContactPhoneNumber");
                    String s_ContactEmail = AppHelper.getStringArg(request, "s_ContactEmail");
                    String s_facebook = AppHelper.getStringArg(request, "s_facebook");
                    String s_instagram = AppHelper.getStringArg(request, "s_instagram");
                    String s_twitter = AppHelper.getStringArg(request, "s_twitter");
                    String s_whatsapp = AppHelper.getStringArg(request, "s_whatsapp");
                    String s_youtube = AppHelper.getStringArg(request, "s_youtube");
                    // The store name is the only text field checked for blank. The check runs
                    // before the INSERT is built, so a blank name writes nothing.
                    if (AppHelper.isBlankValue(s_StoreName)) {
                        throw new ConnectionException(AppHelper.translateText(sessionSettings, "Store Name") + " " + AppHelper.translateText(sessionSettings, "not provided"));
                    }
                    // The INSERT ... SET form names each column next to its value, so column order
                    // does not matter. Integer and text values alike are written in single quotes.
                    String Result = "INSERT INTO `storefront_config` set "
                            + " `s_configid`='" + s_configid + "'"
                            + ",`s_Template`='" + s_Template + "'"
                            + ",`s_UserID`='" + s_UserID + "'"
                            + ",`s_ItemDisplayType`='" + s_ItemDisplayType + "'"
                            + ",`s_ShowItemWithUnits`='" + s_ShowItemWithUnits + "'"
                            + ",`s_ShowItemQty`='" + s_ShowItemQty + "'"
                            + ",`s_ForceCustomerReg`='" + s_ForceCustomerReg + "'"
                            + ",`s_ShowItemPrice`='" + s_ShowItemPrice + "'"
                            + ",`s_AllowItemOrderPlacement`='" + s_AllowItemOrderPlacement + "'"
                            + ",`s_AllowCustomerRegLogin`='" + s_AllowCustomerRegLogin + "'"
                            + ",`s_ItemsPerPage`='" + s_ItemsPerPage + "'"
                            + ",`s_WareHouseIDs`='" + s_WareHouseIDs + "'"
                            + ",`s_Logo`='" + s_Logo + "'"
                            + ",`s_HomeBanner`='" + s_HomeBanner + "'"
                            + ",`s_StoreName`='" + s_StoreName + "'"
                            + ",`s_StoreSlogan`='" + s_StoreSlogan + "'"
                            + ",`s_Address`='" + s_Address + "'"
                            
                            + ",`s_ContactPhoneNumber`='" + s_ContactPhoneNumber + "'"
                            + ",`s_ContactEmail`='" + s_ContactEmail + "'"
                            + ",`s_facebook`='" + s_facebook + "'"
                            + ",`s_instagram`='" + s_instagram + "'"
                            + ",`s_twitter`='" + s_twitter + "'"
                            + ",`s_whatsapp`='" + s_whatsapp + "'"
                            + ",`s_youtube`='" + s_youtube + "'"
                            ;
                    // The submission record, activity log entry and header message that follow
                    // happen only if this update does not throw.
                    db.executeUpdate(Result);
                    AppHelper.recordSubmission(request, db, sessionSettings);
                    AppHelper.logActivity(request, sessionSettings, db, AppHelper.translateWord(sessionSettings, "Created") + " Storefront for " + AppHelper.translateWord(sessionSettings, sessionSettings.getOfficeLocationLabel()) + " " + AppHelper.translateWord(sessionSettings, "with") + " ID:" + s_configid);
                    // Success text goes to the header buffer, while failures go to the footer
                    // buffer in the generic catch.
                    sessionSettings.setHeaderBuffer("Storefront for " + AppHelper.translateText(sessionSettings, sessionSettings.getOfficeLocationLabel()) + " " + AppHelper.translateText(sessionSettings, "with") + " ID: " + s_configid + "  " + AppHelper.translateText(sessionSettings, "created"));
                } catch (SQLException se) {
                    // SQL errors are logged with the last query text and the servlet name from
                    // getServletInfo.
                    AppHelper.logSqlErrorWith(db.getLastQuery(), se, sessionSettings, getServletInfo());
                } catch (Exception ex) {
                    sessionSettings.setFooterBuffer(ex.getMessage());
                }
                // The status message is appended after both success and failure, in mode 4 and in
                // mode 5.
                AppHelper.appendStatusMessage(output, sessionSettings, null);
                break;
            }

            default: {
                // The form header carries rpMode 4 as a hidden pair, so submitting the form runs
                // the create branch.
                AppHelper.appendFormHeader(output, sessionSettings, pagename, new String[]{"rpMode", "4"});
                AppHelper.appendFormFooter(output, sessionSettings);
                AppHelper.appendOutput(output, "<div class=\"callout callout-info\"><p>" + AppHelper.translateText(sessionSettings, "Note that the attached " + sessionSettings.getUserLabel() + " will not be able to login directly. So create/use dedicated " + sessionSettings.getUserLabel() + " account for each Store-Front") + "</p>" + "</div>");
                // This picker's field name, s_UserID, is the argument that the user checks read.
                AppHelper.writeUserPicker(output, sessionSettings, "userpicker", "s_UserID", AppHelper.translateText(sessionSettings, "Attached User in specified " + sessionSettings.getOfficeLocationLabel() + " above"));
                // Option values 0, 1 and 2 become s_ItemDisplayType. Option 2, products and
                // services together, is preselected.
                AppHelper.appendFormGroup(output, sessionSettings, AppHelper.translateText(sessionSettings, "Type of Items To Display"), "<select  name=\"s_ItemDisplayType\"  ><option value='0'  >" + sessionSettings.getServiceLabel() + " Only</option><option value='1'  >" + sessionSettings.getProductLabel() + " Only</option><option value='2' selected >" + sessionSettings.getProductLabel() + " and " + sessionSettings.getServiceLabel() + "</option></select>");
                AppHelper.appendWarehousePicker(output, sessionSettings, "warehousepicker", "s_WareHouseIDs", "", "Specific " + sessionSettings.getWareHouseLabel() + " in specified " + sessionSettings.getOfficeLocationLabel() + " above", false);
                // These six checkbox rows supply the integer flags read in the create branch.
                // s_ForceCustomerReg, at the end of the group, is the only one given false instead
                // of true.
                AppHelper.appendCheckboxRow(output, sessionSettings, "s_ShowItemWithUnits", "1", "0", true, "Show only items with available units", null);
                AppHelper.appendCheckboxRow(output, sessionSettings, "s_ShowItemQty", "1", "0", true, "Show items qty in stock", null);
                AppHelper.appendCheckboxRow(output, sessionSettings, "s_ShowItemPrice", "1", "0", true, "Show items price", null);
                AppHelper.appendCheckboxRow(output, sessionSettings, "s_AllowItemOrderPlacement", "1", "0", true, "Allow order placement/Add-to-cart", null);
                AppHelper.appendCheckboxRow(output, sessionSettings, "s_AllowCustomerRegLogin", "1", "0", true, "Allow Customers Login/Register", null);
                AppHelper.appendCheckboxRow(output, sessionSettings, "s_ForceCustomerReg", "1", "0", false, "Force Customers to Register/Create Account", null);
                // The items-per-page field starts at 50.
                AppHelper.appendTextInput(output, sessionSettings, "s_ItemsPerPage", "50", AppHelper.translateText(sessionSettings, "No of Items to show per page"));
                // Template values 0 to 5 become s_Template, with 0 labelled Custom and no option
                // preselected.
                AppHelper.appendFormGroup(output, sessionSettings, AppHelper.translateText(sessionSettings, "Store Template"), "<select  name=\"s_Template\"  ><option value='0'  >Custom</option><option value='1'  >T-1</option><option value='2'  >T-2</option><option value='3'  >T-3</option><option value='4'  >T-4</option><option value='5'  >T-5</option></select>");
                AppHelper.appendPickerField(output, sessionSettings, "imagepicker", "s_Logo", "Store Logo Image");
                AppHelper.appendPickerField(output, sessionSettings, "imagepicker", "s_HomeBanner", "Store Home Page Banner");
                // The store name, slogan, address and phone fields are capped at 200, 150, 200 and
                // 60 characters.
                AppHelper.appendTextInputMaxLength(output, sessionSettings, "s_StoreName", "", AppHelper.translateText(sessionSettings, "Store Name"), 200);
                AppHelper.appendTextInputMaxLength(output, sessionSettings, "s_StoreSlogan", "", AppHelper.translateText(sessionSettings, "Store Slogan"), 150);
                AppHelper.appendTextInputMaxLength(output, sessionSettings, "s_Address", "", AppHelper.translateText(sessionSettings, "Store Address"), 200);
                
                AppHelper.appendTextInputMaxLength(output, sessionSettings, "s_ContactPhoneNumber", "", AppHelper.translateText(sessionSettings, "Contact Phone Numbers"), 60);      
                // The contact email field is passed true for its required flag.
                AppHelper.writeEmailInputRequired(output, sessionSettings, "s_ContactEmail", "", AppHelper.translateText(sessionSettings, "Contact Email"), true);       
                AppHelper.appendTextInput(output, sessionSettings, "s_facebook", "", AppHelper.translateText(sessionSettings, "Facebook Handle"));      
                AppHelper.appendTextInput(output, sessionSettings, "s_instagram", "", AppHelper.translateText(sessionSettings, "Instagram Handle"));        
                AppHelper.appendTextInput(output, sessionSettings, "s_twitter", "", AppHelper.translateText(sessionSettings, "Twitter Handle"));       
                AppHelper.appendTextInput(output, sessionSettings, "s_whatsapp", "", AppHelper.translateText(sessionSettings, "Whatsapp Handle"));  
                AppHelper.appendTextInput(output, sessionSettings, "s_youtube", "", AppHelper.translateText(sessionSettings, "Youtube Handle"));        
                AppHelper.appendPageFooter(output, sessionSettings, pagename);
                break;
            }

        }
        AppHelper.writeOutput(request, response, db, sessionSettings, AppHelper.translateText(sessionSettings, "Create") + " " + AppHelper.translateText(sessionSettings, "Store-Front"), output, rpMode);
    }

    // Returns "SF_Create", which also labels SQL errors logged by this servlet.
    @Override
    public String getServletInfo() {
        return "SF_Create";
    }
}
