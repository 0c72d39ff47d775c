/*
 * Lists sales invoices, either as a search form or as query results in one of four formats (an
 * HTML table, XML, JSON or CSV), chosen by the rpMode request parameter. For result modes, request
 * parameters and session limits are gathered into a filter map, which DefaultReport.invoiceSearch
 * turns into the body of a SQL query; a custom-field clause, an ID sort and the pager's limit are
 * appended after it. Each row is written field by field into one StringBuilder. Its amounts are
 * shown either in the invoice's own currency or converted with the row's ToGCRate, and are also
 * summed into CurrencyTotals buckets that are printed after the rows. Which action links appear
 * depends on permission flags read from the session; headless mode and the deleted-records filter
 * both turn all of them off. The whole buffer is handed to AppHelper.writeOutput once, at the end.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Both URL patterns lead to this servlet, so a request to the plain path and one to the .jsp path
 * render the same page.
 */
@WebServlet(name = "Sales_InvoiceView", urlPatterns = {"/Sales_InvoiceView", "/Sales_InvoiceView.jsp"})
public class SalesInvoiceView extends BaseServlet {

    // Called with a database connector and session settings, and writes everything into the local
    // buffer out. The rpMode switch decides what goes into that buffer, but whatever it holds is
    // always passed to writeOutput at the bottom, together with rpMode, so the output format is
    // chosen there.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // The session check runs before any request parameter is read or any query is built, and
        // the module access check with id 13 runs right after it.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "13", true);

        // When a non-empty del parameter is present, a second module access check (id 220) runs
        // and deletedFilter is set. That flag is then passed to invoiceSearch, strips every edit,
        // cancel and supply link from the rows, adds a hidden del field to the form, and puts
        // DELETED into the page title.
        boolean deletedFilter = false;
        String deletedMarker = AppHelper.getParam(request, "del");
        if (AppHelper.hasValue(deletedMarker)) {
            AppHelper.checkModuleAccess(request, session, db, "220", true);
            deletedFilter = true;
        }
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder out = new StringBuilder();

