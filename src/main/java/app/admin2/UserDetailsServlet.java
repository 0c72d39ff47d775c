/*
 * Builds an admin page that shows one user's account record as HTML and hands it to the shared
 * output writer. The session and module-access checks run first. The rpMode request parameter then
 * picks a branch: modes 1 to 5 add nothing, and any other value looks up the user named by the ID
 * parameter. For a found user the page gets a profile table, then an access-restriction table when
 * the time-restricted access setting is on, then the granted modules grouped by menu group and
 * module group. Everything is appended to one StringBuilder, and writeOutput is called exactly
 * once at the end with that builder and a translated title.
 */
package app.admin2;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests to either the bare name or the .jsp name are routed to this servlet.
 */
@WebServlet(name = "Admin_UserDetails", urlPatterns = { "/Admin_UserDetails", "/Admin_UserDetails.jsp" })
public class UserDetailsServlet extends BaseServlet {
    // Whatever branch runs, control reaches the single writeOutput call at the end, so an empty
    // page is still written out with its title.
    @Override
    public void renderPage(
            HttpServletRequest request, HttpServletResponse response, DbConnector dbconn, SessionSettings settings) {
        // These checks come before any database read; the module key "24" and the flag true are
        // passed as given, and what happens when a check fails is decided inside AppHelper.
        AppHelper.checkSession(request, response, settings, dbconn);
        AppHelper.checkModuleAccess(request, settings, dbconn, "24", true);
        AppHelper.getScriptName(request);
        String pageTitle = "";
        StringBuilder page = new StringBuilder();
        // Any value outside 1 to 5, including whatever getIntParam returns for a missing
        // parameter, falls into the default branch that renders the user.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Modes 1 to 5 leave the page builder empty, so only the title and rpMode reach
                // writeOutput.
                break;
            default:
                // A blank ID skips the lookup entirely and leaves the page empty.
                String editUserID = AppHelper.getRequestParam(request, "ID");
                if (AppHelper.isNotBlank(editUserID)) {
                    // The filter map carries the requested ID under the key UID, and DefaultReport
                    // turns it into the text that follows SELECT.
                    Map<String, String> filters = new HashMap<>();
                    filters.put("UID", editUserID);
                    String userQuery = "SELECT " + DefaultReport.selectUsersWithPasswords(filters);
                    ResultSetWrapper rs = dbconn.query(userQuery);
                    // Only the first row is read, and the rendering below depends on that row's ID
                    // column being non-blank.
                    rs.next();
                    if (AppHelper.isNotBlank(rs.getString("ID"))) {
                        String location_configured = rs.getString("OfficeLocation");
                        String departments = rs.getString("Depts");
                        AppHelper.appendHtml(page, "<table class=\"table table-condensed table-striped\"><tr><td colspan=\"2\" class=\"center\">           ");
                        // A stored photo reference is served through getClientRes. Otherwise a
                        // gender image is used, so a Sex value of F gives res/img/F.gif.
                        if (AppHelper.isNotBlank(rs.getString("Photo"))) {
                            AppHelper.appendHtml(page,
                                    "<img  class=\"img-square userimage\" src=\"getClientRes?ID="
                                            + rs.getString("Photo") + "\"  alt=\"User Image\"  /> ");
                        } else {
                            AppHelper.appendHtml(page,
                                    "<img  class=\"img-square userimage\" src=\"res/img/" + rs.getString("Sex")
                                            + ".gif\"  alt=\"User Image\"  />");
                        }
                        // The UID is escaped both as visible text and inside the edit link. The
                        // StaffID is likewise escaped in the staff-details link and in its label.
                        AppHelper.appendHtml(page, "                         </td>   \n"
                                + "</tr><tr><td>" + settings.getUserLabel() + " ID:</td>" + "<td><span >   "
                                + AppHelper.escapeHtml(rs.getString("UID"))
                                + "</span> &nbsp;<a href=\"Admin_UserEdit.jsp?_durl=1&ID=" + AppHelper.escapeHtml(rs.getString("UID"))
                                + "\">" + AppHelper.translate(settings, "Edit") + "</a></td>" + "</tr>" + "<tr>"
                                + "<td>" + settings.getStaffLabel() + " ID:</td>"
                                + "<td><span >  &nbsp;<a title=\"View " + settings.getStaffLabel()
                                + " Details\" href=\"Admin_StaffDetails.jsp?_durl=1&ID=" + AppHelper.escapeHtml(rs.getString("StaffID"))
                                + "\">" + AppHelper.escapeHtml(rs.getString("StaffID"))
                                + "</a> </span></td>" + "</tr>" + "<tr>"
                                + "<td>" + AppHelper.translate(settings, "Status") + ": </td>" + "<td><span >");
                        // Only an Enabled value of exactly 1 shows Enabled; 0 or any other number
                        // shows Disabled.
                        if (rs.getInt("Enabled") == 1) {
                            AppHelper.appendHtml(page, "Enabled");
                        } else {
                            AppHelper.appendHtml(page, "Disabled");
                        }
                        // Mobile number and email become SMS and mail links only when non-empty,
                        // otherwise the cell stays blank. The registration date is passed through
                        // formatDateWithOffset with the session's time-zone offset and date
                        // format.
                        AppHelper.appendHtml(page, "</span>     </td></tr><tr><td>"
                                + AppHelper.translate(settings, "Location Base")
                                + ": </td>" + "<td><span >   "
                                + AppHelper.escapeHtml(location_configured) + "</span> </td>" + "</tr>" + "<tr>"
                                + "<td>" + AppHelper.translate(settings, "Designation") + ": </td>"
                                + "<td><span >   " +
                                AppHelper.escapeHtml(rs.getString("Designation")) + "</span> </td>" + "       </tr>" + "<tr>"
                                + "<td>" + settings.getDepartmentLabel() + ":</td>" + "<td><span >   " +
                                AppHelper.escapeHtml(departments) + "</span> </td>" + "       </tr>" + "<tr>"
                                + "<td>" + AppHelper.translate(settings, "Gender") + ": </td>" + "<td><span >   "
                                + AppHelper.escapeHtml(rs.getString("Sex"))
                                + "</span> </td>" + "</tr>" + "<tr>"
                                + "    <td>" + AppHelper.translate(settings, "Date Of Birth:") + ": </td>"
                                + "    <td><span >   "
                                + AppHelper.escapeHtml(rs.getString("DateOfBirth")) + "</span> </td>" + "</tr>" + "<tr>"
                                + "<td>" + AppHelper.translate(settings, "Title") + ": </td>" + "<td><span >   "
                                + AppHelper.escapeHtml(rs.getString("Title"))
                                + "</span> </td>" + "</tr>" + "<tr>" + "<td>"
                                + AppHelper.translate(settings, "First Name") + ": </td>"
                                + "<td><span >   "
                                + AppHelper.escapeHtml(rs.getString("FirstName")) + "</span> </td>" + "</tr>" + "<tr>"
                                + "<td>" + AppHelper.translate(settings, "Last Name") + ": </td>" + "<td><span >  "
                                + AppHelper.escapeHtml(rs.getString("LastName")) + "</span> </td>" + "</tr>"
                                + "\t\t\t\t      <tr>"
                                + "<td>" + AppHelper.translate(settings, "Mobile Number") + ": </td>"
                                + "<td><span > "
                                + (!rs.getString("MobileNumber").isEmpty() ? "<a href=\"User_SMS.jsp?To="
                                        + AppHelper.escapeHtml(rs.getString("MobileNumber")) + "\" title=\"Send SMS\">"
                                        + AppHelper.escapeHtml(rs.getString("MobileNumber")) + "</a>" : "")
                                + "</span>     </td>" + "</tr>" + "<tr>" + "<td>"
                                + AppHelper.translate(settings, "Email") + ": </td>"
                                + "<td><span >  "
                                + (!rs.getString("ExMail").isEmpty()
                                        ? "<a href=\"User_Mail.jsp?To=" + AppHelper.escapeHtml(rs.getString("ExMail"))
                                                + "\" title=\"Send Email\">" + AppHelper.escapeHtml(rs.getString("ExMail")) + "</a>"
                                        : "")
                                + "</span>     </td>" + "</tr>" + "<tr>" + "<td>"
                                + AppHelper.translate(settings, "Address") + ": </td>"
                                + "<td><span >   "
                                + AppHelper.escapeHtml(rs.getString("Address")) + "</span>     </td>" + "</tr>" + "<tr>"
                                + "<td>" + AppHelper.translate(settings, "Date") + " " + settings.getUserLabel()
                                + " " + AppHelper.translate(settings, "was Registered")
                                + ": </td>"
                                + "<td><span >   "
                                + AppHelper.formatDateWithOffset(settings.timeZoneOffset, settings.getDateFormat(),
                                        rs.getString("DateUACreated"))
                                + "</span>     </td>" + "</tr>" + "<tr>" + "<td>"
                                + AppHelper.translate(settings, "Registered By") + ": </td>" + "<td><span >  "
                                + AppHelper.escapeHtml(rs.getString("UACreatedBy"))
                                + "</span>   </td>" + "</tr>" + "</table>" + "     \n");
                        // The access-restriction table appears only when the user's UID is not 1
                        // and the TimeRestrictedAccess setting equals 1.
                        if (rs.getInt("UID") != 1 && settings.getSettingInt("TimeRestrictedAccess") == 1) {
                            // AccessDays holds comma-separated day indexes into this array, where
                            // 0 is Mon and 6 is Sun. For example, "0,2,4" renders as
                            // "Mon,Wed,Fri," with a trailing comma.
                            String[] daysArray = { "Mon", "Tue", "Wed", "Thur", "Fri", "Sat", "Sun" };
                            String accessDays = rs.getString("AccessDays");
                            String accessDaysHtml = "";
                            // A null or empty AccessDays value leaves the allowed-days cell empty
                            // instead of splitting.
                            if (accessDays != null && !accessDays.isEmpty()) {
                                for (String day : accessDays.split(",")) {
                                    accessDaysHtml += daysArray[AppHelper.parseIntOrZero(day)] + ",";
                                }
                            }
                            // Start and end times are formatted with the session offset by
                            // formatTimeTo12h. The IP and device lists show one entry per line
                            // because their commas become breaks, so "a,b" becomes "a<br/>b".
                            AppHelper.appendHtml(page, "<div class=\"clear\"></div>    \n" +
                                    "    <div>   \n" +
                                    "    <h3 class=\"name underline\">"
                                    + AppHelper.translate(settings, "System Access Time/IP/Device") + "</h3>"
                                    + "<table class=\"table table-condensed table-striped\">"
                                    + "<tr>" + "<td>"
                                    + AppHelper.translate(settings, "Allowed  Time/Period") + ": </td>"
                                    + "<td><span > " +
                                    AppHelper.formatTimeTo12h(settings.timeZoneOffset, rs.getString("AccessStartTime"))
                                    + " - " +
                                    AppHelper.formatTimeTo12h(settings.timeZoneOffset, rs.getString("AccessEndTime"))
                                    + "</span> </td>" + "</tr>" + "<tr>" + "<td>"
                                    + AppHelper.translate(settings, "Allowed  Days") + ": </td>" + "<td><span > "
                                    + accessDaysHtml + "</span> </td>" + "</tr>" + "<tr>"
                                    + "<td>"
                                    + AppHelper.translate(settings, "Allowed IP Addresses") + ": </td>"
                                    + "<td><span > " +
                                    rs.getString("AccessIPs").replace(",", "<br/>") + "</span> </td>" + "</tr>" + "<tr>"
                                    + "<td>"
                                    + AppHelper.translate(settings, "Allowed Devices/Browsers") + ": </td>"
                                    + "<td><span > "
                                    + rs.getString("AccessDevices").replace(",", "<br/>") + "</span> </td>" + "</tr>"
                                    + "</table>"
                                    + "    </div>   \n");
                        }
                        // The privileges heading and its wrapping div are added for every found
                        // user, even when no modules are granted.
                        AppHelper.appendHtml(page, "<div class=\"clear\"></div>    \n" +
                                "    <div>   \n" +
                                "    <h3 class=\"name underline\">"
                                + AppHelper.translate(settings, "Granted Privileges") + "</h3>");
                        // The Access value is converted by replaceAllIn and trimTrailing into a
                        // comma-separated list of module IDs for the SQL IN clause. Trimming the
                        // trailing comma turns "3,7,12," into "3,7,12".
                        if (AppHelper.isNotNullString(rs.getString("Access"))) {
                            String Lmenu_IDs = AppHelper.trimTrailing(
                                    AppHelper.replaceAllIn(":", ",", rs.getString("Access")), ',');
                            // This first query returns every granted module ordered by menu group
                            // ID, so rows of the same group arrive next to each other.
                            String modulesQuery = "SELECT " + DefaultReport.selectModulesWithGroups(settings.adminDbName)
                                    + " and `modules`.`ID` in (" + Lmenu_IDs
                                    + " ) order by `modulemenu`.`ID` ASC   ";
                            ResultSetWrapper rows2 = dbconn.query(modulesQuery);
                            int gpcount = 0;
                            String lastgroup = "";
                            String groupQuery = "";
                            while (rows2.next()) {
                                // Each menu group gets one table; further rows of the same group are skipped
                                if (lastgroup.equalsIgnoreCase(rows2.getString("GroupMenuID")))
                                    continue;

                                lastgroup = rows2.getString("GroupMenuID");
                                // Group labels pass through stripSpansDouble before being placed
                                // in the table header.
                                String GroupMenuLabel = settings.stripSpansDouble(rows2.getString("GroupMenuLabel"));
                                String GroupMenuID = rows2.getString("GroupMenuID");
                                gpcount++;
                                AppHelper.appendHtml(page,
                                        "<table class=\"table table-condensed table-striped span_userpref_apply\" >"
                                                + "\t<tr>"
                                                + "\t<th></th>"
                                                + "\t<th>  "
                                                + GroupMenuLabel
                                                + "</th>"
                                                + "\t</tr>");
                                int LoopCntr = 0;
                                // A second query per group narrows the same module list to this
                                // menu group. Ordering by GID and then Name keeps each module
                                // group's rows together and sorted by name.
                                groupQuery = "SELECT " + DefaultReport.selectModulesWithGroups(settings.adminDbName)
                                        + " and `modules`.`ID` in (" + Lmenu_IDs
                                        + " ) and `modulemenu`.`ID`=" + GroupMenuID
                                        + "  order by `modulemenu`.`ID` ASC ,"
                                        + "`GID` asc,"
                                        + "`Name` asc";
                                ResultSetWrapper rows3 = dbconn.query(groupQuery);
                                // Starting at -1 makes the first row print its group description,
                                // unless its GID is itself -1. After that, a new description row
                                // appears only when GID changes.
                                int gid = -1;
                                while (rows3.next()) {
                                    if (gid != rows3.getInt("GID")) {
                                        gid = rows3.getInt("GID");
                                        AppHelper.appendHtml(page, "<tr><td colspan='2' class=\"center underline\">"
                                                + settings.stripSpansDouble(rows3.getString("GroupDescription")) + "</td> </tr>");
                                    }
                                    if (LoopCntr == 1) {
                                        LoopCntr = 0;
                                    } else {
                                        LoopCntr = 1;
                                    }
                                    AppHelper.appendHtml(page,
                                            "<tr><td></td> <td>" + settings.stripSpansDouble(rows3.getString("Name"))
                                                    + "</td> </tr>");
                                }
                                // refreshRows is called on each group's result once its rows have
                                // been read, before the group table is closed.
                                rows3.refreshRows();
                                AppHelper.appendHtml(page, "</table>");
                            }
                            // The outer module result gets refreshRows only after every group
                            // table has been written.
                            rows2.refreshRows();
                        }
                        // This closes the div opened with the Granted Privileges heading, so it
                        // belongs inside the found-user branch.
                        AppHelper.appendHtml(page, "</div>                          ");
                    }
                    // The user result gets refreshRows whether or not a user was found, as long as
                    // an ID was supplied.
                    rs.refreshRows();
                }
                break;
        }
        // The title is built from the translated words View and Details around the configured user
        // label, and rpMode is passed along with the page.
        AppHelper.writeOutput(request, response, dbconn, settings,
                AppHelper.translate(settings, "View") + " " + settings.getUserLabel() + " "
                        + AppHelper.translate(settings, "Details"),
                page, rpMode);
    }

    // Returns a fixed description string that names the page this servlet serves.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserDetails";
    }
}
