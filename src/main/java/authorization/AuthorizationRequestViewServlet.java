/*
 * Searches and exports `action_authorize` records. With rpMode 0 it draws a search form with date
 * filters and an ID box. Modes 1, 2, 3 and 8 run the filtered query and write the rows as an HTML
 * table, XML-style elements, a JSON object or comma-separated text. One loop writes each row in
 * the chosen format, and per-mode header and footer blocks frame it. Modes 4 and 5 produce no
 * body. In every mode the result goes to AppHelper.writeOutput with the mode, after the session
 * and module 543 access checks.
 */
package authorization;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "AuthorizationRequest_View", urlPatterns = {"/AuthorizationRequest_View", "/AuthorizationRequest_View.jsp"})
public class AuthorizationRequestViewServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        int moduleId = 543;
        AppHelper.checkModuleAccess(request, session, db, "" + moduleId + "", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder output = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 0:
            default:
                // Search form posted back to this script; its fields feed the filters read in the
                // result modes below.
                AppHelper.writeSearchHeader(output, session, scriptName);
                AppHelper.appendDateFilters(request, output, session);
                AppHelper.appendTextInput(output, session, "ID", "", AppHelper.translate(session, "ID"));
                AppHelper.appendSearchFooter(output, session, scriptName, 4);
                break;
            case 1:
            case 2:
            case 3:
            case 8:
                // Start and stop of the search range, as produced by the helper from the request
                // and session.
                String datetimefrom_ = AppHelper.startDate(request, session);
                String datetimeto_ = AppHelper.stopDate(request, session);
                String whereclause = null;
                String recordId = "";
                // The ID filter applies only when the form value is present. Otherwise recordId
                // stays empty and the isNotBlankText test at 336 skips it.
                if (AppHelper.isPresent(AppHelper.getFormValue(request, "ID"))) {
                    recordId = AppHelper.getParamValue(request, "ID");
                }
                // "where 1" is always true, so each optional filter can be appended with a leading
                // "and".
                String sql = "select *  from `action_authorize` where 1 ";
                if (AppHelper.isNotBlankText(recordId)) {
                    sql += " and `ID`='" + escapeSql(recordId) + "'";
                }
                // The range is added only when the start is non-blank; the stop value is then used
                // as the upper bound, and BETWEEN includes both ends.
                if (AppHelper.isNotBlankText(datetimefrom_)) {
                    sql += " and `DateTimeRequest` BETWEEN '" + datetimefrom_ + "' AND '" + datetimeto_ + "'";
                }


                ResultSetWrapper rs = db.query(sql);

                // row counts written records from 1. It numbers the XML and JSON entries, drives
                // the JSON comma rule and gives the totals.
                int tick = 0, row = 0;
                if (rpMode == 1) {
                    AppHelper.appendText(output, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th><th st=\"0\">Status</th><th st=\"4\">Date of Request</th>    \n"
                            + "<th  st=\"0\">Type</th>"
                            + "<th  st=\"0\"> Request By</th>"
                            + "<th  st=\"0\"> Authorized By</th>"
                            + "<th  st=\"4\"> Date/Time Authorized</th>"
                            + "</tr></thead><tbody>");
                }
                if (rpMode == 2) {
                    AppHelper.appendText(output, "<data>");
                }
                if (rpMode == 3) {
                    AppHelper.appendText(output, "{\"status\":\"1\",\"records\":[");
                }
                // CSV header with eight columns in the same order as each data line written at
                // 423.
                if (rpMode == 8) {
                    AppHelper.appendText(output, "ID" + "," + "Status" + "," + "DateTimeRequest" + "," + "DateTimeRequest_" + "," + "ActionType" + "," + "RequesterID" + "," + "ApprovedBy" + "," + "DateApproved");
                    AppHelper.appendText(output, "\n");
                }
                while (rs.next()) {
                    if (tick == 1) {
                        tick = 0;
                    } else {
                        tick = 1;
                    }

                    row++;
                    if (rpMode == 1) {
                        // The details link uses the record ID; the Status icon shows green for 1
                        // and pending for anything else.
                        AppHelper.appendText(output, "<tr><td>" + rs.getString("ID") + "<a href=\"AuthorizationRequestDetails.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                + " title=\"Authorization Request with ID:" + rs.getString("ID") + "\" "
                                + "            ><i class=\"taskicon fa fa-info-circle\"/></a>"
                                + "</td>"
                                + "<td>" + (rs.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"Approved\"/>" : "<i class=\"taskicon pending fa fa-exclamation-triangle\"  alt=\"Pending\"/>") + "</td>\t\n"
                                + "<td>" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTimeRequest") + " " + rs.getString("DateTimeRequest_")) + "</td>"
                                + "<td>" + "");
                        // As on the details page, only ActionType 544 gets a label, and other
                        // types leave the cell empty.
                        switch (rs.getInt("ActionType")) {
                            case 544:
                                AppHelper.appendText(output, AppHelper.translateText(session, "Credit") + " " + session.getInvoiceLabel() + "  Authorization");
                                break;
                        }
                        AppHelper.appendText(output, "</td>\t\n"
                                + "<td>" + rs.getString("RequesterID") + "</td>"
                                + "<td>" + rs.getString("ApprovedBy") + "</td>"
                                + "<td>" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateApproved")) + "</td>"
                                + "</tr>");


                    }
                    if (rpMode == 2) {
                        // SN is the running row number, so the first element has SN="1".
                        AppHelper.appendText(output, "<Result SN=\"" + row + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "Status=\"" + rs.getString("Status") + "\" "
                                + "DateTimeRequest=\"" + rs.getString("DateTimeRequest") + "\" "
                                + "DateTimeRequest_=\"" + rs.getString("DateTimeRequest_") + "\" "
                                + "ActionType=\"" + rs.getString("ActionType") + "\" "
                                + "RequesterID=\"" + rs.getString("RequesterID") + "\" "
                                + "ApprovedBy=\"" + rs.getString("ApprovedBy") + "\" "
                                + "DateApproved=\"" + rs.getString("DateApproved") + "\" "
                                + " />\t");
                    }
                    if (rpMode == 3) {
                        // A comma precedes every record but the first, keeping the array valid.
                        // For example, three rows give {..},{..},{..}. Every value is written as a
                        // quoted string.
                        AppHelper.appendText(output, (row == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + row + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"Status\":\"" + rs.getString("Status") + "\" "
                                + ",\"DateTimeRequest\":\"" + rs.getString("DateTimeRequest") + "\" "
                                + ",\"DateTimeRequest_\":\"" + rs.getString("DateTimeRequest_") + "\" "
                                + ",\"ActionType\":\"" + rs.getString("ActionType") + "\" "
                                + ",\"RequesterID\":\"" + rs.getString("RequesterID") + "\" "
                                + ",\"ApprovedBy\":\"" + rs.getString("ApprovedBy") + "\" "
                                + ",\"DateApproved\":\"" + rs.getString("DateApproved") + "\" ");
                        if (rpMode == 3) {
                            AppHelper.appendText(output, "}");
                        }
                    }
                    if (rpMode == 8) {
                        AppHelper.appendText(output, rs.getString("ID") + "," + rs.getString("Status") + "," + rs.getString("DateTimeRequest") + "," + rs.getString("DateTimeRequest_") + "," + rs.getString("ActionType") + "," + rs.getString("RequesterID") + "," + rs.getString("ApprovedBy") + "," + rs.getString("DateApproved"));
                        if (rpMode == 8) {
                            AppHelper.appendText(output, "\n");
                        }
                    }

                }
                // Called once the loop has consumed every row, before the footers are written.
                rs.refreshRows();
                if (rpMode == 1) {
                    AppHelper.appendText(output, "</tbody></table></div>");
                    // For example, five matching rows give a Total Records line showing 5.
                    AppHelper.appendText(output, AppHelper.totalsHtml(session, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), AppHelper.formatCount((double) row)));
                }
                if (rpMode == 2) {
                    AppHelper.appendText(output, "</data>");
                }
                if (rpMode == 3) {
                    // Closes the records array and adds the count as a string, such as
                    // "recordcount":"0" when nothing matched.
                    AppHelper.appendText(output, "],\"recordcount\":\"" + row + "\" " + "}");
                }
                if (rpMode == 8) {
                    // Headless callers get only the header and data lines, without the RecordCount
                    // trailer.
                    if (!session.headlessMode) {
                        AppHelper.appendText(output, "\nRecordCount:,"
                                + row + "\n");
                    }
                }

                break;
            // These modes fall through to writeOutput with an empty body.
            case 4:
            case 5:
                break;
        }
        // The mode is passed on so writeOutput can deliver the text in the format each branch
        // built.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View Authorization Requests"), output, rpMode);
    }

    // escapes backslashes and single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "AuthorizationRequest_View";
    }


}
