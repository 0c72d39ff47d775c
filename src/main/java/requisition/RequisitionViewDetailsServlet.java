/*
 * Shows one requisition as an HTML table and handles the two forms the table embeds. A request
 * carrying save2 approves or cancels a pending row, and one carrying save3 appends to the
 * further-comments history. Both handlers check the CSRF token, load the row through
 * DefaultReport.requisitionSelect and need access 57 or 58 before writing. They run before the row
 * is read for display, so the table already reflects a change made in the same request. The
 * display query filters by ID, adds UserID without access 64, 57 or 58, and adds LocationID
 * without access 64 or 57.
 */
package requisition;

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

@WebServlet(name = "Fin_RequisitionViewDetails", urlPatterns = {"/Fin_RequisitionViewDetails", "/Fin_RequisitionViewDetails.jsp"})
public class RequisitionViewDetailsServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.setScriptName(request, response, db, session);
        // Users who hold only module 56 pass this gate but are limited to their own requisitions
        // by the UserID filter further down.
        AppHelper.checkModuleAccess(request, session, db, "64,56,57,58", true);
        String scriptName = AppHelper.getScriptName(request);

        StringBuilder reply = new StringBuilder();
        String query;

        int rpMode = AppHelper.getIntParam(request, "rpMode");

        // Only the approve/cancel form emits the hidden save2 field, so a plain page view skips
        // this block.
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "save2"))) {
            try {
                if (false) throw new SQLException();
                AppHelper.checkCsrfToken(request, db, session);
                String pID = AppHelper.getAttrString(request, "ID");
                String comment = AppHelper.getAttrString(request, "Comment");
                // Any Type other than "1" counts as a cancel, e.g. a missing Type gives "-1".
                String approve = "1".equals(AppHelper.getAttrString(request, "Type")) ? "1" : "-1";

                Map<String, String> filter = new HashMap<String, String>();

                filter.put("ID", pID);
                // As in the batch page, users without 57 or 64 can act only on requisitions at
                // their location.
                if (!session.isAccessAllowedCsv("57,64")) {
                    filter.put("LocationID", session.getLocationId() + "");
                }
                query = "SELECT " + DefaultReport.requisitionSelect(filter);

                ResultSetWrapper rs = db.query(query);

                rs.next();
                // A write needs access 57 or 58 and a pending status; otherwise nothing is updated
                // and no header is set, but refreshRows still runs.
                if (session.isAccessAllowedCsv("57,58") && rs.getInt("Status") == 0) {
                    // Status receives "1" or "-1", the codes the table below shows as Approved and
                    // Canceled.
                    db.executeUpdate("UPDATE `requisition` SET `Status` = '" + approve + "' ,"
                            + "`DateApproved` = UTC_TIMESTAMP() ,"
                            + "`ApprovedBy` = '" + session.getUserId() + "',"
                            + "`Comment` = '" + comment + "' "
                            + " where `requisition`.`ID` ='" + rs.getString("ID") + "'  ");
                    String approveLabel = "";
                    // approve holds only "1" or "-1", so the else branch always means a cancel.
                    if (AppHelper.equalsIgnoreCaseSafe(approve, "1")) {
                        approveLabel = "Approved";
                    } else {
                        approveLabel = "Cancled";
                    }
                    // The notification goes to the requisition owner's UserID from the loaded row,
                    // not to the acting user.
                    db.executeUpdate("insert into `notificationqueue`(`UserID`,`Message`)  VALUES "
                            + "('" + rs.getString("UserID") + "','Requisition with ID:" + pID + " has been " + approveLabel + ". Comment: " + comment + "')");
                    // The submission record and activity log are written only inside the access
                    // and status check, so a refused decision leaves no trace.
                    AppHelper.recordFormSubmission(request, db, session);
                    AppHelper.logActivity(request, session, db, AppHelper.translate(session, approveLabel)
                            + " " + AppHelper.translate(session, "Requisition")
                            + " " + AppHelper.translate(session, "with") + " ID:" + pID);
                    session.setHeaderBuffer("Requisition with id:" + pID + " " + approveLabel);
                }
                rs.refreshRows();

            } catch (SQLException ex) {
                AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, getServletInfo());
            } catch (Exception x) {
                session.setFooterBuffer(x.getMessage());
            }
        }

        // This is a separate if rather than an else, so a request carrying both save2 and save3
        // runs both handlers in order.
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "save3"))) {
            try {
                if (false) throw new SQLException();
                AppHelper.checkCsrfToken(request, db, session);
                String pID = AppHelper.getAttrString(request, "ID");

                String comment = AppHelper.getAttrString(request, "Comment");

                Map<String, String> filter = new HashMap<String, String>();

                filter.put("ID", pID);
                if (!session.isAccessAllowedCsv("57,64")) {
                    filter.put("LocationID", session.getLocationId() + "");
                }
                query = "SELECT " + DefaultReport.requisitionSelect(filter);

                ResultSetWrapper rs = db.query(query);

                rs.next();
                // Only access is checked, not status, so further comments can be added to approved
                // and canceled requisitions too.
                if (session.isAccessAllowedCsv("57,58")) {
                    // Uses the same "<br/> On <time> <label>ID: <user> Added: <comment>" entry as
                    // the batch page, with NULL treated as an empty string.
                    db.executeUpdate("UPDATE `requisition` SET  `CommentFurther` =concat(if(`CommentFurther` is Null ,'',`CommentFurther`),'<br/> On " + AppHelper.formatDateTimeLocal(session.timeZoneOffset) + " "
                            + "" + session.getUserLabel() + "ID: "
                            + "" + session.getUserId() + " Added: "
                            + "" + comment + "')"
                            + " where `requisition`.`ID` ='" + rs.getString("ID") + "'  ");
                    // The owner is notified with the pID taken from the request, while the UPDATE
                    // used the ID column of the loaded row.
                    db.executeUpdate("insert into `notificationqueue`(`UserID`,`Message`)  VALUES "
                            + "('" + rs.getString("UserID") + "','Further comments added to requisition with ID" + pID + ". Comment:" + comment + "')");
                    AppHelper.recordFormSubmission(request, db, session);
                    AppHelper.logActivity(request, session, db, AppHelper.translate(session, "Added")
                            + " " + AppHelper.translate(session, "further")
                            + " " + AppHelper.translate(session, "coments")
                            + " " + AppHelper.translate(session, "to")
                            + " " + AppHelper.translate(session, "requisition")
                            + " " + AppHelper.translate(session, "with") + " ID:" + pID);
                    session.setHeaderBuffer("Further comments added to requisition with id:" + pID);
                }
                rs.refreshRows();

            } catch (SQLException ex) {
                AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, getServletInfo());
            } catch (Exception x) {
                session.setFooterBuffer(x.getMessage());
            }
        }

        // The display ID comes from getIdParam, independent of the raw ID strings the handlers
        // read.
        String pID = AppHelper.getIdParam(request, "ID");

        Map<String, String> filter = new HashMap<String, String>();

        filter.put("ID", pID);
        // Users without 64, 57 or 58 see only the requisitions they wrote.
        if (!session.isAccessAllowedCsv("64,57,58")) {
            filter.put("UserID", session.getUserId() + "");
        }
        // Access 58 alone still limits the view to the user's location; only 64 or 57 lift that
        // limit.
        if (!session.isAccessAllowedCsv("64,57")) {
            filter.put("LocationID", session.getLocationId() + "");
        }

        query = "SELECT " + DefaultReport.requisitionSelect(filter);
        ResultSetWrapper rs = db.query(query);
        rs.next();

        {
            // The table is built only when the loaded row has a non-empty ID; otherwise the page
            // shows just the title and buffers.
            if (AppHelper.isNotNullString(rs.getString("ID"))) {
                AppHelper.appendString(reply, "<table class=\"table table-condensed table-striped\">"
                        + "     <tr><td>" + AppHelper.translate(session, "Requisition ID") + ": </td>"
                        + "<td>" + rs.getString("ID") + "</td>"
                        + "     </tr>" + "<tr>" + "<td>" + AppHelper.translate(session, "Status") + "</td>" + "<td>" + "\n");
                // Status 1 shows the approved icon, -1 the canceled icon, and every other value
                // the pending icon.
                if (rs.getInt("Status") == 1) {
                    AppHelper.appendString(reply, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
                } else if (rs.getInt("Status") == -1) {
                    AppHelper.appendString(reply, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
                } else {

                    AppHelper.appendString(reply, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");

                }
                AppHelper.appendString(reply, "\t </td>"
                        + "     </tr>"
                        + "<tr><td>" + AppHelper.translate(session, "Priority") + "</td>" + "<td>");
                // Priority 1 prints Low and 2 prints Medium; any other value, including 3, prints
                // High.
                if (rs.getInt("Priority") == 1) {

                    AppHelper.appendString(reply, "Low");
                } else if (rs.getInt("Priority") == 2) {

                    AppHelper.appendString(reply, "Medium");
                } else {
                    AppHelper.appendString(reply, "High");
                }
                // Requester, department and description are placed into the cell text as stored,
                // without the escapeHtml used for the comments.
                AppHelper.appendString(reply, "</td>"
                        + "     </tr>"
                        + "     <tr><td>" + AppHelper.translate(session, "Requester") + ": </td>"
                        + "<td>" + rs.getString("Requester") + "</td>"
                        + "     </tr>"
                        + "     <tr>"
                        + "<td>" + session.getDepartmentLabel() + ":</td>"
                        + "<td>" + rs.getString("Depts") + "</td>"
                        + "     </tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(session, "Written By") + "</td>"
                        + "<td>");
                // The writer appears as "id::full name", with the name looked up from the session
                // for the row's UserID.
                AppHelper.appendString(reply, rs.getString("UserID") + "::" + session.getUserFullName(rs.getInt("UserID")));
                // Amount is the rounded UnitPrice times Qty, formatted with two decimals: 12.5 and
                // 4 give 50 shown with two decimals, prefixed by the currency entity.
                AppHelper.appendString(reply, "</td>"
                        + "     </tr>"
                        + "     \n"
                        + "<tr><td>" + AppHelper.translate(session, "DateTime Registered") + "</td>"
                        + "<td>" + rs.getString("DateTime") + " "
                        + rs.getString("DateTime_") + "</td>"
                        + "     </tr>" + "<tr>"
                        + "<td>" + AppHelper.translate(session, "DeadLine") + "</td>"
                        + "<td>" + rs.getString("DeadLine") + "</td>"
                        + "     </tr>" + "<tr>"
                        + "<td>" + AppHelper.translate(session, "Description") + "</td>"
                        + "<td>" + rs.getString("Description") + "</td>"
                        + "     </tr>" + "<tr>"
                        + "<td>" + AppHelper.translate(session, "Qty") + "</td>"
                        + "<td>" + rs.getString("Qty") + "</td>"
                        + "     </tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(session, "UnitPrice") + "</td>"
                        + "<td>" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + rs.getString("UnitPrice") + "</td>"
                        + "     </tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(session, "Amount") + "</td>"
                        + "<td>" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + AppHelper.formatNumber(rs.getRoundedDouble("UnitPrice") * rs.getInt("Qty"), 2) + ""
                        + " \t\t\t\t </td>"
                        + "     </tr>"
                        + "<tr>"
                        + "<td>");
                // A pending row gets an empty label cell, but the DateApproved value is still
                // printed beside it.
                if (rs.getInt("Status") == -1) {
                    AppHelper.appendString(reply, "Date Canceled:");
                } else if (rs.getInt("Status") == 1) {

                    AppHelper.appendString(reply, "Date Approved:");
                }
                AppHelper.appendString(reply, "       </td><td>" + rs.getString("DateApproved") + "</td>"
                        + "     </tr>" + "<tr>" + "<td>");
                if (rs.getInt("Status") == -1) {

                    AppHelper.appendString(reply, "Canceled By:");
                } else if (rs.getInt("Status") == 1) {

                    AppHelper.appendString(reply, "Approved By:");
                }
                AppHelper.appendString(reply, "</td><td>");
                // The approver cell stays empty when ApprovedBy is blank, which is the case for
                // rows still pending.
                if (AppHelper.isNotBlank(rs.getString("ApprovedBy"))) {
                    AppHelper.appendString(reply, rs.getString("ApprovedBy") + "::" + session.getUserFullName(rs.getInt("ApprovedBy")));
                }
                AppHelper.appendString(reply, "</td>     </tr>"
                        + "<tr><td>" + AppHelper.translate(session, "Comment") + "</td>"
                        + "<td>" + "\n");
                // The decision form appears only to holders of 57 or 58 while the row is pending;
                // everyone else sees the stored comment escaped as text.
                if (session.isAccessAllowedCsv("57,58") && rs.getInt("Status") == 0) {

                    // The form has no action attribute, so the browser posts back to the current
                    // URL, where the hidden save2 routes it to the decision handler.
                    AppHelper.appendString(reply, "\t<form    method=\"post\" targetcontainer=\"1\" >   \t<input name=\"ID\" type=\"hidden\" value=\"" + rs.getString("ID") + "\" />"
                            + "       <input name=\"save2\" type=\"hidden\" value=\"1\" />");
                    AppHelper.hiddenFormFields(reply, scriptName, session);
                    AppHelper.appendCategoryPickerWithValue(reply, session, "Approve/Cancel", "<select name=\"Type\" class=\"form-control\">"
                            + "<option value=\"1\">" + AppHelper.translate(session, "Approve") + "</option>"
                            + "<option value=\"-1\">" + AppHelper.translate(session, "Cancel") + "</option>"
                            + "</select>");
                    // The 150-character limit is a browser attribute only; both handlers read
                    // Comment through getAttrString.
                    AppHelper.appendTextArea(reply, session, "Comment", "", AppHelper.translate(session, "Write your Comment"), null, true,
                            new String[]{"rows", "3", "maxlength", "150"});
                    AppHelper.appendString(reply, "<p class='pull-right'> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Submit\" /></p></form>\t\t   \n");
                } else {
                    AppHelper.appendString(reply, AppHelper.escapeHtml(rs.getString("Comment")));

                }
                AppHelper.appendString(reply, "</td>     </tr>"
                        + "<tr><td>" + AppHelper.translate(session, "Further Comments") + "</td>"
                        + "<td>" + "\n");
                // After escaping, each escaped <br/> is turned back into a real tag, so the
                // separators from the append statements render as line breaks while other markup
                // shows as text. A <br/> typed inside a comment is restored as well.
                AppHelper.appendString(reply, AppHelper.escapeHtml(rs.getString("CommentFurther")).replace("&lt;br/&gt;", "<br/>"));
                // The further-comment form depends only on access 57 or 58, so it appears for
                // decided requisitions too.
                if (session.isAccessAllowedCsv("57,58")) {
                    AppHelper.appendString(reply, "\t<hr/><form    method=\"post\" targetcontainer=\"1\" >   \t<input name=\"ID\" type=\"hidden\" value=\"" + rs.getString("ID") + "\" />"
                            + "       <input name=\"save3\" type=\"hidden\" value=\"1\" />");
                    AppHelper.hiddenFormFields(reply, scriptName, session);
                    AppHelper.appendTextArea(reply, session, "Comment", "", AppHelper.translate(session, "Write your Comment"), null, true,
                            new String[]{"rows", "3", "maxlength", "150"});
                    AppHelper.appendString(reply, "<p class='pull-right'> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Submit\" /></p>   \n</form>   \n\t\t   \n");
                }
                AppHelper.appendString(reply, "</td>     </tr>"
                        + "</table>");

            }
        }
        // refreshRows runs whether or not the table was built.
        rs.refreshRows();

        // writeOutput runs for every request, after any save2 or save3 handling has set the header
        // or footer buffer.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View Requisitions Details"), reply, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Fin_RequisitionViewDetails";
    }

}
