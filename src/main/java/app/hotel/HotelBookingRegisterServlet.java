/*
 * Registers a hotel room booking. Any rpMode other than 1 to 5 renders an entry form that posts
 * rpMode 4. Submitting the form inserts a row into ht_boooking from the posted fields, the session
 * user and the database's UTC date and time. On success the new ID is logged, announced in the
 * header buffer and returned in the reply. If a step throws before that, the error goes to the SQL
 * log or the footer buffer. Every path ends in writeOutput.
 */
package app.hotel;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Hotel_Booking_Register", urlPatterns = {"/Hotel_Booking_Register", "/Hotel_Booking_Register.jsp"})
public class HotelBookingRegisterServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, dbConnector);
        // Module access for code 270 is checked before the mode is read.
        AppHelper.checkModuleAccess(request, settings, dbConnector, "270", true);
        String scriptName = AppHelper.getScriptName(request);
        String fieldName = "";
        StringBuilder outputBuilder = new StringBuilder();
        int mode = AppHelper.getIntParam(request, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4: // Register
            // Modes 4 and 5 both perform the registration.
            case 5:
                StringBuilder recordOutputBuilder = new StringBuilder();
                try {
                    if (false) throw new SQLException();
                    
                    // The CSRF token and the table's record limit are checked before any field is
                    // read. If either throws, the insert never runs and one of the catches below
                    // handles the exception.
                    AppHelper.checkCsrfToken(request, dbConnector, settings);
                    AppHelper.checkRecordLimit(dbConnector, settings, "`ht_boooking`", "Hotel Room Booking");
                    String CustomerID = AppHelper.getAttrString(request, "CustomerID");
                    String BookingStatus = AppHelper.getAttrString(request, "BookingStatus");
                    // Dates and times go through the settings-aware readers, while the other
                    // fields are read as attribute strings and placed between quotes in the
                    // INSERT.
                    String ArrivalDate = AppHelper.getDateParam(request, settings, "ArrivalDate");
                    String ArrivalTime = AppHelper.getTimeParam(request, settings, "ArrivalTime");
                    String DepartureDate = AppHelper.getDateParam(request, settings, "DepartureDate");
                    String DepartureTime = AppHelper.getTimeParam(request, settings, "DepartureTime");
                    String RoomCode = AppHelper.getAttrString(request, "RoomCode");
                    String Notes = AppHelper.getAttrString(request, "Notes");
                    // ID is set to NULL so the database assigns it. DateTime and DateTime_ hold
                    // the database's UTC date and UTC time separately, and UserID comes from the
                    // session.
                    String SQLQuery = "INSERT INTO `ht_boooking` set"
                            + "  `ID`=NULL" + ",`CustomerID`='" + CustomerID + "'  "
                            + ",`BookingStatus`='" + BookingStatus + "'  "
                            + ",`ArrivalDate`='" + ArrivalDate + "'  "
                            + ",`ArrivalTime`='" + ArrivalTime + "'  "
                            + ",`DepartureDate`='" + DepartureDate + "'  "
                            + ",`DepartureTime`='" + DepartureTime + "'  "
                            + ",`RoomCode`='" + RoomCode + "'  "
                            + ",`Notes`='" + Notes + "'  "
                            + ",`DateTime`=UTC_DATE() "
                            + ",`DateTime_`=UTC_TIME()  " 
                            + ",`UserID`='" + settings.getUserId() + "'";
                    dbConnector.executeUpdate(SQLQuery);
                    // The generated ID is read straight after executeUpdate, ahead of the other
                    // helper calls, so it refers to the booking just inserted.
                    int queryResultID = dbConnector.fetchLastInsertId();
                    AppHelper.recordFormSubmission(request, dbConnector, settings);
                    AppHelper.logActivity(request, settings, dbConnector, AppHelper.translateForLog(settings, "Registered") + " " + AppHelper.translateForLog(settings, "Hotel Room-Booking") + " " + AppHelper.translateForLog(settings, "with") + " ID:" + queryResultID);
                    settings.setHeaderBuffer("Hotel Room-Booking " + AppHelper.translate(settings, "with") + " ID: " + queryResultID + "  " + AppHelper.translate(settings, "registered"));
                    // Headless callers get the ID through appendTransactionId; others get an
                    // element such as <RecordID val="42" /> for ID 42.
                    if (settings.headlessMode) {
                        AppHelper.appendTransactionId(recordOutputBuilder, settings, queryResultID);
                    } else {
                        recordOutputBuilder.append("<RecordID val=\"" + queryResultID + "\" />");
                    }

                } catch (SQLException e) {
                    // SQL failures are logged with the last query text and this servlet's name.
                    // The reply below is still sent with whatever the record builder holds, which
                    // is empty if the failure came before the ID was appended.
                    AppHelper.logSqlError(dbConnector.getLastQuery(), e, settings, getServletInfo());
                } catch (Exception ex) {
                    settings.setFooterBuffer(ex.getMessage());
                }
                AppHelper.appendReply(outputBuilder, settings, recordOutputBuilder.toString());
                break;
            default:
                // The hidden rpMode 4 routes the submitted form into the registration branch.
                AppHelper.writeFormHeader(outputBuilder, settings, scriptName,
                        new String[]{"rpMode", "4"});
			AppHelper.writeCustomerPicker(outputBuilder, settings, dbConnector, scriptName, false, true);
                // The status select submits 0 for Pending and 1 for Confirmed; only the Confirmed
                // label is translated.
                AppHelper.writeFormGroup(outputBuilder, settings, AppHelper.translate(settings, "Reservation Status"),
                "<select name=\"BookingStatus\" ><option value='0'>Pending</option><option value='1'>" +AppHelper.translate(settings, "Confirmed")+ "</option>" 
                        + "</select>");
                AppHelper.appendRequiredDatePicker(outputBuilder, settings, "ArrivalDate", "Arrival Date");
                AppHelper.addTimeField(outputBuilder, settings, "ArrivalTime", "", "Arrival Time", false);
                AppHelper.appendRequiredDatePicker(outputBuilder, settings, "DepartureDate", "Departure Date");
                AppHelper.addTimeField(outputBuilder, settings, "DepartureTime", "", "Departure Time", false);	       
                AppHelper.writeRequiredPopupPicker(outputBuilder, settings ,"hotelroompicker","RoomCode" , AppHelper.translate(settings, "Room Code"));
	             
                // Notes is a two-row text area.
                AppHelper.appendTextArea(outputBuilder, settings, "Notes", "", AppHelper.translate(settings, "Notes"), null, false,new String[]{
                "rows","2"
                });
                AppHelper.dataEntryFormDefaultControls(outputBuilder, settings, scriptName);
                break;
        }
        // The title joins the translated "Register" with "Hotel Booking", and the mode is passed
        // on with the builder for every branch.
        AppHelper.writeOutput(request, response, dbConnector, settings, AppHelper.translate(settings, "Register") + " " + "Hotel Booking", outputBuilder, mode);
    }

    @Override
    public String getServletInfo() {
        return "Hotel_Booking_Register";
    }
}
