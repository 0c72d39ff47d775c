/*
 * Handles manual staff check-in and check-out entry; the default request mode renders the entry
 * form, and that form posts back with rpMode 4. In mode 4 or 5 the posted type and staff ID become
 * one `staffattendance` row. The row is stamped with the database's UTC date and time, unless a
 * user with access 531 supplies an earlier date. The same access check decides whether the Date
 * picker is rendered, so the form and the save path agree.
 */
package app.staffattendance;

import app.session.SessionSettings;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.web2.BaseServlet;
import app.web2.AppHelper;
import app.web2.WebUtils;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/// <summary>
/// Used to register staff attendance
/// </summary>
@WebServlet(name = "StaffAttendance_Register", urlPatterns = {"/StaffAttendance_Register", "/StaffAttendance_Register.jsp"})
public class StaffAttendanceRegister extends BaseServlet {


    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        // The session and module 530 checks run before any branch, so both the form and the save
        // path need them.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "530", true);
        String myself = AppHelper.getScriptName(request);

        StringBuilder buffer = new StringBuilder();
        // rpMode chooses the branch; modes 1 to 3 add nothing, so only the page frame is written.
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
                    // The CSRF token is checked before any parameter is read or any row is
                    // written.
                    WebUtils.checkCsrfToken(request, db, settings);
                    int StaffId = WebUtils.getAbsIntParam(request, "StaffID");
                    int ntype = WebUtils.getAbsIntParam(request, "Type");
                    ResultSetWrapper rst;
                    int backlogDays = 0;
                    String entryDate = "UTC_DATE()";
                    // Without a Date the row is stamped with the database's UTC date, and backlogDays
                    // stays 0 so the messages omit the backlog text.
                    if (WebUtils.isNotBlank(WebUtils.getRequestValue(request, "Date"))) {
                        // The posted value is wrapped in DATE() and is used both in the difference
                        // query and, once accepted, as the stored date expression.
                        String postedDate = " DATE('"
                                + WebUtils.getAttrString(request, "Date") + "') ";
                        // DATEDIFF(today, posted) is positive for a past date; for example, today
                        // the 10th and a posted 7th give 3, and a future date gives a negative
                        // value that is then reset to 0.
                        rst = db.query("select DATEDIFF(UTC_DATE(),"
                                + postedDate + ") as `Diff`");
                        rst.next();
                        backlogDays = rst.getInt("Diff");
                        rst.refreshRows();
                        // only past dates are taken as backlog, and only with backlog access
                        if (backlogDays > 0
                                && settings.isAccessAllowed(531)) {
                            entryDate = postedDate;
                        } else {
                            backlogDays = 0;
                        }
                    }
                    // With `insert ignore`, MySQL skips a row that would break a unique key
                    // without raising an error, so a duplicate entry still reaches the success
                    // message.
                    db.executeUpdate("insert ignore into `staffattendance` set `Date_`=" + entryDate
                            + " ,`Time_`=" + "UTC_TIME()"
                            + " ,`Type`='" + ntype + "'"
                            + " ,`StaffID`='" + StaffId + "'"
                            + " ,`UserID`='" + settings.getUserId() + "'");
                    // backlogDays is nonzero only for an accepted past date, so the "Backlogged"
                    // prefix appears only when the stored date differs from today.
                    AppHelper.logActivity(request, settings, db, "Took " + (backlogDays != 0 ? "Backlogged (" + WebUtils.getAttrString(request, "Date") + ")" : "") + " Time Attendance for " + settings.getStaffLabel() + ": " + StaffId + "");
                    settings.setHeaderBuffer((backlogDays != 0 ? "Backlogged (" + WebUtils.getAttrString(request, "Date") + ")" : "") + " Time Attendance for " + settings.getStaffLabel() + ": " + StaffId + " saved "
                            + "Successfully"
                    );

                } catch (SQLException err) {
                    // SQL errors are logged together with the last query and this servlet's name;
                    // other errors print a stack trace and put their message in the footer.
                    WebUtils.logSqlErrorNamed(db.getLastQuery(), err, settings, getServletInfo());
                } catch (Exception err) {
                    err.printStackTrace(System.out);
                    settings.setFooterBuffer(err.getMessage());
                }

                // The reply carries whichever header or footer message the try block left.
                AppHelper.appendReply(buffer, settings, null);
                break;
            default:
                // The form posts back to this servlet with rpMode 4, which leads to the save
                // branch.
                WebUtils.dataEntryFormOpen(buffer, settings, myself,
                        new String[]{
                            "rpMode", "4"
                        });
                if (settings.isAccessAllowed(531)) {
                    AppHelper.appendRequiredDatePicker(buffer, settings, "Date",
                            AppHelper.translate(settings, "Date"));
                }

                // Type values match the stored codes: 1 is CHECK-IN and 0 is CHECK-OUT.
                AppHelper.writeFormGroup(buffer, settings, AppHelper.translate(settings, "Type"),
                        "<select class=\"form-control\" name=\"Type\" cval=\"1\" id=\"" + myself + "ctype\"  >"
                        + "<option value='1' selected >CHECK-IN</option>"
                        + "<option value='0' >CHECK-OUT</option>"
                        + "</select> ");
                // The picker posts its choice as StaffID, which is the name the save branch reads.
                AppHelper.appendPickerField(buffer, settings, "staffpicker", "StaffID", AppHelper.translate(settings, settings.getStaffLabel() + " -ID"), new String[]{});

                WebUtils.dataEntryFormDefaultControls(buffer, settings, myself);
                break;
        }
        // rpmode is passed on, so the output step can tell a form page from a save reply.
        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "" + settings.getStaffLabel() + " Time Attendance Entry Form"), buffer, rpmode);
    }

    @Override
    public String getServletInfo() {
        return "StaffAttendance_Register";
    }

}
