/*
 * Builds a table of minutes worked per active staff member for each day of the chosen range. A
 * DatePeriodList splits the range into days. A staff query lists active staff, narrowed by
 * location and an optional list of IDs. For each staff member and day, a second query fetches that
 * day's entries in time order, and entries of different type that follow each other are paired.
 * Each pair's minute difference is added to a day cell, a row total and a per-day column total.
 * The table header and footer are written only for rpMode 1, while 4 and 5 add nothing and other
 * values show the search form.
 */
package app.staffattendance;

import app.session.SessionSettings;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/** Shows the minutes worked per staff member and day, with row and column totals. */
@WebServlet(name = "StaffAttendance_ViewTime", urlPatterns = {"/StaffAttendance_ViewTime", "/StaffAttendance_ViewTime.jsp"})
public class StaffAttendanceViewTime extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector b_, SessionSettings g_) {
        AppHelper.checkSession(request, response, g_, b_);
        // This is the same module "532" access check used by the attendance list view.
        AppHelper.checkModuleAccess(request, g_, b_, "532", true);

        final String scriptname = AppHelper.getScriptName(request);
        final StringBuilder sb = new StringBuilder();

        final int rpMode = AppHelper.readIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String sql;
                // Filter
                String filtermask = "";
                String descPrepend = "";
                String staffids = "";
                // A value such as "3, 17,42" passes the pattern. "3;17" or "3,abc" fails, and
                // clearing the list then shows all active staff.
                staffids = (AppHelper.hasValue(AppHelper.getRequestParamValue(request, "StaffIDs"))) ? AppHelper.getRequestText(request, "StaffIDs") : "";
                // the IDs go into the query unquoted, so only a comma-separated list of numbers is accepted
                if (staffids != null && !staffids.matches("\\s*\\d+(\\s*,\\s*\\d+)*\\s*")) {
                    staffids = "";
                }
                final String locationid = AppHelper.locationFilter(request, g_, b_);
                final String startDate = AppHelper.startDate(request, g_);
                final String stopDate = AppHelper.stopDate(request, g_);
                // The period labels become the column headers, and the start dates are the Date_
                // values matched for each day. A three-day range gives three day columns.
                final DatePeriodList dpl = new DatePeriodList(startDate, stopDate, DatePeriodList.DAILY, b_);
                final String[] days = dpl.getLabels();
                final String[] sdates = dpl.getStartDates();
                dpl.getEndDates();
                dpl.clear();
                ResultSetWrapper dets = null;
                String timesql;
                final int numdays = AppHelper.lengthOf(days);
                // totals[t] collects the minutes of day t across all staff for the footer row,
                // starting from the zeros Java gives a new int array.
                final int totals[] = new int[numdays];

                boolean accessStaff = g_.isAccessAllowed(175);
                if (rpMode == 1) {
                    AppHelper.appendOutput(sb, "<div  class=\"scrolldiv \">" +
                            "<table class=\" table table-condensed table-striped table-hover\" " +
                            ">" +
                            "<thead><tr>" +
                            "<th st=\"1\">ID</th>" +
                            "<th st=\"0\">Name</th>");
                    for (int t = 0; t < numdays; t++) {
                        AppHelper.appendOutput(sb, "<th st=\"1\" class='remove_c_ifempty ital'>" + days[t] + "</th>");
                    }
                    AppHelper.appendOutput(sb, "<th st=\"0\">Total</th>" +
                            "</tr>" +
                            "</thead>" +
                            "<tbody>");
                }

