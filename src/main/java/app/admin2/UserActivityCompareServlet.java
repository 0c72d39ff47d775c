/*
 * Builds an admin page that compares how many activity-log events each chosen user recorded in
 * each time slot of a date range. With rpMode 1 to 3 it runs the report: quoteIdList turns the
 * UserID list into quoted SQL literals, DatePeriodList splits the range into slots, one count
 * query runs per slot and user, and the counts are rendered as a table whose first row holds the
 * user names. Any other mode except 4 and 5 renders the search form and a script function that
 * later charts that table. Every path ends in writeOutput with the mode.
 */
package app.admin2;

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

@WebServlet(name = "Admin_UserActivityCompare", urlPatterns = {"/Admin_UserActivityCompare", "/Admin_UserActivityCompare.jsp"})
public class UserActivityCompareServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector conn, SessionSettings ws) {
        // Session and module 75 access are checked before any parameter is read or any query runs.
        AppHelper.checkSession(request, response, ws, conn);
        AppHelper.checkModuleAccess(request, ws, conn, "75", true);
        String spage = AppHelper.getScriptName(request);
        StringBuilder all = new StringBuilder();
        int mode = AppHelper.getIntParam(request, "rpMode");
        int csr;
        switch (mode) {
            case 1:
            case 2:
            case 3:
                // trimChar with ',' is applied before parsing, and quoteIdList also drops empty
                // entries, so stray commas never add an empty ID.
                String uid = AppHelper.trimChar(AppHelper.getRequestValue(request, "UserID"), ',');
                String dFrom = AppHelper.startDate(request, ws);
                String dTo = AppHelper.stopDate(request, ws);
                // A blank start or end falls back to AppHelper.nowDateString(), so an empty form
                // still gives DatePeriodList a range.
                if (AppHelper.isBlank(dFrom)) {
                    dFrom = AppHelper.nowDateString();
                }
                if (AppHelper.isBlank(dTo)) {
                    dTo = AppHelper.nowDateString();
                }
                // With no user IDs nothing is queried, and the page body stays empty for this
                // mode.
                if (AppHelper.isNotBlank(uid)) {
                    String uidList = quoteIdList(uid);
                    String currentStartDate = dFrom;
                    String currentEndDate = dTo;
                    int freq = AppHelper.getIntParam(request, "Grouping");
                    DatePeriodList periods = new DatePeriodList(currentStartDate, currentEndDate, freq, conn);

                    String[] timeSlots = periods.getLabels();
                    String[] startDates = periods.getStartDates();
                    String[] endDates = periods.getEndDates();
                    // Only the three arrays are kept; labels, start dates and end dates are read
                    // by the same index i below.
                    periods.clear();
                    periods = null;

                    // The column count comes from the users table, not from the request, so an ID
                    // given twice or matching no user adds no column.
                    ResultSetWrapper uCount = conn.query(" select count(`UID`) as `Data` from `users` where `UID` in (" + uidList + ")");
                    uCount.next();
                    int users = uCount.getInt("Data");

                    // The table has one header row plus one row per slot, and one label column
                    // plus one column per counted user; for 3 slots and 2 users it is 4 by 3.
                    String[][] table = new String[AppHelper.arrayLength(timeSlots) + 1][users + 1];

                    String[] uids = new String[users];
                    uCount.refreshRows();
                    csr = 0;
                    table[0][csr++] = "Dates";
                    Map<String, String> cond = new HashMap<String, String>();
                    if (AppHelper.isNotBlank(uid)) {
                        cond.put("UIDs", uidList);
                    }

                    // The rest of the SELECT text comes from DefaultReport.selectUsers, with the
                    // quoted list under the UIDs key; the order of these rows fixes the column
                    // order used by the count loop.
                    ResultSetWrapper user = conn.query(" select `users`.`UID`, concat(`FirstName`,' ',`LastName`) as `Name`," + DefaultReport.selectUsers(cond));

                    // nc starts at -1 and is pre-incremented, so the first user lands in uids[0]
                    // while its name goes to column 1 of the header row.
                    int nc = -1;
                    while (user.next()) {
                        uids[++nc] = user.getString("UID");
                        table[0][csr++] = user.getString("Name");
                    }

                    user.refreshRows();

                    String condX = "";
                    for (int i = 0; i < AppHelper.arrayLength(timeSlots); i++) {
                        csr = 0;
                        // csr restarts at 0 for each row, so column 0 holds the slot label and
                        // columns 1 to users follow the order of uids.
                        table[i + 1][csr++] = timeSlots[i];
                        for (int j = 0; j < users; j++) {
                            String uuid = uids[j];
                            // The user ID is escaped the same way quoteIdList escapes each list
                            // entry, doubling backslashes first and then single quotes.
                            condX = " and `UserID`='" + uuid.replace("\\", "\\\\").replace("'", "''") + "'";

                            // Hourly slots first fix the day to the text of startDates[i] before
                            // its first space, then match DateTime combined with StartTime against
                            // the slot bounds; other groupings compare DateTime alone, and BETWEEN
                            // includes both ends.
                            if (freq == DatePeriodList.HOURLY) {

                                condX += " and `DateTime` = '" + (startDates[i].split(" "))[0] + "'";
                                condX += " and TIMESTAMP(`DateTime`,`StartTime`) BETWEEN '" + startDates[i] + "'"
                                        + " and '" + endDates[i] + "'";
                            } else {

                                condX += " and `DateTime` BETWEEN '" + startDates[i] + "'"
                                        + " and '" + endDates[i] + "'";
                            }

                            // '1 >0' is always true, which lets every condition in condX begin
                            // with 'and'.
                            user = conn.query(" select count( * ) AS `Events` FROM `act_log` where 1 >0 " + condX);
                            user.next();
                            // Multiplying by 1 and appending an empty string turns the count into
                            // text for the table, so 5 becomes "5".
                            table[i + 1][csr++] = user.getInt("Events") * 1 + "";
                            user.refreshRows();
                        }
                    }
                    user.refreshRows();
                    // trimTableRows runs on the grid before buildTable writes it into all.
                    AppHelper.buildTable(all, AppHelper.trimTableRows(table));
                }
                break;

            case 4:
            case 5:
                break;

            default:
                // The search box is given drawchart, the function defined in the script below, as
                // its callback.
                AppHelper.searchBox(all, ws, spage, new String[]{"callback", "pU.ps." + spage + ".drawchart"});

                AppHelper.appendPopupPicker(all, ws, "userpicker", "UserID", "", AppHelper.translate(ws, ws.getUserLabel()) + "(s)", false);
                AppHelper.appendEmptyDateRange(all, ws);
                AppHelper.writeFormGroup(all, ws, AppHelper.translate(ws, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\"" + spage + "Grouping\">" + AppHelper.buildFrequencyOptions(ws, true) + "</select>");

                AppHelper.dataSearchBoxWithMode(all, ws, spage, 0);
                // drawchart reads the first table inside the data target, puts a Chart Table
                // heading above it, and draws a line chart 500 high and 96% as wide as the
                // enclosing cell but at least 700, so an 800-wide cell gives 768.
                AppHelper.appendString(all, "                  <script> "
                        + "\t\t\t\t   pU.ps." + spage + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\t//return;\n"
                        + "\tvar titleY='Total Events';\n"
                        + "\t\n" + "var par=$('#" + spage + "charttarget');\n"
                        + "var ctable=$('#" + spage + "datatarget');\n"
                        + "ctable.prepend('                      <h3 class=\"name underline\">" + AppHelper.translate(ws, "Chart Table") + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';if(pU.isbhtml) ccc='.content';var w=filter(par.parents(ccc).eq(0).css('width'))*0.96; if(w<700) w=700;var h=500;"
                        + "  drawLineChart(\n"
                        + "\t\t\t\t$('table',$('#" + spage + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,UserPreferences['UserLabel']+' Actvity  Comparison'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n" + "\t\t}\n"
                        + "</script>  \n");
                break;
        }
        // The whole title, user label included, goes through translate as one string.
        AppHelper.writeOutput(request, response, conn, ws, AppHelper.translate(ws, ws.getUserLabel() + "s Activity Comparison"), all, mode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserActivityCompare";
    }

    // Turns a comma-separated ID list into SQL string literals by trimming entries, dropping empty
    // ones and doubling backslashes and single quotes, so " 12,,a'b " becomes '12','a''b'; an
    // input of only commas gives an empty string.
    private static String quoteIdList(String list) {
        StringBuilder sb = new StringBuilder();
        for (String part : list.split(",")) {
            String v = part.trim();
            if (v.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append('\'').append(v.replace("\\", "\\\\").replace("'", "''")).append('\'');
        }
        return sb.toString();
    }
}
