/*
 * Serves a sold-items profit report with two roles chosen by the integer request parameter rpMode.
 * With no recognised report mode it builds a filter form whose fields are prefilled from the
 * current request. For modes 1, 2, 3 and 8 it turns the same request fields into a parameter map,
 * asks DefaultReport for the item query, adds the pager's select hint and limit, and walks the
 * result rows. Each row is written as an HTML table row, XML element, JSON object or CSV line, and
 * its quantities and money values are added into one CurrencyTotals bucket per currency key.
 * Per-currency sums follow the rows, and whatever was built, empty for modes 4 and 5, is passed
 * once to AppHelper.writeOutput together with the mode.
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
import java.util.function.BiConsumer;

/**
 * Both the plain path and the .jsp path are mapped to this one servlet, so either URL reaches the
 * same renderPage code.
 */
@WebServlet(name = "Sales_InvoiceViewItems_Profit", urlPatterns = {"/Sales_InvoiceViewItems_Profit", "/Sales_InvoiceViewItems_Profit.jsp"})
public class SalesInvoiceViewItemsProfit extends BaseServlet {

    // Builds the whole response in a single StringBuilder and never writes to the response
    // directly. Every switch branch, including the empty one for modes 4 and 5, ends at the single
    // writeOutput call at the bottom, which also receives the report mode.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {

        // These calls run before any form or query work, so a request without access to module 105
        // is checked before anything is built or queried.
        AppHelper.setScriptName(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "105", true);

        // The script name is reused as the target for the filter header, the search footer and the
        // product attribute and class writers.
        String scriptName = AppHelper.getScriptName(request);

        // Scratch holder reused for each prefilled form value; it is overwritten before every
        // field that uses it.
        String rpField = "";
        StringBuilder page = new StringBuilder();

