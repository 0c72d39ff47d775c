/*
 * Renders receipts as a table with one column per payment method, after a filter form has been
 * submitted. The rpMode request value picks the branch. Modes 1–3 query receipts and build the
 * table. Modes 4 and 5 add nothing. Any other value draws the filter form, whose DateObject radios
 * and showeachtransaction checkbox feed the table branch. Rows are read in order of the chosen
 * date column, and a subtotal row is emitted each time that value changes. Totals for the whole
 * period go in the footer, and every branch ends in writeOutput.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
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

@WebServlet(name = "Sales_ReceiptViewPMethods", urlPatterns = {"/Sales_ReceiptViewPMethods", "/Sales_ReceiptViewPMethods.jsp"})
public class SalesReceiptViewPaymentMethods extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
            SessionSettings sessionSettings) {
        // The session check and the module access check run before any parameter is read or any
        // query is made.
        AppHelper.checkSession(request, response, sessionSettings, db);
        AppHelper.checkModuleAccess(request, sessionSettings, db, "17", true);
        String scriptName = AppHelper.getScriptName(request);
        String customerId = "";
        StringBuilder out = new StringBuilder();
        // Values 1–3 build the report and 4–5 produce an empty body. Everything else shows the
        // filter form.
        int rpmode = AppHelper.getIntParam(request, "rpMode");
        switch (rpmode) {
            case 1:
            case 2:
            case 3: {
                String sdate = AppHelper.startDate(request, sessionSettings);
                String edate = AppHelper.stopDate(request, sessionSettings);
                String lid = AppHelper.locationFilter(request, sessionSettings, db);
                // DateTime is the fallback grouping column when no DateObject is sent or the one
                // sent fails the pattern check.
                String groupingFieldCaption = "DateTime";
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject"))) {
                    String dateObject = AppHelper.getRawParam(request, "DateObject");
                    // only a plain column name may go into the ORDER BY clause
                    if (dateObject != null && dateObject.matches("\\w+")) {
                        groupingFieldCaption = dateObject;
                    }
                }
                // Normalised to 0 or 1, so only exactly 1 turns on the per-transaction rows; 2,
                // for instance, leaves them off.
                int showtrans = AppHelper.getIntParam(request, "showeachtransaction") == 1 ? 1 : 0;
                //data condition.
                Map<String, String> whereConds = new HashMap<>();
                // A comma marks a list of locations, which the builder takes under LocationIDs. A
                // single id goes under LocationID.
                if (AppHelper.isNotBlank(lid)) {
                    if (lid.contains(",")) {
                        whereConds.put("LocationIDs", lid);
                    } else {
                        whereConds.put("LocationID", lid);
                    }
                }
                // The session's allowed locations are written after the request filter, so under
                // the same key they replace a comma-separated request list that holds a location
                // not allowed.
                if (AppHelper.isNotBlank(sessionSettings.allowedLocations) && !(whereConds.containsKey("LocationIDs") && AppHelper.allInCsv(lid, sessionSettings.allowedLocations))) {
                    whereConds.put("LocationIDs", sessionSettings.allowedLocations);
                }
                if (AppHelper.isNotBlank(sdate)) {
                    whereConds.put("startDate", sdate);
                }
                if (AppHelper.isNotBlank(edate)) {
                    whereConds.put("stopDate", edate);
                }
                // Always true at this point, because the fallback is DateTime and the \w+ check
                // needs at least one character.
                if (AppHelper.isNotBlank(groupingFieldCaption)) {
                    whereConds.put("DateObject", groupingFieldCaption);
                }
                // Without right 244, only the current user's receipts are selected.
                if (!sessionSettings.isAccessAllowed(244)) {
                    whereConds.put("UserID", sessionSettings.getUserId() + "");
                }
                // Sorting by the grouping column keeps rows with equal values together. The
                // subtotal logic below needs this: it closes a group whenever the value changes,
                // so unsorted rows would split one date into several groups.
                String sql = "SELECT " + DefaultReport.buildReceiptQuery(sessionSettings.getSettingOrZero("ReceiptRevertionLimit"), false, false, whereConds, sessionSettings) + "order by `" + groupingFieldCaption + "` asc";
                ResultSetWrapper rs = db.query(sql);
                //render to html
                AppHelper.appendHtml(out, "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter1 noadvtablesorter table table-condensed table-striped table-hover\" >"
                        + "<thead><tr>"
                        + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(sessionSettings, "Date") + "</th>"
                        + "<th st=\"0\">Day</th>"
                        + (showtrans != 0 ? "<th st=\"0\">" + AppHelper.translate(sessionSettings, "Purpose") + "</th>  "
                                + "<th st=\"0\">" + AppHelper.translate(sessionSettings, sessionSettings.getCustomerLabel()) + "</th>"
                                + "<th st=\"0\" >" + AppHelper.translate(sessionSettings, sessionSettings.getOfficeLocationLabel()) + "</th>" : "") + //location opt
                        "<th st=\"0\">" + AppHelper.translate(sessionSettings, "Cash") + "</th>  "
                        + "<th st=\"0\">" + AppHelper.translate(sessionSettings, "Bank") + "</th>  "
                        + "<th st=\"0\">" + AppHelper.translate(sessionSettings, "Bank-POS") + "</th>  "
                        + "<th st=\"0\">" + AppHelper.translate(sessionSettings, "Bank-Transfer") + "</th>  "
                        + "<th st=\"0\">" + AppHelper.translate(sessionSettings, "Bank-Deposit") + "</th>  "
                        + "<th st=\"0\">" + AppHelper.translate(sessionSettings, "Bank-Cheque") + "</th>  "
                        + "<th st=\"0\">" + AppHelper.translate(sessionSettings, "Bank-Others")  + "</th>  "
                        + "<th st=\"0\">" + AppHelper.translate(sessionSettings, "Bank-Payment-Gateway")  + "</th>  "
                        + "<th st=\"0\">" + AppHelper.translate(sessionSettings, "Total")  + "</th>  "                      
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");

                // Empty before the first row, so the first row never triggers a subtotal row.
                String prevDate = "";
                double groupTotal = 0.0;
                // Index i holds the amount for the i-th method column in header order: 0 Cash, 1
                // Bank, 2 Bank-POS, up to 7 Bank-Payment-Gateway. totals spans the whole result,
                // and sub_totals is cleared at each group change.
                double[] totals = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0,0.0,0.0};
                double[] sub_totals = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0,0.0,0.0};
                while (rs.next()) {

                    // This is the control break. For rows with grouping values A, A, B, the
                    // subtotal for A is written when the first B row is read, before B's amounts
                    // are added.
                    if (!prevDate.isEmpty() && !prevDate.equals(rs.getString(groupingFieldCaption))) {
                        // In detail mode the subtotal row drops the date and day and fills the
                        // three extra columns with "Total" and two blanks. This keeps its cells
                        // aligned with the detail rows.
                        AppHelper.appendHtml(out, "<tr class=\"" + (showtrans == 0 ? "" : "bold1 ital") + "\">"
                                + "<td>" + (showtrans != 0 ? "" : AppHelper.formatDateValue(sessionSettings.getDateFormat(), prevDate)) + "</td>"
                                + "<td>" + (showtrans != 0 ? "" : DatePeriodList.dayName(prevDate, db)) + "</td>"
                                + (showtrans == 0 ? "" : "<td>Total</td><td></td><td></td>") + "<td>" + AppHelper.formatAmount(sub_totals[0], sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + AppHelper.formatAmount(sub_totals[1], sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + AppHelper.formatAmount(sub_totals[2], sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + AppHelper.formatAmount(sub_totals[3], sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + AppHelper.formatAmount(sub_totals[4], sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + AppHelper.formatAmount(sub_totals[5], sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + AppHelper.formatAmount(sub_totals[6], sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + AppHelper.formatAmount(sub_totals[7], sessionSettings.getCurrencyHtmlEntity()) + "</td>"                              
                                + "<td>" + AppHelper.formatAmount(groupTotal, sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                                + "</tr>");
                        // A blank spacer row of 14 cells matches the detail-mode width: date and
                        // day, three extra columns, eight methods and Total.
                        if (showtrans != 0) {
                            AppHelper.appendHtml(out, "<tr><td> </td><td> </td><td> </td><td> </td><td> </td><td></td><td></td><td></td><td></td><td></td><td></td><td></td><td></td><td></td></tr>");
                        }
                        // Resetting after the row is written starts the new group from zero.
                        groupTotal = 0.0;
                        
                        sub_totals[0] = 0.0;
                        sub_totals[1] = 0.0;
                        sub_totals[2] = 0.0;
                        sub_totals[3] = 0.0;
                        sub_totals[4] = 0.0;
                        sub_totals[5] = 0.0;
                        sub_totals[6] = 0.0;
                        sub_totals[7] = 0.0;
                    }
                    // Set after the break check, so the comparison above always sees the previous
                    // row's value.
                    prevDate = rs.getString(groupingFieldCaption);
                    // Detail rows open with their first five cells here. The method cells are
                    // added by the loop below.
                    if (showtrans != 0) {
                        AppHelper.appendHtml(out, "<tr><td>"
                                + AppHelper.formatDateWithOffset(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), rs.getString(groupingFieldCaption), rs.getString("DateTime_"))
                                + "</td>"
                                + "<td>" + DatePeriodList.dayName(rs.getString(groupingFieldCaption), db) + "</td>"
                                + "<td>" + escapeHtml(rs.getString("Purpose")) + "</td>"
                                + "<td>" + escapeHtml(rs.getString("CustomerID")) + " : " + escapeHtml(rs.getString("CustomerNameMerged")) + "</td>"
                                + "<td>" + escapeHtml(rs.getString("LocationID")) + " : " + escapeHtml(rs.getString("OfficeLocation")) + "</td>");
                    }
                    // The target column is PaymentMode + BankPType. For example, PaymentMode 1
                    // with BankPType 2 puts the amount in column 3 (Bank-Transfer). A sum outside
                    // 0–7 lands in no method column.
                    for (int i = 0; i < 8; i++) {
                        if (showtrans != 0) {
                            // Only the one matching cell gets the converted amount (Amount ×
                            // ToGCRate). The other seven cells are left empty.
                            AppHelper.appendHtml(out, "<td>" + (i == rs.getInt("PaymentMode") + rs.getInt("BankPType") ? AppHelper.formatAmount((rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate")), sessionSettings.getCurrencyHtmlEntity()) : "") + "</td>");
                        }
                        if (i == rs.getInt("PaymentMode") + rs.getInt("BankPType")) {
                            totals[i] += (rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate"));
                            sub_totals[i] += (rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate"));
                        }
                    }
                    // Fills the Total column of a detail row with an empty cell.
                    if (showtrans != 0) {
                        AppHelper.appendHtml(out, "<td></td></tr>");
                    }
                    // Every row is added here whatever its method index. So a row whose index
                    // falls outside 0–7 still counts in the group's Total, but in no method column
                    // and not in the footer total, which sums only the eight totals.
                    groupTotal += (rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate"));
                }
                //last row
                AppHelper.appendHtml(out, "<tr class=\"" + (showtrans == 0 ? "" : "bold1 ital") + "\">"
                        + "<td>" + (showtrans != 0 ? "" : AppHelper.formatDateValue(sessionSettings.getDateFormat(), prevDate)) + "</td>"
                        + "<td>" + (showtrans != 0 ? "" : DatePeriodList.dayName(prevDate, db)) + "</td>"
                        + (showtrans == 0 ? "" : "<td>Total</td><td></td><td></td>") + "<td>" + AppHelper.formatAmount(sub_totals[0], sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                        + "<td>" + AppHelper.formatAmount(sub_totals[1], sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                        + "<td>" + AppHelper.formatAmount(sub_totals[2], sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                        + "<td>" + AppHelper.formatAmount(sub_totals[3], sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                        + "<td>" + AppHelper.formatAmount(sub_totals[4], sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                        + "<td>" + AppHelper.formatAmount(sub_totals[5], sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                        + "<td>" + AppHelper.formatAmount(sub_totals[6], sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                        + "<td>" + AppHelper.formatAmount(sub_totals[7], sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                        + "<td>" + AppHelper.formatAmount(groupTotal, sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                        + "</tr>");
                        rs.refreshRows();
                        
                        
                // The closing subtotal row above is written even when the result is empty; it then
                // has an empty date and zero amounts. The footer's last cell sums the eight method
                // totals.
                AppHelper.appendHtml(out, "</tbody>"
                        + "<tfoot><tr class=\"total\"><td>TOTALS</td><td></td>"
                        + (showtrans == 0 ? "" : "<td></td><td></td><td></td>") 
                        + "<td>" + AppHelper.formatAmount(totals[0], sessionSettings.getCurrencyHtmlEntity()) + "</td><td>" + AppHelper.formatAmount(totals[1], sessionSettings.getCurrencyHtmlEntity()) + "</td><td>" + AppHelper.formatAmount(totals[2], sessionSettings.getCurrencyHtmlEntity()) 
                        + "</td><td>" + AppHelper.formatAmount(totals[3], sessionSettings.getCurrencyHtmlEntity()) + "</td><td>" + AppHelper.formatAmount(totals[4], sessionSettings.getCurrencyHtmlEntity()) 
                        + "</td><td>" + AppHelper.formatAmount(totals[5], sessionSettings.getCurrencyHtmlEntity()) + "</td><td>" + AppHelper.formatAmount(totals[6], sessionSettings.getCurrencyHtmlEntity()) 
                        + "</td><td>"+ AppHelper.formatAmount(totals[7], sessionSettings.getCurrencyHtmlEntity())

                        + "</td><td>" + AppHelper.formatAmount(totals[0] + totals[1] + totals[2] + totals[3] + totals[4] + totals[5] + totals[6] + totals[7], sessionSettings.getCurrencyHtmlEntity()) + "</td>"
                        + "</tr></tfoot>"
                        + "</table>"
                        + "</div>");
                break;
            }
            // Modes 4 and 5 leave the body empty, so writeOutput gets an empty builder.
            case 4:
            case 5: {
                break;
            }
            // The form's fields post back under the names the report branch reads: DateObject and
            // showeachtransaction.
            default: {

                AppHelper.appendFilterHeader(out, sessionSettings, scriptName);
                AppHelper.appendDateFilter(out, sessionSettings, true);
                AppHelper.appendReportFooter(out, sessionSettings);
                // Both radio values, DateTime and DateTimeWritten, pass the \w+ check in the
                // report branch. DateTime is pre-checked.
                AppHelper.appendCategoryPickerWithValue(out, sessionSettings, AppHelper.translate(sessionSettings, "Date") + " " + AppHelper.translate(sessionSettings, "parameter") + " " + AppHelper.translate(sessionSettings, "to") + " " + AppHelper.translate(sessionSettings, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + AppHelper.translate(sessionSettings, "Value") + " " + AppHelper.translate(sessionSettings, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + AppHelper.translate(sessionSettings, "Date") + " " + AppHelper.translate(sessionSettings, "Written") + " \n");
                // A ticked box sends 1, which is the only value that enables detail rows.
                AppHelper.appendCheckboxOption(out, sessionSettings, "showeachtransaction",
                        "1", "0", false, "Show transaction entries", null);               
                AppHelper.appendCurrencySelectorIndexed(out, sessionSettings, scriptName, 0);
                break;
            }
        }
        // The same title is used for every mode, and rpmode is passed along with the output.
        AppHelper.writeOutput(request, response, db, sessionSettings, AppHelper.translate(sessionSettings, "View") + " " + AppHelper.translate(sessionSettings, "Receipts") + " By Payment Methods", out, rpmode);
    }

    // String.valueOf turns a null column value into the text "null", so nulls show as that word.
    // The five characters that are special in HTML text and attributes are replaced with entities,
    // and all other characters are copied unchanged.
    private static String escapeHtml(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        // Returns the same string as the @WebServlet name.
        return "Sales_ReceiptViewPMethods";
    }
}
