/*
 * Holds one signed-in user's session state: identity and access rights from a staff row,
 * organisation settings from a system settings row, personal preferences, lookup lists, and the
 * text buffers that a page fills for its output. Each load method copies its row's columns into
 * typed fields and usually also into the settings map under the column name, so getters and
 * getSetting lookups agree. Some loads depend on earlier ones. loadStaffProfile sets deptId before
 * loadDepartmentNames, loadSystemSettings sets currency and multiCurrency before loadCurrencies,
 * and loadUserPreferences can override the display currency and print layouts that
 * loadSystemSettings set. Every access check compares against accessIds, which parseAccessIds
 * builds from the colon-separated access list. The location, department, staff and currency lists
 * are stored at positions derived from their row IDs, so their lookups index rather than search.
 */
package app.session;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.Currency;
import app.error.ExtendedProperties;
import app.error.NameRecord;
import app.error.TaggedValue;
import app.web2.AesCipher;
import app.web2.AppHelper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Per-user session state. Holds authenticated user info, organisation-wide
 * settings (loaded from DB), UI preferences, and transient rendering buffers.
 */
public class SessionSettings {

    /* ── Session / request state ── */

    /**
     * Whether Arabic text is shown on printouts. Default: false.
     */
    public boolean arabicPrintouts = false;
    public boolean printEnabled = false;
    public boolean headlessMode    = false;
    public int     apiResponseFormat   = 3;
    public boolean nestedDispatch = false;
    public String  httpSessionId  = "";
    public String  webappPath   = "";
    public String  loginPassword    = "";
    public int     twoFactorType    = 0;
    public String  twoFactorSecret   = "";
    public boolean twoFactorPending    = false;
    public int     verificationCode    = 0;
    public String  csrfTokenName   = "csrf";
    public String  csrfTokenValue  = "";
    /**
     * loadSystemSettings copies the TZone column into both timeZoneOffset and timeZone, but
     * getTimeZone and getTimeZoneOffset both read timeZoneOffset, so code that writes only the
     * public timeZone field changes neither getter.
     */
    public String  timeZoneOffset  = "+00:00";
    /** Same value as timeZoneOffset (the client's TZone setting). */
    public String  timeZone        = "+00:00";
    public boolean usesAppClient         = false;
    public boolean desktopAppClient     = false;
    public boolean mobileAppClient      = false;
    public boolean smallScreen       = false;
    public String  adminDbName  = null;
    public String  clientDbName = null;
    protected boolean active         = true;
    /* ── Authenticated user identity ── */
    protected int     userId        = 0;
    /**
     * userId (the UID column) and staffId (the StaffID column) are separate keys: isLoggedIn,
     * isUserId and the staff-list position use userId, while getStaffLocationId and
     * getStaffFullName search the staff list by staffId.
     */
    protected int     staffId       = 0;
    /**
     * email is set to an empty string by loadStaffProfile when the row holds the fixed no-email
     * address, so getEmail never returns that marker.
     */
    protected String  email         = "";
    protected String  mobileNumber  = "";
    protected String  firstName;
    protected String  lastName;
    protected String  title;
    protected String  designation;
    protected String  photoUrl;
    /**
     * accessList is the colon-separated form of the user's access ids, e.g. 3:7:12; accessIds
     * holds the parsed ints used by every access check, and accessCsv holds the same ids joined by
     * commas. parseAccessIds keeps the three in step, so any code that changes accessList must
     * call it afterwards.
     */
    protected String  accessList;
    protected String  accessCsv;
    protected int[]   accessIds;
    /**
     * When the staff row leaves them null or empty, loadStaffProfile sets the access window to
     * 00:00:00 through 24:00:00 on days 0,1,2,3,4,5,6; the IP and device lists get no default and
     * may stay null.
     */
    protected String  accessStartTime  = null;
    protected String  accessEndTime    = null;
    protected String  accessDays       = null;
    protected String  accessIps        = null;
    protected String  accessDevices    = null;
    /* ── Location & department ── */
    public String    allowedLocations = null;
    /** The user's allowed locations (same CSV as allowedLocations), for LocationIDs filters. */
    public String    locationIds = null;
    public String    restrictedLocationIds = null;
    public    int[]     allowedLocationIds;
    /**
     * locationId is the current office location. setLocationIdAndName also refreshes
     * officeLocation from the loaded officeLocations list, while setLocationId leaves the old name
     * in place.
     */
    protected int     locationId;
    protected String  officeLocation;
    protected int     deptId;
    protected String  deptName;
    protected int     level;

    /* ── Transient output buffers ── */
    protected String  outputBuffer = null;
    protected String  headerBuffer = null;
    protected String  footerBuffer = null;
    protected String  scriptBuffer = null;
    /**
     * Once markImpersonating sets this flag, no method in this class clears it; canChat refuses
     * chat for as long as it is set.
     */
    protected boolean impersonating = false;
    /* ── Organisation / company profile ── */
    public int     clientId = 0;
    protected String  companyName;
    protected String  companySlogan;
    protected String  legalRegNo;
    protected String  address;
    protected String  country;
    protected String  officePhone;
    protected String  mobilePhone;
    protected String  fax;
    protected String  companyEmail;
    protected String  website;
    protected String  logoPath;
    protected String  cachedImageUrl;   // data URI of the logo
    /* ── PRODUCTS ── */
    protected int renderServices    = 0;
    /**
     * Each product flag holds the 0 or 1 column value from loadSystemSettings; getProductType and
     * getProductTypeCode classify the organisation from renderServices, buySellProducts and
     * produceProducts.
     */
    protected int useRawMaterials   = 0;
    protected int buySellProducts   = 0;
    protected int produceProducts   = 0;
    protected int useProductAsMaterial = 0;
    protected int useHotelRooms     = 0;
    /* ── Branches ── */
    protected int multiCurrency         = 0;
    /**
     * Each of these is 1 when the feature is on. isMultiCurrency decides how loadCurrencies reads
     * its rows, and the multi-office checks combine multiOfficeLocation with the loaded location
     * list.
     */
    protected int multiOfficeLocation   = 0;
    /* ── Printout options ── */
    protected int printCompanyLogo      = 0;
    protected int printCompanyName      = 0;
    protected int printLocationSpecific = 0;
    protected int printWaterMark        = 0;
    protected int logShowReopenedPrintouts = 0;
    /* ── Custom labels ── */
    protected String quotationLabel   = "Quotation";
    protected String staffLabel       = "Staff";
    protected String departmentLabel  = "Dept";
    protected String userLabel        = "User";
    protected String customerLabel    = "Customer";
    protected String contactNameLabel = "Contact Name";
    protected String companyNameLabel = "Company Name";
    protected String websiteLabel;
    protected String serviceLabel   = "Service";
    protected String apptLabel      = "Appointment";
    protected String materialLabel  = "Raw Material";
    protected String productLabel   = "Product";
    protected String fundNoteLabel  = "Note";
    protected String itemCategoryLabel = "Category";
    protected String itemClassLabel    = "Class";
    protected String itemNotesLabel    = "Notes";
    protected String thankYouMessage;
    protected String salesLabel        = "Sales Name";
    protected String invoiceLabel      = "Invoice";
    protected String patronizationLabel = "Patronization";
    protected String companyLabel      = "Company";
    protected String wareHouseLabel   = "WareHouse";
    protected String supplierLabel    = "Supplier";
    protected String intakeLabel      = "Purchase";
    protected String officeLocationLabel = "Office_LocationLabel";
    /* ── Payment, customer and printout settings ── */
    protected int    regCustomerPaysComplete        = 0;
    protected int    customersMakePayments          = 1;
    protected int    defaultPaymentMethod           = 0;
    protected int    customersCanGetDiscount        = 0;
    protected int    customersCanProdSpecDiscRate   = 0;
    protected int    autoPrintAfterTransactions     = 0;
    protected int    invoicePrintWareHouse          = 0;
    protected int    expenseAutoApproved            = 1;
    protected int    payrollMode                    = 0;
    protected int    printedTransactionAuthenticity = 0;
    protected String authenticityBarcodeType        = "CODE128C";
    protected int    useDefaultRegisteredCustomer   = 1;
    /**
     * dateFormat is also stored in the settings map under the key DateFormart. getDateFormat reads
     * the map, so a direct write to this public field is not seen there.
     */
    public    String dateFormat                     = "yyyy-MM-dd";
    protected int    allowWholeSalePriceSwitching   = 0;
    protected int    enforceCreditLimitation        = 0;
    protected int    enforceSupplierCreditLimitation = 0;
    protected int    emailCustomerTransaction       = 0;
    protected int    showCashCreditOnInvoice        = 1;
    protected int    showCustomerInfoOnPrintout     = 1;
    protected int    showCustomerBalanceOnPrintout  = 1;
    protected int    showCustomerBalanceBFCDOnPrintout = 0;
    /* ── Currency ── */
    protected int    currency;
    /**
     * currencyName, currencyWord, currencyWordFraction and currencyHtmlEntity describe the base
     * currency and are filled by loadCurrencyInfo. They are the fallbacks for the name, word and
     * entity lookups when the id is 0 or no currency list is loaded.
     */
    protected String currencyName;
    protected String currencyWord;
    protected String currencyWordFraction;
    protected String currencyHtmlEntity;
    /* ── Print layout IDs ── */
    protected int printLayout           = 0;
    protected int printLayout2          = 0;
    protected int printLayout3          = 0;
    protected int printLayout4          = 0;
    protected int printLayout5          = 0;
    /**
     * The user layouts start at -1, which getPrintLayout through getPrintLayout5 read as "use the
     * organisation's layout"; any other value overrides printLayout through printLayout5.
     */
    protected int userPrintLayout       = -1;
    protected int userPrintLayout2      = -1;
    protected int userPrintLayout3      = -1;
    protected int userPrintLayout4      = -1;
    protected int userPrintLayout5      = -1;
    /* ── Printing / printer settings ── */
    protected int     printHeader           = 1;
    protected float   noPrintHeaderOffset   = (float)2.0;
    protected int     invoicedItemsAutoSupplied   = 1;
    protected int     invoicedItemsNeedWHMApproval = 1;
    protected int     linePrinterFontSize      = 10;
    protected float   linePrinterWidth         = (float)3.0;
    protected float   normalPrinterWidth       = (float)0;
    protected float   normalPrinterHeight      = (float)0;
    protected int     barcodeScanner           = 0;
    protected int     stockExpires             = 0;
    protected int     allowAddNotesToInvoiceItems = 1;
    /** Time limit in minutes for long delete/revert loops. */
    public int maxExecutionMinutes = 2;
    public int maxRevertDays = 730; // upper bound for the edit / revert limits below
    /* ── Transaction edit / revert limits ── */
    protected int invoiceRevertionLimit     = 3;
    protected int receiptRevertionLimit     = 1;
    protected int expenseEditLimit          = 7;
    protected int stockIntakeEditLimit      = 7;
    protected int journalRevertionLimit     = 3;
    protected int bankTransRevertionLimit   = 3;
    /* ── Mail / email settings ── */
    protected int     mailProvider            = 0;
    protected String  mailUserName;
    protected String  mailPassword;
    protected String  mailHost;
    protected int     mailPort                = 25;
    protected int     mailUseSSL              = 0;
    protected int     mailEnabled             = 0;
    protected int     mailByUsersAcctEnabled  = 0;
    protected int     mailDailyReportEnabled  = 0;
    protected int     broadcastAllowed        = 0;
    protected int     useProductsAttributes   = 0;
    protected int     showProductsDescInInv   = 0;
    protected int     useVisualInvoicing      = 0;
    public int     taxEnabled          = 0;
    public float   vatRate             = (float)0.0;
    public float   ctaxRate            = (float)0.0;
    public int     vatInclusive        = 1;
    protected int     smsEnabled              = 0;
    protected String  smsSender           = "";
    protected String  smsApiUrl           = "";
    protected int     smsMultiple           = 0;
    protected int     smsCustomerTransaction = 0;
    /* ── User personalisation ── */
    protected String uiTheme       = "";
    protected String autoLoad;
    protected String dashBoardGadgets;
    /**
     * displayCurrency has two sources. loadSystemSettings sets it to the base currency, and
     * loadUserPreferences replaces it with the user's PCurrency when that is above 0, so the
     * preferences must be loaded after the system settings.
     */
    public int displayCurrency = 0;
    protected String uMailUserName     = "";
    protected String uMailPassword     = "";
    protected int notificationAllowed  = 0;
    protected int notificationTone     = 0;
    /* ── Device / login tracking ── */
    public String  ipAddress      = "";
    public String  deviceInfo     = "";
    public String  browserName     = "";
    /**
     * browserName, browserVersion and osName are derived from deviceInfo only when parseDeviceInfo
     * is called, and they keep these defaults until then.
     */
    public float   browserVersion      = (float)0.0;
    public String  osName   = "";
    public String  deviceTimestamp = "";  // creation time in milliseconds
    public int     geoLocationId     = 0;
    public String  geoCoordinates    = "";
    public String  addressCity    = "";
    public String  isp            = "";   // internet service provider
    /* ── Misc transient ── */
    int     sessionTimeout    = 0;
    public int     autoPriceDPlaces  = 0;
    /** Decimal places for computed prices; same value as autoPriceDPlaces. */
    public int     decimalPlaces     = 0;
    /* ── Data caches (populated from DB after login) ── */
    protected HashMap           settings;
    public ArrayList<String> recentItems = new ArrayList<>();
    /* ── Sub-objects (wired after construction) ── */
    public ExtendedProperties appProperties = null;
    public boolean      singleWindowMode     = false;
    public boolean      appDebugMode     = false;
    public boolean      cacheDynamic      = false;
    /** Printouts offer a "Print-Thermal" link (a thermal printer is reachable from the device). */
    public boolean thermalPrinterAvailable = false;
    /** Printouts put their links on more than one line (small screens). */
    public boolean wrapPrintLinks = false;
    /**
     * printTitles is null until applyPrintTitles fills its 11 slots; loadSystemSettings calls it
     * as its last step.
     */
    public String[]   printTitles  = null;
    public int accessTimeValid = 0;
    public int accessDayValid  = 0;

    public boolean usingDefaultPassword = false;

