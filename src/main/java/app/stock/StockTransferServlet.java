/*
 * Moves a quantity from one stock record into a record of the same product in another warehouse,
 * and draws the form that starts the move. The default branch loads the source record, limited to
 * the user's location without permission 102, and renders fields that the rpMode 4 and 5 branch
 * reads back by name. That branch validates input, checks stock, and finds or creates the
 * destination row. In one transaction it changes units on both rows unless approval is requested
 * and inserts a stocktransfer row. Success is logged, notified and shown in the header buffer with
 * a print link.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Both URL forms reach this servlet.
 */
@WebServlet(name = "StockTransfer", urlPatterns = {"/StockTransfer", "/StockTransfer.jsp"})
public class StockTransferServlet extends BaseServlet {
    

    // Session and module checks run before rpMode is read. Modes 4 and 5 perform the transfer, 1
    // to 3 leave the body empty, and any other value draws the form, with writeOutput called after
    // the switch in each case.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        /*
         * START CUSTOM CODE - modulecode servletcode
         */
        AppHelper.checkModuleAccess(request, session, db, "104", true);
        /*
         * END CUSTOM CODE - modulecode servletcode
         */
        String scriptName = AppHelper.getScriptName(request);
        String rowId = "";
        StringBuilder render = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // messageBuilder is filled only by writePricedStockUnits at the end of a
                // successful transfer. On failure, appendReply still receives its empty content.
                StringBuilder messageBuilder = new StringBuilder();
                try {
                    AppHelper.validateRequest(request, db, session);
                    String transferredDate = AppHelper.dateParam(request, session, "DateTransfered");
                    // A missing date falls back to today, and users without permission 235 always
                    // get today whatever they sent. The form shows the date field only to users
                    // with 235.
                    if (transferredDate.isEmpty()) {
                        transferredDate = AppHelper.todayDate();
                    }
                    if (!session.isAccessAllowed(235)) {
                        transferredDate = AppHelper.todayDate();
                    }
                    String sUID = AppHelper.getTrimmedParam(request, "SUID");
                    int wareHouseID = AppHelper.getIntParamValue(request, "WareHouseID");
                    double qty = AppHelper.getDoubleParamValue(request, "Qty");
                    String remarks = AppHelper.getTrimmedParam(request, "Remarks");
                    int updateCPrices = 0;
                    // The flag check guards reading the value, and only a value of exactly 1 later
                    // copies prices. So CUpdateprices=1 sets updateCPrices to 1 and enables the
                    // cost price copy.
                    if (AppHelper.isTruthyFlag(AppHelper.getFlagParam(request, "CUpdateprices"))) {
                        updateCPrices = AppHelper.getIntParamValue(request, "CUpdateprices");
                    }
                    int updateSPrices = 0;
                    if (AppHelper.isTruthyFlag(AppHelper.getFlagParam(request, "SUpdateprices"))) {
                        updateSPrices = AppHelper.getIntParamValue(request, "SUpdateprices");
                    }
                    // Each check throws a ConnectionException with a user-facing message. All of
                    // them run before any statement in this branch writes to the database.
                    if (AppHelper.isEmptyString(transferredDate)) //Validate transfer date
                    {
                        throw new ConnectionException("Date Transfered not provided");
                    }
                    //Validate StockID
                    if (AppHelper.isEmptyString(sUID)) {
                        throw new ConnectionException("Stock Record Not Found");
                    }
                    //Validate Transfer Warehouse
                    if (wareHouseID == 0) {
                        throw new ConnectionException("Destination  " + session.getWareHouseLabel() + "ID not provided");
                    }
                    //Validate qty
                    if (qty <= 0) {
                        throw new ConnectionException("Quantity to be transferred not provided");
                    }
                    //Validate remarks
                    if (AppHelper.isEmptyString(remarks)) {
                        throw new ConnectionException("Remarks not provided");
                    }
                    Map filters_ = new HashMap<>();
                    if (AppHelper.isNotEmptyString(sUID)) {
                        filters_.put("StockID", sUID);
                    }
                    // Without permission 102 the lookup is limited to the user's own location, so
                    // a record elsewhere returns no row and fails as not found below.
                    if (!session.isAccessAllowed(102)) {//Is from a branch office
                        //Secure access to sessionuser' own location data only
                        filters_.put("LocationID", session.getLocationId() + "");
                    }
                    ResultSetWrapper rs = db.query("SELECT " + DefaultReport.buildStockRecordQuery( filters_));
                    if (!(rs.next())) {
                        throw new ConnectionException("The Specified Stock Record Not Found");
                    }
                    // The source must hold at least qty units. With 10 in stock, a qty of 10
                    // passes and leaves 0, while 12 gives -2 and throws.
                    if ((rs.getRoundedDouble("UnitsInStock") - qty) < 0) {
                        throw new ConnectionException("The Specified Stock does not have up to the specified Quantity:" + qty + " for transfer. It has: " + rs.getString("UnitsInStock") + " Units");
                    }
                    //Send notification if units in stock fall below re-order level
                    double newQty = rs.getRoundedDouble("UnitsInStock") - qty;
                    if (newQty < rs.getInt("ReOderLevel")) {
                        AppHelper.sendNotification(session, db, 41, "Units in stock:" + newQty + " of Stock-ID:" + rs.getInt("ID") + " " + session.getProductLabel() + ": " + rs.getString("Product") + " in " + session.getWareHouseLabel() + ": " + rs.getString("WareHouse") + "  is now below re-order level:" + rs.getInt("ReOderLevel"));
                    }
                    // Without permission 100 the destination warehouse must belong to the user's
                    // own office location.
                    if (!session.isAccessAllowed(100)) {//Only Warehouse in the same offie location is allowed
                        ResultSetWrapper rs_ = db.query("select `LocationID` from `warehouses` where `ID`='" + wareHouseID + "'");
                        rs_.next();
                        if (rs_.getInt("LocationID") != session.getLocationId()) {
                            throw new ConnectionException("Selected Destination  " + session.getWareHouseLabel() + " is not in your " + session.getOfficeLocationLabel());
                        }
                    }
                    Map filters = new HashMap<>();
                    filters.put("WareHouseID", wareHouseID + "");
                    // The destination name and office location are used only in the log text and
                    // the header message.
                    ResultSetWrapper warehouse = db.query("select " + DefaultReport.buildWarehouseQuery( filters));
                    warehouse.next();
                    String wareHouseName = warehouse.getString("Name");
                    String officeLocationName = warehouse.getString("OfficeLocation");
                   
                    
                    // WID is the source record's warehouse, so a transfer into the same warehouse
                    // is rejected.
                    if (rs.getInt("WID") == wareHouseID) {
                        throw new ConnectionException("Source  " + session.getWareHouseLabel() + ": " + rs.getString("WareHouse") + " is the same with destination " + session.getWareHouseLabel() + ":" + wareHouseName);
                    }


                    // Only ShouldApprove=1 counts as a request for approval, and such a request
                    // needs a receiver.
                    int shouldApprove = (AppHelper.getIntParamValue(request, "ShouldApprove") == 1 ? 1 : 0);
                    int receiverId = AppHelper.getIntParamValue(request, "ReceiverID");
                    if (shouldApprove != 0 && receiverId == 0) {
                        throw new ConnectionException("Specify the receiver");
                    }
                    // Both values are SQL fragments inserted unquoted into the stocktransfer row.
                    // By default the row is marked received at the current UTC time. Only with
                    // StockTransferApproval set to 1 and approval requested is it left at 0 with a
                    // NULL date. The unit changes below depend on shouldApprove alone.
                    String reciepientStatus = "1", reciepientDate = "UTC_TIMESTAMP()";
                    if (session.getSettingInt("StockTransferApproval") == 1 && shouldApprove != 0) {
                        reciepientStatus = "0";
                        reciepientDate = "NULL";                        
                    } 
                    // With no receiver given, the current user becomes the receiver.
                    if ((receiverId == 0)) {
                        receiverId = session.getUserId();
                    }
                    //Automatically create a stock record here in the destination warehouse if does not exist
                    db.beginTransaction();
                    int destinationStockRecord = 0;
                    // A destination record is one with the same product (PID) in the destination
                    // warehouse.
                    ResultSetWrapper rs_ = db.query("select `ID`,`Currency` from `stocks` where `PID`=" + rs.getString("PID") + " and `WID`=" + wareHouseID + "");
                    if (rs_.next()) {
                        destinationStockRecord = rs_.getInt("ID");
                        // Units move into an existing destination record only when no approval is
                        // requested, and in that case SupplierID is copied from the source as
                        // well.
                        if (shouldApprove == 0) {
                            String updatedStock = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+" + qty + ""+",`SupplierID` = "+rs.getString("SupplierID");
                            if (updateCPrices == 1) {//Update Old Costprice only when indicated so
                                updatedStock += ",`UnitCostPrice` =" + rs.getRoundedDouble("UnitCostPrice") + " ";
                            }
                            if (updateSPrices == 1) {//Update Old Selling price only when indicated so
                                updatedStock += ",`SellingPrice` =" + rs.getRoundedDouble("SellingPrice") + " ";
                            }
                            // Currency and ToGCRate follow whenever either price is copied, so
                            // copied prices stay in the source's currency.
                            if (updateCPrices == 1 || updateSPrices == 1) {//Update currency and rate whenever a price is updated
                                updatedStock += ",`Currency` ='" + rs.getInt("Currency") + "' " + ",`ToGCRate` =" + rs.getRoundedDouble("ToGCRate") + " ";
                            }
                            db.executeUpdate(updatedStock + " WHERE `ID` =" + destinationStockRecord + " ");
                        }
                    } else {
                        // A new destination record copies the source's prices, currency, rate,
                        // last stock date, reorder level and supplier. It starts with qty units,
                        // or 0 when approval is requested, and leaves LastSID NULL.
                        // fetchLastInsertId returns its generated ID.
                        db.executeUpdate("INSERT INTO `stocks` ( `ID` , `PID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `SellingPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `ReOderLevel`, `SupplierID` ) VALUES ( NULL , '" + rs.getString("PID") + "', " + "'" + wareHouseID + "', " + "" + (shouldApprove == 0 ? qty :"0")+ ", " + "" + rs.getRoundedDouble("UnitCostPrice") + ", " + "" + rs.getRoundedDouble("SellingPrice") + ", " + "'" + rs.getInt("Currency") + "', " + "" + rs.getRoundedDouble("ToGCRate") + ", " + "NULL, " + (AppHelper.isEmptyString(rs.getString("LastStockDate")) ? "NULL, " : "'" + rs.getString("LastStockDate") + "', ") + "'" + rs.getString("ReOderLevel") + "', " + "'" + rs.getString("SupplierID") + "'" + " )");
                        destinationStockRecord = db.fetchLastInsertId();
                    }
                    //Reduce  the source stock-record
                    if (shouldApprove == 0) {
                        db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + qty + " " + " WHERE `ID` ='" + escapeSql(sUID) + "' ");
                    }
                    //Insert Stock Transfer Record
                    db.executeUpdate("INSERT INTO `stocktransfer` (`ID` ,`SSID` ,`DSID` ,`Qty` ,`Currency` ,`UnitCostPrice` ,`ToGCRate` ,`Remarks`,`DateTransfered`,`DateTime` ,`DateTime_` ,`UserID`,`ReceiverID` ,`Recieved` ,`DateReceived`)VALUES (seq_next_val('stocktransfer') , '" + escapeSql(sUID) + "'" + ", '" + destinationStockRecord + "'" + ", '" + qty + "'" + ", '" + rs.getInt("Currency") + "'" + ", '" + rs.getRoundedDouble("UnitCostPrice") + "'" + ", '" + rs.getRoundedDouble("ToGCRate") + "'" + ",'" + escapeSql(remarks) + "'" + ",'" + escapeSql(transferredDate) + "'" + ", UTC_TIMESTAMP() " + ",UTC_TIMESTAMP() " + ", '" + session.getUserId() + "'   " + ", '" + receiverId + "'" + ", '" + reciepientStatus + "'" + ", " + reciepientDate + "" + ")   ");
                    // This ID is used for the print link in the header message.
                    int lastTransferRecord = db.getLastSequenceInsertId();
                    // The submission check runs after the writes but before the commit, so if it
                    // throws, the commit is not reached and a catch block reports the message.
                    AppHelper.validateRequestSubmission(request, db, session);

