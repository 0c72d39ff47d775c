/*
 * Serves one page that lists product line items of invoices, headed with the session's quotation
 * label. It shows either a search form or a paged report, chosen by the rpMode parameter, in HTML,
 * XML, JSON or CSV. The report branch reads filter parameters and puts the non-empty ones, plus
 * limits taken from the session, into a condition map. DefaultReport.productItemsSearch turns that
 * map into the query text, while the pager from AppHelper.createPager supplies the select hint and
 * the limit clause. Each row is written in the chosen format and added to per-currency running
 * totals, which are printed after the records. Every branch appends to one StringBuilder, which
 * AppHelper.writeOutput receives at the end with a title and the mode.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.error.IntCounter;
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

/**
 * Both the plain path and the path ending in .jsp map to this servlet, so a link written either
 * way reaches the same handler.
 */
@WebServlet(name = "Sales_PInvoiceViewItems_Pro", urlPatterns = {"/Sales_PInvoiceViewItems_Pro", "/Sales_PInvoiceViewItems_Pro.jsp"})
public class PInvoiceViewItemsServlet extends BaseServlet { @Override public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // The session check and the module check for "15" run first, before any parameter is
        // parsed or any SQL is built.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "15", true);

        // scriptName is used only by the form branch, for its hidden fields, the category and
        // class pickers and the submit row.
        String scriptName = AppHelper.getScriptName(request);

        StringBuilder htmlOutput = new StringBuilder();

