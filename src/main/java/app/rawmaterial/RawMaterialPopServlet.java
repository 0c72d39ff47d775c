/*
 * Serves the raw-material picker popup and chooses its output from the integer request parameter
 * rpMode. Modes 1 to 3 gather the request's search fields into a criteria map, build a paged SQL
 * query ordered by name, and stream the rows into one StringBuilder, as an HTML table (mode 1) or
 * an XML document (mode 2). Any value outside 1 to 5 renders the search form instead. When access
 * check 120 passes, that form is preceded by a quick registration form whose inline script adds
 * the newly created row to the top of the results table. Every branch writes into the same buffer,
 * which a single AppHelper.writeOutput call sends at the end together with the mode.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

/**
 * Both URL patterns reach this servlet; the search form built in the default branch posts to the
 * .jsp pattern.
 */
@WebServlet(name = "RawM_PopJS", urlPatterns = { "/RawM_PopJS", "/RawM_PopJS.jsp" })
public class RawMaterialPopServlet extends BaseServlet {
    // The switch only appends to sb; nothing is written to the response until the single
    // writeOutput call after it, so each branch, including the empty ones, ends up there.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnection, SessionSettings settings) {

        /*
        *  RPMODE
        * -------
        * 1 - HTML table of the matching raw materials
        * 2 - XML output of the matching raw materials
        * 3 - runs the search query without writing rows
        * 4, 5 - no output
        * other - search form with the quick registration form
        */
        AppHelper.checkSession(request, response, settings, dbConnection);
        // servletName prefixes client element ids (responsetarget, BarcodeEntry, DCP, Category,
        // namecheck, regeditform) and fills the XML Scriptname attribute, so the generated script
        // and markup must use this same value to find each other.
        String servletName = AppHelper.getScriptName(request);
        String message = "";
        // sb is also handed to the AppHelper custom-field helpers, which receive it as an argument
        // alongside the request and settings.
        StringBuilder sb = new StringBuilder();
        // Cases 1 to 5 are handled explicitly; any other value, including whatever getIntParam
        // yields for a missing parameter, goes to the default branch.
        int mode = AppHelper.getIntParam(request, "rpMode");

