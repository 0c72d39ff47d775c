/*
 * Builds a product demand report: with an rpMode of 1 to 3 it fills a table with the quantity sum
 * or event count for each date period, and otherwise it renders the filter form and the script
 * that draws an area chart. When CompareTo is positive, it adds columns for that many earlier
 * ranges, each going back one step from the last, plus a percent-difference badge on the totals.
 * Both paths append HTML into one StringBuilder, which writeOutput sends under a title built from
 * the product label.
 */
package app.product;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Servlet implementation class Prod_DemandCurve
 */

@WebServlet(name = "Prod_DemandCurve", urlPatterns = { "/Prod_DemandCurve", "/Prod_DemandCurve.jsp" })
public class ProdDemandCurveServlet extends BaseServlet {
	// Runs the session check and the module "96" access check before reading any report parameter.
	// It then branches on rpMode and writes the one shared builder at the end.
	@Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
		AppHelper.checkSession(request, response, settings, db);
		AppHelper.checkModuleAccess(request, settings, db, "96", true);
		String siteURL=AppHelper.getScriptName(request);
		String pageVersion="";
		StringBuilder sb=new StringBuilder();
		
		
		// Modes 1 to 3 return the data table. Modes 4 and 5 add nothing to the builder. Any other
		// value, including 0, renders the form and chart script.
		int rpMode=AppHelper.getIntParam(request,"rpMode");
		
