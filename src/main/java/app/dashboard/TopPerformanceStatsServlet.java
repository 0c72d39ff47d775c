/*
 * Builds the Top Performance Statistics dashboard page, driven by the rpMode parameter. Modes 1, 2
 * and 3 run one report of up to six ranked tables: active users, services, products, customers,
 * raw materials and suppliers. Each table appears only when its session flag and access check
 * pass, and all share one date range, optional location, sort direction and row limit. Modes 4 and
 * 5 add nothing, and any other value builds the search form whose fields feed the report. In every
 * case the HTML gathered in ot goes to writePage together with rpMode.
 */
package app.dashboard;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Mapped both with and without the .jsp suffix, so either URL reaches this servlet.
 */
@WebServlet(name = "Dash_GenStatistics_tops", urlPatterns = {"/Dash_GenStatistics_tops", "/Dash_GenStatistics_tops.jsp"})
public class TopPerformanceStatsServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings s) {
        // The session check and the access check for module id "45" both run before any parameter
        // is read or any query is built.
        AppHelper.checkSession(request, response, s, db);
        AppHelper.checkModuleAccess(request, s, db, "45", false, false);

        // ===== Variable declarations =====
        StringBuilder ot = new StringBuilder();
        String queryString = "";
        // The script name is used only in the default branch, where it is handed to searchBox and
        // dataSearchBoxWithMode.
        String thispage2 = AppHelper.getScriptName(request);
        // rpMode picks the branch below: 1 to 3 render the report, 4 and 5 render no body, and
        // every other value renders the search form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        // ===== Top logic =====
        switch (rpMode) {
            // All three report modes fall through to one body, so they produce identical output;
            // output that should differ per mode needs its own case.
            case 1:
            case 2:
            case 3:
                // Start and stop dates come from session-aware helpers and are quoted into every
                // query's BETWEEN clause, which in SQL includes both endpoints.
                String startDt = AppHelper.startDate(request, s);
                String stopDt = AppHelper.stopDate(request, s);

                // A blank location string means no location filter; a non-blank one is appended as
                // an equality on the LocationID column of whichever table each query treats as the
                // row's location.
                String STRlocation = AppHelper.locationFilter(request, s, db);
                // Asc_Des is read as an absolute integer: 1 means highest first, and any other
                // value means lowest first, so Asc_Des=0 gives the heading word "Least" and the
                // SQL order "asc".
                int AscDes = AppHelper.getAbsIntParam(request, "Asc_Des");
                // Limit goes into every heading and every LIMIT clause, so Limit=10 gives headings
                // such as "10 Top ..." and at most ten rows per table; Limit=0 gives headings
                // starting with "0" over empty tables.
                int limit = AppHelper.getAbsIntParam(request,"Limit");
                String tp = AscDes == 1 ? "Top" : "Least";
                String tp2 = AscDes == 1 ? "desc" : "asc";
                // Built once and reused in every table heading, so all six headings show the same
                // range.
                final String dateRangeLine = " Between " + startDt + " and " + stopDt;

                // ---- TOP active users ----
                ResultSetWrapper rs = null;
                Object statCtr = null;
                int i = 0;
                // Active users: counts act_log rows per UserID in the range, joins through users
                // to staff for the first and last name, and ranks by that count; access id 21
                // gates this table.
                if (s.isAccessAllowed(21)) {
                    AppHelper.appendHtml(ot, new StringBuilder().append("<h3>").append(limit).append(" ").append(tp).append(" Active  ")
                            .append(s.getUserLabel()).append("s (").append(dateRangeLine).append(")").append("</h3>")
                            .append("<table  class=\"table table-condensed table-striped\"  >").append("<tr>")
                            .append("<th> ").append(AppHelper.translate(s, s.getUserLabel())).append("-ID</th>")
                            .append("<th> ").append(AppHelper.translate(s, "Name")).append("</th>")
                            .append("<th> ").append(AppHelper.translate(s, "Events")).append("</th>")
                            .append("</tr>").toString());
                    // Here the location filter tests act_log.LocationID, the location stored on
                    // each logged action.
                    rs = db.query("SELECT count(*) as `Event`,`act_log`.`UserID`,`FirstName`,`LastName` FROM `act_log`,`users`,`staff` where"
                            + "    `act_log`.`DateTime` between '" + startDt + "' and '" + stopDt + "' and"
                            + "  `act_log`.`UserID` =`users`.`UID`"
                            + " and `users`.`StaffID`=`staff`.`ID` "
                            + (AppHelper.isNotBlank(STRlocation) ? " and `act_log`.`LocationID`=" + STRlocation : "")
                            + " group by `UserID` order by `Event` " + tp2 + " limit " + limit);
                    while (rs.next()) {
                        if (i == 1) {
                            i = 0;
                        } else {
                            i = 1;
                        }
                        // This table has no thead or tbody, which is why it closes with a bare
                        // </table>.
                        AppHelper.appendHtml(ot, new StringBuilder().append("<tr><td>").append(rs.getString("UserID")).append("</td>")
                                .append("<td>").append(rs.getString("FirstName")).append(" ").append(rs.getString("LastName")).append("</td>")
                                .append("<td>").append(rs.getString("Event")).append("</td>").append("</tr>").toString());
                    }
                    AppHelper.appendHtml(ot, "</table>");
                }

                // ---- TOP selling services ----
                if (s.getRenderServices() == 1 && s.isAccessAllowed(2)) {
                    // Amount multiplies each line by the invoice's ToGCRate, so Qty 3 at
                    // UnitPriceA 10 with ItemDiscount 2 and ToGCRate 1.5 adds 3*(10-2)*1.5 = 36;
                    // Value is the plain sum of Qty.
                    rs = db.query("SELECT  count(*) as `Event` ,sum(`Qty`) as `Value` ,sum(`Qty`*(`UnitPriceA`-`ItemDiscount`)*`ToGCRate`) as `Amount` ,`ServiceID`,`Name`"
                            + " FROM `invoice`,`servicesitems`,`services` where "
                            + "     `invoice`.`DateTime`  between '" + startDt + "' and '" + stopDt + "' "
                            + " and `servicesitems`.`InvoiceID`=`invoice`.`ID`"
                            + " and  `services`.`ID`=`servicesitems`.`ServiceID` "
                            + (AppHelper.isNotBlank(STRlocation) ? " and `invoice`.`LocationID`=" + STRlocation : "")
                            + " group by `ServiceID` order by `Event` " + tp2 + " limit " + limit);
                    // This table has the advtablesorter class with thead and tbody, so it must
                    // close with </tbody></table>, as it does below.
                    AppHelper.appendHtml(ot, new StringBuilder().append("<h3>").append(limit).append(" ").append(tp).append("  Selling ")
                            .append(s.getServiceLabel()).append("s (").append(dateRangeLine).append("):\n").append("</h3>")
                            .append("<table class=\"advtablesorter table table-condensed table-striped table-hover\"   >")
                            .append("<thead>").append("<tr>")
                            .append("<th> ").append(AppHelper.translate(s, s.getServiceLabel())).append("-ID</th>")
                            .append("<th> ").append(AppHelper.translate(s, "Name")).append("</th>")
                            .append("<th st=\"1\"> ").append(AppHelper.translate(s, "Qty")).append("</th>")
                            .append("<th st=\"2\"> ").append(AppHelper.translate(s, "Amount")).append("</th>")
                            .append("<th st=\"1\"> ").append(AppHelper.translate(s, "Events")).append("</th>")
                            .append("</tr>").append("</thead>").append("<tbody>").toString());
                    while (rs.next()) {
                        if (i == 1) {
                            i = 0;
                        } else {
                            i = 1;
                        }
                        // The service id cell ends with a colon, unlike the id cells of the other
                        // tables.
                        AppHelper.appendHtml(ot, new StringBuilder().append("<tr><td>").append(rs.getString("ServiceID")).append(":</td>")
                                .append("<td>").append(rs.getString("Name")).append("</td>")
                                .append("<td>").append(AppHelper.toSafeString(rs.getRoundedDouble("Value"))).append("</td>")
                                .append("<td>").append(AppHelper.formatAmountWithSymbol(rs.getRoundedDouble("Amount"),s.getCurrencyHtmlEntity())).append("</td>")
                                .append("<td>").append(rs.getString("Event")).append("</td>").append("</tr>").toString());
                    }
                    AppHelper.appendHtml(ot, "</tbody></table>");
                }

                // ---- TOP selling products ----
                if ((s.getBuySellProducts() == 1 || s.getProduceProducts() == 1) && s.isAccessAllowedCsv("94,95")) {
                    AppHelper.appendHtml(ot, new StringBuilder().append("<h3>").append(limit).append(" ").append(tp).append("  Selling Products (")
                            .append(dateRangeLine).append("):</h3>")
                            .append("<table class=\"advtablesorter table table-condensed table-striped table-hover\"   >")
                            .append("<thead>").append("<tr>")
                            .append("<th> ").append(AppHelper.translate(s, s.getProductLabel())).append("-ID</th>")
                            .append("<th> ").append(AppHelper.translate(s, "Name")).append("</th>")
                            .append("<th st=\"1\"> ").append(AppHelper.translate(s, "Qty")).append("</th>")
                            .append("<th st=\"2\"> ").append(AppHelper.translate(s, "Amount")).append("</th>")
                            .append("<th st=\"1\"> ").append(AppHelper.translate(s, "Events")).append("</th>")
                            .append("</tr>").append("</thead>").append("<tbody>").toString());
                    // ToGCRate is taken explicitly from invoice. As with services, ranking is by
                    // line count per PID, and location is tested on the invoice.
                    rs = db.query("SELECT  count(*) as `Event` ,sum(`Qty`) as `Value` ,sum(`Qty`*(`UnitPriceA`-`ItemDiscount`)*`invoice`.`ToGCRate`) as `Amount` ,`PID`,`Name`  "
                            + "FROM `productsitems`,`invoice`,`stocks`,`products`  where "
                            + "    `invoice`.`DateTime`  between '" + startDt + "' and '" + stopDt + "' "
                            + " and `productsitems`.`InvoiceID`=`invoice`.`ID`"
                            + " and `productsitems`.`StockID`=`stocks`.`ID`"
                            + " and `products`.`ID`=`stocks`.`PID` "
                            + (AppHelper.isNotBlank(STRlocation) ? " and `invoice`.`LocationID`=" + STRlocation : "")
                            + " group by `PID` order by `Event` " + tp2 + " limit " + limit);
                    while (rs.next()) {
                        if (i == 1) {
                            i = 0;
                        } else {
                            i = 1;
                        }
                        AppHelper.appendHtml(ot, new StringBuilder().append("<tr><td>").append(rs.getString("PID")).append("</td>")
                                .append("<td>").append(rs.getString("Name")).append("</td>")
                                .append("<td>").append(AppHelper.toSafeString(rs.getRoundedDouble("Value"))).append("</td>")
                                .append("<td>").append(AppHelper.formatAmountWithSymbol(rs.getRoundedDouble("Amount"),s.getCurrencyHtmlEntity())).append("</td>")
                                .append("<td>").append(rs.getString("Event")).append("</td>").append("</tr>").toString());
                    }
                    AppHelper.appendHtml(ot, "</tbody></table>");
                }

                // ---- TOP customers by Sales Total ----
                if (s.isAccessAllowedCsv("3,4")) {
                    AppHelper.appendHtml(ot, new StringBuilder().append("<h3>").append(limit).append(" ").append(tp).append(" ")
                            .append(s.getCustomerLabel()).append("s (").append(dateRangeLine).append("):</h3>")
                            .append("<table class=\"advtablesorter table table-condensed table-striped table-hover\"   >")
                            .append("<thead>").append("<tr>")
                            .append("<th> ").append(AppHelper.translate(s, s.getCustomerLabel())).append("-ID</th>")
                            .append("<th> ").append(AppHelper.translate(s, "Name")).append("</th>")
                            .append("<th st=\"2\"> ").append(AppHelper.translate(s, s.getInvoiceLabel() + " Total")).append("</th>")
                            .append("<th st=\"1\"> ").append(AppHelper.translate(s, "Events")).append("</th>")
                            .append("<th> ").append(AppHelper.translate(s, "State/Region")).append("</th>")
                            .append("<th> ").append(AppHelper.translate(s, "Address")).append("</th>")
                            .append("</tr>").append("</thead>").append("<tbody>").toString());
                    // Each invoice adds (Total+Vat+CTax)*ToGCRate, so Total 100, Vat 15 and CTax 5
                    // at rate 2 add 240. CustomerID>0 keeps invoices without a positive customer
                    // id out of the ranking.
                    rs = db.query("SELECT count(*) as `Event`,sum((`Total`+`Vat`+`CTax`)*`ToGCRate`) as `Value`,"
                            + "`CustomerID`,`Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`CompanyName` ,"
                            + "`Address`,`State_Region`"
                            + " FROM `invoice`,`customers`  where `invoice`.`DateTime`  between '" + startDt + "' and '" + stopDt + "' and "
                            + "`customers`.`ID`=`invoice`.`CustomerID` and `CustomerID`>0 "
                            + (AppHelper.isNotBlank(STRlocation) ? " and `invoice`.`LocationID`=" + STRlocation : "")
                            + " group by `CustomerID` order by `Value` " + tp2 + " limit " + limit);
                    while (rs.next()) {
                        if (i == 1) {
                            i = 0;
                        } else {
                            i = 1;
                        }
                        // A non-blank company name is shown as the name; otherwise Title and
                        // CustName are joined by a space. CustName is built in SQL by
                        // concatenating first, middle and last names with spaces and trimming only
                        // the ends, so an empty middle name leaves two inner spaces.
                        String result = rs.getString("CompanyName");
                        if (AppHelper.isBlank(result)) {
                            result = rs.getString("Title") + " " + rs.getString("CustName");
                        }
                        // The name, region and address go through escapeHtml before being placed
                        // in their cells.
                        AppHelper.appendHtml(ot, new StringBuilder().append("<tr><td>").append(rs.getString("CustomerID")).append("</td>")
                                .append("<td>").append(AppHelper.escapeHtml(result)).append("</td>")
                                .append("<td>").append(AppHelper.formatAmountWithSymbol(rs.getRoundedDouble("Value"),s.getCurrencyHtmlEntity())).append("</td>")
                                .append("<td>").append(rs.getString("Event")).append("</td>")
                                .append("<td>").append(AppHelper.escapeHtml(rs.getString("State_Region"))).append("</td>")
                                .append("<td>").append(AppHelper.escapeHtml(rs.getString("Address"))).append("</td>").append("</tr>").toString());
                    }
                    AppHelper.appendHtml(ot, "</tbody></table>");
                }

                // ---- TOP used materials ----
                if (s.getUseRawMaterials() == 1 && s.isAccessAllowedCsv("120,121")) {
                    AppHelper.appendHtml(ot, new StringBuilder().append("<h3>").append(limit).append(" ").append(tp).append("  Used ")
                            .append(s.getMaterialLabel()).append("s (").append(dateRangeLine).append("):</h3>")
                            .append("<table class=\"table table-condensed table-striped\" >").append("<tr>")
                            .append("<th> ").append(AppHelper.translate(s, s.getMaterialLabel())).append("-ID</th>")
                            .append("<th> ").append(AppHelper.translate(s, "Name")).append("</th>")
                            .append("<th> ").append(AppHelper.translate(s, "Events")).append("</th>")
                            .append("</tr>").toString());
                    rs = db.query("SELECT count(*) as `Event`,`RID`,`rawmaterials`.`Name` FROM `rawmaterialsused`,`rawmaterialsused_b`,"
                            + "`stocks_rawm`,`rawmaterials`,`warehouses` where"
                            + "`rawmaterialsused_b`.`DateTime`  between '" + startDt + "' and '" + stopDt + "'"
                            + " and `rawmaterialsused`.`BatchID`=`rawmaterialsused_b`.`ID_` "
                            + " and `rawmaterialsused`.`StockID`=`stocks_rawm`.`ID` "
                            + " and  `stocks_rawm`.`RID`=`rawmaterials`.`ID` "
                            + " and  `stocks_rawm`.`WID`=`warehouses`.`ID` "
                            + (AppHelper.isNotBlank(STRlocation) ? " and `warehouses`.`LocationID`=" + STRlocation : "")
                            + " group by `RID` order by `Event` " + tp2 + " limit " + limit);
                    while (rs.next()) {
                        if (i == 1) {
                            i = 0;
                        } else {
                            i = 1;
                        }
                        AppHelper.appendHtml(ot, new StringBuilder().append("<tr><td>").append(rs.getString("RID")).append("</td>")
                                .append("<td>").append(rs.getString("Name")).append("</td>")
                                .append("<td>").append(rs.getString("Event")).append("</td>").append("</tr>").toString());
                    }
                    AppHelper.appendHtml(ot, "</table>");
                }

                // ---- TOP suppliers by stock intake count ----
                if ((s.getBuySellProducts() == 1 || s.getUseRawMaterials() == 1) && s.isAccessAllowedCsv("107,108")) {
                    AppHelper.appendHtml(ot, new StringBuilder().append("<h3>").append(limit).append(" ").append(tp).append("  Rate ")
                            .append(s.getSupplierLabel()).append("(").append(dateRangeLine).append("):</h3>")
                            .append("<table  class=\"table table-condensed table-striped\"  >").append("<tr>")
                            .append("<th> ").append(AppHelper.translate(s, s.getSupplierLabel())).append("-ID</th>")
                            .append("<th> ").append(AppHelper.translate(s, "Name")).append("</th>")
                            .append("<th> ").append(AppHelper.translate(s, "Events")).append("</th>")
                            .append("</tr>").toString());
                    // The inner union counts product intake lines and raw-material intake lines
                    // per supplier separately, each filtered by purchase date and warehouse
                    // location. The outer query sums them, so a supplier with 3 product lines and
                    // 2 raw-material lines ranks with Event 5. UNION ALL keeps both rows when the
                    // two counts are equal, where a plain UNION would merge them.
                    rs = db.query("select sum(`Event`) as `Event`, `SupplierID`,`CompanyName` from(SELECT count(*) as `Event`, "
                            + "`stockintakes_b`.`SupplierID`,`CompanyName` FROM `stockintakes`,`stockintakes_b`,`suppliers` ,`stocks`,`warehouses` where  "
                            + "`stockintakes_b`.`DatePurchased`  between '" + startDt + "' and '" + stopDt + "' "
                            + " and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` "
                            + " and `suppliers`.`ID`=`stockintakes_b`.`SupplierID` "
                            + " and `stockintakes`.`StockID`=`stocks`.`ID` "
                            + " and  `stocks`.`WID`=`warehouses`.`ID` "
                            + (AppHelper.isNotBlank(STRlocation) ? " and `warehouses`.`LocationID`=" + STRlocation : "")
                            + " group by `SupplierID`"
                            + " union all select count(*) as `Event`, `stockintakes_rawm_b`.`SupplierID`,`CompanyName` FROM `stockintakes_rawm`,`stockintakes_rawm_b`,`suppliers` ,`stocks_rawm`,`warehouses` where"
                            + " `stockintakes_rawm_b`.`DatePurchased`  between '" + startDt + "' and '" + stopDt + "' "
                            + " and `stockintakes_rawm`.`BatchID`=`stockintakes_rawm_b`.`ID_` "
                            + " and `suppliers`.`ID`=`stockintakes_rawm_b`.`SupplierID` "
                            + " and `stockintakes_rawm`.`StockID`=`stocks_rawm`.`ID` "
                            + " and  `stocks_rawm`.`WID`=`warehouses`.`ID` "
                            + (AppHelper.isNotBlank(STRlocation) ? " and `warehouses`.`LocationID`=" + STRlocation : "")
                            + " group by `SupplierID`" + " ) as `thetable`"
                            + " group by `SupplierID` order by `Event` "
                            + tp2 + " limit " + limit);
                    while (rs.next()) {
                        if (i == 1) {
                            i = 0;
                        } else {
                            i = 1;
                        }
                        AppHelper.appendHtml(ot, new StringBuilder().append("<tr><td>").append(rs.getString("SupplierID")).append("</td>")
                                .append("<td>").append(rs.getString("CompanyName")).append("</td>")
                                .append("<td>").append(rs.getString("Event")).append("</td>").append("</tr>").toString());
                    }
                    AppHelper.appendHtml(ot, "</table>");
                }
                // Leaves the switch after the report; the empty cases that follow would only break
                // as well.
                break;
            // Modes 4 and 5 add nothing to ot, so writePage receives an empty body for them.
            case 4:
            case 5:
                break;
            // Search form: the fields named Asc_Des and Limit match the parameters read in the
            // report branch, with Top (value 1) listed first and Limit prefilled with 50.
            default:
                AppHelper.searchBox(ot, s, thispage2, new String[0]);
                AppHelper.appendFormGroup(ot, s, AppHelper.translate(s, "Retrieval Mode"),
                        new StringBuilder().append("<select class=\"form-control\" name=\"Asc_Des\"><option value=\"1\" >")
                        .append(AppHelper.translate(s, "Top")).append("</option>")
                        .append("<option value=\"0\" >").append(AppHelper.translate(s, "Least")).append("</option>")
                        .append("</select>").append("").toString());
                AppHelper.appendFormField(ot, s, "Limit", "50", AppHelper.translate(s, "Limit"));
                // The date range fields are added empty, the location select is passed "-1", and
                // the last call adds the search controls with mode 0.
                AppHelper.appendEmptyDateRange(ot, s);
                AppHelper.addLocationSelectWithHandler(ot, s, "", "-1");
                AppHelper.dataSearchBoxWithMode(ot, s, thispage2, 0);
                break;
        }

        // ===== Closing logic =====
        final String sectionTitle = AppHelper.translate(s, "Top Performance Statistics");
        AppHelper.writePage(request, response, db, s, sectionTitle, ot, rpMode);
    }

    @Override
    public String getServletInfo() {
        // The info string "Dash Reports" differs from the servlet name "Dash_GenStatistics_tops"
        // used in the mapping.
        return "Dash Reports";
    }
}
