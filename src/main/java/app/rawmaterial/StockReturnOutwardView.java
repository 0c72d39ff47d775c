/*
 * Lists stock records returned to suppliers, paged and filtered by request parameters, in one of
 * four formats, or shows the filter form that drives those lists. renderPage checks the session
 * and module access, then branches on rpMode. The report modes gather the non-blank parameters
 * into a filter map, pass it to DefaultReport.buildStockReturnedQuery, and write each result row
 * as an HTML table row, an XML element, a JSON object or a CSV line, all into one StringBuilder.
 * When the user may see prices, quantity and amount sums are kept per currency in CurrencyTotals
 * objects and written after the rows. Every branch, the form included, ends in a single
 * AppHelper.writeOutput call that receives the buffer and rpMode.
 */
package app.rawmaterial;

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
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

/**
 * Both URL patterns name this servlet, so a request for the bare page name and one for the .jsp
 * form reach the same renderPage.
 */
@WebServlet(name = "RawM_StockIntakeReturnOutwardView", urlPatterns = {
    "/RawM_StockIntakeReturnOutwardView",
    "/RawM_StockIntakeReturnOutwardView.jsp"
})
public class StockReturnOutwardView extends BaseServlet {

    // Everything is local to this call and the class has no fields, so concurrent requests share
    // no state. Output is only appended to pageout and is handed to writeOutput once, after the
    // switch, together with rpMode.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbc, SessionSettings ses) {

        // Both checks run before any parameter is parsed or any query is built; the module list
        // "166,167" and the true flag are passed as they stand.
        AppHelper.checkSession(request, response, ses, dbc);
        AppHelper.checkModuleAccess2(request, ses, dbc, "166,167", true);

        // _autosubmit is only set in the form branch, where it becomes a hidden field of the
        // filter form.
        String _autosubmit = "";
        String thisPageName = AppHelper.getScriptName(request);
        StringBuilder pageout = new StringBuilder();
        String wherePar = "";
        // These filter strings are assigned only in the report branch; the form branch reads the
        // same request values again on its own.
        String ID, StockID, Material, MaterialID, Supplier, Currency, SupplierID, WareHouseID;
        int currencyOption;

