/*
 * Builds a per-user sales curve report. When rpMode is 1, 2 or 3, it splits the requested date
 * range into periods with DatePeriodList. For each period it runs one aggregate query that sums
 * the user's rows from invoicep, invoice and receipts. It then emits a table row with the three
 * sums and the commission on each at the requested percentage. Modes 4 and 5 leave the body empty.
 * Any other mode renders the input form and a script that defines the drawchart callback, which
 * plots that table as an area chart. Every mode ends by handing the accumulated body to
 * writeOutput.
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

@WebServlet(name = "Fin_UserSalesCurve", urlPatterns = { "/Fin_UserSalesCurve", "/Fin_UserSalesCurve.jsp" })
public class UserSalesCurveServlet extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
			SessionSettings settings) {
		// The session check runs before the module access check, so both gates run before any
		// request parameter is read.
		AppHelper.checkSession(request, response, settings, db);
		AppHelper.checkModuleAccess(request, settings, db, "71", true);
		String strMethod = AppHelper.getScriptName(request);
		StringBuilder 	body = new StringBuilder();
		// rpMode selects one of three outputs: the data table (1 to 3), an empty body (4 and 5),
		// or the form plus chart script (any other value).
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
			        // CurrencyOption stays 1 unless the request carries the parameter. The SQL
			        // fragment from currencySelectSql is spliced inside each SUM, so the
			        // conversion applies row by row before summing.
			        if(AppHelper.isNotNullString(AppHelper.getRequestValue(request,"CurrencyOption")))
			        	CurrencyOption=AppHelper.getCurrencyOption(request);
			        String methodName = AppHelper.getScriptName(request);
			        String currstring=AppHelper.currencySelectSql(CurrencyOption);
			        double Commission=0;
			        // Commission is a percentage. When it is absent it stays 0, and every
			        // commission column then shows 0.
			        if(AppHelper.isNotNullString(AppHelper.getRequestValue(request,"Commission")))
			        	Commission=AppHelper.getDoubleParam(request,"Commission");
			        settings.getCurrency();
			        String UserID=AppHelper.getRequestValue(request,"UserID");
			        // A blank start or end date becomes the SQL text UTC_DATE(), which is handed
			        // to DatePeriodList unchanged.
			        if(AppHelper.isBlank(StartDate)) StartDate="UTC_DATE()";
			        if(AppHelper.isBlank(EndDate)) EndDate="UTC_DATE()";
			        String dateColumn="DateTime";
			        // dateColumn chooses the column the period filter compares.
			        // escapeSqlIdentifier doubles backticks, so the name stays inside its backtick
			        // quoting.
			        if(AppHelper.isNotBlank(AppHelper.getRequestValue(request,"DateObject")))
			        	dateColumn=escapeSqlIdentifier(AppHelper.getStringParam(request,"DateObject"));
			        
			        if(AppHelper.isNotNullString(AppHelper.getRequestValue(request,"Currency")))
			            AppHelper.getIntParamValue(request,"Currency");
			        
			        String tmpstr="";
			        
			        // The header pairs each amount with its commission, in the same order as the
			        // three sums: invoicep first, then invoice, then receipts.
			        AppHelper.appendHtml(body,"<table class=\"table table-condensed table-striped table-hover\" id=\""+methodName+"charttable\">" +
				            "<thead>" +
				            "<tr>" +
				            "<th>"+AppHelper.translate(settings,"Date")+"</th>" +
				            "<th>"+AppHelper.translate(settings,settings.getQuotationLabel())+" "+AppHelper.translate(settings,"Amount")+"</th>" +
				            "<th>"+AppHelper.translate(settings,"Commission on")+" "+AppHelper.translate(settings,settings.getQuotationLabel())+"</th>" +
				            "<th>"+AppHelper.translate(settings,settings.getInvoiceLabel())+" "+AppHelper.translate(settings,"Amount")+"</th>" +
				            "<th>"+AppHelper.translate(settings,"Commission on")+" "+AppHelper.translate(settings,settings.getInvoiceLabel())+"</th>" +
				            "<th>"+AppHelper.translate(settings,"Payment Received")+" "+AppHelper.translate(settings,"Amount")+"</th>" +
				            "<th>"+AppHelper.translate(settings,"Commission on")+" "+AppHelper.translate(settings,"Payment Received")+"</th>" +
				            "</tr>" +
				            "</thead>" +
				            "<tbody>");
			        
			        // Labels, start dates and end dates are parallel arrays indexed together by
			        // li. The list is cleared once they are copied out.
			        DatePeriodList dpl = new DatePeriodList(StartDate, EndDate, AppHelper.getIntParam(request,"Grouping"), db);
		            String[] labs = dpl.getLabels();
		            String[] dts  = dpl.getStartDates();
		            String[] dtc  = dpl.getEndDates();
		            dpl.clear(); dpl = null;

		            String filter = "";
		            
			        int sgl=AppHelper.lastAllowedIndex(labs);
			        for(int li=0; li<sgl; li++){
			            // The filter is rebuilt from the empty tmpstr on each pass, so conditions
			            // never accumulate across periods. UserID is escaped for a single-quoted
			            // literal.
			            filter=tmpstr+" and `UserID`='"+escapeSqlValue(UserID)+"'";
			            // BETWEEN includes both bounds, so a row exactly on dtc[li] counts in this
			            // period.
			            filter=filter+" and `"+dateColumn+"` BETWEEN '"+dts[li]+"'  and '"+dtc[li]+"'";
			            // Each inner select fills only its own amount column and sets the other
			            // two to 0. The outer SUM folds them into one row with one total per
			            // source table. ifnull turns a period with no rows into 0.
			            String SQLc="\t select \t\t\t"+
									"ifnull(sum(`Data`.`Amount0`),0) AS `Amount0`\t\t\t"+
									",ifnull(sum( `Data`.`Amount` ),0) AS `Amount`\t\t\t"+
									",ifnull(sum(`Data`.`Amount2`),0) AS `Amount2` from"+
									" ("+
							        "select"+
							            "`ID`,ifnull(sum((`Total`+`Vat`+`CTax`)"+currstring+"),0) AS `Amount0`,"+
							            "0 AS `Amount`, "+
							            "0 AS `Amount2`, "+
							            "Date( `DateTime` ) AS `Date` "+
							        " from `invoicep`"+
							        " where 1 >0 "+filter+""+
							        "union select"+
							            "`ID`,"+
							            "0 AS `Amount0`, "+
							            "ifnull(sum((`Total`+`Vat`+`CTax`)"+currstring+"),0) AS `Amount`,"+
							            "0 AS `Amount2`, "+
							            "Date( `"+dateColumn+"` ) AS `Date` "+
							        " from `invoice`"+
							        " where 1 >0 "+filter+""+
							        "union SELECT\t"+
							            "`ID`,"+
							            "0 AS `Amount0`, "+
							            "0 AS `Amount`,"+
							            "ifnull(sum(`Amount`"+currstring+"),0)  AS `Amount2`, "+
							            "Date( `"+dateColumn+"` ) AS `Date` "+
							        " from `receipts`"+
							        " where 1 >0 "+filter+""+
									"\t\t\t) as `Data`  ";
			            ResultSetWrapper rs2 = db.query(SQLc);
			            // An aggregate with no GROUP BY returns exactly one row, so next() is
			            // called once without checking its result.
			            rs2.next();
			            // A period whose three rounded sums are all zero produces no row, so both
			            // the table and the chart skip it.
			            if( rs2.getRoundedDouble("Amount0") != 0 || rs2.getRoundedDouble("Amount") != 0 || rs2.getRoundedDouble("Amount2") != 0 ){
			            	// Commission is the amount times Commission/100. For example, an
			            	// Amount0 of 1000 with Commission 5 gives 1000 * 0.05 = 50.00.
			            	AppHelper.appendHtml(body,"<tr><td>"+labs[li]+"</td>"
				            		+"<td>"+AppHelper.formatAmount(rs2.getRoundedDouble("Amount0"),2)+"</td>"
				    				+"<td>"+AppHelper.formatAmount(rs2.getRoundedDouble("Amount0") * (Commission / 100),2)+"</td>"
				    				+"<td>"+AppHelper.formatAmount(rs2.getRoundedDouble("Amount"),2)+"</td>"
				    				+"<td>"+AppHelper.formatAmount(rs2.getRoundedDouble("Amount") * (Commission / 100),2)+"</td>"
				    				+"<td>"+AppHelper.formatAmount(rs2.getRoundedDouble("Amount2"),2)+"</td>"
				    				+"<td>"+AppHelper.formatAmount(rs2.getRoundedDouble("Amount2") * (Commission / 100),2)+"</td></tr>");
			            	
			            	rs2.refreshRows();
			            }
			        }
			        AppHelper.appendHtml(body,"</tbody></table>");
			        break;
			}
		// Case 4 falls through to case 5, whose block only breaks, so these modes write an empty
		// body.
		case 4: 
			 
		case 5:
		{
			
			break;
		}
		default:
		{
	        {
	        		// Registers pU.ps.<strMethod>.drawchart as the callback. The script appended
	        		// at the end of this block defines that function.
	        		AppHelper.appendChartCallbacks(body,settings, strMethod, new String[]{"callback","pU.ps."+strMethod+".drawchart"});
	        			        		
	        		AppHelper.appendChartHeader(body,settings, strMethod);
	        		
	        		
	        		// The user picker and commission field are prefilled from the request, so a
	        		// reloaded form keeps the previous inputs.
	        		AppHelper.appendUserPicker(body,settings,"userpicker","UserID",AppHelper.isNotNullString(AppHelper.getRequestValue(request,"UserID"))?AppHelper.getStringParam(request,"UserID"):"",AppHelper.translate(settings,settings.getUserLabel())+"-ID");
	        		
	        		AppHelper.appendDecimalField(body,settings, "Commission",AppHelper.isNotNullString(AppHelper.getRequestValue(request,"Commission"))?AppHelper.getStringParam(request,"Commission"):"",AppHelper.translate(settings,"Percentage Commission"));
	        		
	        		
	        		AppHelper.appendEmptyDateRange(body,settings);
	        		
	        		// The radio values DateTime and DateTimeWritten are the column names that the
	        		// DateObject parameter later places into dateColumn.
	        		AppHelper.appendFormRow(body,settings,AppHelper.translate(settings,"Date")+" "+AppHelper.translate(settings,"parameter")+" "+AppHelper.translate(settings,"to")+" "+AppHelper.translate(settings,"use"),"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"+AppHelper.translate(settings,"Value")+" "+AppHelper.translate(settings,"Date")+"  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"+AppHelper.translate(settings,"Date")+" "+AppHelper.translate(settings,"Written")+" \n");
	        		
	        		// The Grouping select supplies the Grouping parameter that DatePeriodList
	        		// receives in the data modes.
	        		AppHelper.appendFormRow(body,settings,AppHelper.translate(settings,"Aggregate By"),"<select class=\"form-control\" name=\"Grouping\" id=\""+strMethod+"Grouping\">"+AppHelper.buildFrequencyOptions(settings,false)+"</select>");
	        		
	        		AppHelper.appendChartContainer(body,settings, strMethod, 0);
	        		// The script reads the first table inside the datatarget element, which is the
	        		// table from modes 1 to 3. It sizes the chart to 96% of the enclosing cell's
	        		// width, with a 700 px floor and a 500 px height.
	        		AppHelper.appendHtml(body,"\n     <script> \t\t\t\t   "
	        				+ "pU.ps."+strMethod+".drawchart=function()\n" +
	            			"\t{\t\t\t\n" +
	            			"\t//alert('Draw chart caled');\n" +
	            			"var titleY='Amount';\n" +
	            			"\tif($$$('"+strMethod+"CurrencyID')!=\"\") titleY+=' "+settings.getInvoiceLabel()+"('+getelementattr($$('"+strMethod+"CurrencyID'),'valuename')+')';\n" +
	            			"\t\n" +
	            			"var par=$('#"+strMethod+"charttarget');\n"+
	            			"var ctable=$('#"+strMethod+"datatarget');\n"+
	            			"ctable.prepend('                      <h3 class=\"name underline\">"+AppHelper.translate(settings,"Chart Table")+"</h3>  ');\n"+
	            			"var ccc='.mdicell-body';"+
	            			"if(pU.isbhtml) ccc='.content';"+
	            			"var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"+
	            				" if(w<700) w=700;"+
	            			"var h=500;"+
	            			" drawAreaChart(\n" +
	            			"\t\t\t\t$('table',$('#"+strMethod+"datatarget')).eq(0)\n" +
	            			"\t\t\t\t,par.attr('id')\n" +
	            			"\t\t\t\t,w\n" +
	            			"\t\t\t\t,h\n" +
	            			"\t\t\t\t,titleY\n" +
	            			"\t\t\t\t,'Date'\n" +
	            			"\t\t\t\t,'User '+UserPreferences[\"SalesLabel\"]+' Curve'\n" +
	            			"\t\t\t\t\n" +
	            			"\t\t\t\t);\n"+
	            			"\t\t}\n"+
	            			"</script>  \n");
	        		
	        		       }
		}
		}
		// The title is the user label with an "s" appended, then the translated "Sales Curve".
		// rpMode is passed on with the body.
		AppHelper.writeOutput(request,response,db,settings,settings.getUserLabel()+"s "+AppHelper.translate(settings, "Sales Curve"),body,rpMode);
		       
	
	}

	// Escapes a value placed inside a single-quoted SQL string literal.
	private static String escapeSqlValue(String value) {
		// Backslashes are doubled before quotes are doubled, so O'Neil becomes O''Neil. A null
		// value stays null, and string concatenation then writes the text null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	// Escapes a name placed inside a backtick-quoted SQL identifier.
	private static String escapeSqlIdentifier(String name) {
		// A backtick is doubled, so a`b becomes a``b. A null value stays null.
		return name == null ? null : name.replace("`", "``");
	}
	
	@Override
    public String getServletInfo() {
        // Returns the same name the servlet is registered under.
        return "Fin_UserSalesCurve";
    }

}
