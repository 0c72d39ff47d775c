/*
 * Builds a per-product summary of sold invoice items, either as an HTML table, XML, JSON or CSV,
 * or as the search form that submits to it. The rpMode parameter picks the path: 1, 2, 3 and 8
 * share one block that turns request parameters into a filter map, runs one grouped SQL query
 * through DbConnector and writes the rows in the chosen format into a StringBuilder. Modes 4 and 5
 * leave the page empty, and any other value renders the form. The text of the query after its
 * select list comes from DefaultReport.buildProductItemsDetailQuery, which is given the filter map
 * and the walk-in flag. Session permissions decide the user restriction, the location limits and
 * whether cost columns appear, and every path ends in AppHelper.writeOutput with the page and
 * rpMode.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Both the plain path and the same path ending in .jsp map to this servlet, so requests to either
 * address reach the same renderPage.
 */
@WebServlet(name = "Sales_InvoiceViewItems_Pro_Summary", 
        urlPatterns = {
             "/Sales_InvoiceViewItems_Pro_Summary", 
             "/Sales_InvoiceViewItems_Pro_Summary.jsp"
            })
public class SoldItemsSummaryServlet extends BaseServlet {

    // Entry point called by BaseServlet with the request, the database connector and the session
    // settings; it fills one StringBuilder and hands it to writeOutput at the end, whatever branch
    // ran.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector dbC, SessionSettings ss) {

        // The session check and the module access check run before any parameter is read or any
        // query is built.
        AppHelper.checkSession(request, response, ss, dbC);
        AppHelper.checkModuleAccess(request, ss, dbC, "13", true);
        // The script name is passed to the form helpers in the default branch.
        String script = AppHelper.getScriptName(request);
        String url = "";

        StringBuilder page = new StringBuilder();
        // Modes 1, 2 and 3 have no statements of their own and fall through into the case 8 block,
        // so all four output formats share one filter and one query; only the writing steps inside
        // the block test rpmode.
        int rpmode = AppHelper.getIntParameter(request, "rpMode");

