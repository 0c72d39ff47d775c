/*
 * Records a customer payment receipt and renders the form used to enter one. A request whose
 * rpMode is 4 or 5 validates the posted fields and resolves offline customer and invoice IDs to
 * server IDs. It then checks the invoice and bank account and, inside one database transaction,
 * inserts the receipt, moves the customer, bank-account and invoice balances and posts a journal
 * entry. After a successful commit it logs the activity, sets a header message, raises a
 * notification, queues email and SMS, and replies with XML carrying the new receipt ID. Any other
 * rpMode outside 1–3 renders the entry form and its client scripts, and every branch ends in
 * writeOutput.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web.EmailTransactionServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DetachedRequest;
import app.web2.MailSender;
import app.web2.ParameterRequestWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.TreeMap;

@WebServlet(name = "Sales_ReceiptWrite", urlPatterns = {
    "/Sales_ReceiptWrite", "/Sales_ReceiptWrite.jsp"
})
public class SalesReceiptWriteServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest httpreq, HttpServletResponse httpresp, DbConnector db, SessionSettings settings) {

       
        // The session is checked before anything else, so no parameter is read and no query runs
        // for a request without a valid session.
        AppHelper.checkSession(httpreq, httpresp, settings, db);
        
        // Access to module "16" is checked next; both checks come before the rpMode switch, so
        // they guard the form and the write branch alike.
        AppHelper.checkModuleAccess(httpreq, settings, db, "16", true);
        
        String scriptName = AppHelper.getScriptName(httpreq);
       
        StringBuilder page = new StringBuilder();
        
        
        // rpMode picks the branch. Values 1 to 3 leave the page body empty, 4 and 5 run the write,
        // and any other value renders the form, whose hidden fields post rpMode 4 back here.
        int rpMode = AppHelper.getIntParam(httpreq, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                /*No Action*/break;
            case 4:
            case 5: {
                
                // Collects the reply XML. It stays empty when an exception is caught, and
                // appendReply after the try still runs with that empty string, so a failed write
                // answers with an empty reply plus the error message set in the catch.
                StringBuilder transactionXml = new StringBuilder();
                try {                    
                    // Settings are initialised before the record limit is checked, and both happen
                    // before any field is read, so a request over the limit fails before
                    // validation.
                    AppHelper.initSettings(httpreq, db, settings);
                    // check record limit
                    AppHelper.checkRecordLimit2(db, settings, "`receipts`", AppHelper.translate(settings, "Payment Receipt"));

                    boolean offlineSync = false;
                    // offlineIdValue is built as SQL text: either a quoted literal or the bare
                    // keyword NULL. It is spliced unquoted into the OF_ID column of the insert.
                    String offlineIdValue, offlineId = AppHelper.getStringParam(httpreq, "offlineid");
                    if (AppHelper.isNotBlank(offlineId)) {
                        offlineIdValue = "'" + sqlText(offlineId) + "'";
                        // An offline sync is recognised only when the partly-offline setting is on
                        // and the _offlinesync parameter is non-blank; an offline ID alone does
                        // not set the flag.
                        offlineSync = settings.isPartlyWorkOffline() && AppHelper.isNotBlank(AppHelper.getParam(httpreq, "_offlinesync"));
                    } else {
                        offlineIdValue = "NULL";
                    }
                    // Both values start as the SQL function text for the current UTC time.
                    // dateTimeSql is spliced raw into the insert, so it must stay a valid SQL
                    // expression, either this function or a quoted literal.
                    String dateTimeSql = "UTC_TIMESTAMP()", transDateValue = "UTC_TIMESTAMP()";
                    int backdated = 0;
                    // With access right 151 and a TransDate given, the database compares the date
                    // with today in UTC. Only a positive day difference counts: a date two days
                    // back gives Diff 2, so the receipt is backdated and both timestamps are
                    // replaced, while today or a future date gives Diff of 0 or less and keeps the
                    // current time.
                    if (settings.isAccessAllowed(151)
                            && AppHelper.isNotBlank(AppHelper.getRequestValue(httpreq, "TransDate"))) {
                        String transDateSql = "'" + 
                                AppHelper.fDateAndTime(httpreq, settings, "TransDate") + "'";
                        ResultSetWrapper rs = db.query("select DATEDIFF(UTC_DATE()," + transDateSql + ") as `Diff`, "
                                + "Date(" + transDateSql + ") as `TransDate`");
                        // A select with no FROM clause always returns one row, so the result of
                        // next() is not tested.
                        rs.next();
                        if (rs.getInt("Diff") > 0) {
                            backdated = 1;
                            dateTimeSql = transDateSql;
                            transDateValue = rs.getString("TransDate");
                        }
                        rs.refreshRows();
                    }
                    // Without right 151 but during an offline sync, the time the client recorded
                    // (_offline_rtime) becomes the transaction time whatever its distance from
                    // today. backdated stays 0 here, so the activity log does not label such a
                    // receipt as backdated. The two blocks exclude each other because of the
                    // opposite 151 checks.
                    if (!settings.isAccessAllowed(151)
                            && offlineSync
                            && AppHelper.isNotBlank(AppHelper.getRequestValue(httpreq, "_offline_rtime"))) {
                        String transDateSql = "'" + 
                                AppHelper.fDateAndTime(httpreq, settings, "_offline_rtime") + "'";
                        ResultSetWrapper rs = db.query("select DATEDIFF(UTC_DATE()," + transDateSql + ") as `Diff` , "
                                + "Date(" + transDateSql + ") as `TransDate`");
                        rs.next();
                        if (true) {
                            dateTimeSql = transDateSql;
                            transDateValue = rs.getString("TransDate");
                        }
                        rs.refreshRows();
                    }
                    String CategoryID, SubCategoryID, RefNo, BankBranch,
                            InvoiceID = AppHelper.getIdParam(httpreq, "InvoiceID");
                    int invoiceDbId = 0, Poption, invPaid = 0;
                    String CustomerID = AppHelper.getStringParam(httpreq, "CustomerID");
                    double Amount = AppHelper.getAmountParam(httpreq, "Amount");
                    float ToGCRate;
                    String Purpose = AppHelper.getStringParam(httpreq, "Purpose"),
                            BankDepositor, BankDate;
                    int Currency, BankAccID, BankPType;
                    
                    Poption = AppHelper.getIntValueParam(httpreq, "Poption");
                    CategoryID = AppHelper.getStringParam(httpreq, "CategoryID");
                    SubCategoryID = AppHelper.getStringParam(httpreq, "SubCategoryID");
                    // The caps of 20, 35 and 40 characters match the maxlength given to the
                    // BankBranch, RefNo and BankDepositor inputs in the form below.
                    BankBranch = AppHelper.getLimitedParam(httpreq, "BankBranch", 20);
                    RefNo = AppHelper.getLimitedParam(httpreq, "RefNo", 35);
                    BankDepositor = AppHelper.getLimitedParam(httpreq, "BankDepositor", 40);
                    BankAccID = AppHelper.getIntValueParam(httpreq, "BankAccID");
                    BankPType = AppHelper.getIntValueParam(httpreq, "BankPType");
                    Currency = AppHelper.getIntValueParam(httpreq, "Currency");
                    // The raw parameter is tested for emptiness, separately from the int parsed
                    // above, so a missing currency is rejected with its own message.
                    if (AppHelper.isEmptyValue(httpreq.getParameter("Currency"))) {
                        throw new ConnectionException(AppHelper.translate(settings, "Transaction Currency  not provided"));
                    }
                    // Like the offline ID, BankDate becomes either a quoted literal or the keyword
                    // NULL, because the insert writes it without adding quotes.
                    BankDate = AppHelper.getDateParam(httpreq, settings, "BankDate");
                    if (AppHelper.isNotBlank(BankDate)) {
                        BankDate = "'" + sqlText(BankDate) + "'";
                    } else {
                        BankDate = "NULL";
                    }

                    // Amount must be present and strictly positive. Zero or a negative value stops
                    // the request before any database write.
                    if (AppHelper.isEmptyObject(Amount) || Amount <= 0) {
                        throw new ConnectionException(AppHelper.translate(settings, "Amount   not provided"));
                    }
                    // get to-gc-conversion rate
                    ToGCRate = AppHelper.getToGcRate(httpreq, settings, Currency);
                    // Category normalisation keeps a pair only when both values are given.
                    // CategoryID "7" with a blank SubCategoryID becomes "0"/"0", and a blank
                    // CategoryID resets both to "0" even when a subcategory was sent.
                    if (AppHelper.isBlank(SubCategoryID) && AppHelper.isNotBlank(CategoryID)) {
                        SubCategoryID = CategoryID = "0";
                    }
                    if (AppHelper.isBlank(CategoryID)) {
                        SubCategoryID = CategoryID = "0";
                    }
                    
                    // Customer and purpose are both required. The error names the customer label
                    // configured in settings.
                    if (AppHelper.isBlank(CustomerID)
                            || AppHelper.isBlank(Purpose)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Either")
                                + " " + settings.getCustomerLabel()
                                + " ID, " + AppHelper.translate(settings, "or purpose  not provided"));
                    }
                    // Bank mode (Poption 1) needs both a reference number and a bank account. Any
                    // Poption other than 0 falls into the bank-style else branch; only the value 1
                    // is checked here.
                    if (Poption == 1 && AppHelper.isBlank(RefNo)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Payment Mode: BANK specified, but no Bank Transaction Refrence Number Provided"));
                    } else if (Poption == 1 && BankAccID == 0) {
                        throw new ConnectionException(AppHelper.translate(settings, "Payment Mode: BANK specified, but no Bank Account was specified"));
                    } else {
                        if (Poption == 0) {
                            // For cash, the bank text fields are set to the SQL keyword NULL and
                            // the account and type to 0. The insert then stores NULLs and, because
                            // BankAccID is 0, leaves the BankAccID column out.
                            RefNo = BankDepositor = BankBranch = "NULL";
                            BankDate = "NULL";
                            BankAccID = BankPType = 0;
                        } else {
                            // When the UniqueBankRefNo setting is 1, an existing receipt with the
                            // same RefNo rejects this one, and the message gives that receipt's
                            // ID. The check runs on the raw RefNo, before the value is wrapped in
                            // quotes below.
                            if (settings.getSettingInt("UniqueBankRefNo") == 1) {
                                ResultSetWrapper rs = db.query("select `ID` from "
                                        + "`receipts` where `RefNo`='" + sqlText(RefNo) + "'" + " limit 1");
                                if (rs.next()) {
                                    throw new ConnectionException("A receipt already exist with the "
                                            + "given Bank-RefNo Receipt-ID:" + rs.getString("ID"));
                                }
                            }
                            // These values are wrapped as quoted SQL literals here because the
                            // insert splices them unquoted, the same as the NULL keywords set in
                            // the cash branch.
                            BankBranch = "'" + sqlText(BankBranch) + "'";
                            RefNo = "'" + sqlText(RefNo) + "'";
                            BankDepositor = "'" + sqlText(BankDepositor) + "'";
                        }
                    }
                    
                    // A customer ID longer than three characters that starts with "OF" is an
                    // offline ID and is swapped for the server ID found through OF_ID. "OF12" is
                    // looked up, while "OF1" is used as given. Exactly one match is required,
                    // otherwise the user is told to sync later. This runs before the invoice
                    // check, which compares the invoice's CustomerID with the resolved ID.
                    if (CustomerID.length() > 3
                            && CustomerID.substring(0, 2).equals("OF")) {
                        ResultSetWrapper rs = db.query("select `ID` from `customers`"
                                + " where `OF_ID`='" + sqlText(CustomerID) + "'");
                        if (rs.getRowCount() != 1) {
                            throw new ConnectionException(AppHelper.translate(settings, "Could not find")
                                    + " " + AppHelper.translate(settings, settings.getCustomerLabel())
                                    + " " + AppHelper.translate(settings, "with specified offline")
                                    + " ID:" + CustomerID
                                    + " " + AppHelper.translate(settings, "try sync later"));
                        } else {
                            rs.next();
                            CustomerID = rs.getString("ID");
                        }
                        rs.refreshRows();
                    }
                    // The invoice ID follows the same "OF" prefix rule to choose between an OF_ID
                    // and an ID lookup. Only a blank InvoiceID skips the invoice checks entirely.
                    if (AppHelper.isNotBlank(InvoiceID)) {
                        String invoiceQuery;
                        if (InvoiceID.length() > 3
                                && InvoiceID.substring(0, 2).equals("OF")) {
                            invoiceQuery = "select * from `invoice` where `OF_ID`='" + sqlText(InvoiceID) + "'";
                        } else {
                            invoiceQuery = "select * from `invoice` where `ID`='" + sqlText(InvoiceID) + "'";
                        }
                        ResultSetWrapper rs = db.query(invoiceQuery);
                        if (rs.getRowCount() != 1) {
                            throw new ConnectionException(AppHelper.translate(settings, "Specified")
                                    + " " + AppHelper.translate(settings, settings.getInvoiceLabel()) + ": " + InvoiceID
                                    + AppHelper.translate(settings, " does not exist or maybe has been deleted"));
                        } else {
                            rs.next();
                            // The server invoice ID is kept before the remaining checks. Any of
                            // them can still throw, so no write has happened yet when they fail.
                            invoiceDbId = rs.getInt("ID");
                            if (rs.getInt("LocationID") != settings.getLocationId()) {
                                throw new ConnectionException(AppHelper.translate(settings, "Specified")
                                        + " " + AppHelper.translate(settings, settings.getInvoiceLabel()) + ": " + InvoiceID
                                        + AppHelper.translate(settings, " was not issued in your")
                                        + " " + AppHelper.translate(settings, settings.getLocationLabel()));
                            }
                            // The stored customer is compared as an int with the posted or
                            // resolved CustomerID, after conversion through toInt.
                            if (rs.getInt("CustomerID") != AppHelper.toInt(CustomerID)) {
                                throw new ConnectionException(AppHelper.translate(settings, "Specified")
                                        + " " + AppHelper.translate(settings, settings.getInvoiceLabel()) + ": " + InvoiceID
                                        + AppHelper.translate(settings, " does not belong to the specifed")
                                        + " " + AppHelper.translate(settings, settings.getCustomerLabel()));
                            }
                            // an invoice takes at most two receipts
                            if (rs.getInt("ReceiptID") != 0) {
                                // A receipt in the first slot only sets invPaid, so the invoice
                                // update later fills ReceiptID2. When both slots are taken, the
                                // request is rejected.
                                if (rs.getInt("ReceiptID2") != 0) {
                                    throw new ConnectionException(AppHelper.translate(settings, "Specified")
                                            + " " + AppHelper.translate(settings, settings.getInvoiceLabel()) + ": " + InvoiceID
                                            + AppHelper.translate(settings, " already has RECEIPTS associated to it"));
                                }
                                invPaid = 1;
                            }
                            // The receipt currency must equal the invoice currency, so the Paid
                            // amount added to the invoice is in the invoice's own currency.
                            if (rs.getInt("Currency") != Currency) {
                                throw new ConnectionException(AppHelper.translate(settings, "Specified")
                                        + " " + AppHelper.translate(settings, settings.getInvoiceLabel()) + ": " + InvoiceID
                                        + AppHelper.translate(settings, " was issued using a different Currency"));
                            }
                        }
                    }
                    String Email = "";
                    int CanReceiveEmail = 0;
                    int CanReceiveSMS = 0;
                    String MobileNumber = "";
                    String ContactName = "";

                    //obtain customer table data according to id
                    ResultSetWrapper rs = db.query(" select `ID`,`CGLAM`,`CurrentBal`,`LTID`,`LTType`,`Email`,`CanReceiveEmail`,`CanReceiveSMS`,`MobileNumber`,IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName` from `customers` "
                            + " where  `ID`='" + 
                            sqlText(CustomerID) + "'");
                    int CGLAM;
                    // A missing customer row stops the request here, still before the transaction
                    // begins.
                    if (!rs.next()) {
                        throw new ConnectionException(AppHelper.translate(settings, settings.getCustomerLabel())
                                + " " + AppHelper.translate(settings, "Account not found for")
                                + " ID:" + CustomerID);
                    } else {
                        CGLAM = rs.getInt("CGLAM");
                        Email = rs.getString("Email");
                        CanReceiveSMS = rs.getInt("CanReceiveSMS");
                        MobileNumber = rs.getString("MobileNumber");
                        ContactName = rs.getString("ContactName");
                        CanReceiveEmail = rs.getInt("CanReceiveEmail");
                    }
                    
                    // The customer's current LTID and LTType are copied into the new receipt, and
                    // the customer row is then pointed at this receipt. Each receipt therefore
                    // keeps the customer's previous link.
                    int LTID = rs.getInt("LTID"),
                            LTType = rs.getInt("LTType");
                    // Balances are converted with ToGCRate. With CurrentBal 100, Amount 50 and
                    // rate 2, NewBalance is 200 and accountdifference is 100. NewBalance is a
                    // snapshot stored in the receipt, while the customer row itself is raised by
                    // accountdifference inside the transaction.
                    double accountdifference, customerbaltemp = rs.getRoundedDouble("CurrentBal"),
                            NewBalance = customerbaltemp + (Amount * (ToGCRate)),
                            BCurrentBal = 0;
                    int tempid = 0, temptype = 0;
                    accountdifference = (Amount * (ToGCRate));
                    int ba_glam = 0;
                    // The bank account is read only in bank mode; its GL account, previous link
                    // and balance are used by the writes that follow.
                    if (Poption == 1) {

                        //obtain bank table data
                        rs = db.query(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc` "
                                + " where  `ID`='" + 
                                BankAccID + "'");
                        if (!rs.next()) {
                            throw new ConnectionException(AppHelper.translate(settings, "Bank Account")
                                    + " " + AppHelper.translate(settings, "not found")
                                    + AppHelper.translate(settings, "for")
                                    + " ID:" + BankAccID);
                        }
                        
                        ba_glam = rs.getInt("GLAM");
                        int bcurrency = rs.getInt("Currency");
                        // The bank balance adds the unconverted Amount. This relies on the
                        // currency check below, which rejects a bank account whose currency
                        // differs from the transaction's.
                        BCurrentBal = rs.getRoundedDouble("CurrentBal") + Amount;
                        // The bank account's previous BLTID/BLTType are kept so the new receipt
                        // can store them before the account is pointed at this receipt.
                        tempid = rs.getInt("BLTID");
                        temptype = rs.getInt("BLTType");
                        if (bcurrency != Currency) {
                            // exit: wrong currency transaction
                            throw new ConnectionException(AppHelper.translate(settings, "Transaction  Currency")
                                    + ": " + Currency + " " 
                                    + AppHelper.translate(settings, "is Different from the Specified Bank Account Currency")
                                    + ": " + bcurrency + "");
                        }
                    }

                    // With an invoice attached, the stored purpose gets a prefix, for example
                    // "Invoice:42 School fees". The same prefixed text goes to the notification
                    // and the SMS.
                    if (invoiceDbId > 0) {
                        Purpose = settings.getInvoiceLabel()+":" + invoiceDbId + " " + Purpose;
                    }
                    // The transaction starts only after every check has passed, so each validation
                    // error above leaves the database untouched.
                    db.beginTransaction();
                    //update bank table
                    if (Poption == 1) {
                        // The bank balance is raised relatively in SQL rather than set from the
                        // BCurrentBal read earlier. The read value is only stored in the receipt
                        // row.
                        db.executeUpdate("update `bankacc` set "
                                + "`CurrentBal`=`CurrentBal`+'" + Amount + "' "
                                + "  where  `ID`='" + BankAccID + "'");
                    } else {
                        BCurrentBal = 0;
                    }

                    // The receipt ID comes from seq_next_val('receipts'). DateTime and DateTime_
                    // take the chosen transaction time, while the DateTimeWritten columns always
                    // take the real current time, so a backdated receipt keeps both times. Values
                    // prepared earlier as literals or NULL are spliced without extra quotes.
                    db.executeUpdate("INSERT INTO `receipts` set "
                            + "`ID`=seq_next_val('receipts') "
                            + ",`OF_ID`=" + offlineIdValue + ""
                            + ",`CustomerID` ='" + 
                            sqlText(CustomerID) + "'"
                            + ",`Amount`='" + 
                            Amount + "' "
                            + ",`Currency`='" + Currency + "' "
                            + ",`Purpose` ='" + 
                            sqlText(Purpose) + "'"
                            + ",`PaymentMode` ='" + Poption + "'"
                            + (BankAccID > 0 ? ",`BankAccID` =" + BankAccID + "" : "")
                            + ",`BankPType` =" + 
                            BankPType + ""
                            + ",`BankBranch` =" + 
                            BankBranch + ""
                            + ",`RefNo`=" + RefNo + " "
                            + ",`BankDepositor`=" + BankDepositor + " "
                            + ",`BankDate`=" + BankDate + ""
                            + ",`CurrentBal`='" + NewBalance + "' "
                            + ",`UserID`='" + settings.getUserId() + "' "
                            + ",`DateTime`=" + dateTimeSql + ""
                            + ",`DateTime_`=" + dateTimeSql + ""
                            + ",`LocationID`='" + settings.getLocationId() + "'"
                            + ",`BCurrentBal`='" + BCurrentBal + "'"
                            + ",`CategoryID`='" + sqlText(CategoryID) + "'"
                            + ",`SubCategoryID`='" + sqlText(SubCategoryID) + "'"
                            + ",`ToGCRate`=" + ToGCRate + ""
                            + ",`LTID`=" + LTID + ""
                            + ",`LTType`=" + LTType + ""
                            + ",`DateTimeWritten`=UTC_TIMESTAMP()"
                            + ",`DateTimeWritten_`=UTC_TIMESTAMP()"
                            + ",`DateLastEdited`=UTC_TIMESTAMP()");
                    // The new receipt's sequence ID becomes lastactivity. It links the customer,
                    // bank and invoice rows and names the receipt in the journal, the logs and the
                    // reply.
                    int lastactivity = db.getLastSequenceInsertId();
                    // The customer balance moves by the converted amount, and the customer's link
                    // is set to this receipt with LTType 2, the same type written to the bank
                    // account's BLTType.
                    db.executeUpdate("update `customers` set `CurrentBal`=`CurrentBal`+'" + accountdifference + "', "
                            + "`LTID`=" + lastactivity + ""
                            + ",`LTType`='" + 2 + "'"
                            + "   where  `ID`='" + sqlText(CustomerID) + "'");
                    if (Poption == 1) {
                        // The receipt takes the bank account's previous link before the bank
                        // account is pointed at this receipt. This mirrors the customer link
                        // chain.
                        db.executeUpdate("update `receipts` set `BLTID`='" + tempid + "',"
                                + "`BLTType`='" + temptype + "'  "
                                + " where  `ID`="
                                + lastactivity + "");
                        db.executeUpdate("update `bankacc` set `BLTID`=" + lastactivity + "" + ","
                                + "`BLTType`='" + 2 + "'  "
                                + " where  `ID`='"
                                + BankAccID + "'");

                    }

                    // A first receipt sets Paid to Amount and fills ReceiptID, and a second adds
                    // to Paid and fills ReceiptID2. An invoice receiving 30 and then 20 ends with
                    // Paid 50.
                    if (invoiceDbId > 0) {
                        if (invPaid != 0) {
                            db.executeUpdate("update `invoice` set "
                                    + "`Paid`=`Paid`+" + Amount + ""
                                    + ",`ReceiptID2`=" + lastactivity + "  "
                                    + "where  `ID`='" + invoiceDbId + "'");
                        } else {
                            db.executeUpdate("update `invoice` set "
                                    + "`Paid`=" + Amount + ""
                                    + ",`ReceiptID`=" + lastactivity + "  "
                                    + "where  `ID`='" + invoiceDbId + "'");
                        }
                    }
                    
                    // The GL account numbers are placed on the request just before postJournal,
                    // which receives the same request. The bank one is set only in bank mode with
                    // a positive GLAM, and the customer one only when CGLAM is positive.
                    if (Poption == 1 && ba_glam > 0) {
                        httpreq.setAttribute("DiD_6_Man", ba_glam);
                    }
                    
                    if (CGLAM > 0) {
                        httpreq.setAttribute("DiC_5_Man", CGLAM);
                        httpreq.setAttribute("DiC_6_Man", CGLAM);
                    }
                    // The journal type is 5 for cash and 6 for bank, the same pair passed to the
                    // account picker in the form. The amount is converted with ToGCRate and dated
                    // by transDateValue.
                    AccountingReport.postJournal(httpreq, db, settings, lastactivity, 
                            (Poption == 0 ? 5 : 6), 
                            (Amount * ToGCRate), AppHelper.toLocalDate(transDateValue), 
                            AppHelper.translateForLog(settings, "Payment Receipt") + " " + AppHelper.translateForLog(settings, "with") 
                                    + " ID:" + lastactivity + " Name:" + ContactName);
                    AppHelper.commitTransaction(httpreq, db, settings);
                    // If commitSafely fails, the database's last errors are thrown and caught by
                    // the generic handler, so the activity is logged only after a successful
                    // commit.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    } else {
                        String backdatedMessage;
                        backdatedMessage = AppHelper.translateForLog(settings, "Wrote") + " ";
                        // A backdated receipt carries the chosen date in the log text, for example
                        // "Wrote  Backdated (…)", ahead of the receipt description.
                        if (backdated != 0) //record activity
                        {
                            backdatedMessage += " " + AppHelper.translateForLog(settings, "Backdated") + " (" + transDateValue + ") ";
                        }
                        AppHelper.logActivity(httpreq, settings, db, backdatedMessage
                                + AppHelper.translateForLog(settings, "Payment Receipt")
                                + " " + AppHelper.translateForLog(settings, "with")
                                + " ID:" + lastactivity + " "
                                + AppHelper.translateForLog(settings, "for")
                                + " " + AppHelper.translateForLog(settings, settings.getCustomerLabel())
                                + ": " + CustomerID + " "
                                + AppHelper.translateForLog(settings, "Amount")
                                + ": " + settings.getCurrencyHtmlEntityAt(Currency) + Amount);
                        /// end activity logging
                    }
                    int tid = lastactivity;
                    settings.setHeaderBuffer(AppHelper.translate(settings, "Payment Receipt with") + " ID: "
                            + tid + "  " + AppHelper.translate(settings, "Written Amount")
                            + ": " + settings.getCurrencyHtmlEntityAt(Currency) + 
                            Amount);

                    // The link opens the receipt printer for the new ID and is passed to the
                    // notification, together with the prefixed Purpose.
                    String actionLink = "|loadPrintPop('Sales_ReceiptPrinter.jsp?_durl=1&ID=" + tid
                            + "','Print Receipt" + ":" + tid + "'); return false;";
                    AppHelper.sendNotification(settings, db, 5,
                            AppHelper.translateForLog(settings, "Payment Receipt")
                            + " " + AppHelper.translateForLog(settings, "with") + " ID: " + tid
                            + " " + AppHelper.translateForLog(settings, "Written") + " "
                            + AppHelper.translateForLog(settings, "Amount") + ": "
                            + settings.getCurrencyHtmlEntityAt(Currency) + Amount, actionLink, Purpose);

                    //send sms and email here
                    if (CanReceiveEmail == 1 && settings.getMailEnabled() == 1
                            && settings.getSettingInt("EmailCustomerTransaction") == 1) {
                        if (AppHelper.isNotBlank(Email) && MailSender.isValidEmail(Email)) {
                            // The DetachedRequest is built on the request thread, and the deferred
                            // task captures it instead of httpreq.
                            DetachedRequest mailRequest = new DetachedRequest(httpreq);
                            AppHelper.runLater(() -> {
                                try {
                                    // The deferred task opens its own connection from settings and
                                    // does not use the request's db. That connection is
                                    // disconnected and closed after the dispatch completes without
                                    // an exception.
                                    DbConnector ldb = AppHelper.openConnection(settings);

                                    // Parameters "a" (the receipt printer page) and "ID" drive
                                    // EmailTransactionServlet. The output is captured rather than
                                    // sent to the client and is printed only in debug mode.
                                    TreeMap<String, String[]> params = new TreeMap<>();
                                    params.put("a", new String[]{
                                        "Sales_ReceiptPrinter.jsp"
                                    });
                                    params.put("ID", new String[]{
                                        tid + ""
                                    });
                                    CapturingResponse capture = new CapturingResponse();
                                    dispatchToClass(new ParameterRequestWrapper(mailRequest, params), capture, ldb, settings, 
                                            "/emailtransaction.jsp", EmailTransactionServlet.class);
                                    if (settings.appDebugMode) {
                                        System.out.println(capture.toString());
                                    }
                                    ldb.disconnect();
                                    ldb.closeConnection();
                                } catch (Exception ex) {
                                    ex.printStackTrace(System.out);
                                }
                            });
                        }
                    }

                    // The SMS fills the SMSReceipt template. [AMOUNT] and [AMOUNTPAID] both get
                    // the receipt amount with two decimals, in the transaction currency.
                    // [CURRENTBALANCE] uses the default currency name with the converted
                    // NewBalance, or just "0" when the balance is zero.
                    if (CanReceiveSMS == 1) {
                        AppHelper.sendSmsBackground(settings, MobileNumber, settings.getSettingString("SMSReceipt")
                                .replace("[CONTACTNAME]", ContactName)
                                .replace("[TRANSACTIONTYPE]", "Payment Receipt")
                                .replace("[TRANSACTIONID]", tid + "")
                                .replace("[AMOUNT]", settings.getCurrencyNameAt(Currency)
                                        + AppHelper.formatAmountDecimals(Amount, 2))
                                .replace("[CUSTOMERID]", CustomerID)
                                .replace("[DESCRIPTION]", Purpose)
                                .replace("[AMOUNTPAID]", settings.getCurrencyNameAt(Currency)
                                        + AppHelper.formatAmountDecimals(Amount, 2))
                                .replace("[CURRENTBALANCE]", (NewBalance != 0
                                        ? settings.getCurrencyName()
                                        + AppHelper.formatAmountDecimals(NewBalance, 2) : "0")));
                    }
                    rs.refreshRows();

                    // Headless requests get only the transaction ID through appendTransactionId.
                    // Otherwise the reply gets a TransactionID element followed by the customer
                    // balances.
                    if (settings.headlessMode) {
                        // debug mode is on
                        AppHelper.appendTransactionId(transactionXml, settings, tid);
                    } else {
                        transactionXml.append("<TransactionID val=\"" + tid + "\" " + " />");
                        AppHelper.writeCustomerBalances(db, settings, httpreq, transactionXml);
                    }

                } catch (SQLException ex) {
                    // write error status
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, settings, this.getServletInfo());

                } catch (Exception ex) {
                    // Every validation failure above is a ConnectionException with a translated
                    // message, and that message becomes the footer text and the db error message.
                    settings.setFooterBuffer(ex.getMessage());
                    db.setErrorMessage(ex.getMessage());
                }
                // The reply is appended on success and on failure; after a failure the XML is
                // empty and the error is carried by the footer and db error message set in the
                // catch.
                AppHelper.appendReply(page, settings, transactionXml.toString());
                break;
            }
            default:
                // The hidden fields post rpMode 4 back to this servlet and name the client
                // handlers under pU.ps.<scriptName>. Those handlers are defined in the script
                // block further down.
                AppHelper.appendHiddenParams(page, settings, scriptName,
                        new String[]{
                            "rpMode", "4",
                            "onpostformreset", "pU.ps." + scriptName + ".resetform",
                            "validator", "pU.ps." + scriptName + ".Validate",
                            "confirmmessage", "pU.ps." + scriptName + ".confirmmessage",
                            "printpophandler", "pU.ps." + scriptName + ".callprint",
                            "printpophandleroffline", "pU.ps." + scriptName + ".callprintoffline"
                        });
            // The transaction date field appears only with access right 151, the same right the
            // write branch checks before it accepts TransDate.
            if (settings.isAccessAllowed(151)) {
                AppHelper.addDateTimeField(page, settings,
                        "TransDate", "-1", AppHelper.translate(settings, "Transaction Date/Time"), false);
            }
         
            // With access right 13, choosing a customer calls getcustomerinvoices, which loads
            // that customer's unpaid invoices into the container below.
            AppHelper.writeCustomerPickerWithHint(page, settings, db, scriptName, true,
                    true, settings.isAccessAllowed(13) ? " pU.ps." 
                                +scriptName+".getcustomerinvoices()" : "", scriptName + "j5:c1," + scriptName + "j6:c1");
            AppHelper.writeCurrencyField(page, settings, scriptName);
            AppHelper.appendAmountField(page, settings, scriptName);
         
            AppHelper.appendAmountInput(page, settings, "Amount", "", settings.getCurrencyHtmlEntity() ,AppHelper.translate(settings, "Amount"),true,scriptName, new String[]{"id", scriptName+"Amount"});
            AppHelper.addFieldWithOptions(page, settings, db, scriptName, AppHelper.translate(settings, "Fund"), "23", "39");
            AppHelper.appendTextArea(page, settings, "Purpose", "", AppHelper.translate(settings, "Purpose"), null, true, new String[]{"maxlength", "500", "rows", "3", "id", scriptName+"Purpose"});
          
            // Poption 0 is cash and 1 is bank, matching the server branches. The default comes
            // from getDefaultPaymentMethod, and each radio button shows or hides the bank details
            // div.
            AppHelper.writeFormGroup(page, settings, AppHelper.translate(settings, "Method of payment"), 
            "<span>" +"    <input rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"0\" id=\""+scriptName+"Poption_0\" "
                    +" "+(settings.getDefaultPaymentMethod()==0?" checked=\"checked\" ":"")+"  "
                    + " onchange=\"$('#" + scriptName + "bankinfodisplay').hide()\"/>" + "    "
                    + AppHelper.translate(settings, "CASH") + "</span>"
                    + "<span>"
                    + "    <input rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"1\" id=\""+scriptName+"Poption_1\" "
                    +" "+(settings.getDefaultPaymentMethod()==1?" checked=\"checked\" ":"")+" "
                    + "onchange=\"$('#" + scriptName + "bankinfodisplay').show()\"/>" + "    "
                    + AppHelper.translate(settings, "BANK") + "</span>");

            // The bank details div starts hidden when the default payment method is cash,
            // consistent with the radio button checked above.
            AppHelper.appendString(page,"<div id=\"" + scriptName + "bankinfodisplay\" style=\"" + (settings.getDefaultPaymentMethod()==0?" display:none ":"") + "\" >");
            
            AppHelper.writePopupPicker(page, settings, "bankaccountpicker", "BankAccID", AppHelper.translate(settings, "Bank Account"), 
                    new String[]{
                        "id", scriptName + "BankAccID", "popupextrahint", scriptName + "j6:d1"
                    });
           
            // BankPType is posted as the option's integer value; the blank option sends 0.
            AppHelper.writeFormGroup(page, settings, AppHelper.translate(settings, "Payment Type"), "<select name=\"BankPType\" >" + 
                            "<option value='0'> </option>" + 
                            "<option value='1'>" + AppHelper.translate(settings, "POS") + "</option>" + 
                            "<option value='2'>" + AppHelper.translate(settings, "Transfer") + "</option>" + 
                            "<option value='3'>" + AppHelper.translate(settings, "Deposit") + "</option>" + 
                            "<option value='4'>" + AppHelper.translate(settings, "Cheque") + "</option>" + 
                            "<option value='6'>" + AppHelper.translate(settings, "Payment-Gateway") + "</option>" + 
                            "<option value='5'>" + AppHelper.translate(settings, "Others") + "</option>" + 
                            "</select>");
            // BankBranch starts as "Online" and RefNo as "N/A". Both are non-blank by default, so
            // the server's bank-mode reference check passes unless the user clears RefNo.
            AppHelper.appendTextInputMaxLength(page, settings, "BankBranch", "Online", 
                            AppHelper.translate(settings, "Bank Branch"),20);
            AppHelper.writeDateField(page, settings, "BankDate", "", "", 
                            AppHelper.translate(settings, "Date of Bank Transaction"));
            AppHelper.appendTextInputMaxLengthWithId(page, settings, "BankDepositor", "", 
                    AppHelper.translate(settings, "Payer/Depositor"),scriptName+"BankDepositor",40);
            AppHelper.appendTextInputMaxLengthWithId(page, settings, "RefNo", "N/A", 
                    AppHelper.translate(settings, "Transaction Ref No"),scriptName+"RefNo",35);
            AppHelper.appendString(page,"</div>");
            AppHelper.appendString(page, "<div class=\"callout callout-info\"><p>" + 
                            AppHelper.translate(settings, "You may optionally attach this receipt to an unpaid") 
                                    + " " + AppHelper.translate(settings,settings.getInvoiceLabel()) + "</p>" + 
                            "</div>");
            // This container is filled by getcustomerinvoices with the output of
            // Sales_InvoiceViewUnpaidByCustomer.jsp for the selected customer.
            AppHelper.appendString(page,"<div id=\""+scriptName+"unpaidinvoices\"></div>");
            AppHelper.appendTextInput(page, settings, "InvoiceID", "", 
                        AppHelper.translate(settings, settings.getInvoiceLabel()) + "-ID");
           // The client handlers repeat the server rules in the browser: a customer, an amount
           // above zero, and a bank account and reference in bank mode, plus a depositor, which
           // only the client requires. callprintoffline builds print data from the form and splits
           // the customer picker text on ":" into name, company and mobile. resetform restores the
           // payment method from UserPreferences.
           AppHelper.appendString(page,
                   "<script type=\"text/javascript\">"
           + "\t  pU.ps."+scriptName+".getcustomerinvoices=function()\n{\n"
           + " $('#"+scriptName+"unpaidinvoices').load('Sales_InvoiceViewUnpaidByCustomer.jsp?CustomerID='+$$$('"+scriptName+"CustomerID'));"
           +"};"
           + "\t  pU.ps."+scriptName+".confirmmessage=function()\n{\n return '"+
                     AppHelper.translate(settings, "About to execute  a PAYMENT RECEIPT Transaction of Amount")
                                   +": '+getcomboattr($$('"+scriptName+"CurrencyID'),'valuesymbol')+' '+$$$('"+scriptName+"Amount')+'<br/> "
                                    +AppHelper.translate(settings, "for") +" "
                                     +AppHelper.translate(settings, settings.getCustomerLabel()) +":<br/> ID: '"
                                 +"+$$$('"+scriptName+"CustomerID')+'<br/>'"
                                 +"+$('#"+scriptName+"CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/> "
                             + AppHelper.translate(settings, "SHOULD I CONTINUE")+"?';"
                    + "};\n"
                    + "\t  pU.ps."+scriptName+".Validate=function()\n{\n"
                    + "if ($$$('"+scriptName+"CustomerID')==\"\" ) {alert('"+
                             AppHelper.translate(settings, "select a registered")
                                             +" "+
                             settings.getCustomerLabel()+"');return false;}\n"
                                        +"if($$$('"+scriptName+"Amount')<=0) {alert('Amount cannot be 0'); return false;}\n"
                                        +" if($$('"+scriptName+"Poption_1').checked && $$$('"+scriptName+"BankAccID')==\"\") {alert('"+
                                             AppHelper.translate(settings, "Select the Bank Account")+"');return false;}\n"
                                        +" if($$('"+scriptName+"Poption_1').checked && $$$('"+scriptName+"BankDepositor')==\"\") {alert('"+
                                             AppHelper.translate(settings, "Enter the name of the payer or depositor of the bank related transaction")+"');return false;}\n"
                                        +" if($$('"+scriptName+"Poption_1').checked && $$$('"+scriptName+"RefNo')==\"\") {alert('"+
                                             AppHelper.translate(settings, "Enter the Reference/Teller/Cheque number of the bank related transaction")+"');return false;}\n"
                                        +" return true;"
                                        +"};\n"
                                        +" pU.ps."+scriptName+".callprint=function(nid)\n{\n"
                                       + "loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=\"+nid,\"Print Receipt\");\n"
                                       +"}\n"
                                       +" pU.ps."+scriptName+".callprintoffline=function(nid)\n{\n"
                                       +"var pc={};\n"
                                       +"pc.tid=nid;\n"
                                       +"pc.datetime=pU.getcurrenttimeformarted();\n"
                                       +"pc.customerid=$$$('"+scriptName+"CustomerID');\n"                                       
                                       +"var cnm=$('#"+scriptName+"CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).parent().text().split(':');\n"
                                       +"pc.customername=cnm[0].trim();\n"
                                       +"pc.companyname=cnm[1].trim();\n"
                                       +"pc.mobile=cnm[2];\n"
                                       +"pc.purpose=$$$('"+scriptName+"Purpose');\n"
                                       +"pc.amount=format(filter($$$('"+scriptName+"Amount')));\n"                                       
                                       +"pc.amountinwords=pU.numberword.toword(filter($$$('"+scriptName+"Amount')))+' '+getcomboattr($$('"+scriptName+"CurrencyID'),'valueword');\n"
                                       +"pc.currency=getcomboattr($$('"+scriptName+"CurrencyID'),'valuesymbol');\n"
                                       +"pc.paymentmode=$$('"+scriptName+"Poption_1').checked?'BANK':'CASH';\n"
                                       +" pU.loadPrintPopManual(nid+'_printframe','Print Receipt','/Sales_ReceiptPrinterTemplate.jsp',pc);\n"
                                       +"}\n"
                                       +" pU.ps."+scriptName+".resetform=function()\n{\n"
                                       +" if(UserPreferences['DefaultPaymentMethod']=='0')"
                                               + "{"
                                                      + "$$('"+scriptName+"Poption_0').checked=true;\n"
                                                      + " $('#" + scriptName + "bankinfodisplay').hide();"
                                                      +"}\n"
                                              + "else{"
                                                     + "$$('"+scriptName+"Poption_1').checked=true;\n"
                                                     + " $('#" + scriptName + "bankinfodisplay').show();"
                                                      +"}\n"                                           
                                               +"};\n");
           AppHelper.appendString(page, "</script>    ");
           // The account picker receives journal types 5 and 6, the same pair chosen between when
           // the journal is posted.
           AccountingReport.writeAccountPicker(page, settings, db, scriptName, 5, 6);
           AppHelper.appendFooterScripts(page, settings, scriptName);
                break;
        }
           
        // Every rpMode branch reaches this call, which sends the page, reply or empty body under
        // the "Write Receipt" title.
        AppHelper.writeOutput(httpreq, httpresp, db, settings, AppHelper.translate(settings, "Write Receipt"), page, rpMode);

    }

    // Backslashes are doubled before single quotes are escaped. With the opposite order the
    // backslash added before a quote would be doubled too, leaving the quote unescaped. "O'Brien"
    // becomes "O\'Brien" and "a\b" becomes "a\\b". A null input returns null, and concatenating
    // that into a literal yields the text 'null'.
    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // The returned name identifies this servlet in the SQL error log written by the write branch's
    // catch.
    @Override
    public String getServletInfo() {
        return "Sales_ReceiptWrite";
    }

}
