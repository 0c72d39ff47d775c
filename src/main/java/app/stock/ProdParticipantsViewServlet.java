/*
 * Lists registered production participants. With rpMode 1, 2, 3 or 8, it runs one paged query
 * built from request filters and renders the rows as an HTML table, an XML data block, a JSON
 * object or CSV text. With rpMode 4 or 5 it adds nothing, and any other mode renders the filter
 * form. The filters go into a map, which is passed with the StockIntakeEditLimit setting to
 * DefaultReport.prodParticipansSelect and wrapped with the pager's select hint and limit clause.
 * Each format writes a header, then one fragment per row, then a footer with the count, all to one
 * buffer.
 */
package app.stock;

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

@WebServlet(name = "ProdParticipants_View", urlPatterns = {"/ProdParticipants_View", "/ProdParticipants_View.jsp"})
public class ProdParticipantsViewServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session,db);
        // The session and the module list "238,239" are checked through checkModuleAccess2 before
        // any output is built.
        AppHelper.checkModuleAccess2(request, session, db, "238,239", true);

        String scriptName = AppHelper.getScriptName(request);
        String sKey = "";
        StringBuilder strBuf = new StringBuilder();

        // rpMode is read here and again at each output step below. The same value must reach every
        // step, because header, rows and footer for one format are chosen separately.
        switch (AppHelper.getIntParam(request, "rpMode")) {
            case 1:
            case 2:
            case 3:
            case 8: {

                // The start and stop dates come from the request and session helpers, and both are
                // cleared below when DateObject is -1.
                String startDate = AppHelper.startDate(request, session);
                String stopDate = AppHelper.stopDate(request, session);
                // locationFilter derives the location from the request, session and database; a
                // blank result adds no LocationID key.
                String LocationID = AppHelper.locationFilter(request, session, db);
                String isToday = "";
                // Defaults to DatePurchased, the production date. A DateObject request value
                // overrides it, and the filter form offers DatePurchased and DateRegistered.
                String dateFilter = "DatePurchased";
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject"))) {
                    dateFilter = AppHelper.getParamValue(request, "DateObject");
                }
                // A DateObject of -1 empties both dates, so neither startDate nor stopDate is
                // added to the filters map, while DateObject itself is still added with the value
                // -1.
                if (dateFilter.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                }

                // Each request value is kept only when hasValue reports one, otherwise it is "",
                // and only non-blank values become filter keys below.
                String stockIntakeID = (AppHelper.hasValue(AppHelper.getRequestValue(request, "StockIntakeID"))) ? AppHelper.getParamValue(request, "StockIntakeID") : "";
                String StaffID = (AppHelper.hasValue(AppHelper.getRequestValue(request, "StaffID"))) ? AppHelper.getParamValue(request, "StaffID") : "";
                String StaffIDs = (AppHelper.hasValue(AppHelper.getRequestValue(request, "StaffIDs"))) ? AppHelper.getParamValue(request, "StaffIDs") : "";
                String Product = (AppHelper.hasValue(AppHelper.getRequestValue(request, "Product"))) ? AppHelper.getParamValue(request, "Product") : "";
                String ProductID = (AppHelper.hasValue(AppHelper.getRequestValue(request, "ProductID"))) ? AppHelper.getParamValue(request, "ProductID") : "";
                String WareHouseID = (AppHelper.hasValue(AppHelper.getRequestValue(request, "WareHouseID"))) ? AppHelper.getParamValue(request, "WareHouseID") : "";
                String Notes = (AppHelper.hasValue(AppHelper.getRequestValue(request, "Notes"))) ? AppHelper.getParamValue(request, "Notes") : "";
                // Stays 0 when the parameter is absent, and only a value above 0 adds the
                // percentage cost and sales columns to the HTML table. It never enters the filters
                // map, so it does not change the query.
                float PercentAllocation = 0.0f;
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "PercentAllocation"))) {
                    PercentAllocation = AppHelper.getFloatParam(request, "PercentAllocation");
                }

                // Only non-blank values are put in the map, so an absent parameter leaves its key
                // out rather than mapping it to an empty string.
                Map<String, String> filters = new HashMap<>();
                if (AppHelper.isNotBlank(stockIntakeID)) {
                    filters.put("StockIntakeID", stockIntakeID);
                }
                if (AppHelper.isNotBlank(StaffID)) {
                    filters.put("StaffID", StaffID);
                }
                if (AppHelper.isNotBlank(StaffIDs)) {
                    filters.put("StaffIDs", StaffIDs);
                }

                if (AppHelper.isNotBlank(LocationID)) {
                    filters.put("LocationID", LocationID);
                }
                // The session's allowedLocations list is added as LocationIDs whenever it is
                // non-blank, alongside any single LocationID chosen in the form.
                if (AppHelper.isNotBlank(session.allowedLocations)) {
                    filters.put("LocationIDs", session.allowedLocations);
                }

                if (AppHelper.isNotBlank(ProductID)) {
                    filters.put("ProductID", ProductID);
                }
                if (AppHelper.isNotBlank(Product)) {
                    filters.put("Product", Product);
                }
                if (AppHelper.isNotBlank(WareHouseID)) {
                    filters.put("WareHouseID", WareHouseID);
                }
                if (AppHelper.isNotBlank(Notes)) {
                    filters.put("Notes", Notes);
                }

                if (AppHelper.isNotBlank(startDate)) {
                    filters.put("startDate", startDate);
                }
                if (AppHelper.isNotBlank(stopDate)) {
                    filters.put("stopDate", stopDate);
                }
                // Because dateFilter starts as DatePurchased, DateObject is in the map even when
                // the request sent no date parameter.
                if (AppHelper.isNotBlank(dateFilter)) {
                    filters.put("DateObject", dateFilter);
                }

                // The orderby key is set to "1" on every request, whatever the other filters are.
                filters.put("orderby", "1");
                // The pager gives both the selectHint prefix and the limitClause suffix. The paged
                // query qu is later handed to the page-navigation helper of whichever mode runs.
                QueryInfo qi = AppHelper.createPager(request, session);

                // The StockIntakeEditLimit setting, or zero when unset, goes to the select
                // builder. The loop reads an Editable column from the rows it returns.
                String baseq = "SELECT " + qi.selectHint() + DefaultReport.prodParticipansSelect(session.getSettingOrZero("StockIntakeEditLimit"), filters);
                String qu = baseq + " " + qi.limitClause;

                // The query runs once, and every output mode reads the same result set in a single
                // pass.
                ResultSetWrapper rs = db.query(qu);

                int count = 0;
                // Access right 243 controls four price columns in the HTML table, or six when
                // PercentAllocation is above 0. The XML, JSON and CSV outputs carry no price
                // fields.
                boolean showPrice = (session.isAccessAllowed(243));
                // These header columns must match the cells written per row below under the same
                // showPrice, PercentAllocation and multi-office conditions, or the table columns
                // shift.
                if (AppHelper.getIntParam(request, "rpMode") == 1) {
                    AppHelper.appendText(strBuf, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th> "
                            + "<th st=\"3\">" + AppHelper.translate(session, "Date Produced") + "</th>"
                            + "<th st=\"1\">" + AppHelper.translate(session, "Stock-Intake") + " ID</th>"
                            + "<th st=\"2\">" + AppHelper.translate(session, session.getStaffLabel()) + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(session, session.getProductLabel()) + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\" >" + AppHelper.translate(session, "Qty") + "</th>"
                            + ((showPrice)
                                    ? "<th st=\"2\">" + AppHelper.translate(session, "Unit Cost Price") + "</th>"
                                    + "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(session, "C Amount") + "</th>"
                                    + ((PercentAllocation > 0.0f) ? "<th class=\"aggregateable\" st=\"2\" title='Cost Amount'>" + PercentAllocation + "% " + AppHelper.translate(session, "C Amount") + "</th>" : "")
                                    + "<th st=\"2\">" + AppHelper.translate(session, "Selling Price") + "</th>"
                                    + "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(session, "S Amount") + "</th>"
                                    + ((PercentAllocation > 0.0f) ? "<th class=\"aggregateable\" st=\"2\" title='Sales Amount'>" + PercentAllocation + "% " + AppHelper.translate(session, "S Amount") + "</th>" : "")
                                    : "")
                            + "<th  st=\"0\">" + AppHelper.translate(session, session.getWareHouseLabel()) + "</th>"
                            + ((session.getMultiOfficeLocation() == 1) ? "<th st=\"0\">" + AppHelper.translate(session, session.getOfficeLocationLabel()) + "</th>" : "")
                            + "<th st=\"0\">" + AppHelper.translate(session, "Notes") + "</th>"
                            + "<th st=\"5\">" + AppHelper.translate(session, "Reg By") + "</th>"
                            + "<th  st=\"4\">" + AppHelper.translate(session, "Date Registered") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                if (AppHelper.getIntParam(request, "rpMode") == 2) {
                    // Opens the XML root with page navigation and the MO multi-office flag; the
                    // footer after the loop adds the totals element and closes it.
                    AppHelper.appendText(strBuf, "<data>"
                            + AppHelper.buildPageNavXml(
                                    session,
                                    db,
                                    qi,
                                    qu)
                            + "<MO>" + session.getMultiOfficeLocation() + "</MO>");
                }

                if (AppHelper.getIntParam(request, "rpMode") == 3) {
                    // Opens the JSON object with status 1 and leaves the records array open for
                    // the row loop; the footer closes both.
                    AppHelper.appendText(strBuf, "{\"status\":\"1\""
                            + AppHelper.buildPageNavJson(
                                    session,
                                    db,
                                    qi,
                                    qu)
                            + ",\"records\":[");
                }

                if (AppHelper.getIntParam(request, "rpMode") == 8) {
                    // The CSV header names fourteen columns in the same order as the fourteen
                    // values written for each row.
                    AppHelper.appendText(strBuf, "ID,StockIntakeID,DatePurchased,Product,Measure,ProductID,Qty,Notes,WareHouse,OfficeLocation,DateRegistered,StaffID,StaffName,RegisterdBy");
                    AppHelper.appendText(strBuf, "\n");
                }

                // A row gets a delete link only when access right 238 is held and the row's
                // Editable column is 1; either condition alone leaves editable false.
                boolean isSuperAdmin = (session.isAccessAllowed(238));
                boolean editable;

                while (rs.next()) {
                    // count is the running SN for XML and JSON rows and the total shown after the
                    // loop. It counts only the rows returned by the paged query.
                    count++;
                    if (isSuperAdmin && (rs.getInt("Editable") == 1)) {
                        editable = true;
                    } else {
                        editable = false;
                    }

                    // Price cells multiply by ToGCRate. For example, UnitCostPrice 2.50, Qty 4 and
                    // ToGCRate 1 give a C Amount of 10, and a PercentAllocation of 25 adds a
                    // column of 25/100 × 10 = 2.5. The date cell merges DatePurchased with
                    // DateRegistered_ through formatDateRange.
                    if (AppHelper.getIntParam(request, "rpMode") == 1) {
                        AppHelper.appendText(strBuf, "<tr><td>                    " + rs.getString("ID") + "" + ((editable == true) ? "<a  href=\"ProdParticipants_Del.jsp?_durl=1&ID="
                                + rs.getString("ID")
                                + "\" title=\"Delete "
                                + " Record with ID:" + rs.getString("ID")
                                + "\">"
                                + "                   <i class=\"taskicon red fa fa-times \"  />"
                                + "</a>" : "")
                                + "\t\t</td>"
                                + "\t\t<td>" + AppHelper.formatDateRange(session.timeZoneOffset, session.getDateFormat(), rs.getString("DatePurchased"), rs.getString("DateRegistered_")) + "</td>"
                                + "<td>" + rs.getString("StockIntakeID") + "</td>"
                                + "<td>"
                                + "<a"
                                + " href=\"Admin_StaffDetails.jsp?_durl=1"
                                + "&ID="
                                + rs.getString("StaffID")
                                + "\" "
                                + " title=\"Details of "
                                + session.getStaffLabel()
                                + " with ID:"
                                + rs.getString("StaffID")
                                + "\" "
                                + ">"
                                + "                    " + rs.getString("StaffID") + " : " + AppHelper.escapeHtml(rs.getString("StaffName"))
                                + "</a>"
                                + "\t\t</td>"
                                + "<td>" + rs.getString("ProductID") + " : " + AppHelper.escapeHtml(rs.getString("Product")) + "</td>"
                                + "<td>" + AppHelper.formatQuantity(rs.getRoundedDouble("Qty"), rs.getString("Measure")) + "</td>"
                                + ((showPrice)
                                        ? "<td>" + AppHelper.formatCurrencyAmount((rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedFloat("ToGCRate")), session.getCurrencyHtmlEntity()) + "</td>"
                                        + "<td>" + AppHelper.formatCurrencyAmount((rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("Qty") * rs.getRoundedFloat("ToGCRate")), session.getCurrencyHtmlEntity()) + "</td>"
                                        + ((PercentAllocation > 0.0f) ? "<td>" + AppHelper.formatCurrencyAmount(((PercentAllocation / 100) * rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("Qty") * rs.getRoundedFloat("ToGCRate")), session.getCurrencyHtmlEntity()) + "</td>" : "")
                                        + "<td>" + AppHelper.formatCurrencyAmount((rs.getRoundedDouble("SellingPrice") * rs.getRoundedFloat("ToGCRate")), session.getCurrencyHtmlEntity()) + "</td>"
                                        + "<td>" + AppHelper.formatCurrencyAmount((rs.getRoundedDouble("SellingPrice") * rs.getRoundedDouble("Qty") * rs.getRoundedFloat("ToGCRate")), session.getCurrencyHtmlEntity()) + "</td>"
                                        + ((PercentAllocation > 0.0f) ? "<td>" + AppHelper.formatCurrencyAmount(((PercentAllocation / 100) * rs.getRoundedDouble("SellingPrice") * rs.getRoundedDouble("Qty") * rs.getRoundedFloat("ToGCRate")), session.getCurrencyHtmlEntity()) + "</td>" : "")
                                        : "")
                                + "<td>" + AppHelper.escapeHtml(rs.getString("WareHouse")) + "</td>"
                                + ((session.getMultiOfficeLocation() == 1) ? "<td>" + AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td>" : "")
                                + "<td>" + AppHelper.escapeHtml(rs.getString("Notes")) + "</td>"
                                + "<td>" + rs.getString("RegisterdBy") + "</td>"
                                + "<td>" + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "</td>"
                                + "</tr>");
                    }

                    if (AppHelper.getIntParam(request, "rpMode") == 2) {
                        // Each row becomes one self-closing Result element. Text fields pass
                        // through escapeHtml, and Qty is formatted to two digits without the
                        // measure that the HTML cell adds.
                        AppHelper.appendText(strBuf, "<Result SN=\"" + count + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "StockIntakeID=\"" + rs.getString("StockIntakeID") + "\" "
                                + "DatePurchased=\"" + AppHelper.formatDateRange(session.timeZoneOffset, session.getDateFormat(), rs.getString("DatePurchased"), rs.getString("DateRegistered_")) + "\" "
                                + "Product=\"" + AppHelper.escapeHtml(rs.getString("Product")) + "\" "
                                + "Measure=\" " + rs.getString("Measure") + "\" "
                                + "ProductID=\"" + rs.getString("ProductID") + "\" "
                                + "Qty=\"" + AppHelper.formatQuantityDigits(rs.getRoundedDouble("Qty"), 2) + "\" "
                                + "Notes=\"" + AppHelper.escapeHtml(rs.getString("Notes")) + "\" "
                                + "WareHouse=\"" + AppHelper.escapeHtml(rs.getString("WareHouse")) + "\" "
                                + "OfficeLocation=\"" + AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "\" "
                                + "DateRegistered=\"" + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "\" "
                                + "StaffID=\"" + rs.getString("StaffID") + "\" "
                                + "StaffName=\"" + AppHelper.escapeHtml(rs.getString("StaffName")) + "\" "
                                + "RegisterdBy=\"" + rs.getString("RegisterdBy") + "\" "
                                + "/>\t"
                        );
                    }

                    if (AppHelper.getIntParam(request, "rpMode") == 3) {
                        // A comma is written before every object except the first, when count is
                        // 1, so the records array stays valid JSON. Text values go through
                        // escapeJsonString.
                        AppHelper.appendText(strBuf, ((count == 1) ? "" : ",")
                                + "{"
                                + "\"SN\":\"" + count + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"StockIntakeID\":\"" + rs.getString("StockIntakeID") + "\" "
                                + ",\"DatePurchased\":\"" + AppHelper.formatDateRange(session.timeZoneOffset, session.getDateFormat(), rs.getString("DatePurchased"), rs.getString("DateRegistered_")) + "\" "
                                + ",\"Product\":\"" + AppHelper.escapeJsonString(rs.getString("Product")) + "\" "
                                + ",\"Measure\":\" " + rs.getString("Measure") + "\" "
                                + ",\"ProductID\":\"" + rs.getString("ProductID") + "\" "
                                + ",\"Qty\":\"" + AppHelper.formatQuantityDigits(rs.getRoundedDouble("Qty"), 2) + "\" "
                                + ",\"Notes\":\"" + AppHelper.escapeJsonString(rs.getString("Notes")) + "\" "
                                + ",\"WareHouse\":\"" + AppHelper.escapeJsonString(rs.getString("WareHouse")) + "\" "
                                + ",\"OfficeLocation\":\"" + AppHelper.escapeJsonString(rs.getString("OfficeLocation")) + "\" "
                                + ",\"DateRegistered\":\"" + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "\" "
                                + ",\"StaffID\":\"" + rs.getString("StaffID") + "\" "
                                + ",\"StaffName\":\"" + AppHelper.escapeJsonString(rs.getString("StaffName")) + "\" "
                                + ",\"RegisterdBy\":\"" + rs.getString("RegisterdBy") + "\" ");
                        AppHelper.appendText(strBuf, "}");
                    }

                    if (AppHelper.getIntParam(request, "rpMode") == 8) {
                        // Product, Notes, WareHouse, OfficeLocation and StaffName go through
                        // csvValue. IDs, Measure and RegisterdBy are written as returned.
                        AppHelper.appendText(strBuf, rs.getString("ID") + ","
                                + rs.getString("StockIntakeID") + ","
                                + AppHelper.formatDateRange(session.timeZoneOffset, session.getDateFormat(), rs.getString("DatePurchased"), rs.getString("DateRegistered_")) + ","
                                + AppHelper.csvValue(rs.getString("Product")) + ","
                                + rs.getString("Measure") + ","
                                + rs.getString("ProductID") + ","
                                + AppHelper.formatQuantityDigits(rs.getRoundedDouble("Qty"), 2) + ","
                                + AppHelper.csvValue(rs.getString("Notes")) + ","
                                + AppHelper.csvValue(rs.getString("WareHouse")) + ","
                                + AppHelper.csvValue(rs.getString("OfficeLocation")) + ","
                                + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + ","
                                + rs.getString("StaffID") + ","
                                + AppHelper.csvValue(rs.getString("StaffName")) + ","
                                + rs.getString("RegisterdBy")
                        );
                        AppHelper.appendText(strBuf, "\n");
                    }

                }
                rs.refreshRows();

                if (AppHelper.getIntParam(request, "rpMode") == 1) {
                    AppHelper.appendText(strBuf, "</tbody></table></div>");
                    // After the table closes, the pager links from pageSelectDefault and a total
                    // of the rows counted above are appended.
                    AppHelper.appendText(strBuf, AppHelper.pageSelectDefault(
                            session,
                            db,
                            qi,
                            qu));
                    AppHelper.appendText(strBuf, AppHelper.pagerTotalsHtml(session, qi, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), AppHelper.formatTotal((double) count)));

                }

                if (AppHelper.getIntParam(request, "rpMode") == 2) {
                    // The totals element repeats the row count before the data root opened above
                    // the loop is closed.
                    AppHelper.appendText(strBuf, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatTotal((double) count) + "\"/>");

                    AppHelper.appendText(strBuf, "</data>");

                }
                if (AppHelper.getIntParam(request, "rpMode") == 3) {
                    // Closes the records array and the object. With no rows, the result is an
                    // empty records array and a recordcount of 0.
                    AppHelper.appendText(strBuf, "],"
                            + "\"recordcount\":\"" + count + "\" "
                            + "}");
                }

                // In headless mode the CSV ends after its rows, with no RecordCount line or pager
                // text.
                if (AppHelper.getIntParam(request, "rpMode") == 8 && !session.headlessMode) {
                    AppHelper.appendText(strBuf, "\nRecordCount:," + count + "\n");
                    AppHelper.appendText(strBuf, AppHelper.pageSelect(session, db, qi, qu));
                }

                break;
            }
            // Modes 4 and 5 add nothing to the buffer here.
            case 4:
            case 5:
                break;
            default: // show filter form page
                // The autosubmit hidden field is set to 1 only when the request already carried a
                // non-blank autosubmit value.
                AppHelper.appendHiddenFields(strBuf, session, scriptName,
                        new String[]{"autosubmit", (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "autosubmit")) ? "1" : "")});
                AppHelper.appendDefaultFilters(request, strBuf, session);
                // DatePurchased is checked first, matching the default the list modes use when
                // DateObject is absent. The two values are the ones the list branch forwards as
                // DateObject.
                String DateObject = "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DatePurchased\"  checked " + "   />Date of Production &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\" " + " />Date Registered \n";
                AppHelper.appendRadioGroup(strBuf, session, AppHelper.translate(session, "Date") + " " + AppHelper.translate(session, "parameter") + " " + AppHelper.translate(session, "to") + " " + AppHelper.translate(session, "use"), DateObject);

                // Each field below is refilled from a request value of the same name, so chosen
                // filters survive a reload. The staff picker and the percent field always start
                // empty.
                String lid = "";
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "LocationID"))) {
                    lid = AppHelper.getParamValue(request, "LocationID");
                }
                AppHelper.appendLocationPicker(strBuf, session, lid);

                // The field name StaffIDs is the key the list branch reads as its multi-staff
                // filter.
                AppHelper.appendStaffPicker(strBuf, session,
                        "staffpicker",
                        "StaffIDs",
                        "",
                        AppHelper.translate(session, session.getStaffLabel()),
                        false);
                String stockIntakeID = "";
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "StockIntakeID"))) {
                    stockIntakeID = AppHelper.getParamValue(request, "StockIntakeID");
                }

                AppHelper.appendTextField(strBuf,
                        session,
                        "StockIntakeID",
                        stockIntakeID,
                        AppHelper.translate(session, "Stock-Intake") + "-ID"
                );
                String notes = "";
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "Notes"))) {
                    notes = AppHelper.getParamValue(request, "Notes");
                }

                AppHelper.appendTextField(strBuf,
                        session,
                        "Notes",
                        notes,
                        AppHelper.translate(session, "Notes")
                );

                String warehouseID = "";
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "WareHouseID"))) {
                    warehouseID = AppHelper.getParamValue(request, "WareHouseID");
                }
                AppHelper.appendPicker(strBuf, session, "warehousepicker",
                        "WareHouseID",
                        warehouseID,
                        AppHelper.translate(session, session.getWareHouseLabel()));

                String productID = "";
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "ProductID"))) {
                    productID = AppHelper.getParamValue(request, "ProductID");
                }
                String refigHid[] = new String[]{};

                AppHelper.appendPicker(strBuf, session, "productpicker",
                        "ProductID",
                        productID,
                        AppHelper.translate(session, session.getProductLabel()), refigHid);

                AppHelper.appendTextField(strBuf,
                        session,
                        "PercentAllocation",
                        "",
                        AppHelper.translate(session, "Percent Allocation") + " %");

                AppHelper.appendPagerControls(
                        strBuf,
                        session,
                        scriptName,
                        4);

                break;

        }

        // Every mode, including 4, 5 and the filter form, ends here with the same title and the
        // current rpMode.
        AppHelper.writeOutput(
                request,
                response,
                db,
                session,
                AppHelper.translate(session, "View Production Participants"),
                strBuf,
                AppHelper.getIntParam(request, "rpMode"));
    }

    @Override
    public String getServletInfo() {
        return "Whou_View";
    }

}
