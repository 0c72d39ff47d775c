/*
 * Lists every user's stored daily, weekly and monthly sales targets and lets an authorized user
 * add or edit them. A request carrying AddTarget or updateTarget first passes a CSRF check. It
 * then fills in any missing targets from the given ones and writes all three as one
 * comma-separated "daily,weekly,monthly" string on the user's row. The listing is queried only
 * after that write, so it already shows the change. Clicking a row's pencil cell runs an inline
 * script that copies the row into a hidden edit form, and both forms post back to this same page.
 */
package app.sales.target;

import app.session.SessionSettings;

import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.web2.BaseServlet;

/**
 * Mapped to both the bare path and the .jsp path; both forms below post to the .jsp form.
 */
@WebServlet(name = "Target_User_Manage", urlPatterns = {
    "/Target_User_Manage", "/Target_User_Manage.jsp"})

/**
 * Manage users sales targets
 */
public class TargetUserManageServlet extends BaseServlet {

    public TargetUserManageServlet() {
    }

    // Checks the session and access to module 116 before any write or output. It then handles a
    // pending save, builds the table and both forms into one buffer, and writes the page once at
    // the end.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "116", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder builder = new StringBuilder();
        // Either form's hidden flag leads to the same save path; which user changes is decided
        // only by MID, so add and update both overwrite the whole target string.
        if (AppHelper.isSet(AppHelper.getParamText(request, "AddTarget")) || AppHelper.isSet(AppHelper.getParamText(request, "updateTarget"))) {
            try {
                if (false) throw new SQLException();
                AppHelper.checkCsrfToken(request, db, settings);
                int MID = AppHelper.getIntParam(request, "MID");
                int Daily = AppHelper.getIntParam(request, "Daily");
                int Weekly = AppHelper.getIntParam(request, "Weekly");
                int Monthly = AppHelper.getIntParam(request, "Monthly");
                // derive the missing targets from the ones given
                if (Daily == 0 && Weekly > 0) {
                    // Integer division drops the remainder: Weekly=70 gives Daily=10, while
                    // Weekly=20 gives Daily=2.
                    Daily = Weekly / 7;
                }
                // Still reached when Weekly was 1 to 6, because the division above then left Daily
                // at 0; Monthly=280 gives Daily=10.
                if (Daily == 0 && Monthly > 0) {
                    Daily = Monthly / 28;
                }
                // Weekly is rebuilt from Daily, so a value derived from Monthly also flows into
                // Weekly.
                if (Weekly == 0 && Daily > 0) {
                    Weekly = Daily * 7;
                }
                // A month counts as four weeks. Monthly=280 alone ends as 10,70,280, and Daily=10
                // alone also ends as 10,70,280.
                if (Monthly == 0 && Weekly > 0) {
                    Monthly = Weekly * 4;
                }
                String valueBuffer = Daily + "," + Weekly + "," + Monthly;
                // All-zero input stores an empty string, which the listing query below excludes,
                // so that user drops off the table.
                if (Daily == 0 && Weekly == 0 && Monthly == 0) {
                    valueBuffer = "";
                }
                // A MID of zero or less skips the write, the activity log and the header message.
                if (MID > 0) {
                    db.executeUpdate("UPDATE `users` SET  `SalesTargets` = '" + valueBuffer + "'" + "  WHERE `UID` ='" + MID + "'");
                    AppHelper.logActivity(request, settings, db, AppHelper.translateWord(settings, "updated") + " " + AppHelper.translateWord(settings, "sales") + " " + AppHelper.translateWord(settings, "target") + " " + AppHelper.translateWord(settings, "for") + " " + AppHelper.translateWord(settings, settings.getUserLabel()) + "-ID:" + MID+ "");
                    settings.setHeaderBuffer("Sales target for " + settings.getUserLabel() + " with ID: " + MID + "  updated");
                }
            } catch (SQLException sqlEx) {
                // SQL failures are logged with the last query run; any other exception only puts
                // its message in the page footer.
                AppHelper.logSqlErrorNamed(db.getLastQuery(), sqlEx, settings, getServletInfo());
            } catch (Exception genEx) {
                settings.setFooterBuffer(genEx.getMessage());
            }
        }
        AppHelper.appendHtml(builder, "<div class=\"scrolldiv table-responsive\" id=\"" + scriptName + "datadiv\">" + "      \n"
                + "<table  class=\"advtablesorter table table-condensed table-striped table-hover\" >" + "       <thead>" + "<tr>" + "<th>ID</th>"
                + "<th>" + AppHelper.translate(settings, "Name") + "</th>"
                + "<th>" + AppHelper.translate(settings, "Daily Target") + "</th>"
                + "<th>" + AppHelper.translate(settings, "Weekly Target") + "</th>"
                 + "<th>" + AppHelper.translate(settings, "Monthly Target") + "</th>"                        
                + "<th class=\"hideonprint\" scope=\"col\"   ></th>" 
                + "</tr>" + "</thead>" + "<tbody>");
        // Only users whose target string is non-null and non-empty are listed.
        String tempQuery = "SELECT `UID` as `ID`,`SalesTargets` FROM `users` where `SalesTargets` is not null and `SalesTargets`!='' ";
        ResultSetWrapper tempRow = db.query(tempQuery);
        int ct = 0;
        int pt = 0;
        while (tempRow.next()) {
            if (pt == 1) {
                pt = 0;
            } else {
                pt = 1;
            }
            ct++;
            // The three-part split relies on the save path, which writes exactly three values or
            // an empty string that this query filters out.
            String[] targets = tempRow.getString("SalesTargets").split(",");
            // Cell order is ID, name, daily, weekly, monthly. The edit script reads cells by
            // position 0 to 4, so reordering columns breaks the editor.
            AppHelper.appendHtml(builder, "<tr>" + "<td>" + tempRow.getString("ID") + "</td>"
                    + "<td>" + settings.getUserFullName(tempRow.getInt("ID")) + "</td>"
                    +"<td>"+AppHelper.formatDecimal(targets[0])+"</td>"
                            +"<td>"+AppHelper.formatDecimal(targets[1])+"</td>"
                          +"<td>"+AppHelper.formatDecimal(targets[2])+"</td>"
                    + "<td class=\"hideonprint link\"  onclick=\"" + scriptName + "Target_edit(this)\"><i class=\"taskicon fa fa-pencil\"/></td>"
                    + "</tr>");
        }
        tempRow.refreshRows();
        // The add form is visible by default and carries the AddTarget flag; the edit script hides
        // it by its scriptName-prefixed id.
        AppHelper.appendHtml(builder, "</tbody></table>      \n</div><form  id=\"" + scriptName + "Targeteadder\" action=\"Target_User_Manage.jsp\" method=\"post\" class=\"dataentryform form-horizontal hideonprint\" targetcontainer=\"1\">");
        AppHelper.hiddenFormFields(builder, scriptName, settings);
        AppHelper.appendHtml(builder, "<h3 class=\"right\">" + AppHelper.translate(settings, "Set") + " " + settings.getUserLabel() + " " + AppHelper.translate(settings, "Target") + " :</h3>"
                + "<input name=\"AddTarget\" type=\"hidden\" value=\"1\" />");

