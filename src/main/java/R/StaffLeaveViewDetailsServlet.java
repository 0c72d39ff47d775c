/*
 * Shows one staff leave request as an HTML table and handles two posted actions on it: an
 * approve/cancel decision (flagged by save2) and an appended HR-office comment (flagged by save3).
 * renderPage checks the session and module access first. It then runs whichever save branch the
 * request names, and only afterwards reads the row by ID for display, so the table reflects any
 * update just made. The save branches and the display all look the row up through
 * DefaultReport.staffLeaveSelect, given a map holding only the ID. The two forms rendered here
 * post back to this page with ID and their save flag as hidden fields, which chooses the branch on
 * the next call.
 */
package R;

import app.session.SessionSettings;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Staff Leave Request details view servlet
 */
@WebServlet(name = "Staff_Leave_ViewDetails", urlPatterns = {
  "/Staff_Leave_ViewDetails",
  "/Staff_Leave_ViewDetails.jsp"
})
public class StaffLeaveViewDetailsServlet extends BaseServlet {

    // Runs the save branches first and the display last, then hands the built buffer to
    // AppHelper.writeOutput. Both save branches can run in one request if both flags are present.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {

        // Session and module checks come before any database write below, so an unchecked request
        // never reaches the updates.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "526", true);

        // The script name is passed to appendHiddenFields for both forms, so their posts carry
        // this page's hidden state back with them.
        String qstr = AppHelper.getScriptName(request);
        StringBuilder pagetoWriteBuffer = new StringBuilder();
        
        // rpMode is only read here and passed on to writeOutput at the end.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        
        // Only the approval form sets save2, so this branch runs when that form is submitted.
        if(AppHelper.isNotEmpty(AppHelper.getParamValue(request, "save2"))){
            try{
                if (false) throw new SQLException();
                // The session is refreshed before the permission check below reads it.
                AppHelper.refreshSession(request, db, session);
                String id=AppHelper.getRequestString(request,"ID");
                String Comment=AppHelper.getRequestString(request,"Comment");
                // "Type" carries the option chosen in the approval select: "1" for approve, "-1"
                // for cancel.
                String ApprovalStatus=AppHelper.getRequestString(request,"Type"); 
                
                Map m = new HashMap();
                m.put("ID", id);
                // The row is fetched again so the status test and the UPDATE's WHERE clause use
                // the stored row rather than only the posted ID.
                ResultSetWrapper resultSet = db.query("SELECT " + DefaultReport.staffLeaveSelect(m));
                resultSet.next();
                
                // This is the same condition that decides whether the approval form is rendered:
                // permission 528 and a status of 0. Once a decision is stored the status is no
                // longer 0, so a repeated submit makes no change.
                if(session.isAccessAllowed(528)&& resultSet.getInt("ApprovalStatus")==0){
                    // Stores the decision, the UTC time, the acting user's id and the comment in
                    // one statement.
                    db.executeUpdate("UPDATE `staffleave` SET `ApprovalStatus` = '" + ApprovalStatus + "' ,"
                        + "`DateApproved` = UTC_TIMESTAMP() ,"
                        + "`ApprovedBy` = '" + session.getUserId() + "',"
                        + "`Approval_Denial_Comment` = '"+Comment+"' "
                        + " where `staffleave`.`ID` ='" + resultSet.getString("ID") + "'  ");
                    String action="";
                    // Only "1" counts as approval; any other posted value is labelled "Cancled" in
                    // the log and header, e.g. "-1" gives "Cancled".
                    if(AppHelper.isSameValue(ApprovalStatus, "1")){
                        action="Approved";
                    }else{
                        action="Cancled";
                    }
                    AppHelper.logFormSubmission(request, db, session);
                  // For an untranslated session and ID 42 this logs "Approved Leave-Request with
                  // ID:42".
                  AppHelper.logActivity(request,session, db, AppHelper.translateWord(session,action)+" "+AppHelper.translateWord(session,"Leave-Request")+" "+AppHelper.translateWord(session,"with") + " ID:" + id);
                  // The header message is built from untranslated text, unlike the activity log
                  // entry above.
                  session.setHeaderBuffer("Leave-Request with id:" + id + " " + action);
                }
                // refreshRows runs whether or not the update happened.
                resultSet.refreshRows();
            } catch (SQLException e) {
              AppHelper.logQueryError(db.getLastQuery(), e, session, getServletInfo());
            } catch (Exception e) {
              // Any other failure shows only its message in the footer and also lets rendering
              // continue.
              session.setFooterBuffer(e.getMessage());
            }
        }
        
