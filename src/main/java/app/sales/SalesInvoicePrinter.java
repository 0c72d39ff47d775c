/*
 * Renders one sales invoice or quotation, chosen by the ID request parameter, either as an HTML
 * print page or, when the print layout is 2, as an XML document handed on with an XSL file name.
 * renderPage checks the session and module access, then loads the header row, staff, office and
 * customer details and passes them to the inherited writeTransactionBody. It then appends the item
 * table, totals, payment and balance lines, verification codes and footer into one StringBuilder,
 * feeding the same values into the XML builder when one exists. Product rows are written before
 * service rows and share one serial counter and one stripe flag. Failures are logged or stored in
 * the footer buffer, and whatever was built is still sent after the try block.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.BiConsumer;

import org.w3c.dom.Element;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.IntCounter;
import app.error.RowValues;
import app.error.XmlBuilder;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DefaultReport;
import lombok.SneakyThrows;

/**
 * Registers the page under both its bare path and a .jsp-suffixed path, so either URL reaches
 * renderPage.
 */
@WebServlet(name = "Sales_InvoicePrinter", urlPatterns = { "/Sales_InvoicePrinter", "/Sales_InvoicePrinter.jsp" })
public class SalesInvoicePrinter extends InvoicePrintRenderer {

    // Builds the whole printout in one pass. The order matters: the header row is read before the
    // item queries because the item queries need the resolved invoice ID, and totals are computed
    // before the item table because the email attributes and the status message use them.
    // @SneakyThrows lets the catch blocks rethrow checked exceptions in headless mode without
    // declaring them.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector globalConnector, SessionSettings sessionSettings) {
        // Runs before any request parameter is read, so no query below is built until the session
        // check has been made.
        AppHelper.checkSession(request, response, sessionSettings, globalConnector);
        String _TypeInvoice = "i";
        if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "type"))) {
            _TypeInvoice = AppHelper.getRequestText(request, "type");
        }
        boolean TypeInvoice = false;
        if (AppHelper.equalsIgnoreCaseSafe(_TypeInvoice, "i")) {
            TypeInvoice = true;
        }
        // Invoices and quotations are gated by different module codes, and the check runs before
        // any data is loaded.
        if (TypeInvoice) {
            AppHelper.checkModuleAccess(request, sessionSettings, globalConnector, "78", true);
        } else {
            AppHelper.checkModuleAccess(request, sessionSettings, globalConnector, "81", true);
        }
        boolean isDeleted = false;
        // Both the del and edited flags need only a non-blank value and require module 220. If
        // both are given, isDeleted and isHistory are both true: the title shows DELETED, because
        // the ternary tests isDeleted first, while the item tables get the "_e" suffix, because
        // that assignment comes later.
        if (AppHelper.isNotBlank(AppHelper.getParam(request, "del"))) {
            AppHelper.checkModuleAccess(request, sessionSettings, globalConnector, "220", true);
            isDeleted = true;
        }
        String InvEditSN = "";
        boolean isHistory = false;
        if (AppHelper.isNotBlank(AppHelper.getParam(request, "edited"))) {
            AppHelper.checkModuleAccess(request, sessionSettings, globalConnector, "220", true);
            isHistory = true;
        }
        // These locals are declared outside the try so that the output step after the catch blocks
        // can still see printtype, xml, context and ID_ after a failure part-way through.
        String ID_ = "";
        String xOrder = "";
        StringBuilder context = new StringBuilder();
        XmlBuilder xml = null;
        int printtype = 0;
        String PayMode = "";
        String BankType = "";
        String receiptNo = "";
        String bankAccountNo = "";
        String Terminal = "";
        String TrxRemark = "";
        String staffName = "";
        String TrxMSg = "";
        String Trxfrom = "";
        String Trxto = "";
        String trxbankname = "";
        String MoneyGrameNo = "";
        String PayLinkRemark = "";
        double payLinkCharges = 0.00;
        String PayLinkURL = "";
        long PayLinkExpiryDate = 0;
        List customerFields = null;
        List transactionFields = null;
        int showSignature = 0;
        String signature = null;
        ResultSetWrapper rs;
        String sitems = "";
        String qitems = "";
        String citems = "";
        String _ItemSn = "";
        try {
            if (false) throw new SQLException();
            // When this setting is 1, item rows gain a "/StockID" or "/ServiceID" suffix, the QR
            // transaction code becomes possible, and the three short check codes are emitted near
            // the end.
            boolean enableVerifications = sessionSettings.getSettingInt("UseInvoiceVerificationApp") == 1;
            ID_ = AppHelper.getRequestText(request, "ID");
            // With no ID but getxmldata=1, a sample record is printed instead. For invoices that
            // is the ID stored under the name invoice in sequences_id; for quotations it is the
            // first invoicep row. If neither query returns a row, ID_ stays blank and the check
            // below fails.
            if (AppHelper.isBlank(ID_) && AppHelper.getIntParam(request, "getxmldata") == 1) {
                String s1;
                if (TypeInvoice) {
                    s1 = " select `ID` from `sequences_id` where `Name`='invoice'";
                } else {
                    s1 = "select `ID` from `invoicep` limit 1";
                }
                ResultSetWrapper rs1 = globalConnector.query(s1);
                if (rs1.next()) {
                    ID_ = rs1.getString("ID");
                }
                rs1.refreshRows();
            }
            String accessCondition = "";
            String accessTable = "";
            // A blank reference stops the page before any lookup query is built. The message
            // reaches the footer buffer through the generic catch unless headless mode rethrows
            // it.
            if (AppHelper.isBlank(ID_)) {
                throw new ConnectionException("Reference number  not provided");
            }
            String s1;
            // Only the ID is escaped through sqlLiteral. The other values spliced into later
            // queries come from database columns or integer parsing.
            String idLiteral = sqlLiteral(ID_);
            // There are three table choices. The live or "_d" deleted header table is used for
            // invoices and quotations, and the "_e" edit-history table is used only when edited is
            // set on an invoice. An edited quotation therefore falls back to the normal quotation
            // query.
            if (!isHistory || !TypeInvoice) {
                if (TypeInvoice) {
                    // For example, with del set and ID 42 this joins `invoice_d` and
                    // `invoice_cust` on ID=__ID and requires both ID and __ID to equal '42'.
                    s1 = " select `invoice" + (isDeleted ? "_d" : "") + "`.*,`invoice_cust`.* from `invoice"
                            + (isDeleted ? "_d" : "") + "`,`invoice_cust`  where `invoice"
                            + (isDeleted ? "_d" : "") + "`.`ID`=`invoice_cust`.`__ID` and `ID`='" + idLiteral + "' and `__ID`='" + idLiteral + "'";
                } else {
                    s1 = " select `invoicep" + (isDeleted ? "_d" : "") + "`.*,`invoicep_cust`.*  from `invoicep"
                            + (isDeleted ? "_d" : "") + "`,`invoicep_cust`  where  `invoicep" + (isDeleted ? "_d" : "") + "`.`ID`=`invoicep_cust`.`__ID` and `ID`='" + idLiteral + "' and `__ID`='" + idLiteral + "'";
                }
            } else {
                // History rows are matched by EditSN rather than ID. The customer-field join still
                // uses the live invoice_cust table keyed by the invoice's own ID.
                s1 = " select `invoice_e`.*,`invoice_cust`.* from `invoice_e`,`invoice_cust`  where `invoice_e`.`ID`=`invoice_cust`.`__ID` and `invoice_e`.`EditSN`='" + idLiteral + "'";
            }
            // Without access code 244 the user can print only records whose UserID is their own.
            // The extra condition is simply appended to whichever query was chosen above.
            if (!sessionSettings.isAccessAllowed(244)) {
                s1 += " and `UserID`=" + sessionSettings.getUserId();
            }
            // An optional CustomerID parameter narrows the match further. getAbsIntParam turns it
            // into a non-negative integer before it is concatenated.
            if (AppHelper.isNotBlank(AppHelper.getParam(request, "CustomerID"))) {
                int customerID = AppHelper.getAbsIntParam(request, "CustomerID");
                s1 += " and `CustomerID`=" + customerID;
            }
            ResultSetWrapper rs3 = globalConnector.query(s1);
            // A missing row and a row whose ID reads as 0 both raise the same not-found message,
            // which uses the configured invoice or quotation label.
            if (!rs3.next()) {
                throw new ConnectionException((TypeInvoice ? sessionSettings.getInvoiceLabel() : sessionSettings.getQuotationLabel()) + "  not found for ID:" + ID_);
            }
            if (rs3.getInt("ID") == 0) {
                throw new ConnectionException((TypeInvoice ? sessionSettings.getInvoiceLabel() : sessionSettings.getQuotationLabel()) + "  not found for ID:" + ID_);
            }
            // In history mode the request ID was an edit serial. It is kept in InvEditSN for the
            // item queries, and ID_ becomes the real invoice ID used in links, codes and the
            // output name.
            if (isHistory && TypeInvoice) {
                InvEditSN = ID_;
                ID_ = rs3.getString("ID");
            }
            String NewOfficeID = rs3.getString("OF_ID");
            // DateTime joins the date and time columns for display. DateTime_ is the same text
            // converted to epoch time with the session's time-zone offset, and it feeds the
            // transaction code.
            String DateTime = rs3.getString("DateTime") + " " + rs3.getString("DateTime_");
            long DateTime_ = AppHelper.epochFromDateTime(sessionSettings.timeZoneOffset, rs3.getString("DateTime") + " " + rs3.getString("DateTime_"));
            String CustID = rs3.getString("CustomerID");
            String CustIDA = rs3.getString("CustomerIDA");
            int CurrencyID = rs3.getInt("Currency");
            // The currency's major and fractional unit words are looked up by the record's
            // currency index and used later for the amount in words.
            String CurrencyWord = sessionSettings.getCurrencyWordAt(CurrencyID);
            String CurrencyFraction = sessionSettings.getCurrencyWordFractionAt(CurrencyID);
            // Columns that exist only on invoices (CurrentBal, Paid, Change, Supplied, ReceiptID)
            // are read only on the invoice path. Quotations keep the zero defaults, so they never
            // show payment or balance lines.
            double CurrentBal = 0;
            if (TypeInvoice) {
                CurrentBal = rs3.getRoundedDouble("CurrentBal");
            }
            int VatInclusive = rs3.getInt("VatInclusive");
            double VatRate = rs3.getRoundedDouble("VatRate");
            double ToGCRate = rs3.getRoundedDouble("ToGCRate");
            double Total = rs3.getRoundedDouble("Total");
            double Discount = rs3.getRoundedDouble("Discount");
            double Vat = rs3.getRoundedDouble("Vat");
            double ctax = rs3.getRoundedDouble("CTax");
            double whtax = rs3.getDouble("WHTax");
            double Paid = 0;
            double Change = 0;
            if (TypeInvoice) {
                Paid = rs3.getRoundedDouble("Paid");
                Change = rs3.getRoundedDouble("Change");
            }
            int receiptID = 0;
            int PayType = 0;
            String PayType_ = "";
            if (TypeInvoice) {
                // The receipt is looked up only when something was paid. PaymentMode later decides
                // the Mode label: 1 gives BANK plus the suffix, 3 gives GIFT-VOUCHER, and anything
                // else gives CASH.
                if (Paid > 0) {
                    receiptID = rs3.getInt("ReceiptID");
                    ResultSetWrapper rs2 = globalConnector.query("select * from `receipts` where `ID`=" + receiptID);
                    if (rs2.next()) {
                        PayType = rs2.getInt("PaymentMode");
                        // BankPType values 1 to 6 add a suffix such as "-POS"; any other value
                        // leaves PayType_ empty, so a bank payment then prints just "BANK".
                        switch (rs2.getInt("BankPType")) {
                            case 1:
                                PayType_ = "-POS";
                                break;
                            case 2:
                                PayType_ = "-Transfer";
                                break;
                            case 3:
                                PayType_ = "-Deposit";
                                break;
                            case 4:
                                PayType_ = "-Cheque";
                                break;
                            case 5:
                                PayType_ = "-Others";
                                break;

                            case 6:
                                PayType_ = "-Payment-Gateway";
                                break;
                        }
                    }
                    rs2.refreshRows();
                }
            }
            // Quotations count as supplied, which keeps the supplied/not-supplied wording
            // meaningful only for invoices.
            boolean InvoiceSupplied = true;
            if (TypeInvoice) {
                InvoiceSupplied = rs3.getInt("Supplied") == 1;
            }
            String UserID = rs3.getString("UserID");
            String OfficeID = rs3.getString("LocationID");
            String Notes = rs3.getString("Notes");
            xOrder = "";
            String tdate = "";
            // Invoices show the time the record was written; quotations reuse their transaction
            // date and time. Either way the value is formatted with the session date pattern and
            // time-zone offset.
            if (TypeInvoice) {
                tdate = rs3.getString("DateTimeWritten") + " " + rs3.getString("DateTimeWritten_");
            } else {
                tdate = rs3.getString("DateTime") + " " + rs3.getString("DateTime_");
            }
            String formatedtdate = AppHelper.formatDatePatternValue(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), tdate);
            double discperc = 0.00;
            // The discount percentage is measured against the pre-discount amount. Example: Total
            // 90, Discount 10, VatInclusive 0 gives 10/(90+10)*100 = 10%. With VatInclusive 1 and
            // Vat 5 it gives 10/(90+5+10)*100 ≈ 9.52%. With a zero discount the division is
            // skipped.
            if (Discount != 0) {
                discperc = (Discount / (Total + (VatInclusive * Vat) + (VatInclusive * ctax) + Discount)) * 100.00;
            }
            String CCheader = "";
            // When the setting is on, a CustomerID of "0" marks a walk-in sale and prints CASH;
            // every other customer prints CREDIT. With the setting off the header text is empty.
            if (sessionSettings.getSettingInt("ShowCASH_CREDITonInvoice") == 1) {
                CCheader = "CREDIT ";
                if (CustID.equalsIgnoreCase("0")) {
                    CCheader = "CASH ";
                }
            }
            String title_ = "";
            if (TypeInvoice) {
                // Example: a deleted walk-in invoice with label "Invoice" and the CASH/CREDIT
                // setting on gives " DELETED CASH INVOICE". Quotation titles never carry the
                // CASH/CREDIT word.
                title_ = "" + (isDeleted ? " DELETED " : (isHistory) ? " EDIT HISTORY " : "") + CCheader + sessionSettings.getInvoiceLabel().toUpperCase();
            } else {
                title_ = "" + (isDeleted ? " DELETED " : (isHistory) ? " EDIT HISTORY " : "") + sessionSettings.getQuotationLabel().toUpperCase();
            }
            int InventoryCheckStatus = 0;
            boolean hasWHMAccess = false;
            boolean hasServiceCollectedAccess = false;

            if (TypeInvoice) {
                boolean AllowSuppy = sessionSettings.isAccessAllowed(192);
                boolean AllowSuppyInLoc = sessionSettings.isAccessAllowed(192);
                if (AllowSuppy || AllowSuppyInLoc) {
                    hasWHMAccess = true;
                }
                if (sessionSettings.getInvoicedItemsAutoSupplied() == 1) {
                    hasWHMAccess = false;
                }
                boolean w = false;
                if (AllowSuppy && rs3.getInt("Supplied") == 0) {
                    w = true;

                } else if (AllowSuppyInLoc && rs3.getInt("LocationID") == sessionSettings.getLocationId() && rs3.getInt("Supplied") == 0) {
                    w = true;
                }
                boolean AllowServiceCollectedStatusUpdate = sessionSettings.isAccessAllowed(149);
                boolean AllowServiceCollectedInLocStatusUpdate = sessionSettings.isAccessAllowed(150);
                if (AllowServiceCollectedStatusUpdate && (rs3.getInt("LocationID") == sessionSettings.getLocationId() || sessionSettings.getUserId() == 1)) {
                    hasServiceCollectedAccess = true;
                }
                boolean w2 = false;
                if (AllowServiceCollectedInLocStatusUpdate && rs3.getInt("LocationID") == sessionSettings.getLocationId()) {
                    w2 = true;
                }
            }
            // transactionFields is created lazily. If no due date, valid-to date or custom field
            // applies, it stays null and the bottom custom-field block is skipped.
            if (TypeInvoice) {
                if (AppHelper.isNotBlank(rs3.getString("DPaymentDue"))) {
                    if (transactionFields == null) {
                        transactionFields = new ArrayList();
                    }
                    transactionFields.add(new RowValues("DPaymentDue", AppHelper.formatDisplayDate(sessionSettings.getDateFormat(), rs3.getString("DPaymentDue")), "DATE", "0", "1", "1", "Payment Due Date", ""));
                }
            } else {
                if (AppHelper.isNotBlank(rs3.getString("QValidTo"))) {
                    if (transactionFields == null) {
                        transactionFields = new ArrayList();
                    }
                    transactionFields.add(new RowValues("QValidTo", AppHelper.formatDisplayDate(sessionSettings.getDateFormat(), rs3.getString("QValidTo")), "DATE", "0", "1", "1", "Valid Till", ""));
                }
            }
            // The custom-field definitions come from `invoice_cust_fields` or
            // `invoicep_cust_fields`, depending on the type, ordered by DataType. Each definition
            // names a column that is read from the header row rs3.
            rs = globalConnector.query("SELECT * FROM `invoice" + (TypeInvoice ? "" : "p") + "_cust_fields` order by `DataType` asc");
            if (rs.getRowCount() > 0) {
                if (transactionFields == null) {
                    transactionFields = new ArrayList();
                }
                while (rs.next()) {
                    // Each field value is fetched from rs3 by the column name stored in the
                    // definition row. This is why rs3 must stay positioned on its row until the
                    // loop ends and is refreshed only afterwards.
                    String value = ((rs3.getString(rs.getString("FieldName")) + "").trim());
                    if (AppHelper.equalsIgnoreCaseSafe(rs.getString("DataType"), "DATETIME")) {
                        value = AppHelper.formatTimeTo12h(sessionSettings.timeZoneOffset, value);
                    }
                    transactionFields.add(new RowValues(rs.getString("FieldName"), value, rs.getString("DataType"), rs.getString("EditOnPrintPage"), rs.getString("PrintableOnPrintPage"), rs.getString("DisplayPosition"), rs.getString("FieldLabel"), rs.getString("ListValues")));
                }
            }
            rs.refreshRows();
            // All reads from the header row happen above this point, so rs3 can be released here.
            rs3.refreshRows();
            Map map = new HashMap();

            // Staff name and signature come from three chained lookups: users gives StaffID, staff
            // gives the name, and users_cust gives the signature settings. Any failure in the
            // chain leaves staffName empty, showSignature 0 and signature null.
            try {
                s1 = " select `StaffID` from `users`  where  `UID`='" + UserID + "'";
                ResultSetWrapper rs1 = globalConnector.query(s1);
                rs1.next();

                s1 = " select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='" + rs1.getString("StaffID") + "'";
                rs1 = globalConnector.query(s1);
                rs1.next();
                staffName = AppHelper.trimString(rs1.getString("Title") + " " + rs1.getString("FirstName"));

                s1 = " select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='" + UserID + "'";
                rs1 = globalConnector.query(s1);
                rs1.next();
                showSignature = rs1.getInt("ShowSignature");
                signature = rs1.getString("Signature");
                rs1.refreshRows();
            } catch (Exception ex) {
                // missing staff or signature details leave the defaults
            }

            // The office block uses the record's LocationID. Its name, address, phone, email and
            // website are printed by writeTransactionBody.
            s1 = " select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + OfficeID + "'";
            ResultSetWrapper rs4 = globalConnector.query(s1);
            rs4.next();
            String LocationName = rs4.getString("Name");
            String LocationAddress = rs4.getString("Address");
            String LocationPhone = rs4.getString("PhoneNumber");
            String OfficeEmail = rs4.getString("OfficeEmail");
            String OfficeWebsite = rs4.getString("OfficeWebsite");
            rs4.refreshRows();

            // The sub-total adds the discount back. Example: Total 90, Discount 10, Vat 5, CTax 2.
            // With VatInclusive 1, grtot is 107 and so is GrandTotal. With VatInclusive 0, grtot
            // is 100 and GrandTotal is 107. Either way the printed Total, GrandTotal minus
            // Discount, is 97.
            double GrandTotal = 0.0;
            double grtot = 0;
            grtot = Total + Discount;
            if (VatInclusive == 1) {
                grtot += Vat + ctax;
                GrandTotal = grtot;
            } else {
                GrandTotal = grtot + Vat + ctax;
            }

            // The customer row is joined with its custom-field table so that the printout fields
            // below can read any custom column by name from rs5.
            s1 = " select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email`,`CanReceiveEmail`,`CurrentBal` , `customers_cust`.* from `customers`,`customers_cust`   where  `ID`='" + CustID + "' and `customers`.`ID` = `customers_cust`.`__ID`";
            ResultSetWrapper rs5 = globalConnector.query(s1);
            rs5.next();
            double CustomerBal = rs5.getRoundedDouble("CurrentBal");
            String CName = rs5.getString("CustName");
            String CompanyName = rs5.getString("CompanyName");
            String CurrentDeposited = "";
            String Title = AppHelper.nullToEmptyAlt(rs5.getString("Title"));
            String cmobile;
            // The mobile number is preferred, and the phone number is used when the mobile column
            // is not a non-null string.
            if (AppHelper.isNotNullString(rs5.getString("MobileNumber"))) {
                cmobile = rs5.getString("MobileNumber");
            } else {
                cmobile = rs5.getString("PhoneNumber");
            }
            String Address = rs5.getString("Address") + " " + rs5.getString("State_Region") + " " + rs5.getString("Country");
            int CanReceiveEMAIL = rs5.getInt("CanReceiveEmail");
            String Email = "";
            // These request attributes are set only when the customer accepts email. __tramount
            // uses the same net total as the printed Total, formatted with the record currency's
            // symbol.
            if (CanReceiveEMAIL == 1) {
                Email = rs5.getString("Email");
                request.setAttribute("__email", Email);
                request.setAttribute("__trdesc", (TypeInvoice) ? sessionSettings.getInvoiceLabel() : sessionSettings.getQuotationLabel());
                request.setAttribute("__cname", Title + " " + CName + (AppHelper.isNotBlank(CompanyName) ? " (" + CompanyName + ")" : ""));
                request.setAttribute("__tramount", AppHelper.formatMoneyWithSymbol(GrandTotal - Discount, sessionSettings.getCurrencyHtmlEntityAt(CurrencyID)));
                request.setAttribute("__trdate", DateTime);
                request.setAttribute("__trstaff", staffName);
            }
            // Custom customer fields are added only for a real customer (CustomerID not "0") and
            // only for definitions flagged ShowOnPrintOut, in DisplayOrder.
            if (!CustID.equals("0")) {
                rs = globalConnector.query("SELECT * FROM `customers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc");
                if (rs.getRowCount() > 0) {
                    customerFields = new ArrayList();
                    while (rs.next()) {
                        String fn = rs.getString("FieldLabel");
                        String val = ((rs5.getString(rs.getString("FieldName")) + "").trim());
                        if (!val.isEmpty()) {
                            // Values are converted by type. DATETIME uses the session date
                            // pattern. BOOL prints "No" for "0" and "Yes" for anything else.
                            // THREESTATES maps "1" to Completed, "-1" to Not Yet and any other
                            // value to In Progress. Other types are printed as stored, and empty
                            // values are skipped entirely.
                            switch (rs.getString("DataType")) {
                                case "DATETIME":
                                    val = AppHelper.formatDatePatternValue(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), val);
                                    break;
                                case "BOOL":
                                    val = (val.equals("0") ? "No" : "Yes");
                                    break;
                                case "THREESTATES":
                                    switch (val) {
                                        case "1":
                                            val = "Completed";
                                            break;
                                        case "-1":
                                            val = "Not Yet";
                                            break;
                                        default:
                                            val = "In Progress";
                                            break;
                                    }
                                    break;
                            }
                            customerFields.add(new RowValues(fn, val));
                        }
                    }
                }
                rs.refreshRows();
                // With hotel rooms enabled, the room currently held by the customer is added as
                // one more printed field. The list is created here if no custom field created it
                // first.
                if (sessionSettings.getUseHotelRooms() == 1) {
                    rs = globalConnector.query("select `RoomCode` from `ht_rooms` where `CurrentCustomerID`='" + CustID + "'");
                    if (rs.next()) {
                        String fn = rs.getString("RoomCode");
                        if (customerFields == null) {
                            customerFields = new ArrayList();
                        }
                        customerFields.add(new RowValues("Hotel Room-No.", fn));
                    }
                    rs.refreshRows();
                }

            }
            rs5.refreshRows();
            // For a walk-in sale the balance is zeroed and name, mobile and address come from
            // customers1 using CustomerIDA. If that lookup finds no row, the values read above are
            // kept.
            if (AppHelper.equalsIgnoreCaseSafe(CustID, "0")) {
                CustomerBal = 0;
                s1 = "select * from `customers1`   where  `ID`='" + CustIDA + "'";
                rs5 = globalConnector.query(s1);
                if (rs5.next()) {
                    CName = rs5.getString("Name");
                    cmobile = rs5.getString("Mobile");
                    Address = rs5.getString("Address");
                    CompanyName = null;
                    Title = "";
                    // The email flag reused here was read from the customers row for ID "0" above;
                    // the address itself comes from customers1.
                    if (CanReceiveEMAIL == 1) {
                        Email = rs5.getString("Email");
                        request.setAttribute("__email", Email);
                        request.setAttribute("__trdesc", (TypeInvoice) ? sessionSettings.getInvoiceLabel() : sessionSettings.getQuotationLabel());
                        request.setAttribute("__cname", Title + " " + CName + (AppHelper.isNotBlank(CompanyName) ? " (" + CompanyName + ")" : ""));
                    }
                }
                rs5.refreshRows();
            }

            String customerLabel = sessionSettings.getCustomerLabel();
            String contactLabel = sessionSettings.getContactNameLabel();
            String companyLabel = sessionSettings.getCompanyNameLabel();
            xOrder = "";
            // xOrder carries an English Invoice or Quotation word, prefixed with DELETED or EDIT
            // HISTORY, and is passed to writeTransactionBody.
            if (TypeInvoice) {
                xOrder += "" + (isDeleted ? " DELETED " : (isHistory) ? " EDIT HISTORY " : "") + " Invoice";
            } else {
                xOrder += "" + (isDeleted ? " DELETED " : (isHistory) ? " EDIT HISTORY " : "") + "Quotation";
            }
            // The layout comes from the session (separate settings for invoices and quotations).
            // getxmldata or getjsondata forces layout 2, and a non-blank PL parameter overrides
            // both. For example, PL=1 with getxmldata=1 prints layout 1.
            if (TypeInvoice) {
                printtype = sessionSettings.getPrintLayout();
            } else {
                printtype = sessionSettings.getPrintLayout3();
            }

            if (AppHelper.getIntParam(request, "getxmldata") == 1) {
                printtype = 2;
            }
            if (AppHelper.getIntParam(request, "getjsondata") == 1) {
                printtype = 2;
            }
            if (AppHelper.isNotBlank(AppHelper.getParam(request, "PL"))) {
                printtype = AppHelper.getIntParam(request, "PL");
            }

            // The XML builder exists only for layout 2. Every later "xml != null" branch therefore
            // runs only in that layout.
            if (printtype == 2) {
                xml = new XmlBuilder();
            }
            // Both flags are switched on by the mere presence of the parameter, whatever its
            // value. css4pdfprint drops interactive links and scripts, and html4mail adds inline
            // styles and drops print-page controls.
            boolean css4pdfprint = (AppHelper.getParam(request, "css4pdfprint") != null);
            boolean html4mail = (AppHelper.getParam(request, "html4mail") != null);
            // Hands every header value to the inherited writer, together with the table name, a
            // reference built from "I" or "Q" plus the office ID, the layout, the two field lists
            // and the XML builder.
            writeTransactionBody(context, sessionSettings, request, globalConnector, (TypeInvoice) ? "invoice" : "invoicep", "" + title_, LocationName, LocationPhone, LocationAddress, OfficeEmail, OfficeWebsite,
                    staffName, CName, Title, CompanyName, cmobile, Address, DateTime,
                    CustID, customerLabel, contactLabel, companyLabel, CustomerBal,
                    UserID, CurrencyWord, CurrencyFraction,
                    ((TypeInvoice) ? "I" : "Q") + OfficeID,
                    ID_,
                    NewOfficeID, xOrder,
                    printtype, CurrencyID, formatedtdate, customerFields, transactionFields, (TypeInvoice) ? "invoice" : "invoicep", xml);
            // Called right after the header writer and before the item container is opened.
            writeEmpty(context, DateTime, UserID);
            AppHelper.appendString(context, "<div id=\"leftsidecontentifneeded\"></div>");
            // This container is closed near the end of the non-XML branch, after the footer
            // message and verification script.
            AppHelper.appendString(context, "<div id=\"subcontentdiv\" style=\"" + (html4mail ? "float:left;width:100%; clear:both;margin-top:10px;" : "") + "\">");
            double SQty = 0;
            int hasProducts = 0;
            int hasItems = 0;
            String query1;
            Map parentKeys = new HashMap();
            String eitem = "";
            // The item tables use the same suffix scheme as the header: "_d" for deleted records
            // and "_e" for history. History wins if both flags are set.
            if (isDeleted) {
                eitem = "_d";
            }
            if (isHistory) {
                eitem = "_e";
                parentKeys.put("EditSN", InvEditSN);
            } else {
                // Both key names get the same ID, so one map serves the product builder and the
                // service builder for either invoices or quotations.
                parentKeys.put("InvoiceID", ID_);
                parentKeys.put("PInvoiceID", ID_);
            }
            // Products are read before services, each ordered by its own ID. Both queries run
            // before any row is printed so that header columns can depend on which kinds exist.
            if (TypeInvoice) {
                query1 = "SELECT " + DefaultReport.buildProductItemsQuery(eitem, parentKeys) + "  order by   `ProductID` ASC";
            } else {
                query1 = "SELECT " + DefaultReport.buildProductPItemsQuery(eitem, parentKeys) + "  order by   `ProductID` ASC";
            }
            ResultSetWrapper sitem = globalConnector.query(query1);
            // hasProducts and hasItems are 0/1 flags taken from the row counts. They decide column
            // visibility, links and the status wording.
            if (sitem.getRowCount() > 0) {
                hasProducts = 1;
            }
            if (TypeInvoice) {
                query1 = "SELECT " + DefaultReport.buildServiceItemsQuery(eitem, parentKeys) + "  order by   `ServiceID` ASC";
            } else {
                query1 = "SELECT " + DefaultReport.buildServicePItemsQuery(eitem, parentKeys) + "  order by   `ServiceID` ASC";
            }
            ResultSetWrapper ritem = globalConnector.query(query1);
            if (ritem.getRowCount() > 0) {
                hasItems = 1;
            }
            String sql;
            Map cFields = new HashMap();
            // Custom item columns from products and services are merged into one map keyed by
            // FieldName. A service field with the same name as a product field replaces the
            // product entry, label and visibility included.
            if (hasProducts == 1) {
                sql = "select `FieldName`,`FieldLabel`,  `ShowOnPrintOut` from `products_cust_fields` order by `DisplayOrder` asc";
                ResultSetWrapper rs1 = globalConnector.query(sql);
                while (rs1.next()) {
                    cFields.put(rs1.getString("FieldName"), new NamedSetting(this, rs1.getString("FieldName"), rs1.getString("FieldLabel"), rs1.getInt("ShowOnPrintOut") == 1));
                }
                rs1.refreshRows();
            }
            if (hasItems == 1) {
                sql = "select `FieldName`,`FieldLabel`, `ShowOnPrintOut` from `services_cust_fields` order by `DisplayOrder` asc";
                ResultSetWrapper rs1 = globalConnector.query(sql);
                while (rs1.next()) {
                    cFields.put(rs1.getString("FieldName"), new NamedSetting(this, rs1.getString("FieldName"), rs1.getString("FieldLabel"), rs1.getInt("ShowOnPrintOut") == 1));

                }
                rs1.refreshRows();
            }
            // The Print Items links appear only when the invoice has both products and services.
            // The wrapping paragraph is still emitted when only one kind exists.
            if (sessionSettings.getSettingInt("AllowPrintInvoiceItemsOnPrintPage") == 1 && !html4mail) {
                AppHelper.appendString(context, "<p class=\"hideonprint left\" style='margin:0;'> ");
                if (hasProducts == 1 && hasItems == 1) {
                    AppHelper.appendString(context, "<br/><a class=\"hideonprint\" onclick=\"printPitems()\" >Print " + sessionSettings.getProductLabel() + " Items</a>"
                            + "<br/><a class=\"hideonprint\" onclick=\"printSitems()\" >Print " + sessionSettings.getServiceLabel() + " Items</a>");
                }
                AppHelper.appendString(context, "</p>");
            }
            if (TypeInvoice) {
                // The way-bill and return-inwards links appear only on a live invoice with
                // products, outside PDF output. Return-inwards also needs access 135 or 134 and a
                // real customer.
                if (hasProducts == 1 && isDeleted == false && isHistory == false && css4pdfprint == false) {
                    AppHelper.appendString(context, "<p class=\"hideonprint right\" style='margin:0;'> ");
                    AppHelper.appendString(context, "<a class=\"hideonprint\"  href=\"Sales_InvoicePrinterWayBill.jsp?_durl=1&ID=" + ID_ + "\">Print " + sessionSettings.getSettingString("WayBillLabel") + "</a>");
                    if (sessionSettings.isAccessAllowedCsv("135,134") && CustID.equals("0") == false) {
                        // hookid is escaped for a JavaScript string first and then for an HTML
                        // attribute, because it ends up inside a quoted jQuery selector inside an
                        // onclick attribute.
                        AppHelper.appendString(context, "<a style='margin-left:20px;' class=\"hideonprint\" onclick=\"top.pU.load_atag_url(this.href,this.title);"
                                + ((sessionSettings.singleWindowMode) ? " window.close();" : " top.pU.removeMDI(top.$('#" + AppHelper.escapeAttribute(AppHelper.escapeJsString(AppHelper.getParam(request, "hookid"))) + "'));")
                                + " return false;\"  href=\"StockIntakeReturnInward.jsp?_durl=1&InvoiceID="
                                + ID_ + "&CustomerID=" + CustID + "\">Return-Inwards</a>");
                    }
                    AppHelper.appendString(context, "</p>");
                }
                // The service-participants link needs a live invoice with services, the
                // TrackServiceParticipants setting and access code 87.
                if (isDeleted == false && isHistory == false && css4pdfprint == false && hasItems == 1 && sessionSettings.getSettingInt("TrackServiceParticipants") == 1 && sessionSettings.isAccessAllowed(87)) {
                    AppHelper.appendString(context, "<p class=\"hideonprint right\" style='margin:0;'> <a class=\"hideonprint\" onclick=\"top.pU.load_atag_url(this.href,this.title);"
                            + ((sessionSettings.singleWindowMode) ? " window.close();" : " top.pU.removeMDI(top.$('#" + AppHelper.escapeAttribute(AppHelper.escapeJsString(AppHelper.getParam(request, "hookid"))) + "'));")
                            + " return false;\"  href=\"Sales_ServiceParticipantsRegister.jsp?_durl=1&ID="
                            + ID_ + "\" title=\"Register Service Participants:" + ID_ + "\" >" + AppHelper.translate(sessionSettings, "Register Service Participants") + "</a></p>");
                }
            } else {
                // Quotations get a convert link carrying the currency and both customer IDs, so
                // the invoice writer opens with them; it needs access code 12.
                if (css4pdfprint == false && sessionSettings.isAccessAllowed(12)) {
                    AppHelper.appendString(context, "<p class=\"hideonprint right\" style='margin:0;'> <a class=\"hideonprint\" onclick=\"top.pU.load_atag_url(this.href,this.title);"
                            + ((sessionSettings.singleWindowMode) ? " window.close();" : " top.pU.removeMDI(top.$('#" + AppHelper.escapeAttribute(AppHelper.escapeJsString(AppHelper.getParam(request, "hookid"))) + "'));")
                            + " return false;\"  href=\"Sales_InvoiceWrite.jsp?_cs=1&ID="
                            + ID_ + "&Currency=" + CurrencyID + "&CustomerID=" + CustID + "&CustomerIDA=" + CustIDA + "\" title=\"" + AppHelper.translate(sessionSettings, "Convert")
                            + " " + AppHelper.translate(sessionSettings, sessionSettings.getQuotationLabel()) + " ID:" + ID_
                            + " " + AppHelper.translate(sessionSettings, "to") + " " + AppHelper.translate(sessionSettings, sessionSettings.getInvoiceLabel()) + "\">" + AppHelper.translate(sessionSettings, "Convert") + " " + AppHelper.translate(sessionSettings, "to") + " " + AppHelper.translate(sessionSettings, sessionSettings.getInvoiceLabel()) + "</a></p>");
                }
            }
            // Access code 240 controls both this status-saving script and the per-item checkboxes
            // that call it, so each checkbox always has its handler.
            boolean w = sessionSettings.isAccessAllowed(240);
            if (w && !css4pdfprint) {
                // When a checkbox changes, the icon just before it is swapped for a spinner and a
                // GET is sent with ID, 1 or 0 and the note. The response replaces the icon. A
                // reply of "-1" shows a session-error icon, and a network failure or the 20-second
                // timeout (1*20*1000 ms) shows an error icon and an alert.
                AppHelper.appendString(context, "<script class=\"hideonprint\">"
                        + "function saveinvoiceitemcollectedstatus(obj,id,desc){"
                        + "    var val=0;    if(obj.checked) val=1;"
                        + "$(obj).prev().replaceWith('<img class=\"itemstatus taskicon\" title=\"Processing\" src=\"res/img/running.gif\" alt=\"\" />'); "
                        + "var url_=\"Sales_InvoiceItemCollection.jsp?_durl=1&ID=\"+id+\"&val=\"+val+\"&desc=\"+desc;"
                        + "$.ajax({   timeout: 1*20*1000,    type: 'GET',    cache:false,   dataType :'html',     url: url_,"
                        + "     success: function(data, textStatus){    "
                        + "try{ if(data=='-1') $(obj).prev().replaceWith('<img class=\"itemstatus taskicon\" title=\"Session Error Occured\" src=\"res/img/no.gif\" alt=\"\" />'); else $(obj).prev().replaceWith(data);     }catch(exception){}"
                        + "     },     error:  function (XMLHttpreq, textStatus) {  "
                        + "try{$(obj).prev().replaceWith('<img class=\"itemstatus taskicon\" title=\"Error Occured\" src=\"res/img/no.gif\" alt=\"\" />');  alert('Network Error:'+textStatus);  }catch(exception){}"
                        + "   }   });"
                        + "}"
                        + "</script>");
            }

            // The item table is hidden on print for deleted or history records. Layout 0 labels
            // the first column "S/N"; the others use "#".
            AppHelper.appendString(context, ""
                    + "    \n"
                    + "    <hr class=\"hrclear\" style=\"margin-top:0;margin-bottom:0\"/>"
                    + "    <table   id=\"SalesItems\"  class=\"bold3 " + ((isDeleted == false && isHistory == false) ? "" : "hideonprint") + "\"  style=\"" + (html4mail ? "border-collapse:separate;border-spacing:0; padding:0; margin:0 0 0 0; text-align:left;width:100%;" : "") + "\" >"
                    + "       \t<thead>"
                    + "<tr>"
                    + "<th class=\"left3\" >"
                    + ((printtype == 0) ? "S/N" : "#") + "</th>"
                    + "<th>" + AppHelper.translate(sessionSettings, "Description") + "</th>"
                    + "");
            // Only enabled custom fields get a header. HashMap iteration does not follow the
            // DisplayOrder from SQL, but each row iterates the same unchanged map, so cells stay
            // under their headers.
            if (cFields.size() > 0) {
                cFields.forEach((BiConsumer<String, NamedSetting>) (k, v) -> {
                    if (v.enabled) {
                        AppHelper.appendString(context, "<th class='afield'>" + v.value + "</th>");
                    }
                });
            }

            // The warehouse column is omitted in mail output. It is hidden on print when the
            // warehouse setting is 0 and hidden entirely when there are no products.
            if (!html4mail) {
                AppHelper.appendString(context, "          <th class=\"" + ((sessionSettings.getInvoicePrintWareHouse() == 0) ? "hideonprint" : "") + " " + ((hasProducts == 0) ? "hide" : "") + " warehousedist\" >"
                        + AppHelper.translate(sessionSettings, sessionSettings.getWareHouseLabel()) + "</th>");
            }
            // When item discounts are shown, three columns (price before discount, discount and
            // discount %) come before the unit price.
            AppHelper.appendString(context, "<th>" + AppHelper.translate(sessionSettings, "Qty") + "</th>"
                    + ((sessionSettings.getSettingInt("ShowItemDiscountsOnPrintout") == 1)
                            ? ("<th class=\"itdshown priceA\">" + AppHelper.translate(sessionSettings, "Incl Price") + "</th>"
                            + "<th class=\"itdshown itemdiscount\">" + AppHelper.translate(sessionSettings, "Disc") + "</th>"
                            + "<th class=\"itdshown itemdiscountper\">" + AppHelper.translate(sessionSettings, "Disc %") + "</th>") : "")
                    + "<th class=\"uprice\">" + AppHelper.translate(sessionSettings, "Price") + "</th>  "
                    + "<th class=\"lamount\">" + AppHelper.translate(sessionSettings, "Amount") + "</th>");
            // The Participants and Collected columns are screen-only. Their conditions match the
            // cell conditions in the two row loops, so every row has as many cells as the header.
            AppHelper.appendString(context, ""
                    + ((!css4pdfprint && TypeInvoice && hasItems == 1 && sessionSettings.getSettingInt("TrackServiceParticipants") == 1)
                            ? ("<th  class=\"hideonprint\">" + AppHelper.translate(sessionSettings, "Participants") + "</th>") : "")
                    + ((!css4pdfprint && TypeInvoice && hasProducts == 1 && sessionSettings.getInvoicedItemsNeedWHMApproval() == 1)
                            ? ("<th  class=\"hideonprint\">" + AppHelper.translate(sessionSettings, "Collected") + "</th>") : "")
            );
            AppHelper.appendString(context, "</tr>"
                    + "       \t</thead>"
                    + "       \t<tbody>");
            // Nicknames are grouped by service-item ID. Example: two participants on item 5 give
            // "Ann, Ben" under key 5, which the service loop looks up by the row's ID.
            Map participants = null;
            if (TypeInvoice && hasItems == 1 && sessionSettings.getSettingInt("TrackServiceParticipants") == 1) {
                participants = new HashMap();
                Map cols1 = new HashMap();
                cols1.put("InvoiceID", ID_);
                rs = globalConnector.query("SELECT  " + DefaultReport.buildServiceParticipantsQuery("0", false, cols1, sessionSettings));
                while (rs.next()) {
                    String id = rs.getString("ID");
                    String v = rs.getString("NickName");
                    if (participants.containsKey(id)) {
                        v = participants.get(id) + ", " + v;
                    }
                    participants.put(id, v);
                }
                rs.refreshRows();
            }
            // SN and rowStripe are not reset between the product loop and the service loop, so
            // numbering and striping continue across both kinds.
            int SN = 0;
            int rowStripe = 0;
            String TrClassArr[] = new String[]{
                "odd",
                "even"
            };
            String TrStyleArray[] = new String[]{
                "",
                "background-color:#f9f9f9;"
            };
            int showDesc = sessionSettings.getSettingInt("ShowProductsDescInInv");
            int showImg = sessionSettings.getSettingInt("ShowProductsImageInInv");
            // The flag flips before each row, so the first row uses index 1 ("even", with the grey
            // background in mail output) and rows alternate from there.
            while (sitem.next()) {
                if (rowStripe == 1) {
                    rowStripe = 0;
                } else {
                    rowStripe = 1;
                }
                SN++;
                // Per-unit VAT from the header rate. Example: rate 7.5 and unit price 200 give 15.
                // It is used only in the XML Vat and Total attributes.
                double VatPerAmount = VatRate / 100 * sitem.getRoundedDouble("UnitPrice");
                SQty += sitem.getRoundedDouble("Qty");
                if (sitems.isEmpty() == false) {
                    sitems += ",";
                }
                // sitems builds "StockID:qty:price" entries joined by commas for the full QR
                // transaction code. qitems and citems append quantities and IDs with no separator
                // for the check codes.
                sitems += (sitem.getString("StockID") + ":" + AppHelper.formatDecimalTrim(sitem.getString("Qty")) + ":" + AppHelper.formatDecimalTrim(sitem.getString("UnitPrice")));
                qitems += AppHelper.formatDecimalTrim(sitem.getString("Qty"));
                citems += (sitem.getString("StockID"));
                // The counter starts at 1 and is passed to formatQuantityRecorded together with
                // both measure columns. Its value scales the price cells and its name becomes the
                // XML unit.
                IntCounter CounterOB = new IntCounter(1);
                String qtyText = AppHelper.formatQuantityRecorded(sitem.getRoundedDouble("Qty"), sitem.getString("Measure"), sitem.getString("MeasureC"), CounterOB);

                // The optional checkbox toggles hideonprint on its own row, so single items can be
                // left off the printed page.
                AppHelper.appendString(context, ""
                        + "<tr class=\"" + TrClassArr[rowStripe] + " pitemrow \" style=\"" + ((html4mail) ? TrStyleArray[rowStripe] : "") + "\">"
                        + "<td class=\"left3\">" + ((sessionSettings.getSettingInt("AllowPrintInvoiceItemsOnPrintPage") == 1)
                                ? (((!html4mail) ? "<input class=\"hideonprint\" cbig=\"1\" type=\"checkbox\" onchange=\"$(this).parents('.pitemrow').eq(0).toggleClass('hideonprint')\" checked />" : ""))
                                : "") + SN + "</td>"
                        + "<td class=\"name_desc\"><span class='prod_name'>" + sitem.getString("Product") + " " + (sitem.getString("Note")) + "</span>"
                        + ((showDesc == 1) ? (AppHelper.isNotBlank(sitem.getString("Description")) ? "<span class='prod_desc'>" + sitem.getString("Description") + "</span>" : "") : "")
                        + ((showImg == 1) ? (AppHelper.isNotBlank(sitem.getString("ThumbImage")) ? "<img class='prod_desc' alt='' src='res/img/items/" + sitem.getString("ThumbImage") + "'></img>" : "") : "")
                        + "</td>"
                        + ("")
                );
                if (cFields.size() > 0) {
                    Iterator it = cFields.entrySet().iterator();
                    while (it.hasNext()) {
                        Entry c = (Entry) it.next();
                        NamedSetting ph = (NamedSetting) c.getValue();
                        if (ph.enabled) {
                            AppHelper.appendString(context, "<td class=\"ocols afield\">" + sitem.getString(ph.name) + "</td>");
                        }
                    }
                }
                // Inside this loop products always exist, so the warehouse cell is never hidden by
                // the "hide" class. With verifications on, it also shows the stock ID.
                if (html4mail == false && hasProducts == 1) {
                    AppHelper.appendString(context, "<td class=\"" + ((sessionSettings.getInvoicePrintWareHouse() == 0) ? "hideonprint" : "") + " warehousedist\">" + sitem.getString("WareHouse") + (enableVerifications ? "/" + sitem.getString("StockID") : "") + "</td>");
                }
                // Unit-price columns are multiplied by the counter value, but the line amount is
                // Qty × UnitPrice. Example: counter 12, Qty 24, UnitPrice 2 prints a price of
                // 24.00 and an amount of 48.00.
                AppHelper.appendString(context, ""
                        + "<td class=\"qty\">" + qtyText + "</td>" + ((sessionSettings.getSettingInt("ShowItemDiscountsOnPrintout") == 1)
                                ? ("<td class=\"ocols itdshown priceA\">" + AppHelper.formatNumber(sitem.getRoundedDouble("UnitPriceA") * CounterOB.getValue(), 2) + "</td>"
                                + "<td class=\"ocols itdshown itemdiscount\">" + AppHelper.formatNumber(sitem.getRoundedDouble("ItemDiscount") * CounterOB.getValue(), 2) + "</td>"
                                + "<td class=\"ocols itdshown itemdiscountper\">" + AppHelper.formatAmountSuffix((sitem.getRoundedDouble("ItemDiscount") / sitem.getRoundedDouble("UnitPriceA")) * 100, "%") + "</td>") : "")
                        + "<td class=\"uprice\">" + AppHelper.formatNumber(sitem.getRoundedDouble("UnitPrice") * CounterOB.getValue(), 2) + "</td>"
                        + "<td class=\"lamount\">" + AppHelper.formatNumber(sitem.getRoundedDouble("Qty") * sitem.getRoundedDouble("UnitPrice"), 2) + "</td>");
                // The Collected cell shows an icon only on supplied invoices: a check when
                // WHApproved is 1, otherwise pending. Single quotes in the note are
                // backslash-escaped because the note is placed in a quoted JavaScript argument.
                AppHelper.appendString(context, ""
                        + (((!css4pdfprint && TypeInvoice && hasItems == 1 && sessionSettings.getSettingInt("TrackServiceParticipants") == 1)
                                ? "<td class=\"hideonprint\"></td>" : ""))
                        + (((!css4pdfprint && TypeInvoice && sessionSettings.getInvoicedItemsNeedWHMApproval() == 1)
                                ? "<td class=\"hideonprint\">" + (InvoiceSupplied
                                        ? ((sitem.getInt("WHApproved") == 1) ? "<img class=\"itemstatus taskicon\" title=\"collected\" src=\"res/img/yes.gif\" alt=\"\" />"
                                        : "<img class=\"itemstatus taskicon\" title=\"Pending\" src=\"res/img/pending.png\" alt=\"Pending\" />")
                                        + (w ? "<input cbig=\"1\" type=\"checkbox\" onchange=\"saveinvoiceitemcollectedstatus(this," + sitem.getInt("ID") + ","
                                                + "'" + AppHelper.replaceAllIn("'", "\\'", sitem.getString("Note")) + "')\" " + (sitem.getInt("WHApproved") == 1 ? "checked" : "") + " value=\"1\" />" : "") : "") + "</td>"
                                : ""))
                        + "</tr>"
                        + "");
                // The XML quantity is divided by the counter while prices are multiplied, so Qty ×
                // Price still equals Amount. With the example above, Qty is 2.00 and Price 24.00.
                if (xml != null) {
                    Element itemnode = xml.createElement("Item");
                    xml.setAttribute(itemnode, "SN", SN + "");
                    xml.setAttribute(itemnode, "Type", "1");
                    xml.setAttribute(itemnode, "Name", sitem.getString("Product"));
                    xml.setAttribute(itemnode, "Note", sitem.getString("Note"));
                    xml.setAttribute(itemnode, "Description", sitem.getString("Description"));
                    xml.setAttribute(itemnode, "ThumbImage", sitem.getString("ThumbImage"));
                    xml.setAttribute(itemnode, "Qty", AppHelper.formatNumber(sitem.getRoundedDouble("Qty") / CounterOB.getValue(), 2));
                    xml.setAttribute(itemnode, "UM", CounterOB.getName());
                    xml.setAttribute(itemnode, "SellingPrice", AppHelper.formatNumber(sitem.getRoundedDouble("UnitPriceA") * CounterOB.getValue(), 2));
                    xml.setAttribute(itemnode, "ItemDiscount", AppHelper.formatNumber(sitem.getRoundedDouble("ItemDiscount") * CounterOB.getValue(), 2));
                    xml.setAttribute(itemnode, "Price", AppHelper.formatNumber(sitem.getRoundedDouble("UnitPrice") * CounterOB.getValue(), 2));
                    if (sitem.getInt("Taxable") == 1) {
                        xml.setAttribute(itemnode, "Vat", AppHelper.formatNumber(VatPerAmount * CounterOB.getValue(), 2));
                    } else {
                        xml.setAttribute(itemnode, "Vat", "");
                    }
                    xml.setAttribute(itemnode, "Taxable", sitem.getString("Taxable"));
                    xml.setAttribute(itemnode, "Amount", AppHelper.formatNumber(sitem.getRoundedDouble("Qty") * sitem.getRoundedDouble("UnitPrice"), 2));
                    // Total adds per-unit VAT only for taxable items on a VAT-exclusive record.
                    // Example: Qty 2, price 200, VAT 15 gives 430 when exclusive and 400 when
                    // inclusive.
                    xml.setAttribute(itemnode, "Total", AppHelper.formatNumber(sitem.getRoundedDouble("Qty") * (sitem.getRoundedDouble("UnitPrice") + ((sitem.getInt("Taxable") == 1 && VatInclusive == 0) ? VatPerAmount : 0)), 2));
                    xml.setAttribute(itemnode, "WH", sitem.getString("WareHouse"));
                    if (cFields.size() > 0) {
                        Iterator it = cFields.entrySet().iterator();
                        while (it.hasNext()) {
                            Entry c = (Entry) it.next();
                            NamedSetting ph = (NamedSetting) c.getValue();
                            // Every merged custom field is written to XML whether or not it is
                            // enabled for printing.
                            xml.setAttribute(itemnode, ph.name, sitem.getString(ph.name));
                        }
                    }
                    Element xsection = (Element) xml.findOrCreateNode("items");
                    xml.appendTo(xsection, itemnode);
                }
            }
            sitem.refreshRows();
            // Services continue the same SN and stripe. They add to qitems and citems but not to
            // sitems, so the full QR code lists products only.
            while (ritem.next()) {
                if (rowStripe == 1) {
                    rowStripe = 0;
                } else {
                    rowStripe = 1;
                }
                SN++;
                double VatPerAmount = VatRate / 100 * ritem.getRoundedDouble("UnitPrice");
                SQty += ritem.getRoundedDouble("Qty");
                qitems += AppHelper.formatDecimalTrim(ritem.getString("Qty"));
                citems += (ritem.getString("ServiceID"));
                AppHelper.appendString(context, ""
                        + "<tr class=\"" + TrClassArr[rowStripe] + " sitemrow  \" style=\"" + ((html4mail) ? TrStyleArray[rowStripe] : "") + "\">"
                        + "<td class=\"left3\">" + ((sessionSettings.getSettingInt("AllowPrintInvoiceItemsOnPrintPage") == 1)
                                ? (((!html4mail) ? "<input class=\"hideonprint\" cbig=\"1\" type=\"checkbox\" onchange=\"$(this).parents('.sitemrow').eq(0).toggleClass('hideonprint')\" checked />" : ""))
                                : "") + SN + "</td>"
                        + "<td class='name_desc'><span class='prod_name'>" + ritem.getString("Service") + " " + (ritem.getString("Note")) + "</span>"
                        + ((showDesc == 1) ? (AppHelper.isNotBlank(ritem.getString("Description")) ? "<span class='prod_desc'>" + ritem.getString("Description") + "</span>" : "") : "")
                        + ((showImg == 1) ? (AppHelper.isNotBlank(ritem.getString("ThumbImage")) ? "<img class='prod_desc' alt='' src='res/img/items/" + ritem.getString("ThumbImage") + "'></img>" : "") : "")
                        + "</td>"
                        + ("")
                );
                if (cFields.size() > 0) {
                    Iterator it = cFields.entrySet().iterator();
                    while (it.hasNext()) {
                        Entry c = (Entry) it.next();
                        NamedSetting ph = (NamedSetting) c.getValue();
                        if (ph.enabled) {
                            AppHelper.appendString(context, "<td class=\"ocols afield\">" + ritem.getString(ph.name) + "</td>");
                        }
                    }
                }
                if (html4mail == false) {
                    // Service rows carry no warehouse. The cell is kept for column alignment and
                    // holds only the verification suffix.
                    AppHelper.appendString(context, "<td class=\"" + ((sessionSettings.getInvoicePrintWareHouse() == 0) ? "hideonprint" : "") + " " + ((hasProducts == 0) ? "hide" : "") + " warehousedist\">" + (enableVerifications ? "/" + ritem.getString("ServiceID") : "") + "</td>");
                }
                AppHelper.appendString(context, ""
                        + "<td class=\"qty\">" + AppHelper.formatNumber(ritem.getRoundedDouble("Qty"), 2) + "</td>" + ((sessionSettings.getSettingInt("ShowItemDiscountsOnPrintout") == 1)
                                ? ("<td class=\"ocols itdshown priceA\">" + AppHelper.formatNumber(ritem.getRoundedDouble("UnitPriceA"), 2) + "</td>"
                                + "<td class=\"ocols itdshown itemdiscount\">" + AppHelper.formatNumber(ritem.getRoundedDouble("ItemDiscount"), 2) + "</td>"
                                + "<td class=\"ocols itdshown itemdiscountper\">" + AppHelper.formatAmountSuffix((ritem.getRoundedDouble("ItemDiscount") / ritem.getRoundedDouble("UnitPriceA")) * 100, "%") + "</td>") : "")
                        + "<td class=\"uprice\">" + AppHelper.formatNumber(ritem.getRoundedDouble("UnitPrice"), 2) + "</td>"
                        + "<td class=\"lamount\">" + AppHelper.formatNumber(ritem.getRoundedDouble("Qty") * ritem.getRoundedDouble("UnitPrice"), 2) + "</td>");
                // The participants map is non-null here because this condition implies the one
                // under which it was filled.
                AppHelper.appendString(context, ""
                        + ((!css4pdfprint && TypeInvoice && hasItems == 1 && sessionSettings.getSettingInt("TrackServiceParticipants") == 1)
                                ? ("<td class=\"hideonprint\">" + AppHelper.nullToEmptyAlt((String) participants.get(ritem.getString("ID"))) + "</td>") : "")
                        + (!css4pdfprint && TypeInvoice && hasProducts == 1 && sessionSettings.getInvoicedItemsNeedWHMApproval() == 1
                                ? "<td class=\"hideonprint\"></td>" : "")
                        + "</tr>");
                // Type "0" marks a service node and "1" a product node. Services have no unit, no
                // counter scaling and an empty WH attribute.
                if (xml != null) {
                    Element itemnode = xml.createElement("Item");
                    xml.setAttribute(itemnode, "SN", SN + "");
                    xml.setAttribute(itemnode, "Type", "0");
                    xml.setAttribute(itemnode, "Name", ritem.getString("Service"));
                    xml.setAttribute(itemnode, "Note", ritem.getString("Note"));
                    xml.setAttribute(itemnode, "Description", ritem.getString("Description"));
                    xml.setAttribute(itemnode, "ThumbImage", ritem.getString("ThumbImage"));
                    xml.setAttribute(itemnode, "Qty", AppHelper.formatNumber(ritem.getRoundedDouble("Qty"), 2));
                    xml.setAttribute(itemnode, "UM", "");
                    xml.setAttribute(itemnode, "SellingPrice", AppHelper.formatNumber(ritem.getRoundedDouble("UnitPriceA"), 2));
                    xml.setAttribute(itemnode, "ItemDiscount", AppHelper.formatNumber(ritem.getRoundedDouble("ItemDiscount"), 2));
                    xml.setAttribute(itemnode, "Price", AppHelper.formatNumber(ritem.getRoundedDouble("UnitPrice"), 2));
                    if (ritem.getInt("Taxable") == 1) {
                        xml.setAttribute(itemnode, "Vat", AppHelper.formatNumber(VatPerAmount, 2));
                    } else {
                        xml.setAttribute(itemnode, "Vat", "");
                    }
                    xml.setAttribute(itemnode, "Taxable", ritem.getString("Taxable"));
                    xml.setAttribute(itemnode, "Amount", AppHelper.formatNumber(ritem.getRoundedDouble("Qty") * ritem.getRoundedDouble("UnitPrice"), 2));
                    xml.setAttribute(itemnode, "Total", AppHelper.formatNumber(ritem.getRoundedDouble("Qty") * (ritem.getRoundedDouble("UnitPrice") + ((ritem.getInt("Taxable") == 1 && VatInclusive == 0) ? VatPerAmount : 0)), 2));
                    xml.setAttribute(itemnode, "WH", "");
                    if (cFields.size() > 0) {
                        Iterator it = cFields.entrySet().iterator();
                        while (it.hasNext()) {
                            Entry c = (Entry) it.next();
                            NamedSetting ph = (NamedSetting) c.getValue();
                            xml.setAttribute(itemnode, ph.name, ritem.getString(ph.name));
                        }
                    }
                    Element xsection = (Element) xml.findOrCreateNode("items");
                    xml.appendTo(xsection, itemnode);
                    itemnode = null;
                }
            }
            ritem.refreshRows();
            String statusMessage = "";
            String IExtraMessage = "";
            // The status line combines what the invoice contains with its payment and supply
            // state. Example: products only, supplied, Paid 50 against a net total of 97 gives
            // "Goods PARTLY-PAID and  Supplied ".
            if (TypeInvoice && sessionSettings.getSettingInt("ShowInvoiceExtraMessage") == 1) {
                if (hasProducts == 1 && hasItems == 1) {
                    statusMessage = "Goods/" + sessionSettings.getServiceLabel() + "s";
                    IExtraMessage = " Supplied/Rendered";
                } else {
                    if (hasProducts == 1) {
                        statusMessage = "Goods";
                        IExtraMessage = " Supplied ";
                    } else if (hasItems == 1) {
                        statusMessage = sessionSettings.getServiceLabel() + "s";
                        IExtraMessage = "Rendered ";
                    }
                }
                if (InvoiceSupplied) {
                    // Paid is compared with the net total, GrandTotal minus Discount. Any amount
                    // at or above it counts as fully paid.
                    if (Paid >= GrandTotal - Discount) {
                        statusMessage += " PAID and " + IExtraMessage;
                    } else if (Paid > 0) {
                        statusMessage += " PARTLY-PAID and " + IExtraMessage;
                    } else {
                        statusMessage += " NOT-YET-PAID but " + IExtraMessage;
                    }
                } else {
                    if (Paid >= GrandTotal - Discount) {
                        statusMessage += " PAID and not yet " + IExtraMessage;
                    } else if (Paid > 0) {
                        statusMessage += " PARTLY-PAID and not yet " + IExtraMessage;
                    } else {
                        statusMessage += " NOT-YET-PAID and not yet " + IExtraMessage;
                    }
                }
            }
            // In XML output the status line, when non-blank, is placed before the thank-you text,
            // separated by a <br/>.
            if (xml != null) {
                String IMsg = sessionSettings.getThankYouMessage();
                if (!statusMessage.trim().isEmpty()) {
                    IMsg = statusMessage + "<br/>" + sessionSettings.getThankYouMessage();
                }
                Element valueNode = xml.createTextElement("Message", IMsg);
                xml.appendTo(xml.findOrCreateNode("transaction"), valueNode);
            }
            // Layouts 0 and 3 open a thankyou_totals block holding the message and leave it open
            // until after the totals. Other layouts put the totals first, in a block whose id ends
            // in "_m" for layout 1, and show the message later.
            AppHelper.appendString(context, "</tbody>"
                    + "</table>"
                    + ((printtype != 0 && printtype != 3) ? ""
                            : ("<div class=\"thankyou_totals " + ((isDeleted == false && isHistory == false) ? "" : "hideonprint") + "\" style=\"" + (html4mail ? "float: left;width:100%;" : "") + "\">"
                            + "<div id=\"Message\"  style=\"" + (
                                html4mail
                                ? "width:57%; margin: 5px 0pt 0pt;padding:0px; padding-right: 2%;float:left;text-align: left;"
                                : "")
                            + "\" >"
                            + "<span class='extramsg'>" + statusMessage + "<br/></span>"
                            + "<div class='thankyoumsg'>" + sessionSettings.getThankYouMessage() + "</div>") + "</div>")
                    + "<div class='invoice_toltals' id=\"invoice_toltals" + ((printtype == 1) ? "_m" : "") + "\"  style=\"" + ((html4mail) ? "width:" + ((printtype != 0 && printtype != 3) ? "100" : "40") + "%; float:left;text-align: right;" : "") + "\" >"
                    + "     <label class=\"row qtytotalrow\">" + AppHelper.translateLabel(sessionSettings, "Items") + ":<span  class=\"bold\">" + AppHelper.formatMoney(SN) + "</span>   " + AppHelper.translateLabel(sessionSettings, "Items-Qty") + ":<span  class=\"bold\">" + AppHelper.formatNumber(SQty, 2) + "</span> </label><br  />"
                    + "     <label class=\"row subtotalrow\">" + AppHelper.translateLabel(sessionSettings, "Sub Total") + ": <strong>  " + sessionSettings.getCurrencyHtmlEntityAt(CurrencyID) + "</strong> <span  class=\"bold\">" + AppHelper.formatNumber(grtot, 2) + "</span></label>"
                    + "     \n"
            );
            // Discount, VAT, CTax and withholding-tax rows appear only when non-zero. Their
            // removable breaks let the remove-prices link collapse the spacing.
            if (Discount != 0 && Discount != 0) {
                AppHelper.appendString(context, "<br class='removable'/> <label class=\"row discountrow\">" + AppHelper.translateLabel(sessionSettings, "Discount") + "(" + AppHelper.formatNumber(discperc, 2) + "%): <strong>  " + sessionSettings.getCurrencyHtmlEntityAt(CurrencyID) + "</strong> <span  class=\"bold\">" + AppHelper.formatNumber(Discount, 2) + "</span></label>");
            }
            if (Vat != 0 && Vat != 0) {
                AppHelper.appendString(context, "<br class='removable'/> <label class=\"row vatrow\">" + AppHelper.translateLabel(sessionSettings, "Vat") + ": <strong>  " + sessionSettings.getCurrencyHtmlEntityAt(CurrencyID) + "</strong> <span  class=\"bold\">" + AppHelper.formatNumber(Vat, 2) + "</span>            </label>");
            }
            if (ctax != 0 && ctax != 0) {
                AppHelper.appendString(context, "<br class='removable'/> <label class=\"row ctaxrow\">" + AppHelper.translateLabel(sessionSettings, "CTax") + ": <strong>  " + sessionSettings.getCurrencyHtmlEntityAt(CurrencyID) + "</strong> <span  class=\"bold\">" + AppHelper.formatNumber(ctax, 2) + "</span>            </label>");
            }
            if (whtax != 0 && whtax != 0) {
                AppHelper.appendString(context, "<br class='removable'/> <label class=\"row whtaxrow\">" + AppHelper.translateLabel(sessionSettings, "WithHolding-Tax") + ": <strong>  " + sessionSettings.getCurrencyHtmlEntityAt(CurrencyID) + "</strong> <span  class=\"bold\">" + AppHelper.formatNumber(whtax, 2) + "</span>            </label>");
            }
            // The printed Total is the net amount. With the sub-total example above it shows 97
            // under either VAT mode.
            AppHelper.appendString(context, ""
                    + "<br  />  <label class=\"row totalrow\">" + AppHelper.translateLabel(sessionSettings, "Total") + ": <strong>  " + sessionSettings.getCurrencyHtmlEntityAt(CurrencyID) + "</strong>"
                    + "     <span  class=\"bold \" id=\"Total\"> " + AppHelper.formatNumber(GrandTotal - Discount, 2) + "</span>    </label>");
            // The XML transaction node receives the same figures as the HTML totals, plus the VAT
            // mode and rate.
            if (xml != null) {
                Element valueNode = xml.createTextElement("SubTotal", AppHelper.formatNumber(grtot, 2));
                xml.appendTo(xml.findOrCreateNode("transaction"), valueNode);
                valueNode = xml.createTextElement("Discount", AppHelper.formatNumber(Discount, 2));
                xml.appendTo(xml.findOrCreateNode("transaction"), valueNode);
                valueNode = xml.createTextElement("Vat", AppHelper.formatNumber(Vat, 2));
                xml.appendTo(xml.findOrCreateNode("transaction"), valueNode);
                valueNode = xml.createTextElement("Total", AppHelper.formatNumber(GrandTotal - Discount, 2));
                xml.appendTo(xml.findOrCreateNode("transaction"), valueNode);
                valueNode = xml.createTextElement("WHTax", AppHelper.formatNumber(whtax, 2));
                xml.appendTo(xml.findOrCreateNode("transaction"), valueNode);
                valueNode = xml.createTextElement("VatInclusive", VatInclusive + "");
                xml.appendTo(xml.findOrCreateNode("transaction"), valueNode);
                valueNode = xml.createTextElement("VatRate", AppHelper.formatMoney(VatRate));
                xml.appendTo(xml.findOrCreateNode("transaction"), valueNode);
            }
            // The amount in words uses the net total and the record currency's unit words, and it
            // is built in both output modes.
            String amountInWords = AppHelper.amountInWords(AppHelper.formatDoubleNoTrail(GrandTotal - Discount), CurrencyWord, CurrencyFraction);
            if (xml != null) {
                Element valueNode = xml.createTextElement("TotalinWords", amountInWords);
                xml.appendTo(xml.findOrCreateNode("transaction"), valueNode);
            }
            // The Paid line shows the amount tendered, Paid plus Change. Example: Paid 97 and
            // Change 3 print 100, and a Change line of 3 follows.
            if (Paid != 0 && Paid != 0) {
                AppHelper.appendString(context, ""
                        + "<label id=\"printpaid\" class=\"row\"> <br/>" + AppHelper.translateLabel(sessionSettings, "Paid") + ": <strong>  " + sessionSettings.getCurrencyHtmlEntityAt(CurrencyID) + "</strong> <span  class=\"bold  \">" + AppHelper.formatNumber(Paid + Change, 2) + "</span>            </label>");
                if (Change > 0) {
                    AppHelper.appendString(context, "<label class=\"printpaid2 row\" > <br class='removable' /> " + AppHelper.translateLabel(sessionSettings, "Change") + ": <strong>  " + sessionSettings.getCurrencyHtmlEntityAt(CurrencyID) + "</strong> <span  class=\"bold  \">" + AppHelper.formatNumber(Change, 2) + "</span>            </label>");
                }
                AppHelper.appendString(context, ""
                        + "<label class=\"printpaid2 row\"><br class='removable' /> " + AppHelper.translateLabel(sessionSettings, "Mode") + ":  <span  class=\"bold\" >  " + ((PayType == 1) ? ("BANK" + PayType_) : ((PayType == 3) ? ("GIFT-VOUCHER") : "CASH")) + "</span>                   </label>");
                if (xml != null) {
                    Element valueNode = xml.createTextElement("Paid", AppHelper.formatNumber(Paid + Change, 2));
                    xml.appendTo(xml.findOrCreateNode("transaction"), valueNode);
                    valueNode = xml.createTextElement("Change", AppHelper.formatNumber(Change, 2));
                    xml.appendTo(xml.findOrCreateNode("transaction"), valueNode);
                }
            }
            double CurrentBalBF = 0;
            double CurrentBalCF = 0;
            // Balances print only for real customers on invoices with the setting on. B/F =
            // CurrentBal + net total × ToGCRate, and C/D = CurrentBal + Paid × ToGCRate. Example:
            // 50, 97, rate 1, Paid 40 gives 147 and 90.
            if (TypeInvoice && !CustID.equalsIgnoreCase("0") && sessionSettings.getSettingInt("ShowCustomerBalanceBFCDOnPrintout") == 1) {
                CurrentBalBF = CurrentBal + ((GrandTotal - Discount) * ToGCRate);
                CurrentBalCF = CurrentBal + (Paid * ToGCRate);
                if (CurrentBalBF != 0 && CurrentBalBF != 0) {
                    // Balances use the session's default currency symbol, not the record's, since
                    // both amounts are converted with ToGCRate.
                    AppHelper.appendString(
                            context, "<label class=\"printpaid2 row\" style=\"border-top:#000 1px dotted\" > <br/><br/> " + AppHelper.translateLabel(sessionSettings, "Balance") + " B/F: <strong>  " + sessionSettings.getCurrencyHtmlEntity() + "</strong> <span  class=\"bold  \">  "
                            + AppHelper.formatNumber(CurrentBalBF, 2)
                            + "</span></label>");
                }
                if (CurrentBalCF != 0 && CurrentBalCF != 0) {
                    AppHelper.appendString(context, "<label class=\"printpaid2 row\" > <br/> " + AppHelper.translateLabel(sessionSettings, "Balance") + " C/D: <strong>  " + sessionSettings.getCurrencyHtmlEntity() + "</strong> <span  class=\"bold  \">  "
                            + AppHelper.formatNumber(CurrentBalCF, 2) + "</span>            </label>");
                }
                if (xml != null) {
                    Element valueNode = xml.createTextElement("BalanceBF", AppHelper.formatNumber(CurrentBalBF, 2));
                    xml.appendTo(xml.findOrCreateNode("transaction"), valueNode);
                    valueNode = xml.createTextElement("BalanceCD", AppHelper.formatNumber(CurrentBalCF, 2));
                    xml.appendTo(xml.findOrCreateNode("transaction"), valueNode);
                }
            }
            // The hide checkbox appears whenever a paid or balance line may be shown. It toggles
            // those lines by their ids and classes.
            if ((Paid != 0 && Paid != 0) || CurrentBalCF != 0) {
                if (html4mail == false) {
                    AppHelper.appendString(context, ""
                            + "<label class=\"hideonprint row\"><br/> <input onchange=\"$('#printpaid').toggle(); $('.printpaid2').toggle()\" cbig=\"1\" type=\"checkbox\"  value=\"1\"/>" + AppHelper.translate(sessionSettings, "Dont Print Amount Paid/Balances") + "</label>");
                }
            }
            // The link removes price and total elements from the page itself, not just hiding
            // them, so a reload is needed to get them back.
            if (html4mail == false && css4pdfprint == false) {
                AppHelper.appendString(context, ""
                        + "<label class=\"hideonprint  row\"><br/> <a href=\"\" onclick=\"$('.priceA ,.itemdiscount ,.itemdiscountper ,.uprice ,.lamount  ,.subtotalrow ,.vatrow ,.ctaxrow ,.whtaxrow   ,.discountrow ,.totalrow  ,.row ,.amountinwords ,.qpa-4 ,.qpa-5 ,br.removable').remove(); return false;\">" + AppHelper.translate(sessionSettings, "Remove/Hide Prices and Totals") + "</a></label>");
            }
            // Closes the totals block; for layouts 0 and 3 the enclosing thankyou_totals block is
            // closed just below.
            AppHelper.appendString(context, "</div>");
            // Layout 2 skips the rest of the HTML page, because its output is the XML document.
            if (printtype != 2) {
                AppHelper.appendString(context, ""
                        + ((printtype != 0 && printtype != 3) ? "" : "</div>")
                        + "<div class=\"amountinwords " + ((isDeleted == false && isHistory == false) ? "" : "hideonprint") + "\" style=\"" + ((html4mail) ? "text-align: right;width: 100%;float: left;" : "") + "\">"
                        + "    \t" + AppHelper.translateLabel(sessionSettings, "Amount In Words") + ":<span id=\"toword\" class=\"bold\" style=\"text-transform:capitalize;" + (html4mail ? " font-style:italic" : "") + "\">  " + amountInWords + "</span>"
                        + "</div>"
                        + "<hr class=\"hrclear\"  />"
                        + ((printtype == 1) ? ("<div id=\"Message\" class=\"Message\"  >"
                        + "<span class='extramsg'>" + statusMessage + "<br/></span>"
                        + "<div class='thankyoumsg'>" + sessionSettings.getThankYouMessage() + "</div>"
                        + "</div>") : "") + "");

                if (transactionFields != null) {
                    AppHelper.appendString(context, "       <div id=\"transactioninfobottom\" style=\"" + (html4mail ? "margin-top:5px; margin-bottom: 5px;display:block;clear:both;float:left;width:100%;" : "") + "\">");
                    // The custom fields are editable on the page when the user holds code 195 for
                    // invoices or 196 for quotations.
                    writeCustomFields(sessionSettings, context, transactionFields, (TypeInvoice) ? "invoice" : "invoicep", ID_, "0", (TypeInvoice) ? sessionSettings.isAccessAllowed(195) : sessionSettings.isAccessAllowed(196), html4mail);
                    AppHelper.appendString(context, "</div>");
                }
                // Written time and notes are screen-only and left out of mail output.
                if (html4mail == false) {

                    AppHelper.appendString(context, ""
                            + "<div class=\"hideonprint\" style=\"background-color:#fff;clear:both;\">"
                            + AppHelper.translate(sessionSettings, "Date/Time Written") + ": " + formatedtdate + "<br/>"
                            + AppHelper.translate(sessionSettings, "NOTES") + ": " + Notes
                            + "<hr class=\"hrclear\"  />"
                            + "</div>");
                }

                AppHelper.appendString(context, "<div class='footermsg'>" + sessionSettings.getFooterMessage() + "</div>");

                String qrcode = "";
                String transactionCode = "";
                // The full code, which includes the product list, is used only when verifications
                // are on, the barcode setting is "QR" and at least one product exists. Otherwise
                // the short code is built. Type 1 is passed for invoices and 4 for quotations.
                if (enableVerifications && sessionSettings.getSettingString("PrintedTransactionAuthenticityBCode").equalsIgnoreCase("QR") && sitems.isEmpty() == false) {
                    transactionCode = buildTransactionCodeFull(1, (TypeInvoice ? 1 : 4), ID_, CustID, UserID, DateTime_, GrandTotal - Discount, CName, sitems, sessionSettings);
                } else {
                    transactionCode = buildTransactionCode(0, (TypeInvoice ? 1 : 4), ID_, CustID, UserID, DateTime_, GrandTotal - Discount, CName, sessionSettings);
                }

                // Each check code is the first four digits left after stripping the letters from
                // an MD5 hex digest of colon-joined fields. The second adds the quantities and the
                // third adds the item IDs, so editing quantities or items changes the later codes.
                if (enableVerifications) {
                    String AuthKey = AppHelper.printAuthKey(sessionSettings);
                    String skey = AppHelper.formatDatePatternValue(sessionSettings.timeZoneOffset, "hh:mm:a:dd:MM:yyyy", DateTime);
                    String amountCheck = AppHelper.formatDecimalTrim(((GrandTotal - Discount) + ""));
                    String tcode1 = AppHelper.substringRange(AppHelper.digitsOnly(AppHelper.md5Hex(AuthKey + ":" + ID_ + ":" + skey + ":" + "" + ":" + amountCheck + ":" + "")), 0, 4);

                    String tcode2 = AppHelper.substringRange(AppHelper.digitsOnly(AppHelper.md5Hex(AuthKey + ":" + ID_ + ":" + skey + ":" + qitems + ":" + amountCheck + ":" + "")), 0, 4);

                    String tcode3 = AppHelper.substringRange(AppHelper.digitsOnly(AppHelper.md5Hex(AuthKey + ":" + ID_ + ":" + skey + ":" + qitems + ":" + amountCheck + ":" + citems)), 0, 4);

                    if (css4pdfprint == false) {
                        AppHelper.appendString(context, "<script type=\"text/javascript\">"
                                + "otherverifycodesdata='/" + tcode1 + "/" + tcode2 + "/" + tcode3 + "';\n"
                                + "</script>");
                    }
                }
                // Closes the subcontentdiv container opened before the item table.
                AppHelper.appendString(context, "</div>");
                AppHelper.appendString(context, "<div id=\"sidecontentifneeded\"></div>");
                // The footer receives the staff name, the signature settings and the transaction
                // code built above.
                writeFooter(context, sessionSettings, staffName, signature, showSignature, CName, Title, transactionCode, "", printtype, html4mail, css4pdfprint);
            }

        } catch (SQLException ex) {

            // SQL failures are logged with the last query and this page's name. Outside headless
            // mode nothing is added to the footer buffer, and the partial page is still sent.
            AppHelper.logSqlErrorNamed(globalConnector.getLastQuery(), ex, sessionSettings, getServletInfo());
            if (sessionSettings.headlessMode) {
                throw ex;
            }
        } catch (Exception ex) {
            // Other failures, such as the not-found errors, are rethrown in headless mode.
            // Otherwise their message goes to the footer buffer, after a console line when
            // debugging.
            if (sessionSettings.headlessMode) {
                throw ex;
            } else if (sessionSettings.appDebugMode) {
                System.out.println("Invoice Printer Exception:" + ex.getMessage());
            }
            sessionSettings.setFooterBuffer(ex.getMessage());
        }

        // XML output needs both layout 2 and a builder. Any other case sends the HTML buffer.
        // Either way the output name is the label plus "_" plus the ID.
        if (printtype == 2 && xml != null) {
            handlePrintRequest(request, response, globalConnector, sessionSettings, (TypeInvoice ? sessionSettings.getInvoiceLabel() : sessionSettings.getQuotationLabel()) + "_" + ID_, (TypeInvoice ? "Invoice.xsl" : "Quotation.xsl"), xml, printtype);

        } else {
            sendPrintOutput(request, response, globalConnector, sessionSettings, (TypeInvoice ? sessionSettings.getInvoiceLabel() : sessionSettings.getQuotationLabel()) + "_" + ID_, context);
        }

    }

    // The returned name is also passed to the SQL error logger in renderPage.
    @Override
    public String getServletInfo() {
        return "Sales_InvoicePrinter";
    }

    // Escapes a value for a single-quoted SQL literal by doubling backslashes and quotes, so a'b
    // becomes a''b. A null value becomes an empty string.
    private static String sqlLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
