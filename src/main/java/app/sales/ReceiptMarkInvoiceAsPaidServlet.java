/*
 * Renders and processes the page that marks an unpaid invoice as paid against one or two receipts.
 * After session and module checks, the default branch always shows an ID lookup form, then loads
 * the invoice and requires that it has no receipt linked and belongs to the user's location.
 * Without a valid payinvoice parameter it shows the invoice details and a payment form that posts
 * payinvoice=1 and the same ID back to this page. On that second post it re-runs every lookup,
 * validates each given receipt and writes the payment to the invoice row. Errors land in the
 * footer buffer, and writeOutput sends the page in every mode.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Both URL forms reach this servlet; the forms it renders post to the ".jsp" form, so the page
 * submits back to itself.
 */
@WebServlet(
        name = "Sales_ReceiptMarkInvoiceAsPaid",
        urlPatterns = {
                "/Sales_ReceiptMarkInvoiceAsPaid",
                "/Sales_ReceiptMarkInvoiceAsPaid.jsp"
        }
) 
public class ReceiptMarkInvoiceAsPaidServlet extends BaseServlet {
        // Runs one request: either nothing for rpMode 1 to 5, or the lookup form plus the details
        // form or the payment update, depending on which parameters arrived.
        @Override
public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector connDB, SessionSettings settings) {
    // Session and module access are checked before any parameter is read or query run.
    AppHelper.checkSession(request, response, settings, connDB);
    AppHelper.checkModuleAccess2(request, settings, connDB, "16", true); 
    AppHelper.getScriptName(request);
    
    // Stays empty unless an ID parameter is present, so the lookup field starts blank and
    // isValidId later decides whether any lookup happens.
    String codeinput = "";
    
    StringBuilder boBuffer = new StringBuilder();
    // Modes 1 through 5 fall straight to writeOutput with an empty buffer; every other value,
    // including a missing one, runs the default branch.
    final int rpMode = AppHelper.getIntParam(request, "rpMode");
    
    // Echoed into the hidden scriptname field and used as the prefix of the lookup input's id,
    // escaped in both places.
    final String scriptName = AppHelper.getParamValue(request, "scriptname");
    switch(rpMode){
        case 1:
        case 2:
        case 3:
        case 4:  
        case 5:          
            break;
        default:
        	
	        			// The submitted ID is copied back into the lookup field so the form shows
	        			// what was entered.
	        			if(AppHelper.isPresent(AppHelper.getParamValue(request, "ID"))){
	        			codeinput = AppHelper.getParamValue(request, "ID");
	        			}
	        			
	        		//display dialog for persons to complete transaction	
	        			   AppHelper.appendHtml(boBuffer, new StringBuilder()

					        .append("<div   style=\"display:block; margin:0\">")
					        .append("<form  method=\"post\" class=\"left \" targetcontainer=\"1\"  action=\"")
					        .append("Sales_ReceiptMarkInvoiceAsPaid.jsp").append("\" >")
					        .append("<input type=\"hidden\" name=\"scriptname\" value=\"").append(escapeAttribute(scriptName)).append("\" />")
					        .append("<label> Enter the UNPAID ").append(settings.getInvoiceLabel()).append("-ID:  <input id=\"").append(escapeAttribute(scriptName)).append("codeinput\" type=\"text\" name=\"ID\" value=\"" ).append(escapeAttribute(codeinput)).append("\"/> <input type=\"submit\"  class=\"btn btn-primary\" value=\"Open\"  /></label>")
					        .append("</form>").append("</div>")
					        .append("    </div>          \n")
					        .toString());
		           
                    try {
                        if (false) throw new SQLException();

                        // This break leaves the switch, not just the try, so for a missing or
                        // invalid ID the page shows only the lookup form.
                        if (!AppHelper.isValidId(codeinput)) {
                            break;
                        }
                        Map<String, String> map = new HashMap<>();
                        // IDs longer than three characters that begin with "OF" are searched by
                        // the OF_ID column, all others by ID; for example "OF1234" uses OF_ID,
                        // while "OF1" (three characters) uses ID.
                        if (codeinput.length() > 3 && codeinput.substring(0, 2).equals("OF")) {
                            map.put("OF_ID", codeinput + "");
                        } else {
                            map.put("ID", codeinput + "");
                        }

                        // The amount column is Total plus Vat plus CTax, and invoiceSearch
                        // supplies the rest of the select from the map and the revert limit; for
                        // example 100 + 15 + 5 gives an Amount of 120.
                        ResultSetWrapper rsInvoice = connDB
                                .query("select ((`Total`+`Vat`+`CTax`)) as `Amount` , "
                                        + DefaultReport.invoiceSearch(
                                        settings.getSettingOrZero("InvoiceRevertionLimit"),
                                                false, false, map,settings));
                        // Only the first matching row is used; no row means the message goes to
                        // the footer and nothing more is rendered after the lookup form.
                        if (!rsInvoice.next()) {
                            throw new ConnectionException("Transaction Record not found");
                        }
                         
                        // An invoice with either receipt slot nonzero is rejected, which also
                        // blocks paying the same invoice twice, because the update below fills
                        // these columns.
                        if (rsInvoice.getInt("ReceiptID") != 0  || rsInvoice.getInt("ReceiptID2") != 0) {
                            throw new ConnectionException("The "+settings.getInvoiceLabel() +" already has RECEIPT associated with it");
                        }
                        // The invoice must have been written at the same location as the current
                        // session.
                        if (rsInvoice.getInt("LocationID") != settings.getLocationId()) {
                            throw new ConnectionException("The transaction did not occur in your " +settings.getOfficeLocationLabel()+"");
                        }
                        // Without a valid payinvoice value this is the first phase, which only
                        // displays details and the payment form; the form's hidden payinvoice=1
                        // selects the else branch on submit.
                        if (!AppHelper.isValidId(AppHelper.getRequestParam(request, "payinvoice"))) {
                            // Get transaction Record
                             String title = "", customerName = "", customerMobile = "", customerAddr = "";
                            int CustomerID = rsInvoice.getInt("CustomerID");
                            ResultSetWrapper rsCustomer = connDB.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers`   where  `ID`='" + CustomerID + "'");
                            // The customer lookup uses CustomerID from the invoice row.
                            rsCustomer.next();
                            customerName = rsCustomer.getString("CustName");
                            String company = rsCustomer.getString("CompanyName");
                            title = AppHelper.nullToEmpty(rsCustomer.getString("Title"));
                            // The mobile number is shown when present, otherwise the phone number.
                            if (AppHelper.isPresent(rsCustomer.getString("MobileNumber"))) {
                                customerMobile = rsCustomer.getString("MobileNumber");
                            } else {
                                customerMobile = rsCustomer.getString("PhoneNumber");
                            }
                            customerAddr = rsCustomer.getString("Address")
                                    + " " + rsCustomer.getString("State_Region")
                                    + " " + rsCustomer.getString("Country");

                            rsCustomer.refreshRows();
                            // A CustomerID of zero means the customer details come from the
                            // customers1 table by CustomerIDA instead; when that row exists it
                            // replaces name, mobile and address and clears company and title.
                            if(AppHelper.intEqualsStr(CustomerID , "0")){
                                rsCustomer = connDB.query("select * from `customers1`   where  `ID`='" + rsInvoice.getInt("CustomerIDA") + "'");
                                if(rsCustomer.next()){
                                     customerName = rsCustomer.getString("Name");
                                     customerMobile = rsCustomer.getString("Mobile");
                                     customerAddr = rsCustomer.getString("Address");
                                     company = null;
                                     title = "";
                                }
                                rsCustomer.refreshRows();
                            } 
                            // The details table mixes configured labels with invoice columns;
                            // user-entered text such as names, address and notes goes through
                            // escapeAttribute, while numeric IDs and formatted dates are appended
                            // as is.
                            AppHelper.appendHtml(boBuffer, new StringBuilder().append("<h3 class=\"underline\">")
                                    .append(settings.getInvoiceLabel()).append("  Transaction Details</h3>")
                                    .append("     <table class=\"table table-condensed table-striped\">")
                                    .append("       <tbody>")
                                    .append("<tr><td class=\"bold2\">").append(settings.getInvoiceLabel()).append(" ID:</td><td class=\"username bold2\">").append(rsInvoice.getInt("ID")).append("</td></tr>")
                                    .append("<tr><td>").append(settings.getCustomerLabel()).append(" ID:</td><td>").append(rsInvoice.getInt("CustomerID")).append("</td></tr>")
                                    .append("<tr><td>").append(AppHelper.translate(settings,"Phone Number")).append(": </td> <td>").append(escapeAttribute(customerMobile)).append("</td></tr>")
                                    .append("<tr><td>").append(settings.getContactNameLabel()).append(":</td><td>").append(escapeAttribute(title)).append(" ").append(escapeAttribute(customerName)).append("</td></tr>")
                                    .append("<tr><td>").append(settings.getCompanyNameLabel()).append(":</td><td>").append(escapeAttribute(company)).append("</td></tr>")
                                    .append("<tr><td>").append(AppHelper.translate(settings,"Address")).append(": </td><td>").append(escapeAttribute(customerAddr)).append("</td> </tr>")
                                    .append("     <tr><td>").append(AppHelper.translate(settings,"Date/Time")).append(": </td><td>").append(AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rsInvoice.getString("DateTime"))).append("</td></tr>")
                                    .append("     <tr><td>").append(AppHelper.translate(settings,"Date/Time Written")).append(": </td><td>").append(AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rsInvoice.getString("DateTimeWritten"))).append("</td></tr>")
                                    .append("<tr><td>").append(settings.getOfficeLocationLabel()).append(" ID:</td><td>").append(rsInvoice.getString("LocationID")).append("</td></tr>")
                                    .append("<tr><td class=\"bold2\">").append(AppHelper.translate(settings,"Amount")).append(": </td><td class=\"username bold2\">").append(settings.getCurrencyHtmlEntityAt(rsInvoice.getInt("Currency"))).append(" ").append(AppHelper.formatAmount(rsInvoice.getDoubleValue("Amount"), 2)).append("</td></tr>")
                                    .append("<tr><td>").append(AppHelper.translate(settings,"Written By")).append("(").append(settings.getUserLabel()).append(" ID):</td><td>").append(rsInvoice.getString("UserID")).append(" : ").append(settings.getUserFirstName(rsInvoice.getInt("UserID"))).append("</td></tr>")
                                    .append("<tr><td>").append(AppHelper.translate(settings,"Notes/Remarks")).append(": </td><td>").append(escapeAttribute(rsInvoice.getString("Notes"))).append("</td></tr>")
                                    .append("</tbody>")
                                    .append("</table>")
                                    .append("<hr class=\"clear\" width=\"100%\" />")
                                    .append("<form class=\"dataentryform form-horizontal hideonprint\"")
                                    .append("  method=\"post\"")
                                    .append("  action=\"").append("Sales_ReceiptMarkInvoiceAsPaid.jsp").append("\"")
                                    .append(" targetcontainer=\"1\" ")
                                    .append(">").toString());
                            // Adds the shared hidden fields, then the payinvoice flag and the ID,
                            // so the second phase can reload the same invoice.
                            AppHelper.hiddenFormFields(boBuffer, scriptName, settings);
                            AppHelper.appendHtml(boBuffer, "<input  type=\"hidden\" name=\"payinvoice\" value=\"1\"/><input  type=\"hidden\" name=\"ID\" value=\"" + escapeAttribute(codeinput) + "\"/>");
                            // Shows the invoice total in the invoice's currency as the amount due;
                            // it is display only and is not posted.
                            AppHelper.appendFormRow(boBuffer, settings,AppHelper.translate(settings,"Amount to PAY"), "<span class=\"bold2\">" + AppHelper.formatAmountWithCurrency(rsInvoice.getDoubleValue("Amount"), settings.getCurrencyHtmlEntityAt(rsInvoice.getInt("Currency")))  + "</span>"  );
                            // The first receipt number and its amount are marked required with
                            // empty defaults, while the second pair below defaults to "0" and is
                            // optional.
                            AppHelper.appendAmountRow(boBuffer, settings,"ReceiptID1", "", AppHelper.translate(settings,"Payment Receipt Number"),   true);
                            AppHelper.appendAmountRowWithCurrency(boBuffer, settings,"Paid1", "", settings.getCurrencyHtmlEntityAt(rsInvoice.getInt("Currency")),    AppHelper.translate(settings,"Amount From Receipt"), true,scriptName);
                            
                            AppHelper.appendAmountRow(boBuffer,settings, "ReceiptID2", "0", AppHelper.translate(settings,"Second Payment Receipt Number(if applicable)"),   false);
                            AppHelper.appendAmountRowWithCurrency(boBuffer, settings,"Paid2", "0", settings.getCurrencyHtmlEntityAt(rsInvoice.getInt("Currency")),    AppHelper.translate(settings,"Amount From Second Receipt "), false,scriptName);

                            AppHelper.appendHtml(boBuffer, "<p class=\"pull-right\"><input class=\"btn btn-primary\" type=\"submit\" value=\"Mark Paid\"/></p></form>");
                        } else {
                            //Detect and Record page action
                            AppHelper.validateRequest(request, connDB,settings);
                            //Processing form submission
                            int TransactionID = rsInvoice.getInt("ID");
                            // Receipt numbers come from the posted form, while customer, currency
                            // and invoice ID are taken from the freshly reloaded invoice row, not
                            // from the request.
                            int receiptNumber = AppHelper.getIntParamValue(request, "ReceiptID1");
                            int receiptNumber2 = AppHelper.getIntParamValue(request, "ReceiptID2");
                            // The stored paid amount is the sum of both posted amounts, for
                            // example 60.5 + 39.5 = 100.0.
                            double amountToPay = AppHelper.getDoubleParamValue(request, "Paid1") + AppHelper.getDoubleParamValue(request, "Paid2");
                            int currentcy = rsInvoice.getInt("Currency");
                            int customerID = rsInvoice.getInt("CustomerID");
                            ResultSetWrapper rsReceipt = null;
                            // The update runs only when a first receipt number and a positive
                            // total are both given; otherwise nothing is written and only
                            // recordSubmission below runs.
                            if (receiptNumber > 0 && amountToPay > 0) {
                                if (receiptNumber > 0) {
                                    // Each check throws, so the first failing rule stops the
                                    // request before any update: the receipt must exist, belong to
                                    // this location and to the invoice's customer, and use the
                                    // invoice's currency.
                                    rsReceipt = connDB.query("select * from `receipts` where `ID`='" + receiptNumber + "'");
                                    if (!rsReceipt.next()) {
                                        throw new ConnectionException(AppHelper.translate(settings,"Specified") + " "+AppHelper.translate(settings,"Receipt") +": "+receiptNumber  + AppHelper.translate(settings," does not exist or maybe it has been deleted"));
                                    }
                                    if (rsReceipt.getInt("LocationID") != settings.getLocationId()) {
                                        throw new ConnectionException(AppHelper.translate(settings,"Specified") + " "+AppHelper.translate(settings,"Receipt") +": "+receiptNumber + AppHelper.translate(settings," was not issued in your")+" "+ AppHelper.translate(settings,settings.getOfficeLocationLabel() ));
                                    }
                                    if (rsReceipt.getInt("CustomerID") != customerID) {
                                        throw new ConnectionException(AppHelper.translate(settings,"Specified") + " "+AppHelper.translate(settings,"Receipt") +": "+receiptNumber + AppHelper.translate(settings," does not belong to the specifed")+" "+AppHelper.translate(settings,settings.getCustomerLabel()));
                                    }
                                    if (rsReceipt.getInt("Currency") != currentcy) {
                                        throw new ConnectionException(AppHelper.translate(settings,"Specified") + " "+AppHelper.translate(settings,"Receipt") +": "+receiptNumber  + AppHelper.translate(settings," was issued using a different Currency"));
                                    }
                                    rsReceipt.refreshRows();
                                }

                                // The second receipt is validated by the same four rules, but only
                                // when a positive number was posted; zero leaves ReceiptID2 at 0
                                // in the update.
                                if (receiptNumber2 > 0) {
                                    rsReceipt = connDB.query("select * from `receipts` where `ID`='" + receiptNumber2 + "'");
                                    if (!rsReceipt.next()) {
                                        throw new ConnectionException(AppHelper.translate(settings,"Specified") + " "+AppHelper.translate(settings,"Receipt") +": "+ receiptNumber2  + AppHelper.translate(settings," does not exist or maybe it has been deleted"));
                                    }
                                    if (rsReceipt.getInt("LocationID") != settings.getLocationId()) {
                                        throw new ConnectionException(AppHelper.translate(settings,"Specified") + " "+AppHelper.translate(settings,"Receipt") +": "+ receiptNumber2 + AppHelper.translate(settings," was not issued in your")+" "+AppHelper.translate(settings,settings.getOfficeLocationLabel()) );
                                    }
                                    if (rsReceipt.getInt("CustomerID") != customerID) {
                                        throw new ConnectionException(AppHelper.translate(settings,"Specified") + " "+AppHelper.translate(settings,"Receipt") +": "+ receiptNumber2 + AppHelper.translate(settings," does not belong to the specifed") +" "+AppHelper.translate(settings,settings.getCustomerLabel()));
                                    }
                                    if (rsReceipt.getInt("Currency") != currentcy) {
                                        throw new ConnectionException(AppHelper.translate(settings,"Specified") + " "+AppHelper.translate(settings,"Receipt") +": "+ receiptNumber2   + AppHelper.translate(settings," was issued using a different Currency"));
                                    }
                                    rsReceipt.refreshRows();
                                }
                                
                                    // Writes the paid amount and both receipt numbers together;
                                    // from then on the receipt check near the top rejects this
                                    // invoice.
                                    connDB.executeUpdate(
                                        "update `invoice` set `Paid`=" + amountToPay + ""
                                        + " ,`ReceiptID`=" + receiptNumber + ""
                                        + " ,`ReceiptID2`=" + receiptNumber2 + ""
                                        + "  where  `ID`='" + TransactionID + "'");
                                   // For invoice 42 paid with receipts 7 and 9 the message reads
                                   // "... ID:42 as Paid using Receipt-Number:7 , 9"; a zero second
                                   // receipt drops the trailing part.
                                   String msg = "Marked "+settings.getInvoiceLabel()+" ID:" + TransactionID + " as Paid using Receipt-Number:"+receiptNumber + (receiptNumber2>0?" , "+receiptNumber2:"");
                                // The same text is logged as activity and placed in the header
                                // buffer for the user to see.
                                AppHelper.logActivity(request, settings, connDB, msg );
                                    settings.setHeaderBuffer(msg);
                            }
                            // Runs after every second-phase request that gets this far, whether or
                            // not the update ran.
                            AppHelper.recordSubmission(request, connDB, settings);
                        }
                    } catch (SQLException se) {
                        // SQL failures are logged with the last query and this servlet's info
                        // string.
                        AppHelper.logSqlError(connDB.getLastQuery(), se, settings,getServletInfo());
                    } catch (Exception se) {
                        // Any other exception's message, including the validation errors thrown
                        // above, is shown in the footer instead of stopping the page.
                        settings.setFooterBuffer(se.getMessage());
                    }

    }
    
     // Always runs, so the lookup form and any details or messages are sent even when validation
     // failed; the title joins translated words around the invoice label.
     AppHelper.writeOutput(request, response,connDB, settings, AppHelper.translate(settings,"Mark")+" "+settings.getInvoiceLabel()+" "+AppHelper.translate(settings,"as paid"),boBuffer, rpMode,false);
}

        @Override
    public String getServletInfo() {
        return "Sales_ReceiptMarkInvoiceAsPaid";
    }

    // HTML-escapes the five characters that could end an attribute or start a tag, for example
    // turning a"b<c into a&quot;b&lt;c; a null input comes back as null rather than as an empty
    // string.
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        // Sized to the input length, since the output is at least that long.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
      
}
