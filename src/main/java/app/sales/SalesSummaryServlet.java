/*
 * Renders a sales summary web page that either shows a filter form or, for report modes 1 to 3,
 * runs four aggregate queries and appends their HTML tables to one StringBuilder. Request
 * parameters and session settings are gathered into one filter map. That map is handed to the
 * DefaultReport query builders for products, services, receipts and invoices, and its category and
 * class entries are dropped before the receipt and invoice queries. Each section appears only when
 * its query returns a row, and the product and service tables can be split into category groups
 * with subtotals. The builder goes to AppHelper.writeOutput in every mode, so modes 4 and 5 pass
 * it on empty under the same title.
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

/** Sales summary report: sold products, rendered services, payment receipts and taxes. */
@WebServlet(name = "Sales_Summary", urlPatterns = {"/Sales_Summary", "/Sales_Summary.jsp"})
public class SalesSummaryServlet extends BaseServlet {

  // Session and module checks run first, then rpMode picks the branch: 1 to 3 build the report, 4
  // and 5 add nothing, and 0 or any other value builds the filter form. Every branch reaches the
  // single writeOutput call at the end.
  @Override
  public void renderPage(
      HttpServletRequest request,
      HttpServletResponse response,
      DbConnector dbConnector,
      SessionSettings settings) {
    // Runs before any request parameter is read and before the access check for module "497"; what
    // either check does on failure is left to AppHelper.
    AppHelper.checkSession(request, response, settings, dbConnector);
    AppHelper.checkModuleAccess(request, settings, dbConnector, "497", true);
    String scriptName = AppHelper.getScriptName(request);
    String srchq = "";
    StringBuilder builder = new StringBuilder();
    // Cases 2, 1 and 3 share one body, so any of these modes renders the same report.
    int rpMode = AppHelper.getIntParam(request, "rpMode");
    switch (rpMode) {
      case 2:
      case 1:
      case 3:
        // report contents
        {
          // The time strings may come back empty, and the heading below uses that to choose
          // between plain dates and formatted date-times.
          String startDate = AppHelper.startDate(request, settings);

          String stopDate = AppHelper.stopDate(request, settings);

          String startTimeString = AppHelper.startDateTime(request, settings);

          String stopTimeString = AppHelper.stopDateTime(request, settings);

          String filterLoc = AppHelper.locationFilter(request, settings, dbConnector);

          // Defaults to "DateTime"; the form's radio buttons submit either "DateTime" or
          // "DateTimeWritten", and the value reaches the query builders under "DateObject".
          String dateObject = "DateTime";
          if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject"))) {
            dateObject = AppHelper.getRequestText(request, "DateObject");
          }

          String userId = "";
          String filterUser = "";
          // A UserID from the request is only a requested filter; the permission check further
          // down can replace it.
          if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID"))) {
            filterUser = AppHelper.getRequestText(request, "UserID");
          }
          String filterPin = "";
          String cid = "";
          if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CategoryID"))) {
            cid = AppHelper.getRequestText(request, "CategoryID");
          }

