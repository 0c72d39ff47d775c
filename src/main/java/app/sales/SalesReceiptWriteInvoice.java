/*
 * Records payment of an unpaid sales invoice. The page always shows a lookup form first. When an
 * ID is given, it loads the invoice and requires that it has no receipt and belongs to the user's
 * location. It then either shows the invoice details with a payment form, or, when that form is
 * posted back, checks the payment fields and writes one or two receipts inside a database
 * transaction. In that case it also marks the invoice paid, logs the activity, sends a
 * notification and puts print links in the header buffer. The payment form posts back to this same
 * URL with a payinvoice flag and the ID, so the posting request repeats the lookup and all the
 * checks before writing anything.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps both the bare path and the .jsp form. The two forms on this page post to the .jsp path.
 */
@WebServlet(name = "Sales_ReceiptWriteInvoice", urlPatterns = { "/Sales_ReceiptWriteInvoice", "/Sales_ReceiptWriteInvoice.jsp" })
public class SalesReceiptWriteInvoice extends InvoiceWriteBase {
    // Builds the whole page into one buffer and hands it to writeOutput at the end. Every
    // exception raised inside the lookup block is caught there, so the page is still written after
    // an error.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // The session check and the module access check are called before any parameter is read or
        // any query is run.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess2(request, session, db, "16", true);
        AppHelper.getScriptName(request);
        String idParam = "";
        StringBuilder output = new StringBuilder();
        // For rpMode values 1 to 5 the switch adds no content at all, but writeOutput is still
        // called with that mode.
        int reportMode = AppHelper.getIntParam(request, "rpMode");
        // The script name prefix is carried through both forms as a hidden field. It is used to
        // make element ids unique, such as codeinput, PaidCASH and BankAccID.
        String prefix = AppHelper.getParam(request, "scriptname");
        switch (reportMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                // invoiceId stays empty when no ID is posted. The lookup below then does nothing,
                // and only the form is shown.
                String invoiceId = "";
                if (AppHelper.isNotBlank(AppHelper.getParam(request, "ID"))) {
                    invoiceId = AppHelper.getTrimmedParam(request, "ID");
                }
                // The lookup form is always output, both before the details and before the result
                // of a payment. It echoes the entered ID back HTML-escaped.
                AppHelper.appendHtml(output, new StringBuilder().append("<div   style=\"display:block; margin:0\">")
                        .append("<form  method=\"post\" class=\"left \" targetcontainer=\"1\"  action=\"Sales_ReceiptWriteInvoice.jsp\" >")
                        .append("<input type=\"hidden\" name=\"scriptname\" value=\"" + AppHelper.escapeHtml(prefix) + "\" />").append("<label> Enter the UNPAID ").append(session.getInvoiceLabel()).append("-ID:  ")
                        .append("<input id=\"" + AppHelper.escapeHtml(prefix) + "codeinput\" type=\"text\" name=\"ID\" value=\"" + AppHelper.escapeHtml(invoiceId) + "\"/> ")
                        .append("<input type=\"submit\"  class=\"btn btn-primary\" value=\"Open\"  /></label>")
                        .append("</form>")
                        .append("</div>").append("    </div>          \n").toString());
                try {
                    if (AppHelper.isNotBlank(invoiceId)) {
                        Map reportParams = new HashMap();
                        // an "OF" prefix looks the invoice up by its OF_ID instead of its ID
                        if (invoiceId.length() > 3 && invoiceId.substring(0, 2).equals("OF")) {
                            // Example: "OF123" is longer than 3 and starts with OF, so it is
                            // searched as OF_ID. "OF1" has length 3, so it falls through and is
                            // searched as ID.
                            reportParams.put("OF_ID", invoiceId + "");
                        } else {
                            reportParams.put("ID", invoiceId + "");
                        }
                        // The clause must supply everything after the Amount column, including the
                        // other columns and the FROM and WHERE parts. This is because the query
                        // below only prepends "select (Total+Vat+CTax) as Amount ,".
                        String limitClause = DefaultReport.invoiceSearch((session.getSettingOrZero("InvoiceRevertionLimit")), false, false, reportParams, session);
                        ResultSetWrapper invoice = db.query("select ((`Total`+`Vat`+`CTax`)) as `Amount` , "
                                + limitClause + "");
                        // A missing invoice raises a ConnectionException. The generic catch below
                        // turns its message into the footer text.
                        if (db.getRowCount(invoice) <= 0) {
                            throw new ConnectionException("Transaction Record not found");
                        }
                        // Only the first matching row is used.
                        invoice.next();
                        // An invoice that already has a receipt is rejected. The check also runs
                        // on the posting request, so submitting the payment form a second time
                        // fails here.
                        if (invoice.getInt("ReceiptID") != 0) {
                            throw new ConnectionException("The " + session.getInvoiceLabel() + " already has a RECEIPT associated with it");
                        }
                        // The invoice's LocationID must equal the session's location exactly.
                        if (invoice.getInt("LocationID") != session.getLocationId()) {
                            throw new ConnectionException("The transaction did not occur in your " + session.getOfficeLocationLabel() + "");
                        }
                        // The hidden payinvoice field added to the payment form selects the write
                        // path. Without it the details and the payment form are shown.
                        if (AppHelper.isNotBlank(AppHelper.getParamValue(request, "payinvoice"))) {
                            AppHelper.refreshSettings(request, db, session);
                            // These hold SQL expression text, not values, and are passed as they
                            // are to insertReceipt. Backdating below replaces them.
                            String entryDate = "UTC_TIMESTAMP()";
                            String transDate = "UTC_TIMESTAMP()";
                            double paidCash;
                            double paidBank;

                            boolean backDated = false;
                            // Backdating needs access right 151 and a non-empty TransDate.
                            // DATEDIFF(UTC_DATE(), date) is positive only for a past date. For
                            // example, a date two days ago gives Diff 2 and sets backDated, while
                            // today or a future date gives 0 or less and keeps the UTC_TIMESTAMP()
                            // defaults.
                            if (session.isAccessAllowed(151) && AppHelper.isNotBlank(AppHelper.getParamValue(request, "TransDate"))) {
                                // The posted text is quoted and escaped before it is placed into
                                // the SQL statement.
                                String quotedTransDate = quoteSqlText(AppHelper.getParamText(request, "TransDate"));
                                ResultSetWrapper rs2 = db.query("select DATEDIFF(UTC_DATE()," + quotedTransDate + ")"
                                        + " as `Diff` , Date(" + quotedTransDate + ") as `TransDate`");
                                rs2.next();
                                if (rs2.getInt("Diff") > 0) {
                                    backDated = true;
                                    // entryDate takes the quoted full date/time literal. transDate
                                    // takes the date-only string that the database returned from
                                    // Date(...).
                                    entryDate = quotedTransDate;
                                    transDate = rs2.getString("TransDate");
                                }
                                rs2.refreshRows();
                            }
                            int rcpID = 0;
                            int rcpID2 = 0;
                            // The amount to pay is always the full invoice total from the query,
                            // never a posted value, so only full payment is possible.
                            double paidAmount = invoice.getRoundedDouble("Amount");
                            int invoiceID = invoice.getInt("ID");
                            String custID = invoice.getString("CustomerID");
                            String custIDA = invoice.getString("CustomerIDA");
                            paidCash = AppHelper.getDoubleParamValue(request, "PaidCASH");
                            paidBank = AppHelper.getDoubleParamValue(request, "PaidBANK");
                            // Poption uses the radio values from the payment form: 0 is cash, 1 is
                            // bank, and 2 is split between both.
                            int Poption = AppHelper.getIntParamValue(request, "Poption");
                            if (Poption == 2) {
                                // For split payments, cash plus bank must equal the total exactly.
                                // BigDecimal.valueOf uses each double's shortest decimal string.
                                // For example, with a total of 100.00, cash 60 and bank 40 pass,
                                // while cash 60 and bank 30 throw.
                                if (BigDecimal.valueOf(paidCash).add(BigDecimal.valueOf(paidBank)).compareTo(BigDecimal.valueOf(paidAmount)) != 0) {
                                    throw new ConnectionException("Amount paid to BANK/POS and CASH exceeds the total amount to be paid");
                                }
                            }
                            // The reference number is capped at 35 characters, the same limit as
                            // the RefNo field in the form.
                            String refNo = AppHelper.getLimitedText(request, "RefNo", 35);
                            int bankAccID = AppHelper.getIntParamValue(request, "BankAccID");
                            // Bank and split payments both need a reference number and a bank
                            // account. These checks, like the earlier ones, run before the
                            // transaction begins, so a rejected request writes nothing.
                            if (Poption == 1 || Poption == 2) {
                                if (AppHelper.isBlank(refNo)) {
                                    throw new ConnectionException(
                                            AppHelper.translateText(session, "Payment Mode: BANK specified, but no Bank Transaction Refrence Number Provided"));
                                }
                            }
                            if (Poption == 1 || Poption == 2) {
                                if (bankAccID == 0) {
                                    throw new ConnectionException(AppHelper.translateText(session, "Payment Mode: BANK specified, but no Bank Account was specified"));
                                }
                            }
                            int canCash = 0;
                            // The currency and the exchange rate come from the invoice row. Each
                            // receipt is written in the invoice's currency with that rate.
                            int currency = invoice.getInt("Currency");
                            float fx = invoice.getRoundedFloat("ToGCRate");
                            // The customer row is looked up by the invoice's CustomerID. If it is
                            // missing, the request fails before the transaction starts.
                            ResultSetWrapper CPrs = db.query(" select `ID`,`CurrentBal`,`CreditLimit`,`LTID`,`LTType`,`Email`,`CanReceiveEmail`,`CanReceiveSMS`,`MobileNumber`,"
                                    + "IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName` from `customers`  where  `ID`='" + custID + "'");
                            if (!CPrs.next()) {
                                throw new ConnectionException(session.getCustomerLabel() + " Account Not Found for ID:" + custID);
                            }

                            int ledgerType = CPrs.getInt("LTID");
                            int accountLedgerType = CPrs.getInt("LTType");
                            double currentBalance = CPrs.getRoundedDouble("CurrentBal");
                            double gcAmount = paidAmount * fx;
                            double newCustomerBalance = currentBalance + gcAmount;

                            // The transaction opens only after all checks have passed. The receipt
                            // inserts and the Paid update happen inside it.
                            db.beginTransaction();

                            // When the amount is zero or less, no receipt is written and Paid is
                            // not updated, so rcpID stays 0 in the messages below.
                            if (paidAmount > 0) {
                                if (Poption != 2) {
                                    // Cash or bank alone: one receipt for the full amount, with
                                    // Poption passed as the payment mode.
                                    rcpID = insertReceipt(request, output, session, db, prefix, canCash, Poption, "", invoiceID, custID, custIDA, currency, paidAmount, ledgerType,
                                            accountLedgerType, entryDate, null, transDate, fx, "" + session.getUserId(), "");
                                } else {
                                    canCash = 0;
                                    // Split payment: the first receipt uses mode 0 for the cash
                                    // part. The second uses mode 1 for the bank part, with suffix
                                    // "2", and is given the first receipt's ID, so the order of
                                    // these two calls matters.
                                    rcpID = insertReceipt(request, output, session, db, prefix, canCash, 0, "", invoiceID, custID, custIDA, currency, paidCash, ledgerType, accountLedgerType, entryDate, null, transDate, fx, "" + session.getUserId(), "");
                                    rcpID2 = insertReceipt(request, output, session, db, prefix, canCash, 1, "2", invoiceID, custID, custIDA, currency, paidBank, rcpID, 2,
                                            entryDate, null, transDate, fx, "" + session.getUserId(), "");
                                }
                                // Paid is set to the full amount, matching the total used for the
                                // receipts.
                                db.executeUpdate("update `invoice` set `Paid`=" + paidAmount + "  where  `ID`='" + invoiceID + "'");
                            }
                            // finishRequest runs while the transaction is still open, before the
                            // commit.
                            AppHelper.finishRequest(request, db, session);
                            // If the commit fails, the exception carries the database's last
                            // errors. The log, the notification and the success header are reached
                            // only after a successful commit.
                            if (!db.commitSafely()) {
                                throw new ConnectionException(db.getLastErrors());
                            }

                            // Example log text: "Wrote Backdated Payment Receipt with ID:12, 13
                            // for Invoice: 40". The "Backdated" word and the ", 13" part appear
                            // only when they apply.
                            String note_txt = AppHelper.translate(session, "Wrote") + " ";
                            if (backDated) {
                                note_txt = note_txt + AppHelper.translate(session, "Backdated") + " ";
                            }

                            AppHelper.logActivity(request, session, db,

                                    note_txt + AppHelper.translate(session, "Payment Receipt") + " " +
                                            AppHelper.translate(session, "with") +
                                            " ID:" + rcpID +
                                            (rcpID2 > 0 ? ", " + rcpID2 : "") + " " + AppHelper.translate(session, "for")
                                            + " " + AppHelper.translate(session, session.getInvoiceLabel()) + ": " + invoiceID);

                            // The notification names only the first receipt ID, together with the
                            // full invoice amount.
                            AppHelper.sendNotification(session, db, 5, AppHelper.translate(session, "Payment Receipt") + " " + AppHelper.translate(session, "with") +
                                    " ID: " + rcpID + " " + AppHelper.translate(session, "Written") + " " +
                                    AppHelper.translate(session, "Amount") + ":" + session.getCurrencyHtmlEntityAt(currency) + paidAmount);

                            // The success message goes to the session header buffer, not to the
                            // page output. It links to the invoice print view and to each receipt;
                            // the second receipt link is added only when rcpID2 is greater than 0.
                            session.setHeaderBuffer(""
                                    + AppHelper.translateText(session, "Receipt") + " " + AppHelper.translateText(session, "with") + " ID: " + rcpID
                                    + (rcpID2 > 0 ? ", " + rcpID2 : "") + " " + AppHelper.translateText(session, "For") + " " +
                                    session.getInvoiceLabel() + ": " + invoiceID + " " + AppHelper.translateText(session, "Written") + "! "
                                    + "<br/><a  onclick='loadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&rto=1&ID=" + invoiceID + "\",\""
                                    + AppHelper.translateText(session, "Print") + " " + session.getInvoiceLabel() + ":" + invoiceID + "\"); return false;'>"
                                    + AppHelper.translateText(session, "Open") + " " + session.getInvoiceLabel() + " " + AppHelper.translateText(session, "for print")
                                    + " </a>"
                                    + "<br/><a  onclick='loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=" + rcpID + "\",\""
                                    + AppHelper.translateText(session, "Print Receipt") + ":" + rcpID + "\"); return false;'>"
                                    + AppHelper.translateText(session, "Open Receipt for print ") + "</a>"
                                    + (rcpID2 > 0 ? "<br/><a   onclick='loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=" + rcpID2 + "\",\""
                                            + AppHelper.translateText(session, "Print Second Receipt") + ":" + rcpID2 + "\"); return false;'>"
                                            + AppHelper.translateText(session, "Open second Receipt for print ") + "</a>" : "")

                            );

                        } else {

                            // Display path: collects contact details for the invoice's customer
                            // before the details table is built.
                            String lastName = "";
                            String middleName = "";
                            String firstName = "";
                            String pAddr = "";
                            String pCompanyName = "";
                            String contactName = "";
                            String contactTelephone = "";
                            String title = "";
                            int customerID = invoice.getInt("CustomerID");
                            // The customer's name is joined from first, middle and last names and
                            // trimmed.
                            ResultSetWrapper p = db.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`" + ",`Address`,"
                                    + "`State_Region`,`Country`,`CompanyName`, " + "`MobileNumber`,`PhoneNumber` from `customers`   " + "where  `ID`='" + customerID + "'");
                            p.next();
                            contactName = p.getString("CustName");
                            pCompanyName = p.getString("CompanyName");
                            contactTelephone = "";
                            title = AppHelper.nullToEmptyAlt(p.getString("Title"));
                            // The mobile number is preferred; the phone number is used only when
                            // no mobile number is present.
                            if (AppHelper.isPresent(p.getString("MobileNumber"))) {
                                contactTelephone = p.getString("MobileNumber");
                            } else {
                                contactTelephone = p.getString("PhoneNumber");
                            }
                            pAddr = p.getString("Address") + " " + p.getString("State_Region") + " " + p.getString("Country");
                            p.refreshRows();

                            // walk-in customer: details come from the alternate customer table
                            if (AppHelper.intEqualsStr(customerID, "0")) {
                                // When CustomerID is 0, the name, phone and address come from
                                // customers1, keyed by CustomerIDA. The company name and title are
                                // cleared in that case. If no such row exists, the values from the
                                // customers query are kept.
                                int altCustomerId = invoice.getInt("CustomerIDA");
                                ResultSetWrapper altCustomer = db.query("select * from `customers1`   where  `ID`='" + altCustomerId + "'");
                                if (altCustomer.next()) {
                                    contactName = altCustomer.getString("Name");
                                    contactTelephone = altCustomer.getString("Mobile");
                                    pAddr = altCustomer.getString("Address");
                                    pCompanyName = null;
                                    title = "";
                                }
                                altCustomer.refreshRows();
                            }

                            String originalInventoryCode = "";
                            // The details table escapes the customer text and the notes. Both
                            // date/time values are formatted with the session's time zone offset
                            // and date format.
                            AppHelper.appendHtml(output, "<h3 class=\"underline\">" + session.getInvoiceLabel() + "  Transaction Details</h3>" + "     <table "
                                    + "class=\"table table-condensed table-striped\"" + ">" + "       <tbody>" + "<tr><td class=\"bold2\">" + session.getInvoiceLabel() + " ID:" + "</td><td class=\"username bold2\">"
                                    + invoice.getInt("ID") + "</td></tr>" + "<tr><td>" + session.getCustomerLabel() + " ID:" + "</td><td>" + invoice.getInt("CustomerID") + "</td></tr>"
                                    + "<tr><td>" + AppHelper.translateText(session, "Phone Number") + ": " + "</td> <td>" + AppHelper.escapeHtml(contactTelephone) + "</td></tr>" + "<tr><td>"
                                    + session.getContactNameLabel() + ":" + "</td><td>" + AppHelper.escapeHtml(title) + " " + AppHelper.escapeHtml(contactName) + "</td></tr>" + "<tr><td>" + session.getCompanyNameLabel() + ":"
                                    + "</td><td>" + AppHelper.escapeHtml(pCompanyName) + "</td></tr>" + "<tr><td>" + AppHelper.translateText(session, "Address") + ": " + "</td><td>" + AppHelper.escapeHtml(pAddr) + "</td> </tr>"
                                    + "     <tr><td>" + AppHelper.translateText(session, "Date/Time") + ": " + "</td><td>"
                                    + AppHelper.formatDateTime(
                                            session.timeZoneOffset, session.getDateFormat(), invoice.getString("DateTime"))
                                    + "</td></tr>" + "     <tr><td>" + AppHelper.translateText(session, "Date/Time Written") + ": " + "</td><td>"
                                    + AppHelper.formatDateTime(
                                            session.timeZoneOffset, session.getDateFormat(), invoice.getString("DateTimeWritten"))
                                    + "</td></tr>" + "<tr><td>" + session.getOfficeLocationLabel() + " ID:" + "</td><td>" + invoice.getString("LocationID") + "</td></tr>"
                                    +

                                    "<tr><td class=\"bold2\">" + AppHelper.translateText(session, "Amount") + ": " + "</td>"
                                    + "<td class=\"username bold2\">" + session.getCurrencyHtmlEntityAt(invoice.getInt("Currency")) + " "
                                    + AppHelper.formatAmountDigits(invoice.getRoundedDouble("Amount"), 2) + "</td>" + "</tr>"
                                    +
                                    "<tr><td>" + AppHelper.translateText(session, "Written By") + "(" + session.getUserLabel() + " ID):" + "</td>" + "<td>"
                                    + invoice.getString("UserID") + " : " + session.getUserFirstName(invoice.getInt("UserID")) + "</td>" + "</tr>" +

                                    "<tr><td>" + AppHelper.translateText(session, "Notes/Remarks") + ": " + "</td><td>" + AppHelper.escapeHtml(invoice.getString("Notes")) + "</td>" + "</tr>" + "</tbody>" + "</table>"
                                    + "<hr class=\"clear\" width=\"100%\" />"

                                    + "<form class=\"dataentryform form-horizontal hideonprint\"  method=\"post\"  action=\"Sales_ReceiptWriteInvoice.jsp"
                                    + "\" targetcontainer=\"1\" >");
                            // The hidden payinvoice=1 and ID fields make the submit re-enter this
                            // page with the same ID and take the write path.
                            AppHelper.hiddenFormFields(output, prefix, session);
                            AppHelper.appendHtml(output, "<input  type=\"hidden\" name=\"payinvoice\" value=\"1\"/>" + "<input  type=\"hidden\" name=\"ID\" value=\"" + AppHelper.escapeHtml(invoiceId) + "\"/>");

                            // The amount shown here is for display only. The posting request takes
                            // the amount from the invoice again.
                            AppHelper.appendLabeledHtml(output, session, AppHelper.translateText(session, "Amount to PAY"), "<span class=\"bold2\">" + AppHelper.formatAmountWithCurrency(
                                    invoice.getRoundedDouble("Amount"),
                                    session.getCurrencyHtmlEntityAt(invoice.getInt("Currency"))) + "</span>");
                            AppHelper.addFieldWithOptions(output, session, db, prefix, AppHelper.translateText(session, "Fund"), "23", "39");
                            // The three radio values 0, 1 and 2 are the Poption codes checked in
                            // the write path. The session's default payment method pre-checks cash
                            // or bank; the split option is never pre-checked. Each option's
                            // onchange shows or hides the bank section and the split section.
                            AppHelper.appendLabeledHtml(output, session, AppHelper.translateText(session, "Method of payment"), "<span style=\"padding-left:10px;\">"
                                    + "    <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"0\" id=\"" + prefix + "Poption_0\"  "
                                    + (session.getDefaultPaymentMethod() == 0 ? " checked=\"checked\" " : "") + "   onchange=\"toggleHide('" + prefix

                                    + "bankinfodisplay','');toggleHide('" + prefix + "SplitPayment','')\"/>" +

                                    "    " + AppHelper.translateText(session, "CASH") + "</span>" +

                                    "<span style=\"padding-left:10px;\">" +
                                    "    <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"1\" id=\"" + prefix + "Poption_1\" "
                                    + (session.getDefaultPaymentMethod() == 1 ? " checked=\"checked\" " : "") + "  onchange=\"toggleShow('" + prefix

                                    + "bankinfodisplay','');toggleHide('" + prefix + "SplitPayment','')\"/>" +

                                    "    " + AppHelper.translateText(session, "BANK") + "</span>" +

                                    "<span style=\"padding-left:10px;\">" +
                                    "                   <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"2\" id=\"" + prefix

                                    + "Poption_2\"  onchange=\"toggleShow('" + prefix + "bankinfodisplay','');toggleShow('" + prefix + "SplitPayment','')\"/>" +

                                    "    " + AppHelper.translateText(session, "BOTH") + "</span>" +

                                    "");

                            // The split amount section starts hidden and its two amount fields
                            // default to 0. It is revealed only by choosing the split option.
                            AppHelper.appendHtml(output, "<div id=\"" + prefix + "SplitPayment\"  style=\"display:none\">");

                            AppHelper.appendAmountInput(output, session, "PaidCASH", "0", session.getCurrencyHtmlEntityAt(invoice.getInt("Currency")),
                                    AppHelper.translateText(session, "Amount Paid in CASH"), true, prefix, new String[] { "id", prefix + "PaidCASH" });
                            AppHelper.appendAmountInput(output, session, "PaidBANK", "0", session.getCurrencyHtmlEntityAt(invoice.getInt("Currency")),
                                    AppHelper.translateText(session, "Amount Paid to BANK"), true, prefix, new String[] { "id", prefix + "PaidBANK" });

                            // The bank details section starts hidden only when the default payment
                            // method is cash (0).
                            AppHelper.appendHtml(output, "     </div><div id=\"" + prefix + "bankinfodisplay\" style=\""
                                        +(session.getDefaultPaymentMethod() == 0 ? " display:none " : "")+"\" >");

                                AppHelper.appendPickerField(output, session, "bankaccountpicker", "BankAccID", AppHelper.translateText(session, "Bank Account"), new String[] { "id", prefix + "BankAccID",
                                        "popupextrahint", prefix + "j6:d1" });
                                // The payment type codes are listed with 6 before 5, so "Others"
                                // appears last in the list.
                                AppHelper.appendLabeledHtml(output, session, AppHelper.translateText(session, "Payment Type"), "<select name=\"BankPType\" >" +
                                        "<option value='0'> </option>" +
                                        "<option value='1'>" + AppHelper.translateText(session, "POS") + "</option>" +
                                        "<option value='2'>" + AppHelper.translateText(session, "Transfer") + "</option>" +
                                        "<option value='3'>" + AppHelper.translateText(session, "Deposit") + "</option>" +
                                        "<option value='4'>" + AppHelper.translateText(session, "Cheque") + "</option>" +
                                        "<option value='6'>" + AppHelper.translateText(session, "Payment-Gateway") + "</option>" +
                                        "<option value='5'>" + AppHelper.translateText(session, "Others") + "</option>" +
                                        "</select>");
                                AppHelper.appendTextFieldMax(output, session, "BankBranch", "N/A", AppHelper.translateText(session, "Bank Branch"), prefix + "BankBranch", 20);
                                AppHelper.appendDateField(output, session, "BankDate", "", "", AppHelper.translateText(session, "Date of Bank Transaction"));
                                AppHelper.appendTextFieldMax(output, session, "BankDepositor", "N/A", AppHelper.translateText(session, "Payer/Depositor"), prefix + "BankDepositor", 40);
                                // The RefNo field is limited to 35 characters, matching the
                                // server-side cap in the write path.
                                AppHelper.appendTextFieldMax(output, session, "RefNo", "N/A", AppHelper.translateText(session, "Transaction RefNo"), prefix + "RefNo", 35);
                                AppHelper.appendHtml(output, "</div>");

                            // The backdating field is offered under the same access right 151 that
                            // the write path checks before it honours a posted TransDate.
                            if (session.isAccessAllowed(151)) {// Allow Backdating Transactions
                                AppHelper.addDateTimeField(output, session, "TransDate", AppHelper.formatDateTimeLocal(
                                        session.timeZoneOffset), "Date/Time", false);
                            }
                            AccountingReport.writeAccountPicker(output, session, db, prefix, 5, 6);

                            AppHelper.appendHtml(output, "<p class=\"pull-right\"><input class=\"btn btn-primary\" type=\"submit\" value=\"Mark Paid\"/></p>" + "</form>");
                        }
                    }
                } catch (SQLException ex) {
                    // SQL errors are logged with the last query run and this servlet's name. The
                    // page output built so far is still written.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, getServletInfo());
                } catch (Exception e) {
                    // Validation failures (ConnectionException) and any other errors land here.
                    // Their message is shown in the footer and recorded on the connector.
                    session.setFooterBuffer(e.getMessage());
                    db.setErrorMessage(e.getMessage());
                }
        }

        // Runs for every rpMode, including 1 to 5, which added nothing to the output.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translateText(session, "Write Receipt for Unpaid " + session.getInvoiceLabel()), output, reportMode, false);
    }

    @Override
    public String getServletInfo() {
        // Returns the same name as the servlet mapping. It labels SQL errors logged by renderPage.
        return "Sales_ReceiptWriteInvoice"; //NON-NLS
    }

    // Wraps text in single quotes for use in SQL, doubling backslashes and single quotes. Null
    // becomes an empty quoted string. For example, O'Neil becomes 'O''Neil' and C:\x becomes
    // 'C:\\x'.
    private static String quoteSqlText(String value) {
        String text = value == null ? "" : value;
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
