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
    public void a(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings context) {
        AppHelper.a(request, response, context, db);
        AppHelper.a(request, context, db, "89", true);
        String scriptname = AppHelper.b(request);
        StringBuilder pw = new StringBuilder();
        int rpMode = AppHelper.f(request, "rpMode");
        if (AppHelper.z(AppHelper.e(request, "Addcategory"))) {
            try {
                String Name = AppHelper.c(request, "Name", 30);

                db.j("INSERT INTO `expense_category` (`ID` ,`Name` )VALUES (NULL ," + " '" + Name + "')");
                int id = db.l();
                db.j("INSERT INTO `expense_subcategory` (`ID` ,`CategoryID`,`Name` )VALUES (NULL , " + id + ",'" + Name + "')");
                AppHelper.b(request, context, db, AppHelper.d(context, "Added") + " " + AppHelper.d(context, "Category") + " " + AppHelper.d(context, "with") + " ID:" + id);
                context.x("category with ID:" + id + " Added");
            } catch (SQLException e) {
                AppHelper.a(db.v(), e, context, getServletInfo());
            } catch (Exception e) {
                context.z(e.getMessage());
            }
        }
        if (AppHelper.z(AppHelper.e(request, "updatecategory"))) {
            try {
                String id = AppHelper.r(request, "MID");
                String Name = AppHelper.c(request, "Name", 30);
                String Status = AppHelper.r(request, "Status");
                db.j("UPDATE `expense_category` SET `Name` = '" + Name + "'" + ",`Status` = '" + Status + "'" + " WHERE `ID` ='" + id + "'");
                AppHelper.b(request, context, db, AppHelper.d(context, "updated") + " " + AppHelper.d(context, "Category") + " " + AppHelper.d(context, "with") + " ID:" + id + "");
                context.x("Specified category with ID:" + id + " updated");
            } catch (SQLException e) {
                AppHelper.a(db.v(), e, context, getServletInfo());
            } catch (Exception e) {
                context.z(e.getMessage());
            }
        }
        AppHelper.b(pw, "<form id=\"" + scriptname + "categoryadder\"  targetcontainer=\"1\" action=\"Fin_ExpensesCategory.jsp\" method=\"post\" class=\"hideonprint \" >" + "<h3 class=\"redcolor\">" + AppHelper.e(context, "Add Category") + ": </h3>" + "<input name=\"Addcategory\" type=\"hidden\" value=\"1\" />");
        AppHelper.b(pw, context, AppHelper.e(context, "Name"), "<div class=\"form-group\"><input class=\"form-control2\" name=\"Name\" type=\"text\"   maxlength=\"30\" required/> <input  class=\"form-control2 btn btn-primary\" type=\"submit\" value=\"Add\" /></div>");
        AppHelper.b(pw, "</form><form  targetcontainer=\"1\" id=\"" + scriptname + "categoryeditor\" action=\"Fin_ExpensesCategory.jsp\" method=\"post\" class=\"hide hideonprint \">" + "<input name=\"updatecategory\" type=\"hidden\" value=\"1\" />" + "<h3 class=\"redcolor\" id=\"" + scriptname + "editheader\">" + AppHelper.e(context, "Edit Specified category") + "</h3>");
        AppHelper.c(pw, context, "MID", "", "Category ID", scriptname + "MID");
        AppHelper.b(pw, context, AppHelper.e(context, "Status"), "<select class=\"form-control\" name=\"Status\" id=\"" + scriptname + "Status\">" + "       <option value=\"1\">" + AppHelper.e(context, "Enabled") + "</option>" + "       <option value=\"0\">" + AppHelper.e(context, "Disabled") + "</option>" + "</select>");
        AppHelper.b(pw, context, AppHelper.e(context, "Name"), "<div class=\"form-group\"><input class=\"form-control2\" name=\"Name\" type=\"text\" id=\"" + scriptname + "Name\"  maxlength=\"30\" required /> " + "<input  class=\"form-control2 btn btn-primary\" type=\"submit\" value=\"Update\" />" + "</div>");
        AppHelper.b(pw, "</form><script> function " + scriptname + "category_edit(obj)\n" + "{\n" + "$('#" + scriptname + "categoryadder').hide();\n" + "$('#" + scriptname + "itemtable').hide();\n" + "$('#" + scriptname + "categoryeditor').removeClass('hide');\n" + "//$$('" + scriptname + "Status').value=cstatus;\n" + "//alert(obj.tagName+\" \"+$(obj).parents('tr').length);\n" + "objs= $( $(obj).parents('tr')[0] ).children('td');\n" + "$$('" + scriptname + "MID').value=objs[0].innerHTML;\n" + "$$('" + scriptname + "Name').value=objs[1].innerHTML+\"\";\n" + "$$('" + scriptname + "Status').value=$(objs[2]).children('span').eq(0).html()+\"\";\n" + "$$('" + scriptname + "Name').focus();\n" + "$$('" + scriptname + "editheader').scrollIntoView(true);\n" + "}\n" + "setTimeout( function () {$('#" + scriptname + "itemtable').addClass('advtablesorter'); pU.tablesorter_fn($('#" + scriptname + "itemtable').parent());}, 2000 );" + "</script>"
                + "     <div class=\"scrolldiv table-responsive\">" + "     \n" + "       <table  id=\"" + scriptname + "itemtable\" class=\"table table-condensed table-striped table-hover\" >" + "<thead>" + "       <tr>" + "<th>ID</th>" + "<th>" + AppHelper.e(context, "Name") + "</th>" + "<th>" + AppHelper.e(context, "Status") + "</th>" + "<th class=\"hideonprint\" scope=\"col\"   ></th>" + "       </tr>" + "</thead>" + "       <tbody>");

        int SN = 0;
        ResultSetWrapper rs = db.f("SELECT * FROM `expense_category` ");
        int color = 0;//toggle color
        while (rs.next()) {
            if (color == 1) {
                color = 0;
            } else {
                color = 1;
            }
            SN++;
            AppHelper.b(pw, "<tr>" + "<td>" + rs.getString("ID") + "</td>" + "<td>" + rs.getString("Name") + "</td>" + "<td class=\"hideonprint\" ><span class=\"hide\">" + rs.getString("Status") + "</span>");
            if (rs.getInt("Status") == 1) {
                AppHelper.b(pw, "<i class=\"taskicon green fa fa-check \" alt=\"Yes\"/>");
            } else {
                AppHelper.b(pw, "<i class=\"taskicon red fa fa-times-circle \" alt=\"No\" />");
            }
            AppHelper.b(pw, "</td>" + "<td class=\"hideonprint link\"  onclick=\"" + scriptname + "category_edit(this)\"> <i class=\"taskicon fa fa-pencil\"/> </td>" + "</tr>");
        }
        rs.f();
        AppHelper.b(pw, "</tbody>" + "       </table>" + "     \n" + "     </div>");
        AppHelper.a(request, response, db, context, AppHelper.e(context, "Fund Category Manager"), pw, rpMode, false);
    }

    @Override
    public String getServletInfo() {
        return "Fin_ExpensesCategory";
    }
}
