/*
 * Applies one decision to a comma-separated batch of requisitions after a CSRF check. With Type 1
 * or -1, each pending row gets that status, the approver and the comment, its owner is queued a
 * notification, and the action is logged. With any other Type, the comment is appended to each
 * pending row's further-comments history instead. Rows come from DefaultReport.requisitionSelect
 * with an IDs filter, limited to the user's location unless the session has access 57 or 64. The
 * outcome text goes to the session header buffer, errors go to the footer, and writeOutput renders
 * the page.
 */
package requisition;

import app.error.ConnectionException;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Fin_RequisitionBatchUpdate", urlPatterns = {"/Fin_RequisitionBatchUpdate", "/Fin_RequisitionBatchUpdate.jsp"})
public class RequisitionBatchUpdateServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.setScriptName(request, response, db, session);
        AppHelper.checkModuleAccess(request, session, db, "57,58", true);
        AppHelper.getScriptName(request);

        StringBuilder reply = new StringBuilder();
        String query;

        int rpMode = AppHelper.getIntParam(request, "rpMode");

        // Only rpMode 4 and 5 do any work; every other mode goes straight to writeOutput with an
        // empty reply.
        switch (rpMode) {
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();
                    // The token is checked before any parameter is read, so no row is touched when
                    // this call throws.
                    AppHelper.checkCsrfToken(request, db, session);
                    String requisIDs = AppHelper.getAttrString(request, "RequisitionIDS");

                    // One replace pass collapses doubled commas, then leading and trailing commas
                    // are trimmed: ",12,,15," becomes "12,15", while "12,,,15" still becomes
                    // "12,,15".
                    requisIDs = AppHelper.trimChar(requisIDs.replace(",,", ","), ',');
                    // An empty list stops here; the ConnectionException message reaches the footer
                    // through the generic catch below.
                    if (AppHelper.isBlank(requisIDs)) {
                        throw new ConnectionException("No Requisition was specified");
                    }

                    String comment = AppHelper.getAttrString(request, "Comment");
                    // Type selects the mode: 1 approves, -1 cancels, and any other value becomes
                    // 0, meaning comment only.
                    int approve = AppHelper.parseIntStripped(AppHelper.getAttrString(request, "Type"));
                    if (approve != 1 && approve != -1) {
                        approve = 0;
                    }

                    Map<String, String> filter = new HashMap<String, String>();

                    filter.put("IDs", requisIDs);
                    // Without access 57 or 64 the user reaches only requisitions at their own
                    // location.
                    if (!session.isAccessAllowedCsv("57,64")) {
                        filter.put("LocationID", session.getLocationId() + "");
                    }
                    query = "SELECT " + DefaultReport.requisitionSelect(filter);
                    // The label feeds the notification text, the activity log and the header, and
                    // it stays empty in comment-only mode.
                    String approveLabel = "";
                    if (approve == 1) {
                        approveLabel = "Approved";
                    } else if (approve == -1) {
                        approveLabel = "Cancled";
                    }
                    ResultSetWrapper rs = db.query(query);
                    while (rs.next()) {
                        // Only pending rows (Status 0) change; already decided IDs in the list are
                        // skipped, and the header message below is set either way.
                        if (rs.getInt("Status") == 0) {
                            if (approve != 0) {
                                // Status takes the decision value directly, so 1 and -1 are the
                                // same codes the details page reads as Approved and Canceled.
                                db.executeUpdate("UPDATE `requisition` SET `Status` = '" + approve + "' ,"
                                        + "`DateApproved` = UTC_TIMESTAMP() ,"
                                        + "`ApprovedBy` = '" + session.getUserId() + "',"
                                        + "`Comment` = '" + comment + "' "
                                        + " where `requisition`.`ID` ='" + rs.getString("ID") + "'  ");

                                db.executeUpdate("insert into `notificationqueue`(`UserID`,`Message`)  VALUES "
                                        + "('" + rs.getString("UserID") + "','Requisition with ID:" + rs.getString("ID") + " has been " + approveLabel + ". Comment: " + comment + "')");
                                AppHelper.logActivity(request, session, db, AppHelper.translate(session, approveLabel)
                                        + " " + AppHelper.translate(session, "Requisition")
                                        + " " + AppHelper.translate(session, "with") + " ID:" + rs.getString("ID"));
                            } else {
                                // Appends a "<br/> On <local time> <label>ID: <user> Added:
                                // <comment>" entry; the IF turns a NULL column into an empty
                                // string, so CONCAT does not return NULL on the first comment.
                                db.executeUpdate("UPDATE `requisition` SET  `CommentFurther` =concat(if(`CommentFurther` is Null ,'',`CommentFurther`),'<br/> On " + AppHelper.formatDateTimeLocal(session.timeZoneOffset) + " "
                                        + "" + session.getUserLabel() + "ID: "
                                        + "" + session.getUserId() + " Added: "
                                        + "" + comment + "')"
                                        + " where `requisition`.`ID` ='" + rs.getString("ID") + "'  ");
                                db.executeUpdate("insert into `notificationqueue`(`UserID`,`Message`)  VALUES "
                                        + "('" + rs.getString("UserID") + "','Further comments added to requisition with ID" + rs.getString("ID") + ". Comment:" + comment + "')");
                            }
                        }

                    }
                    rs.refreshRows();
                    // The header depends only on the mode, not on how many rows matched.
                    if (approve != 0) {
                        session.setHeaderBuffer(AppHelper.translate(session, "Specified") + " " + AppHelper.translate(session, "Requisition") + " " + AppHelper.translate(session, "updated") + " " + AppHelper.translate(session, "to") + ": " + AppHelper.translate(session, approveLabel));
                    } else {
                        session.setHeaderBuffer("Further comments added to the specified requisitions");
                    }
                    // Any exception earlier in the try skips the submission record.
                    AppHelper.recordFormSubmission(request, db, session);

                } catch (SQLException ex) {
                    // SQL failures are logged with the last executed query and the name returned
                    // by getServletInfo.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, getServletInfo());

                } catch (Exception x) {
                    session.setFooterBuffer(x.getMessage());
                }
                break;

        }

        // This servlet never fills reply, so the page carries only the header and footer messages.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, ""), reply, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Fin_RequisitionBatchUpdate";
    }

}
