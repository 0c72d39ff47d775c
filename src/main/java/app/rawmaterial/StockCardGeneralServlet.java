/*
 * Builds a general stock card report for raw-material stock records over a date period, or shows
 * the search form that collects its filters. The single renderPage method first checks the session
 * and module access. It then branches on the rpMode request parameter. Modes 1, 2, 3 and 8 read
 * the filters, run one paged stock query and loop over its rows, fetching opening, in, out and
 * closing quantities per stock ID, valuing them, and writing HTML, XML, JSON or CSV into one
 * StringBuilder. All paths end by handing that builder and the mode to AppHelper.writeOutput.
 */
package app.rawmaterial;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DatePeriodList;
import app.web2.DefaultReport;
import app.web2.QueryInfo;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Both the plain servlet path and the .jsp-style path map to this class, so either URL reaches the
 * same renderPage.
 */
@WebServlet(name = "RawM_StockCardGeneral", urlPatterns = {"/RawM_StockCardGeneral",
    "/RawM_StockCardGeneral.jsp"})
public class StockCardGeneralServlet extends StockBalanceReport {

    // Every output path fills the shared StringBuilder sb, and one writeOutput call at the end
    // sends it. A new mode must therefore append to sb rather than write to the response directly.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings settings) {

        // The session and module checks run before any request parameter is read or any query is
        // issued. A new branch added to the switch still gets these checks.
        AppHelper.checkSession(request, response, settings, db);
        // The access check is given the module list "130,131"; the location filter and the search
        // panel's location control below are keyed by "130" alone.
        AppHelper.checkModuleAccess2(request, settings, db, "130,131", true);

        String scriptName = AppHelper.getScriptName(request);
        String filterSummary = "";
        StringBuilder sb = new StringBuilder();

        // rpMode picks the branch. 1 gives an HTML table, 2 XML, 3 JSON and 8 CSV. 4 and 5 produce
        // no body. Any other value, including a missing parameter, shows the search panel.
        int mode = AppHelper.getIntParam(request, "rpMode");

