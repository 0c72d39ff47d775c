/*
 * Builds a sales report that spreads invoice totals across one column per office location, grouped
 * by a chosen date field, or shows the filter form that asks for those choices. For report modes 1
 * to 3 it reads the filters, queries the locations that become columns, then walks the invoices in
 * date order. It adds each invoice's converted Total_Vat into the matching location column and
 * writes a subtotal row whenever the date value changes. Two counter arrays share the location
 * order of rs: one is reset per group, the other is kept for the footer. All modes end by handing
 * the built HTML to writeOutput.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.DoubleCounter;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Sales_InvoiceViewLocations", urlPatterns = {"/Sales_InvoiceViewLocations", "/Sales_InvoiceViewLocations.jsp"})
public class InvoiceViewLocations extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse response, DbConnector v, SessionSettings session) {
        // Session and module access are checked before any request parameter is read or any query
        // runs.
        AppHelper.checkSession(req, response, session, v);
        final String modulecode1 = "13";
        final boolean v1 = true;
        AppHelper.checkModuleAccess(req, session, v, modulecode1, v1);

        String sn = AppHelper.getScriptName(req);
        final String t = "";
        final StringBuilder h = new StringBuilder();
        String sqlQry;
        String _startDate, _stopDate, locationIds, dateobject;
        double totalVat = 0, vat = 0, total = 0;

        // rpMode picks the output. Modes 1 to 3 build the report, modes 4 and 5 leave h empty, and
        // any other value renders the filter form.
        final int rpMode = (AppHelper.getIntParam(req, "rpMode"));
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                _startDate = AppHelper.startDate(req, session);
                _stopDate = AppHelper.stopDate(req, session);
                locationIds = AppHelper.locationFilter(req, session, v);
                // dateobject starts as DateTime and is replaced only by DateTime or
                // DateTimeWritten. It is later spliced into the order by clause and used as the
                // column name for reading each row, so it must be one of those two names.
                dateobject = "DateTime";
                if (AppHelper.isNotBlank(AppHelper.getParamValue(req, "DateObject"))) {
                    final String requestedDateObject = AppHelper.getParamText(req, "DateObject");
                    if ("DateTime".equals(requestedDateObject) || "DateTimeWritten".equals(requestedDateObject)) {
                        dateobject = requestedDateObject;
                    }
                }
                // Any value other than 1 gives 0, so later code only needs to compare showEach
                // with 1.
                final int showEach = (AppHelper.getIntParam(req, "showeachtransaction") == 1) ? 1 : 0;

                Map<String, String> params = new HashMap<>();
                if (AppHelper.isNotBlank(locationIds)) {
                    // A comma means several ids, which go under LocationIDs. A single id goes
                    // under LocationID.
                    if (locationIds.contains(",")) {
                        params.put("LocationIDs", locationIds);
                    } else {
                        params.put("LocationID", locationIds);
                    }
                }
                
                // Map.put replaces any LocationIDs set just above, so the session restriction
                // wins. A single LocationID entry stays alongside it.
                if (AppHelper.isNotBlank(session.restrictedLocationIds)) {
                    params.put("LocationIDs", session.restrictedLocationIds);
                }
                
                if (AppHelper.isNotBlank(_startDate)) {
                    params.put("startDate", _startDate);
                }
                if (AppHelper.isNotBlank(_stopDate)) {
                    params.put("stopDate", _stopDate);
                }
                if (AppHelper.isNotBlank(dateobject)) {
                    params.put("DateObject", dateobject);
                }
                // Without permission 244 the current user's id is added as a UserID filter for the
                // invoice search.
                if (!session.hasPermission(244)) {
                    params.put("UserID", session.getUserId() + "");
                }
               // The column query applies the same location ids and session restriction as the
               // invoice filters, so each selected location gets one column.
               String qryLoc =  " select `ID`, `Name`  from `off_locations` where `ID`>0 ";
                if (AppHelper.isNotBlank(locationIds)) {
                    if (locationIds.contains(",")) {
                        qryLoc+=" and `ID` in ("+locationIds+")";
                    } else {
                        qryLoc+=" and `ID` ="+locationIds+"";
                    }
                }
       if (AppHelper.isNotBlank(session.restrictedLocationIds)) {
        qryLoc+=" and `ID` in ("+session.restrictedLocationIds+")";
        }     
              
                   ResultSetWrapper rs = v.query(qryLoc);

                // The ascending sort on the date field keeps rows with equal date values next to
                // each other. The group-change test in the loop relies on this to write one
                // subtotal per date value.
                sqlQry = DefaultReport.invoiceSearch(session.getSettingOrZero("InvoiceRevertionLimit"), false, false, params, session);
                sqlQry += "order by `" + dateobject + "` asc";

                ResultSetWrapper rec = v.query(("SELECT " + sqlQry));

                // In per-transaction mode three extra headers (ID, customer, location) are added.
                // The subtotal, spacer and footer rows pad with matching blank cells.
                AppHelper.appendHtml(h, new StringBuilder().append("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 noadvtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"aggdate\" st=\"4\">").append(AppHelper.translate(session, "Date")).append("</th>").append("<th st=\"0\">Day</th>").append((showEach == 1) ? new StringBuilder().append("<th st=\"0\">ID</th>  ").append("<th st=\"0\">").append(AppHelper.translate(session, session.getCustomerLabel())).append("</th>").append("<th st=\"0\" >").append(AppHelper.translate(session, session.getLocationLabel())).append("</th>").toString() : "").toString());
                // Location headers follow the row order of rs. Every later loop over rs uses the
                // same order, which keeps the amount cells under the right header.
                while (rs.next()) {
                  
                    AppHelper.appendHtml(h, "<th st=\"0\" >" + rs.getString("Name") + "</th>");
                }
                // When TaxEnabled is 1, two more columns follow Total: Vat, then Total without
                // Vat.
                AppHelper.appendHtml(h, new StringBuilder().append("<th st=\"0\">").append(AppHelper.translate(session, "Total")).append("</th>  ").append((session.getIntSetting("TaxEnabled") == 1) ? new StringBuilder().append("<th st=\"0\">").append(AppHelper.translate(session, "Vat")).append("</th>  ").append("<th st=\"0\">").append(AppHelper.translate(session, "Total without Vat")).append("</th>  ").toString() : "").append("</tr>").append("</thead>").append("<tbody>").toString());
                String groupVal = "";
                totalVat = 0;
                vat = 0;
                total = 0;
                // The arrays are sized to the number of locations. locationIds1 maps a column
                // position to a location id, and indexOfInt maps back. totalColum1 holds the
                // current group's sums and totalColum11 holds the whole report's sums.
                int qq1 = rs.getRowCount();
                int locationIds1[] = new int[qq1];
                DoubleCounter totalColum11[] = new DoubleCounter[qq1];
                DoubleCounter totalColum1[] = new DoubleCounter[qq1];
                // The header loop consumed rs, so it is rewound before the arrays are filled.
                rs.beforeFirst();
                // ij starts at -1 so the first increment writes index 0.
                int ij = -1;
                while (rs.next()) {
                    ij++;
                    locationIds1[ij] = rs.getInt("ID");
                    totalColum11[ij] = new DoubleCounter();
                    totalColum1[ij] = new DoubleCounter();
                }
                ;
                while (rec.next()) {

                    // groupVal is empty before the first invoice, so no subtotal is written ahead
                    // of it. For rows dated A, A, B, the subtotal for A is written when the B row
                    // arrives.
                    if ((!groupVal.isEmpty() && !groupVal.equals(rec.getString(dateobject)))) {

                        // In grouped mode the subtotal row shows the date and day name. In
                        // per-transaction mode those cells are blank, and "Total" fills the ID
                        // column followed by two blanks.
                        AppHelper.appendHtml(h, new StringBuilder().append("<tr class=\"").append((showEach == 1) ? "bold1 ital" : "").append("\">").append("<td>").append((showEach == 1) ? "" : AppHelper.formatDateValue(session.getDateFormat(), groupVal)).append("</td>").append("<td>").append((showEach == 1) ? "" : DatePeriodList.dayName(groupVal, v)).append("</td>").append((showEach == 1) ? "<td>Total</td><td></td><td></td>" : "").toString());

                        rs.beforeFirst();
                        while (rs.next()) {
                            // pos is always found, because locationIds1 was filled from these same
                            // rs rows.
                            int pos = AppHelper.indexOfInt(locationIds1, rs.getInt("ID"));
                            AppHelper.appendHtml(h, "<td>" + AppHelper.formatAmount(totalColum1[pos].getValue(), session.getBaseCurrency()) + "</td>");

                        }
                        // totalVat (the sum of Total_Vat) fills the Total column, vat fills Vat,
                        // and total fills Total without Vat.
                        AppHelper.appendHtml(h, "<td>" + AppHelper.formatAmount(totalVat, session.getBaseCurrency()) + "</td>" + ((session.getIntSetting("TaxEnabled") == 1) ? new StringBuilder().append("<td>").append(AppHelper.formatAmount(vat, session.getBaseCurrency())).append("</td>").append("<td>").append(AppHelper.formatAmount(total, session.getBaseCurrency())).append("</td>").toString() : "") + "</tr>");
                        if (showEach == 1) {
                            // The spacer row has five cells for date, day, ID, customer and
                            // location, then one per location, then Total and the optional tax
                            // cells, so its width matches the header.
                            AppHelper.appendHtml(h, "<tr><td> </td><td> </td><td> </td><td> </td><td> </td>");
                            rs.beforeFirst();
                            while (rs.next()) {
                                AppHelper.appendHtml(h, "<td></td>");

                            }
                            AppHelper.appendHtml(h, "<td></td>" + ((session.getIntSetting("TaxEnabled") == 1) ? "<td></td><td></td>" : "") + "</tr>");
                        }
                        // Only the per-group sums are reset here. totalColum11 keeps growing for
                        // the footer.
                        totalVat = 0;
                        vat = 0;
                        total = 0;
                        rs.beforeFirst();
                        while (rs.next()) {
                            int pos = AppHelper.indexOfInt(locationIds1, rs.getInt("ID"));
                            totalColum1[pos].setValue(0);
                        }
                    }

                    // groupVal is updated after the change check, so the flushed subtotal always
                    // carries the previous group's date.
                    groupVal = rec.getString(dateobject);

                    if (showEach == 1) {
                        AppHelper.appendHtml(h, new StringBuilder().append("<tr><td>").append(AppHelper.formatDateRange(session.timeZoneOffset, session.getDateFormat(), rec.getString(dateobject), rec.getString("DateTime_"))).append("</td>").append("<td>").append(DatePeriodList.dayName(rec.getString(dateobject), v)).append("</td>").append("<td>").append(rec.getString("ID")).append("</td>").append("<td>").append(rec.getString("CustomerID")).append(" : ").append(AppHelper.escapeHtml(rec.getString("CustomerNameMerged"))).append("</td>").append("<td>").append(rec.getString("LocationID")).append(" : ").append(AppHelper.escapeHtml(rec.getString("OfficeLocation"))).append("</td>").toString());
                    }
                    rs.beforeFirst();
                    // Each location column is visited for every invoice, but only the one whose ID
                    // equals the invoice's LocationID gets the amount. For example, Total_Vat 100
                    // at ToGCRate 1.5 adds 150 in base currency.
                    while (rs.next()) {
                        if (showEach == 1) {
                            AppHelper.appendHtml(h, "<td>" + ((rs.getInt("ID") == rec.getInt("LocationID")) ? AppHelper.formatAmount(rec.getAmount("Total_Vat") * (rec.getRate("ToGCRate")), session.getBaseCurrency()) : "") + "</td>");
                        }
                        if (rs.getInt("ID") == rec.getInt("LocationID")) {
                            int pos = AppHelper.indexOfInt(locationIds1, rs.getInt("ID"));
                            totalColum1[pos].add((rec.getAmount("Total_Vat") * (rec.getRate("ToGCRate"))));
                            totalColum11[pos].add((rec.getAmount("Total_Vat") * (rec.getRate("ToGCRate"))));
                        }
                    }

                    if (showEach == 1) {
                        AppHelper.appendHtml(h, "<td>" + AppHelper.formatAmount(rec.getAmount("Total_Vat") * (rec.getRate("ToGCRate")), session.getBaseCurrency()) + "</td>" + (((session.getIntSetting("TaxEnabled") == 1) ? new StringBuilder().append("<td>").append(AppHelper.formatAmount(rec.getAmount("Vat") * (rec.getRate("ToGCRate")), session.getBaseCurrency())).append("</td>").append("<td>").append(AppHelper.formatAmount(rec.getAmount("Total") * (rec.getRate("ToGCRate")), session.getBaseCurrency())).append("</td>").toString() : "")) + "</tr>");
                    }

                    // These sums are added for every invoice, even one whose location has no
                    // column. The row Total can then exceed the sum of the location cells.
                    totalVat += (rec.getAmount("Total_Vat") * (rec.getRate("ToGCRate")));
                    vat += (rec.getAmount("Vat") * (rec.getRate("ToGCRate")));
                    total += (rec.getAmount("Total") * (rec.getRate("ToGCRate")));
                }

                // The last group is never followed by a changed date, so its subtotal is written
                // after the loop. This row is also written when no invoices matched, with every
                // sum at zero.
                AppHelper.appendHtml(h, new StringBuilder().append("<tr class=\"").append((showEach == 1) ? "bold1 ital" : "").append("\">").append("<td>").append((showEach == 1) ? "" : AppHelper.formatDateValue(session.getDateFormat(), groupVal)).append("</td>").append("<td>").append((showEach == 1) ? "" : DatePeriodList.dayName(groupVal, v)).append("</td>").append((showEach == 1) ? "<td>Total</td><td></td><td></td>" : "").toString());

                rs.beforeFirst();
                while (rs.next()) {
                    int pos = AppHelper.indexOfInt(locationIds1, rs.getInt("ID"));
                    AppHelper.appendHtml(h, "<td>" + AppHelper.formatAmount(totalColum1[pos].getValue(), session.getBaseCurrency()) + "</td>");
                }
                ;
                AppHelper.appendHtml(h, "<td>" + AppHelper.formatAmount(totalVat, session.getBaseCurrency()) + "</td>" + ((session.getIntSetting("TaxEnabled") == 1) ? new StringBuilder().append("<td>").append(AppHelper.formatAmount(vat, session.getBaseCurrency())).append("</td>").append("<td>").append(AppHelper.formatAmount(total, session.getBaseCurrency())).append("</td>").toString() : "") + "</tr>");
                rec.refreshRows();
                // The footer has TOTALS plus a blank day cell, and three more blanks in
                // per-transaction mode to line up with the extra headers.
                AppHelper.appendHtml(h, new StringBuilder().append("</tbody><tfoot><tr class=\"total\">").append("<td>TOTALS</td><td></td>").append(((showEach == 1) ? "<td></td><td></td><td></td>" : "")).toString());
                rs.beforeFirst();
                // rg is the footer total across all location columns. It counts only invoices
                // whose location has a column, and the footer's tax cells stay blank.
                double rg = 0;
                while (rs.next()) {
                    int pos = AppHelper.indexOfInt(locationIds1, rs.getInt("ID"));
                    AppHelper.appendHtml(h, "<td>" + AppHelper.formatAmount(totalColum11[pos].getValue(), session.getBaseCurrency()) + "</td>");
                    rg += totalColum11[pos].getValue();
                }

                AppHelper.appendHtml(h, new StringBuilder().append("<td>").append(AppHelper.formatAmount(rg, session.getBaseCurrency())).append("</td>").append((session.getIntSetting("TaxEnabled") == 1) ? "<td></td><td></td>" : "").append("</tr>").append("</tfoot>").append("</table>").append("</div>").toString());

                rs.refreshRows();
                break;

            case 4:
            case 5:
                break;

            default:
                // The filter form's field names DateObject and showeachtransaction are the
                // parameters that modes 1 to 3 read back.
                AppHelper.appendFilterHeader(h, session, sn);
                AppHelper.addLocationField(h, session, true);
                AppHelper.appendFilterHeader(h, session);

                final String defaultDateObjectp = AppHelper.translate(session, "Date") + " " + AppHelper.translate(session, "parameter") + " " + AppHelper.translate(session, "to") + " " + AppHelper.translate(session, "use");
                // The radio values are the two names accepted for dateobject. DateTime is
                // pre-checked, matching the default used when the parameter is blank.
                final String dateobjectOptions = "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + AppHelper.translate(session, "Value") + " " + AppHelper.translate(session, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + AppHelper.translate(session, "Date") + " " + AppHelper.translate(session, "Written") + " \n";

                AppHelper.appendCategoryPickerWithValue(h,session,defaultDateObjectp,dateobjectOptions);
              AppHelper.appendCheckboxOption(h, session, "showeachtransaction", "1", "0", false, "Show transaction entries", null);
        AppHelper.appendCurrencySelectorIndexed(h,session,sn,0);

                break;

        }

        // The title is built from the session's invoice and location labels. In modes 4 and 5, h
        // is still empty when it is passed here.
        AppHelper.writeOutput(req, response, v, session, AppHelper.translate(session, "View") + " " + session.getInvoiceLabel() + " By " + session.getLocationLabel(), h, rpMode);

    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Sales_InvoiceViewLocations";
    }

}