        // The case labels map 1 to an HTML table, 2 to XML, 3 to JSON and 8 to CSV, and these
        // share one code path. Cases 4 and 5 add nothing to pageout. Any other value falls to the
        // filter form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1: //htmlreport
            case 2: //xml
            case 3: //json
            case 8: //CSV
                int lastUpdate;
                // The dates and location come from AppHelper with the session, so they can have
                // values even when the request carries none; they are added as filters only if
                // non-blank.
                String startDate = AppHelper.startDate(request, ses);
                String stopDate = AppHelper.stopDate(request, ses);
                String LocationID = AppHelper.locationFilterValue(request, ses, dbc, "166");
                // currencyOption 1 makes each row's prices convert through the row's ToGCRate
                // column; any other value keeps prices in the row's own currency.
                currencyOption = AppHelper.getCurrencyOption(request);
                String isCancelled = "";
                // Each parameter follows the same pattern: the raw request value is tested for
                // null first, and an absent value becomes the empty string. The isNotBlank checks
                // below can then treat absent and empty the same way and skip the filter.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
                    ID = AppHelper.getParamValue(request, "ID");
                } else {
                    ID = "";
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "StockID"))) {
                    StockID = AppHelper.getParamValue(request, "StockID");
                } else {
                    StockID = "";
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Supplier"))) {
                    Supplier = AppHelper.getParamValue(request, "Supplier");
                } else {
                    Supplier = "";
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SupplierID"))) {
                    SupplierID = AppHelper.getParamValue(request, "SupplierID");
                } else {
                    SupplierID = "";
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Material"))) {
                    Material = AppHelper.getParamValue(request, "Material");
                } else {
                    Material = "";
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "MaterialID"))) {
                    MaterialID = AppHelper.getParamValue(request, "MaterialID");
                } else {
                    MaterialID = "";
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "WareHouseID"))) {
                    WareHouseID = AppHelper.getParamValue(request, "WareHouseID");
                } else {
                    WareHouseID = "";
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency"))) {
                    Currency = AppHelper.getParamValue(request, "Currency");
                } else {
                    Currency = "";
                }

                //declare the map to hold the object filters
                Map<String, String> whereFilters = new HashMap<String, String>();

                //add the filters to the map
                if (AppHelper.isNotBlank(ID)) {
                    whereFilters.put("ID", ID);
                }
                if (AppHelper.isNotBlank(StockID)) {
                    whereFilters.put("StockID", StockID);
                }
                if (AppHelper.isNotBlank(SupplierID)) {
                    whereFilters.put("SupplierID", SupplierID);
                }
                if (AppHelper.isNotBlank(LocationID)) {
                    whereFilters.put("LocationID", LocationID);
                }
                // The session's allowed locations are added independently of the chosen
                // LocationID, so a user who picks one location is still held to the allowed set as
                // well.
                if (AppHelper.isNotBlank(ses.allowedLocations)) {
                    whereFilters.put("LocationIDs", ses.allowedLocations);
                }
                // The MaterialID parameter goes in under the key RID, the same column the XML,
                // JSON and CSV rows print as MaterialID.
                if (AppHelper.isNotBlank(MaterialID)) {
                    whereFilters.put("RID", MaterialID);
                }
                if (AppHelper.isNotBlank(Supplier)) {
                    whereFilters.put("Supplier", Supplier);
                }
                if (AppHelper.isNotBlank(Material)) {
                    whereFilters.put("Material", Material);
                }
                if (AppHelper.isNotBlank(Currency)) {
                    whereFilters.put("Currency", Currency);
                }
                if (AppHelper.isNotBlank(WareHouseID)) {
                    whereFilters.put("WareHouseID", WareHouseID);
                }
                if (AppHelper.isNotBlank(startDate)) {
                    whereFilters.put("startDate", startDate);
                }
                if (AppHelper.isNotBlank(stopDate)) {
                    whereFilters.put("stopDate", stopDate);
                }
                // A missing or non-positive LastUpdate gives 0 and adds no filter; only a value
                // above zero is passed, converted to text.
                lastUpdate = AppHelper.getIntParamOrZero(request, "LastUpdate");
                if (lastUpdate > 0) {
                    whereFilters.put("LastUpdate", lastUpdate + "");
                }

                //get the query bundle
                QueryInfo queryInfo = AppHelper.createPager(request, ses);

                //construct the select query
                String selectQuery = "SELECT " + queryInfo.selectHint() + DefaultReport.buildStockReturnedQuery(whereFilters);

                //create the full query
                String fullQuery = selectQuery + " " + queryInfo.limitClause;

                //get the data resultset
                ResultSetWrapper rsX = dbc.query(fullQuery);

                // rcount counts only the rows of this page; it numbers the XML and JSON records,
                // decides the JSON comma, and is the figure printed as the total record count.
                int rcount = 0;

                // Permission 243 decides showPrices, which gates the price header columns, the
                // price cells in every format, the CSV price columns and the per-currency totals.
                // Header and rows test the same flag, so the columns stay aligned.
                int showPrices = 0;
                if (ses.isAccessAllowed(243)) {
                    showPrices = 1;
                }
                // The optional price pair and office-location header cells sit in the same
                // positions as the optional cells each row writes below; changing one without the
                // other shifts every column after it.
                if (rpMode == 1) {
                    AppHelper.appendOutput(pageout, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr> "
                            + "            <th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(ses, "Date/Time") + "</th>"
                            + "<th  st=\"1\">" + AppHelper.translate(ses, "Stock") + " ID</th>"
                            + "<th st=\"2\">" + AppHelper.translate(ses, ses.getMaterialLabel()) + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(ses, "Qty") + "</th>"
                            + ((showPrices == 1 ? ("<th st=\"2\">" + AppHelper.translate(ses, "Unit Price") + "</th><th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(ses, "Amount") + "</th>") : ""))
                            + "<th  st=\"0\">" + AppHelper.translate(ses, ses.getSupplierLabel()) + "</th>"
                            + "<th class=\"notaggregateable\" st=\"0\">" + AppHelper.translate(ses, "Remarks") + "</th>"
                            + "<th  st=\"0\">" + AppHelper.translate(ses, ses.getWareHouseLabel()) + "</th>"
                            + ((ses.getMultiOfficeLocation() == 1 ? "     <th st=\"0\">" + AppHelper.translate(ses, ses.getOfficeLocationLabel()) + "</th>" : ""))
                            + "<th  st=\"1\">" + AppHelper.translate(ses, "Reg By") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                //process the output
                if (rpMode == 2) {
                    // The <data> element opened here stays open until after the totals and is
                    // closed near the end of the report branch.
                    AppHelper.appendOutput(pageout, "<data>" + AppHelper.buildPageNavXml(ses, dbc, queryInfo, fullQuery));
                }
                if (rpMode == 3) {
                    // This opens the JSON object and its records array. The array is closed after
                    // the loop, the per-currency sums are added as further fields, and the
                    // object's closing brace comes last.
                    AppHelper.appendOutput(pageout, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(ses, dbc, queryInfo, fullQuery) + ",\"records\":[");
                }
                if (rpMode == 8) {
                    // The price columns come at the end of the CSV header because each CSV row
                    // appends its price fields last.
                    AppHelper.appendOutput(pageout, "ID,DateTime,StockID,SupplierID,Supplier,Material,MaterialID,Measure,Qty,Remarks,WareHouse,OfficeLocation,UserID,UserStaffName" + ((showPrices == 1 ? (",UnitCostPrice,Amount,Currency") : "")) + "");
                    AppHelper.appendOutput(pageout, "\n");
                }

                // Permission 165 is checked once before the loop; the per-row test below only
                // combines it with the row's location.
                boolean canCancel = false;
                int userHasCancelAccess = 0;
                if (ses.isAccessAllowed(165)) {
                    userHasCancelAccess = 1;
                }
                int LocationID1 = 0;
                int Currency1 = 0;
                // Per-currency totals are keyed by currency id and created only on first use, so
                // only currencies that occur among this page's rows get an entry.
                Map<Integer, CurrencyTotals> currencyTotals = new HashMap<Integer, CurrencyTotals>();
    
                // currencyRate starts at 1 and changes only when prices are shown; with prices
                // hidden no price value is written, so its value there has no effect.
                float currencyRate = 1;
                while (rsX.next()) {
                    rcount++;
                    // canCancel is reset on every row so that a cancel link earned by one row
                    // never carries over to the next.
                    canCancel = false;
                    // A row gets a cancel link only if the user has cancel access and either the
                    // row's LocationID equals the session's location or the session user id is 1.
                    if ((userHasCancelAccess == 1) && ((rsX.getInt("LocationID") == ses.getLocationId()) || (ses.getUserId() == 1))) {
                        canCancel = true;
                    }

                    if (showPrices == 1) {
                        // In option 1 only the rate is read from the row. Currency1 is not
                        // reassigned, so it keeps its starting value of 0, and every row is added
                        // to the totals entry for currency 0 and shown with that currency's
                        // entity.
                        switch (currencyOption) {
                        case 1:
                            currencyRate = rsX.getRoundedFloat("ToGCRate");
                            break;
                        // Without conversion the row's own Currency column picks both the totals
                        // entry and the currency shown, and the rate stays 1.
                        default:
                            Currency1 = rsX.getInt("Currency");
                            currencyRate = 1;
                            break;
                        }
                        // The first row of each currency creates its CurrencyTotals and stores it;
                        // later rows of that currency add to the same object.
                        CurrencyTotals ct = currencyTotals.get(Currency1);
                        if(ct == null)
                        {
                            ct = new CurrencyTotals(Currency1);
                            currencyTotals.put(Currency1, ct);
                        }
                        // Slot 1 sums quantities and slot 2 sums amounts. A row with unit price
                        // 2.5, quantity 4 and rate 1 adds 4 to slot 1 and 10.0 to slot 2.
                        ct.add(1, rsX.getRoundedDouble("Qty"));
                        ct.add(2, rsX.getRoundedDouble("UnitCostPrice") * rsX.getRoundedDouble("Qty") * currencyRate);
                    }
                    /* fill values */
                    if (rpMode == 1) {
                        // The date cell joins the DateTime and DateTime_ columns with a space
                        // before formatting. Text columns are escaped, while numeric ids are
                        // written as read. The cancel link points at the delete page with the row
                        // ID.
                        AppHelper.appendOutput(pageout, "<tr>"
                                + "     <td>" + rsX.getString("ID")
                                + (canCancel ? "<a "
                                        + " href=\"RawM_StockIntakeReturnOutwardDel.jsp?_durl=1&ID=" + rsX.getString("ID") + "\""
                                        + " title=\"" + AppHelper.translate(ses, "Cancel  Returned-Stock-Record") + " with ID:" + rsX.getString("ID") + "\">"
                                        + "                   <i class=\"taskicon red fa fa-times \"  />"
                                        + "                   </a>" : "")
                                + "     </td>"
                                + "                                 <td>" + AppHelper.formatDateTime(ses.timeZoneOffset, ses.getDateFormat(), rsX.getString("DateTime") + " " + rsX.getString("DateTime_")) + "</td>"
                                + "<td>"
                                + "         <a "
                                + " href=\"RawM_StockCard.jsp?_durl=1&ID=" + rsX.getString("StockID") + "\""
                                + " title=\"View Stock Card/History with ID:" + rsX.getString("StockID") + "\">" + rsX.getString("StockID") + "         </a>"
                                + "</td>"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rsX.getString("Material")) + "</td>"
                                + "<td>" + AppHelper.formatQuantity(rsX.getRoundedDouble("Qty"), rsX.getString("Measure")) + "</td>"
                                + ((showPrices == 1 ? ("<td>" + AppHelper.formatAmountWithCurrency(rsX.getRoundedDouble("UnitCostPrice") * currencyRate, ses.getCurrencyHtmlEntityAt(Currency1)) + "</td><td>" + AppHelper.formatAmountWithCurrency(rsX.getRoundedDouble("UnitCostPrice") * rsX.getRoundedDouble("Qty") * currencyRate, ses.getCurrencyHtmlEntityAt(Currency1)) + "</td>") : ""))
                                + "<td><a "
                                + " href=\"Supp_Details.jsp?_durl=1&ID=" + rsX.getString("SupplierID") + "\""
                                + " title=\"" + ses.getSupplierLabel() + " Details with  ID:" + rsX.getString("SupplierID") + "\">"
                                + "" + AppHelper.escapeHtmlNumeric(rsX.getString("SupplierName")) + ""
                                + "</a>"
                                + "</td>"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rsX.getString("Remarks")) + "</td>"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rsX.getString("WareHouse")) + "</td>"
                                + ((ses.getMultiOfficeLocation() == 1 ? "<td>" + AppHelper.escapeHtmlNumeric(rsX.getString("OfficeLocation")) + "</td>" : ""))
                                + "<td>" + rsX.getString("UserID") + " : " + AppHelper.escapeHtmlNumeric(ses.getUserFirstName(rsX.getInt("UserID"))) + "</td>"
                                + "</tr>");
                    }

                    if (rpMode == 2) {
                        // SN carries the running row number, so the first row gets SN="1". Price
                        // attributes appear only when showPrices is set, and the currency shown is
                        // the entity for Currency1.
                        AppHelper.appendOutput(pageout, "<Result SN=\"" + rcount + "\" "
                                + "ID=\"" + rsX.getString("ID") + "\" "
                                + "DateTime=\"" + AppHelper.formatDateTime(ses.timeZoneOffset, ses.getDateFormat(), rsX.getString("DateTime") + " " + rsX.getString("DateTime_")) + "\" "
                                + "StockID=\"" + rsX.getString("StockID") + "\" "
                                + "SupplierID=\"" + rsX.getString("SupplierID") + "\" "
                                + "Supplier=\"" + AppHelper.escapeHtmlNumeric(rsX.getString("Supplier")) + "\" "
                                + "Material=\"" + AppHelper.escapeHtmlNumeric(rsX.getString("Material")) + "\" "
                                + "MaterialID=\"" + rsX.getString("RID") + "\" "
                                + "Measure=\" " + rsX.getString("Measure") + "\" "
                                + "Qty=\"" + AppHelper.formatQuantity(rsX.getRoundedDouble("Qty"), 2) + "\" "
                                + "Remarks=\"" + AppHelper.escapeHtmlNumeric(rsX.getString("Remarks")) + "\" "
                                + "WareHouse=\"" + AppHelper.escapeHtmlNumeric(rsX.getString("WareHouse")) + "\" "
                                + "OfficeLocation=\"" + AppHelper.escapeHtmlNumeric(rsX.getString("OfficeLocation")) + "\" "
                                + "UserID=\"" + rsX.getString("UserID") + "\" "
                                + "UserStaffName=\"" + AppHelper.escapeHtmlNumeric(ses.getUserFirstName(rsX.getInt("UserID"))) + "\" "
                                + ((showPrices == 1 ? ("UnitCostPrice=\"" + AppHelper.formatQuantity(rsX.getRoundedDouble("UnitCostPrice") * currencyRate, 2) + "\" "
                                + "Amount=\"" + AppHelper.formatQuantity((rsX.getRoundedDouble("UnitCostPrice") * rsX.getRoundedDouble("Qty")) * currencyRate, 2) + "\" "
                                + "Currency=\"" + ses.getCurrencyHtmlEntityAt(Currency1) + "\" ") : ""))
                                + "/>");
                    }
                    if (rpMode == 3) {
                        // Every record except the first is prefixed with a comma: rcount 1 writes
                        // "{", and rcount 2 writes ",{", giving a valid array. Text fields pass
                        // through escapeJsString because they sit inside JSON strings.
                        AppHelper.appendOutput(pageout, ((rcount == 1 ? "" : ",") + "{\"SN\":\"" + rcount + "\" "
                                + ",\"ID\":\"" + rsX.getString("ID") + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateTime(ses.timeZoneOffset, ses.getDateFormat(), rsX.getString("DateTime") + " " + rsX.getString("DateTime_")) + "\" "
                                + ",\"StockID\":\"" + rsX.getString("StockID") + "\" "
                                + ",\"SupplierID\":\"" + rsX.getString("SupplierID") + "\" "
                                + ",\"Supplier\":\"" + AppHelper.escapeJsString(rsX.getString("Supplier")) + "\" "
                                + ",\"Material\":\"" + AppHelper.escapeJsString(rsX.getString("Material")) + "\" "
                                + ",\"MaterialID\":\"" + rsX.getString("RID") + "\" "
                                + ",\"Measure\":\" " + rsX.getString("Measure") + "\" "
                                + ",\"Qty\":\"" + AppHelper.formatQuantity(rsX.getRoundedDouble("Qty"), 2) + "\" "
                                + ",\"Remarks\":\"" + AppHelper.escapeJsString(rsX.getString("Remarks")) + "\" "
                                + ",\"WareHouse\":\"" + AppHelper.escapeJsString(rsX.getString("WareHouse")) + "\" "
                                + ",\"OfficeLocation\":\"" + AppHelper.escapeJsString(rsX.getString("OfficeLocation")) + "\" "
                                + ",\"UserID\":\"" + rsX.getString("UserID") + "\" "
                                + ",\"UserStaffName\":\"" + AppHelper.escapeJsString(ses.getUserFirstName(rsX.getInt("UserID"))) + "\" "
                                + ((showPrices == 1 ? (",\"UnitCostPrice\":\"" + AppHelper.formatQuantity(rsX.getRoundedDouble("UnitCostPrice") * currencyRate, 2) + "\" "
                                + ",\"Amount\":\"" + AppHelper.formatQuantity((rsX.getRoundedDouble("UnitCostPrice") * rsX.getRoundedDouble("Qty")) * currencyRate, 2) + "\" "
                                + ",\"Currency\":\"" + ses.getCurrencyHtmlEntityAt(Currency1) + "\" ") : ""))
                        ));
                        // The closing brace is appended separately, after the optional price
                        // fields, so it closes the record whether or not those fields were
                        // written.
                        AppHelper.appendOutput(pageout, "}");
                    }

                    if (rpMode == 8) {
                        // Free-text columns go through csvField, while ids and the quantity are
                        // written raw. The price values here are the unformatted products, unlike
                        // the two-decimal values in XML and JSON.
                        AppHelper.appendOutput(pageout, ""
                                + rsX.getString("ID") + ","
                                + AppHelper.formatDateTime(ses.timeZoneOffset, ses.getDateFormat(), rsX.getString("DateTime") + " " + rsX.getString("DateTime_")) + ","
                                + rsX.getString("StockID") + ","
                                + rsX.getString("SupplierID") + ","
                                + AppHelper.csvField(rsX.getString("Supplier")) + ","
                                + AppHelper.csvField(rsX.getString("Material")) + ","
                                + rsX.getString("RID") + ","
                                + rsX.getString("Measure") + ","
                                + rsX.getRoundedDouble("Qty") + ","
                                + AppHelper.csvField(rsX.getString("Remarks")) + ","
                                + AppHelper.csvField(rsX.getString("WareHouse")) + ","
                                + AppHelper.csvField(rsX.getString("OfficeLocation")) + ","
                                + rsX.getString("UserID") + ","
                                + AppHelper.csvField(ses.getUserFirstName(rsX.getInt("UserID"))) + ""
                                + ((showPrices == 1 ? (","
                                + (rsX.getRoundedDouble("UnitCostPrice") * currencyRate) + "" 
                                + "," + (rsX.getRoundedDouble("UnitCostPrice") * rsX.getRoundedDouble("Qty")) * currencyRate + ","
                                + ses.getCurrencyHtmlEntityAt(Currency1) + "") : "")));
                        AppHelper.appendOutput(pageout, "\n");
                    }
                }
                rsX.refreshRows();
                /* fill totals */
                if (rpMode == 1) {
                    // The HTML table is closed before the page selector and the record-count line,
                    // which sit below it.
                    AppHelper.appendOutput(pageout, "</tbody>"
                            + "</table>"
                            + "</div>");
                    AppHelper.appendOutput(pageout, AppHelper.pageSelectDefault(ses, dbc, queryInfo, fullQuery));
                    AppHelper.appendOutput(pageout, AppHelper.pagerTotalsHtml(ses, queryInfo, AppHelper.translate(ses, "Total") + " " + AppHelper.translate(ses, "Records"), AppHelper.formatTotal(rcount)));

                }
                if (rpMode == 2) {
                    // The XML record count is a Totals element with an empty Currency attribute,
                    // placed before any per-currency sums.
                    AppHelper.appendOutput(pageout, "<Totals Currency=\"\" Name=\"Total  Records\" Value=\"" + AppHelper.formatTotal(rcount) + "\"/>");
                }
                if (rpMode == 3) {
                    // This closes the records array and adds recordcount; the per-currency fields
                    // that follow land in the same top-level object.
                    AppHelper.appendOutput(pageout, "],\"recordcount\":\"" + rcount + "\" ");
                }
                if (rpMode == 8) {
                    // In headless mode the CSV output ends after the data rows, with no
                    // record-count or page-navigation lines and no sums.
                    if (!ses.headlessMode) {
                        AppHelper.appendOutput(pageout, "\n" + "RecordCount:," + rcount + "\n");
                        AppHelper.appendOutput(pageout, AppHelper.buildPageNavCsv(ses, dbc, queryInfo, fullQuery));
                    }
                }

                if (showPrices == 1) {
                    // The map key, named LocationID11, is the currency id, and the totals object
                    // also carries it as currencyId(). HashMap gives no fixed order, so the
                    // per-currency blocks may come out in any order. rpMode and pageout are used
                    // inside this lambda, so neither may be reassigned anywhere in the method.
                    currencyTotals.forEach((LocationID11, ct) -> { //calc the totals per currency

                        if (rpMode == 1) {
                            AppHelper.appendOutput(pageout, AppHelper.totalsHtml(ses, AppHelper.translate(ses, "Sum (Qty)"), AppHelper.formatTotal(ct.amountAt(1))));

                            AppHelper.appendOutput(pageout, AppHelper.totalsHtml(ses, AppHelper.translate(ses, "Sum (Amount)"), AppHelper.formatAmountWithCurrency(ct.amountAt(2), ses.getCurrencyHtmlEntityAt(ct.currencyId()))));
                        }
                        if (rpMode == 2) {
                            // Each currency adds one Sum (Qty) and one Sum (Amount) element, and
                            // only the amount carries the currency entity.
                            AppHelper.appendOutput(pageout, "<Totals    Name=\"Sum (Qty)\" Value=\"" + AppHelper.formatQuantity(ct.amountAt(1), 2) + "\" />"
                                    + "<Totals    Name=\"Sum (Amount)\" "
                                    + " Currency=\"" + ses.getCurrencyHtmlEntityAt(ct.currencyId()) + " \""
                                    + " Value=\"" + AppHelper.formatQuantity(ct.amountAt(2), 2) + "\"/> \n");
                        }
                        if (rpMode == 3) {
                            // The currency id is appended to each key, so currency 0 gives
                            // Sum_Qty_0 and Sum_Amount_0, and keys from different currencies never
                            // clash.
                            AppHelper.appendOutput(pageout, ",\"Sum_Qty_" + ct.currencyId() + "\":\"" + AppHelper.formatQuantity(ct.amountAt(1), 2) + "\" "
                                    + ",\"Sum_Amount_" + ct.currencyId() + "\":\"" + AppHelper.formatAmountWithCurrency(ct.amountAt(2), ses.getCurrencyHtmlEntityAt(ct.currencyId())) + "\" ");
                        }
                        if (rpMode == 8) {
                            if (!ses.headlessMode) {
                                AppHelper.appendOutput(pageout, "Sum_Qty_" + ct.currencyId() + ":,\"" + AppHelper.formatQuantity(ct.amountAt(1), 2) + "\"\n"
                                        + "Sum_Amount_" + ct.currencyId() + ":,\"" + AppHelper.formatAmountWithCurrency(ct.amountAt(2), ses.getCurrencyHtmlEntityAt(ct.currencyId())) + "\"\n");
                            }
                        }
                        // finish() is called on each totals object only after all of its figures
                        // have been written.
                        ct.finish();
                        ct = null;
                    });
                    // The map is cleared after forEach returns, because changing a HashMap inside
                    // its own forEach throws ConcurrentModificationException.
                    currencyTotals.clear();
                    currencyTotals = null;
                }

                // The XML and JSON wrappers close only after the sums, so the totals stay inside
                // <data> and inside the JSON object.
                if (rpMode == 2) {
                    AppHelper.appendOutput(pageout, "</data>");
                }
                if (rpMode == 3) {
                    AppHelper.appendOutput(pageout, "}");
                }
                break;
            // Modes 4 and 5 leave pageout empty, so writeOutput receives only the title, an empty
            // buffer and the mode.
            case 4:

                break;
            case 5:

                break;
            default: //show normal HTML page
                // Any non-blank autosubmit request value is reduced to "1" and passed to
                // writeFormOpen as a hidden name/value pair.
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "autosubmit"))) {
                    _autosubmit = "1";
                } else {
                    _autosubmit = "";
                }
                AppHelper.writeFormOpen(pageout, ses, thisPageName, new String[]{
                    "autosubmit", _autosubmit
                });
                // Each input is prefilled from the current request value, or left empty when
                // absent, so submitting the form keeps the user's earlier choices.
                AppHelper.writeRequestFields(request, pageout, ses);
                AppHelper.appendCurrencySelectorOnly(pageout, ses, thisPageName);
                // The location picker uses the same module id, 166, as the location filter in the
                // report branch.
                AppHelper.writeLocationPicker(pageout, ses, ((AppHelper.isNotNullString(AppHelper.getRequestValue(request, "LocationID")) ? AppHelper.getParamValue(request, "LocationID") : "")), "166");
                AppHelper.appendTextInput(pageout, ses, "ID", ((AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getParamValue(request, "ID") : "")), AppHelper.translate(ses, "Record") + "-ID");
                AppHelper.appendTextInput(pageout, ses, "StockID", ((AppHelper.isNotNullString(AppHelper.getRequestValue(request, "StockID")) ? AppHelper.getParamValue(request, "StockID") : "")), AppHelper.translate(ses, "Stock") + "-ID");

                AppHelper.writePicker(pageout, ses, "warehousepicker", "WareHouseID", ((AppHelper.isNotNullString(AppHelper.getRequestValue(request, "WareHouseID")) ? AppHelper.getParamValue(request, "WareHouseID") : "")), AppHelper.translate(ses, ses.getWareHouseLabel()), new String[]{});
                AppHelper.writePicker(pageout, ses, "rawmaterialpicker", "MaterialID", ((AppHelper.isNotNullString(AppHelper.getRequestValue(request, "MaterialID")) ? AppHelper.getParamValue(request, "MaterialID") : "")), AppHelper.translate(ses, ses.getMaterialLabel()), new String[]{});
                AppHelper.writePicker(pageout, ses, "supplierpicker", "SupplierID", ((AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SupplierID")) ? AppHelper.getParamValue(request, "SupplierID") : "")), AppHelper.translate(ses, ses.getSupplierLabel()), new String[]{});
                AppHelper.appendCurrencySelectorIndexed(pageout, ses, thisPageName, 4);
                break;
        }
        /// close report writer
        AppHelper.writeOutput(request, response, dbc, ses, AppHelper.translate(ses, "View Stock Returned to " + ses.getSupplierLabel()), pageout, rpMode);
    }

    // Returns the same name given to the servlet in its @WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "RawM_StockIntakeReturnOutwardView";
    }
}