        // Modes 1, 2, 3 and 8 share one query path that branches on the mode at every write. Modes
        // 4 and 5 write nothing. Any other value, including whatever readIntParam returns when the
        // parameter is absent, builds the search form.
        int rpMode = AppHelper.readIntParam(request, "rpMode");
        switch (rpMode) {
            case 1, 2, 3, 8 -> { //Query Data
                // These date, time and location values come from helpers that take both the
                // request and the session. They are only filters at this point, and may be cleared
                // below depending on DateObject.
                String startDate = AppHelper.startDate(request, session);
                String stopDate = AppHelper.stopDate(request, session);
                String startTime = AppHelper.startDateTime(request, session);
                String stopTime = AppHelper.stopDateTime(request, session);
                String locationID = AppHelper.locationFilter(request, session, db);
                //Currency
                int currencyMode = AppHelper.getCurrencyOption(request);
                AppHelper.currencySelectSql(currencyMode);

                String areaIDs = "";
                String parentAreaID = "";
                String siteIDs = "";
                String parentSiteID = "";
                // DateObject names which date column the range applies to. It stays "DateTime"
                // unless a non-empty DateObject parameter is sent; the form's radio buttons send
                // DateTime, DateTimeWritten, DPaymentDue or -1.
                String DateObject = "DateTime";
                if (AppHelper.hasValue(AppHelper.getRawParam(request, "DateObject"))) {
                    DateObject = AppHelper.readParam(request, "DateObject");
                }
                // A value of -1 (compared case-insensitively) empties all four bounds. The
                // hasValue checks further down then leave startDate, stopDate, startTime and
                // stopTime out of the filter map entirely, so no date range is applied.
                if (DateObject.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                    startTime = "";
                    stopTime = "";
                }
                // For DPaymentDue only the two time bounds are cleared. For example, a request
                // with startDate and startTime set and DateObject=DPaymentDue puts startDate into
                // the map but not startTime.
                if (DateObject.equalsIgnoreCase("DPaymentDue")) {
                    startTime = "";
                    stopTime = "";
                }
                
                // Every filter starts as an empty string and is filled only when its raw parameter
                // is set. A filter left empty never reaches the map, because each put below is
                // guarded by hasValue.
                String ID4Q = "", CustomerID4Q = "", Currency4Q = "", Notes4Q = "", CustNm4Q = "", CustCode4Q = "", strCustomer = "", Total4Q = "", Vat4Q = "", Supplied4Q = "", Paid4Q = "", gcRef4Q = "", OF_ID4Q = "", userID4Q = "", PRegistered4Q = "";
                boolean NoGCustomer = false;
                if (AppHelper.isSet(AppHelper.getRawParam(request, "ID"))) {
                    ID4Q = AppHelper.readParam(request, "ID");
                }
                if (AppHelper.isSet(AppHelper.getRawParam(request, "CustomerID"))) {
                    CustomerID4Q = AppHelper.readParam(request, "CustomerID");
                }
                if (AppHelper.isSet(AppHelper.getRawParam(request, "Currency"))) {
                    Currency4Q = AppHelper.readParam(request, "Currency");
                }
                if (AppHelper.isSet(AppHelper.getRawParam(request, "Total"))) {
                    Total4Q = AppHelper.readParam(request, "Total");
                }
                if (AppHelper.isSet(AppHelper.getRawParam(request, "Vat"))) {
                    Vat4Q = AppHelper.readParam(request, "Vat");
                }
                if (AppHelper.isSet(AppHelper.getRawParam(request, "UserID"))) {
                    userID4Q = AppHelper.readParam(request, "UserID");
                }
                if (AppHelper.isSet(AppHelper.getRawParam(request, "Supplied"))) {
                    Supplied4Q = AppHelper.readParam(request, "Supplied");
                }
                if (AppHelper.isSet(AppHelper.getRawParam(request, "Notes"))) {
                    Notes4Q = AppHelper.readParam(request, "Notes");
                }
                if (AppHelper.isSet(AppHelper.getRawParam(request, "Paid"))) {
                    Paid4Q = AppHelper.readParam(request, "Paid");
                }
                if (AppHelper.isSet(AppHelper.getRawParam(request, "PRegistered"))) {
                    PRegistered4Q = AppHelper.readParam(request, "PRegistered");
                }

                if (AppHelper.isSet(AppHelper.getRawParam(request, "OF_ID"))) {
                    OF_ID4Q = AppHelper.readParam(request, "OF_ID");
                }

                // This check comes after CustomerID was read, so a walk-in name always wins. With
                // CustomerID=17 and AnonymousName=Ann, the map gets CustomerID "0" and
                // AnonymousName "Ann", and NoGCustomer=true is passed to invoiceSearch as its own
                // argument.
                if (AppHelper.hasValue(AppHelper.getRawParam(request, "AnonymousName"))) {
                    strCustomer = AppHelper.readParam(request, "AnonymousName");
                    CustomerID4Q = "0";
                    NoGCustomer = true;
                }

                // A raw map from filter names to string values, read by invoiceSearch. A key is
                // present only when its filter has a value, so an empty map means no
                // request-driven filters.
                Map qfm = new HashMap();
                if (AppHelper.hasValue(ID4Q)) {
                    qfm.put("ID", ID4Q);
                }
                if (AppHelper.hasValue(CustomerID4Q)) {
                    qfm.put("CustomerID", CustomerID4Q);
                }
                if (AppHelper.hasValue(strCustomer)) {
                    qfm.put("AnonymousName", strCustomer);
                }
                if (AppHelper.hasValue(Supplied4Q)) {
                    qfm.put("Supplied", Supplied4Q);
                }
                // The location filter picks its key by the shape of the value. "3,5" is stored
                // under LocationIDs and "3" under LocationID, so a list and a single id are never
                // stored under the same key.
                if (AppHelper.hasValue(locationID)) {
                    if (locationID.contains(",")) {
                        qfm.put("LocationIDs", locationID);
                    } else {
                        qfm.put("LocationID", locationID);
                    }
                }
                // When the session has an allowedLocations list, LocationIDs is set to that list
                // unless the request already supplied a LocationIDs list for which
                // allInCsv(locationID, allowedLocations) is true. With allowed "2,4": a request
                // for "2,4" that passes allInCsv keeps its list; a single "4" leaves LocationID
                // "4" and also adds LocationIDs "2,4"; a request for "9,8" that fails allInCsv is
                // replaced by "2,4".
                if (AppHelper.hasValue(session.allowedLocations) && !(qfm.containsKey("LocationIDs") && AppHelper.allInCsv(locationID, session.allowedLocations))) {
                    qfm.put("LocationIDs", session.allowedLocations);
                }

                if (AppHelper.hasValue(Total4Q)) {
                    qfm.put("Total", Total4Q);
                }
                if (AppHelper.hasValue(Vat4Q)) {
                    qfm.put("Vat", Vat4Q);
                }
                if (AppHelper.hasValue(userID4Q)) {
                    qfm.put("UserID", userID4Q);
                }
                if (AppHelper.hasValue(Notes4Q)) {
                    qfm.put("Notes", Notes4Q);
                }
                if (AppHelper.hasValue(Paid4Q)) {
                    qfm.put("Paid", Paid4Q);
                }
                if (AppHelper.hasValue(OF_ID4Q)) {
                    qfm.put("OF_ID", OF_ID4Q);
                }
                if (AppHelper.hasValue(PRegistered4Q)) {
                    qfm.put("PRegistered", PRegistered4Q + "");
                }
                if (AppHelper.hasValue(Currency4Q)) {
                    qfm.put("Currency", Currency4Q + "");
                }
                if (AppHelper.hasValue(startDate)) {
                    qfm.put("startDate", startDate);
                }
                if (AppHelper.hasValue(stopDate)) {
                    qfm.put("stopDate", stopDate);
                }

                // DateObject is passed on even when it is -1 or DPaymentDue, so invoiceSearch
                // receives the chosen date column alongside whichever bounds survived the clearing
                // above.
                if (AppHelper.hasValue(DateObject)) {
                    qfm.put("DateObject", DateObject);
                }

                if (AppHelper.hasValue(startTime)) {
                    qfm.put("startTime", startTime);
                }

                if (AppHelper.hasValue(stopTime)) {
                    qfm.put("stopTime", stopTime);
                }
                // Without permission 244, UserID is overwritten with the session's own user id.
                // This put must stay after the UserID filter above, because HashMap.put replaces
                // the value from the request.
                if (!session.isAccessAllowed(244)) {
                    qfm.put("UserID", session.getUserId() + "");
                }

                // A positive LastUpdate parameter is passed through as a filter; zero or a
                // negative value leaves it out.
                int rptModID = AppHelper.readIntParamOrZero(request, "LastUpdate");
                if (rptModID > 0) {
                    qfm.put("LastUpdate", rptModID + "");
                }

                
                // The pager object supplies both the hint inserted right after SELECT and the
                // limit clause appended last, so paging and record counting both work from this
                // one object.
                QueryInfo qi = AppHelper.createPager(request, session);

                // The query is assembled in a fixed order: SELECT plus hint, the invoiceSearch
                // body (given the InvoiceRevertionLimit setting, the walk-in flag, the deleted
                // flag, the filter map and the session), the custom-field clause, the sort by ID
                // ascending, and finally the limit. The sort must come before the limit so that
                // each page holds consecutive IDs.
                String sqlField = "SELECT " + qi.selectHint();
                String querySQL = sqlField + DefaultReport.invoiceSearch(session.getSettingOrZero("InvoiceRevertionLimit"), NoGCustomer, deletedFilter, qfm, session);

                querySQL = querySQL + AppHelper.buildCustomFieldClause("invoice", 4, null, request, out, session, db);
                querySQL = querySQL + " order by `ID` asc";
                querySQL = querySQL + " " + qi.limitClause;

                // n counts the rows written so far. It numbers XML and JSON records, decides where
                // JSON commas go, and is the total record count printed after the loop.
                ResultSetWrapper t = db.query(querySQL);
                int n = 0;
                int tType = 0;

                // Permission flags are read once here rather than per row. The row loop combines
                // them with each row's Supplied, Editable and LocationID values to decide which
                // links to show.
                boolean CanEditAll = session.isAccessAllowed(149), CanEditLoc = session.isAccessAllowed(150);
                int CanEditAllbt = (CanEditAll ? 1 : 0);
                int CanEditLocbt = (CanEditLoc ? 1 : 0);
                boolean accessAllowedcs = session.isAccessAllowed(16);
                boolean AllowSup = session.isAccessAllowed(192);
                boolean AllowSupLoc = session.isAccessAllowedCsv("192,193");

                boolean AllowRevt = session.isAccessAllowed(220);

                // In headless mode every action flag is forced off, so rows carry no edit, cancel,
                // supply, receipt or history links. The Supplied column itself still follows the
                // Supr setting.
                if (session.headlessMode) {
                    CanEditAll = false;
                    CanEditLoc = false;
                    CanEditAllbt = 0;
                    CanEditLocbt = 0;
                    accessAllowedcs = false;
                    AllowSup = false;
                    AllowSupLoc = false;

                    AllowRevt = false;
                }

                int opID = 0;
                // Supr controls whether the Supplied column appears in the HTML header and rows.
                // It is 0 when the auto-supplied setting is 1, so the column and the
                // mark-as-supplied link are hidden together.
                int Supr = 1;
                boolean CanAddFewSRC = false;
                boolean CanSupply = false;

                if (AllowSup || AllowSupLoc) {
                    CanSupply = true;
                }
                if (session.getInvoicedItemsAutoSupplied() == 1) {
                    Supr = 0;
                }
                if (deletedFilter) {
                    CanSupply = false;
                    CanAddFewSRC = false;
                }

                // Totals are computed from the same querySQL string that is used to read the rows,
                // so both work on the same filters.
                AppHelper.computeTotals(session, db, qi, querySQL);

                String optCusFName[] = null, optCusFValue[] = null;
                boolean optMoreFieldsToBeSearchedExist = false;

                // Custom-field support is checked once, here. If any fields exist, each mode loads
                // its own header arrays into optCusFName and optCusFValue, and the row loop uses
                // them to append the custom columns.
                optMoreFieldsToBeSearchedExist = AppHelper.hasVisibleCustomFields("invoice", 55, null, request, out, session, db);

                // The HTML header columns must match the row cells written in three places: ID,
                // date, supplied and customer before the currency switch; amounts, paid and
                // discount inside it; and location, user, due date, date written, notes and
                // participants after it. With TaxEnabled=1 there are four amount columns;
                // otherwise there is a single Total column, whose row cells show Total_Vat.
                if (rpMode == 1) {
                    AppHelper.appendHtml(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\" >ID</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translateText(session, "Date/Time") + "</th>"
                            + (1 == Supr ? "<th title=\"" + AppHelper.translateText(session, "Supplied") + "\" st=\"0\">" + AppHelper.translateText(session, "Sup") + "</th>" : "")
                            + "<th st=\"0\" >" + AppHelper.translateText(session, session.getCustomerLabel()) + "</th>"
                            + (1 == session.getSettingInt("TaxEnabled")
                                    ? "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translateText(session, "Total") + "</th>"
                                    + "<th class=\"aggregateable remove_c_ifempty\" st=\"2\">" + AppHelper.translateText(session, "Vat") + "</th>"
                                    + "<th class=\"aggregateable remove_c_ifempty\" st=\"2\">" + AppHelper.translateText(session, "CTax") + "</th>"
                                    + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translateText(session, "Total & Tax") + "</th>" : "")
                            + (1 == session.getSettingInt("TaxEnabled") ? "" : "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translateText(session, "Total") + "</th>")
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translateText(session, "Paid") + "</th>"
                            + (1 == session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") ? "<th class=\"aggregateable remove_c_ifempty\" st=\"2\">" + AppHelper.translateText(session, "Discount") + "</th>" + "<th class=\"remove_c_ifempty\" st=\"1\">%</th>" : "")
                            + (1 == session.getMultiOfficeLocation() ? "<th title='" + AppHelper.translateText(session, session.getOfficeLocationLabel()) + "' st=\"1\">" + AppHelper.translateText(session, "Loc") + "</th>" : "")
                            + "<th st=\"5\" >" + AppHelper.translateText(session, session.getUserLabel()) + "-ID</th>"
                            + "<th class=\"aggdate remove_c_ifempty\" st=\"4\" >" + AppHelper.translateText(session, "Due Date") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\" >" + AppHelper.translateText(session, "DateTime Written") + "</th><th st=\"0\" >" + AppHelper.translateText(session, "Notes") + "</th>"
                            + (session.getSettingInt("TrackServiceParticipants") == 1 ? "<th  st=\"0\" title='" + AppHelper.translateText(session, "Participants Registered") + "'>" + AppHelper.translateText(session, "PR") + "</th>" : "")
                            + ""
                    );

                    // Custom headers are appended before the thead is closed, so they follow the
                    // built-in columns in the same order as the cells that writeResultColumns adds
                    // to each row.
                    if (optMoreFieldsToBeSearchedExist) {
                        String optCusFHead[][] = AppHelper.customFieldHeaders("invoice", 52, null, request, out, session, db);
                        optCusFName = optCusFHead[0];
                        optCusFValue = optCusFHead[1];
                    }
                    AppHelper.appendHtml(out, "</tr></thead><tbody>");

                }

                if (rpMode == 2) {
                    // The XML output opens a data element and adds page navigation. Each row then
                    // adds one Result element, and the element is closed only after the
                    // per-currency Totals.
                    AppHelper.appendHtml(out, ("<data>" + AppHelper.buildPageNavXml(session, db, qi, querySQL)));
                    if (optMoreFieldsToBeSearchedExist) {
                        String optCusFHead[][] = AppHelper.customFieldHeaders("invoice", 51, null, request, out, session, db);
                        optCusFName = optCusFHead[0];
                        optCusFValue = optCusFHead[1];
                    }
                }

                if (rpMode == 3) {
                    // The JSON object opens with status and pager fields and starts the records
                    // array. The array is closed after the loop, and the object after the
                    // per-currency sums.
                    AppHelper.appendHtml(out, ("{\"status\":\"1\"" + AppHelper.buildPageNavJson(session, db, qi, querySQL) + ",\"records\":["));
                    if (optMoreFieldsToBeSearchedExist) {
                        String optCusFHead[][] = AppHelper.customFieldHeaders("invoice", 50, null, request, out, session, db);
                        optCusFName = optCusFHead[0];
                        optCusFValue = optCusFHead[1];
                    }
                }
                if (rpMode == 8) {
                    // The CSV header has 19 names. The first twelve match the fields of the row
                    // write below, and the last seven (Currency through Total_Tax) match the
                    // comma-led write in the currency switch, so both parts of a row must keep
                    // this order.
                    AppHelper.appendHtml(out, "ID,Supplied,DateTime,DateTimeWritten,DPaymentDue,CustomerID,CustomerName,LocationID,Location,UserID,UserStaffName,Notes,Currency,Paid,Total,Vat,CTax,Discount,Total_Tax");
                    if (optMoreFieldsToBeSearchedExist) {
                        String optCusFHead[][] = AppHelper.customFieldHeaders("invoice", 53, null, request, out, session, db);
                        optCusFName = optCusFHead[0];
                        optCusFValue = optCusFHead[1];
                    }
                    AppHelper.appendHtml(out, ("\n"));

                }

             
                // One CurrencyTotals bucket per currency id, created when a row first needs it.
                // With conversion on, every row lands in bucket 0.
                Map<Integer, CurrencyTotals> totalsByCurrency = new HashMap<>();
                while (t.next()) {
                    if (tType == 1) {
                        tType = 0;
                    } else {
                        tType = 1;
                    }
                    n = n + 1;
                    boolean accessAAR = false;
                    // The mark-as-supplied link needs an unsupplied row and either the general
                    // supply permission, or the location-limited permission with the row's
                    // location equal to the session's.
                    if (AllowSup && t.getInt("Supplied") == 0) {
                        accessAAR = true;
                    } else if (AllowSupLoc && t.getInt("LocationID") == session.getLocationId() && t.getInt("Supplied") == 0) {
                        accessAAR = true;
                    }
                    boolean accessAREC = false;
                    // accessAREC drives the cancel link. It needs CanEditAll, Editable=1, and
                    // either a row at the session's location or the user with id 1. accessAREL
                    // drives the edit link and needs CanEditLoc, Editable=1 and a matching
                    // location.
                    if (CanEditAll && t.getInt("Editable") == 1 && (t.getInt("LocationID") == session.getLocationId() || session.getUserId() == 1)) {
                        accessAREC = true;
                    }
                    boolean accessAREL = false;
                    if (CanEditLoc && t.getInt("Editable") == 1 && t.getInt("LocationID") == session.getLocationId()) {
                        accessAREL = true;
                    }

                    // Rows of the deleted listing carry no edit, cancel or supply links, whatever
                    // the permissions.
                    if (deletedFilter) {

                        accessAREC = false;
                        accessAREL = false;
                        accessAAR = false;
                    }

                    if (rpMode == 1) {
                        // The ID cell holds the print link (unless headless), the edit link, the
                        // cancel link, and a history link, shown only with permission 220 and
                        // Notes containing "Edited". Dates join the date and the
                        // underscore-suffixed time columns with a space before formatting.
                        // Customer id 0, or headless mode, shows the id and name as plain text
                        // instead of a link.
                        AppHelper.appendHtml(out, "<tr><td>" + t.getString("ID") + (session.headlessMode ? "" : "<a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + t.getString("ID") + "&rto=1&del=" + (deletedFilter ? "1" : "") + "','Print " + AppHelper.translateText(session, session.getInvoiceLabel()) + " :" + t.getString("ID") + "') \" title=\"" + AppHelper.translateText(session, "View Details/Print") + " " + AppHelper.translateText(session, session.getInvoiceLabel()) + " ID:" + t.getString("ID") + "\"><i class=\"taskicon fa fa-print\"/></a>") + (accessAREL == true ? "<a href=\"Sales_InvoiceEdit.jsp?t=1&ID=" + t.getString("ID") + "\" title=\"" + AppHelper.translateText(session, "Edit ") + " " + AppHelper.translateText(session, session.getInvoiceLabel()) + " ID:" + t.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" : "") + (accessAREC == true ? "<a href=\"Cust_TransRevert3.jsp?t=1&ID=" + t.getString("ID") + "\" title=\"" + AppHelper.translateText(session, "Cancel") + " " + AppHelper.translateText(session, session.getInvoiceLabel()) + " ID:" + t.getString("ID") + "\"><i class=\"taskicon red fa fa-times\"/></a>" : "") + (AllowRevt && AppHelper.nullToEmpty(t.getString("Notes")).contains("Edited") ? "<a href=\"Sales_InvoiceViewHistory.jsp?t=1&ID=" + t.getString("ID") + "\" title=\"" + AppHelper.translateText(session, "History of Edits on") + " " + AppHelper.translateText(session, session.getInvoiceLabel()) + " ID:" + t.getString("ID") + "\"><i class=\"taskicon fa fa-history\"/></a>" : "") + "</td>"
                                + "<td>" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), t.getString("DateTime") + " " + t.getString("DateTime_")) + "</td>"
                                + (1 == Supr ? "<td>" + (t.getInt("Supplied") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon  pending fa fa-exclamation-triangle \" alt=\"0\"/>" + (accessAAR == true ? "<a href=\"Sales_InvoiceWritesupp.jsp?t=1&ID=" + t.getString("ID") + "\" onclick=\"return confirm('Are you sure you want to mark it as supplied?')\" title=\"" + AppHelper.translateText(session, "Mark as Supplied") + " " + AppHelper.translateText(session, session.getInvoiceLabel()) + " ID:" + t.getString("ID") + "\"><i class=\"taskicon green fa fa-check-square-o\"/></a>" : "")) + "</td>" : "")
                                + "<td>"
                                + (session.headlessMode || t.getInt("CustomerID") == 0
                                        ? t.getString("CustomerID") + " : " + AppHelper.escapeXml(t.getString("CustomerNameMerged"))
                                        : "<a href=\"Cust_Details.jsp?_durl=1&ID=" + t.getString("CustomerID") + "\" title=\"" + AppHelper.translateText(session, "Details of") + " " + AppHelper.translateText(session, session.getCustomerLabel()) + " with ID:" + t.getString("CustomerID") + "\">"
                                        + AppHelper.escapeXml(t.getString("CustomerNameMerged"))
                                        + "</a>")
                                + "</td>"
                                + ""
                        );
                    }
                    if (rpMode == 2) {
                        // The Result start tag is left open here. The currency switch adds the
                        // amount attributes, and the tag is closed with ">" after the switch.
                        AppHelper.appendHtml(out, ("<Result SN=\"" + n + "\" "
                                + "ID=\"" + t.getString("ID") + "\" "
                                + "Supplied=\"" + t.getInt("Supplied") + "\" "
                                + "DateTime=\"" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), t.getString("DateTime") + " " + t.getString("DateTime_")) + "\" "
                                + "DateTimeWritten=\"" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), t.getString("DateTimeWritten") + " " + t.getString("DateTimeWritten_")) + "\" "
                                + "DPaymentDue=\"" + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), t.getString("DPaymentDue"), t.getString("DateTimeWritten_")) + "\" "
                                + "CustomerID=\"" + t.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + AppHelper.escapeXml(t.getString("CustomerNameMerged")) + "\" "
                                + "PR=\"" + t.getString("SRPartReg") + "\" "
                                + "LocationID=\"" + t.getString("LocationID") + "\" "
                                + "OfficeLocation=\"" + AppHelper.escapeXml(t.getString("OfficeLocation")) + "\" "
                                + "UserID=\"" + t.getString("UserID") + "\" "
                                + "UserStaffName=\"" + AppHelper.escapeXml(session.getUserFirstName(t.getInt("UserID"))) + "\" "
                                + "Notes=\"" + AppHelper.escapeXml(AppHelper.nullToEmpty(t.getString("Notes"))) + "\" "
                        ));
                    }
                    if (rpMode == 3) {
                        // A comma goes before each record except the first. Because n was already
                        // incremented, n == 1 marks the first record of the page.
                        AppHelper.appendHtml(out, ((n == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + n + "\" "
                                + ",\"ID\":\"" + t.getString("ID") + "\" "
                                + ",\"Supplied\":\"" + t.getInt("Supplied") + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), t.getString("DateTime") + " " + t.getString("DateTime_")) + "\" "
                                + ",\"DateTimeWritten\":\"" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), t.getString("DateTimeWritten") + " " + t.getString("DateTimeWritten_")) + "\" "
                                + ",\"DPaymentDue\":\"" + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), t.getString("DPaymentDue"), t.getString("DateTimeWritten_")) + "\" "
                                + ",\"CustomerID\":\"" + t.getString("CustomerID") + "\" "
                                + ",\"CustomerName\":\"" + AppHelper.escapeJson(t.getString("CustomerNameMerged")) + "\" "
                                + ",\"LocationID\":\"" + t.getString("LocationID") + "\" "
                                + ",\"OfficeLocation\":\"" + AppHelper.escapeJson(t.getString("OfficeLocation")) + "\" "
                                + ",\"UserID\":\"" + t.getString("UserID") + "\" "
                                + ",\"UserStaffName\":\"" + AppHelper.escapeJson(session.getUserFirstName(t.getInt("UserID"))) + "\" "
                                + ",\"Notes\":\"" + AppHelper.escapeJson(t.getString("Notes")) + "\" "
                        ));
                    }

                    if (rpMode == 8) {
                        // The CSV row has no trailing comma, because the currency switch begins
                        // its write with one.
                        AppHelper.appendHtml(out, ("" + t.getString("ID") + ","
                                + t.getInt("Supplied") + ","
                                + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), t.getString("DateTime") + " " + t.getString("DateTime_")) + ","
                                + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), t.getString("DateTimeWritten") + " " + t.getString("DateTimeWritten_")) + ","
                                + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), t.getString("DPaymentDue"), t.getString("DateTimeWritten_")) + ","
                                + t.getString("CustomerID") + ","
                                + AppHelper.escapeCsv(t.getString("CustomerNameMerged")) + ","
                                + t.getString("LocationID") + ","
                                + AppHelper.escapeCsv(t.getString("OfficeLocation")) + ","
                                + t.getString("UserID") + ","
                                + AppHelper.escapeCsv(session.getUserFirstName(t.getInt("UserID"))) + ","
                                + AppHelper.escapeCsv(t.getString("Notes"))
                        ));
                    }

                    // These defaults decide the bucket and factor used for totals. In the default
                    // branch currencyID becomes the row's currency and ExchRate stays 1; in mode 1
                    // currencyID stays 0 and ExchRate becomes ToGCRate. For example, a row with
                    // Total 100 in currency 3 and ToGCRate 0.5 adds 100 to bucket 3 by default,
                    // and 50 to bucket 0 in mode 1.
                    int currencyID = 0;
                    float ExchRate = 1.0F;
                    // mode 1 converts all amounts with ToGCRate into the base currency
                    switch (currencyMode) {
                        default:
                            if (rpMode == 1) {
                                // The Total column shows Total_Vat when VatInclusive is 1 and
                                // Total otherwise. With an unpaid row and permission 16, the Paid
                                // cell shows write-receipt and mark-paid links instead of an
                                // amount. A row with 0 < Paid < Total_Vat and ReceiptID2 of 0
                                // shows the amount plus an attach-receipt link.
                                AppHelper.appendHtml(out, ((1 == session.getSettingInt("TaxEnabled")
                                        ? "<td>" + AppHelper.formatAmount((t.getInt("VatInclusive") == 1) ? t.getAmount("Total_Vat") : t.getAmount("Total"), session.getCurrencyHtmlEntityAt(t.getInt("Currency"))) + "</td>"
                                        + "<td>" + AppHelper.formatAmount(t.getAmount("Vat"), session.getCurrencyHtmlEntityAt(t.getInt("Currency"))) + "</td>"
                                        + "<td>" + AppHelper.formatAmount(t.getAmount("CTax"), session.getCurrencyHtmlEntityAt(t.getInt("Currency"))) + "</td>"
                                        + "<td>" + AppHelper.formatAmount(t.getAmount("Total_Vat"), session.getCurrencyHtmlEntityAt(t.getInt("Currency"))) + "</td>" : "<td>" + AppHelper.formatAmount(t.getAmount("Total_Vat"), session.getCurrencyHtmlEntityAt(t.getInt("Currency"))) + "</td>")
                                        + "<td>" + (t.getLong("Paid") == 0 && accessAllowedcs ? "<a href=\"Sales_ReceiptWriteInvoice.jsp?_durl=1&ID=" + t.getString("ID") + "\" title=\"" + AppHelper.translateText(session, "Write Receipt for ") + " " + AppHelper.translateText(session, session.getInvoiceLabel()) + " ID:" + t.getString("ID") + "\">" + AppHelper.translateText(session, "Write-Receipt") + "</a>"
                                                + " <a href=\"Sales_ReceiptMarkInvoiceAsPaid.jsp?_durl=1&ID=" + t.getString("ID") + "\" title=\"" + AppHelper.translateText(session, "Mark Paid ") + " " + AppHelper.translateText(session, session.getInvoiceLabel()) + " ID:" + t.getString("ID") + "\">" + AppHelper.translateText(session, "Mark-Paid") + "</a>"
                                                : AppHelper.formatAmount(t.getAmount("Paid"), session.getCurrencyHtmlEntityAt(t.getInt("Currency")))
                                                + (t.getLong("Paid") < t.getLong("Total_Vat") && t.getLong("Paid") > 0 && t.getInt("ReceiptID2") == 0 && accessAllowedcs ? " <a href=\"Sales_ReceiptMarkInvoiceAsPaid2.jsp?_durl=1&ID=" + t.getString("ID") + "\" title=\"" + AppHelper.translateText(session, "Attach Receipt to ") + " " + AppHelper.translateText(session, session.getInvoiceLabel()) + " ID:" + t.getString("ID") + "\">" + AppHelper.translateText(session, "Attach Receipt") + "</a>" : "")
                                        ) + "</td>"
                                        + (1 == session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") ? "<td>" + AppHelper.formatAmount(t.getAmount("Discount"), session.getCurrencyHtmlEntityAt(t.getInt("Currency"))) + "</td><td>" + AppHelper.formatNumber(t.getDouble("DPercent")) + "</td>" : "")
                                        + ""));
                            }
                            if (rpMode == 2) {
                                // XML amounts are fixed to two decimals, and the currency symbol
                                // is the one for the row's own currency.
                                AppHelper.appendHtml(out, ("Currency=\"" + session.getCurrencyHtmlEntityAt(t.getInt("Currency")) + "\" "
                                        + "Paid=\"" + AppHelper.formatAmountDecimals(t.getAmount("Paid"), 2) + "\" "
                                        + "Total=\"" + AppHelper.formatAmountDecimals(((t.getInt("VatInclusive") == 1) ? t.getAmount("Total_Vat") : t.getAmount("Total")), 2) + "\" "
                                        + "Vat=\"" + AppHelper.formatAmountDecimals(t.getAmount("Vat"), 2) + "\" "
                                        + "CTax=\"" + AppHelper.formatAmountDecimals(t.getAmount("CTax"), 2) + "\" "
                                        + "Discount=\"" + AppHelper.formatAmountDecimals(t.getAmount("Discount"), 2) + "\" "
                                        + "Total_Vat=\"" + AppHelper.formatAmountDecimals(t.getAmount("Total_Vat"), 2) + "\" "
                                ));
                            }
                            if (rpMode == 3) {
                                AppHelper.appendHtml(out, (",\"Currency\":\"" + session.getCurrencyHtmlEntityAt(t.getInt("Currency")) + "\" "
                                        + ",\"Paid\":\"" + AppHelper.formatAmountDecimals(t.getAmount("Paid"), 2) + "\" "
                                        + ",\"Total\":\"" + AppHelper.formatAmountDecimals(((t.getInt("VatInclusive") == 1) ? t.getAmount("Total_Vat") : t.getAmount("Total")), 2) + "\" "
                                        + ",\"Vat\":\"" + AppHelper.formatAmountDecimals(t.getAmount("Vat"), 2) + "\" "
                                        + ",\"CTax\":\"" + AppHelper.formatAmountDecimals(t.getAmount("CTax"), 2) + "\" "
                                        + ",\"Discount\":\"" + AppHelper.formatAmountDecimals(t.getAmount("Discount"), 2) + "\" "
                                        + ",\"Total_Vat\":\"" + AppHelper.formatAmountDecimals(t.getAmount("Total_Vat"), 2) + "\" "
                                ));
                            }

                            if (rpMode == 8) {
                                // CSV amounts are written as raw numbers with no formatting, so
                                // spreadsheet sums are not affected by currency symbols.
                                AppHelper.appendHtml(out, ("," + session.getCurrencyHtmlEntityAt(t.getInt("Currency")) + ","
                                        + (t.getAmount("Paid")) + ","
                                        + ((t.getInt("VatInclusive") == 1) ? t.getAmount("Total_Vat") : t.getAmount("Total")) + ","
                                        + (t.getAmount("Vat")) + ","
                                        + (t.getAmount("CTax")) + ","
                                        + (t.getAmount("Discount")) + ","
                                        + (t.getAmount("Total_Vat"))));
                            }

                            currencyID = t.getInt("Currency");
                            break;
                        case 1:
                            if (rpMode == 1) {
                                // Same cells as the default branch, but each amount is multiplied
                                // by the row's ToGCRate and shown with the session's own currency
                                // entity. The Paid and Total_Vat comparisons for the receipt links
                                // still use the unconverted values.
                                AppHelper.appendHtml(out, ((1 == session.getSettingInt("TaxEnabled")
                                        ? "<td>" + AppHelper.formatAmount(((t.getInt("VatInclusive") == 1) ? t.getAmount("Total_Vat") : t.getAmount("Total")) * t.getFloatValue("ToGCRate"), session.getCurrencyHtmlEntity()) + "</td>"
                                        + "<td>" + AppHelper.formatAmount(t.getAmount("Vat") * t.getFloatValue("ToGCRate"), session.getCurrencyHtmlEntity()) + "</td>"
                                        + "<td>" + AppHelper.formatAmount(t.getAmount("CTax") * t.getFloatValue("ToGCRate"), session.getCurrencyHtmlEntity()) + "</td>"
                                        + "<td>" + AppHelper.formatAmount(t.getAmount("Total_Vat") * t.getFloatValue("ToGCRate"), session.getCurrencyHtmlEntity()) + "</td>" : "<td>" + AppHelper.formatAmount(t.getAmount("Total_Vat") * t.getFloatValue("ToGCRate"), session.getCurrencyHtmlEntity()) + "</td>")
                                        + "<td>" + (t.getLong("Paid") == 0 && accessAllowedcs ? "<a href=\"Sales_ReceiptWriteInvoice.jsp?_durl=1&ID=" + t.getString("ID") + "\" title=\"" + AppHelper.translateText(session, "Write Receipt for ") + " " + AppHelper.translateText(session, session.getInvoiceLabel()) + " ID:" + t.getString("ID") + "\">" + AppHelper.translateText(session, "Write-Receipt") + "</a>"
                                                + " <a href=\"Sales_ReceiptMarkInvoiceAsPaid.jsp?_durl=1&ID=" + t.getString("ID") + "\" title=\"" + AppHelper.translateText(session, "Mark Paid ") + " " + AppHelper.translateText(session, session.getInvoiceLabel()) + " ID:" + t.getString("ID") + "\">" + AppHelper.translateText(session, "Mark-Paid") + "</a>"
                                                : AppHelper.formatAmount(t.getAmount("Paid") * t.getFloatValue("ToGCRate"), session.getCurrencyHtmlEntity())
                                                + (t.getLong("Paid") < t.getLong("Total_Vat") && t.getLong("Paid") > 0 && t.getInt("ReceiptID2") == 0 && accessAllowedcs ? " <a href=\"Sales_ReceiptMarkInvoiceAsPaid2.jsp?_durl=1&ID=" + t.getString("ID") + "\" title=\"" + AppHelper.translateText(session, "Attach Receipt to ") + " " + AppHelper.translateText(session, session.getInvoiceLabel()) + " ID:" + t.getString("ID") + "\">" + AppHelper.translateText(session, "Attach Receipt") + "</a>" : "")
                                        ) + "</td>"
                                        + (1 == session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") ? "<td>" + AppHelper.formatAmount(t.getAmount("Discount") * t.getFloatValue("ToGCRate"), session.getCurrencyHtmlEntity()) + "</td><td>" + AppHelper.formatNumber(t.getDouble("DPercent")) + "</td>" : "")
                                        + ""));
                            }
                            if (rpMode == 2) {
                                AppHelper.appendHtml(out, ("Currency=\"" + session.getCurrencyHtmlEntity() + "\" "
                                        + "Paid=\"" + AppHelper.formatAmountDecimals(t.getAmount("Paid") * t.getFloatValue("ToGCRate"), 2) + "\" "
                                        + "Total=\"" + AppHelper.formatAmountDecimals(((t.getInt("VatInclusive") == 1) ? t.getAmount("Total_Vat") : t.getAmount("Total")) * t.getFloatValue("ToGCRate"), 2) + "\" "
                                        + "Vat=\"" + AppHelper.formatAmountDecimals(t.getAmount("Vat") * t.getFloatValue("ToGCRate"), 2) + "\" "
                                        + "CTax=\"" + AppHelper.formatAmountDecimals(t.getAmount("CTax") * t.getFloatValue("ToGCRate"), 2) + "\" "
                                        + "Discount=\"" + AppHelper.formatAmountDecimals(t.getAmount("Discount") * t.getFloatValue("ToGCRate"), 2) + "\" "
                                        + "Total_Vat=\"" + AppHelper.formatAmountDecimals(t.getAmount("Total_Vat") * t.getFloatValue("ToGCRate"), 2) + "\" "
                                ));
                            }
                            if (rpMode == 3) {
                                AppHelper.appendHtml(out, (",\"Currency\":\"" + session.getCurrencyHtmlEntity() + "\" "
                                        + ",\"Paid\":\"" + AppHelper.formatAmountDecimals(t.getAmount("Paid") * t.getFloatValue("ToGCRate"), 2) + "\" "
                                        + ",\"Total\":\"" + AppHelper.formatAmountDecimals(((t.getInt("VatInclusive") == 1) ? t.getAmount("Total_Vat") : t.getAmount("Total")) * t.getFloatValue("ToGCRate"), 2) + "\" "
                                        + ",\"Vat\":\"" + AppHelper.formatAmountDecimals(t.getAmount("Vat") * t.getFloatValue("ToGCRate"), 2) + "\" "
                                        + ",\"CTax\":\"" + AppHelper.formatAmountDecimals(t.getAmount("CTax") * t.getFloatValue("ToGCRate"), 2) + "\" "
                                        + ",\"Discount\":\"" + AppHelper.formatAmountDecimals(t.getAmount("Discount") * t.getFloatValue("ToGCRate"), 2) + "\" "
                                        + ",\"Total_Vat\":\"" + AppHelper.formatAmountDecimals(t.getAmount("Total_Vat") * t.getFloatValue("ToGCRate"), 2) + "\" "
                                ));
                            }
                            if (rpMode == 8) {
                                AppHelper.appendHtml(out, ("," + session.getCurrencyHtmlEntity() + ","
                                        + (t.getAmount("Paid") * t.getFloatValue("ToGCRate")) + ","
                                        + (((t.getInt("VatInclusive") == 1) ? t.getAmount("Total_Vat") : t.getAmount("Total")) * t.getFloatValue("ToGCRate")) + ","
                                        + (t.getAmount("Vat") * t.getFloatValue("ToGCRate")) + ","
                                        + (t.getAmount("CTax") * t.getFloatValue("ToGCRate")) + ","
                                        + (t.getAmount("Discount") * t.getFloatValue("ToGCRate")) + ","
                                        + (t.getAmount("Total_Vat") * t.getFloatValue("ToGCRate"))));
                            }

                            // The rate is kept so that the totals below use the same factor as the
                            // converted cells.
                            ExchRate = t.getFloatValue("ToGCRate");
                            break;
                    }
                    if (rpMode == 1) {
                        // These cells follow the amount cells in the same order as the header. The
                        // location cell appears only when multiple office locations are enabled.
                        AppHelper.appendHtml(out, ((1 == session.getMultiOfficeLocation() ? "<td>" + t.getString("LocationID") + " : " + AppHelper.escapeXml(t.getString("OfficeLocation")) + "</td>" : "")
                                + "<td>" + t.getString("UserID") + " : " + AppHelper.escapeXml(session.getUserFirstName(t.getInt("UserID"))) + "</td>"
                                + "<td>" + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), t.getString("DPaymentDue"), t.getString("DateTimeWritten_")) + "</td>"
                                + "<td>" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), t.getString("DateTimeWritten") + " " + t.getString("DateTimeWritten_")) + "</td>"
                                + "<td>" + AppHelper.escapeHtml(AppHelper.nullToEmpty(t.getString("Notes"))) + "</td>" + (session.getSettingInt("TrackServiceParticipants") == 1 ? "<td>" + (t.getInt("SRPartReg") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : (t.getInt("SRPartReg") == -1 ? "" : "<a href=\"Sales_ServiceParticipantsRegister.jsp?_durl=1&ID=" + t.getString("ID") + "\"  title=\"" + AppHelper.translateText(session, "Register Service Participants for") + " " + AppHelper.translateText(session, session.getInvoiceLabel()) + " ID:" + t.getString("ID") + "\"><i class=\"taskicon pending fa fa-exclamation-triangle\" alt=\"Pending\"/> Reg</a>")) + "</td>" : "")
                                + ""));
                    }

                    if (rpMode == 2) {
                        // Closing the start tag here means anything writeResultColumns adds goes
                        // inside the Result element, before the closing tag written below.
                        AppHelper.appendHtml(out, (">" // endOfTag
                        ));
                    }

                    // totals grouped by currency
                    CurrencyTotals ct = totalsByCurrency.get(currencyID);
                    // A bucket is created the first time a currency id appears, so currencies with
                    // no rows on this page get no totals.
                    if (ct == null) {
                        ct = new CurrencyTotals(currencyID);
                        totalsByCurrency.put(currencyID, ct);
                    }
                    // Slot 1 follows the same VatInclusive rule as the Total column. Every slot is
                    // multiplied by ExchRate, which is 1 unless conversion mode 1 is active.
                    ct.add(1, ((t.getInt("VatInclusive") == 1) ? t.getAmount("Total_Vat") : t.getAmount("Total")) * ExchRate);     // total
                    ct.add(2, t.getAmount("Paid") * ExchRate);              // paid
                    ct.add(3, t.getAmount("Discount") * ExchRate);          // discount
                    ct.add(4, t.getAmount("Vat") * ExchRate);               // vat
                    ct.add(5, t.getAmount("Total_Vat") * ExchRate);         // total_vat
                    ct.add(6, t.getAmount("CTax") * ExchRate);              // ctax
                    // Custom columns come after all built-in fields and before the row is closed,
                    // in every mode.
                    if (optMoreFieldsToBeSearchedExist) {
                        AppHelper.writeResultColumns(session, out, rpMode, t, optCusFName, optCusFValue);
                    }

                    if (rpMode == 1) {
                        AppHelper.appendHtml(out, ("</tr>"));
                    }
                    if (rpMode == 2) {
                        AppHelper.appendHtml(out, ("</Result>"));
                    }
                    if (rpMode == 3) {
                        AppHelper.appendHtml(out, ("}"));
                    }
                    if (rpMode == 8) {
                        AppHelper.appendHtml(out, ("\n"));
                    }
                }
                t.refreshRows();
                // The HTML table is closed before the page selector and the record count, so these
                // appear below the table.
                if (rpMode == 1) {
                    AppHelper.appendHtml(out, ("</tbody></table></div>"));
                    AppHelper.appendHtml(out, AppHelper.pageSelectDefault(session, db, qi, querySQL));
                    AppHelper.appendHtml(out, AppHelper.pagerTotalsHtml(session, qi, AppHelper.translateText(session, "Total") + " " + AppHelper.translateText(session, "Records"), AppHelper.formatNumber((double) n)));
                }
                if (rpMode == 2) {
                    // The record count is written as a Totals element with an empty Currency
                    // attribute, ahead of the per-currency Totals elements.
                    AppHelper.appendHtml(out, ("<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatNumber((double) n) + "\"/>"));
                }
                if (rpMode == 3) {
                    // The records array is closed and recordcount added, but the outer object
                    // stays open for the per-currency sums.
                    AppHelper.appendHtml(out, ("],\"recordcount\":\"" + n + "\" "));
                }

                // Headless CSV output ends after the rows and gets no record count, navigation or
                // sums.
                if (rpMode == 8 && !session.headlessMode) {
                    AppHelper.appendHtml(out, ("\nRecordCount:," + n + "\n"));
                    AppHelper.appendHtml(out, AppHelper.buildPageNavCsv(session, db, qi, querySQL));
                }
             
                // HashMap iteration order is not defined, so blocks for different currencies can
                // appear in any order. In HTML with tax off, "Sum (Total)" uses slot 5, which
                // matches the single Total column filled from Total_Vat.
                totalsByCurrency.forEach((ccyId, ct) -> {
                    if (rpMode == 1) {
                        if (1 == session.getSettingInt("TaxEnabled")) {
                            AppHelper.appendHtml(out, AppHelper.totalsHtml(session, AppHelper.translateText(session, "Sum (Total)"), AppHelper.formatAmount(ct.total(1), session.getCurrencyHtmlEntityAt(ct.currencyId()))));
                            AppHelper.appendHtml(out, AppHelper.totalsHtml(session, AppHelper.translateText(session, "Sum (Vat)"), AppHelper.formatAmount(ct.total(4), session.getCurrencyHtmlEntityAt(ct.currencyId()))));
                            AppHelper.appendHtml(out, AppHelper.totalsHtml(session, AppHelper.translateText(session, "Sum (CTax)"), AppHelper.formatAmount(ct.total(6), session.getCurrencyHtmlEntityAt(ct.currencyId()))));
                            AppHelper.appendHtml(out, AppHelper.totalsHtml(session, AppHelper.translateText(session, "Sum (Total & Tax)"), AppHelper.formatAmount(ct.total(5), session.getCurrencyHtmlEntityAt(ct.currencyId()))));
                        } else {
                            AppHelper.appendHtml(out, AppHelper.totalsHtml(session, AppHelper.translateText(session, "Sum (Total)"), AppHelper.formatAmount(ct.total(5), session.getCurrencyHtmlEntityAt(ct.currencyId()))));
                        }
                        AppHelper.appendHtml(out, AppHelper.totalsHtml(session, AppHelper.translateText(session, "Sum (Paid)"), AppHelper.formatAmount(ct.total(2), session.getCurrencyHtmlEntityAt(ct.currencyId()))));
                        // In HTML a discount sum appears only when discounts are enabled and the
                        // sum is non-zero. XML, JSON and CSV write it whenever discounts are
                        // enabled, even when it is zero.
                        if (1 == session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") && ct.total(3) != 0) {
                            AppHelper.appendHtml(out, AppHelper.totalsHtml(session, AppHelper.translateText(session, "Sum (Discount)"), AppHelper.formatAmount(ct.total(3), session.getCurrencyHtmlEntityAt(ct.currencyId()))));
                        }
                    }
                    if (rpMode == 2) {
                        AppHelper.appendHtml(out, ("<Totals    Name=\"Sum (Total)\"  Currency=\"" + session.getCurrencyHtmlEntityAt(ct.currencyId()) + " \" Value=\"" + AppHelper.formatAmountDecimals(ct.total(1), 2) + "\"/> \n"
                                + "<Totals    Name=\"Sum (Vat)\"  Currency=\"" + session.getCurrencyHtmlEntityAt(ct.currencyId()) + " \" Value=\"" + AppHelper.formatAmountDecimals(ct.total(4), 2) + "\"/> \n"
                                + "<Totals    Name=\"Sum (CTax)\"  Currency=\"" + session.getCurrencyHtmlEntityAt(ct.currencyId()) + " \" Value=\"" + AppHelper.formatAmountDecimals(ct.total(6), 2) + "\"/> \n"
                                + "<Totals    Name=\"Sum (Total &amp; Tax)\"  Currency=\"" + session.getCurrencyHtmlEntityAt(ct.currencyId()) + " \" Value=\"" + AppHelper.formatAmountDecimals(ct.total(5), 2) + "\"/> \n"
                                + "<Totals    Name=\"Sum (Paid)\"  Currency=\"" + session.getCurrencyHtmlEntityAt(ct.currencyId()) + " \" Value=\"" + AppHelper.formatAmountDecimals(ct.total(2), 2) + "\"/> \n"
                        ));
                    }
                    if (rpMode == 2 && 1 == session.getSettingInt("CustomersCanGetDiscountDuringInvoicing")) {
                        AppHelper.appendHtml(out, ("<Totals    Name=\"Sum (Discount)\"  Currency=\"" + session.getCurrencyHtmlEntityAt(ct.currencyId()) + " \" Value=\"" + AppHelper.formatAmountDecimals(ct.total(3), 2) + "\"/> \n"
                        ));
                    }
                    if (rpMode == 3) {
                        // JSON sum keys end with the currency id, such as Sum_Total_3. In
                        // conversion mode every key ends in _0, because all rows share bucket 0.
                        AppHelper.appendHtml(out, (",\"Sum_Total_" + ct.currencyId() + "\":\"" + AppHelper.formatAmount(ct.total(1), session.getCurrencyHtmlEntityAt(ct.currencyId())) + "\" "
                                + ",\"Sum_Vat_" + ct.currencyId() + "\":\"" + AppHelper.formatAmount(ct.total(4), session.getCurrencyHtmlEntityAt(ct.currencyId())) + "\" "
                                + ",\"Sum_CTax_" + ct.currencyId() + "\":\"" + AppHelper.formatAmount(ct.total(6), session.getCurrencyHtmlEntityAt(ct.currencyId())) + "\" "
                                + ",\"Sum_Total_Tax_" + ct.currencyId() + "\":\"" + AppHelper.formatAmount(ct.total(5), session.getCurrencyHtmlEntityAt(ct.currencyId())) + "\" "
                                + ",\"Sum_Paid_" + ct.currencyId() + "\":\"" + AppHelper.formatAmount(ct.total(2), session.getCurrencyHtmlEntityAt(ct.currencyId())) + "\" "
                        ));
                        if (1 == session.getSettingInt("CustomersCanGetDiscountDuringInvoicing")) {
                            AppHelper.appendHtml(out, (",\"Sum_Discount_" + ct.currencyId() + "\":\"" + AppHelper.formatAmount(ct.total(3), session.getCurrencyHtmlEntityAt(ct.currencyId())) + "\" "
                            ));
                        }
                    }

                    // CSV sums are written as label and quoted value pairs, one per line, and only
                    // outside headless mode, the same as the record count.
                    if (rpMode == 8 && !session.headlessMode) {
                        AppHelper.appendHtml(out, ("Sum_Total_" + ct.currencyId() + ":,\"" + AppHelper.formatAmount(ct.total(1), session.getCurrencyHtmlEntityAt(ct.currencyId())) + "\"\n"
                                + "Sum_Vat_" + ct.currencyId() + ":,\"" + AppHelper.formatAmount(ct.total(4), session.getCurrencyHtmlEntityAt(ct.currencyId())) + "\"\n"
                                + "Sum_CTax_" + ct.currencyId() + ":,\"" + AppHelper.formatAmount(ct.total(6), session.getCurrencyHtmlEntityAt(ct.currencyId())) + "\"\n"
                                + "Sum_Total_Tax_" + ct.currencyId() + ":,\"" + AppHelper.formatAmount(ct.total(5), session.getCurrencyHtmlEntityAt(ct.currencyId())) + "\"\n"
                                + "Sum_Paid_" + ct.currencyId() + ":,\"" + AppHelper.formatAmount(ct.total(2), session.getCurrencyHtmlEntityAt(ct.currencyId())) + "\"\n"
                        ));
                        if (1 == session.getSettingInt("CustomersCanGetDiscountDuringInvoicing")) {
                            AppHelper.appendHtml(out, ("Sum_Discount_" + ct.currencyId() + ":,\"" + AppHelper.formatAmount(ct.total(3), session.getCurrencyHtmlEntityAt(ct.currencyId())) + "\"\n"
                            ));
                        }
                    }
                    // Each bucket is reset after its lines are written, and the map is cleared
                    // below.
                    ct.reset();
                    ct = null;
                });
                totalsByCurrency.clear();
                totalsByCurrency = null;
                // Closes the data element opened before the rows, after all Totals elements.
                if (rpMode == 2) {
                    AppHelper.appendHtml(out, ("</data>"));
                }
                // Closes the outer JSON object that was kept open for the per-currency sums.
                if (rpMode == 3) {
                    AppHelper.appendHtml(out, ("}"));
                }

            }
            // Modes 4 and 5 leave the buffer empty. writeOutput is still called with the mode
            // below.
            case 4, 5 -> {
            }
            default -> { //Display of page
                // The autosubmit value is carried forward as "1" when the request had a non-empty
                // autosubmit parameter, and as an empty string otherwise.
                AppHelper.writeHiddenInputs(out, session, scriptName, new String[]{"autosubmit", (AppHelper.hasValue(AppHelper.getRawParam(request, "autosubmit")) ? "1" : "")});

                boolean optMoreFieldsToBeSearchedExist = false;
                // Custom field id 22 is checked for the form. When fields exist, a two-column
                // wrapper is opened here and closed after the custom search fields are rendered.
                optMoreFieldsToBeSearchedExist = AppHelper.hasVisibleCustomFields("invoice", 22, null, request, out, session, db);
                if (optMoreFieldsToBeSearchedExist) {
                    AppHelper.appendHtml(out, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6'>");
                } //closed after the custom search fields below
                // In the deleted listing, a hidden del field keeps the deleted filter and its
                // extra access check on the next submit.
                AppHelper.appendHtml(out, (deletedFilter ? "<input type=\"hidden\" name=\"del\" value=\"1\" />" : ""));

                AppHelper.appendDefaultDateRange(request, out, session);

                // The radio values are the exact strings the query path checks: DateTime is
                // preselected, -1 clears every bound, and DPaymentDue drops only the times.
                AppHelper.appendLabeledField(out, session, AppHelper.translateText(session, "Date") + " " + AppHelper.translateText(session, "parameter") + " " + AppHelper.translateText(session, "to") + " " + AppHelper.translateText(session, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"
                        + AppHelper.translateText(session, "Value") + " " + AppHelper.translateText(session, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + AppHelper.translateText(session, "Date") + " " + AppHelper.translateText(session, "Written") + " \n"
                        + " &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DPaymentDue\"  />" + AppHelper.translateText(session, "Due-Date") + " \n"
                        + " &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + AppHelper.translateText(session, "None") + "/" + AppHelper.translateText(session, "Ignore") + " " + AppHelper.translateText(session, "Date") + " \n");

                // Each field is pre-filled from its request parameter when set, so a re-rendered
                // form keeps the user's previous filters.
                String selCurrency = AppHelper.isSet(AppHelper.getRawParam(request, "Currency")) ? AppHelper.readParam(request, "Currency") : "";
                AppHelper.appendCurrencySelector(out, session, selCurrency);

               String selLoc = AppHelper.isSet(AppHelper.getRawParam(request, "LocationID")) ? AppHelper.readParam(request, "LocationID") : "";
                AppHelper.appendLocationPicker(out, session, selLoc, true);

                String strID = AppHelper.isSet(AppHelper.getRawParam(request, "ID")) ? AppHelper.readParam(request, "ID") : "";
                AppHelper.writeTextField(out, session, "ID", strID, AppHelper.translateText(session, session.getInvoiceLabel()) + "-ID");

                String strCustomerID = AppHelper.isSet(AppHelper.getRawParam(request, "CustomerID")) ? AppHelper.readParam(request, "CustomerID") : "";
                AppHelper.writePickerField(out, session, "customerpicker", "CustomerID", strCustomerID, AppHelper.translateText(session, session.getCustomerLabel()) + "-ID", new String[]{});

                String strCustomer = AppHelper.isSet(AppHelper.getRawParam(request, "AnonymousName")) ? AppHelper.readParam(request, "AnonymousName") : "";
                AppHelper.writeTextField(out, session, "AnonymousName", strCustomer, AppHelper.translateText(session, "Walk-In") + " " + AppHelper.translateText(session, session.getContactNameLabel()));

                String strTotal = AppHelper.isSet(AppHelper.getRawParam(request, "Total")) ? AppHelper.readParam(request, "Total") : "";
                AppHelper.writeTextField(out, session, "Total", strTotal, AppHelper.translateText(session, "Total"));

                // The Paid choices go straight into the Paid filter: empty for Any (left out of
                // the map), 1, 0 or -1.
                AppHelper.appendLabeledField(out, session, AppHelper.translateText(session, "Paid"), "<select class=\"form-control\"  name=\"Paid\"  >"
                        + "<option value=''>" + AppHelper.translateText(session, "Any") + "</option><option value='1' >" + AppHelper.translateText(session, "Fully") + "</option>"
                        + "<option value='0' >" + AppHelper.translateText(session, "Partly") + "</option>"
                        + "<option value='-1' >" + AppHelper.translateText(session, "Pending") + "</option>"
                        + "</select> ");

                // When participant tracking is off, the block is hidden only through its style.
                // The select is still in the form, and when left at Any it adds nothing to the
                // filter.
                AppHelper.appendHtml(out, "<div style=\"" + (0 == session.getSettingInt("TrackServiceParticipants") ? "display:none;" : "") + "\">");
                AppHelper.appendLabeledField(out, session, AppHelper.translateText(session, "Participants Registered"), "<select class=\"form-control\"  name=\"PRegistered\"  >"
                        + "<option value=''>" + AppHelper.translateText(session, "Any") + "</option><option value='1' >" + AppHelper.translateText(session, "Yes") + "</option>"
                        + "<option value='0' >" + AppHelper.translateText(session, "Pending") + "</option>"
                        + "</select> ");
                AppHelper.appendHtml(out, "</div>");

                // Hidden when invoiced items are auto-supplied, matching the hidden Supplied
                // column in the results.
                AppHelper.appendHtml(out, "<div style=\"" + (1 == session.getInvoicedItemsAutoSupplied() ? "display:none;" : "") + "\">");
                AppHelper.appendLabeledField(out, session, AppHelper.translateText(session, "Supplied"), "<select class=\"form-control\"  name=\"Supplied\"  ><option value=''>"
                        + AppHelper.translateText(session, "Any") + "</option><option value='1' >" + AppHelper.translateText(session, "Yes") + "</option>"
                        + "<option value='0' >" + AppHelper.translateText(session, "No") + "</option></select> ");
                AppHelper.appendHtml(out, "</div>");
                String strUserID = AppHelper.isSet(AppHelper.getRawParam(request, "UserID")) ? AppHelper.readParam(request, "UserID") : "";
                AppHelper.writePickerField(out, session, "userpicker", "UserID", strUserID, AppHelper.translateText(session, session.getUserLabel()) + "-ID", new String[]{});

                String strNotes = AppHelper.isSet(AppHelper.getRawParam(request, "Notes")) ? AppHelper.readParam(request, "Notes") : "";
                AppHelper.writeTextField(out, session, "Notes", strNotes, AppHelper.translateText(session, "Notes"));

                String strGcRef = "";
                AppHelper.writeTextField(out, session, "OF_ID", strGcRef, AppHelper.translateText(session, "Offline ID"));

                // Closes the first column, renders the custom search fields in the second, and
                // closes the wrapper opened above.
                if (optMoreFieldsToBeSearchedExist) {
                    AppHelper.appendHtml(out, "</div><div class='addfieldsearchdivs col-sm-6' >");
                    AppHelper.renderCustomFieldsForTable("invoice", 2, null, request, out, session, db);
                    AppHelper.appendHtml(out, "</div></div>");
                }
                AppHelper.appendFormRow(out, session, scriptName, 4);
            }
        }
        // Runs for every mode. The page title is built first and then translated as a whole, and
        // includes DELETED when the deleted filter is active.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translateText(session, "View  " + (deletedFilter ? " DELETED " : "") + " " + session.getInvoiceLabel() + "s"), out, rpMode);
    }

    // Returns the same string as the name in the WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "Sales_InvoiceView";
    }

}
