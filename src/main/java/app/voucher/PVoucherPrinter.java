/*
 * Builds the HTML print page for a payment voucher and hands it to the inherited print output. The
 * session's office location row supplies the company header. The inherited writeTransactionBody,
 * writeEmpty and writeFooter write the shared document parts, and this class adds the purpose,
 * payment-detail and amount-in-words block between them. An inline putContent script fills that
 * block's span ids from a data object on its first call only; later calls are counted and logged,
 * and it ends by calling customcodeonready. Output is sent even after an error, so a failed step
 * yields a partial page.
 */
package app.voucher;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.RowValues;
import app.error.XmlBuilder;
import app.sales.InvoicePrintRenderer;
import app.session.SessionSettings;
import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.List;

/**
 * Mapped to a .jsp path, so requests for that page name reach this servlet.
 */
@WebServlet(name = "PVoucher_PrinterTemplate", urlPatterns = {"/PVoucher_PrinterTemplate.jsp"})
public class PVoucherPrinter extends InvoicePrintRenderer {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector oConnect, SessionSettings settings) {
        // The session check runs first, before any settings value below is read.
        AppHelper.checkSession(request, response, settings, oConnect);
        final StringBuilder content = new StringBuilder();

        String ID = "";
        String Note = "";
        String CustI_Name = "";
        XmlBuilder xmlBuilder = null;

        String CompanyAddress = "";
        String CompanyEmail = "";
        String CompanyName = "";
        String CompanyPhoneNumber = "";
        // The user's full name, used as the second company name in both the body and the footer.
        String CompanyName2 = settings.getFullName();
        String CompanyWebsite = "";
        String currency = "";
        String custAddress = "";
        String custEmail = "";

        // Fixed customer values passed into the shared body; the client script later rewrites the
        // elements whose ids it targets.
        String custCompanyName = "COYNAME HERE";
        String custMobileNumber = "23489084848";
        String custName = "FirstName LastName";
        String custPhoneNumber = "";
        String custTitle = "Mr.";
        String dateCreated = "";

        String orderNumber = "OF_1234557";
        String remarks = "";
        String remarks2 = "";
        String remarks3 = "";
        double amountpaid = 0.00;
        // Concatenating with "" turns the numeric id into text, so user id 42 becomes "42".
        String staffname = settings.getUserId() + "";
        long totalQty = 0;

