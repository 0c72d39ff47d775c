/*
 * Builds a VAT analysis report. In modes 1, 2 and 3 it splits the date range, with the end clipped
 * to today, into periods. For each period it queries invoice for summed Vat, summed CTax or a row
 * count, depending on DType. The results fill a string table: row 0 holds headers, the middle rows
 * hold per-period values, and the last row holds totals. When CompareTo is above 0, each extra
 * column repeats this for the next earlier equal-length range, and a percent badge compares two
 * totals. Modes 4 and 5 emit nothing, and any other mode renders the form and a line-chart script.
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

@WebServlet(name = "Fin_VATAnalyzer", urlPatterns = { "/Fin_VATAnalyzer", "/Fin_VATAnalyzer.jsp" })
public class VatAnalyzerServlet extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
			SessionSettings settings) {
		// Session and module access are checked before any parameter is read.
		AppHelper.checkSession(request, response, settings, db);
		AppHelper.checkModuleAccess(request, settings, db, "73", true);
		String strMethod = AppHelper.getScriptName(request);
		StringBuilder 	body = new StringBuilder();
		int rpMode =  AppHelper.getIntParam(request,"rpMode");
		switch(rpMode)
		{
		case 1:
		case 2:
		case 3:
			{
			        String StartDate=AppHelper.startDate(request,settings);
			        String EndDate=AppHelper.stopDate(request,settings);
			        int CurrencyOption=1;
			        if(AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CurrencyOption")))
			        	CurrencyOption=AppHelper.getCurrencyOption(request);
			        AppHelper.getScriptName(request);
			        int currency=settings.getCurrency();
			        // Blank dates become the current date. If isBefore(today, EndDate) holds,
			        // EndDate is moved back to today.
			        if(AppHelper.isBlank(StartDate)) StartDate=AppHelper.currentDate();
			        if(AppHelper.isBlank(EndDate)) EndDate=AppHelper.currentDate();
			        String today=AppHelper.currentDate();
			        if(DatePeriodList.isBefore(today, EndDate)) EndDate=today;
			        
			        // currency only selects the symbol shown in header labels through
			        // getCurrencyHtmlEntityAt. The SQL conversion comes from currstring, which is
			        // built from CurrencyOption.
			        if(AppHelper.isNotNullString(AppHelper.getRequestValue(request,"Currency")))
			            currency=AppHelper.getIntParamValue(request,"Currency");
			        String tmpstr="";
			        // A non-blank locationFilter is later matched against LocationID in every
			        // period query.
			        String locationFilter=AppHelper.locationFilter(request,settings,db);
			                                         
			             
			        String currstring=AppHelper.currencySelectSql(CurrencyOption);
			        
			        // Multi compare to previous equal period
			        int grouping          = AppHelper.getIntParam(request,"Grouping");
			        // Any DType other than 0 or 1 takes the row-count branch of the query.
			        int DisplayAmountTpe  = AppHelper.getIntParamValue(request,"DType");  //0 Vat, 1 CTax, 2 Events
			        // MCompareto is the number of earlier ranges to add. Each one gets its own
			        // column after the label and current columns.
			        int MCompareto        = AppHelper.getIntParamValue(request,"CompareTo");
			        String currentStart   = StartDate;
					String currentEnd     = EndDate;
			        DatePeriodList dpl    = new DatePeriodList(currentStart, currentEnd, grouping, MCompareto > 0, db);
			        String[] labs         = dpl.getLabels();
		     	    String[] dts          = dpl.getStartDates();
		     	    String[] dtc          = dpl.getEndDates();
		     	    dpl.clear(); dpl = null;

		            String filter = "";

			        int sgl=AppHelper.lastAllowedIndex(labs);
			        // DLTotal fixes the row count from the current range, and earlier ranges are
			        // capped to it so their values fit the same rows.
			        int DLTotal=sgl; //No of periods
			        // For example, with sgl 4 and MCompareto 2 the table has 6 rows by 4 columns.
			        // Row 0 holds headers, rows 1 to 4 hold periods and row 5 holds totals.
			        String [][] TempTbl=new String[sgl+2][2+MCompareto];
			        TempTbl[0][0] = "Date";
			        // When comparing, the label column is headed Times for hourly grouping and
			        // Days otherwise, because its labels come only from the current range.
			        if(MCompareto > 0) {
			        	if(grouping == DatePeriodList.HOURLY)
			        		TempTbl[0][0] = "Times";
			        	else
			        		TempTbl[0][0] = "Days";
			        }
                    // The totals row label names the measure and, for amounts, the currency
                    // symbol.
                    TempTbl[DLTotal+1][0] = "Total "+(DisplayAmountTpe == 2 ? "Events" :
                                   (DisplayAmountTpe == 0 ?
                            		  "Vat Amount ":"CTax Amount ")+"("+settings.getCurrencyHtmlEntityAt(currency)+")");
	                for(int i=0; i<sgl; i++) {
                        TempTbl[i+1][0] = labs[i];
	                }
	                
	                 // Pass 0 fills the current range. Each later pass fills one earlier range.
	                 for(int pii=0; pii<MCompareto+1; pii++){
	                	    String Period="P"+(pii>0?pii:"")+" ("+DatePeriodList.formatRange(currentStart, currentEnd)+") ";
	        	            if(pii>0){

								//Use Previous period
	        	            	String[] prev=   DatePeriodList.previousPeriod(currentStart, currentEnd,db);
	        	            	 currentStart=prev[0];currentEnd=prev[1];
	        	            	Period="P"+pii+" ("+DatePeriodList.formatRange(currentStart, currentEnd)+") ";

	        	            	dpl          = new DatePeriodList(currentStart, currentEnd,  grouping, MCompareto > 0, db);
	        			        labs         = dpl.getLabels();
	        		     	    dts          = dpl.getStartDates();
	        		     	    dtc          = dpl.getEndDates();
	        		     	    dpl.clear(); dpl = null;

	        	            }
	        	            // With comparison, each column is headed by its P label and date
	        	            // range. Without it, the single value column is headed by the measure
	        	            // name.
	        	            if(MCompareto > 0) {
    		            		TempTbl[0][pii+1] = Period;
    		            	}
    		            	else{
	        	             if(DisplayAmountTpe==0)
	        	                 TempTbl[0][pii+1] = "Vat Amount ("+settings.getCurrencyHtmlEntityAt(currency)+")";
	        	             else if(DisplayAmountTpe==1)
	        	                 TempTbl[0][pii+1] = "CTax Amount ("+settings.getCurrencyHtmlEntityAt(currency)+")";
	        	              else
	        	                 TempTbl[0][pii+1] = "Events ";
    		            	}
	        	         // VvTotal restarts for each column, so each totals cell covers only that
	        	         // range.
	        	         double VvTotal=0;
			        sgl=AppHelper.lastAllowedIndex(labs);
			        if(sgl > DLTotal)
			        	sgl = DLTotal;
	
			        for(int li=0; li<sgl; li++){
			            // filter is reset from tmpstr on each pass, so conditions do not pile up
			            // across periods.
			            filter=tmpstr;
			            String TimeFilter="";
			            // For hourly grouping, DateTime must equal the date part of the period
			            // start, which is the text before the first space. The combined TIMESTAMP
			            // of DateTime and DateTime_ must also fall inside the period.
			            if(grouping == DatePeriodList.HOURLY){
                            TimeFilter = " and `DateTime` = '" + dts[li].split(" ")[0] + "'";
			            	TimeFilter+= " and TIMESTAMP(`DateTime`,`DateTime_`) BETWEEN '"+dts[li] +"'"+" and '"+dtc[li] +"'";
			            }
			            else
                           TimeFilter=" and `DateTime` BETWEEN '"+dts[li] +"'"+" and '"+dtc[li] +"'";
				   
			            if(AppHelper.isNotBlank(locationFilter))
			            	TimeFilter += " and   `LocationID` = '"+locationFilter+"'";
			            
			            
			            // The same invoice query serves all three modes. Only the selected
			            // expression and its alias, Amount or Event, change.
			            String SQLc=" select "+(DisplayAmountTpe == 0  ? " ifnull(sum( (`Vat`)"+currstring+"),0) AS `Amount` " : DisplayAmountTpe == 1 ? " ifnull(sum( (`CTax`)"+currstring+"),0) AS `Amount` " :" count(*) as `Event` ")+" FROM `invoice` where 1 >0 "+filter+TimeFilter;
			            
			            ResultSetWrapper rs2 = db.query(SQLc);
			            // An aggregate with no GROUP BY returns one row, so next() is called once.
			            rs2.next();
				          // Amounts and event counts are both added to the column total and
				          // written with two decimals.
				          if(DisplayAmountTpe == 0  || DisplayAmountTpe == 1) {
				        		VvTotal+=rs2.getRoundedDouble("Amount");
			                TempTbl[li+1][pii+1] = AppHelper.formatAmount(rs2.getRoundedDouble("Amount"), 2);
				        }
				        else {
				        	VvTotal+=rs2.getRoundedDouble("Event");
			                TempTbl[li+1][pii+1] = AppHelper.formatAmount(rs2.getRoundedDouble("Event"), 2);
				        }
			            
			            rs2.refreshRows();
			            
			        }
				        // The column total goes in the last row, at index DLTotal+1, whatever
				        // number of periods that range produced.
				        TempTbl[DLTotal+1][pii+1] = AppHelper.formatAmount(VvTotal, 2);
	            }
			     // The percent badge and the output table are both built from the trimmed copy.
			     String [][] TempTbl2=	AppHelper.trimTable(TempTbl);   
			     if(MCompareto > 0){
					  // LL is the last row of the trimmed table. Columns 1 and 2 on that row are
					  // the current total and the first earlier total.
					  int LL= AppHelper.arrayLength(TempTbl2)-1;
					  double TT=AppHelper.parseDoubleSafe(TempTbl2[LL][1]);
					  double UU=AppHelper.parseDoubleSafe(TempTbl2[LL][2]);
					  
					  // The UU > 0 guard avoids dividing by zero. For example, TT 150 and UU 120
					  // give (30/120)*100 = 25.00% in green. A result of zero or below is shown in
					  // red.
					  if(UU > 0) {
					  double Total=((TT-UU)/UU)*100;
					  
						    AppHelper.appendHtml(body,"<span title='Percent Difference' style='float: right; font-size: 16px;padding: 2px; border: 2px solid " + (Total > 0 ? "green" : "red") + "; color: " + (Total > 0 ? "green" : "red") + "' >" + AppHelper.formatAmount(Total, 2) + "%</span>");
					  }
				}
		        // The badge is appended before the table, so it sits above the table in the body.
		        AppHelper.buildTableIndexed(body,TempTbl2,1);
		        break;
			}
		// Case 4 falls through to case 5, which only breaks, so these modes write an empty body.
		case 4: 
			 
		case 5:
		{
			
			break;
		}
		default:
		{
	        {
	        		// Registers pU.ps.<strMethod>.drawchart as the callback. The script below
	        		// defines that function.
	        		AppHelper.appendChartCallbacks(body,settings, strMethod, new String[]{"callback","pU.ps."+strMethod+".drawchart"});
	        		// The currency block supplies the CurrencyID element that the chart script
	        		// reads for the Y-axis title.
	        		AppHelper.appendCurrencyBlock(body,settings, strMethod);
	        		AppHelper.appendEmptyDateRange(body,settings);
	        		AppHelper.appendEmptyLocationSelect(body,settings);
	        		// The option values 0, 1 and 2 are the DType codes that select Vat, CTax or
	        		// the row count.
	        		AppHelper.appendFormRow(body,settings,AppHelper.translate(settings,"Display Type"),"<select class=\"form-control\" name=\"DType\"><option value=\"0\" >"+AppHelper.translate(settings,"Vat Amount")+"</option><option value=\"1\" >"+AppHelper.translate(settings,"CTax Amount")+"</option><option value=\"2\" >Events</option></select>"+"");
	        		AppHelper.appendFormRow(body,settings,AppHelper.translate(settings,"Aggregate By"),"<select class=\"form-control\" name=\"Grouping\" id=\""+strMethod+"Grouping\">"+
	        		AppHelper.buildFrequencyOptions(settings,true)+"</select>");
	        		// Adds the compare-to control that supplies the CompareTo parameter read in
	        		// the data modes.
	        		AppHelper.writeCompareToPeriod(body,settings);
	        		AppHelper.appendChartContainer(body,settings, strMethod, 0);
	        		// The script plots the first table inside the datatarget element as a line
	        		// chart. It uses 96% of the enclosing cell's width, at least 700 px, and a 500
	        		// px height.
	        		AppHelper.appendHtml(body,"                       <script> \t\t\t\t   "
	        				+ "pU.ps."+strMethod+".drawchart=function()\n" +
	            			"\t{\t\t\t\n" +
	            			"\t//alert('Draw chart caled');\n" +
	            			"\t//return;\n" +
	            			
	            			"\tvar titleY='Amount';\n" +
	            			"\tif($$$('"+strMethod+"CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('"+strMethod+"CurrencyID'),'valuename')+')';\n" +
	            			"var par=$('#"+strMethod+"charttarget');\n"+
	            			"var ctable=$('#"+strMethod+"datatarget');\n"+
	            			"ctable.prepend('                      <h3 class=\"name underline\">"+AppHelper.translate(settings,"Chart Table")+"</h3>  ');\n"+
	            			"var ccc='.mdicell-body';"+
	            			"if(pU.isbhtml) ccc='.content';"+
	            			"var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"+
	            				" if(w<700) w=700;"+
	            			"var h=500;"+
	            			" drawLineChart(\n" +
	            			"\t\t\t\t$('table',$('#"+strMethod+"datatarget')).eq(0)\n" +
	            			"\t\t\t\t,par.attr('id')\n" +
	            			"\t\t\t\t,w\n" +
	            			"\t\t\t\t,h\n" +
	            			"\t\t\t\n" +
	            			"\t\t\t\t,titleY\n" +
	            			"\t\t\t\t,'Date'\n" +
	            			"\t\t\t\t,'VAT Analyzer'\n" +
	            			"\t\t\t\t\n" +
	            			"\t\t\t\t);\n"+
	            			"\t\t}\n"+
	            			"</script>    \n");
	        		
	        		       }
		}
		}
		// The page is titled with the translated "VAT Analysis", and rpMode is passed on with the
		// body.
		AppHelper.writeOutput(request,response,db,settings,AppHelper.translate(settings, "VAT Analysis"),body,rpMode);
		       
	
	}
	
	@Override
    public String getServletInfo() {
        // Returns the same name the servlet is registered under.
        return "Fin_VATAnalyzer";
    }

}
