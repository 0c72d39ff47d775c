/*
 * Shows an edit form for one room row of ht_rooms and saves the submitted changes back to that
 * row. renderPage first runs the session check and the access check for module "257", then
 * branches on the integer rpMode request parameter. Modes 4 and 5 write an update, modes 1 to 3
 * add no body, and any other value loads the room and builds the form. The form posts rpMode 5 and
 * carries the room's stored code as OldRoomCode, so the save step can find the row even when the
 * code itself is edited. Each branch writes into one StringBuilder, and writeOutput renders it at
 * the end.
 */
package app.hotel;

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

/**
 * Edits a single hotel room.
 */
@WebServlet(name = "Hotel_Room_Edit", urlPatterns = {"/Hotel_Room_Edit", "/Hotel_Room_Edit.jsp"})
public class HotelRoomEditServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbcon, SessionSettings settings)
             {
        // These checks run before the mode is examined, so they cover both the form view and the
        // save.
        AppHelper.checkSession(request, response, settings, dbcon);
        AppHelper.checkModuleAccess(request, settings, dbcon, "257", true);


        String thisScript = AppHelper.getScriptName(request);
        String appendHtml = "";
        String sql = "";
        StringBuilder html = new StringBuilder();

        ResultSetWrapper rstmp = null;
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;

            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();
                    AppHelper.checkCsrfToken(request, dbcon, settings);
                    // The unescaped code is used for the blank check and for the log and header
                    // messages. The escaped copy is the one placed in SQL.
                    String RoomCode = AppHelper.getAttrString(request, "RoomCode");
                    String escapedRoomCode = AppHelper.getEscapedParam(request, "RoomCode");
                    String escapedOldRoomCode = AppHelper.getEscapedParam(request, "OldRoomCode");
                    // Without OldRoomCode, the row is matched by the submitted code itself, so the
                    // update cannot rename the room. For example, RoomCode=101 with no OldRoomCode
                    // updates the row whose code is 101.
                    if (AppHelper.isBlank(escapedOldRoomCode)) {
                        escapedOldRoomCode = escapedRoomCode;
                    }
                    // TypeNo comes from the form's select, whose option values are TypeSN values
                    // read from ht_room_type.
                    int TypeNo = AppHelper.getIntAttr(request, "TypeNo");
                    String Condition = AppHelper.getEscapedParam(request, "Condition");
                    // When the request has no Status parameter, the room is saved with Status 0.
                    int Status = 0;
                    if (AppHelper.isNotNullString(AppHelper.getRequestParam(request, "Status"))) {
                        Status = AppHelper.getIntAttr(request, "Status");
                    }
                    // This check runs before any SQL is built. The ConnectionException lands in
                    // the generic catch, so its message goes to the footer and no update runs.
                    if (AppHelper.isBlank(RoomCode)) {
                        throw new ConnectionException("RoomCode not provided");
                    }

                    // All four columns are set in one statement, so each save rewrites status,
                    // type, code and condition together.
                    sql = "update  `ht_rooms` set  `Status`=" + Status + " ";
                    sql += ",`TypeNo`='" + TypeNo + "' ";
                    sql += ",`RoomCode`='" + escapedRoomCode + "' ";
                    sql += ",`Condition`='" + Condition + "' ";
                    sql += "";
                    // The WHERE clause uses the old code, so a rename moves the row from
                    // OldRoomCode to RoomCode in one statement.
                    dbcon.executeUpdate(sql + " where `RoomCode`='" + escapedOldRoomCode + "'");
                    // re-submit check
                    AppHelper.recordFormSubmission(request, dbcon, settings);
                    // The submission record, the activity log and the header message are reached
                    // only after executeUpdate returns without throwing. A failed save therefore
                    // records none of them.
                    AppHelper.logActivity(request, settings, dbcon, AppHelper.translateWord(settings, "Updated") + " " + AppHelper.translateWord(settings, "Hotel Room") + " " + AppHelper.translateWord(settings, "with") + " Number:" + RoomCode);
                    settings.setHeaderBuffer(AppHelper.translate(settings, "Edited") + " " + "Hotel Room" + " " + AppHelper.translate(settings, "with") + " Number: " + RoomCode + "  " + AppHelper.translate(settings, "Saved"));

                } catch (SQLException sqlEx) {
                    // The last query run is logged with the error, which in this branch is the
                    // update statement.
                    AppHelper.logSqlErrorNamed(dbcon.getLastQuery(), sqlEx, settings, getServletInfo());
                } catch (Exception ex) {
                    settings.setFooterBuffer(ex.getMessage());
                }
                // This runs after both success and failure, so the reply shows whichever of the
                // header or footer buffers was set.
                AppHelper.appendReply(html, settings, null);
                break;

            default:
                String RoomCode = AppHelper.getEscapedParam(request, "RoomCode");

                sql = "SELECT * FROM `ht_rooms` where `RoomCode`='" + RoomCode + "'";
                rstmp = dbcon.query( sql);
                // The cursor is advanced once and its result is not checked. The form is filled
                // from the first matching row, so RoomCode is expected to identify a single room.
                rstmp.next();
                AppHelper.writeHiddenParams(html, settings, thisScript, new String[]{"rpMode", "5"});
                // The stored code, not the request value, becomes OldRoomCode, so the save targets
                // the row as it was loaded.
                AppHelper.appendHiddenField(html, settings, "OldRoomCode", AppHelper.escapeAttribute(rstmp.getString("RoomCode")));
                AppHelper.writeToggle(html, settings, "Status", "1", "0", rstmp.getInt("Status") == 1, AppHelper.translate(settings, "Status") + "(" + AppHelper.translate(settings, "enable") + "/" + AppHelper.translate(settings, "disable") + ")", null, new String[]{});
                AppHelper.writeMaxLengthInput(html, settings, "RoomCode", rstmp.getString("RoomCode"), AppHelper.translate(settings, "RoomCode"), 20);

                AppHelper.writeFormGroupStart(html, settings, AppHelper.translate(settings, "Room-Type"), true);
                AppHelper.appendString(html, "    <select class=\"form-control\" name=\"TypeNo\" required >");
                    {
                        ResultSetWrapper rstmtables = dbcon.query( "select * from `ht_room_type`");
                        while (rstmtables.next()) {
                            // An option is marked selected when its TypeSN equals the room's
                            // TypeNo, so the current type is preselected. For example, a room with
                            // TypeNo 3 selects the option whose TypeSN is 3.
                            AppHelper.appendString(html, "<option  value=\"" + rstmtables.getString("TypeSN") + "\" " + (rstmtables.getInt("TypeSN") == rstmp.getInt("TypeNo") ? "selected" : "") + ">" + rstmtables.getString("TypeSN") + " : " + rstmtables.getString("Name") + "</option>");
                        }
                    }
                AppHelper.appendString(html, "    </select> \t");
                AppHelper.writeFormGroupEnd(html, settings);

                AppHelper.writeTextInputMax(html, settings, "Condition", rstmp.getString("Condition"), AppHelper.translate(settings, "Condition"), 150);

                AppHelper.writeFooterScript(html, settings, thisScript);

                rstmp.refreshRows();

                break; //end of modes
        } //end of switch case

        AppHelper.writeOutput(request, response, dbcon, settings, AppHelper.translate(settings, "Edit") + " " + "Hotel Room", html, rpMode);
    }

    @Override
    public String getServletInfo() {
        // This name also labels the SQL errors logged by the save branch.
        return "Hotel_Room_Edit";
    }
}
