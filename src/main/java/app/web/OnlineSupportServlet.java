/*
 * Shows a support request form and, when a message is posted, files it as a ticket and mails it
 * out. A non-empty message is inserted into support_tickets together with a block of session
 * details. The new row id becomes the ticket number in a mail to the admin address. If the
 * configured expert id is positive, a second mail goes to that expert's address from the experts
 * table. The form is rendered every time, below a success alert when a ticket was filed.
 */
package app.web;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

@WebServlet(name = "OnlineSupport", urlPatterns = {"/OnlineSupport", "/OnlineSupport.jsp"})
public class OnlineSupportServlet extends BaseServlet{

	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings session) {
		// The session check runs first because every later step reads client, user, office and
		// device fields from the session.
		AppHelper.checkSession(request, response, session, dbConnector);
		
		StringBuilder sb=new StringBuilder();
		AppHelper.beginDocument( sb,  session);
		AppHelper.writePageTitle( sb,  session,"Online Support Request");  
		AppHelper.writeMetaSection( sb,  session);  
		AppHelper.writeStyleSheets( sb,  session);  
		AppHelper.endHead( sb,  session);
		AppHelper.appendHtml(sb, "<body class=\"hold-transition login-page\"><div class=\"login-box\">");   
		AppHelper.appendHtml(sb, "<div class=\"login-box-body\">" +
		  "    <p class=\"login-box-msg\">"+session.appProperties.getProperty("OrgName")+"</p>");
		
		
		
		
		// The four values come from the submitted form. A request without a message fails the
		// hasText test below, so only the blank form is shown.
		String subject = AppHelper.getFormValue(request, "subject");
    	String message = AppHelper.getFormValue(request, "message");
    	String email = AppHelper.getFormValue(request, "email");
    	String mobile = AppHelper.getFormValue(request, "mobile");
    	if(AppHelper.hasText(message)) {
    		// ExpID comes from the application properties, not the request, so every ticket under
    		// these properties names the same expert. A value of zero or less skips the expert
    		// mail.
    		int expertid = session.appProperties.getIntValue("ExpID");//use as integer
	    	// Line breaks become br tags before the message is stored and mailed; for example,
	    	// "a\nb" is saved and sent as "a<br/>b".
	    	message=message.replace("\n", "<br/>");
	    	// info gathers client, office, department, user, device, geo and IP details from the
	    	// session, plus the submitted email and mobile. It is stored with the ticket and also
	    	// forms the start of the admin mail.
	    	String info="<br/>Client-ID: "+session.getClientId()
	 	           +"<br/>Company Name: "+session.getCompanyName()
	 	           +"<br/>Office-Location: "+session.getLocationId()+"/"+session.getOfficeLocation()
	 	           +"<br/>Dept: "+session.getDeptName()
	 	           +"<br/>User-id: "+session.getUserId()
	 	           +"<br/>Name: "+session.getTitleFullName()
	 	           +"<br/>Email: "+email
	 	           +"<br/>Mobile: "+mobile
	 	           +"<br/>Designation: "+session.getDesignation()
	 	           +"<br/>System: "+session.deviceTimestamp+"-"+session.deviceInfo
	 	           +"<br/>Location-area: "+session.geoCoordinates+" - "+session.addressCity
	 	           +"<br/>IP: "+session.ipAddress
	 	           +"<br/>Expert-ID: "+expertid;
					
	    	
	    	// Text fields pass through escapeSql, while the numeric ids are concatenated directly.
	    	// Both creation columns take UTC_TIMESTAMP() from the same statement, so they hold the
	    	// same instant.
	    	String sql="INSERT INTO `erprev_posrev`.`support_tickets` set "+
	    	" `DateCreated`=UTC_TIMESTAMP() "+
	    	",`TimeCreated`=UTC_TIMESTAMP() "+
	    	" ,`ClientID`="+session.getClientId()+
	    	"  ,`UserID`="+session.getUserId()+
	    	"  ,`Email`='"+AppHelper.escapeSql(email)+"'"+
	    	"  ,`Mobile`='"+AppHelper.escapeSql(mobile)+"'"+
	    	" ,`ExpID`='"+expertid+"'"+
	    	" ,`Subject`='"+AppHelper.escapeSql(subject)+"'"+
	    	" ,`Message`='"+AppHelper.escapeSql(message)+"'"+
	    	" ,`Info`='"+AppHelper.escapeSql(info)+"'"+
	    	";";
			dbConnector.executeUpdate(sql);
			// The last insert id is read right after the insert on the same connector, so it is
			// this ticket's id and serves as the ticket number.
			int sn = dbConnector.fetchLastInsertId();		
							
			// The admin mail is the info block followed by subject and message; ticket 57, for
			// example, goes out with the subject "Online Support Ticket: 57".
			String appmsg = info+"<br/><br/>Subject: "+subject+"<br/><br/>Message: "+message;

			AppHelper.sendAndLogMail(dbConnector, session,0, session.appProperties.getProperty("adminemail"), "Online Support Ticket: "+sn, appmsg,null, true,false, 5,sb);
			if(expertid>0) {// send msg 2 expert.
				// The expert row is looked up by its sn column using the configured id.
				ResultSetWrapper exprs=dbConnector.query("select `coyname`,`email` from `erprev_posrev`.`experts` where `sn`='"+expertid+"'");
	            // Company name and email are read from the current row before the cursor is reset.
	            exprs.next();String coyname=exprs.formatValue("coyname");String coyemail=exprs.formatValue("email");
	            exprs.resetCursor();//reset 
	            // The expert mail repeats the client and user lines but leaves out the device, geo
	            // and IP lines, and adds the ticket number, subject and message.
	            appmsg ="Dear "+coyname+"," +
	         		  "<br/><br/>An online support ticket from one of your Assigned-Clients on Northwind Suite has been created." +
	         		  "<br/>Below is the information of the client/user:" +
	         		  
	         		  "<br/>Client-ID: "+session.getClientId()
	         		  +"<br/>Company Name: "+session.getCompanyName()
	         		  +"<br/>Office-Location: "+session.getLocationId()+"/"+session.getOfficeLocation()
	         		  +"<br/>Dept: "+session.getDeptName()
	         		  +"<br/>User-id: "+session.getUserId()
	         		  +"<br/>Name: "+session.getTitleFullName()
	         		  +"<br/>Email: "+email
	         		  +"<br/>Mobile: "+mobile
	         		  +"<br/>Designation: "+session.getDesignation()
	         		  
	         		  +"<br/><br/>Ticket-Number: "+sn
	         		  +"<br/><br/>Ticket-Subject: "+subject
	         		  +"<br/><br/>Ticket-Message: "+message;
	             AppHelper.sendAndLogMail(dbConnector, session,0, coyemail, "Online Support Request",appmsg,null, true,false, 5,sb);
			}
	    	
	         // This alert appears only on the path where the ticket was stored and the mails were
	         // sent, above a fresh empty form.
	         AppHelper.appendHtml(sb, "<div class=\"alert alert-success alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button><i class=\"icon fa fa-check\"></i>Your enquiry/request has been received. One of our representatives will reply you soon</div>"  );				
    } 
    	
		

		// The email and mobile inputs are prefilled from the session, not from the posted values.
		// The heading, placeholders and button text go through translateText with the session. The
		// empty first subject option, combined with required, makes the browser refuse to submit
		// until a real subject is chosen.
		AppHelper.appendHtml(sb, "    <h3 class='center'>"+AppHelper.translateText(session,"Online Support/Request")+"</h3>" +
				"    <form   method=\"post\" >" +
				"<div class=\"form-group has-feedback\">" +
				"   <input  name=\"email\"  type=\"email\" value=\""+session.getEmail()+"\" class=\"form-control\" placeholder=\""+AppHelper.translateText(session,"Enter your email address")+"\"  required />" +
				"</div>" +
				"<div class=\"form-group has-feedback\">" +
				"   <input  name=\"mobile\"  value=\""+session.getMobileNumber()+"\" class=\"form-control\" placeholder=\""+AppHelper.translateText(session,"Enter your mobile number")+"\"  required />" +
				"</div>" +
				"<div class=\"form-group has-feedback\">" +
				"   <select name=\"subject\" class=\"form-control\"  required>\n" +
				"                     <option value=\"\">Select Subject</option>\n" +
				"                     <option value=\"Comments\">Comments</option>\n" +
				"                     <option value=\"Complain\">Complain</option>\n" +
				"                     <option value=\"Suggestion\">Suggestion</option>\n" +
				"                     <option value=\"Customization Request\">Software Customization Request/Proposal</option>  \n" +
				"                     <option value=\"Others\">Others</option>\n" +
				"                   </select>" +
				"</div>" +
				"<div class=\"form-group has-feedback\">" +
				"   <textarea  autofocus name=\"message\"  rows=\"10\"  class=\"form-control\" placeholder=\""+AppHelper.translateText(session,"Enter your message/request/enquiry")+"\"  required ></textarea>" +
				"</div>" +
				"<div class=\"row\">" +
				"<div class=\"col-xs-8\">" +
				"</div>" +
				"<div class=\"col-xs-4\">" +
				"          <button id=\"submitbuton\"  type=\"submit\" class=\"btn btn-primary btn-block btn-flat\">"+AppHelper.translateText(session,"Send")+"</button>" +
				"</div>" +
				"</div>" +
				"    </form>" +
				"</div>" +
				"");   

		AppHelper.appendHtml(sb, "</div><!-- /.login-box -->");
		

		AppHelper.endScripts(sb,  session);
		AppHelper.appendHtml(sb, "<script type=\"text/javascript\" language=\"JavaScript\"></script>");
		AppHelper.endPage(sb,  session);
		// Headers are set only here, because nothing was written to the response before the
		// buffered page.
		AppHelper.setHtmlContentType(response);
		AppHelper.setCache30Minutes(response);
		AppHelper.writeBuilder(response.getWriter(), sb);
		
		sb=null;
		
	}

	@Override
	public String getServletInfo() {
		return "OnlineSupport";
	}

}
