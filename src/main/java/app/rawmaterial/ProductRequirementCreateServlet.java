/*
 * Lets a user record, replace or delete one product's production requirement: the raw materials
 * and, optionally, other products it needs, with quantities per base production quantity. Modes 4
 * and 5 read newline-separated id/type/qty triples from the ItemsData field and split them by type
 * into parallel comma-joined ID and quantity lists. They then upsert one prodrequirements row for
 * the product, or delete that row when no item remains. Any other mode except 1 to 3 renders the
 * form, with an editable item table filled from the stored row and generated browser script that
 * keeps rows and totals and writes the table into ItemsData before submit. After the switch, the
 * buffered HTML goes to AppHelper.writeOutput.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

/**
 * Mapped on two URL patterns; the form built below posts to the ".jsp" one, so both must stay
 * mapped to this servlet.
 */
@WebServlet(name = "ProdReq_Create", urlPatterns = {"/ProdReq_Create","/ProdReq_Create.jsp"})
public class ProductRequirementCreateServlet extends BaseServlet {

    // Runs the session check and an access check for modules 241 and 242 before it reads the mode.
    // The saving branch repeats the check for module 241 alone, so a user holding only 242 can
    // open the form but not save.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        //Check for Session Timeouts

        AppHelper.checkSession(request, response, settings, db);

        //Check if User Has security Access Rights to Current Record
        AppHelper.checkModuleAccess2(request, settings, db, "241,242", true);
        //Get Current Script Name
        String scriptName = AppHelper.getScriptName(request);
        String formerror = "";


