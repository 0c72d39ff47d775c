/*
 * Handles a page that moves several stock items at once from one warehouse to a destination
 * warehouse. With rpMode 0 or any unlisted value it builds an entry form, and the form's embedded
 * script keeps a cart table of items; on submit, that script packs each row into the ItemsData
 * field. With rpMode 4 or 5 the servlet parses those rows back, checks access and quantities, and
 * inside one database transaction adjusts the source and destination stock records and writes one
 * stocktransfer row per item. When approval is required and requested, stock quantities are left
 * unchanged and the transfer rows are stored as not yet received.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.AppHelper;
import app.web2.WebUtils;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Both the plain path and the .jsp path reach this servlet, and the entry form posts back to the
 * .jsp path.
 */
@WebServlet(name = "StockTransferBulk", urlPatterns = {"/StockTransferBulk", "/StockTransferBulk.jsp"})
public class StockTransferBulkServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbManager, SessionSettings sessionSettings) {
        AppHelper.checkSession(request, response, sessionSettings, dbManager);
        // Module access "104" is checked after the session and before any request data is read or
        // written.
        AppHelper.checkModuleAccess(request, sessionSettings, dbManager, "104", true);
        String script = AppHelper.getScriptName(request);
        String showscripts = "";
        StringBuilder htm = new StringBuilder();
        int rpMode = WebUtils.getIntParam(request, "rpMode");
        // rpMode 1 to 3 add nothing to the body. 0 and unknown values render the entry form. 4 and
        // 5 process a submitted transfer, which is the value the form's search box posts.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 0:
            default:
                displayDataEntryForm(request, response, dbManager, sessionSettings, htm, script);
                break;
            case 4:
            case 5: {
                StringBuilder outhtm = new StringBuilder();
                // Every failure in the submission path, including the validation messages thrown
                // as ConnectionException, ends in one of the two catch blocks below rather than
                // escaping the method.
                try {
                    AppHelper.loadSettings(request, dbManager, sessionSettings);
                    String transfereddate = "";
                    // Only users passing access check 235 may choose the transfer date, which
                    // matches the form showing the date picker only under the same check. Everyone
                    // else gets the current date.
                    if (sessionSettings.isAccessAllowed(235)) {
                        transfereddate = AppHelper.dateValueIfPresent(request, sessionSettings, "DateTransfered");
                    }
                    if (transfereddate.isEmpty()) {
                        transfereddate = WebUtils.nowDateString();
                    }
                    // Both warehouse IDs are read as absolute integers, so a negative value posted
                    // by the client turns positive before any comparison.
                    int wid = WebUtils.getAbsIntParam(request, "WareHouseID");
                    int dwid = WebUtils.getAbsIntParam(request, "DestWareHouseID");
                    // The 200-character limit matches the maxlength the form sets on the Remarks
                    // textarea.
                    String remarks = WebUtils.getLimitedAttr(request, "Remarks", 200);
                    if (WebUtils.isBlank(transfereddate)) {
                        throw new ConnectionException("Date Transfered not provided");
                    }
                    // Rejects the request when the destination ID counts as empty according to
                    // isEmptyObject.
                    if (WebUtils.isEmptyObject(dwid)) {
                        throw new ConnectionException("Source " + sessionSettings.getWareHouseLabel() + " not Selected");
                    }
                    if (WebUtils.isBlank(remarks)) {
                        throw new ConnectionException("Remarks not provided");
                    }
                    // Compares only the posted IDs. Each stock record's own warehouse is compared
                    // with the destination again inside the item loop.
                    if (dwid == wid) {
                        throw new ConnectionException(AppHelper.translate(sessionSettings, "Source and Destination") + " " + AppHelper.translate(sessionSettings, sessionSettings.getWareHouseLabel()) + " " + AppHelper.translate(sessionSettings, "are the same"));
                    }
                    // Without access 100, the destination warehouse's LocationID must equal the
                    // user's location. The single-row query reads that LocationID for the chosen
                    // destination.
                    if (!sessionSettings.isAccessAllowed(100)) {//personal wid

                        ResultSetWrapper dwidRS = dbManager.query("select `LocationID` from `warehouses` where `ID`='" + dwid + "'");
                        dwidRS.next();
                        if (dwidRS.getInt("LocationID") != sessionSettings.getLocationId()) {
                            throw new ConnectionException(AppHelper.translate(sessionSettings, "Selected Destination") + "  " + AppHelper.translate(sessionSettings, sessionSettings.getWareHouseLabel()) + " " + AppHelper.translate(sessionSettings, "is not in your") + " " + AppHelper.translate(sessionSettings, sessionSettings.getOfficeLocationLabel()));
                        }
                    }
                    // Both flags stay 0 when their parameter is absent, and only a value of
                    // exactly 1 triggers the price updates further down.
                    int cup = 0, sup = 0;
                    if (WebUtils.isNotNullString(WebUtils.getParam(request, "CUpdateprices"))) {
                        cup = WebUtils.getAbsIntParam(request, "CUpdateprices");
                    }
                    if (WebUtils.isNotNullString(WebUtils.getParam(request, "SUpdateprices"))) {
                        sup = WebUtils.getAbsIntParam(request, "SUpdateprices");
                    }
                    // shouldinit is true only when the hidden ShouldApprove field posts 1. The
                    // form writes that field only when the StockTransferApproval setting is 1.
                    boolean shouldinit = WebUtils.getAbsIntParam(request, "ShouldApprove") == 1;
                    int rid = WebUtils.getAbsIntParam(request, "ReceiverID");
                    if (shouldinit && rid == 0) {
                        throw new ConnectionException("Specify the receiver");
                    }
                    String recieved = "";
                    String recieveddate = "";
                    // Pending approval needs both the setting and the posted flag: the row is
                    // stored with Recieved 0 and a NULL DateReceived. In every other case it is
                    // marked received now, using the database's UTC_TIMESTAMP() as raw SQL, which
                    // is why the value is not quoted in the insert.
                    if (sessionSettings.getSettingInt("StockTransferApproval") == 1 && shouldinit) {
                        recieved = "0";
                        recieveddate = "NULL";
                    } else {
                        recieved = "1";
                        recieveddate = "UTC_TIMESTAMP()";
                    }
                    // When no receiver was picked, and approval was not requested, the submitting
                    // user is recorded as receiver.
                    if (rid == 0) {
                        rid = sessionSettings.getUserId();
                    }
                    // From here on, all stock updates, transfer inserts and the form-submission
                    // record belong to one transaction that is committed only once, after the
                    // loop.
                    dbManager.beginTransaction();
                    // Stays null until the first transfer row is written, so a null after the loop
                    // means no item produced a transfer.
                    String insertids = null;

                    // ItemsData holds stock ID, measure multiplier and quantity per item, one value per line
                    String[] tr = WebUtils.splitBy("\n", WebUtils.trimString(WebUtils.getParam(request, "ItemsData")));
                    // The loop consumes three consecutive lines per item, so the posted data must
                    // come in complete triples; a trailing partial triple makes the index access
                    // throw. For example, "57\n12\n3\n60\n1\n5" yields two items: stock 57 and
                    // stock 60.
                    int len = WebUtils.arrayLength(tr);
                    int transfencount = 0;

                    for (int i = 0; i < len; i += 3) {
                        String wsid = WebUtils.escapeSqlString(tr[i]);
                        // The second line of each triple is the measure multiplier chosen in the
                        // cart's unit selector. Zero, which includes a value that does not parse,
                        // is treated as 1 so the quantity is never wiped out.
                        int qty = WebUtils.parseIntStripped(WebUtils.escapeSqlString(tr[i + 1]));
                        if (qty == 0) {
                            qty = 1;
                        }
                        // The quantity actually moved is in base units: quantity 3 with multiplier
                        // 12 (for example, boxes of twelve) gives 36 units.
                        double tobetransfered = WebUtils.parseDoubleSafe(WebUtils.escapeSqlString(tr[i + 2])) * qty;
                        // Non-positive or unparsable quantities skip the item without an error.
                        // The item then adds nothing to the ID list.
                        if (tobetransfered <= 0) {
                            continue;
                        }

                        Map<String, String> criteria = new HashMap<String, String>();
                        criteria.put("StockID", wsid);
                        // Without access 102, the stock lookup is limited to records in the user's
                        // own location, so a stock ID from another location finds no row and is
                        // skipped.
                        if (!sessionSettings.isAccessAllowed(102)) {//personal  wid

                            criteria.put("LocationID", sessionSettings.getLocationId() + "");
                        }
                        ResultSetWrapper rs = dbManager.query("SELECT " + DefaultReport.stockQuery(criteria));
                        // Only the first matching stock record is used. When none matches, the
                        // item is silently ignored rather than reported.
                        if (rs.next()) {
                            // Fails the whole submission, and so the whole transaction, if any
                            // single item asks for more than the rounded units in stock. For
                            // example, 40 in stock minus 36 passes, but minus 41 throws.
                            if (rs.getRoundedDouble("UnitsInStock") - tobetransfered < 0) {
                                throw new ConnectionException(AppHelper.translate(sessionSettings, "The specified stock-record does not have up to the specified quantity") + ":" + tobetransfered + " " + AppHelper.translate(sessionSettings, "for transfer. It has") + ": " + rs.getString("UnitsInStock") + " " + AppHelper.translate(sessionSettings, "Units"));
                            }
                            double unitsleft = rs.getRoundedDouble("UnitsInStock") - tobetransfered;

                            // Sends notification 41 when the units remaining after this transfer
                            // fall below the record's ReOderLevel, for example 4 left against a
                            // level of 5.
                            if (unitsleft < rs.getInt("ReOderLevel")) {
                                {
                                    String recmessage = "Units in stock:" + unitsleft + " of Stock-ID:" + rs.getInt("ID") + " " + sessionSettings.getProductLabel() + ": " + rs.getString("Product") + " in " + sessionSettings.getWareHouseLabel() + ": " + rs.getString("WareHouse") + "  is now below re-order level:" + rs.getInt("ReOderLevel");
                                    AppHelper.sendNotification(sessionSettings, dbManager, 41, recmessage);

                                }
                            }
                            // Stops when the source stock record already belongs to the
                            // destination warehouse, since the product would move onto itself.
                            if (rs.getInt("WID") == dwid) {
                                throw new ConnectionException(AppHelper.translate(sessionSettings, "Source") + "  " + AppHelper.translate(sessionSettings, sessionSettings.getWareHouseLabel()) + ": " + rs.getString("WareHouse") + " " + AppHelper.translate(sessionSettings, "is the same with destination") + " " + AppHelper.translate(sessionSettings, sessionSettings.getWareHouseLabel()));
                            }

                            //CHECK IF STOCK RECORD EXISTS IN DEST WID-------------------------------------------------------
                            int dsid = 0;

                            // Looks for a record of the same product (PID) already held in the
                            // destination warehouse; the first match receives the units.
                            ResultSetWrapper d1rs = dbManager.query("select `ID`,`Currency` from `stocks` where `PID`=" + rs.getString("PID") + " and `WID`=" + dwid + "");
                            if (d1rs.next()) {
                                {
                                    dsid = d1rs.getInt("ID");
                                    // While a transfer awaits approval, an existing destination
                                    // record is left completely untouched.
                                    if (!shouldinit) {
                                        // The supplier is copied from the source on every
                                        // immediate transfer, while prices change only when their
                                        // checkbox was ticked.
                                        String sq = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+" + tobetransfered + "" + ",`SupplierID` = " + rs.getString("SupplierID");
                                        //if there is price change, update the transfer-to-stock-records pricing
                                        if (cup == 1) {
                                            sq += ",`UnitCostPrice` =" + rs.getRoundedDouble("UnitCostPrice") + " ";
                                        }
                                        if (sup == 1) {
                                            sq += ",`SellingPrice` =" + rs.getRoundedDouble("SellingPrice") + " ";
                                        }
                                        // Currency and exchange rate are copied whenever either
                                        // price is copied, so the copied price stays in the
                                        // currency it was expressed in.
                                        if (cup == 1 || sup == 1) {
                                            sq += ",`Currency` ='" + rs.getInt("Currency") + "' "
                                                    + ",`ToGCRate` =" + rs.getRoundedDouble("ToGCRate") + " ";
                                        }
                                        sq += " WHERE `ID` =" + dsid + " ";
                                        dbManager.executeUpdate(sq);
                                    }
                                }
                            } else {
                                {
                                    // Creates the destination record when the product has none
                                    // there yet, copying prices, currency, rate, last stock date,
                                    // re-order level and supplier from the source. It starts at
                                    // zero units when approval is pending, otherwise at the
                                    // transferred quantity.
                                    String sq = "INSERT INTO `stocks` ( "
                                            + "`ID` , "
                                            + "`PID` , "
                                            + "`WID` , "
                                            + "`UnitsInStock` , "
                                            + "`UnitCostPrice` , "
                                            + "`SellingPrice` , "
                                            + "`Currency` , "
                                            + "`ToGCRate` , "
                                            + "`LastSID` , "
                                            + "`LastStockDate` , "
                                            + "`ReOderLevel`, "
                                            + "`SupplierID` ) "
                                            + "VALUES ( "
                                            + "NULL , "
                                            + "'" + rs.getString("PID") + "', "
                                            + "'" + dwid + "', "
                                            + "" + (!shouldinit ? tobetransfered : "0") + ", "
                                            + "" + rs.getRoundedDouble("UnitCostPrice") + ", "
                                            + "" + rs.getRoundedDouble("SellingPrice") + ", "
                                            + "'" + rs.getInt("Currency") + "', "
                                            + "" + rs.getRoundedDouble("ToGCRate") + ", "
                                            + "NULL, "
                                            + (WebUtils.isBlank(rs.getString("LastStockDate")) ? "NULL, " : "'" + rs.getString("LastStockDate") + "', ")
                                            + "'" + rs.getString("ReOderLevel") + "', '" + rs.getString("SupplierID") + "'" + " )";
                                    dbManager.executeUpdate(sq);

                                    // Either branch leaves dsid pointing at the destination record
                                    // that the transfer row will reference.
                                    dsid = dbManager.fetchLastInsertId();
                                }
                            }

                            // The source is debited only for immediate transfers, so a pending
                            // transfer changes neither record's units here.
                            if (!shouldinit) {
                                String fromq = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + tobetransfered + " " + " WHERE `ID` =" + rs.getInt("ID") + " ";
                                dbManager.executeUpdate(fromq);
                            }
                            // One transfer row per item: SSID is the posted stock ID and DSID the
                            // destination record. Qty is in base units, and cost, currency and
                            // rate come from the source record. The two timestamps use database
                            // UTC time, while DateTransfered holds the chosen or current date.
                            String fromtoq = "INSERT INTO `stocktransfer` (`ID` ,`SSID` ,`DSID` ,`Qty` ,`Currency` ,`UnitCostPrice` ,`ToGCRate` ,`Remarks`,`DateTransfered`,`DateTime` ,`DateTime_` ,`UserID`,`ReceiverID` ,`Recieved` ,`DateReceived`)"
                                    + "VALUES (seq_next_val('stocktransfer')  , '" + wsid + "'"
                                    + ", '" + dsid + "'"
                                    + ", '" + tobetransfered + "'"
                                    + ", '" + rs.getInt("Currency") + "'"
                                    + ", '" + rs.getRoundedDouble("UnitCostPrice") + "'"
                                    + ", '" + rs.getRoundedDouble("ToGCRate") + "'"
                                    + ",'" + remarks + "'"
                                    + ", '" + transfereddate + "'"
                                    + ",UTC_TIMESTAMP() "
                                    + ",UTC_TIMESTAMP() "
                                    + ", '" + sessionSettings.getUserId() + "' "
                                    + ", '" + rid + "'"
                                    + ", '" + recieved + "'"
                                    + ", " + recieveddate + "" + "  )   ";
                            dbManager.executeUpdate(fromtoq);
                            // The ID comes from the stocktransfer sequence used in the insert, and
                            // is collected into a comma list such as "15,16,17".
                            int insert_id = dbManager.getLastSequenceInsertId();
                            if (insertids == null) {
                                insertids = insert_id + "";
                            } else {
                                insertids += "," + insert_id;
                            }
                        }
                    }
                    // Thrown as a plain Exception, so the general catch shows this message in the
                    // footer.
                    if (insertids == null) {
                        throw new Exception("No stock-transfer was done. Please check the entries made");
                    }
                    // Recorded inside the same transaction, so it is committed together with the
                    // transfers.
                    WebUtils.recordFormSubmission(request, dbManager, sessionSettings);

                    // Only after a successful commit does the code log the activity, send
                    // notification 13 and set a header banner with a print link carrying the ID
                    // list. A failed commit becomes an error carrying the connector's last errors.
                    if (dbManager.commitSafely()) {
                        AppHelper.logActivity(request, sessionSettings, dbManager, AppHelper.translateTerm(sessionSettings, "Registered") + " " + AppHelper.translateTerm(sessionSettings, "stock") + " " + AppHelper.translateTerm(sessionSettings, "transfers") + " " + AppHelper.translateTerm(sessionSettings, "with") + " ID:" + insertids);
                        AppHelper.sendNotification(sessionSettings, dbManager, 13, AppHelper.translate(sessionSettings, "Registered") + " " + AppHelper.translateTerm(sessionSettings, "stock") + " " + AppHelper.translateTerm(sessionSettings, "transfers") + " " + AppHelper.translateTerm(sessionSettings, "with") + " ID:" + insertids);
                        sessionSettings.setHeaderBuffer(AppHelper.translate(sessionSettings, "Stock transfers with") + " IDs:" + insertids + " " + AppHelper.translate(sessionSettings, "registered") + "<br/> <a  href='StockTransferPrint.jsp?_durl=1&IDs=" + insertids + "'>" + AppHelper.translate(sessionSettings, "Open for Print") + "</a>");

                    } else {
                        throw new ConnectionException(dbManager.getLastErrors());
                    }

                    // Runs only when everything above succeeded, writing its output into outhtm.
                    AppHelper.writePricedStockUnits(dbManager, sessionSettings, request, outhtm);

                } catch (SQLException sqle) {
                    WebUtils.logSqlErrorNamed(dbManager.getLastQuery(), sqle, sessionSettings, getServletInfo());
                } catch (Exception e) {
                    // The message is shown in the page footer and also stored on the connector.
                    sessionSettings.setFooterBuffer(e.getMessage());
                    dbManager.setErrorMessage(e.getMessage());
                }
                // Appended on success and failure alike; after a failure outhtm is usually empty.
                WebUtils.appendOutput(htm, sessionSettings, outhtm.toString());
                break;
            }

        }
        AppHelper.writeOutput(request, response, dbManager, sessionSettings, AppHelper.translate(sessionSettings, "Bulk") + " " + AppHelper.translate(sessionSettings, sessionSettings.getWareHouseLabel()) + " " + AppHelper.translate(sessionSettings, "Stock Transfer"), htm, rpMode);
    }

    // Builds the transfer form: the pickers and fields that the rpMode 4 handler reads, an empty
    // cart table, and a script block. The script fills the cart from barcode or stock ID searches
    // and the item popup, then serialises it into ItemsData when the form is submitted.
    private void displayDataEntryForm(HttpServletRequest request, HttpServletResponse response, DbConnector dbManager, SessionSettings sessionSettings, StringBuilder htm, String script) {

        // The search box posts rpMode 4 to the .jsp path and wires the script's resetform,
        // Validate and confirmmessage functions in as form hooks.
        AppHelper.searchBox(htm, sessionSettings, script, "rpMode", "4",
                "onpostformreset", "pU.ps." + script + ".resetform", "action", "StockTransferBulk.jsp",
                "validator", "pU.ps." + script + ".Validate",
                "confirmmessage", "pU.ps." + script + ".confirmmessage"
        );
        // Shown only under access 235, the same check the server uses before reading
        // DateTransfered.
        if (sessionSettings.isAccessAllowed(235)) {
            WebUtils.appendDatePickerWithPresets(htm, sessionSettings, "DateTransfered", "", "", AppHelper.translate(sessionSettings, "Date Transferred"),
                    true);
        }
        // Changing the source empties the cart, copies the new source into the item popup's
        // warehouse field with ShowStockOnly set to 1, and resubmits the popup form so its list
        // matches the new warehouse.
        WebUtils.writePopupPickerGroup(htm, sessionSettings,
                "warehousepicker", "WareHouseID", "", AppHelper.translate(sessionSettings, "Source") + " " + AppHelper.translate(sessionSettings, sessionSettings.getWareHouseLabel()), true, true, "",
                "onchangecallback", "pU.ps." + script + ".resetform0();$$('SaleItemPopWareHouseID').value=$$$('" + script + "WareHouseID');$$('SaleItemPopShowStockOnly').value='1';$('#invoiceitempop_form').submit();", "id", script
                + "WareHouseID");

        WebUtils.writePopupPickerGroup(htm, sessionSettings,
                "warehousepicker", "DestWareHouseID", "", AppHelper.translate(sessionSettings, "Destination") + " " + AppHelper.translate(sessionSettings, sessionSettings.getWareHouseLabel()), true, true, "",
                "id", script
                + "DestWareHouseID");
        // Enter in either input or the + button adds the typed barcode or stock ID with the typed
        // quantity. When the BarcodeScanner setting is 1, the quantity starts at 1 so each scan
        // adds one unit.
        AppHelper.writeFormGroup(htm, sessionSettings, AppHelper.translate(sessionSettings, "Barcode /StockID"), ""
                + "<div class=\"input-group\" > "
                + "    <input size=\"6\"  type=\"text\" id=\"" + script + "SearchStockID\"  "
                + " onkeypress=\"doonenter(event,function(){pU.ps." + script + ".selectsearchstockid($$('" + script + "SearchStockID')," + "$$('" + script + "Qtyf')); return false;})\" />"
                + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + script + "SearchStockID')\"/>"
                + "     " + "" + AppHelper.translate(sessionSettings, "Qty") + ": "
                + "<input size=\"5\"  type=\"text\" id=\"" + script + "Qtyf\" value=\""
                + (sessionSettings.getSettingInt("BarcodeScanner") == 1 ? "1" : "") + "\" class=\"numeric\" "
                + " onkeypress=\"doonenter(event,function(){pU.ps." + script + ".selectsearchstockid($$('" + script + "SearchStockID')," + "$$('" + script + "Qtyf')); return false;})\" />"
                + "<input type=\"button\"   value=\"+\" title=\"" + AppHelper.translate(sessionSettings, "Add to cart")
                + "\"  onclick=\"pU.ps." + script + ".selectsearchstockid($$('" + script + "SearchStockID')," + "$$('" + script + "Qtyf')); return false;\"/>"
                + "</div>"
        );

        // Row 0 is the header. Each cart row built by addcartrow has seven cells: S/N,
        // description, quantity with unit selector, units in stock, delete link, hidden stock ID
        // and hidden row index.
        WebUtils.appendString(htm, ""
                + "     \n"
                + "<hr class=\"clear\" width=\"100%\" />"
                + "<div  class=\"scrolldiv table-responsive\">     "
                + "  <table  class=\"table table-condensed table-striped SalesItems\"  id=\"" + script + "SalesItems\" >"
                + "<thead>"
                + "<tr>"
                + "<th>" + AppHelper.translate(sessionSettings, "S/N") + "</th>"
                + "<th>" + AppHelper.translate(sessionSettings, "Description") + "</th>"
                + "<th>" + AppHelper.translate(sessionSettings, "Qty") + "</th>"
                + "<th>" + AppHelper.translate(sessionSettings, "Units In Stock") + "</th>"
                + "<th></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>"
                + "</tbody>"
                + "</table>"
                + "</div>");

        // Receives the table row count minus the header, which includes the trailing blank row.
        AppHelper.appendHiddenField(htm, sessionSettings, "Items", "", "id", script
                + "Items");
        // Filled by Validate with the newline-separated triples the server loop parses.
        AppHelper.appendHiddenField(htm, sessionSettings, "ItemsData", "", "id", script
                + "ItemsData");
        AppHelper.appendTextArea(htm, sessionSettings, "Remarks", "", AppHelper.translate(sessionSettings, "Remarks"), null, true, "maxlength", "200", "rows", "3");

        // Each toggle posts 1 when on and 0 when off, and the server applies price copying only
        // for 1.
        AppHelper.appendToggleCheckbox(htm, sessionSettings, "CUpdateprices", "1", "0", false, AppHelper.translate(sessionSettings, "Update destination stock-record's costprice"), null,
                new String[]{});
        AppHelper.appendToggleCheckbox(htm, sessionSettings, "SUpdateprices", "1", "0", false, AppHelper.translate(sessionSettings, "Update destination stock-record's selling price"), null,
                new String[]{});
        // Approval controls appear only under the StockTransferApproval setting: a hidden
        // ShouldApprove of 1 and a receiver picker. The server then requires a receiver.
        if (sessionSettings.getSettingInt("StockTransferApproval") == 1) {

            AppHelper.appendHiddenField(htm, sessionSettings, "ShouldApprove", "1",
                    "id", script
                    + "FundFrom"
            );
            AppHelper.writePopupPicker(htm, sessionSettings,
                    "userpicker", "ReceiverID", AppHelper.translate(sessionSettings, "Specify Receiver"),
                    new String[]{}
            );
        }

        WebUtils.dataEntryFormSubmitControls(htm, sessionSettings, script, AppHelper.translate(sessionSettings, "Cancel"), AppHelper.translate(sessionSettings, "Do Transfer"));

        // All functions below are stored under pU.ps plus the script name, and refer to elements
        // whose IDs carry the same script prefix.
        WebUtils.appendString(htm, "<script type=\"text/javascript\">");

        String scripts = "";
        {

            // The item popup picker is created only if it does not exist yet. activerow starts as
            // null and later points at the cart row being filled.
            WebUtils.appendString(htm, ""
                    + "if(!pU[\"invoiceitempoppicker\"])        {"
                    + "        pU.createPopupPicker('invoiceitempoppicker','invoiceitempop','InvoiceSalesItemsPopJS.jsp',3,0,null);        "
                    + "}"
                    + "pU.ps." + script + ".activerow=null;\n"
                    + "\t  pU.ps." + script + ".confirmmessage=function()\n"
                    + "{\n"
                    + " return '" + AppHelper.translate(sessionSettings, "About to execute bulk stock transfer") + ".\\n" + AppHelper.translate(sessionSettings, "SHOULD I CONTINUE") + "?';"
                    + "};\n"
            );
            // Checks the warehouse choices, then walks the rows from index 1 to skip the header,
            // ignoring rows with an empty stock ID cell such as the blank last row. Each kept row
            // adds stock ID, unit multiplier from the select (0 becomes 1) and quantity. An empty
            // result blocks submission.
            WebUtils.appendString(htm, " pU.ps." + script + ".Validate=function()\n"
                    + "{\n"
                    + "\tif ($$$('" + script + "WareHouseID')==\"\" ) {alert('" + AppHelper.translate(sessionSettings, "Select the  source") + " " + AppHelper.translate(sessionSettings, sessionSettings.getWareHouseLabel()) + "');return false;}\n"
                    + "\tif ($$$('" + script + "DestWareHouseID')==\"\" ) {alert('" + AppHelper.translate(sessionSettings, "Select the  destination") + " " + AppHelper.translate(sessionSettings, sessionSettings.getWareHouseLabel()) + "');return false;}\n"
                    + "\tif ($$$('" + script + "WareHouseID')==$$$('" + script + "DestWareHouseID')) {alert('" + AppHelper.translate(sessionSettings, "Source") + " " + AppHelper.translate(sessionSettings, sessionSettings.getWareHouseLabel()) + " " + AppHelper.translate(sessionSettings, "and destination") + " " + AppHelper.translate(sessionSettings, sessionSettings.getWareHouseLabel()) + " " + AppHelper.translate(sessionSettings, "are the same") + "');return false;}\n"
                    + "\t\n"
                    + "\t\n"
                    + "\tvar items=  $(\"#" + script + "SalesItems\").find(\"tr\")\n"
                    + "\tvar len=items.length;\n"
                    + "\tvar itemsdata=\"\";\n"
                    + "\tvar i=1;\n"
                    + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                    + "\t{\n"
                    + "\t\tvar sitem=$(items[i]).children();\n"
                    + "      if(sitem[5].innerHTML=='') continue;\n"
                    + "\n"
                    + "var qty_m=1;"
                    + " try{qty_m=1*$(sitem[2]).children().eq(1).children().eq(0).val() ;}catch(exception){}"
                    + " if(qty_m==0) qty_m=1;"
                    + "\n"
                    + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                    + "\t\titemsdata+=\"\" + sitem[5].innerHTML+\"\\n\";\n"
                    + "\t\titemsdata+=\"\" + qty_m+\"\\n\";"
                    + "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val() +\"\";\n"
                    + "\t}\n"
                    + "$$('" + script + "Items').value=(len-1);"
                    + "$$('" + script + "ItemsData').value=itemsdata;"
                    + "if(itemsdata=='') {alert('" + AppHelper.translate(sessionSettings, "the cart is empty") + "'); return false;}"
                    + "return true;"
                    + "}\n");

            // Makes the clicked row active, clears and re-triggers the popup's filter, opens the
            // popup bound to that row's hidden input, and focuses the filter.
            WebUtils.appendString(htm, "pU.ps." + script + ".showItemSelector=function(td)\n"
                    + "{\n"
                    + "pU.ps." + script + ".activerow=$(td).parent();"
                    + "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).val('').keyup();"
                    + "pU.invoiceitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                    + "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).focus();"
                    + "};\n"
            );

            // Normalises the input to upper-case alphanumerics. If a cart row already matches by
            // stock ID, barcode or bc_ class, the quantity is added to that row. Otherwise the
            // item is looked up in the popup table, or by request to the server for the source
            // warehouse. The StockID cell is set to the typed value before addcartrow runs, so a
            // new blank row is appended immediately without waiting for the reply.
            WebUtils.appendString(htm, "pU.ps." + script + ".selectsearchstockid=function(ele,qty)"
                    + "{\n"
                    + "var dat=filterAlphaNumeric(ele.value);\n"
                    + "dat=dat.toUpperCase();"
                    + " if(dat=='') {ele.focus();return;}"
                    + "if(qty.value=='') {alert('" + AppHelper.translate(sessionSettings, "Enter a quantity") + "');$('#" + script + "Qtyf').focus();return false;}"
                    + "var exists=$(\"tr[ssid='R_1_\"+dat+\"']\",$('#" + script + "SalesItems'));"
                    + "if(exists.length==0) "
                    + "exists=$(\"tr[barcode='R_1_\"+dat+\"']\",$('#" + script + "SalesItems'));"
                    + "if(exists.length==0) "
                    + "exists=$(\"tr.bc_\"+dat,$('#" + script + "SalesItems'));"
                    + "if(exists.length>0) "
                    + "{"
                    + "  var qtyedito=exists.eq(0).children('td').eq(2).children().eq(0);"
                    + "    qtyedito.val( (qtyedito.val()*1) + (qty.value*1) );"
                    + " qtyedito.change();"
                    + "} "
                    + "else{"
                    + "pU.ps." + script + ".activerow.children('td').eq(2).children().eq(0).val(qty.value);"
                    + "  var item=$('.invoiceitempoptable tr.R_1_'+dat);"
                    + "if(item.length==0) "
                    + "item=$('.invoiceitempoptable tr.bc_'+dat).eq(0);"
                    + "if(item.length>0) "
                    + "{"
                    + "pU.ps." + script + ".updatecart(null,item);"
                    + "} "
                    + "else{"
                    + "var itemrow=pU.ps." + script + ".activerow;"
                    + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + AppHelper.translate(sessionSettings, "Loading") + "...\");"
                    + "itemrow.children('td').eq(5).text(dat);\n"
                    + "pU.ajax({"
                    + "    type: 'GET',"
                    + "   dataType :'xml',"
                    + "   rpMode:2,"
                    + "   url: 'InvoiceSalesItemsPopJS.jsp?rpMode=2&stockpop=1&WareHouseID='+$$$('" + script + "WareHouseID')+'&SOSWUnits=1&BarcodeStockID='+dat,"
                    + "     success: function(data, textStatus)"
                    + "{"
                    + " var Result = data.getElementsByTagName('Result').item(0);"
                    + "if(Result==null){ "
                    + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> " + AppHelper.translate(sessionSettings, "No record found for Barcode or StockID") + ": \"+dat);"
                    + "return;"
                    + "}"
                    + "itemrow.attr('ssid','R_'+Result.getAttribute('Type')+'_'+Result.getAttribute('ID'));\n"
                    + "itemrow.attr('barcode','R_'+Result.getAttribute('Type')+'_'+Result.getAttribute('Barcode'));\n"
                    + "itemrow.addClass(Result.getAttribute('BarcodeVaried'));\n"
                    + "var actrowc=itemrow.children('td');\n"
                    + "pU.ps." + script + ".showmeasurecscaled($(actrowc[2]).children().eq(1),Result.getAttribute('Measure'),Result.getAttribute('MeasureC'));\n"
                    + " actrowc.eq(1).children().eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
                    + " actrowc[3].innerHTML=Result.getAttribute('UnitsInStock')+' '+Result.getAttribute('Measure');//Units in stock\n"
                    + " actrowc[5].innerHTML=Result.getAttribute('ID');//StockID\n"
                    + "$(actrowc[2]).children().eq(0).change();\n"
                    + "},"
                    + "     error: function (XMLHttpreq, textStatus) {"
                    + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> " + AppHelper.translate(sessionSettings, "Barcode  or StockID") + ": \"+dat+\" " + AppHelper.translate(sessionSettings, "Failed") + ":\"+textStatus);"
                    + "  }"
                    + "   });"
                    + "pU.ps." + script + ".addcartrow(false);"
                    + "} "
                    + "} "
                    + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
                    + "ele.value='';\n"
                    + "ele.focus();\n"
                    + "};\n"
            );

            // Writes the base measure and, when conversion data exists, replaces it with a select
            // whose values are cumulative multipliers. For example, measure "Piece" with
            // "12_Box,10_Carton" gives Piece 1, Box 12 and Carton 120.
            WebUtils.appendString(htm, " pU.ps." + script + ".showmeasurecscaled=function(active_element,m,mc)\n"
                    + "{\n"
                    + "active_element.text(m);        "
                    + "if(mc!=''){"
                    + "var MeasureC=mc.split(',');\n"
                    + "var  sele=\"<select style='max-width: 50px;' ><option value='1'>\"+m+\"</option>\";"
                    + " var qtym=1;"
                    + "for(i=0;i<MeasureC.length;i++)\n"
                    + "{"
                    + "var it=MeasureC[i].split('_');"
                    + "qtym*=it[0];"
                    + "sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;"
                    + "}"
                    + "sele+='<select>';"
                    + "active_element.html(sele);"
                    + "}"
                    + "}\n"
            );

            // Fills the active row from a popup table row: description from cell 0, stock ID from
            // 3, units in stock from 4, measure from 7 and conversions from 15. It marks the
            // quantity as required and then ensures a fresh blank row exists. Both warehouses must
            // be chosen first.
            WebUtils.appendString(htm, " pU.ps." + script + ".updatecart=function(active_element,tr_)\n"
                    + "{\n"
                    + "var tr=$(tr_);"
                    + "\tif ($$$('" + script + "WareHouseID')==\"\") {alert('" + AppHelper.translate(sessionSettings, "Select the source") + " " + sessionSettings.getWareHouseLabel() + "'); return;}\n"
                    + "\tif ($$$('" + script + "DestWareHouseID')==\"\") {alert('" + AppHelper.translate(sessionSettings, "Select a destination") + " " + sessionSettings.getWareHouseLabel() + "'); return;}\n"
                    + "pU.ps." + script + ".activerow.attr('ssid',tr.attr('ssid'));\n"
                    + "pU.ps." + script + ".activerow.attr('barcode',tr.attr('barcode'));\n"
                    + "pU.ps." + script + ".activerow.addClass(tr.attr('barcodevaried'));\n"
                    + "\t//update object\n"
                    + " var actrowc=pU.ps." + script + ".activerow.children('td');\n"
                    + " var datarowc=tr.children('td');\n"
                    + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[0].innerHTML;//Description\n"
                    + "$(actrowc[2]).children().eq(0).attr('required','required');\n"
                    + "pU.ps." + script + ".showmeasurecscaled($(actrowc[2]).children().eq(1),datarowc[7].innerHTML,datarowc[15].innerHTML);\n"
                    + " actrowc[3].innerHTML=datarowc[4].innerHTML;//units in stock\n"
                    + " actrowc[5].innerHTML=datarowc[3].innerHTML;//StockID\n"
                    + "actrowc=datarowc=null;\n"
                    + "pU.ps." + script + ".addcartrow(false);"
                    + "}\n"
            );

            // Appends a blank row only when the last row already has a stock ID, so exactly one
            // empty row stays at the end. With only the header, the default '1' forces a row. The
            // new index is the last row's hidden index plus 1, for example indexes 1 and 3 give 4,
            // which keeps element IDs unique after deletions.
            WebUtils.appendString(htm, " pU.ps." + script + ".addcartrow=function(fromblur)\n"
                    + "{\n"
                    + "\tvar len= $(\"#" + script + "SalesItems\").find(\"tr\").length;\n"
                    + "var textval='1';\n"
                    + "if(len>1) try{textval= $(\"#" + script + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"
                    + "if( textval!=''){"
                    + "\t\n"
                    + " var rowlen=0;"
                    + " try{rowlen=1*$(\"#" + script + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(6).text();}catch(exception){}\n"
                    + "  rowlen+=1;"
                    + "\t\n"
                    + "\t//construct object\n"
                    + " var cartitemid='" + script + "item_'+rowlen;"
                    + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                    + " cartitem +='<td>'+len+'</td>';//S/N\n"
                    + " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + script + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + script + ".updatecart\"/><span>" + AppHelper.translate(sessionSettings, "Click to select an item") + "</span></td>';//Description\n"
                    + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\" errmsg=\"Enter the quantity \" value=\"\" /><span></span></td>';//Qty\n"
                    + " cartitem +='<td></td>';//Units in stock\n"
                    + " cartitem +='<td><a  onclick=\"pU.ps." + script + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                    + " cartitem +='<td class=\"hide\"></td>';//StockID\n"
                    + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                    + " cartitem +='</tr>';\t\n"
                    + "\t//inject into table object\n"
                    + "\t$(\"#" + script + "SalesItems\").append(cartitem);\n"
                    + "cartitem=null;  \n"
                    + "$('.keydivfocused',$('#" + script + "invoiceform')).removeClass('keydivfocused');\n"
                    + "$('#'+cartitemid).children('td').eq(1).addClass('keydivfocused').prev().removeClass('keydivfocused');\n"
                    + " }\n"
                    + "\tpU.ps." + script + ".sortcartitem();\n"
                    + "}\n"
            );
            // Removes the row by its stable index, then calls addcartrow so a blank row remains
            // even if the removed row was the last one.
            WebUtils.appendString(htm, " pU.ps." + script + ".deletecartitem=function(ind)\n"
                    + "{\n"
                    + "\t//delete item from table \n"
                    + "\t$(\"#" + script + "item_\"+ind).remove();\n"
                    + "\t\n"
                    + "pU.ps." + script + ".addcartrow(false);"
                    + "\treturn false;\n"
                    + "\t\n"
                    + "}\n"
            );

            // Used when the source warehouse changes: removes all item rows and recreates the
            // single blank row.
            WebUtils.appendString(htm, " pU.ps." + script + ".resetform0=function()\n"
                    + "{\n"
                    + "\t$(\" .item\",$(\"#" + script + "SalesItems\")).remove();\n"
                    + "pU.ps." + script + ".addcartrow();"
                    + "}\n"
            );

            // Form reset hook: empties the cart like resetform0 and also clears the destination
            // picker if it exists.
            WebUtils.appendString(htm, " pU.ps." + script + ".resetform=function()\n"
                    + "{\n"
                    + "\t//alert('called');\n"
                    + "\t$(\" .item\",$(\"#" + script + "SalesItems\")).remove();\n"
                    + "pU.ps." + script + ".addcartrow();"
                    + "  if($$('" + script + "DestWareHouseID'))    $$('" + script + "DestWareHouseID').value=''; \n"
                    + "};\n"
            );

            // Renumbers the S/N cells from 1 in table order and makes the last row, normally the
            // blank one, the active row. The call after the function creates the first blank row
            // when the page loads.
            WebUtils.appendString(htm, " pU.ps." + script + ".sortcartitem=function()\n"
                    + "{\n"
                    + "//get number of children in SaleItems\n"
                    + "\tvar obj= $(\"#" + script + "SalesItems\").find(\"tr\")\n"
                    + "\tvar len=obj.length;\n"
                    + "\tvar i=1;\n"
                    + "      var $j=0;\n"
                    + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                    + "\t{\n"
                    + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                    + "\t}\n"
                    + "pU.ps." + script + ".activerow=$(obj[len-1]);"
                    + "}\n"
                    + "pU.ps." + script + ".addcartrow();\n"
                    + "\t\t\t\t  </script> \n"
            );
        }

    }

    @Override
    public String getServletInfo() {
        return "StockTransferBulk";

    }
}
