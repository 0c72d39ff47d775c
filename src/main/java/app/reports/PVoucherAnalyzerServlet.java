/*
 * Builds a payment voucher analyzer that totals approved voucher amounts, or counts vouchers, per
 * time slot of a date range. DatePeriodList splits the range into labelled slots by the chosen
 * grouping. A table is filled with one query per slot, and CompareTo extra columns repeat the
 * slots for each earlier period in turn. The table is trimmed, optionally headed by a
 * percent-difference badge, and appended. Mode 0 and unknown modes instead render the filter form
 * and a line chart script that reads the table, and all modes end in writeOutput.
 */
package app.reports;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Servlet for PVoucherAnalyzer report.
 */
@WebServlet(name = "Fin_PVoucherAnalyzer", urlPatterns = {"/Fin_PVoucherAnalyzer","/Fin_PVoucherAnalyzer.jsp"})

public class PVoucherAnalyzerServlet extends BaseServlet
{
	
	 @Override
	public void renderPage(HttpServletRequest request,HttpServletResponse response,DbConnector dbc,SessionSettings settings)
	{
		String scriptname,sql;
		int rMode;
		StringBuilder rpBuffer=new StringBuilder();

		AppHelper.checkSession(request, response, settings,dbc);
		AppHelper.checkModuleAccess(request, settings,dbc,"545",true); 
		scriptname=AppHelper.getScriptName(request); 
		rMode=AppHelper.intParam(request,"rpMode");	 			
		
		switch(rMode)
		{
				case 1: case 2: case 3:
				{
				String startDate=AppHelper.dateParam(request,settings,"startDate");
				String stopDate=AppHelper.dateParam(request,settings,"stopDate");
				
				// CurrencyOption defaults to 1; currencySelectSql turns it into a fragment placed
				// right after `Amount` inside each SUM.
				int CurrencyOption=1;
				if(AppHelper.isPresent(AppHelper.requestValue(request,"CurrencyOption") ) ) CurrencyOption=AppHelper.getCurrencyOption(request);
				// currencyID only labels the amount headers; it does not filter the query.
				int currencyID=settings.getCurrency();
				
				if(AppHelper.isBlankValue(startDate) ) startDate=AppHelper.defaultDate();
				if(AppHelper.isBlankValue(stopDate) ) stopDate=AppHelper.defaultDate(); 
				
				String tt="";
				tt=AppHelper.defaultDate();
				// A stop date later than today is clamped to today.
				if(DatePeriodList.isBefore(tt,stopDate))  stopDate=tt;
				
				if(AppHelper.isPresent(AppHelper.requestValue(request,"Currency") ) ) currencyID=AppHelper.getAbsIntParam(request,"Currency");
				
				String locationID=AppHelper.locationFilter(request,settings,dbc);
				
				String currencyFilter=AppHelper.currencySelectSql(CurrencyOption );
				
				String CategoryID="";
				String SubCategoryID="";
				String filter="";
				
				if(AppHelper.isPresent(AppHelper.requestValue(request,"CategoryID") ) ) CategoryID=AppHelper.stringParam(request,"CategoryID");
				if(AppHelper.isPresent(AppHelper.requestValue(request,"SubCategoryID") ) ) SubCategoryID=AppHelper.stringParam(request,"SubCategoryID");
				
				// Grouping sets the slot size, DType 0 sums amounts while any other value counts
				// rows, and CompareTo is how many earlier periods get their own column.
				int SortBy=AppHelper.intParam(request,"Grouping");
				int DType=AppHelper.getAbsIntParam(request,"DType");
				int CompareTo=AppHelper.getAbsIntParam(request,"CompareTo");
				
					String tempStart=startDate;
					String tempStop= stopDate;
					
					DatePeriodList periodList=new DatePeriodList(tempStart,tempStop,SortBy,(CompareTo>0),dbc);
					String[] labels=periodList.getLabels();
					String[] startDates=periodList.getStartDates();
					String[] endDates=periodList.getEndDates();
					// The label and bound arrays are read before close, so they remain usable
					// afterwards.
					periodList.close();
					String dates[][]=null;
					
					int labelCount=AppHelper.countItems(labels);
					
					// The table has one row per slot plus a header row and a total row, and one
					// column for labels, one for the selected period and one per compared period.
					// Example: 7 daily slots with CompareTo 1 gives 9 rows by 3 columns.
					String[][] temptable = new String[labelCount+2][2+CompareTo];   
					temptable[0][0]="Date";
					if(CompareTo>0)
					{
						// grouping 7 works on time ranges within a day
						if(SortBy==DatePeriodList.HOURLY) {temptable[0][0]="Times";}
						else {temptable[0][0]="Days"; }
						
					}
					
					temptable[labelCount+1][0]="Total "
					+(DType==0?"Amount ("+settings.getCurrencyHtmlEntityAt(currencyID)+")":"Events");
										
					// Row labels come only from the selected period; compared periods line up with
					// them by slot position.
					for(int tempC=0;tempC<labelCount;tempC++)temptable[tempC+1][0]=labels[tempC];
					// Pass 0 uses the selected range. Each later pass steps back from the range
					// used in the pass before, so P2 is the period before P1.
					for(int tempC=0;tempC<CompareTo+1;tempC++)
					{
						String eventHeader= "P";
						eventHeader+=(tempC>0 ?tempC:"") + " ("+DatePeriodList.formatRange(tempStart,tempStop)+") ";
						
						if(tempC>0) 
						{
							String prevPeriod[]=DatePeriodList.previousPeriod(tempStart,tempStop,dbc);
								tempStart=prevPeriod[0];
								tempStop=prevPeriod[1];
								eventHeader= "P"+tempC+" ("+DatePeriodList.formatRange(tempStart,tempStop)+") ";
								DatePeriodList prevPeriodList=new DatePeriodList(tempStart,tempStop,SortBy,(CompareTo>0),dbc);
								labels=prevPeriodList.getLabels();
								startDates=prevPeriodList.getStartDates();
								endDates=prevPeriodList.getEndDates(); 
								prevPeriodList.close();
								dates=null;
						}
						if(CompareTo>0 ) 
						{	
							// When comparing, each column is headed by its period and range;
							// otherwise a single column is headed by the amount currency or
							// Events.
							if(DType==0) temptable[0][tempC+1]=eventHeader;
							else temptable[0][tempC+1]=eventHeader;
						}else
						{ 
							if(DType==0) temptable[0][tempC+1]="Amount ("+settings.getCurrencyHtmlEntityAt(currencyID)+")";
							else  temptable[0][tempC+1]="Events ";
						
						}
						double total=0;
						int itemsFirstC=AppHelper.countItems(labels);
						// A compared period with more slots than the first is cut to labelCount so
						// its values cannot run past the total row; with fewer slots, the
						// remaining cells stay null.
						if(itemsFirstC>labelCount)  itemsFirstC=labelCount;
						int currentVal=0;
						
						for(int r=0;r<itemsFirstC;r++)
						{
							filter="";
							// Hourly slots require the voucher's Date to equal the slot's day and
							// the timestamp built from DateTime and DateTimeRegistered_ to fall
							// within the slot. Other groupings compare Date against inclusive slot
							// bounds.
							if(SortBy==DatePeriodList.HOURLY) filter+=" and `Date` = '"+startDates[r].split(" ")[0]+"'" ;
							if(SortBy==DatePeriodList.HOURLY)
								filter+=" and TIMESTAMP(`DateTime`,`DateTimeRegistered_`)" +
								" BETWEEN '"+startDates[r]+"'"+
								" and '"+endDates[r]+"'";
							else  filter+=" and `Date` BETWEEN '"+startDates[r]+"'"+
								" and '"+endDates[r]+"'"; 
							
							if(AppHelper.hasValue(locationID )) 	filter+=" and   `LocationID` = '"+locationID+"'";
							if(AppHelper.hasValue(SubCategoryID )) filter+=" and `SubCategoryID`='"+sqlText(SubCategoryID)+"'";
							if(AppHelper.hasValue(CategoryID )) filter+=" and `CategoryID`='"+sqlText(CategoryID)+"'";
							
							
							// Only Approved=1 vouchers count; an aggregate without GROUP BY
							// returns exactly one row, so a single next() is enough.
							sql=" select "+(DType==0? " ifnull(sum( `Amount`"+currencyFilter+") ,0) AS `Amount`": " count(*) as `Event` ")+""
							+" FROM `pvoucher` where `Approved`=1  "
							+filter;
							
							ResultSetWrapper rs=dbc.query(sql);
							rs.next();
							
							// The running total adds the rounded value, so the total row matches
							// the sum of the displayed cells.
							if(DType==0) {total+=rs.getRoundedDouble("Amount");temptable[r+1][tempC+1]=AppHelper.formatNumber(rs.getRoundedDouble("Amount") ,2);} else {total+=rs.getRoundedDouble("Event");temptable[r+1][tempC+1]=AppHelper.formatNumber(rs.getRoundedDouble("Event") ,2);}
							rs.refreshRows();
						}
						
						// Each period's total goes in the last row of its column.
						temptable[labelCount+1][tempC+1] =AppHelper.formatNumber(total ,2);
						
					} 
					
					
					temptable=AppHelper.trimTable(temptable);
					
					// The badge compares the total row's selected column with the first compared
					// column. Example: 120 against 100 gives 20.00% in green; any result of zero
					// or below is red. It is skipped when the earlier total is not positive, which
					// also avoids dividing by zero.
					if(CompareTo>0 ) 
					{
							int RowsDone=AppHelper.countItems(temptable);
							double val2 =AppHelper.parseAmount(temptable[RowsDone-1][1]);
							double val1=AppHelper.parseAmount(temptable[RowsDone-1][2]);
						if(val1>0)
						{
							double percDiff1=((val2-val1)/val1)*100;
						
							AppHelper.appendHtml(rpBuffer,
									"<span title='Percent Difference' style='float: right; font-size: 16px;padding: 2px; border: 2px solid "+ (percDiff1>0? "green":"red")+"; color: "+ (percDiff1>0? "green":"red")+"' >"+AppHelper.formatNumber(percDiff1,2 )+"%</span>"
									);
						}
					}
					
					
					AppHelper.appendTable(rpBuffer,temptable,1);
				break; }
				
		case 4: case 5:
				break;
				
		// Mode 0 and any unrecognised mode render the filter form.
		case 0: 
	  default:
	  {
		// The callback names drawchart, which is defined by the script appended below.
		AppHelper.searchBox(rpBuffer,settings,
	 		scriptname, new String[]{"callback","pU.ps."+scriptname+"."+"drawchart"});
		
		AppHelper.appendDefaultDateRange(request,rpBuffer,settings);
		
		AppHelper.addEmptyLocationSelect(rpBuffer,settings);
		
		AppHelper.appendCurrencyBlock(rpBuffer,settings,scriptname);
		
		AppHelper.writeCategoryPicker(rpBuffer,settings,dbc,scriptname,"","","",false);
		
		// Option values 0 and 1 feed DType, where 0 selects amounts.
		AppHelper.appendFormRow(rpBuffer,settings
				,  "" +AppHelper.translate(settings,"Display Type")+""
				, ""
				
				+"<select class=\"form-control\" name=\"DType\">"
					+"<option value=\"0\" >"+AppHelper.translate(settings,"Amount")+"</option>"
					+"<option value=\"1\" >Events</option>"
				+"</select>"
				+"");
		
		AppHelper.appendFormRow(rpBuffer,settings
				,  "" +AppHelper.translate(settings,"Aggregate By")+""
				, "<select class=\"form-control\" name=\"Grouping\" id=\""+scriptname+"Grouping\">" 
				+AppHelper.buildFrequencyOptions(settings,true)
					+"</select>"
				);
		//text indicating which currency is being shown 
		AppHelper.writeCompareToPeriod(rpBuffer,settings);
		AppHelper.appendChartHeader(rpBuffer,settings, scriptname,0);
				
					// The script adds the selected currency's name to the Y title when one is
					// chosen. It sizes the chart from the enclosing .mdicell-body, or .content
					// when pU.isbhtml is set, at 96% and at least 700 pixels wide. The line chart
					// is drawn from the first table in the data target.
					AppHelper.appendHtml(rpBuffer,"                     \n"
					+"     <script> \t\t\t\t   pU.ps."+scriptname+".drawchart=function()\n"
					+"\t{\t\t\t\n"
					+"\t//alert('Draw chart caled');\n"
					+"\t//return;\n"
					+"\tvar titleY='Amount';\n"
					+"\tif($$$('"+scriptname+"CurrencyID')!=\"\") titleY+=' Spent ('+getelementattr($$('"+scriptname+"CurrencyID'),'valuename')+')';\n"
				+"var par=$('#"+scriptname+"charttarget');\n"
				+"var ctable=$('#"+scriptname+"datatarget');\n"
				+"ctable.prepend('                      <h3 class=\"name underline\">"+AppHelper.translate(settings,"Chart Table")+"</h3>  ');\n"
				+"var ccc='.mdicell-body';"
				+"if(pU.isbhtml) ccc='.content';"
				+"var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
				+" if(w<700) w=700;"
				+"var h=500;" 
				+" drawLineChart(\n"
				+"\t\t\t\t$('table',$('#"+scriptname+"datatarget')).eq(0)\n"
				+"\t\t\t\t,par.attr('id')\n"
				+"\t\t\t\t,w\n"
				+"\t\t\t\t,h\n"
				+"\t\t\t\n"
				+"\t\t\t\t,titleY\n"
				+"\t\t\t\t,'Date'\n"
				+"\t\t\t\t,'Payment Voucher Analyzer'\n"
				+"\t\t\t\t\n"
				+"\t\t\t\t);\n"
				+"\t\t}\n"
				+"</script>    \n"
								);
				
				break;
	  		}
				
		}


		AppHelper.writeOutput(request,response,dbc,settings,AppHelper.translate(settings,"Payment Voucher Analyzer"),rpBuffer,rMode);
		 
	}
	
	
	// Backslashes are doubled first, then single quotes; for example a'b\ becomes a''b\\ inside
	// the quoted SQL literal.
	private static String sqlText(String value)
	{
		return value.replace("\\","\\\\").replace("'","''");
	}
	
	// Returns the same name the servlet is registered under.
	@Override
	public String getServletInfo()
	{
		return "Fin_PVoucherAnalyzer";
	}

}
