/*
 * Stores a daily, weekly and monthly sales target for one customer and lists every customer that
 * has targets. When the request carries AddTarget or updateTarget, the three figures are read, any
 * missing ones are derived from the others, and the result is written as one comma-joined string,
 * daily then weekly then monthly, into the customer's SalesTargets column. After that the page
 * builds a table of all customers with a non-empty SalesTargets value, an add form and a hidden
 * edit form. A generated script copies a clicked row's cells into the edit form. The view page
 * also splits this string by position.
 */
package app.sales.target;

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
 * Both URL patterns reach this servlet; the two forms below post to the .jsp pattern, so the save
 * branch runs on the same page that renders the list.
 */
@WebServlet(name = "Target_Customer_Manage", urlPatterns = {"/Target_Customer_Manage", "/Target_Customer_Manage.jsp"})
public class TargetCustomerManage extends BaseServlet {

    // Runs the session check and the module check for code "114" before any request data is read
    // or written, then performs an optional save, and always renders the listing and both forms
    // afterwards.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "114", true);
        String formId = AppHelper.getScriptName(request);
        StringBuilder searchDiv = new StringBuilder();
        AppHelper.getModeParam(request, "rpMode");
        int count, color = 0;
        //if add or update then save the customer's sales targets
        if (AppHelper.hasValue(AppHelper.getParamValue(request, "AddTarget")) || AppHelper.hasValue(AppHelper.getParamValue(request, "updateTarget"))) {
            try {
                if (false) throw new SQLException();
                AppHelper.loadRequestSettings(request, db, session);
                int customerID = AppHelper.getIntParam(request, "MID");
                int dailyTarget = AppHelper.getIntParam(request, "Daily");
                int weeklyTarget = AppHelper.getIntParam(request, "Weekly");
                int monthlyTarget = AppHelper.getIntParam(request, "Monthly");
                //calculate all if one for it is entered
                if (dailyTarget == 0 && weeklyTarget > 0) dailyTarget = weeklyTarget / 7;
                if (dailyTarget == 0 && monthlyTarget > 0) dailyTarget = monthlyTarget / 28;
                if (weeklyTarget == 0 && dailyTarget > 0) weeklyTarget = dailyTarget * 7;
                if (monthlyTarget == 0 && weeklyTarget > 0) monthlyTarget = weeklyTarget * 4;

                //update table
                String salesTargets = dailyTarget + "," + weeklyTarget + "," + monthlyTarget;
                // With all three at zero, a blank value is stored, and the listing query below
                // drops that customer.
                if (dailyTarget == 0 && weeklyTarget == 0 && monthlyTarget == 0) {
                    salesTargets = "";
                }
                // A customer ID of 0 or less, for example when no customer was picked, skips the
                // update, the activity log and the header message without any notice.
                if (customerID > 0) {
                    db.executeUpdate("UPDATE `customers` SET "
                            + " `SalesTargets` = '" + salesTargets + "'"
                            + "  WHERE `ID` ='" + customerID + "'");
                    AppHelper.logActivity(request, session, db,
                            AppHelper.translateText(session, "updated") + " " + AppHelper.translateText(session, "sales") + " " + AppHelper.translateText(session, "target") + " " + AppHelper.translateText(session, "for")
                            + " " + AppHelper.translateText(session, session.getCustomerLabel()) + "-ID:" + customerID + "");
                    session.setHeaderBuffer("Sales target for " + session.getCustomerLabel() + " with ID: " + customerID + "  updated");
                }
            } catch (SQLException ex) {
                // SQL failures are logged with the last query run. Any other exception's message
                // goes to the footer. In both cases the page still renders below.
                AppHelper.logQueryError(db.getLastQuery(), ex, session, getServletInfo());
            } catch (Exception ex) {
                session.setFooterBuffer(ex.getMessage());
            }
        }
        // The header columns fix the cell order of every row: ID, contact name, company, then the
        // daily, weekly and monthly targets. The edit script reads cells by these same indexes 0
        // to 5.
        AppHelper.appendHtml(searchDiv, "<div class=\"scrolldiv table-responsive\" id=\"" + formId + "datadiv\">      "
                + "\n<table  class=\"advtablesorter table table-condensed table-striped table-hover\">       "
                + "<thead>"
                + "<tr>"
                + "<th>ID</th>"
                + "<th>" + session.getContactNameLabel() + "</th>"
                + "<th>" + session.getCompanyNameLabel() + "</th>"
                + "<th>" + AppHelper.translate(session, "Daily Target") + "</th>"
                + "<th>" + AppHelper.translate(session, "Weekly Target") + "</th>"
                + "<th>" + AppHelper.translate(session, "Monthly Target") + "</th>"
                + "<th class=\"hideonprint\" scope=\"col\"   ></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>");
        // Only customers whose SalesTargets is neither null nor empty are listed, so clearing all
        // three targets removes the row.
        ResultSetWrapper rs = db.query("SELECT `ID`,`Title`,`FirstName`,`LastName`,`CompanyName`,`SalesTargets` FROM `customers` where `SalesTargets` is not null and `SalesTargets`!='' ");
        count = 0;
        while (rs.next()) {
            if (color == 1) {
                color = 0;
            } else {
                color = 1;
            }
            count++;
            // Positions 0, 1 and 2 hold the daily, weekly and monthly targets, in the order
            // written by the save branch.
            String[] targets = rs.getString("SalesTargets").split(",");
            // Names and company are HTML-escaped. The last cell's click calls the edit function,
            // whose name carries the formId prefix, so it matches the script emitted at the end.
            AppHelper.appendHtml(searchDiv, "<tr><td>" + rs.getString("ID") + "</td>"
                    + "<td>" + AppHelper.escapeHtml(rs.getString("Title")) + " " + AppHelper.escapeHtml(rs.getString("FirstName")) + " " + AppHelper.escapeHtml(rs.getString("LastName")) + "</td>"
                    + "<td>" + AppHelper.escapeHtml(rs.getString("CompanyName")) + "</td>"
                    + "<td>" + AppHelper.formatDecimal(targets[0]) + "</td>"
                    + "<td>" + AppHelper.formatDecimal(targets[1]) + "</td>"
                    + "<td>" + AppHelper.formatDecimal(targets[2]) + "</td>"
                    + "<td class=\"hideonprint link\"  onclick=\"" + formId + "Target_edit(this)\"><i class=\"taskicon fa fa-pencil\"/> </td>"
                    + "</tr>");
        }
        rs.refreshRows();
        // The add form posts to this page. Its hidden AddTarget field is what switches on the save
        // branch above.
        AppHelper.appendHtml(searchDiv, "</tbody></table>      \n</div><form  id=\"" + formId + "Targeteadder\"  action=\"Target_Customer_Manage.jsp\" method=\"post\" class=\"dataentryform form-horizontal  hideonprint\" targetcontainer=\"1\">");
        AppHelper.appendHiddenFields(searchDiv, formId, session);
        AppHelper.appendHtml(searchDiv, "<h3 class=\"right\">" + AppHelper.translate(session, "Set") + " " + session.getCustomerLabel() + " " + AppHelper.translate(session, "Target") + " :</h3>"
                + "<input name=\"AddTarget\" type=\"hidden\" value=\"1\" />");
        AppHelper.appendPicker(searchDiv, session, "customerpicker", "MID", AppHelper.translate(session, session.getCustomerLabel()) + "-ID", new String[]{});
        AppHelper.appendNumberInput(searchDiv, session, "Daily", "", AppHelper.translate(session, "Daily Target"));
        AppHelper.appendNumberInput(searchDiv, session, "Weekly", "", AppHelper.translate(session, "Weekly Target"));
        AppHelper.appendNumberInput(searchDiv, session, "Monthly", "", AppHelper.translate(session, "Monthly Target"));
        // The editor form starts with the "hide" class and posts updateTarget. It uses the same
        // field names (MID, Daily, Weekly, Monthly) as the add form, so one save branch serves
        // both.
        AppHelper.appendHtml(searchDiv, "<p> <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Add\" /></p></form>"
                + "<form  targetcontainer=\"1\" id=\"" + formId + "Targeteditor\" action=\"Target_Customer_Manage.jsp\" method=\"post\" class=\"dataentryform form-horizontal hide hideonprint\">");
        AppHelper.appendHiddenFields(searchDiv, formId, session);
        AppHelper.appendHtml(searchDiv, "<input name=\"updateTarget\" type=\"hidden\" value=\"1\" />"
                + "<h3 class=\"right\" id=\"" + formId + "editheader\">" + AppHelper.translate(session, "Edit Specified") + " " + session.getCustomerLabel() + " " + AppHelper.translate(session, "Target") + "</h3>");
        // The editor inputs get formId-prefixed ids so the script below can address them directly.
        AppHelper.appendReadOnlyTextInputWithId(searchDiv, session, "MID", "", AppHelper.translate(session, "ID"), formId + "MID");
        AppHelper.appendLabeledHtml(searchDiv, session, "Description", "<div id=\"" + formId + "Desc\"></div>");
        AppHelper.writeIntegerInputWithId(searchDiv, session, "Daily", "", AppHelper.translate(session, "Daily Target"), formId + "Daily", false);
        AppHelper.writeIntegerInputWithId(searchDiv, session, "Weekly", "", AppHelper.translate(session, "Weekly Target"), formId + "Weekly", false);
        AppHelper.writeIntegerInputWithId(searchDiv, session, "Monthly", "", AppHelper.translate(session, "Monthly Target"), formId + "Monthly", false);
        // The edit function shows the editor and hides the add form and the table. It fills MID
        // from cell 0 and the description from cells 1 and 2. The three targets come from cells 3
        // to 5, passed through the page's filter function, which suits the cells' formatted
        // display. It then focuses Daily and scrolls the editor header into view.
        AppHelper.appendHtml(searchDiv, "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Update\" /></p></form>"
                + "<script> function " + formId + "Target_edit(obj)\n"
                + "{\n"
                + "$('#" + formId + "Targeteditor').removeClass('hide');\n"
                + "$('#" + formId + "Targeteadder').addClass('hide');\n"
                + "$('#" + formId + "datadiv').addClass('hide');\n"
                + "//$$('" + formId + "Status').value=cstatus;\n"
                + "//alert(obj.tagName+\" \"+$(obj).parents('tr').length);\n"
                + "objs= $(obj).parent().children('td');\n"
                + "$$('" + formId + "MID').value=objs[0].innerHTML;\n"
                + "$$('" + formId + "Desc').innerHTML=objs[1].innerHTML+' / '+objs[2].innerHTML+\"\";\n"
                + "$$('" + formId + "Daily').value=filter(objs[3].innerHTML);\n"
                + "$$('" + formId + "Weekly').value=filter(objs[4].innerHTML);\n"
                + "$$('" + formId + "Monthly').value=filter(objs[5].innerHTML);\n"
                + "$$('" + formId + "Daily').focus();\n"
                + "$$('" + formId + "editheader').scrollIntoView(true);\n"
                + "}\n"
                + "</script>");

        // The title is built from translated words around the session's customer label, and the
        // whole buffered HTML is passed with mode 0.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Manage") + " " + session.getCustomerLabel() + " " + AppHelper.translate(session, "Sales Targets"), searchDiv, 0);
    }

    // The same name is passed as the source when query errors are logged in renderPage.
    @Override
    public String getServletInfo() {
        return "Target_Customer_Manage";
    }
}
