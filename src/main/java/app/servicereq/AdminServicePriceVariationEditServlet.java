/*
 * Shows a service's price and lets an admin edit its selling price variations, which are stored in
 * the `services` row as comma-separated name:rate pairs. For any rpMode other than 1 through 5, it
 * loads the row by ID. When the AllowSellingPriceVariation setting is 1, it renders one editable
 * table row per pair, with page script that recomputes price from rate and rate from price and
 * rewrites a hidden PriceVariations field from the table. Posting that form with rpMode 5 and
 * save2 set, under the same setting, stores the hidden field's value in the row, logs the edit and
 * queues a success message.
 */
package app.servicereq;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

/**
 * The .jsp pattern is also the action value given to appendHiddenParams in the form branch, so the
 * save post comes back through it.
 */
@WebServlet(name = "Admin_ServPriceVariationEdit", urlPatterns = {"/Admin_ServPriceVariationEdit", "/Admin_ServPriceVariationEdit.jsp"})
public class AdminServicePriceVariationEditServlet extends BaseServlet {

    @Override
    public String getServletInfo() {
        return "Prod_View";
    }

    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db, final SessionSettings settings) {

        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "1", true);

        // An empty ID parameter falls back to the SUID request attribute.
        String ID = AppHelper.getStringParam(request, "ID");

        if (AppHelper.isEmptyText(ID)) {
            ID = AppHelper.getStringAttr(request, "SUID");
        }

        final String Prefix = AppHelper.getScriptName(request);

        ResultSetWrapper rs = null;

        String Operation = "";
        String sql_command = null;

        final StringBuilder Response = new StringBuilder();
        // rpMode 1 to 3 add nothing to Response, 4 and 5 take the save branch, and every other
        // value renders the edit form.
        final int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: {
                // The setting is tested here as well as when rendering, so turning it off also
                // stops saves from a form that is already open.
                if (settings.getIntSetting("AllowSellingPriceVariation") == 1 && AppHelper.isTrueFlag(AppHelper.getParamValue(request, "save2"))) {

                    try {
                        if (false) throw new SQLException();

                        // The value saved is whatever the page script last wrote into the hidden
                        // PriceVariations input. calcTotal_Vat builds it with a comma before each
                        // name:rate pair, e.g. ",Large:10%,Small:-5", and it then passes through
                        // trimChar with ':' and then with ','.
                        String PriceVariations = AppHelper.trimChar(AppHelper.trimChar(AppHelper.getStringAttr(request, "PriceVariations"), ':'), ',');

                        // The value and the ID both pass through escapeSql before being placed
                        // inside the quoted literals.
                        sql_command = "UPDATE `services` SET  `PriceVariations` ='" + escapeSql(PriceVariations) + "'" + " WHERE `ID` ='" + escapeSql(ID) + "'  ";
                        db.executeUpdate(sql_command);

                        // The log entry and the success message are reached only when
                        // executeUpdate returns without throwing.
                        AppHelper.logActivity(request, settings, db, AppHelper.translateWord(settings, "Edited") + " "
                                + AppHelper.translateWord(settings, "selling") + " "
                                + AppHelper.translateWord(settings, "price") + " "
                                + AppHelper.translateWord(settings, "variations") + " "
                                + AppHelper.translateWord(settings, "for") + " "
                                + settings.getServiceLabel() + " "
                                + AppHelper.translateWord(settings, "with") + " ID:" + ID);
                        settings.addSuccessMessage(AppHelper.translateText(settings, "selling price variations rate saved"));
                    } catch (SQLException ex) {
                        // A failing query is logged with the last query text and this servlet's
                        // info string, while any other exception becomes an error message;
                        // appendReply runs after either path.
                        AppHelper.logSqlErrorWith(db.getLastQuery(), ex, settings, getServletInfo());
                    } catch (final Exception e) {
                        settings.addErrorMessage(e.getMessage());
                    }
                    AppHelper.appendReply(Response, settings, null);
                }
            }
            break;
            default: {

                AppHelper.appendHiddenParams(Response, settings, Prefix, new String[]{"rpMode", "5", "action", "Admin_ServPriceVariationEdit.jsp"});

                // The first row with this ID supplies the values below, and its Price is reused
                // for every computed price and for the script's DefaultPrice.
                rs = db.executeQuery("select * from `services` where `ID`='" + escapeSql(ID) + "'");
                rs.next();

                AppHelper.appendLine(Response, "       <table  class=\"table table-condensed table-striped\"   >");

                AppHelper.appendLine(Response, "<tr><td>ID:</td><td>" + escapeHtml(rs.getString("ID")) + "</td></tr>");
                AppHelper.appendLine(Response, "<tr><td>" + AppHelper.translateText(settings, "Name") + ":</td><td>" + escapeHtml(rs.getString("Name")) + "</td></tr>");
                AppHelper.appendLine(Response, "<tr><td>" + AppHelper.translateText(settings, "Price") + ":</td><td>" + settings.getCurrencySymbol() + " " + AppHelper.formatPrice(rs.getDoubleValue("Price"), 2) + "</td></tr>");
                AppHelper.appendLine(Response, "</table>");

                // With the setting off, only the ID, name and price table is rendered, with no
                // variation rows, hidden fields, save button or script.
                if (settings.getIntSetting("AllowSellingPriceVariation") == 1) {

                    // The raw stored string feeds both the rendered rows and the initial value of
                    // the hidden PriceVariations input.
                    String PriceVariations = rs.getString("PriceVariations");

                    AppHelper.appendLine(Response, "<hr class=\"clear\" width=\"100%\" /><h3 class=\"underline\">" + AppHelper.translateText(settings, "Add/Remove  Price Variation") + "</h3>"
                            + "<div  class=\"scrolldiv table-responsive\" >"

                            + "       <table  class=\"table table-condensed table-striped\"  id=\"" + Prefix + "SalesItems\"  >"
                            + "       \t<tbody>"
                            + "<tr><th>" + AppHelper.translateText(settings, "S/N") + "</th><th>" + AppHelper.translateText(settings, "Name") + "</th>  <th>" + AppHelper.translateText(settings, "Reduction( + - % )") + "</th><th>" + AppHelper.translateText(settings, "Price") + "</th><th></th></tr>");

                    // Stored as comma-separated "name:rate" pairs
                    if (AppHelper.hasText(PriceVariations)) {
                        // Each comma-separated element is one candidate entry; with a leading
                        // comma, as in ",Large:10%", the first element is empty and is skipped
                        // below.
                        final String[] PriceVariations2 = PriceVariations.split(",");
                        final int len1 = AppHelper.lengthOf(PriceVariations2);
                        int entryNo = 0;
                        for (int i = 0; i < len1; i++) {
                            // entryNo counts every entry, including skipped ones, so displayed numbers
                            // can have gaps. The server-side S/N is later renumbered by
                            // sortcartitem on the client. Row ids are built as item_<entryNo>, and
                            // deletecartitem relies on that pattern.
                            entryNo++;

                            // nameqty[0] is the name and nameqty[1] the rate, so "Large:10%" gives
                            // Large and 10%; any further colon-separated parts are ignored.
                            String[] nameqty = PriceVariations2[i].split(":");

                            // An element with no colon, or with nothing after it, yields one part
                            // because String.split drops trailing empty strings, so it gets no
                            // row. Because calcTotal_Vat rebuilds the hidden field from the
                            // rendered rows at page load, such elements are left out of the next
                            // save.
                            if (nameqty.length == 1) {
                                continue;
                            }

                            // The fourth cell shows Price plus the rate, taken as a percentage of
                            // Price when the rate text contains % and as an absolute amount
                            // otherwise, then formatted to settings.decimalPlaces. With Price 200
                            // and a rate that parseRate reads as 10, "10%" gives 220 and "10"
                            // gives 210. editQtyPrice in the page script uses the same rule. The
                            // hidden last cell holds entryNo, which addcartrow reads from the last
                            // row to number the next one.
                            AppHelper.appendLine(Response, "<tr class=\"item\" id=\"" + Prefix + "item_" + entryNo + "\">"
                                    + "<td>" + entryNo + "</td>"
                                    + "<td><input class=\"inlineeditor2 \" value=\"" + escapeHtml(nameqty[0]) + "\" maxlength=\"10\" onchange=\"pU.ps." + Prefix + ".calcTotal_Vat(true)\"  /></td>"
                                    + "<td><span>" + AppHelper.formatPriceValue(rs.getDoubleValue("Price")) + "</span><input class=\"inlineeditor2 \" value=\"" + escapeHtml(nameqty[1]) + "\" onchange=\"pU.ps." + Prefix + ".editQtyPrice(this)\"  /></td>"
                                    + "<td><input class=\"inlineeditor2  \" value=\"" + AppHelper.formatPrice((rs.getDoubleValue("Price") + (nameqty[1].contains("%") ? (rs.getDoubleValue("Price") * AppHelper.parseRate(nameqty[1])) / 100.0 : AppHelper.parseRate(nameqty[1]))), settings.decimalPlaces) + "\" onchange=\"pU.ps." + Prefix + ".editQtyPrice2(this)\" /></td>"
                                    + "<td><a title=\"Click to remove this item\" onclick=\"pU.ps." + Prefix + ".deletecartitem(" + entryNo + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                                    + "<td class=\"hide\">" + entryNo + "</td>"
                                    + "</tr>");

                        }

                    }

                    AppHelper.appendLine(Response, "</tbody></table></div>");

                    // The hidden PriceVariations input starts with the stored string, but
                    // calcTotal_Vat overwrites it on load and after each edit. It walks every row
                    // after the header, skips rows whose name is empty after ATOZatoz_0to9, and
                    // joins the rest as ",name:rate" with the rate passed through filter3. It then
                    // calls addcartrow, which appends a blank row unless the last row's name
                    // converts to zero as a number, as an empty name does. That keeps one blank
                    // row for new entries, and sortcartitem then renumbers the S/N column from 1.
                    AppHelper.appendLine(Response, "<input type=\"hidden\" name=\"ID\" value=\"" + escapeHtml(ID) + "\" />"
                            + "<input type=\"hidden\" name=\"PID\" value=\"" + escapeHtml(rs.getString("ID")) + "\" />"
                            + "<input id=\"" + Prefix + "PriceVariations\" name=\"PriceVariations\" type=\"hidden\" value=\"" + escapeHtml(PriceVariations) + "\" />"
                            + "<input name=\"save2\" id=\"" + Prefix + "saveoption\" type=\"hidden\" value=\"1\" />");

                    // The script after this button prices rows both ways. editQtyPrice computes
                    // the new price from an edited rate with the fourth cell's rule, rounded to
                    // settings.decimalPlaces. editQtyPrice2 turns an edited price back into a rate
                    // as ((price − DefaultPrice) / DefaultPrice) × 100, rounded to two places with
                    // % appended, so 230 against a DefaultPrice of 200 gives 15%. Both return
                    // early when DefaultPrice is zero or less, which also keeps editQtyPrice2 from
                    // dividing by zero, or when the row's name is empty.
                    AppHelper.appendSubmitButton(Response, settings, Prefix, "<input form=\"" + Prefix + "regeditform\" class=\"btn btn-primary pull-right\" onclick=\"$$('" + Prefix + "saveoption').value='1'\"  type=\"submit\" value=\""
                            + AppHelper.translateText(settings, "Save  price-variations") + "\" />");

                    //custom script
                    AppHelper.appendLine(Response, "<script type=\"text/javascript\"> pU.ps." + Prefix + ".DefaultPrice=" + rs.getString("Price") + ";\n"
                            + " pU.ps." + Prefix + ".editQtyPrice=function(ele)\n"
                            + "{\n"
                            + "if(pU.ps." + Prefix + ".DefaultPrice<=0) return;\n"
                            + " var actrowc=$(ele).parent().parent().children('td');\n"
                            + " var name=$(actrowc[1]).children().eq(0).val().ATOZatoz_0to9();\n"
                            + " if(name=='') return;"
                            + " var rate=$(actrowc[2]).children().eq(1).val();\n"
                            + " var newprice= pU.ps." + Prefix + ".DefaultPrice +   (rate.indexOf('%')>-1?(filter2(rate)/100)*pU.ps." + Prefix + ".DefaultPrice :filter2(rate))  ;\n"
                            + " newprice=todecimal(newprice, " + settings.decimalPlaces + ");\n"
                            + "  $(actrowc[3]).children().eq(0).val(newprice);\n"
                            + "\tpU.ps." + Prefix + ".calcTotal_Vat(true);\n"
                            + "}\n"
                            + " pU.ps." + Prefix + ".editQtyPrice2=function(ele)\n"
                            + "{\n"
                            + "if(pU.ps." + Prefix + ".DefaultPrice<=0) return;\n"
                            + " var actrowc=$(ele).parent().parent().children('td');\n"
                            + " var name=$(actrowc[1]).children().eq(0).val().ATOZatoz_0to9();\n"
                            + " if(name=='') return;"
                            + " var tprice=filter($(actrowc[3]).children().eq(0).val());\n"
                            + " var newrate= ((tprice-pU.ps." + Prefix + ".DefaultPrice)/pU.ps." + Prefix + ".DefaultPrice)*100;\n"
                            + " newrate=todecimal(newrate, 2);\n"
                            + "  $(actrowc[2]).children().eq(1).val(newrate+'%');\n"
                            + "\tpU.ps." + Prefix + ".calcTotal_Vat(true);\n"
                            + "}\n"
                            + " pU.ps." + Prefix + ".addcartrow=function(fromblur)\n"
                            + "{\n"
                            + "\tvar len= $(\"#" + Prefix + "SalesItems\").find(\"tr\").length;\n"
                            + "var textval='1';\n"
                            + "if(len>1) try{textval= 1*$(\"#" + Prefix + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(1).children().eq(0).val();}catch(exception){}\n"//last product name
                            + "if( textval!=0){" //add new item
                            + "\t\n"
                            + " var rowlen=0;"
                            + " try{rowlen=1*$(\"#" + Prefix + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"//last item index
                            + "  rowlen+=1;"
                            + "\t\n"
                            + "\t//construct object\n"
                            + " var cartitemid='" + Prefix + "item_'+rowlen;"
                            + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                            + " cartitem +='<td>'+len+'</td>';//S/N\n"
                            + " cartitem +='<td><input class=\"inlineeditor2 \" value=\"\" maxlength=\"10\" onchange=\"pU.ps." + Prefix + ".calcTotal_Vat(true)\"  /></td>';//Name\n"
                            + " cartitem +='<td class=\" \" ><span>'+pU.ps." + Prefix + ".DefaultPrice+'</span><input class=\"inlineeditor2 \" value=\"0\"  onchange=\"pU.ps." + Prefix + ".editQtyPrice(this)\" /></td>';//Rate\n"
                            + " cartitem +='<td><input class=\"inlineeditor2 \"   onchange=\"pU.ps." + Prefix + ".editQtyPrice2(this)\" /></td>';//New Price\n"
                            + " cartitem +='<td><a  onclick=\"pU.ps." + Prefix + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                            + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                            + " cartitem +='</tr>';\t\n"
                            + "\t//inject into table object\n"
                            + "\t$(\"#" + Prefix + "SalesItems\").append(cartitem);\n"
                            + "cartitem=null;  \n"
                            + " }\n"
                            + "\tpU.ps." + Prefix + ".sortcartitem();\n"
                            + "}\n"
                            + " pU.ps." + Prefix + ".calcTotal_Vat=function(fromblur)\n"
                            + "{\n"
                            + "\tvar obj= $(\"#" + Prefix + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=obj.length;\n"
                            + "\tvar i=1;"
                            + "     var Amount='';\n"
                            + "\tobj= $(\"#" + Prefix + "SalesItems\").find(\"tr\")\n"
                            + "\tlen=obj.length;\n"
                            + "\ti=1;"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "\t{\n"
                            + " var chil=$(obj[i]).children();\n"
                            + "   var valo=$(chil[1]).children().eq(0).val().ATOZatoz_0to9();\n"
                            + "   var valo2=$(chil[2]).children().eq(1).val();\n"
                            + "     valo2=filter3(valo2);\n "
                            + "\t\tif(valo!='') Amount+=','+valo+':'+valo2;\n"
                            + "\t}\n"
                            + "$$('" + Prefix + "PriceVariations').value=Amount;"
                            + "pU.ps." + Prefix + ".addcartrow(fromblur);\n"
                            + "}\n"//append an empty row for easy adding of new rows
                            + " pU.ps." + Prefix + ".deletecartitem=function(ind)\n"
                            + "{\n"
                            + "\t//delete item from table \n"
                            + "\t$(\"#" + Prefix + "item_\"+ind).remove();\n"
                            + "\t\n"
                            + "\tpU.ps." + Prefix + ".calcTotal_Vat();\n"
                            + "\treturn false;\n"
                            + "\t\n"
                            + "}\n"
                            + " pU.ps." + Prefix + ".sortcartitem=function()\n"
                            + "{\n"
                            + "\tvar obj= $(\"#" + Prefix + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=obj.length;\n"
                            + "\tvar i=1;\n"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "\t{\n"
                            + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                            + "\t}\n"
                            + "}\n"
                            + "pU.ps." + Prefix + ".calcTotal_Vat();\n"
                            + "\t\t\t\t  </script> \n");

                }

                // In the script above, deletecartitem removes the row whose id is the prefix,
                // item_ and the given number, then calls calcTotal_Vat so the hidden field drops
                // that entry. New rows take the last row's hidden number plus one, so their ids
                // differ from those of the rows still present.
                AppHelper.appendLine(Response, "</div>");
                // The result set stays open until here because the script reads Price from it as
                // well as the table rows.
                rs.release();
                rs = null;

            }
            break;
        }

        final String pageTitle = settings.getServiceLabel() + AppHelper.translateText(settings, " Specific  Price Variations");

        AppHelper.writeOutput(request, response, db, settings, pageTitle, Response, rpMode);
    }

    // Escapes a value for use inside a quoted SQL string literal.
    private static String escapeSql(final String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are, so a\' becomes a\\'' and O'Brien becomes
        // O''Brien.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Encodes a value for use as HTML text or inside a quoted attribute.
    private static String escapeHtml(final String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
