/*
 * Lists customer return-inward stock records and either renders them in one of four output formats
 * or builds the filter form that requests them. renderPage first checks the session and module
 * access, then branches on rpMode. Modes 1, 2, 3 and 8 gather the filter values from the request
 * into a map, hand it to DefaultReport.stockIntakeSelect for the query body, add the pager's
 * select hint and limit, and write each row into one StringBuilder as an HTML table, XML, JSON or
 * CSV. When price access is granted, quantity and amount totals are also kept per currency. Modes
 * 4 and 5 add nothing, and any other mode builds the form; every branch ends in the same
 * writeOutput call.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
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
 * Both URL patterns map to this servlet, so requests addressed to the .jsp name reach the same
 * renderPage.
 */
@WebServlet(name = "StockIntakeReturnInwardView", urlPatterns = {"/StockIntakeReturnInwardView", "/StockIntakeReturnInwardView.jsp"})
public class StockIntakeReturnInwardView extends BaseServlet {

    // Builds the whole response body in sb and passes it to AppHelper.writeOutput once at the end;
    // nothing is written to the response before that call.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // The session is checked before any request value is read or any query is run.
        AppHelper.checkSession(request, response, settings, db);
        // Module access is checked against the full list of four module codes; the location filter
        // further down uses only two of them.
        AppHelper.checkModuleAccess2(request, settings, db, "135,138,134,137", true);
        String scriptName = AppHelper.getScriptName(request);
        String actionBlock = "";
        // Chooses the branch: 1 HTML, 2 XML, 3 JSON and 8 CSV run the report, 4 and 5 add nothing,
        // and any other value shows the filter form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        StringBuilder sb = new StringBuilder();

        // rpMode: 1 = HTML table, 2 = XML, 3 = JSON, 8 = CSV
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8:

                // The date range and location filter come from request and session through
                // AppHelper; blank results are later left out of the query parameters.
                String startDate = AppHelper.startDate(request, settings);
                String stopDate = AppHelper.stopDate(request, settings);
                // The location filter is resolved against the narrower code list "135,138", not
                // the four codes used for the access check.
                String rpLocation = AppHelper.locationFilterValue(request, settings, db, "135,138");

                int currency = AppHelper.getCurrencyOption(request);
                String summaryText = "";
                String invoiceLabel = "";
                String labelTotals = "";
                int currencyShown = 1;
                // Only a ShowDeleted value of exactly 1 switches to deleted records; that flag is
                // passed to the query builder and also turns off the delete links further down.
                boolean showDeleted = AppHelper.getIntValue(request, "ShowDeleted") == 1;

