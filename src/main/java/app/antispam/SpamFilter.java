/*
 * Servlet filter run on every request that rejects a client for its protocol, method, user agent,
 * temporary IP ban or a stored fingerprint match, writing a plain-text reason instead of passing
 * the request on. Three static lists hold banned IPs and spam and brute-force fingerprints; init
 * creates them and destroy clears them. The public static methods addTempBan, recordSpam and
 * recordBruteForce fill them, so init must have run before any of these is called. A fingerprint
 * hashes the remote address, host, protocol and several headers, both with and without the user
 * agent.
 */
package app.antispam;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@WebFilter(urlPatterns = { "/*" })
public class SpamFilter implements Filter {

	public static List<String> tempBannedIps;
	public static List<ClientRecord> spamRecords;
	public static List<ClientRecord> bruteForceRecords;
	@Override
	public void init(FilterConfig filterConfig) {
		// Each single add, remove, contains or indexOf call on these wrappers is atomic, but
		// doFilter reads them without the class lock that the static mutators take.
		tempBannedIps=Collections.synchronizedList(new ArrayList<String>());
		spamRecords=Collections.synchronizedList(new ArrayList<ClientRecord>());
		bruteForceRecords=Collections.synchronizedList(new ArrayList<ClientRecord>());
	}

	@Override
	public void destroy() {
		// Clearing and then nulling leaves the static lists unusable until init runs again.
		tempBannedIps.clear();
		tempBannedIps=null;

		spamRecords.clear();
		spamRecords=null;

		bruteForceRecords.clear();
		bruteForceRecords=null;
	}



	// The duration is only logged. The IP stays listed until removeTempBan or destroy removes it,
	// and adding an IP that is already listed changes nothing.
	public static synchronized void addTempBan(String ip,String duration) {
		log("Adding to temp banned list IP: "+ip+" for "+duration);
		if(tempBannedIps.contains(ip)==false) {
			tempBannedIps.add(ip);
		}
	}
	public static synchronized void removeTempBan(String ip) {
		log("Removing from temp banned list IP: "+ip);
		if(tempBannedIps.contains(ip)==true) {
			tempBannedIps.remove(ip);
		}
	}
	// On a repeat offence the stored record's hitCount goes up while its original timeAdded is
	// kept, which lengthens the lockout that doFilter checks.
	public static synchronized void recordBruteForce(HttpServletRequest req) {
		ClientRecord rec=fingerprint(req);
		log("Detected BruteForce from: "+rec);
		int index=bruteForceRecords.indexOf(rec);
		if(index>-1) {
			bruteForceRecords.get(index).hitCount+=1;
		}else {
			bruteForceRecords.add(rec);	
		}
	}

	// Works like recordBruteForce but on the spam list, and the violation text is only logged;
	// doFilter blocks any fingerprint found here with no expiry.
	public static synchronized void recordSpam(HttpServletRequest req,String violation) {
		ClientRecord rec=fingerprint(req);
		log("Detected Spam from: "+rec+" Violation: "+violation);
		int index=spamRecords.indexOf(rec);
		if(index>-1) {
			spamRecords.get(index).hitCount+=1;
		}else {
			spamRecords.add(rec);	
		}
	}



	// baseHash covers IP, remote host, protocol and seven headers, and fullHash also adds the user
	// agent. Since equals compares both hashes, a match also needs the same agent.
	private static ClientRecord fingerprint(HttpServletRequest req) {
		String ip=req.getRemoteAddr();
		String host=req.getRemoteHost();
		String proto=req.getProtocol();
		
		String agent=req.getHeader("User-Agent");
		if(agent==null) {
			agent="";
		}
		// Header values are joined without separators, so a missing header adds nothing rather
		// than a marker.
		String headers=
				headerOrEmpty(req,"accept-language")+
				headerOrEmpty(req,"accept-encoding")+
				headerOrEmpty(req,"Accept-Charset")+
				headerOrEmpty(req,"Keep-Alive")+
				headerOrEmpty(req,"connection")+
				headerOrEmpty(req,"dnt")+
				headerOrEmpty(req,"host");
				
		int baseId=(ip+host+proto+headers).hashCode();
		int fullId=(ip+host+proto+headers+agent).hashCode();
		
		ClientRecord rec=new ClientRecord();
		rec.fullHash=fullId;
		rec.baseHash=baseId;
		rec.ip=ip;
		rec.timeAdded=nowEpochSeconds();
		return rec;
	}

	
	
	public static String headerOrEmpty(HttpServletRequest req,String header) {
		String content=req.getHeader(header);
		if(content==null) {
			content="";
		}
		return content;
	}

