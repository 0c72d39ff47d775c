package app.expenses;

import app.session.SessionSettings;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Servlet implementation class Fin_ExpensesSubCategory
 */
@WebServlet(name = "Fin_ExpensesSubCategory", urlPatterns = {"/Fin_ExpensesSubCategory", "/Fin_ExpensesSubCategory.jsp"})
public class ExpenseSubCategoryServlet extends BaseServlet {

    @Override
    public void a(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings context) {
        AppHelper.a(request, response, context, db);
        AppHelper.a(request, context, db, "89", true);

        String scriptname = AppHelper.b(request);
        StringBuilder pw = new StringBuilder();
        int rpMode = AppHelper.f(request, "rpMode");
        String categoryid = "0";
        int SN;
        QueryInfo qrinfo;
        ResultSetWrapper rs;
        String query = "", selected;
        int s;
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String fetchscriptname = AppHelper.c(request, "scriptname");
                categoryid = AppHelper.r(request, "CategoryID");
                selected = AppHelper.r(request, "selected");
                qrinfo = AppHelper.a(request, context);
                query = "SELECT " + qrinfo.a() + DefaultReport.a();

                if (AppHelper.y(AppHelper.e(request, "notpop"))) {
                    query = query + " and `expense_subcategory`.`Status`=1";
                }
                if (AppHelper.A(categoryid)) {
                    query = query + " and   `CategoryID` = " + categoryid + "";
                } else {
                    query = query + " and   `CategoryID` = 0 ";
                }
                rs = db.f(query);
                SN = 0;
                AppHelper.b(pw, "<div class=\"scrolldiv table-responsive\">          "
                        + "\n"
                        + "<table class=\"advtablesorter table table-condensed table-striped table-hover\"  >"
                        + "<thead><tr>"
                        + "<th st=\"1\">ID</th>"
                        + "<th st=\"0\">" + AppHelper.e(context, "Name") + "</th>"
                        + "<th st=\"0\">" + AppHelper.e(context, "Status") + "</th>"
                        + "<th st=\"1\">" + AppHelper.e(context, "CategoryID") + "</th>"
                        + "<th st=\"0\">" + AppHelper.e(context, "Category") + "</th>"
                        + "<th class=\"hideonprint\"   ></th>"
                        + " "
                        + " "
                        + "</tr>"
                        + "             </thead>"
                        + "<tbody>");
                for (; rs.next(); ) {
                    SN++;
                    if (AppHelper.z(selected)) {
                        s = (AppHelper.y(rs.getString("ID"), selected)) ? 1 : 0;
                    } else if (SN == 1 && AppHelper.A(categoryid)) {
                        s = 1;
                    } else {
                        s = 0;
                    }
                    AppHelper.b(pw, "<tr   >"
                            + "<td>" + rs.getString("ID") + "</td>"
                            + "<td>" + rs.getString("Name") + "</td>"
                            + "<td><span class=\"hide\">" + rs.getString("Status") + "</span>"
                            + ((rs.getInt("Status") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>"
                                    : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />")
                            + "</td>"
                            + "<td>" + rs.getString("CategoryID") + "</td>"
                            + "             <td>" + rs.getString("Category") + "</td>"
                            + "<td class=\"hideonprint link\" onclick=\"" + fetchscriptname + "subcategory_edit(this)\"><i class=\"taskicon fa fa-pencil\"/></td>"
                            + "</tr>");
                }
                AppHelper.b(pw, "</tbody></table></div>");
                rs.f();
                break;

            case 4:
            case 5:
                break;

            default:
                if (AppHelper.z(AppHelper.e(request, "Addsubcategory"))) {
                    try {
                        categoryid = AppHelper.r(request, "CategoryID");
                        String Name = AppHelper.c(request, "Name", 30);
                        db.j("INSERT INTO `expense_subcategory` (`ID` ,`CategoryID` ,`Name` )VALUES (NULL , " + categoryid + ", '" + Name + "')");
                        int id = db.l();
                        AppHelper.b(request, context, db, AppHelper.d(context, "Added") + " " + AppHelper.d(context, "subcategory") + " " + AppHelper.d(context, "with") + " ID:" + id + " to" + " " + AppHelper.d(context, "Category") + " " + AppHelper.d(context, "with") + " ID:" + categoryid);
                        context.x("Subcategory with ID:" + id + " Added");
                    } catch (SQLException e) {
                        AppHelper.a(db.v(), e, context, getServletInfo());
                    } catch (Exception e) {
                        context.z(e.getMessage());
                    }
                }
                if (AppHelper.z(AppHelper.e(request, "updatesubcategory"))) {
                    try {
                        String id = AppHelper.r(request, "MID");
                        String Name = AppHelper.c(request, "Name", 30);
                        String Status = AppHelper.r(request, "Status");
                        categoryid = AppHelper.r(request, "CategoryID");
                        db.j("UPDATE `expense_subcategory` SET `Name` = '" + Name + "'" + ",`Status` = '" + Status + "'" + " where `ID` ='" + id + "'");

                        AppHelper.b(request, context, db, AppHelper.d(context, "updated") + " " + AppHelper.d(context, "subcategory") + " " + AppHelper.d(context, "with") + " ID:" + id + "");
                        context.x("Specified subcategory with ID:" + id + " updated");
                    } catch (SQLException e) {
                        AppHelper.a(db.v(), e, context, getServletInfo());
                    } catch (Exception e) {
                        context.z(e.getMessage());
                    }
                }
                AppHelper.b(pw, "<form  id=\"" + scriptname + "subcategoryadder\" action=\"Fin_ExpensesSubCategory.jsp\" method=\"post\" class=\"hideonprint \"  targetcontainer=\"1\">" + "<h3 class=\"redcolor\">" + AppHelper.e(context, "Add SubCategory") + ": </h3>" + "<input name=\"Addsubcategory\" type=\"hidden\" value=\"1\" />");
                AppHelper.b(pw, context, AppHelper.e(context, "Category"), "<select class=\"form-control\" required name=\"CategoryID\" id=\"" + scriptname + "CategoryID0\"\n"
                        + " onchange=\"pU.geturl('Fin_ExpensesSubCategory.jsp?rpMode=1&scriptname=" + scriptname + "&CategoryID='+this.value,'" + scriptname + "datatarget');\"\n"
                        + " >"
                        + "      \n"
                        + "      \n"
                        + "</select>"
                );
                AppHelper.b(pw, "<script>"
                        + "            pU.geturl('Fin_ExpensesCategorygetter.jsp?rpMode=1&notpop=1&selected=" + categoryid + "&scriptname=" + scriptname + "','" + scriptname + "CategoryID0')\n"
                        + "</script>" + "       </label>");
                AppHelper.b(pw, context, AppHelper.e(context, "Name"), "<div class=\"form-group\"><input class=\"form-control2\" name=\"Name\" type=\"text\"   maxlength=\"30\" required /> <input  class=\"form-control2 btn btn-primary\" type=\"submit\" value=\"Add\" /></div>");
                AppHelper.b(pw, "</form><form  targetcontainer=\"1\" id=\"" + scriptname + "subcategoryeditor\" action=\"Fin_ExpensesSubCategory.jsp\" method=\"post\" class=\"hide hideonprint \">" + "<input name=\"updatesubcategory\" type=\"hidden\" value=\"1\" />" + "<h3 class=\"redcolor\" id=\"" + scriptname + "editheader\">" + AppHelper.e(context, "Edit Specified subcategory") + "</h3>");
                AppHelper.c(pw, context, "CategoryID", "", "Category ID", scriptname + "CID");
                AppHelper.c(pw, context, "MID", "", "Subcategory ID", scriptname + "MID");
                AppHelper.b(pw, context, AppHelper.e(context, "Status"), "<select class=\"form-control\" name=\"Status\" id=\"" + scriptname + "Status\">" + "       <option value=\"1\">" + AppHelper.e(context, "Enabled") + "</option>" + "       <option value=\"0\">" + AppHelper.e(context, "Disabled") + "</option>" + "</select>");
                AppHelper.b(pw, context, AppHelper.e(context, "Name"), "<div class=\"form-group\"><input class=\"form-control2\" name=\"Name\" type=\"text\" id=\"" + scriptname + "Name\"  maxlength=\"30\" required /> " + "<input  class=\"form-control2 btn btn-primary\" type=\"submit\" value=\"Update\" />" + "</div>");
                AppHelper.b(pw, "</form><script> function " + scriptname + "subcategory_edit(obj)\n"
                        + "{\n"
                        + "$('#" + scriptname + "subcategoryadder').hide();\n"
                        + "$('#" + scriptname + "datatarget').hide();\n"
                        + "$('#" + scriptname + "subcategoryeditor').removeClass('hide');\n"
                        + "//$$('" + scriptname + "Status').value=cstatus;\n"
                        + "//alert(obj.tagName+\" \"+$(obj).parents('tr').length);\n"
                        + "objs= $( $(obj).parents('tr')[0] ).children('td');\n"
                        + "$$('" + scriptname + "MID').value=objs[0].innerHTML;\n"
                        + "$$('" + scriptname + "Name').value=objs[1].innerHTML+\"\";\n"
                        + "$$('" + scriptname + "Status').value=$(objs[2]).children('span').eq(0).html()+\"\";\n"
                        + "//$$('" + scriptname + "CategoryID').value=objs[2].innerHTML+\"\";\n"
                        + "$$('" + scriptname + "CID').value=objs[3].innerHTML;\n"
                        + "//alert(objs[2].innerHTML+\" \"+$$$('" + scriptname + "CategoryID') );\n"
                        + "$$('" + scriptname + "Name').focus();\n"
                        + "$$('" + scriptname + "editheader').scrollIntoView(true);\n"
                        + "}\n"
                        + "</script>"
                        + "<div id=\"" + scriptname + "datatarget\"></div>"
                        + "<script> "
                        + "$(document).ready(function(){\n"
                        + "pU.geturl('Fin_ExpensesSubCategory.jsp?rpMode=1&scriptname=" + scriptname + "&CategoryID=" + categoryid + "','" + scriptname + "datatarget');\n"
                        + "});\n"
                        + "</script>");

                break;
        }
        AppHelper.a(request, response, db, context, AppHelper.e(context, "Fund Subcategory Manager"), pw, rpMode, false);
    }

    @Override
    public String getServletInfo() {
        return "Fin_ExpensesSubCategory";
    }
}
