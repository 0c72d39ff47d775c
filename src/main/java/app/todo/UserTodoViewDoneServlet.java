/*
 * Lists the session user's completed to-do rows, those whose `DateDone` is set, as an HTML table,
 * XML, JSON or CSV; any other `rpMode` renders the search form that submits back to this page. In
 * a listing request, `renderPage` first runs the session and module checks and then reads the two
 * date windows and the optional text filters. It builds one SQL string from those values and the
 * pager, runs it once and writes a header, one entry per row and a totals trailer into `HtmlOut`.
 * Every branch ends in `writeOutput`. `sqlText` prepares each request value before it is spliced
 * into a quoted SQL literal.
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

@WebServlet(name = "User_TodoViewDone", urlPatterns = { "/User_TodoViewDone", "/User_TodoViewDone.jsp" })
public class UserTodoViewDoneServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings S) {
        // Both checks run before any request parameter is read or any query is built; what each
        // does when it fails is decided inside `AppHelper`.
        AppHelper.checkSession(request, response, S, db);
        AppHelper.checkModuleAccess(request, S, db, "48", true);
        String ReturnUrl = AppHelper.getScriptName(request);
        String sql = "";
        StringBuilder HtmlOut = new StringBuilder();
        // This value picks the switch branch and is handed to `writeOutput` at the end, so the
        // body and its framing are chosen from the same number.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        int snRecord = 0;
        int lineColorFlag = 0;

        switch (rpMode) {
            case 1: // web browser
            case 2: // xml
            case 3: // json
            case 8: // csv
                // There are two independent windows: `startDate`/`stopDate` bound the `Date`
                // column and `startDate2`/`stopDate2` bound `DateDone`, and a row must fall inside
                // both.
                String startDate = AppHelper.startDate(request, S);
                String stopDate = AppHelper.stopDate(request, S);
                String startDate2 = AppHelper.dateOrDefault(request, S, "startDate2");
                String stopDate2 = AppHelper.dateOrDefault(request, S, "stopDate2");
                String Todo = "";
                String Comment = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Todo")) == true) {
                    Todo = AppHelper.getParamOrEmpty(request, "Todo");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Comment")) == true) {
                    Comment = AppHelper.getParamOrEmpty(request, "Comment");
                }

                // The pager feeds the query twice, with hints placed right after SELECT and
                // `limitClause` appended last, and the finished `sql` is also passed to the
                // page-navigation builders.
                QueryInfo AppPager = AppHelper.createPager(request, S);

                // The `DATE_FORMAT` aliases are the display strings for XML, JSON and CSV, while
                // HTML reformats the raw columns. Each stop date gets " 23:59:59" appended so its
                // whole day counts: a stop day D becomes 'D 23:59:59'.
                sql = "SELECT " + AppPager.getSelectHints()
                        + " `ID`, DATE_FORMAT(`Date`,'%a, %b %d %Y  %r') as `TodoDateTime`,`Date`, DATE_FORMAT(`EndDate`,'%a, %b %d %Y  %r') as `EndDateTime`,`EndDate`, DATE_FORMAT(`DateDone`,'%a, %b %d %Y  %r') as `DoneDateTime`,`DateDone`, `Todo`,`Comment`  FROM `todo`"
                        + " where  `UserID`='" + S.getUserId() + "' and `DateDone` is  not null" + " and   `Date` BETWEEN '" + sqlText(startDate) + "' and '" + sqlText(stopDate)
                        + " 23:59:59'" + " and    `DateDone` BETWEEN '" + sqlText(startDate2) + "' and '" + sqlText(stopDate2) + " 23:59:59'";
                // The `%` on both sides makes this a substring match, and `sqlText` doubles
                // quotes, so it's becomes it''s. `%` or `_` typed by the user is not altered by
                // `sqlText` and acts as a LIKE wildcard.
                if (AppHelper.isNotBlank(Todo) == true) {
                    sql += " and  `Todo` LIKE '%" + sqlText(Todo) + "%'";
                }
                if (AppHelper.isNotBlank(Comment) == true) {
                    sql += " and  `Comment` LIKE '%" + sqlText(Comment) + "%'";
                }

                // Sorting comes before the limit clause, so each page holds the next-newest rows
                // by `Date`.
                sql += " order by   `Date` DESC";
                sql += " " + AppPager.limitClause;
                ResultSetWrapper Rs = db.query(sql);

                if (rpMode == 1) {
                    AppHelper.appendText(HtmlOut, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
                            + "<tr><th st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">" + AppHelper.translate(S, "Start: Date/Time") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(S, "End: Date/Time") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(S, "Done: Date/Time") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(S, "Task") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(S, "Comment") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (rpMode == 2) {
                    // This opens the `<data>` element, which is closed only in the totals block
                    // after the loop.
                    AppHelper.appendText(HtmlOut, "<data>" + AppHelper.buildPageNavXml(S, db, AppPager, sql));
                }
                if (rpMode == 3) {
                    // This opens the JSON object and its `records` array; the array and object are
                    // closed with `recordcount` after the loop.
                    AppHelper.appendText(HtmlOut, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(S, db, AppPager, sql) + ",\"records\":[");
                }
                if (rpMode == 8) {
                    // print headers
                    AppHelper.appendText(HtmlOut, "ID,DateTime,EndDateTime,DoneDateTime,Task,Comment");
                    AppHelper.appendText(HtmlOut, "\n");
                }
                // `snRecord` numbers the rows of this page from 1 and becomes each row's SN. In
                // JSON it also drives the separator: row 1 gets no leading comma and each later
                // row gets one, so three rows give {..},{..},{..}.
                for (snRecord = 0; Rs.next(); ) {
                    if (lineColorFlag == 1) {
                        lineColorFlag = 0;
                    } else {
                        lineColorFlag = 1;
                    }
                    snRecord++;
                    if (rpMode == 1) {
                        AppHelper.appendText(HtmlOut, "<tr>" + "<td>" + Rs.getString("ID") + "</td>\t\n" + "<td>" + AppHelper.formatDateOffset(S.timeZoneOffset, S.getDateFormat(), Rs.getString("Date")) + "</td>\t\n"
                                + "<td>" + AppHelper.formatDateOffset(S.timeZoneOffset, S.getDateFormat(), Rs.getString("EndDate")) + "</td>\t\n" + "<td>" + AppHelper.formatDateOffset(S.timeZoneOffset, S.getDateFormat(), Rs.getString("DateDone")) + "</td>\t\n" + "<td>" + AppHelper.escapeHtml(Rs.getString("Todo")) + "</td>\t\t\n" + "<td>"
                                + AppHelper.escapeHtml(Rs.getString("Comment")) + "</td>" + "</tr>");
                    }
                    if (rpMode == 2) {
                        AppHelper.appendText(HtmlOut, "<Result SN=\"" + snRecord + "\" " + "ID=\"" + Rs.getString("ID") + "\" " + "TodoDateTime=\"" + Rs.getString("TodoDateTime") + "\" "
                                + "EndDateTime=\"" + Rs.getString("EndDateTime") + "\" " + "DoneDateTime=\"" + Rs.getString("DoneDateTime") + "\" " + "Todo=\""
                                + AppHelper.escapeXmlAttr(Rs.getString("Todo")) + "\" " + "Comment=\""
                                + AppHelper.escapeXmlAttr(Rs.getString("Comment")) + "\" " + " /> ");
                    }
                    if (rpMode == 3) {
                        AppHelper.appendText(HtmlOut, (snRecord == 1 ? "" : ",") + "{" 
                                + "\"SN\":\"" + snRecord + "\" "
                                + ",\"ID\":\"" + Rs.getString("ID") + "\" "
                                + ",\"TodoDateTime\":\"" + Rs.getString("TodoDateTime") + "\" "
                                + ",\"EndDateTime\":\"" + Rs.getString("EndDateTime") + "\" "
                                + ",\"DoneDateTime\":\"" + Rs.getString("DoneDateTime") + "\" "
                                + ",\"Todo\":\"" + AppHelper.escapeJsonString(Rs.getString("Todo")) + "\" "
                                + ",\"Comment\":\"" + AppHelper.escapeJsonString(Rs.getString("Comment")) + "\" ");
                        AppHelper.appendText(HtmlOut, "}");
                    }
                    if (rpMode == 8) {
                        // `csvField` wraps only the two free-text columns; ID and the formatted
                        // dates are written as they come from the query.
                        AppHelper.appendText(HtmlOut, "" + Rs.getString("ID")+"," + Rs.getString("TodoDateTime")+"," + Rs.getString("EndDateTime")+"," + Rs.getString("DoneDateTime")+"," + AppHelper.csvField(Rs.getString("Todo"))+"," + AppHelper.csvField(Rs.getString("Comment")));
                        AppHelper.appendText(HtmlOut, "\n");
                    }
                }
                Rs.refreshRows();

                if (rpMode == 1) {
                    AppHelper.appendText(HtmlOut, "</tbody></table></div>");
                    // The totals show `snRecord`, which counts only the rows of this page because
                    // the query carries the limit clause.
                    AppHelper.appendText(HtmlOut, AppHelper.pageSelectDefault(S, db, AppPager, sql));
                    AppHelper.appendText(HtmlOut, AppHelper.pagerTotalsHtml(S, AppPager, AppHelper.translate(S, "Total") + " " + AppHelper.translate(S, "Records"), AppHelper.formatCount(snRecord)));
                }
                if (rpMode == 2) {
                    AppHelper.appendText(HtmlOut, "<Totals   Name=\"Total Records\" Value=\"" + AppHelper.formatCount(snRecord) + "\"/>" + "</data>");
                }
                if (rpMode == 3) {
                    AppHelper.appendText(HtmlOut, "]," + "\"recordcount\":\"" + snRecord + "\" " + "}");
                }
                // In `headlessMode` the record-count line and CSV navigation are skipped, so the
                // output is the header row plus data rows.
                if (rpMode == 8 && !S.headlessMode) {
                    AppHelper.appendText(HtmlOut, "\n" + "RecordCount:," + snRecord + "\n");
                    AppHelper.appendText(HtmlOut, AppHelper.buildPageNavCsv(S, db, AppPager, sql));
                }

                break;
            // Modes 4 and 5 leave `HtmlOut` empty, and `writeOutput` is still called with that
            // empty body.
            case 4:
                break;
            case 5:
                break;
            case 0: // form HTML output
            default:
                String[] panelClasses = new String[0];
                AppHelper.appendFormHeader(HtmlOut, S, ReturnUrl, panelClasses);
                AppHelper.appendDateRangeNamed(HtmlOut, S, "Todo Date");
                String todoDisplay = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Todo")) ? AppHelper.getParamOrEmpty(request, "Todo") : "";
                AppHelper.appendTextInput(HtmlOut, S, "Todo", todoDisplay, AppHelper.translate(S, "Todo"));
                AppHelper.appendDoneDateRange(HtmlOut, S, "Done Date", "startDate2", "", "stopDate2", "", "");
                String commentDisplay = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Comment")) ? AppHelper.getParamOrEmpty(request, "Comment") : "";
                AppHelper.appendTextInput(HtmlOut, S, "Comment", commentDisplay, AppHelper.translate(S, "Comment"));
                AppHelper.appendPageFooter(HtmlOut, S, ReturnUrl, 4);
                break;
        }

        AppHelper.writeOutput(request, response, db, S, AppHelper.translate(S, "View Done Tasks"), HtmlOut, rpMode);
        return;
    }

    // A null value becomes an empty string; otherwise each backslash and each single quote is
    // doubled, so a\b'c becomes a\\b''c.
    private static String sqlText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page User_TodoViewDone";
    }
}
