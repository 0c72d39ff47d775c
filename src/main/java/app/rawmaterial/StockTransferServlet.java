/*
 * Creates a raw-material stock transfer from one stock record into another warehouse. The default
 * mode loads the source stock record and builds a form that posts back with rpMode 4. Modes 4 and
 * 5 validate that submission, lock and re-check the source quantity, then find or create the
 * destination stock row for the same material. They move the units at once unless receiver
 * approval was asked for, and insert a stocktransfer_rawm row. With approval, stock stays put here
 * and is moved later by the batch-update servlet for rows still marked unreceived. Modes 1 to 3
 * only write output, and messages travel through the session header and footer buffers.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

@WebServlet(
    name = "RawM_StockTransfer",
    urlPatterns = {"/RawM_StockTransfer", "/RawM_StockTransfer.jsp"}
)
public class StockTransferServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse res, DbConnector db, SessionSettings s) {
        AppHelper.checkSession(req, res, s, db);
        AppHelper.checkModuleAccess(req, s, db, "132", true);
        final String scriptName = AppHelper.getScriptName(req);
        String titleText = "";
        StringBuilder bfr = new StringBuilder();

        int rpMode = AppHelper.getIntParam(req, "rpMode");//read report visual mode
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: { // process the transfer
                StringBuilder replyHTML = new StringBuilder();
                String query, dateStr;
                String frmUIDStr;
                int ID;
                double doubleVal;
                ResultSetWrapper cs;
                Map<String, String> queryF;
                try { // read UIDs from the form
                    AppHelper.refreshSettings(req, db, s);
                    dateStr = AppHelper.getDateParam(req, s, "DateTransfered");
                    frmUIDStr = AppHelper.getStringParam(req, "SUID");
                    ID = AppHelper.getIntValue(req, "WareHouseID");
                    doubleVal = AppHelper.getDoubleValue(req, "Qty");
                    // Stays 0 when the CUpdateprices checkbox was not submitted at all, because
                    // the raw parameter is checked before reading it.
                    int Updateprices = 0;
                    if (AppHelper.isNotNullString(AppHelper.getRawParam(req, "CUpdateprices"))) {
                        Updateprices = AppHelper.getIntValue(req, "CUpdateprices");
                    }
                    // validate params
                    if (AppHelper.isBlank(dateStr)) {
                        throw new ConnectionException("Date Transfered not provided");
                    }
                    if (AppHelper.isBlank(frmUIDStr)) {
                        throw new ConnectionException("" + s.getMaterialLabel() + " Stock Record Not Found");
                    }
                    if (ID == 0) {
                        throw new ConnectionException("Destination " + s.getWareHouseLabel() + " ID not provided");
                    }

                    // Zero and negative quantities are both rejected, so every later subtraction
                    // reduces the source.
                    if (doubleVal <= 0) {
                        throw new ConnectionException("Quantity to be transfered not provided");
                    }
                    queryF = new HashMap<>();
                    queryF.put("StockID", frmUIDStr);
                    // Without right 130 the source lookup is filtered to the user's location, so a
                    // stock record in another location is reported as not found.
                    if (!s.isAccessAllowed(130)) {
                        queryF.put("LocationID", "" + s.getLocationId());
                    }
                    query = "SELECT " + DefaultReport.buildRawmStocksQuery(queryF);
                    cs = db.query(query);
                    if (!cs.next()) {
                        cs.refreshRows();
                        throw new ConnectionException("The Specified " + s.getMaterialLabel() + " Stock Record Not Found");
                    }
                    // This early check runs before the transaction begins and is repeated under a
                    // row lock below. Example: 12.5 in stock and Qty 15 gives -2.5, so the error
                    // reports both numbers.
                    if (cs.getRoundedDouble("UnitsInStock")
                            - doubleVal < 0.0) {
                        throw new ConnectionException("The Specified " + s.getMaterialLabel() + " Stock does not have up to the specified"
                                + " Quantity:" + doubleVal + " for transfer. "
                                + "It has: " + cs.getString("UnitsInStock") + " Units");
                    }
                    double remainingUnits = cs.getRoundedDouble("UnitsInStock")
                            - doubleVal;
                    // Remaining units are compared with the reorder level to raise notification
                    // 42. With 20 in stock, a transfer of 15 and level 10, remaining 5 is below 10
                    // and the notification is sent.
                    if (remainingUnits < cs.getInt("ReOderLevel")) {
                        AppHelper.sendNotification(s, db, 42, "Units in stock:" + remainingUnits + " of "
                                + "Material-Stock-ID:" + cs.getInt("ID")
                                + ""
                                + " " + s.getMaterialLabel() + ": " + cs.getString("RawMaterial")
                                + " in "
                                + "" + s.getWareHouseLabel() + ": " + cs.getString("WareHouse")
                                + "  is now below re-order level:" + cs.getInt("ReOderLevel"));
                    }
                    // the destination warehouse must be in the user's location
                    if (!s.isAccessAllowed(100)) {
                        // Without right 100 the destination warehouse's LocationID must equal the
                        // user's location.
                        String locationID_ = "select `LocationID` from `warehouses`"
                                + " where `ID`='" + ID + "'";
                        ResultSetWrapper cs2 = db.query(locationID_);
                        cs2.next();
                        if (cs2.getInt("LocationID") != s.getLocationId()) {
                            throw new ConnectionException("Selected Destination " + s.getWareHouseLabel() + " is not in your " + s.getOfficeLocationLabel());
                        }
                    }
                    //get warehouse name
                    Map<String, String> warehouseF = new HashMap<>();
                    warehouseF.put("WareHouseID", ID + "");
                    // The destination name and office location are fetched only for the log,
                    // notification and header texts.
                    query = "select " + DefaultReport.warehousesSelect(warehouseF);
                    ResultSetWrapper cs2 = db.query(query);
                    cs2.next();
                    String DWareHouse = cs2.getString("Name");
                    String DOfficeLocation = cs2.getString("OfficeLocation");
                    // source and destination must differ
                    if (cs.getInt("WID") == ID) {
                        throw new ConnectionException("Source  " + s.getWareHouseLabel() + ": " + cs.getString("WareHouse")
                                + " is the same with "
                                + "destination " + s.getWareHouseLabel() + ":" + DWareHouse);
                    }
                    // Any ShouldApprove value other than 1 means no receiver approval.
                    int ApprovalReq = ((AppHelper.getIntValue(req, "ShouldApprove") == 1) ? 1 : 0);
                    int RecID = AppHelper.getIntValue(req, "ReceiverID");
                    // The receiver must be named explicitly only when approval is requested.
                    if (ApprovalReq != 0 && RecID == 0) {
                        throw new ConnectionException("Specify the receiver");
                    }
                    String recievedStr, dateRecieved;
                    // The transfer is stored as unreceived, with DateReceived NULL, only when the
                    // StockTransferApproval setting is 1 and approval was requested; otherwise it
                    // is recorded as received now. dateRecieved goes into the SQL unquoted, so it
                    // becomes either SQL NULL or the function call.
                    if (s.getSettingInt("StockTransferApproval") == 1 && ApprovalReq != 0) {
                        recievedStr = "0";
                        dateRecieved = "NULL";
                    } else {
                        recievedStr = "1";
                        dateRecieved = "UTC_TIMESTAMP()";
                    }

                    // With no receiver given, the current user becomes the receiver.
                    if (RecID == 0) {
                        RecID = s.getUserId();
                    }
                    int destID;
                    int lastInsertSID = 0;
                    db.beginTransaction();
                    // FOR UPDATE locks the source row until commit or rollback, so a concurrent
                    // transfer of the same stock waits. The quantity is re-read here because it
                    // may have changed since the first check.
                    ResultSetWrapper lockRs = db.query("select `UnitsInStock` from `stocks_rawm` where `ID`="
                            + cs.getInt("ID") + " FOR UPDATE");
                    if (!lockRs.next() || lockRs.getRoundedDouble("UnitsInStock") - doubleVal < 0.0) {
                        throw new ConnectionException("The Specified " + s.getMaterialLabel() + " Stock does not have up to the specified"
                                + " Quantity:" + doubleVal + " for transfer.");
                    }
                    // An existing stock row for the same material (RID) in the destination
                    // warehouse is reused as the destination.
                    cs2 = db.query("select `ID`,`Currency` from `stocks_rawm` where "
                            + "`RID`=" + cs.getString("RID") + " and "
                            + "`WID`=" + ID + "");
                    if (cs2.next()) {
                        destID = cs2.getInt("ID");
                        // With approval requested, an existing destination row is left unchanged;
                        // the units are added when the transfer is received.
                        if (ApprovalReq == 0) {
                            query = "UPDATE `stocks_rawm` "
                                    + "SET `UnitsInStock` = `UnitsInStock`+" + doubleVal + ""
                                    + "";
                            if (Updateprices == 1) {
                                // When the price checkbox was ticked, the destination also takes
                                // the source's UnitCostPrice, Currency and ToGCRate.
                                query += ",`UnitCostPrice` =" + cs.getRoundedDouble("UnitCostPrice") + " "
                                        + ",`Currency` ='" + cs.getInt("Currency") + "' "
                                        + ",`ToGCRate` =" + cs.getRoundedDouble("ToGCRate") + " ";

                            }

                            query += " WHERE `ID` =" + destID + " ";
                            db.executeUpdate(query);
                        }

                    } else {
                        // With no destination row, one is created carrying the source's cost,
                        // currency, rate, LastStockDate and SupplierID. Its units are the
                        // quantity, or 0 under approval, and its new ID becomes the transfer's
                        // DSID.
                        query = "INSERT INTO `stocks_rawm` ";
                        query += "( `ID` , `RID` , `WID` , `UnitsInStock` , "
                                + "`UnitCostPrice` , `Currency` , `ToGCRate` , `LastSID` , "
                                + "`LastStockDate` , `SupplierID` ) VALUES ";
                        query += "( NULL , '" + cs.getString("RID") + "', "
                                + "'" + ID + "', "
                                + "" + ((ApprovalReq == 0) ? doubleVal : "0") + ", "
                                + "" + cs.getRoundedDouble("UnitCostPrice") + ", "
                                + "'" + cs.getInt("Currency") + "', "
                                + "" + cs.getRoundedDouble("ToGCRate") + ", "
                                + "NULL, "
                                + "'" + cs.getString("LastStockDate") + "', "
                                + "'" + cs.getString("SupplierID") + "'"
                                + " )";
                        db.executeUpdate(query);
                        destID = db.fetchLastInsertId();
                    }

                    // Under approval the source is not reduced here, so source and destination
                    // totals stay untouched until receipt.
                    if (ApprovalReq == 0) {// deduct from the source stock
                        query = "UPDATE `stocks_rawm` "
                                + "SET `UnitsInStock` = `UnitsInStock`-" + doubleVal + " "
                                + " WHERE `ID` =" + cs.getInt("ID") + " "
                        ;
                        db.executeUpdate(query);
                    }

                    // The transfer ID comes from seq_next_val, and both timestamp columns are set
                    // to the current UTC time.
                    query = "INSERT INTO `stocktransfer_rawm` "
                            + "(`ID` ,`SSID` ,`DSID` ,`Qty` ,`DateTransfered`,"
                            + "`DateTime` ,`DateTime_` ,`UserID`,`ReceiverID` ,`Recieved` ,`DateReceived`)"
                            + "VALUES (seq_next_val('stocktransfer_rawm') , "
                            + "'" + cs.getInt("ID") + "', "
                            + "'" + destID + "', "
                            + "'" + doubleVal + "',"
                            + "'" + dateStr + "',"
                            + "UTC_TIMESTAMP() ,"
                            + "UTC_TIMESTAMP() , "
                            + "'" + s.getUserId() + "',"
                            + "'" + RecID + "',"
                            + "'" + recievedStr + "',"
                            + "" + dateRecieved + ""
                            + "   )   ";
                    db.executeUpdate(query);

                    // A commit failure raises a ConnectionException, so the generic catch rolls
                    // back and shows the errors.
                    AppHelper.finishTransaction(req, db, s);
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }
                    // The log and notification 29 are built only after a successful commit, using
                    // the source and destination IDs and names.
                    String LogMSG = AppHelper.translate(s, "Transfered") + ": " + doubleVal + " " + AppHelper.translate(s, "Units") + " " + AppHelper.translate(s, "of") + " :" + cs.getString("RawMaterial") + " "
                            + "" + AppHelper.translate(s, "from") + " " + AppHelper.translate(s, s.getMaterialLabel()) + " " + AppHelper.translate(s, "Stock") + " " + AppHelper.translate(s, "Record") + ":" + frmUIDStr + " " + AppHelper.translate(s, "in") + " "
                            + "" + AppHelper.translate(s, s.getWareHouseLabel()) + ": " + cs.getString("WareHouse") + " " + AppHelper.translate(s, "of") + " "
                            + "" + AppHelper.translate(s, s.getOfficeLocationLabel()) + ":" + cs.getString("OfficeLocation") + " "
                            + "" + AppHelper.translate(s, "to") + " " + AppHelper.translate(s, s.getMaterialLabel()) + " " + AppHelper.translate(s, "Stock") + " " + AppHelper.translate(s, "Record") + ": " + destID + " "
                            + "" + AppHelper.translate(s, "in") + " " + AppHelper.translate(s, s.getWareHouseLabel()) + " :" + ID + " " + DWareHouse + " "
                            + "" + AppHelper.translate(s, "of") + " " + AppHelper.translate(s, s.getOfficeLocationLabel()) + " " + DOfficeLocation;
                    AppHelper.logActivity(req, s, db, LogMSG);
                    AppHelper.sendNotification(s, db, 29, LogMSG);

                    s.setHeaderBuffer("Transfered: " + doubleVal + " Units of :" + cs.getString("RawMaterial") + "<br/>"
                            + "From " + s.getMaterialLabel() + " Stock Record:" + frmUIDStr + " in  "
                            + "" + s.getWareHouseLabel() + ": " + cs.getString("WareHouse") + " of  "
                            + "" + s.getOfficeLocationLabel() + ":" + cs.getString("OfficeLocation") + "<br/>"
                            + "To " + s.getMaterialLabel() + " Stock Record: " + destID + " in  "
                            + "" + s.getWareHouseLabel() + " ID:" + ID + " " + DWareHouse + "<br/> "
                            + "of  " + s.getOfficeLocationLabel() + " " + DOfficeLocation + " successfully");
                    cs.refreshRows();

                    // writeStockUnits fills replyHTML, which is appended to the page after the try
                    // block whether or not the transfer succeeded.
                    AppHelper.writeStockUnits(db, s, req, replyHTML);
                } catch (SQLException e) {
                    AppHelper.logSqlError(db.getLastQuery(), e, s, getServletInfo());
                    db.rollbackSafely(e.getMessage());
                } catch (Exception e) {
                    s.setFooterBuffer(e.getMessage());
                    db.rollbackSafely(e.getMessage());
                }
                AppHelper.appendReply(bfr, s, replyHTML.toString());
                break;
            }
            default: { // display stock info and prompt for the quantity and destination warehouse
                String query, StkRID;
                ResultSetWrapper cs;
                // The stock ID comes from the ID parameter, with SUID as a fallback.
                StkRID = AppHelper.getParamValue(req, "ID");
                if (AppHelper.isBlank(StkRID)) {
                    StkRID = AppHelper.getStringParam(req, "SUID");
                }
                Map<String, String> queryF = new HashMap<>();
                queryF.put("StockID", StkRID);
                if (!s.isAccessAllowed(130)) {
                    queryF.put("LocationID", "" + s.getLocationId());
                }
                query = "SELECT " + DefaultReport.buildRawmStocksQuery(queryF);
                cs = db.query(query);
                cs.next();
                int View_CPrice = 0;
                // The cost price row is shown only to users with right 243.
                if (s.isAccessAllowed(243)) {
                    View_CPrice = 1;
                }
                // The hidden rpMode of 4 routes the submitted form into the processing branch
                // above.
                AppHelper.appendHiddenPairs(bfr, s, scriptName, "rpMode", "4");
                AppHelper.appendHtml(bfr,
                        "<table class=\"table table-condensed table-striped\">"
                        + "<tbody>"
                        + "<tr><td>" + s.getSupplierLabel() + "</td><td>" + AppHelper.escapeHtml(cs.getString("Supplier")) + "</td></tr>"
                        + "<tr><td>" + s.getMaterialLabel() + "</td><td>" + AppHelper.escapeHtml(cs.getString("RawMaterial")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translateText(s, "Units In Stock") + "</td><td>" + AppHelper.formatQuantity(cs.getRoundedDouble("UnitsInStock"), 2) + "</td></tr>"
                        + (View_CPrice == 1 ? "<tr><td>" + AppHelper.translateText(s, "Unit Cost Price") + "</td><td>" + s.getCurrencyHtmlEntityAt(cs.getInt("Currency")) + " " + AppHelper.formatQuantity(cs.getRoundedDouble("UnitCostPrice"), 2) + "</td></tr>" : "")
                        + "<tr><td>" + s.getWareHouseLabel() + "</td><td>" + AppHelper.escapeHtml(cs.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + s.getOfficeLocationLabel() + "</td><td>" + AppHelper.escapeHtml(cs.getString("OfficeLocation")) + "</td></tr>"
                        + "</tbody>"
                        + "</table>"
                );
                AppHelper.appendHtml(bfr, "<hr class=\"clear\" width=\"100%\" />");
                // The stock ID is posted back read-only as SUID, which the processing branch reads
                // as frmUIDStr.
                AppHelper.appendReadOnlyTextInputWithId(bfr, s, "SUID", cs.getString("ID"),
                        s.getMaterialLabel() + " Stock ID", scriptName + "_ID");
                AppHelper.appendDateField(bfr, s, "DateTransfered", "",
                        "", AppHelper.translateText(s, "Date Transferred"), true);
                AppHelper.appendPicker(bfr, s, "warehousepicker", "WareHouseID", "Destination " + s.getWareHouseLabel());
                AppHelper.writeDecimalInputRequired(bfr, s, "Qty", "",
                        AppHelper.translateText(s, "Quantity"), true);
                String mTXT = "Update destination stock-record'"+"s costprice";
                // The checkbox posts 1 when ticked, feeding Updateprices in the processing branch.
                AppHelper.appendCheckboxField(bfr, s, "CUpdateprices",
                        "1",
                        "0",false,
                        AppHelper.translateText(s, mTXT), null);
                // receiver acknowledgment is only asked for when transfer approval is enabled
                if (s.getSettingInt("StockTransferApproval") == 1) {
                    // Yes is preselected, so a submitted form by default requests approval and
                    // therefore needs a ReceiverID. Choosing No hides the receiver block through
                    // the onchange script.
                    String ShouldApproveButton="<select  class=\"form-control\" id=\""+scriptName + "FundFrom\"" +"  name=\"ShouldApprove\" "
                                            + "onchange=\"if(this.value==0) $('#"+scriptName + "ReceiverInfo').hide(); else $('#"+scriptName + "ReceiverInfo').show();\" >"
                                            + "<option value=\"0\" >" + AppHelper.translateText(s, "No") + "</option>"
                                           + "<option value=\"1\" selected=\" selected\">" + AppHelper.translateText(s, "Yes") + "</option>"
                                            + "     </select>";

                    AppHelper.appendCategoryPickerWithValue(bfr, s,
                            AppHelper.translateText(s, "Receiver Acknowledgment/Approval"), ShouldApproveButton);
                  
                     // The receiver picker sits inside the div whose id the select's script shows
                     // or hides.
                     AppHelper.appendHtml(bfr, "<div id=\""+ scriptName + "ReceiverInfo\" style1=\"display:none;\">");
                       AppHelper.appendPicker(bfr, s, "userpicker", 
                               "ReceiverID", AppHelper.translateText(s, "Specify Receiver"));
                     AppHelper.appendHtml(bfr, "</div>");
                }

                AppHelper.appendPageEnd(bfr, s, scriptName);
                cs.refreshRows();
                break;
            }
        }

        // Every mode, including 1 to 3 and failed submissions, ends here with the same translated
        // title.
        AppHelper.writeOutput(req, res, db, s, AppHelper.translateText(s, s.getWareHouseLabel() + " " + s.getMaterialLabel() + " Stock Transfer"), bfr, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "RawM_StockTransfer";
    }

}
