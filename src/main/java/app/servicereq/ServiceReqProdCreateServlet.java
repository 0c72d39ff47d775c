/*
 * Serves the page that shows, creates and updates one service's product requirements: a base
 * quantity plus a list of product IDs, each with a quantity. Any rpMode other than 1 to 5 renders
 * a form. The form has a service field, a base-quantity field, a cart table prefilled from any
 * stored servicerequirementsprod row for the given service, and browser script that builds and
 * checks the cart. Modes 4 and 5 parse the posted ItemsData into comma lists and insert or update
 * them keyed on ServiceID. Both branches fill the same buffer, which writeOutput sends at the end,
 * and the save branch reports through the session's header and footer buffers.
 */
package app.servicereq;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Both URL patterns map here, so the form's action "ServiceReqProd_Create.jsp" posts back into
 * this servlet.
 */
@WebServlet(name = "ServiceReqProd_Create", urlPatterns = { "/ServiceReqProd_Create", "/ServiceReqProd_Create.jsp" })
public class ServiceReqProdCreateServlet extends BaseServlet {

    @Override
    public String getServletInfo() {
        // The same name is passed to logSqlFailure in the save branch to label where an SQL
        // failure came from.
        return "ServiceReqProd_Create";
    }

    // Builds the whole response body in buf, whichever mode runs, and hands it with the mode to
    // writeOutput in one final call.
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector dba, SessionSettings ss) {

        // The session is checked before the module check and before any query runs.
        AppHelper.checkSession(req, resp, ss, dba);
        // Module
        int mN = 263;
        // The string "263" passed here must stay equal to mN, because later gates call
        // ss.isAccessAllowed(mN) with the int form.
        AppHelper.checkModuleAccess(req, ss, dba, "263", true);

        // Every element id and every browser function below is prefixed with this value, for
        // example pU.ps.<context>.Validate and <context>SalesItems. The script's lookups only work
        // while the Java-written ids and the script use the same prefix.
        String pU_context = AppHelper.getScriptName(req);

        String loadpage = "";
        StringBuilder buf = new StringBuilder();

        // Values 1, 2 and 3 leave buf empty, 4 and 5 save, and every other value renders the form.
        int mode = AppHelper.readIntParam(req, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3:
                break;
            default: {
                if (ss.isAccessAllowed(mN)) {
                    // The hidden rpMode of 4 is what sends a submitted form into the save branch.
                    // The onpostformreset and validator entries name the resetform and Validate
                    // functions written in the script below, so renaming either needs both places
                    // changed.
                    AppHelper.writeFormHidden(buf, ss, pU_context, new String[] { "rpMode", "4", "onpostformreset",
                            "pU.ps." + pU_context + ".resetform", "action", "ServiceReqProd_Create.jsp", "validator",
                            "pU.ps." + pU_context + ".Validate" });
                }
                // check for ServiceID
                String ServiceID = "";
                String ServiceName = "";
                // A ServiceID in the request fixes the service as an id field plus a read-only
                // name. Without one, a picker is shown instead, and its element gets the same
                // pU_context+"ServiceID" id.
                if (AppHelper.hasValue(AppHelper.getRequestText(req, "ServiceID"))) {
                    ServiceID = AppHelper.getParamString(req, "ServiceID");
                    // The ID is escaped by sqlText before it goes into the quoted literal, and the
                    // name is read from the first row returned.
                    ResultSetWrapper rs = dba.query("select `Name` from `services` where `ID`='" + sqlText(ServiceID) + "'");
                    rs.next();
                    ServiceName = rs.getString("Name");
                    // Its element id pU_context+"ServiceID" is the one updatecart reads, through
                    // $$$, to refuse cart changes while no service is chosen.
                    AppHelper.writeIdField(buf, ss, "ServiceID", ServiceID,
                            AppHelper.translateText(ss, ss.getServiceLabel()) + "-ID", pU_context + "ServiceID");
                    AppHelper.writeReadOnlyField(buf, ss, "", ServiceName,
                            AppHelper.translateText(ss, ss.getServiceLabel()) + " Name");

                } else {
                    String notinScript = "";
                    // The picker is given the same element id as the fixed field, so the script
                    // reads the service the same way in both cases.
                    AppHelper.writeServicePickerGroup(buf, ss, "servicepicker", "ServiceID", ServiceID,
                            AppHelper.translateText(ss, ss.getServiceLabel()) + "-ID", true, true, notinScript,
                            new String[] { "id", pU_context + "ServiceID" });
                }
                // Defaults to "1" when the request carries no BaseQty. This only fills the field;
                // the save branch checks the value again.
                String BaseQty = "1";
                if (AppHelper.hasValue(AppHelper.getRequestText(req, "BaseQty"))) {
                    BaseQty = AppHelper.getParamString(req, "BaseQty") + "";
                }
                AppHelper.writeTextField(buf, ss, "BaseQty", BaseQty,
                        AppHelper.translateText(ss, "Base  Quantity"), pU_context + "BaseQty", true);
                // Both hidden inputs start empty. Validate fills Items with the row count and
                // ItemsData with the cart contents just before submit, and the save branch parses
                // ItemsData.
                AppHelper.writeHiddenInput(buf, ss, "Items", "", new String[] { "id", pU_context + "Items" });
                AppHelper.writeHiddenInput(buf, ss, "ItemsData", "", new String[] { "id", pU_context + "ItemsData" });

                // PIDS holds one key per product already in the cart, written as "_" followed by
                // the product ID. updatecart consults it to reject a duplicate, and resetform
                // empties it.
                AppHelper.appendHtml(buf, " <script> pU.ps." + pU_context + ".PIDS={};\n</script>"); // create object to keep each
                                                                                                     // PID in the cart

                // display table Header
                AppHelper.appendHtml(buf,
                        "     \n<hr class=\"clear\" width=\"100%\" />"
                                + "<div  class=\"scrolldiv table-responsive \">       <table  class=\"table table-condensed table-striped\"  id=\""
                                + pU_context + "SalesItems\"  >"
                                + "       \t<tbody>" + "<tr>" + "<th>" + AppHelper.translateText(ss, "S/N")
                                + "</th>" + "<th>"
                                + AppHelper.translateText(ss, ss.getProductLabel()) + "</th>" + "<th>"
                                + AppHelper.translateText(ss, "Qty")
                                + "</th>" + "<th>" + AppHelper.translateText(ss, "Unit Measure") + "</th>" +
                                "<th></th>" +
                                "</tr>");
                // Stored requirements are prefilled only when a service is known. Otherwise the
                // table holds just its header until the script adds a blank row.
                if (AppHelper.hasValue(ServiceID)) {

                    ResultSetWrapper rs = dba.query(
                            "select * from `servicerequirementsprod` where `ServiceID`= '" + sqlText(ServiceID) + "' ");
                    if (rs.next()) {

                        // PIDs and PQtys are parallel comma lists, for example PIDs "12,40" with
                        // PQtys "2.0,0.5".
                        String PIDs = rs.getString("PIDs");
                        String PQtys = rs.getString("PQtys");
                        final String delimiter = ",";
                        String[] pids = AppHelper.splitOn(delimiter, PIDs);
                        String[] quantites_ = AppHelper.splitOn(delimiter, PQtys);
                        // us numbers the rendered rows from 1, matching the browser's S/N
                        // numbering, which also starts at 1 after the header row.
                        int us = 0;
                        // The loop is bounded by the ID count, and quantities are read at the same
                        // index. Each position in PIDs pairs with the same position in PQtys.
                        int len = AppHelper.countItems(pids);
                        Map<String, String> PID_QTY = new HashMap<String, String>();
                        StringBuilder idList = new StringBuilder();
                        for (int y = 0; y < len; y++) {
                            // With the example lists this gives PID_QTY {12=2.0, 40=0.5} and
                            // idList "'12','40'". A repeated ID keeps the quantity of its last
                            // occurrence.
                            PID_QTY.put(pids[y], quantites_[y]);
                            if (y > 0) {
                                idList.append(",");
                            }
                            idList.append("'").append(sqlText(pids[y])).append("'");
                        }

                        // Rows come back in the database's order, not list order. An ID with no
                        // products row produces no table row.
                        rs = dba.query("select * from `products` where `ID` in (" + idList + ")");
                        while (rs.next()) {
                            us++;
                            // Each row registers its product in PIDS and takes its quantity from
                            // PID_QTY. Column order is S/N, name cell, qty input, measure, delete
                            // link, hidden product ID, hidden row counter. The script reads
                            // columns 2, 5 and 6 by index, so this layout and addcartrow's must
                            // stay identical.
                            AppHelper.appendHtml(buf, "<script> pU.ps." + pU_context + ".PIDS['_" + rs.getString("ID")
                                    + "']=1;</script>" +
                                    "<tr class=\"item\" id=" + ("\"" + pU_context + "item_" + String.valueOf(us) + "\"")
                                    + ">" + "<td>" + String.valueOf(us) + "</td>"
                                    + "<td class=\"link \"  onclick=\"pU.ps." + pU_context
                                    + ".showItemSelector(this)\"> <input class=\"hidden-accessible\"  popupcallback=\"pU.ps."
                                    + pU_context + ".updatecart\"/>"
                                    + "<span>" + AppHelper.escapeHtml(rs.getString("Name")) + "</span></td>" +
                                    "<td class=\" \" ><input class=\"inlineeditor2 numeric\" value=\""
                                    + PID_QTY.get(rs.getString("ID")) + "\"  errmsg=\"Enter the Qty\"/></td>"
                                    + "<td>"
                                    + (AppHelper.hasValue(rs.getString("Measure")) ? " " + AppHelper.escapeHtml(rs.getString("Measure")) : "")
                                    + "</td>"
                                    + "<td><a  onclick=\"pU.ps."
                                    + pU_context + ".deletecartitem(" + String.valueOf(us)
                                    + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                                    + "<td class=\"hide\">"
                                    + rs.getString("ID") + "</td>" + "<td class=\"hide\">" + String.valueOf(us)
                                    + "</td>"
                                    + "</tr>\t" + "\n");

                        }

                    }

                }
                // Closes the table, whether or not any rows were prefilled.
                AppHelper.appendHtml(buf, "</tbody></table></div>");

                // script
                if (ss.isAccessAllowed(mN)) {
                    // addcartrow appends a blank row only when the last row's hidden product cell
                    // is filled, or when only the header exists. Its id number is the last row's
                    // hidden counter plus one: after rows 1 to 3 with row 2 deleted, the new row
                    // is item_4. Ids therefore stay unique, while sortcartitem renumbers the
                    // visible S/N. When the product picker returns a choice, updatecart fills the
                    // active row, adds the product to PIDS, then calcTotal_Vat calls addcartrow.
                    // The script's last statement adds the first blank row.
                    AppHelper.appendHtml(buf, "\n<script type=\"text/javascript\">");
                    String alternatResulSelection = "";
                    // Validate skips the header and any row whose product cell is empty. It writes
                    // ItemsData as alternating ID and quantity lines, so products 12 (qty 2) and
                    // 40 (qty 0.5) give "12\n2\n40\n0.5". Items gets the row count minus the
                    // header. An empty cart stops the submit with an alert, and a confirm showing
                    // the picked service's description must be accepted.
                    AppHelper.appendHtml(buf,
                            "if(!pU[\"productpicker\"])        {        pU.create_productpicker();\n        }pU.ps."
                                    + pU_context
                                    + ".activerow=null;\n" + " pU.ps." + pU_context + ".Validate=function()\n"
                                    + "{\n" +
                                    "\t" +
                                    "\n" + "\tvar items=  $(\"#" + pU_context
                                    + "SalesItems\").find(\"tr\")\n"
                                    + "\tvar len=items.length;\n" + "\tvar itemsdata=\"\";\n" +
                                    "\tvar i=1;\n" +
                                    "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n" +
                                    "\t{\n" +
                                    "\t\tvar sitem=$(items[i]).children();\n" +
                                    "      if(sitem[5].innerHTML=='') continue;\n" +
                                    "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n" +
                                    "\t\titemsdata+=\"\" + sitem[5].innerHTML+\"\\n\";\n" +
                                    "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val() +\"\";\n" +
                                    "\t}\n" +
                                    "$$('" + pU_context + "Items').value=(len-1);"
                                    + "$$('" + pU_context
                                    + "ItemsData').value=itemsdata;"
                                    + "if(itemsdata=='') {alert('"
                                    + AppHelper.translateText(ss, "the cart is empty")
                                    + "'); return false;}"
                                    + " var itemdesc=  $('#" + pU_context
                                    + "regeditform').find('.popuppickerdesc.updated').text();" +
                                    "\tif(!confirm('" + AppHelper.translateText(ss,
                                            "About to register  requirements for " + ss.getServiceLabel())
                                    + ": '+itemdesc)"
                                    + ") return false;\n"
                                    + "return true;"

                                    + "\t\n" + "}" + "\n" +
                                    "pU." + "ps." + pU_context + ".showItemSelector=function(td)\n" + "{\n" +
                                    "pU." + "ps." + pU_context + ".activerow=$(td).parent();" + // store the currently
                                                                                                // selected row
                                    // Show popup for selecting item
                                    // clear the filters
                                    "pU.productpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();"
                                    + "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                                    +
                                    "pU.productpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();"
                                    + "};\n" +
                                    " pU.ps." + pU_context + ".updatecart=function(active_element,tr_)\n"
                                    + "{\n" + "var tr=$(tr_);" +
                                    "\tif ($$$('"
                                    + pU_context + "ServiceID')==\"\") {alert('"
                                    + AppHelper.translateText(ss, "Select " + ss.getServiceLabel())
                                    + "'); return;}\n" +
                                    "\t//update object\n" +
                                    " var actrowc=pU.ps." + pU_context + ".activerow.children('td');\n" +
                                    " var datarowc=tr.children('td');\n" +
                                    " var PID='_'+datarowc[1].innerHTML;"
                                    + "if(pU.ps." + pU_context + ".PIDS[PID]){ alert('" +
                                    AppHelper.translateText(ss, "Selected item is in the list already")
                                    + "'); return;}" + "pU.ps." + pU_context + ".PIDS[PID]=1;\n" +
                                    " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
                                    +
                                    "$(actrowc[2]).children().eq(0).attr('required','required');\n" +
                                    " actrowc[3].innerHTML=datarowc[4].innerHTML;//Unit of Measure\n" +
                                    " actrowc[5].innerHTML=datarowc[0].innerHTML;//ProductID\n" +
                                    "actrowc=datarowc=null;\n" +
                                    "\tpU.ps." + pU_context + ".calcTotal_Vat();\n" +
                                    "}\n" +
                                    " //alert('')\n" +
                                    " pU.ps." + pU_context + ".addcartrow=function(fromblur)\n"
                                    + "{\n" +
                                    "\tvar len= $(\"#" + pU_context
                                    + "SalesItems\").find(\"tr\").length;\n" +
                                    "var textval='1';\n" +
                                    "if(len>1) try{textval= $(\"#" + pU_context
                                    + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"
                                    +
                                    "if( textval!=''){" +
                                    "\t\n" +
                                    " var rowlen=0;" +
                                    " try{rowlen=1*$(\"#" + pU_context
                                    + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(6).text();}catch(exception){}\n"
                                    +
                                    "   rowlen+=1;" +
                                    "\t\n" +
                                    "\t//construct object\n" +
                                    " var cartitemid='" + pU_context + "item_'+rowlen;" +
                                    " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n" +
                                    " cartitem +='<td>'+len+'</td>';//S/N\n" +

                                    " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + pU_context
                                    + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps."
                                    + pU_context + ".updatecart\"/><span>"
                                    + AppHelper.translateText(ss, "Click to select an item")
                                    + "</span></td>';//Description\n" +
                                    " cartitem +='<td class=\" \" ><input class=\"inlineeditor2 \" errmsg=\"Enter the quantity required\" value=\"1\" /></td>';//Qty\n"
                                    +
                                    " cartitem +='<td></td>';//Unit of measure\n" +
                                    " cartitem +='<td><a  onclick=\"pU.ps." + pU_context
                                    + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                                    + " cartitem +='<td class=\"hide\"></td>';//ProductID\n" +
                                    " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                                    + " cartitem +='</tr>';\t\n" +
                                    "\t//inject into table object\n" +
                                    "\t$(\"#" + pU_context + "SalesItems\").append(cartitem);\n" +
                                    "cartitem=null;  \n" +
                                    " }\n" +
                                    "\tpU." + "ps." + pU_context + ".sortcartitem();\n" +
                                    "}\n" +
                                    " pU.ps." + pU_context + ".calcTotal_Vat=function(fromblur)\n" +
                                    "{\n" +

                                    "pU.ps." + pU_context + ".addcartrow(fromblur);" +
                                    "}\n" +
                                    " pU.ps." + pU_context + ".deletecartitem=function(ind)\n" +
                                    "{\n" +
                                    "\t//delete item from table \n" +
                                    "\t$(\"#" + pU_context + "item_\"+ind).remove();\n" +
                                    "\t\n" +
                                    "\tpU." + "ps." + pU_context + ".calcTotal_Vat();\n" +
                                    "\treturn false;\n" + // avoid page reloading
                                    "\t\n" +
                                    "}\n" +

                                    " pU.ps." + pU_context + ".resetform=function()\n"
                                    + "{\n" + "\t//alert('called');\n" +
                                    "      pU.ps." + pU_context + ".PIDS={};\n" +
                                    "\t$(\" .item\",$(\"#" + pU_context
                                    + "SalesItems\")).remove();\n" +
                                    "\t$$('" + pU_context + "BaseQty').value=\"\";\n" +
                                    "\t$$('" + pU_context + "ServiceID').value=\"\";\n" +
                                    "pU.ps." + pU_context + ".addcartrow();" +
                                    "}\n" +
                                    " pU.ps." + pU_context + ".sortcartitem=function()\n" +
                                    "{\n" +
                                    "//get number of children in SaleItems\n" +
                                    "\tvar obj= $(\"#" + pU_context
                                    + "SalesItems\").find(\"tr\")\n" +
                                    "\tvar len=obj.length;\n" +
                                    "\tvar i=1;\n" +
                                    "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" +
                                    "\t{\n" +
                                    "\t\t$(obj[i]).children()[0].innerHTML=(i);\n" +
                                    "\t}\n" +
                                    "}\n" + "pU.ps." + pU_context + ".addcartrow();\n" +
                                    "</script> \n"

                    );
                    // The footer script is written only inside the same access gate as the cart
                    // script.
                    AppHelper.writeFooterScript(buf, ss, pU_context);
                }

                // Appended on every form render, whether or not access was allowed.
                AppHelper.appendHtml(buf, "</div>");
                // end default mode
                break;
            }
            // modes 4 and 5 save the submitted requirements
            case 4:
            // Every rule failure here throws ConnectionException with a translated message. The
            // generic catch puts that message in the footer buffer, so nothing is written and the
            // user sees the reason.
            case 5: {
                String Processstatus = "";
                try {
                    if (false) throw new SQLException();
                    // Settings are applied before the access gate. saveSettings runs only after a
                    // successful write.
                    AppHelper.applySettings(req, dba, ss);
                    if (ss.isAccessAllowed(mN)) {
                        String ServiceID = AppHelper.getRawParam(req, "ServiceID");
                        String BaseQty = AppHelper.getRawParam(req, "BaseQty");

                        // A missing or blank ServiceID stops the save before any item is parsed.
                        if (AppHelper.isBlankText(ServiceID)) {
                            throw new ConnectionException(
                                    AppHelper.translateText(ss, ss.getServiceLabel() + " not Selected"));
                        }

                        // BaseQty must be present and must not parse to 0, so "0" is rejected.
                        if (AppHelper.isBlankText(BaseQty) || AppHelper.parseIntValue(BaseQty) == 0) {
                            throw new ConnectionException(AppHelper.translateText(ss, "Base Quantity not Provided"));
                        }

                        String PQtys = "";
                        String PIDs = "";
                        String Items = "", ItemsData = "";
                        Items = AppHelper.getRawParam(req, "Items");
                        // ItemsData is trimmed, then split on newlines into the alternating ID and
                        // quantity lines that Validate wrote.
                        ItemsData = AppHelper.trimText(AppHelper.getTrimmedParam(req, "ItemsData"));
                        String delim = "\n";
                        String[] itemsdata_ = AppHelper.splitOn(delim, ItemsData);
                        int len = AppHelper.countItems(itemsdata_);
                        int j = 0;
                        // Steps two lines at a time. For "12\n2\n40\n0.5", i=0 gives tid 12 and
                        // qty 2.0, and i=2 gives tid 40 and qty 0.5. Quantities are appended in
                        // double form, so the stored list is "2.0,0.5".
                        for (int i = 0; i < len; i += 2) {
                            String tid = AppHelper.cleanValue(itemsdata_[i]);
                            double qty = AppHelper.parseDoubleText(AppHelper.cleanValue(itemsdata_[i + 1]));
                            // A single zero quantity rejects the whole save, and the message names
                            // the product ID.
                            if (qty == 0) {
                                throw new ConnectionException(AppHelper
                                        .translateText(ss, "Qty  not provided for  " + ss.getProductLabel() + " ")
                                        + " ID: " + tid);
                            }
                            PQtys += qty + ",";
                            PIDs += tid + ",";
                        }
                        // Each loop pass leaves a trailing comma, so "12,40," becomes "12,40"
                        // before storing.
                        PIDs = AppHelper.stripTrailing(PIDs, ',');
                        PQtys = AppHelper.stripTrailing(PQtys, ',');
                        // Empty ItemsData leaves PIDs blank, which is reported as no products
                        // provided.
                        if (AppHelper.isBlankText(PIDs)) {
                            throw new ConnectionException(AppHelper
                                    .translateText(ss, "No " + ss.getProductLabel() + " Provided"));
                        }
                        // The ON DUPLICATE KEY UPDATE clause overwrites only BaseQty, PIDs and
                        // PQtys on a key clash. UserID and DateTime keep the values from the first
                        // insert. Every value is passed through sqlText inside single quotes, and
                        // a zero result is reported as a failed save.
                        if (dba.executeUpdate("INSERT INTO `servicerequirementsprod` set `ServiceID`= '" + sqlText(ServiceID)
                                + "' "
                                + ",`BaseQty`='" + sqlText(BaseQty) + "' "
                                + ",PIDs='" + sqlText(PIDs)
                                + "' " + ",PQtys='" + sqlText(PQtys) + "' "
                                + ",`UserID`='" + sqlText(String.valueOf(ss.getUserId())) + "' "
                                + ",`DateTime`=UTC_TIMESTAMP() "
                                + " ON DUPLICATE KEY UPDATE "
                                + "`BaseQty`='" + sqlText(BaseQty) + "' "
                                + ",PIDs='" + sqlText(PIDs)
                                + "' " + ",PQtys='" + sqlText(PQtys) + "' ") == 0) {
                            throw new ConnectionException(
                                    AppHelper.translateText(ss, ss.getServiceLabel() + " " + ss.getProductLabel()
                                            + " requirement Record could not be saved"));
                        }

                        // These steps run only after the write returned nonzero: save settings,
                        // log the activity with the service ID, then set the success message.
                        AppHelper.saveSettings(req, dba, ss);
                        AppHelper.logActivity(req, ss, dba,
                                AppHelper.translateWord(ss, "Registered") + " "
                                        + AppHelper.translateWord(ss, ss.getServiceLabel() + " "
                                                + ss.getProductLabel())
                                        +
                                        " " + AppHelper.translateWord(ss, "Requirement") + " "
                                        + AppHelper.translateWord(ss, "for") + " "
                                        + AppHelper.translateWord(ss, ss.getServiceLabel()) +
                                        " ID:" + ServiceID);
                        // Success goes to the header buffer and errors to the footer buffer, so
                        // the reply can show them apart.
                        ss.setHeaderBuffer(
                                AppHelper.translateText(ss, ss.getServiceLabel() + " " + ss.getProductLabel()
                                        + " Requirement for " + ss.getServiceLabel() + "") +
                                        " ID:" + ServiceID + " " + AppHelper.translateText(ss, "registered"));

                    }

                } catch (SQLException esc) {
                    // SQL failures are logged with the last query run and this servlet's name
                    // rather than shown in the footer.
                    AppHelper.logSqlFailure(dba.getLastQuery(), esc, ss, this.getServletInfo());
                } catch (Exception e) {
                    ss.setFooterBuffer(e.getMessage());
                }
                // Runs after the try block, so a reply is appended on success and failure alike.
                AppHelper.appendReply(buf, ss, null);
                break;
            }
        }
        // The title is built from the session's service and product labels, and the mode is passed
        // on with the buffer.
        AppHelper.writeOutput(req, resp, dba, ss,
                AppHelper.translateText(ss, "Manage") + " " + ss.getServiceLabel() + " " + ss.getProductLabel() + " "
                        + AppHelper.translateText(ss, "Requirements"),
                buf, mode);
    }

    // Escapes a value for a single-quoted SQL literal. Each quote is doubled, and backslash and
    // NUL get a backslash prefix, so O'Ne\x becomes O''Ne\\x. A null argument turns into the text
    // "null" through String.valueOf.
    private static String sqlText(String value) {
        String text = String.valueOf(value);
        // Starts with 8 spare characters, because each escaped character adds one extra.
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("''");
                    break;
                case '\0':
                    sb.append("\\0");
                    break;
                default:
                    // Every other character is copied unchanged.
                    sb.append(c);
            }
        }
        return sb.toString();
    }

}
