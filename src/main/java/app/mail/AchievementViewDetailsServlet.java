/*
 * Shows one achievement log entry and, for users with permission 178, lets them append a comment
 * that is also queued as a notification to the entry's author. Access needs module 176 or 177.
 * When the request carries save2, the comment path runs first: it checks the CSRF token, wraps the
 * comment with a timestamp and the commenter's label and ID, looks up the entry (limited to the
 * session location unless permission 35 is held), appends to Comments and inserts a
 * notificationqueue row. The page then loads the entry through DefaultReport.achievementsSelect
 * with ID, user and location filters, so the display already includes a comment saved in the same
 * request.
 */
package app.mail;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Achievement_ViewDetails", urlPatterns = {"/Achievement_ViewDetails", "/Achievement_ViewDetails.jsp"})
public class AchievementViewDetailsServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess2(request, settings, db, "176,177", true);

        String scriptName = AppHelper.getScriptName(request);
        String processingError = "";
        StringBuilder dynamicBuffer = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        // save2 comes from the hidden field in the comment form below; any non-null value starts
        // the save path.
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "save2"))) {
            try {
                // Keeps the SQLException catch legal whether or not the calls in this block
                // declare that checked exception.
                if (false) throw new SQLException();
                // Test CSRF
                AppHelper.checkCsrfToken(request, db, settings);
                String ID = AppHelper.getStringValue(request, "ID");
                String idValue = AppHelper.escapeForSql(ID);

                String Comment = AppHelper.getTextValue(request, "Comment");
                // For a comment "ok" by user 7 this yields "<br/><br/> On <now>
                // <label>ID:7Commented:<br/>ok", which is escaped once and used for both the
                // update and the notification text.
                String comment2 = "<br/><br/> On " + AppHelper.formatNowInZone(settings.timeZoneOffset) + " " + settings.getUserLabel() + "ID:" + settings.getUserId() + "Commented:<br/>" + Comment;
                Comment = AppHelper.escapeForSql(comment2);

                String sql2 = "SELECT * FROM `achievements` "
                        + "where  ID='" + idValue + "'";
                // Without permission 35 the lookup also has to match the session location, so
                // entries from other locations are not found.
                if (!settings.hasPermission(35)) {
                    sql2 += " and   `LocationID` = '" + settings.getLocationId() + "' ";
                }

                ResultSetWrapper rs2 = db.query(sql2);
                // Only the first matching row is used; its stored ID and UserID, not the raw
                // request value, target the update and pick the notification recipient.
                rs2.next();

                // The CSRF check and lookup run for anyone, but only permission 178 writes;
                // without it nothing is saved and no message is added.
                if (settings.hasPermission(178)) {
                    // In MySQL, CONCAT returns NULL if any argument is NULL, so the IF turns an
                    // empty Comments column into '' before a space and the new comment are
                    // appended.
                    String sq3 = "UPDATE `achievements` SET `Comments` =concat(if(`Comments` is Null ,'',`Comments`),' "
                            + Comment + "')"
                            + " where `ID` ='" + rs2.getString("ID") + "'  ";
                    db.executeUpdate(sq3);
                    // Stored as the notification's DetailsLink so the recipient is led back to
                    // this same entry.
                    String url = "Achievement_ViewDetails.jsp?_durl=1&ID=" + idValue + "";
                    String sq2 = "insert into `notificationqueue`(`UserID`,`Message`,`DetailsLink`) "
                            + "VALUES "
                            + "('" + rs2.getString("UserID") + "','" + settings.getTitleFullName() + "Commented on your achievement entry with ID:" + idValue + "<br/>" + Comment + "','" + url + "')";
                    db.executeUpdate(sq2);

                    AppHelper.logActivity(request, settings, db, AppHelper.translateWord(settings, "Commented") + " " + AppHelper.translateWord(settings, "on") + " " + AppHelper.translateWord(settings, "Achievement") + " " + AppHelper.translateWord(settings, "log") + " " + AppHelper.translateWord(settings, "with") + " ID:" + ID);
                    settings.addMessage("Comment on Achievement Log with id:" + ID + "Saved");
                }

            } catch (SQLException se) {
                AppHelper.logSqlErrorNamed(db.getLastQuery(), se, settings, getServletInfo());
            } catch (Exception e) {
                settings.addError(e.getMessage());
            }
        }

        // Read afresh for display, independent of the save path above.
        String ID = AppHelper.getRawParam(request, "ID");
        String UserID = "";
        // Without permission 177 the query is restricted to the viewer's own entries.
        if (!settings.hasPermission(177)) {
            UserID = settings.getUserId() + "";
        }

        // The request-derived location filter and the session's location list go in under separate
        // keys, both interpreted by achievementsSelect.
        String LocationIDs = AppHelper.locationFilter(request, settings, db);

        Map<String, String> filterValues = new HashMap<String, String>();
        filterValues.put("ID", ID);
        if (AppHelper.isNotBlank(UserID)) {
            filterValues.put("UserID", UserID);
        }
        if (AppHelper.isNotBlank(LocationIDs)) {
            filterValues.put("LocationID", LocationIDs);
        }
        if (AppHelper.isNotBlank(settings.locationIds)) {
            filterValues.put("LocationIDs", settings.locationIds);
        }

        // Uses the same query builder as the list page, so the same user and location limits
        // decide what can be opened here.
        ResultSetWrapper rs2 = db.query("SELECT " + DefaultReport.achievementsSelect(filterValues));
        rs2.next();

        // The table is built only when a row with an ID was returned; otherwise the page body
        // stays empty.
        if (AppHelper.isNotNullString(rs2.getString("ID"))) {
            // Comments are HTML-escaped, then the escaped <br/> tags are turned back, so the line
            // breaks added when saving render while any other markup shows as text.
            AppHelper.appendOutput(dynamicBuffer, "<table class=\"table table-condensed table-striped\"><tr>"
                    + "<td>" + AppHelper.translate(settings, "Log ID") + ": </td><td>" + rs2.getString("ID") + "</td></tr>"
                    + "<tr><td>" + settings.getUserLabel() + "-ID:</td><td>" + rs2.getString("UserID") + "</td></tr>"
                    + "<tr><td>" + AppHelper.translate(settings, "DateTime Registered") + "</td><td>" + AppHelper.formatDateTimeZone(settings.timeZoneOffset, settings.getDateFormat(), rs2.getString("DateTime")) + "</td></tr>"
                    + "<tr><td>" + AppHelper.translate(settings, "Date") + "</td><td>" + rs2.getString("Date") + "</td></tr>"
                    + "<tr><td>" + AppHelper.translate(settings, "Achievements") + ": </td><td><div class=\"messageview\"> "
                    + rs2.getString("Achievements") + "</div></td></tr>"
                    + "<tr><td>" + AppHelper.translate(settings, "Challenges") + ": </td><td><div class=\"messageview\"> "
                    + rs2.getString("Challenges") + "</div></td></tr>"
                    + "<tr><td>" + AppHelper.translate(settings, "Proposed Solutions") + ": </td><td><div class=\"messageview\">"
                    + rs2.getString("ProposedSolutions") + "</div></td></tr>"
                    + "<tr><td>" + AppHelper.translate(settings, "Comments") + "</td><td><div class=\"messageview\"> "
                    + AppHelper.escapeHtml(rs2.getString("Comments")).replace("&lt;br/&gt;", "<br/>") + "</div></td></tr>");

            // The form appears under the same permission that the save path checks before writing.
            if (settings.hasPermission(178)) {
                AppHelper.appendOutput(dynamicBuffer, "<tr><td>" + AppHelper.translate(settings, "Add a Comment") + "</td><td>"
                        + "<form   method=\"post\" targetcontainer=\"1\" >" );
                AppHelper.appendHiddenFields(dynamicBuffer, scriptName, settings);
                AppHelper.appendOutput(dynamicBuffer, "<input name=\"ID\" type=\"hidden\" value=\"  " + rs2.getString("ID") + "\" />"
                        + "<input name=\"save2\" type=\"hidden\" value=\"1\" />");
                // The comment text is capped at 150 characters in the browser.
                AppHelper.appendTextArea(dynamicBuffer, settings, "Comment", "", AppHelper.translate(settings, "Comment"), null, true, "rows", "3", "maxlength", "150");
                AppHelper.appendOutput(dynamicBuffer, "     <label> <input class=\"btn btn-primary\"  type=\"submit\" value=\"Submit\" />"
                        + "</label></form></td>    </tr>      \n\t\t   \n");
            }
            AppHelper.appendOutput(dynamicBuffer, "</table>");
        }
        rs2.refreshRows();
        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "View Daily Achievements Log's Details"),
                dynamicBuffer, rpMode);
    }

    @Override
    public String getServletInfo() {
        // This name also tags SQL error logs written from the catch block.
        return "Achievement_ViewDetails";
    }
}
