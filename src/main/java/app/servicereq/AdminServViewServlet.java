/*
 * Renders an admin listing of services, either as a filter form or as one page of query results in
 * a chosen format. renderPage first checks the session and module access, then reads rpMode. Modes
 * 1, 2, 3 and 8 share one query path that builds SQL from request filters and writes rows as an
 * HTML table, XML, JSON or CSV. The default mode writes the filter form, and modes 4 and 5 write
 * nothing. Every branch appends to one StringBuilder, which is handed to AppHelper.writeOutput
 * together with the mode.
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
 * Lists services as an HTML table, XML, JSON or CSV, or shows the filter form.
 */
@WebServlet(name = "Admin_ServView", urlPatterns = {"/Admin_ServView", "/Admin_ServView.jsp"})
public class AdminServViewServlet extends BaseServlet {

    // Collects the whole response body in sw and passes it to writeOutput in a single call at the
    // end, so no branch writes to the response directly.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // The session check runs before the module access check, so the access check always sees a
        // session that has been checked.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "2", true);

        String scriptName = AppHelper.getScriptName(request);
        String configuredHost = "";
        StringBuilder sw = new StringBuilder();
        // The value of rpMode picks the branch below: 1 HTML table, 2 XML, 3 JSON, 8 CSV, 4 and 5
        // empty, and any other value the filter form.
        int mode = AppHelper.getModeParam(request, "rpMode");

