package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

@WebServlet(name = "Sales_ReceiptView", urlPatterns = {"/Sales_ReceiptView", "/Sales_ReceiptView.jsp"})
public class SalesReceiptView extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse res, DbConnector db, SessionSettings u) {
        AppHelper.checkSession(req, res, u, db);
        AppHelper.checkModuleAccess(req, u, db, "17", true);
        boolean del = false;
        // The deleted-receipts view needs module 221 on top of module 17.
        if (AppHelper.isNotBlank(AppHelper.getParam(req, "del"))) {
            AppHelper.checkModuleAccess(req, u, db, "221", true);
            del = true;
        }
        String pagescript = AppHelper.getScriptName(req);
        String paramerror = "";
        StringBuilder sb = new StringBuilder();
        // rpMode picks the output: 1 is the HTML table, 2 XML, 3 JSON and 8 CSV. Modes 4 and 5
        // write nothing, and any other value renders the filter form.
        int rpMode = AppHelper.getIntParam(req, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 8:
            case 3: {
                String startDate = AppHelper.startDate(req, u), stopDate = AppHelper.stopDate(req, u);
                String startDateTime = AppHelper.startDateTime(req, u);
                String stopDateTime = AppHelper.stopDateTime(req, u);
                String locations = AppHelper.locationFilter(req, u, db);
                int currencyOption = AppHelper.getCurrencyOption(req);
                String currencyColumns = AppHelper.currencySelectSql(currencyOption);
                String categoryTable = "";
                String categorySelect = "";
                String categoryJoin = "";
                String categoryOrder = "";
                String destColumn = "";
                String destTable = "";
                String destSelect = "";
                String destJoin = "";
                String destOrder = "";
                String custFirstName;
                String custMiddleName;
                String custLastName;
                String dateField = "DateTime";
                // Defaults to DateTime when no date field is requested. The filter form offers
                // DateTime, DateTimeWritten and -1.
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(req, "DateObject"))) {
                    dateField = AppHelper.getRequestParam(req, "DateObject");
                }
                // DateObject -1 ignores the date range
                if (dateField.equalsIgnoreCase("-1")) {
                    // Clearing the range makes the blank checks below skip startDate, stopDate,
                    // startTime and stopTime. DateObject "-1" itself is still passed on to the
                    // query builder.
                    startDate = "";
                    stopDate = "";
                    startDateTime = "";
                    stopDateTime = "";
                }
                String ID = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "ID")) ? AppHelper.getRequestParam(req, "ID") : "";
                String UserID = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "UserID")) ? AppHelper.getRequestParam(req, "UserID") : "";
                String CategoryID = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "CategoryID")) ? AppHelper.getRequestParam(req, "CategoryID") : "";
                String SubCategoryID = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "SubCategoryID")) ? AppHelper.getRequestParam(req, "SubCategoryID") : "";
                String CustomerID = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "CustomerID")) ? AppHelper.getRequestParam(req, "CustomerID") : "";
                String Currency = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Currency")) ? AppHelper.getRequestParam(req, "Currency") : "";
                String Amount = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Amount")) ? AppHelper.getRequestParam(req, "Amount") : "";
                String Purpose = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Purpose")) ? AppHelper.getRequestParam(req, "Purpose") : "";
                String PaymentMode = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "PaymentMode")) ? AppHelper.getRequestParam(req, "PaymentMode") : "";
                String BankPType = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "BankPType")) ? AppHelper.getRequestParam(req, "BankPType") : "";
                String BankAccID = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "BankAccID")) ? AppHelper.getRequestParam(req, "BankAccID") : "";
                String BankBranch = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "BankBranch")) ? AppHelper.getRequestParam(req, "BankBranch") : "";
                String RefNo = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "RefNo")) ? AppHelper.getRequestParam(req, "RefNo") : "";
                String BankDepositor = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "BankDepositor")) ? AppHelper.getRequestParam(req, "BankDepositor") : "";
                String OF_ID = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "OF_ID")) ? AppHelper.getRequestParam(req, "OF_ID") : "";
                boolean anynymousPayment = false;
                String AnonymousName = "";
                // walk-in payments are filtered under customer 0
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(req, "AnonymousName"))) {
                    AnonymousName = AppHelper.getRequestParam(req, "AnonymousName");
                    // This overrides any CustomerID the request carried, so a walk-in name always
                    // wins over a customer ID.
                    CustomerID = "0";
                    // The flag goes to buildReceiptQuery along with the AnonymousName filter.
                    anynymousPayment = true;
                }

                Map searchParams = new HashMap();
                if (AppHelper.isNotBlank(ID)) {
                    searchParams.put("ID", ID);
                }
                if (AppHelper.isNotBlank(CustomerID)) {
                    searchParams.put("CustomerID", CustomerID);
                }
                if (AppHelper.isNotBlank(SubCategoryID)) {
                    searchParams.put("SubCategoryID", SubCategoryID);
                }
                if (AppHelper.isNotBlank(CategoryID)) {
                    searchParams.put("CategoryID", CategoryID);
                }
                if (AppHelper.isNotBlank(AnonymousName)) {
                    searchParams.put("AnonymousName", AnonymousName);
                }
                if (AppHelper.isNotBlank(locations)) {
                    // A comma marks a list of locations. The list and a single location go under
                    // different keys.
                    if (locations.contains(",")) {
                        searchParams.put("LocationIDs", locations);
                    } else {
                        searchParams.put("LocationID", locations);
                    }
                }
                // The session's allowed locations replace the location filter unless the request
                // named several locations that all lie inside that list. A single requested
                // location stays under LocationID, and LocationIDs is still added beside it, so
                // both keys reach the query builder.
                if (AppHelper.isNotBlank(u.allowedLocations) && !(searchParams.containsKey("LocationIDs") && AppHelper.allInCsv(locations, u.allowedLocations))) {
                    searchParams.put("LocationIDs", u.allowedLocations);
                }
                if (AppHelper.isNotBlank(Amount)) {
                    searchParams.put("Amount", Amount);
                }
                if (AppHelper.isNotBlank(PaymentMode)) {
                    searchParams.put("PaymentMode", PaymentMode);
                }
                if (AppHelper.isNotBlank(UserID)) {
                    searchParams.put("UserID", UserID);
                }
                if (AppHelper.isNotBlank(Purpose)) {
                    searchParams.put("Purpose", Purpose);
                }
                if (AppHelper.isNotBlank(Currency)) {
                    searchParams.put("Currency", Currency + "");
                }

                if (AppHelper.isNotBlank(BankPType)) {
                    searchParams.put("BankPType", BankPType);
                }
                if (AppHelper.isNotBlank(BankAccID)) {
                    searchParams.put("BankAccID", BankAccID);
                }
                if (AppHelper.isNotBlank(BankBranch)) {
                    searchParams.put("BankBranch", BankBranch);
                }
                if (AppHelper.isNotBlank(RefNo)) {
                    searchParams.put("RefNo", RefNo);
                }
                if (AppHelper.isNotBlank(BankDepositor)) {
                    searchParams.put("BankDepositor", BankDepositor);
                }
                if (AppHelper.isNotBlank(OF_ID)) {
                    searchParams.put("OF_ID", OF_ID);
                }
                if (AppHelper.isNotBlank(startDate)) {
                    searchParams.put("startDate", startDate);
                }
                if (AppHelper.isNotBlank(stopDate)) {
                    searchParams.put("stopDate", stopDate);
                }
                if (AppHelper.isNotBlank(dateField)) {
                    searchParams.put("DateObject", dateField);
                }
                if (AppHelper.isNotBlank(startDateTime)) {
                    searchParams.put("startTime", startDateTime);
                }
                if (AppHelper.isNotBlank(stopDateTime)) {
                    searchParams.put("stopTime", stopDateTime);
                }
                // Without access 244 the listing is limited to the current user's own receipts.
                // This must run after the UserID request filter, because put replaces any UserID
                // the request supplied; moved earlier, the request value would win.
                if (!u.isAccessAllowed(244)) {
                    searchParams.put("UserID", u.getUserId() + "");
                }
                // Only a positive value adds the LastUpdate filter; zero adds none.
                int LastUpdate = AppHelper.getAbsIntParam(req, "LastUpdate");
                if (LastUpdate > 0) {
                    searchParams.put("LastUpdate", LastUpdate + "");
                }
                ResultSetWrapper rs;
                Map bankAccounts = null;
                // Bank account names are loaded only for the HTML table outside headless mode, and
                // the map stays null otherwise. The table cell checks headlessMode before any
                // lookup.
                if (rpMode == 1 && !u.headlessMode) {
                    String strBankAccounts = "SELECT `ID`, `BankName`,`AccName`,`AccNumber` FROM `bankacc` ";
                    rs = db.query(strBankAccounts);
                    bankAccounts = new HashMap();
                    while (rs.next()) {
                        // Keys are boxed Integers. A lookup must also use an int from getInt, not
                        // the ID as a string, or it finds nothing.
                        bankAccounts.put(rs.getInt("ID"), AppHelper.escapeHtmlNumeric(rs.getString("AccNumber") + " - " + rs.getString("BankName") + " - " + rs.getString("AccName")));
                    }
                    rs.refreshRows();
                }
                String workingquery = "";
                // The ordering key is set on every request, no matter which filters were given.
                searchParams.put("orderby", "1");
                QueryInfo qp = AppHelper.createPager(req, u);
                String searchjoins = DefaultReport.buildReceiptQuery(u.getSettingOrZero("ReceiptRevertionLimit"),
                        anynymousPayment, del, searchParams, u);
                workingquery = "SELECT " + qp.selectHint() + searchjoins;
                // This query, with its limit clause, is the one handed to the page navigation
                // builders below, so they count against the same query that produced the rows.
                String applicationquery = workingquery + " " + qp.limitClause;
                rs = db.query(applicationquery);
                boolean canRevert,
                 canEdit, delEdit, revEdit;
                int rowCount = 0;
                int totaldays = 0;
                int colorswitch = 0;
                // Headless mode removes both rights. As a result no row gets edit or cancel links,
                // and the XML CanRevert attribute is always 0.
                canRevert = (u.isAccessAllowed(149) == true);
                canEdit = (u.isAccessAllowed(229) == true);
                if (u.headlessMode == true) {
                    canRevert = false;
                    canEdit = false;
                }
                revEdit = false || (canRevert == true);
                delEdit = false;
                if (del == true) {
                    revEdit = false;
                    delEdit = false;
                }
                if (rpMode == 1) {
                    AppHelper.appendString(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th class=\"aggregateable  aggregatecount\" st=\"1\">ID</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(u, "Date/Time") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(u, u.getCustomerLabel()) + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(u, "Amount") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(u, "Purpose") + "</th>  "
                            + "<th st=\"0\">" + AppHelper.translate(u, "Payment Mode") + "</th>"
                            + "<th st=\"1\" >" + AppHelper.translate(u, "Bank Account") + "</th>"
                            + "<th st=\"0\" >" + AppHelper.translate(u, "Ref No") + "</th>"
                            + "<th st=\"0\" >" + AppHelper.translate(u, "Payer /Depositor") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(u, "Bank Date") + "</th>"
                            + "<th st=\"5\">" + AppHelper.translate(u, u.getUserLabel()) + "</th>  "
                            + (u.getMultiOfficeLocation() == 1 ? ("<th st=\"0\" >" + AppHelper.translate(u, u.getOfficeLocationLabel()) + "</th>") : "")
                            + "<th st=\"0\">" + AppHelper.translate(u, "Category") + "</th>  "
                            + "<th class=\"aggdate\" st=\"4\" >" + AppHelper.translate(u, "Date/Time Written") + "</th> "
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                    );
                }
                if (rpMode == 2) {
                    // The data element opened here is closed only after the totals, at the end of
                    // this case.
                    AppHelper.appendString(sb, "<data>" + AppHelper.buildPageNavXml(u, db, qp, applicationquery));
                }
                if (rpMode == 3) {
                    AppHelper.appendString(sb, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(u, db, qp, applicationquery) + ",\"records\":[");
                }
                if (rpMode == 8) {
                    // The column order must match the row built for mode 8 in the loop. The
                    // Location column is filled from OfficeLocation.
                    AppHelper.appendString(sb, "ID,DateTime,DateTimeWritten,CustomerID,CustomerName,Currency,Amount,Purpose,PaymentMode,BankAccID,BankBranch,RefNo,BankDepositor,UserID,UserStaffName,LocationID,Location,Category,SubCategory");
                    AppHelper.appendString(sb, "\n");
                }
                Map totalssumCurrency = new HashMap();
                CurrencyTotals dm;
                int dmKey = 0;
                Float rate = 1f;
                String bankPM;
                while (rs.next()) {
                    if (colorswitch == 1) {
                        colorswitch = 0;
                    } else {
                        colorswitch = 1;
                    }
                    rowCount++;
                    int locationIDToPickFrom = 0;
                    // Reverting needs access 149 and an Editable row. The row must also come from
                    // the user's own location, except for user 1, who may revert rows from any
                    // location.
                    boolean rev = false || ((canRevert == true) && ((rs.getInt("LocationID") == u.getLocationId()) || u.getUserId() == 1) && rs.getInt("Editable") == 1);
                    // Editing needs access 229, an Editable row from the user's own location and a
                    // customer ID above 0. Walk-in receipts under customer 0 never get an edit
                    // link.
                    boolean edit = false ? (canEdit == true) && (rs.getInt("Editable") == 1) && rs.getInt("LocationID") == u.getLocationId() && rs.getInt("CustomerID") > 0 : canEdit == true && (rs.getInt("Editable") == 1) && rs.getInt("LocationID") == u.getLocationId() && rs.getInt("CustomerID") > 0;
                    // The deleted view never offers edit or cancel links, whatever the permissions
                    // above allowed.
                    if (del == true) {
                        edit = false;
                        rev = false;
                    }
                    // Option 1 converts every amount with the row's ToGCRate and files it under
                    // key 0, so all currencies collapse into one total. Every other option keeps
                    // rate 1 and keys by the row's currency. Example: 100 in currency 2 at rate
                    // 0.5 and 40 in currency 3 at rate 2 give a single total of 130 under option
                    // 1, but separate totals of 100 and 40 under option 0.
                    switch (currencyOption) {
                        case 0:
                            rate = 1f;
                            dmKey = rs.getInt("Currency");
                            break;
                        case 1:
                            rate = rs.getRoundedFloat("ToGCRate");
                            dmKey = 0;
                            break;
                        case 2:
                        case 3:
                            rate = 1F;
                            dmKey = rs.getInt("Currency");
                            break;
                        default:
                            rate = 1f;
                            dmKey = rs.getInt("Currency");
                            break;
                    }
                    // Accumulators are created the first time a key appears, so only currencies
                    // present in the page get a total line, and an empty result writes no totals
                    // at all.
                    dm = (CurrencyTotals) totalssumCurrency.get(dmKey);
                    if (dm != null) {
                    } else {
                        dm = new CurrencyTotals(dmKey);
                        totalssumCurrency.put(dmKey, dm);
                    }
                    // Slot 1 collects the converted amount, and the totals below read it back with
                    // getTotal(1).
                    dm.add(1, rs.getRoundedDouble("Amount") * rate);
                    bankPM = "";
                    // The suffix is only shown for BANK payments. Type 0 and any unlisted type
                    // leave it empty.
                    switch (rs.getInt("BankPType")) {
                        case 0:
                            break;
                        case 1:
                            bankPM = "-POS";
                            break;
                        case 2:
                            bankPM = "-Transfer";
                            break;
                        case 3:
                            bankPM = "-Deposit";
                            break;
                        case 4:
                            bankPM = "-Cheque";
                            break;
                        case 5:
                            bankPM = "-Others";
                            break;
                        case 6:
                            bankPM = "-Payment-Gateway";
                            break;
                    }
                    if (rpMode == 1) {
                        // PaymentMode 1 reads BANK plus the suffix, 3 reads GIFT-VOUCHER, and any
                        // other value reads CASH; every format repeats this mapping. Customer 0,
                        // or headless mode, shows the ID and name without a link. Each date is
                        // joined with its time column before formatting.
                        AppHelper.appendString(sb,
                                "<tr><td>" + rs.getString("ID")
                                + (u.headlessMode ? "" : ("<a  onclick=\"loadPrintPop('Sales_ReceiptPrinter.jsp?_durl=1&ID=" + rs.getString("ID") + "&del=" + (del ? "1" : "") + "','Print Receipt:" + rs.getString("ID") + "')\" title=\"" + AppHelper.translate(u, "Print Payment Receipt") + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-print\"  />                         </a>"))
                                + (edit == true ? "<a href=\"Sales_ReceiptEdit.jsp?t=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(u, "Edit ") + " Receipt ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                + (rev == true ? "                   <a href=\"Cust_TransRevert4.jsp?t=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(u, "Cancel this Receipt") + "\">                   <i class=\"taskicon red fa fa-times \"  />                   </a>" : "")
                                + "</td>"
                                + "\t\t<td>" + AppHelper.formatDateTime(u.timeZoneOffset, u.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + "<td>" + ((u.headlessMode == true || rs.getInt("CustomerID") == 0) ? rs.getString("CustomerID") + " : " + AppHelper.escapeHtmlNumeric(rs.getString("CustomerNameMerged")) : "                     <a href=\"Cust_Details.jsp?_durl=1&ID=" + rs.getString("CustomerID") + "\" title=\"Details of " + u.getCustomerLabel() + " with ID:" + rs.getString("CustomerID") + "\">" + AppHelper.escapeHtmlNumeric(rs.getString("CustomerNameMerged")) + "</a>") + "</td>\t\n"
                                + "\t\t<td>" + AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("Amount") * rate, u.getCurrencyHtmlEntityAt(dmKey)) + "</td>"
                                + "<td class='link'  onclick='pU.gueselinkpop($(this).text())'>" + AppHelper.escapeHtmlNumeric(rs.getString("Purpose")) + "</td>"
                                + "<td>" + (rs.getInt("PaymentMode") == 1 ? "BANK" + bankPM : (rs.getInt("PaymentMode") == 3 ? "GIFT-VOUCHER" : "CASH")) + "</td>"
                                + "<td>" + ((u.headlessMode || rs.getInt("BankAccID") <= 0) ? "" : bankAccounts.get(rs.getInt("BankAccID"))) + "</td>"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rs.getString("RefNo")) + "</td>"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rs.getString("BankDepositor")) + "</td>"
                                + "<td>" + AppHelper.formatDateInZone(u.timeZoneOffset, u.getDateFormat(), rs.getString("BankDate")) + "</td>"
                                + "<td>" + rs.getString("UserID") + " : " + AppHelper.escapeHtmlNumeric(u.getUserFirstName(rs.getInt("UserID"))) + "</td>"
                                + (u.getMultiOfficeLocation() == 1 ? ("<td>" + rs.getString("LocationID") + " : " + AppHelper.escapeHtmlNumeric(rs.getString("OfficeLocation")) + "</td>") : "")
                                + "<td>" + (rs.getString("Category").equalsIgnoreCase(rs.getString("SubCategory")) ? AppHelper.escapeHtmlNumeric(rs.getString("Category")) : AppHelper.escapeHtmlNumeric(rs.getString("Category")) + " - " + AppHelper.escapeHtmlNumeric(rs.getString("SubCategory"))) + "</td>"
                                + "<td>" + AppHelper.formatDateTime(u.timeZoneOffset, u.getDateFormat(), rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_")) + "</td>"
                                + "</tr>"
                                + ""
                        );
                    }
                    if (rpMode == 2) {
                        // CanRevert appears only in the XML output. Text here goes through
                        // escapeHtmlNumeric, while the JSON output uses escapeJsString.
                        AppHelper.appendString(sb, "<Result SN=\"" + rowCount + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "DateTime=\"" + AppHelper.formatDateTime(u.timeZoneOffset, u.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "DateTimeWritten=\"" + AppHelper.formatDateTime(u.timeZoneOffset, u.getDateFormat(), rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_")) + "\" "
                                + "CustomerID=\"" + rs.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + AppHelper.escapeHtmlNumeric(rs.getString("CustomerNameMerged")) + "\" "
                                + "CanRevert=\"" + (rev ? 1 : 0) + "\" "
                                + "Currency=\"" + u.getCurrencyHtmlEntityAt(dmKey) + "\" "
                                + "Amount=\"" + AppHelper.formatNumber(rs.getRoundedDouble("Amount") * rate, 2) + "\" "
                                + "Purpose=\"" + AppHelper.escapeHtmlNumeric(rs.getString("Purpose")) + "\" "
                                + "PaymentMode=\"" + (rs.getInt("PaymentMode") == 1 ? "BANK" + bankPM : (rs.getInt("PaymentMode") == 3 ? "GIFT-VOUCHER" : "CASH")) + "\" "
                                + "BankAccID=\"" + (rs.getInt("BankAccID") > 0 ? rs.getInt("BankAccID") : "") + "\" "
                                + "BankBranch=\"" + AppHelper.escapeHtmlNumeric(rs.getString("BankBranch")) + "\" "
                                + "RefNo=\"" + AppHelper.escapeHtmlNumeric(rs.getString("RefNo")) + "\" "
                                + "BankDepositor=\"" + AppHelper.escapeHtmlNumeric(rs.getString("BankDepositor")) + "\" "
                                + "UserID=\"" + rs.getString("UserID") + "\" "
                                + "UserStaffName=\"" + AppHelper.escapeHtmlNumeric(u.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + "LocationID=\"" + rs.getString("LocationID") + "\" "
                                + "OfficeLocation=\"" + AppHelper.escapeHtmlNumeric(rs.getString("OfficeLocation")) + "\" "
                                + "Category=\"" + AppHelper.escapeHtmlNumeric(rs.getString("Category")) + "\" "
                                + "SubCategory=\"" + AppHelper.escapeHtmlNumeric(rs.getString("SubCategory")) + "\" "
                                + "/>"
                                + "\t");
                    }
                    if (rpMode == 3) {
                        // Every record except the first starts with a comma. This depends on
                        // rowCount being incremented at the top of the loop, so it is already 1 on
                        // the first record.
                        AppHelper.appendString(sb, (rowCount == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + rowCount + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateTime(u.timeZoneOffset, u.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + ",\"DateTimeWritten\":\"" + AppHelper.formatDateTime(u.timeZoneOffset, u.getDateFormat(), rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_")) + "\" "
                                + ",\"CustomerID\":\"" + rs.getString("CustomerID") + "\" "
                                + ",\"CustomerName\":\"" + AppHelper.escapeJsString(rs.getString("CustomerNameMerged")) + "\" "
                                + ",\"Currency\":\"" + u.getCurrencyHtmlEntityAt(dmKey) + "\" "
                                + ",\"Amount\":\"" + AppHelper.formatNumber(rs.getRoundedDouble("Amount") * rate, 2) + "\" "
                                + ",\"Purpose\":\"" + AppHelper.escapeJsString(rs.getString("Purpose")) + "\" "
                                + ",\"PaymentMode\":\"" + (rs.getInt("PaymentMode") == 1 ? "BANK" + bankPM : (rs.getInt("PaymentMode") == 3 ? "GIFT-VOUCHER" : "CASH")) + "\" "
                                + ",\"BankAccID\":\"" + (rs.getInt("BankAccID") > 0 ? rs.getInt("BankAccID") : "") + "\" "
                                + ",\"BankBranch\":\"" + AppHelper.escapeJsString(rs.getString("BankBranch")) + "\" "
                                + ",\"RefNo\":\"" + AppHelper.escapeJsString(rs.getString("RefNo")) + "\" "
                                + ",\"BankDepositor\":\"" + AppHelper.escapeJsString(rs.getString("BankDepositor")) + "\" "
                                + ",\"UserID\":\"" + rs.getString("UserID") + "\" "
                                + ",\"UserStaffName\":\"" + AppHelper.escapeJsString(u.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + ",\"LocationID\":\"" + rs.getString("LocationID") + "\" "
                                + ",\"OfficeLocation\":\"" + AppHelper.escapeJsString(rs.getString("OfficeLocation")) + "\" "
                                + ",\"Category\":\"" + AppHelper.escapeJsString(rs.getString("Category")) + "\" "
                                + ",\"SubCategory\":\"" + AppHelper.escapeJsString(rs.getString("SubCategory")) + "\" "
                                + "}"
                                + "");
                    }
                    if (rpMode == 8) {
                        // Amount here is the raw product of amount and rate, without the
                        // two-decimal formatting used for XML and JSON. Text fields go through
                        // csvField.
                        AppHelper.appendString(sb, "" + rs.getString("ID") + "," + AppHelper.formatDateTime(u.timeZoneOffset, u.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "," + AppHelper.formatDateTime(u.timeZoneOffset, u.getDateFormat(), rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_")) + "," + rs.getString("CustomerID") + "," + AppHelper.csvField(rs.getString("CustomerNameMerged")) + "," + u.getCurrencyHtmlEntityAt(dmKey) + "," + rs.getRoundedDouble("Amount") * rate + "," + AppHelper.csvField(rs.getString("Purpose")) + "," + (rs.getInt("PaymentMode") == 1 ? "BANK" + bankPM : (rs.getInt("PaymentMode") == 3 ? "GIFT-VOUCHER" : "CASH")) + "," + (rs.getInt("BankAccID") > 0 ? rs.getInt("BankAccID") : "") + "," + AppHelper.csvField(rs.getString("BankBranch")) + "," + AppHelper.csvField(rs.getString("RefNo")) + "," + AppHelper.csvField(rs.getString("BankDepositor")) + "," + rs.getString("UserID") + "," + AppHelper.csvField(u.getUserFirstName(rs.getInt("UserID"))) + "," + rs.getString("LocationID") + "," + AppHelper.csvField(rs.getString("OfficeLocation")) + "," + AppHelper.csvField(rs.getString("Category")) + "," + AppHelper.csvField(rs.getString("SubCategory")) + "\n");
                    }
                }
                rs.refreshRows();
                if (rpMode == 1) {
                    AppHelper.appendString(sb, "</tbody></table></div>");
                    AppHelper.appendString(sb, AppHelper.pageSelectDefault(u, db, qp, applicationquery));
                    AppHelper.appendString(sb, AppHelper.pagerTotalsHtml(u, qp, AppHelper.translate(u, "Total") + " " + AppHelper.translate(u, "Records"), AppHelper.formatMoney(rowCount)));
                }
                if (rpMode == 2) {
                    AppHelper.appendString(sb, ("<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatMoney(rowCount) + "\"/>"));
                }
                if (rpMode == 3) {
                    // The records array is closed here so the per-currency totals below become
                    // extra keys of the outer object. The closing brace is written only after
                    // them.
                    AppHelper.appendString(sb, "],\"recordcount\":\"" + rowCount + "\" ");
                }
                // In headless mode CSV output holds only the header and rows, with no record
                // count, navigation or totals.
                if (rpMode == 8 && !u.headlessMode) {
                    AppHelper.appendString(sb, "\nRecordCount:," + rowCount + "\n");
                    AppHelper.appendString(sb, AppHelper.buildPageNavCsv(u, db, qp, applicationquery));

                }
                // The map is raw, so this cast supplies the key and value types. Entries come out
                // in HashMap order, so totals for several currencies have no fixed order.
                totalssumCurrency.forEach((BiConsumer<Integer, CurrencyTotals>) (k, v) -> {
                    if (rpMode == 1) {
                        AppHelper.appendString(sb, AppHelper.totalsHtml(u, AppHelper.translate(u, "Total"), AppHelper.formatMoneyWithSymbol((v).getTotal(1), u.getCurrencyHtmlEntityAt((v).getCurrencyId()))));
                    }
                    if (rpMode == 2) {
                        AppHelper.appendString(sb, "<Totals  "
                                + "  Name=\"Total\""
                                + "  Currency=\"" + u.getCurrencyHtmlEntityAt((v).getCurrencyId()) + " \"" + " Value=\"" + AppHelper.formatNumber((v).getTotal(1), 2) + "\"/> "
                                + "\n");
                    }
                    if (rpMode == 3) {
                        // Each JSON total key is Total_ followed by the currency ID of its
                        // accumulator.
                        AppHelper.appendString(sb, ",\"Total_" + (v).getCurrencyId() + "\":\"" + AppHelper.formatMoneyWithSymbol((v).getTotal(1), u.getCurrencyHtmlEntityAt((v).getCurrencyId())) + "\" ");
                    }
                    if (rpMode == 8 && !u.headlessMode) {
                        AppHelper.appendString(sb, "\nTotal_" + (v).getCurrencyId() + ":," + "\"" + AppHelper.formatMoneyWithSymbol((v).getTotal(1), u.getCurrencyHtmlEntityAt((v).getCurrencyId())) + "\"");
                    }
                    // Each accumulator is emptied right after it is written out.
                    v.reset();
                    v = null;
                });
                totalssumCurrency.clear();
                totalssumCurrency = null;
                if (rpMode == 2) {
                    AppHelper.appendString(sb, "</data>");
                }
                if (rpMode == 3) {
                    AppHelper.appendString(sb, "}");
                }
                break;
            }
            // Modes 4 and 5 leave the buffer empty before writeOutput.
            case 4:
            case 5:
                break;
            default: {
                AppHelper.appendHiddenFields(sb, u, pagescript, new String[]{"autosubmit", (AppHelper.isNotBlank(AppHelper.getRequestValue(req, "autosubmit")) ? "1" : "")});
                // Carrying del as a hidden field keeps a submitted search on the deleted-receipts
                // view.
                AppHelper.appendString(sb, "" + (del ? "<input type=\"hidden\" name=\"del\" value=\"1\" />" : ""));
                AppHelper.appendFilterHeader(req, sb, u);
                // The -1 value of this radio group is the one that clears the date range.
                AppHelper.appendLabeledInput(sb, u, AppHelper.translate(u, "Date") + " " + AppHelper.translate(u, "parameter") + " " + AppHelper.translate(u, "to") + " " + AppHelper.translate(u, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + AppHelper.translate(u, "Value") + " " + AppHelper.translate(u, "Date")
                        + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + AppHelper.translate(u, "Date") + " " + AppHelper.translate(u, "Written") + " \n"
                        + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + AppHelper.translate(u, "None") + "/" + AppHelper.translate(u, "Ignore") + " " + AppHelper.translate(u, "Date") + " \n"
                );
                AppHelper.appendCurrencySelector(sb, u, (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Currency")) ? AppHelper.getRequestParam(req, "Currency") : ""));
                AppHelper.appendLocationPicker(sb, u, (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "LocationID")) ? AppHelper.getRequestParam(req, "LocationID") : ""), true);
                AppHelper.appendTextField(sb, u, "ID", (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "ID")) ? AppHelper.getRequestParam(req, "ID") : ""), AppHelper.translate(u, "Receipt") + "-ID"
                );
                AppHelper.appendPickerField(sb, u, "customerpicker", "CustomerID", (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "CustomerID")) ? AppHelper.getRequestParam(req, "CustomerID") : ""), AppHelper.translate(u, u.getCustomerLabel()) + "-ID");
                AppHelper.appendTextField(sb, u, "AnonymousName", (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "AnonymousName")) ? AppHelper.getRequestParam(req, "AnonymousName") : ""), AppHelper.translate(u, "Walk-In") + " " + AppHelper.translate(u, u.getContactNameLabel())
                );
                AppHelper.appendTextField(sb, u, "Purpose", (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Purpose")) ? AppHelper.getRequestParam(req, "Purpose") : ""), AppHelper.translate(u, "Purpose")
                );
                AppHelper.appendTextField(sb, u, "Amount", (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Amount")) ? AppHelper.getRequestParam(req, "Amount") : ""), AppHelper.translate(u, "Amount")
                );
                AppHelper.appendFilterField(sb, u, db, pagescript);
                AppHelper.appendLabeledInput(sb, u, AppHelper.translate(u, "Payment Mode"), "<select class=\"form-control\" name=\"PaymentMode\">"
                        + "<option value=\"\">" + AppHelper.translate(u, "Any") + "</option>"
                        + "<option value=\"0\" " + ((AppHelper.isNotNullString(AppHelper.getRequestValue(req, "PaymentMode")) && AppHelper.equalsIgnoreCaseSafe(AppHelper.getRequestParam(req, "PaymentMode"), "0") ? " selected=\" selected\"" : "")) + " >" + AppHelper.translate(u, "CASH") + "</option>"
                        + "<option value=\"1\" " + ((AppHelper.isNotNullString(AppHelper.getRequestValue(req, "PaymentMode")) && AppHelper.equalsIgnoreCaseSafe(AppHelper.getRequestParam(req, "PaymentMode"), "1") ? " selected=\" selected\"" : "")) + "  >" + AppHelper.translate(u, "BANK") + "</option>"
                        + "" + "</select>"
                        + "" + "</label>");
                AppHelper.writePopupPicker(sb, u, "bankaccountpicker", "BankAccID", AppHelper.translate(u, "Bank Account"), new String[]{"id", pagescript + "BankAccID"});
                AppHelper.appendTextField(sb, u, "RefNo", "", AppHelper.translate(u, "Ref No")
                );
                AppHelper.appendTextField(sb, u, "BankDepositor", "", AppHelper.translate(u, "Payer/Depositor")
                );
                AppHelper.appendPickerField(sb, u, "userpicker", "UserID", (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "UserID")) ? AppHelper.getRequestParam(req, "UserID") : ""), AppHelper.translate(u, u.getUserLabel()) + "-ID");
                AppHelper.appendTextField(sb, u, "OF_ID", "", AppHelper.translate(u, "Offline ID")
                );
                AppHelper.appendFormFooter(sb, u, pagescript, 4);
            }
        }
        // DELETED appears in the title only when the deleted view is on.
        String subtitle = AppHelper.translate(u, "View") + " " + (del ? " " + AppHelper.translate(u, "DELETED") + " " : "") + AppHelper.translate(u, "Receipts");
        AppHelper.writeOutput(req, res, db, u, subtitle, sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Sales_ReceiptView";
    }
}
