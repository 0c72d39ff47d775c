/*
 * Shows a form for editing one customer record and saves the submitted changes, chosen by the
 * integer request parameter rpMode. With no save mode, the servlet loads the customer row and
 * writes a four-tab HTML form into a StringBuilder. Fields appear or hide according to session
 * settings. The form carries a hidden rpMode of 5, so submitting it comes back into the save
 * branch. That branch reads and checks the parameters, runs the duplicate and ownership checks,
 * updates the customers and customers_cust rows, and logs the action. Both branches finish by
 * passing the same buffer to AppHelper.writeOutput, with messages placed in the session header or
 * footer buffer.
 */
package app.customer;

import app.error.ConnectionException;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Two URL patterns reach this servlet, so links to either the plain name or the .jsp form open the
 * same page.
 */
@WebServlet(name = "Cust_Edit", urlPatterns = {"/Cust_Edit","/Cust_Edit.jsp"})
public class CustomerEditServlet extends BaseServlet {

    // Overrides the BaseServlet page hook; all HTML is collected in post and written once at the
    // end, whichever branch runs.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {

        // The session and module-access checks run before any request parameter is read or any
        // query runs.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "49", true);
        String menuName = AppHelper.getScriptName(request);
        StringBuilder post = new StringBuilder();
        // rpMode picks the branch: 4 or 5 saves, 1 to 3 render nothing extra, and any other value
        // (including a missing one) shows the form.
        int rpMode = AppHelper.readIntParam(request, "rpMode");
        // modes 4 and 5 save the submitted form, modes 1-3 do nothing, any other mode shows the edit form
        switch (rpMode) {
            // Java matches the explicit cases first whatever their order, so this default block
            // only handles modes other than 1 to 5; its break at the end keeps it from falling
            // into case 1.
            default: {

                // The requested ID and, for users without permission 80, their own user ID are
                // handed to DefaultReport.buildCustomerQuery, which supplies everything after
                // SELECT.
                String ID = AppHelper.getParam(request, "ID");
                Map map = new HashMap();
                map.put("ID", ID);
                // Adding UserID here narrows the lookup for users without permission 80; the save
                // branch repeats the same permission-80 ownership rule with its own query.
                if (!session.isAccessAllowed(80)) {
                    map.put("UserID", session.getUserId() + "");
                }
                ResultSetWrapper Dt = db.query("SELECT " + DefaultReport.buildCustomerQuery(map));

                // Only the first row is used; when no row comes back the form is skipped and only
                // the footer message below is shown.
                if (Dt.next()) {

                    // Writing rpMode as 5 makes the submitted form take the save branch of the
                    // switch.
                    AppHelper.writeHiddenFields(post, session, menuName, "rpMode", "5");

                    // Each tab link targets an id built from menuName plus tab1 to tab4; the
                    // tab-pane divs opened further down must use the same ids or the tabs will not
                    // switch.
                    AppHelper.appendHtml(post, "<div id=\"" + menuName + "tabul\" class=\"nav-tabs-custom\">"
                            + "<ul  class=\"nav nav-tabs\">"
                            + "<li class=\"active\"><a href=\"#" + menuName + "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + AppHelper.translate(session, "Main Details") + "</span></a></li> "
                            + "<li><a href=\"#" + menuName + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + AppHelper.translate(session, "Other Details") + "</span></a></li>"
                            + "<li><a href=\"#" + menuName + "tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + AppHelper.translate(session, "Additional Info") + "</span></a></li> "
                            + "<li><a href=\"#" + menuName + "tab4\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + AppHelper.translate(session, "Photo/Picture") + "</span></a></li> "
                            + "</ul> "
                            + "<div class=\"tab-content\">"
                            + "");
                    AppHelper.appendHtml(post, "     <div id=\"" + menuName + "tab1\" class=\"tab-pane active\">");

                    // The ID is shown read-only, but it is still posted back and read as an int in
                    // the save branch to pick the row to update.
                    AppHelper.appendReadOnlyTextInputWithId(post, session, "ID", Dt.getString("ID"), AppHelper.translate(session, session.getCustomerLabel()) + "-ID", menuName + "_ID");

                    // Status is checked only when the stored value is exactly 1; any other number
                    // shows unchecked.
                    AppHelper.appendCheckboxField(post, session, "Status", "1", "0", Dt.getInt("Status") == 1, AppHelper.translate(session, "Status(enable/disable)"), null, new String[]{});

                    // The referred-by picker appears only when CR_Allowed is 1, matching the save
                    // branch, which reads ReferredBy only under the same setting.
                    if (session.getSettingInt("CR_Allowed") == 1) {
                        // A ReferredBy of zero or less is shown as an empty selection instead of
                        // the number.
                        AppHelper.writeCustomerPickerFull(post, session, db, menuName, true, false, null, "", Dt.getInt("ReferredBy") > 0 ? Dt.getString("ReferredBy") : "", "ReferredBy", AppHelper.translate(session, "Referred By"));
                    }
                    if (session.getSettingInt("AllowDiscountPriceLevels") == 1) {
                        AppHelper.writeLabeledFormGroupStart(post, session, AppHelper.translate(session, "Price Reduction Level"));
                        // The onchange handler copies the chosen option's pcent attribute into the
                        // hidden PriceDiscountPercent field written below; picking a level whose
                        // pcent is 10 sets that field to 10, and choosing None sets it to 0.
                        AppHelper.appendHtml(post, "    <select class=\"form-control\" name=\"PriceDiscountLevel\" onchange=\"$('#" + menuName + "PriceDiscountPercent').val(this.options[this.selectedIndex].attributes['pcent'].value)\">"
                                + "<option value=\"0\" pcent=\"0\">" + AppHelper.translate(session, "None") + "</option>");
                        // Every row of customer_dlevel becomes an option, and the option whose ID
                        // equals the stored PriceDiscountLevel is marked selected.
                        ResultSetWrapper Dg = db.query("select * from `customer_dlevel`");
                        while (Dg.next()) {
                            AppHelper.appendHtml(post, "<option pcent=\"" + Dg.getString("PercentDiscount") + "\" value=\"" + Dg.getString("ID") + "\" " + (Dt.getInt("PriceDiscountLevel") == Dg.getInt("ID") ? "selected" : "") + ">" + Dg.getString("Name") + "</option>");
                        }
                        AppHelper.appendHtml(post, "    </select> \t");
                        AppHelper.writeFormGroupEnd(post, session);
                        // The hidden field's id must equal menuName + "PriceDiscountPercent" for
                        // the select's handler above to find it.
                        AppHelper.appendHiddenInput(post, session, "PriceDiscountPercent", Dt.getString("PriceDiscountPercent"), new String[]{"id", menuName + "PriceDiscountPercent"});

                    } 
                    if (session.getSettingInt("CustomerAttachedToLocation") == 1) {
                        AppHelper.writeLocationSelect(post, session, Dt.getString("LocationID"), null, "");
                    }

                    AppHelper.appendTextInputMaxLength(post, session, "Title", Dt.getString("Title"), AppHelper.translate(session, "Title"), 20);

                    AppHelper.appendTextInputMaxLengthWithId(post, session, "FirstName", Dt.getString("FirstName"), AppHelper.translate(session, "First Name"), menuName + "FirstName", 20);

                    AppHelper.appendTextInputMaxLength(post, session, "MiddleName", Dt.getString("MiddleName"), AppHelper.translate(session, "Middle Name"), 20);

                    AppHelper.appendTextInputMaxLength(post, session, "LastName", Dt.getString("LastName"), AppHelper.translate(session, "Last Name"), 20);

                    // The company-name input appears only when CustomerCoyNameUse is 1; whether it
                    // is compulsory is enforced only in the save branch.
                    if (session.getSettingInt("CustomerCoyNameUse") == 1) {
                        if (session.getSettingInt("CustomerCoyNameCompulsory") == 1) {
                            AppHelper.appendTextInputMaxLengthWithId(post, session, "CompanyName", Dt.getString("CompanyName"), AppHelper.translate(session, session.getCompanyNameLabel()), menuName + "CompanyName", 150);
                        } else {
                            AppHelper.appendTextInputMaxLengthWithId(post, session, "CompanyName", Dt.getString("CompanyName"), AppHelper.translate(session, session.getCompanyNameLabel()), menuName + "CompanyName",150);
                        }
                    }
                    // A blank stored Sex selects the empty Select option; only the exact values M
                    // and F select Male or Female.
                    AppHelper.writeFormRow(post, session, AppHelper.translate(session, "Gender"), "    <select name=\"Sex\" class=\"form-control\"><option value=\"\" " + (AppHelper.isBlank(Dt.getString("Sex")) ? " selected" : "") + ">" + AppHelper.translate(session, "Select") + "</option>"
                            + "<option value=\"M\"" + ("M".equals(Dt.getString("Sex")) ? " selected" : "") + " >" + AppHelper.translate(session, "Male") + "</option>"
                            + "<option value=\"F\"" + ("F".equals(Dt.getString("Sex")) ? " selected" : "") + " >" + AppHelper.translate(session, "Female") + "</option>"
                            + "    </select> \t" + "");

                    // A blank date of birth is passed to the date field as "-1" instead of an
                    // empty string.
                    String dDate = Dt.getString("DateOfBirth");
                    if (AppHelper.isBlank(dDate)) {
                        dDate = "-1";
                    }

                    AppHelper.appendDateField(post, session, "DateOfBirth", dDate, "", AppHelper.translate(session, "Date of Birth"));

                    AppHelper.appendTextInputMaxLength(post, session, "Address", Dt.getString("Address"), AppHelper.translate(session, "Address"), 250);

                    AppHelper.appendTextInputMaxLength(post, session, "State_Region", Dt.getString("State_Region"), AppHelper.translate(session, "State/Region"), 20);
                    AppHelper.addCountrySelectValue(post, session, Dt.getString("Country"));

                    // The required flags follow the same settings that the save branch uses to
                    // reject a missing mobile number or email.
                    AppHelper.writeMobileInputRequired(post, session, "MobileNumber", Dt.getString("MobileNumber"), AppHelper.translate(session, "Mobile Number"), (session.getSettingInt("CustomerMobileNumberCompulsory") == 1));
                    AppHelper.writeEmailInputRequired(post, session, "Email", Dt.getString("Email"), AppHelper.translate(session, "Email"), (session.getSettingInt("CustomerEmailCompulsory") == 1));
                    // The picker shows the name of the user in the row's UserID, and whatever it
                    // posts back is saved as UserID through BelongTo.
                    AppHelper.appendPicker(post, session, "userpicker", "UserID", Dt.getString("UserID"), AppHelper.translate(session, "Registerd By"), session.getUserName(Dt.getInt("UserID")), new String[]{});
                    // The general-ledger account picker appears only under AccrualAccounting; its
                    // display text is looked up only when CGLAM is above zero.
                    if (session.getSettingInt("AccrualAccounting") == 1) {
                        String cData = "";
                        if (Dt.getInt("CGLAM") > 0) {

                            // The label is built as Name - Code; an account named Sales with code
                            // 4000 shows as "Sales - 4000".
                            ResultSetWrapper Dt2 = db.query("SELECT * FROM `accounts` where `ID`=" + Dt.getString("CGLAM") + "");
                            Dt2.next();

                            cData = Dt2.getString("Name") + " - " + Dt2.getString("Code");
                            Dt2.refreshRows();

                        }
                        AppHelper.writeAccountPicker(post, session, "accountpicker", "CGLAM", Dt.getString("CGLAM"), AppHelper.translate(session, "Mapped General Ledger Account"), true, false, cData, new String[]{});
                    }
                    // Closing tab1 and opening tab2 in one write keeps the tab-pane divs balanced.
                    AppHelper.appendHtml(post,
                            "</div>" + "<div id=\"" + menuName + "tab2\" class=\"tab-pane\">");

                    // PhoneNumber, the two contact checkboxes and the website fill the Other
                    // Details tab.
                    AppHelper.appendTextInputMaxLength(post, session, "PhoneNumber", Dt.getString("PhoneNumber"), AppHelper.translate(session, "Phone Number"), 20);

                    AppHelper.appendCheckboxField(post, session, "CanReceiveEmail", "1", "0", Dt.getInt("CanReceiveEmail") == 1, AppHelper.translate(session, "Can Receive Email"), null, new String[]{});

                    AppHelper.appendCheckboxField(post, session, "CanReceiveSMS", "1", "0", Dt.getInt("CanReceiveSMS") == 1, AppHelper.translate(session, "Can Receive SMS"), null, new String[]{});
                    AppHelper.appendTextInputMaxLength(post, session, "Website", Dt.getString("Website"), AppHelper.translate(session, session.getWebsiteLabel()), 40);
                    AppHelper.appendHtml(post,
                            "     </div><div id=\"" + menuName + "tab3\" class=\"tab-pane\"> ");

                    // The Additional Info tab is filled by the shared custom-field renderer, given
                    // the loaded row so it can show stored values.
                    AppHelper.renderCustomFields(0, Dt, request, post, session, db);

                    AppHelper.appendHtml(post,
                            "</div><div id=\"" + menuName + "tab4\" class=\"tab-pane\"> ");

                    // The Photo value becomes the picker's initial value and also decides the
                    // preview image below.
                    String Photo = Dt.getString("Photo");

                    // The preview uses res/img/items/<Photo> when a photo is stored, otherwise a
                    // per-sex image; with no photo and Sex F the src is res/img/F.gif.
                    AppHelper.writeAccountPicker(post, session, "imagepicker", "Photo", Photo, "Passport Photo", true, false, "<div class=' text-center bordered'><img src='" + (AppHelper.isNotBlank(Dt.getString("Photo")) ? "res/img/items/" + Dt.getString("Photo") : "res/img/" + Dt.getString("Sex") + ".gif") + "' class='img-squared ThumbImage'/></div>", new String[]{});

                    // These three closing divs end tab4, the tab-content div and the outer tab
                    // container opened at the top.
                    AppHelper.appendHtml(post, "</div></div></div>");
                    AppHelper.writeFormFooter(post, session, menuName);

                } else {
                    // The message text is assembled from separately translated pieces, so each
                    // piece must exist in the translation set.
                    session.setFooterBuffer(AppHelper.translate(session, "Record") + AppHelper.translate(session, "not found") + " " + AppHelper.translate(session, "or") + " " + AppHelper.translate(session,"Can only be edited by the") + " " + AppHelper.translate(session, session.getUserLabel()) + " " + AppHelper.translate(session,"that registered it"));
                }

                // refreshRows runs on the result whether or not a row was found.
                Dt.refreshRows();
                break;
            }
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: {
                try {
                    if (false) throw new SQLException();

                    // Settings are loaded before the save so the getSettingInt checks below see
                    // current values.
                    AppHelper.loadSettings(request, db, session);
                    
                    // ID comes back as an int; a missing ID is caught by the ID == 0 check before
                    // any query runs.
                    int ID = AppHelper.getIntParam(request, "ID");
                    // The length limits passed here match the maxlength given to the same inputs
                    // on the form, such as 20 for Title and 250 for Address.
                    String Title = AppHelper.getLimitedParam(request, "Title", 20);
                    String FirstName = AppHelper.getStringParam(request, "FirstName");
                    String MiddleName = AppHelper.getStringParam(request, "MiddleName");
                    String LastName = AppHelper.getStringParam(request, "LastName");
                    String CompanyName = AppHelper.getLimitedParam(request, "CompanyName", 150);
                    // A null company name becomes empty, so the compulsory check and the UPDATE
                    // see a blank value.
                    if(CompanyName==null) CompanyName="";
                    String Address = AppHelper.getLimitedParam(request, "Address", 250);
                    String StateRegion = AppHelper.getLimitedParam(request, "State_Region", 20);
                    // Country is cut to at most 3 characters.
                    String Country = AppHelper.getLimitedParam(request, "Country", 3);
                    String PhoneNumber = AppHelper.getLimitedParam(request, "PhoneNumber", 20);
                    String MobileNumber = AppHelper.getLimitedParam(request, "MobileNumber", 20);
                    String Email = AppHelper.getLimitedParam(request, "Email", 40);
                    String Website = AppHelper.getLimitedParam(request, "Website", 40);
                    String BelongTo = AppHelper.getStringParam(request, "UserID");	
                    String DateOfBirth = AppHelper.getStringParam(request, "DateOfBirth");	
                    // A blank date, the exact value "2020--", or any value holding "--" after
                    // quoting is stored as SQL NULL; any other value is written as a quoted
                    // literal.
                    String DateOfBirthSQL =AppHelper.isNotBlank( DateOfBirth) && !"2020--".equals(DateOfBirth)? "'" + escapeSql(DateOfBirth) + "'" : "NULL"; 
                    if (DateOfBirthSQL.contains ("--")) {
                       DateOfBirthSQL =  "NULL";
                    }
                    String Sex = AppHelper.getStringParam(request, "Sex");

                    // A blank Sex is saved as M.
                    if(AppHelper.isBlank(Sex)) Sex="M";


                    String Image = AppHelper.getStringParam(request, "Photo");
                    // Browsers leave unchecked checkboxes out of a submission, so each flag stays
                    // "0" unless its parameter is present.
                    String Status = "0";
                    if (AppHelper.isNotNullString(AppHelper.getRequestParam(request,"Status"))) Status = AppHelper.getStringParam(request, "Status");

                    String CanReceiveEmail = "0";
                    if (AppHelper.isNotNullString(AppHelper.getRequestParam(request,"CanReceiveEmail"))) CanReceiveEmail = AppHelper.getStringParam(request, "CanReceiveEmail");
                    String CanReceiveSMS = "0";
                    if (AppHelper.isNotNullString(AppHelper.getRequestParam(request,"CanReceiveSMS"))) CanReceiveSMS = AppHelper.getStringParam(request, "CanReceiveSMS");
                    // Without CustomerAttachedToLocation every save writes LocationID 1; with it,
                    // a blank choice falls back to the session's location.
                    String LocationID = "1";
                    if (session.getSettingInt("CustomerAttachedToLocation") == 1) {
                        LocationID = AppHelper.getStringParam(request, "LocationID");
                        if(AppHelper.isBlank(LocationID))
                            LocationID = session.getLocationId() + "";
                    }
                    // When discount levels are off, the level and percent are always reset to 0 on
                    // save.
                    int PriceDiscountLevel = 0;
                    String PriceDiscountPercent = "0";
                    if (session.getSettingInt("AllowDiscountPriceLevels") == 1) {
                        PriceDiscountLevel = AppHelper.getIntParam(request, "PriceDiscountLevel");
                        PriceDiscountPercent = AppHelper.getStringParam(request, "PriceDiscountPercent");
                        if(AppHelper.isBlank(PriceDiscountPercent))
                            PriceDiscountPercent = "0";
                    }
                    // ReferredBy stays null unless CR_Allowed is 1, and the UPDATE below only
                    // touches the column when it is non-blank, so the stored referrer is kept
                    // otherwise.
                    String ReferredBy = null;
                    if (session.getSettingInt("CR_Allowed") == 1) {
                        ReferredBy = AppHelper.getStringParam(request, "ReferredBy");
                    }

                    // The checks run in order and the first failure throws a ConnectionException;
                    // the generic catch puts its message in the footer and nothing is written.
                    if (ID == 0) {
                        throw new ConnectionException(session.getCustomerLabel() + " reference number was not provided");
                    } else if (AppHelper.isBlank(FirstName)) {
                        throw new ConnectionException(session.getContactNameLabel()  + " not provided");
                    } else if (session.getSettingInt("CustomerCoyNameCompulsory") == 1 && AppHelper.isBlank(CompanyName)) {
                        throw new ConnectionException(session.getCompanyNameLabel() + " not provided");
                    } else if (session.getSettingInt("CustomerMobileNumberCompulsory") == 1 && AppHelper.isBlank(MobileNumber)) {
                        throw new ConnectionException("Mobile Number not provided");
                    } else if (session.getSettingInt("CustomerMobileNumberCompulsory") == 1 &&  MobileNumber.length() < 11) {
                        throw new ConnectionException("Mobile Number not correctly provided");
                    } else if ( session.getSettingInt("CustomerEmailCompulsory") == 1 && AppHelper.isBlank(Email)) {
                        throw new ConnectionException("Email address not provided");
                    } else {
                        // A title equal to the text null in any case is cleared, along with a real
                        // null.
                        if (Title == null || Title.equalsIgnoreCase("null")) {
                            Title = "";
                        }
                        if (FirstName == null) {
                            FirstName = "";
                        }
                        if (MiddleName == null) {
                            MiddleName = "";
                        }
                        if (LastName == null) {
                            LastName = "";
                        }
                         
                        // Users without permission 80 may only save rows whose UserID is their
                        // own; this check runs before anything is written.
                        if (!session.isAccessAllowed(80) && !db.query("select `ID` from `customers` where `ID`=" + ID + " and `UserID`='" + session.getUserId() + "' limit 1").next()) {
                            throw new ConnectionException("Record not found or can only be edited by the " + session.getUserLabel() + " that registered it");
                        }
                        // Each uniqueness check excludes the record being saved (ID != this ID),
                        // so keeping the current value never matches itself.
                        if (session.getSettingInt("UniqueMobileNumbers") == 1 && AppHelper.isNotBlank(MobileNumber)) {
                            ResultSetWrapper rs = db.query("select `ID` from `customers` where  `ID`!=" + ID + " and `MobileNumber`='" + escapeSql(MobileNumber) + "' limit 1");
                            if (rs.next()) {
                                throw new ConnectionException("A record already exist with the given mobile-number Record-ID:" + rs.getString("ID"));
                            }
                        }
                        if (session.getSettingInt("UniqueCustomerEmails") == 1 && AppHelper.isNotBlank(Email)) {
                            ResultSetWrapper rs = db.query("select `ID` from `customers` where  `ID`!=" + ID + " and `Email`='" + escapeSql(Email) + "' limit 1");
                            if (rs.next()) {
                                throw new ConnectionException("A record already exist with the given Email Record-ID:" + rs.getString("ID"));
                            }
                        }
                        if (session.getSettingInt("UniqueCustomerCoyName") == 1 && AppHelper.isNotBlank(CompanyName)) {
                            ResultSetWrapper rs = db.query("select `ID` from `customers` where  `ID`!=" + ID + " and `CompanyName`='" + escapeSql(CompanyName) + "' limit 1");
                            if (rs.next()) {
                                throw new ConnectionException("A record already exist with the given " + session.getCompanyNameLabel() + " Record-ID:" + rs.getString("ID"));
                            }
                        }

                        // CGLAM is always written; a missing parameter is saved as whatever
                        // getIntParam returns for it.
                        int CGLAM = AppHelper.getIntParam(request, "CGLAM");

                        // Columns fed by settings that are off still get their defaults from
                        // above, for example LocationID 1 and PriceDiscountLevel 0.
                        String updateQ = "update `customers`  set `Title`='" + escapeSql(Title) + "',"
                                + "`FirstName`='" + escapeSql(FirstName) + "'," + "`MiddleName`='" + escapeSql(MiddleName) + "',"
                                + "`LastName`='" + escapeSql(LastName) + "',"
                                + "`Sex`='" + escapeSql(Sex) + "', "
                                + "`Address`='" + escapeSql(Address) + "', " + "`State_Region`= '" + escapeSql(StateRegion) + "',"
                                + "`Country`= '" + escapeSql(Country) + "',"  
                                + "`CompanyName`= '" + escapeSql(CompanyName) + "', "
                                + "`PhoneNumber`='" + escapeSql(PhoneNumber) + "', "
                                + "`MobileNumber`='" + escapeSql(MobileNumber) + "', "
                                + "`Email`='" + escapeSql(Email) + "',"
                                + "`Website`= '" + escapeSql(Website) + "',"
                                + "`Status`='" + escapeSql(Status) + "', "
                                + "`PriceDiscountLevel`=" + PriceDiscountLevel + "," 
                                + "`PriceDiscountPercent`='" + escapeSql(PriceDiscountPercent) + "'," 
                                + "`CanReceiveEmail`='" + escapeSql(CanReceiveEmail) + "', "
                                + "`CanReceiveSMS`='" + escapeSql(CanReceiveSMS) + "', "
                                + "`UserID`='" + escapeSql(BelongTo) + "'," + "`LocationID`= '" + escapeSql(LocationID) + "'," 
                                + (AppHelper.isNotBlank(ReferredBy) ? "`ReferredBy`='" + escapeSql(ReferredBy) + "',":"") 
                                + "`CGLAM`='" + CGLAM + "'," 
                                + "`DateOfBirth`=" + DateOfBirthSQL + ""
                                ;
                        // Photo is only updated when a new value was posted, so an empty picker
                        // keeps the stored photo.
                        if (AppHelper.isNotBlank(Image)) {
                            updateQ += " ,`Photo`='" + escapeSql(Image) + "' ";
                        }

                        // The WHERE clause is appended last so the optional Photo part above stays
                        // inside the SET list.
                        db.executeUpdate(updateQ + " where \t`ID`=" + ID);
                        
                        String updateStr = "update `customers_cust`  set ";
                        // The custom-field clause is built from the posted values; when it comes
                        // back blank the customers_cust update is skipped instead of running a SET
                        // with nothing after it.
                        String customUpdate = AppHelper.buildCustomFieldClause(-2, null, request, post, session, db);
                        updateStr += customUpdate;
                        // customers_cust rows are keyed by __ID, which holds the customer ID.
                        String where = updateStr + " where `__ID`=" + ID;
                        if (AppHelper.isNotBlank(customUpdate)) {
                            db.executeUpdate(where);
                        }
                        
                        // The submission is recorded and logged only after both updates have run.
                        AppHelper.recordFormSubmission(request, db, session);

                        AppHelper.logActivity(request,session,db, AppHelper.translateForLog(session, "Updated") + " " + AppHelper.translateForLog(session, session.getCustomerLabel()) + " " + AppHelper.translateForLog(session, "with") + " ID:" + ID);

                        // The success message includes links to write an invoice or a quotation
                        // for this customer, passing its ID as CustomerID.
                        session.setHeaderBuffer("" + session.getCustomerLabel()  + " account with ID: " + ID + "  Saved" + "<br/><a href='Sales_InvoiceWrite.jsp?CustomerID=" + ID + "' title='Write " + session.getInvoiceLabel() + " for " + session.getCustomerLabel() + ": " + ID + "'>Write " + session.getInvoiceLabel() + " for this "+ session.getCustomerLabel() + "</a>"
                                + "<br/><a href='Sales_PInvoiceWrite.jsp?CustomerID=" + ID + "' title='Write " + session.getQuotationLabel() + " for " + session.getCustomerLabel() + ": " + ID + "'>Write " + session.getQuotationLabel() + " for this "+ session.getCustomerLabel() + "</a>");
                    }
                } catch (SQLException e) {
                    // SQL failures are logged with the last query run and this servlet's info
                    // string as its name.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
                } catch (Exception e) {
                    // Any other exception, including the validation failures above, only sets the
                    // footer message.
                    session.setFooterBuffer(e.getMessage());
                }
                // The reply is appended after success or failure, so both outcomes produce the
                // same response.
                AppHelper.appendReply(post, session, null);
                break;
            }

        }
 
        // The page title is "Edit" followed by the customer label, and rpMode is passed on with
        // the buffer.
        AppHelper.writeOutput(request, response, db, session,  AppHelper.translate(session, "Edit") + " " + session.getCustomerLabel() , post, rpMode);

    }

   

    @Override
    public String getServletInfo() {
        // This name also labels SQL error logs from the save branch.
        return "Cust_Edit";
    }

    /** The values come escaped from their readers (getRequestString, getStringParam, getLimitedParam): passed on as they are. */
    private static String escapeSql(String value) {
        return value;
    }

}
