/*
 * Edits one user account through a two-step exchange in a single servlet: a request without a save
 * mode loads the account and renders an edit form, and the form posts back with rpMode=5 to the
 * save branch, which validates the input and writes it with one UPDATE on `users`. Both paths
 * first pass the session and module-access checks, then build their HTML into one StringBuilder
 * that writeOutput sends at the end. Saving also flags the user's `session` rows, records the
 * submission and logs the activity. The helpers htmlAttr and sqlText escape values for the page
 * markup and for single-quoted SQL literals.
 */
package app.admin2;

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

import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Both the servlet path and the older .jsp path reach this same handler.
 */
@WebServlet(name = "Admin_UserEdit", urlPatterns = {"/Admin_UserEdit", "/Admin_UserEdit.jsp"})
public class UserEditServlet extends BaseServlet {

    public UserEditServlet() {
    }

    // Chooses its branch from the integer parameter rpMode: 1 to 3 do nothing but produce output,
    // 4 and 5 save, and any other value (including a missing one) renders the form. Save failures
    // are turned into footer messages or query-error logs and do not end the request, while the ID
    // 1 check in the render branch throws out of this method; @SneakyThrows lets checked
    // exceptions pass without a throws clause.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {

        // The session and module-access checks come before any request parameter is read, so each
        // branch below can assume they have passed.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess2(request, session, db, "20,22", true);
        String scriptName = AppHelper.getScriptName(request);
        String strPage = "";
        StringBuilder buf = new StringBuilder();
        String uID = "";
        // The form rendered by the default branch posts rpMode=5 (see appendHiddenPairs below),
        // which routes the submission into the save case.
        int iAction = AppHelper.getIntParam(request, "rpMode");
        switch (iAction) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // Lets the try block possibly throw SQLException, so the Java compiler accepts
                    // the SQLException catch clause below whatever the called helpers declare.
                    if (false) throw new SQLException();
                    AppHelper.checkCsrfToken(request, db, session);
                    uID = AppHelper.getStringParam(request, "ID");
                    // ID 1 is rejected before anything is read or written, so the later checks
                    // against "1" in this branch always pass.
                    if (AppHelper.equalsSafe(uID, "1")) throw new ConnectionException(session.getUserLabel() + " with ID: 1 cannot be edited");
                    String staffID = AppHelper.getStringParam(request, "StaffID");
                    // Both IDs are placed unquoted into SQL below
                    if (!uID.matches("\\d+") || !staffID.matches("\\d+")) {
                        throw new ConnectionException("Invalid ID");
                    }
                    String key = AppHelper.getStringParam(request, "Access");
                    int AccessGroupID = AppHelper.getIntValue(request, "PreDefinedPriv");
                    String allowedLocations = AppHelper.getStringParam(request, "AllowedLocations");
                    // Unquoted "NULL" goes into the SET clause as an SQL null, which clears the
                    // column; values that are present are wrapped in single quotes instead.
                    String AccessStartTime = "NULL";
                    String AccessEndTime = "NULL";
                    String AccessDays = "NULL";
                    String AccessIPs = "NULL";
                    String AccessDevices = "NULL";
                    // The time, day, IP and device restrictions are only read, and later only
                    // written, when the TimeRestrictedAccess setting equals 1; otherwise those
                    // columns keep their stored values.
                    if ((session.getSettingInt("TimeRestrictedAccess") == 1) && (!AppHelper.equalsSafe(uID, "1"))) {
                        AccessStartTime = "'" + sqlText(AppHelper.getTimeParam(request, session, "AccessStartTime")) + "'";
                        AccessEndTime = "'" + sqlText(AppHelper.getTimeParam(request, session, "AccessEndTime")) + "'";
                        AccessDays = "'" + AppHelper.getStringParam(request, "AccessDays") + "'";

                        String iP1 = AppHelper.getStringParam(request, "IP1");
                        String iP2 = AppHelper.getStringParam(request, "IP2");
                        String iP3 = AppHelper.getStringParam(request, "IP3");
                        String iP4 = AppHelper.getStringParam(request, "IP4");
                        String iP5 = AppHelper.getStringParam(request, "IP5");
                        String ip_param = "";
                        if (!iP1.isEmpty()) ip_param = iP1;
                        if (!iP2.isEmpty()) ip_param += "," + iP2;
                        if (!iP3.isEmpty()) ip_param += "," + iP3;
                        if (!iP4.isEmpty()) ip_param += "," + iP4;
                        if (!iP5.isEmpty()) ip_param += "," + iP5;
                        if (!ip_param.isEmpty()) {
                            ip_param = AppHelper.trimTrailingChar(ip_param, ',');
                            AccessIPs = "'" + sqlText(ip_param) + "'";
                        }
                        String dV1 = AppHelper.getStringParam(request, "DV1");
                        String dV2 = AppHelper.getStringParam(request, "DV2");
                        String dV3 = AppHelper.getStringParam(request, "DV3");
                        String dV4 = AppHelper.getStringParam(request, "DV4");
                        String dV5 = AppHelper.getStringParam(request, "DV5");

                        String dev_param = "";
                        // Builds the device list the same way as the IP list, from the DV1 to DV5
                        // selects, so selecting no device stores NULL.
                        if (!dV1.isEmpty()) dev_param = dV1;
                        if (!dV2.isEmpty()) dev_param += "," + dV2;
                        if (!dV3.isEmpty()) dev_param += "," + dV3;
                        if (!dV4.isEmpty()) dev_param += "," + dV4;
                        if (!dV5.isEmpty()) dev_param += "," + dV5;
                        if (!dev_param.isEmpty()) {
                            dev_param = AppHelper.trimTrailingChar(dev_param, ',');
                            AccessDevices = "'" + sqlText(dev_param) + "'";
                        }
                    }
                    // A browser does not submit an unchecked checkbox, so a missing Enabled
                    // parameter means disabled and the default "0" is kept.
                    String enabled = "0";
                    if (AppHelper.isPresent(AppHelper.getParamValue(request, "Enabled"))) {
                        enabled = AppHelper.getStringParam(request, "Enabled");
                    }
                    // Access is the hidden field that holds the chosen privilege list; a blank
                    // value stops the save before any database work.
                    if (AppHelper.isBlank(key)) {
                        throw new ConnectionException("Privileges not specified");
                    }
                    // Looks up the user's current staff link; the staff existence check below only
                    // runs when the submitted StaffID differs from the stored one, so keeping the
                    // same staff member needs no lookup.
                    ResultSetWrapper rs2 = db.query("select `StaffID` from `users` where `UID`=" + uID);
                    rs2.next();
                    if (!rs2.getString("StaffID").equals(staffID)) {
                        String query = "select `MobileNumber` from `staff` where `ID`=" + staffID;
                        // Editors without access to module 20 may only link staff from their own
                        // location; the count must be exactly 1, so a missing ID or another
                        // location's staff gives the not-found message.
                        if (!session.isAccessAllowed(20)) query += " and `LocationID`=" + session.getLocationId();
                        int count = db.getRowCount(db.query(query));
                        if (count != 1) {
                            throw new ConnectionException(session.getStaffLabel() + "ID: " + staffID + " not found or not in your " + session.getOfficeLocationLabel());
                        }
                    }
                    String newKey = "";
                    if (!AppHelper.isSameUser(uID, session.getUserId())) {//cannot edit own privileges
                        // For another user the submitted list goes through
                        // session.intersectAccessIds and is wrapped as "0:<result>:"; for the
                        // editor's own account the session's current access list is written back,
                        // so any privileges they submit for themselves have no effect.
                        String resultPrivileges = session.intersectAccessIds(key);
                        newKey = "0:" + resultPrivileges + ":";
                    } else {
                        newKey = session.getAccessList() + ":";
                    }

