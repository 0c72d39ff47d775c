/*
 * Serves a page for viewing and editing a stock record's selling-price variations, and also saves
 * them. renderPage branches on rpMode: modes 4 and 5 save the submitted variation string to the
 * stocks table, modes 1 to 3 add nothing, and any other mode renders the stock's details plus an
 * editable variation table. The form posts back with rpMode 5, so a render followed by a submit
 * completes the edit cycle. Inline JavaScript keeps a hidden PriceVariations field in step with
 * the table rows, and that field is the only variation data the save branch reads.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Mapped to the bare path and to a .jsp-suffixed path, so the hidden action value
 * "StockPriceVariationEdit.jsp" written by the render branch posts back to this same servlet.
 */
@WebServlet(name = "StockPriceVariationEdit", urlPatterns = {"/StockPriceVariationEdit", "/StockPriceVariationEdit.jsp"})
public class StockPriceVariationEditServlet extends BaseServlet {

    // Builds the reply into buffer and hands it to writeOutput once at the end, for every rpMode,
    // including modes that append nothing.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector dbConnector, SessionSettings ss) {
        // The session check runs first and the module check second, before any parameter is read
        // or any query runs.
        AppHelper.checkSession(request, response, ss, dbConnector);
        AppHelper.checkModuleAccess(request, ss, dbConnector, "113", true);

        ResultSetWrapper rs = null;
        // The stock row id comes from "ID", which the render branch emits as a hidden field, and
        // falls back to "SUID" when ID is blank.
        String SUID = AppHelper.getStringParam(request, "ID");
        if (AppHelper.isBlank(SUID)) {
            SUID = AppHelper.getParam(request, "SUID");
        }
        String scriptName = AppHelper.getScriptName(request);

        String finalQuery = "";
        StringBuilder buffer = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
            // Saving needs both the AllowSellingPriceVariation setting equal to 1 and a non-empty
            // save2 value. If either is missing, nothing is saved, and the break also skips
            // appendReply, so the page body stays empty.
            case 5: //save
                if (ss.getSettingInt("AllowSellingPriceVariation") != 1
                        || AppHelper.isNotNullString(AppHelper.getRequestValue(request, "save2")) == false) {
                    break;
                }

                try {
                    // keeps the SQLException handler below valid for the compiler
                    if (false) {
                        throw new SQLException();
                    }
                    //construct query
                    String SQL = null;
                    String PID = AppHelper.getStringParam(request, "PID");
                    // The client serialises rows as ",name:rate,name:rate". trimChar is applied
                    // with ':' and then ',' before storage, so the separator at the start of the
                    // string is handled.
                    String PriceVariations = AppHelper.getParam(request, "PriceVariations");
                    PriceVariations = AppHelper.trimChar(PriceVariations, ':');
                    PriceVariations = AppHelper.trimChar(PriceVariations, ',');
                    // The filter map is consumed by DefaultReport.stockQuery. Here the stock id is
                    // escaped with escapeSqlValue before it goes in.
                    Map clausemap = new HashMap();
                    clausemap.put("StockID", escapeSqlValue(SUID));
                    // Without right 102, the existence check is limited to the user's default
                    // location. A stock held at another location then counts as not found, and no
                    // update runs.
                    if (ss.isAccessAllowed(102) == false) {
                        clausemap.put("LocationID", "" + ss.getLocationId()); //limit to the login account default location
                    }
                    // A missing row raises ConnectionException, whose message the generic catch
                    // below puts in the footer, so the UPDATE is never reached.
                    if (dbConnector.query("SELECT " + DefaultReport.stockQuery(clausemap)).next() == false) {
                        throw new ConnectionException("The Specified Stock Record Not Found");
                    }

                    // save2 is 1 by default and becomes 2 only through the "ALL Stock-Items"
                    // button. Option 2 with right 102 updates every stocks row that shares the
                    // product's PID. Without that right the case has no break, so it falls into
                    // case 1 and updates only the row with this ID.
                    switch (AppHelper.getIntOption(request, "save2")) {
                        case 2: {
                            if (ss.isAccessAllowed(102)) {

                                SQL = "UPDATE `stocks` SET  `PriceVariations` ='" + escapeSqlValue(PriceVariations) + "'"
                                        + " WHERE `PID` ='" + escapeSqlValue(PID) + "' ";
                                break;
                            }
                        }
                        case 1:
                        default:
                            SQL = "UPDATE `stocks` SET  `PriceVariations` ='" + escapeSqlValue(PriceVariations) + "'"
                                    + " WHERE `ID` ='" + escapeSqlValue(SUID) + "'  ";

                            break;
                    }

                    // SQL is always set by the switch above, because the default label covers
                    // every option value.
                    dbConnector.executeUpdate(SQL);

                    // Each word is passed separately to markTranslatable, and the stock id is
                    // appended untranslated.
                    AppHelper.logActivity(request, ss, dbConnector, AppHelper.markTranslatable(ss, "Edited") + " " + AppHelper.markTranslatable(ss, "selling") + " " + AppHelper.markTranslatable(ss, "price") + " " + AppHelper.markTranslatable(ss, "variations") + " " + AppHelper.markTranslatable(ss, "for") + " " + AppHelper.markTranslatable(ss, "stock") + " " + AppHelper.markTranslatable(ss, "with") + " ID:" + SUID);
                    ss.setHeaderBuffer(AppHelper.translate(ss, "selling price variations rate saved"));

                } catch (SQLException e) {
                    AppHelper.logSqlErrorNamed(dbConnector.getLastQuery(), e, ss, this.getServletInfo());
                } catch (Exception e) {
                    ss.setFooterBuffer(e.getMessage());
                }
                // Runs after the save whether it succeeded or failed, so the header or footer
                // message set above is written into the reply.
                AppHelper.appendReply(buffer, ss, null);
                break;
            case 1:
            case 2:
            case 3:
                break;
            default:

