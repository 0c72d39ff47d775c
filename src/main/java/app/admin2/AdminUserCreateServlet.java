/*
 * Registers a new user account from a staff record, and renders the form that collects that
 * account's data. renderPage branches on the rpMode parameter. The default branch builds the form,
 * whose hidden rpMode of 4 sends the next submit into the insert branch. The insert branch
 * validates the request, writes one row each to users, users_pw and users_cust under one generated
 * UID, and reports the outcome through the session's header or footer buffer. Every branch ends in
 * a single writeOutput call.
 */
package app.admin2;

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
 * The same page is reachable under both the plain name and the .jsp name, so either URL reaches
 * this servlet.
 */
@WebServlet(name = "Admin_UserCreate", urlPatterns = {"/Admin_UserCreate", "/Admin_UserCreate.jsp"})
public class AdminUserCreateServlet extends BaseServlet {

    // Runs one request from start to finish: a session and module access check, then one rpMode
    // branch that fills rb, then writeOutput with rb.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        // The module list "20,22" is checked as given; module 20 is tested again when the staff
        // lookup decides whether to limit results to the caller's location.
        AppHelper.checkModuleAccess2(request, session, db, "20,22", true);

        StringBuilder rb = new StringBuilder();
        // The script name prefixes the ids and script function names generated below; the inline
        // scripts look their elements up with the same prefix.
        String formName = AppHelper.getScriptName(request); // script name for element naming
        // Modes 1 to 3 render nothing and fall through to writeOutput with an empty body; modes 4
        // and 5 insert; any other value, including a missing parameter, shows the form.
        int formMode = AppHelper.getIntParam(request, "rpMode");