                    // The SET clause is built from fragments that each end with a comma; Enabled
                    // comes last without one, so the WHERE clause can be appended directly.
                    String query = "update `users`  set";
                    if (!AppHelper.equalsSafe(uID, "1")) {
                        query += " `Access`= '" + newKey + "',";
                        query += " `AccessGroupID`= '" + AccessGroupID + "',";
                    }
                    if ((session.getSettingInt("TimeRestrictedAccess") == 1) & (!AppHelper.equalsSafe(uID, "1"))) {
                        query += " `AccessStartTime`= " + AccessStartTime + ",";
                        query += " `AccessEndTime`= " + AccessEndTime + ",";
                        query += " `AccessDays`= " + AccessDays + ",";
                        query += " `AccessIPs`= " + AccessIPs + ",";
                        query += " `AccessDevices`= " + AccessDevices + ",";
                    }
                    // Only an editor whose own user ID is 1 writes AllowedLocations; for anyone
                    // else the stored value is left unchanged.
                    if (session.getUserId() == 1) {
                        query += " `AllowedLocations`= '" + sqlText(allowedLocations) + "',";
                    }
                    query += " `StaffID`= '" + staffID + "',";
                    query += "`Enabled`='" + sqlText(enabled) + "'  ";

                    db.executeUpdate(query + " where `UID`=" + uID);
                    // Marks every `session` row of the edited user with Widerelogin=1 after the
                    // account row is updated; if the first update throws, this line never runs.
                    db.executeUpdate("update `session` set `Widerelogin`=1 where `UID`=" + uID);
                    // Recording, logging and the header message only happen after both updates
                    // have succeeded, since any exception jumps straight to a catch clause.
                    AppHelper.recordSubmission(request, db, session);
                    AppHelper.logActivity(request, session, db, AppHelper.translateText(session, "Updated") + " " + AppHelper.translateText(session, session.getUserLabel()) + " " + AppHelper.translateText(session, "with") + " ID:" + uID);
                    session.setHeaderBuffer("" + session.getUserLabel() + " account with ID: " + uID + "  Updated ");
                } catch (SQLException e) {
                    // Database errors are logged with the last query text and this servlet's info
                    // string, and the user sees no footer message for them.
                    AppHelper.logQueryError(db.getLastQuery(), e, session, this.getServletInfo());
                } catch (Exception ex) {
                    // Every other failure, including the validation messages thrown above, becomes
                    // the footer text; in both cases appendReply still builds the reply.
                    session.setFooterBuffer(ex.getMessage());
                }
                AppHelper.appendReply(buf, session, null);
                break;
            default:
                ResultSetWrapper rs;
                // Unlike the save branch, the ID 1 check here is outside any try block, so the
                // exception leaves renderPage.
                uID = AppHelper.getIdParam(request, "ID");
                if (AppHelper.equalsSafe(uID, "1")) throw new ConnectionException(session.getUserLabel() + " with ID: 1 cannot be edited");
                // The filter map always restricts the query to the requested UID, and adds the
                // editor's LocationID unless they can access module 20, so users at other
                // locations come back as not found.
                Map data = new HashMap();
                data.put("UID", uID);
                if (!session.isAccessAllowed(20)) {
                    data.put("LocationID", "" + session.getLocationId());
                }
                rs = db.query("SELECT " + DefaultReport.selectUsersWithPasswords(data));
                // An empty result shows the "Record not found" footer and renders no form fields.
                if (!rs.next()) {
                    session.setFooterBuffer(AppHelper.translate(session, "Record") + "  " + AppHelper.translate(session, "not found"));
                    rs.refreshRows();
                } else {
                    // The hidden rpMode=5 pair is what sends the form's submission into the save
                    // case.
                    AppHelper.appendHiddenPairs(buf, session, scriptName, "rpMode", "5");
                    AppHelper.appendReadOnlyField(buf, session, "ID", rs.getString("UID"), AppHelper.translate(session, session.getUserLabel()) + "-ID");
                    AppHelper.appendToggleCheckbox(buf, session, "Enabled", "1", "0", rs.getInt("Enabled") == 1, "Enabled", null);
                    AppHelper.appendPopupPicker(buf, session, "staffpicker", "StaffID", rs.getString("StaffID"), AppHelper.translate(session, session.getStaffLabel()), true, true, AppHelper.escapeHtml(rs.getString("Title")) + " " + AppHelper.escapeHtml(rs.getString("FirstName")) + " " + AppHelper.escapeHtml(rs.getString("LastName")) + "<br/>" + AppHelper.escapeHtml(rs.getString("Designation")) + "-" + AppHelper.escapeHtml(rs.getString("Depts")) + " " + session.getDepartmentLabel());
                    // The restriction fields are only drawn when TimeRestrictedAccess is 1,
                    // matching the condition the save branch uses to read them; stored times are
                    // shown shifted by the session's time-zone offset.
                    if ((session.getSettingInt("TimeRestrictedAccess") == 1) && (rs.getInt("UID") != 1)) {
                        AppHelper.appendTimeRange(buf, session, "System Access Time", "AccessStartTime", AppHelper.formatTimeStr(session.timeZoneOffset, rs.getString("AccessStartTime")), "AccessEndTime", AppHelper.formatTimeStr(session.timeZoneOffset, rs.getString("AccessEndTime")), true);
                        // Checkbox state per weekday, Monday first
                        String[] dayChecks = {"", "", "", "", "", "", ""};

                        // Each stored day number indexes dayChecks directly, so AccessDays "0,2,4"
                        // checks Monday, Wednesday and Friday.
                        String AccessDays = rs.getString("AccessDays");
                        if ((AccessDays != null) && (!AccessDays.isEmpty())) {
                            String[] AccessDays_arr = AccessDays.split(",");
                            for (String d : AccessDays_arr)
                                dayChecks[AppHelper.parseIntOrZero(d)] = "checked";
                        }
                        // The visible checkboxes have no name and are never posted; the script
                        // rebuilds the hidden AccessDays field from the checked boxes in table
                        // order on each change, so checking Tuesday and Sunday yields "1,6", the
                        // value the save branch reads.
                        AppHelper.writeFormGroupWithContent(buf, session, AppHelper.translate(session, "System Access Days"), true, "<table class=\"table table-condensed table-striped\" id=\"" + scriptName + "AccessDaysContainer\">"
                                + "<tr><td>" + AppHelper.translate(session, "Mondays") + "</td><td><input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + dayChecks[0] + " value='0'></td></tr>"
                                + "<tr><td>" + AppHelper.translate(session, "Tuesdays") + "</td><td><input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + dayChecks[1] + " value='1'></td></tr>"
                                + "<tr><td>" + AppHelper.translate(session, "Wednessdays") + "</td><td><input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + dayChecks[2] + " value='2'></td></tr>"
                                + "<tr><td>" + AppHelper.translate(session, "Thursdays") + "</td><td><input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + dayChecks[3] + " value='3'></td></tr>"
                                + "<tr><td>" + AppHelper.translate(session, "Fridays") + "</td><td><input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + dayChecks[4] + " value='4'></td></tr>"
                                + "<tr><td>" + AppHelper.translate(session, "Saturdays") + "</td><td><input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + dayChecks[5] + " value='5'></td></tr>"
                                + "<tr><td>" + AppHelper.translate(session, "Sundays") + "</td><td><input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + dayChecks[6] + " value='6'></td></tr>"
                                + "</table>"
                                + "<input id='" + scriptName + "AccessDays' name=\"AccessDays\" type='hidden'value=\"" + htmlAttr(rs.getString("AccessDays")) + "\" />"
                                + "<script>  function " + scriptName + "AccessDays_changed(caller){var accessdata=''; $('.acd_c:checked',$('#" + scriptName + "AccessDaysContainer')).each(function(){ if(accessdata=='') accessdata=this.value; else accessdata+=','+this.value;  }); $$('" + scriptName + "AccessDays').value=accessdata;}</script>");

                        // Stored IPs fill the slots in order; only the first five slots feed the
                        // IP1 to IP5 boxes.
                        String AccessIPs = rs.getString("AccessIPs");
                        String[] IP_arr = {"", "", "", "", "", ""};
                        if ((AccessIPs != null) && (!AccessIPs.isEmpty())) {
                            String[] AccessIPs_arr = AccessIPs.split(",");
                            int tempH;
                            tempH = 0;
                            for (String d : AccessIPs_arr) {
                                IP_arr[tempH] = d;
                                tempH++;
                            }
                        }

                        String AccessDevices = rs.getString("AccessDevices");
                        String[] Devices_arr = {"", "", "", "", "", ""};
                        if ((AccessDevices != null) && (!AccessDevices.isEmpty())) {
                            String[] AccessDevices_arr = AccessDevices.split(",");
                            int tempH;
                            tempH = 0;
                            for (String d : AccessDevices_arr) {
                                Devices_arr[tempH] = d;
                                tempH++;
                            }
                        }
                        // Suggest each recent IP together with its surrounding subnets
                        String IPLIST = "";
                        // Suggestions come from the edited user's five most recent distinct log
                        // IPs, or from the editor's own log when the edited user has none.
                        ResultSetWrapper logIPs = db.query("select distinct `IP` from `act_log` where `UserID`=" + rs.getString("UID") + " order by `DateTime` desc limit 5");
                        if (logIPs.getRowCount() == 0) logIPs = db.query("select distinct `IP` from `act_log` where `UserID`=" + session.getUserId() + " order by `DateTime` desc limit 5");
                        while (logIPs.next()) {
                            String[] IP = logIPs.getString("IP").split("\\.");
                            try {
                                if (IP.length > 1) {
                                    String IPLIST_temp = logIPs.getString("IP") + "," + logIPs.getString("IP") + "/29" + "," + logIPs.getString("IP") + "/28" + "," + logIPs.getString("IP") + "/27" + "," + IP[0] + "." + IP[1] + "." + IP[2] + ".0/24" + ",";
                                    if (IPLIST.isEmpty()) IPLIST = IPLIST_temp;
                                    else IPLIST = IPLIST + "," + IPLIST_temp;
                                }
                            } catch (Exception ex) {

                            }
                        }
                        AppHelper.writeFormGroupStart(buf, session, AppHelper.translate(session, "Allowed IP Addresses"), false);
                        AppHelper.appendHtml(buf, "<div class=\"callout callout-info\">"
                                + "          <p> In each box below, you may enter either a single IP address or a subnet<br/> Beside each box is a list of the last 5 IP addresses and subnets used by this user </p>"
                                + "</div>"
                                + "<table class=\"table table-condensed table-striped\" >"
                                + "<tr><td>1</td><td style='width: 96%;height: 35px;'>");
                        // Each of the five boxes offers the same IPLIST suggestions split on
                        // commas, shows the stored entry for its slot and accepts up to 35
                        // characters.
                        AppHelper.writeDatalistSelect(buf, session, "IP1", IP_arr[0], IPLIST, ",", false, "maxlength", "35");
                        AppHelper.appendHtml(buf, "</td></tr><tr><td>2</td><td style='width: 96%;height: 35px;'>");
                        AppHelper.writeDatalistSelect(buf, session, "IP2", IP_arr[1], IPLIST, ",", false, "maxlength", "35");
                        AppHelper.appendHtml(buf, "</td></tr>"
                                + "<tr><td>3</td><td style='width: 96%;height: 35px;'>");
                        AppHelper.writeDatalistSelect(buf, session, "IP3", IP_arr[2], IPLIST, ",", false, "maxlength", "35");
                        AppHelper.appendHtml(buf, "</td></tr>"
                                + "<tr><td>4</td><td style='width: 96%;height: 35px;'>");
                        AppHelper.writeDatalistSelect(buf, session, "IP4", IP_arr[3], IPLIST, ",", false, "maxlength", "35");
                        AppHelper.appendHtml(buf, "</td></tr>"
                                + "<tr><td>5</td><td style='width: 96%;height: 35px;'>"
                        );
                        AppHelper.writeDatalistSelect(buf, session, "IP5", IP_arr[4], IPLIST, ",", false, "maxlength", "35");
                        AppHelper.appendHtml(buf, "</td></tr></table>");
                        AppHelper.closeFormGroup(buf, session);

                        String devclist = " ";
                        // Device names use the same fallback as the IP suggestions: the edited
                        // user's recent log entries first, the editor's when there are none.
                        ResultSetWrapper logDev = db.query("select distinct `SystemName` from `act_log` where `UserID`=" + rs.getString("UID") + " order by `DateTime` desc limit 5");
                        if (logDev.getRowCount() == 0) logDev = db.query("select distinct `SystemName` from `act_log` where `UserID`=" + session.getUserId() + " order by `DateTime` desc limit 5");
                        while (logDev.next()) {
                            if (devclist.isEmpty()) devclist = logDev.getString("SystemName");
                            else devclist = devclist + "," + logDev.getString("SystemName");
                        }
                        AppHelper.writeFormGroupWithContent(buf, session, AppHelper.translate(session, "Allowed Devices(browsers)"), false, "<div class=\"callout callout-info\">"
                                + "          <p> Each list below has the last 5 used devices/browsers. You may select any </p>"
                                + "</div>"
                                + "<table class=\"table table-condensed table-striped\" >"
                                + "<tr><td>1</td><td style='width: 96%;height: 35px;'>"
                                + "");
                        // Each of the five device selects offers the same recent-device list and
                        // preselects the stored device for its slot.
                        AppHelper.writeSelect(buf, session, "DV1", Devices_arr[0], false, devclist, "maxlength", "100");
                        AppHelper.appendHtml(buf, "</td></tr>"
                                + "<tr><td>2</td><td style='width: 96%;height: 35px;'>"
                                + "");
                        AppHelper.writeSelect(buf, session, "DV2", Devices_arr[1], false, devclist, "maxlength", "100");
                        AppHelper.appendHtml(buf, "</td></tr>"
                                + "<tr><td>3</td><td style='width: 96%;height: 35px;'>"
                                + "");
                        AppHelper.writeSelect(buf, session, "DV3", Devices_arr[2], false, devclist, "maxlength", "100");
                        AppHelper.appendHtml(buf, "</td></tr>"
                                + "<tr><td>4</td><td style='width: 96%;height: 35px;'>"
                                + "");
                        AppHelper.writeSelect(buf, session, "DV4", Devices_arr[3], false, devclist, "maxlength", "100");
                        AppHelper.appendHtml(buf, "</td></tr>"
                                + "<tr><td>5</td><td style='width: 96%;height: 35px;'>"
                                + "");
                        AppHelper.writeSelect(buf, session, "DV5", Devices_arr[4], false, devclist, "maxlength", "100");
                        AppHelper.appendHtml(buf, "</td></tr>"
                                + "</table>");
                        AppHelper.closeFormGroup(buf, session);
                    }
                    // The global-view location list is only drawn for an editor with user ID 1
                    // when the office uses several locations, the same editor the save branch lets
                    // write AllowedLocations.
                    if (session.isMultiOfficeLocation() && (session.getUserId() == 1)) {
                        AppHelper.appendHtml(buf, "<hr/><h3 class=\"header left\">Restrict Global-Views to " + session.getOfficeLocationLabel() + "(s) below</h3>\n");
                        String[] AccessLocations = rs.getString("AllowedLocations").split(",");

                        AppHelper.appendHtml(buf, "<table class=\"table table-condensed table-striped\" id=\"" + scriptName + "LocationGlobalView\">");
                        if (session.officeLocations != null)
                            for (int ik = 0; ik < session.officeLocations.size(); ik++) {
                                // Disabled locations get no row, but numbering still follows the
                                // full list, so with locations A enabled, B disabled and C enabled
                                // the checkbox values are 1 and 3.
                                if (session.officeLocations.get(ik).isEnabled()) {
                                    String sel = "";
                                    // The value of each location checkbox is its 1-based position
                                    // in session.officeLocations. Stored AllowedLocations entries use the
                                    // same numbering.
                                    if (AppHelper.indexOfObject(((ik + 1) + ""), AccessLocations)) {
                                        sel = " checked";
                                    }
                                    AppHelper.appendHtml(buf, "<tr><td>" + session.officeLocations.get(ik).getName() + "</td><td><input onchange='" + scriptName + "AllowedLocations_changed(this)' class='acd_c' type='checkbox' " + sel + " value='" + (ik + 1) + "'></td></tr>");
                                }
                            }
                        // This script and the AccessDays script both collect checked boxes of
                        // class acd_c, but each looks only inside its own container id, so the two
                        // lists do not mix.
                        AppHelper.appendHtml(buf, "</table>"
                                + "<input id='" + scriptName + "AllowedLocations' name=\"AllowedLocations\" type='hidden'value=\"" + htmlAttr(rs.getString("AllowedLocations")) + "\" />"
                                + "<script>  function " + scriptName + "AllowedLocations_changed(caller){var accessdata=''; $('.acd_c:checked',$('#" + scriptName + "LocationGlobalView')).each(function(){ if(accessdata=='') accessdata=this.value; else accessdata+=','+this.value;  }); $$('" + scriptName + "AllowedLocations').value=accessdata;}</script>");
                    }
//GRANT PRIVILEGE------------------------------------------------------------
                    AppHelper.appendHtml(buf, "\t\n"
                            + "       <input name=\"Access\" id=\"" + scriptName + "Access\"  type=\"hidden\" value=\"" + htmlAttr(rs.getString("Access")) + "\"/>"
                            + "<hr/>");
                    AppHelper.appendHtml(buf, "    <div class=\"scrolldiv\" id=\"" + scriptName + "garntedpri\">"
                            + "<h3 class=\"header left\">" + AppHelper.translate(session, "Granted Privileges") + "</h3>");

                    AppHelper.writeLabeledFormGroupStart(buf, session, AppHelper.translate(session, "Pre-Defined Privilege Group"));
                    // Choosing option 0 shows the privilege picker; any other group hides it and
                    // copies that option's code attribute, the group's Modules value, into the
                    // Access field before the picker is re-initialised.
                    AppHelper.appendHtml(buf, "<select class=\"form-control\" name=\"PreDefinedPriv\" onchange=\"if(this.value==0) $('#" + scriptName + "privpicker').show(); else $('#" + scriptName + "privpicker').hide(); pU.ps." + scriptName + ".denyall('acc');$$('" + scriptName + "Access').value=getcomboattr(this,'code');pU.ps." + scriptName + ".init();\" >"
                            + "       <option value=\"0\" code=\"\">" + AppHelper.translate(session, "Specify Privileges") + "</option>");
                    // Lists the groups owned by the editor plus the edited user's current group,
                    // so the current group stays selectable even if another user owns it.
                    ResultSetWrapper prepriv = db.query("SELECT * FROM `prepriv` where `UserID`=" + session.getUserId() + " or `ID`=" + rs.getString("AccessGroupID"));
                    while (prepriv.next()) {
                        String sel = "";
                        if (rs.getInt("AccessGroupID") == prepriv.getInt("ID")) {
                            sel = "selected";
                        }
                        AppHelper.appendHtml(buf, "<option " + sel + " code=\"" + htmlAttr(prepriv.getString("Modules")) + "\" value=\"" + htmlAttr(prepriv.getString("ID")) + "\" >" + htmlAttr(prepriv.getString("Description")) + "</option>");

                    }
                    AppHelper.appendHtml(buf, "    </select>");
                    AppHelper.closeFormGroup(buf, session);

                    // The picker starts hidden when the user already belongs to a predefined
                    // group, that is when AccessGroupID is above zero.
                    AppHelper.appendHtml(buf, " <div  id=\"" + scriptName + "privpicker\" style=\"" + (rs.getInt("AccessGroupID") > 0 ? "display:none;" : "") + "\">");
                    ModulePrivilegePopup.appendPrivilegePopup(buf, session, scriptName, db);
                    AppHelper.appendHtml(buf, "</div>"
                            + "</div>"
                    );
                    AppHelper.appendDefaultControls(buf, session, scriptName);
                    rs.refreshRows();
                }
                break;
        }

        // Every branch ends here, and the mode is passed on so output can differ between the form
        // and a save reply.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Edit") + " " + session.getUserLabel(), buf, iAction);
    }

    // Encodes a value for use as HTML text or inside a quoted HTML attribute
    private static String htmlAttr(String value) {
        // Ampersands are replaced first so the entities added afterwards are not escaped again;
        // a"<b becomes a&quot;&lt;b, and a null value is written as the text "null".
        return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // Escapes a value for use inside a single-quoted SQL literal
    private static String sqlText(String value) {
        // Null comes back as null rather than an empty string.
        if (value == null) return null;
        // Backslashes are doubled before quotes, so a value ending in a backslash cannot escape
        // the closing quote under MySQL-style escaping: O'Brien becomes O''Brien and ab\ becomes
        // ab\\.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // The save branch passes this text to logQueryError to name where a failed query came
        // from.
        return "Servlet/Page Admin_UserEdit";
    }
}
