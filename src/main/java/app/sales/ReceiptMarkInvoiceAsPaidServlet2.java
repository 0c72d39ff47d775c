/*
 * Lets a user attach a second payment receipt to a sales invoice that is only partly paid, using
 * two requests to the same URL. A request with an ID looks the invoice up, checks that a receipt
 * slot is still free and that the invoice belongs to the user's location, then either shows the
 * invoice details with a receipt form or, when the form's payinvoice flag is posted, checks the
 * receipt and adds its amount to the invoice's Paid total. Check failures are thrown as exceptions
 * and shown in the page footer. The HTML built along the way is passed to the shared output writer
 * once, at the end.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Both URL patterns map here, and the forms built below post back to the .jsp pattern, so this one
 * servlet handles both the lookup and the submit.
 */
@WebServlet(name = "Sales_ReceiptMarkInvoiceAsPaid2", urlPatterns = {"/Sales_ReceiptMarkInvoiceAsPaid2", "/Sales_ReceiptMarkInvoiceAsPaid2.jsp"})
public class ReceiptMarkInvoiceAsPaidServlet2 extends BaseServlet {
	

			// Builds the whole page into one StringBuilder; past the session and access checks,
			// every path, including caught failures, reaches the single writeOutput call at the
			// end.
			@Override
			public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
		AppHelper.checkSession(request, response, settings, db);
		AppHelper.checkModuleAccess2(request, settings, db, "16", true);

		String pageTitle = "";
		String scriptName = AppHelper.getScriptName(request);
		StringBuilder out = new StringBuilder();
		String scriptName2 = "";
		
		int rpMode = AppHelper.getIntParam(request, "rpMode");
		// The scriptname parameter replaces the name taken from the request, so both variables
		// hold the same value from here on; it is echoed into the forms so that later posts carry
		// it back.
		scriptName2 =scriptName= AppHelper.getParam(request, "scriptname");

