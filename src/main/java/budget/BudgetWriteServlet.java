/*
 * Renders a budget entry form and saves submitted budgets, choosing the action from the integer
 * request parameter rpMode. The default branch builds the HTML: a header section, an item editor,
 * four read-only running totals, four item tables and a block of JavaScript. That script keeps the
 * item tables and totals in step in the browser, then packs every item into the hidden ItemsData
 * field on submit. The form is set up to post back with rpMode 4. Modes 4 and 5 parse the packed
 * items and insert one company_budget row plus one company_budgetitem row per item inside a single
 * transaction. Modes 1 to 3 add nothing to the buffer before the shared writeOutput call at the
 * end.
 */
package budget;

import app.db.DbConnector;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * The script name read back from the request is used as a prefix for every element id and for the
 * pU.ps.<url> script namespace, so the server-side field names and the generated JavaScript must
 * agree on it.
 */
@WebServlet(name = "Fin_BudgetWrite", urlPatterns = { "/Fin_BudgetWrite", "/Fin_BudgetWrite.jsp" })
public class BudgetWriteServlet extends BaseServlet {

    // Every mode appends into the one StringBuilder, and writeOutput sends it at the end. The form
    // branch and the write branch share nothing except this buffer, the settings and the database
    // handle.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // Runs before any output is built so that the page and the write branch both require a
        // valid session.
        AppHelper.checkSession(request, response, settings, db); //check session and continue
        // Restricts the page to the module codes 60 and 61. Code 60 is also the module the
        // location selector and the write-time location rule refer to.
        AppHelper.checkModuleAccess2(request, settings, db, "60,61", true);
        //start the output
        String url = AppHelper.getScriptName(request); //get the page url name
        // Collects either the form HTML or the write reply. It is handed to writeOutput after the
        // switch whatever mode ran.
        StringBuilder out = new StringBuilder();
        // An absent or unparsable rpMode is assumed to end up in the default branch, which renders
        // the empty form. The form itself then posts back with rpMode 4.
        int rpMode = AppHelper.getIntParam(request, "rpMode"); //get the passed action
        // Modes 1, 2 and 3 fall through to an immediate break, so they produce an empty body. The
        // default branch renders the form, and 4 and 5 perform the write.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            default: { // init
                // Sets the popup to submit with rpMode 4 and wires the reset, validation and print
                // hooks to the pU.ps.<url> functions defined in the script block further down.
                // Renaming those script functions requires changing these strings too.
                AppHelper.writePopupParams(out, settings, url, new String[] { "rpMode", "4", "onpostformreset", "pU.ps." + url + ".resetform",
                        "validator", "pU.ps." + url + ".Validate", "printpophandler", "pU.ps." + url + ".callprint" });
                // Location picker scoped to module 60. The write branch reads the chosen value
                // back through locationFilterValue with the same module code.
                AppHelper.appendLocationSelect(out, settings, "", "60", "");
                //description
                AppHelper.appendTextField(out, settings, "Description", "", AppHelper.translate(settings, "Description"), 100);
                // Required date range. The write branch reads the bounds from the startDate and
                // stopDate parameters.
                AppHelper.appendDateRangeWithRequired(out, settings, true);
                // The checkbox submits "1" when ticked and "0" otherwise. The write branch turns
                // it into an int with getFlagParam and stores it in ShowDashBaord.
                String Show = "1";
                String NotShow = "0";
                AppHelper.appendCheckboxField(out, settings, "ShowDashBaord", Show, NotShow, false, "Show on DashBaord for all privileged "
                        + settings.getStaffLabel(), null, new String[] {});

