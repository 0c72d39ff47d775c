package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DefaultReport;
import app.web2.ParameterRequestWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sub module
 * 
 * Customer credit transaction revertion page
 */
@WebServlet(name = "Cust_TransRevert3", urlPatterns = {"/Cust_TransRevert3", "/Cust_TransRevert3.jsp"})
public class TransactionRevertServlet2 extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        AppHelper.checkSession(
                request, response, settings, db);
        
        // When another module dispatches here with ign_pre_called_amodule set, this counts as a
        // nested call, and the first-call flags passed to the access check turn false.
        boolean isfirstCall = true;
        if (AppHelper.isNotNull(request.getAttribute("ign_pre_called_amodule"))
                && AppHelper.isTrue(
                        request.getAttribute("ign_pre_called_amodule"))) {

            isfirstCall = false;
        }
        //check if the module is accessible
        AppHelper.checkModuleAccess(request,settings,db,"149",isfirstCall,isfirstCall);
        
        String pageUrl = AppHelper.getScriptName(request);

        String pageTitle = "";
        //our content container
        StringBuilder content = new StringBuilder();

        //whether this call commits and displays on its own
        boolean atomic = true;

        //allow external setting for atomicity of method
        if (AppHelper.isNotNull(request.getAttribute("TransactionCommit"))) {
            // TransactionCommit=false means the caller owns the database transaction and the
            // output. This call then neither begins nor commits, and it reports through the
            // TransactionSuccess attribute instead.
            atomic = AppHelper.isTrue(
                    request.getAttribute("TransactionCommit"));
        }

        //Catch any external errors
        try {

            //get the page parameter for the transaction id to show
            int customerTransactionId = AppHelper.getIntParam(request, "ID");

            // ID_ overrides ID when it is present.
            if (AppHelper.isNotBlank(AppHelper.getParam(request, "ID_"))) {
                customerTransactionId = AppHelper.getIntParam(request, "ID_");
            }
            //generate a list of tables fields available for display
            //assign custom conditions to this list of input parameters
            Map<String, String> map = new HashMap<>();
            
            map.put("ID", customerTransactionId + "");
            map.put("Editable", "1");

            // Builds the invoice query through the shared report filter with ID and Editable
            // conditions, limited by the InvoiceRevertionLimit setting, and adds a computed Amount
            // column. No row means the invoice is missing or outside the revert limit.
            ResultSetWrapper queryRecord = db.query("select ((`Total`+`Vat`+`CTax`)*`ToGCRate`) as `Amount` , "
                    + DefaultReport.invoiceSearch(
                            settings.getSettingOrZero("InvoiceRevertionLimit"),
                            false,
                            false,
                            map,
                            settings));
            
            //There should be some data we need to check
            if (queryRecord.next()) {
                
                //check if location matches
                if(queryRecord.getInt("LocationID")!=settings.getLocationId() && settings.getUserId()!=1){
                    throw new ConnectionException("The transaction did not occur in your " + settings.getOfficeLocationLabel() + " ");
                }

                // The revert works in two steps. Without revertinvoice the page shows details and
                // a confirmation form, and that form posts revertinvoice=1 back here.
                if (!AppHelper.isNotBlank(AppHelper.getRequestParam(request, "revertinvoice"))) {
//-------------------------if is not confirmed yet

                    //get the customer data for comprehensive display
                    String state = "";
                    String country = "";
                    String mobileNumber="",title="",address="",customerName="",companyName="";
                    int customerId = queryRecord.getInt("CustomerID");

                    ResultSetWrapper customerRecord = db.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers`   where  `ID`='" + customerId + "'");
                    customerRecord.next();

                    customerName = customerRecord.getString("CustName");
                    companyName = customerRecord.getString("CompanyName");
                    state = "";
                    country = "";
                    title = AppHelper.nullToEmptyAlt(customerRecord.getString("Title"));

                    if (AppHelper.isNotNullString(customerRecord.getString("MobileNumber"))) {
                        mobileNumber = customerRecord.getString("MobileNumber");
                    } else {
                        mobileNumber = customerRecord.getString("PhoneNumber");
                    }
                    address = customerRecord.getString("Address") + " " + customerRecord.getString("State_Region") + " " + customerRecord.getString("Country");
                    // Each lookup result is released once its values are copied.
                    customerRecord.refreshRows();

                    //if not found on customers panel, then search from customers1
                    if (AppHelper.intEqualsStr(customerId, "0")) {
                        //get the second part of the customer
                        int customerId_second = queryRecord.getInt("CustomerIDA");
                        ResultSetWrapper queryRecord1 = db.query("select * from `customers1`   where  `ID`='" + customerId_second + "'");
                        if (queryRecord1.next()) {
                            customerName = queryRecord1.getString("Name");
                            mobileNumber = queryRecord1.getString("Mobile");
                            address = queryRecord1.getString("Address");
                            companyName = null;
                            title = "";
                        }
                        queryRecord1.refreshRows();
                    }

                    //the customer details section
                    String rep = new StringBuilder().append("<h3 class=\"underline\">")
                            .append(settings.getInvoiceLabel())
                            .append("  Transaction Details</h3>")
                            .append("<table class=\"table table-condensed table-striped\">")
                            .append("       <tbody>")
                            .append("<tr><td>").append(settings.getCustomerLabel()).append(" ID:</td><td>")
                            .append(queryRecord.getInt("CustomerID"))
                            .append("</td></tr>")
                            .append("<tr><td>")
                            .append(AppHelper.translate(settings, "Phone Number"))
                            .append(": </td> <td>")
                            .append(escapeHtml(mobileNumber))
                            .append("</td></tr>")
                            .append("<tr><td>").append(settings.getContactNameLabel())
                            .append(":</td><td>")
                            .append(escapeHtml(title)).append(" ")
                            .append(escapeHtml(customerName))
                            .append("</td></tr>")
                            .append("<tr><td>").append(settings.getCompanyNameLabel())
                            .append(":</td><td>")
                            .append(escapeHtml(companyName))
                            .append("</td></tr>")
                            .append("<tr><td>").append(AppHelper.translate(settings, "Address"))
                            .append(": </td><td>")
                            .append(escapeHtml(address))
                            .append("</td> </tr>")
                            .append("<tr><td>").append(settings.getInvoiceLabel())
                            .append(" ID:</td><td>")
                                    .append(queryRecord.getInt("ID"))
                            .append("</td></tr>")
                            .append("     <tr><td>")
                            .append(AppHelper.translate(settings, "Date/Time"))
                            .append(": </td><td>")
                            .append(AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), queryRecord.getString("DateTime")))
                            .append("</td></tr>")
                            .append("<tr><td>").append(settings.getOfficeLocationLabel())
                            .append(" ID:</td><td>")
                                    .append(queryRecord.getString("LocationID"))
                            .append("</td></tr>")
                            .append("<tr><td>")
                            .append(AppHelper.translate(settings, "Amount"))
                            .append(": </td><td>")
                            .append(settings.getCurrencyHtmlEntity()).append(" ")
                                    .append(AppHelper.formatNumber(queryRecord.getRoundedDouble("Amount"), 2))
                            .append("</td></tr>")
                            .append("<tr><td>").append(settings.getUserLabel())
                            .append(" ID:</td><td>")
                                    .append(queryRecord.getString("UserID"))
                            .append("</td></tr>")
                            .append("<tr><td>")
                            .append(AppHelper.translate(settings, "Notes/Remarks"))
                            .append(": </td><td>")
                            .append(escapeHtml(queryRecord.getString("Notes")))
                            .append("</td></tr>")
                            .append("</tbody>")
                            .append("</table>")
                            .append("<form  method=\"post\"  action=\"Cust_TransRevert3.jsp\" targetcontainer=\"1\" >")
                            .toString();

                    //add the details table
                    AppHelper.appendString(content, rep);

                    //add the scripts
                    //append the script tag
                    AppHelper.writeHiddenFormFields(
                            content, pageUrl, settings);

                    //we also need an input box for user to enter the purpose for the deletion(remarks)
                    rep = new StringBuilder()
                            .append("<p>")
                            .append(AppHelper.translate(settings, "Reason/Purpose for canceling"))
                            .append(": <textarea    name=\"Reason\" required  rows=\"3\" cols=\"20\" >")
                            .append((AppHelper.isNotBlank(AppHelper.getRequestParam(request, "Reason")) ? escapeHtml(AppHelper.getRequestValue(request, "Reason")) : ""))
                            .append("</textarea></p>")
                            .append("<input  type=\"hidden\" name=\"revertinvoice\" value=\"1\"/>")
                            .append("<input  type=\"hidden\" name=\"ID\" value=\"")
                                    .append(customerTransactionId)
                            .append("\"/>")
                            .append("<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>")
                            .append("</form>")
                            .toString();

                    //add the reason form
                    AppHelper.appendString(content, rep);

                } else {
//-----------------------if clicked revert from the form provided. do the actual delection now

                    //Save the initial data we have requested 
                    if (atomic) {
                        // The submitted request is saved only for standalone calls. Nested callers
                        // do their own saving.
                        AppHelper.commitTransaction(request, db, settings);
                    }

                    //The user is required to provide reason for the amount paying/recieving for what to be sure this was not a random event
                    String reason = AppHelper.getRequestValue(request, "Reason");
                    //provide default value
                    if (reason == null) {
                        reason = "";
                    }
                    //check if this is external
                    if (!AppHelper.isNotNull(request.getAttribute("nosavedeleted")) && reason.isEmpty()) {
                        throw new ConnectionException("You did not specify your reason for canceling this transaction");
                    }

                    //resume to the actual revertion procedure now
                    int customerId = 0;
                    int customerIdOri = 0;

                    // Receipt ids are captured before the invoice row is deleted, because they are
                    // needed afterwards to offer the receipt revert.
                    int receiptID = queryRecord.getInt("ReceiptID");
                    int receiptID_2 = queryRecord.getInt("ReceiptID2");

                    customerId = queryRecord.getInt("CustomerID");
                    customerIdOri = customerId;
                    double amount = queryRecord.getRoundedDouble("Amount");
                    int ltID = queryRecord.getInt("LTID");
                    int ltType = queryRecord.getInt("LTType");
                    int CR_JournalID = queryRecord.getInt("CR_JournalID");

                    //get the last transaction id using this cutomer id.lt means last transaction                            
                    ResultSetWrapper queryRecord1
                            = db.query("SELECT `LTID`,`LTType` from  `customers` where `ID`=" + customerIdOri);
                    queryRecord1.next();
                    int ltID1 = queryRecord1.getInt("LTID");
                    int ltType1 = queryRecord1.getInt("LTType");
                    queryRecord1.refreshRows();

                    if (atomic) {
                        //log this action
                        AppHelper.logActivity(
                                request,
                                settings,
                                db,
                                new StringBuilder()
                                        .append("Submitted a delete on ")
                                        .append(settings.getInvoiceLabel()).append(" ID:")
                                                .append(customerTransactionId)
                                        .append(" for CustomerID:")
                                                .append(customerId)
                                        .toString());
                        // The activity entry is written before the transaction begins. Everything
                        // after this runs inside it when atomic.
                        db.beginTransaction();
                    }

                    String log = new StringBuilder()
                            .append(AppHelper.translate(settings, settings.getCustomerLabel()))
                            .append("-ID: ").append(customerIdOri).append(" ")
                            .append(AppHelper.translate(settings, "Type"))
                            .append(": ").append(AppHelper.translate(settings, settings.printTitles[1])).append(" ID:").append(customerTransactionId).append(" ")
                            .append(AppHelper.translate(settings, "Date"))
                            .append(": ").append(queryRecord.getString("DateTime")).append(" ")
                            .append(AppHelper.translate(settings, "Amount"))
                            .append(": ").append(settings.getCurrencyHtmlEntity()).append(" ").append(amount).append(" ")
                            .append(AppHelper.translate(settings, settings.getUserLabel()))
                            .append(": ").append(queryRecord.getString("UserID")).append(" ")
                            .append(AppHelper.translate(settings, "Notes"))
                            .append(": ").append(queryRecord.getString("Notes")).append(" ")
                            .append(AppHelper.translate(settings, "Reason"))
                                    .append(": ").append(reason).toString();

                    //restore the customer's balance
                    db.executeUpdate("update `customers` set `CurrentBal`=`CurrentBal` +(" 
                            + amount 
                            + ") where  `ID`='" + customerId + "'");

                    //update the customers last trnsaction id to be the transaction paid before this one(if any)
                    lastTransactionChain:
                    if (ltID1 == customerTransactionId && ltType1 == 1) {
                        db.executeUpdate("update `customers` set `LTID`='" 
                                + ltID 
                                + "',`LTType`='" + ltType 
                                + "'   where  `ID`='" 
                                + customerId 
                                + "'");
                        //this will update the last transaction id of any main transaction like receipts, invoices, petty cash, credit journals and debit
                    } else if (customerIdOri > 0) {
                        //latest time allowed for walking the transaction chain
                        long timeinterval = System.currentTimeMillis() + (settings.maxExecutionMinutes * 1000 * 60);

                        // Walks the customer's chain of later transactions backwards, starting
                        // from the customer's latest one. Each link is an LTID/LTType pair naming
                        // the previous transaction. Every transaction passed gets its running
                        // CurrentBal raised by the reverted amount. The walk stops at the one
                        // whose link points at this invoice, and that link is then moved past the
                        // invoice.
                        do {
                            //No need to look up here was no next transaction was recorded for this customer
                            if (ltID1 == 0 || ltType1 == 0) {
                                // A zero LTID or LTType ends the chain without finding this
                                // invoice, so no link is rewritten and only the balances already
                                // passed stay adjusted.
                                break lastTransactionChain;
                            }

                            //move on and find the previous last transaction that was about to be searched then
                            String table = "";
                            // LTType selects the table holding the linked transaction: 1 is
                            // invoice, 10 is pvoucher, 3 is journals and 2 is receipts. Any other
                            // type leaves the table name empty.
                            switch (ltType1) {
                                //invioice
                                case 1:
                                    table = "invoice";
                                    break;
                                //petty cash    
                                case 10:
                                    table = "pvoucher";
                                    break;
                                //journal     
                                case 3:
                                    table = "journals";
                                    break;
                                //reverse payment 
                                case 2:
                                    table = "receipts";
                                default:
                                    break;
                            }

                            //now search the table to get the next que
                            ResultSetWrapper queryRecord2
                                    = db.query("select  `LTID`,`LTType` from `" + table + "` where `ID`=" + ltID1 + " and `CustomerID`="+customerIdOri);
                            //stop when the previous transaction no longer exists
                            if (queryRecord2.getRowCount() <= 0) {
                                break lastTransactionChain;
                            }
                            // The next link must be read before this row's balance is updated and
                            // before ltID1 is overwritten below.
                            queryRecord2.next();
                            //this will pave way to a nested loop or swap next would be the last found id on the given table.we need to go further searching
                            int nextLastId1 = queryRecord2.getInt("LTID");
                            int nextLastId1Type = queryRecord2.getInt("LTType");

                            queryRecord2.refreshRows();

                            //loop and update the balance on the table until finish or left with the main balance for update 
                            db.executeUpdate("update `" + table + "` set `CurrentBal`=`CurrentBal`+(" 
                                    + amount 
                                    + ") where `ID`=" 
                                    + ltID1 
                                    + " and `CustomerID`="+customerIdOri);

                            //if is within the allowed interval still
                            //this will update the last transaction id of any main transaction like receipts, invoices, petty cash, credit journals and debit
                            if (customerTransactionId == nextLastId1 && nextLastId1Type == 1) {
                                //update and thats the end
                                db.executeUpdate("update `" 
                                        + table 
                                        + "` set `LTID`='" 
                                        + ltID 
                                        + "',`LTType`='" 
                                        + ltType 
                                        + "'  where `ID`=" 
                                        + ltID1 
                                        + " and `CustomerID`="+customerIdOri);
                                break lastTransactionChain;
                            }

                            //set the next item to directly search in
                            ltID1 = nextLastId1;
                            ltType1 = nextLastId1Type;

                            //If current time has exceeded from the given time then let block
                        } while (System.currentTimeMillis() <= timeinterval);

                        // Reached only when the deadline passed before the invoice was found in
                        // the chain. The thrown error is caught below and shown as the page
                        // message.
                        AppHelper.logError(db.getLastQuery(), settings, getServletInfo(), "Exceeded execution time of " + settings.maxExecutionMinutes + "Min while deleting  " + settings.getInvoiceLabel() + " ID:" + customerTransactionId + " for CustomerID:" + customerId);

                        throw new ConnectionException("Exceeded execution time of " + settings.maxExecutionMinutes + "Min while deleting  " + settings.getInvoiceLabel() + " ID:" + customerTransactionId + " for CustomerID:" + customerId);
                    }

                    int batchId = 0;

                    //get the editsn if was external
                    if (AppHelper.isNotNull(request.getAttribute("nosavedeleted"))) {
                        // Backslashes and single quotes are doubled so the reason fits inside the
                        // single-quoted SQL literal below.
                        String editNote = "Edited by: " + settings.getUserId() + " on: " + AppHelper.formatNowInZone(settings.timeZoneOffset, settings.getDateFormat()) + " Reason: " + reason.replace("\\", "\\\\").replace("'", "''");

                        //copy this invoice to history hisory table as edited
                        db.executeUpdate("insert into `invoice_e` select * ,seq_next_val('invoice_e')  as `EditSN`,'" + editNote + "' as `Reason` from `invoice` where `ID`=" + customerTransactionId);
                        //get the last id inserted
                        batchId = db.getLastSequenceInsertId();
                        //Step 1.9: update the notes with the edit stamp
                        db.executeUpdate("update `invoice_e` set `Notes`=concat(`Notes`,' ','" + editNote + "') where `EditSN`=" + batchId);

                    }

                    //presume no display items
                    boolean hasDispatchedItemsInvoice = false;

                    //service items Deletion
                    //check if there is any items in servicesitems
                    queryRecord1
                            = db.query("select * from `servicesitems` where `InvoiceID`=" 
                                    + customerTransactionId);

                    // Service items mark the invoice as having rendered services, which later
                    // triggers the material and product usage reversal.
                    if (db.getRowCount(queryRecord1) > 0) {

                        //set the status of the given invoice
                        hasDispatchedItemsInvoice = true;

                        //get all data
                        if (!AppHelper.isNotNull(request.getAttribute("nosavedeleted"))) {
                            //Step1.9: backup servivce items prior to deletion
                            db.executeUpdate("insert into `servicesitems_d` select * from `servicesitems` where `InvoiceID`=" + customerTransactionId);
                        } else {
                            //save the data before deleting but setting it as edited
                            //copy the service items
                            db.executeUpdate("insert into `servicesitems_e` select * ,'" + batchId + "' as `EditSN` from `servicesitems` where `InvoiceID`=" + customerTransactionId);

                        }

                        //Step2: delete the items now
                        db.executeUpdate("delete from `servicesitems` where `InvoiceID`=" + customerTransactionId);

                    }
                    queryRecord1.refreshRows();

                    //Products delete session
                    //#Step1: check if there is any products on this invoice
                    //get items from the table
                    queryRecord1 = db.query("select `Supplied`,`StockID`,`Qty`,`DateTimeWritten` from `productsitems`,`invoice` where `productsitems`.`InvoiceID`=`invoice`.`ID` and `productsitems`.`InvoiceID`=" 
                            + customerTransactionId);

                    if (db.getRowCount(queryRecord1) > 0) {

                        //@step1.81 check supply status
                        if (queryRecord.getInt("Supplied") == 1) {
                            int stockId = 0;
                            while (queryRecord1.next()) {
                                stockId = queryRecord1.getInt("StockID");
                                //@step1.811 increase the products units in stock
                                db.executeUpdate("update `stocks` set "
                                        + " `UnitsInStock`=`UnitsInStock`+" + queryRecord1.getString("Qty")
                                        + ",`DateOfChange`=date('" + queryRecord1.getString("DateTimeWritten") + "')"
                                        + " where `ID`=" + stockId);
                            }
                        }

                        //Step2: save the data before deleting.
                        if (!AppHelper.isNotNull(request.getAttribute("nosavedeleted"))) {
                            //copy the products
                            db.executeUpdate("insert into `productsitems_d` select * from `productsitems` where `InvoiceID`=" + customerTransactionId);
                        } else {
                            //save the data before deleting but setting it as edited
                            //copy the product items
                            db.executeUpdate("insert into `productsitems_e` select * ,'" + batchId + "' as `EditSN` from `productsitems` where `InvoiceID`=" + customerTransactionId);

                        }

                        //Step3: finalize
                        db.executeUpdate("delete from `productsitems` where `InvoiceID`=" + customerTransactionId);

                    }

                    queryRecord1.refreshRows();

                    //Step 3: by now items backups are done lets backup the invoice and delete it
                    //backup this invoice
                    if (!AppHelper.isNotNull(request.getAttribute("nosavedeleted"))) {
                        // In the delete flow the invoice is archived to invoice_d before deletion,
                        // with a stamp of who deleted it and why appended to Notes.
                        db.executeUpdate("insert into `invoice_d` select * from `invoice` where `ID`=" + customerTransactionId);
                        String deleteNote = "  Deleted by: " + settings.getUserId() + " on: " + AppHelper.formatNowInZone(settings.timeZoneOffset, settings.getDateFormat()) + " Reason: " + reason.replace("\\", "\\\\").replace("'", "''");
                        db.executeUpdate("update `invoice_d` set `Notes`=concat(`Notes`,' ','" + deleteNote + "') where `ID`=" + customerTransactionId);
                    }

                    //the actual deletion now then
                    db.executeUpdate("delete from `invoice` where `ID`=" + customerTransactionId);

                    //delete the given journal entry for the given transaction
                    AccountingReport.removeJournal(db, settings, 0, customerTransactionId, 3);
                    
                    //delete the given journal entry for the given transaction
                    AccountingReport.removeJournal(db, settings, 0, customerTransactionId, 38);

                    //delete the given journal entry for the given transaction
                    AccountingReport.removeJournal(db, settings, 0, customerTransactionId, 56);

                    //delete the given journal entry for the given transaction
                    AccountingReport.removeJournal(db, settings, 0, customerTransactionId, 43);

                    //delete the given journal entry for the given transaction
                    AccountingReport.removeJournal(db, settings, 0, customerTransactionId, 4);

                    //delete any involved service participants if was enabled
                    if (settings.getSettingInt("TrackServiceParticipants") == 1) {
                        // Service participants are tracked only when that setting is on, so
                        // removal follows the same switch.
                        db.executeUpdate("delete from `serviceparticipants` where `InvoiceID`=" + customerTransactionId);
                    }

                    //**revert the points deducted on the customer using this invoice**
                    if (settings.getSettingInt("PointAccuSystem") == 1) {

                        double totalAddValue = 0;
                        int firstPointsLogID = 0;
                        //collect the points this invoice moved
                        queryRecord1 = db.query("select `ID`,((-1)*`PType`*`Points`) as `AddValue` from `pointslog` where `InvoiceID`=" + customerTransactionId);
                        while (queryRecord1.next()) {

                            //we are reversing the points to the customers account
                            totalAddValue += queryRecord1.getRoundedDouble("AddValue");
                            //get the greeatest point id to be affected
                            firstPointsLogID = queryRecord1.getInt("ID");

                        }

                        //lets update the customers point balanace after this operation if minimunm ID found
                        if (firstPointsLogID > 0) {
                            //update the customers point balance after this last transaction is deleted and by reversing the points deducted on customers account 
                            db.executeUpdate("update `customers` set `PointBal`=`PointBal`+(" + totalAddValue + ") where  `ID`='" + customerId + "'");

                            //delete any involved record from the  customers points trnsactions
                            db.executeUpdate("delete from `pointslog` where `InvoiceID`=" + customerTransactionId);

                            //update any other points balances after this transactions that we have deleted to her new values now based to our current points balance
                            db.executeUpdate("update `pointslog` set `Balance`=`Balance`+(" + totalAddValue + ") where  `CustomerID`=" + customerId + " and `ID`>'" + firstPointsLogID + "'");
                        }

                    }

                    if (hasDispatchedItemsInvoice) {
                        //lets check if there was any materials or products recorded under this given invoice as used so as to remove them from the 
                        //current raw materials stock as well as the
                        //current total usage using the corresponding raw materials
                        if (settings.getUseRawMaterials() == 1 && settings.getSettingInt("MaterialUsageRenderedService") == 1) {

                            queryRecord1 = db.query("select `ID_`  from `rawmaterialsused_b` where `InvoiceID`="+customerTransactionId+"");
                            // The usage batch is looked up by invoice. Each usage row in it is
                            // deleted, its quantity is returned to stocks_rawm, and its journal is
                            // removed before the batch row itself goes.
                            if(queryRecord1.next()) {
                                int rawsmUsageId = queryRecord1.getInt("ID_");
                                queryRecord1.refreshRows();

                                if(rawsmUsageId > 0){
                                    //get all the materials used under this invoice
                                    queryRecord1 = db.query("select *  from `rawmaterialsused` where `BatchID`="+rawsmUsageId+"");

                                    //undo each usage record
                                    while (queryRecord1.next()) {

                                        //we no longer need the given materials usage record
                                        db.executeUpdate("delete from `rawmaterialsused`   WHERE `ID` =" + queryRecord1.getInt("ID") + " ");

                                        //return the used quantity to stock
                                        db.executeUpdate("UPDATE `stocks_rawm` SET "
                                                + "`UnitsInStock` = `UnitsInStock` + " + queryRecord1.getString("Qty") + ""
                                                + " WHERE `ID` =" + queryRecord1.getString("StockID") + " ");

                                        //delete the given journal entry for the given transaction
                                        AccountingReport.removeJournal(db, settings, 0, queryRecord1.getInt("ID"), 18);
                                    }
                                    queryRecord1.refreshRows();

                                    //delete the container
                                    db.executeUpdate("delete  from `rawmaterialsused_b` where `ID_`=" + rawsmUsageId+"");
                                }
                            }
                            
                        }

                        //if there was any development in connecting products used with the service
                        if (settings.getUseProductAsMaterial() == 1 && settings.getSettingInt("ProductUsageRenderedService") == 1) {

                            // Same undo as for raw materials, applied to products used as
                            // materials and returned to stocks.
                            queryRecord1 = db.query("select `ID_`  from `stock_used_b` where `InvoiceID`="+customerTransactionId+"");
                            if(queryRecord1.next()) {
                                int rawsmUsageId = queryRecord1.getInt("ID_");
                                queryRecord1.refreshRows();

                                if(rawsmUsageId > 0){
                                    //get all the products used under this invoice
                                    queryRecord1 = db.query("select *  from `stock_used` where `BatchID`="+rawsmUsageId+"");

                                    //undo each usage record
                                    while (queryRecord1.next()) {

                                        //we no longer need the given materials usage record
                                        db.executeUpdate("delete from `stock_used`   WHERE `ID` =" + queryRecord1.getInt("ID") + " ");

                                        //return the used quantity to stock
                                        db.executeUpdate("UPDATE `stocks` SET "
                                                + "`UnitsInStock` = `UnitsInStock` + " + queryRecord1.getString("Qty") + ""
                                                + " WHERE `ID` =" + queryRecord1.getString("StockID") + " ");

                                        //delete the given journal entry for the given transaction
                                        AccountingReport.removeJournal(db, settings, 0, queryRecord1.getInt("ID"), 35);
                                    }
                                    queryRecord1.refreshRows();

                                    //delete the container
                                    db.executeUpdate("delete  from `stock_used_b` where `ID_`=" + rawsmUsageId+"");
                                }
                            }
                            
                        }
                    }

                    //if there was a credit JOURNAL ENTRY ON THIS INVOICE, WE NEED TO UNDO IT ALSO
                    if (CR_JournalID > 0) {

                        // The linked credit journal is reverted by dispatching the journal revert
                        // page in nested mode. With TransactionCommit false it joins this
                        // transaction and writes no output of its own, and its response is
                        // captured and discarded.
                        ParameterRequestWrapper revertJournalInvoice = new ParameterRequestWrapper(request, null);

                        revertJournalInvoice.setAttribute("ign_pre_called_amodule", true);

                        //set all the required params
                        revertJournalInvoice.setAttribute("revertjournal", "1");
                        revertJournalInvoice.setAttribute("ID_", CR_JournalID);
                        // Passes the edit-flow flag on so the journal revert follows the same
                        // archive path.
                        if (AppHelper.isNotNullObject(request.getAttribute("nosavedeleted"))) {
                            revertJournalInvoice.setAttribute("nosavedeleted", "true");
                        }

                        if (AppHelper.isNotBlank(reason)) {
                            revertJournalInvoice.setAttribute("Reason", reason);
                        }

                        revertJournalInvoice.setAttribute("TransactionCommit", false);
                        AppHelper.logDebug(settings, "calling credit journal revertion");

                        //call the journal to proceed
                        dispatchQuietly(revertJournalInvoice,new CapturingResponse(),
                                db, settings, "/Cust_TransRevert6.jsp",
                                CustomerTransactionRevert.class);
                        if (!AppHelper.isTrue(revertJournalInvoice.getAttribute("TransactionSuccess"))) {
                            throw new ConnectionException("Transfered Execution For credit " + settings.getJournalLabel() + " revertion Failed -- " + settings.getFooterBuffer());
                        }
                        
                        //**Now we need to deduct this from the commisions made on the initial given journal
                        db.executeUpdate("update `customers` set `CommisionCount`=`CommisionCount`-1  where `ID`="+customerId);
                        
                    }

                    //commit our local changes
                    if (atomic) {

                        //commit our transaction changes
                        AppHelper.commitChanges(request, db, settings);
                        // A failed commit is turned into an error, so no success message or
                        // receipt forward follows.
                        if (!db.commitSafely()) {
                            throw new ConnectionException(db.getLastErrors());
                        }
                    }

                    //this will decide when to let the user see the message or not but from the outside dispatcher
                    if (atomic) {

                        AppHelper.logActivity(
                                request,
                                settings,
                                db,
                                AppHelper.translate(settings, "Reverted") + " "
                                + AppHelper.translate(settings, "Transaction") + ":" + log);
                        AppHelper.sendNotification(settings, db, 9, AppHelper.translate(settings, "Reverted") + " "
                                + AppHelper.translate(settings, "Transaction") + ":" + log);

                        //lets revert any issued receipt
                        String isReceiptRevertable = "";

                        // If the invoice's receipt still exists, the user is forwarded to the
                        // receipt revert page. The return skips the normal output below.
                        if (receiptID > 0 && db.getRowCount(db.query("select * from `receipts` where `ID`="+receiptID))>0) {
                            settings.setHeaderBuffer(
                                    new StringBuilder()
                                            .append("Transaction Reverted ")
                                            .append("<div class=\"callout callout-info\">You may also cancel/revert the associated receipt for the amount paid <br/> if the associated receipt is still within the allowed receipt cancellation period</div>")
                                            .toString());
                            
                            //find any receipts to revert also
                            AppHelper.forwardPage(request, response, "Cust_TransRevert4.jsp?t=1&ID=" + receiptID + "&IDR2=" + receiptID_2);
                            return;
                        } else {
                            settings.setHeaderBuffer("Transaction Reverted");
                        }

                    }

                }
