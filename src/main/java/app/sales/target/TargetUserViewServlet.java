/*
 * Builds a monthly report comparing each user's stored targets with amounts summed from invoice,
 * receipts or invoicep rows. An rpMode of 1 to 3 produces the report table; 4 and 5 produce an
 * empty body; any other value renders the form that picks month, year, date column, source and
 * users. The range runs from the chosen month's first day to its last, capped at today. For each
 * user the code runs one query for the whole month and one per day. It adds the daily amounts into
 * 7-day blocks and shows a percentage after each block. Targets come from the comma-separated
 * daily,weekly,monthly string on the user's row.
 */
package app.sales.target;

import app.session.SessionSettings;

import app.web2.AppHelper;
import app.web2.DatePeriodList;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.Calendar;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.web2.BaseServlet;

/**
 * Mapped to both the bare path and the .jsp path.
 */
@WebServlet(name = "Target_User_View", urlPatterns = {
    "/Target_User_View", "/Target_User_View.jsp"})
public class TargetUserViewServlet extends BaseServlet {

    public TargetUserViewServlet() {
    }

    // Checks the session and module access for the list "117,79" before anything is built; access
    // 117 is checked again below to decide whose data is shown.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess2(request, settings, db, "117,79", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder builder = new StringBuilder();
        // rpMode picks the branch, and the same value is passed to writeOutput at the end.
        int rp = AppHelper.getIntParameter(request, "rpMode");
        switch (rp) {
            case 1:
            case 2:
            case 3:

            {
                try {
                    if (false) throw new SQLException();
                    // When non-empty, the location filter is appended as a LocationID condition to
                    // the user query and to every amount query.
                    String locationFilter = AppHelper.locationFilter(request, settings, db);
                    String year = AppHelper.getParamString(request, "Year");
                    String month = AppHelper.getParamString(request, "Month");
                    // the year and month go into the SQL date range, so keep digits only
                    if (year != null) {
                        year = year.replaceAll("[^0-9]", "");
                    }
                    if (month != null) {
                        month = month.replaceAll("[^0-9]", "");
                    }
                    // The first day of the chosen month, as year-month-01. Capping the end at
                    // today means days later in the current month get no columns or queries.
                    String startDate = year + "-" + month + "-01";
                    String endDate = DatePeriodList.lastDayOfMonth(startDate, db);
                    String today = AppHelper.todayDate();
                    if (DatePeriodList.isBefore(today, endDate)) {
                        endDate = today;
                    }
                    // Appended inside each SUM below, so every amount is scaled by the same
                    // currency expression.
                    String currencyFactor = AppHelper.currencySelectSql(1);
                    int temp = 0;
                    String user = AppHelper.getParamText(request, "UserID");
                    // Without access 117, the list is forced to the caller's own id, so a
                    // requested UserID only matters for holders of 117.
                    if (!settings.isAccessAllowed(117)) {
                        user = settings.getUserId() + "";
                    }
                    // the user list goes into an SQL "in (...)" clause, so keep ids and commas only
                    if (user != null) {
                        user = user.replaceAll("[^0-9,]", "");
                    }
                    // Defaults to the DateTime column; the form offers DateTime and
                    // DateTimeWritten, both of which survive the letters-only filter below.
                    String dateObject = "DateTime";
                    if (AppHelper.hasText(AppHelper.getParamText(request, "DateObject"))) {
                        dateObject = AppHelper.getParamString(request, "DateObject");
                    }
                    // the date column name goes into the SQL, so keep letters only
                    if (dateObject != null) {
                        dateObject = dateObject.replaceAll("[^A-Za-z]", "");
                    }
                    if (AppHelper.isSet(AppHelper.getParamText(request, "Currency"))) {
                        AppHelper.getIntParam(request, "Currency");
                    }
                    // A missing or zero CompareBy falls back to 1. The values 1, 2 and 3 select
                    // invoice totals, receipts and invoicep totals in the switches below.
                    int compareBy = AppHelper.getIntParam(request, "CompareBy");
                    if (compareBy == 0) {
                        compareBy = 1;
                    }
                    settings.getCurrency();
                  
                    // One period per day. The four arrays are copied out before the list is
                    // cleared, and they stay parallel, so index g refers to the same day in each.
                    DatePeriodList periodList = new DatePeriodList(startDate, endDate, DatePeriodList.DAILY, db);
                    String[] dayValues = periodList.getValues();
                    String[] dayLabels = periodList.getLabels();
                    String[] startDates = periodList.getStartDates();
                    String[] endDates = periodList.getEndDates();
                    periodList.clear();
                    periodList = null;

                    int noOfDays = AppHelper.lengthOf(dayLabels);

                    // The first header row opens with eight fixed columns: ID, name, monthly
                    // target, achieved, percent, balance, weekly target and daily target.
                    AppHelper.appendHtml(builder, "<div  class=\"scrolldiv table-responsive\"><table class='table table-condensed table-striped table-hover'><thead><tr>"
                            + "<th>ID</th><th>" + AppHelper.translate(settings, "Name") + "</th>"
                            + "<th title='" + AppHelper.translate(settings, "Monthly Target") + "'>" + AppHelper.translate(settings, "MT") + "</th>"
                            + "<th title='" + AppHelper.translate(settings, "Monthly Achieved") + "'>" + AppHelper.translate(settings, "MA") + "</th>"
                            + "<th title='" + AppHelper.translate(settings, "Percent achieved for the month") + "'>%</th>"
                            + "<th title='" + AppHelper.translate(settings, "Monthly Bal To Go") + "'>" + AppHelper.translate(settings, "MBG") + "</th>"
                            + "<th title='" + AppHelper.translate(settings, "Weekly Target") + "'>" + AppHelper.translate(settings, "WT") + "</th>"
                            + "<th title='" + AppHelper.translate(settings, "Daily Target") + "'>" + AppHelper.translate(settings, "DT") + "</th>"
                            + "");
                    int wkCt = 0;
                    // Weeks are fixed blocks of 7 days from the range start, not calendar weeks.
                    // With 31 days, fullWeeks=4 and the fifth block spans 31-28=3 columns. When noOfDays
                    // is a multiple of 7 the loop never reaches block fullWeeks+1, so every block stays
                    // 7.
                    int fullWeeks = (noOfDays / 7);
                    // Each 7-day block gets one spanning header followed by its own percent
                    // column; 31 days give five blocks and five percent columns.
                    for (int i = 0; i < noOfDays; i = i + 7) {
                        wkCt++;
                        int cols = 7;
                        if (wkCt == (fullWeeks + 1)) {
                            cols = noOfDays - (7 * fullWeeks);
                        }
                        AppHelper.appendHtml(builder, "<th colspan='"+cols+"' class='center'>" + AppHelper.translate(settings, "Week") + " " + (wkCt) + "</th>" + "<th title='" + AppHelper.translate(settings, "Percent achieved for week") + " " + (wkCt) + "'>%</th>");
                    }
                    // The empty cell spans the eight fixed columns, so the day headers line up
                    // under the week groups.
                    AppHelper.appendHtml(builder, "</tr><tr><th colspan='8'></th>");
                    for (int i = 0; i < noOfDays; i++) {
                        // Uses the first three characters of the day value and characters 8 and 9
                        // of the label, so every label must be at least 10 characters long.
                        AppHelper.appendHtml(builder, "<th>" + dayValues[i].substring(0, 3) + " " + dayLabels[i].substring(8, 10) + "</th>");
                        // Adds a blank header after every seventh day and after the last day,
                        // matching the block percent cells in the body. With 31 days that is after
                        // days 7, 14, 21, 28 and 31. When the last day is also a seventh day, only
                        // one cell is added.
                        if (((i + 1) % 7 == 0 && i > 0) || i == (noOfDays - 1)) {
                            AppHelper.appendHtml(builder, "<th></th>");
                        }
                    }
                    AppHelper.appendHtml(builder, "</tr></thead><tbody>");
                    String userTarget = "";
                    // Joins users to staff so the location filter can apply, and narrows to the
                    // cleaned user id list when one is set.
                    String wSql = " select `UID` as `ID`,`SalesTargets` from `users`,`staff` where `users`.`StaffID`=`staff`.`ID` and  `SalesTargets` is not null and `SalesTargets`!=''" + (AppHelper.hasText(locationFilter) ? " and `LocationID`=" + locationFilter : "") + (AppHelper.hasText(user) ? " and `UID` in (" + user + ")" : "");
                    ResultSetWrapper tempRow = db.query(wSql);
                    while (tempRow.next()) {
                        userTarget = "";
                        String personID = tempRow.getString("ID");
                        String[] targets = tempRow.getString("SalesTargets").split(",");
                        // Index 0 is daily, 1 weekly and 2 monthly, the order the manage page
                        // writes.
                        int dailyTarget = AppHelper.parseIntValue(targets[0]);
                        int weeklyTarget = AppHelper.parseIntValue(targets[1]);
                        int monthlyTarget = AppHelper.parseIntValue(targets[2]);
                        double achieved = 0;
                        AppHelper.appendHtml(builder, "<tr><td>" + personID + "</td>" + "<td>" + settings.getUserFullName(tempRow.getInt("ID")) + "</td>"
                                + "<td>" + AppHelper.formatNumberDigits(targets[2], 2) + "</td>");
                        // Restricts the monthly query to this user, the chosen date column and the
                        // capped month range.
                        userTarget
                                += " and `UserID`='" + personID + "' and `" + dateObject + "` BETWEEN '" + startDate + "'  and '" + endDate + "'";
                        if (AppHelper.hasText(locationFilter)) {
                            userTarget += " and `LocationID`=" + locationFilter;
                        }
                        switch (compareBy) {
                            case 1: {
                                wSql = " select ifnull(sum((`Total`+`Vat`+`CTax`)" + currencyFactor + "),0) AS `Amount` FROM `invoice` where 1 >0 " + userTarget;
                                break;
                            }
                            case 2: {
                                wSql = " select ifnull(sum(`Amount`" + currencyFactor + "),0) AS `Amount` FROM `receipts` where 1 >0 " + userTarget;
                                break;
                            }

                            case 3: {
                                wSql = " select ifnull(sum((`Total`+`Vat`+`CTax`)" + currencyFactor + "),0) AS `Amount` FROM `invoicep` where 1 >0 " + userTarget;
                                break;
                            }
                            default: {
                            }
                        }

                        // The ifnull around SUM makes the query return one row even when nothing
                        // matches, giving 0, so a single next() is enough.
                        ResultSetWrapper monthTotals = db.query(wSql);
                        monthTotals.next();
                        achieved = monthTotals.getRoundedDouble("Amount");
                        // Clamped at zero: a target of 1000 with 1200 achieved shows a balance of
                        // 0.
                        double balToGo = monthlyTarget - achieved;
                        if (balToGo < 0) {
                            balToGo = 0;
                        }
                        String cl = "red";
                        // Green when the month's target is met or exceeded, red otherwise.
                        if (achieved >= monthlyTarget) {
                            cl = "green";
                        }

                        // Percent is achieved divided by the monthly target times 100, with no
                        // decimals, so 750 of 1000 shows 75. Cells follow the header order of
                        // achieved, percent, balance, weekly target and daily target.
                        AppHelper.appendHtml(builder, "<td class='" + cl + "'>" + AppHelper.formatAmount(achieved, 2) + "</td>" + "<td>" + AppHelper.formatAmount(((achieved / monthlyTarget) * 100), 0) + "</td>" + "<td>" + AppHelper.formatAmount(balToGo, 2) + "</td>"
                                + "<td>" + AppHelper.formatNumberDigits(targets[1], 2) + "</td>" + "<td>" + AppHelper.formatNumberDigits(targets[0], 2) + "</td>" + "");
                        // Holds the running total for the current 7-day block and is reset after
                        // each block's percent cell.
                        double achievedWeek = 0;                        
                        for (int g = 0; g < noOfDays; g++) {
                            // Rebuilt by assignment rather than appended, so the month range from
                            // above does not carry into the daily conditions.
                            userTarget = " and `UserID`='" + personID + "' and `" + dateObject + "` BETWEEN '" + startDates[g] + "'  and '" + endDates[g] + "'";
                            if (AppHelper.hasText(locationFilter)) {
                                userTarget += " and `LocationID`=" + locationFilter;
                            }
                            switch (compareBy) {
                                case 1: {
                                    wSql = " select ifnull(sum((`Total`+`Vat`+`CTax`)" + currencyFactor + "),0) AS `Amount` FROM `invoice` where 1 >0 " + userTarget;
                                    break;
                                }
                                case 2: {
                                    wSql = " select ifnull(sum(`Amount`" + currencyFactor + "),0) AS `Amount` FROM `receipts` where 1 >0 " + userTarget;
                                    break;
                                }

                                case 3: {
                                    wSql = " select ifnull(sum((`Total`+`Vat`+`CTax`)" + currencyFactor + "),0) AS `Amount` FROM `invoicep` where 1 >0 " + userTarget;
                                    break;
                                }
                                default: {
                                }
                            }
                            // Same query shape as the monthly one, narrowed to this day's start
                            // and end dates.
                            ResultSetWrapper dayTotals = db.query(wSql);
                            dayTotals.next();
                            cl = "red";
                            double targetComparisonAmount = dayTotals.getRoundedDouble("Amount");                            
                           // Days with no amount get no colour; otherwise a day is green when it
                           // reaches the daily target and red when it falls short.
                           if (targetComparisonAmount == 0) {
                                cl = "";
                            } else if (targetComparisonAmount >= dailyTarget) {
                                cl = "green";
                            }
                            AppHelper.appendHtml(builder, "<td class='" + cl + "'>" + AppHelper.formatAmount(targetComparisonAmount, 2) + "</td>");
                            achievedWeek += targetComparisonAmount;
                            // Uses the same block-end condition as the header. In a 31-day month
                            // the last block sums only days 29 to 31, but it is still divided by
                            // the full weekly target.
                            if (((g + 1) % 7 == 0 && g > 0) || g == (noOfDays - 1)) {
                                AppHelper.appendHtml(builder, "<td>" + AppHelper.formatAmount(((achievedWeek / weeklyTarget) * 100), 0) + "</td>");
                                achievedWeek = 0;
                            }
                            dayTotals.refreshRows();
                        }
                        AppHelper.appendHtml(builder, "</tr>");
                    }
                    AppHelper.appendHtml(builder, "</tbody></table>");
                    AppHelper.appendHtml(builder, "</div>");
                } catch (SQLException sqlEx) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), sqlEx, settings, getServletInfo());
                } catch (Exception genEx) {
                    settings.setFooterBuffer(genEx.getMessage());
                }
            }
            break;
            // Modes 4 and 5 leave the buffer empty, so only the page frame is written.
            case 4:
            case 5: {

            }
            break;
            // The form's field names match the parameters read in the report branch: Month, Year,
            // DateObject, CompareBy and UserID.
            default: {
                AppHelper.searchBox(builder, settings, scriptName);
                AppHelper.appendCurrencyLabel(builder, settings, scriptName);
                AppHelper.appendLocationSelector(builder, settings);
                // Calendar.MONTH counts from 0, so 0 preselects option "01" and 11 preselects
                // "12".
                int month = Calendar.getInstance().get(Calendar.MONTH);
                int year = Calendar.getInstance().get(Calendar.YEAR);
                String Mnt = "<select name=\"Month\" ><option value=\"01\" " + (month == 0 ? "selected" : "") + ">" + AppHelper.translate(settings, "Jan") + "</option><option value=\"02\" " + (month == 1 ? "selected" : "") + ">" + AppHelper.translate(settings, "Feb") + "</option><option value=\"03\" " + (month == 2 ? "selected" : "") + ">" + AppHelper.translate(settings, "Mar") + "</option><option value=\"04\" " + (month == 3 ? "selected" : "") + ">" + AppHelper.translate(settings, "Apr") + "</option><option value=\"05\" " + (month == 4 ? "selected" : "") + ">" + AppHelper.translate(settings, "May") + "</option><option value=\"06\" " + (month == 5 ? "selected" : "") + ">" + AppHelper.translate(settings, "Jun") + "</option><option value=\"07\" " + (month == 6 ? "selected" : "") + ">" + AppHelper.translate(settings, "Jul") + "</option><option value=\"08\" " + (month == 7 ? "selected" : "") + ">" + AppHelper.translate(settings, "Aug") + "</option><option value=\"09\" " + (month == 8 ? "selected" : "") + ">" + AppHelper.translate(settings, "Sep") + "</option><option value=\"10\" " + (month == 9 ? "selected" : "") + ">" + AppHelper.translate(settings, "Oct") + "</option><option value=\"11\" " + (month == 10 ? "selected" : "") + ">" + AppHelper.translate(settings, "Nov") + "</option><option value=\"12\" " + (month == 11 ? "selected" : "") + ">" + AppHelper.translate(settings, "Dec") + "</option></select>";
                // The year box starts at, and is capped at, the current year.
                String Yr = "<input type=\"number\" name=\"Year\" step=\"1\" value=\"" + year + "\" max=\"" + year + "\" />";
                AppHelper.appendFormGroup(builder, settings, AppHelper.translate(settings, "Month/Year"), Mnt + Yr);
                AppHelper.appendFormGroup(builder, settings, AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "parameter") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + AppHelper.translate(settings, "Value") + " " + AppHelper.translate(settings, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "Written") + " \n");
                String objSelect = "<select name=\"CompareBy\" id=\"" + scriptName + "CompareBy\" label=\"" + settings.getInvoiceLabel() + " Amount\">"
                        + "<option value=\"1\">" + settings.getInvoiceLabel() + " Amount</option>"
                        + "<option value=\"2\">" + AppHelper.translate(settings, "Payment Received") + "</option>"
                        + "<option value=\"3\">" + settings.getQuotationLabel() + " Amount</option></select>";
                AppHelper.appendFormGroup(builder, settings, AppHelper.translate(settings, "Compare Using"), objSelect);
                // With self set, the user list is fixed to the caller's own id through a hidden
                // field; otherwise a picker lets the viewer choose users.
                if (AppHelper.isSet(AppHelper.getParamText(request, "self"))) {
                    AppHelper.appendHtml(builder, "\n<input name=\"UserID\" type=\"hidden\" value=\"" + settings.getUserId() + "\" />");
                } else {
                    AppHelper.appendPopupPicker(builder, settings, "userpicker", "UserID", "", AppHelper.translate(settings, "Prefered") + " " + AppHelper.translate(settings, settings.getUserLabel()) + "s", false);
                    AppHelper.appendHtml(builder, "\n");
                }
                AppHelper.dataSearchBox(builder, settings, scriptName);
                break;
            }
        }
        // The title reads "My" when self is set and the user label otherwise, and rp tells
        // writeOutput which mode produced the body.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View") + " " + (AppHelper.isSet(AppHelper.getParamText(request, "self")) ? AppHelper.translate(settings, "My") : settings.getUserLabel()) + " " + AppHelper.translate(settings, "Sales Targets"), builder, rp);
    }

    // Also passed as the name when SQL errors are logged.
    @Override
    public String getServletInfo() {
        return "Target_User_View";
    }
}