        // Holds all markup and script for the response; both branches append to it and writeOutput
        // sends it after the switch.
        StringBuilder htmlBuffer = new StringBuilder();


//Get Mode
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        // The mode comes from the request: 1 to 3 add no content, 4 and 5 save, and any other
        // value renders the form. The form's hidden fields post rpMode=4, so a submit lands in the
        // saving branch.
        switch (rpMode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            // Case 4 falls through to 5, so both values run the same save path.
            case 4://Submit Form
            case 5:
                AppHelper.checkModuleAccess(request, settings, db, "241", true);
                String formBuffer = "";
                try {
                    if (false) throw new SQLException();
                    // The request is validated before any parameter is read, so a rejected request
                    // writes nothing to the database.
                    AppHelper.validateRequest(request, db, settings);

                    String ProductID = AppHelper.getParamString(request,"ProductID");


                    double BaseQty = AppHelper.getDoubleParam(request, "BaseQty");

                    // A blank product or a base quantity of exactly zero aborts the save with a
                    // ConnectionException. The general catch below puts its translated message in
                    // the footer. A negative base quantity passes this check.
                    if (AppHelper.isBlank(ProductID)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Product not Selected"));
                    }

                    if (BaseQty == 0) {
                        throw new ConnectionException(AppHelper.translate(settings, "Base Quantity not Provided"));
                    }

                    String RIDs = "";
                    int NoOfItems = 0;
                    // Each accumulator starts empty and gets ",value" per item, which leaves a
                    // leading comma that is trimmed after the loop.
                    String RIDs1 = "";
                    String RQtys1 = "";
                    String PIDs1 = "";
                    String PQtys1 = "";

                    //Get Items From Hidden Text Box: id, type and qty per item, one per line
                    String Items0 = AppHelper.getParamString(request, "Items");
                    // ItemsData holds one line per value, three lines per item: ID, type,
                    // quantity. The generated Validate script writes it from the table's hidden ID
                    // and type cells and the quantity input. For example, "17\n2\n3.5\n4\n1\n2" is
                    // raw material 17 with 3.5 and product 4 with 2.
                    String ItemsData0 = AppHelper.trimString(AppHelper.getRequestParam(request, "ItemsData"));
                    String[] ItemR0 = AppHelper.splitBy("\n", ItemsData0);
                    String RID_1;
                    double RPQty_1;
                    int RPType_1;
                    int max0 = AppHelper.arrayLength(ItemR0);

                    // Steps three values at a time. A trailing incomplete triple makes ItemR0[i +
                    // 1] or ItemR0[i + 2] go out of bounds, and the general catch then shows that
                    // exception's message.
                    for (int i = 0; i < max0; i += 3) {
                        RID_1 = AppHelper.cleanValue(ItemR0[i]);
                        // Type 1 marks a product and type 2 a raw material. A triple with any
                        // other type falls through both checks below and is dropped without an
                        // error.
                        RPType_1 = AppHelper.parseIntStripped(AppHelper.cleanValue(ItemR0[i + 1]));

                        RPQty_1 = AppHelper.parseDoubleSafe(AppHelper.cleanValue(ItemR0[i + 2]));
                        if (RPType_1 == 1) {//products
                            // A zero quantity on any single product row rejects the whole
                            // submission before anything is written. The message names the
                            // configured product label and the item ID.
                            if (RPQty_1 == 0) {
                                throw new ConnectionException(AppHelper.translate(settings, "Qty  not provided for  " + settings.getProductLabel() + " ") + " ID: " + RID_1);
                            }
                            // The quantity is appended through double-to-string conversion, so an
                            // entered 2 is stored as "2.0" and 3.5 stays "3.5".
                            PQtys1 += "," + RPQty_1;
                            PIDs1 += "," + RID_1;
                        }
                        if (RPType_1 == 2) {//raw materials
                            // Same rule as for products: a zero-quantity raw material stops the
                            // save and names the material label and ID.
                            if (RPQty_1 == 0) {
                                throw new ConnectionException(AppHelper.translate(settings, "Qty  not provided for  " + settings.getMaterialLabel() + " ") + " ID: " + RID_1);
                            }
                            RQtys1 += "," + RPQty_1;
                            RIDs1 += "," + RID_1;
                        }
                    }

                    // Removes the comma that the prefixing left at the front, for example ",17,22"
                    // becomes "17,22". The four lists stay index-aligned: RIDs1[k] pairs with
                    // RQtys1[k], and PIDs1[k] with PQtys1[k].
                    RIDs1 = AppHelper.trimChar(RIDs1, ',');
                    RQtys1 = AppHelper.trimChar(RQtys1, ',');
                    PIDs1 = AppHelper.trimChar(PIDs1, ',');
                    PQtys1 = AppHelper.trimChar(PQtys1, ',');


                    //save in db only if item selected > 0
                    if (AppHelper.isBlank(RIDs1) && AppHelper.isBlank(PIDs1)) {//no items: delete the requirement
                        // An empty table means the requirement itself is removed. The Validate
                        // script warns about this but still lets the form submit. Deleting a
                        // product that has no row affects nothing and still logs and reports
                        // success.
                        db.executeUpdate("delete from `prodrequirements` where `ProductID`= '" + escapeSql(ProductID) + "' ");
                        // Submission and activity logs run only after the database statement
                        // returns. An SQLException skips them and goes to the SQL error log
                        // instead.
                        AppHelper.logSubmission(request, db, settings);
                        AppHelper.logActivity(request, settings, db, AppHelper.translateWord(settings, "Deleted") + " " + AppHelper.translateWord(settings, "Production") + " " + AppHelper.translateWord(settings, "Requirement") + " " + AppHelper.translateWord(settings, "for") + " " + AppHelper.translateWord(settings, settings.getProductLabel()) + " ID:" + ProductID);
                        // The translated confirmation goes in the header buffer, where the reply
                        // written after the try block can show it.
                        settings.setHeaderBuffer(AppHelper.translate(settings, "Production Requirement for " + settings.getProductLabel() + "") + " ID:" + ProductID + " " + AppHelper.translate(settings, "Deleted"));
                    } else {//save
                        // Inserts a new row, or under MySQL's ON DUPLICATE KEY UPDATE overwrites
                        // the conflicting row. Only a unique key that covers ProductID makes a
                        // resubmission replace the earlier requirement. On overwrite, every stored
                        // field is replaced: base quantity, all four lists, the saving user and a
                        // fresh UTC timestamp. The product ID and the two ID lists pass through
                        // escapeSql; the quantity lists are built from doubles above.
                        int res = db.executeUpdate("INSERT INTO `prodrequirements` set `ProductID`= '" + escapeSql(ProductID) + "' "
                                + ",`BaseQty`='" + BaseQty + "' "
                                + ",RIDs='" + escapeSql(RIDs1) + "' "
                                + ",RQtys='" + RQtys1 + "' "
                                + ",PIDs='" + escapeSql(PIDs1) + "' "
                                + ",PQtys='" + PQtys1 + "' "
                                + ",`UserID`='" + settings.getUserId() + "' "
                                + ",`DateTime`=UTC_TIMESTAMP() "
                                + " ON DUPLICATE KEY UPDATE "
                                + "`BaseQty`='" + BaseQty + "' "
                                + ",RIDs='" + escapeSql(RIDs1) + "' "
                                + ",RQtys='" + RQtys1 + "' "
                                + ",PIDs='" + escapeSql(PIDs1) + "' "
                                + ",PQtys='" + PQtys1 + "' "
                                + ",`UserID`='" + settings.getUserId() + "' "
                                + ",`DateTime`=UTC_TIMESTAMP() ");
                        // MySQL counts one affected row for a new insert and two for an updated
                        // row. A count of zero is treated as a failed save and reported through
                        // the footer.
                        if (res == 0) {
                            throw new ConnectionException(AppHelper.translate(settings, "Production requirement Record could not be saved"));
                        }
                        AppHelper.logSubmission(request, db, settings);
                        AppHelper.logActivity(request, settings, db, AppHelper.translateWord(settings, "Registered") + " " + AppHelper.translateWord(settings, "Production") + " " + AppHelper.translateWord(settings, "Requirement") + " " + AppHelper.translateWord(settings, "for") + " " + AppHelper.translateWord(settings, settings.getProductLabel()) + " ID:" + ProductID);
                        settings.setHeaderBuffer(AppHelper.translate(settings, "Production Requirement for " + settings.getProductLabel() + "") + " ID:" + ProductID + " " + AppHelper.translate(settings, "registered"));
                    }
                } catch (SQLException ex) {
                    // SQL failures are logged with the last executed query and the servlet's info
                    // string ("ProdReq_Create"). This branch sets no footer message.
                    AppHelper.logSqlError(db.getLastQuery(), ex, settings, getServletInfo());
                } catch (Exception e) {
                    // Catches the validation ConnectionExceptions thrown above and any runtime
                    // failure in parsing. The exception message becomes the footer text.
                    settings.setFooterBuffer(e.getMessage());
                }

                // Runs after both the success and the failure paths, so the client always gets a
                // reply carrying whatever header or footer text was set.
                AppHelper.appendReply(htmlBuffer, settings, null);
                break;
            default: //Refresh Default Page

                // Only users allowed module 241 get the hidden post fields. Without them the
                // rendered form has no submit wiring for this servlet.
                if (settings.isAccessAllowedByName("241")) {
                    // Flat name/value pairs. rpMode 4 routes the post to the save branch, action
                    // is the URL it posts to, and the reset and validator entries name the
                    // resetform and Validate functions generated further down under this script
                    // name.
                    String[] postParams = new String[]{
                        "rpMode", "4",
                        "onpostformreset", "pU.ps." + scriptName + ".resetform",
                        "action", "ProdReq_Create.jsp", "validator", "pU.ps." + scriptName + ".Validate"
                    };
                    AppHelper.appendHiddenFields(htmlBuffer, settings, scriptName, postParams);
                }


                String ProductName = "";
                String ProductID = "";

                // When the request already carries a ProductID, the product's Name is looked up so
                // the picker shows a label next to the ID. The same ID then drives loading the
                // stored requirement below.
                if (AppHelper.isNotBlank(AppHelper.getParamOrEmpty(request, "ProductID"))) {
                    ProductID = AppHelper.getParamValue(request,"ProductID");
                    ResultSetWrapper rs = db.query("select `Name` from `products` where `ID`='" + escapeSql(ProductID) + "'");
                    rs.next();
                    ProductName = rs.getString("Name");
                }

                // The picker's element id is the script name plus "ProductID". The generated
                // updatecart reads it to insist on a chosen product, and resetform clears it.
                AppHelper.appendPickerField(htmlBuffer, settings, "productpicker", "ProductID", ProductID, AppHelper.translate(settings, settings.getProductLabel()) + "-ID", true, true, ProductName,
                        new String[]{
                            "id", scriptName + "ProductID"
                        });
                // Prefills the base quantity from the request. Appending "" turns the returned
                // value into a String for the field.
                AppHelper.appendTextField(htmlBuffer, settings, "BaseQty", AppHelper.getParamValue(request,"BaseQty") + "",
                        AppHelper.translate(settings, "Base Production Quantity"), scriptName + "BaseQty", true);
                //editbox inline items for requirements to create

                AppHelper.appendInputField(htmlBuffer, settings, "Items", "", new String[]{
                    "id", scriptName + "Items"
                });
                //data
                AppHelper.appendInputField(htmlBuffer, settings, "ItemsData", "", new String[]{
                    "id", scriptName + "ItemsData"
                });
                //Prepare Selection Boxes

                AppHelper.appendHtml(htmlBuffer, " <script> pU.ps." + scriptName + ".RIDS={};\n</script>"
                        + "<script> pU.ps." + scriptName + ".PIDS={};\n</script>");
                // The header row has eight visible columns, but every item row built on the server
                // or in the browser has eleven cells. Index 0 is S/N, 1 material name, 2 product
                // name (hidden when UseProductAsMaterial is 0), 3 quantity input, 4 measure, 5
                // unit cost, 6 row total, 7 delete link, 8 hidden ID, 9 hidden type (1 or 2), 10
                // hidden row number. The script addresses cells by these indexes.
                AppHelper.appendHtml(htmlBuffer, "     \n" +
                        "      <hr class=\"clear\" width=\"100%\" />\n<div  class=\"scrolldiv table-responsive \">\n"
                        + "       <table  class=\"table table-condensed table-striped\"  id=\"" + scriptName + "SalesItems\"  >\n"
                        + "       \t<tbody>\n"
                        + "<tr>\n"
                        + "<th>" + AppHelper.translate(settings, "S/N") + "</th>\n"
                        + "<th>" + AppHelper.translate(settings, settings.getMaterialLabel()) + "</th>\n"
                        + "<th class='" + (settings.getUseProductAsMaterial() == 0 ? "hide" : "") + "' >" + AppHelper.translate(settings, settings.getProductLabel()) + "</th>  "
                        + "<th>" + AppHelper.translate(settings, "Qty") + "</th>\n"
                        + "<th>" + AppHelper.translate(settings, "Unit Measure") + "</th>\n"
                        + "<th>" + AppHelper.translate(settings, "Unit Cost") + "</th>\n"
                        + "<th>" + AppHelper.translate(settings, "Total Cost") + "</th>\n"
                        + "<th></th>\n"
                        + "</tr>\n");

                //prepare records from dbtable
                ResultSetWrapper rs_;
                ResultSetWrapper itemsRs;
                String RIDs_, Qtys_;
                // Sums the row totals of both materials and products so the read-only total field
                // starts consistent with the rendered rows.
                double TotalValue = 0;
                // Without a product there is no stored requirement to show; the table keeps only
                // its header, and the script later adds one blank row.
                if (AppHelper.isNotBlank(ProductID)) {
                    rs_ = db.query("select * from `prodrequirements` where `ProductID`= '" + escapeSql(ProductID) + "' ");

                    String[] RIDs_a = null, Qtys_a = null;
                    int max;
                    // Uses only the first matching row. When none exists, the table stays empty
                    // apart from the header.
                    if (rs_.next()) {
                        // The counter spans both item sections, so numbering continues. Three raw
                        // materials get 1 to 3 and the first product gets 4, which keeps the
                        // item_N row ids unique.
                        int i = 0;
                        RIDs_ = rs_.getString("RIDs");
                        if (AppHelper.isNotBlank(RIDs_)) {
                            Qtys_ = rs_.getString("RQtys");
                            RIDs_a = AppHelper.splitBy(",", RIDs_);
                            Qtys_a = AppHelper.splitBy(",", Qtys_);

                            // Pairs each stored raw-material ID with its quantity string by
                            // position. A duplicate ID keeps the last quantity it was paired with.
                            max = AppHelper.arrayLength(RIDs_a);
                            Map<String, String> omap = new HashMap<>();
                            for (int k = 0; k < max; k++) {
                                omap.put(RIDs_a[k], Qtys_a[k]);
                            }
                            //get records
                            String RIDs_2 = quotedList(RIDs_a);
                            // The IN query returns rows in the database's order, not the stored
                            // list order. An ID with no row in rawmaterials produces no table row,
                            // and its quantity is not shown.
                            itemsRs = db.query("select * from `rawmaterials` where `ID` in (" + RIDs_2 + ")");
                            // Type 2 marks raw-material rows in the hidden type cell and in the
                            // selector call, matching the type code the save branch expects.
                            int rptype = 2;

                            double subtotal = 0;
                            while (itemsRs.next()) {
                                // The quantity comes from the stored string found by the ID the
                                // database returns. The row total is quantity times the rounded
                                // price; for example 2.5 units at 40 give 100.
                                double rpqty = AppHelper.parseDoubleSafe(omap.get(itemsRs.getString("ID")));
                                double rpprice = itemsRs.getRoundedDouble("Price");
                                subtotal = rpqty * rpprice;
                                // Incremented before use, so the first row is 1, matching the
                                // numbering the client's addcartrow continues from cell 10.
                                i++;
                                // Each row registers its ID in the client's RIDS map under the key
                                // "_" plus the ID. The picker callback checks that map, so an item
                                // already listed cannot be picked again. The quantity input shows
                                // the stored string, so "2.0" appears as saved.
                                AppHelper.appendHtml(htmlBuffer, ""
                                        + "<script> pU.ps." + scriptName + ".RIDS['_" + itemsRs.getString("ID") + "']=1;</script>"
                                        + "<tr class=\"item\" id=\"" + scriptName + "item_" + i + "\">"
                                        + "<td>" + i + "</td>"
                                        + "<td class=\"link \"  onclick=\"pU.ps." + scriptName + ".showItemSelector(this," + rptype + ")\"> <input pstype=\"" + rptype + "\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span>" + itemsRs.getString("Name") + "</span></td>"
                                        + "<td class=\"link " + (settings.getUseProductAsMaterial() == 0 ? "hide" : "") + "\"  onclick=\"pU.ps." + scriptName + ".showItemSelector(this,1)\"> <input pstype=\"1\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span></span></td>"
                                        + "<td class=\" \" ><input class=\"inlineeditor2 numeric\" value=\"" + omap.get(itemsRs.getString("ID")) + "\"  errmsg=\"Enter the Qty\" onchange=\"pU.ps." + scriptName + ".editQtyPrice(this)\" /></td>"
                                        + "<td>" + (AppHelper.isNotBlank(itemsRs.getString("Measure")) ? " " + itemsRs.getString("Measure") : "") + "</td>"
                                        + "<td>" + AppHelper.formatDecimal(itemsRs.getString("Price")) + "</td>"
                                        + "<td>" + AppHelper.formatAmount(subtotal) + "</td>"
                                        + "<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem(" + i + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>\n"
                                        + "<td class=\"hide\">" + itemsRs.getString("ID") + "</td>"
                                        + "<td class=\"hide\">" + rptype + "</td>"
                                        + "<td class=\"hide\">" + i + "</td>"
                                        + "</tr>\t\n");

                                // Adds this row's total to the running total shown in the summary.
                                TotalValue += subtotal;
                            }
                            itemsRs.refreshRows();
                        }


                        //get PRODUCT REQ TOO....
                        RIDs_ = rs_.getString("PIDs");//related item ids
                        // Same steps for the product part of the requirement, read from PIDs and
                        // PQtys and looked up in the products table.
                        if (AppHelper.isNotBlank(RIDs_)) {
                            Qtys_ = rs_.getString("PQtys");
                            RIDs_a = AppHelper.splitBy(",", RIDs_);
                            Qtys_a = AppHelper.splitBy(",", Qtys_);

                            max = AppHelper.arrayLength(RIDs_a);
                            Map<String, String> omap = new HashMap<>();
                            for (int k = 0; k < max; k++) {
                                omap.put(RIDs_a[k], Qtys_a[k]);
                            }
                            //get records
                            itemsRs = db.query("select * from `products` where `ID` in (" + quotedList(RIDs_a) + ")");
                            double subtotal = 0;
                            while (itemsRs.next()) {
                                double rpqty = AppHelper.parseDoubleSafe(omap.get(itemsRs.getString("ID")));
                                // Product rows take their unit cost from CPrice, not Price.
                                double rpprice = itemsRs.getRoundedDouble("CPrice");
                                subtotal = rpqty * rpprice;
                                i++;
                                // A product row leaves the material cell empty and puts the name
                                // in the product cell. That cell is hidden when
                                // UseProductAsMaterial is 0. The hidden type cell holds 1 and the
                                // ID is registered in PIDS.
                                AppHelper.appendHtml(htmlBuffer, ""
                                        + "<script> pU.ps." + scriptName + ".PIDS['_" + itemsRs.getString("ID") + "']=1;</script>"
                                        + "<tr class=\"item\" id=\"" + scriptName + "item_" + i + "\">"
                                        + "<td>" + i + "</td>"
                                        + "<td class=\"link \"  onclick=\"pU.ps." + scriptName + ".showItemSelector(this,2)\"> <input pstype=\"2\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span></span></td>"
                                        + "<td class=\"link " + (settings.getUseProductAsMaterial() == 0 ? "hide" : "") + "\"  onclick=\"pU.ps." + scriptName + ".showItemSelector(this,1)\"> <input pstype=\"1\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span>" + itemsRs.getString("Name") + "</span></td>"
                                        + "<td class=\" \" ><input class=\"inlineeditor2 numeric\" value=\"" + omap.get(itemsRs.getString("ID")) + "\"  errmsg=\"Enter the Qty\" onchange=\"pU.ps." + scriptName + ".editQtyPrice(this)\" /></td>"
                                        + "<td>" + (AppHelper.isNotBlank(itemsRs.getString("Measure")) ? " " + itemsRs.getString("Measure") : "") + "</td>"
                                        + "<td>" + AppHelper.formatDecimal(itemsRs.getString("CPrice")) + "</td>"
                                        + "<td>" + AppHelper.formatAmount(subtotal) + "</td>"
                                        + "<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem(" + i + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>\n"
                                        + "<td class=\"hide\">" + itemsRs.getString("ID") + "</td>"
                                        + "<td class=\"hide\">" + 1 + "</td>"
                                        + "<td class=\"hide\">" + i + "</td>"
                                        + "</tr>\t\n");
                                // Products add into the same total as raw materials.
                                TotalValue += subtotal;
                            }
                            itemsRs.refreshRows();
                        }
                    }

                    rs_.refreshRows();
                }

                // Closes the item table opened with the header row.
                AppHelper.appendHtml(htmlBuffer, "</tbody>\n</table>\n</div>\n<hr class=\"clear\" width=\"100%\" />");

                //summary
                AppHelper.appendHtml(htmlBuffer, "<div class=\"col-sm-6 padding-lr-20\" >");
                // Summary label for the cost total; only the phrases passed to translate are
                // localised, the word "Items" is fixed.
                AppHelper.appendHtml(htmlBuffer, "<div class=\"form-group no-margin-bottom\">" + AppHelper.translate(settings, "Total cost of") + " Items " + AppHelper.translate(settings, "needed") + "</div>");
                AppHelper.appendHtml(htmlBuffer, "<div class=\"form-group\">");
                // Read-only total with element id scriptName plus "Total". The client's
                // calcTotal_Vat rewrites it from the row totals whenever a quantity, selection or
                // deletion changes.
                AppHelper.writeCurrencyInput(htmlBuffer, settings, "TotalValue", AppHelper.formatAmount(TotalValue), settings.getCurrencyHtmlEntity(), true, scriptName,
                        new String[]{
                            "id", scriptName + "Total",
                            "readonly", "readonly"
                        });
                AppHelper.appendHtml(htmlBuffer, "</div>");
                AppHelper.appendHtml(htmlBuffer, "</div>");



                // The editing script is emitted only for users allowed module 241, so other users
                // get a static table. The pickers are created only when missing, and the product
                // picker only when UseProductAsMaterial is not 0.
                if (settings.isAccessAllowedByName("241")) {
                    AppHelper.appendHtml(htmlBuffer, "\n<script type=\"text/javascript\">\n");
                    //Prepare raw materials selection box
                    String MatHtml = "";

                    // Validate writes ID, type and quantity lines for each row whose hidden ID
                    // cell is filled, the format the save branch parses. updatecart refuses a
                    // submit before a product is chosen and rejects duplicates through RIDS or
                    // PIDS. It then copies name, measure and cost into the active row and sets the
                    // type cell. addcartrow appends a blank row only when the last row has an ID,
                    // so exactly one blank row trails. Its id uses the last row's cell 10 plus
                    // one: after deleting item_2 of three, the next is item_4.
                    AppHelper.appendHtml(htmlBuffer, ""
                            + "if(!pU[\"rawmaterialpicker\"])"
                            + "        {"
                            + "        pU.create_rawmaterialpicker();\n"
                            + "        }"
                            + (settings.getUseProductAsMaterial() == 0 ? "" : "if(!pU[\"productpicker\"])"
                            + "        {"
                            + "        pU.create_productpicker();\n"
                            + "        }")
                            //validate
                            + "pU.ps." + scriptName + ".activerow=null;\n"
                            + " pU.ps." + scriptName + ".Validate=function()\n"
                            + "{\n"
                            + "\t\n"
                            + "\tvar items=  $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=items.length;\n"
                            + "\tvar itemsdata=\"\";\n"
                            + "\tvar i=1;\n"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                            + "\t{\n"
                            + "\t\tvar sitem=$(items[i]).children();\n"
                            + "      if(sitem[8].innerHTML=='') continue;\n"
                            + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                            + "\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";\n"
                            + "\t\titemsdata+=\"\" + sitem[9].innerHTML+\"\\n\";\n"
                            + "\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\";\n"
                            + "\t}\n"
                            + "$$('" + scriptName + "Items').value=(len-1);"
                            + "$$('" + scriptName + "ItemsData').value=itemsdata;"
                            + "if(itemsdata=='') {alert('" + AppHelper.translate(settings, "Requirements item is empty. This will delete the production requirement itself!") + "'); }"
                            + "return true;" + "\t\n"
                            + "}\n"
                            + "pU.ps." + scriptName + ".showItemSelector=function(td,type)\n"
                            + "{\n"
                            + "    if(type==1){"
                            + "pU.ps." + scriptName + ".activerow=$(td).parent();"
                            + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"
                            + "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                            + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();"
                            + "            }else {pU.ps." + scriptName + ".activerow=$(td).parent();"
                            + "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();"
                            + "pU.rawmaterialpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                            + "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();"
                            + "            }"
                            + "};\n"
                            + " pU.ps." + scriptName + ".updatecart=function(active_element,tr_)\n"
                            + "{\n"
                            + "var tr=$(tr_);"
                            + "var type_=$(active_element).attr('pstype');"

                            + "\tif ($$$('" + scriptName + "ProductID')==\"\") {alert('" + AppHelper.translate(settings, "Select Product") + "'); return;}\n"
                            + "\t//update object\n"
                            + " var actrowc=pU.ps." + scriptName + ".activerow.children('td');\n"
                            + " var datarowc=tr.children('td');\n"
                            + "if(type_=='2') {\n"
                            + " var RID='_'+datarowc[0].innerHTML;"
                            + "if(pU.ps." + scriptName + ".RIDS[RID]){ alert('" + AppHelper.translate(settings, "Selected item is in the list already") + "'); return;}"
                            + "pU.ps." + scriptName + ".RIDS[RID]=1;\n"
                            + "        }\n"
                            + "if(type_=='1') {\n"
                            + " var PID='_'+datarowc[0].innerHTML;"
                            + "if(pU.ps." + scriptName + ".PIDS[PID]){ alert('" + AppHelper.translate(settings, "Selected item is in the list already") + "'); return;}"
                            + "pU.ps." + scriptName + ".PIDS[PID]=1;\n"
                            + "        }\n"
                            + "actrowc.eq(1).children().eq(1)[0].innerHTML=(type_=='2'?datarowc[1].innerHTML:'');        actrowc.eq(2).children().eq(1)[0].innerHTML=(type_=='1'?datarowc[1].innerHTML:'');        $(actrowc[3]).children().eq(0).attr('required','required');\n"
                            + " actrowc[4].innerHTML=datarowc[4].innerHTML;//Unit of Measure\n"
                            + " actrowc[5].innerHTML=datarowc[3].innerHTML;//Unit Cost\n"
                            + " actrowc[6].innerHTML=datarowc[3].innerHTML;//Total Cost\n"
                            + " actrowc[8].innerHTML=datarowc[0].innerHTML;//RawMaterialID OR ProductID\n"
                            + "actrowc[9].innerHTML=type_;\n"
                            + "actrowc=datarowc=null;\n"
                            + "\tpU.ps." + scriptName + ".calcTotal_Vat();\n"
                            + "}\n"
                            + " pU.ps." + scriptName + ".addcartrow=function(fromblur)\n"
                            + "{\n"
                            + "\tvar len= $(\"#" + scriptName + "SalesItems\").find(\"tr\").length;\n"
                            + "var textval='1';\n"
                            + "if(len>1) try{textval= $(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n"
                            + "if( textval!=''){"
                            + "\t\n"
                            + " var rowlen=0;"
                            + " try{rowlen=1*$(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(10).text();}catch(exception){}\n"
                            + "   rowlen+=1;"
                            + "\t\n"
                            + "\t//construct object\n"
                            + " var cartitemid='" + scriptName + "item_'+rowlen;"
                            + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                            + " cartitem +='<td>'+len+'</td>';//S/N\n"
                            + " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + scriptName + ".showItemSelector(this,2)\"><input pstype=\"2\"  class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span>" + AppHelper.translate(settings, "Click to select") + " " + settings.getMaterialLabel() + " " + AppHelper.translate(settings, "item") + "</span></td>';//Material Description\n"
                            + " cartitem +='<td class=\"link " + (settings.getUseProductAsMaterial() == 0 ? "hide" : "") + "\"  onclick=\"pU.ps." + scriptName + ".showItemSelector(this,1)\"><input pstype=\"1\"  class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span>" + AppHelper.translate(settings, "Click to select") + " " + settings.getProductLabel() + " " + AppHelper.translate(settings, "item") + "</span></td>';//Product Description\n"
                            + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2 \" errmsg=\"Enter the quantity required\" onchange=\"pU.ps." + scriptName + ".editQtyPrice(this)\" value=\"1\" /></td>';//Qty\n"
                            + " cartitem +='<td></td>';//Unit of measure\n"
                            + " cartitem +='<td></td>';//Unit Cost\n"
                            + " cartitem +='<td></td>';//Total Cost\n"
                            + " cartitem +='<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                            + " cartitem +='<td class=\"hide\"></td>';//RawMaterialID or productid\n"
                            + " cartitem +='<td class=\"hide\"></td>';//type:2=m or 1=p\n"
                            + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                            + " cartitem +='</tr>';\t\n"
                            + "\t//inject into table object\n"
                            + "\t$(\"#" + scriptName + "SalesItems\").append(cartitem);\n"
                            + "cartitem=null;  \n"
                            + " }\n"
                            + "\tpU." + "ps." + scriptName + ".sortcartitem();\n"
                            + "};\n"
                            + " pU.ps." + scriptName + ".editQtyPrice=function(ele)\n"
                            + "{\n"
                            + " var  actrowc=$(ele).parent().parent().children('td');\n"
                            + " var tqty=filter($(actrowc[3]).children().eq(0).val());"
                            + "   actrowc[6].innerHTML= format( tqty*filter(actrowc[5].innerHTML)) ;//Total\n"
                            + "\tpU.ps." + scriptName + ".calcTotal_Vat(true);\n"
                            + "};\n"
                            + " pU.ps." + scriptName + ".calcTotal_Vat=function(fromblur)\n"
                            + "{\n"
                            + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=obj.length;\n"
                            + "\tvar i=1;" + " var Amount=0;\n"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "\t{\n"
                            + "\t\tAmount+=(1*filter($(obj[i]).children()[6].innerHTML));\n"
                            + "\t}\n"
                            + "  $$('" + scriptName + "Total').value=Amount;\n"
                            + "$$('" + scriptName + "Total').value=format($$$('" + scriptName + "Total'));"
                            //event dispatch
                            + "pU.ps." + scriptName + ".addcartrow(fromblur);"
                            + "};\n"
                            //the delete button
                            + " pU.ps." + scriptName + ".deletecartitem=function(ind)\n"
                            + "{\n"
                            + "  var RID= $(\"#" + scriptName + "item_\"+ind).children().eq(8).text();\n"
                            + "        delete pU.ps." + scriptName + ".RIDS['_'+RID];\n"
                            + "        delete pU.ps." + scriptName + ".PIDS['_'+RID];\n"
                            + "\t//delete item from table \n"
                            + "\t$(\"#" + scriptName + "item_\"+ind).remove();\n"
                            + "\t\n"
                            + "\tpU.ps." + scriptName + ".calcTotal_Vat();\n"
                            + "\treturn false;\n"
                            + "\t\n"
                            + "};\n"
                            //reset
                            + " pU.ps." + scriptName + ".resetform=function()\n"
                            + "{\n"
                            + "\t//alert('called');\n"
                            + "\t$(\" .item\",$(\"#" + scriptName + "SalesItems\")).remove();\n"
                            + "\t$$('" + scriptName + "BaseQty').value=\"\";\n"
                            + "\t$$('" + scriptName + "ProductID').value=\"\";\n"
                            + "    pU.ps." + scriptName + ".RIDS={};\n"
                            + "    pU.ps." + scriptName + ".PIDS={};\n"
                            + "pU.ps." + scriptName + ".addcartrow();"
                            + "};\n"
                            //sort
                            + " pU.ps." + scriptName + ".sortcartitem=function()\n"
                            + "{\n"
                            + "//get number of children in SaleItems\n"
                            + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=obj.length;\n"
                            + "\tvar i=1;\n"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "\t{\n"
                            + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                            + "\t}\n"
                            + "};\n"
                            + "pU." + "ps." + scriptName + ".addcartrow();\n"
                            + "\t\t\t\t  </script> \n");


                    // Appended after the generated functions, only for users allowed module 241,
                    // with the same script name the functions are registered under.
                    AppHelper.appendScriptBlock(htmlBuffer, settings, scriptName);
                }


                AppHelper.appendHtml(htmlBuffer, "  </div>\n");

                break;
        }

        //Return Content
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Manage Production Requirements"), htmlBuffer, rpMode);
    }

    // Escapes a value for use inside a quoted SQL string literal
    private static String escapeSql(String value) {
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash
        // added before a quote would be doubled again and the quote would end the literal. For
        // example O'Brien becomes O\'Brien. A null input returns null, which string concatenation
        // then writes as the text null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // Builds a comma separated list of quoted SQL string literals
    private static String quotedList(String[] values) {
        // Builds the body of an SQL IN list. Each element is trimmed, null becomes an empty
        // string, and the result is escaped and single-quoted. For example {"17", " 22"} gives
        // '17','22'.
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            // A separator goes before every element except the first, so the list never starts or
            // ends with a comma.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append('\'').append(escapeSql(v == null ? "" : v.trim())).append('\'');
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        // Also passed as context to the SQL error log in the save branch, so it identifies this
        // servlet in those entries.
        return "ProdReq_Create";
    }
}