    public int          warehouseCount  = 0;
    /**
     * The lookup lists stay null until their load methods run, and the accessors treat null as
     * nothing loaded: getLocationName returns the id as text, and the staff lookups return 0 or an
     * empty string.
     */
    public List<TaggedValue>    officeLocations = null;
    public List<String>         departmentNames = null;
    public List<String>         levelNames = null;
    private List<NameRecord> staffList = null;
    /**
     * currencies is filled only in multi-currency mode and is indexed by the currency id itself,
     * not by id-1, matching the currencies.get(id) calls in the per-id currency accessors.
     */
    public List<Currency>   currencies  = null;
    /**
     * Both translation maps are keyed by the hashCode of the lower-cased text. translationCache is
     * used only when language is set and is not en, and translationCacheByHash only when locale is
     * set and is not en. Either map may stay null, which turns that translation path off.
     */
    public Map<Integer, String> translationCache;
    public Map<Integer, String> translationCacheByHash;
    /**
     * loadSystemSettings sets locale from the lang column; nothing in this class sets language.
     */
    public String  language = null;
    public String  locale   = null;
    public ArrayList<String> periodEndDates  = null;
    /* ── Software identity ── */
    public String version      = "3.0";
    public int customerType = 1; // 1 = commerce, 2 = school
    public String build        = "001";
    public String buildMinor   = "3";
    public String appName      = "Application";
    public String appUrl       = "vendor.example";
    public String appUrlPath   = "http://vendor.example/vendor";
    public String appFullName     = appName + " " + version;
    public String copyrightYear = "2022";
    /**
     * queryVersion carries the same version parts as versionString behind a ?__v= query prefix.
     */
    public String queryVersion = "?__v=" + version + "." + build + "." + buildMinor + "_" + customerType;
    public String versionString = version + "." + build + "." + buildMinor + "_" + customerType;
    /**
     * Only loadSettingsRow sets settingsLoaded to true, after it copies a whole row; the other
     * load methods leave it unchanged.
     */
    public boolean settingsLoaded = false;
    protected int sectionId = 0;
    /**
     * The school fields below matter when customerType is 2; loadStudentSettings and
     * loadSchoolSettings fill them, and otherwise they keep these defaults.
     */
    protected String studentLabel  = "Student";
    protected String studentRecordLabel = "Student Records";
    protected int regStudentPaysComplete = 0;
    protected int studentsMakePayments  = 1;
    protected int studentsCanGetDiscount= 0;
    protected int defaultGradeMode   = 1;
    protected int emailStudentTransaction = 0;
    protected int showStudentBalance    = 1;
    protected int smsStudentTransaction = 0;
    protected int resultEditLimit = 30;
    protected int termSequence    = 0;
    protected int sessionSequence = 0;
    protected int currentTerm       = 1;
    protected String termName = "";
    protected String sessionName = "2012/2013";
    protected int currentSessionId = 1;
    protected String subjects;
    /**
     * pendingKey names the image that getCurrentLogoPath resolves; it starts empty and is changed
     * only through setCurrentKey.
     */
    String pendingKey = "";

    public SessionSettings() {
        // deviceTimestamp records the construction time in epoch milliseconds. settings gets an
        // empty map so the getSetting methods work before any load, and translationCache stays
        // null, which keeps findTranslation returning its input unchanged.
        deviceTimestamp = new Date().getTime() + "";
        translationCache = null;
        settings = new HashMap();
    }

