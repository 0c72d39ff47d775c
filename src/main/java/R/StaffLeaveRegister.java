/*
 * Creates leave requests in the `staffleave` table. With no submission mode, the default branch
 * shows an empty form whose hidden `rpMode` is 4. Posting that form enters the mode 4/5 branch,
 * which runs the submission and record-limit checks, inserts one row, and reads back the generated
 * ID for the activity log and header message. Errors are reported through the session footer
 * buffer or the SQL error log, and every branch ends in one `writeOutput` call.
 */
package R;

import app.session.SessionSettings;

import app.web2.AppHelper;

import app.web2.BaseServlet;

import app.db.DbConnector;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Web servlet for registering leave applications
 */
@WebServlet(name = "Staff_Leave_Register", urlPatterns = {"/Staff_Leave_Register", "/Staff_Leave_Register.jsp"})
public class StaffLeaveRegister extends BaseServlet {

    // The mode rules match the edit servlet: modes 1 to 3 produce no body, 4 and 5 insert, and
    // anything else shows the blank form.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // Both checks run before branching, so the form and the insert path pass through them
        // alike.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "525", true);
        String currentPage = AppHelper.getScriptName(request);

        StringBuilder pageContent = new StringBuilder();
        int rpMode = AppHelper.getRpMode(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();
                    // The submission and record-limit checks both run before any parameter is
                    // read. An exception from either skips the insert and shows its message in the
                    // footer.
                    AppHelper.checkSubmission(request, db, session);
                    AppHelper.checkRecordLimit(db, session, "`staffleave`", AppHelper.translatePhrase(session, "Leave Request"));
                    String StaffID = AppHelper.getStringParam(request, "StaffID");
                    String DateOfRequest = AppHelper.getDateParam(request, session, "DateOfRequest");
                    String StartDate = AppHelper.getDateParam(request, session, "StartDate");
                    String EndDate = AppHelper.getDateParam(request, session, "EndDate");
                    String LeaveType = AppHelper.getStringParam(request, "LeaveType");
                    String DaysAlreadyObserved = AppHelper.getStringParam(request, "DaysAlreadyObserved");
                    String DaysRequested = AppHelper.getStringParam(request, "DaysRequested");
                    String ReasonForLeave = AppHelper.getStringParam(request, "ReasonForLeave");
                    String HOD_Supervisor_Remarks = AppHelper.getStringParam(request, "HOD_Supervisor_Remarks");
                    // `ID` is set to NULL so the database assigns the key, and `WrittenBy` comes
                    // from the session user rather than from the request.
                    db.executeUpdate("INSERT INTO `staffleave` set `ID`=NULL" + ",`StaffID`='" + StaffID + "'" + ",`DateOfRequest`='" + DateOfRequest + "'" + ",`StartDate`='" + StartDate + "'" + ",`EndDate`='" + EndDate + "'" + ",`LeaveType`='" + LeaveType + "'" + ",`DaysAlreadyObserved`='" + DaysAlreadyObserved + "'" + ",`DaysRequested`='" + DaysRequested + "'" + ",`ReasonForLeave`='" + ReasonForLeave + "'" + ",`HOD_Supervisor_Remarks`='" + HOD_Supervisor_Remarks + "'" + ",`WrittenBy`='" + session.getUserId() + "'");
                    // Read straight after the insert and before the logging calls use the same
                    // connector, so the ID belongs to this new row.
                    int LAST_INSERT_ID = db.fetchLastInsertId();
                    AppHelper.logFormSubmission(request, db, session);
                    AppHelper.logActivity(request, session, db, AppHelper.translateWord(session, "Registered") + " " + AppHelper.translateWord(session, "Leave Request") + " " + AppHelper.translateWord(session, "with") + " ID:" + LAST_INSERT_ID);
                    session.setHeaderBuffer("Leave Request with ID:" + LAST_INSERT_ID + " Registered");
                } catch (SQLException e) {
                    // Database errors are logged with the last query under this servlet's name;
                    // other exceptions put their message in the footer buffer.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setFooterBuffer(e.getMessage());
                }
                // Runs after success or failure, so the reply carries whichever message was set.
                AppHelper.appendReply(pageContent, session, null);
                break;
            default:
                // The hidden `rpMode` of 4 sends the posted form into the insert branch.
                AppHelper.writeFormHeader(pageContent, session, currentPage, new String[]{"rpMode", "4"});
                AppHelper.appendPickerField(pageContent, session, "staffpicker", "StaffID", AppHelper.translatePhrase(session, session.getStaffLabel()), new String[0]);
                AppHelper.writeDateField(pageContent, session, "DateOfRequest", AppHelper.translatePhrase(session, "Date of Request"));
                // The leading option has an empty value, so the `required` attribute makes the
                // user choose one of the nine types before submitting.
                AppHelper.appendCategoryPickerWithValue(pageContent, session, "Leave Type", "<select name=\"LeaveType\" required > " + "   <option value=\"\" >" + AppHelper.translatePhrase(session, "Select") + "</option>" + "    <option value=\"1\" >" + AppHelper.translatePhrase(session, "Annual") + "</option>" + "    <option value=\"2\" >" + AppHelper.translatePhrase(session, "Sick") + "</option>" + "    <option value=\"3\" >" + AppHelper.translatePhrase(session, "Maternity") + "</option>" + "    <option value=\"4\" >" + AppHelper.translatePhrase(session, "Paternity") + "</option>" + "    <option value=\"5\" >" + AppHelper.translatePhrase(session, "Casual") + "</option>" + "    <option value=\"6\" >" + AppHelper.translatePhrase(session, "Vacation") + "</option>" + "    <option value=\"7\" >" + AppHelper.translatePhrase(session, "Compensational") + "</option>" + "    <option value=\"8\" >" + AppHelper.translatePhrase(session, "Compassionate") + "</option>" + "    <option value=\"9\" >" + AppHelper.translatePhrase(session, "Others") + "</option>" + "    \n" + "</select>");
                AppHelper.appendNumberField(pageContent, session, "DaysRequested", "", AppHelper.translatePhrase(session, "Leave Days Requested"), true);
                // `DaysAlreadyObserved` starts at "0", while `DaysRequested` starts empty.
                AppHelper.appendNumberField(pageContent, session, "DaysAlreadyObserved", "0", AppHelper.translatePhrase(session, "Leave Days Initialy/Already Observed"), true);
                AppHelper.writeDateField(pageContent, session, "StartDate", "-1", "", AppHelper.translatePhrase(session, "Leave Start Date"), true);
                AppHelper.writeDateField(pageContent, session, "EndDate", "-1", "", AppHelper.translatePhrase(session, "Leave End Date"), true);
                // Both text areas get three rows and a 150-character limit, the same as on the
                // edit form.
                AppHelper.writeTextArea(pageContent, session, "ReasonForLeave", "", AppHelper.translatePhrase(session, "Reason For Leave"), null, true, new String[]{"rows", "3", "maxlength", "150"});
                AppHelper.writeTextArea(pageContent, session, "HOD_Supervisor_Remarks", "", AppHelper.translatePhrase(session, "HOD/Supervisors Remarks"), null, true, new String[]{"rows", "3", "maxlength", "150"});
                AppHelper.appendFormFooter(pageContent, session, currentPage);
                break;
        }
        // Every branch reaches this call, each with its own body in `pageContent`.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translatePhrase(session, "Register Leave request"), pageContent, rpMode);
    }

    // The name returned here is the one passed with logged SQL errors.
    @Override
    public String getServletInfo() {
        return "Staff_Leave_Register";
    }
}
