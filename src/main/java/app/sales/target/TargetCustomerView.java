/*
 * Reports, for a chosen month, how far each customer with stored sales targets has got against
 * them. With no report mode, the page renders a search form with month and year, the date column
 * to filter on, the amount source and a customer picker. Modes 1 to 3 build the report: a day list
 * for the month, cut off at today, and a two-row header grouping days into weeks of seven. Then,
 * for each customer, it runs one query for the month total and one query per day. Cells are
 * coloured against the monthly and daily targets, and a percent cell follows each week. Modes 4
 * and 5 add no body.
 */
package app.sales.target;

import app.session.SessionSettings;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * The search form from the default branch submits to this servlet, which then renders the report
 * for the chosen mode.
 */
@WebServlet(name = "Target_Customer_View", urlPatterns = {"/Target_Customer_View", "/Target_Customer_View.jsp"})
public class TargetCustomerView extends BaseServlet {

    // Checks the session and module code "115", then branches on rpMode. Every branch reaches
    // writeOutput with the same mode value.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "115", true);
        String formId = AppHelper.getScriptName(request);
        StringBuilder searchDiv = new StringBuilder();
        int mode = AppHelper.getModeParam(request, "rpMode");
        String sql, dateFilter;
        switch (mode) {
            case 1:
            case 2:
            case 3:
                try {
                    if (false) throw new SQLException();
                    // The month is zero-padded with %02d, so Month 3 becomes "03", giving the
                    // first day of the chosen month in year-month-day form.
                    String startDate = AppHelper.getIntParam(request, "Year") + "-" + String.format("%02d", AppHelper.getIntParam(request, "Month")) + "-01";
                    String endDate = DatePeriodList.lastDayOfMonth(startDate, db);
                    String today = AppHelper.currentDate();
                    // For the current month the end is pulled back to today, so no columns or
                    // queries cover days that have not come yet.
                    if (DatePeriodList.isBefore(today, endDate)) {
                        endDate = today;
                    }
                    // The fragment from currencySelectSql(1) is placed right after each summed
                    // amount expression in every query below.
                    String cy = AppHelper.currencySelectSql(1);
                    int fullWeeks = 0;
                    String customer_id = AppHelper.getParamValue(request, "CustomerID");
                    String dateObject = "DateTime";
                    // Only the exact text "DateTimeWritten" switches the column. Any other or
                    // missing value keeps DateTime, so only these two column names can reach the
                    // date filter.
                    if (AppHelper.hasText(AppHelper.getParamValue(request, "DateObject"))
                            && "DateTimeWritten".equals(AppHelper.getParamText(request, "DateObject"))) {
                        dateObject = "DateTimeWritten";
                    }
                    if (AppHelper.hasValue(AppHelper.getParamValue(request, "Currency"))) {
                        AppHelper.getIntParam(request, "Currency");
                    }
                    int compareBy = AppHelper.getIntParam(request, "CompareBy");
                    // A missing CompareBy parses to 0 and falls back to 1, the invoice total.
                    // Value 2 sums receipts, and value 3 sums the invoicep table.
                    if (compareBy == 0) {
                        compareBy = 1;
                    }
                    session.getCurrency();
                    //get day headers and date ranges
                    DatePeriodList dates = new DatePeriodList(startDate, endDate, DatePeriodList.DAILY, db);
                    String[] dateKeys = dates.getValues();
                    String[] dateLabels = dates.getLabels();
                    String[] weekStartDates = dates.getStartDates();
                    String[] weekEndDates = dates.getEndDates();
                    dates.clear();
                    dates = null;
                    int dayCount = AppHelper.lengthOf(dateLabels);
                    // The eight leading columns here must match the colspan of 8 on the blank cell
                    // opening the second header row, and the eight cells written per customer
                    // before the day cells.
                    AppHelper.appendHtml(searchDiv, "<div  class=\"scrolldiv table-responsive\"><table class='table table-condensed table-striped table-hover'>"
                            + "<thead><tr><th>ID</th><th>" + AppHelper.translate(session, "Name") + "</th>"
                            + "<th title='" + AppHelper.translate(session, "Monthly Target") + "'>" + AppHelper.translate(session, "MT") + "</th>"
                            + "<th title='" + AppHelper.translate(session, "Monthly Achieved") + "'>" + AppHelper.translate(session, "MA") + "</th>"
                            + "<th title='" + AppHelper.translate(session, "Percent achieved for the month") + "'>%</th>"
                            + "<th title='" + AppHelper.translate(session, "Monthly Bal To Go") + "'>" + AppHelper.translate(session, "MBG") + "</th>"
                            + "<th title='" + AppHelper.translate(session, "Weekly Target") + "'>" + AppHelper.translate(session, "WT") + "</th>"
                            + "<th title='" + AppHelper.translate(session, "Daily Target") + "'>" + AppHelper.translate(session, "DT") + "</th>"
                            + "");
                    int week = 0, weekSpan = 0;
                    // Example: 30 days give fullWeeks 4. Weeks 1 to 4 span 7 columns and week 5
                    // spans 30 - 28 = 2. With exactly 28 days no fifth week starts, because i % 7
                    // is 0 only at days 0, 7, 14 and 21.
                    fullWeeks = dayCount / 7;
                    //display week headers
                    for (int i = 0; i < dayCount; i++) {
                        if (i % 7 == 0) {
                            week++;
                            weekSpan = 7;
                            if (week == fullWeeks + 1) {
                                weekSpan = dayCount - (7 * fullWeeks);
                            }
                            // Each week header is followed by a separate % header, which is why
                            // both day loops add an extra cell at every week boundary.
                            AppHelper.appendHtml(searchDiv, "<th colspan='" + weekSpan + "' class='center'>" + AppHelper.translate(session, "Week") + " " + week + "</th><th title='" + AppHelper.translate(session, "Percent achieved for week") + " " + week + "'>%</th>");
                        }
                    }
                    AppHelper.appendHtml(searchDiv, "</tr><tr><th colspan='8'></th>");
                    for (int i = 0; i < dayCount; i++) {
                        // The day header joins the first three characters of the key with
                        // characters 8 and 9 of the label, so each label must be at least ten
                        // characters long.
                        AppHelper.appendHtml(searchDiv, "<th>" + dateKeys[i].substring(0, 3) + " " + dateLabels[i].substring(8, 10) + "</th>");
                        // The extra cell comes after every seventh day and after the last day.
                        // With 30 days that is after days 7, 14, 21, 28 and 30, matching the five
                        // % headers.
                        if (((i + 1) % 7 == 0 && i > 0) || i == dayCount - 1) {
                            AppHelper.appendHtml(searchDiv, "<th></th>");
                        }
                    }
                    AppHelper.appendHtml(searchDiv, "</tr></thead><tbody>");
                    // only digits and commas of the customer list reach the query
                    sql = " select `ID`,`Title`,`FirstName`,`LastName`,`CompanyName`,`SalesTargets` from `customers` where `SalesTargets` is not null and `SalesTargets`!=''"
                            + (AppHelper.hasText(customer_id) ? " and `ID` in (" + customer_id.replaceAll("[^0-9,]", "") + ")" : "");
                    ResultSetWrapper rs = db.query(sql);
                    while (rs.next()) {
                        String id = rs.getString("ID");
                        // Split by position as the manage page stores it: daily, weekly, monthly.
                        // Digits are parsed through parseIntStripped for the comparisons, while
                        // the raw parts are formatted for display.
                        String[] target = rs.getString("SalesTargets").split(",");
                        int daily = AppHelper.parseIntStripped(target[0]);
                        int weekly = AppHelper.parseIntStripped(target[1]);
                        int monthly = AppHelper.parseIntStripped(target[2]);
                        double monthlyInvoice = 0;
                        String cname = rs.getString("CompanyName");
                        // The company name is preferred. When it is empty, the joined title and
                        // names are passed through normalizeName instead.
                        if (AppHelper.isEmptyText(cname)) {
                            cname = AppHelper.normalizeName(rs.getString("Title") + " " + rs.getString("FirstName") + " " + rs.getString("LastName"));
                        }
                        AppHelper.appendHtml(searchDiv, "<tr><td>" + id + "</td>"
                                + "<td>" + AppHelper.escapeHtml(cname) + "</td>"
                                + "<td>" + AppHelper.formatNumberDigits(target[2], 2) + "</td>");
                        // BETWEEN includes both ends, so the month range runs from the first of
                        // the month through endDate, today included for the current month.
                        dateFilter = " and `CustomerID`='" + id + "' and `" + dateObject + "` BETWEEN '" + startDate + "'  and '" + endDate + "'";
                        switch (compareBy) {
                            case 1:
                                // A sum with no GROUP BY always returns one row, and ifnull turns
                                // a customer with no rows into 0, so the single next() below
                                // always finds an Amount.
                                sql = " select ifnull(sum((`Total`+`Vat`+`CTax`)" + cy + "),0) AS `Amount` FROM `invoice` where 1 >0 "
                                        + dateFilter;
                                break;
                            case 2:
                                sql = " select ifnull(sum(`Amount`" + cy + "),0) AS `Amount` FROM `receipts` where 1 >0 "
                                        + dateFilter;
                                break;
                            case 3:
                                sql = " select ifnull(sum((`Total`+`Vat`+`CTax`)" + cy + "),0) AS `Amount` FROM `invoicep` where 1 >0 "
                                        + dateFilter;
                                break;
                        }
                        ResultSetWrapper rs2 = db.query(sql);
                        rs2.next();
                        monthlyInvoice = rs2.getRoundedDouble("Amount");
                        // Balance to go never goes below zero. With a monthly target of 1000, an
                        // achieved 1200 gives 0 and a green cell, while 400 gives 600 and a red
                        // cell.
                        double mbtg = monthly - monthlyInvoice;
                        if (mbtg < 0) {
                            mbtg = 0;
                        }
                        String mcolor = "red";
                        if (monthlyInvoice >= monthly) {
                            mcolor = "green";
                        }
                        AppHelper.appendHtml(searchDiv, "<td class='" + mcolor + "'>" + AppHelper.formatAmount(monthlyInvoice, 2) + "</td>"
                                + "<td>" + AppHelper.formatAmount(monthlyInvoice / monthly * 100, 0) + "</td>"
                                + "<td>" + AppHelper.formatAmount(mbtg, 2) + "</td>"
                                + "<td>" + AppHelper.formatNumberDigits(target[1], 2) + "</td>"
                                + "<td>" + AppHelper.formatNumberDigits(target[0], 2) + "</td>"
                                + "");
                        double weekinv = 0, weektotal = 0;
                        for (int i = 0; i < dayCount; i++) {
                            // For each day, the range comes from that day's start and end entries,
                            // and a sum is taken from the same source as the monthly figure.
                            dateFilter = " and `CustomerID`='" + id + "' and `" + dateObject + "` BETWEEN '" + weekStartDates[i] + "'  and '" + weekEndDates[i] + "'";
                            switch (compareBy) {
                                case 1:
                                    sql = " select ifnull(sum((`Total`+`Vat`+`CTax`)" + cy + "),0) AS `Amount` FROM `invoice` where 1 >0 "
                                            + dateFilter;
                                    break;
                                case 2:
                                    sql = " select ifnull(sum(`Amount`" + cy + "),0) AS `Amount` FROM `receipts` where 1 >0 "
                                            + dateFilter;
                                    break;
                                case 3:
                                    sql = " select ifnull(sum((`Total`+`Vat`+`CTax`)" + cy + "),0) AS `Amount` FROM `invoicep` where 1 >0 "
                                            + dateFilter;
                                    break;
                            }
                            rs2 = db.query(sql);
                            rs2.next();
                            String dcolor = "red";
                            weekinv = rs2.getRoundedDouble("Amount");
                            // A day with no amount gets no colour at all. Otherwise it is green
                            // when it meets the daily target and red when below it.
                            if (weekinv == 0) {
                                dcolor = "";
                            } else if (weekinv >= daily) {
                                dcolor = "green";
                            }
                            AppHelper.appendHtml(searchDiv, "<td class='" + dcolor + "'>" + AppHelper.formatAmount(weekinv, 2) + "</td>");
                            // The day amounts accumulate until a week boundary. There the percent
                            // of the weekly target is written and the total resets. Days summing
                            // to 350 against a weekly target of 700 show 50. A short last week is
                            // still measured against the full weekly target.
                            weektotal += weekinv;
                            if (((i + 1) % 7 == 0 && i > 0) || i == dayCount - 1) {
                                AppHelper.appendHtml(searchDiv, "<td>" + AppHelper.formatAmount(weektotal / weekly * 100, 0) + "</td>");
                                weektotal = 0;
                            }
                            rs2.refreshRows();
                        }
                        AppHelper.appendHtml(searchDiv, "</tr>");
                    }
                    AppHelper.appendHtml(searchDiv, "</tbody></table>");
                    AppHelper.appendHtml(searchDiv, "</div>");
                } catch (SQLException ex) {
                    AppHelper.logQueryError(db.getLastQuery(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    session.setFooterBuffer(ex.getMessage());
                }
                break;
            // These modes append nothing, so only the page title is rendered.
            case 4:
            case 5:
                break;
            default:
                AppHelper.appendSearchHeader(searchDiv, session, formId, new String[]{});
                AppHelper.appendScriptBlock(searchDiv, session, formId);
                // Calendar.MONTH counts from zero, so currentMonth 0 selects option "01" and 11
                // selects "12". The year input defaults to, and is capped at, the current year.
                int currentMonth = java.util.Calendar.getInstance().get(java.util.Calendar.MONTH);
                int currentYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
                AppHelper.appendLabeledHtml(searchDiv, session, AppHelper.translate(session, "Month/Year"),
                        "<select name=\"Month\" ><option value=\"01\" " + (currentMonth == 0 ? "selected" : "") + ">" + AppHelper.translate(session, "Jan") + "</option>"
                        + "<option value=\"02\" " + (currentMonth == 1 ? "selected" : "") + ">" + AppHelper.translate(session, "Feb") + "</option>"
                        + "<option value=\"03\" " + (currentMonth == 2 ? "selected" : "") + ">" + AppHelper.translate(session, "Mar") + "</option>"
                        + "<option value=\"04\" " + (currentMonth == 3 ? "selected" : "") + ">" + AppHelper.translate(session, "Apr") + "</option>"
                        + "<option value=\"05\" " + (currentMonth == 4 ? "selected" : "") + ">" + AppHelper.translate(session, "May") + "</option>"
                        + "<option value=\"06\" " + (currentMonth == 5 ? "selected" : "") + ">" + AppHelper.translate(session, "Jun") + "</option>"
                        + "<option value=\"07\" " + (currentMonth == 6 ? "selected" : "") + ">" + AppHelper.translate(session, "Jul") + "</option>"
                        + "<option value=\"08\" " + (currentMonth == 7 ? "selected" : "") + ">" + AppHelper.translate(session, "Aug") + "</option>"
                        + "<option value=\"09\" " + (currentMonth == 8 ? "selected" : "") + ">" + AppHelper.translate(session, "Sep") + "</option>"
                        + "<option value=\"10\" " + (currentMonth == 9 ? "selected" : "") + ">" + AppHelper.translate(session, "Oct") + "</option>"
                        + "<option value=\"11\" " + (currentMonth == 10 ? "selected" : "") + ">" + AppHelper.translate(session, "Nov") + "</option>"
                        + "<option value=\"12\" " + (currentMonth == 11 ? "selected" : "") + ">" + AppHelper.translate(session, "Dec") + "</option>"
                        + "</select>"
                        + "<input type=\"number\" name=\"Year\" step=\"1\" value=\"" + currentYear + "\" max=\"" + currentYear + "\" />");
                // The two radio values are the only ones the DateObject check in the report branch
                // accepts.
                AppHelper.appendLabeledHtml(searchDiv, session, AppHelper.translate(session, "Date") + " " + AppHelper.translate(session, "parameter") + " " + AppHelper.translate(session, "to") + " " + AppHelper.translate(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + AppHelper.translate(session, "Value") + " " + AppHelper.translate(session, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + AppHelper.translate(session, "Date") + " " + AppHelper.translate(session, "Written") + " \n");
                // The option values 1 to 3 map to the CompareBy cases used for both the monthly
                // and the per-day queries.
                AppHelper.appendLabeledHtml(searchDiv, session, AppHelper.translate(session, "Compare Using"),
                        "<select name=\"CompareBy\" id=\"" + formId + "CompareBy\" label=\"" + session.getInvoiceLabel() + " Amount\">"
                        + "<option value=\"1\">" + session.getInvoiceLabel() + " Amount</option>"
                        + "<option value=\"2\">" + AppHelper.translate(session, "Payment Received") + "</option>"
                        + "<option value=\"3\">" + session.getQuotationLabel() + " Amount</option>"
                        + "</select>");
                // The picker's CustomerID field feeds the optional ID list, which is reduced to
                // digits and commas before it filters the customer query.
                AppHelper.appendPickerWithOptions(searchDiv, session, "customerpicker", "CustomerID", "", AppHelper.translate(session, "Prefered") + " " + AppHelper.translate(session, session.getCustomerLabel()) + "s", false, new String[]{});
                AppHelper.dataSearchBox(searchDiv, session, formId);
                break;
        }
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View") + " " + session.getCustomerLabel() + " " + AppHelper.translate(session, "Sales Targets"), searchDiv, mode);
    }

    // This name is also used as the source when query errors are logged in renderPage.
    @Override
    public String getServletInfo() {
        return "Target_Customer_View";
    }
}
