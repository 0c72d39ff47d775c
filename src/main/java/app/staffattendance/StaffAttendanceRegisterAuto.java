/*
 * Records staff attendance from a typed or QR-scanned staff ID. The rendered form posts with
 * rpMode 4, and that branch looks up the active staff member and resolves the type. The Auto type
 * (2) flips the member's last entry of the day. One row is inserted, and the reply shows the
 * member's name and photo. Browser script attached to the form drives the camera scanner and
 * submits on each new code. The form's reset and error hooks clear or keep the scan state, so one
 * code held before the camera is not submitted twice.
 */
package app.staffattendance;

import app.session.SessionSettings;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.error.ConnectionException;

import app.web2.BaseServlet;
import app.web2.AppHelper;
import app.web2.WebUtils;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/// <summary>
/// Used to register staff attendance automatically. (using QR Code or Employee
// ID)
/// </summary>
@WebServlet(name = "StaffAttendance_RegisterAuto", urlPatterns = {"/StaffAttendance_RegisterAuto", "/StaffAttendance_RegisterAuto.jsp"})
public class StaffAttendanceRegisterAuto extends BaseServlet {


    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "530", true);
        String myself = AppHelper.getScriptName(request);

        StringBuilder buffer = new StringBuilder();
        int rpmode = WebUtils.getIntParam(request, "rpMode");
        switch (rpmode) {

            case 1:

            case 2:

                break;

            case 3:
                break;

            case 4:

            case 5:
                try {
                    if (false) throw new SQLException();
                    // The CSRF token is checked first, so a bad token stops the request before any
                    // lookup or insert.
                    WebUtils.checkCsrfToken(request, db, settings);
                    // The raw StaffID goes through digitsOnly and parseIntSafe, so a scanned
                    // payload and a typed ID take the same path to an integer.
                    int StaffId = WebUtils.parseIntSafe(WebUtils.digitsOnly(WebUtils.getRequestString(request, "StaffID")));
                    int ntype = WebUtils.getAbsIntParam(request, "Type");
                    ResultSetWrapper rst;
                    String entryDate = "UTC_DATE()";
                    String entryTime = "UTC_TIME()";
                    // Both the `_offlinesync` flag and `_offline_rtime` must be present; then the
                    // recorded moment replaces the UTC date and time the server would otherwise
                    // use.
                    if (WebUtils.isNotBlank(WebUtils.getParam(request, "_offlinesync")) && WebUtils.isNotBlank(WebUtils.getRequestValue(request, "_offline_rtime"))) {
                        // The offline time is escaped and quoted once, then reused in each
                        // expression of the query.
                        String pr = "'" + WebUtils.escapeSqlString(WebUtils.getRequestParam(request, settings, "_offline_rtime")) + "'";
                        // The database splits the offline timestamp, so its own parsing decides
                        // the date and time that are stored.
                        rst = db.query("select DATEDIFF(UTC_DATE()," + pr + ") as `Diff` , "
                                + "Date(" + pr + ") as `TransDate` , "
                                + "Time(" + pr + ") as `TransTime`");
                        rst.next();
                        // entryDate changes from a function call to a quoted literal, and the
                        // toggle lookup below uses the same date.
                        entryDate = "'" + rst.getString("TransDate") + "'";
                        entryTime = "'" + rst.getString("TransTime") + "'";
                        rst.refreshRows();
                    }
                    String photo;
                    String gender;
                    String name;
                    // Only staff with `Status`=1 are matched; if no row comes back, a
                    // ConnectionException carries a not-found message to the footer.
                    rst = db.query("select `ID`,`FirstName`,`MiddleName`,`LastName`,`Photo`,`Sex` from `staff` where `Status`=1 and `ID`='" + StaffId + "'");
                    if (!rst.next()) {
                        throw new ConnectionException(settings.getStaffLabel() + " with ID: " + StaffId + " not found");
                    }

                    photo = rst.getString("Photo");
                    gender = rst.getString("Sex");
                    // The three name parts are joined with single spaces for the confirmation
                    // message.
                    name = rst.getString("FirstName") + " " + rst.getString("MiddleName") + " " + rst.getString("LastName");
                    rst.refreshRows();
                    // automatic mode: toggle the last entry of the day, check in when none
                    if (ntype == 2) {
                        // The newest entry on the entry date decides the toggle; for example, a
                        // last Type of 1 (check-in) makes this entry 0 (check-out).
                        rst=db.query("select `Type`  from `staffattendance`  where `Date_`=" + entryDate
                                + "  and `StaffID`='" + StaffId + "' order by `Time_` desc limit 1");
                        if (rst.next()){
                            if( rst.getInt("Type")==0) ntype=1;else ntype=0;
                        }else{
                            ntype=1;//checkin
                        }
                        rst.refreshRows();
                    }

                    // The row uses the resolved type, so an Auto request never stores 2.
                    db.executeUpdate("insert ignore into `staffattendance` set `Date_`=" + entryDate
                            + " ,`Time_`=" + entryTime
                            + " ,`Type`='" + ntype + "'"
                            + " ,`StaffID`='" + StaffId + "'"
                            + " ,`UserID`='" + settings.getUserId() + "'");
                    // Any type other than 1 is labelled CHECK-OUT in the log and in the message.
                    AppHelper.logActivity(request, settings, db, "Took Auto Time " + (ntype == 1 ? "CHECK-IN" : "CHECK-OUT") + " Attendance for " + settings.getStaffLabel() + ": " + StaffId + "");
                    // The photo is served through getClientRes when the member has one; otherwise
                    // a gif named after the Sex value is shown, and both values are HTML-escaped.
                    settings.setHeaderBuffer(settings.getStaffLabel() + "'s " + (ntype == 1 ? "CHECK-IN" : "CHECK-OUT") + " attendance saved successfully<br/>"
                            + "Staff ID: " + StaffId + " <br/> Name: " + WebUtils.escapeHtml(name) + " <br/>"
                            + (WebUtils.isNotBlank(photo)
                                    ? "<img  class=\" userimage\" src=\"getClientRes?ID=" + WebUtils.escapeHtml(photo) + "\"  alt=\"" + settings.getStaffLabel() + "  Photo\" />"
                                    : "<img  class=\"img-square userimage\" src=\"res/img/" + WebUtils.escapeHtml(gender) + ".gif\"  alt=\"" + settings.getStaffLabel() + "  Photo\" />"));

                } catch (SQLException err) {
                    WebUtils.logSqlErrorNamed(db.getLastQuery(), err, settings, getServletInfo());
                } catch (Exception err) {
                    // Any other failure, including the not-found case, sends only its message to
                    // the footer.
                    settings.setFooterBuffer(err.getMessage());
                }

                AppHelper.appendReply(buffer, settings, null);
                break;
            default:
                // The two hooks connect the form's reset and error events to the script functions
                // defined below.
                WebUtils.dataEntryFormOpen(buffer, settings, myself,
                        new String[]{
                            "rpMode", "4",
                            "onpostformreset", "pU.ps." + myself + ".resetform",
                            "onprocessingerror", "pU.ps." + myself + ".processingerror"
                        });

                // The chosen type is copied into `cval`, so resetform can restore it after each
                // submit; processingerror clears the scan state, so the next scan is accepted.
                AppHelper.writeFormGroup(buffer, settings, AppHelper.translate(settings, "Type"),
                        "<select class=\"form-control\" name=\"Type\" cval=\"2\" id=\"" + myself + "ctype\" onchange=\"$(this).attr('cval',this.value);pU.ps." + myself + ".processingerror()\"  >"
                        + "<option value='2' selected>Auto</option>"
                        + "<option value='1'  >CHECK-IN</option>"
                        + "<option value='0' >CHECK-OUT</option>"
                        + "</select> ");
                // The video stays hidden until the button is clicked; the click starts the scanner
                // and then removes the button and the element after it.
                AppHelper.writeFormGroup(
                        buffer, settings, AppHelper.translate(settings, "Scan the QR CODE"),
                        "<video  muted autoplay playsinline id=\"" + myself + "qr-video\" style=\" max-width: 100%; height: auto; max-height:250px; min-width:200px; display:none;\"></video>"
                        + "<a class=\"btn noaclickevent\" onclick=\"$('#" + myself + "qr-video').show(); pU.ps." + myself + ".startscan1(); $(this).next().remove();$(this).remove();\">Start QR SCANNER</a>");

                // This text field is the StaffID value posted to the save branch, and a scan fills
                // it too.
                AppHelper.appendLabeledTextInputMaxLength(buffer,
                        settings, true, AppHelper.translate(settings, "Enter/Scan the " + settings.getStaffLabel() + "'s ID"), 19,
                        new String[]{
                            "name", "StaffID",
                            "id", myself + "StaffID",});

                // `hasresult` blocks new scans while a submit is pending, and `prevresult` ignores
                // a repeat of the last code. When there is more than one camera, the second one is
                // used. resetform clears `hasresult` but keeps `prevresult`, so a code just saved
                // is not submitted again. processingerror clears both, so a failed code can be
                // scanned again.
                WebUtils.appendString(buffer, "<script src=\"res/js/instascan.min.js\" ></script>"
                        + "<script type=\"text/javascript\">"
                        + "pU.ps." + myself + ".scanmode=false;"
                        + "pU.ps." + myself + ".hasresult=false;"
                        + "pU.ps." + myself + ".prevresult='';"
                        + "pU.ps." + myself + ".scanner=null;"
                        + " pU.ps." + myself + ".beforeunload=function()\n"
                        + "{\n"
                        + "if(pU.ps." + myself + ".scanner!==null)"
                        + " pU.ps." + myself + ".scanner.stop();"
                        + "};\n"
                        + " pU.ps." + myself + ".startscan1=function()\n"
                        + "{\n"
                        + "    pU.ps." + myself + ".scanner = new Instascan.Scanner({ video: document.getElementById('" + myself + "qr-video'),scanPeriod: 5 });\n"
                        + "      pU.ps." + myself + ".scanner.addListener('scan', function (content) {\n"
                        + "       pU.ps." + myself + ".setResult(content)"
                        + "      });\n"
                        + "      Instascan.Camera.getCameras().then(function (cameras) {\n"
                        + "        if (cameras.length > 0) {\n"
                        + "if (cameras.length > 1)"
                        + "pU.ps." + myself + ".scanner.start(cameras[1]);\n"
                        + "else "
                        + "pU.ps." + myself + ".scanner.start(cameras[0]);\n"
                        + "pU.ps." + myself + ".scanmode=true;"
                        + "        } else {\n"
                        + "          console.error('No cameras found.');\n"
                        + "        }\n"
                        + "      }).catch(function (e) {\n"
                        + "        console.error(e);\n"
                        + "      });"
                        + "};\n"
                        + " pU.ps." + myself + ".setResult=function(result)\n"
                        + "{\n"
                        + "if(pU.ps." + myself + ".hasresult) return;"
                        + "if(pU.ps." + myself + ".prevresult===result){"
                        + " return;"
                        + "}"
                        + "pU.ps." + myself + ".hasresult=true;"
                        + "$$('" + myself + "StaffID').value=result;\n"
                        + "pU.ps." + myself + ".prevresult=result;"
                        + "pU.playtone(4);"
                        + "$('#" + myself + "regeditform').submit();"
                        + "};\n"
                        + " pU.ps." + myself + ".processingerror=function()\n"
                        + "{\n"
                        + "pU.ps." + myself + ".hasresult=false;"
                        + "pU.ps." + myself + ".prevresult='';"
                        + "$$('" + myself + "StaffID').value='';"
                        + "};\n"
                        + " pU.ps." + myself + ".resetform=function()\n"
                        + "{\n"
                        + "$('#" + myself + "ctype').val($('#" + myself + "ctype').attr('cval'));"
                        + "pU.ps." + myself + ".hasresult=false;"
                        + "if(pU.ps." + myself + ".scanmode);"
                        + "else "
                        + "$$('" + myself + "StaffID').focus();\n"
                        + "};\n"
                        + "pU.ps." + myself + ".resetform();"
                );
                // The script tag is closed in a separate call after the script body.
                WebUtils.appendString(buffer, "</script>");

                WebUtils.dataEntryFormDefaultControls(buffer, settings, myself);
                break;
        }
        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "" + settings.getStaffLabel() + " Time Attendance Entry Form"), buffer, rpmode);
    }

    @Override
    public String getServletInfo() {
        // This name labels the SQL error logs from the save branch.
        return "StaffAttendance_RegisterAuto";
    }

}
