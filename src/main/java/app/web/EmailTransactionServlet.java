/*
 * E-mails a transaction document to the customer when mail is enabled. The base name of parameter
 * a picks one of six print servlets, which renders into a CapturingResponse so that its HTML is
 * kept instead of sent. Request attributes flag the rendering as being for mail. Afterwards,
 * request attributes such as __email, __trdesc and __tramount are read to build the subject and
 * body. The EmailCustomerTransactionPDF setting chooses between a PDF attachment under a templated
 * HTML body and the captured HTML as the body itself. The outcome is written as text to the
 * response.
 */
package app.web;

import app.db.DbConnector;
import app.purchaseorder.PurchaseOrderPrinter;
import app.session.SessionSettings;
import app.supplier.SupplierJournalPrinterServlet;
import app.voucher.PaymentVoucherServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.MailSender;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.PrintWriter;
import lombok.SneakyThrows;

/**
 * Renders a transaction print page and e-mails it to the customer, as a PDF attachment or as HTML.
 */
@WebServlet(name = "emailtransaction", urlPatterns = {"/emailtransaction","/emailtransaction.jsp"})
public class EmailTransactionServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sess) {
        AppHelper.checkSession(request, response, sess, db);
        AppHelper.setHtmlContentType(response);
        AppHelper.setNoCacheHeaders(response);
        // Every outcome message, including caught exception messages, goes through this one
        // writer.
        PrintWriter out = response.getWriter();
        CapturingResponse mrs;


        StringBuilder memobuf;
       
        
        String fname = "";
        String tmpname = "";
        
        boolean mailsent = false;
        
        // Filled with error text by sendMailLogged and appended to the failure message.
        StringBuilder errBuff=new StringBuilder();
        
        // PDF is the default; the setting below can swap the pair, so exactly one of pdf and html
        // is non-zero.
        int pdf = 1;
        int html = 0;

