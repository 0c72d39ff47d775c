/*
 * Renders a stock card for one stock item. In export modes it is a ledger of the item's movements
 * over a date range, written as an HTML table, XML, JSON or CSV; otherwise it is a summary panel
 * of the item with a search form. Request parameters choose the path: rpMode picks the output
 * format, datamode picks between a daily summary query and per-transaction detail rows, and UTD is
 * passed to the queries and also decides whether an opening balance is carried in. The ledger
 * paths share a running balance and credit and debit totals, and the footer of every format prints
 * them. Query text comes from helpers inherited from StockLedgerQueries, rows are read through
 * ResultSetWrapper, and all output builds up in one buffer that is written once at the end.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DatePeriodList;
import app.web2.SqlQueries;

/**
 * Mapped to both /StockCard and /StockCard.jsp, so either path reaches the same handler.
 * detailQuery, summaryQuery and getOpeningBalance are called here but not declared, so they come
 * from StockLedgerQueries.
 */
@WebServlet(name = "StockCard", urlPatterns = {"/StockCard",
	"/StockCard.jsp"})
public class StockCardServlet extends StockLedgerQueries {

	// Builds the whole response in htmBuffer and hands it to AppHelper.writeOutput at the end for
	// every rpMode, including 4 and 5, which append nothing.
	@Override
	public void renderPage(final HttpServletRequest request,
			final HttpServletResponse response, final DbConnector db, SessionSettings settings) {
		
		// The session and module-access checks run before any request parameter is read and before
		// any query runs.
		AppHelper.checkSession(request, response, settings, db);
		AppHelper.checkModuleAccess(request, settings, db, "185", true);

		// scriptName prefixes the element ids of the search form, so its hidden datamode field and
		// its result target div get ids tied to this page.
		final String scriptName = AppHelper.getScriptName(request);
		String userLocationID = "";
		StringBuilder htmBuffer = new StringBuilder();
		
		int rpMode = AppHelper.getIntParam(request, "rpMode");

			// rpMode: 1 = HTML, 2 = XML, 3 = JSON, 8 = CSV; other values render the stock summary and search form
			switch (rpMode) {
			
			case 2:
			case 3:
			case 8:
			case 1:
				// datamode 1 gives one row per transaction with a single Qty column. datamode 2
				// gives the same rows spread over one column per movement type. Any other value,
				// including the 0 sent by the form's default button, falls to the daily summary
				// with In and Out columns.
				int datamode = AppHelper.parseIntParam(request, "datamode"); 
				// StockID is passed unchanged to the inherited query builders and is echoed back
				// in the XML, JSON and CSV footers.
				final String StockID = AppHelper.getStringParam(request, "StockID");
				String ItemsLocationID = "";
				String ItemsDepartmentID = ""; 

				String startDate = AppHelper.startDate(request, settings);
				String stopDate = AppHelper.stopDate(request, settings); 
				
			
				// recordCount numbers the emitted records from 1 and includes the brought-forward
				// row when one is written.
				int recordCount = 0;
				int utdMode = AppHelper.parseIntParam(request, "UTD");

				// Both ends of the range are clamped to today. A stop date after today becomes
				// today, and so does a start date after today, so a range lying wholly in the
				// future collapses to today alone. The clamped values, not the raw parameters,
				// reach the queries and the footers.
				String currentDate = AppHelper.getCurrentDate();
				if (DatePeriodList.isBefore(currentDate, startDate)){
					startDate=currentDate;
				}
				if (DatePeriodList.isBefore(currentDate, stopDate)){
					stopDate=currentDate;
				}
				
				// Stays 0 with an empty narration unless utdMode is 0. In the other UTD mode the
				// running balance therefore starts from zero, and no brought-forward row or
				// balance column is produced.
				double balanceBroughtForward = 0;
				String balanceBroughtForward_narration = "";

				// Only the default UTD value 0 fetches an opening balance; getOpeningBalance
				// receives the clamped start and stop dates.
				if(utdMode==0){
					String[] data = getOpeningBalance(db, settings,StockID,startDate,stopDate);
					// balance brought forward and its narration
					balanceBroughtForward = AppHelper.parseDoubleSafe(data[0]);
					balanceBroughtForward_narration=data[1]; 
				
	
				}
				int flag = 0; 
				// The totals are declared outside the datamode switch because both branches add to
				// them and the format footers after the switch print them.
				double totalDebit=0;
				double totalCredit=0;
			
				// balance starts at the brought-forward amount, so every row's balance already
				// includes it. It ends as the carried-down balance the footers show.
				double balance = balanceBroughtForward; 
				// Cases 1 and 2 share the detail query and row loop, and the default case uses the
				// summary query. Each branch writes a format header, an optional brought-forward
				// record, then one record per result row.
				switch (datamode) {
				
				case 2:
				case 1:
					// The detail query receives utdMode as well as the clamped range, so the same
					// UTD choice applies both to the rows and to the opening balance.
					final String query = 		detailQuery(settings, StockID, startDate, stopDate, utdMode);
					final ResultSetWrapper rs = db.query(query);
					
					// The HTML header layout depends on datamode. The BALANCE column is added only
					// when utdMode is 0, the same condition under which the rows add a balance
					// cell.
					if(rpMode==1){
						if(datamode==1){
							AppHelper.appendOutput(htmBuffer,"<div class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\">                           <thead><tr>                          <th st=\"3\">"+(AppHelper.translate(settings,"Date"))+"</th>"
									+"                          <th st=\"0\">"+(AppHelper.translate(settings,"Ref No"))+"</th>"                              
									+"                          <th st=\"0\">"+(AppHelper.translate(settings,"Desc"))+"</th>"
									+"                          <th st=\"2\" >"+(AppHelper.translate(settings,"Qty"))+"</th>      "
									+( utdMode==0?"                           <th st=\"2\" >"+(AppHelper.translate(settings,"BALANCE"))+"</th>":"")
									+"                           <th st=\"0\" title='"+(AppHelper.translate(settings,"Source/Beneficiary"))+"'>S/B</th>"
									+"</tr>"
									+"</thead>"
									+"<tbody>"
									+"");
						}
						// Wide layout has one column per movement type, in the order SOLD, INT,
						// RTN IN, RTN OUT, TRAN IN, TRAN OUT, ADJ IN, ADJ OUT, BIN, USED. The row
						// loop fills these columns from Type codes 0, 4, 5, 8, 3, 2, 6, 7, 1 and 9
						// in that order.
						if(datamode==2){
							AppHelper.appendOutput(htmBuffer, "                   <div class=\"scrolldiv table-responsive\">            \n<table class=\"advtablesorter table table-condensed table-striped table-hover\">"
									+"<thead><tr>                                  <th st=\"3\">"+(AppHelper.translate(settings,"Date"))+"</th>"
									+"                                  <th st=\"0\">"+(AppHelper.translate(settings,"Ref No"))+"</th>"
									+"                                   <th class='remove_c_ifempty' st=\"2\" title='"+(AppHelper.translate(settings,"Quantity Sold"))+"'>"+(AppHelper.translate(settings,"SOLD"))+"</th>"
									+"                                   <th class='remove_c_ifempty' st=\"2\" title='"+(AppHelper.translate(settings,"Quantity Stock-Intaked"))+"'>"+(AppHelper.translate(settings,"INT"))+"</th>"
									+"                                   <th class='remove_c_ifempty' st=\"2\" title='"+(AppHelper.translate(settings,"Return Inwards"))+"'>"+(AppHelper.translate(settings,"RTN IN"))+"</th>"
									+"                                   <th class='remove_c_ifempty' st=\"2\" title='"+(AppHelper.translate(settings,"Return Outwards"))+"'>"+(AppHelper.translate(settings,"RTN OUT"))+"</th>      "
									+"                                   <th class='remove_c_ifempty' st=\"2\" title='"+(AppHelper.translate(settings,"Transfered In"))+"'>"+(AppHelper.translate(settings,"TRAN IN"))+"</th>"
									+"                                   <th class='remove_c_ifempty' st=\"2\" title='"+(AppHelper.translate(settings,"Transfered Out"))+"'>"+(AppHelper.translate(settings,"TRAN OUT"))+"</th>"
									+"                                   <th class='remove_c_ifempty' st=\"2\" title='"+(AppHelper.translate(settings,"Adjustment In"))+"'>"+(AppHelper.translate(settings,"ADJ IN"))+"</th>"
									+"                                   <th class='remove_c_ifempty' st=\"2\" title='"+(AppHelper.translate(settings,"Adjustment Out"))+"'>"+(AppHelper.translate(settings,"ADJ OUT"))+"</th>"
									+"                                   <th class='remove_c_ifempty' st=\"2\" title='"+(AppHelper.translate(settings,"Sent to Bin"))+"'>"+(AppHelper.translate(settings,"BIN"))+"</th>"
									+"                                   <th class='remove_c_ifempty' st=\"2\" title='"+(AppHelper.translate(settings,"Used"))+"'>"+(AppHelper.translate(settings,"USED"))+"</th>"
									+( utdMode==0?"                                   <th st=\"2\" >"+(AppHelper.translate(settings,"BALANCE"))+"</th>":"")
									+"                                   <th class='remove_c_ifempty' st=\"0\" title='"+(AppHelper.translate(settings,"Source/Beneficiary"))+"'>S/B</th>"
									+"</tr>"
									+"</thead>"
									+"<tbody>"); 
						}  
					}//rpMode
					// XML is wrapped in a data root that the footer closes. Each record becomes a
					// Result element whose name ends in the datamode number, for example Result2.
					if(rpMode==2){
						AppHelper.appendOutput(htmBuffer,"<data>");
					}
					// JSON opens the records array here, and the footer closes it along with the
					// totals. Records use recordCount to decide whether they need a leading comma.
					if(rpMode==3){
						AppHelper.appendOutput(htmBuffer,"{\"status\":\"1\",\"records\":[");
					}
					// The CSV header is written once, before any record. Its eight names line up
					// field for field with the brought-forward line written below.
					if(rpMode==8){
						AppHelper.appendOutput(htmBuffer,"RefNo,Date,Description,Type,Qty,Ben,Balance,class");

						AppHelper.appendOutput(htmBuffer,"\n");
					}
					// The brought-forward record is skipped when the opening balance is exactly
					// zero or when utdMode is not 0. It counts toward recordCount, so it takes
					// serial number 1 and the first data row becomes 2. Its class is red for a
					// negative amount and green otherwise.
					if (utdMode==0 &&  balanceBroughtForward!=0) {
						final String  class_ = (balanceBroughtForward < 0)?"red":"green";

						recordCount++;
						if(rpMode==1){
							if(datamode==1){
								AppHelper.appendOutput(htmBuffer,"<tr><td></td>"
										+"                   <td>BBF</td>"
										+"                   <td>"+balanceBroughtForward_narration+"</td>"

										+"                   <td></td>"
										+"<td class=\""+class_+"\">"+AppHelper.formatAmount(balanceBroughtForward, 2)+"</td>"
										+"<td></td>"
										+"</tr>");
							}
							if(datamode==2){
								// The wide brought-forward row pads ten empty cells for the type
								// columns, so its amount lands under BALANCE and the row has
								// fourteen cells, the same as the header.
								AppHelper.appendOutput(htmBuffer,"<tr><td></td>"
										+"                   <td>BBF</td>"
										+"                   <td></td>"
										+"                   <td></td>"
										+"                   <td></td>"
										+"                   <td></td>"
										+"                   <td></td>"
										+"                   <td></td>"
										+"                   <td></td>"
										+"                   <td></td>"
										+"                   <td></td>"
										+"                   <td></td><td class=\""+class_+"\">"+AppHelper.formatAmount(balanceBroughtForward, 2)+"</td>"
										+"<td></td>"
										+"</tr>");
							}  
						}
						if(rpMode==2){
							// Type -1 marks the brought-forward record in XML, JSON and CSV,
							// keeping it apart from the 0 to 9 movement codes that data rows
							// carry.
							AppHelper.appendOutput(htmBuffer,"<Result"+datamode
									+" SN=\""+recordCount+"\" "
									+"RefNo=\"BBF\" "
									+"Date=\"\" "
									+"Description=\""+AppHelper.escapeAttribute(balanceBroughtForward_narration)+"\" "
									+"Type=\"-1\" "
									+"Qty=\"\" "
									+"Ben=\"\" "
									+"Balance=\""+AppHelper.formatAmount(balanceBroughtForward, 2)+"\" "
									+"class=\""+class_+"\" "
									+"/>\t");
						}
						if(rpMode==3){
							// recordCount is already 1 at this point, so this record is written
							// without a leading comma and every later record gets one.
							AppHelper.appendOutput(htmBuffer,(recordCount==1?"":",")+"{"
									+"\"SN\":\""+recordCount+"\" "
									+",\"RefNo\":\"BBF\" "
									+",\"Date\":\"\" "
									+",\"Description\":\""+AppHelper.escapeJson(balanceBroughtForward_narration)+"\" "
									+",\"Type\":\"-1\" "
									+",\"Qty\":\"\" "
									+",\"Ben\":\"\" "
									+",\"Balance\":\""+AppHelper.formatAmount(balanceBroughtForward, 2)+"\" "
									+",\"class\":\""+class_+"\" ");
							AppHelper.appendOutput(htmBuffer,"}");
						}
						if(rpMode==8){
							// Traced field by field, this line yields BBF, an empty Date, the
							// narration, -1, an empty Qty, an empty Ben, the balance and the
							// class: eight fields, matching the header. The balance is appended as
							// a raw double, not through formatAmount.
							AppHelper.appendOutput(htmBuffer,"BBF,"
									+"," + AppHelper.csvField(balanceBroughtForward_narration) +",-1"
									+"," 
									+"," 
									+"," +balanceBroughtForward
									+"," + class_);
							AppHelper.appendOutput(htmBuffer,"\n");
						}

					}
					// For each row the loop adds Credit and Debit to the totals, moves the running
					// balance by Credit minus Debit, picks the colour from the new balance, builds
					// a link from Type, and then writes the row in the requested format. Example:
					// brought forward 10, then a row with Credit 5 gives 15, then a row with Debit
					// 20 gives -5, shown red.
					while (rs.next()) {
						if(flag==1){
							flag =0; 
						}else{
							flag =1; 
						}
						recordCount++;
						totalCredit = totalCredit + rs.scoreOf("Credit");
						totalDebit = totalDebit+ rs.scoreOf("Debit");	

						balance = balance+ rs.scoreOf("Credit")
								- rs.scoreOf("Debit");
						final String  class_ = (balance < 0)?"red":"green";

						String Link="";
						String Link_Info="";
						// Type selects the view page Link points to. Type 0 passes RefNo as
						// InvoiceID and the other types pass it as ID. Each link also passes
						// StockID and uses the row's Date as both startDate and stopDate. A Type
						// outside 0 to 9 matches no case and leaves Link and Link_Info empty.
						switch (rs.getInt("Type")) {  
						case 0:   
							Link="Sales_InvoiceViewItems_Pro.jsp?autosubmit=1&DateObject=DateTimeWritten"	+"&InvoiceID="  + rs.getString("RefNo")
							+"&StockID=" +StockID + "&startDate="+rs.getString("Date") + "&stopDate=" 
							+rs.getString("Date");
							Link_Info=(AppHelper.translate(settings,"View Sold Items"));
							break;
						case 1:  
							Link="StocksBinView.jsp?autosubmit=1&ID="
									+rs.getString("RefNo")
									+"&StockID=" +StockID + "&startDate="+rs.getString("Date")
									+ "&stopDate=" +rs.getString("Date");
							Link_Info=(AppHelper.translate(settings,"View Stock Transfered to BIN"));
							break;
						// Transfers pass the stock under a different name: as SSID for type 2,
						// labelled transfer out, and as DSID for type 3, labelled transfer in.
						case 2:  
							Link="StockTransferView.jsp?autosubmit=1&ID=" + rs.getString("RefNo")
							+"&SSID=" +StockID + "&startDate="+rs.getString("Date") 
							+ "&stopDate=" 
							+rs.getString("Date");
							Link_Info=(AppHelper.translate(settings,"View Transfered Out"));
							break;
						case 3:  
							Link="StockTransferView.jsp?autosubmit=1&ID=" + rs.getString("RefNo")
							+"&DSID=" +StockID + "&startDate="+rs.getString("Date") 
							+ "&stopDate=" 
							+rs.getString("Date");
							Link_Info=(AppHelper.translate(settings,"View Stock Transfered In"));
							break;
						case 4:  
							Link="StockIntakeView.jsp?autosubmit=1&ID=" +rs.getString("RefNo")
							+"&StockID=" +StockID + "&startDate="+rs.getString("Date") 
							+ "&stopDate=" 
							+rs.getString("Date");
							Link_Info=(AppHelper.translate(settings,"View Stock-Intakes"));
							break;
						case 5:  
							Link="StockIntakeReturnInwardView.jsp?autosubmit=1&isr=1&ID=" +rs.getString("RefNo")
							+"&StockID=" +StockID + "&startDate="+rs.getString("Date") 
							+ "&stopDate=" 
							+rs.getString("Date");
							Link_Info=(AppHelper.translate(settings,"View Stock Returned Inwards"));
							break;
						// Types 6 and 7 build the same adjustment link and label. In the wide
						// layout they differ only in which column shows the quantity.
						case 6:  
							Link="StockAdjView.jsp?autosubmit=1&ID=" +rs.getString("RefNo")
							+"&StockID=" +StockID + "&startDate="+rs.getString("Date") 
							+ "&stopDate=" 
							+rs.getString("Date");
							Link_Info=(AppHelper.translate(settings,"View Stock Adjustments"));
							break;
						case 7:  
							Link="StockAdjView.jsp?autosubmit=1&ID=" +rs.getString("RefNo")
							+"&StockID=" +StockID + "&startDate="+rs.getString("Date") 
							+ "&stopDate=" 
							+rs.getString("Date");
							Link_Info=(AppHelper.translate(settings,"View Stock Adjustments"));
							break;
						case 8:  
							Link="StockIntakeReturnOutwardView.jsp?autosubmit=1&ID=" +rs.getString("RefNo")
							+"&StockID=" +StockID + "&startDate="+rs.getString("Date") 
							+ "&stopDate=" 
							+rs.getString("Date");
							Link_Info=(AppHelper.translate(settings,"View Stock Returned to Supplier"));
							break;
						case 9:  
							Link="StockUsageView.jsp?autosubmit=1&ID=" +rs.getString("RefNo")
							+"&StockID=" +StockID + "&startDate="+rs.getString("Date") 
							+ "&stopDate=" 
							+rs.getString("Date");
							Link_Info=(AppHelper.translate(settings,"View Usage"));
							break;
						}
						if(rpMode==1){ 
							if(datamode==1){
								// RefNo is rendered as a link only when it is not blank, and Link
								// is attribute-escaped before it goes into href.
								AppHelper.appendOutput(htmBuffer,"<tr><td>"+rs.getString("Date")+"</td>"
										+"                   <td>"+ (AppHelper.isNotBlank(rs.getString("RefNo"))?
												"<a href=\"" + AppHelper.escapeAttribute(Link) + "\"  title='"+Link_Info+"'>"+ rs.getString("RefNo")
												+"</a>":"")+"</td>"                              
										+"                   <td>"+AppHelper.escapeAttribute(rs.getString("Description"))+"</td>"

										+"                   <td>"+AppHelper.formatAmount(rs.getRoundedDouble("Qty"), 2)+"</td>"
										+ (utdMode==0?"<td class=\""+class_+"\">"+AppHelper.formatAmount(balance, 2)+"</td>":"")
										+"<td>"+AppHelper.escapeAttribute(rs.getString("Beneficiary"))+"</td>" 

										+"</tr>");
							}
							if(datamode==2){
								// Each cell tests Type against one code, so the quantity appears
								// only under its own movement column. A Type outside 0 to 9 leaves
								// all ten columns empty while the balance still moves.
								AppHelper.appendOutput(htmBuffer,"<tr><td>"
										+rs.getString("Date")
										+"</td>"
										+"                   <td>"+ (AppHelper.isNotBlank(rs.getString("RefNo")) ?
												("<a href=\"" + AppHelper.escapeAttribute(Link) + "\"  title='"+Link_Info+"'>"+ rs.getString("RefNo")
														+"</a>"):"")+"</td>"

														+"                   <td>"
														+ (rs.getInt("Type")==0?AppHelper.formatAmount(rs.getRoundedDouble("Qty"), 2):"")
														+"</td>"
														+"                   <td>"
														+ (rs.getInt("Type")==4?AppHelper.formatAmount(rs.getRoundedDouble("Qty"), 2):"")
														+"</td>"
														+"                   <td>"
														+ (rs.getInt("Type")==5?AppHelper.formatAmount(rs.getRoundedDouble("Qty"), 2):"")
														+"</td>"
														+"                   <td>"
														+ (rs.getInt("Type")==8?AppHelper.formatAmount(rs.getRoundedDouble("Qty"), 2):"")
														+"</td>"
														+"                   <td>"
														+ (rs.getInt("Type")==3?AppHelper.formatAmount(rs.getRoundedDouble("Qty"), 2):"")
														+"</td>"
														+"                   <td>"
														+ (rs.getInt("Type")==2?AppHelper.formatAmount(rs.getRoundedDouble("Qty"), 2):"")
														+"</td>"
														+"                   <td>"
														+ (rs.getInt("Type")==6?AppHelper.formatAmount(rs.getRoundedDouble("Qty"), 2):"")
														+"</td>"
														+"                   <td>"
														+ (rs.getInt("Type")==7?AppHelper.formatAmount(rs.getRoundedDouble("Qty"), 2):"")
														+"</td>"
														+"                   <td>"
														+ (rs.getInt("Type")==1?AppHelper.formatAmount(rs.getRoundedDouble("Qty"), 2):"")
														+"</td>"
														+"                   <td>"
														+ (rs.getInt("Type")==9?AppHelper.formatAmount(rs.getRoundedDouble("Qty"), 2):"")
														+"</td>"
														+ (utdMode==0?"<td class=\""+class_+"\">"+AppHelper.formatAmount(balance, 2)+"</td>":"")
														+"<td>"+AppHelper.escapeAttribute(rs.getString("Beneficiary"))+"</td>" 

														+"</tr>");   
							}
						}
						if(rpMode==2){
							// XML and JSON records carry Type as the raw column string and Qty
							// formatted to two places. The Balance value is dropped when utdMode
							// is not 0.
							AppHelper.appendOutput(htmBuffer,"<Result"+datamode
									+" SN=\""+recordCount+"\" "
									+"RefNo=\""+rs.getString("RefNo")+"\" "
									+"Date=\""+rs.getString("Date")+"\" "
									+"Description=\""+AppHelper.escapeAttribute(rs.getString("Description"))+"\" "
									+"Type=\""+ rs.getString("Type")+"\" "
									+"Qty=\""+AppHelper.formatAmount(rs.getRoundedDouble("Qty"), 2)+"\" "
									+"Ben=\""+AppHelper.escapeAttribute(rs.getString("Beneficiary"))+"\" "
									+ (utdMode==0?"Balance=\""+AppHelper.formatAmount(balance, 2)+"\" ":"")
									+"class=\""+class_+"\" "
									+"/>\t");
						}
						if(rpMode==3){
							AppHelper.appendOutput(htmBuffer,(recordCount==1?"":",")+"{"
									+"\"SN\":\""+recordCount+"\" "
									+",\"RefNo\":\""+rs.getString("RefNo")+"\" "
									+",\"Date\":\""+rs.getString("Date")+"\" "
									+",\"Description\":\""+AppHelper.escapeJson(rs.getString("Description"))+"\" "
									+",\"Type\":\""+ rs.getString("Type")+"\" "
									+",\"Qty\":\""+AppHelper.formatAmount(rs.getRoundedDouble("Qty"), 2)+"\" "
									+",\"Ben\":\""+AppHelper.escapeJson(rs.getString("Beneficiary"))+"\" "
									+ (utdMode==0?",\"Balance\":\""+AppHelper.formatAmount(balance, 2)+"\" ":"")
									+",\"class\":\""+class_+"\" ");
							AppHelper.appendOutput(htmBuffer,"}");
						}
						if(rpMode==8){
							// CSV detail rows write Qty and the balance as raw doubles, unlike the
							// formatted values in XML and JSON. Description and Beneficiary pass
							// through csvField.
							AppHelper.appendOutput(htmBuffer,rs.getString("RefNo")+"," +rs.getString("Date")+"," 
									+ AppHelper.csvField(rs.getString("Description"))+"," +rs.getString("Type")
									+","+ rs.getRoundedDouble("Qty")
									+","+AppHelper.csvField(rs.getString("Beneficiary"))
									+ (utdMode==0?","+balance:"")
									+"," + class_);
							AppHelper.appendOutput(htmBuffer,"\n");
						}

					}//while 
					// Called once the loop has consumed the rows; the summary branch does the same
					// with its own wrapper.
					rs.refreshRows(); 
					break;
			// Any datamode other than 1 or 2 lands here, including the 0 set by the form's Get
			// Card/History button, and reads the summary query.
			default:    
				final String query2 = 	summaryQuery(settings, StockID, startDate, stopDate, utdMode);
				final ResultSetWrapper rs2 = db.query(query2);  
				// In the summary table the In column shows Credit and the Out column shows Debit,
				// which fits the balance rule of Credit minus Debit.
				if(rpMode==1){
					AppHelper.appendOutput(htmBuffer,"             <div class=\"scrolldiv table-responsive\">            \n<table class=\"advtablesorter table table-condensed table-striped table-hover\">"
							+"<thead><tr><th st=\"3\">"+(AppHelper.translate(settings,"Date"))+"</th>"              
							+"<th st=\"0\">"+(AppHelper.translate(settings,"Description"))+"</th>"
							+"<th st=\"2\">"+(AppHelper.translate(settings,"In"))+"</th>"
							+"<th st=\"2\">"+(AppHelper.translate(settings,"Out"))+"</th>"
							+( utdMode==0?"<th st=\"2\">"+(AppHelper.translate(settings,"Balance"))+"</th>":"")
							+"</tr>"
							+"</thead>"
							+"<tbody>  ");
				}
				if(rpMode==2){
					AppHelper.appendOutput(htmBuffer,"<data>");
				}
				if(rpMode==3){
					AppHelper.appendOutput(htmBuffer,"{\"status\":\"1\",\"records\":[");
				}
				if(rpMode==8){
					// The summary CSV header leaves out Balance when utdMode is not 0, the same
					// condition the rows use.
					AppHelper.appendOutput(htmBuffer,"Date,Description,Type,Debit,Credit"
							+( utdMode==0?",Balance":"")
							+",class"
							+"");
					AppHelper.appendOutput(htmBuffer,"\n");
				}
				// The same brought-forward rules apply as in the detail branch: it is skipped at
				// zero or outside utdMode 0, counted as record 1, and coloured by its sign.
				if (utdMode==0 && balanceBroughtForward!=0) {
					final String  class_ = (balanceBroughtForward < 0)?"red":"green";

					recordCount++;
					if(rpMode==1){
						AppHelper.appendOutput(htmBuffer,"<tr><td></td>"
								+"<td>"+balanceBroughtForward_narration+"</td>"
								+"<td></td>"
								+"<td></td>"
								+"<td class=\""+class_+"\">"+AppHelper.formatAmount(balanceBroughtForward, 2)+"</td>"
								+"</tr>");
					}
					if(rpMode==2){
						AppHelper.appendOutput(htmBuffer,"<Result"+datamode
								+" SN=\""+recordCount+"\" "
								+"Date=\"\" "
								+"Description=\""+AppHelper.escapeAttribute(balanceBroughtForward_narration)+"\" "
								+"Type=\"-1\" "
								+"Debit=\"\" "
								+"Credit=\"\" "
								+"Balance=\""+AppHelper.formatAmount(balanceBroughtForward, 2)+"\" "
								+"class=\""+class_+"\" "
								+"/>\t");
					}
					if(rpMode==3){
						AppHelper.appendOutput(htmBuffer,(recordCount==1?"":",")+"{"
								+"\"SN\":\""+recordCount+"\" "
								+",\"Date\":\"\" "
								+",\"Description\":\""+AppHelper.escapeJson(balanceBroughtForward_narration)+"\" "
								+",\"Type\":\"-1\" "
								+",\"Debit\":\"\" "
								+",\"Credit\":\"\" "
								+",\"Balance\":\""+AppHelper.formatAmount(balanceBroughtForward, 2)+"\" "
								+",\"class\":\""+class_+"\" ");
						AppHelper.appendOutput(htmBuffer,"}");
					}
					if(rpMode==8){
						// With nothing before the first comma, the Date field is empty. The fields
						// are an empty Date, the narration, -1, an empty Debit, an empty Credit,
						// the raw balance and the class: seven fields, like the header.
						AppHelper.appendOutput(htmBuffer,","+AppHelper.csvField(balanceBroughtForward_narration)
								+",-1" +","+ ","+","+balanceBroughtForward+","+ class_);
						AppHelper.appendOutput(htmBuffer,"\n");
					}

			} 
				while (rs2.next()) {
					if(flag==1){
						flag =0; 
					}else{
						flag =1; 
					}
					recordCount++;
					totalCredit = totalCredit + rs2.scoreOf("Credit");
					totalDebit = totalDebit+ rs2.scoreOf("Debit");	

					balance = balance+ rs2.scoreOf("Credit")- rs2.scoreOf("Debit");
					final String  class_ = (balance < 0)?"red":"green";

					String Link="";
					String Link_Info="";
					// Summary links carry no document id, only StockID and the row's Date as both
					// ends of the range. Type 8 builds its label from the supplier label in
					// settings rather than from fixed text.
					switch (rs2.getInt("Type")) {  
					case 0:   
						Link="Sales_InvoiceViewItems_Pro.jsp?autosubmit=1&DateObject=DateTimeWritten"	
								+"&StockID=" +StockID + "&startDate="+rs2.getString("Date") + "&stopDate=" 
								+rs2.getString("Date");
						Link_Info=(AppHelper.translate(settings,"View Sold Items"));
						break;
					case 1:  
						Link="StocksBinView.jsp?autosubmit=1&&StockID="
								+StockID + "&startDate="+rs2.getString("Date")
								+ "&stopDate=" +rs2.getString("Date");
						Link_Info=(AppHelper.translate(settings,"View Stock Transfered to BIN"));
						break;
					case 2:  
						Link="StockTransferView.jsp?autosubmit=1&SSID=" 
								+StockID + "&startDate="+rs2.getString("Date") 
								+ "&stopDate=" 
								+rs2.getString("Date");
						Link_Info=(AppHelper.translate(settings,"View Transfered Out"));
						break;
					case 3:  
						Link="StockTransferView.jsp?autosubmit=1&DSID=" 
								+StockID + "&startDate="+rs2.getString("Date") 
								+ "&stopDate=" 
								+rs2.getString("Date");
						Link_Info=(AppHelper.translate(settings,"View Stock Transfered In"));
						break;
					case 4:  
						Link="StockIntakeView.jsp?autosubmit=1&StockID=" 
								+StockID + "&startDate="+rs2.getString("Date") 
								+ "&stopDate=" 
								+rs2.getString("Date");
						Link_Info=(AppHelper.translate(settings,"View Stock-Intakes"));
						break;
					case 5:  
						Link="StockIntakeReturnInwardView.jsp?autosubmit=1&isr=1&StockID=" 
								+StockID + "&startDate="+rs2.getString("Date") 
								+ "&stopDate=" 
								+rs2.getString("Date");
						Link_Info=(AppHelper.translate(settings,"View Stock Returned Inwards"));
						break;
					case 6:   
						Link="StockAdjView.jsp?autosubmit=1&StockID=" 
								+StockID + "&startDate="+rs2.getString("Date") 
								+ "&stopDate=" 
								+rs2.getString("Date");
						Link_Info=(AppHelper.translate(settings,"View Stock Adjustments"));
						break;
					case 7:   
						Link="StockAdjView.jsp?autosubmit=1&StockID=" 
								+StockID + "&startDate="+rs2.getString("Date") 
								+ "&stopDate=" 
								+rs2.getString("Date");
						Link_Info=(AppHelper.translate(settings,"View Stock Adjustments"));
						break;
					case 8:   
						Link="StockIntakeReturnOutwardView.jsp?autosubmit=1&StockID=" 
								+StockID + "&startDate="+rs2.getString("Date") 
								+ "&stopDate=" 
								+rs2.getString("Date");
						Link_Info=(AppHelper.translate(settings,"View Stock Returned to "+settings.getSupplierLabel()));
						break;
					case 9:   
						Link="StockUsageView.jsp?autosubmit=1&StockID=" 
								+StockID + "&startDate="+rs2.getString("Date") 
								+ "&stopDate=" 
								+rs2.getString("Date");
						Link_Info=(AppHelper.translate(settings,"View Usage")); 
						break;
					}
					if(rpMode==1){
						// The In and Out amounts both link to the same Link built from the row's
						// Type.
						AppHelper.appendOutput(htmBuffer,"<tr><td>"+rs2.getString("Date")+"</td>"
								+"<td>"+rs2.getString("Description")+"</td>" 
								+"                   <td class='green' ><a href=\"" + AppHelper.escapeAttribute(Link) + "\"  title='"+Link_Info+"'>"+AppHelper.formatAmount(rs2.getRoundedDouble("Credit"), 2)+"</a></td>"	

								+"                   <td class='red' ><a href=\"" + AppHelper.escapeAttribute(Link) + "\"  title='"+Link_Info+"'>"+AppHelper.formatAmount(rs2.getRoundedDouble("Debit"), 2)+"</a></td>"

								+ (utdMode==0?"<td class=\""+class_+"\">"+AppHelper.formatAmount(balance, 2)+"</td>":"")


								+"</tr>");
					}
					// Summary XML and JSON records give Debit and Credit instead of Qty, and they
					// have no RefNo.
					if(rpMode==2){
						AppHelper.appendOutput(htmBuffer,"<Result"+datamode
								+" SN=\""+recordCount+"\" "
								+"Date=\""+rs2.getString("Date")+"\" "
								+"Description=\""+AppHelper.escapeAttribute(rs2.getString("Description"))+"\" "
								+"Type=\""+ rs2.getString("Type")+"\" "
								+"Debit=\""+AppHelper.formatAmount(rs2.getRoundedDouble("Debit"), 2)+"\" "
								+"Credit=\""+AppHelper.formatAmount(rs2.getRoundedDouble("Credit"), 2)+"\" "
								+ (utdMode==0?"Balance=\""+AppHelper.formatAmount(balance, 2)+"\" ":"")
								+"class=\""+class_+"\" "
								+"/>\t");
					}
					if(rpMode==3){
						AppHelper.appendOutput(htmBuffer,(recordCount==1?"":",")+"{"
								+"\"SN\":\""+recordCount+"\" "
								+",\"Date\":\""+rs2.getString("Date")+"\" "
								+",\"Description\":\""+AppHelper.escapeJson(rs2.getString("Description"))+"\" "
								+",\"Type\":\""+ rs2.getString("Type")+"\" "
								+",\"Debit\":\""+AppHelper.formatAmount(rs2.getRoundedDouble("Debit"), 2)+"\" "
								+",\"Credit\":\""+AppHelper.formatAmount(rs2.getRoundedDouble("Credit"), 2)+"\" "
								+ (utdMode==0?",\"Balance\":\""+AppHelper.formatAmount(balance, 2)+"\" ":"")
								+",\"class\":\""+class_+"\" ");
						AppHelper.appendOutput(htmBuffer,"}");
					}
					if(rpMode==8){
						// Unlike the detail CSV, the summary CSV formats Debit, Credit and the
						// balance through formatAmount.
						AppHelper.appendOutput(htmBuffer,rs2.getString("Date")+"," +AppHelper.csvField(rs2.getString("Description"))
								+"," +rs2.getString("Type")
								+"," +AppHelper.formatAmount(rs2.getRoundedDouble("Debit"), 2)
								+"," +AppHelper.formatAmount(rs2.getRoundedDouble("Credit"), 2)
								+ (utdMode==0?","+ AppHelper.formatAmount(balance, 2) :"")
								+"," + class_);
						AppHelper.appendOutput(htmBuffer,"\n");
					}   

			} //while 
				rs2.refreshRows(); 
				break;
			  
			
		}//datamode
			// The footers run after either branch and use the shared totals. The HTML footer lists
			// the opening balance, total in (credit), total out (debit) and the closing balance,
			// showing the two balances only for utdMode 0. Example: brought forward 10, credits 5
			// and debits 20 give a carried-down balance of -5.
			if(rpMode==1){
				AppHelper.appendOutput(htmBuffer,"</tbody></table></div>");
				AppHelper.appendOutput(htmBuffer,"<div class=\"mt10 col-sm-6 \" ></div>"
						+ "    <div class=\"mt10 col-sm-6 left\" >          <table  class=\"table table-condensed table-striped table-hover\">"
						+ (utdMode==0?("<tr><td  class=\"right\"  width=\"200\" >"+(AppHelper.translate(settings,"Balance Brought Forward"))+":</td><td class=\"right bold bold2\" >  "+AppHelper.formatAmount(balanceBroughtForward, 2)+"</td></tr>"):"")
						+ "<tr>"
						+"<td class=\"right\" >"+(AppHelper.translate(settings,"Total In(s)"))+":</td><td class=\"right bold bold2\" > "+AppHelper.formatAmount(totalCredit, 2)+"</td>"
						+ "</tr>"
						+ "<tr>"
						+"<td class=\"right\" >"+(AppHelper.translate(settings,"Total Out(s)"))+":</td><td class=\"right bold bold2\" > "+AppHelper.formatAmount(totalDebit, 2)+"</td>"
						+ "</tr>"
						+ (utdMode==0?("<tr><td class=\"right\" >"+(AppHelper.translate(settings,"Balance Carried Down"))+":</td><td class=\"right bold bold2\" >  "+AppHelper.formatAmount(balance, 2)+"</td></tr>"):"")
						+ "</table></div>"); 		 
			}
			// The XML footer closes data with a Totals element and echoes datamode, StockID and
			// the clamped dates. TotalTransactions counts the brought-forward record as well.
			if(rpMode==2){
				AppHelper.appendOutput(htmBuffer,"<Totals "+"\n"
						+ (utdMode==0?"baalancebroughtforward=\""+AppHelper.formatAmount(balanceBroughtForward, 2)+"\" ":"")
						+"TotalTransactions=\""+(AppHelper.formatNumber((double)recordCount) )+"\" "
						+"TotalDebit=\""+AppHelper.formatAmount(totalDebit, 2)+"\" "
						+"TotalCredit=\""+AppHelper.formatAmount(totalCredit, 2)+"\" "
						+ (utdMode==0?"BalanceC_O=\""+AppHelper.formatAmount(balance, 2)+"\" ":"")
						+"   />" 
						+"<Datamode>"+datamode+"</Datamode>"  
						+"<StockID>"+AppHelper.escapeAttribute(StockID)+"</StockID>"  
						+"<startDate>"+startDate+"</startDate>"  
						+"<stopDate>"+stopDate+"</stopDate>"  
						+"</data>");
			}
			// The JSON footer closes the records array and the outer object. recordcount and
			// TotalTransactions hold the same count, one raw and one passed through formatNumber.
			if(rpMode==3){
				AppHelper.appendOutput(htmBuffer,"],\"recordcount\":\""+recordCount+"\" "
						+ (utdMode==0?",\"baalancebroughtforward\":\""+AppHelper.formatAmount(balanceBroughtForward, 2)+"\" ":"")
						+",\"TotalTransactions\":\""+(AppHelper.formatNumber((double)recordCount) )+"\" "
						+",\"TotalDebit\":\""+AppHelper.formatAmount(totalDebit, 2)+"\" "
						+",\"TotalCredit\":\""+AppHelper.formatAmount(totalCredit, 2)+"\" "
						+ (utdMode==0?",\"BalanceC_O\":\""+AppHelper.formatAmount(balance, 2)+"\" ":"")
						+",\"Datamode\":\""+datamode+"\" "
						+",\"StockID\":\""+AppHelper.escapeJson(StockID)+"\" "
						+",\"startDate\":\""+startDate+"\" "
						+",\"stopDate\":\""+stopDate+"\" "
						+"}");
			}
			// The CSV trailer of totals is appended only when settings.headlessMode is false;
			// otherwise the CSV ends after the last record.
			if(rpMode==8&&!settings.headlessMode){
				AppHelper.appendOutput(htmBuffer,"\nRecordCount:,"+recordCount+"\n" 
						+ (utdMode==0?"baalancebroughtforward:,\""+AppHelper.formatAmount(balanceBroughtForward, 2)+"\"\n":"")
						+"TotalTransactions:,\""+(AppHelper.formatNumber((double)recordCount) )+"\"\n"
						+"TotalDebit:,\""+AppHelper.formatAmount(totalDebit, 2)+"\"\n"
						+"TotalCredit:,\""+AppHelper.formatAmount(totalCredit, 2)+"\"\n"
						+ (utdMode==0?"BalanceC_O:,\""+AppHelper.formatAmount(balance, 2)+"\"\n":"")
						+"Datamode:,\""+datamode+"\"\n" 
						+"StockID:,\""+StockID+"\"\n"   
						+"startDate:,\""+startDate+"\"\n"   
						+"stopDate:,\""+stopDate+"\"\n"   
						+"");
			}
			break;
		// Modes 4 and 5 append nothing, so writeOutput receives an empty buffer together with that
		// rpMode.
		case 4:
		case 5: 
			break;
		default:
			   // Without an export mode the page shows the stock item named by the ID parameter,
			   // not StockID, narrowed by the location filter value that AppHelper returns.
			   final String Location = AppHelper.locationFilterValue(request, settings, db, "102");
				final String SID = AppHelper.getParamString(request, "ID");
				
				// Sums Qty over productsitems rows joined to their invoice where Supplied is 0 for
				// this stock, optionally within one location. An aggregate with no GROUP BY
				// returns one row, and ifnull turns an empty sum into 0. The single next() call
				// therefore always lands on a row, and the total is 0 when nothing matches.
				String qPending = "SELECT ifnull(sum(`Qty`),0) as `TotalPending`"
						+ " FROM `productsitems`,`invoice`"
						+ " where  `productsitems`.`InvoiceID`=`invoice`.`ID`"
						+ " and `Supplied`=0" 
						+ " and `StockID` = '"+escapeSql(SID)+"' " ;
						if(AppHelper.isNotBlank(Location)){
							qPending+=" and   `LocationID` = '"+escapeSql(Location)+"' ";
						}
						final ResultSetWrapper rsStockPending = db.query(qPending);
						rsStockPending.next();
						final double TotalPending = rsStockPending.getRoundedDouble("TotalPending");
				
				// filterMap feeds SqlQueries.stockQuery, which supplies everything after SELECT. A
				// key is added only when its value is not blank, and the stock id is escaped with
				// escapeSql before it goes in.
				Map filterMap = new HashMap(); 
				if(AppHelper.isNotBlank(SID)){
					filterMap.put("StockID", escapeSql(SID));
				}
	
				if(AppHelper.isNotBlank(Location)){
					filterMap.put("LocationID", Location);
				}
				final String valueSql="SELECT " + SqlQueries.stockQuery(filterMap);
				 

				final ResultSetWrapper rsStock = db.query(valueSql);
				// Only the first row of the stock query is read, and every field shown below comes
				// from it.
				rsStock.next();
				// showCost limits the unit cost and stock value rows to users with access right
				// 243; the selling price is shown either way.
				int showCost=0;
				if (settings.isAccessAllowed(243)){
					showCost=1;
				}
			// Two tables are written. The first, marked showonprint, is a short one with id,
			// warehouse and product. The second, marked hideonprint, is the detail table, and it
			// is left open so the optional rows below can be appended before it closes. Every
			// price is multiplied by ToGCRate before formatting.
			AppHelper.appendOutput(htmBuffer,
					 "<table class=\"showonprint\"><tbody><tr><td>"+AppHelper.translate(settings,"Stock-ID")+": </td> <td>"+ rsStock.getString("ID") +"</td>"
				   + "<td>"+settings.getWareHouseLabel()+":</td> <td>"+rsStock.getString("WareHouse")+"</td>"
				   + " </tr>     \n<tr><td>"+AppHelper.translate(settings,"Description")+": </td> <td colspan='3'>"+rsStock.getString("Product")+"</td> </tr>     \n</tbody>"
		+"</table>"
+"<table class=\"table table-condensed table-striped hideonprint\">"
				     +"<tbody>"
				 +"<tr><td>"+AppHelper.translate(settings,"Stock-ID")+": </td> <td><span >   "+ rsStock.getString("ID") +"</span> </td> </tr>     \n"
		   + "<tr><td>"+settings.getProductLabel()+":</td> <td><span >   "+rsStock.getString("Product")+"</span> </td> </tr>     \n"
		   +"<tr><td>"+AppHelper.translate(settings,"Unit Of Measure")+": </td> <td><span >   "+rsStock.getString("Measure")+"</span> </td> </tr>     \n"
		   +"<tr><td>"+settings.getProductLabel()+"-ID:</td> <td><span >   "+rsStock.getString("PID")+"</span> </td> </tr>     \n"
		   +"<tr><td>"+AppHelper.translate(settings,"Status")+": </td> <td><span >   "+(rsStock.getByte("Status")==1?"Enabled":"Disabled")+"</span> </td> </tr>     \n"
		   + "<tr><td>"+AppHelper.translate(settings,"ReOrder Level")+": </td> <td><span >   "+rsStock.getString("ReOderLevel")+"</span> </td> </tr>     \n"
		   + "<tr><td>"+settings.getSupplierLabel()+":</td> <td><span >   "+ rsStock.getString("SupplierID")+" : " + rsStock.getString("Supplier")+"</span> </td> </tr>     \n"
		   +"<tr><td>"+AppHelper.translate(settings,"Current Units In Stock")+": </td> <td><span >   "+AppHelper.formatAmount(rsStock.getRoundedDouble("UnitsInStock"), 2)+"</span> </td> </tr>     \n"
		   +"<tr><td>"+AppHelper.translate(settings,"Last Sold Date")+": </td> <td><span >   "+rsStock.getString("LastSoldDate")+"</span> </td> </tr>     \n"
		   +"<tr><td>"+AppHelper.translate(settings,"Last Sold Days")+": </td> <td><span >   "+rsStock.getString("LastSoldDays")+"</span> </td> </tr>     \n"
		   +"<tr><td>"+AppHelper.translate(settings,"Total Sold but NOT-SUPPLIED")+": </td> <td><span >   "+AppHelper.formatAmount(TotalPending, 2)+"</span> </td> </tr>     \n"
		   +"<tr><td>"+settings.getWareHouseLabel()+":</td> <td><span >   "+rsStock.getString("WareHouse")+ "</span> </td> </tr>     \n"
		   + "<tr><td>"+AppHelper.translate(settings,"Last Stock Date")+": </td> <td><span >   "+rsStock.getString("LastStockDate")+"</span> </td> </tr>     \n"
		   +"<tr><td>"+AppHelper.translate(settings,"Last Stock-Intake ID")+": </td> <td><span >   "+rsStock.getString("LastSID")+"</span> </td> </tr>     \n"
				   +(showCost==1?("<tr><td>"+AppHelper.translate(settings,"Unit Cost Price")+": </td> <td><span >  "+settings.getCurrencyHtmlEntity()+" "+AppHelper.formatAmount(rsStock.getRoundedDouble("UnitCostPrice")* rsStock.getRoundedFloat("ToGCRate"), 2)+"</span> </td> </tr>     \n"):"")
		   + "<tr><td>"+AppHelper.translate(settings,"Selling Price")+": </td> <td><span >  "+settings.getCurrencyHtmlEntity()+" "+AppHelper.formatAmount(rsStock.getRoundedDouble("SellingPrice") * rsStock.getRoundedFloat("ToGCRate"), 2)+"</span> </td> </tr>     \n"
			+ "");
			  
		String SellingPricesData="";
		String SDiscount=rsStock.getString("SDiscount");
		// The selling price is converted by ToGCRate first, so the wholesale discounts apply to
		// the same figure shown in the Selling Price row.
		double SellingPrice=rsStock.getRoundedDouble("SellingPrice") * rsStock.getRoundedFloat("ToGCRate");
		// Listed only when AllowWholeSalePriceSwitching is 1 and SDiscount is non-empty. SDiscount
		// is a comma list of label:percent entries, each of which must contain a colon. Entries
		// before AppHelper.lastAllowedIndex are used. Example: SellingPrice 200 and an entry W1:10
		// give 200 - 200*10/100 = 180, rounded to settings.autoPriceDPlaces and written as W1@180
		// followed by a space.
		if(settings.getSettingInt("AllowWholeSalePriceSwitching")==1 &&SDiscount!=null&& !SDiscount.isEmpty() ){
			String [] SDiscountsArray=(SDiscount).split(",");
			int lastAllowedIndex=AppHelper.lastAllowedIndex(SDiscountsArray);
			 for(int i=0;i<lastAllowedIndex;i++){
				 String [] temp=SDiscountsArray[i].split(":");
				 SellingPricesData+=
				 		temp[0]+"@"
				 				+AppHelper.formatNumber(AppHelper.roundDoubleTo(SellingPrice-(SellingPrice*AppHelper.parseDoubleSafe(temp[1])/100),settings.autoPriceDPlaces))
				 		+" ";
			 }
				// The wholesale row goes inside the detail table that is still open.
				AppHelper.appendOutput(htmBuffer,"<tr><td>"+AppHelper.translate(settings,"WholeSelling Prices")+": </td> <td><span >  "+SellingPricesData+"</span> </td> </tr>     \n"); 
		}
		
		// Stock value is UnitCostPrice times UnitsInStock times ToGCRate, shown only when showCost
		// is 1. For example, 2.5 per unit, 40 units and a rate of 1 give 100.
		AppHelper.appendOutput(htmBuffer,
				"" + (showCost==1?("<tr><td>"+AppHelper.translate(settings,"Stock Value")+": </td> <td><span >  "+settings.getCurrencyHtmlEntity()+" "+AppHelper.formatAmount((rsStock.getRoundedDouble("UnitCostPrice")*rsStock.getRoundedDouble("UnitsInStock"))* rsStock.getRoundedFloat("ToGCRate"), 2)+"</span> </td> </tr>     \n") : "")
			);
		// Expiry date and days-to-expire rows appear only when the StockExpires setting is 1.
		if(settings.getSettingInt("StockExpires")==1){
			AppHelper.appendOutput(htmBuffer,"<tr><td>"+AppHelper.translate(settings,"Expiry Date")+": </td> <td><span >   "+rsStock.getString("ExpireDate")+"</span> </td> </tr>     \n"
					   +"<tr><td>"+AppHelper.translate(settings,"Days To Expire")+": </td> <td><span >   "+rsStock.getInt("DaysToExpire")+"</span> </td> </tr>     \n");

		}
		// Category, class and an optional thumbnail appear when UseProductsAttributes is 1. The
		// image cell is opened and closed even when ThumbImage is blank, which leaves an empty
		// row.
		if(settings.getSettingInt("UseProductsAttributes")==1){
			AppHelper.appendOutput(htmBuffer,"<tr><td>"+settings.getItemCategoryLabel()+":</td> <td><span >   "+ rsStock.getString("Category")+"</span> </td> </tr>     \n"
				   + "<tr><td>"+settings.getItemClassLabel()+":</td> <td><span >   "+ rsStock.getString("Class")+"</span> </td> </tr>     \n"
				   +"<tr><td colspan=\"2\">");
				if(AppHelper.isNotBlank(rsStock.getString("ThumbImage"))){
					AppHelper.appendOutput(htmBuffer,"<img  class=\"img-squared ThumbImage\" src=\"res/img/items/"+ rsStock.getString("ThumbImage")+"\"  alt=\"\"  /> ");
				}
				AppHelper.appendOutput(htmBuffer,"</td> </tr>     \n");
		}
		 // Closes the detail table opened at the start of the summary, so every optional row above
		 // must be appended before this line.
		 AppHelper.appendOutput(htmBuffer,"</tbody></table>"); 
		 
		   
			// The datatarget div is named from scriptName, and the form's target attribute points
			// at it. The form carries the ID parameter forward under the name StockID, the name
			// the ledger branch reads, and starts datamode at 0.
			AppHelper.appendOutput(htmBuffer,
					 "<hr class='clear'/>"
				     + "       <div id=\""+scriptName+"datatarget\" class=\"datatarget\" ></div>"
				     + "<hr class='clear'/>"
				     	 + "<div class=\"clear mt10 right\" >"
				  + "<form class=\"datasearchform form-horizontal\" method=\"post\" "
				  + " rpMode=\"1\" "
				  + "  target=\"#"+scriptName+"datatarget\">"
			      + "       <input type=\"hidden\" name=\"StockID\" value=\""+AppHelper.escapeAttribute(SID)+"\"/> \n"   
			  + "       <input type=\"hidden\" id=\""+scriptName+"datamode\" name=\"datamode\" value=\"0\"/> \n"   
			  ); 
			 AppHelper.appendDataSearchHeader(htmBuffer, settings);
			  
			// The UTD radio buttons default to 0, labelled Entry Date; the value 1 is labelled
			// Transaction Date.
			AppHelper.writeFormGroup(htmBuffer, settings,AppHelper.translate(settings,"Date") + " "+AppHelper.translate(settings,"parameter") + (" ")+(AppHelper.translate(settings,"to")) + (" ")+(AppHelper.translate(settings,"use")),
					"<input rbig=\"1\" type=\"radio\" name=\"UTD\" value=\"0\" " + " checked " + "   />" 
					+AppHelper.translate(settings,"Entry Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
					+"<input rbig=\"1\" type=\"radio\" name=\"UTD\" value=\"1\" " +   " />"+AppHelper.translate(settings,"Transaction Date") );
			
			 // Each button sets the hidden datamode field before submitting: 0 for the summary
			 // card, 1 for details and 2 for wide details, matching the datamode cases above.
			 AppHelper.appendOutput(htmBuffer," <input type=\"submit\" onclick=\"$$('"+scriptName+"datamode').value=0;\"   class=\"btn btn-primary\" value=\"Get Card/History\" />"
			 +" <input type=\"submit\" onclick=\"$$('"+scriptName+"datamode').value=1;\"  class=\"btn btn-primary\" value=\"Get Details\" />"
			 +" <input type=\"submit\" onclick=\"$$('"+scriptName+"datamode').value=2;\"  class=\"btn btn-primary\" value=\"Get Details Wide\" />"
			 +"</form>"
			 +"</div>"
			+"<hr class='clear'/>"
			 
			 );
			
				break;
			   
			}
				// Runs for every rpMode, so each branch only fills htmBuffer. writeOutput receives
				// the buffer along with the translated page title and rpMode.
				AppHelper.writeOutput(request, response, db, settings,(AppHelper.translate(settings,"Stock Card/History")), htmBuffer,rpMode);   

			}

	// escapes a value for use inside a single-quoted SQL literal
	private static String escapeSql(String value) {
		// Doubles each backslash and each single quote, so the text a'b\c becomes a''b\\c. A null
		// value is returned as null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	// Returns the fixed name StockCard as the servlet description.
	@Override
	public String getServletInfo() {   
		return "StockCard"; 
	}
}