                // Opens the left column that holds the item editor. It is closed inside the ADD
                // ITEM button HTML further down, which also opens the right summary column.
                AppHelper.appendHtml(out, "    <hr class=\"clear\" width=\"100%\" />"
                        + "<div  class=\"col-sm-6\">      \t<h3 class=\"name underline\">" + AppHelper.translate(settings, "Add a Budget Item")
                        + "</h3>");
                // Type codes here drive the client script: 1 routes an item to the receipts table,
                // 2 to sales and 3 to payment vouchers. Any other value, including 0 for expenses,
                // falls to the expenditures table. The empty option is rejected by addtocart.
                AppHelper.appendCategoryPickerWithValue(out, settings, AppHelper.translate(settings, "Type"),
                        "<select class=\"form-control\"  id=\"" + url + "Type\"" + " \">" + "<option value=\"\" >" + AppHelper.translate(settings, "Select")
                                + "</option>" + "<option value=\"2\" >" + AppHelper.translate(settings, "Sales Made") + "(" + AppHelper.translate(settings,
                                settings.getInvoiceLabel()) + ")" + "</option>" + "<option value=\"1\" >" + AppHelper.translate(settings, "Payments Received") + "("
                                + AppHelper.translate(settings, "Receipts") + ")" + "</option>" + "<option value=\"3\" >" + AppHelper.translate(
                                settings, "Payouts Made") + "(" + AppHelper.translate(settings, "Payment Voucher") + ")" + "</option>"
                                + "<option value=\"0\" >" + AppHelper.translate(settings, "Funds Spent") + " (" + AppHelper.translate(settings, "Expenses")
                                + ")" + "</option>" + "    </select>");
                // Wraps the category picker so it can be addressed as one block. The script reads
                // its CategoryID and SubCategoryID controls, and editcartitem reloads the
                // SubCategoryID options from Fin_ExpensesSubCategorygetter.jsp.
                AppHelper.appendHtml(out, "<div id=\"" + url + "categorydiv\">");
                // Renders the category and subcategory selects, with no preselected values, that
                // addtocart requires before an item can be added.
                AppHelper.writeCategoryPicker(out, settings, db, url, AppHelper.translate(settings, "Fund"), "", "", false);
                AppHelper.appendHtml(out, "</div>");
                //amount
                AppHelper.appendAmountInput(out, settings, "Amount", 0.0, settings.getCurrencySymbol(), AppHelper.translate(settings, "Amount"), false, url, new String[] {
                        "id", url + "Amount" });
                //add to cart button
                AppHelper.appendHtml(out,
                        "<div  ><input type=\"button\" class=\"btn btn-primary pull-right\" onclick=\"pU.ps." + url + ".addtocart()\"   value=\"ADD ITEM\"    />"
                                + "</div>" + "</div>" + "<div  class=\"col-sm-6\">" + "<h3 class=\"name underline\">"
                                + AppHelper.translate(settings, "Budget Summary") + "</h3>");
                // The four target fields are read-only because they are running sums kept by the
                // script. addtocart adds the item amount to the field for its type, and
                // deletecartitem subtracts it. For example, adding sales items of 1,000 and 250
                // leaves TargetSales at 1,250.
                AppHelper.appendAmountInput(out, settings, "TargetSales", 0.0, settings.getCurrencySymbol(), AppHelper.translate(settings, "Target") + " "
                        + AppHelper.translate(settings, "Sales"), true, url, new String[] { "id", url + "TargetSales", "readonly", "readonly" });
                // Receipts total, fed by items of type 1. Its value is posted as TargetIncome and
                // stored in the header row.
                AppHelper.appendAmountInput(out, settings, "TargetIncome", 0.0, settings.getCurrencySymbol(), AppHelper.translate(settings, "Target") + " "
                        + AppHelper.translate(settings, "Payment-Receipts"), true, url, new String[] { "id", url + "TargetIncome", "readonly",
                        "readonly" });
                // Payment voucher total, fed by items of type 3, posted as TargetPVoucher.
                AppHelper.appendAmountInput(out, settings, "TargetPVoucher", 0.0, settings.getCurrencySymbol(), AppHelper.translate(settings, "Target") + " "
                        + AppHelper.translate(settings, "Payment-Vouchers"), true, url, new String[] { "id", url + "TargetPVoucher", "readonly",
                        "readonly" });
                // Expenditure total, fed by every item whose type is not 1, 2 or 3.
                AppHelper.appendAmountInput(out, settings, "TargetExpense", 0.0, settings.getCurrencySymbol(), AppHelper.translate(settings, "Target") + " "
                        + AppHelper.translate(settings, "Expenditures"), true, url, new String[] { "id", url + "TargetExpense", "readonly", "readonly" });

                // Closes the right summary column opened in the ADD ITEM button HTML.
                AppHelper.appendHtml(out, "</div>");
                // Filled by Validate with the row count minus one. The write branch only checks
                // that it is not blank.
                AppHelper.writeHiddenInput(out, settings, "Items", "", new String[] { "id", url + "Items" });
                // Filled by Validate with four newline-separated lines per item: type, category
                // id, subcategory id and amount. The write branch splits and regroups them in that
                // exact order.
                AppHelper.writeHiddenInput(out, settings, "ItemsData", "", new String[] { "id", url + "ItemsData" });

