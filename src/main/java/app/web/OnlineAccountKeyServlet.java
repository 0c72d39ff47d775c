/*
 * Lets user id 1 alone mail an hourly online-account reset key to the client's address on record,
 * then shows a confirmation page. The database computes the key as an MD5 of the client's stored
 * key joined with the current UTC date and hour, so the key changes at the top of every hour. The
 * same query returns the last minute of that hour as the stated expiry.
 */
package app.web;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "OnlineSendAccountKey", urlPatterns = {"/OnlineSendAccountKey", "/OnlineSendAccountKey.jsp"})
public class OnlineAccountKeyServlet extends BaseServlet{

	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings session) {
		AppHelper.checkSession(request, response, session, dbConnector);
		// Any other user id gets a ConnectionException before any page text is built or any mail
		// is sent.
		if(session.getUserId()!=1)throw new ConnectionException("Usage not allowed");
		
		StringBuilder sb=new StringBuilder();
		// The head parts are appended in document order, since everything goes into one buffer
		// that is written out at the end.
		AppHelper.beginDocument( sb,  session);
		AppHelper.writePageTitle( sb,  session,"Online Account key Request");  
		AppHelper.writeMetaSection( sb,  session);  
		AppHelper.writeStyleSheets( sb,  session);  
		AppHelper.endHead( sb,  session);
		AppHelper.appendHtml(sb, "<body class=\"hold-transition login-page\"><div class=\"login-box\">");   
		AppHelper.appendHtml(sb, "<div class=\"login-box-body\">" +
		  "    <p class=\"login-box-msg\">"+session.appProperties.getProperty("OrgName")+"</p>");
		
		
		
		
		// For example, at 14:20 UTC the hashed text is the stored key followed by the
		// year-month-day and "-14", and Time is "14:59". A request at 15:00 hashes "-15" instead
		// and yields a different key. The row is chosen by the session's client id.
		ResultSetWrapper costmrs = dbConnector.query("select md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%H:59') as `Time`,`Email` from `erprev_posrev`.`clients2` where `ID`="+session.getClientId());
		// If no client row matches, processing stops here with a configuration error and no mail
		// is sent.
		if(!costmrs.next()) {
			throw new ConnectionException("Configuration error: Client info");	
		}
		String toeamil=costmrs.getString("Email");
		String message="<br/>Client-ID: "+session.getClientId()
 	           +"<br/>Company Name: "+session.getCompanyName()
 	           +"<br/><br/>Online account reset key: "+costmrs.getString("Key")
 	           +"<br/>Valid until: "+costmrs.getString("Time")+" UTC)";
		
		// The page buffer is passed in with the mail. The success alert below is appended only
		// after this call returns.
		AppHelper.sendAndLogMail(dbConnector, session,0, toeamil, "Online Account Reset Key ", message,null, true,false, 5,sb);	
		
		
		
		
        // The alert names the address taken from the client row, so the user sees where the key
        // was sent.
        AppHelper.appendHtml(sb, "<div class=\"alert alert-success alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button><i class=\"icon fa fa-check\"></i>Your account reset key has been sent to the email address on record: "+toeamil+"</div>"  );				
		AppHelper.appendHtml(sb, "</div><!-- /.login-box -->");


		AppHelper.endScripts(sb,  session);
		AppHelper.endPage(sb,  session);
		// Headers are set only once the whole page is built, just before the buffer is written in
		// one go.
		AppHelper.setHtmlContentType(response);
		AppHelper.setCache30Minutes(response);
		AppHelper.writeBuilder(response.getWriter(), sb);
		
		sb=null;		
	}
	

	@Override
	public String getServletInfo() {
		return "OnlineSendAccountKey";
	}

}
