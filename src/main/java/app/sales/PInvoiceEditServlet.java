/*
 * Edits a stored sales record held in the invoicep table. renderPage loads the record, limited to
 * editable rows of the current location and, without access right 244, to the current user's own
 * rows, and then branches on rpMode. Modes 4 and 5 take the posted form, may update walk-in
 * customer details, and rebuild the lines from the newline-separated ItemsData field. They
 * recompute totals and taxes on the server, then revert the old record and insert header and lines
 * again under the same ID in one database transaction. Other modes apart from 1 to 3 render the
 * edit form and the client script that keeps rows, totals and ItemsData consistent.
 */
package app.sales;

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
import app.web2.CapturingResponse;
import app.web2.DefaultReport;
import lombok.SneakyThrows;

/**
 * Both URL patterns map to this one servlet, so a request for the plain name and one for the
 * .jsp-suffixed name are handled the same way; getServletInfo returns the same name.
 */
@WebServlet(name = "Sales_PInvoiceEdit", urlPatterns = {"/Sales_PInvoiceEdit", "/Sales_PInvoiceEdit.jsp"})
public class PInvoiceEditServlet extends BaseServlet {
    /** The inline editors' change handler attribute (as InvoiceWriteBase.changeHandlerAttr). */
    private final String eventAttr = "onchange";

    // Handles the whole request in one pass: session and module checks, loading the record, the
    // rpMode switch, and finally writeOutput with whatever the switch appended to output. Checked
    // exceptions are rethrown unchanged through SneakyThrows. The ConnectionExceptions thrown
    // before the switch (record missing, or raised at another location) leave the method before
    // writeOutput runs. Failures inside the save branch are caught and turned into a footer
    // message instead.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // Called first, so the session is checked before the module-access check for code "230"
        // and before the record is queried.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess2(request, settings, db, "230", true);

        // scriptName prefixes every element id the page writes and names the client object
        // pU.ps[scriptName]. The generated script finds its own fields only through this prefix,
        // so any id added by hand must use it too.
        String scriptName = AppHelper.getScriptName(request);
        String modifier = "";
        // Collects what the selected mode produces, either the form HTML or the message markup of
        // a save, and is handed to writeOutput at the end.
        StringBuilder output = new StringBuilder();

        // The record ID from the request is used in the lookup filter and, in the default branch,
        // to load the stored product and service lines. The save branch instead reads the ID
        // column of the loaded row, which the filter makes equal to it.
        int quotationId = AppHelper.getIntParam(request, "ID");

        // Filter keys consumed by buildInvoiceQuery. ID picks the single record, and Editable set
        // to "1" keeps out records that may no longer be edited, which is why a locked record
        // surfaces as "not found or no longer editable" rather than as a separate error.
        Map<String, String> invoicefltr = new HashMap<>();
        invoicefltr.put("ID", quotationId + "");
        invoicefltr.put("Editable", "1");

        // Users lacking access right 244 may only edit records they created. The extra UserID
        // filter makes another user's record look missing, so the row-count check below rejects
        // it.
        if (!settings.isAccessAllowed(244)) {
            invoicefltr.put("UserID", "" + settings.getUserId());
        }

        // The computed Amount column is placed ahead of the column list that buildInvoiceQuery
        // returns, and the form shows it as the record's value at its exchange rate. For example,
        // Total 100, Vat 16, CTax 2 and ToGCRate 1.5 give (100+16+2)*1.5 = 177. The
        // InvoiceRevertionLimit setting is passed as 0 when it is not set.
        ResultSetWrapper quotation = db.query("select ((`Total`+`Vat`+`CTax`)*`ToGCRate`) as `Amount` , " + DefaultReport.buildInvoiceQuery(settings.getSettingOrZero("InvoiceRevertionLimit"), false, invoicefltr, settings));

        // The cursor must be on the first row before any getInt or getString call below; an empty
        // result ends the request with a translated error instead.
        if (db.getRowCount(quotation) > 0) {
            quotation.next();
        } else {
            throw new ConnectionException(AppHelper.translate(settings, "Transaction Record not found or no longer editable"));
        }

        // Even an editable record is refused when it was raised at a location other than the
        // user's current one; the message names the location label from settings.
        if (quotation.getInt("LocationID") != settings.getLocationId()) {
            throw new ConnectionException(AppHelper.translate(settings, "The transaction did not occur in your") + " " + AppHelper.translate(settings, settings.getOfficeLocationLabel()));
        }

        // The form written by the default branch posts rpMode 5, so submitted edits land in the
        // 4/5 branch below.
        int rpMode = AppHelper.getModeParam(request, "rpMode");

