/*
 * Builds a sold-products report over invoice item rows. Requests whose rpMode is not 1, 2, 3, 4, 5
 * or 8 get a search form; modes 1, 2, 3 and 8 read the submitted filters into a map, run one paged
 * query and write the rows as an HTML table, XML, JSON or CSV, followed by sums per currency.
 * Modes 4 and 5 add nothing. Every branch writes into one StringBuilder, which is passed with a
 * page title to AppHelper.writeOutput at the end. A non-empty "del" parameter switches the report
 * to deleted items: it adds a second module check and is carried into the form, the query, the
 * print links and the title.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.error.CurrencyTotals;
import app.error.IntCounter;

import java.util.HashMap;
import java.util.Map;

/**
 * Both URL patterns, with and without the .jsp suffix, reach this same servlet, so links in either
 * form land here.
 */
@WebServlet(name = "Sales_InvoiceViewItems_Pro", urlPatterns = {"/Sales_InvoiceViewItems_Pro", "/Sales_InvoiceViewItems_Pro.jsp"})
public class SalesInvoiceItemsServlet extends BaseServlet {

    @Override
    public String getServletInfo() {
        // Fixed identifier string returned for this servlet; it is unrelated to the page title
        // built at the end of renderPage.
        return "Sales_InvoiceViewItems";
    }

