package app.web2;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppHelper extends CountryOptions {
    /**
     * Builds the HTML pagination bar for a paged result. Page links call paginateCallback when it
     * is given, and the default form submitter otherwise. The totals are computed first, even when
     * nothing is rendered.
     */
    public static String buildPageNavHtml(SessionSettings settings, DbConnector db, QueryInfo info, String key, String paginateCallback) {
        // Builds the HTML pagination bar ("Showing rows x to y of N" plus one link per page)
        // for a paged result; the page links call paginateCallback when one is given.

        String resultSetStr = "";

        // computeTotals runs before the paged and hidden checks, so its query cost is paid even
        // when this returns an empty string.
        computeTotals(settings, db, info, key);

        if (info.paged == true) {

            if (info.hidden == false) {

                info.pageEnd = info.offset + info.pageSize;

                // Clamps the last shown row on the final page. With offset 40, pageSize 20 and 50
                // rows, pageEnd becomes 50 rather than 60, so the bar reads "41 to 50 of 50".
                if (info.pageEnd > info.totalRows)
                    info.pageEnd = info.totalRows;

                resultSetStr += "<nav class=\"text-right view_totals hideonprint\">"
                        + "<ul class=\"pagination no-margin\"><li ><span>"
                        + "Showing rows " + (info.offset + 1) + " to " + info.pageEnd + " of " + formatCount((double) info.totalRows)
                        + "</span></li>"
                        + "<li ><span> Page: </span></li>"
                        + "    ";
                int x = 0;
                // In debug mode the page links are left out, but the summary still shows and the
                // list and nav are still closed.
                if (settings.debug == false) {
                    // One link per page, stepping j by pageSize. The page count is the total
                    // divided by the page size, rounded up: 50 rows at 20 per page gives j = 0, 20
                    // and 40, so three links. pageSize must be positive, or j never advances.
                    for (int j = 0; j < info.totalRows; j = j + info.pageSize) {
                        x++;

                        // A page counts as current only when offset equals its start row exactly.
                        // An offset that is not a multiple of pageSize marks no page as active.
                        resultSetStr += "<li class='" + ((info.offset == j) ? "active" : "") + "'>"
                                + ((info.offset == j) ? "<span>" + x + "</span>"
                                        : ("<a  onclick='" + (paginateCallback == null
                                                ? ("pU.submitpagenatedform2(this," + info.pageSize + "," + j + ","
                                                        + info.totalRows + ");")
                                                : ("executeFunctionByName(\"" + paginateCallback + "\",window,\""
                                                        + ("&RowLimit=" + info.pageSize + "&startRow=" + (j)
                                                                + "&TotalRecords=" + info.totalRows + "")
                                                        + "\");"))
                                                + " return false;'>" + x + "</a>"))
                                + "</li>";
                    }
                }
                resultSetStr += "</ul></nav>";
            }
        }

        return resultSetStr;
    }

    /**
     * XML form of the pagination data. It emits one startRowOptions element per page, and
     * current="1" marks the page whose start row equals offset.
     */
    public static String buildPageNavXml(SessionSettings settings, DbConnector db, QueryInfo info, String key) {
        String resultSetStr = "";

        computeTotals(settings, db, info, key);

        if (info.paged == true) {

            if (info.hidden == false) {

                info.pageEnd = info.offset + info.pageSize;

                if (info.pageEnd > info.totalRows)
                    info.pageEnd = info.totalRows;

                // The bare TotalRecords element carries the raw count. The attribute of the same
                // name carries the formatted count.
                resultSetStr += "<TotalRecords>" + info.totalRows + "</TotalRecords>"
                        + "<RecordNavigation"
                        + " TotalRecords=\"" + formatCount((double) info.totalRows) + "\""
                        + " startRow=\"" + (info.offset + 1) + "\""
                        + " endRow=\"" + info.pageEnd + "\" "
                        + " RowLimit=\"" + info.pageSize + "\" >";

                int x = 0;
                if (settings.debug == false) {

                    // Same page stepping as the HTML bar. startRow here is zero-based, while the
                    // startRow attribute on RecordNavigation is one-based.
                    for (int j = 0; j < info.totalRows; j = j + info.pageSize) {
                        x++;
                        String current = (info.offset == j) ? "1" : "0";

                        resultSetStr += "<startRowOptions"
                                + " value=\"" + j + "\""
                                + " startRow=\"" + (j) + "\""
                                + " TotalRecords=\"" + info.totalRows + "\""
                                + " RowLimit=\"" + info.pageSize + "\""
                                + " Page=\"" + x + "\""
                                + " current=\"" + current + "\" />";
                    }
                }
                resultSetStr += "</RecordNavigation>";
            }
        }

        return resultSetStr;
    }

    /**
     * JSON fragment of the pagination data, not a standalone object.
     */
    public static String buildPageNavJson(SessionSettings settings, DbConnector db, QueryInfo info, String key) {
        String resultSetStr = "";

        computeTotals(settings, db, info, key);

        if (info.paged == true) {

            if (info.hidden == false) {

                // The fragment starts with a comma, so it must be appended inside an object that
                // already has at least one member. All values are emitted as quoted strings.
                String sep = ",\"pagenation\":{";
                info.pageEnd = info.offset + info.pageSize;

                if (info.pageEnd > info.totalRows)
                    info.pageEnd = info.totalRows;

                resultSetStr += sep + ""
                        + "\"TotalRecords\":\"" + info.totalRows + "\" "
                        + ",\"startRow\":\"" + (info.offset + 1) + "\" "
                        + ",\"endRow\":\"" + info.pageEnd + "\"  "
                        + ",\"PageLimit\":\"" + info.pageSize + "\" ";

                resultSetStr += "}";
            }
        }
        return resultSetStr;
    }

    /**
     * CSV footer holding the totals.
     */
    public static String buildPageNavCsv(SessionSettings settings, DbConnector db, QueryInfo info, String key) {
        String resultSetStr = "";

        computeTotals(settings, db, info, key);

        if (info.paged == true) {

            if (info.hidden == false) {

                info.pageEnd = info.offset + info.pageSize;

                if (info.pageEnd > info.totalRows)
                    info.pageEnd = info.totalRows;

                // The two leading newlines set the footer apart from the data rows above it. The
                // header line has a space before its first comma.
                resultSetStr += "\n\nTotalRecords ,startRow,endRow,PageLimit";
                resultSetStr += "\n" + info.totalRows + "" + ","
                        + (info.offset + 1) + "" + ","
                        + info.pageEnd + "" + ","
                        + info.pageSize + "";
            }
        }
        return resultSetStr;
    }

    /**
     * Returns the session's settings object, creating and storing an empty one when none exists.
     * Later calls in the same session then get that same instance.
     */
    public static SessionSettings getSessionUser(HttpSession session) {

        SessionSettings user = null;
        try {
            // A failed lookup or cast is swallowed and treated like a missing attribute, so it
            // gets replaced below.
            user = (SessionSettings) session.getAttribute("user");

        } catch (Exception e) {
        }
        if (user == null) {
            user = new SessionSettings();
            session.setAttribute("user", user);

        }
        return user;
    }

    /**
     * Returns the ID of a customer whose name, address, mobile and email all match exactly.
     * Otherwise it inserts a new customer at the session's location and returns the new ID as a
     * string.
     */
    public static String findOrCreateCustomer(HttpServletRequest request, StringBuilder out, SessionSettings settings,
            DbConnector db, String name,
            String address, String mobile, String email) {

        try {
            if (!true) {
                throw new SQLException();
            }
            ResultSetWrapper rsc = db.query(
                    "select `ID`"
                            + " from `customers1` where `Name`='" + sqlText(name) + "' and `Mobile`='" + sqlText(mobile)
                            + "'  and `Email`='" + sqlText(email) + "' and `Address`='" + sqlText(address) + "' limit 1");
            // Only the first match is used. A lookup that throws SQLException falls through to the
            // insert.
            if (rsc.next()) {
                String customerID = rsc.getString("ID");
                rsc.refreshRows();
                return customerID;
            }
        } catch (SQLException e) {
        }

        db.executeUpdate("INSERT INTO `customers1` "
                + "set`ID`=NULL,"
                + "`LocationID`=" + settings.getLocationId()
                + " ,`Name`='" + sqlText(name) + "'"
                + " ,`Address`='" + sqlText(address) + "'"
                + " ,`Mobile`='" + sqlText(mobile) + "'"
                + " ,`Email`='" + sqlText(email) + "'"
                + " ,`DateTime`=UTC_TIMESTAMP()");
        // Reads the ID generated by the insert just above, so nothing may run on db in between.
        int customerID = db.fetchLastInsertId();
        return customerID + "";
    }

    /**
     * Returns true when at least one row was changed.
     */
    public static boolean updateCustomer(HttpServletRequest request, StringBuilder out, SessionSettings settings,
            DbConnector db, String customerID, String name,
            String address, String mobile, String email) {

        int rsc = db.executeUpdate(
                "update  `customers1` set"
                        + " `Name`='" + sqlText(name) + "'"
                        + " ,`Address`='" + sqlText(address) + "'"
                        + " ,`Mobile`='" + sqlText(mobile) + "'"
                        + " ,`Email`='" + sqlText(email) + "'"
                        + " where `ID`='" + sqlText(customerID) + "'");

        return rsc > 0;
    }

    /**
     * Escapes a value for use inside a single-quoted SQL literal. Backslashes are doubled first,
     * so the backslash added for NUL is not doubled again. For example, it\'s becomes it\\''s. A
     * null value returns null, which string concatenation turns into the text null.
     */
    private static String sqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''").replace("\0", "\\0");
    }

    /**
     * Fills translationCacheByHash for the session locale. A null or "en" locale leaves the cache
     * untouched.
     */
    public static void loadPrimaryLanguage(DbConnector db, SessionSettings settings) {
        if (settings.locale != null && !settings.locale.equalsIgnoreCase("en")) {

            boolean allowed = false;
            // The locale goes into the query as a column name, so it is only used when it matches
            // an entry of supportedLanguages, compared case-insensitively.
            for (String language : supportedLanguages) {
                if (language.equalsIgnoreCase(settings.locale)) {
                    allowed = true;
                    break;
                }
            }

            if (allowed) {

                settings.translationCacheByHash = new HashMap<>();
                try {
                    ResultSetWrapper lang = db.query("select `hashcode`,`en`,`" + settings.locale
                            + "` from `" + settings.redirectUrl + "`.`lang`");
                    while (lang.next()) {
                        String translated = lang.getString("" + settings.locale);
                        // An empty or missing translation falls back to the English text, so every
                        // hashcode maps to some text.
                        if (translated == null || translated.isEmpty()) {
                            translated = lang.getString("en");
                        }
                        // The cache is keyed by the numeric hashcode column. A duplicate hashcode
                        // keeps the last row read.
                        settings.translationCacheByHash.put(lang.getInt("hashcode"), translated);
                    }
                    lang.refreshRows();
                } catch (Exception e) {
                }

            } else {
                // An unsupported locale is reset to "en", so later calls skip loading.
                settings.locale = "en";
            }
        }
    }

    /**
     * Same as loadPrimaryLanguage, but for settings.language and translationCache.
     */
    public static void loadSecondaryLanguage(DbConnector db, SessionSettings settings) {
        if (settings.language != null && !settings.language.equalsIgnoreCase("en")) {
            boolean allowed = false;
            for (String language : supportedLanguages) {
                if (language.equalsIgnoreCase(settings.language)) {
                    allowed = true;
                    break;
                }
            }

            if (allowed) {
                settings.translationCache = new HashMap<>();
                try {
                    ResultSetWrapper lang = db.query("select `hashcode`,`en`,`" + settings.language
                            + "` from `" + settings.redirectUrl + "`.`lang`");
                    while (lang.next()) {
                        String translated = lang.getString("" + settings.language);
                        if (translated == null || translated.isEmpty()) {
                            translated = lang.getString("en");
                        }
                        settings.translationCache.put(lang.getInt("hashcode"), translated);
                    }
                    lang.refreshRows();
                } catch (Exception e) {
                }

            } else {
                settings.language = "en";
            }
        }
    }

    /**
     * Builds the menu tree: group menu label, then group label, then an array of items. It covers
     * permitted modules, the user's custom reports, custom modules, super-admin tasks and help
     * links. On error the items added so far are still returned.
     */
    public static JSONObject buildMenuJson(DbConnector db, SessionSettings settings) {

        JSONObject root = new JSONObject();

        String sql = "";
        try {

            sql = "SELECT " + DefaultReport.menuColumns(settings.redirectUrl) + "" +

                    " and  `modules`.`ID` in (" +
                    settings.getAccessCsv() + ")" +

                    " order by `modulemenu`.`ID` ASC ,`GroupDisplayOrder` asc ,`GroupLabel` asc ,`DisplayOrder` asc"
                    + ", `URL` asc,`Label` asc "
                    + " ,`modules_sub`.`ID` asc";

            // The ordering puts rows with the same URL next to each other, so skipping a URL equal
            // to the previous one, ignoring case, drops repeats. Repeats that are not adjacent
            // would still appear.
            String lastUrl = "";

            ResultSetWrapper result = db.query(sql);
            while (result.next()) {
                if (equalsIgnoreCaseSafe(lastUrl, result.getString("URL"))) {
                    continue;
                }
                lastUrl = result.getString("URL");

                String ID = result.getString("URL");
                addMenuItem(root, result.getString("Label"), ID,
                        result.getString("SMID"), nullToEmptyAlt(result.getString("Title")),
                        nullToEmptyAlt(result.getString("Target")), result.getString("Icon"),
                        result.getString("AllowMultiple"),
                        result.getString("GroupLabel"), result.getString("GroupIcon"),
                        result.getString("GroupMenuLabel"), result.getString("MenuIcon"));
            }

            result.resetCursor();

            String sqlc = "SELECT "
                    + " 'Custom Reports' as `GroupMenuLabel`, 'fa fa-book' as `MenuIcon`,"
                    + " '' as `GroupLabel`, 'fa fa-table' as `GroupIcon`, 0 as `AllowMultiple`, 'fa fa-table' as `Icon`,"
                    + " '' as `Target`, `Description`"
                    + " as `Title`, concat('CQ_',`Type`,'_',`ID`) as `SMID`, LEFT"
                    + "(`Description`,30) as `Label`, 0 as `Mode`,`DS`"
                    + "      ,`ID`,`Type`,`ModulePath`"
                    + " FROM `customquery` WHERE   `UID`=" + settings.getUserId() + " "
                    + "union SELECT "
                    + " 'Custom Reports' as `GroupMenuLabel`, 'fa fa-book' as `MenuIcon`,"
                    + " '' as `GroupLabel`, 'fa fa-table' as `GroupIcon`, 0 as `AllowMultiple`, 'fa fa-table' as `Icon`,"
                    + " '' as `Target`, `Description`"
                    + " as `Title`, concat('CQ_',`Type`,'_',`ID`) as `SMID`, LEFT"
                    + "(`Description`,30) as `Label`, 1 as `Mode`,'-1' as `DS`"
                    + ",`ID`,`Type`,'DataQueryBaseM' as `ModulePath`"
                    + " FROM `customquery_m` WHERE   `UID`=" + settings.getUserId() + "";
            result = db.query(sqlc);

            while (result.next()) {
                // DS 0 joins with "&" and any other DS value with "?". Mode becomes part of the
                // parameter name: a customquery row with ID 7 gets "qid0=7", and a customquery_m
                // row gets "qid1=7".
                String url = result.getString("ModulePath")
                        + (result.getInt("DS") == 0 ? "&" : "?")
                        + "runnow=1&qid" + result.getString("Mode") + "=" + result.getString("ID");
                addMenuItem(root, result.getString("Label"),
                        url, result.getString("SMID"), nullToEmptyAlt(result.getString("Title")),
                        nullToEmptyAlt(result.getString("Target")), result.getString("Icon"),
                        result.getString("AllowMultiple"),
                        result.getString("GroupLabel"), result.getString("GroupIcon"),
                        result.getString("GroupMenuLabel"), result.getString("MenuIcon"));
            }

            result.refreshRows();

            // load custom Modules
            if (settings.isAccessAllowed(44) || settings.isAccessAllowed(55)) {
                // Access right 44 adds a View Records item, and 55 adds an Add Record item, for
                // each custom module.
                int viewRecords = settings.isAccessAllowed(44) ? 1 : 0;
                int newRecords = settings.isAccessAllowed(55) ? 1 : 0;

                String shCustomDb = "SELECT `ID`,'Custom Modules' as `GroupMenuLabel`, 'fa fa-database' as `MenuIcon`,"
                        + " LEFT(`Description`,30) as `GroupLabel`, 'fa fa-table' as `GroupIcon`, 0"
                        + " as `AllowMultiple`, 'fa fa-table' as `Icon`, '' as `Target`, `Description`"
                        + " as `Title`, concat('SD_',`ID`) as `SMID`, LEFT"
                        + "(`Description`,30) as `Label`"
                        + " FROM `shareddatabase` where  1 >0" + " and (`LocationID`=" + settings.getLocationId()
                        + " OR `LocationID`=0)";
                // A null UserIDS shows the module to everyone. Otherwise the list is wrapped in
                // commas so only whole IDs match. For example, "3,12" becomes ",3,12,", which
                // matches user 12 but not user 2.
                String shCustomDb1 = shCustomDb
                        + " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%," + settings.getUserId()
                        + ",%' )";
                result = db.query(shCustomDb1);

                while (result.next()) {

                    String url = "CustomModule_Records.jsp?TableID=" + result.getString("ID");
                    String url2 = "CustomModule_Records.jsp?action2=1&TableID=" + result.getString("ID");

                    if (viewRecords == 1) {
                        addMenuItem(root, "View Records", url,
                                result.getString("SMID"), nullToEmptyAlt(result.getString("Title")),
                                nullToEmptyAlt(result.getString("Target")), "fa fa-table",
                                result.getString("AllowMultiple"),
                                result.getString("GroupLabel"), result.getString("GroupIcon"),
                                result.getString("GroupMenuLabel"), result.getString("MenuIcon"));
                    }

                    if (newRecords == 1) {
                        addMenuItem(root, "Add Record", url2,
                                result.getString("SMID"), nullToEmptyAlt(result.getString("Title")),
                                nullToEmptyAlt(result.getString("Target")), "fa fa-plus-square",
                                result.getString("AllowMultiple"),
                                result.getString("GroupLabel"), result.getString("GroupIcon"),
                                result.getString("GroupMenuLabel"), result.getString("MenuIcon"));

                    }
                }
                result.resetCursor();
            }
            // end load custom Modules

            if (settings.getUserId() == 1) {

                if (isWeb && settings.customerType == 1) {
                    addMenuItem(root, "License Details", "OnlineLicenseDetails", "", "", "", "", "0",
                            "Software License", "", "Administration", "fa fa-ticket");
                }

                addMenuItem(root, "Export Database", "OnlineDatabaseExport", "", "Export entire database",
                        "",
                        "fa fa-download", "0",
                        "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
                if (isWeb) {
                    addMenuItem(root, "Download Database", "OnlineDatabaseDownload", "", "Download entire database for offline use/backup",
                            "",
                            "fa fa-cloud-download", "0",
                            "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
                }
                if (settings.customerType == 1) {

                    addMenuItem(root, "Manage API Access", "ManAcessAPI", "", "Manage API Access Keys and Tokens",
                            "",
                            "fa fa-code", "0",
                            "General Configuration", "", "Administration", "fa fa-ticket");

                    addMenuItem(root, "View API Token Usage Log", "AccessAPIUsageLogView", "", "",
                            "",
                            "fa fa-archive", "0",
                            "General Configuration", "", "Administration", "fa fa-ticket");
                }

                addMenuItem(root, "Reset Database", "OnlineDatabaseReset", "", "Reset entire database deleting all transactions",
                        "",
                        "fa fa-gears", "0",
                        "Super-Admin Tasks", "", "Administration", "fa fa-ticket");

                addMenuItem(root, "Zero All " + settings.getCustomerLabel() + " Balances",
                        "OnlineDatabaseZeroCustomers", "", "Zero all " + settings.getCustomerLabel()
                                + " Balances using credit/dedit "
                                + settings.getFundNoteLabel(),
                        "",
                        "fa fa-gears", "0",
                        "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
                if (settings.customerType == 1) {
                    addMenuItem(root, "Disable Duplicate " + settings.getCustomerLabel() + " Records",
                            "OnlineDatabaseCleanCustomers", "",
                            "Disable Duplicate " + settings.getCustomerLabel()
                                    + " Records based on Mobilenumber,Email,"
                                    + settings.getCompanyNameLabel(),
                            "",
                            "fa fa-gears", "0",
                            "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
                }

                addMenuItem(root, "Zero All Bank Account Balances",

                        "OnlineDatabaseZeroBanks", "", "Zero all Bank Balances using Widthrawal/Cash-Lodgment "
                                + "",
                        "",
                        "fa fa-gears", "0",
                        "Super-Admin Tasks", "", "Administration", "fa fa-ticket");

                addMenuItem(root, "Zero All " + settings.getSupplierLabel() + " Balances",

                        "OnlineDatabaseZeroSuppliers", "", "Zero all " + settings.getSupplierLabel()
                                + " Balances using credit/dedit "
                                + settings.getFundNoteLabel(),
                        "",
                        "fa fa-gears", "0",
                        "Super-Admin Tasks", "", "Administration", "fa fa-ticket");

                addMenuItem(root, "Zero All Stock Balances",

                        "OnlineDatabaseZeroStocks", "", "Zero all Stock Balances using stock adjustments",
                        "",
                        "fa fa-gears", "0",
                        "Super-Admin Tasks", "", "Administration", "fa fa-ticket");

                addMenuItem(root, "Zero All " + settings.getMaterialLabel() + "-Stock Balances",

                        "OnlineDatabaseZeroStocksRawm", "", "Zero all " + settings.getMaterialLabel()
                                + "-Stock Balances using "
                                + settings.getMaterialLabel() + "-Usage",
                        "",
                        "fa fa-gears", "0",
                        "Super-Admin Tasks", "", "Administration", "fa fa-ticket");

            }

            // Stock import entries also need user ID 1 and, respectively, a positive product type
            // or raw materials switched on.
            if (settings.getUserId() == 1 && settings.getProductType() > 0) {
                addMenuItem(root, settings.getProductLabel() + "-Stock Importation",

                        "FreshProductStockImport", "", "" + settings.getProductLabel()
                                + "-Stock Mass Registration/Intake",
                        "",
                        "fa fa-download", "0",
                        "", "", "<span class=\"ProductLabel\" />" + " Inventory",
                        "fa fa-building");

            }

            if (settings.getUserId() == 1 && settings.getUseRawMaterials() == 1) {
                addMenuItem(root, settings.getMaterialLabel() + "-Stock Importation",

                        "FreshMaterialStockImport", "", "" + settings.getMaterialLabel()
                                + "-Stock Mass Registration/Intake",
                        "",
                        "fa fa-download", "0",
                        "", "", "<span class=\"MaterialLabel\" />" + " Inventory", "fa fa-bitbucket");
            }

            addMenuItem(root, "Help/Knowledge Base",
                    "https://" + settings.appUrl + "/help", "", "",
                    "_blank", "",
                    "0",
                    "", "fa fa-support", "Help/Support", "fa fa-support");

            // On the web build this links to the in-app page. Otherwise it opens the public
            // contact form, prefilled with the user's company, name, email and mobile.
            addMenuItem(root, "Online Support",
                    isWeb ? "OnlineSupport"
                            : "https://" + settings.appUrl + "/contact?subject=" + settings.appName
                                    + " SUPPORT&org=" + settings.getCompanyName() + " ("
                                    + settings.getFullName() + ")"
                                    + "&email=" + settings.getEmail() + "&mobile=" + settings.getMobileNumber()
                                    + "",
                    "", "",
                    "_blank", "",
                    "0",
                    "", "fa fa-support", "Help/Support", "fa fa-support");

        } catch (Exception e) {
            // The message is logged together with the last query run, to show which of the queries
            // failed.
            logError(settings, (Object) (e.getMessage() + "SQL:" + db.getLastQuery()));
        }

        return root;

    }

    /**
     * Appends one item under root[groupMenuLabel][groupLabel], creating the group object and array
     * on first use. Items with the same labels therefore accumulate in call order. The string
     * arguments checked with isEmpty must not be null.
     */
    public static void addMenuItem(JSONObject root, String label, String url,
            String ID, String title, String target, String icon,
            String allowMultiple,
            String groupLabel, String groupIcon, String groupMenuLabel,
            String groupMenuIcon) {

        // An empty group label is stored as "-". Empty icons default to the generic link icon.
        if (groupLabel.isEmpty()) {
            groupLabel = "-";
        }

        if (icon.isEmpty()) {
            icon = "fa fa-link";
        }

        if (groupIcon.isEmpty()) {
            groupIcon = "fa fa-link";
        }

        if (groupMenuIcon.isEmpty()) {
            groupMenuIcon = "fa fa-link";
        }

        JSONObject groupMenuObj;
        if (root.has(groupMenuLabel)) {
            groupMenuObj = (JSONObject) root.get(groupMenuLabel);
        } else {
            groupMenuObj = new JSONObject();
            root.put(groupMenuLabel, groupMenuObj);
        }

        JSONArray groupArr;
        if (groupMenuObj.has(groupLabel)) {
            groupArr = (JSONArray) groupMenuObj.get(groupLabel);
        } else {
            groupArr = new JSONArray();
            groupMenuObj.put(groupLabel, groupArr);
        }

        JSONObject item = new JSONObject();
        item.put("Label", label);
        item.put("URL", url);
        item.put("ID", ID);
        item.put("Title", title);
        item.put("Target", target);
        item.put("Icon", icon);
        item.put("AllowMultiple", allowMultiple);
        item.put("MenuIcon", groupMenuIcon);
        item.put("GroupIcon", groupIcon);
        groupArr.put(item);
    }

    /**
     * Returns 0 when CurrencyOption is absent from the request.
     */
    public static int getCurrencyOption(HttpServletRequest request) {

        int currencyOption = 0;
        if (isNotNullString(getRequestValue(request, "CurrencyOption"))) {
            currencyOption = getIntParam(request, "CurrencyOption");
        }
        return currencyOption;
    }

    /**
     * Returns a suffix to append to an amount column expression. Option 1 multiplies by ToGCRate
     * to convert to the global currency. Option 0 and any other value add nothing.
     */
    public static String currencySelectSql(int currencyOption) {
        String sql = "";

        switch (currencyOption) {
            case 0: {
                sql = "";
                break;
            }
            case 1: {
                sql = "*`ToGCRate`";
                break;
            }
        }

        return sql;
    }

    /**
     * Renders the currency option select plus the per-currency options for multi-currency setups.
     * Single-currency setups get only a hidden option of 1.
     */
    public static void appendCurrencySelector(
            StringBuilder output,
            SessionSettings settings,
            String suffix) {

        if (!settings.isMultiCurrency()) {
            // hidden field with selected currency only

            appendHtml(output, "<input type='hidden' name='CurrencyOption' value='1' />");
        } else {

            appendCurrencySelectBox(output, settings, translate(settings, "Currency Option"),
                    "<select class=\"form-control\" name=\"CurrencyOption\">" +
                            "<option value=\"0\" selected>" + translate(
                                    settings,
                                    "All Transacted Currencies")
                            +
                            "</option>" +
                            "<option value=\"1\" >" + translate(
                                    settings,
                                    "Global Currency") +
                            "</option>" +
                            "</select>");

            writeCurrencyOptions(output, settings, suffix);
        }
    }

    /**
     * Same as appendCurrencySelector but without writeCurrencyOptions.
     */
    public static void appendCurrencySelectorOnly(
            StringBuilder output,
            SessionSettings settings,
            String suffix) {

        if (!settings.isMultiCurrency()) {
            // hidden field with selected currency only

            appendHtml(output, "<input type='hidden' name='CurrencyOption' value='1' />");
        } else {

            appendCurrencySelectBox(output, settings, translate(settings, "Currency Option"),
                    "<select class=\"form-control\" name=\"CurrencyOption\">" +
                            "<option value=\"0\" selected>" + translate(
                                    settings,
                                    "All Transacted Currencies")
                            +
                            "</option>" +
                            "<option value=\"1\" >" + translate(
                                    settings,
                                    "Global Currency") +
                            "</option>" +
                            "</select>");
        }
    }

    /**
     * Both branches emit CurrencyOption 1, so the global-currency option is always posted.
     */
    public static void appendHiddenCurrency(
            StringBuilder output,
            SessionSettings settings,
            String suffix) {
        if (!settings.isMultiCurrency()) {
            // hidden field with selected currency only
            appendHtml(output, "<input type='hidden' name='CurrencyOption' value='1' />");
        } else {

            appendHtml(output, "<input type='hidden' name='CurrencyOption' value='1' />");
        }
    }

    public static void appendCurrencyBlock(
            StringBuilder output,
            SessionSettings settings,
            String suffix) {

        appendCurrencyAll(output, settings, suffix);
    }

    public static void appendCurrencyAll(
            StringBuilder output,
            SessionSettings settings,
            String suffix) {
        appendCurrencyLabel(output, settings, suffix);

        appendHiddenCurrency(output, settings, suffix);
    }

    /**
     * Hidden field carrying the session currency and its symbol, name and word, with a rate of 1
     * to the global currency. The suffix prefixes the element IDs so several blocks can share a
     * page.
     */
    public static void appendCurrencyLabel(
            StringBuilder output,
            SessionSettings settings,
            String suffix) {

        appendHtml(
                output,
                "<span id=\"" + suffix + "CurrencyLabel\"><input type=\"hidden\" id=\"" + suffix
                        + "CurrencyID\" name=\"Currency\" "
                        + "togcrate='1' "
                        + "valuesymbol=\"" + settings.getCurrencyHtmlEntity() + "\" "
                        + "valuename=\"" + settings.getCurrencyName() + "\" "
                        + "valueword=\"" + settings.getCurrencyWord() + "\" "
                        + " value=\"" + settings.getCurrency() + "\" /> </span>");
    }

    /**
     * Starts from the stored rate for fromCurrency. Users with access right 39 may override it
     * through the ToGCRate<currency> request value, but only a positive value replaces the stored
     * rate.
     */
    public static float getToGcRate(HttpServletRequest request, SessionSettings settings,
            int fromCurrency) {
        // conversion rate
        float fxrate = settings.getCurrencyRate(fromCurrency);

        // if can change rate
        if (settings.isAccessAllowed(39)) {

            float fc = getFloatValue(request, "ToGCRate" + fromCurrency);
            if (fc > 0) {
                fxrate = fc;
            }
        }

        return fxrate;
    }

    public static void appendAmountField(
            StringBuilder output,
            SessionSettings settings,
            String suffix) {

        writeRateField(output, settings, suffix,
                settings.displayCurrency,
                settings.getCurrencyRate(settings.displayCurrency), false,
                null);

    }

    public static void appendAmountFieldNamed(
            StringBuilder output,
            SessionSettings settings,
            String suffix,
            String suffix2) {

        writeRateField(output, settings, suffix, settings.displayCurrency, settings.getCurrencyRate(settings.displayCurrency), false,
                suffix2);

    }

    public static void appendAmountFieldAt(
            StringBuilder output,
            SessionSettings settings,
            String suffix,
            int currencyID) {

        writeRateField(output, settings, suffix, currencyID, settings.getCurrencyRate(currencyID), false, null);

    }

    public static void appendAmountFieldRate(
            StringBuilder output,
            SessionSettings settings,
            String suffix,
            int currencyID,
            float value) {

        writeRateField(output, settings, suffix, currencyID, value, false, null);

    }

    public static void appendAmountFieldFlag(
            StringBuilder output,
            SessionSettings settings,
            String suffix,
            int currencyID,
            float value,
            boolean updateToGC) {

        writeRateField(output, settings, suffix, currencyID, value, updateToGC, null);

    }

}