                // The hidden fields make the form post back here with rpMode 5, which selects the
                // save branch.
                AppHelper.writeHiddenFields(buffer, ss, scriptName, new String[]{
                    "rpMode", "5", "action", "StockPriceVariationEdit.jsp"});
                Map clausemap = new HashMap();
                // The filter is only set when an id was given. With a blank id, the query is
                // limited only by location, and the first row returned is the one shown.
                if (AppHelper.isNotBlank(SUID)) {
                    clausemap.put("StockID", SUID);
                }
                if (ss.isAccessAllowed(102) == false) {
                    clausemap.put("LocationID", "" + ss.getLocationId()); //limit to the login account default location
                }

                // Unlike the save branch, this builds its query with SUID passed to stockQuery
                // without escapeSqlValue.
                finalQuery = "SELECT " + DefaultReport.stockQuery(clausemap);
                rs = dbConnector.query(finalQuery);
                // No row means the footer shows a message and refreshRows runs before leaving.
                // Nothing else is appended to buffer, so the page shows only that message.
                if (rs.next() == false) {
                    ss.setFooterBuffer("The Specified Stock Record Not Found");
                    rs.refreshRows();
                    break;
                }
                 
                AppHelper.appendString(buffer, "       <table  class=\"table table-condensed table-striped\"   >");

                AppHelper.appendString(buffer, "<tr>"
                        + "<td>" + AppHelper.translate(ss, "Stock") + "-ID:</td>"
                        + "<td>" + AppHelper.escapeHtml(rs.getString("ID")) + "</td>"
                        + "</tr>");

                AppHelper.appendString(buffer, "<tr>"
                        + "<td>" + AppHelper.translate(ss, (ss.getSupplierLabel())) + ":</td>"
                        + "<td>" + AppHelper.escapeHtml(rs.getString("Supplier")) + "</td>"
                        + "</tr>");

                AppHelper.appendString(buffer, "<tr>"
                        + "<td>" + AppHelper.translate(ss, (ss.getProductLabel())) + "-ID:</td>"
                        + "<td>" + AppHelper.escapeHtml(rs.getString("PID")) + "</td>"
                        + "</tr>");

                AppHelper.appendString(buffer, "<tr>"
                        + "<td>" + AppHelper.translate(ss, (ss.getProductLabel())) + ":</td>"
                        + "<td>" + AppHelper.escapeHtml(rs.getString("Product")) + "</td>"
                        + "</tr>");

                // Stock quantity is rounded and shown with its measure as a suffix. Both prices
                // below use the currency symbol indexed by the row's Currency column and two
                // decimal places.
                AppHelper.appendString(buffer, "<tr>"
                        + "<td>" + AppHelper.translate(ss, "Units in stock") + ":</td>"
                        + "<td>" + AppHelper.formatAmountSuffix(rs.getRoundedDouble("UnitsInStock"), rs.getString("Measure")) + "</td>"
                        + "</tr>");