        switch (mode) {
        // Modes 4 and 5 append nothing, so writeOutput receives an empty buffer; the quick
        // registration form below submits rpMode 4, but to RawM_Create.jsp.
        case 4:
            break;
        case 5:

            break;
        case 1:
        case 2:
        // All three modes build and run the same query and walk every row; only modes 1 and 2
        // append markup, so mode 3 runs the query and computeTotals without emitting rows.
        case 3: {
            String locationId = "";
            String queryLocationId = "";
            // The location filter is read only in multi-office setups, with "-1" as the default
            // passed to locationFilterValue; otherwise queryLocationId stays empty and is never
            // added to the criteria.
            if (settings.isMultiOfficeLocation()) {
                queryLocationId = AppHelper.locationFilterValue(request, settings, dbConnection, "-1");
            }
            String itemId = "";
            String priceValue = "";
            String nameValue = "";
            String barcodeValue = "";
            String categoryIdValue = "";
            // Each field is tested through getRequestValue but stored from getParam. ID, Price and
            // Name are checked with isNotBlank, while BarcodeMID and CategoryID are checked with
            // isNotNullString; the isNotBlank guards below still keep blank values out of the map.
            itemId = AppHelper.isNotBlank(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getParam(request, "ID") : "";
            priceValue = AppHelper.isNotBlank(AppHelper.getRequestValue(request, "Price")) ? AppHelper.getParam(request, "Price") : "";
            nameValue = AppHelper.isNotBlank(AppHelper.getRequestValue(request, "Name")) ? AppHelper.getParam(request, "Name") : "";
            barcodeValue = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "BarcodeMID")) ? AppHelper.getParam(request, "BarcodeMID") : "";
            categoryIdValue = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CategoryID")) ? AppHelper.getParam(request, "CategoryID") : "";

            // Status is always "1", and every other key is added only when its value is non-blank.
            // For example, a request with only Name=oil yields the map {Status=1, Name=oil}.
            Map<String, String> criteria = new HashMap<>();
            criteria.put("Status", "1");
            if (AppHelper.isNotBlank(itemId)) {
                criteria.put("ID", itemId);
            }
            if (AppHelper.isNotBlank(priceValue)) {
                criteria.put("Price", priceValue);
            }
            if (AppHelper.isNotBlank(nameValue)) {
                criteria.put("Name", nameValue);
            }
            if (AppHelper.isNotBlank(categoryIdValue)) {
                criteria.put("CategoryID", categoryIdValue);
            }
            if (AppHelper.isNotBlank(barcodeValue)) {
                criteria.put("BarcodeMID", barcodeValue);
            }
            if (AppHelper.isNotBlank(queryLocationId)) {
                criteria.put("LocationIDOpt", queryLocationId);
            }

            // The SQL string is assembled as: SELECT, the pager's select clause, the body from
            // rawMaterialsQuery, the custom-field clause, ORDER BY Name, then the pager's limit
            // clause. The ORDER BY and LIMIT must stay last because they follow everything the
            // helpers contribute.
            QueryInfo query = AppHelper.createPager(request, settings);
            String sql = "SELECT " + query.getSelectClause() + DefaultReport.rawMaterialsQuery(criteria);
            sql += AppHelper.buildCustomFieldClause("rawmaterials", 4, null, request, sb, settings, dbConnection);
            sql += " order by `Name` asc ";
            sql += " " + query.limitClause;
            // This exact sql string is reused by computeTotals, htmlPagingInfo and
            // pageSelectDefault, so the paging figures describe the same query that produced the
            // rows.
            ResultSetWrapper rs = dbConnection.query(sql);
            // fetchedRows counts only the rows on this page. It becomes the XML serial number SN
            // and the figure reported as the record total.
            int fetchedRows = 0;

            AppHelper.computeTotals(settings, dbConnection, query, sql);

            String[] customFieldNames = null;
            String[] customFieldTypes = null;
            // The custom-field name and type arrays stay null unless this returns true, and they
            // are read only inside blocks guarded by the same flag.
            boolean hasRawMaterialCustomFields = AppHelper.hasVisibleCustomFields("rawmaterials", 55, null, request, sb, settings, dbConnection);
            // The price shown in the visible column (HTML) or as the Price attribute (XML) depends
            // on access check 243; without it the HTML cell is empty and the XML attribute is left
            // out.
            int showRawMaterialPrice = 0;
            if (settings.isAccessAllowed(243)) {
                showRawMaterialPrice = 1;
            }

            // The header order must match the cell order in the row loop: ID, Name, hidden selling
            // price, price, unit, hidden scaled units, optional category, custom fields, then the
            // optional LID column.
            if (mode == 1) {
                AppHelper.appendHtml(sb,
                        "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover rawmpoptable\" ><thead><tr>"
                                + "<th st=\"1\">ID</th><th st=\"0\">"
                                + AppHelper.translate(settings, "Name")
                                + "</th>" +
                                "<th st=\"2\" class=\"hide\">" + AppHelper.translate(settings, "Selling Price") + "</th>"
                                + "<th st=\"2\">" + AppHelper.translate(settings, "Price") + "</th>" +
                                "<th st=\"0\">" + AppHelper.translate(settings, "Unit") + "</th>"
                                + "<th st=\"0\" class='hide'>" + AppHelper.translate(settings, "Units Scaled") + "</th>"
                                + (settings.getSettingInt("UseProductsAttributes") == 1
                                        ? ("<th st=\"0\">" + AppHelper.translate(settings, settings.getItemCategoryLabel()) + "</th>")
                                        : "")
                );

                // customFieldHeaders returns two parallel arrays, names at index 0 and types at
                // index 1; the row loop reads them by the same position i.
                if (hasRawMaterialCustomFields) {
                    String[][] table = AppHelper.customFieldHeaders("rawmaterials", 52, null, request, sb, settings, dbConnection);
                    customFieldNames = table[0];
                    customFieldTypes = table[1];
                }
                AppHelper.appendHtml(sb, ""
                        + (settings.isMultiOfficeLocation()
                                ? ("<th  title=\"" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + " -ID\" st=\"0\">"
                                        + AppHelper.translate(settings, "LID") + "</th>")
                                : "")
                        + "</tr>"
                        + "</thead>" +
                        "<tbody>");
            }
            // The XML document opens with <data>, the paging info and the material label, then
            // holds one Result element per row, and is closed after the loop by Totals and
            // </data>.
            if (mode == 2) {
                AppHelper.appendHtml(sb, "<data>"
                        + AppHelper.htmlPagingInfo(settings, dbConnection, query, sql)
                        + "<RawMaterialLabel>" + settings.getMaterialLabel() + "</RawMaterialLabel>");

                if (hasRawMaterialCustomFields) {
                    String[][] table = AppHelper.customFieldHeaders("rawmaterials", 51, null, request, sb, settings, dbConnection);
                    customFieldNames = table[0];
                    customFieldTypes = table[1];
                }

            }
            // fetchedRows is incremented before any output, so the first Result gets SN="1".
            while (rs.next()) {
                fetchedRows++;
                if (mode == 1) {
                    // Each row is tagged with "R_" plus the ID and, when BarcodeG is not blank,
                    // "R_" plus the barcode, so the picker can find a row by either value. For
                    // example, ID 12 with barcode A1 gives mid="R_12", barcode="R_A1" and class
                    // "link R_12  R_A1".
                    AppHelper.appendHtml(sb,
                            "<tr onclick=\"pU.rawmaterialpicker.setSelectedValue_Hide(this)\" barcode=\""
                                    + (AppHelper.isNotBlank(rs.getString("BarcodeG")) ? "R_" + escapeHtml(rs.getString("BarcodeG")) : "") + "\" "
                                    +
                                    " mid=\"R_" + rs.getString("ID") + "\" " +
                                    " class=\"link R_" + rs.getString("ID") + " "
                                    + (AppHelper.isNotBlank(rs.getString("BarcodeG")) ? " R_" + escapeHtml(rs.getString("BarcodeG")) : "") + "\" " + ">" +
                                    "        \t\t <td>" + rs.getString("ID") + "</td>" +
                                    "<td>" + escapeHtml(rs.getString("Name")) + "</td>"
                                    + "<td class=\"hide\">"
                                    + AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("Price"), settings.getCurrencyHtmlEntity()) + "</td>" +
                                    "<td>" + (showRawMaterialPrice == 1 ? AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("Price"), settings.getCurrencyHtmlEntity()) : "")
                                    + "</td>" +
                                    "<td>" + escapeHtml(rs.getString("Measure")) + "</td>"
                                    + "<td class='hide'>" + escapeHtml(rs.getString("MeasureC")) + "</td>"
                                    + (settings.getSettingInt("UseProductsAttributes") == 1
                                            ? ("<td header=\"" + settings.getItemCategoryLabel() + "\">" + escapeHtml(rs.getString("Category")) + "</td>")
                                            : "")
                    );
                    if (hasRawMaterialCustomFields) {
                        int customFieldLength = AppHelper.arrayLength(customFieldNames);
                        for (int i = 0; i < customFieldLength; i++) {
                            String value = "";
                            // DATETIME is matched case-insensitively and formatted with the
                            // session's time-zone offset and date format; every other type is
                            // HTML-escaped.
                            if (AppHelper.equalsIgnoreCaseSafe(customFieldTypes[i], "DATETIME")) {
                                value = AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(),
                                        rs.getString(customFieldNames[i]));
                            } else {
                                value = escapeHtml(rs.getString(customFieldNames[i]));
                            }
                            // BOOL is matched case-sensitively and replaces the escaped value with
                            // an icon. Only the exact string "1" gives the check icon; "0", empty
                            // or null (escapeHtml passes null through) all give the cross icon.
                            if (customFieldTypes[i].equals("BOOL")) {
                                value = "1".equals(value) ? "<i class=\"taskicon fa fa-check \" alt=\"1\" />"
                                        : "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>";
                            }
                            AppHelper.appendHtml(sb, "<td header=\"" + customFieldNames[i] + "\" type=\"" + customFieldTypes[i] + "\" >" + value
                                    + "</td>");
                        }
                    }

