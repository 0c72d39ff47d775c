/*
 * Renders an admin page for printing barcode or price labels for service records. The page works
 * in two steps, selected by the rpMode request parameter. A call without a recognised mode builds
 * a filter form, label layout controls, a client-side script and a printing iframe. A call with
 * mode 1 runs the filtered, paged query and returns a table of rows with a label-quantity input on
 * each. The generated script later reads that table by id and column position, so the server
 * markup and the script must change together.
 */
package app.servicereq;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Both URL patterns map to this servlet, so a request to the plain name or to the ".jsp" name
 * reaches the same renderPage.
 */
@WebServlet(name = "Admin_Serv_BarcodePrint", urlPatterns = {"/Admin_Serv_BarcodePrint", "/Admin_Serv_BarcodePrint.jsp"})
public class BarcodePrintServlet extends BaseServlet {

    // Builds the whole response into one StringBuilder and hands it to writeOutput at the end.
    // Mode 1 yields the result table, modes 2 and 3 run the query but add no markup, modes 4 and 5
    // add nothing, and any other value yields the filter and label form.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbo, SessionSettings portalSettings) {
        // The script name is set here before any other step, because getScriptName below reads it
        // back.
        AppHelper.setScriptName(request, response, dbo, portalSettings);
        // Access is checked before any parameter is read or any query runs, with the module key
        // "2" and a true flag.
        AppHelper.checkModuleAccess(request, portalSettings, dbo, "2", true);

        // scriptName is used as a prefix for every client element id and for the pU.ps namespace
        // below, so several pages can share one document without id clashes.
        String scriptName = AppHelper.getScriptName(request);
        String filterLabel = "";
        StringBuilder sbhtml = new StringBuilder();

        // rpMode chooses the branch, and it is passed to writeOutput unchanged at the end.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String itemLocation = "";
                // A location filter is only looked up when multiple office locations are enabled;
                // otherwise itemLocation stays empty and no LocationID key is added.
                if (portalSettings.isMultiOfficeLocation()) {
                    itemLocation = AppHelper.locationFilterValue(request, portalSettings, dbo, "-1");
                }
                // Each filter starts as an empty string, so a missing parameter and a blank one
                // lead to the same result: the key is left out of searchParams.
                String sCategoryID = "", sBarcode = "", sPrice = "", sStatus = "", sName = "", sKey = "";

                if (AppHelper.isNotNullString(AppHelper.getParam(request, "ID"))) {
                    sKey = AppHelper.getStringParam(request, "ID");
                }
                if (AppHelper.isNotNullString(AppHelper.getParam(request, "Name"))) {
                    sName = AppHelper.getStringParam(request, "Name");
                }
                if (AppHelper.isNotNullString(AppHelper.getParam(request, "Barcode"))) {
                    sBarcode = AppHelper.getStringParam(request, "Barcode");
                }
                if (AppHelper.isNotNullString(AppHelper.getParam(request, "Price"))) {
                    sPrice = AppHelper.getStringParam(request, "Price");
                }
                if (AppHelper.isNotNullString(AppHelper.getParam(request, "Status"))) {
                    sStatus = AppHelper.getStringParam(request, "Status");
                }
                if (AppHelper.isNotNullString(AppHelper.getParam(request, "CategoryID"))) {
                    sCategoryID = AppHelper.getStringParam(request, "CategoryID");
                }
                // Only non-blank filters become map entries, so buildServiceQuery sees exactly the
                // criteria the user filled in. For example, Name="bolt" with every other field
                // empty gives one Name entry, plus any location keys.
                Map<String, String> searchParams = new HashMap<>();
                if (AppHelper.isNotBlank(sKey)) {
                    searchParams.put("ID", sKey);
                }
                if (AppHelper.isNotBlank(sName)) {
                    searchParams.put("Name", sName);
                }
                if (AppHelper.isNotBlank(sStatus)) {
                    searchParams.put("Status", sStatus);
                }
                if (AppHelper.isNotBlank(sPrice)) {
                    searchParams.put("Price", sPrice);
                }
                if (AppHelper.isNotBlank(sBarcode)) {
                    searchParams.put("Barcode", sBarcode);
                }
                if (AppHelper.isNotBlank(sCategoryID)) {
                    searchParams.put("CategoryID", sCategoryID);
                }
                if (AppHelper.isNotBlank(itemLocation)) {
                    searchParams.put("LocationID", itemLocation);
                }
                // allowedLocations is added whenever it is non-blank, independent of any location
                // the user picked. Both LocationID and LocationIDs can therefore reach the query
                // builder together.
                if (AppHelper.isNotBlank(portalSettings.allowedLocations)) {
                    searchParams.put("LocationIDs", portalSettings.allowedLocations);
                }