        // The four data modes share one block, so the SQL, paging and per-row price calculations
        // are identical in every format and only the markup differs.
        switch (mode) {
            case 3:
            case 8:
            case 1:
            case 2: {
                String locationFilter = "";
                if (settings.isMultiOfficeLocation()) {
                    locationFilter = AppHelper.locationFilterValue(request, settings, db, "-1");
                }
                String psServiceID = "";
                String psName = "";
                String psDescription = "";
                String psPrice = "";
                String psStatus = "";
                String psCategoryID = "";

                // Each filter keeps its empty default unless the raw parameter is set, so a
                // missing parameter and an empty one both end up as "".
                if (AppHelper.isSet(AppHelper.getParamRaw(request, "ServiceID"))) {
                    psServiceID = AppHelper.getParamText(request, "ServiceID");
                }
                if (AppHelper.isSet(AppHelper.getParamRaw(request, "Name"))) {
                    psName = AppHelper.getParamText(request, "Name");
                }
                if (AppHelper.isSet(AppHelper.getParamRaw(request, "Description"))) {
                    psDescription = AppHelper.getParamText(request, "Description");
                }

                if (AppHelper.isSet(AppHelper.getParamRaw(request, "Price"))) {
                    psPrice = AppHelper.getParamText(request, "Price");
                }
                if (AppHelper.isSet(AppHelper.getParamRaw(request, "Status"))) {
                    psStatus = AppHelper.getParamText(request, "Status");
                }

                if (AppHelper.isSet(AppHelper.getParamRaw(request, "CategoryID"))) {
                    psCategoryID = AppHelper.getParamText(request, "CategoryID");
                }
                // Map keys are not always the request names: ServiceID is stored under "ID". Only
                // non-empty values are added, so a blank filter field places no constraint on the
                // query.
                Map<String, String> filterParams = new HashMap<String, String>();
                if (AppHelper.isNonEmpty(psServiceID)) {
                    filterParams.put("ID", psServiceID);
                }
                if (AppHelper.isNonEmpty(psName)) {
                    filterParams.put("Name", psName);
                }
                if (AppHelper.isNonEmpty(psDescription)) {
                    filterParams.put("Description", psDescription);
                }
                if (AppHelper.isNonEmpty(psPrice)) {
                    filterParams.put("Price", psPrice);
                }
                if (AppHelper.isNonEmpty(psStatus)) {
                    filterParams.put("Status", psStatus);
                }
                if (AppHelper.isNonEmpty(psCategoryID)) {
                    filterParams.put("CategoryID", psCategoryID);
                }
                if (AppHelper.isNonEmpty(locationFilter)) {
                    filterParams.put("LocationID", locationFilter);
                }
                // allowedLocations comes from the session settings and not from the request. It is
                // added whenever it is non-empty, even when the user chose no location.
                if (AppHelper.isNonEmpty(settings.allowedLocations)) {
                    filterParams.put("LocationIDs", settings.allowedLocations);
                }
                // The pager supplies a select hint and a limit clause. The SQL is built as SELECT,
                // hint, base query, custom-field clause, ORDER BY ID, then the limit, and the
                // limit must come last for the statement to stay valid.
                QueryInfo qi = AppHelper.createPager(request, settings);
                String sSQLs = "SELECT " + qi.selectHint() + DefaultReport.buildServiceQuery(filterParams);
                sSQLs += AppHelper.buildCustomFieldClause("services", 4, null, request, sw, settings, db);

                sSQLs += " order by `ID` asc";
                sSQLs += " " + qi.limitClause;

                ResultSetWrapper rs = db.query(sSQLs);
                int recordNo = 0;
                // The total count is worked out from the same SQL string, including its filters.
                // The pager output later in each format depends on this count.
                AppHelper.updateTotalRecordCount(settings, db, qi, sSQLs);

                String ExtraFieldName[] = null;
                String ExtraFieldType[] = null;
                // Checks whether custom fields are visible for services. The numeric code passed
                // here differs from the codes used to fetch headers in each mode below.
                boolean hasExtraFields = AppHelper.hasVisibleCustomFields("services", 55, null, request, sw, settings, db);

                // Edit links in the HTML rows appear only when access level 1 is allowed.
                int Allowedit = 0;
                if (settings.isAccessAllowed(1)) {
                    Allowedit = 1;
                }

                if (mode == 1) {
                    AppHelper.appendText(sw, "" + "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th  st=\"1\">"
                            + "ID"
                            + "</th>"
                            + "<th  st=\"0\">"
                            + "" + AppHelper.translate(settings, "Status") + ""
                            + "</th>" + ((settings.getSettingInt("TaxEnabled") == 1) ? "<th  st=\"0\">" + AppHelper.translate(settings, "Tax") + "</th>" : "") + ""
                            + "<th st=\"0\">"
                            + "" + AppHelper.translate(settings, settings.getServiceLabel()) + " " + AppHelper.translate(settings, "Name") + ""
                            + "</th>"
                            + "<th st=\"2\">"
                            + "" + AppHelper.translate(settings, "Price") + ""
                            + "</th>" + ((settings.getSettingInt("AllowRCustomerPrice") == 1) ? "<th  st=\"0\" >" + AppHelper.translate(settings, "Registered " + settings.getCustomerLabel() + " Price") + "</th>" : "") + ""
                            + ((settings.getSettingInt("AllowSellingPriceVariation") == 1) ? "<th  st=\"0\" >" + AppHelper.translate(settings, "Price Variations") + "</th>" : "") + ""
                            + ((settings.getAllowWholeSalePriceSwitching() == 1) ? "<th  st=\"0\" >" + AppHelper.translate(settings, "Whole Selling Price") + "</th>" : "") + ""
                            + "<th st=\"0\">"
                            + "" + AppHelper.translate(settings, "Description") + ""
                            + "</th>"
                            + "<th  st=\"0\" class='remove_c_ifempty' >"
                            + "" + AppHelper.translate(settings, "Barcode") + ""
                            + "</th>" + ((settings.getSettingInt("UseProductsAttributes") == 1) ? "<th st=\"0\">" + AppHelper.translate(settings, settings.getItemCategoryLabel()) + "</th>"
                                    + "<th  title=\"" + AppHelper.translate(settings, "ThumbNail") + "\" st=\"0\">"
                                    + "" + AppHelper.translate(settings, "TN") + ""
                                    + "</th>" : "") + ""
                            + ((settings.isMultiOfficeLocation()) ? "<th  title=\"" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + " -ID\" st=\"0\">" + AppHelper.translate(settings, "LID") + "</th>" : "") + ""
                            + ""
                            + "");
                    // Custom-field names and types are fetched here, before the row loop, because
                    // writeResultColumns needs them for every row. Each format asks for headers
                    // with its own code.
                    if (hasExtraFields) {
                        String xtraHeads[][] = AppHelper.customFieldHeaders("services", 52, null, request, sw, settings, db);
                        ExtraFieldName = xtraHeads[0];
                        ExtraFieldType = xtraHeads[1];
                    }
                    AppHelper.appendText(sw, "</tr>" + "</thead>" + "<tbody>");
                }
                if (mode == 2) {
                    AppHelper.appendText(sw, "<data>" + AppHelper.buildPageNavXml(settings, db, qi, sSQLs));
                    if (hasExtraFields) {
                        String xtraHeads[][] = AppHelper.customFieldHeaders("services", 51, null, request, sw, settings, db);
                        ExtraFieldName = xtraHeads[0];
                        ExtraFieldType = xtraHeads[1];
                    }
                }
                if (mode == 3) {
                    AppHelper.appendText(sw, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, qi, sSQLs) + ",\"records\":[");
                    if (hasExtraFields) {
                        String xtraHeads[][] = AppHelper.customFieldHeaders("services", 50, null, request, sw, settings, db);
                        ExtraFieldName = xtraHeads[0];
                        ExtraFieldType = xtraHeads[1];
                    }
                }
                if (mode == 8) {
                    AppHelper.appendText(sw, "ID"
                            + ",Status"
                            + ",Taxable"
                            + ",Name"
                            + ",Price"
                            + ",Barcode"
                            + ",Description"
                            + ",CategoryID"
                            + ",Category"
                            + ",ThumbImage"
                    );
                    if (hasExtraFields) {
                        String xtraHeads[][] = AppHelper.customFieldHeaders("services", 53, null, request, sw, settings, db);
                        ExtraFieldName = xtraHeads[0];
                        ExtraFieldType = xtraHeads[1];
                    }
                    AppHelper.appendText(sw, "\n");
                }

                // recordNo counts only the rows on this page. It supplies the SN values, decides
                // the JSON separators and gives the totals written after the loop.
                while (rs.next()) {
                    recordNo++;

                    double listPrice = 0;

                    // The rounded list price is the base for all three derived price lists below.
                    listPrice = rs.getRoundedDouble("Price");

                    // Entries are "label:amount", the amount being absolute or a percentage of the price
                    double pricepwsalex;
                    String wholesalesN = "";
                    String sdiscounts = rs.getString("SDiscount");
                    // Each comma-separated SDiscount entry is "label:amount" and is subtracted
                    // from the list price. Amounts containing % are read with parseRate as a
                    // percentage, and others with parseDouble. For example, a list price of 200
                    // with "Bulk:10%" gives 200 - 200*10/100 = 180, written as Bulk@ followed by
                    // the formatted 180. With "Bulk:15" the result is 185. Every entry needs a
                    // colon, because wsD[1] is read without a check.
                    if (settings.getSettingInt("AllowWholeSalePriceSwitching") == 1 && sdiscounts != null && !sdiscounts.isEmpty()) {
                        String[] wholesales = sdiscounts.split(",");
                        int wsl = AppHelper.arrayLength(wholesales);
                        for (int j = 0; j < wsl; j++) {
                            String wsD[] = wholesales[j].split(":");
                            pricepwsalex = AppHelper.roundDoubleTo((listPrice - (wsD[1].contains("%") ? (listPrice * AppHelper.parseRate(wsD[1]) / 100f) : AppHelper.parseDouble(wsD[1]))), settings.autoPriceDPlaces);
                            wholesalesN = wholesalesN + "" + wsD[0] + "@" + AppHelper.formatAmount(pricepwsalex) + " ";
                        }
                    }

                    double pricepvariationx;
                    String pricevariationsN = "";
                    String pricevariations = rs.getString("PriceVariations");
                    // Price variations use the same "label:amount" format but are added to the
                    // list price. For example, 200 with "Large:5%" gives 210, and 200 with
                    // "Large:20" gives 220. Each entry is appended as label@amount with a trailing
                    // space.
                    if (settings.getSettingInt("AllowSellingPriceVariation") == 1 && pricevariations != null && !pricevariations.isEmpty()) {
                        String[] pricePvariations = pricevariations.split(",");
                        int wsl = AppHelper.arrayLength(pricePvariations);
                        for (int j = 0; j < wsl; j++) {
                            String wsD[] = pricePvariations[j].split(":");
                            pricepvariationx = AppHelper.roundDoubleTo((listPrice + (wsD[1].contains("%") ? (listPrice * AppHelper.parseRate(wsD[1]) / 100f) : AppHelper.parseDouble(wsD[1]))), settings.autoPriceDPlaces);
                            pricevariationsN = pricevariationsN + "" + wsD[0] + "@" + AppHelper.formatAmount(pricepvariationx) + " ";
                        }
                    }

                    double pricepcustomerx;
                    String pricercustomer = "";
                    String pricerCustomer = rs.getString("RCustomerPrice");
                    // RCustomerPrice holds one amount with no label, added to the list price and
                    // formatted with the currency entity. For example, 200 with "-10" gives 190,
                    // and 200 with "10%" gives 220.
                    if (settings.getSettingInt("AllowRCustomerPrice") == 1 && pricerCustomer != null && !pricerCustomer.isEmpty()) {
                        pricepcustomerx = AppHelper.roundDoubleTo((listPrice + (pricerCustomer.contains("%") ? (listPrice * AppHelper.parseRate(pricerCustomer) / 100f) : AppHelper.parseDouble(pricerCustomer))), settings.autoPriceDPlaces);
                        pricercustomer = AppHelper.formatAmountSymbol(pricepcustomerx, settings.getCurrencyHtmlEntity()) + " ";
                    }

                    // The ID cell gets a pencil edit link only when Allowedit is 1. The status and
                    // taxable icons carry alt 1 or 0. Name, description and category are passed
                    // through escapeAttr before being placed into the markup.
                    if (mode == 1) {
                        AppHelper.appendText(sw, "<tr>"
                                + "<td>"
                                + "" + rs.getString("ID") + ""
                                + "" + ((Allowedit == 1) ? ("<a href=\"" + "" + "Admin_ServEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + "" + AppHelper.translate(settings, "Edit") + " " + AppHelper.translate(settings, settings.getServiceLabel()) + " with ID:" + rs.getString("ID") + "\">"
                                        + "<i class=\"taskicon " + "" + "fa fa-pencil" + "\"" + "/>"
                                        + "</a>") : "") + ""
                                + "</td>"
                                + "<td>"
                                + "" + ((rs.getInt("Status") == 1) ? ("<i class=\"" + "" + "taskicon green fa fa-check " + "\" alt=\"1\"" + "/>") : ("<i class=\"" + "" + "taskicon red fa fa-times-circle " + "\" alt=\"0\"" + " />")) + ""
                                + "</td>"
                                + "" + ((settings.getSettingInt("TaxEnabled") == 1) ? (""
                                        + "<td>" + ((rs.getInt("Taxable") == 1) ? ("<i class=\"" + "" + "taskicon fa fa-check \" alt=\"1\"" + "/>") : ("<i class=\"" + "" + "taskicon fa fa-times-circle \" alt=\"0\"" + "/>")) + "" + "</td>") : "") + ""
                                + "<td>"
                                + "" + AppHelper.escapeAttr(rs.getString("Name")) + ""
                                + "</td>"
                                + "<td>"
                                + "" + AppHelper.formatAmountSymbol(rs.getRoundedDouble("Price"), settings.getCurrencyHtmlEntity()) + ""
                                + "</td>" + ((settings.getSettingInt("AllowRCustomerPrice") == 1) ? (""
                                        + "<td>" + ((Allowedit == 1) ? "<a href=\"" + "" + "Admin_ServPriceRCustomerEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + "" + AppHelper.translate(settings, "Edit Registered " + settings.getCustomerLabel() + " price for this ") + settings.getServiceLabel() + "\">" + "" + ((pricercustomer.isEmpty()) ? "Set" : pricercustomer) + "" + "</a>" : pricercustomer) + "" + "</td>                      ") : "") + ""
                                + ((settings.getSettingInt("AllowSellingPriceVariation") == 1) ? (""
                                        + "<td>" + ((Allowedit == 1) ? "<a href=\"" + "" + "Admin_ServPriceVariationEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + "" + AppHelper.translate(settings, "Edit the price variations of this ") + settings.getServiceLabel() + "\">" + "" + ((pricevariationsN.isEmpty()) ? "Add" : pricevariationsN) + "" + "</a>" : pricevariationsN) + "" + "</td>                      ") : "") + ""
                                + ((settings.getAllowWholeSalePriceSwitching() == 1) ? (""
                                        + "<td>" + ((Allowedit == 1) ? "<a href=\"" + "" + "Admin_ServPriceWSaleEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + "" + AppHelper.translate(settings, "Edit the whole sale price rates of this ") + settings.getServiceLabel() + "\">" + "" + ((wholesalesN.isEmpty()) ? "Add" : wholesalesN) + "" + "</a>" : wholesalesN) + "" + "</td>                      ") : "") + ""
                                + "<td>"
                                + "" + AppHelper.escapeAttr(rs.getString("Description")) + ""
                                + "</td>"
                                + "<td>"
                                + "" + AppHelper.cleanText(rs.getString("BarcodeG")) + ""
                                + "</td>" + ((settings.getSettingInt("UseProductsAttributes") == 1) ? ("<td>" + "" + AppHelper.escapeAttr(rs.getString("Category")) + "" + "</td>"
                                        + "<td>"
                                        + (AppHelper.isNonEmpty(rs.getString("ThumbImage")) ? "<img  alt=\"\" class=\"img-square ThumbImage\"  src=\"res/img/items/" + AppHelper.escapeAttr(rs.getString("ThumbImage")) + "\" />" : "") + ""
                                        + "</td>") : "") + ""
                                + ((settings.isMultiOfficeLocation()) ? "<td>" + (rs.getInt("LocationID") != 0 ? settings.getLocationName(rs.getInt("LocationID")) : "") + "" + "</td>" : "") + ""
                                + ""
                        );
                    }
                    if (mode == 2) {
                        AppHelper.appendText(sw, "<Result"
                                + " SN=\"" + "" + recordNo + "" + "\" "
                                + "ID=\"" + "" + rs.getString("ID") + "" + "\" "
                                + "Status=\"" + "" + rs.getString("Status") + "" + "\" "
                                + "Taxable=\"" + "" + rs.getString("Taxable") + "" + "\" "
                                + "Name=\"" + "" + AppHelper.escapeAttr(rs.getString("Name")) + "" + "\" "

                                + "Currency=\"" + " " + settings.getCurrencyHtmlEntity() + "  \" " + "" + "\n"
                                + "Price=\"" + "" + AppHelper.formatAmount(rs.getRoundedDouble("Price"), 2) + "" + "\" "
                                + "Description=\"" + "" + AppHelper.escapeAttr(rs.getString("Description")) + "" + "\" "
                                + "Barcode=\"" + "" + AppHelper.cleanText(rs.getString("BarcodeG")) + "" + "\" "
                                + "Category=\"" + "" + AppHelper.escapeAttr(rs.getString("Category")) + "" + "\" "
                                + "CategoryID=\"" + "" + rs.getString("CategoryID") + "" + "\" "
                                + "ThumbImage=\"" + "" + AppHelper.cleanText(rs.getString("ThumbImage")) + "" + "\" "

                                + ">"
                                + "\t"
                        );
                    }
                    if (mode == 3) {
                        AppHelper.appendText(sw, ((recordNo == 1) ? "" : ",") + "" + "{"
                                + "\"SN\":\"" + "" + recordNo + "" + "\" "
                                + ",\"ID\":\"" + "" + rs.getString("ID") + "" + "\" "
                                + ",\"Status\":\"" + "" + rs.getString("Status") + "" + "\" "
                                + ",\"Taxable\":\"" + "" + rs.getString("Taxable") + "" + "\" "
                                + ",\"Name\":\"" + "" + AppHelper.escapeJson(rs.getString("Name")) + "" + "\" "

                                + ",\"Currency\":\"" + " " + settings.getCurrencyHtmlEntity() + "  \" " + "" + "\n"
                                + ",\"Price\":\"" + "" + AppHelper.formatAmount(rs.getRoundedDouble("Price"), 2) + "" + "\" "
                                + ",\"Barcode\":\"" + "" + AppHelper.cleanText(rs.getString("BarcodeG")) + "" + "\" "
                                + ",\"Description\":\"" + "" + AppHelper.escapeJson(AppHelper.cleanText(rs.getString("Description"))) + "" + "\" "
                                + ",\"CategoryID\":\"" + "" + rs.getString("CategoryID") + "" + "\" "
                                + ",\"Category\":\"" + "" + AppHelper.escapeJson(rs.getString("Category")) + "" + "\" "
                                + ",\"ThumbImage\":\"" + "" + AppHelper.escapeJson(rs.getString("ThumbImage")) + "" + "\" "
                        );
                    }
                    // CSV values are joined with commas, and text columns go through escapeText.
                    // Price is written as the raw rounded double, not through formatAmount.
                    if (mode == 8) {
                        AppHelper.appendText(sw, "" + ""
                                + "" + rs.getString("ID") + ""
                                + "," + "" + rs.getString("Status") + ""
                                + "," + "" + rs.getString("Taxable") + ""
                                + "," + "" + AppHelper.escapeText(rs.getString("Name")) + ""

                                + "," + "" + rs.getRoundedDouble("Price") + ""
                                + "," + "" + AppHelper.cleanText(rs.getString("BarcodeG")) + ""
                                + "," + "" + AppHelper.escapeText(AppHelper.cleanText(rs.getString("Description"))) + ""
                                + "," + "" + rs.getString("CategoryID") + ""
                                + "," + "" + AppHelper.escapeText(rs.getString("Category")) + ""
                                + "," + "" + AppHelper.escapeText(rs.getString("ThumbImage")) + ""
                        );
                    }
                    // Custom-field values are written in the form the mode needs, after the fixed
                    // columns and before each row is closed. ExtraFieldName and ExtraFieldType are
                    // set only when hasExtraFields is true, which is also the only case in which
                    // this call runs.
                    if (hasExtraFields) {
                        AppHelper.writeResultColumns(settings, sw, mode, rs, ExtraFieldName, ExtraFieldType);
                    }
                    // Each mode closes the row it opened: tr for HTML, Result for XML, the object
                    // brace for JSON and a newline for CSV.
                    if (mode == 1) {
                        AppHelper.appendText(sw, "" + "</tr>");
                    }
                    if (mode == 2) {
                        AppHelper.appendText(sw, "" + "</Result>");
                    }
                    if (mode == 3) {
                        AppHelper.appendText(sw, "" + "}");
                    }
                    if (mode == 8) {
                        AppHelper.appendText(sw, "" + "\n");
                    }
                }

                // After the table the HTML adds a page selector and a total. That total is
                // recordNo, the number of rows on this page, not the full count across all pages.
                if (mode == 1) {
                    AppHelper.appendText(sw, "" + "</tbody>"
                            + "</table>"
                            + "</div>"
                            + "");
                    AppHelper.appendText(sw, AppHelper.pageSelectDefault(settings, db, qi, sSQLs));
                    AppHelper.appendText(sw, AppHelper.pagerTotalsHtml(settings, qi, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatAmount(recordNo)));
                }
                // TotalServices is likewise the number of rows on this page, and the root data
                // element is closed after it.
                if (mode == 2) {
                    AppHelper.appendText(sw, "" + "<Totals"
                            + " TotalServices=\"" + "" + AppHelper.formatAmount(recordNo) + "" + "\""
                            + "/>"
                            + "</data>");
                }
                // Closes the records array and the outer object. The recordcount is written as a
                // string, like every other JSON value here.
                if (mode == 3) {
                    AppHelper.appendText(sw, "" + "],\"recordcount\":\"" + recordNo + "\" " + "}");
                }
                // The CSV trailer, with the record count and page navigation, is left out in
                // headless mode, so the output then holds only the header and the data rows.
                if (mode == 8 && !settings.headlessMode) {
                    AppHelper.appendText(sw, "" + "\n" + "RecordCount:," + recordNo + "\n");
                    AppHelper.appendText(sw, AppHelper.buildPageNavCsv(settings, db, qi, sSQLs));
                }
                // Called only after every row has been read and written.
                rs.refreshRows();
            }
            break;

