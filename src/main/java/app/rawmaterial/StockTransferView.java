/*
 * Lists raw material stock transfers as an HTML table, XML, JSON or CSV, or shows the filter form
 * that requests those lists, depending on the integer request parameter rpMode. For modes 1, 2, 3
 * and 8, request parameters are collected into a binder map, passed to
 * DefaultReport.buildStockTransferQuery, paged through QueryInfo, and each result row is written
 * in the chosen format into one shared StringBuilder. In HTML mode with transfer approval switched
 * on, rows awaiting the current user's receipt get checkboxes, and a batch form posts the ticked
 * IDs onward. Every path ends in AppHelper.writeOutput, which receives the buffer and the mode.
 */
package app.rawmaterial;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.IntCounter;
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
 * The same servlet answers both the plain path and the .jsp path, so older links ending in .jsp
 * keep working.
 */
@WebServlet(name = "RawM_StockTransferView", urlPatterns = {"/RawM_StockTransferView", "/RawM_StockTransferView.jsp"})
public class StockTransferView extends BaseServlet {
  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnection, SessionSettings settings) {
    // The session and module-133 checks run before any parameter is read or any query is built.
    AppHelper.checkSession(request, response, settings, dbConnection);
    AppHelper.checkModuleAccess(request, settings, dbConnection, "133", true);
    // The script name prefixes the JavaScript function names, checkbox classes and form element
    // IDs written below, so the row checkboxes, the script and the batch form must all use this
    // same iid to find one another.
    String iid = AppHelper.getScriptName(request);
    String where_filter = "";
    StringBuilder strbuf = new StringBuilder();
    // Modes 1, 2, 3 and 8 share one query path, 4 and 5 write nothing, and any other value renders
    // the filter form.
    int rpMode = AppHelper.getIntParam(request, "rpMode");
    switch (rpMode) {
      case 8:
      case 3:
      case 2:
      case 1:
        String startDate = AppHelper.startDate(request, settings);
        String stopDate = AppHelper.stopDate(request, settings);
        String DateObject = "DateTime";
        // The date column to filter on defaults to DateTime and is replaced only when the request
        // carries a non-blank DateObject, such as the DateTransfered radio choice from the form.
        if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject"))) {
          DateObject = AppHelper.getStringValue(request, "DateObject");
        }
        // A DateObject of "-1" blanks both date bounds, so the isNotBlank checks below leave
        // startDate and stopDate out of the binder and the list is not limited by date.
        if (DateObject.equalsIgnoreCase("-1")) {
          startDate = "";
          stopDate = "";
        }


        // Each filter starts as an empty string and takes the request value only when one is
        // present; empty filters are left out of the binder further down, so a missing parameter
        // adds no condition.
        String p_TransferID = "";
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
          p_TransferID = AppHelper.getStringValue(request, "ID");
        }
        String p_SourceStockID = "";
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SSID"))) {
          p_SourceStockID = AppHelper.getStringValue(request, "SSID");
        }
        String p_DestStockID = "";
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "DSID"))) {
          p_DestStockID = AppHelper.getStringValue(request, "DSID");
        }
        String p_RawMaterialID = "";
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "RawMaterialID"))) {
          p_RawMaterialID = AppHelper.getStringValue(request, "RawMaterialID");
        }
        String p_SourceLocationID = "";
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SourceLocationID"))) {
          p_SourceLocationID = AppHelper.getStringValue(request, "SourceLocationID");
        }
        String p_DestLocationID = "";
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "DestLocationID"))) {
          p_DestLocationID = AppHelper.getStringValue(request, "DestLocationID");
        }
        String p_SourceWareHouseID = "";
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SourceWareHouseID"))) {
          p_SourceWareHouseID = AppHelper.getStringValue(request, "SourceWareHouseID");
        }
        String p_DestWareHouseID = "";
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "DestWareHouseID"))) {
          p_DestWareHouseID = AppHelper.getStringValue(request, "DestWareHouseID");
        }
        String p_UserID = "";
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID"))) {
          p_UserID = AppHelper.getStringValue(request, "UserID");
        }

        // The parameter is spelled Recieved throughout (request, binder key and row column), so a
        // new spelling must be changed in all those places together.
        String p_Recieved = "";
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Recieved"))) {
          p_Recieved = AppHelper.getStringValue(request, "Recieved");
        }


        // Binder keys are the names the query builder looks up; note that the ID parameter is
        // stored under TransferID, while SSID and DSID keep their request names.
        Map<String, String> binder = new HashMap<>();

        if (AppHelper.isNotBlank(p_TransferID)) {
          binder.put("TransferID", p_TransferID);
        }
        if (AppHelper.isNotBlank(p_SourceStockID)) {
          binder.put("SSID", p_SourceStockID);
        }
        if (AppHelper.isNotBlank(p_DestStockID)) {
          binder.put("DSID", p_DestStockID);
        }
        if (AppHelper.isNotBlank(p_SourceLocationID)) {
          binder.put("SourceLocationID", p_SourceLocationID);
        }
        if (AppHelper.isNotBlank(p_DestLocationID)) {
          binder.put("DestLocationID", p_DestLocationID);
        }
        if (AppHelper.isNotBlank(p_SourceWareHouseID)) {
          binder.put("SourceWareHouseID", p_SourceWareHouseID);
        }
        if (AppHelper.isNotBlank(p_DestWareHouseID)) {
          binder.put("DestWareHouseID", p_DestWareHouseID);
        }
        if (AppHelper.isNotBlank(p_RawMaterialID)) {
          binder.put("RawMaterialID", p_RawMaterialID);
        }
        if (AppHelper.isNotBlank(p_UserID)) {
          binder.put("UserID", p_UserID);
        }

        if (AppHelper.isNotBlank(p_Recieved)) {
          binder.put("Recieved", p_Recieved);
        }
        // The dates come from AppHelper.startDate and stopDate unless cleared by DateObject "-1"
        // above.
        if (AppHelper.isNotBlank(startDate)) {
          binder.put("startDate", startDate);
        }
        if (AppHelper.isNotBlank(stopDate)) {
          binder.put("stopDate", stopDate);
        }
        if (AppHelper.isNotBlank(DateObject)) {
          binder.put("DateObject", DateObject);
        }

        // LastUpdate is bound only when it is a positive number, so 0 or an unreadable value adds
        // nothing.
        int rLastUpdate = AppHelper.getIntValue(request, "LastUpdate");
        if (rLastUpdate > 0) {
          binder.put("LastUpdate", rLastUpdate + "");
        }


        // The pager reads its paging state from the request; its selectHint is placed straight
        // after SELECT and its limitClause at the end of the query.
        QueryInfo queryInfo = AppHelper.createPager(request, settings);
        // The StockIntakeEditLimit setting is passed to the query builder together with the
        // filters; the rows it returns carry the Editable flag read in the loop below.
        String transferQuery = "SELECT " + queryInfo.selectHint() + DefaultReport.buildStockTransferQuery(settings.getSettingOrZero("StockIntakeEditLimit"), binder);
        // orderedQuery, with the limit applied, is also the query handed to every page-navigation
        // helper, so navigation and data stay on the same filtered set.
        String orderedQuery = transferQuery + " " + queryInfo.limitClause;
        ResultSetWrapper datarows = dbConnection.query(orderedQuery);
        // is2 counts the rows written on this page; it supplies each row's SN, the JSON comma
        // logic and the totals at the end.
        int is2 = 0;
        // The HTML header's optional columns (office locations when multi-office is 1, four
        // approval columns when StockTransferApproval is 1) use the same conditions as the row
        // cells, so header and body keep the same column count.
        if (rpMode == 1) {
          AppHelper.appendString(strbuf, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
                  + "<tr><th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"4\" title=\"Date Transferred\">" + AppHelper.translate(settings, "Date Trans.") + "</th>"
                  + "<th st=\"0\" >" + settings.getMaterialLabel() + "</th>"
                  + "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Qty") + "</th>"
                  + "             <th  title=\"Source Stock ID\" st=\"1\">SSID</th><th st=\"0\" title=\"Source " + settings.getWareHouseLabel() + "\">S. " + settings.getWareHouseLabel() + "</th>"
                  + (settings.getMultiOfficeLocation() == 1 ? ("<th st=\"0\" title=\"Source " + settings.getOfficeLocationLabel() + "\">S. " + settings.getOfficeLocationLabel() + "</th>") : "")
                  + "<th  title=\"Destination Stock ID\" st=\"1\">DSID</th><th st=\"0\" title=\"Destination " + settings.getWareHouseLabel() + "\">D. " + settings.getWareHouseLabel() + "</th>"
                  + (settings.getMultiOfficeLocation() == 1 ? ("<th st=\"0\" title=\"Destination " + settings.getOfficeLocationLabel() + "\">D. " + settings.getOfficeLocationLabel() + "</th>") : "")
                  + "<th title=\"Transfered By\" st=\"5\">" + AppHelper.translate(settings, "UserID") + "</th>"
                  + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(settings, "Date Registered") + "</th>"
                  + (settings.getSettingInt("StockTransferApproval") == 1 ? ("<th st=\"0\">" + AppHelper.translate(settings, "Received Status") + "</th><th st=\"1\">" + AppHelper.translate(settings, "Received By") + "</th><th st=\"3\">" + AppHelper.translate(settings, "Date Received") + "</th><th st=\"0\">" + AppHelper.translate(settings, "Comment") + "</th>") : "") + "</tr>"
                  + "</thead>"
                  + "<tbody>");
        }
        // XML output opens a data element with the page navigation, and the closing tag is written
        // after the loop.
        if (rpMode == 2) {
          AppHelper.appendString(strbuf, "<data>" + AppHelper.buildPageNavXml(settings, dbConnection, queryInfo, orderedQuery));
        }
        // JSON output opens an object with status and navigation fields and starts the records
        // array, which is closed after the loop.
        if (rpMode == 3) {
          AppHelper.appendString(strbuf, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, dbConnection, queryInfo, orderedQuery) + ",\"records\":[");
        }
        // The CSV header lists fifteen columns in the same order as the row fields written in mode
        // 8 below.
        if (rpMode == 8) {
          AppHelper.appendString(strbuf, "ID,DateTransfered,DateTime,RawMaterial,Qty,SSID,SourceWareHouse,SourceOfficeLocation,DSID,DestWareHouse,DestOfficeLocation,UserID,ReceiverID,DateReceived,Comment");
          AppHelper.appendString(strbuf, "\n");
        }
        // pendingentries counts rows the current user can mark received; only when it is above
        // zero is the batch approval form written.
        int pendingentries = 0;
        // Access right 132 is checked once here instead of on every row.
        int accessRawMEditStockTransfer = 0;
        if (settings.isAccessAllowed(132)) {
          accessRawMEditStockTransfer = 1;
        }

        // Rows are written in whatever order the query returns them.
        while (datarows.next()) {
          is2++;

          // A row gets a delete link only when the user has right 132, the row's Editable column
          // is 1, and either the row's SourceLocationID equals the session location or the user ID
          // is 1; for example, with right 132, Editable 1, SourceLocationID 4 and session location
          // 3, only user 1 sees the link.
          int editable = 0;
          if (accessRawMEditStockTransfer == 1) {
            if (datarows.getInt("Editable") == 1) {
              if (datarows.getInt("SourceLocationID") == settings.getLocationId() || settings.getUserId() == 1) {
                editable = 1;
              }

            }

          }


          // formatQuantityRecorded builds the HTML quantity from Qty and the two measure columns,
          // starting with one decimal place in the IntCounter; the XML and JSON outputs use
          // formatQuantity with 2 places instead, and CSV prints the rounded double as it is.
          IntCounter recordal_decimalplaces = new IntCounter(1);
          String recordals = AppHelper.formatQuantityRecorded(datarows.getRoundedDouble("Qty"), datarows.getString("Measure"), datarows.getString("MeasureC"), recordal_decimalplaces);



          // A transfer is pending for this user when Recieved is 0, ReceiverID is the current user
          // and DestLocationID is the current location; the checkbox condition in the HTML row
          // repeats this test, so a form is shown only when at least one checkbox exists.
          if (datarows.getInt("Recieved") == 0) {
            if (datarows.getInt("ReceiverID") == settings.getUserId() && datarows.getInt("DestLocationID") == settings.getLocationId()) {
              pendingentries++;
            }
          }


          // The ID cell always has a print link; the approval cell shows a check icon when
          // received, or a warning icon when pending, plus a checkbox whose change handler keeps
          // the hidden ID list in step.
          if (rpMode == 1) {
            AppHelper.appendString(strbuf, "<tr><td>" + datarows.getString("ID") + "<a href=\"RawM_StockTransferPrint.jsp?_durl=1&ID=" + datarows.getString("ID") + "\" title=\"Material Stock Transfer Details ID:" + datarows.getString("ID") + "\" ><i class=\"taskicon fa fa-print\"  /></a>"
                    + (editable == 1 ? ("<a href=\"RawM_StockTransferDel.jsp?_durl=1&ID=" + datarows.getString("ID") + "\" title=\"Delete  Material Stock-Transfer with ID:" + datarows.getString("ID") + "\"><i class=\"taskicon red fa fa-times \"  /></a>") : "") + "</td>"
                    + "<td>" + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), datarows.getString("DateTransfered"), datarows.getString("DateTime_")) + "</td>"
                    + "<td>" + AppHelper.escapeAttribute(datarows.getString("RawMaterial")) + "</td>"
                    + "<td>" + recordals + "</td>"
                    + "<td>" + datarows.getString("SSID") + "</td><td>" + AppHelper.escapeAttribute(datarows.getString("SourceWareHouse")) + "</td>"
                    + (settings.getMultiOfficeLocation() == 1 ? ("<td>" + AppHelper.escapeAttribute(datarows.getString("SourceOfficeLocation")) + "</td>") : "")
                    + "<td>" + datarows.getString("DSID") + "</td><td>" + AppHelper.escapeAttribute(datarows.getString("DestWareHouse")) + "</td>"
                    + (settings.getMultiOfficeLocation() == 1 ? ("<td>" + AppHelper.escapeAttribute(datarows.getString("DestOfficeLocation")) + "</td>") : "")
                    + "<td>" + datarows.getString("UserID") + " : " + AppHelper.escapeAttribute(settings.getUserFirstName(datarows.getInt("UserID"))) + "</td><td>" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), datarows.getString("DateTime") + " " + datarows.getString("DateTime_")) + "</td>"
                    + (settings.getSettingInt("StockTransferApproval") == 1 ? ("<td>" + (datarows.getInt("Recieved") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"Recieved\"/>" : "") + (datarows.getInt("Recieved") == 0 ? ("<i class=\"taskicon pending fa fa-exclamation-triangle\" />" + (datarows.getInt("ReceiverID") == settings.getUserId() && datarows.getInt("DestLocationID") == settings.getLocationId() ? ("<input class=\"" + iid + "stransferapprover acc\" value=\"" + datarows.getString("ID") + "\"  cbig=\"1\" type=\"checkbox\" onchange=\"" + iid + "STransferIDS_update(this.checked,this.value)\"  />") : "")) : "") + "</td>"
                    + "                   <td>" + datarows.getString("ReceiverID") + "</td><td>" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), datarows.getString("DateReceived")) + "</td><td>" + AppHelper.escapeAttribute(datarows.getString("Comment")) + "</td>" + "") : "")
                    + "</tr>");
          }



          // XML rows always carry both office location attributes, whatever the multi-office
          // setting, and text fields go through escapeAttribute.
          if (rpMode == 2) {
            AppHelper.appendString(strbuf, "<Result SN=\"" + is2 + "\" "
                    + "ID=\"" + datarows.getString("ID") + "\" "
                    + "DateTransfered=\"" + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), datarows.getString("DateTransfered"), datarows.getString("DateTime_")) + "\" "
                    + "DateTime=\"" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), datarows.getString("DateTime") + " " + datarows.getString("DateTime_")) + "\" "
                    + "RawMaterial=\"" + AppHelper.escapeAttribute(datarows.getString("RawMaterial")) + "\" "
                    + "Qty=\"" + AppHelper.formatQuantity(datarows.getRoundedDouble("Qty"),2) + "\" "
                    + "SSID=\"" + datarows.getString("SSID") + "\" "
                    + "SourceWareHouse=\"" + AppHelper.escapeAttribute(datarows.getString("SourceWareHouse")) + "\" "
                    + "SourceOfficeLocation=\"" + AppHelper.escapeAttribute(datarows.getString("SourceOfficeLocation")) + "\" "
                    + "DSID=\"" + datarows.getString("DSID") + "\" "
                    + "DestWareHouse=\"" + AppHelper.escapeAttribute(datarows.getString("DestWareHouse")) + "\" "
                    + "DestOfficeLocation=\"" + AppHelper.escapeAttribute(datarows.getString("DestOfficeLocation")) + "\" "
                    + "UserID=\"" + datarows.getString("UserID") + "\" "
                    + "ReceiverID=\"" + datarows.getString("ReceiverID") + "\" "
                    + "DateReceived=\"" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), datarows.getString("DateReceived")) + "\" "
                    + "Comment=\"" + AppHelper.escapeAttribute(datarows.getString("Comment")) + "\" "
                    + "/>"
                    + "\t");
          }


          // A comma is written before every record but the first (is2 == 1), so two rows come out
          // as {...},{...}; text fields go through escapeJson.
          if (rpMode == 3) {
            AppHelper.appendString(strbuf, "" + (is2 == 1 ? "" : ",") + "{"
                    + "\"SN\":\"" + is2 + "\" "
                    + ",\"ID\":\"" + datarows.getString("ID") + "\" "
                    + ",\"DateTransfered\":\"" + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), datarows.getString("DateTransfered"), datarows.getString("DateTime_")) + "\" "
                    + ",\"DateTime\":\"" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), datarows.getString("DateTime") + " " + datarows.getString("DateTime_")) + "\" "
                    + ",\"RawMaterial\":\"" + AppHelper.escapeJson(datarows.getString("RawMaterial")) + "\" "
                    + ",\"Qty\":\"" + AppHelper.formatQuantity(datarows.getRoundedDouble("Qty"),2) + "\" "
                    + ",\"SSID\":\"" + datarows.getString("SSID") + "\" "
                    + ",\"SourceWareHouse\":\"" + AppHelper.escapeJson(datarows.getString("SourceWareHouse")) + "\" "
                    + ",\"SourceOfficeLocation\":\"" + AppHelper.escapeJson(datarows.getString("SourceOfficeLocation")) + "\" "
                    + ",\"DSID\":\"" + datarows.getString("DSID") + "\" "
                    + ",\"DestWareHouse\":\"" + AppHelper.escapeJson(datarows.getString("DestWareHouse")) + "\" "
                    + ",\"DestOfficeLocation\":\"" + AppHelper.escapeJson(datarows.getString("DestOfficeLocation")) + "\" "
                    + ",\"UserID\":\"" + datarows.getString("UserID") + "\" "
                    + ",\"ReceiverID\":\"" + datarows.getString("ReceiverID") + "\" "
                    + ",\"DateReceived\":\"" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), datarows.getString("DateReceived")) + "\" "
                    + ",\"Comment\":\"" + AppHelper.escapeJson(datarows.getString("Comment")) + "\" "
                    + "");

            AppHelper.appendString(strbuf, "}");
          }

          // Text fields go through csvField, while IDs and dates are written as they are; each row
          // ends with a newline.
          if (rpMode == 8) {
            AppHelper.appendString(strbuf, "" + datarows.getString("ID") + ","
                    + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), datarows.getString("DateTransfered"), datarows.getString("DateTime_")) + ","
                    + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), datarows.getString("DateTime") + " " + datarows.getString("DateTime_")) + ","
                    + AppHelper.csvField(datarows.getString("RawMaterial")) + ","
                    + datarows.getRoundedDouble("Qty") + ","
                    + datarows.getString("SSID") + ","
                    + AppHelper.csvField(datarows.getString("SourceWareHouse")) + ","
                    + AppHelper.csvField(datarows.getString("SourceOfficeLocation")) + ","
                    + datarows.getString("DSID") + ","
                    + AppHelper.csvField(datarows.getString("DestWareHouse")) + ","
                    + AppHelper.csvField(datarows.getString("DestOfficeLocation")) + ","
                    + datarows.getString("UserID") + ","
                    + datarows.getString("ReceiverID") + ","
                    + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), datarows.getString("DateReceived")) + ","
                    + AppHelper.csvField(datarows.getString("Comment")) + "");
            AppHelper.appendString(strbuf, "\n");
          }



        }

        // The HTML footer holds the page selector and a total built from is2, which counts the
        // rows of this page.
        if (rpMode == 1) {
          AppHelper.appendString(strbuf, "</tbody></table></div>");
          AppHelper.appendString(strbuf, AppHelper.pageSelectDefault(settings, dbConnection, queryInfo, orderedQuery));
          AppHelper.appendString(strbuf, AppHelper.pagerTotalsHtml(settings, queryInfo, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatCount((double) is2)));
        }
        // The XML totals element carries the same page row count, and then data is closed.
        if (rpMode == 2) {
          AppHelper.appendString(strbuf, "<Totals Currency=\"\" Name=\"Total Transfers\"" + " Value=\"" + AppHelper.formatCount((double) is2) + "\"/>");
          AppHelper.appendString(strbuf, "</data>");
        }
        // Closes the records array and adds recordcount, the number of records written.
        if (rpMode == 3) {
          AppHelper.appendString(strbuf, "],\"recordcount\":\"" + is2 + "\" " + "}");
        }

        // In headless mode the CSV ends with the last data row; otherwise a RecordCount line and
        // the page navigation follow it.
        if (rpMode == 8) {
          if (settings.headlessMode == false) {
            AppHelper.appendString(strbuf, "\nRecordCount:" + "," + is2 + "\n");
            AppHelper.appendString(strbuf, AppHelper.buildPageNavCsv(settings, dbConnection, queryInfo, orderedQuery));
          }
        }
        datarows.refreshRows();


        // The approval script and form are written only for the HTML table with approval switched
        // on and at least one pending row for this user.
        if (rpMode == 1 && settings.getSettingInt("StockTransferApproval") == 1 && pendingentries > 0) {
          // The hidden field holds IDs each wrapped in commas: ticking 5 and then 7 gives
          // ",5,,7,", and unticking 5 removes ",5," to leave ",7,"; the form is hidden whenever
          // the list reads empty.
          AppHelper.appendString(strbuf, ""
                  + "<script>                     function " + iid + "STransferIDS_update(isticked,val)\n"
                  + "                    {\n"
                  + "                     if(isticked) $$('" + iid + "STransferIDS').value+=\",\"+val+\",\";\n"
                  + "                     else $$('" + iid + "STransferIDS').value=$$('" + iid + "STransferIDS').value.replace(\",\"+val+\",\",\"\");\n"
                  + "                     if($$$('" + iid + "STransferIDS')==\"\") $(\"#" + iid + "STransferIDS_form\").hide();\n"
                  + "                     else $(\"#" + iid + "STransferIDS_form\").show();\n"
                  + "                    }\n"
                  + "  function " + iid + "grantall()\n"
                  + " {\n"
                  + " $('." + iid + "stransferapprover').each(function(){ this.checked=true; " + iid + "STransferIDS_update(true,this.value);});\n"
                  + " }\n"
                  + " function " + iid + "denyall()\n"
                  + " {\n"
                  + " $('." + iid + "stransferapprover').each(function(){ this.checked=false; " + iid + "STransferIDS_update(false,this.value);});\n"
                  + " }\n"
                  + "</script>"
                  + "<p style='float:right;'> <a onclick=\"" + iid + "grantall()\" ><input  cbig=\"1\" type=\"checkbox\" class=\"inline\" checked=\"checked\" disabled=\"disabled\" />Check All</a> &nbsp;&nbsp;&nbsp; <a onclick=\"" + iid + "denyall()\" ><input  cbig=\"1\" type=\"checkbox\" class=\"inline\"  disabled=\"disabled\" />Uncheck All</a></p>"
                  + "");

          // The form starts hidden and posts to the batch update page; the update handler in the
          // script shows it once an ID has been ticked.
          AppHelper.appendString(strbuf, "<form method=\"post\" \n"
                  + "   id=\"" + iid + "STransferIDS_form\" "
                  + "   action=\"RawM_StockTransferBatchUpdate.jsp\" "
                  + "   rpMode=\"5\" "
                  + "  class=\"noformupdatedcheck  selected_record_form hideonprint m10\" style=\"display:none;\">");
          AppHelper.writeHiddenFields(strbuf, iid, settings);


          // This hidden input is the element that the script's STransferIDS_update edits, and it
          // is submitted as STransferIDS.
          AppHelper.appendString(strbuf, "<hr/>" + "<input type=\"hidden\" id=\"" + iid + "STransferIDS\" name=\"STransferIDS\" style=\"display:none\" />");

          AppHelper.appendString(strbuf, "<h3 class=\"view_totals\">" + (AppHelper.translate(settings, "With Selected/Checked")) + "</h3>");

          // The action select has a single option, value 1 for Mark Received, submitted as Type.
          AppHelper.appendCategoryPickerWithValue(strbuf, settings,
                  "Mark Received",
                  "<select name=\"Type\" class=\"form-control\"><option value=\"1\">" + AppHelper.translate(settings, "Mark Received") + "</option>"
                  + "</select>");


          // The optional comment sent with the batch is limited to 150 characters in a three-row
          // text area.
          AppHelper.writeTextArea(strbuf, settings, "Comment", "", AppHelper.translate(settings, "Write your Comment"), null, true, new String[]{"rows", "3", "maxlength", "150"});
          AppHelper.appendString(strbuf, "<label class='pull-right'> <input name=\"\" class=\"btn btn-primary\" type=\"submit\" value=\"Batch Update\" /></label>  \n"
                  + "<hr/></form>");
        }
        break;
      // Modes 4 and 5 append nothing, so writeOutput receives an empty buffer for them.
      case 4:
      case 5:
        break;
      default:
        // The autosubmit flag is passed on as "1" only when the request has a non-blank autosubmit
        // value.
        AppHelper.writeFormHeader(strbuf, settings, iid, new String[]{"autosubmit", (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "autosubmit")) ? "1" : "")});
        AppHelper.writeFilterHeader(request, strbuf, settings);

    // The radio buttons set DateObject, which the query branch reads to choose the date column;
    // Date Registered is pre-checked.
    AppHelper.appendCategoryPickerWithValue(strbuf, settings,
                AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "parameter") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"),
                "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + AppHelper.translate(settings, "Date Registered") + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTransfered\"  />" + AppHelper.translate(settings, "Date Transfered"));


        // The text fields are prefilled from the same request parameter names that the query
        // branch reads, so a filtered view can be reopened with its values shown.
        AppHelper.writeTextField(strbuf, settings, "ID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getStringValue(request, "ID") : ""), AppHelper.translate(settings, "Transfer") + "-ID");
        AppHelper.writeTextField(strbuf, settings, "SSID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SSID")) ? AppHelper.getStringValue(request, "SSID") : ""), (AppHelper.translate(settings, "Source") + " " + settings.getMaterialLabel() + " Stock" + "-ID"));
        AppHelper.writeTextField(strbuf, settings, "DSID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "DSID")) ? AppHelper.getStringValue(request, "DSID") : ""), (AppHelper.translate(settings, "Destination") + " " + settings.getMaterialLabel() + " Stock" + "-ID"));
        AppHelper.writePickerField(strbuf, settings, "rawmaterialpicker", "RawMaterialID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "RawMaterialID")) ? AppHelper.getStringValue(request, "RawMaterialID") : ""), AppHelper.translate(settings, settings.getMaterialLabel()));



        // The source location picker is given an empty value here, not the request's
        // SourceLocationID.
        AppHelper.writeLocationPicker(strbuf, settings, "SourceLocationID", "", "Source " + (AppHelper.translate(settings, settings.getOfficeLocationLabel())), false, (String) null);
        // Both warehouse pickers take their prefill from the WareHouseID parameter, while the
        // fields themselves submit as SourceWareHouseID and DestWareHouseID.
        AppHelper.writePickerField(strbuf, settings, "warehousepicker", "SourceWareHouseID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "WareHouseID")) ? AppHelper.getStringValue(request, "WareHouseID") : ""), "Source " + (AppHelper.translate(settings, settings.getWareHouseLabel())));


        AppHelper.addLocationSelectorCore(strbuf, settings, "DestLocationID", "Destination " + (AppHelper.translate(settings, settings.getOfficeLocationLabel())), "", null, null, null, false);

        AppHelper.writePickerField(strbuf, settings, "warehousepicker", "DestWareHouseID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "WareHouseID")) ? AppHelper.getStringValue(request, "WareHouseID") : ""), "Destination " + (AppHelper.translate(settings, settings.getWareHouseLabel())));


        // The user picker submits UserID, which the query branch binds as the transferring user.
        AppHelper.writePickerField(strbuf, settings, "userpicker", "UserID", "", AppHelper.translate(settings, settings.getUserLabel()) + "-ID");


        // The received-status filter appears only with approval switched on; Any sends an empty
        // value that is left out of the binder, while Pending sends "0", which is non-blank and so
        // is bound.
        if (settings.getSettingInt("StockTransferApproval") == 1) {
          AppHelper.appendCategoryPickerWithValue(strbuf, settings,
                  settings.getMaterialLabel() + " " + AppHelper.translate(settings, "Received Status"),
                  "<select class=\"form-control\" name=\"Recieved\"><option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>"
                  + "<option value=\"1\" >" + AppHelper.translate(settings, "Yes") + "</option>"
                  + "<option value=\"0\">" + AppHelper.translate(settings, "Pending") + "</option>"
                  + "</select>");
        }


        // The search box is written last, after all filter fields.
        AppHelper.writeSearchBox(strbuf, settings, iid, 4);
        break;
    }

    // The page title is built from translated words and the material label, and rpMode is passed
    // on alongside the buffer.
    AppHelper.writeOutput(request, response, dbConnection, settings, AppHelper.translate(settings, "View") + " " + settings.getMaterialLabel() + " " + AppHelper.translate(settings, "Stock Transfers"), strbuf, rpMode);
  }

  /**
   * Returns a short description of the servlet.
   *
   * @return a String containing servlet description
   */
  @Override
  public String getServletInfo() {
    // Returns the same name used for the servlet in its annotation.
    return "RawM_StockTransferView";
  }
}
