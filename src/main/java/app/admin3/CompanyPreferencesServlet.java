/*
 * Shows and saves one location's row of the companypref preferences table, where ConfigID is the
 * location id. The request handler branches on rpMode. Modes 4 and 5 read the submitted form,
 * build a single UPDATE for the chosen location, flag that location's sessions, reload the
 * session's settings and log the edit. Modes 1 to 3 do nothing. Any other mode first copies row 1
 * for a location that has no row yet, then renders a tabbed form that posts rpMode 5 back to the
 * same script. Both paths fill one StringBuilder that writeOutput sends at the end.
 */
package app.admin3;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.AppHelper;
import app.web2.WebUtils;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Both URL patterns are mapped because the location selector below reloads the page through
 * "Admin_Sett_Pref_Loc.jsp?LocationID=…". The plain name is also the form action taken from
 * getScriptName. getServletInfo returns the same name, and the SQL error handler passes that name
 * on.
 */
@WebServlet(name = "Admin_Sett_Pref_Loc", urlPatterns = {"/Admin_Sett_Pref_Loc", "/Admin_Sett_Pref_Loc.jsp"})
public class CompanyPreferencesServlet extends BaseServlet {

    // Runs the session check and the module-access check, then resolves the location id. It then
    // either saves (modes 4 and 5) or renders the edit form (default), and in every mode finishes
    // with one writeOutput call. The response body is whatever the chosen branch appended to sb.
    // Modes 1 to 3 leave sb empty.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        // Both access checks run before any request parameter is read and before any SQL is built,
        // so keep new work below them. The module code and the boolean flag are passed through
        // unchanged to AppHelper.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "179", true);


        // The script name serves as the form action, and it also prefixes every element id this
        // page writes, such as surl + "vatdiv" and surl + "tab3". The toggleDiv and jQuery calls
        // build the same prefixed ids, so a renamed id must be changed in both places.
        String surl = AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();

        // Any value other than 1 to 5 falls to the default branch, which renders the form. The
        // form itself submits rpMode 5.
        int rpMode = WebUtils.getIntParam(request, "rpMode");

        // A blank or non-numeric LocationID falls back to the session's own location. For example,
        // "12" is kept, while "12a" or "" becomes settings.getLocationId(). The result is still a
        // String, because it is concatenated straight into several statements.
        String slocationid = WebUtils.getParamValue(request, "LocationID");
        // The location id is written unquoted into the SQL below, so only digits are accepted
        if (WebUtils.isBlank(slocationid) || !slocationid.matches("\\d+")) {
            slocationid = settings.getLocationId() + "";
        }

