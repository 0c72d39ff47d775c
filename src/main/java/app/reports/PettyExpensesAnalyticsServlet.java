/*
 * Builds a petty-cash expense report that crosses active expense categories with the user's
 * visible locations. The rpMode request parameter chooses between that report and the search form
 * and pie-chart script that display it. Modes 1 to 3 fill a string table with a header row of
 * location names, one row per category and a TOTAL row. Each location gets an amount column and a
 * percentage column, plus an All/Global pair when more than one location is listed. Every amount
 * cell comes from its own summing query, and totals, shares and formatting are then applied in
 * separate passes over the same table before it is rendered. The default mode's script reads that
 * rendered table back and draws one pie chart per amount column.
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

@WebServlet(name = "Fin_PettyExpensesAnalytics", urlPatterns = {"/Fin_PettyExpensesAnalytics", "/Fin_PettyExpensesAnalytics.jsp"})
public class PettyExpensesAnalyticsServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings sessionSettings) {
              
             // Session and module-501 access are checked before any parameter is read or any query
             // is run.
             AppHelper.checkSession(request,response,sessionSettings,dbConnector);
             AppHelper.checkModuleAccess(request, sessionSettings, dbConnector, "501", true);
            String scriptName=AppHelper.getScriptName(request);
            StringBuilder sb=new StringBuilder();

		// Modes 1 to 3 produce the data table, 4 and 5 add nothing, and any other value gets the
		// search form and chart script.
		int rpMode = AppHelper.getIntParam(request,"rpMode");
		switch (rpMode) {
		case 1:
		case 2:
		case 3:
                   
                        String sdate=AppHelper.startDate(request, sessionSettings);
                        String edate=AppHelper.stopDate(request, sessionSettings) ; 
                        
                         String ndsdate=AppHelper.nowDateString() ;                           
                            // Both ends of the range are pulled back to today when they lie in the
                            // future, so a range ending ten days from now ends today.
                            if(DatePeriodList.isBefore(ndsdate, sdate)){
                                sdate=ndsdate;
                            }
                          if(DatePeriodList.isBefore(ndsdate, edate)){
                                edate=ndsdate;
                            }
                            
                        // A selected location narrows the list to one ID, and the session's
                        // allowed locations narrow it further; both values are pasted into the SQL
                        // text as they come.
                        String sLI=AppHelper.locationFilter(request, sessionSettings, dbConnector);
                        boolean CompleteTot=true;
                                 
                        String qx = " select `ID`, `Name`  from `off_locations` where `Status`=1 and `ID`>0 "+ (AppHelper.isNotBlank(sLI) ?" and `ID`="+sLI:"") ;
                        if(AppHelper.isNotBlank(sessionSettings.allowedLocations)){
                            qx+=" and `ID` in ("+sessionSettings.allowedLocations+")";
                        }
                        ResultSetWrapper rsLocs=dbConnector.query(qx); 
                       
                       int dc=rsLocs.getRowCount();
                       // an amount and a percentage column per location, plus an "All/Global" pair when there are several
                       int ColNum;
                      // With a single location an All/Global pair would only repeat its figures,
                      // so it is dropped: one location gives ColNum 2, while three locations give
                      // (3+1)*2 = 8.
                      if(dc==1){
                            CompleteTot=false;
                          ColNum=dc*2 ;
                        }else{
                        ColNum=(dc+1)*2 ;  
                        }
                       
                        ResultSetWrapper rsts=dbConnector.query(" select `ID`, `Name`  from `expense_category` where `Status`=1" );
                        
                        int rc=rsts.getRowCount() ;                     
                        
                       // Row 0 holds headers and row rc+1 the totals; column 0 holds labels, odd
                       // columns amounts and even columns percentages, so location j uses columns
                       // 2j+1 and 2j+2.
                       String[][] tb=new String[rc+2][ColNum+1] ;
                        tb[0][0]="" ;
                        tb[rc+1][0]="TOTAL" ;
                       ///locations 
                       
                            int j=-1 ;
                              
                                 // rsLocs is walked here and again for every category, so it is
                                 // rewound before each pass.
                                 rsLocs.beforeFirst();
                            while(rsLocs.next() ){
                                j++ ;
                               tb[0][(j*2)+1]=rsLocs.getString("Name");
                               tb[0][(j*2)+2]="" ;                              
                          }
                            
                                       if(CompleteTot){
                                        j++;
                                       tb[0][(j*2)+1]=("All/Global");
                                       tb[0][(j*2)+2]="" ;
                                       }
                      ///finish locations
         
                        int i=0 ;  
                      rsts.beforeFirst();
                       while(rsts.next()){
                       tb[i+1][0]=rsts.getString("Name") ;                      
                       int ExpenseID =rsts.getInt("ID") ;
                         int k=-1 ;
                          rsLocs.beforeFirst();
                            while(rsLocs.next() ){
                                k++ ;
                               
                                 // One query runs per category and location, so 5 categories and 3
                                 // locations run 15 queries; amounts are multiplied by ToGCRate,
                                 // and only Type 2 items dated inside the range count.
                                 String myq="select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `pettycashitem` where `Date` BETWEEN '"+sdate+"' and '"+edate+"'"+
                                " and `LocationID`='"+rsLocs.getInt("ID")+"' and `CategoryID`='"+ExpenseID+"' and `Type`=2" ;

                           ResultSetWrapper cc=dbConnector.query(myq) ;
                            cc.next();
                             double SubTot=cc.getRoundedDouble("OpeExpenses");
                            cc.refreshRows();                            
                            // Only the amount column is filled here; the percentage column next to
                            // it stays empty until the share pass.
                            tb[i+1][(k*2)+1]=SubTot+"";

                            }
                           i++ ;   
                      }                       
                        rsts.refreshRows();
                        rsLocs.refreshRows();                        
             
                        
                        // Column totals go into the TOTAL row for each odd column; the All/Global
                        // column is still unfilled at this point, and its total is overwritten by
                        // the row pass below.
                        for(int f=1 ;f<ColNum;f+=2){
                         double colT=0 ;
                        for(int e=1;e<rc+1;e++){
                          colT+=AppHelper.parseDoubleSafe(tb[e][f]) ;                       
                        }
                       tb[rc+1][f]=""+colT;
                      }
                        
                         
// Each row's All/Global amount, the TOTAL row included, is the sum of the location amount columns
// before it, e.g. 40 and 60 give 100.
if(CompleteTot){
                       for(int e=1;e<rc+2;e++){ 
                        double rowT=0 ;
                         for(int f=1 ;f<ColNum-1;f+=2){
                          rowT+=AppHelper.parseDoubleSafe(tb[e][f]) ;                       
                        }
                        tb[e][ColNum-1]=rowT+"";
                      }
}
                       

                        //percentages
                         for(int f=2 ;f<ColNum+2;f+=2){
                          // Each category's share of its column total, e.g. 25 of 200 gives 12.5;
                          // f runs up to ColNum, so the All/Global percentage column is included,
                          // and a zero total leaves the cells blank rather than dividing by zero.
                          double colTotal=AppHelper.parseDoubleSafe(tb[rc+1][f-1]) ;                          
                          for(int e=1;e<rc+1;e++){
                          if(colTotal==0){ tb[e][f] ="" ;
                          }else{
                            tb[e][f] =(AppHelper.parseDoubleSafe(tb[e][f-1])/colTotal*100)+"" ;   
                          }  
                        }
                      }
                        
                      //format amounts      
                        
                       for(int e=1;e<rc+2;e++){ 
                      for(int f=1 ;f<ColNum;f+=2){
                        // Amounts become currency text only after all arithmetic, because the
                        // total and share passes parse these cells back into numbers.
                        tb[e][f]=AppHelper.formatMoneyStr(tb[e][f],sessionSettings.getCurrencyHtmlEntity()) ;                       
                        }
                        //percentages
                       for(int f=2 ;f<ColNum+2;f+=2){
                        tb[e][f]=AppHelper.formatAmountStr(tb[e][f],"%") ;  
                      }
                      }
                       
                        // The table is trimmed and then rendered with its first row as the header.
                        tb = AppHelper.trimTableRows(tb); 
                           int headerRows=1 ;
                                AppHelper.buildTableIndexed(sb, tb, headerRows);
                                break ;
		case 4:
		case 5:
                    break ;
                    default:
                        if(true){
                         // The search box gets pU.ps.<scriptName>.drawchart, defined in the script
                         // below, as its callback.
                         AppHelper.searchBox(sb,sessionSettings, scriptName,new String[] {"callback","pU.ps."+scriptName+".drawchart"});  
                     AppHelper.addEmptyLocationSelect(sb, sessionSettings);   
                      AppHelper.appendEmptyDateRange(sb, sessionSettings);
                 AppHelper.dataSearchBoxWithMode(sb, sessionSettings, scriptName, 0);
                        // For each odd (amount) column of the first table in the data target, the
                        // script builds a category/amount table from row index 2 up to but not
                        // including the last row, then draws a pie chart into a div whose id is
                        // the hash of the location name; width is 96% of the enclosing panel but
                        // never below 700 pixels, and height is 500.
                        String appna="                       <script>   pU.ps."+scriptName+".drawchart=function()\n"
                    +"\t{"       
                   
                    +"var par=$('#"+scriptName+"charttarget');\n"  
                    +"var ccc='.mdicell-body';"
                    +"if(pU.isbhtml) ccc='.content';"
                    + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                    + " if(w<700) w=700;"
                    +"var h=500;"
                    +"par.empty();\n"
                    +"var st= $('table',$('#"+scriptName+"datatarget')).eq(0)[0];\n"
                    +" var rowcount=st.rows.length;\n"
                    +" var colcount=st.rows[0].cells.length;\n"
                     +" for (var j = 1; j < colcount; j=j+2) {\n"
                     +"    var locname=st.rows[0].cells[j].innerHTML;\n"
                    +"    var newTable = '<table><thead><tr><th>Category</th><th>'+locname+'</th></tr></thead><tbody>'; \n"
                     +"     for (var i = 2; i < rowcount-1; i++) {\n"
                     +"        var cells = st.rows[i].cells;\n"
                    +"       newTable += '<tr><td>' + cells[0].innerHTML + '</td><td>' + filter(cells[j].innerHTML) + '</td></tr>'; \n"
                     +"   }\n"
                     +"   newTable+='</tbody></table>';\n"
                     +"   var locid=pU.hashCode(locname);\n"
                    +"par.append('<div id=\""+scriptName+"chart_'+locid+'\"></div>');\n"
                    +"drawPieChart($(newTable),'"+scriptName+"chart_'+locid,w,h,'Petty-Cash Expense Chart for '+locname);"              
                    +"}\n"
                    +"\t}"
                    +"</script>    \n";        
                  AppHelper.appendString(sb, appna);
                    }
                break;
                }
        
			// Every mode ends here, so modes 4 and 5 send the translated title with an empty
			// builder.
			AppHelper.writeOutput(request, response,
					dbConnector,sessionSettings,
					AppHelper.translate(sessionSettings,
							 
							"Petty Expense Analytics"),
					sb,rpMode);
		

	}

	@Override
	public String getServletInfo() {
		return "Fin_PettyExpensesAnalytics";
	}
}
