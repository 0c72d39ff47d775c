/*
 * Builds a paged stock report in which each stock record shows its opening balance, ins, outs and
 * closing balance for a date range. The output is HTML, XML, JSON or CSV depending on rpMode, and
 * any other mode renders the filter form instead. renderPage turns request parameters into a
 * filter map and builds the SQL through DefaultReport.stockQuery and the pager. For each returned
 * row it asks the inherited getStockTotals for the four quantities, derives monetary values, adds
 * them to page-wide sums and writes one format-specific record. When grouping by product, HTML
 * output also inserts per-product subtotal rows, which relies on the query ordering rows by
 * product. All output goes into one buffer that writeOutput sends at the end.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DatePeriodList;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

/**
 * Both the plain path and the .jsp-style path map to this same servlet, so either URL runs
 * renderPage.
 */
@WebServlet(name = "StockCardGeneral", urlPatterns = { "/StockCardGeneral", "/StockCardGeneral.jsp" })
public class StockCardServlet2 extends StockLedgerQueries {
    // Every branch appends only to buf, and nothing is written to the response until the single
    // writeOutput call after the switch. Modes 1, 2, 3 and 8 produce report data, 4 and 5 produce
    // an empty body, and any other value produces the filter form.
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings settings) {
        // The session check runs first, then the module check with code "185", before any
        // parameter is read or any query runs.
        AppHelper.checkSession(req, resp, settings, db);
        AppHelper.checkModuleAccess(req, settings, db, "185", true);
        String script = AppHelper.getScriptName(req);
        String out = "";
        StringBuilder buf = new StringBuilder();
        // rpMode selects the branch below, and the same value is passed to writeOutput at the end.
        int mode = AppHelper.getIntParam(req, "rpMode");

        switch (mode) {
            case 1: // Html
            case 2: // Xml
            case 3: // Json
            case 8: // Csv
                // The start and stop dates come from the request and session settings. Both are
                // passed unchanged to getStockTotals for every row, so they fix the period for
                // every balance in the report.
                String sDate1 = AppHelper.startDate(req, settings);
                String sDate2 = AppHelper.stopDate(req, settings);
                String today = AppHelper.currentDate();
                // dates in the future are clamped to today
                if (DatePeriodList.isBefore(today, sDate1)) {
                    sDate1 = today;
                }
                // The stop date is clamped on its own, apart from the start date. A start in the
                // past with a stop in the future therefore gives a period that ends today. If both
                // dates are in the future, both become today.
                if (DatePeriodList.isBefore(today, sDate2)) {
                    sDate2 = today;
                }

                // Location code "102" here matches the one passed to addLocationOnChange in the
                // form branch, so the form's location control and this filter agree.
                String locid = AppHelper.locationFilterValue(req, settings, db, "102");

                // Grouping turns on only when grpbypid is exactly 1. Grouping changes three things
                // at once: the query ordering, the HTML column order, and whether subtotal rows
                // are emitted.
                int grpby = 0;
                if (AppHelper.getIntParam(req,"grpbypid") == 1) {
                    grpby = 1;
                }

                // Each optional filter stays an empty string unless isParamSet reports the
                // parameter present, and empty strings are later kept out of dArgs. SID is read
                // with getStringParam, while every other filter uses getRawParam.
                String sid = "";
                if (AppHelper.isParamSet(AppHelper.getParamValue(req,"SID"))) {
                    sid = AppHelper.getStringParam(req,"SID");
                }

                String sSupp = "";
                if (AppHelper.isParamSet(AppHelper.getParamValue(req,"Supplier"))) {
                    sSupp = AppHelper.getRawParam(req,"Supplier");
                }

                String sSuppID = "";
                if (AppHelper.isParamSet(AppHelper.getParamValue(req,"SupplierID"))) {
                    sSuppID = AppHelper.getRawParam(req,"SupplierID");
                }

                String sProd = "";
                if (AppHelper.isParamSet(AppHelper.getParamValue(req,"Product"))) {
                    sProd = AppHelper.getRawParam(req,"Product");
                }

                String sProdID = "";
                if (AppHelper.isParamSet(AppHelper.getParamValue(req,"ProductID"))) {
                    sProdID = AppHelper.getRawParam(req,"ProductID");
                }

                String sProdIDs = "";
                if (AppHelper.isParamSet(AppHelper.getParamValue(req,"ProductIDs"))) {
                    sProdIDs = AppHelper.getRawParam(req,"ProductIDs");
                }

                String sWareHouse = "";
                if (AppHelper.isParamSet(AppHelper.getParamValue(req,"WareHouse"))) {
                    sWareHouse = AppHelper.getRawParam(req,"WareHouse");
                }

                String sWareHouseID = "";
                if (AppHelper.isParamSet(AppHelper.getParamValue(req,"WareHouseID"))) {
                    sWareHouseID = AppHelper.getRawParam(req,"WareHouseID");
                }

                String sCategoryID = "";
                if (AppHelper.isParamSet(AppHelper.getParamValue(req,"CategoryID"))) {
                    sCategoryID = AppHelper.getRawParam(req,"CategoryID");
                }

                String sClassID = "";
                if (AppHelper.isParamSet(AppHelper.getParamValue(req,"ClassID"))) {
                    sClassID = AppHelper.getRawParam(req,"ClassID");
                }

                // dArgs is the only input to DefaultReport.stockQuery. Some keys differ from the
                // request names: SID is stored as "StockID" and ProductID as "PID". Only non-empty
                // values are added, so a filter that was not supplied does not constrain the
                // query.
                Map<String, String> dArgs = new HashMap<String, String>();
                if (AppHelper.hasValue(sid)) {
                    dArgs.put("StockID", sid);
                }

                if (AppHelper.hasValue(sSupp)) {
                    dArgs.put("Supplier", sSupp);
                }

                if (AppHelper.hasValue(sSuppID)) {
                    dArgs.put("SupplierID", sSuppID);
                }

                if (AppHelper.hasValue(locid)) {
                    dArgs.put("LocationID", locid);
                }

                // LocationIDs comes from the session settings rather than the request, so it is
                // applied whenever the settings hold a value, whatever the user entered.
                if (AppHelper.hasValue(settings.locationIds)) {
                    dArgs.put("LocationIDs", settings.locationIds);

                }

                if (AppHelper.hasValue(sProdID)) {
                    dArgs.put("PID",sProdID);
                }

                if (AppHelper.hasValue(sProdIDs)) {
                    dArgs.put("ProductIDs", sProdIDs);
                }

                if (AppHelper.hasValue(sProd)) {
                    dArgs.put("Product", sProd);
                }

                if (AppHelper.hasValue(sWareHouse)) {
                    dArgs.put("WareHouse", sWareHouse);
                }

                if (AppHelper.hasValue(sWareHouseID)) {
                    dArgs.put("WareHouseID", sWareHouseID);
                }

                // WareHouseEnabled, and Status further down, are set to "1" on every request, so
                // the query always receives them regardless of the filters.
                dArgs.put("WareHouseEnabled", "1");

                if (AppHelper.hasValue(sCategoryID)) {
                    dArgs.put("CategoryID", sCategoryID);
                }

                if (AppHelper.hasValue(sClassID)) {
                    dArgs.put("ClassID", sClassID);
                }

                dArgs.put("Status", "1");

                // Grouped output asks for product ordering because the subtotal logic only
                // compares each row's PID with the previous row's. If rows of one product were not
                // adjacent, that product would get several partial subtotal rows.
                if (grpby != 0) {
                    dArgs.put("orderbypid", "1");
                } else {
                    dArgs.put("orderby", "1");
                }

                // The pager supplies both the select list and the limit clause. execSQL adds the
                // limit, so rs holds only the current page. execSQL is also what computeTotals and
                // the page-navigation builders receive.
                QueryInfo pager = AppHelper.createPager(req, settings);
                String selSQL = "SELECT " + pager.selectClause() + DefaultReport.stockQuery(dArgs);
                String execSQL = selSQL + " " + pager.limitClause;
                ResultSetWrapper rs = db.query(execSQL);
                // rc and the four sums grow only while reading rs. Record counts and sums in every
                // footer therefore cover the rows of the current page.
                int rc = 0;
                double sumOpeningBalance = 0;
                double sumOpeningValue = 0;
                double sumClosingBalance = 0;
                double sumClosingValue = 0;

                // useval decides whether the opening and closing value columns appear. The HTML
                // header, detail rows, subtotal rows, XML and JSON attributes, CSV columns and all
                // footers each check it, so those outputs stay in step.
                int useval = 0;
                if (settings.hasRight(243)) {
                    useval = 1;
                }

                // Called with the same limited SQL used for the rows, before any output is
                // written.
                AppHelper.computeTotals(settings, db, pager, execSQL);
                // The column order depends on grpby. Grouped output puts the product before the
                // stock ID so that subtotal rows can carry the product name in the first cell,
                // while ungrouped output puts the stock ID first. The office location column
                // appears only when officeLocationMode() is 1. Detail and subtotal rows repeat
                // these exact conditions so their cell counts match this header.
                if (mode == 1) {
                    ////////////////////////////////////html///////////////////////////////////////
                    AppHelper.appendOutput(buf,   "<div  class=\"scrolldiv table-responsive\">" + "<table class=\"" + ((grpby != 0) ? "removeablecolumns" : "advtablesorter") + " table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr>" + ((grpby != 0) ? ("<th st=\"0\">" + AppHelper.translate(settings,settings.productLabel()) + "</th>" + "<th st=\"1\">" + AppHelper.translate(settings,"Stock") + " ID" + "</th>") : ("<th class=\"notaggregateable\" st=\"1\">" + AppHelper.translate(settings,"Stock") + " ID" + "</th>" + "<th st=\"0\">" + AppHelper.translate(settings,settings.productLabel()) + "</th>")) + "             <th  st=\"0\">" + AppHelper.translate(settings,settings.warehouseLabel()) + "</th>" + ((settings.officeLocationMode() == 1) ? ("<th st=\"0\">" + AppHelper.translate(settings,settings.officeLocationLabel()) + "</th>") : ("")) + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings,"Opening Stock Balance") + "</th>" + ((useval == 1) ? ("<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings,"Opening Stock Value") + "</th>") : ("")) + " " + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings,"INS") + "</th>" + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings,"OUTS") + "</th>" + " " + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings,"Closing Stock Balance") + "</th>" + ((useval == 1) ? ("<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings,"Closing Stock Value") + "</th>") : ("")) + " " + "<th  st=\"0\">" + AppHelper.translate(settings,settings.supplierLabel()) + "</th>" + "             <th title=\"" + AppHelper.translate(settings,"Status") + "\" st=\"0\">Sts</th>" + "</tr>" + "</thead>" + "<tbody>");
                }

                // Opens the data element and adds page navigation. The element is closed only in
                // the XML footer after the loop.
                if (mode == 2) {
                    AppHelper.appendOutput(buf,   "<data>" + AppHelper.buildPageNavXml(settings, db, pager, execSQL));
                }

                // Opens the JSON object and its records array. The footer after the loop closes
                // both.
                if (mode == 3) {
                    AppHelper.appendOutput(buf, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, pager, execSQL) + ",\"records\":[");
                }

                // The header's column order must match the field order written for each CSV row in
                // the loop. The value columns are present only when useval is 1.
                if ((mode == 8)) {
                    AppHelper.appendOutput(buf, "ID,Status,Supplier,Product,Measure,SupplierID,ProductID,WareHouse,OfficeLocation,OpeningBalance" + ((useval == 1) ? ("," + "OpeningStockValue") : ("")) + "," + "TotalIns" + "," + "TotalOuts" + "," + "ClosingBalance" + ((useval == 1) ? ("," + "ClosingStockValue") : ("")) + "," + "Currency" + "" + "");
                    AppHelper.appendOutput(buf, "\n");
                }

                // totals holds the current product's figures in slots 1 to 6: opening balance,
                // opening value, ins, outs, closing balance, closing value. lastPid, lastPName and
                // lastUnit remember the previous row's product, so a subtotal row can be labelled
                // and formatted after the next product has already been read.
                CurrencyTotals totals = new CurrencyTotals(0);
                int lastPid = 0;
                String lastPName = "";
                String lastUnit = "";

                // rc counts rows read so far on this page. It becomes the SN field, decides the
                // JSON comma, and gives the record count in the footers.
                while (rs.next()) {
                    rc = rc + 1;

                    // getStockTotals returns opening balance, total ins, total outs and closing
                    // balance, in that order, for this row's stock ID over sDate1 to sDate2.
                    double[] qs = getStockTotals(db, settings, rs.getString("ID"), sDate1, sDate2, 0);
                    double openingBalance = qs[0];
                    double totalIns = qs[1];
                    double totalOuts = qs[2];
                    double closingBalance = qs[3];
                    // Value is the unrounded balance times the rounded unit cost times the rounded
                    // ToGCRate. For example, a closing balance of 10 with UnitCostPrice 2.50 and
                    // ToGCRate 1.2 gives a closing value of 10 × 2.50 × 1.2 = 30.
                    double openingValue = openingBalance * rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedFloat("ToGCRate");
                    double closingValue = closingBalance * rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedFloat("ToGCRate");
                    // The sums are updated for every row before the format checks, so all four
                    // output formats report the same footer figures.
                    sumOpeningBalance = sumOpeningBalance + openingBalance;
                    sumOpeningValue = sumOpeningValue + openingValue;
                    sumClosingBalance = sumClosingBalance + closingBalance;
                    sumClosingValue = sumClosingValue + closingValue;

                    if (mode == 1) {
                        // ////////////// HTML///////////////////
                        if (grpby != 0) {
                            // a new product starts: emit the subtotal row of the previous one
                            if ((lastPid != rs.getInt("PID")) && (totals.count() != 0)) {
                                // For rows with PID 5, 5, 7: the first row skips this block
                                // because totals is empty, the second matches lastPid, and the
                                // third differs from 5, so 5's subtotal is written here. The
                                // subtotal row puts the product link in the first cell, leaves the
                                // stock ID, warehouse and optional office location cells blank,
                                // and formats quantities in the previous product's unit.
                                AppHelper.appendOutput(buf,   "<tr><td><a href=\"Prod_ViewDetails.jsp?_durl=1&ID=" + lastPid + "\" title=\"Details of Product with ID:" + lastPid + "\">" + AppHelper.escapeHtml(lastPName) + "</a>  " + "</td>" + "<td></td>" + "<td></td>" + ((settings.officeLocationMode() == 1) ? ("<td></td>") : ("")) + "<td class='total'>" + (AppHelper.formatQuantity(totals.amountAt(1), lastUnit)) + "</td>" + ((useval == 1) ? ("<td class='total'>" + (AppHelper.formatAmountWithCurrency(totals.amountAt(2), settings.currency())) + "</td>") : ("")) + "<td class='total'>" + (AppHelper.formatQuantity(totals.amountAt(3), lastUnit)) + "</td>" + "<td class='total'>" + (AppHelper.formatQuantity(totals.amountAt(4), lastUnit)) + "</td>" + "<td class='total'>" + (AppHelper.formatQuantity(totals.amountAt(5), lastUnit)) + "</td>" + ((useval == 1) ? ("<td class='total'>" + (AppHelper.formatAmountWithCurrency(totals.amountAt(6), settings.currency())) + "</td>") : ("")) + "<td></td>" + "<td></td>" + "</tr>");
                                // Clearing before the current row's figures are stored keeps the
                                // previous product's amounts out of the next subtotal.
                                totals.clear();
                                // The spacer row repeats the header's optional-column conditions
                                // so its cell count matches the table.
                                AppHelper.appendOutput(buf,   "<tr><td>&nbsp;</td><td>&nbsp;</td><td></td>" + ((settings.officeLocationMode() == 1) ? ("<td></td>") : ("")) + "<td></td>" + ((useval == 1) ? ("<td></td>") : ("")) + "<td></td>" + "<td></td>" + "<td></td>" + ((useval == 1) ? ("<td></td>") : ("")) + "<td></td>" + "<td></td>" + "</tr>");
                            }
                            // The last-product fields and totals are updated only after any
                            // subtotal has been written, so the current row always starts or
                            // continues its own product's group.
                            lastPid = rs.getInt("PID");
                            lastPName = rs.getString("Product");
                            lastUnit = rs.getString("Measure");
                            totals.begin(lastPid);
                            totals.put(1, openingBalance);
                            totals.put(2, openingValue);
                            totals.put(3, totalIns);
                            totals.put(4, totalOuts);
                            totals.put(5, closingBalance);
                            totals.put(6, closingValue);
                        }
                        // In grouped mode, the first cell stays empty because the product name
                        // appears on the subtotal row, and the stock ID cell links to the stock
                        // card. In ungrouped mode, the row starts with the stock ID and then the
                        // product link. The status cell shows a green check only when Status is 1,
                        // and the red icon otherwise.
                        AppHelper.appendOutput(buf,   "<tr>" + ((grpby != 0) ? ("<td></td>" + "<td>" + rs.getString("ID") + "<a href=\"StockCard.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"View Stock Card/History with ID:" + rs.getString("ID") + "\">" + "<img class=\"taskicon\" src=\"res/img/invoice.png\" alt=\"Stock Card\" />" + "</a>" + "</td>" + "") : ("<td>" + rs.getString("ID") + "<a href=\"StockCard.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"View Stock Card/History with ID:" + rs.getString("ID") + "\">" + "<img class=\"taskicon\" src=\"res/img/invoice.png\" alt=\"Stock Card\" />" + "</a>" + "</td>" + "<td>" + "<a href=\"Prod_ViewDetails.jsp?_durl=1&ID=" + rs.getString("PID") + "\" title=\"Details of Product with ID:" + rs.getString("PID") + "\">" + AppHelper.escapeHtml(rs.getString("Product")) + "</a>  " + "</td>" + "")) + "<td>" + AppHelper.escapeHtml(rs.getString("WareHouse")) + "</td>" + ((settings.officeLocationMode() == 1) ? ("<td>" + AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td>") : ("")) + "<td>" + (AppHelper.formatQuantity(openingBalance, rs.getString("Measure"))) + "</td>" + ((useval == 1) ? ("<td>" + (AppHelper.formatAmountWithCurrency(openingValue, settings.currency())) + "</td>") : ("")) + "<td>" + (AppHelper.formatQuantity(totalIns, rs.getString("Measure"))) + "</td>" + "<td>" + (AppHelper.formatQuantity(totalOuts, rs.getString("Measure"))) + "</td>" + "<td>" + (AppHelper.formatQuantity(closingBalance, rs.getString("Measure"))) + "</td>" + ((useval == 1) ? ("<td>" + (AppHelper.formatAmountWithCurrency(closingValue, settings.currency())) + "</td>") : ("")) + "<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\" title=\" View " + settings.supplierLabel() + " Details with ID:" + rs.getString("SupplierID") + "\">" + "" + AppHelper.escapeHtml(rs.getString("SupplierName")) + "" + "</a>" + "</td>" + "<td>" + ((rs.getInt("Status") == 1) ? ("<i class=\"taskicon green fa fa-check \" alt=\"1\"/>") : ("<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />")) + "</td>" + "</tr>");
                    }
                    //////////////////////xml//////////////////
                    if (mode == 2) {
                        // SN is the row's position on this page. Text attributes pass through
                        // escapeHtml and numbers go through formatDecimal with two places. The
                        // value attributes appear only when useval is 1.
                        AppHelper.appendOutput(buf,   "<Result SN=\"" + rc + "\" " + "ID=\"" + rs.getString("ID") + "\" " + "Status=\"" + rs.getString("Status") + "\" " + "Supplier=\"" + (AppHelper.escapeHtml(rs.getString("Supplier"))) + "\" " + "Product=\"" + (AppHelper.escapeHtml(rs.getString("Product"))) + "\" " + "Measure=\" " + rs.getString("Measure") + "\" " + "SupplierID=\"" + rs.getString("SupplierID") + "\" " + "ProductID=\"" + rs.getString("PID") + "\" " + "WareHouse=\"" + (AppHelper.escapeHtml(rs.getString("WareHouse"))) + "\" " + "OfficeLocation=\"" + (AppHelper.escapeHtml(rs.getString("OfficeLocation"))) + "\" " + "OpeningBalance=\"" + (AppHelper.formatDecimal(openingBalance, 2)) + "\" " + ((useval == 1) ? ("OpeningStockValue=\"" + (AppHelper.formatDecimal(openingValue, 2)) + "\" ") : ("")) + "TotalIns=\"" + (AppHelper.formatDecimal(totalIns, 2)) + "\" " + "TotalOuts=\"" + (AppHelper.formatDecimal(totalOuts, 2)) + "\" " + "ClosingBalance=\"" + (AppHelper.formatDecimal(closingBalance, 2)) + "\" " + ((useval == 1) ? ("ClosingStockValue=\"" + (AppHelper.formatDecimal(closingValue, 2)) + "\" ") : ("")) + "Currency=\"" + settings.currency() + " \" " + "/>/n");
                    }
                    //////////////////////json//////////////////
                    if (mode == 3) {
                        // The comma is written before every record except the first, so the array
                        // stays valid. For example, rc 1 writes "{...}" and rc 2 writes ",{...}".
                        // Every field, including numbers, is emitted as a JSON string.
                        AppHelper.appendOutput(buf,   ((rc == 1) ? ("") : (",")) + "{" + "\"SN\":\"" + rc + "\" " + ",\"ID\":\"" + rs.getString("ID") + "\" " + ",\"Status\":\"" + rs.getString("Status") + "\" " + ",\"Supplier\":\"" + (AppHelper.escapeJson(rs.getString("Supplier"))) + "\" " + ",\"Product\":\"" + (AppHelper.escapeJson(rs.getString("Product"))) + "\" " + ",\"Measure\":\" " + rs.getString("Measure") + "\" " + ",\"SupplierID\":\"" + rs.getString("SupplierID") + "\" " + ",\"ProductID\":\"" + rs.getString("PID") + "\" " + ",\"WareHouse\":\"" + (AppHelper.escapeJson(rs.getString("WareHouse"))) + "\" " + ",\"OfficeLocation\":\"" + (AppHelper.escapeJson(rs.getString("OfficeLocation"))) + "\" " + ",\"OpeningBalance\":\"" + (AppHelper.formatDecimal(openingBalance, 2)) + "\" " + ((useval == 1) ? (",\"OpeningStockValue\":\"" + (AppHelper.formatDecimal(openingValue, 2)) + "\" ") : ("")) + ",\"TotalIns\":\"" + (AppHelper.formatDecimal(totalIns, 2)) + "\" " + ",\"TotalOuts\":\"" + (AppHelper.formatDecimal(totalOuts, 2)) + "\" " + ",\"ClosingBalance\":\"" + (AppHelper.formatDecimal(closingBalance, 2)) + "\" " + ((useval == 1) ? (",\"ClosingStockValue\":\"" + (AppHelper.formatDecimal(closingValue, 2)) + "\" ") : ("")) + ",\"Currency\":\"" + settings.currency() + " \" ");
                        AppHelper.appendOutput(buf, "}");
                    }
                    //////////////////////csv//////////////////
                    if ((mode == 8)) {
                        // Unlike XML and JSON, the numbers here are concatenated as Java doubles
                        // rather than passed through formatDecimal, so 12.5 is written as "12.5"
                        // with no fixed decimals. Free-text fields pass through escapeCsv.
                        AppHelper.appendOutput(buf, "" + rs.getString("ID") + "," + rs.getString("Status") + "," + (AppHelper.escapeCsv(rs.getString("Supplier"))) + "," + (AppHelper.escapeCsv(rs.getString("Product"))) + "," + rs.getString("Measure") + "," + rs.getString("SupplierID") + "," + rs.getString("PID") + "," + (AppHelper.escapeCsv(rs.getString("WareHouse"))) + "," + (AppHelper.escapeCsv(rs.getString("OfficeLocation"))) + "," + openingBalance + ((useval == 1) ? ("," + openingValue) : ("")) + "," + totalIns + "," + totalOuts + "," + closingBalance + ((useval == 1) ? ("," + closingValue) : ("")) + "," + settings.currency() + "");
                        AppHelper.appendOutput(buf, "\n");
                    }

                }
                rs.refreshRows();

                // The last product's subtotal must be written here, because the check inside the
                // loop only fires when a later row brings a different PID. The count check skips
                // this when grouping is off or the page had no rows.
                if (mode == 1) {
                    if ((grpby != 0 && totals.count() != 0)) {
                        AppHelper.appendOutput(buf,   "<tr><td><a href=\"Prod_ViewDetails.jsp?_durl=1&ID=" + lastPid + "\" title=\"Details of Product with ID:" + lastPid + "\">" + AppHelper.escapeHtml(lastPName) + "</a>  " + "</td>" + "<td></td>" + "<td></td>" + ((settings.officeLocationMode() == 1) ? ("<td></td>") : ("")) + "<td class='total'>" + (AppHelper.formatQuantity(totals.amountAt(1), lastUnit)) + "</td>" + ((useval == 1) ? ("<td class='total'>" + (AppHelper.formatAmountWithCurrency(totals.amountAt(2), settings.currency())) + "</td>") : ("")) + "<td class='total'>" + (AppHelper.formatQuantity(totals.amountAt(3), lastUnit)) + "</td>" + "<td class='total'>" + (AppHelper.formatQuantity(totals.amountAt(4), lastUnit)) + "</td>" + "<td class='total'>" + (AppHelper.formatQuantity(totals.amountAt(5), lastUnit)) + "</td>" + ((useval == 1) ? ("<td class='total'>" + (AppHelper.formatAmountWithCurrency(totals.amountAt(6), settings.currency())) + "</td>") : ("")) + "<td></td>" + "<td></td>" + "</tr>");
                        totals.clear();
                    }
                    
                    // After the table closes, the page selector, the record count for this page
                    // and the page-wide sums follow. Balance sums use plain two-decimal
                    // formatting, while value sums carry the currency.
                    AppHelper.appendOutput(buf,   "</tbody></table></div>");
                    AppHelper.appendOutput(buf,   AppHelper.pageSelectDefault(settings, db, pager, execSQL));
                    AppHelper.appendOutput(buf,   AppHelper.pagerTotalsHtml(settings, pager,  AppHelper.translate(settings,"Total")+" "+AppHelper.translate(settings,"Records"), AppHelper.formatCount((double)rc)) );
                    AppHelper.appendOutput(buf,   AppHelper.totalsHtml(settings, AppHelper.translate(settings,"Sum (Opening Stock Balance)"), AppHelper.formatDecimal(sumOpeningBalance,2)) );
                    if ((useval == 1)) {
                        AppHelper.appendOutput(buf,   AppHelper.totalsHtml(settings, AppHelper.translate(settings,"Sum (Opening Stock Value)"), AppHelper.formatAmountWithCurrency(sumOpeningValue,settings.currency())) );
                    }
                    AppHelper.appendOutput(buf,   AppHelper.totalsHtml(settings, AppHelper.translate(settings,"Sum (Closing Stock Balance)"), AppHelper.formatDecimal(sumClosingBalance,2)) );
                    if ((useval == 1)) {
                        AppHelper.appendOutput(buf,   AppHelper.totalsHtml(settings, AppHelper.translate(settings,"Sum (Closing Stock Value)"), AppHelper.formatAmountWithCurrency(sumClosingValue,settings.currency())) );
                    }

                }
                // Each footer figure is a Totals element. Currency is empty for counts and
                // balances and set only for the two value sums.
                if ((mode == 2)) {
                    AppHelper.appendOutput(buf,   "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatCount((double)rc)+ "\"/>" );
                    AppHelper.appendOutput(buf,   "<Totals Currency=\"\" Name=\"Sum (Opening Stock Balance)\" Value=\"" + AppHelper.formatDecimal( sumOpeningBalance,2)+ "\"/>" );
                    if ((useval == 1)) {
                        AppHelper.appendOutput(buf,   "<Totals Currency=\"" + settings.currency()+ " \" Name=\"Sum (Opening Stock Value)\" Value=\"" + AppHelper.formatDecimal( sumOpeningValue,2)+ "\"/>" );
                    }
                    AppHelper.appendOutput(buf,   "<Totals Currency=\"\" Name=\"Sum (Closing Stock Balance)\" Value=\"" + AppHelper.formatDecimal( sumClosingBalance,2)+ "\"/>" );
                    if ((useval == 1)) {
                        AppHelper.appendOutput(buf,   "<Totals Currency=\"" + settings.currency()+ " \" Name=\"Sum (Closing Stock Value)\" Value=\"" + AppHelper.formatDecimal( sumClosingValue,2)+ "\"/>" );
                    }
                    AppHelper.appendOutput(buf, "</data>");
                }
                // Closes the records array, then adds the count and sums as top-level string
                // fields. The final brace ends the object opened before the loop.
                if ((mode == 3)) {
                    AppHelper.appendOutput(buf, "],\"recordcount\":\"" + rc + "\" ");
                    AppHelper.appendOutput(buf, ",\"Sum_Opening_Stock_Balance\":\"" + AppHelper.formatDecimal( sumOpeningBalance,2) + "\" ");
                    if ((useval == 1)) {
                        AppHelper.appendOutput(buf, ",\"Sum_Opening_Stock_Value\":\"" + AppHelper.formatAmountWithCurrency(sumOpeningValue,settings.currency()) + "\" ");
                    }
                    AppHelper.appendOutput(buf, ",\"Sum_Closing_Stock_Balance\":\"" + AppHelper.formatDecimal( sumClosingBalance,2) + "\" ");
                    if ((useval == 1)) {
                        AppHelper.appendOutput(buf, ",\"Sum_Closing_Stock_Value\":\"" + AppHelper.formatAmountWithCurrency(sumClosingValue,settings.currency()) + "\" ");
                    }
                    AppHelper.appendOutput(buf, "}");
                }
                // The CSV footer with count, sums and page navigation is left out in headless
                // mode, so headless output holds only the header and data rows.
                if ((mode == 8) && !settings.headlessMode) {
                    AppHelper.appendOutput(buf, "\n" + "RecordCount:," + rc + "\n");
                    AppHelper.appendOutput(buf, "Sum_Opening_Stock_Balance:," + "\"" + AppHelper.formatDecimal( sumOpeningBalance,2)+ "\"" + "\n");
                    if ((useval == 1)) {
                        AppHelper.appendOutput(buf, "Sum_Opening_Stock_Value:," + "\"" + AppHelper.formatAmountWithCurrency(sumOpeningValue,settings.currency())+ "\"" + "\n");
                    }
                    AppHelper.appendOutput(buf, "Sum_Closing_Stock_Balance:," + "\"" + AppHelper.formatDecimal( sumClosingBalance,2)+ "\"" + "\n");
                    if ((useval == 1)) {
                        AppHelper.appendOutput(buf, "Sum_Closing_Stock_Value:," + "\"" + AppHelper.formatAmountWithCurrency(sumClosingValue,settings.currency())+ "\"" + "\n");
                    }
                    AppHelper.appendOutput(buf, AppHelper.buildPageNavCsv(settings, db, pager, execSQL));
                }

                break;
            // Modes 4 and 5 leave buf empty, but they still reach writeOutput with their mode.
            case 4:
            case 5:
                break;
            // The form prefills warehouse, stock ID and supplier from the current request so a
            // refreshed report keeps its filters. The product picker always starts empty.
            default:
                // Script
                AppHelper.appendScriptFields(buf, settings, script);
                AppHelper.appendDateFilters(buf, settings);
                AppHelper.addLocationOnChange(buf, settings, "102");

                AppHelper.appendPicker(buf, settings, "warehousepicker", "WareHouseID",
                        (AppHelper.isParamSet(AppHelper.getParamValue(req, "WareHouseID"))
                                ? AppHelper.getRawParam(req, "WareHouseID") : ""),
                        AppHelper.translate(settings, settings.warehouseLabel()));
                AppHelper.appendTextField(buf, settings, "SID",
                        (AppHelper.isParamSet(AppHelper.getParamValue(req, "SID")) ? AppHelper.getRawParam(req, "SID")
                                : ""),
                        AppHelper.translate(settings, "Stock") + "-ID");

                AppHelper.appendProductPicker(buf, settings, "productpicker", "ProductIDs", "",
                            AppHelper.translate(settings, "Product(s)"), false);
                // Product attribute fields and their script are added only when the
                // UseProductsAttributes setting equals 1.
                if (settings.getIntSetting("UseProductsAttributes") == 1) {
                    AppHelper.appendProductAttributes(buf,script, settings);
                    AppHelper.appendProductAttributesScript(buf,script, settings);
                }
                AppHelper.appendPicker(buf, settings, "supplierpicker", "SupplierID",
                        (AppHelper.isParamSet(AppHelper.getParamValue(req, "SupplierID"))
                                ? AppHelper.getRawParam(req, "SupplierID") : ""),
                        AppHelper.translate(settings, settings.supplierLabel()));

                // The checkbox submits grpbypid as 1 when checked and 0 otherwise. Only 1 turns on
                // grouping in the report branch.
                AppHelper.appendCheckboxField(buf, settings, "grpbypid", "1", "0", false, "Sum/Group by " + settings.productLabel() + " ", null);
                AppHelper.appendCountSelect(buf, settings, script, 4);

                break;
        }

        // The single output point for every mode: it receives the translated title, the buffer and
        // rpMode.
        AppHelper.writeOutput(req, resp, db, settings, 
                AppHelper.translate(settings, "General Stock Card"), 
                buf, 
                mode);
    }

    @Override
    public String getServletInfo() {
        return "Whou_View";
    }
}