                //--------------------------------------------------------
                AppHelper
                        .appendHtml(
                                out,
                                "    <hr class=\"clear\" width=\"100%\" />"
                                        + "<div  class=\"scrolldiv\" id=\""
                                        + url
                                        + "BudgetItemsHolders\">"
                                        + ""
                                        + "    <h3 class=\"name underline\">"
                                        + AppHelper.translate(settings, "TARGET SALES")
                                        + "</h3>"
                                        + ""
                                        + "     <table  class=\"table table-condensed table-striped\"  id=\""
                                        + url
                                        + "SalesBudgetItems\"   >"
                                        + "     \t<tbody>"
                                        + "<tr>"
                                        + "<th>"
                                        + AppHelper.translate(settings, "S/N")
                                        + "</th>"
                                        + "<th>"
                                        + AppHelper.translate(settings, "Category")
                                        + "</th>"
                                        + "<th>"
                                        + AppHelper.translate(settings, "SubCategory")
                                        + "</th>  "
                                        + "<th>"
                                        + AppHelper.translate(settings, "Amount")
                                        + "</th>"
                                        + "<th colspan=\"2\"></th>"
                                        + ""
                                        + "</tr>"
                                        + "</tbody>"
                                        + ""
                                        + "</table>"
                                        + "    <hr class=\"clear\" width=\"100%\" />"
                                        + "    <h3 class=\"name underline\">"
                                        + AppHelper.translate(settings, "TARGET PAYMENT-RECEIPTS")
                                        + "</h3>"
                                        + ""
                                        + "     <table  class=\"table table-condensed table-striped\"  id=\""
                                        + url
                                        + "IncomeBudgetItems\"   >"
                                        + "     \t<tbody>"
                                        + "<tr>"
                                        + "<th>"
                                        + AppHelper.translate(settings, "S/N")
                                        + "</th>"
                                        + "<th>"
                                        + AppHelper.translate(settings, "Category")
                                        + "</th>"
                                        + "<th>"
                                        + AppHelper.translate(settings, "SubCategory")
                                        + "</th>  "
                                        + "<th>"
                                        + AppHelper.translate(settings, "Amount")
                                        + "</th>"
                                        + "<th colspan=\"2\"></th>"
                                        + ""
                                        + "</tr>"
                                        + "</tbody>"
                                        + ""
                                        + "</table>"
                                        + "    <hr class=\"clear\" width=\"100%\" />"
                                        + "    <h3 class=\"name underline\">"
                                        + AppHelper.translate(settings, "TARGET PAYMENT-VOUCHERS")
                                        + "</h3>"
                                        + ""
                                        + "     <table  class=\"table table-condensed table-striped\"  id=\""
                                        + url
                                        + "PVoucherBudgetItems\"   >"
                                        + "     \t<tbody>"
                                        + "<tr>"
                                        + "<th>"
                                        + AppHelper.translate(settings, "S/N")
                                        + "</th>"
                                        + "<th>"
                                        + AppHelper.translate(settings, "Category")
                                        + "</th>"
                                        + "<th>"
                                        + AppHelper.translate(settings, "SubCategory")
                                        + "</th>  "
                                        + "<th>"
                                        + AppHelper.translate(settings, "Amount")
                                        + "</th>"
                                        + "<th colspan=\"2\"></th>"
                                        + ""
                                        + "</tr>"
                                        + "</tbody>"
                                        + ""
                                        + "</table>"
                                        + "<hr class=\"clear\" width=\"100%\" />"
                                        + "   \n"
                                        + "    <h3 class=\"name underline\">"
                                        + AppHelper.translate(settings, "TARGET")
                                        + " "
                                        + AppHelper.translate(settings, "EXPENDITURES")
                                        + "</h3>"
                                        + ""
                                        + "     <table  class=\"table table-condensed table-striped\"  id=\""
                                        + url
                                        + "ExpenseBudgetItems\"  >"
                                        + "     \t<tbody>"
                                        + "<tr>"
                                        + "<th>"
                                        + AppHelper.translate(settings, "S/N")
                                        + "</th>"
                                        + "<th>"
                                        + AppHelper.translate(settings, "Category")
                                        + "</th>"
                                        + "<th>"
                                        + AppHelper.translate(settings, "SubCategory")
                                        + "</th>  "
                                        + "<th>"
                                        + AppHelper.translate(settings, "Amount")
                                        + "</th>"
                                        + "<th colspan=\"2\"></th>"
                                        + "</tr>" + "</tbody>" + "</table>" + "</div>");
                //------------script-----------------------------------------------------