                // The sort key is always set to "1", whatever filters are present.
                searchParams.put("orderby", "1");
                // The pager is created with 200 passed as its limit. Its limitClause is appended
                // to the query and its selectHint is put right after SELECT.
                QueryInfo queryInfo = AppHelper.createPagerWithLimit(request, portalSettings, 200);

                String segSql = "SELECT " + queryInfo.selectHint() + DefaultReport.buildServiceQuery(searchParams);
                String itemSql = segSql + " " + queryInfo.limitClause;
                // The same itemSql string feeds the row query, computeTotals and
                // pageSelectDefault, so the pager and totals describe exactly the rows that are
                // listed.
                ResultSetWrapper items = dbo.query(itemSql);
                int count = 0;
                AppHelper.computeTotals(portalSettings, dbo, queryInfo, itemSql);
                // The table id table_barcode_SalesItems is hard-coded in the script built by the
                // default branch. Renaming it here would make Generate Labels find no rows.
                if (rpMode == 1) {
                    // The category header is only hidden with a "hide" class and never left out.
                    // This keeps every row at six cells, so the script's fixed cell indexes (2
                    // name, 3 price, 4 code, 5 quantity) stay valid whether product attributes are
                    // on or off.
                    AppHelper.appendHtml(sbhtml, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" id=\"table_barcode_SalesItems\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th st=\"0\" class=\"" + (((portalSettings.getSettingInt("UseProductsAttributes")) == 0) ? "hide" : "") + "\">" + AppHelper.translate(portalSettings, (portalSettings.getItemCategoryLabel())) + "</th>"
                            + "<th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + AppHelper.translate(portalSettings, "Name") + "</th>"
                            + "<th  st=\"2\" >" + AppHelper.translate(portalSettings, "Price") + "</th>"
                            + "<th  st=\"0\"  >" + AppHelper.translate(portalSettings, "Barcode") + "</th>"
                            + "<th  st=\"0\"  >" + AppHelper.translate(portalSettings, "Qty of labels") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                // count grows for every fetched row in modes 1 to 3, but it is only shown in mode
                // 1, as the total in the pager footer.
                while (items.next()) {
                    count++;
                    if (rpMode == 1) {
                        // Text cells are HTML-escaped because the script later copies their
                        // innerHTML straight into the label data. The price cell uses formatPrice
                        // with the currency HTML entity, so labels print the price as shown here.
                        AppHelper.appendHtml(sbhtml,
                                "<tr><td class=\"" + (((portalSettings.getSettingInt("UseProductsAttributes")) == 0) ? "hide" : "") + "\">" + AppHelper.escapeHtml(items.getString("Category")) + "</td>"
                                        + "<td>" + AppHelper.escapeHtml(items.getString("ID")) + "</td>"
                                        + "<td>" + AppHelper.escapeHtml(items.getString("Name")) + "</td>"
                                        + "<td>" + AppHelper.formatPrice(items.getRoundedDouble("Price"), portalSettings.getCurrencyHtmlEntity()) + "</td>"
                                        + "<td>" + AppHelper.escapeHtml(items.getString("BarcodeG")) + "</td>"
                                        + "<td><input type=\"number\" min=\"0\" step=\"1\" /></td>"
                                        + "</tr>");
                    }
                }
                // refreshRows is called after the loop in every mode that runs the query.
                items.refreshRows();
                if (rpMode == 1) {
                    AppHelper.appendHtml(sbhtml,
                            "</tbody></table></div>");
                    // The page selector and the totals footer come after the closing table tags,
                    // so they sit outside the scrolling div.
                    AppHelper.appendHtml(sbhtml, AppHelper.pageSelectDefault(portalSettings, dbo, queryInfo, itemSql));
                    AppHelper.appendHtml(sbhtml,
                            AppHelper.pagerTotalsHtml(portalSettings, queryInfo, AppHelper.translate(portalSettings, "Total") + " " + AppHelper.translate(portalSettings, "Records"), AppHelper.formatCount((double) count)));
                }
                break;
            // Modes 4 and 5 leave sbhtml empty, so writeOutput gets no body markup for them.
            case 4:
            case 5:
                break;
            // Any rpMode other than 1 to 5 builds the filter form, including a request that sends
            // no usable mode.
            default:
                AppHelper.writeFilterHeader(sbhtml, portalSettings, scriptName);
                // Each text filter is pre-filled from the current request, so a submitted search
                // keeps its values when the form is drawn again.
                AppHelper.appendTextInput(sbhtml, portalSettings, "ID", (AppHelper.isNotNullString(AppHelper.getParam(request, "ID"))) ? AppHelper.getStringParam(request, "ID") : "", AppHelper.translate(portalSettings, portalSettings.getServiceLabel()) + "-ID");
                AppHelper.appendTextInput(sbhtml, portalSettings, "Name", (AppHelper.isNotNullString(AppHelper.getParam(request, "Name"))) ? AppHelper.getStringParam(request, "Name") : "", AppHelper.translate(portalSettings, "Name"));
                AppHelper.appendTextInput(sbhtml, portalSettings, "Barcode", (AppHelper.isNotNullString(AppHelper.getParam(request, "Barcode"))) ? AppHelper.getStringParam(request, "Barcode") : "", AppHelper.translate(portalSettings, "Barcode"));
                // The empty "Any" option sends a blank Status, which the mode-1 branch leaves out
                // of the query. "Enabled" is preselected only when HideDisabledRecordsinViews is
                // 1.
                AppHelper.appendFormGroup(sbhtml, portalSettings, AppHelper.translate(portalSettings, "Status"),
                        "<select class=\"form-control\" name=\"Status\">"
                                + "<option value=\"\">" + AppHelper.translate(portalSettings, "Any") + "</option>"
                                + "     <option value=\"1\" " + ((portalSettings.getSettingInt("HideDisabledRecordsinViews") == 1) ? "selected" : "") + " >" + AppHelper.translate(portalSettings, "Enabled") + "</option>"
                                + "     <option value=\"0\"  >" + AppHelper.translate(portalSettings, "Disabled") + "</option>"
                                + "</select>");

                // Extra attribute fields are only added when UseProductsAttributes is exactly 1.
                // The table above, in contrast, hides its category column for the value 0.
                if ((portalSettings.getSettingInt("UseProductsAttributes")) == 1) {
                    AppHelper.appendAttributeFields(sbhtml, scriptName, portalSettings);
                }
                // The location selector is drawn under the same multi-location check that guards
                // the mode-1 lookup, so both sides agree on whether a location filter exists.
                if (portalSettings.isMultiOfficeLocation()) {
                    AppHelper.appendLocationSelector(sbhtml, portalSettings, "", "-1");
                }
                AppHelper.appendSearchBox(sbhtml, portalSettings, scriptName);

                // This second form is never submitted. Its inputs have ids but no names, and the
                // script below reads them by id to build the label settings.
                AppHelper.appendHtml(sbhtml, "<hr class='clear'/><div class=\"clear mt10 right\" ><form class=\"datasearchform form-horizontal\" ><div class=\"col-sm-6 \" >");
                // The Code Type value is read as a number into pc.ctype: 1 for a linear barcode
                // and 2 for a QR code.
                AppHelper.appendFormGroup(sbhtml, portalSettings,
                        AppHelper.translate(portalSettings, "Code Type"),
                        " <select class=\"form-control\" id=\"" + scriptName + "CType\">\n"
                                + " <option value=\"1\" selected >1D Barcode</option>\n"
                                + " <option value=\"2\">QRCode</option>\n"
                                + "        </select>");
                // The font size is typed in pixels. When it is non-empty the script uses it for
                // both font-size and line-height.
                AppHelper.appendFormGroup(sbhtml, portalSettings,
                        AppHelper.translate(portalSettings, "Text Font Size"), "<input type=\"number\" min=\"6\" step=\"1\" value=\"\" class=\"form-control\" id=\"" + scriptName + "fontsize\" >\n");
                // Only value 50 (continuous feed) shows the custom paper panel, through the
                // onchange handler. The other values match the label count per sheet in their
                // text, and choosing one of them hides the panel again.
                AppHelper.appendFormGroup(sbhtml, portalSettings,
                        AppHelper.translate(portalSettings, "Paper Format/Layout"), " <select class=\"form-control\" id=\"" + scriptName + "Layout\" onchange=\"if(this.value==50)$('#" + scriptName + "ContinuousFeed').show();else $('#" + scriptName + "ContinuousFeed').hide();\">\n"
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

                AppHelper.appendHtml(sbhtml, "</div><div class=\"col-sm-6 right\" >");

                // The two barcode toggles start checked and the three name and price toggles start
                // unchecked. The script reads each one by its scriptName-prefixed id.
                AppHelper.appendToggleCheckbox(sbhtml, portalSettings, "ShowCoyName", "1", "0", false, "Show " + portalSettings.getCompanyLabel() + " Name", null, "id", scriptName + "ShowCoyName");
                AppHelper.appendToggleCheckbox(sbhtml, portalSettings, "ShowName", "1", "0", false, "Show " + portalSettings.getServiceLabel() + " Name", null, "id", scriptName + "ShowName");
                AppHelper.appendToggleCheckbox(sbhtml, portalSettings, "ShowPrice", "1", "0", false, "Show " + portalSettings.getServiceLabel() + " Price", null, "id", scriptName + "ShowPrice");
                AppHelper.appendToggleCheckbox(sbhtml, portalSettings, "ShowCode", "1", "0", true, "Show Barcode Text", null, "id", scriptName + "ShowCode");
                AppHelper.appendToggleCheckbox(sbhtml, portalSettings, "ShowBarCode", "1", "0", true, "Show Barcode", null, "id", scriptName + "ShowBarCode");
                AppHelper.appendHtml(sbhtml, "</div>");
                AppHelper.appendHtml(sbhtml, "<div class='clear'/>");
                // The continuous-feed panel starts hidden with display:none. Its values are only
                // read when the layout is 50, so values left in it under other layouts are
                // ignored.
                AppHelper.appendHtml(sbhtml, "<div id=\"" + scriptName + "ContinuousFeed\" style=\"display:none\">");
                AppHelper.appendHtml(sbhtml, "<div class=\"col-sm-6 \" >");

                // Changing the unit rewrites the text of every bc_uom span, so the size and margin
                // labels always show the chosen unit. The value itself (mm, cm, in or pt) is
                // appended to each number as a CSS unit.
                AppHelper.appendFormGroup(sbhtml, portalSettings,
                        AppHelper.translate(portalSettings, "Unit of Measurement"), "<select  class=\"form-control\" id=\"" + scriptName + "bc_unitm\" onchange=\"$('.bc_uom').text(this.options[this.selectedIndex].text)\">\n"
                        + "<option value=\"mm\">Millimeters</option>\n"
                        + "<option value=\"cm\">Centimeters</option>\n"
                        + "<option value=\"in\" selected>Inches</option>\n"
                        + "<option value=\"pt\">Points</option>\n"
                        + "</select>\n");
                AppHelper.appendFormGroup(sbhtml, portalSettings,
                        AppHelper.translate(portalSettings, "Paper Width (<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + scriptName + "bc_width\" >\n");
                AppHelper.appendFormGroup(sbhtml, portalSettings,
                        AppHelper.translate(portalSettings, "Paper Height (<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + scriptName + "bc_height\" >\n");
                AppHelper.appendFormGroup(sbhtml, portalSettings,
                        AppHelper.translate(portalSettings, "Display Area Width (<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + scriptName + "pa_width\" >\n");
                AppHelper.appendFormGroup(sbhtml, portalSettings,
                        AppHelper.translate(portalSettings, "Display Area Height (<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + scriptName + "pa_height\" >\n");


                AppHelper.appendHtml(sbhtml, "</div>");
                AppHelper.appendHtml(sbhtml, "<div class=\"col-sm-6 \" >");
                // Orientation 1 adds a -90 degree rotation to the display-area style. It only
                // applies in continuous-feed mode.
                AppHelper.appendFormGroup(sbhtml, portalSettings,
                        AppHelper.translate(portalSettings, "Orientation"), "<select  class=\"form-control\" id=\"" + scriptName + "bc_orientation\" >\n"
                        + "<option value=\"0\">Portrait</option>\n"
                        + "<option value=\"1\">Landscape</option>\n"
                        + "</select>\n");
                // The four margins are joined by the script in top, right, bottom, left order,
                // which is the order of the CSS margin shorthand. With inches, a top of 0.2 and
                // the rest empty gives "0.2in 0 0 0 ".
                AppHelper.appendFormGroup(sbhtml, portalSettings,
                        AppHelper.translate(portalSettings, "Margin Left(<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + scriptName + "dam_left\" >\n");
                AppHelper.appendFormGroup(sbhtml, portalSettings,
                        AppHelper.translate(portalSettings, "Margin Right(<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + scriptName + "dam_right\" >\n");
                AppHelper.appendFormGroup(sbhtml, portalSettings,
                        AppHelper.translate(portalSettings, "Margin Top(<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + scriptName + "dam_top\" >\n");
                AppHelper.appendFormGroup(sbhtml, portalSettings,
                        AppHelper.translate(portalSettings, "Margin Bottom(<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\"" + scriptName + "dam_bottom\" >\n");
                AppHelper.appendHtml(sbhtml, "</div>");
                AppHelper.appendHtml(sbhtml, "</div>");


                // Generate Labels and Print both reach the iframe by its name, scriptName plus a
                // double underscore. The iframe id below uses a single underscore, so the name
                // attribute is the one that must match here.
                AppHelper.appendHtml(sbhtml, "<div class='clear'/><input type=\"button\" onclick=\"pU.ps." + scriptName + ".preparegenlabels();return false;\"  class=\"btn btn-primary\" value=\"Generate Labels\" /> "
                        + " <input type=\"button\" onclick=\"window.frames['" + scriptName + "__barcodeframe'].printFrame();return false;\"  class=\"btn btn-primary\" value=\"Print\" />"
                        + "</div>"
                        + "</form>"
                        + "<script>"
                        + "pU.ps." + scriptName + "." + "preparegenlabels=function()\n"
                        + "{\n"
                        + "var pc={};\n"
                        + "pc.showcoyname=$$('" + scriptName + "ShowCoyName').checked?1:0;\n"
                        + "pc.showname=$$('" + scriptName + "ShowName').checked?1:0;\n"
                        + "pc.showprice=$$('" + scriptName + "ShowPrice').checked?1:0;\n"
                        + "pc.showcode=$$('" + scriptName + "ShowCode').checked;\n"
                        + "pc.showbarcode=$$('" + scriptName + "ShowBarCode').checked;\n"
                        + "pc.layout=$$$('" + scriptName + "Layout')*1;\n"
                        + "pc.ctype=$$$('" + scriptName + "CType')*1;\n"
                        + " pc.extra_paper_style='';"
                        + " pc.extra_da_style='';"
                        + " if(pc.layout==50) {"
                        + "var uom=$$$('" + scriptName + "bc_unitm');"
                        + " if($$$('" + scriptName + "bc_width')!='') pc.extra_paper_style+=' width: '+$$$('" + scriptName + "bc_width')+uom+'; ';"
                        + " if($$$('" + scriptName + "bc_height')!='') pc.extra_paper_style+=' height: '+$$$('" + scriptName + "bc_height')+uom+'; ';"
                        + " if($$$('" + scriptName + "pa_width')!='') pc.extra_da_style+=' width: '+$$$('" + scriptName + "pa_width')+uom+'; ';"
                        + " if($$$('" + scriptName + "pa_height')!='') pc.extra_da_style+=' height: '+$$$('" + scriptName + "pa_height')+uom+'; ';"
                        + "if(pc.extra_da_style=='') pc.extra_da_style=pc.extra_paper_style;"
                        + "var dam='';"
                        + " if($$$('" + scriptName + "dam_top')=='') dam+='0 '; else dam+=$$$('" + scriptName + "dam_top')+uom+' ';"
                        + " if($$$('" + scriptName + "dam_right')=='')dam+='0 '; else  dam+=$$$('" + scriptName + "dam_right')+uom+' ';"
                        + " if($$$('" + scriptName + "dam_bottom')=='')dam+='0 '; else  dam+=$$$('" + scriptName + "dam_bottom')+uom+' ';"
                        + " if($$$('" + scriptName + "dam_left')=='')dam+='0 '; else  dam+=$$$('" + scriptName + "dam_left')+uom+' ';"
                        + " if(dam=='' || dam=='0 0 0 0 ') pc.extra_da_style+=' margin: auto auto;';"
                        + " else "
                        + "pc.extra_da_style+=' margin: '+dam+'; ';"
                        + "pc.extra_da_style+=' overflow: hidden;';"
                        + " if($$$('" + scriptName + "bc_orientation')==1) pc.extra_da_style+=' transform: rotate(-90deg); ';"
                        + " }"
                        + "pc.extra_fontsize='';"
                        + " if($$$('" + scriptName + "fontsize')!='') pc.extra_fontsize+=' font-size: '+$$$('" + scriptName + "fontsize')+'px;line-height: '+$$$('" + scriptName + "fontsize')+'px; ';"
                        + "pc.items=[];"
                        + "\tvar items=  $(\"#table_barcode_SalesItems tbody\").find(\"tr.trshown\")\n"
                        + "\tvar len=items.length;\n"
                        + "\tvar i=0;\n"
                        + "\tvar sn=0;\n"
                        + "\tfor(i=0;i<len;i++)\n"
                        + "\t{\n"
                        + "\t\tvar sitem=items.eq(i).children();\n"
                        + " var qty=sitem.eq(5).children().eq(0).val()*1;"
                        + "               if(qty==0) continue;\n"
                        + " sn++;"
                        + "              var itemsdata={"
                        + "'sn':sn"
                        + ",'name':sitem[2].innerHTML"
                        + ",'price':sitem[3].innerHTML"
                        + ",'code':sitem[4].innerHTML"
                        + ",'qty':qty"
                        + "};\n"
                        + "pc.items.push(itemsdata);"
                        + "\t}\n"
                        + "if(sn==0){alert('Enter qty of labels for the displayed " + portalSettings.getServiceLabel() + "(s)');return;}"
                        + "window.frames['" + scriptName + "__barcodeframe'].generateLabels(pc);"
                        + "};\n"
                        + "</script>"
                        + "<hr class='clear'/>"
                        + "       <div class=\"myIframe\"  >"
                        + "<iframe printable=\"1\" id=\"" + scriptName + "_barcodeframe\" name=\"" + scriptName + "__barcodeframe\"  src=\"Prod_BarcodeFrame.jsp\" ></iframe>"
                        + "</div>"
                );
                break;
        }

        // The page title joins the translated "Print " with the service label. The rpMode is
        // passed through so writeOutput can tell which step produced the body.
        AppHelper.writeOutput(request, response, dbo, portalSettings, AppHelper.translate(portalSettings, "Print ") + portalSettings.getServiceLabel() + " Barcode/Price-tags", sbhtml, rpMode);
    }

    // Returns the same string that is used as the servlet name in the WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "Admin_Serv_BarcodePrint";
    }
}
