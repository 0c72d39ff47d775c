/*
 * Produces a per-service summary of invoiced items, totalling quantity, discount and amount for
 * each service. After the session and module access checks, rpMode picks the branch. Modes 1, 2, 3
 * and 8 read the filters from the request into a search map, run one grouped query and write the
 * result as an HTML table, an XML-style data block, JSON or CSV. Modes 4 and 5 write nothing, and
 * any other value renders the search form that posts these filters back. Every branch ends by
 * handing its buffer, a title and rpMode to AppHelper.writeOutput.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.SqlQueries;
import app.web2.AppHelper;
import app.web2.WebUtils;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Sales_InvoiceViewItems_Summary",
        urlPatterns = {"/Sales_InvoiceViewItems_Summary",
            "/Sales_InvoiceViewItems_Summary.jsp"})
public class InvoiceItemsSummaryServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest param_req,
            HttpServletResponse param_res,
            DbConnector db,
            SessionSettings session) {

        AppHelper.checkSession(param_req, param_res, session, db);
        AppHelper.checkModuleAccess(param_req, session, db, "13", true);
        String url = AppHelper.getScriptName(param_req);
        String heading = "";
        StringBuilder out = new StringBuilder();
        // rpMode selects the output format, and the same value is checked again inside the loop
        // and after it to choose which markup to write.
        int rpMode = WebUtils.getIntParam(param_req, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8: {
                String startDate = AppHelper.startDate(param_req, session);
                String stopDate = AppHelper.stopDate(param_req, session);
                String startTime = AppHelper.startDateTime(param_req, session);
                String stopTime = AppHelper.stopDateTime(param_req, session);
                String LocationID = AppHelper.locationFilter(param_req, session, db);

                String note = "";
                String quantity = "";

                String customerID = "";
                String invoiceID = "";
                String serviceID = "";

                String supplied = "";
                String unitPrice = "";

                String userID = "";
                String quickInvoice = "";
                String itemCategoryID = "";
                String paid = "";
                String serviceName = "";
                String anonymousName = "";
                boolean anonymousSearch = false;

                // The date column defaults to DateTime; the form offers DateTime, DateTimeWritten
                // and "-1".
                String dateObject = "DateTime";
                if (WebUtils.isNotBlank(WebUtils.getRequestValue(param_req, "DateObject"))) {
                    dateObject = WebUtils.getRequestString(param_req, "DateObject");
                }
                // Choosing "-1" blanks all four date and time bounds, so none of them reach the
                // search map below, although DateObject itself is still added with the value "-1".
                if (dateObject.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                    startTime = "";
                    stopTime = "";
                }
                // The optional filters are copied only when the request value passes
                // isNotNullString, and they are added to the map later only if they are not blank.
                if (WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "CustomerID"))) {
                    customerID = WebUtils.getRequestString(param_req, "CustomerID");
                }
                if (WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "InvoiceID"))) {
                    invoiceID = WebUtils.getRequestString(param_req, "InvoiceID");
                }
                if (WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "ServiceID"))) {
                    serviceID = WebUtils.getRequestString(param_req, "ServiceID");
                }
                if (WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "Note"))) {
                    note = WebUtils.getRequestString(param_req, "Note");
                }

                if (WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "Qty"))) {
                    quantity = WebUtils.getRequestString(param_req, "Qty");
                }
                if (WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "UserID"))) {
                    userID = WebUtils.getRequestString(param_req, "UserID");
                }
                if (WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "UnitPrice"))) {
                    unitPrice = WebUtils.getRequestString(param_req, "UnitPrice");
                }

                if (WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "Supplied"))) {
                    supplied = WebUtils.getRequestString(param_req, "Supplied");
                }

                if (WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "CategoryID"))) {
                    itemCategoryID = WebUtils.getRequestString(param_req, "CategoryID");
                }
                if (WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "Paid"))) {
                    paid = WebUtils.getRequestString(param_req, "Paid");
                }
                // GroupBy 1 adds the category columns and ordering to the SQL, and any value above
                // 0 switches the HTML table to category subtotals.
                int groupBy = WebUtils.getAbsIntParam(param_req, "GroupBy");
                // a walk-in name search looks up customer ID 0
                if (WebUtils.isNotBlank(WebUtils.getRequestValue(param_req, "AnonymousName"))) {
                    anonymousName = WebUtils.getRequestString(param_req, "AnonymousName");
                    // A walk-in name replaces any CustomerID taken from the request, and the flag
                    // is passed on to buildServiceItemsQuery.
                    customerID = "0";
                    anonymousSearch = true;
                }

                Map searchParams = new HashMap();
                if (WebUtils.isNotBlank(invoiceID)) {
                    searchParams.put("InvoiceID", invoiceID);
                }
                if (WebUtils.isNotBlank(customerID)) {
                    searchParams.put("CustomerID", customerID);
                }
                if (WebUtils.isNotBlank(anonymousName)) {
                    searchParams.put("AnonymousName", anonymousName);
                }
                if (WebUtils.isNotBlank(supplied)) {
                    searchParams.put("Supplied", supplied);
                }

                // A comma-separated location choice goes in as the LocationIDs list, and a single
                // value goes in as LocationID.
                if (WebUtils.isNotBlank(LocationID)) {
                    if (LocationID.contains(",")) {
                        searchParams.put("LocationIDs", LocationID);
                    } else {
                        searchParams.put("LocationID", LocationID);
                    }
                }
                // The session's allowed list is written to LocationIDs unless the user chose a
                // multi-location list that passes WebUtils.allInCsv against it. For a single
                // chosen location, containsKey is false, so LocationID holds the choice and
                // LocationIDs holds the whole allowed list.
                if (WebUtils.isNotBlank(session.allowedLocations) && !(searchParams.containsKey("LocationIDs") && WebUtils.allInCsv(LocationID, session.allowedLocations))) {
                    searchParams.put("LocationIDs", session.allowedLocations);
                }
                if (WebUtils.isNotBlank(userID)) {
                    searchParams.put("UserID", userID);
                }
                if (WebUtils.isNotBlank(serviceID)) {
                    searchParams.put("ServiceID", serviceID);
                }

                if (WebUtils.isNotBlank(note)) {
                    searchParams.put("Note", note);
                }

                if (WebUtils.isNotBlank(quantity)) {
                    searchParams.put("Qty", quantity);
                }
                if (WebUtils.isNotBlank(unitPrice)) {
                    searchParams.put("UnitPrice", unitPrice);
                }

                if (WebUtils.isNotBlank(startDate)) {
                    searchParams.put("startDate", startDate);
                }
                if (WebUtils.isNotBlank(stopDate)) {
                    searchParams.put("stopDate", stopDate);
                }

                if (WebUtils.isNotBlank(dateObject)) {
                    searchParams.put("DateObject", dateObject);
                }

                if (WebUtils.isNotBlank(startTime)) {
                    searchParams.put("startTime", startTime);
                }
                if (WebUtils.isNotBlank(stopTime)) {
                    searchParams.put("stopTime", stopTime);
                }
                if (WebUtils.isNotBlank(itemCategoryID)) {
                    searchParams.put("CategoryID", itemCategoryID);
                }
                if (WebUtils.isNotBlank(paid)) {
                    searchParams.put("Paid", paid);
                }
                // This runs after the UserID filter from the request, so for users without
                // permission 244 it replaces any requested user with the current one.
                if (!session.isAccessAllowed(244)) {
                    searchParams.put("UserID", session.getUserId() + "");
                }

                int c = 0;
                int altRow = 0;
                // LastUpdate is added only when the absolute value read is greater than zero.
                int lastUpdate = WebUtils.getAbsIntParam(param_req, "LastUpdate");

                if (lastUpdate > 0) {
                    searchParams.put("LastUpdate", lastUpdate + "");
                }

                // Discount and amount are converted with each invoice's ToGCRate, but quantity is
                // not. For example, UnitPriceA 10, ItemDiscount 2, Qty 3 and rate 1.5 give a
                // discount of 2×3×1.5 = 9 and an amount of (10−2)×3×1.5 = 36. Ordering by
                // CategoryID keeps rows of the same category adjacent, which the subtotal break in
                // the loop depends on.
                String sql = "SELECT "
                        + "`ServiceID`, `services`.`Name` as `Service`"
                        + ((groupBy == 1) ? ",`categories`.`Name` as `Category`,`services`.`CategoryID`" : "")
                        + " ,sum(`Qty`) as `SumQty` "
                        + " ,sum( `ItemDiscount`*`Qty`*`invoice`.`ToGCRate`) as `SumDiscount` "
                        + " ,sum((`UnitPriceA`-`ItemDiscount`)*`Qty`*`invoice`.`ToGCRate`) as `SumAmount` "
                        + SqlQueries.buildServiceItemsQuery(false, false, anonymousSearch, false, searchParams, session)
                        + " group by `ServiceID`"
                        + ((groupBy == 1) ? " order by `CategoryID` asc " : "");
                // One query serves all four output modes; only the writing differs.
                ResultSetWrapper rs = db.query(sql);

                if (rpMode == 1) {
                    // Grouped tables use the removeablecolumns class instead of advtablesorter.
                    // The Discount column depends on CustomersCanGetDiscountDuringInvoicing being
                    // 1, and that same test is repeated in every row, subtotal and footer so the
                    // column counts stay aligned.
                    WebUtils.appendString(out, ("<div  " + "class=\"scrolldiv table-responsive\">" + "<table "
                            + "class=\"" + ((groupBy > 0) ? "removeablecolumns" : "advtablesorter") + " table "
                            + "table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th  st=\"1\" >"
                            + AppHelper.translate(session, session.getServiceLabel())
                            + " ID</th>"
                            + "<th st=\"0\">"
                            + AppHelper.translate(session, session.getServiceLabel())
                            + "</th>"
                            + "<th  st=\"2\" >"
                            + AppHelper.translate(session, "Qty")
                            + "</th>"
                            + ((session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ? ("<th  st=\"2\">" + AppHelper.translate(session, "Discount") + "</th>") : "")
                            + "<th  st=\"2\" >"
                            + AppHelper.translate(session, "Amount")
                            + "</th>"
                            + "</tr>" + "</thead>"
                            + "<tbody>"
                    ));
                }
                if (rpMode == 2) {
                    WebUtils.appendString(out, ("<data>"));
                }
                if (rpMode == 3) {
                    // The JSON object and its records array are opened here and closed after the
                    // loop, together with recordcount.
                    WebUtils.appendString(out, "{\"status\":\"1\",\"records\":[");
                }

                if (rpMode == 8) {
                    // The CSV header always names all five columns, whatever the discount setting.
                    WebUtils.appendString(out, "ServiceID,Service,SumQty,SumDiscount,SumAmount");
                    WebUtils.appendString(out, "\n");

                }
                // Both accumulators use slot 1 for quantity, 2 for discount and 3 for amount;
                // totals covers every row and categoryTotals only the current category.
                CurrencyTotals totals = new CurrencyTotals(0);
                CurrencyTotals categoryTotals = new CurrencyTotals(0);
                int categoryID = 0;
                String categoryName = "";
                String categoriesAssoc = "CategoryID";
                String category = "Category";
                while (rs.next()) {
                    if (altRow == 1) {
                        altRow = 0;
                    } else {
                        altRow = 1;
                    }
                    c++;

                    // Grand totals are collected for every row in every mode, but only the HTML
                    // table prints them.
                    totals.add(1, rs.getNumber("SumQty"));
                    totals.add(2, rs.getNumber("SumDiscount"));
                    totals.add(3, rs.getNumber("SumAmount"));

                    if (rpMode == 1) {

                        if (groupBy > 0) {
                            // On a change of category the previous category's subtotal is written,
                            // if its accumulator reports a count, and then a heading row for the
                            // new category. Because categoryID starts at 0, a first row whose
                            // category is also 0 gets no heading.
                            if (categoryID != rs.getInt(categoriesAssoc)) {
                                // subtotal row of the previous category
                                if (categoryTotals.count() != 0) {
                                    WebUtils.appendString(out, "<tr><td></td><td  class='in20 ital'>Total " + categoryName + "</td>"
                                            + "<td class='total'>" + WebUtils.formatMoney(categoryTotals.get(1)) + "</td>"
                                            + ((session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ? ("<td class='total'>" + WebUtils.formatMoney(categoryTotals.get(2)) + "</td>") : "")
                                            + "<td class='total'>" + WebUtils.formatMoney(categoryTotals.get(3)) + "</td></tr>");
                                    categoryTotals.clear();
                                }
                                // The heading cell spans four columns after one empty leading
                                // cell.
                                WebUtils.appendString(out, "<tr><td></td><td colspan='4' class='in20 ital'>" + WebUtils.escapeHtmlNumeric(rs.getString(category)) + "</td>"
                                        + "</tr>");
                            }
                            categoryID = rs.getInt(categoriesAssoc);
                            categoryName = WebUtils.escapeHtmlNumeric(rs.getString(category));
                            categoryTotals.reset(categoryID);
                            categoryTotals.add(1, rs.getNumber("SumQty"));
                            categoryTotals.add(2, rs.getNumber("SumDiscount"));
                            categoryTotals.add(3, rs.getNumber("SumAmount"));

                        }
                        // The service name is HTML-escaped, while ServiceID is written as read.
                        WebUtils.appendString(out, "<tr>"
                                + "<td>" + rs.getString("ServiceID") + "</td>"
                                + "<td>" + WebUtils.escapeHtmlNumeric(rs.getString("Service")) + "</td>"
                                + "<td>" + WebUtils.formatMoney(rs.getNumber("SumQty")) + "</td>"
                                + ((session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ? ("<td>" + WebUtils.formatMoney(rs.getNumber("SumDiscount")) + "</td>") : "")
                                + "<td>" + WebUtils.formatMoney(rs.getNumber("SumAmount")) + "</td>"
                                + "</tr>"
                        );
                    }
                    if (rpMode == 2) {
                        // Rows are numbered by the running counter c; SumDiscount is read with
                        // getDouble while the other sums use getNumber.
                        WebUtils.appendString(out, ("<Result SN=\"" + c + "\" "
                                + "ServiceID=\"" + rs.getString("ServiceID") + "\" "
                                + "Service=\"" + WebUtils.escapeHtmlNumeric(rs.getString("Service")) + "\" "
                                + "SumQty=\"" + WebUtils.formatNumber(rs.getNumber("SumQty"), 2) + "\" "
                                + "SumDiscount=\"" + WebUtils.formatMoney(rs.getDouble("SumDiscount")) + "\" "
                                + "SumAmount=\"" + WebUtils.formatMoney(rs.getNumber("SumAmount")) + "\" "
                                + "/>\t"));
                    }

                    if (rpMode == 3) {
                        // A comma goes before every record except the first (c == 1), so the array
                        // stays valid JSON.
                        WebUtils.appendString(out, (((c == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + c + "\" "
                                + ",\"ServiceID\":\"" + rs.getString("ServiceID") + "\" "
                                + ",\"Service\":\"" + WebUtils.escapeJsString(rs.getString("Service")) + "\" "
                                + ",\"SumQty\":\"" + WebUtils.formatNumber(rs.getNumber("SumQty"), 2) + "\" "
                                + ",\"SumDiscount\":\"" + WebUtils.formatMoney(rs.getDouble("SumDiscount")) + "\" "
                                + ",\"SumAmount\":\"" + WebUtils.formatMoney(rs.getNumber("SumAmount")) + "\" "
                        ));
                        WebUtils.appendString(out, ("}"));
                    }
                    if (rpMode == 8) {
                        // The service name goes through csvField, and the three sums are rounded
                        // with roundDouble2.
                        WebUtils.appendString(out, ""
                                + rs.getString("ServiceID") + ","
                                + WebUtils.csvField(rs.getString("Service"))
                                + "," + AppHelper.roundDouble2(rs.getNumber("SumQty"))
                                + "," + AppHelper.roundDouble2(rs.getDouble("SumDiscount"))
                                + "," + AppHelper.roundDouble2(rs.getNumber("SumAmount"))
                        );
                        WebUtils.appendString(out, "\n");
                    }
                }
                rs.refreshRows();
                // The in-loop subtotal only fires on a category change, so the last category's
                // subtotal has to be written here.
                if (rpMode == 1) {
                    if (groupBy > 0) {
                        if (categoryTotals.count() != 0) {
                            WebUtils.appendString(out, "<tr><td></td><td class='in20'>Total " + categoryName + "</td>"
                                    + "<td class='total'>" + WebUtils.formatMoney(categoryTotals.get(1)) + "</td>"
                                    + ((session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ? ("<td class='total'>" + WebUtils.formatMoney(categoryTotals.get(2)) + "</td>") : "")
                                    + "<td class='total'>" + WebUtils.formatMoney(categoryTotals.get(3)) + "</td></tr>");
                            categoryTotals.clear();
                        }
                    }
                    WebUtils.appendString(out, "</tbody>"
                            + "<tfoot><tr><th colspan=2>" + AppHelper.translate(session, "Totals") + ": </th>"
                            + "<th  >" + WebUtils.formatMoney(totals.get(1)) + "</th>"
                            + ((session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ? ("<th>" + WebUtils.formatMoney(totals.get(2)) + "</th>") : "")
                            + "<th>" + WebUtils.formatMoney(totals.get(3)) + "</th>"
                            + "</tr>"
                            + "</tfoot>"
                            + "</table>"
                            + "</div>"
                    );
                    // The total-records line is added only for ungrouped tables.
                    if (groupBy == 0) {
                        WebUtils.appendString(out, AppHelper.totalsHtml(session, AppHelper.translate(session, "Total") + " "
                                + AppHelper.translate(session, "Records"),
                                WebUtils.formatMoney(c)
                        ));
                    }
                }
                if (rpMode == 2) {
                    // The Totals element carries the record count c and an empty Currency.
                    WebUtils.appendString(out, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + WebUtils.formatMoney(c) + "\"/>");

                    WebUtils.appendString(out, "</data>");
                }
                if (rpMode == 3) {
                    WebUtils.appendString(out,
                            "],\"recordcount\":\"" + c + "\" "
                            + "}");
                }

                // The trailing RecordCount line is left out in headless mode, leaving only the
                // header and data rows.
                if (rpMode == 8 && !session.headlessMode) {
                    WebUtils.appendString(out, "\nRecordCount:," + c + "\n");
                }
                break;
            }

            // Modes 4 and 5 leave the buffer empty, but it is still passed to writeOutput below.
            case 4:
            case 5:

                break;
            // Any other rpMode, including a missing one, renders the search form, which is
            // submitted through dataSearchBoxWithMode with mode 4.
            default: {
                AppHelper.searchBox(out, session, url, new String[]{});
                AppHelper.appendDefaultDateRange(out, session);

                String dateObject = "DateTime";
                if (WebUtils.isNotBlank(WebUtils.getRequestValue(param_req, "DateObject"))) {
                    dateObject = WebUtils.getRequestString(param_req, "DateObject");
                }
                // Only the DateTime and DateTimeWritten radios are pre-checked from the request;
                // the "-1" option never is, so after a search with it the redrawn form shows no
                // option selected.
                AppHelper.writeFormGroup(out, session, AppHelper.translate(session, "Date")
                        + " " + AppHelper.translate(session, "parameter") + " "
                        + AppHelper.translate(session, "to") + " "
                        + AppHelper.translate(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" "
                        + "value=\"DateTime\"  "
                        + (WebUtils.equalsIgnoreCaseSafe(dateObject, "DateTime") ? "checked" : "")
                        + "    />"
                        + AppHelper.translate(session, "Value")
                        + " "
                        + AppHelper.translate(session, "Date")
                        + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" "
                        + "value=\"DateTimeWritten\" "
                        + (WebUtils.equalsIgnoreCaseSafe(dateObject, "DateTimeWritten") ? "checked" : "")
                        + " />"
                        + AppHelper.translate(session, "Date")
                        + " "
                        + AppHelper.translate(session, "Written")
                        + " "
                        + "\n"
                        + " &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" "
                        + "value=\"-1\"  /> "
                        + AppHelper.translate(session, "None")
                        + "/"
                        + AppHelper.translate(session, "Ignore")
                        + " "
                        + AppHelper.translate(session, "Date")
                        + " "
                        + "\n");

                AppHelper.addLocationField(out, session, true);
                // Picker and text fields are refilled from the current request so a repeated
                // search keeps its values.
                AppHelper.writePopupPicker(out, session, "customerpicker", "CustomerID",
                        ((WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "CustomerID"))) ? WebUtils.getRequestString(param_req, "CustomerID") : ""),
                        AppHelper.translate(session, session.getCustomerLabel()) + "-ID");

                AppHelper.appendTextInput(out, session, "AnonymousName",
                        ((WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "AnonymousName"))) ? WebUtils.getRequestString(param_req, "AnonymousName") : ""),
                        AppHelper.translate(session, "Walk-In") + " " + AppHelper.translate(session, session.getContactNameLabel()));

                AppHelper.appendTextInput(out, session, "InvoiceID",
                        ((WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "InvoiceID"))) ? WebUtils.getRequestString(param_req, "InvoiceID") : ""),
                        AppHelper.translate(session, session.getInvoiceLabel()) + "-ID");

                AppHelper.writePopupPicker(out, session, "servicepicker", "ServiceID",
                        ((WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "ServiceID"))) ? WebUtils.getRequestString(param_req, "ServiceID") : ""),
                        AppHelper.translate(session, session.getServiceLabel()) + "-ID");

                AppHelper.appendTextInput(out, session, "Note",
                        ((WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "Note"))) ? WebUtils.getRequestString(param_req, "Note") : ""),
                        AppHelper.translate(session, session.getServiceLabel()) + AppHelper.translate(session, "Name/Description"));

                // The category filter and GroupBy choice appear only when UseProductsAttributes is
                // 1, and option 1 is always preselected, so a default submit groups by category.
                if (session.getSettingInt("UseProductsAttributes") == 1) {

                    AppHelper.writeProductCategory(out, url, session);
                    AppHelper.writeFormGroup(out, session, AppHelper.translate(session, "Group By"),
                            "<select class=\"form-control\" name=\"GroupBy\"  >"
                            + "<option value='0' >"
                            + AppHelper.translate(session, "None")
                            + "</option>"
                            + ("<option value='1'  selected >"
                                    + AppHelper.translate(session, session.getItemCategoryLabel())
                                    + "</option>"
                            )
                            + "</select>"
                    );
                }
                // The Paid and Rendered selects are not refilled from the request and always open
                // on Any.
                AppHelper.writeFormGroup(out, session, AppHelper.translate(session, "Paid"),
                        "<select class=\"form-control\" name=\"Paid\" >"
                        + "<option value=\"\">"
                        + AppHelper.translate(session, "Any")
                        + "</option>"
                        + "<option value=\"1\">"
                        + AppHelper.translate(session, "YES")
                        + "</option>"
                        + "<option value=\"0\">"
                        + AppHelper.translate(session, "Pending")
                        + "</option>"
                        + "</select>"
                );

                // When invoiced items are auto-supplied, the Rendered select is hidden with
                // display:none but stays in the form.
                WebUtils.appendString(out, "<div style=\"" + ((session.getInvoicedItemsAutoSupplied() == 1) ? "display:none;" : "") + "\">");
                AppHelper.writeFormGroup(out, session, AppHelper.translate(session, "Rendered"),
                        "<select class=\"form-control\" name=\"Supplied\"  >"
                        + "<option value='' >"
                        + AppHelper.translate(session, "Any")
                        + "</option>"
                        + "<option value='1' >"
                        + AppHelper.translate(session, "YES")
                        + "</option>"
                        + ("<option value='0'>"
                                + AppHelper.translate(session, "NO")
                                + "</option>"
                        )
                        + "</select>"
                );
                WebUtils.appendString(out, "</div>");
                AppHelper.appendTextInput(out, session, "UnitPrice",
                        ((WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "UnitPrice"))) ? WebUtils.getRequestString(param_req, "UnitPrice") : ""),
                        AppHelper.translate(session, "Unit Price"));

                AppHelper.writePopupPicker(out, session, "userpicker", "UserID",
                        ((WebUtils.isNotNullString(WebUtils.getRequestValue(param_req, "UserID"))) ? WebUtils.getRequestString(param_req, "UserID") : ""),
                        AppHelper.translate(session, session.getUserLabel()) + "-ID");

                AppHelper.dataSearchBoxWithMode(out, session, url, 4);
                break;
            }
        }

        // Every branch reaches this call with the same title, its buffer and rpMode.
        AppHelper.writeOutput(param_req, param_res, db, session,
                (AppHelper.translate(session, "Rendered") + " "
                        + session.getServiceLabel() + "s "
                        + AppHelper.translate(session, "Summary")
                ), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceViewItems_Summary";
    }

}
