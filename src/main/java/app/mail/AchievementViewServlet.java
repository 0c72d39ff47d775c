/*
 * Lists achievement log entries with filters and paging, in the output format chosen by rpMode: 1
 * an HTML table, 2 XML, 3 JSON, 8 CSV. Modes 4 and 5 produce nothing, and all other values render
 * the search form whose fields feed the listing filters. In the listing path each non-blank
 * request filter, the date range and the location filters are collected into a map that
 * DefaultReport.achievementsSelect turns into the query body, which the pager prefixes and limits.
 * The rows are read in one pass, and each format writes its own header, per-row record and footer
 * around a shared running serial number.
 */
package app.mail;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * The .jsp pattern lets links written for the older page address still reach this servlet.
 */
@WebServlet(name = "Achievement_View", urlPatterns = {"/Achievement_View", "/Achievement_View.jsp"})
public class AchievementViewServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        // Viewing needs module 176 or 177, the same pair the details page checks.
        AppHelper.checkModuleAccess2(request, settings, db, "176,177", true);

        String scriptName = AppHelper.getScriptName(request);
        String processingError = "";
        StringBuilder dynamicBuffer = new StringBuilder();
        QueryInfo pager;
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        ResultSetWrapper rs;

        switch (rpMode) {
            // Modes 1 to 3 have no body and fall through to 8, so all four formats share one block
            // and later pick their output by testing rpMode.
            case 1:
            case 2:
            case 3:

            case 8: {
                String sqlClause;
                String sql;
                Map<String, String> searchFields = null;

                String startDate = AppHelper.startDate(request, settings);
                String stopDate = AppHelper.stopDate(request, settings);
                String sqlCalculationMode = null;
                String viewEmptyRecords = null;
                String ID = null;
                String UserID = null;
                String Achievements = null;
                String Challenges = null;
                String ProposedSolutions = null;
                String Comments = null;
                // Each filter is taken only when present and non-blank, otherwise set to "", so
                // the isNotBlank tests below leave it out of the map.
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "ID"))) {
                    ID = AppHelper.getRawParam(request, "ID");
                } else {
                    ID = "";
                }
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "UserID"))) {
                    UserID = AppHelper.getRawParam(request, "UserID");
                } else {
                    UserID = "";
                }
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "Achievements"))) {
                    Achievements = AppHelper.getRawParam(request, "Achievements");
                } else {
                    Achievements = "";
                }
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "Challenges"))) {
                    Challenges = AppHelper.getRawParam(request, "Challenges");
                } else {
                    Challenges = "";
                }
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "ProposedSolutions"))) {
                    ProposedSolutions = AppHelper.getRawParam(request, "ProposedSolutions");
                } else {
                    ProposedSolutions = "";
                }
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "Comments"))) {
                    Comments = AppHelper.getRawParam(request, "Comments");
                } else {
                    Comments = "";
                }
                // users without permission 177 only see their own records
                if (!settings.hasPermission(177)) {
                    // This overrides any UserID typed into the filter form.
                    UserID = settings.getUserId() + "";
                }

                // The request-derived location filter and the session's location list are passed
                // under different keys; achievementsSelect decides how they combine.
                String LocationIDs = AppHelper.locationFilter(request, settings, db);

                Map<String, String> filterValues = new HashMap<String, String>();

                if (AppHelper.isNotBlank(ID)) {
                    filterValues.put("ID", ID);
                }
                if (AppHelper.isNotBlank(UserID)) {
                    filterValues.put("UserID", UserID);
                }
                if (AppHelper.isNotBlank(LocationIDs)) {
                    filterValues.put("LocationID", LocationIDs);
                }
                if (AppHelper.isNotBlank(settings.locationIds)) {
                    filterValues.put("LocationIDs", settings.locationIds);
                }

                // Text filters are passed as typed; how they are matched against the columns is
                // decided in achievementsSelect.
                if (AppHelper.isNotBlank(Achievements)) {
                    filterValues.put("Achievements", Achievements);
                }

                if (AppHelper.isNotBlank(Challenges)) {
                    filterValues.put("Challenges", Challenges);
                }

                if (AppHelper.isNotBlank(Comments)) {
                    filterValues.put("Comments", Comments);
                }
                if (AppHelper.isNotBlank(ProposedSolutions)) {
                    filterValues.put("ProposedSolutions", ProposedSolutions);
                }
                // The date bounds come from the shared start and stop date helpers and are dropped
                // when blank.
                if (AppHelper.isNotBlank(startDate)) {
                    filterValues.put("startDate", startDate);
                }
                if (AppHelper.isNotBlank(stopDate)) {
                    filterValues.put("stopDate", stopDate);
                }

                // The pager is built from the request, and its prefix and limit clause wrap the
                // report clause so each query returns one page.
                pager = AppHelper.createPager(request, settings);
                sqlClause = DefaultReport.achievementsSelect(filterValues);
                // The result has the form "SELECT " + prefix + clause + " " + limit, and this same
                // string feeds the page navigation builders below.
                sql = "SELECT " + pager.getSelectPrefix()
                        + sqlClause;
                sql = sql + " " + pager.limitClause;
                rs = db.query(sql);

                // sn counts rows on the current page, starting at 1 for the first, and serves as
                // serial number, JSON separator test and footer total.
                int sn = 0;
                int flipflop = 0;

                // The location column appears only when multiOfficeLocation is 1, matching the
                // conditional cell in each row.
                if (rpMode == 1) {
                    AppHelper.appendOutput(dynamicBuffer, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "" + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th st=\"5\">" + AppHelper.translate(settings, settings.getUserLabel()) + " ID</th>"
                            + (settings.getMultiOfficeLocation() == 1 ? "<th st=\"0\">" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + " ID</th>" : "")
                            + "<th st=\"3\">" + AppHelper.translate(settings, "Date") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Achievements") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Challenges") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Proposed Solutions") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(settings, "DateTime Registered") + "</th>"
                            + "" + "</tr>"
                            + "</thead>" + "<tbody>");
                }
                // The XML document opens with page navigation built from the same query.
                if (rpMode == 2) {
                    AppHelper.appendOutput(dynamicBuffer, "<data>"
                            + AppHelper.buildPageNavXml(settings, db, pager, sql));
                }
                // The JSON object opens with a status and page navigation, then starts the records
                // array closed in the footer.
                if (rpMode == 3) {
                    AppHelper.appendOutput(dynamicBuffer, "{\"status\":\"1\""
                            + AppHelper.buildPageNavJson(settings, db, pager, sql) + ","
                            + "\"records\":[");
                }
                // The CSV column order here must match the field order written for each row below.
                if (rpMode == 8) {
                    AppHelper.appendOutput(dynamicBuffer, "ID,UserID,LocationID,DateTime,Date,Achievements,Challenges,ProposedSolutions,Comments");
                    AppHelper.appendOutput(dynamicBuffer, "\n");
                }

                //Start the Rows Looping
                String[] flipClass = new String[]{"odd", "even"};
                while (rs.next()) {
                    flipflop = (flipflop == 1 ? 0 : 1);

                    sn++;

                    // The ID cell carries an info link to the details page; the three text fields
                    // are cut to their first 100 characters, escaped and always followed by "
                    // ...", and the user's full name is looked up from the session by UserID.
                    if (rpMode == 1) {
                        AppHelper.appendOutput(dynamicBuffer, "<tr><td>" + rs.getString("ID")
                                + "<a href=\"Achievement_ViewDetails.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                + "title=\"" + AppHelper.translate(settings, "Details of") + " " + AppHelper.translate(settings, "Achievements Log") + " with ID: " + rs.getString("ID") + "\">"
                                + "<i class=\"taskicon fa fa-info-circle\"/></a>"
                                + "</td>"
                                + "<td>" + rs.getString("UserID") + ": " + settings.getUserFullName(rs.getInt("UserID")) + "</td>"
                                + (settings.getMultiOfficeLocation() == 1 ? "                      <td>" + rs.getString("LocationID") + "</td>" : "")
                                + "<td>" + rs.getString("Date") + "</td>"
                                + "<td>" + AppHelper.escapeAttribute(AppHelper.substringRange(rs.getString("Achievements"), 0, 100)) + " ... </td>"
                                + "<td>" + AppHelper.escapeAttribute(AppHelper.substringRange(rs.getString("Challenges"), 0, 100)) + " ... </td>"
                                + "<td>" + AppHelper.escapeAttribute(AppHelper.substringRange(rs.getString("ProposedSolutions"), 0, 100)) + " ... </td>"
                                + "<td>" + AppHelper.formatDateTimeZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime")) + "</td>"
                                + "</tr>");
                    }
                    // Each row becomes one self-closing Result element; the four free-text fields
                    // are attribute-escaped, and DateTime is shown in the user's time zone and
                    // date format.
                    if (rpMode == 2) {
                        AppHelper.appendOutput(dynamicBuffer, "<Result SN=\"" + sn + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "UserID=\"" + rs.getString("UserID") + "\" "
                                + "LocationID=\"" + rs.getString("LocationID") + "\" "
                                + "DateTime=\"" + AppHelper.formatDateTimeZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime")) + "\" "
                                + "Date=\"" + rs.getString("Date") + "\" "
                                + "Achievements=\"" + AppHelper.escapeAttribute(rs.getString("Achievements")) + "\" "
                                + "Challenges=\"" + AppHelper.escapeAttribute(rs.getString("Challenges")) + "\" "
                                + "ProposedSolutions=\"" + AppHelper.escapeAttribute(rs.getString("ProposedSolutions")) + "\" "
                                + "Comments=\"" + AppHelper.escapeAttribute(rs.getString("Comments")) + "\" "
                                + "/>\t");
                    }
                    // No comma before the first record and one before each later one, so three
                    // rows give {...},{...},{...}.
                    if (rpMode == 3) {
                        AppHelper.appendOutput(dynamicBuffer, (sn == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + sn + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"UserID\":\"" + rs.getString("UserID") + "\" "
                                + ",\"LocationID\":\"" + rs.getString("LocationID") + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateTimeZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime")) + "\" "
                                + ",\"Date\":\"" + rs.getString("Date") + "\" "
                                + ",\"Achievements\":\"" + AppHelper.escapeJsonString(rs.getString("Achievements")) + "\" "
                                + ",\"Challenges\":\"" + AppHelper.escapeJsonString(rs.getString("Challenges")) + "\" "
                                + ",\"ProposedSolutions\":\"" + AppHelper.escapeJsonString(rs.getString("ProposedSolutions")) + "\" "
                                + ",\"Comments\":\"" + AppHelper.escapeJsonString(rs.getString("Comments")) + "\" "
                        );
                        AppHelper.appendOutput(dynamicBuffer, "}");
                    }

                    // Free-text fields go through csvField, while the ID, date and location fields
                    // are written as they are.
                    if (rpMode == 8) {
                        AppHelper.appendOutput(dynamicBuffer, ""
                                + rs.getString("ID") + ","
                                + rs.getString("UserID") + ","
                                + rs.getString("LocationID") + ","
                                + AppHelper.formatDateTimeZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime")) + ","
                                + rs.getString("Date") + ","
                                + AppHelper.csvField(rs.getString("Achievements")) + ","
                                + AppHelper.csvField(rs.getString("Challenges")) + ","
                                + AppHelper.csvField(rs.getString("ProposedSolutions")) + ","
                                + AppHelper.csvField(rs.getString("Comments")) + ""
                        );
                        AppHelper.appendOutput(dynamicBuffer, "\n");

                    }
                }
                //End of the Rows Looping
                rs.refreshRows();
                // The total shown is sn, the number of rows on this page, not the count across all
                // pages.
                if (rpMode == 1) {
                    AppHelper.appendOutput(dynamicBuffer, "</tbody></table></div>");

                    AppHelper.appendOutput(dynamicBuffer, AppHelper.pageSelectDefault(settings, db, pager, sql));
                    AppHelper.appendOutput(dynamicBuffer, AppHelper.pagerTotalsHtml(settings, pager, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatTotal((double) sn)));
                }
                if (rpMode == 2) {
                    // The XML total is likewise the row count of this page.
                    AppHelper.appendOutput(dynamicBuffer, "<Totals TotalLogs=\"" + sn + "\"/>");
                    AppHelper.appendOutput(dynamicBuffer, "</data>");
                }
                if (rpMode == 3) {
                    // Closes the records array and the outer object, adding the page's row count.
                    AppHelper.appendOutput(dynamicBuffer, "],"
                            + "\"recordcount\":\"" + sn + "\" "
                            + "}");
                }

                if (rpMode == 8) {
                    // Headless CSV output stops after the data rows, with no RecordCount line or
                    // page navigation.
                    if (!settings.headlessMode) {
                        AppHelper.appendOutput(dynamicBuffer, "\n" + "RecordCount:," + sn + "\n");
                        AppHelper.appendOutput(dynamicBuffer, AppHelper.buildPageNavCsv(settings, db, pager, sql));

                    }
                }
                break;
            }

            // Saving is not handled by this page, so these modes leave the buffer empty.
            case 4:
            case 5: {
                break;
            }
            default: {
                // The field names here match the request parameters read in the listing branch, so
                // a submitted search becomes the filter map.
                AppHelper.appendSearchForm(dynamicBuffer, settings, scriptName);
                AppHelper.appendDateRangeStart(dynamicBuffer, settings);

                AppHelper.appendLocationSelectStart(dynamicBuffer, settings);

                AppHelper.appendFilterField(dynamicBuffer, settings, "ID", AppHelper.translate(settings, "ID"));
                AppHelper.appendFilterField(dynamicBuffer, settings, "UserID", AppHelper.translate(settings, settings.getUserLabel()) + "-ID");
                AppHelper.appendFilterField(dynamicBuffer, settings, "Achievements", AppHelper.translate(settings, "Achievements"));
                AppHelper.appendFilterField(dynamicBuffer, settings, "Challenges", AppHelper.translate(settings, "Challenges"));
                AppHelper.appendFilterField(dynamicBuffer, settings, "ProposedSolutions", AppHelper.translate(settings, "Proposed Solutions"));

                AppHelper.appendPagerControl(dynamicBuffer, settings, scriptName, 4);
                break;
            }
        }

        // The title, buffer and rpMode go together to writeOutput, which sends the response for
        // every branch.
        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "View Daily Achievements Log"),
                dynamicBuffer, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Serves as this servlet's name in the container metadata.
        return "Achievement_View";
    }
}
