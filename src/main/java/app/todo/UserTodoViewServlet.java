/*
 * Lists open to-do rows, those with `DateDone` null, for one user as an HTML table, XML, JSON or
 * CSV; any other `rpMode` renders the search form. The user is the session user unless rights 495
 * or 496 allow a `UserID` parameter, and without right 495 another user's task text is replaced by
 * "TASK". JSON mode matches rows whose `Date` or `EndDate` lies in the window and adds
 * title/start/end/url/allDay fields to each record, while the other modes filter on `Date` alone.
 * HTML rows carry done, edit and cancel links per task. `sqlText` prepares request text before it
 * is spliced into SQL literals.
 */
package app.todo;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "User_TodoView", urlPatterns = { "/User_TodoView", "/User_TodoView.jsp" })
public class UserTodoViewServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings S) {
        AppHelper.checkSession(request, response, S, db);
        AppHelper.checkModuleAccess(request, S, db, "48", true);
        String ReturnUrl = AppHelper.getScriptName(request);
        String sql = "";
        StringBuilder HtmlOut = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        int snRecord = 0;
        int lineColorFlag = 0;

        switch (rpMode) {
            case 1: // web browser
            case 2: // xml
            case 3: // json
            case 8: // csv
                String startDate = AppHelper.startDate(request, S);
                String stopDate = AppHelper.stopDate(request, S);
                // `UserID` is read from the request only with right 495 or 496. Zero, or no right
                // at all, falls back to the session user, so without either right the list is
                // always the caller's own.
                int UserID = 0;
                if (S.isAccessAllowed(495) || S.isAccessAllowed(496)) {
                    UserID = AppHelper.getUserIdParam(request, "UserID");
                }
                if (UserID == 0)
                    UserID = S.getUserId(); // default to the current user
                // task text is hidden unless these are the user's own tasks or right 495 is granted
                int showTodo = 1;
                if (!(S.getUserId() == UserID) && !S.isAccessAllowed(495)) {
                    showTodo = 0;
                }
                String Todo = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Todo")) == true) {
                    Todo = AppHelper.getParamOrEmpty(request, "Todo");
                }

                QueryInfo AppPager = AppHelper.createPager(request, S);

                // `UserID` is an int, so it is concatenated as digits. The trailing spaces let the
                // next fragment begin with "and" without a separator of its own.
                sql = "SELECT " + AppPager.getSelectHints()
                        + " `ID`, DATE_FORMAT(`Date`,'%I:%i %p %a, %b %d %Y') as `DateTime`,`Date`,DATE_FORMAT(`EndDate`,'%I:%i %p %a, %b %d %Y') as `EndDateTime`,`EndDate`, `Todo`"
                        + " FROM `todo` where `DateDone` is null" + " and `UserID`='" + UserID + "'" + "   ";

                // For JSON a row matches when either its start or its end lies in the window, so a
                // task that starts before the window and ends inside it is still returned. The
                // other modes test `Date` only.
                if (rpMode == 3) {
                    sql += " and   (         (`Date` >= '" + sqlText(startDate) + "' and   `Date` <= '" + sqlText(stopDate) + " 23:59:59')"
                            + "    or (`EndDate` >= '" + sqlText(startDate) + "' and   `EndDate` <= '" + sqlText(stopDate) + " 23:59:59')" + ")";
                } else {
                    sql += "and   `Date` BETWEEN '" + sqlText(startDate) + "' and '" + sqlText(stopDate) + " 23:59:59'";
                }
                // `sqlText` doubles quotes but leaves `%` and `_` as they are, so those act as
                // LIKE wildcards inside this substring match.
                if (AppHelper.isNotBlank(Todo) == true) {
                    sql += " and  `Todo` LIKE '%" + sqlText(Todo) + "%'";
                }

                sql += " order by   `Date` DESC";
                sql += " " + AppPager.limitClause;
                ResultSetWrapper Rs = db.query(sql);