                AppHelper
                        .appendHtml(
                                out,
                                "<script type=\"text/javascript\"> pU.ps."
                                        + url
                                        + ".callprint=function(nid,desc)\n"
                                        + "{\n"
                                        + " if(!pU.isbhtml) pU.load_atag_url(\"Fin_BudgetPrinter.jsp?_durl=1&ID=\"+nid,desc);\n"
                                        + "}\n"
                                        + " pU.ps."
                                        + url
                                        + ".Validate=function()\n"
                                        + "{\n"
                                        + "\tif ($$$('"
                                        + url
                                        + "Description')==\"\" ) {alert('"
                                        + AppHelper.translate(settings, "Enter Description")
                                        + "');return false;}\n"
                                        + "  var items=$(\"tr.item\",$(\"#"
                                        + url
                                        + "BudgetItemsHolders\"));\n"
                                        + "\tvar len=items.length;\n"
                                        + "\tvar itemsdata=\"\";\n"
                                        + "\tvar i=1;\n"
                                        + "\t\t\n"
                                        + "\tfor(i=0;i<len;i++)\n"
                                        + "\t{\n"
                                        + "\t\tvar sitem=$(items[i]).children();\n"
                                        + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                                        + "\t\titemsdata+=\"\" + sitem[6].innerHTML+\"\\n\";//type\n"
                                        + "\t\titemsdata+=\"\" + sitem[7].innerHTML +\"\\n\";//categoryid\n"
                                        + "\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";//subcategoryid\n"
                                        + "\t    itemsdata+=\"\" + filter(sitem[3].innerHTML)+ \"\";//amount\n"
                                        + "\t} \n"
                                        + "$$('"
                                        + url
                                        + "Items').value=(len-1);"
                                        + "$$('"
                                        + url
                                        + "ItemsData').value=itemsdata;"
                                        + "if(itemsdata=='') {alert('"
                                        + AppHelper.translate(settings, "no item is in the budget")
                                        + "'); return false;}"
                                        + " return true;"
                                        + "}\n"

                                        + " pU.ps."
                                        + url
                                        + ".addtocart=function()\n"
                                        + "{\n"
                                        + "\t//confirm service selected and price entered\n"
                                        + "\tif ($$$('"
                                        + url
                                        + "Type')==\"\") {alert('"
                                        + AppHelper.translate(settings, "Select The Type")
                                        + "'); return;}\n"
                                        + "    var  type=$$$('"
                                        + url
                                        + "Type')*1;\n"
                                        + "var CategoryID=$$$('"
                                        + url
                                        + "CategoryID');"
                                        + "var SubCategoryID=$$$('"
                                        + url
                                        + "SubCategoryID');"
                                        + "var Category='Others';"
                                        + "var SubCategory='Others';"
                                        + "{"
                                        + "\tif ($$$('"
                                        + url
                                        + "CategoryID')==\"\") {alert('"
                                        + AppHelper.translate(settings, "Select Category")
                                        + "'); return;}\n"
                                        + "      if ($$$('"
                                        + url
                                        + "SubCategoryID')==\"\") {alert('"
                                        + AppHelper.translate(settings, "Select SubCategory")
                                        + "'); return;}\n"
                                        + "          Category=getcombolabel($$('"
                                        + url
                                        + "CategoryID'));"
                                        + "          SubCategory=getcombolabel($$('"
                                        + url
                                        + "SubCategoryID'));"
                                        + "      }"
                                        + "\tif ($$$('"
                                        + url
                                        + "Amount')==\"\"  || $$$('"
                                        + url
                                        + "Amount')==\"0\") {alert('"
                                        + AppHelper.translate(settings, "Enter the target amount")
                                        + "'); return;}\n"
                                        + "      var holder='';\n"
                                        + "\tif(type==1) holder='"
                                        + url
                                        + "IncomeBudgetItems';\n"
                                        + "\telse if(type==2) holder='"
                                        + url
                                        + "SalesBudgetItems';\n"
                                        + "\telse if(type==3) holder='"
                                        + url
                                        + "PVoucherBudgetItems';\n"
                                        + "      else holder='"
                                        + url
                                        + "ExpenseBudgetItems';\n"
                                        + "//check if subcategory is in list already\n"
                                        + "if($(\"td._s\"+SubCategoryID,$(\"#\"+holder)).length>0)\n"
                                        + "{\n"
                                        + " var lis='';\n"
                                        + "if(type==1) lis=\""
                                        + AppHelper.translate(settings, "Payment-Receipts")
                                        + "\";\n"
                                        + "else if(type==2) lis=\"Sales\";\n"
                                        + "else if(type==3) lis=\"Payment-Vouchers\";\n"
                                        + "else lis=\""
                                        + AppHelper.translate(settings, "Expenditure")
                                        + "\";\n"
                                        + "alert('"
                                        + AppHelper.translate(settings, "The specified SubCategory already exist")
                                        + " "
                                        + AppHelper.translate(settings, "in the")
                                        + " '+lis+' "
                                        + AppHelper.translate(settings, "list")
                                        + ". "
                                        + AppHelper.translate(settings, "Edit it instead")
                                        + " ');\n"
                                        + "$(\"td._s\"+SubCategoryID,$(\"#\"+holder)).parent().addClass('highlighted');\n"
                                        + "return false;\n" + "}\n" + "\t//get number of children in SaleItems\n"
                                        + "var len=1;\n" + "while($(\"#" + url + "item_\"+len+\"_\"+type).length>0) len++;\n" + "len=len+\"\";\n" + "var len2=len;\n" + "//alert(len);\n"
                                        + "\t\n" + "\t//construct object\n" + "var cartitem='<tr class=\"item\" id=\"" + url
                                        + "item_'+len+'_'+type+'\">';\n" + "cartitem +='<td>'+len+'</td>';//S/N\n"
                                        + "cartitem +='<td>'+Category+'</td>';\n" + "cartitem +='<td>'+SubCategory+'</td>';\n"
                                        + "cartitem +='<td>'+formatcomma(filter($$$('" + url + "Amount')))+'</td>';\n"
                                        + "cartitem +='<td><a onclick=\"pU.ps." + url
                                        + ".editcartitem('+len2+','+type+');return false;\"><i class=\"taskicon  fa fa-pencil \"  /></a></td>';\n"
                                        + "cartitem +='<td><a onclick=\"pU.ps." + url
                                        + ".deletecartitem('+len2+','+type+');return false;\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                                        + "cartitem +='<td class=\"hide\">'+type+'</td>';\n"
                                        + "cartitem +='<td class=\"hide\">'+CategoryID+'</td>';\n"
                                        + "cartitem +='<td class=\"hide _s'+SubCategoryID+'\">'+SubCategoryID+'</td>';\n" + "cartitem +='</tr>';\t\n"
                                        + "\t$(\"#\"+holder).append(cartitem);\n" + "\t    if(type==1)\t$$('" + url
                                        + "TargetIncome').value= formatcomma(\n" + "  \tfilter($$('" + url
                                        + "TargetIncome').value) + filter($$$('" + url + "Amount'))\n" + "               );\n"
                                        + "\t   else if(type==2)\t$$('" + url + "TargetSales').value= formatcomma(\n" + "  \tfilter($$('" + url
                                        + "TargetSales').value) + filter($$$('" + url + "Amount'))\n" + "               );\n"
                                        + "\t   else if(type==3)\t$$('" + url + "TargetPVoucher').value= formatcomma(\n" + "  \tfilter($$('" + url
                                        + "TargetPVoucher').value) + filter($$$('" + url + "Amount'))\n" + "               );\n"
                                        + "  else $$('" + url + "TargetExpense').value= formatcomma(\n" + "  \tfilter($$('" + url
                                        + "TargetExpense').value) + filter($$$('" + url + "Amount'))\n" + "          );\n" + "\tpU.ps." + url
                                        + ".resetCartform();\n" + "\tpU.ps." + url + ".sortcartitem(type);\n" + "}\n" + " pU.ps." + url
                                        + ".editcartitem=function(id,type)\n" + "{\n" + "\t//alert('edit called');\n" + "\t//get object\n"
                                        + "\tobj=$(\"#" + url + "item_\"+id+\"_\"+type).children('td');\n" + "\t\n" + "\t//fill item editor form\n"
                                        + "\t$$('" + url + "Type').value=obj[6].innerHTML;\n" + "\t$$('" + url + "CategoryID').value=obj[7].innerHTML;\t\n"
                                        + "//since subcategroy control mite conatin different thing from last use\n"
                                        + "pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&selected='+obj[8].innerHTML+'&CategoryID='+obj[7].innerHTML,'"
                                        + url + "SubCategoryID');\n" + "\t$$('" + url + "Amount').value=filter(obj[3].innerHTML);\n" + "\t$$('" + url
                                        + "Amount').scrollIntoView();\n" + "\t\n" + "\t//delete item from table  and subtract value from amount\n"
                                        + "\tpU.ps." + url + ".deletecartitem(id,type);\n" + "\t}\n" + " pU.ps." + url + ".diff=function()\n" + "{\n"
                                        + "var diff=filter($$('" + url + "TargetIncome').value) - filter($$('" + url + "TargetPVoucher').value) - filter($$('"
                                        + url + "TargetExpense').value);\n" + "$$('" + url + "Difference').value=formatcomma(diff);\n"
                                        + "if(diff >= 0) $('#" + url + "Difference').removeClass('red').addClass('green');\n" + "else $('#" + url
                                        + "Difference').removeClass('green').addClass('red');\n" + "}\n" + " pU.ps." + url + ".deletecartitem=function(obj,type)\n"
                                        + "{\n" + "\t\n" + "\tvar amm=$(\"#" + url + "item_\"+obj+\"_\"+type).children()[3].innerHTML+\"\";\n" + "\t\n"
                                        + "  if(type==1)\t$$('" + url + "TargetIncome').value= formatcomma(filter($$('" + url
                                        + "TargetIncome').value) - filter(amm));\n" + "  else if(type==2)\t$$('" + url + "TargetSales').value= formatcomma(filter($$('" + url
                                        + "TargetSales').value) - filter(amm));\n" + "  else if(type==3)\t$$('" + url + "TargetPVoucher').value= formatcomma(filter($$('" + url
                                        + "TargetPVoucher').value) - filter(amm));\n" + "  else $$('" + url + "TargetExpense').value=formatcomma( filter($$('" + url
                                        + "TargetExpense').value) - filter(amm));\n" + "\t//delete item from table \n" + "\t$(\"#" + url
                                        + "item_\"+obj+\"_\"+type).remove();\n" + "\t\n" + "\tpU.ps." + url + ".sortcartitem(type);\n" + "\t\n"
                                        + "};\n" + " pU.ps." + url + ".resetform=function()\n" + "{\n" + "\t//alert('called');\n"
                                        + "\t$(\" .item\",$(\"#" + url + "SalesBudgetItems\")).remove();\n" + "\t$(\" .item\",$(\"#" + url
                                        + "IncomeBudgetItems\")).remove();\n" + "\t$(\" .item\",$(\"#" + url + "ExpenseBudgetItems\")).remove();\n" + "\t$(\" .item\",$(\"#"
                                        + url + "PVoucherBudgetItems\")).remove();\n" + "\t\n" + "\t$('#" + url + "TargetSales').val(\"0\");\n" + "\t$('#"
                                        + url + "TargetIncome').val(\"0\");\n" + "\t$('#" + url + "TargetExpense').val(\"0\");\n" + "\t$('#" + url
                                        + "TargetPVoucher').val(\"0\");\n" + "\t\n" + "\tpU.ps." + url + ".resetCartform();\n" + "};\n" + " pU.ps." + url
                                        + ".resetCartform=function()\n" + "{\n" + "\t$$('" + url + "Type').value=\"\";\n" + "\t$$('" + url
                                        + "CategoryID').value=\"\";\t\n" + "\t$$('" + url + "SubCategoryID').value=\"\";\t\n" + "\t$$('" + url
                                        + "Amount').value=\"\";\t\n" + "}\n" + " pU.ps." + url + ".sortcartitem=function(type)\n" + "{\n"
                                        + "//get number of children in SaleItems\n" + " var holder='';\n" + "if(type==1) holder='" + url
                                        + "IncomeBudgetItems';\n" + "else if(type==2) holder='" + url + "SalesBudgetItems';\n"
                                        + "else if(type==3) holder='" + url + "PVoucherBudgetItems';\n" + "else holder='" + url
                                        + "ExpenseBudgetItems';\n" + " var obj=$(\"tr.item\",$(\"#\"+holder));\n" + "\tvar len=obj.length;\n"
                                        + "\tvar i=1;$j=0;\n" + "\tfor(i=0;i<len;i++)\n" + "\t{\n"
                                        + "\t\t$(obj[i]).children()[0].innerHTML=(i+1);\n" + "\t}\n" + "}\n" + "</script>"
                                        + "\t\t\t\t\t  \n" + "\t\t\t\t\t\t\n");
                // Adds the shared page scripts after the form-specific block, keyed on the same
                // url prefix.
                AppHelper.appendScripts(out, settings, url);
                // Ends the form branch. It skips the write cases, which sit after default in the
                // switch.
                break;
            }
            // Write branch. Everything is parsed and validated before the transaction starts, so a
            // validation failure leaves the database untouched.
            case 4:
            // Mode 5 runs the same write as mode 4.
            case 5: { // write
                // Holds the XML reply fragment. It is only filled after a successful commit, so on
                // any failure the reply carries an empty payload alongside the error set in
                // settings.
                StringBuilder po = new StringBuilder();
                try {
                    // Request verification runs first, before the record limit check and any
                    // parameter parsing.
                    AppHelper.verifyRequest(request, db, settings);
                    // Enforces the record limit for the company_budget table, using 5 as the limit
                    // argument and the translated Budget label.
                    AppHelper.checkRecordLimit(db, settings, 5, "`company_budget`", AppHelper.translate(settings, "Budget"));
                    //retrieve attributes
                    String LocationID = AppHelper.locationFilterValue(request, settings, db, "60");
                    // The currency column is always written as 0 by this branch.
                    int Currency = 0;
                    String Description = AppHelper.getStringParam(request, "Description");
                    // Parsed as doubles and turned back into text by concatenation, so a submitted
                    // 1500 is stored as the string 1500.0.
                    String TargetSales = AppHelper.getDoubleParam(request, "TargetSales") + "";
                    String TargetIncome = AppHelper.getDoubleParam(request, "TargetIncome") + "";
                    String TargetExpense = AppHelper.getDoubleParam(request, "TargetExpense") + "";
                    String TargetPVoucher = AppHelper.getDoubleParam(request, "TargetPVoucher") + "";
                    String startDate = AppHelper.getStringParam(request, "startDate");
                    String stopDate = AppHelper.getStringParam(request, "stopDate");
                    // Becomes 1 or 0 from the checkbox values "1" and "0" set up in the form.
                    int ShowDashBaord = AppHelper.getFlagParam(request, "ShowDashBaord");
                    String Items = AppHelper.getStringParam(request, "Items");
                    // Decoded before splitting, because the client packs items with newline
                    // separators that must survive the transport.
                    String ItemsData = AppHelper.decodeValue(AppHelper.getRequestParam(request, "ItemsData"));

                    //custom validations
                    int Type = 1;
                    // Both checks throw before the transaction begins. The message is reported
                    // through the catch blocks below.
                    if (AppHelper.isBlank(Description)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Description") + " " + AppHelper.translate(settings, "not provided"));
                    }
                    // Items only has to be non-blank here. The actual item list comes from
                    // ItemsData.
                    if (AppHelper.isBlank(Items)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Budget") + " " + AppHelper.translate(settings, "contains") + " "
                                + AppHelper.translate(settings, "no item"));
                    }
                    //type determined by location
                    if (settings.isAccessAllowed(60)) {
                        // When the user has access to module 60 and no location was chosen, the
                        // budget is stored with Type 0 and LocationID "0". With a location chosen,
                        // or without that access, Type stays 1.
                        if (AppHelper.isBlank(LocationID)) {
                            Type = 0;
                            LocationID = "0";
                        } else Type = 1;
                    }

                    //parse data from the offered positions
                    String[] tokenizer = AppHelper.splitBy("\n", ItemsData);
                    // Number of tokens treated as item data. Each item uses four consecutive
                    // tokens.
                    int itemscount = (AppHelper.lastAllowedIndex(tokenizer));
                    int tocken = 0;
                    //extract all the products
                    String[] Typ = new String[itemscount / 4];
                    int[] CategoryID = new int[itemscount / 4];
                    int[] SubCategoryID = new int[itemscount / 4];
                    double[] Amount = new double[itemscount / 4];
                    // Starts at -1 because it is incremented before each use, so the first group
                    // lands in slot 0.
                    int j = -1;
                    //process all the cart items collected from client and save them into simple arrays for later use
                    for (int i = 0; i < itemscount; i += 4) {
                        // Moves to the next slot for each four-token group the loop visits.
                        j++;
                        // Token order follows Validate in the client script: type, then category
                        // id, subcategory id and amount.
                        Typ[j] = AppHelper.trimValue((tokenizer[i]));
                        // Category and subcategory ids come from hidden cells 7 and 8 of each item
                        // row.
                        CategoryID[j] = AppHelper.parseIntStripped(AppHelper.trimValue(tokenizer[i + 1]));
                        SubCategoryID[j] = AppHelper.parseIntStripped(AppHelper.trimValue(tokenizer[i + 2]));
                        // The amount token comes from visible cell 3, which the client passes
                        // through filter to undo the comma formatting added by formatcomma.
                        Amount[j] = AppHelper.parseAmount(AppHelper.trimValue(tokenizer[i + 3]));
                    } //<-------------these are all the products in the cart sales collected from client
                    //write now to db
                    db.beginTransaction(); //begin recording the transaction
                    //write the main transaction into the database
                    db.executeUpdate("INSERT INTO `company_budget` (`ID` ,`Type`      , `ShowDashBaord`  ,`Currency` ,`Description` ,`StartDate`,`StopDate`,`TargetSales`,`TargetIncome` ,`TargetExpense`,`TargetPVoucher`,`LocationID`,`UserID`)"
                            + "VALUES (NULL ,'" + Type + "','" + ShowDashBaord + "' ,'" + Currency + "', '" + Description + "', " + "'" + startDate + "','"
                            + stopDate + "', '" + TargetSales + "', '" + TargetIncome + "','" + TargetExpense + "'," + "'" + TargetPVoucher + "',"
                            + "'" + escapeSql(LocationID) + "','" + settings.getUserId() + "')");
                    // The header row was inserted just above with NULL for ID. The generated key
                    // read here becomes the BID of every item row, so it must be fetched before
                    // the item inserts run on this connection.
                    int InsertID = db.fetchLastInsertId();
                    //execute update to budgetitem table
                    int ilen = (AppHelper.lastAllowedIndex(Typ));
                    // All item inserts share the transaction begun above, so a failure in any of
                    // them leaves no partial budget once the commit is skipped.
                    for (int i = 0; i < ilen; i++) //for every item in the cart
                    {
                        // Type goes through escapeSql. Amount and the two ids are numbers from the
                        // parse step.
                        db.executeUpdate("INSERT INTO `company_budgetitem` (`ID` ,`BID` ,`Type` ,`Amount` ,`CategoryID` ,`SubCategoryID` )" + "VALUES (null , '"
                                + InsertID + "', '" + escapeSql(Typ[i]) + "', '" + Amount[i] + "', '" + CategoryID[i] + "', '" + SubCategoryID[i] + "')");
                    }
                    //log the submission activity
                    AppHelper.logSubmission(request, db, settings);
                    //commit all changes made to database
                    if (!db.commitSafely()) {
                        // A failed commit is turned into an exception so it reaches the generic
                        // catch, which reports the errors and leaves the reply empty.
                        throw new ConnectionException(db.getLastErrors());
                    }

                    //prepare reply
                    AppHelper.logActivity(request, settings, db, AppHelper.translateText(settings, "Wrote") + " " + AppHelper.translateText(settings, "Budget")
                            + " " + AppHelper.translateText(settings, "with") + " ID:" + InsertID);
                    // Success message shown to the user. It includes the new key, e.g. "Budget ID:
                    // 42  Written".
                    settings.setMessage(AppHelper.translate(settings, "Budget") + " ID: " + InsertID + "  " + AppHelper.translate(settings, "Written"));
                    // Returns the new id and the escaped description as attributes of a
                    // TransactionID element. This matches the two arguments, id and description,
                    // that the client callprint hook takes.
                    po.append("<TransactionID val=\"" + InsertID + "\" " + "tdesc=\"" + AppHelper.escapeXmlAttr(Description) + "\" " + " >");
                    po.append("</TransactionID>");
                } catch (SQLException ex) {
                    // SQL failures are passed to logSqlError together with the servlet info
                    // string.
                    AppHelper.logSqlError(db.getErrorMessage(), ex, settings, getServletInfo());
                } catch (Exception ex) {
                    // Any other failure, including the validation and commit exceptions thrown
                    // above, becomes the page error message.
                    settings.setError(ex.getMessage());
                } //end of try
                // Runs on success and failure alike. On failure po is still empty, so only the
                // status held in settings carries the outcome.
                AppHelper.appendReply(out, settings, po.toString());
                break;
            }//end of choices
        } //end of main choice switch
        // Sends the buffer of whichever branch ran, with a translated "Write Budget" title and the
        // original rpMode.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Write") + " " + AppHelper.translate(settings, "Budget"), out,
                rpMode);

    }//end of main method

    // escapes a value for use inside a quoted SQL string literal
    private static String escapeSql(String value) {
        // Backslashes are doubled and single quotes are doubled, so O'Brien becomes O''Brien and
        // a\b becomes a\\b. A null input returns null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // The returned name matches the servlet name in the annotation and is passed to logSqlError
    // when a write fails.
    @Override
    public String getServletInfo() {
        return "Fin_BudgetWrite";
    }
}
