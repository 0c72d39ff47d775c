/*
 * Builds a monthly target-versus-actual report for each location. Without rpMode 1 to 3, it
 * renders a search form for location, month and year, date column and comparison source. With
 * those modes, it splits the month up to today into days through DatePeriodList. Then, for each
 * location with targets, it runs one sum query for the whole month and one per day against
 * invoice, receipts or invoicep, chosen by CompareBy. Cells are coloured against the monthly and
 * daily targets. A percent cell after every seventh day and after the last day compares that
 * week's sum with the weekly target. Every mode ends in writeOutput with rpMode passed through.
 */
package app.sales.target;

import app.web2.DatePeriodList;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.Calendar;

@WebServlet(name = "Target_Location_View", urlPatterns = {"/Target_Location_View", "/Target_Location_View.jsp"})
public class TargetLocationViewServlet extends app.web2.BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, app.db.DbConnector dbConnector, app.session.SessionSettings settings) {
        app.web2.AppHelper.checkSession(request, response, settings, dbConnector);
        // Access is checked against two module codes given as one comma-separated string.
        app.web2.AppHelper.checkModuleAccess2(request, settings, dbConnector, "224,225", true);
        String scriptName = app.web2.AppHelper.getScriptName(request);
        StringBuilder html = new StringBuilder();
        int rpMode = app.web2.AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                try {
                    // keeps the SQLException handler valid when no call below declares it
                    if (false) {
                        throw (SQLException) null;
                    }
                    String locationFilter = app.web2.AppHelper.locationFilterValue(request, settings, dbConnector, "224");
                    int yearValue = app.web2.AppHelper.getAbsIntParam(request, "Year");
                    int monthValue = app.web2.AppHelper.getAbsIntParam(request, "Month");
                    // The month is zero-padded, so Month 3 becomes "03" and the range starts on
                    // the first day of that month.
                    String startDate = yearValue + "-" + String.format("%02d", monthValue) + "-01";
                    String endDate = DatePeriodList.lastDayOfMonth(startDate, dbConnector);
                    String today = app.web2.AppHelper.nowDateString();
                    // For the current month the range is cut off at today, so the day columns stop
                    // at today rather than at the end of the month.
                    if (DatePeriodList.isBefore(today, endDate)) {
                        endDate = today;
                    }
                    String currencySql = app.web2.AppHelper.currencySelectSql(1);
                    int count = 0;
                    String locationIds = app.web2.AppHelper.getRequestValue(request, "LocationIDs");
                    // the IDs go into the query unquoted, so only a list of numbers passes
                    if (app.web2.AppHelper.isNotBlank(locationIds) && !locationIds.matches("\\s*\\d+\\s*(,\\s*\\d+\\s*)*")) {
                        locationIds = "0";
                    }
                    // Users without access code 224 are pinned to their own session location,
                    // whatever was requested.
                    if (!settings.isAccessAllowed(224)) {
                        locationFilter = settings.getLocationId() + "";
                    }
                    // The search form offers DateTime and DateTimeWritten. Any other value that is
                    // still a plain word is used as it is.
                    String dateColumn = "DateTime";
                    if (app.web2.AppHelper.isNotBlank(app.web2.AppHelper.getRequestValue(request, "DateObject"))) {
                        dateColumn = app.web2.AppHelper.getRawParam(request, "DateObject");
                    }
                    // the column name goes into the query, so only a plain identifier passes
                    if (dateColumn == null || !dateColumn.matches("\\w+")) {
                        dateColumn = "DateTime";
                    }
                    if (app.web2.AppHelper.isNotNullString(app.web2.AppHelper.getRequestValue(request, "Currency"))) {
                        app.web2.AppHelper.getAbsIntParam(request, "Currency");
                    }
                    int compareBy = app.web2.AppHelper.getAbsIntParam(request, "CompareBy");
                    // A missing or zero CompareBy falls back to 1, the invoice total.
                    if (compareBy == 0) {
                        compareBy = 1;
                    }
                    settings.getCurrency();
                    // Daily periods give parallel arrays in which index i describes the same day
                    // in values, labels, start dates and end dates.
                    DatePeriodList periods = new DatePeriodList(startDate, endDate, DatePeriodList.DAILY, dbConnector);
                    String[] dayValues = periods.getValues();
                    String[] dayLabels = periods.getLabels();
                    String[] periodStarts = periods.getStartDates();
                    String[] periodEnds = periods.getEndDates();
                    periods.clear();
                    Object placeholder = null;
                    int dayCount = app.web2.AppHelper.arrayLength(dayLabels);
                    app.web2.AppHelper.appendString(html, "<div  class=\"scrolldiv table-responsive\">" + "<table class=\'table table-condensed table-striped table-hover\'>" + "<thead>" + "<tr>" + "<th>ID</th>" + "<th>" + app.web2.AppHelper.translate(settings, "Name") + "</th>" + "<th title=\'" + app.web2.AppHelper.translate(settings, "Monthly Target") + "\'>" + app.web2.AppHelper.translate(settings, "MT") + "</th>" + "<th title=\'" + app.web2.AppHelper.translate(settings, "Monthly Achieved") + "\'>" + app.web2.AppHelper.translate(settings, "MA") + "</th>" + "<th title=\'" + app.web2.AppHelper.translate(settings, "Percent achieved for the month") + "\'>%</th>" + "<th title=\'" + app.web2.AppHelper.translate(settings, "Monthly Bal To Go") + "\'>" + app.web2.AppHelper.translate(settings, "MBG") + "</th>" + "<th title=\'" + app.web2.AppHelper.translate(settings, "Weekly Target") + "\'>" + app.web2.AppHelper.translate(settings, "WT") + "</th>" + "<th title=\'" + app.web2.AppHelper.translate(settings, "Daily Target") + "\'>" + app.web2.AppHelper.translate(settings, "DT") + "</th>" + "");
                    int weekNumber = 0;
                    // Example: 31 days give fullWeeks 4. The loop visits days 0, 7, 14, 21 and 28,
                    // and only week 5 gets span 31 - 28 = 3. With 28 days the loop stops after
                    // week 4, so every span stays 7.
                    int fullWeeks = dayCount / 7;
                    for (int day = 0; day < dayCount; day += 7) {
                        weekNumber++;
                        int weekSpan = 7;
                        if (weekNumber == fullWeeks + 1) {
                            weekSpan = dayCount - 7 * fullWeeks;
                        }
                        // Each week header is followed by a "%" header, which matches the extra
                        // cell added after each week in the day header row and in the body rows.
                        app.web2.AppHelper.appendString(html, "<th colspan=\'" + weekSpan + "\' class=\'center\'>" + app.web2.AppHelper.translate(settings, "Week") + " " + weekNumber + "</th>" + "<th title=\'" + app.web2.AppHelper.translate(settings, "Percent achieved for week") + " " + weekNumber + "\'>%</th>");
                    }
                    // The blank colspan of 8 covers ID, Name, MT, MA, %, MBG, WT and DT from the
                    // first header row.
                    app.web2.AppHelper.appendString(html, "</tr>" + "<tr><th colspan=\'8\'></th>");
                    for (int day = 0; day < dayCount; day++) {
                        // This needs each day value to have at least 3 characters and each label
                        // at least 10.
                        app.web2.AppHelper.appendString(html, "<th>" + dayValues[day].substring(0, 3) + " " + dayLabels[day].substring(8, 10) + "</th>");
                        // This is true after day indexes 6, 13, 20 and 27 and on the last day.
                        // When the last day is also a seventh day, for example index 27 of 28,
                        // only one cell is added.
                        if (((day + 1) % 7 == 0 && day > 0) || day == dayCount - 1) {
                            app.web2.AppHelper.appendString(html, "<th></th>");
                        }
                    }
                    app.web2.AppHelper.appendString(html, "</tr>" + "</thead>" + "<tbody>");
                    // The location id filter and the validated id list are each appended only when
                    // non-blank, and they combine with AND.
                    String sql = " select `ID`,`Name`,`SalesTargets` from `off_locations` where `ID`>0  and  `SalesTargets` is not null and `SalesTargets`!=\'\'" + (app.web2.AppHelper.isNotBlank(locationFilter) ? " and `ID`=" + locationFilter : "") + (app.web2.AppHelper.isNotBlank(locationIds) ? " and `ID` in (" + locationIds + ")" : "");
                    app.db.ResultSetWrapper locations = dbConnector.query(sql);
                    while (locations.next()) {
                        String locationId = locations.getString("ID");
                        String[] targets = locations.getString("SalesTargets").split(",");
                        // Indexes 0, 1 and 2 hold the daily, weekly and monthly targets, in the
                        // order the manage page stores them.
                        int dailyTarget = app.web2.AppHelper.parseIntStripped(targets[0]);
                        int weeklyTarget = app.web2.AppHelper.parseIntStripped(targets[1]);
                        int monthlyTarget = app.web2.AppHelper.parseIntStripped(targets[2]);
                        double amount = 0;
                        app.web2.AppHelper.appendString(html, "<tr><td>" + locationId + "</td>" + "<td>" + app.web2.AppHelper.escapeHtml(locations.getString("Name")) + "</td>" + "<td>" + app.web2.AppHelper.formatDecimalString(targets[2], 2) + "</td>" + "");
                        // BETWEEN includes both ends, so the month sum covers the first day
                        // through the clamped end date.
                        String monthCondition = " and `LocationID`=\'" + locationId + "\' and `" + dateColumn + "` BETWEEN \'" + startDate + "\'  and \'" + endDate + "\'";
                        switch (compareBy) {
                            case 1:
                                // CompareBy 1 sums invoice Total plus Vat plus CTax, 2 sums
                                // receipts Amount, and 3 sums the same invoice-style columns from
                                // invoicep. The currency SQL is applied inside each sum, and
                                // ifnull turns an empty match into 0.
                                sql = " select ifnull(sum((`Total`+`Vat`+`CTax`)" + currencySql + "),0) AS `Amount` FROM `invoice` where 1 >0 " + monthCondition;
                                break;
                            case 2:
                                sql = " select ifnull(sum(`Amount`" + currencySql + "),0) AS `Amount` FROM `receipts` where 1 >0 " + monthCondition;
                                break;
                            case 3:
                                sql = " select ifnull(sum((`Total`+`Vat`+`CTax`)" + currencySql + "),0) AS `Amount` FROM `invoicep` where 1 >0 " + monthCondition;
                                break;
                        }
                        app.db.ResultSetWrapper monthTotals = dbConnector.query(sql);
                        monthTotals.next();
                        amount = monthTotals.getRoundedDouble("Amount");
                        // The balance still to go is floored at 0 once the target has been passed.
                        double balance = monthlyTarget - amount;
                        if (balance < 0) {
                            balance = 0;
                        }
                        String monthClass = "red";
                        // Reaching the target exactly counts as green.
                        if (amount >= monthlyTarget) {
                            monthClass = "green";
                        }
                        // Columns follow the header order: achieved, percent, balance, weekly
                        // target, daily target. Example: 750 achieved against 1000 shows 75.
                        app.web2.AppHelper.appendString(html, "<td class=\'" + monthClass + "\'>" + app.web2.AppHelper.formatNumber(amount, 2) + "</td>" + "<td>" + app.web2.AppHelper.formatNumber((amount / monthlyTarget) * 100, 0) + "</td>" + "<td>" + app.web2.AppHelper.formatNumber(balance, 2) + "</td>" + "<td>" + app.web2.AppHelper.formatDecimalString(targets[1], 2) + "</td>" + "<td>" + app.web2.AppHelper.formatDecimalString(targets[0], 2) + "</td>" + "");
                        // The week total restarts for each location and is also reset after each
                        // weekly percent cell.
                        double weekTotal = 0;
                        for (int day = 0; day < dayCount; day++) {
                            // Each day uses that period's own start and end from DatePeriodList
                            // rather than the month range.
                            String dayCondition = "" + " and `LocationID`=\'" + locationId + "\' and `" + dateColumn + "` BETWEEN \'" + periodStarts[day] + "\'  and \'";
                            dayCondition = dayCondition + (periodEnds[day] + "\'");
                            switch (compareBy) {
                                case 1:
                                    sql = " select ifnull(sum((`Total`+`Vat`+`CTax`)" + currencySql + "),0) AS `Amount` FROM `invoice` where 1 >0 " + dayCondition;
                                    break;
                                case 2:
                                    sql = " select ifnull(sum(`Amount`" + currencySql + "),0) AS `Amount` FROM `receipts` where 1 >0 " + dayCondition;
                                    break;
                                case 3:
                                    sql = " select ifnull(sum((`Total`+`Vat`+`CTax`)" + currencySql + "),0) AS `Amount` FROM `invoicep` where 1 >0 " + dayCondition;
                                    break;
                            }
                            app.db.ResultSetWrapper dayTotals = dbConnector.query(sql);
                            dayTotals.next();
                            String dayClass = "red";
                            amount = dayTotals.getRoundedDouble("Amount");
                            // Days with no sales get no colour class. Days with sales below the
                            // daily target stay red.
                            if (amount == 0) {
                                dayClass = "";
                            } else
                                if (amount >= dailyTarget) {
                                    dayClass = "green";
                                }
                            app.web2.AppHelper.appendString(html, "<td class=\'" + dayClass + "\'>" + app.web2.AppHelper.formatNumber(amount, 2) + "</td>" + "" + "" + "");
                            weekTotal = weekTotal + amount;
                            if (((day + 1) % 7 == 0 && day > 0) || day == dayCount - 1) {
                                // Example: a week summing 3500 against a weekly target of 7000
                                // shows 50. A short final week is still compared with the full
                                // weekly target.
                                app.web2.AppHelper.appendString(html, "<td>" + app.web2.AppHelper.formatNumber((weekTotal / weeklyTarget) * 100, 0) + "</td>" + "");
                                weekTotal = 0;
                            }
                            dayTotals.refreshRows();
                        }
                        app.web2.AppHelper.appendString(html, "</tr>");
                    }
                    app.web2.AppHelper.appendString(html, "</tbody></table>");
                    app.web2.AppHelper.appendString(html, "</div>");
                } catch (java.sql.SQLException sqlException) {
                    app.web2.AppHelper.logSqlErrorNamed(dbConnector.getLastQuery(), sqlException, settings, this.getServletInfo());
                } catch (Exception exception) {
                    settings.setFooterBuffer(exception.getMessage());
                }
                break;
            // Modes 4 and 5 add no content, and writeOutput receives the page with an empty body.
            case 4:
            case 5:
                break;
            default:
                app.web2.AppHelper.searchBox(html, settings, scriptName);
                app.web2.AppHelper.appendCurrencyLabel(html, settings, scriptName);
                // With "self" set, the session's own location is sent as a hidden field instead of
                // showing a location picker. The page title also gains "My ".
                if (app.web2.AppHelper.isNotNullString(app.web2.AppHelper.getRequestValue(request, "self"))) {
                    app.web2.AppHelper.appendString(html, "" + "\n<input name=\"LocationID\" type=\"hidden\" value=\"" + settings.getLocationId() + "\" />");
                } else {
                    app.web2.AppHelper.addLocationOnChange(html, settings, "224");
                }
                // Calendar months start at 0, so month 0 preselects the option with value "01".
                // The year input is capped at the current year.
                int month = Calendar.getInstance().get(Calendar.MONTH);
                int year = Calendar.getInstance().get(Calendar.YEAR);
                app.web2.AppHelper.writeFormGroup(html, settings, app.web2.AppHelper.translate(settings, "Month/Year"), "<select name=\"Month\" >" + "<option value=\"01\" " + (month == 0 ? "selected" : "") + ">" + app.web2.AppHelper.translate(settings, "Jan") + "</option>" + "<option value=\"02\" " + (month == 1 ? "selected" : "") + ">" + app.web2.AppHelper.translate(settings, "Feb") + "</option>" + "<option value=\"03\" " + (month == 2 ? "selected" : "") + ">" + app.web2.AppHelper.translate(settings, "Mar") + "</option>" + "<option value=\"04\" " + (month == 3 ? "selected" : "") + ">" + app.web2.AppHelper.translate(settings, "Apr") + "</option>" + "<option value=\"05\" " + (month == 4 ? "selected" : "") + ">" + app.web2.AppHelper.translate(settings, "May") + "</option>" + "<option value=\"06\" " + (month == 5 ? "selected" : "") + ">" + app.web2.AppHelper.translate(settings, "Jun") + "</option>" + "<option value=\"07\" " + (month == 6 ? "selected" : "") + ">" + app.web2.AppHelper.translate(settings, "Jul") + "</option>" + "<option value=\"08\" " + (month == 7 ? "selected" : "") + ">" + app.web2.AppHelper.translate(settings, "Aug") + "</option>" + "<option value=\"09\" " + (month == 8 ? "selected" : "") + ">" + app.web2.AppHelper.translate(settings, "Sep") + "</option>" + "<option value=\"10\" " + (month == 9 ? "selected" : "") + ">" + app.web2.AppHelper.translate(settings, "Oct") + "</option>" + "<option value=\"11\" " + (month == 10 ? "selected" : "") + ">" + app.web2.AppHelper.translate(settings, "Nov") + "</option>" + "<option value=\"12\" " + (month == 11 ? "selected" : "") + ">" + app.web2.AppHelper.translate(settings, "Dec") + "</option>" + "</select>" + "<input type=\"number\" name=\"Year\" step=\"1\" value=\"" + year + "\" max=\"" + year + "\" />");
                // These two radio values are the ones the report mode accepts as DateObject.
                app.web2.AppHelper.writeFormGroup(html, settings, app.web2.AppHelper.translate(settings, "Date") + " " + app.web2.AppHelper.translate(settings, "parameter") + " " + app.web2.AppHelper.translate(settings, "to") + " " + app.web2.AppHelper.translate(settings, "use"), "" + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + app.web2.AppHelper.translate(settings, "Value") + " " + app.web2.AppHelper.translate(settings, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + app.web2.AppHelper.translate(settings, "Date") + " " + app.web2.AppHelper.translate(settings, "Written") + " \n");
                // Option values 1 to 3 match the CompareBy cases that pick the invoice, receipts
                // or invoicep sums.
                app.web2.AppHelper.writeFormGroup(html, settings, app.web2.AppHelper.translate(settings, "Compare Using"), "<select name=\"CompareBy\"" + " id=\"" + scriptName + "CompareBy\"" + " label=\"" + settings.getInvoiceLabel() + " Amount\"" + ">" + "<option value=\"1\">" + settings.getInvoiceLabel() + " Amount</option>" + "<option value=\"2\">" + app.web2.AppHelper.translate(settings, "Payment Received") + "</option>" + "<option value=\"3\">" + settings.getQuotationLabel() + " Amount</option>" + "</select>");
                app.web2.AppHelper.dataSearchBox(html, settings, scriptName);
                break;
        }
        // rpMode is passed through so that writeOutput renders the search form for the default
        // case and the report for modes 1 to 3.
        app.web2.AppHelper.writeOutput(request, response, dbConnector, settings, app.web2.AppHelper.translate(settings, "View") + " " + (app.web2.AppHelper.isNotNullString(app.web2.AppHelper.getRequestValue(request, "self")) ? app.web2.AppHelper.translate(settings, "My ") : "") + settings.getOfficeLocationLabel() + " " + app.web2.AppHelper.translate(settings, "Sales Targets"), html, rpMode);
    }

    // Also used as the name when SQL errors are logged in report mode.
    @Override
    public String getServletInfo() {
        return "Target_Location_View";
    }
}