        // The HR-comment form sets save3; the steps mirror the approval branch.
        if (AppHelper.isNotEmpty(AppHelper.getParamValue(request, "save3"))) {
            try{
                if (false) throw new SQLException();
                AppHelper.refreshSession(request, db, session);
                String id=AppHelper.getRequestString(request,"ID");
                String Comment=AppHelper.getRequestString(request,"Comment");
               
                Map m = new HashMap();
                m.put("ID", id);
                ResultSetWrapper resultSet = db.query("SELECT " + DefaultReport.staffLeaveSelect(m));
                resultSet.next();
                
                // Only permission 527 is checked, with no status test, so comments can be added to
                // a request at any status.
                if(session.isAccessAllowed(527)){
                    // A NULL comment column is treated as empty and the new entry is appended.
                    // Starting from NULL with comment "ok", the column becomes "<br/> On <local
                    // time> <user label>ID: <user id> Added: ok". Earlier entries are kept, so the
                    // column grows with each submission.
                    db.executeUpdate("UPDATE `staffleave` SET  `HR_Office_Comment` =concat(if(`HR_Office_Comment` is Null ,'',`HR_Office_Comment`),'<br/> On "+AppHelper.formatDateTimeLocal(session.timeZoneOffset)+" "+session.getUserLabel()+"ID: "+ session.getUserId()+" Added: "+Comment+"')"
                        + " where `staffleave`.`ID` ='" + resultSet.getString("ID") + "'  ");
                    AppHelper.logFormSubmission(request, db, session);
                    AppHelper.logActivity(request,session, db, AppHelper.translateWord(session,"Added")+" "+AppHelper.translateWord(session,"comments")+" "+AppHelper.translateWord(session,"to")+" "+AppHelper.translateWord(session,"Leave-Request")+" "+AppHelper.translateWord(session,"with") + " ID:" + id);
                    session.setHeaderBuffer("Comments added to Leave-Request with id:" + id);
                }
                resultSet.refreshRows();
            } catch (SQLException e) {
              AppHelper.logQueryError(db.getLastQuery(), e, session, getServletInfo());
            } catch (Exception e) {
              session.setFooterBuffer(e.getMessage());
            }
        }
        
        
        // The display reads the ID with getRawParam, while the save branches use getRequestString.
        // The ID can arrive from a link or from either form's hidden field.
        String id=AppHelper.getRawParam(request,"ID");

        Map m = new HashMap();
        m.put("ID", id);

