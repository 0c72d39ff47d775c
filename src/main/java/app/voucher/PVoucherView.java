/*
 * Lists payment vouchers, or shows the search form for them, depending on the integer request
 * parameter rpMode. Modes 1, 2, 3 and 8 read filter values from the request and session and gather
 * them into a map for DefaultReport.pvoucherQuery. The query is paged through a QueryInfo, and
 * each row is written as an HTML table row, an XML Result element, a JSON object or a CSV line.
 * Amounts are summed per currency while the rows are written, and the totals follow the paging
 * footer. Modes 4 and 5 write nothing, and any other value builds the filter form; pageData always
 * ends in AppHelper.writeOutput.
 */
package app.voucher;

import app.error.CurrencyTotals;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Both URL patterns map to this one servlet, so requests to the page name and to its .jsp form
 * produce identical output.
 */
@WebServlet(name = "PVoucher_View", urlPatterns =
{
	"/PVoucher_View", "/PVoucher_View.jsp"
})
public class PVoucherView extends BaseServlet
{
	// The session check and the module check with code "158" run before any parameter is read or
	// any query is made. Everything the page produces is collected in pageData and written once at
	// the end.
	@Override public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session)
	{
		AppHelper.checkSession(request, response, session, db);
		AppHelper.checkModuleAccess(request, session, db, "158", true);
		String scriptName=AppHelper.getScriptName(request);
		StringBuilder pageData=new StringBuilder();
		// rpMode picks the output format: 1 builds an HTML table, 2 XML, 3 JSON and 8 CSV. Every
		// branch below tests this same value, so a new format needs a case in each of those
		// places.
		int rpMode=AppHelper.getIntParam(request,"rpMode");
		switch(rpMode)
		{
		  case 1: case 2: case 3: case 8:
		  {
			  // Date bounds and the location filter are resolved from the request together with
			  // the session defaults; the location filter becomes LocationID or LocationIDs below.
			  String startDate=AppHelper.startDate(request,session),stopDate=AppHelper.stopDate(request,session), locationFilterSql=AppHelper.locationFilter(request,session,db);

			  // A currencyMode of 1 converts each amount by the row's ToGCRate and shows it in the
			  // session currency; any other value shows each row in its own currency.
			  int currencyMode=AppHelper.getCurrencyOption(request);
			  AppHelper.currencySelectSql(currencyMode);

			    String sDate=AppHelper.getRequestValue(request,"DateObject");
			    String dateObject="Date";
			    if(AppHelper.isNotBlank(sDate)) dateObject=AppHelper.getParamValue(request,"DateObject");
			    if(dateObject.equalsIgnoreCase("-1")){startDate="";stopDate="";}
			 
				// Each filter is an empty string unless the request has a value for it, and empty
				// filters are left out of params below.
				String pSupplierID=AppHelper.hasValue(AppHelper.getRequestValue(request,"SupplierID"))?AppHelper.getParamValue(request,"SupplierID"):"";
				// The customer filter's parameter name is the session's picker id column, so the
				// request key changes with that setting.
				String pCustomerID=AppHelper.hasValue(AppHelper.getRequestValue(request,session.getPickerIdColumn()))?AppHelper.getParamValue(request,session.getPickerIdColumn()):"";
				
				String pPurpose=AppHelper.hasValue(AppHelper.getRequestValue(request,"Purpose"))?AppHelper.getParamValue(request,"Purpose"):"";
				String pUserID=AppHelper.hasValue(AppHelper.getRequestValue(request,"UserID"))?AppHelper.getParamValue(request,"UserID"):"";
				String pMode=AppHelper.hasValue(AppHelper.getRequestValue(request,"Mode"))?AppHelper.getParamValue(request,"Mode"):"";
				String pPMode=null;
				// PMode becomes the fragment "=0" when the request value reads as 0 and "=!0" for
				// any other value; it stays null when the parameter is absent.
				if(AppHelper.hasValue(AppHelper.getRequestValue(request,"PMode")))pPMode=AppHelper.getIntValue(request,"PMode")==0?"=0":"=!0";
				String pCategoryID=AppHelper.hasValue(AppHelper.getRequestValue(request,"CategoryID"))?AppHelper.getParamValue(request,"CategoryID"):"";
				String pSubCategoryID=AppHelper.hasValue(AppHelper.getRequestValue(request,"SubCategoryID"))?AppHelper.getParamValue(request,"SubCategoryID"):"";

				String pReceiver=AppHelper.hasValue(AppHelper.getRequestValue(request,"Receiver"))?AppHelper.getParamValue(request,"Receiver"):"";
				String pStatus=AppHelper.hasValue(AppHelper.getRequestValue(request,"Status"))?AppHelper.getParamValue(request,"Status"):"";

				  // Every key put here is read by DefaultReport.pvoucherQuery, so renaming a key
				  // means changing it there too.
				  Map params=new HashMap();
				  if(AppHelper.isNotBlank(locationFilterSql))
				  {
					  // A comma marks a list, so a filter of "3,5" is stored as LocationIDs and a
					  // filter of "3" as LocationID.
					  if(locationFilterSql.contains(",")) params.put("LocationIDs", locationFilterSql);
					  else params.put("LocationID", locationFilterSql);
				  }
				  // When the session limits allowed locations, LocationIDs is set to that list.
				  // The only exception is a LocationIDs that is already set and that
				  // AppHelper.allInCsv accepts against the allowed list. A single LocationID does
				  // not block this, so a filter of "3" with allowed "1,2" sends both LocationID=3
				  // and LocationIDs=1,2.
				  if(AppHelper.isNotBlank(session.allowedLocations) && !(params.containsKey("LocationIDs") && AppHelper.allInCsv(locationFilterSql, session.allowedLocations)))params.put("LocationIDs", session.allowedLocations);
				  if(AppHelper.isNotBlank(pCategoryID))params.put("CategoryID", pCategoryID);
				  if(AppHelper.isNotBlank(pSubCategoryID))params.put("SubCategoryID", pSubCategoryID);
				  if(AppHelper.isNotBlank(pUserID))params.put("UserID", pUserID);
				  if(AppHelper.isNotBlank(pSupplierID))params.put("SupplierID", pSupplierID);
				  if(AppHelper.isNotBlank(pCustomerID))params.put("CustomerID", pCustomerID);
				  // CustomerID_Field is always sent, even with no customer filter, so the query
				  // knows which column a customer id refers to.
				  params.put("CustomerID_Field", session.getPickerIdColumn());
				  if(AppHelper.isNotBlank(pMode))params.put("Mode", pMode);
				  if(AppHelper.isNotBlank(pPMode))params.put("PMode", pPMode);
				  if(AppHelper.isNotBlank(pReceiver))params.put("Receiver", pReceiver);
				  // The Status request value is sent under the key Approved; the form offers 1, 0
				  // and -1 for it.
				  if(AppHelper.isNotBlank(pStatus))params.put("Approved", pStatus);
				  if(AppHelper.isNotBlank(pPurpose))params.put("Purpose", pPurpose);
				  if(AppHelper.isNotBlank(startDate))params.put("startDate",startDate);
				  if(AppHelper.isNotBlank(stopDate))params.put("stopDate",stopDate);
				  if(AppHelper.isNotBlank(dateObject))params.put("DateObject", dateObject);

				// LastUpdate is added only when positive, so a missing parameter or one that reads
				// as zero adds no time filter.
				int lastCheckTime=AppHelper.getIntValue(request,"LastUpdate");
				if(lastCheckTime>0)params.put("LastUpdate",lastCheckTime+"");
				
				Map<Integer,String> bankAccOptions=null;
				// Bank account labels are loaded only for the HTML table outside headless mode, as
				// "AccNumber - BankName - AccName" keyed by account ID. The Bank Account cell
				// reads this map under the same two conditions.
				if(rpMode==1 && !session.headlessMode)
				{
					 ResultSetWrapper accRS=db.query("SELECT `ID`, `BankName`,`AccName`,`AccNumber` FROM `bankacc` ");
					 bankAccOptions=new HashMap<Integer,String>();while(accRS.next()) bankAccOptions.put(accRS.getInt("ID"), accRS.getString("AccNumber")+" - "+accRS.getString("BankName")+" - "+accRS.getString("AccName"));
					 accRS.refreshRows();
				}

				  params.put("orderby","1");
				  // The QueryInfo supplies a select hint placed right after SELECT and a limit
				  // clause for the current page. startSql, with that limit, is also handed to the
				  // navigation builders for each format.
				  QueryInfo fieldRequest=AppHelper.createPager(request ,session );


				  // The ExpenseEditLimit setting, or zero when unset, goes to the query builder
				  // along with the filters.
				  String baseSql="SELECT "+fieldRequest.selectHint()+DefaultReport.pvoucherQuery(session.getSettingOrZero("ExpenseEditLimit"), params);
				  String startSql=baseSql+" "+fieldRequest.limitClause;
				  ResultSetWrapper rs=db.query(startSql);
				// sn counts the rows written. It gives JSON its separators, numbers the XML and
				// JSON records and supplies the record count in each footer.
				int sn=0,fR=0;
				if(rpMode==1)
				{
					 // The header cells follow the order in which each row's cells are written: ID
					 // and the two dates in the row block, the amount in the currency switch, then
					 // the remaining cells. The Loc and approval columns depend on the same two
					 // settings as their row cells, so those conditions must change together.
					 AppHelper.appendText(pageData,"<div  class=\"scrolldiv table-responsive\">"+        
					 "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"+
					 "<thead>" +        
					 "<tr>" +
						 "<th class=\"notaggregateable\" st=\"1\">ID</th>" +
						 "<th st=\"3\">"+AppHelper.translate(session,"Date")+"</th>" +
						 "<th st=\"4\">"+AppHelper.translate(session,"Date Written")+"</th>" +
							"<th class=\"aggregateable\" st=\"2\">"+AppHelper.translate(session,"Amount")+"</th>"+	
							"<th st=\"0\">"+AppHelper.translate(session,"Mode")+"</th>" +
							"<th st=\"1\" >"+AppHelper.translate(session,"Bank Account")+"</th>" +
							"<th st=\"0\">"+AppHelper.translate(session,"Category")+"</th>" +
							"<th st=\"0\">"+AppHelper.translate(session,"Payment Made By")+"</th>" +
							"<th st=\"0\">"+AppHelper.translate(session,"Receiver")+"</th>" +
							"<th st=\"0\">"+AppHelper.translate(session,"Purpose")+"</th>" +
							"<th st=\"5\">"+AppHelper.translate(session,"Reg. By")+"</th>" +
							(session.getMultiOfficeLocation()==1?("<th title='"+AppHelper.translate(session,session.getOfficeLocationLabel())+"' st=\"1\">"+AppHelper.translate(session,"Loc")+"</th>"+("" )):""  )+
							(session.getSettingInt("PVoucherAutoApproved")==0?("<th st=\"0\">"+AppHelper.translate(session,"Status")+"</th><th st=\"1\">"+AppHelper.translate(session,"App. By")+"</th>" +
							  "<th st=\"3\">"+AppHelper.translate(session,"Date Approved")+"</th><th st=\"0\">"+AppHelper.translate(session,"Comment")+"</th>" +
							  ("" )):"")+
						"</tr>" +
						"</thead>" +
						"<tbody>");
				}
				if(rpMode==2)
				{
					// The XML document opens with <data> and the page navigation; the Totals
					// elements and the closing tag come after the row loop.
					AppHelper.appendText(pageData,"<data>"+AppHelper.buildPageNavXml(session,db,fieldRequest,startSql));

				}
				if(rpMode==3)
				{
					// The JSON object opens with status, the navigation fields and a records
					// array. The array is closed after the loop, the currency totals follow as
					// further keys, and the final brace is written last.
					AppHelper.appendText(pageData,"{\"status\":\"1\""+AppHelper.buildPageNavJson(session,db,fieldRequest,startSql)+",\"records\":[");
				   
				}
				if(rpMode==8)
				{	
					// The CSV header lists the columns in the order of the row line at 222, with
					// Currency and Amount last because the currency switch appends those two.
					AppHelper.appendText(pageData,"ID,Date,DateRegistered,OfficeLocation,LocationID,PaymentMadeBy,UserID,UserStaffName,Mode,SubCategory,Receiver,Purpose,Approved,ApprovedBy,DateApproved,Comment,Currency,Amount");
					AppHelper.appendText(pageData,"\n");
				}
                    // Editing depends on access code 159. Batch approval needs code 226 and is
                    // also off whenever the PVoucherAutoApproved setting is 1.
                    boolean isEditAllowed=false;
                    if(session.isAccessAllowed(159)) isEditAllowed=true;
                    boolean isAutoApproved=session.getSettingInt("PVoucherAutoApproved")==1;
					boolean isBatchApprover=false;
					if(session.isAccessAllowed(226) && !isAutoApproved)isBatchApprover=true;
				Map<Integer,CurrencyTotals>  currencyTotals=new HashMap<Integer, CurrencyTotals>();
				while(rs.next())
				{
					if(fR==1) fR=0; else fR=1;
					sn++;

					// The cancel link appears only when the user may edit, the row's Editable is
					// 1, and either the row's location equals the session location or the user id
					// is 1.
					boolean isEditAllowed_Row=(isEditAllowed && rs.getInt("Editable")==1 &&(rs.getInt("LocationID")==session.getLocationId() || session.getUserId()==1));
							
                   
					if(rpMode==1)
					{
					 AppHelper.appendText(pageData,
					"<tr>" +
							"<td>"+rs.getString("ID")+
							"<a  onclick=\"loadPrintPop('PVoucher_Printer.jsp?_durl=1&ID="+rs.getString("ID")+"','Print Payment Voucher:"+rs.getString("ID")+"')\""+
							" title=\""+AppHelper.translate(session,"Print Payment Voucher")+" with ID:"+rs.getString("ID")+"\">"+
							"<i class=\"taskicon fa fa-print\"  />"+"                         </a>"+
							(isEditAllowed_Row?   "                   <a href=\"PVoucher_Del.jsp?t=1&ID="+rs.getString("ID")+"\" title=\""+AppHelper.translate(session,"Cancel this Payment Voucher")+"\">"+
							"                   <i class=\"taskicon red fa fa-times \"  />"+"                   </a>":"")+"</td>"+

							 "\t\t<td>"+AppHelper.formatDateValue(session.timeZoneOffset,session.getDateFormat(),rs.getString("Date"),rs.getString("DateRegistered_"))+"</td>\t\n" +

							 "<td>"+  AppHelper.formatDateTime(session.timeZoneOffset,session.getDateFormat(),rs.getString("DateRegistered")+" "+rs.getString("DateRegistered_"))+"</td>\t\t\t\n"+
							 "");
					}
					
					if(rpMode==2)
					{	
					   AppHelper.appendText(pageData,
						"<Result SN=\""+sn+"\" "+
						"ID=\""+rs.getString("ID")+"\" "+
						"Date=\""+AppHelper.formatDateValue(session.timeZoneOffset,session.getDateFormat(),rs.getString("Date"),rs.getString("DateRegistered_"))+"\" "+
						"DateRegistered=\""+AppHelper.formatDateTime(session.timeZoneOffset,session.getDateFormat(),rs.getString("DateRegistered")+" "+rs.getString("DateRegistered_"))+"\" "+
						"OfficeLocation=\""+AppHelper.escapeXml(rs.getString("OfficeLocation"))+"\" "+
						"LocationID=\""+rs.getString("LocationID")+"\" "+
						"PaymentMadeBy=\""+AppHelper.escapeXml(rs.getString("PaymentMadeBy"))+"\" "+
						"UserID=\""+rs.getString("UserID")+"\" "+
						"UserStaffName=\""+AppHelper.escapeXml(session.getUserFirstName(rs.getInt("UserID")))+"\" "+
						"Mode=\""+(rs.getInt("Mode")==0?AppHelper.translate(session,"CASH"):(rs.getInt("Mode")==1?AppHelper.translate(session,"BANK TRANSFER"):"CHEQUE"))+"\" "+
						"SubCategory=\""+AppHelper.escapeXml(rs.getString("SubCategory"))+"\" "+
						"Receiver=\""+AppHelper.escapeXml(rs.getString("Receiver"))+"\" "+
						"Purpose=\""+AppHelper.escapeXml(rs.getString("Purpose"))+"\" "+
						"Approved=\""+rs.getString("Approved")+"\" "+
						"ApprovedBy=\""+rs.getString("ApprovedBy")+"\" "+
						"DateApproved=\""+AppHelper.formatDateTime(session.timeZoneOffset,session.getDateFormat(),rs.getString("DateApproved"))+"\" "+
						"Comment=\""+AppHelper.escapeXml(rs.getString("Comment"))+"\" ");
					}
					if(rpMode==3)
					{	
					// A comma goes before every record except the first (sn is 1 only there),
					// which keeps the records array valid JSON.
					AppHelper.appendText(pageData,(sn==1?"":",")+
						"{"+
						"\"SN\":\""+sn+"\" "+
						",\"ID\":\""+rs.getString("ID")+"\" "+
						",\"Date\":\""+AppHelper.formatDateValue(session.timeZoneOffset,session.getDateFormat(),rs.getString("Date"),rs.getString("DateRegistered_"))+"\" "+
						",\"DateRegistered\":\""+AppHelper.formatDateTime(session.timeZoneOffset,session.getDateFormat(),rs.getString("DateRegistered")+" "+rs.getString("DateRegistered_"))+"\" "+
						",\"OfficeLocation\":\""+AppHelper.escapeJson(rs.getString("OfficeLocation"))+"\" "+
						",\"LocationID\":\""+rs.getString("LocationID")+"\" "+
						",\"PaymentMadeBy\":\""+AppHelper.escapeJson(rs.getString("PaymentMadeBy"))+"\" "+
						",\"UserID\":\""+rs.getString("UserID")+"\" "+
						",\"UserStaffName\":\""+AppHelper.escapeJson(session.getUserFirstName(rs.getInt("UserID")))+"\" "+
						",\"Mode\":\""+(rs.getInt("Mode")==0?AppHelper.translate(session,"CASH"):(rs.getInt("Mode")==1?AppHelper.translate(session,"BANK TRANSFER"):"CHEQUE"))+"\" "+
						",\"SubCategory\":\""+AppHelper.escapeJson(rs.getString("SubCategory"))+"\" "+
						",\"Receiver\":\""+AppHelper.escapeJson(rs.getString("Receiver"))+"\" "+
						",\"Purpose\":\""+AppHelper.escapeJson(rs.getString("Purpose"))+"\" "+
						",\"Approved\":\""+rs.getString("Approved")+"\" "+
						",\"ApprovedBy\":\""+rs.getString("ApprovedBy")+"\" "+
						",\"DateApproved\":\""+AppHelper.formatDateTime(session.timeZoneOffset,session.getDateFormat(),rs.getString("DateApproved"))+"\" "+
						",\"Comment\":\""+AppHelper.escapeJson(rs.getString("Comment"))+"\" "+

						"");
					}
					
					if( rpMode==8)
					{
						AppHelper.appendText(pageData,""+
						rs.getString("ID")+","+AppHelper.formatDateValue(session.timeZoneOffset,session.getDateFormat(),rs.getString("Date"),rs.getString("DateRegistered_"))+","+AppHelper.formatDateTime(session.timeZoneOffset,session.getDateFormat(),rs.getString("DateRegistered")+" "+rs.getString("DateRegistered_"))+","+AppHelper.escapeValue(rs.getString("OfficeLocation"))+","+rs.getString("LocationID")+","+AppHelper.escapeValue(rs.getString("PaymentMadeBy"))+
						","+rs.getString("UserID")+","+AppHelper.escapeValue(session.getUserFirstName(rs.getInt("UserID")))+","+(rs.getInt("Mode")==0?AppHelper.translate(session,"CASH"):(rs.getInt("Mode")==1?AppHelper.translate(session,"BANK TRANSFER"):"CHEQUE"))+","+AppHelper.escapeValue(rs.getString("SubCategory"))+","+AppHelper.escapeValue(rs.getString("Receiver"))+","+AppHelper.escapeValue(rs.getString("Purpose"))+
						","+rs.getString("Approved")+","+rs.getString("ApprovedBy")+","+AppHelper.formatDateTime(session.timeZoneOffset,session.getDateFormat(),rs.getString("DateApproved"))+","+AppHelper.escapeValue(rs.getString("Comment")));
					}
					
					// converted amounts are totalled under currency 0, others under their own currency
					int totalsCurrency=0;
					// The rate stays 1 unless currencyMode is 1, where it becomes ToGCRate and so
					// converts the amount added to the totals. For example, Amount 100 at ToGCRate
					// 0.5 is shown as 50 and adds 50 to the currency 0 total.
					float rate=1.0F;
					switch(currencyMode)
					{
					  // In converted mode every format shows the session currency entity and the
					  // amount times ToGCRate. The XML and JSON amounts are formatted to 2 digits.
					  case 1:{
						  if(rpMode==1)AppHelper.appendText(pageData,
								"<td>"+AppHelper.formatAmountWithCurrency(rs.getRoundedDouble("Amount")*rs.getRoundedFloat("ToGCRate"),session.getCurrencyHtmlEntity())+"</td>");
						  
							if(rpMode==2)AppHelper.appendText(pageData,"Currency=\""+session.getCurrencyHtmlEntity()+"\" "+
												 "Amount=\""+AppHelper.formatAmountDigits(rs.getRoundedDouble("Amount")*rs.getRoundedFloat("ToGCRate"),2)+"\" ");
				
							 if(rpMode==3)AppHelper.appendText(pageData,",\"Currency\":\""+session.getCurrencyHtmlEntity()+"\" "+
												 ",\"Amount\":\""+AppHelper.formatAmountDigits(rs.getRoundedDouble("Amount")*rs.getRoundedFloat("ToGCRate"),2)+"\" ");
				
				        if(rpMode==8)AppHelper.appendText(pageData,","+session.getCurrencyHtmlEntity()+","+AppHelper.formatDecimal(rs.getRoundedDouble("Amount")*rs.getRoundedFloat("ToGCRate")));

						rate=rs.getRoundedFloat("ToGCRate");
					   
					  break;}
					  // In native mode each row shows the entity for its own Currency column and
					  // the raw amount. The total is kept under that same currency id.
					  default:{
                            if(rpMode==1)AppHelper.appendText(pageData,
							        "<td>"+AppHelper.formatAmountWithCurrency(rs.getRoundedDouble("Amount"),session.getCurrencyHtmlEntityAt(rs.getInt("Currency")))+"</td>");
							
							if(rpMode==2)AppHelper.appendText(pageData,
							    		 "Currency=\""+session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))+"\" "+
										 "Amount=\""+AppHelper.formatAmountDigits(rs.getRoundedDouble("Amount"),2)+"\" ");
							
							 if(rpMode==3)AppHelper.appendText(pageData,
										 ",\"Currency\":\""+session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))+"\" "+
										 ",\"Amount\":\""+AppHelper.formatAmountDigits(rs.getRoundedDouble("Amount"),2)+"\" ");
							
								if(rpMode==8)AppHelper.appendText(pageData,","+session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))+","+AppHelper.formatDecimal(rs.getRoundedDouble("Amount")));
									
								totalsCurrency=rs.getInt("Currency");
					  break;}
				}
					// A totals holder is created the first time a currency id appears and reused
					// for later rows. Slot 2 is the only slot added to here and the one read when
					// the totals are written.
					CurrencyTotals storedTotals = currencyTotals.get(totalsCurrency);
					if(storedTotals == null)
					{
						  storedTotals = new CurrencyTotals(totalsCurrency);
						  currencyTotals.put(totalsCurrency, storedTotals);
					}
					storedTotals.add( 2, rs.getRoundedDouble("Amount")*rate);
					
					// The remaining HTML cells follow. The category is shown once when it equals
					// the subcategory, ignoring case, and as "Category - SubCategory" otherwise.
					// The receiver links to supplier details when SupplierID is positive and to
					// customer details by the picker id column otherwise. Approved 1 shows a check
					// and -1 a red icon. Approved 0 shows a pending icon plus a selection checkbox
					// for batch approvers.
					if(rpMode==1)AppHelper.appendText(pageData,
					 "<td>"+(rs.getInt("Mode")==0?AppHelper.translate(session,"CASH"):(rs.getInt("Mode")==1?AppHelper.translate(session,"BANK TRANSFER"):"CHEQUE"))+"</td>"
							 +"<td>"+	(!session.headlessMode && rs.getInt("BankAccID")>0? bankAccOptions.get(rs.getInt("BankAccID")) :"")+"</td>"+
					 "<td>"+(rs.getString("Category").equalsIgnoreCase(rs.getString("SubCategory"))? AppHelper.escapeXml(rs.getString("Category")) : AppHelper.escapeXml(rs.getString("Category"))+" - "+AppHelper.escapeXml(rs.getString("SubCategory"))  )+"</td>" +
					 "<td>"+AppHelper.escapeXml(rs.getString("PaymentMadeBy"))+"</td>" +
	
					 "<td>" +
					 (rs.getInt("SupplierID")>0 ? "<a  href=\"Supp_Details.jsp?_durl=1&ID="+rs.getString("SupplierID")+"\" title=\""+AppHelper.translate(session,session.getSupplierLabel())+" "+AppHelper.translate(session,"Details with")+" ID:"+rs.getString("SupplierID")+"\">"
											: "<a href=\"Cust_Details.jsp?_durl=1&ID="+rs.getString(session.getPickerIdColumn())+"\" title=\"Details of "+session.getCustomerLabel()+" with ID:"+rs.getString(session.getPickerIdColumn())+"\">")+
											   	   AppHelper.escapeXml(rs.getString("Receiver"))+"</a>"+
					 "</td>" +					
					 "<td>"+AppHelper.escapeXml(rs.getString("Purpose"))+"</td>" +
					 "<td>"+rs.getString("UserID")+": "+AppHelper.escapeXml(session.getUserFirstName(rs.getInt("UserID")))+"</td>"+
					 (session.getMultiOfficeLocation()==1?("<td>"+rs.getString("LocationID")+" : "+AppHelper.escapeXml(rs.getString("OfficeLocation"))+"</td>"+ ("")):""  )+
						(session.getSettingInt("PVoucherAutoApproved")==0 ? (
						     "<td>"+(rs.getInt("Approved")==1?"<i class=\"taskicon green fa fa-check \" alt=\"Approved\"/>":"")
										  +(rs.getInt("Approved")==0?"<i class=\"taskicon pending fa fa-exclamation-triangle\" />"+(
										                               isBatchApprover? 
										                            		    "<input class=\""+scriptName+"pvoucherapprover acc\" value=\""+rs.getString("ID")+"\"  cbig=\"1\" type=\"checkbox\" onchange=\""+scriptName+"PVoucherIDS_update(this.checked,this.value)\"  />"
										                                		  :"")              +
							             "                          </a>             ":"")
							+(rs.getInt("Approved")==-1?"<i class=\"taskicon red fa fa-times-circle \"  />":    "" )+"</td>"
									+ "                   <td>"+rs.getString("ApprovedBy")+"</td>"+  
									"<td>"+AppHelper.formatDateTime(session.timeZoneOffset,session.getDateFormat(),rs.getString("DateApproved"))+"</td>" +
									"<td>"+ AppHelper.escapeXml(rs.getString("Comment"))+"</td>" ):"")+
						"</tr>"
			        );
					
					// These three lines close the per-row element opened for XML, JSON or CSV.
					if(rpMode==2)AppHelper.appendText(pageData," />");
					if(rpMode==3) AppHelper.appendText(pageData,"}");
					if(rpMode==8)AppHelper.appendText(pageData,"\n");
				}	
				rs.refreshRows();
				
				// The table is closed before the page selector and the record count are added, so
				// both sit below the table.
				if(rpMode==1)
				{
				    AppHelper.appendText(pageData,
					"</tbody>"	+        
					"</table></div>");
					AppHelper.appendText(pageData,AppHelper.pageSelectDefault(session,db,fieldRequest,startSql));
					AppHelper.appendText(pageData,AppHelper.pagerTotalsHtml(session,fieldRequest,AppHelper.translate(session,"Total")+" "+AppHelper.translate(session,"Records"),AppHelper.formatCount(sn)));
				}
				if(rpMode==2)
				{
					// The XML record count is written as a Totals element with an empty Currency
					// attribute, ahead of the per-currency totals.
					AppHelper.appendText(pageData,"<Totals Currency=\""+""+"\" Name=\"Total Records\" Value=\""+AppHelper.formatCount(sn)+"\"/>");
					
				}
				if(rpMode==3)
				{
					// The records array is closed here, so the currency totals that follow become
					// keys of the outer object.
					AppHelper.appendText(pageData,"],\"recordcount\":\""+sn+"\" ");
				
				}
				// The CSV record count and navigation are left out in headless mode, and the
				// per-currency totals follow the same rule.
				if(rpMode==8 && !session.headlessMode)
				{
					AppHelper.appendText(pageData,"\nRecordCount:,"+sn+"\n"
					);
					AppHelper.appendText(pageData,AppHelper.buildPageNavCsv(session,db,fieldRequest,startSql));
				}

				
				// Totals are written per currency after the footer. The map is a HashMap, so the
				// order of the currencies is not fixed. JSON keys are named by currency id, so
				// currency 0 gives "Total0".
				currencyTotals.forEach((Integer currencyID, CurrencyTotals currencyTotal) ->
					{
						              if(rpMode==1)AppHelper.appendText(pageData,AppHelper.totalsHtml(session,AppHelper.translate(session,"Total"),AppHelper.formatAmountWithCurrency(currencyTotal.getValue(2), session.getCurrencyHtmlEntityAt(currencyTotal.getCurrencyId())     )        ) );
							          if(rpMode==2)AppHelper.appendText(pageData,"<Totals    Name=\"Total\"  Currency=\""+session.getCurrencyHtmlEntityAt(currencyTotal.getCurrencyId())+"\" "+" Value=\""+AppHelper.formatAmountDigits(currencyTotal.getValue(2),2)+"\"/> \n");
					                  if(rpMode==3)AppHelper.appendText(pageData, ",\"Total"+currencyTotal.getCurrencyId()+"\":\""+AppHelper.formatAmountWithCurrency(currencyTotal.getValue(2),session.getCurrencyHtmlEntityAt(currencyTotal.getCurrencyId()))+"\" ");
					                  if(rpMode==8 && !session.headlessMode)AppHelper.appendText(pageData,"Total"+currencyTotal.getCurrencyId()+":,\""+AppHelper.formatAmountWithCurrency(currencyTotal.getValue(2),session.getCurrencyHtmlEntityAt(currencyTotal.getCurrencyId())     )+"\"\n");
								      currencyTotal.reset();currencyTotal = null;
								      
					});	
				currencyTotals.clear();
				if(rpMode==2)AppHelper.appendText(pageData,"</data>");
				if(rpMode==3)AppHelper.appendText(pageData,"}");

				// The batch approval script and form are added only to the HTML table and only for
				// batch approvers.
				if(rpMode==1 && isBatchApprover)
				{
					// The script keeps the selected IDs in the hidden field as ",id," pieces, and
					// unticking removes that piece. Ticking 7 and then 9 gives ",7,,9,", and
					// unticking 7 leaves ",9,". The form is hidden whenever the field is empty.
					// The scriptName prefix ties the functions, the checkbox class and the form id
					// to this view's markup.
					AppHelper.appendText(pageData,"<script>"+
					"                     function "+scriptName+"PVoucherIDS_update(isticked,val)"+"\n" +
					"                    {"+"\n" +
					"                     if(isticked) $$('"+scriptName+"PVoucherIDS').value+=\",\"+val+\",\";" +"\n" +
					"                     else $$('"+scriptName+"PVoucherIDS').value=$$('"+scriptName+"PVoucherIDS').value.replace(\",\"+val+\",\",\"\");"+"\n" +
					"                     if($$$('"+scriptName+"PVoucherIDS')==\"\") $(\"#"+scriptName+"PVoucherIDS_form\").hide();"+ "\n" +
					"                     else $(\"#"+scriptName+"PVoucherIDS_form\").show();"+ "\n" +
					"                    }"+ "\n" +
				"  function "+scriptName+"grantall()"+ "\n" +
				" {"+ "\n" +
				" $('."+scriptName+"pvoucherapprover').each(function(){ this.checked=true; "+scriptName+"PVoucherIDS_update(true,this.value);});"+ "\n" +
			   " }"+ "\n" +
			   "  function "+scriptName+"denyall()"+ "\n" +
			   " {"+ "\n" +
			   " $('."+scriptName+"pvoucherapprover').each(function(){ this.checked=false; "+scriptName+"PVoucherIDS_update(false,this.value);});"+ "\n" +
			  " }"+ "\n" +
			   "</script>"+
				
			   "<p style='float:right;'> <a onclick=\""+scriptName+"grantall()\" ><input  cbig=\"1\" type=\"checkbox\" class=\"inline\" checked=\"checked\" disabled=\"disabled\" />Check All</a> &nbsp;&nbsp;&nbsp; <a onclick=\""+scriptName+"denyall()\" ><input  cbig=\"1\" type=\"checkbox\" class=\"inline\"  disabled=\"disabled\" />Uncheck All</a></p>" +
				"<form method=\"post\" \n"+
				"   id=\""+scriptName+"PVoucherIDS_form\" "+
				 "   action=\"PVoucher_BatchUpdate.jsp\" "+
				 "   rpMode=\"5\" "+
				"  class=\"noformupdatedcheck  selected_record_form hideonprint m10\" style=\"display:none;\">"+
				"");
				AppHelper.appendHiddenFields(pageData,scriptName,session);
				  // The hidden PVoucherIDS input is the field the script fills, and it is posted
				  // to PVoucher_BatchUpdate.jsp with the form.
				  AppHelper.appendText(pageData,"<hr/><input type=\"hidden\" id=\""+scriptName+"PVoucherIDS\" name=\"PVoucherIDS\" style=\"display:none\" />" +
						 "<h3 class=\"view_totals\">"+AppHelper.translate(session,"With Selected/Checked")+"</h3>");
				// The Type select sends 1 to approve or -1 to cancel the checked vouchers.
				AppHelper.appendCategoryPickerWithValue  (pageData,session,"Approve/Cancel",
							"<select name=\"Type\" class=\"form-control\"><option value=\"1\">"+AppHelper.translate(session,"Approve")+"</option>"+
								"<option value=\"-1\">"+AppHelper.translate(session,"Cancel")+"</option>"+
							"</select>");
				
				// The batch comment is limited to 150 characters by the textarea's maxlength.
				AppHelper.appendTextAreaField(pageData,session,"Comment","",AppHelper.translate(session,"Write your Comment"),null,true,new String[]{"rows","3","maxlength","150"});
				AppHelper.appendText(pageData,"<label class='pull-right'> <input name=\"\" class=\"btn btn-primary\" type=\"submit\" value=\"Batch Update\" /></label>  \n<hr/></form>");
			}

		  break;}
		  // Modes 4 and 5 add nothing, so writeOutput still runs but receives an empty pageData.
		  case 4: case 5: {break;}
			default :
			{
			
				  // The default branch builds the search form; autosubmit is carried over as "1"
				  // when the request has it and as an empty string otherwise.
				  AppHelper.appendFormOpen(pageData,session,scriptName,new String[]{"autosubmit",(AppHelper.isNotBlank(AppHelper.getRequestValue(request,"autosubmit"))?"1":"")});
				  AppHelper.appendDefaultDateRange(request,pageData,session);
				
				      AppHelper.appendCategoryPickerWithValue  (pageData,session,AppHelper.translate(session,"Date")+" "+AppHelper.translate(session,"parameter")+" "+AppHelper.translate(session,"to")+" "+AppHelper.translate(session,"use"),
								"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"Date\"  checked    />"+
								AppHelper.translate(session,"Value")+" "+AppHelper.translate(session,"Date")+
								"  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  />"+
								AppHelper.translate(session,"Date")+" "+AppHelper.translate(session,"Written")+" \n"+
								"&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "+
								AppHelper.translate(session,"None")+"/"+AppHelper.translate(session,"Ignore")+" "+AppHelper.translate(session,"Date")+" \n"+
								"\t\t\n");
						AppHelper.searchBox(pageData,session,scriptName); 
						AppHelper.appendLocationSelector(pageData,session,AppHelper.hasValue(AppHelper.getRequestValue(request,"LocationID"))?AppHelper.getParamValue(request,"LocationID"):"",true);
						// The approval status filter is offered only when vouchers are not
						// auto-approved, and the option matching the request's Status stays
						// selected.
						if(session.getSettingInt("PVoucherAutoApproved")==0)
						AppHelper.appendCategoryPickerWithValue  (pageData,session,AppHelper.translate(session,"Approval Status"),""+
								"<select class=\"form-control\" name=\"Status\"> \t        <option value=\"\">"+AppHelper.translate(session,"Any")+"</option><option value=\"1\" "+(AppHelper.hasValue(AppHelper.getRequestValue(request,"Status"))&&AppHelper.getIntValue(request,"Status")==1?" selected":"")+" >"+AppHelper.translate(session,"Approved")+"</option><option value=\"0\" "+(AppHelper.hasValue(AppHelper.getRequestValue(request,"Status"))&&AppHelper.getIntValue(request,"Status")==0?" selected":"")+" >"+AppHelper.translate(session,"Pending")+"</option>"+
								"<option value=\"-1\"   "+(AppHelper.hasValue(AppHelper.getRequestValue(request,"Status"))&&AppHelper.getIntValue(request,"Status")==-1?" selected":"")+"  >"+AppHelper.translate(session,"Canceled")+"</option>"+
					     "     </select>");
						// The option values 0, 1 and 2 match the Mode labels used in the result
						// rows, and the current request value stays selected.
						AppHelper.appendCategoryPickerWithValue  (pageData,session,AppHelper.translate(session,"Payment Mode"),""+
							 "<select class=\"form-control\" name=\"Mode\"><option value=\"\">"+AppHelper.translate(session,"Any")+"</option>"+
							 "<option value=\"0\" "+(AppHelper.hasValue(AppHelper.getRequestValue(request,"Mode"))&&AppHelper.getIntValue(request,"Mode")==0?"selected":"")+">"+AppHelper.translate(session,"CASH")+"</option>"+
							 "<option value=\"1\" "+(AppHelper.hasValue(AppHelper.getRequestValue(request,"Mode"))&&AppHelper.getIntValue(request,"Mode")==1?"selected":"")+">"+AppHelper.translate(session,"BANK TRANSFER")+"</option>"+
							 "<option value=\"2\" "+(AppHelper.hasValue(AppHelper.getRequestValue(request,"Mode"))&&AppHelper.getIntValue(request,"Mode")==2?"selected":"")+">"+AppHelper.translate(session,"CHEQUE")+"</option>"+
							 "     </select>");
				       
						AppHelper.appendPickerWithOptions (pageData,session,"supplierpicker","SupplierID",AppHelper.hasValue(AppHelper.getRequestValue(request,"SupplierID"))?AppHelper.getParamValue(request,"SupplierID"):"",AppHelper.translate(session,session.getSupplierLabel()),new String[]{});
						AppHelper.appendPickerWithOptions (pageData,session,session.getPickerType(),session.getPickerIdColumn(),AppHelper.hasValue(AppHelper.getRequestValue(request,session.getPickerIdColumn()))?AppHelper.getParamValue(request,session.getPickerIdColumn()):"",AppHelper.translate(session,session.getCustomerLabel()),new String[]{});

						 AppHelper.appendTextInputField(pageData,session, "Receiver",AppHelper.hasValue(AppHelper.getRequestValue(request,"Receiver"))?AppHelper.getParamValue(request,"Receiver"):"",AppHelper.translate(session,"Receiver"));
						 AppHelper.appendTextInputField(pageData,session, "Purpose",AppHelper.hasValue(AppHelper.getRequestValue(request,"Purpose"))?AppHelper.getParamValue(request,"Purpose"):"",AppHelper.translate(session,"Purpose"));
						 AppHelper.appendPickerWithOptions (pageData,session,"userpicker","UserID",AppHelper.hasValue(AppHelper.getRequestValue(request,"UserID"))?AppHelper.getParamValue(request,"UserID"):"",AppHelper.translate(session,"Prepared By")+"("+AppHelper.translate(session,session.getUserLabel())+"-ID)",new String[]{});

								AppHelper.appendAccountPicker(pageData,session,db,scriptName);  
								
								AppHelper.searchBoxFooterWithMode(pageData,session,scriptName,4);

				break;
			}

		}
	   // The output for every mode goes through writeOutput together with the page title and
	   // rpMode.
	   AppHelper.writeOutput(request,response,db,session,AppHelper.translate(session,"View Payment Vouchers"),pageData,rpMode);
	}
	// Returns the same name that the WebServlet annotation gives this servlet.
	@Override public String getServletInfo() {return "PVoucher_View";}
}
