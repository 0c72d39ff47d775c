/*
 * Shows and saves the company-wide preferences held in the companypref table. renderPage first
 * checks the session and module access, then branches on the rpMode request parameter. Modes 4 and
 * 5 read the posted fields, write them with one UPDATE, flag every session row for re-login,
 * reload the settings object from the table and log the change. Modes 1 to 3 add nothing. Any
 * other mode builds a four-tab form that posts back with rpMode 5. Every branch ends in the same
 * writeOutput call, and text values go through escapeSql before being placed inside quotes in the
 * UPDATE.
 */
package app.admin3;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Mapped to both the bare path and the .jsp-suffixed path, so a link using either name reaches
 * this servlet.
 */
@WebServlet(name = "Admin_Sett_Pref", urlPatterns = {"/Admin_Sett_Pref","/Admin_Sett_Pref.jsp"})
public class ConfigPrefServlet extends BaseServlet {

    // The returned name is also passed to the SQL failure logger in the save branch, so logged
    // errors carry this page's name.
    @Override
    public String getServletInfo() {
        return "Admin_Sett_Pref";
    }

    // Prepares a value for a single-quoted SQL literal by doubling each backslash and each single
    // quote; for example it's\x becomes it''s\\x. Null is returned unchanged, and when a null is
    // concatenated into the statement Java writes the four letters null.
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Builds all page markup into one buffer and sends it through a single writeOutput call at the
    // end; the page title passed there is the same for every mode.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        // Both checks run before any request parameter is read, so every mode, including the save,
        // passes through them first.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "179", true);
        // scriptName prefixes every element id, tab id and script namespace built below, so the
        // tab links and the panes they target must use the same prefix.
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder sbuf = new StringBuilder();
        // Selects the branch below; the form rendered by the default branch posts back with 5, and
        // any value not listed falls through to that form view.
        int rpMode=AppHelper.getIntParam(request,"rpMode");

        String[] NonTouchableModules = null;