        try {

            // With mail disabled nothing is rendered, and only the "not enabled" text is written.
            if (sess.getMailEnabled() == 1) {
                fname = AppHelper.getStringParam(request, "a");

                
                String page_id = AppHelper.getStringParam(request, "ID");
                    
                // Reduced to its base name on '/' before the switch compares it with the bare page
                // names.
                fname = AppHelper.baseName(fname,'/');

                mrs = new CapturingResponse();

                // Set before the dispatch below so that they are already on the request while the
                // print page renders.
                request.setAttribute("__mailattacher", "true");
                request.setAttribute("css4pdfprint", "true");


                // A value of 0 switches to an HTML mail body; any other value keeps the PDF
                // attachment.
                if (sess.getSettingInt("EmailCustomerTransactionPDF") == 0) {
                    pdf = 0;
                    html = 1;
                }
                
                
                if (html != 0) 
                {
                    request.setAttribute("html4mail", "true");
                }


                // Render the requested print page into the capturing response
                switch (fname) {

                    case "Sales_ReceiptPrinter.jsp":
                        // Three sales pages are dispatched by class-name string and the other
                        // three by class reference; an a value that matches no case dispatches
                        // nothing into mrs.
                        dispatchByName(request, mrs, db, sess, "/Sales_ReceiptPrinter.jsp","sales.Sales_ReceiptPrinter");
                        break;
                    case "Sales_InvoicePrinter.jsp":
                        dispatchByName(request, mrs, db, sess, "/Sales_InvoicePrinter.jsp","sales.Sales_InvoicePrinter");
                        break;
                    case "Sales_JournalPrinter.jsp":
                        dispatchByName(request, mrs, db, sess, "/Sales_JournalPrinter.jsp","sales.Sales_JournalPrinter");
                        
                        break;
                    case "PVoucher_Printer.jsp":
                        
                        
                        dispatchToClass(request, mrs, db, sess, "/PVoucher_Printer.jsp", PaymentVoucherServlet.class);
                        
                        break;
                    case "POrder_Printer.jsp":
                        
                         dispatchToClass(request, mrs, db, sess, "/POrder_Printer.jsp", PurchaseOrderPrinter.class);
                        
                        break;
                    case "Supp_JournalPrinter.jsp":
                      
                        dispatchToClass(request, mrs, db, sess, "/Supp_JournalPrinter.jsp", SupplierJournalPrinterServlet.class);
                        
                        break;
                }

                String email = "";
                String trtitle = "";
                String trd="";
                String trstaff="";
                String trc="";
                String pn = "";        
                
                // Read only after the dispatch, so values put on the request during rendering are
                // visible here.
                email = AppHelper.getStringAttr(request, "__email");

                trtitle = AppHelper.getStringAttr(request, "__trdesc");
                
                pn =AppHelper.getStringAttr(request, "__cname");

                trc = AppHelper.getStringAttr(request, "__tramount");
                trd = AppHelper.getStringAttr(request, "__trdate");
                trstaff = AppHelper.getStringAttr(request, "__trstaff");
                
                // For example, with __trdesc "Invoice" and ID 1045 the subject is "Invoice
                // transaction with reference number 1045", given that translateWord returns the
                // two words as written.
                String subject = trtitle + " " + AppHelper.translateWord(sess,"transaction") + " " + AppHelper.translateWord(sess,"with") +" reference number " + page_id;
              

                // A blank or malformed address skips building any mail and writes "Invalid email"
                // instead.
                if (AppHelper.isNonBlank(email) && MailSender.isValidEmail(email)) {
                    mailsent = false;

                    // A new builder over the captured content, so the entity and attachment edits
                    // below work on this copy.
                    memobuf = new StringBuilder(mrs.getContent());
                    
                    if (pdf != 0) {

                        AppHelper.appendEntityPair(memobuf, "&#x20A6;", "N");
                        

                        // A random number from 0 to 1,000,000 makes two sends of the same
                        // transaction unlikely to share a file, e.g. title "Sales Invoice" and ID
                        // 1045 give tmp/SalesInvoice_1045_482913.pdf under the webapp path.
                        String random = "" + Math.round(Math.random() * 1000000);

                        tmpname = AppHelper.joinPath(sess.webappPath, "tmp/") + "/" + trtitle.replace(" ","") + "_" + page_id+ "_" + random + ".pdf";

                        // The same tmpname is later passed to sendMailLogged as the file
                        // attachment and deleted after the send.
                        AppHelper.appendAttachment(memobuf, tmpname, AppHelper.getBaseUrl(request));
                        
                        
                        String mailbody = null;

                        try {
                            
                            
                           // A fixed inline-styled template with the logo only when
                           // getPrintCompanyLogo is 1, a title banner, a greeting to the __cname
                           // value, an amount, number and date box, the thank-you message, the
                           // staff name and company, and a footer chosen by whether the session is
                           // impersonating. The article becomes "An" when the title starts with I,
                           // e.g. "An Invoice".
                           mailbody = "<div style=\"background: #fbfbfb\"> "+
                                    (sess.getPrintCompanyLogo() == 1?"\t<div>"
                                    + " \t\t<div style=\"padding: 2% 3%; max-width: 150px; max-height: 100px\">"
                                    + "\t\t\t<img style=\"max-width: 100%; height: auto; max-height: 100px;object-fit: contain;\" alt=\" \" name=\"Logo\" src=\"" + sess.getLogoUrl() + "\">"
                                    + "\t\t</div>"
                                    + "\t</div>":"")
                                    + "\t<div style=\"padding: 3%; text-align: center; background: #4190f2\"> "
                                    + "\t\t<div style=\"color: #fff; font-size: 20px; font-weight: 500\">" + trtitle + " #" + page_id+ "</div>"
                                    + "\t</div>"
                                    + "\t<div style=\"max-width: 560px; margin: auto; padding: 0 3%\"> "
                                    + "\t\t<div style=\"padding: 30px 0; color: #555; line-height: 1.7\">Dear " + pn + ", <br><br>A"+ (trtitle.startsWith("I") ?"n":"") +" "+ trtitle + " occured on your account with us.<br>Attached is a PDF copy  "
                                    + "                   <br>"
                                    + "\t\t</div>"
                                    + "\t\t<div style=\"padding: 3%; background: #fefff1; border: 1px solid #e8deb5; color: #333\"> "
                                    + "\t\t\t<div style=\"padding: 0 3% 3%; border-bottom: 1px solid #e8deb5; text-align: center\"> "
                                    + "\t\t\t\t<h4 style=\"margin-bottom: 0\"> "+trtitle+" Amount</h4> \n"
                                    + "\t\t\t\t<h2 style=\"color: #D61916; margin-top: 10px\">" + trc + "</h2> "
                                    + "\t\t\t</div>"
                                    + "\t\t\t<div style=\"margin: auto; max-width: 350px; padding: 3%; border-bottom: 1px solid #e8deb5;\"> "
                                    + "\t\t\t\t<p><span style=\"width: 35%; padding-left: 10%; float: left\">"+trtitle+" No</span><span style=\"width: 40%; padding-left: 10%; display: inline-block\"><b>" + page_id + "</b></span>"
                                    + "\t\t\t\t</p>"
                                    + "\t\t\t\t<p><span style=\"width: 35%; padding-left: 10%; float: left\">"+trtitle+" Date</span><span style=\"width: 40%; padding-left: 10%\"><b>" + trd + "</b></span>"
                                    + "\t\t\t\t</p>"
                                    + "\t\t\t</div>"
                                    + "\t\t\t<div style=\"margin: auto;  padding: 3%\"> " + sess.getThankYouMessage() + "\t\t\t</div>"
                                    + "\t\t</div>"
                                    + "\t\t<br>"
                                    + "\t\t<div style=\"padding: 3% 0; line-height: 1.6;\"> Regards, "
                                    + "\t\t\t<div style=\"\">" + trstaff + "</div>"
                                    + "\t\t\t<div style=\"\">" + sess.getCompanyName() + "</div>"
                                    + "\t\t</div>"
                                    + "\t</div>"
                                    + "\t<div style=\"padding: 3%; \">"+(sess.isImpersonating() ? AppHelper.poweredByFooter(sess) :  AppHelper.sentByFooter(sess)) +"\t</div>"
                                    + "</div>";
                                    
                            if (sess.appDebugMode) 
                            {
                                System.out.println("EMAIl-PDF "+" background job: " + email + "\nSubject:" + subject + "\n Filepath:" + tmpname + "\n mailbody:" + mailbody);
                            }
                            
                            // The attachment array pairs the label "File Attachment" with the file
                            // path; the returned flag decides which message is written below.
                            mailsent = AppHelper.sendMailLogged(db, sess, 0, email, subject, mailbody, new String[]{
                                "File Attachment", tmpname
                            }, true, false, errBuff);
                            

                        } catch (Exception e) {
                            // A failure while building or sending writes the exception message and
                            // leaves mailsent false, as set just before.
                            AppHelper.writeString(out, e.getMessage());
                            if (sess.appDebugMode) {
                                e.printStackTrace(System.out);
                            }
                        }

                        // The temporary PDF is deleted whether the send succeeded or failed,
                        // except in debug mode, where it stays on disk.
                        if (!sess.appDebugMode) {
                            (new File(tmpname)).delete();
                        }

                    }
                    else
                    {
                                        
                        try {
                            if (sess.appDebugMode) {

                                String random = "" + Math.round(Math.random() * 1000000);

                                tmpname = AppHelper.joinPath(sess.webappPath , "tmp/") + "/" + trtitle.replace(" ","") + "_" + page_id + "_" + random + ".html";

                                AppHelper.writeFileText(tmpname,memobuf.toString());

                                System.out.println("EMAIl " + " background job: " + email + "\nSubject:" + subject + "\n Filepath:" + tmpname );
                                
                            }
                           
                            
                            // Here the captured print page itself is the mail body, and no
                            // attachment is passed.
                            mailsent = AppHelper.sendMailLogged(db, sess, 0, email, subject,memobuf.toString(), null, true, false, errBuff);
                            

                        } catch (Exception e) {
                            AppHelper.writeString(out, e.getMessage());
                            if (sess.appDebugMode) {
                                e.printStackTrace(System.out);
                            }
                        }
                        
                    }


                    // Success names the session's customer label; failure appends whatever errBuff
                    // collected.
                    if (mailsent) {
                        
                        AppHelper.writeString(out," Transaction sent to "+sess.getCustomerLabel()+" email: " + email);
                        
                    } else {
                        
                        AppHelper.writeString(out," Could not send mail to  " + email + " " + errBuff);
                    }

                }
                else
                {
                        
                   AppHelper.writeString(out," Invalid email: " + email);
                        
                }

            }
            else{
                AppHelper.writeString(out,"email sending not enabled");
            }

        } catch (Exception e) {

            // Outside debug mode an exception here is swallowed, and nothing further is written to
            // the response.
            if (sess.appDebugMode) {
                e.printStackTrace(System.out);
            }

        }

    }

    @Override
    public String getServletInfo() {
        return "emailtransaction";
    }
}
