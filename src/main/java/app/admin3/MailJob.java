/*
 * Serves the basic-configuration page at /BasicConfiguration and handles what it posts back.
 * renderPage checks the session and module access, then takes one of two paths depending on
 * whether the hidden "submited" field is present. A post saves the optional logo and every
 * preference into companypref, reloads the session settings from the database and redirects the
 * top window to home.jsp. Otherwise the first companypref row is read and rendered as a four-page
 * form (Q1 to Q4) that a small script pages through, submitting on the last page. Both paths build
 * HTML into one StringBuilder, which is written to the response at the end.
 */
package app.admin3;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/***
 * <p>Servlet for the basic configuration settings</p>
 *
 */
@WebServlet(name = "BasicConfiguration", urlPatterns = {"/BasicConfiguration"})
@MultipartConfig(
        fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50) // 50MB
public class MailJob extends BaseServlet {


    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) throws java.io.IOException {
        // Both checks run before either branch, so nothing is read from or written to companypref
        // until they have returned.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "179", true);

        StringBuilder tb;
        // The script name is used later as a prefix for the VAT block's element id, so the id and
        // the toggleDiv call that targets it always match.
        String ref = AppHelper.getScriptName(request);
        String logoPath;
        tb = new StringBuilder();
        // a submitted form saves the settings, otherwise the settings form is shown
        if (AppHelper.isNotBlank(AppHelper.getParam(request, "submited"))) {
            // Runs first in the save branch so that an uploaded logo is stored before the
            // preferences; with no upload a blank path comes back and the stored logo stays as it
            // is.
            logoPath = AppHelper.uploadImageDefault(request, settings, false);
            if (AppHelper.isNotBlank(logoPath)) {
                // The session copy is also updated, so pages rendered later in this session use
                // the new logo without reloading settings.
                db.executeUpdate("update `companyinfo`  set `LogoPath`='" + escapeSql(logoPath) + "' limit 1");
                settings.setLogoPath(logoPath);
            }
            //save data into database table
            String MultiOfficeLocationval = AppHelper.getStringParam(request, "MultiOfficeLocation");
            String MultiCurrencyval = AppHelper.getStringParam(request, "MultiCurrency");
            String AccrualAccountingval = AppHelper.getStringParam(request, "AccrualAccounting");
            String RenderServicesval = AppHelper.getStringParam(request, "RenderServices");
            String UseRawMaterialsval = AppHelper.getStringParam(request, "UseRawMaterials");
            String BuySellProductsval = AppHelper.getStringParam(request, "BuySellProducts");
            String ProduceProductsval = AppHelper.getStringParam(request, "ProduceProducts");
            String UseProductAsMaterialVal = AppHelper.getStringParam(request, "UseProductAsMaterial");
            // The offset is rebuilt from three selects: sign, two-digit hours and minutes; for
            // example "+", "05" and "30" give "+05:30", the same layout the form branch splits
            // apart when it reads TZone.
            String TZoneval = AppHelper.getStringParam(request, "TZone1") + AppHelper.getStringParam(request, "TZone2") + ":" + AppHelper.getStringParam(request, "TZone3");

            // These integer flags come from toggle checkboxes whose on and off values are "1" and
            // "0".
            int UseDefaultRegisteredCustomer = AppHelper.getIntParam(request, "UseDefaultRegisteredCustomer");
            int UseWalkinCustomer = AppHelper.getIntParam(request, "UseWalkinCustomer");
            int CustomerMobileNumberCompulsory = AppHelper.getIntParam(request, "CustomerMobileNumberCompulsory");
            int UniqueMobileNumbers = AppHelper.getIntParam(request, "UniqueMobileNumbers");
            int UniqueCustomerEmails = AppHelper.getIntParam(request, "UniqueCustomerEmails");
            int CustomerEmailCompulsory = AppHelper.getIntParam(request, "CustomerEmailCompulsory");
            int CustomerCoyNameUse = AppHelper.getIntParam(request, "CustomerCoyNameUse");
            int CustomerCoyNameCompulsory = AppHelper.getIntParam(request, "CustomerCoyNameCompulsory");
            int UniqueCustomerCoyName = AppHelper.getIntParam(request, "UniqueCustomerCoyName");

            int whtaxenabled = AppHelper.getIntParam(request, "WHTaxEnabled");
            int taxenabled = AppHelper.getIntParam(request, "TaxEnabled");
            float vatrate = AppHelper.getFloatParam(request, "VatRate");
            // With tax turned off, the posted rate is replaced by 0 whatever the user typed, so a
            // hidden VAT field cannot leave a stale rate in the table.
            if (taxenabled == 0)
                vatrate = 0;
            int vatinclusive = AppHelper.getIntParam(request, "VatInclusive");
            // Likewise, with tax off, VatInclusive is forced to 1; for example TaxEnabled=0,
            // VatRate=7.5 and VatInclusive=0 are saved as 0, 0.0 and 1.
            if (taxenabled == 0)
                vatinclusive = 1;
            String dateformart = AppHelper.getStringParam(request, "DateFormart");
            int BarcodeScanner = AppHelper.getIntParam(request, "BarcodeScanner");
            String UseProductsAttributes = AppHelper.getStringParam(request, "UseProductsAttributes");
            // A blank value falls back to "0", so the column always receives a number-like string.
            if (AppHelper.isBlank(UseProductsAttributes))
                UseProductsAttributes = "0";

            // The statement is built one assignment at a time, each ending with a comma; string
            // values go through escapeSql, and numeric values are concatenated directly.
            String qry = "update `companypref`  set";
            qry += " `MultiOfficeLocation`= '" + escapeSql(MultiOfficeLocationval) + "',";
            qry += " `MultiCurrency`= '" + escapeSql(MultiCurrencyval) + "',";
            qry += " `AccrualAccounting`= '" + escapeSql(AccrualAccountingval) + "',";
            qry += " `RenderServices`= '" + escapeSql(RenderServicesval) + "',";
            qry += " `UseRawMaterials`= '" + escapeSql(UseRawMaterialsval) + "',";
            qry += " `BuySellProducts`= '" + escapeSql(BuySellProductsval) + "',";
            qry += " `ProduceProducts`= '" + escapeSql(ProduceProductsval) + "',";
            qry += " `UseProductAsMaterial`= '" + escapeSql(UseProductAsMaterialVal) + "',";
            qry += " `TZone`= '" + escapeSql(TZoneval) + "',";
            qry += " `TaxEnabled`= '" + taxenabled + "',";
            qry += " `VatRate`= '" + vatrate + "',";
            qry += " `VatInclusive`= '" + vatinclusive + "',";
            qry += " `WHTaxEnabled`= '" + whtaxenabled + "',";
            // DateFormart is only assigned when a value was posted, so a post without it keeps the
            // stored format.
            if (AppHelper.isNotBlank(dateformart))
                qry += " `DateFormart`= '" + escapeSql(dateformart) + "',";

            qry += " `UseDefaultRegisteredCustomer`= '" + UseDefaultRegisteredCustomer + "',";
            qry += " `UseWalkinCustomer`= '" + UseWalkinCustomer + "',";
            qry += " `CustomerMobileNumberCompulsory`= '" + CustomerMobileNumberCompulsory + "',";
            qry += " `UniqueMobileNumbers`= '" + UniqueMobileNumbers + "',";
            qry += " `UniqueCustomerEmails`= '" + UniqueCustomerEmails + "',";
            qry += " `CustomerEmailCompulsory`= '" + CustomerEmailCompulsory + "',";
            qry += " `CustomerCoyNameUse`= '" + CustomerCoyNameUse + "',";
            qry += " `CustomerCoyNameCompulsory`= '" + CustomerCoyNameCompulsory + "',";
            qry += " `UniqueCustomerCoyName`= '" + UniqueCustomerCoyName + "',";

            qry += " `BarcodeScanner`= '" + BarcodeScanner + "',";
            qry += " `UseProductsAttributes`= '" + escapeSql(UseProductsAttributes) + "',";
            // qry starts with a fixed non-empty prefix, so this branch is always taken and the
            // comma after the last assignment is removed before execution.
            if (AppHelper.isNotBlank(qry))
                qry = AppHelper.removeTrailing(qry, ',');
            db.executeUpdate(qry);
            // Reloads from the table just written; ordering ConfigID descending with limit 1
            // prefers the location's own row over row 1. For example, location 3 with both rows
            // present yields row 3, and yields row 1 when no row 3 exists.
            ResultSetWrapper rs2 = db.query(" select * from  `companypref` where `ConfigID`=" + settings.getLocationId() + " OR `ConfigID`=1 order by `ConfigID` desc limit 1");
            // Moves onto the single returned row so that loadSystemSettings reads its columns.
            rs2.next();
            settings.loadSystemSettings(rs2);
            rs2.refreshRows();
            // The save branch outputs no page, only this script, which sends the whole browser
            // window (not just a frame) back to home.jsp.
            AppHelper.appendString(tb, "<script type=\"text/javascript\">"
                    + "top.window.location=\"home.jsp\";"
                    + "</script>");

        } else {
            // The form branch reads the first companypref row with no ConfigID filter, and every
            // field below takes its current value from this row.
            ResultSetWrapper rs = db.query("SELECT * FROM `companypref`  limit 1");
            rs.next();

            AppHelper.writeDocumentStart(tb, settings);

            AppHelper.writeTitle(tb, settings, "Basic Configuration/Settings");
            AppHelper.writeMetaTags(tb, settings);

            AppHelper.writeStyleCss(tb, settings);

            AppHelper.writeHeadEnd(tb, settings);

            AppHelper.appendString(tb, "<body class=\"hold-transition login-page\">"
                    + "<div class=\"login-box\" style='width: 90%;margin: 2% auto;'>");
            AppHelper.appendString(tb, "<div class=\"login-box-body\">"
                    + "    <p class=\"login-box-msg\">" + "Basic Configuration/Settings" + "</p>");
            AppHelper.appendString(tb, "    <form  class=\" form-horizontal \" method=\"post\" enctype=\"multipart/form-data\" action=\"" + "BasicConfiguration" + "\" id=\"BasicConfigurationForm\"  >"
                    + "<input type='hidden' name='submited' value='submited' />"
                    + "<div class=\"pagediv\" id=\"Q1\">");
            // TZone is expected in the saved layout sign, two hour digits, colon, minutes; for
            // "+05:30", substring(1, 3) is "05" (5) and substring(4) is "30" (30).
            String tzone = rs.getString("TZone");
            int toffsethr = AppHelper.parseIntStripped(tzone.substring(1, 3));
            int toffsetmin = AppHelper.parseIntStripped(tzone.substring(4));
            AppHelper.writeLabeledFormGroupStart(tb, settings,
                    AppHelper.translate(settings, "Time Zone Offset"));
            // Each select marks the option matching the stored value; hours run 00 to 18, and
            // minutes offer only 00, 15, 30 and 45, so a stored minute value outside those leaves
            // no minute option selected.
            AppHelper.appendString(tb, "<span>" + AppHelper.translate(settings,
                    "UTC ") + "</span>" + "<select name=\"TZone1\" > "
                    + "<option value=\"+\" " + (tzone.charAt(0) == '+' ? " selected " : "") + ">+</option>"
                    + "<option value=\"-\" " + (tzone.charAt(0) == '-' ? " selected " : "") + ">-</option>"
                    + "</select> "
                    + "<select name=\"TZone2\" > "
                    + "<option value=\"00\" " + (toffsethr == 00 ? " selected " : "") + ">00</option>"
                    + "<option value=\"01\" " + (toffsethr == 01 ? " selected " : "") + ">01</option>"
                    + "<option value=\"02\" " + (toffsethr == 02 ? " selected " : "") + ">02</option>"
                    + "<option value=\"03\" " + (toffsethr == 03 ? " selected " : "") + ">03</option>"
                    + "<option value=\"04\" " + (toffsethr == 04 ? " selected " : "") + ">04</option>"
                    + "<option value=\"05\" " + (toffsethr == 05 ? " selected " : "") + ">05</option>"
                    + "<option value=\"06\" " + (toffsethr == 06 ? " selected " : "") + ">06</option>"
                    + "<option value=\"07\" " + (toffsethr == 07 ? " selected " : "") + ">07</option>"
                    + "<option value=\"08\" " + (toffsethr == 8 ? " selected " : "") + ">08</option>"
                    + "<option value=\"09\" " + (toffsethr == 9 ? " selected " : "") + ">09</option>"
                    + "<option value=\"10\" " + (toffsethr == 10 ? " selected " : "") + ">10</option>"
                    + "<option value=\"11\" " + (toffsethr == 11 ? " selected " : "") + ">11</option>"
                    + "<option value=\"12\" " + (toffsethr == 12 ? " selected " : "") + ">12</option>"
                    + "<option value=\"13\" " + (toffsethr == 13 ? " selected " : "") + ">13</option>"
                    + "<option value=\"14\" " + (toffsethr == 14 ? " selected " : "") + ">14</option>"
                    + "<option value=\"15\" " + (toffsethr == 15 ? " selected " : "") + ">15</option>"
                    + "<option value=\"16\" " + (toffsethr == 16 ? " selected " : "") + ">16</option>"
                    + "<option value=\"17\" " + (toffsethr == 17 ? " selected " : "") + ">17</option>"
                    + "<option value=\"18\" " + (toffsethr == 18 ? " selected " : "") + ">18</option>"
                    + "</select> "
                    + "<span>:</span>" + "<select name=\"TZone3\" > "
                    + "<option value=\"00\" " + (toffsetmin == 0 ? " selected " : "") + ">00</option>"
                    + "<option value=\"15\" " + (toffsetmin == 15 ? " selected " : "") + ">15</option>"
                    + "<option value=\"30\" " + (toffsetmin == 30 ? " selected " : "") + ">30</option>"
                    + "<option value=\"45\" " + (toffsetmin == 45 ? " selected " : "") + ">45</option>"
                    + "</select> ");
            AppHelper.writeFormGroupEnd(tb, settings);

            // Date Format
            String df = rs.getString("DateFormart");
            // Each option's value is a date pattern, and its visible text is today's date
            // formatted with that pattern; the stored pattern is matched case-insensitively to
            // choose the selected option.
            AppHelper.writeFormGroup(tb, settings,
                    AppHelper.translate(settings, "Preferred Date Format"),
                    "<select class=\"form-control\" name=\"DateFormart\" > "
                            + "<option value=\"MMM dd, yyyy\" " + (df.equalsIgnoreCase("MMM dd, yyyy") ? " selected " : "") + ">" + AppHelper.formatToday("MMM dd, yyyy") + "</option>"
                            + "<option value=\"yyyy-MM-dd\" " + (df.equalsIgnoreCase("yyyy-MM-dd") ? " selected " : "") + ">" + AppHelper.formatToday("yyyy-MM-dd") + "</option>"
                            + "<option value=\"yyyy/MM/dd\" " + (df.equalsIgnoreCase("yyyy/MM/dd") ? " selected " : "") + ">" + AppHelper.formatToday("yyyy/MM/dd") + "</option>"
                            + "<option value=\"yyyy-MMM-dd\" " + (df.equalsIgnoreCase("yyyy-MMM-dd") ? " selected " : "") + ">" + AppHelper.formatToday("yyyy-MMM-dd") + "</option>"
                            + "<option value=\"dd-MM-yyyy\" " + (df.equalsIgnoreCase("dd-MM-yyyy") ? " selected " : "") + ">" + AppHelper.formatToday("dd-MM-yyyy") + "</option>"
                            + "<option value=\"dd/MM/yyyy\" " + (df.equalsIgnoreCase("dd/MM/yyyy") ? " selected " : "") + ">" + AppHelper.formatToday("dd/MM/yyyy") + "</option>"
                            + "<option value=\"dd-MMM-yyyy\" " + (df.equalsIgnoreCase("dd-MMM-yyyy") ? " selected " : "") + ">" + AppHelper.formatToday("dd-MMM-yyyy") + "</option>"
                            + "<option value=\"MM-dd-yyyy\" " + (df.equalsIgnoreCase("MM-dd-yyyy") ? " selected " : "") + ">" + AppHelper.formatToday("MM-dd-yyyy") + "</option>"
                            + "<option value=\"MM/dd/yyyy\" " + (df.equalsIgnoreCase("MM/dd/yyyy") ? " selected " : "") + ">" + AppHelper.formatToday("MM/dd/yyyy") + "</option>"
                            + "<option value=\"MMM-dd-yyyy\" " + (df.equalsIgnoreCase("MMM-dd-yyyy") ? " selected " : "") + ">" + AppHelper.formatToday("MMM-dd-yyyy") + "</option>"
                            + "<option value=\"dd MMM, yyyy\" " + (df.equalsIgnoreCase("dd MMM, yyyy") ? " selected " : "") + ">" + AppHelper.formatToday("dd MMM, yyyy") + "</option>"
                            + "<option value=\"yy-MMM-dd\" " + (df.equalsIgnoreCase("yy-MMM-dd") ? " selected " : "") + ">" + AppHelper.formatToday("yy-MMM-dd") + "</option>"
                            + "<option value=\"yy/MMM/dd\" " + (df.equalsIgnoreCase("yy/MMM/dd") ? " selected " : "") + ">" + AppHelper.formatToday("yy/MMM/dd") + "</option>"
                            + "<option value=\"dd-MMM-yy\" " + (df.equalsIgnoreCase("dd-MMM-yy") ? " selected " : "") + ">" + AppHelper.formatToday("dd-MMM-yy") + "</option>"
                            + "<option value=\"dd/MMM/yy\" " + (df.equalsIgnoreCase("dd/MMM/yy") ? " selected " : "") + ">" + AppHelper.formatToday("dd/MMM/yy") + "</option>"
                            + "<option value=\"dd MMM, yy\" " + (df.equalsIgnoreCase("dd MMM, yy") ? " selected " : "") + ">" + AppHelper.formatToday("dd MMM, yy") + "</option>"
                            + "<option value=\"MMM-dd-yy\" " + (df.equalsIgnoreCase("MMM-dd-yy") ? " selected " : "") + ">" + AppHelper.formatToday("MMM-dd-yy") + "</option>"
                            + "<option value=\"MMM/dd/yy\" " + (df.equalsIgnoreCase("MMM/dd/yy") ? " selected " : "") + ">" + AppHelper.formatToday("MMM/dd/yy") + "</option>"
                            + "<option value=\"MMM dd, yy\" " + (df.equalsIgnoreCase("MMM dd, yy") ? " selected " : "") + ">" + AppHelper.formatToday("MMM dd, yy") + "</option>"
                            + "</select> "
            );

            // Each toggle posts "1" when on and "0" when off, and starts checked only when its
            // column equals exactly 1.
            AppHelper.appendToggleCheckbox(tb, settings, "MultiOfficeLocation", "1", "0",
                    rs.getInt("MultiOfficeLocation") == 1, "Allow Multi-" + settings.getOfficeLocationLabel() + " System", null, new String[0]);
            String multicurrency = "";
            AppHelper.appendToggleCheckbox(tb, settings, "MultiCurrency", "1", "0",
                    rs.getInt("MultiCurrency") == 1, "Allow Multi-Currency System", null, new String[0]);
            AppHelper.appendToggleCheckbox(tb, settings, "AccrualAccounting", "1", "0",
                    rs.getInt("AccrualAccounting") == 1, "Use Accrual Accounting System", null, new String[0]);
            AppHelper.appendToggleCheckbox(tb, settings, "UseProductsAttributes", "1", "0",
                    rs.getInt("UseProductsAttributes") == 1, "Use additional item attributes(Category,Class,Image)", null, new String[0]);
            // Switching this toggle calls toggleDiv on the VAT block below, showing or hiding the
            // rate and payment option without a reload.
            AppHelper.appendToggleCheckbox(tb, settings, "TaxEnabled", "1", "0",
                    rs.getInt("TaxEnabled") == 1, "Use Tax System", "toggleDiv('" + ref + "vatdiv')", new String[0]);

            // The VAT block starts hidden when tax is disabled in the stored row, matching the
            // initial state of the toggle above.
            AppHelper.appendString(tb, "<div id=\"" + ref + "vatdiv\"  style=\"" + (rs.getInt("TaxEnabled") == 0 ? "display:none;" : "") + "\">");
            AppHelper.appendTextInput(tb, settings, "VatRate", rs.getString("VatRate"), AppHelper.translate(settings,
                    "Tax Rate(in percentage)"));

            // Value 1 (inclusive) and 0 (exclusive) match the values the save branch stores,
            // including the forced 1 used when tax is off.
            AppHelper.writeFormGroup(tb, settings,
                    AppHelper.translate(settings, settings.getCustomerLabel() + " VAT Payment Option"),
                    "<select class=\"form-control\" name=\"VatInclusive\" ><option value=\"1\"" + (rs.getInt("VatInclusive") == 1 ? " selected " : "") + " title=\"During transactions, VAT is calculated but not added to the total amout to be paid\" >" + AppHelper.translate(settings
                            , "Vat Inclusive") + "</option>"
                            + "<option value=\"0\"" + (rs.getInt("VatInclusive") == 0 ? " selected " : "") + " title=\"During transactions, VAT is calculated and added to the total amout to be paid\" >" + AppHelper.translate(settings
                            , "Vat Exclusive") + "</option>"
                            + "</select>"
            );
            AppHelper.appendString(tb, "</div>");
            AppHelper.appendToggleCheckbox(tb, settings, "WHTaxEnabled", "1", "0",
                    rs.getInt("WHTaxEnabled") == 1, "Allow WithHolding-Tax On Invoice/Puchases", null, new String[0]);

            // Q1 ends here; pages Q2 to Q4 start hidden, and only the script below shows them, one
            // at a time.
            AppHelper.appendString(tb, "</div>"
                    + "<div class=\"pagediv\" id=\"Q2\" style='display:none'>");
            AppHelper.appendToggleCheckbox(tb, settings, "RenderServices", "1", "0",
                    rs.getInt("RenderServices") == 1, "We Render Services", null, new String[0]);
            AppHelper.appendToggleCheckbox(tb, settings, "UseRawMaterials", "1", "0",
                    rs.getInt("UseRawMaterials") == 1, "We Use Raw Materials", null, new String[0]);
            AppHelper.appendToggleCheckbox(tb, settings, "BuySellProducts", "1", "0",
                    rs.getInt("BuySellProducts") == 1, "We buy and sell Products", null, new String[0]);
            AppHelper.appendToggleCheckbox(tb, settings, "ProduceProducts", "1", "0",
                    rs.getInt("ProduceProducts") == 1, "We produce what we sell", null, new String[0]);
            AppHelper.appendToggleCheckbox(tb, settings, "UseProductAsMaterial", "1", "0",
                    rs.getInt("UseProductAsMaterial") == 1, "We use Products as Raw Materials", null, new String[0]);


            AppHelper.appendString(tb, "</div>"
                    + "<div class=\"pagediv\" id=\"Q3\" style='display:none'>");

            // Page Q3 holds the customer field rules, whose labels use the session's configurable
            // customer and company-name labels.
            AppHelper.appendToggleCheckbox(tb, settings, "CustomerMobileNumberCompulsory", "1", "0",
                    rs.getInt("CustomerMobileNumberCompulsory") == 1, "" + settings.getCustomerLabel() + " Mobile Number is compulsory", null, new String[0]);

            AppHelper.appendToggleCheckbox(tb, settings, "UniqueMobileNumbers", "1", "0",
                    rs.getInt("UniqueMobileNumbers") == 1, "" + settings.getCustomerLabel() + " Mobile Numbers should be unique", null, new String[0]);

            AppHelper.appendToggleCheckbox(tb, settings, "CustomerEmailCompulsory", "1", "0",
                    rs.getInt("CustomerEmailCompulsory") == 1, "" + settings.getCustomerLabel() + " E-Mail is compulsory", null, new String[0]);

            AppHelper.appendToggleCheckbox(tb, settings, "UniqueCustomerEmails", "1", "0",
                    rs.getInt("UniqueCustomerEmails") == 1, "" + settings.getCustomerLabel() + " E-Mail should be unique", null, new String[0]);

            AppHelper.appendToggleCheckbox(tb, settings, "CustomerCoyNameUse", "1", "0",
                    rs.getInt("CustomerCoyNameUse") == 1, "Allow use of " + settings.getCustomerLabel() + " " + settings.getCompanyNameLabel() + "", null, new String[0]);

            AppHelper.appendToggleCheckbox(tb, settings, "CustomerCoyNameCompulsory", "1", "0",
                    rs.getInt("CustomerCoyNameCompulsory") == 1, "" + settings.getCustomerLabel() + " " + settings.getCompanyNameLabel() + " is compulsory", null, new String[0]);

            AppHelper.appendToggleCheckbox(tb, settings, "UniqueCustomerCoyName", "1", "0",
                    rs.getInt("UniqueCustomerCoyName") == 1, "" + settings.getCustomerLabel() + " " + settings.getCompanyNameLabel() + " should be unique", null, new String[0]);


            AppHelper.appendToggleCheckbox(tb, settings, "UseDefaultRegisteredCustomer", "1", "0",
                    rs.getInt("UseDefaultRegisteredCustomer") == 1, "Show Default Registered " + settings.getCustomerLabel() + " During Transactions", null, new String[0]);

            AppHelper.appendToggleCheckbox(tb, settings, "UseWalkinCustomer", "1", "0",
                    rs.getInt("UseWalkinCustomer") == 1, "Allow use of Walkin-" + settings.getCustomerLabel() + " During Transactions", null, new String[0]);

            AppHelper.appendToggleCheckbox(tb, settings, "BarcodeScanner", "1", "0",
                    rs.getInt("BarcodeScanner") == 1, "Use BarCode Scanner", null, new String[0]);

            // Q4 holds the logo upload; because the form is multipart, the file is sent with the
            // same post as the settings.
            AppHelper.appendString(tb, "</div>"
                    + "<div class=\"pagediv\" id=\"Q4\" style='display:none'>");
            AppHelper.appendString(tb, "<h3>" + AppHelper.translate(settings, "Upload") + " " + settings.getCompanyLabel() + " " + AppHelper.translate(settings, "Logo") + "</h3>");

            // The preview loads the current logo through getClientRes using the session's logo
            // path.
            AppHelper.appendImageUpload(tb, settings, "Photo", "getClientRes?ID=" + settings.getLogoPath(), AppHelper.translate(settings, "Logo Image") + " (.jpg, .gif, .png)( 200px by 200px max)", null, new String[0]);
            // Prev and Next are plain buttons, so the form is only submitted by the script when
            // Next is pressed on the last page.
            AppHelper.appendString(tb, "</div>"
                    + "<div class=\"row\"><div class=\"col-xs-4\"> <a href='home.jsp'>" + AppHelper.translate(settings, "Proceed to Home Screen") + "</a>"
                    + "</div><div class=\"col-xs-8 right\">"
                    + "          <button  type=\"button\" class=\"btn btn-primary btn-flat\" onclick='prev()'>" + AppHelper.translate(settings, "Prev") + "</button>"
                    + "          <button  type=\"button\" class=\"btn btn-primary btn-flat\" onclick='next()' id='submiter' >" + AppHelper.translate(settings, "Next") + "</button>"
                    + "</div>"
                    + "</div>"
                    + "    </form>"
                    + "</div>");

            AppHelper.appendString(tb, "</div><!-- /.login-box -->");


            AppHelper.writeJquery(tb, settings);
            AppHelper.writeUtilScripts(tb, settings);

            // curpage runs from 1 to npages (4). next() submits on page 4 and otherwise advances,
            // wrapping past 4 back to 1, and relabels the button "Save/Submit" on reaching page 4.
            // prev() stops at page 1 and restores "Next" on leaving page 4.
            AppHelper.appendString(tb, "<script type=\"text/javascript\" language=\"JavaScript\">" +
                    "var curpage=1;var npages=4;function next(){if(curpage==npages){$('#BasicConfigurationForm').submit();}" +
                    "curpage++;if(curpage==npages+1) curpage=1;" +
                    "$('div.pagediv').hide();" +
                    "$('div#Q'+curpage).show();" +
                    "if(curpage==npages)$('#submiter').text('Save/Submit');}" +
                    "function prev(){curpage--;" +
                    "if(curpage==0) curpage=1;" +
                    "$('div.pagediv').hide();" +
                    "$('div#Q'+curpage).show();if(curpage!=npages)$('#submiter').text('Next');" +
                    "}</script>");
            rs.refreshRows();

            // Closes the page markup started by writeDocumentStart, after all form pages and
            // scripts have been appended.
            AppHelper.buildPageEnd(tb, settings);


            AppHelper.setHtmlContentType(response);
        }
        // Either branch's output, the redirect script or the full form, is written to the response
        // in one call at the end.
        AppHelper.writeBuilder(response.getWriter(), tb);
        tb = null;
    }

    // doubles backslashes and quotes so a value stays inside its SQL string literal
    private static String escapeSql(String value) {
        // A null value is passed through as null rather than converted, so callers concatenating
        // the result would get the text "null".
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Returns the same name as the @WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "BasicConfiguration";
    }


}