            // Modes 4 and 5 append nothing, so writeOutput receives an empty body for them.
            case 4:
            case 5: {
            }
            break;
            // The filter form writes fields named ServiceID, Name, Description, Price and Status,
            // which the data branch reads back on the next request.
            default: {
                AppHelper.appendFilterBox(sw, settings, scriptName);

                boolean hasExtraFields = AppHelper.hasVisibleCustomFields("services", 22, null, request, sw, settings, db);
                if (hasExtraFields) {
                    AppHelper.appendText(sw, "" + "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                }

                AppHelper.appendFilterInput(sw, settings, "ServiceID", AppHelper.translate(settings, settings.getServiceLabel()) + "-ID");
                AppHelper.appendFilterInput(sw, settings, "Name", AppHelper.translate(settings, settings.getServiceLabel()) + " " + AppHelper.translate(settings, "Name"));
                AppHelper.appendFilterInput(sw, settings, "Description", AppHelper.translate(settings, "Description"));
                AppHelper.appendFilterInput(sw, settings, "Price", AppHelper.translate(settings, "Price"));

                // The empty "Any" value means no Status filter is applied, because empty values
                // are never put into filterParams. When HideDisabledRecordsinViews is 1, "Enabled"
                // (1) is preselected instead.
                AppHelper.appendFilterSelect(sw, settings, AppHelper.translate(settings, "Status"), ""
                        + "<select class=\"form-control\" name=\"Status\">"
                        + "<option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>"
                        + "<option value=\"1\" " + ((settings.getSettingInt("HideDisabledRecordsinViews") == 1) ? "selected" : "") + " >" + AppHelper.translate(settings, "Enabled") + "</option>" + ""
                        + "<option value=\"0\" >" + AppHelper.translate(settings, "Disabled") + "</option>" + ""
                        + "" + "</select>"
                        + "");


                if (settings.isMultiOfficeLocation()) {
                    AppHelper.appendLocationFilter(sw, settings, "", "-1");
                }
                if (settings.getSettingInt("UseProductsAttributes") == 1) {
                    AppHelper.appendClassFilter(sw, scriptName, settings);
                }
                if (hasExtraFields) {
                    AppHelper.appendText(sw, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                    AppHelper.renderCustomFieldsForTable("services", 2, null, request, sw, settings, db);
                    AppHelper.appendText(sw, "</div></div>");
                }
                // The pager control goes last in the form, after the standard and custom filters.
                AppHelper.appendPager(sw, settings, scriptName, 4);
                break;
            }
        }
        // The page title is "View" followed by the service label. The mode is passed on so that
        // writeOutput gets the same value that chose the format of sw.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View") + " " + settings.getServiceLabel(), sw, mode);
    }

    @Override
    public String getServletInfo() {
        // Returns the same name as the one given in the WebServlet annotation.
        return "Admin_ServView";
    }
}
