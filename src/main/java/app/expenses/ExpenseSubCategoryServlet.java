/*
 * Manages expense subcategories in two roles chosen by rpMode. With rpMode 1, 2 or 3 it returns
 * only a table fragment of subcategories for one category, and with rpMode 4 or 5 it adds nothing.
 * Otherwise it applies any posted add or update, then renders the add form, a hidden edit form,
 * the client-side edit function and an empty list container. The full page fills that container by
 * requesting itself in rpMode 1 and fills its category dropdown from the category options servlet,
 * so both arrive through later requests. Pencil cells in the fragment call the edit function named
 * by the scriptname parameter of that request.
 */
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

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Servlet implementation class Fin_ExpensesSubCategory
 */
@WebServlet(name = "Fin_ExpensesSubCategory", urlPatterns = {"/Fin_ExpensesSubCategory", "/Fin_ExpensesSubCategory.jsp"})
public class ExpenseSubCategoryServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings context) {
        AppHelper.checkSession(request, response, context, db);
        // Same module "89" as the category page.
        AppHelper.checkModuleAccess(request, context, db, "89", true);

        String scriptname = AppHelper.getScriptName(request);
        StringBuilder pw = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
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
                // This is the scriptname of the page that requested the fragment, sent as a query
                // parameter; it names the edit function the fragment's pencil cells call, which
                // that page defined, not this response.
                String fetchscriptname = AppHelper.getStringParam(request, "scriptname");
                categoryid = AppHelper.getStringParam(request, "CategoryID");
                selected = AppHelper.getStringParam(request, "selected");
                qrinfo = AppHelper.createPager(request, context);
                // The conditions added below all begin with and, so the text from
                // selectExpenseSubCategories has to end inside a WHERE clause and supply the
                // Status, CategoryID and Category columns read in the loop.
                query = "SELECT " + qrinfo.selectHint() + DefaultReport.selectExpenseSubCategories();