        switch (rpmode) {
            case 1:
                //report
            case 2:
                //xml
            case 3://json

            case 8://csv raw data for export
            {
                // The date and time bounds come from AppHelper, which is given the request and the
                // session; they are cleared below when the date object is "-1".
                String startDate = AppHelper.getStartDate(request, ss);
                String stopDate = AppHelper.stopDate(request, ss);
                String startTime = AppHelper.startDateTime(request, ss);
                String stopTime = AppHelper.stopDateTime(request, ss);
                // locationFilter may return a single id or a comma-separated list; the
                // filter-building step below treats those two shapes differently.
                String locationID = AppHelper.locationFilter(request, ss, dbC);

                String invoiceID = "";
                String paymentID = "";
                String customerID = "";
                String dateOBJ = "";
                String wareHouseID = "";
                String userID = "";

                String invAmount = "";
                String useDateWritten = "";
                String invTerms = "";
                String invoiceStatusLabel = "";
                String debt = "";

                String zone = "";
                String subzone = "";
                String showDescription = "";

                String warehouse = "";
                String productID = "";
                String stockID = "";
                String note = "";
                String quantity = "";
                String unitPrice = "";
                String supplied = "";
                String supplierID = "";
                String categoryid = "";
                String classid = "";
                String labels = "";
                String paid = "";
                int groupby = 0;
                String phone = "";
                
                boolean hasAnonymousName = false;
                String anonymousName = "";

                // DateTime is the default date column; an empty DateObject parameter keeps it,
                // because this test uses isNotEmpty rather than isNotNull.
                dateOBJ = "DateTime";
                if (AppHelper.isNotEmpty(AppHelper.getParameter(request, "DateObject"))) {
                    dateOBJ = AppHelper.getCleanParameter(request, "DateObject");
                }

                // Choosing "-1" empties all four date and time values, so the isNotEmpty checks
                // below leave them out of the filter; the "-1" value itself is still stored under
                // DateObject.
                if (dateOBJ.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                    startTime = "";
                    stopTime = "";
                }

                // These reads use isNotNull, so an empty parameter can still be copied in; the
                // isNotEmpty checks while building the filter map drop such empty values.
                if (AppHelper.isNotNull(AppHelper.getParameter(request, "WareHouse"))) {
                    warehouse = AppHelper.getCleanParameter(request, "WareHouse");
                }

                if (AppHelper.isNotNull(AppHelper.getParameter(request, "WareHouseID"))) {
                    wareHouseID = AppHelper.getCleanParameter(request, "WareHouseID");
                }

                if (AppHelper.isNotNull(AppHelper.getParameter(request, "CustomerID"))) {
                    customerID = AppHelper.getCleanParameter(request, "CustomerID");
                }

                if (AppHelper.isNotNull(AppHelper.getParameter(request, "InvoiceID"))) {
                    invoiceID = AppHelper.getCleanParameter(request, "InvoiceID");
                }
                
                if (AppHelper.isNotNull(AppHelper.getParameter(request, "ProductID"))) {
                    productID = AppHelper.getCleanParameter(request, "ProductID");
                }
                
                if (AppHelper.isNotNull(AppHelper.getParameter(request, "StockID"))) {
                    stockID = AppHelper.getCleanParameter(request, "StockID");
                }
                
                if (AppHelper.isNotNull(AppHelper.getParameter(request, "UserID"))) {
                    userID = AppHelper.getCleanParameter(request, "UserID");
                }

                if (AppHelper.isNotNull(AppHelper.getParameter(request, "Note"))) {
                    note = AppHelper.getCleanParameter(request, "Note");
                }
                
                if (AppHelper.isNotNull(AppHelper.getParameter(request, "Qty"))) {
                    quantity = AppHelper.getCleanParameter(request, "Qty");
                }
                if (AppHelper.isNotNull(AppHelper.getParameter(request, "UnitPrice"))) {
                    unitPrice = AppHelper.getCleanParameter(request, "UnitPrice");
                }
                
                if (AppHelper.isNotNull(AppHelper.getParameter(request, "Supplied"))) {
                    supplied = AppHelper.getCleanParameter(request, "Supplied");
                }

                if (AppHelper.isNotNull(AppHelper.getParameter(request, "SupplierID"))) {
                    supplierID = AppHelper.getCleanParameter(request, "SupplierID");
                }

                if (AppHelper.isNotNull(AppHelper.getParameter(request, "CategoryID"))) {
                    categoryid = AppHelper.getCleanParameter(request, "CategoryID");
                }
                if (AppHelper.isNotNull(AppHelper.getParameter(request, "ClassID"))) {
                    classid = AppHelper.getCleanParameter(request, "ClassID");
                }                

              if (AppHelper.isNotNull(AppHelper.getParameter(request, "Paid"))) {
                    paid = AppHelper.getCleanParameter(request, "Paid");
                }

                // GroupBy 1 adds the category name and CategoryID to the select list and orders by
                // CategoryID; 2 does the same for class; any other value adds neither.
                groupby = AppHelper.parseIntParameter(request, "GroupBy");

                // a walk-in name overrides any customer id
                if (AppHelper.isNotEmpty(AppHelper.getParameter(request, "AnonymousName"))) {
                    
                    // The customer id is set to "0" so that a CustomerID entry is always present
                    // next to AnonymousName, and hasAnonymousName is passed on to the query
                    // builder.
                    anonymousName = AppHelper.getCleanParameter(request, "AnonymousName");
                    customerID = "0";
                    hasAnonymousName = true;
                }

                // Only non-empty values become entries, so an absent key means the request gave
                // nothing for it; a later put with the same key replaces the earlier value, which
                // the UserID step below relies on.
                Map<String, String> filter = new HashMap<>();
                
                if (AppHelper.isNotEmpty(invoiceID)) {
                    filter.put("InvoiceID", invoiceID);
                }

                if (AppHelper.isNotEmpty(customerID)) {
                    filter.put("CustomerID", customerID);
                }
                if (AppHelper.isNotEmpty(anonymousName)) {
                    filter.put("AnonymousName", anonymousName);
                }
           
                if (AppHelper.isNotEmpty(supplied)) {
                    filter.put("Supplied", supplied);
                }
                
                if (AppHelper.isNotEmpty(supplierID)) {
                    filter.put("SupplierID", supplierID);
                }

                // A comma marks a list: "3,7" is stored under LocationIDs, while "3" is stored
                // under LocationID.
                if (AppHelper.isNotEmpty(locationID)) {
                    if (locationID.contains(",")) {
                        filter.put("LocationIDs", locationID);
                    } else {
                        filter.put("LocationID", locationID);
                    }
                }
                // This runs after the selected locations are stored. A session with
                // allowedLocations replaces a LocationIDs value from the request unless each listed
                // location is allowed; a single LocationID entry can still sit alongside it.
                if (AppHelper.isNotEmpty(ss.allowedLocations) && !(filter.containsKey("LocationIDs") && AppHelper.allInCsv(locationID, ss.allowedLocations))) {
                    // Example: with allowedLocations "3,5", a request for "3,7" has its
                    // LocationIDs replaced by "3,5"; a request for "4" keeps LocationID "4" and
                    // also gets LocationIDs "3,5".
                    filter.put("LocationIDs", ss.allowedLocations);
                }

                if (AppHelper.isNotEmpty(stockID)) {
                    filter.put("StockID", stockID);
                }

                if (AppHelper.isNotEmpty(userID)) {
                    filter.put("UserID", userID);
                }

                if (AppHelper.isNotEmpty(productID)) {
                    filter.put("ProductID", productID);
                }

                if (AppHelper.isNotEmpty(note)) {
                    filter.put("Note", note);
                }

                if (AppHelper.isNotEmpty(quantity)) {
                    filter.put("Qty", quantity);
                }
                
                if (AppHelper.isNotEmpty(unitPrice)) {
                    filter.put("UnitPrice", unitPrice);
                }

                if (AppHelper.isNotEmpty(warehouse)) {
                    filter.put("WareHouse", warehouse);
                }

                if (AppHelper.isNotEmpty(wareHouseID)) {
                    filter.put("WareHouseID", wareHouseID);
                }
                
                if (AppHelper.isNotEmpty(startDate)) {
                    filter.put("startDate", startDate);
                }
                
                if (AppHelper.isNotEmpty(stopDate)) {
                    filter.put("stopDate", stopDate);
                }

                if (AppHelper.isNotEmpty(dateOBJ)) {
                    filter.put("DateObject", dateOBJ);
                }

                if (AppHelper.isNotEmpty(startTime)) {
                    filter.put("startTime", startTime);
                }
                
                if (AppHelper.isNotEmpty(stopTime)) {
                    filter.put("stopTime", stopTime);
                }

                if (AppHelper.isNotEmpty(categoryid)) {
                    filter.put("CategoryID", categoryid);
                }

                if (AppHelper.isNotEmpty(classid)) {
                    filter.put("ClassID", classid);
                }

                if (AppHelper.isNotEmpty(paid)) {
                    filter.put("Paid", paid);
                }
                          
                // Without permission 244 the UserID entry is overwritten with the session's own
                // user id, so a user 12 asking for UserID 30 still gets filter UserID "12".
                if(!ss.isAccessAllowed(244)){
                      filter.put("UserID", ss.getUserId()+"");
                  }
                  
                 // LastUpdate only enters the filter when it parses to a positive number; zero or
                 // a negative value leaves it out.
                 int lastUpdate = AppHelper.parseIntParameter(request, "LastUpdate");
                if(lastUpdate > 0){
                  filter.put("LastUpdate", lastUpdate+"");
                }

                // Rows are grouped by stocks.PID, so there is one row per product. Money sums are
                // scaled by the invoice's ToGCRate: an item with UnitPriceA 10, ItemDiscount 2,
                // Qty 3 and rate 1.5 adds 9 to SumDiscount and (10-2)*3*1.5 = 36 to SumAmount. The
                // two averages are per item row and not weighted by Qty: rows sold at 10 (Qty 1)
                // and 20 (Qty 9) give AvgSoldPrice 15. Ordering by CategoryID or ClassID when
                // grouping keeps rows of one group adjacent, which the group-change test in the
                // loop depends on.
                ResultSetWrapper rs = dbC.query("SELECT `stocks`.`PID` as `ProductID`, `products`.`Name` as `Product`,"
                        + "`products`.`Measure`,`products`.`MeasureC`"
                        + (groupby == 1 ? ",`categories`.`Name` as `Category`,`products`.`CategoryID`"
                        : (groupby == 2) ? ",`class`.`Name` as `Class`,`products`.`ClassID`" : "")
                        + " ,sum(`Qty`) as `SumQty` "
                        + " ,sum( `ItemDiscount`*`Qty`*`invoice`.`ToGCRate`) as `SumDiscount` "
                        + " ,sum((`UnitPriceA`-`ItemDiscount`)*`Qty`*`invoice`.`ToGCRate`) as `SumAmount` "
                        + " ,sum(`productsitems`.`UnitCostPrice`*`Qty`*`invoice`.`ToGCRate`) as `SumCostOfGoods` "
                        + " ,avg(`productsitems`.`UnitCostPrice`*`invoice`.`ToGCRate`) as `AvgCostPrice` "
                        + " ,avg((`UnitPriceA`-`ItemDiscount`)*`invoice`.`ToGCRate`) as `AvgSoldPrice` "
                        + DefaultReport.buildProductItemsDetailQuery(
                                false,
                                false,
                                hasAnonymousName,
                                false,
                                filter, 
                                ss
                            )
                        + " group by `stocks`.`PID`"
                        + (groupby == 1 ? " order by `CategoryID` asc "
                        : (groupby == 2) ? " order by `ClassID` asc "
                        : ""));
                // SN counts the rows read; it numbers XML and JSON records, decides the JSON comma
                // and is written as the record count.
                int SN = 0;
                // index flips between 1 and 0 on each row, starting at 1 for the first row.
                int index = 0;
                // Permission 105 controls the cost, profit and average columns in all four
                // formats; headers, rows and totals test this same flag so their columns stay
                // aligned.
                boolean canViewCosts =  ss.isAccessAllowed(105);
                if (rpmode == 1) {
                    // When grouped, the table gets removeablecolumns instead of advtablesorter, so
                    // the grouped rows keep the query's order. The discount column is shown only
                    // when the CustomersCanGetDiscountDuringInvoicing setting is 1, and every row,
                    // subtotal and footer repeats that test to keep the column count equal.
                    AppHelper.append(page, "<div  class=\"scrolldiv table-responsive\">" 
                          + "<table class=\"" + (groupby > 0 ? "removeablecolumns" : "advtablesorter")+ " table table-condensed table-striped table-hover\" >"  
                          + "<thead>"
                            + "<tr>"
                                + "<th  st=\"1\" >" + AppHelper.translate(ss,ss.getProductLabel()) + " ID</th>"
                                + "<th st=\"0\">"+AppHelper.translate(ss,ss.getProductLabel())+"</th>"
                                + "<th  st=\"2\" >" + AppHelper.translate(ss,"Qty Desc") + "</th>"
                                + "<th  st=\"2\" >" + AppHelper.translate(ss,"Qty") + "</th>"
                                + (ss.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<th  st=\"2\">"+AppHelper.translate(ss, "Discount")+"</th>" : "")
                                + "<th  st=\"2\" >" + AppHelper.translate(ss,"Amount") + "</th>"
                                + (canViewCosts ? (""
                                + "<th  st=\"2\" >" + AppHelper.translate(ss,"Cost Of Goods") + "</th>"
                                + "<th  st=\"2\" >" + AppHelper.translate(ss,"Profit Margin") + "</th>"
                                + "<th  st=\"2\" >" + AppHelper.translate(ss,"Avg. Cost Price") + "</th>"
                                + "<th  st=\"2\" >" + AppHelper.translate(ss,"Avg. Sold Price") + "</th>"
                                + "") : "")
                            + "</tr>" 
                        + "</thead>" 
                        + "<tbody>"
                    );
                }

                // The XML root element is opened here and closed after the Totals element once the
                // loop ends.
                if (rpmode == 2) {//xml
                    AppHelper.append(page, "<data>");
                }
                // The JSON object and its records array are opened here; the closing bracket and
                // recordcount are written after the loop.
                if (rpmode == 3) {//json
                    AppHelper.append(page, "{\"status\":\"1\",\"records\":[");
                }
                if (rpmode == 8) {
                    // The CSV header lists the cost columns under the same canViewCosts test as
                    // the data rows, so header and rows have the same number of fields.
                    AppHelper.append(page, "ProductID,Product,Measure,SumQty,SumDiscount,SumAmount" + (canViewCosts ? ",SumCostOfGoods,AvgCostPrice,AvgSoldPrice" : "") + "");
                    AppHelper.append(page, "\n");
                }

                // Slots used on both totals: 1 quantity, 2 discount, 3 amount, 4 cost of goods, 5
                // profit (amount minus cost); currencyTotals spans all rows, groupTotals a group.
                CurrencyTotals currencyTotals = new CurrencyTotals(0);
                CurrencyTotals groupTotals = new CurrencyTotals(0);
                
                // currentGroup starts at 0, so when the first row's group id is 0 the change test
                // below finds no change and writes no heading for it.
                int currentGroup = 0;
                String currentGroupName = "";
                // These must match the aliases the query adds for GroupBy 1 and 2: CategoryID and
                // Category, or ClassID and Class.
                String groupField = "CategoryID";
                String groupName = "Category";
                if(groupby == 2){
                    groupField = "ClassID";
                    groupName = "Class"; 
                }
                while (rs.next()) {

                    if (index == 1) {
                        index = 0;
                    } else {
                        index = 1;
                    }

                    SN++;
                    // The grand totals are added up in every mode but only written in the HTML
                    // footer.
                    currencyTotals.add(1, rs.getDoubleValue("SumQty")); 
                    currencyTotals.add(2, rs.getDoubleValue("SumDiscount"));
                    currencyTotals.add(3, rs.getDoubleValue("SumAmount"));
                    currencyTotals.add(4, rs.getDoubleValue("SumCostOfGoods"));
                    // Profit per row is SumAmount minus SumCostOfGoods, so an amount of 36 with
                    // cost 20 adds 16 to slot 5.
                    currencyTotals.add(5, rs.getDoubleValue("SumAmount") - rs.getDoubleValue("SumCostOfGoods"));

                    if (rpmode == 1) {
                        if(groupby > 0){
                            // A change in the group id ends the previous group: its subtotal row
                            // is written first, if one was recorded, and then the heading of the
                            // new group.
                            if(currentGroup != rs.getInt(groupField)){
                                 // A non-zero id on groupTotals is what the code takes as the sign
                                 // that an earlier group was recorded; before the first group, no
                                 // subtotal row is written.
                                 if(groupTotals.getCurrencyId() != 0){
                            // The subtotal row puts its quantity in the fourth cell so it lines up
                            // under the Qty header, after the ID, product name and Qty Desc
                            // columns.
                            AppHelper.append(page, ("<tr>"
                                    + "<td></td>"
                                    + "<td  class='in20 ital'>Total " + AppHelper.escapeXml(currentGroupName) + "</td>"
                                    + "<td></td>"
                                    + "<td class='total'>" + AppHelper.formatNumber(groupTotals.get(1)) + "</td>"
                                    + (ss.getSettingInt("CustomersCanGetDiscountDuringInvoicing")==1 ? "<td class='total'>"+AppHelper.formatNumber(groupTotals.get(2))+"</td>" : "")  
                                    + "<td class='total'>" + AppHelper.formatNumber(groupTotals.get(3)) + "</td>"
                                    + (canViewCosts ? ("<td class='total'>" + AppHelper.formatNumber(groupTotals.get(4)) + "</td>" 
                                    + "<td class='total'>" + AppHelper.formatNumber(groupTotals.get(5)) + "</td>"
                                    + "<td></td>"
                                    + "<td></td>" +
                                    "") : "") 
                                    + "</tr>"));
                            groupTotals.reset();
                            }
                            // The group heading leaves the ID cell empty and spans the remaining
                            // columns with the category or class name, escaped for HTML.
                            AppHelper.append(page, ("<tr>"
                                    + "<td></td>"
                                    + "<td colspan='10' class='in20 ital'>" + AppHelper.escapeXml(rs.getString(groupName)) + "</td>"
                                    + "</tr>"));
                            }
                            
                            // The current id and name are kept so the next change, or the end of
                            // the loop, can label the subtotal row.
                            currentGroup = rs.getInt(groupField);
                            currentGroupName = rs.getString(groupName);
                            
                            // groupTotals is reset with the current group id before this row's
                            // values are added, which also gives it the non-zero id tested above.
                            groupTotals.reset(currentGroup);
                            groupTotals.add(1, rs.getDoubleValue("SumQty"));
                            groupTotals.add(2, rs.getDoubleValue("SumDiscount"));
                            groupTotals.add(3, rs.getDoubleValue("SumAmount"));
                            groupTotals.add(4, rs.getDoubleValue("SumCostOfGoods"));
                            groupTotals.add(5, rs.getDoubleValue("SumAmount") - rs.getDoubleValue("SumCostOfGoods"));
                        }                      
                        // The Qty Desc cell formats the quantity with both Measure and MeasureC,
                        // while the Qty cell uses Measure alone; the product name is escaped and
                        // the product id is written as read.
                        AppHelper.append(page, ("<tr>"
                                + "<td>" + rs.getString("ProductID") + "</td>"
                                + "<td class='in40'>" + AppHelper.escapeXml(rs.getString("Product")) + "</td>"
                                + "<td>" + AppHelper.formatQuantity((rs.getDoubleValue("SumQty")), rs.getString("Measure"), rs.getString("MeasureC")) + "</td>"
                                + "<td>" + AppHelper.formatQuantity(rs.getDoubleValue("SumQty"), rs.getString("Measure")) + "</td>"
                                + (ss.getSettingInt("CustomersCanGetDiscountDuringInvoicing")==1 ? "<td>"+AppHelper.formatNumber(rs.getDoubleValue("SumDiscount"))+"</td>" : "")
                                + "<td>" + AppHelper.formatNumber(rs.getDoubleValue("SumAmount")) + "</td>"
                                + (canViewCosts ? ("<td>" + AppHelper.formatNumber(rs.getDoubleValue("SumCostOfGoods")) + "</td>" 
                                + "<td>" + AppHelper.formatNumber(rs.getDoubleValue("SumAmount") - rs.getDoubleValue("SumCostOfGoods")) + "</td>" 
                                + "<td>" + AppHelper.formatNumber(rs.getDoubleValue("AvgCostPrice")) + "</td>"
                                + "<td>" + AppHelper.formatNumber(rs.getDoubleValue("AvgSoldPrice")) + "</td>"
                                + "") : "")
                                + "</tr>"));
                    }

                    // Each product becomes one self-closing Result element, followed by a tab; the
                    // cost attributes appear only with canViewCosts.
                    if (rpmode == 2) {//xml
                        AppHelper.append(page, ("<Result SN=\"" + (SN) + "\" "
                                + "ProductID=\"" + (rs.getString("ProductID")) + "\" "
                                + "Product=\"" + (AppHelper.escapeXml(rs.getString("Product"))) + "\" "
                                + "Measure=\" " + rs.getString("Measure") + "\" "
                                + "SumQty=\"" + AppHelper.formatDecimal(rs.getDoubleValue("SumQty"), 2) + "\" "
                                + "SumDiscount=\""+AppHelper.formatNumber(rs.getDouble("SumDiscount"))+"\" "
                                + "SumAmount=\"" + AppHelper.formatNumber(rs.getDoubleValue("SumAmount")) + "\" "
                                + (canViewCosts ? ("SumCostOfGoods=\"" + AppHelper.formatNumber(rs.getDoubleValue("SumCostOfGoods")) + "\" "
                                + "AvgCostPrice=\"" + AppHelper.formatNumber(rs.getDoubleValue("AvgCostPrice")) + "\" "
                                + "AvgSoldPrice=\"" + AppHelper.formatNumber(rs.getDoubleValue("AvgSoldPrice")) + "\" ") : "")
                                + "/>\t"));
                    }
                    if (rpmode == 3) {//json
                        // A comma goes before every record except the first, when SN is 1, so the
                        // array stays valid JSON without trimming afterwards.
                        AppHelper.append(page, (((SN == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + SN + "\" "
                                + ",\"ProductID\":\"" + (rs.getString("ProductID")) + "\" "
                                + ",\"Product\":\"" + AppHelper.escapeJson(rs.getString("Product")) + "\" "
                                + ",\"Measure\":\" " + rs.getString("Measure") + "\" "
                                + ",\"SumQty\":\"" + AppHelper.formatDecimal(rs.getDoubleValue("SumQty"), 2) + "\" "
                                + ",\"SumDiscount\":\""+AppHelper.formatNumber(rs.getDouble("SumDiscount"))+"\" "
                                + ",\"SumAmount\":\"" + AppHelper.formatNumber(rs.getDoubleValue("SumAmount")) + "\" "
                                + (canViewCosts ? (",\"SumCostOfGoods\":\"" + AppHelper.formatNumber(rs.getDoubleValue("SumCostOfGoods")) + "\" "
                                + ",\"AvgCostPrice\":\"" + AppHelper.formatNumber(rs.getDoubleValue("AvgCostPrice")) + "\" "
                                + ",\"AvgSoldPrice\":\"" + AppHelper.formatNumber(rs.getDoubleValue("AvgSoldPrice")) + "\" ") : "")));
                        AppHelper.append(page, "}");
                    }
                    
                    // Only the product name passes through escapeCsv; the numbers use
                    // formatAmountPlain rather than the formatNumber used in the other formats.
                    if (rpmode == 8) {
                        AppHelper.append(page, 
                                "" + (rs.getString("ProductID")) +""
                                + "," + AppHelper.escapeCsv(rs.getString("Product"))  + ""
                                + "," + rs.getString("Measure")
                                + "," + AppHelper.formatAmountPlain(rs.getDoubleValue("SumQty"))
                                + "," + AppHelper.formatAmountPlain(rs.getDouble("SumDiscount"))
                                + "," + AppHelper.formatAmountPlain(rs.getDoubleValue("SumAmount"))
                                + (canViewCosts ? ("," + AppHelper.formatAmountPlain(rs.getDoubleValue("SumCostOfGoods")) + "" 
                                + "," + AppHelper.formatAmountPlain(rs.getDoubleValue("AvgCostPrice")) + "" 
                                + "," + AppHelper.formatAmountPlain(rs.getDoubleValue("AvgSoldPrice")) + "") : "")
                        );
                        AppHelper.append(page, "\n");
                    }

                }
                // The result set is closed once all rows are written, before the footers that use
                // only the collected totals and SN.
                rs.close();

                if (rpmode == 1) {
                    
                    if(groupby > 0){
                        // The loop writes a subtotal only when a new group begins, so the last
                        // group's subtotal is written here after the rows run out.
                        if(groupTotals.getCurrencyId() != 0){
                        AppHelper.append(page, ("<tr>"
                                + "<td></td>"
                                + "<td class='in20'>Total " + AppHelper.escapeXml(currentGroupName) + "</td>"
                                + "<td></td>"
                                + "<td class='total'>" + AppHelper.formatNumber(groupTotals.get(1)) + "</td>"
                                + (ss.getSettingInt("CustomersCanGetDiscountDuringInvoicing")==1 ? "<td class='total'>"+AppHelper.formatNumber(groupTotals.get(2))+"</td>" : "")
                                + "<td class='total'>" + AppHelper.formatNumber(groupTotals.get(3)) + "</td>"
                            + (canViewCosts ? ("<td class='total'>" + AppHelper.formatNumber(groupTotals.get(4)) + "</td>" 
                                + "<td class='total'>" + AppHelper.formatNumber(groupTotals.get(5)) + "</td>"
                                   + "<td></td>"
                                    + "<td></td>" +
                                    "") : "")
                                + "</tr>"));
                        groupTotals.reset();
                        }
                    }
                    //totals
                    AppHelper.append(page, (
                            "</tbody>"
                            + "<tfoot>"
                            + "<tr>"
                            + "<th>" + AppHelper.translate(ss,"Totals") + ": </th>"
                            + "<th></th>"
                            + "<th></th>"
                            + "<th  >" + AppHelper.formatNumber(currencyTotals.get(1)) + "</th>"
                            + (ss.getSettingInt("CustomersCanGetDiscountDuringInvoicing")==1 ? "<th>"+AppHelper.formatNumber(currencyTotals.get(2))+"</th>" : "")
                            + "<th>" + AppHelper.formatNumber(currencyTotals.get(3)) + "</th>"
                            + (canViewCosts ? ("<th>" + AppHelper.formatNumber(currencyTotals.get(4)) + "</th>" 
                                + "<th>" + AppHelper.formatNumber(currencyTotals.get(5)) + "</th>"
                                   + "<th></th>"
                                    + "<th></th>" +
                                    "") : "") 
                                + "</tr>" 
                                + "</tfoot>"
                            + "</table>"
                            + "</div>"
                    ));
                    // The separate record-count box is added only for an ungrouped table.
                    if (groupby == 0) {
                        AppHelper.append(page, AppHelper.totalsHtml(ss, AppHelper.translate(ss,"Total")+" "+AppHelper.translate(ss,"Records"), AppHelper.formatNumber((double) SN)));
                    }
                }

                if (rpmode == 2) {
                    // The Totals element carries the record count before the root element is
                    // closed.
                    AppHelper.append(page, "<Totals Currency=\""+""+"\" Name=\"Total Records\" Value=\"" + AppHelper.formatNumber((double) SN) + "\"/>");
                    AppHelper.append(page, "</data>");
                }
                if (rpmode == 3) {//json
                    // Closes the records array and adds recordcount as a string, ending the object
                    // opened before the loop.
                    AppHelper.append(page, ("],"
                            + "\"recordcount\":\"" + SN + "\" "
                            + "}"));
                }

                if (rpmode == 8) {
                    // In headless mode the CSV ends after the last data row, with no RecordCount
                    // line.
                    if (!ss.headlessMode) {
                        AppHelper.append(page, "\nRecordCount:," + SN+"\n");
                    }
                }
                
            break;
            }
            // Modes 4 and 5 add nothing to the page, so writeOutput gets an empty page for them.
            case 4:
            case 5:
                
                break;

            
            default:
            {
                // The date object is read again here so the form can check the radio button that
                // matches the request, with DateTime as the default.
                String dateOBJ = "DateTime";
                if (AppHelper.isNotEmpty(AppHelper.getParameter(request, "DateObject"))) {
                    dateOBJ = AppHelper.getCleanParameter(request, "DateObject");
                }
                // The form is assembled in order: search box, date range, date column choice,
                // location, then the filter fields the data branch reads.
                AppHelper.searchBox(page, ss, script, new String[0]);
                AppHelper.appendDefaultDateRange(page,ss);
                // The three radio values DateTime, DateTimeWritten and -1 are the values the data
                // branch tests; -1 makes it drop all date and time bounds.
                AppHelper.writeFormGroup(page, ss, (AppHelper.translate(ss, "Date")
                        + " " + AppHelper.translate(ss, "parameter")
                        + " " + AppHelper.translate(ss, "to")
                        + " " + AppHelper.translate(ss, "use")),
                        ("<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  " 
                        + (AppHelper.equalsSafe(dateOBJ, "DateTime") ? "checked" : "") + "    />" 
                        + AppHelper.translate(ss, "Value") + " " + AppHelper.translate(ss, "Date") 
                        + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\" " 
                        + (AppHelper.equalsSafe(dateOBJ, "DateTimeWritten") ? "checked" : "") + " />" 
                        + "" + AppHelper.translate(ss, "Date") + " " + AppHelper.translate(ss, "Written") + " \n"
                        + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "
                        + "" + AppHelper.translate(ss, "None") + "/"+AppHelper.translate(ss, "Ignore")+" " + AppHelper.translate(ss, "Date") + " \n"));

                AppHelper.addLocationField(page, ss, true);
               
                // Each picker and text field is refilled from the request parameter of the same
                // name, so a submitted search shows its values again.
                AppHelper.writePopupPicker(page, ss, "warehousepicker", "WareHouseID", (AppHelper.isNotNull(AppHelper.getParameter(request, "WareHouseID")) ? 
                AppHelper.getCleanParameter(request, "WareHouseID") : ""), AppHelper.translate(ss, ss.getWareHouseLabel()), new String[0]);

                AppHelper.writePopupPicker(page, ss, "customerpicker", "CustomerID",(AppHelper.isNotNull(AppHelper.getParameter(request, "CustomerID")) ? 
                AppHelper.getCleanParameter(request, "CustomerID") : ""), 
                AppHelper.translate(ss,ss.getCustomerLabel())+"-ID", new String[0]);
                
                 // A value typed here makes the data branch set the customer id to "0" and filter
                 // by this name instead.
                 AppHelper.addTextField(page, ss, "AnonymousName",
                         (AppHelper.isNotNull(AppHelper.getParameter(request, "AnonymousName")) ? 
                         AppHelper.getCleanParameter(request, "AnonymousName") : ""), AppHelper.translate(ss,"Walk-In")+" "+AppHelper.translate(ss,ss.getContactNameLabel()) );        
                 

                AppHelper.addTextField(page, ss, "InvoiceID",
                        (AppHelper.isNotNull(AppHelper.getParameter(request, "InvoiceID")) ? AppHelper.getCleanParameter(request, "InvoiceID") : ""), 
                        AppHelper.translate(ss, ss.getInvoiceLabel()) + "-ID");
                
               

                AppHelper.writePopupPicker(page, ss, "productpicker", "ProductID",(AppHelper.isNotNull(AppHelper.getParameter(request, "ProductID")) 
                ? AppHelper.getCleanParameter(request, "ProductID") : ""), 
                AppHelper.translate(ss, ss.getProductLabel()), new String[0]);
                
                
                AppHelper.addTextField(page, ss, "StockID",
                        (AppHelper.isNotNull(AppHelper.getParameter(request, "StockID")) ? AppHelper.getCleanParameter(request, "StockID") : ""), 
                        AppHelper.translate(ss,"Stock")+"-ID");

                AppHelper.addTextField(page, ss, "Note", (AppHelper.isNotNull(AppHelper.getParameter(request, "Note")) ? 
                AppHelper.getCleanParameter(request, "Note") : ""),  AppHelper.translate(ss,"Name/Description") );

                // The category and class fields and the Group By select appear only when the
                // UseProductsAttributes setting is 1; option values 0, 1 and 2 match what the data
                // branch reads.
                if(ss.getSettingInt("UseProductsAttributes") == 1){
                            AppHelper.addCategoryField(page, script, ss);
                            AppHelper.addClassField(page, script, ss);

                    // grouping by category is preselected
                    final int groupby = 1;
                    AppHelper.writeFormGroup(page, ss, AppHelper.translate(ss,"Group By"),
                    ("<select class=\"form-control\" name=\"GroupBy\"  ><option value='0' >"+ 
                    AppHelper.translate(ss,"None")+"</option>" + 
                    "<option value='1' " + ((groupby == 1) ? " selected " : "") + ">"+ AppHelper.translate(ss,ss.getItemCategoryLabel())+"</option>" + 
                    "<option value='2'" + ((groupby == 2) ? " selected " : "") + ">" + AppHelper.translate(ss,ss.getItemClassLabel()) + "</option>" + 
                    "</select>"));
                }
                          
                //paid
                AppHelper.writeFormGroup(page, ss, AppHelper.translate(ss,"Paid"),
                    "<select class=\"form-control\" name=\"Paid\" >"
                    + "<option value=\"\">"+AppHelper.translate(ss,"Any")+"</option>"
                    + "<option value=\"1\">"+AppHelper.translate(ss,"YES")+"</option>"
                    + "<option value=\"0\">"+AppHelper.translate(ss,"Pending")+"</option>"
                    + "</select>");
                
                // The Supplied select is wrapped in a div hidden when
                // getInvoicedItemsAutoSupplied() is 1; its empty "Any" option adds no Supplied
                // filter entry.
                AppHelper.append(page, "<div style=\""+(ss.getInvoicedItemsAutoSupplied() == 1?"display:none;":"")+"\">");//hidden when invoiced items are supplied automatically
                    AppHelper.writeFormGroup(page, ss, AppHelper.translate(ss,"Supplied"),
                    (
                            ("<select class=\"form-control\" name=\"Supplied\"  ><option value='' >"
                                    +AppHelper.translate(ss,"Any")+"</option>" 
                                    + "<option value='1' >"+AppHelper.translate(ss,"YES")+"</option>" 
                                    + "<option value='0'>"+AppHelper.translate(ss,"NO")
                            + "</option></select>")

                    ));
                AppHelper.append(page, "</div>");
                
               // The unit price is sent as text and passed on under UnitPrice only when it is not
               // empty.
               AppHelper.addTextField(page, ss, "UnitPrice", (AppHelper.isNotNull(AppHelper.getParameter(request, "UnitPrice")) ? 
               AppHelper.getCleanParameter(request, "UnitPrice") : ""),  AppHelper.translate(ss,"Unit Price") );

                // Supplier and user ids also go into the filter; the user id is replaced by the
                // session user's id when permission 244 is missing.
                AppHelper.writePopupPicker(page, ss, "supplierpicker", "SupplierID", (AppHelper.isNotNull(AppHelper.getParameter(request, "SupplierID")) ?
                AppHelper.getCleanParameter(request, "SupplierID") : ""), AppHelper.translate(ss, ss.getSupplierLabel()), new String[0]);
                
                AppHelper.writePopupPicker(page, ss, "userpicker", "UserID",(AppHelper.isNotNull(AppHelper.getParameter(request, "UserID")) ? 
                AppHelper.getCleanParameter(request, "UserID") : ""), AppHelper.translate(ss,ss.getUserLabel())+"-ID", new String[0]);
                
                // The search box is written with mode 4.
                AppHelper.dataSearchBoxWithMode(page, ss, script, 4);
                break;
            }

        }

        // The title is built from the session's product label before translation, so the
        // translation lookup depends on that label.
        AppHelper.writeOutput(request, response, dbC, ss, 
                AppHelper.translate(ss,"Sold " + ss.getProductLabel() + "s Summary"), page, rpmode);

    }

    @Override
    public String getServletInfo() {
        // Returns a fixed name for the servlet description.
        return "Sales_InvoiceViewItems";
    }

}
