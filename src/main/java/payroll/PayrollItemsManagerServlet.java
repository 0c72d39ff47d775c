/*
 * Renders a payroll items page and applies add and update submissions to the `payrollitems` table,
 * choosing what to do from the request's rpMode. For rpMode 4 or 5, it reads the posted form
 * fields, normalizes quantity, amount and percent, and writes an INSERT or UPDATE. It then reports
 * the new or changed ID through the activity log and the header buffer. For any rpMode outside 1
 * to 5, it builds an add form, an edit form, an inline script and a table of every stored item.
 * The script fills the edit form from the cells of a clicked table row, so cell order in the table
 * and the script must match. Every mode ends in one writeOutput call with the shared
 * StringBuilder.
 */
package payroll;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Both URL patterns reach this servlet; the generated forms post to the `.jsp` form of the name.
 */
@WebServlet(
  name = "Fin_PayRollManageItems",
  urlPatterns = {"/Fin_PayRollManageItems", "/Fin_PayRollManageItems.jsp"}
)
public class PayrollItemsManagerServlet extends PayrollServletBase {
    // Runs setScriptName before getScriptName, so the name read back belongs to this request. That
    // name prefixes every element id and the `pU.ps` function names, which is how the inline
    // script finds the elements generated here. Handles a submission or builds the page, then
    // always finishes with writeOutput.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        String queryString;
        AppHelper.setScriptName(request, response, db, settings);
        AppHelper.checkModuleAccess(request, settings, db, "503", true);