        ResultSetWrapper rsc = db.query("SELECT " + DefaultReport.staffLeaveSelect(m));
        rsc.next();
        // When the lookup yields no ID, no table is appended and writeOutput still sends the page
        // with only its title.
        if (AppHelper.isNotEmpty(rsc.getString("ID"))) {
                String  leaveType="";
                // LeaveType codes 1 to 9 map to translated names. Any other code leaves the cell
                // empty.
                switch (rsc.getInt("LeaveType")){
                    case 1:
                        leaveType=AppHelper.translateText(session,"Annual");
                        break;
                    case 2:
                        leaveType=AppHelper.translateText(session,"Sick");
                        break;
                    case 3:
                        leaveType=AppHelper.translateText(session,"Maternity");
                        break;
                    case 4:
                        leaveType=AppHelper.translateText(session,"Paternity");
                        break;
                    case 5:
                        leaveType=AppHelper.translateText(session,"Casual");
                        break;
                    case 6:
                        leaveType=AppHelper.translateText(session,"Vacation");
                        break;
                    case 7:
                        leaveType=AppHelper.translateText(session,"Compensational");
                        break;
                    case 8:
                        leaveType=AppHelper.translateText(session,"Compassionate");
                        break;
                    case 9:
                        leaveType=AppHelper.translateText(session,"Others");
                        break;
                      
                }
                
                AppHelper.appendHtml(pagetoWriteBuffer,"<table class=\"table table-condensed table-striped\">     "
                    + "<tr><td>" + AppHelper.translateText(session,"Leave-Request ID") + ": </td>"
                    + "<td>" + rsc.getString("ID") + "</td>"
                    + "     </tr>"
                    + "<tr>"
                    + "<td>" + AppHelper.translateText(session,"ApprovalStatus") + "</td>"
                    + "<td>\n");
                // Status 1 shows a green check, -1 a red cross, and any other value, including 0,
                // the pending icon.
                if (rsc.getInt("ApprovalStatus") == 1) {
                      AppHelper.appendHtml(pagetoWriteBuffer,"<i class=\"taskicon green fa fa-check \" title=\"" + "Approved" + "\"/>");
                    } else if (rsc.getInt("ApprovalStatus") == -1) {
                      AppHelper.appendHtml(pagetoWriteBuffer,"<i class=\"taskicon red fa fa-times-circle \" title=\"" + "Canceled" + "\" />");
                    } else {
                      AppHelper.appendHtml(pagetoWriteBuffer,"<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\""+"Pending"+"\"/>");
                      
                    }
                // The office-location row is only included when multi-office location is set to 1
                // in the session. Staff, registrar and location cells show the raw id next to the
                // resolved name.
                AppHelper.appendHtml(pagetoWriteBuffer,"\t </td>"
                    + "     </tr>"
                    + "<tr><td>" + AppHelper.translateText(session,"Leave Type") + "</td>"
                    + "<td>" + leaveType + "</td>"
                    + "     </tr><tr><td>" + AppHelper.translateText(session,"Date Of Request") + "</td>"
                    + "<td>" + AppHelper.formatDateValue(session.timeZoneOffset,session.getDateFormat(),rsc.getString("DateOfRequest")) + "</td>"
                    + "</tr>\n"
                    + "<tr><td>" + AppHelper.translateText(session,"Days Requested") + "</td>"
                    + "<td>" + rsc.getString("DaysRequested") + "</td>"
                    + "</tr>"
                    + "<tr><td>" + AppHelper.translateText(session,"Start Date") + "</td>"
                    + "<td>" + AppHelper.formatDateValue(session.timeZoneOffset,session.getDateFormat(),rsc.getString("StartDate")) + "</td>"
                    + "</tr>"
                    + "<tr><td>" + AppHelper.translateText(session,"End Date") + "</td>"
                    + "<td>" + AppHelper.formatDateValue(session.timeZoneOffset,session.getDateFormat(),rsc.getString("EndDate")) + "</td>"
                    + "</tr>"
                    + "<tr><td>" + AppHelper.translateText(session,"Leave Days Initialy/Already Observed") + "</td>"
                    + "<td>" + rsc.getString("DaysAlreadyObserved") + "</td>"
                    + "</tr>"
                    + "<tr><td>" + AppHelper.translateText(session,"Reason For Leave") + "</td>"
                    + "<td>" + rsc.getString("ReasonForLeave") + "</td>"
                    + "</tr>"
                            
                    + "<tr><td>" + AppHelper.translateText(session,"HOD/Supervisor Remarks") + "</td>"
                    + "<td>" + rsc.getString("HOD_Supervisor_Remarks") + "</td>"
                    + "</tr>"
                    + "<tr><td>"+ AppHelper.translateText(session,session.getStaffLabel())+"</td>"
                    + "<td>" + rsc.getString("StaffID") +" : "+ rsc.getString("StaffName")+ "</td>"
                    + "</tr>"
                            
                    + "<tr><td>" + AppHelper.translateText(session,"Employee No") + "</td>"
                    + "<td>" + rsc.getString("EmployeeID") + "</td>"
                    + "</tr>"
                            
                    + "<tr><td>Designation</td>"
                    + "<td>" + rsc.getString("Designation") + "</td>"
                    + "</tr>"
                    + "<tr><td>"+ session.getDepartmentLabel() +"</td>"
                    + "<td>" + rsc.getString("Depts") + "</td>"
                    + "</tr>"
                + (session.getMultiOfficeLocation() == 1
                    ? "<tr>"
                    + "<td>" + session.getOfficeLocationLabel() + "</td>"
                    + "<td>" + rsc.getString("LocationID") + " : " + session.getLocationName(rsc.getInt("LocationID")) + "</td>"
                    + "</tr>"
                    + "" : "")
                + "<tr>"
                    + "<td>" + AppHelper.translateText(session,"Registered By") + "</td>"
                    + "<td>" + rsc.getString("WrittenBy") + "::" + session.getUserFullName(rsc.getInt("WrittenBy")) + "</td>"
                    + "     </tr>"
                + "     \n" + "<tr>"
                + "<td>");
                // For pending requests (neither 1 nor -1) the label cell stays blank, but the
                // DateApproved value is still printed next to it.
                if (rsc.getInt("ApprovalStatus") == -1) {
                    AppHelper.appendHtml(pagetoWriteBuffer,"Date Canceled:");
                } else if (rsc.getInt("ApprovalStatus") == 1) {
                     AppHelper.appendHtml(pagetoWriteBuffer,"Date Approved:");
                }
                
                AppHelper.appendHtml(pagetoWriteBuffer,"       </td><td>" + rsc.getString("DateApproved") + "</td>"
                        + "     </tr>"
                        + "<tr>"
                        + "<td>");
                if (rsc.getInt("ApprovalStatus") == -1) {
                    AppHelper.appendHtml(pagetoWriteBuffer,"Canceled By:");
                } else if (rsc.getInt("ApprovalStatus") == 1) {
                     AppHelper.appendHtml(pagetoWriteBuffer,"Approved By:");
                }
                
                AppHelper.appendHtml(pagetoWriteBuffer,"</td><td>");
                // The approver cell stays empty until ApprovedBy is set, which only the approval
                // update does.
                if (AppHelper.isSet(rsc.getString("ApprovedBy"))) {
                    AppHelper.appendHtml(pagetoWriteBuffer,rsc.getString("ApprovedBy") + "::" + session.getUserFullName(rsc.getInt("ApprovedBy")));
                }
                AppHelper.appendHtml(pagetoWriteBuffer,"</td>     </tr>"
                        + "<tr><td>" + AppHelper.translateText(session,"Approval/Denial Comment") + "</td>"
                        + "<td>\n");
                // This mirrors the save2 guard, so the form is offered exactly when a submit from
                // it would be accepted.
                if(session.isAccessAllowed(528)&& rsc.getInt("ApprovalStatus")==0){
                    AppHelper.appendHtml(pagetoWriteBuffer,"\t<form    method=\"post\" targetcontainer=\"1\" >   "
                    + "\t<input name=\"ID\" type=\"hidden\" value=\"" + rsc.getString("ID") + "\" />"
                    + "       <input name=\"save2\" type=\"hidden\" value=\"1\" />");
                    AppHelper.appendHiddenFields(pagetoWriteBuffer, qstr, session);

                    // The option values here are what the save2 branch reads back as "Type".
                    AppHelper.appendLabeledSelect(pagetoWriteBuffer, session, "Approve/Cancel","<select name=\"Type\" class=\"form-control\">"+"<option value=\"1\">" + AppHelper.translateText(session,"Approve") + "</option>"+"<option value=\"-1\">"+ AppHelper.translateText(session, "Cancel") +"</option>"+"</select>");
                    // The comment box is limited to 150 characters on the client side.
                    AppHelper.appendTextArea(pagetoWriteBuffer, session, "Comment", "", AppHelper.translateText(session,"Write your Comment"), null, true, new String[]{"rows", "3", "maxlength", "150"});
                    AppHelper.appendHtml(pagetoWriteBuffer,"<p class='pull-right'> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Submit\" /></p>"
                        + "</form>\t\t   \n");
                }else{
                    // Without permission 528, or once a decision exists, the stored decision
                    // comment is shown read-only.
                    AppHelper.appendHtml(pagetoWriteBuffer,rsc.getString("Approval_Denial_Comment"));
                }
                
                AppHelper.appendHtml(pagetoWriteBuffer,"</td>     </tr>"
                        + "<tr><td>" + AppHelper.translateText(session,"HR-Office Comments") + "</td>"
                        + "<td>\n");
                 // The accumulated HR comments are always shown; the form for adding one follows
                 // only with permission 527.
                 AppHelper.appendHtml(pagetoWriteBuffer,rsc.getString("HR_Office_Comment"));
                if(session.isAccessAllowed(527)){
                    AppHelper.appendHtml(pagetoWriteBuffer,"\t<hr/><form    method=\"post\" targetcontainer=\"1\" >   "
                        + "\t<input name=\"ID\" type=\"hidden\" value=\"" + rsc.getString("ID") + "\" />"
                        + "       <input name=\"save3\" type=\"hidden\" value=\"1\" />");
                    AppHelper.appendHiddenFields(pagetoWriteBuffer, qstr, session);
                   
                    AppHelper.appendTextArea(pagetoWriteBuffer, session, "Comment", "", AppHelper.translateText(session,"Write your Comment"), null, true, new String[]{"rows", "3", "maxlength", "150"});
                    
                    AppHelper.appendHtml(pagetoWriteBuffer,"<p class='pull-right'> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Submit\" /></p>"
                        + "   \n</form>   \n\t\t   \n");
                }
                AppHelper.appendHtml(pagetoWriteBuffer,"</td>     </tr></table>");
              }

              // The row set is refreshed even when no table was rendered.
              rsc.refreshRows();
              // The page title is translated; rpMode from the request selects how writeOutput
              // presents the buffer.
              AppHelper.writeOutput(request, response, db, session,  AppHelper.translateText(session,"View Leave-Requests Details"), pagetoWriteBuffer, rpMode);
            
    }

    // This name is also the source label passed to logQueryError in both save branches.
    @Override
    public String getServletInfo() {
        return "Staff_Leave_ViewDetails";
    }
}