    // Single entry point for every mode: session and access checks first, then a switch on rpMode
    // that fills one output buffer, then a single writeOutput call that sends the buffer whatever
    // the mode.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector conn,
            SessionSettings ses) {
        // The session check and the check for module "13" run before anything is read or written,
        // so every mode, the search form included, passes them first.
        AppHelper.checkSession(request, response, ses, conn);
        AppHelper.checkModuleAccess(request, ses, conn, "13", true);
        boolean del = false;
        // Any non-empty "del" value counts as a request for deleted items, but the flag is set
        // only after the extra check for module "220" has been called. Setting del before that
        // call would turn on deleted mode without that check.
        if (AppHelper.hasValue(AppHelper.getParamValue(request, "del"))) {
            AppHelper.checkModuleAccess(request, ses, conn, "220", true);
            del = true;
        }
        // The script name is reused by the hidden-parameter block, the product attribute and class
        // writers, and the search footer, so it is read once here.
        String scriptName = AppHelper.getScriptName(request);

        // The one buffer for all modes; whatever a branch appends is what writeOutput receives,
        // and modes 4 and 5 leave it empty.
        StringBuilder output = new StringBuilder();
        // Selects the branch. Any value other than 1, 2, 3, 4, 5 or 8 falls to the default label,
        // which draws the search form.
        int rpMode = AppHelper.getIntParamValue(request, "rpMode");
        switch (rpMode) {
            // The default label sits first, but Java still matches the numbered labels below
            // before falling back to it, so its position does not change which branch runs.
            default: {
                // "autosubmit" is passed on as "1" only when the request carried a non-empty
                // value; otherwise it is passed on as an empty string.
                AppHelper.appendHiddenParams(output, ses, scriptName, new String[]{"autosubmit", AppHelper.hasValue(AppHelper.getRequestParamValue(request, "autosubmit")) ? "1" : ""});
                // When this returns true the form is split into two columns. The div opened here
                // stays open across all the standard fields and is closed by the markup appended
                // at the custom-field step further down.
                boolean allowaf = AppHelper.hasVisibleCustomFields("invoice", 22, null, request, output, ses, conn);
                if (allowaf) {
                    AppHelper.appendText(output, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6'>");
                }
                // Re-emits del as a hidden field, so submitting the form repeats the deleted-mode
                // request and the module "220" check on the result page.
                AppHelper.appendText(output, "" + (del ? "<input type=\"hidden\" name=\"del\" value=\"1\" />" : ""));
                AppHelper.appendDefaultDateRange(request, output, ses);
                // The date basis defaults to "DateTime" and is replaced by the request value when
                // one is present, so a returning form keeps the radio the user picked.
                String DateObject = "DateTime";
                if (AppHelper.hasValue(AppHelper.getRequestParamValue(request, "DateObject"))) {
                    DateObject = AppHelper.getStringValue(request, "DateObject");
                }
                // Three radios share the name DateObject. The "-1" option is read by the result
                // branch as "ignore dates": all four date bounds are blanked there before the
                // filter map is built.
                AppHelper.writeFieldGroup(output, ses, AppHelper.translateText(ses, "Date") + " " + AppHelper.translateText(ses, "parameter") + " " + AppHelper.translateText(ses, "to") + " " + AppHelper.translateText(ses, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  " + (AppHelper.isSameValue(DateObject, "DateTime") ? "checked" : "") + "    />" + AppHelper.translateText(ses, "Value") + " " + AppHelper.translateText(ses, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\" " + (AppHelper.isSameValue(DateObject, "DateTimeWritten") ? "checked" : "") + " />" + AppHelper.translateText(ses, "Date") + " " + AppHelper.translateText(ses, "Written")+" \n"
                        + " &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "+AppHelper.translateText(ses, "None")+"/"+AppHelper.translateText(ses, "Ignore")+" "+AppHelper.translateText(ses, "Date")+" \n" );

                // This and the following fields all use the same rule: prefill with the request
                // value when it is non-empty, else with an empty string, so a resubmitted form
                // keeps its filters.
                AppHelper.appendCurrencySelector(output, ses, ((AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "Currency"))) ? AppHelper.getStringValue(request, "Currency") : ""));

                AppHelper.appendLocationPicker(output, ses, ((AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "LocationID"))) ? AppHelper.getStringValue(request, "LocationID") : ""), true);

                AppHelper.writePickerField(output, ses, "warehousepicker", "WareHouseID", ((AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "WareHouseID"))) ? AppHelper.getStringValue(request, "WareHouseID") : ""), AppHelper.translateText(ses, ses.getWareHouseLabel()));

                // The label gets "-ID" appended, which shows that the field takes the customer's
                // id rather than a name. A name typed into the walk-in field below overrides this
                // choice in the result branch.
                AppHelper.writePickerField(output, ses, "customerpicker", "CustomerID", ((AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "CustomerID"))) ? AppHelper.getStringValue(request, "CustomerID") : ""), AppHelper.translateText(ses, ses.getCustomerLabel()) + "-ID");
                AppHelper.writeTextField(output, ses, "AnonymousName", (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "AnonymousName")) ? AppHelper.getStringValue(request, "AnonymousName") : ""), (AppHelper.translateText(ses, "Walk-In") + " " + AppHelper.translateText(ses, ses.getContactNameLabel())));
                AppHelper.writeTextField(output, ses, "InvoiceID", (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "InvoiceID")) ? AppHelper.getStringValue(request, "InvoiceID") : ""), AppHelper.translateText(ses, ses.getInvoiceLabel())+ "-ID");
                AppHelper.writePickerField(output, ses, "productpicker", "ProductID", (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "ProductID")) ? AppHelper.getStringValue(request, "ProductID") : ""), AppHelper.translateText(ses, ses.getProductLabel()));
                AppHelper.writeTextField(output, ses, "StockID", (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "StockID")) ? AppHelper.getStringValue(request, "StockID") : ""), AppHelper.translateText(ses, "Stock") + "-ID");
                AppHelper.writeTextField(output, ses, "Note", (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "Note")) ? AppHelper.getStringValue(request, "Note") : ""), AppHelper.translateText(ses, ses.getItemNotesLabel()));
                // The attribute and class pickers are drawn only when the setting equals exactly
                // 1. The result table uses the same condition for its Category and Class columns.
                if (ses.getSettingInt("UseProductsAttributes") == 1) {

                    AppHelper.writeProductAttributes(output, scriptName, ses);
                    AppHelper.writeProductClass(output, scriptName, ses);
                }

                AppHelper.writeTextField(output, ses, "Qty", (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "Qty")) ? AppHelper.getStringValue(request, "Qty") : ""), AppHelper.translateText(ses, "Qty"));
                // Option values are "", "1" and "0". The empty "Any" value is skipped by the
                // hasValue check in the result branch, so it adds no Paid filter.
                AppHelper.writeFieldGroup(output, ses, AppHelper.translateText(ses, "Paid"), "<select class=\"form-control\" name=\"Paid\" ><option value=\"\">"+AppHelper.translateText(ses, "Any")+"</option><option value=\"1\">"+AppHelper.translateText(ses, "YES")+"</option><option value=\"0\">"+AppHelper.translateText(ses, "Pending")+"</option></select>");
                // When items are auto-supplied the Supplied selector is hidden with CSS rather
                // than left out. It still submits its default empty "Any" value, so no Supplied
                // filter is applied.
                AppHelper.appendText(output, "<div style=\""+(ses.getInvoicedItemsAutoSupplied() == 1 ? "display:none;" : "")+"\">");
                AppHelper.writeFieldGroup(output, ses, AppHelper.translateText(ses, "Supplied"), "<select class=\"form-control\" name=\"Supplied\"  ><option value='' >"+AppHelper.translateText(ses, "Any")+"</option><option value='1' >"+AppHelper.translateText(ses, "YES")+"</option><option value='0'>"+AppHelper.translateText(ses, "NO")+"</option></select>");
                AppHelper.appendText(output, "</div>");
                AppHelper.writeTextField(output, ses, "UnitPrice", (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "UnitPrice")) ? AppHelper.getStringValue(request, "UnitPrice") : ""), AppHelper.translateText(ses, "Unit Price"));

                AppHelper.writePickerField(output, ses, "supplierpicker", "SupplierID", ((AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "SupplierID"))) ? AppHelper.getStringValue(request, "SupplierID") : ""), AppHelper.translateText(ses, ses.getSupplierLabel()));
                AppHelper.writePickerField(output, ses, "userpicker", "UserID", ((AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "UserID"))) ? AppHelper.getStringValue(request, "UserID") : ""), AppHelper.translateText(ses, ses.getUserLabel())+"-ID");

                // The hidden showinvaddfield=1 is what tells the result branch to add the
                // custom-field SQL clause and columns; it is emitted only when custom fields were
                // found visible.
                if (allowaf) {
                    // This closes the first column opened earlier and opens the second one, which
                    // the custom-field inputs fill.
                    AppHelper.appendText(output, "<input type='hidden' name='showinvaddfield' value='1'/></div><div class='addfieldsearchdivs col-sm-6 '>");
                    AppHelper.renderCustomFieldsForTable("invoice", 2, null, request, output, ses, conn);
                    AppHelper.appendText(output, "</div></div>");
                }
                // Closes the form; it takes the same script name so that submitting targets this
                // servlet again.
                AppHelper.appendSearchFooter(output, ses, scriptName, 4);
                break;
            }

            // The four result modes share one branch. Inside it, rpMode picks the format: 1 is an
            // HTML table, 2 XML, 3 JSON and 8 CSV.
            case 1:
            case 2:
            case 3:
            case 8: {
                // True only when the hidden field from the form equals 1; a request without it
                // gets no custom-field clause and no custom columns.
                boolean showInvAddField = AppHelper.getIntParamValue(request, "showinvaddfield") == 1;
                // The first two bounds go into the map as startDate and stopDate and the next two
                // as startTime and stopTime. All four are blanked together when the date basis is
                // "-1".
                String DateOfTime = AppHelper.startDate(request, ses);
                String DateTillTime = AppHelper.stopDate(request, ses);
                String DateOfDay = AppHelper.startDateTime(request, ses);
                String DateTillDay = AppHelper.stopDateTime(request, ses);
                // May hold one id or a comma-separated list. Which form it has decides whether it
                // is stored under LocationID or LocationIDs further down.
                String LocationID = AppHelper.locationFilter(request, ses, conn);
                // A value of 1 converts each row through its ToGCRate and groups every row under
                // currency 0; any other value keeps the rate at 1 and groups rows by their own
                // Currency column.
                int currencymode = AppHelper.getCurrencyOption(request);
                // All filter values start empty, so any parameter that is absent or empty is
                // skipped by the hasValue checks below and adds no key to the map.
                String Currency = "";
                String DateObject = "";
                String WareHouse = "";
                String WareHouseID = "";
                String CustomerID = "";
                String InvoiceID = "";
                String ProductID = "";
                String StockID = "";
                String UserID = "";
                String Note = "";
                String Qty = "";
                String UnitPrice = "";
                String Supplied = "";
                String SupplierID = "";
                String CategoryID = "";
                String ClassID = "";
                String Paid = "";
                boolean anonymousSearch = false;
                String AnonymousName = "";
                // The same default as the form: "DateTime" unless the request names another basis.
                DateObject = "DateTime";
                if (AppHelper.hasValue(AppHelper.getRequestParamValue(request, "DateObject"))) {
                    DateObject = AppHelper.getStringValue(request, "DateObject");
                }
                // "-1" means the date filter is ignored
                if (DateObject.equalsIgnoreCase("-1")) {
                    // Blanking the four bounds makes the hasValue checks below skip every date
                    // key. DateObject itself, here "-1", is still added to the map.
                    DateOfTime = "";
                    DateTillTime = "";
                    DateOfDay = "";
                    DateTillDay = "";
                }
                if (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "WareHouse"))) {
                    WareHouse = AppHelper.getStringValue(request, "WareHouse");
                }
                if (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "WareHouseID"))) {
                    WareHouseID = AppHelper.getStringValue(request, "WareHouseID");
                }
                if (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "CustomerID"))) {
                    CustomerID = AppHelper.getStringValue(request, "CustomerID");
                }
                if (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "InvoiceID"))) {
                    InvoiceID = AppHelper.getStringValue(request, "InvoiceID");
                }
                if (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "Currency"))) {
                    Currency = AppHelper.getStringValue(request, "Currency");
                }
                if (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "ProductID"))) {
                    ProductID = AppHelper.getStringValue(request, "ProductID");
                }
                if (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "StockID"))) {
                    StockID = AppHelper.getStringValue(request, "StockID");
                }
                if (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "UserID"))) {
                    UserID = AppHelper.getStringValue(request, "UserID");
                }
                if (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "Note"))) {
                    Note = AppHelper.getStringValue(request, "Note");
                }
                if (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "Qty"))) {
                    Qty = AppHelper.getStringValue(request, "Qty");
                }
                if (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "UnitPrice"))) {
                    UnitPrice = AppHelper.getStringValue(request, "UnitPrice");
                }
                if (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "Supplied"))) {
                    Supplied = AppHelper.getStringValue(request, "Supplied");
                }
                if (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "SupplierID"))) {
                    SupplierID = AppHelper.getStringValue(request, "SupplierID");
                }

                if (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "CategoryID"))) {
                    CategoryID = AppHelper.getStringValue(request, "CategoryID");
                }
                if (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "ClassID"))) {
                    ClassID = AppHelper.getStringValue(request, "ClassID");
                }
                if (AppHelper.isNonEmpty(AppHelper.getRequestParamValue(request, "Paid"))) {
                    Paid = AppHelper.getStringValue(request, "Paid");
                }
                // A walk-in name forces CustomerID to "0", replacing any customer id given, and
                // marks the query as an anonymous search. This has to run before the map is built
                // so that "0" is the customer filter that gets stored.
                if (AppHelper.hasValue(AppHelper.getRequestParamValue(request, "AnonymousName"))) {
                    AnonymousName = AppHelper.getStringValue(request, "AnonymousName");
                    CustomerID = "0";
                    anonymousSearch = true;
                }
                // Only filters with a value are put in, so a missing key in this map means that
                // column is not filtered on. The map is read by buildProductItemsDetailQuery.
                Map filtersMap = new HashMap();
                if (AppHelper.hasValue(InvoiceID)) {
                    filtersMap.put("InvoiceID", InvoiceID);
                }
                if (AppHelper.hasValue(CustomerID)) {
                    filtersMap.put("CustomerID", CustomerID);
                }
                if (AppHelper.hasValue(AnonymousName)) {   
                    filtersMap.put("AnonymousName", AnonymousName);
                }
                if (AppHelper.hasValue(Supplied)) {
                    filtersMap.put("Supplied", Supplied);
                }
                if (AppHelper.hasValue(SupplierID)) {
                    filtersMap.put("SupplierID", SupplierID);
                }         
                if (AppHelper.hasValue(LocationID)) {
                    // A comma decides the key. For example "3,7" is stored as LocationIDs, while
                    // "3" is stored as LocationID.
                    if(LocationID.contains(",")){
                        filtersMap.put("LocationIDs", LocationID);
                    }else{
                        filtersMap.put("LocationID", LocationID);
                    }
                }   
                // When the session has allowed locations, LocationIDs is set to that list, unless
                // the request already stored a list there and allInCsv accepts it against the
                // session list. A single requested id such as 4 stays under LocationID, and
                // LocationIDs still receives the session list.
                if (AppHelper.hasValue(ses.allowedLocations) && !(filtersMap.containsKey("LocationIDs") && AppHelper.allInCsv(LocationID, ses.allowedLocations))) {
                    filtersMap.put("LocationIDs", ses.allowedLocations);
                }
                if (AppHelper.hasValue(StockID)) {
                    filtersMap.put("StockID", StockID);
                }
                if (AppHelper.hasValue(UserID)) {
                    filtersMap.put("UserID", UserID);
                }
                if (AppHelper.hasValue(ProductID)) {
                    filtersMap.put("ProductID", ProductID);
                }
                if (AppHelper.hasValue(Note)) {
                    filtersMap.put("Note", Note);
                }
                if (AppHelper.hasValue(Currency)) {
                    // Stored as text, like every other value in the map.
                    filtersMap.put("Currency", Currency+"");
                }
                if (AppHelper.hasValue(Qty)) {
                    filtersMap.put("Qty", Qty);
                }
                if (AppHelper.hasValue(UnitPrice)) {
                    filtersMap.put("UnitPrice", UnitPrice);
                }
                if (AppHelper.hasValue(WareHouse)) {
                    filtersMap.put("WareHouse", WareHouse);
                }
                if (AppHelper.hasValue(WareHouseID)) {
                    filtersMap.put("WareHouseID", WareHouseID);
                }
                if (AppHelper.hasValue(DateOfTime)) {
                    filtersMap.put("startDate", DateOfTime);
                }
                if (AppHelper.hasValue(DateTillTime)) {
                    filtersMap.put("stopDate", DateTillTime);
                }
                // DateObject is never empty at this point, because it defaults to "DateTime", so
                // this key is always present, even when it is "-1".
                if (AppHelper.hasValue(DateObject)) {
                    filtersMap.put("DateObject", DateObject);
                }
                if (AppHelper.hasValue(DateOfDay)) {
                    filtersMap.put("startTime", DateOfDay);
                }
                if (AppHelper.hasValue(DateTillDay)) {
                    filtersMap.put("stopTime", DateTillDay);
                }
                if (AppHelper.hasValue(CategoryID)) {
                    filtersMap.put("CategoryID", CategoryID);
                }
                if (AppHelper.hasValue(ClassID)) {
                    filtersMap.put("ClassID", ClassID);
                }
                if (AppHelper.hasValue(Paid)) {
                    filtersMap.put("Paid", Paid);
                }
                // Without permission 244 only the current user's items are listed
                if (!ses.hasPermission(244)) {
                    // This overwrites any UserID stored from the request a few lines earlier, so
                    // it must stay after that step. Moving it earlier would let the request's
                    // UserID replace the current user's id.
                    filtersMap.put("UserID", ses.getUserId() + "");
                }
                int lastupdate = AppHelper.getIntParam(request, "LastUpdate");
                // The LastUpdate key is added only for positive values, so an absent parameter or
                // a zero adds no filter.
                if (lastupdate > 0) {
                    filtersMap.put("LastUpdate", lastupdate + "");
                }
                // The pager supplies the prefix right after SELECT, the limit clause at the end,
                // and the inputs for totals and page navigation.
                QueryInfo pager = AppHelper.createPager(request, ses);
                String query = null;
                if (showInvAddField) {
                    // The first flag matches showInvAddField, and the custom-field clause is
                    // appended right after the base query. Both come before ORDER BY and LIMIT,
                    // which SQL requires to come last.
                    query = "SELECT " + pager.selectHint() + DefaultReport.buildProductItemsDetailQuery(true, true, anonymousSearch, del, filtersMap, ses);
                    query += AppHelper.buildCustomFieldClause("invoice", 4, null, request, output, ses, conn);
                } else {
                    query = "SELECT " + pager.selectHint() + DefaultReport.buildProductItemsDetailQuery(false, true, anonymousSearch, del, filtersMap, ses);
                }
                // Sorting by ID keeps the order of rows the same from one page to the next, so the
                // limit clause cuts consistent pages.
                query += " order by `ID` asc";
                
                query += " " + pager.limitClause;
                // The single result set is read once in the loop below; all four formats are
                // produced from this one pass.
                ResultSetWrapper rs = conn.query(query);
                // n counts the rows read. It supplies the serial number of each record, decides
                // whether a JSON record needs a leading comma, and gives the record total.
                int sv = 0, n = 0;
                boolean customersCanGetDiscounts = ses.hasPermission(149);
                // showSupplied is read both by the HTML header and by each HTML row, so the
                // Supplied column appears or disappears in both together.
                boolean showSupplied = true;
                if (ses.getInvoicedItemsAutoSupplied() == 1) {
                    showSupplied = false;
                }
                // Receives the full query text, including the ORDER BY and LIMIT appended above.
                AppHelper.computeTotals(ses, conn, pager, query);
                String[] k = null;
                String[] t = null;
                boolean allowaf = false;
                // Custom columns are checked only when the form asked for them; otherwise allowaf
                // stays false and k and t stay null.
                if (showInvAddField) {
                    allowaf = AppHelper.hasVisibleCustomFields("invoice", 55, null, request, output, ses, conn);
                }

                // The order of the header cells must match the order of the cells in each HTML row
                // below. Each optional column (Supplied, Discount with %, Category with Class) is
                // gated by the same condition in both places.
                if (rpMode == 1) {
                    AppHelper.appendText(output, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\" >" + AppHelper.translateText(ses, ses.getInvoiceLabel())+" ID" + "</th>"
                            + "<th st=\"0\">" + AppHelper.translateText(ses, ses.getCustomerLabel()) + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translateText(ses, "Date/Time") + "</th>"
                            + ((showSupplied == true) ? ("<th title=\"" + AppHelper.translateText(ses, "Supplied") + "\" st=\"0\" >" + AppHelper.translateText(ses, "Sup") + "</th>") : "")
                            + "<th title=\"" + AppHelper.translateText(ses, "Paid") + "\" st=\"0\">PD</th>"
                    + "<th st=\"0\">" + AppHelper.translateText(ses, "Name") + "</th>"
                            + "<th st=\"0\">" + (ses.getItemNotesLabel()) + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\" >" + AppHelper.translateText(ses, "Qty") + "</th>"
                             + ((ses.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ?("<th class=\"aggregateable\" st=\"2\">" + AppHelper.translateText(ses, "Discount") + "</th>"+ "<th st=\"1\">%</th>"):"")
                            + "<th st=\"2\">" + AppHelper.translateText(ses, "Unit Price") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\" >" + AppHelper.translateText(ses, "Amount") + "</th>"
                            + "<th st=\"1\">" + AppHelper.translateText(ses, "Stock") + " ID"+"</th>"
                    + "<th title=\""+AppHelper.translateText(ses, ses.getProductLabel()) + " ID"+"\" st=\"1\">" + "PID" + "</th>"
                    + "<th  st=\"0\">" + AppHelper.translateText(ses, ses.getWareHouseLabel()) + "</th>"
                    + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translateText(ses, "Date/Time Written") + "</th>" 
                            + "<th title=\""+AppHelper.translateText(ses, "Written By") + "\" st=\"1\" >" + "UID" + "</th>"
                            +((ses.getSettingInt("UseProductsAttributes") == 1) ? ("<th st=\"0\">" + AppHelper.translateText(ses, ses.getItemCategoryLabel()) + "</th>"+"<th st=\"0\">" + AppHelper.translateText(ses, ses.getItemClassLabel()) + "</th> \n"):"")
                    + "<th title=\""+AppHelper.translateText(ses, ses.getSupplierLabel()) + " ID"+"\" st=\"0\">" + "SID" + "</th>"
                            + (""));
                    if (allowaf) {
                        // Row 0 of the returned array becomes k and row 1 becomes t. Both are
                        // later passed to writeResultColumns for each row, so they must be set
                        // before the loop.
                        String[][] headers = AppHelper.customFieldHeaders("invoice", 52, null, request, output, ses, conn);
                        k = headers[0];
                        t = headers[1];
                    }
                    AppHelper.appendText(output, "</tr></thead><tbody>");
                } else if (rpMode == 2) {
                    // Opens the XML root element, which is closed only after the per-currency
                    // totals.
                    AppHelper.appendText(output, "<data>" + AppHelper.buildPageNavXml(ses,conn,pager,query));
                } else if (rpMode == 3) {
                    // Opens the JSON object and its records array. The array is closed after the
                    // rows, then the sums are added as more properties, and the object is closed
                    // last.
                    AppHelper.appendText(output, "{\"status\":\"1\""+AppHelper.buildPageNavJson(ses,conn,pager,query) + ",\"records\":[");
                } else if (rpMode == 8) {
                    // The order of the CSV header names matches the order of the fields written
                    // for each row in mode 8.
                    AppHelper.appendText(output, "SN,ID,CustomerID,Supplied,Paid,CustomerName,InvoiceID,StockID,DateTime,DateTimeWritten,ProductID,Measure,Note,Product,Qty,WareHouse,UserID,UserStaffName,CategoryID,ClassID,Category,Class,SupplierID,Currency,Discount,UnitPrice,UnitPriceE,UnitPriceA,Amount");
                    AppHelper.appendText(output, "\n");
                }
                // One CurrencyTotals per distinct currency id. Slot 1 holds quantity, slot 2
                // amount and slot 3 discount; they are read back by number in the totals loop.
                Map<Integer, CurrencyTotals> mapCurrencies = new HashMap<>();
                while (rs.next()) {
                    if (sv == 1) {
                        sv = 0;
                    } else {
                        sv = 1;
                    }
                    n++;                     

                    // For example, in mode 1 a row with ToGCRate 0.5 is grouped under currency 0
                    // and its money values are halved; in any other mode curr is the row's
                    // Currency and the rate stays 1. Quantities are never multiplied by the rate.
                    int curr = 0;
                    float currrate = 1;
                    switch (currencymode) {
                        case 1:
                            currrate = rs.getRoundedFloat("ToGCRate");
                            break;
                        default:
                            curr = rs.getInt("Currency");
                            break;
                    }
                    // A CurrencyTotals is created the first time each currency id is seen, so each
                    // map entry always has at least one row added to it.
                    CurrencyTotals dtableAmountsCurrencyTotals = mapCurrencies.get(curr);
                    if (dtableAmountsCurrencyTotals == null) {
                        dtableAmountsCurrencyTotals = new CurrencyTotals(curr);
                        mapCurrencies.put(curr, dtableAmountsCurrencyTotals);
                    }
                    // Totals
                    dtableAmountsCurrencyTotals.add(1, rs.getRoundedDouble("Qty"));
                    // The amount sum uses the Amount column times the rate, while the Amount shown
                    // for each row is computed from UnitPriceE times Qty times the rate.
                    dtableAmountsCurrencyTotals.add(2, (rs.getRoundedDouble("Amount") * currrate));
                    // The discount is stored per unit, so it is multiplied by Qty. For example, an
                    // ItemDiscount of 2 with a Qty of 3 at rate 1 adds 6.
                    dtableAmountsCurrencyTotals.add(3, ((rs.getRoundedDouble("ItemDiscount") * rs.getRoundedDouble("Qty"))*currrate));
                    // A new counter starting at 1 is made for each row and handed to the quantity
                    // formatter; its value after that call scales the HTML unit price.
                    IntCounter displayUnits = new IntCounter(1);

                    // QtyR is used only in the HTML row; XML, JSON and CSV format Qty themselves.
                    String QtyR = AppHelper.formatQuantityRecorded(rs.getRoundedDouble("Qty"), rs.getString("Measure"), rs.getString("MeasureC"), displayUnits);
                    if (rpMode == 1) {
                        // Customer id 0 is shown as plain text with the merged name, and any other
                        // id as a link. The Amount cell is UnitPriceE × Qty × rate, for example
                        // 2.5 × 4 × 1 = 10, and the Unit Price cell is UnitPriceE × rate × the
                        // display-unit counter.
                        AppHelper.appendText(output, "<tr><td>"
                                + "<a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + rs.getString("InvoiceID") + "&rto=1&del=" + (del ? "1" : "") + "','Print " + ses.getInvoiceLabel() + ":" + rs.getString("InvoiceID") + "')\" title=\"View Details/Print  ID:" + rs.getString("InvoiceID") + "\">"
                                + ("") + rs.getString("InvoiceID") + "</a></td>"
                                + "<td>" + (rs.getInt("CustomerID") == 0 ? (rs.getString("CustomerID") + " : " + AppHelper.escapeXml(rs.getString("CustomerNameMerged"))) : ("<a href=\"Cust_Details.jsp" + "?_durl=1&ID=" + rs.getString("CustomerID") + "\" title=\"" + AppHelper.translateText(ses, "Details of")  + " " + AppHelper.translateText(ses, ses.getCustomerLabel()) + " with ID:" + rs.getString("CustomerID") + "\">" + AppHelper.escapeXml(rs.getString("CustomerNameMerged")) + "</a>")) + "</td>"
                                + "<td>" + AppHelper.formatDateWithOffset(ses.timeZoneOffset, ses.getDateFormat(), (rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "</td>"
                                + (showSupplied == true ? "<td>" + ((rs.getInt("Supplied") == 1) ? ("<i class=\"taskicon green fa fa-check \" title=\"Supplied\" alt=\"1\"/>") : ("<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"0\"/>")) + "</td>" : "")
                                + "<td>" + ((rs.getInt("Paid") == 1) ? ("<i class=\"taskicon green fa fa-check \" title=\"Yes\"  alt=\"Yes\"/>") :("<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"No\"/>")) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rs.getString("Product")) + "</td>\t\n"
                                + "<td>" + AppHelper.escapeXml(rs.getString("Note")) + "</td>\t\n"
                                + "<td>" + QtyR + "</td>"
                                + ((ses.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ? ("<td>" +AppHelper.formatAmountWithCurrency((rs.getRoundedDouble("ItemDiscount") * rs.getRoundedDouble("Qty")*currrate),ses.getCurrencyHtmlEntityAt(curr)) + "</td>"+ "<td>" + AppHelper.formatDecimal(rs.getDouble("DPercent")) + "</td>"):"")
                                + "<td>" +AppHelper.formatAmountWithCurrency((rs.getRoundedDouble("UnitPriceE") * currrate*displayUnits.getValue()),ses.getCurrencyHtmlEntityAt(curr)) + "</td>"
                                + "<td>" +AppHelper.formatAmountWithCurrency((rs.getRoundedDouble("UnitPriceE") * rs.getRoundedDouble("Qty")*currrate),ses.getCurrencyHtmlEntityAt(curr)) + "</td>"
                                + "<td>" + ("<a href=\"StockCard.jsp" + "?_durl=1&ID=" + rs.getString("StockID") + "\" title=\"View Stock Card/History\">" + ("") + rs.getString("StockID") + "" + "</a>") + "</td>"
                                + "<td>" + "<a href=\"Prod_ViewDetails.jsp" + "?_durl=1&ID=" + rs.getString("ProductID") + "\" title=\"Details of Product with ID:" + rs.getString("ProductID") + "\">" + ("") + rs.getString("ProductID") + "" + "</a>" + "</td>"
                                + "<td>"  +AppHelper.escapeXml(rs.getString("WareHouse"))
                                + "</td>"
                                + "<td>" + AppHelper.formatDateWithOffset(ses.timeZoneOffset, ses.getDateFormat(), (rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_"))) + "</td>"
                                + "<td>" + rs.getString("UserID") + " : " + AppHelper.escapeXml(ses.getUserFirstName(rs.getInt("UserID"))) + "</td>"
                                +(ses.getSettingInt("UseProductsAttributes") == 1 ? ("<td>" + AppHelper.escapeXml(rs.getString("Category")) + "</td>"+ "<td>" + AppHelper.escapeXml(rs.getString("Class")) + "</td>"):"")
                                + "<td><a  href=\"Supp_Details.jsp" + "?_durl=1&ID=" + rs.getString("SupplierID") + "\" title=\"Details of " + ses.getSupplierLabel() + " with ID:" + rs.getString("SupplierID") + "\">" + ("") + rs.getString("SupplierID") + "" + "</a>" + "</td>\t"
                                + "");

                        if (allowaf) {
                            // Custom values follow the fixed cells, in the same position as their
                            // headers, using the k and t arrays filled when the header was
                            // written.
                            AppHelper.writeResultColumns(ses, output, rpMode, rs, k, t);
                        }
                        AppHelper.appendText(output, "</tr>");
                    }
                    if (rpMode == 2) {
                        // One self-closing Result element per row; text fields pass through
                        // escapeXml. Discount, UnitPrice and Amount use the same rate arithmetic
                        // as the HTML row, with two decimals.
                        AppHelper.appendText(output, "<Result "
                                + "SN=\"" + n + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "Supplied=\"" + rs.getInt("Supplied") + "\" "
                                + "Paid=\"" + rs.getInt("Paid") + "\" "
                                + "CustomerID=\"" + rs.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + AppHelper.escapeXml(rs.getString("CustomerNameMerged")) + "\" "
                                + "InvoiceID=\"" + rs.getString("InvoiceID") + "\" "
                                + "StockID=\"" + rs.getString("StockID") + "\" "
                                + "DateTime=\"" + AppHelper.formatDateWithOffset(ses.timeZoneOffset, ses.getDateFormat(), (rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "\" "
                                + "DateTimeWritten=\"" + AppHelper.formatDateWithOffset(ses.timeZoneOffset, ses.getDateFormat(), (rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_"))) + "\" "
                                + "ProductID=\"" + rs.getString("ProductID") + "\" "+ "Measure=\" "+ rs.getString("Measure") + "\" "
                                + "Note=\"" + AppHelper.escapeXml(rs.getString("Note")) + "\" "
                                + "Product=\"" + AppHelper.escapeXml(rs.getString("Product")) + "\" "
                                + "Qty=\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("Qty"),2) + "\" "
                                + "WareHouse=\"" + AppHelper.escapeXml(rs.getString("WareHouse")) + "\" "
                                + "UserID=\"" + rs.getString("UserID") + "\" "
                                + "UserStaffName=\"" +  AppHelper.escapeXml(ses.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + "CategoryID=\"" + rs.getString("CategoryID") + "\" "
                                + "ClassID=\"" + rs.getString("ClassID") + "\" "
                                + "Category=\"" + AppHelper.escapeXml(rs.getString("Category")) + "\" "
                                + "Class=\"" + AppHelper.escapeXml(rs.getString("Class")) + "\" "
                                + "SupplierID=\"" + rs.getString("SupplierID") + "\" " 
                                + "Currency=\"" + "" + ses.getCurrencyHtmlEntityAt(curr) + " \" \n"
                                + "Discount=\"" + AppHelper.formatAmountDigits((rs.getRoundedDouble("ItemDiscount") * rs.getRoundedDouble("Qty")*currrate),2)+ "\" "
                                + "UnitPrice=\"" +AppHelper.formatAmountDigits((rs.getRoundedDouble("UnitPrice")*currrate),2)+"\" "
                                + "UnitPriceE=\"" +AppHelper.formatAmountDigits((rs.getRoundedDouble("UnitPriceE")*currrate),2)+"\" "
                                + "UnitPriceA=\"" +AppHelper.formatAmountDigits((rs.getRoundedDouble("UnitPriceA")*currrate),2)+"\" "
                                + "Amount=\"" + AppHelper.formatAmountDigits((rs.getRoundedDouble("UnitPriceE") * rs.getRoundedDouble("Qty")*currrate),2)+ "\" "
                                + "/>" + "\t");
                    }
                    if (rpMode == 3) {
                        // The comma goes before a record only when n is above 1, so the first
                        // record opens the array without one and the output stays valid JSON.
                        AppHelper.appendText(output,(n==1?"":",")+"{"
                                + "\"SN\":\"" + n + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"CustomerID\":\"" + rs.getString("CustomerID") + "\" "
                                + ",\"Supplied\":\"" + rs.getInt("Supplied") + "\" "
                                + ",\"Paid\":\"" + rs.getInt("Paid") + "\" "
                                + ",\"CustomerName\":\"" + AppHelper.escapeJson(rs.getString("CustomerNameMerged")) + "\" "
                                + ",\"InvoiceID\":\"" + rs.getString("InvoiceID") + "\" "
                                + ",\"StockID\":\"" + rs.getString("StockID") + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateWithOffset(ses.timeZoneOffset, ses.getDateFormat(), (rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "\" "
                                + ",\"DateTimeWritten\":\"" + AppHelper.formatDateWithOffset(ses.timeZoneOffset, ses.getDateFormat(), (rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_"))) + "\" "
                                + ",\"ProductID\":\"" + rs.getString("ProductID") + "\" "+ ",\"Measure\":\" "+ rs.getString("Measure") + "\" "
                                + ",\"Note\":\"" + AppHelper.escapeJson(rs.getString("Note")) + "\" "
                                + ",\"Product\":\"" + AppHelper.escapeJson(rs.getString("Product")) + "\" "
                                + ",\"Qty\":\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("Qty"),2) + "\" "
                                + ",\"WareHouse\":\"" + AppHelper.escapeJson(rs.getString("WareHouse")) + "\" "
                                + ",\"UserID\":\"" + rs.getString("UserID") + "\" "
                                + ",\"UserStaffName\":\"" +  AppHelper.escapeJson(ses.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + ",\"CategoryID\":\"" + rs.getString("CategoryID") + "\" "
                                + ",\"ClassID\":\"" + rs.getString("ClassID") + "\" "
                                + ",\"Category\":\"" + AppHelper.escapeJson(rs.getString("Category")) + "\" "
                                + ",\"Class\":\"" + AppHelper.escapeJson(rs.getString("Class")) + "\" "
                                + ",\"SupplierID\":\"" + rs.getString("SupplierID") + "\" "
                                + ",\"Currency\":\"" + "" + ses.getCurrencyHtmlEntityAt(curr) + " \" \n"
                                + ",\"Discount\":\"" +AppHelper.formatAmountDigits((rs.getRoundedDouble("ItemDiscount") * rs.getRoundedDouble("Qty")*currrate),2) + "\" "
                                + ",\"UnitPrice\":\"" + AppHelper.formatAmountDigits((rs.getRoundedDouble("UnitPrice")*currrate),2)+"\" "
                                + ",\"UnitPriceE\":\"" +AppHelper.formatAmountDigits((rs.getRoundedDouble("UnitPriceE")*currrate),2)+"\" "
                                + ",\"UnitPriceA\":\"" +AppHelper.formatAmountDigits((rs.getRoundedDouble("UnitPriceA")*currrate),2)+"\" "
                                + ",\"Amount\":\"" + AppHelper.formatAmountDigits((rs.getRoundedDouble("UnitPriceE") * rs.getRoundedDouble("Qty")*currrate),2) + "\" "
                                + "}\t");
                    }
                    if (rpMode == 8) {
                        // One CSV line per row, in the header's order. Text fields pass through
                        // escapeCsv and numbers through formatNumberValue.
                        AppHelper.appendText(output, ""
                                + n + ","
                                + rs.getString("ID") + ","
                                + rs.getString("CustomerID") + ","
                                + rs.getInt("Supplied") + ","
                                + rs.getInt("Paid") + ","
                                + AppHelper.escapeCsv(rs.getString("CustomerNameMerged")) + ","
                                + rs.getString("InvoiceID") + ","
                                + rs.getString("StockID") + ","
                                + AppHelper.formatDateWithOffset(ses.timeZoneOffset, ses.getDateFormat(), (rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + ","
                                + AppHelper.formatDateWithOffset(ses.timeZoneOffset, ses.getDateFormat(), (rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_"))) + ","
                                + rs.getString("ProductID") + ","
                                + rs.getString("Measure") + ","
                                + AppHelper.escapeCsv(rs.getString("Note")) + ","
                                + AppHelper.escapeCsv(rs.getString("Product")) + ","
                                + (AppHelper.formatNumberValue(rs.getRoundedDouble("Qty"))) + ","
                                + AppHelper.escapeCsv(rs.getString("WareHouse")) + ","
                                + rs.getString("UserID") + ","
                                + AppHelper.escapeCsv(ses.getUserFirstName(rs.getInt("UserID"))) + ","
                                + rs.getString("CategoryID") + ","
                                + rs.getString("ClassID") + ","
                                + AppHelper.escapeCsv(rs.getString("Category")) + ","
                                + AppHelper.escapeCsv(rs.getString("Class")) + ","
                                + rs.getString("SupplierID") + ","
                                + ses.getCurrencyHtmlEntityAt(curr) + ","
                                + (AppHelper.formatNumberValue((rs.getRoundedDouble("ItemDiscount") * rs.getRoundedDouble("Qty")*currrate))) + ","
                                + (AppHelper.formatNumberValue((rs.getRoundedDouble("UnitPrice")*currrate))) + ","
                                + (AppHelper.formatNumberValue((rs.getRoundedDouble("UnitPriceE")*currrate))) + ","
                                + (AppHelper.formatNumberValue((rs.getRoundedDouble("UnitPriceA")*currrate))) + ","
                                + (AppHelper.formatNumberValue((rs.getRoundedDouble("UnitPriceE") * rs.getRoundedDouble("Qty")*currrate))) + "\n"
                        );
                    }
                }
                // Runs after the loop over the result set has finished.
                rs.refreshRows();
                if (rpMode == 1) {
                    AppHelper.appendText(output, "</tbody></table></div>");
                    // The page selector and the record count follow the table. The count is n, the
                    // number of rows on this page.
                    AppHelper.appendText(output, AppHelper.pageSelectDefault(ses,conn, pager, query));
                    AppHelper.appendText(output, AppHelper.pagerTotalsHtml(ses, pager, AppHelper.translateText(ses, "Total") + " " + AppHelper.translateText(ses, "Records"), AppHelper.formatDecimal(n)));
                }
                if (rpMode == 2) {
                    // The XML totals start with the record count, and the per-currency Totals
                    // elements follow it inside the same data element.
                    AppHelper.appendText(output, "<Totals "
                            + "Currency=\"\" "
                            + "Name=\"Total Records\" "
                            + "Value=\"" + AppHelper.formatDecimal(n) + "\"/>");
                }
                if (rpMode == 3) {
                    // Closes the records array and adds recordcount, but leaves the object open so
                    // the per-currency sums can be added as properties.
                    AppHelper.appendText(output, "],\"recordcount\":\"" + n + "\" ");
                }
                if (rpMode == 8) {
                    // The CSV footer and page navigation are written only when headlessMode is
                    // false, so headless output ends after the last data line.
                    if (ses.headlessMode == false) {
                        AppHelper.appendText(output, "\nRecordCount:,"+ n + "\n");
                        AppHelper.appendText(output,AppHelper.buildPageNavCsv(ses,conn,pager,query));
                    }
                }
                // Writes one group of sums per currency seen. HashMap gives no fixed order, so
                // with several currencies their order in the output can vary.
                mapCurrencies.forEach((currID, gcamObj) -> {
                    if (rpMode == 1) {
                        // The quantity sum has no currency symbol; the amount and discount sums
                        // carry the symbol for their currency id.
                        AppHelper.appendText(output, AppHelper.totalsHtml(ses, AppHelper.translateText(ses, "Sum (Qty)"), AppHelper.formatAmountDigits(gcamObj.getAmount(1),2)));
                        AppHelper.appendText(output, AppHelper.totalsHtml(ses, AppHelper.translateText(ses, "Sum (Amount)"),  (AppHelper.formatAmountWithCurrency((gcamObj.getAmount(2)),ses.getCurrencyHtmlEntityAt(gcamObj.getCurrencyId())))));
                       
                       if (ses.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                        AppHelper.appendText(output, AppHelper.totalsHtml(ses, AppHelper.translateText(ses, "Sum (Discount)"), (AppHelper.formatAmountWithCurrency((gcamObj.getAmount(3)),ses.getCurrencyHtmlEntityAt(gcamObj.getCurrencyId())))));
                        } 
                    }
                    if (rpMode == 2) {
                        AppHelper.appendText(output, "<Totals   "
                                + " Name=\"Sum (" + "Qty" + ")\""
                                + " Value=\"" + AppHelper.formatAmountDigits(gcamObj.getAmount(1),2) + "\"" + " />"
                                + "<Totals    Name=\"Sum (" + "Amount" + ")\" " +" Currency=\"" + ses.getCurrencyHtmlEntityAt(gcamObj.getCurrencyId()) + " \""
                                + " Value=\"" + AppHelper.formatAmountDigits(gcamObj.getAmount(2),2) + "\"/> \n");
                        
                        if (ses.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                     AppHelper.appendText(output,"<Totals    Name=\"Sum (" + "Discount" + ")\"  Currency=\"" + ses.getCurrencyHtmlEntityAt(gcamObj.getCurrencyId()) + " \""
                                + " Value=\"" + AppHelper.formatAmountDigits(gcamObj.getAmount(3),2) + "\"/> \n"); 
                     }
                    }
                    if (rpMode == 3) {
                        // Keys carry the currency id as a suffix, for example Sum_Qty_0 and
                        // Sum_Amount_0 when mode 1 grouped every row under 0. This keeps the keys
                        // distinct when several currencies are present.
                        AppHelper.appendText(output, ",\"Sum_Qty_" + gcamObj.getCurrencyId() + "\":\"" + AppHelper.formatAmountDigits(gcamObj.getAmount(1),2) + "\" "
                                + ",\"Sum_Amount_" + gcamObj.getCurrencyId() + "\":\"" + (AppHelper.formatAmountWithCurrency((gcamObj.getAmount(2)),ses.getCurrencyHtmlEntityAt(gcamObj.getCurrencyId()))) + "\" ");
                        if (ses.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            AppHelper.appendText(output,",\"Sum_Discount_" + gcamObj.getCurrencyId() + "\":\"" + AppHelper.formatAmountWithCurrency(gcamObj.getAmount(3),ses.getCurrencyHtmlEntityAt(gcamObj.getCurrencyId())) + "\" ");
                        }
                    }
                    if (rpMode == 8) {
                        if (ses.headlessMode == false) {
                            // Each sum takes its own line with the value in quotes, so a formatted
                            // amount that holds a comma stays in one CSV field.
                            AppHelper.appendText(output, "Sum_Qty_" + gcamObj.getCurrencyId() + ":,\"" + AppHelper.formatAmountDigits(gcamObj.getAmount(1),2) + "\"\n"
                                    + "Sum_Amount_" + gcamObj.getCurrencyId() + ":,\"" + (AppHelper.formatAmountWithCurrency((gcamObj.getAmount(2)),ses.getCurrencyHtmlEntityAt(gcamObj.getCurrencyId()))) + "\"\n");
                            if (ses.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                                AppHelper.appendText(output,"Sum_Discount_" + gcamObj.getCurrencyId() + ":,\"" + AppHelper.formatAmountWithCurrency(gcamObj.getAmount(3),ses.getCurrencyHtmlEntityAt(gcamObj.getCurrencyId())) + "\"\n");
                            }
                        }
                    }
                    // Each CurrencyTotals has finish called once, after its values have been
                    // written.
                    gcamObj.finish();
                    gcamObj = null;
                });
                // The map is emptied after the loop, once every currency group has been written.
                mapCurrencies.clear();
                if (rpMode == 2) {
                    // Closes the root element opened before the rows, after the per-currency
                    // Totals.
                    AppHelper.appendText(output, "</data>");
                }
                if (rpMode == 3) {
                    // Closes the top-level JSON object, after the recordcount and the per-currency
                    // sum properties.
                    AppHelper.appendText(output, "}");
                }
                break;
            }
            case 4:
            // Modes 4 and 5 add nothing, so writeOutput receives an empty buffer along with that
            // mode number.
            case 5: {
                break;
            }
        }

        // "DELETED" is inserted only when del is set. For example, a deleted-mode request gets a
        // title made of " View", "DELETED" and "Sold Products", each translated.
        String title = AppHelper.translateText(ses, " View") + " " + (del ? " " + AppHelper.translateText(ses, "DELETED") + " " : "") + " " + AppHelper.translateText(ses, "Sold Products");

        // The single exit for every mode. It receives the buffer and rpMode and sends the
        // response.
        AppHelper.writeOutput(request, response, conn, ses, title, output, rpMode);
    }



}
