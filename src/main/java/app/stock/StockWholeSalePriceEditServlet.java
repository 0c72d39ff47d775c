/*
 * Shows one stock record and lets the user edit its whole-sale price switching rates. Each rate is
 * a minimum quantity paired with a reduction taken off the selling price. Any rpMode other than 1
 * to 5 renders the record and an editable rate table. The table's inline script keeps a hidden
 * SDiscount field in step with the rows. Submitting posts back with rpMode 5 and save2 set, and
 * the save branch writes SDiscount to the stocks table, either for this row or for every row
 * sharing its PID. Both branches limit the stock to the session's location unless access right 102
 * is granted.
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
 * Both URL patterns reach this servlet, so the form rendered below, which posts to
 * StockPriceWSaleEdit.jsp with rpMode 5, comes back here to be saved.
 */
@WebServlet(name = "StockPriceWSaleEdit", urlPatterns = {"/StockPriceWSaleEdit", "/StockPriceWSaleEdit.jsp"})
public class StockWholeSalePriceEditServlet extends BaseServlet {

    @Override
    public String getServletInfo() {
        // The same label is passed to logServletSqlError when a save fails with an SQLException.
        return "Prod_View";
    }

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector sdb, SessionSettings session) {
        // The session and module "113" access are checked before any request parameter is read or
        // any query runs.
        AppHelper.checkSession(request, response, session, sdb);
        AppHelper.checkModuleAccess(request, session, sdb, "113", true);
        // The stock row ID comes from the ID parameter, or from SUID when ID is empty. It is
        // echoed into a hidden ID field so that a save request carries it back.
        String ID = AppHelper.getRequestString(request, "ID");
        if (AppHelper.isEmptyString(ID)) {
            ID = AppHelper.getRequestParamValue(request, "SUID");
        }
        String ScriptName = AppHelper.getScriptName(request);
        String Amount = "";
        StringBuilder sbuilder = new StringBuilder();
        // rpMode picks the branch: 1 to 3 add nothing to the body, 4 and 5 save, and any other
        // value renders the edit form.
        int rpMode = AppHelper.getRequestInt(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // Saving needs switching enabled for the session and a non-empty save2 field.
                // Otherwise rpMode 4 or 5 produces an empty body, since appendReply is inside this
                // block.
                if (session.getAllowWholeSalePriceSwitching() == 1
                        && (AppHelper.isNotEmptyString(AppHelper.getRequestValue(request, "save2")))) {
                    String sql;
                    String ProductID;
                    try {
                        ProductID = AppHelper.getRequestString(request, "PID");
                        // SDiscount carries the list built by the page script's calcTotal_Vat, a
                        // comma-led sequence such as ",10:5,20:10%": from 10 units take 5 off,
                        // from 20 units take 10% off.
                        Amount = AppHelper.getRequestParamValue(request, "SDiscount");
                        Amount = AppHelper.removeChar(Amount, ':');
                        Amount = AppHelper.removeChar(Amount, ',');
                        // Without right 102 the user may only save stock at their own location, so
                        // the record is looked up with the location filter first. A miss throws
                        // ConnectionException; the catch shows its message in the footer and no
                        // update runs. The StockID filter is added only when ID is non-blank.
                        if (!session.isAccessAllowed(102)) {
                            Map<String, String> filterparams = new HashMap<>();
                            if (AppHelper.isNotBlankString(ID)) {
                                filterparams.put("StockID", ID);
                            }
                            filterparams.put("LocationID", "" + session.getLocationId());
                            ResultSetWrapper rs = sdb.query("SELECT " + DefaultReport.stockQuery(filterparams));
                            boolean found = rs.next();
                            rs.refreshRows();
                            if (!found) {
                                throw new ConnectionException("The Specified Stock Record Not Found");
                            }
                        }
                        // save2 is 1 or 2, depending on which submit button wrote the hidden
                        // saveoption field.
                        switch (AppHelper.getRequestIntValue(request, "save2")) {
                            // Mode 2 updates every stocks row with the posted PID, but only for
                            // users with right 102. Without that right there is no break, so
                            // control falls through to default and only the row matching ID is
                            // updated. Any other save2 value also takes the default.
                            case 2:
                                if (session.isAccessAllowed(102)) {
                                    sql = "UPDATE `stocks`"
                                            + " SET  `SDiscount` ='" + escapeSql(Amount) + "'"
                                            + " WHERE `PID` ='" + escapeSql(ProductID) + "' ";
                                    break;
                                }
                            default:
                                sql = "UPDATE `stocks`"
                                        + " SET  `SDiscount` ='" + escapeSql(Amount) + "'"
                                        + " WHERE `ID` ='" + escapeSql(ID) + "'  ";

                        }
                        // Values reach the SQL text through escapeSql rather than as bound
                        // parameters.
                        sdb.executeUpdate(sql);
                        // The log entry names ID even when mode 2 changed every row of the
                        // product.
                        AppHelper.logActivity(request, session, sdb, AppHelper.translateWord(session, "Edited") + " " + AppHelper.translateWord(session, "whole sale") + " " + AppHelper.translateWord(session, "price") + " " + AppHelper.translateWord(session, "switching") + " " + AppHelper.translateWord(session, "rate") + " " + AppHelper.translateWord(session, "for") + " " + AppHelper.translateWord(session, "stock") + " " + AppHelper.translateWord(session, "with") + " ID:" + ID);
                        session.setHeaderBuffer(AppHelper.translateString(session, "Whole sale price switching rate saved"));
                    } catch (Exception ex) {
                        // An SQLException is logged together with the last query text. Any other
                        // failure, including the not-found check, goes to the footer buffer. In
                        // both cases the success header is never set.
                        if (ex instanceof SQLException) {
                            AppHelper.logServletSqlError(sdb.getLastQuery(), (SQLException) ex, session, getServletInfo());
                        } else {
                            session.setFooterBuffer(ex.getMessage());
                        }
                    }
                    // The reply is appended whether or not the save succeeded, so the header or
                    // footer message reaches the client.
                    AppHelper.appendReply(sbuilder, session, null);
                }
                break;
            default:
                // The form posts back with rpMode 5, so submitting always lands in the save
                // branch.
                AppHelper.appendFormParams(sbuilder, session, ScriptName, new String[]{"rpMode", "5", "action", "StockPriceWSaleEdit.jsp"});
                Map<String, String> filterparams = new HashMap<>();
                if (AppHelper.isNotBlankString(ID)) {
                    filterparams.put("StockID", ID);
                }
                // Users with right 102 can open any stock by ID; others only stock at the
                // session's location.
                if (!session.isAccessAllowed(102)) {
                    filterparams.put("LocationID", "" + session.getLocationId());
                }

                ResultSetWrapper rs = sdb.query("SELECT " + DefaultReport.stockQuery(filterparams));
                // On a miss the footer gets the message, and the break skips the details table,
                // the rate editor and the closing div. Only the form parameters are output.
                if (!rs.next()) {
                    session.setFooterBuffer("The Specified Stock Record Not Found");
                    rs.refreshRows();
                    break;
                }

                // Free-text columns (supplier, product, warehouse, office location) are
                // HTML-escaped; IDs and numbers are written as returned.
                AppHelper.appendString(sbuilder, "       <table  class=\"table table-condensed table-striped\"   >");
                AppHelper.appendString(sbuilder, "<tr><td>" + AppHelper.translateString(session, "Stock") + "-ID:</td><td>" + rs.getString("ID") + "</td></tr>");
                AppHelper.appendString(sbuilder, "<tr><td>" + AppHelper.translateString(session, session.getSupplierLabel()) + ":</td><td>" + AppHelper.escapeHtml(rs.getString("Supplier")) + "</td></tr>");
                AppHelper.appendString(sbuilder, "<tr><td>" + AppHelper.translateString(session, session.getProductLabel()) + "-ID:</td><td>" + rs.getString("PID") + "</td></tr>");
                AppHelper.appendString(sbuilder, "<tr><td>" + AppHelper.translateString(session, session.getProductLabel()) + ":</td><td>" + AppHelper.escapeHtml(rs.getString("Product")) + "</td></tr>");
                AppHelper.appendString(sbuilder, "<tr><td>" + AppHelper.translateString(session, "Units in stock") + ":</td><td>" + AppHelper.formatQuantityUnit(rs.getRoundedDouble("UnitsInStock"), rs.getString("Measure")) + "</td></tr>");
                AppHelper.appendString(sbuilder, "<tr><td>" + AppHelper.translateString(session, "Unit cost price") + ":</td><td>" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " " + AppHelper.formatAmountDigits(rs.getRoundedDouble("UnitCostPrice"), 2) + "</td></tr>");
                AppHelper.appendString(sbuilder, "<tr><td>" + AppHelper.translateString(session, "Selling price") + ":</td><td>" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " " + AppHelper.formatAmountDigits(rs.getRoundedDouble("SellingPrice"), 2) + "</td></tr>");
                AppHelper.appendString(sbuilder, "<tr><td>" + AppHelper.translateString(session, session.getWareHouseLabel()) + ":</td><td>" + AppHelper.escapeHtml(rs.getString("WareHouse")) + "</td></tr>");
                AppHelper.appendString(sbuilder, "<tr><td>" + AppHelper.translateString(session, session.getOfficeLocationLabel()) + ":</td><td>" + AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td></tr>");
                AppHelper.appendString(sbuilder, "</table>");

                if (session.getAllowWholeSalePriceSwitching() == 1) {
                    // The stored SDiscount string seeds both the rows drawn below and the hidden
                    // SDiscount field.
                    Amount = rs.getString("SDiscount");
                    AppHelper.appendString(sbuilder, "<hr class=\"clear\" width=\"100%\" /><h3 class=\"underline\">" + AppHelper.translateString(session, "Add/Remove  Whole Sale Price Switching Rates") + "</h3>"
                            + "<p class='notice center'>" + AppHelper.translateString(session, "Please ensure that the minimum quantities are entered in ascending order") + "</p>  "
                            + "<div  class=\"scrolldiv table-responsive\" >"
                            + "       <table  class=\"table table-condensed table-striped\"  id=\"" + ScriptName + "SalesItems\"  >"
                            + "       \t<tbody>"
                            + "<tr>"
                            + "<th>" + AppHelper.translateString(session, "S/N") + "</th>"
                            + "<th>" + AppHelper.translateString(session, "Minimum Quantity") + "</th>  "
                            + "<th>" + AppHelper.translateString(session, "Reduction( Amount or % )") + "</th>"
                            + "<th>" + AppHelper.translateString(session, "Selling Price") + "</th>"
                            + "<th></th>"
                            + "</tr>");

                    // inc counts every comma-separated piece, skipped ones included. A string
                    // starting with a comma therefore gives the first real row id 2. Ids stay
                    // distinct, which deletecartitem relies on to remove the right row.
                    int inc = 0;
                    if (AppHelper.isNotBlankString(Amount)) {
                        String[] amnt = Amount.split(",");
                        int len = AppHelper.countItems(amnt);
                        for (int x = 0; x < len; x++) {
                            inc += 1;
                            String[] tt = amnt[x].split(":");
                            // Pieces without a colon are skipped, such as the empty piece before
                            // the leading comma, because "".split(":") yields one element.
                            if (tt.length != 1) {
                                // Each row shows the minimum quantity, the reduction and the
                                // resulting price. With SellingPrice 100, piece "20:10%" gives 100
                                // - 100*10/100 = 90 and "10:5" gives 100 - 5 = 95, formatted to
                                // session.autoPriceDPlaces. This matches what editQtyPrice
                                // computes in the browser. The hidden last cell holds inc for
                                // addcartrow.
                                AppHelper.appendString(sbuilder, "<tr class=\"item\" id=\"" + ScriptName + "item_" + inc + "\">"
                                        + "<td>" + inc + "</td>"
                                        + "<td><input class=\"inlineeditor2 \" value=\"" + AppHelper.escapeValue(tt[0]) + "\" onchange=\"pU.ps." + ScriptName + ".calcTotal_Vat(true)\" errmsg=\"Enter the Minimum Qty\" /></td>"
                                        + "<td><span>" + AppHelper.formatAmountPlain(rs.getRoundedDouble("SellingPrice")) + " - </span><input class=\"inlineeditor2 \" value=\"" + AppHelper.escapeValue(tt[1]) + "\" onchange=\"pU.ps." + ScriptName + ".editQtyPrice(this)\" errmsg=\"Enter the Reduction Rate\" /></td>"
                                        + "<td><input class=\"inlineeditor2  \" value=\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("SellingPrice") - ((tt[1].contains("%")) ? ((rs.getRoundedDouble("SellingPrice") * AppHelper.parseAmount(tt[1])) / 100) : (AppHelper.parseDoubleValue(tt[1]))), session.autoPriceDPlaces) + "\" onchange=\"pU.ps." + ScriptName + ".editQtyPrice2(this)\"  /></td>"
                                        + "<td><a title=\"Click to remove this item\" onclick=\"pU.ps." + ScriptName + ".deletecartitem(" + inc + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                                        + "<td class=\"hide\">" + inc + "</td>"
                                        + "</tr>");

                            }
                        }
                    }
                    AppHelper.appendString(sbuilder, "</tbody></table></div>");
                    // save2 defaults to 1, and each submit button overwrites it through saveoption
                    // before posting. ID and PID let the save branch target one row or all rows of
                    // the product.
                    AppHelper.appendString(sbuilder, "<input type=\"hidden\" name=\"ID\" value=\"" + ID + "\" />"
                            + "<input type=\"hidden\" name=\"PID\" value=\"" + rs.getString("PID") + "\" />"
                            + "<input id=\"" + ScriptName + "SDiscount\" name=\"SDiscount\" type=\"hidden\" value=\"" + AppHelper.escapeValue(Amount) + "\" />"
                            + "<input name=\"save2\" id=\"" + ScriptName + "saveoption\" type=\"hidden\" value=\"1\" />");
                    // The all-items button, which sets save2 to 2, appears only with right 102;
                    // the single-item button, which sets 1, is always shown.
                    AppHelper.appendSaveButtons(sbuilder, session, ScriptName,
                            ((session.isAccessAllowed(102)) ? "<input form=\"" + ScriptName + "regeditform\" class=\"btn btn-default\" onclick=\"$$('" + ScriptName + "saveoption').value='2'\"  type=\"submit\" value=\"" + AppHelper.translateString(session, "Save  rates for ALL Stock-Items of this product") + "\" />" : "")
                            + "<input form=\"" + ScriptName + "regeditform\" class=\"btn btn-primary pull-right\" onclick=\"$$('" + ScriptName + "saveoption').value='1'\"  type=\"submit\" value=\"" + AppHelper.translateString(session, "Save  rates for only this Stock-Item") + "\" />"
                    );

                    // DefaultPrice is the raw SellingPrice. editQtyPrice turns an edited reduction
                    // into a price (100 with "10%" gives 90). editQtyPrice2 does the reverse: it
                    // caps the price at DefaultPrice, so the rate is never negative, and it stops
                    // when the minimum quantity is 0. Both stop when DefaultPrice is 0 or less.
                    // calcTotal_Vat rebuilds SDiscount from rows with a non-zero quantity, then
                    // addcartrow appends a blank row when the last row's quantity is set. This
                    // keeps one empty row for input, numbered from the last row's hidden counter
                    // plus one. The final call runs it once on load.
                    AppHelper.appendString(sbuilder, "<script type=\"text/javascript\"> pU.ps." + ScriptName + ".DefaultPrice=" + rs.getString("SellingPrice") + ";\n"
                            + " pU.ps." + ScriptName + ".editQtyPrice=function(ele)\n"
                            + "{\n"
                            + "if(pU.ps." + ScriptName + ".DefaultPrice<=0) return;\n"
                            + " var actrowc=$(ele).parent().parent().children('td');\n"
                            + " var tqty1=1*filter($(actrowc[1]).children().eq(0).val());\n"
                            + " var rate=$(actrowc[2]).children().eq(1).val();\n"
                            + " var newprice= pU.ps." + ScriptName + ".DefaultPrice -   (rate.indexOf('%')>-1?(filter(rate)/100)*pU.ps." + ScriptName + ".DefaultPrice :filter(rate))  ;\n"
                            + " newprice=todecimal(newprice, " + session.autoPriceDPlaces + ");\n"
                            + "  $(actrowc[3]).children().eq(0).val(newprice);\n"
                            + "\tpU.ps." + ScriptName + ".calcTotal_Vat(true);\n"
                            + "};\n"
                            + " pU.ps." + ScriptName + ".editQtyPrice2=function(ele)\n"
                            + "{\n"
                            + "if(pU.ps." + ScriptName + ".DefaultPrice<=0) return;\n"
                            + " var actrowc=$(ele).parent().parent().children('td');\n"
                            + " var tqty1=1*filter($(actrowc[1]).children().eq(0).val());\n"
                            + " if(tqty1==0) return;"
                            + " var tprice=filter($(actrowc[3]).children().eq(0).val());\n"
                            + " if(tprice>pU.ps." + ScriptName + ".DefaultPrice) tprice=pU.ps." + ScriptName + ".DefaultPrice;\n"
                            + " var newrate= pU.ps." + ScriptName + ".DefaultPrice-tprice;\n"
                            + " newrate=todecimal(newrate, 2);\n"
                            + "  $(actrowc[2]).children().eq(1).val(newrate);\n"
                            + "\tpU.ps." + ScriptName + ".calcTotal_Vat(true);\n"
                            + "};\n"
                            + " pU.ps." + ScriptName + ".addcartrow=function(fromblur)\n"
                            + "{\n"
                            + "\tvar len= $(\"#" + ScriptName + "SalesItems\").find(\"tr\").length;\n"
                            + "var textval='1';\n"
                            + "if(len>1) try{textval= 1*$(\"#" + ScriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(1).children().eq(0).val();}catch(exception){}\n"
                            + "if( textval!=0){"
                            + "\t\n"
                            + " var rowlen=0;"
                            + " try{rowlen=1*$(\"#" + ScriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"
                            + "  rowlen+=1;"
                            + "\t\n"
                            + "\t//construct object\n"
                            + " var cartitemid='" + ScriptName + "item_'+rowlen;"
                            + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                            + " cartitem +='<td>'+len+'</td>';//S/N\n"
                            + " cartitem +='<td><input class=\"inlineeditor2 \" value=\"\" onchange=\"pU.ps." + ScriptName + ".calcTotal_Vat(true)\"  /></td>';//Minimum Qty\n"
                            + " cartitem +='<td class=\" \" ><span>'+pU.ps." + ScriptName + ".DefaultPrice+' - </span><input class=\"inlineeditor2 \" value=\"0\"  onchange=\"pU.ps." + ScriptName + ".editQtyPrice(this)\" errmsg=\"Enter the reduction rate\"/></td>';//Rate\n"
                            + " cartitem +='<td><input class=\"inlineeditor2 \"   onchange=\"pU.ps." + ScriptName + ".editQtyPrice2(this)\" errmsg=\"Enter the New Price\"  /></td>';//New Price\n"
                            + " cartitem +='<td><a  onclick=\"pU.ps." + ScriptName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                            + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                            + " cartitem +='</tr>';\t\n"
                            + "\t//inject into table object\n"
                            + "\t$(\"#" + ScriptName + "SalesItems\").append(cartitem);\n"
                            + "cartitem=null;  \n"
                            + " }\n"
                            + "\tpU.ps." + ScriptName + ".sortcartitem();\n"
                            + "}\n"
                            + " pU.ps." + ScriptName + ".calcTotal_Vat=function(fromblur)\n"
                            + "{\n"
                            + "\tvar obj= $(\"#" + ScriptName + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=obj.length;\n"
                            + "\tvar i=1;"
                            + "     var Amount='';\n"
                            + "\tobj= $(\"#" + ScriptName + "SalesItems\").find(\"tr\")\n"
                            + "\tlen=obj.length;\n"
                            + "\ti=1;"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "\t{\n"
                            + " var chil=$(obj[i]).children();\n"
                            + "   var valo=$(chil[1]).children().eq(0).val();\n"
                            + "   var valo2=$(chil[2]).children().eq(1).val();\n"
                            + "     valo=filter(valo);\n "
                            + "     valo2=filter3(valo2);\n "
                            + "\t\tif(valo!=0) Amount+=','+valo+':'+valo2;\n"
                            + "\t}\n"
                            + "$$('" + ScriptName + "SDiscount').value=Amount;"
                            + "pU.ps." + ScriptName + ".addcartrow(fromblur);\n"
                            + "}\n"
                            + " pU.ps." + ScriptName + ".deletecartitem=function(ind)\n"
                            + "{\n"
                            + "\t//delete item from table \n"
                            + "\t$(\"#" + ScriptName + "item_\"+ind).remove();\n"
                            + "\t\n"
                            + "\tpU.ps." + ScriptName + ".calcTotal_Vat();\n"
                            + "\treturn false;\n"
                            + "\t\n"
                            + "}\n"
                            + " pU.ps." + ScriptName + ".sortcartitem=function()\n"
                            + "{\n"
                            + "\tvar obj= $(\"#" + ScriptName + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=obj.length;\n"
                            + "\tvar i=1;\n"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "\t{\n"
                            + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                            + "\t}\n"
                            + "}\n"
                            + "pU.ps." + ScriptName + ".calcTotal_Vat();\n"
                            + "\t\t\t\t  </script> \n");
                }
                // Only the found path reaches this closing div.
                AppHelper.appendString(sbuilder, "</div>");
                rs.refreshRows();
                break;
        }

        // Every rpMode branch, including 1 to 3 with an empty body, ends in this single output
        // call with the page title.
        AppHelper.writeOutput(request, response, sdb, session, AppHelper.translateString(session, "Stock Specific Whole-Sale Price Rates"), sbuilder, rpMode);
    }

    // Escapes backslashes and single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        // "O'Neil" becomes "O''Neil" and a\b becomes a\\b. A null value returns null, which the
        // concatenation above writes as the text null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
