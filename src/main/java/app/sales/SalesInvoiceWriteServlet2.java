/*
 * Saves a priced sales document for a customer, or renders the page used to enter one. With rpMode
 * 4 or 5 it resolves the customer and parses the posted cart. It recomputes totals and taxes on
 * the server, then writes the header, custom-field and line rows in one transaction and replies
 * with the new ID. After the commit it also logs, notifies and may email the customer. The default
 * mode checks the daily balance and emits the entry form and cart scripts. Every mode ends in
 * AppHelper.writeOutput with whatever sb holds.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import app.balance.BalanceCheck;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web.EmailTransactionServlet;
import app.web2.AppHelper;
import app.web2.CapturingResponse;
import app.web2.DefaultReport;
import app.web2.DetachedRequest;
import app.web2.MailSender;
import app.web2.ParameterRequestWrapper;

/**
 * Both the plain path and the .jsp path reach this servlet, so existing links to the page name
 * keep working.
 */
@WebServlet(name = "Sales_PInvoiceWrite", urlPatterns = {"/Sales_PInvoiceWrite", "/Sales_PInvoiceWrite.jsp"})
public class SalesInvoiceWriteServlet2 extends InvoiceWriteBase {
    // Session and module access are checked before rpMode is read, so neither the form nor the
    // save path runs without them.
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(req, resp, settings, db);
        AppHelper.checkModuleAccess(req, settings, db, "14", true);
        String scriptName = AppHelper.getScriptName(req);
        String exR = "";
        // sb carries page content into writeOutput at the end; the save path adds its reply to it
        // through appendReply.
        StringBuilder sb = new StringBuilder();
        int rpMode = AppHelper.getIntParam(req, "rpMode");
        // Modes 1 to 3 add nothing to sb, so writeOutput receives only the title for them.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // sbX is declared outside the try so appendReply can still send it after a caught
                // failure; it is only filled after the commit.
                StringBuilder sbX = new StringBuilder();
                try {
                    AppHelper.prepareRequest(req, db, settings);
                    // A false balance check skips the whole save and throws the SpecialException
                    // setting, which the generic catch puts into the footer.
                    if (BalanceCheck.checkDailyBalance(req, sb, db, settings)) {
                        // The record limit for `invoicep` is checked before any row is written, so
                        // a refusal leaves nothing to undo.
                        AppHelper.checkRecordLimit2(db, settings, "`invoicep`", settings.getQuotationLabel());
                        String OF_ID = AppHelper.getAttrString(req, "offlineid");
                        // OF_ID2 is already a complete SQL literal, either the quoted escaped
                        // offline ID or NULL, so it is embedded in the insert without extra
                        // quotes.
                        String OF_ID2 = AppHelper.isNotBlank(OF_ID) ? "'" + AppHelper.escapeSqlString(OF_ID) + "'" : "NULL";
                        String CustomerEmail = "";
                        String valid_to = "";
                        String valid_to2 = "";
                        String NewCustomerID;
                        int customertypeId = AppHelper.getAbsIntParam(req, "customertype");
                        String CustomerID = AppHelper.escapeSqlString(AppHelper.getAttrString(req, "CustomerID"));
                        NewCustomerID = "0";
                        // For a new customer the header's CustomerID is forced to "0" and the
                        // found or created customer ID travels in NewCustomerID into
                        // `CustomerIDA`. The later lookup by ID '0' must then find a `customers`
                        // row.
                        if (customertypeId == 0) {//new customer
                            CustomerID = "0";
                            String NewCustomerName = AppHelper.getLimitedAttr(req, "NewCustomerName", 50);
                            String NewCustomerAddress = AppHelper.getLimitedAttr(req, "NewCustomerAddress", 250);
                            String NewCustomerMobile = AppHelper.getLimitedAttr(req, "NewCustomerMobile", 20);
                            String NewCustomerEmail = AppHelper.getLimitedAttr(req, "NewCustomerEmail", 40);
                            // The name is the only required new-customer field; an empty name
                            // aborts before any customer is looked up or created.
                            if (AppHelper.isBlank(NewCustomerName)) {
                                throw new ConnectionException(AppHelper.translate(settings, "At least the name of the new") + " " + AppHelper.translate(settings, settings.getCustomerLabel()) + " " + AppHelper.translate(settings, "should be provided"));
                            }
                            NewCustomerID = AppHelper.findOrCreateCustomer(req, sb, settings, db, NewCustomerName, NewCustomerAddress, NewCustomerMobile, NewCustomerEmail);
                            // For a new customer this form email is kept, because the later
                            // customer query replaces CustomerEmail only when CustomerID is not
                            // "0".
                            CustomerEmail = NewCustomerEmail;
                        } else if (CustomerID.length() > 3 && CustomerID.substring(0, 2).equals("OF")) {
                            ResultSetWrapper rs = db.query("select `ID` from `customers` where `OF_ID`='" + CustomerID + "'");
                            if (rs.getRowCount() == 1) {
                                rs.next();
                                CustomerID = rs.getString("ID");
                                rs.refreshRows();
                            } else {
                                throw new ConnectionException(AppHelper.translate(settings, "Could not find") + " " + AppHelper.translate(settings, settings.getCustomerLabel()) + " " + AppHelper.translate(settings, "with specified offline") + " ID:" + CustomerID + " " + AppHelper.translate(settings, "try sync later"));
                            }
                        }

                        // Rates and the inclusive flag default to the session settings and are
                        // replaced only when the request sends a non-blank value; posted rates are
                        // made non-negative.
                        float VatRate = settings.vatRate;
                        float CTaxRate = settings.ctaxRate;
                        int VatInclusive = settings.vatInclusive;

                        if (AppHelper.isNotBlank(AppHelper.getRequestValue(req, "VatRate"))) {
                            VatRate = Math.abs(AppHelper.getFloatParam(req, "VatRate"));
                        }
                        if (AppHelper.isNotBlank(AppHelper.getRequestValue(req, "CTaxRate"))) {
                            CTaxRate = Math.abs(AppHelper.getFloatParam(req, "CTaxRate"));
                        }
                        if (AppHelper.isNotBlank(AppHelper.getRequestValue(req, "VatInclusive"))) {
                            VatInclusive = AppHelper.getAbsIntParam(req, "VatInclusive");
                        }
                        // Total, Vat and CTax are read from the request but are overwritten
                        // further down by server-side values; WHTax and Discount are stored as
                        // posted, apart from the discount rules below.
                        double Total_100percent = 0, Total = 0, Vat = 0, CTax = 0, WHTax = 0, ItemsCost = 0, ItemsCost2 = 0;
                        double Discount = 0;
                        int ItemsCount;
                        double[] Quantity, UnitPrice, UnitPrice2, ItemDiscount;
                        String ItemsData;
                        int[] ItemIDS;
                        String[] ItemTypes, Notes, Taxable;
                        // The cart discount is read only when customers may get discounts;
                        // otherwise it stays 0.
                        if (settings.getCustomersCanGetDiscount() == 1) {
                            Discount = AppHelper.getAbsDoubleParam(req, "Discount");
                        }
                        Total = AppHelper.getAbsDoubleParam(req, "Total");
                        Vat = AppHelper.getAbsDoubleParam(req, "Vat");
                        CTax = AppHelper.getAbsDoubleParam(req, "CTax");
                        WHTax = AppHelper.getAbsDoubleParam(req, "WHTax");

                        ItemsCount = AppHelper.getAbsIntParam(req, "Items");
                        ItemsData = AppHelper.trimString(AppHelper.getRequestParam(req, "ItemsData"));
                        int Currency = AppHelper.getAbsIntParam(req, "Currency");
                        String currencyCode = AppHelper.getAttrString(req, "CurrencyName");
                        // A currency name, when given, replaces the numeric Currency parameter,
                        // and ToGCRate is fetched afterwards so it matches the final currency.
                        if (AppHelper.isNotBlank(currencyCode)) {
                            Currency = settings.getCurrencyIdByWord(currencyCode);
                        }
                        float ToGCRate = AppHelper.getToGcRate(req, settings, Currency);
                        // This check comes after the offline mapping; the new-customer branch has
                        // already set CustomerID to "0", so it passes.
                        if (AppHelper.isBlank(CustomerID)) {
                            throw new ConnectionException("No " + settings.getCustomerLabel() + " Selected ");
                        }

                        String QValidTo = AppHelper.getDateParam(req, settings, "QValidTo");
                        String QValidTo2 = AppHelper.isNotBlank(QValidTo) ? "'" + QValidTo + "'" : "NULL";
                        String InvoiceNotes = AppHelper.escapeSqlString(AppHelper.getAttrString(req, "Notes"));
                        // ItemsData holds one field per line, and each item takes a fixed number
                        // of consecutive lines.
                        String[] items_array = AppHelper.splitBy("\n", ItemsData);// Separate Records
                        ResultSetWrapper rs;
                        int x = -1;
                        int arrcount = AppHelper.arrayLength(items_array);
                        int y = 0;
                        // Read Item Data into corresponding arrays
                        int RecordLen = arrcount / ItemsCount;
                        int DataLen;
                        String Note2;
                        // Each array gets one slot per record, arrcount / RecordLen, and x indexes
                        // them in step with k.
                        ItemTypes = new String[arrcount / RecordLen];
                        ItemIDS = new int[arrcount / RecordLen];
                        Quantity = new double[arrcount / RecordLen];
                        UnitPrice = new double[arrcount / RecordLen];
                        UnitPrice2 = new double[arrcount / RecordLen];
                        ItemDiscount = new double[arrcount / RecordLen];
                        Notes = new String[arrcount / RecordLen];
                        Taxable = new String[arrcount / RecordLen];
                        // Field order per record: type, ID, pack size (only when RecordLen is 9),
                        // quantity, unit price, taxable flag, second unit price, item discount,
                        // note.
                        for (int k = 0; k < arrcount; k += RecordLen) {
                            x++;
                            y = 0;
                            ItemTypes[x] = AppHelper.escapeSqlString(items_array[k + y]);
                            y++;
                            ItemIDS[x] = AppHelper.parseIntStripped(AppHelper.escapeSqlString(items_array[k + y]));
                            DataLen = 1;
                            // A pack size scales the quantity up and both prices down, so the line
                            // value is unchanged. Quantity 2 at 24 with pack size 12 becomes 24 at
                            // 2, which is 48 either way; a pack size of 0 is treated as 1.
                            if (RecordLen == 9) {
                                y++;
                                DataLen = AppHelper.parseIntStripped(AppHelper.escapeSqlString(items_array[k + y]));
                                if (DataLen == 0) {
                                    DataLen = 1;
                                }
                            }
                            y++;
                            Quantity[x] = AppHelper.parseDouble(AppHelper.escapeSqlString(items_array[k + y])) * DataLen;
                            y++;
                            UnitPrice[x] = AppHelper.parseDouble(AppHelper.escapeSqlString(items_array[k + y])) / DataLen;
                            y++;
                            Taxable[x] = AppHelper.escapeSqlString(items_array[k + y]);
                            y++;
                            UnitPrice2[x] = AppHelper.parseDouble(AppHelper.escapeSqlString(items_array[k + y])) / DataLen;
                            y++;
                            ItemDiscount[x] = AppHelper.parseDouble(AppHelper.escapeSqlString(items_array[k + y]));
                            y++;
                            Notes[x] = AppHelper.escapeSqlString(items_array[k + y]);
                            // Trailing underscores are stripped before the length cut, so the cut
                            // to 249 characters applies to the cleaned note.
                            Note2 = Notes[x];// Remove trailing underscores
                            Note2 = AppHelper.removeTrailing(Notes[x], '_');
                            Notes[x] = Note2;
                            if (Notes[x].length() > 249) {
                                Note2 = Notes[x];
                                Note2 = AppHelper.substringRange(Note2, 0, 249);
                                Notes[x] = Note2;
                            }
                            // ItemsCost totals every line; ItemsCost2 totals only lines whose
                            // taxable flag is "1" and becomes the tax base. Both use UnitPrice,
                            // not UnitPrice2.
                            ItemsCost += Quantity[x] * UnitPrice[x];
                            if (AppHelper.equalsIgnoreCaseSafe(Taxable[x], "1")) {
                                ItemsCost2 += Quantity[x] * UnitPrice[x];
                            }
                            // A line with zero or negative quantity aborts the save; this happens
                            // before the transaction starts, so nothing has been written yet.
                            if (Quantity[x] <= 0) {
                                throw new ConnectionException(AppHelper.translate(settings, "Quantity not provided for one of the items"));
                            }
                        }
                        int Items = ItemIDS.length;
                        boolean has_item_discount = false;
                        // remove item discounts if they are not allowed
                        if (settings.getCustomersCanGetDiscount() != 1 || !settings.isAccessAllowed(42)) {
                            for (int i = 0; i < Items; i++) {
                                ItemDiscount[i] = 0;
                            }
                        }
                        // Drop the cart discount if a discount has been applied on any item
                        for (int i = 0; i < Items; i++) {
                            if (ItemDiscount[i] > 0) {
                                has_item_discount = true;
                                break;
                            }
                        }
                        if (has_item_discount) {
                            Discount = 0;
                        }
                        double taxablebasewithdiscount;
                        // The taxable base is floored at 0 so a discount larger than the taxable
                        // lines cannot produce negative tax.
                        Total_100percent = ItemsCost - Discount;
                        taxablebasewithdiscount = ItemsCost2 - Discount;
                        if (taxablebasewithdiscount < 0) {
                            taxablebasewithdiscount = 0;
                        }

                        // Each tax is rounded to two decimals: 16% of 125.55 is 20.088, times 100
                        // is 2008.8, which rounds to 2009 and gives 20.09.
                        double VatCalc = Math.round(VatRate / 100 * taxablebasewithdiscount * 100) / 100.00;
                        double CTaxCalc = Math.round(CTaxRate / 100 * taxablebasewithdiscount * 100) / 100.00;
                        double WHTaxCalc = 0;
                        // With inclusive pricing the computed taxes are taken out of the net
                        // total. For example, 116 of taxable items at 16% gives VatCalc 18.56 and
                        // Total 97.44.
                        if (VatInclusive == 1) {
                            Total_100percent = Total_100percent - VatCalc - CTaxCalc;
                        }
                        // Together these three checks always leave Total, Vat and CTax equal to
                        // the server-side values, whatever the client posted.
                        if (Total != Total_100percent) {
                            Total = Total_100percent;
                        }
                        if (Vat != VatCalc) {
                            Vat = VatCalc;
                        }
                        if (CTax != CTaxCalc) {
                            CTax = CTaxCalc;
                        }
                        double Item_Discount_AP;
                        // The denominator works back to ItemsCost in both pricing modes, so the
                        // ratio is Discount / ItemsCost. A discount of 10 on 200 of items gives
                        // 0.05, so a line with UnitPrice2 40 gets 2.00, rounded to decimalPlaces.
                        if (!has_item_discount && Discount > 0) {// Spread the cart discount over the items
                            double underTotalWithoutDiscount = (Total + VatInclusive * Vat + VatInclusive * CTax + Discount);
                            Item_Discount_AP = Discount / underTotalWithoutDiscount;
                            for (int i = 0; i < Items; i++) {
                                ItemDiscount[i] = AppHelper.roundTo(Item_Discount_AP * UnitPrice2[i], settings.decimalPlaces);
                            }
                        }

                        // The customer row must exist even when CustomerID is "0", because its
                        // `CanReceiveEmail` value is needed for the mail decision below.
                        rs = db.query(" select `ID`,`Email`,`CanReceiveEmail` from `customers`"
                                + " "
                                + " where "
                                + " `ID`='" + CustomerID + "'");
                        if (rs.next()) {
                        } else {
                            throw new ConnectionException("" + settings.getCustomerLabel() + " Account Not Found for ID:" + CustomerID);//Entry Record Not Found
                        }
                        if (!CustomerID.equalsIgnoreCase("0")) {
                            CustomerEmail = rs.getString("Email");
                        }
                        int CanReceiveEmail = rs.getInt("CanReceiveEmail");
                        // The transaction opens only after all parsing and validation, so the
                        // inserts below are committed or rolled back together.
                        db.beginTransaction();
                        // `ID` NULL lets the database assign the key, and both date columns get
                        // the same UTC_TIMESTAMP(); `CustomerIDA` holds the new customer's ID, or
                        // "0".
                        db.executeUpdate("INSERT INTO `invoicep` (`ID` ,`OF_ID`,`DateTime` ,`DateTime_`,`QValidTo`,`CustomerID` ,`CustomerIDA` ,`Currency`,`Total`,`Vat`,`CTax`,`WHTax`,`Discount` ,`UserID`,`LocationID`,`VatInclusive`,`VatRate`,`CTaxRate`,`ToGCRate`,`Notes`)VALUES (NULL ," + OF_ID2 + ", UTC_TIMESTAMP() ,UTC_TIMESTAMP() ," + QValidTo2 + ", '"
                                + CustomerID
                                + "','"
                                + NewCustomerID
                                + "', '" + Currency + "','" + Total + "', '" + Vat + "','" + CTax + "', '" + WHTax + "', '" + Discount + "','" + settings.getUserId() + "', '" + settings.getLocationId() + "'," + VatInclusive + "," + VatRate + "," + CTaxRate + "," + ToGCRate + ",'" + InvoiceNotes + "')");
                        // TransactionID is the key of the header just inserted; every later row
                        // and the reply refer to it.
                        int TransactionID = db.fetchLastInsertId();
                        // A custom-field row is always created for the new header, but it is
                        // updated only when buildCustomFieldClause returns a non-blank SET clause.
                        db.executeUpdate("INSERT INTO `invoicep_cust` (`__ID`) values ('" + TransactionID + "' )");
                        String SQL_Q_PRE3 = "update `invoicep_cust`  set ";
                        String SQL_Q_PRE4 = AppHelper.buildCustomFieldClause("invoicep", -2, null, req, sb, settings, db);
                        String SQL_Q_PRE5 = SQL_Q_PRE3 + SQL_Q_PRE4;
                        String SQL_Q_PRE6 = SQL_Q_PRE5 + " where `__ID`=" + TransactionID;
                        if (AppHelper.isNotBlank(SQL_Q_PRE4)) {
                            db.executeUpdate(SQL_Q_PRE6);
                        }
                        // The stored timestamps are read back so the reply carries the database's
                        // own date and time.
                        rs = db.query(" select `DateTime`,`DateTime_`"
                                + " "
                                + " from `invoicep` "
                                + " where "
                                + " `ID`='" + TransactionID + "'");
                        rs.next();
                        String DateTime = rs.getString("DateTime") + " " + rs.getString("DateTime_");
                        int c = 0;
                        c = ItemIDS.length;
                        //Inner Items Loop
                        for (int i = 0; i < c; i++) {
                            if (AppHelper.equalsIgnoreCaseSafe(ItemTypes[i], "0")) {// Service
                                if (db.query("select `ID`,`Price`,`Name` from `services` where `ID`=" + ItemIDS[i]).next()) {
                                    db.executeUpdate("INSERT INTO `servicesitemsp` (`PInvoiceID` ,`ServiceID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable` )VALUES ('" + TransactionID + "', '" + ItemIDS[i] + "', '" + Notes[i] + "', '" + Quantity[i] + "','" + UnitPrice[i] + "', '" + UnitPrice2[i] + "','" + ItemDiscount[i] + "','" + Taxable[i] + "')");//Itemisation
                                } else {
                                    throw new ConnectionException("The Specified Service  Record ID:" + ItemIDS[i] + " Not Found");
                                }
                            } else if (AppHelper.equalsIgnoreCaseSafe(ItemTypes[i], "1")) {
                                //Check for Stock Record Existence
                                Map<String, String> kvs = new HashMap<>();
                                kvs.put("StockID", ItemIDS[i] + "");
                                kvs.put("LocationID", settings.getLocationId() + "");
                                // Stock existence is checked for the session's location, using the
                                // query DefaultReport builds from StockID and LocationID.
                                if (db.query("SELECT " + DefaultReport.productStockQuery(kvs)).next()) {
                                    db.executeUpdate("INSERT INTO `productsitemsp` (`PInvoiceID` ,`StockID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable` )VALUES ('" + TransactionID + "', '" + ItemIDS[i] + "', '" + Notes[i] + "', '" + Quantity[i] + "','" + UnitPrice[i] + "', '" + UnitPrice2[i] + "','" + ItemDiscount[i] + "','" + Taxable[i] + "')");//Itemisation
                                } else {
                                    throw new ConnectionException(AppHelper.translate(settings, "The Specified Stock Record Not Found"));
                                }

                            }

                        }
                        // Alert User That new Item has been written
                        String details;
                        // recordSubmission runs before the commit, so it sits inside the same
                        // transaction window.
                        AppHelper.recordSubmission(req, db, settings);
                        // A failed commit is turned into an exception carrying the connection's
                        // last errors, so it goes through the same rollback path as other
                        // failures.
                        if (db.commitSafely()) {
                            //Do Nothing
                        } else {
                            throw new ConnectionException(db.getLastErrors());
                        }
                        // Logging, the header message and notifications come after the commit, so
                        // they happen only for a saved document.
                        details = AppHelper.translateText(settings, "Wrote") + " " + AppHelper.translateText(settings, settings.getQuotationLabel()) + " " + AppHelper.translateText(settings, "with") + " ID:" + TransactionID + " " + AppHelper.translateText(settings, "to") + " " + AppHelper.translateText(settings, settings.getCustomerLabel()) + ": " + CustomerID;
                        AppHelper.logActivity(req, settings, db, details);

                        // The displayed amount is Total + Vat only. The print link is added only
                        // outside headless mode.
                        settings.setHeaderBuffer(AppHelper.translate(settings, settings.getQuotationLabel()) + " " + AppHelper.translate(settings, "with") + " ID: " + TransactionID + " " + AppHelper.translate(settings, "written to") + " " + settings.getCustomerLabel() + ": " + CustomerID + " " + AppHelper.translate(settings, "Amount") + ":" + settings.getCurrencyHtmlEntityAt(Currency) + (Total + Vat) + (settings.headlessMode ? "" : "<br/><a  onclick='loadPrintPop(\"Sales_InvoicePrinter.jsp?rto=1&ID=" + TransactionID + "&type=p\",\"" + AppHelper.translate(settings, "Print") + " " + settings.getQuotationLabel() + ":" + TransactionID + "\"); return false;'>" + AppHelper.translate(settings, "Open") + " " + settings.getQuotationLabel() + " " + AppHelper.translate(settings, "for print") + " </a>"));
                        // Notification type 35 carries the log text plus, after "|", a click
                        // handler that opens the same print view.
                        AppHelper.sendNotification(settings, db, 35, details, "|loadPrintPop('Sales_InvoicePrinter.jsp?rto=1&ID=" + TransactionID + "&type=p','Print " + settings.getQuotationLabel() + ":" + TransactionID + "'); return false;");
                        // Email is attempted only when the customer accepts email, mail is
                        // enabled, the EmailCustomerTransaction setting is 1, and the address is
                        // non-blank and valid.
                        if (CanReceiveEmail == 1 && settings.getMailEnabled() == 1 && settings.getSettingInt("EmailCustomerTransaction") == 1 && AppHelper.isNotBlank(CustomerEmail)) {
                            if (MailSender.isValidEmail(CustomerEmail)) {
                                // BEGIN ASYNC TASK TO SEND INVOICE EMAIL
                                DetachedRequest mailRequest = new DetachedRequest(req);
                                AppHelper.runLater(() -> {
                                    try {
                                        // The deferred task opens its own connection from settings
                                        // rather than using db, and the finally block disconnects
                                        // and closes it even if dispatch fails.
                                        DbConnector connj = AppHelper.dbConnection(settings);
                                        try {
                                        // These parameters point the email servlet at the printer
                                        // page for this ID with type p; the captured output is
                                        // printed only in debug mode.
                                        TreeMap mp = new TreeMap();
                                        mp.put("a", new String[]{"Sales_InvoicePrinter.jsp"});
                                        mp.put("ID", new String[]{TransactionID + ""});
                                        mp.put("type", new String[]{"p"});
                                        mp.put("_pp", new String[]{"1"});
                                        CapturingResponse capturingResponse = new CapturingResponse();
                                        dispatchToClass(new ParameterRequestWrapper(mailRequest, mp), capturingResponse, connj, settings, "/emailtransaction.jsp", EmailTransactionServlet.class);
                                        if (settings.appDebugMode) {
                                            System.out.println(capturingResponse);
                                        }
                                        } finally {
                                            connj.disconnect();
                                            connj.closeConnection();
                                        }
                                    } catch (Exception ex) {
                                        // Mail errors are only printed; by this point the document
                                        // is committed and the reply does not depend on the mail.
                                        ex.printStackTrace(System.out);
                                    }

                                });
                            }
                        }
                        // Headless callers get the ID through appendTransactionId; page callers
                        // get a TransactionID element with the ID, stored timestamp and user.
                        if (settings.headlessMode) {
                            AppHelper.appendTransactionId(sbX, settings, TransactionID);
                        } else {
                            sbX.append("<TransactionID ");
                            sbX.append("val=\"" + TransactionID + "\" ");
                            sbX.append("DateTime=\"" + DateTime + "\" ");
                            sbX.append("UserID=\"" + settings.getUserId() + "\" ");
                            sbX.append(" />");
                        }
                        rs.refreshRows();
                    } else {
                        throw new ConnectionException(settings.getSettingString("SpecialException"));
                    }
                } catch (SQLException ex) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, settings, getServletInfo());
                    db.rollbackSafely(getServletInfo());
                } catch (Exception ex) {
                    settings.setFooterBuffer(ex.getMessage());
                    db.setErrorMessage(ex.getMessage());
                    db.rollbackSafely(getServletInfo());
                }
                // This runs after success and after caught failures alike; when an exception is
                // thrown before sbX is filled, an empty fragment is appended.
                AppHelper.appendReply(sb, settings, sbX.toString());

                break;
            default:
                // The default mode shows the form and scripts only when the daily balance check
                // passes; otherwise only the SpecialException text appears in the footer.
                if (BalanceCheck.checkDailyBalance(req, sb, db, settings)) {
                    writeInvoiceScripts(req, sb, settings, db, scriptName, false);
                    writeInvoiceForm(req, sb, settings, db, scriptName, false);
                    writeCartScripts(req, sb, settings, db, scriptName, false, false);
                } else {
                    settings.setFooterBuffer(settings.getSettingString("SpecialException"));
                }
                break;
        }
        // The page title is the translated "Write" plus the quotation label, and rpMode is passed
        // so writeOutput can shape the output for the mode.
        AppHelper.writeOutput(req, resp, db, settings, AppHelper.translate(settings, "Write") + " " + AppHelper.translateText(settings, settings.getQuotationLabel()), sb, rpMode);
    }

    // This name is used as the label in SQL error logging and in both rollback calls above.
    @Override
    public String getServletInfo() {
        return "Sales_PInvoiceWrite";
    }

}