				// rpMode values 1 to 5 skip the body entirely, so only the default branch renders
				// the lookup form and the invoice.
				switch (rpMode) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
				break;
				default:
 String id="";
				 if (AppHelper.isNotNullString(AppHelper.getParam(request, "ID"))) {
					id = AppHelper.getParam(request, "ID");
				}
				// The lookup form is always rendered first, prefilled with the current ID; it has
				// no payinvoice field, so submitting it leads to the details screen, not to a
				// write.
				AppHelper.appendHtml(out, new StringBuilder().append("<div").append("   style=\"display:block; margin:0\"").append(">").append(
						"<form").append("  method=\"post\"").append(" class=\"left ").append("\"").append(" targetcontainer=\"1\" ").append(" action=\"Sales_ReceiptMarkInvoiceAsPaid2")
						.append(".jsp\" ").append(">").append("<input type=\"hidden\" name=\"scriptname\" value=\"").append(escapeHtml(scriptName2)).append("\" />").append(
								"<label>").append(" Enter the Partly paid ").append(settings.getInvoiceLabel()).append("-ID").append(":").append("  <input")
						.append(" id=\"").append(escapeHtml(scriptName2)).append("codeinput\"").append(" type=\"text\"").append(" name=\"").append("ID").append("\"").append(" value=\"").append(escapeHtml(id)).append(
								"\"").append("/>").append(" <input type=\"submit\"").append("  class=\"btn btn-primary\" value=\"Open\" ").append(" ").append("/>").append("</label>").append("</form>").append(
								"</div>").append("    ").append("</div>          \n").toString());

				
						try {
							if (false) throw new SQLException();
											
						// With a blank ID only the lookup form is shown and no query runs.
						if (AppHelper.isNotBlank(id)) {
							// An ID such as OF1234 or OF12, longer than three characters and
							// starting with OF, is sent as OF_ID; OF1 or 1234 is sent as ID.
							Map params=new HashMap();	
							// IDs prefixed with "OF" are looked up by their OF_ID
							if( id.length()>3 && id.substring(0, 2).equals("OF")){params.put("OF_ID",id+"");}
							    else{params.put("ID",id+"");}
							// Amount is Total+Vat+CTax and ToPay subtracts Paid: with Total 100,
							// Vat 15, CTax 5 and Paid 70, Amount is 120 and ToPay is 50. The rest
							// of the select comes from invoiceSearch, driven by the
							// InvoiceRevertionLimit setting.
							ResultSetWrapper invoice = db.query("select ((`Total`+`Vat`+`CTax`)) as `Amount` ,((`Total`+`Vat`+`CTax`)-`Paid`) as `ToPay` , "+DefaultReport.invoiceSearch(settings.getSettingOrZero("InvoiceRevertionLimit"), false, false,params,settings));
							// Only the first matching row is used.
							if (invoice.next()) {
								// The invoice is rejected only when both receipt slots are filled;
								// one empty slot lets it through.
								if((invoice.getInt("ReceiptID")!=0)&&(invoice.getInt("ReceiptID2")!=0) )
								{	throw new ConnectionException("The " +settings.getInvoiceLabel() + " already has RECEIPT associated with it");}
								 // The invoice must belong to the user's current location before
								 // it can be shown or changed.
								 if(invoice.getInt("LocationID")!=settings.getLocationId())
								 {throw new ConnectionException("The transaction did not occur in your "+settings.getOfficeLocationLabel()+""); }
							} else {
								throw new ConnectionException("Transaction Record not found");
							}

							// payinvoice is set only by the hidden field of the details form, so
							// this branch is the submit; the session is validated again before any
							// write.
							if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "payinvoice"))  ) {
							        AppHelper.validateSession(request, db, settings);
									
									int invoiceID=invoice.getInt("ID"); 
									
									// A receipt is attached only when both the receipt number and
									// the amount are above zero; otherwise nothing is written, but
									// the submission is still recorded.
									int ReceiptID2 =AppHelper.getAbsIntParam(request, "ReceiptID2");
		
									double PaidAmount2 =AppHelper.getAbsDoubleParam(request, "Paid2");
									int currency= invoice.getInt("Currency");
									int customerID=invoice.getInt("CustomerID");
									ResultSetWrapper receipt=null;
									
									if(ReceiptID2>0 && PaidAmount2>0 ) {
									// The receipt checks run in order (exists, same location, same
									// customer, same currency, amount within ToPay), and the first
									// one that fails throws.
									receipt =db.query("select * from `receipts` where `ID`='"+ReceiptID2 +"'");
									
										if(!receipt.next()) {
											throw new ConnectionException(AppHelper.translate(settings, "Specified")+" "+AppHelper.translate(settings, "Receipt")+": "+ReceiptID2+AppHelper.translate(settings, " does not exist or maybe it has been deleted"));
										}else if(receipt.getInt("LocationID")!=settings.getLocationId()) {
											throw new ConnectionException(AppHelper.translate(settings, "Specified")+" "+AppHelper.translate(settings, "Receipt")+": "+ReceiptID2+AppHelper.translate(settings, " was not issued in your")+" "+AppHelper.translate(settings, settings.getOfficeLocationLabel()));
										}else if(receipt.getInt("CustomerID")!=customerID) {
											throw new ConnectionException(AppHelper.translate(settings, "Specified")+" "+AppHelper.translate(settings, "Receipt")+": "+ReceiptID2+AppHelper.translate(settings, " does not belong to the specifed")+" "+AppHelper.translate(settings, settings.getCustomerLabel()));
								
										}else if(receipt.getInt("Currency")!=currency) {
												throw new ConnectionException(AppHelper.translate(settings, "Specified")+" "+AppHelper.translate(settings, "Receipt")+": "+ReceiptID2+AppHelper.translate(settings, " was issued using a different Currency"));
										}else if(PaidAmount2>invoice.getRoundedDouble("ToPay")) {
												throw new ConnectionException(AppHelper.translate(settings, "Amount From Second Receipt")+" "+AppHelper.translate(settings, "is greater than the Amount to PAY"));
										
										}else {
											
												// Paid is incremented inside the SQL rather than
												// overwritten with a computed total, and only the
												// ReceiptID2 slot is set; ReceiptID is left
												// unchanged.
												db.executeUpdate("update `invoice` set `Paid`=`Paid`+"+PaidAmount2+"" +" ,`ReceiptID2`="+ReceiptID2+""
												  +"  where  `ID`='"+invoiceID+"'");
												
												// The same message goes to the activity log and to
												// the page header.
												String it="Attached Receipt-Number: "+ReceiptID2+" to "+settings.getInvoiceLabel()+" ID:"+invoiceID;
												AppHelper.logActivity(request, settings, db, it); 
												settings.setHeaderBuffer(it);
												
										
										}
									}
								
										// Runs after a successful attach and also when the receipt
										// number or amount was zero; it is skipped if any check
										// above throws.
										AppHelper.recordFormSubmission(request, db, settings);
								
							} else {
								// Show The Payment Screen
								
									
									int customerID=invoice.getInt("CustomerID");
									ResultSetWrapper customer = db.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,"
											+"`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers`"
											+"   where  `ID`='" + customerID + "'");
									customer.next();
									String custName=customer.getString("CustName");
									String custCompanyName=customer.getString("CompanyName");
									String title=AppHelper.nullToEmptyAlt(customer.getString("Title"));
									// The mobile number is preferred and the landline is used only
									// when the mobile is empty.
									String phone  = AppHelper.isNotNullString(customer.getString("MobileNumber"))? 
											customer.getString("MobileNumber"):customer.getString("PhoneNumber");
									String addr=customer.getString("Address") + " "+ customer.getString("State_Region") + " " +  customer.getString("Country");
									customer.refreshRows();
										// A customer ID of 0 falls back to the customers1 table
										// through CustomerIDA, which uses other column names; if
										// no row is found there, the values from the first lookup
										// stay.
										if(AppHelper.intEqualsStr(customerID, "0")){
											int customerIDA=invoice.getInt("CustomerIDA");
											 customer = db.query("select * from `customers1`"
											+"   where  `ID`='" + customerIDA + "'");
											if(customer.next()){
												 custName=customer.getString("Name");
												phone=customer.getString("Mobile");
												addr=customer.getString("Address");
												custCompanyName=null;
												title="";
	
											}
											customer.refreshRows();
										}
									AppHelper.appendHtml(out, new StringBuilder().append("<h3").append(" class=\"underline\"").append(">").append(settings.getInvoiceLabel()).append(
											"  Transaction Details").append("</h3>").append(
											"     <table").append(" class=\"table table-condensed table-striped\"").append(">").append(
											"       <tbody>").append("<tr><td").append(" class=\"bold2\"").append(">").append(settings.getInvoiceLabel()).append(" ID").append(":</td><td")
											.append(" class=\"username bold2\"").append(">").append(invoice.getInt("ID")).append("</td></tr>").append(""
													+ "<tr><td>").append(
											settings.getCustomerLabel()).append(" ID:").append("</td><td>").append(invoice.getInt("CustomerID")).append("</td></tr>").append("<tr><td>").append(
													AppHelper.translate(settings, "Phone Number")).append(": ").append("</td> <td>").append(escapeHtml(phone)).append("</td></tr>").append("<tr><td>").append(
															settings.getContactNameLabel()).append(":</td><td>").append(escapeHtml(title)).append(" ").append(escapeHtml(custName))
											.append("</td></tr>").append(
													"<tr><td>").append(settings.getCompanyNameLabel()).append(":</td><td>").append(escapeHtml(custCompanyName)).append("</td></tr>").append("<tr><td>")
													.append(AppHelper.translate(settings, "Address")).append(": </td><td>").append(escapeHtml(addr)).append("</td> </tr>").append("     <tr><td>").append(
															AppHelper.translate(settings, "Date/Time")).append(": </td><td>").append(AppHelper.formatDateValue(settings.timeZoneOffset,settings.getDateFormat(), invoice.getString("DateTime")))
											.append("</td></tr>").append("     <tr><td>").append(AppHelper.translate(settings, "Date/Time Written")).append(": </td><td>").append(
													AppHelper.formatDateValue(settings.timeZoneOffset,settings.getDateFormat(), invoice.getString("DateTimeWritten"))).append("</td></tr>").append("<tr><td>").append(settings.getOfficeLocationLabel()).append(
															" ID:").append("</td><td>").append(invoice.getString("LocationID")).append("</td></tr>").append("<tr><td").append(" class=\"bold2\"")
											.append(">").append(AppHelper.translate(settings, "Amount")).append(": ").append("</td><td").append(" class=\"username bold2\"").append(
													">").append(settings.getCurrencyHtmlEntityAt(invoice.getInt("Currency"))).append(" ").append(AppHelper.formatNumber(invoice.getRoundedDouble("Amount"), 2))
											.append("</td></tr>").append("<tr><td>").append(AppHelper.translate(settings, "Written By")).append("(").append(settings.getUserLabel()).append(
													" ID):</td><td>").append(invoice.getString("UserID")).append(" : ").append(settings.getUserFirstName(invoice.getInt("UserID")))
											.append("</td></tr>").append("<tr><td>").append(AppHelper.translate(settings, "Notes/Remarks")).append(": ").append("</td><td>").append(
													escapeHtml(invoice.getString("Notes"))).append("</td></tr>").append("</tbody>").append("</table>").append("<hr").append(" class=\"clear\"").append(
															" width=\"100%\"").append(" ").append("/>").append(
																	"<form").append(" class=\"dataentryform form-horizontal hideonprint\"").append(" ").append(" method=\"post\"").append("  action=\"Sales_ReceiptMarkInvoiceAsPaid2").append(
																			".jsp\"").append(" targetcontainer=\"1\" >").toString());
									AppHelper.hiddenFormFields(out, scriptName, settings);
									// The hidden ID keeps the text as entered (for example
									// OF1234), so the submit repeats the same lookup and checks
									// before anything is written.
									AppHelper.appendHtml(out,"<input "+" type=\"hidden\" name=\"payinvoice\" value=\"1\"/>"+"<input "
											+" type=\"hidden\" name=\"ID\" value=\""+escapeHtml(id)+"\"/>");
									
									AppHelper.appendFormGroup(out, settings,AppHelper.translate(settings, "Amount to PAY"),"<span class=\"bold2\">"+AppHelper.formatAmount(invoice.getRoundedDouble("ToPay"), settings.getCurrencyHtmlEntityAt(invoice.getInt("Currency")))+"</span>");
									
									// Both fields default to 0, so submitting them unchanged skips
									// the attach branch.
									AppHelper.appendAmountRow(out, settings,"ReceiptID2", "0", AppHelper.translate(settings,"Second Payment Receipt Number"),false);
									AppHelper.appendAmountRowWithCurrency(out, settings,"Paid2", "0", settings.getCurrencyHtmlEntityAt(invoice.getInt("Currency")), AppHelper.translate(settings, "Amount From Second Receipt "), false,scriptName);
									
									AppHelper.appendHtml(out,"<p class=\"pull-right\">" +"<input"	+" class=\"btn btn-primary\""+ " type=\"submit\"" + " value=\"Attach Receipt"
											+ "\"/></p>"+ "</form>");
							
							}
						}
						} catch (SQLException ex) {
							// SQL failures are logged with the last query and the servlet name;
							// nothing is added to the footer for them.
							AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, settings, getServletInfo());
							
						}  catch (Exception e) {
					
					
							// Other exceptions, including the ConnectionException check messages,
							// are shown in the footer; HTML already appended, such as the lookup
							// form, is still output.
							settings.setFooterBuffer(e.getMessage());
							} 
				}	
	
		// The title reads "Attach Receipt to" followed by the invoice label, and is passed along
		// with rpMode.
		AppHelper.writeOutput(request, response, db, settings,AppHelper.translate(settings, "Attach Receipt")+" to "+settings.getInvoiceLabel() , out,rpMode,false);
	}

	// Escapes characters that would break out of an HTML attribute value
	private static String escapeHtml(String value) {
		// Null passes through unchanged so callers can pass optional column values directly.
		if (value == null) {
			return null;
		}
		// & is replaced first so the entities produced by the later replacements are not escaped
		// again: <a&" becomes &lt;a&amp;&quot;.
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}

	@Override
	public String getServletInfo() {
		// This name is passed to the SQL error log above and matches the servlet name in the
		// annotation.
		return "Sales_ReceiptMarkInvoiceAsPaid2";
	}
	}
