/*
 * Shows one row of `action_authorize` and lets a permitted user approve it. When the form field
 * save2 is present, the record is loaded first. It is set to approved only if the session may act
 * on its ActionType and its Status is still 0, and the approval is logged. The record is then read
 * again by ID and rendered as a table. A pending record the user may act on gets a form that posts
 * back its ID with save2=1, so approving reloads this same page. The stored request data is base64
 * text that the browser decodes and draws as a table.
 */
package authorization;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import lombok.SneakyThrows;

@WebServlet(name = "AuthorizationRequestDetails", urlPatterns = {"/AuthorizationRequestDetails", "/AuthorizationRequestDetails.jsp"})

public class AuthorizationRequestDetailsServlet extends BaseServlet {
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);

        // Module number checked at 99; the list page uses the same number.
        int moduleId = 543;
        AppHelper.checkModuleAccess(request, session, db, "" + moduleId + "", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder output = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");


        // Set only by the hidden field written at 183, so a plain page load skips the approval
        // block.
        String save = AppHelper.getFormValue(request, "save2");
        if (AppHelper.isPresent(save)) {
            try {
                if (false) throw new SQLException();
                String recordId = AppHelper.getIdParam(request, "ID");
                String sql = "select * from `action_authorize` where `ID`='" + recordId + "'";
                ResultSetWrapper rs = db.query(sql);
                rs.next();
                // Both tests must pass: the user needs rights for this request's action type, and
                // the request must still be pending. An already approved record is left untouched,
                // so a repeated post does not overwrite ApprovedBy or DateApproved.
                if (session.isAccessAllowed(rs.getInt("ActionType")) && rs.getInt("Status") == 0) {

                    // The approval time comes from the database clock in UTC, and the approver is
                    // the current session user.
                    sql = "UPDATE `action_authorize` SET `Status` = 1 "
                            + ",`DateApproved` = UTC_TIMESTAMP() "
                            + ",`ApprovedBy` = '" + session.getUserId() + "' "
                            + " where `ID` ='" + rs.getString("ID") + "'  ";
                    db.executeUpdate(sql);

                    AppHelper.logActivity(request, session, db, AppHelper.translateText(session, "Authorized") + " " + AppHelper.translateText(session, "Authorization Request") + " " + AppHelper.translateText(session, "with") + " ID:" + recordId);
                    session.setHeaderBuffer("Request with ID:" + recordId + " Authorized");
                }
                rs.refreshRows();
            } catch (SQLException sqle) {
                // SQL errors are logged with the last query and this servlet's name, and any other
                // failure's message goes to the footer buffer. In both cases the page still
                // renders below.
                AppHelper.logSqlErrorWith(db.getLastQuery(), sqle, session, getServletInfo());
            } catch (Exception e) {
                session.setFooterBuffer(e.getMessage());
            }
        }

        // The ID is read again here and escaped by escapeSql, so the page shows the record whether
        // or not an approval was attempted.
        String recordId = AppHelper.getParamValue(request, "ID");
        String sql = "select * from `action_authorize` where `ID`='" + escapeSql(recordId) + "'";


        ResultSetWrapper rs = db.query(sql);
        // With no matching row the page is not built; the exception leaves renderPage, which
        // @SneakyThrows allows without a throws clause.
        if (!rs.next()) {
            rs.refreshRows();
            throw new ConnectionException("Record not Found");
        }
        AppHelper.appendText(output, "<table class=\"table table-condensed table-striped\" >       \t\n"
                + "<tr><td>" + AppHelper.translate(session, "Request ID") + ": </td><td><span >   " + rs.getString("ID") + "</span>");
        // The date and the extra DateTimeRequest_ column are joined with a space and formatted
        // together in the user's time zone and date format.
        AppHelper.appendText(output, "</td></tr>    \n    \n"
                + "<tr><td>" + AppHelper.translate(session, "Date of Request") + ": </td><td><span >   " + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTimeRequest") + " " + rs.getString("DateTimeRequest_")) + "</span></td>"
                + "    </tr>    \n"
                + "   \n"
                + "     <tr>"
                + "       <td>Request Type:\n"
                + "       </td>"
                + "       <td>"
                + "<span >  ");
        // Only ActionType 544 has a label, built from the session's invoice label; any other type
        // leaves this cell empty.
        switch (rs.getInt("ActionType")) {
            case 544:
                AppHelper.appendText(output, AppHelper.translateText(session, "Credit") + " " + session.getInvoiceLabel() + "  Authorization");
                break;
        }
        AppHelper.appendText(output, "</span>   \n"
                + "       </td>     </tr>    <tr><td>Request UUID:\n"
                + "</td><td><span >" + AppHelper.escapeHtml(rs.getString("ActionUUID")) + "</span>"
                + "</td>"
                + "</tr>     \n"
                + "    \t      \n"
                + "<tr>"
                + "<td>Requested By:\n"
                + "</td>"
                + "<td><span > \n");
        AppHelper.appendText(output, rs.getString("RequesterID") + "::" + session.getUserFullName(rs.getInt("RequesterID")));
        AppHelper.appendText(output, "</span> \n"
                + "</td>    </tr>");
        AppHelper.appendText(output, "<tr><td>" + AppHelper.translate(session, "Status") + ": </td> <td>" + (rs.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>" : "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>") + "</td> </tr>");
        // Approved records show the approver and time instead of the form. An ApprovedBy of 0 or
        // less leaves the approver cell blank.
        if (rs.getInt("Status") == 1) {
            AppHelper.appendText(output, "<tr><td>" + AppHelper.translate(session, "Authorized By") + ": </td> <td>" + (rs.getInt("ApprovedBy") > 0 ? rs.getString("ApprovedBy") + "::" + session.getUserFullName(rs.getInt("ApprovedBy")) : "") + "</td> </tr>"
                    + "<tr>"
                    + "<td>" + AppHelper.translate(session, "Date/Time Authorized") + ": </td>"
                    + "<td><span >   " + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateApproved")) + "</span>"
                    + "</td> </tr> ");
        } else {
            AppHelper.appendText(output, "<tr><td>" + AppHelper.translate(session, "Authorize") + ": </td><td>\n");
            // Users without rights for this action type see an empty Authorize cell and no form.
            if (session.isAccessAllowed(rs.getInt("ActionType"))) {
                AppHelper.appendText(output, "\t<form    method=\"post\" targetcontainer=\"1\" >");
                AppHelper.writeHiddenFields(output, scriptName, session);
                AppHelper.appendText(output, "  \t<input name=\"ID\" type=\"hidden\" value=\"" + rs.getString("ID") + "\" />"
                        + "<input name=\"save2\" type=\"hidden\" value=\"1\" />"
                        + "    \n");
                AppHelper.appendText(output, "<p> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Authorize\" /></p></form>\t\t   \n");
            }
            AppHelper.appendText(output, "\t</td> </tr>");
        }
        // The browser runs atob, then decodeURIComponent, then JSON.parse, so DataJSONb64 must
        // hold base64 of URI-encoded JSON text. A value that fails any step leaves the div empty.
        AppHelper.appendText(output, "</table> \n"
                + "<h3 class=\"underline\">Request Data/Description</h3>"
                + "<div id='" + scriptName + "jsondatahtml'></div>"
        + "<script> document.getElementById('"+scriptName+"jsondatahtml').appendChild(new pU.jsonToHtmlTable().buildHtmlForJson(JSON.parse(decodeURIComponent(atob('"+ AppHelper.escapeJsString(rs.getString("DataJSONb64"))+"')))));</script>");
        rs.refreshRows();
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Authorization Request Details"), output, rpMode);
    }

    // escapes backslashes and single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // This name is also passed to logSqlErrorWith at 126.
    @Override
    public String getServletInfo() {
        return "AuthorizationRequestDetails";
    }

}