    /* ── Simple accessors ── */
    public int getSessionTimeout() {
        // A SessionTimeOut of 0 or less, including the 0 stored when the column is null, falls
        // back to 15.
        if (sessionTimeout > 0) return sessionTimeout;
        return 15;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void removeSetting(String key) {
        // remove runs only for a key that exists, so removing a missing key does nothing.
        if (settings.containsKey(key)) settings.remove(key);
    }

    public Object getSetting(String key) {
        // Returns the stored object as it is, which can be an Integer, a Float or a String
        // depending on which loader wrote it, and null for a missing key.
        return settings.containsKey(key) ? settings.get(key) : null;
    }

    public String getSettingString(String key) {
        // A missing key and a key mapped to null both give the empty string; any other value is
        // turned into text with toString, e.g. Integer 5 becomes "5".
        return settings.get(key) != null ? settings.get(key).toString() : "";
    }

    public String getSettingText(String key) {
        return getSettingString(key);
    }

    public String getSettingOrZero(String key) {
        // Same as getSettingString but with "0" in place of the empty string, so a flag missing
        // from the map still appears as 0 in the generated preferences script.
        return settings.get(key) != null ? settings.get(key).toString() : "0";
    }

    public int getSettingInt(String key) {
        // The value is read through toString and AppHelper.parseIntValue, so the Integer stored by
        // loadSystemSettings and the same value stored as text by loadSettingsRow give the same
        // int; a missing key gives 0.
        return settings.containsKey(key) ? AppHelper.parseIntValue(settings.get(key).toString()) : 0;
    }

    public long getSettingLong(String key) {
        // Same lookup as getSettingInt but parsed with AppHelper.parseLongValue; a missing key
        // gives 0.
        return settings.containsKey(key) ? AppHelper.parseLongValue(settings.get(key).toString()) : 0;
    }

    public int getIntSetting(String key) {
        // getIntSetting and getLongSetting are the same lookups as getSettingInt and
        // getSettingLong under other names.
        return getSettingInt(key);
    }

    public long getLongSetting(String key) {
        return getSettingLong(key);
    }

    public String getDateFormat() {
        // The key is spelled DateFormart, exactly as loadSystemSettings stores it. Without that
        // key, for example before any settings row is loaded, the default yyyy-MM-dd is returned.
        return settings.containsKey("DateFormart") ? settings.get("DateFormart").toString() : "yyyy-MM-dd";
    }

    public void putSetting(String key, Object value) {
        // putSetting, putStringSetting and putIntSetting all write into the same map; an int is
        // boxed to Integer, which the numeric getters read back through toString.
        settings.put((key), (value));
    }

    public void putStringSetting(String key, String value) {
        settings.put((key), (value));
    }

    public void putIntSetting(String key, int value) {
        settings.put((key), (value));
    }

    public static boolean containsId(int id, int[] ids) {
        // A null array means no rights have been parsed yet, so every check fails.
        if (ids == null)
            return false;
        int size = ids.length;
        // The loop scans the whole array and keeps the last matching index, but only whether any
        // match exists decides the result. Example: id 7 in {3, 7, 12} sets foundId to 1, so the
        // result is true.
        int foundId = -1;
        for (int i = 0; i < size; i++) {
            if (ids[i] == id) foundId = i;
        }
        return foundId > -1;
    }

    public boolean isAccessAllowedCsv(String ids) {
        // Text without a comma is treated as a single id. Otherwise it is split on commas and
        // checked by lastAllowedIndex. Example: "12,40" with only 40 allowed gives index 1, so the
        // result is true; with neither allowed it gives -1, so false.
        if (!ids.contains(",")) return isAccessAllowedByName(ids);
        return lastAllowedIndex(ids.split(",")) > -1;
    }

    public int lastAllowedIndex(String[] ids) {
        int size = ids.length;
        int lastId = -1;
        // Scanning from the end returns the highest position whose id is allowed, or -1 when none
        // is. Example: {"5", "9", "11"} with 5 and 9 allowed returns 1.
        for (int i = size - 1; i >= 0; i--) {
            if (isAccessAllowedByName(ids[i])) {
                lastId = i;
                break;
            }
        }
        return lastId;
    }

    public boolean isAccessAllowed(int id) {
        // Every named check ends here: hasPermission, hasAccess, hasPrivilege, hasRight and the
        // feature helpers. Each compares against accessIds as parsed by parseAccessIds.
        return containsId(id, accessIds);
    }

    public boolean isAccessAllowedByName(String idName) {
        // The text id is converted with AppHelper.parseIntValue before the lookup in accessIds.
        int id = AppHelper.parseIntValue(idName);
        return isAccessAllowed(id);
    }

    public boolean hasPermission(int id) {
        return isAccessAllowed(id);
    }

    public boolean hasPermission(String ids) {
        return isAccessAllowedCsv(ids);
    }

    public boolean hasAccess(int id) {
        return isAccessAllowed(id);
    }

    public boolean hasAccess(String ids) {
        return isAccessAllowedCsv(ids);
    }

    public boolean hasPrivilege(int id) {
        return isAccessAllowed(id);
    }

    /** Module ids, one or comma-separated; any allowed one gives access. */
    public boolean hasModuleAccess(String ids) {
        return isAccessAllowedCsv(ids);
    }

    public boolean isLoggedIn() {
        // A userId of 0 means nobody is signed in. loadStaffProfile sets it from the UID column,
        // and setUserId can change it directly.
        return userId != 0;
    }

    public boolean isUserId(int id) {
        // Requires a signed-in user, so isUserId(0) is false even though userId is then 0.
        return isLoggedIn() && userId == id;
    }

    public void setLocationId(int id) {
        locationId = id;
    }

    public void setLocationIdAndName(int id) {
        locationId = id;
        // The name comes from getLocationName, so id 0 gives "All" and an id outside the loaded
        // list gives the id as text.
        officeLocation = getLocationName(id);
    }

    /**
     * Populates user fields from a staff profile row.
     */
    public void loadStaffProfile(ResultSetWrapper rs) {
        // Expects the cursor to be on the staff row. Numeric columns are read with getIntOrZero,
        // and text columns are read with getString.
        userId        = rs.getIntOrZero("UID");
        staffId       = rs.getIntOrZero("StaffID");
        designation   = rs.getString("Designation");
        // A non-empty Photo becomes a client resource request for that file. Otherwise the picture
        // is the image named after the Sex column, e.g. res/img/M.gif when Sex is M.
        if (!rs.getString("Photo").isEmpty())
            photoUrl = "getClientRes?ch=1&ID=" + rs.getString("Photo");
        else
            photoUrl = "res/img/" + rs.getString("Sex") + ".gif";
        firstName     = rs.getString("FirstName");
        email         = rs.getString("ExMail");
        // The fixed no-email address is stored as an empty string, so pages do not show it as a
        // real address.
        if (email.equalsIgnoreCase("enteremail@noemailaddress.mail"))
            email = "";
        mobileNumber  = rs.getString("MobileNumber");
        lastName      = rs.getString("LastName");
        title         = rs.getString("Title");
        // One trailing ':' is removed before parsing, so accessList itself carries no final colon,
        // e.g. 3:7:12: is stored as 3:7:12.
        accessList    = trimTrailing(rs.getString("Access"), ':');
        // parseAccessIds runs right after accessList is set, because every access check reads the
        // accessIds it builds.
        parseAccessIds();
        accessStartTime = rs.getString("AccessStartTime");
        if (accessStartTime == null || accessStartTime.isEmpty())
            accessStartTime = "00:00:00";
        accessEndTime = rs.getString("AccessEndTime");
        if (accessEndTime == null || accessEndTime.isEmpty())
            accessEndTime = "24:00:00";
        accessDays    = rs.getString("AccessDays");
        if (accessDays == null || accessDays.isEmpty())
            accessDays = "0,1,2,3,4,5,6";
        accessIps     = rs.getString("AccessIPs");
        accessDevices = rs.getString("AccessDevices");
        // The same CSV is stored in three fields. When it is non-empty it is also parsed into
        // allowedLocationIds, e.g. "1,4" gives {1, 4}; an empty CSV leaves allowedLocationIds as
        // it was, which is null on a fresh session.
        allowedLocations = rs.getString("AllowedLocations");
        locationIds = allowedLocations;
        restrictedLocationIds = allowedLocations;
        if (!allowedLocations.isEmpty()) {
            // Integer.parseInt throws NumberFormatException on any entry that is not a plain
            // number, and that exception leaves loadStaffProfile with the remaining fields unset.
            allowedLocationIds = Arrays.stream(allowedLocations.split(",")).mapToInt(Integer::parseInt).toArray();
        }
        // The current location and department come from the row. deptName is not set here;
        // loadDepartmentNames sets it when a row's ID matches deptId.
        locationId     = rs.getIntOrZero("LocationID");
        officeLocation = rs.getString("OfficeLocation");
        deptId = rs.getIntOrZero("DeptID");
        level = rs.getIntOrZero("Level");
        accessTimeValid = rs.getIntOrZero("AccessTimeValid");
        accessDayValid  = rs.getIntOrZero("AccessDayValid");
        // Load subjects only within school application
        if (customerType == 2) {
            // Only school installs (customerType 2) read Subjects. A null or "0,0" value becomes
            // "0", as does any text that is empty after trimming.
            subjects = rs.getString("Subjects");
            if (subjects == null)
                subjects = "0";
            else if (subjects.equals("0,0"))
                subjects = "0";
            else {
                // The four trims run in this order: leading '0', leading ',', trailing '0',
                // trailing ','. How many characters each removes is decided by AppHelper.
                subjects = AppHelper.trimLeadingChar(subjects, '0');
                subjects = AppHelper.trimLeadingChar(subjects, ',');
                subjects = AppHelper.trimTrailingChar(subjects, '0');
                subjects = AppHelper.trimTrailingChar(subjects, ',');
            }
            if (subjects.isEmpty())
                subjects = "0";
        }
    }

    /**
     * Parse the colon-separated accessList into int[] and convert to comma-separated accessCsv.
     */
    protected void parseAccessIds() {
        // A null accessList leaves accessIds as it was. Otherwise each colon-separated part is
        // parsed, and a part that is not a plain number makes Integer.parseInt throw
        // NumberFormatException.
        if (accessList != null) {
            accessIds = Arrays.stream(accessList.split(":")).mapToInt(Integer::parseInt).toArray();
        }
        if (accessList != null) {
            // accessCsv swaps the colons for commas and drops one trailing comma, e.g. 3:7:12:
            // becomes 3,7,12. With no list at all it is "0".
            accessCsv = accessList.replace(":", ",");
            accessCsv = trimTrailing(accessCsv, ',');
        } else
            accessCsv = "0";
    }

    public void markImpersonating() {
        impersonating = true;
    }

    public boolean isImpersonating() {
        return impersonating;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public void setCompanyName(String name) {
        companyName = name;
    }

    public void loadClientProfile(ResultSetWrapper rs) {
        // Copies the client row into the company fields. cachedImageUrl is not cleared, so a logo
        // that was already turned into a data URI is kept even if LogoPath changes here.
        clientId        = rs.getIntOrZero("ClientID");
        companyName     = rs.getString("CompanyName");
        companySlogan   = rs.getString("CompanySlogan");
        legalRegNo      = rs.getString("LegalRNo");
        address         = rs.getString("Address");
        country         = rs.getString("Country");
        officePhone     = rs.getString("OfficePhone");
        mobilePhone     = rs.getString("MobilePhone");
        fax             = rs.getString("Fax");
        companyEmail    = rs.getString("Email");
        website         = rs.getString("Website");
        logoPath        = rs.getString("LogoPath");
    }

    public void loadOfficeLocations(ResultSetWrapper rs) {
        officeLocations = new ArrayList<TaggedValue>();
        while (rs.next()) {
            // Each row is placed at index ID-1, so IDs must arrive in ascending order starting at
            // 1 with no gaps. Otherwise ArrayList.add throws IndexOutOfBoundsException.
            // getLocationName relies on this same ID-1 position.
            officeLocations.add(
                    rs.getIntOrZero("ID") - 1,
                    new TaggedValue(rs.getIntOrZero("ID"), rs.getInt("Status") == 1, rs.getString("Name")));
        }
    }

    public String getLocationName(int id) {
        if (id == 0) return "All";
        try {
            // An id outside the list throws, and the exception is swallowed. In that case, or when
            // officeLocations is null, the numeric id is returned as text. Id 0 always means "All".
            if (officeLocations != null) return officeLocations.get(id - 1).getLabel();
        } catch (Exception e) {
        }
        return id + "";
    }

    public void loadDepartmentNames(ResultSetWrapper rs) {
        departmentNames = new ArrayList<>();
        while (rs.next()) {
            // This has the same rule as the officeLocations list: IDs must start at 1 and be contiguous and
            // ascending. The department name is also picked up here, so deptId must already be
            // loaded by loadStaffProfile before this runs.
            departmentNames.add(rs.getIntOrZero("ID") - 1, rs.getString("Name"));
            if (rs.getIntOrZero("ID") == getDeptId())
                setDeptName(rs.getString("Name"));
        }
    }

    public void loadLevelNames(ResultSetWrapper rs) {
        // Levels follow the same ID-1 placement as locations and departments: IDs 1, 2, 3 in that
        // order fill positions 0, 1, 2, while a gap such as 1 then 3 throws at the second add.
        levelNames = new ArrayList<String>();
        while (rs.next()) {
            levelNames.add(rs.getIntOrZero("ID") - 1, rs.getString("Name"));
        }
    }

    public void loadStaffList(ResultSetWrapper rs) {
        staffList = new ArrayList<NameRecord>();
        while (rs.next()) {
            // Entries are stored by UID-1, not by StaffID. So getUserFullName and
            // getUserFirstName index by UID, while getStaffLocationId and getStaffFullName search by
            // StaffID through getCode.
            staffList.add(
                    rs.getIntOrZero("UID") - 1,
                    new NameRecord(rs.getIntOrZero("StaffID"),
                            rs.getString("Title"),
                            rs.getString("FirstName"),
                            rs.getString("LastName"),
                            rs.getIntOrZero("LocationID")));
        }
    }

    public int getStaffLocationId(int staffId) {
        // A linear search by StaffID through getCode. The first matching record gives its
        // getScore; no match, a null list or an exception gives 0.
        try {
            if (staffList != null) {
                for (NameRecord rec : staffList) {
                    if (rec.getCode() == staffId)
                        return rec.getScore();
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public String getStaffFullName(int staffId) {
        // The same StaffID search as getStaffLocationId, returning joinParts of the first match
        // and an empty string otherwise.
        try {
            if (staffList != null) {
                for (NameRecord rec : staffList) {
                    if (rec.getCode() == staffId)
                        return rec.joinParts();
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public String getUserFullName(int id) {
        try {
            // Indexes by UID as loadStaffList stored it, so id 5 reads position 4. An id of 0, or
            // one past the end of the list, makes get throw, and that gives an empty string.
            if (staffList == null) return "";
            return staffList.get(id - 1).joinParts();
        } catch (Exception e) {
        }
        return "";
    }

    public String getUserFirstNameByKey(String key) {
        // The key text is parsed with AppHelper.parseIntValue and then looked up by UID.
        return getUserFirstName(AppHelper.parseIntValue(key));
    }

    public String getUserFirstName(int id) {
        try {
            if (staffList == null) return "";
            // Returns getMid of the record at position UID-1, with the same out-of-range handling
            // as getUserFullName.
            return staffList.get(id - 1).getMid();
        } catch (Exception e) {
        }
        return "";
    }

    public void loadCurrencies(ResultSetWrapper rs) {
        // Needs multiCurrency and currency from loadSystemSettings first. In multi-currency mode
        // each row is added at index ID, so IDs must arrive in ascending order from 0 with no
        // gaps, or ArrayList.add throws IndexOutOfBoundsException. The row whose ID equals the
        // base currency also fills the base name, word and entity fields.
        if (isMultiCurrency()) {
            currencies = new ArrayList<Currency>();
            while (rs.next()) {
                if (rs.getIntOrZero("ID") == currency)
                    loadCurrencyInfo(rs);
                currencies.add(
                        rs.getIntOrZero("ID"),
                        new Currency(rs.getIntOrZero("ID"),
                                rs.getString("Name"),
                                rs.getString("Word"),
                                rs.getString("WordFraction"),
                                rs.getString("HtmlEntity"),
                                rs.getString("Country"),
                                rs.getFloat("ToGCRate")));
            }
        } else {
            // With a single currency only the first row is read, for the base currency fields.
            // currencies stays null on a fresh session, so the per-id accessors fall back to those
            // fields.
            rs.first();
            loadCurrencyInfo(rs);
        }
    }

    public void loadCurrencyInfo(ResultSetWrapper rs) {
        // Reads only the row under the cursor and does not move it; loadCurrencies relies on this
        // inside its loop.
        currencyName = rs.getString("Name");
        currencyWord = rs.getString("Word");
        currencyWordFraction = rs.getString("WordFraction");
        currencyHtmlEntity   = rs.getString("HtmlEntity");
    }

    public void loadSystemSettings(ResultSetWrapper rs) {
        // Expects the cursor to be on the organisation's settings row. Most values go both to a
        // typed field and to the settings map under the column name; some columns go only to the
        // map and are read back through getSettingInt or getSettingString.
        timeZoneOffset = rs.getString("TZone");
        timeZone = timeZoneOffset;
        // locale controls findTranslationByHash, and a value of en turns that lookup off.
        locale = rs.getString("lang");

        renderServices      = rs.getIntOrZero("RenderServices");
        settings.put("RenderServices", renderServices);
        useRawMaterials     = rs.getIntOrZero("UseRawMaterials");
        settings.put("UseRawMaterials", useRawMaterials);
        buySellProducts     = rs.getIntOrZero("BuySellProducts");
        settings.put("BuySellProducts", buySellProducts);
        produceProducts     = rs.getIntOrZero("ProduceProducts");
        settings.put("ProduceProducts", produceProducts);
        useProductAsMaterial= rs.getIntOrZero("UseProductAsMaterial");
        settings.put("UseProductAsMaterial", useProductAsMaterial);
        useHotelRooms       = rs.getIntOrZero("UseHotelRoomsManagement");
        settings.put("UseHotelRoomsManagement", useHotelRooms);
        multiCurrency       = rs.getIntOrZero("MultiCurrency");
        settings.put("MultiCurrency", multiCurrency);
        multiOfficeLocation = rs.getIntOrZero("MultiOfficeLocation");
        settings.put("MultiOfficeLocation", multiOfficeLocation);

        // Each label takes the row value as read and replaces its default even when the value is
        // empty; applyPrintTitles and the label pairs use these values.
        quotationLabel = rs.getString("QuotationLabel");
        settings.put("QuotationLabel", quotationLabel);
        staffLabel     = rs.getString("StaffLabel");
        settings.put("StaffLabel", staffLabel);
        departmentLabel = rs.getString("DepartmentLabel");
        settings.put("DepartmentLabel", departmentLabel);
        userLabel      = rs.getString("UserLabel");
        settings.put("UserLabel", userLabel);
        customerLabel  = rs.getString("CustomerLabel");
        settings.put("CustomerLabel", customerLabel);
        contactNameLabel = rs.getString("ContactNameLabel");
        settings.put("ContactNameLabel", contactNameLabel);
        companyNameLabel = rs.getString("CompanyNameLabel");
        settings.put("CompanyNameLabel", companyNameLabel);
        websiteLabel   = rs.getString("WebsiteLabel");
        settings.put("WebsiteLabel", websiteLabel);

        serviceLabel   = rs.getString("ServiceLabel");
        settings.put("ServiceLabel", serviceLabel);
        apptLabel      = rs.getString("ApptLabel");
        settings.put("ApptLabel", apptLabel);

        materialLabel  = rs.getString("MaterialLabel");
        settings.put("MaterialLabel", materialLabel);
        productLabel   = rs.getString("ProductLabel");
        settings.put("ProductLabel", productLabel);
        fundNoteLabel  = rs.getString("FundNoteLabel");
        settings.put("FundNoteLabel", fundNoteLabel);

        itemCategoryLabel = rs.getString("ItemCategoryLabel");
        settings.put("ItemCategoryLabel", itemCategoryLabel);
        itemClassLabel    = rs.getString("ItemClassLabel");
        settings.put("ItemClassLabel", itemClassLabel);
        itemNotesLabel    = rs.getString("ItemNotesLabel");
        settings.put("ItemNotesLabel", itemNotesLabel);
        thankYouMessage   = rs.getString("ThankYouMessage");
        settings.put("ThankYouMessage", thankYouMessage);
        // The footer messages live only in the map and are read through getFooterMessage and
        // getGenericFooterMessage.
        settings.put("FooterMessage", rs.getString("FooterMessage"));
        settings.put("GenericFooterMessage", rs.getString("GenericFooterMessage"));
        salesLabel        = rs.getString("SalesLabel");
        settings.put("SalesLabel", salesLabel);
        invoiceLabel      = rs.getString("InvoiceLabel");
        settings.put("InvoiceLabel", invoiceLabel);
        patronizationLabel= rs.getString("PatronizationLabel");
        settings.put("PatronizationLabel", patronizationLabel);
        companyLabel      = rs.getString("CompanyLabel");
        settings.put("CompanyLabel", companyLabel);
        officeLocationLabel = rs.getString("Office_LocationLabel");
        settings.put("Office_LocationLabel", officeLocationLabel);
        wareHouseLabel   = rs.getString("WareHouseLabel");
        settings.put("WareHouseLabel", wareHouseLabel);
        supplierLabel    = rs.getString("SupplierLabel");
        settings.put("SupplierLabel", supplierLabel);
        intakeLabel      = rs.getString("IntakeLabel");
        settings.put("IntakeLabel", intakeLabel);

        currency         = rs.getIntOrZero("Currency");
        settings.put("Currency", currency);
        displayCurrency  = currency;
        printLayout      = rs.getIntOrZero("PrintLayout");
        settings.put("PrintLayout", printLayout);
        printLayout2      = rs.getIntOrZero("PrintLayout2");
        settings.put("PrintLayout2", printLayout2);
        printLayout3      = rs.getIntOrZero("PrintLayout3");
        settings.put("PrintLayout3", printLayout3);
        printLayout4      = rs.getIntOrZero("PrintLayout4");
        settings.put("PrintLayout4", printLayout4);
        printLayout5      = rs.getIntOrZero("PrintLayout5");
        settings.put("PrintLayout5", printLayout5);

        linePrinterFontSize = rs.getIntOrZero("LinePrinterFontSize");
        settings.put("LinePrinterFontSize", linePrinterFontSize);
        // getRoundedFloat is used for the printer sizes and the tax rates; ResultSetWrapper does
        // the rounding.
        linePrinterWidth  = rs.getRoundedFloat("LinePrinterWidth");
        settings.put("LinePrinterWidth", linePrinterWidth);
        normalPrinterWidth  = rs.getRoundedFloat("NormalPrinterWidth");
        settings.put("NormalPrinterWidth", normalPrinterWidth);
        normalPrinterHeight = rs.getRoundedFloat("NormalPrinterHeight");
        settings.put("NormalPrinterHeight", normalPrinterHeight);
        printCompanyName = rs.getIntOrZero("PrintCompanyName");
        settings.put("PrintCompanyName", printCompanyName);
        printCompanyLogo = rs.getIntOrZero("PrintCompanyLogo");
        settings.put("PrintCompanyLogo", printCompanyLogo);
        printLocationSpecific = rs.getIntOrZero("PrintLocationSpecific");
        settings.put("PrintLocationSpecific", printLocationSpecific);
        printWaterMark    = rs.getIntOrZero("PrintWaterMark");
        settings.put("PrintWaterMark", printWaterMark);
        logShowReopenedPrintouts = rs.getIntOrZero("LogShowReopenedPrintouts");
        settings.put("LogShowReopenedPrintouts", logShowReopenedPrintouts);

        barcodeScanner  = rs.getIntOrZero("BarcodeScanner");
        settings.put("BarcodeScanner", barcodeScanner);
        printedTransactionAuthenticity = rs.getIntOrZero("PrintedTransactionAuthenticity");
        settings.put("PrintedTransactionAuthenticity", printedTransactionAuthenticity);
        authenticityBarcodeType = rs.getString("PrintedTransactionAuthenticityBCode");
        settings.put("PrintedTransactionAuthenticityBCode", authenticityBarcodeType);

        regCustomerPaysComplete = rs.getIntOrZero("RegCustomerPaysComplete");
        settings.put("RegCustomerPaysComplete", regCustomerPaysComplete);
        customersMakePayments   = rs.getIntOrZero("CustomersMakePaymentsDuringInvoicing");
        settings.put("CustomersMakePaymentsDuringInvoicing", customersMakePayments);
        defaultPaymentMethod    = rs.getIntOrZero("DefaultPaymentMethod");
        settings.put("DefaultPaymentMethod", defaultPaymentMethod);
        settings.put("UniqueBankRefNo", rs.getIntOrZero("UniqueBankRefNo"));
        settings.put("CreditInvoiceAuthorization", rs.getIntOrZero("CreditInvoiceAuthorization"));
        customersCanGetDiscount = rs.getIntOrZero("CustomersCanGetDiscountDuringInvoicing");
        settings.put("CustomersCanGetDiscountDuringInvoicing", customersCanGetDiscount);
        customersCanProdSpecDiscRate = rs.getIntOrZero("CustomersCanProdSpecDiscRate");
        settings.put("CustomersCanProdSpecDiscRate", customersCanProdSpecDiscRate);

        // Each edit and revert limit is capped at maxRevertDays before it is stored, and the map
        // gets the capped value too. Example: a stored 1000 becomes 730, while 3 stays 3.
        invoiceRevertionLimit = rs.getIntOrZero("InvoiceRevertionLimit");
        if (invoiceRevertionLimit > maxRevertDays)
            invoiceRevertionLimit = maxRevertDays;
        settings.put("InvoiceRevertionLimit", invoiceRevertionLimit);
        receiptRevertionLimit = rs.getIntOrZero("ReceiptRevertionLimit");
        if (receiptRevertionLimit > maxRevertDays)
            receiptRevertionLimit = maxRevertDays;
        settings.put("ReceiptRevertionLimit", receiptRevertionLimit);

        expenseEditLimit = rs.getIntOrZero("ExpenseEditLimit");
        if (expenseEditLimit > maxRevertDays)
            expenseEditLimit = maxRevertDays;
        settings.put("ExpenseEditLimit", expenseEditLimit);
        stockIntakeEditLimit = rs.getIntOrZero("StockIntakeEditLimit");
        if (stockIntakeEditLimit > maxRevertDays)
            stockIntakeEditLimit = maxRevertDays;
        settings.put("StockIntakeEditLimit", stockIntakeEditLimit);
        journalRevertionLimit = rs.getIntOrZero("JournalRevertionLimit");
        if (journalRevertionLimit > maxRevertDays)
            journalRevertionLimit = maxRevertDays;
        settings.put("JournalRevertionLimit", journalRevertionLimit);
        bankTransRevertionLimit = rs.getIntOrZero("BankTransRevertionLimit");
        if (bankTransRevertionLimit > maxRevertDays)
            bankTransRevertionLimit = maxRevertDays;
        settings.put("BankTransRevertionLimit", bankTransRevertionLimit);

        expenseAutoApproved = rs.getIntOrZero("ExpenseAutoApproved");
        settings.put("ExpenseAutoApproved", expenseAutoApproved);
        payrollMode = rs.getIntOrZero("PayrollMode");
        settings.put("PayrollMode", payrollMode);

        // The row values replace the field defaults, so mailPort from the row replaces the default
        // 25.
        mailProvider     = rs.getIntOrZero("MailProvider");
        settings.put("MailProvider", mailProvider);
        mailUserName     = rs.getString("MailUserName");
        settings.put("MailUserName", mailUserName);
        mailPassword     = rs.getString("MailPassword");
        settings.put("MailPassword", mailPassword);
        mailHost         = rs.getString("MailHost");
        settings.put("MailHost", mailHost);
        mailPort         = rs.getIntOrZero("MailPort");
        settings.put("MailPort", mailPort);
        mailUseSSL       = rs.getIntOrZero("MailUseSSL");
        settings.put("MailUseSSL", mailUseSSL);
        mailEnabled      = rs.getIntOrZero("MailEnabled");
        settings.put("MailEnabled", mailEnabled);
        mailByUsersAcctEnabled = rs.getIntOrZero("MailByUsersAcctEnabled");
        settings.put("MailByUsersAcctEnabled", mailByUsersAcctEnabled);
        mailDailyReportEnabled = rs.getIntOrZero("MailDailyReportEnabled");
        settings.put("MailDailyReportEnabled", mailDailyReportEnabled);

        printHeader                 = rs.getIntOrZero("PrintHeader");
        settings.put("PrintHeader", printHeader);
        noPrintHeaderOffset         = rs.getRoundedFloat("NoPrintHeaderOffset");
        settings.put("NoPrintHeaderOffset", noPrintHeaderOffset);
        invoicedItemsAutoSupplied   = rs.getIntOrZero("InvoicedItemsAutoSupplied");
        settings.put("InvoicedItemsAutoSupplied", invoicedItemsAutoSupplied);
        invoicedItemsNeedWHMApproval= rs.getIntOrZero("InvoicedItemsNeedWHMApproval");
        settings.put("InvoicedItemsNeedWHMApproval", invoicedItemsNeedWHMApproval);
        invoicePrintWareHouse        = rs.getIntOrZero("InvoicePrintWareHouse");
        settings.put("InvoicePrintWareHouse", invoicePrintWareHouse);
        broadcastAllowed = rs.getIntOrZero("EvetBroadCastAllowed");
        settings.put("EvetBroadCastAllowed", broadcastAllowed);
        useDefaultRegisteredCustomer = rs.getIntOrZero("UseDefaultRegisteredCustomer");
        settings.put("UseDefaultRegisteredCustomer", useDefaultRegisteredCustomer);
        dateFormat         = rs.getString("DateFormart");
        settings.put("DateFormart", dateFormat);
        settings.put("AllowRCustomerPrice", rs.getIntOrZero("AllowRCustomerPrice"));
        allowWholeSalePriceSwitching = rs.getIntOrZero("AllowWholeSalePriceSwitching");
        settings.put("AllowWholeSalePriceSwitching", allowWholeSalePriceSwitching);
        settings.put("AllowSellingPriceVariation", rs.getIntOrZero("AllowSellingPriceVariation"));
        settings.put("CheckPreventSellingBelowCost", rs.getIntOrZero("CheckPreventSellingBelowCost"));
        stockExpires = rs.getIntOrZero("StockExpires");
        settings.put("StockExpires", stockExpires);
        allowAddNotesToInvoiceItems = rs.getIntOrZero("AllowAddNotesToInvoiceItems");
        settings.put("AllowAddNotesToInvoiceItems", allowAddNotesToInvoiceItems);
        enforceCreditLimitation     = rs.getIntOrZero("EnforceCreditLimitation");
        settings.put("EnforceCreditLimitation", enforceCreditLimitation);
        enforceSupplierCreditLimitation     = rs.getIntOrZero("EnforceSupplierCreditLimitation");
        settings.put("EnforceSupplierCreditLimitation", enforceSupplierCreditLimitation);
        useProductsAttributes       = rs.getIntOrZero("UseProductsAttributes");
        settings.put("UseProductsAttributes", useProductsAttributes);
        showProductsDescInInv       = rs.getIntOrZero("ShowProductsDescInInv");
        settings.put("ShowProductsDescInInv", showProductsDescInInv);
        useVisualInvoicing = rs.getIntOrZero("UseVisualInvoicing");
        settings.put("UseVisualInvoicing", useVisualInvoicing);

        emailCustomerTransaction  = rs.getIntOrZero("EmailCustomerTransaction");
        settings.put("EmailCustomerTransaction", emailCustomerTransaction);
        settings.put("EmailCustomerTransactionPDF", rs.getIntOrZero("EmailCustomerTransactionPDF"));
        settings.put("EmailSupplierTransaction", rs.getIntOrZero("EmailSupplierTransaction"));

        taxEnabled     = rs.getIntOrZero("TaxEnabled");
        settings.put("TaxEnabled", taxEnabled);
        vatRate        = rs.getRoundedFloat("VatRate");
        settings.put("VatRate", vatRate);
        ctaxRate       = rs.getRoundedFloat("CTaxRate");
        settings.put("CTaxRate", ctaxRate);
        vatInclusive   = rs.getIntOrZero("VatInclusive");
        settings.put("VatInclusive", vatInclusive);
        settings.put("WHTaxEnabled", rs.getIntOrZero("WHTaxEnabled"));
        smsEnabled = rs.getIntOrZero("SMSEnabled");
        settings.put("SMSEnabled", smsEnabled);
        smsSender = rs.getString("SMSSender");
        settings.put("SMSSender", smsSender);
        smsApiUrl = rs.getString("SMSAPIURL");
        settings.put("SMSAPIURL", smsApiUrl);
        smsMultiple = rs.getIntOrZero("SMSMultiple");
        settings.put("SMSMultiple", smsMultiple);
        smsCustomerTransaction = rs.getIntOrZero("SMSCustomerTransaction");
        settings.put("SMSCustomerTransaction", smsCustomerTransaction);

        showCustomerInfoOnPrintout           = rs.getIntOrZero("ShowCustomerInfoOnPrintout");
        settings.put("ShowCustomerInfoOnPrintout", showCustomerInfoOnPrintout);
        showCustomerBalanceOnPrintout        = rs.getIntOrZero("ShowCustomerBalanceOnPrintout");
        settings.put("ShowCustomerBalanceOnPrintout", showCustomerBalanceOnPrintout);
        showCustomerBalanceBFCDOnPrintout    = rs.getIntOrZero("ShowCustomerBalanceBFCDOnPrintout");
        settings.put("ShowCustomerBalanceBFCDOnPrintout", showCustomerBalanceBFCDOnPrintout);
        showCashCreditOnInvoice              = rs.getIntOrZero("ShowCASH_CREDITonInvoice");
        settings.put("ShowCASH_CREDITonInvoice", showCashCreditOnInvoice);

        sessionTimeout   = rs.getIntOrZero("SessionTimeOut");
        settings.put("SessionTimeOut", sessionTimeout);
        autoPriceDPlaces = rs.getIntOrZero("AutoPriceDPlaces");
        decimalPlaces = autoPriceDPlaces;
        settings.put("AutoPriceDPlaces", autoPriceDPlaces);
        settings.put("SupplierJournalAutoExpense", rs.getIntOrZero("SupplierJournalAutoExpense"));
        settings.put("UseDefaultRegisteredSupplier", rs.getIntOrZero("UseDefaultRegisteredSupplier"));
        settings.put("UseWalkinCustomer", rs.getIntOrZero("UseWalkinCustomer"));
        settings.put("DefaultWalkinCustomerName", rs.getString("DefaultWalkinCustomerName"));
        settings.put("CanUseDemoDB", rs.getIntOrZero("CanUseDemoDB"));
        settings.put("TrackServiceParticipants", rs.getIntOrZero("TrackServiceParticipants"));
        settings.put("MaterialUsageRenderedService", rs.getIntOrZero("MaterialUsageRenderedService"));
        settings.put("ProductUsageRenderedService", rs.getIntOrZero("ProductUsageRenderedService"));
        settings.put("PointAccuSystem", rs.getIntOrZero("PointAccuSystem"));
        // Both point rates are kept as text in the form points=value; only PointToDiscountRate is
        // parsed below.
        settings.put("InvoiceToPointRate", rs.getString("InvoiceToPointRate"));
        settings.put("PointToDiscountRate", rs.getString("PointToDiscountRate"));
        settings.put("MinimumPointsRequired", rs.getIntOrZero("MinimumPointsRequired"));
        // MinimumPointValueRequired starts as the text "0" and is replaced by an Integer only when
        // the point system is on and the rate parses.
        settings.put("MinimumPointValueRequired", "0");
        if (rs.getIntOrZero("PointAccuSystem") == 1) {
            try {
                // rate is stored as "points=value"
                String[] rateParts = rs.getString("PointToDiscountRate").split("=");
                int points = AppHelper.parseIntValue(rateParts[0]);
                int value = AppHelper.parseIntValue(rateParts[1]);
                // Integer division. With the rate 100=5 and MinimumPointsRequired 250, 250/100 is
                // 2 and 2*5 gives 10. A rate without '=' throws ArrayIndexOutOfBoundsException,
                // and a points part that parses to 0 throws ArithmeticException; both are
                // swallowed and leave "0".
                settings.put("MinimumPointValueRequired", rs.getIntOrZero("MinimumPointsRequired") / points * value);
            } catch (Exception ex) {
            }
        }
        settings.put("SendPointsEarnedSMS", rs.getIntOrZero("SendPointsEarnedSMS"));
        settings.put("SendPointsEarnedEMail", rs.getIntOrZero("SendPointsEarnedEMail"));
        settings.put("PointsEarnedEMailSubject", rs.getString("PointsEarnedEMailSubject"));
        settings.put("PointsEarnedEMail", rs.getString("PointsEarnedEMail"));
        settings.put("PointsEarnedSMS", rs.getString("PointsEarnedSMS"));
        settings.put("PointsUsedEMailSubject", rs.getString("PointsUsedEMailSubject"));
        settings.put("PointsUsedSMS", rs.getString("PointsUsedSMS"));
        settings.put("PointsUsedEMail", rs.getString("PointsUsedEMail"));

        settings.put("ShowProductsImageInInv", rs.getIntOrZero("ShowProductsImageInInv"));
        settings.put("UsersAttachedToWareHouse", rs.getIntOrZero("UsersAttachedToWareHouse"));
        settings.put("SupplierAttachedToLocation", rs.getIntOrZero("SupplierAttachedToLocation"));

        settings.put("CustomerAttachedToLocation", rs.getIntOrZero("CustomerAttachedToLocation"));
        settings.put("CustomersCanInvoiceAmountDiscRate", rs.getIntOrZero("CustomersCanInvoiceAmountDiscRate"));
        settings.put("BuyNXqtyGetNFree", rs.getIntOrZero("BuyNXqtyGetNFree"));
        settings.put("TimeRestrictedAccess", rs.getIntOrZero("TimeRestrictedAccess"));
        settings.put("UniqueMobileNumbers", rs.getIntOrZero("UniqueMobileNumbers"));
        settings.put("CustomerMobileNumberCompulsory", rs.getIntOrZero("CustomerMobileNumberCompulsory"));
        settings.put("UniqueCustomerEmails", rs.getIntOrZero("UniqueCustomerEmails"));
        settings.put("CustomerEmailCompulsory", rs.getIntOrZero("CustomerEmailCompulsory"));
        settings.put("CustomerCoyNameUse", rs.getIntOrZero("CustomerCoyNameUse"));
        settings.put("CustomerCoyNameCompulsory", rs.getIntOrZero("CustomerCoyNameCompulsory"));
        settings.put("UniqueCustomerCoyName", rs.getIntOrZero("UniqueCustomerCoyName"));
        settings.put("AllowDiscountPriceLevels", rs.getIntOrZero("AllowDiscountPriceLevels"));
        settings.put("ShowOnlyStockAvailableInInvoicing", rs.getIntOrZero("ShowOnlyStockAvailableInInvoicing"));
        settings.put("SMSInvoice", rs.getString("SMSInvoice"));
        settings.put("SMSInvoiceW", rs.getString("SMSInvoiceW"));
        settings.put("SMSReceipt", rs.getString("SMSReceipt"));
        settings.put("SMSFundNote", rs.getString("SMSFundNote"));
        settings.put("SpecialNotesLabel", rs.getString("SpecialNotesLabel"));
        settings.put("WayBillLabel", rs.getString("WayBillLabel"));
        settings.put("SMSScheduleEnabled", rs.getIntOrZero("SMSScheduleEnabled"));
        settings.put("SMSNotiBroadCastAllowed", rs.getIntOrZero("SMSNotiBroadCastAllowed"));
        settings.put("EMailNotiBroadCastAllowed", rs.getIntOrZero("EMailNotiBroadCastAllowed"));

        settings.put("AccrualAccounting", rs.getIntOrZero("AccrualAccounting"));
        settings.put("AccountingPeriodEnds", rs.getString("AccountingPeriodEnds"));
        settings.put("TrackGeoLocation", rs.getIntOrZero("TrackGeoLocation"));
        settings.put("PrintLocationNameAsCompanyName", rs.getIntOrZero("PrintLocationNameAsCompanyName"));
        settings.put("PrintPageFontFamily", rs.getString("PrintPageFontFamily"));
        settings.put("PrintHeaderStyle", rs.getIntOrZero("PrintHeaderStyle"));
        settings.put("UnwantedModuleGrps", rs.getString("UnwantedModuleGrps"));
        settings.put("ConfigLastUpdate", rs.getString("LastUpdate"));
        settings.put("BCCAllMailToUserName", rs.getIntOrZero("BCCAllMailToUserName"));
        settings.put("DirectDiscountEntryAllowed", rs.getIntOrZero("DirectDiscountEntryAllowed"));
        settings.put("SpecialDiscountAllowed", rs.getIntOrZero("SpecialDiscountAllowed"));
        settings.put("AllowItemDiscountsOnWrite", rs.getIntOrZero("AllowItemDiscountsOnWrite"));
        settings.put("ShowItemDiscountsOnPrintout", rs.getIntOrZero("ShowItemDiscountsOnPrintout"));
        settings.put("PVoucherAutoApproved", rs.getIntOrZero("PVoucherAutoApproved"));
        settings.put("BankLodgementAutoApproved", rs.getIntOrZero("BankLodgementAutoApproved"));
        settings.put("StockCostValuationMethod", rs.getIntOrZero("StockCostValuationMethod"));
        settings.put("MobileNumberLength", rs.getIntOrZero("MobileNumberLength"));
        settings.put("CR_Allowed", rs.getIntOrZero("CR_Allowed"));
        settings.put("CR_Commision", rs.getString("CR_Commision"));
        settings.put("CR_MaxFrequency", rs.getIntOrZero("CR_MaxFrequency"));
        settings.put("CR_MinimumAmount", rs.getIntOrZero("CR_MinimumAmount"));
        settings.put("SendWelcomeSMSCustomer", rs.getIntOrZero("SendWelcomeSMSCustomer"));
        settings.put("SMSCustomerWelcome", rs.getString("SMSCustomerWelcome"));
        settings.put("SendWelcomeMailCustomer", rs.getIntOrZero("SendWelcomeMailCustomer"));
        settings.put("MailCustomerWelcomeSubject", rs.getString("MailCustomerWelcomeSubject"));
        settings.put("MailCustomerWelcome", rs.getString("MailCustomerWelcome"));
        settings.put("UseInvoiceVerificationApp", rs.getIntOrZero("UseInvoiceVerificationApp"));
        settings.put("StockTransferApproval", rs.getIntOrZero("StockTransferApproval"));
        settings.put("UseGiftVoucher", rs.getIntOrZero("UseGiftVoucher"));
        settings.put("AllowPrintInvoiceItemsOnPrintPage", rs.getIntOrZero("AllowPrintInvoiceItemsOnPrintPage"));
        settings.put("TreatOverPaymentAsChange", rs.getIntOrZero("TreatOverPaymentAsChange"));
        settings.put("BackgroundImagePrint", rs.getString("BackgroundImagePrint"));
        // ArabicOnPrintouts sets only the boolean field and is not put into the map.
        arabicPrintouts = rs.getIntOrZero("ArabicOnPrintouts") == 1;
        settings.put("ShowInvoiceExtraMessage", rs.getIntOrZero("ShowInvoiceExtraMessage"));
        // HideDisabledRecordsinViews is always 1, whatever the row holds.
        settings.put("HideDisabledRecordsinViews", 1);
        // Runs last so the print titles use the invoice, fund note and quotation labels just
        // loaded.
        applyPrintTitles();
    }

    public void applyPrintTitles() {
        // Slots 1, 3 and 4 take the configurable labels, the other slots hold fixed text, and slot
        // 0 is empty. The titles follow a later label change only if this method runs again.
        printTitles = new String[11];
        printTitles[0] = "";
        printTitles[1] = getInvoiceLabel();
        printTitles[2] = "Payment Receipt";
        printTitles[3] = getFundNoteLabel();
        printTitles[4] = getQuotationLabel();
        printTitles[5] = "Bank Lodgment";
        printTitles[6] = "Bank Withdrawal";
        printTitles[7] = "Termly Result";
        printTitles[8] = "Bank Transfer In";
        printTitles[9] = "Bank Transfer Out";
        printTitles[10] = "Payment Voucher";
    }

    public void loadUserPreferences(ResultSetWrapper rs) {
        // The raw UITheme is stored in the map before the check, so the map can hold a value the
        // field does not: "dark" stays "dark" in the map while uiTheme becomes skin-blue.
        uiTheme = rs.getString("UITheme");
        settings.put("UITheme", uiTheme);
        if (!uiTheme.startsWith("skin-"))
            uiTheme = "skin-blue";
        // Appending "" turns a null column into the text null, which the equalsIgnoreCase test
        // then clears. As a result autoLoad and dashBoardGadgets end up as "" rather than null,
        // both in the field and in the map.
        autoLoad = rs.getString("AutoLoad") + "";
        if (autoLoad == null || autoLoad.equalsIgnoreCase("null"))
            autoLoad = "";
        settings.put("AutoLoad", autoLoad);
        dashBoardGadgets = rs.getString("DashBoardGadgets") + "";
        if (dashBoardGadgets == null || dashBoardGadgets.equalsIgnoreCase("null"))
            dashBoardGadgets = "";
        settings.put("DashBoardGadgets", dashBoardGadgets);
        // PCurrency replaces the display currency only when it is above 0; otherwise the base
        // currency set by loadSystemSettings stays.
        if (rs.getIntOrZero("PCurrency") > 0)
            displayCurrency = rs.getIntOrZero("PCurrency");
        uMailUserName  = rs.getString("UMailUserName");
        settings.put("UMailUserName", uMailUserName);
        uMailPassword  = rs.getString("UMailPassword");
        settings.put("UMailPassword", uMailPassword);
        notificationAllowed = rs.getIntOrZero("NotificationAllowed");
        settings.put("NotificationAllowed", notificationAllowed);
        notificationTone = rs.getIntOrZero("NotificationTone");
        settings.put("NotificationTone", notificationTone);
        settings.put("WareHouseID", rs.getIntOrZero("WareHouseID"));
        // Whatever value the row gives for a user layout, other than -1, overrides the
        // organisation's layout in the matching getPrintLayout method.
        userPrintLayout = rs.getIntOrZero("UserPrintLayout");
        settings.put("UserPrintLayout", userPrintLayout);
        userPrintLayout2 = rs.getIntOrZero("UserPrintLayout2");
        settings.put("UserPrintLayout2", userPrintLayout2);
        userPrintLayout3 = rs.getIntOrZero("UserPrintLayout3");
        settings.put("UserPrintLayout3", userPrintLayout3);
        userPrintLayout4 = rs.getIntOrZero("UserPrintLayout4");
        settings.put("UserPrintLayout4", userPrintLayout4);
        userPrintLayout5 = rs.getIntOrZero("UserPrintLayout5");
        settings.put("UserPrintLayout5", userPrintLayout5);
        autoPrintAfterTransactions = rs.getIntOrZero("AutoPrintAfterTransactions");
        settings.put("AutoPrintAfterTransactions", autoPrintAfterTransactions);

        // These four flags live only in the map; isPartlyWorkOffline and canChat read two of them
        // together with an access right.
        settings.put("SessionIpChangePolicy", rs.getIntOrZero("SessionIpChangePolicy"));
        settings.put("PartlyWorkOffline", rs.getIntOrZero("PartlyWorkOffline"));
        settings.put("LocationRoamingAllowed", rs.getIntOrZero("LocationRoamingAllowed"));
        settings.put("CanChat", rs.getIntOrZero("CanChat"));
    }

    /* ── User identity getters ── */
    public int getUserId() {
        return userId;
    }

    public int getStaffId() {
        return staffId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String name) {
        deptName = name;
    }

    public void setLogoPath(String path) {
        logoPath = path;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getTitleAndFirstName() {
        // The parts are joined with single spaces and then trimmed, so an empty title gives just
        // the first name; only spaces at the ends are removed.
        return (title + " " + firstName).trim();
    }

    public String getTitleAndLastName() {
        return (title + " " + lastName).trim();
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullName() {
        return (firstName + " " + lastName).trim();
    }

    public String getTitleFullName() {
        return (title + " " + firstName + " " + lastName).trim();
    }

    /** Name of the signed-in user. */
    public String getUserName() {
        return getFullName();
    }

    /** Name of the user with this UID, from the staff list. */
    public String getUserName(int id) {
        return getUserFirstName(id);
    }

    public String getUserName(String id) {
        return getUserFirstNameByKey(id);
    }

    public String getTimeZone() {
        return timeZoneOffset;
    }

    public String getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public String getEmail() {
        return email;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getTitle() {
        return title;
    }

    public String getDesignation() {
        return designation;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getAccessList() {
        return accessList;
    }

    public String getAccessCsv() {
        return accessCsv;
    }

    public String getAccessStartTime() {
        return accessStartTime;
    }

    public String getAccessEndTime() {
        return accessEndTime;
    }

    public String getAccessDays() {
        return accessDays;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getOfficeLocation() {
        return officeLocation;
    }

    public int getDeptId() {
        return deptId;
    }

    public int getLevel() {
        return level;
    }

    /* ── Company / org getters ── */
    public int getClientId() {
        return clientId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanySlogan() {
        return companySlogan;
    }

    public String getLegalRegNo() {
        return legalRegNo;
    }

    public String getAddress() {
        return address;
    }

    public String getOfficePhone() {
        return officePhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getFax() {
        return fax;
    }

    public String getCompanyEmail() {
        return companyEmail;
    }

    public String getWebsite() {
        return website;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public String getLogoFullPath() {
        // The logo is looked for under ClientResPath/ClientRes first. When that file is absent the
        // products folder path is returned without checking that it exists. appProperties must be
        // set beforehand, and the stored name goes through AppHelper.cleanFileName.
        String path = AppHelper.cleanFileName(logoPath);
        String clientRes = appProperties.getProperty("ClientResPath") + "/" + "ClientRes" + "/" + path;
        String product = appProperties.getProperty("ClientResPath") + "/" + "products" + "/" + path;
        File f = new File(clientRes);
        if (f.exists())
            return clientRes;
        return product;
    }

    public String getCachedImageUrl() {
        // The data URI is built on first use and then kept for the session; setLogoPath and
        // loadClientProfile do not reset it.
        if (cachedImageUrl == null)
            cachedImageUrl = AppHelper.toDataUri(getLogoFullPath());
        return cachedImageUrl;
    }

    public String getExternalLogoUrl() {
        try {
            // A fixed leading folder is removed from the logo path, slashes and backslashes become
            // '|', and the result is Base64-encoded after a key and a comma. That text is then
            // encrypted with AesCipher.encryptPadded and appended to the image service address.
            // Any exception falls back to the inline data URI from getCachedImageUrl.
            String key = "EXTERNAL_IMAGE_KEY_PLACEHOLDER";
            String link = getLogoFullPath().replace("/home/vendor/", "");
            link = link.replace('/', '|');
            link = link.replace('\\', '|');
            link = key + "," + AppHelper.encodeBase64Utf8(link);
            String aesimg = AesCipher.encryptPadded(link);
            aesimg = "https://vendor.example/client-image-ext/" + aesimg;
            return aesimg;
        } catch (Exception e) {
        }
        return getCachedImageUrl();
    }

    /** Logo address for PDF output, which is converted on the server: the inline data URI. */
    public String getLocalLogoUrl() {
        return getCachedImageUrl();
    }

    /** Logo address for mail: the external link, or the inline data URI when that fails. */
    public String getLogoUrl() {
        return getExternalLogoUrl();
    }

    public int getProductType() {
        // Returns 0 for services only, 1 for products only (bought and sold, or produced), 2 for
        // both, and -1 for neither or for flags outside 0 and 1. Example: renderServices 1,
        // buySellProducts 0 and produceProducts 1 give 2.
        if (renderServices == 1 && buySellProducts == 0 && produceProducts == 0) { // SERVICES
            return 0;
        } else if (renderServices == 0 && (buySellProducts == 1 || produceProducts == 1)) {
            return 1;
        } else if (renderServices == 1 && (buySellProducts == 1 || produceProducts == 1)) { // mixed
            return 2;
        }
        return -1;
    }

    public int getProductTypeCode() {
        // Ignores renderServices: 0 is buy and sell only, 1 is produce only, 2 is both, and -1 is
        // neither. With renderServices 1 and both product flags 0 this gives -1, while
        // getProductType gives 0.
        if (buySellProducts == 0 && produceProducts == 0) {
            return -1;
        } else if (buySellProducts == 1 && produceProducts == 0)
            return 0;
        else if (buySellProducts == 0 && produceProducts == 1)
            return 1;
        else if (buySellProducts == 1 && produceProducts == 1) {
            return 2;
        }
        return -1;
    }

    public int getRenderServices() {
        return renderServices;
    }

    public int getUseRawMaterials() {
        return useRawMaterials;
    }

    public int getBuySellProducts() {
        return buySellProducts;
    }

    public int getProduceProducts() {
        return produceProducts;
    }

    public int getUseProductAsMaterial() {
        return useProductAsMaterial;
    }

    public int getUseHotelRooms() {
        return useHotelRooms;
    }

    public int getExpenseAutoApproved() {
        return expenseAutoApproved;
    }

    /* ── Feature-level boolean accessors ── */
    public int getMultiOfficeLocation() {
        return multiOfficeLocation;
    }

    public int getLocationMode() {
        // getLocationMode, getMultiLocation and the stock aliases all return the raw 0 or 1 flag
        // rather than a boolean.
        return getMultiOfficeLocation();
    }

    public int getMultiLocation() {
        return getMultiOfficeLocation();
    }

    public boolean isMultiOfficeLocation() {
        return multiOfficeLocation == 1;
    }

    public boolean isMultiOfficeWithWarehouses() {
        // This needs more than one warehouse and more than one loaded location. warehouseCount is
        // only set from outside this class.
        return multiOfficeLocation == 1 && warehouseCount > 1 && officeLocations != null && officeLocations.size() > 1;
    }

    public boolean isMultiOfficeWithLocations() {
        // Same as isMultiOfficeWithWarehouses without the warehouse count: the flag must be 1 and
        // more than one location must be loaded, so a single location row gives false even with
        // the flag on.
        return multiOfficeLocation == 1 && officeLocations != null && officeLocations.size() > 1;
    }

    public boolean isPrintedAuthenticity() {
        // True only for the value 1; other values, including 2, count as off.
        return printedTransactionAuthenticity == 1;
    }

    public boolean isMultiCurrency() {
        return multiCurrency == 1;
    }

    /* ── Label accessors ── */
    public String getCustomerLabel() {
        return customerLabel;
    }

    public String getContactNameLabel() {
        return contactNameLabel;
    }

    public String getCompanyNameLabel() {
        return companyNameLabel;
    }

    public String getWebsiteLabel() {
        return websiteLabel;
    }

    public String getServiceLabel() {
        return serviceLabel;
    }

    public String getApptLabel() {
        return apptLabel;
    }

    public String getMaterialLabel() {
        return materialLabel;
    }

    public String getProductLabel() {
        return productLabel;
    }

    public String getItemCategoryLabel() {
        return itemCategoryLabel;
    }

    public String getItemClassLabel() {
        return itemClassLabel;
    }

    public String getItemNotesLabel() {
        return itemNotesLabel;
    }

    public String getThankYouMessage() {
        return thankYouMessage;
    }

    public String getFooterMessage() {
        // The footer texts come from the map only, so a missing key gives an empty string instead
        // of null.
        return getSettingString("FooterMessage");
    }

    public String getGenericFooterMessage() {
        return getSettingString("GenericFooterMessage");
    }

    public String getFundNoteLabel() {
        return fundNoteLabel;
    }

    public String getSalesLabel() {
        return salesLabel;
    }

    public String getInvoiceLabel() {
        return invoiceLabel;
    }

    public String getPatronizationLabel() {
        return patronizationLabel;
    }

    public String getCompanyLabel() {
        return companyLabel;
    }

    public String getQuotationLabel() {
        return quotationLabel;
    }

    public String getUserLabel() {
        return userLabel;
    }

    public String getStaffLabel() {
        return staffLabel;
    }

    public String getDepartmentLabel() {
        return departmentLabel;
    }

    public String getOfficeLocationLabel() {
        return officeLocationLabel;
    }

    public String getWareHouseLabel() {
        return wareHouseLabel;
    }

    public String getSupplierLabel() {
        return supplierLabel;
    }

    public String getIntakeLabel() {
        return intakeLabel;
    }

    public String getWarehouseLabel() {
        return getWareHouseLabel();
    }

    public String wareHouseLabel() {
        return getWareHouseLabel();
    }

    public String getLocationLabel() {
        return getOfficeLocationLabel();
    }

    public String getRawMaterialLabel() {
        return getMaterialLabel();
    }

    public String getCategoryLabel() {
        return getItemCategoryLabel();
    }

    /** Sales journals are the debit/credit notes, so their label is the fund note label. */
    public String getJournalLabel() {
        return getFundNoteLabel();
    }

    /* ── Currency accessors ── */
    public int getCurrency() {
        return currency;
    }

    public int getCurrencyIdByWord(String word) {
        // Compares the word with each currency's name, ignoring case. An empty word, a missing
        // list or no match all give the base currency id. Example: "usd" matches a currency named
        // USD.
        if (word.isEmpty()) return currency;
        if (currencies == null) return currency;
        for (Currency c : currencies) {
            if (c.getName().equalsIgnoreCase(word))
                return c.getId();
        }
        return currency;
    }

    public String getCurrencyHtmlEntity() {
        return currencyHtmlEntity;
    }

    public String getCurrencyHtmlEntityByCode(String idText) {
        // Empty text means the base currency. Other text is parsed with AppHelper.parseIntValue
        // and follows the rules of getCurrencyHtmlEntityAt, so "-1" gives "".
        if (idText.isEmpty()) return getCurrencyHtmlEntity();
        return getCurrencyHtmlEntityAt(AppHelper.parseIntValue(idText));
    }

    public String getCurrencyHtmlEntityAt(int id) {
        // Id -1 gives an empty entity and id 0 the base one. Other ids index currencies directly,
        // and an id past the end of the list is caught and also gives the base entity.
        if (id == -1) return "";
        if (id == 0) return currencyHtmlEntity;
        try {
            if (currencies != null) return currencies.get(id).getHtmlEntity();
        } catch (Exception e) {
        }
        return currencyHtmlEntity;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public String getCurrencyNameAt(int id) {
        // Same id rules as getCurrencyHtmlEntityAt, returning the currency name instead of the
        // entity.
        if (id == -1) return "";
        if (id == 0) return currencyName;
        try {
            if (currencies != null) return currencies.get(id).getName();
        } catch (Exception e) {
        }
        return currencyName;
    }

    public String getCurrencyWord() {
        return currencyWord;
    }

    public String getCurrencyWordAt(int id) {
        // Id -1 gives an empty string and id 0 the base word; with a list loaded, any other id
        // reads the entry at that position.
        if (id == -1) return "";
        if (id == 0) return currencyWord;
        if (currencies != null) return currencies.get(id).getWord();
        return currencyWord;
    }

    public String getCurrencyWordFraction() {
        return currencyWordFraction;
    }

    public String getCurrencyWordFractionAt(int id) {
        if (id == -1) return "";
        if (id == 0) return currencyWordFraction;
        if (currencies != null) return currencies.get(id).getWordFraction();
        return currencyWordFraction;
    }

    public float getCurrencyRate(int id) {
        // Ids -1 and 0 both give a rate of 1.0, as does a missing list. Other ids read getToGcRate
        // from the list entry, which was filled from the ToGCRate column.
        if (id == -1) return (float)1.0;
        if (id == 0) return (float)1.0;
        if (currencies != null) return currencies.get(id).getToGcRate();
        return (float)1.0;
    }

    /** The currency symbol is its html entity. */
    public String getCurrencySymbol() {
        return getCurrencyHtmlEntity();
    }

    public String getCurrencySymbol(int id) {
        return getCurrencyHtmlEntityAt(id);
    }

    /** Symbol of the base (general) currency that converted amounts are shown in. */
    public String getBaseCurrency() {
        return getCurrencyHtmlEntity();
    }

    public String getBaseCurrencySymbol() {
        return getCurrencyHtmlEntity();
    }

    public String getCountry() {
        return country;
    }

    /* ── Payment & customer settings ── */
    public int getCustomersMakePayments() {
        return customersMakePayments;
    }

    public int getDefaultPaymentMethod() {
        return defaultPaymentMethod;
    }

    public int getCustomersCanGetDiscount() {
        return customersCanGetDiscount;
    }

    public int getCustomersCanProdSpecDiscRate() {
        return customersCanProdSpecDiscRate;
    }

    public int getBroadcastAllowed() {
        return broadcastAllowed;
    }

    public int getAutoPrintAfterTransactions() {
        return autoPrintAfterTransactions;
    }

    public boolean isPartlyWorkOffline() {

        // Needs both the PartlyWorkOffline preference from loadUserPreferences and access right
        // 524.
        return getSettingInt("PartlyWorkOffline") == 1 && isAccessAllowed(524);
    }

    public boolean canChat() {
        // Chat needs the CanChat preference, access right 529 and a session that is not
        // impersonating.
        return getSettingInt("CanChat") == 1 && isAccessAllowed(529) && !isImpersonating();
    }

    /* ── Print layout accessors ── */
    public int getPrintLayout() {
        // -1 means the user has no layout of their own, so the organisation's printLayout is used;
        // the other four layout getters apply the same rule to their pair.
        return userPrintLayout == -1 ? printLayout : userPrintLayout;
    }

    public int getPrintLayout2() {
        return userPrintLayout2 == -1 ? printLayout2 : userPrintLayout2;
    }

    public int getPrintLayout3() {
        return userPrintLayout3 == -1 ? printLayout3 : userPrintLayout3;
    }

    public int getPrintLayout4() {
        return userPrintLayout4 == -1 ? printLayout4 : userPrintLayout4;
    }

    public int getPrintLayout5() {
        return userPrintLayout5 == -1 ? printLayout5 : userPrintLayout5;
    }

    public int getPrintHeaderStyle() {
        // PrintHeaderStyle is read from the map, so it is 0 until a settings row supplies it.
        return getSettingInt("PrintHeaderStyle");
    }

    /* ── Printer settings accessors ── */
    public int getLinePrinterFontSize() {
        return linePrinterFontSize;
    }

    public float getLinePrinterWidth() {
        return linePrinterWidth;
    }

    public float getNormalPrinterWidth() {
        return normalPrinterWidth;
    }

    public float getNormalPrinterHeight() {
        return normalPrinterHeight;
    }

    public int getPrintCompanyLogo() {
        return printCompanyLogo;
    }

    public int getPrintCompanyName() {
        return printCompanyName;
    }

    public boolean isPrintLocationNameAsCompanyName() {
        return getSettingInt("PrintLocationNameAsCompanyName") == 1;
    }

    public int getPrintHeader() {
        return printHeader;
    }

    public float getNoPrintHeaderOffset() {
        return noPrintHeaderOffset;
    }

    public int getInvoicedItemsAutoSupplied() {
        return invoicedItemsAutoSupplied;
    }

    public int getInvoicedItemsNeedWHMApproval() {
        return invoicedItemsNeedWHMApproval;
    }

    public int getAllowWholeSalePriceSwitching() {
        return allowWholeSalePriceSwitching;
    }

    public int getInvoicePrintWareHouse() {
        return invoicePrintWareHouse;
    }

    public int getPrintLocationSpecific() {
        return printLocationSpecific;
    }

    public int getPrintWaterMark() {
        return printWaterMark;
    }

    public int getBarcodeScanner() {
        return barcodeScanner;
    }

    public boolean isBarcodeScannerEnabled() {
        return barcodeScanner == 1;
    }

    /* ── Mail settings accessors ── */
    public int getMailProvider() {
        return mailProvider;
    }

    public void setMailProvider(int provider) {
        mailProvider = provider;
    }

    public String getMailUserName() {
        return mailUserName;
    }

    public String getMailPassword() {
        return mailPassword;
    }

    public String getUMailUserName() {
        return uMailUserName;
    }

    public String getUMailPassword() {
        return uMailPassword;
    }

    public String getMailHost() {
        return mailHost;
    }

    public boolean isBCCAllMailToUserName() {
        return getSettingInt("BCCAllMailToUserName") == 1;
    }

    public int getMailPort() {
        return mailPort;
    }

    public int getMailUseSSL() {
        return mailUseSSL;
    }

    public int getMailEnabled() {
        return mailEnabled;
    }

    public int getMailDailyReportEnabled() {
        return mailDailyReportEnabled;
    }

    /* ── SMS accessors ── */
    public int getSmsEnabled() {
        return smsEnabled;
    }

    /* ── Theme & preferences accessors ── */
    public String getUiTheme() {
        return uiTheme;
    }

    public String getAutoLoad() {
        return autoLoad;
    }

    public String getDashBoardGadgets() {
        return dashBoardGadgets;
    }

    /* ── Text sanitisation helpers ── */
    public String escapeSingleQuote(String s) {
        // Each escape helper passes null through unchanged. escapeSingleQuote uses
        // AppHelper.escapeJsString, while the other three replace only their one character.
        return s == null ? s : AppHelper.escapeJsString(s);
    }

    public String escapeDoubleQuote(String s) {
        return s == null ? s : s.replace("\"", "\\\"");
    }

    public String escapeNewline(String s) {
        return s == null ? s : s.replace("\n", "\\n");
    }

    public String escapeBackslash(String s) {
        // escapeDoubleQuote and escapeNewline add backslashes without escaping existing ones. When
        // helpers are combined, escapeBackslash must run first, or it doubles the backslashes the
        // others added.
        return s == null ? s : s.replace("\\", "\\\\");
    }

    /* ── Label pairs for client-side JS injection ── */
    public List<String[]> getLabelPairs() {
        // Builds label name and value pairs in a fixed order for the client. Unlike
        // buildUserPreferencesScript, the values here are neither translated nor escaped.
        List<String[]> pairs = new ArrayList<String[]>();

        String[] item = {"UserLabel", userLabel};
        // One array is refilled for each label, so each add stores a clone; adding the array
        // itself would leave every entry showing the last pair written, NBSP.
        pairs.add(item.clone());
        item[0] = "QuotationLabel";
        item[1] = quotationLabel;
        pairs.add(item.clone());
        item[0] = "StaffLabel";
        item[1] = staffLabel;
        pairs.add(item.clone());
        item[0] = "DepartmentLabel";
        item[1] = departmentLabel;
        pairs.add(item.clone());
        item[0] = "ClassLabel";
        // ClassLabel, GuardianLabel and LessonPlanLabel come from the map and stay empty strings
        // until a loaded row supplies them.
        item[1] = getSettingString("ClassLabel");
        pairs.add(item.clone());
        item[0] = "GuardianLabel";
        item[1] = getSettingString("GuardianLabel");
        pairs.add(item.clone());
        item[0] = "StudentLabel";
        item[1] = studentLabel;
        pairs.add(item.clone());
        item[0] = "LessonPlanLabel";
        item[1] = getSettingString("LessonPlanLabel");
        pairs.add(item.clone());
        item[0] = "CustomerLabel";
        item[1] = customerLabel;
        pairs.add(item.clone());
        item[0] = "ContactNameLabel";
        item[1] = contactNameLabel;
        pairs.add(item.clone());
        item[0] = "CompanyNameLabel";
        item[1] = companyNameLabel;
        pairs.add(item.clone());
        item[0] = "WebsiteLabel";
        item[1] = websiteLabel;
        pairs.add(item.clone());
        item[0] = "ServiceLabel";
        item[1] = serviceLabel;
        pairs.add(item.clone());
        item[0] = "MaterialLabel";
        item[1] = materialLabel;
        pairs.add(item.clone());
        item[0] = "ProductLabel";
        item[1] = productLabel;
        pairs.add(item.clone());
        item[0] = "FundNoteLabel";
        item[1] = fundNoteLabel;
        pairs.add(item.clone());
        item[0] = "ItemCategoryLabel";
        item[1] = itemCategoryLabel;
        pairs.add(item.clone());
        item[0] = "ItemClassLabel";
        item[1] = itemClassLabel;
        pairs.add(item.clone());
        item[0] = "ItemNotesLabel";
        item[1] = itemNotesLabel;
        pairs.add(item.clone());
        item[0] = "SalesLabel";
        item[1] = salesLabel;
        pairs.add(item.clone());
        item[0] = "ApptLabel";
        item[1] = apptLabel;
        pairs.add(item.clone());
        item[0] = "InvoiceLabel";
        item[1] = invoiceLabel;
        pairs.add(item.clone());
        item[0] = "PatronizationLabel";
        item[1] = patronizationLabel;
        pairs.add(item.clone());
        item[0] = "CompanyLabel";
        item[1] = companyLabel;
        pairs.add(item.clone());
        item[0] = "Office_LocationLabel";
        item[1] = officeLocationLabel;
        pairs.add(item.clone());
        item[0] = "WareHouseLabel";
        item[1] = wareHouseLabel;
        pairs.add(item.clone());
        item[0] = "SupplierLabel";
        item[1] = supplierLabel;
        pairs.add(item.clone());
        item[0] = "IntakeLabel";
        item[1] = intakeLabel;
        pairs.add(item.clone());
        item[0] = "Currency";
        // The base currency id is sent as text.
        item[1] = currency + "";
        pairs.add(item.clone());
        item[0] = "NBSP";
        item[1] = " ";
        pairs.add(item.clone());
        return pairs;
    }

    /**
     * Builds the JavaScript UserPreferences object for client-side use.
     */
    public String buildUserPreferencesScript() {
        // Text values (labels through escapeSingleQuote, and the date format, CurrencyName,
        // DefaultWalkinCustomerName, UITheme and AutoLoad) are escaped for a JavaScript string, so a
        // quote or "</" in one of them stays inside its string. The date format is upper-cased for
        // the client-side picker.
        return "" + "var UserPreferences={};" +

                "UserPreferences['MultiCurrency']='" + multiCurrency + "';" +
                "UserPreferences['MultiOfficeLocation']='" + multiOfficeLocation + "';" +
                "UserPreferences['AccrualAccounting']='" + getSettingInt("AccrualAccounting") + "';" +
                "UserPreferences['Type']='" + getProductType() + "';" +
                "UserPreferences['ProductType']='" + getProductTypeCode() + "';" +
                "UserPreferences['RenderServices']='" + renderServices + "';" +
                "UserPreferences['UseRawMaterials']='" + useRawMaterials + "';" +
                "UserPreferences['BuySellProducts']='" + buySellProducts + "';" +
                "UserPreferences['ProduceProducts']='" + produceProducts + "';" +
                "UserPreferences['UseProductAsMaterial']='" + useProductAsMaterial + "';" +
                "UserPreferences['UseHotelRoomsManagement']='" + useHotelRooms + "';" +

                "UserPreferences['UserLabel']='" + escapeSingleQuote(translateLabel(userLabel)) + "';" +
                "UserPreferences['QuotationLabel']='" + escapeSingleQuote(translateLabel(quotationLabel)) + "';" +
                "UserPreferences['StaffLabel']='" + escapeSingleQuote(translateLabel(staffLabel)) + "';" +
                "UserPreferences['DepartmentLabel']='" + escapeSingleQuote(translateLabel(departmentLabel)) + "';" +
                "UserPreferences['ClassLabel']='" + escapeSingleQuote(translateLabel(getSettingString("ClassLabel"))) + "';" +
                "UserPreferences['GuardianLabel']='" + escapeSingleQuote(translateLabel(getSettingString("GuardianLabel"))) + "';" +
                "UserPreferences['LessonPlanLabel']='" + escapeSingleQuote(translateLabel(getSettingString("LessonPlanLabel"))) + "';" +
                "UserPreferences['StudentLabel']='" + escapeSingleQuote(translateLabel(studentLabel)) + "';" +
                "UserPreferences['CustomerLabel']='" + escapeSingleQuote(translateLabel(customerLabel)) + "';" +
                "UserPreferences['ContactNameLabel']='" + escapeSingleQuote(translateLabel(contactNameLabel)) + "';" +
                "UserPreferences['CompanyNameLabel']='" + escapeSingleQuote(translateLabel(companyNameLabel)) + "';" +
                "UserPreferences['WebsiteLabel']='" + escapeSingleQuote(translateLabel(websiteLabel)) + "';" +

                "UserPreferences['ServiceLabel']='" + escapeSingleQuote(translateLabel(serviceLabel)) + "';" +
                "UserPreferences['ApptLabel']='" + escapeSingleQuote(translateLabel(apptLabel)) + "';" +
                "UserPreferences['MaterialLabel']='" + escapeSingleQuote(translateLabel(materialLabel)) + "';" +
                "UserPreferences['ProductLabel']='" + escapeSingleQuote(translateLabel(productLabel)) + "';" +
                "UserPreferences['ItemCategoryLabel']='" + escapeSingleQuote(translateLabel(itemCategoryLabel)) + "';" +
                "UserPreferences['ItemClassLabel']='" + escapeSingleQuote(translateLabel(itemClassLabel)) + "';" +
                "UserPreferences['ItemNotesLabel']='" + escapeSingleQuote(translateLabel(itemNotesLabel)) + "';" +

                "UserPreferences['SalesLabel']='" + escapeSingleQuote(translateLabel(salesLabel)) + "';" +
                "UserPreferences['InvoiceLabel']='" + escapeSingleQuote(translateLabel(invoiceLabel)) + "';" +
                "UserPreferences['FundNoteLabel']='" + escapeSingleQuote(translateLabel(fundNoteLabel)) + "';" +
                "UserPreferences['CompanyLabel']='" + escapeSingleQuote(translateLabel(companyLabel)) + "';" +
                "UserPreferences['Office_LocationLabel']='" + escapeSingleQuote(translateLabel(officeLocationLabel)) + "';" +
                "UserPreferences['WareHouseLabel']='" + escapeSingleQuote(translateLabel(wareHouseLabel)) + "';" +
                "UserPreferences['SupplierLabel']='" + escapeSingleQuote(translateLabel(supplierLabel)) + "';" +
                "UserPreferences['IntakeLabel']='" + escapeSingleQuote(translateLabel(intakeLabel)) + "';" +
                "UserPreferences['DateFormart']='" + AppHelper.escapeJsString(dateFormat.toUpperCase()) + "';" +
                "UserPreferences['Currency']='" + currency + "';" +
                "UserPreferences['CurrencyName']='" + AppHelper.escapeJsString(currencyName) + "';" +
                "UserPreferences['PrintLayout']='" + printLayout + "';" +
                "UserPreferences['LinePrinterFontSize']='" + linePrinterFontSize + "';" +
                "UserPreferences['LinePrinterWidth']='" + linePrinterWidth + "';" +
                "UserPreferences['NormalPrinterWidth']='" + normalPrinterWidth + "';" +
                "UserPreferences['NormalPrinterHeight']='" + normalPrinterHeight + "';" +
                "UserPreferences['BarcodeScanner']='" + barcodeScanner + "';" +
                "UserPreferences['InvoicedItemsAutoSupplied']='" + invoicedItemsAutoSupplied + "';" +
                "UserPreferences['RegCustomerPaysComplete']='" + regCustomerPaysComplete + "';" +
                "UserPreferences['CustomersMakePaymentsDuringInvoicing']='" + customersMakePayments + "';" +
                "UserPreferences['DefaultPaymentMethod']='" + defaultPaymentMethod + "';" +
                "UserPreferences['CustomersCanProdSpecDiscRate']='" + customersCanProdSpecDiscRate + "';" +
                "UserPreferences['CustomersCanInvoiceAmountDiscRate']='" + getSettingInt("CustomersCanInvoiceAmountDiscRate") + "';" +
                "UserPreferences['SpecialDiscountAllowed']='" + getSettingInt("SpecialDiscountAllowed") + "';" +
                "UserPreferences['DirectDiscountEntryAllowed']='" + getSettingInt("DirectDiscountEntryAllowed") + "';" +
                "UserPreferences['CustomersCanGetDiscountDuringInvoicing']='" + customersCanGetDiscount + "';" +
                "UserPreferences['AutoPrintAfterTransactions']='" + autoPrintAfterTransactions + "';" +
                "UserPreferences['UseDefaultRegisteredCustomer']='" + useDefaultRegisteredCustomer + "';" +
                "UserPreferences['AllowRCustomerPrice']='" + getSettingInt("AllowRCustomerPrice") + "';" +

                "UserPreferences['AllowWholeSalePriceSwitching']='" + allowWholeSalePriceSwitching + "';" +
                "UserPreferences['AllowSellingPriceVariation']='" + getSettingInt("AllowSellingPriceVariation") + "';" +
                "UserPreferences['AllowDiscountPriceLevels']='" + getSettingInt("AllowDiscountPriceLevels") + "';" +
                "UserPreferences['MaterialUsageRenderedService']='" + getSettingInt("MaterialUsageRenderedService") + "';" +
                "UserPreferences['ProductUsageRenderedService']='" + getSettingInt("ProductUsageRenderedService") + "';" +
                "UserPreferences['UseProductsAttributes']='" + useProductsAttributes + "';" +
                "UserPreferences['UseVisualInvoicing']='" + useVisualInvoicing + "';" +

                "UserPreferences['TrackServiceParticipants']='" + getSettingOrZero("TrackServiceParticipants") + "';" +
                "UserPreferences['PointAccuSystem']='" + getSettingOrZero("PointAccuSystem") + "';" +
                "UserPreferences['MinimumPointValueRequired']='" + getSettingOrZero("MinimumPointValueRequired") + "';" +
                "UserPreferences['DefaultWalkinCustomerName']='" + AppHelper.escapeJsString(getSettingString("DefaultWalkinCustomerName")) + "';" +

                "UserPreferences['AutoPriceDPlaces']='" + autoPriceDPlaces + "';" +
                "UserPreferences['CustomerCoyNameUse']='" + getSettingOrZero("CustomerCoyNameUse") + "';" +
                "UserPreferences['UseGiftVoucher']='" + getSettingOrZero("UseGiftVoucher") + "';" +

                "UserPreferences['UID']='" + userId + "';" +
                "UserPreferences['UITheme']='" + AppHelper.escapeJsString(uiTheme) + "';" +
                "UserPreferences['AutoLoad']='" + AppHelper.escapeJsString(autoLoad) + "';" +
                "" +
                "";
    }

    /*============ Transient buffer accessors ============*/
    public String getOutputBuffer() {
        return outputBuffer;
    }

    public void setOutputBuffer(String s) {
        // setOutputBuffer accepts null and empty text, unlike the header and footer setters.
        outputBuffer = s;
    }

    public void appendOutputBuffer(String s) {
        // Appending to a null buffer starts from "", so the first append gives just the appended
        // text.
        if (outputBuffer == null) outputBuffer = "";
        outputBuffer += s;
    }

    public void clearOutputBuffer() {
        outputBuffer = null;
    }

    public boolean hasOutputBuffer() {
        // A buffer that is null or empty counts as absent.
        return (outputBuffer != null) && !outputBuffer.isEmpty();
    }

    public String getHeaderBuffer() {
        return headerBuffer;
    }

    public void setHeaderBuffer(String s) {
        // Null or empty text is ignored, so a header message cannot be removed by setting "";
        // clearHeaderBuffer is the way to empty it.
        if (s == null || s.isEmpty()) return;
        headerBuffer = s;
    }

    public void appendHeaderBuffer(String s) {
        // Null or empty text is skipped, so a null buffer stays null rather than becoming "".
        if (s == null || s.isEmpty()) return;
        if (headerBuffer == null) headerBuffer = "";
        headerBuffer += s;
    }

    public void clearHeaderBuffer() {
        headerBuffer = null;
    }

    public boolean hasHeaderBuffer() {
        return (headerBuffer != null) && !headerBuffer.isEmpty();
    }

    public String getFooterBuffer() {
        return footerBuffer;
    }

    public void setFooterBuffer(String s) {
        // Same rules as the header buffer: empty text never replaces or starts the footer message,
        // and only clearFooterBuffer empties it.
        if (s == null || s.isEmpty()) return;
        footerBuffer = s;
    }

    public void appendFooterBuffer(String s) {
        if (s == null || s.isEmpty()) return;
        if (footerBuffer == null) footerBuffer = "";
        footerBuffer += s;
    }

    public void clearFooterBuffer() {
        footerBuffer = null;
    }

    public boolean hasFooterBuffer() {
        return (footerBuffer != null) && !footerBuffer.isEmpty();
    }

    public String getScriptBuffer() {
        return scriptBuffer;
    }

    public void setScriptBuffer(String s) {
        // The script buffer takes any text, including empty text, in both set and append.
        scriptBuffer = s;
    }

    public void appendScriptBuffer(String s) {
        if (scriptBuffer == null) scriptBuffer = "";
        scriptBuffer += s;
    }

    public void clearScriptBuffer() {
        scriptBuffer = null;
    }

    public boolean hasScriptBuffer() {
        // Unlike the other buffer checks, this one is true for an empty script buffer; only null
        // counts as absent.
        return scriptBuffer != null;
    }

    /*
     * Messages for the page: success and info text goes to the header buffer, errors and
     * warnings to the footer buffer (shown as the success and warning alerts).
     */
    public void setSuccessMessage(String s) {
        setHeaderBuffer(s);
    }

    public void setMessage(String s) {
        setHeaderBuffer(s);
    }

    public void addSuccessMessage(String s) {
        appendHeaderBuffer(s);
    }

    public void addMessage(String s) {
        appendHeaderBuffer(s);
    }

    public void setErrorMessage(String s) {
        setFooterBuffer(s);
    }

    public void setError(String s) {
        setFooterBuffer(s);
    }

    public void setStatusMessage(String s) {
        setFooterBuffer(s);
    }

    public void addErrorMessage(String s) {
        appendFooterBuffer(s);
    }

    public void addError(String s) {
        appendFooterBuffer(s);
    }

    /* ── Access-control helpers ── */
    public void removeAccessIds(String idsToRemoveCsv) {
        int[] current = Arrays.stream(accessList.split(":")).mapToInt(Integer::parseInt).toArray();
        int[] exclude = Arrays.stream(idsToRemoveCsv.split(",")).mapToInt(Integer::parseInt).toArray();
        Arrays.sort(current);
        Arrays.sort(exclude);
        int len = current.length;
        String kept = "";
        for (int i = 0; i < len; i++) {
            if (!containsId(current[i], exclude))
                continue;
            kept += current[i] + ":";
        }
        accessList = trimChar(kept, ':');
        parseAccessIds();
    }

    public void excludeAccessIds(String idsCsv) {
        // Both lists are parsed and sorted, so the rebuilt accessList is in ascending order and
        // always starts with 0. Example: accessList 7:3:12 with ids "3" gives 0:7:12, and
        // excluding every id leaves 0. parseAccessIds then refreshes accessIds and accessCsv.
        int[] current = Arrays.stream(accessList.split(":")).mapToInt(Integer::parseInt).toArray();
        int[] exclude = Arrays.stream(idsCsv.split(",")).mapToInt(Integer::parseInt).toArray();
        Arrays.sort(current);
        Arrays.sort(exclude);
        int len = current.length;
        String kept = "0:";
        for (int i = 0; i < len; i++) {
            if (containsId(current[i], exclude))
                continue;
            kept += current[i] + ":";
        }
        accessList = trimChar(kept, ':');
        parseAccessIds();
    }

    public String intersectAccessIds(String csv) {
        // The argument is split on ':' like accessList, not on commas. The ids it shares with
        // accessList are collected in ascending order, e.g. 12:4:0 against 0:4:7 collects 0:4:
        // before the trims.
        int[] left = Arrays.stream(csv.split(":")).mapToInt(Integer::parseInt).toArray();
        int[] right = Arrays.stream(accessList.split(":")).mapToInt(Integer::parseInt).toArray();
        Arrays.sort(left);
        Arrays.sort(right);
        int len = left.length;
        String common = "";
        for (int i = 0; i < len; i++) {
            if (!containsId(left[i], right))
                continue;
            common += left[i] + ":";
        }
        // trimLeading strips one leading '0' character, not one leading 0 entry. "0:4:" becomes
        // ":4:" and then "4", but "05" style text or "10:" would also lose its first character
        // only when it is '0'. If nothing is in common, the result is "".
        return trimChar(trimLeading(common, '0'), ':');
    }

    /*============ Text/HTML utility helpers ============*/
    public String sanitizeForFilename(Object input) {
        // Removes spaces and turns / \ & ' < > = into underscores, e.g. "A/B C" gives "A_BC". A
        // null input throws NullPointerException from toString.
        return input.toString()
                .replace(" ", "").replace("/", "_").replace("\\", "_")
                .replace("&", "_").replace("'", "_")
                .replace("<", "_").replace(">", "_").replace("=", "_");
    }

    public String stripHtmlTags(Object input) {
        // Deletes the words span and class wherever they occur, then spaces and markup characters,
        // so ordinary text loses them too: <span class='x'>classic</span> ends up as xic.
        return input.toString()
                .replace("span", "").replace("class", "")
                .replace(" ", "").replace("/", "").replace("\\", "")
                .replace("&", "").replace("'", "").replace("\"", "")
                .replace("<", "").replace(">", "").replace("=", "");
    }

    public String stripSpans(Object input) {
        // Converts the input to text and runs one stripSpanTag pass over it.
        return stripSpanTag(input.toString());
    }

    public String stripSpansTwice(Object input) {
        return stripSpansDouble(input.toString());
    }

    public String stripSpansDouble(String input) {
        // Two passes of stripSpanTag, because each pass handles only the first <span tag it finds.
        return stripSpanTag(stripSpanTag(input));
    }

    public String stripSpanTag(String input) {

        try {
            if (input.contains("<span")) {
                String replacement = "";
                // Only the first "<span" tag is handled per call. Its end is taken from the first
                // '>' anywhere in the input, which can come before the span and make substring
                // throw. In that case the input is returned unchanged. The recursion through
                // stripSpans strips nested span markers from the cut-out text; a tag none of the
                // markers match (a span without a class, e.g. with a style) is left as it is.
                String span = input.substring(input.indexOf("<span"), input.indexOf(">") + 1);
                // Example: for <span class="red"/>Total the cut-out tag is <span class="red"/>,
                // the markers leave red, and the tag is replaced by that text, giving redTotal.
                String stripped = span.replace("<span class=\\'", "").replace("\\'/>", "")
                                .replace("\\' />", "").replace("\\'  />", "").replace("<span class=\"", "")
                                .replace("\"/>", "").replace("\" />", "").replace("\"  />", "");

                // When the markers change nothing, the tag is put back as it was, and that ends
                // the recursion.
                input = input.replace(span, stripped.equals(span) ? span : stripSpans(stripped));
            }
        } catch (Exception ex) {
        }
        return input;
    }

    /*============ Character trim utilities ============*/
    protected String trimTrailing(String s, char c) {
        // Removes at most one trailing c. An empty string makes charAt(-1) throw
        // StringIndexOutOfBoundsException, so only non-empty text may be passed; trimChar checks
        // for that before calling.
        if (s == null) return null;
        if (s.charAt(s.length() - 1) == c)
            return s.substring(0, s.length() - 1);
        return s;
    }

    protected String trimLeading(String s, char c) {
        if (s == null || s.isEmpty()) return s;
        // Only one leading character is removed.
        if (s.charAt(0) == c)
            return s.substring(1);
        return s;
    }

    protected String trimChar(String s, char c) {
        // Strips every leading and then every trailing c, e.g. "::4:5::" becomes "4:5" and ":::"
        // becomes ""; null stays null.
        if (s == null) return null;
        while (!s.isEmpty() && s.charAt(0) == c) s = trimLeading(s, c);
        while (!s.isEmpty() && s.charAt(s.length() - 1) == c) s = trimTrailing(s, c);
        return s;
    }

    /**
     * Renders the upper-cased text into a small PNG image.
     */
    public void writeWatermark(String text, String filePath) {
        writeWatermarkImage(text, new File(filePath));
    }

    public void writeCompanyWatermark(File outFile) {
        // A null company name makes toUpperCase throw inside writeWatermarkImage, where the
        // exception is swallowed, so no file is written.
        writeWatermarkImage(getCompanyName(), outFile);
    }

    public synchronized void writeWatermarkImage(String text, File outFile) {
        // The method is synchronized on this object, so two calls on the same session draw and
        // write one after the other.
        try {
            String label = text.toUpperCase();
            // The image width is 4 pixels per character at a fixed 10 pixel height. An empty
            // text gives width 0, the constructor throws, and the exception is swallowed with no
            // file written.
            int imgW = 4 * label.length();
            int h = 10;
            char[][] charSets = new char[1][];
            charSets[0] = label.toCharArray();
            // The grayscale image is filled white, then the text is drawn in gray from x 0 with
            // its baseline at y 8 in a 6-point font; a four-letter text gives a 16 by 10 PNG.
            BufferedImage barcodeImg = new BufferedImage(imgW, 10, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g2d = barcodeImg.createGraphics();
            Font font = new Font("Lucida Sans", Font.PLAIN, 6);
            RenderingHints rh = new RenderingHints(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            rh.put(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHints(rh);
            g2d.setFont(font);
            g2d.setColor(Color.white);
            g2d.fillRect(0, 0, imgW, h);
            g2d.setColor(Color.gray);
            g2d.drawChars(charSets[0], 0, charSets[0].length, 0, 8);
            g2d.dispose();
            // Any failure, including a missing target folder, is swallowed here, so callers cannot
            // tell whether a file was written.
            ImageIO.write(barcodeImg, "png", outFile);
        } catch (Exception ex) {
        }
    }

    /*============ UI option helpers ============*/
    public boolean isFeature32Enabled() {
        // Features 32 and 33 are access rights, checked against accessIds like any other id.
        return isAccessAllowed(32);
    }

    public boolean isFeature33Enabled() {
        return isAccessAllowed(33);
    }

    public String buildPrintBlockStyle(boolean showBlock) {

        String style = "";
        // The styles are emitted only for users without access right 33; with it the result is "".
        // showBlock adds a print-media rule that hides the body. The rest is always present: it
        // turns off text selection, hides the report, download and print links in .title-bar, and
        // appends the context-menu blocking script.
        if (!isFeature33Enabled()) {
            style += ""
                    + (showBlock
                    ? "<style media=\"print\" type=\"text/css\"> body { display: none !important; visibility:hidden !important; }</style>"
                    : "")
                    + "<style  type=\"text/css\">"
                    + " body{ "
                    + "-webkit-touch-callout: none;"
                    + "-webkit-user-select: none;"
                    + "-khtml-user-select: none;"
                    + "-moz-user-select: none;"
                    + "-ms-user-select: none;"
                    + "user-select: none;"
                    + "}"
                    + ".title-bar a.report,"
                    + ".title-bar a.download,"
                    + ".title-bar a.print"
                    + "{"
                    + "display: none !important; visibility:hidden !important;"
                    + "}"
                    + "</style>"
                    + ""
                    + contextMenuBlockScript();
        }
        return style;
    }

    public String contextMenuBlockScript() {
        return ""
                + "<script type=\"text/javascript\">document.addEventListener(\"contextmenu\", function(e){    e.preventDefault();}, false);</script>";//prevent right-click
    }

    /*============ Translation helpers ============*/
    public String translate(String text) {
        // findTranslationByHash returns null only on a first miss, and then the original text is
        // used; every other path returns text.
        String t = findTranslationByHash(text);
        return (t == null) ? text : t;
    }

    public String findTranslationByHash(String text) {

        // With no cache, no locale, locale en or empty text, the text itself is returned without a
        // lookup. Otherwise the key is the hashCode of the lower-cased text, so "Total" and
        // "TOTAL" share one entry.
        if (translationCacheByHash == null || locale == null || locale.equalsIgnoreCase("en") || text.isEmpty())
            return text;
        int hash = text.toLowerCase().hashCode();
        if (translationCacheByHash.containsKey(hash)) {
            return translationCacheByHash.get(hash).toString();
        }
        // A miss stores the text as its own translation and returns null; the next call with the
        // same text finds that entry and returns it, so untranslated strings gather in the cache.
        translationCacheByHash.put(hash, text);
        return null;
    }

    public String translateLabel(String label) {

        // buildUserPreferencesScript passes each label through this method before escaping it, so
        // a null from findTranslation never reaches the script.
        String t = findTranslation(label);
        return (t == null) ? label : t;
    }

    public String findTranslation(String label) {

        // Same scheme as findTranslationByHash, but gated by language instead of locale and using
        // translationCache.
        if (translationCache == null || language == null || language.equalsIgnoreCase("en") || label.isEmpty())
            return label;
        int hash = label.toLowerCase().hashCode();
        if (translationCache.containsKey(hash)) {
            return translationCache.get(hash);
        }
        translationCache.put(hash, label);
        return null;
    }

    /**
     * Load application identity labels from the application properties.
     */
    public void loadApplicationInfo() {

        appName = appProperties.getProperty("ApplicationName");
        appUrl = appProperties.getProperty("ApplicationURL");
        appUrlPath = appProperties.getProperty("ApplicationURLPath");
        version = appProperties.getProperty("version");
        build = appProperties.getProperty("build");
        buildMinor = appProperties.getProperty("build_minor");
        if (buildMinor == null)
            buildMinor = "0";
        appFullName = appName + " " + version;
        versionString = version + "." + build + "." + buildMinor + "_" + customerType;
        queryVersion = "?__v=" + version + "." + build + "." + buildMinor + "_" + customerType;
    }

    public void parseDeviceInfo() {
        // Expects deviceInfo in the form name:version-x-os. The part before ':' is the browser
        // name; of the dash-separated rest, the first piece is the version, the third is the OS,
        // and the second is skipped. Example: "B:12.5-a-L" gives browserName B, browserVersion
        // 12.5 and osName L. Input with fewer parts throws ArrayIndexOutOfBoundsException to the
        // caller.
        String[] dp = deviceInfo.split(":");
        browserName = dp[0];
        String[] dx = dp[1].split("-");
        browserVersion = AppHelper.parseFloatValue(dx[0]);
        osName = dx[2];
    }

    public void loadSettingsRow(ResultSetWrapper rs) {
        try {
            // Copies every column of the current row into the map as text under its column name,
            // replacing entries with the same key that other loaders stored as Integer or Float;
            // getSettingInt still reads them because it parses toString.
            ResultSetMetaData md = rs.getMetaData();
            int col = md.getColumnCount();
            for (int i = 1; i <= col; i++) {
                settings.put(md.getColumnName(i), rs.getString(i));
            }
            settingsLoaded = true;
        } catch (Throwable ex) {
            // rethrow lets checked exceptions such as SQLException leave this method unchanged
            // even though it declares none.
            throw rethrow(ex);
        }
    }

    @Override
    public String toString() {
        // The section texts are joined with no separator between sections, so the company name
        // runs straight into User=.
        return "ORG= " + clientId + ":" + companyName +
                "User= " + userId + ":" + title + " " + lastName + " " + firstName +
                "Dept= " + deptName + "Location= " + officeLocation +
                "IP= " + ipAddress +
                "Device= " + deviceTimestamp + "/" + deviceInfo +
                "AddressArea= " + geoCoordinates + " - " + addressCity +
                "ISP= " + isp + "";
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        // The cast to T is unchecked and erased at run time, so the original Throwable is thrown
        // as it is. The RuntimeException return type only lets callers write throw rethrow(ex) so
        // the compiler sees that the branch ends; the method never returns normally.
        throw (T) ex;
    }

    /**
     * Returns the picker type identifier based on customerType.
     */
    public String getPickerType() {
        // customerType 2 selects the student variants, and any other value, including the default
        // 1, selects the customer ones; getPickerTable and getPickerIdColumn use the same switch.
        switch (customerType) {
            case 2:
                return "studentpicker";
            default:
                return "customerpicker";
        }
    }

    /**
     * Returns the record set name for the current organisation type.
     */
    public String getPickerTable() {
        switch (customerType) {
            case 2:
                return "students";
            default:
                return "customers";
        }
    }

    /**
     * Returns the primary-key column name for pickers and keyed lookups.
     */
    public String getPickerIdColumn() {
        switch (customerType) {
            case 2:
                return "StudentID";
            default:
                return "CustomerID";
        }
    }

    public void loadSchoolSettings(ResultSetWrapper r, DbConnector db) throws SQLException {
        // The term and session names are looked up with two extra queries through db. A failed
        // lookup leaves the id as text, e.g. term 2 with no matching row gives "2".
        settings.put("ClassLabel", r.getString("ClassLabel"));

        currentTerm = r.getInt("CurrentTerm");
        settings.put("CurrentTerm", currentTerm);
        termName = loadTermName(currentTerm, db);
        settings.put("CurrentTermName", termName);

        currentSessionId = r.getInt("CurrentSessionID");
        settings.put("CurrentSessionID", currentSessionId);
        sessionName = loadSessionName(currentSessionId, db);
        settings.put("CurrentSession", sessionName);

        // The CurrentTerm and CurrentSessionID columns are part of this row, so the Integer
        // entries stored above are replaced by their text here; the numeric getters still parse
        // them.
        ResultSetMetaData md = r.getMetaData();
        int col = md.getColumnCount();
        for (int i = 1; i <= col; i++) {
            settings.put(md.getColumnName(i), r.getString(i));
        }
    }

    public void loadStudentSettings(ResultSetWrapper r) {
        // Runs the full loadSystemSettings on the same row first, so the row must carry every
        // column that method reads. The school values are then layered on top, and customerLabel
        // is overwritten with the student label in both the field and the map.
        loadSystemSettings(r);
        // showCustomerInfoOnPrintout is forced to 1 whatever the row said.
        showCustomerInfoOnPrintout = 1;
        officeLocationLabel = r.getString("Office_LocationLabel");
        settings.put("Office_LocationLabel", officeLocationLabel);

        studentLabel = r.getString("StudentLabel");
        settings.put("StudentLabel", studentLabel);
        // same label across multiple operations
        customerLabel = studentLabel;
        settings.put("CustomerLabel", customerLabel);

        studentRecordLabel = r.getString("StudentRecordLabel");
        settings.put("StudentRecordLabel", studentRecordLabel);
        regStudentPaysComplete = r.getIntOrZero("RegStudentPaysComplete");
        settings.put("RegStudentPaysComplete", regStudentPaysComplete);
        studentsMakePayments = r.getIntOrZero("StudentsMakePaymentsDuringInvoicing");
        settings.put("StudentsMakePaymentsDuringInvoicing", studentsMakePayments);
        studentsCanGetDiscount = r.getIntOrZero("StudentsCanGetDiscountDuringInvoicing");
        settings.put("StudentsCanGetDiscountDuringInvoicing", studentsCanGetDiscount);

        resultEditLimit = r.getInt("ResultEditLimit");
        settings.put("ResultEditLimit", resultEditLimit);
        emailStudentTransaction = r.getIntOrZero("EmailStudentTransaction");
        settings.put("EmailStudentTransaction", emailStudentTransaction);
        smsStudentTransaction = r.getIntOrZero("SMSStudentTransaction");
        settings.put("SMSStudentTransaction", smsStudentTransaction);
        showStudentBalance = r.getIntOrZero("ShowStudentBalanceOnPrintout");
        settings.put("ShowStudentBalanceOnPrintout", showStudentBalance);
        settings.put("UseWalkinStudent", r.getIntOrZero("UseWalkinStudent"));
        settings.put("DefaultWalkinStudentName", r.getString("DefaultWalkinStudentName"));

        settings.put("ConfigLastUpdate", r.getString("LastUpdate"));
    }

    /* ── School accessors ── */
    public int getSectionId() {
        return sectionId;
    }

    public String getStudentLabel() {
        return studentLabel;
    }

    public int getStudentsMakePayments() {
        return studentsMakePayments;
    }

    public int getStudentsCanGetDiscount() {
        return studentsCanGetDiscount;
    }

    public String getSubjectLabel() {
        return getSettingString("SubjectLabel");
    }

    public String getClassLabel() {
        return getSettingString("ClassLabel");
    }

    public String getClassLabelText() {
        return getSettingString("ClassLabel");
    }

    public String getLessonPlanLabel() {
        return getSettingString("LessonPlanLabel");
    }

    public String getGuardianLabel() {
        return getSettingString("GuardianLabel");
    }

    public String getSessionLabel() {
        return getSettingString("SessionLabel");
    }

    public String getTermLabel() {
        return getSettingString("TermLabel");
    }

    public String getCustomerOrStudentLabel() {
        return getCompanyLabel();
    }

    public String getSubjects() {
        return subjects;
    }

    public String[] getSubjectArray() {
        // subjects is set only by loadStaffProfile on school installs; elsewhere it stays null,
        // and split then throws NullPointerException. Example: "3,5" gives {"3", "5"}, and the
        // fallback "0" gives {"0"}.
        return subjects.split(",");
    }

    public String getCurrentSessionName() {
        return sessionName;
    }

    public int getCurrentSessionId() {
        return currentSessionId;
    }

    public String getClientResPathFor(String fname) {
        // Same lookup as getLogoFullPath for any file name: the ClientRes copy when that file
        // exists, otherwise the products path.
        fname = AppHelper.cleanFileName(fname);
        String logo = appProperties.getProperty("ClientResPath") + "/" + "ClientRes" + "/" + fname;
        String prod = appProperties.getProperty("ClientResPath") + "/" + "products" + "/" + fname;
        File fx = new File(logo);
        if (!fx.exists())
            logo = prod;
        return logo;
    }

    public String getLogoCachedPathFor(String fname) {
        return AppHelper.toDataUri(getClientResPathFor(fname));
    }

    /**
     * Returns a data URI for the image named by the current key.
     */
    public String getCurrentLogoPath() {
        // Needs setCurrentKey first, because pendingKey names the file passed to
        // getClientResPathFor.
        return AppHelper.toDataUri(getClientResPathFor(getCurrentKey()));
    }

    public String getCurrentKey() {
        return pendingKey;
    }

    public void setCurrentKey(String k) {
        pendingKey = k;
    }

    public String getAccessString() {

        return getCompanyName();
    }

    public int getCurrentTerm() {
        return currentTerm;
    }

    public int getTermSequence() {
        return termSequence;
    }

    public int getSessionSequence() {
        return sessionSequence;
    }

    public String getCurrentTermName() {
        return termName;
    }

    public String getTermNameText() {
        return termName;
    }

    public String loadTermName(int id, DbConnector db) {
        try {
            // Reads the Name of the sch_term row with that ID. Any exception, such as no row or a
            // failed query, returns the id as text instead.
            ResultSetWrapper r = db.query("select * from `sch_term` where `ID`=" + id);
            r.next();
            return r.getString("Name");
        } catch (Exception ex) {
        }
        return id + "";
    }

    public String loadSessionName(int id, DbConnector db) {
        try {
            // Same lookup against sch_session, with the same fallback to the id as text.
            ResultSetWrapper r = db.query("select * from `sch_session` where `ID`=" + id);
            r.next();
            return r.getString("Name");
        } catch (Exception ex) {
        }
        return id + "";
    }

    public int getDefaultZero() {
        return 0;
    }


    // ---- stock: names the stock pages read
    /** Set when the page answers the access API (no paging footer in CSV). */
    public boolean apiRequest = false;
    /**
     * These aliases only forward to the main getters, so their results follow the same rules;
     * currency() returns the base currency symbol, not its id.
     */
    public String currency() { return getCurrencySymbol(); }
    public int getAccessLevel() { return getLevel(); }
    public String getCurrencyHtmlEntityById(int id) { return getCurrencyHtmlEntityAt(id); }
    public String getGoodsLabel() { return getProductLabel(); }
    public String productLabel() { return getProductLabel(); }
    public String supplierLabel() { return getSupplierLabel(); }
    public String userLabel() { return getUserLabel(); }
    public String warehouseLabel() { return getWareHouseLabel(); }
    public String getOfficeLabel() { return getOfficeLocationLabel(); }
    public String officeLocationLabel() { return getOfficeLocationLabel(); }
    public String getNotesLabel() { return getItemNotesLabel(); }
    public String getStaffName(int id) { return getUserName(id); }
    public int getMultiLocationMode() { return getMultiOfficeLocation(); }
    public int officeLocationMode() { return getMultiOfficeLocation(); }
    public int getUseLocations() { return getMultiOfficeLocation(); }
    public boolean hasRight(int id) { return isAccessAllowed(id); }
    /** The company name comes from the licence or the client account (OrgName) and is not edited here. */
    public boolean isCompanyNameLocked() {
        // True only when appProperties is set and OrgName is non-empty; with no properties loaded
        // it is false.
        return appProperties != null && appProperties.getProperty("OrgName", "").length() > 0;
    }
}