		switch(rpMode)
		{
			case 1:
			case 2:
			case 3:
			{
				
				DatePeriodList dpl;
				String startDate;
				String stopDate;
				String currencyID;
				int displayCurrency;
				int grouping;
				int compareTo;
				String ProductID=AppHelper.getRequestValue(request,"ProductID");
				int dtype;
				String sqlExpression;
				String locationIDs=AppHelper.locationFilter(request, settings, db);
				startDate=AppHelper.startDate(request, settings);
				stopDate=AppHelper.stopDate(request, settings);
				// fall back to the database's current date when no range was given
				if(AppHelper.isNullString(startDate))
					startDate="UTC_DATE()";
				if(AppHelper.isNullString(stopDate))
					stopDate="UTC_DATE()";
				currencyID=AppHelper.getRequestValue(request,"Currency");
				if(AppHelper.isNotNullString(currencyID))
					displayCurrency=AppHelper.getAbsIntParam(request,"Currency");
				grouping=AppHelper.getIntParam(request,"Grouping");
				
				dtype=AppHelper.getAbsIntParam(request,"DType");
				compareTo=AppHelper.getAbsIntParam(request,"CompareTo");
				String[][] rpt_array;
				
				
				String[] sp;
				String startcDate=startDate;
				String stopcDate=stopDate;
				// The labels, start dates and end dates are read as parallel arrays indexed by
				// period. The current range's labels fix the row count and row titles for every
				// column.
				dpl=new DatePeriodList(startDate, stopDate, grouping, compareTo>0, db);
				String[] PeriodName=dpl.getLabels();
				String[] startdates=dpl.getStartDates();
				String[] stopdates=dpl.getEndDates();
				dpl.clear();
				dpl=null;
				
				int rows=AppHelper.arrayLength(PeriodName);
				// Row 0 holds headers, rows 1 to rows hold one period each, and row rows+1 holds
				// totals. Column 0 holds labels and column i+1 holds period set i. For example, 7
				// periods with CompareTo=1 give a 9 by 3 table.
				rpt_array=new String[rows+2][2+compareTo];
				rpt_array[0][0]="Date";
				if(compareTo>0){
					if(grouping==DatePeriodList.HOURLY)
						rpt_array[0][0]="Times";
					else
						rpt_array[0][0]="Days";
				}
				rpt_array[rows+1][0]="Total "+((dtype==0)?"Qty ":"Events");
				for(int i=0;i<rows;i++)
				{
					rpt_array[i+1][0]=PeriodName[i];
				}
				for(int i=0;i<compareTo+1;i++)
				{
					String legend="P"+((i>0)?i:"")+
						" ("+DatePeriodList.formatRange(startDate, stopDate)+") ";
					
					if(i>0)
					{
						// startDate and stopDate are overwritten on each pass, so i=2 goes back
						// from the P1 range, not from the current one. Each pass rebuilds the
						// period arrays for that earlier range.
						String[] pp=DatePeriodList.previousPeriod(startDate, stopDate,db);
						startcDate=pp[0];
						stopcDate=pp[1];
						
						startDate=startcDate;
						stopDate=stopcDate;
						
						 legend="P"+(i)+
								" ("+DatePeriodList.formatRange(startDate, stopDate)+") ";
						
						dpl=new DatePeriodList(startDate, stopDate, grouping, compareTo>0, db);
						PeriodName=dpl.getLabels();
						startdates=dpl.getStartDates();
						stopdates=dpl.getEndDates();
						dpl.clear();
						dpl=null;
					
						
					}
					if(compareTo>0)
						rpt_array[0][i+1]=legend;
					else
						rpt_array[0][i+1]=((dtype==0))?"Qty ":"Events ";
					
					double overallSales=0.00;
					
					int crows=AppHelper.arrayLength(PeriodName);
					// Capping at rows keeps a longer earlier range from writing past the totals
					// row. With a shorter range, its remaining cells stay null.
					if(crows>rows) crows=rows;
					for(int j=0;j<crows;j++)
					{
						Map cri = new HashMap<>();
						if(AppHelper.isNotBlank(locationIDs))
							cri.put("LocationID",locationIDs);
						if(AppHelper.isNotBlank(settings.allowedLocations))
							cri.put("LocationIDs",settings.allowedLocations);
						
						if(AppHelper.isNotBlank(ProductID))
							cri.put("ProductID",ProductID);
						if(grouping==DatePeriodList.HOURLY){
							 // Hourly period bounds are split on the space: the first token
							 // becomes the date criterion and the second becomes the time
							 // criterion.
							 sp=startdates[j].split(" ");
							
							String fday=sp[0];
							cri.put("startDate", fday);
							fday=stopdates[j].split(" ")[0];
							cri.put("stopDate", fday);
							
							cri.put("startTime",startdates[j].split(" ")[1]);
							cri.put("stopTime",stopdates[j].split(" ")[1]);
							
						}
						else
						{   cri.put("startDate", startdates[j]);
							cri.put("stopDate", stopdates[j]);
						}
						cri.put("DateObject", "DateTime");
						// The criteria map becomes the FROM/WHERE part built by DefaultReport.
						// ifnull makes an empty period sum to 0 instead of NULL.
						sqlExpression=" select "+(
								(dtype==0)?
										" ifnull(sum( `Qty` ),0) AS `Qty`" 
										 : 
										" count(*) as `Event` ")+ "  "+
								DefaultReport.buildProductItemsDetailQuery(false, false, false,
								false, cri, settings);
						ResultSetWrapper rstraw=db.query(sqlExpression);
						// The aggregate select yields a single row, so next() is called only once.
						rstraw.next();
						if(dtype==0)
						{
							// The running total uses the same rounded values shown in the cells,
							// so the totals row matches the sum of its column.
							overallSales=overallSales+rstraw.getRoundedDouble("Qty");
							rpt_array[j+1][i+1]=AppHelper.formatNumber(rstraw.getRoundedDouble("Qty"),2);
						}else
						{
							overallSales=overallSales+rstraw.getRoundedDouble("Event");
							rpt_array[j+1][i+1]=AppHelper.formatNumber(rstraw.getRoundedDouble("Event"),2);
						}
						rstraw.refreshRows();
					}    		    
					rpt_array[rows+1][i+1]=AppHelper.formatNumber(overallSales,2);
				}
				
				
				rpt_array=AppHelper.trimTableRows(rpt_array);
				
				if(compareTo>0)
				{
					double percentDiff=0.00;
					int rowCount=AppHelper.arrayLength(rpt_array);
					
					// The last row is read as the totals row. p1 is the current range and p2 is
					// the first earlier range.
					double p1=AppHelper.parseDoubleSafe(rpt_array[rowCount-1][1])
					,p2=AppHelper.parseDoubleSafe(rpt_array[rowCount-1][2]);
					
					
					// With p2=0 no badge is shown, which avoids dividing by zero. For example,
					// p1=120 and p2=100 give 20.00% with a green border, while a fall or no change
					// is red.
					if(p2>0)
					{
						percentDiff=((p1-p2)/p2)*100;
					
						AppHelper.appendString(sb,"<span title='Percent Difference' style='float: right; font-size: 16px;padding: 2px; border: 2px solid "+(percentDiff>0?"green":"red")+"; color: "+(percentDiff>0?"green":"red")+"' >"+AppHelper.formatNumber(percentDiff,2)+"%</span>");
					}
				}
				
				// The finished table is what the chart script reads on the client.
				AppHelper.buildTableIndexed(sb,rpt_array,1);
				
				break;
			}
			case 4:
			case 5:
			break;
		
			default:
			{	
				
				// The callback name matches the drawchart function defined in the script appended
				// below.
				AppHelper.appendChartScripts(sb, settings, siteURL, new String[] {
					"callback"	, "pU.ps." + siteURL + ".drawchart"
				});	
				
				
				// An empty ProductID gives an empty picker value rather than a request lookup.
				String pd=AppHelper.isNotNullString(AppHelper.getRequestValue(request,"ProductID"))?
						AppHelper.getRequestText(request,"ProductID"):"";
				
				AppHelper.writeProductPicker(sb, settings, "productpicker", "ProductID", pd, AppHelper.translate(settings, settings.getProductLabel()) + "-ID", new String[0]);	
				
				AppHelper.appendCurrencyBlock(sb, settings, siteURL);
				AppHelper.appendSeparator(sb, settings);
				
				// DType option 0 selects quantity sums and option 1 selects event counts, matching
				// the dtype switch in the data branch.
				AppHelper.appendCategoryPickerWithValue(sb, settings, AppHelper.translate(settings, "Display Type"), 
						"<select class=\"form-control\" name=\"DType\">"+
						"<option value=\"0\" >"+AppHelper.translate(settings, "Qty")+"</option>"+
						"<option value=\"1\" >Events</option>"+
						"</select>"														
						+""
				);
				
				AppHelper.appendCategoryPickerWithValue(sb, settings, 
						AppHelper.translate(settings, "Aggregate By"), 
						"<select class=\"form-control\" " +
						"name=\"Grouping\" id=\""+siteURL+"Grouping\">"+AppHelper.buildFrequencyOptions(settings, true)+"</select>");
								
				AppHelper.appendFormHeader(sb, settings);			
				AppHelper.appendChartTargets(sb, settings, siteURL, 0);

				// The chart width is 96% of the enclosing container, with a floor of 700, and the
				// height is fixed at 500. For example, a 1000px container gives 960. The first
				// table in the data target feeds drawAreaChart.
				AppHelper.appendString(	sb, 
						"" +
						"                  <script> \t\t\t\t   " +
						"pU.ps." + siteURL + ".drawchart=function()\n" +
						"\t{\t\t\t\n" +
						"\t//alert('Draw chart caled');\n"+
						"var \ttitleY='Qty';\n"+
						"var par=$('#"+siteURL+"charttarget');\n"+
						"var ctable=$('#"+siteURL+"datatarget');\n"+
						"ctable.prepend('                      <h3 class=\"name underline\">"+AppHelper.translate(settings, "Chart Table")+"</h3>  ');\n"+
						"var ccc='.mdicell-body';"+
						"if(pU.isbhtml) ccc='.content';" +
						"var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"+
						" if(w<700) w=700;" +
						"var h=500;"+
						"  drawAreaChart(\n"+
						"\t\t\t\t$('table',$('#"+siteURL+"datatarget')).eq(0)\n"+
						"\t\t\t\t,par.attr('id')\n"+
						"\t\t\t\t,w\n"+
						"\t\t\t\t,h\n"+
						"\t\t\t\t,titleY\n"+
						"\t\t\t\t,'Date'\n"+
						"\t\t\t\t,'" +settings.getProductLabel()+ " Demand Curve'\n"+
						"\t\t\t\t\n"+
						"\t\t\t\t);\n"+
						"\t\t}\n"+
						"</script> \n"
						);
				
				break;
			}
		
		
			
		}
		
		// The title is the product label followed by the translated " Demand Curve". rpMode is
		// passed on, so output for the data modes can differ from the form page.
		AppHelper.writeOutput(request, response, db, settings, settings.getProductLabel()+AppHelper.translate(settings, " Demand Curve")+pageVersion, sb, rpMode);

	}
// Returns the servlet's registered name.
@Override
public String getServletInfo() {
		return "Prod_DemandCurve";
	}
}