                    // A failed commit turns the database's last errors into the exception message.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }
                    // The log text is built from labelFor pieces and serves both the activity log
                    // and notification 13.
                    String logData = AppHelper.labelFor(session, "Transferred") + " " + qty + " " + AppHelper.labelFor(session, "units") + " " + AppHelper.labelFor(session, "of") + " :" + rs.getString("Product") + " " + AppHelper.labelFor(session, "from") + " " + AppHelper.labelFor(session, "Stock") + " " + AppHelper.labelFor(session, "Record") + ":" + sUID + " " + AppHelper.labelFor(session, "in") + " " + AppHelper.labelFor(session, session.getWareHouseLabel()) + ": " + rs.getString("WareHouse") + " " + AppHelper.labelFor(session, "of") + " " + AppHelper.labelFor(session, session.getOfficeLocationLabel()) + ":" + rs.getString("OfficeLocation") + " " + AppHelper.labelFor(session, "to") + " " + AppHelper.labelFor(session, "Stock") + " " + AppHelper.labelFor(session, "Record") + ": " + destinationStockRecord + " " + AppHelper.labelFor(session, "in") + " " + AppHelper.labelFor(session, session.getWareHouseLabel()) + " ID:" + wareHouseID + " " + wareHouseName + " " + AppHelper.labelFor(session, "of") + " " + AppHelper.labelFor(session, session.getOfficeLocationLabel()) + " " + officeLocationName;
                    AppHelper.logActivity(request, session, db, logData);
                    AppHelper.sendNotification(session, db, 13, logData);
                    
