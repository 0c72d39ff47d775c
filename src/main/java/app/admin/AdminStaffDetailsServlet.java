/*
 * Renders an admin page showing one staff record, chosen by the ID request parameter, as HTML
 * tables. Sections cover identity, optional payroll, custom fields and special notes. A POST
 * carrying save2 and body first appends a timestamped note to the record's EmployeeNotes column,
 * and the page is then built from a fresh query. Permission 188 gates both saving a note and
 * showing the add-note form; 187 gates viewing existing notes. Markup accumulates in one
 * StringBuilder and is handed to AppHelper.writeOutput at the end.
 */
package app.admin;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Mapped to both the bare name and the .jsp name, so the add-note form below, which posts to
 * Admin_StaffDetails.jsp, comes back to this same servlet.
 */
@WebServlet(name = "Admin_StaffDetails", urlPatterns = {"/Admin_StaffDetails", "/Admin_StaffDetails.jsp"})
public class AdminStaffDetailsServlet extends BaseServlet {

    // Runs in a fixed order: session and module checks, then an optional note save, then the staff
    // query, then HTML assembly, and finally output through writeOutput.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session)
            {
        // Session validity and access to module "175" are checked before any parameter is read or
        // any database work is done.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "175", true);
        String frmName = AppHelper.getScriptName(request);

        String ff = "";
        StringBuilder html = new StringBuilder();
        // rpMode is read as an int and passed unchanged to writeOutput at the end of the method.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        String staffId = AppHelper.getParamValue(request, "ID");

        // A blank ID only queues a footer message and appends it to the page; execution carries on
        // to the save and query steps.
        if (AppHelper.isBlank(staffId)) {
            session.setFooterBuffer("Staff Record not provided");
            AppHelper.appendMessages(html, session);
        }

        if (session.isAccessAllowed(188)) {
            // The form below always posts save2=1, so a non-empty value here marks a note
            // submission rather than a plain view.
            ff = AppHelper.getRequestValue(request, "save2");
            if (AppHelper.isNotNullString(ff)) {
                try {
                    if (false) throw new SQLException();
                    // Settings are loaded before the note body is read, and only in the save path.
                    AppHelper.loadSettings(request, db, session);
                    ff = AppHelper.getParamOrEmpty(request, "body");
                    if (AppHelper.isNotBlank(ff)) {
                        // Builds the note header from the current time in the session's zone, the
                        // user label and the user ID. The submitted body follows it directly.
                        String dd = "<span class='cdd'> On " + AppHelper.formatNowInZone(session.getTimeZoneOffset()) + " " + session.getUserLabel() + "-ID:" + session.getUserId() + " Added:</span>";
                        // The header and body are wrapped in one div, so each saved note becomes a
                        // separate block when the notes are shown further down.
                        dd = AppHelper.nullToEmpty("<div class='cdiv'>" + dd + ff + "</div>");
                        // escape backslashes and quotes so the ID and note cannot break out of the SQL literal
                        String safeId = escapeSqlLiteral(staffId);
                        // A leading space is prepended before escaping. For example, a note
                        // containing it's is stored as " <div ...>it''s</div>" inside the SQL
                        // literal.
                        String noteLiteral = escapeSqlLiteral(" " + dd);
                        // Appends to the existing notes instead of overwriting them. The IF turns
                        // a NULL column into '' first, because MySQL CONCAT returns NULL when any
                        // argument is NULL, which would drop the new note.
                        db.executeUpdate("UPDATE `staff` SET  `EmployeeNotes` =concat(if(`EmployeeNotes` is Null ,'',`EmployeeNotes`),'" + noteLiteral + "')"
                                + " WHERE `ID` ='" + safeId + "'  ");
                        // The activity log entry is assembled from separately translated words and
                        // ends with the raw staff ID.
                        AppHelper.logActivity(request, session, db, AppHelper.translate(session, "Added") + " " + AppHelper.translate(session, "Special Notes") + "/" + AppHelper.translate(session, "Comments") + " " + AppHelper.translate(session, "for") + " " + AppHelper.translate(session, session.getStaffLabel()) + " " + AppHelper.translate(session, "with") + " ID:" + staffId);
                        // This header message shows only when the body was non-blank; an empty
                        // body saves nothing and logs nothing.
                        session.setHeaderBuffer("Special Notes/Comments Added");
                    }
                } catch (SQLException e) {
                    // SQL failures are logged together with the last query and this servlet's info
                    // name. Any other exception's message goes to the page footer instead.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setFooterBuffer(e.getMessage());
                }

            }
        }
        Map<String, String> arg = new HashMap<String, String>();
        // The ID is escaped before it goes into the argument map.
        // DefaultReport.selectStaffWithCustom builds the rest of the SELECT from that map.
        arg.put("ID", AppHelper.escapeSqlString(staffId));
        // The query runs after the save block, so a note added in this request already appears in
        // EmployeeNotes below.
        ResultSetWrapper staffData = db.query("SELECT " + DefaultReport.selectStaffWithCustom(arg));

        // No row means either no such staff record or the user lacks view rights. The message is
        // appended and the response is finished at this point.
        if (!staffData.next()) {
            session.setFooterBuffer("" + session.getStaffLabel() + " Record Not Found, Or you Dont have the privilage to view " + session.getStaffLabel() + " Details");
            AppHelper.appendMessages(html, session);
            AppHelper.finishResponse(response, html);
        }

        String officeLocation = AppHelper.escapeHtml(staffData.getString("OfficeLocation"));
        String dept = AppHelper.escapeHtml(staffData.getString("Depts"));
        String level = staffData.getString("LevelDescription");

        AppHelper.appendHtml(html,
                "<table class=\"table table-condensed table-striped\"><tr>    <td colspan=\"2\" class=\"center\">           ");

        if (AppHelper.isNotBlank(staffData.getString("Photo"))) {
            // A stored photo is served through getClientRes by its ID. Without a photo, a gender
            // image named after the Sex value is used instead, for example res/img/Male.gif.
            AppHelper.appendHtml(html, "<img  class=\"img-square userimage\" src=\"getClientRes?ID=" + staffData.getString("Photo") + "\"  alt=\"User Image\"  /> ");
        } else {
            AppHelper.appendHtml(html, "<img  class=\"img-square userimage\" src=\"res/img/" + staffData.getString("Sex") + ".gif\"  alt=\"User Image\"  />");
        }

        AppHelper.appendHtml(html, new StringBuilder()
                .append("                         </td>    \n</tr><tr>    <td>").append(session.getStaffLabel()).append(" ID:</td>")
                .append("    <td><span >   ").append(staffData.getString("ID")).append("</span> &nbsp;<a href=\"Admin_StaffEdit.jsp?_durl=1&ID=").append(staffData.getString("ID")).append("\">").append(AppHelper.translateLabel(session, "Edit")).append("</a></td>").append("</tr>").append("<tr><td>")
                .append(AppHelper.translateLabel(session, "Employee No")).append(": </td><td><span >").append(staffData.getString("EmployeeID")).append("</span>     </td> </tr>").append("<tr>").append("    <td>")
                .append(AppHelper.translateLabel(session, "Status")).append(": </td>")
                .append("    <td><span >").toString());
        // Only the value 1 counts as Enabled; 0 or any other status renders as Disabled.
        if (staffData.getInt("Status") == 1) {
            AppHelper.appendHtml(html, "Enabled");
        } else {
            AppHelper.appendHtml(html, "Disabled");
        }
        // Mobile and email become SMS and mail links only when non-empty. Dates are formatted with
        // the session's time zone offset and date format.
        AppHelper.appendHtml(html, new StringBuilder()
                .append("</span>     </td></tr><tr>    <td>").append(AppHelper.translateLabel(session, "Location Base")).append(": </td>")
                .append("    <td><span >   ").append(officeLocation).append("</span> </td>")
                .append("</tr>").append("<tr>").append("    <td>").append(AppHelper.translateLabel(session, "Designation")).append(": </td>").append("    <td><span >   ").append(AppHelper.escapeHtml(staffData.getString("Designation"))).append("</span> </td>").append("</tr>").append("<tr>").append("    <td>").append(session.getDepartmentLabel()).append(":</td>").append("    <td><span >   ").append(dept).append("</span> </td>").append("</tr>").append("<tr>").append("    <td>").append(AppHelper.translateLabel(session, "Gender")).append(": </td>").append("    <td><span >   ").append(staffData.getString("Sex")).append("</span> </td>").append("</tr>")
                .append("    <tr>").append("     <td>").append(AppHelper.translateLabel(session, "Date Of Birth:")).append(": </td>").append("     <td><span >   ").append(AppHelper.formatDateField(session.getTimeZoneOffset(), session.getDateFormat(), staffData.getString("DateOfBirth"), AppHelper.timePart(staffData.getString("DateTime")))).append("</span> </td>").append("</tr>")
                .append("<tr>").append("    <td>").append(AppHelper.translateLabel(session, "Title")).append(": </td>").append("    <td><span >   ").append(AppHelper.escapeHtml(staffData.getString("Title"))).append("</span> </td>").append("</tr>").append("<tr>").append("    <td>").append(AppHelper.translateLabel(session, "First Name")).append(": </td>").append("    <td><span >   ").append(AppHelper.escapeHtml(staffData.getString("FirstName"))).append("</span> </td>").append("</tr>").append("<tr>").append("    <td>").append(AppHelper.translateLabel(session, "Middle Name")).append(": </td>").append("    <td><span >   ").append(AppHelper.escapeHtml(staffData.getString("MiddleName"))).append("</span> </td>").append("</tr>").append("<tr>").append("    <td>").append(AppHelper.translateLabel(session, "Last Name")).append(": </td>").append("    <td><span >  ").append(AppHelper.escapeHtml(staffData.getString("LastName"))).append("</span> </td>").append("</tr>").append("\t\t   <tr>").append("    <td>").append(AppHelper.translateLabel(session, "Mobile Number")).append(": </td>")
                .append("    <td><span >  ").append((!(staffData.getString("MobileNumber").isEmpty())) ? ("<a href=\"User_SMS.jsp?To=" + staffData.getString("MobileNumber") + "\" title=\"Send SMS\">" + staffData.getString("MobileNumber") + "</a>") : ("")).append("</span>     </td>").append("</tr>").append("<tr>").append("    <td>").append(AppHelper.translateLabel(session, "Email")).append(": </td>").append("    <td><span >  ").append((!(staffData.getString("ExMail").isEmpty())) ? ("<a href=\"User_Mail.jsp?To=" + staffData.getString("ExMail") + "\" title=\"Send Email\">" + staffData.getString("ExMail") + "</a>") : ("")).append("</span>     </td>").append("</tr>")
                .append("<tr>").append("    <td>").append(AppHelper.translateLabel(session, "Address")).append(": </td>").append("    <td><span >   ").append(staffData.getString("Address")).append("</span>     </td>").append("</tr>")
                .append("<tr>").append("    <td>").append(AppHelper.translateLabel(session, "Date Registered")).append(": </td>").append("    <td><span >   ").append(AppHelper.formatDateValue(session.getTimeZoneOffset(), session.getDateFormat(), staffData.getString("DateTime"))).append("</span>     </td>").append("</tr>")
                .append("<tr>").append("    <td>").append(AppHelper.translateLabel(session, "Registered By")).append(": </td>").append("    <td><span >  ").append(staffData.getString("RegisteredBy")).append("</span>   </td>").append("</tr>")
                .append("</table>").append("     \n").toString());

        // payroll details are only shown for the lower key levels
        if (session.appProperties.getInt("appkeylevel") <= 1) {
            // Amounts are rounded by the result wrapper and then formatted with the session's
            // currency HTML entity.
            AppHelper.appendHtml(html, new StringBuilder().append("<h3 class=\"underline\">").append(AppHelper.translateLabel(session, "Payroll Information")).append("</h3>")
                    .append("     <table class=\"table table-condensed table-striped\">").append("<tr><td>")
                    .append(AppHelper.translateLabel(session, "Date Employed")).append(": </td><td><span >").append(AppHelper.formatDateField(session.getTimeZoneOffset(), session.getDateFormat(), staffData.getString("DateEmployed"), AppHelper.timePart(staffData.getString("DateTime")))).append("</span>     </td> </tr>")
                    .append("<tr>")
                    .append("    <td>").append(AppHelper.translateLabel(session, "Level")).append(": </td>")
                    .append("    <td><span >   ").append(level).append("</span> </td>")
                    .append("</tr>")
                    .append("<tr><td>").append(AppHelper.translateLabel(session, "Gross Annual Salary")).append(": </td><td><span >").append(AppHelper.formatAmountHtml(staffData.getRoundedDouble("GrossAnnualSalary"), session.getCurrencyHtmlEntity())).append("</span>     </td> </tr>")
                    .append("<tr><td>").append(AppHelper.translateLabel(session, "Basic Periodic Salary")).append(": </td><td><span >").append(AppHelper.formatAmountHtml(staffData.getRoundedDouble("BasicSalary"), session.getCurrencyHtmlEntity())).append("</span>     </td> </tr>")
                    .append("<tr><td>").append(AppHelper.translateLabel(session, "Bank Name")).append(": </td><td><span >").append(staffData.getString("BankName")).append("</span>     </td> </tr>")
                    .append("<tr><td>").append(AppHelper.translateLabel(session, "Bank Account")).append(": </td><td><span >").append(staffData.getString("BankAccount")).append("</span>     </td> </tr>")
                    .append("<tr><td>").append(AppHelper.translateLabel(session, "Bank Sort Code")).append(": </td><td><span >").append(staffData.getString("SortCode")).append("</span>     </td> </tr>")
                    .append("<tr><td>").append(AppHelper.translateLabel(session, "Pension Funds Administrator(PFA)")).append(": </td><td><span >").append(staffData.getString("PFA")).append("</span>     </td> </tr>")
                    .append("<tr><td>").append(AppHelper.translateLabel(session, "Pension Scheme Account(PSA)")).append(": </td><td><span >").append(staffData.getString("PSA")).append("</span>     </td> </tr>")
                    .append("     </table>").toString());
        }

        // This opens the table that the custom-field call fills; the closing tag is appended after
        // that call.
        AppHelper.appendHtml(html, new StringBuilder().append("<h3 class=\"underline\">").append(AppHelper.translateLabel(session, "Additional Information")).append("</h3>")
                .append("     <table class=\"table table-condensed table-striped\" >").toString());

        // The custom fields for the staff table are rendered from the same result row into the
        // table opened just above. They must sit between the open and close appends to end up
        // inside it.
        AppHelper.renderCustomFieldsForTable("staff", 3, staffData, request, html, session, db);

        AppHelper.appendHtml(html, "     </table>        ");

        // Permission 187 only controls whether existing notes are shown. The stored note HTML is
        // output as saved.
        if (session.isAccessAllowed(187)) {
            AppHelper.appendHtml(html, new StringBuilder()
                    .append("<h3 class=\"underline\">").append(AppHelper.translateLabel(session, "Special Notes/Comments")).append("</h3>")
                    .append("<div class=\"messageview\">")
                    .append(AppHelper.nullToEmpty(staffData.getString("EmployeeNotes")))
                    .append("</div>").toString());
        }
        // This uses the same permission code as the save handler at the top, so the form is
        // offered only to users whose submissions will actually be processed.
        if (session.isAccessAllowed(188)) {
            AppHelper.appendHtml(html, new StringBuilder()
                    .append("<h3 class=\"underline\">").append(AppHelper.translateLabel(session, "Add Special Notes/Comments")).append("</h3>")
                    .append("<form method=\"post\"  targetcontainer=\"1\"    action=\"Admin_StaffDetails.jsp?diy=").append(AppHelper.randomToken()).append("\"  validator=\"pU.ps." + frmName + ".Validate\" >").toString());
            AppHelper.hiddenFormFields(html, frmName, session);
            // The hidden save2 and ID fields are what make the top of this method treat the post
            // as a note save for this same staff record.
            AppHelper.appendHtml(html, new StringBuilder()
                    .append("<input name=\"save2\" type=\"hidden\" value=\"1\" /><input type=\"hidden\" name=\"ID\" value=\"").append(AppHelper.escapeHtml(staffId)).append("\" />")
                    .append("<textarea id=\"" + frmName + "body\" class=\"htmleditable\" name=\"body\"  ></textarea>")
                    .append("<p> <input class=\"btn btn-primary\"  type=\"submit\" value=\"Add Special Notes/Comments\" /></p>").append("</form>")
                    .append("<script type=\"text/javascript\">")
                    .append("  pU.ps." + frmName + ".Validate=function()\n").append(" {\n")
                    .append(" \t//alert($$$('").append(frmName).append("body'))\n")
                    .append("  if ($$('").append(frmName).append("body').value==\"\") {alert('Please Enter Message');return false;}\n")
                    .append(" \t//$$('mailcomposer').submit();\n").append(" \treturn true;\n").append(" }\n")
                    .append("</script>").toString());
        }

        // This is called only after every field has been read from staffData.
        staffData.refreshRows();

        // The page title is built from the session's staff label, for example "View Staff
        // Details".
        AppHelper.writeOutput(request, response, db, session, AppHelper.translateLabel(session, "View " + session.getStaffLabel() + " Details"), html, rpMode);
    }

    // Doubles each backslash and each single quote, so a value can sit inside a quoted SQL
    // literal. For example, O'Brien\x becomes O''Brien\\x, and null is returned unchanged.
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // This name is also what SQL error logging in renderPage reports.
        return "Admin_StaffDetails";
    }
}