        switch (formMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: {
                try {
                    // Paired with recordSubmission after the inserts succeed; that call is reached
                    // only when no earlier step throws.
                    AppHelper.checkSubmission(request, db, session);
                    AppHelper.checkRecordLimit(db, session, 1, "`users`", session.getUserLabel());

                    // count(*) always returns exactly one row, so a single rs.next() is enough
                    // before reading the data column.
                    ResultSetWrapper rs = db.query(" select count(*) as `data` from `users` ");
                    rs.next();
                    int mb = AppHelper.parseIntValue(session.appProperties.getProperty("maxallowedusers"));
                    // The cap that is enforced is three times the configured value. For example,
                    // maxallowedusers=10 gives nmb=30, so creation is refused once users holds 30
                    // rows. When mb is zero or less, no cap is checked.
                    int nmb = mb * 3;
                    if (mb > 0 && rs.getInt("data") >= nmb) {
                        // The message embeds HTML, and a license link is added only when
                        // AppHelper.isWeb is set; like every exception in this try, it ends up in
                        // the footer buffer.
                        throw new ConnectionException("New " + session.getUserLabel() + " cannot be registered because you have reached the Maximum Allowed " + session.getUserLabel() + "(s) for your account, which is: " + mb + "( " + nmb + " )<br/> You can order for a license that allows  more " + session.getUserLabel() + " account creation" + (AppHelper.isWeb ? "<br/><a class='btn btn-primary' href='OnlineLicenseDetails'>" + AppHelper.translateText(session, "Get More Users License") + "</a>" : ""));
                    }
                    String staffId = AppHelper.getStringParam(request, "StaffID");
                    // Every new account starts with this password, the same value the form shows
                    // as "Default Password".
                    String defaultPw = "admin";
                    String accessStr = AppHelper.getStringParam(request, "Access");
                    int preGrpId = AppHelper.getIntParamOrZero(request, "PreDefinedPriv");
                    String allowedLocationsStr = AppHelper.getStringParam(request, "AllowedLocations");
                    // These hold SQL fragments, not values: the bare word NULL stores SQL NULL,
                    // and a quoted string replaces it only when time-restricted access is on. When
                    // the setting is off, all five columns stay NULL.
                    String startTime = "NULL", endTime = "NULL", daysStr = "NULL";
                    String ipsStr = "NULL", devsStr = "NULL";

                    if (session.getSettingInt("TimeRestrictedAccess") == 1) {
                        startTime = "'" + AppHelper.getTimeParam(request, session, "AccessStartTime") + "'";
                        endTime = "'" + AppHelper.getTimeParam(request, session, "AccessEndTime") + "'";
                        daysStr = "'" + AppHelper.getStringParam(request, "AccessDays") + "'";

                        String ip1 = AppHelper.getStringParam(request, "IP1");
                        String ip2 = AppHelper.getStringParam(request, "IP2");
                        String ip3 = AppHelper.getStringParam(request, "IP3");
                        String ip4 = AppHelper.getStringParam(request, "IP4");
                        String ip5 = AppHelper.getStringParam(request, "IP5");

                        String allowedIps = "";
                        if (!ip1.isEmpty()) {
                            allowedIps = ip1;
                        }
                        if (!ip2.isEmpty()) {
                            allowedIps += "," + ip2;
                        }
                        if (!ip3.isEmpty()) {
                            allowedIps += "," + ip3;
                        }
                        if (!ip4.isEmpty()) {
                            allowedIps += "," + ip4;
                        }
                        if (!ip5.isEmpty()) {
                            allowedIps += "," + ip5;
                        }
                        if (!allowedIps.isEmpty()) {
                            // The joined string is trimmed of a trailing comma, escaped, and
                            // quoted. If all five boxes are empty, ipsStr stays NULL.
                            String ctv = AppHelper.trimTrailingChar(allowedIps, ',');
                            ipsStr = "'" + escapeSql(ctv) + "'";
                        }

                        String dv1 = AppHelper.getStringParam(request, "DV1");
                        String dv2 = AppHelper.getStringParam(request, "DV2");
                        String dv3 = AppHelper.getStringParam(request, "DV3");
                        String dv4 = AppHelper.getStringParam(request, "DV4");
                        String dv5 = AppHelper.getStringParam(request, "DV5");
                        // Built in the same way as the IP list, from DV1 to DV5, and stored in
                        // AccessDevices.
                        String allowedDevs = "";
                        if (!dv1.isEmpty()) {
                            allowedDevs = dv1;
                        }
                        if (!dv2.isEmpty()) {
                            allowedDevs += "," + dv2;
                        }
                        if (!dv3.isEmpty()) {
                            allowedDevs += "," + dv3;
                        }
                        if (!dv4.isEmpty()) {
                            allowedDevs += "," + dv4;
                        }
                        if (!dv5.isEmpty()) {
                            allowedDevs += "," + dv5;
                        }
                        if (!allowedDevs.isEmpty()) {
                            String ctv = AppHelper.trimTrailingChar(allowedDevs, ',');
                            devsStr = "'" + escapeSql(ctv) + "'";
                        }
                    }

                    // Both required fields are checked here, after the time-restriction fields are
                    // read. A blank value throws, and its message goes to the footer.
                    if (AppHelper.isBlankValue(staffId)) {
                        throw new ConnectionException(session.getStaffLabel() + "ID not provided");
                    }
                    if (AppHelper.isBlankValue(accessStr)) {
                        throw new ConnectionException("Privileges not specified");
                    }

                    // The staff ID is escaped and single-quoted inside the query. Callers without
                    // module 20 are limited to staff at their own location.
                    String staffQ = "select `MobileNumber` from `staff` where `ID`='" + escapeSql(staffId) + "'";

                    if (!session.isAccessAllowed(20)) {
                        staffQ += " and `LocationID`=" + session.getLocationId();
                    }
                    rs = db.query(staffQ);
                    // Exactly one matching row is required. No match, or a staff member at another
                    // location, is reported with the ID HTML-escaped.
                    if (db.countRows(rs) != 1) {
                        throw new ConnectionException(session.getStaffLabel() + "ID: " + AppHelper.escapeHtml(staffId) + " not found or not in your " + session.getOfficeLocationLabel());
                    }

                    // The submitted access list goes through session.intersectAccessIds. Its
                    // result is then wrapped with a leading "0:" and a trailing ":", so "x"
                    // becomes "0:x:".
                    String accStr = session.intersectAccessIds(accessStr);
                    accessStr = "0:" + accStr + ":";

                    // === Insert new user ===
                    String userQ = " INSERT INTO `users` set "
                            + "`UID` =NULL,`StaffID`='" + escapeSql(staffId) + "' "
                            + ",`Access`='" + accessStr + "'"
                            + ",`AccessGroupID`='" + preGrpId + "'"
                            + ",`DateUACreated`=UTC_TIMESTAMP()"
                            + ",`UACreatedBy`='" + session.getUserId() + "'"
                            + ",`AccessStartTime`=" + startTime + ""
                            + ",`AccessEndTime`=" + endTime + ""
                            + ",`AccessDays`=" + daysStr + " "
                            + ",`AccessIPs`= " + ipsStr + ""
                            + ",`AccessDevices`= " + devsStr + "";

                    // Only the user with UID 1 can set AllowedLocations. That user is also the
                    // only one shown the location checkboxes, in the form section below.
                    if (session.getUserId() == 1) {
                        userQ += ",`AllowedLocations`= '" + escapeSql(allowedLocationsStr) + "'";
                    }

                    // The users insert must run first: UID is NULL, so the database assigns it,
                    // and the two follow-up inserts need that value.
                    db.executeUpdate(userQ);

                    // Read right after the users insert on the same connection, so it is the new
                    // account's UID. That UID keys both the password row and the users_cust row.
                    int nuid = db.fetchLastInsertId();
                    // The stored hash is SHA-256 of sha1(sha1(password)) joined with the literal
                    // salt 'default', and the Sa column records that salt.
                    db.executeUpdate("INSERT INTO `users_pw` set `UID` =" + nuid + ""
                            + ",`Password`=sha2(concat(sha1(sha1('" + defaultPw + "')),'default'),256)"
                            + ",`Sa` ='default'"
                    );

                    db.executeUpdate("INSERT INTO `users_cust` (`ID`) VALUES (" + nuid + " )");

                    AppHelper.recordSubmission(request, db, session);
                    // The activity log gets the translated words plus the new UID.
                    AppHelper.logActivity(request, session, db, AppHelper.translateForLog(session, "Registered") + " " + AppHelper.translateForLog(session, session.getUserLabel()) + " " + AppHelper.translateForLog(session, "with") + " ID:" + nuid);
                    // The success message goes to the header buffer, along with a script that
                    // refreshes the user picker.
                    session.setHeaderBuffer("" + session.getUserLabel() + " account with ID: " + nuid + "  registered" + "<script> pU.refreshPop('userpicker');</script>");
                } catch (SQLException e) {
                    AppHelper.logSqlError(db.getLastQuery(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setFooterBuffer(e.getMessage());
                }

                // Written whether the try succeeded or failed, so the reply always carries the
                // buffered header or footer text.
                AppHelper.appendReply(rb, session, null);
                break;
            }
            default: {
                // The hidden rpMode=4 sends the submitted form to the insert branch.
                AppHelper.appendHiddenParams(rb, session, formName, "rpMode", "4");
                AppHelper.appendTextField(rb, session, "Default Password", "admin");
                AppHelper.appendPicker(rb, session, "staffpicker", "StaffID", AppHelper.translateText(session, session.getStaffLabel()));
                if (session.getSettingInt("TimeRestrictedAccess") == 1) {
                    AppHelper.appendTimeRange(rb, session, "System Access Time", "AccessStartTime", "", "AccessEndTime", "", true);
                    // The checkbox values 0 to 6 stand for Monday to Sunday. On each change, the
                    // script joins the checked values into the hidden AccessDays field; for
                    // example, Monday and Friday give "0,4". That string is stored quoted in
                    // AccessDays.
                    AppHelper.writeFormGroupWithContent(rb, session,
                            AppHelper.translateText(session, "System Access Days"),
                            true,
                            "<table class=\"table table-condensed table-striped\" id=\"" + formName + "AccessDaysContainer\">"
                            + "<tr><td>" + AppHelper.translateText(session, "Mondays") + "</td><td><input onchange='"
                            + formName + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='0'></td></tr>"
                            + "<tr><td>" + AppHelper.translateText(session, "Tuesdays") + "</td><td><input onchange='"
                            + formName + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='1'></td></tr>"
                            + "<tr><td>" + AppHelper.translateText(session, "Wednessdays") + "</td><td><input onchange='"
                            + formName + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='2'></td></tr>"
                            + "<tr><td>" + AppHelper.translateText(session, "Thursdays") + "</td><td><input onchange='"
                            + formName + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='3'></td></tr>"
                            + "<tr><td>" + AppHelper.translateText(session, "Fridays") + "</td><td><input onchange='"
                            + formName + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='4'></td></tr>"
                            + "<tr><td>" + AppHelper.translateText(session, "Saturdays") + "</td><td><input onchange='"
                            + formName + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='5'></td></tr>"
                            + "<tr><td>" + AppHelper.translateText(session, "Sundays") + "</td><td><input onchange='"
                            + formName + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='6'></td></tr>"
                            + "</table>"
                            + "<input id='" + formName + "AccessDays' name=\"AccessDays\" type='hidden' />"
                            + "<script>  function " + formName + "AccessDays_changed(caller){"
                            + "var accessdata='';"
                            + " $('.acd_c:checked',$('#" + formName + "AccessDaysContainer')).each(function(){ if(accessdata=='') accessdata=this.value; else accessdata+=','+this.value;  });"
                            + " $$('" + formName + "AccessDays').value=accessdata;"
                            + "}</script>"
                    );
                    String suggestedIp = "";
                    // Suggestions come from the current user's own activity log: up to five
                    // distinct IPs, newest first.
                    ResultSetWrapper rs = db.query("select distinct `IP` from `act_log` where `UserID`=" + session.getUserId() + " order by `DateTime` desc limit 5");

                    while (rs.next()) {
                        // Splits on literal dots. An address with no dot gives one part and is
                        // skipped. A dotted address with only two parts throws on ipvals[2], and
                        // the empty catch skips that address.
                        String[] ipvals = rs.getString("IP").split("\\.");
                        try {
                            if (ipvals.length > 1) {
                                String ipv = rs.getString("IP") + "," + rs.getString("IP") + "/29" + "," + rs.getString("IP") + "/28" + "," + rs.getString("IP") + "/27" + "," + ipvals[0] + "." + ipvals[1] + "." + ipvals[2] + ".0/24" + ",";
                                if (suggestedIp.isEmpty()) {
                                    suggestedIp = ipv;
                                } else {
                                    suggestedIp += "," + ipv;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    AppHelper.writeFormGroupStart(rb, session,
                            AppHelper.translateText(session, "Allowed IP Addresses"), false
                    );
                    AppHelper.appendHtml(rb, "<div class=\"callout callout-info\">"
                            + "          <p> In each box below, you may enter either a single IP address  or a subnet<br/> Beside each box is a list of the last 5 used IP addresses and subnets </p></div>"
                            + "<table class=\"table table-condensed table-striped\" ><tr><td>1</td><td style='width: 96%;height: 35px;'>"
                    );
                    // All five IP boxes share one suggestion string split on commas, and each
                    // allows at most 35 characters.
                    AppHelper.writeDatalistSelect(rb, session, "IP1", "", suggestedIp, ",", false, "maxlength", "35");
                    AppHelper.appendHtml(rb, "</td></tr><tr><td>2</td><td style='width: 96%;height: 35px;'>");
                    AppHelper.writeDatalistSelect(rb, session, "IP2", "", suggestedIp, ",", false, "maxlength", "35");
                    AppHelper.appendHtml(rb, "</td></tr><tr><td>3</td><td style='width: 96%;height: 35px;'>");
                    AppHelper.writeDatalistSelect(rb, session, "IP3", "", suggestedIp, ",", false, "maxlength", "35");
                    AppHelper.appendHtml(rb, "</td></tr><tr><td>4</td><td style='width: 96%;height: 35px;'>");
                    AppHelper.writeDatalistSelect(rb, session, "IP4", "", suggestedIp, ",", false, "maxlength", "35");
                    AppHelper.appendHtml(rb, "</td></tr><tr><td>5</td><td style='width: 96%;height: 35px;'>");
                    AppHelper.writeDatalistSelect(rb, session, "IP5", "", suggestedIp, ",", false, "maxlength", "35");
                    AppHelper.appendHtml(rb, "</td></tr></table>");
                    AppHelper.appendFormGroupEnd(rb, session);

                    // dvs starts as a single space, not as empty, so the first branch never runs.
                    // Each device name is appended after a comma, giving a list that starts "
                    // ,name1,name2".
                    String dvs = " ";
                    rs = db.query("select distinct `SystemName` from `act_log` where `UserID`=" + session.getUserId() + " order by `DateTime` desc limit 5");
                    while (rs.next()) {
                        if (dvs.isEmpty()) {
                            dvs = rs.getString("SystemName");
                        } else {
                            dvs += "," + rs.getString("SystemName");
                        }
                    }

                    AppHelper.writeFormGroupWithContent(rb, session,
                            AppHelper.translateText(session, "Allowed Devices(browsers)"),
                            false,
                            "<div class=\"callout callout-info\">"
                            + "          <p> Each list below has the last 5 used devices/browsers. You may select any </p></div>"
                            + "<table class=\"table table-condensed table-striped\" ><tr><td>1</td><td style='width: 96%;height: 35px;'>"
                    );
                    // All five device selects share the same comma-separated list, taken from the
                    // current user's last five distinct SystemName values.
                    AppHelper.writeSelect(rb, session, "DV1", "", false, dvs, "maxlength", "100");
                    AppHelper.appendHtml(rb, "</td></tr><tr><td>2</td><td style='width: 96%;height: 35px;'>");
                    AppHelper.writeSelect(rb, session, "DV2", "", false, dvs, "maxlength", "100");
                    AppHelper.appendHtml(rb, "</td></tr><tr><td>3</td><td style='width: 96%;height: 35px;'>");
                    AppHelper.writeSelect(rb, session, "DV3", "", false, dvs, "maxlength", "100");
                    AppHelper.appendHtml(rb, "</td></tr><tr><td>4</td><td style='width: 96%;height: 35px;'>");
                    AppHelper.writeSelect(rb, session, "DV4", "", false, dvs, "maxlength", "100");
                    AppHelper.appendHtml(rb, "</td></tr><tr><td>5</td><td style='width: 96%;height: 35px;'>");
                    AppHelper.writeSelect(rb, session, "DV5", "", false, dvs, "maxlength", "100");
                    AppHelper.appendHtml(rb, "</td></tr></table>");
                    AppHelper.appendFormGroupEnd(rb, session);
                }

                // Shown only when there are several office locations and the viewer is UID 1,
                // matching the rule that only UID 1 may save AllowedLocations.
                if (session.isMultiOfficeLocation() && session.getUserId() == 1) {
                    AppHelper.appendHtml(rb, "<hr/>"
                            + "<h3 class=\"header left\">Restrict Global-Views to " + session.getOfficeLocationLabel() + "(s) below</h3>\n");
                    AppHelper.appendHtml(rb, "<table class=\"table table-condensed table-striped\" id=\"" + formName + "LocationGlobalView\">");
                    if (session.officeLocations != null) {
                        // Each checkbox value is the location's list position plus one, and
                        // disabled locations are skipped. For example, checking the first and
                        // third entries stores "1,3". Because the script is scoped to its own
                        // table id, it does not pick up the day checkboxes, which use the same
                        // class.
                        for (int i = 0; i < session.officeLocations.size(); i++) {
                            if (session.officeLocations.get(i).isEnabled()) {
                                AppHelper.appendHtml(rb, "<tr><td>" + session.officeLocations.get(i).getName() + "</td><td><input onchange='" + formName + "AllowedLocations_changed(this)' class='acd_c' type='checkbox'  value='" + (i + 1) + "'></td></tr>");
                            }
                        }
                    }
                    AppHelper.appendHtml(rb, "</table>"
                            + "<input id='" + formName + "AllowedLocations' name=\"AllowedLocations\" type='hidden' />"
                            + "<script>  function " + formName + "AllowedLocations_changed(caller){"
                            + "var accessdata='';"
                            + " $('.acd_c:checked',$('#" + formName + "LocationGlobalView')).each(function(){ if(accessdata=='') accessdata=this.value; else accessdata+=','+this.value;  });"
                            + " $$('" + formName + "AllowedLocations').value=accessdata;"
                            + "}</script>"
                    );
                }

                // The hidden Access field starts as a single space. The privilege group select
                // fills it with the chosen option's code attribute.
                AppHelper.appendHtml(rb,
                        "       <input name=\"Access\" id=\"" + formName + "Access\" type=\"hidden\" value=\" \" />"
                        + "<hr/>"
                );
                AppHelper.appendHtml(rb,
                        "    <div class=\"scrolldiv\" id=\"" + formName + "garntedpri\">"
                        + "<h3 class=\"header left\">" + AppHelper.translateText(session, "Granted Privileges  ") + "</h3>"
                );

                AppHelper.writeLabeledFormGroupStart(rb, session,
                        AppHelper.translateText(session, "Pre-Defined Privilege Group")
                );
                // Option 0 means choosing privileges by hand and shows the privilege picker. Any
                // other group hides the picker, resets it, copies the group's code into Access,
                // and re-initialises it.
                AppHelper.appendHtml(rb,
                        "<select class=\"form-control\" name=\"PreDefinedPriv\" onchange=\"if(this.value==0) $('#" + formName + "privpicker').show(); else $('#" + formName + "privpicker').hide(); pU.ps." + formName + ".denyall('acc');$$('" + formName + "Access').value=getcomboattr(this,'code');pU.ps." + formName + ".init();\" >"
                        + "       <option value=\"0\" code=\"\">" + AppHelper.translateText(session, "Specify Privileges") + "</option>"
                );
                // Only the privilege groups saved by the current user are listed.
                ResultSetWrapper rs = db.query("SELECT * FROM `prepriv` where `UserID`=" + session.getUserId());
                while (rs.next()) {
                    // Each group's Modules value is carried in the code attribute, and its
                    // description is HTML-escaped for display.
                    AppHelper.appendHtml(rb, "<option code=\"" + rs.getString("Modules") + "\" value=\"" + rs.getString("ID") + "\" >" + AppHelper.escapeHtml(rs.getString("Description")) + "</option>");
                }
                AppHelper.appendHtml(rb,
                        "    </select>"
                );
                AppHelper.appendFormGroupEnd(rb, session);

                AppHelper.appendHtml(rb, "<div  id=\"" + formName + "privpicker\">");
                // The module privilege picker goes inside the wrapper div that the select above
                // shows and hides.
                ModulePrivilegePopup.appendPrivilegePopup(rb, session, formName, db);
                AppHelper.appendHtml(rb,
                        " </div></div>"
                );
                AppHelper.appendDefaultControls(rb, session, formName);
                break;
            }
        }

        // The page title is "Register" followed by the user label. formMode is passed on so the
        // output can depend on the branch taken.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translateText(session, "Register") + " " + session.getUserLabel(), rb, formMode);
    }

    // Escapes a value for use inside a single-quoted MySQL string literal
    private static String escapeSql(String value) {
        // A null value stays null, and non-null values are returned escaped.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped. Reversing the order would double the
        // backslashes just added for the quotes. For example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // This string is passed to logSqlError when a statement in the insert branch fails.
        return "Servlet/Page Admin_UserCreate";
    }
}