        // rpMode picks the output: 1 writes an HTML table, 2 an XML document, 3 a JSON object and
        // 8 CSV text. Modes 4 and 5 write nothing, and any other value renders the search form.
        int mode = AppHelper.readIntParam(request, "rpMode");
        switch (mode) {

            case 1:
            case 2:
            case 3:
            // Modes 1, 2, 3 and 8 share one block: they build the same query and keep the same
            // totals, and only the text appended at each step differs by mode.
            case 8: {

                // The four date bounds reach the query only when they are non-empty, because each
                // one is added to the condition map behind a hasValue check.
                String startDate = AppHelper.startDate(request, settings);
                String stopDate = AppHelper.stopDate(request, settings);
                String startTime = AppHelper.startDateTime(request, settings);
                String stopTime = AppHelper.stopDateTime(request, settings);
                // LocationIDs may hold one id or a comma list, and the presence of a comma decides
                // below whether it is stored as LocationID or as LocationIDs.
                String LocationIDs = AppHelper.locationFilter(request, settings, db);
                // defaultCurrencyID controls how each row's currency is handled. A value of 1
                // converts every row by its ToGCRate into a single bucket keyed 0. Any other value
                // keeps each row under its own Currency with a rate of 1.
                int defaultCurrencyID = AppHelper.getCurrencyOption(request);
                AppHelper.currencySelectSql(defaultCurrencyID);

                String selectX = "";
                String qtyFld = "";
                String qtyFlds = "";
                String selectW = "";
                String innerNote = "";
                String note = "";
                String dateTimeAppend = "";
                String limitItems = "";

                // DateObject defaults to "DateTime" and is replaced only when the request carries
                // a value. The form offers the two values "DateTime" and "-1".
                String DateObject = "DateTime";
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "DateObject"))) {
                    DateObject = AppHelper.getParamString(request, "DateObject");
                }

                // "-1" means ignore dates. Blanking all four bounds makes every date hasValue
                // check below fail, so no date range is added, although DateObject itself still
                // goes into the map as "-1".
                if (DateObject.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                    startTime = "";
                    stopTime = "";
                }
                // Each optional filter stays an empty string unless the request sends it, and the
                // hasValue checks drop empty strings when the map is built.
                String WareHouse = "";
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "WareHouse"))) {
                    WareHouse = AppHelper.getParamString(request, "WareHouse");
                }

                String WareHouseID = "";
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "WareHouseID"))) {
                    WareHouseID = AppHelper.getParamString(request, "WareHouseID");
                }

                String CustomerID = "";
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "CustomerID"))) {
                    CustomerID = AppHelper.getParamString(request, "CustomerID");
                }

                String PInvoiceID = "";
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "PInvoiceID"))) {
                    PInvoiceID = AppHelper.getParamString(request, "PInvoiceID");
                }
                String Currency = "";
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "Currency"))) {
                    Currency = AppHelper.getParamString(request, "Currency");
                }

                String ProductID = "";
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "ProductID"))) {
                    ProductID = AppHelper.getParamString(request, "ProductID");
                }
                String StockID = "";
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "StockID"))) {
                    StockID = AppHelper.getParamString(request, "StockID");
                }

                String UserID = "";
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "UserID"))) {
                    UserID = AppHelper.getParamString(request, "UserID");
                }

                String Note = "";
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "Note"))) {
                    Note = AppHelper.getParamString(request, "Note");
                }
                String Qty = "";
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "Qty"))) {
                    Qty = AppHelper.getParamString(request, "Qty");
                }
                String UnitPrice = "";
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "UnitPrice"))) {
                    UnitPrice = AppHelper.getParamString(request, "UnitPrice");
                }
                String SupplierID = "";
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "SupplierID"))) {
                    SupplierID = AppHelper.getParamString(request, "SupplierID");
                }
                String CategoryID = "";
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "CategoryID"))) {
                    CategoryID = AppHelper.getParamString(request, "CategoryID");
                }
                String ClassID = "";
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "ClassID"))) {
                    ClassID = AppHelper.getParamString(request, "ClassID");
                }

                // isAnonymous is passed as the first argument of productItemsSearch and is true
                // only when a walk-in name was supplied.
                boolean isAnonymous = false;

                String AnonymousName = "";
                // A walk-in name sets CustomerID to "0", replacing any customer id from the
                // request, so the search receives both CustomerID "0" and the name.
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "AnonymousName"))) {
                    AnonymousName = AppHelper.getParamString(request, "AnonymousName");
                    CustomerID = "0";
                    isAnonymous = true;
                }

                // Only keys put into this map reach productItemsSearch. Each request filter below
                // is added only when hasValue accepts its value, so a missing key means no
                // condition on that field.
                Map<String, String> queryConditions = new HashMap<>();

                if (AppHelper.hasValue(PInvoiceID)) {
                    queryConditions.put("PInvoiceID", PInvoiceID);
                }

                if (AppHelper.hasValue(CustomerID)) {
                    queryConditions.put("CustomerID", CustomerID);
                }

                if (AppHelper.hasValue(AnonymousName)) {
                    queryConditions.put("AnonymousName", AnonymousName);
                }

                if (AppHelper.hasValue(SupplierID)) {
                    queryConditions.put("SupplierID", SupplierID);
                }

                // For example, "3" is stored as LocationID=3, while "3,7" is stored as
                // LocationIDs=3,7.
                if (AppHelper.hasValue(LocationIDs)) {
                    if (LocationIDs.contains(",")) {
                        queryConditions.put("LocationIDs", LocationIDs);
                    } else {
                        queryConditions.put("LocationID", LocationIDs);
                    }
                }
                // When the session has an allowed-location list, LocationIDs is replaced by that
                // list unless a comma list was requested and every id in it is allowed. With
                // allowed "1,2,3": a request for "2,3" is kept, and a request for "2,5" becomes
                // "1,2,3". A single request "2" keeps LocationID=2, and LocationIDs=1,2,3 is added
                // next to it.
                if (AppHelper.hasValue(settings.allowedLocations) && !(queryConditions.containsKey("LocationIDs") && AppHelper.allInCsv(LocationIDs, settings.allowedLocations))) {
                    queryConditions.put("LocationIDs", settings.allowedLocations);
                }
                if (AppHelper.hasValue(StockID)) {
                    queryConditions.put("StockID", StockID);

                }
                if (AppHelper.hasValue(UserID)) {
                    queryConditions.put("UserID", UserID);
                }

                if (AppHelper.hasValue(ProductID)) {
                    queryConditions.put("ProductID", ProductID);

                }
                if (AppHelper.hasValue(Note)) {
                    queryConditions.put("Note", Note);
                }
                if (AppHelper.hasValue(Currency)) {
                    queryConditions.put("Currency", Currency + "");
                }
                if (AppHelper.hasValue(Qty)) {
                    queryConditions.put("Qty", Qty);
                }

                if (AppHelper.hasValue(UnitPrice)) {
                    queryConditions.put("UnitPrice", UnitPrice);
                }
                if (AppHelper.hasValue(WareHouse)) {
                    queryConditions.put("WareHouse", WareHouse);

                }
                if (AppHelper.hasValue(WareHouseID)) {
                    queryConditions.put("WareHouseID", WareHouseID);

                }

                if (AppHelper.hasValue(startDate)) {
                    queryConditions.put("startDate", startDate);
                }
                if (AppHelper.hasValue(stopDate)) {
                    queryConditions.put("stopDate", stopDate);
                }
                if (AppHelper.hasValue(DateObject)) {
                    queryConditions.put("DateObject", DateObject);
                }
                if (AppHelper.hasValue(startTime)) {
                    queryConditions.put("startTime", startTime);
                }
                if (AppHelper.hasValue(stopTime)) {
                    queryConditions.put("stopTime", stopTime);
                }

                if (AppHelper.hasValue(CategoryID)) {
                    queryConditions.put("CategoryID", CategoryID);
                }

                if (AppHelper.hasValue(ClassID)) {
                    queryConditions.put("ClassID", ClassID);
                }

                // Without permission 244, the user filter is forced to the current user's id. This
                // put runs after the request's UserID was stored, so it overwrites any id the user
                // asked for.
                if (!settings.isAccessAllowed(244)) {
                    queryConditions.put("UserID", settings.getUserId() + "");
                }

                // LastUpdate is read as an int and added only when it is positive, so 0 or a
                // negative value adds no filter.
                int LastUpdateID = AppHelper.getIntParam(request, "LastUpdate");
                if (LastUpdateID > 0) {
                    queryConditions.put("LastUpdate", LastUpdateID + "");
                }

                // orderby is always "1", so every call sends the same ordering key whatever the
                // filters.
                queryConditions.put("orderby", "1");
                // The pager supplies both the hint placed right after SELECT and the limit clause
                // appended last, so only one page of rows is fetched.
                QueryInfo qinfo = AppHelper.createPager(request, settings);

                selectX = "SELECT " + qinfo.selectHint();
                // The condition map is the only path from request parameters into the SQL text.
                // The query is the select prefix, the text returned here and the limit clause, in
                // that order.
                String queryfrom = DefaultReport.productItemsSearch(isAnonymous, false, queryConditions, settings);

                // querySQL, limit included, is later passed to the page navigation builders, so
                // they work from the same paged query that produced the rows.
                String querySQL = selectX + queryfrom;

                querySQL += " " + qinfo.limitClause;

                ResultSetWrapper rs = db.query(querySQL);
                // count is incremented as each row is read. It numbers the rows (SN), drives the
                // JSON comma rule and becomes the reported record count, which therefore counts
                // the rows of this page only.
                int count = 0;
                int oddRow = 0;

                if (mode == 1) {

                    // The header cells must match the mode 1 row cells one for one. The Discount
                    // and % pair appears only when CustomersCanGetDiscountDuringInvoicing is 1,
                    // and Category and Class only when UseProductsAttributes is 1. These are the
                    // same settings that gate the row cells.
                    AppHelper.appendText(htmlOutput, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>" + "<tr>"
                            + "       <th class=\"notaggregateable\" st=\"1\" >" + AppHelper.translateText(settings, settings.getQuotationLabel()) + " ID</th>"
                            + "<th st=\"0\">" + AppHelper.translateText(settings, settings.getCustomerLabel()) + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translateText(settings, "Date/Time") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translateText(settings, "Name") + "</th>"
                            + "<th st=\"0\">" + settings.getItemNotesLabel() + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\" >" + AppHelper.translateText(settings, "Qty") + "</th>"
                            + (settings.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? ("<th class=\"aggregateable\" st=\"2\">" + AppHelper.translateText(settings, "Discount") + "</th>" + "<th st=\"1\">%</th>") : "")
                            + "<th st=\"2\">" + AppHelper.translateText(settings, "Unit Price") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\" >" + AppHelper.translateText(settings, "Amount") + "</th>"
                            + "<th st=\"1\">" + AppHelper.translateText(settings, "Stock") + " ID</th>"
                            + "<th  title=\"" + AppHelper.translateText(settings, settings.getProductLabel()) + " ID\" st=\"1\">PID</th>"
                            + "<th  st=\"0\">" + AppHelper.translateText(settings, settings.getWareHouseLabel()) + "</th>"
                            + "    " + "<th title=\"" + AppHelper.translateText(settings, "Written By") + "\" st=\"1\" >UID</th>"
                            + (settings.getSettingInt("UseProductsAttributes") == 1 ? ("<th st=\"0\">" + AppHelper.translateText(settings, settings.getItemCategoryLabel()) + "</th>" + "<th st=\"0\">" + AppHelper.translateText(settings, settings.getItemClassLabel()) + "</th>") : "")
                            + "<th title=\"" + settings.getSupplierLabel() + " ID\" st=\"0\">SID</th>"
                            + "</tr>"
                            + "</thead>" + "<tbody>");

                }

                // The XML body opens a data element and places the page navigation before any
                // Result element. The matching close tag is written after the totals.
                if (mode == 2) {
                    AppHelper.appendText(htmlOutput, "<data>" + AppHelper.buildPageNavXml(settings, db, qinfo, querySQL));
                }
                // The JSON object opens with status "1" and the page navigation fields, then
                // starts the records array. The array and the object are closed only after the
                // loop and the totals.
                if (mode == 3) {
                    AppHelper.appendText(htmlOutput, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, qinfo, querySQL) + ",\"records\":[");
                }

                // The CSV header lists 26 columns in the exact order the mode 8 row line writes
                // them, so adding a field means changing both.
                if (mode == 8) {
                    AppHelper.appendText(htmlOutput, "SN,ID,CustomerID,CustomerName,PInvoiceID,StockID,DateTime,ProductID,Measure,Note,Product,Qty,WareHouse,UserID,UserStaffName,CategoryID,ClassID,Category,Class,SupplierID,Currency,Discount,UnitPrice,UnitPriceE,UnitPriceA,Amount");
                    AppHelper.appendText(htmlOutput, "\n");
                }

                // The map holds one CurrencyTotals per currency key. Slot 1 holds quantity, slot 2
                // amount and slot 3 discount.
                Map<Integer, CurrencyTotals> currencyTotals = new HashMap<>();

                while (rs.next()) {
                    if (oddRow == 1) {
                        oddRow = 0;
                    } else {
                        oddRow = 1;
                    }
                    count++;
                    int cur = 0;
                    float currencyRate = 1;
                    // Example: with defaultCurrencyID 1 and a row whose ToGCRate is 0.5, cur
                    // becomes 0 and every money value of that row is halved, so all rows land in
                    // the single key-0 bucket. With any other defaultCurrencyID, the row's
                    // Currency column is the key and currencyRate stays 1.
                    switch (defaultCurrencyID) {

                        case 1:
                            cur = 0;
                            currencyRate = rs.readFloat("ToGCRate");
                            break;
                        default:
                            cur = rs.getInt("Currency");
                            break;
                    }
                    // The get-then-put step creates a bucket on first use, and later rows with the
                    // same key add to that same object.
                    CurrencyTotals totalsForCurrency = currencyTotals.get(cur);
                    if (totalsForCurrency == null) {
                        totalsForCurrency = new CurrencyTotals(cur);
                        currencyTotals.put(cur, totalsForCurrency);
                    }

                    // Quantity is summed as stored, while amount and discount are quantity times
                    // the unit value times the rate. Example: Qty 3, UnitPriceE 10 and rate 1.5
                    // add 3 to slot 1 and 45 to slot 2, and an ItemDiscount of 2 adds 9 to slot 3.
                    totalsForCurrency.add(1, rs.readDouble("Qty"));
                    totalsForCurrency.add(2, rs.readDouble("UnitPriceE") * rs.readDouble("Qty") * currencyRate);
                    totalsForCurrency.add(3, rs.readDouble("ItemDiscount") * rs.readDouble("Qty") * currencyRate);

                    // The counter starts at 1 and is passed to formatQuantityRecorded along with
                    // the Measure and MeasureC columns. Its value afterwards multiplies the Unit
                    // Price cell of the HTML row, so if the counter stays at 1 that cell shows
                    // UnitPriceE times the rate.
                    IntCounter MainQty_ = new IntCounter(1);
                    String MainQty_Str = AppHelper.formatQuantityRecorded(rs.readDouble("Qty"), rs.getString("Measure"),
                            rs.getString("MeasureC"),
                            MainQty_);

                    // Walk-in rows (CustomerID 0) show "0 : name" as plain text, and other
                    // customers link to their details page. The date cell joins the DateTime and
                    // DateTime_ columns with a space, then formats the result with the session's
                    // time zone offset and date format. The Amount and Discount cells use the same
                    // formulas as totals slots 2 and 3, so the sums match the rows.
                    if (mode == 1) {
                        AppHelper.appendText(htmlOutput, "<tr>"
                                + "       <td><a  onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + rs.getString("PInvoiceID") + "&type=p','Print " + settings.getQuotationLabel() + ":" + rs.getString("PInvoiceID") + "')\" title=\"" + "Details/Print ID:" + rs.getString("PInvoiceID") + "\">" + "" + rs.getString("PInvoiceID") + "</a>"
                                + "</td>"
                                + "<td>" + (rs.getInt("CustomerID") == 0 ? ((rs.getString("CustomerID") + " : " + AppHelper.escapeXmlAttr(rs.getString("CustomerNameMerged")))) : ("<a href=\"Cust_Details.jsp?_durl=1&ID=" + rs.getString("CustomerID") + "\" title=\"" + AppHelper.translateText(settings, "Details of") + " " + AppHelper.translateText(settings, settings.getCustomerLabel()) + " with ID:" + rs.getString("CustomerID") + "\">" + AppHelper.escapeXmlAttr(rs.getString("CustomerNameMerged")) + "</a>")) + "</td>"
                                + "<td>" + AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + " "
                                + "<td>" + AppHelper.escapeXmlAttr(rs.getString("Product")) + "</td>\t\n"
                                + "<td>" + AppHelper.escapeXmlAttr(rs.getString("Note")) + "</td>\t\n"
                                + "<td>" + MainQty_Str + "</td>"
                                + (settings.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? ("<td>" + AppHelper.formatAmountHtml(rs.readDouble("ItemDiscount") * rs.readDouble("Qty") * currencyRate, settings.getCurrencyHtmlEntityAt(cur)) + "</td>" + "<td>" + AppHelper.formatDoubleValue(rs.getDouble("DPercent")) + "</td>") : "")
                                + "<td>" + AppHelper.formatAmountHtml(rs.readDouble("UnitPriceE") * currencyRate * MainQty_.getValue(), settings.getCurrencyHtmlEntityAt(cur)) + "</td>"
                                + "<td>" + AppHelper.formatAmountHtml(rs.readDouble("UnitPriceE") * rs.readDouble("Qty") * currencyRate, settings.getCurrencyHtmlEntityAt(cur)) + "</td>"
                                + "<td>" + "<a href=\"StockCard.jsp?_durl=1&ID=" + rs.getString("StockID") + "\" title=\"View Stock Card/History\">" + "" + rs.getString("StockID") + "" + "</a>" + "</td>"
                                + "<td>" + "<a href=\"Prod_ViewDetails.jsp?_durl=1&ID=" + rs.getString("ProductID") + "\" title=\"Details of Product with ID:" + rs.getString("ProductID") + "\">" + "" + rs.getString("ProductID") + "" + "</a>" + "</td>"
                                + "<td>" + AppHelper.escapeXmlAttr(rs.getString("WareHouse")) + "</td>"
                                   + "<td>"+ rs.getString("UserID") +" : "+ AppHelper.escapeXmlAttr(settings.getUserFirstName(rs.getInt("UserID"))) +"</td>"
                                + (settings.getSettingInt("UseProductsAttributes") == 1 ? ("<td>" + AppHelper.escapeXmlAttr(rs.getString("Category")) + "</td>" + "<td>" + AppHelper.escapeXmlAttr(rs.getString("Class")) + "</td>") : "")
                                + "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\" title=\"Details of " + settings.getSupplierLabel() + " with ID:" + rs.getString("SupplierID") + "\">" + "" + rs.getString("SupplierID") + "" + "</a>" + "</td>\t"
                                + "</tr>");

                    }

                    // Each XML row is one self-closing Result element. ID is the PIID column,
                    // which is distinct from PInvoiceID. Text values go through escapeXmlAttr, and
                    // money values are scaled by the rate and fixed to two decimals.
                    if (mode == 2) {
                        AppHelper.appendText(htmlOutput, "<Result SN=\"" + count + "\" "
                                + "ID=\"" + rs.getString("PIID") + "\" "
                                + "CustomerID=\"" + rs.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + AppHelper.escapeXmlAttr(rs.getString("CustomerNameMerged")) + "\" "
                                + "PInvoiceID=\"" + rs.getString("PInvoiceID") + "\" "
                                + "StockID=\"" + rs.getString("StockID") + "\" "
                                + "DateTime=\"" + AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "ProductID=\"" + rs.getString("ProductID") + "\" "
                                + "Measure=\" " + rs.getString("Measure") + "\" "
                                + "Note=\"" + AppHelper.escapeXmlAttr(rs.getString("Note")) + "\" "
                                + "Product=\"" + AppHelper.escapeXmlAttr(rs.getString("Product")) + "\" "
                                + "Qty=\"" + AppHelper.formatDouble(rs.readDouble("Qty"), 2) + "\" "
                                + "WareHouse=\"" + AppHelper.escapeXmlAttr(rs.getString("WareHouse")) + "\" "
                                + "UserID=\"" + rs.getString("UserID") + "\" "
                                + "UserStaffName=\"" + AppHelper.escapeXmlAttr(settings.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + "CategoryID=\"" + rs.getString("CategoryID") + "\" "
                                + "ClassID=\"" + rs.getString("ClassID") + "\" "
                                + "Category=\"" + AppHelper.escapeXmlAttr(rs.getString("Category")) + "\" "
                                + "Class=\"" + AppHelper.escapeXmlAttr(rs.getString("Class")) + "\" "
                                + "SupplierID=\"" + rs.getString("SupplierID")
                                + "\" "
                                + "Currency=\"" + settings.getCurrencyHtmlEntityAt(cur) + " \" " + "\n"
                                + "Discount=\"" + AppHelper.formatDouble(rs.readDouble("ItemDiscount") * rs.readDouble("Qty") * currencyRate, 2) + "\" "
                                + "UnitPrice=\"" + AppHelper.formatDouble(rs.readDouble("UnitPrice") * currencyRate, 2) + "\" "
                                + "UnitPriceE=\"" + AppHelper.formatDouble(rs.readDouble("UnitPriceE") * currencyRate, 2) + "\" "
                                + "UnitPriceA=\"" + AppHelper.formatDouble(rs.readDouble("UnitPriceA") * currencyRate, 2) + "\" "
                                + "Amount=\"" + AppHelper.formatDouble(rs.readDouble("UnitPriceE") * rs.readDouble("Qty") * currencyRate, 2) + "\" "
                                + "/>\t");

                    }

                    // A comma is written before every record except the first. Because count is
                    // incremented before this point, a count of 1 marks the first row. Every
                    // value, numbers included, is emitted as a JSON string, and text goes through
                    // escapeJson.
                    if (mode == 3) {
                        AppHelper.appendText(htmlOutput, (count == 1 ? "" : ",")
                                + "{"
                                + "\"SN\":\"" + count + "\" " + ",\"ID\":\"" + rs.getString("PIID") + "\" " + ",\"CustomerID\":\"" + rs.getString("CustomerID") + "\" " + ",\"CustomerName\":\"" + AppHelper.escapeJson(rs.getString("CustomerNameMerged")) + "\" " + ",\"PInvoiceID\":\"" + rs.getString("PInvoiceID") + "\" " + ",\"StockID\":\"" + rs.getString("StockID") + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" " + ",\"ProductID\":\"" + rs.getString("ProductID") + "\" " + ",\"Measure\":\" " + rs.getString("Measure") + "\" " + ",\"Note\":\"" + AppHelper.escapeJson(rs.getString("Note")) + "\" " + ",\"Product\":\"" + AppHelper.escapeJson(rs.getString("Product")) + "\" "
                                + ",\"Qty\":\"" + AppHelper.formatDouble(rs.readDouble("Qty"), 2) + "\" " + ",\"WareHouse\":\"" + AppHelper.escapeJson(rs.getString("WareHouse")) + "\" " + ",\"UserID\":\"" + rs.getString("UserID") + "\" " + ",\"UserStaffName\":\"" + AppHelper.escapeJson(settings.getUserFirstName(rs.getInt("UserID"))) + "\" " + ",\"CategoryID\":\"" + rs.getString("CategoryID") + "\" " + ",\"ClassID\":\"" + rs.getString("ClassID") + "\" " + ",\"Category\":\"" + AppHelper.escapeJson(rs.getString("Category")) + "\" "
                                + ",\"Class\":\"" + AppHelper.escapeJson(rs.getString("Class")) + "\" " + ",\"SupplierID\":\"" + rs.getString("SupplierID") + "\" " + ",\"Currency\":\"" + settings.getCurrencyHtmlEntityAt(cur) + " \" " + "\n"
                                + ",\"Discount\":\"" + AppHelper.formatDouble(rs.readDouble("ItemDiscount") * rs.readDouble("Qty") * currencyRate, 2) + "\" "
                                + ",\"UnitPrice\":\"" + AppHelper.formatDouble(rs.readDouble("UnitPrice") * currencyRate, 2) + "\" "
                                + ",\"UnitPriceE\":\"" + AppHelper.formatDouble(rs.readDouble("UnitPriceE") * currencyRate, 2) + "\" "
                                + ",\"UnitPriceA\":\"" + AppHelper.formatDouble(rs.readDouble("UnitPriceA") * currencyRate, 2) + "\" "
                                + ",\"Amount\":\"" + AppHelper.formatDouble(rs.readDouble("UnitPriceE") * rs.readDouble("Qty") * currencyRate, 2) + "\" "
                                + "}\t"
                        );
                    }

                    // The columns follow the header order exactly. Text fields pass through
                    // escapeCsvField, and numbers use the formatDouble overload without a digit
                    // count, unlike the XML and JSON branches.
                    if (mode == 8) {
                        AppHelper.appendText(htmlOutput, "" + count + "," + rs.getString("PIID") + "," + rs.getString("CustomerID") + "," + AppHelper.escapeCsvField(rs.getString("CustomerNameMerged")) + "," + rs.getString("PInvoiceID") + "," + rs.getString("StockID") + "," + AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "," + rs.getString("ProductID") + "," + rs.getString("Measure") + "," + AppHelper.escapeCsvField(rs.getString("Note")) + "," + AppHelper.escapeCsvField(rs.getString("Product")) + "," + AppHelper.formatDouble(rs.readDouble("Qty")) + "," + AppHelper.escapeCsvField(rs.getString("WareHouse")) + "," + rs.getString("UserID") + "," + AppHelper.escapeCsvField(settings.getUserFirstName(rs.getInt("UserID"))) + "," + rs.getString("CategoryID") + "," + rs.getString("ClassID") + "," + AppHelper.escapeCsvField(rs.getString("Category")) + "," + AppHelper.escapeCsvField(rs.getString("Class")) + "," + rs.getString("SupplierID") + "," + settings.getCurrencyHtmlEntityAt(cur) + "," + AppHelper.formatDouble(rs.readDouble("ItemDiscount") * rs.readDouble("Qty") * currencyRate) + "," + AppHelper.formatDouble(rs.readDouble("UnitPrice") * currencyRate) + "," + AppHelper.formatDouble(rs.readDouble("UnitPriceE") * currencyRate) + "," + AppHelper.formatDouble(rs.readDouble("UnitPriceA") * currencyRate) + "," + AppHelper.formatDouble(rs.readDouble("UnitPriceE") * rs.readDouble("Qty") * currencyRate) + "\n");
                    }

                }

                rs.refreshRows();

                // The HTML table is closed before the page selector and the record count line are
                // added, so both appear below the table.
                if (mode == 1) {
                    AppHelper.appendText(htmlOutput, "</tbody></table></div>");
                    AppHelper.appendText(htmlOutput, AppHelper.pageSelectDefault(settings, db, qinfo, querySQL));
                    AppHelper.appendText(htmlOutput, AppHelper.pagerTotalsHtml(settings, qinfo, AppHelper.translateText(settings, "Total") + " " + AppHelper.translateText(settings, "Records"), AppHelper.formatDoubleValue(count)));
                }

                if (mode == 2) {
                    // In XML the record count is a Totals element with an empty Currency
                    // attribute, written before the per-currency Totals elements.
                    AppHelper.appendText(htmlOutput, "<Totals Currency=\"" + "" + "\" Name=\"Total Records\" Value=\"" + AppHelper.formatDoubleValue(count) + "\"/>");
                }

                if (mode == 3) {
                    // This closes the records array and adds recordcount as a sibling key. The
                    // per-currency sum keys that follow and the closing brace complete the same
                    // object.
                    AppHelper.appendText(htmlOutput, "],\"recordcount\":\"" + count + "\" ");
                }

                // In headless mode the CSV gets no trailing record count, page navigation or sum
                // lines, leaving only the header and the data rows.
                if (mode == 8 && !settings.headlessMode) {
                    AppHelper.appendText(htmlOutput, "\nRecordCount:," + count + "\n");
                    AppHelper.appendText(htmlOutput, AppHelper.buildPageNavCsv(settings, db, qinfo, querySQL));
                }

                // Totals are written once per currency bucket. HashMap iteration order is
                // unspecified, so with several currencies the order of these blocks is not fixed.
                // Discount sums appear only when CustomersCanGetDiscountDuringInvoicing is 1, the
                // same switch that shows the discount columns.
                currencyTotals.forEach((currencyKey, totalsForCurrency) -> {
                    if (mode == 1) {
                        // The HTML labels carry no currency. With several buckets the Sum (Qty)
                        // line repeats, and only the currency entity on the amount lines tells the
                        // blocks apart.
                        AppHelper.appendText(htmlOutput, AppHelper.totalsHtml(settings, AppHelper.translateText(settings, "Sum (Qty)"), AppHelper.formatDouble(totalsForCurrency.getTotal(1), 2)));
                        AppHelper.appendText(htmlOutput, AppHelper.totalsHtml(settings, AppHelper.translateText(settings, "Sum (Amount)"), AppHelper.formatAmountHtml(totalsForCurrency.getTotal(2), settings.getCurrencyHtmlEntityAt(totalsForCurrency.currencyId()))));
                        if (settings.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            AppHelper.appendText(htmlOutput, AppHelper.totalsHtml(settings, AppHelper.translateText(settings, "Sum (Discount)"), AppHelper.formatAmountHtml(totalsForCurrency.getTotal(3), settings.getCurrencyHtmlEntityAt(totalsForCurrency.currencyId()))));
                        }
                    }

                    if (mode == 2) {
                        // Each XML Sum (Qty) element has no Currency attribute, while the amount
                        // and discount elements carry the bucket's currency entity.
                        AppHelper.appendText(htmlOutput, "<Totals    Name=\"Sum (Qty)\" Value=\"" + AppHelper.formatDouble(totalsForCurrency.getTotal(1), 2) + "\" />"
                                + "<Totals    Name=\"Sum (Amount)\" "
                                + " Currency=\"" + settings.getCurrencyHtmlEntityAt(totalsForCurrency.currencyId()) + " \""
                                + " Value=\"" + AppHelper.formatDouble(totalsForCurrency.getTotal(2), 2) + "\"/> " + "\n"
                        );

                        if (settings.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            AppHelper.appendText(htmlOutput, "<Totals    Name=\"Sum (Discount)\""
                                    + "  Currency=\"" + settings.getCurrencyHtmlEntityAt(totalsForCurrency.currencyId()) + " \""
                                    + " Value=\"" + AppHelper.formatDouble(totalsForCurrency.getTotal(3), 2) + "\"/> " + "\n"
                            );
                        }
                    }

                    if (mode == 3) {
                        // The JSON keys are suffixed with the currency id, for example
                        // Sum_Amount_0 when all rows were converted, so several currencies give
                        // distinct keys. Amount and discount values go through formatAmountHtml
                        // with the currency entity rather than being written as plain numbers.
                        AppHelper.appendText(htmlOutput, ",\"Sum_Qty_" + totalsForCurrency.currencyId() + "\":\"" + AppHelper.formatDouble(totalsForCurrency.getTotal(1), 2) + "\" "
                                + ",\"Sum_Amount_" + totalsForCurrency.currencyId() + "\":\"" + AppHelper.formatAmountHtml(totalsForCurrency.getTotal(2), settings.getCurrencyHtmlEntityAt(totalsForCurrency.currencyId())) + "\" ");

                        if (settings.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            AppHelper.appendText(htmlOutput, ",\"Sum_Discount_" + totalsForCurrency.currencyId() + "\":\"" + AppHelper.formatAmountHtml(totalsForCurrency.getTotal(3), settings.getCurrencyHtmlEntityAt(totalsForCurrency.currencyId())) + "\" ");
                        }
                    }

                    if (mode == 8 && !settings.headlessMode) {
                        // Each CSV sum line is a label, a comma and a quoted value, and these
                        // lines are skipped in headless mode.
                        AppHelper.appendText(htmlOutput, "Sum_Qty_" + totalsForCurrency.currencyId() + ":,\"" + AppHelper.formatDouble(totalsForCurrency.getTotal(1), 2) + "\"\n"
                                + "Sum_Amount_" + totalsForCurrency.currencyId() + ":,\"" + AppHelper.formatAmountHtml(totalsForCurrency.getTotal(2), settings.getCurrencyHtmlEntityAt(totalsForCurrency.currencyId())) + "\"\n");

                        if (settings.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            AppHelper.appendText(htmlOutput, "Sum_Discount_" + totalsForCurrency.currencyId() + ":,\"" + AppHelper.formatAmountHtml(totalsForCurrency.getTotal(3), settings.getCurrencyHtmlEntityAt(totalsForCurrency.currencyId())) + "\"\n");
                        }
                    }
                    // Each bucket is reset after its lines are written.
                    totalsForCurrency.reset();
                    totalsForCurrency = null;

                });

                // The map is cleared only after forEach finishes, so it is not changed while it is
                // being iterated.
                currencyTotals.clear();

                if (mode == 2) {
                    // This closes the data element opened before the rows. It must come after the
                    // Totals elements so that they sit inside it.
                    AppHelper.appendText(htmlOutput, "</data>");
                }

                if (mode == 3) {
                    // The JSON object is closed after the sum keys, so those keys belong to the
                    // top-level object next to records and recordcount.
                    AppHelper.appendText(htmlOutput, "}");
                }

            }
            break;

            case 4:
            // Modes 4 and 5 append nothing, so writeOutput receives an empty buffer along with the
            // mode.
            case 5: {

                break;
            }

            default: {
                // The form's field names are the same parameter names the report branch reads.
                // Each field is pre-filled from the current request, so resubmitting keeps the
                // previous filters. autosubmit is passed on as "1" when present and as empty
                // otherwise.
                AppHelper.appendHiddenFields(htmlOutput, settings, scriptName, "autosubmit", AppHelper.hasValue(AppHelper.getParamValue(request, "autosubmit")) ? "1" : "");
                AppHelper.appendDefaultDateRange(request, htmlOutput, settings);

                // The date-source radio for "DateTime" is checked when the request's DateObject is
                // "DateTime" or absent. Its other value, "-1", is the one the report branch treats
                // as ignoring dates.
                String DateObject = "DateTime";
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "DateObject"))) {
                    DateObject = AppHelper.getParamString(request, "DateObject");
                }
                AppHelper.appendCategoryPickerWithValue(htmlOutput, settings, AppHelper.translateText(settings, "Date") + " "
                        + AppHelper.translateText(settings, "parameter") + " " + AppHelper.translateText(settings, "to") + " "
                        + AppHelper.translateText(settings, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  "
                        + (AppHelper.isSameValue(DateObject, "DateTime") ? "checked" : "") + "    />"
                        + AppHelper.translateText(settings, "Value") + " " + AppHelper.translateText(settings, "Date") + "  "
                        + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "
                        + AppHelper.translateText(settings, "None") + "/" + AppHelper.translateText(settings, "Ignore") + " "
                        + AppHelper.translateText(settings, "Date") + " \n");

                // This Currency field feeds the Currency filter in the report branch. It is not
                // defaultCurrencyID, which comes from getCurrencyOption.
                String currentCurrencyId = AppHelper.isNotNullString(AppHelper.getParamValue(request, "Currency")) ? AppHelper.getParamString(request, "Currency") : "";
                AppHelper.appendCurrencySelector(htmlOutput, settings, currentCurrencyId);

                // The form reads LocationID, while the report branch takes its locations from
                // locationFilter.
                String _LocationID = AppHelper.isNotNullString(AppHelper.getParamValue(request, "LocationID")) ? AppHelper.getParamString(request, "LocationID") : "";
                AppHelper.appendLocationPicker(htmlOutput, settings, _LocationID, true);

                AppHelper.appendPicker(htmlOutput, settings, "warehousepicker", "WareHouseID",
                        AppHelper.isNotNullString(AppHelper.getParamValue(request, "WareHouseID"))
                                ? AppHelper.getParamString(request, "WareHouseID") : "",
                        AppHelper.translateText(settings, settings.getWareHouseLabel()));
                AppHelper.appendPicker(htmlOutput, settings, "customerpicker", "CustomerID",
                        AppHelper.isNotNullString(AppHelper.getParamValue(request, "CustomerID"))
                                ? AppHelper.getParamString(request, "CustomerID") : "",
                        AppHelper.translateText(settings, settings.getCustomerLabel()) + "-ID");
                // Filling in the walk-in name makes the report replace CustomerID with "0",
                // whatever the customer picker holds.
                AppHelper.appendTextField(htmlOutput, settings, "AnonymousName",
                        AppHelper.isNotNullString(AppHelper.getParamValue(request, "AnonymousName"))
                                ? AppHelper.getParamString(request, "AnonymousName") : "",
                        AppHelper.translateText(settings, "Walk-In")
                        + " " + AppHelper.translateText(settings, settings.getContactNameLabel()));
                AppHelper.appendTextField(htmlOutput, settings, "PInvoiceID",
                        AppHelper.isNotNullString(AppHelper.getParamValue(request, "PInvoiceID"))
                                ? AppHelper.getParamString(request, "PInvoiceID") : "",
                        AppHelper.translateText(settings, settings.getQuotationLabel()) + "-ID");
                AppHelper.appendPicker(htmlOutput, settings, "productpicker", "ProductID",
                        AppHelper.isNotNullString(AppHelper.getParamValue(request, "ProductID"))
                                ? AppHelper.getParamString(request, "ProductID") : "",
                        AppHelper.translateText(settings, settings.getProductLabel()));
                AppHelper.appendTextField(htmlOutput, settings, "StockID",
                        AppHelper.isNotNullString(AppHelper.getParamValue(request, "StockID"))
                                ? AppHelper.getParamString(request, "StockID") : "",
                        AppHelper.translateText(settings, "Stock") + "-ID");
                AppHelper.appendTextField(htmlOutput, settings, "Note",
                        AppHelper.isNotNullString(AppHelper.getParamValue(request, "Note"))
                                ? AppHelper.getParamString(request, "Note") : "",
                        AppHelper.translateText(settings, settings.getItemNotesLabel()));

                // The category and class pickers appear only under the same UseProductsAttributes
                // switch that adds the Category and Class columns to the HTML report.
                if (settings.getSettingInt("UseProductsAttributes") == 1) {
                    AppHelper.writeProductCategory(htmlOutput, scriptName, settings);
                    AppHelper.writeProductClass(htmlOutput, scriptName, settings);
                }

                AppHelper.appendTextField(htmlOutput, settings, "Qty",
                        AppHelper.isNotNullString(AppHelper.getParamValue(request, "Qty"))
                                ? AppHelper.getParamString(request, "Qty") : "",
                        AppHelper.translateText(settings, "Qty"));
                AppHelper.appendTextField(htmlOutput, settings, "UnitPrice",
                        AppHelper.isNotNullString(AppHelper.getParamValue(request, "UnitPrice"))
                                ? AppHelper.getParamString(request, "UnitPrice") : "",
                        AppHelper.translateText(settings, "Unit Price"));
                AppHelper.appendPicker(htmlOutput, settings, "supplierpicker", "SupplierID",
                        AppHelper.isNotNullString(AppHelper.getParamValue(request, "SupplierID"))
                                ? AppHelper.getParamString(request, "SupplierID") : "",
                        AppHelper.translateText(settings, settings.getSupplierLabel()));
                AppHelper.appendPicker(htmlOutput, settings, "userpicker", "UserID",
                        AppHelper.isNotNullString(AppHelper.getParamValue(request, "UserID"))
                                ? AppHelper.getParamString(request, "UserID") : "",
                        AppHelper.translateText(settings, settings.getUserLabel()) + "-ID");

                // The submit row closes the form that the hidden fields at the top of this branch
                // began.
                AppHelper.appendSubmitRow(htmlOutput, settings, scriptName, 4);
                break;
            }
        }
        // The title is built the same way for every mode and passed, with the buffer and the mode,
        // to writeOutput.
        String title = AppHelper.translateText(settings, "View") + " " + settings.getQuotationLabel() + " " + settings.getProductLabel() + "s";
        AppHelper.writeOutput(request, response, db, settings, title, htmlOutput, mode);

    }

    // Returns the fixed servlet description "Sales_PInvoiceViewItems".
    @Override
    public String getServletInfo() {
        return "Sales_PInvoiceViewItems";
    }
}