//---------------------------------

            } else {
//-------------------if query is blank./transaction id has no access
                //throw error. there is either no such transaction for the given details 
                throw new ConnectionException(
                        settings.getInvoiceLabel() 
                                + " Transaction Record not found or no longer reverseable");
            }
//----------------------
        } catch (SQLException e) {
            // In atomic mode the error is logged and shown, and the transaction rolled back. In nested
            // mode it is rethrown so the caller sees the failure, with TransactionSuccess set to false.
            AppHelper.logSqlErrorNamed(
                    db.getLastQuery(), e, settings, getServletInfo());
            if (!atomic) {

                request.setAttribute("TransactionSuccess", false);
                throw e;
            }
            db.rollbackSafely(getServletInfo());

        } catch (Exception ee) {

            // The exception message becomes the page footer message.
            settings.setFooterBuffer(ee.getMessage());
            if (!atomic) {

                request.setAttribute("TransactionSuccess", false);
                throw ee;
            }
            db.rollbackSafely(getServletInfo());

        }
        // Only an atomic call renders a page. A nested call reports success through the request
        // attribute instead.
        if (atomic) {
            //if at atomic then call for display
            //call for output display of message to the client
            AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, pageTitle), content, 0);

            return;
        }
        //if not atomic then report success to the caller
        request.setAttribute("TransactionSuccess", true);
    }

    @Override
    public String getServletInfo() {
        return "Cust_TransRevert3";
    }

    // Escapes the five HTML-special characters for text placed in the page. A null value becomes
    // the text "null" through String.valueOf. For example, <a href='x'> becomes &lt;a
    // href=&#39;x&#39;&gt;.
    private static String escapeHtml(String value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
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
