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
    public void renderPage(HttpServletRequest req,HttpServletResponse resp, DbConnector dbx,SessionSettings appx ) {
         checkSession(req,resp,appx,dbx);

         checkModuleAccess(req,appx,dbx,"46",true);

		 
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
				
				ResultSetWrapper rsData=dbx.query("SELECT * FROM `messagesent` where `SenderID`=" + appx.getUserId() + " and `ID`='"+sqlText(ID)+"'");
				rsData.next();
				
		
		
				appendText(pageHtml,
					
					"<table class=\"table table-condensed table-striped\" >"
					+ 
					"<tr>" +
					"<td>"+translate(appx, "Date/Time Sent") +": </td>"+
					"<td>"+formatDateTime(appx.timeZoneOffset, appx.getDateFormat(),rsData.getString("DateTime")+" "+rsData.getString("DateTime_"))+
					"<a href=\"IMail_compose.jsp?RID="+rsData.getString("ReceiverIDS")+"&Subject="+escapeHtml(rsData.getString("Subject"))+"&Path="+rsData.getString("Path")+" \"" +
					" title=\"Edit This Message\">" +
					translate(appx, "Edit/Resend") +
					"</a>       " +
					"</td>"+
							
					"</tr>" +
					"<tr>" +
					
					"<td>"+translate(appx, "Receiver ID(S)")+ ": </td>"
						+ "<td>"+rsData.getString("ReceiverIDS") + "\n"+
					
					"</td>" +
					"</tr>" +
					
					"<tr class=\"od\">" +
					"<td>"+translate(appx, "Subject")+": </td>" +
					"<td>"+" " +escapeHtml(rsData.getString("Subject"))+ "\n"
						
					+"</td>" +
					"</tr>"+
					
					"<tr>" +
					"<td colspan='2'>" +
					
					"<div  class=\"messageview\">" 
				);
				
				appendFileContent(pageHtml,appx.appProperties.getProperty("ClientResPath") + "/ClientRes/" + rsData.getString("Path"));
 			
				
				
			   appendText(pageHtml,"</div></td>" +
            "</tr>" + 
			"</table>");
			 
				rsData.refreshRows();
			 }
			 
			 break;
		 }
		 
		 writeOutput(req,resp,dbx,appx,translate(appx, "Sent Memo Details"), pageHtml, ReportMode);
		 
		} 
		
		@Override
		 
public String getServletInfo()
{
	return "IMail_sentdetails";
}

private static String sqlText(String value)
{
	return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
}

}
