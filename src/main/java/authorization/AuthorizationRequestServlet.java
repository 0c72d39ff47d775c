/*
 * Gives client-side scripts a plain-text endpoint for authorization requests, chosen by the task
 * parameter. Task 0 stores a new `action_authorize` row from the uuid, type and base64 data
 * parameters. For type 544 it also sends a notification linking to the details page. Task 1
 * reports whether the current user's request with a given uuid and type has been approved. Replies
 * are written straight to the response writer with no-cache headers, not through writeOutput.
 */
package authorization;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import lombok.SneakyThrows;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;

@WebServlet(name = "AuthorizationRequest", urlPatterns = {"/AuthorizationRequest", "/AuthorizationRequest.jsp"})

public class AuthorizationRequestServlet extends BaseServlet {
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);

        AppHelper.setHtmlContentType(response);
        AppHelper.setNoCacheHeaders(response);

        PrintWriter out = response.getWriter();

        try {
            // Task 0 creates a request and task 1 checks its status. Any other value writes
            // nothing, leaving an empty response.
            int task = AppHelper.getIntParam(request, "task");
            switch (task) {
                case 0:
                    String actionUUId = AppHelper.getStringParam(request, "uuid");
                    int atype = AppHelper.getIntParam(request, "type");
                    String dataJSONb64 = AppHelper.getStringParam(request, "datajson_b64");

                    // The ID comes from the database sequence for this table, and both
                    // request-time columns get the same UTC_TIMESTAMP. The requester is always the
                    // session user, not a parameter.
                    String sql = "INSERT INTO `action_authorize` set `ID`=seq_next_val('action_authorize') ,`DateTimeRequest`=UTC_TIMESTAMP(),`DateTimeRequest_`=UTC_TIMESTAMP(),`ActionType` ='" + atype + "'"
                            + ",`ActionUUID`='" + actionUUId + "' "
                            + ",`RequesterID`='" + session.getUserId() + "' "
                            + ",`DataJSONb64`='" + dataJSONb64 + "'";

                    db.executeUpdate(sql);
                    // The new sequence value is what the notification link points at on the
                    // details page.
                    int lastId = db.getLastSequenceInsertId();
                    String linkurl = "AuthorizationRequestDetails.jsp?_durl=1&ID=" + lastId + "";
                    // Only type 544 triggers notification 43. Other types are stored and answered
                    // the same way, but nobody is notified.
                    switch (atype) {
                        case 544:
                            AppHelper.sendNotification(session, db, 43, AppHelper.translateText(session, "Credit") + " " + session.getInvoiceLabel() + " " + AppHelper.translateText(session, "Transaction") + " Authorization Request-ID:" + lastId, linkurl);
                            break;
                    }
                    AppHelper.writeText(out, "Authorization Requested");
                    break;
                case 1:
                    actionUUId = AppHelper.getStringParam(request, "uuid");
                    atype = AppHelper.getIntParam(request, "type");
                    // Filtering on RequesterID means a user can only poll their own requests.
                    sql = "SELECT `Status` FROM `action_authorize` where `ActionUUID`='" + actionUUId + "' and `RequesterID`='" + session.getUserId() + "' and `ActionType`=" + atype;
                    ResultSetWrapper rs = db.query(sql);

                    // Status 1 answers "1" and any other status "0"; with no matching row the body
                    // stays empty. Only the first row is read if several match.
                    if (rs.next()) {
                        if (rs.getInt("Status") == 1) {
                            AppHelper.writeText(out, "1");
                        } else {
                            AppHelper.writeText(out, "0");
                        }
                    }
                    rs.refreshRows();
                    break;
            }
        } catch (Exception e) {
            // Errors go to standard output, and the client gets whatever text was written before
            // the failure, possibly nothing.
            e.printStackTrace(System.out);
        }
    }

    // escapes backslashes and single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "AuthorizationRequest";
    }


}
