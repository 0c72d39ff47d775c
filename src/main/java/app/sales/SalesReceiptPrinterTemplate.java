/*
 * Renders a sample payment receipt filled with placeholder customer, amount and purpose values, so
 * the print layout can be previewed. It queries only the office details of the session's location,
 * and passes everything else as fixed values through the inherited writeTransactionBody and
 * writeFooter. It then appends a script defining putContent, which replaces the text of the print_
 * and toword elements with values from a supplied object. The result is always HTML sent through
 * sendPrintOutput.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.XmlBuilder;
import app.session.SessionSettings;
import app.web2.AppHelper;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.List;

@WebServlet(
        name = "Sales_ReceiptPrinterTemplate",
        urlPatterns = {"/Sales_ReceiptPrinterTemplate.jsp"}
)
public class SalesReceiptPrinterTemplate extends InvoicePrintRenderer {
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse res, DbConnector dbc, SessionSettings s) {
        AppHelper.checkSession(req, res, s, dbc);
        StringBuilder sbHtml = new StringBuilder();
        XmlBuilder xmlWriter = null;
        //prepare the display data for the preview mode.
        String PaymentMode = "";
        String bankName = "", bankBranch = "";
        String refNo = "", bankDepositor = "", bankDate = "";
        // Staff name and user ID are the real session values, so the footer shows the current
        // user.
        String staffName = s.getFullName();
        String customerName = "FirstName LastName";
        String CoyName = "COYNAME HERE";
        String customerName_Title = "Mr.";
        String phoneNumber = "0123456789", address = "";
        String dtDate = "";
        String OF_ID = "OF_1234557";
        String StateRegion = "";
        String CountryName = "";
        String TDatetime = "";
        double balanceCF = 0d;
        String userID = s.getUserId() + "";
        long transactionTime = 0L;
        String dtDate_created = "";
        List extraRows = null;int ShowSignature = 0;
        String signature = null;
        String tid = "";
        try {
            if (false) throw new SQLException();
            // The fixed ID also names the output, PAYMENT_RECEIPT_OF_123456.
            tid = "OF_123456";
            String tid_ = "";
            int currencyID = 0;
            String currencyName = s.getCurrencyWordAt(currencyID);
            String unitName = s.getCurrencyWordFractionAt(currencyID);
            double amount = 0d;
            double BalanceBF = 0;
            double BalanceCD = 0;
            double ConvertedAmount = 1.0d;
            String remarks = "Dummy Purpose";
            int payment_mode = 1;
            int bkid =1 ;
            String bankpty = "";
            String bankremark = "";
            bankBranch = "";
            refNo = "";
            bankDepositor = "";
            bankDate = "";
            // With no receipt row, the office header uses the session's own location.
            String locationID = ""+s.getLocationId();
            ResultSetWrapper r = dbc.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + locationID + "'");
            r.next();
            String ofName = r.getString("Name");String ofAddress = r.getString("Address");
            String OfficePhoneNumber = r.getString("PhoneNumber");String OfficeEmail = r.getString("OfficeEmail");String OfficeWebsite=r.getString("OfficeWebsite");
            String CL = s.getCustomerLabel();
            String NL = s.getContactNameLabel();
            String GL = s.getCompanyNameLabel();
            String trTitle2 = "PAYMENT RECEIPT";
            // This inherited flag is set before the body and footer are written.
            offlineQrCodes = true;
            // Layout 2 is mapped to 0 because no XmlBuilder exists here; other layouts pass
            // through unchanged.
            int print_lay = s.getPrintLayout();
            if(print_lay ==2) print_lay =0;
            // OF_ID is passed in the customer-ID slot, so the sample shows OF_1234557 as the
            // customer ID; the code prefix and OF_ID slots are empty.
            writeTransactionBody(sbHtml, s, req, dbc, "receipts", trTitle2, ofName, OfficePhoneNumber, ofAddress, OfficeEmail, OfficeWebsite,staffName, customerName, customerName_Title, CoyName, phoneNumber, address, dtDate, OF_ID, CL, NL, GL, balanceCF, userID,
                    currencyName, unitName, "" , tid, "", "Receipt", print_lay ,currencyID,dtDate_created,extraRows,null,null,xmlWriter);
            writeEmpty(sbHtml, dtDate, userID);
            // The print_purpose and print_paymentmode ids mark the spans putContent rewrites;
            // payment_mode 1 shows BANK with no suffix.
            AppHelper.appendHtml(sbHtml, "<div class=\"clear\">"
                    + "    <hr class=\"clear\" width=\"100%\" />"
                    + "</div>"
                    + "    <div  class=\"clear thankyou_totals_receipt \" >"
                    + "<div  class=\"receipt_remarks\" >"
                    + "    \t\n"
                    + "\t <h3 class=\"Remarks\">" + AppHelper.translate(s, "Being Payment for") + ": </h3>"
                    + "    \t\t<p id=\"print_purpose\">" + "  " + remarks + "</p>"
                    + "</div>"
                    + "<div  class=\"receipt_paydetails\" >"
                    + "<label class=\"row\">" + AppHelper.translate(s, "Payment Mode") + ":<span  class=\"bold\" id=\"print_paymentmode\">  "
                    + (payment_mode == 1 ? "BANK" : "CASH")
                    + "</span>                   </label><br/>"
            );
            // The amount 0d is passed as "0.0" for conversion to words.
            String amountinwords = AppHelper.amountInWords(amount + "", currencyName, unitName);
            AppHelper.appendHtml(sbHtml, "             <br/>"
                    + "        \n" + "<label class=\"row\">" + AppHelper.translate(s, "Amount") + ": <strong id=\"print_currency\">  "
                    + s.getCurrencySymbol(currencyID) + "</strong>" + "     <span  class=\"bold bold2\" id=\"print_amount\">  "
                    + (AppHelper.formatDecimal(amount, 2)) + "</span>"
                    + "                   </label>");
            AppHelper.appendHtml(sbHtml, "</div>"
                    + "    </div>"
                    + "    <div class=\"clear right amountinwords_receipt \">  \n"
                    + "    \t" + AppHelper.translate(s, "Amount In Words")
                    + ":<span id=\"toword\"  class=\"bold\">"
                    + "  " + amountinwords + "</span>"
                    + "<hr class=\"clear\" width=\"100%\" />"
                    + "     </div>");
            // With printed authenticity on, a fixed sample code is shown in the footer; otherwise
            // the code is empty.
            writeFooter(sbHtml, s, staffName, signature, ShowSignature, customerName, customerName_Title, (s.isPrintedAuthenticity()?"78098_3_OF/343466_34":""), "", print_lay ,false,false);

            // putContent(pc) copies customerid, customername, mobile, companyname, tid, datetime,
            // purpose, paymentmode, currency, amount and amountinwords into the page. An empty
            // mobile or company removes the parent element. Only the first call applies; later
            // calls just count and log. It then runs customcodeonready, calls
            // generateQRBarcodeOffline with pc.tid when authenticity is on, and stamps the time
            // printed. The style hides links of class otherlinksnearprint.
            AppHelper.appendHtml(sbHtml, "<script type=\"text/javascript\">"
                    +" var contentinserted=0;"
                    +"function putContent(pc){"
                    +"if(contentinserted>0) {contentinserted++; console.log('additional call:'+contentinserted); return;}"
                    +"$('#print_customerid').text(pc.customerid);"
                    +"$('#print_customername').text(pc.customername);"
                    +"$('#print_customernamesign').text(pc.customername);"
                    +"$('#print_customermobile').text(pc.mobile);"
                    +"if(pc.mobile=='') $('#print_customermobile').parent().remove();"
                    +"$('#print_customercoyname').text(pc.companyname);"
                    +"if(pc.companyname=='') $('#print_customercoyname').parent().remove();"
                    +"$('#print_tid').text(pc.tid);"
                    +"$('#print_tdatetime').text(pc.datetime);"
                    +"$('#print_purpose').text(pc.purpose);"
                    +"$('#print_paymentmode').text(pc.paymentmode);"
                    +"$('#print_currency').text(pc.currency);"
                    +"$('#print_amount').text(pc.amount);"
                    +"$('#toword').text(pc.amountinwords); "
                    +"contentinserted++;customcodeonready();\n"
                    +( s.isPrintedAuthenticity()?("generateQRBarcodeOffline(pc.tid,2,"+ s.getUserId() +");\n"):"")
                    +( "$('.timeprinted').text('Time Printed: '+(new Date()).toLocaleString());")
                    +"}"
                    +"</script><style> a.otherlinksnearprint{display:none;}</style>"
            );
        }  catch (SQLException ex) {
            // SQL failures are logged with the last query, other failures become session errors,
            // and the output below is sent in either case.
            AppHelper.logSqlError(dbc.getLastQuery(), ex, s,getServletInfo());
        } catch (Exception ex) {
            s.addError(ex.getMessage());
        }
        sendPrintOutput(req, res, dbc, s, "PAYMENT_RECEIPT_" + tid, sbHtml);

    }
    // Returns the same label as the real receipt printer, so logged SQL errors from both pages
    // look alike.
    @Override
    public String getServletInfo() {
        return "Sales_ReceiptPrinter";
    }
}