                // Names the date column the range applies to; the form offers DateRegistered (the
                // default) and DatePurchased.
                String individualFinancialPeriod = "DateRegistered";

                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject"))) {
                    individualFinancialPeriod = AppHelper.getRequestText(request, "DateObject");
                }

                // A DateObject of "-1" empties both dates, so neither startDate nor stopDate
                // enters messageParams, while DateObject itself is still passed on as "-1".
                if (individualFinancialPeriod.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                }
                // Each text filter is read only when the request carries a value, and otherwise
                // becomes "", so the isNotBlank checks below never see null.
                String trefno = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getRequestText(request, "ID") : "";
                String stno = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "StockID")) ? AppHelper.getRequestText(request, "StockID") : "";
                String cpno = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CustomerID")) ? AppHelper.getRequestText(request, "CustomerID") : "";
                String pdname = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Product")) ? AppHelper.getRequestText(request, "Product") : "";
                String pdno = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ProductID")) ? AppHelper.getRequestText(request, "ProductID") : "";
                String whouse = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "WareHouseID")) ? AppHelper.getRequestText(request, "WareHouseID") : "";
                String currencyID = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency")) ? AppHelper.getRequestText(request, "Currency") : "";
                String notes = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Notes")) ? AppHelper.getRequestText(request, "Notes") : "";
                String batchno = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "BatchRefNo")) ? AppHelper.getRequestText(request, "BatchRefNo") : "";

                //build message params...
                Map<String, String> messageParams = new HashMap<>();

                // Only filters with a non-blank value become keys in messageParams; the query
                // builder therefore receives just the filters the user actually set.
                if (AppHelper.isNotBlank(trefno)) {
                    messageParams.put("ID", trefno);
                }
                if (AppHelper.isNotBlank(stno)) {
                    messageParams.put("StockID", stno);
                }
                if (AppHelper.isNotBlank(cpno)) {
                    messageParams.put("CustomerID", cpno);
                }

                if (AppHelper.isNotBlank(rpLocation)) {
                    messageParams.put("LocationID", rpLocation);
                }

                // The session's allowed-location list is added whenever it is set, alongside any
                // single location chosen in the request.
                if (AppHelper.isNotBlank(settings.allowedLocations)) {
                    messageParams.put("LocationIDs", settings.allowedLocations);
                }
                if (AppHelper.isNotBlank(pdno)) {
                    messageParams.put("ProductID", pdno);
                }
                if (AppHelper.isNotBlank(pdname)) {
                    messageParams.put("Product", pdname);
                }
                if (AppHelper.isNotBlank(whouse)) {
                    messageParams.put("WareHouseID", whouse);
                }
                if (AppHelper.isNotBlank(notes)) {
                    messageParams.put("Notes", notes);
                }
                if (AppHelper.isNotBlank(batchno)) {
                    messageParams.put("BatchRefNo", batchno);
                }

                if (AppHelper.isNotBlank(currencyID)) {
                    messageParams.put("Currency", currencyID);
                }
                if (AppHelper.isNotBlank(startDate)) {
                    messageParams.put("startDate", startDate);
                }
                if (AppHelper.isNotBlank(stopDate)) {
                    messageParams.put("stopDate", stopDate);
                }
                if (AppHelper.isNotBlank(individualFinancialPeriod)) {
                    messageParams.put("DateObject", individualFinancialPeriod);
                }

                // LastUpdate is passed on only when it is positive, so zero or a missing value
                // adds no key.
                int LastUpdate = AppHelper.getIntValue(request, "LastUpdate");

                if ((LastUpdate > 0)) {
                    messageParams.put("LastUpdate", LastUpdate + "");
                }

                // The sort key is always "1" here; the request cannot change it.
                String orderby = "1";
                messageParams.put("orderby", orderby);

                // The pager, built from the request, supplies the select hint placed after SELECT
                // and the limit clause appended at the end.
                QueryInfo info = AppHelper.createPager(request, settings);
                // stockIntakeSelect receives the StockIntakeEditLimit setting, the deleted-records
                // flag and the filter map, and returns the query text that follows the SELECT
                // keyword.
                String Stocktableled = DefaultReport.stockIntakeSelect(settings.getSettingOrZero("StockIntakeEditLimit"),
                        showDeleted, messageParams, settings);
                String qfields = info.selectHint();
                String lastQuery = "";
                // The order matters: the hint goes right after SELECT, and the limit goes last.
                // lastQuery keeps the full text because the page-navigation helpers for each
                // format receive it below.
                Stocktableled = "SELECT " + qfields + Stocktableled;
                lastQuery = Stocktableled + " " + info.limitClause;
                ResultSetWrapper rsChargeSales = db.query(lastQuery);
                int counter = 0;
                int ispriceEditable = 0;

                // Price access (code 243) controls the Unit Price and Amount columns in every
                // format, the extra CSV and XML/JSON price fields, and whether currency totals are
                // kept at all.
                if (settings.isAccessAllowed(243)) {
                    ispriceEditable = 1;
                }
                // The optional Unit Price/Amount headers and office-location header use the same
                // conditions as the row cells below, so headers and cells stay aligned.
                if (rpMode == 1) {
                    AppHelper.appendString(sb, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">BID</th>"
                             + "<th st=\"0\">" + AppHelper.translate(settings, "Batch/Ref") + "</th>"
                            + "<th class=\"notaggregateable\" st=\"1\">RID</th>"
                            + "<th  st=\"4\">" + AppHelper.translate(settings, "Date Registered") + "</th>"
                            + "<th st=\"3\">" + AppHelper.translate(settings, "Date Returned") + "</th>"
                            + "<th st=\"1\">" + AppHelper.translate(settings, "Stock") + " ID</th>"
                            + "<th  st=\"0\">" + AppHelper.translate(settings, settings.getCustomerLabel()) + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, settings.getProductLabel()) + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\" >" + AppHelper.translate(settings, "Qty") + "</th>"
                            + ((ispriceEditable == 1) ? "<th st=\"2\">" + AppHelper.translate(settings, "Unit Price") + "</th>"
                                    + "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Amount") + "</th>"
                                    : "")
                            + "<th  st=\"0\">" + AppHelper.translate(settings, settings.getWareHouseLabel()) + "</th>"
                            + ((settings.getMultiOfficeLocation() == 1) ? "<th st=\"0\">" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "</th>" : "")
                            + "<th st=\"5\">" + AppHelper.translate(settings, "Reg. By") + "</th>"
                            + " "
                            + "<th st=\"0\">" + (settings.getItemNotesLabel()) + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                // Opens the XML root and adds page navigation; the root is closed by the </data>
                // appended after the totals.
                if (rpMode == 2) {
                    AppHelper.appendString(sb, "<data>" + AppHelper.buildPageNavXml(settings, db, info, lastQuery));
                }
                // Opens the JSON object with a status and navigation fields and starts the records
                // array, which is closed with "]" after the loop; the object itself is closed at
                // the very end.
                if (rpMode == 3) {
                    AppHelper.appendString(sb, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, info, lastQuery) + ",\"records\":[");
                }
                // The CSV header lists columns in the same order as each row below; the four price
                // columns are appended under the same ispriceEditable condition as the row values.
                if (rpMode == 8) {
                    AppHelper.appendString(sb, "ID,DateReturned,StockID,CustomerID,CustomerName,Product,Measure,ProductID,Qty,Notes,BatchRefNo,WareHouse,OfficeLocation,DateRegistered,UserID,UserStaffName"
                            + ((ispriceEditable == 1) ? ",UnitCostPrice,SellingPrice,Amount,Currency" : "")
                            + "");
                    AppHelper.appendString(sb, "\n");
                }
                int canDelete = 0;
                int canPrint = 0;

                // Delete links need access code 136, and they are always withheld when deleted
                // records are being listed.
                if (settings.isAccessAllowed(136)) {
                    canDelete = 1;
                }
                if (showDeleted) {
                    canDelete = 0;
                }

                // Totals are keyed by currency id; with a converted-currency view every row shares
                // key 0.
                Map<Integer, CurrencyTotals> currencyTotals = new HashMap<>();

                // counter counts the rows on this page only, so the record totals below reflect
                // the paged result, not every matching record.
                while (rsChargeSales.next()) {
                    counter++;
                    int colorprint = 0;
                    // A row gets a batch delete link only when deleting is allowed and the row's
                    // Editable column is 1.
                    if (canDelete == 1) {
                        if (rsChargeSales.getInt("Editable") == 1) {
                            colorprint = 1;
                        }
                    }

                    // Defaults are currency 0 and rate 1. With price access and currency option 1,
                    // each row's ToGCRate converts prices and every row keeps currency 0. With any
                    // other option, the rate stays 1 and the row's own Currency is used. For
                    // example, rows in currencies 2 and 5 with option 0 give two totals entries,
                    // while option 1 gives one entry at key 0.
                    int currencyID2 = 0;
                    float exchangerate = 1;

                    if (ispriceEditable == 1) {
                        switch (currency) {
                            case 1: {
                                exchangerate = rsChargeSales.getRoundedFloat("ToGCRate");
                                break;
                            }
                            default: {
                                currencyID2 = rsChargeSales.getInt("Currency");
                                break;
                            }
                        }

                        // Gets or creates the totals entry for this row's currency, so each
                        // currency gets one CurrencyTotals object.
                        CurrencyTotals totalsForCurrency = currencyTotals.get(currencyID2);

                        if (totalsForCurrency == null) {
                            totalsForCurrency = new CurrencyTotals(currencyID2);
                            currencyTotals.put(currencyID2, totalsForCurrency);
                        }
                        // Slot 1 sums the quantity and slot 2 sums the converted amount. For
                        // example, Qty 3, SellingPrice 10 and rate 1.5 add 3 to slot 1 and 45 to
                        // slot 2.
                        totalsForCurrency.addAmount(1, rsChargeSales.getRoundedDouble("Qty"));
                        totalsForCurrency.addAmount(2, (rsChargeSales.getRoundedDouble("SellingPrice") * rsChargeSales.getRoundedDouble("Qty") * exchangerate));

                    }

                    // One table row per record. The BatchID cell may carry the delete link, the
                    // batch reference links to the printer page, and the customer name links to
                    // the customer details page. Date Registered joins DateRegistered and
                    // DateRegistered_ into one date-time, while Date Returned formats
                    // DatePurchased with DateRegistered_ as the time part.
                    if (rpMode == 1) {
                        AppHelper.appendString(sb, "<tr>"
                                + "<td>" + rsChargeSales.getString("BatchID")
                                + ((colorprint == 1) ? "<a   href=\"StockIntakeReturnInwardDelBatch?BatchID=" + rsChargeSales.getString("BatchID")
                                        + "\"   title=\"" + AppHelper.translate(settings, "Delete  Batch " + settings.getCustomerLabel() + " Returned-Inwards with") + " BatchID:" + rsChargeSales.getString("BatchID")
                                        + "\">"
                                        + "                   <i class=\"taskicon red fa fa-times \"  />"
                                        + "</a>" : "")
                                + "\t</td>"
                                + "<td><a  href=\"StockIntakeReturnInwardPrinter.jsp?_durl=1&BatchID=" + rsChargeSales.getString("BatchID")
                                + "\" title=\"" + settings.getCustomerLabel() + " Returned-Inwards - " + AppHelper.escapeXml(rsChargeSales.getString("BatchRefNo")) + "\" >"
                                + AppHelper.escapeXml(rsChargeSales.getString("BatchRefNo")) + "</a></td>"
                                + "<td>" + rsChargeSales.getString("ID") + "</td>"
                                + "<td>" + AppHelper.formatDateTimeWithOffset(settings.timeZoneOffset, settings.getDateFormat(), (rsChargeSales.getString("DateRegistered") + " " + rsChargeSales.getString("DateRegistered_"))) + "</td>"
                                + "\t\t<td>" + AppHelper.formatDateWithOffset(settings.timeZoneOffset, settings.getDateFormat(), rsChargeSales.getString("DatePurchased"), rsChargeSales.getString("DateRegistered_")) + "</td>"
                                + "<td>" + rsChargeSales.getString("StockID") + "</td>"
                                + "<td><a  href=\"Cust_Details.jsp?_durl=1&ID=" + rsChargeSales.getString("CustomerID")
                                + "\" title=\"" + settings.getCustomerLabel() + " Details with ID:" + rsChargeSales.getString("CustomerID") + "\">"
                                + ""
                                + AppHelper.escapeXml(rsChargeSales.getString("CustomerNameMerged")) + ""
                                + "</a>"
                                + "</td>"
                                + "<td>"
                                + AppHelper.escapeXml(rsChargeSales.getString("Product"))
                                + "</td>"
                                + "<td>"
                                + AppHelper.formatQuantityUnit(rsChargeSales.getRoundedDouble("Qty"), rsChargeSales.getString("Measure"))
                                + "</td>"
                                + ((ispriceEditable == 1) ? "<td>" + AppHelper.formatAmountWithCurrency(
                                        (rsChargeSales.getRoundedDouble("SellingPrice") * exchangerate), settings.getCurrencyHtmlEntityAt(currencyID2)) + "</td>"
                                        + "<td>" + AppHelper.formatAmountWithCurrency((rsChargeSales.getRoundedDouble("SellingPrice") * rsChargeSales.getRoundedDouble("Qty") * exchangerate), settings.getCurrencyHtmlEntityAt(currencyID2)) + "</td>" : "")
                                + "<td>" + AppHelper.escapeXml(rsChargeSales.getString("WareHouse")) + "</td>"
                                + ((settings.getMultiOfficeLocation() == 1) ? "<td>" + AppHelper.escapeXml(rsChargeSales.getString("OfficeLocation")) + "</td>" : "")
                                + "<td>" + rsChargeSales.getString("UserID") + " : " + AppHelper.escapeXml(settings.getUserFirstName(rsChargeSales.getInt("UserID"))) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rsChargeSales.getString("Notes")) + "</td>"
                                + "</tr>");
                    }

                    // One self-closing Result element per row, with SN taken from the running
                    // counter. Free-text attributes pass through escapeXml, and the price
                    // attributes are formatted to two decimals after multiplying by the exchange
                    // rate.
                    if (rpMode == 2) {
                        AppHelper.appendString(sb, "<Result SN=\"" + counter + "\" "
                                + "ID=\"" + rsChargeSales.getString("ID") + "\" "
                                + "DateReturned=\"" + AppHelper.formatDateWithOffset(settings.timeZoneOffset, settings.getDateFormat(), rsChargeSales.getString("DatePurchased"), rsChargeSales.getString("DateRegistered_")) + "\" "
                                + "StockID=\"" + rsChargeSales.getString("StockID") + "\" "
                                + "CustomerID=\"" + rsChargeSales.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + AppHelper.escapeXml(rsChargeSales.getString("CustomerNameMerged")) + "\" "
                                + "Product=\"" + AppHelper.escapeXml(rsChargeSales.getString("Product")) + "\" "
                                + "Measure=\" " + rsChargeSales.getString("Measure") + "\" "
                                + "ProductID=\"" + rsChargeSales.getString("ProductID") + "\" "
                                + "Qty=\"" + AppHelper.formatDecimal(rsChargeSales.getRoundedDouble("Qty"), 2) + "\" "
                                + "Notes=\"" + AppHelper.escapeXml(rsChargeSales.getString("Notes")) + "\" "
                                + "BatchRefNo=\"" + AppHelper.escapeXml(rsChargeSales.getString("BatchRefNo")) + "\" "
                                + "WareHouse=\"" + AppHelper.escapeXml(rsChargeSales.getString("WareHouse")) + "\" "
                                + "OfficeLocation=\"" + AppHelper.escapeXml(rsChargeSales.getString("OfficeLocation")) + "\" "
                                + "DateRegistered=\"" + AppHelper.formatDateTimeWithOffset(settings.timeZoneOffset, settings.getDateFormat(), (rsChargeSales.getString("DateRegistered") + " " + rsChargeSales.getString("DateRegistered_"))) + "\" "
                                + "UserID=\"" + rsChargeSales.getString("UserID") + "\" "
                                + "UserStaffName=\"" + AppHelper.escapeXml(settings.getUserFirstName(rsChargeSales.getInt("UserID"))) + "\" "
                                + ((ispriceEditable == 1) ? "UnitCostPrice=\"" + AppHelper.formatDecimal((rsChargeSales.getRoundedDouble("UnitCostPrice") * exchangerate), 2) + "\" "
                                        + "SellingPrice=\"" + AppHelper.formatDecimal((rsChargeSales.getRoundedDouble("SellingPrice") * exchangerate), 2) + "\" "
                                        + "Amount=\"" + AppHelper.formatDecimal((rsChargeSales.getRoundedDouble("SellingPrice") * rsChargeSales.getRoundedDouble("Qty") * exchangerate), 2) + "\" "
                                        + "Currency=\"" + settings.getCurrencyHtmlEntityAt(currencyID2) + "\" " : "")
                                + "/>");
                    }

                    // counter is already incremented, so only the first record (counter 1) has no
                    // leading comma; every later record is separated from the one before it.
                    if (rpMode == 3) {
                        AppHelper.appendString(sb, ((counter == 1) ? "" : ",")
                                + "{"
                                + "\"SN\":\"" + counter + "\" "
                                + ",\"ID\":\"" + rsChargeSales.getString("ID") + "\" "
                                + ",\"DateReturned\":\"" + AppHelper.formatDateWithOffset(settings.timeZoneOffset, settings.getDateFormat(), rsChargeSales.getString("DatePurchased"), rsChargeSales.getString("DateRegistered_")) + "\" "
                                + ",\"StockID\":\"" + rsChargeSales.getString("StockID") + "\" "
                                + ",\"CustomerID\":\"" + rsChargeSales.getString("CustomerID") + "\" "
                                + ",\"CustomerName\":\"" + AppHelper.escapeJsString(rsChargeSales.getString("CustomerNameMerged")) + "\" "
                                + ",\"Product\":\"" + AppHelper.escapeJsString(rsChargeSales.getString("Product")) + "\" "
                                + ",\"Measure\":\" " + rsChargeSales.getString("Measure") + "\" "
                                + ",\"ProductID\":\"" + rsChargeSales.getString("ProductID") + "\" "
                                + ",\"Qty\":\"" + AppHelper.formatDecimal(rsChargeSales.getRoundedDouble("Qty"), 2) + "\" "
                                + ",\"Notes\":\"" + AppHelper.escapeJsString(rsChargeSales.getString("Notes")) + "\" "
                                + ",\"BatchRefNo\":\"" + AppHelper.escapeJsString(rsChargeSales.getString("BatchRefNo")) + "\" "
                                + ",\"WareHouse\":\"" + AppHelper.escapeJsString(rsChargeSales.getString("WareHouse")) + "\" "
                                + ",\"OfficeLocation\":\"" + AppHelper.escapeJsString(rsChargeSales.getString("OfficeLocation")) + "\" "
                                + ",\"DateRegistered\":\"" + AppHelper.formatDateTimeWithOffset(settings.timeZoneOffset, settings.getDateFormat(), (rsChargeSales.getString("DateRegistered") + " " + rsChargeSales.getString("DateRegistered_"))) + "\" "
                                + ",\"UserID\":\"" + rsChargeSales.getString("UserID") + "\" "
                                + ",\"UserStaffName\":\"" + AppHelper.escapeJsString(settings.getUserFirstName(rsChargeSales.getInt("UserID"))) + "\" "
                                + ((ispriceEditable == 1) ? ",\"UnitCostPrice\":\"" + AppHelper.formatDecimal((rsChargeSales.getRoundedDouble("UnitCostPrice") * exchangerate), 2) + "\" "
                                        + ",\"SellingPrice\":\"" + AppHelper.formatDecimal((rsChargeSales.getRoundedDouble("SellingPrice") * exchangerate), 2) + "\" "
                                        + ",\"Amount\":\"" + AppHelper.formatDecimal((rsChargeSales.getRoundedDouble("SellingPrice") * rsChargeSales.getRoundedDouble("Qty") * exchangerate), 2) + "\" "
                                        + ",\"Currency\":\"" + settings.getCurrencyHtmlEntityAt(currencyID2) + "\" " : "")
                                + "");
                        // Closes the record object opened at the start of this row's string.
                        AppHelper.appendString(sb, "}");
                    }
                    // Text columns go through csvField, while the price values are written as raw
                    // double products without the two-decimal formatting used in XML and JSON.
                    if (rpMode == 8) {
                        AppHelper.appendString(sb, "" + rsChargeSales.getString("ID") + ""
                                + "," + AppHelper.formatDateWithOffset(settings.timeZoneOffset, settings.getDateFormat(), rsChargeSales.getString("DatePurchased"), rsChargeSales.getString("DateRegistered_")) + ""
                                + "," + rsChargeSales.getString("StockID") + ""
                                + "," + rsChargeSales.getString("CustomerID") + ""
                                + "," + AppHelper.csvField(rsChargeSales.getString("CustomerNameMerged")) + ""
                                + "," + AppHelper.csvField(rsChargeSales.getString("Product")) + ""
                                + "," + rsChargeSales.getString("Measure") + ""
                                + "," + rsChargeSales.getString("ProductID") + ""
                                + "," + rsChargeSales.getRoundedDouble("Qty") + ""
                                + "," + AppHelper.csvField(rsChargeSales.getString("Notes")) + ""
                                + "," + AppHelper.csvField(rsChargeSales.getString("BatchRefNo")) + ""
                                + "," + AppHelper.csvField(rsChargeSales.getString("WareHouse")) + ""
                                + "," + AppHelper.csvField(rsChargeSales.getString("OfficeLocation")) + ""
                                + "," + AppHelper.formatDateTimeWithOffset(settings.timeZoneOffset, settings.getDateFormat(), (rsChargeSales.getString("DateRegistered") + " " + rsChargeSales.getString("DateRegistered_"))) + ""
                                + "," + rsChargeSales.getString("UserID") + ""
                                + "," + AppHelper.csvField(settings.getUserFirstName(rsChargeSales.getInt("UserID"))) + ""
                                + ((ispriceEditable == 1) ? "," + (rsChargeSales.getRoundedDouble("UnitCostPrice") * exchangerate) + ""
                                + "," + (rsChargeSales.getRoundedDouble("SellingPrice") * exchangerate) + ""
                                + "," + (rsChargeSales.getRoundedDouble("SellingPrice") * rsChargeSales.getRoundedDouble("Qty") * exchangerate) + ""
                                + "," + settings.getCurrencyHtmlEntityAt(currencyID2) + "" : "")
                                + "");
                        AppHelper.appendString(sb, "\n");
                    }

                }
                rsChargeSales.refreshRows();

                // Closes the table, then adds the page selector and a record total that uses this
                // page's counter.
                if (rpMode == 1) {
                    //display the page nav here
                    AppHelper.appendString(sb, "</tbody></table></div>");
                    AppHelper.appendString(sb, AppHelper.pageSelectDefault(settings, db, info, lastQuery));
                    AppHelper.appendString(sb, AppHelper.pagerTotalsHtml(settings, info, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatMoney(counter)));
                }
                // The XML record total is written as a Totals element with an empty Currency
                // attribute.
                if (rpMode == 2) {
                    AppHelper.appendString(sb, "<Totals Currency=\"" + "" + "\" Name=\"" + "Total Return Inwards" + "\" Value=\"" + AppHelper.formatMoney(counter) + "\"/>");
                }
                // Closes the records array and adds recordcount; the currency totals below are
                // added as further properties of the same root object.
                if (rpMode == 3) {
                    AppHelper.appendString(sb, "],\"recordcount\":\"" + counter + "\" ");
                }
                // The CSV record count and page navigation are added only when not in headless
                // mode; the same check guards the CSV currency totals.
                if (rpMode == 8 && (settings.headlessMode == false)) {
                    AppHelper.appendString(sb, "\nRecordCount:," + counter + "\n");
                    AppHelper.appendString(sb, AppHelper.buildPageNavCsv(settings, db, info, lastQuery));
                }

                // One block of Sum (Qty) and Sum (Amount) lines per currency entry, in HashMap
                // iteration order, which does not follow currency id.
                if (ispriceEditable == 1) {
                    currencyTotals.forEach((currencyKey, entry) -> {
                        if (rpMode == 1) {
                            AppHelper.appendString(sb, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum (Qty)"), AppHelper.formatMoney(entry.getTotal(1))));
                            AppHelper.appendString(sb, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum (Amount)"), AppHelper.formatAmountWithCurrency(entry.getTotal(2), settings.getCurrencyHtmlEntityAt(entry.getCurrencyId()))));
                        }
                        if (rpMode == 2) {
                            AppHelper.appendString(sb, "<Totals    Name=\"Sum (Qty)\" Value=\"" + AppHelper.formatDecimal(entry.getTotal(1), 2) + "\" />"
                                    + "<Totals    Name=\"Sum (Amount)\" "
                                    + " Currency=\"" + settings.getCurrencyHtmlEntityAt(entry.getCurrencyId()) + " \""
                                    + " Value=\"" + AppHelper.formatDecimal(entry.getTotal(2), 2) + "\"/> "
                                    + "");
                        }
                        if (rpMode == 3) {
                            // JSON property names carry the currency id, for example Sum_Qty_2 and
                            // Sum_Amount_2, so several currencies do not overwrite one another.
                            AppHelper.appendString(sb, ",\"Sum_Qty_" + entry.getCurrencyId() + "\":\"" + AppHelper.formatDecimal(entry.getTotal(1), 2) + "\" "
                                    + ",\"Sum_Amount_" + entry.getCurrencyId() + "\":\"" + AppHelper.formatAmountWithCurrency(entry.getTotal(2), settings.getCurrencyHtmlEntityAt(entry.getCurrencyId())) + "\" ");
                        }
                        if (rpMode == 8 && (settings.headlessMode == false)) {
                            // Each CSV total is its own line, with a label, a comma, and the value
                            // in quotes.
                            AppHelper.appendString(sb, "Sum_Qty_" + entry.getCurrencyId() + ":,\"" + AppHelper.formatDecimal(entry.getTotal(1), 2) + "\"" + "\n"
                                    + "Sum_Amount_" + entry.getCurrencyId() + ":,\"" + AppHelper.formatAmountWithCurrency(entry.getTotal(2), settings.getCurrencyHtmlEntityAt(entry.getCurrencyId())) + "\"" + "\n");
                        }
                        // Resets the entry once its totals have been written.
                        entry.reset();
                        entry = null;
                    });
                    
                    currencyTotals.clear();
                    currencyTotals = null;
                }

                // Closes the XML root opened before the loop, after the record and currency
                // totals.
                if (rpMode == 2) {
                    AppHelper.appendString(sb, "</data>");
                }

                // Closes the JSON root object, after the recordcount and any Sum_ properties.
                if (rpMode == 3) {
                    AppHelper.appendString(sb, "}");
                }

                break;
            // These modes leave sb empty; writeOutput below is still called with them.
            case 4:
            case 5:
                break;
            // Any other rpMode, including none, builds the filter form whose field names match the
            // request parameters read in the report branch.
            default:

                // The form start is given an autosubmit flag of "1" when the request carried a
                // non-blank autosubmit value, and a form id derived from the script name.
                AppHelper.appendFormStart(sb, settings, scriptName, new String[]{"autosubmit", AppHelper.isNotBlank(AppHelper.getRequestValue(request, "autosubmit")) ? "1" : "", "id", scriptName + "Stockintakeviewform"});
                AppHelper.appendHiddenFields(request, sb, settings);

                // The radio values are the column names sent back as DateObject; DateRegistered is
                // checked by default.
                AppHelper.appendCategoryPickerWithValue(sb, settings, AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "parameter") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  checked    />"
                        + "Date Registered &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DatePurchased\"  />"
                        + "Date Returned \n");

                // Each field is pre-filled with the matching request value when one exists, so a
                // reshown form keeps the filters already entered.
                AppHelper.appendCurrencySelector(sb, settings, AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency"))
                        ? AppHelper.getRequestText(request, "Currency") : "");

                AppHelper.appendLocationSelector(sb, settings, AppHelper.isNotNullString(AppHelper.getRequestValue(request, "LocationID"))
                        ? AppHelper.getRequestText(request, "LocationID") : "", "135,138");
                AppHelper.appendTextInput(sb, settings, "ID", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getRequestText(request, "ID") : "", AppHelper.translate(settings, "Return Inwards") + "-ID");

                AppHelper.appendTextInput(sb, settings, "StockID", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "StockID")) ? AppHelper.getRequestText(request, "StockID") : "", AppHelper.translate(settings, "Stock") + "-ID");
                AppHelper.appendTextInput(sb, settings, "BatchRefNo", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "BatchRefNo")) ? AppHelper.getRequestText(request, "BatchRefNo") : "", AppHelper.translate(settings, "Batch/Ref-No"));
                AppHelper.appendTextInput(sb, settings, "Notes", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Notes")) ? AppHelper.getRequestText(request, "Notes") : "", settings.getItemNotesLabel());

                AppHelper.appendPicker(sb, settings, "customerpicker", "CustomerID", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CustomerID")) ? AppHelper.getRequestText(request, "CustomerID") : "", AppHelper.translate(settings, settings.getCustomerLabel()) + "-ID", new String[0]);
                AppHelper.appendPicker(sb, settings, "warehousepicker", "WareHouseID", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "WareHouseID")) ? AppHelper.getRequestText(request, "WareHouseID") : "", AppHelper.translate(settings, settings.getWareHouseLabel()), new String[0]);

                AppHelper.appendPicker(sb, settings, "productpicker", "ProductID", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ProductID")) ? AppHelper.getRequestText(request, "ProductID") : "", AppHelper.translate(settings, settings.getProductLabel()), new String[0]);

                // ShowDeleted 0 lists current records and 1 lists deleted ones, matching the check
                // on ShowDeleted == 1 in the report branch.
                AppHelper.appendCategoryPickerWithValue(sb, settings, AppHelper.translate(settings, "Records to show"),
                        "<select class=\"form-control\" name=\"ShowDeleted\">"
                        + "<option value=\"0\"  selected >" + AppHelper.translate(settings, "Actual Records") + "</option>"
                        + "<option value=\"1\"  >" + AppHelper.translate(settings, "Deleted Records") + "</option>"
                        + "</select>");

                AppHelper.appendActionButtons(sb, settings, scriptName, 4);
        }

        // Every branch reaches this single output call with the same translated title, and rpMode
        // is passed along with the built body.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View") + " " + settings.getCustomerLabel()
                + "'s " + AppHelper.translate(settings, "Returned Inwards"), sb, rpMode);
    }

    // Returns a fixed descriptive string for the servlet container.
    @Override
    public String getServletInfo() {
        return "Whou_View";
    }

}