                    // A LocationID of 0 renders an empty cell rather than "0"; the cell exists
                    // only when the matching LID header was written.
                    AppHelper.appendHtml(sb,
                            (settings.isMultiOfficeLocation()
                                    ? ("<td>"
                                            + ((rs.getInt("LocationID") != 0)
                                                    ? rs.getString("LocationID")
                                                    : "")
                                            + "</td>")
                                    : "")
                                    + "</tr>");
                }
                if (mode == 2) {
                    // Price here is the raw column string rather than formatted money, and the
                    // barcode goes through nullToEmptyAlt before escaping, so the Barcode
                    // attribute is always present.
                    AppHelper.appendHtml(sb, "<Result SN=\"" + fetchedRows + "\" " + "Scriptname=\"" + servletName +

                            "\" " + "ID=\"" + rs.getString("ID") + "\" " + "Currency=\" "
                            + settings.getCurrencyHtmlEntity() + "  \" \n"
                            + (showRawMaterialPrice == 1 ? "Price=\"" + rs.getString("Price") + "\" " : "")
                            + "Name=\"" +
                            AppHelper.escapeHtmlNumeric(rs.getString("Name")) + "\" " +
                            "Measure=\"" + escapeHtml(rs.getString("Measure")) + "\" " +
                            "MeasureC=\"" + escapeHtml(rs.getString("MeasureC")) + "\" "
                            + "Barcode=\"" + escapeHtml(AppHelper.nullToEmptyAlt(rs.getString("BarcodeG")))
                            + "\" " +
                            ">");
                    // Custom fields become AFD child elements carrying header and type attributes.
                    // Unlike the HTML branch, BOOL values are not turned into icons here.
                    if (hasRawMaterialCustomFields) {
                        int customFieldLength = AppHelper.arrayLength(customFieldNames);
                        for (int i = 0; i < customFieldLength; i++) {
                            String value = "";
                            if (AppHelper.equalsIgnoreCaseSafe(customFieldTypes[i], "DATETIME")) {
                                value = AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(),
                                        rs.getString(customFieldNames[i]));
                            } else {
                                value = escapeHtml(rs.getString(customFieldNames[i]));
                            }
                            AppHelper.appendHtml(sb,
                                    "<AFD header=\"" + customFieldNames[i] + "\" type=\"" + customFieldTypes[i] + "\">"
                                            + value + "</AFD>");
                        }
                    }
                    AppHelper.appendHtml(sb, "</Result>\t");

                }
            }
            rs.refreshRows();
            // After the table closes, the pager selector and a totals line follow. The totals line
            // shows fetchedRows formatted as money; for example, 7 rows gives formatMoney(7.0).
            if (mode == 1) {
                AppHelper.appendHtml(sb, "</tbody></table></div>");
                AppHelper.appendHtml(sb, AppHelper.pageSelectDefault(settings, dbConnection, query, sql));
                AppHelper.appendHtml(sb, AppHelper.pagerTotalsHtml(settings, query,
                        AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"),
                        AppHelper.formatMoney((double) fetchedRows)));
            }
            if (mode == 2) {
                // The TotalRawMaterials value keeps a leading space inside its quotes, and this
                // element is followed by the closing </data>.
                AppHelper.appendHtml(sb, "<Totals TotalRawMaterials=\" " + AppHelper.formatMoney((double) fetchedRows) + "\"/>"
                        + "</data>");
            }

            break;
        }

        default: {

            // The same access check decides below whether the search form shows the "Add new" link
            // that opens this registration section.
            if (settings.isAccessAllowed(120)) {
                // The show and hide functions toggle the registration div and its next sibling.
                // The reset handler reads the status from the reply in the response target. When
                // status is 1 it takes the rawmaterialid value, and falls back to transactionid if
                // that is undefined. If an id results, it builds a row with the same columns as
                // the mode 1 table, prepends it, clicks it to select it, resets the form and hides
                // the panels.
                AppHelper.appendHtml(sb,
                        "<script> function showrawmaterialregpop()\n{ $('#rawmaterialregpop').show().next().hide();}\n"
                                +
                                "function hiderawmaterialregpop()\n{ $('#rawmaterialregpop').hide().next().show();}\n"
                                +
                                "function rawmaterialcreateresetHandler()\n{" +
                                "var target=$('#" + servletName + "responsetarget');\n"
                                +
                                "var reply=target.find('reply');\n" +
                                "var status=reply.attr('status')*1;\n" +
                                "var nid='';\n" +
                                "if(status===1)  nid=target.find(\"rawmaterialid\").attr(\"val\");\n" +
                                "if(nid==undefined) nid=target.find(\"transactionid\").attr(\"val\");\n" +
                                "if(nid && nid!='')" +
                                "{" +
                                "var tresponse='"
                                + "<tr onclick=\"pU.rawmaterialpicker.setSelectedValue_Hide(this)\""
                                + " barcode=\"'+($$$('" + servletName
                                + "BarcodeEntry')==''?'':'R_'+$$$('" + servletName
                                + "BarcodeEntry'))+'\" "
                                + " mid=\"R_'+nid+'\" "
                                + " class=\"link R_'+nid+' '+($$$('" + servletName
                                + "BarcodeEntry')==''?'':'R_'+$$$('"
                                + servletName
                                + "BarcodeEntry'))+' trshown \" >"
                                + "<td>'+nid+'</td>" +
                                "<td>'+$$$('rawmaterialpop_name')+'</td>"
                                + "<td class=\"hide\"></td>" +
                                "<td>'+$$$('" + servletName + "DCP')+'</td>" +
                                "<td>'+$$$('rawmaterialpop_measure')+'</td>"
                                + "<td class=\"hide\"></td>"
                                + (settings.getSettingInt("UseProductsAttributes") == 1
                                        ? ("<td>'+$$$('" + servletName + "Category')+'</td>")
                                        : "")
                                + (settings.isMultiOfficeLocation()
                                        ? ("<td></td>")
                                        : "")
                                +
                                "</tr>"
                                + "';\n" +
                                "$('#rawmaterialpopcontents table tbody').prepend(tresponse);\n"
                                +
                                "$('#rawmaterialpopcontents table tbody tr').eq(0).click();" +
                                "$$('" + servletName + "regeditform').reset();\n"
                                +
                                "hiderawmaterialregpop();\n" +
                                "$('#rawmaterialpopsearchform').parent().hide();"
                                + "}\n" + "}\n"
                                + "\t</script>           "
                                + "<div id=\""
                                + "rawmaterialregpop\"  style='display:none; padding:10px; '>" +
                                "<h4 class=\"underline\">" + AppHelper.translate(settings, "Quick") + " "
                                + AppHelper.translate(settings, settings.getMaterialLabel()) + " "
                                + AppHelper.translate(settings, "registration form") + "</h4>");
                // These are passed as name/value pairs: the form posts to RawM_Create.jsp with
                // rpMode 4, names the reset handler defined above, calls hiderawmaterialregpop
                // after a form reset, and sets noofflinesubmition to 1.
                AppHelper.appendFormFields(sb, settings, servletName, new String[] { "rpMode", "4", "resetHandler",
                        "rawmaterialcreateresetHandler", "action", "RawM_Create.jsp", "onpostformreset",
                        "hiderawmaterialregpop", "noofflinesubmition", "1" });
                AppHelper.appendHtml(sb, "<div class=\"fixedscrolldiv\">");
                AppHelper.appendHiddenField(sb, settings, "frompopJS", "1");
                // The name is limited to 150 characters. On blur, the namecheck paragraph shows a
                // spinner and then loads checkentitynameexists.jsp with e=3 and the URI-encoded
                // name. The id rawmaterialpop_name is read by the reset handler.
                AppHelper.appendLabeledTextInputMaxLength(sb, settings, true,
                        AppHelper.translate(settings, "Name"), 150,
                        new String[] { "name", "Name", "value", "", "id", "rawmaterialpop_name", "onblur",
                                "$('#" + servletName
                                        + "namecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking name').load('checkentitynameexists.jsp?e=3&n='+encodeURI(this.value))" });
                AppHelper.appendHtml(sb, "<p id='" + servletName
                        + "namecheck' style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 25px;'><p>");

                // The measure input allows 5 characters. Its id rawmaterialpop_measure is what the
                // reset handler copies into the unit column of the inserted row.
                AppHelper.appendTextInputMaxLengthWithId(sb, settings, "Measure", "",
                        AppHelper.translate(settings, "Unit of measure") + " (eg CTN, PCS, PKT,DZN etc)",
                        "rawmaterialpop_measure", 5);

                // The default cost price starts at "0", and its id (servletName plus "DCP") feeds
                // the price cell of the row the reset handler inserts.
                AppHelper.writeDatalistFormGroup(sb, settings, "Price", "0", settings.getCurrencyHtmlEntity(),
                        AppHelper.translate(settings, "Default Cost Price"), false, servletName,
                        new String[] { "id", servletName + "DCP" });

                AppHelper.writeIntegerInputRequired(sb, settings, "ReOderLevel", "0",
                        AppHelper.translate(settings, "Default Reorder Level"), true);
                // Enter is swallowed on the barcode input, so an Enter key from typing or scanning
                // does not submit the form. The scan icon calls scanbrowser with this input's id.
                AppHelper.appendCategoryPickerWithValue(sb, settings, AppHelper.translate(settings, "Barcode"),
                        new StringBuilder()
                                .append("<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"  type=\"text\" id=\"")
                                .append(servletName).append("BarcodeEntry\" />")
                                .append("<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('")
                                .append(servletName).append("BarcodeEntry')\"/>")
                                .append("<script> $('#").append(servletName)
                                .append("BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>")
                                .append("</div>")
                                .toString());
                // When UseProductsAttributes is 0 the category block is only hidden with
                // display:none; it is still rendered.
                AppHelper.appendHtml(sb, "<div  style='" + (settings.getSettingInt("UseProductsAttributes") == 0 ? "display:none" : "")
                        + "'>");
                String categoryOptions = "";
                // Up to 50 category names with Status 1 are joined with commas, for example
                // "Flour,Sugar", and passed to writeSelectGroup along with "," as the separator.
                ResultSetWrapper categoryStatement = dbConnection
                        .query("select `Name` from `categories` where `Status`=1  limit 50");
                while (categoryStatement.next()) {
                    if (categoryOptions.isEmpty()) {
                        categoryOptions = categoryStatement.getString("Name");
                    } else {
                        categoryOptions += "," + categoryStatement.getString("Name");
                    }
                }
                categoryStatement.refreshRows();
                AppHelper.writeSelectGroup(sb, settings, "Category", "", settings.getItemCategoryLabel(), false,
                        categoryOptions, ",",
                        new String[] { "id", servletName + "Category", "maxlength", "20" });
                AppHelper.appendHtml(sb, "</div>");
                // Mode 1 of renderCustomFieldsForTable adds custom-field inputs to the
                // registration form; the search form below uses mode 2.
                AppHelper.renderCustomFieldsForTable("rawmaterials", 1, null, request, sb, settings, dbConnection);
                AppHelper.appendHtml(sb, "</div>");
                AppHelper.dataEntryFormSubmitControls(sb, settings, servletName, AppHelper.translate(settings, "Cancel/Reset"), AppHelper.translate(settings, "Submit"));
                AppHelper.appendHtml(sb, "</div>");
            }

            // The search form gets the id rawmaterialpopsearchform, whose parent the reset handler
            // hides after a successful quick registration.
            AppHelper.popupSearchForm(sb, settings, "rawmaterialpicker", "rawmaterialpop", "RawM_PopJS.jsp",
                    settings.isAccessAllowed(120) ? ("<a onclick=\"showrawmaterialregpop()\"><i class=\"fa fa-user-plus\"></i> " +
                            AppHelper.translate(settings, "Add new") + " "
                            + AppHelper.translate(settings, settings.getMaterialLabel()) + "</a>") : "",
                    new String[] { "id", "rawmaterialpopsearchform" });

            // When custom fields are visible, the search inputs are split into two half-width
            // columns: standard fields on the left and custom fields on the right.
            boolean hasRawMaterialCustomFields = AppHelper.hasVisibleCustomFields("rawmaterials", 22, null, request, sb, settings, dbConnection);
            if (hasRawMaterialCustomFields)
                AppHelper.appendHtml(sb, "<div class=\"col-xs-12 fixedscrolldiv\"><div class='addfieldsearchdivs col-sm-6'>");
            // The names ID, Price and Name match the request parameters that modes 1 to 3 read
            // back.
            AppHelper.appendHiddenInput(sb, settings, "ID", AppHelper.translate(settings, settings.getMaterialLabel()) + "-ID");
            AppHelper.appendHiddenInput(sb, settings, "Price", AppHelper.translate(settings, "Price"));
            AppHelper.appendHiddenInput(sb, settings, "Name", AppHelper.translate(settings, "Name"));
            if (settings.getSettingInt("UseProductsAttributes") == 1) {
                AppHelper.writeProductCategory(sb, servletName, settings);
            }
            if (settings.isMultiOfficeLocation()) {
                AppHelper.addEmptyLocationSelect(sb, settings);
            }
            if (hasRawMaterialCustomFields) {
                AppHelper.appendHtml(sb, "</div><div class='addfieldsearchdivs col-sm-6' >");
                AppHelper.renderCustomFieldsForTable("rawmaterials", 2, null, request, sb, settings, dbConnection);
                AppHelper.appendHtml(sb, "</div></div>");
            }
            AppHelper.searchFormFooter(sb, settings);
        }
        }
        // This is the only place output is written; the mode is passed through along with the
        // buffer, whether or not the buffer is empty.
        AppHelper.writeOutput(request, response, dbConnection, settings, AppHelper.translate(settings, ""), sb,
                mode, 1);

    }

    // Returns null for null input instead of passing it to escapeHtmlNumeric; any other value is
    // escaped with numeric entities.
    private static String escapeHtml(String value) {
        return value == null ? null : AppHelper.escapeHtmlNumeric(value);
    }

}
