/*
 * Edits a posted sales invoice in place. renderPage loads the invoice row, limited to editable
 * invoices and, without right 244, to the user's own, and refuses one from another office
 * location. For rpMode 4 or 5 it applies a submission: with revertinvoice it recomputes totals and
 * taxes from the posted cart, opens a transaction, cancels the old invoice and receipts through
 * the revert handlers, re-inserts the invoice under the same ID with new item rows, stock
 * movements, receipts and journals, and commits. Any other rpMode above 3 renders the edit form
 * and the page script that encodes the cart as the 8-lines-per-item ItemsData text the submit
 * branch parses. All output is buffered in one StringBuilder and written by writeOutput.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.DoubleCounter;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.CapturingResponse;
import app.web2.SqlQueries;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Mapped to both the plain path and its .jsp alias, so the walk-in save button, which builds a
 * Sales_InvoiceEdit.jsp URL, reaches this same renderPage.
 */
@WebServlet(name = "Sales_InvoiceEdit", urlPatterns = {
        "/Sales_InvoiceEdit",
        "/Sales_InvoiceEdit.jsp"
})
public class SalesInvoiceEditServlet extends InvoiceWriteBase {

    // Handles every request for this page: session and module checks first, then the invoice
    // lookup shared by all branches, then the branch chosen by rpMode. Whatever a branch appends
    // to $sbOut is written once at the end. Any Throwable not handled inside the submit branch,
    // including the not-found and location errors, reaches the outer catch and is rethrown
    // unchanged through sneakyThrow.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector context, SessionSettings settings) {
        try {
            // Session and module access (module code 150) are checked before any parameter or
            // invoice data is read, so a failed check ends the request before anything is queried.
            AppHelper.checkSession(request, response, settings, context);
            AppHelper.checkModuleAccess2(request, settings, context, "150", true);
            // $formId is the script name. It prefixes every element ID and every page-script
            // property emitted below, so the server-built HTML and the page script refer to the
            // same elements by the same prefixed IDs.
            String $formId = AppHelper.getScriptName(request);
            String $tmpText = "";
            StringBuilder $sbOut = new StringBuilder();
            // The ID parameter drives the invoice lookup here and, in the form branch, the
            // product-item query and the URL of the walk-in save button.
            int $id = AppHelper.getIntParamValue(request, "ID");
            // only invoices that are still editable within the revert limit
            Map<String, String> $filter = new HashMap<>();
            // ID and Editable=1 are always set. UserID is added only when right 244 is missing, so
            // a user without it can open only invoices stored under their own user ID. The
            // revert-limit setting is passed to invoiceSearch separately, not through this map.
            $filter.put("ID", $id + "");
            $filter.put("Editable", "1");
            if (!settings.isAccessAllowed(244)) {
                $filter.put("UserID", "" + settings.getUserId());
            }
            // The select puts an Amount column in front of the invoiceSearch columns:
            // (Total+Vat+CTax)*ToGCRate, an amount in global currency. For example, Total 925, Vat
            // 75 and CTax 0 at rate 2 give 2000. Only the form branch reads it, for the Amount row
            // of the summary table.
            ResultSetWrapper $rs = context.query("select ((`Total`+`Vat`+`CTax`)*`ToGCRate`) as `Amount` , "
                    + SqlQueries.invoiceSearch(settings.getSettingOrZero("InvoiceRevertionLimit"), false, false, $filter, settings));
            // A missing row, whether from a wrong ID or from any filter above, stops every branch
            // with the same message before any column is read.
            if (context.getRowCount($rs) <= 0) {
                throw new ConnectionException(AppHelper.translate(settings, "Transaction Record not found or no longer editable"));
            }
            // Only the first row is read. Every later step, in both the submit and form branches,
            // takes the stored invoice values from this cursor.
            $rs.next();
            // An invoice written at another office location is refused even when it passes every
            // filter above. The location label in the message comes from settings.
            if ($rs.getInt("LocationID") != settings.getLocationId()) {
                throw new ConnectionException(AppHelper.translate(settings, "The transaction did not occur in your") + " " + AppHelper.translate(settings, settings.getOfficeLocationLabel()));
            }
            // rpMode selects the work. Values 1 to 3 do nothing and leave $sbOut empty. Values 4
            // and 5 apply a submission, and the form below posts 5. Any other value renders the
            // edit form.
            int $rpMode = AppHelper.getIntParam(request, "rpMode");
            switch ($rpMode) {
                case 1:
                case 2:
                case 3:
                    break;
                case 4:
                case 5: {
                    String $reply = "";
                    try {
                        // The CSRF token is checked before either action in this branch, so both
                        // the walk-in name save and the full rewrite need it. That is why the
                        // walk-in button below puts the token name and value into its URL.
                        AppHelper.checkCsrfToken(request, context, settings);
                        // Invoice ID, customer ID and CustomerIDA come from the stored row, not
                        // from the request. A posted CustomerID field therefore never changes
                        // which customer the rewrite is charged to.
                        int $invoiceId = $rs.getInt("ID");
                        int $customerid = $rs.getInt("CustomerID");
                        String $customerID_A = $rs.getString("CustomerIDA");
                        // savenameonly and revertinvoice are tested separately, so one request may
                        // carry both. The walk-in button sends only savenameonly. The main form
                        // always sends revertinvoice through its hidden field.
                        if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "savenameonly"))) {
                            // Contact values are cut by getLimitedParam to 50 for the name, 250
                            // for the address, 20 for the mobile and 40 for the email before they
                            // are passed on.
                            String $NewCustomerName = AppHelper.getLimitedParam(request, "NewCustomerName", 50);
                            String $NewCustomerAddress = AppHelper.getLimitedParam(request, "NewCustomerAddress", 250);
                            String $NewCustomerMobile = AppHelper.getLimitedParam(request, "NewCustomerMobile", 20);
                            String $NewCustomerEmail = AppHelper.getLimitedParam(request, "NewCustomerEmail", 40);
                            // Only walk-in invoices (CustomerID 0) have a separate contact record,
                            // keyed by CustomerIDA. For a registered customer the name-only
                            // request passes the CSRF check but changes nothing and sets no header
                            // message.
                            if ($customerid == 0) {
                                if (AppHelper.isBlank($NewCustomerName)) {
                                    throw new ConnectionException(AppHelper.translate(settings, "At least the name of the new") + " " + AppHelper.translate(settings, settings.getCustomerLabel()) + " " + AppHelper.translate(settings, "should be provided"));
                                }
                                if (!AppHelper.updateCustomer(request, $sbOut, settings, context, $customerID_A, $NewCustomerName, $NewCustomerAddress, $NewCustomerMobile, $NewCustomerEmail)) {
                                    throw new ConnectionException(AppHelper.translate(settings, "Could not update Walkin") + " " + AppHelper.translate(settings, settings.getCustomerLabel()) + " " + AppHelper.translate(settings, "information"));
                                }
                                // For a name-only save this header message is the only feedback.
                                // $reply stays empty unless revertinvoice also ran in the same
                                // request.
                                settings.setHeaderBuffer("Walkin " + settings.getCustomerLabel() + " Name and Info Saved");
                            }
                        }
                        if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "revertinvoice"))) {
                            $rs.getString("DateTime");
                            // $invoiceUserId keeps the original author's user ID for the
                            // re-inserted invoice row. $receiptUserId starts with the same value
                            // but is replaced below by the old receipt's user, or by the editing
                            // user when there was no receipt.
                            String $invoiceUserId = $rs.getString("UserID");
                            String $receiptUserId = $rs.getString("UserID");
                            String $productNames = "";
                            // OF_ID is written back either as a quoted literal or as SQL NULL, so
                            // a blank stored value becomes NULL on the new row rather than an
                            // empty string.
                            String $ofIdValue = $rs.getString("OF_ID");
                            String $OF_ID;
                            if (AppHelper.isNotBlank($ofIdValue)) {
                                $OF_ID = "'" + $ofIdValue + "'";
                            } else {
                                $OF_ID = "NULL";
                            }
                            String $transDate = $rs.getString("DateTime");
                            // Both values are ready-quoted SQL literals that join the date and
                            // time columns with a space, so date D and time T become 'D T'. The
                            // written timestamp is always kept as stored. The transaction
                            // timestamp may be replaced just below.
                            String $dateTimeF = "'" + $rs.getString("DateTime") + " " + $rs.getString("DateTime_") + "'";
                            String $dateTimeWrittenF = "'" + $rs.getString("DateTimeWritten") + " " + $rs.getString("DateTimeWritten_") + "'";
                            if (AppHelper.isNotNullObject(AppHelper.getRequestValue(request, "TransDate")) && AppHelper.isNotBlank(AppHelper.getRequestValue(request, "TransDate"))) {
                                String $transDateParam = "'" + AppHelper.getDateTimeParam(request, settings, "TransDate") + "'";
                                // The database computes the day difference from UTC_DATE and the
                                // bare date of the posted value. $transDate, used for journal
                                // dates, becomes a date without time, while $dateTimeF takes the
                                // full posted value. A Diff of 3 means three days back and is
                                // accepted with right 151. A Diff of -1 means tomorrow; it falls
                                // through and keeps the stored date without any error.
                                ResultSetWrapper $rsDate = context.query("select DATEDIFF(UTC_DATE()," + $transDateParam + ") as `Diff` , Date(" + $transDateParam + ") as `TransDate`");
                                if ($rsDate.getRowCount() < 1) {
                                    throw new ConnectionException("Date Difference  record not found");
                                }
                                $rsDate.next();
                                // a back-dated transaction date is only taken with the right permission
                                if ($rsDate.getInt("Diff") >= 0 && settings.isAccessAllowed(151)) {
                                    $dateTimeF = $transDateParam;
                                    $transDate = $rsDate.getString("TransDate");
                                }
                                $rsDate.refreshRows();
                            }
                            // When items are auto-supplied, Supplied is 1 and stock is deducted.
                            // Otherwise the posted Supplied decides both, and a value of 0 writes
                            // the item rows without touching stock levels or sending re-order
                            // alerts.
                            boolean $deductStock = true;
                            int $Supplied = 1;
                            if (settings.getInvoicedItemsAutoSupplied() == 0) {
                                $Supplied = AppHelper.getIntParamValue(request, "Supplied");
                                $deductStock = $Supplied == 1;
                            }
                            // With warehouse-manager approval switched on, new stock lines are
                            // written with WHApproved 0. The flag reaches only productsitems rows,
                            // never service lines.
                            int $whApproved = 1;
                            if (settings.getInvoicedItemsNeedWHMApproval() == 1) {
                                $whApproved = 0;
                            }
                            Object $cartObject = null;
                            double $CostOfGoodSold = 0.0;
                            // Tax rates and the inclusive flag start from the user's settings.
                            // Each is replaced only when the matching request value is non-blank.
                            float $vatRate = settings.vatRate;
                            float $cTaxRate = settings.ctaxRate;
                            int $vatInclusive = settings.vatInclusive;
                            if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "VatRate"))) {
                                $vatRate = AppHelper.getFloatParam(request, "VatRate");
                            }
                            if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "CTaxRate"))) {
                                $cTaxRate = AppHelper.getFloatParam(request, "CTaxRate");
                            }
                            if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "VatInclusive"))) {
                                $vatInclusive = AppHelper.getIntParamValue(request, "VatInclusive");
                            }
                            double $taxableTotal = 0.0;
                            double $itemsTotal = 0.0;
                            double $vatrateCost = 0.0;
                            double $otherChargesCost = 0.0;
                            double $pv_Discount = 0.0;
                            // The invoice-level discount is read only when customers may get
                            // discounts and the user has right 42. Otherwise it stays 0, whatever
                            // was posted. The same pair of conditions gates the per-item discounts
                            // further down.
                            if (settings.getCustomersCanGetDiscount() == 1 && settings.isAccessAllowed(42)) {
                                $pv_Discount = AppHelper.getDoubleParam(request, "Discount");
                            }
                            // Total, Vat and CTax are read from the request but replaced further
                            // down by the server's own computation. Of these amounts, only WHTax
                            // is used exactly as posted.
                            double $Total = AppHelper.getDoubleParam(request, "Total");
                            double $WHTax = AppHelper.getDoubleParam(request, "WHTax");
                            double $Vat = AppHelper.getDoubleParam(request, "Vat");
                            double $CTax = AppHelper.getDoubleParam(request, "CTax");
                            double $pv_Paid = AppHelper.getDoubleParam(request, "Paid");
                            double $amountCASH = AppHelper.getDoubleParam(request, "PaidCASH");
                            double $amountBank = AppHelper.getDoubleParam(request, "PaidBANK");
                            int $poption = AppHelper.getIntParamOrZero(request, "Poption");
                            // In split mode (Poption 2), the cash and bank parts must add up to
                            // Paid exactly, compared as doubles. Paid 100 with 60 cash and 40 bank
                            // passes; 60 and 30 is refused. Other modes ignore PaidCASH and
                            // PaidBANK here.
                            if ($poption == 2 && $amountCASH + $amountBank != $pv_Paid) {
                                throw new ConnectionException(AppHelper.translate(settings, "Amount paid to BANK/POS and CASH exceeds the total amount entered as paid"));
                            }
                            String $refno = AppHelper.getLimitedParam(request, "RefNo", 35);
                            int $bankAccId = AppHelper.getIntParamOrZero(request, "BankAccID");
                            // Bank mode (1) and split mode (2) with a positive Paid need both a
                            // reference number of up to 35 characters and a bank account ID. A
                            // zero Paid skips both checks whatever the mode.
                            if ($pv_Paid > 0.0 && ($poption == 1 || $poption == 2) && AppHelper.isBlank($refno)) {
                                throw new ConnectionException("" + AppHelper.translate(settings, "Payment Mode: BANK specified, but no Bank Transaction Refrence Number Provided"));
                            }
                            if ($pv_Paid > 0.0 && ($poption == 1 || $poption == 2) && $bankAccId == 0) {
                                throw new ConnectionException("" + AppHelper.translate(settings, "Payment Mode: BANK specified, but no Bank Account was specified"));
                            }
                            AppHelper.getAttrString(request, "Items");
                            // ItemsData is the newline-separated text that the page script's
                            // Validate function builds from the cart table.
                            String $cartData = AppHelper.trimString(AppHelper.getRequestParam(request, "ItemsData"));
                            int $currencyid = $rs.getInt("Currency");
                            // ToGCRate turns invoice-currency amounts into global currency for the
                            // rest of the branch. It is taken from the stored invoice, so an edit
                            // keeps the invoice's original currency and rate.
                            float $ToGCRate = $rs.getFloatValue("ToGCRate");//to global currency rate
                            int $receiptId = $rs.getInt("ReceiptID");
                            // The old receipt's user is looked up so the re-created receipts keep
                            // that author. With no receipt (ReceiptID 0), the editing user becomes
                            // the receipt author.
                            if ($receiptId > 0) {
                                ResultSetWrapper $rsReceipt = context.query(" select `UserID` from `receipts`   where  `ID`='" + $receiptId + "'");
                                if ($rsReceipt.next()) {
                                    $receiptUserId = $rsReceipt.getString("UserID");
                                }
                                $rsReceipt.refreshRows();
                            } else {
                                $receiptUserId = settings.getUserId() + "";
                            }
                            // The two loyalty flags come from toggle checkboxes. Only the value 1
                            // triggers redeeming or earning at the end of this branch.
                            int $PointValueUsed = AppHelper.getIntParamOrZero(request, "PointValueUsed");
                            int $PointValueEarn = AppHelper.getIntParamOrZero(request, "PointValueEarn");
                            if (AppHelper.isEmptyObject($customerid)) {
                                throw new ConnectionException("No " + settings.getCustomerLabel() + " Selected ");
                            }
                            // A blank due date becomes SQL NULL; any other value becomes a quoted
                            // date literal in the INSERT.
                            String $DPaymentDue = AppHelper.getDateParam(request, settings, "DPaymentDue");
                            String $DPaymentDueSql;
                            if (AppHelper.isNotBlank($DPaymentDue)) {
                                $DPaymentDueSql = "'" + $DPaymentDue + "'";
                            } else {
                                $DPaymentDueSql = "NULL";
                            }
                            // An "Edited on" stamp with the local time and the editing user's ID
                            // is appended to the stored notes before truncateNotes runs, so every
                            // edit adds one more stamp.
                            String $notes = AppHelper.truncateNotes($rs.getString("Notes") + " " + AppHelper.translatePlain(settings, "Edited on") + ":"
                                    + AppHelper.formatNowInZone(settings.timeZoneOffset) + " " + AppHelper.translatePlain(settings, "by USER") + ":" + settings.getUserId(), 3);
                            String $CategoryID = AppHelper.cleanValue(AppHelper.getRequestParam(request, "CategoryID"));
                            String $SubCategoryID = AppHelper.cleanValue(AppHelper.getRequestParam(request, "SubCategoryID"));
                            // If either category is blank, both are replaced by the fixed pair 23
                            // and 39, so a half-filled pair is never stored.
                            if (AppHelper.isBlank($CategoryID) || AppHelper.isBlank($SubCategoryID)) {
                                $CategoryID = "23";
                                $SubCategoryID = "39";
                            }
                            // each cart item is sent as 8 lines: type, id, qty, price, taxable, unit price, discount, note
                            String[] $arrayExplData = AppHelper.splitBy("\n", $cartData);
                            int $dataCount = AppHelper.arrayLength($arrayExplData);
                            int $rowno = 0;
                            int $fieldsPerItem = 8;
                            String[] $ItemType = new String[$dataCount / $fieldsPerItem];
                            int[] $ItemProductID = new int[$dataCount / $fieldsPerItem];
                            double[] $ItemQuantity = new double[$dataCount / $fieldsPerItem];
                            double[] $ItemsellingPrice = new double[$dataCount / $fieldsPerItem];
                            double[] $ItemUnitPriceA = new double[$dataCount / $fieldsPerItem];
                            double[] $ItemDiscounts = new double[$dataCount / $fieldsPerItem];
                            String[] $ItemNotes = new String[$dataCount / $fieldsPerItem];
                            String[] $ItemTaxableF = new String[$dataCount / $fieldsPerItem];
                            int $index = -1;
                            for (int $i = 0; $i < $dataCount; $i += $fieldsPerItem) {
                                $index++;
                                $ItemType[$index] = AppHelper.cleanValue($arrayExplData[$i]);
                                $ItemProductID[$index] = AppHelper.parseIntSafe(AppHelper.cleanValue($arrayExplData[$i + 1]));
                                $ItemQuantity[$index] = AppHelper.parseDouble(AppHelper.cleanValue($arrayExplData[$i + 2]));
                                $ItemsellingPrice[$index] = AppHelper.parseDouble(AppHelper.cleanValue($arrayExplData[$i + 3]));
                                $ItemTaxableF[$index] = AppHelper.cleanValue($arrayExplData[$i + 4]);
                                $ItemUnitPriceA[$index] = AppHelper.parseDouble(AppHelper.cleanValue($arrayExplData[$i + 5]));
                                $ItemDiscounts[$index] = AppHelper.parseDouble(AppHelper.cleanValue($arrayExplData[$i + 6]));
                                $ItemNotes[$index] = AppHelper.cleanValue($arrayExplData[$i + 7]);
                                // Validate appends "_" after every note, and it is stripped here.
                                // A note longer than 249 characters is then cut to its first 249.
                                $ItemNotes[$index] = AppHelper.trimTrailingChar($ItemNotes[$index], '_');
                                if ($ItemNotes[$index].length() > 249) {
                                    $ItemNotes[$index] = AppHelper.substringRange($ItemNotes[$index], 0, 249);
                                }
                                // the page shows a stock item's price read-only to a user without the price-edit right: where no customer rate, price level or wholesale break reprices it, its stored price (a new item's list price) stands
                                if (AppHelper.equalsSafe($ItemType[$index], "1") && stockPriceFixed(settings)) {
                                    // storedOrListPrice receives the productsitems table, its
                                    // InvoiceID column, this invoice, the stock ID and the rate.
                                    // Its result replaces the posted unit price. The selling price
                                    // is then rebuilt as that price minus the posted line
                                    // discount, when discounts are allowed: 120 with a discount of
                                    // 20 gives 100.
                                    $ItemUnitPriceA[$index] = storedOrListPrice(context, "productsitems", "InvoiceID", $invoiceId, $ItemProductID[$index], $ToGCRate);
                                    $ItemsellingPrice[$index] = $ItemUnitPriceA[$index] - (settings.getCustomersCanGetDiscount() == 1 && settings.isAccessAllowed(42) ? $ItemDiscounts[$index] : 0);
                                }
                                // Totals use quantity times the line's selling price, so line
                                // discounts are already taken off. Taxable lines also add to
                                // $taxableTotal. For example, 2 units at 95 add 190 to both totals
                                // when Taxable is "1".
                                $itemsTotal += $ItemQuantity[$index] * $ItemsellingPrice[$index];
                                if (AppHelper.equalsSafe($ItemTaxableF[$index], "1")) {
                                    $taxableTotal += $ItemQuantity[$index] * $ItemsellingPrice[$index];
                                }
                                // The quantity check comes after this line's totals. Any zero or
                                // negative quantity aborts the edit before anything is written.
                                if ($ItemQuantity[$index] <= 0.0) {
                                    throw new ConnectionException("" + AppHelper.translate(settings, "Quantity not provided for one of the items"));
                                }
                            }
                            int $itemCount = $ItemProductID.length;
                            // Without the discount setting and right 42, every per-item discount
                            // is set to 0. This happens before the check below decides whether
                            // line discounts override the invoice discount.
                            if (settings.getCustomersCanGetDiscount() != 1 || !settings.isAccessAllowed(42)) {
                                for (int $i = 0; $i < $itemCount; $i++) {
                                    $ItemDiscounts[$i] = 0.0;
                                }
                            }
                            boolean $hasItemDiscount = false;
                            for (int $i = 0; $i < $itemCount; $i++) {
                                if ($ItemDiscounts[$i] > 0.0) {
                                    $hasItemDiscount = true;
                                    break;
                                }
                            }
                            // item discounts replace the invoice discount
                            if ($hasItemDiscount) {
                                $pv_Discount = 0.0;
                            }
                            // Items of 1000 with a 50 invoice discount, all taxable, give a net of
                            // 950 and a taxable net of 950. If only 40 of the items were taxable,
                            // the taxable net would be -10; it is floored to 0, so no tax is
                            // charged.
                            double $netTotal = $itemsTotal - $pv_Discount;
                            double $taxableNet = $taxableTotal - $pv_Discount;
                            if ($taxableNet < 0.0) {
                                $taxableNet = 0.0;
                            }
                            // Each tax is rounded to two decimals. 7.5% of 950 is 71.25 exactly.
                            // 7.5% of 333.33 is about 24.99975, which rounds to 25.00.
                            double $vatAmount = Math.round($vatRate / 100.0F * $taxableNet * 100.0) / 100.0;
                            double $ctaxAmount = Math.round($cTaxRate / 100.0F * $taxableNet * 100.0) / 100.0;
                            double $otherChargesRate = 0.0;
                            double $otherChargesVat = 0.0;
                            double $grandTotal;
                            double $subTotal;
                            // In inclusive mode the customer pays the net and the taxes are taken
                            // out of it. In exclusive mode the taxes are added on top. With a net
                            // of 950 and VAT of 71.25, inclusive mode gives a grand total of 950
                            // and a sub-total of 878.75; exclusive mode gives a grand total of
                            // 1021.25 and a sub-total of 950.
                            if ($vatInclusive == 1) {
                                $grandTotal = $netTotal;
                                $subTotal = $netTotal - $vatAmount - $ctaxAmount;
                            } else {
                                $grandTotal = $netTotal + $vatAmount + $ctaxAmount;
                                $subTotal = $netTotal;
                            }
                            // The posted Total, Vat and CTax are replaced by the server values
                            // whenever they differ. From here on only the server figures are
                            // written or posted.
                            if ($subTotal != $Total) {
                                $Total = $subTotal;
                            }
                            if ($vatAmount != $Vat) {
                                $Vat = $vatAmount;
                            }
                            if ($ctaxAmount != $CTax) {
                                $CTax = $ctaxAmount;
                            }
                            // spread the invoice discount over the items
                            if (!$hasItemDiscount && $pv_Discount > 0.0) {
                                // With VatInclusive 0 or 1, the denominator equals the item total
                                // before discount, so the ratio is the discount divided by the
                                // items total. Inclusive: 878.75 + 71.25 + 50 = 1000. Exclusive:
                                // 950 + 50 = 1000. A discount of 50 gives 0.05, and a line with
                                // unit price 200 records an item discount of 10, rounded to
                                // autoPriceDPlaces.
                                double $discountRatio = $pv_Discount / ($Total + $vatInclusive * $Vat + $vatInclusive * $CTax + $pv_Discount);
                                for (int $i = 0; $i < $itemCount; $i++) {
                                    $ItemDiscounts[$i] = AppHelper.roundTo($discountRatio * $ItemUnitPriceA[$i], settings.autoPriceDPlaces);
                                }
                            }
                            // A walk-in invoice that had a receipt must be paid at least the new
                            // grand total. A grand total of 1021.25 with Paid 1000 is refused, and
                            // the message shows both figures. Registered customers, and invoices
                            // without a receipt, may stay part-paid.
                            if ($customerid == 0 && $pv_Paid < $grandTotal && $receiptId > 0) {
                                throw new ConnectionException("" + AppHelper.translate(settings, "Walk In") + " " + AppHelper.translate(settings, settings.getCustomerLabel()) + " "
                                        + AppHelper.translate(settings, "should pay completely the exact specified amount") + ": "
                                        + $grandTotal + "   " + AppHelper.translate(settings, "not") + ": " + $pv_Paid);
                            }
                            // The customer row is read even for the walk-in ID 0. A missing row
                            // stops the edit before the transaction opens.
                            ResultSetWrapper $rsCustomer = context.query(" select `ID`,`CurrentBal`,`CreditLimit`,`LTID`,`LTType` from `customers`  where  `ID`='" + $customerid + "'");
                            if (!$rsCustomer.next()) {
                                throw new ConnectionException(AppHelper.translate(settings, settings.getCustomerLabel()) + " " + AppHelper.translate(settings, "Account not found for") + " ID:" + $customerid);
                            }
                            double $currentBal = $rsCustomer.getDoubleValue("CurrentBal");
                            double $creditLimit = $rsCustomer.getDoubleValue("CreditLimit");
                            // The old invoice's effect is backed out of the balance: the old Paid
                            // is subtracted and the old Total and Vat are added back. For example,
                            // a balance of -500 with old Paid 200, Total 900 and Vat 67.5 gives
                            // 267.5.
                            double $balanceBefore = $currentBal - $rs.getDouble("Paid") + $rs.getDouble("Total") + $rs.getDouble("Vat");
                            // Balances fall as invoices are posted (see the CurrentBal update
                            // below), so the limit works as a floor. With a limit of -1000, Paid
                            // 0, a sub-total of 1500 at rate 1 and 267.5 before, the result is
                            // -1232.5. That is below the limit, so the edit is refused. Walk-ins
                            // (ID 0) are never checked.
                            if (settings.getSettingInt("EnforceCreditLimitation") == 1 && $customerid != 0 && ($pv_Paid - $subTotal) * $ToGCRate + $balanceBefore < $creditLimit) {
                                throw new ConnectionException(AppHelper.translate(settings, "This transaction will exceed the") + " "
                                        + AppHelper.translate(settings, settings.getCustomerLabel()) + " " + AppHelper.translate(settings, "credit limit of") + ": "
                                        + settings.getCurrencyHtmlEntity() + AppHelper.formatNumber($creditLimit, 2) + "  " + AppHelper.translate(settings, "so cannot be proccessed"));
                            }
                            // The submission is logged with the invoice and customer IDs before
                            // beginTransaction is called.
                            AppHelper.logActivity(request, settings, context, "Submitted an edit on " + settings.getInvoiceLabel() + " ID:" + $invoiceId + " for CustomerID:" + $customerid);
                            // Everything from the revert dispatches to the loyalty postings runs
                            // after this call and is committed once, by commitTransaction and
                            // commitSafely near the end. An exception in between jumps to the
                            // catch blocks and never reaches those commit calls.
                            context.beginTransaction();
                            // cancel the old invoice and its receipts before writing the edited one
                            AppHelper.logDebug(settings, "calling for deletion of entire invoice");
                            // The nested revert is configured through attributes on the shared
                            // request: ign_pre_called_amodule, TransactionCommit false and
                            // nosavedeleted. The handler reports back through TransactionSuccess,
                            // which must be true for the edit to continue.
                            request.setAttribute("ign_pre_called_amodule", true);
                            request.setAttribute("TransactionCommit", false);
                            request.setAttribute("nosavedeleted", "true");
                            // The revert handler writes into a fresh CapturingResponse instead of
                            // the live response. Its result reaches this method only through
                            // request attributes and the settings footer buffer, which is quoted
                            // in the failure message.
                            dispatchQuietly(request, new CapturingResponse(), context, settings, "/Cust_TransRevert3.jsp", TransactionRevertServlet2.class);
                            if (!AppHelper.isTrue(request.getAttribute("TransactionSuccess"))) {
                                throw new ConnectionException(AppHelper.translate(settings, "Transfered execution") + " " + AppHelper.translate(settings, "for") + " "
                                        + AppHelper.translate(settings, settings.getInvoiceLabel()) + " " + AppHelper.translate(settings, "cancelation failed") + " -- "
                                        + settings.getFooterBuffer());
                            }
                            // Receipts are cancelled only when the old invoice recorded a positive
                            // Paid. A second receipt, from a split payment, is cancelled only when
                            // ReceiptID2 is set. ID_ is set again before each receipt dispatch
                            // because all the attributes stay on the same request.
                            if ($rs.getDouble("Paid") > 0.0) {
                                AppHelper.logDebug(settings, "calling for deletion of entire receipt");
                                request.setAttribute("ign_pre_called_amodule", true);
                                request.setAttribute("CheckEditableLImit", false);
                                request.setAttribute("TransactionCommit", false);
                                request.setAttribute("ID_", $rs.getString("ReceiptID"));
                                request.setAttribute("revertreceipt", "true");
                                request.setAttribute("nosavedeleted", "true");
                                dispatchQuietly(request, new CapturingResponse(), context, settings, "/Cust_TransRevert4.jsp", CustomerReceiptRevertServlet.class);
                                if (!AppHelper.isTrue(request.getAttribute("TransactionSuccess"))) {
                                    throw new ConnectionException(AppHelper.translate(settings, "Transfered execution") + " " + AppHelper.translate(settings, "for")
                                            + " " + AppHelper.translate(settings, "receipt") + " " + AppHelper.translate(settings, "cancelation failed")
                                            + " -- " + settings.getFooterBuffer());
                                }
                                if ($rs.getInt("ReceiptID2") > 0) {
                                    AppHelper.logDebug(settings, "calling for deletion of entire second receipt");
                                    request.setAttribute("ign_pre_called_amodule", true);
                                    request.setAttribute("CheckEditableLImit", false);
                                    request.setAttribute("TransactionCommit", false);
                                    request.setAttribute("ID_", $rs.getString("ReceiptID2"));
                                    request.setAttribute("revertreceipt", "true");
                                    request.setAttribute("nosavedeleted", "true");
                                    dispatchQuietly(request, new CapturingResponse(), context, settings, "/Cust_TransRevert4.jsp", CustomerReceiptRevertServlet.class);
                                    if (!AppHelper.isTrue(request.getAttribute("TransactionSuccess"))) {
                                        throw new ConnectionException(AppHelper.translate(settings, "Transfered execution") + " "
                                                + AppHelper.translate(settings, "for") + " " + AppHelper.translate(settings, "second") + " "
                                                + AppHelper.translate(settings, "receipt") + " " + AppHelper.translate(settings, "cancelation failed")
                                                + " -- " + settings.getFooterBuffer());
                                    }
                                }
                            }
                            // The customer is queried again after the reverts. CurrentBal,
                            // PointBal and CommisionCount used below therefore come from the row
                            // as it stands after the cancellations, not from the earlier read used
                            // for the credit check. ContactName is the company name when one is
                            // set, otherwise the title and first name.
                            ResultSetWrapper $rsCustomer2 = context.query(" select `ID`,`CurrentBal`,`PointBal`,`ReferredBy`,`CommisionCount`,`CreditLimit`,`LTID`,`LTType`,IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName`  from `customers`  where  `ID`='"
                                    + $customerid + "'");
                            if (!$rsCustomer2.next()) {
                                throw new ConnectionException(AppHelper.translate(settings, settings.getCustomerLabel()) + " " + AppHelper.translate(settings, "Account") + " "
                                        + AppHelper.translate(settings, "not found") + " " + AppHelper.translate(settings, "for") + " ID:" + $customerid);
                            }
                            String $contactName = $rsCustomer2.getString("ContactName");
                            int $LTID = $rsCustomer2.getInt("LTID");
                            int $LTType = $rsCustomer2.getInt("LTType");
                            double $pointBal = $rsCustomer2.getDoubleValue("PointBal");
                            int $commisionCount = $rsCustomer2.getInt("CommisionCount");
                            int $referredBy = $rsCustomer2.getInt("ReferredBy");
                            double $customerBal = $rsCustomer2.getDoubleValue("CurrentBal");
                            $rsCustomer2.getDoubleValue("CreditLimit");
                            // Global-currency amounts are used for balances and journals. With
                            // Total 878.75, Vat 71.25, CTax 0 and rate 2, $amountGC is 1900 and
                            // $vatGC is 142.5. WHTax is converted the same way and is netted out
                            // of the balance change.
                            double $amountGC = ($Total + $Vat + $CTax) * $ToGCRate;
                            double $totalGC = $Total * $ToGCRate;
                            double $vatGC = $Vat * $ToGCRate;
                            double $ctaxGC = $CTax * $ToGCRate;
                            double $whTaxGC = $WHTax * $ToGCRate;
                            // The invoice is inserted again under its original ID with the
                            // recomputed figures. DateTime and DateTime_ both receive $dateTimeF,
                            // the written timestamps are kept, and LTID and LTType take the
                            // customer's previous values. CurrentBal stores the balance after this
                            // invoice: a balance of 300 with $amountGC 1900 and $whTaxGC 100
                            // stores 300 - 1800 = -1500.
                            context.executeUpdate("INSERT INTO `invoice` (`ID` ,`OF_ID`,`DateTime` ,`DateTime_`,`Supplied`,`CustomerID` ,`CustomerIDA` ,`Currency`,`Total`,`Vat`,`CTax`,`WHTax` ,`Discount`,`Paid`,`CurrentBal` ,`UserID`,`LocationID`,`VatInclusive`,`VatRate`,`CTaxRate`,`ToGCRate`,`CategoryID`,`SubCategoryID`,`Notes`,`LTID`,`LTType`,`DateTimeWritten`,`DateTimeWritten_`,`DPaymentDue`,`DateLastEdited`)VALUES ("
                                    + $invoiceId + " ," + $OF_ID + ", " + $dateTimeF + " ," + $dateTimeF + " ,'" + $Supplied + "', '" + $customerid + "','"
                                    + $customerID_A + "', '" + $currencyid + "','" + $Total + "', '" + $Vat + "','" + $CTax + "', '" + $WHTax
                                    + "','" + $pv_Discount + "','" + $pv_Paid + "','" + ($customerBal - ($amountGC - $whTaxGC)) + "', '" + $invoiceUserId + "', '"
                                    + settings.getLocationId() + "'," + $vatInclusive + "," + $vatRate + "," + $cTaxRate + "," + $ToGCRate + "," + $CategoryID + "," + $SubCategoryID
                                    + ",'" + $notes + "'," + $LTID + "," + $LTType + "," + $dateTimeWrittenF + "," + $dateTimeWrittenF + "," + $DPaymentDueSql
                                    + ",UTC_TIMESTAMP())");
                            int $ltType = 1;
                            // The customer's balance drops by the same amount used for the
                            // invoice's CurrentBal. The customer's last-transaction fields then
                            // point to this invoice with type 1, the same value later passed as
                            // refType to the receipts.
                            context.executeUpdate("update `customers` set `CurrentBal`=`CurrentBal` - '" + ($amountGC - $whTaxGC) + "',`LTID`='"
                                    + $invoiceId + "',`LTType`='" + $ltType + "'   where  `ID`='" + $customerid + "'");
                            // The stored DateTime and DateTime_ are read back and joined with a
                            // space. The result is used for usage batches, receipt timestamps and
                            // the reply.
                            ResultSetWrapper $rsInvoice = context.query(" select `DateTime`,`DateTime_` from `invoice`  where  `ID`='" + $invoiceId + "'");
                            $rsInvoice.next();
                            String $invoiceDateTime = $rsInvoice.getString("DateTime") + " " + $rsInvoice.getString("DateTime_");
                            // One counter per usage kind is handed to the stock-consumption
                            // helpers and read for each journal posting. It is reset to 0.0 after
                            // every posting, so each journal gets only the value left by its own
                            // material row. Usage batch IDs start at 0 and are created when first
                            // needed.
                            DoubleCounter $materialCounter = new DoubleCounter();
                            int $materialUsageId = 0;
                            DoubleCounter $productCounter = new DoubleCounter();
                            int $productUsageId = 0;
                            boolean $hasServices = false;
                            int $lineCount = $ItemProductID.length;
                            // Type "0" lines are services and type "1" lines are stock items. A
                            // line with any other type string matches neither branch, so no item
                            // row or stock movement is written for it.
                            for (int $k = 0; $k < $lineCount; $k++) {
                                if (AppHelper.equalsSafe($ItemType[$k], "0")) {
                                    // service item
                                    ResultSetWrapper $rsItem = context.query("select `ID`,`Price`,`Name` from `services` where `ID`=" + $ItemProductID[$k]);
                                    if (!$rsItem.next()) {
                                        throw new ConnectionException("The Specified Service Record Not Found");
                                    }
                                    String $itemName = AppHelper.cleanValue($rsItem.getString("Name")) + " ";
                                    // Each item row takes its ID from seq_next_val for its table.
                                    // UnitPrice stores the selling price after the line discount,
                                    // UnitPriceA the unit price before it, and ItemDiscount the
                                    // line discount, which may have been spread from the invoice
                                    // discount above.
                                    context.executeUpdate("INSERT INTO `servicesitems` (`ID`,`InvoiceID` ,`ServiceID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable` )VALUES (seq_next_val('servicesitems'),'"
                                            + $invoiceId + "', '" + $ItemProductID[$k] + "', '" + $ItemNotes[$k] + "', '" + $ItemQuantity[$k] + "', '"
                                            + $ItemsellingPrice[$k] + "', '" + $ItemUnitPriceA[$k] + "','" + $ItemDiscounts[$k] + "','" + $ItemTaxableF[$k] + "')");
                                    // Item names are collected for the receipt text only when the
                                    // invoice has at most 5 lines. The first entry is preceded by
                                    // a space and later ones by commas, as in " Wash note1,Dry
                                    // note2". With 6 or more lines the text stays empty.
                                    if ($lineCount < 6) {
                                        $productNames = $productNames + (AppHelper.isNotBlank($productNames) ? "," : " ") + $itemName + $ItemNotes[$k];
                                    }
                                    $hasServices = true;
                                    // Raw material is consumed for a service only when raw
                                    // materials are in use and the rendered-service usage setting
                                    // is on. A service with no servicerequirements row consumes
                                    // nothing.
                                    if (settings.getUseRawMaterials() == 1 && settings.getSettingInt("MaterialUsageRenderedService") == 1) {
                                        ResultSetWrapper $rsReq = context.query("select * from `servicerequirements` where `ServiceID`=" + $ItemProductID[$k]);
                                        if ($rsReq.next()) {
                                            double $baseFactor = 1.0;
                                            // The usage factor scales the recipe from its base
                                            // quantity. 3 units of a service with BaseQty 2 give
                                            // 1.5, so a material listed at 0.5 consumes 0.75. RIDs
                                            // and RQtys are parallel comma lists, paired by
                                            // position into the map keyed by material ID.
                                            double $usageFactor = $ItemQuantity[$k] / $rsReq.getInt("BaseQty");
                                            String $reqIds = $rsReq.getString("RIDs");
                                            String $reqQtys = $rsReq.getString("RQtys");
                                            String[] $reqIdArr = AppHelper.splitBy(",", $reqIds);
                                            String[] $reqQtyArr = AppHelper.splitBy(",", $reqQtys);
                                            Map<String, String> $reqQtyMap = new HashMap<>();
                                            for (int $j = 0; $j < $reqIdArr.length; $j++) {
                                                $reqQtyMap.put($reqIdArr[$j], $reqQtyArr[$j]);
                                            }
                                            // The usage batch is created once, by the first
                                            // service line that has requirements, and later
                                            // services on the invoice add to the same batch. It is
                                            // labelled with the invoice label and ID and dated at
                                            // the invoice's stored time.
                                            if ($materialUsageId == 0) {
                                                $materialUsageId = AppHelper.insertRawMaterialBatch(context, settings, $invoiceId, settings.getInvoiceLabel() + "-" + $invoiceId + "", $invoiceDateTime, "");
                                            }
                                            ResultSetWrapper $rsMaterial = context.query("select * from `rawmaterials` where `ID` in (" + $reqIds + ")");
                                            while ($rsMaterial.next()) {
                                                double $usedQty = $usageFactor * AppHelper.parseDouble($reqQtyMap.get($rsMaterial.getString("ID")));
                                                // Each material row is consumed against the batch.
                                                // The counter's value is then posted as a type-18
                                                // journal on the date part of $transDate, with the
                                                // usage ID and the invoice reference in the
                                                // description.
                                                int $usageItemId = AppHelper.consumeRawMaterialStock(context, settings, $materialCounter, $materialUsageId, "", $rsMaterial.getString("ID"), $usedQty,
                                                        AppHelper.cleanValue($rsMaterial.getString("Name") + " for " + $itemName + $ItemNotes[$k]));
                                                AccountingReport.postJournal(request, context, settings, $usageItemId, 18, $materialCounter.getValue(), AppHelper.datePart($transDate),
                                                        AppHelper.translatePlain(settings, settings.getRawMaterialLabel()) + " " + AppHelper.translatePlain(settings, "Usage")
                                                                + " with ID:" + $usageItemId + " ref no:" + settings.getInvoiceLabel() + "-" + $invoiceId);
                                                $materialCounter.setValue(0.0);
                                            }
                                        }
                                    }
                                    // Same flow as the raw-material block, but the recipe lists
                                    // product IDs (PIDs and PQtys). Their stock is reduced through
                                    // deductStock into a separate stock-used batch and posted as
                                    // type 35.
                                    if (settings.getUseProductAsMaterial() == 1 && settings.getSettingInt("ProductUsageRenderedService") == 1) {
                                        ResultSetWrapper $rsReq = context.query("select * from `servicerequirementsprod` where `ServiceID`=" + $ItemProductID[$k]);
                                        if ($rsReq.next()) {
                                            double $baseFactor = 1.0;
                                            double $usageFactor = $ItemQuantity[$k] / $rsReq.getInt("BaseQty");
                                            String $reqIds = $rsReq.getString("PIDs");
                                            String $reqQtys = $rsReq.getString("PQtys");
                                            String[] $reqIdArr = AppHelper.splitBy(",", $reqIds);
                                            String[] $reqQtyArr = AppHelper.splitBy(",", $reqQtys);
                                            Map<String, String> $reqQtyMap = new HashMap<>();
                                            for (int $j = 0; $j < $reqIdArr.length; $j++) {
                                                $reqQtyMap.put($reqIdArr[$j], $reqQtyArr[$j]);
                                            }
                                            if ($productUsageId == 0) {
                                                $productUsageId = AppHelper.insertStockUsedBatch(context, settings, $invoiceId, settings.getInvoiceLabel() + "-" + $invoiceId + "", $invoiceDateTime, "");
                                            }
                                            ResultSetWrapper $rsMaterial = context.query("select * from `products` where `ID` in (" + $reqIds + ")");
                                            while ($rsMaterial.next()) {
                                                double $usedQty = $usageFactor * AppHelper.parseDouble($reqQtyMap.get($rsMaterial.getString("ID")));
                                                int $usageItemId = AppHelper.deductStock(context, settings, $productCounter, $productUsageId, "", $rsMaterial.getString("ID"), $usedQty,
                                                        AppHelper.cleanValue($rsMaterial.getString("Name") + " for " + $itemName + $ItemNotes[$k]));
                                                AccountingReport.postJournal(request, context, settings, $usageItemId, 35, $productCounter.getValue(), AppHelper.datePart($transDate),
                                                        AppHelper.translatePlain(settings, settings.getProductLabel()) + " " + AppHelper.translatePlain(settings, "Usage")
                                                                + " with ID:" + $usageItemId + " ref no:" + settings.getInvoiceLabel() + "-" + $invoiceId);
                                                $productCounter.setValue(0.0);
                                            }
                                        }
                                    }
                                } else if (AppHelper.equalsSafe($ItemType[$k], "1")) {
                                    // stock item
                                    Map<String, String> $stockFilter = new HashMap<>();
                                    // The stock row is looked up by stock ID at this office
                                    // location and, when users are attached to warehouses, only
                                    // among warehouses the user is allowed. A stock item outside
                                    // these filters stops the edit.
                                    if (settings.getSettingInt("UsersAttachedToWareHouse") == 1) {
                                        $stockFilter.put("AllowedUserID", settings.getUserId() + "");
                                    }
                                    $stockFilter.put("LocationID", settings.getLocationId() + "");
                                    $stockFilter.put("StockID", $ItemProductID[$k] + "");
                                    ResultSetWrapper $rsItem = context.query("SELECT " + SqlQueries.stockQuery($stockFilter));
                                    if (!$rsItem.next()) {
                                        throw new ConnectionException(AppHelper.translate(settings, "the specified") + " "
                                                + AppHelper.translate(settings, "stock record") + " " + AppHelper.translate(settings, "not found"));
                                    }
                                    // Stock is checked and reduced only when the items are
                                    // supplied. The check subtracts the rounded quantity from the
                                    // units read before the update: 4 in stock against a quantity
                                    // of 5 throws, and the message gives the product, the
                                    // warehouse and both figures.
                                    if ($deductStock) {
                                        if ($rsItem.getDoubleValue("UnitsInStock") - AppHelper.roundQty($ItemQuantity[$k]) < 0.0) {
                                            throw new ConnectionException(AppHelper.translate(settings, "Stock") + " ID: " + $rsItem.getInt("ID") + " "
                                                    + AppHelper.translate(settings, settings.getProductLabel()) + ": " + $rsItem.getString("Product") + " "
                                                    + AppHelper.translate(settings, "in") + " " + AppHelper.translate(settings, settings.getWareHouseLabel()) + ": "
                                                    + $rsItem.getString("WareHouse") + " "
                                                    + AppHelper.translate(settings, "does not have up to the specified Quantity")
                                                    + ":" + $ItemQuantity[$k] + ". " + AppHelper.translate(settings, "It has") + ": "
                                                    + $rsItem.getString("UnitsInStock") + " " + AppHelper.translate(settings, "Units"));
                                        }
                                        context.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + $ItemQuantity[$k] + " " + ",`DateOfChange`=date("
                                                + $dateTimeWrittenF + ")" + " WHERE `ID` =" + $ItemProductID[$k] + " ");
                                        // The remaining figure comes from the read taken before
                                        // the update. With 10 in stock, 3 sold and a re-order
                                        // level of 8, 7 remain, which is below 8, so notification
                                        // 41 is sent. A remainder equal to the level sends
                                        // nothing.
                                        double $remaining = $rsItem.getDoubleValue("UnitsInStock") - AppHelper.roundQty($ItemQuantity[$k]);
                                        if ($remaining < $rsItem.getInt("ReOderLevel")) {
                                            AppHelper.sendNotification(settings, context, 41,
                                                    "Units in stock:" + $remaining + " of Stock-ID:" + $rsItem.getInt("ID")
                                                            + " " + settings.getProductLabel() + ": " + $rsItem.getString("Product") + " in "
                                                            + settings.getWareHouseLabel() + ": " + $rsItem.getString("WareHouse")
                                                            + "  is now below re-order level:" + $rsItem.getInt("ReOderLevel"));
                                        }
                                    }
                                    // Cost is converted with the stock row's own rate into global
                                    // currency for cost of goods sold, then back into invoice
                                    // currency for the line. A cost of 20 at stock rate 1, on an
                                    // invoice at rate 0.5, gives 20 in global currency and a line
                                    // cost of 40.
                                    double $unitCostGC = $rsItem.getDoubleValue("UnitCostPrice") * $rsItem.getDoubleValue("ToGCRate");
                                    $CostOfGoodSold += $unitCostGC * $ItemQuantity[$k];
                                    double $unitCost = $unitCostGC / $ToGCRate;
                                    String $itemName = AppHelper.cleanValue($rsItem.getString("Product")) + " ";
                                    context.executeUpdate("INSERT INTO `productsitems` (`ID`,`WHApproved` ,`InvoiceID` ,`StockID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitCostPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable` )VALUES (seq_next_val('productsitems'),'"
                                            + $whApproved + "','" + $invoiceId + "', '" + $ItemProductID[$k] + "', '" + $ItemNotes[$k] + "', '"
                                            + $ItemQuantity[$k] + "', '" + $ItemsellingPrice[$k] + "','" + $unitCost + "', '" + $ItemUnitPriceA[$k] + "','"
                                            + $ItemDiscounts[$k] + "','" + $ItemTaxableF[$k] + "')");
                                    if ($lineCount < 6) {
                                        $productNames = $productNames + (AppHelper.isNotBlank($productNames) ? "," : " ") + $itemName + $ItemNotes[$k];
                                    }
                                }
                            }
                            // The invoice's CostOfGoodsSold is stored in invoice currency by
                            // dividing the global sum by ToGCRate. The cost journal further down
                            // posts the global value.
                            context.executeUpdate("update `invoice` set `CostOfGoodsSold`=" + $CostOfGoodSold / $ToGCRate + " where `ID`=" + $invoiceId);
                            // SRPartReg is reset to 0 on the rewritten invoice when it contains
                            // any service line and participant tracking is on.
                            if ($hasServices && settings.getSettingInt("TrackServiceParticipants") == 1) {
                                context.executeUpdate("update `invoice` set `SRPartReg`=0 where `ID`=" + $invoiceId);
                            }
                            // Receipts are re-created only for a positive Paid. The old receipt
                            // IDs are passed in, with 0 for any receipt the invoice did not have.
                            if ($pv_Paid > 0.0) {
                                int $refId = $invoiceId;
                                int $refType = $ltType;
                                int $receiptId1 = 0;
                                int $receiptId2 = 0;
                                if ($rs.getInt("ReceiptID") > 0) {
                                    $receiptId1 = $rs.getInt("ReceiptID");
                                }
                                if ($rs.getInt("ReceiptID2") > 0) {
                                    $receiptId2 = $rs.getInt("ReceiptID2");
                                }
                                if ($poption == 2 && $amountCASH + $amountBank != $pv_Paid) {
                                    throw new ConnectionException(AppHelper.translate(settings, "Amount paid") + " " + AppHelper.translate(settings, "to") + " "
                                            + AppHelper.translate(settings, "BANK/POS") + " " + AppHelper.translate(settings, "and") + " "
                                            + AppHelper.translate(settings, "CASH") + " "
                                            + AppHelper.translate(settings, "exceeds the total amount to be paid"));
                                }
                                int $paymentStep = 0;
                                // Any mode except split writes one receipt for the full Paid with
                                // the posted mode and the invoice as its reference. Every receipt
                                // is timestamped one second after the invoice: an invoice at
                                // 10:15:00 gives a receipt at 10:15:01.
                                if ($poption != 2) {
                                    insertReceipt(request, $sbOut, settings, context, $formId, $receiptId1, $poption, "", $invoiceId, $customerid + "", $customerID_A, $currencyid, $pv_Paid, $refId, $refType,
                                            "ADDTIME(TIMESTAMP('" + $invoiceDateTime + "'),'00:00:01')", $dateTimeWrittenF, $transDate, $ToGCRate,
                                            $receiptUserId, $productNames);
                                } else {
                                    // split payment: cash receipt first, then the bank receipt linked to it
                                    int $firstReceiptId = insertReceipt(request, $sbOut, settings, context, $formId, $receiptId1, 0, "", $invoiceId, $customerid + "", $customerID_A, $currencyid, $amountCASH,
                                            $refId, $refType, "ADDTIME(TIMESTAMP('" + $invoiceDateTime + "'),'00:00:01')", $dateTimeWrittenF, $transDate,
                                            $ToGCRate, $receiptUserId, $productNames);
                                    // The bank part uses mode 1 and the suffix "2". It references
                                    // the cash receipt's returned ID with ref type 2 instead of
                                    // the invoice, and it receives the old second receipt ID,
                                    // while the cash part received the first.
                                    insertReceipt(request, $sbOut, settings, context, $formId, $receiptId2, 1, "2", $invoiceId, $customerid + "", $customerID_A, $currencyid, $amountBank, $firstReceiptId, 2,
                                            "ADDTIME(TIMESTAMP('" + $invoiceDateTime + "'),'00:00:01')", $dateTimeWrittenF, $transDate, $ToGCRate,
                                            $receiptUserId, $productNames);
                                }
                            }
                            // The main sales posting is type 3 and carries the total net of
                            // withholding tax and the withholding amount as separate values. VAT
                            // (type 38), consumption tax (56) and cost of goods sold (4) are
                            // posted only when positive, each dated $transDate.
                            AccountingReport.postJournal(request, context, settings, $invoiceId, 3, $totalGC - $whTaxGC, $whTaxGC, $transDate,
                                    AppHelper.translatePlain(settings, settings.getInvoiceLabel()) + " " + AppHelper.translatePlain(settings, "with") + " ID:" + $invoiceId + " Name:"
                                            + $contactName);
                            if ($vatGC > 0.0) {
                                AccountingReport.postJournal(request, context, settings, $invoiceId, 38, $vatGC, $transDate,
                                        "Sales TAX/VAT on " + AppHelper.translatePlain(settings, settings.getInvoiceLabel()) + " " + AppHelper.translatePlain(settings, "with")
                                                + " ID:" + $invoiceId + " Name:" + $contactName);
                            }
                            if ($ctaxGC > 0.0) {
                                AccountingReport.postJournal(request, context, settings, $invoiceId, 56, $ctaxGC, $transDate,
                                        "Consumption TAX on " + AppHelper.translatePlain(settings, settings.getInvoiceLabel()) + " " + AppHelper.translatePlain(settings, "with")
                                                + " ID:" + $invoiceId + " Name:" + $contactName);
                            }
                            if ($CostOfGoodSold > 0.0) {
                                AccountingReport.postJournal(request, context, settings, $invoiceId, 4, $CostOfGoodSold, $transDate,
                                        "Cost of goods sold(Inventory) on " + AppHelper.translatePlain(settings, settings.getInvoiceLabel()) + " "
                                                + AppHelper.translatePlain(settings, "with") + " ID:" + $invoiceId + " Name:" + $contactName);
                            }
                            // Referral commission applies only to a registered customer who has a
                            // referrer, when the program is on and the global amount reaches
                            // CR_MinimumAmount. The commission count must be below
                            // CR_MaxFrequency, where 0 means no cap, and the commission setting
                            // must not be "0". The old invoice's CR_JournalID is passed along.
                            if (settings.getSettingInt("CR_Allowed") == 1 && $customerid > 0 && $referredBy > 0 && $amountGC >= settings.getSettingInt("CR_MinimumAmount")
                                    && (settings.getSettingInt("CR_MaxFrequency") == 0 || $commisionCount < settings.getSettingInt("CR_MaxFrequency"))
                                    && !settings.getSettingOrZero("CR_Commision").equals("0")) {
                                applyReferralCommission(request, response, context, settings, $rs.getInt("CR_JournalID"), $transDate, $invoiceId, $amountGC, $referredBy, $customerid,
                                        $commisionCount, $contactName);
                            }
                            // Points are redeemed only when the customer chose to use them, a
                            // discount was actually applied, and the point balance is positive and
                            // at least MinimumPointsRequired. The amount is the discount in global
                            // currency, with sign -1. The returned balance replaces $pointBal, so
                            // the earning call below sees the balance after redemption.
                            if (settings.getSettingInt("PointAccuSystem") == 1 && $PointValueUsed == 1 && $pv_Discount > 0.0 && $customerid > 0 && $pointBal > 0.0
                                    && $pointBal >= settings.getSettingInt("MinimumPointsRequired")) {
                                $pointBal = addLoyaltyPoints(request, $sbOut, context, settings, -1, $invoiceId, $customerid, $pv_Discount * $ToGCRate, $pointBal);
                            }
                            // Earning uses sign 1 and the global amount including taxes. It needs
                            // only the earn flag and a registered customer; no minimum balance
                            // applies.
                            if (settings.getSettingInt("PointAccuSystem") == 1 && $PointValueEarn == 1 && $customerid > 0) {
                                addLoyaltyPoints(request, $sbOut, context, settings, 1, $invoiceId, $customerid, $amountGC, $pointBal);
                            }
                            // Both commit steps must succeed. A false result from commitSafely
                            // becomes an exception carrying the connection's error message, which
                            // the catch below records.
                            AppHelper.commitTransaction(request, context, settings);
                            if (!context.commitSafely()) {
                                throw new ConnectionException(context.getErrorMessage());
                            }
                            // The quoted amount is the sub-total plus both taxes. That is the net
                            // in inclusive mode (950 in the example) and the grand total in
                            // exclusive mode (1021.25). The same figure goes into the activity
                            // log, the notification with its print link, and the header message.
                            String $message = AppHelper.translatePlain(settings, "Edited") + " " + AppHelper.translatePlain(settings, settings.getInvoiceLabel()) + " "
                                    + AppHelper.translatePlain(settings, "with") + " ID:" + $invoiceId + " " + AppHelper.translatePlain(settings, "for") + " "
                                    + AppHelper.translatePlain(settings, settings.getCustomerLabel()) + ": " + $customerid + " " + AppHelper.translate(settings, "Amount") + ":"
                                    + settings.getCurrencyHtmlEntityAt($currencyid) + ($subTotal + $vatAmount + $ctaxAmount);
                            AppHelper.logActivity(request, settings, context, $message);
                            AppHelper.sendNotification(settings, context, 17, $message,
                                    "|loadPrintPop('Sales_InvoicePrinter.jsp?rto=1&ID=" + $invoiceId + "','Print " + settings.getInvoiceLabel()
                                            + ":" + $invoiceId + "'); return false;");
                            settings.setHeaderBuffer(AppHelper.translate(settings, AppHelper.translate(settings, settings.getInvoiceLabel()) + " " + AppHelper.translate(settings, "with")) + " ID: " + $invoiceId + " "
                                    + AppHelper.translate(settings, "for") + " " + AppHelper.translate(settings, settings.getCustomerLabel()) + ": " + $customerid + " "
                                    + AppHelper.translate(settings, "Amount") + ":" + settings.getCurrencyHtmlEntityAt($currencyid) + ($subTotal + $vatAmount + $ctaxAmount) + " "
                                    + AppHelper.translate(settings, "saved"));
                            // The reply is one TransactionID element with the invoice ID, its
                            // stored date and time, and the editing user's ID and name.
                            // appendReply runs after the try blocks, so an empty reply is appended
                            // when the rewrite fails or when only a name was saved.
                            $reply = $reply + "<TransactionID ";
                            $reply = $reply + "val=\"" + $invoiceId + "\" ";
                            $reply = $reply + "DateTime=\"" + $invoiceDateTime + "\" ";
                            $reply = $reply + "UserID=\"" + settings.getUserId() + "\" ";
                            $reply = $reply + "StaffName=\"" + settings.getUserName() + "\" ";
                            $reply = $reply + " />";
                            $rsInvoice.refreshRows();
                            $rs.refreshRows();
                        }
                    } catch (SQLException e) {
                        // SQL errors are logged with the last query and this servlet's name. Other
                        // exceptions put their message on both settings and the context. Neither
                        // catch rethrows, so control continues to appendReply and writeOutput.
                        AppHelper.logSqlErrorNamed(context.getLastQuery(), e, settings, getServletInfo());
                    } catch (Exception e) {
                        settings.setErrorMessage(e.getMessage());
                        context.setErrorMessage(e.getMessage());
                    }
                    AppHelper.appendReply($sbOut, settings, $reply);
                    break;
                }
                // Builds the edit form from the stored invoice, its receipts and its customer,
                // followed by the page script that keeps the cart, reprices lines, recalculates
                // totals and encodes the cart for submission.
                default: {
                    String $CompanyName = "";
                    String $Phone = "";
                    String $Mobile = "";
                    String $AddressLine = "";
                    String $State = "";
                    String $Country = "";
                    int $customerid = $rs.getInt("CustomerID");
                    int $receiptId = $rs.getInt("ReceiptID");
                    int $receiptId2 = $rs.getInt("ReceiptID2");
                    int $CategoryID = $rs.getInt("CategoryID");
                    int $SubCategoryID = $rs.getInt("SubCategoryID");
                    int $currencyid = $rs.getInt("Currency");
                    // SDiscount, IADiscount and PriceDiscountPercent are read here only to be
                    // embedded in hidden spans, where the page script's pricing rules pick them
                    // up.
                    ResultSetWrapper $rsCustomer = context.query(" select `PriceDiscountPercent`,`IADiscount`,`SDiscount`,`Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email` from `customers`   where  `ID`='"
                            + $customerid + "'");
                    $rsCustomer.next();
                    String $custName = $rsCustomer.getString("CustName");
                    String $customerCompany = $rsCustomer.getString("CompanyName");
                    String $custEmail = $rsCustomer.getString("Email");
                    String $secondaryIdentity = "";
                    String $custTitle = AppHelper.nullToEmpty($rsCustomer.getString("Title"));
                    String $custPhone;
                    // The mobile number is preferred. The phone number is used only when the
                    // mobile column is null, so an empty but non-null mobile still wins.
                    if (AppHelper.isNotNullObject($rsCustomer.getString("MobileNumber"))) {
                        $custPhone = $rsCustomer.getString("MobileNumber");
                    } else {
                        $custPhone = $rsCustomer.getString("PhoneNumber");
                    }
                    String $custAddress = $rsCustomer.getString("Address") + " " + $rsCustomer.getString("State_Region") + " "
                            + $rsCustomer.getString("Country");
                    String $SDiscount = $rsCustomer.getString("SDiscount");
                    String $IADiscount = $rsCustomer.getString("IADiscount");
                    String $PriceDiscountPercent = $rsCustomer.getString("PriceDiscountPercent");
                    $rsCustomer.refreshRows();
                    double $receiptAmount = 0.0;
                    double $receipt2Amount = 0.0;
                    int $pmode = 0;
                    String $bankBranch = "";
                    String $refNo = "";
                    String $depositor = "";
                    String $bankAccId = "";
                    String $bankDate = "";
                    int $bankPtype = 0;
                    // The first receipt sets the payment mode and the amount shown as PaidCASH.
                    // For a bank receipt (mode 1) it also supplies the bank details. Its fund
                    // category replaces the invoice's. If the receipt row is missing, editing is
                    // blocked with advice to delete and rewrite the transaction.
                    if ($receiptId > 0) {
                        ResultSetWrapper $rs2 = context.query(" select * from `receipts`   where  `ID`='" + $receiptId + "'");
                        if (!$rs2.next()) {
                            throw new ConnectionException(AppHelper.translate(settings, "The Associated Receipt") + " "
                                    + AppHelper.translate(settings, "could not be found") + " " + AppHelper.translate(settings, "or") + " "
                                    + AppHelper.translate(settings, "it has been deleted") + ". " + AppHelper.translate(settings, "Thus") + " "
                                    + AppHelper.translate(settings, "you cannot edit this transaction") + ". "
                                    + AppHelper.translate(settings, "Delete and rewrite it."));
                        }
                        $pmode = $rs2.getInt("PaymentMode");
                        $receiptAmount = $rs2.getDoubleValue("Amount");
                        if ($rs2.getInt("PaymentMode") == 1) {
                            $bankPtype = $rs2.getInt("BankPType");
                            $bankBranch = $rs2.getString("BankBranch");
                            $refNo = $rs2.getString("RefNo");
                            $depositor = $rs2.getString("BankDepositor");
                            $bankAccId = $rs2.getString("BankAccID");
                            $bankDate = $rs2.getString("BankDate");
                        }
                        $CategoryID = $rs2.getInt("CategoryID");
                        $SubCategoryID = $rs2.getInt("SubCategoryID");
                        $rs2.refreshRows();
                    }
                    if ($receiptId2 > 0) {
                        // a second receipt means the invoice was paid in split mode
                        $pmode = 2;
                        ResultSetWrapper $rs2 = context.query(" select * from `receipts`   where  `ID`='" + $receiptId2 + "'");
                        if (!$rs2.next()) {
                            throw new ConnectionException(AppHelper.translate(settings, "The Associated Receipt") + " "
                                    + AppHelper.translate(settings, "could not be found") + " " + AppHelper.translate(settings, "or") + " "
                                    + AppHelper.translate(settings, "it has been deleted") + ". " + AppHelper.translate(settings, "Thus") + " "
                                    + AppHelper.translate(settings, "you cannot edit this transaction") + ". "
                                    + AppHelper.translate(settings, "Delete and rewrite it."));
                        }
                        // The second receipt's amount fills PaidBANK. If it is a bank receipt, its
                        // bank details replace any taken from the first, because both blocks write
                        // the same variables.
                        $receipt2Amount = $rs2.getDoubleValue("Amount");
                        if ($rs2.getInt("PaymentMode") == 1) {
                            $bankPtype = $rs2.getInt("BankPType");
                            $bankBranch = $rs2.getString("BankBranch");
                            $refNo = $rs2.getString("RefNo");
                            $depositor = $rs2.getString("BankDepositor");
                            $bankAccId = $rs2.getString("BankAccID");
                            $bankDate = $rs2.getString("BankDate");
                        }
                        $rs2.refreshRows();
                    }
                    String $invoiceBankInfo = "";
                    // When either receipt named a bank account, the picker label shows that
                    // account's currency symbol, account number, bank name and account name.
                    if (AppHelper.isNotBlank($bankAccId)) {
                        ResultSetWrapper $rs2 = context.query(" select * from `bankacc`   where  `ID`='" + $bankAccId + "'");
                        $rs2.next();
                        $invoiceBankInfo = settings.getCurrencyHtmlEntityAt($rs2.getInt("Currency")) + ":::" + $rs2.getString("AccNumber") + "<br/>"
                                + $rs2.getString("BankName") + ":::" + $rs2.getString("AccName");
                    }
                    boolean $walkin = false;
                    // Walk-in invoices (customer 0) take their contact details from customers1 by
                    // CustomerIDA and blank the company and title. $walkin also unlocks the
                    // contact inputs and adds the save button below.
                    if (AppHelper.intEqualsStr($customerid, "0")) {
                        $walkin = true;
                        int $customerIdA = $rs.getInt("CustomerIDA");
                        ResultSetWrapper $rs2 = context.query("select * from `customers1`   where  `ID`='" + $customerIdA + "'");
                        if ($rs2.next()) {
                            $custName = $rs2.getString("Name");
                            $custEmail = $rs2.getString("Email");
                            $custPhone = $rs2.getString("Mobile");
                            $custAddress = $rs2.getString("Address");
                            $customerCompany = "";
                            $custTitle = "";
                        }
                        $rs2.refreshRows();
                    }
                    double $total = $rs.getDouble("Total");
                    double $discount = $rs.getDouble("Discount");
                    double $vat = $rs.getDouble("Vat");
                    double $whTax = $rs.getDouble("WHTax");
                    double $ctax = $rs.getDouble("CTax");
                    double $tmpAmount = 0.0;
                    double $paid = $rs.getDouble("Paid");
                    int $productType = settings.getProductType();
                    AppHelper.appendString($sbOut, "<script type=\"text/javascript\">");
                    int $VatInclusive = $rs.getInt("VatInclusive");
                    double $amountDue = 0.0;
                    // Display figures are rebuilt from the stored row. Exclusive example: Total
                    // 950, Discount 50 and Vat 71.25 give a sub-total of 1000, a grand total of
                    // 1071.25 and a ToPay of 1021.25. Inclusive example: Total 878.75 gives a
                    // sub-total of 878.75 + 50 + 71.25 = 1000, a grand total of 1000 and a ToPay
                    // of 950.
                    double $subTotal = $total + $discount;
                    double $grandTotal;
                    if ($VatInclusive == 1) {
                        $subTotal = $subTotal + $vat + $ctax;
                        $grandTotal = $subTotal;
                    } else {
                        $grandTotal = $subTotal + $vat + $ctax;
                    }
                    double $VatRate = $rs.getDoubleValue("VatRate");
                    double $CTaxRate = $rs.getDoubleValue("CTaxRate");
                    // The stored rates, the inclusive flag, isinvoice, iswalking and a print
                    // callback are set on the form's script state. calcTotal_Vat, Validate and the
                    // form's print hook read them later.
                    AppHelper.appendString($sbOut, "pU.ps." + $formId + ".VatRate=   " + $VatRate + " ;\n" + "pU.ps." + $formId + ".CTaxRate=   " + $CTaxRate + " ;\n" + "pU.ps." + $formId + ".VatInclusive=   " + $VatInclusive + " ;\n" + "pU.ps." + $formId + ".isinvoice=true;\n" + "pU.ps." + $formId + ".iswalking=" + AppHelper.boolText($walkin) + ";" + " pU.ps." + $formId + ".callprint=function(InvoiceID)\n" + "{\n" + "\t\t\t\tloadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&rto=1&ID=\"+InvoiceID,\"" + AppHelper.translate(settings, "Print") + " \"+UserPreferences['InvoiceLabel']+\":\"+InvoiceID);\n" + "}\n");
                    String $readonly = "";
                    // Without right 112, the unit-price inputs of stock rows and of new rows are
                    // read-only. With it, existing rows carry the priceedited class, so
                    // editQtyPrice does not reprice them when their quantity changes.
                    boolean $canEditPrice = settings.isAccessAllowed(112);
                    if (!$canEditPrice) {
                        $readonly = "readonly=\"readonly\"";
                    }
                    AppHelper.appendString($sbOut, "</script>");
                    // The form posts back with rpMode 5, which leads into the submit branch above.
                    // The reset, validate and print hooks name functions defined in the script
                    // emitted later in this branch.
                    AppHelper.writeFormOpen($sbOut, settings, $formId, new String[]{
                            "rpMode", "5",
                            "onpostformreset", "pU.ps." + $formId + ".resetform",
                            "validator", "pU.ps." + $formId + ".Validate",
                            "printpophandler", "pU.ps." + $formId + ".callprint"
                    });
                    // The hidden revertinvoice field is what makes the submit branch run the full
                    // rewrite. Contact inputs are read-only except for walk-ins. A walk-in's save
                    // button sends the name, mobile and address, with the CSRF token, as an rpMode
                    // 5 savenameonly request, then removes its own row. The hidden spans at the
                    // end carry the customer's discount data for editQtyPrice.
                    AppHelper.appendString($sbOut, "<input type=\"hidden\" name=\"revertinvoice\" value=\"1\"/><input type=\"hidden\" name=\"InvoiceID\" id=\"" + $formId + "InvoiceID\" value=\"" + $rs.getInt("ID") + "\"/>" + "<input type=\"hidden\" name=\"CustomerID\" id=\"" + $formId + "CustomerID\" value=\"" + $rs.getInt("CustomerID") + "\"/>" + "<input style='display:none' id=\"" + $formId + "customertype1\"  rbig=\"1\" type=\"radio\" " + ($rs.getInt("CustomerID") > 0 ? "checked" : "") + " name=\"customertype\" value=\"1\"/>" + "<input style='display:none' id=\"" + $formId + "customertype0\"  rbig=\"1\" type=\"radio\" " + ($rs.getInt("CustomerID") == 0 ? "checked" : "") + " name=\"customertype\"  value=\"0\"/>" + "     <table class=\"table table-condensed table-striped\" >" + "       <tbody>" + "<tr><td>" + settings.getInvoiceLabel() + " ID:</td><td>" + $rs.getInt("ID") + "</td></tr>" + "<tr><td>" + settings.getCustomerLabel() + " ID:</td><td>" + $rs.getInt("CustomerID") + "</td></tr>" + "<tr><td>" + AppHelper.translate(settings, settings.getCompanyNameLabel()) + ":</td><td>" + $customerCompany + "</td></tr>" + "<tr><td>" + AppHelper.translate(settings, settings.getContactNameLabel()) + ":</td><td><input " + (!$walkin ? "readonly" : "") + " type=\"text\" id=\"" + $formId + "NewCustomerName\" name=\"NewCustomerName\" value=\"" + $custTitle + " " + $custName + "\" size=\"50\"/> </td></tr>" + "<tr><td>" + AppHelper.translate(settings, "Email") + ":</td> <td><input " + (!$walkin ? "readonly" : "") + " type=\"text\" id=\"" + $formId + "NewCustomerEmail\" name=\"NewCustomerEmail\" value=\"" + $custEmail + "\"/></td></tr>" + "<tr><td>" + AppHelper.translate(settings, "Phone Number") + ":</td> <td><input " + (!$walkin ? "readonly" : "") + " type=\"text\" id=\"" + $formId + "NewCustomerMobile\" name=\"NewCustomerMobile\" value=\"" + $custPhone + "\"/></td></tr>" + "<tr><td>" + AppHelper.translate(settings, "Address") + ":</td><td><input " + (!$walkin ? "readonly" : "") + " type=\"text\" id=\"" + $formId + "NewCustomerAddress\" name=\"NewCustomerAddress\" value=\"" + $custAddress + "\" size=\"50\"/> </td> </tr>" + ($walkin ? "<tr><td></td><td><button class=\"btn btn-primary\" onclick=\"pU.load_pop_url('Sales_InvoiceEdit.jsp?rpMode=5&savenameonly=1&ID=" + $id + "&" + settings.csrfTokenName + "=" + settings.csrfTokenValue + "&NewCustomerMobile='+$$$('" + $formId + "NewCustomerMobile')+'&NewCustomerName='+$$$('" + $formId + "NewCustomerName')+'&NewCustomerAddress='+$$$('" + $formId + "NewCustomerAddress'),'Save Updated Info'); $(this).parent().parent().remove()\">Save Walkin " + settings.getCustomerLabel() + " Info</button>" + "</td></tr>" : "") + "     <tr><td>" + AppHelper.translate(settings, "Date/Time") + ":</td><td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), $rs.getString("DateTime") + " " + $rs.getString("DateTime_")) + "</td></tr>" + "     <tr><td>" + AppHelper.translate(settings, "Date/Time") + " " + AppHelper.translate(settings, "Written") + ":</td><td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), $rs.getString("DateTimeWritten") + " " + $rs.getString("DateTimeWritten_")) + "</td></tr>" + "<tr><td>" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + " ID:</td><td>" + $rs.getString("LocationID") + "</td></tr>" + "<tr><td>" + AppHelper.translate(settings, "Amount") + ":</td><td>" + AppHelper.formatMoneyWithSymbol($rs.getDoubleValue("Amount"), settings.getCurrencyHtmlEntityAt($rs.getInt("Currency"))) + "</td></tr>" + "<tr><td>" + AppHelper.translate(settings, settings.getUserLabel()) + " ID:</td><td>" + $rs.getString("UserID") + "</td></tr>" + "<tr><td>" + AppHelper.translate(settings, "Notes") + "/" + AppHelper.translate(settings, "Remarks") + ":</td><td>" + $rs.getString("Notes") + "</td></tr>" + "<tr id=\"" + $formId + "customerinfolabel\"><td></td><td>" + "<span class='hide SDiscount' val='" + $SDiscount + "'></span>" + "<span class='hide IADiscount' val='" + $IADiscount + "'></span>" + "<span class='hide PriceDiscountPercent' val='" + $PriceDiscountPercent + "'></span>" + "</td></tr>" + "</tbody>" + "</table>");
                    AppHelper.appendString($sbOut, "<hr class=\"clear\" width=\"100%\" />");
                    AppHelper.appendString($sbOut, "<div class=\"col-sm-6\" >");
                    AppHelper.writeCurrencyRateOption($sbOut, settings, $formId, $rs.getInt("Currency"), $rs.getFloat("ToGCRate"), true, true);
                    AppHelper.appendAmountFieldFlag($sbOut, settings, $formId, $rs.getInt("Currency"), $rs.getFloat("ToGCRate"), true);
                    // The TransDate picker appears only with right 151, the same right the submit
                    // branch requires before it accepts a posted transaction date.
                    if (settings.isAccessAllowed(151)) {
                        AppHelper.addDateTimeField($sbOut, settings, "TransDate", AppHelper.convertDateTimeValue(settings.timeZoneOffset, $rs.getString("DateTime") + " " + $rs.getString("DateTime_")), AppHelper.translate(settings, "Transaction") + " " + AppHelper.translate(settings, "Date/Time"), true);
                    }
                    AppHelper.writeDateField($sbOut, settings, "DPaymentDue", AppHelper.isNotBlank($rs.getString("DPaymentDue")) ? $rs.getString("DPaymentDue") : "-1", "", AppHelper.translate(settings, "Payment Due Date"));
                    AppHelper.appendString($sbOut, "</div>");
                    AppHelper.appendString($sbOut, "<div class=\"col-sm-6\" >");
                    // Barcode or stock-ID entry is shown only for product types 1 and 2 with right
                    // 53. Enter, or the + button, calls selectsearchstockid with the code and
                    // quantity. The quantity box starts at 1 when a barcode scanner is configured.
                    if (($productType == 1 || $productType == 2) && settings.isAccessAllowed(53)) {
                        AppHelper.writeFormGroup($sbOut, settings, AppHelper.translate(settings, "Barcode /StockID"), "<div class=\"input-group\" >     <input size=\"6\"  type=\"text\" id=\"" + $formId + "SearchStockID\"  onkeypress=\"doonenter(event,function(){pU.ps." + $formId + ".selectsearchstockid($$('" + $formId + "SearchStockID'),$$('" + $formId + "Qtyf')); return false;})\" />" + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + $formId + "SearchStockID')\"/>" + "     Qty: <input size=\"5\"  type=\"text\" id=\"" + $formId + "Qtyf\" value=\"" + (settings.getSettingInt("BarcodeScanner") == 1 ? "1" : "") + "\" class=\"numeric\"  />" + "<input type=\"button\"   value=\"+\"   onclick=\"pU.ps." + $formId + ".selectsearchstockid($$('" + $formId + "SearchStockID'),$$('" + $formId + "Qtyf')); return false;\"/>" + "</div>");
                    }
                    if (settings.getProductType() != 0) {
                        AppHelper.writeLabeledFormGroupStart($sbOut, settings, AppHelper.translate(settings, settings.getWareHouseLabel()));
                        AppHelper.appendString($sbOut, "<select class=\"form-control\" onchange=\"pU.ps." + $formId + ".togglewarehouse(this.value)\" >" + "<option value=''>" + AppHelper.translate(settings, "Any") + "</option>");
                        // Only enabled warehouses of this location are listed. When users are
                        // attached to warehouses, the list is further limited to warehouses with
                        // no user list or whose comma list contains the user's ID. Wrapping both
                        // sides in commas matches user 7 in "3,7,9" without matching 17.
                        String $sql_queryF = "SELECT * FROM `warehouses` where `Enabled`=1 and  `LocationID`='" + settings.getLocationId() + "' ";
                        if (settings.getSettingInt("UsersAttachedToWareHouse") == 1) {
                            $sql_queryF = $sql_queryF + " and ( `warehouses`.`UserIDS` IS NULL  OR concat(',',`warehouses`.`UserIDS`,',') like '%," + settings.getUserId() + ",%'  )";
                        }
                        String $selectedWarehouse = "";
                        ResultSetWrapper $rsWarehouse = context.query($sql_queryF);
                        while ($rsWarehouse.next()) {
                            String $selected = "";
                            // The configured WareHouseID is preselected. Changing the selection
                            // calls togglewarehouse, which copies the warehouse ID into the item
                            // picker's form and resubmits it.
                            if (settings.getSettingInt("WareHouseID") == $rsWarehouse.getInt("ID")) {
                                $selected = "selected";
                            }
                            AppHelper.appendString($sbOut, "<option value='" + $rsWarehouse.getString("ID") + "' " + $selected + ">" + $rsWarehouse.getString("Name") + "</option>");
                        }
                        $rsWarehouse.refreshRows();
                        AppHelper.appendString($sbOut, "</select>");
                        AppHelper.writeFormGroupEnd($sbOut, settings);
                    }
                    AppHelper.appendString($sbOut, "</div>");
                    String $style = "";
                    // The discount and price columns are hidden when discounts are off or right 42
                    // is missing, the same case in which the submit branch sets every line
                    // discount to 0.
                    if (settings.getCustomersCanGetDiscount() == 0 || !settings.isAccessAllowed(42)) {
                        $style = " display:none; ";
                    }
                    AppHelper.appendString($sbOut, "<hr class=\"clear\" width=\"100%\" /><div  class=\"scrolldiv table-responsive\">       <table class=\"table table-condensed table-striped SalesItems\"   id=\"" + $formId + "SalesItems\"   >" + "       \t<thead>" + "<tr>" + "<th>" + AppHelper.translate(settings, "S/N") + "</th>" + "<th>" + AppHelper.translate(settings, "Description") + "</th>" + "<th style=\"" + (settings.getSettingInt("AllowAddNotesToInvoiceItems") == 1 ? "" : "display:none") + "\" >" + settings.getItemNotesLabel() + "</th>" + "<th>" + AppHelper.translate(settings, settings.getWareHouseLabel()) + "</th>" + "<th>" + AppHelper.translate(settings, "Qty") + "</th>" + "<th>" + AppHelper.translate(settings, "Unit Price") + "</th>  " + "<th style=\"" + $style + "\">" + AppHelper.translate(settings, "Disc") + "</th>  " + "<th style=\"" + $style + "\">" + AppHelper.translate(settings, "Price") + "</th>  " + "<th>" + AppHelper.translate(settings, "Amount") + "</th>" + "<th></th>" + "</tr>" + "</thead>" + "       \t<tbody>");
                    Map<String, String> $itemFilter = new HashMap<>();
                    $itemFilter.put("InvoiceID", $id + "");
                    // In stock rows, the hidden cells after the delete link hold, by index: 10
                    // stock ID, 11 unit price, 12 type 1, 13 available units, 14 row number, 15
                    // selling price, 16 and 17 the item's SDiscount, 18 taxable flag. Validate,
                    // editQtyPrice, updatecart and addcartrow all address cells by these
                    // positions, so every row builder must keep the same order.
                    ResultSetWrapper $rsProducts = context.query("SELECT " + SqlQueries.buildProductItemsQuery("", $itemFilter) + "  order by   `ProductID` ASC");
                    int $rowno = 0;
                    while ($rsProducts.next()) {
                        $rowno++;
                        // Available units are the stock level plus the line's own quantity, so
                        // keeping an existing quantity does not trigger the client stock alert.
                        // The line-discount input is left empty when the invoice carries an
                        // invoice-level discount, so the two kinds are never shown together.
                        AppHelper.appendString($sbOut, "<tr class=\"item\" id=\"" + $formId + "item_" + $rowno + "\" ssid=\"R_1_" + $rsProducts.getString("StockID") + "\" barcode=\"R_1_" + $rsProducts.getString("Barcode") + "\" >" + "<td>" + $rowno + "</td>" + "<td class=\"link \" onclick=\"pU.ps." + $formId + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + $formId + ".updatecart\"/><span>" + $rsProducts.getString("Product") + "</span></td>" + "<td class=\" \"  style=\"" + (settings.getSettingInt("AllowAddNotesToInvoiceItems") == 1 ? "" : "display:none") + "\"><input class=\"inlineeditor\" maxlength=\"240\" value=\"" + $rsProducts.getString("Note") + "\" /></td>" + "<td>" + $rsProducts.getString("WareHouse") + "</td>" + "<td class=\" \" ><input class=\"inlineeditor2 numeric valid1\" value=\"" + AppHelper.formatNumber($rsProducts.getDoubleValue("Qty"), 2) + "\" " + changeHandlerAttr + "=\"pU.ps." + $formId + ".editQtyPrice(this,true)\" errmsg=\"Enter the Qty\"/><span>" + (AppHelper.isNotBlank($rsProducts.getString("Measure")) ? " " + $rsProducts.getString("Measure") : "") + "</span></td>" + "<td class=\" \" ><input class=\"inlineeditor " + ($canEditPrice ? "priceedited" : "") + "  valid1\" value=\"" + AppHelper.formatNumber($rsProducts.getDoubleValue("UnitPriceA"), 2) + "\" " + $readonly + "  " + changeHandlerAttr + "=\"pU.ps." + $formId + ".editQtyPrice(this,false)\" /></td>" + "<td style=\"" + $style + "\" ><input " + (settings.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + " class=\"inlineeditor\" value=\"" + ($rs.getDoubleValue("Discount") > 0.0 ? "" : AppHelper.formatDecimalString($rsProducts.getString("ItemDiscount"), 2)) + "\" " + changeHandlerAttr + "=\"pU.ps." + $formId + ".editQtyPrice(this,false)\" /></td>" + "<td style=\"" + $style + "\" >" + AppHelper.formatNumber($rsProducts.getDoubleValue("UnitPrice"), 2) + "</td>" + "<td>" + AppHelper.formatNumber($rsProducts.getDoubleValue("Qty") * $rsProducts.getDoubleValue("UnitPrice"), 2) + "</td>" + "<td><a  onclick=\"pU.ps." + $formId + ".deletecartitem(" + $rowno + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>" + "<td class=\"hide\">" + $rsProducts.getString("StockID") + "</td>" + "<td class=\"hide\">" + $rsProducts.getString("UnitPriceA") + "</td>" + "<td class=\"hide\">1</td>" + "<td class=\"hide\">" + ($rsProducts.getDoubleValue("UnitsInStock") + $rsProducts.getDoubleValue("Qty")) + "</td>" + "<td class=\"hide\">" + $rowno + "</td>" + "<td class=\"hide\">" + AppHelper.formatNumber($rsProducts.getDoubleValue("SellingPrice"), 2) + "</td>" + "<td class=\"hide\">" + $rsProducts.getString("SDiscount") + "</td>" + "<td class=\"hide\">" + $rsProducts.getString("SDiscount") + "</td>" + "<td class=\"hide\">" + $rsProducts.getString("Taxable") + "</td>" + "</tr>\t\n");
                    }
                    // Service rows follow the stock rows, with type 0 in cell 12 and empty cells
                    // for selling price, PSID and price breaks. Their quantity edits call
                    // editQtyPrice with false, so the customer pricing rules never run for them.
                    ResultSetWrapper $rsServices = context.query("SELECT `servicesitems`.*,`services`.`Taxable`,`services`.`Name` as `Service` FROM `servicesitems`,`services` where  `servicesitems`.`ServiceID`=`services`.`ID` and `servicesitems`.`InvoiceID` = '" + $id + "' order by   `servicesitems`.`ServiceID` ASC");
                    while ($rsServices.next()) {
                        $rowno++;
                        AppHelper.appendString($sbOut, "<tr class=\"item\" id=\"" + $formId + "item_" + $rowno + "\" ssid=\"R_0_" + $rsServices.getString("ServiceID") + "\">" + "<td>" + $rowno + "</td>" + "<td class=\"link \"  onclick=\"pU.ps." + $formId + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + $formId + ".updatecart\"/><span>" + $rsServices.getString("Service") + "</span></td>" + "<td class=\" \"   style=\"" + (settings.getSettingInt("AllowAddNotesToInvoiceItems") == 1 ? "" : "display:none") + "\"><input class=\"inlineeditor\" maxlength=\"240\" value=\"" + $rsServices.getString("Note") + "\" /></td>" + "<td></td>" + "<td class=\" \" ><input class=\"inlineeditor numeric valid1\" value=\"" + AppHelper.formatNumber($rsServices.getDoubleValue("Qty"), 2) + "\" " + changeHandlerAttr + "=\"pU.ps." + $formId + ".editQtyPrice(this,false)\" errmsg=\"Enter the Qty\"/></td>" + "<td class=\" \" ><input class=\"inlineeditor " + ($canEditPrice ? "priceedited" : "") + " valid1\" value=\"" + AppHelper.formatNumber($rsServices.getDoubleValue("UnitPriceA"), 2) + "\"  " + changeHandlerAttr + "=\"pU.ps." + $formId + ".editQtyPrice(this,false)\" /></td>" + "<td style=\"" + $style + "\" ><input " + (settings.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + " class=\"inlineeditor\" value=\"" + ($rs.getDoubleValue("Discount") > 0.0 ? "" : AppHelper.formatDecimal($rsServices.getString("ItemDiscount"))) + "\" " + changeHandlerAttr + "=\"pU.ps." + $formId + ".editQtyPrice(this,false)\" /></td>" + "<td style=\"" + $style + "\" >" + AppHelper.formatNumber($rsServices.getDoubleValue("UnitPrice"), 2) + "</td>" + "<td>" + AppHelper.formatNumber($rsServices.getDoubleValue("Qty") * $rsServices.getDoubleValue("UnitPrice"), 2) + "</td>" + "<td><a  onclick=\"pU.ps." + $formId + ".deletecartitem(" + $rowno + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>" + "<td class=\"hide\">" + $rsServices.getString("ServiceID") + "</td>" + "<td class=\"hide\">" + $rsServices.getString("UnitPriceA") + "</td>" + "<td class=\"hide\">0</td>" + "<td class=\"hide\">" + $rsServices.getDoubleValue("Qty") * 2.0 + "</td>" + "<td class=\"hide\">" + $rowno + "</td>" + "<td class=\"hide\"></td>" + "<td class=\"hide\"></td>" + "<td class=\"hide\"></td>" + "<td class=\"hide\">" + $rsServices.getString("Taxable") + "</td>" + "</tr>\t\n");
                    }
                    AppHelper.appendString($sbOut, "</tbody></table></div><hr class=\"clear\" width=\"100%\" />");
                    // Items, ItemsData and TheTotal start empty. Validate writes the item count
                    // and the encoded cart into the first two before submitting, and calcTotal_Vat
                    // writes TheTotal.
                    AppHelper.appendHiddenField($sbOut, settings, "Items", "", new String[]{"id", $formId + "Items"});
                    AppHelper.appendHiddenField($sbOut, settings, "ItemsData", "", new String[]{"id", $formId + "ItemsData"});
                    AppHelper.appendHiddenField($sbOut, settings, "TheTotal", "", new String[]{"id", $formId + "TheTotal"});
                    String $discountStyle = "";
                    if (settings.getCustomersCanGetDiscount() == 0) {
                        $discountStyle = " display:none; ";
                    }
                    // The sub-total field is read-only. It starts with the rebuilt stored
                    // sub-total and is overwritten by calcTotal_Vat with the sum of the line
                    // amounts.
                    AppHelper.writeNumberFormGroup($sbOut, settings, "Total", $subTotal, settings.getCurrencyHtmlEntityAt($currencyid), AppHelper.translate(settings, "Sub Total"), true, $formId, new String[]{"id", $formId + "Total", "readonly", "readonly"});
                    AppHelper.appendString($sbOut, "<div style=\"" + $discountStyle + "\" id=\"" + $formId + "DiscountControlDiv\">");
                    // The loyalty toggles appear only when the point system is on. Redeeming
                    // starts switched on when MinimumPointsRequired is above 0. Earning always
                    // starts switched on.
                    if (settings.getSettingInt("PointAccuSystem") == 1) {
                        AppHelper.appendToggleCheckbox($sbOut, settings, "PointValueUsed", "1", "0", settings.getSettingInt("MinimumPointsRequired") > 0, "Allow use of Earned-Loyalty-Points as discount on this transaction", "pU.ps." + $formId + ".calcTotal_Vat(true)", new String[]{"id", $formId + "PointValueUsed"});
                        AppHelper.appendToggleCheckbox($sbOut, settings, "PointValueEarn", "1", "0", true, "Allow earning of Loyalty-Points on this transaction", null, new String[]{"id", $formId + "PointValueEarn"});
                    }
                    // The discount amount and percent boxes are read-only when direct discount
                    // entry is off. A percent entered here is turned into an amount by
                    // calcTotal_Vat, taken from the summed line amounts.
                    AppHelper.writeFormGroup($sbOut, settings, AppHelper.translate(settings, "Discount"), "<div class=\"input-group\" ><input " + (settings.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + " class=\"inlineeditor2\"  name=\"Discount\"  type=\"text\" id=\"" + $formId + "Discount\"  value=\"" + $discount + "\" " + changeHandlerAttr + "=\"pU.ps." + $formId + ".calcTotal_Vat()\"  />" + "<input " + (settings.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + "  id=\"" + $formId + "DiscountPercent\" " + changeHandlerAttr + "=\"pU.ps." + $formId + ".calcTotal_Vat()\"  maxlength=\"4\" style=\"max-width:30px;margin-right:0;margin-left:2px;\" >%" + "</div>");
                    AppHelper.appendString($sbOut, "</div>");
                    AppHelper.appendString($sbOut, "<div style=\"" + (settings.getSettingInt("TaxEnabled") == 0 ? "display:none;" : "") + " \" >");
                    // The whole tax block is hidden when TaxEnabled is 0, but its fields stay in
                    // the form. Changing the mode updates the script's VatInclusive value and
                    // recalculates.
                    AppHelper.writeFormGroup($sbOut, settings, AppHelper.translate(settings, "Tax Mode"), "<div class=\"input-group\" ><select name=\"VatInclusive\"  class=\"form-control\" " + changeHandlerAttr + "=\"pU.ps." + $formId + ".VatInclusive=this.value;pU.ps." + $formId + ".calcTotal_Vat(true)\"" + " >" + "<option value='1' " + ($VatInclusive == 1 ? " selected " : "") + " >" + AppHelper.translate(settings, "Inclusive") + "</option>" + "<option value='0' " + ($VatInclusive == 0 ? " selected " : "") + " >" + AppHelper.translate(settings, "Exclusive") + "</option>" + "</select>" + "</div>");
                    AppHelper.writeFormGroup($sbOut, settings, AppHelper.translate(settings, "Value Added Tax"), ""
                            + "<div class=\"input-group\" ><span class=\"input-group-addon " + $formId + "tcurrency\">" + settings.getCurrencyHtmlEntity() + "</span>"
                            + "<input   name=\"Vat\" value=\"" + $vat + "\" type=\"text\" id=\"" + $formId + "Vat\" readonly=\"readonly\" class=\"form-control\" style=\"max-width:200px;margin-right:10px;margin-left:0;\" />"
                            + "<input   name=\"VatRate\"  type=\"text\" value=\"" + $VatRate + "\" " + changeHandlerAttr + "=\"pU.ps." + $formId + ".VatRate=this.value;pU.ps." + $formId + ".calcTotal_Vat(true)\""
                            + " maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%"
                            + "</div>");
                    AppHelper.writeFormGroup($sbOut, settings, AppHelper.translate(settings, "Consumption Tax"), ""
                            + "<div class=\"input-group\" ><span class=\"input-group-addon " + $formId + "tcurrency\">" + settings.getCurrencyHtmlEntity() + "</span>"
                            + "<input   name=\"CTax\" value=\"" + $ctax + "\"  type=\"text\" id=\"" + $formId + "CTax\" readonly=\"readonly\" class=\"form-control\" style=\"max-width:200px;margin-right:10px;margin-left:0;\" />"
                            + "<input   name=\"CTaxRate\"  type=\"text\" value=\"" + $CTaxRate + "\" " + changeHandlerAttr + "=\"pU.ps." + $formId + ".CTaxRate=this.value;pU.ps." + $formId + ".calcTotal_Vat(true)\""
                            + " maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%"
                            + "</div>");
                    AppHelper.appendString($sbOut, "</div>");
                    AppHelper.appendString($sbOut, "<div style=\"" + (settings.getSettingInt("WHTaxEnabled") == 0 ? "display:none;" : "") + " \" >");
                    // WithHolding Tax is the only amount in this group that the submit branch uses
                    // exactly as posted. Its block is hidden when WHTaxEnabled is 0.
                    AppHelper.writeNumberFormGroup($sbOut, settings, "WHTax", $whTax, settings.getCurrencyHtmlEntityAt($currencyid), AppHelper.translate(settings, "WithHolding Tax"), false, $formId, new String[]{"id", $formId + "WHTax"});
                    AppHelper.appendString($sbOut, "</div>");
                    // ToPay starts as the grand total minus the stored discount, so it matches the
                    // amount the customer owed after the last save.
                    AppHelper.writeNumberFormGroup($sbOut, settings, "ToPay", $grandTotal - $discount, settings.getCurrencyHtmlEntityAt($currencyid), AppHelper.translate(settings, "Total"), true, $formId, new String[]{"id", $formId + "ToPay", "readonly", "readonly"});
                    AppHelper.writeNumberFormGroup($sbOut, settings, "Paid", $paid, settings.getCurrencyHtmlEntityAt($currencyid), AppHelper.translate(settings, "Amount Paid"), true, $formId, new String[]{"id", $formId + "Paid"});
                    // The split-amount block is visible only when the stored receipts show split
                    // mode. The cash and bank amounts come from the first and second receipts.
                    AppHelper.appendString($sbOut, "<div id=\"" + $formId + "SplitPayment\"  style=\"" + ($pmode == 2 ? "" : "display:none") + "\">         ");
                    AppHelper.writeNumberFormGroup($sbOut, settings, "PaidCASH", $receiptAmount, settings.getCurrencyHtmlEntityAt($currencyid), AppHelper.translate(settings, "Amount Paid") + " " + AppHelper.translate(settings, "in") + " " + AppHelper.translate(settings, "CASH"), false, $formId, new String[]{"id", $formId + "PaidCASH"});
                    AppHelper.writeNumberFormGroup($sbOut, settings, "PaidBANK", $receipt2Amount, settings.getCurrencyHtmlEntityAt($currencyid), AppHelper.translate(settings, "Amount Paid") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "BANK"), false, $formId, new String[]{"id", $formId + "PaidBANK"});
                    AppHelper.appendString($sbOut, "     </div>");
                    // Poption radios: 0 cash, 1 bank, 2 both, and 3 gift voucher when vouchers are
                    // enabled. The change handlers show the bank block for 1 and 2, the split
                    // amounts only for 2, and the voucher code only for 3. The checked radio
                    // follows the mode taken from the receipts.
                    AppHelper.writeFormGroup($sbOut, settings, AppHelper.translate(settings, "Method of payment"), ""
                            + "<span style=\"padding-left:20px;\"> \n"
                            + "    <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"0\" id=\"" + $formId + "Poption_0\" " + ($pmode == 0 ? " checked=\"checked\" " : "") + " onchange=\"toggleHide('" + $formId + "bankinfodisplay','');toggleHide('" + $formId + "SplitPayment','');toggleHide('" + $formId + "giftvoucherdiv','')\"/>"
                            + "    " + AppHelper.translate(settings, "CASH") + "</span>"
                            + "<span style=\"padding-left:20px;\">"
                            + "    <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"1\" id=\"" + $formId + "Poption_1\" " + ($pmode == 1 ? " checked=\"checked\" " : "") + " onchange=\"toggleShow('" + $formId + "bankinfodisplay','');toggleHide('" + $formId + "SplitPayment','');toggleHide('" + $formId + "giftvoucherdiv','')\"/>"
                            + "    " + AppHelper.translate(settings, "BANK") + "</span>"
                            + "<span style=\"padding-left:20px;\">"
                            + "    <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"2\" id=\"" + $formId + "Poption_2\" " + ($pmode == 2 ? " checked=\"checked\" " : "") + " onchange=\"toggleShow('" + $formId + "bankinfodisplay','');toggleShow('" + $formId + "SplitPayment','');toggleHide('" + $formId + "giftvoucherdiv','')\"/>"
                            + "    " + AppHelper.translate(settings, "BOTH") + "</span>"
                            + (settings.getSettingInt("UseGiftVoucher") == 1 ? "<span  style=\"padding-left:20px;\" ><input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"3\" id=\"" + $formId + "Poption_3\" " + ($pmode == 3 ? " checked=\"checked\" " : "") + " onchange=\"toggleHide('" + $formId + "bankinfodisplay','');toggleHide('" + $formId + "SplitPayment','');toggleShow('" + $formId + "giftvoucherdiv','');\"/>" + AppHelper.translate(settings, "Gift-V") + "</span>" : ""));
                    AppHelper.appendString($sbOut, "<div id=\"" + $formId + "giftvoucherdiv\" style=\"" + ($pmode != 3 ? " display:none " : "") + "\" >");
                    AppHelper.appendTextInputMaxLengthWithId($sbOut, settings, "GiftVoucher", "", AppHelper.translate(settings, "Gift Voucher Code"), $formId + "GiftVoucher", 20);
                    AppHelper.appendString($sbOut, "</div><div id=\"" + $formId + "bankinfodisplay\" style=\"" + ($pmode != 0 && $pmode != 3 ? "" : " display:none ") + "\">");
                    AppHelper.writePopupPickerGroup($sbOut, settings, "bankaccountpicker", "BankAccID", $bankAccId, AppHelper.translate(settings, "Bank Account"), true, false, $invoiceBankInfo, new String[]{"id", $formId + "BankAccID", "popupextrahint", $formId + "j6:d1"});
                    AppHelper.writeFormGroup($sbOut, settings, AppHelper.translate(settings, "Payment Type"), "<select name=\"BankPType\" ><option value='0' " + ($bankPtype == 0 ? "selected" : "") + " > </option>" + "<option value='1' " + ($bankPtype == 1 ? "selected" : "") + ">" + AppHelper.translate(settings, "POS") + "</option>" + "<option value='2' " + ($bankPtype == 2 ? "selected" : "") + ">" + AppHelper.translate(settings, "Transfer") + "</option>" + "<option value='3' " + ($bankPtype == 3 ? "selected" : "") + ">" + AppHelper.translate(settings, "Deposit") + "</option>" + "<option value='4' " + ($bankPtype == 4 ? "selected" : "") + ">" + AppHelper.translate(settings, "Cheque") + "</option>" + "<option value='6' " + ($bankPtype == 6 ? "selected" : "") + ">" + AppHelper.translate(settings, "Payment-Gateway") + "</option>" + "<option value='5' " + ($bankPtype == 5 ? "selected" : "") + ">" + AppHelper.translate(settings, "Others") + "</option>" + "</select>");
                    AppHelper.appendTextInputMaxLengthWithId($sbOut, settings, "BankBranch", $bankBranch, AppHelper.translate(settings, "Bank Branch"), $formId + "BankBranch", 20);
                    // The bank date is converted from UTC to local time. When it is empty, the
                    // written date, in local time, is passed as the field's second value.
                    AppHelper.writeDateField($sbOut, settings, "BankDate", AppHelper.convertDateZoneUtc(settings.timeZoneOffset, $bankDate, $rs.getString("DateTimeWritten_")), AppHelper.toLocalDate(settings.timeZoneOffset, $rs.getString("DateTimeWritten_")), AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "of") + " " + AppHelper.translate(settings, "Bank Transaction"));
                    AppHelper.appendTextInputMaxLengthWithId($sbOut, settings, "BankDepositor", $depositor, AppHelper.translate(settings, "Payer") + "/" + AppHelper.translate(settings, "Depositor"), $formId + "BankDepositor", 40);
                    AppHelper.appendTextInputMaxLengthWithId($sbOut, settings, "RefNo", $refNo, AppHelper.translate(settings, "Transaction") + " " + AppHelper.translate(settings, "RefNo"), $formId + "RefNo", 20);
                    AppHelper.appendString($sbOut, "</div>");
                    // The fund picker is preset with the category pair, which is the first
                    // receipt's when there was one and the invoice's otherwise.
                    AppHelper.addFieldWithOptions($sbOut, settings, context, $formId, AppHelper.translate(settings, "Fund"), $CategoryID + "", $SubCategoryID + "");
                    // The Supplied select is hidden when items are auto-supplied, the same case in
                    // which the submit branch ignores the posted value.
                    AppHelper.appendString($sbOut, "<div style=\"" + (settings.getInvoicedItemsAutoSupplied() == 1 ? "display:none;" : "") + "\">");
                    AppHelper.writeFormGroup($sbOut, settings, AppHelper.translate(settings, "Items Supplied"), "<select  name=\"Supplied\" id=\"" + $formId + "Supplied\" ><option value='1' " + ($rs.getInt("Supplied") == 1 ? "selected" : "") + " >" + AppHelper.translate(settings, "YES") + "</option><option value='0' " + ($rs.getInt("Supplied") == 0 ? "selected" : "") + ">" + AppHelper.translate(settings, "NO") + "</option></select>");
                    AppHelper.appendString($sbOut, "</div> ");
                    AppHelper.appendTextArea($sbOut, settings, "Reason", "", AppHelper.translate(settings, "Reason/Purpose for Editing"), null, true, new String[]{"maxlength", "150", "rows", "2"});

                    // Validate first enforces split payment: both parts must be non-empty and
                    // non-zero, and they must add up to Paid, mirroring the server check. It then
                    // walks the cart rows after the header and skips any row with an empty cell 10
                    // (the blank trailing row). A discount such as "10%" on a unit price of 200
                    // becomes 20. Each item is written as 8 lines, ending with the note plus "_".
                    // An empty cart or a declined confirm stops submission.
                    AppHelper.appendString($sbOut, "<script type=\"text/javascript\">if(!pU[\"invoiceitempoppicker\"])        {        pU.createPopupPicker('invoiceitempoppicker','invoiceitempop','InvoiceSalesItemsPopJS.jsp',3,0,null);        }if($$$('SaleItemPopShowStockOnly')==1) {            $$('SaleItemPopShowStockOnly').value='';            $('#invoiceitempop_form').submit();}pU.ps."
                            + $formId + ".activerow=null;\n" + " pU.ps." + $formId + ".Validate=function()\n" + "{\n" + "\t\n" + "\t\n" + "\t\n" + "      if($$('" + $formId + "Poption_2')) {\n" + "      if($$('" + $formId + "Poption_2').checked) " + " {" + " if ($$$('" + $formId + "PaidCASH')==\"\" || $$$('" + $formId + "PaidCASH')==\"0\") {alert('" + AppHelper.translate(settings, "Both Payment Modes were selected") + " " + AppHelper.translate(settings, "so enter the amount paid in CASH") + " .');return false;}\n" + " if ($$$('" + $formId + "PaidBANK')==\"\" || $$$('" + $formId + "PaidBANK')==\"0\") {alert('" + AppHelper.translate(settings, "Both Payment Modes were selected") + " " + AppHelper.translate(settings, "so enter the amount paid to BANK/POS") + ".');return false;}\n" + " if (1*filter($$$('" + $formId + "PaidCASH'))+ 1*filter($$$('" + $formId + "PaidBANK')) != 1*filter($$$('" + $formId + "Paid'))) {alert('" + AppHelper.translate(settings, "Amount paid") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "BANK/POS") + " " + AppHelper.translate(settings, "and") + " " + AppHelper.translate(settings, "CASH") + " " + AppHelper.translate(settings, "exceeds") + " " + AppHelper.translate(settings, "the total amount to be paid") + ".');return false;}\n" + " }" + "      }\n" + "\t\n" + "\tvar items=  $(\"#" + $formId + "SalesItems\").find(\"tr\")\n" + "\tvar len=items.length;\n" + "\tvar itemsdata=\"\";\n" + "\tvar i=1;\n" + "      var ItemsCount=0;" + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n" + "\t{\n" + "\t\tvar sitem=$(items[i]).children();\n" + "      if(sitem[10].innerHTML=='') continue;\n" + "ItemsCount++; \n" + " var UnitPriceA=filter($(sitem[5]).children().eq(0).val());" + " var PDiscount=$(sitem[6]).children().eq(0).val();" + " if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ," + settings.autoPriceDPlaces + ");" + " else PDiscount=todecimal(filter(PDiscount)," + settings.autoPriceDPlaces + ");" + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n" + "\t\titemsdata+=sitem[12].innerHTML+\"\\n\";\n" + "\t\titemsdata+=sitem[10].innerHTML+\"\\n\";\n" + "\t\titemsdata+=filter($(sitem[4]).children().eq(0).val()) +\"\\n\";\n" + "\t\titemsdata+=filter(sitem[7].innerHTML)+\"\\n\";\n" + "\t\titemsdata+=sitem[18].innerHTML+\"\\n\";\n" + "\t\titemsdata+=UnitPriceA+\"\\n\";\n" + "\t\titemsdata+=PDiscount+\"\\n\";\n" + "\t        itemsdata+=\"\" +$(sitem[2]).children().eq(0).val() + \"_\";\n" + "\t}\n" + "$$('" + $formId + "Items').value=ItemsCount;" + "$$('" + $formId + "ItemsData').value=itemsdata;" + "if(itemsdata=='') {alert('" + AppHelper.translate(settings, "the cart is empty") + "'); return false;}" + "   pU.ps." + $formId + ".labela=' " + settings.getInvoiceLabel().toUpperCase() + "';\n" + "  if(pU.ps." + $formId + ".isinvoice==false) pU.ps." + $formId + ".labela=' " + settings.getQuotationLabel().toUpperCase() + "'; \n" + "\tif(!confirm('" + AppHelper.translate(settings, "About to execute") + " " + AppHelper.translate(settings, "EDITED") + " '+pU.ps." + $formId + ".labela+' " + AppHelper.translate(settings, "Transaction") + " " + AppHelper.translate(settings, "of") + " " + AppHelper.translate(settings, "Amount") + ": '+getcomboattr($$('" + $formId + "CurrencyID'),'valuesymbol')+' '+$$$('" + $formId + "Total')" + "+'\\n " + AppHelper.translate(settings, "SHOULD I CONTINUE") + "?'" + "       )) return false;\n" + "return true;" + "\t\n" + "}\n" + " pU.ps." + $formId + ".editQtyPrice=function(ele,checklm)\n" + "{\n" + " var actrowc=$(ele).parent().parent().children('td');\n" + " var tqty=filter($(actrowc[4]).children().eq(0).val());" + "if(checklm){" + " if(  !$(actrowc[5]).children().eq(0).hasClass('priceedited'))" + "{" + " var SDiscountUsed=false;\n" + " var SDiscount='';\n" + "if($$('" + $formId + "customertype1').checked && $$$('" + $formId + "CustomerID')>0) SDiscount=$('#" + $formId + "customerinfolabel span.SDiscount').attr('val')+'';\n" + " if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' && SDiscount!='' ) " + "{" + "       var PSID=actrowc[16].innerHTML ;" + "       var spti1=SDiscount.split(',');\n" + "       var $len=spti1.length;\n" + "       var $i;\n" + "      for($i=0;$i<$len;$i++)\n" + "      {\n" + "var data_=spti1[$i].split(':');\n" + "if( data_[0]==PSID) " + "{" + "SDiscountUsed=true; " + "var defaultprice=filter(actrowc[15].innerHTML);" + " var newprice=todecimal(defaultprice+defaultprice*(data_[1]/100)," + settings.autoPriceDPlaces + ");" + "$(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('" + $formId + "'),2));" + " break;" + "}\n" + "       }\n" + "}" + "if(!SDiscountUsed)" + "{" + "     var PriceDiscountPercent='';" + "if($$('" + $formId + "customertype1').checked && $$$('" + $formId + "CustomerID')>0) PriceDiscountPercent=$('#" + $formId + "customerinfolabel span.PriceDiscountPercent').attr('val')+'';\n" + "      if(UserPreferences['AllowDiscountPriceLevels']=='1' && PriceDiscountPercent>0 ) " + "{" + "   var defaultprice=filter(actrowc[15].innerHTML);" + "     var newprice=defaultprice;" + "    newprice=todecimal(defaultprice-defaultprice*(PriceDiscountPercent/100)," + settings.autoPriceDPlaces + ");\n" + "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('" + $formId + "'),2));" + "SDiscountUsed=true; " + "}" + "      else  $(actrowc[5]).children().eq(0).val(todecimal(filter(actrowc[15].innerHTML)/getToGCRate('" + $formId + "'),2));" + " }" + "  if(!SDiscountUsed)" + "{" + "  if(UserPreferences['AllowWholeSalePriceSwitching']=='1' && actrowc[17].innerHTML!='' ) " + "{" + "  var defaultprice=filter(actrowc[15].innerHTML);" + "   var newprice=defaultprice;" + "    var spti1=actrowc[17].innerHTML.split(',');\n" + "     var $len=spti1.length;\n" + "    var $i;\n" + "      for($i=0;$i<$len;$i++)\n" + " {\n" + "     var data_=spti1[$i].split(':');\n" + "     if( tqty>= 1*data_[0]) newprice=todecimal(defaultprice-defaultprice*(data_[1]/100)," + settings.autoPriceDPlaces + ");\n" + " }\n" + "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('" + $formId + "'),2));" + "}" + "  else  $(actrowc[5]).children().eq(0).val(todecimal(filter(actrowc[15].innerHTML)/getToGCRate('" + $formId + "'),2));" + " }" + "}" + "}" + "else {" + "  $(actrowc[5]).children().eq(0).addClass('priceedited');" + "}");

                    // For a quantity edit (true) on a price not marked priceedited, editQtyPrice
                    // re-derives the price from cell 15 and divides it by the rate. A
                    // product-specific SDiscount rate that matches PSID adjusts it by that
                    // percent. Otherwise a positive PriceDiscountPercent lowers it. Otherwise the
                    // last "qty:percent" break the quantity reaches applies, so "10:5,50:10" at
                    // quantity 60 turns 100 into 90. Other edits mark the price priceedited. A
                    // stock shortfall only alerts. A discount above the price resets to 0.
                    AppHelper.appendString($sbOut, " if(checklm && actrowc[12].innerHTML=='1' && tqty > (filter(actrowc[13].innerHTML)) && pU.ps." + $formId + ".isinvoice==true){ alert('" + AppHelper.translate(settings, "Units in stock") + ": '+(filter(actrowc[13].innerHTML))+' " + AppHelper.translate(settings, "of stock item") + ": '+unescape(actrowc.eq(1).children().eq(1)[0].innerHTML)+' \\n" + AppHelper.translate(settings, "is lesser than the specified  Qty") + ": '+tqty+'\\n" + AppHelper.translate(settings, "This transaction may not execute") + "!'); }\n" + " var UnitPriceA=filter($(actrowc[5]).children().eq(0).val());" + " var PDiscount=0;" + "if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && " + settings.isAccessAllowed(42) + "){\n" + "  PDiscount=$(actrowc[6]).children().eq(0).val();" + " if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ," + settings.autoPriceDPlaces + ");" + " else PDiscount=todecimal(filter(PDiscount)," + settings.autoPriceDPlaces + ");" + "}" + "if(PDiscount>UnitPriceA) {PDiscount=0; $(actrowc[6]).children().eq(0).val('');}" + "var pricecalc=UnitPriceA-PDiscount;" + "actrowc[7].innerHTML=pricecalc+'';\n" + "actrowc[8].innerHTML= getcomboattr($$('" + $formId + "CurrencyID'),'valuesymbol')+' '+format( tqty*pricecalc) ;//Total\n" + "\tpU.ps." + $formId + ".calcTotal_Vat(true);\n" + "}\n" + "pU.ps." + $formId + ".showItemSelector=function(td)\n" + "{\n" + "pU.ps." + $formId + ".activerow=$(td).parent();" + "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).val('').keyup();" + "pU.invoiceitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));" + "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).focus();" + "};\n" + "  pU.ps." + $formId + ".focusneeder=function(){" + "  if(!pU.AppClientMobile && $$('" + $formId + "SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('" + $formId + "SearchStockID').focus();\n" + "};\n" + "  pU.ps." + $formId + ".focusneeder2=function(){" + " pU.ps." + $formId + ".focusneeder();\n" + "};\n" + "    window.onfocus = function () { \n" + "    if(pU.ps." + $formId + ")   pU.ps." + $formId + ".focusneeder();\n" + "      };\n" + " pU.ps." + $formId + ".selectsearchstockid=function(ele,qty)" + "{\n" + "if(qty.value=='') {alert('Enter a quantity');$('#" + $formId + "Qtyf').focus();return false;}" + "var dat=filterAlphaNumeric($(ele).val());\n" + "dat=dat.toUpperCase();" + "var exists=$(\"tr[ssid='R_1_\"+dat+\"']\",$('#" + $formId + "SalesItems'));" + "if(exists.length==0) " + "  exists=$(\"tr[ssid='R_0_\"+dat+\"']\",$('#" + $formId + "SalesItems'));" + "if(exists.length==0) " + "exists=$(\"tr[barcode='R_1_\"+dat+\"']\",$('#" + $formId + "SalesItems'));" + "if(exists.length==0) " + "exists=$(\"tr[barcode='R_0_\"+dat+\"']\",$('#" + $formId + "SalesItems'));" + "if(exists.length==0) " + "exists=$(\"tr.bc_\"+dat,$('#" + $formId + "SalesItems'));" + "if(exists.length>0) " + "{" + "  var qtyedito=exists.eq(0).children('td').eq(4).children().eq(0);" + "    qtyedito.val( (qtyedito.val()*1) + (qty.value*1) );" + " qtyedito.blur();" + "} " + "else{" + "pU.ps." + $formId + ".activerow.children('td').eq(4).children().eq(0).val(qty.value);" + "  var item=$('.invoiceitempoptable tr.R_1_'+dat);" + "if(item.length==0) " + "item=$('.invoiceitempoptable tr.R_0_'+dat);" + "if(item.length==0) " + "item=$('.invoiceitempoptable tr.bc_'+dat).eq(0);" + "if(item.length>0) " + "{" + "pU.ps." + $formId + ".updatecart(null,item);" + "} " + "else{" + "var itemrow=pU.ps." + $formId + ".activerow;" + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + AppHelper.translate(settings, "Loading") + "...\");" + "itemrow.children('td').eq(10).text(dat);\n" + "$.ajax({" + "    type: 'GET'," + "    cache:false," + "   dataType :'xml'," + "     url: 'InvoiceSalesItemsPopJS.jsp?rpMode=2&Ctype=" + settings.getProductType() + "&SOSWUnits=1&BarcodeStockID='+dat," + "     success: function(data, textStatus)" + "{" + " var Result = data.getElementsByTagName('Result').item(0);" + "if(Result==null){ " + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> " + AppHelper.translate(settings, "No record found for Barcode  or StockID") + ": \"+dat);" + "return;" + "}" + "itemrow.attr('ssid','R_'+Result.getAttribute('Type')+'_'+Result.getAttribute('ID'));\n" + "itemrow.attr('barcode','R_'+Result.getAttribute('Type')+'_'+Result.getAttribute('Barcode'));\n" + "var actrowc=itemrow.children('td');\n" + "$(actrowc[4]).children().eq(1).text(Result.getAttribute('Measure'));" + "$(actrowc[4]).children().eq(0).attr('required','required');\n" + "var tqty=filter($(actrowc[4]).children().eq(0).val());" + " actrowc.eq(1).children().eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n" + " actrowc[3].innerHTML=Result.getAttribute('WareHouse');//WareHouse\n" + " $(actrowc[5]).children().eq(0).val(getcomboattr($$('" + $formId + "CurrencyID'),'valuesymbol')+' '+format(filter(Result.getAttribute('SellingPriceGlobal'))/getToGCRate('" + $formId + "')));//UnitPrice\n" + "$(actrowc[5]).children().eq(0).attr('required','required');\n" + "actrowc[7].innerHTML=$(actrowc[5]).children().eq(0).val();\n" + "actrowc[8].innerHTML= getcomboattr($$('" + $formId + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter(Result.getAttribute('SellingPriceGlobal'))/getToGCRate('" + $formId + "')) ;//Total\n" + " actrowc[10].innerHTML=Result.getAttribute('ID');//Service/StockID\n" + " actrowc[11].innerHTML=Result.getAttribute('SellingPriceGlobal');//BaseUnitPrice\n" + "actrowc[12].innerHTML=Result.getAttribute('Type');//Type\n" + " actrowc[15].innerHTML=Result.getAttribute('SellingPriceGlobal');//reatil price\n" + " actrowc[16].innerHTML=Result.getAttribute('PSID');//PSID\n" + " actrowc[17].innerHTML=Result.getAttribute('SDiscount');//Whole sale price Discount rates\n" + " actrowc[18].innerHTML=Result.getAttribute('Taxable');//Taxable\n" + "actrowc[13].innerHTML=Result.getAttribute('UnitsInStock');//UnistInStock\n" + "$(actrowc[4]).children().eq(0).blur();\n" + "},"
                            + "     error: function (XMLHttpreq, textStatus) {"
                            + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> " + AppHelper.translate(settings, "Barcode or StockID") + ": \"+dat+\" " + AppHelper.translate(settings, "Failed") + ":\"+textStatus);"
                            + "  }"
                            + "   });" + "pU.ps." + $formId + ".addcartrow(false);"
                            + "} "
                            + "} "
                            + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n" + "ele.value='';\n" + "ele.focus();\n"
                            + "}\n" + " pU.ps." + $formId + ".updatecart=function(active_element,tr_)\n" + "{\n" + "var tr=$(tr_);" + "\t//update object\n" + "pU.ps." + $formId + ".activerow.attr('ssid',tr.attr('sid'));\n" + "pU.ps." + $formId + ".activerow.attr('barcode',tr.attr('barcode'));\n" + " var actrowc=pU.ps." + $formId + ".activerow.children('td');\n" + " var datarowc=tr.children('td');\n" + "var type=datarowc.eq(2).attr('type')*1;" + "$(actrowc[4]).children().eq(1).text(datarowc[7].innerHTML);        " + "if(type==1) {var aqty=datarowc[4].innerHTML*1; if(aqty>0 && aqty<1)$(actrowc[4]).children().eq(0).val(aqty);}//fractions\n" + "else { var cur=actrowc.eq(4).children().eq(0).val(); if(cur=='')actrowc.eq(4).children().eq(0).val('1');}" + "var tqty=filter($(actrowc[4]).children().eq(0).val());" + " if(type==1 && tqty > (filter(datarowc[4].innerHTML))  && pU.ps." + $formId + ".isinvoice==true && UserPreferences['InvoicedItemsAutoSupplied']=='1'){ alert('UnitsInStock: '+(filter(datarowc[4].innerHTML))+' of Stock Item: '+unescape(datarowc[0].innerHTML)+' \\nis lesser than the specified  Qty: '+tqty+'\\n This transaction may not execute!'); return; }\n" + "$(actrowc[4]).children().eq(0).attr('required','required');\n" + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[0].innerHTML;//Description\n" + " actrowc[3].innerHTML=datarowc[5].innerHTML;//WareHouse\n" + " $(actrowc[5]).children().eq(0).val(getcomboattr($$('" + $formId + "CurrencyID'),'valuesymbol')+' '+format(filter(datarowc.eq(1).attr('spg'))/getToGCRate('" + $formId + "')));//UnitPrice\n" + "$(actrowc[5]).children().eq(0).attr('required','required');\n" + "actrowc[7].innerHTML=actrowc.eq(5).children().eq(0).val();\n" + "actrowc[8].innerHTML= getcomboattr($$('" + $formId + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter(datarowc.eq(1).attr('spg'))/getToGCRate('" + $formId + "')) ;//Total\n" + " actrowc[10].innerHTML=datarowc[3].innerHTML;//Service/StockID\n" + " actrowc[11].innerHTML=datarowc.eq(1).attr('spg');//BaseUnitPrice\n" + "actrowc[12].innerHTML=type;//Type\n" + " actrowc[15].innerHTML=datarowc.eq(1).attr('spg');//reatil price\n" + " actrowc[16].innerHTML=datarowc[9].innerHTML;//PSID\n" + " actrowc[17].innerHTML=datarowc[8].innerHTML;//Whole sale price Discount rates\n" + " actrowc[18].innerHTML=datarowc[6].innerHTML;//Taxable\n" + "if(type==1) actrowc[13].innerHTML=datarowc[4].innerHTML;//UnistInStock\n" + " pU.ps." + $formId + ".editQtyPrice(actrowc.eq(4).children().eq(0)[0],true);\n" + "actrowc=datarowc=null;\n" + "}\n" + " pU.ps." + $formId + ".addcartrow=function(fromblur)\n" + "{\n" + "\tvar len= $(\"#" + $formId + "SalesItems\").find(\"tr\").length;\n" + "var textval='1';\n" + "if(len>1) try{textval= $(\"#" + $formId + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(10).text();}catch(exception){}\n" + "if( textval!=''){" + "\t\n" + " var rowlen=0;" + " try{rowlen=1*$(\"#" + $formId + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(14).text();}catch(exception){}\n" + "  rowlen+=1;" + "\t\n" + "\t//construct object\n" + " var cartitemid='" + $formId + "item_'+rowlen;" + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n" + " cartitem +='<td>'+len+'</td>';//S/N\n" + " cartitem +='<td class=\"link \" onclick=\"pU.ps." + $formId + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + $formId + ".updatecart\"/><span>" + AppHelper.translate(settings, "Click to select an item") + "</span></td>';//Description\n" + " cartitem +='<td class=\" \"  style=\"" + (settings.getSettingInt("AllowAddNotesToInvoiceItems") == 1 ? "" : "display:none") + "\" ><input class=\"inlineeditor\" maxlength=\"240\" /></td>';//Notes\n" + " cartitem +='<td class=\" \" ></td>';//WareHouse\n" + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2 numeric\" value=\"\" " + changeHandlerAttr + "=\"pU.ps." + $formId + ".editQtyPrice(this,true)\" errmsg=\"Enter the Qty\"/><span></span></td>';//Qty\n" + " cartitem +='<td class=\" \" ><input class=\"inlineeditor\"  " + $readonly + " " + changeHandlerAttr + "=\"pU.ps." + $formId + ".editQtyPrice(this,false)\" /></td>';//UnitPriceA\n" + " cartitem +='<td style=\"" + $style + "\" ><input " + (settings.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + " class=\"inlineeditor2\"  " + changeHandlerAttr + "=\"pU.ps." + $formId + ".editQtyPrice(this,false)\" /></td>';" + " cartitem +='<td style=\"" + $style + "\" ></td>';" + " cartitem +='<td></td>';//Total\n" + " cartitem +='<td><a  onclick=\"pU.ps." + $formId + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n" + " cartitem +='<td class=\"hide\"></td>';//Service/StockID\n" + " cartitem +='<td class=\"hide\"></td>';//BaseUnitPrice\n" + " cartitem +='<td class=\"hide\">0</td>';//Type\n" + " cartitem +='<td class=\"hide\">0</td>';//UnitsInStock\n" + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n");
                    // Rows added by addcartrow carry the same hidden cells, empty until updatecart
                    // or the barcode lookup fills them. A row is added only when the last row
                    // already holds an item ID, so the cart always ends with one blank row.
                    // selectsearchstockid first adds the quantity to a row holding that stock ID
                    // or barcode, then tries the picker table, then asks
                    // InvoiceSalesItemsPopJS.jsp with rpMode 2 and fills the active row from the
                    // returned Result.
                    AppHelper.appendString($sbOut, " cartitem +='<td class=\"hide\"></td>';//Retail Sale Price\n cartitem +='<td class=\"hide\"></td>';//PSID\n cartitem +='<td class=\"hide\"></td>';//Whole sale price switch rate\n");
                    // calcTotal_Vat mirrors the server arithmetic. It sums line amounts (cell 8)
                    // and taxable amounts (cell 18 is 1). It clears and hides the invoice discount
                    // when any line discount is non-zero, turns a percent into an amount, and
                    // resets a discount larger than the total to 0. It floors taxable minus
                    // discount at 0 and rounds each tax to two decimals. For walk-ins, Paid is set
                    // to ToPay, matching the server's full-payment rule.
                    AppHelper.appendString($sbOut, " cartitem +='<td class=\"hide\"></td>';//Taxable\n cartitem +='</tr>';\t\n\t//inject into table object\n\t$(\"#" + $formId + "SalesItems\").append(cartitem);\n" + "cartitem=null;  \n" + " }\n" + "\tpU.ps." + $formId + ".sortcartitem();\n" + "       pU.ps." + $formId + ".focusneeder();\n" + "}\n" + " pU.ps." + $formId + ".calcTotal_Vat=function(fromblur)\n" + "{\n" + "\tvar obj= $(\"#" + $formId + "SalesItems\").find(\"tr\")\n" + "\tvar len=obj.length;\n" + "\tvar i=1;" + " var Amount=0;\n" + "  var AmountV=0;\n" + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "\t{\n" + "\t\tAmount+=(1*filter($(obj[i]).children()[8].innerHTML));\n" + "\tif(1*filter($(obj[i]).children()[18].innerHTML)==1)\t" + "             AmountV+=(1*filter($(obj[i]).children()[8].innerHTML));\n" + "\t}\n" + "  $$('" + $formId + "Total').value=Amount;\n" + "if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && " + settings.isAccessAllowed(42) + "){\n" + "var itemspecificdiscount=false;" + "for(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "{\n" + "if(1*filter($(obj[i]).children().eq(6).children().eq(0).val())!=0) {itemspecificdiscount=true;break;}\n" + "}\n" + "if(itemspecificdiscount)" + "{" + "$$('" + $formId + "DiscountPercent').value=''; \n" + "$$('" + $formId + "Discount').value=''; \n" + "$('#" + $formId + "DiscountControlDiv').addClass('hide');" + "}" + "else{" + "$('#" + $formId + "DiscountControlDiv').removeClass('hide');" + "}" + " var discountpercent=$$$('" + $formId + "DiscountPercent');\n" + " if(discountpercent!=''){$$('" + $formId + "Discount').value=todecimal((discountpercent*1/100)*Amount ," + settings.autoPriceDPlaces + ");}        \n" + " if(filter($$('" + $formId + "Discount').value)>Amount) $$('" + $formId + "Discount').value=0;\n" + "}\n" + " AmountV=AmountV-1*(filter($$('" + $formId + "Discount').value));\n" + "if(AmountV<0) AmountV=0;\n" + "$$('" + $formId + "Vat').value=todecimal( (pU.ps." + $formId + ".VatRate/100)*AmountV ,2);\n" + "$$('" + $formId + "CTax').value=todecimal( (pU.ps." + $formId + ".CTaxRate/100)*AmountV ,2);\n" + "  if(pU.ps." + $formId + ".VatInclusive==1) \n" + "  {\n" + "  $$('" + $formId + "ToPay').value=$$$('" + $formId + "Total')-1*(filter($$('" + $formId + "Discount').value));\n" + "  }\n" + "  else\n" + "  {\n" + "\t$$('" + $formId + "ToPay').value= 1*$$('" + $formId + "Total').value + $$('" + $formId + "Vat').value*1 + $$('" + $formId + "CTax').value*1 -1*(filter($$('" + $formId + "Discount').value)) ;\n" + "  }\n" + "$$('" + $formId + "Total').value=format($$$('" + $formId + "Total'));" + "$$('" + $formId + "Vat').value=format($$$('" + $formId + "Vat'));" + "$$('" + $formId + "CTax').value=format($$$('" + $formId + "CTax'));" + "$$('" + $formId + "ToPay').value=format($$$('" + $formId + "ToPay'));" + "       if( pU.ps." + $formId + ".iswalking && $$('" + $formId + "Paid')){ $$('" + $formId + "Paid').value=$$$('" + $formId + "ToPay');}" + "  if(pU.ps." + $formId + ".VatInclusive==1) \n" + "  {\n" + " $$('" + $formId + "TheTotal').value= filter($$$('" + $formId + "Total')) -filter($$$('" + $formId + "Vat')) -filter($$$('" + $formId + "CTax')) -1*(filter($$('" + $formId + "Discount').value));\n" + "  }\n" + "  else\n" + "  {\n" + " $$('" + $formId + "TheTotal').value= filter($$$('" + $formId + "Total'))-1*(filter($$('" + $formId + "Discount').value));\n" + "  }\n" + "pU.ps." + $formId + ".addcartrow(fromblur);" + "}\n" + "pU.ps." + $formId + ".deletecartitem=function(ind)\n" + "{\n" + "\t//delete item from table \n" + "\t$(\"#" + $formId + "item_\"+ind).remove();\n" + "\t\n" + "\tpU.ps." + $formId + ".calcTotal_Vat();\n" + "\treturn false;\n" + "}\n" + " pU.ps." + $formId + ".resetform=function()\n" + "{\n" + "\t$(\" .item\",$(\"#" + $formId + "SalesItems\")).remove();\n" + "\t$$('" + $formId + "Total').value=\"\";\n" + "\t$$('" + $formId + "Vat').value=\"\";\n" + "\t$$('" + $formId + "ToPay').value=\"\";\n" + "      $$('" + $formId + "Paid').value=\"0\";\n" + "      $$('" + $formId + "Discount').value=\"\";\n" + "      $$('" + $formId + "DiscountPercent').value=\"\";\n" + "     if($$('" + $formId + "PaidCASH')) $$('" + $formId + "PaidCASH').value=\"0\";\n" + "     if($$('" + $formId + "PaidBANK')) $$('" + $formId + "PaidBANK').value=\"0\";\n" + "   if($$('" + $formId + "Supplied'))   $$('" + $formId + "Supplied').value='1';\n" + "pU.ps." + $formId + ".addcartrow();" + "}\n" + "  pU.ps." + $formId + ".togglewarehouse=function(wid){" + "   if($$('SaleItemPopWareHouseID'))   $$('SaleItemPopWareHouseID').value=wid;\n" + "pU.ajaxAform($('#invoiceitempop_form'),'','');" + "};\n" + " pU.ps." + $formId + ".sortcartitem=function()\n" + "{\n" + "//get number of children in SaleItems\n" + "\tvar obj= $(\"#" + $formId + "SalesItems\").find(\"tr\")\n" + "\tvar len=obj.length;\n" + "\tvar i=1;\n" + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "\t{\n" + "\t\tobj.eq(i).children()[0].innerHTML=(i);\n" + "\t}\n" + "pU.ps." + $formId + ".activerow=obj.eq(len-1);" + "};\n" + "pU.ps." + $formId + ".addcartrow();\n" + "\t\t\t\t  </script> \n");

                    // The account picker is given the form ID and the codes 3, 38, 56, 4, 5, 6 and
                    // 55. The first four are the journal types the submit branch posts for the
                    // invoice itself.
                    AccountingReport.writeAccountPicker($sbOut, settings, context, $formId, 3, 38, 56, 4, 5, 6, 55);
                    AppHelper.appendFooterScripts($sbOut, settings, $formId);
                    break;
                }
            }
            // Every branch reaches this call unless it threw, including rpMode 1 to 3, which write
            // an empty buffer. The title is "Edit" plus the translated invoice label, and rpMode
            // is passed along with the buffer.
            AppHelper.writeOutput(request, response, context, settings, AppHelper.translate(settings, "Edit") + " " + AppHelper.translate(settings, settings.getInvoiceLabel()), $sbOut, $rpMode, false);
        } catch (Throwable $thrown) {
            // Catches everything that escaped, including the not-found and location errors and any
            // error in the form branch, none of which are caught inside. sneakyThrow throws the
            // same object again rather than a wrapper.
            throw sneakyThrow($thrown);
        }
    }

    @Override
    public String getServletInfo() {
        // The same name is passed to logSqlErrorNamed when the submit branch logs an SQL error.
        return "Sales_InvoiceEdit";
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original Throwable is thrown
        // as it is and the method never returns. The RuntimeException return type lets callers
        // write "throw sneakyThrow(x)" so that a code path visibly ends there.
        throw (T) thrown;
    }
}
