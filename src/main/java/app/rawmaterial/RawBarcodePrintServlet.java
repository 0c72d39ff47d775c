/*
 * Renders a page for printing raw-material barcode labels, choosing its output by the integer
 * request parameter rpMode. Modes 1 to 3 read filter parameters from the request, build a filter
 * map, run a paged query of at most 200 rows and compute totals; only mode 1 turns the rows into
 * an HTML table with a label-quantity input per row. Mode 4 and mode 5 add nothing. Any other mode
 * builds the filter form, the label settings form, a client script and a label iframe. The script
 * reads the mode-1 table by cell position, so the table columns and the script must change
 * together.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Servlet implementation class RawM_BarcodePrint
 */
@WebServlet(
        name = "RawM_BarcodePrint",
        urlPatterns = {
                "/RawM_BarcodePrint",
                "/RawM_BarcodePrint.jsp"
        })
public class RawBarcodePrintServlet extends BaseServlet {

    // Returns the same string as the name given in the WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "RawM_BarcodePrint";
    }


    // Checks the session and module access first, then fills one StringBuilder in the branch
    // chosen by rpMode, and passes that buffer to writeOutput for every mode, even when the buffer
    // is still empty.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        // Module codes "120,121" are checked here for the whole page; the separate check for
        // "130,131" below changes only which query and column names are used.
        AppHelper.checkModuleAccess2(request, session, db, "120,121", true);

        // The script name serves as a prefix for element ids, for the JavaScript namespace
        // pU.ps.<filename> and for the iframe name, so it ties the form, the script and the frame
        // together.
        String filename = AppHelper.getScriptName(request);

        String found;

        StringBuilder buffer = new StringBuilder();
        // A missing or blank rpMode is handed to getIntParam; whatever value it returns other than
        // 1 to 5 falls into the default branch, which renders the form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        boolean isriv;
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                // isriv decides three things together: which query builder runs, which filter key
                // names go into the map, and which result columns (RID and RawMaterial, or ID and
                // Name) the table reads.
                isriv = session.hasModuleAccess("130,131");
                String Location = "";
                // The location filter is only read for multi-office sessions; otherwise Location
                // stays empty and no LocationID key is added.
                if (session.isMultiOfficeLocation()) {
                    if (isriv) {
                        // The module code passed here is "130" when isriv holds and "-1"
                        // otherwise.
                        Location = AppHelper.locationFilterValue(request, session, db, "130");
                    } else Location = AppHelper.locationFilterValue(request, session, db, "-1");
                }

                // Each filter parameter becomes an empty string when it is absent or has no value,
                // so the isNotEmpty checks below can skip it without a null test.
                String tid;
                if (AppHelper.hasValue(AppHelper.requestParam(request, "ID")))
                    tid = AppHelper.getParamValue(request, "ID");
                else
                    tid = "";

                String tname;
                if (AppHelper.hasValue(AppHelper.requestParam(request, "Name")))
                    tname = AppHelper.getParamValue(request, "Name");

                else
                    tname = "";

                String Barcode;
                if (AppHelper.hasValue(AppHelper.requestParam(request, "Barcode")))
                    Barcode = AppHelper.getParamValue(request, "Barcode");

                else
                    Barcode = "";

                String pStatus;
                if (AppHelper.hasValue(AppHelper.requestParam(request, "Status")))
                    pStatus = AppHelper.getParamValue(request, "Status");

                else
                    pStatus = "";

                String CategoryID;
                if (AppHelper.hasValue(AppHelper.requestParam(request, "CategoryID")))
                    CategoryID = AppHelper.getParamValue(request, "CategoryID");

                else
                    CategoryID = "";

                String WareHouseID;
                if (AppHelper.hasValue(AppHelper.requestParam(request, "WareHouseID")))
                    WareHouseID = AppHelper.getParamValue(request, "WareHouseID");

                else
                    WareHouseID = "";

                // Collects only the non-empty filters. The same request value is stored under a
                // different key depending on isriv; for example ID=15 puts RID=15 when isriv is
                // true and ID=15 when it is false.
                Map m = new HashMap();

                // These pairs of mutually exclusive checks ensure that at most one of ID and RID,
                // and at most one of Name and RawMaterial, ever enters the map.
                if (AppHelper.isNotEmpty(tid) && !isriv) {
                    m.put("ID", tid);
                }

                if (AppHelper.isNotEmpty(tid) && isriv) {
                    m.put("RID", tid);
                }

                if (AppHelper.isNotEmpty(tname) && !isriv) {
                    m.put("Name", tname);
                }

                if (AppHelper.isNotEmpty(tname) && isriv) {
                    m.put("RawMaterial", tname);
                }

                if (AppHelper.isNotEmpty(pStatus)) {
                    m.put("Status", pStatus);
                }

                if (AppHelper.isNotEmpty(Barcode)) {
                    m.put("Barcode", Barcode);
                }

                if (AppHelper.isNotEmpty(CategoryID)) {
                    m.put("CategoryID", CategoryID);
                }

                if (AppHelper.isNotEmpty(WareHouseID)) {
                    m.put("WareHouseID", WareHouseID);
                }

                if (AppHelper.isNotEmpty(Location)) {
                    m.put("LocationID", Location);
                }

                // The session's own location list is added whether or not a single location was
                // chosen above, so both LocationID and LocationIDs can be present.
                if (AppHelper.isNotEmpty(session.locationIds)) {
                    m.put("LocationIDs", session.locationIds);
                }

                // The sort key name also differs by mode: orderbypid for the stock query and
                // orderby for the raw materials query.
                if (isriv) {
                    m.put("orderbypid", "1");
                } else
                    m.put("orderby", "1");

                // The pager caps a page at 200 rows and supplies both the select hint and the
                // limit clause used to assemble the SQL.
                QueryInfo pager = AppHelper.createPagerWithLimit(request, session, 200);

                // The final text is "SELECT " plus the hint, then the body built from the map,
                // then a space and the limit clause, in that order.
                String query = "SELECT " + pager.selectHint();

                if (isriv)
                    query += DefaultReport.buildRawmStocksQuery(m);
                else
                    query += DefaultReport.rawMaterialsQuery(m);

                query += " " + pager.limitClause;
                // Runs for modes 1, 2 and 3 alike, although only mode 1 writes the rows into the
                // buffer.
                ResultSetWrapper rs = db.query(query);

                // count holds the number of rows read on this page, not the overall total, and it
                // is what the totals line at the bottom shows.
                int count = 0;


                // Receives the full query text, including the limit clause, together with the
                // pager.
                AppHelper.computeTotals(session, db, pager, query);

                // The Category header is always written; it only gets the class "hide" when
                // UseProductsAttributes is 0. This keeps seven columns in every row, so the client
                // script's cell indexes 2 (name), 4 (barcode) and 6 (label quantity) stay valid.
                if (rpMode == 1) {

                    // The table id table_barcode_SalesItems is the selector the label script in
                    // the default branch uses to find rows.
                    AppHelper.appendHtml(buffer, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\""
                            + " id=\"table_barcode_SalesItems\" ><thead><tr>"
                            + "<th st=\"0\" class=\"" + (session.getIntSetting("UseProductsAttributes") == 0 ? "hide" : "") + "\">" + AppHelper.translate(session, session.getCategoryLabel()) + "</th>"
                            + "<th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Name") + "</th>"
                            + "<th title=\"" + AppHelper.translate(session, "Unit of measure") + "\">" + AppHelper.translate(session, "UOM") + "</th>"
                            + "<th  st=\"0\"  >" + AppHelper.translate(session, "Barcode") + "</th>"
                            + "<th  st=\"0\"  title=\"" + AppHelper.translate(session, "Units In Stock") + "\" >" + AppHelper.translate(session, "Qty") + "</th>"
                            + "<th  st=\"0\"  >" + AppHelper.translate(session, "Qty of labels") + "</th>"


                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                // Every row is read even for modes 2 and 3; only mode 1 appends HTML for it.
                while (rs.next()) {
                    count++;

                    // Database values are passed through escapeHtml before they go into cells. The
                    // Qty cell is filled from UnitsInStock only in the stock query mode and is
                    // left empty otherwise. The last cell's number input starts empty and is read
                    // by the client script as the label count.
                    if (rpMode == 1)
                        AppHelper.appendHtml(buffer, "<tr>" +
                                "<td class=\"" + (session.getIntSetting("UseProductsAttributes") == 0 ? "hide" : "") + "\">" + AppHelper.escapeHtml(rs.getString("Category")) + "</td>" +
                                "<td>" + AppHelper.escapeHtml(rs.getString((isriv ? "RID" : "ID"))) + "</td>" +
                                "<td>" + AppHelper.escapeHtml(rs.getString((isriv ? "RawMaterial" : "Name"))) + "</td>" +
                                "<td>" + AppHelper.escapeHtml(rs.getString("Measure")) + "</td>" +
                                "<td>" + AppHelper.escapeHtml(rs.getString("BarcodeG")) + "</td>" +
                                "<td>" + (isriv ? AppHelper.formatQuantity(rs.getRoundedDouble("UnitsInStock")) : "") + "</td>" +
                                "<td><input type=\"number\" min=\"0\" step=\"1\" /></td>" +
                                "</tr>");
                }
                rs.refreshRows();

                // Closes the table and adds the page selector and a totals line. For example, 37
                // rows read gives a total of 37 formatted by formatQuantity.
                if (rpMode == 1) {
                    AppHelper.appendHtml(buffer, "</tbody></table></div>");
                    AppHelper.appendHtml(buffer, AppHelper.pageSelectDefault(session, db, pager, query));
                    AppHelper.appendHtml(buffer, AppHelper.pagerTotalsHtml(session, pager, AppHelper.translate(session, "Total")
                            + " " + AppHelper.translate(session, "Records"), AppHelper.formatQuantity((double) count)));
                }


                break;

            // Modes 4 and 5 add nothing to the buffer, so writeOutput receives it empty.
            case 4:

            case 5:

                break;

            // Without a valid data mode the page shows the search form, label options and the
            // label iframe; the table itself is expected to arrive through a later request in mode
            // 1.
            default:

                // page header
                AppHelper.searchBox(buffer, session, filename, new String[0]);

                // found is reset before each filter so a value from one parameter is never shown
                // in the next field. Current request values refill the fields under the same names
                // (ID, Name, Barcode) that modes 1 to 3 read.
                found = "";

                if (AppHelper.hasValue(AppHelper.requestParam(request, "ID")))
                    found = AppHelper.getParamValue(request, "ID");

                AppHelper.writeTextFilter(buffer, session, "ID", found, AppHelper.translate(session, session.getMaterialLabel()) + "-ID");

                found = "";

                if (AppHelper.hasValue(AppHelper.requestParam(request, "Name")))
                    found = AppHelper.getParamValue(request, "Name");

                AppHelper.writeTextFilter(buffer, session, "Name", found, AppHelper.translate(session, "Name"));


                found = "";

                if (AppHelper.hasValue(AppHelper.requestParam(request, "Barcode")))
                    found = AppHelper.getParamValue(request, "Barcode");

                AppHelper.writeTextFilter(buffer, session, "Barcode", found, AppHelper.translate(session, "Barcode"));


                //Status
                AppHelper.writeFormGroup(buffer, session, AppHelper.translate(session, "Status"),
                        "<select class=\"form-control\" name=\"Status\">" +
                                "<option value=\"\">" + AppHelper.translate(session, "Any") + "</option>" +
                                "     <option value=\"1\" " + (session.getIntSetting("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + AppHelper.translate(session, "Enabled") + "</option>" +
                                "     <option value=\"0\"  >" + AppHelper.translate(session, "Disabled") + "</option>" +
                                "</select>");


                // The category picker appears only when UseProductsAttributes is 1, the same
                // setting that hides or shows the Category column in the table.
                if (session.getIntSetting("UseProductsAttributes") == 1)
                    AppHelper.writeProductCategory(buffer, filename, session);

                // Multi-office sessions get a location selector, matching the location filter that
                // modes 1 to 3 read only for such sessions.
                if (session.isMultiOfficeLocation()) {
                    AppHelper.addLocationSelectWithHandler(buffer, session, "", "-1");
                }

                // The picker's field name WareHouseID matches the parameter that modes 1 to 3 put
                // into the filter map.
                AppHelper.appendPicker(buffer, session, "warehousepicker", "WareHouseID", AppHelper.translate(session, session.getWarehouseLabel()), new String[0]);

                // The search form ends here; a separate form with its own controls starts below
                // for the label settings.
                AppHelper.writeSearchBox(buffer, session, filename);

                AppHelper.appendHtml(buffer, "<hr class='clear'/><div class=\"clear mt10 right\" ><form class=\"datasearchform form-horizontal\" ><div class=\"col-sm-6 \" >");

                // Element ids here carry the filename prefix and are read by the script below
                // through $$$ and $$ by id, not submitted as a form.
                AppHelper.writeFormGroup(buffer, session, AppHelper.translate(session, "Code Type"),
                        " <select class=\"form-control\" id=\"" + filename + "CType\">\n"
                                + " <option value=\"1\" selected >1D Barcode</option>\n"
                                + " <option value=\"2\">QRCode</option>\n"
                                + "        </select>");

                // An empty font size leaves the labels at their default size; a value such as 10
                // makes the script add "font-size: 10px;line-height: 10px;".
                AppHelper.writeFormGroup(buffer, session, AppHelper.translate(session, "Text Font Size"), "<input type=\"number\" min=\"6\" step=\"1\" value=\"\" class=\"form-control\" id=\"" + filename + "fontsize\" >\n");

                // Selecting value 50 (Continuous feed) shows the ContinuousFeed block and any
                // other value hides it. The script also applies the paper, display area, margin
                // and rotation settings only when the layout is 50.
                AppHelper.writeFormGroup(buffer, session, AppHelper.translate(session, "Paper Format/Layout"),
                        " <select class=\"form-control\" id=\"" + filename + "Layout\" onchange=\"if(this.value==50)$('#" + filename + "ContinuousFeed').show();else $('#" + filename + "ContinuousFeed').hide();\">\n"
                                + "<option value=\"\" selected >Please Select</option>\n"
                                + "<option value=\"50\">Continuous feed</option>\n"
                                + "<option value=\"56\">56 per sheet (a4) (1.98\" x 0.72\")</option>\n"
                                + "<option value=\"40\">40 per sheet (a4) (1.799\" x 1.003\")</option>\n"
                                + "<option value=\"30\">30 per sheet (2.756\" x 1.181\")</option>\n"
                                + "<option value=\"24\">24 per sheet (a4) (2.48\" x 1.334\")</option>\n"
                                + "<option value=\"20\">20 per sheet (4\" x 1\")</option>\n"
                                + "<option value=\"18\">18 per sheet (a4) (2.5\" x 1.835\")</option>\n"
                                + "<option value=\"14\">14 per sheet (4\" x 1.33\")</option>\n"
                                + "<option value=\"12\">12 per sheet (a4) (2.5\" x 2.834\")</option>\n"
                                + "<option value=\"10\">10 per sheet (4\" x 2\")</option>\n"
                                + "</select>");

                AppHelper.appendHtml(buffer, "</div><div class=\"col-sm-6 right\" >");

                // The two name toggles start unchecked and the barcode text and barcode toggles
                // start checked. The script turns the first two into 1 or 0 and passes the other
                // two as booleans.
                AppHelper.appendToggleCheckbox(buffer, session, "ShowCoyName", "1", "0", false, "Show " + session.getCompanyLabel() + " Name", null, "id", filename + "ShowCoyName");
                AppHelper.appendToggleCheckbox(buffer, session, "ShowName", "1", "0", false, "Show " + session.getMaterialLabel() + " Name", null, "id", filename + "ShowName");

                AppHelper.appendToggleCheckbox(buffer, session, "ShowCode", "1", "0", true, "Show Barcode Text", null, "id", filename + "ShowCode");

                AppHelper.appendToggleCheckbox(buffer, session, "ShowBarCode", "1", "0", true, "Show Barcode", null, "id", filename + "ShowBarCode");

                AppHelper.appendHtml(buffer, "</div>");
                AppHelper.appendHtml(buffer, "<div class='clear'/>");
                //continuous data
                AppHelper.appendHtml(buffer, "<div id=\"" + filename + "ContinuousFeed\" style=\"display:none\">");
                // Every size and margin input in this block is read by the script without a unit
                // and gets the selected unit appended.
                AppHelper.appendHtml(buffer, "<div class=\"col-sm-6 \" >");

                // Changing the unit rewrites the text of every bc_uom span, so the labels of the
                // size and margin fields follow the unit choice.
                AppHelper.writeFormGroup(buffer, session, AppHelper.translate(session, "Unit of Measurement"),
                        "<select  class=\"form-control\" id=\"" + filename + "bc_unitm\" onchange=\"$('.bc_uom').text(this.options[this.selectedIndex].text)\">\n"
                                + "<option value=\"mm\">Millimeters</option>\n"
                                + "<option value=\"cm\">Centimeters</option>\n"
                                + "<option value=\"in\" selected>Inches</option>\n"
                                + "<option value=\"pt\">Points</option>\n"
                                + "</select>\n");

                // Paper width and height feed extra_paper_style; display area width and height
                // feed extra_da_style. When neither display area size is given, the script copies
                // the paper style into the display area style.
                AppHelper.writeFormGroup(buffer, session, AppHelper.translate(session, "Paper Width (<span class='bc_uom'>Inches</span>)"), "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + filename + "bc_width\" >\n");
                AppHelper.writeFormGroup(buffer, session, AppHelper.translate(session, "Paper Height (<span class='bc_uom'>Inches</span>)"), "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + filename + "bc_height\" >\n");

                AppHelper.writeFormGroup(buffer, session, AppHelper.translate(session, "Display Area Width (<span class='bc_uom'>Inches</span>)"), "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + filename + "pa_width\" >\n");
                AppHelper.writeFormGroup(buffer, session, AppHelper.translate(session, "Display Area Height (<span class='bc_uom'>Inches</span>)"), "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + filename + "pa_height\" >\n");
                AppHelper.appendHtml(buffer, "</div>");
                AppHelper.appendHtml(buffer, "<div class=\"col-sm-6 \" >");

                // When Landscape (value 1) is chosen with continuous feed, the script adds a
                // rotate(-90deg) transform to the display area style.
                AppHelper.writeFormGroup(buffer, session, AppHelper.translate(session, "Orientation"),
                        "<select  class=\"form-control\" id=\"" + filename + "bc_orientation\" >\n"
                                + "<option value=\"0\">Portrait</option>\n"
                                + "<option value=\"1\">Landscape</option>\n"
                                + "</select>\n");

                // The script joins the margins in the order top, right, bottom, left, as the CSS
                // margin shorthand expects, and uses 0 for any empty one. For example, top 0.1
                // with inches and the rest empty gives "margin: 0.1in 0 0 0". All four empty give
                // "0 0 0 0 ", which becomes "margin: auto auto".
                AppHelper.writeFormGroup(buffer, session, AppHelper.translate(session, "Margin Left(<span class='bc_uom'>Inches</span>)"), "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + filename + "dam_left\" >\n");
                AppHelper.writeFormGroup(buffer, session, AppHelper.translate(session, "Margin Right(<span class='bc_uom'>Inches</span>)"), "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + filename + "dam_right\" >\n");
                AppHelper.writeFormGroup(buffer, session, AppHelper.translate(session, "Margin Top(<span class='bc_uom'>Inches</span>)"), "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + filename + "dam_top\" >\n");
                AppHelper.writeFormGroup(buffer, session, AppHelper.translate(session, "Margin Bottom(<span class='bc_uom'>Inches</span>)"), "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + filename + "dam_bottom\" >\n");
                AppHelper.appendHtml(buffer, "</div>");
                AppHelper.appendHtml(buffer, "</div>");

                // Generate Labels calls the script below. Print calls printFrame on the frame
                // looked up by its name, which uses a double underscore.
                AppHelper.appendHtml(buffer, "<div class='clear'/>"
                        + "<input type=\"button\" onclick=\"pU.ps." + filename + ".preparegenlabels();return false;\"  class=\"btn btn-primary\" value=\"Generate Labels\" /> "
                        + " <input type=\"button\" onclick=\"window.frames['" + filename + "__barcodeframe'].printFrame();return false;\"  class=\"btn btn-primary\" value=\"Print\" />"
                        + "</div>");//end: button group
                AppHelper.appendHtml(buffer, "</form>");
                // The script builds a settings object pc, then reads only rows with class trshown
                // from the table. It skips any row whose quantity input is empty or zero and
                // numbers the rest with sn. If no row has a quantity it shows an alert and stops;
                // otherwise it passes pc to generateLabels in the iframe. The price field is
                // always a single space and showprice is always 0.
                AppHelper.appendHtml(buffer,
                        "<script>"
                                + "pU.ps." + filename + ".preparegenlabels=function()\n"
                                + "{\n"
                                + "var pc={};\n"
                                + "pc.showcoyname=$$('" + filename + "ShowCoyName').checked?1:0;\n"
                                + "pc.showname=$$('" + filename + "ShowName').checked?1:0;\n"
                                + "pc.showprice=0;\n"
                                + "pc.showcode=$$('" + filename + "ShowCode').checked;\n"
                                + "pc.showbarcode=$$('" + filename + "ShowBarCode').checked;\n"
                                + "pc.layout=$$$('" + filename + "Layout')*1;\n"
                                + "pc.ctype=$$$('" + filename + "CType')*1;\n"
                                + " pc.extra_paper_style='';"
                                + " pc.extra_da_style='';"
                                + " if(pc.layout==50) {"
                                + "var uom=$$$('" + filename + "bc_unitm');"
                                + " if($$$('" + filename + "bc_width')!='') pc.extra_paper_style+=' width: '+$$$('" + filename + "bc_width')+uom+'; ';"
                                + " if($$$('" + filename + "bc_height')!='') pc.extra_paper_style+=' height: '+$$$('" + filename + "bc_height')+uom+'; ';"
                                + " if($$$('" + filename + "pa_width')!='') pc.extra_da_style+=' width: '+$$$('" + filename + "pa_width')+uom+'; ';"
                                + " if($$$('" + filename + "pa_height')!='') pc.extra_da_style+=' height: '+$$$('" + filename + "pa_height')+uom+'; ';"
                                + "if(pc.extra_da_style=='') pc.extra_da_style=pc.extra_paper_style;"
                                + "var dam='';"
                                + " if($$$('" + filename + "dam_top')=='') dam+='0 '; else dam+=$$$('" + filename + "dam_top')+uom+' ';"
                                + " if($$$('" + filename + "dam_right')=='')dam+='0 '; else  dam+=$$$('" + filename + "dam_right')+uom+' ';"
                                + " if($$$('" + filename + "dam_bottom')=='')dam+='0 '; else  dam+=$$$('" + filename + "dam_bottom')+uom+' ';"
                                + " if($$$('" + filename + "dam_left')=='')dam+='0 '; else  dam+=$$$('" + filename + "dam_left')+uom+' ';"
                                + " if(dam=='' || dam=='0 0 0 0 ') pc.extra_da_style+=' margin: auto auto;';"
                                + " else "
                                + "pc.extra_da_style+=' margin: '+dam+'; ';"
                                + "pc.extra_da_style+=' overflow: hidden;';"
                                + " if($$$('" + filename + "bc_orientation')==1) pc.extra_da_style+=' transform: rotate(-90deg); ';"
                                + " }"
                                + "pc.extra_fontsize='';"
                                + " if($$$('" + filename + "fontsize')!='') pc.extra_fontsize+=' font-size: '+$$$('" + filename + "fontsize')+'px;line-height: '+$$$('" + filename + "fontsize')+'px; ';"
                                + "pc.items=[];"
                                + "\tvar items=  $(\"#table_barcode_SalesItems tbody\").find(\"tr.trshown\")\n"
                                + "\tvar len=items.length;\n"
                                + "\tvar i=0;\n"
                                + "\tvar sn=0;\n"
                                + "\tfor(i=0;i<len;i++)\n"
                                + "\t{\n"
                                + "\t\tvar sitem=items.eq(i).children();\n"
                                + " var qty=sitem.eq(6).children().eq(0).val()*1;"
                                + "               if(qty==0) continue;\n"
                                + " sn++;"
                                + "              var itemsdata={" + "'sn':sn"
                                + ",'name':sitem[2].innerHTML"
                                + ",'price':' '"
                                + ",'code':sitem[4].innerHTML"
                                + ",'qty':qty"
                                + "};\n"
                                + "pc.items.push(itemsdata);"
                                + "\t}\n"
                                + "if(sn==0){alert('Enter qty of labels for the displayed " + session.getMaterialLabel() + "(s)');return;}"
                                + "window.frames['" + filename + "__barcodeframe'].generateLabels(pc);"
                                + "};\n"
                                + "</script>");

                // The iframe's name, not its id, matches the window.frames lookups used by the
                // script and the Print button. Its page must provide generateLabels and printFrame
                // for both to work.
                AppHelper.appendHtml(buffer, "<hr class='clear'/>       <div class=\"myIframe\"  ><iframe printable=\"1\" id=\"" + filename + "_barcodeframe\" name=\""
                        + filename + "__barcodeframe\""
                        + "  src=\"Prod_BarcodeFrame.jsp\" ></iframe></div>");

                // Every branch reaches writeOutput below with the same page title, and rpMode is
                // passed along to it.
                break;
        }

        // render innerHTML to browser
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Print ") + session.getMaterialLabel() + " Barcode/Price-tags", buffer, rpMode);


    }//end: handle client request


}
