/*
 * Registers one or more hotel rooms of a single room type in ht_rooms. renderPage runs the session
 * check and the access check for module "257", then reads rpMode. Modes 4 and 5 insert rows, modes
 * 1 to 3 add no body, and any other value builds the entry form, which posts back with rpMode 4.
 * The form offers the types read from ht_room_type and a free-text list of room numbers, and the
 * insert step turns that list into one row per number. Both paths fill one StringBuilder that
 * writeOutput renders at the end.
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

@WebServlet(name = "Hotel_Room_Register", urlPatterns = {"/Hotel_Room_Register", "/Hotel_Room_Register.jsp"})
public class HotelRoomRegisterServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbcon, SessionSettings settings)
             {
        AppHelper.checkSession(request, response, settings, dbcon);
        AppHelper.checkModuleAccess(request, settings, dbcon, "257", true);

        ResultSetWrapper rstmtables;

        String thisScript = AppHelper.getScriptName(request);
        String appendHtml = "";
        String sql = "";
        StringBuilder html = new StringBuilder();
        StringBuilder docHTML = new StringBuilder();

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
                    // The record limit is checked once per request, before any insert, not once
                    // for each room in a comma list.
                    AppHelper.checkRecordLimit(dbcon, settings, "`ht_rooms`", "Hotel Room");
                    int TypeNo = AppHelper.getIntAttr(request, "TypeNo");
                    // The raw list is used for the blank check and for the messages. The escaped
                    // copy supplies the codes written to SQL.
                    String RoomCodes = AppHelper.getAttrString(request, "RoomCodes");
                    String escapedRoomCodes = AppHelper.getEscapedParam(request, "RoomCodes");
                    if (AppHelper.isBlank(RoomCodes)) {
                        throw new ConnectionException("Hotel Room-Code not provided");
                    }

                    // A single code and a comma list take separate paths, but every inserted row
                    // gets the same TypeNo.
                    if (escapedRoomCodes.contains(",")) {
                        // Split by comma and register each room individually
                        String[] arrRoomCodes = escapedRoomCodes.split(",");
                        for (String split : arrRoomCodes) {
                            // Skip empty values
                            if (split == null || split.trim().isEmpty()) {
                                continue;
                            }
                            sql = "INSERT INTO `ht_rooms` set  `TypeNo`='" + TypeNo + "'  ";
                            sql += ",`RoomCode`='" + split.trim() + "'  ";
                            sql += "";
                            // Each code is inserted by its own statement. An exception leaves the
                            // loop, so the codes after the failing one are not inserted.
                            dbcon.executeUpdate(sql);
                        }
                    } else {
                        // Without a comma, the whole value is inserted as one code and is not
                        // trimmed.
                        sql = "INSERT INTO `ht_rooms` set  `TypeNo`='" + TypeNo + "'  ";
                        sql += ",`RoomCode`='" + escapedRoomCodes + "'  ";
                        sql += "";
                        dbcon.executeUpdate(sql);
                    }

                    // re-submit check
                    AppHelper.recordFormSubmission(request, dbcon, settings);
                    // Logging and the header message run only after every insert has returned.
                    // Both quote the raw list as it was entered.
                    AppHelper.logActivity(request, settings, dbcon, AppHelper.translateWord(settings, "Registered") + " " + AppHelper.translateWord(settings, "Hotel Room") + " " + AppHelper.translateWord(settings, "with") + " No:" + RoomCodes);
                    settings.setHeaderBuffer("Hotel Room " + AppHelper.translate(settings, "with") + " No: " + RoomCodes + "  " + AppHelper.translate(settings, "registered"));

                } catch (SQLException sqlEx) {
                    AppHelper.logSqlErrorNamed(dbcon.getLastQuery(), sqlEx, settings, getServletInfo());
                } catch (Exception ex) {
                    settings.setFooterBuffer(ex.getMessage());
                }
                // This runs after success and failure alike, so the reply shows whichever buffer
                // was set in the try block.
                AppHelper.appendReply(html, settings, docHTML.toString()  );
                break;
            default:
                // The form posts rpMode 4, which the insert branch handles the same way as 5.
                AppHelper.writeHiddenParams(html, settings, thisScript, new String[]{"rpMode", "4"});


                AppHelper.writeFormGroupStart(html, settings, AppHelper.translate(settings, "Room-Type"), true);
                AppHelper.appendString(html, "    <select class=\"form-control\" name=\"TypeNo\" required >");
                    {
                        rstmtables = dbcon.query( "select * from `ht_room_type`");
                        while (rstmtables.next()) {
                            // No option is marked selected, so the select starts on the first type
                            // returned from ht_room_type.
                            AppHelper.appendString(html, "<option  value=\"" + rstmtables.getString("TypeSN") + "\">" + rstmtables.getString("TypeSN") + " : " + rstmtables.getString("Name") + "</option>");
                        }
                    }
                AppHelper.appendString(html, "    </select> \t");
                AppHelper.writeFormGroupEnd(html, settings);

                // The 200-character limit applies to the whole comma list, not to each code.
                AppHelper.writeMaxLengthInput(html, settings,"RoomCodes", "", AppHelper.translate(settings,"Room Numbers(comma separated)"), 200);
                AppHelper.writeFooterScript(html, settings, thisScript);

                break; //end of modes
        } //end of switch case

        AppHelper.writeOutput(request, response, dbcon, settings, AppHelper.translate(settings, "Register") + " " + "Hotel Room", html, rpMode);
    }

    @Override
    public String getServletInfo() {
        // This name also labels the SQL errors logged by the insert branch.
        return "Hotel_Room_Register";
    }

}
