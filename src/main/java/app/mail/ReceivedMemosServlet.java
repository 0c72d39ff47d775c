/*
 * Lists the memos received by the current user, filtered by sender, subject text and date range,
 * and paged with a QueryInfo pager. rpMode picks the format: 1 for an HTML table, 2 for XML, 3 for
 * JSON and 8 for CSV. Every format runs the same query and row loop, each writing its own header,
 * per-row fragment and footer. Modes 4 and 5 produce nothing, and any other value shows the search
 * form. The result always goes through writeOutput.
 */
package app.mail;

import static app.web2.AppHelper.*;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "IMail_view", urlPatterns = {"/IMail_view","/IMail_view.jsp"})
public class ReceivedMemosServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req,HttpServletResponse resp, DbConnector dbx,SessionSettings session ) {
         checkSession(req,resp,session,dbx);
 
         checkModuleAccess(req,session,dbx,"46",true);
		 
		 
		 final String scriptname = getScriptName(req);
		 String resultBuffer = "";
		 StringBuilder pageHtml = new StringBuilder();
		 
		 
		 int ReportMode = getIntParam(req,"rpMode");
		 
		 switch(ReportMode){
		 
				 case 1:
				 case 2: 
				 case 3:
				 case 8:

			{
				final String sDate =startDate(req,session);;
				final String eDate =stopDate(req,session);;
				
				
				String SenderID=null;
				String Subject=null;
				
				SenderID=(isNotNullString(getRequestValue(req,"SenderID"))?getStringParam(req,"SenderID"):"");
				Subject=(isNotNullString(getRequestValue(req,"Subject"))?getStringParam(req,"Subject"):"");
				
				final QueryInfo pager= createPager(req,session);
				
				
				String colString = "";
				// Always restricted to memos whose ReceiverID is the current user; the optional
				// filters below are added with AND.
				colString = "SELECT "+pager.selectHint()+"* FROM `message` where `ReceiverID`="+session.getUserId() + "";
				
				if (isNotBlank(SenderID))
				{
					
				   // Sender must match exactly, while Subject matches as a substring; both values
				   // go through sqlText before being quoted.
				   colString=colString +" and  `SenderID` = '" + sqlText(SenderID) + "'";
				 
				}
				
				if (isNotBlank(Subject))
				{
					
					colString=colString + " and   `Subject` LIKE '%" + sqlText(Subject) + "%' ";
				}
				
				
				// The date range applies unless nodate is set, which is the search form's Ignore
				// Date checkbox.
				if(isBlank(getRequestValue(req,"nodate"))){
					
					colString=colString + " and   `DateTime` BETWEEN '"+sDate+"' and '"+eDate+"'";
				}
				
				// The pager's limit clause comes last, so each request returns only one page of
				// rows.
				colString=colString + " " + pager.limitClause;
				
								
				ResultSetWrapper rsData=dbx.query(colString);
				
					
			
				// Sn numbers the rows emitted on this page; it feeds the SN fields, the JSON comma
				// logic and the totals.
				int Sn=0;
				int parity=0;

	 
		if (ReportMode==1)
		{	
			appendText(pageHtml,"<div  class=\"scrolldiv table-responsive\">"+
			
			"<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"+
			"<thead>"+
				"<tr>"+
					"<th  st=\"0\">" +translate(session, "Subject")+"</th>"+
					"<th  class=\"aggdate\" st=\"4\">" +translate(session, "Date/Time")+"</th>"+
					"<th  st=\"0\">"+translate(session, "Sender")+"</th>"+
				"</tr>" + 
			"</thead>"                    			
			+ "<tbody>"
			
			);
		}
			
	
	
	if (ReportMode==2){
		// Opens the <data> root together with page navigation; the Totals element after the loop
		// closes it.
		appendText(pageHtml, "<data>"+buildPageNavXml(session,dbx,pager,colString));
	}
		if (ReportMode==3){
		// Opens the JSON object and its records array; the text after the loop closes both and
		// adds recordcount.
		appendText(pageHtml, "{\"status\":\"1\"" + buildPageNavJson(session,dbx,pager,colString) + ",\"records\":["); 
	}
	
		if (ReportMode==8){
		appendText(pageHtml, "ID,Status,SenderID,Name,DateTime,Subject");
		appendText(pageHtml, "\n");
	}
		
			
				while(rsData.next())
				{
					if (parity==1)
					parity = 0;
					else
					parity = 1;
					
					Sn+=1;
					
					
					
					if (ReportMode==1)
					{
						appendText(pageHtml,
						"<tr>"+
						"<td><span class=\"showonprint\">" +escapeXml(rsData.getString("Subject"))+"</span> " +
						"<a class=\"hideonprint "+ ( (rsData.getInt("Status")==0? "munread": "") )+"\" " + 
								"href=\"IMail_inboxdetails.jsp?_durl=1&ID=" +rsData.getString("ID") + "\" >"+
					escapeXml(rsData.getString("Subject")) +"</a></td>"+
						"<td>" +formatDateTime(session.timeZoneOffset, session.getDateFormat(),rsData.getString("DateTime")+" "+rsData.getString("DateTime_"))+"</td>"+
						
						"<td>" +escapeXml(rsData.getString("SenderID"))+ " : "+ escapeXml(rsData.getString("Name"))+"</td>"+
						"</tr>");
					}
					
				
					if (ReportMode==2)
					{
						appendText(pageHtml,  
							
							"<Result " +
							"SN=\""+ Sn+"\" " +
							"ID=\""+ rsData.getString("ID")+"\" " +
							"Status=\""+ rsData.getString("Status")+"\" " +
							"SenderID=\""+ rsData.getString("SenderID")+"\" " +
							"Name=\""+ escapeXml(substringRange(rsData.getString("Name"),0,15))+"\" " + 
							"DateTime=\""+ formatDateTime(session.timeZoneOffset, session.getDateFormat(),rsData.getString("DateTime")+" "+rsData.getString("DateTime_"))+"\" " +
							"Subject=\""+ escapeXml(substringRange(rsData.getString("Subject"),0,70))+"\" " +
							"/>\t"
						);
						 
					 }
					
				
					if (ReportMode==3)
					{
						// A comma goes before every record except the first (Sn 1), so the array
						// holds no stray separators.
						appendText(pageHtml,  ((Sn==1)?"":",") + "{" +
							
							"\"SN\":\""+ Sn+"\" " +
							",\"ID\":\""+ rsData.getString("ID")+"\" " +
							",\"Status\":\""+ rsData.getString("Status")+"\" " +
							",\"SenderID\":\""+ rsData.getString("SenderID")+"\" " +
							",\"Name\":\""+ escapeJsString(substringRange(rsData.getString("Name"),0,15))+"\" "+ 
							",\"DateTime\":\""+ formatDateTime(session.timeZoneOffset, session.getDateFormat(),rsData.getString("DateTime")+" "+rsData.getString("DateTime_"))+"\" " +
							",\"Subject\":\""+ escapeJsString(substringRange(rsData.getString("Subject"),0,70))+"\" "
						);
						
						
				appendText(pageHtml, "}");
					}
					
					
				
					if (ReportMode==8)
					{
						appendText(pageHtml,rsData.getString("ID")+","
						+rsData.getString("Status")+","
						+rsData.getString("SenderID")+","
						+csvField(substringRange(rsData.getString("Name"),0,15))+","
						+ formatDateTime(session.timeZoneOffset, session.getDateFormat(),rsData.getString("DateTime")+" "+rsData.getString("DateTime_"))+","
						+csvField(substringRange(rsData.getString("Subject"),0,70))+""
												
						);
						appendText(pageHtml, "\n");
					}
						
					
					
				}// While Loop
						
				
		 
				
				if (ReportMode==1)
				{
					appendText(pageHtml,"</tbody></table></div>");
					appendText(pageHtml,pageSelectDefault(session,dbx,pager,colString));
					// The total shows Sn, which counts only the rows on the current page.
					appendText(pageHtml,pagerTotalsHtml(session,pager, translate(session, "Total")+" "+translate(session, "Records"),formatCount((double)Sn)));
				}
			
			
				 if (ReportMode==2)
				 {
					appendText(pageHtml, "<Totals " +
							"TotalMemos=\"" + (formatCount((double)Sn)) + "\"/>" +
							"</data>");
				 }
				
				if (ReportMode==3)
				{
					appendText(pageHtml,  "],\"recordcount\":\""+ Sn+"\" "+"}");
				}
				
				
								// The record count and CSV page navigation are left out in
								// headless mode.
								if (ReportMode==8 && !session.headlessMode)
				{
					appendText(pageHtml, "\nRecordCount:,"+Sn+"\n"+""); 
					appendText(pageHtml, buildPageNavCsv(session,dbx,pager,colString));
				}
				
		
				rsData.refreshRows();
			 
			 
			 break;
			
			}
			
		 case 4:
		 case 5:
		 break;
	
			 default:
				
			// Search form fields: sender picker, Subject, date range and the Ignore Date checkbox.
			writeSearchFormHeader(pageHtml, session, scriptname, new String[0]);
			
			writeUserPicker(pageHtml, session, "userpicker", "SenderID", translate(session, "Sender"), new String[0]);
			
		
			appendHiddenInput(pageHtml, session, "Subject", translate(session, "Subject"));
			
			appendEmptyDateRange(pageHtml, session);
			
			appendToggleCheckbox(pageHtml, session, "nodate", "1", "", false, translate(session, "Ignore Date"), null, new String[0]);
			
			dataSearchBoxWithMode(pageHtml, session, scriptname, 4);
			
			break;
			
		}
		
		
		writeOutput(req,resp,dbx, session, translate(session, "View Received Memos"), pageHtml, ReportMode);
		
	 
} //Function end


 @Override	
	 public String getServletInfo() {
        return "IMail_view";
    }

	// Doubles backslashes and single quotes for use inside a quoted SQL literal; null becomes an
	// empty string. For example, O'Brien becomes O''Brien.
	private static String sqlText(String value) {
		return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
	}

}
