/*
 * Builds an HTML report of invoice items for a date range, with one column per office location, or
 * shows the search form that requests it. For rpMode 1 to 3 it makes two queries. The first lists
 * the locations, which become the columns. The second lists the invoice items in date order. Each
 * item row puts its amount under its own location's column. A subtotal row is written whenever the
 * date value changes, and a footer holds report-wide totals per location. The parallel arrays
 * parentIds, sumTtls and locTtls all follow the row order of the location result.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.DoubleCounter;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.WebUtils;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Sales_InvoiceViewItemsLocations", urlPatterns = {"/Sales_InvoiceViewItemsLocations", "/Sales_InvoiceViewItemsLocations.jsp"})
public class SalesInvoiceViewItemsLocations extends BaseServlet {

    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db, SessionSettings session) {
        // Session and module checks run before any request parameter is read or any query is
        // built.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "13", true);
        final String scriptName = AppHelper.getScriptName(request);
        String errorHtml = "";
        final StringBuilder sbOut = new StringBuilder();
        // Values 1 to 3 build the report, 4 and 5 add nothing to the output, and any other value
        // renders the search form.
        int rpMode = WebUtils.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                final String startDate = AppHelper.startDate(request, session);
                String stopDate = AppHelper.stopDate(request, session);

                String locationIds = AppHelper.locationFilter(request, session, db);

                // DateObject is accepted only when it equals one of the two column names.
                // Otherwise DateTime is kept. The value later goes into the order by clause and is
                // read as a column name, so it is always one of these two.
                String dateObject = "DateTime";
                if (WebUtils.isNotBlank(WebUtils.getRequestValue(request, "DateObject"))) {
                    final String requestedDateObject = AppHelper.getStringParam(request, "DateObject");
                    if ("DateTime".equals(requestedDateObject) || "DateTimeWritten".equals(requestedDateObject)) {
                        dateObject = requestedDateObject;
                    }
                }

                // Nothing in this method changes this flag, so every test of it below takes the
                // detailed path. The date and day cells on subtotal rows therefore stay empty.
                boolean showDetailedItems = true;
                final Map queryOptions = new HashMap();
                // A comma tells a list from a single id: "3,7" goes under LocationIDs and "3" goes
                // under LocationID.
                if (WebUtils.isNotBlank(locationIds)) {
                    if (locationIds.contains(",")) {
                        queryOptions.put("LocationIDs", locationIds);
                    } else {
                        queryOptions.put("LocationID", locationIds);
                    }
                }
                // The allowed set replaces LocationIDs unless a list was chosen and allInCsv
                // accepts it against that set. With a single chosen id, e.g. LocationID 5 and
                // allowed "1,2", both LocationID 5 and LocationIDs "1,2" are passed.
                if (WebUtils.isNotBlank(session.allowedLocations) && !(queryOptions.containsKey("LocationIDs") && WebUtils.allInCsv(locationIds, session.allowedLocations))) {
                    queryOptions.put("LocationIDs", session.allowedLocations);
                }

                if (WebUtils.isNotBlank(startDate)) {
                    queryOptions.put("startDate", startDate);
                }
                if (WebUtils.isNotBlank(stopDate)) {
                    queryOptions.put("stopDate", stopDate);
                }
                if (WebUtils.isNotBlank(dateObject)) {
                    queryOptions.put("DateObject", dateObject);
                }
                // Without permission 244, the items are limited to those of the current user.
                if (!session.isAccessAllowed(244)) {
                    queryOptions.put("UserID", session.getUserId() + "");
                }

                // The location filter and the allowed set are joined with AND. A chosen location
                // outside the allowed set therefore gets no column.
                String sqlParent = " select `ID`, `Name`  from `off_locations` where `ID`>0 ";
                if (WebUtils.isNotBlank(locationIds)) {
                    if (locationIds.contains(",")) {
                        sqlParent += " and `ID` in (" + locationIds + ")";
                    } else {
                        sqlParent += " and `ID` =" + locationIds + "";
                    }
                }
                if (WebUtils.isNotBlank(session.allowedLocations)) {
                    sqlParent += " and `ID` in (" + session.allowedLocations + ")";
                }

                ResultSetWrapper rsParent = db.query(sqlParent);

                // Ascending date order is required because a subtotal is closed only when
                // consecutive rows differ in their date value. Unsorted rows would split one date
                // into several groups.
                String referenceSql = "select * from " + DefaultReport.buildInvoiceItemsUnionQuery(queryOptions, session) + " order by `" + dateObject + "` asc ";
                ResultSetWrapper rsReference = db.query(referenceSql);

                // The header has four leading columns, then one per location, then Total. Every
                // body and footer row must emit the same number of cells.
                WebUtils.appendString(sbOut, "<div " + " class=\"scrolldiv table-responsive\"><table " + "class=\"advtablesorter1 noadvtablesorter table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr>" + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(session, "Date") + "</th>" + "<th st=\"0\">Day</th>" + (showDetailedItems ? "<th st=\"0\">" + AppHelper.translate(session, "Item") + "</th>" + "<th st=\"0\" >" + AppHelper.translate(session, session.getOfficeLocationLabel()) + "</th>" : ""));

                while (rsParent.next()) {
                    WebUtils.appendString(sbOut, "<th " + "st=\"0\" >" + rsParent.getString("Name") + "</th>");
                }

                WebUtils.appendString(sbOut, "<th st=\"0\">" + AppHelper.translate(session, "Total") + "</th>  </tr></thead>" + "<tbody>");

                // theDate holds the previous row's date value and stays "" until the first item.
                // totalj is the running total of the current date group across all items.
                String theDate = "";
                double totalj = 0;
                // locTtls holds per-date sums, which are reset at each date change. sumTtls holds
                // sums for the whole report.
                int numParents = rsParent.getRowCount();
                int parentIds[] = new int[numParents];
                DoubleCounter sumTtls[] = new DoubleCounter[numParents];
                DoubleCounter locTtls[] = new DoubleCounter[numParents];
                // The header loop left the cursor at the end, so it is rewound here. Every later
                // pass over the locations rewinds first as well.
                rsParent.beforeFirst();
                int incr = -1;
                while (rsParent.next()) {
                    incr++;
                    parentIds[incr] = rsParent.getInt("ID");
                    sumTtls[incr] = new DoubleCounter();
                    locTtls[incr] = new DoubleCounter();
                }
                while (rsReference.next()) {
                    // date changed: close the previous date's subtotal row
                    if (!theDate.isEmpty() && !theDate.equals(rsReference.getString(dateObject))) {
                        // This row uses the previous group's sums, which are cleared only at the
                        // end of this block. On the first item theDate is empty, so no subtotal is
                        // written.
                        WebUtils.appendString(sbOut, "<tr class=\"" + (showDetailedItems ? "bold1 ital" : "") + "\">" + "<td>" + (showDetailedItems ? "" : WebUtils.formatDisplayDate(session.getDateFormat(), theDate)) + "</td>" + "<td>" + (showDetailedItems ? "" : AppHelper.dayName(theDate, db)) + "</td>" + (showDetailedItems ? "<td>Total</td><td></td>" : ""));
                        rsParent.beforeFirst();
                        while (rsParent.next()) {
                            // parentIds was filled in the same row order, so idx is this
                            // location's position in all three arrays.
                            int idx = AppHelper.indexOfInt(parentIds, rsParent.getInt("ID"));
                            WebUtils.appendString(sbOut, "<td>" + AppHelper.formatMoneyWithSymbol(locTtls[idx].getValue(), session.getCurrencyHtmlEntity()) + "</td>");
                        }
                        WebUtils.appendString(sbOut, "<td>" + AppHelper.formatMoneyWithSymbol(totalj, session.getCurrencyHtmlEntity()) + "</td></tr>");
                        if (showDetailedItems) {
                            // The spacer row has four blanks, one per location and one for Total,
                            // which keeps it aligned with the header.
                            WebUtils.appendString(sbOut, "<tr><td> </td><td> </td><td> </td><td> </td>");
                            rsParent.beforeFirst();
                            while (rsParent.next()) {
                                WebUtils.appendString(sbOut, "<td></td>");
                            }
                            WebUtils.appendString(sbOut, "<td></td></tr>");
                        }
                        // Only the per-date counters are reset. sumTtls keeps accumulating for the
                        // footer.
                        totalj=0d;
                        rsParent.beforeFirst();
                        while (rsParent.next()) {
                            locTtls[AppHelper.indexOfInt(parentIds, rsParent.getInt("ID"))].setValue(0);
                        }
                    }

                    theDate = rsReference.getString(dateObject);
                    if (showDetailedItems) {
                        // The item row shows its date adjusted by the session time zone, the day
                        // name, the name and note, and "id : name" of the item's location.
                        WebUtils.appendString(sbOut, "<tr>" + "<td>" + AppHelper.formatDateWithZone(session.timeZoneOffset, session.getDateFormat(), rsReference.getString(dateObject), rsReference.getString("DateTime_")) + "</td>" + "<td>" + AppHelper.dayName(rsReference.getString(dateObject), db) + "</td>" + "<td>" + rsReference.getString("Name") + " " + rsReference.getString("Note") + "</td>" + "<td>" + rsReference.getString("LocationID") + " : " + session.getLocationName(rsReference.getInt("LocationID")) + "</td>");
                    }
                    rsParent.beforeFirst();
                    while (rsParent.next()) {
                        if (showDetailedItems) {
                            // The amount is UnitPriceE × Qty × ToGCRate. For example, 2.5 × 4 ×
                            // 1.0 = 10.0 appears only under the matching location column, and the
                            // other location cells stay blank.
                            WebUtils.appendString(sbOut, "<td>" + (rsParent.getInt("ID") == rsReference.getInt("LocationID") ? AppHelper.formatMoneyWithSymbol(rsReference.getRoundedDouble("UnitPriceE") * rsReference.getRoundedDouble("Qty") * rsReference.getRoundedFloat("ToGCRate"), session.getCurrencyHtmlEntity()) : "") + "</td>");
                        }
                        if (rsParent.getInt("ID") == rsReference.getInt("LocationID")) {
                            int idx = AppHelper.indexOfInt(parentIds, rsParent.getInt("ID"));

                            // Both counters receive the same amount, so sumTtls equals the sum of
                            // all locTtls values over every group.
                            locTtls[idx].add(rsReference.getRoundedDouble("UnitPriceE") * rsReference.getRoundedDouble("Qty") * rsReference.getRoundedFloat("ToGCRate"));
                            sumTtls[idx].add(rsReference.getRoundedDouble("UnitPriceE") * rsReference.getRoundedDouble("Qty") * rsReference.getRoundedFloat("ToGCRate"));
                        }

                    }
                    if (showDetailedItems) {
                        WebUtils.appendString(sbOut, "<td>"
                                + AppHelper.formatMoneyWithSymbol(rsReference.getRoundedDouble("UnitPriceE") * rsReference.getRoundedDouble("Qty") * rsReference.getRoundedFloat("ToGCRate"), session.getCurrencyHtmlEntity())
                                + "</td>"
                                + "</tr>");
                    }
                    // This is added for every item, even one whose location has no column. The
                    // row's Total can then exceed the sum of its location cells.
                    totalj += rsReference.getRoundedDouble("UnitPriceE") * rsReference.getRoundedDouble("Qty") * rsReference.getRoundedFloat("ToGCRate");

                }
                // The loop closes a group only when the date changes, so the last group's subtotal
                // is written here. With no items, this still writes one row of zeros with an empty
                // date.
                WebUtils.appendString(sbOut, "<tr class=\"" + (showDetailedItems ? "bold1 ital" : "") + "\">" + "<td>" + (showDetailedItems ? "" : WebUtils.formatDisplayDate(session.getDateFormat(), theDate)) + "</td>" + "<td>" + (showDetailedItems ? "" : AppHelper.dayName(theDate, db)) + "</td>" + (showDetailedItems ? "<td>Total</td><td></td>" : ""));

                rsParent.beforeFirst();
                while (rsParent.next()) {
                    int idx = AppHelper.indexOfInt(parentIds, rsParent.getInt("ID"));
                    WebUtils.appendString(sbOut, "<td>" + AppHelper.formatMoneyWithSymbol(locTtls[idx].getValue(), session.getCurrencyHtmlEntity()) + "</td>");
                }
                WebUtils.appendString(sbOut, "<td>" + AppHelper.formatMoneyWithSymbol(totalj, session.getCurrencyHtmlEntity()) + "</td></tr>");
                rsReference.refreshRows();
                // The footer's four leading cells match the header's Date, Day, Item and location
                // columns.
                WebUtils.appendString(sbOut, "</tbody><tfoot><tr class=\"total\"><td>TOTALS</td><td></td>" + (showDetailedItems ? "<td></td><td></td>" : ""));

                rsParent.beforeFirst();
                double total = 0;
                while (rsParent.next()) {
                    int idx = AppHelper.indexOfInt(parentIds, rsParent.getInt("ID"));
                    WebUtils.appendString(sbOut, "<td>" + AppHelper.formatMoneyWithSymbol(sumTtls[idx].getValue(), session.getCurrencyHtmlEntity()) + "</td>");
                    // This grand total comes from sumTtls, so it counts only items whose location
                    // has a column. Unlike totalj, it skips the rest.
                    total += sumTtls[idx].getValue();
                }
                WebUtils.appendString(sbOut, "<td>" + AppHelper.formatMoneyWithSymbol(total, session.getCurrencyHtmlEntity()) + "</td></tr></tfoot></table></div>");
                rsParent.refreshRows();
                break;
            case 4:
            case 5:
                break;
            default:
                // The default branch builds the search form: location picker, empty date range and
                // the choice of date column.
                AppHelper.searchBox(sbOut, session, scriptName, new String[0]);
                AppHelper.addLocationField(sbOut, session, true);
                AppHelper.appendEmptyDateRange(sbOut, session);
                // DateTime is checked by default, which matches the value used when DateObject is
                // absent or not accepted.
                AppHelper.writeFormGroup(sbOut, session, AppHelper.translate(session, "Date") + " " + AppHelper.translate(session, "parameter") + " " + AppHelper.translate(session, "to") + " " + AppHelper.translate(session, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\" "
                        + " checked "
                        + "   />" + AppHelper.translate(session, "Value") + " " + AppHelper.translate(session, "Date") + ""
                        + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  " + ""
                        + "/>" + AppHelper.translate(session, "Date") + ""
                        + " " + AppHelper.translate(session, "Written") + " \n");

                AppHelper.dataSearchBoxWithMode(sbOut, session, scriptName, 0);
                break;
        }
        // Every branch reaches this call. For rpMode 4 and 5, sbOut is still empty.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View") + " " + session.getInvoiceLabel() + " Items By " + session.getOfficeLocationLabel(), sbOut, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns the same name used in the servlet mapping.
        return "Sales_InvoiceViewItemsLocations";
    }
}
