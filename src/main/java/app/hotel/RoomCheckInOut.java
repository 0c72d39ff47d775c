/*
 * Records room occupancy changes for a hotel module and replies with a status message. Only rpMode
 * 4 or 5 does any work, and the "action" parameter chooses between check-in, check-out, checking
 * out every occupied room at the session location, marking a room ready, moving a guest to another
 * room, or extending a stay. Each action changes `ht_rooms.UsageStatus` and most also append a row
 * to `ht_room_usagelog`. Status 2 marks an occupied room and status 1 a room that check-in and
 * room change accept; check-out sets 3. Each action ends by writing an activity-log entry and a
 * header-buffer confirmation, and all failures are caught and turned into session messages.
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

@WebServlet(name = "Hotel_Room_Check", urlPatterns = {"/Hotel_Room_Check", "/Hotel_Room_Check.jsp"})
public class RoomCheckInOut extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector connector, SessionSettings sessionSettings) {
        // The session and module-access checks run before any request parameter is read or any
        // table is touched.
        AppHelper.checkSession(request, response, sessionSettings, connector);
        AppHelper.checkModuleAccess(request, sessionSettings, connector, "261", true);

        AppHelper.getScriptName(request);
        String updateResultMessage = "";
        StringBuilder out = new StringBuilder();

        // rpMode 4 and 5 share one body, so the work done depends only on the "action" parameter;
        // any other rpMode writes an empty page through writeOutput.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 5: {
                StringBuilder temp = new StringBuilder();
                ResultSetWrapper rs;
                try {
                    if (false) throw new SQLException();

                    String currentRoomCode = AppHelper.getStringValue(request, "RoomCode");
                    String customerId = AppHelper.getStringValue(request, "CustomerID");
                    int action = AppHelper.getIntParamValue(request, "action");

                    // An "OF" prefix marks an offline customer ID that is resolved to the real one
                    if (AppHelper.isNotBlank(customerId) && customerId.length() > 3) {
                        // The ID must be longer than three characters before the prefix is
                        // checked, so "OF12" is looked up by `OF_ID` while "OF1" is used as it
                        // stands.
                        String prefix = customerId.substring(0, 2);
                        if (prefix.equals("OF")) {
                            rs = connector.query("select `ID` from `customers` where `OF_ID`='" + sqlText(customerId) + "'");
                            // Exactly one matching customer is required; zero or several matches
                            // throw. The resolved ID then replaces customerId for every action
                            // below.
                            if (rs.getRowCount() == 1) {
                                rs.next();
                                customerId = rs.getString("ID");
                                rs.refreshRows();
                            } else {
                                throw new ConnectionException(AppHelper.translate(sessionSettings, "Could not find") + " "
                                        + AppHelper.translate(sessionSettings, sessionSettings.getCustomerLabel())
                                        + " " + AppHelper.translate(sessionSettings, " with specified offline ID:" + customerId));
                            }
                        }
                    }

                    // Action codes 0 to 5 select the operations below; any other value changes
                    // nothing but still sends the reply.
                    switch (action) {
                        case 0: {
                            ResultSetWrapper roomStatusProbe;
                            // A blank customer is rejected before any query runs, so nothing is
                            // logged or changed.
                            if (AppHelper.isBlank(customerId))
                                throw new ConnectionException(AppHelper.translate(sessionSettings, sessionSettings.getCustomerLabel()) + " " + AppHelper.translate(sessionSettings, " not specified"));

                            int nights = AppHelper.getIntParamValue(request, "Nights");
                            // A missing or zero night count is stored as one night. For example,
                            // Nights=0 writes `Nights`='1' to both the log and the room.
                            if (nights == 0) nights = 1;

                            int invoiceId = AppHelper.getIntParamValue(request, "InvoiceID");
                            // The room must exist with UsageStatus 1, otherwise next() is false
                            // and the check-in is refused before any write.
                            roomStatusProbe = connector.query("SELECT `RoomCode` FROM `ht_rooms` where `RoomCode`='" + sqlText(currentRoomCode) + "' and `UsageStatus`=1 ");

                            if (!roomStatusProbe.next()) {
                                throw new ConnectionException("Specified Hotel Room:" + currentRoomCode + " is currently not available");
                            } else roomStatusProbe.refreshRows();

                            // The log row is written before the room row. Action 0 is the code the
                            // usage report renders as "Check-In".
                            connector.executeUpdate(
                                    "INSERT INTO `ht_room_usagelog` set " +
                                            " `ID`=NULL" +
                                            ",`Action`=0 " +
                                            ",`Date_`=UTC_DATE()" +
                                            ",`Time_`=UTC_TIME()" +
                                            ",`Nights`='" + nights + "'  " +
                                            ",`RoomCode`='" + sqlText(currentRoomCode) + "'  " +
                                            ",`CustomerID`='" + sqlText(customerId) + "'  " +
                                            ",`InvoiceID`='" + invoiceId + "'  " +
                                            ",`UserID`='" + sessionSettings.getUserId() + "'"
                            );
                            // UsageStatus 2 is the state that action 2 later selects as occupied;
                            // the check-in date comes from the database's UTC date, not from the
                            // request.
                            connector.executeUpdate("update `ht_rooms` set `UsageStatus`=2,`CurrentCustomerID`='" + sqlText(customerId) + "',`Nights`=" + nights + ",`CurrentCheckinDate`=UTC_DATE() where `RoomCode`='" + sqlText(currentRoomCode) + "'");
                            AppHelper.logActivity(request, sessionSettings, connector, AppHelper.translateMessage(sessionSettings, "Checked-In") + " " + sessionSettings.getCustomerLabel() + " ID:" + customerId + " to room:" + currentRoomCode);
                            // The header text is built without translation, unlike the
                            // activity-log entry above it.
                            sessionSettings.setHeaderBuffer("" + sessionSettings.getCustomerLabel() + " ID:" + customerId + " Checked-In to room:" + currentRoomCode);
                            break;
                        }
                        // Check-out does not check the room's current status. It logs Action 1,
                        // sets UsageStatus 3 and clears CurrentCustomerID to 0, leaving Nights and
                        // CurrentCheckinDate as they were.
                        case 1: {
                            if (AppHelper.isBlank(customerId))
                                throw new ConnectionException(AppHelper.translate(sessionSettings, sessionSettings.getCustomerLabel()) + " " + AppHelper.translate(sessionSettings, " not specified"));
                            connector.executeUpdate(
                                    "INSERT INTO `ht_room_usagelog` set " +
                                            " `ID`=NULL" +
                                            ",`Action`=1 " +
                                            ",`Date_`=UTC_DATE()" +
                                            ",`Time_`=UTC_TIME()" +
                                            ",`RoomCode`='" + sqlText(currentRoomCode) + "'  " +
                                            ",`CustomerID`='" + sqlText(customerId) + "'  " +
                                            ",`UserID`='" + sessionSettings.getUserId() + "'"
                            );
                            connector.executeUpdate("update `ht_rooms` set `UsageStatus`=3,`CurrentCustomerID`=0 where `RoomCode`='" + sqlText(currentRoomCode) + "'");
                            AppHelper.logActivity(request, sessionSettings, connector, AppHelper.translateMessage(sessionSettings, "Checked-Out") + " " + sessionSettings.getCustomerLabel() + " ID:" + customerId + " from room:" + currentRoomCode);
                            sessionSettings.setHeaderBuffer("" + sessionSettings.getCustomerLabel() + " ID:" + customerId + " Checked-Out from room:" + currentRoomCode);
                            break;
                        }
                        // Marking a room ready needs no customer. It sets UsageStatus 1, the state
                        // that check-in and room change require, so a room checked out with status
                        // 3 must pass through here before it can be let again.
                        case 3: {
                            connector.executeUpdate("update `ht_rooms` set `UsageStatus`=1 where `RoomCode`='" + sqlText(currentRoomCode) + "'");
                            AppHelper.logActivity(request, sessionSettings, connector, AppHelper.translateMessage(sessionSettings, "Marked") + " room:" + currentRoomCode + " as Cleaned/Ready for Use");
                            sessionSettings.setHeaderBuffer("Room:" + currentRoomCode + " Marked as Cleaned/Ready for use");
                            break;
                        }
                        case 2: {
                            // The join with `ht_room_type` supplies LocationID, so only occupied
                            // rooms whose type belongs to the session location are selected. Each
                            // row gets the same log insert and reset as a single check-out, with
                            // customerId overwritten from the row. With no rows only the activity
                            // entry and header are written.
                            rs = connector.query("SELECT `ht_rooms`.*,`ht_room_type`.`LocationID` FROM `ht_rooms`,`ht_room_type` where `ht_rooms`.`TypeNo`=`ht_room_type`.`TypeSN`  and   `UsageStatus` =2  and   `LocationID` = '" + sessionSettings.getLocationId() + "' ");
                            while (rs.next()) {
                                String roomCode = rs.getString("RoomCode");
                                customerId = rs.getString("CurrentCustomerID");
                                connector.executeUpdate("INSERT INTO `ht_room_usagelog` set  `ID`=NULL,`Action`=1 ,`Date_`=UTC_TIMESTAMP(),`Time_`=UTC_TIMESTAMP(),`RoomCode`='" + sqlText(roomCode) + "'  " + ",`CustomerID`='" + sqlText(customerId) + "'  " + ",`UserID`='" + sessionSettings.getUserId() + "'");
                                connector.executeUpdate("update `ht_rooms` set `UsageStatus`=3,`CurrentCustomerID`=0 where `RoomCode`='" + sqlText(roomCode) + "'");
                            }
                            AppHelper.logActivity(request, sessionSettings, connector, AppHelper.translateMessage(sessionSettings, "Checked-Out") + " all " + sessionSettings.getCustomerLabel() + "s from all rooms");
                            sessionSettings.setHeaderBuffer("All " + sessionSettings.getCustomerLabel() + "s Checked-Out from all rooms");
                            break;
                        }
                        // A room change needs a customer, a target room in "NewRoomCode" and a
                        // check-in date in "CCDate" for the new room.
                        case 4: {
                            if (AppHelper.isBlank(customerId))
                                throw new ConnectionException(AppHelper.translate(sessionSettings, sessionSettings.getCustomerLabel()) + " " + AppHelper.translate(sessionSettings, " not specified"));

                            String newRoom = AppHelper.getStringValue(request, "NewRoomCode");
                            String ccDate = AppHelper.getStringValue(request, "CCDate");
                            // The target room is probed before either update, so an unavailable
                            // target leaves both rooms unchanged.
                            ResultSetWrapper roomStatusProbe = connector.query("SELECT `RoomCode` FROM `ht_rooms` where `RoomCode`='" + sqlText(newRoom) + "' and `UsageStatus`=1 ");
                            if (!roomStatusProbe.next()) {
                                throw new ConnectionException("Specified Hotel Room:" + newRoom + " is currently not available");
                            } else roomStatusProbe.refreshRows();
                            // The old room goes straight to status 1 with its customer and
                            // check-in date cleared, not to status 3 as on check-out.
                            connector.executeUpdate("update `ht_rooms` set `UsageStatus`=1, `CurrentCustomerID`=0, `CurrentCheckinDate`=NULL where `RoomCode`='" + sqlText(currentRoomCode) + "'");
                            connector.executeUpdate("update `ht_rooms` set `UsageStatus`=2, `CurrentCustomerID`='" + sqlText(customerId) + "',`CurrentCheckinDate`='" + sqlText(ccDate) + "' where `RoomCode`='" + sqlText(newRoom) + "'");
                            // The usage-log update is built but not executed.
                            String query = "update `ht_room_usagelog` set  `RoomCode`='" + newRoom + "'  " +
                                    " where `Action`=1 and `Date_`='" + ccDate + "' and `RoomCode`='" + currentRoomCode + "' and `CustomerID`='" + customerId + "' order by `Time_` desc limit 1";
                            // The activity entry and header report the change once both room
                            // updates have run.
                            AppHelper.logActivity(request, sessionSettings, connector, AppHelper.translateMessage(sessionSettings, "Changed") + " room:" + currentRoomCode + " to :" + newRoom + " for "
                                    + sessionSettings.getCustomerLabel() + "-ID:" + customerId);
                            sessionSettings.setHeaderBuffer("Room Change from :" + currentRoomCode + " to: " + newRoom + " for " + sessionSettings.getCustomerLabel() + "-ID:" + customerId + " done");
                            break;
                        }
                        // Extending a stay has no availability check and no default of one night,
                        // so a missing Nights adds nothing.
                        case 5: {
                            if (AppHelper.isBlank(customerId))
                                throw new ConnectionException(AppHelper.translate(sessionSettings, sessionSettings.getCustomerLabel()) + " " + AppHelper.translate(sessionSettings, " not specified"));

                            int nights = AppHelper.getIntParamValue(request, "Nights");
                            int invoiceId = AppHelper.getIntParamValue(request, "InvoiceID");
                            connector.executeUpdate(
                                    "INSERT INTO `ht_room_usagelog` set " +
                                            " `ID`=NULL" +
                                            ",`Action`=0 " +
                                            ",`Date_`=UTC_DATE()" +
                                            ",`Time_`=UTC_TIME()" +
                                            ",`Nights`='" + nights + "'  " +
                                            ",`RoomCode`='" + sqlText(currentRoomCode) + "'  " +
                                            ",`CustomerID`='" + sqlText(customerId) + "'  " +
                                            ",`InvoiceID`='" + invoiceId + "'  " +
                                            ",`UserID`='" + sessionSettings.getUserId() + "'"
                            );
                            // Nights is added to the stored value. For example, a room holding 3
                            // with Nights=2 in the request ends at 5.
                            connector.executeUpdate("update `ht_rooms` set `Nights`=`Nights`+" + nights + " where `RoomCode`='" + sqlText(currentRoomCode) + "'");
                            // The extension is also logged with Action 0 above, so the usage
                            // report lists it as a Check-In.
                            AppHelper.logActivity(request, sessionSettings, connector, AppHelper.translateMessage(sessionSettings, "Extended Stay of ") + " " + sessionSettings.getCustomerLabel() + " ID:" + customerId + " in room:" + currentRoomCode + " for " + nights + " night(s)");
                            sessionSettings.setHeaderBuffer("Stay Extended for " + sessionSettings.getCustomerLabel() + " ID:" + customerId + " in  room:" + currentRoomCode + " for " + nights + " night(s)");
                            break;
                        }
                        default:
                            break;
                    }

                } catch (SQLException e) {
                    // SQL errors are logged with the last query run and the servlet's info name.
                    // Any other exception, including the "not found", "not specified" and "not
                    // available" ones thrown above, has only its message stored as the session
                    // error message.
                    AppHelper.logSqlErrorNamed(connector.getLastQuery(), e, sessionSettings, getServletInfo());
                } catch (Exception e) {
                    sessionSettings.setErrorMessage(e.getMessage());
                }
                // The reply is appended even after a caught error, so an error message and an
                // empty reply are produced together.
                AppHelper.appendReply(out, sessionSettings, temp.toString());
                break;
            }
            default: {
            }
        }
        // writeOutput runs for every rpMode, including those that produced no body.
        AppHelper.writeOutput(request, response, connector, sessionSettings, "Hotel Room Check-In/Out", out, rpMode);
    }

    // Escapes a value for use inside a quoted SQL string literal.
    private static String sqlText(String value) {
        // A null value is returned as null and, when concatenated into the SQL text, becomes the
        // word null inside the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled and single quotes are doubled. For example, O'Neil becomes
        // O''Neil and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // The returned name matches the servlet name in the annotation and is passed to the SQL
        // error logger.
        return "Hotel_Room_Check";
    }
}
