/*
 * Lets a user edit a leave request in the `staffleave` table, but only while its `ApprovalStatus`
 * is still 0. With no submission mode, the default branch looks up the row by a numeric `ID` and
 * pre-fills a form whose hidden `rpMode` is 5. Posting that form enters the mode 4/5 branch, which
 * writes every field back to the same still-pending row. It then records the change and leaves a
 * message in the session header buffer. Errors go to the footer buffer, and every branch finishes
 * in one shared `writeOutput` call.
 */
package R;

import app.session.SessionSettings;

import app.web2.AppHelper;

import app.web2.BaseServlet;

import app.db.DbConnector;

import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Web servlet for editing leave applications
 */
@WebServlet(name = "Staff_Leave_Edit", urlPatterns = {"/Staff_Leave_Edit", "/Staff_Leave_Edit.jsp"})
public class StaffLeaveEdit extends BaseServlet {

    // Builds the page body in `result` according to `rpMode`, then always falls through to the
    // single `writeOutput` call at the end, whichever branch ran.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // Both checks run before the `rpMode` switch, so the form display and the update path pass
        // through them alike; "525" is the module code handed to the access check.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "525", true);

        String currentPage = AppHelper.getScriptName(request);

        StringBuilder result = new StringBuilder();
        // Modes 1 to 3 add nothing to the body, 4 and 5 process a submitted form, and any other
        // value shows the edit form.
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
                    // The submission check runs before any parameter is read or any SQL is built.
                    AppHelper.checkSubmission(request, db, session);
                    String ID = AppHelper.getStringParam(request, "ID");
                    String StaffID = AppHelper.getStringParam(request, "StaffID");
                    // The date fields are read through `getDateParam` with the session, unlike the
                    // plain string fields around them.
                    String DateOfRequest = AppHelper.getDateParam(request, session, "DateOfRequest");
                    String StartDate = AppHelper.getDateParam(request, session, "StartDate");
                    String EndDate = AppHelper.getDateParam(request, session, "EndDate");
                    String LeaveType = AppHelper.getStringParam(request, "LeaveType");
                    String DaysAlreadyObserved = AppHelper.getStringParam(request, "DaysAlreadyObserved");
                    String DaysRequested = AppHelper.getStringParam(request, "DaysRequested");
                    String ReasonForLeave = AppHelper.getStringParam(request, "ReasonForLeave");
                    String HOD_Supervisor_Remarks = AppHelper.getStringParam(request, "HOD_Supervisor_Remarks");
                    // The ID must be digits only, so "12" passes while "", "12a" or a missing
                    // parameter fail. The thrown exception lands in the generic catch below, which
                    // puts its message in the footer buffer.
                    if (!isRecordId(ID)) {
                        throw new IllegalArgumentException(AppHelper.translatePhrase(session, "Record") + "  " + AppHelper.translatePhrase(session, "not found"));
                    }
                    // The `ApprovalStatus`=0 condition matches the display query, so only rows
                    // still at status 0 can be changed. The affected row count is not examined, so
                    // the logging lines below run either way.
                    db.executeUpdate("update `staffleave`  set`StaffID`='" + StaffID + "'" + ",`DateOfRequest`='" + DateOfRequest + "'" + ",`StartDate`='" + StartDate + "'" + ",`EndDate`='" + EndDate + "'" + ",`LeaveType`='" + LeaveType + "'" + ",`DaysAlreadyObserved`='" + DaysAlreadyObserved + "'" + ",`DaysRequested`='" + DaysRequested + "'" + ",`ReasonForLeave`='" + ReasonForLeave + "'" + ",`HOD_Supervisor_Remarks`='" + HOD_Supervisor_Remarks + "'" +  " where `ID`=" + ID + " and  `ApprovalStatus`=0 ");
                    AppHelper.logFormSubmission(request, db, session);
                    AppHelper.logActivity(request, session, db, AppHelper.translateWord(session, "Updated") + " " + AppHelper.translateWord(session, "Leave-Request") + " " + AppHelper.translateWord(session, "with") + " ID:" + ID);
                    session.setHeaderBuffer("Specified " + "Leave-Request with ID:" + ID + " Updated");
                } catch (SQLException e) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setFooterBuffer(e.getMessage());
                }
                // Runs after success or failure alike, so the reply reflects whichever header or
                // footer message was set above.
                AppHelper.appendReply(result, session, null);
                break;
            default:
                String ID = AppHelper.getStringParam(request, "ID");
                // An invalid ID stops the branch before any query; `writeOutput` still runs and
                // shows the footer message.
                if (!isRecordId(ID)) {
                    session.setFooterBuffer(AppHelper.translatePhrase(session, "Record") + "  " + AppHelper.translatePhrase(session, "not found"));
                    break;
                }
                // Filters on `ApprovalStatus`=0 as well, so an already processed request shows as
                // not found rather than opening for editing.
                ResultSetWrapper RS = db.query("SELECT * FROM `staffleave` where  `ApprovalStatus`=0 and `ID`=" + ID + "");
                if (RS.next()) {
                    // The hidden `rpMode` of 5 sends the posted form into the update branch above.
                    AppHelper.writeFormHeader(result, session, currentPage, new String[]{"rpMode", "5"});
                } else {
                    session.setFooterBuffer(AppHelper.translatePhrase(session, "Record") + "  " + AppHelper.translatePhrase(session, "not found"));
                    // The result set is released before breaking out on the not-found path, as it
                    // is after the form is built.
                    RS.refreshRows();
                    break;
                }
                AppHelper.appendFormField(result, session, "ID", RS.getString("ID"), "Leave-Request -ID", currentPage + "_ID");
                // The picker receives the stored staff ID along with the full name the session
                // looks up for that ID.
                AppHelper.appendPickerField(result, session, "staffpicker", "StaffID", RS.getString("StaffID"), AppHelper.translatePhrase(session, session.getStaffLabel()),
                        true, true, session.getStaffFullName(RS.getInt("StaffID")), new String[0]);
                AppHelper.writeDateField(result, session, "DateOfRequest", RS.getString("DateOfRequest"), "", AppHelper.translatePhrase(session, "Date of Request"), true);

                // Each of the nine options is marked selected only when the stored `LeaveType`
                // equals its value. For example, a stored 3 preselects the third option; a value
                // outside 1 to 9 preselects none.
                AppHelper.appendCategoryPickerWithValue(result, session, "Leave Type", "<select name=\"LeaveType\" required > " + "   <option value=\"1\" " + (RS.getInt("LeaveType") == 1 ? " selected" : "") + " >" + AppHelper.translatePhrase(session, "Annual") + "</option>" + "    <option value=\"2\" " + (RS.getInt("LeaveType") == 2 ? " selected" : "") + ">" + AppHelper.translatePhrase(session, "Sick") + "</option>" + "    <option value=\"3\" " + (RS.getInt("LeaveType") == 3 ? " selected" : "") + ">" + AppHelper.translatePhrase(session, "Maternity") + "</option>" + "    <option value=\"4\" " + (RS.getInt("LeaveType") == 4 ? " selected" : "") + ">" + AppHelper.translatePhrase(session, "Paternity") + "</option>" + "    <option value=\"5\" " + (RS.getInt("LeaveType") == 5 ? " selected" : "") + ">" + AppHelper.translatePhrase(session, "Casual") + "</option>" + "    <option value=\"6\" " + (RS.getInt("LeaveType") == 6 ? " selected" : "") + ">" + AppHelper.translatePhrase(session, "Vacation") + "</option>" + "    <option value=\"7\" " + (RS.getInt("LeaveType") == 7 ? " selected" : "") + ">" + AppHelper.translatePhrase(session, "Compensational") + "</option>" + "    <option value=\"8\" " + (RS.getInt("LeaveType") == 8 ? " selected" : "") + ">" + AppHelper.translatePhrase(session, "Compassionate") + "</option>" + "    <option value=\"9\" " + (RS.getInt("LeaveType") == 9 ? " selected" : "") + ">" + AppHelper.translatePhrase(session, "Others") + "</option>" + "    \n" + "</select>");
                AppHelper.appendNumberField(result, session, "DaysRequested", RS.getString("DaysRequested"), AppHelper.translatePhrase(session, "Leave Days Requested"), true);
                AppHelper.appendNumberField(result, session, "DaysAlreadyObserved", RS.getString("DaysAlreadyObserved"), AppHelper.translatePhrase(session, "Leave Days Initialy/Already Observed"), true);
                AppHelper.writeDateField(result, session, "StartDate", RS.getString("StartDate"), "", AppHelper.translatePhrase(session, "Leave Start Date"), true);
                AppHelper.writeDateField(result, session, "EndDate", RS.getString("EndDate"), "", AppHelper.translatePhrase(session, "Leave End Date"), true);
                // The extra attributes are passed as name/value pairs, here three rows and a
                // 150-character limit.
                AppHelper.writeTextArea(result, session, "ReasonForLeave", RS.getString("ReasonForLeave"), AppHelper.translatePhrase(session, "Reason For Leave"), null, true, new String[]{"rows", "3", "maxlength", "150"});
                AppHelper.writeTextArea(result, session, "HOD_Supervisor_Remarks", RS.getString("HOD_Supervisor_Remarks"), AppHelper.translatePhrase(session, "HOD/Supervisors Remarks"), null, true, new String[]{"rows", "3", "maxlength", "150"});
                AppHelper.appendFormFooter(result, session, currentPage);
                // Called after the last column read, since every field above reads from `RS`.
                RS.refreshRows();
                break;
        }
        // The page title is built from two translated phrases; `rpMode` is passed along so the
        // output step knows which branch ran.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translatePhrase(session, "Edit") + " " + AppHelper.translatePhrase(session, "Leave-Request"), result, rpMode);
    }

    // Accepts only one or more ASCII digits and returns false for null. It sets no length bound,
    // so a very long digit string still passes.
    private static boolean isRecordId(String value) {
        return value != null && value.matches("\\d+");
    }

    // The same name is attached to logged SQL errors in `renderPage`.
    @Override
    public String getServletInfo() {
        return "Staff_Leave_Edit";
    }
}