        // The picked user's id is posted as MID, the row the save path updates.
        AppHelper.appendUserPicker(builder, settings, "userpicker", "MID", AppHelper.translate(settings, settings.getUserLabel()) + "-ID");
        AppHelper.appendNumberInput(builder, settings, "Daily", "", AppHelper.translate(settings, "Daily Target"));
        AppHelper.appendNumberInput(builder, settings, "Weekly", "", AppHelper.translate(settings, "Weekly Target"));
        AppHelper.appendNumberInput(builder, settings, "Monthly", "", AppHelper.translate(settings, "Monthly Target"));
        
        // The edit form starts with the hide class and is shown only by the row script.
        AppHelper.appendHtml(builder, "<p> <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Add\" /></p></form><form  targetcontainer=\"1\" id=\"" + scriptName + "Targeteditor\" action=\"Target_User_Manage.jsp\" method=\"post\"  class=\"dataentryform form-horizontal hide hideonprint\" >");
        AppHelper.hiddenFormFields(builder, scriptName, settings);
        AppHelper.appendHtml(builder, "<input name=\"updateTarget\" type=\"hidden\" value=\"1\" />"
                + "<h3 class=\"right\" id=\"" + scriptName + "editheader\">" + AppHelper.translate(settings, "Edit Specified") + " " + settings.getUserLabel() + " " + AppHelper.translate(settings, "Target") + "</h3>");
        // MID is read-only here because it is filled from the clicked row's ID cell, and changing
        // it would retarget the update.
        AppHelper.appendReadOnlyTextInputWithId(builder, settings, "MID", "",AppHelper.translate(settings, "ID") , scriptName + "MID");
        AppHelper.appendFormGroup(builder, settings, "Description","<div id=\"" + scriptName + "Desc\"></div>");

        AppHelper.writeIntegerInputWithId(builder, settings, "Daily", "", AppHelper.translate(settings, "Daily Target"), scriptName + "Daily",false);
        AppHelper.writeIntegerInputWithId(builder, settings, "Weekly", "", AppHelper.translate(settings, "Weekly Target"), scriptName + "Weekly",false);
        AppHelper.writeIntegerInputWithId(builder, settings, "Monthly", "", AppHelper.translate(settings, "Monthly Target"), scriptName + "Monthly",false);
        
        // The element ids used in the script are prefixed with scriptName, so they must match the ids
        // given to the hidden fields and inputs above.
        AppHelper.appendHtml(builder, "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Update\" /></p></form>" + "<script> function " + scriptName + "Target_edit(obj)\n"
                + "{\n"
                + "$('#" + scriptName + "Targeteditor').removeClass('hide');\n"
                + "$('#" + scriptName + "Targeteadder').addClass('hide');\n"
                + "$('#" + scriptName + "datadiv').addClass('hide');\n"
                + "//$$('" + scriptName + "Status').value=cstatus;\n"
                + "//alert(obj.tagName+\" \"+$(obj).parents('tr').length);\n"
                + "objs= $(obj).parent().children('td');\n"
                + "$$('" + scriptName + "MID').value=objs[0].innerHTML;\n"
                + "$$('" + scriptName + "Desc').innerHTML=objs[1].innerHTML+\"\";\n"
                + "$$('" + scriptName + "Daily').value=filter(objs[2].innerHTML);\n"
                + "$$('" + scriptName + "Weekly').value=filter(objs[3].innerHTML);\n"
                + "$$('" + scriptName + "Monthly').value=filter(objs[4].innerHTML);\n"
                + "$$('" + scriptName + "Daily').focus();\n"
                + "$$('" + scriptName + "editheader').scrollIntoView(true);\n"
                + "}\n"
                + "</script>");

        // Emits the buffered page titled from the translated words and the user label, with report
        // mode 0.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Manage") + " " + settings.getUserLabel() + " " + AppHelper.translate(settings, "Sales Targets"), builder, 0);
    }

    // Also passed as the name when SQL errors are logged above.
    @Override
    public String getServletInfo() {
        return "Target_User_Manage";
    }
}
