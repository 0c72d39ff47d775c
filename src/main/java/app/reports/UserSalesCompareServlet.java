/*
 * Compares sales figures of chosen users across date periods, either as a data table (rpMode 1 to
 * 3) or as the search form and line-chart script that request and plot it (any value other than 1
 * to 5). The table has one row per period from DatePeriodList and one column per selected user.
 * Each cell comes from its own query against invoices, receipts or quotations, which either sums
 * the amount or counts rows for that user and period. Request values that end up inside SQL, the
 * date column and the user id list, are first checked against fixed choices or a digit pattern,
 * and without a valid user list no table is built. The chart script passes the rendered table to
 * drawLineChart.
 */
package app.reports;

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

@WebServlet(name = "Fin_UserSalesCompare", urlPatterns = {"/Fin_UserSalesCompare", "/Fin_UserSalesCompare.jsp"})
public class UserSalesCompareServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings sessionSettings) {
              
             AppHelper.checkSession(request,response,sessionSettings,dbConnector);
             // Access requires a valid session and then module 72.
             AppHelper.checkModuleAccess(request, sessionSettings, dbConnector, "72", true);
            String scriptName=AppHelper.getScriptName(request);
           
            StringBuilder sb=new StringBuilder();
              
		int rpMode = AppHelper.getIntParam(request,"rpMode");
		switch (rpMode) {
                case 1:
                case 2:
                case 3:
            
                        String sdate=AppHelper.startDate(request, sessionSettings);
                        String edate=AppHelper.stopDate(request, sessionSettings) ; 
                        // sCurren is appended directly after the summed expression in every amount
                        // query below.
                        String sCurren=AppHelper.currencySelectSql(1)  ;
                        
                        sessionSettings.getCurrency();
                        String SelUsers=AppHelper.getRequestValue(request, "UserID");
                         String ndsdate=AppHelper.nowDateString() ;
                         
                         // Blank dates fall back to today, and an end date in the future is pulled
                         // back to today; a future start date is left as given.
                         if(AppHelper.isBlank(sdate)){
                             sdate=ndsdate;                             
                         }
                         
                          if(AppHelper.isBlank(edate)){
                             edate=ndsdate;                             
                         }
                         
                            
                          if(DatePeriodList.isBefore(ndsdate, edate)){
                                edate=ndsdate;
                            }
                       // DateObj names the column the periods are matched on: DateTime (the value
                       // date) unless the form's DateObject radio picks DateTimeWritten.
                       String DateObj="DateTime" ;
                       if(AppHelper.isNotBlank(AppHelper.getRequestValue(request,"DateObject")))
                           DateObj=AppHelper.getRequestParam(request,"DateObject");
                       // the column name goes into the query, so only the offered date columns are accepted
                       if(!"DateTime".equalsIgnoreCase(DateObj) && !"DateTimeWritten".equalsIgnoreCase(DateObj))
                           DateObj="DateTime";
                      
                       if(AppHelper.isNotNullString(AppHelper.getRequestValue(request,"Currency"))){
                           AppHelper.getAbsIntParam(request,"Currency");
                       }
                       
                       // CompareBy selects the source table: 1 or a missing value (0) means
                       // invoices, 3 means quotations in invoicep, and any other value means
                       // receipts, which is the form's option 2, Payment Received.
                       int CompareUsing=AppHelper.getAbsIntParam(request,"CompareBy") ;
                       if(CompareUsing==0) CompareUsing=1;
                       
                       // quotations are only compared by their value date
                       if(CompareUsing==3) if(!DateObj.equalsIgnoreCase("DateTime"))
                            DateObj="DateTime";
                            
                       // the user ids go into the query unquoted, so only a list of numbers is accepted
                       if(AppHelper.isNotBlank(SelUsers) && SelUsers.matches("[0-9,\\s]+")){
                           
                        // DType 0 sums amounts and any other value counts rows; Grouping sets the
                        // period size handed to DatePeriodList.
                        int grp = AppHelper.getIntParam(request,"Grouping");
                        int DType=AppHelper.getAbsIntParam(request,"DType") ;
                        DatePeriodList dateList = new DatePeriodList(
				sdate, edate,
				grp, dbConnector);
                      
		// Labels, start dates and end dates are parallel arrays indexed by period, read before the
		// list is cleared.
		String[] dl = dateList.getLabels();
		String[] dsl = dateList.getStartDates();
		String[] endDates = dateList.getEndDates();

                 dateList.clear();
                         
                        // dc is the number of user rows matching the list and fixes the column
                        // count; ids that match no user add no column.
                        ResultSetWrapper rsts=dbConnector.query(" select ifnull(count(`UID`),0) as `Data` from `users` where `UID` in ("+SelUsers+")" );
                        rsts.next();
                           int dc=rsts.getInt("Data") ;
                           
                        int rc=AppHelper.arrayLength(dl) ;
                    
                        // One header row plus one row per period, and one label column plus one
                        // per user: 12 periods and 3 users give a 13 by 4 table and 36 cell
                        // queries.
                        String[][] tb=new String[rc+1][dc+1] ;
                        String[] usIds=new String[dc] ;
                        tb[0][0]="Dates" ;
                              
                            Map<String, String> params1 = new HashMap<String, String>();
		params1.put("UIDs", SelUsers);
		
                        // This query fills the header with full names and usIds with each column's
                        // id, in the order the rows come back, so cells in column j+1 are queried
                        // for usIds[j].
                        rsts=dbConnector.query(" select `users`.`UID`, concat(`FirstName`,' ',`LastName`) as `Name` , "+DefaultReport.selectUsers(params1));
                           int j=-1 ;
                        
                             while(rsts.next() ){
                                j++ ;
                                usIds[j]=rsts.getString("UID");                              
                               tb[0][1+j]=rsts.getString("Name") ;
                               
                          }
                     rsts.refreshRows();
                        int i=-1 ;
                        
                       // The outer loop over periods i writes row i+1, and the inner loop over
                       // users j writes column j+1.
                       while((i+1)<(rc)){
                       i++;
                        tb[i+1][0]=dl[i]; 
                     
                          j=-1 ;
                         while(j<dc-1){   
                            j++ ;                           
                            String UserID=usIds[j] ;
                            String qz="" ;
                        // Hourly periods match the day taken from the date part of the start
                        // value, then build a full timestamp from the date column and the column
                        // of the same name with a trailing underscore, and test it against the
                        // period's start and end.
                        if(grp == DatePeriodList.HOURLY)
				{
					qz=qz+(" and `"+DateObj+"` = '"
							+ dsl[i].split(" ")[0]
							+ "'");
					qz=qz+(" and TIMESTAMP(`"+DateObj+"`,`"+DateObj+"_`)"
							+ " BETWEEN '"
							+ dsl[i] + "'"
							+ " and '" + endDates[i]
							+ "'");
				}
				else
				{
					// Other groupings test the date column alone between the period's start and
					// end.
					qz=qz+(" and `"+DateObj+"` BETWEEN '"
							+ dsl[i] + "' "
							+ " and '" + endDates[i] + "'");
				}
                                
                                qz+=" and `UserID`='"+UserID+"'" ;
                                // Invoices and quotations sum Total plus Vat plus CTax, and
                                // receipts sum Amount; ifnull turns a period with no rows into 0,
                                // and a DType other than 0 counts rows instead.
                                switch (CompareUsing) {
				case 1:
                                qz=" select "+(DType == 0 ? " ifnull(sum((`Total`+`Vat`+`CTax`)" + sCurren + "),0) AS `Amount`" : " count(*) as `Event` ")+ " FROM `invoice` where 1 >0 "+qz ;
                                    break;
				case 3:
				qz=" select "+(DType == 0 ? " ifnull(sum((`Total`+`Vat`+`CTax`)" + sCurren + "),0) AS `Amount`" : " count(*) as `Event` ")+ " FROM `invoicep` where 1 >0 "+qz ;
				break;
				default:
                                qz=" select "+(DType == 0 ? " ifnull(sum(`Amount`" + sCurren + "),0) AS `Amount`" : " count(*) as `Event` ")+ " FROM `receipts` where 1 >0 "+qz ;
				break;
				} 

                           ResultSetWrapper rs=dbConnector.query(qz) ;
                            rs.next();
                              // Amounts and event counts are both formatted to two decimal places.
                              if(DType==0){
                                  tb[i+1][1+j]=AppHelper.formatNumber(rs.getRoundedDouble("Amount"),2 );
                              }else{
                                  tb[i+1][1+j]=AppHelper.formatNumber(rs.getRoundedDouble("Event"),2 ) ;
                              }
                           
                            rs.refreshRows();  	
                        }
                     
                       
                   }                                      
                       
                        // The table is trimmed and then rendered; when the user list is missing or
                        // rejected, this block is skipped and the output stays empty.
                        tb = AppHelper.trimTableRows(tb); 
                                 AppHelper.buildTable(sb, tb);
                           }
                                break ;
		case 4:
		case 5:
                    break ;
                    default:
                        if(true){
                         // The search box gets pU.ps.<scriptName>.drawchart, defined in the script
                         // below, as its callback.
                         AppHelper.searchBox(sb,sessionSettings, scriptName,new String[] {"callback","pU.ps."+scriptName+".drawchart"});  
                      AppHelper.appendCurrencyLabel(sb, sessionSettings, scriptName);
                     AppHelper.appendPopupPicker(sb, sessionSettings, "userpicker", "UserID", "", AppHelper.translate(sessionSettings,
						sessionSettings.getUserLabel())+"(s)", false);           
                          // The radio values are the column names DateTime and DateTimeWritten,
                          // the only two the table mode accepts.
                          AppHelper.appendFormGroup(sb, sessionSettings,AppHelper.translate(sessionSettings,
									"Date")+" "+AppHelper.translate(sessionSettings,
									"parameter")+" "+AppHelper.translate(sessionSettings,
										"to")+" "+AppHelper.translate(sessionSettings,
										"use"),
									"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"
							+AppHelper.translate(sessionSettings,"Value")+" "+AppHelper.translate(sessionSettings,
                                                                         "Date")	+ "  &nbsp;&nbsp;&nbsp;&nbsp;"+
								"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"
							+AppHelper.translate(sessionSettings,
                                                                         "Date") +" "+AppHelper.translate(sessionSettings,	"Written")+" \n"
							);
                      AppHelper.appendEmptyDateRange(sb, sessionSettings);
                      
                   // Option values 1, 2 and 3 map to invoices, receipts and quotations in the
                   // table mode; the chart script reads the select's label attribute as its Y-axis
                   // title.
                   AppHelper.appendFormGroup(sb, sessionSettings, AppHelper.translate(sessionSettings,
                                 "Compare Using"),
                         ("<select class=\"form-control\" name=\"CompareBy\" id=\""+scriptName+"CompareBy\" label=\"" + sessionSettings.getInvoiceLabel()+"Amount" +"\">")

                         +"<option value=\"1\">" + sessionSettings.getInvoiceLabel()+" Amount" +"</option>"

                         +"<option value=\"2\">" +AppHelper.translate(sessionSettings, 
                                 "Payment Received"	)+"</option>"
                         +"<option value=\"3\">" +sessionSettings.getQuotationLabel()+" Amount"+"</option>"+
                         "</select>");
                    
                      // DType 0 (Amount) and 1 (Events) choose the sum or count branch of each
                      // cell query.
                      AppHelper.appendFormGroup(sb, sessionSettings,
                       AppHelper.translate(sessionSettings,
									"Display Type"),
                          ("<select class=\"form-control\" name=\"DType\">")+
                         ("<option value=\""+0+"\" >")+
                         AppHelper.translate(sessionSettings,"Amount")+("</option>")+
                         ("<option value=\""+1+"\" >")+
                         "Events"+("</option>")+
                        
                         ("</select>")
                         +"");
                      
                      
                      		// The chosen frequency becomes the Grouping parameter that sets the
                      		// period size in DatePeriodList.
                      		AppHelper.appendFormGroup(sb,sessionSettings,
									AppHelper.translate(sessionSettings,
											"Aggregate By"),
									"<select class=\"form-control\" name=\"Grouping\" id=\""+scriptName+"Grouping\">"
											+ AppHelper.buildFrequencyOptions(sessionSettings,true)
											+ "</select>");
              AppHelper.dataSearchBoxWithMode(sb, sessionSettings, scriptName, 0);
                // The script puts a Chart Table heading above the data target and sizes the chart
                // at 96% of the enclosing panel width, never below 700 pixels, with height 500. It
                // then passes the first table there to drawLineChart with the Y title, 'Date' as
                // the X title, and a title built from the UserLabel and SalesLabel preferences.
                String appna="\n     <script> \t\t\t\t   pU.ps."+scriptName+".drawchart=function()\n"
                    +"\t{\t\t\t\n"
                    +"\t//alert('Draw chart caled');\n"
                    +"\t//return;\n"
                    +"var \ttitleY=$('#"+scriptName+"CompareBy').attr('label');\n"   
                    +"\t\n"
                    +"var par=$('#"+scriptName+"charttarget');\n"  
                    +"var ctable=$('#"+scriptName+"datatarget');\n"  
                     +"ctable.prepend('                      <h3 class=\"name underline\">"+AppHelper.translate(sessionSettings,"Chart Table")+"</h3>  ');\n"  
                    +"var ccc='.mdicell-body';"
                    +"if(pU.isbhtml) ccc='.content';"	
                    + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                    + " if(w<700) w=700;"
                    +"var h=500;"
                    +" drawLineChart(\n"
                    +"\t\t\t\t$('table',$('#"+scriptName+"datatarget')).eq(0)\n"
                    +"\t\t\t\t,par.attr('id')\n"
                    +"\t\t\t\t,w\n"
                    +"\t\t\t\t,h\n"
                    +"\t\t\t\n"
                    +"\t\t\t\t,titleY\n"
                    +"\t\t\t\t,'Date'\n"
                    +"\t\t\t\t,UserPreferences['UserLabel']+'s '+UserPreferences[\"SalesLabel\"]+'  Comparison'\n"
                    +"\t\t\t\t\n"
                    +"\t\t\t\t);\n"
                    +"\t\t}\n"
                    +"</script>  \n";        
                  AppHelper.appendString(sb, appna);
                    }
                break;
                }
        
			// The page title joins the session's user label with an s and the translated 'Sales
			// Comparison', e.g. a label of Agent gives Agents Sales Comparison.
			AppHelper.writeOutput(request, response,
					dbConnector,sessionSettings,
					sessionSettings.getUserLabel()+"s "+AppHelper.translate(sessionSettings,
							 
							"Sales Comparison"),
					sb,rpMode);
		

	}

	@Override
	public String getServletInfo() {
		return "Fin_UserSalesCompare";
	}
}
