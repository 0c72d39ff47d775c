/*
 * Lists walk-in customer records from customers1 for a date range, one page at a time, with
 * optional location, name, address and mobile filters. The data modes run one paged query and
 * write each row as an HTML table (1), XML (2), JSON (3) or CSV (8). Each format is opened before
 * the shared row loop, filled inside it and closed after it, each step under its own rpMode test.
 * Modes 4 and 5 produce nothing, and any other mode renders the filter form.
 */
package app.customer;

import static app.web2.AppHelper.*;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.QueryInfo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(
    name = "Cust_ViewWalkin", 
    urlPatterns = {
    "/Cust_ViewWalkin",
    "/Cust_ViewWalkin.jsp"
  })
public class CustomerWalkinViewServlet   extends app.web2.BaseServlet {


@Override
public void renderPage(HttpServletRequest request, HttpServletResponse response, app.db.DbConnector db, SessionSettings session) {


checkSession(request  ,response ,session,db);

checkModuleAccess( request , session ,db ,"80" , true);

String ReportScriptName=  getScriptName(request );

String sql="";
ResultSetWrapper rs=null;
StringBuilder sb=new StringBuilder();
 int rpMode=getIntParam(request,"rpMode");
 switch(rpMode){
 
 case 8:
 case 3:
 case 2:
 case 1:
 {
      
     // LocationID stays empty, so no location condition is added, unless
     // CustomerAttachedToLocation is 1.
     String LocationID="";
     
     if(session.getSettingInt("CustomerAttachedToLocation")==1){
      LocationID=locationFilter( request,  session,   db ) ;
    }

     String Name="";
     String Address="";
     String Mobile="";
     String StartDate=startDate( request,  session );
    
     String StopDate=stopDate( request,  session );

      
    
    // Each text filter stays empty unless the request carries that parameter; empty filters add no
    // condition.
    if(isNotNullString(getRequestValue(request,"Name"))) Name=getParam(request,"Name");
    if(isNotNullString(getRequestValue(request,"Address"))) Address=getParam(request,"Address");
    if(isNotNullString(getRequestValue(request,"Mobile"))) Mobile=getParam(request,"Mobile");
 

   // The pager supplies the hint placed after SELECT and the limit clause appended last, so the
   // rows read below are only those of the current page.
   QueryInfo freq=createPager(request,session);
  
     	 
	 // Both bounds are inclusive, and the start and stop strings go between quotes as startDate
	 // and stopDate return them.
	 sql="SELECT "+freq.selectHint()+"* FROM `customers1`"+
	  "  where  "+
      " `DateTime`>= '"+StartDate+"'"+
      " and   `DateTime`<= '" +StopDate+"'";
     
     if(isNotBlank(LocationID)){
          sql+=" and   `LocationID` ='"+ LocationID+"' ";
      }
      
     
     
      
      // Each filter matches anywhere in its column through LIKE with % on both sides. sqlText
      // doubles quotes and backslashes, but a % or _ in the input still acts as a wildcard;
      // non-empty filters are joined with and.
      if(isNotBlank(Name))   sql+=" and   `Name` LIKE '%"+sqlText(Name)+"%' " ;
      if(isNotBlank(Address))  sql+=" and   `Address` LIKE '%"+sqlText(Address)+"%' " ;
      if(isNotBlank(Mobile))   sql+=" and   `Mobile` LIKE '%"+sqlText(Mobile)+"%' " ;
     
     
     sql+=" "+freq.limitClause;
     
     rs=db.query(sql);
int j=0;
int SN=0; 
      if(rpMode==1){
           
  // The location header, like its cells, appears only when the setting is 1, so header and row
  // cell counts stay equal.
  appendString(sb,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed "+
                      "table-striped table-hover\" >"+
                        "<thead><tr>"+
                        (session.getSettingInt("CustomerAttachedToLocation")==1?"<th st=\"0\">"+session.getOfficeLocationLabel()+"</th>":"")+
                        "<th st=\"4\">"+translate(session, "Date/Time")+"</th>"+
                        "<th st=\"0\">"+translate(session, "Name")+"</th>"+
                        "<th st=\"0\">"+translate(session, "Mobile Number")+"</th>"+
                        "<th st=\"0\">"+translate(session, "Email")+"</th>"+
                        "<th st=\"0\">"+translate(session, "Address")+"</th>"+
                        "</tr>"+
                        "</thead>"+
                        "<tbody>"); 
            }
             
   // The XML root opens with page navigation built from the same SQL and a CAL element carrying
   // the CustomerAttachedToLocation value.
   if(rpMode==2) appendString(sb,"<data>"+buildPageNavXml( session, db,freq, sql )+   "<CAL>"+session.getSettingInt("CustomerAttachedToLocation")+"</CAL>");
   // The JSON object opens with status 1 and navigation fields, leaving the records array open for
   // the loop.
   if(rpMode==3) appendString(sb,"{\"status\":\"1\""+   buildPageNavJson( session, db,freq, sql )+ ",\"records\":["   );
   if(rpMode==8 ){
    	   // The header columns follow the order of the values written per row below.
    	   appendString(sb,"ID,LocationID,Name,Address,Mobile,Email,DateTime");//CSV Header
    	   appendString(sb,"\n");
    	                          
            }
         
          while(rs.next()){    
            
        if(j==1) j=0;
        else j=1;
                
         // SN numbers rows from 1 within this page and ends as the page row count used by every
         // footer.
         SN++;
         if(rpMode==1){
                  
        // Mobile and email become links to the SMS and mail pages with the value URL-encoded as
        // UTF-8 in To; blank values leave the cell empty. The date is formatted with the session
        // offset and date format.
        appendString(sb,"<tr>"+
            (session.getSettingInt("CustomerAttachedToLocation")==1?"<td>"+ escapeHtmlNumeric(rs.getString("LocationID"))+"</td>":"")+
            "<td>"+ formatDatePatternValue( session.timeZoneOffset, session.getDateFormat(),rs.getString("DateTime"))+"</td>"+
            "<td>"+escapeHtmlNumeric(rs.getString("Name"))+"</td>"+
            "<td>"+(isNotBlank(rs.getString("Mobile"))?"<a href='User_SMS.jsp?To="+URLEncoder.encode(rs.getString("Mobile"), StandardCharsets.UTF_8)+"' title='"+translate( session,"Send SMS to Walking" )+"-"+translate( session,session.getCustomerLabel() )+"'>"+escapeHtmlNumeric(rs.getString("Mobile"))+"</a>":"")+"</td>"+
            "<td>"+(isNotBlank(rs.getString("Email"))?"<a href='User_Mail.jsp?To="+URLEncoder.encode(rs.getString("Email"), StandardCharsets.UTF_8)+"' title='"+translate( session,"Send Mail to Walking" )+" "+translate( session,session.getCustomerLabel() )+"'>"+escapeHtmlNumeric(rs.getString("Email"))+"</a>":"")+"</td>"+
            "<td>"+escapeHtmlNumeric(rs.getString("Address"))+"</td>"+
            "</tr>");
        }
        
        // Each Result element carries only attributes; text goes through escapeHtmlNumeric, the
        // date through the session format.
        if(rpMode==2) {appendString(sb,"<Result SN=\""+SN+"\" "+
                                                                                        "ID=\""+rs.getString("ID")+"\" "+
                                                                                          "LocationID=\""+rs.getString("LocationID")+"\" "+
                                                                                        "Name=\""+escapeHtmlNumeric((rs.getString("Name")))+"\" "+                                  
                                                                                       "Address=\""+ escapeHtmlNumeric(rs.getString("Address"))+"\" "+
                                                                                       "Mobile=\""+ escapeHtmlNumeric(rs.getString("Mobile"))+"\" "+
                                                                                           "Email=\""+escapeHtmlNumeric(rs.getString("Email"))+"\" "+
                                                                                         "DateTime=\""+formatDatePatternValue( session.timeZoneOffset, session.getDateFormat(),rs.getString("DateTime"))+"\" "+
                                                                                   
                                                                                                   "\t\t\t\t>\t");          
                
                    appendString(sb,"</Result>\t" );
              }
   // A comma precedes every record except the first, which has SN 1, so three rows yield
   // {...},{...},{...}; text goes through escapeJsString.
   if(rpMode==3) appendString(sb,(SN==1?"":",")+"{"+
                                                                                    "\"SN\":\""+SN+"\" "+ 
                                                                                          ",\"ID\":\""+rs.getString("ID")+"\" "+
                                                                                          ",\"LocationID\":\""+rs.getString("LocationID")+"\" "+
                                                                                        ",\"Name\":\""+escapeJsString((rs.getString("Name")))+"\" "+                                  
                                                                                     ",\"Address\":\""+ escapeJsString(rs.getString("Address"))+"\" "+
                                                                                  ",\"Mobile\":\""+ escapeJsString(rs.getString("Mobile"))+"\" "+
                                                                                 ",\"Email\":\""+escapeJsString(rs.getString("Email"))+"\" "+
                                                                                         ",\"DateTime\":\""+formatDatePatternValue( session.timeZoneOffset, session.getDateFormat(),rs.getString("DateTime"))+"\" "+
                                                                                   
                                                                                                   "}");          
               
   // Text fields go through csvField; ID and LocationID are written as read, and each row ends
   // with a newline.
   if(rpMode==8 )  appendString(sb,
                                            ""+rs.getString("ID")+","+rs.getString("LocationID")+
                                            ","+ csvField((rs.getString("Name")))+                               
                                            ","+ csvField(rs.getString("Address"))+
                                               ","+csvField(rs.getString("Mobile"))+
                                            "," +csvField(rs.getString("Email"))+
                                            "," +formatDatePatternValue( session.timeZoneOffset, session.getDateFormat(),rs.getString("DateTime"))+"\n");
            
        }
      // The HTML table is closed, then the page selector and a total line showing SN are added.
      if(rpMode==1){
                  appendString(sb,"</tbody></table></div>");
                appendString(sb,pageSelectDefault( session, db,freq, sql ));
                 appendString(sb,pagerTotalsHtml( session, freq, translate(session, "Total")+" "+translate(session, "Records"), formatMoney( SN )));
                
            }
 // XML closes its root after a Total Records element holding SN; JSON closes the array and adds
 // recordcount.
 if(rpMode==2){
        appendString(sb,"<Totals Name=\"Total Records\" Value=\""+formatMoney((double)SN)+"\"/>"+ "</data>");
       }
 if(rpMode==3){
        appendString(sb,"],\"recordcount\":\""+SN+"\" "+   "}");
       }
 
 // The CSV footer line and page selector are added only outside headless mode.
 if(rpMode==8 && !session.headlessMode){//csv
            
            appendString(sb,"\nRecordCount:,"+SN+"\n");
                appendString(sb,pageSelect( session, db,freq, sql ));   
                 }
          rs.refreshRows();

   break;
 
 }
 case 5:
 case 4:
   break;
    
    default:
    {
      
         appendChartScript(sb,session,ReportScriptName, new String[]{ }
        ); 
        
   // The form fields use the names the data modes read back; the location picker, defaulting to
   // the session location, appears only when the setting is 1.
   appendEmptyDateRange( sb, session);	
   if(session.getSettingInt("CustomerAttachedToLocation")==1){
       addLocationSelectFull(sb,session,session.getLocationId()+"",null,"");
   }
   appendFilterField( sb,  session,"Name" ,translate(session,"Name"));
   appendFilterField( sb,  session,"Mobile" , translate(session,"Mobile Number") );
   appendFilterField( sb,  session,"Address" , translate(session,"Address"));
   appendChartContainer(sb,session,ReportScriptName,4);
   break;
   }
  }        
            
  // Every branch reaches here; the title joins the translated label, the customer label and a
  // trailing s.
  writeOutput( request ,  response , db,  session, 
	app.web2.AppHelper.translate(session,"View Walking" )+"- "+session.getCustomerLabel() +"s"  ,sb,rpMode);            		
                      
    
            
  }
  
  
// Backslashes are doubled first, then single quotes, for use inside single-quoted SQL literals;
// null yields an empty string.
private static String sqlText(String value) {
  if (value == null) return "";
  return value.replace("\\", "\\\\").replace("'", "''");
}

@Override
public String getServletInfo() {
  return "Cust_ViewWalkin";
}
}// end servlet
