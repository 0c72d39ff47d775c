/*
 * Renders a stock-transfer listing and its filter form, with the request parameter rpMode choosing
 * the output. Modes 1, 2, 3 and 8 read the filter parameters into a criteria map and build a paged
 * query from DefaultReport.stockTransferQuery. They then walk the result rows once, adding up
 * quantity and amount totals and appending an HTML table, XML, JSON or CSV to one StringBuilder.
 * Modes 4 and 5 append nothing, and every other value appends the filter form instead.
 * AppHelper.writeOutput then emits the buffer, so each branch only has to fill printC.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.IntCounter;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

/**
 * Servlet implementation class Whou_View
 */
@WebServlet(name = "StockTransferView", urlPatterns = {"/StockTransferView", "/StockTransferView.jsp"})
public class StockTransferViewServlet extends BaseServlet {

    // Entry point called by BaseServlet for each request. It runs the session and module checks,
    // fills printC according to rpMode, and always finishes with one writeOutput call, whatever
    // branch of the switch ran.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        // These two checks run before any request parameter is read or any query is built. Module
        // "106" is the access code checked for this page.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess2(request, settings, db, "106", true);

        // Only the default (form) branch assigns and reads this flag.
        boolean FieldExists;

        // The script name prefixes the generated JavaScript function names, the hidden field and
        // form ids and the approver checkbox class. The row markup and the batch-approval script
        // therefore refer to the same names, so change them together.
        String scriptName = AppHelper.getScriptName(request);
        String printContent = "";

        // Every branch appends its output here, and the buffer is handed to writeOutput at the end
        // together with the mode.
        StringBuilder printC = new StringBuilder();

        // Values 1, 2, 3 and 8 produce the listing in HTML, XML, JSON or CSV. Values 4 and 5
        // produce an empty body, and any other value, including whatever getIntParam returns for a
        // missing parameter, shows the filter form.
        int ResultReturnMode = AppHelper.getIntParam(request, "rpMode");
        switch (ResultReturnMode) {
            case 1:
            case 2:
            case 3:
            case 8:
                {
                    // The date range comes from the request through the helpers. It is only added
                    // to the criteria below when it is not blank.
                    String startDate = AppHelper.startDate(request, settings);
                    String stopDate = AppHelper.stopDate(request, settings);
                    String DateObject;
                    // DateObject picks which date column the range applies to. When it is absent
                    // it falls back to "DateTime", which matches the radio button the form checks
                    // by default.
                    if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject")) == true) {
                        DateObject = AppHelper.getParam(request, "DateObject");
                    } else {
                        DateObject = "DateTime";
                    }

                    // A DateObject of "-1" blanks both dates, so no startDate or stopDate key
                    // reaches the criteria. "-1" is itself not blank, though, so it is still put
                    // into the map as DateObject at the end of the criteria block.
                    if (DateObject.equalsIgnoreCase("-1")) {
                        startDate = "";
                        stopDate = "";
                    }


                    // Each filter below follows the same pattern. If the raw request value passes
                    // isNotNullString, the value comes from getParam; otherwise the filter is the
                    // empty string, which the criteria block then skips.
                    String ID;
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
                        ID = AppHelper.getParam(request, "ID");
                    } else {
                        ID = "";
                    }

