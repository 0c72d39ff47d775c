/*
 * Lists the memos the current user has sent, in a format chosen by rpMode: 1 is an HTML table, 2
 * is XML, 3 is JSON and 8 is CSV. Modes 4 and 5 add nothing, and any other mode draws the search
 * form. The list modes build one query on messagesent for the user's SenderID. It is optionally
 * narrowed by receiver and subject LIKE filters and, unless nodate is set, by a date range. The
 * query is then paged with the prefix and limit clause from createPager. Output is a
 * format-specific header, one entry per row, and a footer with paging and the row count.
 */
package app.mail;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryInfo;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "IMail_sent", urlPatterns = {"/IMail_sent", "/IMail_sent.jsp"})
public class SentMemosServlet extends BaseServlet {

    /**
     * View a page of sent memos.
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
            SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "46", true);
        // variables
        String qrystr = "";
        String CurrPage = AppHelper.getScriptName(request);
        StringBuilder Txt = new StringBuilder();
        int rp_mode = AppHelper.getRpMode(request, "rpMode");
        switch (rp_mode) {
            case 1:
            case 2:
            case 3:
            case 8: {
                // The date bounds are taken from the request and session but only used when nodate
                // is blank.
                String from_date = AppHelper.startDate(request, session);
                String to_date = AppHelper.stopDate(request, session);

                String ReceiverIDS2 = null, Subject2 = null;
                // A missing receiver or subject parameter becomes an empty string, so the
                // isNotBlank checks below leave that filter out.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ReceiverIDS"))) {
                    ReceiverIDS2 = AppHelper.getParamValue(request, "ReceiverIDS");
                } else {
                    ReceiverIDS2 = "";
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Subject"))) {
                    Subject2 = AppHelper.getParamValue(request, "Subject");
                } else {
                    Subject2 = "";
                }

                // The same QueryInfo and final query string are later passed to the
                // page-navigation builders of each format.
                QueryInfo queryInfo = AppHelper.createPager(request, session);
                qrystr = "SELECT " + queryInfo.getSelectPrefix() + "* FROM `messagesent` where `SenderID`=" + session.getUserId() + "";
                if (AppHelper.isNotBlank(ReceiverIDS2)) {
                    // This is a substring match on the stored list. For example, "12" matches
                    // "5,12,30" but also "120".
                    qrystr += " and  `ReceiverIDS` LIKE '%" + AppHelper.escapeSqlString(ReceiverIDS2) + "%'";
                }

                if (AppHelper.isNotBlank(Subject2)) {
                    qrystr += " and   `Subject` LIKE '%" + AppHelper.escapeSqlString(Subject2) + "%' ";
                }

                // The date filter applies only when nodate is absent or blank; the search form's
                // checkbox sends "1" to skip it.
                if (AppHelper.isBlank(AppHelper.getRequestValue(request, "nodate"))) {
                    qrystr += " and   `DateTime` BETWEEN '" + from_date + "' and '" + to_date + "'";
                }

                // The limit clause goes last so it follows every WHERE condition added above.
                qrystr += " " + queryInfo.limitClause;

                ResultSetWrapper rs = db.query(qrystr);
                // Row is the running count used for serial numbers, the JSON separator and the
                // totals.
                int row = 0, altcolor = 0;

                if (rp_mode == 1) {
                    // Opens the scrollable table and header cells; the rows follow in the loop.
                    AppHelper.appendString(Txt, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th  st=\"1\">"
                            + AppHelper.translate(session, "Receivers-ID") + "</th>"
                            + "<th  st=\"0\">" + AppHelper.translate(session, "Subject") + "</th>"
                            + "<th  class=\"aggdate\" st=\"4\">" + AppHelper.translate(session, "Date/Time") + "</th>"
                            + "</thead>"
                            + "<tbody>");
                }

                if (rp_mode == 2) {
                    // XML output opens a data element followed by the page-navigation markup.
                    AppHelper.appendString(Txt, "<data>" + AppHelper.buildPageNavXml(session, db, queryInfo, qrystr));
                }

                if (rp_mode == 3) {
                    // JSON output opens an object with status and navigation fields, then starts
                    // the records array.
                    AppHelper.appendString(Txt, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(session, db, queryInfo, qrystr) + ",\"records\":[");
                }

                if (rp_mode == 8) {
                    //header
                    AppHelper.appendString(Txt, "ID,ReceiverIDS,DateTime,Subject");
                    AppHelper.appendString(Txt, "\n");
                }
                while (rs.next()) {
                    if (altcolor == 1) {
                        altcolor = 0;
                    } else {
                        altcolor = 1;
                    }
                    // Incremented before any output, so the first record gets SN 1.
                    row++;
                    if (rp_mode == 1) {
                        // Receivers are cut to 50 characters. The subject appears twice: as plain
                        // text marked for print and as a link to the sent-details page for screen.
                        AppHelper.appendString(Txt, "<tr><td>"
                                + AppHelper.substringRange(rs.getString("ReceiverIDS"), 0, 50) + "</td>"
                                + "<td><span class=\"showonprint\">" + AppHelper.escapeHtml(rs.getString("Subject")) + "</span>"
                                + " <a class=\"hideonprint\" href=\"IMail_sentdetails.jsp?_durl=1&ID=" + rs.getString("ID") + "\" >"
                                + AppHelper.escapeHtml(rs.getString("Subject")) + "</a></td>"
                                + "<td>" + AppHelper.formatLocalDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + "</tr>");
                    }

                    if (rp_mode == 2) {
                        AppHelper.appendString(Txt, "<Result SN=\"" + row + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "ReceiverIDS=\"" + AppHelper.substringRange(rs.getString("ReceiverIDS"), 0, 50) + "\" "
                                + "DateTime=\"" + AppHelper.formatLocalDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "Subject=\"" + AppHelper.escapeAttribute(AppHelper.substringRange(rs.getString("Subject"), 0, 70)) + "\" "
                                + "/>\t");
                    }

                    if (rp_mode == 3) {
                        // A comma goes only before the second and later records: row 1 adds "",
                        // row 2 adds ",". This keeps the records array well formed.
                        AppHelper.appendString(Txt, ((row == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + row + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"ReceiverIDS\":\"" + AppHelper.substringRange(rs.getString("ReceiverIDS"), 0, 50) + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatLocalDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + ",\"Subject\":\"" + AppHelper.escapeJsString(AppHelper.substringRange(rs.getString("Subject"), 0, 70)) + "\" ");
                        AppHelper.appendString(Txt, "}");
                    }

                    if (rp_mode == 8) {
                        // Receivers and subject pass through csvField after truncation, while the
                        // ID and formatted date are written as they are.
                        AppHelper.appendString(Txt, rs.getString("ID") + ","
                                + AppHelper.csvField(AppHelper.substringRange(rs.getString("ReceiverIDS"), 0, 50)) + ","
                                + AppHelper.formatLocalDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + ","
                                + AppHelper.csvField(AppHelper.substringRange(rs.getString("Subject"), 0, 70)));
                        AppHelper.appendString(Txt, "\n");
                    }

                }

                if (rp_mode == 1) {
                    AppHelper.appendString(Txt, "</tbody></table></div>");
                    // Navigation and a total-records line follow the closed table; the count is
                    // rows on this page.
                    AppHelper.appendString(Txt, AppHelper.buildPageNavHtml(session, db, queryInfo, qrystr));
                    AppHelper.appendString(Txt, AppHelper.pagerTotalsHtml(session, queryInfo, AppHelper.translate(session, "Total") + " "
                            + AppHelper.translate(session, "Records"), AppHelper.formatCount(row)));
                }

                if (rp_mode == 2) {
                    // The XML totals element closes the data root.
                    AppHelper.appendString(Txt, "<Totals TotalMemos=\"" + AppHelper.formatCount(row) + " \"/>"
                            + "</data>");
                }

                if (rp_mode == 3) {
                    // Closes the records array and adds the raw row count as recordcount.
                    AppHelper.appendString(Txt, "],\"recordcount\":\"" + row + "\" "
                            + "}");
                }

                // The record count and CSV page navigation are written only outside headless mode.
                if (rp_mode == 8 && !session.headlessMode) {
                    AppHelper.appendString(Txt, "\nRecordCount:," + row + "\n" + "");
                    AppHelper.appendString(Txt, AppHelper.buildPageNavCsv(session, db, queryInfo, qrystr));
                }
                // Refreshed after the loop has consumed every row.
                rs.refreshRows();
                break;
            }
            case 4:
                break;
            case 5:
                break;
            default:
                // The search form adds inputs named ReceiverIDS and Subject, a date range and an
                // Ignore Date checkbox, which the list branch reads as its filters.
                AppHelper.writeSearchForm(Txt, session, CurrPage, new String[]{});
                AppHelper.appendHiddenInput(Txt, session, "ReceiverIDS", AppHelper.translate(session, "Receiver") + "-ID");
                AppHelper.appendHiddenInput(Txt, session, "Subject", AppHelper.translate(session, "Subject"));
                AppHelper.appendEmptyDateRange(Txt, session);
                AppHelper.appendCheckboxField(Txt, session, "nodate", "1", "", false, AppHelper.translate(session, "Ignore Date"), null, new String[]{});
                AppHelper.appendSearchBox(Txt, session, CurrPage, 4);
                break;
        }

        // create page
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View Sent Memos"), Txt, rp_mode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Matches the name given in the servlet annotation.
        return "IMail_sent";
    }
}
