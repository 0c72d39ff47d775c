/*
 * Builds an admin page that charts activity-log event counts per time slot of a date range, for
 * one user or for all users, and can set that range beside earlier ranges taken from
 * DatePeriodList.previousPeriod. With rpMode 1 to 3 it splits the range into slots, counts events
 * per slot for each period, adds a totals row and, when comparing, a percent-change badge, then
 * renders the table. Any other mode except 4 and 5 renders the search form and the chart script
 * that reads that table.
 */
package app.admin2;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserActivityCurve", urlPatterns = {"/Admin_UserActivityCurve", "/Admin_UserActivityCurve.jsp"})
public class UserActivityCurveServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector conn, SessionSettings ws) {
        AppHelper.checkSession(request, response, ws, conn);
        // Module 74 access is checked after the session and before any query.
        AppHelper.checkModuleAccess(request, ws, conn, "74", true);
        String spage = AppHelper.getScriptName(request);
        StringBuilder all = new StringBuilder();
        int mode = AppHelper.getIntParam(request, "rpMode");

        switch (mode) {
            case 1:
            case 2:
            case 3:
                // UserID is optional here and is used as one ID; when it is blank, the counts
                // cover every user.
                String uid = AppHelper.getRequestValue(request, "UserID");
                String dFrom = AppHelper.startDate(request, ws);
                String dTo = AppHelper.stopDate(request, ws);
                if (AppHelper.isBlank(dFrom)) {
                    // A blank date becomes the text UTC_DATE() rather than a date string, and it
                    // is passed in that form to DatePeriodList and formatRange.
                    dFrom = "UTC_DATE()";
                }
                if (AppHelper.isBlank(dTo)) {
                    dTo = "UTC_DATE()";
                }
                String condX = "";
                int freq = AppHelper.getIntParam(request, "Grouping");
                // CompareTo is read as an absolute value, so cp is never negative; it is the
                // number of earlier periods to add, each as its own column.
                int cp = AppHelper.getAbsIntParam(request, "CompareTo");
                String currentStartDate = dFrom;
                String currentEndDate = dTo;

                // The cp > 0 flag is passed here and again for every earlier period, so all period
                // lists are built the same way.
                DatePeriodList periods = new DatePeriodList(currentStartDate, currentEndDate, freq, cp > 0, conn);

                String[] timeSlots = periods.getLabels();
                String[] startDates = periods.getStartDates();
                String[] endDates = periods.getEndDates();
                periods.clear();
                periods = null;
                ResultSetWrapper xrs;
                // row count of the first period; later periods are cut to it
                int rows = AppHelper.arrayLength(timeSlots);

                // With 4 slots and cp 2 the grid is 6 rows (header, four slots, totals) by 4
                // columns (label, current period, two earlier ones).
                String[][] allData = new String[rows + 2][2 + cp]; //number of time slots +1(header row)+1(grand total)
                allData[0][0] = "Date";

                if (cp > 0) {
                    // When periods are compared they cover different dates, so the label column
                    // names the slot kind instead of 'Date'.
                    if (freq == DatePeriodList.HOURLY) {
                        allData[0][0] = "Times";
                    } else {
                        allData[0][0] = "Days";
                    }

                }
                allData[rows + 1][0] = "Total Events";
                // Row labels always come from the first period; later periods are placed by slot
                // position under the same labels.
                for (int i = 0; i < rows; i++) {
                    allData[i + 1][0] = timeSlots[i];
                }
                double sum;
                String name;
                // Iteration 0 uses the requested range; each later one asks previousPeriod for the
                // range before the one used last, so at p = 2 the range has stepped back twice.
                for (int p = 0; p < cp + 1; p++) {

                    name = "P" + (p > 0 ? p : "") + " (" + DatePeriodList.formatRange(currentStartDate, currentEndDate) + ") ";
                    if (p > 0) {
                        String[] rang = DatePeriodList.previousPeriod(currentStartDate, currentEndDate, conn);
                        currentStartDate = rang[0];
                        currentEndDate = rang[1];

                        name = "P" + p + " (" + DatePeriodList.formatRange(currentStartDate, currentEndDate) + ") ";
                        periods = new DatePeriodList(currentStartDate, currentEndDate, freq, cp > 0, conn);
                        timeSlots = periods.getLabels();
                        startDates = periods.getStartDates();
                        endDates = periods.getEndDates();
                        periods.clear();
                        periods = null;
                    }
                    // Without comparison the single data column is headed 'Events '; with it, each
                    // column gets its P name and range.
                    if (cp > 0) {
                        allData[0][p + 1] = name;
                    } else {
                        allData[0][p + 1] = "Events ";
                    }

                    sum = 0;
                    int lenDx;
                    // An earlier period with more slots than the first is cut at rows so its
                    // counts stay inside the grid; one with fewer slots leaves its lower cells
                    // unset.
                    lenDx = AppHelper.arrayLength(timeSlots);
                    if (lenDx > rows) {
                        lenDx = rows;
                    }

                    for (int i = 0; i < lenDx; i++) {
                        condX = "";
                        // Hourly slots match the day before the first space of startDates[i] and
                        // then DateTime combined with StartTime; other groupings test DateTime
                        // alone against the inclusive bounds.
                        if (freq == DatePeriodList.HOURLY) {

                            condX += " and `DateTime` = '" + (startDates[i].split(" "))[0] + "'";
                            condX += " and TIMESTAMP(`DateTime`,`StartTime`) BETWEEN '" + startDates[i] + "'"
                                    + " and '" + endDates[i] + "'";
                        } else {

                            condX += "and `DateTime` BETWEEN '" + startDates[i] + "'"
                                    + " and '" + endDates[i] + "'";
                        }

                        if (AppHelper.isNotBlank(uid)) {
                            condX += " and `UserID`='" + uid.replace("\\", "\\\\").replace("'", "''") + "' ";
                        }

                        // count(*) returns one row, so a single next() reads it.
                        xrs = conn.query(" select count( * ) AS `Event` FROM `act_log` where 1 >0 " + condX);

                        xrs.next();

                        // The same rounded count feeds both the running sum and the cell, which
                        // shows it with two decimals.
                        sum += xrs.getRoundedDouble("Event");
                        allData[i + 1][p + 1] = AppHelper.formatNumber(xrs.getRoundedDouble("Event"), 2);
                        xrs.refreshRows();
                    }
                    // The sum goes to the totals row even when lenDx stopped early, so it covers
                    // only the slots that were counted.
                    allData[rows + 1][p + 1] = AppHelper.formatNumber(sum, 2);

                }
                allData = AppHelper.trimTableRows(allData);
                if (cp > 0) {
                    // The badge compares the last row of the trimmed table, with column 1 for the
                    // requested period and column 2 for the one just before it; 150 against 120
                    // shows 25% in green, a drop or no change shows red, and the badge is skipped
                    // when the earlier value is not above zero, which avoids dividing by zero.
                    int ci = AppHelper.arrayLength(allData);
                    double ans = AppHelper.parseDoubleSafe(allData[ci - 1][1]);

                    double pans = AppHelper.parseDoubleSafe(allData[ci - 1][2]);

                    if (pans > 0) {
                        double dif = (ans - pans) / pans * 100;

                        AppHelper.appendString(all, "<span title='Percent Difference' style='float: right; font-size: 16px;padding: 2px; border: 2px solid " + (dif > 0 ? "green" : "red") + "; color: " + (dif > 0 ? "green" : "red") + "' >" + AppHelper.formatNumber(dif, 2) + "%</span>");

                    }
                }
                AppHelper.buildTableIndexed(all, allData, 1);

                break;

            case 4:
            case 5:
                break;

            default:
                AppHelper.searchBox(all, ws, spage, new String[]{"callback", "pU.ps." + spage + ".drawchart"});

                // The picker is pre-filled with any UserID already on the request, and left empty
                // otherwise.
                AppHelper.writePopupPickerWithLabel(all, ws, "userpicker", "UserID", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID")) ? AppHelper.getRequestValue(request, "UserID") : "", AppHelper.translate(ws, ws.getUserLabel()) + "-ID");
                AppHelper.appendEmptyDateRange(all, ws);
                AppHelper.writeFormGroup(all, ws, AppHelper.translate(ws, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\"" + spage + "Grouping\">" + AppHelper.buildFrequencyOptions(ws, true) + "</select>");

                AppHelper.writeCompareToPeriod(all, ws);

                AppHelper.dataSearchBoxWithMode(all, ws, spage, 0);
                // drawchart uses the same sizing as the comparison page, 96% of the enclosing cell
                // and at least 700 wide by 500 high, but draws an area chart from the first table
                // in the data target.
                AppHelper.appendString(all, "                  <script> "
                        + "\t\t\t\t   pU.ps." + spage + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\tvar titleY='Events';\n"
                        + "\t\n" + "var par=$('#" + spage + "charttarget');\n"
                        + "var ctable=$('#" + spage + "datatarget');\n"
                        + "ctable.prepend('                      <h3 class=\"name underline\">" + AppHelper.translate(ws, "Chart Table") + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';if(pU.isbhtml) ccc='.content';var w=filter(par.parents(ccc).eq(0).css('width'))*0.96; if(w<700) w=700;var h=500;"
                        + "  drawAreaChart(\n"
                        + "\t\t\t\t$('table',$('#" + spage + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'User Actvity Curve'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script> \n");
                break;
        }
        // Here only 'Activity Curve' goes through translate; the user label and the 's ' after it
        // are added untranslated.
        AppHelper.writeOutput(request, response, conn, ws, ws.getUserLabel() + "s " + AppHelper.translate(ws, "Activity Curve"), all, mode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserActivityCurve";
    }
}
