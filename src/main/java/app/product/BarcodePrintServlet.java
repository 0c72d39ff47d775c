/*
 * Renders the product barcode and price-tag printing page, and the value of rpMode decides what is
 * built. In modes 1 to 3 it reads product filters from the request, runs a paged product query and
 * counts the rows, and only mode 1 writes them as an HTML table with a label-quantity input on
 * each row, followed by a pager and totals. Modes 4 and 5 add nothing. Any other value builds the
 * filter form, the label-layout controls, a client script and an iframe. Every branch ends in
 * AppHelper.writeOutput. The script finds the mode-1 table by its id and its cells by position, so
 * the two must change together.
 */
package app.product;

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

@WebServlet(name = "Prod_BarcodePrint",
        urlPatterns = {"/Prod_BarcodePrint",
            "/Prod_BarcodePrint.jsp"})
public class BarcodePrintServlet extends BaseServlet {

    // Runs the session check and the module check for "94,95" before any parameter is read or any
    // HTML is built. It then fills the single StringBuilder sb in whichever branch rpMode picks,
    // and hands sb to writeOutput at the end.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings sessionSettings)  {
        AppHelper.checkSession(request, response, sessionSettings, dbConnector);
        AppHelper.checkModuleAccess2(request, sessionSettings, dbConnector, "94,95", true);
        String scriptname = AppHelper.getScriptName(request);
        String sql = "";
        int totalrecords;
        StringBuilder sb = new StringBuilder();
        // Only the values 1 to 5 have their own case labels. Every other integer, including
        // whatever getIntParam returns when the parameter is absent, reaches the default branch,
        // which builds the form.
        final int rpmode = AppHelper.getIntParam(request, "rpMode");
        switch (rpmode) {
            case 1:
            case 2:
            case 3: {
                // pidAccess selects one of two data shapes for the whole branch. When it is true,
                // the query comes from productStockSql, the filters use the keys PID and Product,
                // and rows are read as PID, Product, SellingPrice, Currency and UnitsInStock. When
                // it is false, the query comes from productListSql with the keys ID and Name, and
                // rows are read as ID, Name and Price.
                boolean pidAccess = sessionSettings.isAccessAllowedCsv("102,103");
                String productid = "";
                String name = "";
                String status = "";
                String barcode = "";
                String categoryid = "";
                String classid = "";
                String warehouseid = "";
                String locationid = "";
                // The location filter is only resolved in multi-office mode. With stock access it
                // passes "102" to locationFilterValue, otherwise "-1". In single-office mode
                // locationid stays empty, so LocationID is never added to the map.
                if (pidAccess) {
                    if (sessionSettings.isMultiOfficeLocation()) {
                        locationid = AppHelper.locationFilterValue(request, sessionSettings, dbConnector, "102");
                    }
                } else {
                    if (sessionSettings.isMultiOfficeLocation()) {
                        locationid = AppHelper.locationFilterValue(request, sessionSettings, dbConnector, "-1");
                    }
                }
                // A parameter is only copied when its raw request value is non-null. Otherwise the
                // field keeps "", and the isNotBlank checks further down leave it out of the
                // filter map, so an absent parameter and an empty one both mean "no filter".
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
                    productid = AppHelper.getParam(request, "ID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Name"))) {
                    name = AppHelper.getParam(request, "Name");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Barcode"))) {
                    barcode = AppHelper.getParam(request, "Barcode");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Status"))) {
                    status = AppHelper.getParam(request, "Status");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CategoryID"))) {
                    categoryid = AppHelper.getParam(request, "CategoryID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ClassID"))) {
                    classid = AppHelper.getParam(request, "ClassID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "WareHouseID"))) {
                    warehouseid = AppHelper.getParam(request, "WareHouseID");
                }
                Map<String, String> filtersMap = new HashMap<String, String>();
                // The product id and name each go under exactly one of two keys, picked by
                // pidAccess, so each SQL builder only receives the keys of its own shape. For
                // example, ID=15 with pidAccess true puts PID=15 into the map and does not add ID.
                if (AppHelper.isNotBlank(productid) && pidAccess == false) {
                    filtersMap.put("ID", productid);
                }
                if (AppHelper.isNotBlank(productid) && pidAccess == true) {
                    filtersMap.put("PID", productid);
                }
                if (AppHelper.isNotBlank(name) && pidAccess == false) {
                    filtersMap.put("Name", name);
                }
                if (AppHelper.isNotBlank(name) && pidAccess == true) {
                    filtersMap.put("Product", name);
                }
                if (AppHelper.isNotBlank(status)) {
                    filtersMap.put("Status", status);
                }
                if (AppHelper.isNotBlank(barcode)) {
                    filtersMap.put("Barcode", barcode);
                }
                if (AppHelper.isNotBlank(categoryid)) {
                    filtersMap.put("CategoryID", categoryid);
                }
                if (AppHelper.isNotBlank(classid)) {
                    filtersMap.put("ClassID", classid);
                }
                if (AppHelper.isNotBlank(warehouseid)) {
                    filtersMap.put("WareHouseID", warehouseid);
                }
                if (AppHelper.isNotBlank(locationid)) {
                    filtersMap.put("LocationID", locationid);
                }
                // The session's allowedLocations is added whenever it is non-blank, independently
                // of the single LocationID filter, so both keys can be in the map at once.
                if (AppHelper.isNotBlank(sessionSettings.allowedLocations)) {
                    filtersMap.put("LocationIDs", sessionSettings.allowedLocations);
                }
                // The ordering flag, like the id and name keys, uses a different key for each
                // query shape, "orderbypid" or "orderby", and exactly one of them is always set.
                if (pidAccess) {
                    filtersMap.put("orderbypid", "1");
                } else {
                    filtersMap.put("orderby", "1");
                }
                // The pager is created with 200 as its limit argument. Its select prefix goes
                // straight after SELECT, and its limit clause is appended after the builder's SQL
                // so that it ends the statement.
                QueryInfo queryInfo = AppHelper.createPagerWithLimit(request, sessionSettings, 200);
                if (pidAccess) {
                    sql = "SELECT " + queryInfo.getSelectPrefix() + DefaultReport.productStockSql(filtersMap);
                } else {
                    sql = "SELECT " + queryInfo.getSelectPrefix() + DefaultReport.productListSql(filtersMap);
                }
                sql += " " + queryInfo.limitClause;
                totalrecords = 0;

                // The same limited SQL string is both executed and passed to computeTotals, and
                // later to pageSelectDefault, so the page rows, the totals and the page selector
                // all come from one query text.
                ResultSetWrapper rs = dbConnector.query(sql);
                AppHelper.computeTotals(sessionSettings, dbConnector, queryInfo, sql);
                // Modes 2 and 3 also run the query and count the rows, but they write nothing into
                // sb here. Only rpmode is passed on to writeOutput.
                if (rpmode == 1) {

                    // The header defines eight columns in a fixed order: category, ID, name, UOM,
                    // price, barcode, stock quantity and label quantity. The category column is
                    // hidden by CSS rather than left out when UseProductsAttributes is 0, which
                    // keeps the cell positions the script relies on the same in both settings.
                    AppHelper.appendString(sb, "<div  class=\"scrolldiv table-responsive\">" + "<table class=\"advtablesorter table table-condensed table-striped table-hover\"" + " id=\"table_barcode_SalesItems\" >" + "<thead>" + "<tr>" + "<th st=\"0\" class=\"" + (sessionSettings.getSettingInt("UseProductsAttributes") == 0 ? "hide" : "") + "\">" + AppHelper.translate(sessionSettings, sessionSettings.getItemCategoryLabel()) + "</th>" + "<th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + AppHelper.translate(sessionSettings, "Name") + "</th>" + "<th title=\"" + AppHelper.translate(sessionSettings, "Unit of measure") + "\">" + AppHelper.translate(sessionSettings, "UOM") + "</th>" + "<th  st=\"2\" >" + AppHelper.translate(sessionSettings, "Selling Price") + "</th>" +
                            "<th  st=\"0\"  >" + AppHelper.translate(sessionSettings, "Barcode") + "</th>"
                            + "<th  st=\"0\"  title=\"" + AppHelper.translate(sessionSettings, "Units In Stock") + "\" >" + AppHelper.translate(sessionSettings, "Qty") + "</th>" +
                            "<th  st=\"0\"  >" + AppHelper.translate(sessionSettings, "Qty of labels") + "</th>" + ""
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");


                }
                // totalrecords counts only the rows this limited query returns, so it is at most
                // one page of rows and not the full match count.
                while (rs.next()) {
                    totalrecords++;
                    if (rpmode == 1) {
                        // Each text cell is escaped with toSafeHtml. For stock rows the price uses
                        // SellingPrice with the currency entity of that row's Currency. Otherwise
                        // it uses Price with the session currency. The stock cell is empty unless
                        // pidAccess is true. The last cell is an empty number input with min 0,
                        // which the script reads as child 7 of the row.
                        AppHelper.appendString(sb, new StringBuilder().append("<tr><td class=\"").append((sessionSettings.getSettingInt("UseProductsAttributes") == 0 ? "hide" : "")).append("\">").append(AppHelper.toSafeHtml(rs.getString("Category"))).
                                append("</td>").
                                append("<td>").append(AppHelper.toSafeHtml(rs.getString((pidAccess) ? "PID" : "ID"))).append("</td>").
                                append("<td>").
                                append(AppHelper.toSafeHtml(rs.getString((pidAccess) ? "Product" : "Name"))).
                                append("</td>").
                                append("<td>").append(AppHelper.toSafeHtml(rs.getString("Measure"))).append("</td>").
                                append("<td>").append(((pidAccess)
                                ? AppHelper.formatMoneyWithCurrency(rs.getDoubleValue("SellingPrice"), sessionSettings.getCurrencyHtmlEntityById(rs.getInt("Currency")))
                                : AppHelper.formatMoneyWithCurrency(rs.getDoubleValue("Price"), sessionSettings.getCurrencyHtmlEntity())
                        )).append("</td>").
                                append("<td>").append(AppHelper.toSafeHtml(rs.getString("BarcodeG"))).append("</td>").
                                append("<td>").append((pidAccess)?AppHelper.formatQuantity(rs.getDoubleValue("UnitsInStock")):"").append("</td>").
                                append("<td><input type=\"number\" min=\"0\" step=\"1\" /></td>").
                                append("</tr>").toString());
                    }
                }
                rs.refreshRows();
                if (rpmode == 1) {
                    AppHelper.appendString(sb, "</tbody></table></div>");
                    // After the table closes, the page selector and a "Total Records" line are
                    // appended. The line shows totalrecords formatted as a quantity, so 37 rows on
                    // the page are shown as the formatted quantity 37.
                    AppHelper.appendString(sb, AppHelper.pageSelectDefault(sessionSettings, dbConnector, queryInfo, sql));
                    AppHelper.appendString(sb, AppHelper.pagerTotalsHtml(sessionSettings, queryInfo,
                            new StringBuilder().append(AppHelper.translate(sessionSettings, "Total")).append(" ").
                            append(AppHelper.translate(sessionSettings, "Records")).toString(),
                            AppHelper.formatQuantity((double) (totalrecords))));

                }
                break;
            }
            // Modes 4 and 5 leave sb empty, but execution still falls through to writeOutput with
            // that rpmode.
            case 4:
            case 5:
                break;

            // The filter inputs below are pre-filled from the same request parameters that modes 1
            // to 3 read, so the entered filters carry over between the form and the results.
            default:
                AppHelper.writePrintFilters(sb, sessionSettings, scriptname, new String[]{});
                AppHelper.appendTextInput(sb, sessionSettings, "ID",
                        (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) ? AppHelper.getParam(request, "ID") : "",
                        new StringBuilder().append(AppHelper.translate(sessionSettings, sessionSettings.getProductLabel())).append("-ID").toString()
                );
                AppHelper.appendTextInput(sb, sessionSettings, "Name",
                        (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Name"))) ? AppHelper.getParam(request, "Name") : "",
                        AppHelper.translate(sessionSettings, "Name")
                );
                AppHelper.appendTextInput(sb, sessionSettings, "Barcode",
                        (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Barcode"))) ? AppHelper.getParam(request, "Barcode") : "",
                        AppHelper.translate(sessionSettings, "Barcode")
                );
                // The "Any" option posts an empty Status, which isNotBlank rejects, so it adds no
                // Status filter. "Enabled" posts 1 and is preselected only when the setting
                // HideDisabledRecordsinViews equals 1.
                AppHelper.appendCategoryPickerWithValue(sb, sessionSettings, AppHelper.translate(sessionSettings, "Status"),
                        new StringBuilder().append("<select class=\"form-control\" name=\"Status\">")
                        .append("<option value=\"\">").append(AppHelper.translate(sessionSettings, "Any")).append("</option>")
                        .append("     <option value=\"1\" ").append((sessionSettings.getSettingInt("HideDisabledRecordsinViews") == 1) ? "selected" : "").append(" >").append(AppHelper.translate(sessionSettings, "Enabled")).append("</option>")
                        .append("     <option value=\"0\"  >").append(AppHelper.translate(sessionSettings, "Disabled")).append("</option>")
                        .append("</select>").toString());
                // The attribute filters only appear when UseProductsAttributes is 1, which is the
                // same setting that unhides the category column in the results table.
                if (sessionSettings.getSettingInt("UseProductsAttributes") == 1) {
                    AppHelper.writeProductAttributes(sb, scriptname, sessionSettings);
                    AppHelper.writeAttributeFields(sb, scriptname, sessionSettings);
                }
                if (sessionSettings.isMultiOfficeLocation()) {
                    AppHelper.writeLocationPicker(sb, sessionSettings, "", "-1");
                }
                AppHelper.writeWarehouseSelector(sb, sessionSettings, "warehousepicker", "WareHouseID",
                        AppHelper.translate(sessionSettings, sessionSettings.getWareHouseLabel()), new String[]{});
                AppHelper.writeSearchBox(sb, sessionSettings, scriptname);
                // A separate form holds the label settings. Every control id in it is prefixed
                // with scriptname, so the script's $$ and $$$ lookups, which use the same prefix,
                // find the right elements.
                AppHelper.appendString(sb,"<hr class='clear'/><div class=\"clear mt10 right\" ><form class=\"datasearchform form-horizontal\" ><div class=\"col-sm-6 \" >");
                // Code Type posts 1 for a 1D barcode and 2 for a QR code, and the script turns the
                // choice into a number with *1 as pc.ctype.
                AppHelper.appendCategoryPickerWithValue(sb, sessionSettings, AppHelper.translate(sessionSettings, "Code Type"),
                        " <select class=\"form-control\" id=\""+scriptname+"CType\">\n" +
                        " <option value=\"1\" selected >1D Barcode</option>\n" +
                        " <option value=\"2\">QRCode</option>\n" +
                        "        </select>");
                // The font size applies to every layout. If a size is given, the script sets both
                // font-size and line-height in px, so entering 9 gives "font-size:
                // 9px;line-height: 9px;". If the field is empty, extra_fontsize stays ''.
                AppHelper.appendCategoryPickerWithValue(sb, sessionSettings, AppHelper.translate(sessionSettings, "Text Font Size"),
                        "<input type=\"number\" min=\"6\" step=\"1\" value=\"\" class=\"form-control\" id=\""+scriptname+"fontsize\" >\n");
                // Layout 50 is continuous feed; it shows the custom paper settings below
                AppHelper.appendCategoryPickerWithValue(sb, sessionSettings, AppHelper.translate(sessionSettings, "Paper Format/Layout"),
                        " <select class=\"form-control\" id=\""+scriptname+"Layout\" onchange=\"if(this.value==50)$('#"+scriptname+"ContinuousFeed').show();else $('#"+scriptname+"ContinuousFeed').hide();\">\n" +
                        "<option value=\"\" selected >Please Select</option>\n" +
                        "<option value=\"50\">Continuous feed</option>\n"+
                        "<option value=\"56\">56 per sheet (a4) (1.98\" x 0.72\")</option>\n"+
                        "<option value=\"40\">40 per sheet (a4) (1.799\" x 1.003\")</option>\n" +
                        "<option value=\"30\">30 per sheet (2.756\" x 1.181\")</option>\n" +
                        "<option value=\"24\">24 per sheet (a4) (2.48\" x 1.334\")</option>\n"+
                        "<option value=\"20\">20 per sheet (4\" x 1\")</option>\n" +
                        "<option value=\"18\">18 per sheet (a4) (2.5\" x 1.835\")</option>\n" +
                        "<option value=\"14\">14 per sheet (4\" x 1.33\")</option>\n" +
                        "<option value=\"12\">12 per sheet (a4) (2.5\" x 2.834\")</option>\n" +
                        "<option value=\"10\">10 per sheet (4\" x 2\")</option>\n" +
                        "</select>"+"");
                // In the right column, the three name and price toggles are sent to the frame as 1
                // or 0. ShowCode and ShowBarCode are sent as raw booleans, and they are the two
                // toggles that pass true where the others pass false.
                AppHelper.appendString(sb,"</div><div class=\"col-sm-6 right\" >");
                AppHelper.appendToggleCheckbox(  sb,  sessionSettings,  "ShowCoyName", "1",  "0",  false,  "Show " + sessionSettings.getCompanyLabel() + " Name",null,  new String[]{"id",scriptname+"ShowCoyName"} );
                AppHelper.appendToggleCheckbox(  sb,  sessionSettings,  "ShowName", "1",  "0",  false,  "Show " + sessionSettings.getProductLabel() + " Name",null,  new String[]{"id",scriptname+"ShowName"} );
                AppHelper.appendToggleCheckbox(  sb,  sessionSettings,  "ShowPrice", "1",  "0",  false,  "Show " + sessionSettings.getProductLabel() + " Price",null,  new String[]{"id",scriptname+"ShowPrice"} );
                AppHelper.appendToggleCheckbox(  sb,  sessionSettings,  "ShowCode", "1",  "0",  true,  "Show Barcode Text",null,  new String[]{"id",scriptname+"ShowCode"} );
                AppHelper.appendToggleCheckbox(  sb,  sessionSettings,  "ShowBarCode", "1",  "0",  true,  "Show Barcode",null,  new String[]{"id",scriptname+"ShowBarCode"} );
                AppHelper.appendString(sb, "</div>");
                AppHelper.appendString(sb, "<div class='clear'/>");

                // This block starts hidden and only the Layout onchange handler shows it. The
                // script also reads its fields only when pc.layout is 50, so for other layouts
                // extra_paper_style and extra_da_style stay empty.
                AppHelper.appendString(sb, "<div id=\""+scriptname+"ContinuousFeed\" style=\"display:none\">");

                AppHelper.appendString(sb,"<div class=\"col-sm-6 \" >");
                // Picking a unit rewrites the text of every bc_uom span in the labels below. The
                // unit's value is appended directly as a CSS unit to each size, so a width of 2
                // with Centimeters gives "width: 2cm;".
                AppHelper.appendCategoryPickerWithValue(sb, sessionSettings, AppHelper.translate(sessionSettings, "Unit of Measurement"),
                        "<select  class=\"form-control\" id=\""+scriptname+"bc_unitm\" onchange=\"$('.bc_uom').text(this.options[this.selectedIndex].text)\">\n" +
                        "<option value=\"mm\">Millimeters</option>\n"+
                        "<option value=\"cm\">Centimeters</option>\n"+
                        "<option value=\"in\" selected>Inches</option>\n"+
                        "<option value=\"pt\">Points</option>\n"+
                        "</select>\n");
                // The paper width and height become extra_paper_style. If neither display-area
                // field is filled, extra_da_style copies the paper style, so the display area then
                // matches the paper size.
                AppHelper.appendCategoryPickerWithValue(sb, sessionSettings, AppHelper.translate(sessionSettings, "Paper Width (<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptname+"bc_width\" >\n");
                AppHelper.appendCategoryPickerWithValue(sb, sessionSettings, AppHelper.translate(sessionSettings, "Paper Height (<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptname+"bc_height\" >\n");
                AppHelper.appendCategoryPickerWithValue(sb, sessionSettings, AppHelper.translate(sessionSettings, "Display Area Width (<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptname+"pa_width\" >\n");
                AppHelper.appendCategoryPickerWithValue(sb, sessionSettings, AppHelper.translate(sessionSettings, "Display Area Height (<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptname+"pa_height\" >\n");
                AppHelper.appendString(sb, "</div>");
                AppHelper.appendString(sb, "<div class=\"col-sm-6 \" >");
                // Landscape posts 1, which adds "transform: rotate(-90deg)" to the display-area
                // style. Portrait adds nothing.
                AppHelper.appendCategoryPickerWithValue(sb, sessionSettings, AppHelper.translate(sessionSettings, "Orientation"),
                        "<select  class=\"form-control\" id=\""+scriptname+"bc_orientation\" >\n" +
                        "<option value=\"0\">Portrait</option>\n"+
                        "<option value=\"1\">Landscape</option>\n"+
                        "</select>\n");
                // The four margins are combined in CSS order top, right, bottom, left, and an
                // empty field becomes 0. For example, top 0.1 in inches with the rest empty gives
                // "margin: 0.1in 0 0 0". When all four are empty the result equals "0 0 0 0 " and
                // "margin: auto auto" is used instead. Typing 0 in every field yields "0in"
                // values, so the explicit margin is kept.
                AppHelper.appendCategoryPickerWithValue(sb, sessionSettings, AppHelper.translate(sessionSettings, "Margin Left(<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptname+"dam_left\" >\n");
                AppHelper.appendCategoryPickerWithValue(sb, sessionSettings, AppHelper.translate(sessionSettings, "Margin Right(<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptname+"dam_right\" >\n");
                AppHelper.appendCategoryPickerWithValue(sb, sessionSettings, AppHelper.translate(sessionSettings, "Margin Top(<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptname+"dam_top\" >\n");
                AppHelper.appendCategoryPickerWithValue(sb, sessionSettings, AppHelper.translate(sessionSettings, "Margin Bottom(<span class='bc_uom'>Inches</span>)"),
                        "<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptname+"dam_bottom\" >\n");
                AppHelper.appendString(sb, "</div>");
                AppHelper.appendString(sb, "</div>");
                // "Generate Labels" calls the preparegenlabels function defined in the script
                // below. "Print" calls printFrame in the iframe. Both look the frame up by its
                // name, scriptname plus a double underscore, and not by its id, which has a single
                // underscore. The script reads only table rows with the trshown class. It takes
                // the quantity from the input in child 7, and an empty input gives ''*1, which is
                // 0, so that row is skipped. The name, price and code are copied as the innerHTML
                // of cells 2, 4 and 5, so they keep the escaped and formatted text.
                AppHelper.appendString(sb,"<div class='clear'/><input type=\"button\" onclick=\"pU.ps."+scriptname+".preparegenlabels();return false;\"  class=\"btn btn-primary\" value=\"Generate Labels\" /> " +
                        " <input type=\"button\" onclick=\"window.frames['"+scriptname+"__barcodeframe'].printFrame();return false;\"  class=\"btn btn-primary\" value=\"Print\" />"+
                        "</div>"
                );
                // Client-side script collecting label settings and the row quantities for the barcode frame
                AppHelper.appendString(sb, "</form>"+
                        "<script>"+
                        "pU.ps."+scriptname+".preparegenlabels=function()\n"+
                        "{\n"+
                        "var pc={};\n"+
                        "pc.showcoyname=$$('"+scriptname+"ShowCoyName').checked?1:0;\n"+
                        "pc.showname=$$('"+scriptname+"ShowName').checked?1:0;\n"+
                        "pc.showprice=$$('"+scriptname+"ShowPrice').checked?1:0;\n"+
                        "pc.showcode=$$('"+scriptname+"ShowCode').checked;\n"+
                        "pc.showbarcode=$$('"+scriptname+"ShowBarCode').checked;\n"+
                        "pc.layout=$$$('"+scriptname+"Layout')*1;\n"+
                        "pc.ctype=$$$('"+scriptname+"CType')*1;\n"+
                        " pc.extra_paper_style='';"+
                        " pc.extra_da_style='';"+
                        " if(pc.layout==50) {"+
                        "var uom=$$$('"+scriptname+"bc_unitm');"+
                        " if($$$('"+scriptname+"bc_width')!='') pc.extra_paper_style+=' width: '+$$$('"+scriptname+"bc_width')+uom+'; ';"+
                        " if($$$('"+scriptname+"bc_height')!='') pc.extra_paper_style+=' height: '+$$$('"+scriptname+"bc_height')+uom+'; ';"+
                        " if($$$('"+scriptname+"pa_width')!='') pc.extra_da_style+=' width: '+$$$('"+scriptname+"pa_width')+uom+'; ';"+
                        " if($$$('"+scriptname+"pa_height')!='') pc.extra_da_style+=' height: '+$$$('"+scriptname+"pa_height')+uom+'; ';"+
                        "if(pc.extra_da_style=='') pc.extra_da_style=pc.extra_paper_style;"+
                        "var dam='';"+
                        " if($$$('"+scriptname+"dam_top')=='') dam+='0 '; else dam+=$$$('"+scriptname+"dam_top')+uom+' ';"+
                        " if($$$('"+scriptname+"dam_right')=='')dam+='0 '; else  dam+=$$$('"+scriptname+"dam_right')+uom+' ';"+
                        " if($$$('"+scriptname+"dam_bottom')=='')dam+='0 '; else  dam+=$$$('"+scriptname+"dam_bottom')+uom+' ';"+
                        " if($$$('"+scriptname+"dam_left')=='')dam+='0 '; else  dam+=$$$('"+scriptname+"dam_left')+uom+' ';"+
                        " if(dam=='' || dam=='0 0 0 0 ') pc.extra_da_style+=' margin: auto auto;';"+
                        " else "+
                        "pc.extra_da_style+=' margin: '+dam+'; ';"+
                        "pc.extra_da_style+=' overflow: hidden;';"+
                        " if($$$('"+scriptname+"bc_orientation')==1) pc.extra_da_style+=' transform: rotate(-90deg); ';"+
                        " }" +
                        "pc.extra_fontsize='';"+
                        " if($$$('"+scriptname+"fontsize')!='') pc.extra_fontsize+=' font-size: '+$$$('"+scriptname+"fontsize')+'px;line-height: '+$$$('"+scriptname+"fontsize')+'px; ';"+
                        "pc.items=[];"+
                        "\tvar items=  $(\"#table_barcode_SalesItems tbody\").find(\"tr.trshown\")\n"+
                        "\tvar len=items.length;\n"+
                        "\tvar i=0;\n"+
                        "\tvar sn=0;\n"+
                        "\tfor(i=0;i<len;i++)\n"+
                        "\t{\n"+
                        "\t\tvar sitem=items.eq(i).children();\n"+
                        " var qty=sitem.eq(7).children().eq(0).val()*1;"+
                        "               if(qty==0) continue;\n"+
                        " sn++;"+
                        "              var itemsdata={"+
                        "'sn':sn"+
                        ",'name':sitem[2].innerHTML"+
                        ",'price':sitem[4].innerHTML"+
                        ",'code':sitem[5].innerHTML"+
                        ",'qty':qty"+
                        "};\n"+
                        "pc.items.push(itemsdata);"+
                        "\t}\n"+
                        "if(sn==0){alert('Enter qty of labels for the displayed "+sessionSettings.getProductLabel()+"(s)');return;}"+
                        "window.frames['"+scriptname+"__barcodeframe'].generateLabels(pc);"+
                        "};\n"+
                        "</script>"+
                        "<hr class='clear'/>"+
                        "       <div class=\"myIframe\"  >" +
                        "<iframe printable=\"1\" id=\""+scriptname+"_barcodeframe\" name=\""+scriptname+"__barcodeframe\"  src=\"Prod_BarcodeFrame.jsp\" ></iframe>"+
                        "</div>");
                // By this point the script and the Prod_BarcodeFrame.jsp iframe have been
                // appended. The script only calls generateLabels when at least one row has a
                // non-zero quantity. Otherwise it shows an alert that names the product label and
                // returns.
                break;
        }
        // Every branch reaches this call, including the empty modes 4 and 5. The page title is
        // made by translating "Print " and then appending the product label and "
        // Barcode/Price-tags".
        AppHelper.writeOutput(request, response, dbConnector, sessionSettings,
                new StringBuilder().append(AppHelper.translate(sessionSettings, "Print ")).append(sessionSettings.getProductLabel()).append(" Barcode/Price-tags").toString(),
                sb, rpmode);

    }

    // Returns the same string used as the servlet name in the WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "Prod_BarcodePrint";
    }

}
