/*
 * Builds the printable waybill for one invoice and returns it as HTML or, for print layout 2, as
 * XML rendered through WayBill.xsl. The invoice ID comes from the ID parameter. If that is blank
 * and getxmldata=1, it comes from the `sequences_id` row named invoice. The invoice row feeds a
 * chain of lookups (invoice custom fields, issuing user and staff, location, customer) whose
 * results go to the inherited writers writeTransactionBody, writeEmpty, writeCustomFields and
 * writeFooter. An items table of quantities only is then written between them. When an XmlBuilder
 * exists, items are mirrored into it in the same loop, and the last step after the try block picks
 * the output path.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Both URL patterns, with and without the .jsp suffix, reach this one servlet.
 */
@WebServlet(name = "Sales_InvoicePrinterWayBill", urlPatterns = { "/Sales_InvoicePrinterWayBill","/Sales_InvoicePrinterWayBill.jsp" })
public class WayBillPrinterServlet extends InvoicePrintRenderer {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response,DbConnector dbc,SessionSettings sess) {
		// The script name and module access check run before any invoice data is read.
		AppHelper.setScriptName(request, response,sess,dbc);
		AppHelper.checkModuleAccess(request, sess, dbc,"78", true);
		
		AppHelper.getScriptName(request);
		// These locals are declared outside the try so the output step after the catch blocks can
		// still use msgB, xmlBuf, printLayout and InvoiceID.
		String unselected="";
		StringBuilder msgB = new StringBuilder();
		XmlBuilder xmlBuf=null;
		int printLayout = 0;
		String  tx="",trID="",cust="",dt="",uid="",oldCb="", notes="",chqno="",cb="",chqnoShow="", sq="",wid="",typ="",trp="";
		String cid="",cnm="",custTitle="",staff="",NoDocTypeName="";
		String locnm="",loadr="",tb="",f1="",f2="",f3="",f5="",f6="",f7="",f8="";
		String payType="",custPhone="",custAddress ="",custCompany="";
		List<RowValues> listCustomFields = null;
		List<RowValues> listfields=null;
		int NoDocType=0;
		Object salesBatch = null;
	
