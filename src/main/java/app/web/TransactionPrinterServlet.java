/*
 * Serves printable transaction pages to callers holding an encrypted link under /dx/. The path
 * segment is hex-decrypted into a secret and a base64 query string. When the secret matches, the
 * decoded query replaces the request's parameters, and a headless session for user 1 is built on
 * the current client. The printer named by parameter "a" then renders into a capturing response,
 * whose content is copied out. Any exception is swallowed and leaves an empty or partial reply.
 */
package app.web;

import app.db.DbConnector;
import app.purchaseorder.PurchaseOrderPrinter;
import app.session.SessionSettings;
import app.supplier.SupplierJournalPrinterServlet;
import app.voucher.PaymentVoucherServlet;
import app.web2.AesCipher;
import app.web2.AppHelper;
import app.web2.ParameterRequestWrapper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import lombok.SneakyThrows;

/***
* routes: "/dx/
* print transactions of sales, receipt. Main : Sales_ReceiptPrinter.jsp, Sales_InvoicePrinter.jsp , Journal... 
* */
@WebServlet(name = "transaction_external_view", urlPatterns = {"/dx/*"})
public class TransactionPrinterServlet extends BaseServlet {


	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings session) {
		PrintWriter out =  response.getWriter();
		try {
			String[] pathInfos = AppHelper.splitPathInfo(request);
			// Only the second element of the split path is used; any later segments are ignored.
			if (pathInfos.length > 1) {
				String text = pathInfos[1];
				// decrypted path part: secret,base64-encoded query string
				text = AesCipher.decryptHex(text);
				// Exactly two comma-separated parts are required. The base64 alphabet has no
				// comma, so only the secret part must be free of commas.
				String[] infos = AppHelper.splitOn(",", text);
				if (infos.length ==2 ) {
					String key = infos[0];
					String value = infos[1];
					// A secret that does not match falls through, and nothing is written.
					if (key.equals("LINK_SECRET_PLACEHOLDER")) { 
						value = AppHelper.decodeBase64(value);
						// the link's query string becomes this request's parameters and query string, for this page and the printer it runs
						final String linkQuery = value;
						// The wrapper overrides getQueryString, so code that reads the raw query
						// sees the link's query. applyQueryParams then loads the same text as
						// parameters.
						request = new ParameterRequestWrapper(request, null) {
							@Override
							public String getQueryString() {
								return linkQuery;
							}
						};
						AppHelper.applyQueryParams(request, value);												
						String a = AppHelper.getParam(request, "a");
						// a names the printer page. It is trimmed of '/' by trimChar before being
						// matched against the case labels.
						a=AppHelper.trimChar(a, '/');
						
						// The headless session always loads user 1's account, whoever created the
						// link.
						int userid=1;
						// A fresh session is built instead of reusing the caller's. Only the
						// properties, the client id and the impersonation mark are copied, so the
						// printers run on the same client's data under user 1.
						SessionSettings newsess = new SessionSettings();
						newsess.appProperties=session.appProperties;
						newsess.clientId=session.clientId;
						if(session.isImpersonating()) {
							newsess.markImpersonating();
						}
						// headlessMode and webappPath are set before the account and company data
						// are loaded into the new session.
						newsess.headlessMode=true;
						newsess.webappPath=AppHelper.resolveContextPath(getContext(), "");// help set context path
						newsess.ipAddress=request.getRemoteAddr();
						AppHelper.loadUserAccount(dbConnector, newsess, userid);					
						AppHelper.loadCompanyData(dbConnector, newsess);
						CapturingResponse capres = new CapturingResponse();						
								
						// Both flags are set on the wrapped request, so every printer reached
						// through the switch sees them.
						request.setAttribute("css4pdfprint", "true");
						request.setAttribute("html4mail", "true");
						
						// Each case maps one page name to its printer, either by class-name string
						// through dispatchByName or by class through dispatchToClass. An unknown
						// name reaches default and dispatches nothing.
						switch (a) {
							case "Sales_ReceiptPrinter.jsp":
								dispatchByName(request, capres, dbConnector, newsess, "/Sales_ReceiptPrinter.jsp", "sales.Sales_ReceiptPrinter");
								break;
							case "Sales_InvoicePrinter.jsp":
								dispatchByName(request, capres, dbConnector, newsess, "/Sales_InvoicePrinter.jsp", "sales.Sales_InvoicePrinter");
								break;
							case "Sales_JournalPrinter.jsp":
								dispatchByName(request, capres, dbConnector, newsess, "/Sales_JournalPrinter.jsp", "sales.Sales_JournalPrinter");
								break;
								
							case "PVoucher_Printer.jsp":
								dispatchToClass(request, capres, dbConnector, newsess, "/PVoucher_Printer.jsp", PaymentVoucherServlet.class);
								break;	
							case "POrder_Printer.jsp":								
								dispatchToClass(request, capres, dbConnector, newsess, "/POrder_Printer.jsp", PurchaseOrderPrinter.class);
								break;

								
							case "Supp_JournalPrinter.jsp":
								dispatchToClass(request, capres, dbConnector, newsess, "/Supp_JournalPrinter.jsp", SupplierJournalPrinterServlet.class);
								break;

								
							case "Result_Printer.jsp":
								dispatchByName(request, capres, dbConnector, newsess, "/Result_Printer.jsp", "results.Result_Printer");
								break;
						
							default:
								break;
						}																									
						
						// The printer's output is held in capres and copied to the real writer
						// only after the dispatch returns.
						StringBuilder sb = new StringBuilder(capres.getContent());
						AppHelper.writeBuilder(out, sb);
						sb = null;
					}
				}
			}					
		}catch(Exception e) {
			// Exceptions are printed only in debug mode. Otherwise the caller gets an empty or
			// partial reply with no error status.
			if(session.appDebugMode) e.printStackTrace(System.out);
		}
		
	}

	@Override
	public String getServletInfo() {
		return "transaction_external_view";
	}

}
