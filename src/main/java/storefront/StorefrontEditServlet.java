/*
 * Edits one `storefront_config` row, chosen by the `ID` request parameter, which is read once and
 * serves both to load the form and as the `s_configid` key of the update. After the session check
 * and the module "253" access check, `rpMode` 4 or 5 saves the form in this order: CSRF check,
 * checks on the chosen user, reading of all fields, a store-name check, then a single UPDATE, an
 * audit record, an activity log entry and a success header. Each `ConnectionException` thrown by a
 * check ends in the generic catch, so its message lands in the footer and nothing is written.
 * Modes outside 1-5 load the row and build the form, whose hidden `rpMode` of 5 posts back into
 * the save branch. Modes 1-3 build nothing. Every branch ends in `writeOutput`.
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
 * Storefront details
 */
@WebServlet(name = "SF_Edit", urlPatterns = {"/SF_Edit","/SF_Edit.jsp"})
public class StorefrontEditServlet extends BaseServlet {
    // Returns the same name as the servlet mapping; the save branch passes it to the SQL error
    // log.
    @Override
    public String getServletInfo() {
        return "SF_Edit";
    }
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db_my, SessionSettings settings) {
        // Both checks run before `recordID` or any form value is read.
        AppHelper.checkSession(request, response,settings,db_my);
        AppHelper.checkModuleAccess(request,settings,db_my,"253",true);
        // The save branch compares this value with the chosen user's `LocationID` and uses it as
        // `s_configid` in the update.
        int recordID = AppHelper.getIntParam(request,"ID"); //This would be the OfficeLocationID
        String s_EntityScriptName = AppHelper.getScriptName(request);
        StringBuilder out_Buffer = new StringBuilder();
        // rpMode 4 and 5 save the submitted form, 1-3 render nothing, any other value shows the form
        int Mode = AppHelper.getModeParam(request, "rpMode");
        switch (Mode) {
            case 1:
            case 2:
            case 3: {
                break;
            }
            case 4:
            case 5: {
                try {
                    // Keeps the `SQLException` catch below legal in Java, since a checked
                    // exception may only be caught when something in the try block can throw it.
                    if (false) throw new SQLException();
                    // Runs before any validation; if it throws, its message goes to the footer and
                    // nothing is saved.
                    AppHelper.checkCsrfToken(request,db_my, settings);
                    // Posted by the `userpicker` field named `s_UserID` in the form.
                    int iSelectedUserID = AppHelper.getIntFormValue(request, "s_UserID");
                    // User ID 0 and user ID 1 are both refused, so only an ID of 2 or more reaches
                    // the location check.
                    if (iSelectedUserID == 0) {
                        throw new ConnectionException(AppHelper.translate(settings, "Specify a user account"));
                    }
                   else if (iSelectedUserID == 1) {
                        throw new ConnectionException(settings.getUserLabel()+" ID 1 "+ AppHelper.translate(settings, "cannnot be used"));
                    }else{
                        //check that the user belongs to the specified location
                        ResultSetWrapper user_rs = db_my.query("SELECT `LocationID` FROM `users`,`staff` WHERE `users`.`StaffID`=`staff`.`ID` and `users`.`UID`="+iSelectedUserID);
                        user_rs.next();
                        // For example, user 7 whose staff `LocationID` is 3 passes only when
                        // `recordID` is 3; with `recordID` 4 the exception names location 4 and
                        // the update never runs.
                        if(user_rs.getInt("LocationID") != recordID){
                            //write error response
                            throw new ConnectionException("The "+settings.getUserLabel()+" must belong to the specified "+settings.getOfficeLocationLabel()+": "+recordID);
                        }
                        // Reached only when the locations match, because a mismatch throws first.
                        user_rs.refreshRows();
                    }
                    //Record form params
                    int s_ItemDisplayType = AppHelper.getIntFormValue(request,"s_ItemDisplayType");
                    // Holds whatever string the `warehousepicker` field posted.
                    String s_WareHouseIDs = AppHelper.getStringArg(request,"s_WareHouseIDs");
                    int s_ShowItemWithUnits = AppHelper.getIntFormValue(request,"s_ShowItemWithUnits");
                    int s_ShowItemQty = AppHelper.getIntFormValue(request,"s_ShowItemQty");
                    int s_ShowItemPrice = AppHelper.getIntFormValue(request,"s_ShowItemPrice");
                    int s_AllowItemOrderPlacement = AppHelper.getIntFormValue(request,"s_AllowItemOrderPlacement");
                    int s_AllowCustomerRegLogin = AppHelper.getIntFormValue(request,"s_AllowCustomerRegLogin");
                    int s_ForceCustomerReg = AppHelper.getIntFormValue(request,"s_ForceCustomerReg");
                    String s_Logo = AppHelper.getStringArg(request,"s_Logo");
                    String s_HomeBanner = AppHelper.getStringArg(request,"s_HomeBanner");
                    String s_StoreName = AppHelper.getStringArg(request,"s_StoreName");
                    String s_StoreSlogan = AppHelper.getStringArg(request,"s_StoreSlogan");
                    int s_Template = AppHelper.getIntFormValue(request,"s_Template");
                    int s_ItemsPerPage = AppHelper.getIntFormValue(request,"s_ItemsPerPage");
                    String s_Address = AppHelper.getStringArg(request,"s_Address");
                    String s_ContactPhoneNumber = AppHelper.getStringArg(request,"s_ContactPhoneNumber");
                    String s_ContactEmail = AppHelper.getStringArg(request,"s_ContactEmail");
                    String s_facebook = AppHelper.getStringArg(request,"s_facebook");
                    String s_instagram = AppHelper.getStringArg(request,"s_instagram");
                    String s_twitter = AppHelper.getStringArg(request,"s_twitter");
                    String s_whatsapp = AppHelper.getStringArg(request,"s_whatsapp");
                    String s_youtube = AppHelper.getStringArg(request,"s_youtube");
                    //end record form params
                    if(AppHelper.isBlankValue(s_StoreName)){
                        throw new ConnectionException(AppHelper.translate(settings, "Store Name")+" "+AppHelper.translate(settings, "not provided"));
                    }
                    // One statement writes every column, including the validated `s_UserID`; the
                    // integer values are also wrapped in single quotes, and the row is picked by
                    // `s_configid` equal to `recordID`.
                    db_my.executeUpdate("update `storefront_config` set "+
                            " `s_Template`='"+(s_Template)+"'"+
                            ",`s_UserID`='"+(iSelectedUserID)+"'"+
                            ",`s_ItemDisplayType`='"+(s_ItemDisplayType)+"'"+
                            ",`s_ShowItemWithUnits`='"+(s_ShowItemWithUnits)+"'"+
                            ",`s_ShowItemQty`='"+(s_ShowItemQty)+"'"+
                            ",`s_ForceCustomerReg`='"+(s_ForceCustomerReg)+"'"+
                            ",`s_ShowItemPrice`='"+(s_ShowItemPrice)+"'"+
                            ",`s_AllowItemOrderPlacement`='"+(s_AllowItemOrderPlacement)+"'"+
                            ",`s_AllowCustomerRegLogin`='"+(s_AllowCustomerRegLogin)+"'"+
                            ",`s_ItemsPerPage`='"+(s_ItemsPerPage)+"'"+
                            ",`s_WareHouseIDs`='"+(s_WareHouseIDs)+"'"+
                            ",`s_Logo`='"+(s_Logo)+"'"+
                            ",`s_HomeBanner`='"+(s_HomeBanner)+"'"+
                            ",`s_StoreName`='"+(s_StoreName)+"'"+
                            ",`s_StoreSlogan`='"+(s_StoreSlogan)+"'"+
                            ",`s_Address`='"+(s_Address)+"'"+
                            ",`s_ContactPhoneNumber`='"+(s_ContactPhoneNumber)+"'"+
                            ",`s_ContactEmail`='"+(s_ContactEmail)+"'"+
                            ",`s_facebook`='"+(s_facebook)+"'"+
                            ",`s_instagram`='"+(s_instagram)+"'"+
                            ",`s_twitter`='"+(s_twitter)+"'"+
                            ",`s_whatsapp`='"+(s_whatsapp)+"'"+
                            ",`s_youtube`='"+(s_youtube)+"'"+
                            " where `s_configid`='"+recordID+"'"
                    );
                    // record audit user activity
                    AppHelper.recordFormSubmission(request, db_my, settings);
                    //log activity
                    AppHelper.logActivity(request,settings,db_my,
                            AppHelper.translateWord(settings, "Updated")+" "+AppHelper.translateWord(settings, "Store Front")+" "+AppHelper.translateWord(settings, "with")+ " ID:"+recordID);
                    // Sets the success header that `appendReply` below adds to the output.
                    settings.setHeaderBuffer(AppHelper.translate(settings,"Store Front")+" "+AppHelper.translate(settings,"with")+" ID: "+recordID+" "+AppHelper.translate(settings,"updated"));
                }catch (SQLException e) {
                    // A SQL failure is logged with the last query and this servlet's name; no
                    // success header is set.
                    AppHelper.logSqlErrorNamed(db_my.getLastQuery(), e, settings,getServletInfo());
                }catch (Exception ex){
                    // This also catches each `ConnectionException` thrown by the checks above, so
                    // the footer shows its message.
                    settings.setFooterBuffer(ex.getMessage());
                }
                //append messages
                AppHelper.appendReply(out_Buffer, settings, null);
                break;
            }
            default: {
                // The result of `next()` below is not checked before the columns are read.
                ResultSetWrapper record_rset = db_my.query("SELECT * FROM `storefront_config` where `s_configid`="+recordID);
                record_rset.next();
                // print the form
                AppHelper.appendHiddenFields(out_Buffer,settings,s_EntityScriptName, new String[]{
                        "rpMode", "5" });
                // Shows `recordID` in a field named `ID`, the same name this page reads its record
                // ID from.
                AppHelper.appendTextField(out_Buffer,settings,"ID", recordID+"", "Storefront ID");
                // The user label is joined into the text before it is passed to `translate`.
                AppHelper.appendHtml(out_Buffer,"<div class=\"callout callout-info\"><p>"+AppHelper.translate(settings,
                        "Note that the attached "+settings.getUserLabel()+" will not be able to login directly. So create/use dedicated "+settings.getUserLabel()+" account for each Store-Front")+"</p></div>");
                // Prefills the picker with the stored user ID and shows that user's full name from
                // `getUserFullName`.
                AppHelper.writePickerField(out_Buffer,settings,"userpicker","s_UserID",record_rset.getString("s_UserID"),
                        AppHelper.translate(settings, "System User"), settings.getUserFullName(record_rset.getInt("s_UserID")));
                // Option 0 is services only, 1 is products only and 2 is both; only the option
                // equal to the stored value is marked selected, so a stored value outside 0-2
                // marks none.
                AppHelper.appendCategoryPickerWithValue(out_Buffer,settings,AppHelper.translate(settings, "Type of Items To Display"),"" +
                        "<select  name=\"s_ItemDisplayType\"  >" +
                        "<option value='0'  "+(record_rset.getInt("s_ItemDisplayType")==0?"selected":"")+" >"+settings.getServiceLabel()+" Only</option>" +
                        "<option value='1'  "+(record_rset.getInt("s_ItemDisplayType")==1?"selected":"")+" >"+settings.getProductLabel()+" Only</option>" +
                        "<option value='2' "+(record_rset.getInt("s_ItemDisplayType")==2?"selected":"")+" >"+settings.getProductLabel()+" and "+settings.getServiceLabel()+"</option>" +
                        "</select>" +
                        "");
                // Prefills the warehouse picker with the stored `s_WareHouseIDs` string.
                AppHelper.writePickerField(out_Buffer,settings,"warehousepicker","s_WareHouseIDs",record_rset.getString("s_WareHouseIDs"),
                        "Specific "+settings.getWareHouseLabel()+" in specified "+settings.getOfficeLocationLabel()+"",
                        false);
                // Each toggle posts 1 or 0 and starts checked only when its stored value is
                // exactly 1.
                AppHelper.appendToggleCheckbox(out_Buffer,settings,"s_ShowItemWithUnits","1","0",record_rset.getInt("s_ShowItemWithUnits")==1,"Show only items with available units",null);
                AppHelper.appendToggleCheckbox(out_Buffer,settings,"s_ShowItemQty","1","0",record_rset.getInt("s_ShowItemQty")==1,"Show items qty in stock",null);
                AppHelper.appendToggleCheckbox(out_Buffer,settings,"s_ShowItemPrice","1","0",record_rset.getInt("s_ShowItemPrice")==1,"Show items price",null);
                AppHelper.appendToggleCheckbox(out_Buffer,settings,"s_AllowItemOrderPlacement","1","0",record_rset.getInt("s_AllowItemOrderPlacement")==1,"Allow order placement/Add-to-cart",null);
                AppHelper.appendToggleCheckbox(out_Buffer,settings,"s_AllowCustomerRegLogin","1","0",record_rset.getInt("s_AllowCustomerRegLogin")==1,"Allow Customers Login/Register",null);
                AppHelper.appendToggleCheckbox(out_Buffer,settings,"s_ForceCustomerReg","1","0",record_rset.getInt("s_ForceCustomerReg")==1,"Force Customers to Register/Create Account",null);
                // A plain text field; on save its value is read with `getIntFormValue`.
                AppHelper.writeTextField(out_Buffer,settings,"s_ItemsPerPage", record_rset.getString("s_ItemsPerPage"),AppHelper.translate(settings, "No of Items to show per page"));
                // Value 0 is Custom and values 1-5 are templates T-1 to T-5, and only the stored
                // value's option is selected.
                AppHelper.appendCategoryPickerWithValue(out_Buffer,settings,AppHelper.translate(settings, "Store Template"),""+
                        "<select  name=\"s_Template\"  ><option value='0' "+(record_rset.getInt("s_Template")==0?"selected":"")+" >Custom</option>" +
                        "<option value='1' "+(record_rset.getInt("s_Template")==1?"selected":"")+" >T-1</option>" +
                        "<option value='2' "+(record_rset.getInt("s_Template")==2?"selected":"")+" >T-2</option>" +
                        "<option value='3' "+(record_rset.getInt("s_Template")==3?"selected":"")+" >T-3</option>" +
                        "<option value='4' "+(record_rset.getInt("s_Template")==4?"selected":"")+" >T-4</option>" +
                        "<option value='5' "+(record_rset.getInt("s_Template")==5?"selected":"")+" >T-5</option>" +
                        "</select>"+
                        "");
                // A preview image is added only when `s_Logo` is not blank; the escaped file name
                // is placed under `res/img/items/`.
                AppHelper.appendImagePicker(out_Buffer, settings, "imagepicker", "s_Logo", record_rset.getString("s_Logo"),
                        "Store Logo Image", true, false, (AppHelper.isNotBlank(record_rset.getString("s_Logo")) ? "<div" +
                                " class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtml(record_rset.getString(
                                "s_Logo")) + "' class='img-squared ThumbImage'/></div>" : ""), new String[]{});
                // Builds the banner the same way as the logo: a preview only for a non-blank
                // stored name.
                AppHelper.appendImagePicker(out_Buffer, settings, "imagepicker", "s_HomeBanner", record_rset.getString("s_HomeBanner"),
                        "Home Page Banner", true, false, (AppHelper.isNotBlank(record_rset.getString("s_HomeBanner")) ? "<div" +
                                " class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtml(record_rset.getString(
                                "s_HomeBanner")) + "' class='img-squared ThumbImage'/></div>" : ""), new String[]{});
                // The only input on the form marked required with a maximum length; the save
                // branch also rejects a blank store name.
                AppHelper.appendRequiredTextInputMaxLength(out_Buffer, settings, "s_StoreName", record_rset.getString("s_StoreName"), AppHelper.translate(settings, "Store Name"),200);
                AppHelper.appendTextInputMaxLength(out_Buffer, settings, "s_StoreSlogan", record_rset.getString("s_StoreSlogan"), AppHelper.translate(settings, "Store Slogan"),150);
                AppHelper.appendTextInputMaxLength(out_Buffer, settings, "s_Address", record_rset.getString("s_Address"), AppHelper.translate(settings, "Store Address"),200);
                AppHelper.appendTextInputMaxLength(out_Buffer, settings, "s_ContactPhoneNumber", record_rset.getString("s_ContactPhoneNumber"), AppHelper.translate(settings, "Contact Phone Numbers"),60);
                // The contact email input is passed true for its required flag.
                AppHelper.writeEmailInputRequired(out_Buffer, settings, "s_ContactEmail", record_rset.getString("s_ContactEmail"), AppHelper.translate(settings, "Contact Email"),true);
                // The social handles are plain inputs with no maximum length given.
                AppHelper.appendTextInput(out_Buffer, settings, "s_facebook", record_rset.getString("s_facebook"), AppHelper.translate(settings, "Facebook Handle"));
                AppHelper.appendTextInput(out_Buffer, settings, "s_instagram", record_rset.getString("s_instagram"), AppHelper.translate(settings, "Instagram Handle"));
                AppHelper.appendTextInput(out_Buffer, settings, "s_twitter", record_rset.getString("s_twitter"), AppHelper.translate(settings, "Twitter Handle"));
                AppHelper.appendTextInput(out_Buffer, settings, "s_whatsapp", record_rset.getString("s_whatsapp"), AppHelper.translate(settings, "Whatsapp Handle"));
                AppHelper.appendTextInput(out_Buffer, settings, "s_youtube", record_rset.getString("s_youtube"), AppHelper.translate(settings, "Youtube Handle"));
                AppHelper.appendFormClose(out_Buffer, settings,s_EntityScriptName);
                // Called after the last column of the row has been read.
                record_rset.refreshRows();
                break;
            }
        }
        // The title is built from two separately translated words, "Edit" and "Store-Front".
        AppHelper.writeOutput(request, response, db_my, settings, AppHelper.translate(settings, "Edit")+" "+AppHelper.translate(settings, "Store-Front"), out_Buffer, Mode);
    }
}
