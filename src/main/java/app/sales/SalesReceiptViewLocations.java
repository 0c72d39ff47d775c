/*
 * Renders a receipts report that spreads each receipt's converted amount across one column per
 * office location. Depending on the rpMode request parameter, it either draws the filter form or
 * runs the report. In the report path, request and session filters become a parameter map for
 * DefaultReport.buildReceiptQuery, and a separate location query supplies the column set. Receipts
 * are read in date order: rows sharing the same date-column string form a block, whose
 * per-location subtotals print when the date changes. Running per-location totals feed the footer,
 * and the finished HTML goes to AppHelper.writeOutput with the mode.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.DoubleCounter;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import app.web2.DefaultReport;

@WebServlet(
	name = "Sales_ReceiptViewLocations",
	urlPatterns = {"/Sales_ReceiptViewLocations" ,"/Sales_ReceiptViewLocations.jsp"}
)
public class SalesReceiptViewLocations extends BaseServlet {
	@Override
	public void renderPage(HttpServletRequest request,HttpServletResponse response, DbConnector db,SessionSettings session){
		// The session check and module access check come before any parameter is read or any query
		// runs.
		AppHelper.checkSession(request, response, session, db);
		AppHelper.checkModuleAccess(request, session, db, "17",true);
		final String scriptName=AppHelper.getScriptName(request);
		String mainContent="";
		StringBuilder builder = new StringBuilder();
		//modes
		final int UI=0;
		final int report_renderPage=1;
		final int report_file_rendering=2;
		final int report_sendEmail=3;
		final int report_uieditablerecord=4;
		final int report_uieditablefields=5;
		// A missing or unknown rpMode falls into the default branch, which shows the filter form.
		final int mode=AppHelper.getIntParam( request, "rpMode");//reportMode
		switch(mode){
			case report_renderPage:
			case report_file_rendering:
			case report_sendEmail:{
				String startDate= AppHelper.startDate(request, session);
				String st=AppHelper.stopDate(request, session);
				String locationFilter=AppHelper.locationFilter(request, session, db);
				String dateObject="DateTime";
				// Only the exact value DateTimeWritten is accepted; anything else keeps DateTime,
				// because dateObject is later used as a column name in the ORDER BY and in every
				// rs.getString(dateObject) read.
				if(AppHelper.isNotBlank(AppHelper.getParam(request, "DateObject"))){
					String requestedDateObject=AppHelper.getStringParam(request, "DateObject");
					if("DateTimeWritten".equals(requestedDateObject)){
						dateObject=requestedDateObject;
					}
				}
				// When set, each receipt gets its own row plus four extra leading columns, and the
				// block rows become italic subtotal rows.
				boolean showEachTransaction=(AppHelper.getIntParam(request, "showeachtransaction")==1);

				//parametersForMySQL
				Map<String, String> reportParams=new HashMap<String, String>();
				// A comma in the filter marks a list, so it goes under LocationIDs; a single ID
				// goes under LocationID.
				if(AppHelper.isNotBlank(locationFilter)){
					if(locationFilter.contains(",")){
						reportParams.put("LocationIDs", locationFilter);
					}else{
						reportParams.put("LocationID", locationFilter);
					}
				}
				// The session's allowed locations replace the filter list unless the filter is
				// already a list lying wholly inside them. For example, filter "3,5" with allowed
				// "3,5,7" stays "3,5", while filter "3,9" becomes "3,5,7". A single-ID filter
				// keeps LocationID and still gets LocationIDs set to the allowed list.
				if(AppHelper.isNotBlank(session.allowedLocations) && !(reportParams.containsKey("LocationIDs") && AppHelper.allInCsv(locationFilter, session.allowedLocations))){
					reportParams.put("LocationIDs", session.allowedLocations);
				}
				if(AppHelper.isNotBlank(startDate)){
					reportParams.put("startDate", startDate);
				}
				if(AppHelper.isNotBlank(st)){
					reportParams.put("stopDate", st);
				}
				if(AppHelper.isNotBlank(dateObject)){
					reportParams.put("DateObject", dateObject);
				}
				final int RECEIPT_USER=244;
				// Users without permission 244 only see receipts tied to their own user ID.
				if(!session.hasPermission(RECEIPT_USER)){
					reportParams.put("UserID", session.getUserId()+"");
				}
				{
					//show all sending locations
					String sql=" select `ID`, `Name`  from `off_locations` where `ID`>0 ";
					if(AppHelper.isNotBlank(locationFilter)){
						if(locationFilter.contains(",")){
							sql+=" and `ID` in ("+locationFilter+")";
						}else{
							sql+=" and `ID` ="+locationFilter+"";
						}
					}
					if(AppHelper.isNotBlank(session.allowedLocations)){
						sql+=" and `ID` in ("+session.allowedLocations+")";
					}
					ResultSetWrapper tempRS=db.query(sql);


					// Ascending order on the chosen date column is what lets a simple change in
					// the date value mark the end of a block.
					sql="SELECT "
							+DefaultReport.buildReceiptQuery( session.getSettingOrZero("ReceiptRevertionLimit"), false, false, reportParams, session)
							+"order by `"+dateObject+"` asc";
					ResultSetWrapper rs=db.query(sql);
					//Receipts by location
					AppHelper.appendHtml(builder, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 noadvtablesorter table table-condensed table-striped table-hover\" >"
							+"<thead>"
							+"<tr><th class=\"aggdate\" st=\"4\">"+AppHelper.translate(session, "Date")+"</th>"

							+"<th st=\"0\">Day</th>"
							+(showEachTransaction?"<th st=\"0\">"+AppHelper.translate(session, "Purpose")+"</th>  " //purpose
							+"<th st=\"0\">"+AppHelper.translate(session, "Payment Mode")+"</th>" //paymentMode
							+"<th st=\"0\">"+AppHelper.translate(session, session.getCustomerLabel())+"</th>" //customerID
							+"<th st=\"0\" >"+AppHelper.translate(session, session.getOfficeLocationLabel())+"</th>"://locationID
							""
											));
					//-----create dynamic locations
					while(tempRS.next()){
						AppHelper.appendHtml(builder, "<th st=\"0\" >" +tempRS.getString("Name")+"</th>");
					}
					AppHelper.appendHtml(builder, "<th st=\"0\">"+AppHelper.translate(session, "Total")+"</th>  "
							+"</tr>"
							+"</thead>"
							+"<tbody>");
					String sDate="";
					double totalC=0.0;
					// Three parallel arrays share slot positions with the tempRS row order: the
					// location ID, its current-block subtotal, and its running total over all
					// rows.
					int len=tempRS.getRowCount();
					int locationIds[]=new int[len];
					DoubleCounter blockTotals[]=new DoubleCounter[len];//tempArray to store total per block
					DoubleCounter runningTotals[]=new DoubleCounter[len];//permanentArray to store running total per location
					//temp location indices
					tempRS.beforeFirst();
					int idx=-1;
					while(tempRS.next()){
						idx++;
						locationIds[idx]=tempRS.getInt("ID");
						blockTotals[idx]=new DoubleCounter();
						runningTotals[idx]=new DoubleCounter();
					}

					while(rs.next()){
						// A subtotal row is written only once a previous date exists and the
						// current row's date differs from it. The first row therefore never closes
						// an empty block.
						if(!sDate.isEmpty()){
							if(!sDate.equals(rs.getString(dateObject))){
								AppHelper.appendHtml(builder, "<tr class=\""+(showEachTransaction?"bold1 ital":"")+"\">"
										+"<td>"+(showEachTransaction?"":AppHelper.formatDisplayDate( session.getDateFormat(),sDate))+"</td>"
										+"<td>"+(showEachTransaction?"":DatePeriodList.dayName(sDate, db))+"</td>"
										+(showEachTransaction?"<td>Total</td><td></td><td></td><td></td>":"")); //purpose,paymentMode,customer,location
								// Each location cell shows the block subtotal found by looking up
								// the location ID in locationIds.
								tempRS.beforeFirst();
								while(tempRS.next()){
									int pos=AppHelper.indexOfInt(locationIds, tempRS.getInt("ID")); //getArrayPosition
									AppHelper.appendHtml(builder, "<td>" + AppHelper.formatCurrencyValue( blockTotals[pos].getValue(), session.getCurrencyHtmlEntity()) + "</td>");
								}
								AppHelper.appendHtml(builder, "<td>" + AppHelper.formatCurrencyValue( totalC, session.getCurrencyHtmlEntity()) + "</td>"
										+"</tr>");

								if(showEachTransaction){
									// This blank spacer row has six empty cells for Date, Day,
									// Purpose, Payment Mode, customer and location, then one per
									// location and one for Total.
									AppHelper.appendHtml(builder, "<tr><td> </td><td> </td><td> </td><td> </td><td> </td><td> </td>"); //dd+day+purpose+payment+customer+location
									tempRS.beforeFirst();
									while(tempRS.next()){
										AppHelper.appendHtml(builder, "<td></td>");
									}
									AppHelper.appendHtml(builder, "<td></td></tr>");
								}
								// Both the block total and every per-location subtotal are cleared
								// so the next date starts from zero. The running totals are left
								// untouched.
								totalC=0.0;
								tempRS.beforeFirst();
								while(tempRS.next()){
									int pos=AppHelper.indexOfInt(locationIds, tempRS.getInt("ID"));
									blockTotals[pos].setValue(0.0);
								}
							}
						}
						sDate=rs.getString(dateObject);
						String bPType="";
						// The bank type suffix is used only when PaymentMode is 1; codes outside 1
						// to 6 add no suffix.
						switch (rs.getInt("BankPType")){
							case 1:{
								bPType="-POS";
								break;
							}
							case 2:{
								bPType="-Transfer";
								break;
							}
							case 3:{
								bPType="-Deposit";
								break;
							}
							case 4:{
								bPType="-Cheque";
								break;
							}
							case 5:{
								bPType="-Others";
								break;
							}
							case 6:{
								bPType="-Payment-Gateway";
								break;
							}
							default:{
								break;
							}
						}

						if(showEachTransaction){
							AppHelper.appendHtml(builder, "<tr><td>"+AppHelper.formatDateTime( session.timeZoneOffset, session.getDateFormat(), rs.getString(dateObject), rs.getString("DateTime_"))+"</td>"

									+"<td>"+DatePeriodList.dayName(rs.getString(dateObject), db)+"</td>"
									+"<td>"+AppHelper.escapeHtml(rs.getString("Purpose"))+"</td>" //purpose
									+"<td>"+(rs.getInt("PaymentMode")==1?"BANK"+bPType:rs.getInt("PaymentMode")==3?"GIFT-VOUCHER":"CASH") + "</td>" //paymentMode
									+"<td>"+rs.getString("CustomerID")+" : "+AppHelper.escapeHtml(rs.getString("CustomerNameMerged")) + "</td>"
									+"<td>"+rs.getString("LocationID")+" : "+rs.getString("OfficeLocation") +"</td>");
						}
						tempRS.beforeFirst();
						///display the amount per location
						while(tempRS.next()){
							// In transaction mode, the amount appears only under the column whose
							// ID equals the receipt's LocationID; other location cells stay empty.
							if(showEachTransaction){
								AppHelper.appendHtml(builder, "<td>"
										+(( tempRS.getInt("ID")==rs.getInt("LocationID"))? AppHelper.formatCurrencyValue( rs.getDoubleValue("Amount")*rs.getNumericValue("ToGCRate"), session.getCurrencyHtmlEntity()):"")
										+ "</td>");
							}
							if(tempRS.getInt("ID")==rs.getInt("LocationID")){
								int pos=AppHelper.indexOfInt(locationIds, tempRS.getInt("ID")); //getArrayPosition
								// The amount is multiplied by ToGCRate before it is added.
								// Example: receipts at location 3 for 10 and location 5 for 20 on
								// one date, then location 3 for 5 on the next date. When the third
								// row arrives, the subtotal row shows 10, 20 and total 30, then
								// everything is reset.
								blockTotals[pos].add(rs.getDoubleValue("Amount")*rs.getNumericValue("ToGCRate"));//block total
								runningTotals[pos].add(rs.getDoubleValue("Amount")*rs.getNumericValue("ToGCRate"));//running total

							}
						}
						if(showEachTransaction){
							AppHelper.appendHtml(builder, "<td></td></tr>"); //  totalPerSingleTransaction
						}
						totalC=totalC+ rs.getDoubleValue("Amount")*rs.getNumericValue("ToGCRate");
					}


					// The loop only closes a block when the date changes, so the last block is
					// written here. In the example, this row shows 5, 0 and 5.
					AppHelper.appendHtml(builder, "<tr class=\""+(showEachTransaction?"bold1 ital":"")+"\">"
							+"<td>"+(showEachTransaction?"":AppHelper.formatDisplayDate( session.getDateFormat(),sDate))+ "</td>"
							+"<td>"+(showEachTransaction?"":DatePeriodList.dayName(sDate, db))+ "</td>"
							+(showEachTransaction?"<td>Total</td><td></td><td></td><td></td>":"")); //purpose,paymentMode,customer,location
					tempRS.beforeFirst();
					while(tempRS.next()){
						int pos=AppHelper.indexOfInt(locationIds, tempRS.getInt("ID"));
						AppHelper.appendHtml(builder, "<td>" + AppHelper.formatCurrencyValue(  blockTotals[pos].getValue(), session.getCurrencyHtmlEntity()) + "</td>");
					}

					AppHelper.appendHtml(builder, "<td>" + AppHelper.formatCurrencyValue(   totalC, session.getCurrencyHtmlEntity()) + "</td>"
							+"</tr>");

					rs.refreshRows();
					///show accumulated values for all locations
					AppHelper.appendHtml(builder, "</tbody><tfoot>"
							+"<tr class=\"total\"><td>TOTALS</td><td></td>"+(showEachTransaction?"<td></td><td></td><td></td><td></td>":""));
					tempRS.beforeFirst();
					// The grand total is the sum of the per-location running totals. In the
					// example, the footer shows 15, 20 and 35.
					double sum=0.0;///TO add totals
					while(tempRS.next()){
						int pos=AppHelper.indexOfInt( locationIds, tempRS.getInt("ID"));
						AppHelper.appendHtml(builder, "<td>" + AppHelper.formatCurrencyValue(runningTotals[pos].getValue(), session.getCurrencyHtmlEntity()) + "</td>");
						sum=sum+runningTotals[pos].getValue();
					}

					AppHelper.appendHtml(builder, "<td>" + AppHelper.formatCurrencyValue(sum, session.getCurrencyHtmlEntity()) + "</td>"
							+"</tr>"
							+"</tfoot>"
							+"</table>"
							+"</div>");


					tempRS.refreshRows();
				}

				break;
			}
			case UI: default:{
				// Builds the filter form: location field, date range, a radio choice between value
				// date and written date, and the transaction toggle. It posts back to this servlet
				// under the UI mode.
				AppHelper.searchBox(builder, session, scriptName, new String[0]);
				AppHelper.addLocationField(builder, session,true);
				AppHelper.appendEmptyDateRange(builder, session);
				AppHelper.appendCategoryPickerWithValue(builder, session, AppHelper.translate(session,"Date") +" "+AppHelper.translate(session,"parameter")+" "+AppHelper.translate(session,"to")+" "+AppHelper.translate(session,"use"),
						"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"+AppHelper.translate(session,"Value")+" " + AppHelper.translate(session,"Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
						+ "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"+AppHelper.translate(session,"Date")+" "+AppHelper.translate(session,"Written")+ " \n");
				AppHelper.appendToggleCheckbox(builder, session, "showeachtransaction","1", "0", false, "Show transaction entries", null, new String[0]);
				AppHelper.dataSearchBoxWithMode(builder, session, scriptName,UI);

				break;
			}
			case report_uieditablerecord:
			// These modes add nothing to the builder, so writeOutput receives empty content.
			case report_uieditablefields:{
				break;}
		}
		// All branches end here, and the mode is passed on so writeOutput can treat file and email
		// rendering differently from a page.
		AppHelper.writeOutput( request, response,  db,session,
				AppHelper.translate(session,"View") +" "+AppHelper.translate(session,"Receipts") + " By " +session.getOfficeLocationLabel(), builder, mode);
	}
	@Override
	public String getServletInfo() {
		return "Sales_ReceiptViewLocations";
	}
}