        switch (rpMode) {
            case 4:
            // Modes 4 and 5 share one save path. Every exception inside the try, including the
            // ConnectionExceptions used for validation, is caught at the end of this case. In that
            // case returnMsg stays empty and only a footer message or a log entry reports the
            // failure.
            case 5: {      //Revert and Save Transaction
                String returnMsg = "";
                try {
                    // The CSRF token is checked inside the try, so a bad token is reported through
                    // the footer buffer like any other failure instead of leaving the method.
                    AppHelper.checkCsrfToken(request, db, settings);
                    int invoiceId = quotation.getInt("ID");

                    // CustomerID 0 marks a walk-in sale whose details are kept under CustomerIDA.
                    // Both values are written back unchanged when the header is re-inserted.
                    int customerId = quotation.getInt("CustomerID");
                    String customerIda = quotation.getString("CustomerIDA");
                    //save customer info
                    if (AppHelper.isNotBlank(AppHelper.getParam(request, "savenameonly"))) {

                        // Each contact field is cut to its length limit (50, 250, 20 and 40
                        // characters) before it reaches updateCustomer.
                        String custName = AppHelper.getLimitedParam(request, "NewCustomerName", 50);
                        String custAddress = AppHelper.getLimitedParam(request, "NewCustomerAddress", 250);
                        String custPhone = AppHelper.getLimitedParam(request, "NewCustomerMobile", 20);
                        String custEmail = AppHelper.getLimitedParam(request, "NewCustomerEmail", 40);

                        // Only walk-in records have their contact details changed here. For a
                        // registered customer (non-zero CustomerID) the posted values are ignored,
                        // which matches the form: it renders these inputs read-only unless the
                        // record is a walk-in.
                        if (customerId == 0) {
                            // A walk-in update needs at least a name; address, phone and email may
                            // be empty.
                            if (AppHelper.isEmptyText(custName)) {
                                throw new ConnectionException(AppHelper.translate(settings, "At least the name of the new") + " " + AppHelper.translate(settings, settings.getCustomerLabel()) + " " + AppHelper.translate(settings, "should be provided"));
                            }
                            // A false result from updateCustomer aborts the request with an error
                            // naming the customer label, before any line is processed.
                            if (!AppHelper.updateCustomer(request, output, settings, db, customerIda, custName, custAddress, custPhone, custEmail)) {
                                throw new ConnectionException(AppHelper.translate(settings, "Could not update Walkin") + " " + AppHelper.translate(settings, settings.getCustomerLabel()) + " " + AppHelper.translate(settings, "information"));
                            }
                        }

                    }
                    // The edit form always posts revertinvoice=1 through a hidden field, so a
                    // normal submission reaches this path. Without it, only the optional customer
                    // update above runs and returnMsg stays empty.
                    if (AppHelper.isNotBlank(AppHelper.getParam(request, "revertinvoice"))) {

                        String dateTime = quotation.getString("DateTime");
                        // The creating user's ID is kept and written into the re-inserted header,
                        // so the record stays attributed to its creator. The editing user's ID
                        // goes into the notes stamp and the response.
                        String userId = quotation.getString("UserID");
                        String reversionDate = "";

                        // The quotation link becomes either a quoted literal or the bare SQL NULL,
                        // so the INSERT below can splice quoteId in without adding quotes itself.
                        // validTill below follows the same pattern.
                        String quoteId = quotation.getString("OF_ID");
                        if (AppHelper.isNotBlank(quoteId)) {
                            quoteId = "'" + quoteId + "'";
                        } else {
                            quoteId = "NULL";
                        }

                        dateTime = quotation.getString("DateTime");
                        // Rebuilds the original timestamp from the separate DateTime and DateTime_
                        // columns as one quoted literal. The INSERT writes this literal into both
                        // columns, so the edited record keeps the time it was first created.
                        String dateTimeRevertQuery = "'" + quotation.getString("DateTime") + " " + quotation.getString("DateTime_") + "'";
                        String genDeliveryQuery = null;

                        double expenses = 0;

                        // Tax settings start from the session defaults. The posted VatRate,
                        // CTaxRate and VatInclusive values replace them only when non-blank; the
                        // edit form renders all three, pre-filled from the stored record.
                        float vatRate = settings.vatRate;
                        float ctaxRate = settings.ctaxRate;
                        int pricesIncludeVat = settings.vatInclusive;

                        if (AppHelper.isNotBlank(AppHelper.getParam(request, "VatRate"))) {
                            vatRate = AppHelper.getFloatParam(request, "VatRate");
                        }
                        if (AppHelper.isNotBlank(AppHelper.getParam(request, "CTaxRate"))) {
                            ctaxRate = AppHelper.getFloatParam(request, "CTaxRate");
                        }
                        if (AppHelper.isNotBlank(AppHelper.getParam(request, "VatInclusive"))) {
                            pricesIncludeVat = AppHelper.getIntParam(request, "VatInclusive");
                        }

                        double amountBeforTax = 0;
                        double amountA = 0;

                        double atotal = 0;

                        double avat = 0;

                        double discount = 0;

                        // An invoice-level discount is read only when customers may receive
                        // discounts and the user holds access right 42; otherwise it stays 0
                        // whatever was posted. The same two-part condition governs item discounts
                        // further down.
                        if (settings.getCustomersCanGetDiscount() == 1 && settings.isAccessAllowed(42)) {
                            discount = AppHelper.getDoubleParam(request, "Discount");
                        }

                        // Total, Vat and CTax are read but overwritten below by values computed
                        // from the lines, so the posted figures are not what gets stored. WHTax,
                        // by contrast, is stored exactly as posted.
                        double total = AppHelper.getDoubleParam(request, "Total");
                        double vat = AppHelper.getDoubleParam(request, "Vat");
                        double ctax = AppHelper.getDoubleParam(request, "CTax");
                        double whtax = AppHelper.getDoubleParam(request, "WHTax");
                        AppHelper.readParam(request, "Items");

                        // ItemsData is produced by the page's Validate function. It holds eight
                        // newline-separated fields per item, in this order: type, item ID,
                        // quantity, net unit price, taxable flag, list unit price, item discount
                        // and note. Each note carries a trailing underscore.
                        String itemsData = AppHelper.getRawParam(request, "ItemsData");
                        itemsData = AppHelper.normalizeItems(itemsData);

                        // Currency and exchange rate come from the stored record, not from the
                        // request. The re-inserted header and the stock price lookup therefore
                        // both use the original ToGCRate.
                        int currencyId = quotation.getInt("Currency");
                        float refRate = quotation.getFloatValue("ToGCRate");

                        // A record with neither a registered nor a walk-in customer is refused
                        // before anything is written.
                        if (AppHelper.isEmptyId(customerId) && AppHelper.isEmptyText(customerIda)) {
                            throw new ConnectionException("No " + settings.getCustomerLabel() + " Selected ");
                        }

                        // QValidTo becomes a quoted date or NULL, mirroring the handling of the
                        // quotation link above.
                        String validTill = AppHelper.getDateParam(request, settings, "QValidTo");
                        if (AppHelper.isNotBlank(validTill)) {
                            validTill = "'" + validTill + "'";
                        } else {
                            validTill = "NULL";
                        }
                        // Appends an edit stamp of the form "Edited on:<local time> by USER:<user
                        // id>" to the stored notes. truncateNotes then limits the combined text,
                        // which sqlText escapes in the INSERT.
                        String quotationRemarks = AppHelper.translateText(settings, "Edited on") + ":" + AppHelper.formatNowInZone(settings.timeZoneOffset) + " " + AppHelper.translateText(settings, "by USER") + ":" + settings.getUserId();
                        quotationRemarks = AppHelper.truncateNotes(quotation.getString("Notes") + " " + quotationRemarks, 3);

                        String SalesItems[] = null;
                        // Splitting on newlines gives one flat array in which item k occupies
                        // positions 8k to 8k+7. The line count is later divided by eight to size
                        // the per-item arrays.
                        SalesItems = AppHelper.splitBy("\n", itemsData);
                        int salesitems_len_ = AppHelper.countItems(SalesItems);
                        int adefOrderId = 0;

                        String[] stocktype = null;
                        int[] stockid = null;
                        double[] qty = null, unitprice = null, unitpricea = null, itemdiscount = null;
                        String[] note = null;
                        String[] taxable = null;

                        // All the parallel arrays have one slot per item, sized by integer
                        // division of the line count: 16 lines give 2 items. Index i in every
                        // array describes the same item.
                        stocktype = new String[salesitems_len_ / 8];
                        stockid = new int[salesitems_len_ / 8];
                        qty = new double[salesitems_len_ / 8];
                        unitprice = new double[salesitems_len_ / 8];
                        unitpricea = new double[salesitems_len_ / 8];

                        itemdiscount = new double[salesitems_len_ / 8];
                        note = new String[salesitems_len_ / 8];
                        taxable = new String[salesitems_len_ / 8];

                        // uii is advanced at the top of each pass, so starting at -1 puts the
                        // first item at index 0 while ii steps through the flat array eight fields
                        // at a time.
                        int uii = -1;
                        for (int ii = 0; ii < salesitems_len_; ii += 8) {
                            uii++;
                            // Fields 0 to 6 are cleaned before parsing. Type "0" is a service and
                            // "1" a stock item, matching the hidden type cell the client writes
                            // and the two branches of the insert loop.
                            stocktype[uii] = AppHelper.cleanValue(SalesItems[ii]);
                            stockid[uii] = AppHelper.parseIntSafe(AppHelper.cleanValue(SalesItems[ii + 1]));
                            qty[uii] = AppHelper.parseDouble(AppHelper.cleanValue(SalesItems[ii + 2]));
                            unitprice[uii] = AppHelper.parseDouble(AppHelper.cleanValue(SalesItems[ii + 3]));
                            taxable[uii] = AppHelper.cleanValue(SalesItems[ii + 4]);
                            unitpricea[uii] = AppHelper.parseDouble(AppHelper.cleanValue(SalesItems[ii + 5]));
                            itemdiscount[uii] = AppHelper.parseDouble(AppHelper.cleanValue(SalesItems[ii + 6]));
                            note[uii] = SalesItems[ii + 7]; // escaped once, by sqlText, when stored
                            // Removes the underscore the client adds after every note and caps the
                            // note at 249 characters. The client inputs already limit notes to
                            // 240, so the cap only takes effect on longer posted text.
                            note[uii] = AppHelper.trimTrailingChar(note[uii], '_');
                            if (note[uii].length() > 249) {
                                note[uii] = AppHelper.substringRange(note[uii], 0, 249);
                            }
                            // the page shows a stock item's price read-only to a user without the price-edit right: where no customer rate, price level or wholesale break reprices it, its stored price (a new item's list price) stands
                            if (AppHelper.equalsSafe(stocktype[uii], "1") && InvoiceWriteBase.stockPriceFixed(settings)) {
                                // For a stock item, the posted list price is discarded and
                                // replaced by what storedOrListPrice returns for this item on this
                                // record at the record's exchange rate. The net price is then that
                                // value less the posted item discount, or the full value when
                                // discounts are not allowed.
                                unitpricea[uii] = InvoiceWriteBase.storedOrListPrice(db, "productsitemsp", "PInvoiceID", invoiceId, stockid[uii], refRate);
                                unitprice[uii] = unitpricea[uii] - (settings.getCustomersCanGetDiscount() == 1 && settings.isAccessAllowed(42) ? itemdiscount[uii] : 0);
                            }
                            amountBeforTax += qty[uii] * unitprice[uii];
                            if (AppHelper.equalsSafe(taxable[uii], "1")) {
                                amountA += qty[uii] * unitprice[uii];
                            }

                            // A zero or negative quantity rejects the whole submission. It is
                            // checked after the line has been added to the sums, which has no
                            // effect because the exception abandons those sums.
                            if (qty[uii] <= 0) {
                                throw new ConnectionException("" + AppHelper.translate(settings, "Quantity not provided for one of the items"));
                            }
                        }
                        int len = stockid.length;

                        //check if the user is allowed to discount
                        if (!(settings.getCustomersCanGetDiscount() == 1 && settings.isAccessAllowed(42))) {
                            // Without the discount permission, every posted item discount is reset
                            // to zero, so no discount is stored on the lines.
                            for (int i = 0; i < len; i++) {
                                itemdiscount[i] = 0.0;
                            }
                        }

                        //check if item discounts were specified
                        boolean discountedItemsAvailable = false;
                        // One positive item discount is enough to switch to per-item discounting,
                        // and the invoice-level discount is then dropped. The client does the same
                        // by clearing and hiding the discount control whenever any row carries a
                        // discount.
                        for (int i = 0; i < len; i++) {
                            if (itemdiscount[i] > 0) {
                                discountedItemsAvailable = true;
                                break;
                            }
                        }

                        if (discountedItemsAvailable) {
                            discount = 0;
                        }

                        // The invoice discount comes off both sums. The taxable base is clamped at
                        // zero, so a discount larger than the taxable lines cannot give negative
                        // tax: taxable 30 with discount 50 gives amountAV 0 and no VAT.
                        double amountAfterDiscount = amountBeforTax - discount;
                        double amountAV = amountA - discount;

                        if (amountAV < 0) {
                            amountAV = 0;
                        }

                        // Each tax is rounded to cents with Math.round(x*100)/100. At 16% on
                        // 123.45, the raw 19.752 becomes 1975.2, rounds to 1975 and ends as 19.75.
                        // Both taxes use the same taxable base and the float rates chosen above.
                        double ctVat
                                = Math.round((vatRate / 100) * (amountAV) * 100.00) / 100.00,
                                actTax = Math.round((ctaxRate / 100) * (amountAV) * 100.00) / 100.00;
                        double amountExTax;
                        // With inclusive prices the line sum already contains the taxes, so they
                        // are subtracted to get the net total: 116 at 16% VAT and no consumption
                        // tax gives VAT 18.56 and a net of 97.44. With exclusive prices the line
                        // sum is already net and the taxes are added on top: 100 gives VAT 16 and
                        // a gross of 116.
                        if (pricesIncludeVat == 1) {
                            atotal = amountAfterDiscount;
                            amountExTax = amountAfterDiscount - ctVat - actTax;//fix amount if prices are vat included
                        } else {
                            atotal = amountAfterDiscount + ctVat + actTax;//fix amount if prices are vat /ctax NOT included
                            amountExTax = amountAfterDiscount;
                        }

                        // After these three comparisons, total, vat and ctax equal the server's
                        // figures in every case, so the header stores amounts derived from the
                        // lines.
                        if (amountExTax != total) {
                            total = amountExTax;//fix amount
                        }
                        if (ctVat != vat) {
                            vat = ctVat;//fix vat
                        }
                        if (actTax != ctax) {
                            ctax = actTax;//fix ctax
                        }

                        // The denominator works back to the gross line sum in both tax modes. In
                        // exclusive mode it is net total plus discount; in inclusive mode it is
                        // net plus both taxes plus discount; each equals amountBeforTax. With
                        // lines worth 200 and a discount of 20 the share is 0.1, so a line listed
                        // at 50 stores an ItemDiscount of 5. The net unit prices stay unchanged.
                        if (!discountedItemsAvailable && discount > 0) {
                            double discountPer = discount / (total + (pricesIncludeVat * vat) + (pricesIncludeVat * ctax) + discount);
                            for (int i = 0; i < len; i++) {
                                //spread the invoice discount over the items in proportion to their prices
                                itemdiscount[i] = AppHelper.roundTo(discountPer * unitpricea[i], settings.decimalPlaces);
                            }
                        }

                        // The transaction starts only after every check and calculation above has
                        // passed, so a validation failure never opens one. The revert and all
                        // inserts that follow are committed together by commitSafely at the end.
                        db.beginTransaction();

                        //delete it
                        AppHelper.logDebugMessage(settings, "calling for deletion of entire invoicep");

                        // The revert module reads these request attributes during the dispatch
                        // below, so they must be set before it runs. TransactionCommit is set to
                        // false here, while this method calls commitSafely itself after the
                        // inserts.
                        request.setAttribute("ign_pre_called_amodule", true);
                        request.setAttribute("TransactionCommit", false);
                        request.setAttribute("nosavedeleted", "true");
                        // run the revert module inside this transaction; it reports back through TransactionSuccess
                        dispatchQuietly(request, new CapturingResponse(), db, settings, "/Cust_TransRevert2.jsp", TransactionRevertServlet.class);

                        // The revert module's outcome is read back from the TransactionSuccess
                        // attribute. Anything other than a true value aborts before the new header
                        // is written, and the error message ends with the footer buffer text
                        // present at that point.
                        if (!AppHelper.isTrueValue(request.getAttribute("TransactionSuccess"))) {
                            throw new ConnectionException(AppHelper.translate(settings, "Transfered execution") + " " + AppHelper.translate(settings, "for") + " " + AppHelper.translate(settings, settings.getQuotationLabel()) + " " + AppHelper.translate(settings, "cancelation failed") + " -- " + settings.getFooterBuffer());
                        }

                        // Writes the header back under the same ID. It keeps the original
                        // quotation link, timestamp, customer, currency, creating user and
                        // exchange rate, and uses the current location, the tax mode and rates in
                        // force, and the recomputed totals. Only the notes pass through sqlText.
                        db.executeUpdate("INSERT INTO `invoicep` (`ID` ,`OF_ID`,`DateTime` ,`DateTime_`,`QValidTo`,`CustomerID` ,`CustomerIDA` ,`Currency`,`Total`,`Vat`,`CTax`,`WHTax`,`Discount` ,`UserID`,`LocationID`,`VatInclusive`,`VatRate`,`CTaxRate`,`ToGCRate`,`Notes`)VALUES (" + invoiceId + " ," + quoteId + ", " + dateTimeRevertQuery + ", " + dateTimeRevertQuery + " ," + validTill + ", '" + customerId + "','" + customerIda + "', '" + currencyId + "','" + total + "', '" + vat + "','" + ctax + "', '" + whtax + "', '" + discount + "','" + userId + "', '" + settings.getLocationId() + "'," + pricesIncludeVat + "," + vatRate + "," + ctaxRate + "," + refRate + ",'" + sqlText(quotationRemarks) + "')");

                        // The timestamp is read back from the table rather than reused from the
                        // literal, so the response reports it as the database stored it.
                        ResultSetWrapper drs = db.query(" select `DateTime`,`DateTime_` from `invoicep`  where  `ID`='" + invoiceId + "'");
                        drs.next();
                        String dateTime_ = drs.getString("DateTime") + " " + drs.getString("DateTime_");

                        len = stockid.length;
                        // Lines are inserted in submission order. Types other than "0" and "1"
                        // match neither branch and are skipped without an error.
                        for (int i = 0; i < len; i++) {

                            if (AppHelper.equalsSafe(stocktype[i], "0")) { //service

                                // Each service ID must still exist in the services table. A
                                // missing one throws inside the open transaction, and the catch
                                // below turns that into a footer message.
                                ResultSetWrapper srs = db.query("select `ID`,`Price`,`Name` from `services` where `ID`=" + stockid[i]);
                                if (!srs.next()) {
                                    throw new ConnectionException("The Specified Service Record Not Found");
                                }

                                // A service line stores the net UnitPrice, the list UnitPriceA,
                                // the item discount computed above and the posted taxable flag.
                                db.executeUpdate("INSERT INTO `servicesitemsp` (`PInvoiceID` ,`ServiceID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable` )VALUES ('" + invoiceId + "', '" + stockid[i] + "', '" + sqlText(note[i]) + "', '" + qty[i] + "','" + unitprice[i] + "', '" + unitpricea[i] + "','" + itemdiscount[i] + "','" + sqlText(taxable[i]) + "')");

                            } else if (AppHelper.equalsSafe(stocktype[i], "1")) { //stock item
                                // Stock lines are checked against the stock query for the user's
                                // location, and also against the user's warehouses when the
                                // UsersAttachedToWareHouse setting is 1. A stock ID the filtered
                                // query does not return cannot be saved.
                                Map<String, String> stkfltr = new HashMap<>();
                                if (settings.getSettingInt("UsersAttachedToWareHouse") == 1) {
                                    stkfltr.put("AllowedUserID", settings.getUserId() + "");
                                }
                                stkfltr.put("LocationID", settings.getLocationId() + "");
                                stkfltr.put("StockID", stockid[i] + "");
                                ResultSetWrapper prs = db.query("SELECT " + DefaultReport.stockQuery(stkfltr));

                                // A stock ID missing from that query aborts the save the same way
                                // a missing service does.
                                if (!prs.next()) {
                                    throw new ConnectionException(AppHelper.translate(settings, "the specified") + " " + AppHelper.translate(settings, "stock record") + " " + AppHelper.translate(settings, "not found"));
                                }
                                //insert into productsitemsp
                                db.executeUpdate("INSERT INTO `productsitemsp` (`PInvoiceID` ,`StockID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable` )VALUES ('" + invoiceId + "', '" + stockid[i] + "', '" + sqlText(note[i]) + "', '" + qty[i] + "','" + unitprice[i] + "', '" + unitpricea[i] + "','" + itemdiscount[i] + "','" + sqlText(taxable[i]) + "')");

                            }
                        }

                        //commit changes
                        AppHelper.recordFormSubmission(request, db, settings);
                        // commitSafely reports failure through its return value. The collected
                        // database errors become the exception message, which the catch puts into
                        // the footer.
                        if (!db.commitSafely()) {
                            throw new ConnectionException(db.getLastErrors());
                        }
                        // The logged and announced amount is the net total plus VAT (amountExTax +
                        // ctVat), so consumption tax is not part of it: net 100 with VAT 16 logs
                        // 116.
                        String logm_ = AppHelper.translateText(settings, "Edited") + " " + AppHelper.translateText(settings, settings.getQuotationLabel()) + " " + AppHelper.translateText(settings, "with") + " ID:" + invoiceId + " " + AppHelper.translateText(settings, "for") + " " + AppHelper.translateText(settings, settings.getCustomerLabel()) + ": " + customerId + " " + AppHelper.translate(settings, "Amount") + ":" + settings.getCurrencyHtmlEntityAt(currencyId) + (amountExTax + ctVat);
                        AppHelper.logActivity(request, settings, db, logm_);
                        // Notification type 36 carries the log text and, after the | separator, a
                        // client snippet that opens the printer page for this record with type=p.
                        AppHelper.sendNotification(settings, db, 36, logm_, "|loadPrintPop('Sales_InvoicePrinter.jsp?rto=1&ID=" + invoiceId + "&type=p','Print " + settings.getQuotationLabel() + ":" + invoiceId + "'); return false;");

                        // The success text goes into the header buffer. It is set only after the
                        // commit succeeded, so a failed save never shows it.
                        settings.setHeaderBuffer(AppHelper.translate(settings, AppHelper.translate(settings, settings.getQuotationLabel()) + " " + AppHelper.translate(settings, "with")) + " ID: " + invoiceId + " " + AppHelper.translate(settings, "for") + " " + AppHelper.translate(settings, settings.getCustomerLabel()) + ": " + customerId + " " + AppHelper.translate(settings, "Amount") + ":" + settings.getCurrencyHtmlEntityAt(currencyId) + (amountExTax + ctVat) + " " + AppHelper.translate(settings, "saved"));

                        //gen response
                        returnMsg += "<TransactionID ";
                        // The reply is one TransactionID element. Its val is the record ID, its
                        // DateTime is the stored timestamp, and its UserID and StaffName describe
                        // the editing user, not the record's creator.
                        returnMsg += "val=\"" + invoiceId + "\" ";
                        returnMsg += "DateTime=\"" + dateTime_ + "\" ";
                        returnMsg += "UserID=\"" + settings.getUserId() + "\" ";
                        returnMsg += "StaffName=\"" + settings.getTitleFullName() + "\" ";

                        returnMsg += " />";

                        drs.refreshRows();
                        quotation.refreshRows();
                    }
                } catch (SQLException x) {
                    // SQL failures are logged with the last executed query and this servlet's info
                    // name. returnMsg is still empty here because it is filled only after a
                    // successful commit.
                    AppHelper.logSqlFailure(db.getLastQuery(), x, settings, getServletInfo());
                } catch (Exception eaa) {
                    // All other failures, including the translated ConnectionExceptions raised for
                    // validation, reach the user through the footer buffer.
                    settings.setFooterBuffer(eaa.getMessage());
                }

                // Runs whether or not the save succeeded, appending the queued messages and the
                // TransactionID reply (empty after a failure) to output.
                AppHelper.appendMessages(output, settings, returnMsg);
                break;
            }

            // Modes 1, 2 and 3 add nothing, so writeOutput receives an empty output for them.
            case 1: {
                break;
            }

            case 2: {
                break;
            }

            case 3: {
                break;
            }

            // Other modes render the edit form. It contains the customer block, currency and
            // validity fields, the optional barcode entry and warehouse selector, and the line
            // table pre-filled from the stored lines. Then come the totals and tax fields and the
            // script that drives them.
            default: {
                String returnMsg = "";
                String msgA = "";
                String msgE = "";
                String seltypeB = "";
                String commvar = "";
                String CustAddress = "";
                int customerId, currencyId;
                customerId = quotation.getInt("CustomerID");
                currencyId = quotation.getInt("Currency");
                // The registered customer's row supplies the contact fields and three discount
                // values. Those values are embedded in hidden spans that the client script reads
                // to reprice stock lines.
                ResultSetWrapper customer = db.query(" select `PriceDiscountPercent`,`IADiscount`,`SDiscount`,`Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email` from `customers`   where  `ID`='" + customerId + "'");
                customer.next();
                String CustomerName = customer.getString("CustName");
                String CompanyName = customer.getString("CompanyName");
                String Email = customer.getString("Email");
                String BankPortalname = "";

                String phone;
                String title = AppHelper.nullToEmpty(customer.getString("Title"));

                // The mobile number is preferred; the landline is shown only when isPresent
                // rejects the mobile value.
                if (AppHelper.isPresent(customer.getString("MobileNumber"))) {
                    phone = customer.getString("MobileNumber");
                } else {
                    phone = customer.getString("PhoneNumber");
                }

                String address = customer.getString("Address") + " " + customer.getString("State_Region") + " " + customer.getString("Country");
                String SDiscount = customer.getString("SDiscount");
                String IADiscount = customer.getString("IADiscount");
                String PriceDiscountPercent = customer.getString("PriceDiscountPercent");

                customer.refreshRows();

                // For a walk-in record (CustomerID 0), the contact details come from the
                // customers1 row named by CustomerIDA, and iswalking makes the contact inputs
                // editable. When that row is missing, the values read earlier remain.
                boolean iswalking = false;
                if (AppHelper.intEqualsStr(customerId, "0")) {
                    iswalking = true;
                    int customerIda = quotation.getInt("CustomerIDA");

                    ResultSetWrapper customer_walking = db.query("select * from `customers1`   where  `ID`='" + customerIda + "'");
                    if (customer_walking.next()) {
                        CustomerName = customer_walking.getString("Name");
                        CompanyName = "";
                        Email = customer_walking.getString("Email");
                        phone = customer_walking.getString("Mobile");
                        title = "";
                        address = customer_walking.getString("Address");
                    }
                    customer_walking.refreshRows();
                }

                double total = quotation.getDouble("Total");
                double discount = quotation.getDouble("Discount");
                double vat = quotation.getDouble("Vat");
                double ctax = quotation.getDouble("CTax");
                double whtax = quotation.getDouble("WHTax");

                // The product type from settings decides below whether the barcode entry is
                // offered (types 1 and 2) and whether the warehouse selector appears (any type but
                // 0).
                int ctypea = settings.getProductType();

                AppHelper.appendHtml(output, "<script type=\"text/javascript\">");

                int vatInclusive = quotation.getInt("VatInclusive");

                double Paid = 0.0;
                // Rebuilds the gross line sum from the stored header. The stored Total is net of
                // discount, so adding the discount back gives the sub total; in inclusive mode the
                // taxes are part of it too. Inclusive net 84, VAT 16 and discount 16 give sub
                // total 116 and a shown Total of 100. Exclusive net 90, VAT 14.4 and discount 10
                // give sub total 100, toPay 114.4 and a shown Total of 104.4.
                double subTotal = total + discount;
                double toPay;

                if (vatInclusive == 1) {
                    subTotal += vat + ctax;
                    toPay = subTotal;
                } else {
                    toPay = subTotal + vat + ctax;
                }
                double VatRate = quotation.getDoubleValue("VatRate");
                double CTaxRate = quotation.getDoubleValue("CTaxRate");

                // Seeds the client object with the stored tax rates and mode, which calcTotal_Vat
                // reads on every recalculation. isinvoice is false, which turns off the
                // stock-shortfall alerts in editQtyPrice and updatecart. callprint opens the
                // printer page for a given record ID with type=p.
                AppHelper.appendHtml(output, "pU.ps." + scriptName + ".VatRate=   " + VatRate + " ;\n"
                        + "pU.ps." + scriptName + ".CTaxRate=   " + CTaxRate + " ;\n"
                        + "pU.ps." + scriptName + ".VatInclusive=   " + vatInclusive + " ;\n"
                        + "pU.ps." + scriptName + ".isinvoice=false;\n"
                        + "pU.ps." + scriptName + ".iswalking=" + AppHelper.boolText(iswalking) + ";"
                        + " pU.ps." + scriptName + ".callprint=function(PInvoiceID)\n"
                        + "{\n"
                        + "\t\t\t\tloadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&rto=1&type=p&ID=\"+PInvoiceID,\"" + AppHelper.translate(settings, "Print") + " \"+UserPreferences['QuotationLabel']+\":\"+PInvoiceID);\n"
                        + "}\n");

                // With access right 112, the price inputs start with the priceedited class, which
                // stops editQtyPrice from repricing them from the retail price on quantity
                // changes. Without the right they are read-only and are repriced until some call
                // of editQtyPrice with false marks the row as priceedited.
                String pricedIT = "";
                boolean priceedit = false;
                if (settings.isAccessAllowed(112)) {
                    priceedit = true;
                } else {
                    pricedIT = "readonly=\"readonly\"";
                }

                AppHelper.appendHtml(output, "</script>");

                // The form posts back with rpMode 5 and registers Validate as validator, resetform
                // as after-reset hook and callprint as print handler. Validate fills ItemsData, so
                // the save path depends on it running before submission.
                AppHelper.writeFormOpen(output, settings, scriptName, new String[]{"rpMode", "5", "onpostformreset", "pU.ps." + scriptName + ".resetform", "validator", "pU.ps." + scriptName + ".Validate", "printpophandler", "pU.ps." + scriptName + ".callprint"});
                // revertinvoice=1 routes every submission of this form into the save path. The two
                // hidden customertype radios record whether the record has a registered customer;
                // editQtyPrice applies customer prices only when customertype1 is checked and
                // CustomerID is positive. The contact inputs carry the names the save path reads
                // and are read-only except for walk-ins.
                AppHelper.appendHtml(output, "<input type=\"hidden\" name=\"revertinvoice\" value=\"1\"/><input type=\"hidden\" name=\"PInvoiceID\" id=\"" + scriptName + "PInvoiceID\" value=\"" + quotation.getInt("ID") + "\"/>"
                        + "<input type=\"hidden\" name=\"CustomerID\" id=\"" + scriptName + "CustomerID\" value=\"" + quotation.getInt("CustomerID") + "\"/>"
                        + "<input style='display:none' id=\"" + scriptName + "customertype1\"  rbig=\"1\" type=\"radio\" " + (quotation.getInt("CustomerID") > 0 ? "checked" : "") + " name=\"customertype\" value=\"1\"/>"
                        + "<input style='display:none' id=\"" + scriptName + "customertype0\"  rbig=\"1\" type=\"radio\" " + (quotation.getInt("CustomerID") == 0 ? "checked" : "") + " name=\"customertype\"  value=\"0\"/>"
                        +
                        "     <table class=\"table table-condensed table-striped\" >"
                        +
                        "       <tbody>"
                        + "<tr><td>"
                        + settings.getQuotationLabel() + " ID:</td><td>" + quotation.getInt("ID") + "</td></tr>"
                        + "<tr><td>" + settings.getCustomerLabel() + " ID:</td><td>" + quotation.getInt("CustomerID") + "</td></tr>"
                        + "<tr><td>" + AppHelper.translate(settings, "Email") + ":</td> <td><input " + (!iswalking ? "readonly" : "") + " type=\"text\" id=\"" + scriptName + "NewCustomerEmail\" name=\"NewCustomerEmail\" value=\"" + AppHelper.escapeHtml(Email) + "\"/></td></tr>"
                        + "<tr><td>" + AppHelper.translate(settings, "Phone Number") + ":</td> <td><input " + (!iswalking ? "readonly" : "") + " type=\"text\" id=\"" + scriptName + "NewCustomerMobile\" name=\"NewCustomerMobile\" value=\"" + AppHelper.escapeHtml(phone) + "\"/></td></tr>"
                        + "<tr><td>" + AppHelper.translate(settings, settings.getContactNameLabel()) + ":</td><td><input " + (!iswalking ? "readonly" : "") + " type=\"text\" id=\"" + scriptName + "NewCustomerName\" name=\"NewCustomerName\" value=\"" + AppHelper.escapeHtml(title) + " " + AppHelper.escapeHtml(CustomerName) + "\" size=\"50\"/> </td></tr>"
                        + "<tr><td>" + AppHelper.translate(settings, settings.getCompanyNameLabel()) + ":</td><td>" + AppHelper.escapeHtml(CompanyName) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translate(settings, "Address") + ":</td><td><input " + (!iswalking ? "readonly" : "") + " type=\"text\" id=\"" + scriptName + "NewCustomerAddress\" name=\"NewCustomerAddress\" value=\"" + AppHelper.escapeHtml(address) + "\" size=\"50\"/> </td> </tr>"
                        +
                        "     <tr><td>" + AppHelper.translate(settings, "Date/Time") + ":</td><td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), quotation.getString("DateTime") + " " + quotation.getString("DateTime_")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + " ID:</td><td>" + quotation.getString("LocationID") + "</td></tr>"
                        + "<tr><td>" + AppHelper.translate(settings, "Amount") + ":</td><td>" + AppHelper.formatAmount(quotation.getDoubleValue("Amount"), settings.getCurrencyHtmlEntityAt(quotation.getInt("Currency"))) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translate(settings, settings.getUserLabel()) + " ID:</td><td>" + quotation.getString("UserID") + "</td></tr>"
                        + "<tr><td>" + AppHelper.translate(settings, "Notes") + "/" + AppHelper.translate(settings, "Remarks") + ":</td><td>" + AppHelper.escapeHtml(quotation.getString("Notes")) + "</td></tr>"
                        + "<tr id=\"" + scriptName + "customerinfolabel\"><td></td><td>"
                        + "<span class='hide SDiscount' val='" + (SDiscount) + "'></span>"
                        + "<span class='hide IADiscount' val='" + (IADiscount) + "'></span>"
                        + "<span class='hide PriceDiscountPercent' val='" + (PriceDiscountPercent) + "'></span>"
                        + "</td></tr>"
                        + "</tbody>"
                        + "</table>"
                );

                AppHelper.appendHtml(output, "<hr class=\"clear\" width=\"100%\" />");

                AppHelper.appendHtml(output, "<div class=\"col-sm-6\" >");
                // The currency and rate controls start from the stored record. The save path keeps
                // the stored currency and rate whatever these controls hold.
                AppHelper.writeCurrencyRateOption(output, settings, scriptName, quotation.getInt("Currency"), quotation.getFloat("ToGCRate"), true, true);
                AppHelper.appendAmountFieldFlag(output, settings, scriptName, quotation.getInt("Currency"), quotation.getFloat("ToGCRate"), true);
                // An empty stored QValidTo is passed to writeDateField as "-1" rather than as an
                // empty string. The posted value comes back through getDateParam under the name
                // QValidTo.
                AppHelper.writeDateField(output, settings, "QValidTo", AppHelper.isNotBlank(quotation.getString("QValidTo")) ? quotation.getString("QValidTo") : "-1", "", AppHelper.translate(settings, "Valid Till"));
                AppHelper.appendHtml(output, "</div>");

                AppHelper.appendHtml(output, "<div class=\"col-sm-6\" >");
                // The barcode / stock ID entry needs product type 1 or 2 and access right 53.
                // Pressing Enter in the code box, or clicking the + button, calls
                // selectsearchstockid with the code and quantity boxes. The quantity starts at 1
                // when the BarcodeScanner setting is 1.
                if ((ctypea == 1 || ctypea == 2) && settings.isAccessAllowed(53)) {
                    AppHelper.appendFieldWithHtml(output, settings, AppHelper.translate(settings, "Barcode /StockID"), "<div class=\"input-group\" >"
                            + "     <input size=\"6\"  type=\"text\" id=\"" + scriptName + "SearchStockID\"  onkeypress=\"doonenter(event,function(){pU.ps." + scriptName + ".selectsearchstockid($$('" + scriptName + "SearchStockID'),$$('" + scriptName + "Qtyf')); return false;})\" />"
                            + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + scriptName + "SearchStockID')\"/>"
                            + "     Qty: <input size=\"5\"  type=\"text\" id=\"" + scriptName + "Qtyf\" value=\"" + (settings.getSettingInt("BarcodeScanner") == 1 ? "1" : "") + "\" class=\"numeric\"  />"
                            + "<input type=\"button\"   value=\"+\"   onclick=\"pU.ps." + scriptName + ".selectsearchstockid($$('" + scriptName + "SearchStockID'),$$('" + scriptName + "Qtyf')); return false;\"/>"
                            + "</div>");
                }

                //BEGIN: SHOW SELECT BOX FOR WAREHOUSE
                if (settings.getProductType() != 0) {
                    // The selector has no name, so the chosen warehouse is not posted. It only
                    // drives togglewarehouse, which refilters the item picker.
                    AppHelper.writeLabeledFormGroupStart(output, settings, AppHelper.translate(settings, settings.getWareHouseLabel()));
                    AppHelper.appendHtml(output, "<select class=\"form-control\" onchange=\"pU.ps." + scriptName + ".togglewarehouse(this.value)\" >"
                            + "<option value=''>" + AppHelper.translate(settings, "Any") + "</option>");

                    // Lists enabled warehouses of the current location. When users are tied to
                    // warehouses, a warehouse with no UserIDS is open to all; otherwise the list
                    // is wrapped in commas so only a whole ID matches. For UserIDS "3,12", the
                    // text ",3,12," contains ",12," for user 12 but not ",1," for user 1.
                    String sql = "SELECT * FROM `warehouses` where `Enabled`=1 and  `LocationID`='" + settings.getLocationId() + "' ";

                    if (settings.getSettingInt("UsersAttachedToWareHouse") == 1) {

                        sql += " and ( `warehouses`.`UserIDS` IS NULL  OR concat(',',`warehouses`.`UserIDS`,',') like '%," + settings.getUserId() + ",%'  )";

                    }
                    String selected = "";

                    ResultSetWrapper rsaa = db.query(sql);
                    while (rsaa.next()) {
                        selected = "";
                        // The warehouse named by the user's WareHouseID setting is preselected;
                        // every other option is rendered unselected.
                        if (settings.getSettingInt("WareHouseID") == rsaa.getInt("ID")) {
                            selected = "selected";
                        }
                        AppHelper.appendHtml(output, "<option value='" + rsaa.getString("ID") + "' " + selected + ">" + rsaa.getString("Name") + "</option>");
                    }
                    rsaa.refreshRows();

                    AppHelper.appendHtml(output, "</select>");
                    AppHelper.appendFormEnd(output, settings);
                }
                AppHelper.appendHtml(output, "</div>");

                String daStyle = "";
                // The discount columns are hidden unless customers may get discounts and the user
                // holds right 42, the same condition under which the save path accepts discounts.
                if (settings.getCustomersCanGetDiscount() == 0 || !settings.isAccessAllowed(42)) {
                    daStyle = " display:none; ";
                }

                // The header defines ten visible columns, and every row adds nine hidden cells
                // after them. The client code addresses cells only by position: 0 serial, 1
                // description, 2 note, 3 warehouse, 4 quantity, 5 list price, 6 discount, 7 net
                // price, 8 amount, 9 delete link. Hidden cells follow: 10 item ID, 11 base price,
                // 12 type, 13 units in stock, 14 row number, 15 retail price, 16 PSID, 17
                // wholesale breaks, 18 taxable. Stock rows, service rows and addcartrow must all
                // keep this order.
                AppHelper.appendHtml(output, "<hr class=\"clear\" width=\"100%\" /><div  class=\"scrolldiv table-responsive\">"
                        + "       <table class=\"table table-condensed table-striped SalesItems\"   id=\"" + scriptName + "SalesItems\"   >"
                        + "       \t<thead>"
                        + "<tr>"
                        + "<th>" + AppHelper.translate(settings, "S/N") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Description") + "</th>"
                        + "<th style=\"" + (settings.getSettingInt("AllowAddNotesToInvoiceItems") == 1 ? "" : "display:none") + "\" >" + settings.getItemNotesLabel() + "</th>"
                        + "<th>" + AppHelper.translate(settings, settings.getWareHouseLabel()) + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Qty") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Unit Price") + "</th>  "
                        + "<th style=\"" + daStyle + "\">" + AppHelper.translate(settings, "Disc") + "</th>  "
                        + "<th style=\"" + daStyle + "\">" + AppHelper.translate(settings, "Price") + "</th>  "
                        + "<th>" + AppHelper.translate(settings, "Amount") + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "       \t<tbody>"
                );

                Map<String, String> stkfltr = new HashMap<>();
                stkfltr.put("PInvoiceID", "" + quotationId);
                // Stored stock lines, ordered by ProductID, fill the first table rows and service
                // lines follow. The serial sii continues across both loops, so the row ids item_1,
                // item_2 and onward stay unique.
                ResultSetWrapper rs = db.query("SELECT " + DefaultReport.buildProductPItemsQuery("", stkfltr) + "  order by   `ProductID` ASC");

                int sii = 0;
                while (rs.next()) {
                    sii++;

                    // ssid and barcode carry "R_1_" plus the stock ID or barcode, so
                    // selectsearchstockid can find this row and add to its quantity. The quantity
                    // input calls editQtyPrice with true, so a change may reprice the line. The
                    // discount input is left blank whenever the record has an invoice-level
                    // discount, so spread shares are not shown as item discounts.
                    AppHelper.appendHtml(output, "<tr class=\"item\" id=\"" + scriptName + "item_" + sii + "\" ssid=\"R_1_" + rs.getString("StockID") + "\" barcode=\"R_1_" + rs.getString("Barcode") + "\" >"
                            + "<td>" + sii + "</td>"
                            + "<td class=\"link \" onclick=\"pU.ps." + scriptName + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span>" + rs.getString("Product") + "</span></td>"
                            + "<td class=\" \"  style=\"" + (settings.getSettingInt("AllowAddNotesToInvoiceItems") == 1 ? "" : "display:none") + "\"><input class=\"inlineeditor\" maxlength=\"240\" value=\"" + AppHelper.escapeHtml(rs.getString("Note")) + "\" /></td>"
                            + "<td>" + rs.getString("WareHouse") + "</td>"
                            + "<td class=\" \" ><input class=\"inlineeditor2 numeric valid1\" value=\"" + (AppHelper.formatDecimal(rs.getDoubleValue("Qty"), 2)) + "\" " + eventAttr + "=\"pU.ps." + scriptName + ".editQtyPrice(this,true)\" errmsg=\"Enter the Qty\"/><span>" + (AppHelper.isNotBlank(rs.getString("Measure")) ? " " + rs.getString("Measure") : "") + "</span></td>"
                            + "<td class=\" \" ><input class=\"inlineeditor " + (priceedit ? "priceedited" : "") + "  valid1\" value=\"" + (AppHelper.formatDecimal(rs.getDoubleValue("UnitPriceA"), 2)) + "\" " + pricedIT + "  " + eventAttr + "=\"pU.ps." + scriptName + ".editQtyPrice(this,false)\" /></td>"
                            + "<td style=\"" + daStyle + "\" ><input " + (settings.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + " class=\"inlineeditor\" value=\"" + (quotation.getDoubleValue("Discount") > 0 ? "" : AppHelper.formatNumberDigits(rs.getString("ItemDiscount"), 2)) + "\" " + eventAttr + "=\"pU.ps." + scriptName + ".editQtyPrice(this,false)\" /></td>"
                            + "<td style=\"" + daStyle + "\" >" + (AppHelper.formatDecimal(rs.getDoubleValue("UnitPrice"), 2)) + "</td>"
                            + "<td>" + (AppHelper.formatDecimal(rs.getDoubleValue("Qty") * rs.getDoubleValue("UnitPrice"), 2)) + "</td>"
                            + "<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem(" + sii + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                            + "<td class=\"hide\">" + rs.getString("StockID") + "</td>"
                            + "<td class=\"hide\">" + rs.getString("UnitPriceA") + "</td>"
                            + "<td class=\"hide\">1</td>"
                            + "<td class=\"hide\">" + (rs.getDoubleValue("Qty") * 2) + "</td>"
                            + "<td class=\"hide\">" + sii + "</td>"
                            + "<td class=\"hide\">" + (AppHelper.formatDecimal(rs.getDoubleValue("SellingPrice"), 2)) + "</td>"
                            + "<td class=\"hide\">" + rs.getString("SDiscount") + "</td>"
                            + "<td class=\"hide\">" + rs.getString("SDiscount") + "</td>"
                            + "<td class=\"hide\">" + rs.getString("Taxable") + "</td>"
                            + "</tr>\t\n"
                    );
                }

                // Service lines of this record are joined to services for their names and Taxable
                // value, ordered by ServiceID.
                rs = db.query("SELECT `servicesitemsp`.*,`services`.`Taxable`,`services`.`Name` as `Service` FROM `servicesitemsp`,`services` where  `servicesitemsp`.`ServiceID`=`services`.`ID` and `servicesitemsp`.`PInvoiceID` = '" + quotationId + "' order by   `servicesitemsp`.`ServiceID` ASC");

                while (rs.next()) {
                    sii++;
                    // Service rows use the "R_0_" prefix and type cell 0, and they leave the
                    // retail price, PSID and wholesale-break cells empty. Their quantity input
                    // calls editQtyPrice with false, so a quantity change never reprices a service
                    // line and marks its price as edited.
                    AppHelper.appendHtml(output, "<tr class=\"item\" id=\"" + scriptName + "item_" + sii + "\" ssid=\"R_0_" + rs.getString("ServiceID") + "\">"
                            + "<td>" + sii + "</td>"
                            + "<td class=\"link \"  onclick=\"pU.ps." + scriptName + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span>" + rs.getString("Service") + "</span></td>"
                            + "<td class=\" \"   style=\"" + (settings.getSettingInt("AllowAddNotesToInvoiceItems") == 1 ? "" : "display:none") + "\"><input class=\"inlineeditor\" maxlength=\"240\" value=\"" + AppHelper.escapeHtml(rs.getString("Note")) + "\" /></td>"
                            + "<td></td>"
                            + "<td class=\" \" ><input class=\"inlineeditor numeric valid1\" value=\"" + (AppHelper.formatDecimal(rs.getDoubleValue("Qty"), 2)) + "\" " + eventAttr + "=\"pU.ps." + scriptName + ".editQtyPrice(this,false)\" errmsg=\"Enter the Qty\"/></td>"
                            + "<td class=\" \" ><input class=\"inlineeditor " + (priceedit ? "priceedited" : "") + " valid1\" value=\"" + (AppHelper.formatDecimal(rs.getDoubleValue("UnitPriceA"), 2)) + "\"  " + eventAttr + "=\"pU.ps." + scriptName + ".editQtyPrice(this,false)\" /></td>"
                            + "<td style=\"" + daStyle + "\" ><input " + (settings.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + " class=\"inlineeditor\" value=\"" + (quotation.getDoubleValue("Discount") > 0 ? "" : (AppHelper.formatDecimal(rs.getString("ItemDiscount")))) + "\" " + eventAttr + "=\"pU.ps." + scriptName + ".editQtyPrice(this,false)\" /></td>"
                            + "<td style=\"" + daStyle + "\" >" + (AppHelper.formatDecimal(rs.getDoubleValue("UnitPrice"), 2)) + "</td>"
                            + "<td>" + (AppHelper.formatDecimal(rs.getDoubleValue("Qty") * rs.getDoubleValue("UnitPrice"), 2)) + "</td>"
                            + "<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem(" + sii + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                            + "<td class=\"hide\">" + rs.getString("ServiceID") + "</td>"
                            + "<td class=\"hide\">" + rs.getString("UnitPriceA") + "</td>"
                            + "<td class=\"hide\">0</td>"
                            + "<td class=\"hide\">" + (rs.getDoubleValue("Qty") * 2) + "</td>"
                            + "<td class=\"hide\">" + sii + "</td>"
                            + "<td class=\"hide\"></td>"
                            + "<td class=\"hide\"></td>"
                            + "<td class=\"hide\"></td>"
                            + "<td class=\"hide\">" + rs.getString("Taxable") + "</td>"
                            + "</tr>\t\n"
                    );
                }

                AppHelper.appendHtml(output, "</tbody></table></div><hr class=\"clear\" width=\"100%\" />");

                // Items, ItemsData and TheTotal start empty. Validate fills the first two just
                // before submission. calcTotal_Vat keeps TheTotal at the total after discount, and
                // in inclusive mode after the taxes too.
                AppHelper.appendHiddenField(output, settings, "Items", "", new String[]{"id", scriptName + "Items"});
                AppHelper.appendHiddenField(output, settings, "ItemsData", "", new String[]{"id", scriptName + "ItemsData"});
                AppHelper.appendHiddenField(output, settings, "TheTotal", "", new String[]{"id", scriptName + "TheTotal"});

                // Unlike the discount columns, the invoice discount block is hidden only by the
                // CustomersCanGetDiscount setting, not by right 42. calcTotal_Vat also hides it
                // whenever any line carries its own discount.
                String discountDivStyle = "";
                if (settings.getCustomersCanGetDiscount() == 0) {
                    discountDivStyle = " display:none; ";
                }
                // The sub total starts at the stored gross line sum. calcTotal_Vat overwrites it
                // with the sum of the amount cells, and the user cannot edit it.
                AppHelper.appendNumberField(output, settings, "Total", subTotal, settings.getCurrencyHtmlEntityAt(currencyId), AppHelper.translate(settings, "Sub Total"), true, scriptName, new String[]{"id", scriptName + "Total", "readonly", "readonly"});
                AppHelper.appendHtml(output, "<div style=\"" + discountDivStyle + "\" id=\"" + scriptName + "DiscountControlDiv\">");
                // Only the amount input is named Discount and posted. The percent box has no name;
                // calcTotal_Vat turns its value into an amount. Both are read-only when
                // DirectDiscountEntryAllowed is 0.
                AppHelper.appendFieldWithHtml(output, settings, AppHelper.translate(settings, "Discount"), "<div class=\"input-group\" >"
                        + "<input " + (settings.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + " class=\"inlineeditor2\"  name=\"Discount\"  type=\"text\" id=\"" + scriptName + "Discount\"  value=\"" + discount + "\" " + eventAttr + "=\"pU.ps." + scriptName + ".calcTotal_Vat()\"  />"
                        + "<input " + (settings.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + "  id=\"" + scriptName + "DiscountPercent\" " + eventAttr + "=\"pU.ps." + scriptName + ".calcTotal_Vat()\"  maxlength=\"4\" style=\"max-width:30px;margin-right:0;margin-left:2px;\" >%"
                        + "</div>");
                AppHelper.appendHtml(output, "</div>");
                // With TaxEnabled 0 the tax fields are hidden by style only, so the inputs stay
                // part of the form and the save path still reads VatInclusive, VatRate and
                // CTaxRate.
                AppHelper.appendHtml(output, "<div style=\"" + (settings.getSettingInt("TaxEnabled") == 0 ? "display:none;" : "") + " \" >");
                // Changing the tax mode copies the value into the client VatInclusive before
                // calcTotal_Vat runs, because the recalculation reads that client value rather
                // than the select.
                AppHelper.appendFieldWithHtml(output, settings, AppHelper.translate(settings, "Tax Mode"), "<div class=\"input-group\" >"
                        + "<select name=\"VatInclusive\"  class=\"form-control\" " + eventAttr + "=\"pU.ps." + scriptName + ".VatInclusive=this.value;pU.ps." + scriptName + ".calcTotal_Vat(true)\"" + " >"
                        + "<option value='1' " + (vatInclusive == 1 ? " selected " : "") + " >" + AppHelper.translate(settings, "Inclusive") + "</option>"
                        + "<option value='0' " + (vatInclusive == 0 ? " selected " : "") + " >" + AppHelper.translate(settings, "Exclusive") + "</option>"
                        + "</select>"
                        + "</div>");
                // The VAT amount is read-only and recomputed on every change. Only the rate can be
                // edited, and like the tax mode it is copied into the client object before the
                // recalculation.
                AppHelper.appendFieldWithHtml(output, settings, AppHelper.translate(settings, "Value Added Tax"), "<div class=\"input-group\" ><span class=\"input-group-addon " + scriptName + "tcurrency\">" + settings.getCurrencyHtmlEntity() + "</span>"
                        + "<input   name=\"Vat\" value=\"" + vat + "\" type=\"text\" id=\"" + scriptName + "Vat\" readonly=\"readonly\" class=\"form-control\" style=\"max-width:200px;margin-right:10px;margin-left:0;\" />"
                        + "<input   name=\"VatRate\"  type=\"text\" value=\"" + VatRate + "\" " + eventAttr + "=\"pU.ps." + scriptName + ".VatRate=this.value;pU.ps." + scriptName + ".calcTotal_Vat(true)\""
                        + " maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%"
                        + "</div>");
                AppHelper.appendFieldWithHtml(output, settings, AppHelper.translate(settings, "Consumption Tax"), "<div class=\"input-group\" ><span class=\"input-group-addon " + scriptName + "tcurrency\">" + settings.getCurrencyHtmlEntity() + "</span>"
                        + "<input   name=\"CTax\" value=\"" + ctax + "\"  type=\"text\" id=\"" + scriptName + "CTax\" readonly=\"readonly\" class=\"form-control\" style=\"max-width:200px;margin-right:10px;margin-left:0;\" />"
                        + "<input   name=\"CTaxRate\"  type=\"text\" value=\"" + CTaxRate + "\" " + eventAttr + "=\"pU.ps." + scriptName + ".CTaxRate=this.value;pU.ps." + scriptName + ".calcTotal_Vat(true)\""
                        + " maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%"
                        + "</div>");
                AppHelper.appendHtml(output, "</div>");
                AppHelper.appendHtml(output, "<div style=\"" + (settings.getSettingInt("WHTaxEnabled") == 0 ? "display:none;" : "") + " \" >");
                // Withholding tax is left out of every client calculation and is saved as typed.
                AppHelper.appendNumberField(output, settings, "WHTax", whtax, settings.getCurrencyHtmlEntityAt(currencyId), AppHelper.translate(settings, "WithHolding Tax"), false, scriptName, new String[]{"id", scriptName + "WHTax"});
                AppHelper.appendHtml(output, "</div>");

                // The shown total is the stored payable amount less the invoice discount.
                AppHelper.appendNumberField(output, settings, "ToPay", toPay - discount, settings.getCurrencyHtmlEntityAt(currencyId), AppHelper.translate(settings, "Total"), true, scriptName, new String[]{"id", scriptName + "ToPay", "readonly", "readonly"});

                // Paid is posted as 0; for walk-in records, calcTotal_Vat copies the payable
                // amount into it.
                AppHelper.appendHtml(output, "\t\t\t\t    \n<input  name=\"Paid\" type=\"hidden\" id=\"" + scriptName + "Paid\"  value=\"0\"  />"
                );

                // Offers a two-row reason box of up to 150 characters.
                AppHelper.appendTextArea(output, settings, "Reason", "", AppHelper.translate(settings, "Reason/Purpose for Editing"), null, true, new String[]{"maxlength", "150", "rows", "2"});

                AppHelper.appendFooterScripts(output, settings, scriptName);
                // Creates the shared item picker only when it does not exist yet, then defines
                // Validate and the first part of editQtyPrice. Validate walks the rows after the
                // header, skips rows with an empty item ID cell and writes eight lines per item; a
                // discount typed as "10%" on a list price of 50 becomes 5. On a quantity change in
                // a row without priceedited, editQtyPrice tries the customer product rate, the
                // customer price level and the wholesale breaks, else the retail price.
                AppHelper.appendHtml(output, "<script type=\"text/javascript\">if(!pU[\"invoiceitempoppicker\"])        {        pU.createPopupPicker('invoiceitempoppicker','invoiceitempop','InvoiceSalesItemsPopJS.jsp',3,0,null);        }if($$$('SaleItemPopShowStockOnly')==1) {            $$('SaleItemPopShowStockOnly').value='';            $('#invoiceitempop_form').submit();}pU.ps." + scriptName + ".activerow=null;\n"
                        + " pU.ps." + scriptName + ".Validate=function()\n"
                        + "{\n"
                        + "\t\n"
                        + "\t\n"
                        + "\t\n"
                        + "\t\n"
                        + "\tvar items=  $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=items.length;\n"
                        + "\tvar itemsdata=\"\";\n"
                        + "\tvar i=1;\n"
                        + "      var ItemsCount=0;"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                        + "\t{\n"
                        + "\t\tvar sitem=$(items[i]).children();\n"
                        + "      if(sitem[10].innerHTML=='') continue;\n"
                        + "ItemsCount++; \n"
                        + " var UnitPriceA=filter($(sitem[5]).children().eq(0).val());"
                        + " var PDiscount=$(sitem[6]).children().eq(0).val();"
                        + " if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ," + settings.decimalPlaces + ");"
                        + " else PDiscount=todecimal(filter(PDiscount)," + settings.decimalPlaces + ");"
                        + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                        + "\t\titemsdata+=sitem[12].innerHTML+\"\\n\";\n"//type
                        + "\t\titemsdata+=sitem[10].innerHTML+\"\\n\";\n"//service/stock id
                        + "\t\titemsdata+=filter($(sitem[4]).children().eq(0).val()) +\"\\n\";\n"//qty
                        + "\t\titemsdata+=filter(sitem[7].innerHTML)+\"\\n\";\n"//unit price
                        + "\t\titemsdata+=sitem[18].innerHTML+\"\\n\";\n"//taxable
                        + "\t\titemsdata+=UnitPriceA+\"\\n\";\n"//alternative unit price
                        + "\t\titemsdata+=PDiscount+\"\\n\";\n"//item discount
                        + "\t        itemsdata+=\"\" +$(sitem[2]).children().eq(0).val() + \"_\";\n"//notes
                        + "\t}\n"
                        + "$$('" + scriptName + "Items').value=ItemsCount;"
                        + "$$('" + scriptName + "ItemsData').value=itemsdata;"
                        + "if(itemsdata=='') {alert('" + AppHelper.translate(settings, "the cart is empty") + "'); return false;}"
                        + "   pU.ps." + scriptName + ".labela=' " + settings.getQuotationLabel().toUpperCase() + "';\n"
                        + "\tif(!confirm('" + AppHelper.translate(settings, "About to execute") + " " + AppHelper.translate(settings, "EDITED") + " '+pU.ps." + scriptName + ".labela+' " + AppHelper.translate(settings, "Transaction") + " " + AppHelper.translate(settings, "of") + " " + AppHelper.translate(settings, "Amount") + ": '+getcomboattr($$('" + scriptName + "CurrencyID'),'valuesymbol')+' '+$$$('" + scriptName + "Total')+'\\n " + AppHelper.translate(settings, "SHOULD I CONTINUE") + "?'       )) return false;\n"
                        + "return true;"
                        + "\t\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".editQtyPrice=function(ele,checklm)\n"
                        + "{\n"
                        + " var actrowc=$(ele).parent().parent().children('td');\n"
                        + " var tqty=filter($(actrowc[4]).children().eq(0).val());"
                        + "if(checklm){"
                        + " if(  !$(actrowc[5]).children().eq(0).hasClass('priceedited'))"
                        + "{"
                        + " var SDiscountUsed=false;\n"
                        + " var SDiscount='';\n"
                        + "if($$('" + scriptName + "customertype1').checked && $$$('" + scriptName + "CustomerID')>0) SDiscount=$('#" + scriptName + "customerinfolabel span.SDiscount').attr('val')+'';\n"
                        + " if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' && SDiscount!='' ) "
                        + "{"
                        + "       var PSID=actrowc[16].innerHTML ;"
                        + "       var spti1=SDiscount.split(',');\n"
                        + "       var $len=spti1.length;\n"
                        + "       var $i;\n"
                        + "      for($i=0;$i<$len;$i++)\n"
                        + "      {\n"
                        + "var data_=spti1[$i].split(':');\n"
                        + "if( data_[0]==PSID) "
                        + "{"
                        + "SDiscountUsed=true; "
                        + "var defaultprice=filter(actrowc[15].innerHTML);"
                        + " var newprice=todecimal(defaultprice+defaultprice*(data_[1]/100)," + settings.decimalPlaces + ");"
                        + "$(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('" + scriptName + "'),2));"
                        + " break;"
                        + "}\n"
                        + "       }\n"
                        + "}"
                        + "if(!SDiscountUsed)"
                        + "{"
                        + "     var PriceDiscountPercent='';"
                        + "if($$('" + scriptName + "customertype1').checked && $$$('" + scriptName + "CustomerID')>0) PriceDiscountPercent=$('#" + scriptName + "customerinfolabel span.PriceDiscountPercent').attr('val')+'';\n"
                        + "      if(UserPreferences['AllowDiscountPriceLevels']=='1' && PriceDiscountPercent>0 ) "
                        + "{"
                        + "   var defaultprice=filter(actrowc[15].innerHTML);"
                        + "     var newprice=defaultprice;"
                        + "    newprice=todecimal(defaultprice-defaultprice*(PriceDiscountPercent/100)," + settings.decimalPlaces + ");\n"
                        + "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('" + scriptName + "'),2));"
                        + "SDiscountUsed=true; "
                        + "}"
                        + "      else  $(actrowc[5]).children().eq(0).val(todecimal(filter(actrowc[15].innerHTML)/getToGCRate('" + scriptName + "'),2));"
                        + " }"
                        + "  if(!SDiscountUsed)"
                        + "{"
                        + "  if(UserPreferences['AllowWholeSalePriceSwitching']=='1' && actrowc[17].innerHTML!='' ) "
                        + "{"
                        + "  var defaultprice=filter(actrowc[15].innerHTML);"
                        + "   var newprice=defaultprice;"
                        + "    var spti1=actrowc[17].innerHTML.split(',');\n"
                        + "     var $len=spti1.length;\n"
                        + "    var $i;\n"
                        + "      for($i=0;$i<$len;$i++)\n"
                        + " {\n"
                        + "     var data_=spti1[$i].split(':');\n"
                        + "     if( tqty>= 1*data_[0]) newprice=todecimal(defaultprice-defaultprice*(data_[1]/100)," + settings.decimalPlaces + ");\n"
                        + " }\n"
                        + "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('" + scriptName + "'),2));"
                        + "}"
                        + "  else  $(actrowc[5]).children().eq(0).val(todecimal(filter(actrowc[15].innerHTML)/getToGCRate('" + scriptName + "'),2));"
                        + " }"
                        + "}"
                        + "}"
                        + "else {"
                        + "  $(actrowc[5]).children().eq(0).addClass('priceedited');"
                        + "}"
                );

                // Repricing examples: product rate "7:10" for PSID 7 turns retail 100 into 110,
                // and price level 5 turns it into 95. Breaks "10:5,50:10" at quantity 60 give 90,
                // because the last matching break in list order wins. Here the discount, capped at
                // the list price, gives the net price in cell 7 and the amount in cell 8.
                // selectsearchstockid adds to a row already holding the code, or else fills the
                // blank active row from the picker or an XML lookup and appends a new blank row at
                // once.
                AppHelper.appendHtml(output, " if(checklm && actrowc[12].innerHTML=='1' && tqty > (filter(actrowc[13].innerHTML)) && pU.ps." + scriptName + ".isinvoice==true){ alert('" + AppHelper.translate(settings, "Units in stock") + ": '+(filter(actrowc[13].innerHTML))+' " + AppHelper.translate(settings, "of stock item") + ": '+unescape(actrowc.eq(1).children().eq(1)[0].innerHTML)+' \\n" + AppHelper.translate(settings, "is lesser than the specified  Qty") + ": '+tqty+'\\n" + AppHelper.translate(settings, "This transaction may not execute") + "!'); }\n"
                        + " var UnitPriceA=filter($(actrowc[5]).children().eq(0).val());"
                        + " var PDiscount=0;"
                        + "if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && " + settings.isAccessAllowed(42) + "){\n"
                        + "  PDiscount=$(actrowc[6]).children().eq(0).val();"
                        + " if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ," + settings.decimalPlaces + ");"
                        + " else PDiscount=todecimal(filter(PDiscount)," + settings.decimalPlaces + ");"
                        + "}"
                        + "if(PDiscount>UnitPriceA) {PDiscount=0; $(actrowc[6]).children().eq(0).val('');}"
                        + "var pricecalc=UnitPriceA-PDiscount;"
                        + "actrowc[7].innerHTML=pricecalc+'';\n"//add adjusted unit price to actrowc
                        + "actrowc[8].innerHTML= getcomboattr($$('" + scriptName + "CurrencyID'),'valuesymbol')+' '+format( tqty*pricecalc) ;//Total\n" //add total to actrowc
                        + "\tpU.ps." + scriptName + ".calcTotal_Vat(true);\n"
                        + "}\n"
                        + "pU.ps." + scriptName + ".showItemSelector=function(td)\n"
                        + "{\n"
                        + "pU.ps." + scriptName + ".activerow=$(td).parent();"
                        + "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).val('').keyup();"
                        + "pU.invoiceitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                        + "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).focus();"
                        + "};\n"
                        + "  pU.ps." + scriptName + ".focusneeder=function(){"
                        + "  if(!pU.AppClientMobile && $$('" + scriptName + "SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('" + scriptName + "SearchStockID').focus();\n"
                        + "};\n"
                        + "  pU.ps." + scriptName + ".focusneeder2=function(){"
                        + " pU.ps." + scriptName + ".focusneeder();\n"
                        + "};\n"
                        + "    window.onfocus = function () { \n"
                        + "    if(pU.ps." + scriptName + ")   pU.ps." + scriptName + ".focusneeder();\n"
                        + "      };\n"
                        + " pU.ps." + scriptName + ".selectsearchstockid=function(ele,qty)"
                        + "{\n"
                        + "if(qty.value=='') {alert('Enter a quantity');$('#" + scriptName + "Qtyf').focus();return false;}"
                        + "var dat=filterAlphaNumeric($(ele).val());\n"
                        + "dat=dat.toUpperCase();"
                        + "var exists=$(\"tr[ssid='R_1_\"+dat+\"']\",$('#" + scriptName + "SalesItems'));"
                        + "if(exists.length==0) "
                        + "  exists=$(\"tr[ssid='R_0_\"+dat+\"']\",$('#" + scriptName + "SalesItems'));"
                        + "if(exists.length==0) "
                        + "exists=$(\"tr[barcode='R_1_\"+dat+\"']\",$('#" + scriptName + "SalesItems'));"
                        + "if(exists.length==0) "
                        + "exists=$(\"tr[barcode='R_0_\"+dat+\"']\",$('#" + scriptName + "SalesItems'));"
                        + "if(exists.length==0) "
                        + "exists=$(\"tr.bc_\"+dat,$('#" + scriptName + "SalesItems'));"
                        + "if(exists.length>0) "
                        + "{"
                        + "  var qtyedito=exists.eq(0).children('td').eq(4).children().eq(0);"
                        + "    qtyedito.val( (qtyedito.val()*1) + (qty.value*1) );"
                        + " qtyedito.blur();"
                        + "} "
                        + "else{"
                        + "pU.ps." + scriptName + ".activerow.children('td').eq(4).children().eq(0).val(qty.value);"
                        + "  var item=$('.invoiceitempoptable tr.R_1_'+dat);"
                        + "if(item.length==0) "
                        + "item=$('.invoiceitempoptable tr.R_0_'+dat);"
                        + "if(item.length==0) "
                        + "item=$('.invoiceitempoptable tr.bc_'+dat).eq(0);"
                        + "if(item.length>0) "
                        + "{"
                        + "pU.ps." + scriptName + ".updatecart(null,item);"
                        + "} "
                        + "else{"
                        + "var itemrow=pU.ps." + scriptName + ".activerow;"
                        + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + AppHelper.translate(settings, "Loading") + "...\");"
                        + "itemrow.children('td').eq(10).text(dat);\n"
                        + "$.ajax({"
                        + "    type: 'GET',"
                        + "    cache:false,"
                        + "   dataType :'xml',"
                        + "     url: 'InvoiceSalesItemsPopJS.jsp?rpMode=2&Ctype=" + settings.getProductType() + "&SOSWUnits=1&BarcodeStockID='+dat,"
                        + "     success: function(data, textStatus){"
                        + " var Result = data.getElementsByTagName('Result').item(0);"
                        + "if(Result==null){ "
                        + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> " + AppHelper.translate(settings, "No record found for Barcode  or StockID") + ": \"+dat);"
                        + "return;"
                        + "}"
                        + "itemrow.attr('ssid','R_'+Result.getAttribute('Type')+'_'+Result.getAttribute('ID'));\n"
                        + "itemrow.attr('barcode','R_'+Result.getAttribute('Type')+'_'+Result.getAttribute('Barcode'));\n"
                        + "var actrowc=itemrow.children('td');\n"
                        + "$(actrowc[4]).children().eq(1).text(Result.getAttribute('Measure'));"
                        + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                        + "var tqty=filter($(actrowc[4]).children().eq(0).val());"
                        + " actrowc.eq(1).children().eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
                        + " actrowc[3].innerHTML=Result.getAttribute('WareHouse');//WareHouse\n"
                        + " $(actrowc[5]).children().eq(0).val(getcomboattr($$('" + scriptName + "CurrencyID'),'valuesymbol')+' '+format(filter(Result.getAttribute('SellingPriceGlobal'))/getToGCRate('" + scriptName + "')));//UnitPrice\n"
                        + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                        + "actrowc[7].innerHTML=$(actrowc[5]).children().eq(0).val();\n"
                        + "actrowc[8].innerHTML= getcomboattr($$('" + scriptName + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter(Result.getAttribute('SellingPriceGlobal'))/getToGCRate('" + scriptName + "')) ;//Total\n"
                        + " actrowc[10].innerHTML=Result.getAttribute('ID');//Service/StockID\n"
                        + " actrowc[11].innerHTML=Result.getAttribute('SellingPriceGlobal');//BaseUnitPrice\n"
                        + "actrowc[12].innerHTML=Result.getAttribute('Type');//Type\n"
                        + " actrowc[15].innerHTML=Result.getAttribute('SellingPriceGlobal');//reatil price\n"
                        + " actrowc[16].innerHTML=Result.getAttribute('PSID');//PSID\n"
                        + " actrowc[17].innerHTML=Result.getAttribute('SDiscount');//Whole sale price Discount rates\n"
                        + " actrowc[18].innerHTML=Result.getAttribute('Taxable');//Taxable\n"
                        + "actrowc[13].innerHTML=Result.getAttribute('UnitsInStock');//UnistInStock\n"
                        + "$(actrowc[4]).children().eq(0).blur();\n"
                        + "},"
                        + "     error: function (XMLHttpreq, textStatus) {"
                        + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> " + AppHelper.translate(settings, "Barcode or StockID") + ": \"+dat+\" " + AppHelper.translate(settings, "Failed") + ":\"+textStatus);"
                        + "  }"
                        + "   });"
                        + "pU.ps." + scriptName + ".addcartrow(false);"
                        + "} "
                        + "} "
                        + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
                        + "ele.value='';\n"
                        + "ele.focus();\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".updatecart=function(active_element,tr_)\n"
                        + "{\n"//accepts a object from popup
                        + "var tr=$(tr_);"
                        + "\t//update object\n"
                        + "pU.ps." + scriptName + ".activerow.attr('ssid',tr.attr('sid'));\n"
                        + "pU.ps." + scriptName + ".activerow.attr('barcode',tr.attr('barcode'));\n"

                        + " var actrowc=pU.ps." + scriptName + ".activerow.children('td');\n"
                        + " var datarowc=tr.children('td');\n"

                        + "var type=datarowc.eq(2).attr('type')*1;"
                        + "$(actrowc[4]).children().eq(1).text(datarowc[7].innerHTML);        "
                        + "if(type==1) {var aqty=datarowc[4].innerHTML*1; if(aqty>0 && aqty<1)$(actrowc[4]).children().eq(0).val(aqty);}//fractions\n"
                        + "else { var cur=actrowc.eq(4).children().eq(0).val(); if(cur=='')actrowc.eq(4).children().eq(0).val('1');}"

                        + "var tqty=filter($(actrowc[4]).children().eq(0).val());"
                        + " if(type==1 && tqty > (filter(datarowc[4].innerHTML))  && pU.ps." + scriptName + ".isinvoice==true && UserPreferences['InvoicedItemsAutoSupplied']=='1'){ alert('UnitsInStock: '+(filter(datarowc[4].innerHTML))+' of Stock Item: '+unescape(datarowc[0].innerHTML)+' \\nis lesser than the specified  Qty: '+tqty+'\\n This transaction may not execute!'); return; }\n"
                        + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                        + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[0].innerHTML;//Description\n"
                        + " actrowc[3].innerHTML=datarowc[5].innerHTML;//WareHouse\n"
                        + " $(actrowc[5]).children().eq(0).val(getcomboattr($$('" + scriptName + "CurrencyID'),'valuesymbol')+' '+format(filter(datarowc.eq(1).attr('spg'))/getToGCRate('" + scriptName + "')));//UnitPrice\n"
                        + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                        + "actrowc[7].innerHTML=actrowc.eq(5).children().eq(0).val();\n"
                        + "actrowc[8].innerHTML= getcomboattr($$('" + scriptName + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter(datarowc.eq(1).attr('spg'))/getToGCRate('" + scriptName + "')) ;//Total\n"
                        + " actrowc[10].innerHTML=datarowc[3].innerHTML;//Service/StockID\n"
                        + " actrowc[11].innerHTML=datarowc.eq(1).attr('spg');//BaseUnitPrice\n"
                        + "actrowc[12].innerHTML=type;//Type\n"
                        + " actrowc[15].innerHTML=datarowc.eq(1).attr('spg');//reatil price\n"
                        + " actrowc[16].innerHTML=datarowc[9].innerHTML;//PSID\n"
                        + " actrowc[17].innerHTML=datarowc[8].innerHTML;//Whole sale price Discount rates\n"
                        + " actrowc[18].innerHTML=datarowc[6].innerHTML;//Taxable\n"
                        + "if(type==1) actrowc[13].innerHTML=datarowc[4].innerHTML;//UnistInStock\n"
                        + " pU.ps." + scriptName + ".editQtyPrice(actrowc.eq(4).children().eq(0)[0],true);\n"
                        + "actrowc=datarowc=null;\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".addcartrow=function(fromblur)\n"
                        + "{\n"
                        + "\tvar len= $(\"#" + scriptName + "SalesItems\").find(\"tr\").length;\n"

                        + "var textval='1';\n"
                        + "if(len>1) try{textval= $(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(10).text();}catch(exception){}\n"

                        + "if( textval!=''){"
                        + "\t\n"

                        + " var rowlen=0;"
                        + " try{rowlen=1*$(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(14).text();}catch(exception){}\n"
                        + "  rowlen+=1;"

                        + "\t\n"
                        + "\t//construct object\n"
                        + " var cartitemid='" + scriptName + "item_'+rowlen;"
                        + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                        + " cartitem +='<td>'+len+'</td>';//S/N\n"
                        + " cartitem +='<td class=\"link \" onclick=\"pU.ps." + scriptName + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span>" + AppHelper.translate(settings, "Click to select an item") + "</span></td>';//Description\n"
                        + " cartitem +='<td class=\" \"  style=\"" + (settings.getSettingInt("AllowAddNotesToInvoiceItems") == 1 ? "" : "display:none") + "\" ><input class=\"inlineeditor\" maxlength=\"240\" /></td>';//Notes\n"
                        + " cartitem +='<td class=\" \" ></td>';//WareHouse\n"
                        + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2 numeric\" value=\"\" " + eventAttr + "=\"pU.ps." + scriptName + ".editQtyPrice(this,true)\" errmsg=\"Enter the Qty\"/><span></span></td>';//Qty\n"
                        + " cartitem +='<td class=\" \" ><input class=\"inlineeditor\"  " + (pricedIT) + " " + eventAttr + "=\"pU.ps." + scriptName + ".editQtyPrice(this,false)\" /></td>';//UnitPriceA\n"
                        + " cartitem +='<td style=\"" + daStyle + "\" ><input " + (settings.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + " class=\"inlineeditor2\"  " + eventAttr + "=\"pU.ps." + scriptName + ".editQtyPrice(this,false)\" /></td>';"
                        + " cartitem +='<td style=\"" + daStyle + "\" ></td>';"
                        + " cartitem +='<td></td>';//Total\n"
                        + " cartitem +='<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                        + " cartitem +='<td class=\"hide\"></td>';//Service/StockID\n"
                        + " cartitem +='<td class=\"hide\"></td>';//BaseUnitPrice\n"
                        + " cartitem +='<td class=\"hide\">0</td>';//Type\n"
                        + " cartitem +='<td class=\"hide\">0</td>';//UnitsInStock\n"
                        + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                );

                // Hidden cells 15 to 17 of a new row stay empty until updatecart or the XML lookup
                // fills them. updatecart copies a picker row into the active row and then calls
                // editQtyPrice with true, so a newly chosen stock item is priced as on a quantity
                // change.
                AppHelper.appendHtml(output, " cartitem +='<td class=\"hide\"></td>';//Retail Sale Price\n"
                        + " cartitem +='<td class=\"hide\"></td>';//PSID\n"
                        + " cartitem +='<td class=\"hide\"></td>';//Whole sale price switch rate\n"
                );

                // addcartrow appends a blank row only when the last row already has an item ID, so
                // at most one blank trailing row exists. Its id comes from the last row's hidden
                // counter plus one: a last counter of 3 gives item_4 even after item_2 was
                // deleted. calcTotal_Vat sums the amount cells, applies the discount and
                // recomputes the taxes on the taxable sum. It then updates the totals and calls
                // addcartrow. sortcartitem renumbers the serials and makes the last row active.
                AppHelper.appendHtml(output, " cartitem +='<td class=\"hide\"></td>';//Taxable\n"
                        + " cartitem +='</tr>';\t\n"
                        + "\t//inject into table object\n"
                        + "\t$(\"#" + scriptName + "SalesItems\").append(cartitem);\n"
                        + "cartitem=null;  \n"
                        + " }\n"
                        + "\tpU.ps." + scriptName + ".sortcartitem();\n"
                        + "       pU.ps." + scriptName + ".focusneeder();\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".calcTotal_Vat=function(fromblur)\n"
                        + "{\n"
                        + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=obj.length;\n"
                        + "\tvar i=1;"
                        + " var Amount=0;\n"
                        + "  var AmountV=0;\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                        + "\t{\n"
                        + "\t\tAmount+=(1*filter($(obj[i]).children()[8].innerHTML));\n"
                        + "\tif(1*filter($(obj[i]).children()[18].innerHTML)==1)\t"
                        + "             AmountV+=(1*filter($(obj[i]).children()[8].innerHTML));\n"
                        + "\t}\n"
                        + "  $$('" + scriptName + "Total').value=Amount;\n"
                        + "if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && " + settings.isAccessAllowed(42) + "){\n"
                        + "var itemspecificdiscount=false;"
                        + "for(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                        + "{\n"
                        + "if(1*filter($(obj[i]).children().eq(6).children().eq(0).val())!=0) {itemspecificdiscount=true;break;}\n"
                        + "}\n"
                        + "if(itemspecificdiscount)"
                        + "{"
                        + "$$('" + scriptName + "DiscountPercent').value=''; \n"
                        + "$$('" + scriptName + "Discount').value=''; \n"
                        + "$('#" + scriptName + "DiscountControlDiv').addClass('hide');"
                        + "}"
                        + "else{"
                        + "$('#" + scriptName + "DiscountControlDiv').removeClass('hide');"
                        + "}"
                        + " var discountpercent=$$$('" + scriptName + "DiscountPercent');\n"
                        + " if(discountpercent!=''){$$('" + scriptName + "Discount').value=todecimal((discountpercent*1/100)*Amount ," + settings.decimalPlaces + ");}        \n"
                        + " if(filter($$('" + scriptName + "Discount').value)>Amount) $$('" + scriptName + "Discount').value=0;\n"
                        + "}\n"
                        + " AmountV=AmountV-1*(filter($$('" + scriptName + "Discount').value));\n"
                        + "if(AmountV<0) AmountV=0;\n"
                        + "$$('" + scriptName + "Vat').value=todecimal( (pU.ps." + scriptName + ".VatRate/100)*AmountV ,2);\n"
                        + "$$('" + scriptName + "CTax').value=todecimal( (pU.ps." + scriptName + ".CTaxRate/100)*AmountV ,2);\n"
                        + "  if(pU.ps." + scriptName + ".VatInclusive==1) \n"
                        + "  {\n"
                        + "  $$('" + scriptName + "ToPay').value=$$$('" + scriptName + "Total')-1*(filter($$('" + scriptName + "Discount').value));\n"
                        + "  }\n"
                        + "  else\n"
                        + "  {\n"
                        + "\t$$('" + scriptName + "ToPay').value= 1*$$('" + scriptName + "Total').value + $$('" + scriptName + "Vat').value*1 + $$('" + scriptName + "CTax').value*1 -1*(filter($$('" + scriptName + "Discount').value)) ;\n"
                        + "  }\n"
                        + "$$('" + scriptName + "Total').value=format($$$('" + scriptName + "Total'));"
                        + "$$('" + scriptName + "Vat').value=format($$$('" + scriptName + "Vat'));"
                        + "$$('" + scriptName + "CTax').value=format($$$('" + scriptName + "CTax'));"
                        + "$$('" + scriptName + "ToPay').value=format($$$('" + scriptName + "ToPay'));"

                        + "       if( pU.ps." + scriptName + ".iswalking && $$('" + scriptName + "Paid')){ $$('" + scriptName + "Paid').value=$$$('" + scriptName + "ToPay');}"

                        + "  if(pU.ps." + scriptName + ".VatInclusive==1) \n"
                        + "  {\n"
                        //retotal<-(Total -Vat)<-Amount
                        + " $$('" + scriptName + "TheTotal').value= filter($$$('" + scriptName + "Total')) -filter($$$('" + scriptName + "Vat')) -filter($$$('" + scriptName + "CTax')) -1*(filter($$('" + scriptName + "Discount').value));\n"
                        + "  }\n"
                        + "  else\n"
                        + "  {\n"
                        + " $$('" + scriptName + "TheTotal').value= filter($$$('" + scriptName + "Total'))-1*(filter($$('" + scriptName + "Discount').value));\n"
                        + "  }\n"
                        + "pU.ps." + scriptName + ".addcartrow(fromblur);"
                        + "}\n"
                        + "pU.ps." + scriptName + ".deletecartitem=function(ind)\n"
                        + "{\n"
                        + "\t//delete item from table \n"
                        + "\t$(\"#" + scriptName + "item_\"+ind).remove();\n"
                        + "\t\n"
                        + "\tpU.ps." + scriptName + ".calcTotal_Vat();\n"
                        + "\treturn false;\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".resetform=function()\n"
                        + "{\n"
                        + "\t$(\" .item\",$(\"#" + scriptName + "SalesItems\")).remove();\n"
                        + "\t$$('" + scriptName + "Total').value=\"\";\n"
                        + "\t$$('" + scriptName + "Vat').value=\"\";\n"
                        + "\t$$('" + scriptName + "ToPay').value=\"\";\n"
                        + "      $$('" + scriptName + "Paid').value=\"0\";\n"
                        + "      $$('" + scriptName + "Discount').value=\"\";\n"
                        + "      $$('" + scriptName + "DiscountPercent').value=\"\";\n"
                        + "     if($$('" + scriptName + "PaidCASH')) $$('" + scriptName + "PaidCASH').value=\"0\";\n"
                        + "     if($$('" + scriptName + "PaidBANK')) $$('" + scriptName + "PaidBANK').value=\"0\";\n"
                        + "   if($$('" + scriptName + "Supplied'))   $$('" + scriptName + "Supplied').value='1';\n"
                        + "pU.ps." + scriptName + ".addcartrow();"
                        + "}\n"
                        + "  pU.ps." + scriptName + ".togglewarehouse=function(wid){"
                        + "   if($$('SaleItemPopWareHouseID'))   $$('SaleItemPopWareHouseID').value=wid;\n"
                        + "pU.ajaxAform($('#invoiceitempop_form'),'','');"
                        + "};\n"
                        + " pU.ps." + scriptName + ".sortcartitem=function()\n"
                        + "{\n"
                        + "//get number of children in SaleItems\n"
                        + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=obj.length;\n"
                        + "\tvar i=1;\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                        + "\t{\n"
                        + "\t\tobj.eq(i).children()[0].innerHTML=(i);\n"
                        + "\t}\n"
                        + "pU.ps." + scriptName + ".activerow=obj.eq(len-1);"
                        + "};\n"
                        + "pU.ps." + scriptName + ".addcartrow();\n"
                        + "\t\t\t\t  </script> \n");
                // Ends the default branch; the form and script collected in output are written out
                // below, like the result of every other mode.
                break;
            }
        }

        // Every mode ends here, including the empty modes 1 to 3. The page title is the translated
        // "Edit" followed by the quotation label, and rpMode is passed along.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Edit") + " " + AppHelper.translate(settings, settings.getQuotationLabel()), output, rpMode, false);
    }

    // Escapes text for a single-quoted SQL literal by doubling backslashes and then single quotes:
    // it's a\b becomes it''s a\\b. A null input returns null.
    private static String sqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // The save branch also passes this name to logSqlFailure to label SQL errors.
    @Override
    public String getServletInfo() {
        return "Sales_PInvoiceEdit";
    }
}