          String clid = "";
          if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ClassID"))) {
            clid = AppHelper.getRequestText(request, "ClassID");
          }

          // Only nonblank values are stored, so a missing parameter adds no key. The same map is
          // reused by all four queries, with category and class removed before the last two.
          Map<String, String> filter = new HashMap<>();
          if (AppHelper.isNotBlank(cid)) {
            filter.put("CategoryID", cid);
          }
          if (AppHelper.isNotBlank(clid)) {
            filter.put("ClassID", clid);
          }
          if (AppHelper.isNotBlank(filterLoc)) {
            // A comma marks a list of locations, stored under "LocationIDs"; a single value goes
            // under "LocationID". Example: "3,7" becomes LocationIDs and "3" becomes LocationID.
            if (filterLoc.contains(",")) {
              filter.put("LocationIDs", filterLoc);
            } else {
              filter.put("LocationID", filterLoc);
            }
          }
          // Runs after the request location, so a nonblank restricted list replaces any
          // LocationIDs value taken from the request. A single LocationID from the request stays
          // in the map alongside it.
          if (AppHelper.isNotBlank(settings.restrictedLocationIds)) {
            filter.put("LocationIDs", settings.restrictedLocationIds);
          }
          if (AppHelper.isNotBlank(startDate)) {
            filter.put("startDate", startDate);
          }
          if (AppHelper.isNotBlank(stopDate)) {
            filter.put("stopDate", stopDate);
          }
          if (AppHelper.isNotBlank(dateObject)) {
            filter.put("DateObject", dateObject);
          }
          if (AppHelper.isNotBlank(startTimeString)) {
            filter.put("startTime", startTimeString);
          }
          if (AppHelper.isNotBlank(stopTimeString)) {
            filter.put("stopTime", stopTimeString);
          }
          if (AppHelper.isNotBlank(filterUser)) {
            filter.put("UserID", filterUser);
          }
          // without permission 244 only the current user's data is shown
          if (!settings.hasPermission(244)) {
            // Placed after the request UserID, so it overwrites any user picked in the form; the
            // numeric id becomes a string through concatenation.
            filter.put("UserID", settings.getUserId() + "");
          }
          // The heading shows plain dates by default. When a start time is present, both bounds
          // are rebuilt as "date time" strings and formatted with the session date format and time
          // zone.
          String sdPrint = startDate;
          String edPrint = stopDate;
          if (!startTimeString.isEmpty()) {
            sdPrint =
                AppHelper.formatDatePatternValue(
                    settings.dateFormat, settings.getTimeZone(), startDate + " " + startTimeString);
            edPrint =
                AppHelper.formatDatePatternValue(
                    settings.dateFormat, settings.getTimeZone(), stopDate + " " + stopTimeString);
          }
          // The heading is skipped only when the request carries a nonblank "_4mdash" value.
          if (!AppHelper.isNotBlank(AppHelper.getRequestValue(request, "_4mdash"))) { // not 4M dash
            AppHelper.appendString(builder,
                "<h3 >Between " + sdPrint + " and " + edPrint + "</h3>");
          }

          // The query adds the category name and CategoryID columns and orders by CategoryID only
          // when this value is 1. The table class and the grouping loop below switch on any value
          // above zero.
          int groupby = AppHelper.getAbsIntParam(request, "GroupBy");

          String cvar = "products";
          String cata = "categories";
          // Per product, grouped by stocks.PID: the row count as Event, summed Qty, summed
          // (UnitPriceA - ItemDiscount) * Qty * ToGCRate, and the average of (UnitPriceA -
          // ItemDiscount) * ToGCRate. Example: one row at price 10, discount 1, qty 3 and rate 2
          // gives SumAmount 54 and AvgSoldPrice 18. The average is taken over matching rows and is
          // not weighted by Qty. Tables and conditions come from
          // DefaultReport.buildProductItemsDetailQuery with the filter map.
          ResultSetWrapper rs =
                dbConnector.query( // SF[0] Product
                    "SELECT  `"
                        + cvar
                        + "`.`Name` as `Product`,`"
                        + cvar
                        + "`.`Measure`"
                        + (groupby == 1 ? ",`" + cata + "`.`Name` as `Category`,`products`.`CategoryID`" : "")
                        + " ,count(*) as `Event`" // SF[1] NoSold
                        + " ,sum(`Qty`) as `SumQty` " // SF[2] Quantity
                        + " ,sum((`UnitPriceA`-`ItemDiscount`)*`Qty`"
                        + ("*`invoice`.`ToGCRate`" + ") as `SumAmount` ") // SF[3] Amount
                        + " ,avg((`UnitPriceA`-`ItemDiscount`)"
                        + ("*`invoice`.`ToGCRate`" + ") as `AvgSoldPrice` ") // SF[4] average price
                            + DefaultReport.buildProductItemsDetailQuery(false, false, false, false, filter, settings)
                            + (" group by `stocks`.`PID`")
                            + (groupby == 1 ? " order by `CategoryID` asc " : ""));
          int nbrLines = 0;
          // next() only probes for a first row, and beforeFirst() rewinds so the while loop below
          // still reads that row. With no rows, the whole product section, heading and table
          // included, is left out.
          if (rs.next()) {
            rs.beforeFirst();
            // else no product to prevent product total display
            AppHelper.appendString(builder, "<h3 >Sold " + settings.getProductLabel() + "s</h3>");
            // With grouping on, the table gets the removeablecolumns class instead of
            // advtablesorter. The order of these five header cells must match the five cells
            // written per row below.
            AppHelper.appendString(builder,
                "<div  class=\"scrolldiv table-responsive\">"
                    + "<table class=\""
                    + (groupby > 0 ? "removeablecolumns" : "advtablesorter")
                    + " table table-condensed table-striped table-hover\" >"
                    + "<thead>"
                    + "<tr>"
                    + "<th st=\"0\">"
                    + AppHelper.translate(settings, settings.getProductLabel())
                    + "</th>" // Product
                    + "<th  st=\"2\" >"
                    + AppHelper.translate(settings, "Qty")
                    + "</th>" // Quantity
                    + ("<th  st=\"2\" >"
                        + AppHelper.translate(settings, "Unit Price")
                        + "</th>" // Average price sold
                        + "<th  st=\"2\" >"
                        + AppHelper.translate(settings, "Amount")
                        + "</th>" // Amount
                        + "<th st=\"1\" >"
                        + AppHelper.translate(settings, "Event")
                        + "</th>" // Event
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>"));

            // aTotal collects the report-wide footer totals and grpA the running subtotal of the
            // current category; in both, slot 1 holds quantity and slot 3 holds amount. lstCat
            // starts at 0, and the first row's CategoryID is compared against it.
            CurrencyTotals aTotal = new CurrencyTotals(0);
            CurrencyTotals grpA = new CurrencyTotals(0);
            int lstCat = 0;
            String catName = "";
            String idname = "CategoryID";
            String catname = "Category";
            while (rs.next()) {
              nbrLines++;
              // Every row adds to the grand totals, whether or not grouping is on.
              aTotal.add(1, rs.getRoundedDouble("SumQty"));
              aTotal.add(3, rs.getRoundedDouble("SumAmount"));

              if (groupby > 0) {
                // Rows arrive ordered by CategoryID, so each category forms one contiguous run and
                // a change of ID marks a group boundary. Example with categories 5, 5, 7: header
                // 5, two rows, subtotal 5, header 7, one row, and the subtotal for 7 is written
                // after the loop.
                if (lstCat != rs.getInt(idname)) {
                  // Summarize group
                  if (grpA.count() != 0) {
                    // Written only when count() on grpA is nonzero; grpA is then cleared before
                    // the new category's header row.
                    AppHelper.appendString(builder,
                        "<tr><td  class='in20 ital'>Total "
                            + catName
                            + "</td>"
                            + "<td class='total'>"
                            + AppHelper.formatMoney(grpA.getTotal(1))
                            + "</td>"
                            + "<td></td>"
                            + "<td class='total'>"
                            + AppHelper.formatMoney(grpA.getTotal(3))
                            + "</td>"
                            + "<td></td>"
                            + "</tr>");
                    grpA.clear();
                  }
                  AppHelper.appendString(builder,
                      "<tr><td colspan='5' class='in20 ital'>"
                          + rs.getString(catname)
                          + "</td>"
                          + "</tr>");
                }
                // Updated on every grouped row, so catName names the group that the next subtotal
                // row closes. The group total is then reset to this category and given the row's
                // quantity and amount.
                lstCat = rs.getInt(idname);
                catName = rs.getString(catname);
                grpA.reset(lstCat);
                grpA.add(1, rs.getRoundedDouble("SumQty"));
                grpA.add(3, rs.getRoundedDouble("SumAmount"));
              }

              // Quantity is shown with the product's Measure through formatAmountSuffix. Average
              // price and amount go through formatMoney, and Event, the row count, is printed as
              // returned.
              AppHelper.appendString(builder,
                  "<tr><td>"
                      + rs.getString("Product")
                      + "</td>"
                      + "<td>"
                      + AppHelper.formatAmountSuffix(
                          rs.getRoundedDouble("SumQty"), rs.getString("Measure"))
                      + "</td>"
                      + "<td>"
                      + AppHelper.formatMoney(rs.getRoundedDouble("AvgSoldPrice")) // Avg selling price
                      + "</td>"
                      + "<td>"
                      + AppHelper.formatMoney(rs.getRoundedDouble("SumAmount")) // Total amount
                      + "</td>"
                      + "<td>"
                      + rs.getString("Event")
                      + "</td>" // number sold
                      + "</tr>");
            }
            rs.refreshRows();
            // The loop closes a group only when the next one starts, so the last category's
            // subtotal is written here. This row lacks the ital class used by the subtotal rows
            // inside the loop.
            if (groupby > 0 && grpA.count() != 0) {
              AppHelper.appendString(builder,
                  "<tr><td class='in20'>Total "
                      + catName
                      + "</td>"
                      + "<td class='total'>"
                      + AppHelper.formatMoney(grpA.getTotal(1))
                      + "</td>"
                      + "<td></td>"
                      + "<td class='total'>"
                      + AppHelper.formatMoney(grpA.getTotal(3))
                      + "</td>"
                      + "<td></td>"
                      + "</tr>");
              grpA.clear();
            }
            // The footer carries the grand quantity from slot 1 and the grand amount from slot 3,
            // each formatted with formatMoney.
            AppHelper.appendString(builder,
                "</tbody><tfoot>"
                    + "<tr><th>"
                    + AppHelper.translate(settings, "Totals")
                    + ": </th>"
                    + // Product
                    "<th  >"
                    + AppHelper.formatMoney(aTotal.getTotal(1))
                    + "</th>"
                    + // Quantity
                    "<th></th>"
                    + "<th>"
                    + AppHelper.formatMoney(aTotal.getTotal(3))
                    + "</th>"
                    + "</tr>"
                    + "</tfoot>" // Final Totals
                    + "</table>" + "</div>");
          }
          // services summary
          rs =
              dbConnector.query( // SF[0] Service
                  "SELECT  `"
                      + "services"
                      + "`.`Name` as `Service`"
                      + (groupby == 1 ? ",`" + cata + "`.`Name` as `Category`,`services`.`CategoryID`" : "")
                      + " ,count(*) as `Event`" // SF[1] NoSold
                      + " ,sum(`Qty`) as `SumQty` " // SF[2] Quantity
                      + " ,sum((`UnitPriceA`-`ItemDiscount`)*`Qty`"
                      + ("*`invoice`.`ToGCRate`" + ") as `SumAmount` ") // SF[3] Amount
                      + " ,avg((`UnitPriceA`-`ItemDiscount`)"
                      + ("*`invoice`.`ToGCRate`" + ") as `AvgSoldPrice` ") // SF[4] average price
                          + DefaultReport.buildServiceItemsQuery(false, false, false, false, filter, settings)
                          + (" group by `ServiceID`" + (groupby == 1 ? " order by `CategoryID` asc " : "")));

          // Services follow the same pattern as products, grouped by ServiceID through
          // DefaultReport.buildServiceItemsQuery. No Measure column is selected, so the quantity
          // cell below uses formatMoney. As before, next() probes, beforeFirst() rewinds, and an
          // empty result leaves the section out.
          if (rs.next()) {
            rs.beforeFirst();
            // The line counter restarts for the services table.
            nbrLines = 0;

            AppHelper.appendString(builder, "<h3 >Rendered " + settings.getServiceLabel() + "s</h3>");

            AppHelper.appendString(builder,
                "<div  class=\"scrolldiv table-responsive\">"
                    + "<table class=\""
                    + (groupby > 0 ? "removeablecolumns" : "advtablesorter")
                    + " table table-condensed table-striped table-hover\" >"
                    + "<thead>"
                    + "<tr>"
                    + "<th st=\"0\">"
                    + AppHelper.translate(settings, settings.getServiceLabel())
                    + "</th>" // Service
                    + "<th  st=\"2\" >"
                    + AppHelper.translate(settings, "Qty")
                    + "</th>" // Quantity
                    + ("<th  st=\"2\" >"
                        + AppHelper.translate(settings, "Unit Price")
                        + "</th>" // Average price sold
                        + "<th  st=\"2\" >"
                        + AppHelper.translate(settings, "Amount")
                        + "</th>" // Amount
                        + "<th st=\"1\" >"
                        + AppHelper.translate(settings, "Event")
                        + "</th>" // Event
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>"));

            // Fresh totals for the services table, so product figures do not carry over; slots 1
            // and 3 again hold quantity and amount.
            CurrencyTotals aTotal = new CurrencyTotals(0);
            CurrencyTotals grpA = new CurrencyTotals(0);
            int lstCat = 0;
            String catName = "";
            String idname = "CategoryID";
            String catname = "Category";
            while (rs.next()) {
              nbrLines++;
              aTotal.add(1, rs.getRoundedDouble("SumQty"));
              aTotal.add(3, rs.getRoundedDouble("SumAmount"));

              if (groupby > 0) {
                // Same group-boundary logic as the product table, relying on the CategoryID
                // ordering the query adds when GroupBy is 1.
                if (lstCat != rs.getInt(idname)) {
                  // Summarize group
                  if (grpA.count() != 0) {
                    AppHelper.appendString(builder,
                        "<tr><td  class='in20 ital'>Total "
                            + catName
                            + "</td>"
                            + "<td class='total'>"
                            + AppHelper.formatMoney(grpA.getTotal(1))
                            + "</td>"
                            + "<td></td>"
                            + "<td class='total'>"
                            + AppHelper.formatMoney(grpA.getTotal(3))
                            + "</td>"
                            + "<td></td>"
                            + "</tr>");
                    grpA.clear();
                  }
                  AppHelper.appendString(builder,
                      "<tr><td colspan='5' class='in20 ital'>"
                          + rs.getString(catname)
                          + "</td>"
                          + "</tr>");
                }
                lstCat = rs.getInt(idname);
                catName = rs.getString(catname);
                grpA.reset(lstCat);
                grpA.add(1, rs.getRoundedDouble("SumQty"));
                grpA.add(3, rs.getRoundedDouble("SumAmount"));
              }

              AppHelper.appendString(builder,
                  "<tr><td>"
                      + rs.getString("Service")
                      + "</td>"
                      + "<td>"
                      + AppHelper.formatMoney(rs.getRoundedDouble("SumQty"))
                      + "</td>"
                      + "<td>"
                      + AppHelper.formatMoney(rs.getRoundedDouble("AvgSoldPrice")) // Avg selling price
                      + "</td>"
                      + "<td>"
                      + AppHelper.formatMoney(rs.getRoundedDouble("SumAmount")) // Total amount
                      + "</td>"
                      + "<td>"
                      + rs.getString("Event")
                      + "</td>" // number sold
                      + "</tr>");
            }
            rs.refreshRows();
            // Closes the last service category, as for products.
            if (groupby > 0 && grpA.count() != 0) {
              AppHelper.appendString(builder,
                  "<tr><td class='in20'>Total "
                      + catName
                      + "</td>"
                      + "<td class='total'>"
                      + AppHelper.formatMoney(grpA.getTotal(1))
                      + "</td>"
                      + "<td></td>"
                      + "<td class='total'>"
                      + AppHelper.formatMoney(grpA.getTotal(3))
                      + "</td>"
                      + "<td></td>"
                      + "</tr>");
              grpA.clear();
            }

            // Service grand totals, in the same layout as the product footer.
            AppHelper.appendString(builder,
                "</tbody><tfoot>"
                    + "<tr><th>"
                    + AppHelper.translate(settings, "Totals")
                    + ": </th>"
                    + // Service
                    "<th  >"
                    + AppHelper.formatMoney(aTotal.getTotal(1))
                    + "</th>"
                    + // Quantity
                    "<th></th>"
                    + "<th>"
                    + AppHelper.formatMoney(aTotal.getTotal(3))
                    + "</th>"
                    + "</tr>"
                    + "</tfoot>"
                    + "</table>"
                    + "</div>");
          }
          // Important Figures
          if (AppHelper.isNotBlank(cid)) {
            // Category and class are dropped here, so the receipt and tax queries below run with
            // the remaining location, date, time, user and DateObject entries.
            filter.remove("CategoryID");
          }
          if (AppHelper.isNotBlank(clid)) {
            filter.remove("ClassID");
          }
          // payment type summary
          rs =
              dbConnector.query(
                  "SELECT sum(`Amount`*`ToGCRate`) as `data`,IF(`PaymentMode`=3,8,`PaymentMode`+`BankPType`) as `PType`,`PaymentMode` "
                      + DefaultReport.buildReceiptTableQuery(
                          false,
                          settings.getSettingOrZero("ReceiptRevertionLimit"),
                          false,
                          false,
                          filter,
                          settings)
                      + (" group by `PType` "));
          // The query sums Amount * ToGCRate per PType, where PType is 8 for PaymentMode 3 and
          // PaymentMode + BankPType otherwise. Example: PaymentMode 3 gives 8, shown as
          // Gift-Voucher; PaymentMode 1 with BankPType 2 gives 3, shown as Bank-Transfer. The
          // ReceiptRevertionLimit setting goes to the receipt query builder. The probe and rewind
          // work as in the item tables.
          if (rs.next()) {
            rs.beforeFirst();
            AppHelper.appendString(builder, "<h3 >Payment-Receipts</h3>");
            AppHelper.appendString(builder,
                "<div >"
                    + "<table class=\" table table-condensed table-striped table-hover\" >"
                    + "<thead><tr><th>Type</th><th>Amount</th></tr></thead><tbody>");
            // One table row per PType group returned by the query.
            while (rs.next()) {
              String ptype = "";
              // Codes 0 to 8 have labels. Any other code shows an empty Type cell, but its amount
              // is still listed.
              switch (rs.getInt("PType")) {
                case 0:
                  ptype = "Cash";
                  break;
                case 1:
                  ptype = "Bank";
                  break;
                case 2:
                  ptype = "Bank-POS";
                  break;
                case 3:
                  ptype = "Bank-Transfer";
                  break;
                case 4:
                  ptype = "Bank-Deposit";
                  break;
                case 5:
                  ptype = "Bank-Cheque";
                  break;
                case 6:
                  ptype = "Bank-Others";
                  break;
                case 7:
                  ptype = "Bank-Payment-Gateway";
                  break;
                case 8:
                  ptype = "Gift-Voucher";
                  break;
                default:
                  break;
              }
              // The summed amount is passed to formatCurrency as the raw column string, with the
              // session currency symbol.
              AppHelper.appendString(builder,
                  "<tr><td>"
                      + ptype
                      + "</td><td>"
                      + AppHelper.formatCurrency(
                          rs.getString("data"), settings.getCurrencySymbol())
                      + "</td></tr>");
            }
            rs.refreshRows();
            AppHelper.appendString(builder,
                "</tbody>"
                    + "    </table></div>");
          }
          // tax summary
          rs =
              dbConnector.query(
                  "SELECT sum((`Vat`+`CTax`)*`ToGCRate`) as `data`"
                      + ",sum(`Total`*`ToGCRate`) as `data2` "
                      + DefaultReport.invoiceSql(false, settings.getSettingOrZero("InvoiceRevertionLimit"), false, false, filter, settings)
                      );
          // No group by is appended, so the sums form one aggregate row: tax as (Vat + CTax) *
          // ToGCRate and base as Total * ToGCRate, over invoices chosen by
          // DefaultReport.invoiceSql with the InvoiceRevertionLimit setting. The section shows
          // only when getInt on the tax sum is above zero. No rewind is needed because that single
          // row is read directly.
          if (rs.next() && rs.getInt("data") > 0) {
            AppHelper.appendString(builder, "<h3 >Taxes</h3>");
            AppHelper.appendString(builder,
                "<div >"
                    + "<table class=\"table table-condensed table-striped table-hover\" >"
                    + "<thead><tr><th>Tax Amount</th><th>Base Amount</th></tr></thead><tbody>");
              // Both sums are read as strings and formatted with the session currency symbol.
              AppHelper.appendString(builder,
                  "<tr><td>"
                      + AppHelper.formatCurrency(
                          rs.getString("data"), settings.getCurrencySymbol())
                      + "</td><td>"
                      + AppHelper.formatCurrency(
                          rs.getString("data2"), settings.getCurrencySymbol())
                      + "</td></tr>");
            rs.refreshRows();
            AppHelper.appendString(builder,
                "</tbody>"
                    + "    </table></div>");
          }
        }
        break; // End - Report Contents
      // Modes 4 and 5 leave the builder empty, so writeOutput still runs with the report title and
      // no content.
      case 4:
      case 5:
        break;
      case 0:
      default:
        // display the form
        {
          // The form starts with searchBox and the location field. Category, class and Group By
          // controls are added only when the UseProductsAttributes setting equals 1, so otherwise
          // GroupBy is absent from the submitted form.
          AppHelper.searchBox(builder, settings, scriptName, new String[0]);
          AppHelper.addLocationField(builder, settings, true);
          if (settings.getSettingInt("UseProductsAttributes") == 1) {
            AppHelper.writeProductCategory(builder, scriptName, settings);

            AppHelper.writeProductClass(builder, scriptName, settings);

            // The category option is preselected, so a form with these controls groups by category
            // unless None is picked.
            AppHelper.writeFormGroup(builder, settings, AppHelper.translate(settings, "Group By"),
                "<select class=\"form-control\" name=\"GroupBy\"  >"
                    + "<option value='0' >"
                    + AppHelper.translate(settings, "None")
                    + "</option>"
                    + "<option value='1'  selected >"
                    + AppHelper.translate(settings, settings.getCategoryLabel())
                    + "</option>"
                    + "</select>");
          }
          // The user picker is prefilled with any UserID already present in the request.
          AppHelper.writePopupPicker(
              builder,
              settings,
              "userpicker",
              "UserID",
              (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID")))
                  ? AppHelper.getRequestText(request, "UserID")
                  : "",
              AppHelper.translate(settings, settings.getUserLabel()) + "-ID",
              new String[0]);
          AppHelper.appendDefaultDateRange(builder, settings);
          // DateObject radio buttons; DateTime is checked by default, matching the value the
          // report falls back to when the parameter is blank.
          AppHelper.writeFormGroup(
              builder,
              settings,
              AppHelper.translate(settings, "Date")
                  + " "
                  + AppHelper.translate(settings, "parameter")
                  + " "
                  + AppHelper.translate(settings, "to")
                  + " "
                  + AppHelper.translate(settings, "use"),
              "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"
              + AppHelper.translate(settings, "Value")
              + " "
              + AppHelper.translate(settings, "Date")
              + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"
              + AppHelper.translate(settings, "Date")
              + " "
              + AppHelper.translate(settings, "Written")
              + " \n");
          AppHelper.searchBoxWithMode(builder, settings, scriptName, 0);
        }
        break;
    }

    // Runs for every mode, whether form, report or empty, with the title built from the translated
    // "View", the sales label and "Summary".
    AppHelper.writeOutput(
        request, response, dbConnector, settings,
        AppHelper.translate(settings, "View") + " " + AppHelper.translate(settings, settings.getSalesLabel())
            + " Summary",
        builder,
        rpMode);
  }

  // Returns the same name the servlet is registered under in @WebServlet.
  @Override
  public String getServletInfo() {
    return "Sales_Summary";
  }
}
