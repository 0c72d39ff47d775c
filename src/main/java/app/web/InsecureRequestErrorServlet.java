/*
 * Builds an HTML fragment telling a visitor on a plain connection to install the server's root
 * certificate and then move to the secure port read from the "config" context attribute. The page
 * loads root.der from the current host and port, and offers two links to the https address: a
 * checked "continue" link and a "continue anyway" link. Embedded script probes the secure server
 * and redirects once it answers.
 */
package app.web;

import app.error.ExtendedProperties;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import lombok.SneakyThrows;

@WebServlet(name = "InsecureRequestErrorPage", urlPatterns = {"/InsecureRequestErrorPage", "/InsecureRequestErrorPage.jsp"})
public class InsecureRequestErrorServlet extends BaseServlet{

	@Override
	@SneakyThrows
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = response.getWriter();
		ExtendedProperties config =(ExtendedProperties) getContext().getAttribute("config");
		// If the "config" attribute is missing, config is null and this call throws before
		// anything is written.
		String sslport =config.getProperty("sslport");
		
		AppHelper.writeText(out,"<div id=\"Container\" >");
		AppHelper.writeText(out,"<div id=\"Outer\">");
		AppHelper.writeText(out,"<div id=\"Wrapper\" >");
			AppHelper.writeText(out,"    <div style=\"margin: 5px 10%; text-align: center; width: 80%;\" >");
	    // The certificate link keeps http with the current server name and port, because the
	    // certificate has to be downloadable before a secure connection works. The secure link
	    // keeps the host name but swaps in sslport, so with sslport 8443 it points to port 8443
	    // with the https scheme.
	    String derurl = "http://"+request.getServerName()+":"+request.getServerPort()+"/root.der";
	    String sslurl = "https://"+request.getServerName()+":"+sslport;
	    // A hidden 1 by 1 iframe requests the certificate as soon as the page opens, so the
	    // browser can offer it without a click.
	    AppHelper.writeText(out,"<iframe src=\""+derurl+"\" width=\"1\" frameborder=\"0\" height=\"1\" ></iframe>");
	    AppHelper.writeText(out,"<h3>You are required to access this application via a secured connection. <br/>To do so, you have to downlaod and install the Security-Certificate.</h3><br/>"+ 
	                 "");      
	    
	    AppHelper.writeText(out,"<h3><a href='"+derurl+"' target='blank'>Click here to Download/Install the Security-Certificate</a></h3>" +"<br/><br/>");
	    AppHelper.writeText(out,"<h3>After installing the Security-Certificate, <a  onclick='checksslandredirect(true)'>click here to continue</a></h3><br/><br/>");
	    AppHelper.writeText(out,"<h3>Could not install Security-Certificate, <a href='"+sslurl+"' >Continue anyway, I will accept the unverified certificate</a></h3>" +"<br/>");
	    // The script runs checksslandredirect(false) once on load and once more after ten seconds.
	    // pingssltest makes a synchronous GET to pingserver on the secure address, adding a random
	    // t value so no cached answer is reused, and counts only a body of exactly '1' as success.
	    // On success it sets the _rtca_ins cookie for 365 days and navigates to the secure
	    // address. Only the link click passes true, which shows an alert when the probe fails.
	    AppHelper.writeText(out,"<script> "+
	    	  	"function checksslandredirect(al){"+
	    	  	"if(pingssltest()){"+
	    	  	"setCookie('_rtca_ins', '1',365);"+
	    	  	"document.location='"+sslurl+"';"+  
	    	  	"}"+
	    	  	"else{"+
	    	  	"if(al) alert('The Security Certificate is not yet installed. Please download and install it');"+ 
	    	  	"}"+ 
	    	  	"}"+
	    	  	"function pingssltest(){"+
	    	  	"try{"+
	    	  	"var xhttp = new XMLHttpRequest();"+
	    	  	"xhttp.open('GET', '"+sslurl+"/pingserver?t=' + Math.random(), false);"+
	    	  	"xhttp.send();"+
	    	  	" return xhttp.responseText == '1';"+
	    	  	"}catch(exception){}"+
	    	  	"return false;"+
	    	  	"}"+
	    	  	"function setCookie(c_name,value,exdays) {"+          
	    	  	"  var exdate=new Date();"+
	    	  	"  exdate.setDate(exdate.getDate() + exdays);"+
	    	  	"  var c_value=escape(value) + ((exdays==null) ? '' : '; expires='+exdate.toUTCString());"+
	    	  	"  document.cookie=c_name + '=' + c_value;"+
	    	  	"  }"+
	    	  	"checksslandredirect(false);"+
	    	  	"window.setTimeout('checksslandredirect(false);', 10000);"+
	    	  	"</script>");
		AppHelper.writeText(out,"</div>");//content fin
		AppHelper.writeText(out,"<div >");
		AppHelper.writeText(out,"</div>");
		AppHelper.writeText(out,"</div>");

	}
	

}