                AppHelper.appendString(buffer, "<tr>"
                        + "<td>" + AppHelper.translate(ss, "Unit cost price") + ":</td>"
                        + "<td>" + ss.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " " + AppHelper.formatNumber(rs.getRoundedDouble("UnitCostPrice"), 2) + "</td>"
                        + "</tr>");
                AppHelper.appendString(buffer, "<tr>"
                        + "<td>" + AppHelper.translate(ss, "Selling price") + ":</td>"
                        + "<td>" + ss.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " " + AppHelper.formatNumber(rs.getRoundedDouble("SellingPrice"), 2) + "</td>"
                        + "</tr>");
                
                AppHelper.appendString(buffer, "<tr>"
                        + "<td>" + AppHelper.translate(ss, (ss.getWareHouseLabel())) + ":</td>"
                        + "<td>" + AppHelper.escapeHtml(rs.getString("WareHouse")) + "</td>"
                        + "</tr>");

                AppHelper.appendString(buffer, "<tr>"
                        + "<td>" + AppHelper.translate(ss, (ss.getOfficeLocationLabel())) + ":</td>"
                        + "<td>" + AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td>"
                        + "</tr>");

                

                AppHelper.appendString(buffer, "</table>");
                
            // The whole variation editor, its hidden fields, the save buttons and the script are
            // emitted only when AllowSellingPriceVariation is 1. Otherwise the page shows only the
            // details table.
            if (ss.getSettingInt("AllowSellingPriceVariation") == 1) {
                //begin quantity prices
               
                final String PriceVariations = rs.getString("PriceVariations");
                // The table id is scriptName + "SalesItems". The script below finds rows by that
                // id and skips row 0, this header row.
                AppHelper.appendString(buffer, "<hr class=\"clear\" width=\"100%\" />"
                        + "<h3 class=\"underline\">" + AppHelper.translate(ss,"Add/Remove  Price Variation") + "</h3>"
                        + "<div  class=\"scrolldiv table-responsive\" >"
                        + "       <table  class=\"table table-condensed table-striped\"  id=\"" + scriptName
                        + "SalesItems\"  >"
                        + "       \t<tbody>"
                        + "<tr>"
                        + "<th>" + AppHelper.translate(ss, "S/N") + "</th>"
                        + "<th>" + AppHelper.translate(ss, "Name") + "</th>  "
                        + "<th>" + AppHelper.translate(ss, "Reduction( + - % )") + "</th>"
                        + "<th>" + AppHelper.translate(ss, "Selling Price") + "</th>"
                        + "<th></th>"
                        + "</tr>"
                );

                // The stored string holds comma-separated "name:rate" entries. A rate containing
                // '%' is a percentage of the selling price, and any other rate is an absolute
                // amount added to it.
                if (AppHelper.isNotBlank(PriceVariations)) {

                    String[] priceries = PriceVariations.split(",");
                    int len = AppHelper.arrayLength(priceries);
                    String[] items = null;
                    int i = 0;

                    int rowcounter = 0;

                    // rowcounter grows for every entry, including skipped ones, so row ids and
                    // serial numbers can have gaps until the client renumbers them. An entry
                    // without ':' gives a single item and is skipped, for example "bulk" inside
                    // "bulk,retail:5".
                    for (i = 0; i < len; i++) {
                        rowcounter++;
                        items = priceries[i].split(":");
                        if (items.length == 1) {
                            continue;
                        }

                        // Each row has six cells: serial number, name input, rate input after a
                        // span with the base price, computed price input, delete link, and a
                        // hidden cell holding the row counter. The script reads these cells by
                        // their index.
                        AppHelper.appendString(buffer, "<tr class=\"item\" "
                                + "id=\"" + scriptName + "item_" + (rowcounter) + "\">"
                                + "<td>" + (rowcounter) + "</td>"
                                + "<td><input class=\"inlineeditor2 \" value=\""
                                + AppHelper.escapeHtml(items[0]) + "\" "
                                + "maxlength=\"10\" "
                                + "onchange=\"pU.ps." + scriptName + ".calcTotal_Vat(true)\"  /></td>"
                                + "<td><span>" + AppHelper.formatMoney(rs.getRoundedDouble("SellingPrice")) + "</span><input class=\"inlineeditor2 \" value=\"" + AppHelper.escapeHtml(items[1])
                                + "\" onchange=\"pU.ps." + scriptName + ".editQtyPrice(this)\"  /></td>"
                                + "<td><input class=\"inlineeditor2  \" "
                                + "value=\"" + AppHelper.formatNumber(rs.getRoundedDouble("SellingPrice")
                                        + (items[1].contains("%")
                                        ? (rs.getRoundedDouble("SellingPrice") * AppHelper.parseDoubleSafe(items[1]))
                                        / 100
                                        : AppHelper.parseDoubleSafe(items[1])), ss.autoPriceDPlaces)
                                + "\" onchange=\"pU.ps." + scriptName + ".editQtyPrice2(this)\" /></td>"
                                + "<td><a title=\"Click to remove this item\" onclick=\"pU.ps." + scriptName + ".deletecartitem(" + rowcounter + ")\">"
                                + "<i class=\"taskicon red fa fa-times \"  /></a></td>"
                                + "<td class=\"hide\">" + rowcounter + "</td>"
                                + "</tr>"
                        );
                    }

                }

                //add footer and summing view of prices
                AppHelper.appendString(buffer, "</tbody></table></div>");

                // These hidden fields carry exactly what the save branch reads: ID, PID for the
                // whole-product update, the serialised PriceVariations, and save2 with 1 as its
                // default.
                AppHelper.appendString(buffer, 
                        "<input type=\"hidden\" name=\"ID\" value=\""
                        + AppHelper.escapeHtml(SUID) + "\" />"
                        + "<input type=\"hidden\" name=\"PID\" value=\""
                        + AppHelper.escapeHtml(rs.getString("PID")) + "\" />"
                        + "<input id=\"" + scriptName + "PriceVariations\" name=\"PriceVariations\" type=\"hidden\" "
                        + "value=\"" + AppHelper.escapeHtml(PriceVariations) + "\" />"
                        + "<input name=\"save2\" id=\"" + scriptName + "saveoption\" type=\"hidden\" value=\"1\" />"
                );
                // Both submit buttons target the regeditform form and set save2 before submitting.
                // The "ALL Stock-Items" button, which sets 2, is only rendered for users with
                // right 102.
                AppHelper.dataEntryFormFooter(buffer, ss, scriptName,
                        (ss.isAccessAllowed(102)
                                ? ("<input form=\"" + scriptName + "regeditform\" class=\"btn btn-default\" onclick=\"$$('" + scriptName
                                + "saveoption').value='2'\"  type=\"submit\" value=\""
                                + AppHelper.translate(ss, "Save  price-variations for ALL Stock-Items of this product") + "\" />")
                                : "")
                        + "<input form=\"" + scriptName + "regeditform\" class=\"btn btn-primary pull-right\" onclick=\"$$('" + scriptName
                        + "saveoption').value='1'\"  type=\"submit\" value=\""
                        + AppHelper.translate(ss, "Save  price-variations for only this Stock-Item") + "\" />"
                );

                // DefaultPrice is written from the raw SellingPrice column text, so the script
                // does its arithmetic on the stored price rather than the formatted display.
                AppHelper.appendString(buffer, "<script type=\"text/javascript\"> "
                        + "pU.ps." + scriptName + ".DefaultPrice=" + rs.getString("SellingPrice") + ";\n"
                        + " pU.ps." + scriptName + ".editQtyPrice=function(ele)\n"
                        + "{\n"
                        + "if(pU.ps." + scriptName + ".DefaultPrice<=0) return;\n"
                        + " var actrowc=$(ele).parent().parent().children('td');\n"
                        + " var name=$(actrowc[1]).children().eq(0).val().ATOZatoz_0to9();\n"
                        + " if(name=='') return;"
                        + " var rate=$(actrowc[2]).children().eq(1).val();\n"
                        + " var newprice= pU.ps." + scriptName + ".DefaultPrice"
                        + " +   (rate.indexOf('%')>-1?(filter2(rate)/100)*pU.ps." + scriptName + ".DefaultPrice :filter2(rate))"
                        + "  ;\n"
                        + " newprice=todecimal(newprice, " + ss.autoPriceDPlaces + ");\n"
                        + "  $(actrowc[3]).children().eq(0).val(newprice);\n"
                        + "\tpU.ps." + scriptName + ".calcTotal_Vat(true);\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".editQtyPrice2=function(ele)\n"
                        + "{\n"
                        + "if(pU.ps." + scriptName + ".DefaultPrice<=0) return;\n"
                        + " var actrowc=$(ele).parent().parent().children('td');\n"
                        + " var name=$(actrowc[1]).children().eq(0).val().ATOZatoz_0to9();\n"
                        + " if(name=='') return;"
                        + " var tprice=filter($(actrowc[3]).children().eq(0).val());\n"
                        + " var newrate= ((tprice-pU.ps." + scriptName + ".DefaultPrice)/pU.ps." + scriptName + ".DefaultPrice)*100;\n"
                        + " newrate=todecimal(newrate, 2);\n"
                        + "  $(actrowc[2]).children().eq(1).val(newrate+'%');\n"
                        + "\tpU.ps." + scriptName + ".calcTotal_Vat(true);\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".addcartrow=function(fromblur)\n"
                        + "{\n"
                        + "\tvar len= $(\"#" + scriptName + "SalesItems\").find(\"tr\").length;\n"
                        + "var textval='1';\n"
                        + "if(len>1) try{textval= 1*$(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(1).children().eq(0).val();}catch(exception){}\n"
                        + "if( textval!=0){"
                        + "\t\n"
                        + " var rowlen=0;"
                        + " try{rowlen=1*$(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"
                        + "  rowlen+=1;"
                        + "\t\n"
                        + "\t//construct object\n"
                        + " var cartitemid='" + scriptName + "item_'+rowlen;"
                        + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                        + " cartitem +='<td>'+len+'</td>';//S/N\n"
                        + " cartitem +='<td><input class=\"inlineeditor2 \" value=\"\" maxlength=\"10\" onchange=\"pU.ps." + scriptName + ".calcTotal_Vat(true)\"  /></td>';//Name\n"
                        + " cartitem +='<td class=\" \" ><span>'+pU.ps." + scriptName + ".DefaultPrice+'</span><input class=\"inlineeditor2 \" value=\"0\"  onchange=\"pU.ps." + scriptName + ".editQtyPrice(this)\" /></td>';//Rate\n"
                        + " cartitem +='<td><input class=\"inlineeditor2 \"   onchange=\"pU.ps." + scriptName + ".editQtyPrice2(this)\" /></td>';//New Price\n"
                        + " cartitem +='<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                        + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                        + " cartitem +='</tr>';\t\n"
                        + "\t//inject into table object\n"
                        + "\t$(\"#" + scriptName + "SalesItems\").append(cartitem);\n"
                        + "cartitem=null;  \n"
                        + " }\n"
                        + "\tpU.ps." + scriptName + ".sortcartitem();\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".calcTotal_Vat=function(fromblur)\n"
                        + "{\n"
                        + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=obj.length;\n"
                        + "\tvar i=1;"
                        + "     var Amount='';\n"
                        + "\tobj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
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
                        + "$$('" + scriptName + "PriceVariations').value=Amount;"
                        + "pU.ps." + scriptName + ".addcartrow(fromblur);\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".deletecartitem=function(ind)\n"
                        + "{\n"
                        + "\t//delete item from table \n"
                        + "\t$(\"#" + scriptName + "item_\"+ind).remove();\n"
                        + "\t\n"
                        + "\tpU.ps." + scriptName + ".calcTotal_Vat();\n"
                        + "\treturn false;\n"
                        + "\t\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".sortcartitem=function()\n"
                        + "{\n"
                        + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=obj.length;\n"
                        + "\tvar i=1;\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                        + "\t{\n"
                        + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                        + "\t}\n"
                        + "}\n"
                        + "pU.ps." + scriptName + ".calcTotal_Vat();\n"
                        + "\t\t\t\t  </script> \n"
                );
            }
                AppHelper.appendString(buffer, "</div>");
                // The result set is refreshed once rendering is done. The early not-found exit
                // above does the same before its break.
                rs.refreshRows();
                break;
        }

        // Called for every mode, so modes 1 to 3 and a refused save still produce a page with this
        // title around whatever buffer holds.
        AppHelper.writeOutput(request, response, dbConnector, ss, AppHelper.translate(ss, "Stock Specific  Price Variations"), buffer, rpMode);
    }

    // The save branch passes this tag to logSqlErrorNamed to label SQL errors.
    @Override
    public String getServletInfo() {
        return "Prod_View";
    }

    // Prepares a value for a single-quoted SQL literal by doubling backslashes and then doubling
    // single quotes, so "it's" becomes "it''s". String.valueOf turns a null into the text "null".
    private static String escapeSqlValue(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

}
