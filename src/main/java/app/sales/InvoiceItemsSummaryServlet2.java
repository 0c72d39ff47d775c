/*
 * Builds a per-service summary of invoice line items. In report modes 1, 2, 3 and 8 it reads
 * filters from the request, runs one SQL query grouped by ServiceID, and writes the rows as an
 * HTML table, XML, JSON or CSV. Modes 4 and 5 build nothing here, and every other mode renders the
 * filter form instead. All output goes into one StringBuilder, which writeOutput sends along with
 * the mode. Filters travel in a key/value map that DefaultReport.buildServiceItemsQuery turns into
 * the rest of the query, and optional category grouping adds subtotal rows in HTML mode only.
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
 * The servlet answers on two URL patterns, the bare path and the same path ending in .jsp, and
 * both go to renderPage.
 */
@WebServlet(name = "Sales_PInvoiceViewItems_Summary", urlPatterns = {
    "/Sales_PInvoiceViewItems_Summary",
    "/Sales_PInvoiceViewItems_Summary.jsp"
})
public class InvoiceItemsSummaryServlet2 extends BaseServlet {
    // Runs once per request: it checks the session and module access, then takes either the report
    // branch or the form branch on rpMode, and always ends with writeOutput, even when the buffer
    // is empty in modes 4 and 5.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
                           DbConnector db, SessionSettings settings) {
        // Both access checks run before any request parameter is read; the module id "15" and the
        // flag true are passed on unchanged.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "15", true);

        String scriptName = AppHelper.getScriptName(request);
        String PageContent = "";
        StringBuilder b = new StringBuilder();
        // The mode picks the output: 1 is an HTML table, 2 is XML, 3 is JSON and 8 is CSV; any
        // other value except 4 and 5 shows the filter form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        if (rpMode == 1 || rpMode == 2 || rpMode == 3 || rpMode == 8 /*csv*/) {
            String startDate = AppHelper.startDate(request, settings);
            String stopDate = AppHelper.stopDate(request, settings);
            String startTime = AppHelper.startDateTime(request, settings);
            String stopTime = AppHelper.stopDateTime(request, settings);
            // The location filter can come back as a comma-separated list, which is routed to a
            // different filter key further down.
            String LocationNo = AppHelper.locationFilter(request, settings, db);

            String PurchaseOrderNo = "";
            String ProductID = "";
            String ReferenceNo = "";
            String InvoiceNo = "";
            String PaymentNo = "";
            String RMANo = "";
            String PInvoiceNo = "";
            String JournalNo = "";
            // The date field defaults to "DateTime" when the request gives none.
            String DateObject = "DateTime";
            if (AppHelper.hasValue(AppHelper.getParamValue(request, "DateObject"))) {
                DateObject = AppHelper.getParamString(request, "DateObject");
            }
            //'None' selected: ignore the date range
            if (DateObject.equalsIgnoreCase("-1")) {
                // With "-1" all four bounds are emptied, so none of them is added to the filter;
                // DateObject itself is still added with the value -1.
                startDate = "";
                stopDate = "";
                startTime = "";
                stopTime = "";
            } 
            String CustomerID = "";
            // Optional text filters are read with isPresent, while the filter map below is filled
            // only when hasValue accepts the value.
            if (AppHelper.isPresent(AppHelper.getParamValue(request, "CustomerID"))) {
                CustomerID = AppHelper.getParamString(request, "CustomerID");
            } 
            
            String PInvoiceID = "";
            if (AppHelper.isPresent(AppHelper.getParamValue(request, "PInvoiceID"))) {
                PInvoiceID = AppHelper.getParamString(request, "PInvoiceID");
            } 
            String ServiceID = "";
            if (AppHelper.isPresent(AppHelper.getParamValue(request, "ServiceID"))) {
                ServiceID = AppHelper.getParamString(request, "ServiceID");
            } 
            String Note = "";
            if (AppHelper.isPresent(AppHelper.getParamValue(request, "Note"))) {
                Note = AppHelper.getParamString(request, "Note");
            } 
            
            String Qty = "";
            if (AppHelper.isPresent(AppHelper.getParamValue(request, "Qty"))) {
                Qty = AppHelper.getParamString(request, "Qty");
            } 
            String UserID = "";
            if (AppHelper.isPresent(AppHelper.getParamValue(request, "UserID"))) {
                UserID = AppHelper.getParamString(request, "UserID");
            } 
            
            String UnitPrice = "";
            if (AppHelper.isPresent(AppHelper.getParamValue(request, "UnitPrice"))) {
                UnitPrice = AppHelper.getParamString(request, "UnitPrice");
            } 
            String Supplied = "";
            if (AppHelper.isPresent(AppHelper.getParamValue(request, "Supplied"))) {
                Supplied = AppHelper.getParamString(request, "Supplied");
            } 
            String CategoryID = "";
            if (AppHelper.isPresent(AppHelper.getParamValue(request, "CategoryID"))) {
                CategoryID = AppHelper.getParamString(request, "CategoryID");
            } 
            String Archived = "";
            String Paid = "";
            if (AppHelper.isPresent(AppHelper.getParamValue(request, "Paid"))) {
                Paid = AppHelper.getParamString(request, "Paid");
            } 

            // The SQL adds category columns and category ordering only when this equals 1, but the
            // HTML subtotal logic runs for any value above 0.
            int GroupBy = AppHelper.getIntParam(request, "GroupBy");

            boolean customersearch = false;
            String anonname = "";
            // A walk-in name replaces any CustomerID parameter with "0" and sets customersearch,
            // which is passed as the second argument to buildServiceItemsQuery.
            if (AppHelper.hasValue(AppHelper.getParamValue(request, "AnonymousName"))) {
                anonname = AppHelper.getParamString(request, "AnonymousName");
                CustomerID = "0";
                customersearch = true;
            }

            // The keys put here are the names buildServiceItemsQuery reads; a later put with the
            // same key replaces the earlier value.
            Map<String, String> filter = new HashMap<>();
            if (AppHelper.hasValue(PInvoiceID)) {
                filter.put("PInvoiceID", PInvoiceID);
            } 
            if (AppHelper.hasValue(CustomerID)) {
                filter.put("CustomerID", CustomerID);
            } 
            if (AppHelper.hasValue(anonname)) {
                filter.put("AnonymousName", anonname);
            } 
            if (AppHelper.hasValue(Supplied)) {
                filter.put("Supplied", Supplied);
            } 
            if (AppHelper.hasValue(LocationNo)){
                //a comma-separated value holds several locations
                if(LocationNo.contains(",")){
                    filter.put("LocationIDs", LocationNo);
                }else{
                    filter.put("LocationID", LocationNo);
                }
            }
            // Session locations are written after the request filter, so they replace a comma-list
            // LocationIDs. Example: request "3,7" with session "5" leaves LocationIDs=5, while
            // request "3" with session "5" keeps both LocationID=3 and LocationIDs=5.
            if (AppHelper.hasValue(settings.locationIds)){
                filter.put("LocationIDs", settings.locationIds);
            }   
            if (AppHelper.hasValue(UserID)) {
                filter.put("UserID", UserID);
            }
            if (AppHelper.hasValue(ServiceID)) {
                filter.put("ServiceID", ServiceID);
            }
            if (AppHelper.hasValue(Note)) {
                filter.put("Note", Note);
            }
            if (AppHelper.hasValue(Qty)) {
                filter.put("Qty", Qty);
            }
            if (AppHelper.hasValue(UnitPrice)) {
                filter.put("UnitPrice", UnitPrice);
            }

            if (AppHelper.hasValue(startDate)) {
                filter.put("startDate", startDate);
            }
            if (AppHelper.hasValue(stopDate)) {
                filter.put("stopDate", stopDate);
            }
            if (AppHelper.hasValue(DateObject)) {
                filter.put("DateObject", DateObject);
            }
            if (AppHelper.hasValue(startTime)) {
                filter.put("startTime", startTime);
            }
            if (AppHelper.hasValue(stopTime)) {
                filter.put("stopTime", stopTime);
            }

            if (AppHelper.hasValue(CategoryID)) {
                filter.put("CategoryID", CategoryID);
            }
            if (AppHelper.hasValue(Paid)) {
                filter.put("Paid", Paid);
            }
          

            //without permission 244 only the current user's items are shown
            if (!settings.hasPermission(244)) {
                // This put replaces any UserID taken from the request, so the picker value is
                // ignored for such users.
                filter.put("UserID", settings.getUserId() + "");
            }
            // LastUpdate is added only when it is positive, so a missing or zero value adds no
            // filter.
            int lastupdate = AppHelper.getIntParam(request, "LastUpdate");
            if (lastupdate > 0) {
                filter.put("LastUpdate", lastupdate + "");
            }

            // Discount and amount are converted per row with the invoice's ToGCRate before
            // summing. Example: UnitPriceA 10, ItemDiscount 2, Qty 3 and rate 1.5 give discount
            // 2*3*1.5=9 and amount (10-2)*3*1.5=36. Ordering by CategoryID keeps each category's
            // rows together, which the subtotal logic relies on.
            String SQL = "SELECT `ServiceID`, `services`.`Name` as `Service`"
                + ((GroupBy == 1) ? ",`categories`.`Name` as `Category`,`services`.`CategoryID`" : "") + " " + ",sum(`Qty`) as `SumQty` "
                + " ,sum( `ItemDiscount`*`Qty`*`invoicep`.`ToGCRate`) as `SumDiscount` "
                + " ,sum((`UnitPriceA`-`ItemDiscount`)*`Qty`*`invoicep`.`ToGCRate`) as `SumAmount` "
                + DefaultReport.buildServiceItemsQuery(false, customersearch, false, filter, settings)
                + " group by `ServiceID`"
                + ((GroupBy == 1) ? " order by `CategoryID` asc " : "")
                + "";
            ResultSetWrapper rs = db.query(SQL);

            // c counts the rows read; it supplies the SN value of each record and the final record
            // count.
            int c = 0;
            int i = 0;
            if (rpMode == 1) {
                // The header cells must match the data cells in each row: the discount column
                // appears only when CustomersCanGetDiscountDuringInvoicing is 1, and the same test
                // is repeated for every row and subtotal.
                AppHelper.appendHtml(b, "<div  class=\"scrolldiv table-responsive\"><table class=\""+((GroupBy>0)?"removeablecolumns":"advtablesorter")+" table table-condensed table-striped table-hover\" >"
                    + "<thead>" + "<tr>" + "<th  st=\"1\" >" 
                    + AppHelper.translate(settings, settings.getServiceLabel()) + " ID</th>" 
                    + "<th st=\"0\">" + AppHelper.translate(settings, settings.getServiceLabel()) + "</th>" 
                    + "<th  st=\"2\" >" + AppHelper.translate(settings, "Sum(Qty)") + "</th>" 
                    + ((settings.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1) ? "<th  st=\"2\">" + AppHelper.translate(settings, "Sum(Discount)") + "</th>" : "") 
                    + "<th  st=\"2\" >" + AppHelper.translate(settings, "Sum(Amount)") + "</th>" 
                    + "</tr>" 
                    + "</thead>" 
                    + "<tbody>");
            }

            if (rpMode == 2) {
                AppHelper.appendHtml(b, "<data>");
            }

            if (rpMode == 3) {
                // This opens the records array, which is closed after the loop together with
                // recordcount.
                AppHelper.appendHtml(b, "{\"status\":\"1\",\"records\":[");
            }
            if(rpMode==8){//csv
                // The CSV header always lists SumDiscount, whatever the discount setting is.
                AppHelper.appendHtml(b, "ServiceID,Service,SumQty,SumDiscount,SumAmount");
                AppHelper.appendHtml(b, "\n");
            }

            // Slots 1, 2 and 3 hold the sums of quantity, discount and amount across all rows.
            CurrencyTotals t = new CurrencyTotals(0);
            // Holds the same three sums for the current category only; it is cleared each time a
            // subtotal row is written.
            CurrencyTotals tGroup = new CurrencyTotals(0);
            int lastgroup = 0;
            String lastgroupname = "";
            String groupfieldid = "CategoryID";
            String groupfieldname = "Category";
            while (rs.next()) {

                if (i == 1) {
                    i = 0;
                } else {
                    i = 1;
                }

                c++;
                t.add(1, rs.getRoundedDouble("SumQty"));
                t.add(2, rs.getRoundedDouble("SumDiscount"));
                t.add(3, rs.getRoundedDouble("SumAmount"));
                if (rpMode == 1) {

                    if (GroupBy>0) {
                        // lastgroup starts at 0, so the first row with a nonzero category writes a
                        // header. Example: with categories 4, 4, 9, the row for 9 writes the
                        // subtotal for 4 and then the header for 9, and the subtotal for 9 is
                        // written after the loop.
                        if (lastgroup != rs.getInt(groupfieldid)) {
                            // A subtotal is written only when the running group holds sums, so no
                            // empty total row appears before the first header.
                            if (tGroup.count() != 0) {
                                AppHelper.appendHtml(b, "<tr><td></td><td  class='in20 ital'>Total " + lastgroupname + "</td>"
                                    + "<td class='total'>" + AppHelper.formatAmount(tGroup.getTotal(1)) + "</td>"
                                    + ((settings.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1) ? ("<td class='total'>" + AppHelper.formatAmount(tGroup.getTotal(2)) + "</td>") : "")
                                    + "<td class='total'>" + AppHelper.formatAmount(tGroup.getTotal(3)) + "</td>"
                                    + "</tr>");
                                // clear after printing                             
                                tGroup.clear();
                            }
                            
                            AppHelper.appendHtml(b, "<tr><td></td><td colspan='4' class='in20 ital'>" + AppHelper.escapeXml(rs.getString(groupfieldname)) + "</td>" + "</tr>");
                        }
                        // The category id and escaped name are stored after the change test so the
                        // next row compares against this one and the subtotal row can print the
                        // name.
                        lastgroup = rs.getInt(groupfieldid);
                        lastgroupname = AppHelper.escapeXml(rs.getString(groupfieldname));
                        // Called on every grouped row with the current category id, before that
                        // row's sums are added.
                        tGroup.reset(lastgroup);
                        tGroup.add(1, rs.getRoundedDouble("SumQty"));
                        tGroup.add(2, rs.getRoundedDouble("SumDiscount"));
                        tGroup.add(3, rs.getRoundedDouble("SumAmount"));                            
                    }
                    
                        // Written for every row in HTML mode, grouped or not, after any subtotal
                        // and header rows that the category change produced.
                        AppHelper.appendHtml(b, "<tr><td>" + rs.getString("ServiceID") + "</td>"
                            + "<td>" + AppHelper.escapeXml(rs.getString("Service")) + "</td>"
                            + "<td>" + AppHelper.formatAmount(rs.getRoundedDouble("SumQty")) + "</td>"
                            + ((settings.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1) ? ("<td>" + AppHelper.formatAmount(rs.getDouble("SumDiscount")) + "</td>") : "")
                            + "<td>" + AppHelper.formatAmount(rs.getRoundedDouble("SumAmount")) + "</td>"
                            + "</tr>");
                    
                }
                //Return XML if requested
                if (rpMode == 2) {
                    // Each row becomes one self-closing Result element, with its running number in
                    // SN and the quantity formatted to two digits.
                    AppHelper.appendHtml(b, "" + "<Result SN=\"" + c + "\" "
                        + "ServiceID=\"" + rs.getString("ServiceID") + "\" "
                        + "Service=\"" + AppHelper.escapeXml(rs.getString("Service")) + "\" "
                        + "SumQty=\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("SumQty"), 2) + "\" "
                        + "SumDiscount=\"" + AppHelper.formatAmount(rs.getDouble("SumDiscount")) + "\" "
                        + "SumAmount=\"" + AppHelper.formatAmount(rs.getRoundedDouble("SumAmount")) + "\" "
                        + "/>" + "\t");
                }

                if (rpMode == 3) {
                    // A comma is placed before every record except the first, where c is 1, so the
                    // array stays valid JSON.
                    AppHelper.appendHtml(b, ((c == 1) ? "" : ",") 
                        + "{" + "\"SN\":\"" + c + "\" "
                        + ",\"ServiceID\":\"" + rs.getString("ServiceID") + "\" "
                        + ",\"Service\":\"" + AppHelper.escapeJson(rs.getString("Service")) + "\" "
                        + ",\"SumQty\":\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("SumQty"), 2) + "\" "
                        + ",\"SumDiscount\":\"" + AppHelper.formatAmount(rs.getDouble("SumDiscount")) + "\" "
                        + ",\"SumAmount\":\"" + AppHelper.formatAmount(rs.getRoundedDouble("SumAmount")) + "\" ");
                    AppHelper.appendHtml(b, "}");
                }
                //csv
                if(rpMode == 8){//csv
                    // Only the service name passes through csvField; the id and the three numbers
                    // are written as plain values.
                    AppHelper.appendHtml(b, "" 
                    + rs.getString("ServiceID") + ","
                    + AppHelper.csvField(rs.getString("Service")) + ","
                    + AppHelper.formatDouble(rs.getRoundedDouble("SumQty")) + ","
                    + AppHelper.formatDouble(rs.getDouble("SumDiscount")) + ","
                    + AppHelper.formatDouble(rs.getRoundedDouble("SumAmount"))
                    );
                    AppHelper.appendHtml(b, "\n");
                }                    
            }
            rs.refreshRows();

            if (rpMode == 1) {
               
                    // The loop writes a subtotal only when the category changes, so the last
                    // category's subtotal has to be written here.
                    if (GroupBy>0 && tGroup.count() != 0) {
                        //we have something
                        AppHelper.appendHtml(b, "<tr><td></td><td class='in20'>Total " + lastgroupname + "</td>"
                            + "<td class='total'>" + AppHelper.formatAmount(tGroup.getTotal(1)) + "</td>"
                            + ((settings.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1) ? ("<td class='total'>" + AppHelper.formatAmount(tGroup.getTotal(2)) + "</td>") : "")
                            + "<td class='total'>" + AppHelper.formatAmount(tGroup.getTotal(3)) + "</td>"
                            + "</tr>");
                        //clear group totals
                        tGroup.clear();
                    }
                
                AppHelper.appendHtml(b, "</tbody></table></div>");

                
                    // The record-count row is added only to ungrouped tables.
                    if(GroupBy==0) AppHelper.appendHtml(b,AppHelper.totalsHtml(settings,AppHelper.translate(settings,"Total" )+" "+AppHelper.translate(settings,"Records"),AppHelper.formatAmount(c)));
                
            }

            if (rpMode == 2) {
                // The count goes in a Totals element before the root element is closed.
                AppHelper.appendHtml(b, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatAmount(c) + "\"/>");

                AppHelper.appendHtml(b, "</data>");
            }

            if (rpMode == 3) {
                // The record count is closed off as a quoted string, the same way each field value
                // is quoted.
                AppHelper.appendHtml(b, "],\"recordcount\":\"" + c + "\" " + "}");
            }

            // In headless mode the CSV ends after the data rows, with no RecordCount line.
            if(rpMode==8 && !settings.headlessMode){//csv
                AppHelper.appendHtml(b, "\nRecordCount:," + c + "\n");                
            }
        } else if (rpMode != 4 && rpMode != 5) {

            // Form branch: it builds the filter page, whose submission sends the same parameter
            // names that the report branch reads.
            AppHelper.writeHeader(b, settings, scriptName);

            AppHelper.appendDefaultDates(b, settings);

            // The date choice is read again only to pre-check the radio button; the None option
            // never gets a checked attribute, so after a "-1" submission neither option shows as
            // chosen.
            String DateObject = "DateTime";
            if (AppHelper.hasValue(AppHelper.getParamValue(request, "DateObject"))) {
                DateObject = AppHelper.getParamString(request, "DateObject");
            }
            AppHelper.appendFormGroup(b, settings, AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "parameter") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  " + (AppHelper.isSameValue(DateObject, "DateTime") ? "checked" : "") + "    />" + AppHelper.translate(settings, "Value") + " " + AppHelper.translate(settings, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + AppHelper.translate(settings, "None") + "/" + AppHelper.translate(settings, "Ignore") + " " + AppHelper.translate(settings, "Date") + " \n");

            AppHelper.appendLocationFilter(b, settings,true);

            AppHelper.writePickerField(b, settings, "customerpicker", "CustomerID", (AppHelper.isPresent(AppHelper.getParamValue(request, "CustomerID")) ? AppHelper.getParamString(request, "CustomerID") : ""), AppHelper.translate(settings, settings.getCustomerLabel()) + "-ID");

            AppHelper.appendTextField(b, settings, "AnonymousName", (AppHelper.isPresent(AppHelper.getParamValue(request, "AnonymousName")) ? AppHelper.getParamString(request, "AnonymousName") : ""), AppHelper.translate(settings, "Walk-In") + " " + AppHelper.translate(settings, settings.getCustomerLabel()));

            AppHelper.appendTextField(b, settings, "PInvoiceID", (AppHelper.isPresent(AppHelper.getParamValue(request, "PInvoiceID")) ? AppHelper.getParamString(request, "PInvoiceID") : ""), AppHelper.translate(settings, settings.getInvoiceLabel()) + "-ID");

            AppHelper.writePickerField(b, settings, "servicepicker", "ServiceID", (AppHelper.isPresent(AppHelper.getParamValue(request, "ServiceID")) ? AppHelper.getParamString(request, "ServiceID") : ""), AppHelper.translate(settings, settings.getServiceLabel()) + "-ID");

            AppHelper.appendTextField(b, settings, "Note", (AppHelper.isPresent(AppHelper.getParamValue(request, "Note")) ? AppHelper.getParamString(request, "Note") : ""), AppHelper.translate(settings, "Name/Description"));

            if (settings.getIntSetting("UseProductsAttributes") == 1) {
                //allow grouping         
                AppHelper.writeProductCategory(b, scriptName, settings);
                // The grouping choice is offered only when product attributes are enabled, and
                // option 1 is pre-selected, so an unchanged form asks for category grouping.
                AppHelper.appendFormGroup(b, settings, AppHelper.translate(settings, "Group By"), "<select class=\"form-control\" name=\"GroupBy\"  >"
                    + "<option value='0' >" + AppHelper.translate(settings, "None") + "</option>"
                    + "<option value='1'  selected >" + AppHelper.translate(settings, settings.getCategoryLabel()) + "</option>"
                    + "</select>");
            }
            AppHelper.writePickerField(b, settings, "userpicker", "UserID", (AppHelper.isPresent(AppHelper.getParamValue(request, "UserID")) ? AppHelper.getParamString(request, "UserID") : ""), AppHelper.translate(settings, settings.getUserLabel()) + "-ID");

            AppHelper.appendPageFooter(b, settings, scriptName,4);
        }

        // The title joins the invoice and service labels, adds an "s" after the service label, and
        // ends with the translated "Summary"; writeOutput is given rpMode together with the filled
        // buffer.
        AppHelper.writeOutput(request, response, db, settings, settings.getInvoiceLabel() + " " + settings.getServiceLabel() + "s " + AppHelper.translate(settings, "Summary"), b, rpMode);
    }

    // Returns the same string as the name in the WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "Sales_PInvoiceViewItems_Summary";
    }
}
