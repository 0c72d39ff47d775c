/*
 * Searches the user's e-mail templates by name and returns the matches either as an HTML table or
 * as XML, paged through a QueryInfo from AppHelper.createPager. Any rpMode other than 1 to 5 shows
 * a search form with a Name field. Modes 1, 2 and 3 run the query: mode 1 writes the table
 * followed by a page selector and totals, mode 2 writes a data element with page navigation, one
 * Result element per row and a Totals element, and mode 3 runs the query but writes nothing. Modes
 * 4 and 5 output nothing.
 */
package app.mail;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.QueryInfo;
import app.web2.AppHelper;
import app.web2.WebUtils;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "User_MailTemplate_View", urlPatterns = {"/User_MailTemplate_View","/User_MailTemplate_View.jsp"})
public class MailTemplateViewServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector database, SessionSettings session) {
        AppHelper.checkSession(request, response, session, database);
        // Access to this page requires module 82.
        AppHelper.checkModuleAccess(request, session, database, "82", true);

        String scriptName = AppHelper.getScriptName(request);
        String rowClass = "";
        StringBuilder finalOut = new StringBuilder();
        int pageMode = WebUtils.getIntParam(request, "rpMode");

        switch (pageMode) {
            case 1:
            case 2:
            case 3: {
                // mode 1 renders an HTML table, mode 2 an XML result list
                String param = null;

                // A missing Name parameter becomes an empty string, which skips the name filter
                // below.
                String Name = WebUtils.isNotNullString(WebUtils.getRequestValue(request, "Name")) ? WebUtils.getRawParam(request, "Name") : "";

                // The pager supplies both the select hints and the limit clause used in the query.
                QueryInfo qinfo = AppHelper.createPager(request, session);

                // Only templates owned by the session user are selected; the pager's hints go
                // right after SELECT.
                String qString = "SELECT " + qinfo.getSelectHints() + "* FROM "
                        + "`mailtemplate`"
                        + " where `SenderID`=" + session.getUserId() + "";
                // The LIKE pattern wraps the escaped text in % on both sides, so "inv" matches any
                // name containing "inv".
                if (WebUtils.isNotBlank(Name)) {
                    qString += " and   `Name` LIKE '%" + escapeSql(Name) + "%' ";
                }
                // The limit clause goes last, after the optional name filter.
                qString += " " + qinfo.limitClause;

                ResultSetWrapper result = database.query(qString);

                // count holds only the rows on the returned page, because the query carries the
                // limit clause; it feeds the serial numbers and totals.
                int count = 0;
                int curClass = 0;

                if (pageMode == 1) {
                    WebUtils.appendString(finalOut,
                            "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                    + "<thead><tr><th st=\"1\">ID</th><th st=\"0\">" + AppHelper.translate(session, "Name") + "</th><th class=\"aggdate\" st=\"4\">" + AppHelper.translate(session, "Date/Time") + "</th><th st=\"0\"></th></tr></thead><tbody>");
                }
                if (pageMode == 2) {
                    // Page navigation XML is built from the pager and the same query string used
                    // for the rows.
                    WebUtils.appendString(finalOut, "<data>" + AppHelper.buildPageNavXml(session, database, qinfo, qString));
                }

                while (result.next()) {
                    if (curClass == 1) {
                        curClass = 0;
                    } else {
                        curClass = 1;
                    }
                    count++;
                    if (pageMode == 1) {
                        // Each row links to the details and edit pages by ID and offers a send
                        // link that passes TID and the name as Subject to User_Mail.jsp; the date
                        // is formatted for the session's time zone and date format.
                        WebUtils.appendString(finalOut, "<tr><td>" + result.getString("ID") + "<a href=\"User_MailTemplate_Details.jsp?_durl=1&ID="
                                + result.getString("ID") + "\" " + " title=\""
                                + AppHelper.translate(session, "Details of") + " "
                                + AppHelper.translate(session, "Template") + " with ID:"
                                + result.getString("ID") + "\">" + "<i class=\"taskicon fa fa-info-circle\"/>"
                                + "</a>" + "<a href=\"User_MailTemplate_Edit.jsp?_durl=1&ID=" + result.getString("ID") + "\" "
                                + " title=\"" + AppHelper.translate(session, "Edit") + " "
                                + AppHelper.translate(session, "Template") + " with ID:"
                                + result.getString("ID") + "\">"
                                + "<i class=\"taskicon fa fa-pencil\"/>" + "</a>" + "</td>"
                                + "<td>" + (result.getString("Name"))
                                + "</td>"
                                + "<td>"
                                + WebUtils.formatDatePatternValue(session.timeZoneOffset, session.getDateFormat(), result.getString("DateTime")) + "</td>"
                                + "<td>"
                                + "<a href=\"User_Mail.jsp?TID=" + result.getString("ID")
                                + "&Subject=" + result.getString("Name") + "\" " + " title=\""
                                + AppHelper.translate(session, "Send EMail using") + " "
                                + AppHelper.translate(session, "Template") + " with ID:"
                                + result.getString("ID") + "\">" + "Send Email using this" + "</a>"
                                + "</td>" + "</tr>");
                    }
                    if (pageMode == 2) {
                        // SN is the running row count on this page, starting at 1.
                        WebUtils.appendString(finalOut, "<Result SN=\"" + count + "\" "
                                + "\t\t\t\t\tID=\"" + result.getString("ID") + "\" "
                                + "\t\t\t\t\tDateTime=\"" + WebUtils.formatDatePatternValue(session.timeZoneOffset, session.getDateFormat(), result.getString("DateTime")) + "\" "
                                + "\t\t\t\t\tName=\"" + WebUtils.substringRange(result.getString("Name"), 0, 70) + "\" "
                                + "\t\t\t\t\t\n"
                                + "\t\t\t\t/>\t");
                    }
                }

                if (pageMode == 1) {
                    WebUtils.appendString(finalOut, "</tbody></table></div>");
                    // The page selector and the totals line follow the table, both built from the
                    // same pager.
                    WebUtils.appendString(finalOut, AppHelper.pageSelectDefault(session, database, qinfo, qString));
                    // The row count is formatted with formatMoney before display.
                    WebUtils.appendString(finalOut, AppHelper.pagerTotalsHtml(session, qinfo, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), WebUtils.formatMoney((double) count)));
                }
                if (pageMode == 2) {
                    // The Totals element closes the data element opened before the rows; its value
                    // ends with a space inside the quotes.
                    WebUtils.appendString(finalOut, "<Totals TotalTemps=\"" + WebUtils.formatMoney((double) count) + " \"/>"
                            + "</data>");
                }
                // Called once every row has been read.
                result.refreshRows();
                break;
            }
            case 4:
            case 5:
                break;
            default:
                // No extra hidden fields are passed to the search form.
                AppHelper.dataSearchFormOpen(finalOut, session, scriptName, new String[0]);

                // The field is prefilled with the last searched name when the request carries one.
                AppHelper.appendTextInput(finalOut, session, "Name", WebUtils.isNotNullString(WebUtils.getRequestValue(request, "Name")) ? WebUtils.getRawParam(request, "Name") : "", AppHelper.translate(session, "Template Name"));
                WebUtils.dataSearchBox(finalOut, session, scriptName);
                break;
        }

        AppHelper.writeOutput(request, response, database, session, AppHelper.translate(session, "View E-Mail Templates"), finalOut, pageMode
        );
    }

    // Escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        // Doubles backslashes and single quotes so the name filter stays inside its quoted LIKE
        // pattern; O'Neil becomes O''Neil.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "IMail_sent";
    }
}
