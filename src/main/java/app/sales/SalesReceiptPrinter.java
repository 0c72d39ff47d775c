/*
 * Renders one stored payment receipt, found by the ID request parameter, either as HTML or, for
 * print layout 2, as an XML tree handed to handlePrintRequest with the Receipt.xsl stylesheet.
 * renderPage checks the session and module access, then loads the receipt row from receipts, or
 * from receipts_d when del is given. It then gathers bank, staff, signature, office and customer
 * details from further queries. Those values feed the inherited writeTransactionBody, after which
 * the method appends remarks, payment mode, bank details, amount and balances, then calls
 * writeFooter. The StringBuilder sbHtml and the optional XmlBuilder are shared by every step, and
 * one of them is sent at the end even after an error is recorded, unless headless mode rethrows
 * it.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.RowValues;
import app.error.XmlBuilder;
import app.session.SessionSettings;
import app.web2.AppHelper;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Both the bare path and the .jsp path map to this same renderer.
 */
@WebServlet(
        name = "Sales_ReceiptPrinter",
        urlPatterns = {"/Sales_ReceiptPrinter", "/Sales_ReceiptPrinter.jsp"}
)
public class SalesReceiptPrinter extends InvoicePrintRenderer {
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest req, HttpServletResponse res, DbConnector dbc, SessionSettings s) {
        AppHelper.checkSession(req, res, s, dbc);
        AppHelper.checkModuleAccess(req, s, dbc, "83", true);
        AppHelper.getScriptName(req);
        String trTitle = "";
        StringBuilder sbHtml = new StringBuilder();
        XmlBuilder xmlWriter = null;
        int print_lay = 0;
        boolean isDeleted = false;
        // Any non-blank del parameter switches the lookup to the receipts_d table, and requires
        // access to module 221 on top of module 83.
        if(AppHelper.hasText(AppHelper.getParam(req, "del"))) {
            AppHelper.checkModuleAccess(req, s, dbc, "221", true);
            isDeleted = true;
        }
        String PaymentMode = "";
        String bankName = "", bankBranch = "";
        String refNo = "", bankDepositor = "", bankDate = "";
        String staffName = "";
        String customerID = "", customerIDA = "", customerName = "", CoyName = "", address = "", phoneNumber = "";
        String dtDate = "";
        String userID = "";
        String StateRegion = "";
        String OF_ID = "";
        String CountryName = "";
        String TDatetime = "";
        double OutstandingBalance = 0d;
        long transactionTime = 0L;
        List extraRows = null;
        int ShowSignature = 0;
        String signature = null;
        String ERPRef = "";
        String tid = "";
        try {
            if (false) throw new SQLException();
            tid = AppHelper.getCleanParameter(req, "ID");
            // With no ID but getxmldata=1, the ID is taken from the sequences_id row named
            // receipts, so an XML request can omit the ID.
            if (AppHelper.isEmpty(tid) && AppHelper.getIntParam(req, "getxmldata") == 1) {
                ResultSetWrapper rtmp = dbc.query(" select `ID` from `sequences_id` where `Name`='receipts'");
                if (rtmp.next()) {
                    tid = rtmp.getString("ID");
                }
                rtmp.refreshRows();
            }
            // An empty ID, whether it was not sent or not found in sequences_id, stops the render;
            // the generic catch turns the message into a session error.
            if(AppHelper.isEmpty(tid)) {
                throw new ConnectionException("Reference number  not provided");

            }
            String tid_ = "";
            long receiptId;
            // Parsing to long rejects non-numeric IDs with the same not-found message, and the
            // query then embeds the parsed number rather than the raw parameter; for example " 42
            // " becomes 42 after trim.
            try {
                receiptId = Long.parseLong(tid.trim());
            } catch (NumberFormatException nfe) {
                throw new ConnectionException("Receipt not found for ID:" + tid);
            }
            String extWhere = (" select * from `receipts" + (isDeleted ? "_d" : "")
                    + "`  where  `ID`='" + receiptId + "'");
            // Without permission 244, a receipt written by another user matches no row and reads
            // as not found.
            if(!s.hasPermission(244)){
                extWhere+=" and `UserID`="+s.getUserId();//limit to transactions made by staff.
            }
            // An optional CustomerID parameter narrows the match; a receipt that belongs to a
            // different customer then also fails as not found.
            if(AppHelper.hasText(AppHelper.getParam(req, "CustomerID"))) {
                int CustomerID_filter = AppHelper.parseIntParam(req, "CustomerID");
                extWhere += (" and `CustomerID`=" + CustomerID_filter);
            }
            ResultSetWrapper rstmp = dbc.query(extWhere);
            if (!rstmp.next()) {
                throw new ConnectionException("Receipt not found for ID:" + tid);
            }
            // A row whose ID reads as 0 is treated like a missing row.
            if (rstmp.getInt("ID") == 0) {
                throw new ConnectionException("Receipt  Not Found for ID:" + tid);
            }
            OF_ID = rstmp.getString("OF_ID");
            // The date and time sit in two columns, DateTime and DateTime_, joined with a space.
            // The joined value is used for display and, through the session time-zone offset, for
            // the epoch passed to buildTransactionCode.
            dtDate = rstmp.getString("DateTime") + " " + rstmp.getString("DateTime_");
            transactionTime = AppHelper.epochFromDateTime(s.timeZoneOffset,
                    (rstmp.getString("DateTime")) + " "
                            + rstmp.getString("DateTime_"));
            String dtDate_created = rstmp.getString("DateTimeWritten") + " "
                    + rstmp.getString("DateTimeWritten_");
            customerID = rstmp.getString("CustomerID");
            customerIDA = rstmp.getString("CustomerIDA");
            int currencyID = rstmp.getInt("Currency");
            String currencyName = s.getCurrencyWordAt(currencyID);
            String unitName = s.getCurrencyWordFractionAt(currencyID);
            // amount and AmountConversion both hold the rounded Amount column; AmountConversion is
            // used only in the balance-brought-forward formula below.
            double amount = rstmp.getRoundedDouble("Amount");
            double AmountConversion = rstmp.getRoundedDouble("Amount");
            double CurrentBal = rstmp.getRoundedDouble("CurrentBal");
            double ToGCRate = rstmp.getRoundedDouble("ToGCRate");
            String remarks = rstmp.getString("Purpose");
            int payment_mode = rstmp.getInt("PaymentMode");
            int bkid = rstmp.getInt("BankAccID");
            String bankpty = "";
            // BankPType picks the suffix shown after BANK in the payment-mode label, e.g. 4 gives
            // BANK-Cheque; any value outside 1 to 6 gives no suffix.
            switch (rstmp.getInt("BankPType")) {
                case 1:
                    bankpty = "-POS";
                    break;
                case 2:
                    bankpty = "-Transfer";
                    break;
                case 3:
                    bankpty = "-Deposit";
                    break;
                case 4:
                    bankpty = "-Cheque";
                    break;
                case 5:
                    bankpty = "-Others";
                    break;
                case 6:
                    bankpty = "-Payment-Gateway";
                    break;
                default:
                    bankpty = "";
                    break;
            }
            String bankremark = "";
            bankBranch = rstmp.getString("BankBranch");
            refNo = rstmp.getString("RefNo");
            bankDepositor = rstmp.getString("BankDepositor");
            bankDate = rstmp.getString("BankDate");
            userID = rstmp.getString("UserID");
            String LocationID = rstmp.getString("LocationID");
            // For a bank payment the bank name is read from bankacc. Otherwise every bank field is
            // set to null, the HTML bank block below is skipped, and the XML bank elements are
            // given null.
            if (bkid > 0) {
                rstmp = dbc.query(" select `BankName` from `bankacc`  where  `ID`='" + bkid + "'");
                rstmp.next();
                bankName = rstmp.getString("BankName");
            } else {
                bankBranch = refNo = bankDepositor = bankName = bankDate = null;
            }
            // Staff name and signature settings come from a chain of lookups through users, staff
            // and users_cust. Any exception in the chain is caught and ignored, so each value
            // keeps whatever was set before the failure, by default an empty name, 0 and a null
            // signature.
            try {
                rstmp = dbc.query(" select `StaffID` from `users`  where  `UID`='" + userID + "'");
                rstmp.next();
                rstmp = dbc.query(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='" + rstmp.getString("StaffID") + "'");
                rstmp.next();
                staffName = AppHelper.formatStaffName(rstmp.getString("Title") + " " + rstmp.getString("FirstName"));
                rstmp = dbc.query(" select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='" + userID + "'");
                rstmp.next();
                ShowSignature = rstmp.getInt("ShowSignature");
                signature = rstmp.getString("Signature");
            } catch (Exception ex) {
            }
            // The office header comes from the location stored on the receipt, not from the
            // session's location.
            rstmp = dbc.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + LocationID + "'");
            rstmp.next();
            String ofName = rstmp.getString("Name");String ofAddress = rstmp.getString("Address");String OfficePhoneNumber = rstmp.getString("PhoneNumber");String OfficeEmail = rstmp.getString("OfficeEmail");String OfficeWebsite=rstmp.getString("OfficeWebsite");
            // The customers_cust.* columns in this join are the ones the custom print fields below
            // read by column name.
            ResultSetWrapper rsCustomer = dbc.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email`,`CanReceiveEmail`,`CurrentBal` , `customers_cust`.* from `customers`,`customers_cust`   where  `ID`='" + customerID + "' and `customers`.`ID` = `customers_cust`.`__ID`");
            rsCustomer.next();
            // balanceCF, the customer's current balance, is passed to writeTransactionBody; it is
            // reset to 0 when CustomerID is 0 or empty.
            double balanceCF = rsCustomer.getRoundedDouble("CurrentBal");
            customerName = rsCustomer.getString("CustName");
            String Customer_CoyName = rsCustomer.getString("CompanyName");
            String Customer_Title = ( rsCustomer.getString("Title"));
            Customer_Title =  AppHelper.trimString(Customer_Title);
            String Customer_Email = "";
            // The mobile number is preferred, and PhoneNumber is used when the mobile number is
            // empty.
            phoneNumber = ( AppHelper.isNotEmpty(rsCustomer.getString("MobileNumber")) ? rsCustomer.getString("MobileNumber") : rsCustomer.getString("PhoneNumber"));
            address = ( rsCustomer.getString("Address") + " " + rsCustomer.getString("State_Region") + " " + rsCustomer.getString("Country"));
            // Only customers flagged CanReceiveEmail get these __ request attributes. The name
            // attribute is title plus name, with the company in parentheses when present, and the
            // amount is formatted with the currency symbol.
            if(rsCustomer.getInt("CanReceiveEmail")==1) {req.setAttribute("__email", rsCustomer.getString("Email"));
                req.setAttribute("__trdesc", "Payment Receipt");
                req.setAttribute("__cname", Customer_Title+" "+customerName+(AppHelper.hasText(Customer_CoyName)?" ("+Customer_CoyName+")":""));
                req.setAttribute("__tramount", AppHelper.formatMoney(amount, s.getCurrencySymbol(currencyID)));
                req.setAttribute("__trdate", (dtDate));
                req.setAttribute("__trstaff", (staffName));
            }
            // Custom customer fields flagged ShowOnPrintOut become extra rows in DisplayOrder.
            if (!customerID.equals("0")) {
                rstmp = dbc.query("SELECT * FROM `customers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc");
                // extraRows stays null when no field is configured, and writeTransactionBody
                // receives it as null.
                if (rstmp.getRowCount() > 0) {
                    extraRows = new ArrayList();
                    while (rstmp.next()) {
                        String label = rstmp.getString("FieldLabel");
                        // the field's value is read from the customer row by the field's column name
                        String value_ = (rsCustomer.getString(rstmp.getString("FieldName")) + "").trim();
                        // Blank values are skipped, so a field appears only when the customer has
                        // a value for it.
                        if (value_.isEmpty()) continue;
                        // Conversion by DataType: DATETIME is formatted with the session date
                        // format, BOOL maps 0 to No and anything else to Yes, THREESTATES maps 1
                        // to Completed, -1 to Not Yet and anything else to In Progress. Other
                        // types are shown as stored.
                        switch (rstmp.getString("DataType")) {
                            case "DATETIME":value_=AppHelper.formatDateTime(s.timeZoneOffset, s.getDateFormat(), value_);break;
                            case "BOOL":
                                value_ = value_.equals("0") ? "No" : "Yes";
                                break;
                            case "THREESTATES":
                                switch (value_) {
                                    case "1":
                                        value_ = "Completed";
                                        break;
                                    case "-1":
                                        value_ = "Not Yet";
                                        break;
                                    default:
                                        value_ = "In Progress";
                                        break;
                                }
                                break;
                        }
                        extraRows.add(new RowValues(label, value_));
                    }
                }
                rstmp.refreshRows();
                // With hotel rooms enabled, a room whose CurrentCustomerID is this customer adds a
                // Hotel Room-No. row; the list is created here if no custom field created it.
                if (s.getUseHotelRooms() == 1) {
                    rstmp = dbc.query("select `RoomCode` from `ht_rooms` where `CurrentCustomerID`='" + customerID + "'");
                    if (rstmp.next()) {
                        String RoomCode = rstmp.getString("RoomCode");
                        if (extraRows == null) extraRows = new ArrayList();extraRows.add(new RowValues("Hotel Room-No.", RoomCode));
                    }rstmp.refreshRows();
                }
            }
            // For CustomerID 0 or empty, name, phone and address come from customers1, keyed by
            // CustomerIDA. The company and title are cleared and the carried balance is zero.
            if(AppHelper.isEmptyOrEquals(customerID,"0")) {
                balanceCF = 0d;
                rsCustomer = dbc.query("select * from `customers1`   where  `ID`='" + customerIDA + "'");
                if (rsCustomer.next()) {
                    customerName = rsCustomer.getString("Name");
                    phoneNumber = rsCustomer.getString("Mobile");
                    address = rsCustomer.getString("Address");
                    Customer_CoyName = null;
                    Customer_Title = "";
                }
            }
            String CL = s.getCustomerLabel();
            String NL = s.getContactNameLabel();
            String GL = s.getCompanyNameLabel();
            String trTitle2 = (isDeleted ? " DELETED " : "") + "PAYMENT RECEIPT";
            // The layout starts from the session setting. getxmldata=1 or getjsondata=1 forces 2,
            // and an explicit PL parameter overrides both; e.g. getxmldata=1&PL=0 ends as layout 0
            // with no XmlBuilder.
            print_lay = s.getPrintLayout();
            if(AppHelper.getIntParam(req, "getxmldata") == 1){print_lay = 2;} if(AppHelper.getIntParam(req, "getjsondata") == 1){print_lay = 2;}
            if(AppHelper.hasText(AppHelper.getParam(req, "PL"))){print_lay= AppHelper.getIntParam(req, "PL");}
            // Only layout 2 creates the XmlBuilder, and its presence decides at the end whether
            // XML or HTML is sent.
            if(print_lay ==2)  xmlWriter = new XmlBuilder();
            // Only the presence of css4pdfprint and html4mail counts, not their values. html4mail
            // adds inline widths and floats to the blocks below, and both flags go to writeFooter.
            boolean css4pdf = AppHelper.getParam(req,"css4pdfprint")!=null;boolean html4mail = AppHelper.getParam(req,"html4mail")!=null;
            // The table name passed matches the one queried, and the code prefix is PR followed by
            // the receipt's LocationID.
            writeTransactionBody(sbHtml, s, req, dbc, "receipts" + (isDeleted ? "_d" : ""), trTitle2, ofName, OfficePhoneNumber, ofAddress, OfficeEmail, OfficeWebsite,staffName, customerName, Customer_Title, Customer_CoyName, phoneNumber, address, dtDate, customerID, CL, NL, GL, balanceCF, userID,
                    currencyName, unitName, ("PR"+LocationID +""), tid, OF_ID, "Receipt", print_lay ,currencyID , dtDate_created,extraRows,null,null,xmlWriter);
            writeEmpty(sbHtml, dtDate, userID);
            // Deleted receipts get the hideonprint class on the totals and amount-in-words blocks.
            // Payment mode 1 shows BANK plus the BankPType suffix, 3 shows GIFT-VOUCHER, and any
            // other value shows CASH.
            AppHelper.appendHtml(sbHtml, "<div class=\"clear\">"
                    + "    <hr class=\"clear\" width=\"100%\" />"
                    + "</div>"
                    + "    <div  class=\"clear thankyou_totals_receipt "+(isDeleted ? "hideonprint" : "")+"\" style=\"" + (html4mail ? "width:100%; margin-top:10px; float:left;" : "" )+"\">"
                    + "<div  class=\"receipt_remarks\" style=\"" + (html4mail ? "width:51%; float:left;" : "")+"\">"
                    + "    \t\n"
                    + "\t <h3 class=\"Remarks\">" + AppHelper.translate(s, "Being Payment for") + ": </h3>"
                    + "    \t\t<p>" + "  " + AppHelper.escapeHtml(remarks) + "</p>"
                    + "</div>"
                    + "<div  class=\"receipt_paydetails\" style=\"" + (html4mail ? "width:48%;float:left;    text-align: right;" : "" )+"\" >"
                    + "<label class=\"row\">" + AppHelper.translate(s, "Payment Mode") + ":<span  class=\"bold\" >  "
                    + (payment_mode == 1 ? ("BANK" +   bankpty) : (payment_mode == 3 ? ("GIFT-VOUCHER"):"CASH")

            ) + "</span>                   </label><br/>"
            );
            // The bank date line is added only when a date is stored; name, branch, payer and
            // reference always appear for a bank payment.
            if (bkid > 0) {
                AppHelper.appendHtml(sbHtml, "                   <br/><label class=\"row\">" + AppHelper.translate(s, "Bank Name") + ":<span  class=\"bold\" >  " + AppHelper.escapeHtml(bankName) + " " + AppHelper.escapeHtml(bankBranch) + "</span>                   </label>     ");
                if (AppHelper.isNotEmpty(bankDate)) {
                    AppHelper.appendHtml(sbHtml, "<br/><label class=\"row\">" + AppHelper.translate(s, "Date") + ":<span  class=\"bold\" >  " + AppHelper.escapeHtml(bankDate) + "</span>                   </label>");
                }
                AppHelper.appendHtml(sbHtml, "<br/><label class=\"row\">" + AppHelper.translate(s, "Payer") + ":<span  class=\"bold\" >  " + AppHelper.escapeHtml(bankDepositor) + "</span>                   </label>");
                AppHelper.appendHtml(sbHtml, "<br/><label class=\"row\">" + AppHelper.translate(s, "RefNo") + ":<span  class=\"bold\" >  " + AppHelper.escapeHtml(refNo) + "</span>                   </label>");
            }
            // amount + "" is the default double text, so an amount of 1500 is passed as "1500.0"
            // along with the currency's word and its fraction word.
            String amountinwords = AppHelper.amountInWords(amount + "", currencyName, unitName);
            AppHelper.appendHtml(sbHtml, "             <br/>"
                    + "        \n" + "<label class=\"row\">" + AppHelper.translate(s, "Amount") + ": <strong>  "
                    + s.getCurrencySymbol(currencyID) + "</strong>" + "     <span  class=\"bold bold2\" id=\"Total\">  "
                    + (AppHelper.formatDecimal(amount, 2)) + "</span>"
                    + "                   </label>");
            // BalanceBF = CurrentBal - Amount * ToGCRate. For example, CurrentBal 500, Amount 100
            // and rate 2 give 300 brought forward and 500 carried down, both labelled with the
            // base currency symbol. Both stay 0 when CustomerID is "0".
            double BalanceBF = 0, BalanceCD = 0;
            if(!(customerID.equalsIgnoreCase("0"))){
                BalanceBF = CurrentBal - AmountConversion * ToGCRate;
                BalanceCD = CurrentBal;//(Latest Balance)
                // The balances print only when the ShowCustomerBalanceBFCDOnPrintout setting is 1,
                // and each one is left out when it is zero.
                if(s.getIntSetting("ShowCustomerBalanceBFCDOnPrintout")==1){
                    if((BalanceBF!=0 && BalanceBF !=0d)){
                        AppHelper.appendHtml(sbHtml, "<label class=\"printpaid2 row\" style=\"border-top:#000 1px dotted;\"> <br/> <br/>" + AppHelper.translate(s, "Balance B/F")
                                + ": <strong>" + "  " + s.getBaseCurrencySymbol() + "</strong> <span  class=\"bold  \">  "
                                + (AppHelper.formatDecimal(BalanceBF, 2)) + "</span></label>");
                    }

                    if((BalanceCD!=0 &&BalanceCD !=0d)){
                        AppHelper.appendHtml(sbHtml, "<label class=\"printpaid2 row\" id=\"printpaid2\"> <br/> " + AppHelper.translate(s, "Balance C/D")
                                + ": <strong>" + "  " + s.getBaseCurrencySymbol() + "</strong> <span  class=\"bold  \">  "+ (AppHelper.formatDecimal(BalanceCD, 2))
                                + "</span>"
                                + "            </label>");
                    }
                }
            }
            AppHelper.appendHtml(sbHtml, "</div>"
                    + "    </div>"
                    + "    <div class=\"clear right amountinwords_receipt "+(isDeleted ? "hideonprint" : "")+"\" style=\"" + (html4mail ? "text-align: right;width: 100%;float: left;" : "" )+"\">  \n"
                    + "    \t" + AppHelper.translate(s, "Amount In Words")
                    + ":<span id=\"toword\"  class=\"bold\" style=\"text-transform:capitalize;"
                    + (html4mail ? " font-style:italic" : "" ) + "\">" + "  "
                    + amountinwords + "</span>"
                    + "<hr class=\"clear\" width=\"100%\" />"
                    + "     </div>");
            // The XML gets these fields whatever the balance print setting is. BankPType holds the
            // suffix text, such as -Cheque, not the number.
            if(xmlWriter!=null){
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"), xmlWriter.createTextElement("PaymentMode", payment_mode+""));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"), xmlWriter.createTextElement("BankPType", bankpty+""));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"), xmlWriter.createTextElement("Amount", AppHelper.formatDecimal(amount, 2)));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"), xmlWriter.createTextElement("BalanceBF", AppHelper.formatDecimal(BalanceBF, 2)));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"), xmlWriter.createTextElement("BalanceCD", AppHelper.formatDecimal(BalanceCD, 2)));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"), xmlWriter.createTextElement("Remarks", ( remarks)));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"), xmlWriter.createTextElement("AmountinWords", amountinwords));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"), xmlWriter.createTextElement("BankName", bankName));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"), xmlWriter.createTextElement("BankDate", bankDate));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"), xmlWriter.createTextElement("BankBranch", bankBranch));
                xmlWriter.appendTo(xmlWriter.findOrCreateNode("transaction"), xmlWriter.createTextElement("BankRefNo", refNo));
            }
            // The footer receives a transaction code built from the receipt ID, customer, user,
            // epoch time, amount and customer name.
            writeFooter(sbHtml, s, staffName, signature, ShowSignature, customerName, Customer_Title, buildTransactionCode(0,2,tid,customerID,userID, transactionTime, amount,customerName,s), "",
                    print_lay ,html4mail,css4pdf);
            rsCustomer.refreshRows();
        } catch (SQLException ex) {
            AppHelper.logSqlError(dbc.getLastQuery(), ex, s, getServletInfo());
            if (s.headlessMode) throw ex;
        } catch (Exception ex) {
            if (s.headlessMode) throw ex;
            s.addError(ex.getMessage());
        }
        // XML is sent only when layout 2 stayed in effect. Otherwise the HTML built so far, which
        // may be partial after an error, goes to sendPrintOutput. The XML output name uses two
        // underscores, the HTML name one.
        if (print_lay == 2 && xmlWriter != null) {
            handlePrintRequest(req, res, dbc, s, "PAYMENT_RECEIPT__" + tid, "Receipt.xsl", xmlWriter, print_lay);
        } else {
            sendPrintOutput(req, res, dbc, s, "PAYMENT_RECEIPT_" + tid, sbHtml);
        }
    }
    // Also used as the label when SQL errors are logged.
    @Override
    public String getServletInfo() {
        return "Sales_ReceiptPrinter";
    }
}
