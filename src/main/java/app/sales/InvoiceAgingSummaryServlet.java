/*
 * Builds the unpaid invoice aging summary. For report modes 1 to 3 it queries unpaid invoices
 * whose payment due date falls in a window ending on the as-at date. It sums each invoice's
 * converted amount per customer into fixed-width day buckets and renders one HTML row per
 * customer, with optional per-invoice detail rows. Bucket sums live in CustomerAgingBucket objects
 * keyed by customer ID, while a parallel map buffers each customer's detail rows. Modes 4 and 5
 * add no body, and any other mode renders the filter form.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(
        name = "Sales_InvoiceAgingSummary",
        urlPatterns = {
                "/Sales_InvoiceAgingSummary", "/Sales_InvoiceAgingSummary.jsp"
        }
)
public class InvoiceAgingSummaryServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
                           SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "13", true);
        String myAcc = AppHelper.getScriptName(request);
        String extraWhere = "";
        StringBuilder output = new StringBuilder();
        int reportMode = AppHelper.getIntParam(request, "rpMode");
        switch (reportMode) {
            case 1:
            case 2:
            case 3:
                String location = AppHelper.locationFilter(request, settings, db);
                String endFilter = AppHelper.getDateParam(request, settings, "CurrentDate");
                // Without an as-at date the report runs up to today.
                if (AppHelper.isEmptyValue(endFilter)) {
                    endFilter = AppHelper.todayDate();
                }
                int daysLapsed = AppHelper.getAbsIntParam(request, "DaysPast");
                int groupDays = AppHelper.getAbsIntParam(request, "GroupDays");
                boolean showItems = AppHelper.getIntParam(request, "showinvoiceitems") == 1;
                // Zero or absent inputs fall back to a 30-day window grouped by 7 days. A group
                // wider than the window collapses to one-day buckets, e.g. DaysPast 10 with
                // GroupDays 14 yields ten buckets.
                if (daysLapsed == 0) {
                    daysLapsed = 30;
                }
                if (groupDays == 0) {
                    groupDays = 7;
                }
                if (groupDays > daysLapsed) {
                    groupDays = 1;
                }

                // Amount is the total plus VAT and CTax, multiplied by ToGCRate, and DaysPastDue
                // counts days from the due date to the as-at date. Only rows with ReceiptID 0 and
                // a due date between as-at minus daysLapsed and as-at are selected, so DaysPastDue
                // runs from 0 to daysLapsed.
                String whereClause = "select `CustomerID` ,`invoice`.`ID` as `InvoiceID` ,(`Total`+`Vat`+`CTax`)*`ToGCRate` as `Amount`"
                        + ", datediff('" + endFilter
                        + "',`DPaymentDue`) as `DaysPastDue`"
                        + DefaultReport.customerNameMergedColumns(false, settings)
                        + " from `invoice`"
                        + " ," + "`customers`"
                        + " where 1"
                        + " and `invoice`.`CustomerID`=`customers`.`ID`"
                        + " and `DPaymentDue` is not null "
                        + " and `DPaymentDue` between date_sub('" + endFilter + "', interval " + daysLapsed
                        + " day) and '" + endFilter + "'" + " and `ReceiptID`=0 ";
                if (AppHelper.hasValue(location)) {
                    whereClause += " and `invoice`.`LocationID`=" + location;
                }
                // Users without access right 244 only get invoices whose UserID is their own.
                if (!settings.isAccessAllowed(244)) {
                    whereClause += " and `invoice`.`UserID`=" + settings.getUserId();
                }
                // Bucket count is daysLapsed divided by groupDays, rounded up, e.g. 30 and 7 give
                // 4 full buckets plus one partial, 5 in total.
                int groups = (daysLapsed / groupDays) + (((daysLapsed % groupDays) > 0) ? 1 : 0);
                Map<String, CustomerAgingBucket> cxmap = new HashMap<>();
                Map<String, StringBuilder> mapitems = new HashMap<>();
                ResultSetWrapper rsf = db.query(whereClause);
                while (rsf.next()) {
                    // Invoices due exactly on the as-at date are not yet overdue and fall in no
                    // bucket.
                    if (rsf.getInt("DaysPastDue") == 0) {
                        continue;
                    }
                    CustomerAgingBucket current;
                    // A customer's first row creates its bucket array, sized to groups.
                    if (cxmap.containsKey(rsf.getString("CustomerID"))) {
                        current = cxmap.get(rsf.getString("CustomerID"));
                    } else {
                        current = new CustomerAgingBucket(groups);
                        cxmap.put(rsf.getString("CustomerID"), current);
                    }
                    // bucket index; exact multiples of groupDays belong to the lower bucket
                    int nGroup = (rsf.getInt("DaysPastDue") / groupDays) - ((rsf.getInt("DaysPastDue") % groupDays) == 0 ? 1 : 0);
                    // With groupDays 7, DaysPastDue 7 gives index 0, 8 gives 1 and 30 gives 4.
                    // Because DaysPastDue is 1 to daysLapsed here, the index always stays below
                    // groups.
                    current.agingAmounts[nGroup] += rsf.getRoundedDouble("Amount");
                    // pick latest data
                    current.customerName = rsf.getString("CustomerNameMerged");
                    current.currentBalance = rsf.getRoundedDouble("CustomerCurrentBal");
                    // Rows arrive in query order, not grouped by customer, so detail rows are
                    // buffered per customer. Each holds the invoice link and its amount in the
                    // single column of its own bucket.
                    if (showItems) {
                        StringBuilder cStr;
                        if (mapitems.containsKey(rsf.getString("CustomerID"))) {
                            cStr = mapitems.get(rsf.getString("CustomerID"));
                        } else {
                            cStr = new StringBuilder();
                            mapitems.put(rsf.getString("CustomerID"), cStr);
                        }

                        AppHelper.appendText(cStr, "<tr><td></td><td class='in60'>"
                                        + "<a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + rsf.getString("InvoiceID") + "&rto=1','Print " + settings.getInvoiceLabel() + ":"
                                        + rsf.getString("InvoiceID") + "')\""
                                        + " title=\"View Details/Print  ID:" + rsf.getString("InvoiceID") + "\">"
                                        + "Invoice-" + rsf.getString("InvoiceID")
                                        + "</a>"
                                        + "</td>"
                        );

                        for (int j = 0; j < groups; j++) {
                            AppHelper.appendText(cStr, "<td class='in20'>" + (nGroup == j ? AppHelper.formatCurrency(rsf.getRoundedDouble("Amount"), settings.getCurrencyHtmlEntity()) : "") + "</td>");
                        }
                        AppHelper.appendText(cStr, "<td></td>");
                        AppHelper.appendText(cStr, "</tr>");
                    }
                }
                rsf.refreshRows();
                // The header has ID and name columns, one column per bucket, then current balance.
                // Each summary and detail row must emit the same groups count of bucket cells.
                AppHelper.appendText(output,
                        "<h3>" + daysLapsed + " days past due" + " as at: " + AppHelper.formatDateForZone(settings.timeZoneOffset, settings.getDateFormat(), endFilter) + "</h3>"
                                + "<div  class=\"scrolldiv table-responsive\">" +
                                "<table class=\"" + ((showItems) ? "removeablecolumns" : "advtablesorter")
                                + " table table-condensed table-striped table-hover\" >"
                                + "<thead>" + "<tr>"
                                + "<th class=\"notaggregateable\" st=\"1\" >" + settings.getCustomerLabel() + "-ID" + "</th>"
                                + "<th class=\"notaggregateable\" >" + AppHelper.translateLabel(settings, "Name") + "</th>");
                // Headings are day ranges with the last one capped at daysLapsed, e.g. 30 and 7
                // give 1 - 7, 8 - 14, 15 - 21, 22 - 28, 29 - 30.
                for (int i = 1; i <= groups; i++) {
                    AppHelper.appendText(output, "<th class=\"notaggregateable remove_c_ifempty\" st=\"2\" >"
                            + ((groupDays * (i - 1) + 1) + " - " + (groupDays * i > daysLapsed ? daysLapsed : groupDays * i))
                            + "</th>");
                }
                AppHelper.appendText(output, "<th class=\"notaggregateable\" >" + AppHelper.translateLabel(settings, "Current Balance") + "</th>");
                AppHelper.appendText(output, "</tr></thead><tbody>");

                // Customers come out in HashMap iteration order, which is unspecified. When
                // showItems is on, each summary row is followed by that customer's buffered detail
                // rows. The name is HTML-escaped.
                cxmap.forEach((cid, bktz) -> {
                    AppHelper.appendText(output,
                            "<tr class='" + (showItems ? "bold2" : "") + "'>"
                                    + "<td>" + cid + "</td>"
                                    + "<td >"
                                    + "<a href=\"Cust_Details.jsp?_durl=1&ID=" + cid
                                    + "\" title=\"" + AppHelper.translateLabel(settings, "Details of") + " " + AppHelper.translateLabel(settings, settings.getCustomerLabel()) + " with ID:" + cid + "\">"
                                    + AppHelper.escapeHtml(bktz.customerName)
                                    + "</a></td>");
                    for (int i = 0; i < groups; i++) {
                        AppHelper.appendText(output, "<td>" + AppHelper.formatCurrency(bktz.agingAmounts[i], settings.getCurrencyHtmlEntity()) + "</td>");
                    }
                    AppHelper.appendText(output, "<td>" + AppHelper.formatCurrency(bktz.currentBalance, settings.getCurrencyHtmlEntity()) + "</td>");
                    AppHelper.appendText(output, "</tr>");
                    if (showItems) {
                        // When showItems is on, every customer in cxmap also has a mapitems entry,
                        // since both maps are filled from the same rows.
                        AppHelper.append(output, mapitems.get(cid));
                    }
                });
                AppHelper.appendText(output, "</tbody></table></div>");

                break;
            // These modes add nothing, so writeOutput receives an empty body.
            case 4:
            case 5:
                break;
            // The form defaults of 30 and 7 match the fallbacks applied in the report branch.
            default:
                AppHelper.appendFilterHeader(output, settings, myAcc);
                AppHelper.addEmptyLocationSelect(output, settings);

                AppHelper.appendDateInput(output, settings, "CurrentDate", AppHelper.translateLabel(settings, "As At"));
                AppHelper.appendNumberInput(output, settings, "DaysPast", "30", AppHelper.translateLabel(settings, "Days Past Due"));
                AppHelper.appendNumberInput(output, settings, "GroupDays", "7", AppHelper.translateLabel(settings, "Group Days By"));
                AppHelper.appendCheckboxOption(output, settings, "showinvoiceitems", "1", "0", false, "Show " + settings.getInvoiceLabel() + " ", null);

                AppHelper.appendSearchFooter(output, settings, myAcc, 0);
                break;
        }

        // Every branch ends in this single call, with reportMode passed through unchanged.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translateLabel(settings, "Unpaid") + "-" + settings.getInvoiceLabel() + " " + AppHelper.translateLabel(settings, "Aging Summary"), output, reportMode);
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceAgingSummary";
    }

}
