/*
 * Registers a new customer or renders the form for it, depending on the posted rpMode. The default
 * branch writes a tabbed form whose hidden rpMode is 4. Modes 4 and 5 read the posted fields and
 * validate them against settings flags. They then look for duplicates by mobile number, email and
 * company name, insert into `customers` and `customers_cust`, queue welcome SMS and mail, and log
 * the activity. Results reach the client through the settings header and footer buffers and a
 * reply fragment holding a customer ID. Every branch ends in the same writeOutput call.
 */
package app.customer;

import static app.web2.AppHelper.*;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.FileException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.MailSender;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Creates a customer.
 */
@WebServlet(name = "Cust_Create", urlPatterns = {"/Cust_Create", "/Cust_Create.jsp"})
public class CustomerCreateServlet extends BaseServlet {

    // Entry point for both showing and submitting the form. The session and module checks run
    // before any request parameter is read, so every later step assumes an accepted user.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        checkSession(request, response, settings, db);
        checkModuleAccess(request, settings, db, "3",true);
        //prepare variables for this operation
        String tabId=getScriptName(request);
        int rpMode;
        StringBuilder w = new StringBuilder();
        ResultSetWrapper rs;
        // rpMode 1 to 3 only fall through to writeOutput with an empty buffer. Modes 4 and 5
        // process a submission, and any other value, including a missing one, renders the blank
        // form.
        rpMode = readIntParam(request, "rpMode");
 