        String docType = "";
        List<RowValues> customfields = null;
        int includecheckout_line = 0;
        String dynamic_footer = null;
        try {
            if (false) throw new SQLException();
            // Also names the output below: with this value the file is sent as
            // "PAYMENT_RECEIPT_OF_123456".
            ID = "OF_123456";
            
            remarks = "";
            int site = 0;
            // Site 0 selects the currency words that are passed to the body and to amountInWords.
            final String currencysingular = settings.getCurrencyWordAt(site);
            final String currencyplural = settings.getCurrencyWordFractionAt(site);

            double total_ = 0.0;
            double totalExpense = 0.0;
            double vat = 0.00;
            double fromgc = 1.00;
            String purpose = "Dummy Purpose";
            int pmode=1;
            int printlayout = 1;
            String bankinfo = "";
            String paymentmadeby = "";
            String recievedby = "";
            String bankaccount = "";
            String heading = "";
            String deliverydate = "";
            String location = settings.getLocationId() + "";
            // The location id comes from the session as text, so id 7 gives a where clause of
            // `ID`='7'.
            String sSQL = " select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + location + "'";
            ResultSetWrapper rsW = oConnect.query(sSQL);
            // Moves the cursor onto the first row of the lookup so the getString calls below read
            // it; only that row is used.
            rsW.next();

            String ccompanyname = rsW.getString("Name");
            String ccompanyaddress = rsW.getString("Address");
            String ccompanyphone = rsW.getString("PhoneNumber");
            String ccompanyemail = rsW.getString("OfficeEmail");
            String ccompanyweb = rsW.getString("OfficeWebsite");
            String companyBranchName = "";
            String customerName = settings.getContactNameLabel();
            String customerCategoryName = settings.getCompanyNameLabel();
            String documentTitle = "PAYMENT VOUCHER";
            int useCompactLayout = settings.getPrintLayout2();
            // A layout setting of 2 is folded into 0, and any other value, such as 1, passes
            // through unchanged to both the body and the footer.
            if (useCompactLayout == 2) {
                useCompactLayout = 0;
            }
            // "pvoucher" and the two titles pick the document kind. total_ is 0.0 here, and the
            // last three reference slots get the null custom fields, two nulls and the null
            // xmlBuilder.
            writeTransactionBody(content, settings, request, oConnect,
                    "pvoucher", documentTitle, ccompanyname, ccompanyphone, ccompanyaddress,
                    ccompanyemail, ccompanyweb, CompanyName2, custName,
                    custTitle, custCompanyName, custMobileNumber, custAddress,
                    custEmail, orderNumber, dateCreated, customerName,
                    customerCategoryName, total_, staffname, currencysingular,
                    currencyplural, CompanyName, ID, deliverydate, "Payment Voucher", useCompactLayout,
                    site, currency, customfields, null, null, xmlBuilder);
            writeEmpty(content, custEmail, staffname);

            AppHelper.appendHtml(content, "<div class=\"clear\">"
                    + "    <hr class=\"clear\" width=\"100%\" />"
                    + "</div>"
                    + "    <div  class=\"clear thankyou_totals_receipt \" >"
                    + "<div  class=\"receipt_remarks\" >"
                    + "    \t\n\t"
                    + " <h3 class=\"Remarks\">" + AppHelper.joinWithSpaces(settings, "Purpose") + ": </h3>"
                    + "    \t\t"
                    + "<p id=\"print_purpose\">  " + purpose + "</p>"
                    + "</div>"
                    + "<div  class=\"receipt_paydetails\" >"
                    + "<label class=\"row\">" + AppHelper.joinWithSpaces(settings, "Date") + ":<span  class=\"bold\" id=\"print_date\" ></span></label>"
                    + "<br/>"
                    + "<label class=\"row\">" + AppHelper.joinWithSpaces(settings, "Payment Made By") + ":<span  class=\"bold\" id=\"print_paymentmadeby\"></span></label>"
                    + "<br/>"
                    + "<label class=\"row\">" + AppHelper.joinWithSpaces(settings, "Payment Received By") + ":<span  class=\"bold\" id=\"print_receiver\" ></span></label>"
                    + "<br/>"
                    + "<label class=\"row\">" + AppHelper.joinWithSpaces(settings, "Payment Mode") + ":<span  class=\"bold\" id=\"print_paymentmode\">  "
                    + (pmode == 1 ? "BANK" : "CASH")
                    + "</span>                   </label><br/>");

            // Empty bank-info span; putContent removes its parent label when pc.bankinfo is empty.
            AppHelper.appendHtml(content, "<br/>" + "<label class=\"row\">" + "<span  class=\"bold\" id=\"print_bankinfo\"> </span> </label>");

            // total_ + "" gives "0.0", which is the text passed for conversion to words in the
            // site's currency.
            final String amountinwords = AppHelper.amountInWords(total_ + "", currencysingular, currencyplural);

            AppHelper.appendHtml(content, "             <br/>        \n"
                    + "<label class=\"row\">" + AppHelper.joinWithSpaces(settings, "Amount") + ": <strong id=\"print_currency\">  " + settings.getCurrencyHtmlEntityAt(site) + "</strong>"
                    + "     <span  class=\"bold bold2\" id=\"print_amount\">  " + AppHelper.formatAmount(total_, 2) + "</span>"
                    + "                   </label>");

            AppHelper.appendHtml(content, "</div>"
                    + "    </div>"
                    + "    <div class=\"clear right amountinwords_receipt \">  \n"
                    + "    \t" + AppHelper.joinWithSpaces(settings, "Amount In Words") + ":<span id=\"toword\"  class=\"bold\">  "
                    + amountinwords
                    + "</span>"
                    + "<hr class=\"clear\" width=\"100%\" />"
                    + "     </div>");

            // The footer gets the same compact-layout value as the body, so both parts use one
            // layout.
            writeFooter(content, settings, CompanyName2, dynamic_footer,
                    includecheckout_line, custName,
                    custTitle, "", "", useCompactLayout, false,
                    false);

            // client-side hook that fills the receipt fields once, when the data arrives
            AppHelper.appendHtml(content,
                    "<script type=\"text/javascript\"> "
                    + "var contentinserted=0;"
                    + "function putContent(pc){"
                    + "if(contentinserted>0) {contentinserted++; console.log('additional call:'+contentinserted); return;}"
                    + "$('#print_customerid').text(pc.customerid);"
                    + "$('#print_customername').text(pc.customername);"
                    + "$('#print_customernamesign').text(pc.customername);"
                    + "$('#print_customermobile').text(pc.mobile);"
                    + "if(pc.mobile=='') $('#print_customermobile').parent().remove();"
                    + "$('#print_customercoyname').text(pc.companyname);"
                    + "if(pc.companyname=='') $('#print_customercoyname').parent().remove();"
                    + "if(pc.bankinfo=='') $('#print_bankinfo').parent().remove();"
                    + "$('#print_bankinfo').text(pc.bankinfo);"
                    + "$('#print_date').text(pc.date);$('#print_paymentmadeby').text(pc.paymentmadeby);"
                    + "$('#print_receiver').text(pc.receiver);"
                    + "$('#print_tid').text(pc.tid);$('#print_tdatetime').text(pc.datetime);"
                    + "$('#print_purpose').text(pc.purpose);$('#print_paymentmode').text(pc.paymentmode);"
                    + "$('#print_currency').text(pc.currency);"
                    + "$('#print_amount').text(pc.amount);$('#toword').text(pc.amountinwords); contentinserted++;customcodeonready();\n"
                    + "}"
                    + "</script>"
                    + "<style> a.otherlinksnearprint{display:none;}</style>");

        } catch (SQLException sx) {
            // SQL failures are logged with the last query run and the servlet name; no error text
            // is added to the page.
            AppHelper.logSqlError(oConnect.getLastQuery(), sx, settings, getServletInfo());
        } catch (Exception e) {
            // Any other failure puts its message into the session footer buffer instead of the
            // page body.
            settings.setFooterBuffer(e.getMessage());
        }
        // Runs after both success and failure, so any content built before an exception is still
        // sent.
        sendPrintOutput(request, response, oConnect, settings, "PAYMENT_RECEIPT_" + ID, content);
    }

    @Override
    public String getServletInfo() {
        // This name is passed to logSqlError when a query fails.
        return "PVoucher_Printer";
    }

}
