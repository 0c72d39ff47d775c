/*
 * Manages expense categories on one page. A POST carrying Addcategory or updatecategory is applied
 * first. The page then renders the add form, a hidden edit form, a client-side edit function and a
 * table of every category, so the table already reflects a change made in the same request. Adding
 * a category also creates a subcategory of the same name under it. Clicking a row's pencil cell
 * copies that row's values into the edit form, which posts back here; success messages go to the
 * header buffer, and failures to logSqlErrorNamed or the footer buffer.
 */
package app.expenses;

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
 * Servlet implementation class Fin_ExpensesCategory
 */
@WebServlet(name = "Fin_ExpensesCategory", urlPatterns = {"/Fin_ExpensesCategory", "/Fin_ExpensesCategory.jsp"})
public class ExpenseCategoryServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings context) {
        AppHelper.checkSession(request, response, context, db);
        // Access is tied to module "89", the same module the subcategory servlet checks.
        AppHelper.checkModuleAccess(request, context, db, "89", true);
        String scriptname = AppHelper.getScriptName(request);
        StringBuilder pw = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "Addcategory"))) {
            try {
                if (false) throw new SQLException();
                // Name is limited to 30 characters, the same as the maxlength on both Name inputs
                // of the forms below.
                String Name = AppHelper.getLimitedParam(request, "Name", 30);

                db.executeUpdate("INSERT INTO `expense_category` (`ID` ,`Name` )VALUES (NULL ," + " '" + Name + "')");
                // Read right after the category insert so it refers to that row and not to the
                // subcategory inserted next.
                int id = db.fetchLastInsertId();
                // Each new category starts with one subcategory of the same name; a category
                // Travel given ID 12 gets subcategory Travel with CategoryID 12.
                db.executeUpdate("INSERT INTO `expense_subcategory` (`ID` ,`CategoryID`,`Name` )VALUES (NULL , " + id + ",'" + Name + "')");
                AppHelper.logActivity(request, context, db, AppHelper.translateWord(context, "Added") + " " + AppHelper.translateWord(context, "Category") + " " + AppHelper.translateWord(context, "with") + " ID:" + id);
                context.setHeaderBuffer("category with ID:" + id + " Added");
            } catch (SQLException e) {
                // SQL failures are reported with the last executed query and this servlet's name;
                // any other exception's message is put in the footer, and the page still renders.
                AppHelper.logSqlErrorNamed(db.getLastQuery(), e, context, getServletInfo());
            } catch (Exception e) {
                context.setFooterBuffer(e.getMessage());
            }
        }
        if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "updatecategory"))) {
            try {
                if (false) throw new SQLException();
                String id = AppHelper.getStringParam(request, "MID");
                String Name = AppHelper.getLimitedParam(request, "Name", 30);
                String Status = AppHelper.getStringParam(request, "Status");
                // Status comes from the edit form's select, which offers only 1 (Enabled) and 0
                // (Disabled); the row is chosen by MID, the ID copied from the clicked table row.
                db.executeUpdate("UPDATE `expense_category` SET `Name` = '" + Name + "'" + ",`Status` = '" + Status + "'" + " WHERE `ID` ='" + id + "'");
                AppHelper.logActivity(request, context, db, AppHelper.translateWord(context, "updated") + " " + AppHelper.translateWord(context, "Category") + " " + AppHelper.translateWord(context, "with") + " ID:" + id + "");
                context.setHeaderBuffer("Specified category with ID:" + id + " updated");
            } catch (SQLException e) {
                AppHelper.logSqlErrorNamed(db.getLastQuery(), e, context, getServletInfo());
            } catch (Exception e) {
                context.setFooterBuffer(e.getMessage());
            }
        }
        // Element IDs and the edit function name are all prefixed with scriptname, and the
        // generated script looks elements up with that same prefix, so both must use the one value
        // computed above.
        AppHelper.appendHtml(pw, "<form id=\"" + scriptname + "categoryadder\"  targetcontainer=\"1\" action=\"Fin_ExpensesCategory.jsp\" method=\"post\" class=\"hideonprint \" >" + "<h3 class=\"redcolor\">" + AppHelper.translate(context, "Add Category") + ": </h3>" + "<input name=\"Addcategory\" type=\"hidden\" value=\"1\" />");
        AppHelper.writeFormGroup(pw, context, AppHelper.translate(context, "Name"), "<div class=\"form-group\"><input class=\"form-control2\" name=\"Name\" type=\"text\"   maxlength=\"30\" required/> <input  class=\"form-control2 btn btn-primary\" type=\"submit\" value=\"Add\" /></div>");
        AppHelper.appendHtml(pw, "</form><form  targetcontainer=\"1\" id=\"" + scriptname + "categoryeditor\" action=\"Fin_ExpensesCategory.jsp\" method=\"post\" class=\"hide hideonprint \">" + "<input name=\"updatecategory\" type=\"hidden\" value=\"1\" />" + "<h3 class=\"redcolor\" id=\"" + scriptname + "editheader\">" + AppHelper.translate(context, "Edit Specified category") + "</h3>");
        AppHelper.appendFormField(pw, context, "MID", "", "Category ID", scriptname + "MID");
        AppHelper.writeFormGroup(pw, context, AppHelper.translate(context, "Status"), "<select class=\"form-control\" name=\"Status\" id=\"" + scriptname + "Status\">" + "       <option value=\"1\">" + AppHelper.translate(context, "Enabled") + "</option>" + "       <option value=\"0\">" + AppHelper.translate(context, "Disabled") + "</option>" + "</select>");
        AppHelper.writeFormGroup(pw, context, AppHelper.translate(context, "Name"), "<div class=\"form-group\"><input class=\"form-control2\" name=\"Name\" type=\"text\" id=\"" + scriptname + "Name\"  maxlength=\"30\" required /> " + "<input  class=\"form-control2 btn btn-primary\" type=\"submit\" value=\"Update\" />" + "</div>");
        // category_edit depends on the table's cell order: cell 0 holds the ID, cell 1 the name,
        // and cell 2 a hidden span with the raw Status, which is why that span is written next to
        // the icon. It hides the add form and table, reveals the editor and scrolls to its header.
        // Sorting is switched on after a 2-second delay by adding advtablesorter and calling
        // pU.tablesorter_fn on the table's parent.
        AppHelper.appendHtml(pw, "</form><script> function " + scriptname + "category_edit(obj)\n" + "{\n" + "$('#" + scriptname + "categoryadder').hide();\n" + "$('#" + scriptname + "itemtable').hide();\n" + "$('#" + scriptname + "categoryeditor').removeClass('hide');\n" + "//$$('" + scriptname + "Status').value=cstatus;\n" + "//alert(obj.tagName+\" \"+$(obj).parents('tr').length);\n" + "objs= $( $(obj).parents('tr')[0] ).children('td');\n" + "$$('" + scriptname + "MID').value=objs[0].innerHTML;\n" + "$$('" + scriptname + "Name').value=objs[1].textContent+\"\";\n" + "$$('" + scriptname + "Status').value=$(objs[2]).children('span').eq(0).html()+\"\";\n" + "$$('" + scriptname + "Name').focus();\n" + "$$('" + scriptname + "editheader').scrollIntoView(true);\n" + "}\n" + "setTimeout( function () {$('#" + scriptname + "itemtable').addClass('advtablesorter'); pU.tablesorter_fn($('#" + scriptname + "itemtable').parent());}, 2000 );" + "</script>"
                + "     <div class=\"scrolldiv table-responsive\">" + "     \n" + "       <table  id=\"" + scriptname + "itemtable\" class=\"table table-condensed table-striped table-hover\" >" + "<thead>" + "       <tr>" + "<th>ID</th>" + "<th>" + AppHelper.translate(context, "Name") + "</th>" + "<th>" + AppHelper.translate(context, "Status") + "</th>" + "<th class=\"hideonprint\" scope=\"col\"   ></th>" + "       </tr>" + "</thead>" + "       <tbody>");

        int SN = 0;
        // No Status filter here, so disabled categories are listed too and can be re-enabled
        // through the edit form.
        ResultSetWrapper rs = db.query("SELECT * FROM `expense_category` ");
        int color = 0;//toggle color
        while (rs.next()) {
            if (color == 1) {
                color = 0;
            } else {
                color = 1;
            }
            SN++;
            AppHelper.appendHtml(pw, "<tr>" + "<td>" + rs.getString("ID") + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("Name")) + "</td>" + "<td class=\"hideonprint\" ><span class=\"hide\">" + rs.getString("Status") + "</span>");
            // Any Status other than 1, including 0, shows the red icon.
            if (rs.getInt("Status") == 1) {
                AppHelper.appendHtml(pw, "<i class=\"taskicon green fa fa-check \" alt=\"Yes\"/>");
            } else {
                AppHelper.appendHtml(pw, "<i class=\"taskicon red fa fa-times-circle \" alt=\"No\" />");
            }
            AppHelper.appendHtml(pw, "</td>" + "<td class=\"hideonprint link\"  onclick=\"" + scriptname + "category_edit(this)\"> <i class=\"taskicon fa fa-pencil\"/> </td>" + "</tr>");
        }
        rs.refreshRows();
        AppHelper.appendHtml(pw, "</tbody>" + "       </table>" + "     \n" + "     </div>");
        AppHelper.writeOutput(request, response, db, context, AppHelper.translate(context, "Fund Category Manager"), pw, rpMode, false);
    }

    @Override
    public String getServletInfo() {
        return "Fin_ExpensesCategory";
    }
}