        switch (rpMode) {
            // Modes 1 to 3 append nothing, so writeOutput receives an empty buffer for them.
            case 1:
            case 2:
            case 3:
                // <editor-fold defaultstate="collapsed">

            break;// </editor-fold>
            case 4:
            case 5:
                // <editor-fold defaultstate="collapsed">
                try {
                    if (false) throw new SQLException();
                    // Runs before any preference field is read, so the db and settings objects are
                    // adjusted from the request before the save uses them.
                    AppHelper.applyRequestSettings(request,db,settings);
                    String lang = AppHelper.getParamString(request,"lang");
                    String MultiOfficeLocation = AppHelper.getParamString(request,"MultiOfficeLocation");
                    // Each switch falls back to "0" when the helper reports it empty, so a switch
                    // that arrives without a value is stored as off rather than as empty text.
                    if (AppHelper.isEmptyValue(MultiOfficeLocation)) {
                        MultiOfficeLocation = "0";
                    }
                    String MultiCurrency = AppHelper.getParamString(request,"MultiCurrency");
                    if (AppHelper.isEmptyValue(MultiCurrency)) {
                        MultiCurrency = "0";
                    }

                    String AccrualAccounting = AppHelper.getParamString(request,"AccrualAccounting");
                    if (AppHelper.isEmptyValue(AccrualAccounting)) {
                        AccrualAccounting = "0";
                    }

                    // Rebuilds the period end as three dash-joined parts, so 2004, 12 and 31
                    // become "2004-12-31". The form view later splits the stored text on dashes
                    // and reads exactly three parts, so the order and the separator here must
                    // match that split.
                    String AccountingPeriodEnds = AppHelper.getParamString(request,"AccountingPeriodEnds1") + "-" + AppHelper.getParamString(request,"AccountingPeriodEnds2") + "-" + AppHelper.getParamString(request,"AccountingPeriodEnds3");

                    // TrackGeoLocation and AllowAccessAPI are only rendered when isWeb is true,
                    // but both are written on every save; when the form did not show them they
                    // arrive empty and are stored as "0".
                    String TrackGeoLocation = AppHelper.getParamString(request,"TrackGeoLocation");
                    if (AppHelper.isEmptyValue(TrackGeoLocation)) {
                        TrackGeoLocation = "0";
                    }
                    String AllowAccessAPI = AppHelper.getParamString(request,"AllowAccessAPI");
                    if (AppHelper.isEmptyValue(AllowAccessAPI)) {
                        AllowAccessAPI = "0";
                    }
                    String PayrollMode = AppHelper.getParamString(request,"PayrollMode");
                    if (AppHelper.isEmptyValue(PayrollMode)) {
                        PayrollMode = "0";
                    }

                    // forcessl and BackupFrequency are only rendered when isWeb is false, yet both
                    // are written on every save; in the web case they arrive empty and are stored
                    // with their defaults, "0" and "120".
                    String forcessl = AppHelper.getParamString(request,"forcessl");
                    if (AppHelper.isEmptyValue(forcessl)) {
                        forcessl = "0";
                    }
                    String BackupFrequency = AppHelper.getParamString(request,"BackupFrequency");
                    if (AppHelper.isEmptyValue(BackupFrequency)) {
                        // Backup frequency defaults to 120 minutes. The form's 30 to 720 range in
                        // steps of 30 is enforced only by the browser's number input, and nothing
                        // here checks it.
                        BackupFrequency = "120";
                    }
                    String SessionTimeOut = AppHelper.getParamString(request,"SessionTimeOut");
                    if (AppHelper.isEmptyValue(SessionTimeOut)) {
                        // Session timeout defaults to 30 minutes. The 5 to 45 range on the form
                        // exists only in the number input, and this branch does not check it.
                        SessionTimeOut = "30";
                    }
                    String TimeRestrictedAccess = AppHelper.getParamString(request,"TimeRestrictedAccess");
                    if (AppHelper.isEmptyValue(TimeRestrictedAccess)) {
                        TimeRestrictedAccess = "0";
                    }
                    String UsersAttachedToWareHouse = AppHelper.getParamString(request,"UsersAttachedToWareHouse");
                    if (AppHelper.isEmptyValue(UsersAttachedToWareHouse)) {
                        UsersAttachedToWareHouse = "0";
                    }
                    String StockCostValuationMethod = AppHelper.getParamString(request,"StockCostValuationMethod");
                    // Defaults to 0, the first of the three codes (0, 1, 2) that the form's
                    // valuation select offers.
                    if (AppHelper.isEmptyValue(StockCostValuationMethod)) {
                        StockCostValuationMethod = "0";
                    }

                    String SupplierAttachedToLocation = AppHelper.getParamString(request,"SupplierAttachedToLocation");
                    if (AppHelper.isEmptyValue(SupplierAttachedToLocation)) {
                        SupplierAttachedToLocation = "0";
                    }
                    String CustomerAttachedToLocation = AppHelper.getParamString(request,"CustomerAttachedToLocation");
                    if (AppHelper.isEmptyValue(CustomerAttachedToLocation)) {
                        CustomerAttachedToLocation = "0";
                    }

                    String UseProductsAttributes = AppHelper.getParamString(request,"UseProductsAttributes");
                    if (AppHelper.isEmptyValue(UseProductsAttributes)) {
                        UseProductsAttributes = "0";
                    }

                    String SMSScheduleEnabled = AppHelper.getParamString(request,"SMSScheduleEnabled");
                    if (AppHelper.isEmptyValue(SMSScheduleEnabled)) {
                        SMSScheduleEnabled = "0";
                    }

                    // The send flags are read as ints and written without escapeSql, because an
                    // int prints only digits and a minus sign. Their message texts are strings and
                    // do go through escapeSql.
                    int SendSMSStaffBirthday = AppHelper.getIntParamValue(request,"SendSMSStaffBirthday");
                    String SMSStaffBirthday = AppHelper.getParamString(request,"SMSStaffBirthday");

                    int SendMailStaffBirthday = AppHelper.getIntParamValue(request,"SendMailStaffBirthday");
                    String MailStaffBirthdaySubject = AppHelper.getParamString(request,"MailStaffBirthdaySubject");
                    // The mail bodies come from getParamText, while subjects and SMS texts use
                    // getParamString. The bodies are the textareas marked htmleditable_light in
                    // the form.
                    String MailStaffBirthday = AppHelper.getParamText(request,"MailStaffBirthday");


                    int SendSMSCustomerBirthday = AppHelper.getIntParamValue(request,"SendSMSCustomerBirthday");
                    String SMSCustomerBirthday = AppHelper.getParamString(request,"SMSCustomerBirthday");

                    int SendMailCustomerBirthday = AppHelper.getIntParamValue(request,"SendMailCustomerBirthday");
                    String MailCustomerBirthdaySubject = AppHelper.getParamString(request,"MailCustomerBirthdaySubject");
                    String MailCustomerBirthday = AppHelper.getParamText(request,"MailCustomerBirthday");

                    int SendWelcomeSMSCustomer = AppHelper.getIntParamValue(request,"SendWelcomeSMSCustomer");
                    String SMSCustomerWelcome = AppHelper.getParamString(request,"SMSCustomerWelcome");

                    int SendWelcomeMailCustomer = AppHelper.getIntParamValue(request,"SendWelcomeMailCustomer");
                    String MailCustomerWelcomeSubject = AppHelper.getParamString(request,"MailCustomerWelcomeSubject");
                    String MailCustomerWelcome = AppHelper.getParamText(request,"MailCustomerWelcome");


                    // Unlike the switches above, this value gets no "0" fallback, so whatever the
                    // helper returns is written unchanged.
                    String MailDailyReportEnabled = AppHelper.getParamString(request,"MailDailyReportEnabled");

                    // The browser builds this list as comma-terminated IDs such as ",5,9,", and it
                    // goes through trimTrailingChar with ',' before storage. When the form view
                    // parses it later it drops empty pieces, so extra commas at either end do not
                    // affect which IDs are read.
                    String UnwantedModuleGrps = AppHelper.trimTrailingChar(AppHelper.getParamString(request,"UnwantedModuleGrps"),',');

                    String updateSuffix = "";

                    if (!AppHelper.isWeb) {
                        updateSuffix = "";
                    }
                    // The UPDATE has no WHERE clause, so these columns are written on every row of
                    // companypref, including the row the reload below picks by ConfigID.
                    String updatePrefix = "update `companypref`  set";
                    String Insert = "";
                    // lang is only written when the select sent text. The select is rendered only
                    // when showLanguage is set, so in other cases the stored language keeps its
                    // old value.
                    if (AppHelper.hasText(lang)) {
                        Insert += " `lang`= '" + escapeSql(lang) + "',";
                    }
                    // Each assignment ends in a comma so that further pieces can simply be
                    // appended; the final comma is removed before the statement is run.
                    Insert += " `MultiOfficeLocation`= '" + escapeSql(MultiOfficeLocation) + "',";
                    Insert += " `MultiCurrency`= '" + escapeSql(MultiCurrency) + "',";
                    Insert += " `TrackGeoLocation`= '" + escapeSql(TrackGeoLocation) + "',";
                    Insert += " `AllowAccessAPI`= '" + escapeSql(AllowAccessAPI) + "',";
                    Insert += " `AccrualAccounting`= '" + escapeSql(AccrualAccounting) + "',";
                    Insert += " `AccountingPeriodEnds`= '" + escapeSql(AccountingPeriodEnds) + "',";
                    Insert += " `PayrollMode`= '" + escapeSql(PayrollMode) + "',";
                    Insert += " `forcessl`= '" + escapeSql(forcessl) + "',";
                    Insert += " `BackupFrequency`= '" + escapeSql(BackupFrequency) + "',";
                    Insert += " `SessionTimeOut`= '" + escapeSql(SessionTimeOut) + "',";
                    Insert += " `TimeRestrictedAccess`= '" + escapeSql(TimeRestrictedAccess) + "',";
                    
                    Insert += " `SMSScheduleEnabled`= '" + escapeSql(SMSScheduleEnabled) + "',";
                    Insert += " `SendSMSStaffBirthday`= '" + SendSMSStaffBirthday + "',";
                    Insert += " `SMSStaffBirthday`= '" + escapeSql(SMSStaffBirthday) + "',";
                    Insert += " `SendMailStaffBirthday`= '" + SendMailStaffBirthday + "',";
                    Insert += " `MailStaffBirthdaySubject`= '" + escapeSql(MailStaffBirthdaySubject) + "',";
                    Insert += " `MailStaffBirthday`= '" + escapeSql(MailStaffBirthday) + "',";
                    Insert += " `SendSMSCustomerBirthday`= '" + SendSMSCustomerBirthday + "',";
                    Insert += " `SMSCustomerBirthday`= '" + escapeSql(SMSCustomerBirthday) + "',";
                    Insert += " `SendMailCustomerBirthday`= '" + SendMailCustomerBirthday + "',";
                    Insert += " `MailCustomerBirthdaySubject`= '" + escapeSql(MailCustomerBirthdaySubject) + "',";
                    Insert += " `MailCustomerBirthday`= '" + escapeSql(MailCustomerBirthday) + "',";
                    Insert += " `SendWelcomeSMSCustomer`= '" + SendWelcomeSMSCustomer + "',";
                    Insert += " `SMSCustomerWelcome`= '" + escapeSql(SMSCustomerWelcome) + "',";
                    Insert += " `SendWelcomeMailCustomer`= '" + SendWelcomeMailCustomer + "',";
                    Insert += " `MailCustomerWelcomeSubject`= '" + escapeSql(MailCustomerWelcomeSubject) + "',";
                    Insert += " `MailCustomerWelcome`= '" + escapeSql(MailCustomerWelcome) + "',";

                    Insert += " `StockCostValuationMethod`= '" + escapeSql(StockCostValuationMethod) + "',";
                    Insert += " `UsersAttachedToWareHouse`= '" + escapeSql(UsersAttachedToWareHouse) + "',";
                    Insert += " `SupplierAttachedToLocation`= '" + escapeSql(SupplierAttachedToLocation) + "',";
                    Insert += " `CustomerAttachedToLocation`= '" + escapeSql(CustomerAttachedToLocation) + "',";
                    Insert += " `UseProductsAttributes`= '" + escapeSql(UseProductsAttributes) + "',";

                    Insert += " `UnwantedModuleGrps`= '" + escapeSql(UnwantedModuleGrps) + "',";
                    Insert += " `MailDailyReportEnabled`= '" + escapeSql(MailDailyReportEnabled) + "',";
                    // Insert is never empty here, because the unconditional assignments above
                    // always add text. removeTrailing drops the last comma so the SET list ends on
                    // a value.
                    if (AppHelper.hasText(Insert)) {
                        Insert = AppHelper.removeTrailing(Insert, ',');
                    }
                    String Query = "";
                    if (AppHelper.hasText(Insert)) {
                        Query = updatePrefix + " " + Insert + "" + updateSuffix;
                        db.executeUpdate(Query);
                        // Marks every session row once the preferences are written. This matches
                        // the form's confirm text, which warns that saving logs out all logged-in
                        // users. It runs only if the preference UPDATE returned without throwing.
                        db.executeUpdate("update `session` set `Widerelogin`=1 ");
                    }
                    // Reloads the row for the current location, or the base row 1. Descending
                    // ConfigID order makes a location row win: location 4 matches rows 4 and 1,
                    // and row 4 is returned first. Location 1, or a location with no row of its
                    // own, yields row 1.
                    ResultSetWrapper CompanyPreference = db.query(" select * from  `companypref` where `ConfigID`=" + settings.getLocationId() + " OR `ConfigID`=1 order by `ConfigID` desc limit 1");
                    // The result is advanced once before loadSystemSettings reads it, so the
                    // settings object takes its values from that first row and the next request
                    // sees the values just saved.
                    CompanyPreference.next();
                    settings.loadSystemSettings(CompanyPreference);
                    CompanyPreference.refreshRows();

                    // The two log calls and the header message are reached only when the save and
                    // the reload both succeeded; any exception jumps to the catch blocks and skips
                    // all three.
                    AppHelper.logFormSubmission(request, db, settings);

                    AppHelper.logActivity(request, settings, db, AppHelper.translateWord(settings, "Edited") + " " + AppHelper.translateWord(settings, "General") + " " + AppHelper.translateWord(settings, settings.getCompanyLabel()) + " " + AppHelper.translateWord(settings, "preferences"));
                    settings.setHeaderBuffer("General " + settings.getCompanyLabel() + " preferences Saved ");

                } catch (SQLException sqle) {
                    // An SQL failure is logged with the last query the connector ran and this
                    // servlet's name. No header text is set, so the reply carries no success
                    // message.
                    AppHelper.logSqlFailure(db.getLastQuery(), sqle, settings, this.getServletInfo());
                } catch (Exception e) {
                    // The message of any other exception is placed in the footer buffer. Nothing
                    // is rethrown, so the response is still built and written.
                    settings.setFooterBuffer(e.getMessage());
                }
                // Runs after both success and failure, appending a reply built from whatever
                // header or footer text the steps above left in settings.
                AppHelper.appendReply(sbuf, settings, null);

            break;// </editor-fold>
            default:
                // <editor-fold defaultstate="collapsed">
                    ResultSetWrapper CompanyPreference = db.query("SELECT * FROM `companypref`  limit 1");
                CompanyPreference.next();
                // Defines the confirm function in the page's script namespace. The form start
                // below names it as the validator, and its text warns about the logout that the
                // save branch causes by marking the session rows.
                AppHelper.appendRaw(sbuf, "<script>   pU.ps." + scriptName + ".config_edit_confirm=function(){return confirm('Should changes be saved? This will logout all logged-in " + settings.getUserLabel() + " including you');}</script>");
                // The hidden rpMode of 5 sends the submitted form to the save branch of the
                // switch.
                AppHelper.dataEntryFormStart(sbuf, settings, scriptName, new String[]{"rpMode", "5", "validator", "pU.ps." + scriptName + ".config_edit_confirm"});
                // Opens the tab container with four links whose targets are scriptName followed by
                // tab1 to tab4. Each pane below uses the same id, and the container is closed
                // after the fourth pane.
                AppHelper.appendRaw(sbuf, "<div id=\"" + scriptName + "tabul\" class=\"nav-tabs-custom\">"
                        + "<ul  class=\"nav nav-tabs\">"
                        + "<li class=\"active\"><a href=\"#" + scriptName + "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + AppHelper.translatePhrase(settings, "General") + "</span></a></li> "
                        + "<li><a href=\"#" + scriptName + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + AppHelper.translatePhrase(settings, "Allowed Modules") + "</span></a></li>"
                        + "<li><a href=\"#" + scriptName + "tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + settings.getCustomerLabel() + " " + AppHelper.translatePhrase(settings, "Scheduled SMS/Mail") + "</span></a></li>"
                        + "<li><a href=\"#" + scriptName + "tab4\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + settings.getStaffLabel() + " " + AppHelper.translatePhrase(settings, "Scheduled SMS/Mail") + "</span></a></li>"
                        + "</ul> "
                        + "<div class=\"tab-content\">"
                        + "");

                AppHelper.appendRaw(sbuf, "<div id=\"" + scriptName + "tab1\" class=\"tab-pane active\">");
                // The language select appears only when showLanguage is set. The stored code is
                // compared with each entry case-insensitively, and languageCodes and languageNames
                // are read at the same index, so the two arrays must keep the same length and
                // order.
                if (AppHelper.showLanguage) {
                    AppHelper.writeLabeledFormGroupStart(sbuf, settings, AppHelper.translatePhrase(settings, "Language for Logs"));
                    AppHelper.appendRaw(sbuf, "<select name=\"lang\" class=\"form-control\" required > ");
                    for (int r = 0; r < AppHelper.languageCodes.length; r++) {
                        AppHelper.appendRaw(sbuf, "<option value=\"" + AppHelper.languageCodes[r] + "\" " + (CompanyPreference.getString("lang").equalsIgnoreCase(AppHelper.languageCodes[r]) ? "selected" : "") + ">" + AppHelper.languageNames[r] + "</option>");
                    }
                    AppHelper.appendRaw(sbuf, "</select>");
                    AppHelper.writeFormGroupEnd(sbuf, settings);
                }
                AppHelper.appendToggleCheckbox(sbuf, settings, "MultiOfficeLocation", "1", "0", (CompanyPreference.getInt("MultiOfficeLocation") == 1), "Allow Multi-" + settings.getOfficeLocationLabel() + " System", null);
                AppHelper.appendToggleCheckbox(sbuf, settings, "MultiCurrency", "1", "0", (CompanyPreference.getInt("MultiCurrency") == 1), "Allow Multi-Currency System", null);
                // The onchange script shows or hides the journal callout that is rendered further
                // down for user 1; both sides build the element id from scriptName.
                AppHelper.appendToggleCheckbox(sbuf, settings, "AccrualAccounting", "1", "0", (CompanyPreference.getInt("AccrualAccounting") == 1), "Use Accrual Accounting System", "if(this.checked) $('#" + scriptName + "initialjournaldiv').show(); else $('#" + scriptName + "initialjournaldiv').hide(); ");

                // A limit of -1 keeps empty trailing parts, so "2004--" still yields three pieces.
                // The code below reads b[0], b[1] and b[2], so the stored value needs at least two
                // dashes or this view throws.
                String[] b = CompanyPreference.getString("AccountingPeriodEnds").split("-", -1);

                // Options are matched by exact text. The first select compares its codes with
                // b[0], and the month select compares two-digit text with b[1], so a stored "9"
                // marks no month while "09" marks Sep. The day input shows b[2] with a
                // browser-side 1 to 31 range. Month and day are hidden when b[0] is "2000", both
                // at render time and through ACPChange when the first select changes.
                AppHelper.appendCategoryPickerWithValue(sbuf, settings, AppHelper.translatePhrase(settings, "Accounting Period Ends"), "<select name=\"AccountingPeriodEnds1\" onchange=\"ACPChange(this.value)\"><option value=\"2004\" " + ((b[0].equals("2004")) ? "selected" : "") + ">" + AppHelper.translatePhrase(settings, "Yearly") + "</option>"
                        + "<option value=\"2003\" " + ((b[0].equals("2003")) ? "selected" : "") + ">" + AppHelper.translatePhrase(settings, "Bi-Annually") + "</option>"
                        + "<option value=\"2002\" " + ((b[0].equals("2002")) ? "selected" : "") + ">" + AppHelper.translatePhrase(settings, "Quarterly") + "</option>"
                        + "<option value=\"2001\" " + ((b[0].equals("2001")) ? "selected" : "") + ">" + AppHelper.translatePhrase(settings, "Monthly") + "</option>"
                        + "</select>"
                        + "<select name=\"AccountingPeriodEnds2\" id=\"AccountingPeriodEnds2\" style=\"" + ((b[0].equals("2000")) ? "display:none" : "") + "\">"
                        + "<option value=\"12\" " + ((b[1].equals("12")) ? "selected" : "") + " >" + AppHelper.translatePhrase(settings, "Dec") + "</option>"
                        + "<option value=\"11\" " + ((b[1].equals("11")) ? "selected" : "") + " >" + AppHelper.translatePhrase(settings, "Nov") + "</option>"
                        + "<option value=\"10\" " + ((b[1].equals("10")) ? "selected" : "") + " >" + AppHelper.translatePhrase(settings, "Oct") + "</option>"
                        + "<option value=\"09\" " + ((b[1].equals("09")) ? "selected" : "") + ">" + AppHelper.translatePhrase(settings, "Sep") + "</option>"
                        + "<option value=\"08\" " + ((b[1].equals("08")) ? "selected" : "") + ">" + AppHelper.translatePhrase(settings, "Aug") + "</option>"
                        + "<option value=\"07\" " + ((b[1].equals("07")) ? "selected" : "") + ">" + AppHelper.translatePhrase(settings, "Jul") + "</option>"
                        + "<option value=\"06\" " + ((b[1].equals("06")) ? "selected" : "") + ">" + AppHelper.translatePhrase(settings, "Jun") + "</option>"
                        + "<option value=\"05\" " + ((b[1].equals("05")) ? "selected" : "") + ">" + AppHelper.translatePhrase(settings, "May") + "</option>"
                        + "<option value=\"04\" " + ((b[1].equals("04")) ? "selected" : "") + ">" + AppHelper.translatePhrase(settings, "Apr") + "</option>"
                        + "<option value=\"03\" " + ((b[1].equals("03")) ? "selected" : "") + ">" + AppHelper.translatePhrase(settings, "Mar") + "</option>"
                        + "<option value=\"02\" " + ((b[1].equals("02")) ? "selected" : "") + ">" + AppHelper.translatePhrase(settings, "Feb") + "</option>"
                        + "<option value=\"01\" " + ((b[1].equals("01")) ? "selected" : "") + ">" + AppHelper.translatePhrase(settings, "Jan") + "</option>"
                        + "</select>"
                        + "<input  name=\"AccountingPeriodEnds3\" id=\"AccountingPeriodEnds3\" type=\"number\"    value=\"" + b[2] + "\" max=\"31\" min=\"1\" step=\"1\"  style=\"" + ((b[0].equals("2000")) ? "display:none" : "") + "\" /> \n"
                        + "<script>  function ACPChange(val){if(val=='2000'){$('#AccountingPeriodEnds2').hide();$('#AccountingPeriodEnds3').hide();}else{$('#AccountingPeriodEnds2').show();$('#AccountingPeriodEnds3').show();}}</script>");

                // The journal-reset callout is built only for user id 1. It starts hidden even
                // when accrual accounting is already on, and it is shown only when the accrual
                // switch is changed to checked.
                if (settings.getUserId() == 1) {
                    AppHelper.appendRaw(sbuf, "<div class=\"callout callout-info\" id=\"" + scriptName + "initialjournaldiv\" style=\"display:none;\">"
                            + "<p>" + AppHelper.translatePhrase(settings, "If you have enabled Accrual-Accounting System for the first time, you may want to ") + "<br/><a class='noaclickevent' target='_blank' onclick=\"return confirm('Are you sure you want reset all existing General-Ledger Accounts?')\" href=\"Account_Journal_Initial.jsp\">"
                            + AppHelper.translatePhrase(settings, "Reset all General-Ledger Accounts and post your current payables, receivables, stock balances, Fund at Bank, Cash at Hand etc") + "</a> <br/> to reflect in your General-Ledger accounts.</p>"
                            + "</div>");
                }
                // The API and geo-location switches appear only when isWeb is true; the
                // secure-connection switch and the backup frequency further down appear only when
                // it is false.
                if (AppHelper.isWeb) {
                    AppHelper.appendToggleCheckbox(sbuf, settings, "AllowAccessAPI", "1", "0", (CompanyPreference.getInt("AllowAccessAPI") == 1), "Allow use/access via API", null);
                    AppHelper.appendToggleCheckbox(sbuf, settings, "TrackGeoLocation", "1", "0", (CompanyPreference.getInt("TrackGeoLocation") == 1), "Track " + settings.getUserLabel() + "'s geo-location using GPS or IP-Address", null);
                }
                AppHelper.appendToggleCheckbox(sbuf, settings, "PayrollMode", "1", "0", (CompanyPreference.getInt("PayrollMode") == 1), "Payroll Items are attached to " + settings.getStaffLabel() + " directly", null);
                AppHelper.appendToggleCheckbox(sbuf, settings, "SupplierAttachedToLocation", "1", "0", (CompanyPreference.getInt("SupplierAttachedToLocation") == 1), "" + settings.getSupplierLabel() + "(s) are  attached to specific " + settings.getOfficeLocationLabel() + "", null);
                AppHelper.appendToggleCheckbox(sbuf, settings, "CustomerAttachedToLocation", "1", "0", (CompanyPreference.getInt("CustomerAttachedToLocation") == 1), "" + settings.getCustomerLabel() + "(s) are  attached to specific " + settings.getOfficeLocationLabel() + "", null);
                AppHelper.appendToggleCheckbox(sbuf, settings, "UsersAttachedToWareHouse", "1", "0", (CompanyPreference.getInt("UsersAttachedToWareHouse") == 1), "" + settings.getUserLabel() + "(s) can be attached to specific " + settings.getWareHouseLabel() + "(s) for Sales", null);

                // The selected option is picked by comparing the stored int with 0, 1 and 2. A
                // stored value outside those marks no option, and the browser then shows the first
                // one.
                AppHelper.appendCategoryPickerWithValue(sbuf, settings, AppHelper.translatePhrase(settings, "Inventory Stock Valuation method"), "<select name=\"StockCostValuationMethod\" ><option value=\"0\" " + ((CompanyPreference.getInt("StockCostValuationMethod") == 0) ? "selected" : "") + ">" + AppHelper.translatePhrase(settings, "Use cost price of Last(newest) Stock taken - LIFO") + "</option>"
                        + "<option value=\"1\" " + ((CompanyPreference.getInt("StockCostValuationMethod") == 1) ? "selected" : "") + ">" + AppHelper.translatePhrase(settings, "Use average cost of existing and new stock taken - WAC") + "</option>"
                        + "<option value=\"2\" " + ((CompanyPreference.getInt("StockCostValuationMethod") == 2) ? "selected" : "") + ">" + AppHelper.translatePhrase(settings, "Use cost price of First(existing) Stock taken - FIFO") + "</option>"
                        + "</select>");
                AppHelper.appendToggleCheckbox(sbuf, settings, "UseProductsAttributes", "1", "0", (CompanyPreference.getInt("UseProductsAttributes") == 1), "Use the additional item attributes", null);

                AppHelper.appendToggleCheckbox(sbuf, settings, "MailDailyReportEnabled", "1", "0", (CompanyPreference.getInt("MailDailyReportEnabled") == 1), "Allow " + settings.getUserLabel() + "s Recieve Daily Reports via Email", null);
                AppHelper.appendToggleCheckbox(sbuf, settings, "SMSScheduleEnabled", "1", "0", (CompanyPreference.getInt("SMSScheduleEnabled") == 1), "Allow Scheduling of SMS/Email", null);
                
                // Shows the stored timeout text as it is; the 5 to 45 bounds and the step of 5 are
                // enforced only by the browser input.
                AppHelper.appendCategoryPickerWithValue(sbuf, settings, AppHelper.translatePhrase(settings, "Logged-in " + settings.getUserLabel() + "'s session timeout in minutes(max 45)"), "<input class=\"form-control\" type=\"number\" value=\"" + CompanyPreference.getString("SessionTimeOut") + "\"  name=\"SessionTimeOut\"  max=\"45\" min=\"5\" step=\"5\"/>");
                
                AppHelper.appendToggleCheckbox(sbuf, settings, "TimeRestrictedAccess", "1", "0", (CompanyPreference.getInt("TimeRestrictedAccess") == 1), "System-Users Time/IP/Device Restricted Access", null);
                if (!AppHelper.isWeb) {
                    AppHelper.appendRaw(sbuf, "<hr class=\"clear\" width=\"100%\"/>");
                    AppHelper.appendToggleCheckbox(sbuf, settings, "forcessl", "1", "0", (CompanyPreference.getInt("forcessl") == 1), "Access over network should be via secured connection", null);
                    AppHelper.appendCategoryPickerWithValue(sbuf, settings, AppHelper.translatePhrase(settings, "Offline Backup Frequency(in Minutes)"), "<input class=\"form-control\" name=\"BackupFrequency\" type=\"number\"    value=\"" + CompanyPreference.getInt("BackupFrequency") + "\" max=\"720\" min=\"30\" step=\"30\"  /> \n");
                }

                AppHelper.appendRaw(sbuf, "\n</div>");

                AppHelper.appendRaw(sbuf, "       <div id=\"" + scriptName + "tab2\" class=\"tab-pane\">");

                AppHelper.appendRaw(sbuf, "" + "<table  class=\"table table-condensed table-striped \" >");

                // Stays null when no list is stored, and in that case containsId receives null for
                // every module group.
                int[] Ids = null;

                if (AppHelper.hasText(CompanyPreference.getString("UnwantedModuleGrps"))) {
                    // Splits the stored list on commas and drops empty pieces, so ",5,9" yields
                    // [5, 9]. A non-numeric piece makes parseInt throw NumberFormatException,
                    // which this branch does not catch.
                    Ids = Arrays.stream(CompanyPreference.getString("UnwantedModuleGrps").split(",")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
                }

                // Module groups come from the admin database whose name settings holds, not from
                // the company database read above.
                ResultSetWrapper sql5 = db.query("SELECT `modulegroup`.`ID`,`modulegroup`.`Description` from `" + settings.adminDbName + "`.`modulegroup` ");
                while (sql5.next()) {
                    // Group ID 3 never gets a checkbox, so this form cannot add it to the list or
                    // remove it. If the stored list already contains it, it stays in the hidden
                    // field and is saved again.
                    if (sql5.getInt("ID") == 3) {
                        continue;
                    }
                    // A box is checked when its ID is not in the stored list, so checked means
                    // allowed. Each value ends in a comma. Checking a box replaces ",ID," with ","
                    // in the hidden field, and unchecking appends "ID,". For example, ",5,7,"
                    // becomes ",5," when 7 is checked, and then ",5,9," when 9 is unchecked.
                    AppHelper.appendRaw(sbuf, "<tr ><td><input  onchange=\"if(this.checked) $$('UnwantedModuleGrps').value=$$$('UnwantedModuleGrps').replace(','+this.value,','); else $$('UnwantedModuleGrps').value+=this.value; \" cbig=\"1\" type=\"checkbox\"  " + ((AppHelper.containsId(sql5.getInt("ID"), Ids)) ? "" : "checked") + " value=\"" + sql5.getString("ID") + ",\" /></td> <td>" + settings.stripSpansDouble(sql5.getString("Description")) + "</td> </tr>");

                }
                // Called once the loop has read every group row.
                sql5.refreshRows();
                // Wraps the stored list in commas so that every ID, the first one included, is
                // preceded by a comma the checkbox handler's replace can match. A stored "5,9"
                // becomes ",5,9,"; a stored ",5,9" becomes ",,5,9,", whose empty piece the parser
                // above skips.
                AppHelper.appendRaw(sbuf, "</table><input type=\"hidden\" value=\"," + CompanyPreference.getString("UnwantedModuleGrps") + ",\" name=\"UnwantedModuleGrps\" id=\"UnwantedModuleGrps\" />");

                AppHelper.appendRaw(sbuf, "\n</div>");


                // Customer schedule tab. Every field name here matches a parameter name read in
                // the save branch, so renaming either side stops that value from being saved.
                AppHelper.appendRaw(sbuf, "       <div id=\"" + scriptName + "tab3\" class=\"tab-pane\">");

                //---Customer Section
                AppHelper.appendRaw(sbuf, "\n<div class='callout callout-info'>" + AppHelper.translatePhrase(settings, "You can use the following insert-parameters to construct the message/subject") + ": <br/>" + "[Title], [FirstName], [MiddleName], [LastName], [FullName], [CompanyName], [Email], [MobileNumber]" + "</div>");

                // Each switch and the message box after it map to a pair of columns that the save
                // branch writes: the flag as an int and the text escaped.
                AppHelper.appendToggleCheckbox(sbuf, settings, "SendSMSCustomerBirthday", "1", "0", (CompanyPreference.getIntOrZero("SendSMSCustomerBirthday") == 1), "Send Birthday Message to " + settings.getCustomerLabel() + " via SMS", null);
                AppHelper.appendTextArea(sbuf, settings, "SMSCustomerBirthday", CompanyPreference.getString("SMSCustomerBirthday"), settings.getCustomerLabel() + " Birthday SMS Message", null, false, new String[]{"rows", "3"});
                AppHelper.appendRaw(sbuf, "<hr/>");
                AppHelper.appendToggleCheckbox(sbuf, settings, "SendMailCustomerBirthday", "1", "0", (CompanyPreference.getIntOrZero("SendMailCustomerBirthday") == 1), "Send Birthday Message to " + settings.getCustomerLabel() + " via E-Mail", null);
                // Subject inputs are limited to 250 characters by the helper's max length; the
                // save branch does not check the length itself.
                AppHelper.appendTextInputMaxLength(sbuf, settings, "MailCustomerBirthdaySubject", CompanyPreference.getString("MailCustomerBirthdaySubject"), settings.getCustomerLabel() + " Birthday E-Mail Subject/Title", 250);
                AppHelper.appendTextArea(sbuf, settings, "MailCustomerBirthday", CompanyPreference.getString("MailCustomerBirthday"), settings.getCustomerLabel() + " Birthday E-Mail Message", "htmleditable_light", false, new String[]{"id", scriptName + "MailCustomerBirthday", "rows", "5"});
                AppHelper.appendRaw(sbuf, "<hr/>");
                AppHelper.appendToggleCheckbox(sbuf, settings, "SendWelcomeSMSCustomer", "1", "0", (CompanyPreference.getIntOrZero("SendWelcomeSMSCustomer") == 1), "Send Welcome SMS Message to newly registered " + settings.getCustomerLabel() + "", null);
                AppHelper.appendTextArea(sbuf, settings, "SMSCustomerWelcome", CompanyPreference.getString("SMSCustomerWelcome"), settings.getCustomerLabel() + " Welcome SMS Message", null, false, new String[]{"rows", "3"});
                AppHelper.appendRaw(sbuf, "<hr/>");
                AppHelper.appendToggleCheckbox(sbuf, settings, "SendWelcomeMailCustomer", "1", "0", (CompanyPreference.getIntOrZero("SendWelcomeMailCustomer") == 1), "Send Welcome E-Mail Message to newly registered " + settings.getCustomerLabel() + "", null);
                AppHelper.appendTextInputMaxLength(sbuf, settings, "MailCustomerWelcomeSubject", CompanyPreference.getString("MailCustomerWelcomeSubject"), "Welcome E-Mail Subject/Title", 250);
                AppHelper.appendTextArea(sbuf, settings, "MailCustomerWelcome", CompanyPreference.getString("MailCustomerWelcome"), settings.getCustomerLabel() + " Welcome E-Mail Message", "htmleditable_light", false, new String[]{"id", scriptName + "MailCustomerWelcome", "rows", "5"});
                AppHelper.appendRaw(sbuf, "</div>");

                // Staff schedule tab. Its callout lists Designation where the customer tab lists
                // CompanyName, and its field names likewise must match the staff parameters read
                // in the save branch.
                AppHelper.appendRaw(sbuf, "       <div id=\"" + scriptName + "tab4\" class=\"tab-pane\">");
                
                //--- Staff Section
                AppHelper.appendRaw(sbuf, "\n<div class='callout callout-info'>" + AppHelper.translatePhrase(settings, "You can use the following insert-parameters to construct the message/subject") + ": <br/>" + "[Title], [FirstName], [MiddleName], [LastName], [FullName], [Designation], [Email], [MobileNumber]" + "</div>");
                
                AppHelper.appendToggleCheckbox(sbuf, settings, "SendSMSStaffBirthday", "1", "0", (CompanyPreference.getIntOrZero("SendSMSStaffBirthday") == 1), "Send Birthday Message to " + settings.getStaffLabel() + " via SMS", null);
                AppHelper.appendTextArea(sbuf, settings, "SMSStaffBirthday", CompanyPreference.getString("SMSStaffBirthday"), settings.getStaffLabel() + " Birthday SMS Message", null, false, new String[]{"rows", "3"});
                AppHelper.appendRaw(sbuf, "<hr/>");
                AppHelper.appendToggleCheckbox(sbuf, settings, "SendMailStaffBirthday", "1", "0", (CompanyPreference.getIntOrZero("SendMailStaffBirthday") == 1), "Send Birthday Message to " + settings.getStaffLabel() + " via E-Mail", null);
                AppHelper.appendTextInputMaxLength(sbuf, settings, "MailStaffBirthdaySubject", CompanyPreference.getString("MailStaffBirthdaySubject"), settings.getStaffLabel() + " Birthday E-Mail Subject/Title", 250);
                AppHelper.appendTextArea(sbuf, settings, "MailStaffBirthday", CompanyPreference.getString("MailStaffBirthday"), settings.getStaffLabel() + " Birthday E-Mail Message", "htmleditable_light", false, new String[]{"id", scriptName + "MailStaffBirthday", "rows", "5"});
                
                // Closes the staff pane opened above.
                AppHelper.appendRaw(sbuf, "</div>");

                // Closes the tab-content block and the outer tab container opened before the first
                // pane.
                AppHelper.appendRaw(sbuf, "</div></div>");                
                AppHelper.defaultDataEntryFormFooter(sbuf,settings,scriptName);
                // Called only after every field of the row has been read for the form.
                CompanyPreference.refreshRows();

            break;// </editor-fold>
        }
        // The single output point for every mode. It receives the built buffer, a translated title
        // and the rpMode value.
        AppHelper.writeOutput(request,response, db, settings, AppHelper.translatePhrase(settings, "Edit General") + " " + settings.getCompanyLabel() + " " + AppHelper.translatePhrase(settings, "Preferences"), sbuf, rpMode, false);
    }
}