        String scriptName = AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        // Modes 1 to 3 leave the buffer empty. Modes 4 and 5 process form posts. Any other value
        // renders the full page.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                int qty;
                // The add and update flags are checked independently, so a request carrying both
                // would insert first and then update.
                if (AppHelper.isSet(AppHelper.getParamValue(request, "Addpayrollitem"))) {
                    try {
                        if (false) throw new SQLException();
                        int typeID = AppHelper.getIntParam(request, "Type");
                        int modeID = AppHelper.getIntValue(request, "Mode");
                        double amount = AppHelper.getDoubleValue(request, "Amount");
                        float percent = AppHelper.getFloatValue(request, "Percent");
                        qty = AppHelper.getIntValue(request, "Qty");
                        String name = AppHelper.getParamValue(request, "Name");
                        String desc = AppHelper.getParamValue(request, "Description");
                        // A quantity of zero is stored as 1, so an empty or zero Qty field saves
                        // 1.
                        if (qty == 0) {
                            qty = 1;
                        }
                        // percent-based items carry no amount, direct-amount items no percent
                        if (modeID == 1) {
                            amount = 0.0D;
                        }
                        // Only mode 0 clears the percent and only mode 1 clears the amount; any
                        // other mode value keeps both as posted.
                        if (modeID == 0) {
                            percent = 0.0F;
                        }
                        // Percent values over 100 are reset to 0: 150 becomes 0, while 100 and
                        // negative values pass through unchanged.
                        if (percent > 100.0F) {
                            percent = 0.0F;
                        }
                        // Numbers are concatenated as quoted literals; only Name and Description
                        // pass through sqlLiteral first.
                        queryString = "INSERT INTO `payrollitems` SET `ID`=null ,`Type` = '" + typeID + "'" + " ,`Mode` = '" + modeID + "'" + " ,`Amount` = '" + amount + "'" + " ,`Percent` = '" + percent + "'" + " ,`Qty` = '" + qty + "'" + " ,`Name` = '" + sqlLiteral(name) + "'" + " ,`Description` = '" + sqlLiteral(desc) + "'";
                        db.executeUpdate(queryString);
                        // Read straight after the insert on the same connector, so the ID belongs
                        // to this new row; it appears in both the activity log and the header
                        // message.
                        int newID = db.fetchLastInsertId();
                        AppHelper.logActivity(request, settings, db, AppHelper.translateText(settings, "Added") + " " + AppHelper.translateText(settings, "payroll") + " " + AppHelper.translateText(settings, "item") + " " + AppHelper.translateText(settings, "with") + " ID:" + newID);
                        settings.setHeaderBuffer("Payroll item with ID:" + newID + "  Added");
                    } catch (SQLException sqlEx) {
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), sqlEx, settings, getServletInfo());
                    } catch (Exception exception) {
                        settings.setFooterBuffer(exception.getMessage());
                    }
                }
                if (AppHelper.isSet(AppHelper.getParamValue(request, "updatepayrollitem"))) {
                    try {
                        if (false) throw new SQLException();
                        // MID comes from the editor's ID field, which payrollitem_edit fills from
                        // the first cell of the clicked row.
                        int itemID = AppHelper.getIntValue(request, "MID");
                        int typeID = AppHelper.getIntParam(request, "Type");
                        int modeID = AppHelper.getIntValue(request, "Mode");
                        double amount = AppHelper.getDoubleValue(request, "Amount");
                        float percent = AppHelper.getFloatValue(request, "Percent");
                        int qty1 = AppHelper.getIntValue(request, "Qty");
                        String name = AppHelper.getParamValue(request, "Name");
                        String desc = AppHelper.getParamValue(request, "Description");
                        if (qty1 == 0) {
                            qty1 = 1;
                        }
                        if (modeID == 1) {
                            amount = 0.0D;
                        }
                        if (modeID == 0) {
                            percent = 0.0F;
                        }
                        if (percent > 100.0F) {
                            percent = 0.0F;
                        }
                        // item ID 1 is never updated
                        if (itemID > 1) {
                            // An itemID of 0 or 1 skips the update entirely, and no header message
                            // or activity entry is produced.
                            queryString = "UPDATE `payrollitems` SET  `Type` = '" + typeID + "'" + " ,`Mode` = '" + modeID + "'" + " ,`Amount` = '" + amount + "'" + " ,`Percent` = '" + percent + "'" + " ,`Qty` = '" + qty1 + "'" + " ,`Name` = '" + sqlLiteral(name) + "'" + " ,`Description` = '" + sqlLiteral(desc) + "'" + "  WHERE `ID` ='" + itemID + "'";
                            db.executeUpdate(queryString);
                            AppHelper.logActivity(request, settings, db, AppHelper.translateText(settings, "updated") + " " + AppHelper.translateText(settings, "payroll") + " " + AppHelper.translateText(settings, "item") + " " + AppHelper.translateText(settings, "with") + " ID:" + itemID + "");
                            settings.setHeaderBuffer("Specified payroll item with ID:" + itemID + "  updated");
                        }
                    } catch (SQLException sqlEx) {
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), sqlEx, settings, getServletInfo());
                    } catch (Exception exception) {
                        settings.setFooterBuffer(exception.getMessage());
                    }
                }
                break;
            default:
                // The add form starts with the `hide` class and only becomes visible when
                // payrollitem_add removes it. Its hidden Addpayrollitem field is what triggers the
                // insert branch.
                AppHelper.appendString(sb, "<h3><a onclick=\"pU.ps." + scriptName + ".payrollitem_add()\">" + AppHelper.translate(settings, "Add Payroll Item") + "</a></h3>" + "<form  class=\" dataentryform form-horizontal hide hideonprint \" rpMode=\"5\" id=\"" + scriptName + "payrollitemreg\"" + " action=\"Fin_PayRollManageItems.jsp\" method=\"post\"  " + "targetcontainer=\"1\" >" + "<input name=\"Addpayrollitem\" type=\"hidden\" value=\"1\" />");
                // Type values -1, 0 and 1 match the labels the table rows produce from the stored
                // Type.
                AppHelper.appendCategoryPickerWithValue(sb, settings, AppHelper.translate(settings, "Type"), "<select class=\"form-control\" name=\"Type\" required><option value=\"\">" + AppHelper.translate(settings, "Select") + "</option>" + "<option value=\"-1\">" + AppHelper.translate(settings, "Tax/Deductions") + "</option>" + "<option value=\"0\">" + AppHelper.translate(settings, "Neutral") + "</option>" + "<option value=\"1\">" + AppHelper.translate(settings, "Allowances/Additions") + "</option>" + "    </select>");
                AppHelper.appendCategoryPickerWithValue(sb, settings, AppHelper.translate(settings, "Mode"), "    <select class=\"form-control\" name=\"Mode\" required><option value=\"\">" + AppHelper.translate(settings, "Select") + "</option>" + "<option value=\"1\">" + AppHelper.translate(settings, "Percent Based on Basic Salary") + "</option>" + "<option value=\"0\">" + AppHelper.translate(settings, "Direct Amount") + "</option>" + "    </select>");
                AppHelper.writeAmountField(sb, settings, "Amount", "", settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Default Amount"), false, scriptName, new String[0]);
                AppHelper.appendNumberField(sb, settings, "Percent", "", AppHelper.translate(settings, "Default Percent"), 100, false);
                AppHelper.appendNumberField(sb, settings, "Qty", "1", AppHelper.translate(settings, "Quantity"), true);
                AppHelper.writeTextField(sb, settings, "Name", "", AppHelper.translate(settings, "Name"), 30);
                AppHelper.writeTextField(sb, settings, "Description", "", AppHelper.translate(settings, "Description"), 100);
                AppHelper.appendString(sb, "<p class=\"pull-right\"><input  class=\"btn btn-primary\" type=\"submit\" value=\"Add\" /></p>" + "</form>" + "<form class=\"dataentryform form-horizontal hide hideonprint \" rpMode=\"5\" targetcontainer=\"1\" id=\"" + scriptName + "payrollitemeditor\"" + " action=\"Fin_PayRollManageItems.jsp\" method=\"post\" >" + "<input name=\"updatepayrollitem\" type=\"hidden\" value=\"1\" />" + "<h3 class=\"redcolor\" id=\"" + scriptName + "editheader\">" + AppHelper.translate(settings, "Edit Specified Payroll Item") + "</h3>");
                // The id scriptName+"MID" lets the edit script set this field. The edit form's
                // fields carry ids, while the add form's fields have none.
                AppHelper.appendFormField(sb, settings, "MID", "", AppHelper.translate(settings, "Payroll Item") + " ID", scriptName + "MID");
                AppHelper.appendCategoryPickerWithValue(sb, settings, AppHelper.translate(settings, "Type"), "    <select class=\"form-control\" name=\"Type\" ID=\"" + scriptName + "Type\" required>" + "<option value=\"\">" + AppHelper.translate(settings, "Select") + "</option>" + "<option value=\"-1\">" + AppHelper.translate(settings, "Tax/Deductions") + "</option>" + "<option value=\"0\">" + AppHelper.translate(settings, "Neutral") + "</option>" + "<option value=\"1\">" + AppHelper.translate(settings, "Allowances/Additions") + "</option>" + "    </select>");
                AppHelper.appendCategoryPickerWithValue(sb, settings, AppHelper.translate(settings, "Mode"), "    <select class=\"form-control\" name=\"Mode\" ID=\"" + scriptName + "Mode\" required >" + "<option value=\"\">" + AppHelper.translate(settings, "Select") + "</option>" + "<option value=\"1\">" + AppHelper.translate(settings, "Percent Based on Basic Salary") + "</option>" + "<option value=\"0\">" + AppHelper.translate(settings, "Direct Amount") + "</option>" + "    </select>");
                // The extra id pair gives the edit form's Amount field the id the script writes
                // to.
                AppHelper.writeAmountField(sb, settings, "Amount", "", settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Default Amount"), false, scriptName, new String[]{"id", scriptName + "Amount"});
                AppHelper.appendNumberField(sb, settings, "Percent", "", AppHelper.translate(settings, "Default Percent"), scriptName + "Percent", false);
                AppHelper.appendNumberField(sb, settings, "Qty", "1", AppHelper.translate(settings, "Quantity"), scriptName + "Qty", true);
                AppHelper.writeTextFieldWithId(sb, settings, "Name", "", AppHelper.translate(settings, "Name"), scriptName + "Name", 30);
                AppHelper.writeTextFieldWithId(sb, settings, "Description", "", AppHelper.translate(settings, "Description"), scriptName + "Description", 100);
                // payrollitem_edit walks up to the clicked row and reads its cells by position.
                // Cell 0 gives the ID, cells 1 and 2 give the `value` attributes of Type and Mode,
                // cells 3 to 5 give the amount, percent and quantity text, and cells 6 and 7 give
                // the name and description via textContent. Changing the column order at the row
                // builder breaks this mapping. The table-sorter setup is delayed by 2000 ms.
                AppHelper.appendString(sb, "<p class=\"pull-right\"> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Update\" /></p>" + "</form>" + "<script> pU.ps." + scriptName + ".payrollitem_add=function()\n" + "{" + "$('#" + scriptName + "payrollitemreg').removeClass('hide');\n" + "$('#" + scriptName + "payrollitemeditor').addClass('hide');\n" + "$('#" + scriptName + "payrollitemlist').addClass('hide');\n" + "};" + "pU.ps." + scriptName + ".payrollitem_edit=function(obj)\n" + "{\n" + "$('#" + scriptName + "payrollitemeditor').removeClass('hide');\n" + "$('#" + scriptName + "payrollitemreg').addClass('hide');\n" + "$('#" + scriptName + "payrollitemlist').addClass('hide');\n" + "//$$('" + scriptName + "Status').value=cstatus;\n" + "//alert(obj.tagName+\" \"+$(obj).parents('tr').length);\n" + "var objs= $(obj).parents('tr').eq(0).children('td');\n" + "$$('" + scriptName + "MID').value=objs[0].innerHTML;\n" + "$$('" + scriptName + "Type').value=$(objs[1]).attr('value')+\"\";\n" + "$$('" + scriptName + "Mode').value=$(objs[2]).attr('value')+\"\";\n" + "$$('" + scriptName + "Amount').value=objs[3].innerHTML+\"\";\n" + "$$('" + scriptName + "Percent').value=objs[4].innerHTML+\"\";\n" + "$$('" + scriptName + "Qty').value=objs[5].innerHTML+\"\";\n" + "$$('" + scriptName + "Name').value=objs[6].textContent+\"\";\n" + "$$('" + scriptName + "Description').value=objs[7].textContent+\"\";\n" + "$$('" + scriptName + "editheader').scrollIntoView(true);\n" + "}\n" + " setTimeout( function () {$('#" + scriptName + "itemtable').addClass('advtablesorter');" + " tablesorter_fn($('#" + scriptName + "itemtable').parent());}, 2000 );" + "</script>" + "<div class=\"scrolldiv table-responsive\" id=\"" + scriptName + "payrollitemlist\" >" + "      \n" + "<table id=\"" + scriptName + "itemtable\"   class=\"table table-condensed table-striped table-hover\" >" + "       <thead>" + "<tr>" + "<th>ID</th>" + "<th>" + AppHelper.translate(settings, "Type") + "</th>" + "<th>" + AppHelper.translate(settings, "Mode") + "</th>" + "<th>DeF.Amount(" + settings.getCurrencyHtmlEntity() + " )</th>" + "<th>" + AppHelper.translate(settings, "DeF.Percent") + "</th>" + "<th>" + AppHelper.translate(settings, "Qty") + "</th>" + "<th>" + AppHelper.translate(settings, "Name") + "</th>" + "<th>" + AppHelper.translate(settings, "Description") + "</th>" + "<th class=\"hideonprint\" scope=\"col\"   ></th>" + "</tr>" + "</thead>" + "<tbody>");
                // Fetches every stored item with no ordering, so rows appear in whatever order the
                // database returns.
                ResultSetWrapper rs = db.query("SELECT * FROM `payrollitems` ");
                int rowCount = 0;
                int eo = 0;
                while (rs.next()) {
                    if (eo == 1) {
                        eo = 0;
                    } else {
                        eo = 1;
                    }
                    rowCount++;
                    // Type -1 shows as deductions, 1 as additions and any other value as Neutral.
                    // Mode 1 shows as percent based and anything else as direct amount. A zero
                    // amount renders as an empty cell, so editing a percent-based row copies an
                    // empty Amount. Name and Description are HTML-escaped, and the script's
                    // textContent reads them back as plain text. Only rows with ID above 1 get the
                    // edit icon, matching the update guard.
                    AppHelper.appendString(sb, "<tr><td>" + rs.getString("ID") + "</td>" + "<td value=\"" + rs.getInt("Type") + "\">" + ((rs.getInt("Type") == -1) ? "Tax/ Deductions" : ((rs.getInt("Type") == 1) ? "Allowances/ Additions" : "Neutral")) + "</td>" + "<td value=\"" + rs.getInt("Mode") + "\">" + ((rs.getInt("Mode") == 1) ? "Percent Based" : "Direct Amount") + "</td>" + "<td>" + ((rs.getRoundedDouble("Amount") != 0) ? AppHelper.formatNumber(rs.getRoundedDouble("Amount"), 2) : "") + "</td>" + "<td>" + AppHelper.formatNumber(rs.getRoundedDouble("Percent"), 2) + "</td>" + "<td>" + rs.getString("Qty") + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("Name")) + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("Description")) + "</td>" + ((rs.getInt("ID") > 1) ? ("\t   <td class=\"hideonprint link\"  onclick=\"pU.ps." + scriptName + ".payrollitem_edit(this)\"> <i class=\"taskicon fa fa-pencil\"/> </td>") : "         <td class=\"hideonprint \"></td> ") + "</tr>");
                }
                rs.refreshRows();
                AppHelper.appendString(sb, "</tbody></table>      \n</div>");
                break;
        }
        // Called for every mode, with the translated page title. For modes 1 to 5 the buffer
        // passed here is empty.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Payroll Items Manager"), sb, rpMode);
    }

    // The returned name also labels SQL errors logged by both write branches.
    @Override
    public String getServletInfo() {
        return "Fin_PayRollManageItems";
    }

    // Doubles every backslash and every single quote, so `O'Brien` becomes `O''Brien` and `a\b`
    // becomes `a\\b`. A null value is returned as null unchanged.
    private static String sqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
