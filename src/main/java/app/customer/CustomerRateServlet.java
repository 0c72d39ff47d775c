/*
 * Builds a customer's invoice rate report. In the data modes it checks that the session may see
 * the customer and splits the chosen date range into buckets through DatePeriodList. It then runs
 * one aggregate invoice query per bucket and per compared period, filling a table with a label
 * column, one column per period and a closing totals row. When comparing, each extra column steps
 * one period further back, and a percent badge compares the first two totals. Any other mode
 * renders the filter form plus a chart script whose drawchart callback plots the rendered table.
 */
package app.customer;

import static app.web2.AppHelper.*;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.DatePeriodList;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(
    name = "Cust_Rate", 
    urlPatterns = {
    "/Cust_Rate",
    "/Cust_Rate.jsp"
  })

public class CustomerRateServlet  extends app.web2.BaseServlet {



// Lombok's @SneakyThrows lets checked exceptions from the database and helper calls escape without
// a throws clause; the session and module checks run before any request parameter is read.
@Override
@SneakyThrows
public void renderPage(HttpServletRequest request, HttpServletResponse response, app.db.DbConnector db, SessionSettings session) {



checkSession(request  ,response ,session,db);


checkModuleAccess( request , session ,db ,"67" , true);

String ReportScriptName=  getScriptName(request );


StringBuilder sb=new  StringBuilder();
ResultSetWrapper rs=null;

 
 // Modes 1, 2 and 3 all build the same table here, and writeOutput still receives the mode; modes
 // 4 and 5 leave the body empty, and any other value renders the form.
 int rpMode=getIntParam(request,"rpMode");
  
 	switch(rpMode){
	
	case 3:
	case 2:
	case 1:
{	
	
String ID = getRequestValue(request,"CustomerID");
   // A blank CustomerID aborts with an exception whose message uses the session's customer label.
   if(isBlank(ID)) throw new ConnectionException(session.getCustomerLabel()+" not specified");
   
// Without permission 244 the customer must be one whose UserID is the current user; the ownership
// query runs only when the permission test fails, since && short-circuits. A refusal returns
// before writeOutput, with only the footer message appended.
if( !session.isAccessAllowed(244)           &&   
!db.query("SELECT * FROM `customers` where `ID`='"+sqlText(ID)+"' and `UserID`="+session.getUserId()).next()){ 
	   session.setFooterBuffer("You are not allowed to view info for the specified record");
	   appendReply( sb,session,null);
	return; 
}

 
	 
	String LocationID=locationFilter( request,  session,   db ) ;

	String StartDate=startDate( request,  session  );
	String StopDate=stopDate( request,  session  );

	
 // A blank bound becomes the text UTC_DATE(), handed to DatePeriodList as is rather than as a
 // literal date.
 if(isBlank(StartDate))	 StartDate="UTC_DATE()";
	 
 if(isBlank(StopDate))	 StopDate="UTC_DATE()";
 
 
 
 
int Grouping=getIntParam(request,"Grouping");
int DType=getAbsIntParam(request,"DType");

int CompareTo=getAbsIntParam(request,"CompareTo");

	

String SD1=StartDate;
String SD2=StopDate;

// Labels, start strings and end strings share indexes, one entry per bucket. The list is dropped
// once the arrays are taken, and the loop below rebuilds them for earlier periods.
DatePeriodList dp=new DatePeriodList(SD1, SD2  ,Grouping,CompareTo > 0  , db);
String[] DateLabels= dp.getLabels()    ;
String[] DateStart= dp.getStartDates()       ;
String[] DateStop= dp.getEndDates()    ;

dp.clear();
dp=null;

String[][] table;


               // Rows are a header, one row per bucket of the first period and a totals row;
               // columns are the label column plus one per period. With CompareTo 2 and 7 buckets
               // the table is 9 by 4.
               int rowCount=lastAllowedIndex(DateLabels);
                 table=new String[rowCount+2][ (CompareTo+2)];                 
          
              table[0][0]="Date"; 
  
              // Row labels come only from the first period, so with comparison the label column is
              // headed Times or Days instead of Date.
              if( CompareTo >0){
            	if(Grouping==DatePeriodList.HOURLY)  	  table[0][0]="Times";
			  else  table[0][0]="Days";
              }
                 
              table[rowCount+1][0]="Total "+(DType==0?"Amount ("+session.getCurrencyHtmlEntity()+")":"Events");
                 
          for(int i=0;i< rowCount ;i++){
        	              	  
              table[i+1][0]= DateLabels[i];
              
              }
           
           // Period 0 is the selected range. For each later i, previousPeriod shifts the current
           // SD1 and SD2, which are then overwritten, so each column reaches one period further
           // back: P, P1, P2 for CompareTo 2.
           for(int i=0;i< CompareTo+1 ;i++){
           	String title="P" +(i>0?i:"")+" ("+DatePeriodList.formatRange(SD1, SD2)+") ";
               if(i>0){           
                  String[] dp1 = DatePeriodList.previousPeriod(SD1, SD2,db);
                  SD1=dp1[0];
                  SD2=dp1[1];  
                  title = "P"+i +" ("+DatePeriodList.formatRange(SD1, SD2) +") "; 
                  dp=new DatePeriodList(SD1, SD2 ,Grouping,CompareTo >0, db);
                  DateLabels= dp.getLabels()      ;
                  DateStart= dp.getStartDates()     ;
                       
                  DateStop= dp.getEndDates()    ;
                  dp.clear();
                  dp=null;         
                  }        
           // With comparison each column is headed by its period title whatever DType is;
           // otherwise the single column is headed Amount in the session currency or Events.
           if(CompareTo>0) {        	   
           	 if(DType==0){
                    table[0][i+1]= title;
                 }else{  
                	 table[0][i+1]= title;
                   }               
           }else{
                if(DType==0){
                table[0][i+1]="Amount ("+session.getCurrencyHtmlEntity()+")" ;
                }else{  
                    table[0][i+1]= "Events " ;     	 
                }
             }
                double ttotal=0.0;    
              // The bucket count is capped at the first period's, so a longer earlier period
              // cannot write past the totals row, and a shorter one leaves trailing cells null.
              // Daily buckets of a 28-day range compared with a 31-day range stop at 28.
              int max=lastAllowedIndex(DateLabels);
              if(max> rowCount) max=rowCount;    
              String cond="";
              for(int j=0;j<max;j++){
                 
                 
               cond=" and `CustomerID`='"+sqlText(ID)+"'";
               
                // Hourly buckets first match DateTime to the date part of the bucket start (text
                // before the first space). They then join DateTime with DateTime_ through MySQL
                // TIMESTAMP to test the time window.
                if(Grouping==DatePeriodList.HOURLY){
					 cond+=" and `DateTime` = '"+DateStart[j].split(" ")[0]+"'";
					 
					 cond+=" and TIMESTAMP(`DateTime`,`DateTime_`) BETWEEN '"+DateStart[j]+"'"+" and '"+DateStop[j]+"'";
                 }else{  
                	cond+=" and `DateTime` BETWEEN '"+DateStart[j]+"'"+" and '"+DateStop[j]+"'";
                 }
               
               
                    
                if(isNotBlank(LocationID))   cond +=" and   `LocationID` = '"+LocationID+"'"; 
                                  
                
                   // Amount mode sums (Total + Vat) times ToGCRate, with ifnull turning an empty
                   // bucket into 0; Events mode counts invoices. An aggregate without GROUP BY
                   // yields one row, so next() is not checked.
                   rs=db.query(" select "+(DType==0?"ifnull(sum( (`Total` + `Vat`)*`ToGCRate` ),0) AS `Amount`":" count(*) as `Event` ")+
                                " FROM `invoice` where 1 >0 "+cond );
                                rs.next();
                     if(DType==0){
                         // The column total adds the rounded values, the same numbers the cells
                         // show.
                         ttotal+=		  rs.getRoundedDouble("Amount");                          
                      table[j+1][i+1]=formatNumber(rs.getRoundedDouble("Amount"),2); 
                     }else{
                    	 ttotal+=		  rs.getRoundedDouble("Event");                          
                         table[j+1][i+1]=formatNumber(rs.getRoundedDouble("Event"),2); 
                     
                     }
                    
                                 
                                 
                               rs.refreshRows();         
                             }
                         table[rowCount+1][i+1]=  formatNumber(ttotal,2);
                        
               

             }
          
          table=trimTableRows(table);
          

       // Compares the last row, taken as the totals row, between column 1 (first period) and
       // column 2 (the one before). Totals 150 and 100 give (150 - 100) / 100 * 100 = 50%, in
       // green; zero or below shows red. A non-positive earlier total skips the badge, avoiding
       // division by zero.
       if(CompareTo>0){       	   
           	int tn=arrayLength(table)-1  ;
           	double value2=parseDoubleSafe(table[tn][1]);  
           	double value1=parseDoubleSafe(table[tn][2]);  
           	if(value1>0){ 	 
				        double pdiff=( ( (    value2 - value1 )  /  value1 	)* 100 ) ;
						
						
				 appendString(sb,"<span title='Percent Difference' style='float: right; font-size: 16px;padding: 2px; border: 2px solid "+(pdiff>0?"green":"red")+"; color: "+(pdiff>0?"green":"red")+"' >"+formatNumber(pdiff,2)+"%</span>");
				 
           }
        }
      
          
             buildTableIndexed(sb,table,1);
          
            
     break;
	}
	
// These modes append nothing, but writeOutput still runs.
case 5:
case 4:	
	
break;

 default:

 {


// The callback names the drawchart function defined by the script appended below, under the same
// script-name key.
appendChartScript(sb,session,ReportScriptName, 
     
     new String[]{ "callback","pU.ps."+ReportScriptName+".drawchart"}
	); 

// Prefilled from the ID parameter when present; the field submits as CustomerID, which the data
// modes read.
appendPickerField(sb,session,"customerpicker" ,"CustomerID", isNotNullString(getRequestValue(request,"ID"))?getParam(request,"ID"):"",
	translate(session, session.getCustomerLabel()) +"-ID" , new String[]{ });

appendEmptyDateRange( sb, session);	



addEmptyLocationSelect(sb, session);	

writeFormGroup( sb,session,translate(session, "Display Type"), "<select class=\"form-control\" name=\"DType\"><option value=\"0\" >"+translate(session,"Amount")+"</option>"+
				                       "<option value=\"1\" >Events</option>"+
				                       "</select>"+"");


	   
writeFormGroup( sb,session, translate(session, "Aggregate By"),
	"<select class=\"form-control\" name=\"Grouping\" id=\""+ReportScriptName+"Grouping\">"+buildFrequencyOptions(session,true)+"</select>");


writeCompareToPeriod(sb,session);
appendChartContainer(sb,session,ReportScriptName,0);

  
// Chart width is 96% of the nearest .mdicell-body ancestor, or .content when pU.isbhtml is set, at
// least 700 pixels, with height fixed at 500; it plots the first table inside the data target.
appendString(sb,"                      <script> \t\t\t\t   pU.ps."+ReportScriptName+".drawchart=function()\n"+
					"\t{\t\t\t\n"+
					"\t//alert('Draw chart caled');\n"+
 					"var par=$('#"+ReportScriptName+"charttarget');\n"+
                    "var ctable=$('#"+ReportScriptName+"datatarget');\n"+
                    "ctable.prepend('                      <h3 class=\"name underline\">"+translate(session,"Chart Table")+"</h3>  ');\n"+
                    "var ccc='.mdicell-body';"+
                    "if(pU.isbhtml) ccc='.content';"+
                    "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"+
                    " if(w<700) w=700;"+
                    "var h=500;"+        			
                    "drawAreaChart(\n"+
					"\t\t\t\t$('table',$('#"+ReportScriptName+"datatarget')).eq(0)\n"+
					"\t\t\t\t,par.attr('id')\n"+
	                "\t\t\t\t,w\n"+
	                "\t\t\t\t,h\n"+
	                "\t\t\t\t,'Amount ("+session.getCurrencyName()+")'\n" +
	                "\t\t\t\t,'Date'\n" +
	                "\t\t\t\t,'"+session.getPatronizationLabel()+"Rate Analysis  '\n"+
                    "\t\t\t\t);\n"+
					"\t\t}\n"+
					"</script>  \n"+
					""); 

  			

	
 
	break;
	
	}
 	
 	}
  // Every branch reaches this call except the refused ownership check, which returns earlier.
  writeOutput( request ,  response , db,  session, session.getCustomerLabel()+" "+session.getPatronizationLabel()+" "+app.web2.AppHelper.translate(session,"Rate Analysis"),sb,rpMode);            		
 			
  }
  
  
    
// Prepares a value for a single-quoted SQL literal: backslashes are doubled first, then single
// quotes, so O'Brien becomes O''Brien; null yields an empty string.
private static String sqlText(String value) {
  if (value == null) return "";
  return value.replace("\\", "\\\\").replace("'", "''");
}

@Override
public String getServletInfo() {
  return "Cust_Rate";
}
}// end servlet
