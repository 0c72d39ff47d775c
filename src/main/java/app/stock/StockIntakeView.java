/*
 * Builds the stock intake listing for one request, either as a search form or as the matching
 * intake rows in one of four output formats. The rpMode parameter picks the branch. Modes 1, 2, 3
 * and 8 read the filter parameters into a map, ask DefaultReport for the SQL and run it once. They
 * then stream each row as HTML table cells, XML elements, JSON objects or CSV lines into one
 * StringBuilder, keeping quantity and amount sums per currency key along the way. Any other mode
 * writes a search form whose fields post back the same parameter names, and every branch hands the
 * builder to AppHelper.writeOutput at the end.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.error.IntCounter;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Servlet mapped to both the plain path and the .jsp path, so links written as StockIntakeView.jsp
 * reach the same code; BaseServlet calls renderPage with a database connector and session settings
 * already prepared.
 */
@WebServlet(name = "StockIntakeView", urlPatterns = { "/StockIntakeView", "/StockIntakeView.jsp" })
        public class StockIntakeView extends BaseServlet {

    // Runs the whole request: session and module checks first, then one switch on rpMode that
    // fills sBuilder, then a single writeOutput call with that builder and the mode. The branches
    // themselves only append text; none writes to the response directly.
    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, DbConnector dbconnector, SessionSettings st) {

        // Most of these locals are assigned only inside the report branch. There the filter
        // strings are set to empty text when their parameter is absent, so the map-building step
        // below works on text rather than null.
        String scriptname = null;
        String strFliterSD = null;
        String strFliterED = null;
        String strFliterLID = null;
        String ID = null;
        String Product = null;
        String ProductID = null;
        String WareHouse = null;
        String WareHouseID = null;
        String Currenc = null;
        String Notes = null;
        String UserID = null;
        String StockID = null;
        Object objSQL = null;
        String strSQL = null;
        int RecPos = 0;
        String SupplierID = null;
        String BatchRefNo = null;
        String CurrencyFilter = null;
        int bUseShowDeleted = 0;
        String LastDateField = null;
        String Keywords = null;
        int LastUpdateDate = 0;

        // Both checks run before any parameter is read or any query is built, so whatever they do
        // with a refused request happens ahead of the report work.
        AppHelper.checkSession(request, response, st, dbconnector);
        AppHelper.checkModuleAccess(request, st, dbconnector, "93", true);

        StringBuilder sBuilder = new StringBuilder();

        //get type of offering with us

        String usageType = "Supplied";
        // The session's product type code chooses the wording for the purchase date. 1 gives
        // "Produced", 2 gives "Supplied/Produced", and any other code keeps "Supplied". The word
        // appears in the HTML column header and beside the date radio button on the search form.
        int productTypeCode = st.getProductTypeCode();
        if (productTypeCode == 1) {
            usageType = "Produced";
        }

        if (productTypeCode == 2)
            usageType = "Supplied/Produced";

        // ********* CONTENT AREA
        scriptname = AppHelper.getScriptName(request);

        String datefieldname = "";

        // ******************************************** DATA LIST
        int Rpmode = AppHelper.getIntParam(request, "rpMode");
        // rpMode selects the output: 1 is an HTML table, 2 XML, 3 JSON and 8 CSV. Modes 4 and 5
        // add nothing, and any other value shows the search form.
        switch (Rpmode) {
            case 1:
            case 2:
            case 3:
            case 8:

                // Date range and location filter are read through helpers that also receive the
                // session. The currency option read here is used only inside the row loop, where
                // option 1 switches amounts to the converted rate.
                strFliterSD = AppHelper.startDate(request, st);
                strFliterED = AppHelper.stopDate(request, st);
                strFliterLID = AppHelper.locationFilter(request, st, dbconnector);
                int lCurrencyTypeOption = AppHelper.getCurrencyOption(request);

                CurrencyFilter = "";
                // The date column defaults to DateRegistered and is replaced by the DateObject
                // parameter when that has text. The search form offers DateRegistered and
                // DatePurchased as the values.
                LastDateField = "DateRegistered";
                Keywords = "";
                objSQL = null;

                bUseShowDeleted = AppHelper.getFlagParam(request, "ShowDeleted");

                if (AppHelper.hasText(AppHelper.getRawParam(request, "DateObject"))) {
                    LastDateField = AppHelper.getParamText(request, "DateObject");
                }
                // A DateObject of "-1" clears both dates, so neither startDate nor stopDate is put
                // into the parameter map below; DateObject itself is still passed as "-1".
                if (LastDateField.equalsIgnoreCase("-1")) {
                    strFliterSD = "";
                    strFliterED = "";
                }
                // Each optional filter follows the same pattern: hasValue on the raw parameter
                // decides, and an absent parameter becomes empty text. The map step below skips
                // every empty one, so only filters that were filled reach the query builder.
                if (AppHelper.hasValue(AppHelper.getRawParam(request, "ID"))) {
                    ID = AppHelper.getParamText(request, "ID");

                } else {
                    ID = "";
                }

                if (AppHelper.hasValue(AppHelper.getRawParam(request, "StockID"))) {
                    StockID = AppHelper.getParamText(request, "StockID");

                } else {
                    StockID = "";
                }

                if (AppHelper.hasValue(AppHelper.getRawParam(request, "SupplierID"))) {
                    SupplierID = AppHelper.getParamText(request, "SupplierID");

                } else {
                    SupplierID = "";
                }
                if (AppHelper.hasValue(AppHelper.getRawParam(request, "Product"))) {
                    Product = AppHelper.getParamText(request, "Product");
                } else {
                    Product = "";
                }
                if (AppHelper.hasValue(AppHelper.getRawParam(request, "ProductID"))) {
                    ProductID = AppHelper.getParamText(request, "ProductID");


                } else {
                    ProductID = "";
                }

                if (AppHelper.hasValue(AppHelper.getRawParam(request, "WareHouse"))) {
                    WareHouse = AppHelper.getParamText(request, "WareHouse");
                } else {
                    WareHouse = "";
                }
                if (AppHelper.hasValue(AppHelper.getRawParam(request, "WareHouseID"))) {
                    WareHouseID = AppHelper.getParamText(request, "WareHouseID");
                } else {
                    WareHouseID = "";
                }

                if (AppHelper.hasValue(AppHelper.getRawParam(request, "Currency"))) {
                    Currenc = AppHelper.getParamText(request, "Currency");
                } else {
                    Currenc = "";
                }
                if (AppHelper.hasValue(AppHelper.getRawParam(request, "Notes"))) {
                    Notes = AppHelper.getParamText(request, "Notes");
                } else {
                    Notes = "";
                }


                if (AppHelper.hasValue(AppHelper.getRawParam(request, "BatchRefNo"))) {
                    BatchRefNo = AppHelper.getParamText(request, "BatchRefNo");
                } else {
                    BatchRefNo = "";
                }

                if (AppHelper.hasValue(AppHelper.getRawParam(request, "UserID"))) {
                    UserID = AppHelper.getParamText(request, "UserID");
                } else {
                    UserID = "";
                }


                // This map carries the filters to DefaultReport.stockIntakeSql. A key is added
                // only when its value has text, except WareHouseEnabled and orderby, which are set
                // on every report request.
                HashMap param = new HashMap();
                if (AppHelper.hasText(ID)) {
                    param.put("ID", ID);

                }


                if (AppHelper.hasText(StockID)) {
                    param.put("StockID", StockID);

                }
                if (AppHelper.hasText(SupplierID)) {
                    param.put("SupplierID", SupplierID);

                }
                // A location filter containing a comma is treated as a list and stored under
                // LocationIDs; a single value goes under LocationID. For example "4,9" becomes
                // LocationIDs=4,9 while "4" becomes LocationID=4.
                if (AppHelper.hasText(strFliterLID)) {
                    if (strFliterLID.contains(",")) {
                        param.put("LocationIDs", strFliterLID);
                    } else {
                        param.put("LocationID", strFliterLID);
                    }

                }
                // users limited to certain locations only see those
                if (AppHelper.hasText(st.allowedLocations) && !(param.containsKey("LocationIDs") && AppHelper.allInCsv(strFliterLID, st.allowedLocations))) {
                    // When the session restricts locations, LocationIDs is set to the allowed list
                    // unless a requested list is present and passes allInCsv against it. A single
                    // LocationID request does not set LocationIDs, so in that case the allowed
                    // list is added next to it. With allowed "3,5" and a requested list that
                    // allInCsv rejects, the query gets LocationIDs=3,5.
                    param.put("LocationIDs", st.allowedLocations);
                }
                if (AppHelper.hasText(ProductID)) {
                    param.put("ProductID", ProductID);


                }
                if (AppHelper.hasText(Product)) {
                    param.put("Product", Product);


                }
                // warehouse search params; warehouse always enabled
                if (AppHelper.hasText(WareHouse)) {
                    param.put("WareHouse", WareHouse);
                }
                if (AppHelper.hasText(WareHouseID)) {
                    param.put("WareHouseID", WareHouseID);
                }
                // WareHouseEnabled is set to "1" on every report request, whatever warehouse
                // filters were given.
                param.put("WareHouseEnabled", "1");

                if (AppHelper.hasText(Notes)) {
                    param.put("Notes", Notes);
                }

                if (AppHelper.hasText(BatchRefNo)) {
                    param.put("BatchRefNo", BatchRefNo);

                }
                if (AppHelper.hasText(UserID)) {
                    param.put("UserID", UserID);

                }
                if (AppHelper.hasText(Currenc)) {
                    param.put("Currency", Currenc);


                }
                if (AppHelper.hasText(strFliterSD)) {
                    param.put("startDate", strFliterSD);
                }
                if (AppHelper.hasText(strFliterED)) {
                    param.put("stopDate", strFliterED);
                }
                if (AppHelper.hasText(LastDateField)) {
                    param.put("DateObject", LastDateField);
                }

                // The LastUpdate flag is passed on only when greater than zero, and then as its
                // decimal text; 1 becomes "1".
                LastUpdateDate = AppHelper.getFlagParam(request, "LastUpdate");

                if (LastUpdateDate > 0) {
                    param.put("LastUpdate", LastUpdateDate + "");

                }
                param.put("orderby", "1");

                // QueryInfo supplies the text placed right after SELECT and the limit clause
                // appended at the end. It is passed again to the paging helpers together with
                // strSQL, so the rows and the navigation come from the same query text.
                QueryInfo qi = AppHelper.buildQueryInfo(request, st);

                // The edit limit setting, read through getSettingOrZero, and the deleted-records
                // flag as a boolean are passed along with the filter map. The returned SQL must
                // begin with the select list, since "SELECT " and the prefix are put in front of
                // it here.
                strSQL = "SELECT " + qi.selectPrefix() + DefaultReport.stockIntakeSql(st.getSettingOrZero("StockIntakeEditLimit"), bUseShowDeleted == 1, param);

                // The limit clause goes after the generated SQL, and the query runs once; every
                // output mode below reads this one result set in a single pass.
                strSQL += " " + qi.limitClause;
                ResultSetWrapper rs = dbconnector.query(strSQL);
                RecPos = 0;

                // Price, amount and currency columns, and all per-currency totals, appear only
                // when access right 243 is granted; without it the loop never adds to
                // currencyGroup.
                int showCurrency = 0;
                if (st.isAccessAllowed(243) == true) {
                    showCurrency = 1;
                }

                // Mode 1 opens the table and writes its header row. The three money headers and
                // the office-location header are added under the same conditions as the matching
                // cells in the row loop, which keeps the header and cell counts equal; a change to
                // one condition must be made in both places.
                if (Rpmode == 1) {
                    // print header

                    AppHelper.appendText(sBuilder,
                            "<div  class=\"scrolldiv table-responsive\">" +
                                    "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >" +
                                    "<thead>" +
                                    "<tr>" +
                                    "<th class=\"notaggregateable\" st=\"1\">BID</th>" +
                                    "<th st=\"0\">" + AppHelper.translateText(st, "Batch/Ref") + "</th>" +
                                    "<th class=\"notaggregateable\" st=\"1\">SID</th>" +
                                    "<th  st=\"4\">" + AppHelper.translateText(st, "Date Registered") + "</th>" +
                                    "<th st=\"3\">" + AppHelper.translateText(st, "Date " + usageType) + "</th>" +
                                    "<th st=\"1\">" + AppHelper.translateText(st, "Stock") + " ID</th>" +
                                    "<th  st=\"0\">" + AppHelper.translateText(st, st.getSupplierLabel()) + "</th>" +
                                    "<th st=\"0\">" + AppHelper.translateText(st, st.getProductLabel()) + "</th>" +
                                    "<th class=\"aggregateable\" st=\"2\" >" + AppHelper.translateText(st, "Qty") + "</th>" +
                                    ((showCurrency == 1) ?
                                            ("<th st=\"2\">" + AppHelper.translateText(st, "Other Cost") + "</th>" +
                                                    "<th st=\"2\">" + AppHelper.translateText(st, "Unit Price") + "</th>" +
                                                    "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translateText(st, "Amount") + "</th>") :
                                            "") +
                                    "<th  st=\"0\">" + AppHelper.translateText(st, st.getWareHouseLabel()) + "</th>" +
                                    ((st.getMultiOfficeLocation() == 1) ? "<th st=\"0\">" + AppHelper.translateText(st, st.getOfficeLocationLabel()) + "</th>" : "") +
                                    "<th st=\"5\">" + AppHelper.translateText(st, "Reg By") + "</th>" +
                                    "<th st=\"0\">" + st.getItemNotesLabel() + "</th>" +
                                    "</tr>" +
                                    "</thead>" +
                                    "<tbody>");

                }


                // XML output opens a data element followed by page navigation built from the same
                // query. The element is closed only at the very end, after the totals.
                if (Rpmode == 2) {
                    AppHelper.appendText(sBuilder, "<data>" + AppHelper.buildPageNavXml(st, dbconnector, qi, strSQL));

                }

                if (Rpmode == 3) {
                    // JSON output starts an object with status "1" and the navigation fields, then
                    // opens the records array. The row loop adds objects, the record count closes
                    // the array, and the final brace comes after the currency sums.
                    AppHelper.appendText(sBuilder, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(st, dbconnector, qi, strSQL) + ",\"records\":[");

                }

                // The CSV header names one column per value written in the row loop, in the same
                // order. The four currency columns are appended only when amounts are shown,
                // matching the row code.
                if (Rpmode == 8) {
                    AppHelper.appendText(sBuilder, "ID,isProduction,DatePurchased,BatchID,StockID,SupplierID,Supplier,Product,Measure,ProductID,Qty,Notes,BatchRefNo,WareHouse" +
                            ",OfficeLocation,DateRegistered,UserID,UserStaffName" +
                            ((showCurrency == 1) ? ",OtherCost,UnitCostPrice,Amount,Currency" : "") +
                            "" + "");
                    AppHelper.appendText(sBuilder, "\n");
                }
                // Edit and delete links need access right 184 and are turned off when deleted
                // records are listed. A row also needs its Editable column to be 1, and the link
                // HTML is written only when the AccrualAccounting setting is 0.
                int editableRow = 0;
                int normalRowClass = 0;

                if (st.isAccessAllowed(184) == true) {
                    editableRow = 1;
                }

                if (bUseShowDeleted == 1) {
                    editableRow = 0;
                }
                // Totals are grouped by currency key. A group is created the first time its key is
                // met, so only currencies present in the result get totals.
                Map<Integer, CurrencyTotals> currencyGroup = new HashMap<>();
                while (rs.next()) {
                    RecPos++;


                    int blnEdit = 0;
                    // conv stays 1 unless currency option 1 applies, when it holds the row's
                    // ToGCRate. Every price, cost and amount in all four modes is multiplied by
                    // it.
                    float conv = 1;
                    if (editableRow == 1 && rs.getInt("Editable") == 1) {
                        blnEdit = 1;
                    }

                    // lCurrID stays 0 when amounts are hidden or converted. It selects both the
                    // totals group and the currency symbol written next to the amounts.
                    int lCurrID = 0;
                    if (showCurrency == 1) {
                        // Option 1 takes the conversion rate and leaves the key at 0, so all rows
                        // share one group. Any other option keeps conv at 1 and groups each row
                        // under its own Currency column.
                        switch (lCurrencyTypeOption) {
                            case 1:
                                // GC
                                conv = rs.getRoundedFloat("ToGCRate");
                                break;
                            // no conversion
                            default:
                                lCurrID = rs.getInt("Currency");
                        }

                        CurrencyTotals currencyTotals = currencyGroup.get(lCurrID);
                        if (currencyTotals == null) {
                            currencyTotals = new CurrencyTotals(lCurrID);
                            currencyGroup.put(lCurrID, currencyTotals);
                        }

                        // Slot 1 of a group sums raw quantities and slot 2 sums Qty times unit
                        // price times conv. A row with Qty 4, unit price 2.5 and conv 1 adds 4 to
                        // slot 1 and 10 to slot 2.
                        currencyTotals.add(1, rs.getRoundedDouble("Qty"));
                        currencyTotals.add(2, rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("Qty") * conv);

                    }


                    // formatQuantityRecorded receives the quantity, both measure columns and a
                    // counter started at 1. The counter's value after the call multiplies Other
                    // Cost and Unit Price in the HTML cells, while the Amount cell and the totals
                    // use Qty times unit price without it.
                    IntCounter typeArray = new IntCounter(1);
                    String strRecQtyL = AppHelper.formatQuantityRecorded(rs.getRoundedDouble("Qty"), rs.getString("Measure"), rs.getString("MeasureC"), typeArray);


                    // One table row per record, cells in header order. BatchRefNo, supplier name,
                    // product, warehouse, office, user name and notes pass through escapeHtml. The
                    // batch link opens the intake printer, the stock ID links to the stock card
                    // and the supplier name links to supplier details. The registration date is
                    // formatted from DateRegistered and DateRegistered_ joined by a space.
                    if (Rpmode == 1) {
                        AppHelper.appendText(sBuilder, "<tr><td>" +

                                rs.getString("BatchID") +
                                "\t</td>" +
                                "<td>" +
                                "<a href=\"StockIntakePrinter.jsp?_durl=1&BatchID=" + rs.getString("BatchID") + "\" title=\"" +
                                ((rs.getInt("isProduction") == 1) ? "Production-Intakes" : ("Stock-" + st.getIntakeLabel() + "")) +
                                " - " + escapeHtml(rs.getString("BatchRefNo")) + "\" >" +
                                "" +
                                escapeHtml(rs.getString("BatchRefNo")) +
                                "</a></td>" +
                                "<td>" +
                                rs.getString("ID") +
                                ((blnEdit == 1 && st.getSettingInt("AccrualAccounting") == 0) ? "                   <a href=\"StockIntakeEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"Edit  Stock" + st.getIntakeLabel() + ": ID=" + rs.getString("ID") + "\">" +
                                        "                   <i class=\"taskicon fa fa-pencil\"/>" +
                                        "                   </a>" +
                                        "<a   href=\"StockIntakeDel?ID=" + rs.getString("ID") + "\"   title=\"" + AppHelper.translateText(st,
                                        "Delete  Stock " + st.getIntakeLabel() + " with") + " ID:" + rs.getString("ID") + "\">" +
                                        "                   <i class=\"taskicon red fa fa-times \"  />" +
                                        "</a>" : "") +
                                "\t</td>" +
                                "<td>" +

                                AppHelper.formatRegisteredDate(st.timeZoneOffset, st.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) +
                                "</td>" +
                                "\t\t<td>" +
                                AppHelper.formatPurchaseDate(st.timeZoneOffset, st.getDateFormat(), rs.getString("DatePurchased"), rs.getString("DateRegistered_")) +
                                "</td>" +
                                "<td>" +
                                "<a href=\"StockCard.jsp?_durl=1&ID=" + rs.getString("StockID") + "\" title=\"" + AppHelper.translateText(st, "View Stock Card/History") + "\">" +
                                "" +
                                rs.getString("StockID") +
                                "                      </a>" +
                                "</td>" +
                                "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\" title=\"" + AppHelper.translateText(st,
                                st.getSupplierLabel()) + " " + AppHelper.translateText(st, "Details with") + " ID:" + rs.getString("SupplierID") + "\">" +

                                "" +
                                escapeHtml(rs.getString("SupplierName")) +
                                "" +

                                "</a>" +
                                "</td>" +
                                "<td>" +
                                escapeHtml(rs.getString("Product")) +
                                "</td>" +
                                "<td>" +
                                strRecQtyL +
                                "</td>" +
                                ((showCurrency == 1) ? "<td>" +
                                        AppHelper.formatAmountWithCurrency(rs.getRoundedDouble("OtherCost") * conv * typeArray.getValue(), st.getCurrencyHtmlEntityAt(lCurrID)) +
                                        "</td>" +
                                        "<td>" +
                                        AppHelper.formatAmountWithCurrency(rs.getRoundedDouble("UnitCostPrice") * conv * typeArray.getValue(), st.getCurrencyHtmlEntityAt(lCurrID)) +
                                        "</td>" +
                                        "<td>" +
                                        AppHelper.formatAmountWithCurrency(rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("Qty") * conv, st.getCurrencyHtmlEntityAt(lCurrID)) +
                                        "</td>"
                                        : "") +
                                "<td>" +
                                escapeHtml(rs.getString("WareHouse")) +
                                "</td>" +
                                ((st.getMultiOfficeLocation() == 1) ? "<td>" + escapeHtml(rs.getString("OfficeLocation")) + "</td>" : "") +
                                "<td>" +
                                rs.getString("UserID") + " : " +
                                escapeHtml(st.getUserFirstName(rs.getInt("UserID"))) +
                                "</td>" +
                                "<td>" +
                                escapeHtml(rs.getString("Notes")) +
                                "</td>"
                                + "</tr>");
                    }//' Mode 1


                    // XML mode writes one self-closing Result element per row, with SN set to the
                    // running position that starts at 1. Supplier, product, notes, batch,
                    // warehouse, office and user name go through escapeXmlAttr. The money
                    // attributes use conv but not the counter scaling, and are formatted with
                    // formatAmountDigits at 2.
                    if (Rpmode == 2) {

                        //before using this ensure you prevent character that can break xml
                        AppHelper.appendText(sBuilder, "<Result SN=\"" + RecPos + "\" " +
                                "ID=\"" + rs.getString("ID") + "\" " +
                                "isProduction=\"" + rs.getInt("isProduction") + "" + "\" " +
                                "DatePurchased=\"" + AppHelper.formatPurchaseDate(st.timeZoneOffset, st.getDateFormat(), rs.getString("DatePurchased"), rs.getString("DateRegistered_")) + "\" " +
                                "BatchID=\"" + rs.getString("BatchID") + "\" " +
                                "StockID=\"" + rs.getString("StockID") + "\" " +
                                "SupplierID=\"" + rs.getString("SupplierID") + "\" " +
                                "Supplier=\"" + AppHelper.escapeXmlAttr(rs.getString("Supplier")) + "\" " +
                                "Product=\"" + AppHelper.escapeXmlAttr(rs.getString("Product")) + "\" " +
                                "Measure=\" " + rs.getString("Measure") + "\" " +
                                "ProductID=\"" + rs.getString("ProductID") + "\" " +
                                "Qty=\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("Qty"), 2) + "\" " +
                                "Notes=\"" + AppHelper.escapeXmlAttr(rs.getString("Notes")) + "\" " +
                                "BatchRefNo=\"" + AppHelper.escapeXmlAttr(rs.getString("BatchRefNo")) + "\" " +
                                "WareHouse=\"" + AppHelper.escapeXmlAttr(rs.getString("WareHouse")) + "\" " +
                                "OfficeLocation=\"" + AppHelper.escapeXmlAttr(rs.getString("OfficeLocation")) + "\" " +
                                "DateRegistered=\"" + AppHelper.formatRegisteredDate(st.timeZoneOffset, st.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "\" " +
                                "UserID=\"" + rs.getString("UserID") + "\" " +
                                "UserStaffName=\"" + AppHelper.escapeXmlAttr(st.getUserFirstName(rs.getInt("UserID"))) + "\" " +
                                ((showCurrency == 1) ? "OtherCost=\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("OtherCost") * conv, 2) + "\" " +
                                        "UnitCostPrice=\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("UnitCostPrice") * conv, 2) + "\" " +
                                        "Amount=\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("Qty") * conv, 2) + "\" " +
                                        "Currency=\"" + st.getCurrencyHtmlEntityAt(lCurrID) + "\" " : "")
                                + "/>");

                    }


                    // Mode 3 puts a comma before every object except the first, testing RecPos
                    // after it was incremented for this row, so objects are separated without a
                    // leading or trailing comma. The fields mirror the XML attributes, with
                    // escapeJsonString on the text values.
                    if (Rpmode == 3) {
                        //before using this ensure you prevent character that can break json string
                        AppHelper.appendText(sBuilder, (RecPos == 1 ? "" : ",") + "{" +
                                "\"SN\":\"" + RecPos + "\" " +
                                ",\"ID\":\"" + rs.getString("ID") + "\" " +
                                ",\"isProduction\":\"" + rs.getInt("isProduction") + "" + "\" " +
                                ",\"DatePurchased\":\"" + AppHelper.formatPurchaseDate(st.timeZoneOffset, st.getDateFormat(), rs.getString("DatePurchased"), rs.getString("DateRegistered_")) + "\" " +
                                ",\"BatchID\":\"" + rs.getString("BatchID") + "\" " +
                                ",\"StockID\":\"" + rs.getString("StockID") + "\" " +
                                ",\"SupplierID\":\"" + rs.getString("SupplierID") + "\" " +
                                ",\"Supplier\":\"" + AppHelper.escapeJsonString(rs.getString("Supplier")) + "\" " +
                                ",\"Product\":\"" + AppHelper.escapeJsonString(rs.getString("Product")) + "\" " +
                                ",\"Measure\":\" " + rs.getString("Measure") + "\" " +
                                ",\"ProductID\":\"" + rs.getString("ProductID") + "\" " +
                                ",\"Qty\":\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("Qty"), 2) + "\" " +
                                ",\"Notes\":\"" + AppHelper.escapeJsonString(rs.getString("Notes")) + "\" " +
                                ",\"BatchRefNo\":\"" + AppHelper.escapeJsonString(rs.getString("BatchRefNo")) + "\" " +
                                ",\"WareHouse\":\"" + AppHelper.escapeJsonString(rs.getString("WareHouse")) + "\" " +
                                ",\"OfficeLocation\":\"" + AppHelper.escapeJsonString(rs.getString("OfficeLocation")) + "\" " +
                                ",\"DateRegistered\":\"" + AppHelper.formatRegisteredDate(st.timeZoneOffset, st.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "\" " +
                                ",\"UserID\":\"" + rs.getString("UserID") + "\" " +
                                ",\"UserStaffName\":\"" + AppHelper.escapeJsonString(st.getUserFirstName(rs.getInt("UserID"))) + "\" " +
                                ((showCurrency == 1) ? ",\"OtherCost\":\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("OtherCost") * conv, 2) + "\" " +
                                        ",\"UnitCostPrice\":\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("UnitCostPrice") * conv, 2) + "\" " +
                                        ",\"Amount\":\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("Qty") * conv, 2) + "\" " +
                                        ",\"Currency\":\"" + st.getCurrencyHtmlEntityAt(lCurrID) + "\" " : ""));
                        // The closing brace is appended on its own so that it follows the optional
                        // currency fields.
                        AppHelper.appendText(sBuilder, "}");
                    }


                    // Mode 8 writes one CSV line per row in header order, ending with a newline.
                    // Text fields go through escapeCsvField, while Qty and the money values are
                    // written as plain doubles rather than through a formatter.
                    if (Rpmode == 8) {

                        //before using this ensure you prevent character that can break csv
                        AppHelper.appendText(sBuilder, "" +
                                rs.getString("ID") + "," +
                                rs.getInt("isProduction") + "" + "," +
                                AppHelper.formatPurchaseDate(st.timeZoneOffset, st.getDateFormat(), rs.getString("DatePurchased"), rs.getString("DateRegistered_")) + "," +
                                rs.getString("BatchID") + "," +
                                rs.getString("StockID") + "," +
                                rs.getString("SupplierID") + "," +
                                AppHelper.escapeCsvField(rs.getString("Supplier")) + "," +
                                AppHelper.escapeCsvField(rs.getString("Product")) + "," +
                                rs.getString("Measure") + "," +
                                rs.getString("ProductID") + "," +
                                rs.getRoundedDouble("Qty") + "," +
                                AppHelper.escapeCsvField(rs.getString("Notes")) + "," +
                                AppHelper.escapeCsvField(rs.getString("BatchRefNo")) + "," +
                                AppHelper.escapeCsvField(rs.getString("WareHouse")) + "," +
                                AppHelper.escapeCsvField(rs.getString("OfficeLocation")) + "," +
                                AppHelper.formatRegisteredDate(st.timeZoneOffset, st.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "," +
                                rs.getString("UserID") + "," +
                                AppHelper.escapeCsvField(st.getUserFirstName(rs.getInt("UserID"))) +
                                ((showCurrency == 1) ? "," + (rs.getRoundedDouble("OtherCost") * conv) + "," +
                                        (rs.getRoundedDouble("UnitCostPrice") * conv) + "," +
                                        (rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("Qty") * conv) + "," +
                                        st.getCurrencyHtmlEntityAt(lCurrID) : "") + ""
                        );

                        AppHelper.appendText(sBuilder, "\n");

                    }//End mode 8
                }//' While Recs

                rs.refreshRows();


                // After the rows, mode 1 closes the table, then adds the page selector and a Total
                // Records line. RecPos counts the rows read from this query, whose text includes
                // the limit clause.
                if (Rpmode == 1) {

                    AppHelper.appendText(sBuilder, "</tbody></table></div>");
                    AppHelper.appendText(sBuilder, AppHelper.pageSelectDefault(st, dbconnector, qi, strSQL));

                    AppHelper.appendText(sBuilder, AppHelper.pagerTotalsHtml(st, qi,
                            AppHelper.translateText(st, "Total") + " " + AppHelper.translateText(st, "Records"),
                            AppHelper.formatQuantity((double) RecPos)));
                }//' Mode 1


                if (Rpmode == 2) {

                    // XML mode reports the row count in a Totals element with an empty Currency
                    // attribute, ahead of any per-currency Totals elements.
                    AppHelper.appendText(sBuilder, "<Totals Currency=\"\" Name=\"Total Stock-" + st.getIntakeLabel() + "\" Value=\"" + AppHelper.formatQuantity((double) RecPos) + "\"/>");

                }


                //' Mode 3
                if (Rpmode == 3) {
                    // The records array is closed and the count added before the currency sums, so
                    // the Sum fields sit at the top level of the JSON object, keyed by currency,
                    // for example Sum_Qty_2.
                    AppHelper.appendText(sBuilder, "],\"recordcount\":\"" + RecPos + "\" ");

                }//' Mode 3
                //' Mode 8
                if (Rpmode == 8 && st.headlessMode == false) {
                    // The CSV record count and navigation are left out in headless mode. The same
                    // test guards the CSV currency sums, so a headless export holds only the
                    // header and data lines.
                    AppHelper.appendText(sBuilder, "\nRecordCount:," + RecPos + "\n");

                    AppHelper.appendText(sBuilder, AppHelper.buildPageNavCsv(st, dbconnector, qi, strSQL));

                }//' Mode 8

                if (showCurrency == 1) {
                    // Each currency group writes one quantity sum and one amount sum in the
                    // current mode's format. In XML and JSON these land inside the open data
                    // element or object, because the closing text is appended only after this
                    // loop. Iteration follows the HashMap, so the order of currencies is not
                    // fixed.
                    currencyGroup.forEach((typeId, currencyTotals) ->
                    {

                        if (Rpmode == 1) {
                            AppHelper.appendText(sBuilder, AppHelper.totalsRowHtml(st,
                                    AppHelper.translateText(st, "Sum (Qty)"),
                                    AppHelper.formatQuantity(currencyTotals.total(1))));
                            AppHelper.appendText(sBuilder, AppHelper.totalsRowHtml(st,
                                    AppHelper.translateText(st, "Sum (Amount)"),
                                    AppHelper.formatAmountWithCurrency(currencyTotals.total(2), st.getCurrencyHtmlEntityAt(currencyTotals.currencyId()))));

                        }
                        if (Rpmode == 2) {

                            AppHelper.appendText(sBuilder, "<Totals    Name=\"Sum (Qty)\" Value=\"" + AppHelper.formatAmountDigits(currencyTotals.total(1), 2) + "\" />" +
                                    "<Totals    Name=\"Sum (Amount)\" " +
                                    " Currency=\"" + st.getCurrencyHtmlEntityAt(currencyTotals.currencyId()) + " \"" +
                                    " Value=\"" + AppHelper.formatAmountDigits(currencyTotals.total(2), 2) + "\"" + "/> \n");

                        }
                        //' Mode 3
                        if (Rpmode == 3) {
                            AppHelper.appendText(sBuilder, ",\"Sum_Qty_" + currencyTotals.currencyId() + "\":\"" + AppHelper.formatAmountDigits(currencyTotals.total(1), 2) + "\" " +
                                    ",\"Sum_Amount_" + currencyTotals.currencyId() + "\":\"" + AppHelper.formatAmountWithCurrency(currencyTotals.total(2), st.getCurrencyHtmlEntityAt(currencyTotals.currencyId())) + "\" "
                            );

                        }//' Mode 3
                        //' Mode 8
                        if (Rpmode == 8 && st.headlessMode == false) {
                            AppHelper.appendText(sBuilder, "Sum_Qty_" + currencyTotals.currencyId() + ":,\"" + AppHelper.formatAmountDigits(currencyTotals.total(1), 2) + "\"\n" +
                                    "Sum_Amount_" + currencyTotals.currencyId() + ":,\"" +
                                    AppHelper.formatAmountWithCurrency(currencyTotals.total(2), st.getCurrencyHtmlEntityAt(currencyTotals.currencyId())) + "\"\n"
                            );

                        }//' Mode 8

                        // Each group is reset after it is written, and the map is cleared once all
                        // are done; the totals are not read again after this point.
                        currencyTotals.reset();
                        currencyTotals = null;
                    });

                    currencyGroup.clear();
                    currencyGroup = null;
                }

                // These closers run last so the totals written above stay inside the XML root and
                // the JSON object.
                if (Rpmode == 2) {
                    AppHelper.appendText(sBuilder, "</data>");
                }
                if (Rpmode == 3) {
                    AppHelper.appendText(sBuilder, "}");
                }

                break;

            // Modes 4 and 5 leave the builder empty; writeOutput below still runs with that mode.
            case 4:
            case 5:
                break;

            // Any other mode renders the search form. Its fields post the same parameter names the
            // report branch reads, and most are prefilled from the current request when a value is
            // present.
            default:
                // if no parameter present then show search form

                AppHelper.appendFormOpen(sBuilder, st, scriptname, new String[] {
                        "autosubmit", AppHelper.hasText(AppHelper.getRawParam(request, "autosubmit")) ? "1" : "", "id", scriptname + "Stockintakeviewform"});

                //print report parameters
                AppHelper.appendDefaultFilters(request, sBuilder, st);

                // The radio values become the DateObject parameter read above; DateRegistered is
                // checked initially, matching the report's default date column.
                AppHelper.appendFieldRow(sBuilder, st, AppHelper.translateText(st, "Date") + " " + AppHelper.translateText(st, "parameter") + " " + AppHelper.translateText(st, "to")
                        + " " + AppHelper.translateText(st, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  checked    />Date Registered &nbsp;&nbsp;&nbsp;&nbsp;"
                                + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DatePurchased\"  />Date " + usageType);

                AppHelper.appendCurrencySelector(sBuilder, st, AppHelper.hasValue(AppHelper.getRawParam(request, "Currency")) ? AppHelper.getParamText(request, "Currency") : "");

                AppHelper.addLocationSelectOptional(sBuilder, st, AppHelper.hasValue(AppHelper.getRawParam(request, "LocationID")) ? AppHelper.getParamText(request, "LocationID") : "", true);
                String currentval = (AppHelper.hasValue(AppHelper.getRawParam(request, "WareHouseID")) ? AppHelper.getParamText(request, "WareHouseID") : "");
                AppHelper.writePickerField(sBuilder, st, "warehousepicker", "WareHouseID", currentval,
                        AppHelper.translateText(st, st.getWareHouseLabel()), new String[0]);
                // id and stock-id search params
                AppHelper.writeSearchField(sBuilder, st, "ID", AppHelper.hasValue(AppHelper.getRawParam(request, "ID")) ? AppHelper.getParamText(request, "ID") : "", AppHelper.translateText(st, "Stock-Intake") + "-ID");
                AppHelper.writeSearchField(sBuilder, st, "StockID", AppHelper.hasValue(AppHelper.getRawParam(request, "StockID")) ? AppHelper.getParamText(request, "StockID") : "", AppHelper.translateText(st, "Stock") + "-ID");
                AppHelper.writeSearchField(sBuilder, st, "BatchRefNo", AppHelper.hasValue(AppHelper.getRawParam(request, "BatchRefNo")) ? AppHelper.getParamText(request, "BatchRefNo") : "",
                        AppHelper.translateText(st, "Batch/Ref-No"));
                AppHelper.writeSearchField(sBuilder, st, "Notes", AppHelper.hasValue(AppHelper.getRawParam(request, "Notes")) ? AppHelper.getParamText(request, "Notes") : "", st.getItemNotesLabel());
                AppHelper.writePickerField(sBuilder, st, "productpicker", "ProductID",
                        AppHelper.hasValue(AppHelper.getRawParam(request, "ProductID")) ? AppHelper.getParamText(request, "ProductID") : "",
                        AppHelper.translateText(st, st.getProductLabel()), new String[0]);
                AppHelper.writePickerField(sBuilder, st, "supplierpicker", "SupplierID",
                        AppHelper.hasValue(AppHelper.getRawParam(request, "SupplierID")) ? AppHelper.getParamText(request, "SupplierID") : "",
                        AppHelper.translateText(st, st.getSupplierLabel()), new String[0]);
                // The user picker starts empty, unlike the other pickers, which take their current
                // value from the request.
                AppHelper.writePickerField(sBuilder, st, "userpicker", "UserID", "",
                        AppHelper.translateText(st, st.getUserLabel()) + "-ID", new String[0]);


                // option to show actual or deleted records
                AppHelper.appendFieldRow(sBuilder, st, AppHelper.translateText(st, "Records to show"),
                        "<select class=\"form-control\" name=\"ShowDeleted\">" +
                                "<option value=\"0\" " + " selected" + " >" + AppHelper.translateText(st, "Actual Records") + "</option>" +
                                "<option value=\"1\" " + " >" + AppHelper.translateText(st, "Deleted Records") + "</option>" +
                                "</select>");

                // The Records to show select above sends ShowDeleted as 0 or 1. Choosing 1 lists
                // deleted rows and turns off the edit and delete links in the report.
                AppHelper.appendSearchBox(sBuilder, st, scriptname, 4);
                break;
        }//end select r_pmode

        // Every branch ends here. The builder, a title built from the intake label, and the mode
        // are handed to writeOutput, which also receives mode 4 or 5 with an empty builder.
        AppHelper.writeOutput(request, response, dbconnector, st, AppHelper.translateText(st, "View Stock " + st.getIntakeLabel() + " Item"), sBuilder, Rpmode);

    }

    // Returns the same name the servlet is registered under in its annotation.
    @Override
    public String getServletInfo() {
        return "StockIntakeView";
    }

    // Replaces the five HTML special characters with entities and copies every other character
    // unchanged, so A&B becomes A&amp;B and a quote becomes &quot;. Null input returns null.
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        // The builder starts at the input length; each entity makes the output longer, and the
        // builder grows as needed.
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