                // Without notpop only enabled subcategories are listed.
                if (AppHelper.isBlank(AppHelper.getParamValue(request, "notpop"))) {
                    query = query + " and `expense_subcategory`.`Status`=1";
                }
                // Only an all-digit CategoryID is placed in the SQL; anything else falls back to
                // category 0. For example CategoryID=12 yields `CategoryID` = 12, while 12a or an
                // empty value yields `CategoryID` = 0.
                if (AppHelper.isNotBlank(categoryid) && categoryid.matches("\\d+")) {
                    query = query + " and   `CategoryID` = " + categoryid + "";
                } else {
                    query = query + " and   `CategoryID` = 0 ";
                }
                rs = db.query(query);
                SN = 0;
                AppHelper.appendHtml(pw, "<div class=\"scrolldiv table-responsive\">          "
                        + "\n"
                        + "<table class=\"advtablesorter table table-condensed table-striped table-hover\"  >"
                        + "<thead><tr>"
                        + "<th st=\"1\">ID</th>"
                        + "<th st=\"0\">" + AppHelper.translate(context, "Name") + "</th>"
                        + "<th st=\"0\">" + AppHelper.translate(context, "Status") + "</th>"
                        + "<th st=\"1\">" + AppHelper.translate(context, "CategoryID") + "</th>"
                        + "<th st=\"0\">" + AppHelper.translate(context, "Category") + "</th>"
                        + "<th class=\"hideonprint\"   ></th>"
                        + " "
                        + " "
                        + "</tr>"
                        + "             </thead>"
                        + "<tbody>");
                for (; rs.next(); ) {
                    SN++;
                    if (AppHelper.isNotNullString(selected)) {
                        s = (AppHelper.equalsIgnoreCaseSafe(rs.getString("ID"), selected)) ? 1 : 0;
                    } else if (SN == 1 && AppHelper.isNotBlank(categoryid)) {
                        s = 1;
                    } else {
                        s = 0;
                    }
                    // Cell order matches what subcategory_edit reads: 0 ID, 1 name, 2 a hidden
                    // span with the raw Status before the icon, 3 CategoryID; reordering columns
                    // would copy wrong values into the edit form.
                    AppHelper.appendHtml(pw, "<tr   >"
                            + "<td>" + rs.getString("ID") + "</td>"
                            + "<td>" + AppHelper.escapeHtml(rs.getString("Name")) + "</td>"
                            + "<td><span class=\"hide\">" + rs.getString("Status") + "</span>"
                            + ((rs.getInt("Status") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>"
                                    : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />")
                            + "</td>"
                            + "<td>" + rs.getString("CategoryID") + "</td>"
                            + "             <td>" + AppHelper.escapeHtml(rs.getString("Category")) + "</td>"
                            + "<td class=\"hideonprint link\" onclick=\"" + identifierChars(fetchscriptname) + "subcategory_edit(this)\"><i class=\"taskicon fa fa-pencil\"/></td>"
                            + "</tr>");
                }
                AppHelper.appendHtml(pw, "</tbody></table></div>");
                rs.refreshRows();
                break;

            // These modes add no content; writeOutput still runs with the empty builder.
            case 4:
            case 5:
                break;

            default:
                // Runs on the full-page request; the add form's hidden Addsubcategory input
                // triggers it.
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "Addsubcategory"))) {
                    try {
                        if (false) throw new SQLException();
                        categoryid = AppHelper.getStringParam(request, "CategoryID");
                        String Name = AppHelper.getLimitedParam(request, "Name", 30);
                        // CategoryID is parsed as an int before the insert, so a blank or
                        // non-numeric value raises NumberFormatException, nothing is inserted, and
                        // its message reaches the footer through the generic catch.
                        db.executeUpdate("INSERT INTO `expense_subcategory` (`ID` ,`CategoryID` ,`Name` )VALUES (NULL , " + Integer.parseInt(categoryid) + ", '" + Name + "')");
                        int id = db.fetchLastInsertId();
                        AppHelper.logActivity(request, context, db, AppHelper.translateWord(context, "Added") + " " + AppHelper.translateWord(context, "subcategory") + " " + AppHelper.translateWord(context, "with") + " ID:" + id + " to" + " " + AppHelper.translateWord(context, "Category") + " " + AppHelper.translateWord(context, "with") + " ID:" + categoryid);
                        context.setHeaderBuffer("Subcategory with ID:" + id + " Added");
                    } catch (SQLException e) {
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), e, context, getServletInfo());
                    } catch (Exception e) {
                        context.setFooterBuffer(e.getMessage());
                    }
                }
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "updatesubcategory"))) {
                    try {
                        if (false) throw new SQLException();
                        String id = AppHelper.getStringParam(request, "MID");
                        String Name = AppHelper.getLimitedParam(request, "Name", 30);
                        String Status = AppHelper.getStringParam(request, "Status");
                        // The update changes only Name and Status; CategoryID is read so that the
                        // dropdown selection and the reloaded list below stay on the edited row's
                        // category.
                        categoryid = AppHelper.getStringParam(request, "CategoryID");
                        db.executeUpdate("UPDATE `expense_subcategory` SET `Name` = '" + Name + "'" + ",`Status` = '" + Status + "'" + " where `ID` ='" + id + "'");

                        AppHelper.logActivity(request, context, db, AppHelper.translateWord(context, "updated") + " " + AppHelper.translateWord(context, "subcategory") + " " + AppHelper.translateWord(context, "with") + " ID:" + id + "");
                        context.setHeaderBuffer("Specified subcategory with ID:" + id + " updated");
                    } catch (SQLException e) {
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), e, context, getServletInfo());
                    } catch (Exception e) {
                        context.setFooterBuffer(e.getMessage());
                    }
                }
                AppHelper.appendHtml(pw, "<form  id=\"" + scriptname + "subcategoryadder\" action=\"Fin_ExpensesSubCategory.jsp\" method=\"post\" class=\"hideonprint \"  targetcontainer=\"1\">" + "<h3 class=\"redcolor\">" + AppHelper.translate(context, "Add SubCategory") + ": </h3>" + "<input name=\"Addsubcategory\" type=\"hidden\" value=\"1\" />");
                // The select starts empty and is filled by the script that follows; changing it
                // reloads the table fragment for the chosen category into the datatarget
                // container.
                AppHelper.writeFormGroup(pw, context, AppHelper.translate(context, "Category"), "<select class=\"form-control\" required name=\"CategoryID\" id=\"" + scriptname + "CategoryID0\"\n"
                        + " onchange=\"pU.geturl('Fin_ExpensesSubCategory.jsp?rpMode=1&scriptname=" + scriptname + "&CategoryID='+this.value,'" + scriptname + "datatarget');\"\n"
                        + " >"
                        + "      \n"
                        + "      \n"
                        + "</select>"
                );
                // Loads all categories, disabled ones included, as options with notpop=1,
                // pre-selecting categoryid. On a plain visit categoryid is still "0", so
                // selected=0 is sent; after an add or update it is the posted CategoryID.
                AppHelper.appendHtml(pw, "<script>"
                        + "            pU.geturl('Fin_ExpensesCategorygetter.jsp?rpMode=1&notpop=1&selected=" + urlValue(categoryid) + "&scriptname=" + scriptname + "','" + scriptname + "CategoryID0')\n"
                        + "</script>" + "       </label>");
                AppHelper.writeFormGroup(pw, context, AppHelper.translate(context, "Name"), "<div class=\"form-group\"><input class=\"form-control2\" name=\"Name\" type=\"text\"   maxlength=\"30\" required /> <input  class=\"form-control2 btn btn-primary\" type=\"submit\" value=\"Add\" /></div>");
                AppHelper.appendHtml(pw, "</form><form  targetcontainer=\"1\" id=\"" + scriptname + "subcategoryeditor\" action=\"Fin_ExpensesSubCategory.jsp\" method=\"post\" class=\"hide hideonprint \">" + "<input name=\"updatesubcategory\" type=\"hidden\" value=\"1\" />" + "<h3 class=\"redcolor\" id=\"" + scriptname + "editheader\">" + AppHelper.translate(context, "Edit Specified subcategory") + "</h3>");
                // Both fields are filled by subcategory_edit: CID from cell 3 and MID from cell 0
                // of the clicked row.
                AppHelper.appendFormField(pw, context, "CategoryID", "", "Category ID", scriptname + "CID");
                AppHelper.appendFormField(pw, context, "MID", "", "Subcategory ID", scriptname + "MID");
                AppHelper.writeFormGroup(pw, context, AppHelper.translate(context, "Status"), "<select class=\"form-control\" name=\"Status\" id=\"" + scriptname + "Status\">" + "       <option value=\"1\">" + AppHelper.translate(context, "Enabled") + "</option>" + "       <option value=\"0\">" + AppHelper.translate(context, "Disabled") + "</option>" + "</select>");
                AppHelper.writeFormGroup(pw, context, AppHelper.translate(context, "Name"), "<div class=\"form-group\"><input class=\"form-control2\" name=\"Name\" type=\"text\" id=\"" + scriptname + "Name\"  maxlength=\"30\" required /> " + "<input  class=\"form-control2 btn btn-primary\" type=\"submit\" value=\"Update\" />" + "</div>");
                // subcategory_edit hides the add form and the list, reveals the editor, copies the
                // row's ID, name, raw Status and CategoryID into it, focuses Name and scrolls the
                // edit header into view. On document ready the list for categoryid is requested in
                // rpMode 1 with this page's scriptname, so the fragment's pencil cells call the
                // subcategory_edit defined here.
                AppHelper.appendHtml(pw, "</form><script> function " + scriptname + "subcategory_edit(obj)\n"
                        + "{\n"
                        + "$('#" + scriptname + "subcategoryadder').hide();\n"
                        + "$('#" + scriptname + "datatarget').hide();\n"
                        + "$('#" + scriptname + "subcategoryeditor').removeClass('hide');\n"
                        + "//$$('" + scriptname + "Status').value=cstatus;\n"
                        + "//alert(obj.tagName+\" \"+$(obj).parents('tr').length);\n"
                        + "objs= $( $(obj).parents('tr')[0] ).children('td');\n"
                        + "$$('" + scriptname + "MID').value=objs[0].innerHTML;\n"
                        + "$$('" + scriptname + "Name').value=objs[1].textContent+\"\";\n"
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
                        + "pU.geturl('Fin_ExpensesSubCategory.jsp?rpMode=1&scriptname=" + scriptname + "&CategoryID=" + urlValue(categoryid) + "','" + scriptname + "datatarget');\n"
                        + "});\n"
                        + "</script>");

                break;
        }
        // Both the fragment modes and the full page end here, with rpMode passed through to
        // writeOutput.
        AppHelper.writeOutput(request, response, db, context, AppHelper.translate(context, "Fund Subcategory Manager"), pw, rpMode, false);
    }

    // Keeps only ASCII letters, digits, underscore and dollar, characters a JavaScript identifier
    // may use, so the value can prefix subcategory_edit in an onclick; for example "my-page 1"
    // becomes "mypage1", and null becomes an empty string.
    private static String identifierChars(String s) {
        return s == null ? "" : s.replaceAll("[^A-Za-z0-9_$]", "");
    }

    // Encodes a value for a URL query string using UTF-8 form encoding, where a space becomes +
    // and & becomes %26; null becomes an empty string.
    private static String urlValue(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // The returned name also labels SQL error reports from the catch blocks above.
    @Override
    public String getServletInfo() {
        return "Fin_ExpensesSubCategory";
    }
}
