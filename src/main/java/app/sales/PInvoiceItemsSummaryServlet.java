/*
 * Builds a per-product summary of sales invoice items, or the filter form that requests it. The
 * "rpMode" parameter picks the branch. Modes 1, 2, 3 and 8 turn request parameters into a filter
 * map, hand it to DefaultReport.productItemsSql for the query tail, and run one aggregate SELECT
 * grouped by product. The rows are then written as an HTML table, XML, JSON or CSV into a single
 * StringBuilder. Modes 4 and 5 write nothing, and any other value writes the filter form into the
 * same builder. Every branch ends in one writeOutput call, which receives the builder and the
 * mode.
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

import java.util.HashMap;
import java.util.Map;

/**
 * Both URL patterns, with and without the .jsp suffix, map to this one servlet.
 */
@WebServlet(name = "Sales_PInvoiceViewItems_Pro_Summary", urlPatterns = {"/Sales_PInvoiceViewItems_Pro_Summary", "/Sales_PInvoiceViewItems_Pro_Summary.jsp"})
public class PInvoiceItemsSummaryServlet extends BaseServlet {

    // Entry point for every request; the session check and the module access check run before any
    // parameter is read or any query is built.
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse res, DbConnector dbConnector, SessionSettings session) {

        AppHelper.checkSession(req, res, session, dbConnector);
        AppHelper.checkModuleAccess(req, session, dbConnector, "15", true);
        String scriptName = AppHelper.getScriptName(req);
        String remark = "";
        String sql = "";
        StringBuilder o = new StringBuilder();
        // The switch below covers 1, 2, 3, 8, 4 and 5 explicitly, so any other value, such as 0,
        // falls to the default case and renders the filter form.
        int outputType = AppHelper.getIntParam(req, "rpMode");
        switch (outputType) {
            case 1: // HTML
            case 2: // XML
            case 3: // JSON
            case 8: { // CSV
                //generate results - Detect parameters
                String MyStartDate = AppHelper.startDate(req, session);
                String MyStopDate = AppHelper.stopDate(req, session);
                String MyStartTime = AppHelper.startDateTime(req, session);
                String MyStopTime = AppHelper.stopDateTime(req, session);
                String MyLocationID = AppHelper.locationFilter(req, session, dbConnector);
                String MyWareHouse = "";
                String MyWareHouseID = "";
                String MyCustomerID = "";
                String MyAnonymousName = "";
                String MyPInvoiceID = "";
                String MyProductID = "";
                String MyStockID = "";
                String MyUserID = "";
                String MyNote = "";
                String MyQty = "";
                String MyUnitPrice = "";
                // The date basis defaults to "DateTime", which is also the value the form's first
                // radio button sends.
                String MyDateObject = "DateTime";
                String MySupplied = "";
                String MySupplierID = "";
                String MyCategoryID = "";
                String MyClassID = "";
                String MyPaid = "";
                int MyGroupBy = 0;

                boolean anonymousSales = false;
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(req, "DateObject"))) {
                    MyDateObject = AppHelper.getRawParam(req, "DateObject");
                }
                // The form's "None/Ignore Date" radio sends "-1". In that case all four date
                // bounds are blanked, so startDate, stopDate, startTime and stopTime are left out
                // of the filter map below, while DateObject "-1" itself is still passed on.
                if (MyDateObject.equalsIgnoreCase("-1")) {
                    MyStartDate = "";
                    MyStopDate = "";//no dates
                    MyStartTime = "";
                    MyStopTime = "";
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "WareHouse"))) {
                    MyWareHouse = AppHelper.getRawParam(req, "WareHouse");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "WareHouseID"))) {
                    MyWareHouseID = AppHelper.getRawParam(req, "WareHouseID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "CustomerID"))) {
                    MyCustomerID = AppHelper.getRawParam(req, "CustomerID");
                }

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "PInvoiceID"))) {
                    MyPInvoiceID = AppHelper.getRawParam(req, "PInvoiceID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "ProductID"))) {
                    MyProductID = AppHelper.getRawParam(req, "ProductID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "StockID"))) {
                    MyStockID = AppHelper.getRawParam(req, "StockID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "UserID"))) {
                    MyUserID = AppHelper.getRawParam(req, "UserID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Note"))) {
                    MyNote = AppHelper.getRawParam(req, "Note");
                }

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Qty"))) {
                    MyQty = AppHelper.getRawParam(req, "Qty");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "UnitPrice"))) {
                    MyUnitPrice = AppHelper.getRawParam(req, "UnitPrice");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Supplied"))) {
                    MySupplied = AppHelper.getRawParam(req, "Supplied");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "SupplierID"))) {
                    MySupplierID = AppHelper.getRawParam(req, "SupplierID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "CategoryID"))) {
                    MyCategoryID = AppHelper.getRawParam(req, "CategoryID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "ClassID"))) {
                    MyClassID = AppHelper.getRawParam(req, "ClassID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Paid"))) {
                    MyPaid = AppHelper.getRawParam(req, "Paid");
                }
                // 1 adds the category columns to the query and 2 adds the class columns; 0 means
                // no grouping.
                MyGroupBy = AppHelper.getAbsIntParam(req, "GroupBy");
                String MyAnonymousSales = "";
                //a walk-in name searches sales without a customer: MyCustomerID = 0
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(req, "AnonymousName"))) {
                    MyAnonymousName = AppHelper.getRawParam(req, "AnonymousName");
                    // A walk-in name replaces any CustomerID from the request with "0", and
                    // anonymousSales is passed as the second argument to productItemsSql.
                    MyCustomerID = "0";
                    anonymousSales = true;
                }

                // Only non-blank filters become keys, so the SQL builder sees an absent key rather
                // than an empty value for each unused filter.
                Map<String, String> rParms = new HashMap<String, String>();
                if (AppHelper.isNotBlank(MyPInvoiceID)) {
                    rParms.put("PInvoiceID", MyPInvoiceID);
                }
                if (AppHelper.isNotBlank(MyCustomerID)) {
                    rParms.put("CustomerID", MyCustomerID);
                }
                if (AppHelper.isNotBlank(MyAnonymousName)) {
                    rParms.put("AnonymousName", MyAnonymousName);
                }
                if (AppHelper.isNotBlank(MySupplied)) {
                    rParms.put("Supplied", MySupplied);
                }
                if (AppHelper.isNotBlank(MySupplierID)) {
                    rParms.put("SupplierID", MySupplierID);
                }
                if (AppHelper.isNotBlank(MyLocationID)) {
                    // A comma means several location ids were chosen, and they go under
                    // LocationIDs; a single id goes under LocationID.
                    if (MyLocationID.contains(",")) //multiple
                    {
                        rParms.put("LocationIDs", MyLocationID);
                    } else {
                        rParms.put("LocationID", MyLocationID);
                    }
                }
                // When the session has allowedLocations, LocationIDs is replaced by that list
                // unless the request itself supplied a LocationIDs list that passes allInCsv
                // against it. For example, with a single requested location "2", only LocationID
                // was set, so containsKey fails and LocationIDs becomes the session list while
                // LocationID "2" also stays in the map.
                if (AppHelper.isNotBlank(session.allowedLocations) && !(rParms.containsKey("LocationIDs") && AppHelper.allInCsv(MyLocationID, session.allowedLocations))) {
                    rParms.put("LocationIDs", session.allowedLocations);
                }
                if (AppHelper.isNotBlank(MyStockID)) {
                    rParms.put("StockID", MyStockID);
                }
                if (AppHelper.isNotBlank(MyUserID)) {
                    rParms.put("UserID", MyUserID);
                }
                if (AppHelper.isNotBlank(MyProductID)) {
                    rParms.put("ProductID", MyProductID);
                }
                if (AppHelper.isNotBlank(MyNote)) {
                    rParms.put("Note", MyNote);
                }
                if (AppHelper.isNotBlank(MyQty)) {
                    rParms.put("Qty", MyQty);
                }
                if (AppHelper.isNotBlank(MyUnitPrice)) {
                    rParms.put("UnitPrice", MyUnitPrice);
                }
                if (AppHelper.isNotBlank(MyWareHouse)) {
                    rParms.put("WareHouse", MyWareHouse);
                }
                if (AppHelper.isNotBlank(MyWareHouseID)) {
                    rParms.put("WareHouseID", MyWareHouseID);
                }
                if (AppHelper.isNotBlank(MyStartDate)) {
                    rParms.put("startDate", MyStartDate);
                }
                if (AppHelper.isNotBlank(MyStopDate)) {
                    rParms.put("stopDate", MyStopDate);
                }
                if (AppHelper.isNotBlank(MyDateObject)) {
                    rParms.put("DateObject", MyDateObject);
                }
                if (AppHelper.isNotBlank(MyStartTime)) {
                    rParms.put("startTime", MyStartTime);
                }
                if (AppHelper.isNotBlank(MyStopTime)) {
                    rParms.put("stopTime", MyStopTime);
                }
                if (AppHelper.isNotBlank(MyCategoryID)) {
                    rParms.put("CategoryID", MyCategoryID);
                }
                if (AppHelper.isNotBlank(MyClassID)) {
                    rParms.put("ClassID", MyClassID);
                }
                if (AppHelper.isNotBlank(MyPaid)) {
                    rParms.put("Paid", MyPaid);
                }
                //Security - Show only sales user made
                if (!session.isAccessAllowed(244)) {
                    // This override must come after the UserID put above so it wins. Without
                    // permission 244, any UserID from the request is replaced by the logged-in
                    // user's id.
                    rParms.put("UserID", session.getUserId() + "");
                }

                // LastUpdate is passed on only when positive, so zero or a missing value adds no
                // key.
                int lastUpdate = AppHelper.getAbsIntParam(req, "LastUpdate");
                if (lastUpdate > 0) {
                    rParms.put("LastUpdate", lastUpdate + "");
                }

                // The returned text is spliced between the column list and GROUP BY. It must
                // therefore supply the FROM, joins and WHERE for the stocks, products and invoicep
                // tables, and for categories or class when grouping.
                String ReportView = DefaultReport.productItemsSql(false, anonymousSales, false, rParms, session);
                // Each product gets SumQty, SumDiscount = sum(ItemDiscount*Qty*ToGCRate) and
                // SumAmount = sum((UnitPriceA-ItemDiscount)*Qty*ToGCRate). For example, an item
                // with Qty 3, UnitPriceA 10, ItemDiscount 1 and ToGCRate 2 adds 6 to the discount
                // and 54 to the amount. When grouping, the ORDER BY on CategoryID or ClassID keeps
                // a group's rows together, which the group break detection in the loop relies on.
                sql = "SELECT "
                        + "`stocks`.`PID` as `ProductID`, `products`.`Name` as `Product`,`products`.`Measure`,`products`.`MeasureC`" + (MyGroupBy == 1 ? ",`categories`.`Name` as `Category`,`products`.`CategoryID`" : MyGroupBy == 2 ? ",`class`.`Name` as `Class`,`products`.`ClassID`" : "")
                        + " ,sum(`Qty`) as `SumQty` "
                        + " ,sum( `ItemDiscount`*`Qty`*`invoicep`.`ToGCRate`) as `SumDiscount` "
                        + " ,sum((`UnitPriceA`-`ItemDiscount`)*`Qty`*`invoicep`.`ToGCRate`) as `SumAmount` "
                        + ReportView
                        + " group by `stocks`.`PID`"
                        + (MyGroupBy == 1 ? " order by `CategoryID` asc " : MyGroupBy == 2 ? " order by `ClassID` asc " : "");
                ResultSetWrapper invoices = dbConnector.query(sql);
                int counter = 0;
                int alternateRow = 0;//for interlaced rows
                // Grouped output gets the removeablecolumns table class, and ungrouped output gets
                // advtablesorter. The discount header appears only when
                // CustomersCanGetDiscountDuringInvoicing is 1. The same test guards the discount
                // cell in every data row and total row, so the column counts stay aligned.
                if (outputType == 1) {
                    AppHelper.appendString(o, "<div  class=\"scrolldiv table-responsive\"><table class=\"" + (MyGroupBy > 0 ? "removeablecolumns" : "advtablesorter") + " table table-condensed table-striped table-hover\" >"
                            + "<thead>"//header 
                            + "<tr>"
                            + "<th  st=\"1\" >" + AppHelper.translate(session, session.getProductLabel()) + " ID</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, session.getProductLabel()) + "</th>"
                            + "<th  st=\"2\" >" + AppHelper.translate(session, "Sum(Qty) Desc") + "</th>"
                            + "<th  st=\"2\" >" + AppHelper.translate(session, "Sum(Qty)") + "</th>"
                            + ((session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ? "<th  st=\"2\">" + AppHelper.translate(session, "Sum(Discount)") + "</th>" : "")
                            + "<th  st=\"2\" >" + AppHelper.translate(session, "Sum(Amount)") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                    );
                }

                if (outputType == 2) {
                    AppHelper.appendString(o, "<data>");
                }

                if (outputType == 3) {
                    // Opens the JSON object and its records array; both are closed after the loop
                    // together with recordcount.
                    AppHelper.appendString(o, "{\"status\":\"1\",\"records\":[");
                }

                if (outputType == 8) {
                    // The CSV header lists six columns in the same order as each data line written
                    // in the loop.
                    AppHelper.appendString(o, "ProductID,Product,Measure,SumQty,SumDiscount,SumAmount");
                    AppHelper.appendString(o, "\n");
                }
                // Slot 1 holds quantity, slot 2 discount and slot 3 amount; the group totals below
                // use the same slot numbers.
                CurrencyTotals itemsCT0 = new CurrencyTotals(0); //total

                // The loop treats a nonzero getCurrencyId as a started group, whose id is passed
                // to reset on each grouped row. A fresh object constructed with 0 therefore writes
                // no total row before the first group heading.
                CurrencyTotals groupTotal = new CurrencyTotals(0);
                int lastGroupId = 0;
                String lastGroupName = "";
                // Category names and ids are read by default; GroupBy 2 switches to the class
                // columns that the query selects in that case.
                String GroupIdFieldName = "CategoryID";
                String GroupNameFieldName = "Category";
                if (MyGroupBy == 2) {
                    GroupIdFieldName = "ClassID";
                    GroupNameFieldName = "Class";
                }
                while (invoices.next()) {
                    if (alternateRow == 1) {
                        alternateRow = 0;
                    } else {
                        alternateRow = 1;
                    }
                    // counter numbers the records, drives the JSON comma placement and gives the
                    // final record count.
                    counter++;
                    itemsCT0.add(1, invoices.getRoundedDouble("SumQty"));
                    itemsCT0.add(2, invoices.getRoundedDouble("SumDiscount"));
                    itemsCT0.add(3, invoices.getRoundedDouble("SumAmount"));

                    if (outputType == 1) {
                        if (MyGroupBy > 0) {
                            // A group break is detected by comparing with the previous row's id.
                            // For example, CategoryIDs 3, 3, 5 give a heading for 3 on the first
                            // row. On the third row they give the total for 3 and then a heading
                            // for 5.
                            if (lastGroupId != invoices.getInt(GroupIdFieldName)) {//new group

                                if (groupTotal.getCurrencyId() != 0) {//previous group exists: write its total
                                    AppHelper.appendString(o, "<tr>"
                                            + "<td></td>"
                                            + "<td  class=\'in20 ital\'>Total " + lastGroupName + "</td>"
                                            + "<td></td>"
                                            + "<td class='total'>" + AppHelper.formatMoney(groupTotal.getTotal(1)) + "</td>"
                                            + ((session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ? "<td class='total'>" + AppHelper.formatMoney(groupTotal.getTotal(2)) + "</td>" : "")
                                            + "<td class='total'>" + AppHelper.formatMoney(groupTotal.getTotal(3)) + "</td>"
                                            + "</tr>"
                                    );
                                    // Clears the finished group's sums before the next group
                                    // starts accumulating.
                                    groupTotal.reset();
                                }

                                // The heading row leaves the id column empty and spans the
                                // remaining five columns with the escaped group name.
                                AppHelper.appendString(o, "<tr>"
                                        + "<td></td>" + "<td colspan='5' class=\'in20 ital\'>" + AppHelper.escapeHtmlNumeric(invoices.getString(GroupNameFieldName)) + "</td>" + "</tr>");
                            }
                            lastGroupId = invoices.getInt(GroupIdFieldName);
                            // The escaped name is kept so the total row, written when the next
                            // group starts or after the loop, can label the group.
                            lastGroupName = AppHelper.escapeHtmlNumeric(invoices.getString(GroupNameFieldName));
                            groupTotal.reset(lastGroupId);
                            // Group sums use the same rounded row values that feed the overall
                            // totals.
                            groupTotal.add(1, invoices.getRoundedDouble("SumQty"));
                            groupTotal.add(2, invoices.getRoundedDouble("SumDiscount"));
                            groupTotal.add(3, invoices.getRoundedDouble("SumAmount"));
                        }

                        // SumQty is shown twice: once with units from Measure and MeasureC for the
                        // "Sum(Qty) Desc" column, and once as a plain quantity. The discount cell
                        // reads the unrounded getDouble value, while quantity and amount use
                        // getRoundedDouble.
                        AppHelper.appendString(o, "<tr>"
                                + "<td>" + invoices.getString("ProductID") + "</td>"
                                + "<td>" + AppHelper.escapeHtmlNumeric(invoices.getString("Product")) + "</td>"
                                + "<td>" + AppHelper.formatQuantityWithUnits(invoices.getRoundedDouble("SumQty"), invoices.getString("Measure"), invoices.getString("MeasureC")) + "</td>"
                                + "<td>" + AppHelper.formatQuantity(invoices.getRoundedDouble("SumQty"), invoices.getString("Measure")) + "</td>"
                                + ((session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ? "<td>" + AppHelper.formatMoney(invoices.getDouble("SumDiscount")) + "</td>" : "")
                                + "<td>" + AppHelper.formatMoney(invoices.getRoundedDouble("SumAmount")) + "</td>"
                                + "</tr>");
                    }
                    // Each row becomes one self-closing Result element whose text values pass
                    // through escapeHtmlNumeric; elements are separated by a tab.
                    if (outputType == 2) {
                        AppHelper.appendString(o, "<Result SN=\"" + counter + "\" "
                                + "ProductID=\"" + invoices.getString("ProductID") + "\" "
                                + "Product=\"" + AppHelper.escapeHtmlNumeric(invoices.getString("Product")) + "\" "
                                + "Measure=\" " + AppHelper.escapeHtmlNumeric(invoices.getString("Measure")) + "\" "
                                + "SumQty=\"" + AppHelper.formatNumber(invoices.getRoundedDouble("SumQty"), 2) + "\" "
                                + "SumDiscount=\"" + AppHelper.formatMoney(invoices.getDouble("SumDiscount")) + "\" "
                                + "SumAmount=\"" + AppHelper.formatMoney(invoices.getRoundedDouble("SumAmount")) + "\" "
                                + "/>\t");
                    }
                    if (outputType == 3) {
                        // Every record after the first is prefixed with a comma, decided by
                        // counter == 1. All values are emitted as quoted strings, and text fields
                        // go through escapeJsString.
                        AppHelper.appendString(o, ((counter == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + counter + "\" "
                                + ",\"ProductID\":\"" + invoices.getString("ProductID") + "\" "
                                + ",\"Product\":\"" + AppHelper.escapeJsString(invoices.getString("Product")) + "\" "
                                + ",\"Measure\":\" " + AppHelper.escapeJsString(invoices.getString("Measure")) + "\" "
                                + ",\"SumQty\":\"" + AppHelper.formatNumber(invoices.getRoundedDouble("SumQty"), 2) + "\" "
                                + ",\"SumDiscount\":\"" + AppHelper.formatMoney(invoices.getDouble("SumDiscount")) + "\" "
                                + ",\"SumAmount\":\"" + AppHelper.formatMoney(invoices.getRoundedDouble("SumAmount")) + "\" "
                        );
                        AppHelper.appendString(o, "}");
                    }

                    //CSV
                    if (outputType == 8) {
                        // Text fields go through csvField and numbers through roundDouble2, so
                        // each line has exactly the six header columns.
                        AppHelper.appendString(o, invoices.getString("ProductID") + ","
                                + AppHelper.csvField(invoices.getString("Product")) + ","
                                + AppHelper.csvField(invoices.getString("Measure")) + ","
                                + AppHelper.roundDouble2(invoices.getRoundedDouble("SumQty")) + ","
                                + AppHelper.roundDouble2(invoices.getDouble("SumDiscount")) + ","
                                + AppHelper.roundDouble2(invoices.getRoundedDouble("SumAmount")));
                        AppHelper.appendString(o, "\n");
                    }
                }
                invoices.refreshRows();
                if (outputType == 1) {
                    if (MyGroupBy > 0) {

                        // The loop writes a group's total only when the next group begins, so the
                        // last group's total has to be written here after the rows run out.
                        if (groupTotal.getCurrencyId() != 0) {//total of the last group
                            AppHelper.appendString(o, "<tr>"
                                    + "<td></td>"
                                    + "<td class='in20'>Total " + lastGroupName + "</td>"
                                    + "<td></td>"
                                    + "<td class='total'>" + AppHelper.formatMoney(groupTotal.getTotal(1)) + "</td>"
                                    + ((session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ? "<td class='total'>" + AppHelper.formatMoney(groupTotal.getTotal(2)) + "</td>" : "")
                                    + "<td class='total'>" + AppHelper.formatMoney(groupTotal.getTotal(3)) + "</td>"
                                    + "</tr>"
                            );
                            groupTotal.reset();
                        }
                    }
                    // Closes the table opened before the loop; this runs even when the query
                    // returned no rows, leaving a header-only table.
                    AppHelper.appendString(o, "</tbody></table></div>");

                    // The record count box is added only for ungrouped output.
                    if (MyGroupBy == 0) {
                        AppHelper.appendString(o,
                                AppHelper.totalsHtml(session, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), AppHelper.formatMoney((double) counter)));
                    }
                }
                if (outputType == 2) {
                    // The XML trailer reports the record count with an empty currency attribute
                    // before closing the root element.
                    AppHelper.appendString(o, "<Totals " + "Currency" + "=\"" + "" + "\" Name=\"" + "Total Records" + "\" Value=\"" + AppHelper.formatMoney((double) counter) + "\"/>");
                    AppHelper.appendString(o, "</data>");
                }
                if (outputType == 3) {
                    // Closes the records array and adds recordcount as a string, so an empty
                    // result gives an empty array and "0".
                    AppHelper.appendString(o, "],\"recordcount\":\"" + counter + "\" "
                            + "}"
                    );
                }
                if (outputType == 8) {
                    // The trailing RecordCount line is left out in headless mode, so the CSV then
                    // contains only the header and data lines.
                    if (!session.headlessMode) {
                        AppHelper.appendString(o, "\nRecordCount:," + counter + "\n");
                    }
                }
                break;
            }//end case generate results
            // Modes 4 and 5 leave the builder empty; writeOutput below still runs with that mode.
            case 4:
            case 5:
                break;
            // Renders the filter form, prefilling each field from the same request parameter names
            // that the results branch reads.
            default: {
                AppHelper.writeHeader(o, session, scriptName, new String[0]);
                AppHelper.appendDefaultDateRange(o, session);
                String MyDateObject = "DateTime";
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(req, "DateObject"))) {
                    MyDateObject = AppHelper.getRawParam(req, "DateObject");
                }
                // The DateTime radio is checked when the current DateObject matches it, which is
                // also the case when no value is sent; the "-1" radio is never prechecked.
                AppHelper.appendLabeledRow(o, session, AppHelper.translate(session, "Date") + " " + AppHelper.translate(session, "parameter") + " " + AppHelper.translate(session, "to")
                        + " " + AppHelper.translate(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  " + (AppHelper.equalsIgnoreCaseSafe(MyDateObject, "DateTime") ? "checked" : "") + "    />" + AppHelper.translate(session, "Value") + " " + AppHelper.translate(session, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + AppHelper.translate(session, "None") + "/" + AppHelper.translate(session, "Ignore") + " " + AppHelper.translate(session, "Date") + " \n"
                );
                String WareHouseID = "";
                String CustomerID = "";
                String AnonymousName = "";
                String PInvoiceID = "";
                // The location field comes from addLocationField and is then read back in the
                // results branch through AppHelper.locationFilter.
                AppHelper.addLocationField(o, session, true);
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "WareHouseID"))) {
                    WareHouseID = AppHelper.getRawParam(req, "WareHouseID");
                }
                AppHelper.writePopupPickerWithLabel(o, session, "warehousepicker", "WareHouseID", WareHouseID, AppHelper.translate(session, session.getWareHouseLabel()), new String[0]);

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "CustomerID"))) {
                    CustomerID = AppHelper.getRawParam(req, "CustomerID");
                }
                AppHelper.writePopupPickerWithLabel(o, session, "customerpicker", "CustomerID", CustomerID, AppHelper.translate(session, session.getCustomerLabel()) + "-ID", new String[0]);

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "AnonymousName"))) {
                    AnonymousName = AppHelper.getRawParam(req, "AnonymousName");
                }
                AppHelper.appendTextInput(o, session, "AnonymousName", AnonymousName, AppHelper.translate(session, "Walk-In") + " " + AppHelper.translate(session, session.getContactNameLabel()));
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "PInvoiceID"))) {
                    PInvoiceID = AppHelper.getRawParam(req, "PInvoiceID");
                }
                AppHelper.appendTextInput(o, session, "PInvoiceID", PInvoiceID, AppHelper.translate(session, session.getQuotationLabel()) + "-ID");
                String ProductID = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "ProductID"))) {
                    ProductID = AppHelper.getRawParam(req, "ProductID");
                }
                AppHelper.writePopupPickerWithLabel(o, session, "productpicker", "ProductID", ProductID, AppHelper.translate(session, session.getProductLabel()), new String[0]);

                String StockID = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "StockID"))) {
                    StockID = AppHelper.getRawParam(req, "StockID");
                }
                AppHelper.appendTextInput(o, session, "StockID", StockID, AppHelper.translate(session, "Stock") + "-ID");

                String Note = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Note"))) {
                    Note = AppHelper.getRawParam(req, "Note");
                }
                AppHelper.appendTextInput(o, session, "Note", Note, AppHelper.translate(session, "Name/Description"));

                // Category, class and the GroupBy selector appear only when UseProductsAttributes
                // is 1. The selector preselects option 1, so a submitted form groups by category
                // unless the user changes it.
                if (session.getSettingInt("UseProductsAttributes") == 1) {
                    AppHelper.writeProductCategory(o, scriptName, session);
                    AppHelper.writeProductClass(o, scriptName, session);
                    AppHelper.appendLabeledRow(o, session, AppHelper.translate(session, "Group By"), "<select class=\"form-control\" name=\"GroupBy\"  >"
                            + "<option value='0' >" + AppHelper.translate(session, "None") + "</option>"
                            + "<option value='1'  selected >" + AppHelper.translate(session, session.getItemCategoryLabel()) + "</option>"
                            + "<option value='2'>" + AppHelper.translate(session, session.getItemClassLabel()) + "</option>"
                            + "</select>");
                }

                // The form offers no inputs for Qty, UnitPrice, WareHouse, Supplied, Paid or
                // LastUpdate; the results branch applies those filters only when a request carries
                // them.
                String SupplierID = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "SupplierID"))) {
                    SupplierID = AppHelper.getRawParam(req, "SupplierID");
                }
                AppHelper.writePopupPickerWithLabel(o, session, "supplierpicker", "SupplierID", SupplierID, AppHelper.translate(session, session.getSupplierLabel()), new String[0]);

                String UserID = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "UserID"))) {
                    UserID = AppHelper.getRawParam(req, "UserID");
                }
                AppHelper.writePopupPickerWithLabel(o, session, "userpicker", "UserID", UserID, AppHelper.translate(session, session.getUserLabel()) + "-ID", new String[0]);
                AppHelper.dataSearchBoxWithMode(o, session, scriptName, 4);
                break;
            }
        }
        // Every branch reaches this single call. The accumulated builder and the mode are passed
        // on, with a title built from the quotation and product labels.
        AppHelper.writeOutput(req, res, dbConnector, session, AppHelper.translate(session, session.getQuotationLabel() + " " + session.getProductLabel() + "s Summary"), o, outputType);
    }

    // Reports a fixed descriptive string that does not depend on any request.
    @Override
    public String getServletInfo() {
        return "Sales_InvoiceViewItems";
    }

}