	public static void log(String msg) {
		System.out.println(currentDateTime()+" -- "+msg);
	}
	public static String currentDateTime() {
		final LocalDateTime now = LocalDateTime.now(Clock.systemUTC());
		return now.toString();
	}
	public static long nowEpochSeconds() {
		// Whole seconds, the unit that timeAdded and the lockout arithmetic use.
		return Instant.now().toEpochMilli() / 1000;
	}

	
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

    	// These are the defaults for a rejection. Only the bot and brute-force branches replace
    	// them, so every other rejection sends 403 with the browser-upgrade text.
    	int statusCode=HttpServletResponse.SC_FORBIDDEN;
    	String reason="Please upgrade your browser to a recent version";
    	boolean validRequest=true;
   
        HttpServletRequest req = (HttpServletRequest) request;
        
        String ip = req.getRemoteAddr();
        String path = req.getRequestURL().toString();
        String protocol = request.getProtocol();
        String method = req.getMethod();
        String userAgent = req.getHeader("User-Agent");
        if(userAgent==null) {
        	userAgent="";
        }
        // Lower-casing makes the bot checks below case-insensitive.
        userAgent=userAgent.toLowerCase();
        ClientRecord rec;
        int index;
        
        
        // Each check runs only while validRequest is still true, so the first rule that fails
        // decides and the later ones are skipped.
        if(validRequest && (protocol==null || protocol.isEmpty())) {
        	validRequest=false;//a request must declare its protocol
        }
        if( validRequest && protocol!=null && protocol.equalsIgnoreCase("HTTP/1.0")) {
        	validRequest=false;//HTTP/1.0 requests are rejected
        }
        if(validRequest && (method==null || method.isEmpty())) {
        	validRequest=false; //a request must have an http method set
        }
        if(validRequest && (
        		method.equalsIgnoreCase("PUT") ||
        		method.equalsIgnoreCase("DELETE") || 
        		method.equalsIgnoreCase("CONNECT") ||
        		method.equalsIgnoreCase("TRACE") ||
        		method.equalsIgnoreCase("PATCH") )) {
        	validRequest=false; //these methods are not accepted
        }
        // For example, "SomeCrawler/1.0" becomes "somecrawler/1.0", which contains "crawler" and
        // neither exempt word, so it is rejected; "Googlebot" contains "bot" but also "google", so
        // it passes.
        if(validRequest && (userAgent.contains("bot") || userAgent.contains("spider") || userAgent.contains("crawler")) && !userAgent.contains("google") && !userAgent.contains("bing")) {
        	validRequest=false; //we block all bots/spiders except google and bing bots
        	reason="Please Bots are not allowed here";
        }
        // The ban list is matched against the exact remote address string.
        if(validRequest && tempBannedIps.contains(ip)) {
        	log("Request from banned ip METHOD: "+method+" IP:"+ip+" PATH:"+path);
        	validRequest=false;	//banned ip
        }
        
        if(validRequest) {
        	// Fingerprinting happens only for requests that passed every check above.
        	rec=fingerprint(req);
        	
	        index=spamRecords.indexOf(rec);
	        if(index>-1) {
	        	rec=spamRecords.get(index);
	        	log("blocked request from  spambot: "+rec+" METHOD: "+method+" PATH:"+path);
	        	validRequest=false;	//spam bot
	        }
	        if(validRequest) {
	        	index=bruteForceRecords.indexOf(rec);
		        if(index>-1) {
		        	rec=bruteForceRecords.get(index);	//bruteforce bot
		        	// The lockout grows with hits. With hitCount 3 the wait is 30 minutes, so the
		        	// client stays blocked while timeAdded is later than now minus 1800 seconds.
		        	int waitTimeInMinutes=10*rec.hitCount;
		        	boolean stillBlocked = rec.timeAdded>nowEpochSeconds()-(waitTimeInMinutes*60);
		        	if(stillBlocked) {
			        	log("blocked request from bruteforcer: "+rec+" METHOD: "+method+" PATH:"+path);
			        	validRequest=false;
			        	// Brute-force blocks answer with status 200 rather than 403, and the
			        	// reason text states the wait in minutes.
			        	statusCode=HttpServletResponse.SC_OK;
			        	reason="Blocked due to multiple failed login attempts. You may try again in "+waitTimeInMinutes+" minutes time";
		        	}
		        }
	        }
        }
        // Rejected requests never reach the rest of the chain.
        if (!validRequest) {
            HttpServletResponse r = (HttpServletResponse) response;
            r.setStatus(statusCode);
            r.setContentType("text/plain");
            r.getWriter().println(reason);
        } else {
            chain.doFilter(request, response);
        }
    }

    
  
}