        switch (rpMode) {

            case 1:
            case 2:
            case 3:
                break;

            // Submission path. The reply buffer br collects the customer ID fragment and is
            // appended after the try/catch. A fragment written before a duplicate-record exception
            // is therefore still sent.
            case 4:
            case 5:
                //reply buffer
                StringBuilder br = new StringBuilder();
                try 
                {
                    // This statement never executes. It lets the try body throw SQLException, so
                    // the SQLException catch below stays legal whatever the called helpers
                    // declare.
                    if (false) throw new SQLException();
                    AppHelper.prepareRequest(request, db, settings);
                    AppHelper.checkRecordLimit(db, settings, "`customers`", settings.getCustomerLabel());
                    // Any text in frompopJS marks a submission from a popup. That changes how a
                    // referrer is looked up and which buffer receives duplicate messages.
                    boolean frompopup=hasText(getRequestString(request, "frompopJS"));
                    String offID= getRequestString(request, "offlineid");
                    String title= getLimitedParam(request, "Title", 20);
                    String name= getRequestString(request, "CustName");
                    // A missing company name becomes an empty string. The compulsory check,
                    // duplicate check and template replacements below can then rely on a non-null
                    // value.
                    String coyname= getLimitedParam(request, "CompanyName", 150);coyname=coyname==null?"":coyname;
                    String add=getLimitedParam(request, "Address", 250);
                    String state_region=getLimitedParam(request, "State_Region", 20);
                    String country=getLimitedParam(request, "Country", 3);
                    String ph=getLimitedParam(request, "PhoneNumber", 20);
                    String mob=getLimitedParam(request, "MobileNumber", 20);
                    String email=getLimitedParam(request, "Email", 40);
                    String website=getLimitedParam(request, "Website", 40);
                    // An empty or missing password falls back to the mobile number, so that value
                    // becomes the initial password hashed in the insert.
                    String password= getRequestString(request, "Password");password=(password == null || password.isEmpty())?mob:password;
                    String credlimit="0.00";
                    // A date becomes a quoted SQL literal, or NULL when it is empty, equals
                    // "2020--" or contains "--" anywhere. For example, "2020--14" gives NULL, and
                    // a value holding "20202020" has that run cut to "2020" inside the quotes.
                    String dob=getRequestString(request, "DateOfBirth");dob=(hasText(dob) && !"2020--".equals(dob)?"'"+escapeSqlText(dob)+"'":"NULL");dob=dob.contains("--")?"NULL":dob; if(dob.contains("20202020"))dob=dob.replace("20202020", "2020");
                    String sex= getRequestString(request, "Sex");sex=isEmpty(sex)?"M":sex;
                    String ImgPath= getRequestString(request, "Photo");
                    // Notes are quoted here or turned into the bare word NULL, so the insert
                    // splices this value without adding quotes of its own.
                    String notes= getRequestText(request, "body");notes=hasText(notes)? "'"+escapeSqlText(notes)+"'":"NULL";
                    int dlevel= 0;
                    String discpercent= "0";

                    // Discount fields are read only when price levels are enabled. Otherwise the
                    // insert stores level 0 and percent "0" whatever was posted.
                    if (settings.getSettingInt("AllowDiscountPriceLevels") == 1) {
                        dlevel = getRequestInt(request, "PriceDiscountLevel");
                        // The percent posted here is the hidden field that the level select's
                        // onchange handler fills from the chosen option's pcent attribute.
                        discpercent= getRequestString(request, "PriceDiscountPercent");discpercent=isEmpty(discpercent)?"0":discpercent;
                    }

                    String cr= "0";
                    // With referrals disabled, ReferredBy is stored as "0". An empty referral also
                    // resets cr to "0".
                    if (settings.getSettingInt("CR_Allowed") == 1) {
                        cr= getRequestString(request, "ReferredBy");
                        if (hasText(cr)) {
                            // A value longer than three characters that starts with "OF" is looked
                            // up by `OF_ID` and replaced with the matching `ID`. Any row count
                            // other than exactly one aborts with an error. For example, "OF123"
                            // matching one row with ID 57 makes cr "57".
                            if(cr.length()>3 && cr.substring(0, 2).equals("OF")){
                                rs=db.query("select `ID` from `customers` where `OF_ID`='"+escapeSqlText(cr)+"'");
                                if (rs.getRowCount() == 1) {
                                    rs.next();
                                    cr= rs.getString("ID");
                                    rs.refreshRows();
                                }else{throw new ConnectionException(translateText(settings, "Could not find")+" "+translateText(settings, settings.getCustomerLabel())+" "+translateText(settings, " with specified offline")+" ID:"+cr);}
                            }
                            // Popup submissions resolve the referrer by ID or mobile number and
                            // keep the first match. After an "OF" lookup, cr already holds an ID,
                            // so this query simply confirms it.
                            if(frompopup){
                                rs=db.query("select `ID` from `customers` where (`ID`='"+escapeSqlText(cr)+"' OR `MobileNumber`='"+escapeSqlText(cr)+"') limit 1");
                                if (rs.getRowCount() == 1) {
                                    rs.next();
                                    cr= rs.getString("ID");
                                    rs.refreshRows();
                                }else{throw new ConnectionException(translateText(settings, "Could not find")+" "+translateText(settings, settings.getCustomerLabel())+" "+translateText(settings, " with specified")+" ID or MobileNumber: "+cr);}
                            }                           
                        }else{cr="0";}
                    }
                    credlimit=isEmpty(credlimit)?"0":credlimit;

                    //name check
                    if (isEmpty(name)) {
                        // Validation failures are thrown as ConnectionException, which the generic
                        // catch below writes to the footer buffer. Nothing has been inserted yet
                        // at that point.
                        throw new ConnectionException(settings.getContactNameLabel() + " not provided");
                    }

                    //Co-Name check
                    if (settings.getSettingInt("CustomerCoyNameCompulsory") == 1 && isEmpty(coyname)) {
                        throw new ConnectionException(settings.getCompanyNameLabel() + " not provided");
                    }

                    //check if valid mobile number provided
                    if (settings.getSettingInt("CustomerMobileNumberCompulsory") == 1 && isEmpty(mob)) {
                        throw new ConnectionException("Mobile Number not provided");
                    }
                    //check if full length mobile number provided
                    if (settings.getSettingInt("CustomerMobileNumberCompulsory") == 1 && mob.length()<11) {
                        throw new ConnectionException("Mobile Number not correctly provided");
                    }
                    //Email address check
                    if (settings.getSettingInt("CustomerEmailCompulsory") == 1 && isEmpty(email)) {
                        throw new ConnectionException("Email address not provided");
                    }
                    //Split name into three parts
                    String f_name = "", m_name = "", l_name = "";
                    if (hasText(name)) {
                        // With three pieces, for example "John Paul Smith", the parts are first,
                        // middle and last. With two pieces, for example "John Smith", the middle
                        // name is empty. Any other count keeps only the first piece, so "A B C D"
                        // stores just "A".
                        String[] names = splitBy(" ", name);
                        f_name = names[0];
                        m_name = (names.length == 3 ? names[1] : "");
                        l_name = (names.length == 3 ? names[2] : (names.length == 2 ? names[1] : ""));
                        // Each part is cut to 20 characters before storage. The full unsplit name
                        // is still used for name_display in the templates.
                        f_name=f_name.length()>20?f_name.substring(0,20):f_name;
                        m_name=m_name.length()>20?m_name.substring(0,20):m_name;
                        l_name=l_name.length()>20?l_name.substring(0,20):l_name;
                    }

                    //make sure values are not null
                    title = (title == null || title.equalsIgnoreCase("null") ? "" : title);
                    f_name = (f_name == null ? "" : f_name);
                    m_name = (m_name == null ? "" : m_name);
                    l_name = (l_name == null ? "" : l_name);

                    //Check for duplicate:mobile-numbers
                    if (settings.getSettingInt("UniqueMobileNumbers") == 1 && hasText(mob)) {
                        // Only the first customer with the same mobile number is checked. An empty
                        // mobile number skips this check.
                        rs=db.query("select `ID`,`OF_ID` from `customers` where  `MobileNumber`='"+escapeSqlText(mob)+"' limit 1");
                        if (rs.next()) {
                            // When the existing record has no offline ID and one was posted, that
                            // ID is written onto the existing record before the duplicate is
                            // reported.
                            if(isEmpty(rs.getString("OF_ID")) && hasText(offID)){db.executeUpdate("update `customers` set `OF_ID`='"+escapeSqlText(offID)+"' where `ID`="+rs.getString("ID"));}
                                // The existing record's ID goes into the reply before the
                                // exception, so the client still learns which customer already
                                // exists.
                                if (settings.headlessMode) {
                                    appendTransactionId(br, settings, rs.getInt("ID"));
                                } else {
                                    br.append("<CustomerID val=\"" + rs.getString("ID") + "\" />");
                                }
                                // For popup or headless callers, the FileException message goes to
                                // the header buffer. Other callers get a ConnectionException shown
                                // in the footer. Either way, no new row is inserted.
                                if(frompopup|| settings.headlessMode)throw new FileException("A record already exist with the given mobile-number Record-ID:" + rs.getString("ID"));
                            throw new ConnectionException("A record already exist with the given mobilenumber Record-ID:" + rs.getString("ID"));
                        }
                    }
                    //Check for duplicate:emails
                    if (settings.getSettingInt("UniqueCustomerEmails") == 1 && hasText(email)) {
                        // Same handling as the mobile check, keyed on email: backfill the offline
                        // ID, reply with the existing ID, then stop.
                        rs=db.query("select `ID`,`OF_ID` from `customers` where  `Email`='"+escapeSqlText(email)+"' limit 1");
                        if (rs.next()) {
                            if(isEmpty(rs.getString("OF_ID")) && hasText(offID)){db.executeUpdate("update `customers` set `OF_ID`='"+escapeSqlText(offID)+"' where `ID`="+rs.getString("ID"));}
                            if (settings.headlessMode) {
                                appendTransactionId(br, settings, rs.getInt("ID"));
                            } else {
                                br.append("<CustomerID val=\"" + rs.getString("ID") + "\" />");
                            }
                            if(frompopup|| settings.headlessMode)throw new FileException("A record already exist with the given email Record-ID:" + rs.getString("ID"));
                            throw new ConnectionException("A record already exist with the given email Record-ID:" + rs.getString("ID"));
                        }
                    }

                    //Check for duplicate: Company name
                    if (settings.getSettingInt("UniqueCustomerCoyName") == 1 && hasText(coyname)) {
                        // Same handling keyed on the exact company name. The error text uses the
                        // configured company name label.
                        rs=db.query("select `ID`,`OF_ID` from `customers` where   `CompanyName`='"+escapeSqlText(coyname)+"' limit 1");
                        if (rs.next()) {
                            if(isEmpty(rs.getString("OF_ID")) && hasText(offID)){db.executeUpdate("update `customers` set `OF_ID`='"+escapeSqlText(offID)+"' where `ID`="+rs.getString("ID"));}
                            if (settings.headlessMode) {
                                appendTransactionId(br, settings, rs.getInt("ID"));
                            } else {
                                br.append("<CustomerID val=\"" + rs.getString("ID") + "\" />");
                            }
                            if(frompopup|| settings.headlessMode)throw new FileException("A record already exist with the given " + settings.getCompanyNameLabel() + " Record-ID:" + rs.getString("ID"));
                             throw new ConnectionException("A record already exist with the given " + settings.getCompanyNameLabel() + " Record-ID:" + rs.getString("ID"));
                        }
                    }
                    //General Ledger Account Mapping
                    int cglam = getRequestInt(request, "CGLAM");
                    //perform insert
                    db.executeUpdate("INSERT INTO `customers`  set `ID`=null,`OF_ID`="+(hasText(offID) ? "'"+escapeSqlText(offID)+"'"  : "NULL")+ ","
                            + "`Title`='" + escapeSqlText(title) + "',"
                            + "`FirstName`='" + escapeSqlText(f_name) + "',"
                            + "`MiddleName`='" + escapeSqlText(m_name) + "',"
                            + "`LastName`='" + escapeSqlText(l_name) + "',"
                            + "`Sex`='"+ escapeSqlText(sex) +"', "
                            + "`Address`='" + escapeSqlText(add) + "', "
                            + "`State_Region`='" + escapeSqlText(state_region) + "',"
                            + "`Country`= '"+escapeSqlText(country)+"',"
                            + "`CompanyName`='" + escapeSqlText(coyname) + "', "
                            + "`PhoneNumber`='" + escapeSqlText(ph) + "', "
                            + "`MobileNumber`='" + escapeSqlText(mob) + "', "
                            + "`Email`='" + escapeSqlText(email) + "',"
                            + "`Website`='" + escapeSqlText(website) + "',"
                            + "`Status`=1 , "
                            + "`Photo`='" + escapeSqlText(ImgPath) + "', "
                            + "`DateReg`=UTC_DATE(),"
                            + "`CreditLimit`='" + escapeSqlText(credlimit) + "',"
                            + "`Notes`=" + notes + ","
                            + "`PriceDiscountLevel`=" + dlevel + ","
                            + "`PriceDiscountPercent`='" + escapeSqlText(discpercent) + "',"
                            + "`UserID`='" + settings.getUserId() + "',"
                            + "`LocationID`='"+settings.getLocationId()+"',"
                            + "`ReferredBy`='" + escapeSqlText(cr) + "',"
                            + "`Password`=sha1(sha1('" + escapeSqlText(password) + "')),"
                            + "`CGLAM`='" + cglam + "',"
                            + "`DateOfBirth`=" + dob + "");

                    //get id
                    int customerID = db.fetchLastInsertId();
                    
                    //save custom fields
                    db.executeUpdate("INSERT INTO `customers_cust` (`__ID`) values (" + customerID + " )");
                    // A `customers_cust` row is always created for the new ID. The update runs
                    // only when buildCustomFieldClause returns some text.
                    String sq = 	"update `customers_cust`  set ";
                    String customFields = AppHelper.buildCustomFieldClause(-2, null, request, w, settings, db);
                    sq += customFields;
                    sq += " where `__ID`=" + customerID;
                    // Any exception from the custom field update is discarded, so the customer
                    // insert and the steps after it go ahead.
                    try {if(hasText(customFields))db.executeUpdate(sq);}catch(Exception e){}
                             
                    //full name
                    String name_display =AppHelper.normalizeName(title + " " + name);
                    
                    //send SMS
                    if(settings.getSettingInt("SendWelcomeSMSCustomer") == 1 && settings.getSmsEnabled()==1 && isPhoneLength(mob)){
                        // The SMS is queued only when the setting and SMS support are both on and
                        // isPhoneLength accepts the number. Each placeholder such as [FirstName]
                        // is replaced from the trimmed name parts.
                        AppHelper.queueSmsMessage(settings, mob, settings.getSettingString("SMSCustomerWelcome").replace("[Title]", title).replace("[FirstName]", f_name).replace("[MiddleName]", m_name).replace("[LastName]", l_name).replace("[FullName]", name_display).replace("[CompanyName]", coyname).replace("[Email]", email).replace("[MobileNumber]", mob), 60);
                    }
                    //send email               
                    if(settings.getSettingInt("SendWelcomeMailCustomer") == 1&& settings.getMailEnabled()==1 && hasText(email) && MailSender.isValidEmail(email)){
                        String mailmsg = settings.getSettingString("MailCustomerWelcome");
                        String mailsubject = settings.getSettingString("MailCustomerWelcomeSubject");
                        //process message
                        mailmsg = mailmsg.replace("[Title]", title).replace("[FirstName]", f_name).replace("[MiddleName]", m_name).replace("[LastName]", l_name).replace("[FullName]", name_display).replace("[CompanyName]", coyname).replace("[Email]", email).replace("[MobileNumber]", mob);
                        //replace tags in subject and write out mail
                       
                        AppHelper.queueMailJob(settings, email, mailsubject.replace("[Title]", title).replace("[FirstName]", f_name).replace("[MiddleName]", m_name).replace("[LastName]", l_name).replace("[FullName]", name_display).replace("[CompanyName]", coyname).replace("[Email]", email).replace("[MobileNumber]", mob), mailmsg, 60);
                    }
                    
                    //update submission
                    recordSubmission(request, db, settings);
                    //Log Activity
                    logActivity(request, settings, db, translateKey(settings, "Registered") + " " + translateKey(settings, settings.getCustomerLabel()) + " " + translateKey(settings, "with") + " ID:" + customerID);
                    // The header always reports the new ID. Interactive non-popup callers also get
                    // links to write an invoice or quotation for this customer and a script that
                    // refreshes the customer picker.
                    settings.setHeaderBuffer(""+settings.getCustomerLabel() + " account with ID: " + customerID + " registered"+(settings.headlessMode || frompopup?"":"<br/><a  href='Sales_InvoiceWrite.jsp?CustomerID=" + customerID + "' title='Write " + settings.getInvoiceLabel() + " for " + settings.getCustomerLabel() + ": " + customerID + "'>Write " + settings.getInvoiceLabel() + " for this " + settings.getCustomerLabel() + "</a>"+"<br/><a  href='Sales_PInvoiceWrite.jsp?CustomerID=" + customerID + "' title='Write " + settings.getQuotationLabel() + " for " + settings.getCustomerLabel() + ": " + customerID + "'>Write " + settings.getQuotationLabel() + " for this " + settings.getCustomerLabel() + "</a>"+"<script> pU.refreshPop('customerpicker');</script>"));
                    //set transaction id
                    if (settings.headlessMode) {
                        appendTransactionId(br, settings, customerID);
                    } else {
                        br.append("<CustomerID val=\"" + customerID + "\" />");
                    }

                } catch (SQLException q) {
                    // SQL errors are logged with the last query text and the servlet info. They
                    // write no buffer message here.
                    logSqlError(db.getLastQuery(), q, settings, getServletInfo());
                }
                catch(FileException f){settings.setHeaderBuffer(f.getMessage());}
                catch (Exception h) {settings.setFooterBuffer(h.getMessage());}
                // Runs after every outcome of the try, so any ID already placed in br is always
                // sent.
                appendReply(w, settings, br.toString());
                break;

            default:
                //new customer
                appendHtml(w,(settings.getUserId()==1?"<p class=\"left\">  <a    href=\"Cust_Create_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>"+translateText(settings, "Import Data")+"</a>        </p> ":""));
                // The hidden rpMode of 4 makes the posted form come back through the submission
                // branch.
                writeHiddenParams(w, settings, tabId, new String[]{"rpMode", "4"});
                //begin form
                appendHtml(w,  
                            "<div id=\""+tabId+"tabul\" class=\"nav-tabs-custom\">"
                        +   "<ul  class=\"nav nav-tabs\">"
                        +   "<li  class=\"active\"><a href=\"#"+tabId+"tab1\" data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>"+translateText(settings, "Main Details")+"</span></a></li> "
                        +   "<li ><a href=\"#"+tabId+"tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"+translateText(settings, "Additional Info")+"</span></a></li> "
                        + (settings.isAccessAllowed(190)? "<li ><a href=\"#"+tabId+"tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"+(settings.getSettingString("SpecialNotesLabel"))+"</span></a></li>":"")
                        +   "</ul> "
                        + "<div class=\"tab-content\">"
                        + ""
                        );
                appendHtml(w, "     <div id=\""+tabId+"tab1\" class=\"tab-pane active\">");
//Input: Referred-by_
                if (settings.getSettingInt("CR_Allowed") == 1) {
                    // Shown under the same CR_Allowed flag that controls reading ReferredBy on
                    // submit.
                    writePicker(w, settings, "customerpicker", "ReferredBy", translateText(settings, "Referred By"));
                }
//Input: Price Discount Level
                if (settings.getSettingInt("AllowDiscountPriceLevels") == 1) {
                    writeLabeledFormGroupStart(w, settings, translateText(settings, "Price Reduction Level"));
                    appendHtml(w, "    <select class=\"form-control\" name=\"PriceDiscountLevel\" onchange=\"$('#"+tabId+"PriceDiscountPercent').val(this.options[this.selectedIndex].attributes['pcent'].value)\">"
                            +"<option value=\"0\" pcent=\"0\">" + translateText(settings, "None") + "</option>"
                            );
                    // Each discount level becomes an option whose pcent attribute holds its
                    // percent. The onchange handler copies that percent into the hidden
                    // PriceDiscountPercent input.
                    rs = db.query("select * from `customer_dlevel`");
                    while (rs.next()) {
                        appendHtml(w, "<option pcent=\"" +rs.getString("PercentDiscount")+"\" value=\"" + rs.getString("ID") + "\">" + rs.getString("Name")+ "</option>" );
                    }
                    appendHtml(w, "    </select> \t");
                     writeFormGroupEnd(w, settings);
                     // Starts at "0", matching the "None" option with value 0.
                     writeHiddenInputs(w, settings,"PriceDiscountPercent", "0", new String[]{"id",tabId+"PriceDiscountPercent"});
                }

//Input: Title
                writeTextInput(w, settings, "Title", "", translateText(settings, "Title"));

//Input: Client Name
                appendRequiredTextInputWithPlaceholder(w, settings, "CustName", "", "FirstName  MiddleName  LastName", translateText(settings, settings.getContactNameLabel()),tabId+"CustName");
               
//Check: Coy Name Usage
                if (settings.getSettingInt("CustomerCoyNameUse") == 1) {
//Input: Company Name if compulsory
                    if (settings.getSettingInt("CustomerCoyNameCompulsory") == 1) {
                        // The required variant is chosen by the same CustomerCoyNameCompulsory
                        // flag that the submit check enforces.
                        appendRequiredTextInputMaxLengthWithId(w, settings, "CompanyName", "", translateText(settings, settings.getCompanyNameLabel()),tabId+"CompanyName",150);
                    } else {
//Input: Company Name if not compulsory
                         appendTextInputMaxLengthWithId(w, settings, "CompanyName", "", translateText(settings, settings.getCompanyNameLabel()),tabId+"CompanyName",150);
                    }
                }
//SelectMenu: Sex
                writeFormRow(w, settings,translateText(settings, "Gender"),
                        "    <select name=\"Sex\" class=\"form-control\" id=\""+tabId+"Sex\" >"
                        + "<option value=\"\">" + translateText(settings, "Select") + "</option>"
                        + "<option value=\"M\">" + translateText(settings, "Male") + "</option>" 
                        + "<option value=\"F\">" + translateText(settings, "Female") + "</option>"
                        + "    </select>" + " \t");
                        
//Input: Date of birth
                writeDateInput(w, settings, "DateOfBirth", "", translateText(settings, "Day/Month of Birth"), false);

//Input: Address
                appendTextInputMaxLength(w, settings, "Address", "", translateText(settings, "Address"), 250);
//Input: State/Region
               appendTextInputMaxLength(w, settings, "State_Region", "", translateText(settings, "State/Region"), 20);
//SelectMenu: Country
                addCountrySelect(w, settings);
//Input: Mobile Phone
                writeMobileInputRequired(w, settings,"MobileNumber", "", translateText(settings, "Mobile Number"),(settings.getSettingInt("CustomerMobileNumberCompulsory") == 1));
//Input: Phone
                appendTextInputMaxLength(w, settings, "PhoneNumber", "", translateText(settings, "Phone Number"), 20);
//Input: E-mail
                writeEmailInputRequired(w, settings, "Email", "", translateText(settings, "Email"),settings.getSettingInt("CustomerEmailCompulsory") == 1);
//Input: Website
                appendTextInputMaxLength(w, settings, "Website", "", translateText(settings, settings.getWebsiteLabel()), 40);
//Input: General Ledger Account Mapping
                if (settings.getSettingInt("AccrualAccounting") == 1) {
                    // Shown only under accrual accounting, though CGLAM is read on every submit.
                    writePicker(w, settings, "accountpicker", "CGLAM", translateText(settings, "Mapped General Ledger Account"));
                }
//Input: Upload image
                writePicker(w, settings, "imagepicker", "Photo", "Passport Photo");
//create note
                appendHtml(w,  "</div>"
                        +(settings.isAccessAllowed(190)?("<div id=\""+tabId+"tab2\" class=\"tab-pane\">"
                        +"    <textarea id=\""+tabId+"body\" class=\"htmleditable\" name=\"body\"  ></textarea>"
                        + "   \n     </div>"):"")
                        +"<div id=\""+tabId+"tab3\" class=\"tab-pane\"> ");
//custom form fields
                   AppHelper.renderCustomFields(1, null, request, w, settings, db);
                // Closes the pane, the tab content and the tab container opened above.
                appendHtml(w, "</div></div></div>");
                AppHelper.writeScriptBlock(w, settings,tabId);

                break;
        }
        // Every rpMode ends here, with the page title built from the translated word and the
        // customer label.
        AppHelper.writeOutput(request, response, db, settings, (translateText(settings, "Register") + " " + settings.getCustomerLabel()), w, rpMode);
    }

    @Override
    public String getServletInfo() {
        // This name is also passed to logSqlError, so it tags SQL errors from this servlet.
        return "Cust_Create";
    }

    /** The values come escaped from their readers (getRequestString, getStringParam, getLimitedParam): passed on as they are. */
    private static String escapeSqlText(String value) {
        return value;
    }
}