        switch (rpMode) {
            // Modes 1 to 3 append nothing. writeOutput still runs after the switch, with an empty
            // body and the page title.
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // Java allows a checked exception to be caught only if the try block can throw
                    // it. This never-taken throw satisfies that rule for the SQLException handler,
                    // whatever the calls below declare.
                    if (false) throw new SQLException();
                    /// WRITE COMPANY PREFERENCES
                    WebUtils.checkCsrfToken(request, db, settings);

                    // The business-type flags are kept as the raw submitted strings rather than
                    // parsed ints. They go into the UPDATE exactly as received, quoted like every
                    // other value.
                    String RenderServices = WebUtils.getAttrString(request, "RenderServices");
                    String UseRawMaterials = WebUtils.getAttrString(request, "UseRawMaterials");
                    String BuySellProducts = WebUtils.getAttrString(request, "BuySellProducts");
                    String ProduceProducts = WebUtils.getAttrString(request, "ProduceProducts");
                    String UseProductAsMaterial = WebUtils.getAttrString(request, "UseProductAsMaterial");
                    String UseHotelRoomsManagement = WebUtils.getAttrString(request, "UseHotelRoomsManagement");
                    // Currency stays 0 unless the installation is multi-currency, and it is
                    // written to the row unconditionally. On a single-currency setup every save
                    // therefore stores Currency 0. That matches the form, which shows the currency
                    // select only when isMultiCurrency() is true.
                    int Currency = 0;
                    if (settings.isMultiCurrency()) {
                        Currency = WebUtils.getAbsIntParam(request, "Currency");
                    }
                    // The form sends the offset as three selects: sign, hours, minutes. They are
                    // joined here into the stored "±HH:MM" text. For example, "+", "05" and "30"
                    // give "+05:30". The render branch splits this same layout back apart by
                    // character position.
                    String tzone = WebUtils.getAttrString(request, "TZone1") + WebUtils.getAttrString(request, "TZone2") + ":" + WebUtils.getAttrString(request, "TZone3");
                    // The 0/1 toggles and the select values are read as ints. Each one later lands
                    // in the SET list as a quoted number, such as `PrintCompanyLogo`= '1'.
                    int PrintCompanyLogo = WebUtils.getAbsIntParam(request, "PrintCompanyLogo");
                    int PrintCompanyName = WebUtils.getAbsIntParam(request, "PrintCompanyName");
                    int PrintLocationNameAsCompanyName = WebUtils.getAbsIntParam(request, "PrintLocationNameAsCompanyName");
                    int PrintLocationSpecific = WebUtils.getAbsIntParam(request, "PrintLocationSpecific");
                    int BarcodeScanner = WebUtils.getAbsIntParam(request, "BarcodeScanner");
                    String BackgroundImagePrint = WebUtils.getAttrString(request, "BackgroundImagePrint");
                    int PrintWaterMark = WebUtils.getAbsIntParam(request, "PrintWaterMark");
                    int LogShowReopenedPrintouts = WebUtils.getAbsIntParam(request, "LogShowReopenedPrintouts");
                    int RegCustomerPaysComplete = WebUtils.getAbsIntParam(request, "RegCustomerPaysComplete");
                    int TreatOverPaymentAsChange = WebUtils.getAbsIntParam(request, "TreatOverPaymentAsChange");
                    int CustomersMakePaymentsDuringInvoicing = WebUtils.getAbsIntParam(request, "CustomersMakePaymentsDuringInvoicing");
                    int DefaultPaymentMethod = WebUtils.getAbsIntParam(request, "DefaultPaymentMethod");
                    int UniqueBankRefNo = WebUtils.getAbsIntParam(request, "UniqueBankRefNo");
                    int CreditInvoiceAuthorization = WebUtils.getAbsIntParam(request, "CreditInvoiceAuthorization");
                    int CustomersCanGetDiscountDuringInvoicing = WebUtils.getAbsIntParam(request, "CustomersCanGetDiscountDuringInvoicing");
                    int AllowItemDiscountsOnWrite = WebUtils.getAbsIntParam(request, "AllowItemDiscountsOnWrite");
                    int ShowItemDiscountsOnPrintout = WebUtils.getAbsIntParam(request, "ShowItemDiscountsOnPrintout");
                    int DirectDiscountEntryAllowed = WebUtils.getAbsIntParam(request, "DirectDiscountEntryAllowed");
                    int SpecialDiscountAllowed = WebUtils.getAbsIntParam(request, "SpecialDiscountAllowed");
                    int CustomersCanProdSpecDiscRate = WebUtils.getAbsIntParam(request, "CustomersCanProdSpecDiscRate");
                    int InvoicePrintWareHouse = WebUtils.getAbsIntParam(request, "InvoicePrintWareHouse");
                    int EvetBroadCastAllowed = WebUtils.getAbsIntParam(request, "EvetBroadCastAllowed");
                    int SMSNotiBroadCastAllowed = WebUtils.getAbsIntParam(request, "SMSNotiBroadCastAllowed");
                    int EMailNotiBroadCastAllowed = WebUtils.getAbsIntParam(request, "EMailNotiBroadCastAllowed");
                    int ExpenseAutoApproved = WebUtils.getAbsIntParam(request, "ExpenseAutoApproved");
                    int PVoucherAutoApproved = WebUtils.getAbsIntParam(request, "PVoucherAutoApproved");
                    int BankLodgementAutoApproved = WebUtils.getAbsIntParam(request, "BankLodgementAutoApproved");
                    String PrintedTransactionAuthenticity = WebUtils.getAttrString(request, "PrintedTransactionAuthenticity");
                    int UseDefaultRegisteredCustomer = WebUtils.getAbsIntParam(request, "UseDefaultRegisteredCustomer");
                    int UseWalkinCustomer = WebUtils.getAbsIntParam(request, "UseWalkinCustomer");
                    int CustomerMobileNumberCompulsory = WebUtils.getAbsIntParam(request, "CustomerMobileNumberCompulsory");
                    int UniqueMobileNumbers = WebUtils.getAbsIntParam(request, "UniqueMobileNumbers");
                    // The mobile number length is capped at 15 before it is stored. A submitted 20
                    // becomes 15, and 0, which the form describes as "ignore", passes unchanged.
                    int MobileNumberLength = WebUtils.getAbsIntParam(request, "MobileNumberLength");
                    if (MobileNumberLength > 15) {
                        MobileNumberLength = 15;
                    }
                    int UniqueCustomerEmails = WebUtils.getAbsIntParam(request, "UniqueCustomerEmails");
                    int CustomerEmailCompulsory = WebUtils.getAbsIntParam(request, "CustomerEmailCompulsory");
                    int CustomerCoyNameUse = WebUtils.getAbsIntParam(request, "CustomerCoyNameUse");
                    int CustomerCoyNameCompulsory = WebUtils.getAbsIntParam(request, "CustomerCoyNameCompulsory");
                    int UniqueCustomerCoyName = WebUtils.getAbsIntParam(request, "UniqueCustomerCoyName");
                    int AllowRCustomerPrice = WebUtils.getAbsIntParam(request, "AllowRCustomerPrice");
                    int AllowWholeSalePriceSwitching = WebUtils.getAbsIntParam(request, "AllowWholeSalePriceSwitching");
                    int AllowSellingPriceVariation = WebUtils.getAbsIntParam(request, "AllowSellingPriceVariation");
                    int CheckPreventSellingBelowCost = WebUtils.getAbsIntParam(request, "CheckPreventSellingBelowCost");
                    int AllowDiscountPriceLevels = WebUtils.getAbsIntParam(request, "AllowDiscountPriceLevels");
                    int StockExpires = WebUtils.getAbsIntParam(request, "StockExpires");
                    int TrackServiceParticipants = WebUtils.getAbsIntParam(request, "TrackServiceParticipants");
                    int MaterialUsageRenderedService = WebUtils.getAbsIntParam(request, "MaterialUsageRenderedService");
                    int ProductUsageRenderedService = WebUtils.getAbsIntParam(request, "ProductUsageRenderedService");
                    int AllowAddNotesToInvoiceItems = WebUtils.getAbsIntParam(request, "AllowAddNotesToInvoiceItems");
                    int EnforceCreditLimitation = WebUtils.getAbsIntParam(request, "EnforceCreditLimitation");
                    int EnforceSupplierCreditLimitation = WebUtils.getAbsIntParam(request, "EnforceSupplierCreditLimitation");
                    int UseDefaultRegisteredSupplier = WebUtils.getAbsIntParam(request, "UseDefaultRegisteredSupplier");
                    int ShowProductsDescInInv = WebUtils.getAbsIntParam(request, "ShowProductsDescInInv");
                    int ShowProductsImageInInv = WebUtils.getAbsIntParam(request, "ShowProductsImageInInv");
                    int UseVisualInvoicing = WebUtils.getAbsIntParam(request, "UseVisualInvoicing");
                    int ShowOnlyStockAvailableInInvoicing = WebUtils.getAbsIntParam(request, "ShowOnlyStockAvailableInInvoicing");
                    int EmailSupplierTransaction = WebUtils.getAbsIntParam(request, "EmailSupplierTransaction");
                    int EmailCustomerTransaction = WebUtils.getAbsIntParam(request, "EmailCustomerTransaction");
                    int EmailCustomerTransactionPDF = WebUtils.getAbsIntParam(request, "EmailCustomerTransactionPDF");
                    int WHTaxEnabled = WebUtils.getAbsIntParam(request, "WHTaxEnabled");
                    int TaxEnabled = WebUtils.getAbsIntParam(request, "TaxEnabled");
                    // With the tax system off, both rates are forced to 0, whatever the hidden
                    // vatdiv inputs still hold. For example, TaxEnabled 0 with VatRate 7.5 stores
                    // 0.0.
                    float VatRate = WebUtils.getFloatValue(request, "VatRate");
                    if (TaxEnabled == 0) {
                        VatRate = 0;
                    }
                    float CTaxRate = WebUtils.getFloatValue(request, "CTaxRate");
                    if (TaxEnabled == 0) {
                        CTaxRate = 0;
                    }
                    // Turning tax off also forces VatInclusive to 1, the "Inclusive" option. Its
                    // title says tax is calculated but not added to the amount paid, so a zero
                    // rate never changes a total.
                    int VatInclusive = WebUtils.getAbsIntParam(request, "VatInclusive");
                    if (TaxEnabled == 0) {
                        VatInclusive = 1;
                    }
                    int SMSEnabled = WebUtils.getAbsIntParam(request, "SMSEnabled");
                    String SMSSender = WebUtils.getAttrString(request, "SMSSender");
                    // The SMS API URL template is read with getPasswordParam, unlike the other
                    // text fields. When written, it is the only field besides MailPassword that
                    // goes through escapeSqlString.
                    String SMSAPIURL = WebUtils.getPasswordParam(request, "SMSAPIURL");
                    int SMSCustomerTransaction = WebUtils.getAbsIntParam(request, "SMSCustomerTransaction");
                    String SMSInvoice = WebUtils.getAttrString(request, "SMSInvoice");
                    String SMSInvoiceW = WebUtils.getAttrString(request, "SMSInvoiceW");
                    String SMSReceipt = WebUtils.getAttrString(request, "SMSReceipt");
                    String SMSFundNote = WebUtils.getAttrString(request, "SMSFundNote");
                    int ShowCASH_CREDITonInvoice = WebUtils.getAbsIntParam(request, "ShowCASH_CREDITonInvoice");
                    int ShowCustomerInfoOnPrintout = WebUtils.getAbsIntParam(request, "ShowCustomerInfoOnPrintout");
                    int ShowCustomerBalanceOnPrintout = WebUtils.getAbsIntParam(request, "ShowCustomerBalanceOnPrintout");
                    int ShowCustomerBalanceBFCDOnPrintout = WebUtils.getAbsIntParam(request, "ShowCustomerBalanceBFCDOnPrintout");
                    int SupplierJournalAutoExpense = WebUtils.getAbsIntParam(request, "SupplierJournalAutoExpense");
                    int ArabicOnPrintouts = WebUtils.getAbsIntParam(request, "ArabicOnPrintouts");
                    String DateFormart = WebUtils.getAttrString(request, "DateFormart");
                    String PrintedTransactionAuthenticityBCode = WebUtils.getAttrString(request, "PrintedTransactionAuthenticityBCode");
                    String QuotationLabel = WebUtils.getAttrString(request, "QuotationLabel");
                    String FundNoteLabel = WebUtils.getAttrString(request, "FundNoteLabel");
                    String StaffLabel = WebUtils.getAttrString(request, "StaffLabel");
                    String DepartmentLabel = WebUtils.getAttrString(request, "DepartmentLabel");
                    String UserLabel = WebUtils.getAttrString(request, "UserLabel");
                    String CustomerLabel = WebUtils.getAttrString(request, "CustomerLabel");
                    String ContactNameLabel = WebUtils.getAttrString(request, "ContactNameLabel");
                    String CompanyNameLabel = WebUtils.getAttrString(request, "CompanyNameLabel");
                    String WebsiteLabel = WebUtils.getAttrString(request, "WebsiteLabel");
                    String SpecialNotesLabel = WebUtils.getAttrString(request, "SpecialNotesLabel");
                    String ProductLabel = WebUtils.getAttrString(request, "ProductLabel");
                    String ServiceLabel = WebUtils.getAttrString(request, "ServiceLabel");
                    String ApptLabel = WebUtils.getAttrString(request, "ApptLabel");
                    String MaterialLabel = WebUtils.getAttrString(request, "MaterialLabel");
                    String ItemCategoryLabel = WebUtils.getAttrString(request, "ItemCategoryLabel");
                    String ItemClassLabel = WebUtils.getAttrString(request, "ItemClassLabel");
                    String ItemNotesLabel = WebUtils.getAttrString(request, "ItemNotesLabel");
                    // The three printout messages come from HTML-editable text areas on the
                    // Printing tab. They are read with getParamText rather than getAttrString, and
                    // each is written only when non-blank.
                    String ThankYouMessage = WebUtils.getParamText(request, "ThankYouMessage");
                    String FooterMessage = WebUtils.getParamText(request, "FooterMessage");
                    String GenericFooterMessage = WebUtils.getParamText(request, "GenericFooterMessage");
                    String SalesLabel = WebUtils.getAttrString(request, "SalesLabel");
                    String InvoiceLabel = WebUtils.getAttrString(request, "InvoiceLabel");
                    String WayBillLabel = WebUtils.getAttrString(request, "WayBillLabel");
                    String PatronizationLabel = WebUtils.getAttrString(request, "PatronizationLabel");
                    String DefaultWalkinCustomerName = WebUtils.getAttrString(request, "DefaultWalkinCustomerName");
                    String CompanyLabel = WebUtils.getAttrString(request, "CompanyLabel");
                    String Office_LocationLabel = WebUtils.getAttrString(request, "Office_LocationLabel");
                    String WareHouseLabel = WebUtils.getAttrString(request, "WareHouseLabel");
                    String SupplierLabel = WebUtils.getAttrString(request, "SupplierLabel");
                    String IntakeLabel = WebUtils.getAttrString(request, "IntakeLabel");
                    // PrintLayout through PrintLayout5 are read as strings, though the form offers
                    // only 0, 1, 2 and 3. A blank value leaves the stored layout unchanged.
                    String PrintLayout = WebUtils.getAttrString(request, "PrintLayout");
                    String PrintLayout2 = WebUtils.getAttrString(request, "PrintLayout2");
                    String PrintLayout3 = WebUtils.getAttrString(request, "PrintLayout3");
                    String PrintLayout4 = WebUtils.getAttrString(request, "PrintLayout4");
                    String PrintLayout5 = WebUtils.getAttrString(request, "PrintLayout5");
                    int LinePrinterFontSize = WebUtils.getAbsIntParam(request, "LinePrinterFontSize");
                    int LinePrinterWidth = WebUtils.getAbsIntParam(request, "LinePrinterWidth");
                    double NormalPrinterWidth = WebUtils.getAbsDoubleParam(request, "NormalPrinterWidth");
                    double NormalPrinterHeight = WebUtils.getAbsDoubleParam(request, "NormalPrinterHeight");
                    int InvoiceRevertionLimit = WebUtils.getAbsIntParam(request, "InvoiceRevertionLimit");
                    int ReceiptRevertionLimit = WebUtils.getAbsIntParam(request, "ReceiptRevertionLimit");
                    int ExpenseEditLimit = WebUtils.getAbsIntParam(request, "ExpenseEditLimit");
                    int StockIntakeEditLimit = WebUtils.getAbsIntParam(request, "StockIntakeEditLimit");
                    int JournalRevertionLimit = WebUtils.getAbsIntParam(request, "JournalRevertionLimit");
                    int BankTransRevertionLimit = WebUtils.getAbsIntParam(request, "BankTransRevertionLimit");
                    // The mail settings are checked before any SQL is built, so a failed check
                    // writes nothing. The caught exception's message is reported to the user
                    // instead.
                    int MailProvider = WebUtils.getAbsIntParam(request, "MailProvider");
                    String MailUserName = WebUtils.getAttrString(request, "MailUserName");
                    String MailPassword = WebUtils.getPasswordParam(request, "MailPassword");
                    String MailHost = WebUtils.getAttrString(request, "MailHost");
                    String MailPort = WebUtils.getAttrString(request, "MailPort");
                    int MailUseSSL = WebUtils.getAbsIntParam(request, "MailUseSSL");
                    int MailEnabled = WebUtils.getAbsIntParam(request, "MailEnabled");
                    // With mail enabled, a host is required unless the provider is 5, the option
                    // offered only when AppHelper.isWeb is true. For example, MailEnabled 1,
                    // provider 0 and a blank MailHost stop the save.
                    if (MailEnabled == 1 && MailProvider != 5 && WebUtils.isBlank(MailHost)) {
                        throw new ConnectionException("Mail SMTP HOST not provided");
                    }
                    // A username (reply-to address) is required whenever mail is enabled,
                    // whichever provider is chosen.
                    if (MailEnabled == 1 && WebUtils.isBlank(MailUserName)) {
                        throw new ConnectionException("Mail Username(Reply-To Address) not provided");
                    }
                    // This flag is never read from the request. The value 0 is fixed here and
                    // passed to the same hasValue test as the submitted numbers further down.
                    int MailByUsersAcctEnabled = 0;
                    int BCCAllMailToUserName = WebUtils.getAbsIntParam(request, "BCCAllMailToUserName");
                    int PrintHeader = WebUtils.getAbsIntParam(request, "PrintHeader");
                    double NoPrintHeaderOffset = WebUtils.getAbsDoubleParam(request, "NoPrintHeaderOffset");
                    int BuyNXqtyGetNFree = WebUtils.getAbsIntParam(request, "BuyNXqtyGetNFree");
                    int InvoicedItemsAutoSupplied = WebUtils.getAbsIntParam(request, "InvoicedItemsAutoSupplied");
                    int InvoicedItemsNeedWHMApproval = WebUtils.getAbsIntParam(request, "InvoicedItemsNeedWHMApproval");
                    int PointAccuSystem = WebUtils.getAbsIntParam(request, "PointAccuSystem");
                    // Each loyalty rate arrives as one "left=right" string. Client script builds
                    // it in a hidden input from two text boxes, as left + '=' + right.
                    String InvoiceToPointRate = WebUtils.getAttrString(request, "InvoiceToPointRate");
                    String PointToDiscountRate = WebUtils.getAttrString(request, "PointToDiscountRate");
                    // When both rate boxes are empty, the hidden field holds just "=". That would
                    // store a rate with no numbers, so defaults are substituted: "100=1" for
                    // invoice amount to points and "1=10" for points to discount. Any other value,
                    // even "5=", is kept as sent.
                    if (InvoiceToPointRate != null && InvoiceToPointRate.equals("=")) {
                        InvoiceToPointRate = "100=1";
                    }
                    if (PointToDiscountRate != null && PointToDiscountRate.equals("=")) {
                        PointToDiscountRate = "1=10";
                    }
                    int MinimumPointsRequired = WebUtils.getAbsIntParam(request, "MinimumPointsRequired");
                    int SendPointsEarnedSMS = WebUtils.getAbsIntParam(request, "SendPointsEarnedSMS");
                    int SendPointsEarnedEMail = WebUtils.getAbsIntParam(request, "SendPointsEarnedEMail");
                    int AutoPriceDPlaces = WebUtils.getAbsIntParam(request, "AutoPriceDPlaces");
                    String PrintPageFontFamily = WebUtils.getAttrString(request, "PrintPageFontFamily");
                    int PrintHeaderStyle = WebUtils.getAbsIntParam(request, "PrintHeaderStyle");

                    int CR_Allowed = WebUtils.getAbsIntParam(request, "CR_Allowed");
                    String CR_Commision = WebUtils.getAttrString(request, "CR_Commision");
                    int CR_MaxFrequency = WebUtils.getAbsIntParam(request, "CR_MaxFrequency");
                    int CR_MinimumAmount = WebUtils.getAbsIntParam(request, "CR_MinimumAmount");

                    String PointsEarnedSMS = WebUtils.getAttrString(request, "PointsEarnedSMS");
                    String PointsEarnedEMailSubject = WebUtils.getAttrString(request, "PointsEarnedEMailSubject");
                    String PointsEarnedEMail = WebUtils.getParamText(request, "PointsEarnedEMail");
                    String PointsUsedSMS = WebUtils.getAttrString(request, "PointsUsedSMS");
                    String PointsUsedEMailSubject = WebUtils.getAttrString(request, "PointsUsedEMailSubject");
                    String PointsUsedEMail = WebUtils.getParamText(request, "PointsUsedEMail");
                    int UseInvoiceVerificationApp = WebUtils.getAbsIntParam(request, "UseInvoiceVerificationApp");
                    int StockTransferApproval = WebUtils.getAbsIntParam(request, "StockTransferApproval");
                    int UseGiftVoucher = WebUtils.getAbsIntParam(request, "UseGiftVoucher");

                    // The update is built as one SET list in addstr, each assignment ending in a
                    // comma that is trimmed off at the end. Unconditional columns overwrite the
                    // stored value on every save. Guarded columns are appended only when the
                    // submitted value is non-blank or passes hasValue; a skipped column keeps its
                    // stored value.
                    String updatePrefix = "update `companypref`  set";
                    String addstr = "" + " `RenderServices`= '" + (RenderServices) + "',";
                    addstr += " `UseRawMaterials`= '" + (UseRawMaterials) + "',";
                    addstr += " `BuySellProducts`= '" + (BuySellProducts) + "',";
                    addstr += " `ProduceProducts`= '" + (ProduceProducts) + "',";
                    addstr += " `UseProductAsMaterial`= '" + (UseProductAsMaterial) + "',";
                    addstr += " `UseHotelRoomsManagement`= '" + (UseHotelRoomsManagement) + "',";
                    addstr += " `Currency`= '" + (Currency) + "',";
                    addstr += " `TZone`= '" + (tzone) + "',";
                    addstr += " `PrintCompanyLogo`= '" + (PrintCompanyLogo) + "',";
                    addstr += " `PrintCompanyName`= '" + (PrintCompanyName) + "',";
                    addstr += " `PrintLocationNameAsCompanyName`= '" + (PrintLocationNameAsCompanyName) + "',";
                    addstr += " `PrintLocationSpecific`= '" + (PrintLocationSpecific) + "',";
                    addstr += " `PrintWaterMark`= '" + (PrintWaterMark) + "',";
                    addstr += " `BackgroundImagePrint`= '" + (BackgroundImagePrint) + "',";
                    addstr += " `LogShowReopenedPrintouts`= '" + (LogShowReopenedPrintouts) + "',";
                    addstr += " `BarcodeScanner`= '" + (BarcodeScanner) + "',";
                    addstr += " `TaxEnabled`= '" + (TaxEnabled) + "',";
                    addstr += " `VatRate`= '" + (VatRate) + "',";
                    addstr += " `CTaxRate`= '" + (CTaxRate) + "',";
                    addstr += " `VatInclusive`= '" + (VatInclusive) + "',";
                    addstr += " `WHTaxEnabled`= '" + (WHTaxEnabled) + "',";
                    addstr += " `SMSEnabled`= '" + (SMSEnabled) + "',";
                    addstr += " `SMSSender`= '" + (SMSSender) + "',";
                    // The SMS API URL is the first of two values escaped before quoting. The other
                    // is MailPassword.
                    addstr += " `SMSAPIURL`= '" + escapeSqlString(SMSAPIURL) + "',";
                    addstr += " `SMSCustomerTransaction`= '" + (SMSCustomerTransaction) + "',";
                    addstr += " `SMSInvoice`= '" + (SMSInvoice) + "',";
                    addstr += " `SMSInvoiceW`= '" + (SMSInvoiceW) + "',";
                    addstr += " `SMSReceipt`= '" + (SMSReceipt) + "',";
                    addstr += " `SMSFundNote`= '" + (SMSFundNote) + "',";
                    // A blank date format leaves the stored pattern in place. The form always
                    // submits one of its listed patterns, so this case only arises when the field
                    // is missing from the request.
                    if (WebUtils.isNotBlank(DateFormart)) {
                        addstr += " `DateFormart`= '" + (DateFormart) + "',";
                    }
                    addstr += " `UseDefaultRegisteredCustomer`= '" + (UseDefaultRegisteredCustomer) + "',";
                    addstr += " `UseWalkinCustomer`= '" + (UseWalkinCustomer) + "',";
                    addstr += " `CustomerMobileNumberCompulsory`= '" + (CustomerMobileNumberCompulsory) + "',";
                    addstr += " `UniqueMobileNumbers`= '" + (UniqueMobileNumbers) + "',";
                    // MobileNumberLength was already capped at 15 above, so the column never
                    // receives a larger number.
                    addstr += " `MobileNumberLength`= '" + (MobileNumberLength) + "',";
                    addstr += " `UniqueCustomerEmails`= '" + (UniqueCustomerEmails) + "',";
                    addstr += " `CustomerEmailCompulsory`= '" + (CustomerEmailCompulsory) + "',";
                    addstr += " `CustomerCoyNameUse`= '" + (CustomerCoyNameUse) + "',";
                    addstr += " `CustomerCoyNameCompulsory`= '" + (CustomerCoyNameCompulsory) + "',";
                    addstr += " `UniqueCustomerCoyName`= '" + (UniqueCustomerCoyName) + "',";
                    addstr += " `AllowRCustomerPrice`= '" + (AllowRCustomerPrice) + "',";
                    addstr += " `AllowWholeSalePriceSwitching`= '" + (AllowWholeSalePriceSwitching) + "',";
                    addstr += " `AllowSellingPriceVariation`= '" + (AllowSellingPriceVariation) + "',";
                    addstr += " `CheckPreventSellingBelowCost`= '" + (CheckPreventSellingBelowCost) + "',";
                    addstr += " `AllowDiscountPriceLevels`= '" + (AllowDiscountPriceLevels) + "',";
                    addstr += " `RegCustomerPaysComplete`= '" + (RegCustomerPaysComplete) + "',";
                    addstr += " `TreatOverPaymentAsChange`= '" + (TreatOverPaymentAsChange) + "',";
                    addstr += " `CustomersMakePaymentsDuringInvoicing`= '" + (CustomersMakePaymentsDuringInvoicing) + "',";
                    addstr += " `DefaultPaymentMethod`= '" + (DefaultPaymentMethod) + "',";
                    addstr += " `UniqueBankRefNo`= '" + (UniqueBankRefNo) + "',";
                    addstr += " `CreditInvoiceAuthorization`= '" + (CreditInvoiceAuthorization) + "',";
                    addstr += " `CustomersCanGetDiscountDuringInvoicing`= '" + (CustomersCanGetDiscountDuringInvoicing) + "',";
                    addstr += " `AllowItemDiscountsOnWrite`= '" + (AllowItemDiscountsOnWrite) + "',";
                    addstr += " `ShowItemDiscountsOnPrintout`= '" + (ShowItemDiscountsOnPrintout) + "',";
                    addstr += " `DirectDiscountEntryAllowed`= '" + (DirectDiscountEntryAllowed) + "',";
                    addstr += " `SpecialDiscountAllowed`= '" + (SpecialDiscountAllowed) + "',";
                    addstr += " `CustomersCanProdSpecDiscRate`= '" + (CustomersCanProdSpecDiscRate) + "',";
                    addstr += " `ExpenseAutoApproved`= '" + (ExpenseAutoApproved) + "',";
                    addstr += " `PVoucherAutoApproved`= '" + (PVoucherAutoApproved) + "',";
                    addstr += " `BankLodgementAutoApproved`= '" + (BankLodgementAutoApproved) + "',";
                    // The authenticity flag is always written, but its barcode type is written
                    // only when non-blank. Turning the flag off therefore keeps the previously
                    // chosen barcode type.
                    addstr += " `PrintedTransactionAuthenticity`= '" + (PrintedTransactionAuthenticity) + "',";
                    if (WebUtils.isNotBlank(PrintedTransactionAuthenticityBCode)) {
                        addstr += " `PrintedTransactionAuthenticityBCode`= '" + (PrintedTransactionAuthenticityBCode) + "',";
                    }
                    // These service and stock flags are written on every save, even though the
                    // form shows some of them only for certain business types. When a toggle is
                    // not rendered, the column takes whatever getAbsIntParam returns for the
                    // absent parameter.
                    addstr += " `StockExpires`= '" + (StockExpires) + "',";
                    addstr += " `TrackServiceParticipants`= '" + (TrackServiceParticipants) + "',";
                    addstr += " `MaterialUsageRenderedService`= '" + (MaterialUsageRenderedService) + "',";
                    addstr += " `ProductUsageRenderedService`= '" + (ProductUsageRenderedService) + "',";
                    addstr += " `AllowAddNotesToInvoiceItems`= '" + (AllowAddNotesToInvoiceItems) + "',";
                    addstr += " `EnforceCreditLimitation`= '" + (EnforceCreditLimitation) + "',";
                    addstr += " `EnforceSupplierCreditLimitation`= '" + (EnforceSupplierCreditLimitation) + "',";
                    addstr += " `UseDefaultRegisteredSupplier`= '" + (UseDefaultRegisteredSupplier) + "',";
                    addstr += " `ShowProductsDescInInv`= '" + (ShowProductsDescInInv) + "',";
                    addstr += " `ShowProductsImageInInv`= '" + (ShowProductsImageInInv) + "',";
                    addstr += " `UseVisualInvoicing`= '" + (UseVisualInvoicing) + "',";
                    addstr += " `ShowOnlyStockAvailableInInvoicing`= '" + (ShowOnlyStockAvailableInInvoicing) + "',";
                    addstr += " `EmailSupplierTransaction`= '" + (EmailSupplierTransaction) + "',";
                    addstr += " `EmailCustomerTransaction`= '" + (EmailCustomerTransaction) + "',";
                    addstr += " `EmailCustomerTransactionPDF`= '" + (EmailCustomerTransactionPDF) + "',";
                    addstr += " `ShowCASH_CREDITonInvoice`= '" + (ShowCASH_CREDITonInvoice) + "',";
                    addstr += " `ArabicOnPrintouts`= '" + (ArabicOnPrintouts) + "',";
                    addstr += " `ShowCustomerInfoOnPrintout`= '" + (ShowCustomerInfoOnPrintout) + "',";
                    addstr += " `ShowCustomerBalanceOnPrintout`= '" + (ShowCustomerBalanceOnPrintout) + "',";
                    addstr += " `ShowCustomerBalanceBFCDOnPrintout`= '" + (ShowCustomerBalanceBFCDOnPrintout) + "',";
                    addstr += " `SupplierJournalAutoExpense`= '" + (SupplierJournalAutoExpense) + "',";
                    addstr += " `AutoPriceDPlaces`= '" + (AutoPriceDPlaces) + "',";
                    addstr += " `CR_Allowed`= '" + (CR_Allowed) + "',";
                    addstr += " `CR_Commision`= '" + (CR_Commision) + "',";
                    addstr += " `CR_MaxFrequency`= '" + (CR_MaxFrequency) + "',";
                    addstr += " `CR_MinimumAmount`= '" + (CR_MinimumAmount) + "',";
                    // Each display label is written only when non-blank, so clearing a label box
                    // keeps the old label. A label cannot be emptied from this form.
                    if (WebUtils.isNotBlank(QuotationLabel)) {
                        addstr += " `QuotationLabel`= '" + (QuotationLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(FundNoteLabel)) {
                        addstr += " `FundNoteLabel`= '" + (FundNoteLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(StaffLabel)) {
                        addstr += " `StaffLabel`= '" + (StaffLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(DepartmentLabel)) {
                        addstr += " `DepartmentLabel`= '" + (DepartmentLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(UserLabel)) {
                        addstr += " `UserLabel`= '" + (UserLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(CustomerLabel)) {
                        addstr += " `CustomerLabel`= '" + (CustomerLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(ContactNameLabel)) {
                        addstr += " `ContactNameLabel`= '" + (ContactNameLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(CompanyNameLabel)) {
                        addstr += " `CompanyNameLabel`= '" + (CompanyNameLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(WebsiteLabel)) {
                        addstr += " `WebsiteLabel`= '" + (WebsiteLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(SpecialNotesLabel)) {
                        addstr += " `SpecialNotesLabel`= '" + (SpecialNotesLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(ProductLabel)) {
                        addstr += " `ProductLabel`= '" + (ProductLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(ServiceLabel)) {
                        addstr += " `ServiceLabel`= '" + (ServiceLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(ApptLabel)) {
                        addstr += " `ApptLabel`= '" + (ApptLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(MaterialLabel)) {
                        addstr += " `MaterialLabel`= '" + (MaterialLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(ItemCategoryLabel)) {
                        addstr += " `ItemCategoryLabel`= '" + (ItemCategoryLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(ItemClassLabel)) {
                        addstr += " `ItemClassLabel`= '" + (ItemClassLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(ItemNotesLabel)) {
                        addstr += " `ItemNotesLabel`= '" + (ItemNotesLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(ThankYouMessage)) {
                        addstr += " `ThankYouMessage`= '" + (ThankYouMessage) + "',";
                    }
                    if (WebUtils.isNotBlank(FooterMessage)) {
                        addstr += " `FooterMessage`= '" + (FooterMessage) + "',";
                    }
                    if (WebUtils.isNotBlank(GenericFooterMessage)) {
                        addstr += " `GenericFooterMessage`= '" + (GenericFooterMessage) + "',";
                    }
                    if (WebUtils.isNotBlank(SalesLabel)) {
                        addstr += " `SalesLabel`= '" + (SalesLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(InvoiceLabel)) {
                        addstr += " `InvoiceLabel`= '" + (InvoiceLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(WayBillLabel)) {
                        addstr += " `WayBillLabel`= '" + (WayBillLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(PatronizationLabel)) {
                        addstr += " `PatronizationLabel`= '" + (PatronizationLabel) + "',";
                    }
                    // Unlike the labels around it, the walk-in customer name is written
                    // unconditionally. Clearing that box stores an empty name.
                    addstr += " `DefaultWalkinCustomerName`= '" + (DefaultWalkinCustomerName) + "',";
                    if (WebUtils.isNotBlank(CompanyLabel)) {
                        addstr += " `CompanyLabel`= '" + (CompanyLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(Office_LocationLabel)) {
                        addstr += " `Office_LocationLabel`= '" + (Office_LocationLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(WareHouseLabel)) {
                        addstr += " `WareHouseLabel`= '" + (WareHouseLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(SupplierLabel)) {
                        addstr += " `SupplierLabel`= '" + (SupplierLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(IntakeLabel)) {
                        addstr += " `IntakeLabel`= '" + (IntakeLabel) + "',";
                    }
                    if (WebUtils.isNotBlank(PrintLayout)) {
                        addstr += " `PrintLayout`= '" + (PrintLayout) + "',";
                    }
                    if (WebUtils.isNotBlank(PrintLayout2)) {
                        addstr += " `PrintLayout2`= '" + (PrintLayout2) + "',";
                    }
                    if (WebUtils.isNotBlank(PrintLayout3)) {
                        addstr += " `PrintLayout3`= '" + (PrintLayout3) + "',";
                    }
                    if (WebUtils.isNotBlank(PrintLayout4)) {
                        addstr += " `PrintLayout4`= '" + (PrintLayout4) + "',";
                    }
                    if (WebUtils.isNotBlank(PrintLayout5)) {
                        addstr += " `PrintLayout5`= '" + (PrintLayout5) + "',";
                    }
                    // Numeric printing and limit settings are added only when WebUtils.hasValue
                    // accepts them. A rejected value leaves the column as stored. The reversal
                    // limits' help text offers 0 to disable, so whether a 0 reaches the table
                    // depends on that test.
                    if (WebUtils.hasValue(LinePrinterFontSize)) {
                        addstr += " `LinePrinterFontSize`= '" + (LinePrinterFontSize) + "',";
                    }
                    if (WebUtils.hasValue(LinePrinterWidth)) {
                        addstr += " `LinePrinterWidth`= '" + (LinePrinterWidth) + "',";
                    }
                    if (WebUtils.hasValue(NormalPrinterWidth)) {
                        addstr += " `NormalPrinterWidth`= '" + (NormalPrinterWidth) + "',";
                    }
                    if (WebUtils.hasValue(NormalPrinterHeight)) {
                        addstr += " `NormalPrinterHeight`= '" + (NormalPrinterHeight) + "',";
                    }
                    if (WebUtils.isNotBlank(PrintPageFontFamily)) {
                        addstr += " `PrintPageFontFamily`= '" + (PrintPageFontFamily) + "',";
                    }
                    if (WebUtils.hasValue(PrintHeaderStyle)) {
                        addstr += " `PrintHeaderStyle`= '" + (PrintHeaderStyle) + "',";
                    }
                    if (WebUtils.hasValue(InvoiceRevertionLimit)) {
                        addstr += " `InvoiceRevertionLimit`= '" + (InvoiceRevertionLimit) + "',";
                    }
                    if (WebUtils.hasValue(ReceiptRevertionLimit)) {
                        addstr += " `ReceiptRevertionLimit`= '" + (ReceiptRevertionLimit) + "',";
                    }
                    if (WebUtils.hasValue(ExpenseEditLimit)) {
                        addstr += " `ExpenseEditLimit`= '" + (ExpenseEditLimit) + "',";
                    }
                    if (WebUtils.hasValue(StockIntakeEditLimit)) {
                        addstr += " `StockIntakeEditLimit`= '" + (StockIntakeEditLimit) + "',";
                    }
                    if (WebUtils.hasValue(JournalRevertionLimit)) {
                        addstr += " `JournalRevertionLimit`= '" + (JournalRevertionLimit) + "',";
                    }
                    if (WebUtils.hasValue(BankTransRevertionLimit)) {
                        addstr += " `BankTransRevertionLimit`= '" + (BankTransRevertionLimit) + "',";
                    }
                    if (WebUtils.hasValue(MailProvider)) {
                        addstr += " `MailProvider`= '" + (MailProvider) + "',";
                    }
                    // MailUserName is written only when non-blank. Once mail is enabled, the
                    // earlier check has already rejected a blank name.
                    if (WebUtils.isNotBlank(MailUserName)) {
                        addstr += " `MailUserName`= '" + (MailUserName) + "',";
                    }
                    // The password box is always rendered empty, so a blank submission means "keep
                    // the current password". Only a typed value replaces it, after
                    // escapeSqlString.
                    if (WebUtils.isNotBlank(MailPassword)) {
                        addstr += " `MailPassword`= '" + escapeSqlString(MailPassword) + "',";
                    }
                    if (WebUtils.isNotBlank(MailHost)) {
                        addstr += " `MailHost`= '" + (MailHost) + "',";
                    }
                    if (WebUtils.isNotBlank(MailPort)) {
                        addstr += " `MailPort`= '" + (MailPort) + "',";
                    }
                    if (WebUtils.hasValue(MailUseSSL)) {
                        addstr += " `MailUseSSL`= '" + (MailUseSSL) + "',";
                    }
                    if (WebUtils.hasValue(MailEnabled)) {
                        addstr += " `MailEnabled`= '" + (MailEnabled) + "',";
                    }
                    // MailByUsersAcctEnabled is always the fixed 0 from above, so this only ever
                    // writes 0, and only if hasValue accepts 0.
                    if (WebUtils.hasValue(MailByUsersAcctEnabled)) {
                        addstr += " `MailByUsersAcctEnabled`= '" + (MailByUsersAcctEnabled) + "',";
                    }
                    if (WebUtils.hasValue(BCCAllMailToUserName)) {
                        addstr += " `BCCAllMailToUserName`= '" + (BCCAllMailToUserName) + "',";
                    }
                    if (WebUtils.hasValue(PrintHeader)) {
                        addstr += " `PrintHeader`= '" + (PrintHeader) + "',";
                    }
                    if (WebUtils.hasValue(NoPrintHeaderOffset)) {
                        addstr += " `NoPrintHeaderOffset`= '" + (NoPrintHeaderOffset) + "',";
                    }
                    if (WebUtils.hasValue(InvoicedItemsAutoSupplied)) {
                        addstr += " `InvoicedItemsAutoSupplied`= '" + (InvoicedItemsAutoSupplied) + "',";
                    }
                    if (WebUtils.hasValue(BuyNXqtyGetNFree)) {
                        addstr += " `BuyNXqtyGetNFree`= '" + (BuyNXqtyGetNFree) + "',";
                    }
                    if (WebUtils.hasValue(InvoicedItemsNeedWHMApproval)) {
                        addstr += " `InvoicedItemsNeedWHMApproval`= '" + (InvoicedItemsNeedWHMApproval) + "',";
                    }
                    if (WebUtils.hasValue(InvoicePrintWareHouse)) {
                        addstr += " `InvoicePrintWareHouse`= '" + (InvoicePrintWareHouse) + "',";
                    }
                    if (WebUtils.hasValue(EvetBroadCastAllowed)) {
                        addstr += " `EvetBroadCastAllowed`= '" + (EvetBroadCastAllowed) + "',";
                    }
                    if (WebUtils.hasValue(SMSNotiBroadCastAllowed)) {
                        addstr += " `SMSNotiBroadCastAllowed`= '" + (SMSNotiBroadCastAllowed) + "',";
                    }
                    if (WebUtils.hasValue(EMailNotiBroadCastAllowed)) {
                        addstr += " `EMailNotiBroadCastAllowed`= '" + (EMailNotiBroadCastAllowed) + "',";
                    }
                    if (WebUtils.hasValue(PointAccuSystem)) {
                        addstr += " `PointAccuSystem`= '" + (PointAccuSystem) + "',";
                    }
                    // By this point the two rate strings hold either the submitted "left=right"
                    // text or the defaults substituted above.
                    if (WebUtils.isNotBlank(InvoiceToPointRate)) {
                        addstr += " `InvoiceToPointRate`= '" + (InvoiceToPointRate) + "',";
                    }
                    if (WebUtils.isNotBlank(PointToDiscountRate)) {
                        addstr += " `PointToDiscountRate`= '" + (PointToDiscountRate) + "',";
                    }
                    if (WebUtils.hasValue(MinimumPointsRequired)) {
                        addstr += " `MinimumPointsRequired`= '" + (MinimumPointsRequired) + "',";
                    }
                    if (WebUtils.hasValue(SendPointsEarnedSMS)) {
                        addstr += " `SendPointsEarnedSMS`= '" + (SendPointsEarnedSMS) + "',";
                    }
                    if (WebUtils.hasValue(SendPointsEarnedEMail)) {
                        addstr += " `SendPointsEarnedEMail`= '" + (SendPointsEarnedEMail) + "',";
                    }
                    // The loyalty message texts and subjects are written unconditionally, so
                    // clearing a box stores an empty message. That differs from the printout
                    // messages, which are kept when blank.
                    addstr += " `PointsEarnedSMS`= '" + (PointsEarnedSMS) + "',";
                    addstr += " `PointsEarnedEMailSubject`= '" + (PointsEarnedEMailSubject) + "',";
                    addstr += " `PointsEarnedEMail`= '" + (PointsEarnedEMail) + "',";
                    addstr += " `PointsUsedSMS`= '" + (PointsUsedSMS) + "',";
                    addstr += " `PointsUsedEMailSubject`= '" + (PointsUsedEMailSubject) + "',";
                    addstr += " `PointsUsedEMail`= '" + (PointsUsedEMail) + "',";
                    addstr += " `UseInvoiceVerificationApp`= '" + (UseInvoiceVerificationApp) + "',";
                    addstr += " `StockTransferApproval`= '" + (StockTransferApproval) + "',";
                    addstr += " `UseGiftVoucher`= '" + (UseGiftVoucher) + "',";

                    // Strips the comma left by the last appended assignment. For example, "…
                    // `UseGiftVoucher`= '1'," ends with '1'. addstr always starts with the
                    // RenderServices assignment, so both isNotBlank tests pass on every
                    // submission.
                    if (WebUtils.isNotBlank(addstr)) {
                        addstr = WebUtils.removeTrailing(addstr, ',');
                    }
                    if (WebUtils.isNotBlank(addstr)) {
                        // Writes the assembled SET list to the row of the location chosen in the
                        // form, which need not be the session's own location. slocationid is known
                        // to be digits, as enforced where it was read.
                        db.executeUpdate(updatePrefix + " " + addstr + " where `ConfigID`=" + slocationid + " ");
                        // After the row is saved, every session row for that location gets
                        // Widerelogin set to 1. The flag is keyed on the same location id as the
                        // update.
                        db.executeUpdate("update `session` set `Widerelogin`=1 where `LID`=" + slocationid);
                    }
                    // Reloads the session's settings from the row of the session's own location,
                    // falling back to row 1. Ordering by ConfigID descending with limit 1 picks
                    // the location's row when it exists. For example, location 7 returns rows 7
                    // and 1, and row 7 sorts first; with no row 7, row 1 is used. Editing a
                    // different location leaves the session's labels unchanged.
                    ResultSetWrapper srs = db.query(" select * from  `companypref` where `ConfigID`=" + settings.getLocationId() + " OR `ConfigID`=1 order by `ConfigID` desc limit 1");
                    // The cursor is advanced onto the single row before loadSystemSettings reads
                    // from it. The row has already been copied into settings when refreshRows is
                    // called.
                    srs.next();
                    settings.loadSystemSettings(srs);
                    srs.refreshRows();

                    // The form submission is recorded after the update and the settings reload
                    // succeed. An exception earlier in the block skips it along with the log
                    // entry.
                    WebUtils.recordFormSubmission(request, db, settings);

                    // The activity log text is built from translated words plus the session's
                    // office-location label and the edited location id. For example, the parts
                    // read "Edited", the label, "specific", "preferences", "for", the label and
                    // then the id such as 7.
                    AppHelper.logActivity(request, settings, db,
                            AppHelper.translate(settings, "Edited") + " "
                                    + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + " "
                                    + AppHelper.translate(settings, "specific") + " "
                                    + AppHelper.translate(settings, "preferences") + " "
                                    + AppHelper.translate(settings, "for") + " "
                                    + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + " "
                                    + slocationid);
                    // The success notice goes into the header buffer, and errors go into the
                    // footer buffer below. appendReply then renders whichever is set.
                    settings.setHeaderBuffer("" + settings.getOfficeLocationLabel() + " specific preferences saved ");
                } catch (SQLException erx) {
                    // SQL failures are logged with the last executed query and this servlet's
                    // name. The user is not shown a footer message for them here.
                    WebUtils.logSqlErrorNamed(db.getLastQuery(), erx, settings, this.getServletInfo());
                } catch (Exception erx) {
                    // Any other failure, including the mail checks above, surfaces only as its
                    // message in the footer buffer. Assignments already executed stay in the
                    // database.
                    settings.setFooterBuffer(erx.getMessage());
                }
                // Runs after both success and failure, so the reply for a save is always the
                // buffered header or footer message, never the form.
                AppHelper.appendReply(sb, settings, null);
                break;
            default:
                //Auto Add Location Preferences
                ResultSetWrapper srs = db.query(" select * from  `companypref` where `ConfigID`=" + slocationid + "");
                // A location that has never been saved has no companypref row. It gets one copied
                // from row 1 before the form is drawn, so every field below has a stored value to
                // show.
                if (!srs.next()) {
                    // Copying through a temporary table duplicates every column of row 1 without
                    // naming any of them. The ConfigID can then be changed before the row goes
                    // back in, so the copy is inserted as the new location's row rather than as
                    // another ConfigID 1. The four statements must run in this order, and the
                    // temporary table is dropped at the end.
                    db.executeUpdate("CREATE TEMPORARY TABLE `temp_records` select * from `companypref` where `ConfigID`=1");
                    db.executeUpdate("update `temp_records` set `ConfigID`=" + slocationid);
                    db.executeUpdate("insert into `companypref` select * from `temp_records`");
                    db.executeUpdate("drop TABLE `temp_records`");

                    // Re-queries the freshly inserted row. The form then reads from srs exactly as
                    // it would for a location that already had preferences.
                    srs = db.query(" select * from  `companypref` where `ConfigID`=" + slocationid + "");
                    srs.next();
                }

                ////Edit Location Preferences Form
                WebUtils.appendString(sb, "");

                // Opens the data entry form posting to this script, with rpMode 5 as a hidden
                // parameter. Submitting the form therefore takes the save branch.
                WebUtils.dataEntryFormOpen(sb, settings, surl, new String[]{"rpMode", "5"});
                // Changing the location select reloads this page with the chosen LocationID. The
                // form is then rebuilt from that location's row, copied from row 1 first if it is
                // missing.
                AppHelper.addLocationSelectFull(sb, settings, slocationid, null, "pU.loadcustomurl(this, '" + "Admin_Sett_Pref_Loc.jsp" + "?LocationID='+this.value)");


                // The tab links point at ids surl + "tab1" and so on. The content divs below are
                // matched by id, not by position, so their order in the HTML (1, 2, 3, 8, 5, 9, 6,
                // 7) need not follow the link order.
                WebUtils.appendString(sb, new StringBuilder()
                        .append("<div id=\"").append(surl).append("tabul\" class=\"nav-tabs-custom\">")
                        .append("<ul  class=\"nav nav-tabs\">")
                        .append("<li class=\"active\"><a href=\"#").append(surl).append("tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>").append(AppHelper.translate(settings, "General")).append("</span></a></li> ")
                        .append("<li><a href=\"#").append(surl).append("tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(AppHelper.translate(settings, "Labels")).append("</span></a></li>")
                        .append("<li><a href=\"#").append(surl).append("tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(AppHelper.translate(settings, "Printing")).append("</span></a></li> ")
                        .append("<li><a href=\"#").append(surl).append("tab5\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(AppHelper.translate(settings, "E-Mail")).append("</span></a></li> ")
                        .append("<li><a href=\"#").append(surl).append("tab9\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(AppHelper.translate(settings, "SMS")).append("</span></a></li> ")
                        .append("<li><a href=\"#").append(surl).append("tab6\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(AppHelper.translate(settings, "Reversals")).append("</span></a></li> ")
                        .append("<li><a href=\"#").append(surl).append("tab7\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(settings.getSalesLabel()).append("</span></a></li> ")
                        .append("<li><a href=\"#").append(surl).append("tab8\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(AppHelper.translate(settings, "Others")).append("</span></a></li> ")
                        .append("</ul> ")
                        .append("<div class=\"tab-content\">")
                        .append("").toString());

                //// Location General Prefs
                WebUtils.appendString(sb, "<div id=\"" + surl + "tab1\" class=\"tab-pane active\">");

                // The stored zone is read back by position and assumes the "±HH:MM" form written
                // on save. For example, "+05:30" gives sign '+', hours "05" → 5 and minutes "30" →
                // 30. A value shorter than four characters would make substring throw.
                String str = srs.getString("TZone");
                int tzh = WebUtils.parseIntStripped(str.substring(1, 3));
                int tzm = WebUtils.parseIntStripped(str.substring(4));

                // Only the option whose number equals the parsed hours or minutes is marked
                // selected. A stored minute value other than 0, 15, 30 or 45 selects none, and the
                // browser then shows the first option, 00.
                AppHelper.writeFormGroup(sb, settings, AppHelper.translate(settings, "Time Zone Offset"), new StringBuilder().append("<span>").append(AppHelper.translate(settings, "UTC ")).append("</span>")
                        .append("<select name=\"TZone1\" > ")
                        .append("<option value=\"+\" ").append((str.charAt(0) == '+' ? " selected " : "")).append(">+</option>")
                        .append("<option value=\"-\" ").append((str.charAt(0) == '-' ? " selected " : "")).append(">-</option>")
                        .append("</select> ")
                        .append("<select name=\"TZone2\" > ")
                        .append("<option value=\"00\" ").append((tzh == 0 ? " selected " : "")).append(">00</option>")
                        .append("<option value=\"01\" ").append((tzh == 1 ? " selected " : "")).append(">01</option>")
                        .append("<option value=\"02\" ").append((tzh == 2 ? " selected " : "")).append(">02</option>")
                        .append("<option value=\"03\" ").append((tzh == 3 ? " selected " : "")).append(">03</option>")
                        .append("<option value=\"04\" ").append((tzh == 4 ? " selected " : "")).append(">04</option>")
                        .append("<option value=\"05\" ").append((tzh == 5 ? " selected " : "")).append(">05</option>")
                        .append("<option value=\"06\" ").append((tzh == 6 ? " selected " : "")).append(">06</option>")
                        .append("<option value=\"07\" ").append((tzh == 7 ? " selected " : "")).append(">07</option>")
                        .append("<option value=\"08\" ").append((tzh == 8 ? " selected " : "")).append(">08</option>")
                        .append("<option value=\"09\" ").append((tzh == 9 ? " selected " : "")).append(">09</option>")
                        .append("<option value=\"10\" ").append((tzh == 10 ? " selected " : "")).append(">10</option>")
                        .append("<option value=\"11\" ").append((tzh == 11 ? " selected " : "")).append(">11</option>")
                        .append("<option value=\"12\" ").append((tzh == 12 ? " selected " : "")).append(">12</option>")
                        .append("<option value=\"13\" ").append((tzh == 13 ? " selected " : "")).append(">13</option>")
                        .append("<option value=\"14\" ").append((tzh == 14 ? " selected " : "")).append(">14</option>")
                        .append("<option value=\"15\" ").append((tzh == 15 ? " selected " : "")).append(">15</option>")
                        .append("<option value=\"16\" ").append((tzh == 16 ? " selected " : "")).append(">16</option>")
                        .append("<option value=\"17\" ").append((tzh == 17 ? " selected " : "")).append(">17</option>")
                        .append("<option value=\"18\" ").append((tzh == 18 ? " selected " : "")).append(">18</option>")
                        .append("</select> ")
                        .append("<span>:</span>")
                        .append("<select name=\"TZone3\" > ")
                        .append("<option value=\"00\" ").append((tzm == 0 ? " selected " : "")).append(">00</option>")
                        .append("<option value=\"15\" ").append((tzm == 15 ? " selected " : "")).append(">15</option>")
                        .append("<option value=\"30\" ").append((tzm == 30 ? " selected " : "")).append(">30</option>")
                        .append("<option value=\"45\" ").append((tzm == 45 ? " selected " : "")).append(">45</option>")
                        .append("</select> ").toString()
                );

                // The currency select is offered only on multi-currency installations. This
                // matches the save branch, which reads Currency only in that case.
                if (settings.isMultiCurrency()) {
                    AppHelper.addCurrencySelectCore(sb, settings, "Currency", srs.getString("Currency"), false, "Default Currency for transactions", null, "");
                }

                // Each toggle is checked when the stored int is exactly 1. Its "1"/"0" pair
                // corresponds to the 1/0 integers that getAbsIntParam reads back on save.
                AppHelper.appendToggleCheckbox(sb, settings, "RenderServices", "1", "0", srs.getInt("RenderServices") == 1, "We Render Services", null, new String[0]);
                AppHelper.appendToggleCheckbox(sb, settings, "UseRawMaterials", "1", "0", srs.getInt("UseRawMaterials") == 1, "We Use Raw Materials", null, new String[0]);
                AppHelper.appendToggleCheckbox(sb, settings, "BuySellProducts", "1", "0", srs.getInt("BuySellProducts") == 1, "We buy and sell Products", null, new String[0]);
                AppHelper.appendToggleCheckbox(sb, settings, "ProduceProducts", "1", "0", srs.getInt("ProduceProducts") == 1, "We produce what we sell", null, new String[0]);
                AppHelper.appendToggleCheckbox(sb, settings, "UseProductAsMaterial", "1", "0", srs.getInt("UseProductAsMaterial") == 1, "We use Products as Raw Materials", null, new String[0]);
                AppHelper.appendToggleCheckbox(sb, settings, "UseHotelRoomsManagement", "1", "0", srs.getInt("UseHotelRoomsManagement") == 1, "Use Hotel Room Reservation and Management", null, new String[0]);
                ////VAT Handling
                AppHelper.appendToggleCheckbox(sb, settings, "TaxEnabled", "1", "0", srs.getInt("TaxEnabled") == 1, "Use Tax System", "toggleDiv('" + surl + "vatdiv')", new String[0]);
                // The tax inputs sit in a div hidden while TaxEnabled is 0. The TaxEnabled
                // toggle's toggleDiv call flips it in the browser. Hidden inputs are still
                // submitted, which is why the save branch zeroes the rates itself.
                WebUtils.appendString(sb, "<div id=\"" + surl + "vatdiv\"  style=\"" + ((srs.getInt("TaxEnabled") == 0) ? "display:none;" : "") + "\">");
                AppHelper.appendTextInput(sb, settings, "VatRate", srs.getString("VatRate"), AppHelper.translate(settings, "Value Added Tax Rate (in percentage)"));
                AppHelper.appendTextInput(sb, settings, "CTaxRate", srs.getString("CTaxRate"), AppHelper.translate(settings, "Consumption Tax Rate (in percentage)"));
                // VatInclusive is a two-way select. Value 1, Inclusive, means tax is computed but
                // not added to the total; value 0, Exclusive, means it is added.
                AppHelper.writeFormGroup(sb, settings, AppHelper.translate(settings, settings.getCustomerLabel() + " Tax Payment Option"),
                        new StringBuilder()
                                .append("<select class=\"form-control\" name=\"VatInclusive\" ><option value=\"1\"").append((srs.getInt("VatInclusive") == 1 ? " selected " : "")).append(" title=\"During transactions, Tax is calculated but not added to the total amout to be paid\" >").append(AppHelper.translate(settings, "Inclusive")).append("</option>")
                                .append("<option value=\"0\"").append((srs.getInt("VatInclusive") == 0 ? " selected " : "")).append(" title=\"During transactions, Tax is calculated and added to the total amout to be paid\" >").append(AppHelper.translate(settings, "Exclusive")).append("</option>")
                                .append("</select>")
                                .toString()
                );
                WebUtils.appendString(sb, "</div>");

                AppHelper.appendToggleCheckbox(sb, settings, "WHTaxEnabled", "1", "0", srs.getInt("WHTaxEnabled") == 1, "Allow WithHolding-Tax On Invoice/Puchases", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "EvetBroadCastAllowed", "1", "0", srs.getInt("EvetBroadCastAllowed") == 1, "Allow Notification BroadCasts ", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "SMSNotiBroadCastAllowed", "1", "0", srs.getInt("SMSNotiBroadCastAllowed") == 1, "Allow Notification BroadCasts via SMS ", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "EMailNotiBroadCastAllowed", "1", "0", srs.getInt("EMailNotiBroadCastAllowed") == 1, "Allow Notification BroadCasts via EMail", null, new String[0]);


                ////DATE SECTION
                str = srs.getString("DateFormart");
                // Each option's value is a date pattern, and its label is today's date formatted
                // with that pattern, so users pick by example. The stored pattern is matched
                // case-insensitively, and a stored pattern not in the list selects none.
                AppHelper.writeFormGroup(sb, settings, AppHelper.translate(settings, "Preferred Date Format"),
                        new StringBuilder()
                                .append("<select class=\"form-control\" name=\"DateFormart\" > <option value=\"MMM dd, yyyy\" ").append((str.equalsIgnoreCase("MMM dd, yyyy") ? " selected " : "")).append(">").append(WebUtils.formatToday("MMM dd, yyyy")).append("</option>")
                                .append("<option value=\"yyyy-MM-dd\" ").append((str.equalsIgnoreCase("yyyy-MM-dd") ? " selected " : "")).append(">").append(WebUtils.formatToday("yyyy-MM-dd")).append("</option>")
                                .append("<option value=\"yyyy/MM/dd\" ").append((str.equalsIgnoreCase("yyyy/MM/dd") ? " selected " : "")).append(">").append(WebUtils.formatToday("yyyy/MM/dd")).append("</option>")
                                .append("<option value=\"yyyy-MMM-dd\" ").append((str.equalsIgnoreCase("yyyy-MMM-dd") ? " selected " : "")).append(">").append(WebUtils.formatToday("yyyy-MMM-dd")).append("</option>")
                                .append("<option value=\"dd-MM-yyyy\" ").append((str.equalsIgnoreCase("dd-MM-yyyy") ? " selected " : "")).append(">").append(WebUtils.formatToday("dd-MM-yyyy")).append("</option>")
                                .append("<option value=\"dd/MM/yyyy\" ").append((str.equalsIgnoreCase("dd/MM/yyyy") ? " selected " : "")).append(">").append(WebUtils.formatToday("dd/MM/yyyy")).append("</option>")
                                .append("<option value=\"dd-MMM-yyyy\" ").append((str.equalsIgnoreCase("dd-MMM-yyyy") ? " selected " : "")).append(">").append(WebUtils.formatToday("dd-MMM-yyyy")).append("</option>")

                                .append("<option value=\"MM-dd-yyyy\" ").append((str.equalsIgnoreCase("MM-dd-yyyy") ? " selected " : "")).append(">").append(WebUtils.formatToday("MM-dd-yyyy")).append("</option>")
                                .append("<option value=\"MM/dd/yyyy\" ").append((str.equalsIgnoreCase("MM/dd/yyyy") ? " selected " : "")).append(">").append(WebUtils.formatToday("MM/dd/yyyy")).append("</option>")
                                .append("<option value=\"MMM-dd-yyyy\" ").append((str.equalsIgnoreCase("MMM-dd-yyyy") ? " selected " : "")).append(">").append(WebUtils.formatToday("MMM-dd-yyyy")).append("</option>")
                                .append("<option value=\"dd MMM, yyyy\" ").append((str.equalsIgnoreCase("dd MMM, yyyy") ? " selected " : "")).append(">").append(WebUtils.formatToday("dd MMM, yyyy")).append("</option>")
                                .append("<option value=\"yy-MMM-dd\" ").append((str.equalsIgnoreCase("yy-MMM-dd") ? " selected " : "")).append(">").append(WebUtils.formatToday("yy-MMM-dd")).append("</option>")
                                .append("<option value=\"yy/MMM/dd\" ").append((str.equalsIgnoreCase("yy/MMM/dd") ? " selected " : "")).append(">").append(WebUtils.formatToday("yy/MMM/dd")).append("</option>")

                                .append("<option value=\"dd-MMM-yy\" ").append((str.equalsIgnoreCase("dd-MMM-yy") ? " selected " : "")).append(">").append(WebUtils.formatToday("dd-MMM-yy")).append("</option>")
                                .append("<option value=\"dd/MMM/yy\" ").append((str.equalsIgnoreCase("dd/MMM/yy") ? " selected " : "")).append(">").append(WebUtils.formatToday("dd/MMM/yy")).append("</option>")
                                .append("<option value=\"dd MMM, yy\" ").append((str.equalsIgnoreCase("dd MMM, yy") ? " selected " : "")).append(">").append(WebUtils.formatToday("dd MMM, yy")).append("</option>")

                                .append("<option value=\"MMM-dd-yy\" ").append((str.equalsIgnoreCase("MMM-dd-yy") ? " selected " : "")).append(">").append(WebUtils.formatToday("MMM-dd-yy")).append("</option>")
                                .append("<option value=\"MMM/dd/yy\" ").append((str.equalsIgnoreCase("MMM/dd/yy") ? " selected " : "")).append(">").append(WebUtils.formatToday("MMM/dd/yy")).append("</option>")
                                .append("<option value=\"MMM dd, yy\" ").append((str.equalsIgnoreCase("MMM dd, yy") ? " selected " : "")).append(">").append(WebUtils.formatToday("MMM dd, yy")).append("</option>")
                                .append("</select> ")
                                .toString());

                ////End DATE
                WebUtils.appendString(sb, "\n</div>");
                //// Location Label Prefs
                WebUtils.appendString(sb, "       <div id=\"" + surl + "tab2\" class=\"tab-pane\">\t");


                // Label inputs are capped at 30 characters in the browser. Each is saved only when
                // non-blank, as handled in the save branch.
                AppHelper.appendTextInputMaxLength(sb, settings, "CompanyLabel", srs.getString("CompanyLabel"), AppHelper.translate(settings, "Preferred Company Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "Office_LocationLabel", srs.getString("Office_LocationLabel"), AppHelper.translate(settings, "Preferred Office Location Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "DepartmentLabel", srs.getString("DepartmentLabel"), AppHelper.translate(settings, "Preferred Department Label"), 30);

                AppHelper.appendTextInputMaxLength(sb, settings, "UserLabel", srs.getString("UserLabel"), AppHelper.translate(settings, "Preferred User Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "StaffLabel", srs.getString("StaffLabel"), AppHelper.translate(settings, "Preferred Staff Label"), 30);

                AppHelper.appendTextInputMaxLength(sb, settings, "WareHouseLabel", srs.getString("WareHouseLabel"), AppHelper.translate(settings, "Preferred WareHouse Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "SupplierLabel", srs.getString("SupplierLabel"), AppHelper.translate(settings, "Preferred Supplier Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "IntakeLabel", srs.getString("IntakeLabel"), AppHelper.translate(settings, "Preferred Intake(Purchase) Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "ProductLabel", srs.getString("ProductLabel"), AppHelper.translate(settings, "Preferred Product Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "ServiceLabel", srs.getString("ServiceLabel"), AppHelper.translate(settings, "Preferred Service Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "ApptLabel", srs.getString("ApptLabel"), AppHelper.translate(settings, "Preferred Service Appointment Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "MaterialLabel", srs.getString("MaterialLabel"), AppHelper.translate(settings, "Preferred Material Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "ItemCategoryLabel", srs.getString("ItemCategoryLabel"), AppHelper.translate(settings, "Preferred Item-Category Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "ItemClassLabel", srs.getString("ItemClassLabel"), AppHelper.translate(settings, "Preferred Item-Class Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "ItemNotesLabel", srs.getString("ItemNotesLabel"), AppHelper.translate(settings, "Preferred Item-Notes Label"), 30);

                WebUtils.appendString(sb, "<h3>" + AppHelper.translate(settings, "Customer Fields/Display Label Customization") + "</h3>");

                // The walk-in customer name has no length cap here, and it is saved even when
                // blank.
                AppHelper.appendTextInput(sb, settings, "DefaultWalkinCustomerName", srs.getString("DefaultWalkinCustomerName"), AppHelper.translate(settings, "Default Walkin Customer's Name"));
                AppHelper.appendTextInputMaxLength(sb, settings, "CustomerLabel", srs.getString("CustomerLabel"), AppHelper.translate(settings, "Preferred Customer Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "ContactNameLabel", srs.getString("ContactNameLabel"), AppHelper.translate(settings, "Preferred Contact-Name Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "CompanyNameLabel", srs.getString("CompanyNameLabel"), AppHelper.translate(settings, "Preferred Company-Name Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "WebsiteLabel", srs.getString("WebsiteLabel"), AppHelper.translate(settings, "Preferred Website  Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "SpecialNotesLabel", srs.getString("SpecialNotesLabel"), AppHelper.translate(settings, "Preferred Special-Notes  Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "PatronizationLabel", srs.getString("PatronizationLabel"), AppHelper.translate(settings, "Preferred Patronization Label"), 30);

                WebUtils.appendString(sb, "<h3>" + AppHelper.translate(settings, "Sales Display Label Customization") + "</h3>");

                AppHelper.appendTextInputMaxLength(sb, settings, "SalesLabel", srs.getString("SalesLabel"), AppHelper.translate(settings, "Preferred Sales Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "InvoiceLabel", srs.getString("InvoiceLabel"), AppHelper.translate(settings, "Preferred Invoice Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "QuotationLabel", srs.getString("QuotationLabel"), AppHelper.translate(settings, "Preferred Quotation Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "FundNoteLabel", srs.getString("FundNoteLabel"), AppHelper.translate(settings, "Preferred Fund-Note Label"), 30);
                AppHelper.appendTextInputMaxLength(sb, settings, "WayBillLabel", srs.getString("WayBillLabel"), AppHelper.translate(settings, "Preferred WayBill Label"), 30);
                // Closes the Labels tab and opens the Printing tab. Each tab boundary is written
                // as a single string that closes one pane and opens the next.
                WebUtils.appendString(sb, "     </div>    <div id=\"" + surl + "tab3\" class=\"tab-pane\">   \n");

                // The thank-you message is an HTML-editable area whose value goes back through
                // getParamText on save. It is written only when non-blank.
                AppHelper.appendTextArea(sb, settings, "ThankYouMessage", srs.getString("ThankYouMessage"), settings.getCustomerLabel() + "'s " + AppHelper.translate(settings, "Printout Thank You Message"), "htmleditable_light", false, new String[]{"rows", "2"});

                // The layout selects list values in the order 0, 1, 3, 2, so the display order
                // does not match the stored numbers. PrintLayout serves invoices, PrintLayout3
                // quotations, PrintLayout2 receipts, PrintLayout4 fund notes and PrintLayout5
                // payment vouchers.
                AppHelper.writeFormGroup(sb, settings, settings.getInvoiceLabel() + " "+AppHelper.translate(settings, "Print-out Layout"), new StringBuilder()
                        .append("<select class=\"form-control\" name=\"PrintLayout\"  ><option value=\"0\"").append((srs.getInt("PrintLayout") == 0 ? " selected" : ""))
                        .append(" >Common Layout (A4 , Legal,A5 etc)</option>")
                        .append("<option value=\"1\" ").append((srs.getInt("PrintLayout") == 1 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "POS Layout")).append("</option>")
                        .append("<option value=\"3\" ").append((srs.getInt("PrintLayout") == 3 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "POS-2 Layout")).append("</option>")
                        .append("<option value=\"2\" ").append((srs.getInt("PrintLayout") == 2 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "Custom Print Layout")).append("</option>")
                        .append("    </select>").toString());
                AppHelper.writeFormGroup(sb, settings, settings.getQuotationLabel() + " "+AppHelper.translate(settings, "Print-out Layout"), new StringBuilder()
                        .append("<select class=\"form-control\" name=\"PrintLayout3\"  ><option value=\"0\"").append((srs.getInt("PrintLayout3") == 0 ? " selected" : ""))
                        .append(" >Common Layout (A4 , Legal,A5 etc)</option>")
                        .append("<option value=\"1\" ").append((srs.getInt("PrintLayout3") == 1 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "POS Layout")).append("</option>")
                        .append("<option value=\"3\" ").append((srs.getInt("PrintLayout3") == 3 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "POS-2 Layout")).append("</option>")
                        .append("<option value=\"2\" ").append((srs.getInt("PrintLayout3") == 2 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "Custom Print Layout")).append("</option>")
                        .append("    </select>")
                        .toString()
                );

                AppHelper.writeFormGroup(sb, settings, AppHelper.translate(settings, "Receipts") +" "+ AppHelper.translate(settings, "Print-out Layout"), new StringBuilder()
                        .append("<select class=\"form-control\" name=\"PrintLayout2\" ><option value=\"0\"").append((srs.getInt("PrintLayout2") == 0 ? " selected" : ""))
                        .append(" >Common Layout (A4 , Legal,A5 etc)</option>")
                        .append("<option value=\"1\" ").append((srs.getInt("PrintLayout2") == 1 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "POS Printer")).append("</option>")
                        .append("<option value=\"3\" ").append((srs.getInt("PrintLayout2") == 3 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "POS-2 Layout")).append("</option>")
                        .append("<option value=\"2\" ").append((srs.getInt("PrintLayout2") == 2 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "Custom Print Layout")).append("</option>")
                        .append("    </select> \n")
                        .toString()
                );

                AppHelper.writeFormGroup(sb, settings, "Fund " + settings.getFundNoteLabel() + "s "+AppHelper.translate(settings, "Print-out Layout"), new StringBuilder()
                        .append("<select class=\"form-control\" name=\"PrintLayout4\" ><option value=\"0\"").append((srs.getInt("PrintLayout4") == 0 ? " selected" : ""))
                        .append(" >Common Layout (A4 , Legal,A5 etc)</option>")
                        .append("<option value=\"1\" ").append((srs.getInt("PrintLayout4") == 1 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "POS Layout")).append("</option>")
                        .append("<option value=\"3\" ").append((srs.getInt("PrintLayout4") == 3 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "POS-2 Layout")).append("</option>")
                        .append("<option value=\"2\" ").append((srs.getInt("PrintLayout4") == 2 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "Custom Print Layout")).append("</option>")
                        .append("    </select> \n")
                        .toString()
                );
                AppHelper.writeFormGroup(sb, settings, "Payment-Voucher "+AppHelper.translate(settings, "Print-out Layout"), new StringBuilder()
                        .append("<select class=\"form-control\" name=\"PrintLayout5\" ><option value=\"0\"").append((srs.getInt("PrintLayout5") == 0 ? " selected" : ""))
                        .append(" >Common Layout (A4 , Legal,A5 etc)</option>")
                        .append("<option value=\"1\" ").append((srs.getInt("PrintLayout5") == 1 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "POS Layout")).append("</option>")
                        .append("<option value=\"3\" ").append((srs.getInt("PrintLayout5") == 3 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "POS-2 Layout")).append("</option>")
                        .append("<option value=\"2\" ").append((srs.getInt("PrintLayout5") == 2 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "Custom Print Layout")).append("</option>")
                        .append("    </select> \n")
                        .toString()
                );
                // Groups the POS font size and page width inputs in their own div under a prefixed
                // id. Both are saved only when hasValue accepts them.
                WebUtils.appendString(sb, "    <div id=\"" + surl + "posprinter\" > ");
                AppHelper.appendTextInput(sb, settings, "LinePrinterFontSize", srs.getString("LinePrinterFontSize"), AppHelper.translate(settings, "POS Layout Font Size(in PX)"));
                AppHelper.appendTextInput(sb, settings, "LinePrinterWidth", srs.getString("LinePrinterWidth"), AppHelper.translate(settings, "POS Layout Page Width (in Inches)"));

                WebUtils.appendString(sb, "</div> ");

                // Shows the current background image as a preview under res/img/items/ when one is
                // stored. Without one, no preview markup is written.
                WebUtils.writePopupPickerGroup(sb, settings, "imagepicker", "BackgroundImagePrint", srs.getString("BackgroundImagePrint"), "Background Image on Printouts", false, false, (WebUtils.isNotBlank(srs.getString("BackgroundImagePrint")) ? "<div class=' text-center bordered'><img src='res/img/items/" + srs.getString("BackgroundImagePrint") + "' class='img-squared ThumbImage'/></div>" : ""), new String[0]);

                // Options are separated by ':' rather than ',' because a single font stack such as
                // "Arial,Tahoma,Helvetica,sans-serif" contains commas. The browser caps the value
                // at 50 characters, and a blank value keeps the stored family.
                AppHelper.writeSelectGroup(sb, settings, "PrintPageFontFamily", srs.getString("PrintPageFontFamily"), "Print Page Font Family", true, "Arial,Tahoma,Helvetica,sans-serif:Arial,sans-serif:Arial Black, sans-serif:Comic Sans-MS, sans-serif:cursive, sans-serif:Verdana, sans-serif:Geneva, sans-serif:Impact, sans-serif:Charcoal, sans-serif:Trebuchet MS, sans-serif:Helvetica, sans-serif:Helvetica Neue, sans-serif:Lato, sans-serif:Roboto, sans-serif:sans-serif:Times New Roman, serif:Times, serif:Georgia, serif:Palatino Linotype, serif:Book Antiqua, serif:Palatino, serif:serif:Courier, monospace:Courier New, monospace:Lucida Console, monospace:Monaco, monospace:monospace", ":", new String[]{"maxlength", "50"});

                // The header toggle flips two panels at once. The blank-offset panel shows when
                // PrintHeader is 0, and the header-options panel shows when it is 1, so exactly
                // one is visible.
                AppHelper.appendToggleCheckbox(sb, settings, "PrintHeader", "1", "0", srs.getInt("PrintHeader") == 1, "Transaction Printout, print page header", "toggleDiv('" + surl + "noprintheaderoptions');toggleDiv('" + surl + "printheaderoptions');", new String[0]);
                WebUtils.appendString(sb, "<div id=\"" + surl + "noprintheaderoptions\" style=\"" + ((srs.getInt("PrintHeader") == 1) ? "display:none;" : "") + "\" >");
                WebUtils.appendString(sb, "<p class=\"center right\">" + AppHelper.translate(settings, "What offset/margin should be left blank at the top") + "</p>");
                AppHelper.appendTextInput(sb, settings, "NoPrintHeaderOffset", srs.getString("NoPrintHeaderOffset"), AppHelper.translate(settings, "Blank header print offset (in inches)"));
                WebUtils.appendString(sb, "</div>");
                WebUtils.appendString(sb, "<div id=\"" + surl + "printheaderoptions\" style=\"border:1px solid #ccc;padding-left:20px;padding-top:10px;" + ((srs.getInt("PrintHeader") == 0) ? "display:none;" : "") + "\" >");
                // Six header layouts, stored as 0 to 5, describe where the logo, company info and
                // transaction title sit. A stored value outside that range selects none.
                AppHelper.writeFormGroup(sb, settings, AppHelper.translate(settings, " Header Style"), new StringBuilder()
                        .append("<select class=\"form-control\" name=\"PrintHeaderStyle\"  ><option value=\"0\"").append((srs.getInt("PrintHeaderStyle") == 0) ? " selected" : "").append(" >").append(AppHelper.translate(settings, "Company info left centered, Logo right")).append("</option>")
                        .append("<option value=\"1\" ").append((srs.getInt("PrintHeaderStyle") == 1) ? " selected" : "").append(" >").append(AppHelper.translate(settings, "Company info right centered, Logo left")).append("</option>")
                        .append("<option value=\"2\" ").append((srs.getInt("PrintHeaderStyle") == 2) ? " selected" : "").append(" >").append(AppHelper.translate(settings, "Big Logo left, Company info right and small,Transaction Title under ")).append("</option>")
                        .append("<option value=\"3\" ").append((srs.getInt("PrintHeaderStyle") == 3) ? " selected" : "").append(" >").append(AppHelper.translate(settings, "Big Logo right, Company info left and small,Transaction Title under ")).append("</option>")

                        .append("<option value=\"4\" ").append((srs.getInt("PrintHeaderStyle") == 4) ? " selected" : "").append(" >").append(AppHelper.translate(settings, "Transaction Title right, Big Logo left, Company info left and small ")).append("</option>")
                        .append("<option value=\"5\" ").append((srs.getInt("PrintHeaderStyle") == 5) ? " selected" : "").append(" >").append(AppHelper.translate(settings, "Transaction Title left, Big Logo right, Company info right and small")).append("</option>")
                        .append("    </select>").toString()
                );


                // The logo, name, location-name, location-specific and watermark toggles all sit
                // inside the header-options panel, which is closed after the watermark toggle.
                // They are hidden while PrintHeader is 0 but still submitted and saved.
                AppHelper.appendToggleCheckbox(sb, settings, "PrintCompanyLogo", "1", "0", srs.getInt("PrintCompanyLogo") == 1, "Print " + settings.getCompanyLabel() + " logo", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "PrintCompanyName", "1", "0", srs.getInt("PrintCompanyName") == 1, "Print " + settings.getCompanyLabel() + " name", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "PrintLocationNameAsCompanyName", "1", "0", srs.getInt("PrintLocationNameAsCompanyName") == 1, "Print " + settings.getOfficeLocationLabel() + " name as " + settings.getCompanyLabel() + " name", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "PrintLocationSpecific", "1", "0", srs.getInt("PrintLocationSpecific") == 1, "Print " + settings.getOfficeLocationLabel() + " specific information", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "PrintWaterMark", "1", "0", srs.getInt("PrintWaterMark") == 1, "Print " + settings.getCompanyLabel() + " name as background watermark", null, new String[0]);
                WebUtils.appendString(sb, "</div>");


                AppHelper.appendToggleCheckbox(sb, settings, "ArabicOnPrintouts", "1", "0", srs.getInt("ArabicOnPrintouts") == 1, "Transaction Printouts, show  ARABIC inscriptions", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "ShowCustomerInfoOnPrintout", "1", "0", srs.getInt("ShowCustomerInfoOnPrintout") == 1, "Transaction Printouts, show  " + settings.getCustomerLabel() + "'s Information", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "ShowCustomerBalanceOnPrintout", "1", "0", srs.getInt("ShowCustomerBalanceOnPrintout") == 1, "Transaction Printouts, show  " + settings.getCustomerLabel() + "'s Current Balance", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "ShowCustomerBalanceBFCDOnPrintout", "1", "0", srs.getInt("ShowCustomerBalanceBFCDOnPrintout") == 1, "Transaction Printouts, show " + settings.getCustomerLabel() + "'s Balance Brought Forward/Carried Down", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "ShowCASH_CREDITonInvoice", "1", "0", srs.getInt("ShowCASH_CREDITonInvoice") == 1, "" + settings.getInvoiceLabel() + " Printouts, add  CASH or CREDIT  to " + settings.getInvoiceLabel() + " Title", null, new String[0]);


                AppHelper.appendToggleCheckbox(sb, settings, "InvoicePrintWareHouse", "1", "0", srs.getInt("InvoicePrintWareHouse") == 1, "" + settings.getInvoiceLabel() + " Printout, print the " + settings.getWareHouseLabel() + " column", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "ShowProductsDescInInv", "1", "0", srs.getInt("ShowProductsDescInInv") == 1, "Show Product/" + settings.getServiceLabel() + " full description in " + settings.getInvoiceLabel() + " print-outs", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "ShowProductsImageInInv", "1", "0", srs.getInt("ShowProductsImageInInv") == 1, "Show Product/" + settings.getServiceLabel() + " image in " + settings.getInvoiceLabel() + " print-outs", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "LogShowReopenedPrintouts", "1", "0", srs.getInt("LogShowReopenedPrintouts") == 1, "Log and Show Re-Opened Transaction Printouts", null, new String[0]);

                // The authenticity toggle shows or hides the barcode-type panel below. That panel
                // starts hidden when the stored flag is 0.
                AppHelper.appendToggleCheckbox(sb, settings, "PrintedTransactionAuthenticity", "1", "0", srs.getInt("PrintedTransactionAuthenticity") == 1, "Printout Authenticity Verification System", "toggleDiv('" + surl + "BARCODEdiv')", new String[0]);
                str = srs.getString("PrintedTransactionAuthenticityBCode");

                WebUtils.appendString(sb, "<div id=\"" + surl + "BARCODEdiv\" style=\"" + ((srs.getInt("PrintedTransactionAuthenticity") == 0) ? "display:none;" : "") + "\" >");
                // The stored barcode type is matched case-insensitively against the four offered
                // types. Because a blank type is never written, the last chosen type survives
                // while the feature is switched off.
                AppHelper.writeFormGroup(sb, settings, AppHelper.translate(settings, "Printout authenticity verification BARCODE type"),
                        new StringBuilder()
                                .append("<select class=\"form-control\" name=\"PrintedTransactionAuthenticityBCode\" > \t\t\t\t<option value=\"QR\" ").append((str.equalsIgnoreCase("QR") ? " selected " : "")).append(">").append(AppHelper.translate(settings, "QR Code")).append("</option>")
                                .append("\t\t\t\t<option value=\"Code128\" ").append((str.equalsIgnoreCase("Code128") ? " selected " : "")).append(">").append(AppHelper.translate(settings, "Code128")).append("</option>")
                                .append("\t\t\t\t<option value=\"Code128A\" ").append((str.equalsIgnoreCase("Code128A") ? " selected " : "")).append(">").append(AppHelper.translate(settings, "Code128A")).append("</option>")
                                .append("\t\t\t\t<option value=\"Code128B\" ").append((str.equalsIgnoreCase("Code128B") ? " selected " : "")).append(">").append(AppHelper.translate(settings, "Code128B")).append("</option>")
                                .append("</select> ")
                                .toString()
                );

                WebUtils.appendString(sb, "</div>");

                // The footer and generic page-footer texts are HTML-editable. Both are written on
                // save only when non-blank.
                AppHelper.appendTextArea(sb, settings, "FooterMessage", srs.getString("FooterMessage"), settings.getCustomerLabel() + "'s " + AppHelper.translate(settings, "Transaction Footer Message"), "htmleditable", false, new String[]{"rows", "3"});

                AppHelper.appendTextArea(sb, settings, "GenericFooterMessage", srs.getString("GenericFooterMessage"), AppHelper.translate(settings, "Printout Page Footer Content"), "htmleditable", false, new String[]{"rows", "3"});

                // Closes the Printing tab and opens the "Others" tab, whose link sits last in the
                // tab bar.
                WebUtils.appendString(sb, "</div><div id=\"" + surl + "tab8\" class=\"tab-pane\">   \n");

                AppHelper.appendToggleCheckbox(sb, settings, "ExpenseAutoApproved", "1", "0", srs.getInt("ExpenseAutoApproved") == 1, "Expenses are automatically approved", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "PVoucherAutoApproved", "1", "0", srs.getInt("PVoucherAutoApproved") == 1, "Payment Vouchers are automatically approved", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "BankLodgementAutoApproved", "1", "0", srs.getInt("BankLodgementAutoApproved") == 1, "Bank Lodgements are automatically approved", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "UseDefaultRegisteredSupplier", "1", "0", srs.getInt("UseDefaultRegisteredSupplier") == 1, "Show Default Registered " + settings.getSupplierLabel() + " During Transactions", null, new String[0]);


                AppHelper.appendToggleCheckbox(sb, settings, "EnforceSupplierCreditLimitation", "1", "0", srs.getInt("EnforceSupplierCreditLimitation") == 1, "Enforce " + settings.getSupplierLabel() + "s Credit Limitation During Transactions", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "SupplierJournalAutoExpense", "1", "0", srs.getInt("SupplierJournalAutoExpense") == 1, "Always register expenditure when writing " + settings.getSupplierLabel() + "s DEBIT journal", null, new String[0]);

                // These stock-related toggles depend on the session's own business flags, not on
                // the row being edited. They appear only when the current session buys and sells
                // or produces products. When they are absent, the save still writes StockExpires,
                // BarcodeScanner, UseInvoiceVerificationApp and StockTransferApproval.
                if (settings.getBuySellProducts() == 1 || settings.getProduceProducts() == 1) {
                    AppHelper.appendToggleCheckbox(sb, settings, "StockExpires", "1", "0", srs.getInt("StockExpires") == 1, "Products/Stocks Can Expire", null, new String[0]);

                    AppHelper.appendToggleCheckbox(sb, settings, "BarcodeScanner", "1", "0", srs.getInt("BarcodeScanner") == 1, "Use BarCode Scanner", null, new String[0]);

                    AppHelper.appendToggleCheckbox(sb, settings, "UseInvoiceVerificationApp", "1", "0", srs.getInt("UseInvoiceVerificationApp") == 1, "Use " + settings.getInvoiceLabel() + " Verification App", null, new String[0]);

                    AppHelper.appendToggleCheckbox(sb, settings, "StockTransferApproval", "1", "0", srs.getInt("StockTransferApproval") == 1, "Stock Transfer Requires Receivers Approval", null, new String[0]);
                }

                // Closes the Others tab and opens the E-Mail tab.
                WebUtils.appendString(sb, "\n</div>    <div id=\"" + surl + "tab5\" class=\"tab-pane\">   \n");
                AppHelper.appendToggleCheckbox(sb, settings, "MailEnabled", "1", "0", srs.getInt("MailEnabled") == 1, "Allow Mail Sending", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "EmailSupplierTransaction", "1", "0", srs.getInt("EmailSupplierTransaction") == 1, "Instantly send " + settings.getSupplierLabel() + " Transaction Printouts via Email", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "EmailCustomerTransaction", "1", "0", srs.getInt("EmailCustomerTransaction") == 1, "Instantly send " + settings.getCustomerLabel() + " Transaction Printouts via Email", null, new String[0]);

                // One setting controls both supplier and customer transaction mails: 1 sends a PDF
                // attachment, 0 puts the HTML in the mail body.
                AppHelper.writeFormGroup(sb, settings, settings.getSupplierLabel() + "/" + settings.getCustomerLabel() + " "+AppHelper.translate(settings, "Transaction Email content format"),
                        new StringBuilder()
                                .append("<select class=\"form-control\" name=\"EmailCustomerTransactionPDF\" ><option value=\"1\"").append((srs.getInt("EmailCustomerTransactionPDF") == 1 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "PDF attachment")).append("</option>")
                                .append("<option value=\"0\"").append((srs.getInt("EmailCustomerTransactionPDF") == 0 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "HTML in mail body")).append("</option>")
                                .append("    </select>")
                                .toString());
                // The provider select shows the host, port, password and SSL group only for value
                // 0, Custom Mail Host. Option 5 is listed only when AppHelper.isWeb is true.
                // Selecting it lets the save skip the host requirement.
                AppHelper.writeFormGroup(sb, settings, AppHelper.translate(settings, "Mail Service Provider"), new StringBuilder()
                        .append("<select class=\"form-control\" name=\"MailProvider\" onchange=\" if(this.value=='0') $('#").append(surl).append("othermailproviders').show(); else $('#").append(surl).append("othermailproviders').hide(); \" > ")
                        .append("    <option value=\"0\" ").append((srs.getInt("MailProvider") == 0 ? " selected" : "")).append(" >").append(AppHelper.translate(settings, "Custom Mail Host")).append("</option> ")
                        .append((AppHelper.isWeb ? "     <option value=\"5\" " + (srs.getInt("MailProvider") == 5 ? " selected" : "") + " >" + AppHelper.translate(settings, "ERPREV Mail Service ") + "</option> " : ""))
                        .append("</select> ").toString());
                AppHelper.writeEmailInput(sb, settings, "MailUserName", srs.getString("MailUserName"), AppHelper.translate(settings, "Mail Username(Reply-To Address)"));
                // The custom-host group starts hidden only on web installations with a non-zero
                // provider. Elsewhere it is shown regardless of the stored provider.
                WebUtils.appendString(sb, "    <div id=\"" + surl + "othermailproviders\" style=\"");
                if (AppHelper.isWeb && srs.getInt("MailProvider") > 0) {
                    WebUtils.appendString(sb, "display:none");
                }
                WebUtils.appendString(sb, "\"> ");
                // The password box is always rendered empty, so the stored password is never sent
                // back to the browser. Leaving it blank on save keeps the stored password.
                AppHelper.appendTextInput(sb, settings, "MailPassword", "", AppHelper.translate(settings, "Mail Password"));
                AppHelper.writeDomainInputRequired(sb, settings, "MailHost", srs.getString("MailHost"), AppHelper.translate(settings, "Mail Host"), false);
                AppHelper.appendTextInput(sb, settings, "MailPort", srs.getString("MailPort"), AppHelper.translate(settings, "Mail Port"));
                // MailUseSSL takes 0 for none, 1 for SSL/TLS and 2 for STARTTLS, the same numbers
                // that are stored back.
                AppHelper.writeSelectFormGroup(sb, settings, "MailUseSSL", srs.getString("MailUseSSL"), "Mail server requires SSL/TLS connection", false, "0,1,2", "None,SSL/TLS,STARTTLS", new String[0]);
                WebUtils.appendString(sb, "\n</div> \n");

                // BCC copies go to the MailUserName address entered above, which the save requires
                // whenever mail is enabled.
                AppHelper.appendToggleCheckbox(sb, settings, "BCCAllMailToUserName", "1", "0", srs.getInt("BCCAllMailToUserName") == 1, "BCC All Sent Mails to the Mail-Username specified above", null, new String[0]);

                // Closes the E-Mail tab and opens the SMS tab.
                WebUtils.appendString(sb, "\n</div>    <div id=\"" + surl + "tab9\" class=\"tab-pane\">   \n");
                AppHelper.appendToggleCheckbox(sb, settings, "SMSEnabled", "1", "0", srs.getInt("SMSEnabled") == 1, "Allow Sending of SMS", null, new String[0]);
                // The sender name is capped at 11 characters in the browser.
                AppHelper.appendTextInputMaxLength(sb, settings, "SMSSender", srs.getString("SMSSender"), AppHelper.translate(settings, "Sender Name/Title"), 11);

                // The callout explains the SMS URL template. The placeholders [MOBILE], [SENDER]
                // and [MESSAGE] mark where each value goes in the stored URL.
                WebUtils.appendString(sb, new StringBuilder()
                        .append("<div class='callout callout-info '>")
                        .append(AppHelper.translate(settings, "The part where the Mobile Number would be should be replaced with")).append(" [MOBILE]").append("<br/>")
                        .append(AppHelper.translate(settings, "The part where the Sender would be should be replaced with")).append(" [SENDER]").append("<br/>")
                        .append(AppHelper.translate(settings, "The part where the Message would be should be replaced with")).append(" [MESSAGE] ")
                        .append("<br/>eg http://thesmsapiurl.com/sms?username=username&password=password&mobile=[MOBILE]&sender=[SENDER]&message=[MESSAGE]")
                        .append("</div>")
                        .toString());

                // The API URL textarea shows the stored template, and the save branch escapes it
                // before writing.
                AppHelper.appendTextArea(sb, settings, "SMSAPIURL", srs.getString("SMSAPIURL"), AppHelper.translate(settings, "SMS API"), null, false, new String[]{"rows", "4"});

                AppHelper.appendToggleCheckbox(sb, settings, "SMSCustomerTransaction", "1", "0", srs.getInt("SMSCustomerTransaction") == 1, "Instantly send " + settings.getCustomerLabel() + " Transaction status via SMS", null, new String[0]);

                WebUtils.appendString(sb, new StringBuilder()
                        .append("\n<div class='callout callout-info'>")
                        .append(AppHelper.translate(settings, "You can use the following insert-parameters to construct the message")).append(": <br/>")
                        .append("[CONTACTNAME], [TRANSACTIONTYPE], [TRANSACTIONID], [AMOUNT], [CUSTOMERID], [DESCRIPTION], [AMOUNTPAID], [CURRENTBALANCE]")
                        .append("</div>")
                        .toString());
                // Four alert templates cover registered-customer invoices, walk-in invoices,
                // receipts and fund notes. They use the bracketed insert-parameters listed in the
                // callout above, and each is saved only when its getAttrString value is as
                // submitted.
                AppHelper.appendTextArea(sb, settings, "SMSInvoice", srs.getString("SMSInvoice"), AppHelper.translate(settings, "Registered") + " " + settings.getCustomerLabel() + "'s " + settings.getInvoiceLabel() + " " + AppHelper.translate(settings, "transaction alert message"), null, false, new String[]{"rows", "3"});
                AppHelper.appendTextArea(sb, settings, "SMSInvoiceW", srs.getString("SMSInvoiceW"), AppHelper.translate(settings, "Walkin") + " " + settings.getCustomerLabel() + "'s " + settings.getInvoiceLabel() + " " + AppHelper.translate(settings, "transaction alert message"), null, false, new String[]{"rows", "3"});
                AppHelper.appendTextArea(sb, settings, "SMSReceipt", srs.getString("SMSReceipt"), AppHelper.translate(settings, "Payment Receipt") + " " + AppHelper.translate(settings, "transaction alert message"), null, false, new String[]{"rows", "3"});
                AppHelper.appendTextArea(sb, settings, "SMSFundNote", srs.getString("SMSFundNote"), settings.getFundNoteLabel() + " " + AppHelper.translate(settings, "transaction alert message"), null, false, new String[]{"rows", "3"});

                ////        REVERSALS
                WebUtils.appendString(sb, new StringBuilder()
                        .append("</div><div id=\"").append(surl).append("tab6\" class=\"tab-pane\"> ")
                        .append("<div class='callout callout-info center'>")
                        .append(AppHelper.translate(settings, "NOTE: You can enter 0 to completely disable Revertion/Cancellation/Editing/Deletion  where applicable"))
                        .append("</div>")
                        .toString());

                // Each reversal and edit window is entered in days, capped at 2000 by the input.
                // The callout above notes that 0 disables the action.
                AppHelper.writeIntegerInputMax(sb, settings, "InvoiceRevertionLimit", srs.getString("InvoiceRevertionLimit"), AppHelper.translate(settings, "Days after which an " + settings.getInvoiceLabel() + "/" + settings.getQuotationLabel() + " cannot be Reverted/Canceled"), 2000);

                AppHelper.writeIntegerInputMax(sb, settings, "ReceiptRevertionLimit", srs.getString("ReceiptRevertionLimit"), AppHelper.translate(settings, "Days after which a Payment Receipt  cannot be Reverted/Canceled"), 2000);

                AppHelper.writeIntegerInputMax(sb, settings, "JournalRevertionLimit", srs.getString("JournalRevertionLimit"), AppHelper.translate(settings, "Days after which a " + settings.getFundNoteLabel() + " Transaction  cannot be Reverted/Canceled"), 2000);

                AppHelper.writeIntegerInputMax(sb, settings, "ExpenseEditLimit", srs.getString("ExpenseEditLimit"), AppHelper.translate(settings, "Days after which an Expense/Payment-Voucher record  cannot be Edited/Deleted"), 2000);

                AppHelper.writeIntegerInputMax(sb, settings, "StockIntakeEditLimit", srs.getString("StockIntakeEditLimit"), AppHelper.translate(settings, "Days after which a Stock-Intake/Transfers/Adjustment Record   cannot be Edited/Deleted"), 2000);
                AppHelper.writeIntegerInputMax(sb, settings, "BankTransRevertionLimit", srs.getString("BankTransRevertionLimit"), AppHelper.translate(settings, "Days after which Bank Lodgements/Withdrawals   cannot be Edited/Deleted"), 2000);


                // Closes the Reversals tab and opens the tab titled with the session's sales
                // label.
                WebUtils.appendString(sb, "</div><div id=\"" + surl + "tab7\" class=\"tab-pane\"> ");

                // Service-related toggles appear according to the session's RenderServices,
                // UseRawMaterials and UseProductAsMaterial flags, not according to the row being
                // edited. The save branch writes all three columns regardless.
                if (settings.getRenderServices() == 1) {
                    AppHelper.appendToggleCheckbox(sb, settings, "TrackServiceParticipants", "1", "0", srs.getInt("TrackServiceParticipants") == 1, "Track " + settings.getStaffLabel() + " participation in rendered " + settings.getServiceLabel() + "(s)", null, new String[0]);
                }

                if (settings.getUseRawMaterials() == 1 && settings.getRenderServices() == 1) {
                    AppHelper.appendToggleCheckbox(sb, settings, "MaterialUsageRenderedService", "1", "0", srs.getInt("MaterialUsageRenderedService") == 1, "Auto register " + settings.getMaterialLabel() + " usage for rendered " + settings.getServiceLabel() + "(s)", null, new String[0]);
                }
                if (settings.getUseProductAsMaterial() == 1 && settings.getRenderServices() == 1) {
                    AppHelper.appendToggleCheckbox(sb, settings, "ProductUsageRenderedService", "1", "0", srs.getInt("ProductUsageRenderedService") == 1, "Auto register " + settings.getProductLabel() + " usage for rendered " + settings.getServiceLabel() + "(s)", null, new String[0]);
                }

                AppHelper.appendToggleCheckbox(sb, settings, "EnforceCreditLimitation", "1", "0", srs.getInt("EnforceCreditLimitation") == 1, "Enforce Registered " + settings.getCustomerLabel() + "s Credit Limitation During Transactions", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "CustomerMobileNumberCompulsory", "1", "0", srs.getInt("CustomerMobileNumberCompulsory") == 1, "" + settings.getCustomerLabel() + " Mobile Number is compulsory", null, new String[0]);
                AppHelper.appendToggleCheckbox(sb, settings, "UniqueMobileNumbers", "1", "0", srs.getInt("UniqueMobileNumbers") == 1, "" + settings.getCustomerLabel() + " Mobile Numbers should be unique", null, new String[0]);
                // The mobile length input accepts any integer here. The save branch caps it at 15,
                // and 0 means no fixed length.
                AppHelper.writeIntegerInput(sb, settings, "MobileNumberLength", srs.getString("MobileNumberLength"), AppHelper.translate(settings, "Mobile Number Fixed Length ( enter 0 to ignore )"));

                AppHelper.appendToggleCheckbox(sb, settings, "CustomerEmailCompulsory", "1", "0", srs.getInt("CustomerEmailCompulsory") == 1, "" + settings.getCustomerLabel() + " E-Mail is compulsory", null, new String[0]);
                AppHelper.appendToggleCheckbox(sb, settings, "UniqueCustomerEmails", "1", "0", srs.getInt("UniqueCustomerEmails") == 1, "" + settings.getCustomerLabel() + " E-Mail should be unique", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "CustomerCoyNameUse", "1", "0", srs.getInt("CustomerCoyNameUse") == 1, "Allow use of " + settings.getCustomerLabel() + " " + settings.getCompanyNameLabel() + "", null, new String[0]);
                AppHelper.appendToggleCheckbox(sb, settings, "CustomerCoyNameCompulsory", "1", "0", srs.getInt("CustomerCoyNameCompulsory") == 1, "" + settings.getCustomerLabel() + " " + settings.getCompanyNameLabel() + " is compulsory", null, new String[0]);
                AppHelper.appendToggleCheckbox(sb, settings, "UniqueCustomerCoyName", "1", "0", srs.getInt("UniqueCustomerCoyName") == 1, "" + settings.getCustomerLabel() + " " + settings.getCompanyNameLabel() + " should be unique", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "UseDefaultRegisteredCustomer", "1", "0", srs.getInt("UseDefaultRegisteredCustomer") == 1, "Show Default Registered " + settings.getCustomerLabel() + " During Transactions", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "UseWalkinCustomer", "1", "0", srs.getInt("UseWalkinCustomer") == 1, "Allow use of Walkin-" + settings.getCustomerLabel() + " During Transactions", null, new String[0]);


                AppHelper.appendToggleCheckbox(sb, settings, "AllowAddNotesToInvoiceItems", "1", "0", srs.getInt("AllowAddNotesToInvoiceItems") == 1, "Allow additional notes in " + settings.getInvoiceLabel() + " items", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "CustomersCanProdSpecDiscRate", "1", "0", srs.getInt("CustomersCanProdSpecDiscRate") == 1, "" + settings.getCustomerLabel() + "s  can get  Specific  Price-Rates for " + settings.getProductLabel() + "(s)/" + settings.getServiceLabel() + "(s)", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "AllowDiscountPriceLevels", "1", "0", srs.getInt("AllowDiscountPriceLevels") == 1, "Allow " + settings.getCustomerLabel() + " Price Level Reduction Switching", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "AllowRCustomerPrice", "1", "0", srs.getInt("AllowRCustomerPrice") == 1, "Allow Registered-" + settings.getCustomerLabel() + "'s Selling Price", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "AllowWholeSalePriceSwitching", "1", "0", srs.getInt("AllowWholeSalePriceSwitching") == 1, "Allow Whole Sale Price Switching", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "AllowSellingPriceVariation", "1", "0", srs.getInt("AllowSellingPriceVariation") == 1, "Allow Selling Price Variations", null, new String[0]);

                if (settings.getBuySellProducts() == 1 || settings.getProduceProducts() == 1) {
                    AppHelper.appendToggleCheckbox(sb, settings, "CheckPreventSellingBelowCost", "1", "0", srs.getInt("CheckPreventSellingBelowCost") == 1, "Check/Prevent Selling below Cost Price", null, new String[0]);
                }

                // Auto-calculated prices offer two stored modes: 0 for whole numbers only and 2
                // for fractions allowed.
                AppHelper.writeFormGroup(sb, settings, AppHelper.translate(settings, "Auto Calculated Price Mode"),
                        new StringBuilder()
                                .append("<select class=\"form-control\" name=\"AutoPriceDPlaces\" ><option value=\"0\"").append((srs.getInt("AutoPriceDPlaces") == 0) ? " selected" : "").append(" >").append(AppHelper.translate(settings, "Whole number only")).append("</option>")
                                .append("<option value=\"2\"").append((srs.getInt("AutoPriceDPlaces") == 2) ? " selected" : "").append(" >").append(AppHelper.translate(settings, "Fraction Allowed")).append("</option>")
                                .append("    </select>")
                                .toString()
                );


                // These three toggles share the same business-type condition as the stock toggles.
                // When they are absent, the save still writes BuyNXqtyGetNFree,
                // InvoicedItemsNeedWHMApproval and ShowOnlyStockAvailableInInvoicing if hasValue
                // accepts what getAbsIntParam returns.
                if (settings.getBuySellProducts() == 1 || settings.getProduceProducts() == 1) {
                    AppHelper.appendToggleCheckbox(sb, settings, "BuyNXqtyGetNFree", "1", "0", srs.getInt("BuyNXqtyGetNFree") == 1, "" + settings.getCustomerLabel() + "'s can get FREE qty of certain products when they buy certain qty", null, new String[0]);

                    AppHelper.appendToggleCheckbox(sb, settings, "InvoicedItemsNeedWHMApproval", "1", "0", srs.getInt("InvoicedItemsNeedWHMApproval") == 1, "Allow " + settings.getWareHouseLabel() + "-Manager's approval of collected " + settings.getInvoiceLabel() + " items", null, new String[0]);

                    AppHelper.appendToggleCheckbox(sb, settings, "ShowOnlyStockAvailableInInvoicing", "1", "0", srs.getInt("ShowOnlyStockAvailableInInvoicing") == 1, "Show only items available in stock during " + settings.getInvoiceLabel() + " writing", null, new String[0]);
                }
                AppHelper.appendToggleCheckbox(sb, settings, "InvoicedItemsAutoSupplied", "1", "0", srs.getInt("InvoicedItemsAutoSupplied") == 1, "" + settings.getInvoiceLabel() + " items/" + settings.getServiceLabel() + " are supplied/rendered instantly on purchase", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "UseVisualInvoicing", "1", "0", srs.getInt("UseVisualInvoicing") == 1, "Allow use of Touch-Only Invoicing Interface", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "CustomersMakePaymentsDuringInvoicing", "1", "0", srs.getInt("CustomersMakePaymentsDuringInvoicing") == 1, "" + settings.getCustomerLabel() + "s pay during " + settings.getInvoiceLabel() + " writing", null, new String[0]);

                // The default payment method is stored as 1 for Bank/POS or 0 for Cash. A stored
                // value other than these selects none.
                AppHelper.writeFormGroup(sb, settings, AppHelper.translate(settings, "Default Payment Method"),
                        new StringBuilder()
                                .append("<select class=\"form-control\" name=\"DefaultPaymentMethod\" ><option value=\"1\"").append((srs.getInt("DefaultPaymentMethod") == 1 ? " selected " : "")).append("  >").append(AppHelper.translate(settings, "Bank/POS")).append("</option>")
                                .append("<option value=\"0\"").append((srs.getInt("DefaultPaymentMethod") == 0 ? " selected " : "")).append("  >").append(AppHelper.translate(settings, "Cash")).append("</option>")
                                .append("</select>").toString()
                );

                AppHelper.appendToggleCheckbox(sb, settings, "UniqueBankRefNo", "1", "0", srs.getInt("UniqueBankRefNo") == 1, "RefNo of Bank Payments should be unique", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "RegCustomerPaysComplete", "1", "0", srs.getInt("RegCustomerPaysComplete") == 1, "Registered " + settings.getCustomerLabel() + "s usually pay completely during " + settings.getInvoiceLabel() + " writing", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "CreditInvoiceAuthorization", "1", "0", srs.getInt("CreditInvoiceAuthorization") == 1, "Credit " + settings.getInvoiceLabel() + " Requires Authorization", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "TreatOverPaymentAsChange", "1", "0", srs.getInt("TreatOverPaymentAsChange") == 1, "Treat Cash Overpayment as change during " + settings.getInvoiceLabel() + " writing", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "CustomersCanGetDiscountDuringInvoicing", "1", "0", srs.getInt("CustomersCanGetDiscountDuringInvoicing") == 1, "" + settings.getCustomerLabel() + "s can get DISCOUNT during " + settings.getInvoiceLabel() + " writing", "toggleDiv('" + surl + "discountoptions')", new String[0]);

                // The discount panel holds the direct-entry, item-discount, printout and
                // special-discount toggles. It is not closed until after the loyalty panel, so the
                // loyalty settings are nested inside it and hidden whenever discounts are off.
                WebUtils.appendString(sb, "<div id=\"" + surl + "discountoptions\"  style=\"border: 1px solid #ccc; " + ((srs.getInt("CustomersCanGetDiscountDuringInvoicing") == 0) ? "display:none;" : "") + "\">");
                AppHelper.appendToggleCheckbox(sb, settings, "DirectDiscountEntryAllowed", "1", "0", srs.getInt("DirectDiscountEntryAllowed") == 1, "Allow " + settings.getUserLabel() + "s enter DISCOUNT-amount directly during " + settings.getInvoiceLabel() + " writing", null, new String[0]);
                AppHelper.appendToggleCheckbox(sb, settings, "AllowItemDiscountsOnWrite", "1", "0", srs.getInt("AllowItemDiscountsOnWrite") == 1, "Allow items specific discount  during " + settings.getInvoiceLabel() + "/" + settings.getQuotationLabel() + " writing", null, new String[0]);
                AppHelper.appendToggleCheckbox(sb, settings, "ShowItemDiscountsOnPrintout", "1", "0", srs.getInt("ShowItemDiscountsOnPrintout") == 1, "Show items discount amount/percentage on " + settings.getInvoiceLabel() + "/" + settings.getQuotationLabel() + " print page", null, new String[0]);
                AppHelper.appendToggleCheckbox(sb, settings, "SpecialDiscountAllowed", "1", "0", srs.getInt("SpecialDiscountAllowed") == 1, "Allow Special-Admin-Controlled Auto Discounts", null, new String[0]);

                AppHelper.appendToggleCheckbox(sb, settings, "PointAccuSystem", "1", "0", srs.getInt("PointAccuSystem") == 1, "Use the Loyalty Points-Accumulation-Discount system", "toggleDiv('" + surl + "pointdiv')", new String[0]);

                // The loyalty panel starts hidden when PointAccuSystem is 0, and the toggle's
                // toggleDiv flips it.
                WebUtils.appendString(sb, "<div id=\"" + surl + "pointdiv\"  style=\"" + ((srs.getInt("PointAccuSystem") == 0) ? "display:none;" : "") + "\">");

                // A hidden input named InvoiceToPointRate carries the stored "left=right" string,
                // and two visible boxes show its halves. Either box's onchange rewrites the hidden
                // value as box0 + '=' + box1. For example, boxes 100 and 1 submit "100=1". The
                // second half is read with split("=", -1), so a stored "100=" still yields an
                // empty second part instead of too short an array. The stored value must contain
                // '='.
                AppHelper.writeFormGroup(sb, settings, "" + settings.getInvoiceLabel() + "-Amount To Points Rate",
                        new StringBuilder()
                                .append("<div class=\"form-group\"><input id=\"").append(surl).append("InvoiceToPointRate\" name=\"InvoiceToPointRate\" type=\"hidden\" value=\"").append(srs.getString("InvoiceToPointRate")).append("\"/>")
                                .append(settings.getCurrencyHtmlEntity()).append("<input class=\"form-control2\" id=\"").append(surl).append("InvoiceToPointRate0\"  type=\"text\" size=\"5\"  value=\"").append(srs.getString("InvoiceToPointRate").split("=")[0]).append("\" onchange=\"$$('").append(surl).append("InvoiceToPointRate').value=$$$('").append(surl).append("InvoiceToPointRate0')+'='+$$$('").append(surl).append("InvoiceToPointRate1')\"/>").append("=")
                                .append("<input class=\"form-control2\" id=\"").append(surl).append("InvoiceToPointRate1\"  type=\"text\" size=\"5\"  value=\"").append(srs.getString("InvoiceToPointRate").split("=", -1)[1]).append("\" onchange=\"$$('").append(surl).append("InvoiceToPointRate').value=$$$('").append(surl).append("InvoiceToPointRate0')+'='+$$$('").append(surl).append("InvoiceToPointRate1')\" />Point(s)")
                                .append("</div>").toString()
                );
                // Uses the same hidden-input arrangement for points to discount. For example,
                // boxes 1 and 10 submit "1=10": one point is worth 10 of the currency shown by
                // getCurrencyHtmlEntity.
                AppHelper.writeFormGroup(sb, settings, "Points To Discount-Amount Rate",
                        new StringBuilder()
                                .append("<div class=\"form-group\"><input id=\"").append(surl).append("PointToDiscountRate\" name=\"PointToDiscountRate\" type=\"hidden\" value=\"").append(srs.getString("PointToDiscountRate")).append("\"/>")
                                .append("<input class=\"form-control2\" id=\"").append(surl).append("PointToDiscountRate0\"  type=\"text\" size=\"5\"  value=\"").append(srs.getString("PointToDiscountRate").split("=")[0]).append("\" onchange=\"$$('").append(surl).append("PointToDiscountRate').value=$$$('").append(surl).append("PointToDiscountRate0')+'='+$$$('").append(surl).append("PointToDiscountRate1')\"/> Point(s)").append(" = ")
                                .append(settings.getCurrencyHtmlEntity()).append("<input class=\"form-control2\" id=\"").append(surl).append("PointToDiscountRate1\"  type=\"text\" size=\"5\"  value=\"").append(srs.getString("PointToDiscountRate").split("=", -1)[1]).append("\" onchange=\"$$('").append(surl).append("PointToDiscountRate').value=$$$('").append(surl).append("PointToDiscountRate0')+'='+$$$('").append(surl).append("PointToDiscountRate1')\" />Discount")
                                .append("</div>").toString()
                );

                AppHelper.writeIntegerInput(sb, settings, "MinimumPointsRequired", srs.getString("MinimumPointsRequired"), AppHelper.translate(settings, "Minimum points needed before point-based-discount can be given"));

                AppHelper.appendToggleCheckbox(sb, settings, "SendPointsEarnedSMS", "1", "0", srs.getIntOrZero("SendPointsEarnedSMS") == 1, "Send earned/used loyalty-points alert to " + settings.getCustomerLabel() + " via SMS", null, new String[0]);
                AppHelper.appendToggleCheckbox(sb, settings, "SendPointsEarnedEMail", "1", "0", srs.getIntOrZero("SendPointsEarnedEMail") == 1, "Send earned/used loyalty-points alert to  " + settings.getCustomerLabel() + " via E-Mail", null, new String[0]);
                // The callout lists the insert-parameters available to the four loyalty message
                // templates below.
                WebUtils.appendString(sb, new StringBuilder()
                        .append("\n<div class='callout callout-info'>")
                        .append(AppHelper.translate(settings, "You can use the following insert-parameters to construct the message")).append(": <br/>")
                        .append("[CONTACTNAME], [AMOUNT], [NEWPOINTS], [USEDPOINTS], [POINTBALANCE], [POINTBALANCEVALUE] ,[COMPANYNAME]")
                        .append("</div>")
                        .toString());
                AppHelper.appendTextArea(sb, settings, "PointsEarnedSMS", srs.getString("PointsEarnedSMS"), AppHelper.translate(settings, "Points Earned SMS Message"), null, false, new String[]{"rows", "3"});

                AppHelper.appendTextArea(sb, settings, "PointsUsedSMS", srs.getString("PointsUsedSMS"), AppHelper.translate(settings, "Points Used SMS Message"), null, false, new String[]{"rows", "3"});

                AppHelper.appendTextArea(sb, settings, "PointsEarnedEMailSubject", srs.getString("PointsEarnedEMailSubject"), AppHelper.translate(settings, "Points Earned EMail Subject"), null, false, new String[]{"rows", "2"});
                AppHelper.appendTextArea(sb, settings, "PointsEarnedEMail", srs.getString("PointsEarnedEMail"), AppHelper.translate(settings, "Points Earned EMail Message"), "htmleditable", false, new String[]{"rows", "2"});
                AppHelper.appendTextArea(sb, settings, "PointsUsedEMailSubject", srs.getString("PointsUsedEMailSubject"), AppHelper.translate(settings, "Points Used EMail Subject"), null, false, new String[]{"rows", "2"});
                AppHelper.appendTextArea(sb, settings, "PointsUsedEMail", srs.getString("PointsUsedEMail"), AppHelper.translate(settings, "Points Used EMail Message"), "htmleditable", false, new String[]{"rows", "2"});
                // Closes the loyalty panel and then the discount panel that encloses it. The
                // referral settings that follow are back at tab level.
                WebUtils.appendString(sb, "</div></div>");
                //Customer Referral Settings
                AppHelper.appendToggleCheckbox(sb, settings, "CR_Allowed", "1", "0", srs.getInt("CR_Allowed") == 1, "Use " + settings.getCustomerLabel() + "-Referral-Commission System ", "toggleDiv('" + surl + "CustomerRefoptions')", new String[0]);

                // The referral panel starts hidden when CR_Allowed is 0, and the toggle's
                // toggleDiv flips it.
                WebUtils.appendString(sb, "<div id=\"" + surl + "CustomerRefoptions\"  style=\"border: 1px solid #ccc; " + ((srs.getInt("CR_Allowed") == 0) ? "display:none;" : "") + "\">");
                // The commission is free text that may be a direct amount or a percentage. It is
                // stored exactly as entered, through getAttrString.
                AppHelper.appendRequiredTextInput(sb, settings, "CR_Commision", srs.getString("CR_Commision"), AppHelper.translate(settings, "Referral Commission (direct amount or %)"));
                WebUtils.appendAmountInput(sb, settings, "CR_MinimumAmount", srs.getRoundedDouble("CR_MinimumAmount"), settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Minimum " + settings.getInvoiceLabel() + " Amount before commission can be given"), false, surl, new String[0]);

                AppHelper.writeIntegerInput(sb, settings, "CR_MaxFrequency", srs.getString("CR_MaxFrequency"), AppHelper.translate(settings, "Maximum No. of times commission can be given( Enter 0 to ignore )"));
                WebUtils.appendString(sb, "</div>");
                //Gift Voucher Settings
                AppHelper.appendToggleCheckbox(sb, settings, "UseGiftVoucher", "1", "0", srs.getInt("UseGiftVoucher") == 1, "Use " + settings.getCustomerLabel() + "-Gift-Voucher System ", null, new String[0]);
                // Closes the sales tab, the tab-content container and the outer tab wrapper opened
                // with the tab bar.
                WebUtils.appendString(sb, "</div></div></div>");

                // Writes the form's footer for this script, which ends the form opened with the
                // rpMode 5 hidden parameter.
                AppHelper.defaultDataEntryFormFooter(sb, settings, surl);


                // Called once the whole form has been built from the row.
                srs.refreshRows();

                break;
        }

        // Runs for every mode with the same page title: the office-location label between "Edit"
        // and "Specific Preferences". rpMode is passed along, so writeOutput receives the save
        // reply, the form, or an empty body for modes 1 to 3.
        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "Edit") + " "
                        + settings.getOfficeLocationLabel() + " "
                        + AppHelper.translate(settings, "Specific Preferences"), sb, rpMode, false);

    }


    // Backslashes are doubled first and single quotes escaped second. For example, a'b\c becomes
    // a\'b\\c. In the reverse order, the backslash added before the quote would be doubled again,
    // giving a\\'b\\c. A null value is returned as null.
    private static String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // This name matches the @WebServlet name, and the save branch passes it with the last
        // query when logging SQL errors.
        return "Admin_Sett_Pref_Loc";
    }
}
