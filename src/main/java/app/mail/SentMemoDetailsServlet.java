/*
 * Shows one sent memo of the current user: send time, receivers, subject and the message body read
 * from a file under ClientResPath/ClientRes. Only the default mode renders anything; rpMode 1–5
 * still pass an empty page to writeOutput.
 */
package app.mail;

import static app.web2.AppHelper.*;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "IMail_sentdetails", urlPatterns = {"/IMail_sentdetails","/IMail_sentdetails.jsp"})
public class SentMemoDetailsServlet extends BaseServlet {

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
		 case 4:
		 case 5:
		 
		 break;
		 
			 default:

			{
				String ID;
				
				
				ID = getStringParam(req,"ID");
				
				// The SenderID condition limits the lookup to memos sent by the current user. The
				// ID is escaped with sqlText and quoted.
				ResultSetWrapper rsData=dbx.query("SELECT * FROM `messagesent` where `SenderID`=" + session.getUserId() + " and `ID`='"+sqlText(ID)+"'");
				rsData.next();
				
		
		
				// The Edit/Resend link sends the receivers, escaped subject and body path to the
				// compose page.
				appendText(pageHtml,
					
					"<table class=\"table table-condensed table-striped\" >"
					+ 
					"<tr>" +
					"<td>"+translate(session, "Date/Time Sent") +": </td>"+
					"<td>"+formatDateTime(session.timeZoneOffset, session.getDateFormat(),rsData.getString("DateTime")+" "+rsData.getString("DateTime_"))+
					"<a href=\"IMail_compose.jsp?RID="+rsData.getString("ReceiverIDS")+"&Subject="+escapeHtml(rsData.getString("Subject"))+"&Path="+rsData.getString("Path")+" \"" +
					" title=\"Edit This Message\">" +
					translate(session, "Edit/Resend") +
					"</a>       " +
					"</td>"+
							
					"</tr>" +
					"<tr>" +
					
					"<td>"+translate(session, "Receiver ID(S)")+ ": </td>"
						+ "<td>"+rsData.getString("ReceiverIDS") + "\n"+
					
					"</td>" +
					"</tr>" +
					
					"<tr class=\"od\">" +
					"<td>"+translate(session, "Subject")+": </td>" +
					"<td>"+" " +escapeHtml(rsData.getString("Subject"))+ "\n"
						
					+"</td>" +
					"</tr>"+
					
					"<tr>" +
					"<td colspan='2'>" +
					
					"<div  class=\"messageview\">" 
				);
				
				// The stored body file is copied into the messageview div as it is, without
				// escaping.
				appendFileContent(pageHtml,session.appProperties.getProperty("ClientResPath") + "/ClientRes/" + rsData.getString("Path"));
 			
				
				
			   appendText(pageHtml,"</div></td>" +
            "</tr>" + 
			"</table>");
			 
				rsData.refreshRows();
			 }
			 
			 break;
		 }
		 
		 writeOutput(req,resp,dbx,session,translate(session, "Sent Memo Details"), pageHtml, ReportMode);
		 
		} 
		
		@Override
		 
public String getServletInfo()
{
	return "IMail_sentdetails";
}

private static String sqlText(String value)
{
	// Doubles backslashes and single quotes so the ID fits inside a quoted SQL literal; null
	// becomes an empty string.
	return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
}

}
