/*
 * Serves the product list as an HTML table, XML, JSON or CSV, or shows the search form that feeds
 * those lists, with the request parameter rpMode choosing which. The data modes first turn the
 * filter parameters into a map and build one SQL statement from the query prefix, the product
 * query, the custom-field criteria, the ordering and the page limit. They then write a header, one
 * record per result row and a footer with counts and paging. Every branch writes into one
 * StringBuilder, which is handed to renderOutput once at the end. The session and module checks
 * run before any of this.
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

/**
 * The plain path and the .jsp-suffixed path both reach this servlet; the detail and edit links
 * written below also point at .jsp-suffixed names.
 */
@WebServlet(name = "Prod_View", urlPatterns = {"/Prod_View", "/Prod_View.jsp"})
public class ProductViewServlet extends BaseServlet {

    // Called with an open database connector and session; it writes nothing to the response itself
    // and instead fills sb, then passes it to renderOutput together with rpMode.
    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response, DbConnector db,
            SessionSettings session) {
        // Both checks run before any parameter is read or any query is run; the module check is
        // given the id list "94,95" and the flag true.
        AppHelper.checkSession(request, response, session, db);

        AppHelper.checkModuleAccess2(request, session, db, "94,95", true);

        // scriptName is only used by the search form branch, as the form target and for the
        // category and class pickers.
        final String scriptName = AppHelper.getScriptName(request);
        // SQL is built up piece by piece in the data modes, and the same text is later passed to
        // the paging helpers after it has been executed.
        String SQL = "", criteria = "";
        // One buffer collects the whole output of every mode, and the custom-field helpers below
        // are also handed sb.
        final StringBuilder sb = new StringBuilder();

        ResultSetWrapper rs;
        int rpMode = 0;
        // varType stays 4 and is only passed on to customFieldCriteria.
        int varType = 4;
        // 1 writes an HTML table, 2 XML, 3 JSON and 8 CSV; 4 and 5 write nothing; any other value
        // shows the search form.
        rpMode = AppHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {

            case 1:
            case 2:
            case 3:
            case 8:

                String loc_id = "";
                // loc_id stays empty for sessions without multiple office locations, so no
                // LocationID filter is added for them; "-1" is passed on unchanged as the helper's
                // fallback.
                if (session.isMultiOfficeLocation()) {
                    loc_id = AppHelper.locationFilterValue(request, session, db, "-1");
                }

                // Each filter takes the cleaned parameter only when the raw one has a value, so a
                // missing parameter and a blank one both end up as "" and add no filter.
                final String filterId = AppHelper.hasValue(AppHelper.getParameter(request, "ID")) ? AppHelper.getCleanParameter(request, "ID") : "";
                final String filterName = AppHelper.hasValue(AppHelper.getParameter(request, "Name")) ? AppHelper.getCleanParameter(request, "Name") : "";
                final String filterDescription = AppHelper.hasValue(AppHelper.getParameter(request, "Description")) ? AppHelper.getCleanParameter(request, "Description") : "";
                final String filterBarcode = AppHelper.hasValue(AppHelper.getParameter(request, "Barcode")) ? AppHelper.getCleanParameter(request, "Barcode") : "";
                final String filterPrice = AppHelper.hasValue(AppHelper.getParameter(request, "Price")) ? AppHelper.getCleanParameter(request, "Price") : "";
                final String filterStatus = AppHelper.hasValue(AppHelper.getParameter(request, "Status")) ? AppHelper.getCleanParameter(request, "Status") : "";
                final String filterCategoryID = AppHelper.hasValue(AppHelper.getParameter(request, "CategoryID")) ? AppHelper.getCleanParameter(request, "CategoryID") : "";
                final String filterClassID = AppHelper.hasValue(AppHelper.getParameter(request, "ClassID")) ? AppHelper.getCleanParameter(request, "ClassID") : "";
                final String filterTaxable = AppHelper.hasValue(AppHelper.getParameter(request, "Taxable")) ? AppHelper.getCleanParameter(request, "Taxable") : "";

                // Only non-empty values become keys, so productsQuery sees a key only for the
                // filters that were actually given; the keys are the names productsQuery reads.
                final Map filterFields = new HashMap();

                if (AppHelper.isNotEmpty(filterId)) {
                    filterFields.put("ID", filterId);
                }
                if (AppHelper.isNotEmpty(filterStatus)) {
                    filterFields.put("Status", filterStatus);
                }
                if (AppHelper.isNotEmpty(filterTaxable)) {
                    filterFields.put("Taxable", filterTaxable);
                }

                if (AppHelper.isNotEmpty(filterPrice)) {
                    filterFields.put("Price", filterPrice);
                }
                if (AppHelper.isNotEmpty(filterName)) {
                    filterFields.put("Name", filterName);
                }
                if (AppHelper.isNotEmpty(filterBarcode)) {
                    filterFields.put("Barcode", filterBarcode);
                }
                if (AppHelper.isNotEmpty(filterDescription)) {
                    filterFields.put("Description", filterDescription);
                }
                if (AppHelper.isNotEmpty(filterCategoryID)) {
                    filterFields.put("CategoryID", filterCategoryID);
                }
                if (AppHelper.isNotEmpty(filterClassID)) {
                    filterFields.put("ClassID", filterClassID);
                }
                if (AppHelper.isNotEmpty(loc_id)) {
                    filterFields.put("LocationID", loc_id);
                }
                // The session's allowed locations are added whatever the request says, so the
                // restriction also holds when no location was picked in the form.
                if (AppHelper.isNotEmpty(session.allowedLocations)) {
                    filterFields.put("LocationIDs", session.allowedLocations);
                }

                // q supplies the select prefix put after SELECT and the limit clause added last.
                final QueryInfo q = AppHelper.createQueryInfo(request, session);

                // The order of the pieces follows SQL grammar: the product query and its filters
                // come first, then the custom-field criteria, then ORDER BY ID, then the limit,
                // which must stay last.
                SQL
                        = "SELECT " + q.getSelectPrefix()
                        + DefaultReport.productsQuery(filterFields);
                SQL
                        += AppHelper.customFieldCriteria("products", varType, null, request, sb, session, db);
                SQL
                        += " order by `ID` asc";
                SQL
                        += " " + q.limitClause;

                // rs holds only the rows of the current page, because the limit clause is already
                // part of SQL.
                rs = db.executeQuery(SQL);
                boolean showCostPrice = false;
                // Permission 243 controls the cost price column in all four formats, in the
                // headers and the rows alike, so the column counts stay aligned.
                if (session.hasPermission(243)) {
                    showCostPrice = true;
                }
                AppHelper.prepareQuery(session, db, q, SQL);

                String[] extraheads = null;
                String[] extracols = null;
                // The presence of custom fields is tested with code 55; each format then fetches
                // its headers with its own code: 52 for HTML, 51 for XML, 50 for JSON and 53 for
                // CSV.
                boolean hasExtra = AppHelper.hasCustomFields("products", 55, null, request, sb, session, db);

                // The optional header cells depend on TaxEnabled, showCostPrice,
                // UseProductsAttributes (three cells), BuyNXqtyGetNFree and multi-office, in that
                // order; the row at 192 tests the same conditions in the same order, so cells line
                // up with their headers.
                if (rpMode == 1) {
                    AppHelper
                            .append(sb,
                                    "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                    + "<thead><tr>             <th st=\"1\">ID</th><th st=\"0\">" + AppHelper.translate(session, "Status") + "</th>"
                                    + (session.getIntSetting("TaxEnabled") == 1 ? ("<th st=\"0\" title='" + AppHelper.translate(session, "taxable") + "'>" + AppHelper.translate(session, "Tax") + "</th>") : "")
                                    + "<th st=\"0\">" + AppHelper.translate(session, "Name") + "</th>"
                                    + "<th title=\"" + AppHelper.translate(session, "Unit of measure") + "\">" + AppHelper.translate(session, "UOM") + "</th>"
                                    + "<th title=\"" + AppHelper.translate(session, "Default Selling Price") + "\"  st=\"2\" >" + AppHelper.translate(session, "Selling Price") + "</th>"
                                    + (showCostPrice == true ? ("<th title=\"" + AppHelper.translate(session, "Default Cost Price") + "\"  st=\"2\" >" + AppHelper.translate(session, "Cost Price") + "</th>") : "")
                                    + "<th st=\"1\" title=\"" + AppHelper.translate(session, "Re-Order Level") + "\">R/L</th>"
                                    + "<th  st=\"0\" class='remove_c_ifempty' >" + AppHelper.translate(session, "Barcode") + "</th>"
                                    + ((session.getIntSetting("UseProductsAttributes") == 1) ? (
                                            "<th title=\"" + AppHelper.translate(session, "Thumb nail") + "\" st=\"0\">" + AppHelper.translate(session, "TN") + "</th>"
                                            + "<th st=\"0\">" + AppHelper.translate(session, session.getItemCategoryLabel()) + "</th>"
                                            + "<th st=\"0\">" + AppHelper.translate(session, session.getItemClassLabel()) + "</th>") : "")
                                    + ((session.getIntSetting("BuyNXqtyGetNFree") == 1) ? ("<th st=\"0\">" + AppHelper.translate(session, "FREE Qty") + "</th>") : "")
                                    + (session.isMultiOfficeLocation() ? ("<th  title=\"" + AppHelper.translate(session, session.getOfficeLocationLabel()) + " -ID\" st=\"0\">" + AppHelper.translate(session, "LID") + "</th>") : "")
                                    + "");

                    // Custom headers are fetched while the header row is still open; index 0 of
                    // the result holds the heads and index 1 the columns, and both are later
                    // passed per row to appendCustomFieldValues.
                    if (hasExtra) {
                        String[][] extraColHeader;
                        extraColHeader = AppHelper.customFieldHeaders("products", 52, null, request, sb, session, db);
                        extraheads = extraColHeader[0];
                        extracols = extraColHeader[1];
                    }

                    AppHelper.append(sb, "</tr></thead><tbody>");
                }

                if (rpMode == 2) {
                    // Opens the data element and adds paging info; the element is closed by the
                    // Totals footer after the loop.
                    AppHelper.append(sb, "<data>" + AppHelper.xmlPagingInfo(session, db, q, SQL));
                    if (hasExtra) {
                        String[][] extraColHeader;
                        extraColHeader = AppHelper.customFieldHeaders("products", 51, null, request, sb, session, db);
                        extraheads = extraColHeader[0];
                        extracols = extraColHeader[1];
                    }
                }

                if (rpMode == 3) {
                    // Opens the JSON object and its records array, both closed after the loop; two
                    // rows give {"status":"1"…,"records":[{…},{…}],"recordcount":"2" }.
                    AppHelper.append(sb, "{\"status\":\"1\"" + AppHelper.jsonPagingInfo(session, db, q, SQL) + ",\"records\":[");

                    if (hasExtra) {
                        String[][] extraColHeader;
                        extraColHeader = AppHelper.customFieldHeaders("products", 50, null, request, sb, session, db);
                        extraheads = extraColHeader[0];
                        extracols = extraColHeader[1];

                    }

                }

                if (rpMode == 8) {

                    // The CSV header must follow the same column order as each row written at 265,
                    // including the optional CPrice and NXgetNFree columns.
                    AppHelper.append(sb, "ID,Status,Taxable,Name,Measure,Price" + (showCostPrice == true ? (",CPrice") : "") + ",ReOrderLevel" + ",Barcode" + ",Description" + (session.getIntSetting("BuyNXqtyGetNFree") == 1 ? ",NXgetNFree" : "") + ",CategoryID" + ",ClassID" + ",Category" + ",Class" + ",ThumbImage" + "");

                    if (hasExtra) {
                        String[][] extraColHeader;
                        extraColHeader = AppHelper.customFieldHeaders("products", 53, null, request, sb, session, db);
                        extraheads = extraColHeader[0];
                        extracols = extraColHeader[1];
                    }
                    // The newline comes after any custom headers, so those headers stay on the
                    // first line.
                    AppHelper.append(sb, "\n");

                }
                // recordCtr counts the rows on this page; it supplies each record's SN, decides
                // the JSON comma and is the count shown in every footer.
                int recordCtr = 0;

                while (rs.next()) {
                    recordCtr++;
                    if (rpMode == 1) {

                        // The ID cell holds the ID and then the details and edit links. A
                        // LocationID of 0 leaves the location cell empty. NXgetNFree has ':'
                        // replaced by '=>', so "3:1" is shown as "3=>1".
                        AppHelper.append(sb, "<tr><td>"
                                + rs.getString("ID")
                                + "<a href=\"Prod_ViewDetails.jsp?_durl=1&ID=" + rs.getString("ID") + "\""
                                + " title=\"" + AppHelper.translate(session, "Details of") + " " + AppHelper.translate(session, session.getProductLabel()) + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-info-circle\"/></a>"
                                + "<a href=\"Prod_Edit.jsp?_durl=1&ID=" + rs.getString("ID") + "\""
                                + " title=\"" + AppHelper.translate(session, "Edit") + " " + AppHelper.translate(session, session.getProductLabel()) + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>"
                                + "</td><td>"
                                + (rs.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")
                                + "</td>"
                                + (session.getIntSetting("TaxEnabled") == 1 ? ("<td>" + (rs.getInt("Taxable") == 1 ? "<i class=\"taskicon fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>") + "</td>") : "")
                                + "<td>" + AppHelper.escapeXml(rs.getString("Name")) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rs.getString("Measure")) + "</td>"
                                + "                   <td>" + (AppHelper.formatCurrency(rs.getNumber("Price"), session.getCurrencyHtmlEntity())
                                + "</td>")
                                + (showCostPrice == true ? ("                   <td>" + (AppHelper.formatCurrency(rs.getNumber("CPrice"), session.getCurrencyHtmlEntity())
                                        + "</td>")) : "")
                                + "<td>" + rs.getString("ReOderLevel") + "</td>"
                                + "<td>" + AppHelper.escapeXml(AppHelper.nullToEmpty(rs.getString("BarcodeG"))) + "</td>"
                                + ((session.getIntSetting("UseProductsAttributes") == 1) ? (
                                        "<td>" + (AppHelper.hasValue(rs.getString("ThumbImage")) ? ("<img  alt=\"\" class=\"img-square ThumbImage\" src=\"res/img/items/" + AppHelper.escapeXml(rs.getString("ThumbImage")) + "\" />") : "") + "</td>"
                                        + "<td>" + AppHelper.escapeXml(rs.getString("Category")) + "</td>"
                                        + "<td>" + AppHelper.escapeXml(rs.getString("Class")) + "</td>") : "")
                                + ((session.getIntSetting("BuyNXqtyGetNFree") == 1)
                                                ? ("<td>" + AppHelper.escapeXml(AppHelper.nullToEmpty(rs.getString("NXgetNFree")).replace(":", "=>")) + "</td>")
                                                : "")
                                + (session.isMultiOfficeLocation() ? "<td>" + (rs.getInt("LocationID") != 0 ? session.getLocationName(rs.getInt("LocationID")) : "") + "</td>" : "")
                                + "");
                    }
                    if (rpMode == 2) {
                        // The Result element is left open so custom field values can be added as
                        // child content before it is closed after them; Price and CPrice are
                        // written with 2 decimals.
                        AppHelper.append(sb, "<Result SN=\"" + recordCtr + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "Status=\"" + rs.getString("Status") + "\" "
                                + "Taxable=\"" + rs.getString("Taxable") + "\" "
                                + "Name=\"" + AppHelper.escapeXml(rs.getString("Name")) + "\" "
                                + "Measure=\"" + AppHelper.escapeXml(rs.getString("Measure")) + "\" "
                                + "Currency=\" " + session.getCurrencyHtmlEntity() + "  \" \n"
                                + "Price=\"" + AppHelper.formatDecimal(rs.getNumber("Price"), 2) + "\" "
                                + (showCostPrice == true ? ("CPrice=\"" + AppHelper.formatDecimal(rs.getNumber("CPrice"), 2) + "\" ") : "")
                                + "ReOrderLevel=\"" + rs.getString("ReOderLevel") + "\" "
                                + "Barcode=\"" + AppHelper.escapeXml(AppHelper.nullToEmpty(rs.getString("BarcodeG"))) + "\" "
                                + "Description=\"" + AppHelper.escapeXml(AppHelper.nullToEmpty(rs.getString("Description"))) + "\" "
                                + ((session.getIntSetting("BuyNXqtyGetNFree") == 1) ? ("NXgetNFree=\"" + AppHelper.escapeXml(AppHelper.nullToEmpty(rs.getString("NXgetNFree")).replace(":", "=>")) + "\" ") : "")
                                + "CategoryID=\"" + rs.getString("CategoryID") + "\" "
                                + "ClassID=\"" + rs.getString("ClassID") + "\" "
                                + "Category=\"" + AppHelper.escapeXml(rs.getString("Category")) + "\" "
                                + "Class=\"" + AppHelper.escapeXml(rs.getString("Class")) + "\" "
                                + "ThumbImage=\"" + AppHelper.escapeXml(AppHelper.nullToEmpty(rs.getString("ThumbImage"))) + "\" "
                                + ">");
                    }
                    if (rpMode == 3) {
                        // A comma goes before every record except the first (recordCtr 1), and the
                        // object stays open for custom values until the closing brace after them.
                        AppHelper.append(sb, (recordCtr == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + recordCtr + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"Status\":\"" + rs.getString("Status") + "\" "
                                + ",\"Taxable\":\"" + rs.getString("Taxable") + "\" "
                                + ",\"Name\":\"" + AppHelper.escapeJson(rs.getString("Name")) + "\" "
                                + ",\"Measure\":\"" + AppHelper.escapeJson(rs.getString("Measure")) + "\" "
                                + ",\"Currency\":\" " + session.getCurrencyHtmlEntity() + "  \" \n"
                                + ",\"Price\":\"" + AppHelper.formatDecimal(rs.getNumber("Price"), 2) + "\" "
                                + (showCostPrice == true ? (",\"CPrice\":\"" + AppHelper.formatDecimal(rs.getNumber("CPrice"), 2) + "\" ") : "")
                                + ",\"ReOrderLevel\":\"" + rs.getString("ReOderLevel") + "\" "
                                + ",\"Barcode\":\"" + AppHelper.nullToEmpty(rs.getString("BarcodeG")) + "\" "
                                + ",\"Description\":\"" + AppHelper.escapeJson(AppHelper.nullToEmpty(rs.getString("Description"))) + "\" "
                                + ((session.getIntSetting("BuyNXqtyGetNFree") == 1) ? (",\"NXgetNFree\":\"" + (AppHelper.nullToEmpty(rs.getString("NXgetNFree")).replace(":", "=>")) + "\" ") : "")
                                + ",\"CategoryID\":\"" + rs.getString("CategoryID") + "\" "
                                + ",\"ClassID\":\"" + rs.getString("ClassID") + "\" "
                                + ",\"Category\":\"" + AppHelper.escapeJson(rs.getString("Category")) + "\" "
                                + ",\"Class\":\"" + AppHelper.escapeJson(rs.getString("Class")) + "\" "
                                + ",\"ThumbImage\":\"" + AppHelper.escapeJson(rs.getString("ThumbImage")) + "\" "
                                + "");

                    }
                    if (rpMode == 8) {
                        // Name, Description, Category, Class and ThumbImage are passed through
                        // escapeCsv; the other fields, including Price as a raw number, are
                        // written as they come.
                        AppHelper.append(sb, ""
                                + rs.getString("ID") + ","
                                + rs.getString("Status") + ","
                                + rs.getString("Taxable") + ","
                                + AppHelper.escapeCsv(rs.getString("Name")) + ","
                                + rs.getString("Measure") + ","
                                + rs.getNumber("Price") + (showCostPrice == true ? ("," + rs.getNumber("CPrice")) : "") + ","
                                + rs.getString("ReOderLevel") + ","
                                + AppHelper.nullToEmpty(rs.getString("BarcodeG")) + ","
                                + AppHelper.escapeCsv(AppHelper.nullToEmpty(rs.getString("Description")))
                                + ((session.getIntSetting("BuyNXqtyGetNFree") == 1) ? ("," + (AppHelper.nullToEmpty(rs.getString("NXgetNFree")).replace(":", "=>"))) : "")
                                + "," + rs.getString("CategoryID")
                                + "," + rs.getString("ClassID")
                                + "," + AppHelper.escapeCsv(rs.getString("Category"))
                                + "," + AppHelper.escapeCsv(rs.getString("Class"))
                                + "," + AppHelper.escapeCsv(rs.getString("ThumbImage"))
                        );

                    }

                    // The heads and columns arrays are only filled when hasExtra is true, which
                    // matches this guard; rpMode tells the helper which format to write.
                    if (hasExtra) {
                        AppHelper.appendCustomFieldValues(session, sb, rpMode, rs, extraheads, extracols);
                    }

                    // Each format closes its record only after the custom values, so those values
                    // stay inside the row, element or object.
                    if (rpMode == 1) {

                        AppHelper.append(sb, "</tr>");
                    }
                    if (rpMode == 2) {
                        AppHelper.append(sb, "</Result>\t");
                    }

                    if (rpMode == 3) {
                        AppHelper.append(sb, "}");
                    }

                    if (rpMode == 8) {
                        AppHelper.append(sb, "\n");
                    }

                }

                rs.refreshRows();
                // The HTML footer closes the table, adds paging links and a summary row whose
                // count is recordCtr.
                if (rpMode == 1) {
                    AppHelper.append(sb, "</tbody></table></div>");
                    AppHelper.append(sb, AppHelper.htmlPagingInfo(session, db,
                            q, SQL));
                    AppHelper
                            .append(sb, AppHelper.summaryRow(session, q, AppHelper.translate(session, "Total")
                                    + " " + AppHelper.translate(session, "Records"),
                                    AppHelper.formatNumber((double) recordCtr)));
                }

                if (rpMode == 2) {
                    // TotalProducts is the number of rows on this page, not the size of the whole
                    // filtered set.
                    AppHelper
                            .append(sb, ("<Totals TotalProducts=\"" + AppHelper.formatNumber((double) recordCtr) + "\"/></data>"));
                }

                if (rpMode == 3) {
                    AppHelper.append(sb, "],\"recordcount\":\"" + recordCtr + "\" "
                            + "}");
                }

                // In headless mode the count and paging lines are left out, so the CSV then holds
                // only the header and the rows.
                if (rpMode == 8 && !session.headlessMode) {
                    AppHelper.append(sb, "\nRecordCount:," + recordCtr + "\n");
                    AppHelper.append(sb, AppHelper.csvPagingInfo(session, db,
                            q, SQL));
                }

                break;

            // Modes 4 and 5 leave sb empty, and renderOutput is still called with that empty
            // buffer.
            case 4:
            case 5:
                break;

            default:
                // Each text field is filled with the current cleaned parameter, so values entered
                // before are kept when the form is shown again.
                AppHelper.startSearchForm(sb, session, scriptName, new String[0]);
                // hasExtra was declared in the data-mode case but is visible anywhere in the
                // switch block; it is assigned here with code 22 before it is used.
                hasExtra = AppHelper.hasCustomFields("products", 22, null, request, sb, session, db);

                if (hasExtra) {
                    AppHelper.append(sb, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                }
                // The ID field's label is the translated product label followed by "-ID".
                AppHelper.addTextField(sb, session, "ID", AppHelper.hasValue(AppHelper.getParameter(request, "ID")) ? AppHelper.getCleanParameter(request, "ID") : "", AppHelper.translate(session, session.getProductLabel()) + "-ID");

                AppHelper.addTextField(sb, session, "Name", AppHelper.hasValue(AppHelper.getParameter(request, "Name")) ? AppHelper.getCleanParameter(request, "Name") : "", AppHelper.translate(session, "Name"));

                AppHelper.addTextField(sb, session, "Description", AppHelper.hasValue(AppHelper.getParameter(request, "Description")) ? AppHelper.getCleanParameter(request, "Description") : "", AppHelper.translate(session, "Description"));

                AppHelper.addTextField(sb, session, "Price", AppHelper.hasValue(AppHelper.getParameter(request, "Price")) ? AppHelper.getCleanParameter(request, "Price") : "", AppHelper.translate(session, "Selling Price"));

                // The Barcode field is only shown when the barcode scanner setting is 1, but the
                // data modes accept a Barcode parameter in either case.
                if (session.getBarcodeScanner() == 1) {
                    AppHelper.addTextField(sb, session, "Barcode", AppHelper.hasValue(AppHelper.getParameter(request, "Barcode")) ? AppHelper.getCleanParameter(request, "Barcode") : "", AppHelper.translate(session, "Barcode"));
                }

                // The "Any" option sends an empty value, which adds no Status filter; Enabled is
                // preselected when HideDisabledRecordsinViews is 1.
                AppHelper.addFormField(sb, session, AppHelper.translate(session, "Status"), "<select class=\"form-control\" name=\"Status\">"
                        + "<option value=\"\">" + AppHelper.translate(session, "Any") + "</option>"
                        + "     <option value=\"1\" " + (session.getIntSetting("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + AppHelper.translate(session, "Enabled") + "</option>"
                        + "     <option value=\"0\"  >" + AppHelper.translate(session, "Disabled") + "</option>"
                        + "</select>"
                );

                // The Taxable select appears only when tax is enabled, the same setting that
                // controls the Tax column in the HTML table.
                if (session.getIntSetting("TaxEnabled") == 1) {
                    AppHelper.addFormField(sb, session, AppHelper.translate(session, "Taxable"), "<select class=\"form-control\" name=\"Taxable\">"
                            + "<option value=\"\">" + AppHelper.translate(session, "Any") + "</option>"
                            + "     <option value=\"1\" >" + AppHelper.translate(session, "Yes") + "</option>"
                            + "     <option value=\"0\"  >" + AppHelper.translate(session, "No") + "</option>"
                            + "</select>"
                    );
                }

                // The location picker is shown for multi-office sessions, the same condition under
                // which the data modes read a location filter.
                if (session.isMultiOfficeLocation()) {
                    AppHelper.addLocationField(sb, session, "", "-1");

                }

                // The category and class pickers go with the Category and Class columns, which the
                // HTML table shows under the same setting.
                if (session.getIntSetting("UseProductsAttributes") == 1) {
                    AppHelper.addCategoryField(sb, scriptName, session);
                    AppHelper.addClassField(sb, scriptName, session);

                }
// uses advanced search
                if (hasExtra) {
                    // Custom field filters fill the second column; the divs opened at 345 are
                    // closed here under the same hasExtra test, so the markup stays balanced.
                    AppHelper.append(sb, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                    AppHelper.addCustomFieldFilters("products", 2, null, request, sb, session, db);
                    AppHelper.append(sb, "</div></div>");
                }
                AppHelper.endSearchForm(sb, session, scriptName, 4);
                break;
        }

        // The title is the translated "View " followed by the product label; rpMode is passed so
        // the output can be delivered in the mode's format.
        AppHelper.renderOutput(request, response, db, session,
                AppHelper.translate(session, "View ") + session.getProductLabel(), sb, rpMode);

    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Returns the same name as the servlet's annotation.
        return ("Prod_View");
    }

}