                    // Values from the database and the request pass through escapeHtml before
                    // going into the header message. The link opens the print page for the new
                    // transfer row.
                    session.setHeaderBuffer("Transferred: " + (qty + "") + " Units of :" + escapeHtml(rs.getString("Product")) + "<br/>From Stock Record:" + escapeHtml(sUID) + " in " + session.getWareHouseLabel() + ": " + escapeHtml(rs.getString("WareHouse")) + " of " + session.getOfficeLocationLabel() + ":" + escapeHtml(rs.getString("OfficeLocation")) + "<br/>To Stock Record: " + destinationStockRecord + " in " + session.getWareHouseLabel() + " ID:" + wareHouseID + " " + escapeHtml(wareHouseName) + "<br/> of " + session.getOfficeLocationLabel() + " " + escapeHtml(officeLocationName) + " successfully" + "<br/> <a  href='StockTransferPrint.jsp?_durl=1&ID=" + lastTransferRecord + "'>" + AppHelper.translateKey(session, "Open for Print") + "</a>");
                    rs.refreshRows();
                    AppHelper.writePricedStockUnits(db, session, request, messageBuilder);
                } catch (SQLException e) {
                    // SQL failures are logged with the last query run. Any other exception becomes
                    // footer text and the db error message.
                    AppHelper.logSqlFailure(db.getLastQuery(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setFooterBuffer(e.getMessage());
                    db.setErrorMessage(e.getMessage());
                }
                AppHelper.appendReply(render, session, messageBuilder.toString());
                break;
            default:
                //Get Default Transfer Details
                 ResultSetWrapper rs;
                // The record to transfer comes from ID, or from SUID when ID is empty; SUID is the
                // name the form posts back.
                rowId = AppHelper.getParamOrEmpty(request, "ID");
                if (AppHelper.isEmptyString(rowId)) {
                    rowId = AppHelper.getTrimmedParam(request, "SUID");
                }
                Map filters_ = new HashMap<>();
                if (AppHelper.isNotEmptyString(rowId)) {
                    filters_.put("StockID", rowId);
                }
                // This applies the same location restriction as the submit branch.
                if (!session.isAccessAllowed(102)) {//Is from a branch office
                    //Secure access to sessionuser' own location data only
                    filters_.put("LocationID", session.getLocationId() + "");
                }
                rs = db.query("SELECT " + DefaultReport.buildStockRecordQuery(filters_));                             
                rs.next();
                // vc controls whether the unit cost price row appears, and it needs permission
                // 243.
                int vc = 0;
                if (session.isAccessAllowed(243)) {//Show the unit cost price
                    vc = 1;
                }

                // Adds the rpMode 4 pair, the mode handled by the transfer branch.
                AppHelper.appendModeLink(render, session, scriptName, new String[]{"rpMode", "4"});
                // Supplier, product, warehouse and location names are escaped. Numbers go through
                // formatQuantity, and prices carry the record's currency symbol.
                AppHelper.appendHtml(render, "<table class=\"table table-condensed table-striped\"><tbody>" + "<tr><td>" + session.getSupplierLabel() + "</td><td>" + escapeHtml(rs.getString("Supplier")) + "</td></tr>" + "<tr><td>" + session.getProductLabel() + "</td><td>" + escapeHtml(rs.getString("Product")) + "</td></tr>" + "<tr><td>" + AppHelper.translateKey(session, "Units In Stock") + "</td><td>" + AppHelper.formatQuantity( rs.getRoundedDouble("UnitsInStock"),2) + "</td></tr>" + (vc == 1 ? "<tr><td>" + AppHelper.translateKey(session, "Unit Cost Price") + "</td><td>" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " " + AppHelper.formatQuantity( rs.getRoundedDouble("UnitCostPrice"),2) + "</td></tr>" : "") + "<tr><td>" + AppHelper.translateKey(session, "Selling Price") + "</td><td>" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " " + AppHelper.formatQuantity(rs.getRoundedDouble("SellingPrice"),2) + "</td></tr>" + "<tr><td>" + session.getWareHouseLabel() + "</td><td>" + escapeHtml(rs.getString("WareHouse")) + "</td></tr>" + "<tr><td>" + session.getOfficeLocationLabel() + "</td><td>" + escapeHtml(rs.getString("OfficeLocation")) + "</td></tr>" + "</tbody>" + "</table>");
                AppHelper.appendHtml(render, "<hr class=\"clear\" width=\"100%\" />");
                
                // The loaded record's ID is carried as SUID, which the submit branch reads back.
                AppHelper.appendHiddenId(render, session, "SUID", rs.getString("ID"), "Stock ID", scriptName + "_ID"); 
                
                // The date field is offered only with permission 235, matching the server-side
                // override to today.
                if (session.isAccessAllowed(235)) {
                    AppHelper.appendDateTransferField(render, session, "DateTransfered", "", "", AppHelper.translateKey(session, "Date Transferred"), true);
                }
                AppHelper.appendWarehouseField(render, session, "warehousepicker", "WareHouseID", "Destination " + session.getWareHouseLabel(), new String[]{});
                AppHelper.appendQtyField(render, session, "Qty", "", AppHelper.translateKey(session, "Quantity"), true);
                AppHelper.appendRemarksField(render, session, "Remarks", "", AppHelper.translateKey(session, "Remarks"),null, true, new String[]{"rows", "2", "maxlength", "250"});
                
                // Each checkbox is built with the values 1 and 0, and only 1 triggers a price copy
                // in the submit branch.
                AppHelper.appendUpdatePricesCheckbox(render, session, "CUpdateprices", "1", "0", false, AppHelper.translateKey(session, "Update destination stock-record's costprice"),null, new String[]{});
                AppHelper.appendUpdatePricesCheckbox(render, session, "SUpdateprices", "1", "0", false, AppHelper.translateKey(session, "Update destination stock-record's selling price"),null, new String[]{});
                
                // The approval and receiver fields appear only when StockTransferApproval is 1,
                // the same setting that lets a transfer stay pending.
                if (session.getSettingInt("StockTransferApproval") == 1) {
                    AppHelper.appendApproveCheckbox(render, session, "ShouldApprove", "1", new String[]{"id", scriptName + "FundFrom"});
                    AppHelper.appendUserPicker(render, session, "userpicker", "ReceiverID", AppHelper.translateKey(session, "Specify Receiver"), new String[]{});
                }
                AppHelper.appendFormFooter(render, session, scriptName);
                break;
        }
        AppHelper.writeOutput(request, response, db, session, AppHelper.translateKey(session, session.getWareHouseLabel() + " Stock Transfer"), render, rpMode);
    }

    /**
     * Escapes a value for use inside a single-quoted SQL string literal.
     */
    private static String escapeSql(String value) {
        // Backslashes are doubled before quotes are doubled, so an input like a\'b becomes a\\''b.
        // A null input passes through as null.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Encodes plain text for inclusion in HTML content.
     */
    private static String escapeHtml(String value) {
        // Ampersands are replaced first so the entities added by later replacements are not
        // escaped again: <a&b> becomes &lt;a&amp;b&gt;.
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // Matches the servlet name in the annotation.
    @Override
    public String getServletInfo() {
        return "StockTransfer";
    }
}
