/*
 * Renders a receipt breakdown page in two phases chosen by the rpMode request parameter: a filter
 * form with a client-side pie-chart hook, and a report of four summary tables. The report phase
 * turns the location, date, date-column and user filters into one parameter map, which is shared
 * by four grouped sum queries built on DefaultReport's receipt query. Each table row links to the
 * detailed receipt view with the matching filter added. Output from either phase goes through
 * AppHelper.writeOutput together with the mode.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

/**
 * The servlet answers on both the bare path and the .jsp path, so older links ending in .jsp still
 * reach this class.
 */
@WebServlet(
	name = "Sales_ReceiptViewBreakdown",
	urlPatterns = {"/Sales_ReceiptViewBreakdown" ,"/Sales_ReceiptViewBreakdown.jsp"}
)
/**
 * Sales payment receipt summary grouped by payment type, location, user, and bank account.
 */
public class SalesReceiptViewBreakdown extends BaseServlet {
	/**
	 * Builds the receipt breakdown view for the requested location, user, and date filters.
	 */
	@Override
	public void renderPage(HttpServletRequest request,HttpServletResponse response, DbConnector db,SessionSettings session){
		// Session and module access are checked before any output is built, so the rest of the
		// method can assume a valid session.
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
		// Modes 1 to 3 share the report branch, modes 4 and 5 produce an empty body, and any value
		// that matches no case falls to the UI form through the default label.
		final int mode=AppHelper.getIntParam( request, "rpMode");//reportMode
		switch(mode){
			case UI: default:{
				// The callback name passed here must match the drawchart function defined in the
				// script appended below.
				AppHelper.searchBox(builder, session, scriptName, new String[]{"callback", "pU.ps."+scriptName+".drawchart"});
				AppHelper.addLocationField(builder, session,true);
				AppHelper.appendEmptyDateRange(builder, session);
				AppHelper.appendCategoryPickerWithValue(builder, session, translate(session,"Date") +" "+translate(session,"parameter")+" "+translate(session,"to")+" "+translate(session,"use"),
						"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"+translate(session,"Value")+" " + translate(session,"Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
						+ "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"+translate(session,"Date")+" "+translate(session,"Written")+ " \n");
				AppHelper.writePopupPicker(builder, session, "userpicker", "UserID",
						( AppHelper.isNotNullString(AppHelper.getParam(request, "UserID")) ?AppHelper.getStringParam(request, "UserID") : "" ),
						translate(session,session.getUserLabel())+"-ID", new String[0]);
				AppHelper.dataSearchBoxWithMode(builder, session, scriptName,UI);

				// The script draws one pie chart per table found in the data target, in a new div
				// after each table. Width is 96% of the enclosing cell, raised to at least 700;
				// height is fixed at 500.
				AppHelper.appendHtml(builder, "                       <script>   pU.ps."+scriptName+".drawchart=function()\n" +
						"\t{"
						+ "var par=$('#"+scriptName+"charttarget');\n"
						+ "var ccc='.mdicell-body';"
						+ "if(pU.isbhtml) ccc='.content';"
						+ "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
						+ " if(w<700) w=700;"
						+ "var h=500;"
						+ " var chartc=0;"
						+ "$('table',$('#"+scriptName+"datatarget')).each(function(){"
						+ "  chartc++;"
						+ "  var tab_=$(this);"
						+ "  var tt='';"
						+ "tab_.parent().append('<div id=\""+scriptName+"chart_'+chartc+'\"></div>');\n"
						+ "drawPieChart(tab_,'"+scriptName+"chart_'+chartc,w,h,tt);"

						+ "});\n"
						+ "\t}"
						+ "</script>    \n");

				break;}
			case report_renderPage:
			case report_file_rendering:
			case report_sendEmail:{
				String s_= AppHelper.startDate(request, session);
				String st=AppHelper.stopDate(request, session);
				String l_=AppHelper.locationFilter(request, session, db);
				String dateObject="DateTime";
				// Only DateTimeWritten replaces the default; any other submitted value leaves
				// DateTime, so the parameter map only ever holds one of these two.
				if(AppHelper.isNotBlank(AppHelper.getParam(request, "DateObject"))){
					String requestedDateObject=AppHelper.getStringParam(request, "DateObject");
					if("DateTimeWritten".equals(requestedDateObject)){
						dateObject=requestedDateObject;
					}
				}
				String uI="";
				if(AppHelper.isNotNullString(AppHelper.getParam(request, "UserID"))){
					uI=AppHelper.getStringParam(request, "UserID");
				}
				//parametersForMySQL
				Map<String, String> reportParams=new HashMap<String, String>();
				// A comma means several ids, which go under LocationIDs; a single id goes under
				// LocationID.
				if(AppHelper.isNotBlank(l_)){
					if(l_.contains(",")){
						reportParams.put("LocationIDs", l_);
					}else{
						reportParams.put("LocationID", l_);
					}
				}
				// When the session has allowed locations, LocationIDs is overwritten with them
				// unless a multi-id choice was made and allInCsv accepts every id in it. Example:
				// l_="4,9" with allowed "4,9,12" is kept if allInCsv accepts it. A single l_="4"
				// sets LocationID=4, and because that creates no LocationIDs key, LocationIDs is
				// also set to the allowed list.
				if(AppHelper.isNotBlank(session.allowedLocations) && !(reportParams.containsKey("LocationIDs") && AppHelper.allInCsv(l_, session.allowedLocations))){
					reportParams.put("LocationIDs", session.allowedLocations);
				}
				if(AppHelper.isNotBlank(s_)){
					reportParams.put("startDate", s_);
				}
				if(AppHelper.isNotBlank(st)){
					reportParams.put("stopDate", st);
				}
				// dateObject is never blank at this point, so DateObject is always put into the
				// map.
				if(AppHelper.isNotBlank(dateObject)){
					reportParams.put("DateObject", dateObject);
				}
				if(AppHelper.isNotBlank(uI)){
					reportParams.put("UserID", uI);
				}
				final int RECEIPT_USER=244;
				// Without this permission the UserID filter is forced to the current user,
				// replacing any requested user.
				if(!session.hasPermission(RECEIPT_USER)){
					reportParams.put("UserID", session.getUserId()+"");
				}
				// The dates are reformatted with the session time-zone offset for the drill-down
				// links, while the headings show the unformatted values.
				String linkStart=AppHelper.formatDateWithOffset(session.timeZoneOffset, s_, "");
				String linkStop=AppHelper.formatDateWithOffset(session.timeZoneOffset, st, "");

				String linkedReport="Sales_ReceiptView.jsp?autosubmit=1&startDate="+linkStart+"&stopDate="+linkStop;

				AppHelper.appendHtml(builder, "<h3 >Payment-Receipts between "+s_ + " and "+st + "</h3>");
				{
					//By Payment-Mode
					String sq="SELECT sum(`Amount`*`ToGCRate`) as `data`,IF(`PaymentMode`=3,8,`PaymentMode`+`BankPType`) as `PType` "
							+DefaultReport.buildReceiptTableQuery( false, session.getSettingOrZero("ReceiptRevertionLimit"), false, false, reportParams, session)
							+" group by `PType` ";

					AppHelper.appendHtml(builder,  "<div ><h3 class=\"underline\">Distribution of Payment-Receipts by Payment Types</h3><table class=\" table table-condensed table-striped table-hover\" >"
							+"<thead><tr><th>Payment Type</th><th>Amount</th></tr></thead><tbody>");
					{
						ResultSetWrapper rs=db.query(sq);
						while(rs.next()){
							String pTy="";
							// Codes outside 0 to 8 leave the label empty. Because the second
							// switch handles them the same way, such rows also get an empty link.
							switch(rs.getInt("PType")){
								case 0:{
									pTy="Cash";
									break;
								}
								case 1:{
									pTy="Bank";
									break;
								}
								case 2:{
									pTy="Bank-POS";
									break;
								}
								case 3:{
									pTy="Bank-Transfer";
									break;
								}
								case 4:{
									pTy="Bank-Deposit";
									break;
								}
								case 5:{
									pTy="Bank-Cheque";
									break;
								}
								case 6:{
									pTy="Bank-Others";
									break;
								}
								case 7:{
									pTy="Bank-Payment-Gateway";
									break;
								}
								case 8:{
									pTy="Gift-Voucher";
									break;
								}
								default:{
									break;
								}
							}
							String linkedDetails="";
							// Each code maps back to the PaymentMode and BankPType pair the detail
							// report filters on. Code 3 yields PaymentMode=1 and BankPType=2, the
							// reverse of the sum in the query.
							switch(rs.getInt("PType")){
								case 0:{
									linkedDetails=linkedReport+ "&PaymentMode=0&BankPType=0";
									break;
								}
								case 1:{
									linkedDetails=linkedReport+ "&PaymentMode=1&BankPType=0";
									break;
								}
								case 2:{
									linkedDetails=linkedReport+ "&PaymentMode=1&BankPType=1";
									break;
								}
								case 3:{
									linkedDetails=linkedReport+ "&PaymentMode=1&BankPType=2";
									break;
								}
								case 4:{
									linkedDetails=linkedReport+ "&PaymentMode=1&BankPType=3";
									break;
								}
								case 5:{
									linkedDetails=linkedReport+ "&PaymentMode=1&BankPType=4";
									break;
								}
								case 6:{
									linkedDetails=linkedReport+ "&PaymentMode=1&BankPType=5";
									break;
								}
								case 7:{
									linkedDetails=linkedReport+ "&PaymentMode=1&BankPType=6";
									break;
								}
								case 8:{
									linkedDetails=linkedReport+ "&PaymentMode=3&BankPType=0";
									break;
								}
								default:{
									break;
								}
							}
							AppHelper.appendHtml(builder, "<tr><td>"+pTy+"</td>"
									+ "<td><a href='"+linkedDetails+"' title='View Details'>"+AppHelper.formatCurrency(rs.getString("data"), session.getCurrencyHtmlEntity())+"</a></td></tr>");
						}
						rs.refreshRows();
					}
					AppHelper.appendHtml(builder,  "</tbody>    </table></div>");
				}
				{
					//By Location
					String sq="SELECT sum(`Amount`*`ToGCRate`) as `data`,`receipts`.`LocationID` "
							+DefaultReport.buildReceiptTableQuery( false, session.getSettingOrZero("ReceiptRevertionLimit"), false, false, reportParams, session)
							+" group by `LocationID` ";

					AppHelper.appendHtml(builder,  "<div ><h3 class=\"underline\">Distribution of Payment-Receipts by " + session.getOfficeLocationLabel() + "</h3>"
							+"<table class=\" table table-condensed table-striped table-hover\" >"
							+"<thead>"
							+"<tr><th>"+ session.getOfficeLocationLabel() + "</th><th>Amount</th></tr>"
							+"</thead>"
							+"<tbody>");
					{
						ResultSetWrapper rs=db.query(sq);
						while(rs.next()){
							String linkedDetails=linkedReport+ "&LocationID="+rs.getInt("LocationID");
							AppHelper.appendHtml(builder, "<tr>"
									+ "<td>"+session.getLocationName(rs.getInt("LocationID"))+"</td>"
									+ "<td><a href='"+linkedDetails+"' title='View Details'>"+AppHelper.formatCurrency(rs.getString("data"), session.getCurrencyHtmlEntity())+"</a></td></tr>");
						}
						rs.refreshRows();
					}
					AppHelper.appendHtml(builder,  "</tbody>"
							+"    </table></div>");
				}
				{
					//By User
					String sq="SELECT sum(`Amount`*`ToGCRate`) as `data`,`receipts`.`UserID` "
							+DefaultReport.buildReceiptTableQuery( false, session.getSettingOrZero("ReceiptRevertionLimit"), false, false, reportParams, session)
							+" group by `UserID` ";

					AppHelper.appendHtml(builder,  "<div ><h3 class=\"underline\">Distribution of Payment-Receipts by "+session.getUserLabel() + "-Registration</h3>"
							+"<table class=\" table table-condensed table-striped table-hover\" >"
							+"<thead>"
							+"<tr><th>"+session.getUserLabel()+"</th><th>Amount</th></tr>"
							+"</thead>"
							+"<tbody>");
					{
						ResultSetWrapper rs=db.query(sq);
						while(rs.next()){
							String linkedDetails=linkedReport+ "&UserID="+rs.getInt("UserID");
							AppHelper.appendHtml(builder, "<tr>"
									+ "<td>"+session.getUserFullName(rs.getInt("UserID"))+"</td>"
									+ "<td><a href='"+linkedDetails+"' title='View Details'>"+AppHelper.formatCurrency(rs.getString("data"), session.getCurrencyHtmlEntity())+"</a></td></tr>");
						}
						rs.refreshRows();
					}
					AppHelper.appendHtml(builder,  "</tbody>"
							+"    </table></div>");
				}
				{
					//By Bank-Account
					String sq="SELECT sum(`Amount`*`ToGCRate`) as `data`,`BankAccID` "
							+DefaultReport.buildReceiptTableQuery( false, session.getSettingOrZero("ReceiptRevertionLimit"), false, false, reportParams, session)
							+" and `BankAccID`>0"
							+" group by `BankAccID` ";

					AppHelper.appendHtml(builder,  "<div ><h3 class=\"underline\">Distribution of Payment-Receipts by Bank-Accounts</h3>"
							+"<table class=\" table table-condensed table-striped table-hover\" >"
							+"<thead>"
							+"<tr><th>Bank Account</th><th>Amount</th></tr>"
							+"</thead>"
							+"<tbody>");
					{
						ResultSetWrapper rs=db.query(sq);
						while(rs.next()){
							String ba="";
							{
								// Bank details are looked up once per grouped row, and the label
								// joins bank name, account name and number with " - ".
								ResultSetWrapper bankRs=db.query("SELECT concat(`BankName`,' - ',`AccName`,' - ',`AccNumber`) as `BankInfo`"
										+" FROM `bankacc` where `ID`="+rs.getInt("BankAccID"));
								bankRs.next();
								ba=bankRs.getString("BankInfo");
								bankRs.refreshRows();
							}
							String linkedDetails=linkedReport+ "&BankAccID="+rs.getInt("BankAccID");
							AppHelper.appendHtml(builder, "<tr>"
									+ "<td>"+ba+"</td>"
									+ "<td><a href='"+linkedDetails+"' title='View Details'>"+AppHelper.formatCurrency(rs.getString("data"), session.getCurrencyHtmlEntity())+"</a></td></tr>");
						}
						rs.refreshRows();
					}
					AppHelper.appendHtml(builder,  "</tbody>"
							+"    </table></div>");
				}
				break;}
			case report_uieditablerecord:
			case report_uieditablefields:{
				break;}
		}
		// writeOutput runs for every mode and receives the mode value. With modes 4 and 5 the
		// builder is still empty at this point.
		AppHelper.writeOutput( request, response,  db,session,
				translate(session,"View") + " "+translate(session,"Receipts") +  " Breakdown ", builder, mode);
	}
	// Every label shown on the page goes through this helper, which delegates to
	// AppHelper.translate with the current session.
	private static String translate(SessionSettings session, String str) {
		return AppHelper.translate(session, str);
	}
	@Override
	public String getServletInfo() {
		return "Sales_ReceiptViewBreakdown";
	}
}
