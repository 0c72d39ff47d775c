/*
 * Manages per-location sales targets. A post carrying AddTarget or updateTarget passes a CSRF
 * check, fills in any missing daily, weekly or monthly figure from the others, and writes all
 * three as one comma-joined SalesTargets string onto an existing off_locations row. The page then
 * lists every location whose target string is non-empty, followed by an add form and a hidden edit
 * form. Clicking a row's pencil cell runs generated JavaScript that copies that row into the edit
 * form. The save runs before the listing query, so a just-saved target already shows in the same
 * response.
 */
package app.sales.target;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Target_Location_Manage", urlPatterns = {"/Target_Location_Manage", "/Target_Location_Manage.jsp"})
public class TargetLocationManageServlet extends app.web2.BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, app.db.DbConnector dbConnector, app.session.SessionSettings settings) {
        // Session and module access are checked before any request value is read or any form is
        // built.
        app.web2.AppHelper.checkSession(request, response, settings, dbConnector);
        app.web2.AppHelper.checkModuleAccess(request, settings, dbConnector, "223", true);
        String scriptName = app.web2.AppHelper.getScriptName(request);
        StringBuilder html = new StringBuilder();
        // Both forms post here and share one path. Neither inserts a row; "add" also updates the
        // chosen location's existing SalesTargets column.
        if (app.web2.AppHelper.isNotNullString(app.web2.AppHelper.getRequestValue(request, "AddTarget")) || app.web2.AppHelper.isNotNullString(app.web2.AppHelper.getRequestValue(request, "updateTarget"))) {
            try {
                // keeps the SQLException handler valid when no call below declares it
                if (false) {
                    throw (SQLException) null;
                }
                app.web2.AppHelper.checkCsrfToken(request, dbConnector, settings);
                // A location id of 0 makes the final write skip, so nothing is stored even though
                // the CSRF check has already run.
                int locationId = app.web2.AppHelper.getAbsIntParam(request, "LocationID");
                int dailyTarget = app.web2.AppHelper.getAbsIntParam(request, "Daily");
                int weeklyTarget = app.web2.AppHelper.getAbsIntParam(request, "Weekly");
                int monthlyTarget = app.web2.AppHelper.getAbsIntParam(request, "Monthly");
                // Daily is derived first, from weekly if possible. Example: Weekly 70 alone gives
                // daily 70/7 = 10, then monthly 70*4 = 280.
                if (dailyTarget == 0 && weeklyTarget > 0) {
                    dailyTarget = weeklyTarget / 7;
                }
                // Only reached when weekly gave no daily, including when integer division rounds
                // to 0. Example: Weekly 6 and Monthly 100 give 6/7 = 0, then daily 100/28 = 3,
                // while weekly stays 6.
                if (dailyTarget == 0 && monthlyTarget > 0) {
                    dailyTarget = monthlyTarget / 28;
                }
                // Example: Daily 5 alone gives weekly 35 here and then monthly 140 on the next
                // step. An explicit monthly value is never overwritten.
                if (weeklyTarget == 0 && dailyTarget > 0) {
                    weeklyTarget = dailyTarget * 7;
                }
                if (monthlyTarget == 0 && weeklyTarget > 0) {
                    monthlyTarget = weeklyTarget * 4;
                }
                // The order is daily, weekly, monthly. The listing below and the view servlet
                // split on commas and read indexes 0, 1 and 2 in that order.
                String salesTargets = dailyTarget + "," + weeklyTarget + "," + monthlyTarget;
                // An empty string is excluded by the listing query, so saving three zeros removes
                // the location from both target pages.
                if (dailyTarget == 0 && weeklyTarget == 0 && monthlyTarget == 0) {
                    salesTargets = "";
                }
                if (locationId > 0) {
                    // Every value here is an int, so only digits and commas reach the SQL text.
                    dbConnector.executeUpdate("UPDATE `off_locations` SET  `SalesTargets` = '" + salesTargets + "'" + "  WHERE `ID` ='" + locationId + "'");
                    app.web2.AppHelper.logActivity(request, settings, dbConnector, "" + app.web2.AppHelper.translate(settings, "updated") + " " + app.web2.AppHelper.translate(settings, "sales") + " " + app.web2.AppHelper.translate(settings, "target") + " " + app.web2.AppHelper.translate(settings, "for") + " " + app.web2.AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "-ID:" + locationId + "");
                    settings.setHeaderBuffer("Sales target for " + settings.getOfficeLocationLabel() + " with ID: " + locationId + "  updated");
                }
            } catch (java.sql.SQLException sqlException) {
                // SQL failures are logged with the last query and this servlet's name. Any other
                // exception's message goes to the page footer instead.
                app.web2.AppHelper.logSqlErrorNamed(dbConnector.getLastQuery(), sqlException, settings, this.getServletInfo());
            } catch (Exception exception) {
                settings.setFooterBuffer(exception.getMessage());
            }
        }
        app.web2.AppHelper.appendString(html, "<div class=\"scrolldiv table-responsive\" id=\"" + scriptName + "datadiv\">" + "      \n" + "<table  class=\"advtablesorter table table-condensed table-striped table-hover\" >" + "       <thead>" + "<tr>" + "<th>ID</th>" + "<th>" + app.web2.AppHelper.translate(settings, "Name") + "</th>" + "<th>" + app.web2.AppHelper.translate(settings, "Daily Target") + "</th>" + "<th>" + app.web2.AppHelper.translate(settings, "Weekly Target") + "</th>" + "<th>" + app.web2.AppHelper.translate(settings, "Monthly Target") + "</th>" + "<th class=\"hideonprint\" scope=\"col\"   ></th>" + "</tr>" + "</thead>" + "<tbody>");
        // Only locations with a stored target string are listed, which matches the view servlet's
        // location query.
        app.db.ResultSetWrapper locations = dbConnector.query("SELECT `ID`,`Name`,`SalesTargets` FROM `off_locations` where `ID`>0 and  `SalesTargets` is not null and `SalesTargets`!='' ");
        int rowCount = 0;
        int rowToggle = 0;
        while (locations.next()) {
            if (rowToggle == 1) {
                rowToggle = 0;
            } else {
                rowToggle = 1;
            }
            rowCount++;
            // This expects at least three comma-separated parts, as written by the save path
            // above.
            String[] targets = locations.getString("SalesTargets").split(",");
            // Cell order matters: the edit script reads cells 0 to 4 as ID, name, daily, weekly
            // and monthly. The pencil cell's parent is this row, which gives the script access to
            // its siblings.
            app.web2.AppHelper.appendString(html, "<tr><td>" + locations.getString("ID") + "</td>" + "<td>" + app.web2.AppHelper.escapeHtml(locations.getString("Name")) + "</td>" + "<td>" + app.web2.AppHelper.formatDecimal(targets[0]) + "</td>" + "<td>" + app.web2.AppHelper.formatDecimal(targets[1]) + "</td>" + "<td>" + app.web2.AppHelper.formatDecimal(targets[2]) + "</td>" + "<td class=\"hideonprint link\"  onclick=\"" + scriptName + "Target_edit(this)\"><i class=\"taskicon fa fa-pencil\"/></td>" + "</tr>");
        }
        locations.refreshRows();
        // The id suffix "Targeteadder" is what the edit script hides. This form posts the
        // AddTarget flag.
        app.web2.AppHelper.appendString(html, "</tbody></table>      \n</div>" + "<form  id=\"" + scriptName + "Targeteadder\" action=\"Target_Location_Manage.jsp\" method=\"post\" class=\"dataentryform form-horizontal hideonprint\" targetcontainer=\"1\">");
        app.web2.AppHelper.hiddenFormFields(html, scriptName, settings);
        app.web2.AppHelper.appendString(html, "<h3 class=\"right\">" + app.web2.AppHelper.translate(settings, "Set") + " " + settings.getOfficeLocationLabel() + " " + app.web2.AppHelper.translate(settings, "Target") + " :</h3>" + "<input name=\"AddTarget\" type=\"hidden\" value=\"1\" />");
        app.web2.AppHelper.addLocationOnChange(html, settings, "-1");
        app.web2.AppHelper.writeIntegerInput(html, settings, "Daily", "", app.web2.AppHelper.translate(settings, "Daily Target"));
        app.web2.AppHelper.writeIntegerInput(html, settings, "Weekly", "", app.web2.AppHelper.translate(settings, "Weekly Target"));
        app.web2.AppHelper.writeIntegerInput(html, settings, "Monthly", "", app.web2.AppHelper.translate(settings, "Monthly Target"));
        // The editor form starts with the "hide" class and is only shown by the row-click script.
        app.web2.AppHelper.appendString(html, "<p> <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Add\" /></p>" + "</form>" + "<form  targetcontainer=\"1\" id=\"" + scriptName + "Targeteditor\" action=\"Target_Location_Manage.jsp\" method=\"post\"  class=\"dataentryform form-horizontal hide hideonprint\" >");
        app.web2.AppHelper.hiddenFormFields(html, scriptName, settings);
        app.web2.AppHelper.appendString(html, "<input name=\"updateTarget\" type=\"hidden\" value=\"1\" /><h3 class=\"right\" id=\"" + scriptName + "editheader\">" + app.web2.AppHelper.translate(settings, "Edit Specified") + " " + settings.getOfficeLocationLabel() + " " + app.web2.AppHelper.translate(settings, "Target") + "</h3>");
        // The read-only LocationID field carries the element id suffix "MID" that the script fills
        // from the row's first cell.
        app.web2.AppHelper.appendReadOnlyTextInputWithId(html, settings, "LocationID", "", app.web2.AppHelper.translate(settings, "ID"), scriptName + "MID");
        app.web2.AppHelper.writeFormGroup(html, settings, "Description", "<div id=\"" + scriptName + "Desc\"></div>");
        app.web2.AppHelper.writeIntegerInputWithId(html, settings, "Daily", "", app.web2.AppHelper.translate(settings, "Daily Target"), scriptName + "Daily", false);
        app.web2.AppHelper.writeIntegerInputWithId(html, settings, "Weekly", "", app.web2.AppHelper.translate(settings, "Weekly Target"), scriptName + "Weekly", false);
        app.web2.AppHelper.writeIntegerInputWithId(html, settings, "Monthly", "", app.web2.AppHelper.translate(settings, "Monthly Target"), scriptName + "Monthly", false);
        // The script shows the editor, hides the add form and the table, copies the row's ID and
        // name, and passes each target cell through filter before setting the numeric fields. It
        // then focuses Daily and scrolls to the editor header.
        app.web2.AppHelper.appendString(html, "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Update\" /></p>" + "</form><script> function " + scriptName + "Target_edit(obj)\n" + "{\n" + "$(\'#" + scriptName + "Targeteditor\').removeClass(\'hide\');\n" + "$(\'#" + scriptName + "Targeteadder\').addClass(\'hide\');\n" + "$(\'#" + scriptName + "datadiv\').addClass(\'hide\');\n" + "//$$(\'" + scriptName + "Status\').value=cstatus;\n" + "//alert(obj.tagName+\" \"+$(obj).parents(\'tr\').length);\n" + "objs= $(obj).parent().children(\'td\');\n" + "$$(\'" + scriptName + "MID\').value=objs[0].innerHTML;\n" + "$$(\'" + scriptName + "Desc\').innerHTML=objs[1].innerHTML+\"\";\n" + "$$(\'" + scriptName + "Daily\').value=filter(objs[2].innerHTML);\n" + "$$(\'" + scriptName + "Weekly\').value=filter(objs[3].innerHTML);\n" + "$$(\'" + scriptName + "Monthly\').value=filter(objs[4].innerHTML);\n" + "$$(\'" + scriptName + "Daily\').focus();\n" + "$$(\'" + scriptName + "editheader\').scrollIntoView(true);\n" + "}\n" + "</script>");
        // Mode 0 is passed because this page has no report modes.
        app.web2.AppHelper.writeOutput(request, response, dbConnector, settings, app.web2.AppHelper.translate(settings, "Manage") + " " + settings.getOfficeLocationLabel() + " " + app.web2.AppHelper.translate(settings, "Sales Targets"), html, 0);
    }

    // Also used as the name when SQL errors are logged.
    @Override
    public String getServletInfo() {
        return "Target_Location_Manage";
    }
}
