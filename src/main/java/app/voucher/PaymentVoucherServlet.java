/*
 * Builds a payment voucher printout as HTML, or as XML for a stylesheet, from one row of the
 * pvoucher table. The voucher ID comes from the request. When an XML request has no ID, the ID
 * stored under pvoucher in sequences_id is used instead. After the voucher row is loaded, the
 * method fetches the creating user's name and signature settings, the office location, and the
 * counterparty. The counterparty is a supplier, a customer or student, or just the free-text
 * receiver. The header comes from the inherited writeTransactionBody, then this class adds the
 * payment details, balances and amount in words, and writeFooter finishes the page. Once the try
 * block ends, the page or XML is sent even if an error was recorded.
 */
package app.voucher;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.RowValues;
import app.error.XmlBuilder;
import app.sales.InvoicePrintRenderer;
import app.session.SessionSettings;
import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * @web.servlet name="PVoucher_Printer" urlPattern="/PVoucher_Printer"
 *
 */
@WebServlet(name = "PVoucher_Printer", urlPatterns = {"/PVoucher_Printer", "/PVoucher_Printer.jsp"})
public class PaymentVoucherServlet extends InvoicePrintRenderer {

    // Renders one voucher for the request. Session and access checks run first, and all data work
    // happens inside a single try. Every variable that the send step at the end reads is declared
    // before the try. If an exception cuts the work short, printLayout, xmlWriter and pvoucherid
    // keep whatever values they had reached, and the matching output path still runs.
    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            DbConnector connector,
            SessionSettings session) {

        // These checks run before any request parameter is read. Their return values are not used,
        // so whatever they do on failure happens inside AppHelper.
        AppHelper.checkSession(request, response, session, connector);
        AppHelper.checkModuleAccess(request, session, connector, "158", true);
        AppHelper.getScriptName(request);

        String encoding = "";
        ResultSetWrapper valuesStore;
        ResultSetWrapper rs;

        StringBuilder pageBuffer = new StringBuilder();
        // Stays null unless the chosen layout is 2. The send step at the end only takes the XML
        // path when this is non-null.
        XmlBuilder xmlWriter = null;
        // Starts at 0, so an exception thrown before the layout is chosen falls through to the
        // HTML output path.
        int printLayout = 0;

        String companyAddress = "";
        String companyEmail = "";
        String companyWebsite = "";
        ResultSetWrapper location;
        String createdBy = "";
        String orgno = "";
        String receiverInfo = "";
        String pre = "";
        String dfirstName = "";
        String currentBal = "";
        String spsDocCategoryCode = "";
        String pAddress = "";
        String sp_State = "";
        String sp_Country = "";
        double currBal = 0.00;
        String spsDocCategoryShortcode = "";
        String signaturePath = "";
        // Initial values for header and party fields. Some are only assigned on particular
        // branches, or not at all here.
        long valDateTime = 0l;
        String terms = "";
        List<RowValues> customerDetails = null;
        String bankInfo = "";
        int showSignature = 0;
        String companySign = null;

        // Declared outside the try because both output calls at the end build their document name
        // from it, even after a failure.
        String pvoucherid = "";

        try {
            if (false) throw new SQLException(); // connector.query throws SQLException without declaring it

            // Get the posted parameters
            pvoucherid = AppHelper.requestString(request, "ID");

            // Without an ID, XML requests fall back to the voucher sequence's ID.
            if (AppHelper.isEmptyValue(pvoucherid) && AppHelper.intParam(request, "getxmldata") == 1) {
                // Only reached when no ID was posted and getxmldata is 1. If the sequence has no
                // row, the ID stays empty and the check below rejects the request.
                ResultSetWrapper sid = connector.query(" select `ID` from `sequences_id` where `Name`='"
                        + "pvoucher" + "'");
                if (sid.next()) {
                    pvoucherid = sid.getString("ID");
                }
                sid.refreshRows();

            }


            // Validate the parameters
            if (AppHelper.isEmptyValue(pvoucherid)) {
                // This ends the try early. The handlers at the bottom record the message, and the
                // empty page buffer is still sent.
                throw new ConnectionException("Record  reference not provided");
            }

            String locationFilter = AppHelper.locationFilter(request, session, connector);

            // Restrict the voucher to the user's location and to the picked ID when given.
            String __pvSQL = " select * from `pvoucher` "
                    + " where  `ID`='" + pvoucherid.replace("\\", "\\\\").replace("'", "''") + "'";
            // Before quoting, the ID above has its backslashes doubled and then its single quotes
            // doubled, so O'Neil becomes O''Neil. The location filter, when non-empty, is appended
            // as a bare value after LocationID.
            if (AppHelper.hasText(locationFilter)) {
                __pvSQL = __pvSQL + " and `LocationID`=" + locationFilter;
            }

            // When the request carries a value for the session's picker column, the voucher must
            // also match it. Example: picker column CustomerID with value 42 adds and
            // `CustomerID`=42.
            if (AppHelper.hasText(AppHelper.paramValue(request, session.getPickerIdColumn()))) {
                // Converted through intParamNamed and appended unquoted, so a non-numeric posted
                // value never reaches the query text as posted.
                String pickerId = AppHelper.intParamNamed(request, session.getPickerIdColumn()) + "";
                __pvSQL = __pvSQL + " and `" + session.getPickerIdColumn() + "`=" + pickerId;
            }

            ResultSetWrapper rst = connector.query(__pvSQL);

            // Only the first matching row is used. A missing row aborts with the not-found
            // message.
            if (!rst.next()) {
                throw new ConnectionException("Payment Voucher Record  not found ");
            }

            // Retrieve record fields from the record set.
            String trxDate = rst.getString("Date");
            // dt_registered and transactionDateTime both hold the date and time columns joined by
            // a space. dateTimeStamp is the same text turned into epoch time using the session's
            // time zone offset, and it feeds the document code.
            String dt_registered = rst.getString("DateRegistered") + " " + rst.getString("DateRegistered_");
            long dateTimeStamp = AppHelper.epochFromDateTime(session.timeZoneOffset,
                    rst.getString("DateRegistered") + " " + rst.getString("DateRegistered_"));
            String transactionDateTime = rst.getString("DateRegistered") + " " + rst.getString("DateRegistered_");
            String trxOwnerID = rst.getString("UserID");
            String destinationID = rst.getString("LocationID");
            // A positive SupplierID makes the voucher a supplier payment. In that case customerID
            // is replaced by the supplier ID, whatever the picker column held. Example: SupplierID
            // 12 and picker value 7 give customerID "12".
            int SupplierID = rst.getInt("SupplierID");
            int CustomerID = rst.getInt(session.getPickerIdColumn());
            String customerID = rst.getString(session.getPickerIdColumn());
            if (SupplierID > 0) {
                customerID = SupplierID + "";
            }

            // The currency column is an index into the session's currency tables. It selects the
            // main and fractional currency words and, further down, the HTML currency symbol.
            int curr = rst.getInt("Currency");
            String currencyName = session.getCurrencyWordAt(curr);
            String currencySmallName = session.getCurrencyWordFractionAt(curr);

            AppHelper.amountInWords(rst.getString("Amount"), currencyName, currencySmallName);
            String purpose = rst.getString("Purpose");
            // 0 prints as CASH, 1 as BANK TRANSFER, and any other value as CHEQUE.
            int mode = rst.getInt("Mode");
            String voucherBankInfo = rst.getString("BankInfo");
            double amount = rst.getRoundedDouble("Amount");
            double ToGCRate = rst.getRoundedDouble("ToGCRate");
            // Customer vouchers take the balance from CurrentBal, and supplier vouchers take it
            // from SCurrentBal. This value is the closing balance used for B/F and C/D below.
            double balance = rst.getRoundedDouble("CurrentBal");
            if (SupplierID > 0) {
                balance = rst.getRoundedDouble("SCurrentBal");
            }
            String receiver = rst.getString("Receiver");
            String pByName = rst.getString("PaymentMadeBy");


            // Get the signature of the person who created the record
            try {

                // Get the user's staff ID
                valuesStore = connector.query(" select `StaffID` from `users`  where  `UID`='" + trxOwnerID + "'");
                // Any exception in these three lookups is swallowed. Values not yet assigned keep
                // their defaults: createdBy stays empty, showSignature 0 and companySign null. The
                // voucher still prints without them.
                valuesStore.next();

                // Get the Staff record for this ID
                rs = connector.query(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='" + valuesStore.getString("StaffID") + "'");
                rs.next();
                // Only title and first name go into the creator's display name. The last name is
                // selected but not used.
                createdBy = AppHelper.formatStaffName(rs.getString("Title") + " " + rs.getString("FirstName"));

                // Get the user's signature settings
                valuesStore = connector.query(" select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='" + trxOwnerID + "'");
                valuesStore.next();
                // Read from users_cust by the voucher owner's user ID. Both values are passed to
                // writeFooter.
                showSignature = valuesStore.getInt("ShowSignature");
                companySign = valuesStore.getString("Signature");

            } catch (Exception e) {
            }

            // Get the office location details
            location = connector.query(" select `Name`,`Address`,"
                    + "`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + destinationID + "'");
            // The office row is looked up by the voucher's LocationID. Its name, phone, address,
            // email and website make up the document header.
            location.next();
            String locationName = location.getString("Name");
            String address = location.getString("Address");
            String thephone = location.getString("PhoneNumber");
            String email = location.getString("OfficeEmail");
            String website = location.getString("OfficeWebsite");

            // Get the details of the customer
            String PSupplierLabel;
            String pType;
            String pPrimaryCode;

            // Each branch below assigns all seven of these party variables, so they are definitely
            // assigned before writeTransactionBody uses them.
            String address2;
            String phone;
            String companyName;
            String receiverTitle;


            // Get the supplier
            if (SupplierID > 0) {

                // Joins the supplier row with its suppliers_cust row via __ID. The extra columns
                // from suppliers_cust supply the custom field values that are read by FieldName
                // further down.
                location = connector.query(" select `ContactName`,`Address`,`State_Region`,`Country`,`CompanyName`, "
                        + "`MobileNumber`,`PhoneNumber`,`Email`, `suppliers_cust`.*  from `suppliers`,`suppliers_cust`   "
                        + "where  `ID`='" + SupplierID + "' and `suppliers`.`ID` = `suppliers_cust`.`__ID`");
                location.next();
                String contactName = location.getString("ContactName");
                String company = location.getString("CompanyName");
                String title = "";
                String theStaffID = "";
                // Get the phone number
                if (AppHelper.hasContent(location.getString("MobileNumber"))) {
                    // The mobile number wins when it has content. Otherwise the landline is used,
                    // even if it is empty too.
                    phone = location.getString("MobileNumber");
                } else {
                    phone = location.getString("PhoneNumber");
                }

                // The supplier address is street, region and country joined by single spaces.
                address2 = location.getString("Address") + " " + location.getString("State_Region") + " " + location.getString("Country");

                dfirstName = contactName;
                receiverTitle = title;
                companyName = company;


                // Set the e-mail details for this supplier.
                request.setAttribute("__email", location.getString("Email"));
                // The supplier branch always sets these request attributes. The customer branch
                // sets them only when CanReceiveEmail is 1. The amount is formatted with the
                // voucher's own currency symbol, and createdBy is already filled in by this point.
                request.setAttribute("__trdesc", "Payment Voucher");
                request.setAttribute("__cname", title + " " + contactName + (AppHelper.hasText(company) ? " (" + company + ")" : ""));
                request.setAttribute("__tramount", AppHelper.formatAmount(amount, session.getCurrencyHtmlEntityAt(curr)));
                request.setAttribute("__trdate", trxDate);
                request.setAttribute("__trstaff", createdBy);

                // Change the lables for the supplier's role
                PSupplierLabel = session.getSupplierLabel();
                // Supplier printouts use fixed label texts. Customer printouts take theirs from
                // session settings.
                pType = "Contact Name";
                pPrimaryCode = "Company Name";

                // Retrieve the custom fields for this supplier.
                valuesStore = connector.query("SELECT * FROM `suppliers_cust_fields` where "
                        + "`ShowOnPrintOut`=1 order by `DisplayOrder` asc");
                // customerDetails stays null when no custom field is marked for printing, and that
                // null is what writeTransactionBody receives.
                if (valuesStore.getRowCount() > 0) {
                    customerDetails = new ArrayList<RowValues>();

                    while (valuesStore.next()) {

                        // Retrieve the field's value.
                        String fieldLabel = valuesStore.getString("FieldLabel");
                        // The field's FieldName names a column of the supplier row fetched above.
                        // Concatenating with an empty string makes sure trim has a String to work
                        // on.
                        String fieldValue = (location.getString(valuesStore.getString("FieldName")) + "");

                        // Format some field's information according to the field's data type
                        fieldValue = fieldValue.trim();

                        // Fields that are blank after trimming are left off the printout.
                        if (!fieldValue.isEmpty()) {
                            // Fix the fields that need fixing.
                            switch (valuesStore.getString("DataType")) {
                                // DATETIME values are reformatted with the session's offset and
                                // date format. Data types not listed here are printed as stored.
                                case "DATETIME":
                                    fieldValue = AppHelper.formatDateField(session.timeZoneOffset,
                                            session.getDateFormat(), fieldValue);
                                    break;
                                case "BOOL":
                                    // Only the exact text 0 prints as No. Any other value, such as
                                    // 1 or 2, prints as Yes.
                                    fieldValue = (fieldValue.equals("0") ? "No" : "Yes");
                                    break;
                                case "THREESTATES":
                                    // 1 maps to Completed and -1 to Not Yet. Anything else, for
                                    // example 0, maps to In Progress.
                                    switch (fieldValue) {
                                        case "1":
                                            fieldValue = "Completed";
                                            break;
                                        case "-1":
                                            fieldValue = "Not Yet";
                                            break;
                                        default:
                                            fieldValue = "In Progress";
                                    }
                                    break;
                            }

                            customerDetails.add(new RowValues(fieldLabel, fieldValue));
                        }
                    }
                }
                // The custom-field result set is refreshed whether or not it had rows.
                valuesStore.refreshRows();
            } // Get the Customer
            else if (CustomerID > 0) {

                // Get the name of the customer
                String __sql = " select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, "
                        + "`MobileNumber`,`PhoneNumber`,`Email`,`CanReceiveEmail`,`CurrentBal` , `customers_cust`.* from `customers`,`customers_cust`   "
                        + "where  `ID`='" + customerID + "' and `customers`.`ID` = `customers_cust`.`__ID`";

                // Customer type 2 reads from the students tables instead. The columns are aliased
                // to the customer names, for example AdmissionNumber as CompanyName and
                // SMobileNumber as MobileNumber, so the code after the query works unchanged.
                // Address fields come back blank and CanReceiveEmail is always 1.
                if (session.customerType == 2) {
                    __sql = " select '' as `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,'' as `Address`,'' as `State_Region`,'' as `Country`, "
                            + "`AdmissionNumber` as `CompanyName`, `SMobileNumber` as `MobileNumber`,'' as `PhoneNumber`,`SEmail` as `Email`,1 as `CanReceiveEmail`,`CurrentBal` , `students_cust`.* from `students`,`students_cust`   "
                            + "where  `ID`='" + customerID + "' and `students`.`ID` = `students_cust`.`__ID`";
                }

                location = connector.query(__sql);
                // Only this branch sets currBal, which is passed to writeTransactionBody. Supplier
                // and receiver-only vouchers pass 0.00.
                location.next();

                // Get the balance and the name of the customer
                currBal = location.getRoundedDouble("CurrentBal");
                String contactName = location.getString("CustName");
                String company = location.getString("CompanyName");
                // The title may be missing, so it is turned into an empty string before it is used
                // in the email display name.
                String title = AppHelper.nullToEmpty(location.getString("Title"));
                String theStaffID = "";

                // Get the phone number
                if (AppHelper.hasContent(location.getString("MobileNumber"))) {
                    phone = location.getString("MobileNumber");
                } else {
                    phone = location.getString("PhoneNumber");
                }

                address2 = location.getString("Address") + " " + location.getString("State_Region") + " " + location.getString("Country");

                dfirstName = contactName;
                receiverTitle = title;
                companyName = company;

                // Set the e-mail details if the customer can receive e-mails.
                if (location.getInt("CanReceiveEmail") == 1) {

                    // These attributes are the same as in the supplier branch. Here they appear
                    // only for customers who accept email, and student rows always qualify.
                    request.setAttribute("__email", location.getString("Email"));
                    request.setAttribute("__trdesc", "Payment Voucher");
                    request.setAttribute("__cname", title + " " + contactName + (AppHelper.hasText(company) ? " (" + company + ")" : ""));
                    request.setAttribute("__tramount", AppHelper.formatAmount(amount, session.getCurrencyHtmlEntityAt(curr)));
                    request.setAttribute("__trdate", trxDate);
                    request.setAttribute("__trstaff", createdBy);

                }


                // Change the lables for the customer's role
                PSupplierLabel = session.getCustomerLabel();
                // For students, the name and company labels become Name and Admission Number to
                // match the aliased columns.
                pType = session.getContactNameLabel();
                if (session.customerType == 2) {
                    pType = "Name";
                }
                pPrimaryCode = session.getCompanyNameLabel();
                if (session.customerType == 2) {
                    pPrimaryCode = "Admission Number";
                }

                // Retrieve the custom fields for this customer.
                String customFieldsQuery = "SELECT * FROM `customers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc";
                if (session.customerType == 2) {
                    // Student custom field definitions live in their own table, and the values
                    // come from the students_cust columns joined above.
                    customFieldsQuery = "SELECT * FROM `students_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc";
                }
                valuesStore = connector.query(customFieldsQuery);


                if (valuesStore.getRowCount() > 0) {
                    customerDetails = new ArrayList<RowValues>();

                    while (valuesStore.next()) {

                        // Retrieve the field's value.
                        String fieldLabel = valuesStore.getString("FieldLabel");
                        // Looked up in the customer or student row exactly as in the supplier
                        // branch above.
                        String fieldValue = (location.getString(valuesStore.getString("FieldName")) + "");

                        // Format some field's information according to the field's data type
                        fieldValue = fieldValue.trim();

                        if (!fieldValue.isEmpty()) {
                            // Fix the fields that need fixing.
                            switch (valuesStore.getString("DataType")) {
                                case "DATETIME":
                                    fieldValue = AppHelper.formatDateField(session.timeZoneOffset,
                                            session.getDateFormat(), fieldValue);
                                    break;
                                case "BOOL":
                                    fieldValue = (fieldValue.equals("0") ? "No" : "Yes");
                                    break;
                                case "THREESTATES":
                                    switch (fieldValue) {
                                        case "1":
                                            fieldValue = "Completed";
                                            break;
                                        case "-1":
                                            fieldValue = "Not Yet";
                                            break;
                                        default:
                                            fieldValue = "In Progress";
                                    }
                                    break;
                            }

                            customerDetails.add(new RowValues(fieldLabel, fieldValue));
                        }
                    }
                }
                valuesStore.refreshRows();
            } else {
                // With neither a supplier nor a customer, the free-text receiver fills both the
                // name and the company. Phone, address, title and party label stay blank.
                companyName = dfirstName = receiver;
                receiverTitle = phone = address2 = "";
                PSupplierLabel = "";
                pType = "Name";
                pPrimaryCode = session.getCompanyNameLabel();

            }

            // Form the title of the invoice.
            String documentTitle = "PAYMENT VOUCHER";

            // Layout precedence: the session's setting, then getxmldata=1 forcing 2, then an
            // explicit PL parameter, which wins over both. Example: getxmldata=1 with PL=0 ends at
            // layout 0, so no XML writer is made and HTML is sent.
            printLayout = session.getPrintLayout5();


            // Check if we are to return an XML formatted string instead of the HTML format.
            if (AppHelper.intParam(request, "getxmldata") == 1) {
                printLayout = 2; // Force the XML formatted output
            } // Check to see if they told us to print out the document using a specific print out template
            // So that we can use a different layout apart from the one defined.
            if (AppHelper.hasText(AppHelper.paramValue(request, "PL"))) {
                printLayout = AppHelper.intParam(request, "PL");
            }

            // When the print out format is in XML, create the XML Writer
            if (printLayout == 2) {
                // The writer exists only for layout 2, and writeTransactionBody receives it or
                // null accordingly.
                xmlWriter = new XmlBuilder();
            }

            // Only the presence of these parameters is tested. Any non-null value switches the
            // mode on.
            boolean css2Pdf = AppHelper.paramValue(request, "css4pdfprint") != null;
            boolean html4mail = AppHelper.paramValue(request, "html4mail") != null;
            // Writes the header and party block into pageBuffer, and into xmlWriter when one
            // exists. The document number prefix is PV followed by the office location ID.
            writeTransactionBody(pageBuffer, session, request, connector, "pvoucher", documentTitle, locationName, thephone, address, email, website, createdBy,
                    dfirstName, receiverTitle, companyName, phone, address2, transactionDateTime, customerID, PSupplierLabel, pType, pPrimaryCode,
                    currBal, trxOwnerID, currencyName, currencySmallName, "PV" + destinationID, pvoucherid, encoding, "Payment Voucher",
                    printLayout, curr, dt_registered, customerDetails, null, null, xmlWriter);

            writeEmpty(pageBuffer, dt_registered, trxOwnerID);

            // Write the purpose and the payment details
            String __stringBd = "<div class=\"clear\">    <hr class=\"clear\" width=\"100%\" /></div>    "
                    + "<div  class=\"clear thankyou_totals_receipt \" style=\""
                    + (html4mail ? "width:100%; margin-top:10px; float:left;" : "") + "\">" + "<div  class=\"receipt_remarks\" style=\""
                    + (html4mail ? "width:51%; float:left;" : "") + "\">" + "    \t\n" + "\t <h3 class=\"Remarks\">"
                    + AppHelper.joinWithSpaces(session, "Purpose") + ": </h3>" + "    \t\t<p>  " + escapeHtml(purpose) + "</p>"
                    + "</div>"
                    + "<div  class=\"receipt_paydetails\" style=\"" + (html4mail ? "width:48%;float:left;    text-align: right;" : "") + "\" >";

            // When html4mail is set, inline float widths of 51% and 48% are written into the style
            // attributes. Otherwise the attributes stay empty and the CSS classes handle layout.
            // The two divs opened here are closed by closeTagsString below.
            AppHelper.appendHtml(pageBuffer, __stringBd);

            // Purpose, payer and receiver go through escapeHtml, and the mode number is turned
            // into words. Example: mode 2 prints CHEQUE.
            __stringBd = "<label class=\"row\">" + AppHelper.joinWithSpaces(session, "Date") + ":<span  class=\"bold\" >  " + trxDate + "</span></label>"
                    + "<br/>"
                    + "<label class=\"row\">" + AppHelper.joinWithSpaces(session, "Payment Made By") + ":<span  class=\"bold\" >  " + escapeHtml(pByName) + "</span></label>"
                    + "<br/>"
                    + "<label class=\"row\">" + AppHelper.joinWithSpaces(session, "Payment Received By") + ":<span  class=\"bold\" >  " + escapeHtml(receiver) + "</span></label>"
                    + "<br/>"
                    + "<label class=\"row\">" + AppHelper.joinWithSpaces(session, "Payment Mode") + ":<span  class=\"bold\" >  "
                    + (mode == 0 ? "CASH" : (mode == 1 ? "BANK TRANSFER" : "CHEQUE")) + "</span></label><br/>";

            // Insert the type of the payment mode
            AppHelper.appendHtml(pageBuffer, __stringBd);
            // Bank info is printed only for bank transfer and cheque, meaning any mode above 0.
            if (mode > 0) {
                __stringBd = "<br/><label class=\"row\"><span  class=\"bold\" >  " + escapeHtml(voucherBankInfo) + "</span> </label>";
                AppHelper.appendHtml(pageBuffer, __stringBd);

            }

            // The rounded amount is turned into text with Java's double formatting, for example
            // 1500.0, before being written out in words with the voucher's currency names.
            String amountWords = AppHelper.amountInWords(amount + "", currencyName, currencySmallName);

            // Insert the final payment amount
            __stringBd = "<br/><label class=\"row\">" + AppHelper.joinWithSpaces(session, "Amount") + ": <strong>  " + session.getCurrencyHtmlEntityAt(curr)
                    + "</strong>"
                    + "     <span  class=\"bold bold2\" id=\"Total\">  " + AppHelper.formatAmountDigits(amount, 2) + "</span>                   </label>";
            // The amount is shown with the voucher currency's symbol and always two decimals, so
            // 1500.0 becomes 1500.00 in that format.
            AppHelper.appendHtml(pageBuffer, __stringBd);



            // Both values stay 0 when customerID is "0", and the XML then carries 0.00 for each.
            double bf = 0;
            double cd = 0;
            if (!customerID.equalsIgnoreCase("0")) {
                // The brought-forward balance removes this payment, converted by ToGCRate, from
                // the stored closing balance. Example: balance 500, amount 200, rate 1.5 gives bf
                // 200 and cd 500.
                bf = (balance - (amount * ToGCRate));
                cd = balance;
                // Insert the balance labels
                if (session.getSettingInt("ShowCustomerBalanceBFCDOnPrintout") == 1 && SupplierID == 0) {
                    // These labels appear only when the setting is 1 and the voucher is not a
                    // supplier voucher. Each one is skipped when its value is zero. They use the
                    // session's default currency symbol instead of the one chosen by curr.
                    // Supplier balances still reach the XML.
                    if (bf != 0 && bf != 0) {
                        AppHelper.appendHtml(pageBuffer, "<label class=\"printpaid2 row\" style=\"border-top:#000 1px dotted;\"> <br/> <br/>" + AppHelper.joinWithSpaces(session, "Balance B/F") + ": <strong>  "
                                + session.getCurrencyHtmlEntity() + "</strong> "
                                + "<span  class=\"bold  \">  " + AppHelper.formatAmountDigits(bf, 2) + "</span></label>");
                    }

                    if (cd != 0 && cd != 0) {
                        AppHelper.appendHtml(pageBuffer, "<label class=\"printpaid2 row\" id=\"printpaid2\"> <br/> " + AppHelper.joinWithSpaces(session, "Balance C/D") + ": <strong>  "
                                + session.getCurrencyHtmlEntity() + "</strong>"
                                + " <span  class=\"bold  \">  " + AppHelper.formatAmountDigits(cd, 2) + "</span>            </label>");
                    }
                }
            }

            // Closes the payment-details and remarks divs opened earlier, then adds the
            // amount-in-words row. With html4mail, that row also gets inline right alignment and
            // italic lowercase text.
            String closeTagsString = "</div>"
                    + "    </div>";
            closeTagsString += "    <div class=\"clear right amountinwords_receipt\" style=\"" + (html4mail ? "text-align: right;width: 100%;float: left;" : "") + "\">  \n"
                    + "    \t" + AppHelper.joinWithSpaces(session, "Amount In Words") + ":<span id=\"toword\"  class=\"bold\" style=\"" + (html4mail ? "text-transform:lowercase; font-style:italic" : "") + "\">  " + amountWords + "</span>"
                    + "<hr class=\"clear\" width=\"100%\" />"
                    + "     </div>";

            AppHelper.appendHtml(pageBuffer, closeTagsString);

            // Generate the XML string
            if (xmlWriter != null) {
                // Every element is attached under the transaction node, which is fetched again
                // through findOrCreateNode on each call. PaymentMode goes out as the raw number,
                // not the HTML wording.
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"),
                        xmlWriter.createTextElement("Date", trxDate + ""));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"),
                        xmlWriter.createTextElement("PaymentMadeBy", pByName + ""));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"),
                        xmlWriter.createTextElement("Receiver", receiver + ""));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"),
                        xmlWriter.createTextElement("PaymentMode", mode + ""));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"),
                        xmlWriter.createTextElement("Amount", AppHelper.formatAmountDigits(amount, 2)));
                // BalanceBF and BalanceCD are written even for supplier vouchers, whose HTML
                // leaves the balance labels out.
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"),
                        xmlWriter.createTextElement("BalanceBF", AppHelper.formatAmountDigits(bf, 2)));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"),
                        xmlWriter.createTextElement("BalanceCD", AppHelper.formatAmountDigits(cd, 2)));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"),
                        xmlWriter.createTextElement("Purpose", purpose));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"),
                        xmlWriter.createTextElement("AmountinWords", amountWords));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"),
                        xmlWriter.createTextElement("BankInfo", voucherBankInfo));

            }

            // Write the footer part of the invoice.
            String docCode = buildTransactionCode(0, 2, pvoucherid,
                    customerID, trxOwnerID, dateTimeStamp, amount, dfirstName, session);

            // docCode comes from buildTransactionCode, which is given the voucher ID, the party
            // ID, the owner, the registration timestamp, the amount and the party name.
            // writeFooter also gets the signature settings loaded earlier.
            writeFooter(pageBuffer, session, createdBy, companySign, showSignature,
                    dfirstName, receiverTitle, docCode, encoding, printLayout, html4mail, css2Pdf);

            // Close the recordset
            location.refreshRows();

        } catch (SQLException sqle) {
            // SQL failures are reported together with the connector's last query text and this
            // servlet's info name.
            AppHelper.reportSqlError(connector.getLastQuery(), sqle, session, this.getServletInfo());
        } catch (Exception e) {
            // Any other failure, including the not-found errors thrown above, leaves its message
            // in the session's footer buffer. Output is still sent below.
            session.setFooterBuffer(e.getMessage());
        }


        // Send the XML or the HTML print out
        if (printLayout == 2 && xmlWriter != null) {
            // XML is sent only when the layout is 2 and the writer was actually created. The
            // document name is PAYMENT_VOUCHER__ followed by the ID, and the stylesheet is
            // PVoucher.xsl.
            handlePrintRequest(request, response, connector,
                    session, "PAYMENT_VOUCHER__" + pvoucherid, "PVoucher.xsl", xmlWriter, printLayout);

        } else {
            // Every other case sends the accumulated HTML, which may be partial or empty if an
            // error occurred.
            sendPrintOutput(request, response, connector,
                    session, "PAYMENT_VOUCHER__" + pvoucherid, pageBuffer);
        }
    }

    @Override
    public String getServletInfo() {
        // Also used as the source name in SQL error reports from renderPage.
        return "PVoucher_Printer";
    }

    // Turns null into the text null through String.valueOf. It then replaces &, <, >, double quote
    // and single quote with entities and copies every other character unchanged. Example: A&B <x>
    // becomes A&amp;B &lt;x&gt;.
    private static String escapeHtml(String text) {
        String value = String.valueOf(text);
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&#39;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }
}
