/*
 * Builds an invoice payment summary report for a date range, an optional location and a chosen
 * invoice date column. For rpMode 1 to 3 it runs one query that sums invoice totals per currency.
 * The same query sums receipts per currency in total and split by payment mode, counting only
 * receipts linked to an invoice that passes the same filters. It renders one table row per
 * currency, with the invoice total linking to an invoice view. Modes 4 and 5 add nothing, and any
 * other mode builds the search form and the chart script that reads the rendered table. Every
 * branch ends in writeOutput with the buffered HTML.
 */
package app.reports;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DatePeriodList;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_InvoicePaymentSummary", urlPatterns = {"/Fin_InvoicePaymentSummary","/Fin_InvoicePaymentSummary.jsp"})

public class InvoicePaymentSummaryServlet extends app.web2.BaseServlet
{

	 @Override
	public void renderPage(HttpServletRequest request,HttpServletResponse response,DbConnector dbc,SessionSettings settings)
	{	
		String scriptname,sql,whereClause;
		int rMode;
		StringBuilder rpBuffer=new StringBuilder();

		// Session and module access are checked before any report parameter is read.
		AppHelper.checkSession(request, response, settings,dbc);
		AppHelper.checkModuleAccess(request, settings,dbc,"146",true);
		scriptname=AppHelper.getScriptName(request);
		// Missing or unknown rpMode values fall to the default branch, which renders the search
		// form instead of data.
		rMode=AppHelper.intParam(request,"rpMode");
		
		switch(rMode)
		{
				case 1:	case 2: case 3:
				{ 
				String startHour="",startMin="",stopHour="",stopMin="";
				String locationID=AppHelper.locationFilter(request,settings,dbc);
				// If the "l" parameter is present at all, the session's own location replaces
				// whatever locationFilter returned.
				if(AppHelper.isPresent(AppHelper.requestValue(request,"l")) ) locationID=settings.getLocationId()+"";
				
				boolean sd=false;
				// sd only chooses the first column: a visible Date column when set, otherwise a
				// hidden cell per row.
				if(AppHelper.isPresent(AppHelper.requestValue(request,"sd") ) )
				{
					sd=true;  
				}
				String startDate="",stopDate="",fnt="",othcond="",dateText="";
				String qryStartDate,qryStopDate;
				
				// A missing or blank date falls back to defaultDate, so an empty form still yields
				// a one-day range.
				if(AppHelper.isPresent(AppHelper.requestValue(request,"startDate") ) ) startDate=AppHelper.dateParam(request,settings,"startDate"); 
				if(AppHelper.isBlankValue(startDate) ) startDate=AppHelper.defaultDate();
				if(AppHelper.isPresent(AppHelper.requestValue(request,"stopDate") ) ) stopDate=AppHelper.dateParam(request,settings,"stopDate");
				if(AppHelper.isBlankValue(stopDate) ) stopDate=AppHelper.defaultDate(); 
				
				qryStartDate=startDate;
				qryStopDate=stopDate;
				// The qry copies are the ones used in SQL and links; a literal "UTC_DATE()" or
				// empty value becomes defaultDate.
				if(AppHelper.isEmptyOrEquals(qryStartDate,"UTC_DATE()")) qryStartDate=AppHelper.defaultDate(); 
				if(AppHelper.isEmptyOrEquals(qryStopDate,"UTC_DATE()")) qryStopDate=AppHelper.defaultDate(); 
				
				String tt=AppHelper.defaultDate();
				// A stop date after today is pulled back to today, so the range never reaches into
				// the future.
				if(DatePeriodList.isBefore(tt,qryStopDate))  qryStopDate=tt;
				
				String DateObject="DateTime";
				// DateObject is spliced into SQL as a column name, so only DateTime or
				// DateTimeWritten is kept; any other value, for example "Amount", leaves the
				// default DateTime.
				if(AppHelper.hasValue(AppHelper.requestValue(request,"DateObject"))  )
				{
					String dateObjectParam=AppHelper.stringParam(request,"DateObject").replace("`","");
					if("DateTime".equals(dateObjectParam) || "DateTimeWritten".equals(dateObjectParam)) DateObject=dateObjectParam;
				}
				
				// Filters for the invoice branch: the chosen date column between the two dates
				// (inclusive), plus the location when one is set.
				whereClause=" and `"+DateObject+"` BETWEEN '"+qryStartDate+"' and '"+qryStopDate+"'";
				if(AppHelper.hasValue(locationID) ) 
					whereClause+=" and `invoice`.`LocationID`='"+locationID+"'";
				
				String whereClause3="";
				
				// Receipts carry no date filter of their own: a receipt counts only if some
				// invoice pointing to it through ReceiptID or ReceiptID2 falls in the range and
				// location.
				whereClause3="and exists (select 1 from `invoice` where ( `invoice`.`ReceiptID`=`receipts`.`ID` or "
				+" `invoice`.`ReceiptID2`=`receipts`.`ID`) and `invoice`.`"+DateObject+"` BETWEEN '"+qryStartDate+"' and '"+qryStopDate+"'"; 
				
				if(AppHelper.hasValue(locationID) ) 
					whereClause3+=" and `invoice`.`LocationID`='"+locationID+"'";
				// Closes the EXISTS subquery opened above.
				whereClause3+=")";
	
		sql="";
		// Each union branch fills one of the four sums and zeroes the rest, so the outer SUM per
		// currency merges them into one row. Example: invoices 500, receipts 300 (cash 200, bank
		// 100) give 500, 300, 200, 100. Plain UNION drops identical rows, but two branches can
		// only match when both sums are zero, so the totals are unchanged.
		sql+="\t\t\t select `Currency`"
			+"\t\t\t,ifnull(sum( `Data`.`TotalInvoices` ),0) as `TotalInvoices`"
			+"\t\t\t,ifnull(sum(`Data`.`TotalReceipts`),0) as `TotalReceipts`"
		+"\t\t\t,ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`"
		+"\t\t\t,ifnull(sum(`Data`.`TotalPaidToBank`),0) AS `TotalPaidToBank`"
		+" from (                       select                       `Currency`"
		+"\t\t\t,ifnull(sum( `Total` + `Vat` ),0) as `TotalInvoices` "
		+"\t\t\t,0 AS `TotalReceipts`"
		+"\t\t\t,0 AS `TotalCashReceived`"
		+"\t\t\t,0 AS `TotalPaidToBank`"
		+"\t\t\tFROM `invoice`"
		+"\t\t\twhere 1 >0 ";
		sql+=whereClause;
		sql+="";
		sql+="\t\t\tGROUP BY `Currency`"
		    +"\t\t";
		sql+="\t\t\t";
		
			// All linked receipts regardless of payment mode; receipts with modes other than 0 or
			// 1 appear only in TotalReceipts.
			sql+="\t\t\tunion "
			    +" select ";
			sql+="\t\t\t`receipts`.`Currency`";
			sql+="\t\t\t,0 AS `TotalInvoices` ";
			sql+="\t\t\t,ifnull(sum( `Amount` ),0) as `TotalReceipts`";
			sql+="\t\t\t,0 AS `TotalCashReceived`";
			sql+="\t\t\t,0 AS `TotalPaidToBank`";
			sql+="\t\t\tFROM `receipts`";
			sql+="\t\t\twhere 1 >0 ";
			
			sql+=whereClause3;
			sql+="";
			sql+="\t\t\tGROUP BY `receipts`.`Currency`"
			    +"\t\t\t";
			sql+="\t\t\t";
			
			
			sql+="\t\t\tunion "
			    +" select ";
			sql+="\t\t\t`receipts`.`Currency`";
			sql+="\t\t\t,0 AS `TotalInvoices` ";
			sql+="\t\t\t,0 AS `TotalReceipts`";
			sql+="\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalCashReceived`";
			sql+="\t\t\t,0 AS `TotalPaidToBank`";
			sql+="\t\t\tFROM `receipts`";
			// PaymentMode '0' feeds the Cash Received column.
			sql+="\t\t\twhere `PaymentMode`='0' ";
			
			sql+=whereClause3;
			sql+="";
			sql+="\t\t\tGROUP BY `receipts`.`Currency`"
			    +"\t\t\t";
			
			sql+="\t\t\tunion "
			    +" select ";
			sql+="\t\t\t`receipts`.`Currency`";
			sql+="\t\t\t,0 AS `TotalInvoices` ";
			sql+="\t\t\t,0 AS `TotalReceipts`";
			sql+="\t\t\t,0 AS `TotalCashReceived`";
			sql+="\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPaidToBank`";
			sql+="\t\t\tFROM `receipts`";
			// PaymentMode '1' feeds the Paid To Bank column.
			sql+="\t\t\twhere `PaymentMode`='1' ";
			
			sql+=whereClause3;
			sql+="";
			sql+="\t\t\tGROUP BY `receipts`.`Currency`"
			    +"\t\t\t";
			sql+="\t\t\t";
			sql+="\t\t\t) as `Data` GROUP BY `Data`.`Currency`\t  "; 
		 
		ResultSetWrapper rs=dbc.query(sql);
			
		AppHelper.appendHtml(rpBuffer,"<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover \"    ><thead><tr>");
		
		 if(sd) //summary select
		{
			AppHelper.appendHtml(rpBuffer,"<th>"+AppHelper.translate(settings,"Date")+"</th>");
		}else
		{
			// The hidden header keeps the header column count equal to the row cells when sd is
			// off.
			AppHelper.appendHtml(rpBuffer,"<th class='hide' ></th>"); 
		
		}
		
		AppHelper.appendHtml(rpBuffer,""
		+"<th>"+settings.getInvoiceLabel()+"</th>"
		+"<th>"+AppHelper.translate(settings,"Receipts")+"</th>"
		+"<th>"+AppHelper.translate(settings,"Cash Received")+"</th>"
		+"<th>"+AppHelper.translate(settings,"Paid To Bank")+"</th>"
		+"</tr> </thead><tbody>");
 
	
		int rowcount=0;int ale=0;
		while(rs.next())
		{
		
			if(ale==1) ale=0;else ale=1;
			
			rowcount++;
			
			String gTmpTxt=AppHelper.formatDateValue(settings.timeZoneOffset,dateText,"");
			
				AppHelper.appendHtml(rpBuffer,"<tr class=\"trshown\">"); 
				
				
				if(sd)
			{
				AppHelper.appendHtml(rpBuffer,"<td>"+gTmpTxt+"</td>");
			}else
			{
				// With sd off, the hidden first cell carries the currency symbol instead of a
				// date.
				AppHelper.appendHtml(rpBuffer,"<td class='hide' >"+settings.getCurrencyHtmlEntityAt(rs.getInt("Currency"))+"</td>");
			}
			
					// Quotes are stripped before the dates are formatted into the link URL;
					// repeating this on each row changes nothing after the first.
					qryStartDate=qryStartDate.replace("'","");
					qryStopDate=qryStopDate.replace("'","");
					
					String sds=AppHelper.formatDateValue(settings.timeZoneOffset,qryStartDate,"");
					String eds=AppHelper.formatDateValue(settings.timeZoneOffset,qryStopDate,"");
					String currencyname=settings.getCurrencyHtmlEntityAt(rs.getInt("Currency"));
					// The link repeats currency, dates, location and date column, so the invoice
					// view opens on the same slice that produced this total.
					String currencyepars="&Currency="+rs.getInt("Currency");
					
					AppHelper.appendHtml(rpBuffer,"<td><a "
					+"href='Sales_InvoiceView.jsp?autosubmit=1"+currencyepars
					+"&startDate="+sds
					+"&stopDate="+eds
					+"&LocationID="+locationID
					+"&DateObject="+DateObject+"'"
					+" title='View Details'>"
					+""+AppHelper.formatAmountCurrency(rs.getRoundedDouble("TotalInvoices"),currencyname)+""
					+"</a></td>"
					+"<td>"+AppHelper.formatAmountCurrency(rs.getRoundedDouble("TotalReceipts"),currencyname)+"</td>"
					+"<td>"+AppHelper.formatAmountCurrency(rs.getRoundedDouble("TotalCashReceived"),currencyname)+"</td>"
					+"<td>"+AppHelper.formatAmountCurrency(rs.getRoundedDouble("TotalPaidToBank"),currencyname)+"</td>"
					+"</tr>");
			
		}
			
			AppHelper.appendHtml(rpBuffer,"</tbody></table></div>");
			rs.refreshRows();
				
				break;
				}
				// Modes 4 and 5 leave the buffer empty and go straight to writeOutput.
				case 4: case 5:
				break;
			
	  default:
	  {
		// The callback names loadperiodicchat, which is defined by the script appended at the end
		// of this branch.
		AppHelper.searchBox(rpBuffer,settings,
			scriptname, new String[]{"callback","pU.ps."+scriptname+"."+"loadperiodicchat"});
		 
		//allow location select by user 
		AppHelper.addEmptyLocationSelect(rpBuffer,settings);	
				
					//put date parameters
					AppHelper.appendEmptyDateRange(rpBuffer,settings);
				 
				// The radio values are exactly the two column names the data branch accepts for
				// DateObject.
				AppHelper.appendFormRow(rpBuffer,settings
				,  ""+AppHelper.translate(settings,"Date")+" "+AppHelper.translate(settings,"parameter")+" "+AppHelper.translate(settings,"to")+" "+AppHelper.translate(settings,"use")+"" 
				, "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"+AppHelper.translate(settings,"Value")+" "+AppHelper.translate(settings,"Date")+""
				+"  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"+AppHelper.translate(settings,"Date")+" "+AppHelper.translate(settings,"Written")+" \n");
				 
					// The chart width is 96% of the chart target's parent, at least 700 pixels,
					// with height 500. The chart is drawn from the first table inside the data
					// target, which is the table the data mode renders.
					AppHelper.appendChartScript(rpBuffer,settings, scriptname);
					//======= add chart js here 
					AppHelper.appendHtml(rpBuffer,""
									+"       <script type=\"text/javascript\">"
									+"      pU.ps."+scriptname+".loadperiodicchat=function()"
									+"\t{\n"
									+" var w=filter($('#"+scriptname+"charttarget').parent().css('width'))"
									+"*0.96;" 
									+" if(w<700) w=700;"
									+"var h=500;" 
									+" var t=$('table',$('#"+scriptname+"datatarget')).eq(0);" 
									+"\t\t\t\tdrawTFSChart("
									+"\t\t\t\tt"
									+"\t\t\t\t,'"+scriptname+"charttarget'"
									+"\t\t\t\t,w"
									+"\t\t\t\t,h"
									+"\t\t\t\t,'"+ settings.getInvoiceLabel()+" Payment Summary'"
									+"\t\t\t\t);\n"
									+"}\n"
									+"\t</script>");
				
				break;
	  		}
				
		}

		// rMode is passed on so writeOutput gets the same mode that chose the branch above.
		AppHelper.writeOutput(request,response,dbc,settings,settings.getInvoiceLabel()+" "+AppHelper.translate(settings,"Payment Summary"),rpBuffer,rMode);
		 
	}
	
	
	@Override
	public String getServletInfo()
	{
		return "Fin_InvoicePaymentSummary";
	}

}