                // Only staff with Status 1 are listed, and Name joins the first and last name with
                // a space.
                final String empsql = " select `ID`, concat(`FirstName`,' ',`LastName`) as `Name`"
                        + " from `staff`"
                        + " where `Status`=1 ";
                sql = empsql;
                if (AppHelper.isNotBlank(locationid)) {
                    // locationid sits inside single quotes once quoteLiteral has doubled any
                    // backslash or single quote in it.
                    sql += " and `LocationID`='" + quoteLiteral(locationid) + "'";
                }
                if (AppHelper.isNotBlank(staffids)) {
                    sql += " and `ID` in (" + staffids + ")";
                }
                dets = b_.query(sql);
                while (dets.next()) {
                    // Each staff member gets one row holding the ID, the name, one cell per day
                    // and a bold total. The name becomes a detail link when permission 175 is
                    // granted.
                    AppHelper.appendOutput(sb, "<tr>" +
                            "<td>" + dets.getString("ID") + "</td>" +
                            "<td>" + ((accessStaff == true) ? ("<a href=\"Admin_StaffDetails.jsp?_durl=1" + "&ID=" + dets.getString("ID") + "\" title=\"Details of " + AppHelper.escapeHtml(dets.getString("Name")) + "\">" + AppHelper.escapeHtml(dets.getString("Name")) + "</a>") : (AppHelper.escapeHtml(dets.getString("Name")))) + "</td>");

                    int rowtotal = 0;

                    // One attendance query runs per staff member per day, so 20 staff over 7 days
                    // run 140 queries.
                    for (int t = 0; t < numdays; t++) {
                        int daytotal = 0;
                        // entries of the day in time order; each change of type closes a worked interval
                        timesql = " select `Type`, TIME_TO_SEC(`Time_`)/60 as `Mins`"
                                + " from `staffattendance`"
                                + " where "
                                + " `Date_` = '" + sdates[t] + "'"
                                + " and `StaffID`='" + dets.getString("ID") + "'"
                                + " order by `Time_` asc";

                        final ResultSetWrapper myDets = b_.query(timesql);
                        // A lasttype of -1 means no interval is open. It is reset after each pair,
                        // so the next entry starts a new interval.
                        int lasttype = -1, lastmins = 0;
                        while (myDets.next()) {
                            if (lasttype == -1) {
                                // first entry of an interval
                                lasttype = myDets.getInt("Type");
                                lastmins = myDets.getInt("Mins");
                            } else {
                                // Entries of 08:00 in, 12:00 out, 13:00 in and 17:00 out give 480,
                                // 720, 780 and 1020 minutes. The two pairs add 240 each, so the
                                // day shows 480. An entry of the same type as the open one is
                                // skipped, so in 08:00, in 08:20, out 12:00 still counts from
                                // 08:00. A last entry left unpaired adds nothing.
                                if (myDets.getInt("Type") != lasttype) {
                                    // different type = transition
                                    daytotal += myDets.getInt("Mins") - lastmins;
                                    lasttype = -1;
                                }
                            }
                        }
                        myDets.refreshRows();
                        // The day's minute sum is formatted for its cell, then added to both the
                        // row total and that day's column total.
                        AppHelper.appendOutput(sb, "<td>" + AppHelper.formatMinutes(daytotal) + "</td>");
                        rowtotal += daytotal;
                        totals[t] += daytotal;
                    }
                    // Totals row
                    AppHelper.appendOutput(sb, "<td class='bl1' style='font-weight: bold;'>" + AppHelper.formatMinutes(rowtotal) + "</td>" +
                            "</tr>");
                }

                dets.refreshRows();
                // The footer puts two empty cells under ID and Name, then the per-day totals, then
                // an empty cell under Total.
                if (rpMode == 1) {
                    AppHelper.appendOutput(sb, "</tbody>" +
                            "<tfoot>" +
                            "<tr>" +
                            "<th></th>" +
                            "<th></th>");
                    for (int t = 0; t < numdays; t++) {
                        AppHelper.appendOutput(sb, "<th class='ital total' >" + AppHelper.formatMinutes(totals[t]) + "</th>");
                    }
                    AppHelper.appendOutput(sb, "<th></th></tr></tfoot></table></div>");
                }
                dets.refreshRows();
                break;
            case 4:
            case 5:
                break;
            default:
                // Search form
                AppHelper.writeFormStart(sb, g_, scriptname, new String[]{"autosubmit", (AppHelper.isNotBlank(AppHelper.getRequestParamValue(request, "autosubmit"))) ? "1" : ""});

                AppHelper.appendDateFilters(request, sb, g_);

                String selectedLocation = "";
                if ((AppHelper.hasValue(AppHelper.getRequestParamValue(request, "LocationID"))))
                    selectedLocation = AppHelper.getRequestText(request, "LocationID");
                AppHelper.appendLocationPicker(sb, g_, selectedLocation);

                // The picker submits StaffIDs, which is the comma-separated list checked in the
                // report branch.
                AppHelper.writePickerField(sb, g_, "staffpicker", "StaffIDs", "", AppHelper.translateText(g_, g_.getStaffLabel() + " -ID(s)"), false);
                AppHelper.appendSearchBox(sb, g_, scriptname, 0);
        }
        AppHelper.writeOutput(request, response, b_, g_, AppHelper.translateText(g_, "View Staff Time Worked"), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "StaffAttendance_ViewTime";
    }

    // Doubles each backslash and each single quote so the value stays inside a single-quoted SQL
    // literal; for example, North'Side becomes North''Side.
    private static String quoteLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