        // Modes 1 (HTML table), 2 (XML), 3 (JSON) and 8 (CSV) share the report branch. Modes 4 and
        // 5 build nothing. Any other value falls to default and shows the filter form, because
        // default is taken only when no case label matches, whatever its position in the switch.
        int report = AppHelper.getIntParam(request, "rpMode");
        switch (report) {
            // For 4 and 5 the page buffer stays empty, and writeOutput still gets called with it
            // and the mode.
            case 4:
            case 5:
                break;
            default:
                // The form starts with the filter header and an empty date range; the report
                // branch later reads the dates back through startDate and stopDate.
                AppHelper.appendFilterHeader(page, session, scriptName);
                AppHelper.appendEmptyDateRange(page, session);

                // The three radio values DateTime, DateTimeWritten and -1 are exactly the
                // DateObject values the report branch handles; -1 makes it drop both dates.
                AppHelper.appendFormGroup(page, session, AppHelper.translate(session, "Date") + " " + AppHelper.translate(session, "parameter") + " " + AppHelper.translate(session, "to") + " " + AppHelper.translate(session, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"   checked     />" + AppHelper.translate(session, "Value") + " " + AppHelper.translate(session, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\" />" + AppHelper.translate(session, "Date") + " " + AppHelper.translate(session, "Written") + " \n"
                        + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + AppHelper.translate(session, "None") + "/" + AppHelper.translate(session, "Ignore") + " " + AppHelper.translate(session, "Date") + " \n"
                );
                // Prefill pattern used for most fields: take the submitted value when the request
                // carries one, otherwise an empty string, so a form shown again keeps the user's
                // earlier choices. Example: Currency=2 in the request preselects 2 in the currency
                // selector.
                rpField = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency")) ? AppHelper.getParamValue(request, "Currency") : "";
                AppHelper.appendCurrencySelector(page, session, rpField);

                AppHelper.addLocationField(page, session, true);
                rpField = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CustomerID")) ? AppHelper.getParamValue(request, "CustomerID") : "";
                AppHelper.writePickerField(page, session, "customerpicker", "CustomerID",
                        rpField, AppHelper.translate(session, session.getCustomerLabel()) + "-ID");

                // A walk-in name typed here changes the report query: when non-blank, the report
                // branch forces CustomerID to "0" and sets the anonymous flag for the query
                // builder.
                rpField = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "AnonymousName")) ? AppHelper.getParamValue(request, "AnonymousName") : "";
                AppHelper.appendTextField(page, session, "AnonymousName", rpField, AppHelper.translate(session, "Walk-In") + " " + AppHelper.translate(session, session.getContactNameLabel()));

                rpField = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "InvoiceID")) ? AppHelper.getParamValue(request, "InvoiceID") : "";
                AppHelper.appendTextField(page, session, "InvoiceID", rpField, AppHelper.translate(session, session.getInvoiceLabel()) + "-ID");

                rpField = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ProductID")) ? AppHelper.getParamValue(request, "ProductID") : "";
                AppHelper.writePickerField(page, session, "productpicker", "ProductID",
                        rpField, AppHelper.translate(session, session.getProductLabel()));

                rpField = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Note")) ? AppHelper.getParamValue(request, "Note") : "";
                AppHelper.appendTextField(page, session, "Note", rpField, AppHelper.translate(session, "Name/Description"));

                // The same UseProductsAttributes setting also adds the Category and Class columns
                // to the HTML table, so the filters and columns appear together.
                if (session.getSettingInt("UseProductsAttributes") == 1) {
                    AppHelper.writeProductAttributes(page, scriptName, session);
                    AppHelper.writeProductClass(page, scriptName, session);
                }

                rpField = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Qty")) ? AppHelper.getParamValue(request, "Qty") : "";
                AppHelper.appendTextField(page, session, "Qty", rpField, AppHelper.translate(session, "Qty"));

                // The Paid select is not prefilled; its values "", "1" and "0" become rpPaid, and
                // the empty choice leaves the Paid filter out of the query.
                AppHelper.appendFormGroup(page, session, AppHelper.translate(session, "Paid"), "<select class=\"form-control\" name=\"Paid\" ><option value=\"\">" + AppHelper.translate(session, "Any") + "</option><option value=\"1\">" + AppHelper.translate(session, "YES") + "</option><option value=\"0\">" + AppHelper.translate(session, "Pending") + "</option></select>");
                // When invoiced items are auto-supplied, the Supplied filter is still emitted but
                // hidden by the wrapper div; the same setting removes the Sup column from the HTML
                // table.
                AppHelper.appendString(page, "<div style=\"" + ((session.getInvoicedItemsAutoSupplied() == 1) ? "display:none;" : "") + "\">");

                AppHelper.appendFormGroup(page, session, AppHelper.translate(session, "Supplied"), "<select class=\"form-control\" name=\"Supplied\"  ><option value='' >" + AppHelper.translate(session, "Any") + "</option><option value='1' >" + AppHelper.translate(session, "YES") + "</option><option value='0'>" + AppHelper.translate(session, "NO") + "</option></select>");
                AppHelper.appendString(page, "</div>");

                rpField = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UnitPrice")) ? AppHelper.getParamValue(request, "UnitPrice") : "";
                AppHelper.appendTextField(page, session, "UnitPrice", rpField, AppHelper.translate(session, "Unit Price"));

                AppHelper.writePickerField(page, session, "supplierpicker", "SupplierID",
                        AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SupplierID")) ? AppHelper.getParamValue(request, "SupplierID") : "", AppHelper.translate(session, session.getSupplierLabel()));

                AppHelper.writePickerField(page, session, "userpicker", "UserID",
                        AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID")) ? AppHelper.getParamValue(request, "UserID") : "", AppHelper.translate(session, session.getUserLabel()) + "-ID");

                AppHelper.appendSearchFooter(page, session, scriptName, 4);

                break;

            // All four report modes run one query and one row loop; the output format is chosen at
            // each step by repeated checks on report.
            case 1:
            case 2:
            case 3:
            case (8):
                // we are generating a report
                String rpStartDate = AppHelper.startDate(request, session);
                // The date range and location filter come from helpers. rpCurrencyID decides later
                // whether each row is converted with its ToGCRate (value 1) or kept in its own
                // currency.
                String rpStopDate = AppHelper.stopDate(request, session);
                String rpLocationIDs = AppHelper.locationFilter(request, session, db);
                int rpCurrencyID = AppHelper.getCurrencyOption(request);

                // Filter values start empty so that the isNotBlank checks below leave absent
                // fields out of the parameter map.
                String rpUserID = "";
                String rpProductID = "";
                String rpNote = "";
                String rpUnitPrice = "";
                String rpQty = "";
                String rpSupplied = "";
                String rpSupplierID = "";
                String rpUnitCostPrice = "";
                String rpCategoryID = "";
                String rpClassID = "";
                String rpOrganizationID = "";
                String rpPaid = "";
                String rpCustomerID;
                String rpInvoiceID;
                String rpCurrency;

                // DateTime is the date column used when the request has no usable DateObject.
                String rpDateObject = "DateTime";

                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject"))) {
                    rpDateObject = AppHelper.getParamValue(request, "DateObject");
                }


                // Choosing -1 blanks both dates, so neither startDate nor stopDate reaches the
                // map; DateObject itself is still added as "-1" further down.
                if (rpDateObject.equalsIgnoreCase("-1")) { // ignore the date range
                    rpStartDate = "";
                    rpStopDate = "";
                }
                // Same present-or-empty reading as the form, so the report applies whatever the
                // form submitted.
                rpCustomerID = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CustomerID")) ? AppHelper.getParamValue(request, "CustomerID") : "";
                rpInvoiceID = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "InvoiceID")) ? AppHelper.getParamValue(request, "InvoiceID") : "";
                rpCurrency = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency")) ? AppHelper.getParamValue(request, "Currency") : "";
                rpProductID = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ProductID")) ? AppHelper.getParamValue(request, "ProductID") : "";
                rpNote = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Note")) ? AppHelper.getParamValue(request, "Note") : "";
                rpQty = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Qty")) ? AppHelper.getParamValue(request, "Qty") : "";
                rpUserID = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID")) ? AppHelper.getParamValue(request, "UserID") : "";
                rpUnitPrice = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UnitPrice")) ? AppHelper.getParamValue(request, "UnitPrice") : "";
                rpSupplied = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Supplied")) ? AppHelper.getParamValue(request, "Supplied") : "";
                rpSupplierID = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SupplierID")) ? AppHelper.getParamValue(request, "SupplierID") : "";
                rpCategoryID = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CategoryID")) ? AppHelper.getParamValue(request, "CategoryID") : "";
                rpClassID = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ClassID")) ? AppHelper.getParamValue(request, "ClassID") : "";
                rpOrganizationID = "";
                rpPaid = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Paid")) ? AppHelper.getParamValue(request, "Paid") : "";

                boolean isAnon = false;
                String rpAnonymousName = "";
                // A non-blank walk-in name overrides any picked customer. Example: CustomerID=57
                // with AnonymousName=Sam puts CustomerID "0" and AnonymousName "Sam" in the map,
                // and isAnon true is passed as the first argument of buildProductItemsQuery.
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "AnonymousName"))) {
                    rpAnonymousName = AppHelper.getParamValue(request, "AnonymousName");
                    rpCustomerID = "0";
                    isAnon = true;
                }
                // Only filters that are present are added, so a missing key means that criterion
                // is not applied. Keys are the names buildProductItemsQuery receives.
                Map params = new HashMap();
                if (AppHelper.isNotBlank(rpInvoiceID)) {
                    params.put("InvoiceID", rpInvoiceID);
                }
                if (AppHelper.isNotBlank(rpCustomerID)) {
                    params.put("CustomerID", rpCustomerID);
                }
                if (AppHelper.isNotBlank(rpAnonymousName)) {
                    params.put("AnonymousName", rpAnonymousName);
                }
                if (AppHelper.isNotBlank(rpSupplied)) {
                    params.put("Supplied", rpSupplied);
                }

                if (AppHelper.isNotBlank(rpSupplierID)) {
                    params.put("SupplierID", rpSupplierID);
                }

                // A comma-separated list goes under LocationIDs and a single ID under LocationID.
                // Example: "3,7" becomes LocationIDs and "3" becomes LocationID.
                if (AppHelper.isNotBlank(rpLocationIDs)) {
                    if (rpLocationIDs.contains(",")) {
                        params.put("LocationIDs", rpLocationIDs);
                    } else {
                        params.put("LocationID", rpLocationIDs);
                    }
                }
                // With allowed locations set on the session, LocationIDs becomes the allowed list
                // unless the requested list is already a LocationIDs entry wholly inside it.
                // Example with allowed "1,2": requested "1,2" is kept; "1,2,5" is replaced by
                // "1,2"; a single "2" stays as LocationID and LocationIDs "1,2" is added as well.
                if (AppHelper.isNotBlank(session.allowedLocations) && !(params.containsKey("LocationIDs") && AppHelper.allInCsv(rpLocationIDs, session.allowedLocations))) {
                    params.put("LocationIDs", session.allowedLocations);
                }

                if (AppHelper.isNotBlank(rpUserID)) {
                    params.put("UserID", rpUserID);
                }
                if (AppHelper.isNotBlank(rpProductID)) {
                    params.put("ProductID", rpProductID);
                }
                if (AppHelper.isNotBlank(rpNote)) {
                    params.put("Note", rpNote);
                }
                if (AppHelper.isNotBlank(rpCurrency)) {
                    params.put("Currency", rpCurrency + "");
                }
                if (AppHelper.isNotBlank(rpQty)) {
                    params.put("Qty", rpQty);
                }
                if (AppHelper.isNotBlank(rpUnitPrice)) {
                    params.put("UnitPrice", rpUnitPrice);
                }


                // Dates are added only when non-blank, which is always the case after DateObject
                // -1 blanked them.
                if (AppHelper.isNotBlank(rpStartDate)) {
                    params.put("startDate", rpStartDate);
                }
                if (AppHelper.isNotBlank(rpStopDate)) {
                    params.put("stopDate", rpStopDate);
                }

                if (AppHelper.isNotBlank(rpDateObject)) {
                    params.put("DateObject", rpDateObject);
                }

                if (AppHelper.isNotBlank(rpCategoryID)) {
                    params.put("CategoryID", rpCategoryID);
                }
                if (AppHelper.isNotBlank(rpClassID)) {
                    params.put("ClassID", rpClassID);
                }
                if (AppHelper.isNotBlank(rpPaid)) {
                    params.put("Paid", rpPaid);
                }

                // without this permission only the current user's items are listed
                if (!session.isAccessAllowed(244)) {
                    // Runs after the UserID filter above, so without permission 244 any chosen
                    // user is replaced by the session user.
                    params.put("UserID", session.getUserId() + "");
                }

                // Only a positive LastUpdate value is passed on; zero adds no key.
                int lastUpdateIn = AppHelper.getAbsIntParam(request, "LastUpdate");
                if (lastUpdateIn > 0) {
                    params.put("LastUpdate", lastUpdateIn + "");
                }
                // Ordering is always requested with "1", whatever the form sent.
                params.put("orderby", "1");
                // The pager supplies both a select hint placed right after SELECT and a limit
                // clause appended at the end, so the builder's text must start with the select
                // list and must not end with its own limit.
                QueryInfo q = AppHelper.createPager(request, session);
                String query = "SELECT " + q.selectHint() + DefaultReport.buildProductItemsQuery(isAnon, false, params, session);

                query += " " + q.limitClause;


                // The result wrapper is read once in the loop below and closed right after it.
                ResultSetWrapper rs = db.query(query);

                // counter counts rows read; it feeds the SN values, the JSON comma rule and each
                // record total.
                int counter = 0;
                int shade = 0;
                // 1 means the Sup column is shown; the header and every HTML row test this same
                // flag so their cell counts stay equal.
                int rpSuppliedColShown = 1;
                if (session.getInvoicedItemsAutoSupplied() == 1) {
                    rpSuppliedColShown = 0;
                }

                // Optional header cells (Sup, Discount with %, Category and Class) depend on the
                // same flags and settings as the row cells below; changing one without the other
                // shifts the columns.
                if (report == 1) {
                    AppHelper.appendString(page, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th  class=\"notaggregateable\" st=\"1\">" + AppHelper.translate(session, session.getInvoiceLabel()) + " ID</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, session.getCustomerLabel()) + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(session, "Date/Time") + "</th>"
                            + ((rpSuppliedColShown == 1) ? ("<th title=\"" + AppHelper.translate(session, "Supplied") + "\" st=\"0\">" + AppHelper.translate(session, "Sup") + "</th>") : "")
                            + "<th title=\"" + AppHelper.translate(session, "Paid") + "\" st=\"0\">PD</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Name") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\" >" + AppHelper.translate(session, "Qty") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(session, "Unit Cost Price") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(session, "Unit Sold Price") + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(session, "Amount") + "</th>"
                            + ((session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ? ("<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(session, "Discount") + "</th><th st=\"1\">%</th>") : "")
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(session, "Cost Price") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(session, "Profit Margin") + "</th>"
                            + "<th st=\"1\">" + AppHelper.translate(session, "Stock") + " ID</th>"
                            + "<th title=\"" + AppHelper.translate(session, session.getProductLabel()) + " ID\" st=\"1\">PID</th>"
                            + "<th title=\"" + AppHelper.translate(session, "Written By") + "\" st=\"1\">UID</th>"
                            + ((session.getSettingInt("UseProductsAttributes") == 1) ? ("<th st=\"0\">" + AppHelper.translate(session, session.getItemCategoryLabel()) + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, session.getItemClassLabel()) + "</th>") : "")
                            + "<th title=\"" + AppHelper.translate(session, session.getSupplierLabel()) + " ID\" st=\"0\">SID</th>"
                            + "</tr>" + "</thead>" + "<tbody>");
                }

                // The XML root opened here, with page navigation first, is closed at the end of
                // the report branch.
                if (report == 2) {
                    AppHelper.appendString(page, "<data>" + AppHelper.buildPageNavXml(session, db, q, query));

                }
                // Opens the JSON object with status and the navigation fragment, then the records
                // array; the array is closed after the loop and the object at the very end.
                if (report == 3) {
                    AppHelper.appendString(page, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(session, db, q, query) + ",\"records\":[");
                }
                
                // Header names and their order match the values written for each CSV row; both
                // must change together.
                if (report == 8) {
                  //CSV HEADER ROW
            AppHelper.appendString(page, "SN,ID,CustomerID,Supplied,Paid,CustomerName,InvoiceID,StockID,DateTime,DateTimeWritten,ProductID,Measure,Note,Product,Qty,UserID,UserStaffName,"
                                        + "CategoryID,ClassID,Category,Class,SupplierID,Currency,UnitCostPrice,UnitSoldPrice,Amount,Discount,CostPrice,TotalProfit");
                            AppHelper.appendString(page, "\n");
                          }

                // One CurrencyTotals per currency key; keys are the int c autoboxed to Integer,
                // which the BiConsumer<Integer, CurrencyTotals> cast in the totals loop relies on.
                Map totals = new HashMap();
                while (rs.next()) {

                    if (shade == 1) {
                        shade = 0;
                    } else {
                        shade = 1;
                    }

                    counter++;
                    // When rpCurrencyID is 1, c stays 0 and exRate is the row's ToGCRate, so every
                    // row lands in bucket 0. Otherwise exRate stays 1 and c is the row's Currency.
                    // Example: rate 0.5, UnitPriceE 10 and Qty 3 adds 15 to bucket 0; without
                    // conversion a Currency 2 row adds 30 to bucket 2.
                    int c = 0;
                    float exRate = 1F;

                    //FIXME: what if exchange rate in not found
                    switch (rpCurrencyID) {

                        case 1:
                            exRate = rs.getFloatValue("ToGCRate");
                            break;
                        default:
                            c = rs.getInt("Currency");
                            break;
                    }

                    //see if the Currency is available as a key in totalsMap
                    //see if we already have an object for this Currency
                    CurrencyTotals cur = (CurrencyTotals) totals.get(c);
                    //generate a new object for this Currency
                    if (cur == null) {
                        cur = new CurrencyTotals(c);
                        totals.put(c, cur);
                    }
                    // Slots: 1 quantity, 2 amount from UnitPriceE, 3 profit from UnitPriceA minus
                    // unit cost and item discount, 4 discount, 5 cost, all times Qty and exRate
                    // except the quantity. Example: UnitPriceA 12, cost 8, discount 1, Qty 3, rate
                    // 1 adds 9 to slot 3. The totals section reads the slots with the same
                    // meanings.
                    cur.add(1, rs.getDoubleValue("Qty"));
                    cur.add(2, rs.getDoubleValue("UnitPriceE") * rs.getDoubleValue("Qty") * exRate);
                    cur.add(3, (rs.getDoubleValue("UnitPriceA") - rs.getDoubleValue("UnitCostPrice") - rs.getDoubleValue("ItemDiscount")) * rs.getDoubleValue("Qty") * exRate);
                    cur.add(4, rs.getDoubleValue("ItemDiscount") * rs.getDoubleValue("Qty") * exRate);
                    cur.add(5, rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("Qty") * exRate);

                    // cn starts at 1 and goes into formatQuantityRecorded. Afterwards its value
                    // scales only the two HTML unit-price cells; the XML, JSON and CSV unit prices
                    // and all totals use the unscaled figures.
                    IntCounter cn = new IntCounter(1);
                    String fq = AppHelper.formatQuantityRecorded(rs.getDoubleValue("Qty"), rs.getString("Measure"), rs.getString("MeasureC"), cn);

                    // Customer 0 (walk-in) is shown as plain ID plus name, and any other ID links
                    // to the customer details page. Cells follow the header order, including the
                    // same optional ones.
                    if (report == 1) {
                        AppHelper.appendString(page, "<tr>"
                                + "         <td><a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + rs.getString("InvoiceID") + "&rto=1','Print " + session.getInvoiceLabel() + ":" + rs.getString("InvoiceID") + "')\" "
                                + "title=\"View Details/Print: ID=" + rs.getString("InvoiceID") + "\">" + "" + rs.getString("InvoiceID") + "</a>" + "</td>"
                                + "<td>" + ((rs.getInt("CustomerID") == 0) ? rs.getString("CustomerID") + " : " + AppHelper.escapeXmlAttr(rs.getString("CustomerNameMerged")) : "<a href=\"Cust_Details.jsp?_durl=1&ID=" + rs.getString("CustomerID") + "\" title=\"" + AppHelper.translate(session, "Details of") + " " + AppHelper.translate(session, session.getCustomerLabel()) + " with ID:" + rs.getString("CustomerID") + "\">" + AppHelper.escapeXmlAttr(rs.getString("CustomerNameMerged")) + "</a>") + "</td>"
                                + "<td>" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                +
                                ((rpSuppliedColShown == 1) ?
                                        ("<td>"
                                                + ((rs.getInt("Supplied") == 1) ? ("<i class=\"taskicon green fa fa-check \" title=\"Supplied\" alt=\"1\"/>") : ("<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"0\"/>")) + "</td>")
                                        : ""
                                )
                                + "<td>" + (
                                (rs.getInt("Paid") == 1) ? ("<i class=\"taskicon green fa fa-check \" title=\"Yes\"  alt=\"Yes\"/>") : ("<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"No\"/>")
                        ) + "</td>"
                                + "<td>" + AppHelper.escapeXmlAttr(rs.getString("Product")) + " " + AppHelper.escapeXmlAttr(rs.getString("Note")) + "</td>\t\n"
                                + "<td>" + fq + "</td>"
                                +
                                "<td>"
                                + AppHelper.formatAmountHtml(rs.getDoubleValue("UnitCostPrice") * exRate * cn.getValue(), session.getCurrencyHtmlEntityAt(c)) + "</td>"
                                + "<td>" + AppHelper.formatAmountHtml(rs.getDoubleValue("UnitPriceE") * exRate * cn.getValue(), session.getCurrencyHtmlEntityAt(c)) + "</td>"

                                + "<td>" + AppHelper.formatAmountHtml(rs.getDoubleValue("UnitPriceE") * rs.getDoubleValue("Qty") * exRate, session.getCurrencyHtmlEntityAt(c)) + "</td>"
                                + ((session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ?
                                (
                                        "<td>" + AppHelper.formatAmountHtml(rs.getDoubleValue("ItemDiscount") * rs.getDoubleValue("Qty") * exRate, session.getCurrencyHtmlEntityAt(c)) + "</td>"
                                                + "<td>" + AppHelper.formatNumberValue(rs.getDouble("DPercent")) + "</td>")
                                : ""
                                )
                                + "<td>" + AppHelper.formatAmountHtml(rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("Qty") * exRate, session.getCurrencyHtmlEntityAt(c)) + "</td>"
                                + "<td>" + AppHelper.formatAmountHtml((rs.getDoubleValue("UnitPriceA") - rs.getDoubleValue("UnitCostPrice") - rs.getDoubleValue("ItemDiscount")) * rs.getDoubleValue("Qty") * exRate, session.getCurrencyHtmlEntityAt(c)) + "</td>"
                                + "<td>" + "<a href=\"StockCard.jsp?_durl=1&ID=" + rs.getString("StockID") + "\" title=\"View Stock Card/History\">" + "" + rs.getString("StockID") + "" + "</a>" + "</td>"
                                + "<td>" + "<a href=\"Prod_ViewDetails.jsp?_durl=1&ID=" + rs.getString("ProductID") + "\" title=\"Details of Product with ID:" + rs.getString("ProductID") + "\">" + "" + rs.getString("ProductID") + "" + "</a>" + "</td>"
                                + "<td>" + rs.getString("UserID") + " : " + AppHelper.escapeXmlAttr(session.getUserFirstName(rs.getInt("UserID"))) + "</td>"
                                + ((session.getSettingInt("UseProductsAttributes") == 1) ? ("<td>" + AppHelper.escapeXmlAttr(rs.getString("Category")) + "</td><td>" + AppHelper.escapeXmlAttr(rs.getString("Class")) + "</td>") : "")
                                + "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\" title=\"Details of " + session.getSupplierLabel() + " with ID:" + rs.getString("SupplierID") + "\">" + "" + rs.getString("SupplierID") + "" + "</a>" + "</td>\t"
                                + "</tr>");
                    }
                    // Text fields go through escapeXmlAttr, while IDs and numbers are written as
                    // read. Money and quantities use two decimals and apply exRate the same way
                    // the totals do.
                    if (report == 2) {
                        AppHelper.appendString(page, "<Result SN=\"" + counter + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "CustomerID=\"" + rs.getString("CustomerID") + "\" "
                                + "Supplied=\"" + rs.getInt("Supplied") + "\" "
                                + "Paid=\"" + rs.getInt("Paid") + "\" "
                                + "CustomerName=\"" + AppHelper.escapeXmlAttr(rs.getString("CustomerNameMerged")) + "\" "
                                + "InvoiceID=\"" + rs.getString("InvoiceID") + "\" "
                                + "StockID=\"" + rs.getString("StockID") + "\" "
                                + "DateTime=\"" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "DateTimeWritten=\"" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_")) + "\" "
                                + "ProductID=\"" + rs.getString("ProductID") + "\" "
                                + "Measure=\" " + rs.getString("Measure") + "\" "
                                + "Note=\"" + AppHelper.escapeXmlAttr(rs.getString("Note")) + "\" "
                                + "Product=\"" + AppHelper.escapeXmlAttr(rs.getString("Product")) + "\" "
                                + "Qty=\"" + AppHelper.formatAmountDecimals(rs.getDoubleValue("Qty"), 2) + "\" "
                                + "UserID=\"" + rs.getString("UserID") + "\" "
                                + "UserStaffName=\"" + AppHelper.escapeXmlAttr(session.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + "CategoryID=\"" + rs.getString("CategoryID") + "\" "
                                + "ClassID=\"" + rs.getString("ClassID") + "\" "
                                + "Category=\"" + AppHelper.escapeXmlAttr(rs.getString("Category")) + "\" "
                                + "Class=\"" + AppHelper.escapeXmlAttr(rs.getString("Class")) + "\" "
                                + "SupplierID=\"" + rs.getString("SupplierID") + "\" "
                                + "Currency=\"" + session.getCurrencyHtmlEntityAt(c) + " \" \n"
                                + "UnitCostPrice=\"" + AppHelper.formatAmountDecimals(rs.getDoubleValue("UnitCostPrice") * exRate, 2) + "\" "
                                + "UnitSoldPrice=\"" + AppHelper.formatAmountDecimals(rs.getDoubleValue("UnitPriceE") * exRate, 2) + "\" "
                                + "Amount=\"" + AppHelper.formatAmountDecimals(rs.getDoubleValue("UnitPriceE") * rs.getDoubleValue("Qty") * exRate, 2) + "\" "

                                + "Discount=\"" + AppHelper.formatAmountDecimals(rs.getDoubleValue("ItemDiscount") * rs.getDoubleValue("Qty") * exRate, 2) + "\" "
                                + "CostPrice=\"" + AppHelper.formatAmountDecimals(rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("Qty") * exRate, 2) + "\" "
                                + "TotalProfit=\"" + AppHelper.formatAmountDecimals((rs.getDoubleValue("UnitPriceA") - rs.getDoubleValue("UnitCostPrice") - rs.getDoubleValue("ItemDiscount")) * rs.getDoubleValue("Qty") * exRate, 2) + "\" "
                                + "/>\t");
                    }

                    // The first record gets no leading comma and each later one does, which keeps
                    // the array valid; this works because counter is incremented before this
                    // point. Text fields go through escapeJsString.
                    if (report == 3) {
                        AppHelper.appendString(page, ((counter == 1) ? "" : (","))
                                + "{"
                                + "\"SN\":\"" + counter + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"CustomerID\":\"" + rs.getString("CustomerID") + "\" "
                                + ",\"Supplied\":\"" + rs.getInt("Supplied") + "\" "
                                + ",\"Paid\":\"" + rs.getInt("Paid") + "\" "
                                + ",\"CustomerName\":\"" + AppHelper.escapeJsString(rs.getString("CustomerNameMerged")) + "\" "
                                + ",\"InvoiceID\":\"" + rs.getString("InvoiceID") + "\" "
                                + ",\"StockID\":\"" + rs.getString("StockID") + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + ",\"DateTimeWritten\":\"" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_")) + "\" "
                                + ",\"ProductID\":\"" + rs.getString("ProductID") + "\" "
                                + ",\"Measure\":\" " + rs.getString("Measure") + "\" "
                                + ",\"Note\":\"" + AppHelper.escapeJsString(rs.getString("Note")) + "\" "
                                + ",\"Product\":\"" + AppHelper.escapeJsString(rs.getString("Product")) + "\" "
                                + ",\"Qty\":\"" + AppHelper.formatAmountDecimals(rs.getDoubleValue("Qty"), 2) + "\" "
                                + ",\"UserID\":\"" + rs.getString("UserID") + "\" "
                                + ",\"UserStaffName\":\"" + AppHelper.escapeJsString(session.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + ",\"CategoryID\":\"" + rs.getString("CategoryID") + "\" "
                                + ",\"ClassID\":\"" + rs.getString("ClassID") + "\" "
                                + ",\"Category\":\"" + AppHelper.escapeJsString(rs.getString("Category")) + "\" "
                                + ",\"Class\":\"" + AppHelper.escapeJsString(rs.getString("Class")) + "\" "
                                + ",\"SupplierID\":\"" + rs.getString("SupplierID") + "\" "
                                + ",\"Currency\":\"" + session.getCurrencyHtmlEntityAt(c) + " \" \n"
                                + ",\"UnitCostPrice\":\"" + AppHelper.formatAmountDecimals(rs.getDoubleValue("UnitCostPrice") * exRate, 2) + "\" "
                                + ",\"UnitSoldPrice\":\"" + AppHelper.formatAmountDecimals(rs.getDoubleValue("UnitPriceE") * exRate, 2) + "\" "
                                + ",\"Amount\":\"" + AppHelper.formatAmountDecimals(rs.getDoubleValue("UnitPriceE") * rs.getDoubleValue("Qty") * exRate, 2) + "\" "

                                + ",\"Discount\":\"" + AppHelper.formatAmountDecimals(rs.getDoubleValue("ItemDiscount") * rs.getDoubleValue("Qty") * exRate, 2) + "\" "
                                + ",\"CostPrice\":\"" + AppHelper.formatAmountDecimals(rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("Qty") * exRate, 2) + "\" "
                                + ",\"TotalProfit\":\"" + AppHelper.formatAmountDecimals((rs.getDoubleValue("UnitPriceA") - rs.getDoubleValue("UnitCostPrice") - rs.getDoubleValue("ItemDiscount")) * rs.getDoubleValue("Qty") * exRate, 2) + "\" "
                                + "}\t");
                    }

                    // Free-text fields go through csvField, and numbers use formatDouble instead
                    // of a fixed two decimals. The order matches the header written before the
                    // loop.
                    if (report == 8) {
                        AppHelper.appendString(page, "" + counter + ","
                                + rs.getString("ID") + ","
                                + rs.getString("CustomerID") + ","
                                + rs.getInt("Supplied") + ","
                                + rs.getInt("Paid") + ","
                                + AppHelper.csvField(rs.getString("CustomerNameMerged")) + ","
                                + rs.getString("InvoiceID") + ","
                                + rs.getString("StockID") + ","
                                + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + ","
                                + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_")) + ","
                                + rs.getString("ProductID") + ","
                                + rs.getString("Measure") + ","
                                + AppHelper.csvField(rs.getString("Note")) + ","
                                + AppHelper.csvField(rs.getString("Product")) + ","
                                + AppHelper.formatDouble(rs.getDoubleValue("Qty")) + ","
                                + rs.getString("UserID") + ","
                                + AppHelper.csvField(session.getUserFirstName(rs.getInt("UserID"))) + ","
                                + rs.getString("CategoryID") + ","
                                + rs.getString("ClassID") + ","
                                + AppHelper.csvField(rs.getString("Category")) + ","
                                + AppHelper.csvField(rs.getString("Class")) + ","
                                + rs.getString("SupplierID") + ","
                                + session.getCurrencyHtmlEntityAt(c) + ","
                                + AppHelper.formatDouble(rs.getDoubleValue("UnitCostPrice") * exRate) + ","
                                + AppHelper.formatDouble(rs.getDoubleValue("UnitPriceE") * exRate) + ","
                                + AppHelper.formatDouble(rs.getDoubleValue("UnitPriceE") * rs.getDoubleValue("Qty") * exRate) + ","
                                + AppHelper.formatDouble(rs.getDoubleValue("ItemDiscount") * rs.getDoubleValue("Qty") * exRate) + ","
                                + AppHelper.formatDouble(rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("Qty") * exRate) + ","
                                + AppHelper.formatDouble((rs.getDoubleValue("UnitPriceA") - rs.getDoubleValue("UnitCostPrice") - rs.getDoubleValue("ItemDiscount")) * rs.getDoubleValue("Qty") * exRate) + "\n");
                    }

                }//rs.next()
                // Closed before the footers, which take the pager and the query text rather than
                // this wrapper.
                rs.close();

                // Closes the table, then adds the page selector and the record count for this
                // page.
                if (report == 1) {
                    AppHelper.appendString(page, "</tbody></table></div>");
                    AppHelper.appendString(page, AppHelper.pageSelectDefault(session, db, q, query));
                    AppHelper.appendString(page, AppHelper.pagerTotalsHtml(session, q, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), AppHelper.formatNumberValue((double) counter)));
                }
                if (report == 2) {
                    // The record total is an XML Totals element with an empty currency, written
                    // before the per-currency sums.
                    AppHelper.appendString(page, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatNumberValue((double) counter) + "\"/>");
                }
                if (report == 3) {
                    // Closes the records array; the per-currency sums are then added as further
                    // members of the same object.
                    AppHelper.appendString(page, "],\"recordcount\":\"" + counter + "\" ");
                }
                if (report == 8) {
                 
                     // In headless mode the CSV skips the record count and navigation, and the
                     // sums below use the same condition, so the output is just the header and the
                     // rows.
                     if ((!session.headlessMode)) {
                        AppHelper.appendString(page, "\nRecordCount:," + counter + "\n");
                        
                        AppHelper.appendString(page, AppHelper.buildPageNavCsv(session, db, q, query));
                    }
                }

                // One block of sums per currency bucket. HashMap iteration order is unspecified,
                // so the order of the currencies can change.
                totals.forEach((BiConsumer<Integer, CurrencyTotals>) (c, cur) -> {

                    if (report == 1) {
                        // HTML shows quantity, amount, optional discount, cost (slot 5) and
                        // profit; cur.getCurrency() picks the symbol, the same key c used when the
                        // bucket was created.
                        AppHelper.appendString(page, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum") + " (" + AppHelper.translate(session, "Qty") + ")", AppHelper.formatAmountDecimals(cur.getTotal(1), 2)));

                        AppHelper.appendString(page, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum") + " (" + AppHelper.translate(session, "Amount") + ")", AppHelper.formatAmountHtml(cur.getTotal(2), ((session.getCurrencyHtmlEntityAt(cur.getCurrency()))))));
                        if (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            AppHelper.appendString(page, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum") + " (" + AppHelper.translate(session, "Discount") + ")", AppHelper.formatAmountHtml(cur.getTotal(4), ((session.getCurrencyHtmlEntityAt(cur.getCurrency()))))));

                        }

                        AppHelper.appendString(page, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum") + " (" + AppHelper.translate(session, "Cost Price") + ")", AppHelper.formatAmountHtml(cur.getTotal(5), ((session.getCurrencyHtmlEntityAt(cur.getCurrency()))))));
                        AppHelper.appendString(page, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum") + " (" + AppHelper.translate(session, "Profit Margin") + ")", AppHelper.formatAmountHtml(cur.getTotal(3), ((session.getCurrencyHtmlEntityAt(cur.getCurrency()))))));

                    }
                    // XML lists quantity, amount and profit, then discount when enabled; cost
                    // (slot 5) is not written in this mode.
                    if (report == 2) {
                        AppHelper.appendString(page, "<Totals    Name=\"Sum (Qty)\" Value=\"" + AppHelper.formatAmountDecimals(cur.getTotal(1), 2) + "\" />"
                                
                                + "<Totals    Name=\"Sum (Amount)\" " + " Currency=\"" + session.getCurrencyHtmlEntityAt(cur.getCurrency()) + " \"" + " Value=\"" + AppHelper.formatAmountDecimals(cur.getTotal(2), 2) + "\"/> \n"
                                + "<Totals    Name=\"Sum (Profit Margin)\" " + " Currency=\"" + session.getCurrencyHtmlEntityAt(cur.getCurrency()) + " \"" + " Value=\"" + AppHelper.formatAmountDecimals(cur.getTotal(3), 2) + "\"/> \n");
                        if (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {

                            AppHelper.appendString(page, "<Totals    Name=\"Sum (Discount)\"  Currency=\"" + session.getCurrencyHtmlEntityAt(cur.getCurrency()) + " \"" + " Value=\"" + AppHelper.formatAmountDecimals(cur.getTotal(4), 2) + "\"/> \n");
                        }

                    }

                    // JSON member names carry the currency key as a suffix, for example Sum_Qty_2,
                    // so several currencies can sit side by side. Each member begins with a comma
                    // because it follows recordcount, and the amounts include the currency entity
                    // from formatAmountHtml.
                    if (report == 3) {
                        AppHelper.appendString(page, ",\"Sum_Qty_" + cur.getCurrency() + "\":\"" + AppHelper.formatAmountDecimals(cur.getTotal(1), 2) + "\" "
                                + ",\"Sum_Amount_" + cur.getCurrency() + "\":\"" + AppHelper.formatAmountHtml(cur.getTotal(2), ((session.getCurrencyHtmlEntityAt(cur.getCurrency())))) + "\" "
                                + ",\"Sum_ProfitMargin_" + cur.getCurrency() + "\":\"" + AppHelper.formatAmountHtml(cur.getTotal(3), ((session.getCurrencyHtmlEntityAt(cur.getCurrency())))) + "\" "
                        );

                        if (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            AppHelper.appendString(page, ",\"Sum_Discount_" + cur.getCurrency() + "\":\"" + AppHelper.formatAmountHtml(cur.getTotal(4), ((session.getCurrencyHtmlEntityAt(cur.getCurrency())))) + "\" ");
                        }

                    }
                    // Each CSV sum is a label:,"value" line, written only when not headless.
                    if ((report == 8) && (!session.headlessMode)) {
                        AppHelper.appendString(page, "Sum_Qty_" + cur.getCurrency() + ":,\""
                                + AppHelper.formatAmountDecimals(cur.getTotal(1), 2) + "\"\n"
                                + "Sum_Amount_" + cur.getCurrency() + ":,\""
                                + AppHelper.formatAmountHtml(cur.getTotal(2), ((session.getCurrencyHtmlEntityAt(cur.getCurrency())))) + "\"\n"
                                + "Sum_ProfitMargin_" + cur.getCurrency() + ":,\""
                                + AppHelper.formatAmountHtml(cur.getTotal(3), ((session.getCurrencyHtmlEntityAt(cur.getCurrency())))) + "\"\n"
                        );
                        if (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {

                            AppHelper.appendString(page,
                                    "Sum_Discount_" + cur.getCurrency() + ":,\""
                                            + AppHelper.formatAmountHtml(cur.getTotal(4), ((session.getCurrencyHtmlEntityAt(cur.getCurrency())))) + "\"\n");
                        }
                    }

                    // Each bucket is finished right after its output. Setting cur to null only
                    // clears the lambda's own parameter.
                    cur.finish();
                    cur = null;
                });
                // The map is cleared only after every bucket has been printed and finished.
                totals.clear();
                totals = null;

                // Closes the XML root opened before the rows.
                if (report == 2) {
                    AppHelper.appendString(page, "</data>");
                }
                // Closes the JSON object opened with status, after the records array and the sum
                // members.
                if (report == 3) {
                    AppHelper.appendString(page, "}");
                }

                break;

        }
        // The single output point for the form, the empty modes 4 and 5, and all four report
        // formats, with the translated page title and the mode.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View Sold Products/Profit On Sales"), page, report);
    }//renderPage

    // Returns a fixed label string for the servlet and does not read the request or the session.
    @Override
    public String getServletInfo() {
        return "Sales_InvoiceViewItems";
    }
}