                    String SSID;
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SSID"))) {
                        SSID = AppHelper.getParam(request, "SSID");
                    } else {
                        SSID = "";
                    }

                    String DSID;
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "DSID"))) {
                        DSID = AppHelper.getParam(request, "DSID");
                    } else {
                        DSID = "";
                    }

                    String Product;
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Product"))) {
                        Product = AppHelper.getParam(request, "Product");
                    } else {
                        Product = "";
                    }

                    String ProductID;
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ProductID"))) {
                        ProductID = AppHelper.getParam(request, "ProductID");
                    } else {
                        ProductID = "";
                    }

                    String SourceLocationID;
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SourceLocationID"))) {
                        SourceLocationID = AppHelper.getParam(request, "SourceLocationID");
                    } else {
                        SourceLocationID = "";
                    }


                    String DestLocationID;
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "DestLocationID"))) {
                        DestLocationID = AppHelper.getParam(request, "DestLocationID");
                    } else {
                        DestLocationID = "";
                    }

                    String SourceWareHouseID;
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SourceWareHouseID"))) {
                        SourceWareHouseID = AppHelper.getParam(request, "SourceWareHouseID");
                    } else {
                        SourceWareHouseID = "";
                    }


                    String DestWareHouseID;
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "DestWareHouseID"))) {
                        DestWareHouseID = AppHelper.getParam(request, "DestWareHouseID");
                    } else {
                        DestWareHouseID = "";
                    }

                    String UserID;
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID"))) {
                        UserID = AppHelper.getParam(request, "UserID");
                    } else {
                        UserID = "";
                    }


                    // The parameter and criteria key are spelled "Recieved" here, in the criteria
                    // map and in the form's select name. All three must stay identical for the
                    // filter to take effect.
                    String Received;
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Recieved"))) {
                        Received = AppHelper.getParam(request, "Recieved");
                    } else {
                        Received = "";
                    }

                    String categoryid;
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CategoryID"))) {
                        categoryid = AppHelper.getParam(request, "CategoryID");
                    } else {
                        categoryid = "";
                    }

                    String classid;
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ClassID"))) {
                        classid = AppHelper.getParam(request, "ClassID");
                    } else {
                        classid = "";
                    }


                    // A key is added only for a non-blank filter, so an absent filter has no key
                    // at all. Two keys differ from their parameter names: ID is stored as
                    // "TransferID" and ProductID as "PID".
                    Map<String,String> criteria = new HashMap<String,String>();

                    if (AppHelper.isNotBlank(ID)) criteria.put("TransferID",ID);
                    if (AppHelper.isNotBlank(SSID)) criteria.put("SSID",SSID);
                    if (AppHelper.isNotBlank(DSID)) criteria.put("DSID",DSID);
                    if (AppHelper.isNotBlank(SourceLocationID)) criteria.put("SourceLocationID",SourceLocationID);
                    if (AppHelper.isNotBlank(DestLocationID)) criteria.put("DestLocationID",DestLocationID);
                    if (AppHelper.isNotBlank(SourceWareHouseID)) criteria.put("SourceWareHouseID",SourceWareHouseID);
                    if (AppHelper.isNotBlank(DestWareHouseID)) criteria.put("DestWareHouseID",DestWareHouseID);
                    if (AppHelper.isNotBlank(ProductID)) criteria.put("PID",ProductID);
                    if (AppHelper.isNotBlank(Product)) criteria.put("Product",Product);
                    if (AppHelper.isNotBlank(UserID)) criteria.put("UserID",UserID);
                    if (AppHelper.isNotBlank(Received)) criteria.put("Recieved",Received);
                    if (AppHelper.isNotBlank(categoryid)) criteria.put("CategoryID",categoryid);
                    if (AppHelper.isNotBlank(classid)) criteria.put("ClassID",classid);
                    if (AppHelper.isNotBlank(startDate)) criteria.put("startDate",startDate);
                    if (AppHelper.isNotBlank(stopDate)) criteria.put("stopDate",stopDate);
                    if (AppHelper.isNotBlank(DateObject)) criteria.put("DateObject",DateObject);
                    // LastUpdate is added only when the absolute integer value is above zero, so 0
                    // or a missing value adds no filter.
                    int LastUpdate = AppHelper.getAbsIntParam(request, "LastUpdate");
                    if (LastUpdate > 0) {
                        criteria.put("LastUpdate",LastUpdate+"");
                    }

                    // The sort key is always set to "1", whatever the request holds.
                    criteria.put("orderby","1");
                    // The pager object supplies the select hint placed after SELECT and the limit
                    // clause appended to the query. The same object is later passed to the
                    // page-navigation helpers.
                    QueryInfo pageNav = AppHelper.createPager(request, settings);

                    // The StockIntakeEditLimit setting is passed to the query builder together
                    // with the criteria. The builder's text is placed straight after "SELECT " and
                    // the pager hint.
                    String query = "SELECT "+ pageNav.selectHint() +  DefaultReport.stockTransferQuery(
                            settings.getSettingOrZero("StockIntakeEditLimit"),criteria);

                    // Query, including the limit clause, is the statement that runs. The XML, JSON
                    // and CSV page-navigation helpers and pageSelectDefault receive this same
                    // string.
                    String Query = query  +" " + pageNav.limitClause;

                    ResultSetWrapper RS = db.query(Query);

                    // The counters and totals cover only the rows returned by Query, which carries
                    // the pager's limit clause.
                    int recordcount = 0;
                    double Total_Qty = 0;
                    double Total_Amount = 0;


                    int showPrice = 0;
                    // showPrice controls whether unit price, amount and currency appear, for the user
                    // holding access 243. It affects every output mode.
                    if (settings.isAccessAllowed(243)) {
                        showPrice = 1;
                    }

                    // The header cells must line up with the row cells built below: both lists add
                    // the price columns only when showPrice is 1, the office-location columns only when
                    // getMultiOfficeLocation() is 1, and the four receiving columns only when
                    // StockTransferApproval is 1. If you change a condition here, change the same
                    // condition in the row markup.
                    if (ResultReturnMode == 1) {
                        // Mode 1 opens the wrapper div, the table and the tbody here. They are
                        // closed after the row loop, so an empty result still yields a well-formed
                        // empty table.
                        AppHelper.appendText(printC,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                + "<thead><tr>"
                                + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                                + "<th class=\"aggdate\" st=\"4\" title=\"Date Transferred\">" + AppHelper.translate(settings,"Date Trans.") + "</th>"


                                + "<th st=\"0\" >" + settings.getProductLabel() + "</th>"
                                + "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings,"Qty") + "</th>"
                                + (showPrice == 1 ? "<th st=\"2\">" + AppHelper.translate(settings,"Unit Price") + "</th>"
                                        + "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings,"Amount") + "</th>" : "")
                                + "             <th  title=\"Source Stock ID\" st=\"1\">SSID</th>"
                                + "<th st=\"0\" title=\"Source " + settings.getWareHouseLabel() + "\">S. " + settings.getWareHouseLabel() + "</th>"
                                + "" + (settings.getMultiOfficeLocation() == 1 ? "<th st=\"0\" title=\"Source " + settings.getOfficeLocationLabel() + "\">S. " + settings.getOfficeLocationLabel() + "</th>" : "") + ""
                                + "<th  title=\"Destination Stock ID\" st=\"1\">DSID</th>"
                                + "<th st=\"0\" title=\"Destination " + settings.getWareHouseLabel() + "\">D. " + settings.getWareHouseLabel() + "</th>"
                                + "" + (settings.getMultiOfficeLocation() == 1 ? "<th st=\"0\" title=\"Destination " + settings.getOfficeLocationLabel() + "\">D. " + settings.getOfficeLocationLabel() + "</th>" : "") + ""
                                + "<th class=\"notaggregateable\" st=\"0\">" + AppHelper.translate(settings,"Remarks") + "</th>"
                                + "<th title=\"Transfered By\" st=\"5\">" + AppHelper.translate(settings,"UserID") + "</th>"
                                + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(settings,"Date Registered") + "</th>"
                                + "" + (settings.getSettingInt("StockTransferApproval") == 1 ? "<th st=\"0\">" + AppHelper.translate(settings,"Received Status") + "</th>"
                                        + "<th st=\"1\">" + AppHelper.translate(settings,"Received By") + "</th>"
                                        + "<th st=\"3\">" + AppHelper.translate(settings,"Date Received") + "</th>"
                                        + "<th st=\"0\">" + AppHelper.translate(settings,"Comment") + "</th>"
                                        + "" : "")

                                + "</tr>"
                                + "</thead>"

                                + "<tbody>");


                    }

                    // Mode 2 opens the data element with the page-navigation XML. The element is
                    // closed after the totals are appended.
                    if (ResultReturnMode == 2) {
                        AppHelper.appendText(printC,"<data>" + AppHelper.buildPageNavXml(settings,db,pageNav,Query));

                    }

                    // Mode 3 starts the JSON object with status "1" and places the page-navigation
                    // JSON text directly after it. It then opens the records array, which the
                    // closing block after the loop ends.
                    if (ResultReturnMode == 3) {
                        AppHelper.appendText(printC,"{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings,db,pageNav, Query ) + ",\"records\":[");

                    }
                    // The CSV header names must stay in the same order as the row values written
                    // in the mode 8 branch of the loop. Unlike the HTML header, both
                    // office-location columns are always present here. The three price columns are
                    // inserted after UserStaffName only when showPrice is 1, exactly as in each
                    // row.
                    if (ResultReturnMode == 8) {
                        AppHelper.appendText(printC, "ID"
                                + ",DateTransfered"
                                + ",DateTime"
                                + ",Product"
                                + ",Qty"
                                + ",SSID"
                                + ",SourceWareHouse"
                                + ",SourceOfficeLocation"
                                + ",DSID"
                                + ",DestWareHouse"
                                + ",DestOfficeLocation"
                                + ",Remarks"
                                + ",UserID"
                                + ",UserStaffName"
                                + (showPrice == 1 ? ",UnitCostPrice,Amount,Currency" : "")
                                + ",ReceiverID"
                                + ",DateReceived"
                                + ",Comment"
                                + "");

                        AppHelper.appendText(printC,"\n");

                    }
                    // c receives the final record count after the loop and feeds the mode 1 and
                    // mode 2 totals.
                    int c = 0;

                    int canEdit = 0;
                    // canEdit records whether the user holds access 104. It is checked per row before
                    // the delete link is offered.
                    if (settings.isAccessAllowed(104)) {
                        canEdit = 1;
                    }

                    // counts pending transfers this user may mark as received
                    int needsApproval = 0;
                    // A single pass over the result set serves all four output modes. Totals and
                    // the pending count are updated for every row before the mode-specific output
                    // is appended.
                    while (RS.next()) {

                        recordcount++;

                        // A row gets a delete link only if the user holds access 104, the row's
                        // Editable column is 1, and either the row's SourceLocationID equals the
                        // user's location or the user id is 1. For example, a user at location 3
                        // viewing an editable row from location 5 gets no link unless their id is
                        // 1.
                        int TransferAlterAllowed = 0;
                        if (canEdit == 1 && RS.getInt("Editable") == 1) {
                            if (RS.getInt("SourceLocationID") == settings.getLocationId() || settings.getUserId() == 1) {
                                TransferAlterAllowed = 1;
                            }
                        }


                        // The totals use the rounded values. Each row adds UnitCostPrice × Qty ×
                        // ToGCRate to Total_Amount, so Qty 3, UnitCostPrice 2.5 and ToGCRate 2 add
                        // 3 to Total_Qty and 15 to Total_Amount.
                        Total_Qty += RS.getRoundedDouble("Qty");
                        Total_Amount += RS.getRoundedDouble("UnitCostPrice") * RS.getRoundedDouble("Qty") * RS.getRoundedFloat("ToGCRate");
                        // A new counter is created for each row and passed into the quantity
                        // formatter. Its value is not read afterwards in this method.
                        IntCounter roundingDigits = new IntCounter(1);
                        // The formatted quantity with its measure is used only by the HTML row.
                        // The XML, JSON and CSV rows format Qty themselves.
                        String quantityDisplay = AppHelper.formatQuantityRecorded(RS.getRoundedDouble("Qty"), RS.getString("Measure"), RS.getString("MeasureC"), roundingDigits);



                        // This condition matches the one that adds the approver checkbox to an
                        // HTML row, a pending transfer whose receiver is this user at the
                        // destination location. needsApproval is counted in every mode but read
                        // only in mode 1, to decide whether the batch-approval script and form are
                        // emitted.
                        if (RS.getInt("Recieved") == 0
                                && RS.getInt("ReceiverID") == settings.getUserId() && RS.getInt("DestLocationID") == settings.getLocationId()
                                ) {
                            needsApproval++;

                        }

                        // The print link is always added, and the delete link only when
                        // TransferAlterAllowed is 1. Free-text columns pass through
                        // escapeHtmlNumeric. Unit price is UnitCostPrice × ToGCRate and amount
                        // multiplies that by Qty. The four receiving cells appear only with
                        // StockTransferApproval set to 1. Their checkbox calls the
                        // scriptName-prefixed update function that is emitted after the loop,
                        // under the same setting and whenever at least one such checkbox exists.
                        if (ResultReturnMode == 1) {
                            AppHelper.appendText(printC,"<tr>"
                                    + "<td>" + RS.getString("ID") + ""
                                    + "<a href=\"StockTransferPrint.jsp?_durl=1&ID=" + RS.getString("ID") + "\" title=\"Stock Transfer Details ID:" + RS.getString("ID") + "\" ><i class=\"taskicon fa fa-print\"  /></a>"
                                    + "" + (TransferAlterAllowed == 1 ? "<a href=\"StockTransferDel.jsp?_durl=1&ID=" + RS.getString("ID") + "\" title=\"Delete  Stock-Transfer with ID:" + RS.getString("ID") + "\"><i class=\"taskicon red fa fa-times \"  /></a>" : "") + "</td>"
                                    + "<td>" + AppHelper.formatDateRange(settings.timeZoneOffset, settings.getDateFormat(), RS.getString("DateTransfered"), RS.getString("DateTime_")) + "</td>"



                                    + "<td>" + AppHelper.escapeHtmlNumeric(RS.getString("Product")) + "</td>"
                                    + "<td>" + quantityDisplay + "</td>"
                                    + "" + (showPrice == 1 ? "<td>" + AppHelper.formatCurrencyAmount(
                                            RS.getRoundedDouble("UnitCostPrice") * RS.getRoundedFloat("ToGCRate"), settings.getCurrencyHtmlEntity()) + "</td>"
                                            + "<td>" + AppHelper.formatCurrencyAmount(RS.getRoundedDouble("UnitCostPrice")
                                                    * RS.getRoundedDouble("Qty") * RS.getRoundedFloat("ToGCRate"), settings.getCurrencyHtmlEntity()) + "</td>" : "")
                                    + "" + "<td>" + RS.getString("SSID") + "</td>"
                                    + "<td>" + AppHelper.escapeHtmlNumeric(RS.getString("SourceWareHouse")) + "</td>"
                                    + "" + (settings.getMultiOfficeLocation() == 1 ? "<td>" + AppHelper.escapeHtmlNumeric(RS.getString("SourceOfficeLocation")) + "</td>" : "") + ""
                                    + "<td>" + RS.getString("DSID") + "</td>"
                                    + "<td>" + AppHelper.escapeHtmlNumeric(RS.getString("DestWareHouse")) + "</td>"
                                    + "" + (settings.getMultiOfficeLocation() == 1 ? "<td>" + AppHelper.escapeHtmlNumeric(RS.getString("DestOfficeLocation")) + "</td>" : "") + ""
                                    + "<td>" + AppHelper.escapeHtmlNumeric(RS.getString("Remarks"))
                                    + "</td>"
                                    + "" + "<td>" + RS.getString("UserID") + " : " + AppHelper.escapeHtmlNumeric(settings.getUserFirstName(RS.getInt("UserID"))) + "</td>"
                                    + "<td>" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), RS.getString("DateTime") + " " + RS.getString("DateTime_")) + "</td>"
                                    + "" + (settings.getSettingInt("StockTransferApproval") == 1 ? "<td>" + (RS.getInt("Recieved") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"Recieved\"/>" : "")
                                            + (RS.getInt("Recieved") == 0 ? "<i class=\"taskicon pending fa fa-exclamation-triangle\" />"
                                                    + (RS.getInt("ReceiverID") == settings.getUserId() && RS.getInt("DestLocationID") == settings.getLocationId() ? "<input class=\"" + scriptName + "stransferapprover acc\" value=\"" + RS.getString("ID") + "\" "
                                                            + " cbig=\"1\" type=\"checkbox\" onchange=\"" + scriptName + "STransferIDS_update(this.checked,this.value)\"  />"
                                                            : "") : "") + "</td>"
                                            + "" + "<td>" + RS.getString("ReceiverID") + "</td>"
                                            + "<td>" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), RS.getString("DateReceived")) + "</td>"
                                            + "<td>" + AppHelper.escapeHtmlNumeric(RS.getString("Comment")) + "</td>"
                                            + "" : "") + ""
                                    + "</tr>");
                        }

                        // Mode 2 writes one self-closing Result element per row. SN is the 1-based
                        // running count, quantities and prices go through formatAmount with 2
                        // decimals, and both office-location attributes are always written.
                        if (ResultReturnMode == 2) {
                            AppHelper.appendText(printC,"<Result SN=\"" + recordcount + "\" "
                                    + "ID=\"" + RS.getString("ID") + "\" "
                                    + "DateTransfered=\"" + AppHelper.formatDateRange(settings.timeZoneOffset, settings.getDateFormat(), RS.getString("DateTransfered"), RS.getString("DateTime_")) + "\" "
                                    + "DateTime=\"" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), RS.getString("DateTime") + " " + RS.getString("DateTime_")) + "\" "
                                    + "Product=\"" + AppHelper.escapeHtmlNumeric(RS.getString("Product")) + "\" "
                                    + "Qty=\"" + AppHelper.formatAmount(RS.getRoundedDouble("Qty"), 2) + "\" "
                                    + "SSID=\"" + RS.getString("SSID") + "\" "
                                    + "SourceWareHouse=\"" + AppHelper.escapeHtmlNumeric(RS.getString("SourceWareHouse")) + "\" "
                                    + "SourceOfficeLocation=\"" + AppHelper.escapeHtmlNumeric(RS.getString("SourceOfficeLocation")) + "\" "
                                    + "DSID=\"" + RS.getString("DSID") + "\" "
                                    + "DestWareHouse=\"" + AppHelper.escapeHtmlNumeric(RS.getString("DestWareHouse")) + "\" "
                                    + "DestOfficeLocation=\"" + AppHelper.escapeHtmlNumeric(RS.getString("DestOfficeLocation")) + "\" "
                                    + "Remarks=\"" + AppHelper.escapeHtmlNumeric(RS.getString("Remarks")) + "\" "

                                    + "UserID=\"" + RS.getString("UserID") + "\" "
                                    + "UserStaffName=\"" + AppHelper.escapeHtmlNumeric(settings.getUserFirstName(RS.getInt("UserID"))) + "\" "
                                    + (showPrice == 1 ? "UnitCostPrice=\"" + AppHelper.formatAmount(RS.getRoundedDouble("UnitCostPrice") * RS.getRoundedFloat("ToGCRate"), 2) + "\" "
                                            + "Amount=\"" + AppHelper.formatAmount(RS.getRoundedDouble("UnitCostPrice") * RS.getRoundedDouble("Qty") * RS.getRoundedFloat("ToGCRate"), 2) + "\" "
                                            + "Currency=\"" + settings.getCurrencyHtmlEntity() + "\" " : "") + "" + "ReceiverID=\"" + RS.getString("ReceiverID") + "\" "
                                    + "DateReceived=\"" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), RS.getString("DateReceived")) + "\" "
                                    + "Comment=\"" + AppHelper.escapeHtmlNumeric(RS.getString("Comment")) + "\" "
                                    + "/>\t");

                        }
                        // Every record after the first is preceded by a comma, since recordcount
                        // is 1 only for the first row, which keeps the array valid. Text values
                        // are escaped with escapeJsString. All values, numbers included, are
                        // written as JSON strings.
                        if (ResultReturnMode == 3) {
                            AppHelper.appendText(printC,"" + (recordcount == 1 ? "" : ",") + "{"
                                    + "\"SN\":\"" + recordcount + "\" "
                                    + ",\"ID\":\"" + RS.getString("ID") + "\" "
                                    + ",\"DateTransfered\":\"" + AppHelper.formatDateRange(settings.timeZoneOffset, settings.getDateFormat(), RS.getString("DateTransfered"), RS.getString("DateTime_")) + "\" "
                                    + ",\"DateTime\":\"" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), RS.getString("DateTime") + " " + RS.getString("DateTime_")) + "\" "
                                    + ",\"Product\":\"" + AppHelper.escapeJsString(RS.getString("Product")) + "\" "
                                    + ",\"Qty\":\"" + AppHelper.formatAmount(RS.getRoundedDouble("Qty"), 2) + "\" "
                                    + ",\"SSID\":\"" + RS.getString("SSID") + "\" "
                                    + ",\"SourceWareHouse\":\"" + AppHelper.escapeJsString(RS.getString("SourceWareHouse")) + "\" "
                                    + ",\"SourceOfficeLocation\":\"" + AppHelper.escapeJsString(RS.getString("SourceOfficeLocation")) + "\" "
                                    + ",\"DSID\":\"" + RS.getString("DSID") + "\" "
                                    + ",\"DestWareHouse\":\"" + AppHelper.escapeJsString(RS.getString("DestWareHouse")) + "\" "
                                    + ",\"DestOfficeLocation\":\"" + AppHelper.escapeJsString(RS.getString("DestOfficeLocation")) + "\" "
                                    + ",\"Remarks\":\"" + AppHelper.escapeJsString(RS.getString("Remarks")) + "\" "

                                    + ",\"UserID\":\"" + RS.getString("UserID") + "\" "
                                    + ",\"UserStaffName\":\"" + AppHelper.escapeJsString(settings.getUserFirstName(RS.getInt("UserID"))) + "\" "
                                    + (showPrice == 1 ? ",\"UnitCostPrice\":\"" + AppHelper.formatAmount(RS.getRoundedDouble("UnitCostPrice") * RS.getRoundedFloat("ToGCRate"), 2) + "\" "
                                            + ",\"Amount\":\"" + AppHelper.formatAmount(RS.getRoundedDouble("UnitCostPrice") * RS.getRoundedDouble("Qty") * RS.getRoundedFloat("ToGCRate"), 2) + "\" "
                                            + ",\"Currency\":\"" + settings.getCurrencyHtmlEntity() + "\" " : "") + ""
                                    + ",\"ReceiverID\":\"" + RS.getString("ReceiverID") + "\" "
                                    + ",\"DateReceived\":\"" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), RS.getString("DateReceived")) + "\" "
                                    + ",\"Comment\":\"" + AppHelper.escapeJsString(RS.getString("Comment")) + "\" "
                                    + "");
                            // Closes the record object opened at the start of this mode 3 row.
                            AppHelper.appendText(printC, "}");
                        }
                        // Text columns pass through csvField. Qty and the price values are
                        // appended as raw Java doubles rather than through formatAmount. For
                        // example, UnitCostPrice 2.5 with ToGCRate 2 prints "5.0", so the CSV can
                        // carry more decimals than the other modes.
                        if (ResultReturnMode == 8) {
                            AppHelper.appendText(printC, ""
                                    + RS.getString("ID") + ","
                                    + AppHelper.formatDateRange(settings.timeZoneOffset, settings.getDateFormat(),
                                            RS.getString("DateTransfered"), RS.getString("DateTime_")) + ","
                                    + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(),
                                            RS.getString("DateTime") + " " + RS.getString("DateTime_"))
                                    + "," + AppHelper.csvField(RS.getString("Product"))
                                    + "," + RS.getRoundedDouble("Qty")
                                    +"," + RS.getString("SSID") + "," + AppHelper.csvField(RS.getString("SourceWareHouse")) + "," + AppHelper.csvField(RS.getString("SourceOfficeLocation"))
                                    + "," + RS.getString("DSID") + "," + AppHelper.csvField(RS.getString("DestWareHouse")) + "," + AppHelper.csvField(RS.getString("DestOfficeLocation"))
                                    + "," + AppHelper.csvField(RS.getString("Remarks"))
                                    + "," + RS.getString("UserID") + "," + AppHelper.csvField(settings.getUserFirstName(RS.getInt("UserID")))
                                    + (showPrice == 1 ? "," + RS.getRoundedDouble("UnitCostPrice") * RS.getRoundedFloat("ToGCRate")
                                                    + "," + RS.getRoundedDouble("UnitCostPrice") * RS.getRoundedDouble("Qty") * RS.getRoundedFloat("ToGCRate")
                                                    + "," + settings.getCurrencyHtmlEntity() : ""
                                    )
                                    + "," + RS.getString("ReceiverID")
                                    + "," + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), RS.getString("DateReceived")) + ","
                                    + AppHelper.csvField(RS.getString("Comment"))
                            );
                            AppHelper.appendText(printC,"\n");
                        }

                    }
                    c = recordcount;
                    // The HTML table is closed before the pager select and the totals lines are
                    // appended. The transfer count shown is c, which covers only the rows of this
                    // page.
                    if (ResultReturnMode == 1) {
                        AppHelper.appendText(printC,"</tbody></table></div>");

                        AppHelper.appendText(printC,AppHelper.pageSelectDefault(settings, db, pageNav, Query));
                        AppHelper.appendText(printC, 
                                AppHelper.pagerTotalsHtml(settings,pageNav,AppHelper.translate(settings,"Total") + " " + AppHelper.translate(settings,"Transfers"),AppHelper.formatCount(c)));
                        AppHelper.appendText(printC,AppHelper.totalsHtml(settings,AppHelper.translate(settings,"Total") + " " + AppHelper.translate(settings,"Qty"),AppHelper.formatAmount(Total_Qty,2)));
                        if (showPrice == 1) AppHelper.appendText(printC,AppHelper.totalsHtml(settings,AppHelper.translate(settings,"Total") + " " + AppHelper.translate(settings,"Amount"),AppHelper.formatAmount(Total_Amount,2)));
                    }

                    // The XML totals follow the last Result element with an empty Currency
                    // attribute. The amount total appears only when showPrice is 1, and the data
                    // element is closed last.
                    if (ResultReturnMode == 2) {
                        AppHelper.appendText(printC,"<Totals Currency=\"\" Name=\"Total Transfers\" Value=\"" + AppHelper.formatCount(c) + "\"/>");
                        AppHelper.appendText(printC,"<Totals Currency=\"\" Name=\"Total Qty\" Value=\"" + AppHelper.formatAmount(Total_Qty, 2) + "\"/>");
                        if (showPrice == 1) AppHelper.appendText(printC,"<Totals Currency=\"\" Name=\"Total Amount\" Value=\"" + AppHelper.formatAmount(Total_Amount, 2) + "\"/>");
                        AppHelper.appendText(printC,"</data>");
                    }

                    // The records array is closed before the count and totals. Total_Amount is
                    // included only when showPrice is 1, and the object opened in the mode 3
                    // header is closed here.
                    if (ResultReturnMode == 3) {
                        AppHelper.appendText(printC,"],\"recordcount\":\"" + recordcount + "\" "
                                + ",\"Total_Qty\":\"" + AppHelper.formatAmount(Total_Qty, 2) + "\" "
                                + (showPrice == 1 ? ",\"Total_Amount\":\"" + AppHelper.formatAmount(Total_Amount, 2) + "\" " : "")
                                + "}");
                    }
                    // The CSV footer lines and the page-navigation CSV are skipped when
                    // settings.headlessMode is true. In that case the output holds only the header
                    // line and the data rows.
                    if (ResultReturnMode == 8 && !settings.headlessMode) {
                        AppHelper.appendText(printC,"\nRecordCount:" + "," + recordcount + "\n");
                        AppHelper.appendText(printC,"Total_Qty:" + ",\"" + AppHelper.formatAmount(Total_Qty, 2) + "\"\n");
                        if (showPrice == 1) AppHelper.appendText(printC,"Total_Amount:" + ",\"" + AppHelper.formatAmount(Total_Amount, 2) + "\"\n");
                        AppHelper.appendText(printC,AppHelper.buildPageNavCsv(settings, db, pageNav, Query));
                    }

                    RS.refreshRows();


                    // The batch-approval script and form appear only in HTML mode, with
                    // StockTransferApproval set to 1, and only when at least one row received an
                    // approver checkbox.
                    if (ResultReturnMode == 1) {
                        if (settings.getSettingInt("StockTransferApproval") == 1 && needsApproval > 0) {
                            // STransferIDS_update keeps the hidden field as a chain of ",id,"
                            // tokens. Ticking 7 and then 9 gives ",7,,9,", and unticking 7
                            // replaces the first ",7," to leave ",9,". The form is hidden whenever
                            // the field reads empty. grantall and denyall set every approver
                            // checkbox and pass each one through the update function, so the
                            // hidden field follows the boxes. The form posts to
                            // StockTransferBatchUpdate.jsp and starts hidden.
                            AppHelper.appendText(printC,"<script>"
                                    + "                     function " + scriptName + "STransferIDS_update(isticked,val)\n"
                                    + "                    {\n"
                                    + "                     if(isticked) $$('" + scriptName + "STransferIDS').value+=\",\"+val+\",\";\n"
                                    + "                     else $$('" + scriptName + "STransferIDS').value=$$('" + scriptName + "STransferIDS').value.replace(\",\"+val+\",\",\"\");\n"
                                    + "                     if($$$('" + scriptName + "STransferIDS')==\"\") $(\"#" + scriptName + "STransferIDS_form\").hide();\n"
                                    + "                     else $(\"#" + scriptName + "STransferIDS_form\").show();\n"
                                    + "                    }\n" 
                                    + "  function " + scriptName + "grantall()\n"
                                    + " {\n"
                                    + " $('."+scriptName +"stransferapprover').each(function(){ this.checked=true; "+scriptName +"STransferIDS_update(true,this.value);});\n"
                                    + " }\n"
                                    + " function " + scriptName + "denyall()\n"
                                    + " {\n"
                                    + " $('."+scriptName +"stransferapprover').each(function(){ this.checked=false; "+scriptName +"STransferIDS_update(false,this.value);});\n"
                                    + " }\n"
                                    + "</script>"
                                    + "<p style='float:right;'> <a onclick=\"" + scriptName + "grantall()\" ><input  cbig=\"1\" type=\"checkbox\" class=\"inline\" checked=\"checked\" disabled=\"disabled\" />Check All</a> &nbsp;&nbsp;&nbsp; <a onclick=\"" + scriptName + "denyall()\" ><input  cbig=\"1\" type=\"checkbox\" class=\"inline\"  disabled=\"disabled\" />Uncheck All</a></p>"
                                    + "<form method=\"post\" \n"
                                    + "   id=\"" + scriptName + "STransferIDS_form\" "
                                    + "   action=\"StockTransferBatchUpdate.jsp\" "
                                    + "   rpMode=\"5\" "
                                + "  class=\"noformupdatedcheck  selected_record_form hideonprint m10\" style=\"display:none;\">"
                                    + "");
                                    // The hidden inputs go inside the form opened just above, so
                                    // they are submitted with the selected ids.
                                    AppHelper.appendHiddenInputs(printC,scriptName, settings);

                            // The id must match the one the script edits. The name STransferIDS is
                            // what carries the ",id," list to the batch update.
                            AppHelper.appendText(printC,
                                    "<hr/><input type=\"hidden\" id=\"" + scriptName + "STransferIDS\" name=\"STransferIDS\" style=\"display:none\" />"
                                    + "<h3 class=\"view_totals\">"+AppHelper.translate(settings,"With Selected/Checked")+"</h3>");

                            // The action select offers a single option, Type 1, labelled Mark
                            // Received.
                            String p21 = "<select name=\"Type\" class=\"form-control\"><option value=\"1\">"+AppHelper.translate(settings,"Mark Received")+"</option>"
                                    + "</select>";
                            AppHelper.appendCategoryPickerWithValue(printC,settings,"Mark Received",p21);

                            // The optional comment box is limited to 3 rows and 150 characters.
                            AppHelper.appendTextAreaField(printC,settings,"Comment","",AppHelper.translate(settings,"Write your Comment"),null,true,
                                new String[]{"rows","3","maxlength","150"});

                            // The submit button and the closing tag end the form opened in the
                            // script block above.
                            AppHelper.appendText(printC, 
                                    "<label class='pull-right'> <input name=\"\" class=\"btn btn-primary\" type=\"submit\" value=\"Batch Update\" /></label>  \n"
                                    + "<hr/></form>");
                        }
                    }
                }
                break;
            // Modes 4 and 5 append nothing, so writeOutput receives an empty buffer for them.
            case 4:
            case 5:
                break;
            default:
                /* Report Request Query Form */
                FieldExists = AppHelper.isNotBlank(AppHelper.getRequestValue(request,"autosubmit"));
                AppHelper.appendFormFields(printC,settings,scriptName,
                    new String[]{
                                    "autosubmit", (FieldExists ? "1" : "")
                                });
                AppHelper.appendRequestFields(request,printC,settings);

                // The radio values are the two DateObject choices the listing accepts. DateTime is
                // checked, matching the fallback used when the parameter is missing.
                String p21 = "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"+AppHelper.translate(settings,"Date Registered") +""
                        + " &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTransfered\"  />"+AppHelper.translate(settings,"Date Transfered");
                AppHelper.appendCategoryPickerWithValue(printC,settings,
                AppHelper.translate(settings,"Date") + " "+AppHelper.translate(settings,"parameter") + " "+AppHelper.translate(settings,"to") + " "+AppHelper.translate(settings,"use"),p21);

                // The ID, SSID and DSID boxes are prefilled from the request with the same
                // isNotNullString test that the listing branch uses.
                AppHelper.appendTextField(printC,settings,"ID",(AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getParam(request, "ID") : ""),AppHelper.translate(settings,"Transfer")+"-ID");

                AppHelper.appendTextField(printC,settings,"SSID",(AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SSID")) ? AppHelper.getParam(request, "SSID") : ""),AppHelper.translate(settings,"Source Stock")+"-ID");

                AppHelper.appendTextField(printC,settings,"DSID",(AppHelper.isNotNullString(AppHelper.getRequestValue(request, "DSID")) ? AppHelper.getParam(request, "DSID") : ""),AppHelper.translate(settings,"Destination Stock")+"-ID");

                AppHelper.appendPickerField(printC,settings,"productpicker", "ProductID",  (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ProductID")) ? AppHelper.getParam(request, "ProductID") : "") 
                , AppHelper.translate(settings,"Product"));

                // The source location select starts with an empty value rather than one taken from
                // the request.
                AppHelper.appendLocationSelect(printC,settings, "SourceLocationID","", "Source "+AppHelper.translate(settings,settings.getOfficeLocationLabel()), false, (String) null);
                // The source and destination warehouse pickers are both prefilled from the
                // WareHouseID parameter, not from SourceWareHouseID or DestWareHouseID.
                AppHelper.appendPickerField(printC,settings,"warehousepicker", "SourceWareHouseID",  (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "WareHouseID")) ? AppHelper.getParam(request, "WareHouseID") : "") 
                , "Source "+AppHelper.translate(settings,settings.getWareHouseLabel()));

                AppHelper.appendLocationSelectFull(printC,settings, 
                     "DestLocationID","Destination "+AppHelper.translate(settings,settings.getOfficeLocationLabel()),"",null,null,null,false);

                AppHelper.appendPickerField(printC, settings, "warehousepicker","DestWareHouseID",  (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "WareHouseID")) ? AppHelper.getParam(request, "WareHouseID") : "") 
                , "Destination "+AppHelper.translate(settings,settings.getWareHouseLabel()));


                // The product attribute fields are added only when the UseProductsAttributes
                // setting is 1.
                if (settings.getSettingInt("UseProductsAttributes") == 1) {

                    AppHelper.appendProductAttributes(printC,scriptName,settings);
                    AppHelper.appendProductAttributeSelect(printC,scriptName,settings);
                }
                // The user picker always starts empty, even when UserID is in the request.
                AppHelper.appendPickerField(printC,settings,"userpicker", "UserID", "", AppHelper.translate(settings,settings.getUserLabel())+"-ID");

                if (settings.getSettingInt("StockTransferApproval") == 1) {
                    // The empty "Any" value is blank, so the listing adds no Recieved key. "0" is
                    // not blank, so choosing Pending filters on Recieved 0. The select name uses
                    // the same "Recieved" spelling the listing reads.
                    String p35 = "<select class=\"form-control\" name=\"Recieved\"><option value=\"\">"+AppHelper.translate(settings,"Any")+"</option>"
                            + "<option value=\"1\" >"+AppHelper.translate(settings,"Yes")+"</option>"
                            + "<option value=\"0\">"+AppHelper.translate(settings,"Pending")+"</option>"
                            + "</select>";
                    AppHelper.appendCategoryPickerWithValue(printC,settings,
                        settings.getProductLabel() + " "+AppHelper.translate(settings,"Received Status"), p35);

                }

                AppHelper.appendNumberField(printC, settings, scriptName,4 );

                break;

        }
        // Every mode reaches this call, including 4 and 5 with an empty buffer. The mode is passed
        // along with the translated page title.
        AppHelper.writeOutput(request,response,db,settings,AppHelper.translate(settings,"View Stock Transfers"),printC,ResultReturnMode);

    }

    // Returns a fixed description string.
    @Override
    public String getServletInfo() {
        return "Whou_View";
    }
}