                if (rpMode == 1) {
                    AppHelper.appendText(HtmlOut, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
                            + "<tr><th st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">" + AppHelper.translate(S, "Start Date/Time") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(S, "End: Date/Time") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(S, "Task") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (rpMode == 2) {
                    // Unlike JSON, the XML output here gets no page-navigation block.
                    AppHelper.appendText(HtmlOut, "<data>");
                }
                if (rpMode == 3) {
                    AppHelper.appendText(HtmlOut, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(S, db, AppPager, sql) + ",\"records\":[");
                }
                if (rpMode == 8) {
                    // print headers
                    AppHelper.appendText(HtmlOut, "ID,DateTime,EndDateTime,Todo");
                    AppHelper.appendText(HtmlOut, "\n");
                }
                // `snRecord` numbers this page's rows from 1, gives each record its SN and
                // suppresses the comma before the first JSON record.
                for (snRecord = 0; Rs.next(); ) {
                    if (lineColorFlag == 1) {
                        lineColorFlag = 0;
                    } else {
                        lineColorFlag = 1;
                    }
                    snRecord++;
                    if (rpMode == 1) {
                        // The first cell holds the ID and three links keyed by it: mark done
                        // (`User_TodoDone.jsp`), edit (`User_TodoPPone.jsp`), and cancel
                        // (`User_TodoDone.jsp` with `can=true`). Only the cancel link carries the
                        // session's CSRF token name and value.
                        AppHelper.appendText(HtmlOut, "<tr><td>" + Rs.getString("ID") + "<a href=\"User_TodoDone.jsp?_durl=1&ID=" + Rs.getString("ID") + "\" "
                                + " title=\"" + AppHelper.translate(S, "Mark as Done") + " " + AppHelper.translate(S, "Task") + " with " + "ID" + ":" + Rs.getString("ID") + "\">"
                                + "<img class=\"taskicon\" src=\"res/img/tick.gif\" alt=\"Done\" />" + "</a>" + "</a>"
                                + "<a href=\"User_TodoPPone.jsp?_durl=1&ID=" + Rs.getString("ID") + "\" " + " title=\"" + AppHelper.translate(S, "Edit") + " "
                                + AppHelper.translate(S, "Task") + " with " + "ID" + ":" + Rs.getString("ID") + "\">" + "<i class=\"taskicon fa fa-pencil\"/>" + "</a>" + "<a href=\"User_TodoDone.jsp?_durl=1&ID=" + Rs.getString("ID")
                                + "&can=true&" + S.csrfTokenName + "=" + S.csrfTokenValue + "\"" + " title=\"" + AppHelper.translate(S, "Cancel") + " " + AppHelper.translate(S, "Task") + " with " + "ID" + ":" + Rs.getString("ID") + "\">"
                                + "<i class=\"taskicon red fa fa-times\"/>" + "</a>" + "</td>" + "<td>" + AppHelper.formatDateOffset(S.timeZoneOffset, S.getDateFormat(), Rs.getString("Date")) + "</td>" + "<td>" + AppHelper.formatDateOffset(S.timeZoneOffset, S.getDateFormat(), Rs.getString("EndDate")) + "</td>" + "<td>" + AppHelper.escapeXmlAttr((showTodo != 0) ? Rs.getString("Todo") : ("TASK")) + "</td>" + "</tr>");
                    }
                    if (rpMode == 2) {
                        AppHelper.appendText(HtmlOut, "<Result SN=\"" + snRecord + "\" " + "ID=\"" + Rs.getString("ID") + "\" " + "DateTime=\"" + Rs.getString("DateTime") + "\" "
                                + "EndDateTime=\"" + Rs.getString("EndDateTime") + "\" " + "Todo=\"" + AppHelper.escapeXmlAttr((showTodo != 0) ? Rs.getString("Todo") : ("TASK")) + "\" "
                                + "/> ");
                    }
                    if (rpMode == 3) {
                        AppHelper.appendText(HtmlOut, (snRecord == 1 ? "" : ",") + "{" 
                                + "\"SN\":\"" + snRecord + "\" "
                                + ",\"ID\":\"" + Rs.getString("ID") + "\" "
                                + ",\"DateTime\":\"" + Rs.getString("DateTime") + "\" "
                                + ",\"EndDateTime\":\"" + Rs.getString("EndDateTime") + "\" "
                                + ",\"Todo\":\"" + AppHelper.escapeJsonString((showTodo != 0) ? Rs.getString("Todo") : ("TASK")) + "\" "
                                + ",\"title\":\"" + AppHelper.escapeJsonString((showTodo != 0) ? Rs.getString("Todo") : ("TASK")) + "\" "
                                + ",\"start\":\"" + AppHelper.jsonDate(S.timeZoneOffset, Rs.getString("Date")) + "\" " 
                                + ",\"end\":\"" + AppHelper.jsonDate(S.timeZoneOffset, Rs.getString("EndDate")) + "\" "
                                + ",\"url\":\"\" " + ",\"allDay\":\"false\" ");
                        AppHelper.appendText(HtmlOut, "}");
                    }
                    if (rpMode == 8) {
                        // Only the task text goes through `csvField`; the masked "TASK" value is
                        // written the same way.
                        AppHelper.appendText(HtmlOut, "" + Rs.getString("ID")+"," + Rs.getString("DateTime")+"," + Rs.getString("EndDateTime")+"," + AppHelper.csvField((showTodo != 0) ? Rs.getString("Todo") : ("TASK")));
                        AppHelper.appendText(HtmlOut, "\n");
                    }
                }

                Rs.refreshRows();

                if (rpMode == 1) {
                    AppHelper.appendText(HtmlOut, "</tbody></table></div>");
                    // The total is `snRecord`, which counts only the rows of this page.
                    AppHelper.appendText(HtmlOut, AppHelper.pageSelectDefault(S, db, AppPager, sql));
                    AppHelper.appendText(HtmlOut, AppHelper.pagerTotalsHtml(S, AppPager, AppHelper.translate(S, "Total") + " " + AppHelper.translate(S, "Records"), AppHelper.formatCount(snRecord)));
                }
                if (rpMode == 2) {
                    AppHelper.appendText(HtmlOut, "<Totals   Name=\"Total Todo(s)\" Value=\"" + AppHelper.formatCount(snRecord) + "\"/>';\n"
                            + "</data>");
                }
                if (rpMode == 3) {
                    AppHelper.appendText(HtmlOut, "]," + "\"recordcount\":\"" + snRecord + "\" " + "}");
                }
                // In `headlessMode` the CSV ends after the data rows.
                if (rpMode == 8 && !S.headlessMode) {
                    AppHelper.appendText(HtmlOut, "\n" + "RecordCount:," + snRecord + "\n");
                    AppHelper.appendText(HtmlOut, AppHelper.buildPageNavCsv(S, db, AppPager, sql));
                }

                break;
            // Modes 4 and 5 produce an empty body, which is still passed to `writeOutput`.
            case 4:
                break;
            case 5:
                break;
            case 0: // form HTML output
            default:
                String[] panelClasses = new String[0];
                AppHelper.appendFormHeader(HtmlOut, S, ReturnUrl, panelClasses);
                // The user picker appears under the same rights that let the listing branch read
                // `UserID`, the field it fills, and it starts at the session user's ID.
                if (S.isAccessAllowed(495) || S.isAccessAllowed(496)) {
                    AppHelper.appendUserPicker(HtmlOut, S, "userpicker", "UserID", S.getUserId() + "", "Optionally Specify a User");
                }
                AppHelper.addEmptyDateRange(HtmlOut, S);
                String todoDisplay = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Todo")) ? AppHelper.getParamOrEmpty(request, "Todo") : "";
                AppHelper.appendTextInput(HtmlOut, S, "Todo", todoDisplay, AppHelper.translate(S, "Todo"));
                AppHelper.appendPageFooter(HtmlOut, S, ReturnUrl, 4);
                break;
        }

        // Each branch reaches this call with the translated title and the same `rpMode` that chose
        // the body.
        AppHelper.writeOutput(request, response, db, S, AppHelper.translate(S, "View Task List"), HtmlOut, rpMode);
        return;
    }

    // A null value becomes an empty string; otherwise backslashes and single quotes are doubled,
    // so it's becomes it''s.
    private static String sqlText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page User_TodoView";
    }
}