        // The same mode value is tested again with separate if blocks inside the report case, so
        // header, rows and footer for one format are written in three separate places that must
        // stay in step.
        switch (mode) {
            case 1: // report mode
            case 2: // xml format
            case 3: // json format
            case 8: // csv
                // Read request parameters
                String startDateStr = AppHelper.startDate(request, settings);
                String stopDateStr = AppHelper.stopDate(request, settings);

                String currentDate = AppHelper.getCurrentDate();

                // The period is clamped to today. When the current date comes before the requested
                // start or stop, that bound is pulled back to the current date. For example, a
                // stop date past today becomes today, and a period lying wholly in the future
                // collapses to today.
                if (DatePeriodList.isBefore(currentDate, startDateStr)) {
                    startDateStr = currentDate;
                }
                if (DatePeriodList.isBefore(currentDate, stopDateStr)) {
                    stopDateStr = currentDate;
                }

                // The location filter comes from the request together with session settings and
                // becomes the LocationID filter entry. The user's allowed locations are added
                // separately as LocationIDs below.
                String locIDs = AppHelper.locationFilterValue(request, settings, db, "130");

                int aggregate = AppHelper.getIntParam(request, "grpbypid");
                // Any grpbypid value other than 1, such as 2, -1 or a missing parameter, is
                // treated as 0. aggregate is therefore strictly 0 or 1 for the rest of the method.
                aggregate = aggregate == 1 ? 1 : 0;

                // Each optional parameter falls back to an empty string when the request has no
                // text for it. The hasValue checks below then skip empty ones, so an absent
                // parameter adds no key to the filter rather than filtering on an empty value.
                String stockID = AppHelper.hasText(AppHelper.requestParam(request, "SID"))
                         ? AppHelper.paramValue(request, "SID")
                         : "";

                String supplier = AppHelper.hasText(AppHelper.requestParam(request, "Supplier"))
                         ? AppHelper.paramValue(request, "Supplier")
                         : "";

                String supplierID = AppHelper.hasText(AppHelper.requestParam(request, "SupplierID"))
                         ? AppHelper.paramValue(request, "SupplierID")
                         : "";

                String RawMaterialIDs = AppHelper.hasText(AppHelper.requestParam(request, "RawMaterialIDs"))
                         ? AppHelper.paramValue(request, "RawMaterialIDs")
                         : "";

                String rawMaterialID = AppHelper.hasText(AppHelper.requestParam(request, "RawMaterialID"))
                         ? AppHelper.paramValue(request, "RawMaterialID")
                         : "";

                String wareHouseID = AppHelper.hasText(AppHelper.requestParam(request, "WareHouseID"))
                         ? AppHelper.paramValue(request, "WareHouseID")
                         : "";

                // The filter map is the only input to DefaultReport.buildRawmStocksQuery here. Its
                // keys are fixed strings that the query builder looks up, so renaming one silently
                // drops that filter.
                Map<String, String> filter = new HashMap<>();

                if (AppHelper.hasValue(stockID)) {
                    filter.put("StockID", stockID);
                }

                if (AppHelper.hasValue(supplier)) {
                    filter.put("Supplier", supplier);
                }

                if (AppHelper.hasValue(supplierID)) {
                    filter.put("SupplierID", supplierID);
                }

                if (AppHelper.hasValue(locIDs)) {
                    filter.put("LocationID", locIDs);
                }

                // allowedLocations comes from the session, not the request. When set, it is added
                // even if the user supplied no location of their own.
                if (AppHelper.hasValue(settings.allowedLocations)) {
                    filter.put("LocationIDs", settings.allowedLocations);
                }

                if (AppHelper.hasValue(rawMaterialID)) {
                    filter.put("RID", rawMaterialID);
                }

                if (AppHelper.hasValue(RawMaterialIDs)) {
                    filter.put("RawMaterialIDs", RawMaterialIDs);
                }

                if (AppHelper.hasValue(wareHouseID)) {
                    filter.put("WareHouseID", wareHouseID);
                }

                // These two entries are always set, so the query is never run without its
                // warehouse-enabled and status conditions.
                filter.put("WareHouseEnabled", "1");
                filter.put("Status", "1");

                // HTML grouping, further down, detects a new raw material only when RID changes
                // between consecutive rows. With aggregate on, the filter asks for orderbyrid so
                // rows of one material arrive together; otherwise it asks for the plain orderby.
                if (aggregate != 0) {
                    filter.put("orderbyrid", "1");
                } else {
                    filter.put("orderby", "1");
                }

                // The pager comes from the request and settings. It contributes both a select hint
                // placed right after SELECT and a limit clause appended at the end.
                QueryInfo pageNav = AppHelper.createPager(request, settings);
                String selectStatement = "SELECT " + pageNav.selectHint()
                        + DefaultReport.buildRawmStocksQuery(filter);
                // pagingStatement, with the limit clause, is what is executed and what is passed
                // to the totals and page-navigation helpers. The record count and grand sums below
                // therefore cover only the rows of the fetched page.
                String pagingStatement = selectStatement + " " + pageNav.limitClause;

                ResultSetWrapper rs = db.query(pagingStatement);
                int recordCount = 0;
                double grandOpeningStockBalance = 0;
                double grandOpeningStockValue = 0;
                double grandClosingStockBalance = 0;
                double grandClosingStockValue = 0;

                // Permission 243 controls every value column and value total in all four formats.
                // Without it, quantities are still shown but no cost-based values are.
                int viewCostPrice = 0;
                if (settings.isAccessAllowed(243)) {
                    viewCostPrice = 1;
                }

                // Totals for the pager are computed from the same paged statement before the rows
                // are read, while the page navigation output is built later in each format's
                // header or footer.
                AppHelper.computeTotals(settings, db, pageNav, pagingStatement);

                // These per-row figures are declared outside the loop and overwritten on every
                // row, so after the loop they hold only the last row's values.
                double in = 0;
                double out = 0;
                double openingStockBalance = 0;
                double closingStockBalance = 0;
                double openingStockValue = 0;
                double closingStockValue = 0;

                // The HTML header has two layouts. With aggregate on, the first column holds the
                // material name (filled only on group total rows) and the second the stock ID.
                // Otherwise the stock ID comes first and the material second. The office-location
                // and value columns appear only when their settings allow, and every row written
                // below must add the same optional cells to keep the columns aligned.
                if (mode == 1) {
                    AppHelper.appendText(sb, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\""
                            + (aggregate != 0
                            ? "removeablecolumns" : "advtablesorter")
                            + " table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + (aggregate != 0
                            ? "<th st=\"0\">"
                            + AppHelper.translate(settings, settings.getMaterialLabel()) + "</th>"
                            + "<th st=\"1\">" + AppHelper.translate(settings, "Stock") + " ID</th>"
                            : "<th class=\"notaggregateable\" st=\"1\">"
                            + AppHelper.translate(settings, "Stock") + " ID</th>"
                            + "<th st=\"2\">" + settings.getMaterialLabel() + "</th>")
                            + "             <th  st=\"0\">"
                            + AppHelper.translate(settings, settings.getWareHouseLabel()) + "</th>"
                            + (settings.getMultiOfficeLocation() == 1
                            ? "<th st=\"0\">" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "</th>"
                            : "")
                            + "<th class=\"aggregateable\" st=\"2\">"
                            + AppHelper.translate(settings, "Opening Stock Balance") + "</th>"
                            + ((viewCostPrice == 1)
                            ? "<th  class=\"aggregateable\" st=\"2\">"
                            + AppHelper.translate(settings, "Opening Stock Value") + "</th>"
                            : "")
                            + "<th class=\"aggregateable\" st=\"2\">"
                            + AppHelper.translate(settings, "INS") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">"
                            + AppHelper.translate(settings, "OUTS") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">"
                            + AppHelper.translate(settings, "Closing Stock Balance") + "</th>"
                            + ((viewCostPrice == 1)
                            ? "<th class=\"aggregateable\" st=\"2\">"
                            + AppHelper.translate(settings, "Closing Stock Value") + "</th>"
                            : "")
                            + "<th   st=\"1\" >"
                            + AppHelper.translate(settings, settings.getSupplierLabel()) + "</th>"
                            + "<th title=\"" + AppHelper.translate(settings, "Status") + "\"  st=\"0\" >Sts</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                // The XML document opens a data element here, followed by page navigation built
                // from the same paged statement. The closing tag is written after the loop in the
                // mode 2 footer.
                if (mode == 2) {
                    AppHelper.appendText(sb, "<data>" + AppHelper.buildPageNavXml(settings, db, pageNav, pagingStatement));
                }

                // The JSON object is opened with status and page navigation, and the records array
                // is left open for the loop. The array and the object are closed in the mode 3
                // footer.
                if (mode == 3) {
                    AppHelper.appendText(sb, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, pageNav, pagingStatement) + ",\"records\":[");
                }

                // The CSV header always lists ID through OpeningBalance, TotalIns, TotalOuts,
                // ClosingBalance and Currency. The two value columns are inserted only with
                // permission 243, in the same positions the row writer uses.
                if (mode == 8) {
                    AppHelper.appendText(sb, "ID,Status,Supplier,RawMaterial,Measure,SupplierID,RawMaterialID,WareHouse,"
                            + "OfficeLocation,OpeningBalance"
                            + ((viewCostPrice == 1) ? ",OpeningStockValue" : "")
                            + ",TotalIns"
                            + ",TotalOuts"
                            + ",ClosingBalance"
                            + ((viewCostPrice == 1) ? ",ClosingStockValue" : "")
                            + ",Currency"
                            + "");
                    AppHelper.appendText(sb, "\n");
                }

                // Group state for HTML aggregation: the current RID, its escaped name and measure,
                // and groupTotals holding the group's six figures in slots 1 to 6.
                CurrencyTotals groupTotals = new CurrencyTotals(0);
                int currentGroup = 0;
                String currentGroupName = "";
                String currentGroupMeasure = "";

                // Each row costs an extra computeStockTotals call, so a page of n stock records
                // makes n further lookups on top of the main query.
                while (rs.next()) {
                    recordCount++;
                    double openingStockBalanceRaw;
                    double closingStockBalanceRaw;
                    double inRaw;
                    double outRaw;

                    // The returned array is read positionally. Index 0 is the opening balance, 1
                    // the ins, 2 the outs and 3 the closing balance, all for this stock ID over
                    // the clamped period.
                    double[] stockTotals = computeStockTotals(db, settings, rs.getString("ID"), startDateStr, stopDateStr);
                    openingStockBalanceRaw = stockTotals[0];
                    inRaw = stockTotals[1];
                    outRaw = stockTotals[2];
                    closingStockBalanceRaw = stockTotals[3];

                    in = inRaw;
                    out = outRaw;
                    openingStockBalance = openingStockBalanceRaw;
                    closingStockBalance = closingStockBalanceRaw;

                    // Value = quantity × UnitCostPrice × ToGCRate. For example, an opening balance
                    // of 10 with unit cost 2.5 and rate 1.2 gives 10 × 2.5 × 1.2 = 30. The closing
                    // value uses the same cost and rate with the closing quantity.
                    double openingStockValueRaw = openingStockBalance
                            * rs.getDoubleValue("UnitCostPrice")
                            * rs.getRate("ToGCRate");
                    openingStockValue = openingStockValueRaw;

                    double closingStockValueRaw = closingStockBalance
                            * rs.getDoubleValue("UnitCostPrice")
                            * rs.getRate("ToGCRate");
                    closingStockValue = closingStockValueRaw;

                    // Grand sums are accumulated for every row in every mode, even though only the
                    // footers use them. Quantities of different measures are added together as
                    // plain numbers.
                    grandOpeningStockBalance += openingStockBalance;
                    grandOpeningStockValue += openingStockValue;
                    grandClosingStockBalance += closingStockBalance;
                    grandClosingStockValue += closingStockValue;

                    if (mode == 1) {
                        if (aggregate != 0) {
                            // a new raw material starts: close the previous group with its totals row
                            if (currentGroup != rs.getInt("RID") && groupTotals.count() != 0) {
                                // The totals row puts the group's RID and name in the material
                                // column and leaves the stock ID and warehouse cells empty. Slots
                                // 1 to 6 of groupTotals feed the opening, value, ins, outs,
                                // closing and value columns. The two value cells appear only with
                                // permission 243, matching the header.
                                AppHelper.appendText(sb, "<tr><td>"
                                        + currentGroup + " : " + currentGroupName
                                        + "</td>"
                                        + "<td></td>"
                                        + "<td></td>"
                                        + (settings.getMultiOfficeLocation() == 1 ? "<td></td>" : "")
                                        + "<td class='total'>"
                                        + AppHelper.formatQuantity(groupTotals.valueAt(1), currentGroupMeasure) + "</td>"
                                        + ((viewCostPrice == 1) ? "<td class='total'>"
                                        + AppHelper.formatAmountWithCurrency(groupTotals.valueAt(2), settings.getCurrencyHtmlEntity()) + "</td>" : "")
                                        + "<td class='total'>"
                                        + AppHelper.formatQuantity(groupTotals.valueAt(3), currentGroupMeasure) + "</td>"
                                        + "<td class='total'>"
                                        + AppHelper.formatQuantity(groupTotals.valueAt(4), currentGroupMeasure) + "</td>"
                                        + "<td class='total'>"
                                        + AppHelper.formatQuantity(groupTotals.valueAt(5), currentGroupMeasure) + "</td>"
                                        + ((viewCostPrice == 1) ? "<td class='total'>"
                                        + AppHelper.formatAmountWithCurrency(groupTotals.valueAt(6), settings.getCurrencyHtmlEntity()) + "</td>" : "")
                                        + "<td></td>"
                                        + "<td></td>"
                                        + "</tr>");

                                // After the totals row is written the group is cleared, and a
                                // blank spacer row with the same optional cells as the header
                                // separates it from the next group.
                                groupTotals.clear();
                                AppHelper.appendText(sb, "<tr><td>&nbsp;</td><td>&nbsp;</td>"
                                        + "<td></td>"
                                        + (settings.getMultiOfficeLocation() == 1 ? "<td></td>" : "")
                                        + "<td></td>"
                                        + ((viewCostPrice == 1) ? "<td></td>" : "")
                                        + "<td></td>"
                                        + "<td></td>"
                                        + "<td></td>"
                                        + ((viewCostPrice == 1) ? "<td></td>" : "")
                                        + "<td></td>"
                                        + "<td></td>"
                                        + "</tr>");
                            }

                            // The group markers are set from the current row on every row, not
                            // only on a change. This row's six figures are then recorded in the
                            // same slots that the totals row reads back with valueAt.
                            currentGroup = rs.getInt("RID");
                            currentGroupName = AppHelper.escapeHtml(rs.getString("RawMaterial"));
                            currentGroupMeasure = rs.getString("Measure");
                            groupTotals.reset(currentGroup);
                            groupTotals.add(1, openingStockBalance);
                            groupTotals.add(2, openingStockValue);
                            groupTotals.add(3, in);
                            groupTotals.add(4, out);
                            groupTotals.add(5, closingStockBalance);
                            groupTotals.add(6, closingStockValue);
                        }
                        // In aggregate mode the detail row starts with an empty cell under the
                        // material column, and the stock ID with its stock card link sits in the
                        // second. Otherwise the ID comes first and the material appears as RID :
                        // name. Material, warehouse and office names are HTML-escaped; the
                        // supplier name in the link text is written as returned.
                        AppHelper.appendText(sb, "<tr>"
                                + ((aggregate != 0)
                                ? "<td></td><td>" + rs.getString("ID")
                                + "<a href=\"RawM_StockCard.jsp?_durl=1&ID=" + rs.getString("ID")
                                + "\" title=\"View Stock Card/History with ID:" + rs.getString("ID") + "\">"
                                + "<img class=\"taskicon\" src=\"res/img/invoice.png\" alt=\"Stock Card\" />"
                                + "</a>"
                                + "</td>"
                                : "<td>" + rs.getString("ID")
                                + "<a href=\"RawM_StockCard.jsp?_durl=1&ID=" + rs.getString("ID")
                                + "\" title=\"View Stock Card/History with ID:" + rs.getString("ID") + "\">"
                                + "                   <img class=\"taskicon\" src=\"res/img/invoice.png\" alt=\"Stock Card\" />"
                                + "                   </a>"
                                + "</td>"
                                + "<td>" + rs.getString("RID") + " : "
                                + AppHelper.escapeHtml(rs.getString("RawMaterial")) + "</td>")
                                + "<td>" + AppHelper.escapeHtml(rs.getString("WareHouse")) + "</td>"
                                + (settings.getMultiOfficeLocation() == 1 ? "<td>" + AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td>" : "")
                                + "<td>"
                                + AppHelper.formatQuantity((openingStockBalance), rs.getString("Measure")) + "</td>"
                                + ((viewCostPrice == 1) ? "<td>"
                                + AppHelper.formatAmountWithCurrency(openingStockValue, settings.getCurrencyHtmlEntity()) + "</td>" : "")
                                + "<td>"
                                + AppHelper.formatQuantity(in, rs.getString("Measure")) + "</td>"
                                + "<td>"
                                + AppHelper.formatQuantity(out, rs.getString("Measure")) + "</td>"
                                + "<td>"
                                + AppHelper.formatQuantity((closingStockBalance), rs.getString("Measure")) + "</td>"
                                + ((viewCostPrice == 1) ? "<td>"
                                + AppHelper.formatAmountWithCurrency(closingStockValue, settings.getCurrencyHtmlEntity()) + "</td>" : "")
                                + "<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\" "
                                + "title=\" "
                                + "View " + settings.getSupplierLabel() + " Details with ID:" + rs.getString("SupplierID") + "\">"
                                + ""
                                + rs.getString("SupplierName")
                                + ""
                                + "</a>"
                                + "</td>"
                                + "<td>"
                                + ((rs.getInt("Status") == 1)
                                ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>"
                                : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />")
                                + "</td>"
                                + "</tr>");
                    }

                    // Each XML Result carries a running serial number SN from recordCount, so
                    // numbering restarts at 1 on every page. Quantities and values are formatted
                    // to two decimals, and text fields are escaped for attribute use.
                    if (mode == 2) {
                        AppHelper.appendText(sb, "<Result SN=\"" + recordCount + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "Status=\"" + rs.getString("Status") + "\" "
                                + "Supplier=\"" + AppHelper.escapeXmlAttr(rs.getString("Supplier")) + "\" "
                                + "RawMaterial=\"" + AppHelper.escapeXmlAttr(rs.getString("RawMaterial")) + "\" "
                                + "Measure=\" " + rs.getString("Measure") + "\" "
                                + "SupplierID=\"" + rs.getString("SupplierID") + "\" "
                                + "RawMaterialID=\"" + rs.getString("RID") + "\" "
                                + "WareHouse=\"" + AppHelper.escapeXmlAttr(rs.getString("WareHouse")) + "\" "
                                + "OfficeLocation=\"" + AppHelper.escapeXmlAttr(rs.getString("OfficeLocation")) + "\" "
                                + "OpeningBalance=\"" + AppHelper.formatDecimal((openingStockBalance), 2) + "\" "
                                + ((viewCostPrice == 1) ? "OpeningStockValue=\"" + AppHelper.formatDecimal(openingStockValue, 2) + "\" " : "")
                                + "TotalIns=\"" + AppHelper.formatDecimal(in, 2) + "\" "
                                + "TotalOuts=\"" + AppHelper.formatDecimal(out, 2) + "\" "
                                + "ClosingBalance=\"" + AppHelper.formatDecimal((closingStockBalance), 2) + "\" "
                                + ((viewCostPrice == 1) ? "ClosingStockValue=\"" + AppHelper.formatDecimal(closingStockValue, 2) + "\" " : "")
                                + "Currency=\"" + settings.getCurrencyHtmlEntity() + " \" "
                                + "/> \n");
                    }

                    // A comma is written before every record except the first, which is detected
                    // by recordCount == 1. With three rows this yields {…},{…},{…} inside the
                    // array opened in the header.
                    if (mode == 3) {
                        AppHelper.appendText(sb, (recordCount == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + recordCount + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"Status\":\"" + rs.getString("Status") + "\" "
                                + ",\"Supplier\":\"" + AppHelper.escapeJsonString(rs.getString("Supplier")) + "\" "
                                + ",\"RawMaterial\":\"" + AppHelper.escapeJsonString(rs.getString("RawMaterial")) + "\" "
                                + ",\"Measure\":\" " + rs.getString("Measure") + "\" "
                                + ",\"SupplierID\":\"" + rs.getString("SupplierID") + "\" "
                                + ",\"RawMaterialID\":\"" + rs.getString("RID") + "\" "
                                + ",\"WareHouse\":\"" + AppHelper.escapeJsonString(rs.getString("WareHouse")) + "\" "
                                + ",\"OfficeLocation\":\"" + AppHelper.escapeJsonString(rs.getString("OfficeLocation")) + "\" "
                                + ",\"OpeningBalance\":\"" + AppHelper.formatDecimal((openingStockBalance), 2) + "\" "
                                + ((viewCostPrice == 1) ? ",\"OpeningStockValue\":\"" + AppHelper.formatDecimal(openingStockValue, 2) + "\" " : "")
                                + ",\"TotalIns\":\"" + AppHelper.formatDecimal(in, 2) + "\" "
                                + ",\"TotalOuts\":\"" + AppHelper.formatDecimal(out, 2) + "\" "
                                + ",\"ClosingBalance\":\"" + AppHelper.formatDecimal((closingStockBalance), 2) + "\" "
                                + ((viewCostPrice == 1) ? ",\"ClosingStockValue\":\"" + AppHelper.formatDecimal(closingStockValue, 2) + "\" " : "")
                                + ",\"Currency\":\"" + settings.getCurrencyHtmlEntity() + "\" ");
                        AppHelper.appendText(sb, "}");
                    }

                    // CSV rows print raw double values without two-decimal formatting, and only
                    // the four text fields go through csvField. The field order must match the
                    // header written before the loop.
                    if (mode == 8) {
                        AppHelper.appendText(sb, rs.getString("ID") + ","
                                + rs.getString("Status") + ","
                                + AppHelper.csvField(rs.getString("Supplier")) + ","
                                + AppHelper.csvField(rs.getString("RawMaterial")) + ","
                                + rs.getString("Measure") + ","
                                + rs.getString("SupplierID") + ","
                                + rs.getString("RID") + ","
                                + AppHelper.csvField(rs.getString("WareHouse")) + ","
                                + AppHelper.csvField(rs.getString("OfficeLocation")) + ","
                                + (openingStockBalance)
                                + ((viewCostPrice == 1) ? "," + openingStockValue : "")
                                + "," + in
                                + "," + out
                                + "," + (closingStockBalance)
                                + ((viewCostPrice == 1) ? "," + closingStockValue : "")
                                + "," + settings.getCurrencyHtmlEntity()
                                + "");
                        AppHelper.appendText(sb, "\n");
                    }
                }

                rs.refreshRows();

                // The in-loop check closes a group only when the next row has a different RID, so
                // the last group's totals row has to be written here after the loop. The count
                // check skips it when no rows were grouped.
                if (mode == 1) {
                    if (aggregate != 0) {

                        if (groupTotals.count() != 0) {
                            AppHelper.appendText(sb, "<tr><td>"
                                    + currentGroup + " : " + currentGroupName
                                    + "</td>"
                                    + "<td></td>"
                                    + "<td></td>"
                                    + (settings.getMultiOfficeLocation() == 1 ? "<td></td>" : "")
                                    + "<td class='total'>"
                                    + AppHelper.formatQuantity(groupTotals.valueAt(1), currentGroupMeasure) + "</td>"
                                    + ((viewCostPrice == 1) ? "<td class='total'>"
                                    + AppHelper.formatAmountWithCurrency(groupTotals.valueAt(2), settings.getCurrencyHtmlEntity()) + "</td>" : "")
                                    + "<td class='total'>"
                                    + AppHelper.formatQuantity(groupTotals.valueAt(3), currentGroupMeasure) + "</td>"
                                    + "<td class='total'>"
                                    + AppHelper.formatQuantity(groupTotals.valueAt(4), currentGroupMeasure) + "</td>"
                                    + "<td class='total'>"
                                    + AppHelper.formatQuantity(groupTotals.valueAt(5), currentGroupMeasure) + "</td>"
                                    + ((viewCostPrice == 1) ? "<td class='total'>"
                                    + AppHelper.formatAmountWithCurrency(groupTotals.valueAt(6), settings.getCurrencyHtmlEntity()) + "</td>" : "")
                                    + "<td></td>"
                                    + "<td></td>"
                                    + "</tr>");
                            groupTotals.clear();
                        }

                    }

                    // The table is closed before the pager and totals blocks, which are appended
                    // as separate HTML after it.
                    AppHelper.appendText(sb, "</tbody>"
                            + "</table>"
                            + "</div>");

                    // The page selector and the record-count block reuse the same paged statement
                    // and pager as the query, so they describe the same page that was rendered.
                    AppHelper.appendText(sb, AppHelper.pageSelectDefault(settings, db, pageNav, pagingStatement));

                    AppHelper.appendText(sb, AppHelper.pagerTotalsHtml(settings, pageNav,
                            AppHelper.translate(settings, "Total")
                            + " " + AppHelper.translate(settings, "Records"), AppHelper.formatAmount((double) recordCount)));

                    // The balance sums use formatAmount without a measure, since they mix rows of
                    // different measures. The value sums are shown with the currency entity and
                    // only with permission 243.
                    AppHelper.appendText(sb, AppHelper.totalsHtml(settings,
                            AppHelper.translate(settings, "Sum (Opening Stock Balance)"), AppHelper.formatAmount((grandOpeningStockBalance))));

                    if (viewCostPrice == 1) {
                        AppHelper.appendText(sb, AppHelper.totalsHtml(settings,
                                AppHelper.translate(settings, "Sum (Opening Stock Value)"), AppHelper.formatAmountWithCurrency(grandOpeningStockValue, settings.getCurrencyHtmlEntity())));
                    }
                    AppHelper.appendText(sb, AppHelper.totalsHtml(settings,
                            AppHelper.translate(settings, "Sum (Closing Stock Balance)"), AppHelper.formatAmount((grandClosingStockBalance))));

                    if (viewCostPrice == 1) {
                        AppHelper.appendText(sb, AppHelper.totalsHtml(settings,
                                AppHelper.translate(settings, "Sum (Closing Stock Value)"), AppHelper.formatAmountWithCurrency(grandClosingStockValue, settings.getCurrencyHtmlEntity())));
                    }
                }

                // The XML footer writes one Totals element per sum, using the same permission gate
                // as the rows, and then closes the data element opened in the header.
                if (mode == 2) {
                    AppHelper.appendText(sb, "<Totals Currency=\"\" Name=\"Total Records\" Value=\""
                            + AppHelper.formatAmount((double) recordCount) + "\"/>");

                    AppHelper.appendText(sb, "<Totals Currency=\"\" Name=\"Sum (Opening Stock Balance)\" Value=\""
                            + AppHelper.formatDecimal((grandOpeningStockBalance), 2) + "\"/>");

                    if (viewCostPrice == 1) {
                        AppHelper.appendText(sb, "<Totals Currency=\"" + settings.getCurrencyHtmlEntity() + " \" Name=\"Sum (Opening Stock Value)\" Value=\""
                                + AppHelper.formatDecimal(grandOpeningStockValue, 2) + "\"/>");
                    }
                    AppHelper.appendText(sb, "<Totals Currency=\"\" Name=\"Sum (Closing Stock Balance)\" Value=\""
                            + AppHelper.formatDecimal((grandClosingStockBalance), 2) + "\"/>");

                    if (viewCostPrice == 1) {
                        AppHelper.appendText(sb, "<Totals Currency=\"" + settings.getCurrencyHtmlEntity() + " \" Name=\"Sum (Closing Stock Value)\" Value=\""
                                + AppHelper.formatDecimal(grandClosingStockValue, 2) + "\"/>");
                    }
                    AppHelper.appendText(sb, "</data>");
                }

                // The footer closes the records array, then adds recordcount and the sums as
                // string fields before closing the top-level object.
                if (mode == 3) {
                    AppHelper.appendText(sb, "],\"recordcount\":\"" + recordCount + "\" "
                            + ",\"Sum_Opening_Stock_Balance\":\"" + AppHelper.formatDecimal((grandOpeningStockBalance), 2) + "\" ");

                    if (viewCostPrice == 1) {
                        AppHelper.appendText(sb, ",\"Sum_Opening_Stock-Value\":\"" + AppHelper.formatAmountWithCurrency(grandOpeningStockValue, settings.getCurrencyHtmlEntity()) + "\" ");
                    }
                    AppHelper.appendText(sb, ",\"Sum_Closing_Stock_Balance\":\"" + AppHelper.formatDecimal((grandClosingStockBalance), 2) + "\" ");

                    if (viewCostPrice == 1) {
                        AppHelper.appendText(sb, ",\"Sum_Closing_Stock_Value\":\"" + AppHelper.formatAmountWithCurrency(grandClosingStockValue, settings.getCurrencyHtmlEntity()) + "\" ");
                    }
                    AppHelper.appendText(sb, "}");
                }

                // The CSV footer, including its page navigation, is written only when
                // settings.headlessMode is false; in headless mode the output ends with the last
                // data row.
                if (mode == 8) {

                    if (!settings.headlessMode) {
                        AppHelper.appendText(sb, "\nRecordCount:," + recordCount + "\n"
                                + "Sum_Opening_Stock_Balance\":\""
                                + AppHelper.formatDecimal((grandOpeningStockBalance), 2) + "\"\n");

                        if (viewCostPrice == 1) {
                            AppHelper.appendText(sb,
                                    "Sum_Opening_Stock-Value:,\""
                                    + AppHelper.formatAmountWithCurrency(grandOpeningStockValue, settings.getCurrencyHtmlEntity()) + "\"\n");
                        }

                        AppHelper.appendText(sb,
                                "Sum_Closing_Stock_Balance:,\""
                                + AppHelper.formatDecimal((grandClosingStockBalance), 2) + "\"\n");

                        if (viewCostPrice == 1) {
                            AppHelper.appendText(sb,
                                    "Sum_Closing_Stock_Value:,\""
                                    + AppHelper.formatAmountWithCurrency(grandClosingStockValue, settings.getCurrencyHtmlEntity()) + "\"\n");
                        }
                        AppHelper.appendText(sb, AppHelper.buildPageNavCsv(settings, db, pageNav, pagingStatement));
                    }
                }
                break;

            // Modes 4 and 5 leave sb empty, and control goes straight to writeOutput with that
            // mode.
            case 4:
            case 5:
                break;

            // Any other mode builds the search panel: the search box, a date range, location
            // control, stock ID input, material, warehouse and supplier pickers, the group-by
            // toggle and a footer.
            default:
                // Search Panel Mode
                AppHelper.searchBox(sb, settings, scriptName);
                AppHelper.appendEmptyDateRange(sb, settings);
                AppHelper.addLocationOnChange(sb, settings, "130");

                // The stock ID, warehouse and supplier fields are prefilled from the request with
                // the same empty-string fallback as the report branch, so a resubmitted form keeps
                // those values.
                String defSID = AppHelper.hasText(AppHelper.requestParam(request, "SID"))
                         ? AppHelper.paramValue(request, "SID")
                         : "";

                AppHelper.appendTextInput(sb, settings, "SID", defSID, AppHelper.translate(settings, settings.getMaterialLabel()) + " "
                        + AppHelper.translate(settings, "Stock") + "-ID");

                // The material picker submits RawMaterialIDs, which the report branch turns into
                // the RawMaterialIDs filter, and it starts with an empty default.
                AppHelper.appendPopupPicker(sb, settings, "rawmaterialpicker","RawMaterialIDs","",AppHelper.translate(settings, settings.getMaterialLabel())+"(s)",false);

                String defWhID = AppHelper.hasText(AppHelper.requestParam(request, "WareHouseID"))
                         ? AppHelper.paramValue(request, "WareHouseID")
                         : "";
                AppHelper.appendPicker(sb, settings, "warehousepicker",
                        "WareHouseID", defWhID, AppHelper.translate(settings, settings.getWareHouseLabel()));

                String defSpID = AppHelper.hasText(AppHelper.requestParam(request, "SupplierID"))
                         ? AppHelper.paramValue(request, "SupplierID")
                         : "";
                AppHelper.appendPicker(sb, settings, "supplierpicker",
                        "SupplierID", defSpID, AppHelper.translate(settings, settings.getSupplierLabel()));

                // The toggle sends grpbypid as 1 when on and 0 when off, the two values the report
                // branch accepts for aggregate.
                AppHelper.appendToggleCheckbox(sb, settings, "grpbypid", "1", "0", false, "Sum/Group by " + settings.getMaterialLabel() + " ", null);
                // The footer is built with mode 4 and the script name, alongside the search box
                // opened at the start of this panel.
                AppHelper.searchBoxFooterWithMode(sb, settings, scriptName, 4);
                break; // end default case

        }// end switch

        // The title is assembled from translated fixed words and the configured material label,
        // and the mode is passed so writeOutput receives the same rpMode value that chose the
        // branch.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "General") + " "
                + settings.getMaterialLabel() + " " + AppHelper.translate(settings, "Stock Card"), sb, mode);
    }

    // Returns a fixed descriptive string for the servlet container, independent of any request.
    @Override
    public String getServletInfo() {
        return "Whou_View";
    }
}
