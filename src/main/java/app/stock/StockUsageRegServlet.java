/*
 * Renders a stock-usage entry form and also processes its submission, with the request parameter
 * rpMode choosing between the two. With no recognised mode it writes the header fields, an empty
 * items table and a script that fills the table and packs each row into ItemsData as four
 * newline-separated lines. Mode 4 or 5 parses those lines and checks that the batch reference is
 * unused. In one transaction it then inserts a header row into stock_used_b and, for each item,
 * lowers stocks, inserts a stock_used row and may post a journal. Every mode ends in
 * AppHelper.writeOutput.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.DoubleCounter;
import app.ledger.AccountingReport;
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
 * Both paths reach the same servlet; the form rendered below sets its action to the .jsp path, so
 * submissions come back here.
 */
@WebServlet(name = "StockUsageReg", urlPatterns = {"/StockUsageReg", "/StockUsageReg.jsp"})
public class StockUsageRegServlet extends BaseServlet {

    /**
     * Processes request to register stock used.
     *
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // The session check and the module access check both run before any mode is handled, so
        // neither the form nor a write is reached without them.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "250", true);

        // pid prefixes every element id and names the pU.ps namespace of the page's script
        // functions, so the server-built ids and the client code must use the same value.
        String pid = AppHelper.getScriptName(request);//ScriptName
        String Items = "";
        StringBuilder out = new StringBuilder();
        // The default branch gives the form an rpMode of 4, so a normal submit arrives as case 4;
        // modes 1 to 3 fall through to an empty body.
        final int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // transID is only filled after a successful commit, so on any failure the reply
                // below carries an empty string.
                StringBuilder transID = new StringBuilder();
                try {
                    //start validation if called from a post method
                    AppHelper.prepareStockUsage(request, db, session);

                    // The record-limit check runs before any parsing or writing, passing the
                    // translated label used in its messages.
                    AppHelper.checkRecordLimit2(db, session, "`stock_used_b`", AppHelper.translateText(session, "Stock") + " " + AppHelper.translateText(session, "Usage"));

                    // ItemsData is built by the page's Validate function: for each filled cart row
                    // it writes the stock ID, the measure multiplier, the typed quantity and the
                    // description with the note, one per line.
                    String itemsData = AppHelper.getRawParam(request, "ItemsData");// in usd from javascript format
                    itemsData = AppHelper.normalizeItems(itemsData);

                    String dateTime = AppHelper.getDateTimeParam(request, session, "DateTime");

                    String notes = AppHelper.getTextParam(request, "ANotes");

                    String batchRefNo = AppHelper.getTextParam(request, "BatchRefNo");
                    // A blank reference is generated as the date in the session's time zone
                    // formatted yyyyMMdd/, then four random digits, a slash and the user ID; for
                    // user 7 it ends like /4821/7.
                    if (AppHelper.isEmptyText(batchRefNo)) {
                        batchRefNo = AppHelper.formatNowInZone(session.timeZoneOffset, "yyyyMMdd/");
                        batchRefNo += AppHelper.randomDigitsString(4) + "/" + session.getUserId();
                    }

                    // The flag is read only when the session produces products, the same condition
                    // under which the form shows the toggle; any value other than 0 skips journal
                    // posting below.
                    int forProduction = 0;//if 1 do Not Post to Accounting
                    if (session.getProduceProducts() == 1 && AppHelper.hasValue(AppHelper.getRawParam(request, "ForProduction"))) {
                        forProduction = AppHelper.getIntParamValue(request, "ForProduction");
                    }

                    // Each item takes four lines, so the arrays hold lineCount/4 entries; eight
                    // lines give two items, and index i advances once per four lines read.
                    String[] SalesItemsL0 = AppHelper.splitOn("\n", itemsData);
                    int SalesItemsL0Len = AppHelper.arrayCount(SalesItemsL0);
                    int as = 0;
                    String[] stockID = new String[SalesItemsL0Len / 4];
                    double[] qty = new double[SalesItemsL0Len / 4];
                    String[] itemNotes = new String[SalesItemsL0Len / 4];
                    int i = -1;
                    for (as = 0; as < SalesItemsL0Len;) {
                        i++;
                        // Parsing as a long and printing it back leaves a plain digit string for
                        // the UPDATE and INSERT below; a non-numeric ID throws
                        // NumberFormatException, which the general catch turns into a message
                        // before any write.
                        stockID[i] = String.valueOf(Long.parseLong(AppHelper.trimValue(SalesItemsL0[as])));//stock item ID
                        as += 1;
                        // The multiplier comes from the measure select in the Qty cell; 0 is read
                        // as 1 so the quantity is never wiped out.
                        int mc = AppHelper.parseIntSafe(AppHelper.trimValue(SalesItemsL0[as]));//measure c
                        if (mc == 0) {
                            mc = 1;
                        }
                        as += 1;
                        // The stored quantity is in base units: 3 entered with a multiplier of 12
                        // gives 36.
                        qty[i] = AppHelper.parseDoubleSafe(AppHelper.trimValue(SalesItemsL0[as])) * mc;
                        as += 1;
                        // The fourth line holds the row's description plus its note text, kept as
                        // the item's note.
                        itemNotes[i] = AppHelper.trimValue(SalesItemsL0[as]);// note
                        as += 1;
                    }
                    //check if the BatchRefNo already Exist
                    ResultSetWrapper RS = db.query("select `ID_` from `stock_used_b` where `BatchRefNo`='" + sqlText(batchRefNo) + "'");
                    // A matching BatchRefNo aborts before the transaction begins, so a duplicate
                    // writes nothing.
                    if (RS.next()) {
                        throw new ConnectionException("Record already exist with given Batch/Ref/Inv No: " + batchRefNo);
                    }

                    // Everything from here to commitSafely belongs to one transaction: the header,
                    // every stock decrement, every usage row and every journal.
                    db.beginTransaction();
                    // DateTime and DateTime_ receive the same value, and empty notes are stored as
                    // NULL rather than an empty string.
                    db.executeUpdate("INSERT INTO `stock_used_b` (`ID_` ,"
                            + "`BatchRefNo`,"
                            + "`DateTime` ,"
                            + "`DateTime_` ,"
                            + "`ANotes` ,"
                            + "`UserID` )"
                            + "VALUES (seq_next_val('stock_used_b') ,"
                            + "'" + sqlText(batchRefNo) + "',"
                            + "'" + sqlText(dateTime) + "' , "
                            + "'" + sqlText(dateTime) + "' , "
                            + (notes.isEmpty() ? "NULL," : "'" + sqlText(notes) + "', ")
                            + ""
                            + session.getUserId()
                            + " "
                            + ")");
                    // SalesRecord is the new header ID; every stock_used row links to it through
                    // BatchID, and it is returned to the page as val.
                    int SalesRecord = db.getLastSequenceInsertId();

                    //Usage Table
                    int arrLen = 0;
                    // t holds the cost of one item at a time, because it is reset after each item,
                    // so each journal posts only that item's value.
                    DoubleCounter t = new DoubleCounter();
                    String Done = null;
                    String stid = "";
                    arrLen = AppHelper.arrayCount(stockID);

                    // Items are handled in cart order, and the first failing item throws, which
                    // leaves the loop and skips the commit.
                    for (int k = 0; k < arrLen; k++) {//Execute For Each Stock
                        Map _args = new HashMap();
                        _args.put("StockID", stockID[k]);
                        _args.put("LocationID", "" + session.getLocationId());
                        // The stock query comes from DefaultReport for this stock ID at the
                        // session's location; when several rows match, the one with the most units
                        // in stock is used.
                        stid = "SELECT " + DefaultReport.buildStockQueryFields(_args);
                        ResultSetWrapper RS4 = db.query(stid + " order by `UnitsInStock` desc");
                        if (RS4.next()) {
                            //Check Quantity From Stock first
                            if (RS4.getRoundedDouble("UnitsInStock") - AppHelper.quantityValue(qty[k]) < 0.0) {
                                throw new ConnectionException(AppHelper.translateText(session, "The Specified Stock") + " ID: " + RS4.getInt("ID") + " : " + RS4.getString("Product") + " in " + session.getWareHouseLabel() + ": " + RS4.getString("WareHouse") + " " + AppHelper.translateText(session, "does not have up to the specified") + " " + AppHelper.translateText(session, "Quantity") + ":" + qty[k] + ". " + AppHelper.translateText(session, "It has") + ": " + RS4.getString("UnitsInStock") + " " + AppHelper.translateText(session, "Units"));
                            }
                            //check if RS4.units_in_stock-Qty < ReOrder Level
                            if ((RS4.getRoundedDouble("UnitsInStock") - AppHelper.quantityValue(qty[k])) < RS4.getInt("ReOderLevel")) {
                                AppHelper.sendNotification(session, db, 41, "Units in stock:" + (RS4.getRoundedDouble("UnitsInStock") - AppHelper.quantityValue(qty[k])) + " of Stock-ID:" + RS4.getInt("ID") + " " + session.getProductLabel() + ": " + RS4.getString("Product") + " in " + session.getWareHouseLabel() + ": " + RS4.getString("WareHouse") + "  is now below re-order level:" + RS4.getInt("ReOderLevel"));
                            }
                            //Reduce Stock
                            db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = "
                                    + "`UnitsInStock`-" + qty[k]
                                    + " "
                                    + " WHERE `ID` =" + stockID[k]
                                    + " "
                            );

                            // The item value is in the general currency: quantity × unit cost ×
                            // ToGCRate, so 36 × 2.5 × 1.2 gives 108. It uses values RS4 read
                            // before the UPDATE above.
                            t.add(AppHelper.quantityValue(qty[k]) * RS4.getRoundedDouble("UnitCostPrice") * RS4.getRoundedDouble("ToGCRate"));

                            // Each usage row keeps the currency, rate and cost price read at this
                            // moment, so later price changes do not alter it.
                            db.executeUpdate("INSERT INTO `stock_used` set "
                                    + "`ID`=seq_next_val('stock_used'),"
                                    + "`BatchID`='" + SalesRecord + "'"
                                    + ",`StockID`= '" + stockID[k] + "'"//Stock ID
                                    + ",`Note` " + "='" + sqlText(itemNotes[k]) + "'"
                                    + ",`Qty`='" + qty[k] + "' "
                                    + ",`Currency`='" + RS4.getInt("Currency") + "'"
                                    + ",`ToGCRate`=" + RS4.getRoundedDouble("ToGCRate")
                                    + "" + ",`UnitCostPrice`='" + RS4.getRoundedDouble("UnitCostPrice") + "'"
                                    + " "
                            );
                            // Done gathers the new usage IDs as a comma list such as "15,16,17".
                            int StockUsedID = db.getLastSequenceInsertId();
                            if (Done == null) {
                                Done = StockUsedID + "";
                            } else {
                                Done = Done + "," + StockUsedID;
                            }
                            // Each item gets its own journal of type 35, keyed by its usage ID and
                            // dated with only the date part of the entered date/time.
                            if (forProduction == 0) {
                                AccountingReport.postJournal(request, db, session, StockUsedID, 35, t.getValue(), AppHelper.datePartOf(dateTime), AppHelper.translateLabel(session, "Stock") + " " + AppHelper.translateLabel(session, "Usage") + " with ID:" + StockUsedID + " ref no:" + batchRefNo);
                            }
                            // Resetting here keeps the next item's journal from including this
                            // item's value.
                            t.setValue(0.00);
                        } else {// stock not found
                            // A stock ID with no row at the session's location aborts the whole
                            // batch.
                            throw new ConnectionException(AppHelper.translateText(session, "The Specified Stock Record Not Found"));
                        }
                    }
                    //re-check successful submission of the transaction(to avoid re-submisson)
                    AppHelper.recordSubmission(request, db, session);

                    // A failed commit becomes an exception carrying the database errors, so the
                    // log, notification and reply element below are skipped.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }

                    // Logging, notification type 30 and the header message all follow the commit,
                    // so they run only for stored batches.
                    AppHelper.logActivity(request, session, db, AppHelper.translateLabel(session, "Registered") + " " + AppHelper.translateLabel(session, "Stock") + " " + AppHelper.translateLabel(session, "usage") + " " + AppHelper.translateLabel(session, "with") + " " + AppHelper.translateLabel(session, "Batch/Ref-No") + ":" + batchRefNo);
                    AppHelper.sendNotification(session, db, 30, AppHelper.translateLabel(session, "Registered") + " " + AppHelper.translateLabel(session, "Stock") + " " + AppHelper.translateLabel(session, "usage") + " " + AppHelper.translateLabel(session, "with") + " " + AppHelper.translateLabel(session, "Batch/Ref-No") + ":" + batchRefNo);
                    session.setHeaderBuffer(AppHelper.translateText(session, "Stock") + " " + AppHelper.translateText(session, "Usage Batch/Ref-No") + ": '" + batchRefNo + "'  " + AppHelper.translateText(session, "registered"));

                    // The reply element carries the batch reference, a description and the header
                    // ID as val.
                    transID.append("<TransactionID ");
                    transID.append("BatchRefNo=\"" + batchRefNo + "\" ");
                    transID.append("tdesc=\"Stock Usage - " + batchRefNo + "\" ");
                    transID.append("val=\"" + SalesRecord + "\" ");

                    transID.append(" />");
                } catch (SQLException e) {
                    // SQL failures are logged together with the last query text and this servlet's
                    // info string.
                    AppHelper.logSqlFailure(db.getLastQuery(), e, session, getServletInfo());
                } catch (Exception e) {
                    // Other failures, such as a duplicate reference, a shortfall or a parse error,
                    // put the message in the page footer and in the connector's error message.
                    session.setFooterBuffer(e.getMessage());
                    db.setErrorMessage(e.getMessage());
                }
                // The reply is written on both success and failure; after a failure it is empty.
                AppHelper.appendReply(out, session, transID.toString());
                break;

            default:
                // These name/value pairs wire the form to the script below: submit with rpMode 4,
                // reset via resetform, check via Validate, and hand printing to callprint.
                AppHelper.appendFormAttributes(out, session, pid, new String[]{
                    "rpMode",
                    "" + 4,
                    "onpostformreset",
                    "pU.ps." + pid + ".resetform",
                    "action",
                    "StockUsageReg.jsp",
                    "validator",
                    "pU.ps." + pid + ".Validate",
                    "printpophandler",
                    "pU.ps." + pid + ".callprint"
                });

                // The production toggle appears only when the session produces products, matching
                // the condition under which the server reads ForProduction.
                if (session.getProduceProducts() == 1) {
                    AppHelper.appendToggleOption(out, session, "ForProduction", "1", "0", false, AppHelper.translateText(session, "Used for " + session.getProductLabel() + "'s Production"), null, new String[0]);
                }

                // The date/time field defaults to the current time in the session's time zone.
                AppHelper.writeDateTimeField(out, session, "DateTime", AppHelper.nowDateTimeFor(session.timeZoneOffset), AppHelper.translateText(session, "Date/Time Used"), true);

                AppHelper.appendBatchField(out, session, "BatchRefNo", "", AppHelper.translateText(session, "Batch / Reference No"),
                        pid + "BatchRefNo",
                        25);

                // The notes field's id lets addprodrequrement append "For: qty measure of name"
                // text to it.
                AppHelper.writeNotesField(out, session, "ANotes", "", AppHelper.translateText(session, "Remarks"), null, false, new String[]{"maxlength", "250", "rows", "1", "id", pid + "ANotes"});

                // Only the header is written here; rows are added by addcartrow. Each row has
                // seven visible cells (S/N, description, notes, qty with measure, cost, amount,
                // delete) plus hidden cells 7 to 10: stock ID, units in stock, a running row
                // number and an updated flag.
                AppHelper.appendHtml(out, "<hr class=\"clear\" width=\"100%\" />"
                        + "<div  class=\"scrolldiv table-responsive\">       <table  class=\"table table-condensed table-striped SalesItems\"  id=\"" + pid + "SalesItems\"  >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + AppHelper.translateText(session, "S/N") + "</th>"
                        + "<th>" + AppHelper.translateText(session, "Description") + "</th>"
                        + "<th>" + session.getItemNotesLabel() + "</th>"
                        + "<th>" + AppHelper.translateText(session, "Qty") + "</th>"
                        + "<th>" + AppHelper.translateText(session, "Cost Price") + "</th>  "
                        + "<th>" + AppHelper.translateText(session, "Amount") + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<hr class=\"clear\" width=\"100%\" />");

                // Validate fills Items with the table's row count minus the header and ItemsData
                // with the four-line-per-item text the server parses.
                AppHelper.appendHiddenInput(out, session, "Items", "", new String[]{"id", pid + "Items"});
                AppHelper.appendHiddenInput(out, session, "ItemsData", "", new String[]{"id", pid + "ItemsData"});

                AppHelper.appendHtml(out, "<div class=\"col-sm-6 padding-lr-20\" >");
                AppHelper.appendHtml(out, "<div class=\"form-group no-margin-bottom\">" + AppHelper.translateText(session, "Value of Stock Used") + "</div>");
                AppHelper.appendHtml(out, "<div class=\"form-group\">");
                // The read-only total is set by calcTotal_Vat, which sums every row's amount cell.
                AppHelper.appendTotalField(out, session, "TotalValue", "0", session.getCurrencyHtmlEntity(), true, pid,
                        new String[]{
                            "id",
                            pid + "Total",
                            "readonly",
                            "readonly"
                        });
                AppHelper.appendHtml(out, "</div>");
                AppHelper.appendHtml(out, "</div>");

                // The production-requirement picker is shown under the same condition as the
                // toggle above.
                if (session.getProduceProducts() == 1) {
                    AppHelper.appendHtml(out, "<div class=\"col-sm-6 padding-lr-20\" >");
                    AppHelper.appendHtml(out, "<div class=\"form-group no-margin-bottom \">" + AppHelper.translateText(session, "Production Requirement Entries") + ":</div>");
                    AppHelper.appendLabeledGroupStart(out, session, AppHelper.translateText(session, session.getProductLabel()));
                    // Picking an option copies its baseqty into the quantity box, so Add with no
                    // edit uses the recipe's base amount.
                    AppHelper.appendHtml(out, "<select class=\"form-control\" id=\"" + pid + "ProductionRequirement\" onchange=\"$$('" + pid
                            + "QtyP').value=this.options[this.selectedIndex].attributes['baseqty'].value\" >"
                            + "<option value='' baseqty=''></option>");

                    // Only requirements with a non-empty PIDs list are offered; each option
                    // carries comma lists of component product IDs and their quantities for the
                    // script.
                    ResultSetWrapper RS3 = db.query("SELECT `prodrequirements`.*,`products`.`Name`,`products`.`Measure` FROM `prodrequirements`,`products` "
                            + "where   `products`.`ID`=`prodrequirements`.`ProductID` && `prodrequirements`.`PIDs`!='' ");
                    while (RS3.next()) {
                        AppHelper.appendHtml(out, "<option value='" + AppHelper.escapeHtml(RS3.getString("ProductID")) + "'"
                                + "name='" + AppHelper.escapeHtml(RS3.getString("Name")) + "'"
                                + "measure='" + AppHelper.escapeHtml(RS3.getString("Measure")) + "'"
                                + "baseqty='" + AppHelper.escapeHtml(RS3.getString("BaseQty")) + "'"
                                + "pids='" + AppHelper.escapeHtml(RS3.getString("PIDs")) + "'"
                                + "pqtys='" + AppHelper.escapeHtml(RS3.getString("PQtys")) + "'"
                                + " >" + AppHelper.escapeHtml(RS3.getString("Name")) + AppHelper.escapeHtml(RS3.getString("Measure")) + "</option>");
                    }
                    RS3.refreshRows();
                    AppHelper.appendHtml(out, "</select>");
                    AppHelper.closeFormGroup(out, session);

                    AppHelper.appendLabeledGroupStart(out, session, AppHelper.translateText(session, "Quantity"));
                    // Add scales every component by entered quantity / baseqty: with baseqty 2 and
                    // 4 entered, a component needing 3 gets 6, which is then put into the cart
                    // through the stock picker rows.
                    AppHelper.appendHtml(out, "<div class=\"input-group\" >"
                            + "     <input size=\"3\"   type=\"text\" id=\"" + pid + "QtyP\"    />"
                            + " <input type=\"button\"  class=\"btn btn-default ml10\" value=\"" + AppHelper.translateText(session, "Add") + "\" onclick=\"pU.ps." + pid + ".addprodrequrement(); return false;\"  />"
                            + "</div>");
                    AppHelper.closeFormGroup(out, session);
                    AppHelper.appendHtml(out, "</div>");
                }

                // Validate skips rows whose hidden stock cell is empty, and addcartrow appends a
                // blank row only when the last row holds a stock, so one blank row always trails.
                // showmeasurecscaled turns "12_Box,10_Carton" into options worth 12 and 120.
                // editQtyPrice scales the cost from initval by that value and warns when quantity
                // × multiplier exceeds units in stock. Row ids use the last hidden row number plus
                // one, so ids stay unique after deletions while sortcartitem renumbers S/N.
                AppHelper.appendHtml(out, "<script type=\"text/javascript\">if(!pU[\"stockusagepoppicker\"])        {        pU.createPopupPicker('stockusagepoppicker','stockusagepop','StockUsageItemsPop.jsp',3,0,null);        }pU.ps." + pid + ".activerow=null;\n"
                        + " pU.ps." + pid + ".Validate=function()\n"
                        + "{\n"
                        + "\t\n"
                        + "\tvar items=  $(\"#" + pid + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=items.length;\n"
                        + "\tvar itemsdata=\"\";\n"
                        + "\tvar i=1;\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                        + "\t{\n"
                        + "\t\tvar sitem=$(items[i]).children();\n"
                        + "      if(sitem[7].innerHTML=='') continue;\n"
                        + "\n"
                        + "var qty_m=1;"
                        + " try{qty_m=1*$(sitem[3]).children().eq(1).children().eq(0).val() ;}catch(exception){}"
                        + " if(qty_m==0) qty_m=1;"
                        + "\n"
                        + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                        + "\t\titemsdata+=\"" + "" + "\" + sitem[7].innerHTML+\"\\n\";\n"//stockID
                        + "\t\titemsdata+=\"" + "" + "\" + qty_m+\"\\n\";"//measure multiplier
                        + "\t\titemsdata+=\"" + "" + "\" + $(sitem[3]).children().eq(0).val() +\"\\n\";\n"//QTY
                        + "\t        itemsdata+=\"" + "" + "\" + sitem.eq(1).children().eq(1)[0].innerHTML +\" \"+$(sitem[2]).children().eq(0).val() + \"\";\n"//Description and note
                        + "\t}\n"
                        + "$$('" + pid + "Items').value=(len-1);"
                        + "$$('" + pid + "ItemsData').value=itemsdata;"
                        + "if(itemsdata=='') {alert('" + AppHelper.translateText(session, "the cart is empty") + "'); return false;}"
                        + "if(!confirm('" + AppHelper.translateText(session, "About to execute Stock Usage Entry") + "\\n "
                        + AppHelper.translateText(session, "SHOULD I CONTINUE") + "?')) return false;\n"
                        + "return true;"
                        + "\t\n"
                        + "}\n"
                        + " pU.ps." + pid + ".callprint=function(BatchID,tdesc)\n"
                        + "{\n"
                        + "\tif(!pU.isbhtml) pU.load_atag_url(\"StockUsagePrinter.jsp?BatchID=\"+BatchID,tdesc);\n"
                        + "}\n"
                        + " pU.ps." + pid + ".editQtyPrice=function(ele)\n"
                        + "{\n"
                        + " var  actrowc=$(ele).parent().parent().children('td');\n"
                        + " var tqty=filter($(actrowc[3]).children().eq(0).val());"
                        + " var qty_m=1;try{qty_m=1*$(actrowc[3]).children().eq(1).children().eq(0).val();}catch(exception){}"
                        + " if(isNaN(qty_m)) qty_m=0;"
                        + " if(qty_m!=0){"
                        + "actrowc[4].innerHTML=format(qty_m*filter($(actrowc[4]).attr('initval')));"
                        + "}\n"
                        + "   actrowc[5].innerHTML= format( tqty*filter(actrowc[4].innerHTML)) ;//Total\n"
                        + "tqty=tqty*qty_m;"
                        + " if(actrowc[10].innerHTML=='1' &&  tqty > filter(actrowc[8].innerHTML)){ alert('" + AppHelper.translateText(session, "Units In Stock") + ": '+actrowc[8].innerHTML+' " + AppHelper.translateText(session, "of stock item") + ": '+unescape(actrowc.eq(1).children().eq(1).text())+' \\n" + AppHelper.translateText(session, "is lesser than the specified  Qty") + ": '+tqty+'\\n " + AppHelper.translateText(session, "This transaction may not execute") + "!'); }\n"
                        + "\tpU.ps." + pid + ".calcTotal_Vat(true);\n"
                        + "};\n"
                        + " pU.ps." + pid + ".calcTotal_Vat=function(fromblur)\n"
                        + "{\n"
                        + "\tvar obj= $(\"#" + pid + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=obj.length;\n"
                        + "\tvar i=1;"
                        + " var Amount=0;\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                        + "\t{\n"
                        + "\t\tAmount+=(1*filter($(obj[i]).children()[5].innerHTML));\n"
                        + "\t}\n"
                        + "  $$('" + pid + "Total').value=Amount;\n"
                        + "$$('" + pid + "Total').value=format($$$('" + pid + "Total'));"
                        + "};\n"
                        + "pU.ps." + pid + ".showItemSelector=function(td)\n"
                        + "{\n"
                        + "pU.ps." + pid + ".activerow=$(td).parent();"
                        + "pU.stockusagepoppicker.dpDiv.find('.stock_poptable input.filter').eq(1).val('').keyup();"
                        + "pU.stockusagepoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                        + "pU.stockusagepoppicker.dpDiv.find('.stock_poptable input.filter').eq(1).focus();"
                        + "};\n"
                        + " pU.ps." + pid + ".addprodrequrement=function()"
                        + "{\n"//Produce Product measure of quantity
                        + "    var sele=$$('" + pid + "ProductionRequirement'); "
                        + "   var qty=$$$('" + pid + "QtyP'); "
                        + " if(sele.value=='' || qty=='' || qty==0) return false;"
                        + "var name= sele.options[sele.selectedIndex].attributes['name'].value;"
                        + "var measure= sele.options[sele.selectedIndex].attributes['measure'].value;"
                        + "var baseqty= sele.options[sele.selectedIndex].attributes['baseqty'].value;"
                        + "var pids= sele.options[sele.selectedIndex].attributes['pids'].value;"
                        + "var pqtys= sele.options[sele.selectedIndex].attributes['pqtys'].value;"
                        + "       var pids_=pids.split(',');\n"
                        + "       var pqtys_=pqtys.split(',');\n"
                        + "       var $len=pids_.length;\n"
                        + "       var $i;\n"
                        + "      var ratio=qty/baseqty;\n"
                        + "      for($i=0;$i<$len;$i++)\n"
                        + "      {\n"
                        + " var aqty_ele=pU.ps." + pid + ".activerow.children('td').eq(3).children().eq(0);"
                        + "aqty_ele.val(todecimal(ratio*pqtys_[$i],2));"
                        + "          var item=$('tr.PID__'+pids_[$i],$('#stockusagepopcontents'));"
                        + "if(item.length>0) "
                        + "{"
                        + "var ind=0;"
                        + " if(item.length>1){"
                        + "for(var j=0;j<item.length;j++) if(item.eq(j).children('td').eq(2).text()!=='') {ind=j;break;}"
                        + "}"
                        + "pU.ps." + pid + ".updatecart(null,item.eq(ind));"
                        + "pU.ps." + pid + ".editQtyPrice(aqty_ele);"
                        + "} "
                        + "      }\n"
                        + "if($$$('" + pid + "ANotes')=='') $$('" + pid + "ANotes').value='For: '+qty+measure+' of '+name; "
                        + " else $$('" + pid + "ANotes').value+=', '+qty+measure+' of '+name; "
                        + " return false;"
                        + "}\n"
                        + " pU.ps." + pid + ".showmeasurecscaled=function(active_element,m,mc)\n"
                        + "{\n"
                        + "active_element.text(m);        "
                        + "if(mc!=''){"
                        + "var MeasureC=mc.split(',');\n"
                        + "var  sele=\"<select style='max-width: 50px;' onchange='pU." + "ps." + pid + ".editQtyPrice($(this).parent().prev())'><option value='1'>\"+m+\"</option>\";"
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
                        + " pU.ps." + pid + ".updatecart=function(active_element,tr_)\n"
                        + "{\n"
                        + "var tr=$(tr_);"
                        + "\t//update object\n"
                        + " var actrowc=pU.ps." + pid + ".activerow.children('td');\n"
                        + " var datarowc=tr.children('td');\n"
                        + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                        + "pU.ps." + pid + ".showmeasurecscaled($(actrowc[3]).children().eq(1),datarowc[4].innerHTML,datarowc[6].innerHTML);\n"
                        + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML+' / '+datarowc[3].innerHTML;//Description/Warehouse\n"
                        + " actrowc[4].innerHTML=datarowc[5].innerHTML;//Cost Price\n"
                        + " $(actrowc[4]).attr('initval',actrowc[4].innerHTML);"
                        + " actrowc[7].innerHTML=datarowc[0].innerHTML;//Service/StockID\n"
                        + ""
                        + " actrowc[8].innerHTML=datarowc[2].innerHTML;//UnistInStock\n"
                        + " actrowc[10].innerHTML=1;//updated\n"
                        + "actrowc=datarowc=null;\n"
                        + "pU.ps." + pid + ".addcartrow();"
                        + "}\n"
                        + " pU.ps." + pid + ".addcartrow=function()\n"
                        + "{\n"
                        + "\t//alert('add cartrow called');\n"
                        + "\tvar len= $(\"#" + pid + "SalesItems\").find(\"tr\").length;\n"
                        + "var textval='1';\n"
                        + "if(len>1) try{textval= $(\"#" + pid + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(7).text();}catch(exception){}\n"
                        + "if( textval!=''){"
                        + "\t\n"
                        + " var rowlen=0;"
                        + " try{rowlen=1*$(\"#" + pid + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"
                        + "  rowlen+=1;"
                        + "\t\n"
                        + "\t//construct object\n"
                        + " var cartitemid='" + pid + "item_'+rowlen;"
                        + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                        + " cartitem +='<td>'+len+'</td>';//S/N\n"
                        + " cartitem +='<td class=\"link \" onclick=\"pU.ps." + pid + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + pid + ".updatecart\"/><span>" + AppHelper.translateText(session, "Click to select an item") + "</span></td>';//Description\n"
                        + " cartitem +='<td class=\" \" ><input class=\"inlineeditor\" maxlength=\"50\" /></td>';//Notes\n"
                        + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2\" value=\"\" errmsg=\"Enter the quantity\" onchange=\"pU.ps." + pid + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n"
                        + " cartitem +='<td></td>';//UnitCostPrice\n"
                        + " cartitem +='<td></td>';//Total\n"
                        + " cartitem +='<td><a  onclick=\"pU.ps." + pid + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                        + " cartitem +='<td class=\"hide\"></td>';//Service/StockID\n"
                        + " cartitem +='<td class=\"hide\">0</td>';//UnitsInStock\n"
                        + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                        + " cartitem +='<td class=\"hide\">0</td>';//empty record\n"
                        + " cartitem +='</tr>';\t\n"
                        + "\t//inject into table object\n"
                        + "\t$(\"#" + pid + "SalesItems\").append(cartitem);\n"
                        + "cartitem=null;  \n"
                        + " }\n"
                        + "\tpU.ps." + pid + ".sortcartitem();\n"
                        + "}\n"
                        + " pU.ps." + pid + ".deletecartitem=function(ind)\n"
                        + "{\n"
                        + "\t//delete item from table \n"
                        + "\t$(\"#" + pid + "item_\"+ind).remove();\n"
                        + "\t\n"
                        + "pU.ps." + pid + ".addcartrow();\n"
                        + "\treturn false;\n"
                        + "\t\n"
                        + "}\n"
                        + " pU.ps." + pid + ".resetform=function()\n"
                        + "{\n"
                        + "\t//alert('called');\n"
                        + "   $$('" + pid + "BatchRefNo').value='';\n"
                        + "   $$('" + pid + "ANotes').value='';\n"
                        + "\t$(\" .item\",$(\"#" + pid + "SalesItems\")).remove();\n"
                        + "pU.ps." + pid + ".addcartrow();"
                        + "}\n"
                        + " pU.ps." + pid + ".sortcartitem=function()\n"
                        + "{\n"
                        + "//get number of children in SaleItems\n"
                        + "\tvar obj= $(\"#" + pid + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=obj.length;\n"
                        + "\tvar i=1;\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                        + "\t{\n"
                        + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                        + "\t}\n"
                        + "pU.ps." + pid + ".activerow=$(obj[len-1]);"
                        + "}\n"
                        + "pU.ps." + pid + ".addcartrow();\n"
                        + "\t\t\t\t  </script> \n");

                // The account picker is written for journal type 35, the same type used when
                // posting usage journals.
                AccountingReport.writeAccountPicker(out, session, db, pid, 35);
                // The shared default controls are keyed by the same pid as the rest of the page.
                AppHelper.appendDefaultControls(out, session, pid); //ScriptName
                break;
        }
        // Every mode, including 1 to 3 with an empty body, goes through writeOutput under the same
        // page title, along with the mode.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translateText(session, "Register Stocks Usage"), out, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // The same string is passed to logSqlFailure when a SQL error occurs in the submit branch.
        return "StockUsageReg";
    }

    // Backslashes are doubled and single quotes doubled, so a'b\c becomes a''b\\c for use inside a
    // quoted SQL literal; null is returned unchanged.
    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