		String InvoiceID = "";
		try {
			// The always-false throw keeps the SQLException catch clause legal Java even if no
			// call in the block declares that exception.
			if (false) throw new SQLException();
			InvoiceID = AppHelper.readParam(request, "ID");
			if(AppHelper.isBlankText(InvoiceID) && AppHelper.readIntParam(request, "getxmldata")==1){
				ResultSetWrapper rs = dbc.query(" select `ID` from `sequences_id` where `Name`='invoice'");
		        if(rs.next()){InvoiceID =rs.getString("ID");};
				rs.refreshRows();
			}
			Object custCountry = null;
			
			int VatApplied = 0;
			
			// Default text for the Message box at the bottom: a plain div when css4pdfprint is
			// present, otherwise an editable textarea.
			String terms = "Vehicle No.:\nDriver's Name:";
			String receipt="";
			
			final String ShortName = sess.getSettingString("WayBillLabel").toUpperCase();
			
			// escaped for use inside a quoted SQL literal
			final String invoiceKey = String.valueOf(InvoiceID).replace("\\", "\\\\").replace("'", "''");
			// The join matches on both `invoice`.`ID` and `invoice_cust`.`__ID`, so an invoice
			// with no `invoice_cust` row is reported as not found.
			ResultSetWrapper inv = dbc.query
					(" select `invoice`.*,`invoice_cust`.* from `invoice`,`invoice_cust` "
							+ " where `invoice`.`ID`=`invoice_cust`.`__ID` and `ID`='"+invoiceKey+"' and `__ID`='"+invoiceKey+"'");
			
			// With no matching row, the else branch throws ConnectionException, and the generic
			// catch puts its message in the footer buffer.
			if(inv.next()) {
				 final String recordID = inv.getString("ID");
				 dt = inv.getString("DateTime")+" "+inv.getString("DateTime_");
				 cust = inv.getString("CustomerID");
				 
				 final String custIDA=inv.getString("CustomerIDA");
				  VatApplied =inv.getInt("VatInclusive");
				  
				  final int CURR=inv.getInt("Currency");
			      final String CURRENCY_TEXT=sess.getCurrencyWordAt(CURR);
			      final String CURRENCY_TEXT2=sess.getCurrencyWordFractionAt(CURR);
		
				final double subtotal = inv.getRoundedDouble("Total");
				final double tax = inv.getRoundedDouble("Vat");
				uid = inv.getString("UserID");
				final String wh = inv.getString("LocationID");
				
				// Each row's FieldName names a column of the invoice row, so values are read from
				// inv by that name. DATETIME values are reformatted with the session date format.
				// listfields stays null when the table is empty, which skips the bottom block
				// written later.
				ResultSetWrapper rsCF = dbc.query("SELECT * FROM `invoice_cust_fields` order by `DataType` asc");
				if(rsCF.getRowCount()>0)
				{
					final List<RowValues> tmp =new ArrayList<RowValues>();
					while(rsCF.next())
					{
						final String txn = (inv.getString( rsCF.getString("FieldName")) + "").trim();
						String dValue =txn ;
						if(AppHelper.isSameText(rsCF.getString("DataType"), "DATETIME"))
						{
							dValue = AppHelper.formatDateValue(sess.dateFormat, txn);
						}
						tmp.add(new RowValues(rsCF.getString("FieldName"), dValue,
								rsCF.getString("DataType"), rsCF.getString("EditOnPrintPage"),
								rsCF.getString("PrintableOnPrintPage"), rsCF.getString("DisplayPosition")
								, rsCF.getString("FieldLabel"), rsCF.getString("ListValues")));
					}
					
					listfields = tmp;
				}
				
				
				rsCF.refreshRows();
				
				
				// The issuing user is resolved in two steps: the invoice UserID gives a StaffID,
				// and that gives the staff name (Title plus FirstName, trimmed).
				final ResultSetWrapper usr = dbc.query(" select `StaffID` from `users` "
						+ " where  `UID`='"+quoteLiteral(uid)+"'");
				usr.next();
				final ResultSetWrapper stff = dbc.query(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff` "
						+ " where  `ID`='"+quoteLiteral(usr.getString("StaffID"))+"'");
				stff.next();
				
				staff = AppHelper.trimValue( stff.getString("Title")+" "+stff.getString("FirstName") );
				// The signature flag and image are passed to writeFooter.
				final ResultSetWrapper usrsig = dbc.query(" select `ShowSignature`,`Signature` from `users_cust` "
						+ " where  `ID`='"+quoteLiteral(uid)+"'");
				usrsig.next();
				final int ShowStaffSignature=usrsig.getInt("ShowSignature");
				final String StaffSignature=usrsig.getString("Signature");
		
				// The invoice's LocationID selects the office whose name and contacts head the
				// page.
				final ResultSetWrapper loc =  dbc.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations` "
						+ " where  `ID`='"+quoteLiteral(wh)+"'");
			
				loc.next();
				 locnm =loc.getString("Name");
				final String locadd = loc.getString("Address");
				final String locphone = loc.getString("PhoneNumber");
				final String locemail = loc.getString("OfficeEmail");
				final String locwb = loc.getString("OfficeWebsite");
			
			double disc =  0;
			double netTotal;
			if(VatApplied==1){
				netTotal = subtotal + tax;
			}else{
				netTotal = subtotal + tax;
			}
				// Joining `customers_cust` exposes its columns on custr, so the custom-field loop
				// below can read them by FieldName.
				final ResultSetWrapper custr = dbc.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`CurrentBal` , `customers_cust`.* from `customers`,`customers_cust`   where  `ID`='"+quoteLiteral(cust)+"' and `customers`.`ID` = `customers_cust`.`__ID`");
			    custr.next();
			    cnm = custr.getString("CustName");
			    custCompany = custr.getString("CompanyName");
				custTitle = AppHelper.nullToEmpty( custr.getString("Title") );
				 custPhone = ""; custAddress="";
				// A mobile number is preferred. PhoneNumber is used only when MobileNumber has no
				// text.
				if(AppHelper.hasText(custr.getString("MobileNumber")))
				{
					custPhone = custr.getString("MobileNumber");
				}
				else
				{
					custPhone = custr.getString("PhoneNumber");
				}
			  custAddress = custr.getString("Address")+" "+custr.getString("State_Region")+" "+ custr.getString("Country");
				
			  // Custom customer fields are skipped for customer 0. Empty values are dropped. BOOL
			  // "0" becomes No and anything else Yes. THREESTATES "1" becomes Completed, "-1"
			  // becomes Not Yet, and anything else In Progress.
			  if(!cust.equals("0"))
			  {
				  ResultSetWrapper custcusr = dbc.query("SELECT * FROM `customers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc");
					if(custcusr.getRowCount()>0)
					{
						final List<RowValues> tmp =new ArrayList<RowValues>();
						while(custcusr.next())
						{
							final String txn = custcusr.getString("FieldLabel");
							String txn1 =(custr.getString( custcusr.getString("FieldName")) + "").trim();
							final String fType= custcusr.getString("DataType");
							if(! txn1.isEmpty()) {
								switch(fType)
								{
								case "DATETIME":{
									
									txn1 = AppHelper.formatDateField(sess.dateFormat, sess.getDateFormat(), txn1);
									break;
								}
								case "BOOL":
									txn1 = txn1.equals("0")?"No" : "Yes";
									break;
								case "THREESTATES":
								{
									switch (txn1) {
									case "1":
										txn1 = "Completed";
										break;
									case "-1":
										txn1 = "Not Yet";
										break;
									default:
										txn1 = "In Progress";
										break;
									}
									break;
								}
								default:
									break;
								}
							tmp.add(new RowValues(txn, txn1));
							}
						}
						
						listCustomFields = tmp;
					}
					custcusr.refreshRows();
			  }
			// customer ID 0: contact details are taken from `customers1`
			if(AppHelper.isSameText(cust, "0")){
				  ResultSetWrapper custc1 = dbc.query("select * from `customers1`  "
						+ " where  `ID`='"+quoteLiteral(custIDA)+"'");
				  // Values from the `customers` query stay in place when no `customers1` row
				  // matches.
				  if(custc1.next()){
					  cnm = custc1.getString("Name");
					  custPhone = custc1.getString("Mobile");
					  custAddress =custc1.getString("Address");
					  custCompany = null;
					  custTitle = "";
				  }
			  }
				final String custlbl=sess.getCustomerLabel();
				final String CustNameLabel=sess.getContactNameLabel();
				final String custCompanyLabel=sess.getCompanyNameLabel();
				final String DocText="WAYBILL";
				 // Layout precedence: the session default, then getxmldata=1 forces 2, then a
				 // non-blank PL overrides both. For example, getxmldata=1&PL=1 ends as layout 1
				 // with no XML.
				 printLayout =sess.getPrintLayout();
				if(AppHelper.readIntParam(request, "getxmldata")==1)
				{
					printLayout=2;
				}
				if(AppHelper.isNotBlankText(AppHelper.readParamOrNull(request, "PL"))){
					printLayout = AppHelper.readIntParam(request, "PL");
				}
				if(printLayout ==2)
				{
					// A non-null xmlBuf marks XML output. The item loop and the final output
					// choice both test for it.
					xmlBuf = new XmlBuilder();
				}
				// Only the presence of these parameters matters, not their values.
				final boolean css4pdf=(AppHelper.readParamOrNull(request,"css4pdfprint")==null)? false:true;
				final boolean html4mail=(AppHelper.readParamOrNull(request,"html4mail")==null)? false:true;
			writeTransactionBody(msgB, sess, request, dbc, "waybill",ShortName,locnm,locphone,locadd,locemail,locwb,staff,
					cnm,custTitle,custCompany,custPhone,custAddress,dt,cust,custlbl,CustNameLabel,custCompanyLabel,0,uid,CURRENCY_TEXT,CURRENCY_TEXT2,"",InvoiceID,"",DocText,printLayout,0,
					"",listCustomFields,listfields, "invoice", xmlBuf);
			
			writeEmpty(msgB, dt, uid);
		
			AppHelper.appendHtml(msgB,"        <table   id=\"SalesItems\"  >"
					+ "       	<thead>"
					+ "<tr>"
					 + "<th  class=\"left\" >S/N</th>"
					 + "<th>"+AppHelper.joinWithBreaks(sess,"Description")+"</th>" );
			// The warehouse column gets the hideonprint class when the setting is 0 rather than
			// being omitted. The body cells use the same rule, so header and rows stay aligned.
			AppHelper.appendHtml(msgB,"<th class=\""+((sess.getInvoicePrintWareHouse()==0)? "hideonprint":"") +"  warehousedist\" >"+AppHelper.joinWithBreaks(sess, sess.getWareHouseLabel())+"</th>");
			AppHelper.appendHtml(msgB,"<th>"+ AppHelper.joinWithBreaks(sess, "Qty")+"</th>"+
									"</tr>"+
					"       	</thead>"+
					"       	<tbody>" );
			int cu_index = 0,total_index =0;
			String[] cu_oddEven = {"odd","even"};
			
			// The map passes the invoice's record ID into the shared item query builder. The rows
			// are ordered by `ID`.
			final Map<String, String> row = new HashMap<String, String>();
			row.put("InvoiceID", recordID);
			ResultSetWrapper prod = dbc.query(
					"SELECT "+DefaultReport.buildProductItemsQuery("", row)+
					 "  order by   `ID` ASC");
	
			while(prod.next()){
			
				// cu_index starts at 0 and flips before use, so row 1 gets "even", row 2 "odd",
				// and so on. total_index supplies the 1-based S/N.
				if (cu_index == 1) cu_index = 0;
				else cu_index = 1;
				total_index++;
				// The HTML quantity uses the recorded measure units. The XML copy uses
				// formatQuantity with 2 decimals plus the Measure value.
				final String qtyStr =AppHelper.formatQuantityRecorded(prod.getRoundedDouble("Qty"),  prod.getString("Measure"), prod.getString("MeasureC"), (IntCounter) null);
			
				AppHelper.appendHtml(msgB,"<tr class=\""+cu_oddEven[cu_index]+"\">"+
						"<td class=\"left\">"+total_index+"</td>"+
						 "<td class='name_desc'>"+(prod.getString("Product") +
						 
								 " "+	prod.getString("Note")+"</td>"));
				AppHelper.appendHtml(msgB,"<td class=\""+((sess.getInvoicePrintWareHouse()==0)? "hideonprint":"") +" warehousedist\">"+prod.getString("WareHouse")+"</td>");   
				AppHelper.appendHtml(msgB,"<td class='qty'>"+qtyStr+"</td>"+
									"</tr>");
			
				if(xmlBuf!=null)
				{
					Element EItem = xmlBuf.createElement("Item");
					xmlBuf.setAttribute(EItem, "Type", "1");
					xmlBuf.setAttribute(EItem, "Name",  prod.getString("Product")+" " +prod.getString("Note"));
					xmlBuf.setAttribute(EItem, "Description", prod.getString("Description"));
					xmlBuf.setAttribute(EItem, "Qty", AppHelper.formatQuantity(prod.getRoundedDouble("Qty"), 2));
					xmlBuf.setAttribute(EItem, "UM", prod.getString("Measure"));
					// Each item goes under a single "items" node, which is created on the first
					// item and reused afterwards.
					xmlBuf.appendTo(xmlBuf.findOrCreateNode("items"), EItem);
				}
			}
				
				AppHelper.appendHtml(msgB,
						"</tbody>"+
						"</table>");
				// The custom invoice fields block is written only when `invoice_cust_fields` had
				// rows.
				if(listfields!=null)
				{
					AppHelper.appendHtml(msgB,"       <div id=\"transactioninfobottom\" >");
					writeCustomFields(sess , msgB, listfields, "",InvoiceID, "0", sess.isAccessAllowed(195), false);
					AppHelper.appendHtml(msgB,"</div>");
				}
				AppHelper.appendHtml(msgB,
						"    <div class=\"thankyou_totals\" >"+
							   ((css4pdf)? ("<div id=\"Message\" >"+terms+"</div>"):("<textarea id=\"Message\" rows=\"3\" >"+terms+"</textarea>"))+
						"    </div>"+
						"    \n" );
				prod.refreshRows();
				
				writeFooter(msgB,sess,staff,StaffSignature,ShowStaffSignature,cnm,custTitle,"","",printLayout,html4mail,css4pdf);
			}
			else
			{
				throw new ConnectionException("Invoice  Not Found for ID:"+InvoiceID);
			}
			
		} catch (SQLException e) {
			// SQL failures are logged with the last query. Whatever msgB holds so far is still
			// sent below.
			AppHelper.logSqlFailure(dbc.getLastQuery(), e, sess, getServletInfo());
		}catch(Exception ex){
			// Any other failure, including invoice not found, surfaces only as the footer buffer
			// message.
			sess.setFooterBuffer(ex.getMessage());
		} 
	
				// If the failure happened before the layout was read, printLayout is still 0 and
				// the HTML path is taken.
				if(printLayout ==2 && xmlBuf!=null)
				{
					// The output name is the upper-cased WayBillLabel, an underscore and the ID.
					// For example, label "Waybill" and ID 15 give "WAYBILL_15".
					handlePrintRequest(request, response,dbc,sess,sess.getSettingString("WayBillLabel").toUpperCase()+"_"+InvoiceID,"WayBill.xsl",xmlBuf, printLayout);
				}else
				{
		sendPrintOutput(request, response, dbc,sess,sess.getSettingString("WayBillLabel").toUpperCase()+"_"+InvoiceID, msgB);
				}
	
	}
		
		@Override
		public String getServletInfo() {
			// Matches the servlet name in the annotation and is passed as context when SQL
			// failures are logged.
			return "Sales_InvoicePrinterWayBill";
		}

		// escaped for use inside a quoted SQL literal
		private static String quoteLiteral(String value) {
			// Backslashes are doubled and single quotes doubled, so O'Brien becomes O''Brien
			// inside the quoted literal.
			return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
		}

}
